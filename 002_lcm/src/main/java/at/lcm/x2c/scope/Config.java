package at.lcm.x2c.scope;

import at.lcm.x2c.utils.ControllerDataType;

import java.io.Serializable;
import java.math.BigInteger;

import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.XMLStreamWriter;

/**
 * Common part of a channel and of the trigger configuration: the source the value is read from
 * and whether it is enabled.
 */
public abstract class Config implements Serializable {

	private static final long serialVersionUID = 1L;

	/* XML strings */

	private static final String XML_ROOT = "Config";
	private static final String XML_ENABLE = "Enable";

	/** Source of the value. */
	protected SourceConfigType source;

	/** Enable flag. */
	protected boolean enable;

	public SourceConfigType getSource() {
		return source;
	}

	public void setSource(SourceConfigType source) {
		this.source = source;
	}

	public boolean isEnabled() {
		return enable;
	}

	public void setEnable(boolean enable) {
		this.enable = enable;
	}

	/** @return the data type of the source, or null if there is none */
	public ControllerDataType getDataType() {
		return source != null ? source.getDataType() : null;
	}

	/** @return the target address of the source, or null if there is none */
	public BigInteger getAddress() {
		return source != null ? source.getAddress() : null;
	}

	/**
	 * Resolves the source against the scope (model, MAP file).
	 *
	 * @throws Exception if the source cannot be resolved
	 */
	public void updateSource(Scope scope) throws Exception {
		// Needs a source. With none set, this throws NullPointerException.
		source.update(scope);
	}

	/* XML Serialization */

	/** Writes the element {@code <Config Enable="..">} holding the source. */
	protected void obj2xml(XMLStreamWriter xmlWriter) throws Exception {
		xmlWriter.writeStartElement(XML_ROOT);
		xmlWriter.writeAttribute(XML_ENABLE, String.valueOf(enable));
		// Needs a source as well. MathChannelConfig, which has none, writes its own content
		// instead.
		source.obj2xml(xmlWriter);
		xmlWriter.writeEndElement();
	}

	/** Reads {@code <Config>}; starts on its start tag and ends on its end tag. */
	protected void xml2obj(XMLStreamReader xmlReader) throws Exception {
		// A missing Enable attribute reads as false.
		enable = Boolean.parseBoolean(xmlReader.getAttributeValue(null, XML_ENABLE));
		xmlReader.next();
		// Without a source element the previous source is kept.
		if (xmlReader.isStartElement() && xmlReader.getLocalName().equals(SourceConfigType.XML_ROOT)) {
			String type = xmlReader.getAttributeValue(null, SourceConfigType.XML_TYPE);
			SourceConfigType src;
			if (AddressSource.XML_NAME.equals(type)) {
				src = new AddressSource();
			} else if (BlockPortSource.XML_NAME.equals(type)) {
				src = new BlockPortSource();
			} else if (IoBlockSource.XML_NAME.equals(type)) {
				src = new IoBlockSource();
			} else if (VariableSource.XML_NAME.equals(type)) {
				src = new VariableSource();
			} else {
				// An unknown type aborts reading the whole configuration.
				throw new java.io.IOException("Invalid source type '" + type + "'");
			}
			src.xml2obj(xmlReader);
			source = src;
			// Moves past the source element, so the reader ends on the Config end tag.
			xmlReader.next();
		}
	}

}
