/*
 * Converts between a DLimit block's mask settings (gain Kd, cutoff fc in Hz, sample time factor)
 * and the three single precision coefficients b0d, b1d and a0d kept in the implementation.
 * convertMaskToImplementation checks the factor, takes Ts as the factor times the model sample
 * time, and stores b0d = -Kd*wc, b1d = Kd*wc and a0d = -exp(-wc*Ts) with wc = 2*pi*fc.
 * convertImplementationToMask goes the other way: it recovers wc from a0d and Kd from b0d, then
 * writes both back to the mask as formatted text. Both methods run the same factor checks before
 * touching any coefficient.
 */
package at.lcm.x2c.library.control;

import at.lcm.bu21.general.dtypes.TNumeric;
import at.lcm.x2c.core.structure.JavaConversionFunction;
import at.lcm.x2c.core.structure.MaskDouble;

/**
 * Conversion function of the block DLimit
 * 
 */
public class ConvFnc_DLimit_Float32 extends JavaConversionFunction {

	/**
	 * Serialization ID
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * @see JavaConversionFunction#convertMaskToImplementation()
	 */
	@Override
	public void convertMaskToImplementation() throws Exception {

		// Mask parameters
		MaskDouble KdMaskVal = (MaskDouble)this.getMaskParameter("Kd").getMaskDataType();
		TNumeric KdMaskData = (TNumeric)KdMaskVal.getData();
		double mp_Kd = KdMaskData.getReal(0, 0);
		MaskDouble fcMaskVal = (MaskDouble)this.getMaskParameter("fc").getMaskDataType();
		TNumeric fcMaskData = (TNumeric)fcMaskVal.getData();
		double mp_fc = fcMaskData.getReal(0, 0);
		MaskDouble ts_factMaskVal = (MaskDouble)this.getMaskParameter("ts_fact").getMaskDataType();
		TNumeric ts_factMaskData = (TNumeric)ts_factMaskVal.getData();
		double mp_ts_fact = ts_factMaskData.getReal(0, 0);
		
		// Implementation parameters and their changing parameters
		TNumeric b0dCtrVal = (TNumeric) this.getImplementationParameterData("b0d");
		// A NaN override means the freshly computed coefficient is stored; any other number would
		// be stored in its place.
		double cp_b0d = Double.NaN;
		TNumeric b1dCtrVal = (TNumeric) this.getImplementationParameterData("b1d");
		double cp_b1d = Double.NaN;
		TNumeric a0dCtrVal = (TNumeric) this.getImplementationParameterData("a0d");
		double cp_a0d = Double.NaN;
		
		// Sample time factor
		if((Math.rint(mp_ts_fact) != mp_ts_fact))
			throw new Exception("Sample time factor must be a whole number");
		// Together with the whole-number test above, this limits the factor to the integers 1 to
		// 65535. That test also throws on NaN, because NaN never equals itself.
		if(mp_ts_fact < 1 || mp_ts_fact > 65535)
			throw new Exception("Sample time factor must be at least 1 and at most 65535");
		double bp_ts = mp_ts_fact * this.getDedicatedBlock().getModel().getSampleTime();
		// The factor is at least 1 here, so this fails only when the model sample time is zero or
		// negative.
		if(bp_ts <= 0)
			throw new Exception("Block sample time must be greater than zero");
		
		double Kd, fc, Ts = 0;
		int ts_fact;
		
		// Put mask parameters into variables
		Kd = Double.valueOf(KdMaskVal.getValue());
		fc = Double.valueOf(fcMaskVal.getValue());
		// intValue truncates toward zero, so the text value is used as a whole number.
		ts_fact = Double.valueOf(ts_factMaskVal.getValue()).intValue();

		double wc, b0d, b1d, a0d;
		
		// A negative cutoff gives the same coefficients as its magnitude; for example, -100 Hz
		// acts as 100 Hz.
		fc = Math.abs(fc);
		if(ts_fact <= 0)
		{
			ts_fact = 1;
		}
		wc = 2 * Math.PI * fc;
		
		Ts = ts_fact * this.getDedicatedBlock().getModel().getSampleTime();
		b0d	= -Kd * wc;
		b1d = Kd * wc;
		// Example: Kd = 0.01, fc = 100 Hz and Ts = 100 us give wc = 628.32 rad/s, b0d = -6.2832,
		// b1d = 6.2832 and a0d = -exp(-0.062832) = -0.9391. With fc = 0, b0d and b1d are 0 and a0d
		// is -1.
		a0d	= -Math.exp(-wc * Ts);
		
		// Put data into coefficients
		b0dCtrVal.setReal(0, 0, b0d);
		b1dCtrVal.setReal(0, 0, b1d);
		// The coefficients are stored as plain doubles, with no fixed-point scaling.
		a0dCtrVal.setReal(0, 0, a0d);
		
		// Determine if current parameters needs to be changed
		if (Double.isNaN(cp_b0d))
			this.setImplementationParameterData("b0d", b0dCtrVal);
		else
			this.setImplementationParameterData("b0d", new TNumeric(cp_b0d));
		if (Double.isNaN(cp_b1d))
			this.setImplementationParameterData("b1d", b1dCtrVal);
		else
			this.setImplementationParameterData("b1d", new TNumeric(cp_b1d));
		if (Double.isNaN(cp_a0d))
			this.setImplementationParameterData("a0d", a0dCtrVal);
		else
			this.setImplementationParameterData("a0d", new TNumeric(cp_a0d));
	}

	/**
	 * @see JavaConversionFunction#convertImplementationToMask()
	 */
	@Override
	public void convertImplementationToMask() throws Exception {
		
		// Mask parameters
		MaskDouble KdMaskVal = (MaskDouble)this.getMaskParameter("Kd").getMaskDataType();
		TNumeric KdMaskData = (TNumeric)KdMaskVal.getData();
		// NaN here makes the final step write the recovered Kd; mp_fc works the same way for fc.
		double mp_Kd = Double.NaN;
		MaskDouble fcMaskVal = (MaskDouble)this.getMaskParameter("fc").getMaskDataType();
		TNumeric fcMaskData = (TNumeric)fcMaskVal.getData();
		double mp_fc = Double.NaN;
		MaskDouble ts_factMaskVal = (MaskDouble)this.getMaskParameter("ts_fact").getMaskDataType();
		TNumeric ts_factMaskData = (TNumeric)ts_factMaskVal.getData();
		// The factor is checked from its stored number, while Ts below is built from its text
		// value.
		double mp_ts_fact = ts_factMaskData.getReal(0, 0);
		
		// Implementation parameters and their previous values
		TNumeric b0dCtrVal = (TNumeric) this.getImplementationParameterData("b0d");
		double b0dCtrParamPrevValue = b0dCtrVal.getReal(0, 0);
		TNumeric b1dCtrVal = (TNumeric) this.getImplementationParameterData("b1d");
		double b1dCtrParamPrevValue = b1dCtrVal.getReal(0, 0);
		TNumeric a0dCtrVal = (TNumeric) this.getImplementationParameterData("a0d");
		double a0dCtrParamPrevValue = a0dCtrVal.getReal(0, 0);
		
		// Sample time factor
		if((Math.rint(mp_ts_fact) != mp_ts_fact))
			throw new Exception("Sample time factor must be a whole number");
		if(mp_ts_fact < 1 || mp_ts_fact > 65535)
			throw new Exception("Sample time factor must be at least 1 and at most 65535");
		double bp_ts = mp_ts_fact * this.getDedicatedBlock().getModel().getSampleTime();
		if(bp_ts <= 0)
			throw new Exception("Block sample time must be greater than zero");
		
		double Kd, fc, Ts = 0;
		int ts_fact;
		
		// Put the data into b0d and a0d
		double b0d = b0dCtrVal.getReal(0, 0);
		// b1d is not read back, because the forward direction always sets it to -b0d.
		double a0d = a0dCtrVal.getReal(0, 0);

		// Obtain conversions
		ts_fact = Double.valueOf(ts_factMaskVal.getValue()).intValue();	
		Ts = ts_fact * this.getDedicatedBlock().getModel().getSampleTime();

		// This inverts a0d = -exp(-wc*Ts). With the example above, -ln(0.9391) / 100 us gives back
		// 628.32 rad/s, so fc is 100 Hz. With fc = 0, wc is 0 and the mask's Kd is kept.
		double wc = -Math.log(-a0d) / Ts;
		// With the example values, -(-6.2832) / 628.32 gives back Kd = 0.01.
		Kd = (wc == 0) ? KdMaskData.getReal(0, 0) : -b0d / wc;

		// Set parameter values
		KdMaskData.setReal(0, 0, Kd);
		// -a0d lies in (0, 1] for values made by the forward direction, so the logarithm is at
		// most 0 and the restored fc is never negative.
		fcMaskData.setReal(0, 0, wc / (2 * Math.PI));
		
		// Set already formatted values of the parameters of the mask 
		if (Double.isNaN(mp_Kd))
			this.getMaskParameter("Kd").setValue(KdMaskData.toFullString());
		else
			this.getMaskParameter("Kd").setValue(new TNumeric(mp_Kd).toFullString());
		if (Double.isNaN(mp_fc))
			this.getMaskParameter("fc").setValue(fcMaskData.toFullString());
		else
			this.getMaskParameter("fc").setValue(new TNumeric(mp_fc).toFullString());
	}
}
