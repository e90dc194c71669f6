package at.lcm.x2c.core.structure.xsd;

import at.lcm.bu21.general.dtypes.xsd.LSDataInput;
import at.lcm.bu21.general.dtypes.xsd.XMLDataValidator;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

import javax.xml.XMLConstants;
import javax.xml.transform.stream.StreamSource;
import javax.xml.validation.SchemaFactory;
import javax.xml.validation.Validator;

import org.w3c.dom.ls.LSInput;
import org.w3c.dom.ls.LSResourceResolver;
import org.xml.sax.SAXException;

/**
 * Validates XML against a schema loaded from the classpath.
 */
public class XMLValidator {
	String schema;

	public XMLValidator() {
	}

	public void validate(File file, String schema) throws SAXException, IOException {
		validate(new FileInputStream(file), schema);
	}

	public void validate(InputStream is, String schema) throws SAXException, IOException {
		SchemaFactory schemaFactory = SchemaFactory.newInstance("http://www.w3.org/2001/XMLSchema");

		// set own resource resolver for the TData datatype schema
		schemaFactory.setResourceResolver(new LSResourceResolver() {
			@Override
			public LSInput resolveResource(String type, String namespaceURI, String publicId, String systemId,
					String baseURI) {

				LSDataInput input = null;
				// Only "TData.xsd" is served locally. Returning null leaves all other references
				// to the factory's default resolution.
				if (systemId.compareTo("TData.xsd") == 0)
					input = new LSDataInput(systemId);
				return input;
			}
		});

		// load internal schema for validation
		URL schemaUrl = XMLValidator.class.getResource(schema);
		// check if we have to load it from dtypes project
		if (schemaUrl == null)
			schemaUrl = XMLDataValidator.class.getResource(schema);
		// The schema is looked up relative to this class first, then relative to XMLDataValidator.
		Validator vali = schemaFactory.newSchema(schemaUrl).newValidator();
		// block external DTDs and entities in the validated document
		vali.setProperty(XMLConstants.ACCESS_EXTERNAL_DTD, "");
		vali.validate(new StreamSource(is));
	}

}
