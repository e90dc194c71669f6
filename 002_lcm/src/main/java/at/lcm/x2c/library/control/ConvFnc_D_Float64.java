/*
 * Maps the mask parameters Kd, fc and ts_fact to the double coefficients b0d, b1d and a0d, and
 * maps those coefficients back. The forward direction uses the cutoff in rad/s and the block
 * sample time Ts = ts_fact × model sample time. The reverse direction solves a0d for the cutoff
 * and b0d for the gain. Each direction throws an Exception if ts_fact is not a whole number in 1
 * to 65535, or if the resulting sample time is not positive.
 */
package at.lcm.x2c.library.control;

import at.lcm.bu21.general.dtypes.TNumeric;
import at.lcm.x2c.core.structure.JavaConversionFunction;
import at.lcm.x2c.core.structure.MaskDouble;

public class ConvFnc_D_Float64 extends JavaConversionFunction
{
  private static final long serialVersionUID = 1L;

/**
 * Forward conversion. For Kd = 2, fc = 50 Hz and Ts = 1e-3 s: wc ≈ 314.16, b0d ≈ -628.32, b1d ≈
 * 628.32 and a0d = -exp(-0.31416) ≈ -0.7304.
 */
public void convertMaskToImplementation()  throws Exception{
    MaskDouble KdMaskVal = ((MaskDouble)getMaskParameter("Kd").getMaskDataType());
    TNumeric KdMaskData = (TNumeric)KdMaskVal.getData();

    double mp_Kd = KdMaskData.getReal(0, 0);

    MaskDouble fcMaskVal = ((MaskDouble)getMaskParameter("fc").getMaskDataType());
    TNumeric fcMaskData = (TNumeric)fcMaskVal.getData();

    double mp_fc = fcMaskData.getReal(0, 0);

    MaskDouble ts_factMaskVal = ((MaskDouble)getMaskParameter("ts_fact").getMaskDataType());
    TNumeric ts_factMaskData = (TNumeric)ts_factMaskVal.getData();

    double mp_ts_fact = ts_factMaskData.getReal(0, 0);

    TNumeric b0dCtrVal = getImplementationParameterData("b0d");
    double cp_b0d = Double.NaN;
    TNumeric b1dCtrVal = getImplementationParameterData("b1d");
    double cp_b1d = Double.NaN;
    TNumeric a0dCtrVal = getImplementationParameterData("a0d");
    double cp_a0d = Double.NaN;

    // A fractional factor such as 3.7 is rejected here, because Math.rint returns 4.0.
    if ((Math.rint(mp_ts_fact) != mp_ts_fact))
      throw new Exception("Sample time factor must be a whole number");
    if ((mp_ts_fact < 1.0) || (mp_ts_fact > 65535.0))
      throw new Exception("Sample time factor must be at least 1 and at most 65535");
    // A model with a zero or negative sample time makes this product non-positive.
    double bp_ts = mp_ts_fact * getDedicatedBlock().getModel().getSampleTime();
    if (bp_ts <= 0.0) {
      throw new Exception("Block sample time must be greater than zero");
    }

    double Ts = 0.0;
    // Non-numeric mask text throws NumberFormatException from Double.valueOf.
    double Kd = Double.valueOf(KdMaskVal.getValue()).doubleValue();
    double fc = Double.valueOf(fcMaskVal.getValue()).doubleValue();
    int ts_fact = Double.valueOf(ts_factMaskVal.getValue()).intValue();

    // Only the magnitude of the cutoff is used, so -50 Hz and 50 Hz give identical coefficients.
    fc = Math.abs(fc);

    if (ts_fact <= 0)
      ts_fact = 1;

    double wc = 6.283185307179586 * fc;
    Ts = ts_fact * getDedicatedBlock().getModel().getSampleTime();

    double b0d = -Kd * wc;
    double b1d = Kd * wc;
    // A larger wc·Ts pushes a0d toward 0, and fc = 0 gives a0d = -1.
    double a0d = -Math.exp((-wc) * Ts);

    b0dCtrVal.setReal(0, 0, b0d);
    b1dCtrVal.setReal(0, 0, b1d);
    a0dCtrVal.setReal(0, 0, a0d);

    // NaN means no explicit value, so the computed coefficient object is written back.
    if (Double.isNaN(cp_b0d))
      setImplementationParameterData("b0d", b0dCtrVal);
    else {
      setImplementationParameterData("b0d", new TNumeric(cp_b0d));
    }

    if (Double.isNaN(cp_b1d))
      setImplementationParameterData("b1d", b1dCtrVal);
    else {
      setImplementationParameterData("b1d", new TNumeric(cp_b1d));
    }

    if (Double.isNaN(cp_a0d))
      setImplementationParameterData("a0d", a0dCtrVal);
    else {
    	setImplementationParameterData("a0d", new TNumeric(cp_a0d));
	}
  }

  /**
   * Reverse conversion. For a0d ≈ -0.7304, b0d ≈ -628.32 and Ts = 1e-3 s: wc ≈ 314.16, so fc ≈ 50
   * Hz and Kd ≈ 2.
   */
  public void convertImplementationToMask() throws Exception {
    MaskDouble KdMaskVal = ((MaskDouble)getMaskParameter("Kd").getMaskDataType());
    TNumeric KdMaskData = (TNumeric)KdMaskVal.getData();

    double mp_Kd = Double.NaN;

    MaskDouble fcMaskVal = ((MaskDouble)getMaskParameter("fc").getMaskDataType());
    TNumeric fcMaskData = (TNumeric)fcMaskVal.getData();

    double mp_fc = Double.NaN;

    MaskDouble ts_factMaskVal = ((MaskDouble)getMaskParameter("ts_fact").getMaskDataType());
    TNumeric ts_factMaskData = (TNumeric)ts_factMaskVal.getData();

    double mp_ts_fact = ts_factMaskData.getReal(0, 0);

    TNumeric b0dCtrVal = getImplementationParameterData("b0d");
    double cp_b0d = b0dCtrVal.getReal(0, 0);
    TNumeric b1dCtrVal = getImplementationParameterData("b1d");
    double cp_b1d = b1dCtrVal.getReal(0, 0);
    TNumeric a0dCtrVal = getImplementationParameterData("a0d");
    double cp_a0d = a0dCtrVal.getReal(0, 0);

    if ((Math.rint(mp_ts_fact) != mp_ts_fact))
      throw new Exception("Sample time factor must be a whole number");
    if ((mp_ts_fact < 1.0) || (mp_ts_fact > 65535.0))
      throw new Exception("Sample time factor must be at least 1 and at most 65535");
    double bp_ts = mp_ts_fact * getDedicatedBlock().getModel().getSampleTime();
    if (bp_ts <= 0.0) {
      throw new Exception("Block sample time must be greater than zero");
    }

    double Ts = 0.0;
    double b0d = b0dCtrVal.getReal(0, 0);
    double a0d = a0dCtrVal.getReal(0, 0);
    int ts_fact = Double.valueOf(ts_factMaskVal.getValue()).intValue();

    Ts = ts_fact * getDedicatedBlock().getModel().getSampleTime();

    // The logarithm is finite only for a0d < 0. a0d = -1 yields wc = 0.
    double wc = -Math.log(-a0d) / Ts;
    // A zero cutoff makes the gain unrecoverable, so the existing mask Kd is reused to avoid
    // dividing by zero.
    double Kd = (wc == 0) ? KdMaskData.getReal(0, 0) : -b0d / wc;

    KdMaskData.setReal(0, 0, Kd);
    fcMaskData.setReal(0, 0, wc / 6.283185307179586);

    // mp_Kd is NaN, so the Kd mask string comes from KdMaskData.
    if (Double.isNaN(mp_Kd))
      getMaskParameter("Kd").setValue(KdMaskData.toFullString());
    else {
      getMaskParameter("Kd").setValue(new TNumeric(mp_Kd).toFullString());
    }

    if (Double.isNaN(mp_fc))
      getMaskParameter("fc").setValue(fcMaskData.toFullString());
    else
      getMaskParameter("fc").setValue(new TNumeric(mp_fc).toFullString());
  }
}
