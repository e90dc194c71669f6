package at.lcm.x2c.core.structure;

import at.lcm.x2c.utils.Utils;

import java.io.File;
import java.io.IOException;

/**
 * Generates X2CSignals.c and X2CSignals.h. They hold constant tables mapping signal labels to
 * variable addresses and type tags for inports, outports and every block outport, each with its
 * element count.
 */
class SignalsFileWriter {

	/** Name of the list type */
	private static final String LIST_TYPENAME = "X2cSignal";

	/** Name of the enum elements which indicates the type of the variable */
	private static final String TYPECLASS_NAME = "TypeClass";

	/**
	 * Name of the variable that contains the signals which can be written from the host.
	 */
	private static final String INPORT_SIGNALS_NAME = "inportSignals";

	/**
	 * Name of the variable that contains the signals that are read out at the end of each
	 * cycle and can be accessed from the host.
	 */
	private static final String OUTPORT_SIGNALS_NAME = "outportSignals";

	/**
	 * Name of the variable that contains the number of elements for the
	 * {@link #INPORT_SIGNALS_NAME} signals.
	 */
	private static final String NO_INPORTS_NAME = "noInportSignals";

	/**
	 * Name of the variable that contains the number of elements for the
	 * {@link #OUTPORT_SIGNALS_NAME} signals.
	 */
	private static final String NO_OUTPORTS_NAME = "noOutportSignals";

	/**
	 * Prefix of the unique variable name which refers to a specific block.
	 * 
	 * @see ModelUtils
	 */
	private static final String BLOCK_NAME_PREFIX = "T";

	/**
	 * Name of the variable that contains the internal signals of the controller which
	 * should be read out from the host.
	 */
	private static final String INTERNAL_SIGNALS_NAME = "internalSignals";

	/**
	 * Name of the variable that contains the number of internal signals which are stored
	 * in {@link #INTERNAL_SIGNALS_NAME}.
	 */
	private static final String NO_INTERNAL_SIGNALS_NAME = "noInternalSignals";

	/** Name of the datatype of the number arrays */
	private static final String NUMBER_TYPE_NAME = "uint16";

	/** String that is used to declare the inport signal array */
	private static final String DECLARATION_INPORT_SIGNALS = "const " + LIST_TYPENAME + " "
			+ INPORT_SIGNALS_NAME + "[]";

	/** String that is used to declare the number of inport signals */
	private static final String DECLARATION_NO_INPORT_SIGNALS = "const " + NUMBER_TYPE_NAME + " "
			+ NO_INPORTS_NAME;

	private static final String DECLARATION_OUTPORT_SIGNALS = "const " + LIST_TYPENAME + " "
			+ OUTPORT_SIGNALS_NAME + "[]";

	private static final String DECLARATION_NO_OUTPORT_SIGNALS = "const " + NUMBER_TYPE_NAME + " "
			+ NO_OUTPORTS_NAME;

	private static final String DECLARATION_INTERNAL_SIGNALS = "const " + LIST_TYPENAME + " "
			+ INTERNAL_SIGNALS_NAME + "[]";

	private static final String DECLARATION_NO_INTERNAL_SIGNALS = "const " + NUMBER_TYPE_NAME + " "
			+ NO_INTERNAL_SIGNALS_NAME;

	/**
	 * Default name of the file that contains all the C data arrays / content. Don't
	 * include the file extension.
	 */
	private static final String DEFAULT_FILENAME = "X2CSignals";

	/** String used to separate the block name and the signal name */
	private static final String NAME_SEPARATOR = ".";

	/** Model that contains the blocks which should be listed inside the signals list */
	private final Model model;

	/**
	 * Selects how block variables are referenced: members of one x2cModel struct when true,
	 * separate per-block globals otherwise. It is passed on to ModelUtils.getUniqueBlockName.
	 */
	private final boolean structureEnabled;

	/**
	 * Creates a new instance of this {@link SignalsFileWriter} with the given
	 * {@code Model}. The structure is enabled per default.
	 * 
	 * @param model model which contains the signals that should be listed
	 */
	SignalsFileWriter(Model model) {
		this(model, true);
	}

	/**
	 * Creates a new instance of this {@link SignalsFileWriter} with the given
	 * {@code Model}.
	 * 
	 * @param model model which contains the signals that should be listed
	 */
	SignalsFileWriter(Model model, boolean structureEnabled) {
		this.model = model;
		this.structureEnabled = structureEnabled;
	}

	/**
	 * Writes the files to the current working directory with a filename as defined in
	 * {@link #DEFAULT_FILENAME}.
	 * 
	 * @throws IOException
	 */
	void writeFiles() throws IOException {
		// A relative "." resolves against the process working directory.
		writeFiles(new File("."));
	}

	/**
	 * Writes the files in the given path with a filename as defined in
	 * {@link #DEFAULT_FILENAME}.
	 * 
	 * @param path directory in which the file should be stored.
	 * 
	 * @throws IOException
	 */
	void writeFiles(File path) throws IOException {
		// Writes the .c file before the .h.
		writeSourceFile(path);
		writeHeaderFile(path);
	}

	/**
	 * Writes the source file to the given directory.
	 * 
	 * @param path directory in which the file should be stored
	 * 
	 * @throws IOException
	 */
	private void writeSourceFile(File path) throws IOException {
		File sourceFile = new File(path, DEFAULT_FILENAME + ".c");

		CodeWriter writer = new CodeWriter(sourceFile, 0, 120, "/*", "*/");

		writer.writeGeneratedHeader(model);

		writeIncludes(writer);
		writer.writeNewLine();

		writeSourceExternals(writer);
		writer.writeNewLine();

		writeInports(writer);
		writer.writeNewLine();

		writeOutports(writer);
		writer.writeNewLine();

		writeBlockOutports(writer);

		writer.close();
	}

	private void writeHeaderFile(File path) throws IOException {
		File headerFile = new File(path, getHeaderName());

		CodeWriter writer = new CodeWriter(headerFile, 0, 120, "/*", "*/");

		writer.writeGeneratedDoxygenHeader("List of X2C signals", null, true);

		writer.writeGeneratedHeader(model);

		// "X2CSignals.h" becomes the guard X2CSIGNALS_H.
		String includeGuardName = getHeaderName().toUpperCase().replace(".", "_");
		writer.writeLine("#ifndef " + includeGuardName);
		writer.writeLine("#define " + includeGuardName);
		writer.writeNewLine();

		// write "extern C" statement
		writer.writeLine("#ifdef __cplusplus");
		writer.writeLine("extern \"C\" {");
		writer.writeLine("#endif");
		writer.writeNewLine();

		writeHeaderIncludes(writer);
		writer.writeNewLine();

		// The typedef must come before the extern declarations that use X2cSignal.
		writeVariableTypeDef(writer);
		writer.writeNewLine();

		writeHeaderExternals(writer);
		writer.writeNewLine();

		// close "extern C" statement
		writer.writeLine("#ifdef __cplusplus");
		writer.writeLine("}");
		writer.writeLine("#endif");
		writer.writeNewLine();

		writer.writeLine("#endif");

		writer.close();
	}

	private void writeHeaderIncludes(CodeWriter writer) throws IOException {
		// Only Target.h is included ahead of the typedef, so TypeClass and uint16 must be visible
		// through it.
		writer.writeLine("#include \"Target.h\"");

	}

	private String getHeaderName() {
		String filename = DEFAULT_FILENAME + ".h";
		return filename;
	}

	private void writeIncludes(CodeWriter writer) throws IOException {
		writer.writeLine("#include \"Target.h\"");
		writer.writeLine("#include \"X2C.h\"");
		writer.writeLine("#include \"" + getHeaderName() + "\"");
	}

	private void writeSourceExternals(CodeWriter writer) throws IOException {
		if (structureEnabled) {
			// In struct mode every signal address is a member of x2cModel, so one declaration
			// covers all blocks.
			writer.writeLine("extern struct " + Model.MODEL_STRUCTTYPE + " " + Model.MODEL_VARNAME + ";");
		}
		else {
			ControlBlock[] blocks = model.getControlBlocks();
			// Each block's global is named by ModelUtils (T plus its C-converted system path and
			// mask name), as in X2C.c and the table entries, and typed with its upper-cased
			// implementation full name.
			for (ControlBlock block : blocks) {
				// write extern declarations for basic signals:
				writer.writeLine("extern " + block.getUsedImplementation().getFullName().toUpperCase() + " "
						+ ModelUtils.getUniqueBlockName(block, false) + ";");
			}
		}
	}

	private void writeVariableTypeDef(CodeWriter writer) throws IOException {
		// Emits "typedef struct x2csignal_t { ... } X2cSignal;".
		writer.writeLine("typedef struct " + LIST_TYPENAME.toLowerCase() + "_t {");
		writer.writeLine("const char* label;", 3);
		writer.writeLine("void* address;", 3);
		writer.writeLine("TypeClass type;", 3);
		writer.writeLine("} " + LIST_TYPENAME + ";");

	}

	private void writeInports(CodeWriter writer) throws IOException {
		writer.writeLine(DECLARATION_INPORT_SIGNALS + " = {");

		// write list of inports
		IoBlock[] inports = model.getInports();
		for (IoBlock inport : inports) {
			String curName = "\"" + getMaskName(inport) + "\"";
			String curVariable = "&" + ModelUtils.getUniqueBlockName(inport, structureEnabled);
			// E.g. data type int16 becomes TYPE_INT16, which must exist among the TypeClass
			// enumerators.
			String curType = "TYPE_" + inport.getDataType().getName().toUpperCase();

			// A trailing comma after the last entry is valid in a C initializer list.
			writer.writeLine("{ " + curName + ", " + curVariable + ", " + curType + " },", 3);
		}

		// The C compiler computes the count with sizeof, so it follows the emitted entries and is
		// stored as uint16.
		writer.writeLine("};");

		// write number signals
		writer.writeLine(
				DECLARATION_NO_INPORT_SIGNALS + " = sizeof(" + INPORT_SIGNALS_NAME + ") / sizeof(" + LIST_TYPENAME + ");");
	}

	private void writeOutports(CodeWriter writer) throws IOException {
		writer.writeLine(DECLARATION_OUTPORT_SIGNALS + " = {");

		// write list of outports
		IoBlock[] outports = model.getOutports();
		for (IoBlock outport : outports) {
			String curName = "\"" + getMaskName(outport) + "\"";
			String curVariable = "&" + ModelUtils.getUniqueBlockName(outport, structureEnabled);
			String curType = "TYPE_" + outport.getDataType().getName().toUpperCase();

			writer.writeLine("{ " + curName + ", " + curVariable + ", " + curType + "},", 3);
		}

		writer.writeLine("};");

		// write number signals
		writer.writeLine(DECLARATION_NO_OUTPORT_SIGNALS + " = sizeof(" + OUTPORT_SIGNALS_NAME + ") / sizeof("
				+ LIST_TYPENAME + ");");
	}

	private void writeBlockOutports(CodeWriter writer) throws IOException {
		writer.writeLine(DECLARATION_INTERNAL_SIGNALS + " = {");

		// write list of block outports
		ControlBlock[] blocks = model.getControlBlocks();
		for (ControlBlock block : blocks) {
			ImplementationOutport[] ctrlOutports = block.getUsedImplementation().getOutports();
			for (ImplementationOutport ctrlOutport : ctrlOutports) {
				// write list entry
				String curName = "\"" + getMaskName(block) + NAME_SEPARATOR + ctrlOutport.getName() + "\"";
				// Emits e.g. &<block>.Out. Member access binds tighter than &, so this is the
				// address of the outport field, and the label reads "Sub.Gain.Out".
				String curVariable = "&" + ModelUtils.getUniqueBlockName(block, structureEnabled) + NAME_SEPARATOR
						+ ctrlOutport.getName();
				String curType = "TYPE_" + ctrlOutport.getDataType().getName().toUpperCase();

				writer.writeLine("{ " + curName + ", " + curVariable + ", " + curType + " },", 3);
			}
		}

		writer.writeLine("};");

		// write number signals
		writer.writeLine(DECLARATION_NO_INTERNAL_SIGNALS + " = sizeof(" + INTERNAL_SIGNALS_NAME + ") / sizeof("
				+ LIST_TYPENAME + ");");
	}

	/**
	 * Gets the mask name of the {@code Block}. Replaces the slash with the
	 * {@code NAME_SEPARATOR} in the mask name.
	 * 
	 * @param block {@code Block} of which the mask name should be extracted
	 * @return mask name of the {@code Block} with {@code NAME_SEPARATOR}
	 */
	private String getMaskName(final Block block) {
		// "Sub/Gain" becomes "Sub.Gain", so labels use dots throughout.
		String name = block.getMaskName().replace("/", NAME_SEPARATOR);
		return name;
	}

	private void writeHeaderExternals(CodeWriter writer) throws IOException {
		// write extern statement for inport signals
		writer.writeLine("extern const " + LIST_TYPENAME + " " + INPORT_SIGNALS_NAME + "[];");
		// uint16 is spelled out here and must stay in step with NUMBER_TYPE_NAME used for the
		// definitions in the .c file.
		writer.writeLine("extern const uint16 " + NO_INPORTS_NAME + ";");

		writer.writeLine("extern const " + LIST_TYPENAME + " " + OUTPORT_SIGNALS_NAME + "[];");
		writer.writeLine("extern const uint16 " + NO_OUTPORTS_NAME + ";");

		writer.writeLine("extern const " + LIST_TYPENAME + " " + INTERNAL_SIGNALS_NAME + "[];");
		writer.writeLine("extern const uint16 " + NO_INTERNAL_SIGNALS_NAME + ";");
	}
}
