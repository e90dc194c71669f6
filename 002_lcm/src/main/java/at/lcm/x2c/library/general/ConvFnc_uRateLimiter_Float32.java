package at.lcm.x2c.library.general;

import at.lcm.bu21.general.dtypes.TNumeric;
import at.lcm.x2c.core.structure.JavaConversionFunction;
import at.lcm.x2c.core.structure.MaskDouble;

/**
 * Floating-point version: converts Tr, Tf and ts_fact into the per-sample rates RateUp and
 * RateDown as plain values, with no quantization, and converts them back.
 */
public class ConvFnc_uRateLimiter_Float32 extends JavaConversionFunction {

	private static final long serialVersionUID = 1L;
	
	/**
	 * Each rate is Ts / T, where Ts is ts_fact times the model sample time.
	 */
	@Override
	public void convertMaskToImplementation() throws Exception {
		// CALCULATE IMPLEMENTATION PARAMETER FROM MASK PARAMETER

		//PARAMETER INSTANCE
		MaskDouble TrMaskVal = (MaskDouble)getMaskParameter("Tr").getMaskDataType();	
		TNumeric TrMaskData = TrMaskVal.getData();
		double mp_Tr = TrMaskData.getReal(0, 0);
		MaskDouble TfMaskVal = (MaskDouble)getMaskParameter("Tf").getMaskDataType();	
		TNumeric TfMaskData = TfMaskVal.getData();
		double mp_Tf = TfMaskData.getReal(0, 0);
		
		MaskDouble ts_factMaskVal = (MaskDouble)getMaskParameter("ts_fact").getMaskDataType();	
		TNumeric ts_factMaskData = ts_factMaskVal.getData();
		double mp_ts_fact = ts_factMaskData.getReal(0, 0);		
		
		TNumeric RateUpCtrVal = getImplementationParameterData("RateUp");
		double cp_RateUp = Double.NaN;	
		TNumeric RateDownCtrVal = getImplementationParameterData("RateDown");
		double cp_RateDown = Double.NaN;	
		
		// CHECK INPUTS
		// only whole numbers allowed
		if (Math.rint(mp_ts_fact)!=mp_ts_fact)
			throw (new Exception("Sample time factor must be a whole number"));
		// make sure ts_fact is in range
		if( mp_ts_fact < 1 || mp_ts_fact > 65535)
			throw (new Exception("Sample time factor must be at least 1 and at most 65535"));				
		// check if we have a sample time set in the refblock
		double bp_ts = mp_ts_fact * getDedicatedBlock().getModel().getSampleTime();
		// A zero or negative sample time would give zero or negative rates below, so conversion
		// stops here.
		if( bp_ts <= 0)
			throw (new Exception("Block sample time must be greater than zero"));
			
		// CONVERTING IMPLEMENTATION PARAMETER
		double Ts = 0;
			
		double Tr = + Double.valueOf(TrMaskVal.getValue()).doubleValue();
		double Tf = + Double.valueOf(TfMaskVal.getValue()).doubleValue();
		int ts_fact = Double.valueOf(ts_factMaskVal.getValue()).intValue();
		// trick: accept zero as default
		if( ts_fact <= 0)
			ts_fact = 1;
		
		// Ts must be built the same way as in the reverse conversion, or times read back will not
		// match.
		Ts = ts_fact * getDedicatedBlock().getModel().getSampleTime();
		// and here comes the trick. To prevent the Divide By Zero Error: just limit the minimum to sample time
		// that leads to a rate of one!
		if(Tr < Ts)
			Tr = Ts;
		// Raising Tr and Tf to at least Ts keeps each rate at most 1 when Ts is positive. A zero
		// or negative time also becomes Ts instead of dividing by zero.
		if(Tf < Ts)
			Tf = Ts;
		
		// For example, Ts = 0.001 s and Tr = 0.5 s give RateUp = 0.002.
		RateUpCtrVal.setReal(0, 0, Ts / Tr);
		RateDownCtrVal.setReal(0, 0, Ts / Tf);
		
		// only if there is no given value then use the computed from this conversion
		if (Double.isNaN(cp_RateUp)) {
			setImplementationParameterData("RateUp", RateUpCtrVal);
		} else {
			setImplementationParameterData("RateUp", new TNumeric(cp_RateUp));
		}
		if (Double.isNaN(cp_RateDown)) {
			setImplementationParameterData("RateDown", RateDownCtrVal);
		} else {
			setImplementationParameterData("RateDown", new TNumeric(cp_RateDown));
		}		
		
	}

	/**
	 * Reverse conversion: recovers Tr and Tf as Ts divided by the stored rate and writes them to
	 * the mask as text.
	 */
	@Override
	public void convertImplementationToMask() throws Exception {
		//PARAMETER INSTANCE
		MaskDouble TrMaskVal = (MaskDouble)getMaskParameter("Tr").getMaskDataType();	
		TNumeric TrMaskData = TrMaskVal.getData();
		double mp_Tr = Double.NaN;
		
		MaskDouble TfMaskVal = (MaskDouble)getMaskParameter("Tf").getMaskDataType();	
		TNumeric TfMaskData = TfMaskVal.getData();
		double mp_Tf = Double.NaN;
				
		MaskDouble ts_factMaskVal = (MaskDouble)getMaskParameter("ts_fact").getMaskDataType();	
		TNumeric ts_factMaskData = ts_factMaskVal.getData();
		double mp_ts_fact = ts_factMaskData.getReal(0, 0);
		
		TNumeric RateUpCtrVal = getImplementationParameterData("RateUp");
		double RateUp2 = RateUpCtrVal.getReal(0, 0);
		TNumeric RateDownCtrVal = getImplementationParameterData("RateDown");
		double RateDown2 = RateDownCtrVal.getReal(0, 0);		
		// check inputs
		// only whole numbers allowed
		if (Math.rint(mp_ts_fact)!=mp_ts_fact)
			throw (new Exception("Sample time factor must be a whole number"));
		// make sure ts_fact is in range
		if( mp_ts_fact < 1 || mp_ts_fact > 65535)
			throw (new Exception("Sample time factor must be at least 1 and at most 65535"));				
		// check if we have a sample time set in the refblock
		double bp_ts = mp_ts_fact * getDedicatedBlock().getModel().getSampleTime();
		if( bp_ts <= 0)
			throw (new Exception("Block sample time must be greater than zero"));				
		// CONVERTING
		double Ts = 0;
			
		double RateUp = RateUpCtrVal.getReal(0, 0);
		double RateDown = RateDownCtrVal.getReal(0, 0);
		int ts_fact = Double.valueOf(ts_factMaskVal.getValue()).intValue();

		Ts = ts_fact * getDedicatedBlock().getModel().getSampleTime();
		
		// Tr and Tf represent time so they are doubles
		// This might lead to problems when values are small!
		TrMaskData.setReal(0,0,Ts / RateUp);
		// With Ts = 0.001 s, RateDown = 0.002 gives Tf = 0.5 s. A rate of 0 gives an infinite
		// time, and times entered below Ts come back as Ts.
		TfMaskData.setReal(0,0,Ts / RateDown);
				
		//only if there is no given value then use the computed from this back conversion
		if (Double.isNaN(mp_Tr)) {
			getMaskParameter("Tr").setValue(TrMaskData.toFullString());
		} else {
			getMaskParameter("Tr").setValue((new TNumeric(mp_Tr)).toFullString());
		}			
		if (Double.isNaN(mp_Tf)) {
			getMaskParameter("Tf").setValue(TfMaskData.toFullString());
		} else {
			getMaskParameter("Tf").setValue((new TNumeric(mp_Tf)).toFullString());
		}		
	}

}
