/*
 * Converts the AdaptiveNotch filter's mask settings (Q-factor, speed threshold, maximum speed,
 * pole pairs, sample-time factor) into 16-bit fixed-point implementation parameters n_thresh,
 * a_fact, b_fact, c_fact and sfrA. convertMaskToImplementation reads the mask, validates the
 * sample-time factor and block sample time, checks the filter settings, derives three coefficients
 * from n_max, p, Q and the block sample time, and converts them with QFormat before writing them
 * back. convertImplementationToMask repeats the sample-time checks and then always throws, so only
 * the mask-to-implementation direction produces values.
 */
package at.lcm.x2c.library.filter;

import at.lcm.bu21.general.dtypes.TNumeric;
import at.lcm.bu21.general.dtypes.TString;
import at.lcm.x2c.core.structure.JavaConversionFunction;
import at.lcm.x2c.core.structure.MaskComboBox;
import at.lcm.x2c.core.structure.MaskDouble;
import at.lcm.x2c.utils.QFormat;

public class ConvFnc_AdaptiveNotch_FiP16 extends JavaConversionFunction {
	private static final long serialVersionUID = 1L;

	/**
	 * Checks run before any scaling, and each range check comes before the coefficient it
	 * protects, so a bad mask value ends in an exception before any implementation parameter is
	 * written.
	 */
	@Override
	public void convertMaskToImplementation() throws Exception {
		// ------------------------------------------------------------------------
		// MASK PARAMETERS                                                        |
		// ------------------------------------------------------------------------

		MaskDouble mp_QMaskVal;
		TNumeric mp_QMaskData;
		double mp_Q;

		// Each mask parameter is read from its data object as the element at row 0, column 0; the
		// method combo box is read as a string.
		mp_QMaskVal = (MaskDouble) getMaskParameter("Q").getMaskDataType();
		mp_QMaskData = (TNumeric) mp_QMaskVal.getData();
		mp_Q = mp_QMaskData.getReal(0, 0);

		MaskDouble mp_n_threshMaskVal = (MaskDouble) getMaskParameter("n_thresh").getMaskDataType();
		TNumeric mp_n_threshMaskData = (TNumeric) mp_n_threshMaskVal.getData();
		double mp_n_thresh = mp_n_threshMaskData.getReal(0, 0);

		MaskDouble mp_n_maxMaskVal = (MaskDouble) getMaskParameter("n_max").getMaskDataType();
		TNumeric mp_n_maxMaskData = (TNumeric) mp_n_maxMaskVal.getData();
		double mp_n_max = mp_n_maxMaskData.getReal(0, 0);

		MaskDouble mp_pMaskVal = (MaskDouble) getMaskParameter("p").getMaskDataType();
		TNumeric mp_pMaskData = (TNumeric) mp_pMaskVal.getData();
		double mp_p = mp_pMaskData.getReal(0, 0);

		MaskDouble mp_ts_factMaskVal = (MaskDouble) getMaskParameter("ts_fact").getMaskDataType();
		TNumeric mp_ts_factMaskData = (TNumeric) mp_ts_factMaskVal.getData();
		double mp_ts_fact = mp_ts_factMaskData.getReal(0, 0);

		MaskComboBox mp_methodMaskVal = (MaskComboBox) getMaskParameter("method").getMaskDataType();
		TString mp_methodMaskData = (TString) mp_methodMaskVal.getData();
		String mp_method = mp_methodMaskData.getString();

		// ------------------------------------------------------------------------
		// CONTROLLER PARAMETERS                                                  |
		// ------------------------------------------------------------------------

		TNumeric cp_n_threshCtrVal = getImplementationParameterData("n_thresh");
		// Each cp_ value starts as NaN and is never reassigned, so the write-back section at the
		// end takes the NaN branch and stores the TNumeric object that the scaling step filled in
		// place.
		double cp_n_thresh = Double.NaN;

		TNumeric cp_a_factCtrVal = getImplementationParameterData("a_fact");
		double cp_a_fact = Double.NaN;

		TNumeric cp_b_factCtrVal = getImplementationParameterData("b_fact");
		double cp_b_fact = Double.NaN;

		TNumeric cp_c_factCtrVal = getImplementationParameterData("c_fact");
		double cp_c_fact = Double.NaN;

		TNumeric cp_sfrACtrVal = getImplementationParameterData("sfrA");
		double cp_sfrA = Double.NaN;

		// ------------------------------------------------------------------------
		// TRANSFORMATION AND CHECKS                                              |
		// ------------------------------------------------------------------------

		//sample-time factor
		if (Math.rint(mp_ts_fact) != mp_ts_fact)
			throw new Exception("Sample time factor must be a whole number");

		// Range 1 to 65535 inclusive; together with the whole-number check above, factors such as
		// 2.5 or 0 are rejected.
		if (mp_ts_fact < 1 || mp_ts_fact > 65535)
			throw new Exception("Sample time factor must be at least 1 and at most 65535");

		//block sample time
		double bp_ts = mp_ts_fact * getDedicatedBlock().getModel().getSampleTime();
		// The block runs at ts_fact times the model sample time, e.g. 2 × 100 µs = 200 µs; a model
		// sample time of zero or below fails here.
		if (bp_ts <= 0)
			throw new Exception("Block sample time must be greater than zero");

		// ------------------------------------------------------------------------
		// SCALING CALCULATION                                                    |
		// ------------------------------------------------------------------------

		//number of bits to scale to
		int BITS = 16;

		//mask values and sample time
		double n_thresh = Double.valueOf(mp_n_threshMaskVal.getValue()).doubleValue();
		// The scaling works on values parsed again from each mask's getValue, not on the mp_
		// values read above.
		double p        = Double.valueOf(mp_pMaskVal.getValue()).doubleValue();
		double Q        = Double.valueOf(mp_QMaskVal.getValue()).doubleValue();
		// Only the magnitude of n_max is used, so -3000 and 3000 give the same coefficients.
		double n_max    = Math.abs(Double.valueOf(mp_n_maxMaskVal.getValue()));
		// intValue drops any fraction, e.g. 2.7 becomes 2, and Ts is then built from that whole
		// factor.
		double ts_fact  = Double.valueOf(mp_ts_factMaskVal.getValue()).intValue();
		double Ts       = ts_fact * getDedicatedBlock().getModel().getSampleTime();

		if (ts_fact < 1)
			throw new Exception("Sample time factor must not be smaller than one!");
		if (p < 1)
			throw new Exception("Number of pole pairs must not be smaller than one!");
		if (n_thresh <= 0)
			throw new Exception("Speed threshold must be greater than zero!");
		// Q of at least 0.5 keeps 4*Q*Q-1 at zero or above, so the square root in b_fact stays
		// real; Q = 0.5 gives b_fact = 0.
		if (Q < 0.5)
			throw new Exception("Q-factor must not be smaller than 0.5!");
		// Twice the top electrical frequency n_max/60*p must not exceed the sample rate 1/Ts; with
		// n_max = 3000 and p = 4 that frequency is 400 Hz, so Ts may be at most 2.5 ms.
		if ((2*n_max/60)*p > 1/Ts)
			throw new Exception("Nyquist criteria is violated -> decrease n_max or Ts*ts_fact!");

		//calculate scaling for data types
		double a_fact  = -2*n_max*Math.PI/60*p/2/Q*Ts;				//range [-inf,inf]
		// Example with n_max = 3000, p = 4, Q = 1, Ts = 100 µs: a_fact = -0.0628, b_fact =
		// -0.02*sqrt(3) = -0.0346, c_fact = 0.04.
		double b_fact = -2*n_max/60*p/2/Q*Ts*Math.sqrt(4*Q*Q-1);	//range [-inf,inf]
		double c_fact  = 2*n_max/60*p*Ts;							//range [-inf,inf]

		//get Q format
		int sfrA = QFormat.getQFormat(a_fact,BITS,true);

		//Implementation controller parameters
		cp_n_threshCtrVal.setReal(0, 0, QFormat.getQValue(n_thresh/n_max,15,BITS,true));
		// sfrA is the Q format picked for a_fact from its own value; it is stored so the format
		// used for a_fact is kept next to the coefficient.
		cp_sfrACtrVal.setReal(0, 0, sfrA);
		// Only a_fact is converted with the variable format sfrA, while n_thresh, b_fact and
		// c_fact use the fixed format 15 with 16 bits; e.g. n_thresh 300 over n_max 3000 converts
		// the ratio 0.1.
		cp_a_factCtrVal.setReal(0, 0, QFormat.getQValue(a_fact,sfrA,BITS,true));
		cp_b_factCtrVal.setReal(0, 0, QFormat.getQValue(b_fact,15,BITS,true));
		cp_c_factCtrVal.setReal(0, 0, QFormat.getQValue(c_fact,15,BITS,true));

		// ------------------------------------------------------------------------
		// SET CONVERSION TO IMPLEMENTATION CONTROLLER PARAMETERS PARAMETERS      |
		// ------------------------------------------------------------------------

		if (Double.isNaN(cp_n_thresh))setImplementationParameterData("n_thresh", cp_n_threshCtrVal);
		else setImplementationParameterData("n_thresh", new TNumeric(cp_n_thresh));

		// Same NaN test as for n_thresh: a NaN cp_ value writes back the object filled above, any
		// other value would be wrapped in a new TNumeric.
		if (Double.isNaN(cp_a_fact))setImplementationParameterData("a_fact", cp_a_factCtrVal);
		else setImplementationParameterData("a_fact", new TNumeric(cp_a_fact));

		if (Double.isNaN(cp_b_fact))setImplementationParameterData("b_fact", cp_b_factCtrVal);
		else setImplementationParameterData("b_fact", new TNumeric(cp_b_fact));

		if (Double.isNaN(cp_c_fact))setImplementationParameterData("c_fact", cp_c_factCtrVal);
		else setImplementationParameterData("c_fact", new TNumeric(cp_c_fact));

		if (Double.isNaN(cp_sfrA))setImplementationParameterData("sfrA", cp_sfrACtrVal);
		else setImplementationParameterData("sfrA", new TNumeric(cp_sfrA));
	}

	/**
	 * Reads the mask and the stored implementation values and runs the same sample-time checks,
	 * then always throws; an invalid ts_fact or block sample time yields its own message instead
	 * of the final one.
	 */
	@Override
	public void convertImplementationToMask() throws Exception {
		// ------------------------------------------------------------------------
		// MASK PARAMETERS                                                        |
		// ------------------------------------------------------------------------

		MaskDouble mp_QMaskVal;
		TNumeric mp_QMaskData;
		double mp_Q = Double.NaN;

		mp_QMaskVal = (MaskDouble) getMaskParameter("Q").getMaskDataType();
		mp_QMaskData = (TNumeric) mp_QMaskVal.getData();

		MaskDouble mp_n_threshMaskVal = (MaskDouble) getMaskParameter("n_thresh").getMaskDataType();
		TNumeric mp_n_threshMaskData = (TNumeric) mp_n_threshMaskVal.getData();
		double mp_n_thresh = Double.NaN;

		MaskDouble mp_n_maxMaskVal = (MaskDouble) getMaskParameter("n_max").getMaskDataType();
		TNumeric mp_n_maxMaskData = (TNumeric) mp_n_maxMaskVal.getData();
		double mp_n_max = Double.NaN;

		MaskDouble mp_pMaskVal = (MaskDouble) getMaskParameter("p").getMaskDataType();
		TNumeric mp_pMaskData = (TNumeric) mp_pMaskVal.getData();
		double mp_p = Double.NaN;

		MaskDouble mp_ts_factMaskVal = (MaskDouble) getMaskParameter("ts_fact").getMaskDataType();
		TNumeric mp_ts_factMaskData = (TNumeric) mp_ts_factMaskVal.getData();
		// Only ts_fact is taken as a value from the mask here, because the sample-time checks
		// below need it; the other mp_ values stay NaN or null.
		double mp_ts_fact = mp_ts_factMaskData.getReal(0, 0);

		MaskComboBox mp_methodMaskVal = (MaskComboBox) getMaskParameter("method").getMaskDataType();
		TString mp_methodMaskData = (TString) mp_methodMaskVal.getData();
		String mp_method = null;

		// ------------------------------------------------------------------------
		// CONTROLLER PARAMETERS                                                  |
		// ------------------------------------------------------------------------

		TNumeric cp_n_threshCtrVal = getImplementationParameterData("n_thresh");
		double cp_n_thresh = cp_n_threshCtrVal.getReal(0, 0);

		TNumeric cp_a_factCtrVal = getImplementationParameterData("a_fact");
		double cp_a_fact = cp_a_factCtrVal.getReal(0, 0);

		TNumeric cp_b_factCtrVal = getImplementationParameterData("b_fact");
		double cp_b_fact = cp_b_factCtrVal.getReal(0, 0);

		TNumeric cp_c_factCtrVal = getImplementationParameterData("c_fact");
		double cp_c_fact = cp_c_factCtrVal.getReal(0, 0);

		TNumeric cp_sfrACtrVal = getImplementationParameterData("sfrA");
		double cp_sfrA = cp_sfrACtrVal.getReal(0, 0);
		
		// ------------------------------------------------------------------------
		// TRANSFORMATION AND CHECKS                                              |
		// ------------------------------------------------------------------------

		// sample time factor
		if (Math.rint(mp_ts_fact) != mp_ts_fact)
			throw new Exception("Sample time factor must be a whole number");

		if (mp_ts_fact < 1 || mp_ts_fact > 65535)
			throw new Exception("Sample time factor must be at least 1 and at most 65535");

		// block sample time
		double bp_ts = mp_ts_fact * getDedicatedBlock().getModel().getSampleTime();
		if (bp_ts <= 0)
			throw new Exception("Block sample time must be greater than zero");

		// reverse conversion is not supported for this block
		throw new Exception("Implementation-to-Mask conversion not implemented for Block 'AdaptiveNotch', Implementation 'FiP16' in Library 'Filter'");
	}
}
