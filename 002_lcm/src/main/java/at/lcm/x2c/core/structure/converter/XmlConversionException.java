package at.lcm.x2c.core.structure.converter;

/**
 * Thrown if an XML file cannot be brought to the desired version: its version identifier is
 * missing or invalid, or it was written by a newer version.
 */
public class XmlConversionException extends Exception {

	private static final long serialVersionUID = 1L;

	/**
	 * Carries only a message, with no cause attached.
	 */
	public XmlConversionException(String message) {
		super(message);
	}
}
