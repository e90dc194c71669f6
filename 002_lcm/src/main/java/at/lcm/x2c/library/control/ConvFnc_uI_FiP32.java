package at.lcm.x2c.library.control;

import at.lcm.bu21.general.dtypes.TNumeric;
import at.lcm.x2c.core.structure.JavaConversionFunction;
import at.lcm.x2c.core.structure.MaskDouble;
import at.lcm.x2c.utils.QFormat;

/**
 * This block generates the backwards rectangular integration 
 *
 *
 *    y(n) =  y(n-1) + Ki * Ts * u(n), y(-n) = 0 
 *   
 */
public class ConvFnc_uI_FiP32 extends JavaConversionFunction
{
    private static final long serialVersionUID = 1L;

    /**
     * Converts the block's mask parameters into the respective implementation parameters.
     * Aborts by throwing an exception if the parameters are invalid.
     * 
     */
    public void convertMaskToImplementation() throws Exception {
        // FiP reference data type and reference variables for parameters that need consideration in the calculations
        
        MaskDouble KiMaskVal = (MaskDouble) getMaskParameter("Ki").getMaskDataType();	// Integral gain
        // The mask value is read here only for the range checks; the computation below parses the
        // mask string again.
        TNumeric KiMaskData = (TNumeric) KiMaskVal.getData();
        
        double mp_Ki =  KiMaskData.getReal(0, 0);
		 
        MaskDouble ts_factMaskVal = (MaskDouble) getMaskParameter("ts_fact").getMaskDataType();	// sample time factor
		TNumeric ts_factMaskData = (TNumeric) ts_factMaskVal.getData();
		double mp_ts_fact = ts_factMaskData.getReal(0, 0);
		
		// Get implementation parameter b0 and sfr 
        TNumeric b0CtrVal = getImplementationParameterData("b0");
		// NaN means no override, so the computed b0 is always written below.
		double cp_b0 = Double.NaN;
        
        TNumeric sfrCtrVal = getImplementationParameterData("sfr");
		double cp_sfr = Double.NaN;
		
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
		final int BITS = 32;
	    	
		// Convert mask values to double
		double Ki = Double.valueOf(KiMaskVal.getValue());
		// After the checks above this is already at least 1, so the fallback below is not expected
		// to run.
		int ts_fact = Double.valueOf(ts_factMaskVal.getValue()).intValue();
		if(ts_fact <= 0) {
			ts_fact = 1;
		}
		 
		Ts = ts_fact * getDedicatedBlock().getModel().getSampleTime();
		
		// The per-step gain of the integrator: with Ki = 10 and Ts = 0.001, b0 = 0.01.
		double b0 = Ki * Ts;
		
		// Get Q format und values for b0
		sfrCtrVal.setReal(0, 0, QFormat.getQFormat(b0, BITS, true));
		// sfr must be set first, because the quantised b0 is scaled by that same number of
		// fractional bits.
		b0CtrVal.setReal(0, 0,	QFormat.getQValue(b0, (int)sfrCtrVal.getReal(0, 0), BITS, true));
		
	    if(Double.isNaN(cp_b0)) {
	    	setImplementationParameterData("b0", b0CtrVal);
	    }
	    else {
	    	setImplementationParameterData("b0", new TNumeric(cp_b0));
	    }
	    
	    // Like cp_b0, cp_sfr stays NaN, so the computed shift factor is always stored.
	    if(Double.isNaN(cp_sfr)) {
	    	setImplementationParameterData("sfr", sfrCtrVal);
	    }
	    else {
	    	setImplementationParameterData("sfr", new TNumeric(cp_sfr));
	    }
		
	}

    /**
     * Converts the block's implementation parameters into the respective mask parameters.
     * Aborts by throwing an exception if the parameters are invalid.
     *
     */
    public void convertImplementationToMask() throws Exception {
        // FiP reference data type and reference variables for parameters that need consideration in the calculations
        
        MaskDouble KiMaskVal = (MaskDouble) getMaskParameter("Ki").getMaskDataType();	// Integral gain
        TNumeric KiMaskData = (TNumeric) KiMaskVal.getData();
        double mp_Ki = Double.NaN;
		 
        MaskDouble ts_factMaskVal = (MaskDouble) getMaskParameter("ts_fact").getMaskDataType();	// sample time factor
		TNumeric ts_factMaskData = (TNumeric) ts_factMaskVal.getData();
		double mp_ts_fact = ts_factMaskData.getReal(0, 0);
		
		// Get implementation parameter b0 and sfr 
        TNumeric b0CtrVal = getImplementationParameterData("b0");
		// b0 is held as a signed 32-bit Q-format integer; sfr gives its number of fractional bits.
		double cp_b0 = b0CtrVal.getReal(0, 0);
        
        TNumeric sfrCtrVal = getImplementationParameterData("sfr");
		double cp_sfr = sfrCtrVal.getReal(0, 0);
		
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
		final int BITS = 32;
	    	
		// Get real values from q values
		double b0 = cp_b0;
		double sfr = cp_sfr;
		
		// Both values are truncated to whole numbers before the Q value is converted back to a
		// real number.
		b0 = QFormat.getDecValue((long)b0, (int)sfr, BITS, true);
		
		// Convert mask values to double
		int ts_fact = Double.valueOf(ts_factMaskVal.getValue()).intValue();
		Ts = ts_fact * getDedicatedBlock().getModel().getSampleTime();
		
		// The inverse of b0 = Ki * Ts; precision lost to Q quantisation means Ki may differ
		// slightly from the value entered.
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
