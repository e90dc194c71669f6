package at.lcm.bu21.general.dtypes.xsd;

import java.io.InputStream;
import java.io.Reader;
import java.net.URL;

import org.w3c.dom.ls.LSInput;

/**
 * Schema input for a schema of this package (e.g. TData.xsd, the schema of the data objects of
 * {@link at.lcm.bu21.general.dtypes}), read from the class path, so schemas importing it find
 * it wherever they are located.
 * 
 */
public class LSDataInput implements LSInput {

	/**
	 * A DOM Level 3 LS parser takes characterStream before byteStream, and byteStream before
	 * stringData and systemId.
	 */
	private Reader characterStream = null;
	private InputStream byteStream = null;
	private String stringData = null;
	private String systemId;
	private String publicId = null;
	private String baseURI = null;
	private String encoding = null;
	private boolean certifiedText = false;

	/**
	 * @param systemId name of the schema resource in this package, e.g. "TData.xsd"
	 */
	public LSDataInput(String systemId) {
		// The name is resolved relative to this class's package on the class path.
		URL url = LSDataInput.class.getResource(systemId);
		if (url != null) {
			// The absolute URL lets relative imports inside the schema resolve next to it.
			this.systemId = url.toExternalForm();
			this.byteStream = LSDataInput.class.getResourceAsStream(systemId);
		} else {
			// Resource not found: no stream is set, and the parser has to resolve the name by
			// itself.
			this.systemId = systemId;
		}
	}

	@Override
	public Reader getCharacterStream() {
		return characterStream;
	}

	@Override
	public void setCharacterStream(Reader characterStream) {
		this.characterStream = characterStream;
	}

	@Override
	public InputStream getByteStream() {
		return byteStream;
	}

	@Override
	public void setByteStream(InputStream byteStream) {
		this.byteStream = byteStream;
	}

	@Override
	public String getStringData() {
		return stringData;
	}

	@Override
	public void setStringData(String stringData) {
		this.stringData = stringData;
	}

	@Override
	public String getSystemId() {
		return systemId;
	}

	@Override
	public void setSystemId(String systemId) {
		this.systemId = systemId;
	}

	@Override
	public String getPublicId() {
		return publicId;
	}

	@Override
	public void setPublicId(String publicId) {
		this.publicId = publicId;
	}

	@Override
	public String getBaseURI() {
		return baseURI;
	}

	@Override
	public void setBaseURI(String baseURI) {
		this.baseURI = baseURI;
	}

	@Override
	public String getEncoding() {
		return encoding;
	}

	@Override
	public void setEncoding(String encoding) {
		this.encoding = encoding;
	}

	@Override
	public boolean getCertifiedText() {
		return certifiedText;
	}

	@Override
	public void setCertifiedText(boolean certifiedText) {
		this.certifiedText = certifiedText;
	}
}
