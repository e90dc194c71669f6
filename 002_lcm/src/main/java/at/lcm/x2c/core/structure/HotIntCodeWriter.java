package at.lcm.x2c.core.structure;

import at.lcm.x2c.utils.ControllerDataType;
import at.lcm.x2c.utils.TemplateCodeWriter;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Writes HotInt.c, the interface of the model code to the HOTINT simulation, from its
 * template. The generated segments are:
 * <ul>
 * <li>Defines: number of inputs and outputs, sample time and the port names,</li>
 * <li>Inports: copies the simulation inputs into the model inports,</li>
 * <li>Outports: copies the model outports into the simulation outputs.</li>
 * </ul>
 */
class HotIntCodeWriter extends TemplateCodeWriter {

	private static final Logger logger = LogManager.getLogger();

	private static final String INDENT = "    ";

	private final Model model;

	HotIntCodeWriter(File outputFile, InputStream template, Model model) {
		super(outputFile, template, "/*", "*/");
		this.model = model;
	}

	@Override
	protected void writeSegment(String identifier) throws IOException {
		List<String> lines = new ArrayList<>();
		IoBlock[] inports = model.getInports();
		IoBlock[] outports = model.getOutports();
		switch (identifier) {
		case "Defines":
			// Port index i here is the same index used for inputs[i] and outputs[i] in the Inports
			// and Outports segments.
			lines.add("#define HOTINT_NUMBER_OF_INPUTS (" + inports.length + ")");
			lines.add("#define HOTINT_NUMBER_OF_OUTPUTS (" + outports.length + ")");
			lines.add("#define HOTINT_SAMPLE_TIME (" + Double.toString(model.getSampleTime()) + ")");
			lines.add("");
			// With no ports, getNames returns NULL, so the initializer becomes { NULL } and the
			// array still has one element.
			lines.add("static const char* const hotIntInputNames[] = { " + getNames(inports) + " };");
			lines.add("static const char* const hotIntOutputNames[] = { " + getNames(outports) + " };");
			break;
		case "Inports":
			for (int i = 0; i < inports.length; i++) {
				lines.add(INDENT + getVariableName(inports[i]) + " = "
						+ getImplementationValue(inports[i], "inputs[" + i + "]") + ";");
			}
			break;
		case "Outports":
			for (int i = 0; i < outports.length; i++) {
				lines.add(INDENT + "outputs[" + i + "] = "
						+ getValue(outports[i], "*" + getVariableName(outports[i])) + ";");
			}
			break;
		default:
			logger.warn("Unknown HotInt code segment {}", identifier);
			break;
		}
		// Lines are separated by line breaks, with none after the last. An unknown segment writes
		// nothing.
		for (int i = 0; i < lines.size(); i++) {
			if (i > 0) {
				writer.newLine();
			}
			writer.write(lines.get(i));
		}
	}

	private String getVariableName(IoBlock block) {
		return ModelUtils.getUniqueBlockName(block, model.isStructureEnabled());
	}

	/**
	 * C string literals of the mask names; NULL if there are none (C arrays must not be empty).
	 */
	private static String getNames(IoBlock[] blocks) {
		if (blocks.length == 0) {
			return "NULL";
		}
		List<String> names = new ArrayList<>();
		for (IoBlock block : blocks) {
			// Backslashes are escaped before quotes. In the reverse order, the backslash added for
			// each quote would be doubled again. For example, a"b becomes "a\"b".
			names.add("\"" + block.getMaskName().replace("\\", "\\\\").replace("\"", "\\\"") + "\"");
		}
		return String.join(", ", names);
	}

	/**
	 * C expression that converts the simulation value <code>value</code> to the implementation
	 * value of the inport.
	 */
	private static String getImplementationValue(IoBlock block, String value) {
		ControllerDataType type = block.getDataType();
		IoSimulationParameters sim = block.getSimulationParameters();
		// The simulation value is scaled before conversion. For example, with gain 2 and offset 1
		// this gives (inputs[0] * 2.0 + 1.0).
		String scaled = "(" + value + " * " + sim.getGain() + " + " + sim.getOffset() + ")";
		if (type == ControllerDataType.BOOL) {
			// Any scaled value other than zero becomes true.
			return "(" + scaled + " != 0.0)";
		} else if (type.isInteger()) {
			int bits = type.getBitWidth();
			// For a signed 16-bit type: scale 32768.0, min -32768.0, max 32767.0. For an unsigned
			// 16-bit type: scale 32768.0, min 0.0, max 65535.0.
			double scale = Math.pow(2, bits - 1);
			double min = type.isSigned() ? -scale : 0;
			double max = type.isSigned() ? scale - 1 : Math.pow(2, bits) - 1;
			return "(" + type.getName() + ")toFixedPoint(" + scaled + ", " + scale + ", " + min + ", " + max + ")";
		} else {
			return "(" + type.getName() + ")" + scaled;
		}
	}

	/**
	 * C expression that converts the implementation value <code>value</code> of the outport to
	 * the simulation value.
	 */
	private static String getValue(IoBlock block, String value) {
		ControllerDataType type = block.getDataType();
		IoSimulationParameters sim = block.getSimulationParameters();
		String number;
		if (type.isInteger()) {
			// Uses the same scale 2^(bits-1) as the inport conversion. Gain and offset are applied
			// after this conversion.
			number = "fromFixedPoint((double)" + value + ", " + Math.pow(2, type.getBitWidth() - 1) + ")";
		} else {
			number = "(double)" + value;
		}
		return number + " * " + sim.getGain() + " + " + sim.getOffset();
	}
}
