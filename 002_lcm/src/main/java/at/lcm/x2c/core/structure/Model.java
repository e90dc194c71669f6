package at.lcm.x2c.core.structure;

import at.lcm.bu21.general.dtypes.TNumeric;
import at.lcm.x2c.addon.cfso.PreprocessManager;
import at.lcm.x2c.communication.protocol.Protocol;
import at.lcm.x2c.core.structure.CodeWriter.StringAlignment;
import at.lcm.x2c.core.structure.converter.XMLConverter;
import at.lcm.x2c.core.structure.converter.XmlConversionException;
import at.lcm.x2c.core.structure.xsd.XMLValidator;
import at.lcm.x2c.utils.ControllerDataType;
import at.lcm.x2c.utils.FileUtils;
import at.lcm.x2c.utils.TargetResources;
import at.lcm.x2c.utils.Utils;
import at.lcm.x2c.utils.VersionHistory;
import at.lcm.x2c.utils.XmlWriterFactory;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.TreeSet;

import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.XMLStreamWriter;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.xml.sax.SAXException;

/**
 * The central class, which contains all model data, parameters, functions related
 * to the model as a whole. Also writes the model into file (X2C.c and X2C.h) for
 * compilation.
 *
 */
public class Model implements Serializable {

	/**
	 * Serial version
	 */
	private static final long serialVersionUID = 1L;

	/**
     * Central logger for X2C.
     */
    private static final Logger logger = LogManager.getLogger();        

    /**
     * XML tag for attribute in model: 'sampleTime'
     */
    private static final String XML_SAMPLETIME = "SampleTime";
    /**
     * XML tag for attribute in model: model name
     */
    private static final String XML_MODELNAME = "ModelName";
    /**
     * XML tag for attribute in model: date created
     */
    private static final String XML_DATECREATED = "DateCreated";
    /**
     * XML tag for attribute in model: date of last change
     */
    private static final String XML_DATECHANGED = "DateLastChange";
    /**
     * XML tag for Scope (multiple attributes)
     */
    private static final String XML_SCOPE = "Scope";
    /**
     * XML tag for Scope attribute: Is Scope used?
     */
    private static final String XML_SCOPE_USED = "IsUsed";
    /**
     * XML tag for Scope attribute: Parameter ID
     */
    private static final String XML_SCOPE_PARAMID = "ParameterId";
    /**
     * XML tag for attribute value: Identifier of current model
     */
    private static final String XML_MODEL_ID = "ModelId";
    /**
     * XML tag for attribute value: auxiliary model identifier
     */
    private static final String XML_AUX_MODEL_ID = "AuxModelId";
    
    /** Preprocessor define for "Model API or not" decision. Deprecated.*/
    @Deprecated
    public static final String NOMODELAPI_DEFINE = "X2C_NO_MODEL_API";
    
    /** Name of the generated C source file */
    public static final String C_SOURCE_NAME = "X2C.c";
    /** Name of the generated C header file */
    public static final String C_HEADER_NAME = "X2C.h";
    /** C name of Outport structure */
    public static final String OUTPORTS_NAME = "Outports";
    /** C name of Inport structure */
    public static final String INPORTS_NAME = "Inports";
    
    /** Name of the generated C Init function */
    public static final String INIT_FUNCTION_NAME = "X2C_Init";
    /** Name of the generated C Update function */
    public static final String UPDATE_FUNCTION_NAME = "X2C_Update";
    
    /** Name of Outport struct type */
    static final String OUTPORTS_TYPENAME = "TOutports";
    /** Name of Inport struct type */
    static final String INPORTS_TYPENAME = "TInports";
    
    /** Name of function block table type */
    private static final String BLOCKFCTS_TYPE = "tBlockFunctions";
    /** Name of function block table variable */
    private static final String BLOCKFCTS_NAME = "blockFunctionTable";
    /** Name of parameter ID table type */
    private static final String PARAMID_TYPE = "tParameterTable";
    /** Name of parameter ID table variable */
    private static final String PARAMID_NAME = "parameterIdTable";    
    /** Name of IO Paramid table type */
    private static final String IOPARAMID_TYPE = "tIoParamIdEntry";
    /** Name of Inport Paramid table variable */
    private static final String INPORT_PARAMID_NAME = "inportParamIdTable";
    /** Name of Outport Paramid table variable */
    private static final String OUTPORT_PARAMID_NAME = "outportParamIdTable";
    /** Name of the Mask Parameter Identifier table */
    private static final String MP_ID_NAME = "maskParamIdTable";
    /** Type name of the Mask Parameter Identifier table */
    private static final String MP_ID_TYPE = "tMaskParameterEntry";
    /** Name of the extended Mask Parameter Identifier table */
    private static final String MP_EXT_ID_NAME = "maskParamExtTable";
    /** Type name of the extended Mask Parameter Identifier table */
    private static final String MP_EXT_ID_TYPE = "tMaskParamExtRecord";
    /** Name of the Mask Parameter Data table */
    private static final String MP_DATA_TBL_NAME = "maskParamDataTable";
    /** Name of the Mask Parameter Data table type */
    private static final String MP_DATA_TBL_TYPE = "tMaskParamDataRecord";
    
    /** SimpleDateFormat for saving date in XML file */
    static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd HH:mm");
    
    /**
     * Spaces per nesting level in the generated C code.
     */
    private static final int INDENT = 4;            /* Number of spaces for indent */
    public static final String SCOPE_BLOCKNAME = "Scope";
    public static final String SCOPE_IMPNAME = "Main";
    public static final String SCOPE_LIBNAME = "General";
    private static final String SCOPE_VARNAME = "x2cScope";
    /** Variable name for Model structure */
    public static final String MODEL_VARNAME = "x2cModel";
    /** Type name for Model structure */
    static final String MODEL_STRUCTTYPE = "X2cModel";
    private static final String MODEL_ID_VARNAME = "x2cModelIdentifier";
    
    private static final String CLA_LABEL = "TI_CLA";
    private static final String CLA_SOURCE_NAME = "CodeCLA.cla";
    private static final String CLA_HEADER_NAME = "CodeCLA.h";
    private static final String CLA_RAM_FNC_SECTION_NAME = "ClaDataRam";
    
    private static final String EOT_ENTRY_COMMENT = "/* End of table entry */";
    
    /**
     * The scope's update rate in base periods; 1 runs it every period.
     */
    private int scopeSTF = 1;
    
    /**
     * Default label (name) for block task (update-function)
     */
    private static final String DEFAULT_TASK_LABEL = "";
    
    /**
     * Name of the Model, which is displayed in X2C
     */
    private String name;
    /**
     * List of all control Blocks (@see ControlBlock) in this Model. This list
     * does not contain Inports or Outports.
     */
    private List<ControlBlock> blocks;
    /**
     * List of all Inport Blocks (@see Block) in this Model.
     */
    private List<IoBlock> inportBlocks;
    /**
     * List of all Outport Blocks (@see Block) in this Model.
     */
    private List<IoBlock> outportBlocks;
    /**
     * Deprecated
     */    
    @Deprecated
    private Protocol protocol;
    /**
     * Date of creation of this model
     */
    private String dateCreated;
    /**
     * Date of last change in this model
     */
    private String dateLastChange;
    /**
     * Basic sample time of this model. If not explicitly set in blocks a block's
     * sample time will correspond to this value.
     */
    private double sampleTime;
    /**
     * True if "Scope" block is present in Simulink model
     */
    private boolean scopeUsed;
    /**
     * Parameter ID of the scope block. 0 if the scope is not used.
     */
    private int scopeParamIdentifier;
    /**
     * The XML File of the Model itself
     */
    protected File xmlFile;
    
    /**
     * Holds all parameters of the simulation
     */
    private ModelSimulationParameters simulationParameters;
    
    /** Root system object of all control blocks */
    private final XSystem blockRoot;
    /** Root system object of all inports */
    private final XSystem inportRoot;
    /** Root system object of all outports */
    private final XSystem outportRoot;
    
    /** Enable/disable H&F optimized model structure creation */
    private boolean structureEnabled;
    
    /**
     * The model identifier, recomputed by every getModelId call.
     */
    private long modelId;
    /**
     * null while the model is not finalized; see setAuxModelId.
     */
    private Long modelIdAux;
    
    /**
     * Creates an empty default model with sample time 0.1ms
     */
    public Model()
    {
        // 1e-4 s is the 0.1 ms named above.
        this("Model", 1e-4);                        // simply pass creation to the constructor
    }
    
    /**
     * Creates a simple instance of model
     * @param name name of the new model
     * @param ts basic sample time of new model
     */
    public Model(String name, double ts)
    {
    	// Name and sample time are validated first, so an invalid argument throws before anything
    	// else is built.
    	setName(name);
        setSampleTime(ts);
        
        blocks = new ArrayList<>();
        inportBlocks = new ArrayList<>();
        outportBlocks = new ArrayList<>();
        
        dateCreated = DATE_FORMAT.format(new Date());
        dateLastChange = DATE_FORMAT.format(new Date());
        // New models use the scope by default.
        scopeUsed = true;
        simulationParameters = new ModelSimulationParameters();
        
        blockRoot = new XSystem("blocks", "Control Blocks");
        inportRoot = new XSystem("inports", "Inports");
        outportRoot = new XSystem("outports", "Outports");
        structureEnabled = true;
    }
    
    /**
     * Enable/disable H&F optimized model structure creation.\n
     * Can be used to fall back to the previous model structure.\n
     * Used to restore models with old structure from XML-file.
     * @param enabled enable or disable structure creation
     */
    public void setStructureEnabled(boolean enabled)
    {
    	structureEnabled = enabled;
    }
    
    /**
     * Indicates if state or alphanumerical model variable access is enabled
     * @see #setStructureEnabled(boolean)
     * @return true if x2cModel.block structure is enabled
     */
    public boolean isStructureEnabled()
    {
    	return structureEnabled;
    }
    
    /**
     * Returns model simulation parameters
     * @see ModelSimulationParameters
     * @return the model simulation parameters
     */
    public ModelSimulationParameters getSimulationParameters()
    {
        return simulationParameters;
    }
    
    /**
     * Returns the scope identifier
     * @return integer representing the scope parameter ID
     */
    public int getScopeParameterId()
    {
        return scopeParamIdentifier;
    }
    
    /**
     * Adds a Block to the Model. The block is loaded from the given library.
     * @deprecated
     * @param libName Name of the library containing the block
     * @param type Block type to be loaded
     * @param maskName Blockname of this Block displayed in Simulink/X2C
     * @throws Exception
     * @return added block
     */
    @Deprecated
    public Block addBlock(String libName, String type, String maskName) throws Exception
    {
        Block block;
        block = Block.loadBlockXML(libName, type);
        block.setMaskName(maskName);
        addBlock(block);
        return block;
    }
    
    /**
     * Set if scope should be used
     * @param scopeUsed true if TScope should be used
     */
    public void setScopeUsed(boolean scopeUsed)
    {
    	this.scopeUsed = scopeUsed;
    }
    
    public void setScopeSampleTimeFactor(int stf)
    {
    	scopeSTF = stf;
    }
    
    /**
     * True if TScope should be used
     * @return scopeUsed
     */
    public boolean isScopeUsed()
    {
        return this.scopeUsed;
    }
    
    /**
     * Returns the root system of all blocks
     * @return root system of all model blocks
     */
    public XSystem getSystem()
    {
    	return blockRoot;
    }
    
    /**
     * Adds a Block to the Model within the given subsystem hierarchy.
     * Missing subsystems are created.
     * @param subsysNames hierarchy of systems the block is placed in
     * @param block block to be added
     * @throws Exception if the block already exists in the system
     * @return added block
     */
    public Block addBlock(List<String> subsysNames, Block block) throws Exception
    {
    	// The block's kind picks the tree: control blocks, inports or outports.
    	XSystem curSys;
    	if (block instanceof ControlBlock)
    	{
    		curSys = blockRoot;
    	}
    	else if (block instanceof IoBlock)
    	{
    		if (((IoBlock)block).isInport())
    		{
    			curSys = inportRoot;
    		}
    		else if (((IoBlock)block).isOutport())
    		{
    			curSys = outportRoot;
    		} else
    		{
    			logger.error("Block {}: Invalid IO Block type", block.getMaskName());
    			throw new IllegalStateException("Block " + block.getMaskName() + ": Invalid IO Block type");
    		}
    	} else
    	{
    		logger.error("Block {}: Invalid Block type", block.getMaskName());
    		throw new IllegalStateException("Block " + block.getMaskName() + ": Invalid Block type");
    	}
    		
    	// Missing systems along the path are created. addSystem returns false when the system
    	// already exists, and the existing one is used instead.
    	if (subsysNames != null)
    	{
	    	for (String system : subsysNames)
	    	{
	    		XSystem nextSys = new XSystem(system);
	    		if (!curSys.addSystem(nextSys))
	    		{
	    			nextSys = curSys.getSystem(system);
	    		}
	    		curSys = nextSys;
	    	}
    	}
    	
    	// Placement in the tree comes first, so the private addBlock is told not to add the block
    	// at the root again.
    	if (curSys.addBlock(block))
    	{
    		addBlock(block, false);
    	} else
    	{
        	throw logger.throwing(Level.INFO, new Exception("Block " + block.getMaskName() + " already exists in system " + 
        			curSys.getUniqueId(true)));
    	}
    	
    	return block;
    }
    
    /**
     * Adds a given Block (@see Block) to the Model.
     * @param block Block to be added
     * @return added block
     * @throws Exception if there is an inconsistency in block IDs
     * @deprecated
     */
    @Deprecated
    public Block addBlock(Block block) throws Exception
    {
    	return addBlock(block, true);
    }
    
	private Block addBlock(Block block, boolean isRootSystemBlock) throws Exception
	{
        // The General/Scope block is never stored; it only turns the scope on, and setModel is not
        // called for it.
        if (block.getLibraryName().equals(SCOPE_LIBNAME) && block.getName().equals(SCOPE_BLOCKNAME))
        {
            scopeUsed = true;
            return block;               // scope is not added
        }		
    	
    	if (block instanceof IoBlock)
    	{
        	IoBlock ioBlock = (IoBlock)block;
	        if(ioBlock.isInport())
	        {
	            inportBlocks.add(ioBlock);
	            // Root placement happens only when the caller gave no system path.
	            if (isRootSystemBlock)
	            	inportRoot.addBlock(ioBlock);
	        }
	        else if (ioBlock.isOutport())
	        {
	            outportBlocks.add(ioBlock);
	            if (isRootSystemBlock)
	            	outportRoot.addBlock(ioBlock);
	        } else
	        	throw logger.throwing(Level.ERROR, new IllegalStateException("Block " + block.getMask().getName()
	                    + ": Invalid IO-Block type"));
    	}
    	else if (block instanceof ControlBlock)
    	{
    		ControlBlock ctrlBlock = (ControlBlock)block;    		
            // check ID duplicates ...
            for(ControlBlock curBlock : blocks)
            {
                // One block type may appear many times under its ID, but a different type with the
                // same ID is rejected. IO blocks are not checked.
                if(curBlock.getId() == ctrlBlock.getId() && !curBlock.getName().equals(ctrlBlock.getName()))
                    throw new Exception(String.format("Block ID collision detected: ID %d used by block types %s and %s",
                            ctrlBlock.getId(), ctrlBlock.getName(), curBlock.getName()));
            }
            blocks.add(ctrlBlock);
            if (isRootSystemBlock)
            	blockRoot.addBlock(ctrlBlock);
    	} else
    		throw logger.throwing(Level.ERROR, new IllegalStateException("Block " + block.getMask().getName()
                    + ": Invalid Block type"));
    	
        // The owner is set only after the block was accepted into a list.
        block.setModel(this);
        
        return block;
	}
    
    /**
     * Adds a Block to the Model. The block is loaded from the library defined
     * by strFile.
     * @deprecated
     * @param strFile Relative filename of Block to be loaded (e.g. "myblock.xml")
     * @param maskName Blockname of this Block displayed in Simulink/X2C
     * @throws Exception
     * @return added block
     */
    @Deprecated
    public Block addBlock(String strFile, String maskName) throws Exception
    {
    	Block block;
        block = Block.loadBlockXML(strFile);
        block.setMaskName(maskName);
        addBlock(block);
        return block;
    }
    
    /**
     * Writes all model data into an XML file.\n
     * See Model (object) attributes for more tag information.
     * @param path Storage location for XML and implementation files
     * @throws Exception
     */
    public void writeToXml(String path) throws Exception
    {
        writeToXml(path, name);
    }
    
    /**
     * Writes data to XML file 
     * @param path absolute path to file (excluding filename)
     * @throws Exception
     */
    public void save(File path) throws Exception
    {
    	writeToXml(path.getAbsolutePath(), name);
    }
    
    /**
     * Writes all model data into an XML file.\n
     * See Model (object) attributes for more tag information.
     * @param path Storage location for XML and implementation files
     * @param file Name of the XML file, where all data will be saved
     * @throws Exception
     */
    public void writeToXml(String path, String file) throws Exception
    {
        String fullFileName;
        // Example: path "out" and file "demo" give "out", the separator and "demo.xml". A name
        // already ending in ".xml" is kept as is.
        if(path.endsWith(File.separator))
            fullFileName = path;
        else
            fullFileName = path + File.separator;
        if(file.endsWith(".xml"))
            fullFileName += file;
        else
            fullFileName += file + ".xml";

		BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(fullFileName), 65536);
        
        XMLStreamWriter xmlWriter = XmlWriterFactory.create(bos, "utf-8");
        xmlWriter.writeStartDocument("utf-8", "1.0");

        xmlWriter.writeComment(VersionHistory.getLatestVersion());
        xmlWriter.writeStartElement("Model");
        xmlWriter.writeAttribute(XML_MODELNAME, name);
        xmlWriter.writeAttribute(XML_DATECREATED, dateCreated);
        // Saving always refreshes the change date.
        dateLastChange = DATE_FORMAT.format(new Date());
        xmlWriter.writeAttribute(XML_DATECHANGED, dateLastChange);
        xmlWriter.writeAttribute(XML_SAMPLETIME, String.valueOf(sampleTime));
        // The ID is recomputed at save time and stored as hex.
        xmlWriter.writeAttribute(XML_MODEL_ID, Long.toHexString(getModelId()));
        String auxModelId;
        if (modelIdAux == null)
        	auxModelId = "";
        else
        	auxModelId = Long.toHexString(getAuxModelId());
        // Written even without an auxiliary ID, as an empty string, because readFromXml calls
        // isEmpty on it.
        xmlWriter.writeAttribute(XML_AUX_MODEL_ID, auxModelId);
        
        xmlWriter.writeStartElement(XML_SCOPE);
        xmlWriter.writeAttribute(XML_SCOPE_USED, Boolean.toString(scopeUsed));
        xmlWriter.writeAttribute(XML_SCOPE_PARAMID, Integer.toString(scopeParamIdentifier));
        xmlWriter.writeEndElement();
        
        // This order must match readFromXml: control blocks, inports, outports, then simulation
        // parameters.
        blockRoot.writeXml(xmlWriter);
        inportRoot.writeXml(xmlWriter);
        outportRoot.writeXml(xmlWriter);
        
        simulationParameters.data2xml(xmlWriter);
        
        xmlWriter.writeEndElement();
        
        xmlWriter.writeEndDocument();
        xmlWriter.flush();
        xmlWriter.close();
        bos.close();
    }
    
    /**
     * Read model and all block data from given XML file.
     * @param name full path to the model XML file
     * @throws ModelFileException if model parsing was not successful
     * @throws Exception only used for backward compatibility
     */
    public void readFromXml(String name) throws ModelFileException, Exception
    {
    	// validate and check model ID
        File file = new File(name).getAbsoluteFile();
        try
        {
        	// Both checks run before any parsing, so the fixed sequence of next() calls below
        	// meets the layout writeToXml produces. Each failure is rethrown as
        	// ModelFileException.
        	new XMLConverter(file);
        	new XMLValidator().validate(file, "Model.xsd");
        } catch (SAXException saxe)
        {
        	throw new ModelFileException("Model file validation failed. Check for file corruption", saxe);
        } catch (XmlConversionException xce)
        {
        	throw new ModelFileException("Model file identifier verification failed. "
        			+ "Check if file was created with a future version", xce);
        }
        
		BufferedInputStream bis = new BufferedInputStream(new FileInputStream(name), 65536);
		XMLInputFactory inputFactory = XMLInputFactory.newInstance();
		// DTDs and external entities are switched off, so the reader never loads content the file
		// refers to.
		inputFactory.setProperty(XMLInputFactory.SUPPORT_DTD, false);
		inputFactory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false);
		XMLStreamReader xmlReader = inputFactory.createXMLStreamReader(bis);

        // advance to the model element
        xmlReader.next();
        // These steps follow the order writeToXml emits: document start, version comment, then the
        // Model element carrying the attributes read below.
        xmlReader.next();
        this.name = xmlReader.getAttributeValue(null, XML_MODELNAME);
        dateCreated = xmlReader.getAttributeValue(null, XML_DATECREATED);
        dateLastChange = xmlReader.getAttributeValue(null, XML_DATECHANGED);
        sampleTime = Double.valueOf(xmlReader.getAttributeValue(null, XML_SAMPLETIME));
        String modelId = xmlReader.getAttributeValue(null, XML_MODEL_ID);
        String auxModelId = xmlReader.getAttributeValue(null, XML_AUX_MODEL_ID);
        // writeToXml always writes this attribute, empty when no auxiliary ID is set. Empty maps
        // back to null; otherwise the value is hex.
        if (auxModelId.isEmpty())
        	modelIdAux = null;
        else
        	modelIdAux = Long.parseLong(auxModelId, 16);
        
        this.xmlFile = file; // set the xml file of the model
        
        // start scope element
        xmlReader.next();
        scopeUsed = Boolean.parseBoolean(xmlReader.getAttributeValue(null, XML_SCOPE_USED));
        // An unused scope always reads back as parameter ID 0.
        if (scopeUsed)
        	scopeParamIdentifier =  Integer.parseInt(xmlReader.getAttributeValue(null, XML_SCOPE_PARAMID));
        else
        	scopeParamIdentifier = 0;
        
        // skip end scope element and newline
        xmlReader.next();
        xmlReader.next();
        // we arrive at list system start element
        
        blockRoot.readXml(xmlReader);
        inportRoot.readXml(xmlReader);
        outportRoot.readXml(xmlReader);
        
        // fill the flat block lists from the system trees
        Block[] blocks = blockRoot.getBlocks(true);
        for (Block block : blocks)
        {
        	this.blocks.add((ControlBlock)block);
        	block.setModel(this);
        }
        Block[] inports = inportRoot.getBlocks(true);
        for (Block inport : inports)
        {
        	inportBlocks.add((IoBlock)inport);
        	inport.setModel(this);
        }
        Block[] outports = outportRoot.getBlocks(true);
        for (Block outport : outports)
        {
        	outportBlocks.add((IoBlock)outport);
        	outport.setModel(this);
        }

        // read SimulationParameters
        simulationParameters.xml2data(xmlReader);
        
        // we should arrive at end model element
        xmlReader.close();
        bis.close();
        
        // connect Blocks
        setBlockConnections();
        
        // A stored ID is parsed as hex; without one the ID is computed from the model. getModelId
        // recomputes on every call, so a parsed value lasts only until its next call.
        if (modelId.isEmpty())
        	this.modelId = getModelId();
            // if the model does not provide an ID, use the calculated value
        else
        	this.modelId = Long.parseLong(modelId, 16);
    }
    
    /**
     * Generates a method call map from all blocks in the model. This also
     * uses the block enable configuration in order to bundle the method
     * calls to the same condition level.
     * @return update blocks grouped by task label, sample time factor and enable configuration
     */
    private SortedMap<String, SortedMap<Integer, LinkedList<LinkedList<ControlBlock>>>> getLabeledUpdateMap() throws Exception
    {
        // The map goes from task label to sample time factor to runs of blocks. The TreeMaps keep
        // labels and factors sorted, so the empty default label comes first and factors ascend.
        SortedMap<String, SortedMap<Integer, LinkedList<LinkedList<ControlBlock>>>> map =
                new TreeMap<>();
        
        // Factors must be fresh before blocks are grouped by them. orderBlocks then supplies the
        // execution order, which the grouping keeps.
        updateSampleTimeFactor();         // update all sample time factors
        List<ControlBlock> orderedBlocks = orderBlocks();
        
        for(ControlBlock block : orderedBlocks)
        {
        	if (!block.getUsedImplementation().isUpdateEnabled())
        		continue;			// only use blocks which have an update function
        	
            int stf = block.getSampleTimeFactor();
            String label = block.getTaskLabel();
            SortedMap<Integer, LinkedList<LinkedList<ControlBlock>>> curUpdateMap;
            if(map.containsKey(label))
            {
                curUpdateMap = map.get(label);
            }
            else 
            {
                curUpdateMap = new TreeMap<>();
                map.put(label, curUpdateMap);
            }
            
            LinkedList<LinkedList<ControlBlock>> curEnableList;
            if(curUpdateMap.containsKey(stf))
            {
                curEnableList = curUpdateMap.get(stf);
            }
            else
            {
                curEnableList = new LinkedList<>();
                curUpdateMap.put(stf, curEnableList);
            }
            
            // A block joins the current run only if its enable configuration equals that of the
            // run's last block. Two blocks with equal configuration separated by a different one
            // land in separate runs, which keeps execution order intact.
            if(curEnableList.isEmpty())
            {
                LinkedList<ControlBlock> curBlockList = new LinkedList<ControlBlock>();
                curEnableList.add(curBlockList);
                curBlockList.add(block);
            }
            else
            {
                LinkedList<ControlBlock> curBlockList = curEnableList.getLast();
                ControlBlock lastBlock = curBlockList.getLast();
                if(lastBlock.equalsEnableConfig(block))
                {
                    curBlockList.add(block);
                }
                else
                {
                    curBlockList = new LinkedList<ControlBlock>();
                    curBlockList.add(block);
                    curEnableList.add(curBlockList);
                }
            }
        }
        return map;
    }
    
    /**
     * Generates a set of all used sample time factors.
     * @param claUpdateList update map grouped by task label and sample time factor
     * @return set of sample time factors
     */
    private TreeSet<Integer> getSampleTimeSet(Map<String, SortedMap<Integer,
            LinkedList<LinkedList<ControlBlock>>>> claUpdateList)
    {
        // The ascending union of factors over all labels, so first() is the smallest factor in
        // use.
        TreeSet<Integer> stfSet = new TreeSet<Integer>();
        for(Map.Entry<String, SortedMap<Integer, LinkedList<LinkedList<ControlBlock>>>> entry : claUpdateList.entrySet())
        {
            for(Integer stf : entry.getValue().keySet())
            {
                if(!stfSet.contains(stf))
                    stfSet.add(stf);
            }
        }
        return stfSet;
    }
    
    /**
     * Writes X2C.c and X2C.h for all blocks
     * @deprecated use {@link #writeCCode(ModelWriterOptions)} instead
     * @param rtos true if real-time operating system should be used
     * @throws Exception
     */
    @Deprecated
    public void writeCCode(boolean rtos) throws Exception 
    { 
    	writeCCode(rtos, false); 
    }
    
    /**
     * Writes X2C.c and X2C.h for all blocks
     * @deprecated use {@link #writeCCode(ModelWriterOptions)} instead
     * @param rtos true if real-time operating system should be used
     * @param createHotIntCode true if Hot-interface interrupt code should be integrated
     * @throws Exception
     */
    @Deprecated
    public void writeCCode(boolean rtos, boolean createHotIntCode) throws Exception
    {
        writeCCode(rtos, createHotIntCode, false);
    }
    
    /**
     * Writes X2C.c and X2C.h for all blocks
     * @deprecated use {@link #writeCCode(ModelWriterOptions)} instead
     * @param enableRTOS true if real-time operating system should be used
     * @param enableHotint true if Hot-interface interrupt code should be integrated
     * @param signalCode Create code for signal files
     * @throws Exception
     */
    @Deprecated
    public void writeCCode(boolean enableRTOS, boolean enableHotint, boolean signalCode) throws Exception
    {
    	writeCCode(enableRTOS, enableHotint, signalCode, false);
    }
    
    /**
     * Writes X2C.c and X2C.h for all blocks.
     * @deprecated use {@link #writeCCode(ModelWriterOptions)} instead
     * @param enableRTOS true if real-time operating system should be used
     * @param enableHotint true if Hot-interface interrupt code should be integrated
     * @param signalCode Create code for signal files
     * @param enableGlobalBlocks create control block as global variables
     * @param enableStructure creates H&F optimized model structure.
     * @throws Exception
     */
    @Deprecated
    public void writeCCode(boolean enableRTOS, boolean enableHotint, boolean signalCode,
    		boolean enableGlobalBlocks, boolean enableStructure) throws Exception
    {
    	// The structure flag stays set after this call, also for later writes.
    	structureEnabled = enableStructure;
    	writeCCode(enableRTOS, enableHotint, signalCode, enableGlobalBlocks);
    }
    
    /**
     * Writes X2C.c and X2C.h for all blocks.
     * @deprecated use {@link #writeCCode(ModelWriterOptions)} instead
     * @param enableRTOS true if real-time operating system should be used
     * @param enableHotint true if Hot-interface interrupt code should be integrated
     * @param signalCode Create code for signal files
     * @param enableGlobalBlocks create control block as global variables
     * @throws Exception
     */
    @Deprecated
    public void writeCCode(boolean enableRTOS, boolean enableHotint, boolean signalCode, boolean enableGlobalBlocks) throws Exception
    {
    	writeCCode(new ModelWriterOptions(enableRTOS, enableHotint, signalCode, enableGlobalBlocks));
    }
    
    /**
     * Writes X2C.c and X2C.h for all Blocks.
     * @param opts model writer options
     * @throws Exception
     */
    public void writeCCode(ModelWriterOptions opts) throws IOException, Exception 
    {
    	// A set auxiliary ID marks the model as finalized (see setAuxModelId). Only
    	// clearAuxModelId allows code generation again.
    	if (modelIdAux != null)
    		throw new Exception("Code generation is not permitted for finalized Models");
    	
        int divider;
        ModelWriter writer = ModelWriter.getInstance();
        writer.init(this);
        
        if (writer.hasConflicts())
        {
        	StringBuilder elements = new StringBuilder();
        	for (String element : writer.getConflictingElements())
        	{
        		elements.append(element);
        		elements.append(", ");
        	}
        	// Drops the ", " appended after the last conflicting element.
        	elements.delete(elements.length() - 2, elements.length());
        	throw new Exception("Block C name conflict: " + elements.toString());
        }
        
        RamTableContent ramContent = new RamTableContent();
        FlashTableContent flashContent = new FlashTableContent();
        
        Map<String, SortedMap<Integer, LinkedList<LinkedList<ControlBlock>>>> labeledUpdateMap = 
                getLabeledUpdateMap();
        boolean useCLA = false;       // CLA support is disabled
        TreeSet<Integer> stfList = getSampleTimeSet(labeledUpdateMap);
        TreeSet<String> labelList = new TreeSet<>();
        for(Map.Entry<String, SortedMap<Integer, LinkedList<LinkedList<ControlBlock>>>> entry :
                labeledUpdateMap.entrySet())
        {
            // labelList keeps only labels that have blocks at the scope's factor. Its
            // first entry decides where the scope update call is placed.
            if(!labelList.contains(entry.getKey()) && entry.getValue().containsKey(scopeSTF))
                labelList.add(entry.getKey());
        }
        
        // #####        file header        #####
        
        //write basic file information and includes
        File x2cHeaderFile = new File(opts.workDirectory, C_HEADER_NAME);
        CodeWriter cwh = new CodeWriter(x2cHeaderFile, 0, 120, "/*", "*/");
        cwh.writeGeneratedDoxygenHeader("Generated model file.", null, true);
        cwh.writeGeneratedHeader(this);
        // "X2C.h" becomes the include guard "X2C_H".
        String headerDefine = C_HEADER_NAME.toUpperCase().replace(".", "_"); 
        cwh.writeLine("#ifndef " + headerDefine, 0);
        cwh.writeLine("#define " + headerDefine, 0);
        cwh.writeNewLine();
        
        // C++ definition for C header
        cwh.writeLine("#ifdef __cplusplus");
        cwh.writeLine("extern \"C\" {");
        cwh.writeLine("#endif");
        cwh.writeNewLine();
        
        cwh.beginBox('*');
        cwh.writeLine("Includes", 8);
        cwh.endBox();
        
        writeMaskParameterIncludes(cwh, 0);
        
        // write common includes
        cwh.writeCommentLine("Common includes", 0);
        /*Write separate include */
        if (useCLA)
        	cwh.writeLine("#include \"" + CLA_HEADER_NAME + "\"", 0);
        Set<BlockInfo> usedBlockTypes = ModelWriter.getInstance().getUsedBlockTypes();
        for (BlockInfo curBlockInfo : usedBlockTypes)
        {
        	 cwh.writeLine("#include \"" + curBlockInfo.blockName + "_" + curBlockInfo.usedImpName +
                     ".h" + "\"", 0);
        }
        if(scopeUsed)
            cwh.writeLine("#include \"" + SCOPE_BLOCKNAME + "_" + SCOPE_IMPNAME + ".h" + "\"", 0);
        cwh.writeLine("#include \"CommonFcts.h\"", 0);
        cwh.writeNewLine();
        
        Iterator<BlockInfo> blockTypesItor = usedBlockTypes.iterator();
        // write defines
        cwh.beginBox('*');
        cwh.writeLine("Defines", 8);
        cwh.endBox();
        // Every used block type contributes its <BLOCK>_<IMPL>_FUNCTIONS macro. The scope's entry
        // comes last, which is why a comma follows the last block type when the scope is used.
        cwh.writeLine("#define FUNCTIONS \\", 0);
        BlockInfo actBlockTypeName;
        while(blockTypesItor.hasNext())
        {
            actBlockTypeName = blockTypesItor.next();
            cwh.write(actBlockTypeName.blockName.toUpperCase() + "_" +
                                actBlockTypeName.usedImpName.toUpperCase() + "_FUNCTIONS", 4);
            if(blockTypesItor.hasNext() || scopeUsed)
                cwh.writeLine(", \\");
            else
                cwh.writeLine("");
        }
        
        if(scopeUsed)
            cwh.writeLine(SCOPE_BLOCKNAME.toUpperCase() + "_" + SCOPE_IMPNAME.toUpperCase() + "_FUNCTIONS", 4);
        
        // Parameter IDs must be assigned before any table macro prints them and before the scope
        // ID is used.
        updateParameterIdentifiers();
        cwh.writeNewLine();
        writeParameterMacro(cwh);
        if(inportBlocks.size() > 0)
        {
            cwh.writeNewLine();
            writeInportParamIdMacro(cwh);
        }
        if(outportBlocks.size() > 0)
        {
            cwh.writeNewLine();
            writeOutportParamIdMacro(cwh);
        }
        
        // True when any update function needs a counter. Examples: factors {1} give false, while
        // {2} or {1, 4} give true.
        boolean hasNonBaseStf;
        if(stfList.size() > 0)
        {
			if ((stfList.size() > 1) || (stfList.first() > 1))
				hasNonBaseStf = true;
			else
				hasNonBaseStf = false;
        } else
        	hasNonBaseStf = false;
        
        cwh.writeNewLine();
        
        // With an RTOS no X2C_Update is generated, so neither the dividers nor the counters that
        // use them are written.
        if(!opts.enableRTOS && hasNonBaseStf)
        {
            cwh.writeCommentLine("Sample time counter dividers", 0);
            
            for(Integer stf : stfList)
            {
                if(stf > 1)
                {
                    divider = stf;
                    cwh.writeLine("#define X2C" + "_UPDATE_" + stf + "_DIVIDER" + " " +
                            "(" + divider + "u)", 0);  
                }
            }
            cwh.writeNewLine();
        }
       
        // #####        Generate typdefs        #####
        
        cwh.writeNewLine();
        
        // Flat mode declares separate Inports and Outports structures. Structure mode puts blocks
        // and ports into the single X2cModel struct written by writeStructure.
        if (!structureEnabled)
        {
        	cwh.beginBox('*');
        	cwh.writeLine("Typdefs", 8);
        	cwh.endBox();
        	cwh.writeNewLine();
        	
            // Inport struct typdef
            if (!inportBlocks.isEmpty())
            {
            	cwh.writeCommentLine("Inport structure", 3);
                cwh.writeLine("typedef struct ", 0);
                cwh.writeLine("{", 0);
                for (IoBlock block : inportBlocks)
                {
                    cwh.writeLine(block.getDataType().getName() + " " + getBlockName(block) + ";", 4);
                }
                cwh.writeLine("} " + INPORTS_TYPENAME + ";", 0);
            } else 
            {
            	cwh.writeCommentLine("No Inports in Model", 3);
            }
            
            cwh.writeNewLine();
            
            // Outport struct typdef
            if (!outportBlocks.isEmpty())
            {
            	cwh.writeCommentLine("Outport structure", 3);
                cwh.writeLine("typedef struct ", 0);
                cwh.writeLine("{", 0);
                for (IoBlock block : outportBlocks)
                {
                    // Outport members are pointers, set during init to the producing block's
                    // output.
                    cwh.writeLine(block.getDataType().getName() + "* p" + getBlockName(block) + ";", 4);
                }
                cwh.writeLine("} " + OUTPORTS_TYPENAME + ";", 0);
            } else
            {
            	cwh.writeCommentLine("No outports in Model", 3);
            }
        } else
        {
        	writeStructure(cwh, 0);
        }
        cwh.writeNewLine();
    
        // Add Mask parameter struct
        if (writer.hasCoTBlocks())
        {
        	writer.writeMaskParamStruct(cwh, 0, 4);
        	cwh.writeNewLine();
        }
        
        // #####        external declarations        #####
        
        cwh.beginBox('*');
        cwh.writeLine("Externals", 8);
        cwh.endBox();
        if (!structureEnabled)
        {
            if (!inportBlocks.isEmpty())
        		cwh.writeLine("extern " + INPORTS_TYPENAME + " " + INPORTS_NAME + ";", 0);
            if (!outportBlocks.isEmpty())
            	cwh.writeLine("extern " + OUTPORTS_TYPENAME + " " + OUTPORTS_NAME + ";", 0);
        } else
        {
        	cwh.writeLine("extern struct " + MODEL_STRUCTTYPE + " " + MODEL_VARNAME + ";", 0);
        }
        
        // Add Mask Parameter variable declaration
        if (writer.hasCoTBlocks())
        	cwh.writeLine("extern struct x2cMaskParam x2cMaskParam;", 0);
        cwh.writeNewLine();
        cwh.writeLine("extern const uint32 " + MODEL_ID_VARNAME + ";", 0);
        
        cwh.writeNewLine();
        // These bounds must equal the ones in the definitions written by writeTables, and both use
        // the same size getters. Without Conversion-on-Target blocks the tables hold only the end
        // entry.
        cwh.writeLine(String.format("extern const %s %s[%d];",
        		MP_EXT_ID_TYPE, MP_EXT_ID_NAME, getMaskParamExtTableSize()), 0);
        cwh.writeLine(String.format("extern const %s %s[%d];",
        		MP_DATA_TBL_TYPE, MP_DATA_TBL_NAME, getMaskParamDataTableSize()), 0);
        
		// Block variables are separate globals only in flat mode; in structure mode they live
		// inside x2cModel.
		if (!structureEnabled && opts.enableGlobalBlocks)
		{
            cwh.writeNewLine();
            // extern block variables
            for (ControlBlock block : getControlBlocks())
            {
            	String typeName = block.getName().toUpperCase() + "_" + block.getUsedImplName().toUpperCase();
            	String varName = getUniqueBlockName(block);                    
            	cwh.writeLine("extern " + typeName + " " + varName + ";", 0);
            }
		}
            
        cwh.writeNewLine();
        
        // #####        function prototypes        #####
        
        cwh.beginBox('*');
        cwh.writeLine("Functions", 8);
        cwh.endBox();
        cwh.writeLine("void " + INIT_FUNCTION_NAME + "(void);", 0);
        if(!opts.enableRTOS)
            cwh.writeLine("void " + UPDATE_FUNCTION_NAME + "(void);", 0);
        
        Set<String> updateFncNames = new TreeSet<>();
        for(Map.Entry<String, SortedMap<Integer, LinkedList<LinkedList<ControlBlock>>>> entry :
                labeledUpdateMap.entrySet())
        {
            for(Integer stf : entry.getValue().keySet())
            {
                updateFncNames.add(getLabeledUpdateFunctionName(entry.getKey(), stf));
            }
        }
        // The scope update name uses the first label at the scope's factor, or the default label if
        // there is none. The TreeSet merges it with a block update function of the same name, so
        // no prototype appears twice.
        if(scopeUsed)
        {
            String scopeLabel;
            if(labelList.isEmpty())
                scopeLabel = DEFAULT_TASK_LABEL;
            else
                scopeLabel = labelList.first();
            updateFncNames.add(getLabeledUpdateFunctionName(scopeLabel, scopeSTF));
        }
        
        for(String updateFncName : updateFncNames)
            writeUpdatePrototype(cwh, updateFncName);
        
        cwh.writeNewLine();
        
        // C++ definition
        cwh.writeLine("#ifdef __cplusplus");
        cwh.writeLine("}");
        cwh.writeLine("#endif");
        cwh.writeNewLine();
     
        cwh.writeLine("#endif", 0);
        cwh.close();
        
        // #####        X2C.c file        #####
        
        File x2cSourceFile = new File(opts.workDirectory, C_SOURCE_NAME);
        CodeWriter cwc = new CodeWriter(x2cSourceFile, 0, 120, "/*", "*/");
        cwc.writeGeneratedHeader(this);
        
        ModelWriter.writeMisraFileDev(cwc, C_SOURCE_NAME, "check_function_pointer_cast", "DEV0014", 0);
        ModelWriter.writeMisraFileDev(cwc, C_SOURCE_NAME, "check_local_object_scope", "DEV0015", 0);
        cwc.writeNewLine();
        // write common includes
        
        if (useCLA)
        {
        	cwc.writeCommentLine("Support for TI's CLA (Control Law Accelerator) is ENABLED", StringAlignment.center);
        	cwc.writeNewLine();
        }
        
        cwc.writeCommentLine("Common includes", 0);
        cwc.writeLine("#include <stddef.h>", 0);
        cwc.writeLine("#include \"TableStruct.h\"", 0);
        
        cwc.writeCommentLine("Generated file includes", 0);
                
        cwc.writeLine("#include \"FlashTable.h\"", 0);
        cwc.writeLine("#include \"RamTable.h\"", 0);
        cwc.writeLine("#include \"" + C_HEADER_NAME + "\"", 0);
        
        cwc.writeNewLine();
        if (structureEnabled)
        {
        	cwc.beginBox('*');
        	cwc.writeLine("Model", StringAlignment.center);
        	cwc.endBox();
        	
            if (useCLA)
            	cwc.writeLine("#pragma DATA_SECTION(" + MODEL_VARNAME + ", \"" + CLA_RAM_FNC_SECTION_NAME + "\")", 0);
        	cwc.writeLine("struct " + MODEL_STRUCTTYPE + " " + MODEL_VARNAME + ";", 0);
        } else
        {
	        // port variable definitions
	        cwc.writeCommentLine("Inports", StringAlignment.center);
	        cwc.drawLine('-');
	        if (!inportBlocks.isEmpty())
	        	cwc.writeLine(INPORTS_TYPENAME + " " + INPORTS_NAME + ";", 0);
	        cwc.writeNewLine();
	        cwc.writeCommentLine("Outports", StringAlignment.center);
	        cwc.drawLine('-');
	        if (!outportBlocks.isEmpty())
	        	cwc.writeLine(OUTPORTS_TYPENAME + " " + OUTPORTS_NAME + ";", 0);
	        cwc.writeNewLine();

	        cwc.beginBox('*');
	        cwc.writeLine("Control Block Variables", StringAlignment.center);
	        cwc.endBox();
			for (ControlBlock block : getControlBlocks())
			{
				// The block type name is upper case, e.g. block Scope with implementation Main
				// gives SCOPE_MAIN.
				String typeName = (block.getName() + "_" + block.getUsedImplName()).toUpperCase();
				cwc.writeLine(typeName + " " + getUniqueBlockName(block) + ";", 0);
			}
        }
        
        // X2C identifier
        cwc.writeNewLine();
        cwc.writeCommentLine("Model identifier", 0);
        // Printed as unsigned hex padded to eight digits, e.g. 0x1234 gives 0x00001234u.
        cwc.writeLine(String.format("const uint32 %s = 0x%08Xu;",
        		MODEL_ID_VARNAME, getModelId()), 0);
            
        // create Scope variable
        if(scopeUsed)
        {
            cwc.writeNewLine();
            cwc.beginBox('*');
            cwc.writeLine("Scope", StringAlignment.center);
            cwc.endBox();
            // Move variable to CLA shared data RAM if enabled
            if (useCLA)
            	cwc.writeLine("#pragma DATA_SECTION(" + getScopeName() + ", \"" + CLA_RAM_FNC_SECTION_NAME + "\")", 0);
            String typeName = (SCOPE_BLOCKNAME + "_" + SCOPE_IMPNAME).toUpperCase();
            cwc.writeLine(typeName + " " + getScopeName() + ";", 0);
        }
        cwc.writeNewLine();
        
        // create memory buffers for Mask parameters
        writeMaskParameterBufferVariables(cwc, 0);
        
        if (writer.hasCoTBlocks())
        {
        	cwc.writeCommentLine("Mask Parameter variables", 0);
        	cwc.writeLine("struct x2cMaskParam x2cMaskParam;");
        	cwc.writeNewLine();
        }
        
        // create tables
        writeTables(cwc);
        cwc.writeNewLine();
        
        // write getModelSampleTime function
        cwc.writeNewLine();
        cwc.beginBox('*');
        cwc.writeLine("Model Sample Time", 0);
        cwc.endBox();
        cwc.writeLine("float_CoT getModelSampleTime(void)", 0);
        cwc.writeLine("{", 0);
        // Double.toString yields a valid C floating literal, e.g. the default 1e-4 prints as
        // 1.0E-4.
        cwc.writeLine("return ((float_CoT)" + Double.toString(getSampleTime()) +");", 4);
        cwc.writeLine("}", 0);
        cwc.writeNewLine();
        
        // #####        file content        #####
        
        // Initialization function
        cwc.beginBox('*');
        cwc.writeLine("Initialization", StringAlignment.center);
        cwc.endBox();
        cwc.writeLine("void " + INIT_FUNCTION_NAME + "(void)", 0);
        cwc.writeLine("{", 0);
		// Everything up to the closing brace of X2C_Init is indented by four; the indent is reset
		// to 0 before that brace.
		cwc.setLineStartPosition(4);
		cwc.beginBox('*');
		cwc.writeLine("Initialize Block Parameters", StringAlignment.center);
		cwc.endBox();
		cwc.writeNewLine();
		
		for (ControlBlock block : getControlBlocks())
		{
			String fullBlockName;
			// In structure mode the comment shows the full system path, e.g. systems Ctrl and PI
			// with block Gain give Ctrl/PI/Gain.
			if (structureEnabled)
			{
				List<String> names = block.getSystem().asSystemNames(true);
				if (names.isEmpty())
					fullBlockName = block.getMaskName();
				else
					fullBlockName = Utils.joinString("/", names) + "/" + block.getMaskName();
			} else
			{
				/* get prepared block name                                      */
				fullBlockName = getBlockMaskName(block);
			}
			/* list the mask parameter values as comments                       */
			cwc.writeCommentLine("Block: " + fullBlockName, StringAlignment.left);
			String[] namesMaskParam = block.getMask().getMaskParameterNames();
			for (int i = 0; i < namesMaskParam.length; i++)
			{
				MaskParameter maskParam = block.getMask().getMaskParameter(namesMaskParam[i]);
				cwc.writeCommentLine(maskParam.getName() + " = " + maskParam.getFormattedValue(), 4);
			}
			
			/* Get all of the control block's parameters using the unique name  */
			/* of the global block variable.                                    */
			String[] namesCtrlParam = block.getUsedImplementationParameterNames();
			for (int i = 0; i < namesCtrlParam.length; i++)
			{
				ImplementationParameter ctrlParam = block.getUsedImplementationParameter(namesCtrlParam[i]);
				if (ctrlParam.isArray())
				{
					ControllerDataType type = ctrlParam.getDataType();
					TableContent content;

					// Array parameters are stored in the flash or RAM table and the block gets a
					// pointer into it; scalars are assigned directly below.
					if 	(ctrlParam.isFlashArray())
						/* Distinguish between Flash and Ram arrays                     */
						content = flashContent;
					else
						content = ramContent;
                    
                    String ptr = "";
                    if (useCLA)
                    	ptr = ".ptr";
					
                    // The index is taken before addContent appends this parameter, so the pointer
                    // targets the start of this parameter's own entries.
                    cwc.writeLine(getUniqueBlockName(block) + "."
					+ ctrlParam.getName() + ptr + " = &" + content.getVariableName(type)
					+ "[" + content.getNextIndex(type) + "];", 4);
                    content.addContent(ctrlParam);
				} else
				{
					cwc.writeLine(getUniqueBlockName(block) + "." + ctrlParam.getName() + " = "
							+ ctrlParam.getValueC() + ";", 4);
				}
			}
			cwc.writeNewLine();
		}
		
		// Table files are written only after every block's arrays were added; writing earlier
		// would miss later entries.
		flashContent.writeContent(opts.workDirectory);
		ramContent.writeContent(opts.workDirectory);
		
		/* Write RAM table content function                                     */            
		if (ramContent.getTypes().length > 0)
		{
			cwc.writeNewLine();
			cwc.writeLine("/* Initialize RAM table content */", StringAlignment.left);
			cwc.writeLine("initRamTables();", StringAlignment.left);
		}
		cwc.writeNewLine();
		
		// Init order is parameters, inports, input links, outport links, block init calls, mask
		// parameters, then the TableStruct assignments, which come last.
		writeInportInitialization(cwc);
		cwc.writeNewLine();
		
		// write linkage of block inputs
		writeBlockInputsLinkage(cwc, useCLA);
		writeOutportLinkage(cwc);
		
		// Init Block functions
		cwc.writeNewLine();
		writeBlockInitFunctionCalls(cwc);
		cwc.writeNewLine();
		
        writeMaskParameterInitialization(cwc, 4);
        writeMaskParameterInitFunctions(cwc, 4);		
		
		/* initialize TableStruct tables                                        */
		writeInitTables(cwc, 4);
		
		cwc.setLineStartPosition(0);
		
        // close Init function
        cwc.writeLine("}", 0);
        cwc.writeNewLine();
        
        // Update function
        cwc.beginBox('*');
        cwc.writeLine("Run Block Update Functions", StringAlignment.center);
        cwc.endBox();
        if(!opts.enableRTOS)
        {
            cwc.writeLine("void " + UPDATE_FUNCTION_NAME + "(void)", 0);
            cwc.writeLine("{", 0);
            // Each factor above 1 gets a countdown counter. It starts at divider - 1, is reloaded
            // to the divider when it reaches 0, and is decremented at the end of every call.
            if(hasNonBaseStf)
            {
                // Example for factor 4: the counter reads 3, 2, 1, 0, so the fourth call runs the
                // group and reloads it to 4. The final decrement then makes it 3 again, so the
                // group runs on every fourth call.
                for(Integer stf : stfList)
                {
                    if(stf > 1)
                    {
                        cwc.writeLine("static uint16 " + "cnt_" + stf + " = " + "X2C" + "_UPDATE_" 
                      		  + stf + "_DIVIDER - 1u;", 4);
                    }
                }
                cwc.writeNewLine();
            }
            
            // call the separate scope update function if no blocks run with the scope's STF
            if(scopeUsed && !stfList.contains(scopeSTF))
                cwc.writeLine("X2C_Update_" + Integer.toString(scopeSTF) + "();", 4);
            
            for(Integer stf : stfList)
            {
                if(stf > 1)
                {
                    cwc.writeLine("if (" + "cnt_" + stf.toString() + " == 0u)", 4);
                    cwc.writeLine("{", 4);
                    
                    cwc.writeLine("cnt_" + stf + " = " + "X2C" + "_UPDATE_" + stf
                           + "_DIVIDER;", 8);
                    
                    for(Map.Entry<String, SortedMap<Integer, LinkedList<LinkedList<ControlBlock>>>> entry :
                            labeledUpdateMap.entrySet())
                    {
                        // Each label has one function per factor; all labels sharing this factor
                        // are called inside the same counter branch, in label order.
                        for (Integer curStf : entry.getValue().keySet()) 
                        {
                            if(curStf.equals(stf))
                                cwc.writeLine("X2C_Update_" + convertTaskLabel(entry.getKey())  
                                       + stf + "();", 8);
                        }
                    }
                    
                    cwc.writeLine("}", 4);
                }
                else
                {
                    for(Map.Entry<String, SortedMap<Integer, LinkedList<LinkedList<ControlBlock>>>> entry :
                        labeledUpdateMap.entrySet())
                    {
                        for (Integer curStf : entry.getValue().keySet()) 
                        {
                            if(curStf.equals(stf))
                                cwc.writeLine("X2C_Update_" + convertTaskLabel(entry.getKey())
                                        + stf + "();", 4);
                        }
                    }
                }
            }
                    
            // The decrement comes after the checks, so a counter reloaded to the divider during
            // this call ends it at divider - 1.
            if(hasNonBaseStf)
            {
                cwc.writeNewLine();           
                for(Integer stf : stfList)
                {
                    if(stf > 1)
                    {
                        cwc.writeLine("cnt_" + stf.toString() + "--;", 4);
                    }
                }
            }
            
            cwc.writeLine("}", 0);
            cwc.writeNewLine();
        }
        
        // run scope update of stf of model
        String SCOPE_UPDATE_FNC = SCOPE_BLOCKNAME + "_" + SCOPE_IMPNAME + "_Update(&" + getScopeName() + ");";
        // A standalone scope function is written only when no block runs at the scope's factor.
        // Otherwise the call is appended inside a block update function below.
        if(scopeUsed && !stfList.contains(scopeSTF))
        {
            writeUpdateFunctionHeader(cwc, scopeSTF);
            cwc.writeLine("{", 0);
            cwc.writeLine(SCOPE_UPDATE_FNC, 4);
            cwc.writeLine("}", 0);
            cwc.writeNewLine();
        }
        
        for(Map.Entry<String, SortedMap<Integer, LinkedList<LinkedList<ControlBlock>>>> entry :
            labeledUpdateMap.entrySet())
        {
            SortedMap<Integer, LinkedList<LinkedList<ControlBlock>>> updateList = entry.getValue();
            
            for(Integer stf : updateList.keySet())
            {
            	writeUpdateFunctionHeader(cwc, entry.getKey(), stf);
                cwc.writeLine("{", 0);
                
                for(LinkedList<ControlBlock> updateSets : updateList.get(stf))
                {
                    ControlBlock firstBlock = updateSets.getFirst();
                    String enableCondition = getEnableCondition(firstBlock);
                    int updateFncIndent;
                    
                    // getEnableCondition ends every term with " && ", and cutting the last four
                    // characters removes the final one. Example: "(a != 0) && (b != 0) && "
                    // becomes "(a != 0) && (b != 0)".
                    if(!enableCondition.isEmpty())
                    {
                        updateFncIndent = INDENT * 2;
                        cwc.writeLine("if (" + enableCondition.substring(0, 
                                enableCondition.length() - 4) + ")", INDENT);
                        cwc.writeLine("{", INDENT);
                    }
                    else
                        updateFncIndent = INDENT;
                        
                    writeUpdateFunctions(cwc, updateFncIndent, updateSets, opts.enableOptimization, useCLA);
                    
                    if(!enableCondition.isEmpty())
                    {
                        // In RESET mode every block of the run is reinitialised on each call while
                        // the condition is false, so it restarts from its initial state when
                        // enabled again.
                        if (firstBlock.getSystem().getEnableMode() == EnableMode.RESET)
                        {
                            cwc.writeLine("}", INDENT);
                            cwc.writeLine("else", INDENT);
                            cwc.writeLine("{", INDENT);
                            for(ControlBlock block : updateSets)
                                cwc.writeLine(block.getName() + "_" + block.getUsedImplName() 
                                        + "_Init(&" + getUniqueBlockName(block) + ");", INDENT * 2);                            
                        }
                        cwc.writeLine("}", INDENT);
                    }
                }
                // A reference comparison suffices because labelList holds the key objects of this
                // same map. It is evaluated only when the scope factor is among those in use, and
                // then labelList has an entry.
                if(stf == scopeSTF && scopeUsed && entry.getKey() == labelList.first())
                    cwc.writeLine(SCOPE_UPDATE_FNC, INDENT);
                cwc.writeLine("}", 0);
                cwc.writeNewLine();
            }
        }
        
        cwc.close();

        // #####        additional files        #####
        
        // Write HotInt code Template
        if(opts.enableHotint)
        {
        	// The templates come from the classpath. HotInt.c is filled in by HotIntCodeWriter,
        	// while HotInt.h is copied unchanged.
        	InputStream inTemplateC = Model.class.
        				  getResourceAsStream("/at/lcm/x2c/core/resource/HotInt.c");
        	InputStream inTemplateH = Model.class.
							  getResourceAsStream("/at/lcm/x2c/core/resource/HotInt.h");
            File hotintSourceFile = new File(opts.workDirectory, "HotInt.c");
            HotIntCodeWriter hotIntCW = new HotIntCodeWriter(hotintSourceFile, inTemplateC, this);
            hotIntCW.write();
            
            File hotintHeaderFile = new File(opts.workDirectory, "HotInt.h");
            FileUtils.copy(inTemplateH, hotintHeaderFile);
        }
        
        if (opts.enableSignalFiles)
        {
        	/* write signal information if desired                              */
            new SignalsFileWriter(this, structureEnabled).writeFiles(opts.workDirectory);
        }
        
        /* Delete CLA files if support is disabled                              */
        if(!useCLA)
        {
            File headerFile = new File(opts.workDirectory, CLA_HEADER_NAME);
            if(headerFile.exists())
                headerFile.delete();
            File sourceFile = new File(opts.workDirectory, CLA_SOURCE_NAME);
            if(sourceFile.exists())
                sourceFile.delete();
        }
    }
    
    private void writeClaCode(ModelWriterOptions opts, Map<String, SortedMap<Integer, LinkedList<LinkedList<ControlBlock>>>> claUpdateMap) 
    		throws IOException, Exception
    {
        boolean enableOptimization = true;
        
        TreeSet<Integer> stfList = getSampleTimeSet(claUpdateMap);

        File claHeaderFile = new File(opts.workDirectory, CLA_HEADER_NAME);
        CodeWriter cwh = new CodeWriter(claHeaderFile, 0, 120, "/*", "*/");
        cwh.writeGeneratedDoxygenHeader("Generated CLA model file.", null, true);
        cwh.writeGeneratedHeader(this);
        String headerDefine = CLA_HEADER_NAME.toUpperCase().replace(".", "_"); 
        cwh.writeLine("#ifndef " + headerDefine, 0);
        cwh.writeLine("#define " + headerDefine, 0);
        cwh.writeNewLine();

        // C++ definition for C header
        cwh.writeLine("#ifdef __cplusplus");
        cwh.writeLine("extern \"C\" {");
        cwh.writeLine("#endif");
        cwh.writeNewLine();

        cwh.beginBox('*');
        cwh.writeLine("Includes", 8);
        cwh.endBox();
        cwh.writeLine("#include \"Target.h\"", 0);
        cwh.writeNewLine();

        cwh.beginBox('*');
        cwh.writeLine("Type Definitions", 8);
        cwh.endBox();
        int unionCommentIndent = INDENT * 6;
        for(ControllerDataType curType : ControllerDataType.values())
        {
            cwh.writeLine("typedef union {", 0);
            cwh.write(curType.getName() + " *ptr;", INDENT);
            cwh.writeLine("/* aligned to lower 16-bits */", unionCommentIndent);
            cwh.write("uint32 pad;", INDENT);
            cwh.writeLine("/* 32-bits */", unionCommentIndent);
            cwh.writeLine("} " + Implementation.getUnionTypeName(curType, false) + ";", 0);
            cwh.writeNewLine();
            
            cwh.writeLine("typedef union {", 0);
            cwh.write("const " + curType.getName() + " *ptr;", INDENT);
            cwh.writeLine("/* aligned to lower 16-bits */", unionCommentIndent);
            cwh.write("const uint32 pad;", INDENT);
            cwh.writeLine("/* 32-bits */", unionCommentIndent);
            cwh.writeLine("} " + Implementation.getUnionTypeName(curType, true) + ";", 0);
            cwh.writeNewLine();
        }

        cwh.beginBox('*');
        cwh.writeLine("Defines", 8);
        cwh.endBox();
        cwh.writeLine("#define X2C_USE_UNION_FOR_POINTER", 0);
        cwh.writeLine("#define X2C_USE_TI_CLA", 0);

        for(Integer stf : stfList)
        {
            if(stf > 1)
                cwh.writeLine("#define X2C_" + CLA_LABEL + "_UPDATE_" + stf.toString() + "_DIVIDER"
                        + " (" + stf.toString() + "u)", 0);
        }
        cwh.writeNewLine();

        cwh.beginBox('*');
        cwh.writeLine("Functions", 8);
        cwh.endBox();
        cwh.writeLine("void X2C_Init_TI_CLA(void);", 0);
        if(!opts.enableRTOS)
            cwh.writeLine("void X2C_Update_TI_CLA(void);", 0);
        for(Map.Entry<String, SortedMap<Integer, LinkedList<LinkedList<ControlBlock>>>> entry :
                claUpdateMap.entrySet())
        {
            SortedMap<Integer, LinkedList<LinkedList<ControlBlock>>> updateList = entry.getValue();
            
            for(Integer stf : updateList.keySet())
                writeUpdatePrototype(cwh, entry.getKey(), stf);
        }

        cwh.writeNewLine();
        // C++ definition
        cwh.writeLine("#ifdef __cplusplus");
        cwh.writeLine("}");
        cwh.writeLine("#endif");
        cwh.writeNewLine();

        cwh.writeLine("#endif", 0);
        cwh.close();

        // CLA code file
        File claSourceFile = new File(opts.workDirectory, CLA_SOURCE_NAME);
        CodeWriter cwc = new CodeWriter(claSourceFile, 0, 120, "/*", "*/");
        cwc.writeGeneratedHeader(this);

        cwc.writeCommentLine("Generated file includes", 0);
        cwc.writeLine("#include \"" + CLA_HEADER_NAME + "\"", 0);
        cwc.writeLine("#include \"" + C_HEADER_NAME + "\"", 0);
        cwc.writeNewLine();

        Set<BlockInfo> usedBlockTypes = ModelWriter.getInstance().getUsedBlockTypes();
        PreprocessManager ppManager = PreprocessManager.getInstance();
        Set<String> includes = new HashSet<>();

        for(BlockInfo type: usedBlockTypes)
        {
            ControlBlock block = BlockManager.getInstance().getControlBlock(type.libName, type.blockName);
            if(block == null)
            {
                logger.info("CFSO: Block {} from library {} not found, skipped", type.blockName, type.libName);
                continue;
            }
            block.setUsedImplementation(type.usedImpName);
            includes.addAll(ppManager.getData(block).getIncludes());
        }
        
        if(includes.size() > 0)
        {
            cwc.writeCommentLine("Block includes", StringAlignment.left);
            boolean hasMathInclude = false;
            for(String include : includes)
            {
                if((include.endsWith("<math.h>") || include.endsWith("\"math.h\"")) && !hasMathInclude)
                {
                    cwc.writeLine("#include <CLAmath.h>", 0);
                    hasMathInclude = true;
                }
                else
                    cwc.writeLine("#include " + include, 0);                    
            }
            cwc.writeNewLine();
        }

        if(!opts.enableRTOS)
        {
            cwc.writeCommentLine("Global variables", StringAlignment.left);

            for(Integer stf : stfList)
            {
                if(stf > 1)
                    cwc.writeLine("static uint16 cnt_" + stf.toString() + ";", 0);
            }
            cwc.writeNewLine();
        }

        cwc.beginBox('*');
        cwc.writeLine("Initialize Global Variables", StringAlignment.center);
        cwc.endBox();
        cwc.writeLine("void X2C_Init_" + CLA_LABEL + "(void)", 0);
        cwc.writeLine("{", 0);
        if(!opts.enableRTOS)
        {
            for(Integer stf : stfList)
            {
                if(stf > 1)
                {
                    cwc.writeLine("cnt_" + stf.toString() + " = " + "X2C" + "_" + CLA_LABEL + "_UPDATE_" 
                            + stf.toString() + "_DIVIDER - 1u;", INDENT);
                }
            }
        }
        cwc.writeLine("}", 0);
        cwc.writeNewLine();

        cwc.beginBox('*');
        cwc.writeLine("Run Block Update Functions", StringAlignment.center);
        cwc.endBox();

        if(!opts.enableRTOS)
        {
            cwc.writeLine("void X2C_Update_" + CLA_LABEL + "(void)", 0);
            cwc.writeLine("{", 0);
            for(Integer stf : stfList)
            {
                if(stf > 1)
                {
                    cwc.writeLine("if (" + "cnt_" + stf.toString() + " == 0u)", INDENT);
                    cwc.writeLine("{", INDENT);                    
                    cwc.writeLine("cnt_" + stf.toString() + " = " + "X2C" + "_" + CLA_LABEL
                            + "_UPDATE_" + stf.toString() + "_DIVIDER;", INDENT * 2);
                    
                    for(Map.Entry<String, SortedMap<Integer, LinkedList<LinkedList<ControlBlock>>>> entry :
                            claUpdateMap.entrySet())
                    {
                        for (Integer curStf : entry.getValue().keySet()) 
                        {
                            if(curStf.equals(stf))
                                cwc.writeLine("X2C_Update_" + convertTaskLabel(entry.getKey()) + stf.toString()
                                        + "();", INDENT * 2);
                        }
                    }
                    
                    cwc.writeLine("}", INDENT);
                }
                else
                {
                    for(Map.Entry<String, SortedMap<Integer, LinkedList<LinkedList<ControlBlock>>>> entry :
                        claUpdateMap.entrySet())
                    {
                        for (Integer curStf : entry.getValue().keySet()) 
                        {
                            if(curStf.equals(stf))
                                cwc.writeLine("X2C_Update_" + convertTaskLabel(entry.getKey()) + stf.toString()
                                        + "();", INDENT);
                        }
                    }
                }
            }
            cwc.writeNewLine();
            for(Integer stf : stfList)
            {
                if(stf > 1)
                {
                    cwc.writeLine("cnt_" + stf.toString() + "--;", INDENT);
                }
            }
            cwc.writeLine("}", 0);
            cwc.writeNewLine();
        }
        
        for(Map.Entry<String, SortedMap<Integer, LinkedList<LinkedList<ControlBlock>>>> entry :
            claUpdateMap.entrySet())
        {
            SortedMap<Integer, LinkedList<LinkedList<ControlBlock>>> updateList = entry.getValue();
            
            for(Integer stf : updateList.keySet())
            {
                writeUpdateFunctionHeader(cwc, entry.getKey(), stf);
                cwc.writeLine("{", 0);
                
                for(LinkedList<ControlBlock> updateSets : updateList.get(stf))
                {
                    ControlBlock firstBlock = updateSets.getFirst();
                    String enableCondition = getEnableCondition(firstBlock);
                    int updateFncIndent;
                    
                    if(!enableCondition.isEmpty())
                    {
                        updateFncIndent = INDENT * 2;
                        cwc.writeLine("if (" + enableCondition.substring(0, 
                                enableCondition.length() - 4) + ")", INDENT);
                        cwc.writeLine("{", INDENT);
                    }
                    else
                        updateFncIndent = INDENT;
                        
                    writeUpdateFunctions(cwc, updateFncIndent, updateSets, enableOptimization, true);
                    
                    if(!enableCondition.isEmpty())
                    {
                        if (firstBlock.getSystem().getEnableMode() == EnableMode.RESET)
                        {
                            cwc.writeLine("}", INDENT);
                            cwc.writeLine("else", INDENT);
                            cwc.writeLine("{", INDENT);                            
                            for(ControlBlock block : updateSets)
                                cwc.writeLine(block.getName() + "_" + block.getUsedImplName() 
                                        + "_Init(&" + getUniqueBlockName(block) + ");", INDENT * 2);                            
                        }
                        cwc.writeLine("}", INDENT);
                    }
                }
                cwc.writeLine("}", 0);
                cwc.writeNewLine();
            }
        }

        cwc.close();
    }
    
    /**
     * Creates a blcok link between two given blocks and their respective 
     * port names.
     * @param srcBlock source block
     * @param srcOutportName name of source block's outport
     * @param destBlock destination block
     * @param destInportName name of destination block's inport
     * @throws Exception if mask port names are incorrect
     */
    private void connectBlocks(Block srcBlock, String srcOutportName, Block destBlock, String destInportName) throws Exception
    {
        MaskInport destInport = null;
        MaskOutport srcOutport = null;
        boolean inportFound = false;
        boolean outportFound = false;
        String[] strMaskInports;
        String[] strMaskOutports;

        // check if the destination inport exists in the destination Block to be connected
        strMaskInports = destBlock.getMask().getMaskInportNames();
        // The search stops at the first inport with that name.
        for (int i = 0; i < strMaskInports.length && !inportFound; i++)
        {
            MaskInport maskInport = destBlock.getMask().getMaskInport(strMaskInports[i]);
            if (maskInport.getName().equals(destInportName))
            {
                destInport = maskInport;
                inportFound = true;
            }

        }
        if (!inportFound)
            throw new Exception("Destination mask inport '" + destInportName + "' not found for "
                    + "block '" + destBlock.getUniqueId(true) + "'");

        // check if the source outport exists in the source Block to be connected
        strMaskOutports = srcBlock.getMask().getMaskOutportNames();
        for (int i = 0; i < strMaskOutports.length && !outportFound; i++)
        {
            MaskOutport maskOutport = srcBlock.getMask().getMaskOutport(strMaskOutports[i]);
            if (maskOutport.getName().equals(srcOutportName))
            {
                srcOutport = maskOutport;
                outportFound = true;
            }
        }
        if (!outportFound)
            throw new Exception("Source mask outport '" + srcOutportName + "' not found for "
                    + "block '" + srcBlock.getUniqueId(true) + "'");
        
        connectBlocks(srcBlock, srcOutport, destBlock, destInport);
    }
    
    /**
     * Connects the given Mask ports.
     * @param srcBlock source block
     * @param srcOutport connected outport
     * @param destBlock destination block
     * @param destInport connected inport
     * @throws Exception
     */
    private void connectBlocks(Block srcBlock, MaskOutport srcOutport, Block destBlock, MaskInport destInport) throws Exception
    {
    	ControllerDataType srcType;
    	ControllerDataType destType;
    	
    	// The block owning each port replaces the block argument, so data types and messages
    	// always refer to the port's own block.
    	srcBlock = srcOutport.getDedicatedBlock();
    	if (srcBlock instanceof ControlBlock)
    		srcType = ((ControlBlock)srcBlock).getUsedImplementationOutport(srcOutport.getName()).getDataType();
    	else if (srcBlock instanceof IoBlock)
    		srcType = ((IoBlock)srcBlock).getDataType();
    	else
    		throw new Exception("Invalid block type");
    	
    	destBlock = destInport.getDedicatedBlock();
    	if (destBlock instanceof ControlBlock)
    		destType = ((ControlBlock)destBlock).getUsedImplementationInport(destInport.getName()).getDataType();
    	else if (destBlock instanceof IoBlock)
    		destType = ((IoBlock)destBlock).getDataType();
    	else
    		throw new Exception("Invalid block type");
    	
    	// Types must match exactly; nothing is converted.
    	if (srcType != destType)
    	{
    		throw new Exception(String.format("Incompatible data types: %s::%s (%s) => %s::%s (%s)",
    				srcBlock.getUniqueId(true), srcOutport.getName(), srcType.getName(),
    				destBlock.getUniqueId(true), destInport.getName(), destType.getName()));
    	}    	
    	
        destInport.connectOutport(srcOutport);
    }
    
    /**
     * Creates a link between two given Simulink Blocks.
     * @param srcSubsysNames system hierarchy of source block
     * @param srcName  source block reference, can be
     * 			- mask name (for Simulink block representation) or
     * 			- block name (for X2C block library blocks)
     * @param srcOutport source block's outport
     * @param destSubsysNames system hierarchy of destination block
     * @param destName destination block reference, can be
     * 			- mask name (for Simulink block representation) or
     * 			- block name (for X2C block library blocks)
     * @param destInport destination block's inport
     * @throws Exception
     */
    public void connectBlocks(List<String> srcSubsysNames, String srcName, String srcOutport,
    		List<String> destSubsysNames, String destName, String destInport) throws Exception
    {
    	Block srcBlock = getBlock(srcSubsysNames, srcName);
    	Block destBlock = getBlock(destSubsysNames, destName);
    	connectBlocks(srcBlock, srcOutport, destBlock, destInport);
    }
    
    /**
     * Creates a link between two given Simulink Blocks.
     * @param srcSubsysNames system hierarchy of source block
     * @param srcName  source block reference, can be
     * 			- mask name (for Simulink block representation) or
     * 			- block name (for X2C block library blocks)
     * @param srcOutportNo index of source block's outport
     * @param destSubsysNames system hierarchy of destination block
     * @param destName destination block reference, can be
     * 			- mask name (for Simulink block representation) or
     * 			- block name (for X2C block library blocks)
     * @param destInportNo index of destination block's inport
     * @throws Exception
     */
    public void connectBlocks(List<String> srcSubsysNames, String srcName, int srcOutportNo,
    		List<String> destSubsysNames, String destName, int destInportNo) throws Exception
    {
    	Block srcBlock = getBlock(srcSubsysNames, srcName);
    	Block destBlock = getBlock(destSubsysNames, destName);
    	
    	logger.debug("Connect: Source block {}, outport index {} => Dest block {}, inport index {}",
    					srcBlock.getUniqueId(true), srcOutportNo, destBlock.getUniqueId(true),
    					destInportNo);
    	
    	MaskOutport[] srcOutports = srcBlock.getMask().getOutports();
    	// Indices are zero-based positions in the mask's port arrays.
    	if (srcOutportNo < 0 || srcOutportNo >= srcOutports.length)
    	{
    		logger.error("Connect error: Invalid outport index {} for source block {}",
    				srcOutportNo, srcBlock.getUniqueId(true));
    		throw new Exception("Invalid outport index " + srcOutportNo + " for "
    				+ "source block " + srcBlock.getUniqueId(true));
    	}
    	MaskInport[] destInports = destBlock.getMask().getInports();
    	if (destInportNo < 0 || destInportNo >= destInports.length)
    	{
    		logger.error("Connect error: Invalid inport index {} for destination block {}",
    				destInportNo, destBlock.getUniqueId(true));
    		throw new Exception("Invalid inport index " + destInportNo + " for "
    				+ "destination block " + destBlock.getUniqueId(true));
    	}
    	connectBlocks(srcBlock, srcOutports[srcOutportNo], destBlock, destInports[destInportNo]);
    }
    
    /**
     * Creates a link between two given Simulink Blocks.
     * @param srcMaskName Maskname of source block
     * @param srcOutportName name of source block's outport
     * @param destMaskName Maskname of destination block
     * @param destInportName name of destination block's inport
     * @throws Exception
     * @deprecated
     */
    @Deprecated
    public void connectBlocks(String srcMaskName, String srcOutportName, String destMaskName, String destInportName) throws Exception
    {
    	Block srcBlock = null;
    	Block destBlock = null;
        Block actBlock = null;
        boolean srcBlockFound = false;
        boolean destBlockFound = false;

        List<Block> allBlocks = new ArrayList<>();
        allBlocks.addAll(blocks);
        allBlocks.addAll(inportBlocks);
        allBlocks.addAll(outportBlocks);
        
        // search for both blocks
        Iterator<Block> allBlocksIter = allBlocks.iterator();
        // The search stops once both blocks are found. Because of the else, a block matching the
        // source name is never taken as the destination.
        while (allBlocksIter.hasNext() && (!srcBlockFound || !destBlockFound))
        {
            actBlock = allBlocksIter.next();
            if (actBlock.getMaskName().equals(srcMaskName))
            {
                srcBlock = actBlock;
                srcBlockFound = true;
            }
            else if (actBlock.getMaskName().equals(destMaskName))
            {
                destBlock = actBlock;
                destBlockFound = true;
            }
        }
        if (!srcBlockFound)
            throw new Exception("Source block '" + srcMaskName + "' not found in model");
        if (!destBlockFound)
            throw new Exception("Destination block '" + destMaskName + "' not found in model");

        connectBlocks(srcBlock, srcOutportName, destBlock, destInportName);
    }

    /**
     * Returns a block, which has a distinct masking type in Simulink, e.g.
     * a typical masking name for a gain block is "CodeBlocks/Gain".
     * @deprecated
     * @param maskName masking name of the control block
     * @return Control block instance
     * @throws Exception Block cannot be found in the model
     */
    @Deprecated
    public ControlBlock getControlBlock(String maskName) throws Exception
    {
        Iterator<ControlBlock> blockIt = blocks.iterator();
        ControlBlock actBlock = null;
        boolean found = false;
        while (blockIt.hasNext() && ! found)
        {
            actBlock = blockIt.next();
            if (actBlock.getMaskName().equals(maskName))
                found = true;
        }
        if (!found)
            throw new Exception("Block '" + maskName + "' not found!");

        return actBlock;
    }
    
    /**
     * Returns a control block with the given name.\n
     * Since a system can be embedded hierarchicly, the complete list of systems
     * has to be provided. An empty list or <code>null</code> will
     * access the root system.
     *
     * @param subsysNames List of systems, in which the block is embedded
     * @param name Name of the block, which should be returned
     * @return the control block
     * @throws Exception if block could not be found
     */
    public ControlBlock getControlBlock(List<String> subsysNames, String name) throws Exception
    {
    	Block block = getBlock(blockRoot, subsysNames, name);
    	if (block == null)
    		throw new Exception("Block '" + name + "' not found");
    	else
    		return (ControlBlock)block;
    }
    
    /**
     * Returns IO- or ControlBlock with the given name.\n
     * Since a system can be embedded hierarchicly, the complete list of systems
     * has to be provided. An empty list or <code>null</code> will
     * access the root system.
     *
     * @param subsysNames List of systems, in which the block is embedded
     * @param name Name of the block, which should be returned
     * @return <code>null</code> if block cannot be found, Block object if found
     */
    public Block getBlock(List<String> subsysNames, String name)
    {
    	Block block = null;
    	// Roots are searched in this order and the first hit wins, so a control block hides an IO
    	// block with the same path and name.
    	XSystem[] rootSystems = {blockRoot, inportRoot, outportRoot};
    	for (XSystem rootSystem : rootSystems)
    	{
    		block = getBlock(rootSystem, subsysNames, name);
    		if (block != null)
    		{
    			break;
    		}
    	}
    	return block;
    }
    
    /**
     * Returns a block with the given name below the given root system.
     * Since a system can be embedded hierarchicly, the complete list of systems
     * has to be provided. An empty list or <code>null</code> will
     * access the root system.
     *
     * @param rootSys root system to start the search from
     * @param subsysNames List of systems, in which the block is embedded
     * @param name Name of the block, which should be returned
     * @return <code>null</code> if block cannot be found, Block object if found
     */
    private Block getBlock(XSystem rootSys, List<String> subsysNames, String name)
    {
        Block block = null;
        XSystem curSystem = rootSys;
        
    	if (subsysNames != null)
    	{
	        for (String subsystem : subsysNames)
	        {
	            // A missing system on the way yields null rather than an exception.
	            curSystem = curSystem.getSystem(subsystem);
	            if (curSystem == null)
	                break;
	        }
    	}
        if (curSystem != null)
            block = curSystem.getBlock(name);
        return block;
    }
    
    /**
     * Returns a block with a distinct masking type, which is Simulink specific,
     * e.g. a typical masking name for a gain block is "CodeBlocks/Gain".
     * Or "matFile" for an inport block.
     * @deprecated
     * @param maskName masking name of the block
     * @return Block instance or null if block cannot be found
     */
    @Deprecated
    public Block getBlock(String maskName)
    {
        for (ControlBlock curBlock : blocks)
		{
		    if (curBlock.getMaskName().equals(maskName))
		        return curBlock;
		}
		for (IoBlock curInport : inportBlocks)
		{
		    if (curInport.getMaskName().equals(maskName))
		        return curInport;
		}
		for (IoBlock curOutport : outportBlocks)
		{
		    if (curOutport.getMaskName().equals(maskName))
		        return curOutport;
		}
        return null;
    }
    
    /**
     * Returns the root system of all control blocks
     * @return the root system of all control blocks
     */
    public XSystem getBlockRoot()
    {
    	return blockRoot;
    }
    
    /**
     * Returns the root system of all inport blocks
     * @return the root system of all inport blocks
     */
    public XSystem getInportRoot()
    {
    	return inportRoot;
    }
    
    /**
     * Returns the root system of all outport blocks
     * @return the root system of all outport blocks
     */
    public XSystem getOutportRoot()
    {
    	return outportRoot;
    }
    
    /**
     * Returns a list of all "control blocks", which are used in the model.
     * @deprecated
     * @return Block array
     */
    @Deprecated
    public ControlBlock[] getBlocks()
    {
    	return getControlBlocks();
    }
    
    /**
     * Returns a list of all "control blocks", which are used in the model.
     * @return Block array
     */
    public ControlBlock[] getControlBlocks()
    {
        ControlBlock[] blocks;
        blocks = this.blocks.toArray(new ControlBlock[this.blocks.size()]);
        // Each call returns a new sorted array, so generated code lists blocks in a stable order
        // however they were added.
        Arrays.sort(blocks);
        return blocks;
    }
    
    /**
     * Returns an Array of Strings, which are the mask names of all blocks in the
     * model.
     * @return String array including mask names
     */
    public String[] getBlockMaskNames()
    {
        ControlBlock[] blocks = this.getControlBlocks();
        String[] maskNames = new String[blocks.length];
        for (int i = 0; i < maskNames.length; i++)
            maskNames[i] = blocks[i].getMaskName();

        return maskNames;
    }

    /**
     * Returns an array of the mask names of all inports in the model
     * @return String array with mask names of the inports
     */
    public String[] getInportMaskNames()
    {
        IoBlock[] inports = getInports();
        String[] inportNames = new String[inports.length];
        for (int i = 0; i < inportNames.length; i++)
            inportNames[i] = inports[i].getMaskName();

        return inportNames;
    }

    /**
     * Returns a list of all inport blocks
     * @return Block array of inports
     */
    public IoBlock[] getInports()
    {
        IoBlock[] inports;
        inports = inportBlocks.toArray(new IoBlock[inportBlocks.size()]);
        Arrays.sort(inports);
        return inports;
    }
    
    /**
     * Returns a list of all outport blocks
     * @return Block array of outports
     */
    public IoBlock[] getOutports()
    {
        IoBlock[] outports;
        outports = outportBlocks.toArray(new IoBlock[outportBlocks.size()]);
        Arrays.sort(outports);
        return outports;
    }

    /**
     * Returns an inport block, which has the specified block name (Displayed name
     * For controller design)
     * @return Block instance of the inport
     * @param name
     * @throws Exception if the inport wasn't found
     * @deprecated
     */
    @Deprecated
	public IoBlock getInport(String name) throws Exception
    {
        for (IoBlock curInport : inportBlocks)
        {
        	if (curInport.getMaskName().equals(name))
        		return curInport;
        }
        throw new Exception("Inport block '" + name + "' not found");
    }
	
    /**
     * Returns an inport block with the given name (block name).\n
     * Since a system can be embedded hierarchicly, the complete list of systems
     * has to be provided. An empty list or <code>null</code> will
     * access the root system.
     * @param subsysNames List of systems, in which the block is embedded
     * @param name Name of the block, which should be returned
     * @return io block
     * @throws Exception if block cannot be found
     */
    public IoBlock getInport(List<String> subsysNames, String name) throws Exception
    {
    	Block block = getBlock(inportRoot, subsysNames, name);
    	if (block == null)
    		throw new Exception("Block '" + name + "' not found");
    	else
    		return (IoBlock)block;
    }

    /**
     * Returns an array of the mask names of all outports in the model
     * @return String array with mask names of the outports
     */
    public String[] getOutportMaskNames()
    {
        IoBlock[] outports = getOutports();
        String[] outportNames = new String[outports.length];
        for (int i = 0; i < outportNames.length; i++)
            outportNames[i] = outports[i].getMaskName();

        return outportNames;
    }
    
    /**
     * Returns an outport block, which has the specified block name (Displayed name
     * For controller design)
     * @return Block instance of the outport
     * @param name
     * @throws Exception if the outport wasn't found
     * @deprecated
     */
    @Deprecated
	public IoBlock getOutport(String name) throws Exception
    {
        for (IoBlock curOutport : outportBlocks)
        {
        	if (curOutport.getMaskName().equals(name))
        		return curOutport;
        }
        throw new Exception("Outport block '" + name + "' not found");
    }
    
    /**
     * Returns an outport block with the given name (block name).\n
     * Since a system can be embedded hierarchicly, the complete list of systems
     * has to be provided. An empty list or <code>null</code> will
     * access the root system.
     * @param subsysNames List of systems, in which the block is embedded
     * @param name Name of the block, which should be returned
     * @return io block
     * @throws Exception if block cannot be found
     */
    public IoBlock getOutport(List<String> subsysNames, String name) throws Exception
    {
    	Block block = getBlock(outportRoot, subsysNames, name);
    	if (block == null)
    		throw new Exception("Block '" + name + "' not found");
    	else
    		return (IoBlock)block;
    }
	
    /**
     * Sets the protocol of the model.
     * @deprecated
     * @param protocol Protocol instance to be set
     */
    @Deprecated
    public void setProtocol (Protocol protocol)
    {
    	this.protocol = protocol;
    }
    
    /**
     * Returns the model protocol.
     * @deprecated
     * @return Protocol instance
     */
    @Deprecated
    public Protocol getProtocol()
    {
    	return protocol;
    }

    /**
     * Returns the name of the model
     * @deprecated
     * @return name of the model, <code>null</code> if not set
     */
    @Deprecated
	public String getModelName()
    {
        return name;
    }
    
    /**
     * Returns the name of the model
     * @return name of the model, <code>null</code> if not set
     */
    public String getName()
    {
        return name;
    }
    
    /**
     * Returns the creation date of the model.
     * @return date as string in format <code>yyyy-MM-dd HH:mm</code>
     */
    public String getDateCreated()
    {
        return dateCreated;
    }

    /**
     * Returns the last change date of the model.
     * @return date as string in format <code>yyyy-MM-dd HH:mm</code>
     */
    public String getDateLastChange()
    {
        return dateLastChange;
    }
    
    /**
     * returns base sample time (real time model)
     * @return sample time as double
     */
    public double getSampleTime()
    {
        return sampleTime;
    }
    
    /**
     * Returns the XML file of the model, which will be modified while model
     * manipulation.
     * @return <code>File</code> if exists, <code>null</code> otherwise
     */
    public File getXmlFile()
    {
    	return xmlFile;
    }
    
    /**
     * Sets the name of the model
     * @deprecated
     * @param modelName name to be set
     * @throws IllegalArgumentException if name cannot be set properly
     */
    @Deprecated
	public void setModelName(String modelName)
    {
        if (modelName == null)              // check if modelName invalid
            throw new IllegalArgumentException("Invalid model name");
        else
            this.name = modelName;          // set modelName
    }
    
    /**
     * Sets the name of the model
     * @param name name to be set
     * @throws IllegalArgumentException if name cannot be set properly
     */
    public void setName(String name)
    {
        if (name == null)
            throw new IllegalArgumentException("Invalid model name");
        else
            this.name = name;
    }
    
    /**
     * Establishes all parameter connections. This must be performed after the
     * creation of the entire topology.
     * @throws Exception Source connection data are invalid
     */
    private void setBlockConnections() throws Exception
    {
        /* add all blocks together                                              */
        List<Block> blocks = new ArrayList<>();
        // Inports of all three kinds are resolved, including those of outport blocks.
        blocks.addAll(this.blocks);
        blocks.addAll(inportBlocks);
        blocks.addAll(outportBlocks);
        
        for (Block block : blocks)
        {
	        for (MaskInport maskInport : block.getMask().getInports())
	        {
	        	BlockLink srcLink = maskInport.getLink();
	        	// Unconnected inports store no block name and are skipped.
	        	if (srcLink.blockName == null || srcLink.blockName.isEmpty())
	        		// ignore empty inports
	        		continue;
	        	Block srcBlock = getBlock(srcLink.systemNames, srcLink.blockName);
	        	connectBlocks(srcBlock,
	        			maskInport.getConnectedOutportName(), maskInport.getDedicatedBlock(),
	        			maskInport.getName());
	        }
        }
    }
    
    /**
     * Sets base sample time (for real time model). This value will also be
     * used as default sample time by blocks in the model which don't have
     * their own sample time.
     * @param ts the desired sample time
     * @throws IllegalArgumentException
     */
    public void setSampleTime(double ts) throws IllegalArgumentException
    {
        // Zero, negative values and NaN fail this test and throw.
        if(ts > 0)
            sampleTime = ts;
        else 
            throw new IllegalArgumentException("Sample time must be greater than zero");
    }
    
    /**
     * Generates a list of ControlBlocks in the order of execution.
     * @return control blocks in execution order
     * @throws Exception if a loop containing a DFT=true blockdetected
     */
    private List<ControlBlock> orderBlocks()throws Exception
    {
    	logger.entry();
    	List<ControlBlock> tmpNonDftBlocks = new ArrayList<>();
    	List<IoBlock> tmpOutports = new ArrayList<>();
    	List<Block> tmpNoOutportBlocks = new ArrayList<>();
    	boolean connected;
    	
    	// reset order number if blocks were already ordered
    	for(IoBlock block : inportBlocks)
        {
    		block.resetOrder();
    		// track sink blocks
    		connected = false;
    		for (String outportName : block.getMask().getMaskOutportNames())
    			connected |= block.getMask().getMaskOutport(outportName).isConnected();
    		// add block to sinks if no outport is connected
    		if (!connected)
    			tmpNoOutportBlocks.add(block);
        }
    	for(IoBlock outport : outportBlocks)
    	{
    		outport.resetOrder();
    		tmpOutports.add(outport);
    	}
    	
    	// Start points of the backward scan are non-direct-feed-through blocks, and
    	// direct-feed-through blocks whose outports are absent or all unconnected. A
    	// direct-feed-through block with neither inports nor outports is in neither list and is
    	// picked up by the unreached scan below.
    	for(ControlBlock block : blocks)
    	{
    		block.resetOrder();
    		if (!block.isDirectFeedThrough())
    			tmpNonDftBlocks.add(block);
    		else if ((block.getInportSize() > 0) && (block.getOutportSize() == 0))
    			// block is a "sink" because there is no outport, only inports
    			tmpNoOutportBlocks.add(block);
    		else if (block.getOutportSize() > 0)
    		{
    			/* sinks are all blocks that don't have connected outports */
    			connected = false;
    			for (MaskOutport outport : block.getMask().getOutports())
    				connected |= outport.isConnected();
    			if (!connected)
    			{
    				tmpNoOutportBlocks.add(block);
    			}
    		}
    	}

    	// Sorting the start lists makes the result independent of insertion order, so the same
    	// model always yields the same generated code.
    	Collections.sort(tmpOutports);
    	Collections.sort(tmpNonDftBlocks);
    	Collections.sort(tmpNoOutportBlocks);

    	// scan all blocks for backward recursion, starting from blocks without
    	// direct feed-through and sinks
    	for (ControlBlock block : tmpNonDftBlocks)
    	{
    		recursiveOrderBlocks(0, block, new LinkedList<Block>());
    	}
    	for (IoBlock ioBlock : tmpOutports)
    	{
    		recursiveOrderBlocks(0, ioBlock, new LinkedList<Block>());
    	}
    	for (Block block : tmpNoOutportBlocks)
    	{
    		recursiveOrderBlocks(0, block, new LinkedList<Block>());
    	}
    	
    	// recursively scan any remaining not-reached blocks (e.g under non-algebraic loops)
    	// they might not be in tmpNonDftBlocks list depending on ordering
    	List<ControlBlock> unreachedBlocks = new ArrayList<>();
    	for (ControlBlock curBlock : blocks)
    	{
    		if (!curBlock.isOrdered)
    			unreachedBlocks.add(curBlock);
    	}
    	// Sorted so that fallback ordering of unreached blocks is also stable.
    	Collections.sort(unreachedBlocks);
    	for (ControlBlock block : unreachedBlocks)
    	{
    		logger.trace("Non-reached block: {}", block.getUniqueId(true));
    		recursiveOrderBlocks(0, block, new LinkedList<Block>());
    	}

    	// create an array of all blocks (IO-blocks are ignored)
    	ArrayList<ControlBlock> blocks = new ArrayList<>();
    	for (ControlBlock block : this.blocks)
    	{
    		blocks.add(block);
    	}
    	Collections.sort(blocks);
    	
    	TreeMap<Integer, ArrayList<ControlBlock>> orderMap = new TreeMap<>();
    	for (ControlBlock block : blocks)
    	{
    		int curOrder = block.getOrder();
    		if(!orderMap.containsKey(curOrder))
    		{
    			orderMap.put(curOrder, new ArrayList<ControlBlock>());
    		}
    		orderMap.get(curOrder).add(block);
    	}
    	LinkedList<ControlBlock> order = new LinkedList<>();

    	// Move all non DFT blocks first
    	order.addAll(tmpNonDftBlocks);
    	
    	// iterate over descending order ids - block order is also sorted by block IDs
    	for (int orderId : orderMap.descendingKeySet())
    	{
    		// The highest order is furthest upstream, so descending keys put producers before
    		// consumers. Non-direct-feed-through blocks are also in orderMap and are filtered out
    		// here because they were added above.
    		for (ControlBlock block : orderMap.get(orderId))
    		{
    			if (block.isDirectFeedThrough())
    				order.add(block);
    		}
    	}
        return logger.exit(order);
    }
    
    /**
     * Orders all block by recursively going through the model and increasing
     * a counter every time a block is reached. If a block is reached that 
     * has been visited already, the counter will be overwritten.
     * @param curOrderId current iteration order value
     * @param block current visited block
     * @param recursiveCheckList list to detect loops throughout recursion process
     */
    private void recursiveOrderBlocks(int curOrderId, Block block, LinkedList<Block> recursiveCheckList) throws Exception
    {    	
    	// A direct-feed-through block that is visited but not yet finished is still on the current
    	// descent. Reaching it again means a loop with no non-direct-feed-through block to break
    	// it, so generation stops.
    	if (!block.isFinished() && block.isVisited() && block.isDirectFeedThrough())
    		throw new Exception("Invalid loop @ block " + block.getUniqueId(true));
    	
        // This block was already ordered in an earlier descent. If it is on the current path, this
        // is a loop broken by a non-direct-feed-through block, and the descent stops. Otherwise
        // every block on the path is pushed below the reached block's order, so each one runs
        // after it.
        if(block.hasOrder() && block.isVisited())
        {
            if(recursiveCheckList.contains(block))          // inside loop
            {
                return;
            }
            else
            {
                // Worked example: the reached block has order 2 and the path holds S(0), A(1),
                // B(2). recOrder starts at 1, so B becomes 1, A becomes 0 and S becomes -1. Orders
                // only decrease here; a path block that is already lower keeps its value.
                int recOrder = block.getOrder() - 1;
                while(!recursiveCheckList.isEmpty())            
                {
                	Block removedBlock = recursiveCheckList.removeLast();
                    if(removedBlock.getOrder() > recOrder)
                    {
                        logger.debug("Update Order : Block = {} : Order {} => {}",
                                removedBlock.getUniqueId(true), removedBlock.getOrder(), recOrder);
                        removedBlock.setOrder(recOrder);
                    }
                    recOrder--;
                }
            }
        } 
        else                // block without order OR end of recursion
        {
        	// Only direct-feed-through blocks join the path used for loop detection. A
        	// non-direct-feed-through block is ordered only as a start point (order 0). Reached as
        	// an input, it ends the chain because its output does not depend on the current input.
        	if (block.isDirectFeedThrough())
        		recursiveCheckList.add(block);
        	else if (curOrderId != 0)
        		return;					// ignore NDFT blocks in a recursive call
        	
        	logger.debug("New Order : Block = {} : Order = {}", 
        			block.getUniqueId(true), curOrderId);
            // Orders grow with distance upstream: every block feeding this one is visited with
            // curOrderId + 1.
            block.setOrder(curOrderId);
            block.setVisited(true);
            
            // The LinkedHashSet puts the enable block first and drops repeated sources, so a block
            // feeding several inports is descended only once per visit.
            Set<Block> inportBlocks = new LinkedHashSet<>();
            XSystem blockSys = block.getSystem();
            if (blockSys != null)
            {
        		EnableBlock enableBlock = blockSys.getNextEnableBlock();
        		if (enableBlock != null)
        			inportBlocks.add(getBlock(enableBlock.systems, enableBlock.blockName));
            }
            
            for (MaskInport maskInport : block.getMask().getInports())
            {
            	inportBlocks.add(maskInport.getConnectedBlock());
            }
            
            for (Block inBlock : inportBlocks)
            {
        		// Each input gets its own copy of the path, so sibling branches never see each
        		// other's blocks as part of a loop.
        		LinkedList<Block> pathClone = new LinkedList<>(recursiveCheckList);
        		recursiveOrderBlocks(curOrderId + 1, inBlock, pathClone);
            }
            block.setFinished(true);
        }
    }
    
    /**
     * Returns the maximum occurring sample time factor.
     * @return maximum sample time factor by model
     */
    private int getMaxSampleTimeFactor()
    {
	// Starts at 1, so a model without time-dependent blocks reports the base rate.
	int maxFactor = 1;
	Block[] blocks = getAllBlocks();
	for (Block block : blocks)
	{
		if (block.isTimeDependent() && (maxFactor < block.getSampleTimeFactor()))
			maxFactor = block.getSampleTimeFactor();
	}
	return maxFactor;
    }
    
    /**
     * Calls recursive sample time factor operations for all blocks in the model
     * @throws Exception
     */
    public void updateSampleTimeFactor() throws Exception
    {
    	Block[] blocks = getAllBlocks();
    	
    	for (Block block : blocks)
    	{
    		// Only non-time-dependent blocks get a recomputed factor. Time-dependent blocks keep
    		// the factor they carry and act as fixed points of the propagation.
    		if (!block.isTimeDependent())
    			block.resetSampleTimeFactor();
    		
    		// 0 marks a block as not yet reached. Both fields must be cleared before the passes
    		// below, which treat any positive value as already set.
    		block.srcSTF = 0;
    		block.destSTF = 0;
    	}
    	
    	int maxTsFact = getMaxSampleTimeFactor();
    	
    	/* Sink Blocks define the source sample time of affected blocks */
    	Block[] sinks = getSinks();
		Arrays.sort(sinks);
    	for (Block sink : sinks)
    	{
    		// An untimed sink is seeded with the largest factor in the model, so a chain that
    		// reaches only untimed sinks runs at the slowest rate in use.
    		if (sink.isTimeDependent())
    			setSourceSTF(sink, sink.getSampleTimeFactor());
    		else
    			setSourceSTF(sink, maxTsFact);
    	}
    	Block[] sources = getSources();
		Arrays.sort(sources);
    	for (Block source : sources)
    	{
    		// An untimed source is seeded with 1, the base rate.
    		if (source.isTimeDependent())
    			setDestinationSTF(source, source.getSampleTimeFactor());
    		else
    			setDestinationSTF(source, 1);
    	}
    	
    	// update sample time factor for all non-time-dependent blocks using source and destination criteria
    	for (Block block : blocks)
    	{
    		if (block.isTimeDependent())
    			continue;
    		// A block takes the larger of the rates seen from downstream and upstream; a block
    		// reached from neither side defaults to 1. Example: fed by a source at 1 and feeding a
    		// sink at 4 gives srcSTF 4, destSTF 1 and factor 4.
    		if ((block.srcSTF == 0) && (block.destSTF == 0))
    			block.setSampleTimeFactor(1);
    		else if (block.srcSTF > block.destSTF)
    			block.setSampleTimeFactor(block.srcSTF);
    		else
    			block.setSampleTimeFactor(block.destSTF);
    	}
    }
    
    /**
     * Help method that calculates the source stf (from scopes to sources) 
     * for the specified block.
     * This method is called for every control block starting from the sink of 
     * this block
     * @param block current block in recursion
     * @param tsFact source stf of sink block
     */
    private void setSourceSTF(Block block, int tsFact)
    {
    	boolean updateNextBlocks = false;

    	// Propagation continues only when the new factor is smaller than the stored one, or none
    	// is stored. Each block therefore ends with the smallest factor of any sink behind it. The
    	// recursion stops where nothing changes, which also ends it on loops.
    	if (block.srcSTF > 0)
    	{
    		if (tsFact < block.srcSTF)
    			updateNextBlocks = true;
    	} else
    		updateNextBlocks = true;
    	
    	if (updateNextBlocks)
    	{
			// A time-dependent block on the way replaces the propagated factor with its own for
			// everything upstream of it.
			if (block.isTimeDependent())
				tsFact = block.getSampleTimeFactor();
	        block.srcSTF = tsFact;
	        Block[] prevBlocks = block.getPreviousBlocks();
	        for (Block prevBlock : prevBlocks)
	        {
	            setSourceSTF(prevBlock, tsFact);
	        }
    	} // no else part - attribute not updated -> no need to go deeper
    }
    
    /**
     * Help method that calculates the destination stf (from source to scopes)
     * for the specified block.
     * @param block
     * @param tsFact
     */
    private void setDestinationSTF(Block block, int tsFact)
    {
    	boolean updateNextBlocks = false;
    	// Mirrors setSourceSTF in the forward direction: each block ends with the smallest factor
    	// of any source in front of it, and recursion stops where nothing changes.
    	if (block.destSTF > 0)
    	{
    		if (tsFact < block.destSTF)
    			updateNextBlocks = true;
    	} else
    		updateNextBlocks = true;
    	
    	if (updateNextBlocks)
    	{
    		// A time-dependent block on the way passes its own factor on downstream.
    		if (block.isTimeDependent())
    			tsFact = block.getSampleTimeFactor();
	        block.destSTF = tsFact;
	        Block[] nextBlocks = block.getNextBlocks();
	        for (Block nextBlock : nextBlocks)
	        {
	            setDestinationSTF(nextBlock, tsFact);
	        }
    	} // no else part - attribute not updated -> no need to go deeper
    }
    
    /**
     * Returns all blocks that are part of this model.
     * @return all blocks
     */
    public Block[] getAllBlocks()
    {
	// The order is inports, outports, then control blocks; callers needing a stable order sort the
	// result.
	List<Block> allBlocks = new ArrayList<>();
	allBlocks.addAll(inportBlocks);		// inserts all inport blocks
	allBlocks.addAll(outportBlocks);	// inserts all outport blocks
	allBlocks.addAll(blocks);			// inserts all control blocks

    return allBlocks.toArray(new Block[allBlocks.size()]);
	}
    
    //	  ************ other help methods ****************  	//
    
    /** 
     * Returns all blocks, which don't have a block which is connected to their 
     * output lines. Basically there are two possibilities:
     *  <ul>
     *  <li> Block has inports and has no outports at all </li>
     *  <li> Block has outports but there is no connection for those lines</li>
     *  </ul> 
     * @return Sink blocks
     */
    public Block[] getSinks()
    {
    	Block[] blocks = getAllBlocks();
    	ArrayList<Block> tmpSinks = new ArrayList<>();
    	
    	boolean connected;
    	for (Block block : blocks)
    	{
    		connected = false;
    		MaskOutport[] maskOutports = block.getMask().getOutports();
    		for (MaskOutport maskOutport : maskOutports)
    		{
    			connected |= maskOutport.isConnected() ;
    		}
    		// A sink needs at least one inport, and then either no outports or none connected.
    		// Blocks without inports are never sinks.
    		if (block.getMask().getInports().length > 0 && (maskOutports.length == 0 || !connected))
    			tmpSinks.add(block);
    	}

    	Block[] sinks = tmpSinks.toArray(new Block[tmpSinks.size()]);
    	return sinks;
    }
    
    /**
     * Returns all blocks, which don't have an input port but at least one or
     * more output ports. These block, representing "sources" are no dependents
     * and can be executed as primary source. 
     * @return Source blocks
     */
    public Block[] getSources()
    {
	Block[] blocks = getAllBlocks();
	ArrayList<Block> tmpSrc = new ArrayList<Block>();

	for (Block block : blocks)
	{
	    // A source needs at least one outport and no inports.
	    if (block.getMask().getOutports().length > 0 && block.getMask().getInports().length == 0)
	    	tmpSrc.add(block);
	}
	
	Block[] sources = tmpSrc.toArray(new Block[tmpSrc.size()]);
	return sources;
    }
    
    /**
     * Returns the mask name of the block with all whitespace and
     * non-printable characters removed.
     * @param block
     * @return cleaned mask name of the block
     */
    private String getBlockMaskName(Block block)
    {
    	// \p{Graph} covers visible ASCII only, so spaces, control characters and non-ASCII letters
    	// are removed, e.g. "My Gain 1" becomes "MyGain1".
    	return block.getMaskName().replaceAll("[^\\p{Graph}]", "");
    }
    
    /**
     * Updates the Parameter Identifiers for all Blocks in the Model
     * Inport and Outport identifiers will also use this identifier as they
     * access equal buffer tables in the interface. 
     * Changes will not written into the model file. 
     */
    public void updateParameterIdentifiers() throws Exception
    {
    	logger.entry();
        
        // add all blocks together
    	List<Block> allBlocks = new ArrayList<>();
    	List<Block> ctrlBlocks = new ArrayList<>(blocks);
    	Collections.sort(ctrlBlocks);
    	List<Block> inports = new ArrayList<>(inportBlocks);
    	Collections.sort(inports);
    	List<Block> outports = new ArrayList<>(outportBlocks);
    	Collections.sort(outports);
    	allBlocks.addAll(ctrlBlocks);
    	allBlocks.addAll(inports);
    	allBlocks.addAll(outports);
    	
        // check static parameter identifier list, if it has no conflicts
        Set<Integer> staticIdentifiers = new HashSet<>();
        for (Block block : allBlocks)
        {
            // Static IDs must be unique across all blocks. They are reserved before any dynamic ID
            // is handed out.
            if(block.isStaticParamId && !staticIdentifiers.add(block.getParameterId()))
            {
                throw new Exception("Static Parameter Identifier conflict");
            }
        }
        
        // Dynamic IDs fill the gaps between static ones in control, inport, outport order, each
        // group sorted; the scope takes the next free value. Example: static {2, 3} and three
        // dynamic blocks give 1, 4 and 5, and the scope gets 6.
        int curParamId = 1;             // scan identifiers from 1 to n
        for(Block block : allBlocks)
        {
            if(!block.isStaticParamId)
            {
                // Skips every ID already taken statically.
                for(; staticIdentifiers.contains(curParamId); curParamId++);
                logger.debug("Param ID: {} | Block: {}", curParamId, block.getUniqueId(true));
                block.setParameterId(curParamId);
                curParamId++;        
            }
        }
        if(scopeUsed)
        {
            for(; staticIdentifiers.contains(curParamId); curParamId++);
            logger.debug("Scope Param ID: {}", curParamId);
            scopeParamIdentifier = curParamId;
            curParamId++;
        }
        
        logger.exit();
    }
    
    /**
     * Writes updated-function header with given sample time factor
     * @param writer CodeWriter
     * @param tsFact sample time factor
     * @throws IOException
     */
    private void writeUpdateFunctionHeader(CodeWriter writer, int tsFact) throws IOException
    {
		writer.writeCommentLine("X2C" + "_Update for blocks with " + String.valueOf(tsFact)
			+ "*Ts", StringAlignment.left);
		writer.writeLine("void " + getUpdateFunctionName(tsFact) + "(void)", 0);
    }
    
    private void writeUpdateFunctionHeader(CodeWriter writer, String label, int tsFact) throws IOException
    {
    	String commentLabel;
    	if (label.isEmpty())
    		commentLabel = "";
    	else
    		commentLabel = "_" + label;
		writer.writeCommentLine("X2C" + "_Update" + commentLabel + " for blocks with " + String.valueOf(tsFact)
			+ "*Ts", StringAlignment.left);
		writer.writeLine("void " + getLabeledUpdateFunctionName(label, tsFact) + "(void)", 0);
    }
    
    /**
     * Writes update function prototype with given sample time factor
     * @param writer CodeWriter
     * @param stf sample time factor
     * @throws IOException
     */
    private void writeUpdatePrototype(CodeWriter writer, String label, int stf) throws IOException
    {
    	writeUpdatePrototype(writer, getLabeledUpdateFunctionName(label, stf));
    }
    
    private void writeUpdatePrototype(CodeWriter writer, String fncName) throws IOException
    {
    	writer.writeLine("void " + fncName + "(void);", StringAlignment.left);
    }
    
    /**
     * Returns the update function name for the specified STF.
     * @param stf sample time factor
     * @return name of the update function called every stf period
     */
    private static String getUpdateFunctionName(int stf)
    {
    	return "X2C_Update_" + String.valueOf(stf);
    }
    
    private static String getLabeledUpdateFunctionName(String label, int stf)
    {
    	// Example: label "Fast" with factor 2 gives X2C_Update_Fast_2. The empty label gives
    	// X2C_Update_2, the same name getUpdateFunctionName builds.
    	return "X2C_Update_" + Model.convertTaskLabel(label) + String.valueOf(stf);
    }

    //	************ lots of static code generation help methods ********   //
    
    /**
     * Writes the inport parameter identifier table macro.
     * @param writer
     * @throws IOException 
     */
    private void writeInportParamIdMacro(CodeWriter writer) throws IOException
    {
        writer.writeLine("#define INPORT_PARAMID_TABLE \\", 0);
        // ensure ascending order of Parameter ID's
        List<IoBlock> tmp = new ArrayList<>(inportBlocks);
        // Each entry holds the parameter ID, the byte size of the data type and the inport
        // variable's address. The macro is written only when inports exist, and writeTables uses
        // it under the same condition.
        Collections.sort(tmp, new Comparator<IoBlock>()
        {
			@Override
			public int compare(IoBlock o1, IoBlock o2)
			{
				return Integer.valueOf(o1.getParameterId()).compareTo(Integer.valueOf(o2.getParameterId()));
			}
        });
        Iterator<IoBlock> inports = tmp.iterator();
        while (inports.hasNext())
        {
        	IoBlock inport = inports.next();
        	writer.write(
        			"{ " + inport.getParameterId() + "u, " + inport.getDataType().getByteSize() + "u, "
        			+ "&" + getUniqueBlockName(inport)
        			+ " }",
        		INDENT);
            if (inports.hasNext())
                writer.writeLine(", \\");
            else
                writer.writeLine("");
        }
    }
    
    /**
     * Returns the number of entries of the inport parameter ID table
     * @return table size including end entry
     */
    private int getInportParamIdTableSize()
    {
        // One row per inport plus the end entry, so 0 inports give 1.
        return inportBlocks.size() + 1;
    }
    
    /**
     * Writes the outport parameter identifier table macro.
     * @param writer
     * @throws IOException 
     */
    private void writeOutportParamIdMacro(CodeWriter writer) throws IOException
    {
        writer.writeLine("#define OUTPORT_PARAMID_TABLE \\", 0);
        // ensure ascending order of Parameter ID's
        List<IoBlock> tmp = new ArrayList<>(outportBlocks);
        Collections.sort(tmp, new Comparator<IoBlock>()
        {
			@Override
			public int compare(IoBlock o1, IoBlock o2)
			{
				return Integer.valueOf(o1.getParameterId()).compareTo(Integer.valueOf(o2.getParameterId()));
			}
        });
        Iterator<IoBlock> outports = tmp.iterator();
        while(outports.hasNext())
        {
        	IoBlock outport = outports.next();
        	writer.write(
        			"{ " + outport.getParameterId() + "u, " + outport.getDataType().getByteSize() + "u, "
        			+ "&" + getUniqueBlockName(outport) + " }",
        			INDENT);
        	if (outports.hasNext())
        		writer.writeLine(", \\");
        	else
        		writer.writeLine("");
        }
    }
    
    /**
     * Returns the number of entries of the outport parameter ID table
     * @return table size including end entry
     */
    private int getOutportParamIdTableSize()
    {
        return outportBlocks.size() + 1;
    }
    
    /**
     * Returns the number of entries of the block function table
     * @return table size including end entry
     */
    private int getBlockFunctionTableSize()
    {
        // One row per used block type, one for the scope when used, plus the end entry. Example: 3
        // types with the scope give 5.
        int blockFncTableSize = ModelWriter.getInstance().getUsedBlockTypes().size() + 1;
        if(scopeUsed)
            blockFncTableSize ++;
        return blockFncTableSize;
    }
    
    private void writeBlockInitFunctionCalls(CodeWriter cw) throws IOException
    {
    	cw.beginBox('*');
    	cw.writeLine("Run Block Init Functions", StringAlignment.center);
    	cw.endBox();
    	
    	for (ControlBlock block : getControlBlocks())
    	{
    		cw.writeLine(block.getName() + "_" + block.getUsedImplName() + "_Init"
    			+ "(&" + getUniqueBlockName(block) + ");", 4);
    	}
    	
    	if(scopeUsed)
    		cw.writeLine(SCOPE_BLOCKNAME + "_" + SCOPE_IMPNAME + "_Init(&" + getScopeName() + ");", 4);
    }
    
    /**
     * Writes the parameter identifier table macro.
     * @param writer
     * @throws IOException 
     */
    private void writeParameterMacro(CodeWriter writer) throws IOException
    {
    	writer.writeLine("#define PARAMETER_TABLE \\", 0);
    	// ensure ascending order of Parameter ID's
    	List<ControlBlock> tmp = new ArrayList<>(blocks);
    	Collections.sort(tmp, new Comparator<ControlBlock>()
    	{
			@Override
			public int compare(ControlBlock b1, ControlBlock b2)
			{
				return Integer.valueOf(b1.getParameterId()).compareTo(Integer.valueOf(b2.getParameterId()));
			}
    	});
    	Iterator<ControlBlock> ctrlBlocks = tmp.iterator();
    	while (ctrlBlocks.hasNext())
    	{
    		ControlBlock block = ctrlBlocks.next();
    		writer.write("{", INDENT);
    		writer.write(block.getParameterId() + "u, &" + getUniqueBlockName(block));
    		writer.write("}");
    		// A comma follows the last block entry only when the scope entry comes after it.
    		if (ctrlBlocks.hasNext() || scopeUsed)
                writer.writeLine(", \\");
    		else
                writer.writeLine("");
    	}
    	if (scopeUsed)
    	{
            writer.write("{", INDENT);
            writer.write(scopeParamIdentifier + "u, &" + getScopeName());
            writer.writeLine("}");
    	}
    }
    
    /**
     * Returns the number of entries of the parameter ID table
     * @return table size including end entry
     */
    private int getParameterIdTableSize()
    {
        // One row per control block, one for the scope when used, plus the end entry.
        int paramIdTableSize = blocks.size() + 1;
        if(scopeUsed)
            paramIdTableSize++;
        return paramIdTableSize;
    }    
    
    /**
     * Writes the linkage of all control block inputs.
     * @param cw
     * @throws IOException 
     */
    private void writeBlockInputsLinkage(CodeWriter cw, boolean useCLA) throws IOException
    {
    	String ptr = "";
    	if (useCLA)
    		ptr = ".ptr";
    	
    	cw.beginBox('*');
    	cw.writeLine("Link Block Inputs", StringAlignment.center);
    	cw.endBox();
        cw.writeNewLine();
        
        for (ControlBlock block : getControlBlocks())
        {
        	cw.writeCommentLine("Block " + getBlockMaskName(block), StringAlignment.left);
        	// block input linkage
            for(MaskInport maskInport : block.getMask().getInports())
            {
		Block maskOutportBlock = maskInport.getConnectedOutport().getDedicatedBlock();            
		            cw.writeLine(getUniqueBlockName(block) + "."
		                            + maskInport.getName() + ptr + " =", 4);
		        
                // Input pointers take the address of their source: a block output member, or the
                // IO block variable itself.
                if (maskOutportBlock instanceof ControlBlock)
                    cw.writeLine("&" + getUniqueBlockName(
                            maskInport.getConnectedOutport().getDedicatedBlock())
                            + "." + maskInport.getConnectedOutport().getName() + ";", 8);
                else if (maskOutportBlock instanceof IoBlock)
                    cw.writeLine("&" + getUniqueBlockName(
                            maskInport.getConnectedOutport().getDedicatedBlock()) + ";", 8);
                else
            		throw logger.throwing(Level.ERROR, new IllegalStateException("Block " 
            				+ maskOutportBlock.getUniqueId(true) + ": Invalid Block type"));
            }
            cw.writeNewLine();
        }
    }
    
    /** 
     * Writes the linkage of all outport blocks.
     * @param cw
     */
    private void writeOutportLinkage(CodeWriter cw) throws IOException
    {
    	cw.beginBox('*');
    	cw.writeLine("Link Outports", StringAlignment.center);
    	cw.endBox();
    	for (IoBlock block : getOutports())
        {
        	// an outport block has only one inport
        	MaskInport maskInport = block.getMask().getInports()[0];
        	MaskOutport connOutport = maskInport.getConnectedOutport();
        	Block connBlock = connOutport.getDedicatedBlock();
        	cw.writeLine(getUniqueBlockName(block) + " =", 4);
        	String connName;
        	// An outport fed directly by an inport points at the inport variable; otherwise it
        	// points at the output member of the producing block.
        	if (connBlock instanceof IoBlock)
        		connName = getUniqueBlockName(connBlock);
        	else
        		connName = getUniqueBlockName(connBlock) + "." + connOutport.getName();
        	
            cw.writeLine("&" +  connName + ";", 8);
        }
    }
    
    private void writeMaskParameterIncludes(CodeWriter writer, int pos) throws IOException
    {
		Set<CConversion> conversions = new HashSet<>();
		List<ControlBlock> cotBlocks = ModelWriter.getInstance().getCoTBlocks();
		for (ControlBlock block : cotBlocks)
		{
			/*
			 * If block has no parameters, ignore it as no store/load functions
			 * have to be called.
			 */
			if (block.getMask().hasParameters())
			{
				conversions.add(new CConversion(block.getUsedImplementation()));
	    		logger.debug("Adding C conversion for block {}", block.getUniqueId(true));
			}
		}
		
		if (!conversions.isEmpty())
			writer.writeCommentLine("Mask Parameter includes (Conversion-on-Target blocks)", pos);
		
		for (CConversion conversion : conversions)
		{
			writer.writeLine("#include \"" + conversion.getHeaderFileName() + "\"", pos);
		}
    }
    
    private void writeMaskParameterMacro(CodeWriter writer, int pos) throws IOException
    {
		// ensure ascending order of Parameter ID's
		Set<ControlBlock> sortedBlocks = new TreeSet<>(new Comparator<ControlBlock>()
				{
					@Override
					public int compare(ControlBlock o1, ControlBlock o2)
					{
						return Integer.valueOf(o1.getParameterId()).compareTo(Integer.valueOf(o2.getParameterId()));
					}
				});
		sortedBlocks.addAll(ModelWriter.getInstance().getCoTBlocks());
		
		writer.writeNewLine();
		writer.writeCommentLine("Mask Parameter identifier table", pos);
		writer.writeLine(String.format("static const %s %s [%d] = {",
						MP_ID_TYPE, MP_ID_NAME, getMaskParamIdTableSize()), pos);
		for (ControlBlock block : sortedBlocks)
		{
			Implementation usedImp = block.getUsedImplementation();
			CConversion conv = new CConversion(usedImp);
			String saveFncName;
			String loadFncName;
			String mpName;
			/*
			 * If block has no parameters, store/load functions won't be called 
			 */
			if (block.getMask().hasParameters())
			{
				saveFncName = conv.getSaveFunctionName();
				loadFncName = conv.getLoadFunctionName();
				mpName = "&" + getMaskParamVariableName(block);
			} else
			{
				saveFncName = "Common_SaveMP";
				loadFncName = "Common_LoadMP";
				mpName = "NULL";
			}
			writer.writeLine("{ " + block.getParameterId() + "u, &" + getUniqueBlockName(block)
					+ ", " + mpName + ", (tSaveMaskParameter)" + saveFncName 
					+ ", (tLoadMaskParameter)" + loadFncName + " }, ", pos + INDENT);
		}
		// The all-zero row is the end entry counted in getMaskParamIdTableSize.
		writer.write("{ 0u, NULL, NULL, NULL, NULL }", pos + INDENT);
		writer.writeLine(EOT_ENTRY_COMMENT);
		writer.writeLine("};", pos);
		
		writer.writeNewLine();
		writer.writeCommentLine("Extended Mask Parameter identifier table (used by Model API)", pos);
		// Not static, unlike the identifier table, because X2C.h declares it extern.
		writer.writeLine(String.format("const %s %s [%d] = {",
				MP_EXT_ID_TYPE, MP_EXT_ID_NAME, getMaskParamExtTableSize()), pos);
		for (ControlBlock block : sortedBlocks)
		{
			Implementation usedImp = block.getUsedImplementation();
			CConversion conv = new CConversion(usedImp);
			int maskParamCount = block.getMask().getParameters().length;
			String mpName;
			String convFnc;
			String backupFnc;
			String restoreFcn;
			if (maskParamCount > 0)
			{
				mpName = "&" + getMaskParamVariableName(block);
				/*
				 * Without a save function the default Model API functions are used
				 */
		        if(usedImp.hasSaveFunction())
		        {
					convFnc = conv.getConversionFunctionName();
					backupFnc = conv.getBackupFunctionName();
					restoreFcn = conv.getRestoreFunctionName();
		        } else
		        {
		        	convFnc = "Common_ConvertMP";
		        	backupFnc = "Common_BackupMP";
		        	restoreFcn = "Common_RestoreMP";
		        }
			} else
			{
				mpName = "NULL";
				convFnc = "Common_ConvertMP";
				backupFnc = "Common_BackupMP";
				restoreFcn = "Common_RestoreMP";
			}
			
			writer.writeLine("{ " + block.getParameterId() + "u, " + maskParamCount + "u"
					+ ", &" + getUniqueBlockName(block) + ", " + mpName
					+ ", (tConvertMaskParameter)" + convFnc 
					+ ", (tBackupMaskParameter)" + backupFnc 
					+ ", (tRestoreMaskParameter)" + restoreFcn + " }, ",
					pos + INDENT);
		}
		writer.write("{ 0u, 0u, NULL, NULL, NULL, NULL, NULL }", pos + INDENT);
		writer.writeLine(EOT_ENTRY_COMMENT);
		writer.writeLine("};", pos);
    }
    
    private int getMaskParamIdTableSize()
    {
    	return ModelWriter.getInstance().getCoTBlocks().size() + 1;
    }
    
    private int getMaskParamExtTableSize()
    {
    	return ModelWriter.getInstance().getCoTBlocks().size() + 1;
    }
    
    private void writeMaskParameterDataTable(CodeWriter writer, int pos) throws IOException
    {
        writer.writeNewLine();
        writer.writeCommentLine("Mask Parameter data table (used by Model API)", pos);
        
        writer.writeLine(String.format("const %s %s [%d] = {",
        		MP_DATA_TBL_TYPE, MP_DATA_TBL_NAME, getMaskParamDataTableSize()), pos);
        
        // ensure ascending order of Parameter ID's
        Set<ControlBlock> sortedBlocks = new TreeSet<>(new Comparator<ControlBlock>()
        		{
					@Override
					public int compare(ControlBlock o1, ControlBlock o2)
					{
						return Integer.valueOf(o1.getParameterId()).compareTo(Integer.valueOf(o2.getParameterId()));
					}
		        });
        // Only blocks whose implementation has a save function contribute rows.
        sortedBlocks.addAll(ModelWriter.getInstance().getCoTBlocksWithSaveFnc());
        
        // list contains only data of blocks which have a save function
        for (ControlBlock block : sortedBlocks)
        {
        	int blockParamId = block.getParameterId();
        	MaskParameter[] maskParams = block.getMask().getParameters();
        	// The parameter index restarts at 1 for every block.
        	int index = 1;
        	for (MaskParameter mp : maskParams)
        	{
        		MaskDataType mpType = mp.getMaskDataType();
        		int mpTypeVal;
        		// MaskDouble is written as type 1 and MaskComboBox as 2; any other type stops
        		// generation.
        		if (mpType instanceof MaskDouble)
					mpTypeVal = 1;
        		else if (mpType instanceof MaskComboBox)
        			mpTypeVal = 2;
				else
					throw new IllegalStateException("Invalid Mask Parameter data type");
        		// Maps the block's path in the model struct onto the same path in x2cMaskParam,
        		// e.g. x2cModel.blocks.A.B becomes x2cMaskParam.A.B. A name without that prefix is
        		// left unchanged.
        		String uniqueName = getUniqueBlockName(block).replace(MODEL_VARNAME + ".blocks", 
        				"x2cMaskParam");
        		
	        	writer.writeLine("{ " + blockParamId + "u, " 
	        			+ index + "u, &" + uniqueName + "." + mp.getName()
	        			+ ", 1u, " + mpTypeVal + "u },", pos + INDENT);
	        	index++; // increase array index
        	}
        }
        
        writer.write("{ 0u, 0u, NULL, 0u, 0u }", pos + INDENT);
        writer.writeLine(EOT_ENTRY_COMMENT);
        
        writer.writeLine("};", pos);
    }
    
    private int getMaskParamDataTableSize()
    {
    	int size = 1;
    	for (ControlBlock block : ModelWriter.getInstance().getCoTBlocksWithSaveFnc())
    		size += block.getMask().getParameters().length;
    	return size;
    }
    
    /**
     * Writes the assignments of the tables to the TableStruct.
     * @param writer
     * @throws IOException 
     */  
    private void writeInitTables(CodeWriter writer, int indent) throws IOException
    {
        writer.writeCommentLine("Initialize TableStruct tables", indent);
        // Runs at the end of X2C_Init, after all variables the tables point to are initialised.
        writer.writeLine("TableStruct->TFncTable = " + BLOCKFCTS_NAME + ";", indent);
        writer.writeLine("TableStruct->TParamTable = " + PARAMID_NAME + ";", indent);
        writer.writeLine("TableStruct->inportParamTable = " + INPORT_PARAMID_NAME + ";", indent);
        writer.writeLine("TableStruct->outportParamTable = " + OUTPORT_PARAMID_NAME + ";", indent);
        writer.writeLine("TableStruct->maskParameterTable = " + MP_ID_NAME + ";", indent);
    }

    /**
     * Writes the function, parameter and mask parameter tables.
     * @param writer
     * @throws IOException 
     */
    private void writeTables(CodeWriter writer) throws IOException
    {
    	writer.writeCommentLine("Block function table", 0);
        writer.writeLine(String.format("static const %s %s [%d] = {",
                        BLOCKFCTS_TYPE, BLOCKFCTS_NAME, getBlockFunctionTableSize()), 0);
        // FUNCTIONS and PARAMETER_TABLE expand the macros written into X2C.h; the bounds come from
        // the same counts used for those macros.
        writer.writeLine("FUNCTIONS,", INDENT);
        writer.write("{ 0u, NULL, NULL, NULL, NULL, NULL }", INDENT);
        writer.writeLine(EOT_ENTRY_COMMENT);
        writer.writeLine("};", 0);

        writer.writeNewLine();
        writer.writeCommentLine("Parameter identifier table", 0);
        writer.writeLine(String.format("static const %s %s [%d] = {",
                        PARAMID_TYPE, PARAMID_NAME, getParameterIdTableSize()), 0);
        writer.writeLine("PARAMETER_TABLE,", INDENT);
        writer.write("{ 0u, NULL }", INDENT);
        writer.writeLine(EOT_ENTRY_COMMENT);
        writer.writeLine("};", 0);
        
        final String END_PARAM_IO_TABLE = "{ 0u, 0u, NULL }";
        
        writer.writeNewLine();       
        writer.writeCommentLine("Inport Parameter identifier table", 0);
        writer.writeLine(String.format("static const %s %s [%d] = {",
        		IOPARAMID_TYPE, INPORT_PARAMID_NAME, getInportParamIdTableSize()), 0);
        // The macro exists only when there are inports, so without them the table holds just the
        // end entry.
        if (inportBlocks.size() > 0)
            writer.writeLine("INPORT_PARAMID_TABLE, ", INDENT);
        writer.write(END_PARAM_IO_TABLE, INDENT);
        writer.writeLine(EOT_ENTRY_COMMENT);
        writer.writeLine("};", 0);
        
        writer.writeNewLine();
        writer.writeCommentLine("Outport Parameter identifier table", 0);
        writer.writeLine(String.format("static const %s %s [%d] = {",
        		IOPARAMID_TYPE, OUTPORT_PARAMID_NAME, getOutportParamIdTableSize()), 0);
        if (outportBlocks.size() > 0)
            writer.writeLine("OUTPORT_PARAMID_TABLE, ", INDENT);
        writer.write(END_PARAM_IO_TABLE, INDENT);
        writer.writeLine(EOT_ENTRY_COMMENT);
        writer.writeLine("};", 0);
        
        writeMaskParameterMacro(writer, 0);
        writeMaskParameterDataTable(writer, 0);
    }
    
    private static String getMaskParamVariableName(ControlBlock block)
    {
		return ModelWriter.getUniqueMaskParamName(block);
    }
    
    private void writeMaskParameterInitialization(CodeWriter cw, int pos) throws IOException
    {
    	ModelWriter writer = ModelWriter.getInstance();
    	if (!writer.hasCoTBlocks())
    		return;
    	
    	List<ControlBlock> cotBlocks = writer.getCoTBlocks();
		cw.writeCommentLine("Initialize Mask parameter structures", pos);
		for (ControlBlock block : cotBlocks)
		{
			String varName = getMaskParamVariableName(block);
			for (MaskParameter param : block.getMask().getParameters())
			{
				MaskDataType type = param.getMaskDataType();
				String value = param.getValue();
				String name = param.getName();
				
				if (type instanceof MaskDouble)
				{
					if (((TNumeric)param.getMaskDataType().getData()).isScalar())
						cw.writeLine(varName + "." + name + " = (float64)" + value + ";", pos);
					else
					{
						// An array value emits an #error line, so the generated C does not compile
						// until conversion-on-target is disabled for that block.
						cw.writeLine("#error ARRAYS CURRENTLY NOT SUPPORTED - "
								+ "PLEASE DISABLE CONVERSION-ON-TARGET FOR BLOCK: " + block.getUniqueId(true), pos);
					}
				} else if (type instanceof MaskComboBox)
				{
					int index = ((MaskComboBox) type).getValueIndex();
					// A combo box stores the selected index as uint8, with the text value as a C
					// comment.
					cw.writeLine(varName + "." + name + " = (uint8)" + index + "; /* " + value + " */", pos);
				} else
				{
					logger.error("Invalid type {} in mask parameter {} in block {}",
							type.getMaskDataTypeName(), name, block.getUniqueId(true));
					throw new IllegalStateException("Invalid Mask parameter data type");
				}
			}
		}
		
		cw.writeNewLine();
    }
    
    private void writeInportInitialization(CodeWriter cw) throws IOException
    {
    	cw.beginBox('*');
    	cw.writeLine("Initialize Inports", StringAlignment.center);
    	cw.endBox();
    	
    	for (IoBlock inport : getInports())
        {
        	// BOOL inports start as false; all others start as 0 cast to their type.
        	if(inport.getDataType() == ControllerDataType.BOOL)
        		cw.writeLine(getUniqueBlockName(inport) + " = " + "false;");
        	else
        		cw.writeLine(getUniqueBlockName(inport) + " = " + "(" + inport.getDataType().getName()
        			+ ")0;");
        }
    }
    
    private void writeMaskParameterInitFunctions(CodeWriter cw, int pos) throws IOException
    {
    	ModelWriter writer = ModelWriter.getInstance();
    	if (!writer.hasCoTBlocks())
    		return;
    	
    	cw.writeCommentLine("Initialize Implementation parameters of "
    			+ "Conversion-on-Target blocks", pos);
    	
    	List<ControlBlock> cotBlocks = writer.getCoTBlocks();
		for (ControlBlock block : cotBlocks)
		{
			// Only blocks with mask parameters and a save function have an init function.
			if (block.getMask().hasParameters() && block.getUsedImplementation().hasSaveFunction())
			{
				CConversion conv = new CConversion(block.getUsedImplementation());
				cw.writeLine(conv.getInitFunctionName() + "(&" + getUniqueBlockName(block)
					+ ", &" + getMaskParamVariableName(block) + ");", pos);
			}
		}
		cw.writeNewLine();
    }
    
    /**
     * Generates the Conversion-on-Target buffers, sized for the largest
     * requirement of all Conversion-on-Target blocks.
     * @param cw
     * @throws IOException
     */
    private void writeMaskParameterBufferVariables(CodeWriter cw, int pos) throws IOException
    {
    	ModelWriter writer = ModelWriter.getInstance();
    	if (!writer.hasCoTBlocks())
    		return;
    	
    	// Converts byte sizes to uint64 cells, rounding up: 20 bytes give ceil(2.5) = 3 cells.
    	final double byteToCells = 1. / 8.; 
    	TargetResources resources = new TargetResources();
		List<ControlBlock> cotBlocks = writer.getCoTBlocks();
		for (ControlBlock block : cotBlocks)
		{
			// The buffers are shared, so each size is the largest requirement over all
			// Conversion-on-Target blocks.
			resources = resources.merge(new TargetResources(block));
		}
    	int mpSize64 = (int)Math.ceil(resources.maxMaskParamBufferSize * byteToCells);
    	int ipSize64 = (int)Math.ceil(resources.maxImpParamBufferSize * byteToCells);
		int saveSize = resources.maxSaveFncBufferSize;
		
		cw.writeCommentLine("Conversion-on-Target buffers", pos);
		cw.writeLine("uint64 MaskParamBuffer[" + mpSize64 + "];", pos);
		cw.writeLine("uint64 ImplParamBuffer[" + ipSize64 + "];", pos);
		// The save buffer stays sized in bytes.
		cw.writeLine("uint8 SaveFncDataBuffer[" + saveSize + "];", pos);
		cw.writeNewLine();
    }
    
    private void writeStructure(CodeWriter cw, int pos) throws IOException
    {
    	cw.beginBox('*');
    	cw.writeLine("Model structure definition", StringAlignment.center);
    	cw.endBox();

    	ModelWriter writer = ModelWriter.getInstance();
    	// ModelWriter writes the members: the control block tree first, then inports, then
    	// outports.
    	cw.writeLine("struct " + MODEL_STRUCTTYPE + " {", pos);
    	// create control blocks from tree
    	writer.writeControlBlockStructure(cw, pos + INDENT, INDENT);
    	
    	// create inport block structure with variable type
    	if (inportBlocks.isEmpty())
    		cw.writeCommentLine("No Inports in Model", pos + INDENT);
    	else
    	{
    		writer.writeInportStructure(cw, pos + INDENT, INDENT);
    	}
    	
    	// create outport block structure with variable types
    	if (outportBlocks.isEmpty())
    		cw.writeCommentLine("No Outports in Model", pos + INDENT);
    	else
    	{
    		writer.writeOutportStructure(cw, pos + INDENT, INDENT);
    	}
    	
    	cw.writeLine("};", pos);
    }
    
    private String getUniqueBlockName(Block block)
    {
    	return ModelUtils.getUniqueBlockName(block, structureEnabled);
    }
    
    static String getBlockName(Block block)
    {
    	// Example: systems Ctrl and PI with mask name Gain give Ctrl_PI_Gain before getCName; a
    	// block at the root uses its mask name alone.
    	List<String> sysNames = block.getSystem().asSystemNames(true);
    	String name;
    	if (sysNames.isEmpty())
    		name = block.getMaskName();
    	else
    		name = Utils.joinString("_", block.getSystem().asSystemNames(true)) + "_" + block.getMaskName();
    	
    	return Utils.getCName(name);
    }
    
    private String getScopeName()
    {
    	// The declaration and every reference get the scope name from here, so they always match
    	// the current mode.
    	if (structureEnabled)
    		return SCOPE_VARNAME;
    	else
    		return "TScope";
    }
    
    @Override
    public String toString()
    {
        return name;
    }

    /**
     * Converts a task label into a function name part.
     * @param label task label
     * @return empty string for an empty label, otherwise the label followed by '_'
     */
    private static String convertTaskLabel(String label)
    {
        String convertedLabel;
        // Example: "" gives "" and "Fast" gives "Fast_".
        if(label.isEmpty())
            convertedLabel = "";
        else
            convertedLabel = label + "_";
        return convertedLabel;
    }
    
    /**
     * Returns C code for enable condition
     * @param block
     * @return enableCondition
     */
    private String getEnableCondition(ControlBlock block)
    {
        String enableCondition = "";
        
    	XSystem system = block.getSystem();
    	if (system != null)
    	{
            List<EnableBlock> enableConfigs = system.getEnableBlocks();
            for(EnableBlock enableConfig : enableConfigs)
            {
		    	Block enableBlock = getBlock(enableConfig.systems, enableConfig.getName());
		
	            // Control-block enables test the named outport member, IO-block enables test the
	            // port variable. Any nonzero value enables.
	            if (enableBlock instanceof ControlBlock)
	                enableCondition = enableCondition.concat("(" + getUniqueBlockName(enableBlock)
	                        + "." + enableConfig.getOutportName() + " != 0)");
	            else if (enableBlock instanceof IoBlock)
	                enableCondition = enableCondition.concat("(" + getUniqueBlockName(enableBlock)
	                        + " != 0)");
	            else
	            {
	        		IllegalStateException ise = new IllegalStateException("Block " + enableBlock.getUniqueId(true) + ": Invalid enable block type");
	        		throw logger.throwing(Level.ERROR, ise);
	        	}
	            
	            // Every term, including the last, is followed by " && ", and callers strip the
	            // final four characters. Without enable blocks the result is "", which callers
	            // treat as unconditional.
	            enableCondition = enableCondition.concat(" && ");
            }
    	}
        return enableCondition;
    }
    
    private void writeUpdateFunctions(CodeWriter cwc, int indent, List<ControlBlock> blocks, 
            boolean enableOptimization, boolean useUnionPtr) throws IOException, Exception
    {
        String blockName;
        String impName;
        String strUpdate;
        String blockUniqueName;
        for (ControlBlock block : blocks)
        {
            blockName = block.getName();
            impName = block.getUsedImplName();
            blockUniqueName = "&" + getUniqueBlockName(block);

            strUpdate = blockName + "_" + impName + "_Update(" + blockUniqueName + ");";
            cwc.writeLine(strUpdate, indent);
        }
    }
    
	private void updateModelId() throws Exception
	{
		modelId = new ModelIdentifier(this).getIdentifier();
	}
	
	/**
	 * Every call recomputes the ID from the current model through ModelIdentifier and overwrites
	 * modelId.
	 */
	public long getModelId() throws Exception
	{
		updateModelId();
	    return modelId;
	}
	
	public Long getAuxModelId()
	{
	    return modelIdAux;
	}
	
	public void clearAuxModelId()
	{
		// Clearing returns the model to the state where code generation is allowed.
		modelIdAux = null;
	}
	
	public void setAuxModelId() throws Exception
	{
		// Freezes the current ID; while it is set, writeCCode refuses to run and writeToXml stores
		// it.
		modelIdAux = getModelId();
	}
}
