package at.lcm.x2c.library.general;

import at.lcm.bu21.general.dtypes.TNumeric;
import at.lcm.x2c.core.structure.JavaConversionFunction;
import at.lcm.x2c.core.structure.MaskDouble;

/**
 * Conversion between Simulink and C language of a Bool Sequencer Block
 * 
 * Mask Parameters:
 * - Delay1: (real) Initial Delay in seconds with Type Double
 * - Delay2: (real) Second Delay in seconds with Type Double
 * - Delay3: (real) Third Delay in seconds with Type Double
 * - Delay4: (real) Fourth Delay in seconds with Type Double
 * - ts_fact: (integer) %V(Ts) * %V(ts_fact) = Controller Sampletime
 * 
 * Controller Parameters:
 * - delay1: (real) - Initial Delay in sample steps with Type uint16
 * - delay2: (real) - Second Delay in sample steps with Type uint16
 * - delay3: (real) - Third Delay in sample steps with Type uint16
 * - delay4: (real) - Fourth Delay in sample steps with Type uint16
 * 
 */
public class ConvFnc_Sequencer_Bool extends
		JavaConversionFunction {
	private static final long serialVersionUID = 1L;

	/**
	 * Conversion from Simulink to C
	 * @throws Exception 
	 */
	public void convertMaskToImplementation() throws Exception {
		// get Mask Parameters
		//
		MaskDouble Delay1MaskVal = (MaskDouble)getMaskParameter("Delay1").getMaskDataType();
		TNumeric Delay1MaskData = ((TNumeric) Delay1MaskVal.getData());
		double mp_Delay1 = Delay1MaskData.getReal(0, 0);

		MaskDouble Delay2MaskVal = (MaskDouble)getMaskParameter("Delay2").getMaskDataType();
		TNumeric Delay2MaskData = ((TNumeric) Delay2MaskVal.getData());
		double mp_Delay2 = Delay2MaskData.getReal(0, 0);

		MaskDouble Delay3MaskVal = (MaskDouble)getMaskParameter("Delay3").getMaskDataType();
		TNumeric Delay3MaskData = ((TNumeric) Delay3MaskVal.getData());
		double mp_Delay3 = Delay3MaskData.getReal(0, 0);

		MaskDouble Delay4MaskVal = (MaskDouble)getMaskParameter("Delay4").getMaskDataType();
		TNumeric Delay4MaskData = ((TNumeric) Delay4MaskVal.getData());		
		double mp_Delay4 = Delay4MaskData.getReal(0, 0);

		MaskDouble ts_factMaskVal = (MaskDouble) getMaskParameter("ts_fact").getMaskDataType();
		TNumeric ts_factMaskData = ((TNumeric) ts_factMaskVal.getData());
		double mp_ts_fact = ts_factMaskData.getReal(0, 0);

		// get Controller Parameters
		//
		TNumeric delay1CtrVal = (TNumeric) this.getImplementationParameterData("delay1");
		double cp_delay1 = Double.NaN;

		TNumeric delay2CtrVal = (TNumeric) this.getImplementationParameterData("delay2");
		double cp_delay2 = Double.NaN;
		
		TNumeric delay3CtrVal = (TNumeric) this.getImplementationParameterData("delay3");
		double cp_delay3 = Double.NaN;

		TNumeric delay4CtrVal = (TNumeric) this.getImplementationParameterData("delay4");
		double cp_delay4 = Double.NaN;

		// Process parameters
		// Check for a whole number
		if(Math.rint(mp_ts_fact) != mp_ts_fact){
			throw new Exception("Sample time factor must be a whole number");
		}
		// Check for a value between 1 and 2^16-1
		if((mp_ts_fact < 1.0)||(mp_ts_fact > 65535.0)){
			throw new Exception("Sample time factor must be at least 1 and at most 65535");
		}
		// Check block's sampletime
		double bp_ts = mp_ts_fact * getDedicatedBlock().getModel().getSampleTime();
		if(bp_ts <= 0.0){
			throw new Exception("Block sample time must be greater than zero");
		}

		double delay1;
		double delay2;
		double delay3;
		double delay4;
		int ts_fact;
		double Ts = 0;
		int UINT16_MAX = 65535;
		
		delay1 = Double.valueOf(Delay1MaskVal.getValue());
		delay2 = Double.valueOf(Delay2MaskVal.getValue());
		delay3 = Double.valueOf(Delay3MaskVal.getValue());
		delay4 = Double.valueOf(Delay4MaskVal.getValue());
		// Parsed again from the string; the checks above already confine it to 1..65535, so the
		// clamp to 1 below never changes it.
		ts_fact = Double.valueOf(ts_factMaskVal.getValue()).intValue();
		// Ts is the controller sample time; for example model sample time 0.001 s and ts_fact 10
		// give Ts 0.01 s.
		Ts = ts_fact*getDedicatedBlock().getModel().getSampleTime();
		
		// Negative delays are clamped to zero so the step count is never negative.
		if (delay1 < 0.0){
			delay1 = 0.0;
		}
		if (delay2 < 0.0){
			delay2 = 0.0;
		}		
		if (delay3 < 0.0){
			delay3 = 0.0;
		}
		if (delay4 < 0.0){
			delay4 = 0.0;
		}
		if (ts_fact <= 0){
			ts_fact = 1;
		}
		
		// convert delays from seconds to sample steps
		delay1 /= Ts;
		delay2 /= Ts;
		delay3 /= Ts;
		delay4 /= Ts;
		
		// Check for UINT16 overflow
		if (delay1 > UINT16_MAX){
			throw new Exception("Sequencer-Block: Delay 1 is too high!");
		}
		if (delay2 > UINT16_MAX){
			throw new Exception("Sequencer-Block: Delay 2 is too high!");
		}
		if (delay3 > UINT16_MAX){
			throw new Exception("Sequencer-Block: Delay 3 is too high!");
		}
		if (delay4 > UINT16_MAX){
			throw new Exception("Sequencer-Block: Delay 4 is too high!");
		}

		delay1CtrVal.setReal(0, 0, delay1);
		delay2CtrVal.setReal(0, 0, delay2);
		delay3CtrVal.setReal(0, 0, delay3);
		delay4CtrVal.setReal(0, 0, delay4);

		// Merge parameters
		//
		if (Double.isNaN(cp_delay1)) {
			this.setImplementationParameterData("delay1", delay1CtrVal);
		} else {
			this.setImplementationParameterData("delay1", new TNumeric(cp_delay1));
		}
		if (Double.isNaN(cp_delay2)) {
			this.setImplementationParameterData("delay2", delay2CtrVal);
		} else {
			this.setImplementationParameterData("delay2", new TNumeric(cp_delay2));
		}
		if (Double.isNaN(cp_delay3)) {
			this.setImplementationParameterData("delay3", delay3CtrVal);
		} else {
			this.setImplementationParameterData("delay3", new TNumeric(cp_delay3));
		}
		if (Double.isNaN(cp_delay4)) {
			this.setImplementationParameterData("delay4", delay4CtrVal);
		} else {
			this.setImplementationParameterData("delay4", new TNumeric(cp_delay4));
		}
	}

	/**
	 * Reverse conversion: steps are multiplied by the same Ts, so 50 steps at Ts 0.01 s give 0.5
	 * s. Negative clamping done earlier is not undone.
	 */
	@Override
	public void convertImplementationToMask() throws Exception {

		// get Mask Parameters
		//
		MaskDouble Delay1MaskVal = (MaskDouble)getMaskParameter("Delay1").getMaskDataType();
		TNumeric Delay1MaskData = ((TNumeric) Delay1MaskVal.getData());
		double mp_Delay1 = Double.NaN;

		MaskDouble Delay2MaskVal = (MaskDouble)getMaskParameter("Delay2").getMaskDataType();
		TNumeric Delay2MaskData = ((TNumeric) Delay2MaskVal.getData());
		double mp_Delay2 = Double.NaN;

		MaskDouble Delay3MaskVal = (MaskDouble)getMaskParameter("Delay3").getMaskDataType();
		TNumeric Delay3MaskData = ((TNumeric) Delay3MaskVal.getData());
		double mp_Delay3 = Double.NaN;

		MaskDouble Delay4MaskVal = (MaskDouble)getMaskParameter("Delay4").getMaskDataType();
		TNumeric Delay4MaskData = ((TNumeric) Delay4MaskVal.getData());		
		double mp_Delay4 = Double.NaN;

		MaskDouble ts_factMaskVal = (MaskDouble) getMaskParameter("ts_fact").getMaskDataType();
		TNumeric ts_factMaskData = ((TNumeric) ts_factMaskVal.getData());
		double mp_ts_fact = ts_factMaskData.getReal(0, 0);

		// get Controller Parameters
		//
		TNumeric delay1CtrVal = (TNumeric) this.getImplementationParameterData("delay1");
		double cp_delay1 = delay1CtrVal.getReal(0,0);

		TNumeric delay2CtrVal = (TNumeric) this.getImplementationParameterData("delay2");
		double cp_delay2 = delay2CtrVal.getReal(0,0);
		
		TNumeric delay3CtrVal = (TNumeric) this.getImplementationParameterData("delay3");
		double cp_delay3 = delay3CtrVal.getReal(0,0);

		TNumeric delay4CtrVal = (TNumeric) this.getImplementationParameterData("delay4");
		double cp_delay4 = delay4CtrVal.getReal(0,0);

		// Process parameters
		// Check for a whole number
		if(Math.rint(mp_ts_fact) != mp_ts_fact){
			throw new Exception("Sample time factor must be a whole number");
		}
		// Check for a value between 1 and 2^16-1
		if((mp_ts_fact < 1.0)||(mp_ts_fact > 65535.0)){
			throw new Exception("Sample time factor must be at least 1 and at most 65535");
		}
		// Check block's sampletime
		double bp_ts = mp_ts_fact * getDedicatedBlock().getModel().getSampleTime();
		if(bp_ts <= 0.0){
			throw new Exception("Block sample time must be greater than zero");
		}

		double delay1;
		double delay2;
		double delay3;
		double delay4;
		int ts_fact;
		double Ts = 0;
		
		delay1 = cp_delay1;
		delay2 = cp_delay2;
		delay3 = cp_delay3;
		delay4 = cp_delay4;
		ts_fact = Double.valueOf(ts_factMaskVal.getValue()).intValue();
		Ts = ts_fact*getDedicatedBlock().getModel().getSampleTime();
		
		// convert delays from sample steps back to seconds
		delay1 *= Ts;
		delay2 *= Ts;
		delay3 *= Ts;
		delay4 *= Ts;		
		

		// Merge parameters
		//
		Delay1MaskData.setReal(0, 0, delay1);
		Delay2MaskData.setReal(0, 0, delay2);
		Delay3MaskData.setReal(0, 0, delay3);
		Delay4MaskData.setReal(0, 0, delay4);
		// mp_Delay values stay NaN, so each mask string always comes from the back-converted
		// delay.
		if (Double.isNaN(mp_Delay1)){
			getMaskParameter("Delay1").setValue(Delay1MaskData.toFullString());
		} else {
			getMaskParameter("Delay1").setValue(new TNumeric(mp_Delay1).toFullString());
		}
		if (Double.isNaN(mp_Delay2)){
			getMaskParameter("Delay2").setValue(Delay2MaskData.toFullString());
		} else {
			getMaskParameter("Delay2").setValue(new TNumeric(mp_Delay2).toFullString());
		}
		if (Double.isNaN(mp_Delay3)){
			getMaskParameter("Delay3").setValue(Delay3MaskData.toFullString());
		} else {
			getMaskParameter("Delay3").setValue(new TNumeric(mp_Delay3).toFullString());
		}
		if (Double.isNaN(mp_Delay4)){
			getMaskParameter("Delay4").setValue(Delay4MaskData.toFullString());
		} else {
			getMaskParameter("Delay4").setValue(new TNumeric(mp_Delay4).toFullString());
		}

		
	}
}
