/*
 * Converts the PI controller's mask settings (Kp, Ki, initHandling, ts_fact) into 32-bit
 * fixed-point implementation parameters and back. In the forward direction, the sample-time factor
 * is validated and b0 = Ki*Ts and b1 = Kp are formed from Ts, the factor times the model sample
 * time. Each coefficient then gets a QFormat shift and is quantized with it, and b0, b1, sfrb0,
 * sfrb1 and an initHandling code are stored. The reverse direction turns the stored integers back
 * into decimals with their shifts and divides b0 by Ts to get Ki. Both directions read the model
 * sample time through getDedicatedBlock().
 */
package at.lcm.x2c.library.control;

import at.lcm.bu21.general.dtypes.TNumeric;
import at.lcm.bu21.general.dtypes.TString;
import at.lcm.x2c.core.structure.JavaConversionFunction;
import at.lcm.x2c.core.structure.MaskComboBox;
import at.lcm.x2c.core.structure.MaskDouble;
import at.lcm.x2c.utils.QFormat;

public class ConvFnc_PILimit_FiP32 extends JavaConversionFunction {
	private static final long serialVersionUID = 1L;

    /**
     * Validates the mask input by throwing before any write, derives the two coefficients, and
     * stores their shifts, quantized values and the initHandling code.
     */
    @Override
    public void convertMaskToImplementation() throws Exception {
        /* get pointers to mask parameters data */
        MaskDouble KpMaskVal = (MaskDouble)getMaskParameter("Kp").getMaskDataType();
        TNumeric KpMaskData = (TNumeric)KpMaskVal.getData();
        double mp_Kp = KpMaskData.getReal(0, 0);
        MaskDouble KiMaskVal = (MaskDouble)getMaskParameter("Ki").getMaskDataType();
        TNumeric KiMaskData = (TNumeric)KiMaskVal.getData();
        double mp_Ki = KiMaskData.getReal(0, 0);
        MaskComboBox initHandlingMaskVal = (MaskComboBox)getMaskParameter("initHandling").getMaskDataType();
        TString initHandlingMaskData = (TString)initHandlingMaskVal.getData();
        String mp_initHandling = initHandlingMaskData.getString();
        MaskDouble ts_factMaskVal = (MaskDouble)getMaskParameter("ts_fact").getMaskDataType();
        TNumeric ts_factMaskData = (TNumeric)ts_factMaskVal.getData();
        double mp_ts_fact = ts_factMaskData.getReal(0, 0);



        /* get pointers to implementation parameters data */
        TNumeric b0CtrVal = (TNumeric)getImplementationParameterData("b0");
        // With every cp_ value at NaN, the final write-back always stores the TNumeric objects
        // computed in this method.
        double cp_b0 = Double.NaN;
        TNumeric b1CtrVal = (TNumeric)getImplementationParameterData("b1");
        double cp_b1 = Double.NaN;
        TNumeric sfrb0CtrVal = (TNumeric)getImplementationParameterData("sfrb0");
        double cp_sfrb0 = Double.NaN;
        TNumeric sfrb1CtrVal = (TNumeric)getImplementationParameterData("sfrb1");
        double cp_sfrb1 = Double.NaN;
        TNumeric initHandlingCtrVal = (TNumeric)getImplementationParameterData("initHandling");
        double cp_initHandling = Double.NaN;



        /* validate properties of mask parameters */
        if(Math.rint(mp_ts_fact) != mp_ts_fact) {
            throw new Exception("Sample time factor must be a whole number");
        }
        // 1 and 65535 are the smallest and largest accepted factors.
        if(mp_ts_fact < 1 || mp_ts_fact > 65535) {
            throw new Exception("Sample time factor must be at least 1 and at most 65535");
        }



                // calc block sample time
                double bp_ts = mp_ts_fact * this.getDedicatedBlock().getModel().getSampleTime();

                // check sample time
                if(bp_ts <= 0)
                {
                        // With the factor already at least 1, a non-positive product can only come
                        // from a model sample time of zero or below.
                        throw new Exception("Block sample time must be greater than zero");
                }

        // Variablen
        double Ts = 0.0;
        // Word length for all QFormat calls in this method; it sizes the shifts and integer
        // coefficients for 32 bits.
        int BITS = 32;

        // Maskenwerte auslesen
        double Kp = Double.valueOf(KpMaskVal.getValue());
        double Ki = Double.valueOf(KiMaskVal.getValue());
        // The factor is reparsed from the mask text with intValue truncating any fraction; a
        // result at or below zero is replaced by 1 so Ts stays positive.
        int ts_fact = Double.valueOf(ts_factMaskVal.getValue()).intValue();
        if (ts_fact <= 0)
                ts_fact = 1;

        // Initial Handling für Converterblock setzen
        if(initHandlingMaskVal.getValue().equals("initialize integral"))
        {
                        // Code 0 stands for "initialize integral" and 1 for "initialize output";
                        // other combo text keeps whatever code was already stored.
                        initHandlingCtrVal.setReal(0, 0, 0.0);
        }
        else if(initHandlingMaskVal.getValue().equals("initialize output"))
        {
                        initHandlingCtrVal.setReal(0, 0, 1.0);
        }

        // Regelerparameter berechnen
        Ts = ts_fact * this.getDedicatedBlock().getModel().getSampleTime();
        // Example: a model sample time of 0.00005 s with ts_fact 4 gives Ts = 0.0002, so Ki = 50
        // becomes b0 = 0.01. Kp is copied to b1 as is.
        double b0 = Ki*Ts;
        double b1 = Kp;

        // Rückgabewerte für ControllerBlock setzen
        sfrb0CtrVal.setReal(0, 0, Double.valueOf(QFormat.getQFormat(b0, BITS, true)));
        sfrb1CtrVal.setReal(0, 0, Double.valueOf(QFormat.getQFormat(b1, BITS, true)));
        b0CtrVal.setReal(0, 0, Double.valueOf(QFormat.getQValue(b0, (int)sfrb0CtrVal.getReal(0, 0), BITS, true)));
        b1CtrVal.setReal(0, 0, Double.valueOf(QFormat.getQValue(b1, (int)sfrb1CtrVal.getReal(0, 0), BITS, true)));






        /* Write computed values into implementation parameters and overwrite protected values */
        if (Double.isNaN(cp_b0)) {
            // Writes the computed objects to the implementation parameters; the else branches
            // apply only when a cp_ value is not NaN.
            setImplementationParameterData("b0", b0CtrVal);
        } else {
            setImplementationParameterData("b0", new TNumeric(cp_b0));
        }

        if (Double.isNaN(cp_b1)) {
            setImplementationParameterData("b1", b1CtrVal);
        } else {
            setImplementationParameterData("b1", new TNumeric(cp_b1));
        }

        if (Double.isNaN(cp_sfrb0)) {
            setImplementationParameterData("sfrb0", sfrb0CtrVal);
        } else {
            setImplementationParameterData("sfrb0", new TNumeric(cp_sfrb0));
        }

        if (Double.isNaN(cp_sfrb1)) {
            setImplementationParameterData("sfrb1", sfrb1CtrVal);
        } else {
            setImplementationParameterData("sfrb1", new TNumeric(cp_sfrb1));
        }

        if (Double.isNaN(cp_initHandling)) {
            setImplementationParameterData("initHandling", initHandlingCtrVal);
        } else {
            setImplementationParameterData("initHandling", new TNumeric(cp_initHandling));
        }
    }
    
    /**
     * Rebuilds the mask gains Kp and Ki from the stored fixed-point coefficients and their shifts,
     * applying the same sample-time checks as the forward direction.
     */
    @Override
    public void convertImplementationToMask() throws Exception {
        /* get pointers to mask parameters data */
        MaskDouble KpMaskVal = (MaskDouble)getMaskParameter("Kp").getMaskDataType();
        TNumeric KpMaskData = (TNumeric)KpMaskVal.getData();
        // mp_Kp and mp_Ki are NaN and mp_initHandling is null, so the write-back stores the
        // recomputed gains and the current combo text.
        double mp_Kp = Double.NaN;
        MaskDouble KiMaskVal = (MaskDouble)getMaskParameter("Ki").getMaskDataType();
        TNumeric KiMaskData = (TNumeric)KiMaskVal.getData();
        double mp_Ki = Double.NaN;
        MaskComboBox initHandlingMaskVal = (MaskComboBox)getMaskParameter("initHandling").getMaskDataType();
        TString initHandlingMaskData = (TString)initHandlingMaskVal.getData();
        String mp_initHandling = null;
        MaskDouble ts_factMaskVal = (MaskDouble)getMaskParameter("ts_fact").getMaskDataType();
        TNumeric ts_factMaskData = (TNumeric)ts_factMaskVal.getData();
        double mp_ts_fact = ts_factMaskData.getReal(0, 0);



        /* get pointers to implementation parameters data */
        TNumeric b0CtrVal = (TNumeric)getImplementationParameterData("b0");
        double cp_b0 = b0CtrVal.getReal(0, 0);
        TNumeric b1CtrVal = (TNumeric)getImplementationParameterData("b1");
        double cp_b1 = b1CtrVal.getReal(0, 0);
        TNumeric sfrb0CtrVal = (TNumeric)getImplementationParameterData("sfrb0");
        double cp_sfrb0 = sfrb0CtrVal.getReal(0, 0);
        TNumeric sfrb1CtrVal = (TNumeric)getImplementationParameterData("sfrb1");
        double cp_sfrb1 = sfrb1CtrVal.getReal(0, 0);
        TNumeric initHandlingCtrVal = (TNumeric)getImplementationParameterData("initHandling");
        double cp_initHandling = initHandlingCtrVal.getReal(0, 0);



        /* validate properties of mask parameters */
        if(Math.rint(mp_ts_fact) != mp_ts_fact) {
            throw new Exception("Sample time factor must be a whole number");
        }
        if(mp_ts_fact < 1 || mp_ts_fact > 65535) {
            throw new Exception("Sample time factor must be at least 1 and at most 65535");
        }



                // calc block sample time
                double bp_ts = mp_ts_fact * this.getDedicatedBlock().getModel().getSampleTime();
        
                // check sample time
                if(bp_ts <= 0)
                {
                        throw new Exception("Block sample time must be greater than zero");
                }

        // Variablen
        double Ts = 0.0;
        int BITS = 32;

        // Controllerwerte auslesen
        double b0 = b0CtrVal.getReal(0, 0);
        double b1 = b1CtrVal.getReal(0, 0);
        double sfr0 = sfrb0CtrVal.getReal(0, 0);
        double sfr1 = sfrb1CtrVal.getReal(0, 0);

        // Controller Koefizienten wieder in b0 und b1 umwandeln
        b0 = QFormat.getDecValue((long)b0, (int)sfr0, BITS, true);
        b1 = QFormat.getDecValue((long)b1, (int)sfr1, BITS, true);

        // Masken Koeffizienten rückwandeln
        int ts_fact = Double.valueOf(ts_factMaskVal.getValue()).intValue();
        // Ts is formed exactly as in the forward direction, so dividing gives back Ki; for
        // example, b0 0.01 over Ts 0.0002 gives Ki = 50.
        Ts = ts_fact * this.getDedicatedBlock().getModel().getSampleTime();
        double Ki = b0 / Ts;
        double Kp = b1;

        // The mask's TNumeric data is updated first, and setValue below then stores its
        // full-string text in the mask parameters.
        KpMaskData.setReal(0, 0, Kp);
        KiMaskData.setReal(0, 0, Ki);







        /* Write computed values into mask parameters and overwrite protected values */
        if (Double.isNaN(mp_Kp)) {
            getMaskParameter("Kp").setValue(KpMaskData.toFullString());
        } else {
            getMaskParameter("Kp").setValue(new TNumeric(mp_Kp).toFullString()); 
        }

        if (Double.isNaN(mp_Ki)) {
            getMaskParameter("Ki").setValue(KiMaskData.toFullString());
        } else {
            getMaskParameter("Ki").setValue(new TNumeric(mp_Ki).toFullString()); 
        }

        // The combo text is written back unchanged; the numeric initHandling code stored in the
        // implementation does not change it.
        if (mp_initHandling == null) {
            getMaskParameter("initHandling").setValue(initHandlingMaskData.getString());
        } else {
            getMaskParameter("initHandling").setValue(mp_initHandling); 
        }
	}
}
