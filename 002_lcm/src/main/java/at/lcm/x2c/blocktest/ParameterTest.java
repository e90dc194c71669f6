package at.lcm.x2c.blocktest;

import at.lcm.bu21.general.dtypes.TData;
import at.lcm.bu21.general.dtypes.TNumeric;
import at.lcm.bu21.general.dtypes.TString;
import at.lcm.x2c.communication.protocol.Protocol;
import at.lcm.x2c.core.structure.ImplementationInport;
import at.lcm.x2c.core.structure.MaskComboBox;
import at.lcm.x2c.core.structure.MaskDataType;
import at.lcm.x2c.core.structure.MaskDouble;
import at.lcm.x2c.core.structure.MaskParameter;
import at.lcm.x2c.docu.DocTexWriter;
import at.lcm.x2c.utils.Address;
import at.lcm.x2c.utils.ControllerDataType;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Class to test an Implementation.
 */
public class ParameterTest extends OutportTest {

	/**
	 * Inport configuration for the test cases.
	 */
	private Map<String, TNumeric> inports = new HashMap<>();
	
	/**
	 * Create a new parameter test. The test can be configured using
	 * {@link #setInports(Map)} and {@link #addConfig(Map, Map)} before the
	 * test is started with {@link #test()}.
	 * 
	 * @param libName Name of the library containing the block.
	 * @param blockName Name of the block that is to be tested.
	 * @param impName Name of the Implementation that is to be tested.
	 * @param protocol Communication protocol.
	 * @param doInit Initialization flag passed to the base test.
	 * @throws Exception Indicates an error while loading the block.
	 */
	public ParameterTest(String libName, String blockName, String impName,
			Protocol protocol, boolean doInit) throws Exception {
		this(libName, blockName, impName, protocol, doInit,
				"Parameter test", "Parameter test for " + libName
				+ " block " + blockName + ".");
	}
	
	/**
	 * Create a new parameter test. The test can be configured using
	 * {@link #setInports(Map)} and {@link #addConfig(Map, Map)} before the
	 * test is started with {@link #test()}.
	 * 
	 * @param libName Name of the library containing the block.
	 * @param blockName Name of the block that is to be tested.
	 * @param impName Name of the Implementation that is to be tested.
	 * @param protocol Communication protocol.
	 * @param doInit Initialization flag passed to the base test.
	 * @param name Name of the test case.
	 * @param description Description of the test case.
	 * @throws Exception Indicates an error while loading the block.
	 */
	public ParameterTest(String libName, String blockName, String impName,
			Protocol protocol, boolean doInit, String name,
			String description) throws Exception {
		super(libName, blockName, impName, protocol, doInit, name,
				description);
		// Fill inport map
		for (String inportName : block.getMask().getMaskInportNames()) {
			// Every mask inport starts with a null value, and this key set is the one setInports
			// must match exactly. Values must be set before the test runs, because the conversions
			// call getReal on them.
			inports.put(inportName, null);
		}
	}
	
	/**
	 * Set the inport configuration for the test. The map has to contain the
	 * mask inport names as keys and the values as decimal values.
	 * @param inports Test port configuration
	 */
	public void setInports(Map<String, TNumeric> inports) {
		// Check port names
		Set<String> inportNames = inports.keySet();
		// The given map must name exactly the mask inports, no more and no fewer. Otherwise
		// nothing is copied and the call throws.
		if (inportNames.equals(this.inports.keySet())) {
			// Copy inport configuration
			for (String inportName : inportNames) {
				this.inports.put(inportName, inports.get(inportName));
			}
		}
		else {
			throw new IllegalArgumentException("Invalid inport configuration");
		}
	}
	
	/**
	 * Add a new configuration for test case. The order of addition is the order
	 * of evaluation. So this method can be used to create test cases executing
	 * several time steps.
	 * @param maskParams Mask parameter data.
	 * @param outports Map containing the expected outport data at the time
	 * step.
	 * @throws Exception Indicates a general error during test case addition.
	 */
	public void addConfig(Map<String, TData> maskParams,
			Map<String, TNumeric> outports) throws Exception {
		ParameterConfig config = new ParameterConfig(block);
		config.setTestConfig(maskParams, outports);
		addConfig(config);
	}
	
	@Override
	public void report(DocTexWriter writer) throws Exception {
		List<Integer> indices = new ArrayList<Integer>();
		String eol = System.getProperty("line.separator");

		// Add test case command
		writer.add("\\XtoCTestCase{");
		writer.addString(this.name);
		if (!this.isError && !this.isFailure) {
			writer.add("}{1}" + eol);
		}
		else {
			writer.add("}{0}" + eol);
		}
		writer.addString(this.description);
		writer.add(eol + eol);
		writer.add("\\vspace{1em}" + eol);
		
		String[] strInports = block.getUsedImplementationInportNames();
		String[] strOutports = block.getUsedImplementationOutportNames();
		
		// Check if a data type in the inports or outports is wider than 16 bits
		boolean largeType = false;
		int cnt = 0;

		// Any used inport or outport wider than 16 bits makes the table list fewer leading time
		// steps (2 instead of 4). Each loop stops at the first such port.
		while (cnt < strInports.length && !largeType) {
			if (block.getUsedImplementationInport(strInports[cnt])
					.getDataType().getBitWidth() > 16) {
				largeType = true;
			}
			cnt++;
		}

		cnt = 0;

		while (cnt < strOutports.length && !largeType) {
			if (block.getUsedImplementationOutport(strOutports[cnt])
					.getDataType().getBitWidth() > 16) {
				largeType = true;
			}
			cnt++;
		}
		
		// Write test case description list
		writer.add("\\begin{tblr}{width=\\textwidth, colspec={");
		Integer lastIndex = null;
		int colums;

		if (largeType) {
			// For wide types with more than 4 steps, steps 0 and 1 are shown, then "..." and one
			// more step. That step is the first unfinished or failed one from index 2 on, or the
			// last step if all passed.
			if (configs.size() > 4) {
				for (int i = 0; i < 2; i++) {
					indices.add(i);
				}

				for (int i = 2; i < configs.size(); i++) {
					if (!configs.get(i).isTestFinished
							|| configs.get(i).isFailure) {
						lastIndex = i;
						break;
					}
				}

				if (lastIndex == null) {
					lastIndex = configs.size() - 1;
				}
			} else {
				for (int i = 0; i < configs.size(); i++) {
					indices.add(i);
				}
			}
		} else {
			// Narrow types follow the same scheme: steps 0 to 3, then the first unfinished or
			// failed step from index 4 on, or the last step. Example: 10 passing steps give the
			// columns 1, 2, 3, 4, ..., 10.
			if (configs.size() > 6) {
				for (int i = 0; i < 4; i++) {
					indices.add(i);
				}

				for (int i = 4; i < configs.size(); i++) {
					Config curVec = configs.get(i);

					if (!curVec.isTestFinished || curVec.isFailure) {
						lastIndex = i;
						break;
					}
				}

				if (lastIndex == null) {
					lastIndex = configs.size() - 1;
				}
			} else {
				for (int i = 0; i < configs.size(); i++) {
					indices.add(i);
				}
			}
		}
		
		// lastIndex stays null only when every step is listed. Both branches build colums data
		// columns plus the label column, so colums + 1 is the full width used by the SetCell spans
		// below. Example: 4 listed steps plus "..." and the last step give colums = 6 and 7 table
		// columns.
		if (lastIndex == null) {
			writer.add("|c");

			colums = indices.size();

			for (int i = 1; i < colums; i++) {
				writer.add("|X[c]");
			}

			writer.add("|X[c]|}}" + eol);
		} else {
			colums = indices.size() + 2;

			for (int i = 0; i < colums - 1; i++) {
				writer.add("|c");
			}

			writer.add("|X[c]|c|}}" + eol);
		}

		// Add "Test results" text
		writer.add("\\hline" + eol);
		writer.add("\\SetRow{lightgray} \\SetCell[c=" + String.valueOf(colums + 1)
				+ "]{l} \\textbf{Test results} \\\\ \\hline" + eol);
		writer.add("\\textbf{Time step}");
		for (Integer curIndex : indices) {
			writer.add(" & " + String.valueOf(curIndex + 1));
		}

		if (lastIndex != null) {
			writer.add(" & ...");
			writer.add(" & " + String.valueOf(lastIndex + 1));
		}
		writer.add(" \\\\ \\hline" + eol);
		writer.add("\\textbf{CPU cycles}");
		for (Integer curIndex : indices) {
			writer.add(" & ");

			if (!configs.get(curIndex).isTestFinished) {
				writer.add("\\textcolor{red}{ \\textbf{ERROR}}");
			} else {
				writer.add(String.valueOf(configs.get(curIndex).cycles));
			}
		}
		if (lastIndex != null) {
			writer.add(" & ... & ");

			if (!configs.get(lastIndex).isTestFinished) {
				writer.add("\\textcolor{red}{ \\textbf{ERROR}}");
			} else {
				writer.add(String.valueOf(configs.get(lastIndex).cycles));
			}
		}
		writer.add(" \\\\ \\hline" + eol);
		
		// Add inports
		writer.add("\\SetRow{lightgray!50} \\SetCell[c=" + String.valueOf(colums + 1)
				+ "]{l} \\textit{Inputs} \\\\ \\hline" + eol);

		String[] inportNames = block.getUsedImplementationInportNames();

		for (String curInportName : inportNames) {
			writer.add("\\textbf{");
			writer.addString(curInportName);
			// Inport values are the same for every time step, so one cell spans all colums data
			// columns. The ERROR check looks at the first step only.
			writer.add(" (DSP)} & \\SetCell[c=" + String.valueOf(colums) + "]{c}");

			// The report needs at least one config. With none, this get(0) and the one in the
			// statistics throw IndexOutOfBoundsException.
			if (!configs.get(0).isTestFinished) {
				writer.add("\\textcolor{red}{ \\textbf{ERROR}}");
			} else {
				writer.add(toCtrlInportString(curInportName).toString());
			}

			writer.add(" \\\\ \\hline" + eol);
		}
		
		for (String curInportName : inportNames) {
			writer.add("\\textbf{");
			writer.addString(curInportName);
			writer.add("} & \\SetCell[c=" + String.valueOf(colums) + "]{c}");

			if (!configs.get(0).isTestFinished) {
				writer.add("\\textcolor{red}{ \\textbf{ERROR}}");
			} else {
				writer.add(toInportString(curInportName));
			}

			writer.add(" \\\\ \\hline" + eol);
		}
		
		// Add mask parameters
		String[] maskParamNames = block.getMask().getMaskParameterNames();

		if (maskParamNames.length > 0) {
			writer.add("\\SetRow{lightgray!50} \\SetCell[c=" + String.valueOf(colums + 1)
					+ "]{l} \\textit{Parameters} \\\\ \\hline" + eol);

			for (String curMaskParamName : maskParamNames) {
				writer.add("\\textbf{");
				writer.addString(curMaskParamName);
				writer.add("}");

				for (Integer curIndex : indices) {
					writer.add(" & ");
					
					if (!configs.get(curIndex).isTestFinished) {
						writer.add("\\textcolor{red}{ \\textbf{ERROR}}");
					} else {
						// Every config must be a ParameterConfig, as created by addConfig(Map,
						// Map); any other type fails this cast.
						writer.add(((ParameterConfig) configs.get(curIndex))
								.toMaskParameterString(curMaskParamName));
					}
				}

				if (lastIndex != null) {
					writer.add(" & ...");
					writer.add(" & ");
					if (!configs.get(lastIndex).isTestFinished) {
						writer.add("\\textcolor{red}{ \\textbf{ERROR}}");
					} else {
						writer.add(((ParameterConfig) configs.get(lastIndex))
								.toMaskParameterString(curMaskParamName));
					}
				}

				writer.add(" \\\\ \\hline" + eol);
			}
		}

		// Add outport
		String[] outportNames = block.getUsedImplementationOutportNames();
		writer.add("\\SetRow{lightgray!50} \\SetCell[c=" + String.valueOf(colums + 1)
				+ "]{l} \\textit{Outputs} \\\\ \\hline" + eol);
		for (String curCtrlOutportName : outportNames) {
			writer.add("\\textbf{");
			writer.addString(curCtrlOutportName);
			writer.add("}");

			for (Integer curIndex : indices) {
				writer.add(" & ");
				if (!configs.get(curIndex).isTestFinished) {
					writer.add("\\textcolor{red}{ \\textbf{ERROR}}");
				} else {
					boolean outOk = configs.get(curIndex).hasPassed(curCtrlOutportName);
					// A failed output is wrapped in red bold text. This opening and the closing
					// braces below must stay paired to keep the LaTeX balanced.
					if (!outOk) {
						writer.add(" \\textcolor{red}{ \\textbf{");
					}

					writer.add(configs.get(curIndex)
							.toOutportString(curCtrlOutportName));

					if (!outOk) {
						writer.add("}}");
					}
				}
			}

			if (lastIndex != null) {
				writer.add(" & ...");
				writer.add(" & ");
				if (!configs.get(lastIndex).isTestFinished) {
					writer.add("\\textcolor{red}{ \\textbf{ERROR}}");
				} else {
					boolean outOk = configs.get(lastIndex).hasPassed(curCtrlOutportName);
					if (!outOk) {
						writer.add(" \\textcolor{red}{ \\textbf{");
					}

					writer.add(configs.get(lastIndex)
							.toOutportString(curCtrlOutportName));

					if (!outOk) {
						writer.add("}}");
					}
				}
			}
			
			writer.add(" \\\\ \\hline" + eol);
		}

		for (String curCtrlOutportName : outportNames) {
			writer.add("\\textbf{Exp. ");
			writer.addString(curCtrlOutportName);
			writer.add("}");
			for (Integer curIndex : indices) {
				writer.add(" & ");
				if (!configs.get(curIndex).isTestFinished) {
					writer.add("\\textcolor{red}{ \\textbf{ERROR}}");
				} else {
					writer.add(configs.get(curIndex)
							.toExpectedOutportString(curCtrlOutportName));
				}
			}

			if (lastIndex != null) {
				writer.add(" & ...");
				writer.add(" & ");
				if (!configs.get(lastIndex).isTestFinished) {
					writer.add("\\textcolor{red}{ \\textbf{ERROR}}");
				} else {
					writer.add(configs.get(lastIndex)
							.toExpectedOutportString(curCtrlOutportName));
				}
			}
			
			writer.add(" \\\\ \\hline" + eol);
		}

		for (String curCtrlOutportName : outportNames) {
			writer.add("\\textbf{");
			writer.addString(curCtrlOutportName);
			writer.add(" (DSP)}");

			for (Integer curIndex : indices) {
				writer.add(" & ");
				if (!configs.get(curIndex).isTestFinished) {
					writer.add("\\textcolor{red}{ \\textbf{ERROR}}");
				} else {
					boolean outOk = configs.get(curIndex).hasPassed(curCtrlOutportName);
					if (!outOk) {
						writer.add(" \\textcolor{red}{ \\textbf{");
					}

					writer.add(configs.get(curIndex)
							.toCtrlOutportString(curCtrlOutportName).toString());

					if (!outOk) {
						writer.add("}}");
					}
				}
			}

			if (lastIndex != null) {
				writer.add(" & ...");
				writer.add(" & ");
				if (!configs.get(lastIndex).isTestFinished) {
					writer.add("\\textcolor{red}{ \\textbf{ERROR}}");
				} else {
					boolean outOk = configs.get(lastIndex).hasPassed(curCtrlOutportName);
					if (!outOk) {
						writer.add("\\textcolor{red}{ \\textbf{");
					}

					writer.add(configs.get(lastIndex)
							.toCtrlOutportString(curCtrlOutportName).toString());

					if (!outOk) {
						writer.add("}}");
					}
				}
			}
			
			writer.add(" \\\\ \\hline" + eol);
		}

		for (String curCtrlOutportName : outportNames) {
			writer.add("\\textbf{Exp. ");
			writer.addString(curCtrlOutportName);
			writer.add(" (DSP)}");

			for (Integer curIndex : indices) {
				writer.add(" & ");
				if (!configs.get(curIndex).isTestFinished) {
					writer.add("\\textcolor{red}{ \\textbf{ERROR}}");
				} else {
					writer.add(configs.get(curIndex)
							.toExpectedCtrlOutportString(curCtrlOutportName).toString());
				}
			}

			if (lastIndex != null) {
				writer.add(" & ...");
				writer.add(" & ");
				if (!configs.get(lastIndex).isTestFinished) {
					writer.add("\\textcolor{red}{ \\textbf{ERROR}}");
				} else {
					writer.add(configs.get(lastIndex)
							.toExpectedCtrlOutportString(curCtrlOutportName).toString());
				}
			}
			
			writer.add(" \\\\ \\hline" + eol);
		}

		// Write test case description end
		writer.add("\\end{tblr}" + eol);
		writer.add("\\vspace{1ex}" + eol);


		// Calculate execution time
		long sumCycles = 0;
		long cntCases = 0;

		// Only if the first test case was successful, the execution times are
		// calculated
		if (configs.get(0).isTestFinished) {
			// Min, max and avg are seeded from the first step so the comparisons below start from
			// a real sample. If the first step did not finish, they start from the values the
			// fields already hold.
			minCycles = configs.get(0).cycles;
			maxCycles = minCycles;
			avgCycles = minCycles;
		}

		for (Integer curIndex = 0; curIndex < configs.size(); curIndex++) {
			// Calculate the statistics only for the test cases where
			// communication was successful
			if (configs.get(curIndex).isTestFinished) {
				if (configs.get(curIndex).cycles < minCycles) {
					minCycles = configs.get(curIndex).cycles;
				}
				if (configs.get(curIndex).cycles > maxCycles) {
					maxCycles = configs.get(curIndex).cycles;
				}
				sumCycles += configs.get(curIndex).cycles;

				cntCases++;
			}
		}

		if (cntCases > 0) {
			// Long division truncates: 10 and 11 cycles give an average of 10. With no finished
			// step the average is 0 and the table prints "---".
			avgCycles = sumCycles / (cntCases);
		} else {
			avgCycles = 0;
		}

		// Write test case info table
		writer.add("" + eol);
		writer.add("\\begin{XtoCtabular}{Test settings}" + eol);

		for (String curCtrlOutportName : outportNames) {
			writer.add("Tolerance ");
			writer.addString(curCtrlOutportName);
			// Tolerances are read from the first step only.
			writer.add(" & " + configs.get(0)
					.toCtrlToleranceString(curCtrlOutportName).toString()
					+ " \\\\ \\hline" + eol);
		}		
		
		writer.add("\\end{XtoCtabular}" + eol);
		writer.add("" + eol);

		writer.add("\\begin{XtoCtabular}{Test statistics}" + eol);
		if (cntCases > 0) {
			writer.add("Min CPU cycles & " + String.valueOf(minCycles)
					+ " \\\\ \\hline" + eol);
			writer.add("Max CPU cycles & " + String.valueOf(maxCycles)
					+ " \\\\ \\hline" + eol);
			writer.add("Avg CPU cycles & " + String.valueOf(avgCycles)
					+ " \\\\ \\hline" + eol);
		} else {
			writer.add("Min CPU cycles & --- \\\\ \\hline" + eol);
			writer.add("Max CPU cycles & --- \\\\ \\hline" + eol);
			writer.add("Avg CPU cycles & --- \\\\ \\hline" + eol);
		}

		writer.add("\\end{XtoCtabular}" + eol);		
	}
	
	@Override
	public void report(ExecutionTime execTime) throws Exception {
		// Passes on the statistics computed by report(DocTexWriter). That method must run first,
		// or the fields still hold their earlier values.
		execTime.setTimes(minCycles, maxCycles, avgCycles);
	}

	/**
	 * Convert a control inport value to a string. If the data type is an
	 * integer, the value is converted to Q format.
	 * @param inportName Name of the inport.
	 * @return The decimal representation of the value. If the data type is a
	 * floating point data type, the decimal representation is returned without
	 * any further conversion. If the data type is an integer, the value will be
	 * converted to Q format before conversion to decimal value.
	 * @throws Exception Indicates a conversion error.
	 */
	private String toCtrlInportString(String inportName) throws Exception {
		ControllerDataType type = block.getUsedImplementation()
				.getInport(inportName).getDataType();
		Number value;
		
		if (type.isInteger()) {
			short bitWidth = type.getBitWidth();

			// Integer inports use bitWidth - 1 fractional bits, so the value is read as a fraction
			// of full scale and saturates outside it. Example: for signed 16 bits, 0.5 gives 16384
			// and 1.0 gives 32767. Only element (0, 0) of the value is used.
			value = QFormat.getQValue(inports.get(inportName).getReal(0, 0),
					bitWidth - 1, bitWidth, type.isSigned());
		} else {
			value = inports.get(inportName).getReal(0, 0);
		}
		
		return Utils.getReportString(value);
	}
	
	/**
	 * Convert an inport value to a string.
	 * @param inportName Name of the inport.
	 * @return The decimal representation of the value.
	 */
	private String toInportString(String inportName) {
		return Utils.getReportString(inports.get(inportName));
	}

	@Override
	void setupTestCase(Config config) throws Exception {
		// Download new mask parameter values
		ParameterConfig paramConfig = (ParameterConfig) config;
		String[] strMaskParam = block.getMask().getMaskParameterNames();
			
		// Only double and combo box parameters are handled. The config's data must be a TNumeric
		// or TString to match, otherwise the cast throws.
		for (String strCurMaskParam : strMaskParam) {
			MaskParameter curMaskParam = block.getMask().getMaskParameter(strCurMaskParam);
			MaskDataType type = curMaskParam.getMaskDataType();
			TData data = paramConfig.getMaskParameter(strCurMaskParam);
				
			if (type instanceof MaskDouble) {
				curMaskParam.setValue(((TNumeric) data).toFullString());
			} else if (type instanceof MaskComboBox) {
				curMaskParam.setValue(((TString) data).getString());
			} else {
				throw new RuntimeException("Invalid mask parameter data type");
			}
		}

		// Conversion runs after all new values are set and before the download, so the downloaded
		// block data carries this step's values.
		if (!cotEnabled) {
			block.convertParameters();
		}

		// Download block
		block.downloadBlockData(protocol);
	}

	@Override
	void initTest() throws Exception {
		// Download inport data
		Address addrObj = new Address(protocol, mapFileData);
		String[] strInports = block.getUsedImplementationInportNames();

		for (int i = 0; i < strInports.length; i++) {
			short dataTypeBits = block.getUsedImplementationInport(strInports[i])
					.getDataType().getBitWidth();
			short memBits = protocol.getProcessorInfoData().getDataWidth();
			short downloadBits;
			
			// Check if the RAM width can hold the data type data width
			if (dataTypeBits < memBits) {
				downloadBits = memBits;
			} else {
				downloadBits = dataTypeBits;
			}
			
			// Slot i of inportData is addressed with the stride of the largest controller data
			// type. The order of the used inport names therefore decides which slot each inport
			// lands in.
			BigInteger curArrayAddr = addrObj.getGlobalArrayMemberAddr(
					"inportData",
					Utils.getLargestControllerDataType(), i);

			// Check data type
			ImplementationInport ctrlInport = block.getUsedImplementationInport(
					strInports[i]);
			ControllerDataType inportType = ctrlInport.getDataType();

			// Convert the value into the format of the DSP
			if (inportType.isInteger()) {
				// Double to Q format conversion
				Number value = QFormat.getQValue(
						inports.get(strInports[i]).getReal(0,0),
						inportType.getBitWidth() - 1,
						inportType.getBitWidth(), inportType.isSigned());

				// Integer inports support 8, 16 and 32 download bits, floating point inports only
				// 32 and 64. Any other width throws.
				switch (downloadBits) {
					case 8:
						protocol.putRAMBlock8Bit(
								curArrayAddr.longValue(), value.shortValue());
						break;
					case 16:
						protocol.putRAMBlock16Bit(
								curArrayAddr.longValue(), value.intValue());
						break;
					case 32:
						protocol.putRAMBlock32Bit(
								curArrayAddr.longValue(), value.longValue());
						break;
					default:
						throw new Exception("Invalid inport data type");
				}
			} else {
				// Download floating point data type
				Number value = inports.get(strInports[i]).getReal(0, 0);
				switch (downloadBits) {
					case 32:
						// The raw IEEE 754 bit pattern is written, so the target reads back the
						// same float.
						protocol.putRAMBlock32Bit(curArrayAddr.longValue(),
								Float.floatToRawIntBits(value.floatValue()));
						break;
						
					case 64:
						protocol.putRAMBlock64Bit(curArrayAddr.longValue(),
								BigInteger.valueOf(Double.doubleToRawLongBits(
										value.doubleValue())));
						break;
						
					default:
						throw new Exception("Invalid inport data type");
				}
			}
		}
	}	
}
