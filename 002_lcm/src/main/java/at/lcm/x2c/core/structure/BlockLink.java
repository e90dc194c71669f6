/*
 * Records where a block sits: its mask name and the list of system names from
 * Block.getSystem().asSystemNames. writeXml writes that pair as a BlockLink element with a Name
 * attribute and one System child per name, in list order, and getLink(XMLStreamReader) reads it
 * back.
 */
package at.lcm.x2c.core.structure;

import java.io.Serializable;
import java.util.LinkedList;
import java.util.List;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.XMLStreamWriter;

class BlockLink implements Serializable {

    /**
     * Version for serialization.
     * This number needs to be updated when the fields of this class
     * are changed!
     */
    private static final long serialVersionUID = 1L;

    String blockName = "";
    List<String> systemNames = new LinkedList<String>();
    
    /**
     * Excludes the root system from the name list by default.
     */
    static BlockLink getLink(Block block) {
    	return getLink(block, true);
    }

    static BlockLink getLink(Block block, boolean excludeRoot) {
        BlockLink link = new BlockLink();
        link.blockName = block.getMaskName();
        link.systemNames = block.getSystem().asSystemNames(excludeRoot);
        return link;
    }

    /**
     * Expects the reader on the BlockLink start tag and leaves it just past the end tag. It
     * assumes System tags follow one another with no text events between them, as writeXml
     * produces. An empty System element adds "" to the list.
     */
    static BlockLink getLink(XMLStreamReader reader) throws XMLStreamException {
        BlockLink link = new BlockLink();

        link.systemNames = new LinkedList<String>();

        //1st read block name
        link.blockName = reader.getAttributeValue(null, "Name");
        //2nd Read and push all subsystem names
        reader.next();
        while (reader.isStartElement()) {
            reader.next();
            StringBuilder system = new StringBuilder();
            while (reader.isCharacters()) {
                system.append(reader.getText());
                reader.next();
            }
            link.systemNames.add(system.toString());
            reader.next(); //go to next
        }
        reader.next(); //skip EndElement

        return link;
    }

    void writeXml(XMLStreamWriter writer) throws XMLStreamException {
        writer.writeStartElement("BlockLink");
        writer.writeAttribute("Name", blockName);
        for (String sysName : systemNames) {
            writer.writeStartElement("System");
            writer.writeCharacters(sysName);
            writer.writeEndElement();
        }
        writer.writeEndElement();
    }

}
