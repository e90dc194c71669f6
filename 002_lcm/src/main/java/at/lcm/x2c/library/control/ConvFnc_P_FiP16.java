package at.lcm.x2c.library.control;

import at.lcm.bu21.general.dtypes.TNumeric;
import at.lcm.x2c.core.structure.JavaConversionFunction;
import at.lcm.x2c.core.structure.MaskDouble;
import at.lcm.x2c.utils.QFormat;

/**
 * Class implementing conversion between mask (MATLAB-Design) and implementation
 * 
 */
public class ConvFnc_P_FiP16 extends JavaConversionFunction {

	/** Use serialVersionUID for interoperability. */
	private static final long serialVersionUID = 1L;

	/**
	 * Turns the gain Kp into a 16-bit fixed-point value b1 together with its shift count sfrb1.
	 * The real gain is b1 * 2^-sfrb1.
	 */
	@Override
	public void convertMaskToImplementation() throws Exception {

		////////////////////////////////////////////////////////////////////////////////////////////
		// Variable declaration and assignment to Variables in design environment //////////////////
		////////////////////////////////////////////////////////////////////////////////////////////

		// Mask Parameter declaration
		//
		// Kp: TNumeric
		MaskDouble KpMaskVal = (MaskDouble) getMaskParameter("Kp").getMaskDataType();
		TNumeric KpMaskData = (TNumeric) KpMaskVal.getData();
		double mp_Kp = KpMaskData.getReal(0, 0);

		// Calculation Parameter declaration
		//
		// b1Ctr TNumeric
		TNumeric b1CtrVal = this.getImplementationParameterData("b1");
		// NaN marks "not overridden"; since these stay NaN, the computed values are always the
		// ones passed on.
		double cp_b1 = Double.NaN;
		TNumeric sfrb1CtrVal = this.getImplementationParameterData("sfrb1");
		double cp_sfrb1 = Double.NaN;

		////////////////////////////////////////////////////////////////////////////////////////////
		// EXCEPTION HANDLING ///////////////////////////////////////////////////////////////////
		////////////////////////////////////////////////////////////////////////////////////////////
		// None

		////////////////////////////////////////////////////////////////////////////////////////////
		// CONVERSION ALGORITHM Parameter Conversion FROM MATLAB-design TO implementation ////////
		////////////////////////////////////////////////////////////////////////////////////////////

		//
		// Note:
		// The discretized P term only depends on
		// b1 -> discrete P term
		// sfrb1 -> scale factor register of b1
		//
		// These Parameters need to be adjusted with consideration of word length, shift-factor, and MATLAB local
		//
		//
		////////////////////////////////////////////////////////////////////////////////////////////////
		// INSERT CODE HERE ////////////////////////////////////////////////////////////////////////////////
		////////////////////////////////////////////////////////////////////////////////////////////////
		// Vars to conf
		final int BITS = 16; // word length
		double b1 = 0;

		double Kp = (new Double(KpMaskVal.getValue())).doubleValue();

		b1 = Kp;
		// The shift is chosen first from Kp and the word length, and it is stored before b1 is
		// scaled.
		sfrb1CtrVal.setReal(0, 0, (double) QFormat.getQFormat(b1, BITS, true));
		// b1 is scaled with the stored shift read back from sfrb1CtrVal, so b1 and sfrb1 always
		// agree. Changing the order would scale b1 with a stale shift.
		b1 = QFormat.getQValue(b1, (int) sfrb1CtrVal.getReal(0, 0), BITS, true);
		b1CtrVal.setReal(0, 0, (Double) b1);
		////////////////////////////////////////////////////////////////////////////////////////////////
		// END OF INSERTED CODE ////////////////////////////////////////////////////////////////////////
		////////////////////////////////////////////////////////////////////////////////////////////////

		// Set new calculation parameter value
		// and pass them to the code generation environment. Parameters that have not
		// been changed will not be modified in the code generation environment
		if (Double.isNaN(cp_b1)) {
			this.setImplementationParameterData("b1", b1CtrVal);
		} else {
			this.setImplementationParameterData("b1", new TNumeric(cp_b1));
		}
		if (Double.isNaN(cp_sfrb1)) {
			this.setImplementationParameterData("sfrb1", sfrb1CtrVal);
		} else {
			this.setImplementationParameterData("sfrb1", new TNumeric(cp_sfrb1));
		}

		return;
	}

	/**
	 * Rebuilds Kp from the fixed-point pair as b1 * 2^-sfrb1, using the same 16-bit signed format
	 * as the forward conversion.
	 */
	@Override
	public void convertImplementationToMask() throws Exception {

		////////////////////////////////////////////////////////////////////////////////////////////
		// Variable declaration and assignment to Variables in design environment //////////////////
		////////////////////////////////////////////////////////////////////////////////////////////

		// Mask Parameter declaration
		//
		// Kp: TNumeric
		MaskDouble KpMaskVal = (MaskDouble) getMaskParameter("Kp").getMaskDataType();
		TNumeric KpMaskData = (TNumeric) KpMaskVal.getData();
		double mp_Kp = Double.NaN;

		// Calculation Parameter declaration
		//
		// b1Ctr TNumeric
		double bp_b1;
		TNumeric b1CtrVal = this.getImplementationParameterData("b1");
		bp_b1 = b1CtrVal.getReal(0, 0);
		double bp_sfrb1;
		TNumeric sfrb1CtrVal = this.getImplementationParameterData("sfrb1");
		bp_sfrb1 = sfrb1CtrVal.getReal(0, 0);

		////////////////////////////////////////////////////////////////////////////////////////////
		// EXCEPTION HANDLING ///////////////////////////////////////////////////////////////////
		////////////////////////////////////////////////////////////////////////////////////////////
		// None

		////////////////////////////////////////////////////////////////////////////////////////////
		// CONVERSION ALGORITHM Parameter Conversion FROM implementation TO MATLAB-design ////////
		////////////////////////////////////////////////////////////////////////////////////////////

		//
		// Note:
		//
		// The integer value b1 is stored together with its scale factor (2^-sfrb1).
		// Therefore the correct value is the BITS long (sign-) integer of b1
		// times its corresponding scale factor: 2^-sfrb1 and a
		// non integer value could occur
		//
		//
		////////////////////////////////////////////////////////////////////////////////////////////////
		// INSERT CODE HERE ////////////////////////////////////////////////////////////////////////////////
		////////////////////////////////////////////////////////////////////////////////////////////////
		// Vars to conf
		final int BITS = 16; // word length
		double b1 = bp_b1;
		double sfr1 = bp_sfrb1;

		// Algo
		b1 = QFormat.getDecValue((long) b1, (int) sfr1, BITS, true);
		double Kp = b1;
		KpMaskData.setReal(0, 0, Kp);
		////////////////////////////////////////////////////////////////////////////////////////////////
		// END OF INSERTED CODE ////////////////////////////////////////////////////////////////////////
		////////////////////////////////////////////////////////////////////////////////////////////////

		// Set new mask parameter value and pass it to the transformation environment
		if (Double.isNaN(mp_Kp)) {
			getMaskParameter("Kp").setValue(KpMaskData.toFullString());
		} else {
			getMaskParameter("Kp").setValue((new TNumeric(mp_Kp)).toFullString());
		}

		return;
	}

}
