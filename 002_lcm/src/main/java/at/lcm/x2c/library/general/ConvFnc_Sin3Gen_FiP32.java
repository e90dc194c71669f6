/*
 * Converts between three mask parameters (fmax, Offset, ts_fact) and two implementation parameters
 * (delta_phi, offset) for a 32-bit fixed-point variant, using the getters and setters inherited
 * from JavaConversionFunction. convertMaskToImplementation validates ts_fact and derives the block
 * sample time Ts as ts_fact times the model sample time. It then encodes Offset and 2·Ts·|fmax|
 * with QFormat.getQValue at BITS = 32 and stores them. convertImplementationToMask repeats the
 * checks, decodes with QFormat.getDecValue using the same arguments, recovers fmax as the decoded
 * step divided by 2·Ts, and writes the mask data and text.
 */
package at.lcm.x2c.library.general;

import at.lcm.bu21.general.dtypes.TNumeric;
import at.lcm.x2c.core.structure.JavaConversionFunction;
import at.lcm.x2c.core.structure.MaskDouble;
import at.lcm.x2c.utils.QFormat;

public class ConvFnc_Sin3Gen_FiP32 extends JavaConversionFunction {

	private static final long serialVersionUID = 1L;

	/**
	 * Reads the mask values, checks ts_fact and the block sample time, then fills delta_phi and
	 * offset; all checks run before the first setReal, so a failed check throws with neither
	 * implementation parameter changed.
	 */
	@Override
	public void convertMaskToImplementation() throws Exception {		
		MaskDouble fmaxMaskVal = (MaskDouble) getMaskParameter("fmax").getMaskDataType();
		TNumeric fmaxMaskData = (TNumeric) fmaxMaskVal.getData();
		fmaxMaskData.getReal(0, 0);
		MaskDouble OffsetMaskVal = (MaskDouble) getMaskParameter("Offset").getMaskDataType();
		TNumeric OffsetMaskData = (TNumeric) OffsetMaskVal.getData();
		OffsetMaskData.getReal(0, 0);
		MaskDouble ts_factMaskVal = (MaskDouble) getMaskParameter("ts_fact").getMaskDataType();
		TNumeric ts_factMaskData = (TNumeric) ts_factMaskVal.getData();
		// sample time factor
		double mp_ts_fact = ts_factMaskData.getReal(0,0);
		TNumeric delta_phiCtrVal = getImplementationParameterData("delta_phi");
		double cp_delta_phi = Double.NaN;
		TNumeric offsetCtrVal = getImplementationParameterData("offset");
		double cp_offset = Double.NaN;
		
		// sample time factor must be a whole number
		if (Math.rint(mp_ts_fact)!=mp_ts_fact)
			throw new Exception("Sample time factor must be a whole number");
		// sample time factor must be at least 1 and at most 65535
		if (mp_ts_fact < 1 || mp_ts_fact > 65535)
			throw new Exception("Sample time factor must be at least 1 and at most 65535");
		// block sample time must be greater than zero
		double bp_ts = mp_ts_fact * getDedicatedBlock().getModel().getSampleTime();
		// With the checks above, NaN is rejected too, since Math.rint(NaN) != NaN is true; 2.5
		// fails the whole-number test and 0 or 70000 the range test. The product is tested because
		// the model sample time may be zero or negative: ts_fact 3 with sample time 0 gives bp_ts
		// 0 and throws.
		if (bp_ts <= 0)
			throw new Exception("Block sample time must be greater than zero");
		
		double Ts    = 0;
	    int BITS = 32;
		// ts_fact comes from the mask value, not from mp_ts_fact, and intValue() truncates toward
		// zero.
		int ts_fact  = (Double.valueOf(ts_factMaskVal.getValue())).intValue();
		double fmax      = (Double.valueOf(fmaxMaskVal.getValue())).doubleValue();
		double Offset    = (Double.valueOf(OffsetMaskVal.getValue())).doubleValue();
	
		// A factor of zero or below is replaced by 1 so that Ts keeps the sign of the model sample
		// time.
		if (ts_fact <=0) 		ts_fact    = 1;
	
		// Taking the magnitude means -50 and 50 encode to the same step.
		fmax = Math.abs(fmax);//does not work correctly if fmax is negative
	
		Ts = ts_fact*getDedicatedBlock().getModel().getSampleTime();
	
		// Offset is encoded unscaled, in the form that convertImplementationToMask reverses with
		// getDecValue and the same BITS-1, BITS, true arguments.
		offsetCtrVal.setReal(0, 0, Double.valueOf(QFormat.getQValue(Offset, BITS-1, BITS, true)));
	
		// Encodes 2·Ts·fmax: ts_fact 2, model sample time 5e-5 and fmax 100 give Ts = 1e-4 and 2 ×
		// 1e-4 × 100 = 0.02.
		delta_phiCtrVal.setReal(0, 0, Double.valueOf(QFormat.getQValue((2* Ts * fmax), BITS-1, BITS, true)));
		
		// cp_delta_phi is set to NaN above and not reassigned, so the computed delta_phiCtrVal is
		// stored.
		if(Double.isNaN(cp_delta_phi)){
			//update block parameter
			setImplementationParameterData("delta_phi", delta_phiCtrVal);
		}else{
			setImplementationParameterData("delta_phi", new TNumeric(cp_delta_phi));
		}
		
		if(Double.isNaN(cp_offset)){
			setImplementationParameterData("offset", offsetCtrVal);
		}else{
			setImplementationParameterData("offset", new TNumeric(cp_offset));
		}

		return;
	}

	/**
	 * Reads the stored delta_phi and offset, repeats the ts_fact checks, decodes both at 32 bits
	 * and rewrites the fmax and Offset mask data and text.
	 */
	@Override
	public void convertImplementationToMask() throws Exception {
		MaskDouble fmaxMaskVal = (MaskDouble) getMaskParameter("fmax").getMaskDataType();
		TNumeric fmaxMaskData = (TNumeric) fmaxMaskVal.getData();
		double mp_fmax = Double.NaN;
		MaskDouble OffsetMaskVal = (MaskDouble) getMaskParameter("Offset").getMaskDataType();
		TNumeric OffsetMaskData = (TNumeric) OffsetMaskVal.getData();
		double mp_Offset = Double.NaN;
		MaskDouble ts_factMaskVal = (MaskDouble) getMaskParameter("ts_fact").getMaskDataType();
		TNumeric ts_factMaskData = (TNumeric) ts_factMaskVal.getData();
		// sample time factor
		double mp_ts_fact = ts_factMaskData.getReal(0,0);
		TNumeric delta_phiCtrVal = getImplementationParameterData("delta_phi");
		delta_phiCtrVal.getReal(0, 0);
		TNumeric offsetCtrVal = getImplementationParameterData("offset");
		offsetCtrVal.getReal(0, 0);
		

		// sample time factor must be a whole number
		if (Math.rint(mp_ts_fact)!=mp_ts_fact)
			throw new Exception("Sample time factor must be a whole number");
		// sample time factor must be at least 1 and at most 65535
		if (mp_ts_fact < 1 || mp_ts_fact > 65535)
			throw new Exception("Sample time factor must be at least 1 and at most 65535");
		// block sample time must be greater than zero
		double bp_ts = mp_ts_fact * getDedicatedBlock().getModel().getSampleTime();
		if (bp_ts <= 0)
			throw new Exception("Block sample time must be greater than zero");
		
		double Ts    = 0;
	    int BITS = 32;
	    // Still encoded; the getDecValue calls below turn these into real values.
	    double delta_phi = delta_phiCtrVal.getReal(0, 0);
	    double Offset = offsetCtrVal.getReal(0, 0);
	
	    int ts_fact = (Double.valueOf(ts_factMaskVal.getValue())).intValue();

	    Ts = ts_fact*getDedicatedBlock().getModel().getSampleTime();
	
	    // The cast to long discards any fraction before decoding.
	    delta_phi = QFormat.getDecValue((long) delta_phi, BITS-1, BITS, true);
	    // Inverts the forward formula: a decoded 0.02 with Ts = 1e-4 gives 0.02 / 2e-4 = 100.
	    double fmax = delta_phi/(2* Ts);
	
	    Offset = QFormat.getDecValue((long) Offset, BITS-1, BITS, true);
	
	    // Updating the data first lets toFullString below produce the new parameter text.
	    fmaxMaskData.setReal(0, 0, fmax);
	    OffsetMaskData.setReal(0, 0, Offset);
	    
	    // mp_fmax remains NaN, so the text comes from fmaxMaskData.
	    if(Double.isNaN(mp_fmax)){
	    	getMaskParameter("fmax").setValue(fmaxMaskData.toFullString());
	    }else{
	    	getMaskParameter("fmax").setValue((new TNumeric(mp_fmax)).toFullString());
	    }
	    
	    if(Double.isNaN(mp_Offset)){
	    	getMaskParameter("Offset").setValue(OffsetMaskData.toFullString());
	    }else{
	    	getMaskParameter("Offset").setValue((new TNumeric(mp_Offset)).toFullString());
	    }
	  
		return;
	}

}
