package at.lcm.x2c.library.control;

import at.lcm.bu21.general.dtypes.TNumeric;
import at.lcm.x2c.core.structure.JavaConversionFunction;
import at.lcm.x2c.core.structure.MaskDouble;

/**
 * This block generates the backwards rectangular integration 
 *
 *
 *    y(n) =  y(n-1) + Ki * Ts * u(n), y(-n) = 0 
 *   
 */
public class ConvFnc_uI_Float32 extends JavaConversionFunction
{
    private static final long serialVersionUID = 1L;

    /**
     * Converts the block's mask parameters into the respective implementation parameters.
     * Aborts by throwing an exception if the parameters are invalid.
     * 
     */
    public void convertMaskToImplementation() throws Exception {
        // Reference variables for parameters that need consideration in the calculations
        
        MaskDouble KiMaskVal = (MaskDouble) getMaskParameter("Ki").getMaskDataType();	// Integral gain
        TNumeric KiMaskData = (TNumeric) KiMaskVal.getData();
        
        // The mask value is read here only for the range checks; the computation below parses the
        // mask string again.
        double mp_Ki =  KiMaskData.getReal(0, 0);
		 
        MaskDouble ts_factMaskVal = (MaskDouble) getMaskParameter("ts_fact").getMaskDataType();	// sample time factor
		TNumeric ts_factMaskData = (TNumeric) ts_factMaskVal.getData();
		double mp_ts_fact = ts_factMaskData.getReal(0, 0);
		
		// Get implementation parameter b0 
        TNumeric b0CtrVal = getImplementationParameterData("b0");
		// NaN means no override, so the computed b0 is always written below.
		double cp_b0 = Double.NaN;
		
		// Check if sample time factor is an integer number
		if (Math.rint(mp_ts_fact) != mp_ts_fact) {
			// A fractional factor would be truncated by intValue() later, so it is rejected here.
			throw new Exception("Sample time factor must be a whole number");
		}
		// Check if sample time factor is within boundaries
		if ((mp_ts_fact < 1.0) || (mp_ts_fact > 0xFFFF)) {
			// The factor is limited to 1..65535, the range of an unsigned 16-bit count.
			throw new Exception("Sample time factor must be at least 1 and at most 65535");
		}
		// Get block sample time 
		double bp_ts = mp_ts_fact * getDedicatedBlock().getModel().getSampleTime();
		// A zero or negative model sample time would make b0 zero or of the wrong sign, and the
		// reverse conversion would divide by it.
		if (bp_ts <= 0) {
			throw new Exception("Block sample time must be greater than zero");
		}
			
		// Calculate controller parameters	
		// b0 = Ki * ts, where 
		// Ki ... integral gain, ts ... block sample time
		double Ts 	= 0.0;
	    	
		// Convert mask values to double
		double Ki = Double.valueOf(KiMaskVal.getValue());
		int ts_fact = Double.valueOf(ts_factMaskVal.getValue()).intValue();
		if(ts_fact <= 0) {
			ts_fact = 1;
		}
		 
		Ts = ts_fact * getDedicatedBlock().getModel().getSampleTime();
		
		// The per-step gain, stored as a real number with no Q scaling: Ki = 10 and Ts = 0.001
		// give b0 = 0.01.
		double b0 = Ki * Ts;
		
		// Set value for b0
		b0CtrVal.setReal(0, 0, b0);
		
	    // cp_b0 is always NaN, so this branch is always taken.
	    if(Double.isNaN(cp_b0)) {
	    	setImplementationParameterData("b0", b0CtrVal);
	    }
	    else {
	    	setImplementationParameterData("b0", new TNumeric(cp_b0));
	    }
		
	}

    /**
     * Converts the block's implementation parameters into the respective mask parameters.
     * Aborts by throwing an exception if the parameters are invalid.
     *
     */
    public void convertImplementationToMask() throws Exception {
        // Reference variables for parameters that need consideration in the calculations
        
        MaskDouble KiMaskVal = (MaskDouble) getMaskParameter("Ki").getMaskDataType();	// Integral gain
        TNumeric KiMaskData = (TNumeric) KiMaskVal.getData();
        double mp_Ki = Double.NaN;
		 
        MaskDouble ts_factMaskVal = (MaskDouble) getMaskParameter("ts_fact").getMaskDataType();	// sample time factor
		TNumeric ts_factMaskData = (TNumeric) ts_factMaskVal.getData();
		double mp_ts_fact = ts_factMaskData.getReal(0, 0);
		
		// Get implementation parameter b0 
        TNumeric b0CtrVal = getImplementationParameterData("b0");
		// The floating-point b0 is used directly; no sfr is involved.
		double cp_b0 = b0CtrVal.getReal(0, 0);
        
		// Check if sample time factor is an integer number
		if (Math.rint(mp_ts_fact) != mp_ts_fact) {
			throw new Exception("Sample time factor must be a whole number");
		}
		// Check if sample time factor is within boundaries
		if ((mp_ts_fact < 1.0) || (mp_ts_fact > 0xFFFF)) {
			throw new Exception("Sample time factor must be at least 1 and at most 65535");
		}
		// Get block sample time 
		double bp_ts = mp_ts_fact * getDedicatedBlock().getModel().getSampleTime();
		if (bp_ts <= 0) {
			throw new Exception("Block sample time must be greater than zero");
		}
			
		// Calculate controller parameters	
		// Ki = b0 / ts, where 
		// b0 ... discrete input parameter, ts ... block sample time
		double Ts 	= 0.0;
	    	
		// Get value of b0
		double b0 = cp_b0;
		
		// Convert mask values to double
		int ts_fact = Double.valueOf(ts_factMaskVal.getValue()).intValue();
		Ts = ts_fact * getDedicatedBlock().getModel().getSampleTime();
		
		// The inverse of b0 = Ki * Ts; the checks above ensure Ts is greater than zero.
		double Ki = b0 / Ts;
		KiMaskData.setReal(0, 0, Ki);
		
        // mp_Ki is always NaN here, so Ki is always taken from the computed b0.
        if(Double.isNaN(mp_Ki)) {
			getMaskParameter("Ki").setValue(KiMaskData.toFullString());
		}
		else {
			getMaskParameter("Ki").setValue(new TNumeric(mp_Ki).toFullString());
		}
	}
}
