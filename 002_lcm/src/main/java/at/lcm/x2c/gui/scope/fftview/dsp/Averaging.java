package at.lcm.x2c.gui.scope.fftview.dsp;

/**
 * How consecutive spectra are combined.
 */
public enum Averaging {
    /** Show the spectrum of each capture only. */
    OFF,
    /** Average the power spectrum over the most recent captures. */
    AVERAGE,
    /** Keep the maximum amplitude per bin. */
    PEAK_HOLD
}
