/*
 * Turns the dialog settings of a second-order bandstop filter block into the five biquad
 * coefficients b0, b1, b2, a1 and a2. convertMaskToImplementation first checks the sample time
 * factor and the block sample time. It then picks a first-order analog lowpass pole from the
 * characteristic, maps it to a bandstop pole pair with zeros at ±j·wo, and discretises everything
 * with the bilinear transform z = (4+s)/(4-s). The results go into the implementation parameters.
 * convertImplementationToMask runs the same sample time checks, and every path through it ends in
 * an exception.
 */
package at.lcm.x2c.library.filter;

import at.lcm.bu21.general.dtypes.TNumeric;
import at.lcm.bu21.general.dtypes.TString;
import at.lcm.x2c.core.structure.JavaConversionFunction;
import at.lcm.x2c.core.structure.MaskComboBox;
import at.lcm.x2c.core.structure.MaskDouble;

/**
 * Conversion between the dialog parameters characteristic, fc1, fc2, rc and ts_fact and the
 * coefficient parameters b0..a2 of the Float32 implementation.
 */
public class ConvFnc_BandstopBiQ_Float32 extends JavaConversionFunction {
	private static final long serialVersionUID = 1L;
	
	
	
	/** conversion function call to obtain implementation parameters from dialog parameters */
	@Override
	public void convertMaskToImplementation() throws Exception {
		
		// Mask variables
		MaskComboBox characteristicMaskVal;
		TString characteristicMaskData;
		String mp_characteristic;
		
		MaskDouble fc1MaskVal;
		TNumeric fc1MaskData;
		double mp_fc1;
		
		MaskDouble fc2MaskVal;
		TNumeric fc2MaskData;
		double mp_fc2;
		
		MaskDouble rcMaskVal;
		TNumeric rcMaskData;
		double mp_rc;
		
		MaskDouble ts_factMaskVal;
		TNumeric ts_factMaskData;
		double mp_ts_fact;
	
		// Implementation variables
		TNumeric b0CtrVal;
		double cp_b0;
		
		TNumeric b1CtrVal;
		double cp_b1;
		
		TNumeric b2CtrVal;
		double cp_b2;
		
		TNumeric a1CtrVal;
		double cp_a1;
		
		TNumeric a2CtrVal;
		double cp_a2;
		
	
		// Obtain block mask parameters
		
		
		characteristicMaskVal = (MaskComboBox)getMaskParameter("characteristic").getMaskDataType();
		characteristicMaskData = (TString) characteristicMaskVal.getData();
		mp_characteristic = characteristicMaskData.getString();
		
		fc1MaskVal = (MaskDouble)getMaskParameter("fc1").getMaskDataType();
		fc1MaskData = (TNumeric) fc1MaskVal.getData();
		mp_fc1 = fc1MaskData.getReal(0, 0);
		
		fc2MaskVal = (MaskDouble)getMaskParameter("fc2").getMaskDataType();
		fc2MaskData = (TNumeric) fc2MaskVal.getData();
		mp_fc2 = fc2MaskData.getReal(0, 0);
		
		rcMaskVal = (MaskDouble)getMaskParameter("rc").getMaskDataType();
		rcMaskData = (TNumeric) rcMaskVal.getData();
		mp_rc = rcMaskData.getReal(0, 0);
		
		ts_factMaskVal = (MaskDouble)getMaskParameter("ts_fact").getMaskDataType();
		ts_factMaskData = (TNumeric) ts_factMaskVal.getData();
		mp_ts_fact = ts_factMaskData.getReal(0, 0);
	
		// Obtain block implementation parameters
		
		
		b0CtrVal = (TNumeric) getImplementationParameterData("b0");
		// cp_b0..cp_a2 start as NaN and are not reassigned in this method. Each write-back below
		// therefore hands over the TNumeric object that setReal has already filled.
		cp_b0 = Double.NaN;
	
		b1CtrVal = (TNumeric) getImplementationParameterData("b1");
		cp_b1 = Double.NaN;
	
		b2CtrVal = (TNumeric) getImplementationParameterData("b2");
		cp_b2 = Double.NaN;
	
		a1CtrVal = (TNumeric) getImplementationParameterData("a1");
		cp_a1 = Double.NaN;
	
		a2CtrVal = (TNumeric) getImplementationParameterData("a2");
		cp_a2 = Double.NaN;
	
	
		
					
	/* see if sample time factor is integer */
	if ((Math.rint(mp_ts_fact) != mp_ts_fact)) {
	   // Math.rint keeps whole numbers unchanged, so 3.0 passes and 2.5 is rejected here.
	   throw new Exception("Sample time factor must be a whole number");
	} 
	else /* sample time factor must be within a validated range */
	if ((   mp_ts_fact<1) || (mp_ts_fact>65535)) {
	   // The bounds are inclusive, so 1 and 65535 are accepted while 0 and 65536 are rejected.
	   throw new Exception("Sample time factor must be at least 1 and at most 65535");
	} 
	else /* check if block sample time greater zero */
	{
		double bp_ts;
		// The effective block period is the factor times the model sample time. For example, 2 ×
		// 0.0005 s gives 0.001 s.
		bp_ts = (mp_ts_fact * getDedicatedBlock().getModel().getSampleTime());
		/* only if sampling time > 0 */
		if (bp_ts <= 0.0) {    
			throw new Exception("Block sample time must be greater than zero"); 
				
		}       
			
	
	/* only if sampling time > 0 */
	
	double fc1;
	double fc2;
	double rc;		/* rc    - maximum passband ripple */
	double Rp;		/* Rp    - squared ripple factor eps^2 */
	double ts_fact;
	double Ts, fs, fcScaled1, fcScaled2;
	double p_x, p_y, k_y;
	
	fc1 = Math.abs(  Double.valueOf(fc1MaskVal.getValue()).doubleValue()  );
	fc2 = Math.abs(  Double.valueOf(fc2MaskVal.getValue()).doubleValue()  );
	// The factor is read again from the dialog text and truncated by intValue. After the checks
	// above it is at least 1.
	ts_fact = (double)(Double.valueOf(ts_factMaskVal.getValue()).intValue());
	if(ts_fact <= 0) ts_fact = 1.0;
	Ts = ts_fact * getDedicatedBlock().getModel().getSampleTime();
	// With ts_fact 1 and a model sample time of 0.001 s, Ts is 0.001 s and fs is 1000 Hz. This
	// pair is used in the examples below.
	fs = 1.0/Ts;
	
	if(fc1 >= fc2) throw new Exception("Wrong Input! lower cut-off frequency happens to be greater than upper cut-off frequency!");
	// The upper cut-off must stay below fs/2. At fs = 1000 Hz, fc2 = 500 is rejected and 200
	// passes.
	if(2.0 * fc2 >= fs) throw new Exception("Wrong Input! Upper cut-off frequency was choosen to big! Should be less then fs/2.");

	// Both cut-offs are normalised to the Nyquist frequency. 100 Hz and 200 Hz at fs = 1000 Hz
	// give 0.2 and 0.4.
	fcScaled1 = 2.0 * fc1/fs;
	fcScaled2 = 2.0 * fc2/fs;
	
	p_x = 0.0; p_y = 0.0; k_y=0.0;
	
	/* designing the lowpass analog prototype */
	
	if (characteristicMaskVal.getValue().equals("Butterworth") || characteristicMaskVal.getValue().equals("Bessel")) {
		// Butterworth and Bessel share the same first-order prototype: one real pole at s = -1
		// with gain 1.
		p_x = -1.0; p_y = 0.0; k_y=1.0;
	} else {

		if (characteristicMaskVal.getValue().equals("Chebyshev")) {
			double eps, epsInv, s0, u;
			rc = Math.abs(  Double.valueOf(rcMaskVal.getValue()).doubleValue()  );
			if(rc == 0.0) throw new Exception("Division by zero! Choose maximum passband ripple different from zero!");
			// For a ripple rc in dB, Rp = 10^(rc/10) - 1. With rc = 1 this gives Rp ≈ 0.2589 and
			// eps ≈ 0.5088.
			Rp = Math.pow(10.0,0.1*rc) - 1.0;
			eps = Math.sqrt(Rp);
			epsInv = 1.0/eps;
			// s0 is asinh(1/eps), so sinh(s0) equals 1/eps. With u = 0 the pole is real, at p_x =
			// -1/eps ≈ -1.9652 for rc = 1.
			s0 = Math.log( epsInv + Math.sqrt(epsInv*epsInv+1.0));
			u = 0.0;
			p_x = -Math.cos(u) * Math.sinh(s0);
			p_y = -Math.sin(u) * Math.cosh(s0);
			// Setting the gain to -p_x makes k_bs below equal to 1, the same as for the
			// Butterworth case.
			k_y =-p_x;
		}
	}
	/* lowpass-to-bandstop transformation of the analog prototype */
	
	double p_hp_x, z_bs_x, p_bs_x;
	double p_hp_y, z_bs_y, p_bs_y;
	double k_bs, prod_z, prod_p;
	double pz_x, pz_y;
	double zz_x, zz_y;
	double kz, fsScaled, wo, scale_p, arg, bw;
	double cp_bs_a1, cp_bs_a2, cp_bs_b0, cp_bs_b1, cp_bs_b2;
	double a1, a2, b0, b1, b2;
	double nom_x,nom_y, denom_x, denom_y, mag_nom, mag_denom, mag, phase_nom,phase_denom, phase;
	
		/* bandstop: */
		fsScaled = 2.0;
		double warp_a, warp_b;
		// Pre-warping gives warp = 4·tan(π·fc/fs). For 100 Hz and 200 Hz at 1000 Hz this yields
		// 1.29968 and 2.90617.
		warp_a = 2.0 * fsScaled * Math.tan(Math.PI * fcScaled1/fsScaled);
		warp_b = 2.0 * fsScaled * Math.tan(Math.PI * fcScaled2/fsScaled);

		bw = warp_b -warp_a;
		// bw is the warped stopband width and wo the geometric centre. In the example bw ≈ 1.60649
		// and wo ≈ 1.94347.
		wo = Math.sqrt(warp_a*warp_b);
		/* a lowpass with cutoff wc/bw * omega_0 */
		
		/* lp2hp */
		scale_p = p_x*p_x + p_y*p_y;
		// For a real prototype pole this equals bw/(2·p). With p = -1 and the example bw, p_hp_x ≈
		// -0.80325.
		p_hp_x  = p_x*(bw/(2.0)) / scale_p; p_hp_y  = 0.0;
		z_bs_x  = 0.0; z_bs_y  = wo; 
		p_bs_x  = p_hp_x;
		// The bandstop poles are p_hp_x ± sqrt(arg). A negative arg gives a complex pair and a
		// positive arg gives two real poles. The example gives arg ≈ 0.64521 - 3.77710 = -3.13189.
		arg     = p_hp_x*p_hp_x - wo*wo;
		p_bs_y  = Math.sqrt(Math.abs(arg));
		
		// Both prototypes give k_y = -p_x, so k_bs is 1.
		k_bs = (k_y * 1.0)/(-p_x);
		/* The bilinear transformation is used to transform the prototype filter. 
		 * The transformation is: z = (1+s/4)/(1-s/4).
		 * s and z obviously denote continuous resp. discrete space and s applies to the prototype filter. */
		
		zz_x=0.0; zz_y=0.0; pz_x=0.0; pz_y=0.0;
		
		// The zero j·wo maps to (4 + j·wo)/(4 - j·wo). Its magnitude is 1 and its angle is
		// 2·atan(wo/4), about 0.904 rad in the example.
		nom_x = (2.0*fsScaled) + z_bs_x;
		nom_y =  z_bs_y;		
		denom_x = (2.0*fsScaled) - z_bs_x;
		denom_y = -z_bs_y;
		
		mag_nom = Math.sqrt( Math.pow(nom_x,2.0) + Math.pow(nom_y,2.0) );
		mag_denom = Math.sqrt( Math.pow(denom_x,2.0) + Math.pow(denom_y,2.0) );
		mag = mag_nom/mag_denom;
		phase_nom = Math.atan2(nom_y,nom_x);
		phase_denom = Math.atan2(denom_y,denom_x);
		phase = phase_nom - phase_denom;
		zz_x = mag * Math.cos(phase);
		zz_y = mag * Math.sin(phase);
		// prod_z = 16 + wo², which is 19.777 in the example.
		prod_z  = denom_x*denom_x + denom_y*denom_y;
		
		nom_x = (2.0*fsScaled) + p_bs_x;
		nom_y =  p_bs_y;		
		denom_x = (2.0*fsScaled) - p_bs_x;
		denom_y = -p_bs_y;
		
		mag_nom = Math.sqrt( Math.pow(nom_x,2.0) + Math.pow(nom_y,2.0) );
		mag_denom = Math.sqrt( Math.pow(denom_x,2.0) + Math.pow(denom_y,2.0) );
		mag = mag_nom/mag_denom;
		phase_nom = Math.atan2(nom_y,nom_x);
		phase_denom = Math.atan2(denom_y,denom_x);
		phase = phase_nom - phase_denom;
		pz_x = mag * Math.cos(phase);
		pz_y = mag * Math.sin(phase);
		// For the complex pair, prod_p is |4 - p|² = (4 - p_bs_x)² + p_bs_y². In the example this
		// is about 23.071 + 3.132 = 26.203.
		prod_p  = denom_x*denom_x + denom_y*denom_y;
		// For a real pair, p_bs_y holds the offset of the two poles from p_bs_x, so the product
		// (4-p1)(4-p2) replaces the squared magnitude.
		if (arg > 0.0) {
			/* real pole pair p_bs_x ± p_bs_y: product (4-p1)(4-p2) */
			prod_p = (2.0*fsScaled - p_bs_x)*(2.0*fsScaled - p_bs_x) - p_bs_y*p_bs_y;
		}

		// At z = 1 the response reduces to kz·prod_p/prod_z, which makes the DC gain equal to
		// k_bs. In the example kz ≈ 19.777/26.203 ≈ 0.7548.
		kz = ((k_bs * prod_z) /prod_p);
		
		b0 = +kz * 1.0;
		// The zeros are zz and its conjugate. b1 = -2·kz·Re(zz) ≈ -0.9335 in the example, and b2 =
		// kz·|zz|² equals kz because |zz| is 1.
		b1 = +kz * -2.0 * zz_x;
		b2 = +kz * (      Math.pow(zz_x,2.0) +        Math.pow(zz_y,2.0) );
		// a1 and a2 are minus the sum and the product of the conjugate pole pair pz and its
		// conjugate.
		a1 = -2.0 * pz_x;
		a2 =      Math.pow(pz_x,2.0) +        Math.pow(pz_y,2.0) ;
		if (arg > 0.0) {
			/* real pole pair: map each pole separately */
			double pz1 = (2.0*fsScaled + p_bs_x + p_bs_y)/(2.0*fsScaled - p_bs_x - p_bs_y);
			double pz2 = (2.0*fsScaled + p_bs_x - p_bs_y)/(2.0*fsScaled - p_bs_x + p_bs_y);
			a1 = -(pz1 + pz2);
			a2 = pz1 * pz2;
		}
		
		cp_bs_b0  = b0; cp_bs_b1 = b1; cp_bs_b2 = b2;
		cp_bs_a1 = a1; cp_bs_a2 = a2;

	// The coefficients are written into the TNumeric objects fetched earlier. The write-back below
	// then stores those same objects.
	b0CtrVal.setReal(0, 0, cp_bs_b0);
	b1CtrVal.setReal(0, 0, cp_bs_b1);
	b2CtrVal.setReal(0, 0, cp_bs_b2);
	a1CtrVal.setReal(0, 0, cp_bs_a1);
	a2CtrVal.setReal(0, 0, cp_bs_a2);
	 
	}

	if (Double.isNaN(cp_b0)) {
		setImplementationParameterData("b0", b0CtrVal);
	} else {
		setImplementationParameterData("b0", new TNumeric(cp_b0));
	}
	if (Double.isNaN(cp_b1)) {
		setImplementationParameterData("b1", b1CtrVal);
	} else {
		setImplementationParameterData("b1", new TNumeric(cp_b1));
	}
	if (Double.isNaN(cp_b2)) {
		setImplementationParameterData("b2", b2CtrVal);
	} else {
		setImplementationParameterData("b2", new TNumeric(cp_b2));
	}
	if (Double.isNaN(cp_a1)) {
		setImplementationParameterData("a1", a1CtrVal);
	} else {
		setImplementationParameterData("a1", new TNumeric(cp_a1));
	}
	if (Double.isNaN(cp_a2)) {
		setImplementationParameterData("a2", a2CtrVal);
	} else {
		setImplementationParameterData("a2", new TNumeric(cp_a2));
	}
	/* CODEWIZARD MODIFIED END. DO NOT MODIFY THIS LINE! */
	}

	
	/** conversion function call to obtain dialog parameters from implementation parameters */
	@Override
	public void convertImplementationToMask() throws Exception {
		
		// Mask variables
		MaskComboBox characteristicMaskVal;
		TString characteristicMaskData;
		String mp_characteristic;
		
		MaskDouble fc1MaskVal;
		TNumeric fc1MaskData;
		double mp_fc1;
		
		MaskDouble fc2MaskVal;
		TNumeric fc2MaskData;
		double mp_fc2;
		
		MaskDouble rcMaskVal;
		TNumeric rcMaskData;
		double mp_rc;
		
		MaskDouble ts_factMaskVal;
		TNumeric ts_factMaskData;
		double mp_ts_fact;
	
		// Implementation variables
		TNumeric b0CtrVal;
		double cp_b0;
		
		TNumeric b1CtrVal;
		double cp_b1;
		
		TNumeric b2CtrVal;
		double cp_b2;
		
		TNumeric a1CtrVal;
		double cp_a1;
		
		TNumeric a2CtrVal;
		double cp_a2;

		// Obtain block mask parameters
		
		
		characteristicMaskVal = (MaskComboBox)getMaskParameter("characteristic").getMaskDataType();
		characteristicMaskData = (TString) characteristicMaskVal.getData();
		mp_characteristic = null;
		
		fc1MaskVal = (MaskDouble)getMaskParameter("fc1").getMaskDataType();
		fc1MaskData = (TNumeric) fc1MaskVal.getData();
		mp_fc1 = Double.NaN;
		
		fc2MaskVal = (MaskDouble)getMaskParameter("fc2").getMaskDataType();
		fc2MaskData = (TNumeric) fc2MaskVal.getData();
		mp_fc2 = Double.NaN;
		
		rcMaskVal = (MaskDouble)getMaskParameter("rc").getMaskDataType();
		rcMaskData = (TNumeric) rcMaskVal.getData();
		mp_rc = Double.NaN;
		
		ts_factMaskVal = (MaskDouble)getMaskParameter("ts_fact").getMaskDataType();
		ts_factMaskData = (TNumeric) ts_factMaskVal.getData();
		// Only the sample time factor is read here, for the same checks as in the forward
		// conversion.
		mp_ts_fact = ts_factMaskData.getReal(0, 0);
	
		// Obtain block implementation parameters
		
		
		b0CtrVal = (TNumeric) getImplementationParameterData("b0");
		cp_b0 = b0CtrVal.getReal(0, 0);

		b1CtrVal = (TNumeric) getImplementationParameterData("b1");
		cp_b1 = b1CtrVal.getReal(0, 0);

		b2CtrVal = (TNumeric) getImplementationParameterData("b2");
		cp_b2 = b2CtrVal.getReal(0, 0);

		a1CtrVal = (TNumeric) getImplementationParameterData("a1");
		cp_a1 = a1CtrVal.getReal(0, 0);

		a2CtrVal = (TNumeric) getImplementationParameterData("a2");
		cp_a2 = a2CtrVal.getReal(0, 0);

	
	/* CODEWIZARD MODIFIED START. DO NOT MODIFY THIS LINE! */
	/* see if sample time factor is integer */
	if ((Math.rint(mp_ts_fact) != mp_ts_fact)) {
	   throw new Exception("Sample time factor must be a whole number");
	} 
	else /* sample time factor must be within a validated range */
	if ((   mp_ts_fact<1) || (mp_ts_fact>65535)) {
	   throw new Exception("Sample time factor must be at least 1 and at most 65535");
	} 
	else /* check if block sample time greater zero */
	{
	      
		double bp_ts = (mp_ts_fact * getDedicatedBlock().getModel().getSampleTime());
		/* only if sampling time > 0 */
		if (bp_ts <= 0) {    
			// Even with a valid sample time, this path throws. The dialog values cannot be
			// recovered from the five coefficients.
			throw new Exception("Block sample time must be greater than zero"); 
				
		}

		/* only if sampling time > 0 */
		throw new Exception("Implementation-to-Mask conversion not implemented for Block 'BandstopBiQ', Implementation 'Float32' in Library 'Filter' due to ambiguous parameters");
	}
	/* CODEWIZARD MODIFIED END. DO NOT MODIFY THIS LINE! */
	}
}
