/*
 * Converts a 257-entry lookup table between the "Lookup" mask parameter, which holds doubles, and
 * the "Table" implementation parameter, which holds 32-bit fixed-point values.
 * convertMaskToImplementation checks the mask shape first, then converts each entry through
 * QFormat.getQValue with 31 and BITS as format arguments, then stores the result.
 * convertImplementationToMask reads the stored table, but because mp_Lookup stays NaN it sets the
 * mask parameter from the mask's own data.
 */
package at.lcm.x2c.library.general;

import at.lcm.bu21.general.dtypes.TNumeric;
import at.lcm.x2c.core.structure.JavaConversionFunction;
import at.lcm.x2c.core.structure.MaskDouble;
import at.lcm.x2c.utils.QFormat;

public class ConvFnc_LookupTable_FiP32 extends JavaConversionFunction {

	private static final long serialVersionUID = 1L;

	@Override
	public void convertMaskToImplementation() throws Exception {

		MaskDouble LookupMaskVal =  (MaskDouble) getMaskParameter("Lookup").getMaskDataType();
		TNumeric LookupMaskData = LookupMaskVal.getData();
		double val_LookupMaskData = 0;
		
		int idx_LookupMaskData = 0;
		val_LookupMaskData = LookupMaskData.getReal(0, idx_LookupMaskData);

		//Implementation
		//---------------
		TNumeric TableCtrVal = getImplementationParameterData("Table");
		double cp_Table[] = null; // non-null overrides the converted table
		int SIZE = 257;
		int SIZE_ROW = 1;
		int BITS = 32;
		
		// Only one row of exactly 257 columns passes this check; a 1 x 256 table, for example,
		// throws with "expected=(1, 257) got=(1,256)".
		if (LookupMaskData.getNumColumns() != SIZE || LookupMaskData.getNumRows() != SIZE_ROW)
			throw new Exception("Lookup Table Size mismatch in column: expected=(" + SIZE_ROW + ", " + SIZE + ") got=(" + LookupMaskData.getNumRows() + "," + LookupMaskData.getNumColumns() + ")");

		// convert each table entry to its Q31 representation
		Double[] tmpData = new Double[SIZE];
        for (int i = 0; i < SIZE; i++) {
        	tmpData[i] = (double)QFormat.getQValue(LookupMaskData.getReal(0, i), 31, BITS, true);
        }		
		
		// The converted array replaces the Table value fetched earlier, so that value's old
		// contents never reach the stored parameter.
		TableCtrVal = new TNumeric(tmpData);
		
		//store data to system
		if (cp_Table == null)
			setImplementationParameterData("Table", TableCtrVal);
		else
			setImplementationParameterData("Table", new TNumeric(cp_Table));

	}

	@Override
	public void convertImplementationToMask() throws Exception {

		MaskDouble LookupMaskVal =  (MaskDouble) getMaskParameter("Lookup").getMaskDataType();
		TNumeric LookupMaskData = LookupMaskVal.getData();
		double mp_Lookup = Double.NaN; // NaN keeps the mask data
		TNumeric TableCtrVal = getImplementationParameterData("Table");
		double val_Table[] = TableCtrVal.getRealMatrix().getColumn(0);
		
		//store data to system
		if (Double.isNaN(mp_Lookup)) {
			// With mp_Lookup at NaN this branch runs, and the mask is set again from its current
			// data in full-string form.
			getMaskParameter("Lookup").setValue(LookupMaskData.toFullString());
		} else {
			getMaskParameter("Lookup").setValue((new TNumeric(mp_Lookup)).toFullString());
		}
	}

}
