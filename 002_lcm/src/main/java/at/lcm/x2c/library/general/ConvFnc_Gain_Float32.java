/*
 * Copies a gain between the mask parameter "Gain" and the implementation parameter "V" unchanged
 * in both directions; no scaling parameter is involved. The mask-to-implementation step writes the
 * parsed gain into element (0,0) of V. The reverse step copies V into the mask data and sets the
 * mask text from it. Each direction has a NaN-initialised local that can replace the result with a
 * fixed number.
 */
package at.lcm.x2c.library.general;

import at.lcm.bu21.general.dtypes.TNumeric;
import at.lcm.x2c.core.structure.JavaConversionFunction;
import at.lcm.x2c.core.structure.MaskDouble;

/**
 * Conversion Function: Gain
 */
public class ConvFnc_Gain_Float32 extends JavaConversionFunction  {
    private static final long serialVersionUID = 1L;

    /**
     * Sets the implementation parameters according to the current
     * mask values.
     */
    public void convertMaskToImplementation() throws Exception {
        /* V */
        MaskDouble GainMaskVal          = (MaskDouble)getMaskParameter("Gain").getMaskDataType();
        TNumeric  GainMaskData     = (TNumeric)GainMaskVal.getData();
        GainMaskData.getReal(0, 0); 
        TNumeric  VCtrVal    = getImplementationParameterData("V");
        double    constV     = Double.NaN;
        
        double GAIN     = Double.valueOf(GainMaskVal.getValue());

        // no min/max value-checking is done here, values are copied as they are

        VCtrVal.setReal(0, 0, GAIN);
        
        // constV stays NaN, so VCtrVal holding the mask gain is stored; a finite constV would
        // store that number instead, for every conversion.
        if (Double.isNaN(constV)) {
            this.setImplementationParameterData("V", VCtrVal);
        } else {
            this.setImplementationParameterData("V", new TNumeric(constV));
        }
    }

    /**
     * Sets the mask parameters according to the current
     * implementation parameters.
     */
    public void convertImplementationToMask() throws Exception {

        MaskDouble bfMaskParam = (MaskDouble)getMaskParameter("Gain").getMaskDataType();
        TNumeric   bfMaskData  = (TNumeric)bfMaskParam.getData();
        double     constGain   = Double.NaN;

        TNumeric   bfImplParam     = getImplementationParameterData("V");
        bfImplParam.getReal(0, 0);

        double V = bfImplParam.getReal(0, 0);

        // V goes back unchanged, so a gain of 0.75 written to V returns as 0.75.
        bfMaskData.setReal(0, 0, V);
        // With constGain still NaN, the mask text is built from the V value just copied; a finite
        // constGain would replace it.
        if (Double.isNaN(constGain)) {
            this.getMaskParameter("Gain").setValue( bfMaskData.toFullString());
        } else {
            this.getMaskParameter("Gain").setValue(new TNumeric(constGain).toFullString());
        }
    }
}
