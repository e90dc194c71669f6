/*
 * Translates between eight per-input sign choices in the mask (combo boxes In1..In8 offering "0",
 * "+" and "-") and one packed integer kept in the implementation parameter "sign". In the
 * mask-to-implementation direction each input gets a two-bit field, with 1 for "+", 2 for "-" and
 * 0 otherwise, and the sum goes into element (0,0) of "sign". The implementation-to-mask direction
 * casts that element to int, splits it into the same eight fields and writes the matching strings
 * back. A field holding 3 cannot come from the encoder and decodes as "0".
 */
package at.lcm.x2c.library.math;

import at.lcm.bu21.general.dtypes.TNumeric;
import at.lcm.bu21.general.dtypes.TString;
import at.lcm.x2c.core.structure.JavaConversionFunction;
import at.lcm.x2c.core.structure.MaskComboBox;

/**
 * Holds no data beyond serialVersionUID; all parameter access goes through the inherited
 * JavaConversionFunction accessors.
 */
public class ConvFnc_Sum_Float32 extends JavaConversionFunction {

	private static final long serialVersionUID = 1L;

	/**
	 * Packs the eight combo box choices into one integer and stores it under "sign". Example: In3
	 * "+" alone gives 1<<4 = 16, and adding In5 "-" gives 16 + (2<<8) = 528.
	 */
	public void convertMaskToImplementation() throws Exception {
		// all parameters can be accessed via
		// => JavaConversionFunction.getMaskParameter("whateverParameterName");
		// or
		// => JavaConversionFunction.getImplementationParameterData("someParameterName");
		// the data is wrapped in the datatypes of at.lcm.bu21.general.dtypes

		// Setup Parameters
		String mp_In1; // type=combobox_completelist_string; 3 choice: 0,+,-;
		// The cast to MaskComboBox expects "In1" to be a combo box parameter; a different mask
		// type throws ClassCastException out of the method.
		MaskComboBox In1MaskVal = (MaskComboBox) getMaskParameter("In1").getMaskDataType(); TString In1MaskData =(TString) In1MaskVal.getData();
		mp_In1 = In1MaskData.getString();

		String mp_In2; // type=combobox_completelist_string; 3 choice: 0,+,-;
		MaskComboBox In2MaskVal = (MaskComboBox) getMaskParameter("In2").getMaskDataType(); TString In2MaskData =(TString) In2MaskVal.getData();
		mp_In2 = In2MaskData.getString();

		String mp_In3; // type=combobox_completelist_string; 3 choice: 0,+,-;
		MaskComboBox In3MaskVal = (MaskComboBox) getMaskParameter("In3").getMaskDataType(); TString In3MaskData =(TString) In3MaskVal.getData();
		mp_In3 = In3MaskData.getString();

		String mp_In4; // type=combobox_completelist_string; 3 choice: 0,+,-;
		MaskComboBox In4MaskVal = (MaskComboBox) getMaskParameter("In4").getMaskDataType(); TString In4MaskData =(TString) In4MaskVal.getData();
		mp_In4 = In4MaskData.getString();

		String mp_In5; // type=combobox_completelist_string; 3 choice: 0,+,-;
		MaskComboBox In5MaskVal = (MaskComboBox) getMaskParameter("In5").getMaskDataType(); TString In5MaskData =(TString) In5MaskVal.getData();
		mp_In5 = In5MaskData.getString();

		String mp_In6; // type=combobox_completelist_string; 3 choice: 0,+,-;
		MaskComboBox In6MaskVal = (MaskComboBox) getMaskParameter("In6").getMaskDataType(); TString In6MaskData =(TString) In6MaskVal.getData();
		mp_In6 = In6MaskData.getString();

		String mp_In7; // type=combobox_completelist_string; 3 choice: 0,+,-;
		MaskComboBox In7MaskVal = (MaskComboBox) getMaskParameter("In7").getMaskDataType(); TString In7MaskData =(TString) In7MaskVal.getData();
		mp_In7 = In7MaskData.getString();

		String mp_In8; // type=combobox_completelist_string; 3 choice: 0,+,-;
		MaskComboBox In8MaskVal = (MaskComboBox) getMaskParameter("In8").getMaskDataType(); TString In8MaskData =(TString) In8MaskVal.getData();
		mp_In8 = In8MaskData.getString();

		// Implementation Parameters
		TNumeric signCtrVal = getImplementationParameterData("sign");
		// cp_sign is given NaN below and never changed, so the final NaN check always picks
		// signCtrVal, the object carrying the packed mask.
		double cp_sign;

		// code
		cp_sign = java.lang.Double.NaN;

		// two bits per input (input 1 in bits 1..0, input 8 in bits 15..14): 1 = "+", 2 = "-", 0 = unused
		int mask = 0;
		// mask is assigned rather than added to here because it is still 0; this line must
		// therefore run before the other inputs are added.
		if(In1MaskVal.getValue().equals("+")) mask=1;
		else if(In1MaskVal.getValue().equals("-")) mask=2;
		// Input k (zero-based) adds its code shifted by 2*k bits. Since the fields are disjoint,
		// adding behaves like OR. Values other than "+" and "-" contribute nothing.
		if(In2MaskVal.getValue().equals("+")) mask+=1<<2;
		else if(In2MaskVal.getValue().equals("-")) mask+=2<<2;
		if(In3MaskVal.getValue().equals("+")) mask+=1<<4;
		else if(In3MaskVal.getValue().equals("-")) mask+=2<<4;
		if(In4MaskVal.getValue().equals("+")) mask+=1<<6;
		else if(In4MaskVal.getValue().equals("-")) mask+=2<<6;
		if(In5MaskVal.getValue().equals("+")) mask+=1<<8;
		else if(In5MaskVal.getValue().equals("-")) mask+=2<<8;
		if(In6MaskVal.getValue().equals("+")) mask+=1<<10;
		else if(In6MaskVal.getValue().equals("-")) mask+=2<<10;
		if(In7MaskVal.getValue().equals("+")) mask+=1<<12;
		else if(In7MaskVal.getValue().equals("-")) mask+=2<<12;
		// The top field is bits 15..14. If all inputs are "-", the mask is 0xAAAA = 43690, the
		// highest value the encoder produces.
		if(In8MaskVal.getValue().equals("+")) mask+=1<<14;
		else if(In8MaskVal.getValue().equals("-")) mask+=2<<14;

		// The integer goes into row 0, column 0 of the TNumeric as a real value, the element
		// convertImplementationToMask reads back.
		signCtrVal.setReal(0, 0, mask);

		// FINISH code

		if(Double.isNaN(cp_sign)) {
			// Stores the modified TNumeric under "sign", the name also used for reading in both
			// methods.
			setImplementationParameterData("sign", signCtrVal);
		} else {
			setImplementationParameterData("sign", new TNumeric(cp_sign));
		}
	}

	/**
	 * Unpacks element (0,0) of "sign" into the eight combo boxes. Example: stored value 528 gives
	 * field 3 = (528>>4) & 3 = 1 ("+"), field 5 = (528>>8) & 3 = 2 ("-"), and "0" for every other
	 * field.
	 */
	public void convertImplementationToMask() throws Exception {
		String mp_In1 = null; // type=combobox_completelist_string; 3 choice: 0,+,-;
		MaskComboBox In1MaskVal = (MaskComboBox) getMaskParameter("In1").getMaskDataType(); TString In1MaskData =(TString) In1MaskVal.getData();
		String mp_In2 = null; // type=combobox_completelist_string; 3 choice: 0,+,-;
		MaskComboBox In2MaskVal = (MaskComboBox) getMaskParameter("In2").getMaskDataType(); TString In2MaskData =(TString) In2MaskVal.getData();
		String mp_In3 = null; // type=combobox_completelist_string; 3 choice: 0,+,-;
		MaskComboBox In3MaskVal = (MaskComboBox) getMaskParameter("In3").getMaskDataType(); TString In3MaskData =(TString) In3MaskVal.getData();
		String mp_In4 = null; // type=combobox_completelist_string; 3 choice: 0,+,-;
		MaskComboBox In4MaskVal = (MaskComboBox) getMaskParameter("In4").getMaskDataType(); TString In4MaskData =(TString) In4MaskVal.getData();
		String mp_In5 = null; // type=combobox_completelist_string; 3 choice: 0,+,-;
		MaskComboBox In5MaskVal = (MaskComboBox) getMaskParameter("In5").getMaskDataType(); TString In5MaskData =(TString) In5MaskVal.getData();
		String mp_In6 = null; // type=combobox_completelist_string; 3 choice: 0,+,-;
		MaskComboBox In6MaskVal = (MaskComboBox) getMaskParameter("In6").getMaskDataType(); TString In6MaskData =(TString) In6MaskVal.getData();
		String mp_In7 = null; // type=combobox_completelist_string; 3 choice: 0,+,-;
		MaskComboBox In7MaskVal = (MaskComboBox) getMaskParameter("In7").getMaskDataType(); TString In7MaskData =(TString) In7MaskVal.getData();
		String mp_In8 = null; // type=combobox_completelist_string; 3 choice: 0,+,-;
		MaskComboBox In8MaskVal = (MaskComboBox) getMaskParameter("In8").getMaskDataType(); TString In8MaskData =(TString) In8MaskVal.getData();
		// The value read here is the packed mask written by convertMaskToImplementation; if it was
		// never set, the decode sees whatever element (0,0) holds.
		TNumeric signCtrVal = getImplementationParameterData("sign");
		signCtrVal.getReal(0,0);

		int sign;
		int mask = 0;
		// The cast truncates toward zero, so a stored 528.9 becomes 528 before the fields are
		// extracted.
		mask = (int)signCtrVal.getReal(0,0);

		// Field value 3 falls to the last else and decodes as "0", just like an unused input.
		sign = mask & 3;
		if(sign == 1) In1MaskData = new TString("+");
		else if(sign == 2) In1MaskData = new TString("-");
		else In1MaskData = new TString("0");


		// Each field is isolated by shifting right by twice the input's zero-based index and
		// masking with 3.
		sign = (mask>>2) & 3;
		if(sign == 1) In2MaskData = new TString("+");
		else if(sign == 2) In2MaskData = new TString("-");
		else In2MaskData = new TString("0");


		sign = (mask>>4) & 3;
		if(sign == 1) In3MaskData = new TString("+");
		else if(sign == 2) In3MaskData = new TString("-");
		else In3MaskData = new TString("0");


		sign = (mask>>6) & 3;
		if(sign == 1) In4MaskData = new TString("+");
		else if(sign == 2) In4MaskData = new TString("-");
		else In4MaskData = new TString("0");


		sign = (mask>>8) & 3;
		if(sign == 1) In5MaskData = new TString("+");
		else if(sign == 2) In5MaskData = new TString("-");
		else In5MaskData = new TString("0");


		sign = (mask>>10) & 3;
		if(sign == 1) In6MaskData = new TString("+");
		else if(sign == 2) In6MaskData = new TString("-");
		else In6MaskData = new TString("0");


		sign = (mask>>12) & 3;
		if(sign == 1) In7MaskData = new TString("+");
		else if(sign == 2) In7MaskData = new TString("-");
		else In7MaskData = new TString("0");


		// Input 8 reads bits 15..14; bits above these are dropped by the mask with 3.
		sign = (mask>>14) & 3;
		if(sign == 1) In8MaskData = new TString("+");
		else if(sign == 2) In8MaskData = new TString("-");
		else In8MaskData = new TString("0");

		// mp_In1 was declared null and is not reassigned, so the combo box receives the decoded
		// In1MaskData string.
		if(mp_In1==null) getMaskParameter("In1").setValue(In1MaskData.getString());
		else getMaskParameter("In1").setValue(mp_In1);
		if(mp_In2==null) getMaskParameter("In2").setValue(In2MaskData.getString());
		else getMaskParameter("In2").setValue(mp_In2);
		if(mp_In3==null) getMaskParameter("In3").setValue(In3MaskData.getString());
		else getMaskParameter("In3").setValue(mp_In3);
		if(mp_In4==null) getMaskParameter("In4").setValue(In4MaskData.getString());
		else getMaskParameter("In4").setValue(mp_In4);
		if(mp_In5==null) getMaskParameter("In5").setValue(In5MaskData.getString());
		else getMaskParameter("In5").setValue(mp_In5);
		if(mp_In6==null) getMaskParameter("In6").setValue(In6MaskData.getString());
		else getMaskParameter("In6").setValue(mp_In6);
		if(mp_In7==null) getMaskParameter("In7").setValue(In7MaskData.getString());
		else getMaskParameter("In7").setValue(mp_In7);
		// The names "In1".."In8" must match those in convertMaskToImplementation so that each
		// decoded sign returns to the input it came from.
		if(mp_In8==null) getMaskParameter("In8").setValue(In8MaskData.getString());
		else getMaskParameter("In8").setValue(mp_In8);
	}
}
