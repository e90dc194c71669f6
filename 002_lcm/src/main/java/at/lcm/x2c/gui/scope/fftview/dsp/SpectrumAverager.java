package at.lcm.x2c.gui.scope.fftview.dsp;

import java.util.LinkedList;

/**
 * Averages consecutive peak (zero-to-peak) amplitude spectra in the power domain, so that
 * phase differences between captures do not cancel components, or holds the maximum per bin.
 */
public final class SpectrumAverager {

    private final Averaging mode;
    private final int count;
    /** Powers of the captures to average; most recent first. AVERAGE mode. */
    private final LinkedList<double[]> powers = new LinkedList<double[]>();
    private double[] maxPower;
    private int held;

    /** @param count number of spectra a running average covers, at least 1 */
    public SpectrumAverager(Averaging mode, int count) {
        this.mode = mode;
        // Counts below 1 are raised to 1, so AVERAGE mode then shows only the latest capture.
        this.count = Math.max(1, count);
    }

    /**
     * Feeds one capture's peak spectrum and returns the displayed spectrum; with
     * {@link Averaging#OFF} that is a copy of the spectrum itself. A spectrum of a
     * different length starts afresh.
     */
    public double[] add(double[] peak) {
        if (mode == Averaging.OFF) {
            return peak.clone();
        }
        // binCount is -1 while empty, which also makes the first spectrum call reset(), an effect
        // that does nothing.
        if (binCount() != peak.length) {
            reset();
        }
        double[] power = new double[peak.length];
        for (int k = 0; k < peak.length; k++) {
            power[k] = peak[k] * peak[k];
        }
        double[] shown = new double[peak.length];
        if (mode == Averaging.PEAK_HOLD) {
            if (maxPower == null) {
                // The first power array is kept as the maximum and updated in place from then on;
                // it is a new array, so nothing is shared with the caller.
                maxPower = power;
            } else {
                for (int k = 0; k < power.length; k++) {
                    maxPower[k] = Math.max(maxPower[k], power[k]);
                }
            }
            held++;
            for (int k = 0; k < shown.length; k++) {
                // Maxima are kept as powers; the square root returns peak amplitudes, which are
                // the same as maxima of the amplitudes.
                shown[k] = Math.sqrt(maxPower[k]);
            }
        } else {
            // The newest capture goes first and the oldest falls off the end, so the window slides
            // over the last count captures.
            powers.addFirst(power);
            while (powers.size() > count) {
                powers.removeLast();
            }
            for (double[] stored : powers) {
                for (int k = 0; k < shown.length; k++) {
                    shown[k] += stored[k];
                }
            }
            for (int k = 0; k < shown.length; k++) {
                // This is the RMS over captures, taken in power so that phase differences do not
                // cancel anything.
                shown[k] = Math.sqrt(shown[k] / powers.size());
            }
        }
        return shown;
    }

    /** Forgets all averaged spectra. */
    public void reset() {
        powers.clear();
        maxPower = null;
        held = 0;
    }

    /** Number of spectra averaged so far. */
    public int size() {
        return mode == Averaging.PEAK_HOLD ? held : powers.size();
    }

    private int binCount() {
        if (maxPower != null) {
            return maxPower.length;
        }
        return powers.isEmpty() ? -1 : powers.getFirst().length;
    }
}
