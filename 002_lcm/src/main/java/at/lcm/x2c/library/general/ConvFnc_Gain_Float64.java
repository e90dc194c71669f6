/*
 * Copies one gain value between the block's mask parameter Gain and its implementation parameter
 * V, in both directions, with no scaling.
 */
package at.lcm.x2c.library.general;

import at.lcm.bu21.general.dtypes.TNumeric;
import at.lcm.x2c.core.structure.JavaConversionFunction;
import at.lcm.x2c.core.structure.MaskDouble;

public class ConvFnc_Gain_Float64 extends JavaConversionFunction {
	
	private static final long serialVersionUID = 1L;

	/**
	 * Parses the mask's text with Double.valueOf, so text that is not a number throws
	 * NumberFormatException out of this method; a mask of 2.5 puts 2.5 into element (0,0) of V.
	 */
	@Override
	public void convertMaskToImplementation() throws Exception {
		// C-parameters
		double cp_V = Double.NaN;

		// M-parameters
		MaskDouble GainMaskVal = (MaskDouble) getMaskParameter("Gain").getMaskDataType();
		TNumeric GainMaskData = (TNumeric) GainMaskVal.getData();
		double Gain = GainMaskData.getReal(0,0);

		// C-calculation
		TNumeric VCtrVal = getImplementationParameterData("V");

		// --- BEGIN: USER EDITABLE ---
		 double V = Double.valueOf(GainMaskVal.getValue());
		 VCtrVal.setReal(0, 0, V);
		// --- END: USER EDITABLE ---
		
		// Write C-calculation
		if(Double.isNaN(cp_V)){
			setImplementationParameterData("V", VCtrVal);
		}else{
			setImplementationParameterData("V", new TNumeric(cp_V));
		}
	}

	/**
	 * Reads element (0,0) of V, stores it in the mask's numeric data, then sets the mask text from
	 * toFullString of that data; a V of 2.5 gives a mask of 2.5 again.
	 */
	@Override
	public void convertImplementationToMask() throws Exception {
		// M-parameters
		MaskDouble GainMaskVal = (MaskDouble) getMaskParameter("Gain").getMaskDataType();
		TNumeric GainMaskData = (TNumeric) GainMaskVal.getData();
		
		// C-parameters
		double mp_Gain = Double.NaN;

		// C-calculation
		TNumeric VCtrVal = getImplementationParameterData("V");
		double V = VCtrVal.getReal(0,0);

		// --- BEGIN: USER EDITABLE ---
		 double Gain = VCtrVal.getReal(0,0);
		 GainMaskData.setReal(0, 0, Gain);
		// --- END: USER EDITABLE ---
		
		// Write C-calculation
		if(Double.isNaN(mp_Gain)){
			getMaskParameter("Gain").setValue(GainMaskData.toFullString());
		}else{
			getMaskParameter("Gain").setValue(new TNumeric(mp_Gain).toFullString());
		}
	}
}
