package at.lcm.x2c.library.control;

import at.lcm.bu21.general.dtypes.TNumeric;
import at.lcm.bu21.general.dtypes.TString;
import at.lcm.x2c.core.structure.JavaConversionFunction;
import at.lcm.x2c.core.structure.MaskComboBox;
import at.lcm.x2c.core.structure.MaskDouble;

/**
 * Converts between the block mask (V, fmax, ts_fact, method) and the Float32 implementation
 * parameters gain and w_scale. Both directions repeat the same sample time factor checks.
 */
public class ConvFnc_AdaptivePT1_Float32 extends JavaConversionFunction {

	private static final long serialVersionUID = 1L;

	@Override
	public void convertMaskToImplementation() throws Exception {
		// [MASK]:[Parameter] V (double)
		MaskDouble VMaskVal = (MaskDouble) getMaskParameter("V").getMaskDataType();
		TNumeric VMaskData = (TNumeric) VMaskVal.getData();
		double mp_V = VMaskData.getReal(0,0);

		// [MASK]:[Parameter] fmax (double)
		MaskDouble fmaxMaskVal = (MaskDouble) getMaskParameter("fmax").getMaskDataType();
		TNumeric fmaxMaskData = (TNumeric) fmaxMaskVal.getData();
		double mp_fmax = fmaxMaskData.getReal(0,0);

		// [MASK]:[Parameter] ts_fact (double)
		MaskDouble ts_factMaskVal = (MaskDouble) getMaskParameter("ts_fact").getMaskDataType();
		TNumeric ts_factMaskData = (TNumeric) ts_factMaskVal.getData();
		double mp_ts_fact = ts_factMaskData.getReal(0,0);

		// [MASK]:[Parameter] method (String)
		MaskComboBox methodMaskVal = (MaskComboBox) getMaskParameter("method").getMaskDataType();
		TString methodMaskData = (TString) methodMaskVal.getData();
		String mp_method = methodMaskData.getString();

		// [IMPL]:[Parameter] w_scale (Float32)
		TNumeric w_scaleCtrVal = (TNumeric) getImplementationParameterData("w_scale");
		double cp_w_scale = Double.NaN;

		// [IMPL]:[Parameter] gain (Float32)
		TNumeric gainCtrVal = (TNumeric) getImplementationParameterData("gain");
		double cp_gain = Double.NaN;

		// [CHECKS]
		// Check if the sample time factor is a whole number
		if (Math.rint(mp_ts_fact) != mp_ts_fact) {
			// Math.rint(NaN) is NaN, which never equals itself, so a NaN factor is rejected here.
			// An infinite factor passes this test and fails the range check below.
			throw new Exception("Sample time factor must be a whole number");
		}

		// Check if the sample time factor >= 1 && <= 65535
		if (mp_ts_fact < 1 || mp_ts_fact > 65535) {
			throw new Exception("Sample time factor must be at least 1 and at most 65535");
		}

		// Check if the block sample time is greater than zero
		double bp_ts = mp_ts_fact * getDedicatedBlock().getModel().getSampleTime();
		// With the factor at least 1, this only fails when the model sample time is zero or
		// negative.
		if (bp_ts <= 0) {
			// All checks throw before any parameter is written, so a rejected factor leaves the
			// stored values as they were.
			throw new Exception("Block sample time must be greater than zero");
		}

		// The below definitions are only for readability
		double Ts = 0.0d;
		double gain = 0.0d;
		double fmax = 0.0d;
		int ts_fact = 0;

		// Read mask parameters (fmax is fixed to 1)
		gain = Double.valueOf(VMaskVal.getValue());
		// fmax is pinned to 1 whatever the mask holds, so w_scale depends on the sample time
		// alone.
		fmax = 1.0;
		// intValue() truncates, but the checks above already limit the factor to a whole number
		// from 1 to 65535, which fits an int.
		ts_fact = Double.valueOf(ts_factMaskVal.getValue()).intValue();

		// If specified negative frequency, take magnitude
		fmax = Math.abs(fmax);

		// If specified zero value sample time, take 1 (DEFAULT 1!)
		if (ts_fact <= 0) {
			ts_fact = 1;
		}

		// Calculate factored sample time
		// As we checked for negative DEFAULT sample time,
		// we have to take the block sample time with
		// the factor
		Ts = ts_fact * getDedicatedBlock().getModel().getSampleTime();

		// Always negative for a positive Ts. Example: model sample time 1e-4 s and ts_fact 10 give
		// Ts = 1e-3 s and w_scale = -2*pi*1e-3, about -0.006283.
		double w_scale = -2 * Math.PI * Ts * fmax;

		// The results are written into the data objects read above, which are then handed back to
		// the block.
		gainCtrVal.setReal(0, 0, gain);
		w_scaleCtrVal.setReal(0, 0, w_scale);

		// Set the w_scale (double / real Float32) parameter value
		if (Double.isNaN(cp_w_scale)) {
			setImplementationParameterData("w_scale", w_scaleCtrVal);
		} else {
			setImplementationParameterData("w_scale", new TNumeric(cp_w_scale));
		}

		// Set the gain (double / real Float32) parameter value
		if (Double.isNaN(cp_gain)) {
			setImplementationParameterData("gain", gainCtrVal);
		} else {
			setImplementationParameterData("gain", new TNumeric(cp_gain));
		}

	}

	/**
	 * Copies gain back into V. w_scale is not turned back into a frequency, and fmax is reset to
	 * 1.
	 */
	@Override
	public void convertImplementationToMask() throws Exception {
		// [MASK]:[Parameter] V (double)
		MaskDouble VMaskVal = (MaskDouble) getMaskParameter("V").getMaskDataType();
		TNumeric VMaskData = (TNumeric) VMaskVal.getData();
		double mp_V = Double.NaN;

		// [MASK]:[Parameter] fmax (double)
		MaskDouble fmaxMaskVal = (MaskDouble) getMaskParameter("fmax").getMaskDataType();
		TNumeric fmaxMaskData = (TNumeric) fmaxMaskVal.getData();
		double mp_fmax = Double.NaN;

		// [MASK]:[Parameter] ts_fact (double)
		MaskDouble ts_factMaskVal = (MaskDouble) getMaskParameter("ts_fact").getMaskDataType();
		TNumeric ts_factMaskData = (TNumeric) ts_factMaskVal.getData();
		double mp_ts_fact = ts_factMaskData.getReal(0,0);

		// [MASK]:[Parameter] method (String)
		MaskComboBox methodMaskVal = (MaskComboBox) getMaskParameter("method").getMaskDataType();
		TString methodMaskData = (TString) methodMaskVal.getData();
		String mp_method = null;

		// [IMPL]:[Parameter] w_scale (Float32)
		TNumeric w_scaleCtrVal = (TNumeric) getImplementationParameterData("w_scale");
		double cp_w_scale = w_scaleCtrVal.getReal(0, 0);

		// [IMPL]:[Parameter] gain (Float32)
		TNumeric gainCtrVal = (TNumeric) getImplementationParameterData("gain");
		double cp_gain = gainCtrVal.getReal(0, 0);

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

		// The below definitions are only for readability
		double Ts = 0.0d;
		double gain = 0.0d;
		double fmax = 0.0d;
		int ts_fact = 0;

		// Read controller parameter
		fmax = cp_w_scale;
		gain = cp_gain;
		ts_fact = Double.valueOf(ts_factMaskVal.getValue()).intValue();

		// Calculate factored sample time
		// As we checked for negative DEFAULT sample time,
		// we have to take the block sample time with
		// the factor
		Ts = ts_fact * getDedicatedBlock().getModel().getSampleTime();

		// The gain is already available from the implementation parameters

		// Set the V (double) parameter value
		VMaskData.setReal(0, 0, gain);
		// Set the fmax (double) parameter value
		fmaxMaskData.setReal(0, 0, 1);
		// Set the ts_fact (double) parameter value
		ts_factMaskData.setReal(0, 0, ts_fact);

		// Set the V (double) parameter value
		if (Double.isNaN(mp_V)) {
			getMaskParameter("V").setValue(VMaskData.toFullString());
		} else {
			getMaskParameter("V").setValue(new TNumeric(mp_V).toFullString());
		}

		// Set the fmax (double) parameter value
		if (Double.isNaN(mp_fmax)) {
			getMaskParameter("fmax").setValue(fmaxMaskData.toFullString());
		} else {
			getMaskParameter("fmax").setValue(new TNumeric(mp_fmax).toFullString());
		}

		// Set the method (String) value
		if (mp_method == null) {
			getMaskParameter("method").setValue(methodMaskData.getString());
		} else {
			getMaskParameter("method").setValue(mp_method);
		}

	}
}
