/*
 * Holds a block's implementations, of which exactly one at a time is the used one, and routes
 * every parameter, port and conversion request through that used implementation. The first
 * implementation added becomes the used one, until setUsedImplementation or xml2data picks another
 * by name. The used implementation's parameters also feed the transfer to and from the target:
 * downloadBlockData packs them into bytes for the block's parameter ID, and uploadBlockData
 * unpacks bytes back into them in the same order. data2xml and xml2data write and read the same
 * element sequence: attributes, license, Description, Mask, then ImplementationConfig with one
 * Implementation element per implementation.
 */
package at.lcm.x2c.core.structure;

import at.lcm.bu21.general.dtypes.TNumeric;
import at.lcm.x2c.communication.protocol.Protocol;
import at.lcm.x2c.utils.BinaryDataUtils;
import at.lcm.x2c.utils.ControllerDataType;
import at.lcm.x2c.utils.LibraryUtils;
import at.lcm.x2c.utils.StringUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.XMLStreamWriter;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Block with one or more implementations (C code variants, e.g. FiP16 and Float32) of which one is
 * used. The used implementation's parameters are computed from the mask parameters by its
 * conversion.
 */
public class ControlBlock extends Block {

	private static final long serialVersionUID = 1L;

	private static final Logger logger = LogManager.getLogger();

	static final String XML_ELEMENT = "ControlBlock";
	private static final String XML_IMPLEMENTATIONS = "ImplementationConfig";
	private static final String XML_IMPLEMENTATION = "Implementation";
	private static final String XML_DESCRIPTION = "Description";
	private static final String XML_MASK = "Mask";

	/** Conversion on target: parameters are converted by the target, not by this program. */
	protected boolean isCoT;

	/**
	 * Keeps insertion order. That order sets the XML write order, the fallback in
	 * getDefaultImplementation and the order of the returned arrays.
	 */
	private final List<Implementation> implementations;
	/**
	 * Empty by default. getDefaultImplementation then finds no match and falls back to the first
	 * implementation.
	 */
	private String defaultImpName;
	/**
	 * Stays null until an implementation is added; getUsed turns that null into an exception with
	 * the block name.
	 */
	private Implementation usedImplementation;
	private String taskLabel;

	public ControlBlock() {
		implementations = new ArrayList<>();
		defaultImpName = "";
		taskLabel = "";
	}

	/**
	 * Adds an implementation and makes this block its dedicated block. The first implementation
	 * added becomes the used one.
	 * 
	 * @throws Exception if an implementation of the same name exists
	 */
	public void addExistingImplementation(Implementation implementation) throws Exception {
		// Names are compared exactly and case-sensitively, so "FiP16" and "fip16" can coexist.
		if (isImplementation(implementation.getName())) {
			throw new Exception("Block " + getName() + ": Implementation '" + implementation.getName()
					+ "' already exists");
		}
		// Set before adding, so the implementation already knows its block once it appears in the
		// list.
		implementation.setDedicatedBlock(this);
		implementations.add(implementation);
		if (usedImplementation == null) {
			usedImplementation = implementation;
		}
	}

	/**
	 * Returns a new array, so changing its elements does not change this block's list.
	 */
	public Implementation[] getImplementations() {
		return implementations.toArray(new Implementation[implementations.size()]);
	}

	public String[] getExistingImplementationNames() {
		String[] names = new String[implementations.size()];
		for (int i = 0; i < names.length; i++) {
			names[i] = implementations.get(i).getName();
		}
		return names;
	}

	/**
	 * A linear search that returns the first exact name match. It throws rather than returning
	 * null, so callers need no null check.
	 */
	public Implementation getExistingImplementation(String name) throws Exception {
		for (Implementation implementation : implementations) {
			if (implementation.getName().equals(name)) {
				return implementation;
			}
		}
		throw new Exception("Block " + getName() + ": Implementation '" + name + "' not found");
	}

	public boolean isImplementation(String name) {
		for (Implementation implementation : implementations) {
			if (implementation.getName().equals(name)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * @return the implementation named as default, else the first one
	 */
	public Implementation getDefaultImplementation() {
		for (Implementation implementation : implementations) {
			if (implementation.getName().equals(defaultImpName)) {
				return implementation;
			}
		}
		// Returns null only when the block has no implementations at all.
		return implementations.isEmpty() ? null : implementations.get(0);
	}

	/**
	 * @throws Exception if the block has no implementation of this name
	 */
	public void setUsedImplementation(String name) throws Exception {
		usedImplementation = getExistingImplementation(name);
	}

	public Implementation getUsedImplementation() {
		return usedImplementation;
	}

	/**
	 * Does not go through getUsed, so with no implementation in use this fails on the null
	 * reference instead of with the block's message.
	 */
	public String getUsedImplName() {
		return usedImplementation.getName();
	}

	public String[] getUsedImplementationParameterNames() throws Exception {
		return getUsed().getParameterNames();
	}

	public String[] getUsedImplementationInportNames() throws Exception {
		return getUsed().getInportNames();
	}

	public String[] getUsedImplementationOutportNames() throws Exception {
		return getUsed().getOutportNames();
	}

	public ImplementationParameter getUsedImplementationParameter(String name) throws Exception {
		return getUsed().getParameter(name);
	}

	public ImplementationInport getUsedImplementationInport(String name) throws Exception {
		return getUsed().getInport(name);
	}

	public ImplementationOutport getUsedImplementationOutport(String name) throws Exception {
		return getUsed().getOutport(name);
	}

	/**
	 * Shared guard for all delegating getters, the conversions and both data transfers.
	 */
	private Implementation getUsed() throws Exception {
		if (usedImplementation == null) {
			throw new Exception("Block " + getName() + ": No implementation in use");
		}
		return usedImplementation;
	}

	/**
	 * Port counts come from the mask, not from the used implementation.
	 */
	public int getInportSize() {
		return getMask().getInports().length;
	}

	public int getOutportSize() {
		return getMask().getOutports().length;
	}

	/**
	 * @return label of the task the update function runs in; empty for the default task
	 */
	public String getTaskLabel() {
		return taskLabel;
	}

	/**
	 * @return true if both blocks run under the same enable blocks
	 */
	public boolean equalsEnableConfig(ControlBlock block) {
		// A block without a system counts as having no enable blocks, so two such blocks compare
		// equal. List.equals compares element by element, so the order of the enable blocks
		// matters too.
		List<EnableBlock> own = (system == null) ? new ArrayList<EnableBlock>() : system.getEnableBlocks();
		List<EnableBlock> other = (block.system == null) ? new ArrayList<EnableBlock>()
				: block.system.getEnableBlocks();
		return own.equals(other);
	}

	/**
	 * Computes the parameters of the used implementation from the mask parameters. On error all
	 * values are restored and the error is thrown.
	 */
	public void convertParameters() throws Exception {
		getUsed().convertParameters();
	}

	/**
	 * Computes the mask parameters from the parameters of the used implementation. On error all
	 * values are restored and the error is thrown.
	 */
	public void revertParameters() throws Exception {
		getUsed().revertParameters();
	}

	/**
	 * Sends the saveable parameters of the used implementation to the target (block Save function:
	 * values in parameter order, little endian bytes).
	 */
	public void downloadBlockData(Protocol protocol) throws Exception {
		// Fails before any bytes are built if the inherited parameter ID is below 1.
		checkParameterId();
		List<Short> bytes = new ArrayList<>();
		for (ImplementationParameter param : getUsed().getParameters()) {
			// Flash arrays are skipped here and in uploadBlockData, so both sides walk the same
			// parameters in the same order.
			if (param.isSaveable() && !param.isFlashArray()) {
				for (double value : getValues(param)) {
					addBytes(bytes, value, param.getDataType());
				}
			}
		}
		// The protocol takes one short per byte, each holding a value from 0 to 255.
		short[] data = new short[bytes.size()];
		for (int i = 0; i < data.length; i++) {
			data[i] = bytes.get(i);
		}
		protocol.saveParameter(paramId, data);
	}

	/**
	 * Reads the loadable parameters of the used implementation from the target (block Load
	 * function).
	 */
	public void uploadBlockData(Protocol protocol) throws Exception {
		// Uses the same ID check as the download, so both transfers address the same target slot.
		checkParameterId();
		short[] data = protocol.loadParameter(paramId);
		int index = 0;
		for (ImplementationParameter param : getUsed().getParameters()) {
			if (param.isLoadable() && !param.isFlashArray()) {
				// Byte size of one element. An array takes this many bytes per element, for count
				// elements in total.
				int size = param.getDataType().getByteSize();
				TNumeric value = param.getData();
				int count = param.isArray() ? param.getRamArraySize() : 1;
				// Checked before copying, so a short reply raises an exception instead of an index
				// error. For 4-byte elements with count 3 starting at index 8, data needs at least
				// 20 entries.
				if (index + size * count > data.length) {
					throw new Exception("Block " + getUniqueId(true) + ": Implementation data size differs from block data size");
				}
				for (int i = 0; i < count; i++) {
					short[] element = new short[size];
					System.arraycopy(data, index, element, 0, size);
					index += size;
					double elementValue = BinaryDataUtils.getDataFromBytes(element, param.getDataType(), true);
					if (param.isArray()) {
						// Element i goes to row i / columns and column i % columns, the same
						// row-major order getValues uses for the download. With 3 columns, i = 4
						// lands in row 1, column 1.
						value.setReal(i / value.getNumColumns(), i % value.getNumColumns(), elementValue);
					} else {
						value.setReal(0, 0, elementValue);
					}
				}
				// The filled value is stored back and updateData is called after every loadable
				// parameter, not once at the end.
				param.setValue(value);
				param.updateData();
			}
		}
	}

	private void checkParameterId() throws Exception {
		if (paramId < 1) {
			throw new Exception("Block " + getUniqueId(true) + ": Invalid Parameter ID " + paramId);
		}
	}

	/**
	 * @return the values of a parameter, row by row
	 */
	private static double[] getValues(ImplementationParameter param) {
		TNumeric data = param.getData();
		int count = param.isArray() ? param.getRamArraySize() : 1;
		double[] values = new double[count];
		for (int i = 0; i < count; i++) {
			values[i] = data.getReal(i / data.getNumColumns(), i % data.getNumColumns());
		}
		return values;
	}

	/**
	 * Appends the little endian bytes of a value of the given type.
	 */
	private static void addBytes(List<Short> bytes, double value, ControllerDataType type) {
		long raw;
		if (type == ControllerDataType.FLOAT32) {
			// The mask keeps the 32 float bits as an unsigned number in the long before the bytes
			// are taken.
			raw = Float.floatToIntBits((float) value) & 0xFFFFFFFFL;
		} else if (type == ControllerDataType.FLOAT64) {
			raw = Double.doubleToLongBits(value);
		} else {
			// Integer types are rounded, and the low bytes of the two's-complement long are sent.
			// For a 2-byte type, -2 becomes ...FFFE, giving bytes 0xFE then 0xFF.
			raw = Math.round(value);
		}
		// Lowest byte first. Only getByteSize bytes are emitted, so higher bits of raw are
		// dropped.
		for (int i = 0; i < type.getByteSize(); i++) {
			bytes.add((short) ((raw >> (8 * i)) & 0xFF));
		}
	}

	public boolean isCoT() {
		return isCoT;
	}

	public void setCoT(boolean isCoT) {
		this.isCoT = isCoT;
	}

	/**
	 * @return the library files of this block: block file, C files of all implementations and
	 *         their conversion files (existing or not)
	 */
	public Collection<File> getBlockFilesExternal(File x2cRoot) {
		// Paths are built from the names alone; nothing here checks whether a file exists.
		String libRoot = LibraryUtils.getLibraryRootDirectory(x2cRoot).getPath();
		String lib = getLibraryName();
		List<File> files = new ArrayList<>();
		files.add(new File(LibraryUtils.getXmlDirectory(lib, libRoot), getName() + ".xml"));
		// The conversion Java path mirrors the pre-namespace as directories and ends in
		// library/<library name in lower case>.
		File javaDir = new File(LibraryUtils.getConversionJavaDirectory(lib, libRoot), "src" + File.separator
				+ getPreNameSpace().replace(".", File.separator) + File.separator + "library" + File.separator
				+ lib.toLowerCase());
		File convDir = LibraryUtils.getConversionDirectory(lib, libRoot);
		for (Implementation implementation : implementations) {
			// For block "PI" with implementation "FiP16", fullName is "PI_FiP16", giving
			// ConvFnc_PI_FiP16.java and one ConvertMask2Imp_ and one ConvertImp2Mask_ script per
			// script language.
			String fullName = getName() + "_" + implementation.getName();
			files.add(new File(LibraryUtils.getControllerHeaderDirectory(lib, libRoot), implementation.getHeaderFileName()));
			files.add(new File(LibraryUtils.getControllerSourceDirectory(lib, libRoot), implementation.getSourceFileName()));
			files.add(new File(javaDir, "ConvFnc_" + fullName + ".java"));
			for (ScriptConversion.ScriptLanguage language : ScriptConversion.ScriptLanguage.values()) {
				File scriptDir = new File(convDir, language.name);
				files.add(new File(scriptDir, "ConvertMask2Imp_" + fullName + "." + language.suffix));
				files.add(new File(scriptDir, "ConvertImp2Mask_" + fullName + "." + language.suffix));
			}
		}
		return files;
	}

	@Override
	public void data2xml(XMLStreamWriter xmlWriter) throws XMLStreamException {
		xmlWriter.writeStartElement(XML_ELEMENT);
		xmlWriter.writeAttribute("BlockId", String.valueOf(id));
		xmlWriter.writeAttribute("BlockName", getName());
		xmlWriter.writeAttribute("LibraryName", libraryName);
		xmlWriter.writeAttribute("Revision", revision);
		xmlWriter.writeAttribute("Order", String.valueOf(order));
		xmlWriter.writeAttribute("SampleTimeFactor", String.valueOf(sampleTimeFactor));
		xmlWriter.writeAttribute("TexFile", texFileName);
		xmlWriter.writeAttribute("LibraryType", libType.name());
		xmlWriter.writeAttribute("PreNameSpace", preNameSpace);
		xmlWriter.writeAttribute("DirectFeedThrough", String.valueOf(hasDFT));
		xmlWriter.writeAttribute("ParameterId", String.valueOf(paramId));
		xmlWriter.writeAttribute("IsStaticId", String.valueOf(isStaticParamId));
		xmlWriter.writeAttribute("IsCoT", String.valueOf(isCoT));
		xmlWriter.writeAttribute("TaskLabel", taskLabel);
		xmlWriter.writeAttribute("DefaultImplementation", defaultImpName);
		// Written as an empty string when no implementation is in use; xml2data then falls back to
		// the default implementation.
		xmlWriter.writeAttribute("UsedImplementation", usedImplementation == null ? "" : usedImplementation.getName());

		license.data2xml(xmlWriter);

		xmlWriter.writeStartElement(XML_DESCRIPTION);
		xmlWriter.writeCharacters(description);
		xmlWriter.writeEndElement();

		getMask().writeToXml(xmlWriter);

		xmlWriter.writeStartElement(XML_IMPLEMENTATIONS);
		for (Implementation implementation : implementations) {
			implementation.writeToXml(xmlWriter);
		}
		xmlWriter.writeEndElement();

		xmlWriter.writeEndElement();
	}

	@Override
	public void xml2data(XMLStreamReader xmlReader) throws Exception {
		if (!xmlReader.isStartElement() || !xmlReader.getLocalName().equals(XML_ELEMENT)) {
			throw new Exception("Error parsing XML file!");
		}
		id = Integer.parseInt(xmlReader.getAttributeValue(null, "BlockId"));
		setName(xmlReader.getAttributeValue(null, "BlockName"));
		libraryName = xmlReader.getAttributeValue(null, "LibraryName");
		revision = xmlReader.getAttributeValue(null, "Revision");
		order = Integer.parseInt(xmlReader.getAttributeValue(null, "Order"));
		sampleTimeFactor = Integer.parseInt(xmlReader.getAttributeValue(null, "SampleTimeFactor"));
		texFileName = xmlReader.getAttributeValue(null, "TexFile");
		libType = LibraryType.valueOf(xmlReader.getAttributeValue(null, "LibraryType"));
		preNameSpace = xmlReader.getAttributeValue(null, "PreNameSpace");
		hasDFT = Boolean.parseBoolean(xmlReader.getAttributeValue(null, "DirectFeedThrough"));
		paramId = Integer.parseInt(xmlReader.getAttributeValue(null, "ParameterId"));
		isStaticParamId = Boolean.parseBoolean(xmlReader.getAttributeValue(null, "IsStaticId"));
		isCoT = Boolean.parseBoolean(xmlReader.getAttributeValue(null, "IsCoT"));
		taskLabel = xmlReader.getAttributeValue(null, "TaskLabel");
		defaultImpName = xmlReader.getAttributeValue(null, "DefaultImplementation");
		String usedImpName = xmlReader.getAttributeValue(null, "UsedImplementation");

		// the license reader leaves the reader on the Description start element
		xmlReader.next();
		license.xml2data(xmlReader);

		// Moves from the Description start element to its text. Character events are joined
		// because a parser may split one text into several events.
		xmlReader.next();
		StringBuilder text = new StringBuilder();
		while (xmlReader.isCharacters()) {
			text.append(xmlReader.getText());
			xmlReader.next();
		}
		description = StringUtils.toLf(text.toString());
		// Steps past the Description end element. The next event must be the Mask start element,
		// or the check below throws.
		xmlReader.next();

		if (!xmlReader.isStartElement() || !xmlReader.getLocalName().equals(XML_MASK)) {
			throw new Exception("Error parsing XML file!");
		}
		Mask mask = new Mask();
		mask.readFromXml(xmlReader);
		setMask(mask);
		// Moves past the mask's element to the ImplementationConfig start element checked next.
		xmlReader.next();

		if (!xmlReader.isStartElement() || !xmlReader.getLocalName().equals(XML_IMPLEMENTATIONS)) {
			throw new Exception("Error parsing XML file!");
		}
		// The list and the used implementation are reset, so rereading replaces the
		// implementations. Without this, the duplicate check in addExistingImplementation would
		// reject every implementation already loaded.
		implementations.clear();
		usedImplementation = null;
		xmlReader.next();
		// Each Implementation reads its own element; next then steps past its end to the following
		// sibling. The loop ends on the first event that is not an Implementation start element.
		while (xmlReader.isStartElement() && xmlReader.getLocalName().equals(XML_IMPLEMENTATION)) {
			Implementation implementation = new Implementation();
			// the dedicated block is needed while reading (function links)
			implementation.setDedicatedBlock(this);
			implementation.readFromXml(xmlReader);
			// Two implementations with the same name in the file abort reading with an exception.
			addExistingImplementation(implementation);
			xmlReader.next();
		}
		// Steps past the ImplementationConfig end element.
		xmlReader.next();

		if (!xmlReader.isEndElement() || !xmlReader.getLocalName().equals(XML_ELEMENT)) {
			throw new Exception("Error parsing XML file!");
		}
		xmlReader.next();

		// A missing or empty attribute means the named default implementation, else the first one
		// read.
		if (usedImpName == null || usedImpName.isEmpty()) {
			usedImpName = getDefaultImplementation().getName();
		}
		// Throws if the chosen name matches no implementation read, so the block is never left
		// pointing at a missing one.
		setUsedImplementation(usedImpName);
		logger.debug("Control block {} read, implementation {}", getName(), usedImpName);
	}
}
