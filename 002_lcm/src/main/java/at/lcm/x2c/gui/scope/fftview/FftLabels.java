package at.lcm.x2c.gui.scope.fftview;

import at.lcm.x2c.gui.scope.common.SampleCount;
import at.lcm.x2c.gui.scope.common.ValueFormat;
import at.lcm.x2c.gui.scope.fftview.dsp.Averaging;
import at.lcm.x2c.gui.scope.fftview.dsp.FftWindow;
import at.lcm.x2c.gui.scope.fftview.dsp.SpectrumScale;

/**
 * Textual mapping of the FFT viewer's settings: window function,
 * spectrum scale, averaging, axis labels, and the status line content.
 */
public final class FftLabels {

    /** Label of a frequency axis in Hz. */
    public static final String FREQUENCY_HZ = "Frequency (Hz)";

    /** Label of a frequency axis without a known sample time: cycles per
     *  sample. */
    public static final String FREQUENCY_PER_SAMPLE = "Frequency (cycles/sample)";

    /** Status label of the whole capture. */
    static final String WHOLE_CAPTURE = "All";

    /** Status label of a V1/V2 time gate. */
    static final String GATED = "V1\u2013V2";

    private FftLabels() {
    }

    public static String windowText(FftWindow window) {
        switch (window) {
        case RECT:
            return "Rectangular";
        case HANN:
            return "Hann";
        case FLATTOP:
            return "Flat top";
        // The default branch covers the one remaining window (Blackman-Harris), so a newly added
        // constant would silently get this label.
        default:
            return "Blackman-Harris";
        }
    }

    public static String scaleText(SpectrumScale scale) {
        switch (scale) {
        case PEAK:
            return "Peak";
        case RMS:
            return "RMS";
        case DB:
            return "dB";
        default:
            return "dBc";
        }
    }

    public static String averagingText(Averaging averaging) {
        switch (averaging) {
        case OFF:
            return "Off";
        case AVERAGE:
            return "Average";
        default:
            return "Peak hold";
        }
    }

    /**
     * Y axis label for {@code scale} over a channel's capture unit:
     * {@code Peak (V)}, {@code RMS (V)}, {@code dB(V)}, or {@code dBc}.
     * An empty unit yields a bare {@code Peak}, {@code RMS} or
     * {@code dB}; a null unit yields {@code Amplitude},
     * {@code Amplitude (RMS)} or {@code dB}.
     */
    public static String yAxisLabel(SpectrumScale scale, String unit) {
        switch (scale) {
        case RMS:
            if (unit == null)
                return "Amplitude (RMS)";
            else
                return unit.isEmpty() ? "RMS" : "RMS (" + unit + ")";
        case DB:
            return unit == null || unit.isEmpty() ? "dB" : "dB(" + unit + ")";
        case DBC:
            return "dBc";
        default:
            if (unit == null)
                return "Amplitude";
            else
                return unit.isEmpty() ? "Peak" : "Peak (" + unit + ")";
        }
    }

    /**
     * The x axis label: Hz for a known time axis, cycles per sample
     * otherwise.
     */
    public static String xAxisLabel(boolean timeKnown) {
        return timeKnown ? FREQUENCY_HZ : FREQUENCY_PER_SAMPLE;
    }

    /**
     * The analysis status: the line length N, the resolution, the
     * window function and the range, comma separated.
     */
    public static String status(int n, double df, boolean timeKnown, FftWindow window, String range) {
        // With a known sample time, df is in Hz and gets an SI prefix; otherwise it is a bare
        // fraction of the sample rate.
        String resolution = timeKnown
            ? ValueFormat.formatSiPrefix(df, "Hz")
            : ValueFormat.formatValue(df) + " cycles/sample";

        return "N = " + n
            + ", \u0394f = " + resolution
            + ", " + windowText(window)
            + ", " + range;
    }

    /**
     * Full status-line content: the sample count first, then the
     * analysis status.
     */
    public static String statusLine(int samples, String status) {
        String counter = SampleCount.sampleCountText(samples);

        // An empty status leaves only the sample count, with no trailing comma.
        return status.isEmpty() ? counter : counter + ", " + status;
    }
}
