/*
 * Converts between the mask parameters Kd, fc (in Hz) and ts_fact and three double coefficients
 * b0d, b1d and a0d. convertMaskToImplementation computes the coefficients from the mask.
 * convertImplementationToMask recovers Kd and fc from the stored b0d and a0d. Both methods first
 * check ts_fact and the block sample time, which is ts_fact times the model sample time, and throw
 * an Exception before changing anything if a check fails.
 */
package at.lcm.x2c.library.control;

import at.lcm.bu21.general.dtypes.TNumeric;
import at.lcm.x2c.core.structure.JavaConversionFunction;
import at.lcm.x2c.core.structure.MaskDouble;

public class ConvFnc_D_Float32 extends JavaConversionFunction
{
	
	private static final long serialVersionUID = 1L;

	/**
	 * Computes wc = 2π·fc, b0d = -Kd·wc, b1d = Kd·wc and a0d = -exp(-wc·Ts). For example, Kd = 1,
	 * fc = 100 Hz and Ts = 1e-4 s give wc ≈ 628.32, b0d ≈ -628.32, b1d ≈ 628.32 and a0d ≈ -0.9391.
	 */
	public void convertMaskToImplementation() throws Exception {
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
	
	    // The factor must be a whole number from 1 to 65535. A value of 2.5 fails the rint test,
	    // and 0 or 70000 fail the range test.
	    if ((Math.rint(mp_ts_fact) != mp_ts_fact))
	      throw new Exception("Sample time factor must be a whole number");
	    if ((mp_ts_fact < 1.0) || (mp_ts_fact > 65535.0))
	      throw new Exception("Sample time factor must be at least 1 and at most 65535");
	    // A zero or negative model sample time makes this product non-positive, so it is rejected
	    // before any coefficient is computed.
	    double bp_ts = mp_ts_fact * getDedicatedBlock().getModel().getSampleTime();
	    if (bp_ts <= 0.0)
	      throw new Exception("Block sample time must be greater than zero");
	
	    double Ts = 0.0;
	    // Kd and fc are parsed from the mask value strings. Text that is not a number makes
	    // Double.valueOf throw NumberFormatException.
	    double Kd = Double.valueOf(KdMaskVal.getValue());
	    double fc = Double.valueOf(fcMaskVal.getValue());
	    int ts_fact = Double.valueOf(ts_factMaskVal.getValue()).intValue();
	
	    // A negative cutoff is treated as its magnitude, so fc = -50 gives the same coefficients
	    // as fc = 50.
	    fc = Math.abs(fc);
	
	    if (ts_fact <= 0)
	      ts_fact = 1;
	
	    double wc = 6.283185307179586 * fc;
	    Ts = ts_fact * getDedicatedBlock().getModel().getSampleTime();
	
	    double b0d = -Kd * wc;
	    double b1d = Kd * wc;
	    // For wc·Ts ≥ 0, a0d lies between -1 and 0. With fc = 0, a0d is exactly -1 and both b
	    // coefficients are zero.
	    double a0d = -Math.exp((-wc) * Ts);
	  
	    b0dCtrVal.setReal(0, 0, b0d);
	    b1dCtrVal.setReal(0, 0, b1d);
	    a0dCtrVal.setReal(0, 0, a0d);
	
	    // A NaN value here means no override, so the object that was just filled with the computed
	    // coefficient is stored.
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
	 * Inverts the forward formulas using b0d and a0d only. With a0d ≈ -0.9391 and Ts = 1e-4 s, wc
	 * ≈ 628.3 rad/s and fc ≈ 100 Hz.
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
	
	    // These are the same ts_fact and sample-time checks as the forward direction, so an
	    // invalid factor throws before the mask is touched.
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
	
	    // -a0d must be positive for the logarithm to be finite. a0d = -1 gives wc = 0.
	    double wc = -Math.log(-a0d) / Ts;
	    // When wc is zero, b0d carries no gain information, so the current mask Kd is kept instead
	    // of dividing by zero.
	    double Kd = (wc == 0) ? KdMaskData.getReal(0, 0) : -b0d / wc;
	
	    KdMaskData.setReal(0, 0, Kd);
	    // The angular frequency is converted back to Hz for the mask.
	    fcMaskData.setReal(0, 0, wc / 6.283185307179586);
	
	    // Because mp_Kd is NaN, the mask text is rebuilt from the updated KdMaskData.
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
