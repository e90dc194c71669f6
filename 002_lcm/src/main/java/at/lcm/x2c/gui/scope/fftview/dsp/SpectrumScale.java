package at.lcm.x2c.gui.scope.fftview.dsp;

/**
 * Amplitude scales for a peak spectrum (zero-to-peak amplitudes as {@link Spectrum} produces).
 * <p>
 * RMS needs the capture length to tell the real Nyquist bin (its amplitude is a
 * level already) apart from the mirrored bins that the single-sided spectrum doubles.
 */
public enum SpectrumScale {
    /** Signal amplitude in the y-unit; NaN stays NaN. */
    PEAK,
    /** Signal RMS in the y-unit; the DC and Nyquist bins are kept as they are. */
    RMS,
    /** Peak amplitude in dB; 0 dB is an amplitude of 1. */
    DB,
    /** Peak amplitude in dB relative to the largest non-DC bin. */
    DBC;

    /** Display floor; also used for all bins of a dBc spectrum without a reference. */
    public static final double FLOOR_DB = -200.0;

    /**
     * Converts peak amplitudes into this scale.
     *
     * @param peak spectrum as produced by {@link Spectrum#amplitudes}.
     * @param sampleCount samples of the capture the spectrum was computed from.
     */
    public double[] apply(double[] peak, int sampleCount) {
        double[] shown = peak.clone();
        switch (this) {
        case PEAK:
            break; // identity
        case RMS:
            // For odd sampleCount there is no Nyquist bin, so -1 matches no index.
            int nyquist = (sampleCount % 2 == 0) ? sampleCount / 2 : -1;
            // Starting at 1 leaves the DC bin alone, since a constant's RMS equals its level.
            for (int k = 1; k < shown.length; k++) {
                if (k != nyquist) { // the Nyquist bin is a level, not a sine amplitude
                    shown[k] /= Math.sqrt(2.0);
                }
            }
            break;
        case DB:
            for (int k = 0; k < shown.length; k++) {
                shown[k] = decibels(peak[k]);
            }
            break;
        case DBC:
            double reference = 0.0;
            // The reference leaves out bin 0, so a large DC offset does not push the tones down in
            // dBc.
            for (int k = 1; k < peak.length; k++) {
                reference = Math.max(reference, peak[k]);
            }
            for (int k = 0; k < shown.length; k++) {
                // A NaN reference makes every bin NaN, because Math.max passes NaN through.
                if (Double.isNaN(reference)) {
                    shown[k] = Double.NaN;
                } else {
                    // With no positive reference, for instance an all-zero spectrum, every bin is
                    // drawn at the floor.
                    shown[k] = reference > 0.0 ? decibels(peak[k] / reference) : FLOOR_DB;
                }
            }
            break;
        }
        return shown;
    }

    private static double decibels(double ratio) {
        if (Double.isNaN(ratio)) {
            return Double.NaN;
        }
        // Zero and negative ratios map to FLOOR_DB, so the logarithm never returns -Infinity.
        return ratio > 0.0 ? Math.max(FLOOR_DB, 20.0 * Math.log10(ratio)) : FLOOR_DB;
    }
}
