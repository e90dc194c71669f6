/*
 * Converts the mask entry Value into a 32-bit fixed-point constant K through QFormat, and turns
 * the stored K back into a decimal mask value through the inverse QFormat call. Both methods pass
 * the same format arguments, so changing BITS in only one of them would break the round trip.
 */
package at.lcm.x2c.library.general;

import at.lcm.bu21.general.dtypes.TNumeric;
import at.lcm.x2c.core.structure.JavaConversionFunction;
import at.lcm.x2c.core.structure.MaskDouble;
import at.lcm.x2c.utils.QFormat;

public class ConvFnc_uConstant_FiP32 extends JavaConversionFunction {

	private static final long serialVersionUID = 1L;

	public ConvFnc_uConstant_FiP32() {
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
		
		final int BITS = 32;
		
		double K = Double.valueOf(ValueMaskVal.getValue());

		// The arguments ask for BITS - 1 = 31 fractional bits in a 32-bit signed word, so K holds
		// the fixed-point form of Value, not Value itself.
		KCtrVal.setReal(
				0,
				0,
				Double.valueOf(QFormat.getQValue(K,
						(BITS - 1), BITS, true)));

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
		
		final int BITS = 32;

		double K = KCtrVal.getReal(0, 0);
		
		// The stored K is cast to long, which drops any fractional part. It is then read back with
		// the same 31 fractional bits and 32-bit width used when it was stored.
		ValueMaskData.setReal(0, 0, QFormat.getDecValue(
				(long)K, (BITS - 1),
				BITS, true));
		
		if (Double.isNaN(mp_Value)) {
			getMaskParameter("Value").setValue(ValueMaskData.toFullString());
		} else {
			getMaskParameter("Value").setValue(
					new TNumeric(mp_Value).toFullString());
		}
		
	}


}
