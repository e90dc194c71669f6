package at.lcm.x2c.library.control;

import at.lcm.bu21.general.dtypes.TNumeric;
import at.lcm.x2c.core.structure.JavaConversionFunction;
import at.lcm.x2c.core.structure.MaskDouble;
import at.lcm.x2c.utils.QFormat;

/**
 * Conversion function class
 */
public class ConvFnc_I_FiP32 extends JavaConversionFunction {
    private static final long serialVersionUID = 1L;
    /**
     * Converts the mask gain Ki into a 32-bit fixed-point gain b0 = Ki*Ts plus its shift sfr. Ts
     * is ts_fact times the model sample time. A fractional or out-of-range ts_fact, or a
     * non-positive block sample time, throws before anything is written.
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
			TNumeric sfrCtrVal = getImplementationParameterData("sfr");			//get control value
			double cp_sfr = Double.NaN;			//storage for orginal calibration value
			// Math.rint drops any fraction, so non-whole values fail, and NaN also fails since it
			// never equals itself.
			if (Math.rint(mp_ts_fact) != mp_ts_fact) {			//check if value is whole number
				throw new Exception("Sample time factor must be a whole number");
			}
			// 65535 is the largest unsigned 16-bit value.
			if (mp_ts_fact < 1 || mp_ts_fact > 65535) {			//check if value is in range
				throw new Exception("Sample time factor must be at least 1 and at most 65535");
			}
			
			double bp_ts = mp_ts_fact * getDedicatedBlock().getModel().getSampleTime();			//get block sample time
			
			// With ts_fact at least 1, only a zero or negative model sample time fails this check.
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
			int BITS = 32;
			double Ki = Double.valueOf (KiMaskVal.getValue ());
			// intValue truncates toward zero. Ts is built from this value parsed from the mask
			// text, not from mp_ts_fact checked above.
			int ts_fact = Double.valueOf (ts_factMaskVal.getValue ()).intValue ();
			//
			//  Value Mapping
			//
			            if (ts_fact <= 0)
			            {
			                ts_fact = 1;
			            }
			            // Example: ts_fact = 2 and a model sample time of 0.0001 s give Ts =
			            // 0.0002 s, and Ki = 50 gives b0 = 0.01 before encoding.
			            Ts = ts_fact * getDedicatedBlock ().getModel ().getSampleTime ();

			//
			// Calculation
			//
			double b0 = Ki * Ts;

			//
			//  Write Values to Targets
			//
				// Write variable sfr
				sfrCtrVal.setReal(0, 0, Double.valueOf(QFormat.getQFormat(b0, 32, true)));
				// Write variable b0
				b0CtrVal.setReal(0, 0, Double.valueOf(QFormat.getQValue(b0, (int)sfrCtrVal.getReal(0, 0), 32, true)));
				// sfr is set before b0 above because b0 is encoded with the shift read back from
				// sfrCtrVal. The two must be stored together as a matching pair.
				if (Double.isNaN(cp_b0)) {
					setImplementationParameterData("b0",b0CtrVal);			//set control value
				} else {
					setImplementationParameterData("b0",new TNumeric(cp_b0));			//set control value
				}
				if (Double.isNaN(cp_sfr)) {
					setImplementationParameterData("sfr",sfrCtrVal);			//set control value
				} else {
					setImplementationParameterData("sfr",new TNumeric(cp_sfr));			//set control value
				}
				
		}
    
		/**
		 * Inverse of the mask conversion: decodes b0 with its shift sfr, then divides by Ts to
		 * recover Ki. The same ts_fact and sample time checks run first.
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
			TNumeric sfrCtrVal = getImplementationParameterData("sfr");			//get control value
			double cp_sfr = sfrCtrVal.getReal(0, 0);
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
			int BITS = 32;
			double b0 = cp_b0;
			// The (long) and (int) casts below drop any fraction of the stored values before
			// decoding. b0 and sfr must come from the same stored pair.
			double sfr = cp_sfr;

			//  Parameter Mapping
			b0 = QFormat.getDecValue((long) b0, (int) sfr, 32, true);
			//  Value Mapping
			int ts_fact = Double.valueOf(ts_factMaskVal.getValue()).intValue();
			            // Example: a decoded b0 of 0.01 and Ts = 0.0002 s give Ki = 50, up to the
			            // rounding of the 32-bit encoding.
			            Ts = ts_fact * getDedicatedBlock().getModel().getSampleTime();

			//  Parameter Mapping
			double Ki = b0 / Ts;

			//
			//  Write Values to Targets
			//
				// Write target Ki
				KiMaskData.setReal(0,0,Ki);
				// mp_Ki is NaN here, so the Ki computed above is written.
				if (Double.isNaN(mp_Ki)) {
					getMaskParameter("Ki").setValue(KiMaskData.toFullString());
				} else {
					getMaskParameter("Ki").setValue(new TNumeric(mp_Ki).toFullString());
				}
				
		}
}
