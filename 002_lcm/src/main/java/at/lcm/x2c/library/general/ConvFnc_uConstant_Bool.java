/*
 * Maps the mask entry Value onto a boolean constant K stored as 0 or 1, and writes K back into the
 * mask when converting the other way.
 */
package at.lcm.x2c.library.general;

import at.lcm.bu21.general.dtypes.TNumeric;
import at.lcm.x2c.core.structure.JavaConversionFunction;
import at.lcm.x2c.core.structure.MaskDouble;

public class ConvFnc_uConstant_Bool extends JavaConversionFunction {

	private static final long serialVersionUID = 1L;

	public ConvFnc_uConstant_Bool() {
		
	}

	@Override
	public void convertMaskToImplementation() throws Exception {
		
		// Mask parameters fetched
		MaskDouble ValueMaskVal = (MaskDouble) getMaskParameter("Value")
				.getMaskDataType();
		TNumeric ValueMaskData = (TNumeric) ValueMaskVal.getData();
		double mp_Value = ValueMaskData.getReal(0, 0);

		double cp_K = Double.NaN;		// Implementation parameters fetched
		TNumeric KCtrVal = getImplementationParameterData("K");

		// The constant is parsed from the mask value text, not taken from ValueMaskData.
		double K = Double.valueOf(ValueMaskVal.getValue());
		
		// Only an exact zero gives 0. Any other number, such as 0.5 or -3, gives 1, and NaN also
		// gives 1 because it never equals zero.
		if (K == 0){
			KCtrVal.setReal(0, 0, 0);
		}
		else{
			KCtrVal.setReal(0, 0, 1);
		}

		if (Double.isNaN(cp_K)) { 
			setImplementationParameterData("K", KCtrVal); 
		} else { 
			setImplementationParameterData("K", new TNumeric(cp_K)); 
		}
		
	}

	@Override
	public void convertImplementationToMask() throws Exception {
		// Mask parameters fetched
		MaskDouble ValueMaskVal = (MaskDouble) getMaskParameter("Value")
				.getMaskDataType();
		TNumeric ValueMaskData = (TNumeric) ValueMaskVal.getData();
		double mp_Value = Double.NaN; // Value not needed for convertImplToMask	
		
		// Implementation parameters fetched (but there are no cp values used in convertImplToMask)
		TNumeric KCtrVal = getImplementationParameterData("K");
		double cp_K = KCtrVal.getReal(0, 0);
		
		// K comes back as stored, so a mask Value of 5 reads back as 1 after a round trip.
		double K = KCtrVal.getReal(0, 0);
		
		ValueMaskData.setReal(0,0,K);
		
		if (Double.isNaN(mp_Value)) {
			getMaskParameter("Value").setValue(ValueMaskData.toFullString());
		} else {
			getMaskParameter("Value").setValue(
					new TNumeric(mp_Value).toFullString());
		}
		
		
	}
	
}
