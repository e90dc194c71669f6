/*
 * Converts between the PI block's mask parameters (Kp, Ki, sample time factor, init handling) and
 * its 32-bit fixed-point implementation parameters. In the forward direction it validates the
 * sample time factor, forms b0 = Ki*Ts and b1 = Kp, lets QFormat choose a Q format for each, and
 * stores the scaled integers with their formats as b0, b1, sfrb0 and sfrb1. The reverse direction
 * converts those integers back to reals with the stored formats and solves for Ki = b0/Ts and Kp =
 * b1. Ts is the sample time factor times the model sample time in both methods, so the gains
 * survive a round trip apart from quantization.
 */
package at.lcm.x2c.library.control;

import at.lcm.bu21.general.dtypes.TNumeric;
import at.lcm.bu21.general.dtypes.TString;
import at.lcm.x2c.core.structure.JavaConversionFunction;
import at.lcm.x2c.core.structure.MaskComboBox;
import at.lcm.x2c.core.structure.MaskDouble;
import at.lcm.x2c.utils.QFormat;

public class ConvFnc_PI_FiP32 extends JavaConversionFunction {
	private static final long serialVersionUID = 1L;

	/**
	 * Writes the implementation parameters from the mask values; the validation throws before any
	 * parameter is touched.
	 */
	public void convertMaskToImplementation() throws Exception {
		//MaskParameter
		MaskDouble KpMaskVal = (MaskDouble) getMaskParameter("Kp").getMaskDataType();
		TNumeric KpMaskData = (TNumeric) KpMaskVal.getData();
		double mp_Kp = KpMaskData.getReal(0,0);
		
		MaskDouble KiMaskVal = (MaskDouble) getMaskParameter("Ki").getMaskDataType();
		TNumeric KiMaskData = (TNumeric) KiMaskVal.getData();
		double mp_Ki = KiMaskData.getReal(0,0);

		MaskComboBox initHandlingMaskVal = (MaskComboBox)getMaskParameter("initHandling").getMaskDataType();
		TString initHandlingMaskData = (TString)initHandlingMaskVal.getData();
		String mp_initHandling = initHandlingMaskData.getString();

		MaskDouble ts_factMaskVal = (MaskDouble) getMaskParameter("ts_fact").getMaskDataType();
		TNumeric ts_factMaskData = (TNumeric) ts_factMaskVal.getData();
		double mp_ts_fact = ts_factMaskData.getReal(0,0);

		
		//CtrParameter
		TNumeric b0CtrVal = getImplementationParameterData("b0");
		double cp_b0 = Double.NaN;
		TNumeric b1CtrVal = getImplementationParameterData("b1");
		double cp_b1 = Double.NaN;
		TNumeric sfrb0CtrVal = getImplementationParameterData("sfrb0");
		double cp_sfrb0 = Double.NaN;
		TNumeric sfrb1CtrVal = getImplementationParameterData("sfrb1");
		double cp_sfrb1 = Double.NaN;
		TNumeric initHandlingCtrVal = getImplementationParameterData("initHandling");
		double cp_initHandling = Double.NaN;
		
		// Values such as 1.5, 0 or 65536 for the factor are rejected; only whole numbers from 1 to
		// 65535 pass.
		if ( Math.rint(mp_ts_fact) != mp_ts_fact)
			throw new Exception("Sample time factor must be a whole number");
		else if ((mp_ts_fact<1)||(mp_ts_fact>65535))
			throw new Exception("Sample time factor must be at least 1 and at most 65535");
		// Because the factor is at least 1 here, a non-positive result can only come from the
		// model sample time, which is rejected.
		double bp_ts = mp_ts_fact*getDedicatedBlock().getModel().getSampleTime(); //in Sec
		if(bp_ts<=0)
			throw new Exception("Block sample time must be greater than zero");
		
		double Ts = 0, b0 = 0, b1 = 0;
		double Kp, Ki;
		int ts_fact=1;
		final int BITS = 32;
		
		
		Kp = new Double(KpMaskVal.getValue());
		Ki = new Double(KiMaskVal.getValue());
		// The factor used for Ts is read from the mask's value text and truncated to int,
		// separately from the value checked above.
		ts_fact = new Double(ts_factMaskVal.getValue()).intValue();			//in Samples
		if(ts_fact<=0)
			ts_fact=1;
		
		// This stores 0.0 for integral initialization and 1.0 for output initialization; unmatched
		// combo text keeps the previous stored number.
		if(initHandlingMaskVal.getValue().equals("initialize integral"))
			initHandlingCtrVal.setReal(0, 0, 0.0);
		else if (initHandlingMaskVal.getValue().equals("initialize output"))
			initHandlingCtrVal.setReal(0, 0, 1.0);

		// Example: a model sample time of 100e-6 s and a factor of 1 give Ts = 100e-6 s, so Ki = 5
		// gives b0 = 0.0005 and Kp = 0.8 gives b1 = 0.8.
		Ts = ts_fact*getDedicatedBlock().getModel().getSampleTime();
		b0 = Ki*Ts;
		b1 = Kp;
		
		// b0 and b1 are given separate 32-bit Q formats, so each keeps as much resolution as its
		// own magnitude allows.
		sfrb0CtrVal.setReal(0, 0, new Double(QFormat.getQFormat(b0, BITS, true)));
		sfrb1CtrVal.setReal(0, 0, new Double(QFormat.getQFormat(b1, BITS, true)));

		// This depends on the formats above, because the quantization reads sfrb0 and sfrb1 back
		// to scale each coefficient.
		b0CtrVal.setReal(0, 0, new Double(QFormat.getQValue(b0, (int)sfrb0CtrVal.getReal(0, 0), BITS, true)));
		b1CtrVal.setReal(0, 0, new Double(QFormat.getQValue(b1, (int)sfrb1CtrVal.getReal(0, 0), BITS, true)));

		if(Double.isNaN(cp_b0))
			setImplementationParameterData("b0", b0CtrVal);
		else
			setImplementationParameterData("b0", new TNumeric(cp_b0));
		
		if(Double.isNaN(cp_b1))
			setImplementationParameterData("b1", b1CtrVal);
		else
			setImplementationParameterData("b1", new TNumeric(cp_b1));
		if(Double.isNaN(cp_sfrb0))
			setImplementationParameterData("sfrb0", sfrb0CtrVal);
		else
			setImplementationParameterData("sfrb0", new TNumeric(cp_sfrb0));

		if(Double.isNaN(cp_sfrb1))
			setImplementationParameterData("sfrb1", sfrb1CtrVal);
		else
			setImplementationParameterData("sfrb1", new TNumeric(cp_sfrb1));
		
		if(Double.isNaN(cp_initHandling))
			setImplementationParameterData("initHandling", initHandlingCtrVal);
		else
			setImplementationParameterData("initHandling", new TNumeric(cp_initHandling));
	}

	/**
	 * Recovers Kp and Ki for the mask from the stored fixed-point coefficients, after the same
	 * sample time checks as the forward conversion.
	 */
	@SuppressWarnings("deprecation")
	public void convertImplementationToMask() throws Exception {
		//MaskParameter
		MaskDouble KpMaskVal = (MaskDouble) getMaskParameter("Kp").getMaskDataType();
		TNumeric KpMaskData = (TNumeric) KpMaskVal.getData();
		double mp_Kp = Double.NaN;
		
		MaskDouble KiMaskVal = (MaskDouble) getMaskParameter("Ki").getMaskDataType();
		TNumeric KiMaskData = (TNumeric) KiMaskVal.getData();
		double mp_Ki = Double.NaN;

		MaskComboBox initHandlingMaskVal = (MaskComboBox)getMaskParameter("initHandling").getMaskDataType();
		TString initHandlingMaskData = (TString)initHandlingMaskVal.getData();
		String mp_initHandling = null;

		MaskDouble ts_factMaskVal = (MaskDouble) getMaskParameter("ts_fact").getMaskDataType();
		TNumeric ts_factMaskData = (TNumeric) ts_factMaskVal.getData();
		double mp_ts_fact = ts_factMaskData.getReal(0,0);

		
		//CtrParameter
		TNumeric b0CtrVal = getImplementationParameterData("b0");
		double cp_b0 = b0CtrVal.getReal(0,0);
		
		TNumeric b1CtrVal = getImplementationParameterData("b1");
		double cp_b1 = b1CtrVal.getReal(0,0);
		
		TNumeric sfrb0CtrVal = getImplementationParameterData("sfrb0");
		double cp_sfrb0 = sfrb0CtrVal.getReal(0,0);
		
		TNumeric sfrb1CtrVal = getImplementationParameterData("sfrb1");
		double cp_sfrb1 = sfrb1CtrVal.getReal(0,0);
		
		TNumeric initHandlingCtrVal = getImplementationParameterData("initHandling");
		double cp_initHandling = initHandlingCtrVal.getReal(0, 0);
		
		if ( Math.rint(mp_ts_fact) != mp_ts_fact)
			throw new Exception("Sample time factor must be a whole number");
		else if ((mp_ts_fact<1)||(mp_ts_fact>65535))
			throw new Exception("Sample time factor must be at least 1 and at most 65535");
		double bp_ts = mp_ts_fact*getDedicatedBlock().getModel().getSampleTime(); //in Sec
		if(bp_ts<=0)
			throw new Exception("Block sample time must be greater than zero");
		
		double Ts = 0, b0 = 0, b1 = 0;
		double Kp, Ki;
		int ts_fact;
		final int BITS = 32;
		
		
		b0 = cp_b0;
		b1 = cp_b1;
		// The stored formats are doubles and are cast to int before being passed to QFormat.
		int sfr0 = (int)sfrb0CtrVal.getReal(0, 0);
		int sfr1 = (int)sfrb1CtrVal.getReal(0, 0);
		
		
		// The stored integers are truncated to long and rescaled with their own format, reversing
		// getQValue apart from rounding.
		b0 = QFormat.getDecValue((long)b0, sfr0, BITS, true);
		b1 = QFormat.getDecValue((long)b1, sfr1, BITS, true);
		
		ts_fact = new Double(ts_factMaskVal.getValue()).intValue();				//in Samples
		Ts = ts_fact*getDedicatedBlock().getModel().getSampleTime();
		// Dividing by Ts reverses b0 = Ki*Ts, so b0 = 0.0005 with Ts = 100e-6 s gives Ki = 5; a
		// changed sample time factor or model sample time changes the recovered Ki.
		Ki = b0/Ts;
		Kp = b1;

		
		KpMaskData.setReal(0, 0, Kp);
		KiMaskData.setReal(0, 0, Ki);
		
		// mp_Kp and mp_Ki are NaN, so the freshly computed gains are what the mask receives.
		if(Double.isNaN(mp_Kp))
			getMaskParameter("Kp").setValue(KpMaskData.toFullString());
		else
			getMaskParameter("Kp").setValue(new TNumeric(mp_Kp).toFullString());
		
		if(Double.isNaN(mp_Ki))
			getMaskParameter("Ki").setValue(KiMaskData.toFullString());
		else
			getMaskParameter("Ki").setValue(new TNumeric(mp_Ki).toFullString());
		
		// initHandling on the mask keeps its present combo text and is not derived from the stored
		// number.
		if(mp_initHandling==null)
			getMaskParameter("initHandling").setValue(initHandlingMaskData.getString());
		else
			getMaskParameter("initHandling").setValue(mp_initHandling);
	}


}
