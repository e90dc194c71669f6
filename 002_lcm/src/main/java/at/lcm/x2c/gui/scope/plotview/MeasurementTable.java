package at.lcm.x2c.gui.scope.plotview;

import at.lcm.x2c.scope.Measurement;

import java.awt.Color;
import java.awt.Paint;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

/**
 * Builds the measurement table shown in a {@link CursorLegendBlock}: a range column followed by a
 * column per channel, and a row per shown measurement.
 * <p>
 * A pure function of the channels, the time range and the measurement definitions.
 */
final class MeasurementTable {

	/** Header label of the column showing the whole range. */
	static final String WHOLE_RANGE_LABEL = "All";

	/** Header label of the column showing the cursor range. */
	static final String CURSOR_RANGE_LABEL = "V1\u2013V2";

	/** The period symbol, appended to the whole period count of the signal type cell. */
	static final String PERIOD_SYMBOL = "T";

	/** Color of the row labels. */
	private static final Color ROW_LABEL_COLOR = Color.BLACK;

	/** The channels to measure, each with its own time axis and the values on it. */
	static final class Channel {

		private final String name;
		private final Color color;
		private final String unit;
		private final double[] time;
		private final double[] values;

		Channel(String name, Color color, String unit, double[] time, double[] values) {
			// Null name and unit become empty, and null arrays become empty, so build never has to
			// check them.
			this.name = name != null? name : "";
			this.color = color;
			this.unit = unit != null? unit : "";
			this.time = time != null? time : new double[0];
			this.values = values != null? values : new double[0];
		}
	}

	private final List<String> header;
	private final List<Paint> headerPaints;
	private final List<CursorLegendBlock.Row> rows;

	private MeasurementTable(List<String> header, List<Paint> headerPaints, List<CursorLegendBlock.Row> rows) {
		this.header = header;
		this.headerPaints = headerPaints;
		this.rows = rows;
	}

	/**
	 * Computes the table.
	 *
	 * @param hasTime1Time2 true for the cursor range, false for the whole range
	 * @param time1         one end of the cursor range, only relevant for the cursor range
	 * @param time2         the other end of the cursor range, only relevant for the cursor range
	 */
	static MeasurementTable build(List<Channel> channels, Set<Measurement> measurements, boolean hasTime1Time2, double time1, double time2) {

		// Adds the measurements that the selected ones depend on, so rows needed by others are
		// present.
		Set<Measurement> selected = Measurement.withRequired(measurements);

		// Header: the range column first, then a column per channel.
		List<String> header = new ArrayList<>();
		List<Paint> headerPaints = new ArrayList<>();
		header.add(hasTime1Time2? CURSOR_RANGE_LABEL : WHOLE_RANGE_LABEL);
		// The range column has no color.
		headerPaints.add(null);

		// Index range of every channel for this whole/cursor range.
		List<int[]> indexRanges = new ArrayList<>();
		for (Channel channel : channels) {
			header.add(channel.name);
			headerPaints.add(channel.color);
			if (hasTime1Time2) {
				indexRanges.add(indexRange(channel.time, time1, time2));
			} else {
				// Null marks a channel without samples; all of its cells become NaN.
				indexRanges.add(channel.values.length == 0? null : new int[] {0, channel.values.length - 1});
			}
		}

		// Whole periods per channel, computed once and used by all rows.
		int[] wholePeriods = new int[channels.size()];
		for (int i = 0; i < channels.size(); i++) {
			int[] range = indexRanges.get(i);
			// The whole period count is worked out once per channel here rather than once per row.
			wholePeriods[i] = (range == null? 0 : Measurement.getWholePeriods(channels.get(i).time, channels.get(i).values, range[0], range[1]));
		}

		// Rows in the order of the measurement definitions.
		List<CursorLegendBlock.Row> rows = new ArrayList<>();
		for (Measurement measurement : Measurement.values()) {
			if (!selected.contains(measurement)) {
				continue;
			}

			List<String> cells = new ArrayList<>();
			List<Boolean> italics = new ArrayList<>();
			List<String> toolTips = new ArrayList<>();
			for (int i = 0; i < channels.size(); i++) {
				Channel channel = channels.get(i);
				int[] range = indexRanges.get(i);
				// A channel with no samples in the range gets NaN in every row.
				double value = (range == null? Double.NaN : measurement.compute(channel.time, channel.values, range[0], range[1]));

				String text = measurement.getText(value);
				// Text the measurement supplies for a value takes precedence over numeric
				// formatting.
				String cell = (text != null? text : formatValue(measurement, value, measurement.getUnit(channel.unit)));
				boolean italic = false;
				String toolTip = null;
				if (!Double.isNaN(value)) {
					if (measurement == Measurement.SIGNAL_TYPE) {
						// The signal type, annotated with the whole period count.
						if (wholePeriods[i] > 0) {
							cell += " (" + wholePeriods[i] + " " + PERIOD_SYMBOL + ")";
						}
						// The value of this row is the ordinal of the SignalType, cast back to an
						// index.
						toolTip = getTypeToolTip(Measurement.SignalType.values()[(int) value], wholePeriods[i]);
					} else if (measurement.usesWholePeriods()) {
						// Values computed over whole periods are shown in italics.
						italic = (wholePeriods[i] > 0);
						toolTip = measurement.getLabel() + " " + getSpanText(wholePeriods[i]);
					}
				}

				cells.add(cell);
				italics.add(italic);
				toolTips.add(toolTip);
			}

			rows.add(new CursorLegendBlock.Row(measurement.getLabel(), ROW_LABEL_COLOR, cells, italics, toolTips));
		}

		return new MeasurementTable(header, headerPaints, rows);
	}

	/** Formats a value for a cell with the appropriate SI prefixes and rounding. */
	static String formatValue(Measurement measurement, double value, String unit) {
		switch (measurement) {
		case FREQUENCY:
		case PERIOD:
			return PlotViewPane.formatSiPrefix(value, unit);
		case DUTY_CYCLE:
			return PlotViewPane.formatPercent(value);
		default:
			return PlotViewPane.formatEngineering(value, unit);
		}
	}

	/** "over the whole range" or "over N whole periods". */
	static String getSpanText(int wholePeriods) {
		// Zero or a negative count reads as the whole range.
		if (wholePeriods <= 0) {
			return "over the whole range";
		} else {
			return "over " + wholePeriods + (wholePeriods == 1? " whole period" : " whole periods");
		}
	}

	/** The tool-tip explaining a signal type value. */
	static String getTypeToolTip(Measurement.SignalType type, int wholePeriods) {
		String what = "Mean, RMS and Std Dev " + getSpanText(wholePeriods);
		switch (type) {
		case DC:
			return "Constant signal: " + what + ", no Freq, Period and Duty";
		case PERIODIC:
			return "Periodic signal, " + PERIOD_SYMBOL + " = period: " + what;
		default:
			return "Neither constant nor periodic: " + what + ", no Freq, Period and Duty";
		}
	}

	/**
	 * The index range of the samples that fall into [time1, time2], both inclusive, with time1 and
	 * time2 swapped if needed. Null if no sample falls into the range.
	 */
	static int[] indexRange(double[] time, double time1, double time2) {
		double start = Math.min(time1, time2);
		double end = Math.max(time1, time2);

		// Lowest index with time >= start, highest index with time <= end.
		int lo = 0, hi = time.length;
		while (lo < hi) {
			int mid = (lo + hi) >>> 1;
			if (time[mid] < start) {
				lo = mid + 1;
			} else {
				hi = mid;
			}
		}
		int first = lo;

		lo = 0;
		hi = time.length;
		// Upper bound: the first index whose time exceeds end; one less is the last index inside.
		while (lo < hi) {
			int mid = (lo + hi) >>> 1;
			if (time[mid] <= end) {
				lo = mid + 1;
			} else {
				hi = mid;
			}
		}
		int last = lo - 1;

		// Null when the range lies between two samples or outside all of them, and also for an
		// empty array.
		return (first <= last? new int[] {first, last} : null);
	}

	List<String> getHeader() {
		return Collections.unmodifiableList(header);
	}

	List<Paint> getHeaderPaints() {
		return Collections.unmodifiableList(headerPaints);
	}

	List<CursorLegendBlock.Row> getRows() {
		return Collections.unmodifiableList(rows);
	}
}
