package at.lcm.x2c.core.structure;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.XMLStreamWriter;

/**
 * Scilab/Xcos visualization of a block mask: the Scilab commands which draw the block, handed to
 * the Xcos side by the parameter editor.
 */
public class VisualizationScilabXcos implements Serializable {

	private static final long serialVersionUID = 1L;

	/** Value of the Type attribute of the Visualization element. */
	static final String TYPE = "VisualizationScilabXcos";

	private static final String XML_VISUALIZATION = "Visualization";
	private static final String XML_COMMAND = "Command";
	private static final String XML_ITEM = "Item";

	private String name = "ScilabXcos";
	private final List<String> command = new ArrayList<>();

	public String getName() {
		return name;
	}

	/**
	 * @return the command lines, in order
	 */
	public String[] getCommand() {
		// Returns a new array, so changing it leaves the command lines of this visualization
		// unchanged.
		return command.toArray(new String[command.size()]);
	}

	/**
	 * Writes one Item per command line inside a single Command element; an empty command list
	 * still writes an empty Command element.
	 */
	void writeXml(XMLStreamWriter writer) throws XMLStreamException {
		writer.writeStartElement(XML_VISUALIZATION);
		writer.writeAttribute("Type", TYPE);
		writer.writeAttribute("Name", name);
		writer.writeStartElement(XML_COMMAND);
		for (String line : command) {
			writer.writeStartElement(XML_ITEM);
			writer.writeCharacters(line);
			writer.writeEndElement();
		}
		writer.writeEndElement();
		writer.writeEndElement();
	}

	/**
	 * The reader stands on the Visualization start element; it is left on its end element.
	 */
	void readXml(XMLStreamReader reader) throws XMLStreamException {
		// Name becomes null if the attribute is missing, replacing the default name.
		name = reader.getAttributeValue(null, "Name");
		command.clear();
		reader.next();
		if (reader.isStartElement() && reader.getLocalName().equals(XML_COMMAND)) {
			// Steps past the Command start element onto the first Item, if there is one.
			reader.next();
			while (reader.isStartElement() && reader.getLocalName().equals(XML_ITEM)) {
				// getElementText leaves the reader on the Item end element, so next() moves on to
				// the following sibling.
				command.add(reader.getElementText());
				reader.next();
			}
			// Steps past the Command end element. This leaves the reader on the Visualization end
			// element, as the method comment requires.
			reader.next();
		}
	}
}
