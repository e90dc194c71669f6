package at.lcm.x2c.core.structure;

import at.lcm.bu21.general.dtypes.TNumeric;
import at.lcm.bu21.general.utils.CloneException;
import at.lcm.x2c.addon.cfso.PreprocessManager;
import at.lcm.x2c.communication.dsp.ProcessorInfo;
import at.lcm.x2c.communication.protocol.Protocol;
import at.lcm.x2c.core.structure.converter.XMLConverter;
import at.lcm.x2c.core.structure.xsd.XMLValidator;
import at.lcm.x2c.utils.ControllerDataType;
import at.lcm.x2c.utils.FileUtils;
import at.lcm.x2c.utils.MapFileData;
import at.lcm.x2c.utils.TargetResources;
import at.lcm.x2c.utils.Utils;
import at.lcm.x2c.utils.VersionHistory;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.math.BigInteger;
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
import java.util.Map.Entry;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.TreeSet;

import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.XMLStreamWriter;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class Model implements Serializable{
	
	private static final long serialVersionUID = 1L;
	
    /** Log4j2 Logger */
	private final static Logger logger = LogManager.getLogger();
	
	/** @def XML_SAMPLETIME Sampletime name in XML file */
	private static final String XML_SAMPLETIME = "SampleTime";
	/** @def XML_MODELNAME Name tag in XML file */
	private static final String XML_MODELNAME = "ModelName";
	/** @def XML_DATECREATED Date tag in XML file */
	private static final String XML_DATECREATED = "DateCreated";
	
	/** @def XML_DATECHANGED Date of last change tag in XML file */
	private static final String XML_DATECHANGED = "DateLastChange";
	
	/** @def XML_SCOPE Scope tag in XML file */
	private static final String XML_SCOPE = "Scope";
	/** @def XML_SCOPE_USED Used attribute in Scope in XML file */
	private static final String XML_SCOPE_USED = "IsUsed";
	/** @def XML_SCOPE_PARAMID Parameter identifier in Scope tag in XML file */
	private static final String XML_SCOPE_PARAMID = "ParameterId";
	
	/**
	 * @def NOMODELAPI_DEFINE 
	 * @deprecated Obsolete
	 * Define used to disable Model API */
	@Deprecated 
	public static final String NOMODELAPI_DEFINE = "X2C_NO_MODEL_API";
	
    /** @def C_SOURCE_NAME Name of generated source file */
	public static final String C_SOURCE_NAME = "X2C.c";
	/** @def C_HEADER_NAME Name of generated header file */
	public static final String C_HEADER_NAME = "X2C.h";
	
	/** @def OUTPORTS_NAME Name of the outports variable */
	public static final String OUTPORTS_NAME = "Outports";
	/** @def INPORTS_NAME Name of the inports variable */
	public static final String INPORTS_NAME = "Inports";
	
	/** @def INIT_FUNCTION_NAME */
	public static final String INIT_FUNCTION_NAME = "X2C_Init";
	/** @def UPDATE_FUNCTION_NAME */
	public static final String UPDATE_FUNCTION_NAME = "X2C_Update";
	
	/** @def OUTPORTS_TYPENAME Type name of the outports structure */
	static final String OUTPORTS_TYPENAME = "TOutports";
	/** @def INPORTS_TYPENAME Type name of the inports structure */
	static final String INPORTS_TYPENAME = "TInports";
	
	
	/** @def BLOCKFCTS_TYPE Type name of a block function */
	private static final String BLOCKFCTS_TYPE = "tBlockFunctions";
	/** @def BLOCKFCTS_NAME Name of the block function table */
	private static final String BLOCKFCTS_NAME = "blockFunctionTable";
	/** @def PARAMID_TYPE Type name of an entry in the parameter identifier table */
	private static final String PARAMID_TYPE = "tParameterTable";
	/** @def PARAMID_NAME Name of the parameter identifier table */
	private static final String PARAMID_NAME = "parameterIdTable";
	/** @def IOPARAMID_TYPE Type of the entries in the inport/outport parameter identifier table*/
	private static final String IOPARAMID_TYPE = "tIoParamIdEntry";
	/** @def INPORT_PARAMID_NAME Name of the inport parameter identifier table*/
	private static final String INPORT_PARAMID_NAME = "inportParamIdTable";
	/** @def OUTPORT_PARAMID_NAME Name of the outport parameter identifier table*/
	private static final String OUTPORT_PARAMID_NAME = "outportParamIdTable";
	/** @def MP_ID_NAME Name of the mask parameter identifier table (used by base scheduler) */
	private static final String MP_ID_NAME = "maskParamIdTable";
	/** @def MP_ID_TYPE Type name of the mask parameter identifier table (used by base scheduler) */
	private static final String MP_ID_TYPE = "tMaskParameterEntry";
	/** @def MP_EXT_ID_NAME Name of the extended mask parameter identifier table (used by Model API) */
	private static final String MP_EXT_ID_NAME = "maskParamExtTable";
	/** @def MP_EXT_ID_TYPE Type name of the extended mask parameter identifier table (used by Model API) */
	private static final String MP_EXT_ID_TYPE = "tMaskParamExtRecord";
	/** @def MP_DATA_TBL_NAME Name of the mask parameter data table (used by Model API) */
	private static final String MP_DATA_TBL_NAME = "maskParamDataTable";
	/** @def MP_DATA_TBL_TYPE Type name of the mask parameter data table (used by Model API) */
	private static final String MP_DATA_TBL_TYPE = "tMaskParamDataRecord";
	
	
	/** @var DATE_FORMAT Format of a date string */
	static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd HH:mm");
	/** @def INDENT indentation */
	private static final int INDENT = 4;
	
	/** @def SCOPE_BLOCKNAME Block name of scope */
	public static final String SCOPE_BLOCKNAME = "Scope";
	/** @def SCOPE_IMPNAME Implementation name of scope */
	public static final String SCOPE_IMPNAME = "Main";
	/** @def SCOPE_LIBNAME Library name of scope */
	public static final String SCOPE_LIBNAME = "General";
	
	/** @def SCOPE_VARNAME Name of the Scope variable */
	private static final String SCOPE_VARNAME = "x2cScope";
	
	public static final String MODEL_VARNAME = "x2cModel";
	
	/** @def MODEL_STRUCTTYPE Definition of the Model structure */
	static final String MODEL_STRUCTTYPE = "x2cModel";
	
	/** @def MODEL_ID_VARNAME Name of the model identifier variable */
	private static final String MODEL_ID_VARNAME = "x2cModelIdentifier";
	
	/** @def CLA_LABEL label for code to be executed on TI CLA */
	private static final String CLA_LABEL = "TI_CLA";
	
	/** @def CLA_SOURCE_NAME Name of generated source file for TI CLA if used in Model */
	private static final String CLA_SOURCE_NAME = "CodeCLA.cla";
	
	/** @def CLA_HEADER_NAME Name of generated header file for TI CLA if used in Model */
	private static final String CLA_HEADER_NAME = "CodeCLA.h";
	
	/** @def CLA_RAM_FNC_SECTION_NAME Name of RAM data section used for CLA if used in Model */
	private static final String CLA_RAM_FNC_SECTION_NAME = "ClaDataRam";
	
	/** @def EOT_ENTRY_COMMENT End-of-table comment */
	private static final String EOT_ENTRY_COMMENT = "/* End of table entry */";
	
	/** @def SCOPE_TS_FACT */
	private static final int SCOPE_TS_FACT = 1;
	
	/** @var name Name of the model */
	private String name;
	/** @var blocks Control blocks of the model */
	private List<ControlBlock> blocks;
	/** @var inportBlocks Inport blocks */
	private List<IoBlock> inportBlocks;
	/** @var outportBlocks Outport blocks */
	private List<IoBlock> outportBlocks;
    /** @var protocol  @deprecated Obsolete*/
	@Deprecated
	private Protocol protocol;
	/** @var dateCreated Date of creation of the model */
	private String dateCreated;
	private String dateLastChange;
	/** @var sampleTime Sample time of the model */
	private double sampleTime;
	/** @var scopeUsed Flag whether the Scope is used in the model */
	private boolean scopeUsed;
	/** @var scopeAddr  @deprecated Obsolete*/
	@Deprecated
	private long scopeAddr = 0L;
	/** @var scopeParamIdentifier Parameter id of scope */
	private int scopeParamIdentifier;
    /** @var parameterIdUsed @deprecated Obsolete */
	@Deprecated
	private final boolean parameterIdUsed = true;
	/** @var xmlFile Model XML file */
	protected File xmlFile;
	
	private ModelSimulationParameters simulationParameters;
	
	/** @var blockRoot Model tree structure root of the control blocks */
	private final XSystem blockRoot;
	private final XSystem inportRoot;
	private final XSystem outportRoot;
	
	private boolean structureEnabled;

	/**
	 * Default Constructor of a model
	 */
	public Model(){
		// Name "Model" and sample time 0.
		this("Model", 0);
	}
	
    /**
    * Constructor of a model
    * @param modelName Name of the model
    * @param ts Sample time of the model
    */
	public Model(String modelName, double ts){
		this.setName(modelName);
		this.setSampleTime(ts);
		
		// Init lists
		this.blocks = new ArrayList<ControlBlock>();
		this.inportBlocks = new ArrayList<IoBlock>();
		this.outportBlocks = new ArrayList<IoBlock>();
		
		// Set date
		this.dateCreated = DATE_FORMAT.format(new Date());
		this.dateLastChange = DATE_FORMAT.format(new Date());
		
		// Use scope
		this.scopeUsed = true;
		
		simulationParameters = new ModelSimulationParameters();
		
		blockRoot = new XSystem("blocks", "Control Blocks");
		inportRoot = new XSystem("inports", "Inports");
		outportRoot = new XSystem("outports", "Outports");
		
		// Structured code is the default; flat code is written only when this flag is cleared.
		structureEnabled = true;
	}
	
	public void setStructureEnabled(boolean value) {
		structureEnabled = value;
	}
	
	public boolean isStructureEnabled() {
		return structureEnabled;
	}
	
	public ModelSimulationParameters getSimulationParameters() {
		return simulationParameters;
	}
	
    /**
    * @deprecated
    */
	@Deprecated
    public boolean isParameterIdUsed() {
        // Always true; setParameterIdUsed ignores its argument.
        return parameterIdUsed;
    }

    /**
    * @deprecated
    */
	@Deprecated
    public void setParameterIdUsed(boolean paramIdUsed) {
    }
	
    /**
    * @deprecated
    */
	@Deprecated
	public long getScopeAddress(){
		return this.scopeAddr; 
	}
	
    /**
    * Gets the scope parameter identifier
    * @return Scope parameter identifier
    */
	public int getScopeParameterId() {
		return scopeParamIdentifier;
	}
	
    /**
    * @deprecated
    */
	@Deprecated
	public void updateAddresses(File mapFile, Protocol protocol) throws Exception {
		updateAddresses(mapFile, protocol.getProcessorInfoData());
	}
	
	@Deprecated
	public void updateAddresses(File mapFile, ProcessorInfo targetInfo) throws Exception {
		MapFileData mapFileData = targetInfo.getMapFileContent(mapFile.getAbsolutePath());
		updateAddresses(mapFileData, targetInfo);
	}
	
	/**
	 * Block and port addresses are looked up only for flat code; with structure enabled only the
	 * scope address is set. Block symbols are "T" plus the C name of the mask name. Ports are laid
	 * out in list order from the Inports or Outports symbol: each address goes through
	 * checkNextAddress, and the next is taken from getNextBaseAddress.
	 */
	@Deprecated
	private void updateAddresses(MapFileData mapFileData, ProcessorInfo targetInfo) throws Exception {
		
		// Update ctrl block query addresses
		if (!structureEnabled) {
			for(ControlBlock ctrlBlock : blocks) {
				BigInteger address = mapFileData.getVariableSymbolAddress("T" + Utils.getCName(ctrlBlock.getMaskName()));
				ctrlBlock.setAddress(address.longValue());
				logger.trace("BlockMaskName: {} | Address: {}", ctrlBlock.getMaskName(), address);
			}
			
			// Update inport blocks addresses
			if(inportBlocks.size() > 0) {
				long curInportAddr = mapFileData.getVariableSymbolAddress(Model.INPORTS_NAME).longValue();
				for(IoBlock inportBlock : inportBlocks) {
					ControllerDataType inportDataType = inportBlock.getDataType();
					curInportAddr = targetInfo.checkNextAddress(curInportAddr, inportDataType);
					inportBlock.setAddress(curInportAddr);
					logger.trace("InportName: {} | Address: {}", inportBlock.getMaskName(), curInportAddr);
					curInportAddr = targetInfo.getNextBaseAddress(curInportAddr, inportDataType, 1);
				}
			}
			
			// Update outport blocks addresses
			if(outportBlocks.size() > 0) {
				long curOutportAddr = mapFileData.getVariableSymbolAddress(Model.OUTPORTS_NAME).longValue();
				for(IoBlock outportBlock : outportBlocks) {
					ControllerDataType outportDataType = outportBlock.getDataType();
					curOutportAddr = targetInfo.checkNextAddress(curOutportAddr, outportDataType);
					outportBlock.setAddress(curOutportAddr);
					logger.trace("OutportName: {} | Address: {}", outportBlock.getMaskName(), curOutportAddr);
					curOutportAddr = targetInfo.getNextBaseAddress(curOutportAddr, outportDataType, 1);
				}
			}
		}

		// Update scope
		if(scopeUsed) {
			scopeAddr = mapFileData.getVariableSymbolAddress(getScopeName()).longValue();
			logger.trace("Scope address: {}", scopeAddr);
		}
	}
	
	@Deprecated
	public void updateAddresses(String mapFile) throws Exception {
		updateAddresses(new File(mapFile), protocol);
	}
	
	@Deprecated
	public void updateAddresses(File mapFile) throws Exception {
		updateAddresses(mapFile, protocol);
	}
	
	@Deprecated
	public Block addBlock(String libName, String type, String maskName) throws Exception {
		Block block = Block.loadBlockXML(libName, type);
		block.setMaskName(maskName);
		this.addBlock(block);
		return block;
	}
	
	public void setScopeUsed(boolean scopeUsed) {
		this.scopeUsed = scopeUsed;
	}
	
	public boolean isScopeUsed() {
		return scopeUsed;
	}
	
	public XSystem getSystem() {
		return blockRoot;
	}
	
	/**
	 * Places the block under the root for its kind, creating missing subsystems on the way, then
	 * registers it in the flat lists. A null subsysNames means the root itself. A second block
	 * with the same name in the same system is rejected.
	 */
	public Block addBlock(List<String> subsysNames, Block block) throws Exception {
		
		XSystem curSys;
		if(block instanceof ControlBlock){
			curSys = blockRoot;
		} else if(block instanceof IoBlock) {
			if(((IoBlock) block).isInport()){
				curSys = inportRoot;
			} else if(((IoBlock) block).isOutport()){
				curSys = outportRoot;
			} else {
				logger.error("Block {}: Invalid IO Block type", block.getMaskName());
				throw new IllegalStateException("Block " + block.getMaskName() + ": Invalid IO Block type");
			}
		} else {
			logger.error("Block {}: Invalid Block type", block.getMaskName());
			throw new IllegalStateException("Block " + block.getMaskName() + ": Invalid Block type");
		}
		
		if (subsysNames != null) {
			for(String system : subsysNames) {
				XSystem nextSys = new XSystem(system);
				// addSystem refuses an existing name; that existing system is reused instead.
				if (!curSys.addSystem(nextSys)) {
					nextSys = curSys.getSystem(system);
				}
				curSys = nextSys;
			}
		}
		
		if(curSys.addBlock(block)){
			// Passes false because the block is already in the tree and must not be added to a
			// root again.
			addBlock(block, false);
		} else {
			throw logger.throwing(Level.INFO, new Exception("Block " + block.getMaskName() + " already exists in system " + curSys.getUniqueId(true)));
		}
		return block;
	}
	
    /**
    * Add a new block to the system model
    * @param block Block to add
    * @throws Exception If something goes wrong
    * @deprecated Use addBlock(List<String> subsysNames, Block block)
    */
	@Deprecated
	public Block addBlock(Block block) throws Exception {
		// Root-level add: the block also goes directly into the matching root system.
		return addBlock(block, true);
	}
	
	/**
	 * Shared registration step. A block from library General named Scope only sets scopeUsed; it
	 * is neither stored nor given this model.
	 */
	private Block addBlock(Block block, boolean isRootSystemBlock) throws Exception {
		// Check if a scope is inserted
		if(block.getLibraryName().equals(SCOPE_LIBNAME) && block.getName().equals(SCOPE_BLOCKNAME)) {
			scopeUsed = true;
			return block;
		// Check block type
		} else if(block instanceof IoBlock) {
			IoBlock ioBlock = (IoBlock)block;
			
			// Add Io block to corresponding list
			if(ioBlock.isInport()) {
				inportBlocks.add(ioBlock);
				if (isRootSystemBlock) {
					inportRoot.addBlock(ioBlock);
				}
			}else if(ioBlock.isOutport()) {
				outportBlocks.add(ioBlock);
				if (isRootSystemBlock) {
					outportRoot.addBlock(ioBlock);
				}
			} else { 
				throw logger.throwing(Level.ERROR, new IllegalStateException("Block " + block.getMask().getName() + ": Invalid IO-Block type"));
			}
		} else if(block instanceof ControlBlock) {
			ControlBlock ctrlBlock = (ControlBlock)block;
			
			// Check ID conflict
			for (ControlBlock curBlock : blocks) {
				// One id may be used by many instances of the same block type, but two different
				// types may not share an id.
				if ((curBlock.getId() == ctrlBlock.getId()) && (!curBlock.getName().equals(ctrlBlock.getName())) ) {
					throw new Exception(String.format("Block ID collision detected: ID %d used by block types %s and %s", 
								ctrlBlock.getId(), ctrlBlock.getName(), curBlock.getName()));
				}
			}
			blocks.add(ctrlBlock);
			if (isRootSystemBlock) {
				blockRoot.addBlock(ctrlBlock);
			}
		} else { 
			throw logger.throwing(Level.ERROR, new IllegalStateException("Block " + block.getMask().getName() + ": Invalid Block type"));
		}
		block.setModel(this);
		return block;
	}
	
    /**
    * Add a new block to the model
    * @param strFile XML file containing details of the block
    * @param maskName Instance name of the block
    * @throws Exception If something goes wrong
     * @deprecated Use addBlock(List<String> subsysNames, Block block)
    */
	@Deprecated
	public Block addBlock(String strFile, String maskName) throws Exception {
		Block block = Block.loadBlockXML(strFile);
		block.setMaskName(maskName);
		this.addBlock(block);
		return block;
	}

	/**
	* Writes the model into an XML file
	* @param path Folder where the XML file is saved
	* @throws Exception If something goes wrong
	*/
	public void writeToXml(String path) throws Exception {
		this.writeToXml(path, name);
	}
	
	public void save(File path) throws Exception {
		this.writeToXml(path.getAbsolutePath(), name);
	}
	
	/**
	 * Adds a separator and ".xml" when missing, so ("out", "Model") writes out/Model.xml. An
	 * existing file is overwritten.
	 */
	public void writeToXml(String path, String file) throws Exception {
		String fullFileName;
		if(path.endsWith(File.separator)) {
			fullFileName = path; 
		} else {
			fullFileName = path + File.separator;
		}
		if (file.endsWith(".xml")) {
			fullFileName = fullFileName + file;
		} else {
			fullFileName = fullFileName + file + ".xml";
		}
		
			FileOutputStream fos = new FileOutputStream(fullFileName);
			
			// Create instance of xml stream writer
			XMLStreamWriter xmlWriter = XMLOutputFactory.newInstance().createXMLStreamWriter(fos, "utf-8");
			// Start document
			xmlWriter.writeStartDocument("utf-8", "1.0");
			xmlWriter.writeComment(VersionHistory.getLatestVersion());
			// Write root tag
			xmlWriter.writeStartElement("Model");
			xmlWriter.writeAttribute(XML_MODELNAME, name);
			
			xmlWriter.writeAttribute(XML_DATECREATED, dateCreated);
			// The change date is refreshed on every write, not when the model is edited.
			dateLastChange = DATE_FORMAT.format(new Date());
			xmlWriter.writeAttribute(XML_DATECHANGED, dateLastChange);
			
			xmlWriter.writeAttribute(XML_SAMPLETIME, String.valueOf(sampleTime));
			
			// Write scope tag
			xmlWriter.writeStartElement(XML_SCOPE);
			xmlWriter.writeAttribute(XML_SCOPE_USED, Boolean.toString(scopeUsed));
			xmlWriter.writeAttribute(XML_SCOPE_PARAMID, Integer.toString(scopeParamIdentifier));
			xmlWriter.writeEndElement();
			
			// This element order is the order readFromXml consumes; both must change together.
			blockRoot.writeXml(xmlWriter);
			inportRoot.writeXml(xmlWriter);
			outportRoot.writeXml(xmlWriter);
			simulationParameters.data2xml(xmlWriter);
			
			// End document
			xmlWriter.writeEndElement();
			xmlWriter.writeEndDocument();
			xmlWriter.flush();
			xmlWriter.close();
			fos.close();
	}

	/**
	* Initializes the model from the passed XML file
	* @param name Model XML file
	* @throws Exception If something goes wrong
	*/
	public void readFromXml(String name) throws Exception {
		File file = new File(name).getAbsoluteFile();
		new XMLConverter(file, VersionHistory.getLatestVersion()); // will convert the version if needed.
    	// Validation follows conversion, so the schema check and the reader below see only the
    	// latest layout.
    	new XMLValidator().validate(file, "Model.xsd");
    	
		XMLStreamReader xmlReader = null;
			FileInputStream fis = new FileInputStream(name);
			// Create an instance of a stream reader
			XMLInputFactory inputFactory = XMLInputFactory.newInstance();
			inputFactory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false);
			xmlReader = inputFactory.createXMLStreamReader(fis);
			
			// Start reading Model tag
	    	xmlReader.next();
	    	// writeToXml puts a version comment before the Model element, so the second event
	    	// after the document start is the Model start tag.
	    	xmlReader.next();
	    	this.name = xmlReader.getAttributeValue(null, XML_MODELNAME);
	    	this.dateCreated = xmlReader.getAttributeValue(null, XML_DATECREATED);
	    	this.dateLastChange = xmlReader.getAttributeValue(null, XML_DATECHANGED);
	    	this.sampleTime = Double.valueOf(xmlReader.getAttributeValue(null, XML_SAMPLETIME));
	    	
	    	this.xmlFile = file;
	    	
	    	// Start reading Scope tag
	    	xmlReader.next();
	    	// These positional next() calls rely on the exact event order writeToXml produces,
	    	// with no whitespace between elements. Any text node would shift them.
	    	scopeUsed = Boolean.parseBoolean(xmlReader.getAttributeValue(null, XML_SCOPE_USED));
	    	if(scopeUsed) {
	    		// ParameterId is read only when the scope is used; otherwise it is 0.
	    		scopeParamIdentifier = Integer.parseInt(xmlReader.getAttributeValue(null, XML_SCOPE_PARAMID));	
	    	} else {
	    		scopeParamIdentifier = 0;
	    	}
	    	
	    	// The deprecated scope address is not kept in the file and is 0 after each load.
	    	scopeAddr = 0x00000000L;
	    	
	    	// End reading scope tag and start reading blocks tag
	    	xmlReader.next();
	    	xmlReader.next();

	    	// Read block tag
	    	blockRoot.readXml(xmlReader);
	    	inportRoot.readXml(xmlReader);
	    	outportRoot.readXml(xmlReader);
	    	
	    	// The flat lists are filled from the trees. The casts require each root to hold only
	    	// its own block kind.
	    	Block[] blocks = blockRoot.getBlocks(true);
	    	for (Block block : blocks) {
	    		this.blocks.add((ControlBlock)block);
	    		block.setModel(this);
	    	}
	    	Block[] inports = inportRoot.getBlocks(true);
	    	for (Block inport : inports) {
	    		inportBlocks.add((IoBlock)inport);
	    		inport.setModel(this);
	    	}
	    	Block[] outports = outportRoot.getBlocks(true);
	    	for (Block outport : outports) {
	    		outportBlocks.add((IoBlock)outport);
	    		outport.setModel(this);
	    	}
	    	
			// Simulation parameters follow the three trees, matching the write order in
			// writeToXml.
			simulationParameters.xml2data(xmlReader);
			
			xmlReader.close();
			fis.close();
			
			// Connections are resolved last, once getBlock can find every block of all three
			// roots.
			setBlockConnections();
	}

	// Labeled Update Map of StfLists containing StfSets containing blocks
	private SortedMap<String, SortedMap<Integer, LinkedList<LinkedList<ControlBlock>>>> getLabeledUpdateMap() throws Exception {

		// Maps task label, then sample time factor, to runs of consecutive blocks that share one
		// enable configuration, kept in execution order. Blocks with update disabled are left out.
		// Example: ordered blocks A, B, C at factor 1, with only B in an enabled subsystem, give
		// {1: [[A], [B], [C]]}.
		SortedMap<String, SortedMap<Integer, LinkedList<LinkedList<ControlBlock>>>> map = new TreeMap<String, SortedMap<Integer, LinkedList<LinkedList<ControlBlock>>>>();
		
		// TODO: perform STF and order on top level instead of using a flat block hierarchy
		updateSampleTimeFactor();
		// Factors must be current before grouping, because each block's factor selects its bucket.
		List<ControlBlock> orderedBlocks = orderBlocks();
		for (ControlBlock block : orderedBlocks){
			if (block.getUsedImplementation().isUpdateEnabled()) {
				int stf = block.getSampleTimeFactor();
				String label = block.getTaskLabel();
				
				SortedMap <Integer, LinkedList<LinkedList<ControlBlock>>> curUpdateMap;
				if(map.containsKey(label)) {
					curUpdateMap = map.get(label);
				}else {
					curUpdateMap = new TreeMap<Integer, LinkedList<LinkedList<ControlBlock>>>();
					map.put(label, curUpdateMap);
				}

				LinkedList<LinkedList<ControlBlock>> curEnableList;
				if(curUpdateMap.containsKey(stf)) {
					curEnableList = curUpdateMap.get(stf);
				}else {
					curEnableList = new LinkedList<LinkedList<ControlBlock>>();
					curUpdateMap.put(stf, curEnableList);
				}

				if (curEnableList.isEmpty()) {
					LinkedList<ControlBlock> curBlockList = new LinkedList<ControlBlock>();
					curEnableList.add(curBlockList);
					curBlockList.add(block);
				} else {
					// Equal update types will be grouped within one enableList
					LinkedList<ControlBlock> curBlockList = curEnableList.getLast();
					// Only the last run is compared. Equal configurations separated by a different
					// one stay in separate runs, which keeps the execution order.
					ControlBlock lastBlock = curBlockList.getLast();
					if (lastBlock.equalsEnableConfig(block)) {
						curBlockList.add(block);
					} else {
						curBlockList = new LinkedList<ControlBlock>();
						curBlockList.add(block);
						curEnableList.add(curBlockList);
					}
				}
			}
		}
		return map;
	}
	
	/**
	 * Union of the factors used under any label, in ascending order. It is empty when no block
	 * updates.
	 */
	private TreeSet<Integer> getSampleTimeSet(Map<String, SortedMap<Integer, LinkedList<LinkedList<ControlBlock>>>> claUpdateList) {
		
		TreeSet<Integer> stfSet = new TreeSet<Integer>();
		
		for (Entry<String, SortedMap<Integer, LinkedList<LinkedList<ControlBlock>>>> entry : claUpdateList.entrySet()) {
			for (Integer stf : entry.getValue().keySet()) {
				if (!stfSet.contains(stf)) {
					stfSet.add(stf);
				}
			}
		}
		
		return stfSet;
	}
	
    /**
    * Code generation of the model
    * @param rtos If enabled the X2C_Update function will be excluded
    * @throws Exception If something goes wrong
     * @deprecated Use writeCCode(ModelWriterOptions opts);
    */
	@Deprecated
    public void writeCCode(boolean rtos) throws Exception {
        writeCCode(rtos, false);
    }
	
    /**
     * Extended version of writeCCode
     * @param rtos If true the X2C_Update function will be excluded
     * @param createHotIntCode If true the HotInt source code will be generated
     * @deprecated Use writeCCode(ModelWriterOptions opts);
     */
	@Deprecated
    public void writeCCode(boolean rtos, boolean createHotIntCode) throws Exception {
    	writeCCode(rtos, createHotIntCode, false);
    }
    
	@Deprecated
	public void writeCCode(boolean rtos, boolean createHotIntCode, boolean signalCode) throws Exception {
    	writeCCode(rtos, createHotIntCode, signalCode, false);
    }
    
	@Deprecated
	public void writeCCode(boolean rtos, boolean createHotIntCode, boolean signalCode, boolean globalBlocks, boolean useStructure) throws Exception {
		structureEnabled = useStructure;
		writeCCode(rtos, createHotIntCode, signalCode, globalBlocks);
	}
	
    /**
     * Extended version of writeCCode
     * @param rtos If true the X2C_Update function will be excluded
     * @param createHotIntCode If true the HotInt source code will be generated
     * @param signalCode If true the signal files will be generated
     * @param globalBlocks If true blocks will be declared as global instances
     * @deprecated Use writeCCode(ModelWriterOptions opts);
     */
	@Deprecated
	public void writeCCode(boolean rtos, boolean createHotIntCode, boolean signalCode, boolean globalBlocks) throws Exception {
		writeCCode(new ModelWriterOptions(rtos, createHotIntCode, signalCode, globalBlocks));
	}
	
	/**
	 * Writes X2C.h and X2C.c into opts.workDirectory, plus the table data files and the optional
	 * HotInt and signal files. Parameter ids are renumbered on every call.
	 */
	public void writeCCode(ModelWriterOptions opts) throws IOException, Exception {

		ModelWriter writer = ModelWriter.getInstance();
		// The shared ModelWriter is bound to this model before the name check and before the
		// structure and mask parameter helpers use it.
		writer.init(this);
		
		if (writer.hasConflicts()) {
			StringBuilder elements = new StringBuilder();
			for (String element : writer.getConflictingElements()) {
				elements.append(element);
				elements.append(", ");
			}
			// Drops the trailing separator, e.g. "a, b, " becomes "a, b".
			elements.delete(elements.length()-2, elements.length());
			throw new Exception("Block C name conflict: " + elements.toString());
		}
		
		RamTableContent ramContent = new RamTableContent();
		FlashTableContent flashContent = new FlashTableContent();
		
		Map<String, SortedMap<Integer, LinkedList<LinkedList<ControlBlock>>>> labeledUpdateMap = getLabeledUpdateMap();
		
		boolean useCLA = false; // TODO: Implement full CLA support
		
		// Merge STF maps of all label used
		TreeSet<Integer> stfList = getSampleTimeSet(labeledUpdateMap);
		
		// Get all labels used
		TreeSet<String> labelList = new TreeSet<String>();
		// Keeps only the labels that use the smallest factor in the model; the first of these in
		// sort order receives the scope update. When entries exist, stfList is not empty and at
		// least one label holds its first factor, so labelList.first() below has an element.
		for(Entry<String, SortedMap<Integer, LinkedList<LinkedList<ControlBlock>>>> entry: labeledUpdateMap.entrySet()) {
			// TODO: Scope is only added on label base
			if(!labelList.contains(entry.getKey()) && entry.getValue().containsKey(stfList.first())) {
				labelList.add(entry.getKey());
			}
		}
		
		File x2cHeaderFile = new File(opts.workDirectory, C_HEADER_NAME);
		CodeWriter cwh = new CodeWriter(x2cHeaderFile, 0, 120, "/*", "*/");
		
		// COMMENT
		cwh.writeGeneratedDoxygenHeader("Generated model file.", null, true);
		cwh.writeGeneratedHeader(this);
		
		// BEGIN OF HEADER DEFINE
		String headerDefine = C_HEADER_NAME.toUpperCase().replace(".", "_");
		cwh.writeLine("#ifndef " + headerDefine, 0);
		cwh.writeLine("#define " + headerDefine, 0);
		cwh.writeNewLine();
		
		// Required for C++ compatibility
		cwh.writeLine("#ifdef __cplusplus");
        cwh.writeLine("extern \"C\" {");
        cwh.writeLine("#endif");
        cwh.writeNewLine();
		
		// INCLUDES
		cwh.beginBox('*');
		cwh.writeLine("Includes", 8);
		cwh.endBox();

		// Add header or block conversion
		writeMaskParameterIncludes(cwh, 0);
		
		// Add common header files
		cwh.writeCommentLine("Common includes", 0);
		if (useCLA) {
		    cwh.writeLine("#include \"" + CLA_HEADER_NAME + "\"", 0);
		}

		Set<BlockInfo> usedBlockTypes = getUsedBlockTypes();
		
		for(BlockInfo curBlockInfo : usedBlockTypes) { // iterate all blocks used in the model
		    // Add header file
	        cwh.writeLine("#include " + "\"" + curBlockInfo.blockName + "_" + curBlockInfo.usedImpName + ".h" + "\"", 0);
		}
		if (scopeUsed) {
		    cwh.writeLine("#include \"" + "Scope_Main.h" + "\"", 0);
		}
		
		cwh.writeLine("#include \"CommonFcts.h\"", 0);
		cwh.writeNewLine();
		
		// DEFINES
		Iterator<BlockInfo> blockTypesItor = usedBlockTypes.iterator();
		BlockInfo actBlockTypeName;
		
		cwh.beginBox('*');
		cwh.writeLine("Defines", 8);
		cwh.endBox();
		
		// Add Block IDs
		cwh.writeLine("#define FUNCTIONS \\", 0);
		while(blockTypesItor.hasNext()) {
			actBlockTypeName = blockTypesItor.next();
			cwh.write(actBlockTypeName.blockName.toUpperCase() + "_" + actBlockTypeName.usedImpName.toUpperCase() + "_FUNCTIONS", INDENT);
			// The trailing ", \" continues the macro. The last block entry ends the list only when
			// no scope entry follows it.
			if (!blockTypesItor.hasNext() && !scopeUsed) {
				cwh.writeLine("");
			} else {
				cwh.writeLine(", \\");
			}
		}
		
		if (scopeUsed) { 
			cwh.writeLine(SCOPE_BLOCKNAME.toUpperCase() + "_" + SCOPE_IMPNAME.toUpperCase() + "_FUNCTIONS", INDENT);
		}
		

		// Must run before the macros below, which print parameter ids, and before the tables in
		// X2C.c.
		updateParameterIdentifiers();
		
		// Write parameters
		cwh.writeNewLine();
		writeParameterMacro(cwh);
		
		// INPORT_PARAMID_TABLE is defined only when inports exist; writeTables uses it under the
		// same condition. The same holds for outports.
		if(inportBlocks.size()>0) {
			cwh.writeNewLine();
			writeInportParamIdMacro(cwh);
		}
		
		if(outportBlocks.size()>0) {
			cwh.writeNewLine();
			writeOutportParamIdMacro(cwh);
		}
		
		cwh.writeLine("");
		
		// Add variable definitions
		cwh.writeNewLine();
		// Flat code uses typedef'd port structs. Inport members hold values, and outport members
		// are pointers (prefix p) that X2C_Init aims at block outputs.
		if (!structureEnabled) {
			// TYPEDEFS
			cwh.beginBox('*');
			cwh.writeLine("Typdefs", 8);
			cwh.endBox();
			cwh.writeNewLine();
			
			// Inports
			if(!inportBlocks.isEmpty()) {
				cwh.writeCommentLine("Inport structure", 3);
				cwh.writeLine("typedef struct ", 0);
				cwh.writeLine("{", 0);
				// Member order follows inportBlocks, which is also the order updateAddresses walks
				// when it assigns addresses.
				for(IoBlock block  : inportBlocks) {
					cwh.writeLine(block.getDataType().getName() + " " + getBlockName(block) + ";", INDENT);
				}
				cwh.writeLine("} " + INPORTS_TYPENAME + ";", 0);
			}else {
				cwh.writeCommentLine("No Inports in Model", 3);
			}
			
			cwh.writeNewLine();
			
			// Outports
			if(!outportBlocks.isEmpty()) {
				cwh.writeCommentLine("Outport structure", 3);
				cwh.writeLine("typedef struct ", 0);
				cwh.writeLine("{", 0);
				for(IoBlock block  : outportBlocks) {
					cwh.writeLine(block.getDataType().getName() + "* p" + getBlockName(block) + ";", INDENT);
				}
				cwh.writeLine("} " + OUTPORTS_TYPENAME + ";", 0);
			}else {
				cwh.writeCommentLine("No outports in Model", 3);
			}
		} else {
			writeStructure(cwh, 0);
		}
		
		cwh.writeNewLine(); // extra new line
		
		if (writer.hasCoTBlocks()) {
			writer.writeMaskParamStruct(cwh, 0, INDENT);
			cwh.writeNewLine();
		}
		
		// EXTERNALS
		cwh.beginBox('*');
		cwh.writeLine("Externals", 8);
		cwh.endBox();

		if (!structureEnabled) {
			if (!inportBlocks.isEmpty()) {
				cwh.writeLine("extern " + INPORTS_TYPENAME + " " + INPORTS_NAME + ";", 0);
			}
			if (!outportBlocks.isEmpty()) {
		        cwh.writeLine("extern " + OUTPORTS_TYPENAME + " " + OUTPORTS_NAME + ";", 0);
			}
		} else {
			cwh.writeLine("extern struct " + MODEL_STRUCTTYPE + " " + MODEL_VARNAME + ";", 0);
		}
		
		if (writer.hasCoTBlocks()) {
		    cwh.writeLine("extern struct x2cMaskParam x2cMaskParam;", 0);
		}
		
        cwh.writeNewLine();
		// Model Identifier
		cwh.writeLine("extern const uint32 " + MODEL_ID_VARNAME + ";", 0);
		
        cwh.writeNewLine();
		// Tables
		cwh.writeLine("extern const " + BLOCKFCTS_TYPE + " " + BLOCKFCTS_NAME + "[];", 0);
		cwh.writeLine("extern const " + PARAMID_TYPE + " " + PARAMID_NAME + "[];", 0);
		cwh.writeLine("extern const " + IOPARAMID_TYPE + " " + INPORT_PARAMID_NAME + "[];", 0);
		cwh.writeLine("extern const " + IOPARAMID_TYPE + " " + OUTPORT_PARAMID_NAME + "[];", 0);
		// Mask parameter ID table
		cwh.writeLine("extern const " + MP_ID_TYPE + " " + MP_ID_NAME + "[];", 0);
		// Extended MP parameter table (required for API)
		cwh.writeLine("extern const " + MP_EXT_ID_TYPE + " " + MP_EXT_ID_NAME + "[];", 0);
		// MP data table (required for API)
		cwh.writeLine("extern const " + MP_DATA_TBL_TYPE + " " + MP_DATA_TBL_NAME + "[];", 0);
		
		// Blocks
		if(!structureEnabled && opts.enableGlobalBlocks) {
			cwh.writeNewLine();
			for(ControlBlock block : getControlBlocks()) {
				String typeName = block.getName().toUpperCase() + "_" + block.getUsedImplName().toUpperCase();
				String varName = getUniqueBlockName(block);
				cwh.writeLine("extern " + typeName + " " + varName + ";", 0);
			}
		}
		
		// Macro to divide STF used for global Update functions
		cwh.writeNewLine();
        // Divider macros exist only for factors above 1; factor 1 runs on every call.
        for(Integer stf : stfList) {
        	if (stf > 1) {
        		cwh.writeLine("#define X2C_UPDATE_" + stf.toString() + "_DIVIDER " + stf.toString(), 0);
        	}
        }

		// Function prototypes
        cwh.writeNewLine();
		cwh.beginBox('*');
		cwh.writeLine("Prototypes", 8);
		cwh.endBox();
		cwh.writeLine("void " + INIT_FUNCTION_NAME + "(void);", 0);
		
		// With RTOS enabled, only the per-factor functions are declared and the caller schedules
		// them.
		if (!opts.enableRTOS) {
			cwh.writeLine("void " + UPDATE_FUNCTION_NAME + "(void);", 0);
		}
		
		for(Entry<String, SortedMap<Integer, LinkedList<LinkedList<ControlBlock>>>> entry : labeledUpdateMap.entrySet()) {
			SortedMap<Integer, LinkedList<LinkedList<ControlBlock>>> updateList = entry.getValue();
			// Add scope if default STF is not directly used in model (does not use blocks)
			if(scopeUsed && !updateList.containsKey(SCOPE_TS_FACT) && entry.getKey() == labelList.first()){
				writeLabeledUpdatePrototype(cwh, "", SCOPE_TS_FACT);
			}
			for(Integer stf : updateList.keySet()) {
				writeLabeledUpdatePrototype(cwh, entry.getKey(), stf);
			}
		}
		cwh.writeNewLine();
		
		// Required for C++ compatibility
		cwh.writeLine("#ifdef __cplusplus");
        cwh.writeLine("}");
        cwh.writeLine("#endif");
        cwh.writeNewLine();
		
		// END OF HEADER DEFINE
		cwh.writeLine("#endif", 0);
		cwh.close();
		
		
		File x2cSourceFile = new File(opts.workDirectory, C_SOURCE_NAME);
		CodeWriter cwc = new CodeWriter(x2cSourceFile, 0, 120, "/*", "*/");

		// COMMENT
		cwc.writeGeneratedHeader(this);
		
		// CLA Support
		if (useCLA) {
			cwc.writeCommentLine("Support for TI's CLA (Control Law Accelerator) is ENABLED", CodeWriter.StringAlignment.center);
			cwc.writeNewLine();
		}
		
		cwc.writeCommentLine("Common includes", 0);
		cwc.writeLine("#include <stddef.h>", 0);
		cwc.writeLine("#include " + "\"TableStruct.h\"", 0);
		
		cwc.writeCommentLine("Generated file includes", 0);
		cwc.writeLine("#include " + "\"FlashTable.h\"", 0);
		cwc.writeLine("#include " + "\"RamTable.h\"", 0);
		cwc.writeLine("#include " + "\"" + C_HEADER_NAME +"\"", 0);
		
		cwc.writeNewLine();

		// BLOCK IO VARIABLES/INSTANCES
		// Add control blocks
		if(structureEnabled){
			cwc.beginBox('*');
			cwc.writeLine("Model", CodeWriter.StringAlignment.center);
			cwc.endBox();
			if (useCLA) {
			    cwc.writeLine("#pragma DATA_SECTION(x2cModel, " + "\"" + CLA_RAM_FNC_SECTION_NAME + "\")", 0);
			}
			cwc.writeLine("struct " + MODEL_STRUCTTYPE + " " + MODEL_VARNAME + ";", 0);
		}else {
			// Add variable definitions
			
			cwc.writeCommentLine("Inports", CodeWriter.StringAlignment.center);
			cwc.drawLine('-');
			if(!inportBlocks.isEmpty()) {
				cwc.writeLine(INPORTS_TYPENAME + " " + INPORTS_NAME + ";", 0);
			}
			cwc.writeNewLine();
			
			cwc.writeCommentLine("Outports", CodeWriter.StringAlignment.center);
			cwc.drawLine('-');
			if(!outportBlocks.isEmpty()) {
				cwc.writeLine(OUTPORTS_TYPENAME + " " + OUTPORTS_NAME + ";", 0);
			}
			cwc.writeNewLine();
			
			cwc.beginBox('*');
			cwc.writeLine("Control Block Variables", CodeWriter.StringAlignment.center);
			cwc.endBox();
			for(ControlBlock block : getControlBlocks()) {
				String typeName = block.getName() + "_" + block.getUsedImplName();
				typeName = typeName.toUpperCase();
				cwc.writeLine(typeName + " " + getUniqueBlockName(block) + ";", 0);
				
			}
		}
		
		cwc.writeNewLine();
		
		// Add Model Identifier
		ModelIdentifier modelIdentifier = new ModelIdentifier(this);
		cwc.writeCommentLine("Model identifier", 0);
		// Written as 8 upper-case hex digits with an unsigned suffix, e.g. 255 gives 0x000000FFU.
		cwc.writeLine(String.format("const uint32 %s = 0x%08XU;", MODEL_ID_VARNAME, modelIdentifier.getIdentifier()), 0);
		
		// Scope
		if (scopeUsed) {
			cwc.writeNewLine();
			cwc.beginBox('*');
			cwc.writeLine("Scope", CodeWriter.StringAlignment.center);
			cwc.endBox();
			if (useCLA) {
                cwc.writeLine("#pragma DATA_SECTION(" + getScopeName() + ", " + "\"" + CLA_RAM_FNC_SECTION_NAME + "\")", 0);
			}
			String typeName = (SCOPE_BLOCKNAME + "_" + Model.SCOPE_IMPNAME).toUpperCase();
			cwc.writeLine(typeName + " " + getScopeName() + ";", 0);
		}

		// Mask parameters of CoT blocks
		cwc.writeNewLine();
		writeMaskParameterBufferVariables(cwc, 0);
		
		if (writer.hasCoTBlocks()) {
    		cwc.writeCommentLine("Mask Parameter variables", 0);
    		cwc.writeLine("struct x2cMaskParam x2cMaskParam;");
    		cwc.writeNewLine();
		}
		
		// Add Tables
		writeTables(cwc);
		cwc.writeNewLine();
		
		// Implement C-Function for simulation time access from external devices
		cwc.beginBox('*');
		cwc.writeLine("Model Sample Time", 0);
		cwc.endBox();
		
		cwc.writeLine("float_CoT getModelSampleTime()", 0);
		cwc.writeLine("{", 0);
		// Double.toString may yield exponent form such as 1.0E-4, which is still a valid C
		// literal.
		cwc.writeLine("return ((float_CoT)" + Double.toString(this.getSampleTime()) + ");", INDENT);
		cwc.writeLine("}", 0);
		cwc.writeNewLine();
		
        // Model Initialization
		cwc.beginBox('*');
		cwc.writeLine("Initialization", CodeWriter.StringAlignment.center);
		cwc.endBox();
		
		// Init function
		cwc.writeLine("void " + INIT_FUNCTION_NAME + "(void)", 0);
		
		// Init function body
		cwc.writeLine("{", 0);
		cwc.setLineStartPosition(INDENT);
		
		// Initialize parameters of blocks
		cwc.beginBox('*');
		cwc.writeLine("Initialize Block Parameters", CodeWriter.StringAlignment.center);
		cwc.endBox();
		cwc.writeNewLine();
			
		// Blocks are handled in sorted order. Array parameters are added to the data tables in
		// this loop, so this order fixes their table positions.
		for(ControlBlock block : getControlBlocks()) {
		    String fullBlockName;
		    if (structureEnabled) {
		    	List<String> names = block.getSystem().asSystemNames(true);
		    	if (names.isEmpty()) {
		    		fullBlockName = block.getMaskName();
		    	} else {
		    		fullBlockName = Utils.joinString("/", names) + "/" + block.getMaskName();
		    	}
		    } else {
	            fullBlockName = getBlockMaskName(block);
		    }
		    cwc.writeCommentLine("Block: " + fullBlockName, CodeWriter.StringAlignment.left);
		    
			String[] namesMaskParam = block.getMask().getMaskParameterNames();
			for(int i=0; i<namesMaskParam.length; i++) {
				MaskParameter maskParam = block.getMask().getMaskParameter(namesMaskParam[i]);
				cwc.writeCommentLine(maskParam.getName() + " = " + maskParam.getFormattedValue(), INDENT);
			}
		    
		    
			String[] namesCtrlParam = block.getUsedImplementationParameterNames();
			for(int i=0; i<namesCtrlParam.length; i++) {
				ImplementationParameter ctrlParam = block.getUsedImplementationParameter(namesCtrlParam[i]);
				if(ctrlParam.isArray()) {
					ControllerDataType type = ctrlParam.getDataType();
					TableContent content;
					// Flash arrays and other arrays go to separate tables, and each table keeps
					// its own next index per data type.
					if(ctrlParam.isFlashArray()) {
						content = flashContent;
					}else {
						content = ramContent;
					}
					
					// The index is read before addContent, so the pointer refers to the first
					// element this parameter adds. Example: if that table already holds 10 values
					// of this type, the member points at element 10.
					cwc.writeLine((getUniqueBlockName(block) + "." + ctrlParam.getName() + " = &" + 
											 content.getVariableName(type) + "[" + content.getNextIndex(type) + "];") , INDENT);
					content.addContent(ctrlParam);
				}else {
					cwc.writeLine((getUniqueBlockName(block) + "." + ctrlParam.getName() + " = " + String.valueOf(ctrlParam.getValue()) + ";"), INDENT);
				}
			}
			cwc.writeNewLine();
		}
        // Write data file of non-const values
		flashContent.writeContent(opts.workDirectory);
        ramContent.writeContent(opts.workDirectory);
        
        // Initialize RAM tables for local writable data
        if (ramContent.getTypes().length > 0) {
            cwc.writeNewLine();
            cwc.writeLine("/* Initialize RAM table content */", CodeWriter.StringAlignment.left);
            cwc.writeLine("initRamTables();", CodeWriter.StringAlignment.left);
        }
        
		cwc.writeNewLine();
		// Inports are zeroed and links set before the block init calls below run.
		writeInportInitialization(cwc);
		
		// Initialize in- and outport of blocks
		cwc.writeNewLine();
		writeBlockInputsLinkage(cwc, useCLA);// FIXME: integrate CLA-specific case in generic method
		writeOutportLinkage(cwc);
		cwc.writeNewLine();
		
		// Initialize blocks with function tables
		writeBlockInitFunctionCalls(cwc);
		cwc.writeNewLine();
		
		// Initialize Mask parameter block and call InitFunctions
		writeMaskParameterInitialization(cwc, INDENT);
		// Conversion-on-Target init functions run after the mask parameter structs are filled just
		// above.
		writeMaskParameterInitFunctions(cwc, INDENT);
		
		// Init tables
		writeInitTables(cwc, INDENT);
		
		cwc.setLineStartPosition(0);

		// End of X2C_Init()
		cwc.writeLine("}", 0);
		cwc.writeNewLine();
		
		// Update function
		cwc.beginBox('*');
		cwc.writeLine("Run Block Update Functions", CodeWriter.StringAlignment.center);
		cwc.endBox();
		
		if (!opts.enableRTOS) {
			// Add counter variables
			for(Integer stf : stfList) {
	            // The counter for factor N starts at N-1, is reset to N when it reaches 0, and is
	            // decremented at the end of every call. The group therefore first runs on the Nth
	            // call and then on every Nth call. Example: N=3 runs on calls 3, 6 and 9.
	            if(stf>1) {
	                cwc.writeLine("static uint16 cnt_" + stf.toString() + " = X2C_UPDATE_" + 
	                				stf.toString() + "_DIVIDER - 1;", 0);
	            }
			}
		}
		
		if (!opts.enableRTOS) {
	        // Update function (only if base scheduler is unused)
	        cwc.writeLine("void " + UPDATE_FUNCTION_NAME + "(void)", 0);
	        cwc.writeLine("{", 0);
	        	        
			// Add scope update function if default STF is not directly used in model (does not use blocks)
	        if(scopeUsed && !stfList.contains(SCOPE_TS_FACT)) {
	        	cwc.writeLine(getUpdateFunctionName(SCOPE_TS_FACT) + "();", INDENT);// TODO: Call scope function directly instead?
	        }
	        
	        // Factors run in ascending order, and within one factor the labels run in sort order.
	        for(Integer stf : stfList) {
	           if(stf>1) {
                    cwc.writeLine("if (cnt_" + stf.toString() + " == 0)", INDENT);
                    cwc.writeLine("{", INDENT);
                    cwc.writeLine("cnt_" + stf.toString() + " = X2C_UPDATE_" + stf.toString() + "_DIVIDER;", INDENT*2);
                    
                    for(Entry<String, SortedMap<Integer, LinkedList<LinkedList<ControlBlock>>>> entry : labeledUpdateMap.entrySet()) {
                        for(Integer curStf : entry.getValue().keySet()) {
                            if(curStf.equals(stf)) {
                                cwc.writeLine(getLabeledUpdateFunctionName(entry.getKey(), stf) + "();", INDENT*2);
                            }
                        }
                    }
                    
                    cwc.writeLine("}", INDENT);
	            } else {
	                // Update block functions
	                for(Entry<String, SortedMap<Integer, LinkedList<LinkedList<ControlBlock>>>> entry : labeledUpdateMap.entrySet()) {
	                    for(Integer curStf : entry.getValue().keySet()) {
	                        if(curStf.equals(stf)) {
	                            cwc.writeLine(getLabeledUpdateFunctionName(entry.getKey(), stf) + "();", INDENT);
	                        }
	                    }
	                }
	            }
	        }
	        
	        cwc.writeNewLine();
	        
	        // Counters are decremented after all checks, which gives the phase described at their
	        // declarations.
	        for(Integer stf : stfList) {
                if(stf>1) {
                    cwc.writeLine("cnt_" + stf.toString() + "--;", INDENT);
                }
            }
            
	        cwc.writeLine("}", 0); // End of update function
	        cwc.writeNewLine();
		}
		
		// The scope update goes at the end of the first label's factor 1 function, or into a
		// separate X2C_Update_1 that holds only it.
		String SCOPE_UPDATE_FNC = SCOPE_BLOCKNAME + "_" + Model.SCOPE_IMPNAME + "_Update(&" + getScopeName() + ");";
		
		// Function to update every block with default STF
        if(scopeUsed && !stfList.contains(SCOPE_TS_FACT)) {
        	writeUpdateFunctionHeader(cwc, SCOPE_TS_FACT);
            cwc.writeLine("{", 0);
            cwc.writeLine(SCOPE_UPDATE_FNC, INDENT);
            cwc.writeLine("}", 0);
			cwc.writeNewLine();
        }
        
		for(Entry<String, SortedMap<Integer, LinkedList<LinkedList<ControlBlock>>>> entry : labeledUpdateMap.entrySet()) {
			SortedMap<Integer, LinkedList<LinkedList<ControlBlock>>> updateList = entry.getValue();
			for(Integer stf : updateList.keySet()) {
				writeLabeledUpdateFunctionHeader(cwc, entry.getKey(), stf);
				cwc.writeLine("{", 0);
				
				// All blocks of a run share one enable condition, so one if-block wraps the whole
				// run.
				for (LinkedList<ControlBlock> updateSets : updateList.get(stf)) {
					ControlBlock firstBlock = updateSets.getFirst();
					String enableCondition = getEnableCondition(firstBlock);
							
					int updateFncIndent;
					// Add block enable configuration
					if (!enableCondition.isEmpty()) {
						updateFncIndent = INDENT*2;
						// getEnableCondition ends every term with " && ". Cutting the last 4
						// characters leaves a valid expression, e.g. "(a != 0) && " becomes "(a !=
						// 0)".
						cwc.writeLine("if (" + enableCondition.substring(0, enableCondition.length()-4) + ")", INDENT);
						cwc.writeLine("{", INDENT);
					} else {
						updateFncIndent = INDENT;
					}
					
					writeUpdateFunctions(cwc, updateFncIndent, updateSets, opts.enableOptimization, useCLA);
					
					if(!enableCondition.isEmpty()) {
						// In RESET mode the blocks are re-initialised on every step while their
						// system is disabled. In other modes their update is simply skipped.
						if (firstBlock.getSystem().getEnableMode() == EnableMode.RESET) {
							cwc.writeLine("}", INDENT);
							cwc.writeLine("else", INDENT);
							cwc.writeLine("{", INDENT);
							
							for(ControlBlock block : updateSets) {
								cwc.writeLine(block.getName() + "_" + block.getUsedImplName() + "_Init(&" + getUniqueBlockName(block) + ");", INDENT*2);
							}
						} 
						cwc.writeLine("}", INDENT);
					}
					
				}
				
				// Update scope at the end of the default STF
				if(stf == SCOPE_TS_FACT && scopeUsed && entry.getKey() == labelList.first()) {
					// The scope runs after every block of this function has updated.
					cwc.writeLine(SCOPE_UPDATE_FNC, INDENT);// TODO: Call scope function directly instead?
				}

				cwc.writeLine("}", 0);
				cwc.writeNewLine();
			}
		}
		
		// END OF SOURCE FILE
		cwc.close();

		if (opts.enableHotint) {
	    	// Both templates come from the classpath. The C template is filled by
	    	// HotIntCodeWriter; the header is copied unchanged.
	    	InputStream inTemplateC = Model.class.getResourceAsStream("/at/lcm/x2c/core/resource/HotInt.c");
	    	InputStream inTemplateH = Model.class.getResourceAsStream("/at/lcm/x2c/core/resource/HotInt.h");
			
			File hotintSourceFile = new File(opts.workDirectory, "HotInt.c");
			HotIntCodeWriter hotIntCW = new HotIntCodeWriter(hotintSourceFile, inTemplateC, this);
			hotIntCW.write();
			
			File hotintHeaderFile = new File(opts.workDirectory, "HotInt.h");
			FileUtils.copy(inTemplateH, hotintHeaderFile);
		}
		
		if (opts.enableSignalFiles) {
			new SignalsFileWriter(this).writeFiles(opts.workDirectory);
		}
		if (!useCLA) { // Make sure the CLA files are removed when not used!
			File headerFile = new File(CLA_HEADER_NAME);
			if(headerFile.exists()) {
				headerFile.delete();
			}
			File sourceFile = new File(CLA_SOURCE_NAME);
			if(sourceFile.exists()) {
				sourceFile.delete();
			}
		}
	}

	private void writeClaCode(ModelWriterOptions opts, Map<String, SortedMap<Integer, LinkedList<LinkedList<ControlBlock>>>> claUpdateMap) throws IOException, Exception {
		final boolean enableOptimization = true; // Always enable optimization of block update code
		
		// Merge STF maps of all label used
		TreeSet<Integer> stfList = getSampleTimeSet(claUpdateMap);
		
		File claHeaderFile = new File(opts.workDirectory, CLA_HEADER_NAME);
		CodeWriter cw = new CodeWriter(claHeaderFile, 0, 120, "/*", "*/");
		
		cw.writeGeneratedDoxygenHeader("Generated CLA model file.", null, true);
		cw.writeGeneratedHeader(this);
		
		// BEGIN OF HEADER DEFINE
		String headerDefine = CLA_HEADER_NAME.toUpperCase().replace(".", "_");
		cw.writeLine("#ifndef " + headerDefine, 0);
		cw.writeLine("#define " + headerDefine, 0);
		cw.writeNewLine();
		
		// Required for C++ compatibility
		cw.writeLine("#ifdef __cplusplus");
        cw.writeLine("extern \"C\" {");
        cw.writeLine("#endif");
        cw.writeNewLine();
		
		// INCLUDES
		cw.beginBox('*');
		cw.writeLine("Includes", 8);
		cw.endBox();
		cw.writeLine("#include " + "\"Target.h\"", 0);
		cw.writeNewLine();

		
		cw.beginBox('*');
		cw.writeLine("Type Definitions", 8);
		cw.endBox();
		
		for(ControllerDataType curType : ControllerDataType.values()) {
			cw.writeLine("typedef union {", 0);
			cw.write(curType.getName() + " *ptr;", INDENT);
			cw.writeLine("/* aligned to lower 16-bits */", 20);
			cw.write("uint32 pad;", INDENT);
			cw.writeLine("/* 32-bits */", 20);
			cw.writeLine("} " + curType.getName().toUpperCase() + "_PTR;", 0);
			cw.writeNewLine();
		}
		
		cw.beginBox('*');
		cw.writeLine("Defines", 8);
		cw.endBox();
		
		// Make sure that pointers are handled via union
		cw.writeLine("#define X2C_USE_UNION_FOR_POINTER", 0);
		cw.writeNewLine();
		
		// Function prototypes
		cw.beginBox('*');
		cw.writeLine("Prototypes", 8);
		cw.endBox();
		
		if (!opts.enableRTOS) {
			cw.writeLine("void X2C_Update_" + CLA_LABEL + "(void);", 0);
		}
		
		for(Entry<String, SortedMap<Integer, LinkedList<LinkedList<ControlBlock>>>> entry : claUpdateMap.entrySet()) {
			SortedMap<Integer, LinkedList<LinkedList<ControlBlock>>> updateList = entry.getValue();
			for(Integer stf : updateList.keySet()) {
				writeLabeledUpdatePrototype(cw, entry.getKey(), stf);
			}
		}
		cw.writeNewLine();
		
		// Required for C++ compatibility
		cw.writeLine("#ifdef __cplusplus");
        cw.writeLine("}");
        cw.writeLine("#endif");
        cw.writeNewLine();
		
		// END OF HEADER DEFINE
		cw.writeLine("#endif", 0);
		cw.close();
		
		
		File claSourceFile = new File(opts.workDirectory, CLA_SOURCE_NAME);
		CodeWriter cwc = new CodeWriter(claSourceFile, 0, 120, "/*", "*/");

		// COMMENT
		cwc.writeGeneratedHeader(this);
		
		cwc.writeCommentLine("Generated file includes", 0);
		cwc.writeLine("#include " + "\"" + CLA_HEADER_NAME +"\"", 0);
		cwc.writeLine("#include " + "\"" + C_HEADER_NAME +"\"", 0);
		cwc.writeNewLine();
		
		Set<BlockInfo> usedBlockTypes = getUsedBlockTypes();
		PreprocessManager ppManager = PreprocessManager.getInstance();
		Set<String> includes = new HashSet<String>();
		for(BlockInfo type : usedBlockTypes) { //TODO: make use of ModelWriter block statistics
			ControlBlock block = BlockManager.getInstance().getControlBlock(type.libName, type.blockName);
			if (block == null) {
				logger.info("CFSO: Block {} from library {} not found, skipped", type.blockName, type.libName);
				continue;
			}
			block.setUsedImplementation(type.usedImpName);
			includes.addAll(ppManager.getData(block).getIncludes());
		}
		
		if (includes.size() > 0) {
			cwc.writeCommentLine("Block includes", CodeWriter.StringAlignment.left);
			for (String include : includes) {
				cwc.writeLine("#include " + include, 0);
			}
			cwc.writeNewLine();
		}
		
		cwc.beginBox('*');
		cwc.writeLine("Run Block Update Functions", CodeWriter.StringAlignment.center);
		cwc.endBox();
		
		if (!opts.enableRTOS) {
			// Add counter variables
			for(Integer stf : stfList) {
	            if(stf>1) {
	                cwc.writeLine("static uint16 cnt_" + stf.toString() + " = X2C_UPDATE_" + 
	                				stf.toString() + "_DIVIDER - 1;", 0);
	            }
			}
		}
		
		if (!opts.enableRTOS) {
			cwc.writeLine("void X2C_Update_" + CLA_LABEL + "(void)", 0);
			cwc.writeLine("{", 0);
			for(Integer stf : stfList) {
	           if(stf>1) {
		           cwc.writeLine("if (cnt_" + stf.toString() + " == 0)", INDENT);
		           cwc.writeLine("{", INDENT);
		           cwc.writeLine("cnt_" + stf.toString() + " = X2C_UPDATE_" + stf.toString() + "_DIVIDER;", INDENT*2);
		           
		           for(Entry<String, SortedMap<Integer, LinkedList<LinkedList<ControlBlock>>>> entry : claUpdateMap.entrySet()) {
		               for(Integer curStf : entry.getValue().keySet()) {
		                   if(curStf.equals(stf)) {
		                       cwc.writeLine(getLabeledUpdateFunctionName(entry.getKey(), stf) + "();", INDENT*2);
		                   }
		               }
		           }
		           
		           cwc.writeLine("}", INDENT);
	           } else {
	               // Update block functions inside update function
	               for(Entry<String, SortedMap<Integer, LinkedList<LinkedList<ControlBlock>>>> entry : claUpdateMap.entrySet()) {
	                   for(Integer curStf : entry.getValue().keySet()) {
	                       if(curStf.equals(stf)) {
	                           cwc.writeLine(getLabeledUpdateFunctionName(entry.getKey(), stf) + "();", INDENT);
	                       }
	                   }
	               }
	           }
			}
			
			cwc.writeNewLine();
			for(Integer stf : stfList) {
	            if(stf>1) {
	                cwc.writeLine("cnt_" + stf.toString() + "--;", INDENT);
	            }
	        }
			cwc.writeLine("}", 0); // End of update function
			cwc.writeNewLine();
		}
		
		for(Entry<String, SortedMap<Integer, LinkedList<LinkedList<ControlBlock>>>> entry : claUpdateMap.entrySet()) {
			SortedMap<Integer, LinkedList<LinkedList<ControlBlock>>> updateList = entry.getValue();
			for(Integer stf : updateList.keySet()) {
				writeLabeledUpdateFunctionHeader(cwc, entry.getKey(), stf);
				cwc.writeLine("{", 0);
				
				for (LinkedList<ControlBlock> updateSets : updateList.get(stf)) {
					ControlBlock firstBlock = updateSets.getFirst();
					String enableCondition = getEnableCondition(firstBlock);
							
					int updateFncIndent;
					// Add block enable configuration
					if (!enableCondition.isEmpty()) {
						updateFncIndent = INDENT*2;
						cwc.writeLine("if (" + enableCondition.substring(0, enableCondition.length()-4) + ")", INDENT);
						cwc.writeLine("{", INDENT);
					} else {
						updateFncIndent = INDENT;
					}
					
					writeUpdateFunctions(cwc, updateFncIndent, updateSets, enableOptimization, true);
					
					if(!enableCondition.isEmpty()) {
						if (firstBlock.getSystem().getEnableMode() == EnableMode.RESET) {
							cwc.writeLine("}", INDENT);
							cwc.writeLine("else", INDENT);
							cwc.writeLine("{", INDENT);
							
							for(ControlBlock block : updateSets) {
								cwc.writeLine(block.getName() + "_" + block.getUsedImplName() + "_Init(&" + getUniqueBlockName(block) + ");", INDENT*2);
							}
						} 
						cwc.writeLine("}", INDENT);
					}
					
				}
				
				cwc.writeLine("}", 0);
				cwc.writeNewLine();
			}
		}
		
		// END OF SOURCE FILE
		cwc.close();
	}
	
    /**
     * Gets all block types used in this model
     * @return Set containing all block types
     */
	private Set<BlockInfo> getUsedBlockTypes() {
		Set<BlockInfo> infos = new HashSet<BlockInfo>();
		for (ControlBlock block : getControlBlocks()) {
			infos.add(new BlockInfo(block));
		}
		return infos;
	}
	
	/**
	 * Resolves port names to mask ports and fails with the name of the missing port and block.
	 */
	private void connectBlocks(Block srcBlock, String srcOutportName, Block destBlock, String destInportName) throws Exception {
		MaskInport destInport = null;
		MaskOutport srcOutport = null;
		boolean inportFound = false;
		boolean outportFound = false;
		
		// Check input block name
		String[] strMaskInports = destBlock.getMask().getMaskInportNames();
		for(int i=0; i<strMaskInports.length && !inportFound; i++) {
			MaskInport maskInport = destBlock.getMask().getMaskInport(strMaskInports[i]);
			if(maskInport.getName().equals(destInportName)) {
				destInport = maskInport;
				inportFound = true;
			}
		}
		
		if (!inportFound) {
			throw new Exception("Destination mask inport '" + destInportName + "' not found for block '" 
									+ destBlock.getUniqueId(true) + "'");
		}
		
		// Check outport block name
		String[] strMaskOutports = srcBlock.getMask().getMaskOutportNames();
		for(int i=0; i<strMaskOutports.length && !outportFound; i++) {
			MaskOutport maskOutport = srcBlock.getMask().getMaskOutport(strMaskOutports[i]);
			if(maskOutport.getName().equals(srcOutportName)) {
				srcOutport = maskOutport;
				outportFound = true;
			}
		}

		if (!outportFound) {
			throw new Exception("Source mask outport '" + srcOutportName + "' not found for block '"
										+ srcBlock.getUniqueId(true) + "'");
		}
		
		connectBlocks(srcBlock, srcOutport, destBlock, destInport);
	}

	
	/**
	 * The blocks are taken from the ports themselves, so the block arguments are overwritten. Data
	 * types must match exactly; there is no implicit conversion.
	 */
	private void connectBlocks(Block srcBlock, MaskOutport srcOutport, Block destBlock, MaskInport destInport) throws Exception {
        
        srcBlock = srcOutport.getDedicatedBlock();
        ControllerDataType srcType;
        if(srcBlock instanceof ControlBlock) {                               
            srcType = ((ControlBlock)srcBlock).getUsedImplementationOutport(srcOutport.getName()).getDataType();
        } else if(srcBlock instanceof IoBlock) { // IO Blocks has a transition implementation, means that
        										 // the datatype can only be found in the block itself
            srcType = ((IoBlock)srcBlock).getDataType();
        } else {
        	throw new Exception("Invalid block type");
        }
        
        // Getting the data type of the mask inport (Only CTRL and IO blocks allowed)
        destBlock = destInport.getDedicatedBlock();
        ControllerDataType destType;
        if(destBlock instanceof ControlBlock) {
            destType = ((ControlBlock)destBlock).getUsedImplementationInport(destInport.getName()).getDataType();
        }else if(destBlock instanceof IoBlock) {
            destType = ((IoBlock)destBlock).getDataType();
        }else {
        	throw new Exception("Invalid block type");
        }
        
        // Compare data types
        if(srcType != destType) {
            throw new Exception(String.format("Incompatible data types: %s::%s (%s) => %s::%s (%s)",
            						srcBlock.getUniqueId(true), srcOutport.getName(), srcType.getName(), 
            							destBlock.getUniqueId(true), destInport.getName(), destType.getName()));
        }
        
        destInport.connectOutport(srcOutport);
	}
	
	public void connectBlocks(List<String> srcSubsysNames, String srcName, String srcOutport, 
			List<String> destSubsysNames, String destName, String destInport) throws Exception {
		// Get block from model
		Block srcBlock = getBlock(srcSubsysNames, srcName);
		Block destBlock = getBlock(destSubsysNames, destName);
		
		connectBlocks(srcBlock, srcOutport, destBlock, destInport);
	}
	
	public void connectBlocks(List<String> srcSubsysNames, String srcName, int srcOutportNo, 
			List<String> destSubsysNames, String destName, int destInportNo) throws Exception {
		// Get block from model
		Block srcBlock = getBlock(srcSubsysNames, srcName);
		Block destBlock = getBlock(destSubsysNames, destName);
		logger.debug("Connect: Source block {}, outport index {} => Dest block {}, inport index {}",
				srcBlock.getUniqueId(true), srcOutportNo, 
				destBlock.getUniqueId(true), destInportNo);
		
		MaskOutport[] srcOutports = srcBlock.getMask().getOutports();
		// Indexes are zero-based positions in the mask's port arrays.
		if (srcOutportNo < 0 || srcOutportNo >= srcOutports.length) {
			logger.error("Connect error: Invalid outport index {} for source block {}", srcOutportNo, srcBlock.getUniqueId(true));
			throw new Exception("Invalid outport index " + srcOutportNo + " for source block " + srcBlock.getUniqueId(true));
		}
		
		MaskInport[] destInports = destBlock.getMask().getInports();
		if (destInportNo < 0 || destInportNo >= destInports.length) {
			logger.error("Connect error: Invalid inport index {} for destination block {}", destInportNo, destBlock.getUniqueId(true));
			throw new Exception("Invalid inport index " + destInportNo + " for destination block " + destBlock.getUniqueId(true));
		}
		
		connectBlocks(srcBlock, srcOutports[srcOutportNo], destBlock, destInports[destInportNo]);
	}
	
    @Deprecated
	public void connectBlocks(String srcMaskName, String srcOutportName, String destMaskName, String destInportName) throws Exception {

		// Get block from model
    	Block srcBlock = null;
    	Block destBlock = null;
    	Block actBlock = null;
		
		Iterator<?> itor;
		boolean srcBlockFound = false;
		boolean destBlockFound = false;
		
        // TODO: Check for src and dest name equality?
        List<Block> allBlocks = new ArrayList<Block>();
        allBlocks.addAll(this.blocks);
        allBlocks.addAll(this.inportBlocks);
        allBlocks.addAll(this.outportBlocks);
        itor = allBlocks.iterator();
        while(itor.hasNext() && !(srcBlockFound && destBlockFound)) {
        	actBlock = (Block)itor.next();
        	if(actBlock.getMaskName().equals(srcMaskName)) {
        		srcBlock = actBlock;
        		srcBlockFound = true;
        	}else if(actBlock.getMaskName().equals(destMaskName)) {
        		destBlock = actBlock;
        		destBlockFound = true;
        	}
        }
        
        if(!srcBlockFound) {
        	throw new Exception("Source block '" + srcMaskName + "' not found in model");
        }
        
        if(!destBlockFound) {
        	throw new Exception("Destination block '" + destMaskName + "' not found in model");
        }
		
		connectBlocks(srcBlock, srcOutportName, destBlock, destInportName);
	}
	
    /**
     * Get a control block
     * @param maskName Name of the block
     * @return Control block
     * @throws Exception If something goes wrong
     * @deprecated Use getControlBlock(List<String> subsysNames, String name)
     */
    @Deprecated
	public ControlBlock getControlBlock(String maskName) throws Exception {
    	Iterator<ControlBlock> blockIt = blocks.iterator();
    	ControlBlock actBlock = null;
    	boolean found = false;
    	while(blockIt.hasNext() && !found) {
    		actBlock  = blockIt.next();
    		if(actBlock.getMaskName().equals(maskName)) {
    			found = true;
    		}
    	}
    	
    	if(!found) {
    		throw new Exception("Block '" + maskName + "' not found!");
    	}
    	
    	return actBlock;
    }
    

    /**
     * Only the control block root is searched.
     */
    public ControlBlock getControlBlock(List<String> subsysNames, String name) throws Exception {
    	Block block = getBlock(blockRoot, subsysNames, name);
		if (block == null) {
    		throw new Exception("Block '" + name + "' not found");
		}
		return (ControlBlock) block;
    }
    
    /**
     * Searches the control blocks, then inports, then outports, and the first root with a match
     * wins. Returns null if a subsystem on the path or the block itself is missing.
     */
    public Block getBlock(List<String> subsysNames, String name) {
    	XSystem[] rootSystems = {blockRoot, inportRoot, outportRoot};
		Block block = null;
    	for (XSystem rootSystem : rootSystems) {
    		block = getBlock(rootSystem, subsysNames, name);
    		if (block != null) {
    			break;
    		}
    	}
    	return block;
    }
    
    /**
     * A null subsysNames means the root system.
     */
    private Block getBlock(XSystem rootSys, List<String> subsysNames, String name) {
    	Block block = null;
    	XSystem curSystem = rootSys;
    	if (subsysNames != null) {
	    	for (String subsystem : subsysNames) {
	    		curSystem = curSystem.getSystem(subsystem);
	    		if (curSystem == null)
	    			break;
	    	}
    	}
    	if (curSystem != null) {
    		block = curSystem.getBlock(name);
    	}
    	return block;
    }

    /**
     * Get a block from model
     * @param maskName Name of the block
     * @return Generic block type
     */
    @Deprecated
    public Block getBlock(String maskName) {
    	for (ControlBlock curBlock : blocks) {
    		if(curBlock.getMaskName().equals(maskName)) {
    			return curBlock;
    		}
    	}
		
    	for (IoBlock curInport : inportBlocks) {
    		if(curInport.getMaskName().equals(maskName)) {
    			return curInport;
    		}
    	}
		
    	for (IoBlock curOutport : outportBlocks) {
    		if(curOutport.getMaskName().equals(maskName)) {
    			return curOutport;
    		}
    	}
    	
    	return null;
    }
    
    public XSystem getBlockRoot() {
    	return this.blockRoot;
    }
    
    public XSystem getInportRoot() {
    	return this.inportRoot;
    }
    
    public XSystem getOutportRoot() {
    	return this.outportRoot;
    }
    
    /**
     * Get all blocks
     * @return Array of all blocks used in the model
     * @deprecated Use getControlBlocks()
     */
    @Deprecated
	public ControlBlock[] getBlocks() {
    	return getControlBlocks();
    }
    
    
    /**
     * Get all control blocks
     * @return Array of all control blocks used in the model
     */
	public ControlBlock[] getControlBlocks() {
		// Returns a sorted copy, so changing the array does not change the model. Generated
		// declarations, init code and linkage all use this order.
		ControlBlock[] blocks = this.blocks.toArray(new ControlBlock[this.blocks.size()]);
		Arrays.sort(blocks);
		return blocks;
	}
	
	public String[] getBlockMaskNames() {
		ControlBlock[] blocks = getControlBlocks();
		String[] maskNames = new String[blocks.length];
		for(int i=0; i<maskNames.length; i++) {
			maskNames[i] = blocks[i].getMaskName();
		}
		return maskNames;
	}
	
	public String[] getInportMaskNames() {
		IoBlock[] inports = getInports();
		String[] inportNames = new String[inports.length];
		for(int i=0; i<inportNames.length; i++) {
			inportNames[i] = inports[i].getMaskName();
		}
		return inportNames;
	}
	
	public IoBlock[] getInports() {
		IoBlock[] inports = inportBlocks.toArray(new IoBlock[inportBlocks.size()]);
		Arrays.sort(inports);
		return inports;
	}
	
	public IoBlock[] getOutports() {
		IoBlock[] outports = outportBlocks.toArray(new IoBlock[outportBlocks.size()]);
		Arrays.sort(outports);
		return outports;
	}
	

    /**
     * Get inport block
     * @param name Name of the inport block
     * @return Inport block
     * @throws Exception Thrown if the inport block is not found
     * @deprecated Use getInport(List<String> subsysNames, String name)
     */
    @Deprecated
	public IoBlock getInport(String name) throws Exception{
    	for(IoBlock curInport : inportBlocks) {
    		if(curInport.getMaskName().equals(name)){
    			return curInport;
    		}
    	}
    	throw new Exception("Inport block '" + name + "' not found");
	}
	
    
    public IoBlock getInport(List<String> subsysNames, String name) throws Exception{
    	Block block = getBlock(inportRoot, subsysNames, name);
    	if (block == null) {
    		throw new Exception("Block '" + name + "' not found");
    	}
    	return (IoBlock)block;
    }
    
    public String[] getOutportMaskNames() {
		IoBlock[] outports = getOutports();
		String[] outportNames = new String[outports.length];
		for(int i=0; i<outportNames.length; i++) {
			outportNames[i] = outports[i].getMaskName();
		}
		return outportNames;
	}

    /**
     * Get outport block
     * @param name Name of the outport block
     * @return Outport block
     * @throws Exception Thrown if the outport block is not found
     * @deprecated Use getOutport(List<String> subsysNames, String name)
     */
    @Deprecated
	public IoBlock getOutport(String name) throws Exception {
    	for(IoBlock curOutport : outportBlocks) {
    		if(curOutport.getMaskName().equals(name)){
    			return curOutport;
    		}
    	}
    	throw new Exception("Outport block '" + name + "' not found");
    }
    
    public IoBlock getOutport(List<String> subsysNames, String name) throws Exception {
    	Block block = getBlock(outportRoot, subsysNames, name);
    	if (block == null) {
    		throw new Exception("Block '" + name + "' not found");
    	}
    	return (IoBlock)block;
    }
    
    /**
    * @deprecated
    */
    @Deprecated
	public void setProtocol(Protocol protocol) {
		this.protocol  = protocol;
	}
	
    /**
    * @deprecated
    */
    @Deprecated
    public Protocol getProtocol() {
		return this.protocol;
	}
	
    /**
    * @deprecated
    */
    @Deprecated
	public String getModelName() {
		return this.name;
	}
	
	public String getName() {
		return name;
	}
	
	public String getDateCreated() {
		return dateCreated;
	}
	
	public String getDateLastChange() {
		return dateLastChange;
	}
	
	public double getSampleTime() {
		return sampleTime;
	}
	
	public File getXmlFile() {
		return xmlFile;
	}
	
	/** @deprecated
	 * Use setName(String name)
	 */
    @Deprecated
	public void setModelName(String modelName) {
		if(modelName == null) {
			throw new IllegalArgumentException("Invalid model name");
		}else {
			this.name = modelName;
		}
	}
	
	public void setName(String name) {
		if(name == null) {
			throw new IllegalArgumentException("Invalid model name");
		}else {
			this.name = name;
		}
	}
	
    /**
    * @deprecated
    */
    @Deprecated
	public void setBlockAddresses(String mapFileName) throws Exception {
		// Get map file data
    	MapFileData mapData;
    	
    	if(protocol == null) {
    		throw new Exception("No Communicatior Object referenced!");
    	}else {
    		mapData = this.protocol.getProcessorInfoData().getMapFileContent(mapFileName);
    		if(mapData == null) {
    			throw new Exception("No map file data available!");
    		}
    	}
    	
    	// Match block address to map file
    	Iterator<ControlBlock> itor = blocks.iterator();
    	ControlBlock actBlock = null;
    	while(itor.hasNext()) {
    		actBlock = itor.next();
    		actBlock.setAddress(mapData.getAddress(actBlock.getMaskNameCCode()));
    	}
	}
	
	/**
	 * Rebuilds port links after loading from the names stored in each inport's link. Every block
	 * must already be in the lists and trees.
	 */
	private void setBlockConnections() throws Exception {
		
		// Gather blocks from all system types
		List<Block> blocks = new ArrayList<Block>();
		blocks.addAll(this.blocks);
		blocks.addAll(inportBlocks);
		blocks.addAll(outportBlocks);
		
		for (Block block : blocks) {
			for (MaskInport maskInport : block.getMask().getInports()) {
				BlockLink srcLink = maskInport.getLink();
				Block srcBlock = getBlock(srcLink.systemNames, srcLink.blockName);
				connectBlocks(srcBlock, maskInport.getConnectedOutportName(), maskInport.getDedicatedBlock(), maskInport.getName());
			}
		}
	}
	
	/**
	* Set the sample time of the model
	* @param ts Sample time
	*/
	public void setSampleTime(double ts) {
        // Zero is accepted; the default constructor uses it.
        if(ts < 0.0f)
            throw new IllegalArgumentException("Negative sample time not allowed");
        this.sampleTime = ts;
	}
	
	/**
	* Calculates the order of every block of the model. This method calls
	* recursiveOrderBlocks
	* @return List of blocks in the correct order
	* @throws Exception If something goes wrong
        * @see #recursiveOrderBlocks(int, Block, LinkedList)
	*/
	private List<ControlBlock> orderBlocks() throws Exception {
		logger.entry();
		
		// Sort blocks with help of recursive algorithm
		List<ControlBlock> tmpNonDftBlocks = new ArrayList<ControlBlock>();
		List<IoBlock> tmpOutports = new ArrayList<IoBlock>();
		List<Block> tmpNoOutportBlocks = new ArrayList<Block>();
		
		// Reset Inports
		for (IoBlock block : inportBlocks) {
			// Flags must be reset on every block before any recursion. Otherwise state from an
			// earlier call would look like a loop or a finished block.
			block.resetOrder();
			
			boolean connected = false;
			for (String outportName : block.getMask().getMaskOutportNames()) {
				connected |= block.getMask().getMaskOutport(outportName).isConnected();
			}
			// An inport whose outputs feed nothing is never reached from a sink, so it is used as
			// a start point itself.
			if (!connected) {
				tmpNoOutportBlocks.add(block); // Inports are executed anyway
			}
		}
		
		for (IoBlock outport : outportBlocks) {
			outport.resetOrder();
			tmpOutports.add(outport);
		}
		
		for (ControlBlock block : blocks) {
			block.resetOrder();
			// Non-feed-through blocks are roots of their own ordering pass and are executed before
			// all other blocks.
			if(!block.isDirectFeedThrough()) { // TODO: Check for outport is connected instead?
				tmpNonDftBlocks.add(block);
			} else {
				// Feed-through blocks with inputs but nothing driven (no outports, or none
				// connected) count as sinks and become start points. A feed-through block with
				// neither inports nor outports is handled by the unreached pass below.
				if(block.getInportSize() > 0 && block.getOutportSize() == 0) {
					tmpNoOutportBlocks.add(block);
				} else if(block.getOutportSize() > 0) {
					
					boolean connected = false;
					for (MaskOutport outport : block.getMask().getOutports()) {
						connected |= outport.isConnected();
					}
					if (!connected)
						tmpNoOutportBlocks.add(block);
				}
			}
		}
		
		// Sort block lists to get a consistent execution order
		Collections.sort(tmpOutports);
		Collections.sort(tmpNonDftBlocks);
		Collections.sort(tmpNoOutportBlocks);
			
		// First order blocks starting at the non-feed-through blocks
		for(ControlBlock block : tmpNonDftBlocks) {
			recursiveOrderBlocks(0, block, new LinkedList<Block>());
		}
		
		// Outport Blocks
		for(IoBlock ioBlock : tmpOutports) {
			recursiveOrderBlocks(0, ioBlock, new LinkedList<Block>());
		}
		
		// Blocks with unconnected outputs
		for(Block block : tmpNoOutportBlocks) {
			recursiveOrderBlocks(0, block, new LinkedList<Block>());
		}
		
		// Order blocks that were not reached yet
		List<ControlBlock> unreachedBlocks = new ArrayList<ControlBlock>();
		// Anything still unordered is started at order 0, so every control block gets an id.
		for(ControlBlock curBlock : blocks) {
			if(!curBlock.isOrdered) {
				unreachedBlocks.add(curBlock);
			}
		}
		
		Collections.sort(unreachedBlocks);
		
		for(ControlBlock block : unreachedBlocks) {
			logger.trace("Non-reached block: {}", block.getUniqueId(true));
			recursiveOrderBlocks(0, block, new LinkedList<Block>());
		}

		// Order blocks by their order attribute
		ArrayList<ControlBlock> blocks = new ArrayList<ControlBlock>();
		for(ControlBlock block : this.blocks) {
			blocks.add(block);
		}
		// Sorting first keeps blocks with equal order id in natural sort order inside each group.
		Collections.sort(blocks);
		
		// Group blocks by their order id
		TreeMap<Integer, ArrayList<ControlBlock>> orderMap = new TreeMap<Integer, ArrayList<ControlBlock>>();
		for(ControlBlock block : blocks) {
			int curOrder = block.getOrder();
			if(!orderMap.containsKey(curOrder)) {
				orderMap.put(curOrder, new ArrayList<ControlBlock>());
			}
			orderMap.get(curOrder).add(block);
		}
		
		// Reverse the order given by the map and parse list for output
		LinkedList<ControlBlock> order = new LinkedList<ControlBlock>();
		
		// Non-dft blocks are executed first
		order.addAll(tmpNonDftBlocks);
		
		// Highest id runs first, so a block runs after everything feeding it. Example: A feeds B
		// and B feeds sink C. This gives C=0, B=1, A=2 and the run order A, B, C.
		for(int orderId : orderMap.descendingKeySet()) {
			for(ControlBlock block : orderMap.get(orderId)) {
				if(block.isDirectFeedThrough()) { // Non-feed-through blocks were already added
					order.add(block);
				}
			}
		}
		return (List<ControlBlock>) logger.exit(order);
	}
	
	/**
	* Recursive ordering of a signal graph
	* This algorithm orders every block of the system model in such a way that 
	* a current block gets a higher order id than all the blocks that are connected
	* to its inports.
	* Feed-through blocks are added to the path variable. Every non feed-through block is
	* handled as an independent system model.
	* @param order Current highest order id
	* @param block Current block
	* @param path Connected feed-through blocks
	 * @throws Exception Occurs if an algebraic loop is found (every algebraic loop must be broken by a non-feed-through block) 
	*/
	private void recursiveOrderBlocks(int order, Block block, LinkedList<Block> path) throws Exception {
		Block removedBlock = null;
		
		// A feed-through block that is visited but not finished is still on the current recursion
		// chain. Reaching it again means a loop that contains no non-feed-through block.
		if(!block.isFinished() && block.isVisited() && block.isDirectFeedThrough()){
			throw new Exception("Invalid loop @ block " + block.getUniqueId(true));
		}
		
		// An already ordered block has been reached from a new chain. Its own inputs were ordered
		// earlier, so only the chain that led here is pushed below it.
		if(block.hasOrder() && block.isVisited()) {
			// Check if block is already contained in path
			if(path.contains(block)) 
				return;
			
			// For every contained block decrement order id
			int recOrder = block.getOrder()-1;
			// The chain is walked from the block nearest this one outward, and each step is one
			// below the previous. Example: this block has order 1 and the chain is P(0), Q(1),
			// R(2). R becomes 0, Q becomes -1 and P becomes -2, so every block stays below the
			// block feeding it. Orders only decrease here and may go negative.
			while(!path.isEmpty()) {
				removedBlock = path.removeLast();
				if(removedBlock.getOrder() > recOrder) {
					logger.debug("Update Order : Block = {} : Order {} => {}", removedBlock.getUniqueId(true), removedBlock.getOrder(), recOrder);
					removedBlock.setOrder(recOrder);
				}
				recOrder--;
			}
		} else {
			// Add to path if block has feed-through
            if(block.isDirectFeedThrough()) {
            	// Only feed-through blocks join the chain, so only they are shifted when a later
            	// branch revisits an ordered block.
            	path.add(block);
            } else {
            	// A non-feed-through block reached from downstream is not entered. It ends the
            	// chain and is ordered only from its own start at order 0 in orderBlocks.
            	if(order != 0){
            		return;
            	}
            }
            
            logger.debug("New Order : Block = {} : Order = {}", block.getUniqueId(true), order);
			// Add current order and set visited attribute
			block.setOrder(order);
			block.setVisited(true);
			
			// The enable block of the containing system counts as an input, so it gets a higher id
			// and runs before the blocks it enables. LinkedHashSet visits a source wired to
			// several inports once, in inport order.
			Set<Block> inportBlocks = new LinkedHashSet<Block>();
			XSystem blockSys = block.getSystem();
			if (blockSys != null) {
				EnableBlock enableBlock = blockSys.getNextEnableBlock();
				if (enableBlock != null) {
					inportBlocks.add(getBlock(enableBlock.systems, enableBlock.blockName));
				}
			}

			for (MaskInport maskInport : block.getMask().getInports()) {
				inportBlocks.add(maskInport.getConnectedBlock());
			}

			for (Block inBlock : inportBlocks) {
				// Each input gets its own copy of the chain. Sibling branches then never see each
				// other's blocks, and a shift only touches the branch that reached the revisited
				// block.
				LinkedList<Block> pathClone = new LinkedList<Block>(path);
				recursiveOrderBlocks(order+1, inBlock, pathClone);
			}

	        // Setting finished only after all inputs are done is what lets the check at the top
	        // tell a loop apart from a block reached twice along separate branches.
	        block.setFinished(true);
		}
	}
	
	/**
	 * Largest factor among time-dependent blocks, or 1 when there are none.
	 */
	private int getMaxSampleTimeFactor() {
		int maxFactor = 1;
		Block[] blocks = getAllBlocks();
		for (Block block : blocks) {
			if (block.isTimeDependent() && (maxFactor < block.getSampleTimeFactor())) {
				maxFactor = block.getSampleTimeFactor();
			}
		}
		return maxFactor;
	}
	
	/**
	 * Assigns a sample time factor to every block that is not time dependent. Time-dependent
	 * blocks keep their own factor and pass it to their neighbours. Each free block takes the
	 * larger of srcSTF (smallest factor seen from downstream) and destSTF (smallest factor seen
	 * from upstream). Example: time-dependent A with factor 4 feeds B, and B feeds sink C. The
	 * backward pass gives C and B srcSTF 4 and the forward pass from A gives them destSTF 4, so
	 * both run every 4th step.
	 */
	public void updateSampleTimeFactor() throws Exception {
		Block[] blocks = getAllBlocks();
		
		// Time dependent blocks have fixed sample time factor
		for (Block block : blocks) {
			if (!block.isTimeDependent()) {// Update sample time factor only for not time dependent blocks
				block.resetSampleTimeFactor();
			}
			// Propagation values are cleared on every call. 0 means not reached by that pass.
			block.srcSTF = 0;
			block.destSTF = 0;
		}
		
		// A sink that is not time dependent starts from the largest factor in the model. The
		// backward pass can only lower that value.
		int maxTsFact = getMaxSampleTimeFactor();
		
		Block[] sinks = getSinks();
		Arrays.sort(sinks);
		for (Block sink : sinks) {// Set sample time factor starting at each sink block
			if (sink.isTimeDependent()) {
				setSourceSTF(sink, sink.getSampleTimeFactor());
			} else {
				setSourceSTF(sink, maxTsFact);
			}
		}
		
		Block[] sources = getSources();
		Arrays.sort(sources);
		for (Block source : sources) {// Set sample time factor starting at each source block
			if (source.isTimeDependent()) {
				setDestinationSTF(source, source.getSampleTimeFactor());
			} else {
				// A free source starts at the base rate 1, and downstream blocks keep the smallest
				// factor reaching them.
				setDestinationSTF(source, 1);
			}
		}
		
		// Set select sample time factor for every block
		for (Block block : blocks) {
			if(!block.isTimeDependent()){
				if(block.srcSTF == 0 && block.destSTF == 0) {
					block.setSampleTimeFactor(1); // Independent block, can be updated at every step
				} else if(block.srcSTF > block.destSTF) {
					block.setSampleTimeFactor(block.srcSTF);
				} else {
					block.setSampleTimeFactor(block.destSTF);
				}
			}
		}
	}
	
	/**
	 * Walks against signal flow. A block is passed on only when it has no value yet or gets a
	 * strictly smaller factor than it holds, so srcSTF ends as the smallest factor from any
	 * downstream path.
	 */
	private void setSourceSTF(Block block, int tsFact) throws Exception {
		boolean updateNextBlocks = false;
		if (block.srcSTF > 0) {
			if (tsFact < block.srcSTF) {
				updateNextBlocks = true;
			}
		} else {
			updateNextBlocks = true;
		}
		
		if (updateNextBlocks) {
			if (block.isTimeDependent()) {// Time dependent blocks have own STF
				tsFact = block.getSampleTimeFactor();
			}
			block.srcSTF = tsFact;
			Block[] prevBlocks = block.getPreviousBlocks();
			for (Block prevBlock : prevBlocks) {
				setSourceSTF(prevBlock, tsFact);
			}
		}
	}
	
	/**
	 * Same rule along signal flow: destSTF ends as the smallest factor arriving from any upstream
	 * path.
	 */
	private void setDestinationSTF(Block block, int tsFact) throws Exception {
		boolean updateNextBlocks = false;
		if (block.destSTF > 0) {
			if (tsFact < block.destSTF) {
				updateNextBlocks = true;
			}
		} else {
			updateNextBlocks = true;
		}
		
		if (updateNextBlocks) {
			if (block.isTimeDependent()) {// Time dependent blocks have own STF
				tsFact = block.getSampleTimeFactor();
			}
			block.destSTF = tsFact;
			Block[] nextBlocks = block.getNextBlocks();
			for (Block nextBlock : nextBlocks) {
				setDestinationSTF(nextBlock, tsFact);
			}
		}
	}
	
	/**
	 * Order is inports, outports, then control blocks; the result is not sorted.
	 */
	public Block[] getAllBlocks() {
		List<Block> allBlocks = new ArrayList<Block>();
		allBlocks.addAll(inportBlocks);
		allBlocks.addAll(outportBlocks);
		allBlocks.addAll(blocks);
		return allBlocks.toArray(new Block[allBlocks.size()]);
	}
	
	public Block[] getSinks() {
		Block[] blocks = getAllBlocks();
		
		ArrayList<Block> tmpSinks = new ArrayList<Block>();
		for(Block block : blocks) {
			
			boolean connected = false;
			MaskOutport[] maskOutports = block.getMask().getOutports();
			
			for (MaskOutport maskOutport : maskOutports) {
				connected |= maskOutport.isConnected();
			}
			
			// Blocks with inports and without connected outports are sinks
			if(block.getMask().getInports().length > 0 && (maskOutports.length == 0 || !connected)) {
				tmpSinks.add(block);
			}
		}
		Block[] sinks = tmpSinks.toArray(new Block[tmpSinks.size()]);
		return sinks;
	}
	
	public Block[] getSources() {
		Block[] blocks = getAllBlocks();
		
		ArrayList<Block> tmpSrc = new ArrayList<Block>();
		for(Block block : blocks) {
			if(block.getMask().getOutports().length > 0 && block.getMask().getInports().length == 0) {
				tmpSrc.add(block);
			}
		}
		Block[] sources = tmpSrc.toArray(new Block[tmpSrc.size()]);
		return sources;
	}
	
	/**
	 * For example, "Gain 1" becomes "Gain1". Used for generated comment lines.
	 */
	private String getBlockMaskName(Block block) {
	    // Only visible characters are kept for block mask names
	    return block.getMaskName().replaceAll("[^\\p{Graph}]", "");
	}
	
    /**
     * Updates the parameter identifiers of all blocks and of the scope
     * @throws Exception If static parameter identifiers conflict
     */
    public void updateParameterIdentifiers() throws Exception {
		logger.entry();
        
        // Get all blocks
        List<Block> allBlocks = new ArrayList<Block>();
        
        // Control blocks
        // sort in order to write them properly into C code
        List<Block> ctrlBlocks = new ArrayList<Block>(this.blocks);
        // Sorting keeps ids stable for an unchanged model, so regenerated parameter tables stay
        // the same.
        Collections.sort(ctrlBlocks);
        
        // Inports/Outports
        List<Block> inports = new ArrayList<Block>(this.inportBlocks);
        Collections.sort(inports);
        List<Block> outports = new ArrayList<Block>(this.outportBlocks);
        Collections.sort(outports);
        
        allBlocks.addAll(ctrlBlocks);
        allBlocks.addAll(inports);
        allBlocks.addAll(outports);
        
        // Check block static parameter identifiers
        Set<Integer> staticIdentifiers = new HashSet<Integer>();
        // Static ids are reserved first so that dynamic numbering can skip them. Two blocks
        // claiming the same static id fail the whole update.
        for(Block block : allBlocks) {
        	if(block.isStaticParamId) {
        		if(!staticIdentifiers.add(block.getParameterId())) {
        			throw new Exception("Static Parameter Identifier conflict");
        		}
        	}
        }
        
        // Second step: Generate new unique dynamic ids
        int curParamId = 1; // Parameter identifier starts with 1
			// Dynamic ids are handed out from 1 upward in this order: sorted control blocks, then
			// inports, then outports, skipping reserved ids. Example: static ids {2, 3} and three
			// dynamic blocks give 1, 4, 5, and the scope then gets 6.
			for(Block block : allBlocks) {
				if(!block.isStaticParamId) {
					while(staticIdentifiers.contains(curParamId)) {
						curParamId++;
					}
					// Set parameter identifier
					logger.trace("ParamId: {} | MaskName: {}", curParamId, block.getUniqueId(true));
					block.setParameterId(curParamId);
					curParamId++;
				}
			}
			
			// Set scope parameter identifier
			if(scopeUsed) {
				// The scope takes the next free id after all blocks, so it never clashes with a
				// static id either.
				while(staticIdentifiers.contains(curParamId)) {
					curParamId++;
				}
				scopeParamIdentifier = curParamId;
				curParamId++;
			}
		logger.exit();
    }
	
	private void writeUpdateFunctionHeader(CodeWriter writer, int TsFactor) throws IOException {
		writer.writeCommentLine("X2C_Update for blocks with "+String.valueOf(TsFactor)+"*Ts", CodeWriter.StringAlignment.left);
	    writer.writeLine("void " + getUpdateFunctionName(TsFactor) + "(void)", 0);
	}
	
	private void writeLabeledUpdateFunctionHeader(CodeWriter writer, String label, int TsFactor) throws IOException {
		String commentLabel = "";
		if (!label.isEmpty()) {
			commentLabel = "_" + label;
		}
		writer.writeCommentLine("X2C_Update" + commentLabel + " for blocks with "+String.valueOf(TsFactor)+"*Ts", CodeWriter.StringAlignment.left);
	    writer.writeLine("void " + getLabeledUpdateFunctionName(label, TsFactor) + "(void)", 0);
	}

	private void writeLabeledUpdatePrototype(CodeWriter writer, String label, int stf) throws IOException {
		writer.writeLine("void " + getLabeledUpdateFunctionName(label, stf) + "(void);", CodeWriter.StringAlignment.left);
	}

	/**
	 * Gets the name of the unlabeled update function
	 * @param stf Sample time factor
	 * @return Update function name
	 */
	private static String getUpdateFunctionName(int stf) {
		return UPDATE_FUNCTION_NAME + "_" + String.valueOf(stf);
	}
	
	/**
	 * Label A with factor 2 gives X2C_Update_A_2. The empty label gives X2C_Update_2, the same
	 * name getUpdateFunctionName builds.
	 */
	private static String getLabeledUpdateFunctionName(String label, int stf) {
		return UPDATE_FUNCTION_NAME + "_" + convertTaskLabel(label) + String.valueOf(stf);
	}

	
	private void writeInportParamIdMacro(CodeWriter writer) throws IOException{
		writer.writeLine("#define INPORT_PARAMID_TABLE \\", 0);
		List<IoBlock> tmp = new ArrayList<IoBlock>(this.inportBlocks);
		// Entries are sorted by parameter id and hold the id, the byte size of the data type and
		// the address of the port variable. Only the last entry has no continuation.
		Collections.sort(tmp, new Comparator<IoBlock>() {
			@Override
			public int compare(IoBlock o1, IoBlock o2) {
				return Integer.valueOf(o1.getParameterId()).compareTo(o2.getParameterId());
			}
		});
		
		Iterator<IoBlock> inports = tmp.iterator();
		while(inports.hasNext()) {
			IoBlock inport = inports.next();
			writer.write("{ " + inport.getParameterId() + "U, " + 
							inport.getDataType().getByteSize() + "U, &" + 
							getUniqueBlockName(inport) + " }", INDENT);
			if(inports.hasNext()) {
				writer.writeLine(", \\");
			}else {
				writer.writeLine("");
			}
		}
	}
	
	private void writeOutportParamIdMacro(CodeWriter writer) throws IOException{
		writer.writeLine("#define OUTPORT_PARAMID_TABLE \\", 0);
		List<IoBlock> tmp = new ArrayList<IoBlock>(this.outportBlocks);
		Collections.sort(tmp, new Comparator<IoBlock>() {
			@Override
			public int compare(IoBlock o1, IoBlock o2) {
				return Integer.valueOf(o1.getParameterId()).compareTo(o2.getParameterId());
			}
		});
		
		Iterator<IoBlock> outports = tmp.iterator();
		while(outports.hasNext()) {
			IoBlock outport = outports.next();
			writer.write("{ " + outport.getParameterId() + "U, " + 
							outport.getDataType().getByteSize() + "U, &" + 
							getUniqueBlockName(outport) + " }", INDENT);
			if(outports.hasNext()) {
				writer.writeLine(", \\");
			}else {
				writer.writeLine("");
			}
		}
	}
	
	private void writeBlockInitFunctionCalls(CodeWriter cw) throws IOException {
		cw.beginBox('*');
		cw.writeLine("Run Block Init Functions", CodeWriter.StringAlignment.center);
		cw.endBox();
		for(ControlBlock block : getControlBlocks()) {
			cw.writeLine(block.getName() + "_" + block.getUsedImplName() + "_Init(&" + getUniqueBlockName(block) + ");", INDENT);
		}
        if(scopeUsed) {
            cw.writeLine("Scope_Main_Init(&" + getScopeName() + ");", INDENT);
        }
	}
	
	/**
	 * Control blocks sorted by parameter id, followed by the scope entry when used. The
	 * continuation rule is the same as for FUNCTIONS.
	 */
	private void writeParameterMacro(CodeWriter writer) throws IOException{
		
		writer.writeLine("#define PARAMETER_TABLE \\", 0);
		
		List<ControlBlock> tmp = new ArrayList<ControlBlock>(this.blocks);
		Collections.sort(tmp, new Comparator<ControlBlock>() {
			@Override
			public int compare(ControlBlock b1, ControlBlock b2) {
				return Integer.valueOf(b1.getParameterId()).compareTo(Integer.valueOf(b2.getParameterId()));
			}
		});
		
		Iterator<ControlBlock> ctrlBlocks = tmp.iterator();
		while(ctrlBlocks.hasNext()) {
			ControlBlock block = ctrlBlocks.next();
			writer.write("{", INDENT);
			writer.write(block.getParameterId() + "U, &" + getUniqueBlockName(block));
			writer.write("}");
				
			if (!ctrlBlocks.hasNext() && !scopeUsed) {
				writer.writeLine("");
			} else {
				writer.writeLine(", \\");
			}
		}
		
		//Scope
		if (scopeUsed) {
			writer.write("{", INDENT);
			writer.write(scopeParamIdentifier + "U, &" + getScopeName());
			writer.writeLine("}");
		}
	}
	
    /**
     * Writes the inport linkage to the C file
     * @param cw CodeWriter object
     * @throws IOException If something goes wrong
     */
	private void writeBlockInputsLinkage(CodeWriter cw, boolean useCLA) throws IOException {
		cw.beginBox('*');
		cw.writeLine("Link Block Inputs", CodeWriter.StringAlignment.center);
		cw.endBox();
		cw.writeNewLine();
		String ptr = "";
		if(useCLA) {
			ptr = ".ptr";
		}
		// Each inport pointer is aimed at its source: the variable itself for IO blocks, the named
		// output member for control blocks.
		for(ControlBlock block : getControlBlocks()) {
			cw.writeCommentLine("Block " + getBlockMaskName(block), CodeWriter.StringAlignment.left);
			for(MaskInport maskInport : block.getMask().getInports()) {
				Block maskOutportBlock = maskInport.getConnectedOutport().getDedicatedBlock();
				// Statement like e.g. TCtrlBlock_1.u = &TCtrlBlock_0.y;
				cw.writeLine(getUniqueBlockName(block) + "." + maskInport.getName() + 
						ptr + " =", 4);
				if(maskOutportBlock instanceof ControlBlock) {
					cw.writeLine("&" + getUniqueBlockName(maskInport.getConnectedOutport().getDedicatedBlock()) + "." + 
									   maskInport.getConnectedOutport().getName() + ";", 2*4);
				} else if(maskOutportBlock instanceof IoBlock) {
					cw.writeLine("&" + getUniqueBlockName(maskInport.getConnectedOutport().getDedicatedBlock()) + ";", 2*4);
				} else {
					throw logger.throwing(Level.ERROR, new IllegalStateException("Block " + maskOutportBlock.getUniqueId(true) + ": Invalid Block type"));
				}
			}
			cw.writeNewLine();
		}
	}
    /**
     * Writes the outport linkage to the C file
     * @param cw CodeWriter object
     * @throws IOException If something goes wrong
     */
	private void writeOutportLinkage(CodeWriter cw) throws IOException{
		cw.beginBox('*');
		cw.writeLine("Link Outports", CodeWriter.StringAlignment.center);
		cw.endBox();
		// Each outport block is linked through its single inport at index 0.
		for(IoBlock block : getOutports()) {
			
			// Can have only one inport
			MaskInport maskInport = block.getMask().getInports()[0];
			MaskOutport connOutport = maskInport.getConnectedOutport();
			Block connBlock = connOutport.getDedicatedBlock();

			cw.writeLine(getUniqueBlockName(block) + " =", INDENT);
			String connName;
			// An outport wired directly from an IO block points at that port variable; otherwise
			// it points at the block's output member.
			if(connBlock instanceof IoBlock) {
				connName = getUniqueBlockName(connBlock);
			}else {
				connName = getUniqueBlockName(connBlock) + "." + connOutport.getName();
			}
			
			cw.writeLine("&" + connName + ";", 2*4);
		}
	}

	private void writeMaskParameterIncludes(CodeWriter writer, int pos) throws IOException {
		Set<CConversion> conversions = new HashSet<CConversion>();
		List<ControlBlock> cotBlocks = ModelWriter.getInstance().getCoTBlocks();
		for(ControlBlock block : cotBlocks) {
			if (block.getMask().hasParameters()) {
				conversions.add(new CConversion(block.getUsedImplementation()));
				logger.debug("Adding C conversion for block {}", block.getUniqueId(true));
			}
		}
		
		if (!conversions.isEmpty()) {
			writer.writeCommentLine("Mask Parameter includes (Conversion-on-Target blocks)", pos);
		}
		for (CConversion conversion : conversions) {
			writer.writeLine("#include \"" + conversion.getHeaderFileName() + "\"", pos);
		}
	}

	private void writeInportInitialization(CodeWriter cw) throws IOException {
        cw.beginBox('*');
        cw.writeLine("Initialize Inports", CodeWriter.StringAlignment.center);
        cw.endBox();
   	
    	for(IoBlock inport : getInports()) {
    		if(inport.getDataType() == ControllerDataType.BOOL) {
    		    cw.writeLine(getUniqueBlockName(inport) + " = false;");
    		}else {
    			cw.writeLine(getUniqueBlockName(inport) + " = (" + inport.getDataType().getName() + ")0;");
    		}
    	}
	}

	/**
	 * One row per mask parameter of each CoT block whose implementation has a save function. A row
	 * holds the block parameter id, a 1-based index within the block, the address in x2cMaskParam,
	 * 1, and a type code (1 for double, 2 for combo box).
	 */
	private void writeMaskParameterDataTable(CodeWriter writer, int pos) throws IOException {
		
		String MP_DATA_TBL_END = "{ 0U, 0U, NULL, 0U, 0U }";
		
		// Write parameter data table (required for API)
		writer.writeNewLine();
		writer.writeCommentLine("Mask Parameter data table (used by Model API)", pos);
		writer.writeLine("const " + MP_DATA_TBL_TYPE + " " + MP_DATA_TBL_NAME + "[] = {", pos);
		// Ordered by parameter id. Blocks with equal ids would be kept only once, so ids must be
		// unique, as updateParameterIdentifiers makes them.
		Set<ControlBlock> sortedBlocks = new TreeSet<ControlBlock>(new Comparator<ControlBlock>() {
			@Override
			public int compare(ControlBlock o1, ControlBlock o2) {
				return Integer.valueOf(o1.getParameterId()).compareTo(o2.getParameterId());
			}
		});
		sortedBlocks.addAll(ModelWriter.getInstance().getCoTBlocks());
		
		for(ControlBlock block : sortedBlocks) {
			Implementation usedImp = block.getUsedImplementation();
			if (!usedImp.hasSaveFunction()) {// Skip implementations that do not use mask param save function
				continue;
			}
			
			int blockParamId = block.getParameterId();
			MaskParameter[] maskParams = block.getMask().getParameters();
			int index = 1;
			for(MaskParameter mp : maskParams) {
			    
			    int mpTypeVal;
				MaskDataType mpType = mp.getMaskDataType();
				if(mpType instanceof MaskDouble) {
					mpTypeVal = 1;
				} else if(mpType instanceof MaskComboBox) {
					mpTypeVal = 2;
				} else {
					throw new IllegalStateException("Invalid Mask Parameter data type");
				}
				
				// The mask parameter variable mirrors the block path, with x2cMaskParam in place
				// of x2cModel.blocks.
				String uniqueName = getUniqueBlockName(block).replace("x2cModel.blocks", "x2cMaskParam");
				writer.writeLine("{ " + blockParamId + "U, " + index + "U, &" + uniqueName + "." + mp.getName()
						         + ", 1U, " + mpTypeVal + "U },", pos + INDENT);
				index++;
			}
		}	
		writer.write(MP_DATA_TBL_END, pos + INDENT);
		writer.writeLine(EOT_ENTRY_COMMENT);						
		writer.writeLine("};", pos);
	}
	
	/**
	 * Emitted at the end of X2C_Init, after all these tables are defined earlier in the same file.
	 */
	private void writeInitTables(CodeWriter writer, int indent) throws IOException {
		writer.writeCommentLine("Initialize TableStruct tables", indent);
		writer.writeLine("TableStruct->TFncTable = " + BLOCKFCTS_NAME + ";", indent);
		writer.writeLine("TableStruct->TParamTable = " + PARAMID_NAME + ";", indent);
		writer.writeLine("TableStruct->inportParamTable = " + INPORT_PARAMID_NAME + ";", indent);
		writer.writeLine("TableStruct->outportParamTable = " + OUTPORT_PARAMID_NAME + ";", indent);
		writer.writeLine("TableStruct->maskParameterTable = " + MP_ID_NAME + ";", indent);
	}
	
	/**
	 * FUNCTIONS and PARAMETER_TABLE are macros from X2C.h, so the header must define them for
	 * every model. The IO tables omit their macro when there are no ports and then hold only the
	 * end entry.
	 */
	private void writeTables(CodeWriter writer) throws IOException {
		
		String PARAM_TABLE_END = "{ 0U, NULL }";
		String BLOCKFCT_TABLE_END = "{ 0U, NULL, NULL, NULL, NULL, NULL }";
		String END_PARAM_IO_TABLE = "{ 0U, 0U, NULL }";
		
		
		// Block function table
		writer.writeCommentLine("Block function table", 0);
		writer.writeLine("const " + BLOCKFCTS_TYPE + " " + BLOCKFCTS_NAME + "[] = {", 0);
		writer.writeLine("FUNCTIONS,", INDENT);
		writer.write(BLOCKFCT_TABLE_END, INDENT);
		writer.writeLine(EOT_ENTRY_COMMENT);
		writer.writeLine("};", 0);
		
		// Param Id Table (for parameter command)
        writer.writeNewLine();
		writer.writeCommentLine("Parameter identifier table", 0);
		writer.writeLine("const " + PARAMID_TYPE + " " + PARAMID_NAME + "[] = {", 0);
		writer.writeLine("PARAMETER_TABLE,", INDENT);
		writer.write(PARAM_TABLE_END, INDENT);
		writer.writeLine(EOT_ENTRY_COMMENT);						
		writer.writeLine("};", 0);
		
		// Inport Parameter Id Table (for parameter command)
        writer.writeNewLine();
		writer.writeCommentLine("Inport Parameter identifier table", 0); 
		writer.writeLine("const " + IOPARAMID_TYPE + " " + INPORT_PARAMID_NAME + "[] = {", 0);
		if(inportBlocks.size()>0) {
			writer.writeLine("INPORT_PARAMID_TABLE, ", INDENT);
		}
		writer.write(END_PARAM_IO_TABLE, INDENT);
		writer.writeLine(EOT_ENTRY_COMMENT);
		writer.writeLine("};", 0);
		
		// Outport Parameter Id Table (for parameter command)
        writer.writeNewLine();
		writer.writeCommentLine("Outport Parameter identifier table", 0); 
		writer.writeLine("const " + IOPARAMID_TYPE + " " + OUTPORT_PARAMID_NAME + "[] = {", 0);
		if(outportBlocks.size()>0) {
			writer.writeLine("OUTPORT_PARAMID_TABLE, ", INDENT);
		}
		writer.write(END_PARAM_IO_TABLE, INDENT);
		writer.writeLine(EOT_ENTRY_COMMENT);						
		writer.writeLine("};", 0);
		
		// Writes entries for mask parameter data/backup/restore functions
		writeMaskParameterMacro(writer, 0);
		
		// Write parameter data table (required for API)
		writeMaskParameterDataTable(writer, 0);
	}
	
	// Mask parameter variables and macros
	private static String getMaskParamVariableName(ControlBlock block) {
		return ModelWriter.getUniqueMaskParamName(block);
	}
	
	/**
	 * Builds two tables over CoT blocks, ordered by parameter id. Blocks without mask parameters
	 * use the Common_ functions with NULL data. In the extended table, blocks with parameters but
	 * no save function use the Common_ convert, backup and restore functions with their own data.
	 */
	private void writeMaskParameterMacro(CodeWriter writer, int pos) throws IOException {

		String MP_ID_TBL_END = "{ 0U, NULL, NULL, NULL, NULL }"; // END of maskParamIdTable
		String MP_EXT_TBL_END = "{ 0U, 0U, NULL, NULL, NULL, NULL, NULL }"; // END of maskParamExtTable
		
		Set<ControlBlock> sortedBlocks = new TreeSet<ControlBlock>(new Comparator<ControlBlock>() {
			@Override
			public int compare(ControlBlock o1, ControlBlock o2) {
				return Integer.valueOf(o1.getParameterId()).compareTo(o2.getParameterId());
			}
		});
		sortedBlocks.addAll(ModelWriter.getInstance().getCoTBlocks());
		
		// Write mask parameter identifier table
		writer.writeNewLine();
		writer.writeCommentLine("Mask Parameter identifier table", pos);
		writer.writeLine("const " + MP_ID_TYPE + " " + MP_ID_NAME + "[] = {", pos);
		
		for(ControlBlock block : sortedBlocks) {
			Implementation usedImp = block.getUsedImplementation();
			CConversion conv = new CConversion(usedImp);
			
			String saveFncName;
			String loadFncName;
			String mpName;
			
			if (block.getMask().hasParameters()) { 
				saveFncName = conv.getSaveFunctionName();
				loadFncName = conv.getLoadFunctionName();
				mpName = "&" + getMaskParamVariableName(block);
			} else {
				// Functions for blocks without mask parameters
				saveFncName = "Common_SaveMP";
				loadFncName = "Common_LoadMP";
				mpName = "NULL";
			}
			
			writer.writeLine("{ " + block.getParameterId() + "U, &" + getUniqueBlockName(block)
					         + ", " +  mpName + ", (tSaveMaskParameter)" + saveFncName
					         + ", (tLoadMaskParameter)" + loadFncName + " }, ", pos + INDENT);
		}
		writer.write(MP_ID_TBL_END, pos + INDENT);
		writer.writeLine(EOT_ENTRY_COMMENT);						
		writer.writeLine("};", pos);

		// Write extended parameter table (required for API)
		writer.writeNewLine();
		writer.writeCommentLine("Extended Mask Parameter identifier table (used by Model API)", pos);
		writer.writeLine("const " + MP_EXT_ID_TYPE + " " + MP_EXT_ID_NAME + "[] = {", pos);
		
		for(ControlBlock block : sortedBlocks) {
			Implementation usedImp = block.getUsedImplementation();
			CConversion conv = new CConversion(usedImp);
			
			String convFnc, backupFnc, restoreFcn, mpName;
			int maskParamCount = block.getMask().getParameters().length;
			if(maskParamCount > 0){
				mpName = "&" + getMaskParamVariableName(block);
				if (usedImp.hasSaveFunction()) {
					convFnc = conv.getConversionFunctionName();
					backupFnc = conv.getBackupFunctionName();
					restoreFcn = conv.getRestoreFunctionName();
				} else {
					convFnc = "Common_ConvertMP";
					backupFnc = "Common_BackupMP";
					restoreFcn = "Common_RestoreMP";
				}
			} else {
				mpName = "NULL";
				convFnc = "Common_ConvertMP";
				backupFnc = "Common_BackupMP";
				restoreFcn = "Common_RestoreMP";
			}
			
			writer.writeLine("{ " + block.getParameterId() + "U, " + maskParamCount + "U, &" + 
								getUniqueBlockName(block) + ", " + mpName + 
								", (" + "tConvertMaskParameter)" + convFnc +
								", (" + "tBackupMaskParameter)" + backupFnc +
								", (" + "tRestoreMaskParameter)" + restoreFcn +
							" }, ", pos + INDENT);
		}
		writer.write(MP_EXT_TBL_END, pos + INDENT);
		writer.writeLine(EOT_ENTRY_COMMENT);						
		writer.writeLine("};", pos);
	}

	private void writeMaskParameterInitialization(CodeWriter cw, int pos) throws IOException {
		ModelWriter writer = ModelWriter.getInstance();
		if(!writer.hasCoTBlocks()) {return;}
		
		List<ControlBlock> cotBlocks = writer.getCoTBlocks();
		
		cw.writeCommentLine("Initialize Mask parameter structures", pos);
		for(ControlBlock block : cotBlocks) {
			String varName = getMaskParamVariableName(block);
			for(MaskParameter param : block.getMask().getParameters()) {
				MaskDataType type = param.getMaskDataType();
				String value = param.getValue();
				String name = param.getName();
				if(type instanceof MaskDouble) {
					MaskDouble maskDouble = (MaskDouble)type;
					@SuppressWarnings("rawtypes")
					TNumeric data = (TNumeric)maskDouble.getData();
					
					// Only scalar doubles get an initializer. Arrays emit #error, so the C build
					// stops and names the block.
					if(data.isScalar()) {
						cw.writeLine(varName + "." + name + " = (float64)" + value + ";", pos);
					}else {
						cw.writeLine("#error ARRAYS CURRENTLY NOT SUPPORTED - PLEASE DISABLE CONVERSION-ON-TARGET FOR BLOCK: "
										+ block.getUniqueId(true), pos);
					}
				} else if(type instanceof MaskComboBox) {
					// Combo boxes store the index of the selected value, with the value text as a
					// comment.
					int index = ((MaskComboBox)type).getValueIndex();
					cw.writeLine(varName + "." + name + " = (uint8)" + index + "; /* " + value + " */", pos);
				} else {
					logger.error("Invalid type {} in mask parameter {} in block {}", type.getMaskDataTypeName(), 
								 															 name, 
								 															 block.getUniqueId(true));
					throw new IllegalStateException("Invalid Mask parameter data type");
				}
			}
		}
		cw.writeNewLine();
	}
	
	private void writeMaskParameterInitFunctions(CodeWriter cw, int pos) throws IOException {
		ModelWriter writer = ModelWriter.getInstance();
		if(!writer.hasCoTBlocks()) {return;}
		
		cw.writeCommentLine("Initialize Implementation parameters of Conversion-on-Target blocks", pos);
		List<ControlBlock> cotBlocks = writer.getCoTBlocks();
		for(ControlBlock block : cotBlocks) {
			if (block.getMask().hasParameters() && block.getUsedImplementation().hasSaveFunction()) {
				CConversion conv = new CConversion(block.getUsedImplementation());
				cw.writeLine(conv.getInitFunctionName() + "("
								// Use pointer
								+ "&" + getUniqueBlockName(block) + ", &" + getMaskParamVariableName(block) + ");"
							, pos);
			}
		}
		cw.writeNewLine();
	}
	
	private void writeMaskParameterBufferVariables(CodeWriter cw, int pos) throws IOException {
		ModelWriter writer = ModelWriter.getInstance();
		if(!writer.hasCoTBlocks()) {return;}
		
		TargetResources resources = new TargetResources();
		List<ControlBlock> cotBlocks = writer.getCoTBlocks();
		for(ControlBlock block : cotBlocks) {
			resources = resources.merge(new TargetResources(block));
		}
		
		// Byte sizes are rounded up to whole 64-bit words, e.g. 20 bytes need 3 uint64 entries.
		// The save buffer stays in bytes.
		int mpSize64 = (int) Math.ceil(resources.maxMaskParamBufferSize / 8.0);
		int ipSize64 = (int) Math.ceil(resources.maxImpParamBufferSize / 8.0);
		int saveSize = resources.maxSaveFncBufferSize;
		
		cw.writeCommentLine("Conversion-on-Target buffers", pos);
		cw.writeLine("uint64 MaskParamBuffer[" + mpSize64 + "];", pos);
		cw.writeLine("uint64 ImplParamBuffer[" + ipSize64 + "];", pos);
		cw.writeLine("uint8 SaveFncDataBuffer[" + saveSize + "];", pos);
		cw.writeNewLine();
	}
	
	/**
	 * Member order is control blocks, then inports, then outports. An empty port set gets a
	 * comment instead of a member.
	 */
	private void writeStructure(CodeWriter cw, int indent) throws IOException, CloneException {
		cw.beginBox('*');
		cw.writeLine("Model structure definition", CodeWriter.StringAlignment.center);
		cw.endBox();
		
		ModelWriter writer = ModelWriter.getInstance();
		
		cw.writeLine("struct " + MODEL_STRUCTTYPE + " {", indent);
		writer.writeControlBlockStructure(cw, indent+INDENT, INDENT);
		
		// Inport structure
		if(inportBlocks.isEmpty()) {
			cw.writeCommentLine("No Inports in Model", indent+INDENT);
		} else {
			writer.writeInportStructure(cw, indent+INDENT, INDENT);
		}
		
		// Outport structure
		if(outportBlocks.isEmpty()) {
			cw.writeCommentLine("No Outports in Model", indent+INDENT);
		} else {
			writer.writeOutportStructure(cw, indent+INDENT, INDENT);
		}

		cw.writeLine("};", indent);
	}
	
	 private String getUniqueBlockName(Block block) {
		 return ModelUtils.getUniqueBlockName(block, structureEnabled);
	 }
	 
	 /**
	  * Flat C name: the subsystem names and the mask name joined by "_", then passed through
	  * getCName. Example: block Gain in subsystem Ctrl gives the C name of "Ctrl_Gain".
	  */
	 static String getBlockName(Block block) {
		 List<String> sysNames = block.getSystem().asSystemNames(true);
		 String name;
		 if (sysNames.isEmpty()) {
			 name = block.getMaskName();
		 } else {
			 name = Utils.joinString("_", block.getSystem().asSystemNames(true)) + "_" + block.getMaskName();
		 }
		 return Utils.getCName(name);
	 }
	
	 /**
	  * x2cScope inside the structure, TScope for flat code. updateAddresses looks up the same name
	  * in the map file.
	  */
	 private String getScopeName() {
		 if (structureEnabled) {
			 return SCOPE_VARNAME;
		 } else {
			 return "T" + SCOPE_BLOCKNAME;
		 }
	 }
	
	@Override
	public String toString() {
		return name;
	}
	
	private static String convertTaskLabel(String label) {
		String convertedLabel = "";
		if(!label.isEmpty()) {
			convertedLabel = label + "_";
		}
		return convertedLabel;
	}
	
	/**
	 * Returns "" when the system has no enable blocks. Otherwise each term is followed by " && ",
	 * which callers strip. IO blocks test the port variable itself; control blocks test the named
	 * output.
	 */
	private String getEnableCondition(ControlBlock block) {
		String enableCondition = "";
    	XSystem system = block.getSystem();
    	if (system != null) {
	    	List<EnableBlock> enableConfigs = system.getEnableBlocks();
	    	for(EnableBlock enableConfig : enableConfigs) {
				// Get enable block
				Block enableBlock = getBlock(enableConfig.systems, enableConfig.getName());
				
				if (enableBlock instanceof ControlBlock) {
					enableCondition = enableCondition.concat("(" + getUniqueBlockName((ControlBlock)enableBlock) + "." + enableConfig.getOutportName() + " != 0)");
				} else if ((enableBlock instanceof IoBlock)) {
					enableCondition = enableCondition.concat("(" + getUniqueBlockName((IoBlock)enableBlock) + " != 0)");
				} else {
					IllegalStateException ise = new IllegalStateException("Block " + enableBlock.getUniqueId(true) + ": Invalid enable block type");
					throw logger.throwing(Level.ERROR, ise);
				}
				enableCondition = enableCondition.concat(" && ");

	    	}
    	}
		return enableCondition;
	}
	
	private void writeUpdateFunctions(CodeWriter cwc, int indent, List<ControlBlock> blocks, boolean enableOptimization, boolean useUnionPtr) throws IOException, Exception {

		for(ControlBlock block : blocks) {
			// Unique name of the block for update function
			String blockName = block.getName();
			String impName = block.getUsedImplName();
			String blockUniqueName = getUniqueBlockName(block);
			String strUpdate = blockName + "_" + impName + "_Update(&" + blockUniqueName + ");";
			
			cwc.writeLine(strUpdate, indent);
			
		}
	}
	
}
