/*
 * Translates the PI controller's mask settings (Kp, Ki, initHandling, ts_fact) into 16-bit
 * fixed-point implementation parameters and back. convertMaskToImplementation validates the
 * sample-time factor and forms b0 = Ki*Ts and b1 = Kp, where Ts is the factor times the model
 * sample time. It then asks QFormat for a shift per coefficient, quantizes each coefficient with
 * that shift, and stores b0, b1, sfrb0, sfrb1 and an initHandling code.
 * convertImplementationToMask runs the same path in reverse: it turns the stored integers back
 * into decimals with the stored shifts and divides b0 by Ts to recover Ki. Both methods depend on
 * the model sample time read through getDedicatedBlock().
 */
package at.lcm.x2c.library.control;

import at.lcm.bu21.general.dtypes.TNumeric;
import at.lcm.bu21.general.dtypes.TString;
import at.lcm.x2c.core.structure.JavaConversionFunction;
import at.lcm.x2c.core.structure.MaskComboBox;
import at.lcm.x2c.core.structure.MaskDouble;
import at.lcm.x2c.utils.QFormat;

public class ConvFnc_PILimit_FiP16 extends JavaConversionFunction {
	private static final long serialVersionUID = 1L;

    /**
     * Reads the four mask values and throws on a bad sample-time factor or block sample time
     * before anything is written. It then computes and stores the five implementation parameters.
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
        // Each cp_ value starts as NaN, so the write-back at the end stores the freshly computed
        // TNumeric object for every parameter.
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
        // Both bounds are inclusive: 1 and 65535 pass, while 0 and 65536 throw.
        if(mp_ts_fact < 1 || mp_ts_fact > 65535) {
            throw new Exception("Sample time factor must be at least 1 and at most 65535");
        }



                // calc block sample time
                double bp_ts = mp_ts_fact * this.getDedicatedBlock().getModel().getSampleTime();

                // check sample time
                if(bp_ts <= 0)
                {
                        // The factor is at least 1 by now, so the product is zero or negative
                        // exactly when the model sample time is zero or negative.
                        throw new Exception("Block sample time must be greater than zero");
                }

        // Variablen
        double Ts = 0.0;
        // Word length passed to every QFormat call, so the shifts and the integer coefficients are
        // sized for 16 bits.
        int BITS = 16;

        // Maskenwerte auslesen
        double Kp = Double.valueOf(KpMaskVal.getValue());
        double Ki = Double.valueOf(KiMaskVal.getValue());
        // The factor is parsed again from the mask text and intValue drops any fraction; falling
        // back to 1 for values at or below zero keeps Ts positive.
        int ts_fact = Double.valueOf(ts_factMaskVal.getValue()).intValue();
        if (ts_fact <= 0)
                ts_fact = 1;

        // Initial Handling für Converterblock setzen
        if(initHandlingMaskVal.getValue().equals("initialize integral"))
        {
                        // initHandling is coded as 0 for "initialize integral" and 1 for
                        // "initialize output"; any other combo text leaves the stored code as it
                        // was.
                        initHandlingCtrVal.setReal(0, 0, 0.0);
        }
        else if(initHandlingMaskVal.getValue().equals("initialize output"))
        {
                        initHandlingCtrVal.setReal(0, 0, 1.0);
        }

        // Regelerparameter berechnen
        Ts = ts_fact * this.getDedicatedBlock().getModel().getSampleTime();
        // Worked example: a model sample time of 0.0001 s and ts_fact 2 give Ts = 0.0002, so Ki =
        // 100 yields b0 = 0.02. b1 is Kp unchanged.
        double b0 = Ki*Ts;
        double b1 = Kp;

        // Rückgabewerte für ControllerBlock setzen
        sfrb0CtrVal.setReal(0, 0, Double.valueOf(QFormat.getQFormat(b0, BITS, true)));
        sfrb1CtrVal.setReal(0, 0, Double.valueOf(QFormat.getQFormat(b1, BITS, true)));
        b0CtrVal.setReal(0, 0, Double.valueOf(QFormat.getQValue(b0, (int)sfrb0CtrVal.getReal(0, 0), BITS, true)));
        b1CtrVal.setReal(0, 0, Double.valueOf(QFormat.getQValue(b1, (int)sfrb1CtrVal.getReal(0, 0), BITS, true)));






        /* Write computed values into implementation parameters and overwrite protected values */
        if (Double.isNaN(cp_b0)) {
            // Pushes the filled TNumeric objects into the implementation parameters; the else
            // branches apply only when a cp_ value holds a number.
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
     * Recovers Kp and Ki from the stored fixed-point coefficients and shifts and writes them into
     * the mask as text. The sample-time factor is checked the same way as in the forward path.
     */
    @Override
    public void convertImplementationToMask() throws Exception {
        /* get pointers to mask parameters data */
        MaskDouble KpMaskVal = (MaskDouble)getMaskParameter("Kp").getMaskDataType();
        TNumeric KpMaskData = (TNumeric)KpMaskVal.getData();
        // The mp_ values start as NaN or null, so the write-back below stores the recomputed Kp
        // and Ki and keeps the current initHandling text.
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
        int BITS = 16;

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
        // Ts is rebuilt as in the forward path, so Ki = b0 / Ts undoes b0 = Ki*Ts; for example, b0
        // 0.02 with Ts 0.0002 gives Ki = 100.
        Ts = ts_fact * this.getDedicatedBlock().getModel().getSampleTime();
        double Ki = b0 / Ts;
        double Kp = b1;

        // The values go into the mask's TNumeric data first; the setValue calls below then write
        // their full-string form into the mask parameters.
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

        // The combo's current text is written back unchanged; the stored initHandling code has no
        // effect on it.
        if (mp_initHandling == null) {
            getMaskParameter("initHandling").setValue(initHandlingMaskData.getString());
        } else {
            getMaskParameter("initHandling").setValue(mp_initHandling); 
        }
    }
}
