/*
 * Converts a constant between the mask parameter "Value" and the implementation parameter "K" for
 * a signed 16-bit integer. Going to the implementation, the mask value is rounded to a whole
 * number and clamped to plus or minus 32767. Going back, K is copied into the mask text unchanged.
 */
package at.lcm.x2c.library.general;

import at.lcm.bu21.general.dtypes.TNumeric;
import at.lcm.x2c.core.structure.JavaConversionFunction;
import at.lcm.x2c.core.structure.MaskDouble;

public class ConvFnc_Constant_Int16 extends JavaConversionFunction {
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
		final int        BITS       = 16;
		
        // With BITS = 16 this is 2^15 - 1 = 32767.
        double INTMAX = Math.pow(2, (BITS-1)) -1;
        // Rounding the magnitude and restoring the sign afterwards rounds halves away from zero:
        // -2.5 becomes 3, then -3, while Math.round(-2.5) alone gives -2. A NaN mask value rounds
        // to 0 and stays 0.
        double K = Math.round(Math.abs(Double.valueOf(maskParamValue.getValue())));
        if (Double.valueOf(maskParamValue.getValue()) < 0) {
            K = -K;
        }
        // The clamp is symmetric, so 40000 becomes 32767 and -40000 becomes -32767; -32768 is
        // never produced.
        if (K > INTMAX) {
            K = INTMAX;
        } else if (K < -INTMAX) {
            K = -INTMAX;
        }
		paramK.setReal(0, 0, K);
		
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
		
		double K = bfImplParam.getReal(0, 0);
		// K is copied back without scaling, so an integer K shows in the mask as that same
		// integer.
		bfMaskData.setReal(0, 0, K);
		
		if (Double.isNaN(constValue)) {
			getMaskParameter("Value").setValue(
					bfMaskData.toFullString());
		} else {
			getMaskParameter("Value").setValue(
					new TNumeric(constValue).toFullString());
		}
	}
}
