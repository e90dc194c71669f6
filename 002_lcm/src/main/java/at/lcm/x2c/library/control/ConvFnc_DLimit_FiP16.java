package at.lcm.x2c.library.control;

import at.lcm.bu21.general.dtypes.TNumeric;
import at.lcm.x2c.core.structure.JavaConversionFunction;
import at.lcm.x2c.core.structure.MaskDouble;
import at.lcm.x2c.utils.QFormat;

/**
 * Converts the mask gain Kd, cut-off frequency fc and sample time factor into the FiP16
 * coefficients b0d, b1d and a0d plus the exponent sfrd, and back.
 */
public class ConvFnc_DLimit_FiP16 extends JavaConversionFunction {

	private static final long serialVersionUID = 1L;

	@Override
	public void convertMaskToImplementation() throws Exception {
		// [MASK]:[Parameter] Kd (double)
		MaskDouble KdMaskVal = (MaskDouble) getMaskParameter("Kd").getMaskDataType();
		TNumeric KdMaskData = (TNumeric) KdMaskVal.getData();
		double mp_Kd = KdMaskData.getReal(0,0);

		// [MASK]:[Parameter] fc (double)
		MaskDouble fcMaskVal = (MaskDouble) getMaskParameter("fc").getMaskDataType();
		TNumeric fcMaskData = (TNumeric) fcMaskVal.getData();
		double mp_fc = fcMaskData.getReal(0,0);

		// [MASK]:[Parameter] ts_fact (double)
		MaskDouble ts_factMaskVal = (MaskDouble) getMaskParameter("ts_fact").getMaskDataType();
		TNumeric ts_factMaskData = (TNumeric) ts_factMaskVal.getData();
		double mp_ts_fact = ts_factMaskData.getReal(0,0);

		// [IMPL]:[Parameter] b0d (FiP16)
		TNumeric b0dCtrVal = (TNumeric) getImplementationParameterData("b0d");
		double cp_b0d = Double.NaN;

		// [IMPL]:[Parameter] b1d (FiP16)
		TNumeric b1dCtrVal = (TNumeric) getImplementationParameterData("b1d");
		double cp_b1d = Double.NaN;

		// [IMPL]:[Parameter] a0d (FiP16)
		TNumeric a0dCtrVal = (TNumeric) getImplementationParameterData("a0d");
		double cp_a0d = Double.NaN;

		// [IMPL]:[Parameter] sfrd (FiP16)
		TNumeric sfrdCtrVal = (TNumeric) getImplementationParameterData("sfrd");
		double cp_sfrd = Double.NaN;

		// [CHECKS]
		// Check if the sample time factor is a whole number
		if (Math.rint(mp_ts_fact) != mp_ts_fact) {
			// NaN fails this comparison, so a NaN factor is rejected here. An infinite one is
			// caught by the range check.
			throw new Exception("Sample time factor must be a whole number");
		}

		// Check if the sample time factor >= 1 && <= 65535
		if (mp_ts_fact < 1 || mp_ts_fact > 65535) {
			throw new Exception("Sample time factor must be at least 1 and at most 65535");
		}

		// Check if the block sample time is greater than zero
		double bp_ts = mp_ts_fact * getDedicatedBlock().getModel().getSampleTime();
		if (bp_ts <= 0) {
			throw new Exception("Block sample time must be greater than zero");
		}

		// The below definitions are only for readability [ VALUES ]
		double Ts = 0.0d;
		double Kd = 0.0d;
		double fc = 0.0d;
		double wc = 0.0d;
		double b0d = 0.0d;
		double b1d = 0.0d;
		double a0d = 0.0d;
		int ts_fact = 0;

		// The below definitions are only for readability [ FORMATS ]
		int BITS = 16;

		// Read mask parameters
		Kd = Double.valueOf(KdMaskVal.getValue());
		fc = Double.valueOf(fcMaskVal.getValue());
		// Truncated by intValue(), but the checks above already hold the factor to a whole number
		// from 1 to 65535.
		ts_fact = Double.valueOf(ts_factMaskVal.getValue()).intValue();

		// If specified negative frequency, take magnitude
		fc = Math.abs(fc);

		// If specified zero value sample time, take 1 (DEFAULT 1!)
		if (ts_fact <= 0) {
			ts_fact = 1;
		}

		// Calculate from the -3dB cut-off frequency the -3dB cut-off angular frequency
		wc = 2 * Math.PI * fc;

		// Calculate factored sample time
		// As we checked for negative DEFAULT sample time,
		// we have to take the block sample time with
		// the factor
		Ts = ts_fact * getDedicatedBlock().getModel().getSampleTime();

		// Set difference equation constants from Kd, wc and ts
		b0d = -Kd * wc;
		b1d = +Kd * wc;
		// With fc made non-negative and Ts positive, a0d lies in [-1, 0), within the sign bit plus
		// 15 fractional bits used below. fc = 0 gives exactly -1. Example: fc = 100 Hz and Ts =
		// 1e-4 s give wc*Ts about 0.062832 and a0d about -0.93910.
		a0d = -Math.exp(-wc * Ts);

		// Find the optimal SFRD [ Scaling Factor Exponent ]
		sfrdCtrVal.setReal(0, 0, QFormat.getQFormat(b0d, BITS, true));

		// Apply scaling factor exponent for b0d and b1d
		b0dCtrVal.setReal(0, 0, QFormat.getQValue(b0d, (int) sfrdCtrVal.getReal(0, 0), BITS, true));
		b1dCtrVal.setReal(0, 0, QFormat.getQValue(b1d, (int) sfrdCtrVal.getReal(0, 0), BITS, true));

		// Apply scaling factor exponent for a0d
		// 1 (MSB sign bit) + 15 fractional bits
		a0dCtrVal.setReal(0, 0, QFormat.getQValue(a0d, BITS - 1, BITS, true));

		// Set the b0d (integer / fixed point FiP16) parameter value
		if (Double.isNaN(cp_b0d)) {
			setImplementationParameterData("b0d", b0dCtrVal);
		} else {
			setImplementationParameterData("b0d", new TNumeric(cp_b0d));
		}

		// Set the b1d (integer / fixed point FiP16) parameter value
		if (Double.isNaN(cp_b1d)) {
			setImplementationParameterData("b1d", b1dCtrVal);
		} else {
			setImplementationParameterData("b1d", new TNumeric(cp_b1d));
		}

		// Set the a0d (integer / fixed point FiP16) parameter value
		if (Double.isNaN(cp_a0d)) {
			setImplementationParameterData("a0d", a0dCtrVal);
		} else {
			setImplementationParameterData("a0d", new TNumeric(cp_a0d));
		}

		// Set the sfrd (integer / fixed point Uint8) parameter value
		if (Double.isNaN(cp_sfrd)) {
			// The reverse conversion needs sfrd to rescale b0d, so it is stored along with the
			// coefficients.
			setImplementationParameterData("sfrd", sfrdCtrVal);
		} else {
			setImplementationParameterData("sfrd", new TNumeric(cp_sfrd));
		}

	}

	/**
	 * Recovers Kd and fc from b0d, a0d and sfrd. b1d is not read. Ts comes from the current mask
	 * ts_fact, so it must match the factor used when the coefficients were made.
	 */
	@Override
	public void convertImplementationToMask() throws Exception {
		// [MASK]:[Parameter] Kd (double)
		MaskDouble KdMaskVal = (MaskDouble) getMaskParameter("Kd").getMaskDataType();
		TNumeric KdMaskData = (TNumeric) KdMaskVal.getData();
		double mp_Kd = Double.NaN;

		// [MASK]:[Parameter] fc (double)
		MaskDouble fcMaskVal = (MaskDouble) getMaskParameter("fc").getMaskDataType();
		TNumeric fcMaskData = (TNumeric) fcMaskVal.getData();
		double mp_fc = Double.NaN;

		// [MASK]:[Parameter] ts_fact (double)
		MaskDouble ts_factMaskVal = (MaskDouble) getMaskParameter("ts_fact").getMaskDataType();
		TNumeric ts_factMaskData = (TNumeric) ts_factMaskVal.getData();
		double mp_ts_fact = ts_factMaskData.getReal(0,0);

		// [IMPL]:[Parameter] b0d (FiP16)
		TNumeric b0dCtrVal = (TNumeric) getImplementationParameterData("b0d");
		double cp_b0d = b0dCtrVal.getReal(0, 0);

		// [IMPL]:[Parameter] b1d (FiP16)
		TNumeric b1dCtrVal = (TNumeric) getImplementationParameterData("b1d");
		double cp_b1d = b1dCtrVal.getReal(0, 0);

		// [IMPL]:[Parameter] a0d (FiP16)
		TNumeric a0dCtrVal = (TNumeric) getImplementationParameterData("a0d");
		double cp_a0d = a0dCtrVal.getReal(0, 0);

		// [IMPL]:[Parameter] sfrd (FiP16)
		TNumeric sfrdCtrVal = (TNumeric) getImplementationParameterData("sfrd");
		double cp_sfrd = sfrdCtrVal.getReal(0, 0);

		// [CHECKS]
		// Check if the sample time factor is a whole number
		if (Math.rint(mp_ts_fact) != mp_ts_fact) {
			throw new Exception("Sample time factor must be a whole number");
		}

		// Check if the sample time factor >= 1 && <= 65535
		if (mp_ts_fact < 1 || mp_ts_fact > 65535) {
			throw new Exception("Sample time factor must be at least 1 and at most 65535");
		}

		// Check if the block sample time is greater than zero
		double bp_ts = mp_ts_fact * getDedicatedBlock().getModel().getSampleTime();
		if (bp_ts <= 0) {
			throw new Exception("Block sample time must be greater than zero");
		}

		// The below definitions are only for readability [ VALUES ]
		double Ts = 0.0d;
		double Kd = 0.0d;
		double fc = 0.0d;
		double wc = 0.0d;
		double b0d = 0.0d;
		double b1d = 0.0d;
		double a0d = 0.0d;
		int ts_fact = 0;

		// The below definitions are only for readability [ FORMATS ]
		int BITS = 16;
		double SFRD = 0.0d;

		// Read controller parameter
		b0d = cp_b0d;
		a0d = cp_a0d;
		SFRD = cp_sfrd;

		// Apply scaling factor exponent for b0d and a0d
		b0d = QFormat.getDecValue((long) b0d, (int) SFRD, BITS, true);
		// a0d always uses 15 fractional bits, independent of sfrd, matching the forward
		// conversion.
		a0d = QFormat.getDecValue((long) a0d, BITS - 1, BITS, true);

		// Get ts from ts_fact and block sample time
		ts_fact = Double.valueOf(ts_factMaskVal.getValue()).intValue();

		// Calculate factored sample time
		// As we checked for negative DEFAULT sample time,
		// we have to take the block sample time with
		// the factor
		Ts = ts_fact * getDedicatedBlock().getModel().getSampleTime();

		// Get wc from a0d = -exp(-wc*Ts), i.e. wc = -ln(-a0d)/Ts
		// (a wrong sign inside ln() gives a value that cannot be represented)
		wc = -Math.log(-a0d) / Ts;

		// Get gain Kd from wc and b0d
		Kd = (wc == 0) ? KdMaskData.getReal(0, 0) : -b0d / wc;

		// Set the Kd (double) parameter value
		KdMaskData.setReal(0, 0, Kd);
		// Set the fc (double) parameter value
		fcMaskData.setReal(0, 0, wc / (2 * Math.PI));

		// Set the Kd (double) parameter value
		if (Double.isNaN(mp_Kd)) {
			// Example: a0d about -0.93910 and Ts = 1e-4 s give wc about 628.32 and fc about 100
			// Hz. b0d about -628.32 then gives Kd = 1. Rounding a0d to 15 fractional bits makes
			// the recovered fc approximate.
			getMaskParameter("Kd").setValue(KdMaskData.toFullString());
		} else {
			getMaskParameter("Kd").setValue(new TNumeric(mp_Kd).toFullString());
		}

		// Set the fc (double) parameter value
		if (Double.isNaN(mp_fc)) {
			getMaskParameter("fc").setValue(fcMaskData.toFullString());
		} else {
			getMaskParameter("fc").setValue(new TNumeric(mp_fc).toFullString());
		}

	}
}
