package at.lcm.x2c.gui.scope.fftview;

import at.lcm.x2c.gui.scope.common.CursorLegendBlock;
import at.lcm.x2c.gui.scope.common.ValueFormat;
import at.lcm.x2c.gui.scope.fftview.dsp.SpectrumScale;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Content of the spectrum cursors: the text of the marker balloons
 * (one picked trace: channel, amplitude, frequency) and the rows of the
 * cursor readout tables { V1, V2, Δ } and { H1, H2, Δ }. Frequencies
 * carry the Hz unit only for a {@link FftTraceData#isTimeKnown() timed}
 * capture.
 */
final class FftCursorReadout {

    /** Column header of the vertical table: { "", V1, V2, Δ }. */
    static final List<String> VERTICAL_HEADER
        = Collections.unmodifiableList(Arrays.asList("", "V1", "V2", "\u0394"));
    /** Column header of the horizontal table: { "", H1, H2, Δ }. */
    static final List<String> HORIZONTAL_HEADER
        = Collections.unmodifiableList(Arrays.asList("", "H1", "H2", "\u0394"));

    /** Frequency row of the vertical table. */
    static final String FREQUENCY_ROW = "f";

    /** The single value row of the horizontal table. */
    static final String LEVEL_ROW = "y";

    private FftCursorReadout() {
    }

    // ######################################################################
    // Shared geometry and units
    // ######################################################################

    /**
     * Bin of the capture nearest at {@code frequency}, clamped to the
     * captured frequency axis; -1 for an empty capture.
     */
    static int binOf(FftTraceData.Trace trace, double frequency) {
        if (trace.sampleCount == 0 || trace.frequencies.length == 0)
            return -1;
        long bin = Math.round(frequency / trace.df());
        return (int) Math.max(0, Math.min(trace.frequencies.length - 1, bin));
    }

    /** The value (y) axis unit for {@code scale}, given a channel's
     *  capture {@code unit}; empty when unknown. */
    static String valueUnit(SpectrumScale scale, String unit) {
        if (scale == SpectrumScale.DB)
            return "dB";
        if (scale == SpectrumScale.DBC)
            return "dBc";
        return unit == null ? "" : unit;
    }

    /** Unit of a cursor difference: dB − dB = dB, dBc − dBc = dB,
     *  anything else keeps the axis unit. */
    static String differenceUnit(String unit) {
        return "dBc".equals(unit) ? "dB" : unit;
    }

    /** The frequency cells include Hz only for time-axis captures. */
    static String frequencyUnit(boolean timeKnown) {
        return timeKnown ? "Hz" : "";
    }

    // ######################################################################
    // Readout tables
    // ######################################################################

    /**
     * Rows for the vertical table: the frequency row first, then one row
     * per trace. {@code shown[k]} is the drawn (axis-scaled) series for
     * channel k; a null series, or a cursor outside it, yields em dashes
     * throughout its row.
     */
    static List<CursorLegendBlock.Row> verticalRows(FftTraceData drawn, double[][] shown,
        double f1, double f2,
        SpectrumScale scale) {
        List<CursorLegendBlock.Row> rows = new ArrayList<>();
        String frequencyUnit = frequencyUnit(drawn.isTimeKnown());

        // The frequency row goes first and always shows all three cells, even when no trace has
        // values.
        rows.add(new CursorLegendBlock.Row(FREQUENCY_ROW, null,
            Arrays.asList(FftTableContent.frequencyText(f1, frequencyUnit),
                FftTableContent.frequencyText(f2, frequencyUnit),
                FftTableContent.frequencyText(f2 - f1, frequencyUnit))));
        for (FftTraceData.Trace trace : drawn.getTraces()) {
            double[] values = shown[trace.index];
            int k1 = binOf(trace, f1);
            int k2 = binOf(trace, f2);
            List<String> cells;

            // The bins come from the trace's frequency axis while the values come from the shown
            // series, so both indices are checked against the series length as well.
            if (values == null || k1 < 0 || k2 < 0 || k1 >= values.length || k2 >= values.length)
                cells = Collections.nCopies(3, "\u2014");
            else
                cells = cells(values[k1], values[k2], valueUnit(scale, trace.unit));
            rows.add(new CursorLegendBlock.Row(trace.channelName, trace.color, cells));
        }
        return rows;
    }

    /** Rows for the horizontal table: one row, the drawn (axis-scaled)
     *  levels at the H cursors. */
    static List<CursorLegendBlock.Row> horizontalRows(double h1, double h2, String unit) {
        return Collections.singletonList(new CursorLegendBlock.Row(LEVEL_ROW, null, cells(h1, h2, unit)));
    }

    /**
     * Column width template for a whole cursor table, reserving the
     * longest unit among the frequency and value units.
     */
    static String cellTemplate(FftTraceData drawn, SpectrumScale scale) {
        String longest = frequencyUnit(drawn.isTimeKnown());

        for (FftTraceData.Trace trace : drawn.getTraces()) {
            String unit = valueUnit(scale, trace.unit);
            longest = unit.length() > longest.length() ? unit : longest;
        }
        // Also counts the scale's own unit (dB or dBc), so the column width does not depend on
        // which channel units happen to be present.
        longest = valueUnit(scale, "").length() > longest.length() ? valueUnit(scale, "") : longest;
        return CursorLegendBlock.cellTemplate(longest);

    }

    // ######################################################################
    // Balloon text
    // ######################################################################

    /**
     * The body of one marker balloon: a channel line (appending the
     * label as {@code Channel: Label}), the amplitude in the value axis
     * scale, and the frequency (in Hz for time-axis captures, without a
     * unit otherwise).
     */
    static List<String> markerLines(FftTraceData.Trace trace, double value, double frequency,
        SpectrumScale scale, boolean timeKnown) {
        List<String> lines = new ArrayList<>(3);
        boolean labelled = trace.label != null && trace.label.length() > 0;
        lines.add(labelled ? trace.channelName + ": " + trace.label : trace.channelName);
        lines.add(amplitudeText(trace, value, scale));
        lines.add(frequencyLine(frequency, timeKnown));
        return lines;
    }

    /** Amplitude value with its value axis unit (dB/dBc scales replace
     *  the channel unit). */
    static String amplitudeText(FftTraceData.Trace trace, double value, SpectrumScale scale) {
        return valueText(value, valueUnit(scale, trace.unit));
    }

    /** Frequency in Hz for a time-axis capture, without a unit
     *  otherwise. */
    static String frequencyLine(double frequency, boolean timeKnown) {
        return "f = " + FftTableContent.frequencyText(frequency, frequencyUnit(timeKnown));
    }

    /**
     * Decibel values get their own formatter; every other unit goes through the SI-prefixed value
     * format.
     */
    private static String valueText(double value, String unit) {
        if ("dB".equals(unit) || "dBc".equals(unit))
            return FftTableContent.decibelText(value, unit);
        return ValueFormat.formatWithUnit(value, unit);
    }

    /** The { c1, c2, Δ } cells of one row. */
    private static List<String> cells(double a, double b, String unit) {
        return Arrays.asList(valueText(a, unit),
            valueText(b, unit),
            valueText(b - a, differenceUnit(unit)));
    }
}
