package at.lcm.x2c.library.general;

import at.lcm.bu21.general.dtypes.TNumeric;
import at.lcm.x2c.core.structure.JavaConversionFunction;
import at.lcm.x2c.core.structure.MaskDouble;

/**
 * Maps Value to a double precision constant K, clamped to the range of Float64, and back.
 */
public class ConvFnc_uConstant_Float64 extends JavaConversionFunction {

	private static final long serialVersionUID = 1L;

	public ConvFnc_uConstant_Float64() {
	}

	@Override
	public void convertMaskToImplementation() throws Exception {

		// Mask parameters fetched
		MaskDouble ValueMaskVal = (MaskDouble) getMaskParameter("Value")
				.getMaskDataType();
		TNumeric ValueMaskData = (TNumeric) ValueMaskVal.getData();
		double mp_Value = ValueMaskData.getReal(0, 0);

		double cp_K = Double.NaN; // Implementation parameters fetched
		TNumeric KCtrVal = getImplementationParameterData("K");
		
		double K = Double.valueOf(ValueMaskVal.getValue());

		// Limit the value to the range of Float64
		if (K > Double.MAX_VALUE)
			K = Double.MAX_VALUE;
		else if (K < -Double.MAX_VALUE)
			K = -Double.MAX_VALUE;
		
		// After clamping, an input of infinity is stored as the largest Float64; NaN passes both
		// comparisons and is stored as NaN.
		KCtrVal.setReal(0,
				0,
				K);

		// cp_K is always NaN, so the clamped K is always stored.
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

		double K = KCtrVal.getReal(0, 0);
		
		// The clamped value is written back, so a mask value outside the range of Float64 reads
		// back as the limit.
		ValueMaskData.setReal(0, 0, K);
		
		if (Double.isNaN(mp_Value)) {
			getMaskParameter("Value").setValue(ValueMaskData.toFullString());
		} else {
			getMaskParameter("Value").setValue(
					new TNumeric(mp_Value).toFullString());
		}
		
	}


}
