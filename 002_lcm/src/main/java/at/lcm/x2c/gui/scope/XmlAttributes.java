/*
 * Static helpers that read typed values from attributes of a StAX reader's current element, each
 * falling back to a default supplied by the caller. Every typed reader sends its failures through
 * invalid, which returns the default and logs a warning only when the attribute was present.
 * skipElement steps the reader over a whole subtree.
 */
package at.lcm.x2c.gui.scope;

import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Reads typed attributes of the settings XML; a missing or invalid attribute gives the default.
 */
public final class XmlAttributes {

	private static final Logger logger = LogManager.getLogger();

	private XmlAttributes() {
	}

	public static boolean hasAttribute(XMLStreamReader xmlReader, String name) {
		// Attributes are looked up with a null namespace, i.e. by local name only.
		return xmlReader.getAttributeValue(null, name) != null;
	}

	public static boolean booleanAttribute(XMLStreamReader xmlReader, String name, boolean def) {
		String value = xmlReader.getAttributeValue(null, name);
		// The match ignores case, so "TRUE" and "False" are accepted. Any other text, or a missing
		// attribute, goes to invalid.
		if ("true".equalsIgnoreCase(value)) {
			return true;
		} else if ("false".equalsIgnoreCase(value)) {
			return false;
		}
		return invalid(name, value, def);
	}

	public static int intAttribute(XMLStreamReader xmlReader, String name, int def) {
		String value = xmlReader.getAttributeValue(null, name);
		try {
			// A missing attribute gives null, and trim then throws NullPointerException. That and
			// NumberFormatException are both RuntimeExceptions, so either yields the default. E.g.
			// " 42 " gives 42, while "4.2" gives def.
			return Integer.parseInt(value.trim());
		} catch (RuntimeException e) {
			return invalid(name, value, def);
		}
	}

	public static double doubleAttribute(XMLStreamReader xmlReader, String name, double def) {
		String value = xmlReader.getAttributeValue(null, name);
		try {
			return Double.parseDouble(value.trim());
		} catch (RuntimeException e) {
			return invalid(name, value, def);
		}
	}

	public static <E extends Enum<E>> E enumAttribute(XMLStreamReader xmlReader, String name, Class<E> type, E def) {
		String value = xmlReader.getAttributeValue(null, name);
		try {
			// Only the exact constant name matches after trimming. A case mismatch such as "time"
			// for TIME throws IllegalArgumentException and gives the default.
			return Enum.valueOf(type, value.trim());
		} catch (RuntimeException e) {
			return invalid(name, value, def);
		}
	}

	/** Skips the element the reader is on; the reader is left on its end tag. */
	public static void skipElement(XMLStreamReader xmlReader) throws XMLStreamException {
		// Starts at 1 for the element already entered. Each nested start adds one and each end
		// removes one, e.g. for <a><b/></a>: start b gives 2, end b gives 1, end a gives 0 and the
		// loop stops.
		int depth = 1;
		while (depth > 0) {
			int event = xmlReader.next();
			if (event == XMLStreamConstants.START_ELEMENT) {
				depth++;
			} else if (event == XMLStreamConstants.END_ELEMENT) {
				depth--;
			}
		}
	}

	private static <T> T invalid(String name, String value, T def) {
		// A missing attribute returns the default silently; only a value that is present but bad
		// is logged.
		if (value != null) {
			logger.warn("Invalid value '{}' of attribute {}, using {}", value, name, def);
		}
		return def;
	}

}
