/*
 * Runs one block test on a target: mask values go into the block, inport values go into the
 * target's memory, and the results come out as a LaTeX report. The constructor registers every
 * mask parameter name with a null value. setMaskParameters must then supply a value for each name
 * before initTest copies them into the block mask and initializes the block on the target. Before
 * each step, setupTestCase writes that config's inport samples into the target array.
 * report(DocTexWriter) renders the table and computes the cycle statistics that
 * report(ExecutionTime) then hands on, so the writer report must run first.
 */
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

/** Test case class for Inport blocks. */
public class InportTest extends OutportTest {

  /**
   * Keys are fixed at construction to the block's mask parameter names; values stay null until
   * setMaskParameters supplies them.
   */
  private Map<String, TData> maskParams = new HashMap<>();

  public InportTest(String libName, String blockName, String impName, Protocol protocol,
      boolean doInit) throws Exception {
    // Delegates with a generic visible name and a description built from the library and block
    // names.
    this(libName, blockName, impName, protocol, doInit, "Inport test",
        "Inport test for " + libName + " block " + blockName + ".");
  }

  /**
   * Constructs a new test case for the specified inport.
   *
   * @param libName the library the block belongs to
   * @param blockName the name of the block
   * @param impName the name of the block implementation
   * @param protocol the protocol for target communication
   * @param doInit true, if the block requires initialization
   * @param name the visible name of the test case
   * @param description the visible description of the test case
   */
  public InportTest(String libName, String blockName, String impName, Protocol protocol,
      boolean doInit, String name, String description) throws Exception {
    super(libName, blockName, impName, protocol, doInit, name, description);
    // Pre-registering every name with null gives setMaskParameters a fixed key set to validate
    // against.
    for (String maskName : block.getMask().getMaskParameterNames()) {
      maskParams.put(maskName, null);
    }
  }

  /** Sets the block mask parameters for a test configuration. */
  public void setMaskParameters(Map<String, TData> maskParams) {
    Set<String> maskNames = maskParams.keySet();
    // The given keys must match the registered names exactly; a missing or extra name rejects the
    // whole map and nothing is copied. For example, with mask names {Gain, Mode}, passing only
    // {Gain} throws. Values themselves are copied as given, including null.
    if (maskNames.equals(this.maskParams.keySet())) {
      for (String maskName : maskNames) {
        this.maskParams.put(maskName, maskParams.get(maskName));
      }
    } else {
      throw new IllegalArgumentException("Invalid mask parameter configuration");
    }
  }

  /**
   * For the current config, writes the first sample (row 0, column 0) of each used inport into
   * consecutive elements of the target array "inportData".
   */
  @Override
  void setupTestCase(Config testConfig) throws Exception {
    // The cast holds for configs added through addConfig(Map, Map), which always builds an
    // OutportConfig.
    OutportConfig config = (OutportConfig) testConfig;
    // fill inport data array
    Address addrObj = new Address(protocol, mapFileData);
    String[] strInports = block.getUsedImplementationInportNames();
    // Element i corresponds to the i-th name from getUsedImplementationInportNames. Each element
    // address is computed with the largest controller data type as the element type, so every slot
    // has the same stride whatever the inport's own type is.
    for (int i = 0; i < strInports.length; i++) {
      // create array element and write to target memory
      short dataTypeBits = block.getUsedImplementationInport(strInports[i]).getDataType()
          .getBitWidth();
      short memBits = protocol.getProcessorInfoData().getDataWidth();
      short downloadBits;
      // The access width is the larger of the inport type width and the processor's data width. An
      // 8-bit inport on a 16-bit-wide memory is therefore written with a 16-bit access.
      if (dataTypeBits < memBits) {
        downloadBits = memBits;
      } else {
        downloadBits = dataTypeBits;
      }

      // Get the byte address of the current element in the data array
      BigInteger curArrayAddr = addrObj.getGlobalArrayMemberAddr("inportData",
          Utils.getLargestControllerDataType(), i);
      // Get inport data type
      ImplementationInport ctrlInport = block.getUsedImplementationInport(strInports[i]);
      // The type is looked up again here to choose between the integer path (Q-format conversion)
      // and the floating-point path (raw bit patterns).
      ControllerDataType inportType = ctrlInport.getDataType();
      // Convert the inports
      if (inportType.isInteger()) {
        // Set read data type depending on controller data bit width
        Number value = QFormat.getQValue(config.getInport(strInports[i]).getReal(0, 0),
            inportType.getBitWidth() - 1, inportType.getBitWidth(), inportType.isSigned());
        // Download the data to the controller's memory
        switch (downloadBits) {
          // Integer inports are converted through QFormat with bit width minus one fraction bits,
          // for example 15 for a 16-bit inport. The number is then narrowed to the Java type the
          // chosen write call takes.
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
            // Any access width other than 8, 16 or 32 aborts the setup for integer inports.
            throw new Exception("Invalid inport data type");
        }
      } else {
        // Floating-point inports are written without scaling, straight from the configured real
        // value.
        Number value = config.getInport(strInports[i]).getReal(0, 0);
        // Download the data to the controller's memory
        switch (downloadBits) {
          // A 32-bit access stores the IEEE single-precision bit pattern, so the double sample is
          // first rounded to float precision.
          case 32:
            protocol.putRAMBlock32Bit(curArrayAddr.longValue(),
                Float.floatToRawIntBits(value.floatValue()));
            break;
          // A 64-bit access stores the double bit pattern. Because the access width is at least
          // the memory width, a 32-bit float inport on 64-bit-wide memory also takes this path.
          case 64:
            protocol.putRAMBlock64Bit(curArrayAddr.longValue(),
                BigInteger.valueOf(Double.doubleToRawLongBits(value.doubleValue())));
            break;
          // Floating-point access widths other than 32 or 64 are rejected.
          default:
            throw new Exception("Invalid inport data type");
        }
      }
    }
  }

  /**
   * Emits one \XtoCTestCase block holding a result table of selected time steps, a test-settings
   * table and a statistics table. It also stores the min, max and average cycle counts in fields.
   */
  @Override
  public void report(DocTexWriter writer) throws Exception {
    List<Integer> indices = new ArrayList<Integer>();
    String eol = System.getProperty("line.separator");
    // write test case begin
    writer.add("\\XtoCTestCase{");
    writer.addString(this.name);
    // The flag argument is 1 only when neither isError nor isFailure is set.
    if (!(isError || isFailure)) {
      writer.add("}{1}" + eol); // test succeeded
    } else {
      writer.add("}{0}" + eol); // tests did not all pass
    }
    // write test description
    writer.addString(this.description);
    writer.add(eol + eol);
    writer.add("\\vspace{1em}" + eol);

    String[] strInports = block.getUsedImplementationInportNames();
    String[] strOutports = block.getUsedImplementationOutportNames();
    // if there are too many time steps, log the first ones plus the first failed (or the last) one
    boolean largeType = false;
    // check if any data type has more than 16 bit, so we only have space for 3 values
    int cnt = 0;
    // Each loop stops at the first port wider than 16 bits. The outport loop is skipped entirely
    // once an inport has already set largeType.
    while (cnt < strInports.length && !largeType) {
      if (block.getUsedImplementationInport(strInports[cnt]).getDataType().getBitWidth() > 16) {
        largeType = true;
      }
      cnt++;
    }
    cnt = 0;
    while (cnt < strOutports.length && !largeType) {
      if (block.getUsedImplementationOutport(strOutports[cnt]).getDataType().getBitWidth() > 16) {
        largeType = true;
      }
      cnt++;
    }
    // decide which time steps we want to log
    Integer lastIndex = null;
    // Wide types allow 3 logged steps, otherwise 5. Beyond that limit, the first 2 (or 4) steps
    // are shown, followed by one extra step in lastIndex. For example, with largeType and 10
    // configs, steps 0 and 1 are shown. lastIndex is the first config from index 2 on that is
    // unfinished or failed, or else 9. At or below the limit, every config is shown and lastIndex
    // stays null.
    if (largeType) {
      // max log items: 3
      if (configs.size() > 4) {
        // only take first two elements
        for (int i = 0; i < 2; i++) {
          indices.add(i);
        }
        Config curVec;
        // the first entry to fail is at lastIndex otherwise
        for (int i = 2; i < configs.size(); i++) {
          curVec = configs.get(i);
          // A step counts as bad here when it did not finish or is flagged as a failure.
          if (!curVec.isTestFinished || curVec.isFailure) {
            lastIndex = i;
            break;
          }
        }
        // if all entries passed, take last
        if (lastIndex == null) {
          // Falls back to the final config when no later step went wrong.
          lastIndex = configs.size() - 1;
        }
      } else {
        // add all values
        for (int i = 0; i < configs.size(); i++) {
          indices.add(i);
        }
      }
    } else {
      // max log items: 5
      if (configs.size() > 6) {
        // only take first four elements
        for (int i = 0; i < 4; i++) {
          indices.add(i);
        }
        Config curVec;
        // the first entry to fail is at lastIndex otherwise
        for (int i = 4; i < configs.size(); i++) {
          curVec = configs.get(i);
          if (!curVec.isTestFinished || curVec.isFailure) {
            lastIndex = i;
            break;
          }
        }
        // if all entries passed, take last
        if (lastIndex == null) {
          lastIndex = configs.size() - 1;
        }
      } else {
        // add all values
        for (int i = 0; i < configs.size(); i++) {
          indices.add(i);
        }
      }
    }

    // create table
    int colums;
    writer.add("\\begin{tblr}{width=\\textwidth, colspec={");
    // Without elision, the label column is plain "c" and each shown step gets an X[c] column. The
    // loop adds indices.size() minus one of them and the closing string adds the last.
    if (lastIndex == null) {
      writer.add("|c");
      colums = indices.size();
      for (int i = 1; i < colums; i++) {
        writer.add("|X[c]");
      }
      writer.add("|X[c]|}}" + eol);
    } else {
      // account for the dots and the last time step
      colums = indices.size() + 2;
      // With elision, colums counts the shown steps plus the dots column and the last-step column.
      // The loop emits the label column and one "c" per shown step, and the closing string adds
      // X[c] for the dots and "c" for the last step. For example, 2 shown steps give 5 columns.
      for (int i = 0; i < colums - 1; i++) {
        writer.add("|c");
      }
      writer.add("|X[c]|c|}}" + eol);
    }
    // Header rows span colums + 1 cells, meaning every data column plus the label column.
    writer.add("\\hline" + eol);

    // Test results
    writer.add("\\SetRow{lightgray} \\SetCell[c=" + String.valueOf(colums + 1)
        + "]{l} \\textbf{Test results} \\\\ \\hline" + eol);
    // Time step
    writer.add("\\textbf{Time step}");
    for (Integer curIndex : indices) {
      // Time steps are printed 1-based, so config index 0 appears as step 1.
      writer.add(" & " + String.valueOf(curIndex + 1));
    }
    if (lastIndex != null) {
      writer.add(" & ...");
      writer.add(" & " + String.valueOf(lastIndex + 1));
    }
    writer.add(" \\\\ \\hline" + eol);
    // CPU cycles
    writer.add("\\textbf{CPU cycles}");
    for (Integer curIndex : indices) {
      writer.add(" & ");
      // A step that did not finish prints a red ERROR in place of its cycle count. The same rule
      // applies to every per-step cell below.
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
    // Inputs (controller)
    writer.add("\\SetRow{lightgray!50} \\SetCell[c=" + String.valueOf(colums + 1)
        + "]{l} \\textit{Inputs} \\\\ \\hline" + eol);
    // Inports (controller)
    String inportNames[] = block.getUsedImplementationInportNames();
    // DSP
    for (String curInportName : inportNames) {
      writer.add("\\textbf{");
      writer.addString(curInportName);
      writer.add(" (DSP)}");
      for (Integer curIndex : indices) {
        writer.add(" & ");
        if (!configs.get(curIndex).isTestFinished) {
          writer.add("\\textcolor{red}{ \\textbf{ERROR}}");
        } else {
          // The "(DSP)" rows show the inport through toCtrlInportString, while the rows that
          // follow use toInportString for the same inport.
          writer.add(((OutportConfig) configs.get(curIndex)).toCtrlInportString(curInportName)
              .toString());
        }
      }
      if (lastIndex != null) {
        writer.add(" & ...");
        writer.add(" & ");
        if (!configs.get(lastIndex).isTestFinished) {
          writer.add("\\textcolor{red}{ \\textbf{ERROR}}");
        } else {
          writer.add(((OutportConfig) configs.get(lastIndex)).toCtrlInportString(curInportName)
              .toString());
        }
      }
      writer.add(" \\\\ \\hline" + eol);
    }
    // Controller
    for (String curInportName : inportNames) {
      writer.add("\\textbf{");
      writer.addString(curInportName);
      writer.add("}");
      for (Integer curIndex : indices) {
        writer.add(" & ");
        if (!configs.get(curIndex).isTestFinished) {
          writer.add("\\textcolor{red}{ \\textbf{ERROR}}");
        } else {
          writer.add(((OutportConfig) configs.get(curIndex)).toInportString(curInportName));
        }
      }
      if (lastIndex != null) {
        writer.add(" & ...");
        writer.add(" & ");
        if (!configs.get(lastIndex).isTestFinished) {
          writer.add("\\textcolor{red}{ \\textbf{ERROR}}");
        } else {
          writer.add(((OutportConfig) configs.get(lastIndex)).toInportString(curInportName));
        }
      }
      writer.add(" \\\\ \\hline" + eol);
    }
    // mask parameters
    String[] maskParamNames = block.getMask().getMaskParameterNames();
    // The Parameters section is left out entirely for blocks without mask parameters.
    if (maskParamNames.length > 0) {
      // Parameters
      writer.add("\\SetRow{lightgray!50} \\SetCell[c=" + String.valueOf(colums + 1)
          + "]{l} \\textit{Parameters} \\\\ \\hline" + eol);
      for (String curMaskParamName : maskParamNames) {
        writer.add("\\textbf{");
        writer.addString(curMaskParamName);
        // Mask values do not change between steps, so one cell spans all colums data columns.
        writer.add("} & \\SetCell[c=" + String.valueOf(colums) + "]{c}");
        // mask values are static, so one value spans all time step columns
        if (lastIndex != null && !configs.get(lastIndex).isTestFinished) {
          // ERROR is shown here only when an elided last step exists and did not finish. Without
          // elision the stored value is always printed.
          writer.add("\\textcolor{red}{ \\textbf{ERROR}}");
        } else {
          writer.add(toMaskParameterString(curMaskParamName));
        }
        writer.add(" \\\\ \\hline" + eol);
      }
    }
    // outputs of the controller
    String[] outportNames = block.getUsedImplementationOutportNames();
    // outports (controller)
    writer.add("\\SetRow{lightgray!50} \\SetCell[c=" + String.valueOf(colums + 1)
        + "]{l} \\textit{Outputs} \\\\ \\hline" + eol);
    // controller
    for (String curCtrlOutportName : outportNames) {
      writer.add("\\textbf{");
      writer.addString(curCtrlOutportName);
      writer.add("}");
      for (Integer curIndex : indices) {
        writer.add(" & ");
        if (!configs.get(curIndex).isTestFinished) {
          writer.add("\\textcolor{red}{ \\textbf{ERROR}}");
        } else {
          // Outports that failed their check are wrapped in red bold. The opening markup is closed
          // by the "}}" written after the value.
          boolean outOk = configs.get(curIndex).hasPassed(curCtrlOutportName);
          if (!outOk) {
            writer.add(" \\textcolor{red}{ \\textbf{");
          }
          writer.add(configs.get(curIndex).toOutportString(curCtrlOutportName));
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
          writer.add(configs.get(lastIndex).toOutportString(curCtrlOutportName));
          if (!outOk) {
            writer.add("}}");
          }
        }
      }
      writer.add(" \\\\ \\hline" + eol);
    }
    // exp. controller
    for (String curCtrlOutportName : outportNames) {
      writer.add("\\textbf{Exp. ");
      writer.addString(curCtrlOutportName);
      writer.add("}");
      for (Integer curIndex : indices) {
        writer.add(" & ");
        if (!configs.get(curIndex).isTestFinished) {
          writer.add("\\textcolor{red}{ \\textbf{ERROR}}");
        } else {
          writer.add(configs.get(curIndex).toExpectedOutportString(curCtrlOutportName));
        }
      }
      if (lastIndex != null) {
        writer.add(" & ...");
        writer.add(" & ");
        if (!configs.get(lastIndex).isTestFinished) {
          writer.add("\\textcolor{red}{ \\textbf{ERROR}}");
        } else {
          writer.add(configs.get(lastIndex).toExpectedOutportString(curCtrlOutportName));
        }
      }
      writer.add(" \\\\ \\hline" + eol);
    }
    // outports (controller)
    // DSP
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
          writer.add(configs.get(curIndex).toCtrlOutportString(curCtrlOutportName).toString());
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
          writer.add(configs.get(lastIndex).toCtrlOutportString(curCtrlOutportName).toString());
          if (!outOk) {
            writer.add("}}");
          }
        }
      }
      writer.add(" \\\\ \\hline" + eol);
    }
    // exp. controller
    // DSP
    for (String curCtrlOutportName : outportNames) {
      writer.add("\\textbf{Exp. ");
      writer.addString(curCtrlOutportName);
      writer.add(" (DSP)}");
      for (Integer curIndex : indices) {
        writer.add(" & ");
        if (!configs.get(curIndex).isTestFinished) {
          writer.add("\\textcolor{red}{ \\textbf{ERROR}}");
        } else {
          writer.add(configs.get(curIndex).toExpectedCtrlOutportString(curCtrlOutportName)
              .toString());
        }
      }
      if (lastIndex != null) {
        writer.add(" & ...");
        writer.add(" & ");
        if (!configs.get(lastIndex).isTestFinished) {
          writer.add("\\textcolor{red}{ \\textbf{ERROR}}");
        } else {
          writer.add(configs.get(lastIndex).toExpectedCtrlOutportString(curCtrlOutportName)
              .toString());
        }
      }
      writer.add(" \\\\ \\hline" + eol);
    }

    // close table
    writer.add("\\end{tblr}" + eol);
    writer.add("\\vspace{1ex}" + eol);
    // compute min, max and avg
    long sumCycles = 0;
    long cntCases = 0;
    // Min and max are seeded from the first config when it finished. This assumes configs is
    // non-empty, since get(0) is read before the loop.
    if (configs.get(0).isTestFinished) {
      minCycles = configs.get(0).cycles;
      maxCycles = minCycles;
      avgCycles = minCycles;
    }
    // Only finished steps take part in the statistics. Steps that did not finish add nothing to
    // the sum or the count.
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
      // Integer division truncates: finished steps with 10 and 11 cycles give an average of 21 / 2
      // = 10.
      avgCycles = sumCycles / cntCases;
    } else {
      avgCycles = 0;
    }
    // short test description
    writer.add("" + eol);
    writer.add("\\begin{XtoCtabular}{Test settings}" + eol);
    // for each outport:
    for (String curCtrlOutportName : outportNames) {
      // tolerances
      writer.add("Tolerance ");
      writer.addString(curCtrlOutportName);
      // Tolerances are read from the first config only and are reported as the test-wide setting
      // for each outport.
      writer.add(" & " + configs.get(0).toCtrlToleranceString(curCtrlOutportName).toString()
          + " \\\\ \\hline" + eol);
    }
    writer.add("\\end{XtoCtabular}" + eol);
    writer.add("" + eol);
    // statistics
    writer.add("\\begin{XtoCtabular}{Test statistics}" + eol);
    // When no step finished, dashes replace the numbers, although avgCycles has been reset to 0.
    if (cntCases > 0) {
      writer.add("Min CPU cycles & " + String.valueOf(minCycles) + " \\\\ \\hline" + eol);
      writer.add("Max CPU cycles & " + String.valueOf(maxCycles) + " \\\\ \\hline" + eol);
      writer.add("Avg CPU cycles & " + String.valueOf(avgCycles) + " \\\\ \\hline" + eol);
    } else {
      writer.add("Min CPU cycles & --- \\\\ \\hline" + eol);
      writer.add("Max CPU cycles & --- \\\\ \\hline" + eol);
      writer.add("Avg CPU cycles & --- \\\\ \\hline" + eol);
    }
    writer.add("\\end{XtoCtabular}" + eol);
  }

  @Override
  public void report(ExecutionTime execTime) throws Exception {
    // Passes the values stored by report(DocTexWriter), so that method must have run on this test
    // first.
    execTime.setTimes(minCycles, maxCycles, avgCycles);
  }

  private String toMaskParameterString(String maskParamName) {
    // Formats whatever value setMaskParameters stored for the name.
    return Utils.getReportString(this.maskParams.get(maskParamName));
  }

  @Override
  void initTest() throws Exception {
    // set mask parameters
    String[] strMaskParam = this.block.getMask().getMaskParameterNames();
    for (String strCurMaskParam : strMaskParam) {
      // Every mask parameter needs a stored value of the matching kind before this runs. The TData
      // is cast by mask type, so a wrong subtype fails with a ClassCastException.
      MaskParameter curMaskParam = this.block.getMask().getMaskParameter(strCurMaskParam);
      MaskDataType type = curMaskParam.getMaskDataType();
      TData data = this.maskParams.get(strCurMaskParam);
      // Numeric mask fields take the full string form of the TNumeric. Combo boxes take the plain
      // string, and any other mask type stops initialization.
      if (type instanceof MaskDouble) {
        curMaskParam.setValue(((TNumeric) data).toFullString());
      } else if (type instanceof MaskComboBox) {
        curMaskParam.setValue(((TString) data).getString());
      } else {
        throw new RuntimeException("Invalid mask parameter data type");
      }
    }
    // Parameter conversion is skipped when cotEnabled is set. The block data download and block
    // initialization below still run in either case.
    if (!cotEnabled) {
      this.block.convertParameters(); // initialize block
    }
    // The block data is downloaded first and the block memory is initialized after it, on the
    // target reached through protocol.
    this.block.downloadBlockData(this.protocol); // Initialize block data
    this.initBlock(); // initialise block memory
  }

  public void addConfig(Map<String, TNumeric> inports, Map<String, TNumeric> expOutports)
      throws Exception {
    // Building an OutportConfig here is what lets setupTestCase and report cast each config to
    // OutportConfig.
    OutportConfig config = new OutportConfig(block);
    config.setTestConfig(inports, expOutports);
    this.addConfig(config);
  }

}
