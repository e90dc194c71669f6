/*
 * Converts the coefficients b0, b1, a0 and a1 between a block's mask and its implementation
 * parameters, in both directions. Mask to implementation divides b0, b1 and a1 by a0, so the
 * implementation holds no a0. Implementation to mask writes those three back and sets a0 to 1.0.
 * Both directions first require ts_fact to be a whole number from 1 to 65535 and the resulting
 * block sample time to be positive, and they throw before any parameter is written. ts_fact is
 * checked but never converted or written.
 */
package at.lcm.x2c.library.filter;

import at.lcm.bu21.general.dtypes.TNumeric;
import at.lcm.x2c.core.structure.JavaConversionFunction;
import at.lcm.x2c.core.structure.MaskDouble;

public class ConvFnc_Bilin_Float64 extends JavaConversionFunction
{	
	private static final long serialVersionUID = 1L;

	public ConvFnc_Bilin_Float64() {
		super();
	}

	@Override
	public void convertMaskToImplementation() throws Exception {
		
		// Only element (0, 0) of each mask value is read, so any further elements are ignored.
		MaskDouble b0MaskVal = getMaskParameter("b0").getMaskDataType();
		TNumeric b0MaskData = b0MaskVal.getData();
		double mp_b0 = b0MaskData.getReal(0, 0);
		
        MaskDouble b1MaskVal = getMaskParameter("b1").getMaskDataType();
        TNumeric b1MaskData = b1MaskVal.getData();
        double mp_b1 = b1MaskData.getReal(0, 0);
        
        MaskDouble a0MaskVal = getMaskParameter("a0").getMaskDataType();
        TNumeric a0MaskData = a0MaskVal.getData();
        double mp_a0 = a0MaskData.getReal(0, 0);
        
        MaskDouble a1MaskVal = getMaskParameter("a1").getMaskDataType();
        TNumeric a1MaskData = a1MaskVal.getData();
        double mp_a1 = a1MaskData.getReal(0, 0);
        
        MaskDouble ts_factMaskVal = getMaskParameter("ts_fact").getMaskDataType();
        TNumeric ts_factMaskData = ts_factMaskVal.getData();
        double mp_ts_fact = ts_factMaskData.getReal(0, 0);
        
        
		// These implementation TNumerics are overwritten in place with the scaled values below,
		// and the cp_ values start as NaN.
		TNumeric b0CtrVal = getImplementationParameterData("b0");
		double cp_b0 = Double.NaN;
		TNumeric b1CtrVal = getImplementationParameterData("b1");
		double cp_b1 = Double.NaN;
		TNumeric a1CtrVal = getImplementationParameterData("a1");
		double cp_a1 = Double.NaN;
		
		// ----- CHECK VALUES
        // 1) Sample time factor must be a whole number
	    if(Math.rint(mp_ts_fact) != mp_ts_fact)	throw new Exception("Sample time factor must be a whole number");
	    // 2) Sample time factor must be in valid range
	    if(mp_ts_fact < 1 || mp_ts_fact > 65535) throw new Exception("Sample time factor must be at least 1 and at most 65535");
	    
	    // 3) Getting the block sample time
	    double bp_ts = mp_ts_fact*getDedicatedBlock().getModel().getSampleTime();
	    // A ts_fact of 2.5 has already failed the whole-number check, because rint gives 2.0. The
	    // product computed here is only checked, not kept, so a model sample time of 0 gives 0 and
	    // throws.
	    if(bp_ts <= 0.0) throw new Exception("Block sample time must be greater than zero");
		
	    // ---- CALCULATE VALUES
		
		// Scaling:
        double a0 = Double.valueOf(a0MaskVal.getValue());
        // a0 divides every other coefficient, so zero is rejected before any division or write
        // happens.
        if(a0 == 0.0) throw new Exception("Coefficient a0 must not be zero!");
        // With b0 = 2, b1 = 4, a0 = 2 and a1 = -1, the scaled values are 1, 2 and -0.5.
        double b0 = Double.valueOf(b0MaskVal.getValue()) / a0;
        double b1 = Double.valueOf(b1MaskVal.getValue()) / a0;
        double a1 = Double.valueOf(a1MaskVal.getValue()) / a0;
       
        b0CtrVal.setReal(0, 0, b0);
        b1CtrVal.setReal(0, 0, b1);
        a1CtrVal.setReal(0, 0, a1);
        
        // cp_b0 is still NaN here, so the scaled b0CtrVal is the value stored, and the same holds
        // for b1 and a1.
        if(Double.isNaN(cp_b0))	setImplementationParameterData("b0", b0CtrVal);
        else setImplementationParameterData("b0", new TNumeric(cp_b0));
        
        if(Double.isNaN(cp_b1))	setImplementationParameterData("b1", b1CtrVal);
        else setImplementationParameterData("b1", new TNumeric(cp_b1));
        
        if(Double.isNaN(cp_a1))	setImplementationParameterData("a1", a1CtrVal);
        else setImplementationParameterData("a1", new TNumeric(cp_a1));
	}

	/**
	 * Runs the same ts_fact and sample time checks as the other direction, so an invalid factor or
	 * model sample time also blocks writing the mask.
	 */
	@Override
	public void convertImplementationToMask() throws Exception {
		MaskDouble b0MaskVal = getMaskParameter("b0").getMaskDataType();
		TNumeric b0MaskData = b0MaskVal.getData();
		double mp_b0 = Double.NaN;
		
        MaskDouble b1MaskVal = getMaskParameter("b1").getMaskDataType();
        TNumeric b1MaskData = b1MaskVal.getData();
        double mp_b1 = Double.NaN;
        
        MaskDouble a0MaskVal = getMaskParameter("a0").getMaskDataType();
        TNumeric a0MaskData = a0MaskVal.getData();
        double mp_a0 = Double.NaN;
        
        MaskDouble a1MaskVal = getMaskParameter("a1").getMaskDataType();
        TNumeric a1MaskData = a1MaskVal.getData();
        double mp_a1 = Double.NaN;
        
        MaskDouble ts_factMaskVal = getMaskParameter("ts_fact").getMaskDataType();
        TNumeric ts_factMaskData = ts_factMaskVal.getData();
        double mp_ts_fact = ts_factMaskData.getReal(0, 0);
        
        
		// Element (0, 0) of each implementation parameter is read and becomes the matching mask
		// coefficient unchanged.
		TNumeric b0CtrVal = getImplementationParameterData("b0");
		double cp_b0 =  b0CtrVal.getReal(0, 0);
		TNumeric b1CtrVal = getImplementationParameterData("b1");
		double cp_b1 = b1CtrVal.getReal(0, 0);
		TNumeric a1CtrVal = getImplementationParameterData("a1");
		double cp_a1 = a1CtrVal.getReal(0, 0);
		
		// ----- CHECK VALUES
        // 1) Sample time factor must be a whole number
	    if(Math.rint(mp_ts_fact) != mp_ts_fact)	throw new Exception("Sample time factor must be a whole number");
	    // 2) Sample time factor must be in valid range
	    if(mp_ts_fact < 1 || mp_ts_fact > 65535) throw new Exception("Sample time factor must be at least 1 and at most 65535");
	    
	    // 3) Getting the block sample time
	    double bp_ts = mp_ts_fact*getDedicatedBlock().getModel().getSampleTime();
	    if(bp_ts <= 0.0) throw new Exception("Block sample time must be greater than zero");
	   
	    // ---- CALCULATE VALUES
	   
	    b0MaskData.setReal(0,0,cp_b0);
		b1MaskData.setReal(0,0,cp_b1);
		// a0 has no implementation parameter, so it comes back as 1.0, the divisor the scaled
		// values already assume. A mask of 2, 4, 2, -1 therefore returns as 1, 2, 1, -0.5.
		a0MaskData.setReal(0,0,1.0);
		a1MaskData.setReal(0,0,cp_a1);
		
		// Return values
		if(Double.isNaN(mp_b0)) getMaskParameter("b0").setValue(b0MaskData.toFullString());
		else getMaskParameter("b0").setValue(new TNumeric(mp_b0).toFullString());

		// Each mp_ value is NaN, so every mask parameter is set from its updated mask data,
		// rendered as a string by toFullString.
		if(Double.isNaN(mp_b1)) getMaskParameter("b1").setValue(b1MaskData.toFullString());
		else getMaskParameter("b1").setValue(new TNumeric(mp_b1).toFullString());
		
		if(Double.isNaN(mp_a0)) getMaskParameter("a0").setValue(a0MaskData.toFullString());
		else getMaskParameter("a0").setValue(new TNumeric(mp_a0).toFullString());
		
		if(Double.isNaN(mp_a1)) getMaskParameter("a1").setValue(a1MaskData.toFullString());
		else getMaskParameter("a1").setValue(new TNumeric(mp_a1).toFullString());
		
		
	}

}
