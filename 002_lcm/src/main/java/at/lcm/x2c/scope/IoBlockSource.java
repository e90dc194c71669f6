/*
 * Points a scope source at an inport or outport block of the model, using the block's parameter ID
 * as address and its data type as type. Only the block's unique ID and port kind are saved to XML;
 * after reading, the block is null until update finds it again in the scope's model and refills
 * address and data type.
 */
package at.lcm.x2c.scope;

import at.lcm.x2c.core.structure.IoBlock;
import at.lcm.x2c.core.structure.Model;

import java.math.BigInteger;

import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.XMLStreamWriter;

/**
 * Source given by an inport or outport block of the model; the address sent is the block's
 * parameter ID.
 */
public class IoBlockSource extends SourceConfigType {

	private static final long serialVersionUID = 1L;

	static final String XML_NAME = "IoBlockSource";
	private static final String XML_BLOCK = "Block";
	private static final String XML_IOTYPE = "IoType";

	public enum IoType {
		INPORT, OUTPORT
	}

	/**
	 * Null after xml2obj until update succeeds; toString then shows blockId instead of the mask
	 * name.
	 */
	private IoBlock block;
	private String blockId;
	private IoType type;

	/** For xml2obj. */
	IoBlockSource() {
	}

	public IoBlockSource(IoBlock block) {
		this.block = block;
		this.blockId = block.getUniqueId();
		this.type = block.isInport() ? IoType.INPORT : IoType.OUTPORT;
		setFromBlock();
	}

	/**
	 * Needs a non-null block; writes the inherited dataType and address fields.
	 */
	private void setFromBlock() {
		dataType = block.getDataType();
		address = BigInteger.valueOf(block.getParameterId());
	}

	public IoBlock getBlock() {
		return block;
	}

	public IoType getType() {
		return type;
	}

	/**
	 * Finds the block again (by its unique ID) among the model's inports or outports.
	 *
	 * @throws Exception if the block does not exist
	 */
	@Override
	public void update(Scope scope) throws Exception {
		Model model = scope.getModel();
		IoBlock found = null;
		if (model != null) {
			// Only the list matching the saved port kind is searched, so a block with the same ID
			// among the other kind is not found.
			for (IoBlock candidate : type == IoType.INPORT ? model.getInports() : model.getOutports()) {
				if (candidate.getUniqueId().equals(blockId)) {
					found = candidate;
					break;
				}
			}
		}
		if (found == null) {
			throw new Exception("I/O block '" + blockId + "' not found in model");
		}
		block = found;
		setFromBlock();
	}

	@Override
	public short getTypeId() {
		return (type == IoType.INPORT ? SourceType.INPORT_BLOCK : SourceType.OUTPORT_BLOCK).getIdentifier();
	}

	@Override
	public String getLabel() {
		return (type == IoType.INPORT ? "Inport: " : "Outport: ") + toString();
	}

	@Override
	public String toString() {
		return block != null ? block.getMaskName() : blockId;
	}

	/* XML Serialization */

	@Override
	protected void obj2xml(XMLStreamWriter xmlWriter) throws Exception {
		xmlWriter.writeStartElement(XML_ROOT);
		xmlWriter.writeAttribute(XML_TYPE, XML_NAME);
		xmlWriter.writeAttribute(XML_BLOCK, blockId);
		xmlWriter.writeAttribute(XML_IOTYPE, type.name());
		super.obj2xml(xmlWriter);
		xmlWriter.writeEndElement();
	}

	@Override
	protected void xml2obj(XMLStreamReader xmlReader) throws Exception {
		// Attributes are taken before super.xml2obj moves the reader on; IoType.valueOf throws for
		// a missing or unknown IoType.
		String id = xmlReader.getAttributeValue(null, XML_BLOCK);
		String ioType = xmlReader.getAttributeValue(null, XML_IOTYPE);
		super.xml2obj(xmlReader);
		xmlReader.next();
		this.blockId = id;
		this.type = IoType.valueOf(ioType);
	}

}
