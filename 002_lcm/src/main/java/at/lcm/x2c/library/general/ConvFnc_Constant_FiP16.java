package at.lcm.x2c.library.general;

import at.lcm.bu21.general.dtypes.TNumeric;
import at.lcm.x2c.core.structure.JavaConversionFunction;
import at.lcm.x2c.core.structure.MaskDouble;
import at.lcm.x2c.utils.QFormat;

/***********************************************************************
* Constant-Block:  Quantize constant value K to implementation format. *
***********************************************************************/
public class ConvFnc_Constant_FiP16 extends JavaConversionFunction {

    private static final long serialVersionUID = 1L;

    /**
     * Quantizes the mask value into a 16-bit fixed-point constant K.
     */
    public void convertMaskToImplementation() throws Exception {
		
		MaskDouble ValueMaskVal = (MaskDouble) getMaskParameter("Value").getMaskDataType();
		TNumeric ValueMaskData = (TNumeric) ValueMaskVal.getData();
		ValueMaskData.getReal(0,0);
		
		TNumeric KCtrVal = (TNumeric) this.getImplementationParameterData("K");
		double cp_K = Double.NaN;

		final int BITS=16;

		double K = Double.valueOf(ValueMaskVal.getValue());
		
		// Uses the same BITS-1, BITS and true arguments as the reverse conversion. This class does
		// no range check of its own before QFormat.getQValue.
		KCtrVal.setReal(0, 0,Double.valueOf(QFormat.getQValue(K, BITS-1, BITS, true)));

		// a non-NaN cp_ value replaces the converted parameter
		if (!Double.isNaN(cp_K)) { 
			setImplementationParameterData("K", new TNumeric(cp_K));
		} else {
			setImplementationParameterData("K", KCtrVal);
		}

		
	}

	/**
	 * Converts the stored fixed-point K back to a decimal mask value.
	 */
	public void convertImplementationToMask() throws Exception {
		
		MaskDouble ValueMaskVal = (MaskDouble) getMaskParameter("Value").getMaskDataType();
		TNumeric ValueMaskData = (TNumeric) ValueMaskVal.getData();
		double mp_Value = Double.NaN;

		TNumeric KCtrVal = (TNumeric) this.getImplementationParameterData("K");
		KCtrVal.getReal(0,0);
		
		final int BITS=16;

		double K = KCtrVal.getReal(0,0);

		// The cast truncates toward zero before conversion, so a stored 100.9 is read as 100.
		ValueMaskData.setReal(0,0,QFormat.getDecValue((long) K, BITS-1, BITS, true));

		// a non-NaN mp_ value replaces the converted mask value
		if (!Double.isNaN(mp_Value)) getMaskParameter("Value").setValue(new TNumeric(mp_Value).toFullString());
		else getMaskParameter("Value").setValue(ValueMaskData.toFullString());
		
	}

}
