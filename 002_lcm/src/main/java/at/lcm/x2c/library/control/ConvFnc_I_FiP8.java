package at.lcm.x2c.library.control;

import at.lcm.bu21.general.dtypes.TNumeric;
import at.lcm.x2c.core.structure.JavaConversionFunction;
import at.lcm.x2c.core.structure.MaskDouble;
import at.lcm.x2c.utils.QFormat;

/**
 * Conversion function class
 */
public class ConvFnc_I_FiP8 extends JavaConversionFunction {
    private static final long serialVersionUID = 1L;
    /**
     * Converts the mask gain Ki into an 8-bit fixed-point gain b0 = Ki*Ts with its shift sfr.
     * ts_fact gets no whole-number, range or sample time checks here; only a factor of zero or
     * below is replaced.
     */
    @Override
    public void convertMaskToImplementation() throws Exception {
      			MaskDouble KiMaskVal = (MaskDouble)getMaskParameter("Ki").getMaskDataType();			//cast to derived type
			TNumeric KiMaskData = (TNumeric)KiMaskVal.getData();
			MaskDouble ts_factMaskVal = (MaskDouble)getMaskParameter("ts_fact").getMaskDataType();			//cast to derived type
			TNumeric ts_factMaskData = (TNumeric)ts_factMaskVal.getData();
			TNumeric b0CtrVal = getImplementationParameterData("b0");			//get control value
			TNumeric sfrCtrVal = getImplementationParameterData("sfr");			//get control value
			// i_old and enable_old are not recomputed. They are read only so they can be stored
			// back unchanged.
			TNumeric i_oldCtrVal = getImplementationParameterData("i_old");			//get control value
			TNumeric enable_oldCtrVal = getImplementationParameterData("enable_old");			//get control value
			
			//Conversion ------------------------------------------------------
				///
				/// I Controller
				///		b0   = Ki*Ts
				///
			double Ts = 0;
			//
			//  Parameter Mapping
			//
			int BITS = 8;
			double Ki = Double.valueOf (KiMaskVal.getValue ());
			// intValue truncates toward zero, so a factor of 2.7 becomes 2.
			int ts_fact = Double.valueOf (ts_factMaskVal.getValue ()).intValue ();
			//
			//  Value Mapping
			//
			            if (ts_fact <= 0)
			            {
			                // Ts is computed with a factor of at least 1.
			                ts_fact = 1;
			            }
			            Ts = ts_fact * getDedicatedBlock ().getModel ().getSampleTime ();

			//
			// Calculation
			//
			double b0 = Ki * Ts;

			//
			//  Write Values to Targets
			//
				// Write variable sfr
				sfrCtrVal.setReal(0, 0, Double.valueOf(QFormat.getQFormat(b0, 8, true)));
				// Write variable b0
				b0CtrVal.setReal(0, 0, Double.valueOf(QFormat.getQValue(b0, (int)sfrCtrVal.getReal(0, 0), 8, true)));
				// sfr was set before b0 because b0 is encoded with the shift read back from
				// sfrCtrVal. The pair must stay matched.
				setImplementationParameterData("b0",b0CtrVal);			//set control value
				setImplementationParameterData("sfr",sfrCtrVal);			//set control value
				setImplementationParameterData("i_old",i_oldCtrVal);			//set control value
				setImplementationParameterData("enable_old",enable_oldCtrVal);			//set control value
				
				
		}
    
		/**
		 * Decodes b0 with its shift sfr and divides by Ts to recover Ki. ts_fact is written back
		 * to the mask as read.
		 */
		@Override
		public void convertImplementationToMask() throws Exception {
      			MaskDouble KiMaskVal = (MaskDouble)getMaskParameter("Ki").getMaskDataType();			//cast to derived type
			TNumeric KiMaskData = (TNumeric)KiMaskVal.getData();
			MaskDouble ts_factMaskVal = (MaskDouble)getMaskParameter("ts_fact").getMaskDataType();			//cast to derived type
			TNumeric ts_factMaskData = (TNumeric)ts_factMaskVal.getData();
			TNumeric b0CtrVal = getImplementationParameterData("b0");			//get control value
			TNumeric sfrCtrVal = getImplementationParameterData("sfr");			//get control value
			TNumeric i_oldCtrVal = getImplementationParameterData("i_old");			//get control value
			TNumeric enable_oldCtrVal = getImplementationParameterData("enable_old");			//get control value
			
			//Reverse Conversion ----------------------------------------------------
				///
				/// I Controller
				///		b0   = Ki*Ts
				///
			            double Ts = 0;

			//
			// Reverse Calculation
			//
			int BITS = 8;
			// The (long) and (int) casts below drop any fraction of these stored values before
			// decoding.
			double b0 = b0CtrVal.getReal(0, 0);
			double sfr = sfrCtrVal.getReal(0, 0);

			//  Parameter Mapping
			b0 = QFormat.getDecValue((long) b0, (int) sfr, 8, true);
			//  Value Mapping
			int ts_fact = Double.valueOf(ts_factMaskVal.getValue()).intValue();
			            if (ts_fact <= 0)
			            {
			                // Ts is computed with a factor of at least 1, as in the forward conversion.
			                ts_fact = 1;
			            }
			            // Example: a decoded b0 of 0.01 with ts_fact = 2 and a model sample time
			            // of 0.0001 s gives Ki = 50, up to the rounding of the 8-bit encoding.
			            Ts = ts_fact * getDedicatedBlock().getModel().getSampleTime();

			//  Parameter Mapping
			double Ki = b0 / Ts;

			//
			//  Write Values to Targets
			//
				// Write target Ki
				KiMaskData.setReal(0,0,Ki);
				getMaskParameter("Ki").setValue(KiMaskData.toFullString());
				// Write target ts_fact
				getMaskParameter("ts_fact").setValue(ts_factMaskData.toFullString());
				
		}
}
