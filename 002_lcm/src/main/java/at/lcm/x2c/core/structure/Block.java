package at.lcm.x2c.core.structure;

import at.lcm.bu21.general.dtypes.TNumeric;
import at.lcm.x2c.core.structure.converter.XMLConverter;
import at.lcm.x2c.core.structure.converter.XmlConversionException;
import at.lcm.x2c.core.structure.xsd.XMLValidator;
import at.lcm.x2c.utils.LibraryUtils;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.io.Serializable;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.XMLStreamWriter;

import org.xml.sax.SAXException;

/**
 * Base of all model blocks (control blocks and I/O blocks). A block has a type name, comes from a
 * library, carries a mask (whose name is the label of the block instance) and sits in a system of
 * a model.
 */
public abstract class Block implements Serializable, Comparable<Block> {

	private static final long serialVersionUID = 1L;

	/** Library kind: the libraries shipped with the program or project specific ones. */
	public enum LibraryType {
		INTERNAL, EXTERNAL
	}

	/** Name space of the conversion classes of internal libraries. */
	static final String INTERNAL_PRENAMESPACE = "at.lcm.x2c";

	/** Name of the mask parameter that makes a block time dependent. */
	static final String MASKPARAM_TSFACT = "ts_fact";

	/** Schema of model and block files. */
	static final String XSD_NAME = "Model.xsd";

	private String name;

	protected int id;
	protected int order;
	protected int sampleTimeFactor;
	protected int paramId;
	protected int srcSTF;
	protected int destSTF;
	protected String revision;
	protected String description;
	protected String texFileName;
	protected String libraryName;
	protected String preNameSpace;
	protected LibraryType libType;
	protected boolean hasDFT;
	protected boolean isStaticParamId;
	protected boolean isOrdered;
	protected BlockLicense license;

	/** Block file the block was loaded from; null if it comes from a model file. */
	protected File xmlFile;

	protected XSystem system;

	private Mask mask;
	private Model model;
	private boolean isVisited;
	private boolean isFinished;

	/**
	 * Defaults for blocks not read from a file: internal library, sample time factor 1, direct
	 * feed through, and empty strings instead of null.
	 */
	protected Block() {
		name = "";
		revision = "";
		description = "";
		texFileName = "";
		libraryName = "";
		preNameSpace = INTERNAL_PRENAMESPACE;
		libType = LibraryType.INTERNAL;
		sampleTimeFactor = 1;
		hasDFT = true;
		license = new BlockLicense();
	}

	/**
	 * Loads a block file of a library.
	 * 
	 * @param lib library name
	 * @param type block type, e.g. "Gain"
	 * @return the control block or I/O block of the file
	 * @throws FileNotFoundException if the library holds no such block file
	 * @throws BlockFileException if the file is no valid block file
	 */
	public static Block loadBlockXML(String lib, String type) throws Exception {
		return loadBlockXML(getBlockFile(lib, type));
	}

	public static Block loadBlockXML(String path) throws Exception {
		return loadBlockXML(new File(path));
	}

	/**
	 * Loads a block file. Files of an older version are upgraded in place first.
	 * 
	 * @param file block file
	 * @return the control block or I/O block of the file, depending on its root element
	 * @throws FileNotFoundException if the file does not exist
	 * @throws BlockFileException if the file is no valid block file
	 */
	public static Block loadBlockXML(File file) throws Exception {
		// Conversion and validation come first, so the root element test below sees an upgraded,
		// schema checked file.
		checkBlockFile(file);
		String root;
		// The file is opened twice: here only to pick the subclass from the root element, then in
		// readBlockXml to read it fully.
		try (InputStream is = new BufferedInputStream(new FileInputStream(file))) {
			XMLStreamReader reader = createReader(is);
			root = reader.getLocalName();
			reader.close();
		}
		Block block;
		if (root.equals(ControlBlock.XML_ELEMENT)) {
			block = new ControlBlock();
		} else if (root.equals(IoBlock.class.getSimpleName())) {
			block = new IoBlock();
		} else {
			throw new BlockFileException("Unknown block element '" + root + "' in file " + file);
		}
		block.readBlockXml(file);
		return block;
	}

	/**
	 * Reads this block from a block file of a library.
	 * 
	 * @throws FileNotFoundException if the library holds no such block file
	 */
	public void readBlockXml(String lib, String type) throws Exception {
		File file = getBlockFile(lib, type);
		checkBlockFile(file);
		readBlockXml(file);
	}

	/**
	 * Reads this block from a block file.
	 * 
	 * @throws FileNotFoundException if the file does not exist
	 */
	public void readBlockXml(String path) throws Exception {
		File file = new File(path);
		checkBlockFile(file);
		readBlockXml(file);
	}

	/**
	 * Stream errors become BlockFileException; other exceptions from xml2data pass through
	 * unchanged. xmlFile is set only after a complete read.
	 */
	private void readBlockXml(File file) throws Exception {
		try (InputStream is = new BufferedInputStream(new FileInputStream(file))) {
			XMLStreamReader reader = createReader(is);
			xml2data(reader);
			reader.close();
		} catch (XMLStreamException xse) {
			throw new BlockFileException("Block file " + file + " could not be read", xse);
		}
		xmlFile = file.getAbsoluteFile();
	}

	/**
	 * For lib L and type "Gain" this gives Gain.xml in the XML folder of L under the library root.
	 */
	private static File getBlockFile(String lib, String type) {
		File libRoot = LibraryUtils.getLibraryRootDirectory();
		return new File(LibraryUtils.getXmlDirectory(lib, libRoot), type + ".xml");
	}

	/**
	 * Checks presence, version (upgrading older files) and schema of a block file.
	 */
	private static void checkBlockFile(File file) throws Exception {
		if (!file.isFile()) {
			throw new FileNotFoundException("Block file " + file + " not found");
		}
		try {
			// The converter object is not kept; it is created for its effect on the file,
			// upgrading older versions in place before validation.
			new XMLConverter(file);
			// Validation runs after conversion so the schema check sees the current file version.
			new XMLValidator().validate(file, XSD_NAME);
		} catch (XmlConversionException | SAXException ex) {
			throw new BlockFileException("Invalid block file " + file + ": " + ex.getMessage(), ex);
		}
	}

	/**
	 * @return a reader standing on the root element
	 */
	private static XMLStreamReader createReader(InputStream is) throws XMLStreamException {
		XMLInputFactory inputFactory = XMLInputFactory.newInstance();
		// DTD processing and external entities are switched off, so parsing never pulls in other
		// files or URLs.
		inputFactory.setProperty(XMLInputFactory.SUPPORT_DTD, false);
		inputFactory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false);
		XMLStreamReader reader = inputFactory.createXMLStreamReader(is);
		// Skips prolog events such as the declaration, comments and whitespace up to the root
		// start element.
		while (!reader.isStartElement()) {
			reader.next();
		}
		return reader;
	}

	/**
	 * Reads the block. The reader stands on the block's start element; it is left on the event
	 * after the block's end element.
	 */
	public abstract void xml2data(XMLStreamReader xmlReader) throws Exception;

	public abstract void data2xml(XMLStreamWriter xmlWriter) throws XMLStreamException;

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	/**
	 * @return the block type, e.g. "Gain"
	 */
	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	/**
	 * Marks the block as part of an internal library.
	 */
	public void setInternalLibrary(String libraryName) {
		this.libraryName = libraryName;
		this.libType = LibraryType.INTERNAL;
		this.preNameSpace = INTERNAL_PRENAMESPACE;
	}

	public String getLibraryName() {
		return libraryName;
	}

	public LibraryType getLibraryType() {
		return libType;
	}

	public String getPreNameSpace() {
		return preNameSpace;
	}

	public String getDescription() {
		return description;
	}

	/**
	 * @return the first line of the description
	 */
	public String getPrompt() {
		// Leading blank lines are trimmed away first, e.g. "\n Gain\nMultiplies" gives "Gain"; an
		// empty description gives "".
		return description.trim().split("\n", 2)[0].trim();
	}

	public String getTexFileName() {
		return texFileName;
	}

	public BlockLicense getLicense() {
		return license;
	}

	public Mask getMask() {
		return mask;
	}

	public void setMask(Mask mask) {
		this.mask = mask;
		// The mask gets its back reference here; a null mask throws.
		mask.setDedicatedBlock(this);
	}

	/**
	 * @return the label of the block instance (the mask name)
	 */
	public String getMaskName() {
		// Needs a mask; getUniqueId and therefore compareTo depend on it.
		return mask.getName();
	}

	public void setMaskName(String maskName) {
		mask.setName(maskName);
	}

	public Model getModel() {
		return model;
	}

	public void setModel(Model model) {
		this.model = model;
	}

	/**
	 * @return the system the block was added to, or null
	 */
	public XSystem getSystem() {
		return system;
	}

	/**
	 * @param excludeRoot true to leave out the name of the root system
	 * @return system path and label, e.g. "Sub/Gain"
	 */
	public String getUniqueId(boolean excludeRoot) {
		String id;
		if (system == null) {
			id = getMaskName();
		} else {
			// The label is appended to the returned list, so asSystemNames must return a
			// modifiable list.
			List<String> names = system.asSystemNames(excludeRoot);
			names.add(getMaskName());
			id = String.join(XSystem.SEPARATOR, names);
		}
		return id;
	}

	public String getUniqueId() {
		return getUniqueId(true);
	}

	/**
	 * @return the distinct blocks fed by the outports of this block, sorted
	 */
	public Block[] getNextBlocks() {
		// The set drops a block fed by several outports; sorting by unique id then fixes the
		// order.
		Set<Block> next = new LinkedHashSet<>();
		for (MaskOutport outport : mask.getOutports()) {
			next.addAll(Arrays.asList(outport.getConnectedBlocks()));
		}
		Block[] blocks = next.toArray(new Block[next.size()]);
		Arrays.sort(blocks);
		return blocks;
	}

	/**
	 * @return the distinct blocks feeding the inports of this block, sorted
	 */
	public Block[] getPreviousBlocks() {
		Set<Block> previous = new LinkedHashSet<>();
		for (MaskInport inport : mask.getInports()) {
			// Unconnected inports are skipped, so an unconnected block has no previous blocks.
			if (inport.isConnected()) {
				previous.add(inport.getConnectedBlock());
			}
		}
		Block[] blocks = previous.toArray(new Block[previous.size()]);
		Arrays.sort(blocks);
		return blocks;
	}

	public boolean isDirectFeedThrough() {
		return hasDFT;
	}

	/**
	 * A block is time dependent if its mask holds a sample time factor parameter (ts_fact).
	 */
	public boolean isTimeDependent() {
		// A block without a mask counts as not time dependent and uses the stored factor.
		if (mask == null) {
			return false;
		}
		return Arrays.asList(mask.getMaskParameterNames()).contains(MASKPARAM_TSFACT);
	}

	public int getOrder() {
		return order;
	}

	public void setOrder(int order) {
		this.order = order;
		// The flag is set even for order 0, so hasOrder, not order == 0, tells whether a block has
		// been ordered.
		isOrdered = true;
	}

	public boolean hasOrder() {
		return isOrdered;
	}

	/**
	 * Clears order, visited and finished marks before a new ordering run.
	 */
	public void resetOrder() {
		order = 0;
		isOrdered = false;
		isVisited = false;
		isFinished = false;
	}

	public boolean isVisited() {
		return isVisited;
	}

	public void setVisited(boolean visited) {
		isVisited = visited;
	}

	public boolean isFinished() {
		return isFinished;
	}

	public void setFinished(boolean finished) {
		isFinished = finished;
	}

	/**
	 * Time dependent blocks take the factor from their ts_fact mask parameter.
	 */
	public int getSampleTimeFactor() {
		if (isTimeDependent()) {
			try {
				TNumeric tsFact = (TNumeric) mask.getMaskParameter(MASKPARAM_TSFACT).getMaskDataType().getData();
				// The parameter value is rounded, e.g. 2.5 gives 3 and 2.4 gives 2. A missing or
				// non numeric parameter ends in the IllegalStateException below.
				return (int) Math.round(tsFact.getReal(0, 0));
			} catch (Exception e) {
				throw new IllegalStateException("Block " + getUniqueId(true) + ": invalid sample time factor", e);
			}
		}
		return sampleTimeFactor;
	}

	/**
	 * Time dependent blocks also take the factor into their ts_fact mask parameter.
	 */
	public void setSampleTimeFactor(int sampleTimeFactor) {
		if (isTimeDependent()) {
			try {
				MaskParameter tsFact = mask.getMaskParameter(MASKPARAM_TSFACT);
				// The mask parameter is changed first; if that throws, the stored factor keeps its
				// old value because the assignment below is not reached.
				tsFact.setValue(String.valueOf(sampleTimeFactor));
				tsFact.getMaskDataType().updateData();
			} catch (Exception e) {
				throw new IllegalArgumentException("Block " + getUniqueId(true) + ": invalid sample time factor "
						+ sampleTimeFactor, e);
			}
		}
		// Stored for time dependent blocks as well; data2xml writes this field.
		this.sampleTimeFactor = sampleTimeFactor;
	}

	public void resetSampleTimeFactor() {
		sampleTimeFactor = 1;
	}

	public int getParameterId() {
		return paramId;
	}

	public void setParameterId(int paramId) {
		this.paramId = paramId;
	}

	public boolean isStaticParameterId() {
		return isStaticParamId;
	}

	/**
	 * Fixes the parameter id; Model.updateParameterIdentifiers keeps it.
	 */
	public void setStaticParamId(int paramId) {
		this.paramId = paramId;
		isStaticParamId = true;
	}

	public void clearStaticParamId() {
		isStaticParamId = false;
	}

	@Override
	public int compareTo(Block other) {
		// Sorts by system path and label, e.g. "A/Gain" before "B/Gain"; blocks with equal unique
		// ids compare as 0.
		return getUniqueId(true).compareTo(other.getUniqueId(true));
	}
}
