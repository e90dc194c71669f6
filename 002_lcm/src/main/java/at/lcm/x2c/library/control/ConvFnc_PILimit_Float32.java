/*
 * Converts the block's mask settings to floating-point implementation parameters and back. b0
 * holds Ki times the block sample time and b1 holds Kp, both as plain doubles with no quantization
 * step. initHandling carries a 0.0 or 1.0 flag chosen from the mask combo box. Both directions
 * validate the mask sample time factor and the model sample time first and share the same Ts
 * formula, so a round trip returns the gains as entered up to floating-point rounding.
 */
package at.lcm.x2c.library.control;

import at.lcm.bu21.general.dtypes.TNumeric;
import at.lcm.bu21.general.dtypes.TString;
import at.lcm.x2c.core.structure.JavaConversionFunction;
import at.lcm.x2c.core.structure.MaskComboBox;
import at.lcm.x2c.core.structure.MaskDouble;

public class ConvFnc_PILimit_Float32 extends JavaConversionFunction
{
	private static final long serialVersionUID = 1L;

	/**
	 * Forward direction: Kp 1.5, Ki 20, model sample time 0.0001 and ts_fact 10 give Ts 0.001, b0
	 * 0.02 and b1 1.5. Every check throws before any implementation parameter changes.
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
		// Read as a number for the checks below; a factor of 70000 fails the range test, and so
		// does 0.
		final double mp_ts_fact = ts_factMaskData.getReal(0, 0);

		// access implementation parameters
		final TNumeric b0CtrVal = getImplementationParameterData("b0");
		// Each cp_ value is NaN, so the write-back below always takes the computed containers.
		final double cp_b0 = Double.NaN;
		final TNumeric b1CtrVal = getImplementationParameterData("b1");
		final double cp_b1 = Double.NaN;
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
			double Kp = Double.valueOf(KpMaskVal.getValue());
			final double Ki = Double.valueOf(KiMaskVal.getValue());
			// intValue keeps only the integer part of the parsed mask text.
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

			// set output: Ki*Ts
			b0CtrVal.setReal(0, 0, b0);

			// set output: Kp
			b1CtrVal.setReal(0, 0, b1);

			// /////////////////////////////////////////////////////////////////

			// ////////////////////////////////////////////////////////////////
			// Set implementation parameters
			// set b0
			if (Double.isNaN(cp_b0))
			{
				// Hands the updated containers back to the block under the same names they were
				// read from.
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
	 * Reverse direction: Kp is b1 unchanged and Ki is b0 divided by the same Ts, so b0 0.02 with
	 * Ts 0.001 gives Ki 20.
	 */
	@Override
	public void convertImplementationToMask() throws Exception
	{
		// access mask parameters
		final MaskDouble KpMaskVal = (MaskDouble) getMaskParameter("Kp").getMaskDataType();
		final TNumeric KpMaskData = (TNumeric) KpMaskVal.getData();
		// The mp_ values are NaN or null, so every mask parameter below is set from the data
		// objects computed here.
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
			final double b0 = ip_b0;
			final double b1 = ip_b1;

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
				// init handling.
				getMaskParameter("initHandling").setValue(initHandlingMaskData.getString());
			}
			else
			{
				getMaskParameter("initHandling").setValue(mp_initHandling);

			}

		}
	}

}
