/*
 * Models one typed output of an implementation as an empty ImplementationOutport element:
 * writeToXml emits Name and DataType attributes and readFromXml restores both.
 */
package at.lcm.x2c.core.structure;

import at.lcm.x2c.utils.ControllerDataType;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.XMLStreamWriter;

/**
 * Outport of an implementation with its controller data type.
 */
public class ImplementationOutport extends BlockComponent {

	private static final long serialVersionUID = 1L;

	private static final String XML_ELEMENT = "ImplementationOutport";

	private ControllerDataType dataType;

	public ControllerDataType getDataType() {
		return dataType;
	}

	@Override
	void writeToXml(XMLStreamWriter writer) throws XMLStreamException {
		writer.writeStartElement(XML_ELEMENT);
		writer.writeAttribute("Name", getName());
		// Before any readFromXml call dataType is null, and this line then throws.
		writer.writeAttribute("DataType", dataType.toString());
		writer.writeEndElement();
	}

	/**
	 * Leaves the reader on the own end element.
	 */
	@Override
	void readFromXml(XMLStreamReader reader) throws Exception {
		if (!reader.isStartElement() || !reader.getLocalName().equals(XML_ELEMENT)) {
			throw new Exception("Error parsing XML file!");
		}
		setName(reader.getAttributeValue(null, "Name"));
		// An absent or misspelled DataType attribute makes valueOf throw, so a read port always
		// has a type.
		dataType = ControllerDataType.valueOf(reader.getAttributeValue(null, "DataType"));
		// Writing puts nothing inside the element, so one step reaches its end element.
		reader.next();
	}
}
