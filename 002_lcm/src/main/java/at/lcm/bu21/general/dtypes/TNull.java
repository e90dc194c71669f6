/*
 * Empty data object: it writes itself as an empty Null element and reads one back without storing
 * anything, and every instance is equal to the others, hashes to 0 and prints as an empty string.
 */
package at.lcm.bu21.general.dtypes;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.XMLStreamWriter;

/**
 * Data object without any value (placeholder for not yet assigned data).
 * 
 */
public class TNull extends TData {

	private static final long serialVersionUID = 1L;

	private static final String XML_NAME = "Null";

	public TNull() {
	}

	@Override
	public TNull deepClone() {
		return new TNull();
	}

	@Override
	public void data2xml(XMLStreamWriter writer) throws XMLStreamException {
		writer.writeEmptyElement(XML_NAME);
	}

	@Override
	public void xml2data(XMLStreamReader reader) throws Exception {
		// The element text is read only to check the element name and move the reader past it; any
		// text inside is discarded.
		readElementText(reader, XML_NAME);
	}

	@Override
	public boolean equals(Object obj) {
		return obj instanceof TNull;
	}

	@Override
	public int hashCode() {
		return 0;
	}

	@Override
	public String toString() {
		return "";
	}
}
