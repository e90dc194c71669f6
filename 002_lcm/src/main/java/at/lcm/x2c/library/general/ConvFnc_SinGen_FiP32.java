package at.lcm.x2c.library.general;

import at.lcm.bu21.general.dtypes.TNumeric;
import at.lcm.x2c.core.structure.JavaConversionFunction;
import at.lcm.x2c.core.structure.MaskDouble;
import at.lcm.x2c.utils.QFormat;

/**
 * Same conversion as the 16-bit variant, but for 32-bit signed fixed point with 31 fractional
 * bits, giving finer steps for phase, offset and frequency.
 */
public class ConvFnc_SinGen_FiP32 extends JavaConversionFunction {

	private static final long serialVersionUID = 1L;

	@Override
	public void convertMaskToImplementation() throws Exception {
		// mp_ = Mask parameter
		// cp_ = Implementation parameter
		// bp_ = Dedicated block parameter

		// Mask parameter: fmax
		MaskDouble fmaxMaskVal = (MaskDouble) getMaskParameter("fmax").getMaskDataType();
		TNumeric fmaxMaskData = (TNumeric) fmaxMaskVal.getData();
		double mp_fmax = fmaxMaskData.getReal(0, 0);

		// Mask parameter: Offset
		MaskDouble OffsetMaskVal = (MaskDouble) getMaskParameter("Offset").getMaskDataType();
		TNumeric OffsetMaskData = (TNumeric) OffsetMaskVal.getData();
		double mp_Offset = OffsetMaskData.getReal(0, 0);

		// Mask parameter: Phase
		MaskDouble PhaseMaskVal = (MaskDouble) getMaskParameter("Phase").getMaskDataType();
		TNumeric PhaseMaskData = (TNumeric) PhaseMaskVal.getData();
		double mp_Phase = PhaseMaskData.getReal(0, 0);

		// Mask parameter: ts_fact
		MaskDouble ts_factMaskVal = (MaskDouble) getMaskParameter("ts_fact").getMaskDataType();
		TNumeric ts_factMaskData = (TNumeric) ts_factMaskVal.getData();
		double mp_ts_fact = ts_factMaskData.getReal(0, 0);

		// Implementation parameter: delta_phi
		TNumeric delta_phiCtrVal = (TNumeric) getImplementationParameterData("delta_phi");
		// These cp_ values remain NaN, so the computed ctrVal objects are always the ones written
		// back.
		double cp_delta_phi = Double.NaN; // Actual value, should not change throughout the process

		// Implementation parameter: phase
		TNumeric phaseCtrVal = (TNumeric) getImplementationParameterData("phase");
		double cp_phase = Double.NaN; // Actual value, should not change throughout the process

		// Implementation parameter: offset
		TNumeric offsetCtrVal = (TNumeric) getImplementationParameterData("offset");
		double cp_offset = Double.NaN; // Actual value, should not change throughout the process

		// Verify the input

		if (Math.rint(mp_ts_fact) != mp_ts_fact) {
			throw new Exception("Sample time factor must be a whole number");
		}

		// Factors outside 1..65535, or non-integer factors, are rejected before any value is
		// written.
		if ((mp_ts_fact < 1) || (mp_ts_fact > 65535)) {
			throw new Exception("Sample time factor must be at least 1 and at most 65535");
		}

		// Dedicated block parameter: ts
		double bp_ts = mp_ts_fact * getDedicatedBlock().getModel().getSampleTime();

		// A positive block sample time keeps delta_phi meaningful here and avoids a division by
		// zero in the reverse conversion.
		if (bp_ts <= 0) {
			throw new Exception("Block sample time must be greater than zero");
		}
		/* Variable definition */

		// Calculate the control parameter values
		double Ts = 0.0d;

		final int BITS = 32;

		int ts_fact = Double.valueOf(ts_factMaskVal.getValue()).intValue();
		double fmax = Double.valueOf(fmaxMaskVal.getValue());
		double Offset = Double.valueOf(OffsetMaskVal.getValue());
		// Dividing by pi puts the phase in units of pi rad, so a phase of pi becomes 1.0, which
		// lies at the edge of the signed fractional range.
		double Phase = (Double.valueOf(PhaseMaskVal.getValue()) / Math.PI); // in units of pi rad, but real format

		// Check of values and default values
		if (ts_fact <= 0) {
			ts_fact = 1;
		}
		// The sign of fmax is discarded, so only non-negative phase steps are ever stored.
		fmax = Math.abs(fmax);

		Ts = ts_fact * getDedicatedBlock().getModel().getSampleTime();

		// Calculate values for the implementation parameters
		offsetCtrVal.setReal(0, 0, QFormat.getQValue(Offset, BITS - 1, BITS, true));
		phaseCtrVal.setReal(0, 0, QFormat.getQValue(Phase, BITS - 1, BITS, true));
		// For example, Ts = 0.0001 s and fmax = 50 Hz give a phase step of 0.01 (in units of pi)
		// per sample. This is scaled by the 31 fractional bits before it is stored.
		delta_phiCtrVal.setReal(0, 0, QFormat.getQValue((2.0d * Ts * (fmax)) / 1.0d, BITS - 1,
				BITS, true)); // Convert the values

		// Write back the implementation parameters
		if (Double.isNaN(cp_delta_phi)) {
			setImplementationParameterData("delta_phi", delta_phiCtrVal);
		} else {
			setImplementationParameterData("delta_phi", new TNumeric(cp_delta_phi));
		}

		// Write back the implementation parameters
		if (Double.isNaN(cp_phase)) {
			setImplementationParameterData("phase", phaseCtrVal);
		} else {
			setImplementationParameterData("phase", new TNumeric(cp_phase));
		}

		// Write back the implementation parameters
		if (Double.isNaN(cp_offset)) {
			setImplementationParameterData("offset", offsetCtrVal);
		} else {
			setImplementationParameterData("offset", new TNumeric(cp_offset));
		}

	}

	/**
	 * Reconstructs fmax, Offset and Phase from the stored 32-bit fixed-point values, inverting the
	 * forward formulas.
	 */
	@Override
	public void convertImplementationToMask() throws Exception {
		// mp_ = Mask parameter
		// cp_ = Implementation parameter
		// bp_ = Dedicated block parameter

		// Mask parameter: fmax
		MaskDouble fmaxMaskVal = (MaskDouble) getMaskParameter("fmax").getMaskDataType();
		TNumeric fmaxMaskData = (TNumeric) fmaxMaskVal.getData();
		// The mp_ values remain NaN, so the write-back always uses the recomputed mask data.
		double mp_fmax = Double.NaN; // Actual value, should not change throughout the process

		// Mask parameter: Offset
		MaskDouble OffsetMaskVal = (MaskDouble) getMaskParameter("Offset").getMaskDataType();
		TNumeric OffsetMaskData = (TNumeric) OffsetMaskVal.getData();
		double mp_Offset = Double.NaN; // Actual value, should not change throughout the process

		// Mask parameter: Phase
		MaskDouble PhaseMaskVal = (MaskDouble) getMaskParameter("Phase").getMaskDataType();
		TNumeric PhaseMaskData = (TNumeric) PhaseMaskVal.getData();
		double mp_Phase = Double.NaN; // Actual value, should not change throughout the process

		// Mask parameter: ts_fact
		MaskDouble ts_factMaskVal = (MaskDouble) getMaskParameter("ts_fact").getMaskDataType();
		TNumeric ts_factMaskData = (TNumeric) ts_factMaskVal.getData();
		double mp_ts_fact = ts_factMaskData.getReal(0, 0);

		// Implementation parameter: delta_phi
		TNumeric delta_phiCtrVal = (TNumeric) getImplementationParameterData("delta_phi");
		double cp_delta_phi = delta_phiCtrVal.getReal(0, 0);

		// Implementation parameter: phase
		TNumeric phaseCtrVal = (TNumeric) getImplementationParameterData("phase");
		double cp_phase = phaseCtrVal.getReal(0, 0);

		// Implementation parameter: offset
		TNumeric offsetCtrVal = (TNumeric) getImplementationParameterData("offset");
		double cp_offset = offsetCtrVal.getReal(0, 0);

		// Verify the input

		if (Math.rint(mp_ts_fact) != mp_ts_fact) {
			throw new Exception("Sample time factor must be a whole number");
		}

		if ((mp_ts_fact < 1) || (mp_ts_fact > 65535)) {
			throw new Exception("Sample time factor must be at least 1 and at most 65535");
		}

		// Dedicated block parameter: ts
		double bp_ts = mp_ts_fact * getDedicatedBlock().getModel().getSampleTime();

		if (bp_ts <= 0) {
			throw new Exception("Block sample time must be greater than zero");
		}
		/* Variable definition */

		final int BITS = 32;
		double Ts = 0.0d;

		double delta_phi = cp_delta_phi;
		double Phase = cp_phase;
		double Offset = cp_offset;
		int ts_fact = Double.valueOf(ts_factMaskVal.getValue()).intValue();

		Ts = ts_fact * getDedicatedBlock().getModel().getSampleTime();

		// The cast to long drops any fraction in the stored value before descaling with 31
		// fractional bits.
		delta_phi = QFormat.getDecValue((long) (delta_phi), BITS - 1, BITS, true);
		// This inverts delta_phi = 2*Ts*fmax; for example, 0.01 with Ts = 0.0001 s gives 50 Hz.
		double fmax = delta_phi / (2 * Ts);

		Phase = QFormat.getDecValue((long) (Phase), BITS - 1, BITS, true);
		// This restores radians from the stored units of pi.
		Phase *= Math.PI;

		Offset = QFormat.getDecValue((long) (Offset), BITS - 1, BITS, true);

		fmaxMaskData.setReal(0, 0, fmax);
		OffsetMaskData.setReal(0, 0, Offset);
		PhaseMaskData.setReal(0, 0, Phase);

		// Write back the Mask parameters
		if (Double.isNaN(mp_fmax)) {
			getMaskParameter("fmax").setValue(fmaxMaskData.toFullString());
		} else {
			getMaskParameter("fmax").setValue(new TNumeric(mp_fmax).toFullString());
		}

		// Write back the Mask parameters
		if (Double.isNaN(mp_Offset)) {
			getMaskParameter("Offset").setValue(OffsetMaskData.toFullString());
		} else {
			getMaskParameter("Offset").setValue(new TNumeric(mp_Offset).toFullString());
		}

		// Write back the Mask parameters
		if (Double.isNaN(mp_Phase)) {
			getMaskParameter("Phase").setValue(PhaseMaskData.toFullString());
		} else {
			getMaskParameter("Phase").setValue(new TNumeric(mp_Phase).toFullString());
		}

	}
}
