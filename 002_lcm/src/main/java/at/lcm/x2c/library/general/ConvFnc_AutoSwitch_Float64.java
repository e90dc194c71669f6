package at.lcm.x2c.library.general;

import at.lcm.bu21.general.dtypes.TNumeric;
import at.lcm.x2c.core.structure.JavaConversionFunction;
import at.lcm.x2c.core.structure.MaskDouble;

/***********************************************************************
* AutoSwitch:  Implementation of switch for conditional data output.   *
***********************************************************************/
public class ConvFnc_AutoSwitch_Float64 extends JavaConversionFunction {

    private static final long serialVersionUID = 1L;

    /**
     * Copies both mask thresholds to the implementation after checking their order. No
     * quantization is applied.
     */
    public void convertMaskToImplementation() throws Exception {

		MaskDouble Thresh_upMaskVal = (MaskDouble) getMaskParameter("Thresh_up").getMaskDataType();
		TNumeric Thresh_upMaskData = (TNumeric)Thresh_upMaskVal.getData();
		Thresh_upMaskData.getReal(0,0);
		
		MaskDouble Thresh_downMaskVal = (MaskDouble) getMaskParameter("Thresh_down").getMaskDataType();
		TNumeric Thresh_downMaskData = (TNumeric)Thresh_downMaskVal.getData();
		Thresh_downMaskData.getReal(0,0);

		TNumeric Thresh_upCtrVal = (TNumeric) this.getImplementationParameterData("Thresh_up");
		double cp_Thresh_up = Double.NaN;

		TNumeric Thresh_downCtrVal = (TNumeric) this.getImplementationParameterData("Thresh_down");
		double cp_Thresh_down = Double.NaN;

		double Thresh_up = Double.valueOf(Thresh_upMaskVal.getValue());
		double Thresh_down = Double.valueOf(Thresh_downMaskVal.getValue());
		// Equal thresholds are allowed. A conflict throws before anything is written. A NaN slips
		// through, because comparisons with NaN are false.
		if (Thresh_up<Thresh_down) throw new Exception("Threshold level conflict: up value must not be smaller than down value!");
		
		// The double from the mask is stored as is. This class does no range check of its own.
		Thresh_upCtrVal.setReal(0, 0, Thresh_up);
		Thresh_downCtrVal.setReal(0, 0, Thresh_down);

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
	 * Copies the stored thresholds back into the mask without conversion. Their order is not
	 * rechecked.
	 */
	public void convertImplementationToMask() throws Exception {
		
		MaskDouble Thresh_upMaskVal = (MaskDouble) getMaskParameter("Thresh_up").getMaskDataType();
		TNumeric Thresh_upMaskData = (TNumeric)Thresh_upMaskVal.getData();
		double mp_Thresh_up = Double.NaN;
		MaskDouble Thresh_downMaskVal = (MaskDouble) getMaskParameter("Thresh_down").getMaskDataType();
		TNumeric Thresh_downMaskData = (TNumeric)Thresh_downMaskVal.getData();
		double mp_Thresh_down = Double.NaN;

		TNumeric Thresh_upCtrVal = (TNumeric) this.getImplementationParameterData("Thresh_up");
		Thresh_upCtrVal.getReal(0,0);
		TNumeric Thresh_downCtrVal = (TNumeric) this.getImplementationParameterData("Thresh_down");
		Thresh_downCtrVal.getReal(0,0);

		double Thresh_up = Thresh_upCtrVal.getReal(0,0);
		double Thresh_down = Thresh_downCtrVal.getReal(0,0);

		// The mask TNumeric is updated first because its full string form is what setValue
		// receives below.
		Thresh_upMaskData.setReal(0,0,Thresh_up);

		Thresh_downMaskData.setReal(0,0,Thresh_down);

		// a non-NaN mp_ value replaces the converted mask value
		if (!Double.isNaN(mp_Thresh_up)) getMaskParameter("Thresh_up").setValue(new TNumeric(mp_Thresh_up).toFullString());
		else getMaskParameter("Thresh_up").setValue(Thresh_upMaskData.toFullString());

		if (!Double.isNaN(mp_Thresh_down)) getMaskParameter("Thresh_down").setValue(new TNumeric(mp_Thresh_down).toFullString());
		else getMaskParameter("Thresh_down").setValue(Thresh_downMaskData.toFullString());
		
	}

}
