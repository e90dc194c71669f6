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
 * Test case for blocks which read inport values. Provides some additional
 * functionalities to access mask parameters and to report mask parameters
 */
public class InportTest extends OutportTest {

    /** Mask parameters to be used for this block */
    private Map<String, TData> maskParams;

    /**
     * Construct a new test case based on the provided parameters
     *
     * @param libName The block library name
     * @param blockName The block name
     * @param impName The block implementation name
     * @param protocol A connected protocol
     * @param doInit If set to true this testcase will start by downloading the new image to the controller
     * @throws Exception If an error occurs
     */
    public InportTest(String libName, String blockName, String impName, Protocol protocol, boolean doInit) throws Exception
    {
        // Delegates with a default name and a description built from the library and block names.
        this(libName, blockName, impName, protocol, doInit, "Inport test", "Inport test for " + libName + " block " + blockName + ".");
    }

    /**
     * Construct a new test case based on the provided parameters with a custom
     * name and description
     *
     * @param libName The block library name
     * @param blockName The block name
     * @param impName The block implementation name
     * @param protocol A connected protocol
     * @param doInit If set to true this testcase will start by downloading the new image to the controller
     * @param name The name of this test case
     * @param description The description of this test case
     * @throws Exception If an error occurs
     */
    public InportTest(String libName, String blockName, String impName, Protocol protocol, boolean doInit, String name, String description) throws Exception
    {
        super(libName, blockName, impName, protocol, doInit, name, description);

        // Every mask parameter name of the block is a key from the start, with a null value.
        // setMaskParameters must fill them before initTest runs, because initTest dereferences
        // each value.
        maskParams = new HashMap<String, TData>();
        
        for (String maskName : block.getMask().getMaskParameterNames()) {
            maskParams.put(maskName, null);
        }
    }

    /**
     * Sets the configuration for all mask parameters.
     *
     * @param maskParams A map containing the settings of all mask parameters for this test case
     *
     * @throws IllegalArgumentException If the amount and or names of the provided masks does not match the ones of this test case
     */
    public void setMaskParameters(Map<String, TData> maskParams)
    {
        Set<String> maskNames = maskParams.keySet();
        
        // Set equality ignores order but rejects any missing or extra name, so a partial update is
        // not possible. The values are copied into this map and the caller's map is not kept.
        if(maskNames.equals(this.maskParams.keySet())) 
        {
            for(String maskName : maskNames) 
            {
                this.maskParams.put(maskName, maskParams.get(maskName));
            }
            
            return;
        }
        
        // Reached only on a key-set mismatch, and nothing has been changed at that point.
        throw new IllegalArgumentException("Invalid mask parameter configuration");
    }

    /**
     * This implementation of setupTestCase will set the inport values on the
     * controller.
     *
     * @param testConfig The config for this test case
     * @throws Exception If an error occurs setting up the test case
     *
     * @see OutportTest#setupTestCase
     */
    @Override
    void setupTestCase(Config testConfig) throws Exception
    {
        // Configs must be OutportConfig instances, which addConfig(Map, Map) creates. Any other
        // type raises ClassCastException here.
        OutportConfig config = (OutportConfig) testConfig;

        Address addrObj = new Address(protocol, mapFileData);
        
        String[] strInports = block.getUsedImplementationInportNames();
        // Download the inport values to the corresponding destinations on the controller
        for (int i = 0; i < strInports.length; i++) {
            // Get inport values etc
            short dataTypeBits = block.getUsedImplementationInport(strInports[i]).getDataType().getBitWidth();
            // Processor word width. Memory is written in units of at least this size.
            short memBits = protocol.getProcessorInfoData().getDataWidth();

            // Take the bigger one
            short downloadBits;
            // downloadBits is the larger of the two widths. For example, an 8-bit inport on a
            // processor with 16-bit words is written with a 16-bit put, and a 32-bit inport there
            // with a 32-bit put.
            if (dataTypeBits<memBits) {
                downloadBits = memBits;
            }
            else {
                downloadBits = dataTypeBits;
            }

            // Download the data on the DSP

            BigInteger curArrayAddr = addrObj.getGlobalArrayMemberAddr("inportData", Utils.getLargestControllerDataType(), i);
            // Slot i of the inportData array is addressed with the largest controller data type as
            // its element type, so every slot has the same stride. The index i follows the order
            // of getUsedImplementationInportNames.
            ImplementationInport ctrlInport = block.getUsedImplementationInport(strInports[i]);
            ControllerDataType inportType = ctrlInport.getDataType();

            if (inportType.isInteger()) {
                // Only element (0,0) of the inport value is used. For a 16-bit type, QFormat
                // receives 15 and 16 as its two width arguments.
                Number value = QFormat.getQValue(
                        config.getInport(strInports[i]).getReal(0, 0),
                        inportType.getBitWidth() - 1,
                        inportType.getBitWidth(),
                        inportType.isSigned());

                // Integer values are downloaded in Q format
                switch (downloadBits) {
                    case 8:
                        protocol.putRAMBlock8Bit(curArrayAddr.longValue(), value.shortValue());
                        break;
                    case 16:
                        protocol.putRAMBlock16Bit(curArrayAddr.longValue(), value.intValue());
                        break;
                    case 32:
                        protocol.putRAMBlock32Bit(curArrayAddr.longValue(), value.longValue());
                        break;
                    default:
                        // After widening, integer widths other than 8, 16 and 32 are rejected, for
                        // example a 64-bit integer type.
                        throw new Exception("Invalid inport data type");
                }
            }
            else {
                // Floating point values are downloaded as raw bits
                Number value = config.getInport(strInports[i]).getReal(0, 0);
                switch (downloadBits) {
                    case 32:
                        // floatValue() rounds the double to single precision before its raw bits
                        // are taken.
                        protocol.putRAMBlock32Bit(curArrayAddr.longValue(), Float.floatToRawIntBits(value.floatValue()));
                        break;
                    case 64:
                        protocol.putRAMBlock64Bit(curArrayAddr.longValue(), BigInteger.valueOf(Double.doubleToRawLongBits(value.doubleValue())));
                        break;
                    default:
                        // Float download widths other than 32 and 64 are rejected, for example a
                        // 16-bit float type on a processor with 16-bit words.
                        throw new Exception("Invalid inport data type");
                }
            }
        }        
    }
    
    /**
     * Report the current test case to the provided DocTex writer.
     *
     * @param writer A writer to the test report
     * @throws Exception If an error occurs while writing
     *
     * @see Test#report
     */
    @Override
    public void report(DocTexWriter writer) throws Exception
    {
        // create list of test cases which will be proceeded
        // see test header
        List<Integer> indices = new ArrayList<Integer>();
        // Platform line separator, used for every line of the LaTeX output.
        String eol = System.getProperty("line.separator");
        // The second argument of XtoCTestCase is 0 for an error or failure and 1 for success.
        writer.add("\\XtoCTestCase{");
        writer.addString(name);
        // set result of testcase
        if (isError || isFailure)
            writer.add("}{0}" + eol);
        else
            writer.add("}{1}" + eol);

        writer.addString(description);
        writer.add(eol + eol);
        writer.add("\\vspace{1em}" + eol);
        // create header for test results


        // check whether any inport or outport is larger than 16 Bit
        String[] strInports = block.getUsedImplementationInportNames();
        String[] strOutports = block.getUsedImplementationOutportNames();
        int cnt = 0;
        boolean largeType = false;
        // Both loops stop at the first port wider than 16 bits. If any inport or outport exceeds
        // 16 bits, fewer leading config columns are printed: 2 instead of 4.
        for (cnt=0; cnt < strInports.length && !largeType; cnt ++) {
            if (block.getUsedImplementationInport(strInports[cnt]).getDataType().getBitWidth() > 16)
                largeType = true;
        }
        for (cnt=0; cnt < strOutports.length && !largeType; cnt ++) {
            if (block.getUsedImplementationOutport(strOutports[cnt]).getDataType().getBitWidth() > 16)
                largeType = true;
        }
        // lastIndex stays null when every config gets its own column. When it is set, the table
        // shows the leading configs, a "..." column and one trailing column for lastIndex.
        Integer lastIndex = null;
        // if there are ports larger than 16 Bits, take only
        // the first two configs in consideration
        if (largeType) {
            // if there are more than four configs, take the first config from
            // the fourth on which has an error or is failed as last index
            if (configs.size() > 4){
                // Wide-port case with more than 4 configs: configs 0 and 1 are shown, then the
                // search runs from index 3 onward for the first config that did not finish or
                // failed. For example, 10 configs with only index 6 failed give time steps 1, 2,
                // ..., 7. With none failing, the tail is 10.
                for(int i = 0; i < 2; i++)
                    indices.add(i);

                for (int i=3; i < configs.size(); i++) {
                    Config curVec = configs.get(i);
                    if (!curVec.isTestFinished || curVec.isFailure) {
                        lastIndex = i;
                        break;
                    }
                }
                // No unfinished or failed config was found in the tail, so the last config is
                // shown.
                if (lastIndex == null)
                    lastIndex = configs.size()-1;
            }
            else {
                for(int i = 0; i < configs.size(); i++)
                    indices.add(i);
            }
        }
        //  if there are no ports larger than 16 Bits, take only
        //  the first four configs in consideration
        else {

            // if there are more than six configs, take the first config from
            // the sixth on which has an error or is failed as last index
            if (configs.size() > 6){
                // Same scheme for narrow ports with more than 6 configs: configs 0 to 3 are shown
                // and the search runs from index 5 onward.
                for(int i = 0; i < 4; i++)
                    indices.add(i);

                for (int i=5; i < configs.size(); i++) {
                    Config curVec = configs.get(i);
                    if (!curVec.isTestFinished || curVec.isFailure) {
                        lastIndex = i;
                        break;
                    }
                }
                if (lastIndex == null)
                    lastIndex = configs.size()-1;
            }
            else {
                for(int i = 0; i < configs.size(); i++)
                    indices.add(i);
            }
        }

        // Create table for test results
        writer.add("\\begin{tabularx}{\\textwidth}{");
        int colums;
        // Column count is one label column plus one per shown config. The last column uses X so
        // tabularx stretches it. For example, 3 configs give "|c" plus three X columns, with
        // colums = 3.
        if (lastIndex == null) {
            writer.add("|c");
            colums = indices.size();
            for(int i = 1; i < colums; i++)
                writer.add("|>{\\centering\\arraybackslash}X");
            writer.add("|>{\\centering\\arraybackslash}X|}" + eol);

        } else {
            // With a tail, colums counts the shown configs plus "..." plus lastIndex, and the
            // table has colums+1 columns. For example, 10 configs with wide ports give indices
            // {0,1}, colums = 4 and 5 table columns.
            colums = indices.size()+2;
            for(int i = 0; i < colums-1; i++)
                writer.add("|c");
            writer.add("|>{\\centering\\arraybackslash}X|c|}"+eol);
        }

        writer.add("\\hline"+ eol);
        // The heading spans colums+1 so it covers the label column and every data column. The same
        // span is used for every section heading.
        writer.add("\\multicolumn{" + String.valueOf(colums+1) + "}{|l|}{\\cellcolor[gray]{0.8}\\textbf{Test results}} \\tabularnewline \\hline" + eol);

        // Time step
        writer.add("\\textbf{Time step}");

        for(Integer curIndex : indices) {
            writer.add(" & " + String.valueOf(curIndex + 1));
        }

        if (lastIndex != null)  {
            writer.add(" & ...");
            writer.add(" & " + String.valueOf(lastIndex + 1));
        }
        writer.add(" \\tabularnewline \\hline" + eol);

        // CPU cycles
        writer.add("\\textbf{CPU cycles}");

        for(Integer curIndex : indices) {
            writer.add(" & ");
            // Unfinished configs print ERROR instead of a value, so each row keeps exactly one
            // cell per column.
            if (!configs.get(curIndex).isTestFinished) {
                writer.add("\\textcolor{red}{ \\textbf{ERROR}}");
                continue;
            }
            writer.add(String.valueOf(configs.get(curIndex).cycles));
        }

        if (lastIndex != null)  {
            writer.add(" & ... & ");
            if (!configs.get(lastIndex).isTestFinished)
                writer.add("\\textcolor{red}{ \\textbf{ERROR}}");
            else
                writer.add(String.valueOf(configs.get(lastIndex).cycles));
        }
        writer.add(" \\tabularnewline \\hline" + eol);

        writer.add("\\multicolumn{" + String.valueOf(colums+1) + "}{|l|}{\\cellcolor[gray]{0.9}\\textit{Inputs}} \\tabularnewline \\hline" + eol);
        // Report inports normal size
        String[] inportNames = block.getUsedImplementationInportNames();

        for(String curInportName : inportNames) {
            writer.add("\\textbf{");
            writer.addString(curInportName);
            writer.add(" (DSP)}");

            for(Integer curIndex : indices) {
                writer.add(" & ");
                if (!configs.get(curIndex).isTestFinished) {
                    writer.add("\\textcolor{red}{ \\textbf{ERROR}}");
                    continue;
                }
                writer.add(((OutportConfig)configs.get(curIndex)).toCtrlInportString(curInportName).toString());
            }

            if (lastIndex != null) {
                writer.add(" & ...");
                writer.add(" & ");
                if (!configs.get(lastIndex).isTestFinished)
                    writer.add("\\textcolor{red}{ \\textbf{ERROR}}");
                else
                    writer.add(((OutportConfig)configs.get(lastIndex)).toCtrlInportString(curInportName).toString());
            }
            writer.add(" \\tabularnewline \\hline" + eol);
        }

        // Print orig inports values
        for(String curInportName : inportNames) {
            // Normal values
            writer.add("\\textbf{");
            writer.addString(curInportName);
            writer.add("}");

            for(Integer curIndex : indices) {
                writer.add(" & ");
                if (!configs.get(curIndex).isTestFinished) {
                    writer.add("\\textcolor{red}{ \\textbf{ERROR}}");
                    continue;
                }
                writer.add(((OutportConfig) configs.get(curIndex)).toInportString(curInportName));
            }

            if (lastIndex != null) {
                writer.add(" & ...");
                writer.add(" & ");
                if (!configs.get(lastIndex).isTestFinished)
                    writer.add("\\textcolor{red}{ \\textbf{ERROR}}");
                else
                    writer.add(((OutportConfig)configs.get(lastIndex)).toInportString(curInportName));
            }

            writer.add(" \\tabularnewline \\hline" + eol);
        }

        // add mask parameter to the report
        String[] maskParamNames = block.getMask().getMaskParameterNames();
        if (maskParamNames.length > 0) {
            writer.add("\\multicolumn{" + String.valueOf(colums+1) + "}{|l|}{\\cellcolor[gray]{0.9}\\textit{Parameters}} \\tabularnewline \\hline" + eol);
            for(String curMaskParamName : maskParamNames) {
                writer.add("\\textbf{");
                writer.addString(curMaskParamName);
                // A mask parameter has one value per test, not per config, so its cell spans all
                // colums data cells.
                writer.add("} & \\multicolumn{" + String.valueOf(colums) + "}{c|}{");

                if (lastIndex != null) {
                    if (!configs.get(lastIndex).isTestFinished)
                        writer.add("\\textcolor{red}{ \\textbf{ERROR}}");
                    else {
                        writer.add(toMaskParameterString(curMaskParamName));
                    }
                }
                else {
                    writer.add(toMaskParameterString(curMaskParamName));
                }
                writer.add("} \\tabularnewline \\hline" + eol);
            }
        }

        String[] outportNames = block.getUsedImplementationOutportNames();

        writer.add("\\multicolumn{" + String.valueOf(colums+1) + "}{|l|}{\\cellcolor[gray]{0.9}\\textit{Outputs}} \\tabularnewline \\hline" + eol);

        // Report outports normal size
        for(String curCtrlOutportName : outportNames) {
            // Simulink values
            writer.add("\\textbf{");
            writer.addString(curCtrlOutportName);
            writer.add("}");

            for(Integer curIndex : indices) {
                writer.add(" & ");
                if (!configs.get(curIndex).isTestFinished) {
                    writer.add("\\textcolor{red}{ \\textbf{ERROR}}");
                    continue;
                }
                boolean outOk = configs.get(curIndex).hasPassed(curCtrlOutportName);
                if (!outOk) {
                    // This opens both a color group and a bold group. The "}}" after the value
                    // closes them, so the two adds must stay paired.
                    writer.add(" \\textcolor{red}{ \\textbf{");
                }
                writer.add(configs.get(curIndex).toOutportString(curCtrlOutportName));
                if (!outOk) {
                    writer.add("}}");
                }
            }

            if (lastIndex != null) {
                writer.add(" & ...");
                writer.add(" & ");
                if (!configs.get(lastIndex).isTestFinished) {
                    writer.add("\\textcolor{red}{ \\textbf{ERROR}}");
                }
                else {
                    boolean outOk = configs.get(lastIndex).hasPassed(curCtrlOutportName);
                    if (!outOk) {
                        writer.add(" \\textcolor{red}{ \\textbf{");
                    }
                    writer.add(configs.get(lastIndex).toOutportString(curCtrlOutportName));
                    if (!outOk) {
                        writer.add("}}");
                    }
                }
            }
            writer.add(" \\tabularnewline \\hline" + eol);
        }

        // Expected Simulink values
        for(String curCtrlOutportName : outportNames) {
            // Simulink values
            writer.add("\\textbf{Exp. ");
            writer.addString(curCtrlOutportName);
            writer.add("}");

            for(Integer curIndex : indices) {
                writer.add(" & ");
                if (!configs.get(curIndex).isTestFinished) {
                    writer.add("\\textcolor{red}{ \\textbf{ERROR}}");
                    continue;
                }
                writer.add(configs.get(curIndex).toExpectedOutportString(curCtrlOutportName));
            }

            if (lastIndex != null) {
                writer.add(" & ...");
                writer.add(" & ");
                if (!configs.get(lastIndex).isTestFinished)
                    writer.add("\\textcolor{red}{ \\textbf{ERROR}}");
                else
                    writer.add(configs.get(lastIndex).toExpectedOutportString(curCtrlOutportName));
            }
            writer.add(" \\tabularnewline \\hline" + eol);
        }

        // Controller outports
        for(String curCtrlOutportName : outportNames) {
            // Controller values
            writer.add("\\textbf{");
            writer.addString(curCtrlOutportName);
            writer.add(" (DSP)}");

            for(Integer curIndex : indices) {
                writer.add(" & ");
                if (!configs.get(curIndex).isTestFinished) {
                    writer.add("\\textcolor{red}{ \\textbf{ERROR}}");
                    continue;
                }
                boolean outOk = configs.get(curIndex).hasPassed(curCtrlOutportName);
                if (!outOk) {
                    writer.add(" \\textcolor{red}{ \\textbf{");
                }
                writer.add(configs.get(curIndex).toCtrlOutportString(curCtrlOutportName).toString());
                if (!outOk) {
                    writer.add("}}");
                }
            }

            if (lastIndex != null) {
                writer.add(" & ...");
                writer.add(" & ");
                if (!configs.get(lastIndex).isTestFinished) {
                    writer.add("\\textcolor{red}{ \\textbf{ERROR}}");
                }
                else {
                    boolean outOk = configs.get(lastIndex).hasPassed(curCtrlOutportName);
                    if (!outOk) {
                        writer.add("\\textcolor{red}{ \\textbf{");
                    }
                    writer.add(configs.get(lastIndex).toCtrlOutportString(curCtrlOutportName).toString());
                    if (!outOk) {
                        writer.add("}}");
                    }
                }
            }
            writer.add(" \\tabularnewline \\hline" + eol);
        }

        // Expected Controller values
        for(String curCtrlOutportName : outportNames) {
            // Controller values
            writer.add("\\textbf{Exp. ");
            writer.addString(curCtrlOutportName);
            writer.add(" (DSP)}");

            for(Integer curIndex : indices) {
                writer.add(" & ");
                if (!configs.get(curIndex).isTestFinished) {
                    writer.add("\\textcolor{red}{ \\textbf{ERROR}}");
                    continue;
                }
                writer.add(configs.get(curIndex).toExpectedCtrlOutportString(curCtrlOutportName).toString());
            }

            if (lastIndex != null) {
                writer.add(" & ...");
                writer.add(" & ");
                if (!configs.get(lastIndex).isTestFinished)
                    writer.add("\\textcolor{red}{ \\textbf{ERROR}}");
                else
                    writer.add(configs.get(lastIndex).toExpectedCtrlOutportString(curCtrlOutportName).toString());
            }
            writer.add(" \\tabularnewline \\hline" + eol);
        }

        writer.add("\\end{tabularx}" + eol);
        writer.add("\\vspace{1ex}" + eol);

        // proceed the statistics of  this testcase

        long sumCycles = 0;
        long cntCases = 0;

        // At least one config is required, because get(0) throws on an empty list. Min and max are
        // seeded from config 0 only when that config finished.
        if (configs.get(0).isTestFinished) {
            // Set min, max and average values to the first test case
            minCycles = configs.get(0).cycles;
            maxCycles = minCycles;
            avgCycles = minCycles;
        }
        
        for(Integer curIndex = 0; curIndex < configs.size(); ++curIndex) {
            if (configs.get(curIndex).isTestFinished){
                // compute the minima
                if (configs.get(curIndex).cycles < minCycles)
                    minCycles = configs.get(curIndex).cycles;
                // compute the maxima
                if (configs.get(curIndex).cycles > maxCycles)
                    maxCycles = configs.get(curIndex).cycles;

                sumCycles += configs.get(curIndex).cycles;
                cntCases ++;
            }

       }
        // compute the average cycle value
        if (cntCases > 0) {
            // Integer division truncates. For example, cycles of 100 and 101 give 201 / 2 = 100.
            avgCycles = sumCycles / cntCases;
        }
        else {
            // With no finished config, the average is 0 and the statistics table prints "---".
            avgCycles = 0;
        }

        // add some space beetween the results tabular and the test statistics
        writer.add("" + eol);
        // create a new table for the test settings and statstics
        writer.add("\\begin{XtoCtabular}{Test settings}" + eol);

        // set the tolerance for the outports
        for(String curCtrlOutportName : outportNames) {
            writer.add("Tolerance ");
            writer.addString(curCtrlOutportName);
            // Tolerances are read from the first config only.
            writer.add(" & " + configs.get(0).toCtrlToleranceString(curCtrlOutportName).toString() + " \\tabularnewline \\hline" + eol);
        }
        writer.add("\\end{XtoCtabular}" + eol);

        writer.add("" +eol);
        //create a new table for the statistics
        writer.add("\\begin{XtoCtabular}{Test statistics}" + eol);

        // set the values for minimum, maximum and the average of the testcae
        // only if there are tests which are not aborted or failed
        if (cntCases > 0) {
            writer.add("Min CPU cycles & " + String.valueOf(minCycles) + " \\tabularnewline \\hline" + eol);
            writer.add("Max CPU cycles & " + String.valueOf(maxCycles) + " \\tabularnewline \\hline" + eol);
            writer.add("Avg CPU cycles & " + String.valueOf(avgCycles) +" \\tabularnewline \\hline" + eol);
        }
        else {
            writer.add("Min CPU cycles & --- \\tabularnewline \\hline" + eol);
            writer.add("Max CPU cycles & --- \\tabularnewline \\hline" + eol);
            writer.add("Avg CPU cycles & --- \\tabularnewline \\hline" + eol);
        }
        writer.add("\\end{XtoCtabular}" + eol);
    }

    @Override
    public void report(ExecutionTime curTest) throws Exception
    {
        // Passes on the values computed by report(DocTexWriter). That method must run first,
        // otherwise these fields hold whatever they held before.
        curTest.setTimes(minCycles, maxCycles, avgCycles);
    }

    /**
     * Returns a string representing the given mask parameter value
     *
     * @param maskParamName The name of the mask parameter to be represented
     * @return A (generated) string representing the given mask parameter value
     */
    private String toMaskParameterString(String maskParamName) 
    {
        // The stored value is null if setMaskParameters was never called.
        return Utils.getReportString(maskParams.get(maskParamName));
    }

    /**
     * Initializes the block using the set mask parameters.
     *
     * @throws Exception If an error occurs initializing the block
     */
    @Override
    void initTest() throws Exception 
    {
        String[] strMaskParam = block.getMask().getMaskParameterNames();
        for (String strCurMaskParam : strMaskParam){
            MaskParameter curMaskParam = block.getMask().getMaskParameter(strCurMaskParam);
            MaskDataType type = curMaskParam.getMaskDataType();
            TData data = maskParams.get(strCurMaskParam);
            
            // Only double and combo-box mask types are supported. The data must be TNumeric for
            // MaskDouble and TString for MaskComboBox, or the cast fails.
            if(type instanceof MaskDouble) 
            {
                curMaskParam.setValue(((TNumeric)data).toFullString());
            } 
            else if(type instanceof MaskComboBox) 
            {
                curMaskParam.setValue(((TString)data).getString());
            } 
            else 
            {
                // Any other mask type aborts initialization before anything is downloaded.
                throw new RuntimeException("Invalid mask parameter data type");
            }
        }
        
        // Conversion is skipped when cotEnabled is set. Otherwise it runs after all mask values
        // are set and before the download.
        if (!cotEnabled) 
        {
            block.convertParameters();
        }
        
        // The block data is downloaded before initBlock is called.
        block.downloadBlockData(protocol);
        initBlock();
    }
    
    /**
     * Add a configuration/test case for this test
     *
     * @param inports The controller inports for this test case
     * @param expOutports The expected controller outports
     * @throws Exception If an error occurs during the addition
     *
     * @see Config
     */
    public void addConfig(Map<String, TNumeric> inports, Map<String, TNumeric> expOutports) throws Exception
    {
        // The config is bound to this block. setupTestCase relies on every config being an
        // OutportConfig.
        OutportConfig config = new OutportConfig(block);
        config.setTestConfig(inports, expOutports);
        
        addConfig(config);
    }
}
