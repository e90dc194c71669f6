/*
 * Converts a two-dimensional float64 lookup table between its mask parameters and its
 * implementation parameters. The table data, the X and Y point counts and the input ranges come
 * from the mask. convertMaskToImplementation checks that the table holds DimX times DimY values in
 * one row and that each minimum is below its maximum. It then derives, for each axis, the highest
 * index, a gain and an offset, and stores them with the limits and the flattened table.
 * convertImplementationToMask writes each mask parameter back from its own current mask data.
 */
package at.lcm.x2c.library.general;

import at.lcm.bu21.general.dtypes.TNumeric;
import at.lcm.bu21.general.dtypes.TString;
import at.lcm.x2c.core.structure.JavaConversionFunction;
import at.lcm.x2c.core.structure.MaskComboBox;
import at.lcm.x2c.core.structure.MaskDouble;

public class ConvFnc_LookupTable2D_Float64 extends JavaConversionFunction {
	private static final long serialVersionUID = 1L;

	/**
	 * Builds every implementation parameter from the mask. It throws before writing anything if
	 * the table size or either range is invalid, so a failed call leaves the implementation
	 * parameters as they were.
	 */
	@Override
	public void convertMaskToImplementation() throws Exception {
		MaskDouble TableDataMaskVal = (MaskDouble) this.getMaskParameter("TableData").getMaskDataType();
		TNumeric TableDataMaskData = (TNumeric) TableDataMaskVal.getData();
		// Only element (0,0) of the table data is read here. The full table is copied further
		// down.
		double mp_TableData = TableDataMaskData.getReal(0, 0);

		MaskComboBox DimXMaskVal = (MaskComboBox) this.getMaskParameter("DimX").getMaskDataType();
		TString DimXMaskData = (TString) DimXMaskVal.getData();
		String mp_DimX = DimXMaskData.getString();

		MaskDouble x_minMaskVal = (MaskDouble) this.getMaskParameter("x_min").getMaskDataType();
		TNumeric x_minMaskData = (TNumeric) x_minMaskVal.getData();
		double mp_x_min = x_minMaskData.getReal(0, 0);

		MaskDouble x_maxMaskVal = (MaskDouble) this.getMaskParameter("x_max").getMaskDataType();
		TNumeric x_maxMaskData = (TNumeric) x_maxMaskVal.getData();
		double mp_x_max = x_maxMaskData.getReal(0, 0);

		MaskComboBox DimYMaskVal = (MaskComboBox) this.getMaskParameter("DimY").getMaskDataType();
		TString DimYMaskData = (TString) DimYMaskVal.getData();
		String mp_DimY = DimYMaskData.getString();

		MaskDouble y_minMaskVal = (MaskDouble) this.getMaskParameter("y_min").getMaskDataType();
		TNumeric y_minMaskData = (TNumeric) y_minMaskVal.getData();
		double mp_y_min = y_minMaskData.getReal(0, 0);

		MaskDouble y_maxMaskVal = (MaskDouble) this.getMaskParameter("y_max").getMaskDataType();
		TNumeric y_maxMaskData = (TNumeric) y_maxMaskVal.getData();
		double mp_y_max = y_maxMaskData.getReal(0, 0);

		// Most implementation parameter objects fetched below are changed in place with setReal
		// and then passed back through setImplementationParameterData.
		TNumeric TableCtrVal = (TNumeric) this.getImplementationParameterData("Table");
		// A null here, and NaN in the cp_ variables that follow, selects the freshly computed
		// object in the matching branch at the end of the method.
		double[] cp_Table = null;

		TNumeric dimXCtrVal = (TNumeric) this.getImplementationParameterData("dimX");
		double cp_dimX = Double.NaN;

		TNumeric gainXCtrVal = (TNumeric) this.getImplementationParameterData("gainX");
		double cp_gainX = Double.NaN;

		TNumeric offsetXCtrVal = (TNumeric) this.getImplementationParameterData("offsetX");
		double cp_offsetX = Double.NaN;

		TNumeric dimYCtrVal = (TNumeric) this.getImplementationParameterData("dimY");
		double cp_dimY = Double.NaN;

		TNumeric gainYCtrVal = (TNumeric) this.getImplementationParameterData("gainY");
		double cp_gainY = Double.NaN;

		TNumeric offsetYCtrVal = (TNumeric) this.getImplementationParameterData("offsetY");
		double cp_offsetY = Double.NaN;

		TNumeric minXCtrVal = (TNumeric) this.getImplementationParameterData("minX");
		double cp_minX = Double.NaN;

		TNumeric maxXCtrVal = (TNumeric) this.getImplementationParameterData("maxX");
		double cp_maxX = Double.NaN;

		TNumeric minYCtrVal = (TNumeric) this.getImplementationParameterData("minY");
		double cp_minY = Double.NaN;

		TNumeric maxYCtrVal = (TNumeric) this.getImplementationParameterData("maxY");
		double cp_maxY = Double.NaN;

		// These starting sizes are replaced right away by the combo-box selections.
		int size_x = 256;
		int size_y = 256;
		int SIZE_ROW = 1;

		// The selected combo-box values are parsed as integer point counts for each axis.
		size_x = Integer.valueOf(DimXMaskVal.getValue());
		size_y = Integer.valueOf(DimYMaskVal.getValue());

		// The table must be exactly one row of size_x * size_y values. For example, DimX=16 and
		// DimY=8 require a 1x128 table, and any other shape is rejected with both shapes in the
		// message.
		if ((TableDataMaskData.getNumColumns() != (size_x) * (size_y)) || (TableDataMaskData.getNumRows() != SIZE_ROW)) {
			throw new Exception("Lookup Table Size mismatch in column: expected=(" + SIZE_ROW + ", " + (size_x) * (size_y) +")" + " got=(" + TableDataMaskData.getNumRows() + "," + TableDataMaskData.getNumColumns() + ")");
		}

		// The highest valid index is stored, not the point count. For example, size_x=16 stores
		// 15.
		dimXCtrVal.setReal(0, 0, size_x - 1);
		dimYCtrVal.setReal(0, 0, size_y - 1);

		// X - Scaling
		double x_min = Double.valueOf(x_minMaskVal.getValue());
		double x_max = Double.valueOf(x_maxMaskVal.getValue());

		// Equal bounds would divide by zero in the gain, and reversed bounds would give a negative
		// gain, so both are rejected.
		if (x_min >= x_max) {
			throw new Exception("Scaling of x-dimension not possible: x_max must be greater than x_min!)");
		}

		double offsetX = x_min;
		// (size_x - 1) is promoted to double, so this is not integer division. The gain maps the
		// span x_max - x_min onto the index span 0..size_x-1, and (x - offsetX) * gainX gives 0 at
		// x_min and size_x - 1 at x_max. For example, x_min=0, x_max=10 and size_x=11 give
		// gainX=1.0.
		double gainX = (size_x - 1) / (x_max - x_min);

		offsetXCtrVal.setReal(0, 0, offsetX);
		gainXCtrVal.setReal(0, 0, gainX);

		// Y - Scaling
		double y_min = Double.valueOf(y_minMaskVal.getValue());
		double y_max = Double.valueOf(y_maxMaskVal.getValue());

		if (y_min >= y_max) {
			throw new Exception("Scaling of y-dimension not possible: y_max must be greater than y_min!)");
		}

		double offsetY = y_min;
		// This mirrors the X scaling. For example, y_min=-1, y_max=1 and size_y=5 give offsetY=-1
		// and gainY=4/2=2.0.
		double gainY = (size_y - 1) / (y_max - y_min);

		offsetYCtrVal.setReal(0, 0, offsetY);
		gainYCtrVal.setReal(0, 0, gainY);

		// min-max values
		minXCtrVal.setReal(0, 0, x_min);
		maxXCtrVal.setReal(0, 0, x_max);
		minYCtrVal.setReal(0, 0, y_min);
		maxYCtrVal.setReal(0, 0, y_max);  

		// Table
		Double[] tmpData = new Double[(size_x)*(size_y)]; 
		int x,y;

		for (y=0; y<size_y; y++) {
			for (x=0; x<size_x; x++) {
				tmpData[x + (size_x) * y] = TableDataMaskData.getReal(0, x + (size_x) * y);
			}
		}
		// The fetched Table object is replaced by a new TNumeric built from the copied values, not
		// updated in place.
		TableCtrVal = new TNumeric(tmpData);

		if(cp_Table==null){
			setImplementationParameterData("Table", TableCtrVal);
		}else{
			setImplementationParameterData("Table", new TNumeric(cp_Table));
		}

		// Each scalar below follows the same pattern as Table. Because the cp_ value is NaN, the
		// object updated above is written back.
		if(Double.isNaN(cp_dimX)){
			setImplementationParameterData("dimX", dimXCtrVal);
		}else{
			setImplementationParameterData("dimX", new TNumeric(cp_dimX));
		}

		if(Double.isNaN(cp_gainX)){
			setImplementationParameterData("gainX", gainXCtrVal);
		}else{
			setImplementationParameterData("gainX", new TNumeric(cp_gainX));
		}

		if(Double.isNaN(cp_offsetX)){
			setImplementationParameterData("offsetX", offsetXCtrVal);
		}else{
			setImplementationParameterData("offsetX", new TNumeric(cp_offsetX));
		}

		if(Double.isNaN(cp_dimY)){
			setImplementationParameterData("dimY", dimYCtrVal);
		}else{
			setImplementationParameterData("dimY", new TNumeric(cp_dimY));
		}

		if(Double.isNaN(cp_gainY)){
			setImplementationParameterData("gainY", gainYCtrVal);
		}else{
			setImplementationParameterData("gainY", new TNumeric(cp_gainY));
		}

		if(Double.isNaN(cp_offsetY)){
			setImplementationParameterData("offsetY", offsetYCtrVal);
		}else{
			setImplementationParameterData("offsetY", new TNumeric(cp_offsetY));
		}

		if(Double.isNaN(cp_minX)){
			setImplementationParameterData("minX", minXCtrVal);
		}else{
			setImplementationParameterData("minX", new TNumeric(cp_minX));
		}

		if(Double.isNaN(cp_maxX)){
			setImplementationParameterData("maxX", maxXCtrVal);
		}else{
			setImplementationParameterData("maxX", new TNumeric(cp_maxX));
		}

		if(Double.isNaN(cp_minY)){
			setImplementationParameterData("minY", minYCtrVal);
		}else{
			setImplementationParameterData("minY", new TNumeric(cp_minY));
		}

		if(Double.isNaN(cp_maxY)){
			setImplementationParameterData("maxY", maxYCtrVal);
		}else{
			setImplementationParameterData("maxY", new TNumeric(cp_maxY));
		}
	}

	/**
	 * Rewrites each mask parameter's value from that parameter's own current mask data. The null
	 * and NaN mp_ locals select that path in every branch below.
	 */
	@Override
	public void convertImplementationToMask() throws Exception {
		MaskDouble TableDataMaskVal = (MaskDouble) this.getMaskParameter("TableData").getMaskDataType();
		TNumeric TableDataMaskData = (TNumeric) TableDataMaskVal.getData();
		double mp_TableData = Double.NaN;

		MaskComboBox DimXMaskVal = (MaskComboBox) this.getMaskParameter("DimX").getMaskDataType();
		TString DimXMaskData = (TString) DimXMaskVal.getData();
		String mp_DimX = null;

		MaskDouble x_minMaskVal = (MaskDouble) this.getMaskParameter("x_min").getMaskDataType();
		TNumeric x_minMaskData = (TNumeric) x_minMaskVal.getData();
		double mp_x_min = Double.NaN;

		MaskDouble x_maxMaskVal = (MaskDouble) this.getMaskParameter("x_max").getMaskDataType();
		TNumeric x_maxMaskData = (TNumeric) x_maxMaskVal.getData();
		double mp_x_max = Double.NaN;

		MaskComboBox DimYMaskVal = (MaskComboBox) this.getMaskParameter("DimY").getMaskDataType();
		TString DimYMaskData = (TString) DimYMaskVal.getData();
		String mp_DimY = null;

		MaskDouble y_minMaskVal = (MaskDouble) this.getMaskParameter("y_min").getMaskDataType();
		TNumeric y_minMaskData = (TNumeric) y_minMaskVal.getData();
		double mp_y_min = Double.NaN;

		MaskDouble y_maxMaskVal = (MaskDouble) this.getMaskParameter("y_max").getMaskDataType();
		TNumeric y_maxMaskData = (TNumeric) y_maxMaskVal.getData();
		double mp_y_max = Double.NaN;

		// The implementation values are read here.
		TNumeric dimXCtrVal = (TNumeric) this.getImplementationParameterData("dimX");
		double dimX = dimXCtrVal.getReal(0, 0);

		TNumeric gainXCtrVal = (TNumeric) this.getImplementationParameterData("gainX");
		double gainX = gainXCtrVal.getReal(0, 0);

		TNumeric offsetXCtrVal = (TNumeric) this.getImplementationParameterData("offsetX");
		double offsetX = offsetXCtrVal.getReal(0, 0);

		TNumeric dimYCtrVal = (TNumeric) this.getImplementationParameterData("dimY");
		double dimY = dimYCtrVal.getReal(0, 0);

		TNumeric gainYCtrVal = (TNumeric) this.getImplementationParameterData("gainY");
		double gainY = gainYCtrVal.getReal(0, 0);

		TNumeric offsetYCtrVal = (TNumeric) this.getImplementationParameterData("offsetY");
		double offsetY = offsetYCtrVal.getReal(0, 0);

		TNumeric minXCtrVal = (TNumeric) this.getImplementationParameterData("minX");
		double minX = minXCtrVal.getReal(0, 0);

		TNumeric maxXCtrVal = (TNumeric) this.getImplementationParameterData("maxX");
		double maxX = maxXCtrVal.getReal(0, 0);

		TNumeric minYCtrVal = (TNumeric) this.getImplementationParameterData("minY");
		double minY = minYCtrVal.getReal(0, 0);

		TNumeric maxYCtrVal = (TNumeric) this.getImplementationParameterData("maxY");
		double maxY = maxYCtrVal.getReal(0, 0);

		// Numeric mask parameters are serialized with toFullString before being set as the
		// parameter value.
		if(Double.isNaN(mp_TableData)){
			getMaskParameter("TableData").setValue(TableDataMaskData.toFullString());
		}else{
			getMaskParameter("TableData").setValue(new TNumeric(mp_TableData).toFullString());
		}

		// Combo-box parameters are set from their plain string, not a numeric serialization.
		if(mp_DimX==null){
			getMaskParameter("DimX").setValue(DimXMaskData.getString());
		}else{
			getMaskParameter("DimX").setValue(mp_DimX);
		}

		if(Double.isNaN(mp_x_min)){
			getMaskParameter("x_min").setValue(x_minMaskData.toFullString());
		}else{
			getMaskParameter("x_min").setValue(new TNumeric(mp_x_min).toFullString());
		}

		if(Double.isNaN(mp_x_max)){
			getMaskParameter("x_max").setValue(x_maxMaskData.toFullString());
		}else{
			getMaskParameter("x_max").setValue(new TNumeric(mp_x_max).toFullString());
		}

		if(mp_DimY==null){
			getMaskParameter("DimY").setValue(DimYMaskData.getString());
		}else{
			getMaskParameter("DimY").setValue(mp_DimY);
		}

		if(Double.isNaN(mp_y_min)){
			getMaskParameter("y_min").setValue(y_minMaskData.toFullString());
		}else{
			getMaskParameter("y_min").setValue(new TNumeric(mp_y_min).toFullString());
		}

		if(Double.isNaN(mp_y_max)){
			getMaskParameter("y_max").setValue(y_maxMaskData.toFullString());
		}else{
			getMaskParameter("y_max").setValue(new TNumeric(mp_y_max).toFullString());
		}
	}
}
