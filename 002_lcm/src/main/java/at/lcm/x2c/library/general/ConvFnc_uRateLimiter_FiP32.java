package at.lcm.x2c.library.general;

import at.lcm.bu21.general.dtypes.TNumeric;
import at.lcm.x2c.core.structure.JavaConversionFunction;
import at.lcm.x2c.core.structure.MaskDouble;
import at.lcm.x2c.utils.QFormat;

/**
 * Converts the rise time Tr, fall time Tf and sample time factor ts_fact from the mask into the
 * per-sample rates RateUp and RateDown, stored in fixed point, and converts them back.
 */
public class ConvFnc_uRateLimiter_FiP32 extends JavaConversionFunction {

	private static final long serialVersionUID = 1L;
	
	/**
	 * Each rate is Ts / T, the fraction the output may move per sample, where Ts is ts_fact times
	 * the model sample time.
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
		int BITS = 32;
			
		double Tr = + Double.valueOf(TrMaskVal.getValue()).doubleValue();
		double Tf = + Double.valueOf(TfMaskVal.getValue()).doubleValue();
		int ts_fact = Double.valueOf(ts_factMaskVal.getValue()).intValue();
		// trick: accept zero as default
		if( ts_fact <= 0)
			ts_fact = 1;
		
		// Ts must be built the same way in both directions, or times read back will not match the
		// ones entered.
		Ts = ts_fact * getDedicatedBlock().getModel().getSampleTime();
		// and here comes the trick. To prevent the Divide By Zero Error: just limit the minimum to sample time
		// that leads to a rate of one!
		if(Tr < Ts)
			Tr = Ts;
		// Raising Tr and Tf to at least Ts keeps each rate at most 1 when Ts is positive. A zero
		// or negative time also becomes Ts instead of causing a division by zero.
		if(Tf < Ts)
			Tf = Ts;
		
		// QFormat quantizes the rate with BITS-1 = 31 and BITS = 32. For example, Ts = 0.0001 s
		// and Tr = 0.1 s give a rate of 0.001 before quantizing.
		RateUpCtrVal.setReal(0, 0, QFormat.getQValue( (Ts / Tr),BITS-1,BITS,true));
		RateDownCtrVal.setReal(0, 0, QFormat.getQValue( (Ts / Tf),BITS-1,BITS,true));
		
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
		int BITS = 32;
			
		double RateUp = RateUpCtrVal.getReal(0, 0);
		double RateDown = RateDownCtrVal.getReal(0, 0);
		int ts_fact = Double.valueOf(ts_factMaskVal.getValue()).intValue();

		Ts = ts_fact * getDedicatedBlock().getModel().getSampleTime();
		
		// Tr and Tf represent time so they are doubles
		// This might lead to problems when values are small!
		TrMaskData.setReal(0,0,Ts / QFormat.getDecValue((long) RateUp, BITS-1, BITS, true));
		// The stored value is truncated to a whole raw count before QFormat turns it back into a
		// fraction. A rate of 0.001 with Ts = 0.0001 s gives 0.1 s. A raw count of 0 gives an
		// infinite time, and times entered below Ts come back as Ts.
		TfMaskData.setReal(0,0,Ts / QFormat.getDecValue((long) RateDown, BITS-1, BITS, true));
				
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
