/*
 * Records which mask outport of a block serves as an enable and under which EnableMode, together
 * with the system names taken from the block's system, and stores this as an XML element with
 * attributes and a list of Item children. The constructors resolve the names from a live block;
 * the package-private no-argument constructor creates an empty instance that xml2data then fills.
 * Equality and hashing use only the block name, mode and outport name, so the system list does not
 * tell instances apart.
 */
package at.lcm.x2c.core.structure;

import java.io.Serializable;
import java.util.LinkedList;
import java.util.List;

import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.XMLStreamWriter;

public class EnableBlock implements Serializable
{
	
	private static final long serialVersionUID = 1L;
	
	static final String XML_CLASS = "EnableBlock";
	
    private static final String XML_OUTPORT = "OutportName";
    private static final String XML_MODE = "Mode";
    private static final String XML_BLOCKNAME = "BlockName";
    private static final String XML_SYSTEMS = "Systems";
    private static final String XML_ITEM = "Item";
	
	@Deprecated
	protected Block block;
	
    protected String blockName;
	
    protected EnableMode mode;
	
    protected String outportName;
	
    /**
     * The list is final, so xml2data clears it and refills it in place.
     */
    final List<String> systems;
	
    /**
     * Defaults are empty names, HELD mode and an empty system list.
     */
    EnableBlock()
{
        blockName = "";
        outportName = "";
        mode = EnableMode.HELD;
        systems = new LinkedList<String>();
    }
	
    protected EnableBlock(Block block, String outportName, EnableMode mode) throws Exception {
        Mask mask = block.getMask();
        // Stores the name as the mask outport reports it, and the mask's own name as the block
        // name.
        this.outportName = mask.getMaskOutport(outportName).getName();
        this.blockName = mask.getName();
        this.mode = mode;
        systems = block.getSystem().asSystemNames(true);
    }
	
    EnableBlock(Block block, int outportNo, EnableMode mode) throws Exception {
        MaskOutport[] outports = block.getMask().getOutports();
        // The index must lie within the mask's outports; otherwise an Exception naming the index
        // is thrown.
        if (outportNo >= 0 && outportNo < outports.length) {
            outportName = outports[outportNo].getName();
            blockName = block.getMaskName();
            this.mode = mode;
            systems = block.getSystem().asSystemNames(true);
        } else {
            throw new Exception("Invalid outport index " + outportNo);
        }
    }
    
    public String getName()
    {
        return blockName;
    }
    
    public String getOutportName()
    {
	return outportName;
    }
    
    public EnableMode getMode()
    {
	return mode;
    }

    /**
     * Writes the attributes and Items with no whitespace between elements, which is the event
     * sequence xml2data expects.
     */
    public void data2xml(XMLStreamWriter xmlWriter) throws Exception {
        xmlWriter.writeStartElement(XML_CLASS);
        xmlWriter.writeAttribute(XML_OUTPORT, outportName);
        xmlWriter.writeAttribute(XML_MODE, mode.toString());
        xmlWriter.writeAttribute(XML_BLOCKNAME, blockName);
        xmlWriter.writeStartElement(XML_SYSTEMS);
        for (String system : systems) {
            xmlWriter.writeStartElement(XML_ITEM);
            xmlWriter.writeCharacters(system);
            xmlWriter.writeEndElement();
        }
        xmlWriter.writeEndElement();
        xmlWriter.writeEndElement();
    }

    public void xml2data(XMLStreamReader xmlReader) throws Exception {
        // The reader must be on the EnableBlock start element, because the attributes are read
        // there before it advances.
        outportName = xmlReader.getAttributeValue(null, XML_OUTPORT);
        // valueOf throws IllegalArgumentException for a name that is not an EnableMode constant,
        // and NullPointerException when the attribute is missing.
        mode = EnableMode.valueOf(xmlReader.getAttributeValue(null, XML_MODE));
        blockName = xmlReader.getAttributeValue(null, XML_BLOCKNAME);
        // Advances to the very next event and expects the Systems start element there, with no
        // whitespace in between.
        xmlReader.next();

        // Any previous content is replaced; if no Systems element follows, the list stays empty.
        systems.clear();
        if (xmlReader.isStartElement() && xmlReader.getLocalName().equals(XML_SYSTEMS)) {
            xmlReader.next();
            while (xmlReader.isStartElement() && xmlReader.getLocalName().equals(XML_ITEM)) {
                // Consecutive character events are joined; an Item with no text yields an empty
                // string.
                xmlReader.next();
                StringBuilder system = new StringBuilder();
                while (xmlReader.isCharacters()) {
                    system.append(xmlReader.getText());
                    xmlReader.next();
                }
                systems.add(system.toString());
                // Moves past the Item end to the next Item start or to the Systems end.
                xmlReader.next();
            }
            xmlReader.next(); //end element Systems
        }
        xmlReader.next(); //end element EnableBlock
    }
    
    @Override
    public int hashCode()
    {
	final int prime = 31;
	int result = 1;
	// Uses the same three fields as equals, so equal instances have equal hashes.
	result = prime * result + ((blockName == null) ? 0 : blockName.hashCode());
	result = prime * result + ((mode == null) ? 0 : mode.hashCode());
	result = prime * result + ((outportName == null) ? 0 : outportName.hashCode());
	return result;
    }

    @Override
    public boolean equals(Object obj)
    {
	if (this == obj)
	    return true;
	if (obj == null)
	    return false;
	if (getClass() != obj.getClass())
	    return false;
	EnableBlock other = (EnableBlock) obj;
	if (blockName == null)
	{
	    if (other.blockName != null)
		return false;
	} else if (!blockName.equals(other.blockName))
	    return false;
	if (mode != other.mode)
	    return false;
	if (outportName == null)
	{
	    if (other.outportName != null)
		return false;
	} else if (!outportName.equals(other.outportName))
	    return false;
	return true;
    }
}
