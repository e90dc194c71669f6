/*
 * Converts the block's Scale between its mask form and the implementation parameter scale,
 * dividing by 2^7 on the way in and multiplying by 2^7 on the way out. Both methods use the same
 * power of two, so each undoes the other.
 */
package at.lcm.x2c.library.general;

import at.lcm.bu21.general.dtypes.TNumeric;
import at.lcm.x2c.core.structure.JavaConversionFunction;
import at.lcm.x2c.core.structure.MaskDouble;

public class ConvFnc_Int2Real_FiP8_Float32 extends JavaConversionFunction {
	
	private static final long serialVersionUID = 1L;

	/**
	 * Parses the Scale text with Double.valueOf, which throws NumberFormatException for
	 * non-numeric text; a mask of 1.0 becomes 1.0 / 128 = 0.0078125 in element (0,0) of scale.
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
		 int BITS = 8;
		 double Scale_cf = Double.valueOf(ScaleMaskVal.getValue()) / Math.pow(2, (BITS-1));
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
		 int BITS = 8;
		 // A stored 0.0078125 times 128 gives 1.0; scaling by a power of two is exact in double
		 // unless it overflows or underflows, so the mask value comes back unchanged.
		 double Scale_cf = scaleCtrVal.getReal(0,0) * Math.pow(2, (BITS-1));
		 ScaleMaskData.setReal(0, 0, Scale_cf);
		// --- END: USER EDITABLE ---
		
		// Write C-calculation
		if(Double.isNaN(mp_Scale)){
			getMaskParameter("Scale").setValue(ScaleMaskData.toFullString());
		}else{
			getMaskParameter("Scale").setValue(new TNumeric(mp_Scale).toFullString());
		}
	}
}
