/*
 * Models one input port on a block mask, which can be wired to at most one MaskOutport. The inport
 * holds the outport object, the outport's name and a BlockLink to the outport's block.
 * connectOutport and disconnect update both this object and the outport's list of inports. XML
 * reading restores only the name and the link, not the outport object, so isConnected is false
 * after reading until connectOutport is called.
 */
package at.lcm.x2c.core.structure;

import at.lcm.x2c.utils.StringUtils;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.XMLStreamWriter;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class MaskInport extends BlockComponent {

	private static final long serialVersionUID = 1L;

	private static final Logger logger = LogManager.getLogger();

	private static final String XML_NAME = "Name";
	private static final String XML_DESCRIPTION = "Description";
	private static final String XML_INPORT = "MaskInport";
	private static final String XML_CONNECTED_OUTPORT = "ConnectedOutport";

	private String description;

	private MaskOutport connectedMaskOutport;
	private String connectedOutportName;

	/**
	 * Replaced on every connect and disconnect; a fresh BlockLink stands for "no connection".
	 */
	private BlockLink link;

	public MaskInport() {

		setName("");

		description = "";

		connectedMaskOutport = null;
		connectedOutportName = "";

		link = new BlockLink();

	}

	@Deprecated
	public MaskInport(String name) {
		this(name, null);
	}

	public MaskInport(String name, String description) {
		this();
		setName(name);
		this.description = StringUtils.toLf(description);
	}

	@Deprecated
	public void connectMaskOutport(MaskOutport out) {
		connectOutport(out);
	}

	/**
	 * Wires both sides of the connection, after disconnecting from the outport connected before.
	 * A null outport throws at getName().
	 */
	public void connectOutport(MaskOutport out) {
		// Disconnecting first takes this inport out of the previous outport's list. Reconnecting
		// to the same outport therefore leaves one entry in its list, not two.
		disconnect();
		connectedMaskOutport = out;
		connectedOutportName = out.getName();
		// The link is built from the block that owns the outport, so it follows that block rather
		// than the port object.
		link = BlockLink.getLink(out.dedicatedBlock);
		// The outport's list is updated last, after this side is complete.
		out.connectInport(this);
	}

	@Deprecated
	public String getConnectedMaskOutportName() {
		return connectedOutportName;
	}

	public String getConnectedOutportName() {
		return connectedOutportName;
	}

	@Deprecated
	public MaskOutport getConnectedMaskOutport() {
		return connectedMaskOutport;
	}

	public MaskOutport getConnectedOutport() {
		return connectedMaskOutport;
	}

	BlockLink getLink() {
		return link;
	}

	public String getDescription() {
		return description;
	}

	public boolean isConnected() {
		// Connection state depends only on the object reference, not on connectedOutportName,
		// which may be set by readFromXml without any outport object.
		return (connectedMaskOutport != null);
	}

	/**
	 * Clears both sides of the connection.
	 */
	public void disconnect() {
		// Guarded so that disconnecting an inport that was never connected does nothing on the
		// outport side but still resets the fields.
		if (connectedMaskOutport != null)
			connectedMaskOutport.disconnectInport(this);
		connectedMaskOutport = null;
		connectedOutportName = "";
		link = new BlockLink();
	}

	public void setDescription(String description) {
		this.description = StringUtils.toLf(description);
	}

	@Override
	void writeToXml(XMLStreamWriter writer) throws XMLStreamException {

		writer.writeStartElement(XML_INPORT);

		writer.writeAttribute(XML_NAME, getName());

		writer.writeStartElement(XML_DESCRIPTION);
		writer.writeCharacters(description);
		writer.writeEndElement();

		writer.writeStartElement(XML_CONNECTED_OUTPORT);
		writer.writeAttribute(XML_NAME, connectedOutportName);

		// The link writes its own child elements inside ConnectedOutport, and readFromXml reads
		// them back through BlockLink.getLink.
		link.writeXml(writer);

		writer.writeEndElement();

		writer.writeEndElement();
	}

	@Override
	void readFromXml(XMLStreamReader reader) throws Exception {

		// XML code handled in this function:
		//
		// <MaskInport Name="mP_1">
		// <Description>
		//
		// </Description>
		// <ConnectedOutport Name="im0">
		// <OriginBlock Name="mu" BlockNumber="64"/>
		// <OriginPort Index="0"/>
		// </ConnectedOutport>
		// </MaskInport>

		if (!reader.isStartElement() || reader.getLocalName() != XML_INPORT) {
			logger.warn("No XML start element or invalid element name");
			throw new Exception("Error parsing XML file!");
		}

		setName(reader.getAttributeValue(null, XML_NAME));

		// These two fixed steps match the event sequence writeToXml produces: the Description
		// start, then its text.
		reader.next();
		reader.next();

		StringBuilder description = new StringBuilder();

		// Text may arrive as several character events, so they are joined. An empty description
		// produces no event, and the loop does not run.
		while (reader.isCharacters()) {
			description.append(reader.getText());
			reader.next();
		}

		this.description = description.toString();

		// One step past the Description end reaches the ConnectedOutport start, whose Name
		// attribute is read next.
		reader.next();

		// Only the name is restored; connectedMaskOutport stays null, so the port reads as
		// unconnected.
		connectedOutportName = reader.getAttributeValue(null, XML_NAME);

		reader.next();

		this.link = BlockLink.getLink(reader);

		// Where these two steps land depends on where BlockLink.getLink leaves the reader.
		reader.next();
		reader.next();
	}

	/**
	 * Gives the block that owns the connected outport, or null when no outport object is attached.
	 */
	public Block getConnectedBlock() {

		if (this.isConnected()) {
			return connectedMaskOutport.dedicatedBlock;
		} else {
			return null;
		}
	}

}
