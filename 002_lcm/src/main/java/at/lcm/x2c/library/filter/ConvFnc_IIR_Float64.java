package at.lcm.x2c.library.filter;

import at.lcm.bu21.general.dtypes.TNumeric;
import at.lcm.x2c.core.structure.JavaConversionFunction;
import at.lcm.x2c.core.structure.MaskDouble;

/**
 * Conversion function -----------------------------------------------------------------------------
 * Library: Filter
 * Block: IIR
 * Implementation: Float64
 * -------------------------------------------------------------------------------------------------
 */
public class ConvFnc_IIR_Float64 extends JavaConversionFunction 
{
	private static final long serialVersionUID = 1L;

	public ConvFnc_IIR_Float64()
	{
		
	}
	/**
	 * Checks the mask values and writes normalized, reversed, zero-padded coefficient arrays and
	 * their counts as implementation parameters. Nothing is set if any check throws.
	 */
	public void convertMaskToImplementation()
	throws Exception
	{
		double bp_ts;
		
		MaskDouble CoeffBMaskVal = getMaskParameter("CoeffB").getMaskDataType();
		TNumeric CoeffBMaskData  = (TNumeric)CoeffBMaskVal.getData();
		final double mp_CoeffB   = CoeffBMaskData.getReal(0,0);

		MaskDouble CoeffAMaskVal = getMaskParameter("CoeffA").getMaskDataType();
		TNumeric CoeffAMaskData  = (TNumeric)CoeffAMaskVal.getData();
		final double mp_CoeffA   = CoeffAMaskData.getReal(0,0);

		MaskDouble ts_factMaskVal = getMaskParameter("ts_fact").getMaskDataType();
		TNumeric ts_factMaskData  = (TNumeric)ts_factMaskVal.getData();
		final double mp_ts_fact   = ts_factMaskData.getReal(0,0);
			
		TNumeric coeffBCtrVal = getImplementationParameterData("coeffB");
		// A NaN in the first slot marks that no fixed value is given, so the computed value is
		// stored under "Set parameters". The lengths match SIZE_COL and SIZE_COL-1.
		final double[] cp_coeffB = new double[32];
		cp_coeffB[0] = Double.NaN;

		TNumeric coeffACtrVal = getImplementationParameterData("coeffA");
		final double[] cp_coeffA = new double[31];
		cp_coeffA[0] = Double.NaN;

		TNumeric orderNCtrVal = getImplementationParameterData("orderN");
		final double cp_orderN = Double.NaN;

		TNumeric orderDCtrVal = getImplementationParameterData("orderD");
		final double cp_orderD = Double.NaN;

		// Convert from Mask Data to Content
		//
		// Sample time:

		if(Math.rint(mp_ts_fact) != mp_ts_fact)
		{
			throw new Exception("Sample time factor must be a whole number");
		}
		// After the whole-number check, only the integers 1 to 65535 pass.
		if(mp_ts_fact < 1.0 || mp_ts_fact > 65535)
		{
			throw new Exception("Sample time factor must be at least 1 and at most 65535");
		}
		// With a factor of at least 1, only a zero or negative model sample time makes this fail.
		bp_ts = mp_ts_fact * getDedicatedBlock().getModel().getSampleTime();
		if(bp_ts <= 0.0)
		{
			throw new Exception("Block sample time must be greater than zero");
		}
		// IIR filter coefficients:
		//
		// Note 1: The algorithm expects row vectors for the coefficients.
		// Note 2: At most 32 coefficients are accepted for numerator and denominator (unused coefficients 
		//         are set to zero). If more coefficients are given, generation is aborted.
		
		final int SIZE_COL = 32;
		final int SIZE_ROW = 1;
		// Orders here are coefficient counts: a row [1 2 3] gives 3, not degree 2.
		int orderN = CoeffBMaskData.getNumColumns();
		int orderD = CoeffAMaskData.getNumColumns();
		if( orderN > SIZE_COL || 
		       CoeffBMaskData.getNumRows() != SIZE_ROW)
		{
			throw new Exception("Numerator size mismatch in column: expected=(" 
					+ SIZE_ROW + ", " + SIZE_COL
					+ ") got=("
					+ CoeffBMaskData.getNumRows()
					+ "," + orderN
					+ ")");
		}
		if( orderD > SIZE_COL || 
		    CoeffAMaskData.getNumRows() != SIZE_ROW)
		{
			throw new Exception("Denominator size mismatch in column: expected=(" 
					+ SIZE_ROW + ", " + SIZE_COL
					+ ") got=("
					+ CoeffAMaskData.getNumRows()
					+ "," + orderD
					+ ")");
		}
		// Keeps the transfer function proper. Equal counts pass.
		if(orderN > orderD)
		{
			throw new Exception("Order of numerator must not be higher than order of denominator!");	
		}
		// Note 3: The algorithm expects the denominator coefficients excluding the first power term.
		// Note 5: All coefficients must be normalized because the algorithm omits the first power term of the denominator (a0), which is assumedly 1.
		// Get highest power of denominator
		double a0 = CoeffAMaskData.getReal(0, 0);
		// a0 is the highest power term in column 0. All coefficients are divided by it, so zero is
		// rejected.
		if( a0 == 0)
		{
			throw new Exception("Coefficient a0 must not be zero!");	
		}
		// Example: CoeffB=[2 4] and CoeffA=[2 1 0.5] yield coeffB=[2, 1, 0, ...] and coeffA=[0.25,
		// 0.5, 0, ...]. The order is reversed, so index 0 is the last mask column.
		Double[] coeffB = new Double[SIZE_COL];
		for(int i=0; i<orderN; ++i)
		{
			// Read coefficients of numerator
			coeffB[i] = CoeffBMaskData.getReal(0, orderN-i-1);
			// Whole expression is normalized to ignore the first power term of the denominator.			
			coeffB[i] = coeffB[i]/a0;
		}
		// Unused coefficients are zeroed
		for(int i=orderN; i<SIZE_COL; ++i)
		{
			coeffB[i] = 0.0;
		}

		// One entry shorter than coeffB since a0 is omitted. Columns orderD-1 down to 1 are read.
		Double[] coeffA = new Double[SIZE_COL-1];
		for(int i=0; i<orderD-1; ++i)
		{
			// Read coefficients of denominator
			coeffA[i] = CoeffAMaskData.getReal(0, orderD-i-1);
			// Whole expression is normalized to ignore the first power term of the denominator.
			coeffA[i] = coeffA[i]/a0;
		}
		for(int i=orderD-1; i<SIZE_COL-1; ++i)
		{
			// Unused coefficients are zeroed.
			coeffA[i] = 0.0;
		}

		// State order
		final double mp_orderN   = orderN;
		final double mp_orderD   = orderD;
		coeffBCtrVal = new TNumeric(coeffB);
		coeffACtrVal = new TNumeric(coeffA);

		orderNCtrVal.setReal(0, 0, mp_orderN );
		// The stored denominator count leaves out a0, so it matches the filled part of coeffA.
		orderDCtrVal.setReal(0, 0, (mp_orderD-1) );

		// Set parameters
		 if(Double.isNaN(cp_coeffB[0]))
		 {
			setImplementationParameterData("coeffB", coeffBCtrVal);
		 } else {
			setImplementationParameterData("coeffB", new TNumeric(cp_coeffB));
		 }
		 if(Double.isNaN(cp_coeffA[0]))
		 {
			setImplementationParameterData("coeffA", coeffACtrVal);
		 } else {
			setImplementationParameterData("coeffA", new TNumeric(cp_coeffA));
		 }
		 if(Double.isNaN(cp_orderN))
		 {
			setImplementationParameterData("orderN", orderNCtrVal);
		 } else {
			setImplementationParameterData("orderN", new TNumeric(cp_orderN));
		 }
		 if(Double.isNaN(cp_orderD))
		 {
			setImplementationParameterData("orderD", orderDCtrVal);
		 } else {
			setImplementationParameterData("orderD", new TNumeric(cp_orderD));
		 }
	}

	/**
	 * Never returns normally. Sample time errors are raised before the general refusal.
	 */
	public void convertImplementationToMask()
	throws Exception
	{
		double bp_ts;
		
		MaskDouble CoeffBMaskVal = getMaskParameter("CoeffB").getMaskDataType();
		TNumeric CoeffBMaskData  = (TNumeric)CoeffBMaskVal.getData();
		final double mp_CoeffB = Double.NaN;

		MaskDouble CoeffAMaskVal = getMaskParameter("CoeffA").getMaskDataType();
		TNumeric CoeffAMaskData  = (TNumeric)CoeffAMaskVal.getData();
		final double mp_CoeffA = Double.NaN;

		MaskDouble ts_factMaskVal = getMaskParameter("ts_fact").getMaskDataType();
		TNumeric ts_factMaskData  = (TNumeric)ts_factMaskVal.getData();
		final double mp_ts_fact = ts_factMaskData.getReal(0,0);

		TNumeric coeffBCtrVal = getImplementationParameterData("coeffB");
		coeffBCtrVal.getRealMatrix().getColumn(0);

		TNumeric coeffACtrVal = getImplementationParameterData("coeffA");
		coeffACtrVal.getRealMatrix().getColumn(0);

		TNumeric orderNCtrVal = getImplementationParameterData("orderN");
		final double cp_orderN = orderNCtrVal.getReal(0,0);

		TNumeric orderDCtrVal = getImplementationParameterData("orderD");
		final double cp_orderD = orderDCtrVal.getReal(0,0);

		// Sample time:
		if(Math.rint(mp_ts_fact) != mp_ts_fact)
		{
			throw new Exception("Sample time factor must be a whole number");
		}
		if(mp_ts_fact < 1.0 || mp_ts_fact > 65535)
		{
			throw new Exception("Sample time factor must be at least 1 and at most 65535");
		}
		// Same sample time rules as the forward conversion.
		bp_ts = mp_ts_fact * getDedicatedBlock().getModel().getSampleTime();
		if(bp_ts <= 0.0)
		{
			throw new Exception("Block sample time must be greater than zero");
		}

		// The reverse conversion of the coefficients is ambiguous and therefore not supported.
		throw new Exception(
			"Implementation-to-Mask conversion not implemented for Block 'IIR', Implementation 'Float64' in Library 'Filter' due to ambiguous parameters"
			);
	}


}
