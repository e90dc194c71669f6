package at.lcm.x2c.library.general;

import at.lcm.bu21.general.dtypes.TNumeric;
import at.lcm.bu21.general.dtypes.TString;
import at.lcm.x2c.core.structure.JavaConversionFunction;
import at.lcm.x2c.core.structure.MaskComboBox;
import at.lcm.x2c.core.structure.MaskDouble;
import at.lcm.x2c.utils.QFormat;

/**
 * RAM variant of the 1D lookup table conversion: the table is always 257 entries, zero padded past
 * DimX, and it can be converted back into mask values.
 */
public class ConvFnc_LookupTable1D_FiP16_RAM extends JavaConversionFunction {

	/** 
	 * Necessary for Serialization  
	 */
	private static final long serialVersionUID = 1L;

	// update implementation parameters from the mask parameters
	public void convertMaskToImplementation() throws Exception {
		
		// first get all the mask parameter for later access
		MaskDouble TableDataMaskVal 		= (MaskDouble) 	getMaskParameter("TableData"		).getMaskDataType();
		TNumeric   TableDataMaskData 		= (TNumeric) 	TableDataMaskVal.getData();
		// Return value unused; the read only fails early if the table has no element (0,0).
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
		// The 257 must match MAX_DIM below; only element 0 is checked, and NaN there means use the
		// calculated table.
		double cp_Table[]  = new double[257]; // NaN in the first element: use the calculated table
		cp_Table[0] = Double.NaN;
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
		// The output table is always this long, whatever DimX is.
		final int MAX_DIM = 257;  // defines the max size of the RAM table
        final int BITS = 16;
        // DimX holds the table length as text; a non-numeric entry throws NumberFormatException
        // here.
        final int size_x = Integer.valueOf(DimXMaskVal.getValue());
        
           
        // See if the size is too big for the RAM table
        if(size_x > MAX_DIM)
        	throw new Exception("DimX must not be greater than " + MAX_DIM + " for RAM-Table implementation of this block!");
        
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
        	// Checked before the divide below, so gainX is never infinite or negative.
        	throw new Exception("Scaling of x-dimension not possible: x_max must be greater than x_min!)");
        }
        // first calculate the scaling related parameters for x values
        offsetX = x_min + (x_max - x_min)/2.0;
        // Example: x_min=0, x_max=4 gives offsetX=2 and gainX=0.5.
        gainX = 2.0/(x_max - x_min);
		offsetXCtrVal.setReal(0,0, (double) QFormat.getQValue(offsetX, 15, BITS, true)); // frac bits for offsets is always 15
		gainXsfrCtrVal.setReal(0,0,(double) QFormat.getQFormat(gainX, BITS, true));
		// Reads back the shift just stored, so gainXsfr must be written before gainX.
		gainXCtrVal.setReal(0,0,(double) QFormat.getQValue(gainX, (int) gainXsfrCtrVal.getReal(0,0), BITS, true)); // store gain factor given bit position
		minXCtrVal.setReal(0,0,(double) QFormat.getQValue(x_min, 15, BITS, true));
		maxXCtrVal.setReal(0,0,(double) QFormat.getQValue(x_max, 15, BITS, true));
		
		// calculate the sfrX (shift right after multiplication with +gainX)
		// shift to calculate the index and addressing parameters
		double sfrX = Double.valueOf(QFormat.getQFormat(size_x-1, 18, true)); // get the max bit position
		sfrXCtrVal.setReal(0,0, sfrX);
		// Low-bit mask of width sfrX, e.g. sfrX=8 gives maskX=255.
		maskXCtrVal.setReal(0,0, Math.pow(2,sfrX)-1);
		// Index step in Q15 units, e.g. sfrX=8 gives 2^7=128.
		idxOffsetXCtrVal.setReal(0,0, Math.pow(2,15-sfrX)); 
		
		// calculate the LUT
        double[] tmpData = new double[MAX_DIM];
        for(int i=0; i < size_x; i++) {
        	// Each entry becomes a Q15 16-bit value, so table data should lie within about -1..+1.
        	tmpData[i] = QFormat.getQValue(TableDataMaskData.getReal(0,i), 15, 16, true);
        }
        // in case size of mask is smaller than max size then fill rest with 0
        for(int i=size_x; i < MAX_DIM; i++) {
        	// Fixed length keeps the RAM table size constant when DimX changes.
        	tmpData[i] = 0;
        }
		TableCtrVal = new TNumeric(tmpData);
        
        // set the output values
        // check if output needs to be updated or not
        if(Double.isNaN(cp_Table[0])) {
        	// cp_Table[0] is always NaN here, so the calculated table is written.
        	setImplementationParameterData( "Table", TableCtrVal );
        } else {
        	setImplementationParameterData( "Table", new TNumeric(cp_Table) );
        }	
        // Each cp_ value is NaN, so every branch writes the calculated value.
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
	 * Rebuilds TableData, DimX, x_min and x_max from the stored fixed point parameters.
	 */
	public void convertImplementationToMask() throws Exception {
		// mp_  ... mask parameter value, NaN/null keeps the current mask data
		// c_   ... implementation parameter value
		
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
		TNumeric TableCtrVal = getImplementationParameterData( "Table");
		// Call with discarded result; fails early if the table has no column.
		TableCtrVal.getRealMatrix().getColumn(0);
		TNumeric sfrXCtrVal = getImplementationParameterData( "sfrX");
		double     c_sfrX				= sfrXCtrVal.getReal(0,0);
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
		double     c_minX				= minXCtrVal.getReal(0,0);
		TNumeric maxXCtrVal = getImplementationParameterData( "maxX");
		double     c_maxX				= maxXCtrVal.getReal(0,0);

		final int BITS = 16;
        
        // Stored values are whole numbers, so these casts drop nothing.
        int sfrX = (int) c_sfrX;
        int minX = (int) c_minX;
        int maxX = (int) c_maxX;
        
        // The length is recovered from the shift alone, as 2^(16-sfrX)+1, e.g. sfrX=8 gives 257. A
        // DimX that is not of that form comes back as a different length.
        int size_x = (int) (Math.pow(2, BITS - sfrX) + 1.0);
        
        // Get the real value back from the minX and maxX
        double x_min = QFormat.getDecValue(minX, 15, BITS, true);
        double x_max = QFormat.getDecValue(maxX, 15, BITS, true);
        
        // Recalculate the real values from the fixed point table
        double[] tmpData = new double[size_x];
        // Reads only the first size_x entries; the zero padding after them is dropped.
        for(int i=0; i < size_x; i++){
        	tmpData[i] =  TableCtrVal.getReal(0,i);
        	tmpData[i] =  QFormat.getDecValue((long) tmpData[i], 15, BITS, true);
        }
        // update mask parameters
		TableDataMaskData = new TNumeric(tmpData);
		// These are new local objects; the displayed value is set from them below.
		DimXMaskData = new TString(Integer.toString(size_x));
		x_minMaskData.setReal(0,0,x_min);
		x_maxMaskData.setReal(0,0,x_max);

        // update the graphical view
		if(Double.isNaN(mp_TableData)) {
			// mp_ values stay NaN/null, so the rebuilt mask data is always shown.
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
