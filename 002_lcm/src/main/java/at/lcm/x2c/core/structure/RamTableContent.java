/*
 * Collects RAM-array implementation parameters per controller data type and generates RamTable.c
 * and RamTable.h from them. For each type, the source defines a writable array and a static const
 * initializer array. The generated initRamTables function copies each initializer into its
 * writable array element by element. The header declares that function and the arrays as extern.
 * When nothing was collected, both files contain only a centered "No RAM tables" banner.
 */
package at.lcm.x2c.core.structure;

import at.lcm.x2c.utils.ControllerDataType;

import java.io.File;
import java.io.IOException;

public class RamTableContent extends TableContent {

	static final String FILE_NAME = "RamTable";
	public static final String C_SOURCE_NAME = FILE_NAME + ".c";
	public static final String C_HEADER_NAME = FILE_NAME + ".h";
	
	static final String INITFUN_NAME = "initRamTables";

	private final static int INDENT_SIZE = 4;
	
	
	@Override
	public void addContent(ImplementationParameter param) throws Exception {
		// Parameters that are not RAM arrays are skipped silently and never reach the table.
		if (param.isRamArray()) {
			int ramArraySize = param.getRamArraySize();
			// For example, a 3-row by 4-column parameter gives 12 elements, so getRamArraySize()
			// must also return 12 or an exception is thrown.
			int dataSize = param.getData().getNumColumns() * param.getData().getNumRows();
			if (ramArraySize != dataSize) {
				throw new Exception ("Implementation parameter data size does not match RAM array size");
			} else {
				super.addContent(param);
			}
		}
	}

	@Override
	public String getContentString(ControllerDataType type, String separator) {
		StringBuilder builder = new StringBuilder();
		builder.append("static const " + type.getName() + " ");
		// Produces, for example, "static const <type> RamTable_<type>_init[<size>] = {...};",
		// where the size comes from getSize for that type.
		builder.append(getInitVariableName(type) + "[" + getSize(type) + "] = ");
		builder.append("{" + super.getContentString(type, separator) + "};");
		return builder.toString();
	}
	
	@Override
	public String getVariableName(ControllerDataType type) {
		return "RamTable_" + type.getName();
	}

	
	private String getInitVariableName(ControllerDataType type) {
		return getVariableName(type) + "_init";
	}
	
	@Override
	public void writeContent() throws IOException {
		// Without a path, both files are written to the current working directory.
		writeContent(new File("."));
	}

	
	@Override
	public void writeContent(File path) throws IOException {
		writeSource(path);
		writeHeader(path);
	}
	
	
	private void writeHeader(File path) throws IOException {
		File headerFile = new File(path, C_HEADER_NAME);
		CodeWriter cw = new CodeWriter(headerFile, 0, 120, "/*", "*/");
		
		cw.writeGeneratedDoxygenHeader("Generated RAM table file.", null, true);
		cw.writeGeneratedHeader();
		
		// Turns "RamTable.h" into the guard macro RAMTABLE_H.
		String headerDefine = C_HEADER_NAME.toUpperCase().replace(".", "_");
		
		// Writes header define to avoid multiple inclusion
		cw.writeLine("#ifndef " + headerDefine);
		cw.writeLine("#define " + headerDefine);
		cw.writeNewLine();		
		
		cw.writeLine("#ifdef __cplusplus");
		cw.writeLine("extern \"C\" {");
		cw.writeLine("#endif");
		cw.writeNewLine();
		
		cw.writeLine("#include \"Target.h\"", 0);
		
		if (hasContent()) {
			cw.writeNewLine();
			cw.writeLine("/* Public functions */");
			cw.writeLine("void " + INITFUN_NAME + "(void);");
			
			cw.writeNewLine();
			for (ControllerDataType type: this.getTypes()) {
				// These extern declarations must match the definitions in writeSource, with the
				// same name from getVariableName and the same size from getSize.
				cw.writeLine("extern " + type.getName() + " " + getVariableName(type) + "[" + getSize(type) + "];");
			}
		} else {
			cw.writeNewLine();
			cw.drawLine('*');
			cw.writeCommentLine("No RAM tables", CodeWriter.StringAlignment.center);
			cw.drawLine('*');
		}
		
		cw.writeNewLine();		
		
		cw.writeLine("#ifdef __cplusplus");
		cw.writeLine("}");
		cw.writeLine("#endif");
		cw.writeNewLine();
		
		cw.writeLine("#endif");
		cw.writeAndClose();
	}
	
	private void writeSource(File path) throws IOException {
		File sourceFile = new File(path, C_SOURCE_NAME);
		CodeWriter cw = new CodeWriter(sourceFile, 0, 120, "/*", "*/");
		
		cw.writeGeneratedHeader();
		// Emits a rule-checker comment for deviation DEV0015 because the arrays have file scope.
		ModelWriter.writeMisraFileDev(cw, C_SOURCE_NAME, "check_local_object_scope", "DEV0015", 0);
		cw.writeNewLine();		
		
		cw.writeLine("#include \"" + C_HEADER_NAME + "\"", 0);
		
		if (hasContent()) {
			int indent1 = INDENT_SIZE;
			int indent2 = INDENT_SIZE * 2;
			cw.writeNewLine();
			ControllerDataType types[] = this.getTypes();
		 	for (ControllerDataType type: types) {
		 		// Writable arrays are declared first, with no initializer; their contents only
		 		// become valid after initRamTables has run.
		 		cw.writeLine(type.getName() + " " + getVariableName(type) + "[" + getSize(type) + "];");
		 	}			
			for (ControllerDataType type: types) {
		 		cw.writeNewLine();		 		
				// appendWrap breaks the initializer at commas so that long tables stay within the
				// 120-column width given to the CodeWriter.
				cw.appendWrap(getContentString(type, ","), ",");
			 	cw.writeLine("");
		 	}
		 	
			cw.writeNewLine();
		 	cw.writeLine("void " + INITFUN_NAME + "(void)");
			cw.writeLine("{");
			cw.writeLine("uint16 i;", indent1);
		 	for (ControllerDataType type: types) {
		 		cw.writeNewLine();
		 		// The loop bound gets a "u" suffix so it is an unsigned constant, compared against
		 		// the uint16 counter declared above.
		 		cw.writeLine("for (i = 0; i < " + getSize(type) + "u; i++)", indent1);
		 		cw.writeLine("{", indent1);
		 		cw.writeLine(getVariableName(type) + "[i] = " + getInitVariableName(type) + "[i];", indent2);
		 		cw.writeLine("}", indent1);
		 	}
			cw.writeLine("}");

		} else {
			cw.writeNewLine();
			
			cw.drawLine('*');
			cw.writeCommentLine("No RAM tables", CodeWriter.StringAlignment.center);
			cw.drawLine('*');
		}
		cw.writeAndClose();
	}
}
