package at.lcm.x2c.external.br;

import at.lcm.bu21.general.utils.FileUtils;
import at.lcm.x2c.core.structure.CodeWriter;
import at.lcm.x2c.core.structure.IoBlock;
import at.lcm.x2c.core.structure.Model;
import at.lcm.x2c.core.structure.ModelUtils;

import java.io.File;
import java.io.IOException;
import java.util.Comparator;
import java.util.Set;
import java.util.TreeSet;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.ProcessingInstruction;

/**
 * Utility class which handles generation of the X2C Library
 */
class LibraryWriter {
    //region Class members
	
    static final String LIB_NAME = "x2c_Lib";
    static final String MODEL_PKG_NAME = "Model";
    static final String FNC_BLOCK_MODEL_IMPL_NAME = "x2c_Model";
    /**
     * Path of the X2C Library
     */
    private final File root;
    /**
     * Path of the library
     */
    private final File libRoot;
    /**
     * Indicates if the X2C Library is used or not in the solution
     */
    private final boolean useLibrary;
    /**
     * File of the software configuration
     */
    private final File swConfig;
    /**
     * Indicates if the X2C Scope is used or not
     */
    private final boolean useScope;
	/**
	 * The scope size
	 */
	private final int scopeSize;
    //endregion 
    
    /**
     * Initialization
     * @param libRoot Path of the library
     * @param swConfig File of the software configuration
     * @param useLibrary Indicates if the X2C Library is used or not in the solution
     * @param useScope X2C Scope is enabled 
     * @param scopeSize Scope size
     */
    LibraryWriter(File libRoot, File swConfig, boolean useLibrary, boolean useScope, int scopeSize) {
        this.libRoot = libRoot;
        this.swConfig = swConfig;
        // All generated library content lives in this subdirectory of libRoot. Deleting it when
        // the library is disabled never touches libRoot itself.
        this.root = new File(libRoot, LIB_NAME);         
        this.useLibrary = useLibrary;
        this.useScope = useScope;
		this.scopeSize = scopeSize;
    }
    
    /**
     * Creates the directory and XML file for the X2C Core library
     * @throws IOException
     * @throws Exception 
     */
    private void writeCore() throws IOException, Exception {
        File coreDir = new File(this.root, "Core");
        coreDir.mkdirs(); //create all parent directories of the directory as well
        File pkgFile = new File(coreDir, "Package.pkg");
        
        //create XML file
        DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
        DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
        Document doc = dBuilder.newDocument();
        ProcessingInstruction pi = doc.createProcessingInstruction("AutomationStudio", "Version=4.4.4.112");
        doc.appendChild(pi);
        
        //write Package root
        Element root = doc.createElementNS("http://br-automation.co.at/AS/Package", "Package");
        doc.appendChild(root);
        Element objects;
        Element object;
        
        //write Objects of Package
        objects = doc.createElement("Objects");
        root.appendChild(objects);
        
        //Add C-files and header-files of core, sort with comparator
        Set<File> files = new TreeSet<File>(new Comparator<File>() {
        	@Override
            public int compare(File o1, File o2)
            {
                return o1.getName().compareTo(o2.getName());
            }
        });
        // Sources are added before headers, so a source wins over a header of identical name.
        files.addAll(ApplicationWriter.getCoreSources());
        files.addAll(ApplicationWriter.getCoreHeaders());
        
        for (File file : files) {
            // Only the file name is kept, so the Core directory is flat whatever the source
            // layout.
            Utils.copySmart(file, new File(coreDir, file.getName()));               
            object = doc.createElement("Object");
            object.setAttribute("Type", "File");
            object.setTextContent(file.getName());
            objects.appendChild(object);
        }
        
        Utils.writeXmlFile(doc, pkgFile);
    }
    
    /**
     * Write the directory with the needed model blocks and its XML file
     * @param model The model
     * @throws IOException
     * @throws Exception 
     */
    private void writeBlocks(Model model) throws IOException, Exception {
        File blocksDir = new File(this.root, "Blocks");
        blocksDir.mkdirs();                
        Utils.writeUsedBlocksPackage(blocksDir, model);
    }
    
    /**
     * Creates the directory and XML file for the X2C Model
     * @param mdlPath Path of the model
     * @throws IOException
     * @throws Exception 
     */
    private void writeModel(File mdlPath) throws IOException, Exception {        
        File modelDir = new File(this.root, MODEL_PKG_NAME);         
        modelDir.mkdirs();
        Utils.copyGeneratedFiles(mdlPath, modelDir);
        File pkgFile = new File(modelDir, "Package.pkg");
        
        //create XML File
        DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
        DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
        Document doc = dBuilder.newDocument();
        ProcessingInstruction pi = doc.createProcessingInstruction("AutomationStudio", "Version=4.4.4.112");
        doc.appendChild(pi);
        
        //write Package root
        Element root = doc.createElementNS("http://br-automation.co.at/AS/Package", "Package");
        doc.appendChild(root);
        
        //write Objects of Package
        Element  objects = doc.createElement("Objects");
        root.appendChild(objects);        
       
        // The names are fixed rather than taken from what copyGeneratedFiles wrote. The TreeSet
        // orders them as FlashTable.c, FlashTable.h, RamTable.c, RamTable.h, X2C.c, X2C.h.
        Set<String> names = new TreeSet<>();
        names.add("X2C.c");
        names.add("X2C.h");
        names.add("RamTable.c");
        names.add("RamTable.h");
        names.add("FlashTable.c");
        names.add("FlashTable.h");
        
        for (String name : names) {
            Element object = doc.createElement("Object");
            object.setAttribute("Type", "File");
            object.setTextContent(name);
            objects.appendChild(object);
        }       
        
        Utils.writeXmlFile(doc, pkgFile);
    }
    
    /**
     * Writes the X2C Library files
     * @param model X2C Model
     * @param mdlPath Path of the model
     * @throws IOException
     * @throws Exception 
     */
    void writeFiles(Model model, File mdlPath) throws IOException, Exception {
        // Both updates run whether or not the library is used, so disabling it also removes its
        // project and software configuration entries.
        updateLibraryPackage();
        updateSoftwareConfigurationFile();
        if (this.useLibrary) {
            writeLibraryConfig(model); //do this first because it creates the root directory
            // These files are written into root, which writeLibraryConfig has just created.
            writeTypesFile();
            writeConstantsFile();
            writeFunctionFile(model);
            writeModelFile(model);
            writeCore();
            writeBlocks(model);
            writeModel(mdlPath);
        } else {
            // After this only the package and configuration entries above reflect the disabled
            // state.
            FileUtils.delete(this.root); //Delete root directory if is not used anymore
        }
    }
    
    /**
     * Create the X2C Library type file which defines the X2C Mode type
     * @throws IOException 
     */
    private void writeTypesFile() throws IOException {
        File cache = File.createTempFile("Types", ".typ"); //create temporary file
        CodeWriter cw = new CodeWriter(cache, 0, 120, "(*", "*)", false); //open temporary file
        cw.writeLine(""); //write a new blank line
        cw.writeLine("TYPE");
        // The enum members INIT and UPDATE must keep these names, because the generated C code
        // compares mode against them.
        cw.writeLine("x2c_tMode :", 4);
        cw.setLineStartPosition(8);
        cw.writeLine("(");
        cw.writeLine("INIT,");
        cw.writeLine("UPDATE");
        cw.writeLine(");");
        cw.writeLine("END_TYPE");
        cw.close(); //close temporary file
        Utils.copySmart(cache, new File(this.root, "Types.typ")); //copy temporary file to library directory and override if exists
        cache.deleteOnExit(); //delete temporary file on exit
    }

    /**
     * Create the X2C Library constants file
     * @throws IOException 
     */
    private void writeConstantsFile() throws IOException {
        File cache = File.createTempFile("Constants", ".var"); //create temporary file
        CodeWriter cw = new CodeWriter(cache, 0, 120, "(*", "*)", false); //open temporary file
        cw.writeLine("VAR CONSTANT");
        cw.writeLine("");
        cw.writeLine("END_VAR");
        cw.close(); //close temporary file
        Utils.copySmart(cache, new File(this.root, "Constants.var")); //copy temporary file to library directory and override if exists
        cache.deleteOnExit(); //delete temporary file on exit
    }

    /**
     * Create the X2C Library Function file with X2C model function block and variable table address in it
     * @param model The model
     * @throws IOException 
     */
    private void writeFunctionFile(Model model) throws IOException {
        File cache = File.createTempFile("LibraryWriter.LIB_NAME", ".fun"); //create temporary file
        CodeWriter cw = new CodeWriter(cache, 0, 120, "(*", "*)", false); //open temporary file
        cw.writeLine(""); //write a blank line
        
        //Write function block name
        cw.write("FUNCTION_BLOCK " + FNC_BLOCK_MODEL_IMPL_NAME + " (*Implementation of X2C Model*) ");
        
        //Add function block grouping to automation studio = User
        cw.writeLine("(*$GROUP=User,$CAT=User,$GROUPICON=User.png,$CATICON=User.png*)"); 
        
        //Write input for X2C mode and model Inports
        cw.writeLine("VAR_INPUT", 4);
        cw.setLineStartPosition(8);
        // The name mode is read as inst->mode in the generated model C file.
        cw.writeLine("mode : x2c_tMode; (*Operation mode of X2C Block: INIT or UPDATE*)");
        for (IoBlock inport : model.getInports()) {
            // These variable names must match the ones writeModelFile uses for inst->..., since
            // both come from getAutomationStudioVariableName.
            cw.writeLine(Utils.getAutomationStudioVariableName(inport) + " : " + inport.getDataType().getIECName() + ";");
        }
        cw.setLineStartPosition(4);
        cw.writeLine("END_VAR");

        //Write function block output, which are model Outports
        cw.writeLine("VAR_OUTPUT");
        cw.setLineStartPosition(8);
        for (IoBlock outport : model.getOutports()) {
            cw.writeLine(Utils.getAutomationStudioVariableName(outport) + " : " + outport.getDataType().getIECName() + ";");
        }
        cw.setLineStartPosition(4);
        cw.writeLine("END_VAR");
        
        //Write main variable table output
        cw.writeLine("VAR");
        // UDINT is a 32-bit unsigned integer. The C code stores the TableStruct address in it via
        // a cast to UDINT, and the name tableStruct must match inst->tableStruct.
        cw.write("tableStruct : UDINT := 0;", 8);
	    cw.write(" ");
        cw.writeLine("(*This variable has to be assigned to the global variable x2c_TableStruct*)");
        cw.writeLine("END_VAR");
        
        cw.setLineStartPosition(0);
        cw.writeLine("END_FUNCTION_BLOCK");
        cw.close(); //close temporary file
        Utils.copySmart(cache, new File(this.root, LIB_NAME + ".fun")); //copy temporary file to library directory and override if exists
        cache.deleteOnExit(); //delete temporary file on exit
    }

    /**
     * Create the X2C Library Model file which implement the forwarding of function block IO to the X2C model
     * @throws IOException 
     */
    private void writeModelFile(Model model) throws IOException {
        String varName = "inst";   
        File cache = File.createTempFile(FNC_BLOCK_MODEL_IMPL_NAME, ".c"); //create temporary file
        CodeWriter cw = new CodeWriter(cache, 0, 120, "/*", "*/", false); //open temporary file
        cw.writeGeneratedDoxygenHeader("Function block implementation of the X2C Model", null, false);
		cw.writeGeneratedHeader(model, false); 
        
        //Write code
        cw.writeLine("#include <bur/plctypes.h>");
        // The includes sit inside an extern "C" block so a C++ build links their declarations with
        // C linkage.
        cw.writeLine("#ifdef __cplusplus");
        cw.writeLine("extern \"C\" {");
        cw.writeLine("#endif");
            cw.writeLine("#include \"" + LIB_NAME + ".h\""); //Type and model function block definition of X2C Library
            cw.writeLine("#include <TableStruct.h>"); //Type of table struct
            cw.writeLine("#include <X2C.h>"); //X2C API header for Core C-Files
    
        cw.writeLine("#ifdef __cplusplus");
        cw.writeLine("}");
        cw.writeLine("#endif");
        cw.writeNewLine();
        
        //Write flag and instance of the table struct
        cw.writeCommentLine("flag indicates if initialization was done", 0);
        // isInit is a file-level global, so it is shared by every instance of the function block.
        // Initialization therefore happens once, and only the instance that performs that first
        // INIT gets tableStruct assigned.
        cw.writeLine("unsigned short int isInit = 0;"); //Global variable to indicate if X2C was initialized or not
        cw.writeNewLine();
        // TheTableStruct provides the storage. TableStruct is pointed at it during INIT and then
        // exported through the function block.
        cw.writeLine("volatile tTableStruct TheTableStruct;");
        cw.writeLine("volatile tTableStruct* TableStruct;");
        
        cw.writeNewLine();
        cw.writeCommentLine("Model implementation", 0);
        cw.writeLine("void x2c_Model(struct x2c_Model* " + varName + ")");
        cw.writeLine("{");
        
        //Write INIT and UPDATE operation mode
        cw.writeCommentLine("check mode and initialization state of model", 4);
        // INIT after initialization does nothing, and UPDATE before initialization does nothing
        // either.
        cw.writeLine("if(" + varName + "->mode == INIT && isInit == 0)", 4);
        cw.writeLine("{", 4);
        cw.setLineStartPosition(8);
        cw.writeCommentLine("only called if not initialized before", 8);
        // The pointer must be set before initTableStruct() and X2C_Init() run.
        cw.writeLine("TableStruct = &TheTableStruct;");
        cw.writeLine("initTableStruct();");
        cw.writeLine("X2C_Init();");
                
        //Write tableStruct pointer to the function block variable
        cw.writeNewLine();
        cw.writeCommentLine("assign TableStruct pointer to variable tableStruct of function block, needs to be assigned to a global variable within the application, because TableStruct is needed at Communication.c, startPos);", 8);
                
        cw.writeLine("inst->tableStruct = (UDINT)TableStruct;");
        cw.writeNewLine();
        cw.writeLine("isInit = 1;");
        cw.setLineStartPosition(4);
        cw.writeLine("}");
        cw.writeLine("else if(" + varName + "->mode == UPDATE && isInit == 1)");
        cw.writeLine("{");
        
        cw.setLineStartPosition(8);
        cw.writeCommentLine("set X2C Inports", 8);
        for (IoBlock inport : model.getInports()) {
            // Inports are written before X2C_Update() and outports are read after it; swapping the
            // order would pass stale values.
            cw.writeLine(ModelUtils.getUniqueBlockName(inport, model.isStructureEnabled()) + " = " + varName + "->" + Utils.getAutomationStudioVariableName(inport) + ";");
        }
        
        cw.writeNewLine();
        cw.writeCommentLine("run X2C Model update", 8);
        cw.writeLine("X2C_Update();");
        
        cw.writeNewLine();
        cw.writeCommentLine("read X2C Outports", 8);
        for (IoBlock outport : model.getOutports()) {
            // The outport is dereferenced, so the unique outport block name must denote a pointer
            // in the generated model code.
            cw.writeLine(varName + "->" + Utils.getAutomationStudioVariableName(outport) + " = *" + ModelUtils.getUniqueBlockName(outport, model.isStructureEnabled()) + ";");
        }
        
        cw.setLineStartPosition(0);
        cw.writeLine("}", 4);
        cw.writeLine("}");
        cw.close(); //close temporary file
        Utils.copySmart(cache, new File(root, FNC_BLOCK_MODEL_IMPL_NAME + ".c")); //copy temporary file to library directory and override if exists
        cache.deleteOnExit(); //delete temporary file on exit
    }

    /**
     * Creates the library configuration XML file
     * @throws IOException
     * @throws Exception
     */
    private void writeLibraryConfig(Model model) throws IOException, Exception {  
        root.mkdirs(); //Create parent and parent parent dictionary if need if not exist (It is needed here if only library file should be created)
        File libFile = new File(this.root, "ANSIC.lby");
  
        //create XML File
        DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
        DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
        Document doc = dBuilder.newDocument();
        ProcessingInstruction pi = doc.createProcessingInstruction("AutomationStudio", "Version=4.4.4.112");
        doc.appendChild(pi);
	      
        //write Library root
        Element root = doc.createElementNS("http://br-automation.co.at/AS/Library", "Library");
        doc.appendChild(root);
	      
        //write Objects of Library
        Element  objects = doc.createElement("Objects");
        root.appendChild(objects);
	      
        // Each entry names a file or package written by the other write methods. "Model" must
        // equal MODEL_PKG_NAME and the file names must match the ones copied into root.
        Element  object = doc.createElement("Object");
            object.setAttribute("Type", "File");
            object.setAttribute("Description", "Exported data types");
            object.setTextContent("Types.typ");
            objects.appendChild(object);
        object = doc.createElement("Object");
            object.setAttribute("Type", "File");
            object.setAttribute("Description", "Exported constants");
            object.setTextContent("Constants.var");
            objects.appendChild(object);
        object = doc.createElement("Object");
            object.setAttribute("Type", "File");
            object.setAttribute("Description", "Exported functions and function blocks");
            object.setTextContent(LIB_NAME + ".fun");
            objects.appendChild(object);
        object = doc.createElement("Object");
            object.setAttribute("Type", "File");
            object.setAttribute("Description", "Function block implementation of the X2C Model");
            object.setTextContent(FNC_BLOCK_MODEL_IMPL_NAME + ".c");
            objects.appendChild(object);
        object = doc.createElement("Object");
            object.setAttribute("Type", "Package");
            object.setAttribute("Description", "X2C Core");
            object.setTextContent("Core");
            objects.appendChild(object);
        object = doc.createElement("Object");
            object.setAttribute("Type", "Package");
            object.setAttribute("Description", "X2C Blocks");
            object.setTextContent("Blocks");
            objects.appendChild(object);
        object = doc.createElement("Object");
            object.setAttribute("Type", "Package");
            object.setAttribute("Description", "X2C Model");
            object.setTextContent("Model");
            objects.appendChild(object);
	      
        Utils.writeXmlFile(doc, libFile);
    }
    
    /**
     * Updates the project library package file
     * This method ensures that the library is part of the project or removed from the project if it is not used
     */
    private void updateLibraryPackage() throws IOException, Exception {
        // The project's library Package.pkg must already exist; parse throws otherwise.
        File file = new File(libRoot, "Package.pkg");
        
        DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
        //do not resolve external entities or DTDs
        dbFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
        dbFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        dbFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
        DocumentBuilder dbuilder = dbFactory.newDocumentBuilder();
        Document doc = dbuilder.parse(file);
        doc.getDocumentElement().normalize();
        
        //Search library node
        boolean found = false;
        NodeList objNodes = doc.getElementsByTagName("Object");
        Node node = null;
        // The loop stops at the first match, so node then refers to the library entry. Only that
        // first entry is removed if several share the name.
        for (int i = 0; !found && i < objNodes.getLength(); i++) {
            node = objNodes.item(i);
            if (node.getTextContent().equals(LIB_NAME)) {
                found = true;
            }
        }
        
        boolean add = useLibrary; //add library to project if not exists
        // The file changes only when the wanted state differs from the found one. For example,
        // useLibrary=true with an entry already present leaves the file and its backup untouched.
        if ((!add && found) || (add && !found)) { //do changes only if necessary
            Utils.createBackupFile(file);       
            // The new entry is appended to the first Objects element in the file.
            Node objRootNode = doc.getElementsByTagName("Objects").item(0);
            if (add) {
                Element element = doc.createElement("Object");
                    element.setAttribute("Type", "Library");
                    element.setAttribute("Language", "ANSIC");
                    element.setAttribute("Description", "X2C Library");
                    element.setTextContent(LIB_NAME);
                objRootNode.appendChild(element);
            } else {
                Utils.removeNode(node, "Object");
            }
            
            Utils.writeXmlFile(doc, file);
        }
    }
    
    /**
     * Updates option of XML file of software configuration
     * @throws IOException 
     */
    private void updateSoftwareConfigurationFile() throws IOException, Exception {
        LibraryObject libObj = new LibraryObject(LIB_NAME);
        // The project root is the grandparent of libRoot, so libRoot must be at least two
        // directory levels deep.
        File projectRoot = libRoot.getParentFile().getParentFile(); //Go two levels up
        // Include paths are relative to the project root with a leading separator. For example,
        // relative path a/b/x2c_Lib/Core becomes /a/b/x2c_Lib/Core where the separator is '/'.
        libObj.addIncludeDir(File.separator + FileUtils.getRelativePath(projectRoot, new File(this.root, "Core")).getPath());
        libObj.addIncludeDir(File.separator + FileUtils.getRelativePath(projectRoot, new File(this.root, "Blocks")).getPath());
        libObj.addIncludeDir(File.separator + FileUtils.getRelativePath(projectRoot, new File(this.root, MODEL_PKG_NAME)).getPath());
        libObj.addBuildOption("-D__GENERIC_X86__");
        if (this.useScope) {
            // For example, scopeSize 1000 gives -DSCOPE_SIZE=1000. Without scope the macro is left
            // out entirely.
            libObj.addBuildOption("-DSCOPE_SIZE=" + scopeSize);
        }        
        // useLibrary is passed on so the library entry is removed from the software configuration
        // when the library is disabled.
        libObj.write(this.swConfig, this.useLibrary);
    }
}
