/*
 * Models one output port on a block mask, which can feed any number of MaskInports. The list of
 * connected inports is kept up to date by MaskInport.connectOutport and MaskInport.disconnect,
 * which call connectInport and disconnectInport. Connections are not written to XML here; only the
 * name and description are, and the inport side saves the wiring. getConnectedBlocks turns the
 * inport list into a sorted set of owning blocks.
 */
package at.lcm.x2c.core.structure;

import at.lcm.x2c.utils.StringUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.XMLStreamWriter;

public class MaskOutport extends BlockComponent {

	private static final long serialVersionUID = 1L;

	private static final String XML_NAME = "Name";
	private static final String XML_DESCRIPTION = "Description";
	private static final String XML_MOUTPORT = "MaskOutport";

	/**
	 * Duplicates are not rejected. A single entry per inport comes from MaskInport disconnecting
	 * before it connects; calling connectInport directly skips that step.
	 */
	private List<MaskInport> connectedInports;

	private String description;

	public MaskOutport() {

		setName("");

		description = "";

		connectedInports = new ArrayList<MaskInport>();
	}

	@Deprecated
	public MaskOutport(String name) {
		this();
		setName(name);
	}

	public MaskOutport(String name, String description) {
		this();
		setName(name);
		this.description = StringUtils.toLf(description);
	}

	@Deprecated
	public void connectMaskInport(MaskInport maskInport) {
		connectInport(maskInport);
	}

	public void connectInport(MaskInport inport) {
		connectedInports.add(inport);
	}

	void disconnectInport(MaskInport inport) {
		// List.remove removes only the first equal entry and does nothing if the inport is absent.
		connectedInports.remove(inport);
	}

	public String getDescription() {
		return description;
	}

	/**
	 * True while any inport is connected.
	 */
	public boolean isConnected() {
		return (connectedInports.size() > 0);
	}

	public void setDescription(String description) {
		this.description = StringUtils.toLf(description);
	}

	@Override
	void writeToXml(XMLStreamWriter writer) throws XMLStreamException {

		writer.writeStartElement(XML_MOUTPORT);
		writer.writeAttribute(XML_NAME, getName());

		writer.writeStartElement(XML_DESCRIPTION);
		writer.writeCharacters(description);
		writer.writeEndElement();

		writer.writeEndElement();
	}

	@Override
	void readFromXml(XMLStreamReader reader) throws Exception {

		// XML code to handle:
		//
		// <MaskOutport Name="im0">
		// <Description>
		//
		// </Description>
		// </MaskOutport>

		if (!reader.isStartElement() || reader.getLocalName() != XML_MOUTPORT)
			throw new Exception("Error parsing XML file!");

		setName(reader.getAttributeValue(null, XML_NAME));

		// These two fixed steps are expected to reach the Description text, matching the event
		// sequence writeToXml emits.
		reader.next();
		reader.next();

		StringBuilder description = new StringBuilder();

		while (reader.isCharacters()) {
			description.append(reader.getText());
			reader.next();
		}

		this.description = description.toString();

		// After the loop the reader is on the Description end; these two steps move past it and
		// past the MaskOutport end.
		reader.next();
		reader.next();
	}

	public Block[] getConnectedBlocks() {

		// A set removes repeats when several inports belong to the same block. For example, three
		// inports on two blocks yield an array of two.
		HashSet<Block> tmpBlocks = new HashSet<Block>();

		for (MaskInport inport : connectedInports) {
			tmpBlocks.add(inport.getDedicatedBlock());
		}

		Block[] blocks = tmpBlocks.toArray(new Block[tmpBlocks.size()]);

		// Sorting uses Block's natural ordering, so callers get the blocks in a stable order.
		Arrays.sort(blocks);

		return blocks;
	}

}
