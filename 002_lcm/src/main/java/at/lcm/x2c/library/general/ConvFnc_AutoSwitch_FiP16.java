package at.lcm.x2c.library.general;

import at.lcm.bu21.general.dtypes.TNumeric;
import at.lcm.x2c.core.structure.JavaConversionFunction;
import at.lcm.x2c.core.structure.MaskDouble;
import at.lcm.x2c.utils.QFormat;

/***********************************************************************
* AutoSwitch:  Implementation of switch for conditional data output.   *
***********************************************************************/
public class ConvFnc_AutoSwitch_FiP16 extends JavaConversionFunction {

    private static final long serialVersionUID = 1L;

	/**
	 * Reads both thresholds from the mask, checks their order and stores them as 16-bit
	 * fixed-point implementation values.
	 */
	@Override
	public void convertMaskToImplementation() throws Exception {

		MaskDouble Thresh_upMaskVal = (MaskDouble) getMaskParameter("Thresh_up").getMaskDataType();
		TNumeric Thresh_upMaskData = (TNumeric) Thresh_upMaskVal.getData();
		Thresh_upMaskData.getReal(0,0);
		
		MaskDouble Thresh_downMaskVal = (MaskDouble) getMaskParameter("Thresh_down").getMaskDataType();
		TNumeric Thresh_downMaskData = (TNumeric) Thresh_downMaskVal.getData();
		Thresh_downMaskData.getReal(0,0);

		TNumeric Thresh_upCtrVal = (TNumeric) this.getImplementationParameterData("Thresh_up");
		double cp_Thresh_up = Double.NaN;

		TNumeric Thresh_downCtrVal = (TNumeric) this.getImplementationParameterData("Thresh_down");
		double cp_Thresh_down = Double.NaN;

		final int BITS=16;

		double Thresh_up = Double.valueOf(Thresh_upMaskVal.getValue());
		double Thresh_down = Double.valueOf(Thresh_downMaskVal.getValue());
		// Equal thresholds pass this check. It runs before either implementation value is written,
		// so a conflict leaves both stored values unchanged. A NaN threshold is not rejected,
		// because any comparison with NaN is false.
		if (Thresh_up<Thresh_down) throw new Exception("Threshold level conflict: up value must not be smaller than down value!");
		
		// Both thresholds use the same BITS-1, BITS and true arguments as
		// convertImplementationToMask, which keeps the two directions matched.
		Thresh_upCtrVal.setReal(0, 0, Double.valueOf(QFormat.getQValue(Thresh_up, BITS-1, BITS, true)));
		Thresh_downCtrVal.setReal(0, 0, Double.valueOf(QFormat.getQValue(Thresh_down, BITS-1, BITS, true)));

		// a non-NaN cp_ value replaces the converted parameter
		if (!Double.isNaN(cp_Thresh_up)) { 
			setImplementationParameterData("Thresh_up", new TNumeric(cp_Thresh_up));
		} else {
			setImplementationParameterData("Thresh_up", Thresh_upCtrVal);
		}
		if (!Double.isNaN(cp_Thresh_down)) { 
			setImplementationParameterData("Thresh_down", new TNumeric(cp_Thresh_down));
		} else {
			setImplementationParameterData("Thresh_down", Thresh_downCtrVal);
		}

		
	}

	/**
	 * Turns the stored fixed-point thresholds back into decimal mask values. Their order is not
	 * checked in this direction.
	 */
	@Override
	public void convertImplementationToMask() throws Exception {
		
		MaskDouble Thresh_upMaskVal = (MaskDouble) getMaskParameter("Thresh_up").getMaskDataType();
		TNumeric Thresh_upMaskData = (TNumeric) Thresh_upMaskVal.getData();
		double mp_Thresh_up = Double.NaN;
		MaskDouble Thresh_downMaskVal = (MaskDouble) getMaskParameter("Thresh_down").getMaskDataType();
		TNumeric Thresh_downMaskData = (TNumeric) Thresh_downMaskVal.getData();
		double mp_Thresh_down = Double.NaN;

		TNumeric Thresh_upCtrVal = (TNumeric) this.getImplementationParameterData("Thresh_up");
		Thresh_upCtrVal.getReal(0,0);
		TNumeric Thresh_downCtrVal = (TNumeric) this.getImplementationParameterData("Thresh_down");
		Thresh_downCtrVal.getReal(0,0);
		
		final int BITS=16;

		double Thresh_up = Thresh_upCtrVal.getReal(0,0);
		double Thresh_down = Thresh_downCtrVal.getReal(0,0);

		// The cast truncates toward zero before conversion, so a stored 16384.7 is read as 16384.
		Thresh_upMaskData.setReal(0,0,QFormat.getDecValue((long) Thresh_up, BITS-1, BITS, true));

		Thresh_downMaskData.setReal(0,0,QFormat.getDecValue((long) Thresh_down, BITS-1, BITS, true));

		// a non-NaN mp_ value replaces the converted mask value
		if (!Double.isNaN(mp_Thresh_up)) getMaskParameter("Thresh_up").setValue(new TNumeric(mp_Thresh_up).toFullString());
		else getMaskParameter("Thresh_up").setValue(Thresh_upMaskData.toFullString());

		if (!Double.isNaN(mp_Thresh_down)) getMaskParameter("Thresh_down").setValue(new TNumeric(mp_Thresh_down).toFullString());
		else getMaskParameter("Thresh_down").setValue(Thresh_downMaskData.toFullString());
		
	}

}
