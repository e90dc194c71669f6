/*
 * Converts a gain between the mask parameter "Gain" and two implementation parameters for a 16-bit
 * fixed-point form: a scaling value "sfr" and a value "V". Going to the implementation, QFormat
 * first derives sfr from the gain, and then quantizes the gain into V using that sfr. Going back,
 * QFormat combines V and sfr into a decimal number, which becomes the mask text. V is only
 * meaningful together with the sfr produced in the same conversion, because each direction reads
 * the two as a pair.
 */
package at.lcm.x2c.library.general;

import at.lcm.bu21.general.dtypes.TNumeric;
import at.lcm.x2c.core.structure.JavaConversionFunction;
import at.lcm.x2c.core.structure.MaskDouble;
import at.lcm.x2c.utils.QFormat;

/**
 * Conversion Function: Gain
 */
public class ConvFnc_Gain_FiP16 extends JavaConversionFunction  {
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
        /* sfr */
        TNumeric  sfrCtrVal = getImplementationParameterData("sfr");
        double  constSfr        = Double.NaN;
        
        final int        BITS       = 16;
        double GAIN     = Double.valueOf(GainMaskVal.getValue());

        // no min/max value-checking is done here

        sfrCtrVal.setReal(0, 0, Double.valueOf(QFormat.getQFormat(GAIN, 16, true)));
        // V is computed from the sfr just written into sfrCtrVal, so sfr has to be set first. The
        // (int) cast drops any fractional part of the stored value before it is passed as the
        // scaling argument.
        VCtrVal.setReal(0, 0, Double.valueOf(QFormat.getQValue(GAIN, (int)sfrCtrVal.getReal(0, 0), 16, true)));
        
        // constV and constSfr both stay NaN, so the computed V and sfr are stored. Setting either
        // one to a number replaces only that parameter; the other keeps its computed value.
        if (Double.isNaN(constV)) {
            this.setImplementationParameterData("V", VCtrVal);
        } else {
            this.setImplementationParameterData("V", new TNumeric(constV));
        }
        if (Double.isNaN(constSfr)) {
            this.setImplementationParameterData("sfr", sfrCtrVal);
        } else {
            this.setImplementationParameterData("sfr", new TNumeric(constSfr));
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

        TNumeric   bfImplParamSfr     = getImplementationParameterData("sfr");
        bfImplParamSfr.getReal(0, 0);        
        
        final int        BITS       = 16;
        double V = bfImplParam.getReal(0, 0);
        double sfr = bfImplParamSfr.getReal(0, 0);

        // The (long) cast truncates V toward zero, so 123.9 would be read as 123. sfr is likewise
        // cast to int before QFormat turns the pair back into a decimal with 16 bits.
        bfMaskData.setReal(0, 0, QFormat.getDecValue((long)V, (int)sfr, 16, true));
        if (Double.isNaN(constGain)) {
            this.getMaskParameter("Gain").setValue( bfMaskData.toFullString());
        } else {
            this.getMaskParameter("Gain").setValue(new TNumeric(constGain).toFullString());
        }
    }
}
