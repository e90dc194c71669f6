package at.lcm.x2c.library.general;

import at.lcm.bu21.general.dtypes.TNumeric;
import at.lcm.x2c.core.structure.JavaConversionFunction;
import at.lcm.x2c.core.structure.MaskDouble;

/***********************************************************************
* Constant-Block:  Quantize constant value K to implementation format. *
***********************************************************************/
public class ConvFnc_Constant_Bool extends JavaConversionFunction {

    private static final long serialVersionUID = 1L;

	/**
	 * Maps the mask value to a boolean constant K, stored as 0.0 or 1.0.
	 */
	@Override
	public void convertMaskToImplementation() throws Exception {
		
		MaskDouble ValueMaskVal = (MaskDouble) getMaskParameter("Value").getMaskDataType();
		TNumeric ValueMaskData = (TNumeric) ValueMaskVal.getData();
		ValueMaskData.getReal(0,0);
		
		TNumeric KCtrVal = (TNumeric) this.getImplementationParameterData("K");
		double cp_K = Double.NaN;

		double K = Double.valueOf(ValueMaskVal.getValue());
		
		// Any nonzero value becomes 1, including negative numbers and NaN. -0.0 equals 0.0 here
		// and becomes 0.
		if (K == 0.0) {
			KCtrVal.setReal(0, 0, 0.0);
		} else {
			KCtrVal.setReal(0, 0, 1.0);
		}

		// a non-NaN cp_ value replaces the converted parameter
		if (!Double.isNaN(cp_K)) { 
			setImplementationParameterData("K", new TNumeric(cp_K));
		} else {
			setImplementationParameterData("K", KCtrVal);
		}

		
	}

	/**
	 * Writes K back to the mask unchanged.
	 */
	@Override
	public void convertImplementationToMask() throws Exception {
		
		MaskDouble ValueMaskVal = (MaskDouble) getMaskParameter("Value").getMaskDataType();
		TNumeric ValueMaskData = (TNumeric) ValueMaskVal.getData();
		double mp_Value = Double.NaN;

		TNumeric KCtrVal = (TNumeric) this.getImplementationParameterData("K");
		KCtrVal.getReal(0,0);

		double K = KCtrVal.getReal(0,0);

		// The original mask number is lost in a round trip, so a mask value of 5 comes back as 1.
		ValueMaskData.setReal(0,0,K);

		// a non-NaN mp_ value replaces the converted mask value
		if (!Double.isNaN(mp_Value)) getMaskParameter("Value").setValue(new TNumeric(mp_Value).toFullString());
		else getMaskParameter("Value").setValue(ValueMaskData.toFullString());
		
	}

}
