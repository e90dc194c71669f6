package at.lcm.x2c.library.general;

import at.lcm.bu21.general.dtypes.TNumeric;
import at.lcm.x2c.core.structure.JavaConversionFunction;
import at.lcm.x2c.core.structure.MaskDouble;
import at.lcm.x2c.utils.QFormat;

/**
 * Converts the "Value" mask parameter to the fixed-point implementation parameter "K" and back.
 * Both directions must pass the same QFormat arguments, or a value changes on a round trip.
 */
public class ConvFnc_Constant_FiP8 extends JavaConversionFunction {
	private static final long serialVersionUID = 1L;

	@Override
	public void convertMaskToImplementation() throws Exception {
		MaskDouble maskParamValue    = (MaskDouble) getMaskParameter("Value").getMaskDataType();
		TNumeric   maskValue         = (TNumeric)   maskParamValue.getData();

		// read real data from mask
		maskValue.getReal(0, 0); 

		TNumeric paramK             = getImplementationParameterData("K");
		// code below: overwrite double NaN value with constant double value here
		double   constK             = Double.NaN;   
		
		// conversion from M-Mask to C-Code 
		final int        BITS       = 8;
		
		double K = Double.valueOf(maskParamValue.getValue());
		// Uses the same arguments (7, 8, true) as the reverse call in convertImplementationToMask.
		// Changing one without the other shifts the value shown in the mask.
		paramK.setReal(0, 0, Double.valueOf(QFormat.getQValue(K, 7, 8, true)));
		
		// While constK stays NaN the computed K is stored; any other number replaces it.
		if (Double.isNaN(constK)) {
			this.setImplementationParameterData("K", paramK);
		} else {
			this.setImplementationParameterData("K", new TNumeric(constK));
		}
	}

	@Override
	public void convertImplementationToMask() throws Exception {

		MaskDouble bfMaskParam = (MaskDouble)getMaskParameter("Value").getMaskDataType();
		TNumeric bfMaskData  = (TNumeric)bfMaskParam.getData();
		// code below: overwrite double NaN value with constant double value here
		double constValue = Double.NaN;

		TNumeric bfImplParam     = getImplementationParameterData("K");
		bfImplParam.getReal(0, 0);
		
		// conversion from C-code to M-mask
		final int        BITS       = 8;
        double K = bfImplParam.getReal(0, 0);
		// The cast truncates K toward zero, so K is expected to hold a whole number.
		bfMaskData.setReal(0, 0, QFormat.getDecValue((long)K, 7, 8, true));
		
		if (Double.isNaN(constValue)) {
			getMaskParameter("Value").setValue(
					bfMaskData.toFullString());
		} else {
			getMaskParameter("Value").setValue(
					new TNumeric(constValue).toFullString());
		}
	}
}
