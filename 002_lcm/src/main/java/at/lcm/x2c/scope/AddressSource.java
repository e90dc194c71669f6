/*
 * Scope source for a fixed target address and data type, both set when it is built; update leaves
 * them unchanged. The label and text show the address in hex, and XML output wraps the superclass
 * fields in a root element tagged with this type's name.
 */
package at.lcm.x2c.scope;

import at.lcm.x2c.utils.ControllerDataType;

import java.math.BigInteger;

import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.XMLStreamWriter;

/**
 * Source given by a target address and a data type.
 */
public class AddressSource extends SourceConfigType {

	private static final long serialVersionUID = 1L;

	static final String XML_NAME = "AddressSource";

	/** For xml2obj. */
	AddressSource() {
	}

	public AddressSource(BigInteger address, ControllerDataType dataType) {
		this.address = address;
		this.dataType = dataType;
	}

	/** An address needs no resolving. */
	@Override
	public void update(Scope scope) {
	}

	@Override
	public short getTypeId() {
		return SourceType.ADDRESS.getIdentifier();
	}

	@Override
	public String getLabel() {
		return "Address: " + toString();
	}

	@Override
	public String toString() {
		// Hex without leading zeros, e.g. address 4096 gives "0x1000"; a null address gives just
		// "0x".
		return "0x" + (address != null ? address.toString(16) : "");
	}

	/* XML Serialization */

	@Override
	protected void obj2xml(XMLStreamWriter xmlWriter) throws Exception {
		xmlWriter.writeStartElement(XML_ROOT);
		xmlWriter.writeAttribute(XML_TYPE, XML_NAME);
		// The type attribute must be written before the superclass writes any child content, since
		// StAX takes attributes only right after the start element.
		super.obj2xml(xmlWriter);
		xmlWriter.writeEndElement();
	}

	@Override
	protected void xml2obj(XMLStreamReader xmlReader) throws Exception {
		super.xml2obj(xmlReader);
		xmlReader.next();
	}

}
