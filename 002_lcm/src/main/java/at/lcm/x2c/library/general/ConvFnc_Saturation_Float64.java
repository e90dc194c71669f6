package at.lcm.x2c.library.general;

import at.lcm.bu21.general.dtypes.TNumeric;
import at.lcm.x2c.core.structure.JavaConversionFunction;
import at.lcm.x2c.core.structure.MaskDouble;

/**
 * Conversion between Simulink and C language of a Saturation Block with
 * floating-point 64bit data type
 * 
 * Mask Parameters: 
 * - max (real) 
 * - min (real)
 * 
 * Controller Parameters: 
 * - max (real) - max: maximum output of the saturation, 64 bit IEEE 754
 * float value
 * - min (real) - min: minimum output of the saturation, 64 bit IEEE 754
 * float value
 * 
 * Trivial conversions done.
 */
public class ConvFnc_Saturation_Float64 extends JavaConversionFunction
{
	private static final long serialVersionUID = 1L;

	/**
	 * Conversion from Simulink to C
	 */
	@Override
	public void convertMaskToImplementation() throws Exception
	{
		// get Mask Parameters
		//
		MaskDouble maxMaskVal = (MaskDouble) getMaskParameter("max").getMaskDataType();
		TNumeric maxMaskData = (TNumeric) maxMaskVal.getData();
		// The value read here is discarded; max and min are taken below from the parameter strings
		// via getValue.
		maxMaskData.getReal(0, 0);

		MaskDouble minMaskVal = (MaskDouble) getMaskParameter("min").getMaskDataType();
		TNumeric minMaskData = (TNumeric) minMaskVal.getData();
		minMaskData.getReal(0, 0);

		// get Controller Parameters
		//
		TNumeric maxCtrVal = (TNumeric) this.getImplementationParameterData("max");
		// cp_max stays NaN, so the merge step always stores the computed maxCtrVal; a non-NaN
		// value here would override the mask-derived one.
		double cp_max = Double.NaN;

		TNumeric minCtrVal = (TNumeric) this.getImplementationParameterData("min");
		double cp_min = Double.NaN;

		// Process parameters
		//
		double max = Double.valueOf(maxMaskVal.getValue());
		double min = Double.valueOf(minMaskVal.getValue());

		// swap min and max if min exceeds max
		if(min > max){
			maxCtrVal.setReal(0, 0, min);
			minCtrVal.setReal(0, 0, max);
		}else{
			maxCtrVal.setReal(0, 0, max);
			minCtrVal.setReal(0, 0, min);
		}
		// Merge parameters
		//
		if (Double.isNaN(cp_max))
		{
			this.setImplementationParameterData("max", maxCtrVal);
		} else
		{
			this.setImplementationParameterData("max", new TNumeric(cp_max));
		}
		if (Double.isNaN(cp_min))
		{
			this.setImplementationParameterData("min", minCtrVal);
		} else
		{
			this.setImplementationParameterData("min", new TNumeric(cp_min));
		}
	}

	/**
	 * Conversion from C back to Simulink; values are copied unchanged, so a swap done earlier is
	 * not undone.
	 */
	@Override
	public void convertImplementationToMask() throws Exception
	{
		// get Mask Parameters
		// 
		MaskDouble maxMaskVal = (MaskDouble) getMaskParameter("max").getMaskDataType();
		TNumeric maxMaskData = (TNumeric) maxMaskVal.getData();
		// mp_max stays NaN, so the mask string is always built from the controller value.
		double mp_max = Double.NaN;

		MaskDouble minMaskVal = (MaskDouble) getMaskParameter("min").getMaskDataType();
		TNumeric minMaskData = (TNumeric) minMaskVal.getData();
		double mp_min = Double.NaN;

		// get Controller parameters
		// 
		TNumeric maxCtrVal = (TNumeric) this.getImplementationParameterData("max");
		maxCtrVal.getReal(0, 0);

		TNumeric minCtrVal = (TNumeric) this.getImplementationParameterData("min");
		minCtrVal.getReal(0, 0);

		// Process parameters
		// 
		double max = maxCtrVal.getReal(0, 0);
		double min = minCtrVal.getReal(0, 0);
		
		// Merge parameters
		// 
		maxMaskData.setReal(0, 0, max);
		minMaskData.setReal(0, 0, min);

		if (Double.isNaN(mp_max))
		{
			this.getMaskParameter("max").setValue(maxMaskData.toFullString());
		} else
		{
			this.getMaskParameter("max").setValue(new TNumeric(mp_max).toFullString());
		}
		if (Double.isNaN(mp_min))
		{
			this.getMaskParameter("min").setValue(minMaskData.toFullString());
		} else
		{
			this.getMaskParameter("min").setValue(new TNumeric(mp_min).toFullString());
		}
	}
}
