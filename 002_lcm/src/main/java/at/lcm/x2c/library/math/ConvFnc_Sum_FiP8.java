/*
 * Converts the sign settings of an eight-input block between two forms: the mask's combo boxes
 * In1..In8, each holding "0", "+" or "-", and the single numeric implementation parameter "sign".
 * convertMaskToImplementation packs the eight choices into one integer with a two-bit field per
 * input and stores it in element (0,0) of "sign". convertImplementationToMask reads that element
 * back and unpacks each field into its combo box. For the codes 0, 1 and 2 the two methods are
 * inverses, so packing and then unpacking gives back the same choices; a field holding 3 comes
 * back as "0".
 */
package at.lcm.x2c.library.math;

import at.lcm.bu21.general.dtypes.TNumeric;
import at.lcm.bu21.general.dtypes.TString;
import at.lcm.x2c.core.structure.JavaConversionFunction;
import at.lcm.x2c.core.structure.MaskComboBox;

/**
 * The only field is serialVersionUID; both methods read and write parameters through the inherited
 * getMaskParameter, getImplementationParameterData and setImplementationParameterData accessors.
 */
public class ConvFnc_Sum_FiP8 extends JavaConversionFunction {

	private static final long serialVersionUID = 1L;

	/**
	 * Encodes the eight combo box choices into one integer and writes it into the "sign"
	 * parameter. Example: In1 "+", In2 "-" and all others "0" gives 1 + (2<<2) = 9.
	 */
	public void convertMaskToImplementation() throws Exception {
		// all parameters can be accessed via
		// => JavaConversionFunction.getMaskParameter("whateverParameterName");
		// or
		// => JavaConversionFunction.getImplementationParameterData("someParameterName");
		// the data is wrapped in the datatypes of at.lcm.bu21.general.dtypes

		// Setup Parameters
		String mp_In1; // type=combobox_completelist_string; 3 choice: 0,+,-;
		// The cast assumes "In1" is a combo box parameter; any other mask type makes it throw
		// ClassCastException, which propagates out through the throws clause.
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
		// cp_sign is set to NaN below and not reassigned, so the NaN test at the end selects
		// signCtrVal, the object that receives the packed mask.
		double cp_sign;

		// code
		cp_sign = java.lang.Double.NaN;

		// two bits per input (input 1 in bits 1..0, input 8 in bits 15..14): 1 = "+", 2 = "-", 0 = unused
		int mask = 0;
		// Plain assignment works here only because mask is still 0, so In1 must stay the first
		// input handled; moved later, it would wipe out fields already added.
		if(In1MaskVal.getValue().equals("+")) mask=1;
		else if(In1MaskVal.getValue().equals("-")) mask=2;
		// Each later input adds its code shifted left by twice its zero-based index. The fields
		// never overlap, so += acts like a bitwise OR. Any value other than "+" or "-" leaves the
		// field at 0.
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
		// Input 8 occupies bits 15..14, so "-" adds 2<<14 = 32768. With all eight inputs set to
		// "-" the mask reaches 0xAAAA = 43690, the largest value this method can build, well
		// inside int range.
		if(In8MaskVal.getValue().equals("+")) mask+=1<<14;
		else if(In8MaskVal.getValue().equals("-")) mask+=2<<14;

		// The mask is stored as a real number in row 0, column 0 of the existing TNumeric, so the
		// decoder must read that same element back and cast it to int.
		signCtrVal.setReal(0, 0, mask);



		// FINISH code

		if(Double.isNaN(cp_sign)) {
			// Writes the updated TNumeric back under "sign"; this name must match the one read
			// above and in convertImplementationToMask.
			setImplementationParameterData("sign", signCtrVal);
		} else {
			setImplementationParameterData("sign", new TNumeric(cp_sign));
		}
	}

	/**
	 * Reverses the encoding: reads element (0,0) of "sign", extracts each two-bit field and writes
	 * "+", "-" or "0" to the matching combo box. Example: stored value 9 gives field 1 = 9 & 3 = 1
	 * ("+"), field 2 = (9>>2) & 3 = 2 ("-"), and 0 ("0") for all higher fields.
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
		TNumeric signCtrVal = getImplementationParameterData("sign");
		signCtrVal.getReal(0,0);

		int sign;
		int mask = 0;
		// The (int) cast truncates the stored double toward zero, so 9.7 decodes as 9. The shifts
		// and masks below only look at bits 15..0.
		mask = (int)signCtrVal.getReal(0,0);
		mask = (int)signCtrVal.getReal(0,0);

		// A field holding 3, which the encoder never writes, falls into the final else and shows
		// as "0", the same as a field holding 0.
		sign = mask & 3;
		if(sign == 1) In1MaskData = new TString("+");
		else if(sign == 2) In1MaskData = new TString("-");
		else In1MaskData = new TString("0");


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


		// Input 8 comes from bits 15..14; any bits above 15 in the stored value are ignored.
		sign = (mask>>14) & 3;
		if(sign == 1) In8MaskData = new TString("+");
		else if(sign == 2) In8MaskData = new TString("-");
		else In8MaskData = new TString("0");

		// mp_In1 is set to null at its declaration and not reassigned, so the decoded In1MaskData
		// string is what reaches the combo box.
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
		// The mask parameter names "In1".."In8" used here must match those read in
		// convertMaskToImplementation, or a round trip would fill the wrong combo box.
		if(mp_In8==null) getMaskParameter("In8").setValue(In8MaskData.getString());
		else getMaskParameter("In8").setValue(mp_In8);
	}
}
