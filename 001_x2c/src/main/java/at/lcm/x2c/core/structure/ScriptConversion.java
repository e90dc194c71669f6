/*
 * Converts a control block's mask parameters into implementation parameters and back by running
 * user scripts in a JSR-223 script engine, and also generates template scripts for both
 * directions. Each conversion builds a fresh engine and puts the block sample time and the source
 * values into it as prefixed global variables (bp_ts, mp_<name>, cp_<name>). It then evaluates the
 * script found in the block's Conversion/<language> directory, reads the target variables back and
 * stores them. writeFiles creates the two skeleton scripts, listing as comments the variables a
 * script can read and must assign. Only real scalar numbers, strings and non-array parameters are
 * handled; other types raise an exception.
 */
package at.lcm.x2c.core.structure;

import at.lcm.bu21.general.dtypes.TData;
import at.lcm.bu21.general.dtypes.TNumeric;
import at.lcm.bu21.general.dtypes.TString;
import at.lcm.x2c.utils.ControllerDataType;
import at.lcm.x2c.utils.LibraryUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;

import javax.script.ScriptEngine;
import javax.script.ScriptEngineManager;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.XMLStreamWriter;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ScriptConversion implements Conversion {
	private static final long serialVersionUID = 1L;

	private static final Logger logger = LogManager.getLogger();

	/**
	 * Supplies, through its dedicated block cast to ControlBlock, the mask, model, names and paths
	 * used by every method; it is set only by the constructor and is not part of the XML form.
	 */
	private Implementation implementation;
	/**
	 * Chooses the engine, the script suffix, the comment tokens and the Conversion subfolder;
	 * readFromXml replaces it.
	 */
	private ScriptLanguage language;

	private static final String MASKPARAM_PREFIX = "mp_"; // mask param prefix of variable name
	private static final String CTRLPARAM_PREFIX = "cp_"; // implementation param prefix of variable name
	private static final String BLOCKPARAM_PREFIX = "bp_"; // block param prefix of variable name
	/**
	 * Resolves to "bp_ts"; the conversion methods build the same name inline from
	 * BLOCKPARAM_PREFIX plus "ts", so both must stay in step.
	 */
	private static final String SAMPLETIME_VARNAME = BLOCKPARAM_PREFIX + "ts"; // block sampling time variable name

	/**
	 * Each constant holds the folder name used under Conversion, the engine name passed to
	 * getEngineByName, the file suffix, the comment start and end tokens for generated templates,
	 * and the CodeWriter language for the header; Python's end token is empty because '#' comments
	 * end at the line break.
	 */
	public enum ScriptLanguage {
		Python("Python", "python", "py", "#", "", CodeWriter.ProgrammingLanguage.PYTHON), JavaScript("JavaScript",
				"JavaScript", "js", "/*", "*/", CodeWriter.ProgrammingLanguage.JAVASCRIPT);

		String name;
		String jsr223Name;
		String suffix;
		String startComment;
		String endComment;
		CodeWriter.ProgrammingLanguage progLanguage;

		ScriptLanguage(String name, String jsr223Name, String suffix, String startComment, String endComment,
				CodeWriter.ProgrammingLanguage progLanguage) {
			this.name = name;
			this.jsr223Name = jsr223Name;
			this.suffix = suffix;
			this.startComment = startComment;
			this.endComment = endComment;
			this.progLanguage = progLanguage;
		}
	}

	public ScriptConversion(Implementation implementation, ScriptLanguage language) {
		this.implementation = implementation;
		this.language = language;
	}

	@Override
	public void writeToXml(XMLStreamWriter writer) throws XMLStreamException {
		// Writes the enum constant name, for example "Python", which readFromXml turns back into
		// the constant.
		writer.writeAttribute("Language", this.language.toString());
	}

	@Override
	public void readFromXml(XMLStreamReader reader) throws XMLStreamException {
		// Enum.valueOf throws IllegalArgumentException for an unknown name and
		// NullPointerException if the attribute is absent.
		this.language = ScriptLanguage.valueOf(reader.getAttributeValue(null, "Language"));
	}

	@Override
	public void writeFiles(File libraryRootPath) throws IOException, Exception {
		logger.entry();

		// The mask-to-implementation template is written first; if it throws, the second template
		// is not written.
		writeMaskToImplementationFile(libraryRootPath);
		writeImplementationToMaskFile(libraryRootPath);

		logger.exit();
	}

	/**
	 * A new manager and engine on each call means no script variables carry over between
	 * conversions; getEngineByName returns null when no engine of that name is available, so
	 * callers then fail at their first put.
	 */
	private ScriptEngine getEngine() {
		ScriptEngineManager manager = new ScriptEngineManager();
		ScriptEngine engine = manager.getEngineByName(this.language.jsr223Name);
		return engine;
	}

	private File getScriptPath() throws FileNotFoundException {
		ControlBlock block = (ControlBlock) implementation.getDedicatedBlock();
		File path;
		// Block file P/Gain.xml maps to P/../Conversion/<language>/; otherwise a model file
		// D/m.x2cmdl maps to D/../Library/<library>/Conversion/<language>/.
		if (block.xmlFile != null) {
			// convert xml path to implementation path:
			path = new File(
					block.xmlFile.getParentFile() + File.separator + ".." + File.separator + "Conversion"
							+ File.separator + this.language.name + File.separator);
		} else if (block.getModel() != null && block.getModel().getXmlFile() != null) {
			// convert model (*.x2cmdl) to library path
			path = new File(block.getModel().getXmlFile().getParentFile()
					+ File.separator + ".." + File.separator + "Library" + File.separator + block.getLibraryName()
					+ File.separator + "Conversion" + File.separator + this.language.name + File.separator);
		}
		else {
			// Neither the block nor its model has a file location, so there is nowhere to look for
			// scripts.
			throw new FileNotFoundException("Script path not found");
		}
		return path;
	}

	@Override
	public void convertMaskToImplementation() throws Exception {
		ControlBlock actBlock = (ControlBlock) implementation.getDedicatedBlock();

		// set up script engine
		ScriptEngine engine = getEngine();

		// supply block parameters
		double sampleTime = actBlock.getModel().getSampleTime() * actBlock.getSampleTimeFactor();
		// The value is the model sample time times the block factor, e.g. 1e-4 × 10 gives 1e-3 as
		// bp_ts.
		engine.put(BLOCKPARAM_PREFIX + "ts", sampleTime);

		// supply mask parameters
		String[] maskParamNames = actBlock.getMask().getMaskParameterNames();
		for (String maskParamName : maskParamNames) {
			MaskParameter maskParam = actBlock.getMask().getMaskParameter(maskParamName);
			TData value = maskParam.getMaskDataType().getData();
			// Numbers are passed as a Java double taken from element (0,0) and strings as Java
			// strings; any other mask type stops the conversion before the script runs.
			if (value instanceof TNumeric && ((TNumeric) value).isReal() && ((TNumeric) value).isScalar()) {
				engine.put(MASKPARAM_PREFIX + maskParamName, ((TNumeric) value).getReal(0, 0));
			} else if (value instanceof TString) {
				engine.put(MASKPARAM_PREFIX + maskParamName, ((TString) value).getString());
			} else {
				throw new Exception("Only TString and TNumeric scalar & real types are being supported yet");
			}
		}

		// evaluate script
		File newScript = new File(getScriptPath(), getMaskToImpScriptName());
		File script;
		// Prefers the ConvertMask2Imp_ name and falls back to the legacy Convert_ name; if both
		// are missing, FileNotFoundException is thrown.
		if (!newScript.isFile()) {
			// use old file name if new script name cannot be found
			File oldScript = new File(getScriptPath(), getConvertScriptName());
			if (!oldScript.isFile()) {
				throw new FileNotFoundException("Mask-to-Implementation conversion script not found");
			}
			else {
				script = oldScript;
			}
		}
		else {
			script = newScript;
		}
		// try-with-resources closes the reader even when eval throws a ScriptException.
		try (FileReader reader = new FileReader(script)) {
			engine.eval(reader);
		}

		// get new implementation parameters
		String[] impParamNames = implementation.getParameterNames();
		for (String impParamName : impParamNames) {
			ImplementationParameter impParam = implementation.getParameter(impParamName);
			// Only saveable parameters are read back; the rest keep their current values.
			// Parameters set before a later failure stay updated.
			if (impParam.isSaveable()) {
				if (impParam.isArray()) {
					throw new Exception("Implementation Parameter '" + impParamName
							+ "' is an array type which is currently not supported");
				}
				// engine.get returns null for a variable the script never assigned, which is
				// reported below as an error.
				Object value = engine.get(CTRLPARAM_PREFIX + impParamName);

				if (value == null) {
					throw new Exception("Implementation Parameter '" + impParamName + "' was not assigned a value");
				} else if (impParam.getDataType() == ControllerDataType.BOOL) {
					if (!(value instanceof Boolean)) {
						throw new Exception("Invalid data type for Implementation Parameter '" + impParamName
								+ "' (Type: '" + impParam.getDataType().getName() + "')");
					}
					if ((Boolean) value) {
						impParam.setValue(1.0);
					} else {
						impParam.setValue(0.0);
					}
				} else if (value instanceof Number) {
					impParam.setValue(((Number) value).doubleValue());
				} else {
					throw new Exception("Invalid data type for Implementation Parameter '" + impParamName + "' (Type: '"
							+ impParam.getDataType().getName() + "')");
				}
			}
		}
	}

	@Override
	public void convertImplementationToMask() throws Exception {
		ControlBlock actBlock = (ControlBlock) implementation.getDedicatedBlock();

		// set up script engine
		ScriptEngine engine = getEngine();

		// supply block parameters
		double sampleTime = actBlock.getModel().getSampleTime() * actBlock.getSampleTimeFactor();
		engine.put(BLOCKPARAM_PREFIX + "ts", sampleTime);

		// supply implementation parameters
		String[] impParamNames = implementation.getParameterNames();
		for (String impParamName : impParamNames) {
			ImplementationParameter impParam = implementation.getParameter(impParamName);
			// This direction supplies loadable parameters, whereas the reverse direction and the
			// templates use saveable ones.
			if (impParam.isLoadable()) {
				if (impParam.isArray()) {
					throw new Exception("Implementation Parameter '" + impParamName
							+ "' is an array type which is currently not supported");
				}
				// Reads element (0,0); for BOOL any nonzero value, e.g. 2.0, becomes true and only
				// 0.0 becomes false.
				double value = impParam.getData().getReal(0, 0);
				if (impParam.getDataType() == ControllerDataType.BOOL) {
					if (value != 0) {
						engine.put(CTRLPARAM_PREFIX + impParamName, true);
					} else {
						engine.put(CTRLPARAM_PREFIX + impParamName, false);
					}
				} else {
					engine.put(CTRLPARAM_PREFIX + impParamName, value);
				}
			}
		}

		// evaluate script
		File newScript = new File(getScriptPath(), getImpToMaskScriptName());
		File script;
		if (!newScript.isFile()) {
			// use old file name if new script name cannot be found
			File oldScript = new File(getScriptPath(), getRevertScriptName());
			if (!oldScript.isFile()) {
				throw new FileNotFoundException("Implementation-to-Mask conversion script not found");
			}
			else {
				script = oldScript;
			}
		}
		else {
			script = newScript;
		}
		try (FileReader reader = new FileReader(script)) {
			engine.eval(reader);
		}

		// get new mask parameters
		String[] maskParamNames = actBlock.getMask().getMaskParameterNames();
		for (String maskParamName : maskParamNames) {
			MaskParameter maskParam = actBlock.getMask().getMaskParameter(maskParamName);
			TData value = maskParam.getMaskDataType().getData();
			// Every mask parameter must be assigned by the script; the null check runs before the
			// type check, so an unsupported type whose variable was never assigned is reported as
			// unassigned.
			Object scriptValue = engine.get(MASKPARAM_PREFIX + maskParamName);
			if (scriptValue == null) {
				throw new Exception("Mask Parameter '" + maskParamName + "' was not assigned a value");
			} else if (value instanceof TNumeric && ((TNumeric) value).isReal() && ((TNumeric) value).isScalar()) {
				// The script Number is stored as text via Double.toString, so Integer 3 becomes
				// "3.0"; a non-Number value throws ClassCastException, as does a non-String value
				// on the string branch.
				maskParam.setValue(Double.toString(((Number) scriptValue).doubleValue()));
			} else if (value instanceof TString) {
				maskParam.setValue((String) scriptValue);
			} else {
				throw new Exception("Only TString and TNumeric scalar & real types are currently supported");
			}
		}
	}

	@Override
	public ConversionType getType() {
		// Maps each script language to the ConversionType of the same name.
		switch (language) {
		case Python:
			return ConversionType.Python;
		case JavaScript:
			return ConversionType.JavaScript;
		default:
			throw new IllegalStateException("Invalid language type");
		}
	}

	/**
	 * The template reads as header, ExternalModules user section, available inputs (bp_ts and mp_
	 * variables) as comments, Convert user section, then the cp_ variables the script must assign.
	 */
	private void writeMaskToImplementationFile(File libRootPath) throws Exception {
		// set up code writer
		CodeWriter writer = getCodeWriter(libRootPath, getMaskToImpScriptName());

		// document header
		writer.writeHeader(implementation.getDedicatedBlock().getLicense(), this.language.progLanguage);
		writer.writeNewLine();

		// external modules section
		writer.writeUserCodeSection("ExternalModules", "");
		writer.writeNewLine();

		// mask parameter list
		writeSampleTimeVariable(writer); writer.writeNewLine();
		writer.writeCommentLine("Mask parameter values", 0);
		writeMaskParameterList(writer); writer.writeNewLine();

		// convert section
		writer.writeUserCodeSection("Convert", "");
		writer.writeNewLine();

		// implementation parameter list
		writer.writeCommentLine("Implementation Parameter values", 0);
		writeImplementationParameterList(writer); writer.writeNewLine();

		// close file writer
		writer.close();
	}

	/**
	 * Mirrors the forward template with an extra Description section: cp_ inputs come before the
	 * Revert section and the mp_ outputs follow it.
	 */
	private void writeImplementationToMaskFile(File libRootPath) throws Exception {
		// set up code writer
		CodeWriter cw = getCodeWriter(libRootPath, getImpToMaskScriptName());

		// document header
		cw.writeHeader(implementation.getDedicatedBlock().getLicense(), this.language.progLanguage);
		cw.writeNewLine();

		// description(mask) section
		cw.writeUserCodeSection("Description", "");
		cw.writeNewLine();

		// external modules section
		cw.writeUserCodeSection("ExternalModules", "");
		cw.writeNewLine();

		// implementation parameter list
		writeSampleTimeVariable(cw); cw.writeNewLine();
		cw.writeCommentLine("Implementation Parameter values", 0);
		writeImplementationParameterList(cw); cw.writeNewLine();

		// revert section
		cw.writeUserCodeSection("Revert", "");
		cw.writeNewLine();

		// mask parameter list
		cw.writeCommentLine("Mask parameter values", 0);
		writeMaskParameterList(cw); cw.writeNewLine();

		// close file writer
		cw.close();
	}

	/**
	 * Applies the same type rule as the conversions, so template generation fails for a block with
	 * an unsupported mask type.
	 */
	private void writeMaskParameterList(CodeWriter writer) throws IOException, Exception {
		ControlBlock actBlock = (ControlBlock) implementation.getDedicatedBlock();
		String[] maskParamNames = actBlock.getMask().getMaskParameterNames();
		for (String maskParamName : maskParamNames) {
			MaskParameter maskParam = actBlock.getMask().getMaskParameter(maskParamName);
			TData value = maskParam.getMaskDataType().getData();

			if (value instanceof TNumeric && ((TNumeric) value).isReal() && ((TNumeric) value).isScalar()) {
				writer.writeCommentLine(MASKPARAM_PREFIX + maskParamName + " (Number)", 0);
			} else if (value instanceof TString) {
				writer.writeCommentLine(MASKPARAM_PREFIX + maskParamName + " (String)", 0);
			} else {
				throw new Exception("Only TString and TNumeric scalar & real types are being supported yet");
			}
		}
	}

	private void writeSampleTimeVariable(CodeWriter writer) throws IOException {
		writer.writeCommentLine("Block sample time", 0);
		writer.writeCommentLine(SAMPLETIME_VARNAME, 0);
	}

	/**
	 * Lists only saveable, non-array parameters, matching what convertMaskToImplementation reads
	 * back.
	 */
	private void writeImplementationParameterList(CodeWriter writer) throws IOException, Exception {
		String[] impParamNames = implementation.getParameterNames();
		for (String impParamName : impParamNames) {
			ImplementationParameter impParam = implementation.getParameter(impParamName);
			if (impParam.isSaveable()) {
				if (impParam.isArray()) {
					throw new Exception("Implementation Parameter '" + impParamName
							+ "' is an array type which is currently not supported");
				}

				writer.writeCommentLine(CTRLPARAM_PREFIX + impParamName, 0);
			}
		}
	}

	/**
	 * Creates a File CodeWriter for writing the script source code with given library
	 * root path and filename.
	 * 
	 * @param libRootPath library root folder to write to
	 * @param fileName filename of script file
	 * @return CodeWriter instance of newly created script file
	 * @throws IOException
	 */
	private CodeWriter getCodeWriter(File libRootPath, String fileName) throws IOException {
		ControlBlock actBlock = (ControlBlock) implementation.getDedicatedBlock();

		// compose path (conversion directory + <language>) for conversion script storage
		File convDir = new File(
				LibraryUtils.getConversionDirectory(actBlock.getLibraryName(), libRootPath.toString()), language.name);

		// create script file for writing; take care of non-existing parent dirs
		File scriptFile = new File(convDir, fileName);
		// Creates the Conversion/<language> folders when absent; the boolean result of mkdirs is
		// not checked.
		scriptFile.getParentFile().mkdirs();

		// create CodeWriter for script output
		return new CodeWriter(scriptFile.toString(), 0, 120, language.startComment, language.endComment);
	}

	/**
	 * @return filename of script used to convert mask into implementation file
	 * @deprecated replaced by getMaskToImpScriptName
	 */
	@Deprecated
	private String getConvertScriptName() {
		// Legacy name, e.g. block "Gain", implementation "FiP16", Python gives
		// "Convert_Gain_FiP16.py"; it is only read as a fallback, never written.
		String name = "Convert_"
				+ implementation.getDedicatedBlock().getName()
				+ "_" + implementation.getName()
				+ "." + language.suffix;
		return name;
	}

	/**
	 * @return filename of script used to convert mask into implementation file
	 */
	private String getMaskToImpScriptName() {
		// E.g. "ConvertMask2Imp_Gain_FiP16.py"; this name is both generated by writeFiles and
		// searched first by convertMaskToImplementation.
		String name = "ConvertMask2Imp_" 
				+ implementation.getDedicatedBlock().getName()
				+ "_" + implementation.getName()
				+ "." + language.suffix;
		return name;
	}

	/**
	 * @return filename of script used to convert implementation into mask file
	 */
	private String getImpToMaskScriptName() {
		// E.g. "ConvertImp2Mask_Gain_FiP16.js" for JavaScript; generated by writeFiles and
		// searched first by convertImplementationToMask.
		String name = "ConvertImp2Mask_"
				+ implementation.getDedicatedBlock().getName()
				+ "_" + implementation.getName()
				+ "." + language.suffix;
		return name;
	}

	/**
	 * @return filename of script used to convert implementation into mask file
	 * @deprecated replaced by getImpToMaskScriptName
	 */
	@Deprecated
	private String getRevertScriptName() {
		// Legacy reverse name, e.g. "Revert_Gain_FiP16.py", used only when the ConvertImp2Mask_
		// script is missing.
		String name = "Revert_"
				+ implementation.getDedicatedBlock().getName()
				+ "_" + implementation.getName()
				+ "." + language.suffix;
		return name;
	}
}
