package at.lcm.x2c.gui.scope.common;

import at.lcm.x2c.scope.Measurement;

import java.awt.Color;
import java.awt.Paint;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

/**
 * Builds the measurement readout table: one column per channel and one row per shown
 * measurement, each computed over either the V1-V2 cursor range or the whole signal.
 */
public final class MeasurementTable {
    /** Column naming the V1-V2 cursor range in the table. */
    static final String CURSOR_RANGE_LABEL = "V1\u2013V2";
    /** Column naming the whole signal, used instead of {@link #CURSOR_RANGE_LABEL} without a cursor range. */
    static final String WHOLE_RANGE_LABEL = "All";

    /** Symbol for the period in the signal-type cell and tooltip. */
    static final String PERIOD_SYMBOL = "T";

    /** Row labels use the default color. */
    private static final Color ROW_LABEL_COLOR = null;

    /** One channel's samples with its name, color and unit. */
    public static final class Channel {
        private final String name;
        private final Color color;
        private final String unit;
        private final double[] time;
        private final double[] values;

        public Channel(String name, Color color, String unit, double[] time, double[] values) {
            this.name = name == null ? "" : name;
            this.color = color;
            this.unit = unit == null ? "" : unit;
            this.time = time == null ? new double[0] : time;
            this.values = values == null ? new double[0] : values;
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
     * @param measurements the measurements to show
     * @param cursorRange true to measure between t1 and t2, false for the whole signal
     * @param t1 cursor 1 position on the time axis
     * @param t2 cursor 2 position on the time axis
     */
    public static MeasurementTable build(List<Channel> channels, Set<Measurement> measurements, boolean cursorRange, double t1, double t2) {
        // The shown set is widened by withRequired, since some rows may depend on others being
        // measured too.
        Set<Measurement> requested = Measurement.withRequired(measurements);

        List<String> header = new ArrayList<String>();
        List<Paint> headerPaints = new ArrayList<Paint>();
        header.add(cursorRange ? CURSOR_RANGE_LABEL : WHOLE_RANGE_LABEL);
        // The corner cell has no paint, so it uses the default color.
        headerPaints.add(null);
        // Inclusive sample range per channel, shared by every row; null when there are no samples.
        List<int[]> ranges = new ArrayList<int[]>();
        for (Channel channel : channels) {
            header.add(channel.name);
            headerPaints.add(channel.color);
            if (cursorRange) {
                // Cursor mode goes by time, so channels with different sample times can cover
                // different index ranges for the same t1 and t2.
                ranges.add(indexRange(channel.time, t1, t2));
                continue;
            }
            // Whole signal: every sample, or none for an empty channel.
            ranges.add(channel.values.length == 0 ? null : new int[] {0, channel.values.length - 1});
        }
        // Whole periods within each channel's range, 0 when there is none.
        int[] wholePeriods = new int[channels.size()];
        for (int i = 0; i < channels.size(); i++) {
            int[] range = ranges.get(i);
            wholePeriods[i] = range == null ? 0
                    : Measurement.getWholePeriods(channels.get(i).time, channels.get(i).values, range[0], range[1]);
        }

        List<CursorLegendBlock.Row> rows = new ArrayList<CursorLegendBlock.Row>();
        for (Measurement measurement : Measurement.values()) {
            if (!requested.contains(measurement)) continue;
            List<String> cells = new ArrayList<String>();
            List<Boolean> italics = new ArrayList<Boolean>();
            List<String> toolTips = new ArrayList<String>();
            for (int i = 0; i < channels.size(); i++) {
                Channel channel = channels.get(i);
                int[] range = ranges.get(i);
                // A channel with no samples in range gets NaN, which also skips the period suffix
                // and the tooltip below.
                double value = range == null ? Double.NaN
                        : measurement.compute(channel.time, channel.values, range[0], range[1]);
                // A measurement with a text form shows it as is; the rest are formatted with their unit.
                String text = measurement.getText(value);
                String cell = text != null ? text
                        : formatValue(measurement, value, measurement.getUnit(channel.unit));
                boolean italic = false;
                String toolTip = null;
                if (!Double.isNaN(value)) {
                    if (measurement == Measurement.SIGNAL_TYPE) {
                        // Append the number of whole periods measured.
                        if (wholePeriods[i] > 0) {
                            cell += " (" + wholePeriods[i] + " " + PERIOD_SYMBOL + ")";
                        }
                        toolTip = getTypeToolTip(
                                Measurement.SignalType.values()[(int) value], wholePeriods[i]);
                    } else if (measurement.usesWholePeriods()) {
                        // Italics mark a value computed over whole periods rather than the full
                        // range.
                        italic = wholePeriods[i] > 0;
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

    /**
     * Frequency and period take an SI prefix, duty cycle is a percentage, the rest are shown
     * with their unit.
     */
    static String formatValue(Measurement measurement, double value, String unit) {
        switch (measurement) {
            case FREQUENCY:
            case PERIOD:
                return ValueFormat.formatSiPrefix(value, unit);
            case DUTY_CYCLE:
                return ValueFormat.formatPercent(value);
            default:
                return ValueFormat.formatWithUnit(value, unit);
        }
    }

    /** Phrasing of the measured span, used in the row tooltips. */
    static String getSpanText(int wholePeriods) {
        if (wholePeriods <= 0) return "over the whole range";
        return "over " + wholePeriods + (wholePeriods == 1 ? " whole period" : " whole periods");
    }

    /** Tooltip explaining the signal-type cell. */
    static String getTypeToolTip(Measurement.SignalType type, int wholePeriods) {
        String span = "Mean, RMS and Std Dev " + getSpanText(wholePeriods);
        switch (type) {
            case DC: return "Constant signal: " + span + ", no Freq, Period and Duty";
            case PERIODIC: return "Periodic signal, " + PERIOD_SYMBOL + " = period: " + span;
            default: return "Neither constant nor periodic: " + span + ", no Freq, Period and Duty";
        }
    }

    /**
     * Sample index range a [t1, t2] selection covers, endpoints included, empty reported as
     * null. Binary search, the time axis being sorted ascending.
     */
    public static int[] indexRange(double[] time, double t1, double t2) {
        // The cursors may be given in either order.
        double lower = Math.min(t1, t2);
        double upper = Math.max(t1, t2);
        int i0 = 0;
        int i1 = time.length;
        while (i0 < i1) {
            int m = (i0 + i1) >>> 1;
            // Lower bound: the first index whose time is at or above lower.
            if (time[m] < lower) i0 = m + 1;
            else i1 = m;
        }
        int from = i0;
        i0 = 0;
        i1 = time.length;
        while (i0 < i1) {
            int m = (i0 + i1) >>> 1;
            // Upper bound: the first index whose time is above upper; the one before it is the
            // last sample included.
            if (time[m] <= upper) i0 = m + 1;
            else i1 = m;
        }
        int to = i0 - 1;
        // Example: time {0,1,2,3} with t1 = 0.5 and t2 = 2 gives {1, 2}; a window that falls
        // between two samples gives null.
        return from <= to ? new int[] {from, to} : null;
    }

    public List<String> getHeader() {
        return Collections.unmodifiableList(header);
    }

    public List<Paint> getHeaderPaints() {
        return Collections.unmodifiableList(headerPaints);
    }

    public List<CursorLegendBlock.Row> getRows() {
        return Collections.unmodifiableList(rows);
    }
}
