package at.lcm.x2c.gui.scope.fftview.dsp;

/**
 * Single-sided amplitude spectrum: maps a capture's values to amplitudes per
 * frequency bin via the Discrete Fourier Transform (see {@link Dft}).
 * <p>
 * The base spectrum is the peak (zero-to-peak) amplitude of a sine component present in the
 * capture; the scales of {@link SpectrumScale} are derived from it.
 */
public final class Spectrum {

    private Spectrum() {
    }

    /**
     * Peak (zero-to-peak) amplitudes for bins 0..n/2.
     *
     * @param removeDc subtract the mean before the transform so that the DC
     *        component does not leak into the spectrum.
     * @return bins 0..floor(n/2); bin 0 holds the DC level, and for even n the Nyquist
     *         bin is not doubled.
     */
    public static double[] amplitudes(double[] samples, FftWindow window, boolean removeDc) {
        int n = samples.length;
        if (n == 0) {
            return new double[0];
        }

        double mean = 0.0;
        if (removeDc) {
            for (double sample : samples) {
                mean += sample;
            }
            // The mean is subtracted before windowing, so the DC bin keeps only the residue the
            // window leaks in.
            mean /= n;
        }

        double[] w = window.coefficients(n);
        double[] x = new double[n];
        for (int i = 0; i < n; i++) {
            x[i] = (samples[i] - mean) * w[i];
        }

        double[][] spectrum = Dft.transform(x);
        double[] a = new double[n / 2 + 1];
        // The window scales a tone by its coherent gain; dividing by it restores the peak
        // amplitude, and the factor 2 folds in the mirrored negative frequencies.
        double scale = 2.0 / (n * window.coherentGain());
        for (int k = 0; k < a.length; k++) {
            a[k] = Math.hypot(spectrum[0][k], spectrum[1][k]) * scale;
        }
        // DC and Nyquist have no mirror bin, so they lose the factor 2 again.
        a[0] /= 2.0; // the doubling holds only for the non-DC bins
        if (n % 2 == 0) {
            a[n / 2] /= 2.0; // bin n/2 is the signal's own Nyquist bin, not a mirror image
        }
        return a;
    }

    /**
     * Frequencies of bins 0..n/2 for {@code n} samples {@code timestep} apart; Hz if
     * {@code timestep} is in seconds.
     */
    public static double[] frequencies(int n, double timestep) {
        double[] f = new double[n / 2 + 1];
        for (int k = 0; k < f.length; k++) {
            // Bin spacing is 1 / (n * timestep); n = 1000 at 1 ms gives 1 Hz per bin.
            f[k] = k / (n * timestep);
        }
        return f;
    }
}
