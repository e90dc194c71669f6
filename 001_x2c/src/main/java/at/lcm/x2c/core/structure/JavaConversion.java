package at.lcm.x2c.core.structure;

import at.lcm.bu21.general.dtypes.TData;
import at.lcm.bu21.general.dtypes.TNumeric;
import at.lcm.x2c.utils.LibraryUtils;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.net.URLClassLoader;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.XMLStreamWriter;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Conversion that generates the Java conversion function source of an
 * implementation and loads the compiled conversion function to run it.
 *
 */
public class JavaConversion implements Conversion {
  
  /**
   * Ties the name and description fields plus the conversion-function methods below to the
   * implementation passed in.
   */
  private static final long serialVersionUID = 1L;
  private static final Logger logger = LogManager.getLogger();

  private static final int LINE_START_POS = 0;
  private static final int LINE_END_POS = 120;
  private static final int INDENT = 4;
  /**
   * Indent steps are multiples of INDENT: TAB_1 is column 4, TAB_2 column 8 and TAB_3 column 12,
   * all inside the 0 to 120 column range handed to CodeWriter.
   */
  private static final int TAB_0 = 0 * INDENT;
  private static final int TAB_1 = 1 * INDENT;
  private static final int TAB_2 = 2 * INDENT;
  private static final int TAB_3 = 3 * INDENT;
  
  private Implementation implementation; 
  
  private static final String maskParamGetName;     // Method name of MaskParameter get function
  private static final String mask2impName;
  private static final String imp2maskName;
  private static final String impParamDataGetName;  // Method name of ImplementationParameterData get function
  private static final String impParamDataSetMethodName;
  private static final String maskTypeGetName;
  
  /**
   * Static initializer
   */
  static {
    // Read some method names to ensure consistency
    //
    try {
      // Method names are read by reflection so the generated source calls exactly the methods
      // JavaConversionFunction and MaskParameter declare. A renamed method makes this class fail
      // to initialize, rather than producing source that does not compile.
      maskParamGetName = JavaConversionFunction.class
          .getDeclaredMethod("getMaskParameter", String.class).getName();
      maskTypeGetName = MaskParameter.class
          .getMethod("getMaskDataType").getName();
      
      mask2impName = JavaConversionFunction.class
          .getMethod("convertMaskToImplementation").getName();
      imp2maskName = JavaConversionFunction.class
          .getMethod("convertImplementationToMask").getName();
      
      // getDeclaredMethod also finds non-public methods, but only ones declared on
      // JavaConversionFunction itself. getMethod, used above, finds public methods, inherited ones
      // included.
      impParamDataGetName = JavaConversionFunction.class
          .getDeclaredMethod("getImplementationParameterData", String.class)
          .getName();
      impParamDataSetMethodName = JavaConversionFunction.class
          .getDeclaredMethod("setImplementationParameterData", String.class, TNumeric.class)
          .getName();
    } catch (NoSuchMethodException e) {
      // Static initializers cannot throw checked exceptions, so the lookup failure is rethrown
      // unchecked and the class cannot be used at all.
      throw new IllegalStateException(logger.throwing(e));
    }
  }

  /**
   * Class constructor with parent implementation instance
   * 
   * @param implementation
   */
  public JavaConversion(Implementation implementation) {
    this.implementation = implementation;
  }

  /**
   * Writes the conversion files to disk.
   */
  @Override
  public void writeFiles(File libraryRootPath) throws Exception {
    logger.entry();

    // Get dedicated block
    //
    Block actBlock = implementation.getDedicatedBlock();
    // The library name, the namespace, the license and the block name used in class names all come
    // from this block, so nothing is written without it.
    if (actBlock == null) {
      throw new Exception("No valid block reference found");
    }

    // Create the directory which contains the java project
    //
    File convDirFile = LibraryUtils
        .getConversionJavaDirectory(actBlock.getLibraryName(),
            libraryRootPath.getCanonicalPath());
    // Create the src directory (will contain the source files)
    //
    String sourceDirPath = new File(convDirFile + "src", File.separator).toString();
    // Add pre name space as directory structure
    //
    String javaPreNameSpace = actBlock.getPreNameSpace();
    // Dots in the pre name space become directories, so "a.b" adds "a/b/". This must agree with
    // the package line written below.
    sourceDirPath = sourceDirPath.concat(javaPreNameSpace.replace(".", File.separator) + File.separator);
    // Finally add library name to directory path
    //
    sourceDirPath = sourceDirPath.concat("library" + File.separator
        + actBlock.getLibraryName().toLowerCase() + File.separator);
    
    // Complete directory path is ready, write files into it.
    //
    File sourceDirFile = new File(sourceDirPath);
    sourceDirFile.mkdirs();

    // Create code writer instance
    //
    File file = new File(sourceDirFile, getFileName());
    CodeWriter cw = new CodeWriter(file.getAbsolutePath(), LINE_START_POS, LINE_END_POS, "//", "");
    
    
    // Write license and description
    //
    cw.writeHeader(actBlock.license, CodeWriter.ProgrammingLanguage.JAVA);
    
    // Write package name
    //
    cw.writeNewLine();
    // Must be the same package that getConversion builds, or the class cannot be found by name.
    // Example: pre name space "a.b" and library "Foo" give package a.b.library.foo.
    cw.writeLine("package " + actBlock.getPreNameSpace()
        + ".library." + actBlock.getLibraryName().toLowerCase() + ";", TAB_0);
    
    // Write import statements
    //
    cw.writeNewLine();
    // Wildcard imports let the generated code use TNumeric, TString and the mask types without
    // qualifying them.
    cw.writeLine("import " + JavaConversionFunction.class.getPackage().getName()
        + ".*;", TAB_0);
    cw.writeLine("import " + TData.class.getPackage().getName()
        + ".*;", TAB_0);
    cw.writeNewLine();
    cw.writeUserCodeSection("Imports", "");
    
    // Write top-level class definition
    //
    cw.writeNewLine();
    // Variables are declared for every parameter whether or not the user code reads them, hence
    // the suppression.
    cw.writeLine("@SuppressWarnings(\"unused\")", TAB_0);
    cw.writeLine("public class " + getClassName() + " extends "
        + JavaConversionFunction.class.getSimpleName() + " {", TAB_0);
    cw.writeLine("private static final long serialVersionUID = 1L;", TAB_1);
    
    // <================ Write mask-to-implementation code
    //
    cw.writeNewLine();
    cw.writeLine("@Override", TAB_1);
    cw.writeLine("public void " + mask2impName + "() throws "
        + Exception.class.getSimpleName() + " {", TAB_1);
    cw.writeNewLine();
    
    // Get mask parameters and create variables to access value and data
    //
    String[] maskParamNames = actBlock.getMask().getMaskParameterNames();
    // Each generated method declares its own copy of these variables, so the same loops are
    // repeated for the reverse direction.
    for (String maskParamName : maskParamNames) {
      MaskParameter maskParam = actBlock.getMask().getMaskParameter(maskParamName);
      writeMaskParameterVariables(cw, maskParam);
    }
    
    // Get implementation parameters and create variables to access value
    //
    cw.writeNewLine();
    for (ImplementationParameter impParam : implementation.getParameters()) {
      writeImplementationParameterVariables(cw, impParam);
    }

    // Write user code section (mask-to-implementation function)
    //
    cw.setPositions(TAB_0, LINE_END_POS);
    cw.writeNewLine();
    // Until the user fills this section in, the generated method throws and names the block, the
    // implementation and the library.
    cw.writeUserCodeSection("ConvMaskToImplementation",
            "throw new Exception(\"Mask-to-Implementation conversion not "
                + "implemented for Block '" + actBlock.getName()
                + "', Implementation '" + implementation.getName()
                + "' in Library '" + actBlock.getLibraryName() + "'\");", "ConvFnc");

    // Write code for mask-to-implementation handling
    //
    for (ImplementationParameter impParam : implementation.getParameters()) {
      // These calls come after the user code, so whatever the user code left in each <name>CtrVal
      // is stored. Example for parameter Gain: this.setImplementationParameterData("Gain",
      // GainCtrVal);
      cw.writeLine("this." + impParamDataSetMethodName + "(\""
          + impParam.getName() + "\", "
          + getImpValueName(impParam) + ");", TAB_2);
    }

    // Finish function
    //
    cw.writeLine("}", TAB_1);
    
    // <================ Write implementation-to-mask code
    // 
    cw.writeNewLine();
    cw.writeLine("@Override", TAB_1);
    cw.writeLine("public void " + imp2maskName + "() throws "
        + Exception.class.getSimpleName() + " {", TAB_1);
    cw.writeNewLine();
    
    // Get mask parameters and create variables to access value and data
    //
    for (String maskParamName : maskParamNames) {
      MaskParameter maskParam = actBlock.getMask().getMaskParameter(maskParamName);
      writeMaskParameterVariables(cw, maskParam);
    }
    
    // Get implementation parameters and create variables to access value
    //
    cw.writeNewLine();
    for (ImplementationParameter impParam : implementation.getParameters()) {
      writeImplementationParameterVariables(cw, impParam);
    }
    
    // Write user code section (implementation-to-mask function)
    //
    cw.setPositions(TAB_0, LINE_END_POS);
    cw.writeNewLine();
    cw.writeUserCodeSection("ConvImplementationToMask",
            "throw new Exception(\"Implementation-to-Mask conversion not "
                + "implemented for Block '" + actBlock.getName()
                + "', Implementation '" + implementation.getName()
                + "' in Library '" + actBlock.getLibraryName() + "'\");", "RevFnc");

    // Write mask parameter values back into the system
    //
    for (String maskParamName : maskParamNames) {
      MaskParameter maskParam = actBlock.getMask().getMaskParameter(maskParamName);
      
      // indexOf returns -1 when there is no dot, so the substring then keeps the whole simple
      // name, e.g. "MaskDouble".
      String type = maskParam.getMaskDataType().getClass().getSimpleName();
      type = type.substring(type.indexOf(".") + 1);
      
      // Only MaskDouble and MaskComboBox values are written back to the mask. Parameters of any
      // other type are not touched by the reverse conversion.
      if (type.equals(MaskDouble.class.getSimpleName())) {
        cw.writeLine("this." + maskParamGetName + "(\""
            + maskParam.getName() + "\").setValue("
            + getMaskDataVarName(maskParam) + ".toFullString());", TAB_2);
  
      } else if (type.equals(MaskComboBox.class.getSimpleName())) {
        cw.writeLine("this." + maskParamGetName + "(\""
            + maskParam.getName() + "\").setValue("
            + getMaskDataVarName(maskParam) + ".getString());", TAB_2);
  
      }
    }
    
    // Finish function
    //
    cw.writeLine("}", TAB_1);
    
    // Finish file: close code writer instance
    //
    cw.writeLine("}", TAB_0);
    cw.close();
    
    logger.exit();
  }

  /**
   * Each call builds a fresh function instance through getConversion, so no state carries over
   * between calls.
   */
  @Override
  public void convertMaskToImplementation() throws Exception {
    logger.entry();
    getConversion().convertMaskToImplementation();
    logger.exit();
  }

  @Override
  public void convertImplementationToMask() throws Exception {
    logger.entry();
    getConversion().convertImplementationToMask();
    logger.exit();
  }
  
  /**
   * Tries to create an instance of the conversion function class. If the class
   * is not on the class path, it is loaded from the library's compiled classes
   * or conversion jar file.
   * 
   * @return Fully defined instance of JavaConversionFunction
   * @throws Exception
   */
  private JavaConversionFunction getConversion() throws Exception {

    JavaConversionFunction conversion = null;
    Block block = implementation.getDedicatedBlock();
    // Must match the package line that writeFiles generates, including the lower-cased library
    // name.
    String pkg = block.getPreNameSpace()
        + ".library." + block.getLibraryName().toLowerCase() + ".";
    String className = getClassName();

    // Only ClassNotFoundException falls back to loading from disk. Instantiation or access errors
    // propagate to the caller.
    try {
      // directly try to create instance
      conversion = 
          (JavaConversionFunction) Class.forName(pkg + className).newInstance();

    } catch (ClassNotFoundException cnfex) {

      // Deduces conversion java directory from path of the block file
      // or of the current model file
      //
      File javaDir = null;
      // The block file is expected one folder below the library folder, so the Java directory is
      // ../Conversion/Java relative to it.
      if (block.xmlFile != null) {
        javaDir = new File(
            block.xmlFile.getParentFile() + File.separator + ".."
            + File.separator + "Conversion" + File.separator + "Java"
            + File.separator);
        
      } else if ((block.getModel() == null) || (block.getModel().getXmlFile() == null)) {        
        throw cnfex;

      } else {
        // Without a block file, the path is resolved from the model file as
        // ../Library/<library>/Conversion/Java.
        javaDir = new File(
            block.getModel().getXmlFile().getParentFile() + File.separator + ".."
            + File.separator + "Library" + File.separator + block.getLibraryName()
            + File.separator + "Conversion" + File.separator + "Java"
            + File.separator);
      }
      
      File jarFile = new File(javaDir, block.libraryName + ".jar");
      File binDir = new File(javaDir, "bin");
      URL url;

      // Compiled classes in bin take precedence over the jar. If neither exists, the original
      // ClassNotFoundException is rethrown.
      if (binDir.exists()) {
        url = binDir.toURI().toURL();

      } else if (jarFile.exists()) {
        url = jarFile.toURI().toURL();
        
      } else {
        throw cnfex;
      }

      // A new loader is created on every call. Its parent is the system class loader, which must
      // supply the same JavaConversionFunction class for the cast to succeed.
      URLClassLoader urlCL = new URLClassLoader(new URL[] {url});
      conversion = (JavaConversionFunction)
          urlCL.loadClass(pkg + className).newInstance();
    }

    // Assign block reference and return instance
    //
    conversion.setDedicatedBlock(block);

    return conversion;
  }


  /**
   * Nothing is stored in XML; the whole conversion is derived from the implementation and its
   * block.
   */
  @Override
  public void writeToXml(XMLStreamWriter writer) throws XMLStreamException {
  }

  @Override
  public void readFromXml(XMLStreamReader reader) throws XMLStreamException {
  }

  @Override
  public ConversionType getType() {
    return ConversionType.Java;
  }


  /**
   * Returns the implementation-specific class name.
   * 
   * @return Class name of this specific implementation.
   */
  private String getClassName() {
    // Block and implementation names become part of a Java identifier, e.g. block Filter with
    // implementation Fast gives ConvFnc_Filter_Fast.
    String name = "ConvFnc_"
        + implementation.getDedicatedBlock().getName() + "_"
        + implementation.getName();
    return name;
  }
  
  /**
   * Returns the implementation-specific file name (e.g.
   * {@code ConvFnc_BlockName_ImpName.java})
   * 
   * @return File name of this specific implementation.
   */
  private String getFileName() {
    String name = getClassName() + ".java";
    return name;
  }
  
  /**
   * Returns variable name for mask parameter data instance. These instances
   * can be used within conversion methods for mask-to-implementation or
   * implementation-to-mask conversion.
   * 
   * @param maskParam Mask parameter instance.
   * @return Java variable name
   */
  private static String getMaskDataVarName(MaskParameter maskParam) {
    // The suffixes MaskData, MaskVal and CtrVal keep the generated variable names of one parameter
    // distinct from each other.
    String varName = maskParam.getName() + "MaskData";
    return varName;
  }
  
  /**
   * Returns variable name for mask parameter value instance. These instances
   * can be used within conversion methods for mask-to-implementation or
   * implementation-to-mask conversion.
   * 
   * @param maskParam Mask parameter instance.
   * @return Java variable name
   */
  private static String getMaskDataValueName(MaskParameter maskParam) {
    String varName = maskParam.getName() + "MaskVal";
    return varName;
  }

  /**
   * Returns variable name for implementation parameter control instance. These
   * instances can be used within conversion methods for mask-to-implementation
   * or implementation-to-mask conversion.
   * 
   * @param impParam Implementation parameter instance.
   * @return Java variable name
   */
  private static String getImpValueName(ImplementationParameter impParam) {
    String varName = impParam.getName() + "CtrVal";
    return varName;
  }
  
  /**
   * Writes data references of the passed mask parameter. This includes a data
   * reference to the mask parameter's value as well as a reference to the
   * whole data.
   * 
   * @param cw Manipulated CodeWriter
   * @throws IOException
   */
  private void writeMaskParameterVariables(CodeWriter cw, MaskParameter maskParam)
      throws IOException {
    cw.setPositions(TAB_2, LINE_END_POS);
    cw.writeCommentLine("Mask Parameter: " + maskParam.getName(), TAB_2);
    
    // Copy of value with actual parameter type
    String type = maskParam.getMaskDataType().getClass().getSimpleName();
    type = type.substring(type.indexOf(".") + 1);
    // Example for a MaskDouble parameter Gain: MaskDouble GainMaskVal =
    // (MaskDouble)this.getMaskParameter("Gain").getMaskDataType();
    cw.writeLine(type + " " + getMaskDataValueName(maskParam) + " = ", TAB_2);
    cw.writeLine("(" + type + ")this."
        + maskParamGetName + "(\"" + maskParam.getName() + "\")."
        + maskTypeGetName + "();", TAB_3);
    
    // Handle the different types of mask parameters individually
    //  -> typecast data if type to common type
    //
    if (type.equals(MaskDouble.class.getSimpleName())) {
      // The cast must match the type the mask data holds: TNumeric for MaskDouble and TString for
      // MaskComboBox. Other types get only the MaskVal variable.
      cw.writeLine("TNumeric " + getMaskDataVarName(maskParam) + " = ", TAB_2);
      cw.writeLine("(TNumeric)" + getMaskDataValueName(maskParam) + ".getData();", TAB_3);
      
    } else if (type.equals(MaskComboBox.class.getSimpleName())) {
      cw.writeLine("TString " + getMaskDataVarName(maskParam) + " = ", TAB_2);
      cw.writeLine("(TString)" + getMaskDataValueName(maskParam) + ".getData();", TAB_3);
    }
  }
  
  /**
   * Writes data references of the passed implementation parameter. This
   * include a data reference to access the value of the implementation parameter.
   * 
   * @param cw Manipulated CodeWriter
   * @param impParam Implementation parameter to access
   * @throws IOException
   */
  private static void writeImplementationParameterVariables(CodeWriter cw,
      ImplementationParameter impParam) throws IOException {
    cw.setPositions(TAB_2, LINE_END_POS);
    cw.writeCommentLine("Implementation Parameter: " + impParam.getName(), TAB_2);
    // Example: TNumeric GainCtrVal = this.getImplementationParameterData("Gain");
    cw.writeLine("TNumeric " + getImpValueName(impParam) + " = this."
        + impParamDataGetName + "(\"" + impParam.getName()  + "\");", TAB_2);
  }

}
