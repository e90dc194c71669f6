/*
 * Translates the PID block's mask parameters (Kp, Ki, Kd, cutoff frequency fc, initHandling choice
 * and sample time factor ts_fact) into the discrete coefficients b0, b1, b0d, b1d, a0d and a
 * numeric initHandling code stored as implementation parameters, and also converts those
 * coefficients back into mask values. Both directions first reject a sample time factor that is
 * not a whole number in 1..65535 and a block sample time that is not positive. The block sample
 * time Ts is ts_fact times the model sample time, and every coefficient depends on it.
 */
package at.lcm.x2c.library.control;

import at.lcm.bu21.general.dtypes.TNumeric;
import at.lcm.bu21.general.dtypes.TString;
import at.lcm.x2c.core.structure.JavaConversionFunction;
import at.lcm.x2c.core.structure.MaskComboBox;
import at.lcm.x2c.core.structure.MaskDouble;

/**
 * Up to rounding, and for a non-negative fc with an unchanged Ts, convertImplementationToMask
 * gives back the Kp, Ki, Kd and fc that convertMaskToImplementation used; Kd is the exception when
 * fc is 0.
 */
public class ConvFnc_PID_Float32 extends JavaConversionFunction {
	private static final long serialVersionUID = 1L;

	/**
	 * Validation and the parsing of the mask strings both happen before any coefficient container
	 * is modified, so an exception from either leaves those containers as they were.
	 */
	@Override
	public void convertMaskToImplementation() throws Exception {
		
		//read mask parameter construct from mask
		MaskDouble KpMaskVal = (MaskDouble) getMaskParameter("Kp").getMaskDataType();
		TNumeric KpMaskData = (TNumeric) KpMaskVal.getData();
		double mp_Kp = KpMaskData.getReal(0,0);
		MaskDouble KiMaskVal = (MaskDouble) getMaskParameter("Ki").getMaskDataType();
		TNumeric KiMaskData = (TNumeric) KiMaskVal.getData();
		double mp_Ki = KiMaskData.getReal(0,0);
		MaskDouble KdMaskVal = (MaskDouble) getMaskParameter("Kd").getMaskDataType();
		TNumeric KdMaskData = (TNumeric) KdMaskVal.getData();
		double mp_Kd = KdMaskData.getReal(0,0);
		MaskDouble fcMaskVal = (MaskDouble) getMaskParameter("fc").getMaskDataType();
		TNumeric fcMaskData = (TNumeric) fcMaskVal.getData();
		double mp_fc = fcMaskData.getReal(0,0);
		MaskComboBox initHandlingMaskVal = (MaskComboBox) getMaskParameter("initHandling").getMaskDataType();
		TString initHandlingMaskData = (TString) initHandlingMaskVal.getData();
		String mp_initHandling = initHandlingMaskData.getString();
		MaskDouble ts_factMaskVal = (MaskDouble) getMaskParameter("ts_fact").getMaskDataType();
		TNumeric ts_factMaskData = (TNumeric) ts_factMaskVal.getData();
		double mp_ts_fact = ts_factMaskData.getReal(0,0);
		//read converted parameter from implementation
		TNumeric b0CtrVal = (TNumeric) getImplementationParameterData("b0");
		double cp_b0 = Double.NaN;
		TNumeric b1CtrVal = (TNumeric) getImplementationParameterData("b1");
		double  cp_b1  = Double.NaN;
		TNumeric b0dCtrVal = (TNumeric) getImplementationParameterData("b0d");
		double  cp_b0d  = Double.NaN;
		TNumeric b1dCtrVal = (TNumeric) getImplementationParameterData("b1d");
		double  cp_b1d  = Double.NaN;
		TNumeric a0dCtrVal = (TNumeric) getImplementationParameterData("a0d");
		double  cp_a0d  = Double.NaN;
		TNumeric initHandlingCtrVal = (TNumeric) getImplementationParameterData("initHandling");
		double  cp_initHandling  = Double.NaN;
		//check validity of parameter
		if (Math.rint(mp_ts_fact) != mp_ts_fact) {//check sample time factor
			throw new Exception("Sample time factor must be a whole number");
		} else if(mp_ts_fact < 1 || mp_ts_fact > 65535) {
			throw new Exception("Sample time factor must be at least 1 and at most 65535");
		}
		// ts_fact is at least 1 here, so bp_ts is positive exactly when the model sample time is;
		// for example, ts_fact 4 and a model sample time of 0.0001 give 0.0004.
		double bp_ts = mp_ts_fact * getDedicatedBlock().getModel().getSampleTime();
		if (bp_ts <= 0) {
			throw new Exception("Block sample time must be greater than zero");
		}
		double Ts = 0;
		//if parameter to convert exist use them:
		 double Kp = Double.valueOf(KpMaskVal.getValue());
		 double Ki = Double.valueOf(KiMaskVal.getValue());
		 double Kd = Double.valueOf(KdMaskVal.getValue());
		 double fc = Double.valueOf(fcMaskVal.getValue());
		 int ts_fact = Double.valueOf(ts_factMaskVal.getValue()).intValue();
		//verify mask parameter
		fc = Math.abs(fc);
		if (ts_fact <= 0) {
			ts_fact = 1; 
		}
		//verify initHandling
		if(initHandlingMaskVal.getValue().equals("initialize integral")) {
			initHandlingCtrVal.setReal(0, 0, 0.0);
		}else if(initHandlingMaskVal.getValue().equals("initialize output")){
			initHandlingCtrVal.setReal(0, 0, 1.0);
		}
		//main algorithm
		double wc = 2 * Math.PI * fc;
		Ts = ts_fact * getDedicatedBlock().getModel().getSampleTime();
		double b0 = Ki * Ts;
		double b1 = Kp;
		double b0d = -Kd *wc;
		double b1d = Kd * wc;
		double a0d = -Math.exp(-1 * wc * Ts);
		//set converted parameter
		b0CtrVal.setReal(0, 0, b0);
		b1CtrVal.setReal(0, 0, b1);
		b0dCtrVal.setReal(0, 0, b0d);
		b1dCtrVal.setReal(0, 0, b1d);
		a0dCtrVal.setReal(0, 0, a0d);
		//write converted parameter to model
		if(Double.isNaN(cp_b0)) {
			setImplementationParameterData("b0", b0CtrVal);
		}else {
			setImplementationParameterData("b0", new TNumeric(cp_b0));
		}
		if(Double.isNaN(cp_b1)) {
			setImplementationParameterData("b1", b1CtrVal);
		}else {
			setImplementationParameterData("b1", new TNumeric(cp_b1));
		}
		if(Double.isNaN(cp_b0d)) {
			setImplementationParameterData("b0d", b0dCtrVal);
		}else {
			setImplementationParameterData("b0d", new TNumeric(cp_b0d));
		}
		if(Double.isNaN(cp_b1d)) {
			setImplementationParameterData("b1d", b1dCtrVal);
		}else {
			setImplementationParameterData("b1d", new TNumeric(cp_b1d));
		}
		if(Double.isNaN(cp_a0d)) {
			setImplementationParameterData("a0d", a0dCtrVal);
		}else {
			setImplementationParameterData("a0d", new TNumeric(cp_a0d));
		}
		if(Double.isNaN(cp_initHandling)) {
			setImplementationParameterData("initHandling", initHandlingCtrVal);
		}else {
			setImplementationParameterData("initHandling", new TNumeric(cp_initHandling));
		}
		
	}

	/**
	 * Recovers the mask gains from the stored coefficients, using a Ts recomputed from the current
	 * ts_fact and model sample time, so the result matches the forward conversion only if neither
	 * has changed since then.
	 */
	@Override
	public void convertImplementationToMask() throws Exception {

		//read mask parameter construct from mask
		MaskDouble KpMaskVal = (MaskDouble) getMaskParameter("Kp").getMaskDataType();
		TNumeric KpMaskData = (TNumeric) KpMaskVal.getData();
		double mp_Kp = Double.NaN;
		MaskDouble KiMaskVal = (MaskDouble) getMaskParameter("Ki").getMaskDataType();
		TNumeric KiMaskData = (TNumeric) KiMaskVal.getData();
		double mp_Ki = Double.NaN;
		MaskDouble KdMaskVal = (MaskDouble) getMaskParameter("Kd").getMaskDataType();
		TNumeric KdMaskData = (TNumeric) KdMaskVal.getData();
		double mp_Kd = Double.NaN;
		MaskDouble fcMaskVal = (MaskDouble) getMaskParameter("fc").getMaskDataType();
		TNumeric fcMaskData = (TNumeric) fcMaskVal.getData();
		double mp_fc = Double.NaN;
		MaskComboBox initHandlingMaskVal = (MaskComboBox) getMaskParameter("initHandling").getMaskDataType();
		TString initHandlingMaskData = (TString) initHandlingMaskVal.getData();
		String mp_initHandling = null;
		MaskDouble ts_factMaskVal = (MaskDouble) getMaskParameter("ts_fact").getMaskDataType();
		TNumeric ts_factMaskData = (TNumeric) ts_factMaskVal.getData();
		double mp_ts_fact = ts_factMaskData.getReal(0,0);
		//read converted parameter from implementation
		TNumeric b0CtrVal = (TNumeric) getImplementationParameterData("b0");
		double cp_b0 = b0CtrVal.getReal(0,0);
		TNumeric b1CtrVal = (TNumeric) getImplementationParameterData("b1");
		double  cp_b1  = b1CtrVal.getReal(0,0);
		TNumeric b0dCtrVal = (TNumeric) getImplementationParameterData("b0d");
		double  cp_b0d  = b0dCtrVal.getReal(0,0);
		TNumeric b1dCtrVal = (TNumeric) getImplementationParameterData("b1d");
		double  cp_b1d  = b1dCtrVal.getReal(0,0);
		TNumeric a0dCtrVal = (TNumeric) getImplementationParameterData("a0d");
		double  cp_a0d  = a0dCtrVal.getReal(0,0);
		TNumeric initHandlingCtrVal = (TNumeric) getImplementationParameterData("initHandling");
		double  cp_initHandling  = initHandlingCtrVal.getReal(0,0);
		//check validity of parameter
		if (Math.rint(mp_ts_fact) != mp_ts_fact) {//check sample time factor
			throw new Exception("Sample time factor must be a whole number");
		} else if(mp_ts_fact < 1 || mp_ts_fact > 65535) {
			throw new Exception("Sample time factor must be at least 1 and at most 65535");
		}
		double bp_ts = mp_ts_fact * getDedicatedBlock().getModel().getSampleTime();
		
		if (bp_ts <= 0) {
			throw new Exception("Block sample time must be greater than zero");
		}
		double Ts = 0;

		//if parameter can be converted then use them
		double b0 = cp_b0;
		double b1 = cp_b1;
		double b0d = cp_b0d;
		double a0d = cp_a0d;
		int ts_fact = Double.valueOf(ts_factMaskVal.getValue()).intValue();
		
		 Ts = ts_fact * getDedicatedBlock().getModel().getSampleTime();
		//main algorithm
		
		double Ki = b0 / Ts;
		double Kp = b1;
		// Inverts a0d = -exp(-wc*Ts): a0d = -0.5335 with Ts = 0.001 gives wc = 628.3, which is fc
		// of about 100. -a0d must be positive; a0d = 0 makes wc infinite, and a positive a0d gives
		// NaN.
		double wc = -Math.log(-a0d) / Ts;
		// Kd comes from b0d alone since b0d = -Kd*wc; a0d = -1 gives wc = 0, where Kd cannot be
		// recovered, so the current mask value is kept.
		double Kd = (wc == 0) ? KdMaskData.getReal(0,0) : -b0d / wc ;
		 
		//set converted parameter
		KpMaskData.setReal(0,0,Kp);
		KiMaskData.setReal(0,0,Ki);
		KdMaskData.setReal(0,0,Kd);
		fcMaskData.setReal(0,0,wc/ (2 * Math.PI));
		// use computed mask data unless a direct mask value is set
		if(Double.isNaN(mp_Kp)) {
			getMaskParameter("Kp").setValue(KpMaskData.toFullString());
		} else {
			getMaskParameter("Kp").setValue(new TNumeric(mp_Kp).toFullString());
		}
		if(Double.isNaN(mp_Ki)) {
			getMaskParameter("Ki").setValue(KiMaskData.toFullString());
		} else {
			getMaskParameter("Ki").setValue( new TNumeric(mp_Ki).toFullString());
		}
		if(Double.isNaN(mp_Kd)) {
			getMaskParameter("Kd").setValue(KdMaskData.toFullString());
		} else {
			getMaskParameter("Kd").setValue(new TNumeric(mp_Kd).toFullString());
		}
		if(Double.isNaN(mp_fc)) {
			getMaskParameter("fc").setValue(fcMaskData.toFullString());
		} else {
			getMaskParameter("fc").setValue(new TNumeric(mp_fc).toFullString());
		}
		// The combo box receives the string it already holds, so the stored initHandling code does
		// not change the mask here.
		if(mp_initHandling == null) {
			getMaskParameter("initHandling").setValue(initHandlingMaskData.getString());
		} else {
			getMaskParameter("initHandling").setValue(mp_initHandling);;
		}
		
	}

}
