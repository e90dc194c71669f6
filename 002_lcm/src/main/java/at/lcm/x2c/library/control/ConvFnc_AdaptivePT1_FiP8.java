/*
 * Maps the block's mask settings V, fmax, ts_fact and method to the 8-bit fixed-point values
 * w_scale, gain and sfr, and back again. Each direction validates ts_fact (a whole number from 1
 * to 65535) and requires a positive block sample time before converting. Going forward, gain gets
 * its own format from QFormat and w_scale is quantized to Q7; going backward, the stored integers
 * are divided by 2^sfr and 2^7. All values move through the inherited mask and implementation
 * parameter accessors, with no fields besides the serial version.
 */
package at.lcm.x2c.library.control;

import at.lcm.bu21.general.dtypes.TNumeric;
import at.lcm.bu21.general.dtypes.TString;
import at.lcm.x2c.core.structure.JavaConversionFunction;
import at.lcm.x2c.core.structure.MaskComboBox;
import at.lcm.x2c.core.structure.MaskDouble;
import at.lcm.x2c.utils.QFormat;

public class ConvFnc_AdaptivePT1_FiP8 extends JavaConversionFunction
{
	private static final long serialVersionUID = 1L;

	public ConvFnc_AdaptivePT1_FiP8()
	{
		super();
	}

	public void convertMaskToImplementation() throws Exception
	{
		// Mask Parameter definitions
		MaskDouble VMaskVal = (MaskDouble) getMaskParameter("V").getMaskDataType();
		TNumeric VMaskData = (TNumeric) VMaskVal.getData();
		double mp_V = VMaskData.getReal(0, 0);
		MaskDouble fmaxMaskVal = (MaskDouble) getMaskParameter("fmax").getMaskDataType();
		TNumeric fmaxMaskData = (TNumeric) fmaxMaskVal.getData();
		double mp_fmax = fmaxMaskData.getReal(0, 0);
		MaskDouble ts_factMaskVal = (MaskDouble) getMaskParameter("ts_fact").getMaskDataType();
		TNumeric ts_factMaskData = (TNumeric) ts_factMaskVal.getData();
		double mp_ts_fact = ts_factMaskData.getReal(0, 0);
		MaskComboBox methodMaskVal = (MaskComboBox) getMaskParameter("method").getMaskDataType();
		TString methodMaskData = (TString) methodMaskVal.getData();
		String mp_method = methodMaskData.getString();

		// Implementation Parameter definitions
		TNumeric w_scaleCtrVal = getImplementationParameterData("w_scale");
		// NaN marks the absence of an override, so the computed values below are the ones stored.
		double cp_w_scale = Double.NaN;
		TNumeric gainCtrVal = getImplementationParameterData("gain");
		double cp_gain = Double.NaN;
		TNumeric sfrCtrVal = getImplementationParameterData("sfr");
		double cp_sfr = Double.NaN;


		// Math.rint leaves whole numbers unchanged; fractions and NaN fail the comparison and
		// abort the conversion.
		if (Math.rint(mp_ts_fact) != mp_ts_fact) { 
			throw new Exception("Sample time factor must be a whole number");
		} if (mp_ts_fact < 1.0 || mp_ts_fact > 0xFFFF) {
			throw new Exception("Sample time factor must be at least 1 and at most 65535");
		}
		else {
			// Product of the factor and the model sample time; a zero or negative model time fails
			// the check below.
			double bp_ts = mp_ts_fact*this.getDedicatedBlock().getModel().getSampleTime();
			
			if (bp_ts<=0) {
				throw new Exception("Block sample time must be greater than zero");
			} else {
				
				// -------------------------------------------------------------------

				// Sets the number of BITS (8 or 16) of the fixed-point format
				final int BITS = 8;
				
				double Ts = 0; 				
				double gain=0;
				double fmax=0;
				int ts_fact=0;

				gain = Double.valueOf(VMaskVal.getValue());
				fmax = Double.valueOf(fmaxMaskVal.getValue());
				ts_fact = (Double.valueOf(ts_factMaskVal.getValue())).intValue();
				
				fmax = Math.abs(fmax);
				if (ts_fact <= 0) ts_fact = 1;
				// Ts equals bp_ts here, since ts_fact was already checked to be a whole number in
				// range.
				Ts = ts_fact*this.getDedicatedBlock().getModel().getSampleTime();
				
				double w_scale = -2.0 * Math.PI * Ts * fmax;

				// The shift factor comes from the gain alone and is stored first, because the gain
				// quantization on the next line reads it back.
				sfrCtrVal.setReal(0, 0, QFormat.getQFormat(gain, BITS, true));
				gainCtrVal.setReal(0,0,(Double.valueOf(QFormat.getQValue(gain, (int)sfrCtrVal.getReal(0, 0), BITS, true))));
				// w_scale is quantized with BITS-1 fractional bits, which is Q7 here.
				w_scaleCtrVal.setReal(0,0,(Double.valueOf(QFormat.getQValue(w_scale, (BITS-1), BITS, true))));
				
				if (Double.isNaN(cp_w_scale))
				{
					setImplementationParameterData("w_scale", w_scaleCtrVal);
				}
				else
				{
					setImplementationParameterData("w_scale", new TNumeric(cp_w_scale));   
				}

				if (Double.isNaN(cp_gain)) {
					setImplementationParameterData("gain", gainCtrVal);   
				}
				else
				{
					setImplementationParameterData("gain", new TNumeric(cp_gain));   
				}

				if (Double.isNaN(cp_sfr)) {
					setImplementationParameterData("sfr", sfrCtrVal);   
				}
				else
				{
					setImplementationParameterData("sfr", new TNumeric(cp_sfr));   
				}
			}
		}
		return;
	}

	public void convertImplementationToMask() throws Exception
	{
		// Mask Parameter definitions
		MaskDouble VMaskVal = (MaskDouble) getMaskParameter("V").getMaskDataType();
		TNumeric VMaskData = (TNumeric) VMaskVal.getData();
		double mp_V = Double.NaN;
		MaskDouble fmaxMaskVal = (MaskDouble) getMaskParameter("fmax").getMaskDataType();
		TNumeric fmaxMaskData = (TNumeric) fmaxMaskVal.getData();
		double mp_fmax = Double.NaN;
		MaskDouble ts_factMaskVal = (MaskDouble) getMaskParameter("ts_fact").getMaskDataType();
		TNumeric ts_factMaskData = (TNumeric) ts_factMaskVal.getData();
		double mp_ts_fact = ts_factMaskData.getReal(0, 0);
		MaskComboBox methodMaskVal = (MaskComboBox) getMaskParameter("method").getMaskDataType();
		TString methodMaskData = (TString) methodMaskVal.getData();
		String mp_method = null;

		// Implementation Parameter definitions
		TNumeric w_scaleCtrVal = getImplementationParameterData("w_scale");
		double cp_w_scale = w_scaleCtrVal.getReal(0, 0);
		TNumeric gainCtrVal = getImplementationParameterData("gain");
		double cp_gain = gainCtrVal.getReal(0, 0);
		TNumeric sfrCtrVal = getImplementationParameterData("sfr");
		double cp_sfr = sfrCtrVal.getReal(0, 0);


		if (Math.rint(mp_ts_fact) != mp_ts_fact) { 
			throw new Exception("Sample time factor must be a whole number");
		} if (mp_ts_fact < 1.0 || mp_ts_fact > 0xFFFF) {
			throw new Exception("Sample time factor must be at least 1 and at most 65535");
		}
		else {
			double bp_ts = mp_ts_fact*this.getDedicatedBlock().getModel().getSampleTime();
			if (bp_ts<=0) {
				throw new Exception("Block sample time must be greater than zero");
			} else {
				
				// -------------------------------------------------------------------
				
				double Ts = 0; 				double w_scale = cp_w_scale;
				double gain = cp_gain;
				double sfr = cp_sfr;
				// ts_fact is taken from the mask value, and Ts is rebuilt from the current model
				// sample time.
				int ts_fact = (Double.valueOf(ts_factMaskVal.getValue())).intValue();

				Ts = ts_fact*this.getDedicatedBlock().getModel().getSampleTime();
				
				// gain is stored scaled by 2^sfr, so dividing restores the real gain.
				gain = gain/Math.pow(2, sfr);
				// Reverses the Q7 scaling and the -2π·Ts factor: a stored w_scale of -8 with Ts
				// 1e-4 s gives -0.0625 and fmax ≈ 99.5, not exactly 100, because of the coarse
				// step.
				double fmax = (-w_scale/Math.pow(2, 7))/(2.0 * Math.PI * Ts);

				VMaskData.setReal(0,0,gain);
				fmaxMaskData.setReal(0,0,fmax);
				ts_factMaskData.setReal(0,0,ts_fact);
				
				// mp_V and mp_fmax stay NaN, so the mask receives the values computed here.
				if (Double.isNaN(mp_V))
				{
					getMaskParameter("V").setValue(VMaskData.toFullString());
				}
				else
				{
					getMaskParameter("V").setValue(new TNumeric(mp_V).toFullString());   
				}
				if (Double.isNaN(mp_fmax))
				{
					getMaskParameter("fmax").setValue(fmaxMaskData.toFullString());
				}
				else
				{
					getMaskParameter("fmax").setValue(new TNumeric(mp_fmax).toFullString());   
				}
				// method is not changed by this direction and is written back as the string it
				// already holds.
				if (mp_method == null)
				{
					getMaskParameter("method").setValue(methodMaskData.getString());
				}
				else
				{
					getMaskParameter("method").setValue(mp_method);   
				}
			}
		}
		return;
	}
}
