package at.lcm.x2c.gui.scope.common;

import at.lcm.x2c.gui.scope.XmlAttributes;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.XMLStreamWriter;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * An axis range setting: automatic scaling, or an explicit minimum and maximum.
 *
 * <p>XML serialization is parameterized by an attribute name prefix so that the ranges of
 * several axes can be stored in the same element.
 */
public final class AxisRange {

    private static final Logger logger = LogManager.getLogger();

    private static final String XML_AUTO = "Auto";

    private static final String XML_MIN = "Min";

    private static final String XML_MAX = "Max";

    public boolean auto = true;

    public double min = 0;

    public double max = 1;

    public void copyFrom(final AxisRange other) {
        auto = other.auto;
        min = other.min;
        max = other.max;
    }

    /**
     * Rejects NaN, infinities and empty or reversed ranges; min equal to max is invalid, too.
     */
    public static boolean isValid(final double min, final double max) {
        return !Double.isNaN(min) && !Double.isNaN(max)
                && !Double.isInfinite(min) && !Double.isInfinite(max)
                && min < max;
    }

    /**
     * Reads the range from the given XML attributes, ignoring manual values that do not form a
     * valid range.
     *
     * @param xmlReader
     *            XML stream positioned at the element carrying the attributes
     * @param prefix
     *            attribute name prefix, prepended to "Auto", "Min", "Max"
     */
    public void read(final XMLStreamReader xmlReader, final String prefix) {
        // A missing attribute keeps the current value, so defaults survive partial configs.
        auto = XmlAttributes.booleanAttribute(xmlReader, prefix + XML_AUTO,
                auto);
        final double newMin = XmlAttributes.doubleAttribute(xmlReader, prefix + XML_MIN,
                min);
        final double newMax = XmlAttributes.doubleAttribute(xmlReader, prefix + XML_MAX,
                max);
        // Min and max are accepted or rejected together; a single bad value keeps both old bounds
        // while the Auto flag is still taken.
        if (isValid(newMin, newMax)) {
            min = newMin;
            max = newMax;
        } else {
            logger.warn("Invalid {} axis range {}..{} in config file", prefix,
                    newMin, newMax);
        }
    }

    /**
     * Writes the range as XML attributes.
     *
     * @param xmlWriter
     *            XML stream positioned inside the element
     * @param prefix
     *            attribute name prefix, cf. {@link #read(XMLStreamReader, String)}
     */
    public void write(final XMLStreamWriter xmlWriter, final String prefix)
            throws XMLStreamException {
        // Attribute names must match those read back in read, e.g. prefix "Y" gives YAuto, YMin,
        // YMax.
        xmlWriter.writeAttribute(prefix + XML_AUTO,
                Boolean.toString(auto));
        xmlWriter.writeAttribute(prefix + XML_MIN,
                Double.toString(min));
        xmlWriter.writeAttribute(prefix + XML_MAX,
                Double.toString(max));
    }
}
