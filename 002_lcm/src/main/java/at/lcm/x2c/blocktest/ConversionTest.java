/*
 * Checks a block's parameter conversion: each configuration sets the block's mask parameters, runs
 * the block's conversion, and compares the resulting implementation parameters with expected
 * values within per-parameter tolerances. The constructor loads the block, selects its
 * implementation and places it in a fresh model. addConfig and setTolerances then build the
 * configuration list. test runs the configurations in order, recording results and per-parameter
 * pass flags on each. report renders those records as a LaTeX table, so it reads state that test
 * writes; configurations test never finished appear there as ERROR.
 */
package at.lcm.x2c.blocktest;

import at.lcm.bu21.general.dtypes.TData;
import at.lcm.bu21.general.dtypes.TNumeric;
import at.lcm.bu21.general.dtypes.TString;
import at.lcm.x2c.core.structure.Block;
import at.lcm.x2c.core.structure.ControlBlock;
import at.lcm.x2c.core.structure.ImplementationParameter;
import at.lcm.x2c.core.structure.MaskParameter;
import at.lcm.x2c.core.structure.Model;
import at.lcm.x2c.docu.DocTexWriter;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import junit.framework.AssertionFailedError;

import org.junit.Assert;

/***
 * Represents a parameter conversion test case
 */
public class ConversionTest implements TestCase {
	/**
	 * Maximum number of result columns, counting the "..." and final column, when every printed
	 * parameter is at most LTYPE bits wide.
	 */
	private static final int REPORT_MAX_COLUMNS = 6;
	/**
	 * Narrower limit used when any printed parameter's data type is wider than LTYPE bits.
	 */
	private static final int REPORT_MAX_COLUMNS_LTYPES = 4;
	private static final int LTYPE = 16;

	protected ControlBlock block;
	/**
	 * Configurations in the order added; this order gives the numbers #1, #2, ... in test messages
	 * and the time steps in report.
	 */
	protected final List<ConversionConfig> configs = new ArrayList<ConversionConfig>();

	/** tolerances by implementation parameter name */
	private final Map<String, Double> tolerances = new HashMap<String, Double>();

	/** test case name */
	protected String name;

	/** test case description */
	protected String description;

	/** test case failed */
	protected boolean isFailure;

	/** test caused an error (no complete run, or other exception) */
	protected boolean isError;

	/**
	 * Reached only through this() from the public constructor.
	 */
	private ConversionTest() {
	}

	/**
	 * Delegates with a default name and a description built from the library and block names.
	 */
	public ConversionTest(String libName, String blockName, String impName)
			throws Exception {
		this(libName, blockName, impName, "Conversion test", "Conversion test for " + libName + " block " + blockName + ".");
	}

	public ConversionTest(String libName, String blockName, String impName,
			String name, String description) throws Exception {
		this();

		// The cast requires the loaded block to be a ControlBlock; otherwise a ClassCastException
		// leaves the constructor.
		ControlBlock block = (ControlBlock) Block.loadBlockXML(libName,
				blockName);
		// The chosen implementation determines which implementation parameters test and report
		// later read.
		block.setUsedImplementation(impName);
		this.block = block;

		// add block to a new model
		new Model().addBlock(null, block);

		this.name = name;
		this.description = description;
	}

	/***
	 * Add a new test vector with configuration to this test
	 * 
	 * @param maskParams
	 *            mask parameter name/value pairs
	 * @param expImpParams
	 *            expected implementation parameter name/value pairs
	 *            (converted parameters)
	 */
	public void addConfig(Map<String, TData> maskParams,
			Map<String, TNumeric> expImpParams) throws Exception {
		// Each configuration receives this test's tolerance map, so tolerances given to
		// setTolerances earlier also reach configurations added afterwards.
		ConversionConfig config = new ConversionConfig(this.block);
		config.setTestConfig(maskParams, expImpParams);
		config.setTolerances(this.tolerances);
		this.configs.add(config);
	}

	@Override
	public void test() throws Exception {
		String eol = System.getProperty("line.separator");
		String strBegin = name + " with " + block.getLibraryName() + " block "
				+ block.getName() + " using implementation "
				+ block.getUsedImplName() + ":";
		// Builds a dash line as long as the header to frame it on the console.
		char[] tmp = new char[strBegin.length()];
		for (int i = 0; i < tmp.length; i++)
			tmp[i] = '-';
		String line = new String(tmp);
		System.out.println(line + eol + strBegin + eol + line);

		try {
			String[] maskNames = block.getMask().getMaskParameterNames();

			String[] allImpNames = block.getUsedImplementationParameterNames();
			Set<String> impNames = new HashSet<String>();
			for (String impName : allImpNames) {
				ImplementationParameter impParam = block
						.getUsedImplementationParameter(impName);
				// Only saveable or flash-array implementation parameters are compared; report
				// applies the same filter.
				if (impParam.isSaveable() || impParam.isFlashArray())
					impNames.add(impName);
			}

			// 1-based configuration number used in failure messages.
			int i = 1;
			for (ConversionConfig vector : configs) {
				for (String maskName : maskNames) {
					MaskParameter maskParam = block.getMask()
							.getMaskParameter(maskName);
					// A value that is neither TNumeric nor TString, including null, is not
					// written, so that mask parameter keeps its value from the previous
					// configuration.
					TData value = vector.getMaskParameter(maskName);
					if (value instanceof TNumeric)
						maskParam.setValue(((TNumeric) value).toFullString());
					else if (value instanceof TString)
						maskParam.setValue(((TString) value).getString());
				}
				// Derives the implementation parameters from the mask values just set; it must run
				// before the actual values are read below.
				block.convertParameters();

				Map<String, TNumeric> testImpParams = new HashMap<String, TNumeric>();
				Map<String, Boolean> impParamPassed = new HashMap<String, Boolean>();

				for (String impName : impNames) {
					TNumeric impParamData = block.getUsedImplementationParameter(impName).getData();
					// Only the first row of the expected and actual real matrices is compared,
					// element by element within delta; for example, expected {1.0, 2.0} and actual
					// {1.0, 2.004} pass with delta 0.01.
					double[] expected = vector
							.getExpectedImpParameter(impName).getRealMatrix()
							.getData()[0];
					double[] actuals = block.getUsedImplementationParameter(impName).getData().getRealMatrix().getData()[0];
					double delta = vector.getTolerance(impName);

					// Actual data is recorded for the report whether or not the comparison passes.
					testImpParams.put(impName, impParamData);

					try {
						String testName = "Test (" + block.getName() + " #" + i	+ ") failed: Controller value <" + impName + ">";
						Assert.assertArrayEquals(testName, expected, actuals, delta);
						impParamPassed.put(impName, true);
					} catch (AssertionFailedError error) {
						System.out.println(error.getMessage());
						this.isFailure = true;
						vector.isFailure = true;
						impParamPassed.put(impName, false);
					} catch (AssertionError error) {
						System.out.println(error.getMessage());
						this.isFailure = true;
						vector.isFailure = true;
						impParamPassed.put(impName, false);
					}
				}

				vector.setResults(testImpParams);
				vector.setPassed(impParamPassed);
				// Set only after every parameter has been compared; an exception before this point
				// leaves it false, which report shows as ERROR.
				vector.isTestFinished = true;
				i++;
			}

			System.out.println("Test complete");
		} catch (Exception ex) {
			this.isError = true;
			System.out.println("Test error: " + ex.getMessage());
			ex.printStackTrace();
		}
	}

	/**
	 * Relies on the model that the constructor attached to the block.
	 */
	@Override
	public void setSampleTime(double ts) {
		// set sample time of the block's model
		this.block.getModel().setSampleTime(ts);
	}

	@Override
	public void report(DocTexWriter writer) throws Exception {
		String eol = System.getProperty("line.separator");

		List<Integer> indices = new ArrayList<Integer>();

		writer.add("\\XtoCTestCase{");
		writer.addString(name);

		// The second argument of \XtoCTestCase is the status: 0 after an error or failure, 1
		// otherwise.
		if (this.isError || this.isFailure)
			writer.add("}{0}" + eol);
		else
			writer.add("}{1}" + eol);

		writer.addString(this.description);

		writer.add(eol + eol);

		writer.add("\\vspace{1em}" + eol);

		// First select parameters that should be printed
		// (always print saveable implementation params and implementation
		// params of type FlashArray)
		String[] allImpParamNames = block.getUsedImplementationParameterNames();
		Set<String> impParamNames = new HashSet<String>();
		for (String impParamName : allImpParamNames) {
			ImplementationParameter impParam = block
					.getUsedImplementationParameter(impParamName);
			if (impParam.isSaveable() || impParam.isFlashArray())
				impParamNames.add(impParamName);
		}

		// True when any printed parameter is wider than LTYPE bits, which selects the narrower
		// column limit.
		boolean largeType = false;

		for (String impParam : impParamNames) {
			if (this.block.getUsedImplementationParameter(impParam)
					.getDataType().getBitWidth() > LTYPE) {
				largeType = true;
				break;
			}
		}

		// Stays null when every configuration fits; otherwise holds the index shown after the
		// "..." column.
		Integer lastIndex = null;

		// do not print too many columns - only print the first samples
		// and the rest up to the last error
		if (largeType) {
			// Example with 5 configurations and large types: indices 0 and 1 (time steps 1 and 2)
			// are kept, then the search starts at index 2 for the first unfinished or failed
			// configuration; if none is found, lastIndex is 4 (time step 5) and steps 3 and 4 are
			// hidden.
			if (this.configs.size() > REPORT_MAX_COLUMNS_LTYPES) {
				for (int i = 0; i < REPORT_MAX_COLUMNS_LTYPES - 2; i++)
					indices.add(i);

				// get last error/failure
				for (int i = REPORT_MAX_COLUMNS_LTYPES - 2; i < this.configs
						.size(); i++) {
					ConversionConfig curVec = this.configs.get(i);
					if (curVec.isTestFinished == false || curVec.isFailure) {
						lastIndex = i;
						break;
					}
				}

				// take last index if no failure occurred
				if (lastIndex == null)
					lastIndex = this.configs.size() - 1;
			} else {
				for (int i = 0; i < this.configs.size(); i++)
					indices.add(i);
			}
		} else {
			// This uses the same rule as the large-type branch, with REPORT_MAX_COLUMNS (6). With
			// 10 results, columns 1 to 4 are shown, then "...", then the first failure at position
			// 5 or later, or else position 10.
			if (this.configs.size() > REPORT_MAX_COLUMNS) {
				for (int i = 0; i < REPORT_MAX_COLUMNS - 2; i++)
					indices.add(i);

				// get last error/failure
				for (int i = REPORT_MAX_COLUMNS - 2; i < this.configs.size(); i++) {
					ConversionConfig curVec = this.configs.get(i);
					if (curVec.isTestFinished == false || curVec.isFailure) {
						lastIndex = i;
						break;
					}
				}

				// take last index if no failure occurred
				if (lastIndex == null)
					lastIndex = this.configs.size() - 1;
			} else {
				for (int i = 0; i < this.configs.size(); i++)
					indices.add(i);
			}
		}

		// create headers
		writer.add("\\begin{tblr}{width=\\textwidth, colspec={");
		
		// Number of result columns, excluding the label column.
		int colums;

		// Without an ellipsis there is a c label column and one X[c] column per configuration.
		// With one, for example with 10 configurations of normal types, there are 4 shown indices,
		// "..." and the last index, so colums is 6: five c columns (label plus 4), X[c] for "..."
		// and c for the last.
		if (lastIndex == null) {
			writer.add("|c");
			colums = indices.size();
			for (int i = 1; i < colums; i++)
				writer.add("|X[c]");
			writer.add("|X[c]|}}" + eol);
		} else {
			colums = indices.size() + 2;
			for (int i = 0; i < colums - 1; i++)
				writer.add("|c");
			writer.add("|X[c]|c|}}" + eol);
		}

		writer.add("\\hline" + eol);
		// colums + 1 makes the heading cell span the label column and every result column.
		writer.add("\\SetRow{lightgray} \\SetCell[c="
				+ String.valueOf(colums + 1) + "]{l} \\textbf{Test results} \\\\ \\hline"
				+ eol);
		writer.add("\\textbf{Time step}");

		// Time steps are printed 1-based.
		for (Integer curIndex : indices) {
			writer.add(" & " + String.valueOf(curIndex + 1)); // +1 because output
													// indices start with 1 instead
													// of 0
		}

		if (lastIndex != null) {
			writer.add(" & ...");
			writer.add(" & " + String.valueOf(lastIndex + 1));
		}

		writer.add(" \\\\ \\hline" + eol);

		writer.add("\\SetRow{lightgray!50} \\SetCell[c="
				+ String.valueOf(colums + 1) + "]{l} \\textit{Mask parameters} \\\\ \\hline"
				+ eol);

		String[] maskParamNames = block.getMask()
				.getMaskParameterNames();

		// One row per mask parameter, with cells in the same column order as the header.
		for (String curMaskParamName : maskParamNames) {
			writer.add("\\textbf{");
			writer.addString(curMaskParamName);
			writer.add("}");

			for (Integer curIndex : indices) {
				writer.add(" & ");

				if (configs.get(curIndex).isTestFinished == false)
					writer.add("\\textcolor{red}{ \\textbf{ERROR}}");
				else
					writer.add(configs.get(curIndex).toMaskParamString(
						curMaskParamName));
			}

			if (lastIndex != null) {
				writer.add(" & ...");
				writer.add(" & ");

				if(configs.get(lastIndex).isTestFinished == false)
					writer.add("\\textcolor{red}{ \\textbf{ERROR}}");
				else
					writer.add(configs.get(lastIndex).toMaskParamString(curMaskParamName));
			}

			writer.add(" \\\\ \\hline" + eol);
		}

		writer.add("\\SetRow{lightgray!50} \\SetCell[c="
				+ String.valueOf(colums + 1) + "]{l} \\textit{Controller parameters} \\\\ \\hline"
				+ eol);

		for (String impParamName : impParamNames) {
			writer.add("\\textbf{");
			writer.addString(impParamName);
			writer.add("}");

			for (Integer curIndex : indices) {
				writer.add(" & ");

				if(configs.get(curIndex).isTestFinished == false)
					writer.add("\\textcolor{red}{ \\textbf{ERROR}}");
				else {
					// Values that failed their comparison are printed in red bold.
					boolean outOk = configs.get(curIndex)
							.hasPassed(impParamName);
					if (outOk == false)
						writer.add(" \\textcolor{red}{ \\textbf{");
					writer.add(configs.get(curIndex)
							.toImpParamString(impParamName).toString());
					if (outOk == false)
						writer.add("}}");
				}
			}

			if (lastIndex != null) {
				writer.add(" & ...");
				writer.add(" & ");

				if(configs.get(lastIndex).isTestFinished == false)
					writer.add("\\textcolor{red}{ \\textbf{ERROR}}");
				else {
					boolean outOk = configs.get(lastIndex).hasPassed(impParamName);
					if (outOk == false)
						writer.add("\\textcolor{red}{ \\textbf{");
					writer.add(configs.get(lastIndex)
							.toImpParamString(impParamName).toString());
					if (outOk == false)
						writer.add("}}");
				}
			}

			writer.add(" \\\\ \\hline" + eol);
		}

		// Expected values follow as separate rows after all actual-value rows and are never
		// highlighted.
		for (String impParamName : impParamNames) {
			writer.add("\\textbf{Exp. ");
			writer.addString(impParamName);
			writer.add("}");

			for (Integer curIndex : indices) {
				writer.add(" & ");
				if(configs.get(curIndex).isTestFinished == false)
					writer.add("\\textcolor{red}{ \\textbf{ERROR}}");
				else
					writer.add(configs.get(curIndex).toExpectedImpParamString(impParamName).toString());
			}

			if (lastIndex != null) {
				writer.add(" & ...");
				writer.add(" & ");
				if(configs.get(lastIndex).isTestFinished == false)
					writer.add("\\textcolor{red}{ \\textbf{ERROR}}");
				else
					writer.add(configs.get(lastIndex).toExpectedImpParamString(
							impParamName).toString());
			}

			writer.add(" \\\\ \\hline" + eol);
		}

		writer.add("\\end{tblr}" + eol);

		writer.add("\\vspace{1ex}" + eol);
		writer.add("" + eol);

		writer.add("\\begin{XtoCtabular}{Test settings}"
				+ eol);

		// Tolerances are printed once, taken from the first configuration; report therefore needs
		// at least one configuration, otherwise get(0) throws IndexOutOfBoundsException.
		for (String impParamName : impParamNames) {
			writer.add("Tolerance ");
			writer.addString(impParamName);
			writer.add(" & "
					+ configs.get(0).toImpToleranceString(impParamName, false)
							.toString() + " \\\\ \\hline"
					+ eol);
		}

		writer.add("\\end{XtoCtabular}" + eol);

		// global test report (implementation-specific)
		reportStatistics(writer);
	}

	/**
	 * This test type reports no execution times; the method does nothing.
	 */
	@Override
	public void report(ExecutionTime execTime) throws Exception {

	}

	/***
	 * Sets the implementation parameter name to tolerance mapping
	 * 
	 * @param tolerances
	 *            tolerances by implementation parameter name
	 */
	public void setTolerances(Map<String, Double> tolerances) {
		// Pushes the new tolerances to configurations that have already been added.
		for (ConversionConfig config : this.configs)
			config.setTolerances(tolerances);

		// Merges into this test's map, overwriting matching names and keeping the others;
		// addConfig passes this map to later configurations.
		for (String name : tolerances.keySet())
			this.tolerances.put(name, tolerances.get(name));
	}

	/***
	 * Adds statistics that are specific to implementation
	 * 
	 * @param writer
	 *            Latex document writer
	 * @throws IOException
	 */
	protected void reportStatistics(DocTexWriter writer) throws IOException {
	};
}
