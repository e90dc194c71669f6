package at.lcm.x2c.gui.scope.fftview.dsp;

/**
 * Spectral analysis window, a cosine series with alternating signs. The main-lobe
 * half-width (bins on either side of a tone that belong to it) is what harmonic
 * analysis needs to know.
 */
public enum FftWindow {
    RECT(1, new double[] { 1.0 }),
    HANN(2, new double[] { 0.5, 0.5 }),
    /** Five-term flat-top: flat amplitude response within the main lobe. */
    FLATTOP(5, new double[] { 0.21557895, 0.41663158, 0.277263158, 0.083578947, 0.006947368 }),
    /** "Minimum four-term" Blackman-Harris window (-92 dB sidelobes). */
    BLACKMAN_HARRIS(4, new double[] { 0.35875, 0.48829, 0.14128, 0.01168 });

    private final int halfWidth;
    private final double[] terms;

    FftWindow(int halfWidth, double[] terms) {
        this.halfWidth = halfWidth;
        this.terms = terms;
    }

    /** The n window coefficients (cosine series with alternating signs). */
    public double[] coefficients(int n) {
        double[] w = new double[n];
        for (int i = 0; i < n; i++) {
            double value = 0.0;
            for (int k = 0; k < terms.length; k++) {
                // The sign alternates by term index: w = a0 - a1 cos + a2 cos2 - ..., so each
                // window is zero at its edges.
                double term = terms[k] * Math.cos(2.0 * Math.PI * k * i / n);
                value += k % 2 == 0 ? term : -term;
            }
            w[i] = value;
        }
        return w;
    }

    /** Coherent gain, i.e. the DC response; divide amplitudes by it to restore peak height. */
    public double coherentGain() {
        // The cosine terms average to zero over n samples, so only a0 is left as the mean of the
        // window.
        return terms[0];
    }

    /** Equivalent noise bandwidth in bins; divide noise power sums by it. */
    public double enbw() {
        // The mean of w^2 is a0^2 plus half of each later term squared; for HANN that is (0.25 +
        // 0.125) / 0.25 = 1.5 bins.
        double sum = terms[0] * terms[0];
        for (int k = 1; k < terms.length; k++) {
            sum += terms[k] * terms[k] / 2.0;
        }
        return sum / (terms[0] * terms[0]);
    }

    /** Bins on either side of a tone's peak that count as its main lobe. */
    public int mainLobeHalfWidth() {
        return halfWidth;
    }
}
