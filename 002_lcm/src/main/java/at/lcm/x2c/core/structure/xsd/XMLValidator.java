/*
 * Validates an XML stream against a W3C XML Schema loaded as a class resource; the File variant
 * opens the stream and closes it afterwards. Schema references to TData.xsd are served by
 * LSDataInput instead of the normal lookup.
 */
package at.lcm.x2c.core.structure.xsd;

import at.lcm.bu21.general.dtypes.xsd.LSDataInput;
import at.lcm.bu21.general.dtypes.xsd.XMLDataValidator;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

import javax.xml.transform.stream.StreamSource;
import javax.xml.validation.SchemaFactory;
import javax.xml.validation.Validator;

import org.w3c.dom.ls.LSInput;
import org.w3c.dom.ls.LSResourceResolver;
import org.xml.sax.SAXException;

public class XMLValidator {
	String schema;
	public void validate(File file, String schema) throws SAXException, IOException  {
		try (InputStream is = new FileInputStream(file)) {
			validate(is, schema);
		}
	}
	public void validate(InputStream is, String schema) throws SAXException, IOException {
		SchemaFactory schemaFactory =  SchemaFactory.newInstance("http://www.w3.org/2001/XMLSchema");

		schemaFactory.setResourceResolver(new LSResourceResolver() {

			// Returning null for any other system id leaves resolution to the factory's default
			// behaviour.
			public LSInput resolveResource(String type, String namespaceURI,
					String publicId, String systemId, String baseURI) {
				LSInput input = null;
				if(systemId.compareTo("TData.xsd") == 0)
					input = new LSDataInput(systemId);
				return (input);
			}
		});
		URL schemaUrl = XMLValidator.class.getResource(schema);    // Schema is located in this Class' Package
		if(schemaUrl == null)
			schemaUrl = XMLDataValidator.class.getResource(schema);    // otherwise look in the XMLDataValidator package
		// The schema is compiled again on every call; validation errors surface as SAXException.
		Validator vali = schemaFactory.newSchema(schemaUrl).newValidator();
		vali.validate(new StreamSource(is));

	}
}
