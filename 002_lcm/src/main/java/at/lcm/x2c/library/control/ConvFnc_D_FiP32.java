package at.lcm.x2c.library.control;

import at.lcm.bu21.general.dtypes.TNumeric;
import at.lcm.x2c.core.structure.JavaConversionFunction;
import at.lcm.x2c.core.structure.MaskDouble;
import at.lcm.x2c.utils.QFormat;

/**
 * Differentiator-block with 32 bit fixed point implementation
 *
 */
public class ConvFnc_D_FiP32 extends JavaConversionFunction {

	private static final long serialVersionUID = 1L;
	
	/**
	 * This matches the 16-bit version, but with 32-bit words. Finer quantisation brings Kd and fc
	 * back closer to the values entered.
	 */
	@Override
	public void convertMaskToImplementation() throws Exception
	{
		//read mask parameter Kd
		MaskDouble KdMaskVal = (MaskDouble)getMaskParameter("Kd").getMaskDataType();
		TNumeric KdMaskData = (TNumeric)KdMaskVal.getData();
		double Kd = KdMaskData.getReal(0, 0);
		//read mask parameter fc
		MaskDouble fcMaskVal = (MaskDouble)getMaskParameter("fc").getMaskDataType();
		TNumeric fcMaskData = (TNumeric)fcMaskVal.getData();
		double fc = fcMaskData.getReal(0, 0);
		//read mask parameter ts_fact
		MaskDouble ts_factMaskVal = (MaskDouble)getMaskParameter("ts_fact").getMaskDataType();
		TNumeric ts_factMaskData = (TNumeric)ts_factMaskVal.getData();
		double mp_ts_fact = ts_factMaskData.getReal(0, 0);
		//read implementation parameter b0dCtrVal
		TNumeric b0dCtrVal = getImplementationParameterData("b0d");
		double cp_b0d = Double.NaN;
		//read implementation parameter b1dCtrVal
		TNumeric b1dCtrVal = getImplementationParameterData("b1d");
		double cp_b1d = Double.NaN;
		//read implementation parameter a0dCtrVal
		TNumeric a0dCtrVal = getImplementationParameterData("a0d");
		double cp_a0d = Double.NaN;		
		//read implementation parameter sfrdCtrVal
		TNumeric sfrdCtrVal = getImplementationParameterData("sfrd");
		double cp_sfrd = Double.NaN;
		
		//calculate block sample time based on sample time factor
		if(Math.rint(mp_ts_fact) != mp_ts_fact) //check for whole number
			throw new Exception("Sample time factor must be a whole number");
		if((mp_ts_fact < 1) || (mp_ts_fact > 65535)) //check valid range
			throw new Exception("Sample time factor must be at least 1 and at most 65535");
		// The block sample time must be positive. Otherwise the pole and its inverse through log()
		// make no sense.
		double bp_ts = mp_ts_fact * getDedicatedBlock().getModel().getSampleTime();
		if(bp_ts <= 0)
			throw new Exception("Block sample time must be greater than zero");

		double Ts = 0;

		int BITS = 32;					//word length

		Kd = Double.valueOf(KdMaskVal.getValue()).doubleValue();
		fc = Double.valueOf(fcMaskVal.getValue()).doubleValue();
		int ts_fact = Double.valueOf(ts_factMaskVal.getValue()).intValue();

		fc = Math.abs(fc);				//no negative frequencies
		if(ts_fact <= 0) ts_fact = 1;	//prevent 0 multiplication

		//calculate parameters
		double wc = 2.0 * Math.PI * fc;
		Ts = ts_fact * getDedicatedBlock().getModel().getSampleTime();

		double b0d = -Kd * wc;
		double b1d = Kd * wc;
		// a0d = -exp(-wc*Ts) lies in [-1, 0) for fc >= 0. The value -1 is reached only when fc =
		// 0.
		double a0d = -Math.exp(-wc * Ts);
		
		// scaling
		// no overflow check for b0d and b1d
		double sfrd = QFormat.getQFormat(b0d,BITS,true);	
		b0d = QFormat.getQValue(b0d,(int)sfrd,BITS,true);
		b1d = QFormat.getQValue(b1d,(int)sfrd,BITS,true);	
		// The pole is stored in Q31. For example, -0.9391 becomes about -2016711000.
		a0d = QFormat.getQValue(a0d,BITS-1,BITS,true);
	
		//set a0d, b0d, b1d and sfrd control parameters
		b0dCtrVal.setReal(0, 0, b0d);
		b1dCtrVal.setReal(0, 0, b1d);
		a0dCtrVal.setReal(0, 0, a0d);
		sfrdCtrVal.setReal(0, 0, sfrd);
		
		//write implementation parameter b0d
		if(Double.isNaN(cp_b0d))
			setImplementationParameterData("b0d", b0dCtrVal);
		else
			setImplementationParameterData("b0d", new TNumeric(cp_b0d));		
		//write implementation parameter b1d
		if(Double.isNaN(cp_b1d))
			setImplementationParameterData("b1d", b1dCtrVal);
		else
			setImplementationParameterData("b1d", new TNumeric(cp_b1d));
		//write implementation parameter a0d
		if(Double.isNaN(cp_a0d))
			setImplementationParameterData("a0d", a0dCtrVal);
		else
			setImplementationParameterData("a0d", new TNumeric(cp_a0d));	
		//write implementation parameter sfrd
		if(Double.isNaN(cp_sfrd))
			setImplementationParameterData("sfrd", sfrdCtrVal);
		else
			setImplementationParameterData("sfrd", new TNumeric(cp_sfrd));
	}
	
	/**
	 * This recovers Kd and fc from the stored integers. It uses only b0d, a0d and sfrd, because
	 * b1d is -b0d.
	 */
	@Override
	public void convertImplementationToMask() throws Exception
	{
		//read mask parameter Kd
		MaskDouble KdMaskVal = (MaskDouble)getMaskParameter("Kd").getMaskDataType();
		TNumeric KdMaskData = (TNumeric)KdMaskVal.getData();
		double mp_Kd = Double.NaN;
		//read mask parameter fc
		MaskDouble fcMaskVal = (MaskDouble)getMaskParameter("fc").getMaskDataType();
		TNumeric fcMaskData = (TNumeric)fcMaskVal.getData();
		double mp_fc = Double.NaN;
		//read mask parameter ts_fact
		MaskDouble ts_factMaskVal = (MaskDouble)getMaskParameter("ts_fact").getMaskDataType();
		TNumeric ts_factMaskData = (TNumeric)ts_factMaskVal.getData();
		double mp_ts_fact = ts_factMaskData.getReal(0, 0);
		//read implementation parameter b0d
		TNumeric b0dCtrVal = getImplementationParameterData("b0d");
		double mp_b0d = b0dCtrVal.getReal(0,0);
		//read implementation parameter b1d
		TNumeric b1dCtrVal = getImplementationParameterData("b1d");
		double mp_b1d = b1dCtrVal.getReal(0,0);
		//read implementation parameter a0d
		TNumeric a0dCtrVal = getImplementationParameterData("a0d");
		double mp_a0d = a0dCtrVal.getReal(0,0);
		//read implementation parameter sfrd
		TNumeric sfrdCtrVal = getImplementationParameterData("sfrd");
		double mp_sfrd = sfrdCtrVal.getReal(0,0);

		//calculate block sample time based on sample time factor
		if(Math.rint(mp_ts_fact) != mp_ts_fact) //check for whole number
			throw new Exception("Sample time factor must be a whole number");
		if((mp_ts_fact < 1) || (mp_ts_fact > 65535)) //check valid range
			throw new Exception("Sample time factor must be at least 1 and at most 65535");
		double bp_ts = mp_ts_fact * getDedicatedBlock().getModel().getSampleTime();
		if(bp_ts <= 0)
			throw new Exception("Block sample time must be greater than zero");

		double Ts = 0;
		int BITS = 32;

		double b0d = b0dCtrVal.getReal(0, 0);
		double a0d = a0dCtrVal.getReal(0, 0);
		
		// scaling back to decimal values
		double sfrd = sfrdCtrVal.getReal(0, 0);
		// The cast to long holds 32-bit coefficients exactly. The formats must match the ones used
		// when scaling above.
		b0d = QFormat.getDecValue((long)b0d,(int)sfrd,BITS,true);
		a0d = QFormat.getDecValue((long)a0d,BITS-1,BITS,true);
		
		int ts_fact = Double.valueOf(ts_factMaskVal.getValue()).intValue();
		Ts = ts_fact * getDedicatedBlock().getModel().getSampleTime();

		// -a0d must lie in (0,1]. If a0d is exactly -1, wc becomes 0 and the mask's Kd is kept.
		double wc = -Math.log(-a0d) / Ts;
		double Kd = (wc == 0) ? KdMaskData.getReal(0, 0) : -b0d / wc;

		//set Kd and fc control parameters
		KdMaskData.setReal(0, 0, Kd);
		fcMaskData.setReal(0, 0, wc / (2.0 * Math.PI));

		//write mask parameter Kd
		if(Double.isNaN(mp_Kd))
			getMaskParameter("Kd").setValue(KdMaskData.toFullString());
		else
			getMaskParameter("Kd").setValue(new TNumeric(mp_Kd).toFullString());
		//write mask parameter fc
		if(Double.isNaN(mp_fc))
			getMaskParameter("fc").setValue(fcMaskData.toFullString());
		else
			getMaskParameter("fc").setValue(new TNumeric(mp_fc).toFullString());			
	}
}
