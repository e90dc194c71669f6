/*
 * Converts the averaging block's mask settings to its implementation parameters and back.
 * convertMaskToImplementation validates the sample time factor ts_fact, parses the sample count n
 * from the combo box and stores n with its base-2 shift sfrn. convertImplementationToMask repeats
 * the validation and writes the stored n back into the mask as text. Both throw before writing
 * anything when the factor or block sample time is invalid.
 */
package at.lcm.x2c.library.math;

import at.lcm.bu21.general.dtypes.TNumeric;
import at.lcm.bu21.general.dtypes.TString;
import at.lcm.x2c.core.structure.JavaConversionFunction;
import at.lcm.x2c.core.structure.MaskComboBox;
import at.lcm.x2c.core.structure.MaskDouble;

public class ConvFnc_Average_FiP16 extends JavaConversionFunction {
	private static final long serialVersionUID = 1L;

	@Override
	public void convertMaskToImplementation()
			throws Exception {
MaskComboBox nMaskVal = (MaskComboBox)getMaskParameter("n").getMaskDataType();
TString nMaskData = (TString)nMaskVal.getData();
nMaskData.getString();
MaskDouble ts_factMaskVal = (MaskDouble)getMaskParameter("ts_fact").getMaskDataType();
TNumeric ts_factMaskData = (TNumeric)ts_factMaskVal.getData();
double mp_ts_fact = ts_factMaskData.getReal(0,0);
TNumeric nCtrVal = (TNumeric) getImplementationParameterData("n");
		double cp_n = Double.NaN;
TNumeric sfrnCtrVal = (TNumeric) getImplementationParameterData("sfrn");
		double cp_sfrn = Double.NaN;
		
					// Math.rint leaves whole numbers unchanged, so a factor like 2.5 (rint gives
					// 2.0) is rejected; NaN is rejected too, because NaN never equals itself.
					if (Math.rint(mp_ts_fact) != mp_ts_fact)
						throw new Exception("Sample time factor must be a whole number");
					if (mp_ts_fact < 1 || mp_ts_fact > 65535)
						throw new Exception("Sample time factor must be at least 1 and at most 65535");
					// Block sample time is factor times model sample time, e.g. 4 × 0.0001 s =
					// 0.0004 s; with the factor already at least 1, this fails only for a model
					// sample time of zero or less.
					double bp_ts = mp_ts_fact * getDedicatedBlock().getModel().getSampleTime();
					if (bp_ts <= 0)
						throw new Exception("Block sample time must be greater than zero");
					
					// Integer.valueOf throws NumberFormatException when the combo box text is not
					// a decimal integer.
					int n = Integer.valueOf(nMaskVal.getValue());
					// sfrn below is log(n)/log(2) rounded to the nearest whole number: n = 16
					// gives 4, n = 1 gives 0, and a non-power such as 12 (about 3.58) gives 4.
					nCtrVal.setReal(0, 0, n);
					// shift factor: log2 of the number of averaged samples
					sfrnCtrVal.setReal(0, 0, Math.round(Math.log(n)/Math.log(2)));
					
					if (Double.isNaN(cp_n))
						setImplementationParameterData("n", nCtrVal);
					else
						setImplementationParameterData("n", new TNumeric(cp_n));
					
					if (Double.isNaN(cp_sfrn))
						setImplementationParameterData("sfrn", sfrnCtrVal);
					else
						setImplementationParameterData("sfrn", new TNumeric(cp_sfrn));
					

	}

	@Override
	public void convertImplementationToMask() throws Exception {
MaskComboBox nMaskVal = (MaskComboBox)getMaskParameter("n").getMaskDataType();
TString nMaskData = (TString)nMaskVal.getData();
String mp_n = null;
MaskDouble ts_factMaskVal = (MaskDouble)getMaskParameter("ts_fact").getMaskDataType();
TNumeric ts_factMaskData = (TNumeric)ts_factMaskVal.getData();
double mp_ts_fact = ts_factMaskData.getReal(0,0);
TNumeric nCtrVal = (TNumeric) getImplementationParameterData("n");
nCtrVal.getReal(0, 0);
TNumeric sfrnCtrVal = (TNumeric) getImplementationParameterData("sfrn");
sfrnCtrVal.getReal(0, 0);
		
					if (Math.rint(mp_ts_fact) != mp_ts_fact)
						throw new Exception("Sample time factor must be a whole number");
					if (mp_ts_fact < 1 || mp_ts_fact > 65535)
						throw new Exception("Sample time factor must be at least 1 and at most 65535");
					double bp_ts = mp_ts_fact * getDedicatedBlock().getModel().getSampleTime();
					if (bp_ts <= 0)
						throw new Exception("Block sample time must be greater than zero");
					
					// The stored n is a double; the cast truncates toward zero, so 8.0 is shown in
					// the mask as "8".
					int n = (int) nCtrVal.getReal(0, 0);
					nMaskData = new TString(String.valueOf(n));
					if (mp_n == null)
						getMaskParameter("n").setValue(nMaskData.getString());
					else
						getMaskParameter("n").setValue(mp_n);
					

	}
}
