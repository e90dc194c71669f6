/*
 * Converts a PI controller's mask gains into two coefficients, b0 = Ki*Ts and b1 = Kp, stored as
 * plain reals, and converts them back into Kp and Ki. Both directions first validate the sample
 * time factor and the block sample time. They then compute Ts as ts_fact times the model's base
 * sample time, so changing either one changes b0 and the recovered Ki. No quantization or shift
 * factors are used: apart from the multiply and divide by Ts, the coefficients pass through
 * unchanged.
 */
package at.lcm.x2c.library.control;

import at.lcm.bu21.general.dtypes.TNumeric;
import at.lcm.bu21.general.dtypes.TString;
import at.lcm.x2c.core.structure.JavaConversionFunction;
import at.lcm.x2c.core.structure.MaskComboBox;
import at.lcm.x2c.core.structure.MaskDouble;

/**
 * Keeps no fields beyond the serialization version; everything it computes goes back into the
 * dedicated block's mask or implementation parameters.
 */
public class ConvFnc_PI_Float32 extends JavaConversionFunction {
	
	private static final long serialVersionUID = 1L;

	/**
	 * Reads Kp, Ki, ts_fact and the init-handling choice, checks ts_fact and the sample time, and
	 * then writes b0, b1 and the initHandling code. Any failed check throws before a parameter
	 * value is changed.
	 */
	public void convertMaskToImplementation() throws Exception {
		// Get mask parameter
		MaskDouble KpMaskVal = (MaskDouble) getMaskParameter("Kp").getMaskDataType();
		TNumeric KpMaskData =  (TNumeric) KpMaskVal.getData();
		double mp_Kp = KpMaskData.getReal(0, 0);
		MaskDouble KiMaskVal = (MaskDouble) getMaskParameter("Ki").getMaskDataType();
		TNumeric KiMaskData =  (TNumeric) KiMaskVal.getData();
		double mp_Ki = KiMaskData.getReal(0, 0);
		MaskComboBox initHandlingMaskVal = (MaskComboBox) getMaskParameter("initHandling").getMaskDataType();
		TString initHandlingMaskData =  (TString) initHandlingMaskVal.getData();
		String mp_initHandling = initHandlingMaskData.getString();
		MaskDouble ts_factMaskVal = (MaskDouble) getMaskParameter("ts_fact").getMaskDataType();
		TNumeric ts_factMaskData =  (TNumeric) ts_factMaskVal.getData();
		double mp_ts_fact = ts_factMaskData.getReal(0, 0);
		// cp_X are set to NaN to check later if they were set
		TNumeric b0CtrVal = getImplementationParameterData("b0");
		double cp_b0 = Double.NaN;
		TNumeric b1CtrVal = getImplementationParameterData("b1");
		double cp_b1 = Double.NaN;
		TNumeric initHandlingCtrVal = getImplementationParameterData("initHandling");
		double cp_initHandling = Double.NaN;
		
		// check if ts_fact is a whole number
		if (Math.rint(mp_ts_fact) != mp_ts_fact) {
			// A non-integral factor such as 3.7 is rejected because Math.rint returns 4.0, which
			// is not equal to it.
			throw new Exception("Sample time factor must be a whole number");
		}
		// check if ts_fact is between 1 and 0xFFFF
		if (mp_ts_fact < 1 || mp_ts_fact > 65535) {
			throw new Exception("Sample time factor must be at least 1 and at most 65535");
		}
		// get block sample time
		double bp_ts = mp_ts_fact * getDedicatedBlock().getModel().getSampleTime(); 
		// With ts_fact already at least 1, only a zero or negative model sample time reaches this
		// throw.
		if (bp_ts <= 0) {
			throw new Exception("Block sample time must be greater than zero");
		}
		
		//////////////////////////////////////////////////////////////
		///////////////////////CALCULATION////////////////////////////
		//////////////////////////////////////////////////////////////
		
		// Initialization
		double Ts = 0;
		
		/*********************Mask parameter**************************/
		double Kp = Double.valueOf(KpMaskVal.getValue());
		// The gains are re-parsed from the mask's string values; the mp_ doubles above are not
		// used in the calculation.
		double Ki = Double.valueOf(KiMaskVal.getValue());
		int ts_fact = Double.valueOf(ts_factMaskVal.getValue()).intValue();
		
		/********************ts control**************************/
		if(ts_fact <= 0) { ts_fact = 1; }
		
		/*****************Initialize handling control**********************/
		if(initHandlingMaskVal.getValue().equals("initialize integral")) 
		{initHandlingCtrVal.setReal( 0, 0, 0.0);}
		else if(initHandlingMaskVal.getValue().equals("initialize output")) 
		{initHandlingCtrVal.setReal( 0, 0, 1.0);}
		
		/******************Main Calculation******************************/
		Ts = ts_fact * getDedicatedBlock().getModel().getSampleTime();

		// Example: Ki = 20, a base sample time of 0.0001 and ts_fact = 10 give Ts = 0.001 and b0 =
		// 0.02, while b1 = Kp.
		double b0 = Ki *Ts;
		double b1 = Kp;
		
		b0CtrVal.setReal(0, 0, b0); //real
		// The values are stored at full double precision here; the comment marks them as
		// real-valued rather than fixed-point.
		b1CtrVal.setReal(0, 0, b1); //real
		
		//////////////////////////////////////////////////////////////
		//////////////////<end calculation>///////////////////////////
		//////////////////////////////////////////////////////////////
		
		
		// Set implementation parameters
		if (Double.isNaN(cp_b0)) setImplementationParameterData("b0", b0CtrVal);
		else setImplementationParameterData("b0", new TNumeric(cp_b0)); 
		// The cp_ values are still NaN, so each test takes its first branch and writes the objects
		// updated above.
		if (Double.isNaN(cp_b1)) setImplementationParameterData("b1", b1CtrVal);
		else setImplementationParameterData("b1", new TNumeric(cp_b1)); 
		if (Double.isNaN(cp_initHandling)) setImplementationParameterData("initHandling", initHandlingCtrVal);
		else setImplementationParameterData("initHandling", new TNumeric(cp_initHandling)); 
	}

	/**
	 * Recovers Kp = b1 and Ki = b0 / Ts from the stored coefficients, applying the same ts_fact
	 * and sample-time checks as the forward direction.
	 */
	public void convertImplementationToMask() throws Exception {
		// Get mask parameter
		MaskDouble KpMaskVal = (MaskDouble) getMaskParameter("Kp").getMaskDataType();
		TNumeric KpMaskData =  (TNumeric) KpMaskVal.getData();
		double mp_Kp = Double.NaN;
		MaskDouble KiMaskVal = (MaskDouble) getMaskParameter("Ki").getMaskDataType();
		TNumeric KiMaskData =  (TNumeric) KiMaskVal.getData();
		double mp_Ki = Double.NaN;
		MaskComboBox initHandlingMaskVal = (MaskComboBox) getMaskParameter("initHandling").getMaskDataType();
		TString initHandlingMaskData =  (TString) initHandlingMaskVal.getData();
		String mp_initHandling = null;
		MaskDouble ts_factMaskVal = (MaskDouble) getMaskParameter("ts_fact").getMaskDataType();
		TNumeric ts_factMaskData =  (TNumeric) ts_factMaskVal.getData();
		double mp_ts_fact = ts_factMaskData.getReal(0, 0);
		// get Implementation parameters
		TNumeric b0CtrVal = getImplementationParameterData("b0");
		double b0 = b0CtrVal.getReal(0, 0);
		TNumeric b1CtrVal = getImplementationParameterData("b1");
		double b1 = b1CtrVal.getReal(0, 0);
		TNumeric initHandlingCtrVal = getImplementationParameterData("initHandling");
		double cp_initHandling = initHandlingCtrVal.getReal(0, 0);
		
		// check if ts_fact is a whole number
		if (Math.rint(mp_ts_fact) != mp_ts_fact) {
			throw new Exception("Sample time factor must be a whole number");
		}
		// check if ts_fact is between 1 and 0xFFFF
		if (mp_ts_fact < 1 || mp_ts_fact > 65535) {
			throw new Exception("Sample time factor must be at least 1 and at most 65535");
		}
		// get block sample time
		double bp_ts = mp_ts_fact * getDedicatedBlock().getModel().getSampleTime(); 
		if (bp_ts <= 0) {
			throw new Exception("Block sample time must be greater than zero");
		}
		
		//////////////////////////////////////////////////////////////
		///////////////////////CALCULATION////////////////////////////
		//////////////////////////////////////////////////////////////
		
		
		double Ts = 0;
		
		/**************
		ts-fact control
		***************/
		int ts_fact = Double.valueOf(ts_factMaskVal.getValue()).intValue();
		
		
		/*******************Main Calculation************************/
		Ts = ts_fact * getDedicatedBlock().getModel().getSampleTime();
		
		//Mask value calculation 
		double Ki = b0/Ts;
		// Example: b0 = 0.02 and Ts = 0.001 give Ki = 20, which is exactly the inverse of the
		// forward step. With no quantization, the only difference can come from floating-point
		// rounding.
		double Kp = b1;

		//////////////////////////////////////////////////////////////
		//////////////////</end calculation>//////////////////////////
		//////////////////////////////////////////////////////////////
		
		//Set mask parameters
		KpMaskData.setReal(0, 0, Kp);
		// The mask's TNumeric data is updated before the setValue calls below turn it into
		// strings.
		KiMaskData.setReal(0, 0, Ki);	 
		// set masks
		if (Double.isNaN(mp_Kp)) getMaskParameter("Kp").setValue(KpMaskData.toFullString());
		 else getMaskParameter("Kp").setValue(new TNumeric(mp_Kp).toFullString()); 
		// mp_Kp and mp_Ki are NaN as initialized, so the computed data is the value written.
		if (Double.isNaN(mp_Ki)) getMaskParameter("Ki").setValue(KiMaskData.toFullString());
		 else getMaskParameter("Ki").setValue(new TNumeric(mp_Ki).toFullString()); 
		// mp_initHandling is null, so the combo box keeps its current string and the stored
		// initHandling code is not mapped back.
		if (mp_initHandling == null) getMaskParameter("initHandling").setValue(initHandlingMaskData.getString());
		 else getMaskParameter("initHandling").setValue(mp_initHandling); 
		 

	}
	
}
