package at.lcm.x2c.gui.scope.fftview.dsp;

/**
 * Sample checks of the FFT view: a variable timestep, non-finite samples or too short
 * a capture make the spectrum meaningless.
 */
public final class SampleCheck {

    /** Minimum number of samples for a spectrum. */
    public static final int MIN_SAMPLES = 16;

    /** Timestamps are counted by a 16-bit counter that wraps at this value. */
    public static final double COUNTER_WRAP = 65536.0;

    private SampleCheck() {
    }

    /**
     * Timestamp step in raw counter units if the given timestamps have a constant,
     * positive step and span at least two samples, NaN otherwise.
     */
    public static double step(double[] rawStamps) {
        if (rawStamps.length < 2) {
            return Double.NaN;
        }
        // A backwards difference is read as a single counter wrap: a step from 65530 to 4 gives
        // 10.
        double step = unwrapped(rawStamps[1] - rawStamps[0]);
        // Zero, negative or NaN steps are rejected here; NaN fails the later comparison as well.
        if (step <= 0) {
            return Double.NaN;
        }
        for (int i = 2; i < rawStamps.length; i++) {
            // Exact equality is required, so any jitter at all in the stamps marks the timestep as
            // variable.
            if (unwrapped(rawStamps[i] - rawStamps[i - 1]) != step) {
                return Double.NaN;
            }
        }
        return step;
    }

    /** A NaN or Infinite sample would poison the whole spectrum. */
    public static boolean isFinite(double[] samples) {
        for (double sample : samples) {
            if (Double.isNaN(sample) || Double.isInfinite(sample)) {
                return false;
            }
        }
        return true;
    }

    public static boolean isLongEnough(int samples) {
        return samples >= MIN_SAMPLES;
    }

    /** Consecutive timestamps are deltas of a 16-bit counter modulo 65536. */
    private static double unwrapped(double difference) {
        return difference < 0 ? difference + COUNTER_WRAP : difference;
    }
}
