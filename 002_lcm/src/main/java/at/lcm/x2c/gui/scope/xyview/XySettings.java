package at.lcm.x2c.gui.scope.xyview;

import at.lcm.x2c.gui.scope.XmlAttributes;
import at.lcm.x2c.gui.scope.common.AxisRange;
import at.lcm.x2c.gui.scope.common.ViewChannels;

import java.awt.Color;

import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.XMLStreamWriter;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public final class XySettings {

	private static final Logger logger = LogManager.getLogger();

	/** The root element of the XY section. */
	public static final String XML_ELEMENT = "XyPlot";
	/** The repeated trace child elements. */
	static final String XML_TRACE = "Trace";

	private static final String XML_SOURCE = "Source";
	private static final String XML_EQUAL_SCALING = "EqualScaling";
	private static final String XML_START_END_MARKERS = "StartEndMarkers";
	private static final String XML_DIRECTION_ARROWS = "DirectionArrows";
	private static final String XML_CURSOR = "Cursor";
	private static final String XML_CURSOR_INDEX = "CursorIndex";
	private static final String XML_TWO_CURSORS = "TwoCursors";
	private static final String XML_CURSOR_INDEX_B = "CursorIndexB";
	private static final String XML_X_AXIS = "X";
	private static final String XML_Y_AXIS = "Y";
	private static final String XML_ID = "Id";
	private static final String XML_ENABLED = "Enabled";
	private static final String XML_X = "X";
	private static final String XML_Y = "Y";
	private static final String XML_VISIBLE = "Visible";
	private static final String XML_COLOR = "Color";

	/** Default colours of traces 1-4. */
	public static final Color[] DEFAULT_COLORS = {
			Color.RED,
			Color.GREEN,
			Color.BLUE,
			new Color(0x8A, 0x2B, 0xE2)
	};

	/** The number of traces. */
	public static final int TRACE_COUNT = 4;

	/** Which source supplies the channels; {@code -1} means "any". */
	public int source = -1;
	/** The four fixed trace slots, index 0..3 = T1..T4. */
	public final XyTrace[] traces = new XyTrace[TRACE_COUNT];
	/** Axis range of the X axis. */
	public final AxisRange xAxis = new AxisRange();
	/** Axis range of the Y axis. */
	public final AxisRange yAxis = new AxisRange();
	/** Lock the two axes to equal scale. */
	public boolean equalScaling = false;
	/** Mark every trace's first and last point with a short perpendicular bar.
	 *  See {@link XyTimeCueAnnotation}. */
	public boolean startEndMarkers = true;
	/** Direction arrows — a few small arrow heads along the curve pointing along
	 *  it. Off by default. */
	public boolean directionArrows = false;
	/** Show the cursor on the curve. */
	public boolean cursor = false;
	/** Sample index of the cursor. */
	public int cursorIndex = 0;
	/** Show two cursors. Mutually exclusive with {@link #cursor} when read from
	 *  a config file. */
	public boolean twoCursors = false;
	/** Sample index of the second cursor. */
	public int cursorIndexB = 0;
	/**
	 * Marker value of {@code cursorIndexB} for "B not placed yet". It is
	 * <em>not</em> persisted ({@link #write} clamps with {@code max(0, …)}).
	 */
	public static final int B_NOT_PLACED = -1;

	public XySettings() {
		for (int i = 0; i < traces.length; i++) {
			// Every slot starts disabled with channel -1, the "none" value that isValidOrNone
			// accepts, so an unconfigured trace survives a write and read round trip.
			traces[i] = new XyTrace(false, -1, -1);
			// Relies on DEFAULT_COLORS having at least TRACE_COUNT entries; a shorter array throws
			// here.
			traces[i].color = DEFAULT_COLORS[i];
		}
	}

	private static boolean isValidOrNone(final int channel) {
		return (channel == -1) || ViewChannels.isValidChannel(channel);
	}

	public XySettings copy() {
		final XySettings copy = new XySettings();
		copy.source = source;
		for (int i = 0; i < traces.length; i++) {
			// Traces are copied one by one, so edits to the copy's traces never touch this
			// instance. The Color objects are shared, and Color is immutable.
			copy.traces[i] = traces[i].copy();
		}
		copy.xAxis.copyFrom(xAxis);
		copy.yAxis.copyFrom(yAxis);
		copy.equalScaling = equalScaling;
		copy.startEndMarkers = startEndMarkers;
		copy.directionArrows = directionArrows;
		copy.cursor = cursor;
		copy.cursorIndex = cursorIndex;
		copy.twoCursors = twoCursors;
		copy.cursorIndexB = cursorIndexB;
		return copy;
	}

	/**
	 * Replaces a two-cursor layout by a single cursor: two cursors off, the
	 * single cursor on.
	 */
	public void restrictToCursorlessEdition() {
		// Only acts when two cursors are on; a layout with the single cursor already on or with no
		// cursor stays as it is.
		if (twoCursors) {
			twoCursors = false;
			cursor = true;
		}
	}

	/**
	 * Reads the XY section from an XML reader positioned on
	 * {@code <XyPlot ...>}; the reader ends up on the section's end tag.
	 * Missing attributes keep their defaults.
	 */
	public static XySettings read(final XMLStreamReader xmlReader) throws XMLStreamException {
		final XySettings result = new XySettings();
		result.source = XmlAttributes.intAttribute(xmlReader, XML_SOURCE, -1);
		// Any negative source collapses to -1 ("any"), so -5 in the file reads as -1.
		if (result.source < 0) {
			result.source = -1;
		}
		result.equalScaling = XmlAttributes.booleanAttribute(xmlReader, XML_EQUAL_SCALING, result.equalScaling);
		result.startEndMarkers = XmlAttributes.booleanAttribute(xmlReader, XML_START_END_MARKERS, result.startEndMarkers);
		result.directionArrows = XmlAttributes.booleanAttribute(xmlReader, XML_DIRECTION_ARROWS, result.directionArrows);
		result.cursor = XmlAttributes.booleanAttribute(xmlReader, XML_CURSOR, result.cursor);
		// Negative indices in the file are clamped to 0. This also means a stored -1 can never
		// come back as B_NOT_PLACED.
		result.cursorIndex = Math.max(0, XmlAttributes.intAttribute(xmlReader, XML_CURSOR_INDEX, 0));
		result.twoCursors = XmlAttributes.booleanAttribute(xmlReader, XML_TWO_CURSORS, result.twoCursors);
		result.cursorIndexB = Math.max(0, XmlAttributes.intAttribute(xmlReader, XML_CURSOR_INDEX_B, 0));
		// Two cursors and the single cursor exclude each other; two cursors win.
		if (result.twoCursors) {
			result.cursor = false;
		}
		// The axis ranges read their attributes before the loop below moves the reader, because
		// attributes are only readable while the reader sits on the start tag.
		result.xAxis.read(xmlReader, XML_X_AXIS);
		result.yAxis.read(xmlReader, XML_Y_AXIS);

		// Each child start tag is consumed by skipElement whether or not it was a Trace, so the
		// reader always advances. The loop stops at the XyPlot end tag.
		for (int event = xmlReader.nextTag(); event == XMLStreamConstants.START_ELEMENT; event = xmlReader.nextTag()) {
			if (xmlReader.getLocalName().equals(XML_TRACE)) {
				// readTrace only reads attributes and leaves the reader on the Trace start tag,
				// which is why skipElement follows it unconditionally.
				result.readTrace(xmlReader);
			}
			XmlAttributes.skipElement(xmlReader);
		}
		return result;
	}

	private void readTrace(final XMLStreamReader xmlReader) {
		final int id = XmlAttributes.intAttribute(xmlReader, XML_ID, 0);
		// Trace ids in the file are 1-based, 1 to TRACE_COUNT. An out-of-range id or a missing one
		// (default 0) is logged and ignored, and that slot keeps its defaults.
		if ((id < 1) || (id > TRACE_COUNT)) {
			logger.warn("Invalid XY trace id {} in config file", id);
			return;
		}
		final XyTrace trace = traces[id - 1];
		// Integer.MIN_VALUE as the default fails isValidOrNone, so a missing X or Y attribute
		// disables the trace instead of silently choosing a channel.
		final int xChannel = XmlAttributes.intAttribute(xmlReader, XML_X, Integer.MIN_VALUE);
		final int yChannel = XmlAttributes.intAttribute(xmlReader, XML_Y, Integer.MIN_VALUE);
		if (!isValidOrNone(xChannel) || !isValidOrNone(yChannel)) {
			logger.warn("Invalid channel of XY trace T{} in config file, trace disabled", id);
			// On a bad channel the old channels, visibility and colour are left untouched; only
			// enabled is forced off.
			trace.enabled = false;
			return;
		}
		trace.xChannel = xChannel;
		trace.yChannel = yChannel;
		trace.enabled = XmlAttributes.booleanAttribute(xmlReader, XML_ENABLED, trace.enabled);
		trace.visible = XmlAttributes.booleanAttribute(xmlReader, XML_VISIBLE, trace.visible);
		trace.color = colorAttribute(xmlReader, XML_COLOR, trace.color);
	}

	public void write(final XMLStreamWriter xmlWriter) throws XMLStreamException {
		xmlWriter.writeStartElement(XML_ELEMENT);
		xmlWriter.writeAttribute(XML_SOURCE, Integer.toString(source));
		xmlWriter.writeAttribute(XML_EQUAL_SCALING, Boolean.toString(equalScaling));
		xmlWriter.writeAttribute(XML_START_END_MARKERS, Boolean.toString(startEndMarkers));
		xmlWriter.writeAttribute(XML_DIRECTION_ARROWS, Boolean.toString(directionArrows));
		xmlWriter.writeAttribute(XML_CURSOR, Boolean.toString(cursor));
		xmlWriter.writeAttribute(XML_CURSOR_INDEX, Integer.toString(cursorIndex));
		xmlWriter.writeAttribute(XML_TWO_CURSORS, Boolean.toString(twoCursors));
		// The max(0,…) clamp keeps the B_NOT_PLACED (-1) sentinel out of the file.
		xmlWriter.writeAttribute(XML_CURSOR_INDEX_B, Integer.toString(Math.max(0, cursorIndexB)));
		xAxis.write(xmlWriter, XML_X_AXIS);
		yAxis.write(xmlWriter, XML_Y_AXIS);
		for (int i = 0; i < traces.length; i++) {
			xmlWriter.writeEmptyElement(XML_TRACE);
			xmlWriter.writeAttribute(XML_ID, Integer.toString(i + 1));
			xmlWriter.writeAttribute(XML_ENABLED, Boolean.toString(traces[i].enabled));
			xmlWriter.writeAttribute(XML_X, Integer.toString(traces[i].xChannel));
			xmlWriter.writeAttribute(XML_Y, Integer.toString(traces[i].yChannel));
			xmlWriter.writeAttribute(XML_VISIBLE, Boolean.toString(traces[i].visible));
			// The alpha byte is masked off. For example, RED gives 0xFFFF0000 & 0xFFFFFF =
			// 0xFF0000, written as "#FF0000", which Color.decode reads back as opaque red.
			xmlWriter.writeAttribute(XML_COLOR, String.format("#%06X", traces[i].color.getRGB() & 0xFFFFFF));
		}
		xmlWriter.writeEndElement();
	}

	private static Color colorAttribute(final XMLStreamReader xmlReader, final String name, final Color fallback) {
		final String raw = xmlReader.getAttributeValue(null, name);
		if (raw == null) {
			return fallback;
		}
		try {
			// Color.decode accepts forms such as "#RRGGBB" or "0x…" and throws
			// NumberFormatException for anything else, which falls back to the old colour.
			return Color.decode(raw.trim());
		} catch (final NumberFormatException e) {
			logger.warn("Invalid colour '{}' of {} in config file", raw, name);
			return fallback;
		}
	}

	/** Parameters of one trace: a free choice of X and Y channel. */
	public static final class XyTrace {

		public boolean enabled;
		public int xChannel;
		public int yChannel;
		public boolean visible = true;
		public Color color = Color.GRAY;

		public XyTrace(final boolean enabled, final int xChannel, final int yChannel) {
			this.enabled = enabled;
			this.xChannel = xChannel;
			this.yChannel = yChannel;
		}

		public XyTrace copy() {
			final XyTrace copy = new XyTrace(enabled, xChannel, yChannel);
			copy.visible = visible;
			copy.color = color;
			return copy;
		}
	}
}
