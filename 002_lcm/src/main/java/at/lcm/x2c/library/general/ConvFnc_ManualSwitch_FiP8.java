/*
 * Keeps the "Toggle" setting as 0 or 1 in both directions between the mask and the implementation
 * parameter. convertMaskToImplementation parses the mask value, writes 0 or 1 into element (0,0)
 * of the fetched implementation value and stores that value again. convertImplementationToMask
 * maps element (0,0) back into the mask data and sets the mask parameter from its full string.
 */
package at.lcm.x2c.library.general;

import at.lcm.bu21.general.dtypes.TNumeric;
import at.lcm.x2c.core.structure.JavaConversionFunction;
import at.lcm.x2c.core.structure.MaskDouble;

public class ConvFnc_ManualSwitch_FiP8 extends JavaConversionFunction {

	private static final long serialVersionUID = 1L;

	@Override
	public void convertMaskToImplementation() throws Exception {

		MaskDouble ToggleMaskVal =  (MaskDouble) getMaskParameter("Toggle").getMaskDataType();
		TNumeric ToggleMaskData = ToggleMaskVal.getData();
		double val_ToggleMaskData = 0;
		
		int idx_ToggleMaskData = 0;
		val_ToggleMaskData = ToggleMaskData.getReal(0, idx_ToggleMaskData);

		//Implementation
		//---------------
		TNumeric ToggleCtrVal = getImplementationParameterData("Toggle");
		double cp_Toggle = Double.NaN; 	// NaN keeps the converted value
		
		// Any nonzero result maps to 1, with no fixed-point scaling, so 2 or -0.5 give 1; 0 and
		// -0.0 give 0, and NaN, being unequal to 0, gives 1.
		double toggleValue = Double.valueOf(ToggleMaskVal.getValue());
		if (toggleValue == 0)//false 0.
			ToggleCtrVal.setReal(0, 0, 0);
		else//true 1.
			ToggleCtrVal.setReal(0, 0, 1);
			
		//store data to system
		if (Double.isNaN(cp_Toggle))
			setImplementationParameterData("Toggle", ToggleCtrVal);
		else
			setImplementationParameterData("Toggle", new TNumeric(cp_Toggle));
   
	}

	@Override
	public void convertImplementationToMask() throws Exception {

		MaskDouble ToggleMaskVal =  (MaskDouble) getMaskParameter("Toggle").getMaskDataType();
		TNumeric ToggleMaskData = ToggleMaskVal.getData();
		double mp_Toggle = Double.NaN; 	// NaN keeps the mask data
		
		TNumeric ToggleCtrVal = getImplementationParameterData("Toggle");
		double val_Toggle = ToggleCtrVal.getReal(0,0);
		val_Toggle = ToggleCtrVal.getReal(0, 0);
		
		// The same rule applies in reverse: an implementation value of 127 reaches the mask as 1.
		if (val_Toggle == 0)//false 0.
			ToggleMaskData.setReal(0, 0, 0);
		else//true 1.
			ToggleMaskData.setReal(0, 0, 1);
		
		//store data to system
		if (Double.isNaN(mp_Toggle)) {
			getMaskParameter("Toggle").setValue(ToggleMaskData.toFullString());
		} else {
			getMaskParameter("Toggle").setValue((new TNumeric(mp_Toggle)).toFullString());
		}
	}

}
