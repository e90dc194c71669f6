/*
 * Translates the block's mask settings (Kp, Ki, init handling and sample time factor) into 8-bit
 * fixed-point implementation parameters, and recovers Kp and Ki from those parameters in the other
 * direction. The forward path stores Kp and Ki times the block sample time, each quantized with
 * its own Q format kept in sfrb1 and sfrb0. The reverse path decodes each value with its format
 * and divides by the same sample time. Both directions first check the mask factor and the model
 * sample time. The reverse path relies on each stored value and its format having been written
 * together by the forward path.
 */
package at.lcm.x2c.library.control;

import at.lcm.bu21.general.dtypes.TNumeric;
import at.lcm.bu21.general.dtypes.TString;
import at.lcm.x2c.core.structure.JavaConversionFunction;
import at.lcm.x2c.core.structure.MaskComboBox;
import at.lcm.x2c.core.structure.MaskDouble;
import at.lcm.x2c.utils.QFormat;

public class ConvFnc_PILimit_FiP8 extends JavaConversionFunction
{
	private static final long serialVersionUID = 1L;

	/**
	 * Turns Ki into a per-sample gain: with Ki = 10, model sample time 0.001 and ts_fact 5, Ts is
	 * 0.005 and b0 becomes 0.05 before quantization, while b1 is Kp unchanged. Every validation
	 * failure throws before any implementation parameter is written.
	 */
	@Override
	public void convertMaskToImplementation() throws Exception
	{
		// access mask parameters
		final MaskDouble KpMaskVal = (MaskDouble) getMaskParameter("Kp").getMaskDataType();
		final TNumeric KpMaskData = (TNumeric) KpMaskVal.getData();
		KpMaskData.getReal(0, 0);
		final MaskDouble KiMaskVal = (MaskDouble) getMaskParameter("Ki").getMaskDataType();
		final TNumeric KiMaskData = (TNumeric) KiMaskVal.getData();
		KiMaskData.getReal(0, 0);
		final MaskComboBox initHandlingMaskVal = (MaskComboBox) getMaskParameter("initHandling")
				.getMaskDataType();
		final TString initHandlingMaskData = (TString) initHandlingMaskVal.getData();
		initHandlingMaskData.getString();
		final MaskDouble ts_factMaskVal = (MaskDouble) getMaskParameter("ts_fact")
				.getMaskDataType();
		final TNumeric ts_factMaskData = (TNumeric) ts_factMaskVal.getData();
		// The factor used by the checks comes from the numeric mask data; ts_fact further down is
		// parsed again from the mask's value text.
		final double mp_ts_fact = ts_factMaskData.getReal(0, 0);

		// access implementation parameters
		final TNumeric b0CtrVal = getImplementationParameterData("b0");
		// Each cp_ value is NaN, so the NaN tests at the end always pick the freshly computed
		// container.
		final double cp_b0 = Double.NaN;
		final TNumeric b1CtrVal = getImplementationParameterData("b1");
		final double cp_b1 = Double.NaN;
		final TNumeric sfrb0CtrVal = getImplementationParameterData("sfrb0");
		final double cp_sfrb0 = Double.NaN;
		final TNumeric sfrb1CtrVal = getImplementationParameterData("sfrb1");
		final double cp_sfrb1 = Double.NaN;
		final TNumeric initHandlingCtrVal = getImplementationParameterData("initHandling");
		final double cp_initHandling = Double.NaN;

		// allow sample time factors only from 1 to 65535
		if ((Math.rint(mp_ts_fact) != mp_ts_fact))
		{
			throw new Exception("Sample time factor must be a whole number");
		}
		else if (mp_ts_fact < 1 || mp_ts_fact > 65535)
		{
			throw new Exception("Sample time factor must be at least 1 and at most 65535");
		}

		// calculate block sample time
		final double bp_ts = mp_ts_fact * getDedicatedBlock().getModel().getSampleTime();

		// check for sample times smaller than or equal to zero
		if (bp_ts <= 0)
		{
			throw new Exception("Block sample time must be greater than zero");
		}
		else
		{
			// ////////////////////////////////////////////////////////////
			// Parameter validation

			// initialize values
			double Ts = 0.0;
			// Word length passed to every QFormat call, so both gains and their formats are
			// computed for 8 bits.
			final int BITS = 8;
			double Kp = Double.valueOf(KpMaskVal.getValue());
			final double Ki = Double.valueOf(KiMaskVal.getValue());
			// intValue drops any fraction of the parsed mask text.
			int ts_fact = Double.valueOf(ts_factMaskVal.getValue()).intValue();

			if (ts_fact <= 0)
			{
				ts_fact = 1;
			}
			// initialize initialization
			if (initHandlingMaskVal.getValue().equals("initialize integral"))
			{
				initHandlingCtrVal.setReal(0, 0, 0.0);
			}
			else if (initHandlingMaskVal.getValue().equals("initialize output"))
			{
				initHandlingCtrVal.setReal(0, 0, 1.0);
			}

			// calculate sampletime (using factor and model-sampletime)
			Ts = ts_fact * getDedicatedBlock().getModel().getSampleTime();

			// ////////////////////////////////////////////////////////////

			// ////////////////////////////////////////////////////////////
			// Conversion mask to implementation

			// calculates real values ready for exchange
			final double b0 = Ki * Ts;
			final double b1 = Kp;

			// Each gain gets a Q format computed from its own value, so a small b0 such as 0.05
			// and a larger b1 such as 2 can be scaled differently within 8 bits.
			final double sfr0 = QFormat.getQFormat(b0, BITS, true);
			final double sfr1 = QFormat.getQFormat(b1, BITS, true);

			// set output: Q format of Ki*Ts
			sfrb0CtrVal.setReal(0, 0, sfr0);

			// set output: Q format of Kp
			sfrb1CtrVal.setReal(0, 0, sfr1);

			// set output: quantized Ki*Ts
			b0CtrVal.setReal(0, 0, QFormat.getQValue(b0, (int) sfrb0CtrVal.getReal(0, 0), BITS,
					true));

			// set output: quantized Kp
			b1CtrVal.setReal(0, 0, QFormat.getQValue(b1, (int) sfrb1CtrVal.getReal(0, 0), BITS,
					true));

			// /////////////////////////////////////////////////////////////////

			// ////////////////////////////////////////////////////////////////
			// Set implementation parameters
			// set b0
			if (Double.isNaN(cp_b0))
			{
				setImplementationParameterData("b0", b0CtrVal);
			}
			else
			{
				setImplementationParameterData("b0", new TNumeric(cp_b0));

			}

			// set b1
			if (Double.isNaN(cp_b1))
			{
				setImplementationParameterData("b1", b1CtrVal);
			}
			else
			{
				setImplementationParameterData("b1", new TNumeric(cp_b1));

			}

			// set sfrb0
			if (Double.isNaN(cp_sfrb0))
			{
				setImplementationParameterData("sfrb0", sfrb0CtrVal);
			}
			else
			{
				setImplementationParameterData("sfrb0", new TNumeric(cp_sfrb0));

			}

			// set sfrb1
			if (Double.isNaN(cp_sfrb1))
			{
				setImplementationParameterData("sfrb1", sfrb1CtrVal);
			}
			else
			{
				setImplementationParameterData("sfrb1", new TNumeric(cp_sfrb1));

			}
			// set initHandling
			if (Double.isNaN(cp_initHandling))
			{
				setImplementationParameterData("initHandling", initHandlingCtrVal);
			}
			else
			{
				setImplementationParameterData("initHandling", new TNumeric(cp_initHandling));

			}

		}
	}

	/**
	 * Rebuilds the gains from the stored values: decode b0 and b1 with sfrb0 and sfrb1 at 8 bits,
	 * then Kp = b1 and Ki = b0 / Ts. A decoded b0 of 0.05 with Ts 0.005 gives Ki 10; because the
	 * forward step quantizes, the recovered gains can differ slightly from the ones entered.
	 */
	@Override
	public void convertImplementationToMask() throws Exception
	{
		// access mask parameters
		final MaskDouble KpMaskVal = (MaskDouble) getMaskParameter("Kp").getMaskDataType();
		final TNumeric KpMaskData = (TNumeric) KpMaskVal.getData();
		// The mp_ values are NaN or null, so each mask parameter below is set from the data
		// computed in this method.
		final double mp_Kp = Double.NaN;
		final MaskDouble KiMaskVal = (MaskDouble) getMaskParameter("Ki").getMaskDataType();
		final TNumeric KiMaskData = (TNumeric) KiMaskVal.getData();
		final double mp_Ki = Double.NaN;
		final MaskComboBox initHandlingMaskVal = (MaskComboBox) getMaskParameter("initHandling")
				.getMaskDataType();
		final TString initHandlingMaskData = (TString) initHandlingMaskVal.getData();
		final String mp_initHandling = null;
		final MaskDouble ts_factMaskVal = (MaskDouble) getMaskParameter("ts_fact")
				.getMaskDataType();
		final TNumeric ts_factMaskData = (TNumeric) ts_factMaskVal.getData();
		final double mp_ts_fact = ts_factMaskData.getReal(0, 0);

		// access implementation parameters
		final TNumeric b0CtrVal = getImplementationParameterData("b0");
		final double ip_b0 = b0CtrVal.getReal(0, 0);
		final TNumeric b1CtrVal = getImplementationParameterData("b1");
		final double ip_b1 = b1CtrVal.getReal(0, 0);
		final TNumeric sfrb0CtrVal = getImplementationParameterData("sfrb0");
		final double ip_sfrb0 = sfrb0CtrVal.getReal(0, 0);
		final TNumeric sfrb1CtrVal = getImplementationParameterData("sfrb1");
		final double ip_sfrb1 = sfrb1CtrVal.getReal(0, 0);
		final TNumeric initHandlingCtrVal = getImplementationParameterData("initHandling");
		initHandlingCtrVal.getReal(0, 0);

		// allow sample time factors only from 1 to 65535
		if ((Math.rint(mp_ts_fact) != mp_ts_fact))
		{
			throw new Exception("Sample time factor must be a whole number");
		}
		else if (mp_ts_fact < 1 || mp_ts_fact > 65535)
		{
			throw new Exception("Sample time factor must be at least 1 and at most 65535");
		}

		// calculate block sample time
		final double bp_ts = mp_ts_fact * getDedicatedBlock().getModel().getSampleTime();

		// check for sample times smaller than or equal to zero
		if (bp_ts <= 0)
		{
			throw new Exception("Block sample time must be greater than zero");
		}
		else
		{
			// ////////////////////////////////////////////////////////////
			// Parameter validation

			// initialize values
			double Ts = 0.0;
			final int BITS = 8;
			double b0 = ip_b0;
			double b1 = ip_b1;
			final double sfr0 = ip_sfrb0;
			final double sfr1 = ip_sfrb1;

			// The cast to long drops any fraction of the stored value before decoding, and the
			// cast to int does the same for the format.
			b0 = QFormat.getDecValue((long) b0, (int) sfr0, BITS, true);
			b1 = QFormat.getDecValue((long) b1, (int) sfr1, BITS, true);

			// Parsed from the mask value text, as in the forward direction.
			final int ts_fact = Double.valueOf(ts_factMaskVal.getValue()).intValue();

			// calculate sampletime (using factor and model-sampletime)
			Ts = ts_fact * getDedicatedBlock().getModel().getSampleTime();

			// ////////////////////////////////////////////////////////////
			// Conversion implementation to mirror

			// calculates real values from implementation parameters

			final double Ki = b0 / Ts;
			final double Kp = b1;

			// set output: Kp
			KpMaskData.setReal(0, 0, Kp);

			// set output: Ki
			KiMaskData.setReal(0, 0, Ki);

			// /////////////////////////////////////////////////////////////////

			// ////////////////////////////////////////////////////////////////
			// Set mirror parameters

			// set Kp
			if (Double.isNaN(mp_Kp))
			{
				getMaskParameter("Kp").setValue(KpMaskData.toFullString());
			}
			else
			{
				getMaskParameter("Kp").setValue(new TNumeric(mp_Kp).toFullString());

			}
			// set Ki
			if (Double.isNaN(mp_Ki))
			{
				getMaskParameter("Ki").setValue(KiMaskData.toFullString());
			}
			else
			{
				getMaskParameter("Ki").setValue(new TNumeric(mp_Ki).toFullString());

			}
			// set initHandling
			if (mp_initHandling == null)
			{
				// The combo box is given its own current text, so this direction keeps the chosen
				// init handling as it is.
				getMaskParameter("initHandling").setValue(initHandlingMaskData.getString());
			}
			else
			{
				getMaskParameter("initHandling").setValue(mp_initHandling);

			}

		}
	}
}
