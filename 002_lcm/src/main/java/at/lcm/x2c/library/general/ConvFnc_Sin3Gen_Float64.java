/*
 * Converts between three mask parameters (fmax, Offset, ts_fact) and two implementation parameters
 * (delta_phi, offset) in double-precision floating point, without QFormat encoding.
 * convertMaskToImplementation validates ts_fact and computes Ts as ts_fact times the model sample
 * time. It then stores Offset as given and a phase step of 2π·Ts that fmax does not affect.
 * convertImplementationToMask repeats the validation, copies offset back into the Offset mask, and
 * writes the fmax text from its existing data.
 */
package at.lcm.x2c.library.general;

import at.lcm.bu21.general.dtypes.TNumeric;
import at.lcm.x2c.core.structure.JavaConversionFunction;
import at.lcm.x2c.core.structure.MaskDouble;

public class ConvFnc_Sin3Gen_Float64 extends JavaConversionFunction {

	private static final long serialVersionUID = 1L;

	/**
	 * Checks ts_fact and the block sample time first, then writes delta_phi and offset, so a
	 * failed check throws with neither implementation parameter changed.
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
		// NaN is caught by the whole-number test because Math.rint(NaN) != NaN; 1.5 fails that
		// test and 65536 the range test. A model sample time of zero or below makes bp_ts <= 0 and
		// throws here.
		if (bp_ts <= 0)
			throw new Exception("Block sample time must be greater than zero");
		
		double Ts    = 0;
		// Comes from the mask value rather than mp_ts_fact; intValue() truncates toward zero.
		int ts_fact  = (Double.valueOf(ts_factMaskVal.getValue())).intValue();
		double Offset    = (Double.valueOf(OffsetMaskVal.getValue())).doubleValue();
	
		// A factor of zero or below becomes 1 so that Ts is not zeroed by it.
		if (ts_fact <=0) 		ts_fact    = 1;
	
		
		Ts = ts_fact*getDedicatedBlock().getModel().getSampleTime();
	
		// Stored unscaled, which lets the reverse conversion copy it back directly.
		offsetCtrVal.setReal(0, 0, Offset);
	
		// Depends on Ts alone: ts_fact 4 and model sample time 2.5e-5 give Ts = 1e-4 and 2π × 1e-4
		// ≈ 6.283e-4.
		delta_phiCtrVal.setReal(0, 0, 2*Math.PI* Ts);

		// cp_delta_phi is NaN and not reassigned here, so the computed delta_phiCtrVal is stored.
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
	 * Validates ts_fact again, copies offset into the Offset mask and rewrites the fmax and Offset
	 * parameter text.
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
		
		
		// Used as stored, mirroring the unscaled write in convertMaskToImplementation.
		double Offset = offsetCtrVal.getReal(0, 0);
	
		OffsetMaskData.setReal(0, 0, Offset);

	    
	    // mp_fmax remains NaN, so the fmax text is regenerated from its current data.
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
