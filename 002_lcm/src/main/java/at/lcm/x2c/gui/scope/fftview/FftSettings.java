package at.lcm.x2c.gui.scope.fftview;

import at.lcm.x2c.gui.scope.XmlAttributes;
import at.lcm.x2c.gui.scope.common.AxisRange;
import at.lcm.x2c.gui.scope.fftview.dsp.Averaging;
import at.lcm.x2c.gui.scope.fftview.dsp.FftWindow;
import at.lcm.x2c.gui.scope.fftview.dsp.SpectrumScale;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.XMLStreamWriter;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/** FFT display settings: channel visibility, axes, and analysis options. */
public final class FftSettings {

	private static final Logger logger = LogManager.getLogger();

	public static final String XML_ELEMENT = "FftPlot";

	private static final String XML_SOURCE = "Source";
	private static final String XML_X_LOG = "XLog";
	private static final String XML_Y_SCALE = "YScale";
	private static final String XML_X_AXIS = "X";
	private static final String XML_Y_AXIS = "Y";
	private static final String XML_WINDOW = "Window";
	private static final String XML_AVERAGING = "Averaging";
	private static final String XML_AVERAGE_COUNT = "AverageCount";
	private static final String XML_DC_REMOVAL = "DcRemoval";
	private static final String XML_TABLE = "Table";
	private static final String XML_TABLE_MODE = "TableMode";
	private static final String XML_TABLE_SPECTRUM = "TableSpectrum";
	private static final String XML_TABLE_ROWS = "TableRows";
	private static final String XML_HIDDEN_CHANNELS = "HiddenChannels";

	/** Measurement-table content, chosen in the table pane. */
	public enum TableMode {

		/** Fundamental plus its integer multiples of the measured trace. */
		HARMONICS,

		/** The most prominent peaks of a spectrum. */
		PEAKS
	}

	/** Number of acquisition channels. */
	public static final int CHANNEL_COUNT = 12;

	/** Default number of averaged spectra. */
	public static final int DEFAULT_AVERAGE_COUNT = 8;

	/** Largest average count accepted. */
	public static final int MAX_AVERAGE_COUNT = 100;

	/** Default number of rows the measurement table lists. */
	public static final int DEFAULT_TABLE_ROWS = 10;

	/** Fewest rows the measurement table lists. */
	public static final int MIN_TABLE_ROWS = 2;

	/** Most rows the measurement table lists. */
	public static final int MAX_TABLE_ROWS = 20;

	/** Source index; -1 when unset. */
	public int source = -1;

	/** Channels the user hid from the plot. */
	public final boolean[] hiddenChannels = new boolean[CHANNEL_COUNT];

	/** Whether the frequency axis is shown logarithmically. */
	public boolean xLog = false;

	/** Frequency-axis limits. */
	public final AxisRange xAxis = new AxisRange();

	/** Amplitude-axis limits. */
	public final AxisRange yAxis = new AxisRange();

	/** Spectrum scale of the amplitude axis. */
	public SpectrumScale yScale = SpectrumScale.DB;

	public FftWindow window = FftWindow.HANN;

	public Averaging averaging = Averaging.OFF;

	/** Number of averaged spectra. */
	public int averageCount = DEFAULT_AVERAGE_COUNT;

	public boolean dcRemoval = true;

	/** Whether the measurement table is shown under the plot. */
	public boolean table = false;

	/** What the measurement table lists. */
	public TableMode tableMode = TableMode.HARMONICS;

	/** Index of the spectrum the measurement table analyzes. */
	public int tableSpectrum = 0;

	/** How many rows the measurement table lists. */
	public int tableRows = DEFAULT_TABLE_ROWS;

	/** Confines an average size to the supported range. */
	public static int clampAverageCount(int averageCount) {
		// The lower bound of 1 keeps averaging meaningful for zero or negative input; e.g. -3
		// gives 1.
		return Math.max(1, Math.min(MAX_AVERAGE_COUNT, averageCount));
	}

	/** Confines a table row count to the supported range. */
	public static int clampTableRows(int tableRows) {
		// For example 1 becomes 2 and 50 becomes 20.
		return Math.max(MIN_TABLE_ROWS, Math.min(MAX_TABLE_ROWS, tableRows));
	}

	/**
	 * Returns an independent instance: the hidden flags and both axis ranges are copied into the
	 * new object's own storage rather than shared.
	 */
	public FftSettings copy() {
		FftSettings copy = new FftSettings();
		copy.source = this.source;
		System.arraycopy(hiddenChannels, 0, copy.hiddenChannels, 0, CHANNEL_COUNT);
		copy.xLog = this.xLog;
		copy.xAxis.copyFrom(xAxis);
		copy.yAxis.copyFrom(yAxis);
		copy.yScale = this.yScale;
		copy.window = this.window;
		copy.averaging = this.averaging;
		copy.averageCount = this.averageCount;
		copy.dcRemoval = this.dcRemoval;
		copy.table = this.table;
		copy.tableMode = this.tableMode;
		copy.tableSpectrum = this.tableSpectrum;
		copy.tableRows = this.tableRows;
		return copy;
	}

	/** Reads the settings back from a previously written element. */
	public static FftSettings read(XMLStreamReader reader) throws XMLStreamException {
		FftSettings s = new FftSettings();

		// A negative stored source, such as -5, is normalized to -1 so "unset" has a single value.
		s.source = XmlAttributes.intAttribute(reader, XML_SOURCE, -1);
		if (s.source < 0) {
			s.source = -1;
		}

		s.xLog = XmlAttributes.booleanAttribute(reader, XML_X_LOG, s.xLog);

		s.yScale = XmlAttributes.enumAttribute(reader, XML_Y_SCALE, SpectrumScale.class, s.yScale);

		s.window = XmlAttributes.enumAttribute(reader, XML_WINDOW, FftWindow.class, s.window);

		s.averaging = XmlAttributes.enumAttribute(reader, XML_AVERAGING, Averaging.class, s.averaging);
		// Out-of-range counts from the file are clamped, e.g. 0 becomes 1 and 250 becomes 100.
		s.averageCount = clampAverageCount(
				XmlAttributes.intAttribute(reader, XML_AVERAGE_COUNT, s.averageCount));

		s.dcRemoval = XmlAttributes.booleanAttribute(reader, XML_DC_REMOVAL, s.dcRemoval);

		s.table = XmlAttributes.booleanAttribute(reader, XML_TABLE, s.table);
		s.tableMode = XmlAttributes.enumAttribute(reader, XML_TABLE_MODE, TableMode.class, s.tableMode);
		// The table spectrum is confined to 0..11, matching the twelve channel indices; a stored
		// 15 reads back as 11.
		s.tableSpectrum = Math.max(0,
				Math.min(11,
						XmlAttributes.intAttribute(reader, XML_TABLE_SPECTRUM, s.tableSpectrum)));
		s.tableRows = clampTableRows(XmlAttributes.intAttribute(reader,
				XML_TABLE_ROWS, s.tableRows));

		// Only flags named in the attribute are set; every other channel stays visible as on a
		// fresh instance.
		readHiddenChannels(reader, s.hiddenChannels);

		s.xAxis.read(reader, XML_X_AXIS);
		s.yAxis.read(reader, XML_Y_AXIS);

		// Unknown child elements are skipped so the reader ends on this element's end tag whatever
		// newer content it holds.
		for (int event = reader.nextTag();
				event == XMLStreamReader.START_ELEMENT;
				event = reader.nextTag()) {
			XmlAttributes.skipElement(reader);
		}
		return s;
	}

	private static void readHiddenChannels(XMLStreamReader reader, boolean[] hidden) {
		String value = reader.getAttributeValue(null, XML_HIDDEN_CHANNELS);
		if (value == null) {
			return;
		}
		// Empty tokens such as those from "1,,3" or a trailing comma are ignored; duplicates set
		// the same flag again.
		for (String token : value.split(",")) {
			String trimmed = token.trim();
			if (trimmed.length() == 0) {
				continue;
			}
			try {
				int channel = Integer.parseInt(trimmed);
				// Numbers outside 0..11 fall through to the warning, just like text that does not
				// parse.
				if (channel >= 0 && channel < CHANNEL_COUNT) {
					hidden[channel] = true;
					continue;
				}
			}
			catch (NumberFormatException ex) {
				// log below
			}
			logger.warn("Invalid channel '{}' of {} in config file", trimmed, XML_HIDDEN_CHANNELS);
		}
	}

	/** Writes the settings as a single element. */
	public void write(XMLStreamWriter writer) throws XMLStreamException {
		// Attribute names here must match those the reader looks up; the reader does not depend on
		// attribute order.
		writer.writeStartElement(XML_ELEMENT);

		writer.writeAttribute(XML_SOURCE, Integer.toString(source));
		writer.writeAttribute(XML_X_LOG, Boolean.toString(xLog));
		xAxis.write(writer, XML_X_AXIS);
		writer.writeAttribute(XML_Y_SCALE, yScale.name());
		yAxis.write(writer, XML_Y_AXIS);
		writer.writeAttribute(XML_WINDOW, window.name());
		writer.writeAttribute(XML_AVERAGING, averaging.name());
		writer.writeAttribute(XML_AVERAGE_COUNT, Integer.toString(averageCount));
		writer.writeAttribute(XML_DC_REMOVAL, Boolean.toString(dcRemoval));
		writer.writeAttribute(XML_TABLE, Boolean.toString(table));
		writer.writeAttribute(XML_TABLE_MODE, tableMode.name());
		writer.writeAttribute(XML_TABLE_SPECTRUM, Integer.toString(tableSpectrum));
		writer.writeAttribute(XML_TABLE_ROWS, Integer.toString(tableRows));

		// Indices are written ascending and comma separated, e.g. channels 0 and 3 give "0,3",
		// which the reader splits back on commas.
		StringBuilder hidden = new StringBuilder();
		for (int i = 0; i < CHANNEL_COUNT; i++) {
			if (hiddenChannels[i]) {
				hidden.append(hidden.length() == 0 ? "" : ",").append(i);
			}
		}
		// The attribute is left out when no channel is hidden, which the reader treats as all
		// visible.
		if (hidden.length() > 0) {
			writer.writeAttribute(XML_HIDDEN_CHANNELS, hidden.toString());
		}

		writer.writeEndElement();
	}
}
