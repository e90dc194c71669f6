package at.lcm.x2c.library.control;

import at.lcm.bu21.general.dtypes.TNumeric;
import at.lcm.bu21.general.dtypes.TString;
import at.lcm.x2c.core.structure.JavaConversionFunction;
import at.lcm.x2c.core.structure.MaskComboBox;
import at.lcm.x2c.core.structure.MaskDouble;

/**
 * Class implementing conversion between mask (MATLAB-Design) and implementation
 * 
 * <p>
 * The discretization equation used is:<br/> y[n] = b0*u[n] + b1*u[n-1] - a0*y[n-1]
 * 
 */
public class ConvFnc_PT1_Float32 extends JavaConversionFunction {

	/** Use serialVersionUID for interoperability. */
	private static final long serialVersionUID = 1L;

	/**
	 * Derives the three filter coefficients from gain V, corner frequency fc, sample time factor
	 * and method, so that y[n] = b0*u[n] + b1*u[n-1] - a0*y[n-1]. Invalid sample time settings and
	 * methods other than "zoh" or "tustin" raise an exception before any parameter is written.
	 */
	@Override
	public void convertMaskToImplementation() throws Exception {

		////////////////////////////////////////////////////////////////////////////////////////////
		// Variable declaration and assignment to Variables in design environment //////////////////
		////////////////////////////////////////////////////////////////////////////////////////////

		// Mask Parameter declaration
		//
		// V: TNumeric
		MaskDouble VMaskVal = (MaskDouble) getMaskParameter("V").getMaskDataType();
		TNumeric VMaskData = (TNumeric) VMaskVal.getData();
		double mp_V = VMaskData.getReal(0, 0);

		// fc: TNumeric
		MaskDouble fcMaskVal = (MaskDouble) getMaskParameter("fc").getMaskDataType();
		TNumeric fcMaskData = (TNumeric) fcMaskVal.getData();
		double mp_fc = fcMaskData.getReal(0, 0);

		// ts_fact: TNumeric
		MaskDouble ts_factMaskVal = (MaskDouble) getMaskParameter("ts_fact").getMaskDataType();
		TNumeric ts_factMaskData = (TNumeric) ts_factMaskVal.getData();
		double mp_ts_fact = ts_factMaskData.getReal(0, 0);

		// method: TString
		MaskComboBox methodMaskVal = (MaskComboBox) getMaskParameter("method").getMaskDataType();
		TString methodMaskData = (TString) methodMaskVal.getData();
		String mp_method = methodMaskData.getString();

		// Calculation Parameter declaration
		//
		// b0: TNumeric
		TNumeric b0CtrVal = this.getImplementationParameterData("b0");
		// NaN marks "not overridden"; since these three stay NaN, the coefficients computed below
		// are always the ones passed on.
		double cp_b0 = Double.NaN;
		// b1: TNumeric
		TNumeric b1CtrVal = this.getImplementationParameterData("b1");
		double cp_b1 = Double.NaN;
		// a0: TNumeric
		TNumeric a0CtrVal = this.getImplementationParameterData("a0");
		double cp_a0 = Double.NaN;

		////////////////////////////////////////////////////////////////////////////////////////////
		// EXCEPTION HANDLING ///////////////////////////////////////////////////////////////////
		////////////////////////////////////////////////////////////////////////////////////////////

		// SampleTime
		// Ts factor must be a whole number
		if (!(Math.rint(mp_ts_fact) == mp_ts_fact))
		{
			// The factor multiplies the model sample time, so a fractional factor would give a
			// block period that is not a whole number of model steps.
			throw new Exception("Sample time factor must be a whole number");
		}
		// samplefactor must be at least 1 and at most intmax'uint16'
		else if ((mp_ts_fact < 1) || (mp_ts_fact > 0xFFFF))
		{
			// The upper bound 0xFFFF is 65535, matching the text of the message.
			throw new Exception("Sample time factor must be at least 1 and at most 65535");
		}
		// SampleTime must be greater than 0
		double bp_ts = mp_ts_fact * this.getDedicatedBlock().getModel().getSampleTime();
		// Ts divides nothing here, but a zero or negative Ts would give a0 = -1 for zoh, which
		// leaves no decay in y[n-1], and the reverse conversion divides by Ts.
		if (bp_ts <= 0) 
		{
			throw new Exception("Block sample time must be greater than zero");
		}


		////////////////////////////////////////////////////////////////////////////////////////////
		// CONVERSION ALGORITHM Parameter Conversion FROM MATLAB-design TO implementation ////////
		////////////////////////////////////////////////////////////////////////////////////////////

		//
		// Note:
		// The d-term of the PT1 Transfer function is set to zero so that the discrete states of the Implementation model are:
		// y(n) = b0*u(n) + b1*u(n-1) - a0*y(n-1)
		//
		////////////////////////////////////////////////////////////////////////////////////////////////
		// INSERT CODE HERE ////////////////////////////////////////////////////////////////////////////////
		////////////////////////////////////////////////////////////////////////////////////////////////

		double Ts = 0;
		double b0 = 0;
		double b1 = 0;
		double a0 = 0;
		double V = (new Double(VMaskVal.getValue())).doubleValue();
		double fc = (new Double(fcMaskVal.getValue())).doubleValue();
		int ts_fact = (new Double(ts_factMaskVal.getValue())).intValue();
		
		// Only the magnitude of fc is used, so a negative entry gives the same filter as the
		// positive one.
		fc = Math.abs(fc);
		// This cannot trigger after the range check above, but it keeps ts_fact at least 1 if that
		// check is ever moved.
		if (ts_fact <= 0) ts_fact = 1;
		double wc = 2*Math.PI*fc; //circular frequency in [rad/s]

		Ts = ts_fact * this.getDedicatedBlock().getModel().getSampleTime();
		if (methodMaskVal.getValue().equals("zoh")) 
		{
			// This is the zoh pole: for fc = 10 Hz and Ts = 1 ms, wc*Ts is about 0.0628, so a0 is
			// about -0.939.
			a0 = -Math.exp(-wc*Ts);
			// At DC, u equals y equals a constant, so y = b0*u/(1+a0). Scaling by (1+a0) therefore
			// makes the steady-state gain exactly V.
			b0 = (1+a0)*V; //factor (1+a0) used to ensure DC-Gain of discretized system equals DC-Gain of continuous system
			b1 = 0;
		} 
		else if (methodMaskVal.getValue().equals("tustin"))
		{
			// x = wc*Ts. Bilinear substitution s = (2/Ts)(z-1)/(z+1) into V*wc/(s+wc) gives the
			// three expressions below. For x = 0.0628, a0 is about -0.939 and b0 is about
			// 0.0305*V.
			double x = wc*Ts;
			a0 = (x-2)/(x+2);
			b0 = V*x/(x+2);
			// The equality b1 == b0 is what convertImplementationToMask uses to recognise a tustin
			// filter, so keep b1 exactly equal to b0.
			b1 = b0; //both numerator coefficients are equal for the tustin method
		}
		else
		{
			throw new Exception("PT1-Block conversion function error: unknown discretization method!");
		}
	
		////////////////////////////////////////////////////////////////////////////////////////////////
		// END OF INSERTED CODE ////////////////////////////////////////////////////////////////////////
		////////////////////////////////////////////////////////////////////////////////////////////////

		// Set new calculation parameter value
		a0CtrVal.setReal(0, 0, a0);
		b0CtrVal.setReal(0, 0, b0);
		b1CtrVal.setReal(0, 0, b1);
		// and pass them to the code generation environment. Parameters that have not
		// been changed will not be modified in the code generation environment
		if (Double.isNaN(cp_b0)) {
			this.setImplementationParameterData("b0", b0CtrVal);
		} else {
			this.setImplementationParameterData("b0", new TNumeric(cp_b0));
		}
		if (Double.isNaN(cp_b1)) {
			this.setImplementationParameterData("b1", b1CtrVal);
		} else {
			this.setImplementationParameterData("b1", new TNumeric(cp_b1));
		}
		if (Double.isNaN(cp_a0)) {
			this.setImplementationParameterData("a0", a0CtrVal);
		} else {
			this.setImplementationParameterData("a0", new TNumeric(cp_a0));
		}

		return;
	}

	/**
	 * Rebuilds V, fc and method from the stored coefficients by inverting the formulas in
	 * convertMaskToImplementation. The method is inferred from b1 == b0: unequal means zoh, equal
	 * means tustin.
	 */
	@Override
	public void convertImplementationToMask() throws Exception {

		////////////////////////////////////////////////////////////////////////////////////////////
		// Variable declaration and assignment to Variables in design environment //////////////////
		////////////////////////////////////////////////////////////////////////////////////////////

		// Mask Parameter declaration
		//
		// V: TNumeric
		MaskDouble VMaskVal = (MaskDouble) getMaskParameter("V").getMaskDataType();
		TNumeric VMaskData = (TNumeric) VMaskVal.getData();
		double mp_V = Double.NaN;

		MaskDouble fcMaskVal = (MaskDouble) getMaskParameter("fc").getMaskDataType();
		TNumeric fcMaskData = (TNumeric) fcMaskVal.getData();
		double mp_fc = Double.NaN;

		MaskDouble ts_factMaskVal = (MaskDouble) getMaskParameter("ts_fact").getMaskDataType();
		TNumeric ts_factMaskData  = (TNumeric) ts_factMaskVal.getData();
		// Only ts_fact is read back from the mask. It is not recomputed, because the coefficients
		// alone cannot give Ts.
		double mp_ts_fact = ts_factMaskData.getReal(0, 0);

		MaskComboBox methodMaskVal = (MaskComboBox) getMaskParameter("method").getMaskDataType();
		TString methodMaskData = (TString) methodMaskVal.getData();
		String mp_method = null;

		// Calculation Parameter declaration
		//
		// b0: TNumeric
		double bp_b0;
		// b1: TNumeric
		double bp_b1;
		// a0: TNumeric
		double bp_a0;
		TNumeric b0CtrVal = this.getImplementationParameterData("b0");
		bp_b0 = b0CtrVal.getReal(0, 0);
		TNumeric b1CtrVal = this.getImplementationParameterData("b1");
		bp_b1 = b1CtrVal.getReal(0, 0);
		TNumeric a0CtrVal = this.getImplementationParameterData("a0");
		bp_a0 = a0CtrVal.getReal(0, 0);


		////////////////////////////////////////////////////////////////////////////////////////////
		// EXCEPTION HANDLING ///////////////////////////////////////////////////////////////////
		////////////////////////////////////////////////////////////////////////////////////////////

		//check ts_factor
		if (!(Math.rint(mp_ts_fact) == mp_ts_fact)) {
			throw new Exception("Sample time factor must be a whole number");
		} else if ((mp_ts_fact < 1) || (mp_ts_fact > 65535)) {
			throw new Exception("Sample time factor must be at least 1 and at most 65535");
		}

		// 2. SampleTime must be greater than 0
		double bp_ts = mp_ts_fact * this.getDedicatedBlock().getModel().getSampleTime();
		if(bp_ts <= 0) {
			throw new Exception("Block sample time must be greater than zero");
		}

		////////////////////////////////////////////////////////////////////////////////////////////
		// CONVERSION ALGORITHM Parameter Conversion FROM implementation TO MATLAB-design ////////
		////////////////////////////////////////////////////////////////////////////////////////////

		//
		// It converts from block parameters (Double or Integer) to the parameters understood by the GUI (Double).
		//
		////////////////////////////////////////////////////////////////////////////////////////////////
		// INSERT CODE HERE ////////////////////////////////////////////////////////////////////////////////
		////////////////////////////////////////////////////////////////////////////////////////////////
		double V = 0;
		double fc = 0;
		double Ts = 0;
		double b0 = 0;
		double b1 = 0;
		double a0 = 0;
		
		b0 = b0CtrVal.getReal(0,0);
		b1 = b1CtrVal.getReal(0,0);
		a0 = a0CtrVal.getReal(0,0);
		
		int ts_fact = (new Double(ts_factMaskVal.getValue())).intValue();
		Ts = ts_fact * this.getDedicatedBlock().getModel().getSampleTime();
		
		double wc;
		// A zoh filter is stored with b1 = 0, so b1 == b0 would only be true for zoh when b0 is
		// also 0, that is when V = 0. Such a filter is read back as tustin.
		if (b1 != b0)
		{
			methodMaskData = new TString("zoh");
			// This inverts a0 = -exp(-wc*Ts). It needs -1 < a0 < 0, otherwise log gives NaN or a
			// negative wc.
			wc = -Math.log(-a0)/Ts;
			// This inverts b0 = (1+a0)*V. When a0 = -1 the result is infinite.
			V = b0/(1+a0);
		}
		else
		{
			methodMaskData = new TString("tustin");
			// This solves a0 = (x-2)/(x+2) for x. For a0 = -0.939, x = 2*0.061/1.939, which is
			// about 0.0628.
			double x = 2*(1+a0)/(1-a0);
			wc = x/Ts;
			// This inverts b0 = V*x/(x+2). When x = 0, which happens when a0 = -1, it divides by
			// zero.
			V = b0*(x+2)/x;
		}
		fc = wc/(2*Math.PI); //frequency in [Hz]
		
		VMaskData.setReal(0, 0, V);
		fcMaskData.setReal(0, 0, fc);
		
		
		
		////////////////////////////////////////////////////////////////////////////////////////////////
		// END OF INSERTED CODE ////////////////////////////////////////////////////////////////////////
		////////////////////////////////////////////////////////////////////////////////////////////////

		// Set new mask parameter value and pass it to the transformation environment
		if(Double.isNaN(mp_V)) {
			getMaskParameter("V").setValue(VMaskData.toFullString());
		} else {
			getMaskParameter("V").setValue((new TNumeric(mp_V)).toFullString());
		}
		if(Double.isNaN(mp_fc)) {
			getMaskParameter("fc").setValue(fcMaskData.toFullString());
		} else {
			getMaskParameter("fc").setValue((new TNumeric(mp_fc)).toFullString());
		}
		if(mp_method == null) {
			getMaskParameter("method").setValue(methodMaskData.getString());
		} else {
			getMaskParameter("method").setValue(mp_method);
		}
		

		return;
	}

}
