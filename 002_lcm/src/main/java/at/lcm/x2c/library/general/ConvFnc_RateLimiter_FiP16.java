/*
 * Converts the rate limiter mask parameters Tr, Tf and ts_fact into the implementation parameters
 * RateUp and RateDown and back, storing the ratios Ts/Tr and Ts/Tf as fixed-point numbers through
 * QFormat. Each direction first checks that ts_fact is a whole number from 1 to 65535 and that
 * ts_fact times the model sample time is positive. Each direction then forms Ts from that same
 * product. convertMaskToImplementation encodes the ratios with getQValue.
 * convertImplementationToMask decodes them with getDecValue and divides Ts by the result, so both
 * directions depend on the current model sample time.
 */
package at.lcm.x2c.library.general;

import at.lcm.bu21.general.dtypes.TNumeric;
import at.lcm.x2c.core.structure.JavaConversionFunction;
import at.lcm.x2c.core.structure.MaskDouble;
import at.lcm.x2c.utils.QFormat;

public class ConvFnc_RateLimiter_FiP16 extends JavaConversionFunction {

    private static final long serialVersionUID = 1L;

    @Override
    public void convertMaskToImplementation() throws Exception {
        // GET MASK PARAMETER VALUES
        MaskDouble TrMaskVal = (MaskDouble)getMaskParameter("Tr").getMaskDataType();
        TNumeric TrMaskData = (TNumeric)TrMaskVal.getData();
        double mp_Tr = TrMaskData.getReal(0, 0);
        
        MaskDouble TfMaskVal = (MaskDouble)getMaskParameter("Tf").getMaskDataType();
        TNumeric TfMaskData = (TNumeric)TfMaskVal.getData();
        double mp_Tf = TfMaskData.getReal(0, 0);
        
        MaskDouble ts_factMaskVal = (MaskDouble)getMaskParameter("ts_fact").getMaskDataType();
        TNumeric ts_factMaskData = (TNumeric)ts_factMaskVal.getData();
        double mp_ts_fact = ts_factMaskData.getReal(0,0);
        
        // GET CONTROLLER PROTOTYPE DEFINITIONS
        TNumeric RateUpCtrVal = getImplementationParameterData("RateUp");
        // cp_RateUp and cp_RateDown stay NaN in this method, so the write step at the end stores
        // the freshly encoded RateUpCtrVal and RateDownCtrVal.
        double cp_RateUp = Double.NaN;
        TNumeric RateDownCtrVal = getImplementationParameterData("RateDown");
        double cp_RateDown = Double.NaN;
        
        // check sample time factor
        if(Math.rint(mp_ts_fact)!=mp_ts_fact)
            throw new Exception("Sample time factor must be a whole number");
        // The rint test above rejects fractions such as 2.5, and also NaN, which never equals
        // itself; this test then rejects values such as 0 or 70000.
        if(mp_ts_fact<1||mp_ts_fact>65535)
            throw new Exception("Sample time factor must be at least 1 and at most 65535");
        
        // check sample time
        double bp_ts = mp_ts_fact*getDedicatedBlock().getModel().getSampleTime();
        // The factor is at least 1 here, so this fails only when the model sample time is zero or
        // negative.
        if(bp_ts<=0)
            throw new Exception("Block sample time must be greater than zero");
        
        double Ts=0.0;
        // 31 and BITS go to getQValue here and to getDecValue in convertImplementationToMask; the
        // two calls must keep the same pair.
        int BITS = 32;
        double Tr = Double.valueOf(TrMaskVal.getValue());
        double Tf = Double.valueOf(TfMaskVal.getValue());
        int ts_fact = Double.valueOf(ts_factMaskVal.getValue()).intValue();
        // Falling back to 1 keeps Ts positive even if the factor read through getValue is not.
        if (ts_fact<=0) ts_fact=1;
        Ts = ts_fact * getDedicatedBlock().getModel().getSampleTime();
        // Raising Tr and Tf to at least Ts keeps each ratio in (0, 1]. For example, with Ts =
        // 0.001, Tr = 0.5 gives 0.002, while Tr = 0.0002 is raised to 0.001 and gives 1.
        if(Tr<Ts) Tr=Ts;
        if(Tf<Ts) Tf=Ts;
        
        // convert mask to implementation
        RateUpCtrVal.setReal(0, 0, QFormat.getQValue(Ts/Tr, 31, BITS, true));
        RateDownCtrVal.setReal(0, 0, QFormat.getQValue(Ts/Tf, 31, BITS, true));
        
        // write converted values to controller protoytpe parameters, if the parameters have not been defined otherwise
        if(Double.isNaN(cp_RateUp))
            setImplementationParameterData("RateUp", RateUpCtrVal);
        else
            setImplementationParameterData("RateUp", new TNumeric(cp_RateUp));
        
        if(Double.isNaN(cp_RateDown))
            setImplementationParameterData("RateDown", RateDownCtrVal);
        else
            setImplementationParameterData("RateDown", new TNumeric(cp_RateDown));
    }

    /**
     * Every check throws before Tr or Tf is written. mp_Tr and mp_Tf stay NaN, so the values
     * computed from RateUp and RateDown are the ones stored.
     */
    @Override
    public void convertImplementationToMask() throws Exception {
        // GET MASK PARAMETER VALUES
        MaskDouble TrMaskVal = (MaskDouble)getMaskParameter("Tr").getMaskDataType();
        TNumeric TrMaskData = (TNumeric)TrMaskVal.getData();
        double mp_Tr = Double.NaN;
        
        MaskDouble TfMaskVal = (MaskDouble)getMaskParameter("Tf").getMaskDataType();
        TNumeric TfMaskData = (TNumeric)TfMaskVal.getData();
        double mp_Tf = Double.NaN;
        
        MaskDouble ts_factMaskVal = (MaskDouble)getMaskParameter("ts_fact").getMaskDataType();
        TNumeric ts_factMaskData = (TNumeric)ts_factMaskVal.getData();
        double mp_ts_fact = ts_factMaskData.getReal(0,0);
        
        // GET CONTROLLER PROTOTYPE DEFINITIONS
        TNumeric RateUpCtrVal = getImplementationParameterData("RateUp");
        double cp_RateUp = RateUpCtrVal.getReal(0, 0);
        TNumeric RateDownCtrVal = getImplementationParameterData("RateDown");
        double cp_RateDown = RateDownCtrVal.getReal(0, 0);
        
        // check sample time factor
        if(Math.rint(mp_ts_fact)!=mp_ts_fact)
            throw new Exception("Sample time factor must be a whole number");
        if(mp_ts_fact<1||mp_ts_fact>65535)
            throw new Exception("Sample time factor must be at least 1 and at most 65535");
        
        // check sample time
        double bp_ts = mp_ts_fact*getDedicatedBlock().getModel().getSampleTime();
        if(bp_ts<=0)
            throw new Exception("Block sample time must be greater than zero");
        
        // temp variables
        double Ts=0.0;
        int BITS = 32;
        double RateUp = cp_RateUp;
        double RateDown = cp_RateDown;
        // Unlike the forward method, there is no fallback to 1 here, so Ts rests on the range
        // check above.
        int ts_fact = Double.valueOf(ts_factMaskVal.getValue()).intValue();
        Ts = ts_fact * getDedicatedBlock().getModel().getSampleTime();
        
        // convert implementation to mask
        TrMaskData.setReal(0, 0, (Ts/QFormat.getDecValue((long)RateUp,31,BITS,true)));
        // Tr and Tf are Ts divided by the decoded ratio; for example, Ts = 0.001 and a ratio
        // decoding to 0.002 give 0.5. The (long) cast drops any fraction of the stored value. A
        // ratio decoding to 0 gives Infinity or NaN rather than an exception, because Ts is a
        // double.
        TfMaskData.setReal(0, 0, (Ts/QFormat.getDecValue((long)RateDown,31,BITS,true)));
        
        // write converted values to mask parameters
        if(Double.isNaN(mp_Tr))
            getMaskParameter("Tr").setValue(TrMaskData.toFullString());
        else
            getMaskParameter("Tr").setValue(new TNumeric(mp_Tr).toFullString());
        
        if(Double.isNaN(mp_Tf))
            getMaskParameter("Tf").setValue(TfMaskData.toFullString());
        else
            getMaskParameter("Tf").setValue(new TNumeric(mp_Tf).toFullString());
    }

}
