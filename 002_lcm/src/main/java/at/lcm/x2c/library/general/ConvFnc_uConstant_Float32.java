package at.lcm.x2c.library.general;

import at.lcm.bu21.general.dtypes.TNumeric;
import at.lcm.x2c.core.structure.JavaConversionFunction;
import at.lcm.x2c.core.structure.MaskDouble;

/**
 * Maps Value to a single precision constant K, clamped to the range of Float32, and back.
 */
public class ConvFnc_uConstant_Float32 extends JavaConversionFunction {

	private static final long serialVersionUID = 1L;

	public ConvFnc_uConstant_Float32() {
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

		// Limit the value to the range of Float32
		if (K > Float.MAX_VALUE)
			K = Float.MAX_VALUE;
		else if (K < -Float.MAX_VALUE)
			K = -Float.MAX_VALUE;
		
		// After clamping, an input of 4.0e39 is stored as the largest Float32; NaN passes both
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
		
		// The clamped value is written back, so a mask value outside the range of Float32 reads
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
