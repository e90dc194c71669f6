/*
 * Generates a C source file and header file that load, save and convert the mask parameters of one
 * implementation's block on the target. writeFiles drives all of it: it takes the dedicated block
 * and its mask from the Implementation, writes the .c file into the src subdirectory of the
 * conversion directory, closes it, and then writes the .h file into inc. The private write helpers
 * each emit one C function into the open CodeWriter. Every C identifier and file name comes from
 * implementation.getFullName() through the name getters, so source, header and prototypes stay
 * consistent. Mask data is a byte stream in mask-parameter order, with 8 little-endian bytes per
 * double and 1 byte per ComboBox; the generated load and save functions both use that layout.
 */
package at.lcm.x2c.core.structure;

import at.lcm.x2c.utils.LibraryUtils;

import java.io.File;
import java.io.IOException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Instances are equal when their conversion names match, so two conversions for implementations
 * with the same full name count as duplicates in hashed collections.
 */
public class CConversion {
	private static final Logger logger = LogManager.getLogger();
	/**
	 * Start and end columns passed to every CodeWriter this class opens.
	 */
	private static final int LINE_START_POS = 0;
	private static final int LINE_END_POS = 120;
	/**
	 * Each indentation level is 4 columns, so TAB_1 is 4, TAB_2 is 8 and TAB_3 is 12; helpers that
	 * take a pos add INDENT for each nested level.
	 */
	private static final int INDENT = 4;
	private static final int TAB_0 = 0;
	private static final int TAB_1 = 1 * INDENT;
	private static final int TAB_2 = 2 * INDENT;
	private static final int TAB_3 = 3 * INDENT;
		
	/**
	 * Source of the block, the parameters and the full name behind every generated identifier; it
	 * is set once in the constructor.
	 */
	private Implementation implementation;
	/**
	 * Names of the uint8 arrays the generated code declares extern; they back the mask-parameter
	 * backup, the implParam pointer and the serialized data handed to the block's save function.
	 */
	public static final String MASKPARAM_BUF_NAME = "MaskParamBuffer";
	public static final String IMPPARAM_BUF_NAME  = "ImplParamBuffer";
	public static final String SAVEDATA_BUF_NAME  = "SaveFncDataBuffer";

	/**
	 * Stores the implementation without checking it; writeFiles throws later if it has no
	 * dedicated block.
	 */
	public CConversion(Implementation implementation) {
		this.implementation = implementation;
	}
	
	/** Writes Conversion functions to the library root directory.
	 * @param libraryRootPath Root path of library
	 */
	public void writeFiles(File libraryRootPath) throws Exception {
		logger.entry();
		// A missing block aborts generation before any directory or file is created.
		Block actBlock = implementation.getDedicatedBlock();
		if (actBlock == null) {
			throw new Exception("No valid block reference found");
		}
		
		// Nothing to generate without mask parameters
		if (actBlock.getMask().getParameters().length == 0) {
			// Returns before any directory is made, so a block without mask parameters gets no
			// conversion files at all.
			return;
		}
		
		File convDirFile = LibraryUtils.getConversionCDirectory(actBlock.getLibraryName(), libraryRootPath.getCanonicalPath());
		String cName = implementation.getFullName();
		// Upper-cased full name used as the C type of the block pointer, e.g. full name "Foo"
		// yields "FOO *block" in the save, init and convert signatures.
		String cTypeName = cName.toUpperCase();
		String cMaskStructName = getMaskParamTypeName();				
		String cImplStructName = getImpParamTypeName();
		String[] maskParamArray = actBlock.getMask().getMaskParameterNames();
		
		// Create file
		String sourceDirPath = new File(convDirFile + File.separator + "src"  , File.separator).toString();
		File sourceDirFile = new File(sourceDirPath);
		sourceDirFile.mkdirs();
		File fileSource = new File(sourceDirFile, getSourceFileName());
		
		// Writer for the .c file using C block-comment delimiters; it is closed before cw is
		// reassigned to the header writer.
		CodeWriter cw = new CodeWriter(fileSource.getAbsolutePath(), LINE_START_POS, LINE_END_POS, "/*", "*/");
				
		cw.writeHeader(actBlock.license, CodeWriter.ProgrammingLanguage.C);
		// string.h is only included with a save function, because memcpy is only emitted in the
		// backup and restore functions, which exist only in that case.
		if (implementation.hasSaveFunction()) {
			cw.writeLine("#include <string.h>",TAB_0);
		}
		cw.writeLine("#include \"" + getHeaderFileName() + "\"",TAB_0);
		cw.writeNewLine();
		cw.writeUserCodeSection("PreProcessor", ""); // Empty user code section
		cw.writeNewLine();
		
		// Declares the three shared buffers extern; they are used only by the init, convert,
		// backup and restore functions, which are generated only with a save function.
		if (implementation.hasSaveFunction()) {
			cw.writeLine("extern uint8 "+MASKPARAM_BUF_NAME+"[];",TAB_0);
			cw.writeLine("extern uint8 "+IMPPARAM_BUF_NAME+"[];",TAB_0);
			cw.writeLine("extern uint8 "+SAVEDATA_BUF_NAME+"[];",TAB_0);
			cw.writeNewLine();
		}
				
		// The filter saveable and not a flash array is repeated when the struct is built, when
		// noSaveBytes is summed and when the save bytes are written, so all three cover the same
		// parameters in the same order.
		int nrOfSaveableParam = 0;
		for (ImplementationParameter param : implementation.parameters) {
			if (param.isSaveable() && !param.isFlashArray()) {
				nrOfSaveableParam++;
			}
		}
		
		// Define implementation parameter data structure
		if (nrOfSaveableParam > 0) {
			cw.writeLine("/** Implementation parameter data structure */", TAB_0);
			cw.writeLine("typedef struct {", TAB_0);
			for (ImplementationParameter param : implementation.parameters) {
				if (param.isSaveable() && !param.isFlashArray()) {
					String paramName = param.getName();
					String paramWithTypeName;
					// Array parameters become pointer members, preceded by a comment line in the
					// generated struct.
					if (param.isArray()) {
						paramWithTypeName = "*"+paramName;
						cw.writeCommentLine("ARRAYS CURRENTLY NOT SUPPORTED", TAB_1);
					}
					else {
						paramWithTypeName = paramName;
					}
					cw.writeLine(param.getDataType().getName()+" "+paramWithTypeName+";", TAB_1);
				}
			}
			cw.writeLine("} "+cImplStructName+";", TAB_0);		
			cw.writeNewLine();
		}
		
		// Define enumeration type parameters											
		for (String paramName : maskParamArray) {
			if (actBlock.getMask().getMaskParameter(paramName).getMaskDataType().getMaskDataTypeName().equals("ComboBox")) {
				cw.writeLine("/** " + paramName + " enumeration */", TAB_0);
				cw.writeLine("typedef enum {", TAB_0);
				MaskComboBox actComboBox = (MaskComboBox)(actBlock.getMask().getMaskParameter(paramName).getMaskDataType());
				String[] actComboBoxArray = actComboBox.getItemNames();			  
				int len = actComboBoxArray.length;			   	
			   	for (int i = 0; i < len; i++) {
			   		// Sanitizes each item into a C identifier: '+' becomes p, '-' becomes m, any
			   		// other non-alphanumeric character becomes '_', and every step upper-cases the
			   		// result; e.g. parameter "mode" with item "Auto +5" gives "MODE_AUTO_P5".
			   		String itemName = actComboBoxArray[i].replaceAll("[+]", "p").toUpperCase();
					itemName = itemName.replaceAll("[-]", "m").toUpperCase();
					itemName = itemName.replaceAll("[^A-Za-z0-9]", "_").toUpperCase(); // Allow only alphanumeric characters and underscore
					itemName = paramName.toUpperCase() + "_" + itemName;
					String delimiter = ",";
					// The last enumerator gets no trailing comma; values run 0 to len-1 in item
					// order, matching the single byte a ComboBox is serialized to.
					if (i == len-1) {
						delimiter = "";
					}
					cw.writeLine(itemName+" = "+i+delimiter, TAB_1);			
				}
				cw.writeLine("} t" + paramName + ";", TAB_0);
				cw.writeNewLine();
			}
		}
		
		if (implementation.hasSaveFunction()) {
			// Write private conversion functions
			cw.writeLine("/** Private prototypes */", TAB_0);
			// getConvertFunction supplies both this prototype (with a semicolon added) and the
			// definition header, so the two cannot differ.
			cw.writeLine(getConvertFunction()+";", TAB_0);
			cw.writeNewLine();
			writeConvertFunction(cw,TAB_0);			
			cw.writeNewLine();
		}
		
		cw.writeLine("/**", TAB_0);
		cw.writeLine(" * @brief Load block mask parameter data.", TAB_0);
		cw.writeLine(" *", TAB_0);
		cw.writeLine(" * @param[in] maskParam Mask parameter data structure", TAB_0);
		cw.writeLine(" * @param[out] data Data", TAB_0);						
		cw.writeLine(" * @param[out] dataLen Data length", TAB_0);
		cw.writeLine(" * @param[in] maxSize Maximum Service data length", TAB_0);
		cw.writeLine(" *", TAB_0);
		cw.writeLine(" * @return Error: zero on success, not zero in case of load- or conversion error", TAB_0);
		cw.writeLine(" */", TAB_0);
		cw.writeLine("uint8 " + getLoadFunctionName() + "(const " + cMaskStructName + " *maskParam, uint8 data[], uint16* dataLen, uint16 maxSize)", TAB_0);
		cw.writeLine("{",TAB_0);
		cw.writeLine("uint8 error = 0u;",TAB_1);
				
		// Serialized length in bytes: 8 per double and 1 per ComboBox, e.g. two doubles and one
		// ComboBox give 17. The later loops select by the type names "double" and "ComboBox"
		// rather than by class, so both checks have to agree or the emitted byte count would
		// differ from size.
		int size = 0; // Data length
		for (String mpName : maskParamArray)
		{
			MaskDataType type = actBlock.getMask().getMaskParameter(mpName).getMaskDataType();
			if (type instanceof MaskDouble) {
				size+=8;
			}
			else if (type instanceof MaskComboBox) {
				size++;
			}
			else {
				throw new IllegalStateException("Invalid mask data type");
			}
		}
		// The generated load function returns error 1 without writing anything when the caller's
		// buffer is smaller than size.
		cw.writeLine("if (maxSize < " + Integer.toString(size) + "u)",TAB_1);
		cw.writeLine("{",TAB_1);
		cw.writeLine("error = 1u;",TAB_2);
		cw.writeLine("}",TAB_1);
		cw.writeLine("else",TAB_1);
		cw.writeLine("{",TAB_1);
		// Running offset into data[]; a double writes 8 bytes with bits 0–7 at the lowest offset
		// and bits 56–63 at offset+7, and a ComboBox writes 1 byte, so after the loop arrayIndex
		// equals size.
		int arrayIndex = 0;
		for (String paramName:maskParamArray) {
			int position = TAB_2;
			if (actBlock.getMask().getMaskParameter(paramName).getMaskDataType().getMaskDataTypeName().equals("double")) {
				cw.writeLine("data["+(arrayIndex++)+"] = (uint8)((*(uint64*)&(maskParam->"+paramName+")) & 0xFFu);",position);
				cw.writeLine("data["+(arrayIndex++)+"] = (uint8)((*(uint64*)&(maskParam->"+paramName+") >> 8) & 0xFFu);",position);
				cw.writeLine("data["+(arrayIndex++)+"] = (uint8)((*(uint64*)&(maskParam->"+paramName+") >> 16) & 0xFFu);",position);
				cw.writeLine("data["+(arrayIndex++)+"] = (uint8)((*(uint64*)&(maskParam->"+paramName+") >> 24) & 0xFFu);",position);
				cw.writeLine("data["+(arrayIndex++)+"] = (uint8)((*(uint64*)&(maskParam->"+paramName+") >> 32) & 0xFFu);",position);
				cw.writeLine("data["+(arrayIndex++)+"] = (uint8)((*(uint64*)&(maskParam->"+paramName+") >> 40) & 0xFFu);",position);
				cw.writeLine("data["+(arrayIndex++)+"] = (uint8)((*(uint64*)&(maskParam->"+paramName+") >> 48) & 0xFFu);",position);
				cw.writeLine("data["+(arrayIndex++)+"] = (uint8)((*(uint64*)&(maskParam->"+paramName+") >> 56) & 0xFFu);",position);
			}
			else if(actBlock.getMask().getMaskParameter(paramName).getMaskDataType().getMaskDataTypeName().equals("ComboBox")) {
				cw.writeLine("data["+(arrayIndex++)+"] = (uint8)(maskParam->"+paramName+");",TAB_2); 
			}
			else {
				throw new IllegalStateException("Invalid mask data type!");
			}			
		}			 
		// The load function reports the fixed length computed above, not one measured at run time.
		cw.writeLine("*dataLen = "+Integer.toString(size)+"u;",TAB_2);
		cw.writeLine("}",TAB_1);
		cw.writeLine("return (error);",TAB_1);
		cw.writeLine("}",TAB_0);
		cw.writeNewLine();
		
   		cw.writeLine("/**", TAB_0);
		cw.writeLine(" * @brief Save block mask parameter data.", TAB_0);
		cw.writeLine(" *", TAB_0);
		cw.writeLine(" * @param[in] block Pointer to block structure", TAB_0);
		cw.writeLine(" * @param[out] maskParam Mask parameter data structure", TAB_0);
		cw.writeLine(" * @param[in] data Data", TAB_0);						
		cw.writeLine(" * @param dataLen Length of mask parameter data stream", TAB_0);
		cw.writeLine(" *", TAB_0);
		cw.writeLine(" * @return Error: zero on success, not zero in case of save- or conversion error", TAB_0);
		cw.writeLine(" */", TAB_0);
		cw.writeLine("uint8 " + getSaveFunctionName() + "(" + cTypeName + " *block, " + cMaskStructName + " *maskParam, const uint8 data[], uint16 dataLen)", TAB_0);
		cw.writeLine("{",TAB_0);
		cw.writeLine("uint8 error = 0u;",TAB_1);
		cw.writeNewLine();	
		
		// Save accepts only a stream of exactly the length load produces; any other dataLen
		// returns error 1 and leaves maskParam untouched.
		cw.writeLine("if (dataLen != " + Integer.toString(size) + "u)",TAB_1);
		cw.writeLine("{",TAB_1);
		cw.writeLine("error = 1u;",TAB_2);
		cw.writeLine("}",TAB_1);
		cw.writeLine("else",TAB_1);
		cw.writeLine("{",TAB_1);		
		
		// Check if this is required (only required for double mask parameters)
		int doubleCnt = 0;
		for (String paramName : maskParamArray) {
			if (actBlock.getMask().getMaskParameter(paramName).getMaskDataType().getMaskDataTypeName().equals("double")) {
				doubleCnt++;
			}
		}
		
		// Declare temp variable to perform shift operations on
		if (doubleCnt > 0) {
			cw.writeLine("uint64 tmp64;",TAB_2);
		}
						
		/** Calculate how much bytes are actually required for function call */ 
		int noSaveBytes = 0;
		for (ImplementationParameter param : implementation.parameters) {
			if (param.isSaveable() && !param.isFlashArray()) {
				if (param.isArray()) {
					noSaveBytes += (param.getDataType().getByteSize() * param.getRamArraySize());
				}
				else {
					noSaveBytes += param.getDataType().getByteSize();
				}				
			}
		}
		
		// The old values are cached before the new bytes overwrite maskParam, so the restore call
		// emitted below can roll back when conversion fails.
		if (implementation.hasSaveFunction()) {
			cw.writeLine("/** - Cache old mask parameters */", TAB_2);			
			cw.writeLine(getBackupFunctionName()+"(maskParam);", TAB_2);
			cw.writeNewLine();
		}
		
		cw.writeLine("/** - Save new mask parameters */", TAB_2);
		// Reset so decoding starts at offset 0 and reads fields in the same order and byte
		// positions the load function wrote them.
		arrayIndex = 0;
		for (String paramName:maskParamArray) {
			int pos1 = TAB_2;
			int pos2 = TAB_3;
			if (actBlock.getMask().getMaskParameter(paramName).getMaskDataType().getMaskDataTypeName().equals("double")) {
				// The Java "\\" emits a single backslash, a C line continuation; the eight bytes
				// are summed with shifts into tmp64, which is then reinterpreted as float64.
				cw.writeLine("tmp64 = (uint64)data["+(arrayIndex++)+"] + \\",pos1);
				cw.writeLine("((uint64)data["+(arrayIndex++)+"] << 8) + ((uint64)data["+(arrayIndex++)+"] << 16) + \\",pos2);
				cw.writeLine("((uint64)data["+(arrayIndex++)+"] << 24) + ((uint64)data["+(arrayIndex++)+"] << 32) + \\",pos2);
				cw.writeLine("((uint64)data["+(arrayIndex++)+"] << 40) + ((uint64)data["+(arrayIndex++)+"] << 48) + \\",pos2);
				cw.writeLine("((uint64)data["+(arrayIndex++)+"] << 56);",pos2);
				cw.writeLine("maskParam->"+paramName+" = (float64)(*(float64*)&tmp64);",pos1);
			}
			else if(actBlock.getMask().getMaskParameter(paramName).getMaskDataType().getMaskDataTypeName().equals("ComboBox")) {
				cw.writeLine("maskParam->"+paramName+" = data["+(arrayIndex++)+"];",pos1); 
			}
			else {
				throw new IllegalStateException("Invalid mask data type!");
			}			
		}			 
		cw.writeNewLine();
		// Only with a save function are the new values converted and passed on; a nonzero error
		// triggers restore, otherwise the new values stay. Without one, save only stores the
		// values and returns 0.
		if (implementation.hasSaveFunction()) {
			cw.writeLine("error = " + getConversionFunctionName() + "(block, maskParam);",TAB_2);
			cw.writeNewLine();
			cw.writeLine("/** - Check for errors during execution of save function */", TAB_2);						
			cw.writeLine("if (error != 0u)",TAB_2);
			cw.writeLine("{",TAB_2);	
			cw.writeLine("/* Restore old mask parameter */",TAB_3);
			cw.writeLine(getRestoreFunctionName() + "(maskParam);",TAB_3);
			cw.writeLine("}",TAB_2);
			cw.writeNewLine();
		}
		cw.writeLine("}",TAB_1);
		cw.writeLine("return (error);",TAB_1);
		cw.writeLine("}",TAB_0);
		cw.writeNewLine();
		
		// Backup and restore are called in the save function above but defined here; the header
		// included at the top declares them first.
		if (implementation.hasSaveFunction()) {
			writeInitFunction(cw,TAB_0,noSaveBytes);	
			cw.writeNewLine();		
			writePublicConvertFunction(cw,TAB_0,actBlock,noSaveBytes);	
			cw.writeNewLine();		
			writeBackupFunction(cw,TAB_0);	
			cw.writeNewLine();
			writeRestoreFunction(cw,TAB_0);
		}
				
		cw.close();
		
		// Create file
		String headerDirPath = new File(convDirFile + File.separator + "inc"  , File.separator).toString();
		File headerDirFile = new File(headerDirPath);
		headerDirFile.mkdirs();
		File fileHeader = new File(headerDirFile, getHeaderFileName());
		
		cw = new CodeWriter(fileHeader.getAbsolutePath(), LINE_START_POS, LINE_END_POS, "/*", "*/");
								
		cw.writeGeneratedDoxygenHeader("Load, save and conversion function for mask parameter.", "Loading of mask parameter from target, saving of mask parameter on target and conversion of mask parameter to implementation parameter.", false);
		cw.writeHeader(actBlock.license,CodeWriter.ProgrammingLanguage.C);
		// Include guard derived from the conversion name, e.g. full name "Foo" gives
		// CONVFNC_FOO_H.
		cw.writeLine("#ifndef " + getConversionName().toUpperCase() + "_H",TAB_0);
		cw.writeLine("#define " + getConversionName().toUpperCase() + "_H",TAB_0);
		cw.writeNewLine();
		cw.writeLine("#ifdef __cplusplus");
		cw.writeLine("extern \"C\" {");
		cw.writeLine("#endif");
		cw.writeNewLine();

		cw.writeLine("#include \"CommonFcts.h\"",TAB_0);
		// Includes the implementation's own header, which must declare the block type named by
		// cTypeName.
		cw.writeLine("#include \"" + cName + ".h\"",TAB_0);
		
		// Write mask parameter data structure
		cw.writeNewLine();
		cw.writeLine("/** Mask parameter data structure */", TAB_0);
		// Field order matches maskParamArray and so the byte order used by load and save; doubles
		// become float64 and ComboBoxes uint8.
		cw.writeLine("typedef struct {", TAB_0);
		for (String paramName:maskParamArray) {
			if (actBlock.getMask().getMaskParameter(paramName).getMaskDataType().getMaskDataTypeName().equals("double")) {
				cw.writeLine("float64 "+paramName+";",TAB_1);
			}
			else if(actBlock.getMask().getMaskParameter(paramName).getMaskDataType().getMaskDataTypeName().equals("ComboBox")) {
				cw.writeLine("uint8 "+paramName+";",TAB_1); 
			}
			else {
				throw new IllegalStateException("Invalid mask data type!");
			}
		}							
		cw.writeLine("} "+cMaskStructName+";",TAB_0);
		cw.writeNewLine();

		cw.writeLine("/* public prototypes */", TAB_0);
		// These prototypes are built from the same getters as the definitions, so a signature
		// change must be made in both places.
		cw.writeLine("uint8 " + getLoadFunctionName() + "(const " + cMaskStructName + " *maskParam, uint8 data[], uint16* dataLen, uint16 maxSize);",TAB_0);
		cw.writeLine("uint8 " + getSaveFunctionName() + "(" + cTypeName + " *block, " + cMaskStructName + " *maskParam, const uint8 data[], uint16 dataLen);",TAB_0);
		if (implementation.hasSaveFunction()) {
			cw.writeLine("uint8 " + getInitFunctionName() + "(" + cTypeName + " *block, const " + cMaskStructName + " *maskParam);",TAB_0);
			cw.writeLine("uint8 " + getConversionFunctionName() + "(" + cTypeName + " *block, " + cMaskStructName + " *maskParam);",TAB_0);
			cw.writeLine("void " + getBackupFunctionName() + "(" + cMaskStructName + " *maskParam);",TAB_0);
			cw.writeLine("void " + getRestoreFunctionName() + "(" + cMaskStructName + " *maskParam);",TAB_0);
		}
		
		cw.writeNewLine();
		cw.writeLine("#ifdef __cplusplus");
		cw.writeLine("}");
		cw.writeLine("#endif");
		cw.writeNewLine();	
		cw.writeLine("#endif",TAB_0);  
	    cw.close();		
		logger.exit();
	}
	
	/** Returns Conversion name of Implementation.
	 * @return Conversion name.
	 */
	String getConversionName() {
		// Root of the file names, the include guard and equality, e.g. full name "Foo" gives
		// "ConvFnc_Foo".
		String name = "ConvFnc_" + implementation.getFullName();
		return name;
	}
	
	/** Returns File name of source file of conversion.
	 * @return File name of source file of conversion.
	 */
	private String getSourceFileName() {
		String name = this.getConversionName() + ".c";
		return name;
	}
	
	/** Returns File name of header file of conversion.
	 * @return File name of header file of conversion.
	 */
	String getHeaderFileName() {
		String name = this.getConversionName() + ".h";
		return name;
	}
	
	@Override
	public boolean equals(Object other) {
		// Compares only the derived name, so hashCode, which hashes that same name, stays
		// consistent with this method.
		if (other instanceof CConversion) {
			CConversion conv = (CConversion) other;
			if (conv.getConversionName().equals(this.getConversionName())) {
				return true;
			}
		}
		return false;
	}
	
	@Override
	public int hashCode() {
		return this.getConversionName().hashCode();
	}
		
	/** Returns Save function name of Conversion.
	 * @return Save function name.
	 */
	String getSaveFunctionName() {
		// Each generated function name is the full name plus a fixed suffix, e.g. "Foo_SaveMP";
		// the definition and the header prototype both call these getters.
		String name = implementation.getFullName()+"_SaveMP";
		return name;
	}
	
	/** Returns Load function name of Conversion.
	 * @return Load function name.
	 */
	String getLoadFunctionName() {
		String name = implementation.getFullName()+"_LoadMP";
		return name;
	}
	
	/** Returns Conversion function name of Conversion.
	 * @return Conversion function name.
	 */
	String getConversionFunctionName() {
		String name = implementation.getFullName()+"_ConvertMP";
		return name;
	}
	
	/** Returns Backup function name of Conversion.
	 * @return Backup function name.
	 */
	String getBackupFunctionName() {
		String name = implementation.getFullName()+"_BackupMP";
		return name;
	}
	
	/** Returns Restore function name of Conversion.
	 * @return Restore function name.
	 */
	String getRestoreFunctionName() {
		String name = implementation.getFullName()+"_RestoreMP";
		return name;
	}
	
	/** Returns Init function name of Conversion.
	 * @return Init function name.
	 */
	String getInitFunctionName() {
		String name = implementation.getFullName()+"_InitMP";
		return name;
	}
	
	/** Returns Mask parameter data type name.
	 * @return Mask parameter data type name.
	 */
	String getMaskParamTypeName() {
		// The upper-cased full name plus "_MASK_PARAM" names the struct typedef in the header and
		// the mask parameter type in every generated signature.
		String name = implementation.getFullName().toUpperCase() + "_MASK_PARAM";
		return name;
	}
					
	/** Returns Implementation parameter data type name.
	 * @return Implementation parameter data type name.
	 */
	private String getImpParamTypeName() {
		String name = implementation.getFullName().toUpperCase() + "_IMPL_PARAM";
		return name;
	}
	
	/** Writes code of conversion function.
	 * @param cw Code writer
	 * @param pos Starting Position 
	 * @throws IOException 
	 */
	private void writeConvertFunction(CodeWriter cw, int pos) throws IOException {
		cw.writeLine("/**", pos);								
		cw.writeLine(" * @brief Converts Mask parameters to Implementation parameters.", pos);		
		cw.writeLine(" *", pos);
		cw.writeLine(" * @param[in] maskParam Mask parameters", pos);
		cw.writeLine(" * @param[out] impParam Implementation parameters", pos);
		// The ts parameter is documented only when the block is time dependent, the same condition
		// that adds it to the prototype.
		if (implementation.getDedicatedBlock().isTimeDependent()) {
			cw.writeLine(" * @param[in] ts Block sample time", pos);
		}
		cw.writeLine(" *", pos);
		cw.writeLine(" * @return Error: zero on success, not zero in case of conversion error",pos);
		cw.writeLine(" */", pos);
		cw.writeLine(getConvertFunction(),pos);						
		cw.writeLine("{", pos);
		cw.writeLine("uint8 error = 0u;",pos+INDENT);
		// The user code section holds an #error directive by default, so the generated source does
		// not compile until the conversion body is filled in.
		cw.writeUserCodeSection("Conversion", "#error CONVERSION-ON-TARGET CURRENTLY NOT SUPPORTED / MASK-TO-IMPLEMENTATION CONVERSION MISSING");
		cw.writeLine("return (error);",pos+INDENT);
		cw.writeLine("}", pos);
	}
	
	/** Returns prototype of conversion function.
	 * @return Prototype of conversion function.
	 */
	private String getConvertFunction() {
		// The prototype is static, so convertM2I is visible only inside the generated .c file;
		// time-dependent blocks get an extra float_CoT ts argument.
		String name = 	"static uint8 convertM2I(const " + getMaskParamTypeName() + " *maskParam, " + getImpParamTypeName() + " *impParam";
		if (implementation.getDedicatedBlock().isTimeDependent()) {
			name += ", float_CoT ts)";
		}
		else {
			name += ")";
		}		
		return name;
	}
	
	/** Code for conversion.
	 * @param cw Codewriter
	 * @param pos Starting Position 
	 * @param isTimeDependent True if Block is time dependent
	 * @throws IOException 
	 */
	private void writeConvertCode(CodeWriter cw, int pos,boolean isTimeDependent) throws IOException {
		// The emitted lines assign block_ts, error and implParam without declaring them, so
		// callers must emit those declarations first (writeImplementationCode supplies implParam).
		if (isTimeDependent) {
			// Write code for calculation of sample time
			cw.writeLine("/** - Get Block Sample Time */", pos);						
			// The block sample time is the mask factor ts_fact times the model sample time, and it
			// is passed to convertM2I as ts.
			cw.writeLine("block_ts = maskParam->ts_fact * getModelSampleTime();", pos);
		}		
		cw.writeLine("/** - Convert mask parameters to implementation parameters */", pos);
		if (isTimeDependent) {
			cw.writeLine("error = convertM2I(maskParam, implParam, block_ts);",pos);
		}
		else {
			cw.writeLine("error = convertM2I(maskParam, implParam);",pos);
		}
	}
	
	/** Code for saving of implementation parameters.
	 * @param cw Codewriter
	 * @param pos Starting Position 
	 * @param noSaveBytes Number of bytes required for saving of implementation parameters
	 * @throws IOException 
	 */
	private void writeImplementationSaveCode(CodeWriter cw, int pos, int noSaveBytes) throws IOException 
	{
		cw.writeLine("/** - Prepare implementation parameters for save function */",pos);
		// Byte offset into the save data buffer; it advances once per emitted byte and, for the
		// types the switches accept, ends at the total noSaveBytes counts.
		int arrayIndex = 0;
		for (ImplementationParameter param : implementation.parameters) {
			if (param.isSaveable() && !param.isFlashArray()) {
				int position = pos;
				final int arraySize;				
				if (param.isArray()) {
					arraySize = param.getRamArraySize();
				}
				else {
					arraySize = 1;
				}
				// Scalars take one pass with arraySize 1; arrays take one pass per RAM element,
				// each indexed with [i].
				for (int i = 0; i < arraySize; i++) {
					String src;
					if (param.isArray()) {
						src = "implParam->"+param.getName()+"["+i+"]";
					} 
					else {
						src = "implParam->"+param.getName();
					}
					
					if (param.getDataType().isInteger()) {									
						String signCast;
						if (param.getDataType().isSigned()) {							 
							// Signed integers are cast to the unsigned type of the same width
							// before shifting, e.g. a 16-bit signed value gets "(uint16)".
							signCast = "(uint" + param.getDataType().getBitWidth() + ")";
						}
						else {
							signCast = "";
						}			
						switch (param.getDataType().getBitWidth()) {
						// A 1-bit value is stored as a whole byte, without masking.
						case 1:
							cw.writeLine(SAVEDATA_BUF_NAME+"["+(arrayIndex++)+"] = (uint8)"+src+";",position);
							break;
						case 8:
							cw.writeLine(SAVEDATA_BUF_NAME+"["+(arrayIndex++)+"] = (uint8)("+signCast+ src+" & 0xFFu);",position);
							break;
						case 16:
							cw.writeLine(SAVEDATA_BUF_NAME+"["+(arrayIndex++)+"] = (uint8)("+signCast+ src+" & 0xFFu);",position);
							cw.writeLine(SAVEDATA_BUF_NAME+"["+(arrayIndex++)+"] = (uint8)(("+signCast+ src+" >> 8) & 0xFFu);",position);
							break;
						case 32:
							cw.writeLine(SAVEDATA_BUF_NAME+"["+(arrayIndex++)+"] = (uint8)("+signCast+src+" & 0xFFu);",position);
							cw.writeLine(SAVEDATA_BUF_NAME+"["+(arrayIndex++)+"] = (uint8)(("+signCast+src+" >> 8) & 0xFFu);",position);
							cw.writeLine(SAVEDATA_BUF_NAME+"["+(arrayIndex++)+"] = (uint8)(("+signCast+src+" >> 16) & 0xFFu);",position);
							cw.writeLine(SAVEDATA_BUF_NAME+"["+(arrayIndex++)+"] = (uint8)(("+signCast+src+" >> 24) & 0xFFu);",position);
							break;
						case 64:
							cw.writeLine(SAVEDATA_BUF_NAME+"["+(arrayIndex++)+"] = (uint8)("+signCast+src+" & 0xFFu);",position);
							cw.writeLine(SAVEDATA_BUF_NAME+"["+(arrayIndex++)+"] = (uint8)(("+signCast+src+" >> 8) & 0xFFu);",position);
							cw.writeLine(SAVEDATA_BUF_NAME+"["+(arrayIndex++)+"] = (uint8)(("+signCast+src+" >> 16) & 0xFFu);",position);
							cw.writeLine(SAVEDATA_BUF_NAME+"["+(arrayIndex++)+"] = (uint8)(("+signCast+src+" >> 24) & 0xFFu);",position);
							cw.writeLine(SAVEDATA_BUF_NAME+"["+(arrayIndex++)+"] = (uint8)(("+signCast+src+" >> 32) & 0xFFu);",position);
							cw.writeLine(SAVEDATA_BUF_NAME+"["+(arrayIndex++)+"] = (uint8)(("+signCast+src+" >> 40) & 0xFFu);",position);
							cw.writeLine(SAVEDATA_BUF_NAME+"["+(arrayIndex++)+"] = (uint8)(("+signCast+src+" >> 48) & 0xFFu);",position);
							cw.writeLine(SAVEDATA_BUF_NAME+"["+(arrayIndex++)+"] = (uint8)(("+signCast+src+" >> 56) & 0xFFu);",position);
							break;
						default:
							throw  new IllegalStateException("Invalid integer data type!");
						}			
					}
					else { // Float data type
						// Floats are reinterpreted through a uint32 or uint64 pointer and split
						// into 4 or 8 bytes, low byte first; other widths throw.
						switch (param.getDataType().getBitWidth()) {
						case 32:									
							cw.writeLine(SAVEDATA_BUF_NAME+"["+(arrayIndex++)+"] = (uint8)((*(uint32*)&("+src+")) & 0xFFu);",position);
							cw.writeLine(SAVEDATA_BUF_NAME+"["+(arrayIndex++)+"] = (uint8)((*(uint32*)&("+src+") >> 8) & 0xFFu);",position);
							cw.writeLine(SAVEDATA_BUF_NAME+"["+(arrayIndex++)+"] = (uint8)((*(uint32*)&("+src+") >> 16) & 0xFFu);",position);
							cw.writeLine(SAVEDATA_BUF_NAME+"["+(arrayIndex++)+"] = (uint8)((*(uint32*)&("+src+") >> 24) & 0xFFu);",position);
							break;
						case 64:
							cw.writeLine(SAVEDATA_BUF_NAME+"["+(arrayIndex++)+"] = (uint8)((*(uint64*)&("+src+")) & 0xFFu);",position);
							cw.writeLine(SAVEDATA_BUF_NAME+"["+(arrayIndex++)+"] = (uint8)((*(uint64*)&("+src+") >> 8) & 0xFFu);",position);
							cw.writeLine(SAVEDATA_BUF_NAME+"["+(arrayIndex++)+"] = (uint8)((*(uint64*)&("+src+") >> 16) & 0xFFu);",position);
							cw.writeLine(SAVEDATA_BUF_NAME+"["+(arrayIndex++)+"] = (uint8)((*(uint64*)&("+src+") >> 24) & 0xFFu);",position);
							cw.writeLine(SAVEDATA_BUF_NAME+"["+(arrayIndex++)+"] = (uint8)((*(uint64*)&("+src+") >> 32) & 0xFFu);",position);
							cw.writeLine(SAVEDATA_BUF_NAME+"["+(arrayIndex++)+"] = (uint8)((*(uint64*)&("+src+") >> 40) & 0xFFu);",position);
							cw.writeLine(SAVEDATA_BUF_NAME+"["+(arrayIndex++)+"] = (uint8)((*(uint64*)&("+src+") >> 48) & 0xFFu);",position);
							cw.writeLine(SAVEDATA_BUF_NAME+"["+(arrayIndex++)+"] = (uint8)((*(uint64*)&("+src+") >> 56) & 0xFFu);",position);
							break;
						default:
							throw  new IllegalStateException("Invalid floating point data type!");	
						}
					}								
				}
			}
		}
		cw.writeNewLine();
		cw.writeLine("/** - Execute save function of block */",pos);
		// Calls the implementation's own <fullName>_Save with the filled buffer and noSaveBytes as
		// length, and its result becomes the function's return value.
		cw.writeLine("error = "+implementation.getFullName()+"_Save(block, "+SAVEDATA_BUF_NAME+", "+Integer.toString(noSaveBytes)+");",pos);										
	}
	
	/** Code for definition of Implementation parameter data structure pointer.	 
	 * @param cw Codewriter
	 * @param pos Starting Position
	 * @throws IOException 
	 */
	private void writeImplementationCode(CodeWriter cw, int pos) throws IOException {		
		// implParam points into ImplParamBuffer, so the conversion writes implementation
		// parameters into that shared storage rather than a local variable.
		cw.writeLine(getImpParamTypeName()+" *implParam = ("+getImpParamTypeName()+"*)"+IMPPARAM_BUF_NAME+";",pos);		
	}
	
	/** Writes code of initialization function.
	 * @param cw Code writer	 
	 * @param pos Starting Position
	 * @param noSaveBytes Number of bytes required for saving of implementation parameter
	 * @throws IOException
	 */
	private void writeInitFunction(CodeWriter cw, int pos, int noSaveBytes) throws IOException {
		cw.writeLine("/**", pos);								
		cw.writeLine(" * @brief Initializes Implementation parameters from Mask parameters.", pos);		
		cw.writeLine(" *", pos);
		cw.writeLine(" * @param[out] block Block", pos);
		cw.writeLine(" * @param[in] maskParam Mask parameters", pos);
		cw.writeLine(" *", pos);
		cw.writeLine(" * @return Error: zero on success, not zero in case of initialization error",pos);
		cw.writeLine(" */", pos);
		cw.writeLine("uint8 " + getInitFunctionName() + "(" + implementation.getFullName().toUpperCase() + " *block, const " + getMaskParamTypeName() + " *maskParam)", pos);
		cw.writeLine("{", pos);
		cw.writeLine("uint8 error = 0u;",pos+INDENT);
		// When called from writeFiles, hasSaveFunction is already true, so block_ts is declared
		// exactly when the block is time dependent, as writeConvertCode needs.
		if (implementation.getDedicatedBlock().isTimeDependent() && implementation.hasSaveFunction()) {
			cw.writeLine("float_CoT block_ts;",pos+INDENT);
		}
		cw.writeNewLine();
		writeImplementationCode(cw,pos+INDENT);
		cw.writeNewLine();				
		writeConvertCode(cw, pos+INDENT,implementation.getDedicatedBlock().isTimeDependent());
		// Returns early on a conversion error, so the block's save function never sees
		// half-converted parameters.
		cw.writeLine("if (error != 0u)",pos+INDENT);
		cw.writeLine("{",pos+INDENT);
		cw.writeLine("return (error);",pos+2*INDENT);
		cw.writeLine("}",pos+INDENT);
		cw.writeNewLine();		
		writeImplementationSaveCode(cw,pos+INDENT,noSaveBytes);
		cw.writeNewLine();
	   cw.writeLine("return (error);",pos+INDENT);
		cw.writeLine("}", pos);
	}
	
	/** Writes code of backup function.
	 * @param cw Code writer
	 * @param pos Starting Position
	 * @throws IOException
	 */
	private void writeBackupFunction(CodeWriter cw, int pos) throws IOException {
		cw.writeLine("/**", pos);								
		cw.writeLine(" * @brief Backups current Mask parameters into global Mask parameter backup array.", pos);		
		cw.writeLine(" *", pos);
		cw.writeLine(" * @param[in] maskParam Mask parameters", pos);
		cw.writeLine(" *", pos);
		cw.writeLine(" * @return Nothing",pos);
		cw.writeLine(" */", pos);
		cw.writeLine("void "+getBackupFunctionName()+"("+getMaskParamTypeName()+"* maskParam)", pos);
		cw.writeLine("{",pos);		
		// Copies sizeof(*maskParam) bytes into MaskParamBuffer, which must be at least that large;
		// restore copies the same bytes back.
		cw.writeLine("memcpy("+MASKPARAM_BUF_NAME+", maskParam, sizeof(*maskParam));", pos+INDENT);
		cw.writeLine("}",pos);
	}
	
	/** Writes code of restore function.
	 * @param cw Code writer
	 * @param pos Starting Position
	 * @throws IOException
	 */
	private void writeRestoreFunction(CodeWriter cw, int pos) throws IOException {
		cw.writeLine("/**", pos);								
		cw.writeLine(" * @brief Restores Mask parameters from global Mask parameter backup array.", pos);		
		cw.writeLine(" *", pos);
		cw.writeLine(" * @param[out] maskParam Mask parameters", pos);
		cw.writeLine(" *", pos);
		cw.writeLine(" * @return Nothing",pos);
		cw.writeLine(" */", pos);
		cw.writeLine("void "+getRestoreFunctionName()+"("+getMaskParamTypeName()+"* maskParam)", pos);	
		cw.writeLine("{",pos);		
		cw.writeLine("memcpy(maskParam, "+MASKPARAM_BUF_NAME+", sizeof(*maskParam));", pos+INDENT);
		cw.writeLine("}", pos);		
	}
	
	/** Writes code of public Conversion function.
	 * @param cw Code writer
	 * @param pos Starting Position 
	 * @param block Concerning block
	 * @param noSaveBytes Number of bytes required for saving of implementation parameter	
	 * @throws IOException 
	 */
	private void writePublicConvertFunction(CodeWriter cw, int pos, Block block,int noSaveBytes) throws IOException {
		cw.writeLine("/**", pos);								
		cw.writeLine(" * @brief Converts Mask parameters into Implementation parameters and executes Block Save function.", pos);		
		cw.writeLine(" *", pos);
		cw.writeLine(" * @param[out] block Block Implementation", pos);
		cw.writeLine(" * @param[in] maskParam Mask Parameters", pos);
		cw.writeLine(" *", pos);
		cw.writeLine(" * @return 0 if successful, greater than 0 if conversion failed",pos);
		cw.writeLine(" */", pos);
		cw.writeLine("uint8 " + getConversionFunctionName() + "("+implementation.getFullName().toUpperCase() + " *block, " + getMaskParamTypeName() +" *maskParam)",pos);								
		cw.writeLine("{",pos);
		cw.writeLine("uint8 error;",pos+INDENT);
			
		// block_ts is declared only for time-dependent blocks, matching the assignment
		// writeConvertCode emits in that case.
		if (block.isTimeDependent()) {
			cw.writeLine("float_CoT block_ts;",pos+INDENT);
		}
		writeImplementationCode(cw,pos+INDENT);			
		cw.writeNewLine();				
		writeConvertCode(cw, pos+INDENT,block.isTimeDependent());
		// Same sequence as the init function: pointer setup, conversion, early return on error,
		// then serialization and the block save call.
		cw.writeLine("if (error != 0u)",pos+INDENT);
		cw.writeLine("{",pos+INDENT);
		cw.writeLine("return (error);",pos+2*INDENT);
		cw.writeLine("}",pos+INDENT);
		cw.writeNewLine();			
		writeImplementationSaveCode(cw,pos+INDENT,noSaveBytes);
		cw.writeNewLine();
		
		cw.writeLine("return (error);",pos+INDENT);
		cw.writeLine("}", pos);				
	}
}
