package at.lcm.bu21.general.dtypes;

import java.io.Serializable;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.XMLStreamWriter;

/**
 * Base class of the data objects (numeric, string, null) which are stored
 * in mask and implementation parameters.
 * 
 * The XML form of a data object is one element (e.g. <code>&lt;Numeric&gt;</code>,
 * <code>&lt;String&gt;</code>) holding the value as text; the schema is TData.xsd.
 * 
 */
public abstract class TData implements Serializable {

	/**
	 * Changing it makes data objects serialized earlier unreadable.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * @return an independent copy of this data object
	 */
	public abstract TData deepClone();

	/**
	 * Writes this data object as one element to <code>writer</code>.
	 * 
	 * @param writer XML stream writer
	 * @throws XMLStreamException
	 */
	public abstract void data2xml(XMLStreamWriter writer) throws XMLStreamException;

	/**
	 * Reads this data object from <code>reader</code>. The reader must stand on the
	 * start element of the data object; it is left on the event after its end element
	 * (i.e. on the end element of the enclosing element).
	 * 
	 * @param reader XML stream reader
	 * @throws Exception if the element is not of this type or holds an invalid value
	 */
	public abstract void xml2data(XMLStreamReader reader) throws Exception;

	/**
	 * Reads the text of the element named <code>name</code> at the reader position and
	 * moves the reader to the event after its end element.
	 * 
	 * @param reader XML stream reader standing on the start element
	 * @param name expected element name
	 * @return text of the element
	 * @throws TDataException if the reader does not stand on the expected element
	 * @throws XMLStreamException
	 */
	static String readElementText(XMLStreamReader reader, String name) throws TDataException, XMLStreamException {
		// Only the local name is compared; prefix and namespace are not checked.
		if (!reader.isStartElement() || !reader.getLocalName().equals(name)) {
			throw new TDataException("Element '" + name + "' expected");
		}
		// getElementText leaves the reader on the end element of the data object.
		String text = reader.getElementText();
		reader.next();
		return text;
	}
}
