package at.lcm.x2c.scope;

import at.lcm.x2c.utils.ControllerDataType;

import java.io.Serializable;
import java.math.BigInteger;

import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.XMLStreamWriter;

/**
 * This class represents the base of an abstract factory and provides section for XML
 * Serialisation.
 */
public abstract class SourceConfigType implements Serializable {

	private static final long serialVersionUID = 1L;


	/* XML names */
	
	protected static final String XML_ROOT = "SourceConfigType";
	protected static final String XML_ADDRESS = "Address";
    protected static final String XML_DATATYPE = "DataType";
	protected static final String XML_TYPE = "Type";
	

	/** Scope to be configured, do not set! */
    @Deprecated
	protected transient Scope scope;

	/** The target address. */
	protected BigInteger address;

	/** The target data type. */
	protected ControllerDataType dataType;


	/**
	 * Address and data type stay null until a subclass or xml2obj sets them.
	 */
	protected SourceConfigType() {
		
	}

	/** @return the resolved target address */
	public BigInteger getAddress() {
		return address;
	}
	
	/** @return the resolved data type */
	public ControllerDataType getDataType() {
		return dataType;
	}


	
	/* XML Serialization */

    protected void obj2xml( XMLStreamWriter xmlWriter ) throws Exception {
        // Do a shallow serialization, do not write the scope
    	xmlWriter.writeAttribute(XML_ADDRESS, address != null ? address.toString() : "");
    	// A null address or data type is written as an empty attribute, and xml2obj reads that
    	// back as null.
    	xmlWriter.writeAttribute(XML_DATATYPE, dataType != null ? dataType.toString() : "");
    }

    protected void xml2obj( XMLStreamReader xmlReader ) throws Exception {
        // Do a shallow deserialization, do not read the scope
    	String addrStr = xmlReader.getAttributeValue(null, XML_ADDRESS);
    	// The address is written and parsed in decimal; any other text throws
    	// NumberFormatException.
    	this.address = addrStr != null && !addrStr.isEmpty() ? new BigInteger(addrStr) : null;
    	
    	String dataTypeStr = xmlReader.getAttributeValue(null, XML_DATATYPE);
    	// The text must exactly match a ControllerDataType constant name; anything else throws
    	// IllegalArgumentException.
    	this.dataType = dataTypeStr != null && !dataTypeStr.isEmpty() ? ControllerDataType.valueOf(dataTypeStr) : null;
    }


    /* ABSTRACT METHODS */

    /**
     * Updates this source using the specified scope and resolves any references.
     * 
     * @param scope The scope owning this configuration
     * 
     * @throws Exception Throws an exception if any reference cannot be resolved
     */
    public abstract void update(Scope scope) throws Exception;

    /**
     * Returns the id for this source type.
     * 
     * @return This source's type ID
     */
    public abstract short getTypeId();

    /**
     * Creates a short representation of the source type for display purposes.
     * 
     * @return A readable label for the source
     */
    public abstract String getLabel();
	
	/** @return True if this source is configured and could be activated */
	public boolean isConfigured() {
		// Defaults to true; subclasses override this to report a source that is not yet complete.
		return true;
	}

}
