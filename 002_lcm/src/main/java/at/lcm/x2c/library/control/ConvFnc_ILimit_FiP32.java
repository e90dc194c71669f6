/*
 * Converts between the mask parameters Ki and ts_fact and a 32-bit fixed-point coefficient b0 with
 * its format value sfr, both handled by QFormat. Forward, b0 = Ki·Ts is computed, QFormat chooses
 * sfr for it, and b0 is encoded with that sfr. Reverse, b0 is decoded with the stored sfr and
 * divided by the block sample time. Both directions throw an Exception if ts_fact is not a whole
 * number from 1 to 65535, or if the block sample time is not positive.
 */
package at.lcm.x2c.library.control;

import at.lcm.bu21.general.dtypes.TNumeric;
import at.lcm.x2c.core.structure.JavaConversionFunction;
import at.lcm.x2c.core.structure.MaskDouble;
import at.lcm.x2c.utils.QFormat;

public class ConvFnc_ILimit_FiP32 extends JavaConversionFunction
{
  private static final long serialVersionUID = 1L;

  /**
   * For example, Ki = 5, ts_fact = 2 and a model sample time of 1e-4 s give Ts = 2e-4 s and b0 =
   * 0.001 before encoding.
   */
  public void convertMaskToImplementation() throws Exception {
    MaskDouble KiMaskVal = ((MaskDouble)getMaskParameter("Ki").getMaskDataType());
    TNumeric KiMaskData = (TNumeric)KiMaskVal.getData();

    double mp_Ki = KiMaskData.getReal(0, 0);

    MaskDouble ts_factMaskVal = ((MaskDouble)getMaskParameter("ts_fact").getMaskDataType());
    TNumeric ts_factMaskData = (TNumeric)ts_factMaskVal.getData();

    double mp_ts_fact = ts_factMaskData.getReal(0, 0);

    TNumeric b0CtrVal = getImplementationParameterData("b0");
    double cp_b0 = Double.NaN;
    TNumeric sfrCtrVal = getImplementationParameterData("sfr");
    double cp_sfr = Double.NaN;

    // The factor must be an integer, so 1.5 is rejected because Math.rint yields 2.0.
    if (Math.rint(mp_ts_fact) != mp_ts_fact)
      throw new Exception("Sample time factor must be a whole number");
    if ((mp_ts_fact < 1.0D) || (mp_ts_fact > 65535.0D))
      throw new Exception("Sample time factor must be at least 1 and at most 65535");
    // A zero or negative model sample time makes this non-positive and stops the conversion.
    double bp_ts = mp_ts_fact * getDedicatedBlock().getModel().getSampleTime();
    if (bp_ts <= 0.0D) {
      throw new Exception("Block sample time must be greater than zero");
    }

    double Ts = 0.0D;
    int BITS = 32;

    double Ki = Double.valueOf(KiMaskVal.getValue()).doubleValue();
    int ts_fact = Double.valueOf(ts_factMaskVal.getValue()).intValue();

    // A non-positive parsed factor is replaced by 1 so that Ts stays nonzero.
    if (ts_fact <= 0)
      ts_fact = 1;

    Ts = ts_fact * getDedicatedBlock().getModel().getSampleTime();

    double b0 = Ki * Ts;

    // sfr is set before b0, because b0's encoding reads sfr back from sfrCtrVal.
    sfrCtrVal.setReal(0, 0, Double.valueOf(QFormat.getQFormat(b0, BITS, true)));
    // b0 is encoded at 32-bit width with the chosen sfr.
    b0CtrVal.setReal(0, 0, Double.valueOf(QFormat.getQValue(b0, (int)sfrCtrVal.getReal(0, 0), BITS, true)));

    // A NaN override value means the encoded b0 object is the one stored.
    if (Double.isNaN(cp_b0))
      setImplementationParameterData("b0", b0CtrVal);
    else {
      setImplementationParameterData("b0", new TNumeric(cp_b0));
    }

    if (Double.isNaN(cp_sfr))
      setImplementationParameterData("sfr", sfrCtrVal);
    else {
      setImplementationParameterData("sfr", new TNumeric(cp_sfr));
    }
  }

  /**
   * Recovers Ki by decoding b0 with sfr and dividing by Ts. This is the inverse of the forward
   * step.
   */
  public void convertImplementationToMask()
    throws Exception
  {
    MaskDouble KiMaskVal = ((MaskDouble)getMaskParameter("Ki").getMaskDataType());
    TNumeric KiMaskData = (TNumeric)KiMaskVal.getData();

    double mp_Ki = Double.NaN;

    MaskDouble ts_factMaskVal = ((MaskDouble)getMaskParameter("ts_fact").getMaskDataType());
    TNumeric ts_factMaskData = (TNumeric)ts_factMaskVal.getData();

    double mp_ts_fact = ts_factMaskData.getReal(0, 0);

    TNumeric b0CtrVal = getImplementationParameterData("b0");
    double cp_b0 = b0CtrVal.getReal(0, 0);
    TNumeric sfrCtrVal = getImplementationParameterData("sfr");
    double cp_sfr = sfrCtrVal.getReal(0, 0);

    if (Math.rint(mp_ts_fact) != mp_ts_fact)
      throw new Exception("Sample time factor must be a whole number");
    if ((mp_ts_fact < 1.0D) || (mp_ts_fact > 65535.0D))
      throw new Exception("Sample time factor must be at least 1 and at most 65535");
    double bp_ts = mp_ts_fact * getDedicatedBlock().getModel().getSampleTime();
    if (bp_ts <= 0.0D) {
      throw new Exception("Block sample time must be greater than zero");
    }

    double Ts = 0.0D;
    int BITS = 32;

    double b0 = b0CtrVal.getReal(0, 0);
    double sfr = sfrCtrVal.getReal(0, 0);

    // The cast to long truncates b0 toward zero before decoding.
    b0 = QFormat.getDecValue((long)b0, (int)sfr, BITS, true);
    int ts_fact = Double.valueOf(ts_factMaskVal.getValue()).intValue();

    Ts = ts_fact * getDedicatedBlock().getModel().getSampleTime();

    // A decoded 0.001 with Ts = 2e-4 s gives Ki = 5.
    double Ki = b0 / Ts;

    KiMaskData.setReal(0, 0, Ki);

    // mp_Ki is NaN, so the mask string is rebuilt from KiMaskData.
    if (Double.isNaN(mp_Ki))
      getMaskParameter("Ki").setValue(KiMaskData.toFullString());
    else
      getMaskParameter("Ki").setValue(new TNumeric(mp_Ki).toFullString());
  }
}
