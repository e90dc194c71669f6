/*
 * Holds one string, which is written as the text of a String element and read back from it;
 * equality, hash and text form all come from that string.
 */
package at.lcm.bu21.general.dtypes;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.XMLStreamWriter;

/**
 * Data object holding a string. XML form: <code>&lt;String&gt;text&lt;/String&gt;</code>.
 * 
 */
public class TString extends TData {

	private static final long serialVersionUID = 1L;

	private static final String XML_NAME = "String";

	/** the value */
	private String value;

	/**
	 * @param value string value
	 */
	public TString(String value) {
		this.value = value;
	}

	/**
	 * @return the string value
	 */
	public String getString() {
		return value;
	}

	@Override
	public TString deepClone() {
		return new TString(value);
	}

	@Override
	public void data2xml(XMLStreamWriter writer) throws XMLStreamException {
		writer.writeStartElement(XML_NAME);
		writer.writeCharacters(value);
		writer.writeEndElement();
	}

	@Override
	public void xml2data(XMLStreamReader reader) throws Exception {
		// An empty String element yields an empty string rather than null.
		value = readElementText(reader, XML_NAME);
	}

	@Override
	public boolean equals(Object obj) {
		// Only another TString with an equal string matches, so a TNull or a numeric data object
		// never does.
		return (obj instanceof TString) && value.equals(((TString) obj).value);
	}

	@Override
	public int hashCode() {
		return value.hashCode();
	}

	@Override
	public String toString() {
		return value;
	}
}
