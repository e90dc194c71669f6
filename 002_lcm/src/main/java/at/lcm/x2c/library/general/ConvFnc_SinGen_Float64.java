/*
 * Turns the mask settings of a sine generator into its three implementation parameters delta_phi,
 * phase and offset, and turns the stored phase and offset back into mask text. Both directions
 * first check the sample time factor ts_fact and the block sample time it yields, so a bad factor
 * stops either conversion before any parameter is written. Going to the implementation, delta_phi
 * is derived from the sample time, while Phase and Offset are copied unchanged. Going back, fmax
 * is rewritten from its own mask data, and only Phase and Offset take values from the
 * implementation side.
 */
package at.lcm.x2c.library.general;

import at.lcm.bu21.general.dtypes.TNumeric;
import at.lcm.x2c.core.structure.JavaConversionFunction;
import at.lcm.x2c.core.structure.MaskDouble;

public class ConvFnc_SinGen_Float64 extends JavaConversionFunction {

	private static final long serialVersionUID = 1L;
	
	public ConvFnc_SinGen_Float64() {
	}

	@Override
	public void convertMaskToImplementation() throws Exception {
		
		// Mask parameters fetched
		MaskDouble fmaxMaskVal = (MaskDouble) getMaskParameter("fmax")
				.getMaskDataType();
		TNumeric fmaxMaskData = (TNumeric) fmaxMaskVal.getData();
		double mp_fmax = fmaxMaskData.getReal(0, 0);
		
		MaskDouble OffsetMaskVal = (MaskDouble) getMaskParameter("Offset")
				.getMaskDataType();
		TNumeric OffsetMaskData = (TNumeric) OffsetMaskVal.getData();
		double mp_Offset = OffsetMaskData.getReal(0, 0);
		
		MaskDouble PhaseMaskVal = (MaskDouble) getMaskParameter("Phase")
				.getMaskDataType();
		TNumeric PhaseMaskData = (TNumeric) PhaseMaskVal.getData();
		double mp_Phase = PhaseMaskData.getReal(0, 0);
		
		MaskDouble ts_factMaskVal = (MaskDouble) getMaskParameter("ts_fact")
				.getMaskDataType();
		TNumeric ts_factMaskData = (TNumeric) ts_factMaskVal.getData();
		double mp_ts_fact = ts_factMaskData.getReal(0, 0);
		
		double cp_delta_phi = Double.NaN;		// Implementation parameters fetched
		TNumeric delta_phiCtrVal = getImplementationParameterData("delta_phi");

		double cp_phase = Double.NaN;
		TNumeric phaseCtrVal = getImplementationParameterData("phase");

		double cp_offset = Double.NaN;
		TNumeric offsetCtrVal = getImplementationParameterData("offset");
		
		double bp_ts;	// Determined block sample time
		double Ts = 0; 	// Determined device sample time 		
		double Offset;	// Retrieved values from mask
		double Phase;	// Retrieved values from mask
		int ts_fact;	// Retrieved values from mask

		// Math.rint returns the nearest whole number, so any fraction fails here: 2.5 rounds to
		// 2.0, differs, and throws, while 3.0 passes.
		if (Math.rint(mp_ts_fact) != mp_ts_fact) {
			throw new Exception("Sample time factor must be a whole number");
		}

		// Together with the check above, only whole factors from 1 to 65535 get past; 0 or 70000
		// throw.
		if (mp_ts_fact < 1 || mp_ts_fact > 65535) {
			throw new Exception(
					"Sample time factor must be at least 1 and at most 65535");
		}

		// The factor scales the model sample time. A model sample time of zero or below makes the
		// product non-positive and stops the conversion at the next check.
		bp_ts = mp_ts_fact * getDedicatedBlock().getModel().getSampleTime();
		
		if (bp_ts <= 0) {
			throw new Exception("Block sample time must be greater than zero");
		}

		// The factor, offset and phase used below are parsed from the mask value text rather than
		// taken from the numeric data read above, and intValue truncates toward zero.
		ts_fact = Double.valueOf(ts_factMaskVal.getValue()).intValue();
		Offset = Double.valueOf(OffsetMaskVal.getValue());
		Phase = Double.valueOf(PhaseMaskVal.getValue());

		// Default sample time factor of 0 is set to 1
		if (ts_fact <= 0) {
			ts_fact = 1;
		}

		// Determine Device Sampling Time
		Ts = ts_fact * getDedicatedBlock().getModel().getSampleTime();
		
		// Modify implementation parameters:

		offsetCtrVal.setReal(0, 0, Offset);
		phaseCtrVal.setReal(0, 0, Phase);
		// delta_phi is 2π times Ts, so the example Ts of 0.001 gives about 0.0062832.
		delta_phiCtrVal.setReal(0, 0, 2*Math.PI*Ts);

		if (Double.isNaN(cp_delta_phi)) {
			setImplementationParameterData("delta_phi", delta_phiCtrVal);
		} else {
			setImplementationParameterData("delta_phi", new TNumeric(
					cp_delta_phi));
		}
		
		if (Double.isNaN(cp_phase)) {
			setImplementationParameterData("phase", phaseCtrVal);
		} else {
			setImplementationParameterData("phase", new TNumeric(cp_phase));
		}
		
		if (Double.isNaN(cp_offset)) {
			setImplementationParameterData("offset", offsetCtrVal);
		} else {
			setImplementationParameterData("offset", new TNumeric(cp_offset));
		}
	}

	@Override
	public void convertImplementationToMask() throws Exception {
		// Mask parameters fetched
		MaskDouble fmaxMaskVal = (MaskDouble) getMaskParameter("fmax")
				.getMaskDataType();
		TNumeric fmaxMaskData = (TNumeric) fmaxMaskVal.getData();

		double mp_fmax = Double.NaN;

		MaskDouble OffsetMaskVal = (MaskDouble) getMaskParameter("Offset")
				.getMaskDataType();
		TNumeric OffsetMaskData = (TNumeric) OffsetMaskVal.getData();
		double mp_Offset = Double.NaN;

		MaskDouble PhaseMaskVal = (MaskDouble) getMaskParameter("Phase")
				.getMaskDataType();
		TNumeric PhaseMaskData = (TNumeric) PhaseMaskVal.getData();
		double mp_Phase = Double.NaN;

		MaskDouble ts_factMaskVal = (MaskDouble) getMaskParameter("ts_fact")
				.getMaskDataType();
		TNumeric ts_factMaskData = (TNumeric) ts_factMaskVal.getData();
		double mp_ts_fact = ts_factMaskData.getReal(0, 0);
		
		// Implementation parameters fetched 
		//  (but there are no cp values used in convertImplToMask)
		TNumeric delta_phiCtrVal = getImplementationParameterData("delta_phi");
		double cp_delta_phi = delta_phiCtrVal.getReal(0, 0);

		TNumeric phaseCtrVal = getImplementationParameterData("phase");
		double cp_phase = phaseCtrVal.getReal(0, 0);

		TNumeric offsetCtrVal = getImplementationParameterData("offset");
		double cp_offset = offsetCtrVal.getReal(0, 0);
		
		double bp_ts; 	// Determined block sample time
		double Offset;	// Retrieved values im convertImplToMask
		double Phase;	// Retrieved values im convertImplToMask

		// Reading back repeats the whole-number and 1..65535 checks, so it fails on the same
		// factors that would fail going forward.
		if (Math.rint(mp_ts_fact) != mp_ts_fact) {
			throw new Exception("Sample time factor must be a whole number");
		}

		if (mp_ts_fact < 1 || mp_ts_fact > 65535) {
			throw new Exception(
					"Sample time factor must be at least 1 and at most 65535");
		}

		bp_ts = mp_ts_fact * getDedicatedBlock().getModel().getSampleTime();

		if (bp_ts <= 0) {
			throw new Exception("Block sample time must be greater than zero");
		}
		
		//Propagate the results from the dedicated block to mask!
		Phase = phaseCtrVal.getReal(0, 0);
		Offset = offsetCtrVal.getReal(0, 0);
		// The values go into the mask's own numeric data objects, which the setValue calls below
		// render as text with toFullString.
		OffsetMaskData.setReal(0, 0, Offset);
		PhaseMaskData.setReal(0, 0, Phase);

		if (Double.isNaN(mp_fmax)) {
			// fmax takes no part in the implementation parameters, so its mask text is rebuilt
			// from its existing data.
			getMaskParameter("fmax").setValue(fmaxMaskData.toFullString());
		} else {
			getMaskParameter("fmax").setValue(
					new TNumeric(mp_fmax).toFullString());
		}
		
		if (Double.isNaN(mp_Offset)) {
			getMaskParameter("Offset").setValue(OffsetMaskData.toFullString());
			
		} else {
			getMaskParameter("Offset").setValue(
					new TNumeric(mp_Offset).toFullString());
		}

		if (Double.isNaN(mp_Phase)) {
			getMaskParameter("Phase").setValue(PhaseMaskData.toFullString());
		} else {
			getMaskParameter("Phase").setValue(
					new TNumeric(mp_Phase).toFullString());
		}
	}
}
