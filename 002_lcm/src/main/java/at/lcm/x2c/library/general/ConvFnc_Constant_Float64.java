/*
 * Moves one constant between the mask parameter "Value" and the implementation parameter "K" as a
 * plain double, unchanged in both directions. The mask-to-implementation step writes the parsed
 * mask value into element (0,0) of K. The reverse step copies K into the mask data and sets the
 * mask value to its full text form.
 */
package at.lcm.x2c.library.general;

import at.lcm.bu21.general.dtypes.TNumeric;
import at.lcm.x2c.core.structure.JavaConversionFunction;
import at.lcm.x2c.core.structure.MaskDouble;

public class ConvFnc_Constant_Float64 extends JavaConversionFunction {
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
		
		double K = Double.valueOf(maskParamValue.getValue());
		// Nothing is rounded or clamped, so any double from the mask, including very large or tiny
		// values, reaches K as it is.
		paramK.setReal(0, 0, K);
		
		// With constK left as NaN, paramK is stored; giving constK a number fixes K to it for
		// every conversion.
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
		
		double constValue = Double.NaN;

		TNumeric bfImplParam     = getImplementationParameterData("K");
		bfImplParam.getReal(0, 0);
		
		double K = bfImplParam.getReal(0, 0);
		bfMaskData.setReal(0, 0, K);
		
		// Because constValue stays NaN, the mask text always comes from K.
		if (Double.isNaN(constValue)) {
			getMaskParameter("Value").setValue(
					bfMaskData.toFullString());
		} else {
			getMaskParameter("Value").setValue(
					new TNumeric(constValue).toFullString());
		}
	}
}
