package at.lcm.x2c.library.control;

import at.lcm.bu21.general.dtypes.TNumeric;
import at.lcm.bu21.general.dtypes.TString;
import at.lcm.x2c.core.structure.JavaConversionFunction;
import at.lcm.x2c.core.structure.MaskComboBox;
import at.lcm.x2c.core.structure.MaskDouble;

/**
 * DT1-block conversion implementation.
 */
public class ConvFnc_DT1_Float64 extends JavaConversionFunction {

	private static final long serialVersionUID = 1L;
	
	/**
	 * Mask values are stored as the discrete pole a0 and zero pair b0/b1, so V and fc can be
	 * recovered later from a0 and b0 alone.
	 */
	@Override
	public void convertMaskToImplementation() throws Exception {
		//read mask parameter V
		MaskDouble VMaskVal = (MaskDouble)getMaskParameter("V").getMaskDataType();
		TNumeric VMaskData = (TNumeric)VMaskVal.getData();
		double V = VMaskData.getReal(0, 0);
		//read mask parameter fc
		MaskDouble fcMaskVal = (MaskDouble)getMaskParameter("fc").getMaskDataType();
		TNumeric fcMaskData = (TNumeric)fcMaskVal.getData();
		double fc = fcMaskData.getReal(0, 0);
		//read mask parameter ts_fact
		MaskDouble ts_factMaskVal = (MaskDouble)getMaskParameter("ts_fact").getMaskDataType();
		TNumeric ts_factMaskData = (TNumeric)ts_factMaskVal.getData();
		double mp_ts_fact = ts_factMaskData.getReal(0, 0);
		//read mask parameter method
		MaskComboBox methodMaskVal = (MaskComboBox)getMaskParameter("method").getMaskDataType();
		TString methodMaskData = (TString)methodMaskVal.getData();
		String mp_method = methodMaskData.getString();
		//read implementation parameter b0
		TNumeric b0CtrVal = getImplementationParameterData("b0");
		double cp_b0 = Double.NaN;
		//read implementation parameter b1
		TNumeric b1CtrVal = getImplementationParameterData("b1");
		double cp_b1 = Double.NaN;
		//read implementation parameter a0
		TNumeric a0CtrVal = getImplementationParameterData("a0");
		double cp_a0 = Double.NaN;

		//calculate block sample time based on sample time factor
		if(Math.rint(mp_ts_fact) != mp_ts_fact) //check for whole number
			throw new Exception("Sample time factor must be a whole number");
		if((mp_ts_fact < 1) || (mp_ts_fact > 65535)) //check valid range
			throw new Exception("Sample time factor must be at least 1 and at most 65535");
		// The range and block-time checks run before any coefficient is computed, so a bad factor
		// or a non-positive model sample time stops conversion with nothing written.
		double bp_ts = mp_ts_fact * getDedicatedBlock().getModel().getSampleTime();
		if(bp_ts <= 0)
			throw new Exception("Block sample time must be greater than zero");
		
		double Ts = 0, b0 = 0, b1 = 0, a0 = 0;

		// V, fc and the method are taken again from the mask's value here. The sample time below
		// uses this integer factor.
		V = Double.valueOf(VMaskVal.getValue()).doubleValue();
		fc = Double.valueOf(fcMaskVal.getValue()).doubleValue();
		int ts_fact = Double.valueOf(ts_factMaskVal.getValue()).intValue();
		String method = methodMaskVal.getValue();

		fc = Math.abs(fc);				//no negative frequencies
		if(ts_fact <= 0) ts_fact = 1;	//prevent 0 multiplication

		//calculate parameters
		double wc = 2.0 * Math.PI * fc;
		Ts = ts_fact * getDedicatedBlock().getModel().getSampleTime();
		// Only the exact strings "zoh" and "tustin" are accepted. Any other method aborts before
		// any parameter is written.
		if(method.equals("zoh"))		//use zoh discretization
		{
			// ZOH pole: a0 = -exp(-wc*Ts). For example, fc = 10 Hz and Ts = 1 ms give wc = 62.83
			// and a0 = -0.9391. With fc = 0 the result is a0 = -1.
			a0 = -Math.exp(-wc * Ts);
			// b1 is always -b0, so the zero sits at z = 1, which gives the block its derivative
			// action. Only b0 carries the gain V*wc.
			b0 = -V * wc;
			b1 = -b0;
		}
		else if(method.equals("tustin"))	//use tustin discretization
		{
			// Tustin pole: a0 = (x-2)/(x+2) with x = wc*Ts. For x = 0.06283 this gives a0 =
			// -0.9391, close to the ZOH value when x is small.
			double x = wc * Ts;
			a0 = (x - 2.0) / (x + 2.0);
			// The gain is divided by (x+2)/2, so b0 = -V*wc when x is near 0.
			b0 = -2.0 * wc * V / (x + 2.0);
			b1 = -b0;
		}
		else
			throw new Exception("DT1-Block conversion function error: unknown discretization method!");
		
		//set a0, b0 and b1 control parameters
		a0CtrVal.setReal(0, 0, a0);
		b0CtrVal.setReal(0, 0, b0);
		b1CtrVal.setReal(0, 0, b1);

		//write implementation parameter b0
		if(Double.isNaN(cp_b0))
			setImplementationParameterData("b0", b0CtrVal);
		else
			setImplementationParameterData("b0", new TNumeric(cp_b0));
		//write implementation parameter b1
		if(Double.isNaN(cp_b1))
			setImplementationParameterData("b1", b1CtrVal);
		else
			setImplementationParameterData("b1", new TNumeric(cp_b1));
		//write implementation parameter a0
		if(Double.isNaN(cp_a0))
			setImplementationParameterData("a0", a0CtrVal);
		else
			setImplementationParameterData("a0", new TNumeric(cp_a0));
	}
	
	/**
	 * This reverses the conversion. It rebuilds fc and V from a0 and b0 and ignores b1, because b1
	 * is expected to be -b0.
	 */
	@Override
	public void convertImplementationToMask() throws Exception {
		//read mask parameter V
		MaskDouble VMaskVal = (MaskDouble)getMaskParameter("V").getMaskDataType();
		TNumeric VMaskData = (TNumeric)VMaskVal.getData();
		double mp_V = Double.NaN;
		//read mask parameter fc
		MaskDouble fcMaskVal = (MaskDouble)getMaskParameter("fc").getMaskDataType();
		TNumeric fcMaskData = (TNumeric)fcMaskVal.getData();
		double mp_fc = Double.NaN;
		//read mask parameter ts_fact
		MaskDouble ts_factMaskVal = (MaskDouble)getMaskParameter("ts_fact").getMaskDataType();
		TNumeric ts_factMaskData = (TNumeric)ts_factMaskVal.getData();
		double mp_ts_fact = ts_factMaskData.getReal(0, 0);
		//read mask parameter method
		MaskComboBox methodMaskVal = (MaskComboBox)getMaskParameter("method").getMaskDataType();
		TString methodMaskData = (TString)methodMaskVal.getData();
		String mp_method = null;
		//read implementation parameter b0
		TNumeric b0CtrVal = getImplementationParameterData("b0");
		double mp_b0 = b0CtrVal.getReal(0,0);
		//read implementation parameter b1
		TNumeric b1CtrVal = getImplementationParameterData("b1");
		double mp_b1 = b1CtrVal.getReal(0,0);
		//read implementation parameter a0
		TNumeric a0CtrVal = getImplementationParameterData("a0");
		double mp_a0 = a0CtrVal.getReal(0,0);

		//calculate block sample time based on sample time factor
		if(Math.rint(mp_ts_fact) != mp_ts_fact) //check for whole number
			throw new Exception("Sample time factor must be a whole number");
		if((mp_ts_fact < 1) || (mp_ts_fact > 65535)) //check valid range
			throw new Exception("Sample time factor must be at least 1 and at most 65535");
		double bp_ts = mp_ts_fact * getDedicatedBlock().getModel().getSampleTime();
		if(bp_ts <= 0)
			throw new Exception("Block sample time must be greater than zero");

		double wc = 0;
		double V_calc = 0, fc_calc = 0, Ts = 0, b0 = 0, b1 = 0, a0 = 0;
		String method;

		b0 = b0CtrVal.getReal(0, 0);
		b1 = b1CtrVal.getReal(0, 0);
		a0 = a0CtrVal.getReal(0, 0);
		int ts_fact = Double.valueOf(ts_factMaskVal.getValue()).intValue();
		Ts = ts_fact * getDedicatedBlock().getModel().getSampleTime();

		method = methodMaskVal.getValue();
		if(method.equals("zoh"))
		{
			methodMaskData = new TString("zoh");
			// This inverts a0 = -exp(-wc*Ts). It needs -1 <= a0 < 0; a0 = -1 gives wc = 0, where
			// the mask's V is kept.
			wc = -Math.log(-a0) / Ts;
			V_calc = -b0 / wc;
		}
		else
		{
			methodMaskData = new TString("tustin");
			// This inverts the Tustin pole: x = 2(1+a0)/(1-a0). For example, a0 = -0.9391 gives x
			// = 0.1218/1.9391 = 0.06283.
			double nom = (1.0 + a0) * 2.0;
			double denom = 1.0 - a0;
			double x = nom / denom;
			wc = x / Ts;
			// This undoes b0 = -2*wc*V/(x+2).
			V_calc = (-b0 / (2.0 * wc)) * (x + 2.0);
		}
		if (wc == 0) V_calc = VMaskData.getReal(0, 0);
		fc_calc = wc / (2.0 * Math.PI);

		//set V and fc control parameters
		VMaskData.setReal(0, 0, V_calc);
		fcMaskData.setReal(0, 0, fc_calc);

		//write mask parameter V
		if(Double.isNaN(mp_V))
			getMaskParameter("V").setValue(VMaskData.toFullString());
		else
			getMaskParameter("V").setValue(new TNumeric(mp_V).toFullString());
		//write mask parameter fc
		if(Double.isNaN(mp_fc))
			getMaskParameter("fc").setValue(fcMaskData.toFullString());
		else
			getMaskParameter("fc").setValue(new TNumeric(mp_fc).toFullString());
		//write mask parameter method
		if(null == mp_method)
			getMaskParameter("method").setValue(methodMaskData.getString());
		else
			getMaskParameter("method").setValue(mp_method);
	}
}
