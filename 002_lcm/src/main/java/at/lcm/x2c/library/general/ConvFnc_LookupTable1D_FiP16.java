/*
 * Turns the lookup-table block's mask settings (table values, DimX size, x_min and x_max) into
 * 16-bit fixed-point implementation parameters, and writes mask values back to the view in the
 * other direction. convertMaskToImplementation works in four steps. It checks the table shape and
 * the x range, then derives a midpoint offset and a gain for x and converts them and the bounds
 * through QFormat. Next it derives a shift, a mask and an index offset from the table size. Last
 * it converts every table entry and stores each result. convertImplementationToMask reads the
 * implementation parameters and resets each mask parameter's displayed value. Both methods reach
 * their data only through inherited parameter accessors, so no state is shared between calls.
 */
package at.lcm.x2c.library.general;

import at.lcm.bu21.general.dtypes.TNumeric;
import at.lcm.bu21.general.dtypes.TString;
import at.lcm.x2c.core.structure.JavaConversionFunction;
import at.lcm.x2c.core.structure.MaskComboBox;
import at.lcm.x2c.core.structure.MaskDouble;
import at.lcm.x2c.utils.QFormat;

/**
 * Declares no fields besides the serialization id, so each conversion call depends only on the
 * parameters it fetches and stores.
 */
public class ConvFnc_LookupTable1D_FiP16 extends JavaConversionFunction {

	/** 
	 * Necessary for Serialization  
	 */
	private static final long serialVersionUID = 1L;

	// update implementation parameters from the mask parameters
	public void convertMaskToImplementation() throws Exception {
		
		// first get all the mask parameter for later access
		MaskDouble TableDataMaskVal 		= (MaskDouble) 	getMaskParameter("TableData"		).getMaskDataType();
		TNumeric   TableDataMaskData 		= (TNumeric) 	TableDataMaskVal.getData();
		TableDataMaskData.getReal(0,0);
		MaskComboBox DimXMaskVal 			= (MaskComboBox) getMaskParameter("DimX"			).getMaskDataType();	
		TString	   DimXMaskData				= (TString)		DimXMaskVal.getData();
		DimXMaskData.getString();
		MaskDouble x_minMaskVal 			= (MaskDouble) 	getMaskParameter("x_min"			).getMaskDataType();
		TNumeric   x_minMaskData				= (TNumeric)	x_minMaskVal.getData();
		x_minMaskData.getReal(0,0);
		MaskDouble x_maxMaskVal 			= (MaskDouble) 	getMaskParameter("x_max"			).getMaskDataType();
		TNumeric   x_maxMaskData				= (TNumeric)	x_maxMaskVal.getData();
		x_maxMaskData.getReal(0,0);
		// get the implementation parameters
		TNumeric TableCtrVal = getImplementationParameterData( "Table");
		// Each cp_ local below acts as an override in the output section. While it stays null or
		// NaN, the freshly computed value is stored; any other value would be stored in its place.
		double[] cp_Table  = null;
		TNumeric sfrXCtrVal = getImplementationParameterData( "sfrX");
		double cp_sfrX = Double.NaN;
		TNumeric maskXCtrVal = getImplementationParameterData( "maskX");
		double cp_maskX = Double.NaN;
		TNumeric idxOffsetXCtrVal = getImplementationParameterData( "idxOffsetX");
		double cp_idxOffsetX = Double.NaN;
		TNumeric gainXCtrVal = getImplementationParameterData( "gainX");
		double cp_gainX = Double.NaN;
		TNumeric gainXsfrCtrVal = getImplementationParameterData( "gainXsfr");
		double cp_gainXsfr = Double.NaN;
		TNumeric offsetXCtrVal = getImplementationParameterData( "offsetX");
		double cp_offsetX = Double.NaN;
		TNumeric minXCtrVal = getImplementationParameterData( "minX");
		double cp_minX = Double.NaN;	
		TNumeric maxXCtrVal = getImplementationParameterData( "maxX");
		double cp_maxX = Double.NaN;
        
        // sizes: the table is a single row of size_x values
		final int SIZE_ROW = 1;
        // BITS is the word length passed to each QFormat call for the scaling parameters. The
        // table loop below passes 16 and 15 as literals instead.
        final int BITS = 16;
        // size_x drives the table shape check and the shift derivation. Changing DimX therefore
        // alters sfrX, maskX and idxOffsetX as well as the table length.
        final int size_x = Integer.valueOf(DimXMaskVal.getValue());
           
        double x_min = 0;
        double x_max = 0;
        double offsetX = 0;
        double gainX = 0;
        
        // Table data dimension control
        if((TableDataMaskData.getNumColumns() != size_x) || (TableDataMaskData.getNumRows() != SIZE_ROW))
        	throw new Exception("Lookup Table Size mismatch in column: expected=(" + SIZE_ROW + ", " + size_x + ") got=(" + TableDataMaskData.getNumRows() + "," + TableDataMaskData.getNumColumns() + ")");
        
        x_min = Double.valueOf(x_minMaskVal.getValue());
        x_max = Double.valueOf(x_maxMaskVal.getValue());
        // error - x_max has to be greater than x_min otherwise no scaling is possible
        if(x_min >= x_max) {
        	// Equality is rejected too. With x_min == x_max the span is zero, and gainX below
        	// would be 2/0, which is infinity.
        	throw new Exception("Scaling of x-dimension not possible: x_max must be greater than x_min!)");
        }
        // first calculate the scaling related parameters for x values
        offsetX = x_min + (x_max - x_min)/2.0;
        // offsetX is the midpoint and gainX is two over the span. For x_min=-1 and x_max=3 this
        // gives offsetX=1 and gainX=0.5, so (x - offsetX) * gainX runs from -1 to 1.
        gainX = 2.0/(x_max - x_min);
		offsetXCtrVal.setReal(0,0, (double) QFormat.getQValue(offsetX, 15, BITS, true)); // frac bits for offsets is always 15
		// gainXsfr must be stored before the next line, which reads it back and uses it as the
		// fractional-bit count for gainX. Swapping the two lines would convert gainX with whatever
		// value was stored before.
		gainXsfrCtrVal.setReal(0,0,(double) QFormat.getQFormat(gainX, BITS, true));
		gainXCtrVal.setReal(0,0,(double) QFormat.getQValue(gainX, (int) gainXsfrCtrVal.getReal(0,0), BITS, true)); // store gain factor given bit position
		// The bounds use the same 15 fractional bits as offsetX.
		minXCtrVal.setReal(0,0,(double) QFormat.getQValue(x_min, 15, BITS, true));
		maxXCtrVal.setReal(0,0,(double) QFormat.getQValue(x_max, 15, BITS, true));
		
		// calculate the sfrX (shift right after multiplication with +gainX)
		// shift to calculate the index and addressing parameters
		double sfrX = Double.valueOf(QFormat.getQFormat(size_x-1, 18, true)); // get the max bit position
		// sfrX comes from the last table index, size_x - 1, so it depends only on DimX and not on
		// the table values or the x range.
		sfrXCtrVal.setReal(0,0, sfrX);
		// maskX has the low sfrX bits set and idxOffsetX is two to the power 15 - sfrX. For
		// example, sfrX = 3 gives maskX = 7 and idxOffsetX = 4096.
		maskXCtrVal.setReal(0,0, Math.pow(2,sfrX)-1);
		idxOffsetXCtrVal.setReal(0,0, Math.pow(2,15-sfrX)); 
		
		// calculate the LUT
        Double[] tmpData = new Double[size_x];
        for(int i=0; i < size_x; i++) {
        	// Each value is read from row 0 and converted with 15 fractional bits in a 16-bit
        	// word, the same format as offsetX and the bounds. The shape check above ensures that
        	// column i exists for every i < size_x.
        	tmpData[i] = (double) QFormat.getQValue(TableDataMaskData.getReal(0,i), 15, 16, true);
        }
		TableCtrVal = new TNumeric(tmpData);
        
        // set the output values
        // check if output needs to be updated or not
        if(cp_Table == null) {
        	// The table is written first, then each scalar in the order it was fetched. In each
        	// pair of branches, the only difference is whether the computed value or the cp_
        	// override is stored.
        	setImplementationParameterData( "Table", TableCtrVal );
        } else {
        	setImplementationParameterData( "Table", new TNumeric(cp_Table) );
        }	
        if(Double.isNaN(cp_sfrX)) {
        	setImplementationParameterData( "sfrX", sfrXCtrVal );
        } else {
        	setImplementationParameterData( "sfrX", new TNumeric(cp_sfrX) );
        }	
        if(Double.isNaN(cp_maskX)) {
        	setImplementationParameterData( "maskX", maskXCtrVal );
        } else {
        	setImplementationParameterData( "maskX", new TNumeric(cp_maskX) );
        }	
        if(Double.isNaN(cp_idxOffsetX)) {
        	setImplementationParameterData( "idxOffsetX", idxOffsetXCtrVal );
        } else {
        	setImplementationParameterData( "idxOffsetX", new TNumeric(cp_idxOffsetX) );
        }	
        if(Double.isNaN(cp_gainX)) {
        	setImplementationParameterData( "gainX", gainXCtrVal );
        } else {
        	setImplementationParameterData( "gainX", new TNumeric(cp_gainX) );
        }	
        if(Double.isNaN(cp_gainXsfr)) {
        	setImplementationParameterData( "gainXsfr", gainXsfrCtrVal );
        } else {
        	setImplementationParameterData( "gainXsfr", new TNumeric(cp_gainXsfr) );
        }	
        if(Double.isNaN(cp_offsetX)) {
        	setImplementationParameterData( "offsetX", offsetXCtrVal );
        } else {
        	setImplementationParameterData( "offsetX", new TNumeric(cp_offsetX) );
        }	
        if(Double.isNaN(cp_minX)) {
        	setImplementationParameterData( "minX", minXCtrVal );
        } else {
        	setImplementationParameterData( "minX", new TNumeric(cp_minX) );
        }	
        if(Double.isNaN(cp_maxX)) {
        	setImplementationParameterData( "maxX", maxXCtrVal );
        } else {
        	setImplementationParameterData( "maxX", new TNumeric(cp_maxX) );
        }	

	}

	/**
	 * Sets each of the four mask parameters from the mask data read at the top, because every mp_
	 * local stays NaN or null. The implementation parameters fetched below do not supply any of
	 * the values written here.
	 */
	public void convertImplementationToMask() throws Exception {
		// mp_  ... mask parameter value, NaN/null keeps the current mask data
		
		// get all mask parameters
		MaskDouble TableDataMaskVal 		= (MaskDouble) 	getMaskParameter("TableData"		).getMaskDataType();
		TNumeric   TableDataMaskData 		= (TNumeric) 	TableDataMaskVal.getData();
		double     mp_TableData				= Double.NaN;
		MaskComboBox DimXMaskVal 			= (MaskComboBox) getMaskParameter("DimX"			).getMaskDataType();	
		TString	   DimXMaskData				= (TString)		DimXMaskVal.getData();
		String     mp_DimX					= null;
		MaskDouble x_minMaskVal 			= (MaskDouble) 	getMaskParameter("x_min"			).getMaskDataType();
		TNumeric   x_minMaskData			= (TNumeric)	x_minMaskVal.getData();
		double     mp_x_min					= Double.NaN;
		MaskDouble x_maxMaskVal 			= (MaskDouble) 	getMaskParameter("x_max"			).getMaskDataType();
		TNumeric   x_maxMaskData			= (TNumeric)	x_maxMaskVal.getData();
		double     mp_x_max					= Double.NaN;

		// get the implementation parameters
		TNumeric sfrXCtrVal = getImplementationParameterData( "sfrX");
		sfrXCtrVal.getReal(0,0);
		TNumeric maskXCtrVal = getImplementationParameterData( "maskX");
		maskXCtrVal.getReal(0,0);
		TNumeric idxOffsetXCtrVal = getImplementationParameterData( "idxOffsetX");
		idxOffsetXCtrVal.getReal(0,0);
		TNumeric gainXCtrVal = getImplementationParameterData( "gainX");
		gainXCtrVal.getReal(0,0);
		TNumeric gainXsfrCtrVal = getImplementationParameterData( "gainXsfr");
		gainXsfrCtrVal.getReal(0,0);
		TNumeric offsetXCtrVal = getImplementationParameterData( "offsetX");
		offsetXCtrVal.getReal(0,0);
		TNumeric minXCtrVal = getImplementationParameterData( "minX");
		minXCtrVal.getReal(0,0);
		TNumeric maxXCtrVal = getImplementationParameterData( "maxX");
		maxXCtrVal.getReal(0,0);

        // update the graphical view
		if(Double.isNaN(mp_TableData)) {
			// The table and both bounds go to the view through toFullString. DimX takes the plain
			// string of its combo-box data instead.
			getMaskParameter("TableData"	).setValue(TableDataMaskData.toFullString());
		} else {
			getMaskParameter("TableData"	).setValue( (new TNumeric(mp_TableData)).toFullString() );
		}	
		if(mp_DimX == null) {
			getMaskParameter("DimX"			).setValue(DimXMaskData.getString());	
		} else {
			getMaskParameter("DimX"			).setValue(mp_DimX);
		}
		if(Double.isNaN(mp_x_min)) {
			getMaskParameter("x_min"		).setValue(x_minMaskData.toFullString());
		} else {
			getMaskParameter("x_min"		).setValue(((new TNumeric(mp_x_min)).toFullString()));
		}
		if(Double.isNaN(mp_x_max)) {
			getMaskParameter("x_max"		).setValue(x_maxMaskData.toFullString());
		} else {
			getMaskParameter("x_max"		).setValue(((new TNumeric(mp_x_max)).toFullString()));
		}
	}
}
