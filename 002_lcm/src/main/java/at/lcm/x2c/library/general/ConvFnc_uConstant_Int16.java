/*
 * Stores the mask entry Value as a whole-number constant K limited to the symmetric 16-bit range,
 * and copies K back unchanged into the mask on the reverse conversion.
 */
package at.lcm.x2c.library.general;

import at.lcm.bu21.general.dtypes.TNumeric;
import at.lcm.x2c.core.structure.JavaConversionFunction;
import at.lcm.x2c.core.structure.MaskDouble;

public class ConvFnc_uConstant_Int16 extends JavaConversionFunction {

	private static final long serialVersionUID = 1L;

	public ConvFnc_uConstant_Int16() {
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

		final int BITS = 16;

		// 2^15 - 1 = 32767, the largest signed 16-bit value. The lower limit below is its
		// negative, so -32768 is never produced.
		final double INTMAX = Math.pow(2, (BITS - 1)) - 1;

		// Rounding the magnitude and then restoring the sign rounds halves away from zero: -2.5
		// becomes -3, where Math.round(-2.5) alone would give -2. A NaN value becomes 0, since
		// Math.round(NaN) is 0 and NaN is not below zero.
		double K = Math.round(Math.abs(Double.valueOf(ValueMaskVal.getValue())));
		if (Double.valueOf(ValueMaskVal.getValue()) < 0) {
			K = (-K);
		}
		// For example, 40000 is clamped to 32767 and -40000 to -32767.
		if (K > INTMAX)
			K = INTMAX;
		else if (K < -INTMAX)
			K = -INTMAX;
		
		KCtrVal.setReal(0,
				0,
				K);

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
		
		// Because the clamped K is written back, a Value of 40000 reads back as 32767.
		ValueMaskData.setReal(0, 0, K);
		
		if (Double.isNaN(mp_Value)) {
			getMaskParameter("Value").setValue(ValueMaskData.toFullString());
		} else {
			getMaskParameter("Value").setValue(
					new TNumeric(mp_Value).toFullString());
		}
		
	}


}
