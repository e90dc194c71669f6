package at.lcm.x2c.gui.scope.fftview;

import at.lcm.x2c.gui.scope.common.MeasurementTable;

/**
 * The measurement gate of the FFT view: {@link #ALL the whole capture}
 * or a time span (in ms) between the two time cursors V1/V2.
 */
public final class FftGate {

    /** The gate over the whole capture. */
    public static final FftGate ALL = new FftGate(false, 0, 0);

    private final boolean gated;
    private final double from;
    private final double to;

    private FftGate(boolean gated, double from, double to) {
        this.gated = gated;
        this.from = from;
        this.to = to;
    }

    /** A gate over the {@code [min(t1,t2), max(t1,t2)]} time span. */
    public static FftGate between(double t1, double t2) {
        return new FftGate(true, Math.min(t1, t2), Math.max(t1, t2));
    }

    /** Whether the gate spans the whole capture. */
    public boolean isAll() {
        return !gated;
    }

    /**
     * The raw-sample index span this gate selects inside a capture:
     * {@code [0, n-1]} for {@link #ALL}, otherwise the span of samples
     * whose timestamp in ms lies between the two cursors; {@code null}
     * for an empty capture.
     *
     * @param rawStamps  the capture's x axis in raw channel x units
     * @param sampleTime the channel's seconds-per-x scale
     */
    public int[] indexRange(double[] rawStamps, double sampleTime) {
        if (rawStamps.length == 0)
            return null;
        else if (!gated)
            return new int[] { 0, rawStamps.length - 1 };
        else {
            double[] times = new double[rawStamps.length];

            for (int i = 0; i < times.length; i++)
                times[i] = rawStamps[i] * sampleTime * 1000.0;
            return MeasurementTable.indexRange(times, from, to);
        }
    }

    /** The status line label: "All" or "V1–V2". */
    public String label() {
        return gated ? FftLabels.GATED : FftLabels.WHOLE_CAPTURE;
    }

    @Override
    public boolean equals(Object other) {
        if (!(other instanceof FftGate))
            return false;
        else {
            FftGate gate = (FftGate) other;

            return gated == gate.gated
                && Double.compare(from, gate.from) == 0
                && Double.compare(to, gate.to) == 0;
        }
    }

    @Override
    public int hashCode() {
        // Mixes both bounds into one long, then folds it to an int; this agrees with equals, which
        // compares the bounds bitwise through Double.compare.
        long bits = Double.doubleToLongBits(from) ^ 31 * Double.doubleToLongBits(to);

        return (gated ? 1 : 0) + 31 * (int) (bits ^ (bits >>> 32));
    }

    @Override
    public String toString() {
        return gated ? FftLabels.GATED + " " + from + " ... " + to + " ms" : FftLabels.WHOLE_CAPTURE;
    }
}
