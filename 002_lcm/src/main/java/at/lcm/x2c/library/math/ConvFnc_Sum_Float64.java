/*
 * Converts between eight sign selections, one combo box per input (In1 to In8), and one numeric
 * implementation parameter "sign" that packs them into 2-bit fields. Input n sits at bit 2*(n-1):
 * code 1 means "+", code 2 means "-", and anything else means "0". One direction reads the combo
 * box values, sums the field codes and stores the number. The other reads the number back, decodes
 * each field and sets the mask values. Both directions must use the same bit positions and codes,
 * or a round trip will shift or swap signs.
 */
package at.lcm.x2c.library.math;

import at.lcm.bu21.general.dtypes.TNumeric;
import at.lcm.bu21.general.dtypes.TString;
import at.lcm.x2c.core.structure.JavaConversionFunction;
import at.lcm.x2c.core.structure.MaskComboBox;

public class ConvFnc_Sum_Float64 extends JavaConversionFunction { 

	private static final long serialVersionUID = 1L;

	/**
	 * Builds the packed sign number from the current combo box selections. For example, In1 "+",
	 * In2 "-" and the rest "0" give mask = 1 + 8 = 9.
	 */
	public void convertMaskToImplementation() throws Exception {
		MaskComboBox In1MaskVal = (MaskComboBox) getMaskParameter("In1").getMaskDataType();
		TString In1MaskData = (TString)In1MaskVal.getData();
		In1MaskData.getString();
		
		MaskComboBox In2MaskVal = (MaskComboBox) getMaskParameter("In2").getMaskDataType();
		TString In2MaskData = (TString)In2MaskVal.getData();
		In2MaskData.getString();
		
		MaskComboBox In3MaskVal = (MaskComboBox) getMaskParameter("In3").getMaskDataType();
		TString In3MaskData = (TString)In3MaskVal.getData();
		In3MaskData.getString();
		
		MaskComboBox In4MaskVal = (MaskComboBox) getMaskParameter("In4").getMaskDataType();
		TString In4MaskData = (TString)In4MaskVal.getData();
		In4MaskData.getString();
		
		MaskComboBox In5MaskVal = (MaskComboBox) getMaskParameter("In5").getMaskDataType();
		TString In5MaskData = (TString)In5MaskVal.getData();
		In5MaskData.getString();
		
		MaskComboBox In6MaskVal = (MaskComboBox) getMaskParameter("In6").getMaskDataType();
		TString In6MaskData = (TString)In6MaskVal.getData();
		In6MaskData.getString();
		
		MaskComboBox In7MaskVal = (MaskComboBox) getMaskParameter("In7").getMaskDataType();
		TString In7MaskData = (TString)In7MaskVal.getData();
		In7MaskData.getString();
		
		MaskComboBox In8MaskVal = (MaskComboBox) getMaskParameter("In8").getMaskDataType();
		TString In8MaskData = (TString)In8MaskVal.getData();
		In8MaskData.getString();
		
		TNumeric signCtrVal = (TNumeric) getImplementationParameterData("sign");
		// cp_sign starts as NaN and is not changed later in this method, so the check before
		// storing always stores the updated TNumeric.
		double cp_sign = Double.NaN;
		
		// revert logic to convertImplementationToMask
		int mask = 0;
		// Each input adds either its "+" code (1 << 2(n-1)) or its "-" code (2 << 2(n-1)). Any
		// other value adds nothing, which leaves both bits of that field clear. Because fields
		// never overlap, the sum equals a bitwise OR and stays within 0..65535.
		if (In1MaskVal.getValue().equals("+"))
			mask = 1;
		else if (In1MaskVal.getValue().equals("-"))
			mask = 2;
		if (In2MaskVal.getValue().equals("+"))
			mask += 4;
		else if (In2MaskVal.getValue().equals("-"))
			mask += 8;
		if (In3MaskVal.getValue().equals("+"))
			mask += 16;
		else if (In3MaskVal.getValue().equals("-"))
			mask += 32;
		if (In4MaskVal.getValue().equals("+"))
			mask += 64;
		else if (In4MaskVal.getValue().equals("-"))
			mask += 128;
		if (In5MaskVal.getValue().equals("+"))
			mask += 256;
		else if (In5MaskVal.getValue().equals("-"))
			mask += 512;
		if (In6MaskVal.getValue().equals("+"))
			mask += 1024;
		else if (In6MaskVal.getValue().equals("-"))
			mask += 2048;
		if (In7MaskVal.getValue().equals("+"))
			mask += 4096;
		else if (In7MaskVal.getValue().equals("-"))
			mask += 8192;
		if (In8MaskVal.getValue().equals("+"))
			mask += 16384;
		else if (In8MaskVal.getValue().equals("-"))
			mask += 32768;

		// The packed value is written into element (0,0) of the TNumeric already held as the
		// "sign" data. That same object is then stored back under the same name.
		signCtrVal.setReal(0, 0, mask);
			
		if ( Double.isNaN(cp_sign) ) {
			setImplementationParameterData("sign", signCtrVal);
		} else {
			// set new implementation data
			setImplementationParameterData("sign", new TNumeric(cp_sign));
		}
	}

	/**
	 * Rebuilds the eight combo box values from the packed "sign" number. For example, 9 decodes as
	 * In1 = 9 & 3 = 1 ("+"), In2 = (9 >> 2) & 3 = 2 ("-"), and the other fields 0 ("0"). A field
	 * holding 3 also decodes to "0".
	 */
	public void convertImplementationToMask() throws Exception {
		MaskComboBox In1MaskVal = (MaskComboBox) getMaskParameter("In1").getMaskDataType();
		TString In1MaskData = (TString)In1MaskVal.getData();
		String mp_In1 = null;
		
		MaskComboBox In2MaskVal = (MaskComboBox) getMaskParameter("In2").getMaskDataType();
		TString In2MaskData = (TString)In2MaskVal.getData();
		String mp_In2 = null;
		
		MaskComboBox In3MaskVal = (MaskComboBox) getMaskParameter("In3").getMaskDataType();
		TString In3MaskData = (TString)In3MaskVal.getData();
		String mp_In3 = null;
		
		MaskComboBox In4MaskVal = (MaskComboBox) getMaskParameter("In4").getMaskDataType();
		TString In4MaskData = (TString)In4MaskVal.getData();
		String mp_In4 = null;
		
		MaskComboBox In5MaskVal = (MaskComboBox) getMaskParameter("In5").getMaskDataType();
		TString In5MaskData = (TString)In5MaskVal.getData();
		String mp_In5 = null;
		
		MaskComboBox In6MaskVal = (MaskComboBox) getMaskParameter("In6").getMaskDataType();
		TString In6MaskData = (TString)In6MaskVal.getData();
		String mp_In6 = null;
		
		MaskComboBox In7MaskVal = (MaskComboBox) getMaskParameter("In7").getMaskDataType();
		TString In7MaskData = (TString)In7MaskVal.getData();
		String mp_In7 = null;
		
		MaskComboBox In8MaskVal = (MaskComboBox) getMaskParameter("In8").getMaskDataType();
		TString In8MaskData = (TString)In8MaskVal.getData();
		String mp_In8 = null;
		
		TNumeric signCtrVal = (TNumeric) getImplementationParameterData("sign");
		
		signCtrVal.getReal(0,0);

		// implementation parameter consists of 16 bits, 2 bits per input
		// LSB..MSB: sign of input 1, sign of input 2, ..., sign of input 8 (1 = "+", 2 = "-", otherwise "0")
		int mask = 0;
		int sign = 0;
		// The cast truncates the stored real toward zero, so 9.7 decodes as 9. Bits above bit 15
		// are never read by the shifts below.
		mask = (int) signCtrVal.getReal(0, 0);
		sign = mask & 0x3;
		if (sign == 1)
			In1MaskData = new TString("+");
		else if (sign == 2)
			In1MaskData = new TString("-");
		else
			In1MaskData = new TString("0");
		// Each later input shifts by two more bits before masking with 0x3, so input n reads bits
		// 2(n-1) and 2(n-1)+1.
		sign = (mask >> 2) & 0x3;
		if (sign == 1)
			In2MaskData = new TString("+");
		else if (sign == 2)
			In2MaskData = new TString("-");
		else
			In2MaskData = new TString("0");
		sign = (mask >> 4) & 0x3;
		if (sign == 1)
			In3MaskData = new TString("+");
		else if (sign == 2)
			In3MaskData = new TString("-");
		else
			In3MaskData = new TString("0");
		sign = (mask >> 6) & 0x3;
		if (sign == 1)
			In4MaskData = new TString("+");
		else if (sign == 2)
			In4MaskData = new TString("-");
		else
			In4MaskData = new TString("0");
		sign = (mask >> 8) & 0x3;
		if (sign == 1)
			In5MaskData = new TString("+");
		else if (sign == 2)
			In5MaskData = new TString("-");
		else
			In5MaskData = new TString("0");
		sign = (mask >> 10) & 0x3;
		if (sign == 1)
			In6MaskData = new TString("+");
		else if (sign == 2)
			In6MaskData = new TString("-");
		else
			In6MaskData = new TString("0");
		sign = (mask >> 12) & 0x3;
		if (sign == 1)
			In7MaskData = new TString("+");
		else if (sign == 2)
			In7MaskData = new TString("-");
		else
			In7MaskData = new TString("0");
		sign = (mask >> 14) & 0x3;
		if (sign == 1)
			In8MaskData = new TString("+");
		else if (sign == 2)
			In8MaskData = new TString("-");
		else
			In8MaskData = new TString("0");

		// The mp_ variables are left null in this method, so each mask parameter always receives
		// the string decoded from its field.
		if ( mp_In1 == null ) {
			getMaskParameter("In1").setValue(In1MaskData.getString());
		} else {
			getMaskParameter("In1").setValue(mp_In1);
		}
		
		if ( mp_In2 == null ) {
			getMaskParameter("In2").setValue(In2MaskData.getString());
		} else {
			getMaskParameter("In2").setValue(mp_In2);
		}
		
		if ( mp_In3 == null ) {
			getMaskParameter("In3").setValue(In3MaskData.getString());
		} else {
			getMaskParameter("In3").setValue(mp_In3);
		}
		
		if ( mp_In4 == null ) {
			getMaskParameter("In4").setValue(In4MaskData.getString());
		} else {
			getMaskParameter("In4").setValue(mp_In4);
		}
		
		if ( mp_In5 == null ) {
			getMaskParameter("In5").setValue(In5MaskData.getString());
		} else {
			getMaskParameter("In5").setValue(mp_In5);
		}
		
		if ( mp_In6 == null ) {
			getMaskParameter("In6").setValue(In6MaskData.getString());
		} else {
			getMaskParameter("In6").setValue(mp_In6);
		}
		
		if ( mp_In7 == null ) {
			getMaskParameter("In7").setValue(In7MaskData.getString());
		} else {
			getMaskParameter("In7").setValue(mp_In7);
		}
		
		if ( mp_In8 == null ) {
			getMaskParameter("In8").setValue(In8MaskData.getString());
		} else {
			getMaskParameter("In8").setValue(mp_In8);
		}
		
	}

}
