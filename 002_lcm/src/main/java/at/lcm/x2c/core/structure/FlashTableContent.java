/*
 * Collects the flash array parameters of blocks through the TableContent base and writes them as
 * two C files into one directory. The source file defines one const array per data type, and the
 * header declares each array extern with the same name and size. When no table has content, both
 * files get a boxed "No flash tables" comment instead of arrays. writeContent writes the source
 * first, then the header.
 */
package at.lcm.x2c.core.structure;

import at.lcm.x2c.utils.ControllerDataType;

import java.io.File;
import java.io.IOException;

/**
 * Flash array parameters of all blocks, written as constant tables to FlashTable.c and
 * FlashTable.h. Unlike the RAM tables they need no initialization function.
 */
public class FlashTableContent extends TableContent {

	static final String FILE_NAME = "FlashTable";
	public static final String C_SOURCE_NAME = FILE_NAME + ".c";
	public static final String C_HEADER_NAME = FILE_NAME + ".h";

	/**
	 * Only flash array parameters are added; all others are ignored without error.
	 */
	@Override
	public void addContent(ImplementationParameter param) throws Exception {
		// Callers may pass every parameter of a block; anything that is not a flash array is
		// dropped silently.
		if (param.isFlashArray()) {
			super.addContent(param);
		}
	}

	@Override
	public String getContentString(ControllerDataType type, String separator) {
		// Produces "const <type> FlashTable_<type>[<size>] = {<values>};". The name and size come
		// from the same methods the header uses, so declaration and definition match.
		return "const " + type.getName() + " " + getVariableName(type) + "[" + getSize(type) + "] = {"
				+ super.getContentString(type, separator) + "};";
	}

	@Override
	public String getVariableName(ControllerDataType type) {
		return "FlashTable_" + type.getName();
	}

	@Override
	public void writeContent() throws IOException {
		// Resolves against the process's current working directory.
		writeContent(new File("."));
	}

	@Override
	public void writeContent(File path) throws IOException {
		writeSource(path);
		writeHeader(path);
	}

	private void writeHeader(File path) throws IOException {
		CodeWriter cw = new CodeWriter(new File(path, C_HEADER_NAME), 0, 120, "/*", "*/");

		cw.writeGeneratedDoxygenHeader("Generated flash table file.", null, true);
		cw.writeGeneratedHeader();

		// FlashTable.h becomes FLASHTABLE_H.
		String headerDefine = C_HEADER_NAME.toUpperCase().replace(".", "_");
		cw.writeLine("#ifndef " + headerDefine);
		cw.writeLine("#define " + headerDefine);
		cw.writeNewLine();

		// The extern "C" block gives the declarations C linkage when the header is included from
		// C++.
		cw.writeLine("#ifdef __cplusplus");
		cw.writeLine("extern \"C\" {");
		cw.writeLine("#endif");
		cw.writeNewLine();

		cw.writeLine("#include \"Target.h\"", 0);
		cw.writeNewLine();

		if (hasContent()) {
			for (ControllerDataType type : getTypes()) {
				// One declaration per type, in the same getTypes order as the definitions in the
				// source file.
				cw.writeLine("extern const " + type.getName() + " " + getVariableName(type) + "[" + getSize(type) + "];");
			}
		} else {
			writeNoContent(cw);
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
		CodeWriter cw = new CodeWriter(new File(path, C_SOURCE_NAME), 0, 120, "/*", "*/");

		cw.writeGeneratedHeader();
		cw.writeLine("#include \"" + C_HEADER_NAME + "\"", 0);

		if (hasContent()) {
			for (ControllerDataType type : getTypes()) {
				cw.writeNewLine();
				cw.appendWrap(getContentString(type, ","), ",");
				cw.writeLine("");
			}
		} else {
			cw.writeNewLine();
			writeNoContent(cw);
		}
		cw.writeAndClose();
	}

	/**
	 * Used by both files, so a build with no flash arrays still gets a valid header and source.
	 */
	private static void writeNoContent(CodeWriter cw) throws IOException {
		cw.drawLine('*');
		cw.writeCommentLine("No flash tables", CodeWriter.StringAlignment.center);
		cw.drawLine('*');
	}
}
