/*
 * Keeps the display settings of one scope channel together with the samples collected for it, and
 * turns those samples into time and value arrays for plotting. The inherited source's data type
 * decides whether raw values are divided by 2^(bits-1) before gain and offset are applied. The
 * sample list is touched only inside synchronized methods, so adding, clearing and reading take
 * turns on the object's monitor. In XML the channel's own settings are attributes of the current
 * element, followed by the nested Config element that the superclass writes and reads.
 */
package at.lcm.x2c.scope;

import at.lcm.x2c.utils.ControllerDataType;

import java.awt.Color;
import java.util.ArrayList;
import java.util.List;

import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.XMLStreamWriter;

/**
 * Configuration and sampled data of one scope channel.
 * <p>
 * Values of integer sources are read as fixed point numbers normalized by 2^(bits-1), as the
 * trigger level is, unless the channel is in integer mode; then gain and offset are applied.
 */
public class ChannelConfig extends Config {

	private static final long serialVersionUID = 1L;

	/* XML strings */

	private static final String XML_NAME = "Name";
	private static final String XML_COLOR = "Color";
	private static final String XML_LABEL = "Label";
	private static final String XML_UNIT = "Unit";
	private static final String XML_GAIN = "Gain";
	private static final String XML_OFFSET = "Offset";
	private static final String XML_VISIBLE = "Visible";
	private static final String XML_INTEGER = "IntegerMode";

	private String name = "";
	private Color color = Color.BLACK;
	private String label = "";
	private String unit = "";
	private double gain = 1.0;
	private double offset = 0.0;
	private boolean visible = true;
	private boolean integerMode = false;

	/**
	 * Final and read or changed only under the object's lock; the vector methods return new arrays
	 * built from it, in insertion order.
	 */
	private final List<ChannelData> data = new ArrayList<ChannelData>();

	public ChannelConfig() {
	}

	/**
	 * Colour, label, unit and the enable flag are not set, so they keep their field defaults.
	 */
	public ChannelConfig(String name, SourceConfigType source, double gain, double offset) {
		this.name = name;
		this.source = source;
		this.gain = gain;
		this.offset = offset;
	}

	public String getName() {
		return name;
	}

	public Color getColor() {
		return color;
	}

	public void setColor(Color color) {
		this.color = color;
	}

	public String getLabel() {
		return label;
	}

	public void setLabel(String label) {
		// Null becomes "" so getDisplayLabel can call length() without a null check.
		this.label = label == null ? "" : label;
	}

	/** @return the label, else the source text, else "" */
	public String getDisplayLabel() {
		if (label.length() > 0) {
			return label;
		}
		return source != null && source.isConfigured() ? source.toString() : "";
	}

	public String getUnit() {
		return unit;
	}

	public void setUnit(String unit) {
		this.unit = unit == null ? "" : unit;
	}

	public double getGain() {
		return gain;
	}

	public void setGain(double gain) {
		this.gain = gain;
	}

	public double getOffset() {
		return offset;
	}

	public void setOffset(double offset) {
		this.offset = offset;
	}

	public boolean isVisible() {
		return visible;
	}

	public void setVisible(boolean visible) {
		this.visible = visible;
	}

	public boolean isIntegerMode() {
		return integerMode;
	}

	public void setIntegerMode(boolean integerMode) {
		this.integerMode = integerMode;
	}

	/* Data */

	public synchronized void addChannelData(ChannelData sample) {
		data.add(sample);
	}

	public synchronized void clearChannelData() {
		data.clear();
	}

	public synchronized int getVectorSize() {
		return data.size();
	}

	/** @return the time stamps, base sample ticks times ts */
	public synchronized double[] getTimestampVector(double ts) {
		double[] times = new double[data.size()];
		for (int i = 0; i < times.length; i++) {
			// E.g. a timestamp of 250 ticks with ts = 0.0001 gives 0.025.
			times[i] = data.get(i).getTimestamp() * ts;
		}
		return times;
	}

	/** @return the physical values (normalized unless integer mode, then gain and offset) */
	public synchronized double[] getValueVector() {
		ControllerDataType type = getDataType();
		double scale = 1.0;
		// Floating point types, a missing source and integer mode all keep scale 1. E.g. INT16 raw
		// 16384 outside integer mode: 16384 / 32768 = 0.5, then gain 2 and offset 1 give 2.0; in
		// integer mode the same sample gives 32769.
		if (!integerMode && type != null && type.isInteger()) {
			scale = Math.pow(2.0, type.getBitWidth() - 1);
		}
		double[] values = new double[data.size()];
		for (int i = 0; i < values.length; i++) {
			values[i] = data.get(i).getValue() / scale * gain + offset;
		}
		return values;
	}

	/** @return {time [s], values} */
	public synchronized double[][] getDataVector(double ts) {
		// Both vectors are built while this lock is held, so no sample can be added between them
		// and they have equal length.
		return new double[][] { getTimestampVector(ts), getValueVector() };
	}

	/* XML Serialization */

	void writeAttributes(XMLStreamWriter xmlWriter) throws Exception {
		xmlWriter.writeAttribute(XML_NAME, name);
		// Only the RGB bits are written; read back through new Color(int), the colour is opaque.
		xmlWriter.writeAttribute(XML_COLOR, String.valueOf(color.getRGB() & 0xffffff));
		xmlWriter.writeAttribute(XML_LABEL, label);
		xmlWriter.writeAttribute(XML_UNIT, unit);
		xmlWriter.writeAttribute(XML_GAIN, String.valueOf(gain));
		xmlWriter.writeAttribute(XML_OFFSET, String.valueOf(offset));
		xmlWriter.writeAttribute(XML_VISIBLE, String.valueOf(visible));
		xmlWriter.writeAttribute(XML_INTEGER, String.valueOf(integerMode));
	}

	void readAttributes(XMLStreamReader xmlReader) {
		String value = xmlReader.getAttributeValue(null, XML_NAME);
		name = value != null ? value : "";
		value = xmlReader.getAttributeValue(null, XML_COLOR);
		if (value != null) {
			color = new Color(Integer.parseInt(value));
		}
		setLabel(xmlReader.getAttributeValue(null, XML_LABEL));
		setUnit(xmlReader.getAttributeValue(null, XML_UNIT));
		value = xmlReader.getAttributeValue(null, XML_GAIN);
		// A missing attribute restores the default instead of keeping the current value.
		gain = value != null ? Double.parseDouble(value) : 1.0;
		value = xmlReader.getAttributeValue(null, XML_OFFSET);
		offset = value != null ? Double.parseDouble(value) : 0.0;
		// Visible stays true unless the attribute is exactly "false"; integer mode is on only for
		// "true" in any letter case.
		visible = !"false".equals(xmlReader.getAttributeValue(null, XML_VISIBLE));
		integerMode = Boolean.parseBoolean(xmlReader.getAttributeValue(null, XML_INTEGER));
	}

	/** Writes the content of {@code <ChannelConfig>}: attributes and the {@code <Config>} element. */
	@Override
	protected void obj2xml(XMLStreamWriter xmlWriter) throws Exception {
		// Attributes must come before super.obj2xml, which opens the Config child element; after
		// that they can no longer be added to this element.
		writeAttributes(xmlWriter);
		super.obj2xml(xmlWriter);
	}

	/** Reads {@code <ChannelConfig>}; starts on its start tag and ends on its end tag. */
	@Override
	protected void xml2obj(XMLStreamReader xmlReader) throws Exception {
		readAttributes(xmlReader);
		// Moves past the start tag; each Config child is read by the superclass up to its end tag,
		// and the loop stops at the first event that is not a start tag.
		xmlReader.next();
		while (xmlReader.isStartElement()) {
			if (xmlReader.getLocalName().equals("Config")) {
				super.xml2obj(xmlReader);
			}
			xmlReader.next();
		}
	}

}
