/*
 * Copies one constant between the mask parameter "Value" and the implementation parameter "K"
 * without changing it. convertMaskToImplementation reads the mask value as a double and writes it
 * into element (0,0) of K. convertImplementationToMask reads K back and stores its full text form
 * as the mask value. In each direction a local that starts as NaN chooses between the converted
 * value and a fixed replacement.
 */
package at.lcm.x2c.library.general;

import at.lcm.bu21.general.dtypes.TNumeric;
import at.lcm.x2c.core.structure.JavaConversionFunction;
import at.lcm.x2c.core.structure.MaskDouble;

public class ConvFnc_Constant_Float32 extends JavaConversionFunction {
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
		// The value is stored as read, with no rounding or range limit, so a mask value of 0.1
		// gives K = 0.1.
		paramK.setReal(0, 0, K);
		
		// constK is still NaN here, so the converted paramK is stored; a finite constK would make
		// every call store that number whatever the mask holds.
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
		bfMaskData.setReal(0, 0, K);
		
		// The same NaN rule applies in reverse: while constValue is NaN, the mask shows the value
		// copied from K.
		if (Double.isNaN(constValue)) {
			getMaskParameter("Value").setValue(
					bfMaskData.toFullString());
		} else {
			getMaskParameter("Value").setValue(
					new TNumeric(constValue).toFullString());
		}
	}
}
