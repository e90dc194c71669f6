package at.lcm.x2c.scope;

import at.lcm.x2c.core.structure.ControlBlock;
import at.lcm.x2c.core.structure.Model;

import java.math.BigInteger;
import java.util.Arrays;

import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.XMLStreamWriter;

/**
 * Source given by a port of a control block of the model.
 * <p>
 * The target finds the block through its parameter table, so the address sent is the block's
 * parameter ID in bits 0..15 and the port number in bits 16..23: inports are numbered from 0 in
 * mask order, outports follow them.
 */
public class BlockPortSource extends SourceConfigType {

	private static final long serialVersionUID = 1L;

	static final String XML_NAME = "BlockPortSource";
	private static final String XML_BLOCK = "Block";
	private static final String XML_PORT = "Port";

	private ControlBlock block;
	private String blockId;
	private String portName;

	/** An unconfigured source: no block selected yet. */
	public BlockPortSource() {
	}

	public BlockPortSource(ControlBlock block, String portName) {
		this.block = block;
		// A null block is allowed and gives an unconfigured source.
		this.blockId = block != null ? block.getUniqueId() : null;
		this.portName = portName;
	}

	public ControlBlock getBlock() {
		return block;
	}

	public String getPortName() {
		return portName;
	}

	/**
	 * Finds the block again (by its unique ID) in the scope's model and sets address and data type
	 * of the port.
	 *
	 * @throws Exception if the block or port does not exist
	 */
	@Override
	public void update(Scope scope) throws Exception {
		// With no block selected, address and data type stay as they are and no error is raised.
		if (blockId == null) {
			return;
		}
		Model model = scope.getModel();
		ControlBlock found = null;
		if (model != null) {
			for (ControlBlock candidate : model.getControlBlocks()) {
				if (blockId.equals(candidate.getUniqueId())) {
					found = candidate;
					break;
				}
			}
		}
		if (found == null) {
			throw new Exception("Block '" + blockId + "' not found in model");
		}
		String[] inports = found.getMask().getMaskInportNames();
		String[] outports = found.getMask().getMaskOutportNames();
		// Inports are searched first, so a name in both lists resolves to the inport.
		int port = Arrays.asList(inports).indexOf(portName);
		if (port >= 0) {
			dataType = found.getUsedImplementationInport(portName).getDataType();
		} else {
			port = Arrays.asList(outports).indexOf(portName);
			if (port < 0) {
				throw new Exception("Port '" + portName + "' not found in block '" + blockId + "'");
			}
			dataType = found.getUsedImplementationOutport(portName).getDataType();
			// Outports are numbered after the inports. With 2 inports, outport 0 is sent as port
			// 2.
			port += inports.length;
		}
		block = found;
		// Port goes in bits 16..23 and the parameter ID is cut to 16 bits. For example, parameter
		// ID 0x12 and port 3 give 0x30012.
		address = BigInteger.valueOf(((long) port << 16) | (found.getParameterId() & 0xffff));
	}

	@Override
	public short getTypeId() {
		return SourceType.CONTROL_BLOCK.getIdentifier();
	}

	@Override
	public String getLabel() {
		return "Block: " + toString();
	}

	@Override
	public String toString() {
		// Shows the mask name once resolved, otherwise the stored ID.
		return blockId == null ? "" : (block != null ? block.getMaskName() : blockId) + ":" + portName;
	}

	@Override
	public boolean isConfigured() {
		return blockId != null && portName != null;
	}

	/* XML Serialization */

	@Override
	protected void obj2xml(XMLStreamWriter xmlWriter) throws Exception {
		xmlWriter.writeStartElement(XML_ROOT);
		xmlWriter.writeAttribute(XML_TYPE, XML_NAME);
		xmlWriter.writeAttribute(XML_BLOCK, blockId != null ? blockId : "");
		xmlWriter.writeAttribute(XML_PORT, portName != null ? portName : "");
		super.obj2xml(xmlWriter);
		xmlWriter.writeEndElement();
	}

	@Override
	protected void xml2obj(XMLStreamReader xmlReader) throws Exception {
		// Attributes must be read while the reader is still on the start tag. After next() they
		// are no longer available.
		String id = xmlReader.getAttributeValue(null, XML_BLOCK);
		String port = xmlReader.getAttributeValue(null, XML_PORT);
		super.xml2obj(xmlReader);
		xmlReader.next();
		// obj2xml writes "" for null, so an empty attribute maps back to null and the source reads
		// as unconfigured.
		this.blockId = id == null || id.isEmpty() ? null : id;
		this.portName = port == null || port.isEmpty() ? null : port;
	}

}
