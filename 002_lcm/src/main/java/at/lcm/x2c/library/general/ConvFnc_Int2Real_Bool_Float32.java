/*
 * Moves the block's scale value between the mask parameter Scale and the implementation parameter
 * scale without changing it. Only the mask-to-implementation direction copies the number across;
 * the other direction sets the mask text from the mask's own data.
 */
package at.lcm.x2c.library.general;

import at.lcm.bu21.general.dtypes.TNumeric;
import at.lcm.x2c.core.structure.JavaConversionFunction;
import at.lcm.x2c.core.structure.MaskDouble;

public class ConvFnc_Int2Real_Bool_Float32 extends JavaConversionFunction {
	
	private static final long serialVersionUID = 1L;

	/**
	 * Parses the Scale text with Double.valueOf, which throws NumberFormatException on text that
	 * is not a number, and stores the result unchanged in element (0,0) of scale, so 0.5 stays
	 * 0.5.
	 */
	@Override
	public void convertMaskToImplementation() throws Exception {
		// C-parameters
		double cp_scale = Double.NaN;

		// M-parameters
		MaskDouble ScaleMaskVal = (MaskDouble) getMaskParameter("Scale").getMaskDataType();
		TNumeric ScaleMaskData = (TNumeric) ScaleMaskVal.getData();
		double Scale = ScaleMaskData.getReal(0,0);

		// C-calculation
		TNumeric scaleCtrVal = getImplementationParameterData("scale");

		// --- BEGIN: USER EDITABLE ---
		 double Scale_cf = Double.valueOf(ScaleMaskVal.getValue());
		 scaleCtrVal.setReal(0, 0, Scale_cf);
		// --- END: USER EDITABLE ---
		
		// Write C-calculation
		if(Double.isNaN(cp_scale)){
			setImplementationParameterData("scale", scaleCtrVal);
		}else{
			setImplementationParameterData("scale", new TNumeric(cp_scale));
		}
	}

	@Override
	public void convertImplementationToMask() throws Exception {
		// M-parameters
		MaskDouble ScaleMaskVal = (MaskDouble) getMaskParameter("Scale").getMaskDataType();
		TNumeric ScaleMaskData = (TNumeric) ScaleMaskVal.getData();
		
		// C-parameters
		double mp_Scale = Double.NaN;

		// C-calculation
		TNumeric scaleCtrVal = getImplementationParameterData("scale");
		double scale = scaleCtrVal.getReal(0,0);

		// --- BEGIN: USER EDITABLE ---
		// --- END: USER EDITABLE ---
		
		// Write C-calculation
		if(Double.isNaN(mp_Scale)){
			// Nothing above changes ScaleMaskData, so the text set here holds the value the mask
			// already had.
			getMaskParameter("Scale").setValue(ScaleMaskData.toFullString());
		}else{
			getMaskParameter("Scale").setValue(new TNumeric(mp_Scale).toFullString());
		}
	}
}
