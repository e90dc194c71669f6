package at.lcm.bu21.general.dtypes.xsd;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

import javax.xml.XMLConstants;
import javax.xml.transform.stream.StreamSource;
import javax.xml.validation.SchemaFactory;
import javax.xml.validation.Validator;

import org.xml.sax.SAXException;

/**
 * This class is used to validate the the given xml-date agains a template
 * 
 */
public class XMLDataValidator {

	/**
	 * This method validates the xml-date in <code>file</code>
	 * agains the xsd-template 
	 *  
	 * @param file xml-date
	 * @param schema xsd-template
	 * @throws FileNotFoundException
	 * @throws SAXException
	 * @throws IOException
	 */
	public void validate(File file, String schema) throws FileNotFoundException, SAXException, IOException {
		// The validator closes the stream after parsing, but not when the schema cannot be loaded.
		InputStream is = new FileInputStream(file);
		try {
			validate(is, schema);
		} finally {
			is.close();
		}
	}
	
	/**
	 * 
	 * This method validates the xml-date in <code>is</code>
	 * stream against the xsd-tempalte.
	 * 
	 * @param is xml-date stream
	 * @param schema xsd-template
	 * @throws SAXException
	 * @throws IOException
	 */
	public void validate(InputStream is, String schema) throws SAXException, IOException {
		// The URI string is the W3C XML Schema language, so the template must be an XSD.
		SchemaFactory schemaFactory = SchemaFactory.newInstance("http://www.w3.org/2001/XMLSchema");
		// The schema is looked up as a classpath resource relative to this class, not as a file
		// path, so a leading slash makes it absolute on the classpath.
		Validator vali = schemaFactory.newSchema(XMLDataValidator.class.getResource(schema)).newValidator();
		// do not resolve external DTDs or entities of the validated document
		vali.setProperty(XMLConstants.ACCESS_EXTERNAL_DTD, "");
		// Throws SAXException on the first violation; returning normally means the document
		// conforms.
		vali.validate(new StreamSource(is));
	}
}
