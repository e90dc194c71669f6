package at.lcm.x2c.library.control;

import at.lcm.bu21.general.dtypes.TNumeric;
import at.lcm.x2c.core.structure.JavaConversionFunction;
import at.lcm.x2c.core.structure.MaskDouble;

/**
 * Conversion function class
 */
public class ConvFnc_ILimit_Float32 extends JavaConversionFunction {
    private static final long serialVersionUID = 1L;
    /**
     * Turns the mask gain Ki into the gain b0 = Ki*Ts, where Ts is ts_fact times the model sample
     * time. It throws before anything is written if ts_fact is not a whole number from 1 to 65535,
     * or if the block sample time is not positive.
     */
    @Override
    public void convertMaskToImplementation() throws Exception {
      			MaskDouble KiMaskVal = (MaskDouble)getMaskParameter("Ki").getMaskDataType();			//cast to derived type
			TNumeric KiMaskData = (TNumeric)KiMaskVal.getData();
			double mp_Ki = KiMaskData.getReal(0, 0);
			MaskDouble ts_factMaskVal = (MaskDouble)getMaskParameter("ts_fact").getMaskDataType();			//cast to derived type
			TNumeric ts_factMaskData = (TNumeric)ts_factMaskVal.getData();
			double mp_ts_fact = ts_factMaskData.getReal(0, 0);
			TNumeric b0CtrVal = getImplementationParameterData("b0");			//get control value
			double cp_b0 = Double.NaN;			//storage for orginal calibration value
			// Math.rint keeps only the whole part, so any fraction fails this test, and so does
			// NaN, which never equals itself.
			if (Math.rint(mp_ts_fact) != mp_ts_fact) {			//check if value is whole number
				throw new Exception("Sample time factor must be a whole number");
			}
			// 65535 is the largest unsigned 16-bit value.
			if (mp_ts_fact < 1 || mp_ts_fact > 65535) {			//check if value is in range
				throw new Exception("Sample time factor must be at least 1 and at most 65535");
			}
			
			double bp_ts = mp_ts_fact * getDedicatedBlock().getModel().getSampleTime();			//get block sample time
			
			// ts_fact is at least 1 here, so only a zero or negative model sample time can fail
			// this check.
			if (bp_ts <= 0) {			//check if block sample time is greater than zero
				throw new Exception("Block sample time must be greater than zero");
			}			
			//Conversion ------------------------------------------------------
				///
				/// I Controller
				///		b0   = Ki*Ts
				///
			double Ts = 0;
			//
			//  Parameter Mapping
			//
			double Ki = Double.valueOf (KiMaskVal.getValue ());
			// intValue truncates toward zero. Ts below is built from this parsed mask text, not
			// from mp_ts_fact that was checked above.
			int ts_fact = Double.valueOf (ts_factMaskVal.getValue ()).intValue ();
			//
			//  Value Mapping
			//
			            if (ts_fact <= 0)
			            {
			                ts_fact = 1;
			            }
			            // Example: ts_fact = 2 and a model sample time of 0.0001 s give Ts =
			            // 0.0002 s, and with Ki = 50 that makes b0 = 0.01.
			            Ts = ts_fact * getDedicatedBlock ().getModel ().getSampleTime ();

			//
			// Calculation
			//
			double b0 = Ki * Ts;

			//
			//  Write Values to Targets
			//
				// Write variable b0
				b0CtrVal.setReal(0, 0, b0);
				// cp_b0 is NaN at this point, so the b0CtrVal just set is what gets stored.
				if (Double.isNaN(cp_b0)) {
					setImplementationParameterData("b0",b0CtrVal);			//set control value
				} else {
					setImplementationParameterData("b0",new TNumeric(cp_b0));			//set control value
				}
				
		}
    
		/**
		 * Reverse of the mask conversion: recovers Ki = b0/Ts from the stored b0. It runs the same
		 * ts_fact and sample time checks first, so it throws on the same inputs.
		 */
		@Override
		public void convertImplementationToMask() throws Exception {
      			MaskDouble KiMaskVal = (MaskDouble)getMaskParameter("Ki").getMaskDataType();			//cast to derived type
			TNumeric KiMaskData = (TNumeric)KiMaskVal.getData();
			double mp_Ki = Double.NaN;
			MaskDouble ts_factMaskVal = (MaskDouble)getMaskParameter("ts_fact").getMaskDataType();			//cast to derived type
			TNumeric ts_factMaskData = (TNumeric)ts_factMaskVal.getData();
			double mp_ts_fact = ts_factMaskData.getReal(0, 0);
			TNumeric b0CtrVal = getImplementationParameterData("b0");			//get control value
			double cp_b0 = b0CtrVal.getReal(0, 0);
			if (Math.rint(mp_ts_fact) != mp_ts_fact) {			//check if value is whole number
				throw new Exception("Sample time factor must be a whole number");
			}
			if (mp_ts_fact < 1 || mp_ts_fact > 65535) {			//check if value is in range
				throw new Exception("Sample time factor must be at least 1 and at most 65535");
			}
			
			double bp_ts = mp_ts_fact * getDedicatedBlock().getModel().getSampleTime();			//get block sample time
			
			if (bp_ts <= 0) {			//check if block sample time is greater than zero
				throw new Exception("Block sample time must be greater than zero");
			}			

			//Reverse Conversion ----------------------------------------------------
				///
				/// I Controller
				///		b0   = Ki*Ts
				///
			            double Ts = 0;

			//
			// Reverse Calculation
			//
			double b0 = cp_b0;

			//  Value Mapping
			int ts_fact = Double.valueOf(ts_factMaskVal.getValue()).intValue();
			            // Example: a stored b0 = 0.01 with Ts = 0.0002 s gives Ki = 50, which
			            // matches the forward example.
			            Ts = ts_fact * getDedicatedBlock().getModel().getSampleTime();

			//  Parameter Mapping
			double Ki = b0 / Ts;

			//
			//  Write Values to Targets
			//
				// Write target Ki
				KiMaskData.setReal(0,0,Ki);
				// mp_Ki is NaN here, so the mask receives the Ki just computed.
				if (Double.isNaN(mp_Ki)) {
					getMaskParameter("Ki").setValue(KiMaskData.toFullString());
				} else {
					getMaskParameter("Ki").setValue(new TNumeric(mp_Ki).toFullString());
				}
				
		}
}
