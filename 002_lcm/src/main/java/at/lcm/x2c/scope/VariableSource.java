/*
 * A source that names a controller variable and gets its address from the scope's map file data
 * when update runs; until then the address is null. It is written as a SourceConfigType element
 * carrying Type, VariableName and the base address and data type attributes, and read back from
 * those attributes.
 */
package at.lcm.x2c.scope;

import at.lcm.x2c.utils.ControllerDataType;

import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.XMLStreamWriter;

public class VariableSource extends SourceConfigType {

	private static final long serialVersionUID = 1L;
	
	/* XML Strings */
	
    static final String XML_NAME = "VariableSource";
    static final String XML_VARNAME = "VariableName";


	/* Variables */

	private String name;


	/**
	 * Leaves the name, address and data type null until they are set or read.
	 */
	VariableSource() {
		/* Hide constructor */
	}

    public VariableSource(String name, ControllerDataType datatype) {
		this.name = name;
		this.dataType = datatype;
    }

    
	private void name2address(Scope scope) throws Exception {
		// Whatever getSymbolAddress returns replaces the address, and its exceptions pass out
		// through update.
		address = scope.getMapFileData().getSymbolAddress(name);
	}

    /**
     * Updates the VariableSource.
     * Resolves the variable name to its address using the scope's map file data.
     */
    @Override
    public void update(Scope scope) throws Exception {
    	name2address( scope );
    }

    public String getName() {
        return name;
    }

    public void setDataType(ControllerDataType datatype) {
        this.dataType = datatype;
    }

    public void setName(String name) throws Exception {
        this.name = name;
    }
    
    
	/* XML Serialization */
	
	@Override
	protected void obj2xml( XMLStreamWriter xmlWriter ) throws Exception {
        xmlWriter.writeStartElement(XML_ROOT);
        xmlWriter.writeAttribute(XML_TYPE, XML_NAME);
        // All values are attributes written before writeEndElement, so the base class attributes
        // land on this same start element.
        xmlWriter.writeAttribute(XML_VARNAME, name);
        super.obj2xml(xmlWriter);
        xmlWriter.writeEndElement();
    }

    @Override
    protected void xml2obj( XMLStreamReader xmlReader ) throws Exception {
        // Attributes can only be read while the reader sits on the start element, so they are read
        // before next() moves past it.
        String varName = xmlReader.getAttributeValue(null, XML_VARNAME );
        super.xml2obj(xmlReader);
        xmlReader.next();
        
        this.name = varName;
    }


    /* Overridings */
    
    @Override
    public String toString() {
    	return name;
    }


    /* Interface implementations */

    @Override
    public short getTypeId() {
        return SourceType.ADDRESS.getIdentifier();
    }

    @Override
    public String getLabel() {
        // For example, the name "speed" gives "Variable: speed", and a null name gives "Variable:
        // null".
        String label = new String("Variable: " + name);
        return label;
    }

}
