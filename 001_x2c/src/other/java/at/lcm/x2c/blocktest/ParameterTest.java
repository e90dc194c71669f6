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
 * A test to check the correctness of the calculation depending on the block's
 * mask parameters.
 *
 */
public class ParameterTest extends OutportTest {

    /**
     * Keys are fixed in the constructor to the block's mask inport names and never change
     * afterwards. Values stay null until setInports is called, so toCtrlInportString and initTest
     * throw a NullPointerException on getReal if setInports was skipped.
     */
    private Map<String, TNumeric> inports = new HashMap<>();

    /**
     * Class constructor
     * @param libName  the name of the library
     * @param blockName the name of the block
     * @param impName the name of the block's implementation method
     * @param protocol an established protocol
     * @param doInit true if the target's RAM and EEPROM shall be initialized
     *               with zeros, false otherwise
     * @throws Exception if the test case could not be initialized
     */
    public ParameterTest(String libName, String blockName, String impName,
                         Protocol protocol, boolean doInit)
            throws Exception {

        // Supplies a default name and a description built from the library and block names.
        this(libName, blockName, impName, protocol, doInit, "Parameter test",
                "Parameter test for " + libName + " block " + blockName +
                        ".");
    }

    /**
     * Class constructor
     * @param libName  the name of the library
     * @param blockName the name of the block
     * @param impName the name of the block's implementation method
     * @param protocol an established protocol
     * @param doInit true if the target's RAM and EEPROM shall be initialized
     * @param name the name of this test case
     * @param description the case description
     * @throws Exception if this test case could not be initialized
     */
    public ParameterTest(String libName, String blockName, String impName,
                         Protocol protocol, boolean doInit,
                         String name, String description) throws Exception {
        // Must run before the loop below, because the loop reads the block that the superclass
        // constructor set up.
        super(libName, blockName, impName, protocol, doInit, name, description);

        // create a place holder for the inports
        for (String inportName : block.getMask().getMaskInportNames()) {
            // The null placeholders fix the set of inport names that setInports checks against.
            this.inports.put(inportName, null);
        }
    }

    /**
     * Sets the inport values for the test case
     * @param inports the configuration's inport values
     */
    public void setInports(Map<String, TNumeric> inports) {
        // The given map must name exactly the same inports, no more and no fewer. For a block
        // without inports, only an empty map is accepted. Values are copied key by key, so later
        // changes to the caller's map are not seen here. A null value is accepted and stored as
        // is.
        Set<String> inportNames = inports.keySet();
        // check if the given map names the same inports as required
        if (inportNames.equals(this.inports.keySet())) {
            // add the inport values
            for (String inportName : inportNames) {
                this.inports.put(inportName, inports.get(inportName));
            }
        } else {
            throw new IllegalArgumentException("Invalid inport configuration");
        }
    }

    /**
     * Adds a configuration to the test case
     * @param maskParams the parameter values
     * @param outports the expected outport values
     * @throws Exception if mask parameters or expected outports
     *                   do not match with the block's defined mask parameters
     *                   and the block's output port values
     */
    public void addConfig(Map<String, TData> maskParams,
                          Map<String, TNumeric> outports)
            throws Exception {

        // The config is built against this block, so setTestConfig can reject parameter or outport
        // names the block does not define. Configs added here are ParameterConfig instances, which
        // report relies on when it casts.
        ParameterConfig config = new ParameterConfig(block);
        config.setTestConfig(maskParams, outports);
        addConfig(config);
    }

    /**
     * Writes the test configuration and results to a tex file. The target
     * environment is a test case described in the gtdoc tex file.
     * @param writer a tex file writer
     * @throws Exception if the tex file could not be written
     */
    @Override
    public void report(DocTexWriter writer) throws Exception {
        List<Integer> indices = new ArrayList<>();
        // get the operating system specific line separator
        String eol = System.getProperty("line.separator");
        // write the test description/ name
        writer.add("\\XtoCTestCase{");
        writer.addString(name);
        // if test failed or errors occured write a zero for the gtdoc tex
        if (!isError && !isFailure) {
            writer.add("}{1}" + eol);
        } else {
            writer.add("}{0}" + eol);
        }
        // write the description
        writer.addString(description);
        writer.add(eol + eol);
        writer.add("\\vspace{1em}" + eol);

        // get the names of the block's implementation using ports
        String[] strInports = block.getUsedImplementationInportNames();
        String[] strOutports = block.getUsedImplementationOutportNames();
        // get the appropriate table width
        int cnt = 0;
        // Set to true as soon as any used inport or outport is wider than 16 bits. Once set, both
        // loops stop.
        boolean largeType = false;
        while (cnt < strInports.length && !largeType) {
            if (block.getUsedImplementationInport(strInports[cnt]).
                    getDataType().getBitWidth() > 16) {
                largeType = true;
            }
            cnt++;
        }
        cnt = 0;
        while (cnt < strOutports.length && !largeType) {
            if (block.getUsedImplementationOutport(strOutports[cnt]).
                    getDataType().getBitWidth() > 16) {
                largeType = true;
            }
            cnt++;
        }

        // write only the first 2/4 configurations and the first following
        // configuration which has not been finished or failed the test
        // (otherwise the last one) to the report
        Integer lastIndex = null;
        // Selection rule: when any used port is wider than 16 bits, the first 2 configs are shown,
        // otherwise the first 4. Then comes a "..." column and one final column, which holds the
        // first later config that did not finish or failed, or else the last config. The search
        // starts one index past the shown block, so at least one config always sits behind "...".
        // Example with wide ports and 10 passing configs: columns 1, 2, ..., 10. If only config
        // index 5 failed: columns 1, 2, ..., 6. With 4 or fewer (or 6 or fewer) configs, all are
        // shown and lastIndex stays null.
        if (largeType) {
            if (configs.size() > 4) {
                for (int i = 0; i < 2; i++) {
                    indices.add(i);
                }
                for (int i = 3; i < configs.size(); i++) {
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
        } else {
            if (configs.size() > 6) {
                for (int i = 0; i < 4; i++) {
                    indices.add(i);
                }
                for (int i = 5; i < configs.size(); i++) {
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

        /***** Write the test results table *****/
        writer.add("\\begin{tabularx}{\\textwidth}{");
        // colums counts the data columns, excluding the label column, so every \multicolumn
        // spanning the whole table uses colums + 1. Without a final column, the spec has one c
        // label column plus colums X columns. With a final column, colums = indices.size() + 2,
        // and the spec is c columns for the label and the shown configs, an X column for "...",
        // and a c column for the final config. Example: 2 shown configs give colums 4 and the spec
        // |c|c|c|X|c| with 5 columns.
        int colums;
        if (lastIndex == null) {
            writer.add("|c");
            colums = indices.size();
            for (int i = 1; i < colums; i++) {
                writer.add("|>{\\centering\\arraybackslash}X");
            }
            writer.add("|>{\\centering\\arraybackslash}X|}" + eol);
        } else {
            colums = indices.size() + 2;
            for (int i = 0; i < colums - 1; i++) {
                writer.add("|c");
            }
            writer.add("|>{\\centering\\arraybackslash}X|c|}" + eol);
        }
        writer.add("\\hline" + eol);
        writer.add("\\multicolumn{" + String.valueOf(colums + 1) +
                "}{|l|}{\\cellcolor[gray]{0.8}\\textbf{Test results}}" +
                " \\tabularnewline \\hline" + eol);
        // write the test indices
        writer.add("\\textbf{Time step}");
        // Time steps are printed 1-based, while the indices are 0-based.
        for (Integer curIndex : indices) {
            writer.add(" & " + String.valueOf(curIndex + 1));
        }
        if (lastIndex != null) {
            writer.add(" & ...");
            writer.add(" & " + String.valueOf(lastIndex + 1));
        }
        writer.add(" \\tabularnewline \\hline" + eol);
        // write the CPU cycles needed per configuration
        writer.add("\\textbf{CPU cycles}");
        for (Integer curIndex : indices) {
            writer.add(" & ");
            if (!configs.get(curIndex).isTestFinished) {
                writer.add("\\textcolor{red}{" +
                        " \\textbf{ERROR}}");
            } else {
                writer.add(String.valueOf(
                        configs.get(curIndex).cycles));
            }
        }
        if (lastIndex != null) {
            writer.add(" & ... & ");
            if (!configs.get(lastIndex).isTestFinished) {
                writer.add("\\textcolor{red}{" +
                        " \\textbf{ERROR}}");
            } else {
                writer.add(String.valueOf(
                        configs.get(lastIndex).cycles));
            }
        }
        writer.add(" \\tabularnewline \\hline" + eol);

        // write the input configurations:
        // the controller and the real world inports
        writer.add("\\multicolumn{" + String.valueOf(colums + 1) +
                "}{|l|}{\\cellcolor[gray]{0.9}\\textit{Inputs}}" +
                " \\tabularnewline \\hline" + eol);
        String[] inportNames = block.getUsedImplementationInportNames();
        // write the controller inports
        for (String curInportName : inportNames) {
            // Each inport gets two rows, first the value converted to the controller format, then
            // the real world value.
            writer.add("\\textbf{");
            writer.addString(curInportName);
            writer.add(" (DSP)} & \\multicolumn{" + String.valueOf(colums) +
                    "}{c|}{");
            // Only config 0 decides whether the inport cells show ERROR, because one value spans
            // all columns. This and the other get(0) reads require at least one added config.
            if (!configs.get(0).isTestFinished) {
                writer.add("\\textcolor{red}{" +
                        " \\textbf{ERROR}}");
            } else {
                // the initial inport values are the same for all test cases
                writer.add(toCtrlInportString(curInportName).toString());
            }
            writer.add("} \\tabularnewline \\hline" + eol);
        }
        // write the real world inports
        for (String curInportName : inportNames) {
            writer.add("\\textbf{");
            writer.addString(curInportName);
            writer.add("} & \\multicolumn{" + String.valueOf(colums) +
                    "}{c|}{");
            if (!configs.get(0).isTestFinished) {
                writer.add("\\textcolor{red}{" +
                        " \\textbf{ERROR}}");
            } else {
                // the initial inport values are the same for all test cases
                writer.add(toInportString(curInportName));
            }
            writer.add("} \\tabularnewline \\hline" + eol);
        }
        String[] maskParamNames = block.getMask().getMaskParameterNames();
        // write the mask parameters if there are any
        if (maskParamNames.length > 0) {
            writer.add("\\multicolumn{" + String.valueOf(colums + 1) +
                    "}{|l|}{\\cellcolor[gray]{0.9}\\textit{Parameters}}" +
                    " \\tabularnewline \\hline" + eol);
            // write the different mask parameter settings
            for (String curMaskParamName : maskParamNames) {
                // write the parameter name
                writer.add("\\textbf{");
                writer.addString(curMaskParamName);
                writer.add("}");
                // write each value for the table columns (corresponding to the
                // selected indices and the last index)
                for (Integer curIndex : indices) {
                    writer.add(" & ");
                    if (!configs.get(curIndex).isTestFinished) {
                        writer.add("\\textcolor{red}{" +
                                " \\textbf{ERROR}}");
                    } else {
                        // The cast requires every config to be a ParameterConfig, as created by
                        // addConfig(Map, Map).
                        writer.add(((ParameterConfig)
                                configs.get(curIndex)).
                                toMaskParameterString(curMaskParamName));
                    }
                }
                if (lastIndex != null) {
                    writer.add(" & ...");
                    writer.add(" & ");
                    if (!configs.get(lastIndex).isTestFinished) {
                        writer.add("\\textcolor{red}{" +
                                " \\textbf{ERROR}}");
                    } else {
                        writer.add(((ParameterConfig)
                                configs.get(lastIndex)).
                                toMaskParameterString(curMaskParamName));
                    }
                }
                writer.add(" \\tabularnewline \\hline" + eol);
            }
        }

        // write the modified real world outports
        String[] outportNames = block.getUsedImplementationOutportNames();
        writer.add("\\multicolumn{" + String.valueOf(colums + 1) +
                "}{|l|}{\\cellcolor[gray]{0.9}\\textit{Outputs}} \\tabularnewline" +
                " \\hline" + eol);
        for (String curCtrlOutportName : outportNames) {
            writer.add("\\textbf{");
            writer.addString(curCtrlOutportName);
            writer.add("}");
            for (Integer curIndex : indices) {
                writer.add(" & ");
                if (!configs.get(curIndex).isTestFinished) {
                    writer.add("\\textcolor{red}{" +
                            " \\textbf{ERROR}}");
                } else {
                    boolean outOk = configs.get(curIndex).
                            hasPassed(curCtrlOutportName);
                    // A failed outport is wrapped as \textcolor{red}{ \textbf{value}}. The two
                    // opening braces written here are closed by the "}}" below, so both branches
                    // must stay paired.
                    if (!outOk) {
                        writer.add(" \\textcolor{red}{" +
                                " \\textbf{");
                    }
                    writer.add(configs.get(curIndex).
                            toOutportString(curCtrlOutportName));
                    if (!outOk) {
                        writer.add("}}");
                    }
                }
            }
            if (lastIndex != null) {
                writer.add(" & ...");
                writer.add(" & ");
                if (!configs.get(lastIndex).isTestFinished) {
                    writer.add("\\textcolor{red}{" +
                            " \\textbf{ERROR}}");
                } else {
                    boolean outOk = configs.get(lastIndex).
                            hasPassed(curCtrlOutportName);
                    if (!outOk) {
                        // Same red bold wrapping as for the shown columns.
                        writer.add(" \\textcolor{red}{" +
                                " \\textbf{");
                    }
                    writer.add(configs.get(lastIndex).
                            toOutportString(curCtrlOutportName));
                    if (!outOk) {
                        writer.add("}}");
                    }
                }
            }
            writer.add(" \\tabularnewline \\hline" + eol);
        }

        // write the expected modified real world outports
        for (String curCtrlOutportName : outportNames) {
            writer.add("\\textbf{Exp. ");
            writer.addString(curCtrlOutportName);
            writer.add("}");
            for (Integer curIndex : indices) {
                writer.add(" & ");
                if (!configs.get(curIndex).isTestFinished) {
                    writer.add("\\textcolor{red}{" +
                            " \\textbf{ERROR}}");
                } else {
                    writer.add(configs.get(curIndex).
                            toExpectedOutportString(curCtrlOutportName));
                }
            }
            if (lastIndex != null) {
                writer.add(" & ...");
                writer.add(" & ");
                if (!configs.get(lastIndex).isTestFinished) {
                    writer.add("\\textcolor{red}{" +
                            " \\textbf{ERROR}}");
                } else {

                    writer.add(configs.get(lastIndex).
                            toExpectedOutportString(curCtrlOutportName));
                }
            }
            writer.add(" \\tabularnewline \\hline" + eol);
        }

        // write the calculated real world outports in DSP format
        for (String curCtrlOutportName : outportNames) {
            writer.add("\\textbf{");
            writer.addString(curCtrlOutportName);
            writer.add(" (DSP)}");
            for (Integer curIndex : indices) {
                writer.add(" & ");
                if (!configs.get(curIndex).isTestFinished) {
                    writer.add("\\textcolor{red}{" +
                            " \\textbf{ERROR}}");
                } else {
                    boolean outOk = configs.get(curIndex).
                            hasPassed(curCtrlOutportName);
                    if (!outOk) {
                        writer.add(" \\textcolor{red}{" +
                                " \\textbf{");
                    }
                    writer.add(configs.get(curIndex).
                            toCtrlOutportString(curCtrlOutportName).toString());
                    if (!outOk) {
                        writer.add("}}");
                    }
                }
            }
            if (lastIndex != null) {
                writer.add(" & ...");
                writer.add(" & ");
                if (!configs.get(lastIndex).isTestFinished) {
                    writer.add("\\textcolor{red}{" +
                            " \\textbf{ERROR}}");
                } else {
                    boolean outOk = configs.get(lastIndex).
                            hasPassed(curCtrlOutportName);
                    if (!outOk) {
                        // Opens the red bold wrapping that the "}}" below closes.
                        writer.add("\\textcolor{red}{" +
                                " \\textbf{");
                    }
                    writer.add(configs.get(lastIndex).
                            toCtrlOutportString(curCtrlOutportName).toString());
                    if (!outOk) {
                        writer.add("}}");
                    }
                }
            }
            writer.add(" \\tabularnewline \\hline" + eol);
        }

        // write the expected calculated real world outports in DSP format
        for (String curCtrlOutportName : outportNames) {
            writer.add("\\textbf{Exp. ");
            writer.addString(curCtrlOutportName);
            writer.add(" (DSP)}");
            for (Integer curIndex : indices) {
                writer.add(" & ");
                if (!configs.get(curIndex).isTestFinished) {
                    writer.add("\\textcolor{red}{" +
                            " \\textbf{ERROR}}");
                } else {
                    writer.add(configs.get(curIndex).
                            toExpectedCtrlOutportString(curCtrlOutportName).toString());
                }
            }
            if (lastIndex != null) {
                writer.add(" & ...");
                writer.add(" & ");
                if (!configs.get(lastIndex).isTestFinished) {
                    writer.add("\\textcolor{red}{" +
                            " \\textbf{ERROR}}");
                } else {
                    writer.add(configs.get(lastIndex).
                            toExpectedCtrlOutportString(curCtrlOutportName).toString());
                }
            }
            writer.add(" \\tabularnewline \\hline" + eol);
        }

        writer.add("\\end{tabularx}" + eol);
        writer.add("\\vspace{1ex}" + eol);

        // calculate the statistics
        long sumCycles = 0;
        long cntCases = 0;
        // initialize the max/ min values to the first test case if the
        // test has been executed
        if (configs.get(0).isTestFinished) {
            minCycles = configs.get(0).cycles;
            maxCycles = minCycles;
            avgCycles = minCycles;
        }
        // Only finished configs count towards min, max and the sum.
        for (Integer curIndex = 0; curIndex < configs.size(); curIndex++) {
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
            // Integer division truncates. For example, cycles 100 and 101 give 201 / 2 = 100.
            avgCycles = sumCycles / cntCases;
        } else {
            // With no finished config, the average is 0 and the statistics table below prints
            // "---" instead of numbers.
            avgCycles = 0L;
        }

        // write the test settings
        // set an empty line for a better readable tex file
        writer.add("" + eol);
        writer.add("\\begin{XtoCtabular}{Test settings}" + eol);
        // write the tolerance values (taken from the first test configuration)
        for (String curCtrlOutportName : outportNames) {
            writer.add("Tolerance ");
            writer.addString(curCtrlOutportName);
            // Tolerances are taken from config 0 only.
            writer.add(" & " +
                    configs.get(0).toCtrlToleranceString(curCtrlOutportName)
                            .toString() +
                    " \\tabularnewline \\hline" + eol);
        }
        writer.add("\\end{XtoCtabular}" + eol);

        writer.add("" + eol);
        // write statistic results if there is something to calculate
        writer.add("\\begin{XtoCtabular}{Test statistics}" + eol);
        if (cntCases > 0) {
            writer.add("Min CPU cycles & " +
                    String.valueOf(minCycles) +
                    " \\tabularnewline \\hline" + eol);
            writer.add("Max CPU cycles & " +
                    String.valueOf(maxCycles) +
                    " \\tabularnewline \\hline" + eol);
            writer.add("Avg CPU cycles & " +
                    String.valueOf(avgCycles) +
                    " \\tabularnewline \\hline" + eol);
        } else {
            writer.add("Min CPU cycles & --- \\tabularnewline \\hline" + eol);
            writer.add("Max CPU cycles & --- \\tabularnewline \\hline" + eol);
            writer.add("Avg CPU cycles & --- \\tabularnewline \\hline" + eol);
        }
        writer.add("\\end{XtoCtabular}" + eol);
    }

    /**
     * Sets the CPU cycle times required for the test execution to the given
     * execution time object
     * @param execTime the given execution time statistics
     * @throws Exception if the test statistics could not be calculated
     */
    @Override
    public void report(ExecutionTime execTime) throws Exception {
        // In this class, minCycles, maxCycles and avgCycles are computed by report(DocTexWriter),
        // so that report has to run first for these values to reflect the current configs.
        execTime.setTimes(minCycles, maxCycles, avgCycles);
    }

    /**
     * Gets a controller inport value formatted as a string
     * @param inportName the name of the inport
     * @return the controller inport value as a string
     * @throws Exception if the string could not be created
     */
    private String toCtrlInportString(String inportName) throws Exception {
        ControllerDataType type = block.getUsedImplementation().
                getInport(inportName).getDataType();
        Number value;
        // convert from double to q format
        if (type.isInteger()) {
            // Integer controller types are converted with the arguments bitWidth - 1 and bitWidth,
            // for example 15 and 16 for a 16-bit inport. Other types are reported as the raw
            // double.
            short bitWidth = type.getBitWidth();
            value = QFormat.getQValue(
                    inports.get(inportName).getReal(0, 0),
                    bitWidth - 1, bitWidth, type.isSigned());
        } else {
            // Only element (0, 0) of the inport value is used.
            value = inports.get(inportName).getReal(0, 0);
        }
        return Utils.getReportString(value);
    }

    /**
     * Gets the real world inport value as a string
     * @param inportName the name of the inport
     * @return the real world inport value as a string
     */
    private String toInportString(String inportName) {

        return Utils.getReportString(inports.get(inportName));
    }

    /**
     * Downloads the data for the test case to the target's RAM. This includes
     * the block's mask parameters.
     * @param config the next test configuration
     * @throws Exception if the data could not be downloaded
     */
    @Override
    void setupTestCase(Config config) throws Exception {
        ParameterConfig paramConfig = (ParameterConfig) config;
        // The values are written into the block's own mask parameters, so each config overwrites
        // those of the previous one.
        String[] strMaskParam = block.getMask().getMaskParameterNames();
        for (String strCurMaskParam : strMaskParam) {
            MaskParameter curMaskParam = block.getMask().
                    getMaskParameter(strCurMaskParam);
            MaskDataType type = curMaskParam.getMaskDataType();
            TData data = paramConfig.getMaskParameter(strCurMaskParam);
            // A MaskDouble parameter needs a TNumeric value, and a MaskComboBox parameter needs a
            // TString value. Any other pairing throws ClassCastException, and any other mask type
            // is rejected.
            if (type instanceof MaskDouble) {

                curMaskParam.setValue(((TNumeric) data).toFullString());
            } else if (type instanceof MaskComboBox) {

                curMaskParam.setValue(((TString) data).getString());
            } else {
                throw new RuntimeException("Invalid mask parameter data type");
            }
        }

        // convert the parameters unless COT is enabled
        if (!cotEnabled) {
            // Runs after all mask values are set and before the download, so the download follows
            // this config's parameters.
            block.convertParameters();
        }
        block.downloadBlockData(protocol);
    }

    /**
     * Downloads the initial inport values to the target
     * @throws Exception if the values could not be downloaded
     */
    @Override
    void initTest() throws Exception {
        Address addrObj = new Address(protocol, mapFileData);
        String[] strInports = block.getUsedImplementationInportNames();
        for (int i = 0; i < strInports.length; i++) {
            // set the bit width according to the data type --> if data type is
            // smaller than the memory width use the memory width
            short dataTypeBits = block.getUsedImplementationInport(strInports[i]).
                    getDataType().getBitWidth();
            // The download width is the larger of the data type width and the processor data
            // width. For example, an 8-bit inport on a 16-bit data width is written with a 16-bit
            // access.
            short memBits = protocol.getProcessorInfoData().getDataWidth();
            short downloadBits;
            if (dataTypeBits < memBits) {
                downloadBits = memBits;
            } else {
                downloadBits = dataTypeBits;
            }

            // get the inport array member address, use the largest data type
            // supported by the controller as reference
            BigInteger curArrayAddr = addrObj.getGlobalArrayMemberAddr(
                    "inportData",
                    Utils.getLargestControllerDataType(), i);

            // get the controller inport
            ImplementationInport ctrlInport = block.getUsedImplementationInport(
                    strInports[i]);

            // download the inport value
            ControllerDataType inportType = ctrlInport.getDataType();
            // Integer inports are converted to Q format exactly as in toCtrlInportString. Only 8,
            // 16 and 32-bit download widths are handled, and anything else throws.
            if (inportType.isInteger()) {
                // convert to q format
                Number value = QFormat.getQValue(
                        inports.get(strInports[i]).
                                getReal(0, 0), inportType.
                        getBitWidth() - 1, inportType.getBitWidth(),
                        inportType.isSigned());
                // download the value
                switch (downloadBits) {
                    case 8:
                        // The Number is narrowed to the primitive type the put method takes for
                        // each width.
                        protocol.putRAMBlock8Bit(curArrayAddr.longValue(),
                                value.shortValue());
                        break;
                    case 16:
                        protocol.putRAMBlock16Bit(curArrayAddr.longValue(),
                                value.intValue());
                        break;
                    case 32:
                        protocol.putRAMBlock32Bit(curArrayAddr.longValue(),
                                value.longValue());
                        break;
                    default:
                        throw new Exception("Invalid inport data type");
                }
            } else {
                // download the value
                Number value = inports.get(strInports[i]).getReal(0, 0);
                // Floating point inports are sent as raw IEEE 754 bits, as float for 32 bits and
                // as double for 64 bits. Any other width throws.
                switch (downloadBits) {
                    // single precision float values
                    case 32:
                        protocol.putRAMBlock32Bit(curArrayAddr.longValue(),
                                Float.floatToRawIntBits(value.floatValue()));
                        break;
                    // double precision float values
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
