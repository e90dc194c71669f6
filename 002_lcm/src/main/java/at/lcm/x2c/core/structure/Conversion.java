package at.lcm.x2c.core.structure;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.XMLStreamWriter;

/**
 * A mask/implementation converter that also stores its own settings as XML.
 */
public interface Conversion extends Serializable {

	public enum ConversionType {
		None, Java, Python, JavaScript
	};

	/**
	 * mdlFile is the model file the output files belong to.
	 */
	public void writeFiles(File mdlFile) throws IOException, Exception;
	
	/**
	 * Converts data from the mask side to the implementation side.
	 * @throws Exception 
	 */
	public void convertMaskToImplementation() throws Exception;


	/**
	 * Converts data from the implementation side to the mask side.
	 * @throws Exception 
	 */
	public void convertImplementationToMask() throws Exception;
	
	/**
	 * Returns the type of conversion implemented by instances of this class.
	 * @return conversion type
	 */
	ConversionType getType();
	
	/**
	 * writeToXml and readFromXml must handle the same layout so saved conversions load back
	 * unchanged.
	 */
	void writeToXml(XMLStreamWriter writer) throws XMLStreamException;
	
	void readFromXml(XMLStreamReader reader) throws XMLStreamException;
}
