package at.lcm.x2c.gui.scope.fftview.dsp;

import org.apache.commons.math3.transform.DftNormalization;
import org.apache.commons.math3.transform.FastFourierTransformer;
import org.apache.commons.math3.transform.TransformType;

/**
 * Discrete Fourier transform of real signals, backed by commons-math.
 * <p>
 * Power-of-2 sizes go directly through commons-math's {@code transformInPlace}. Arbitrary
 * sizes use Bluestein's chirp-z algorithm, built from power-of-2 transforms.
 */
public final class Dft {

    private Dft() {
    }

    /**
     * Complex forward DFT of a real signal.
     *
     * @return {@code {re, im}} arrays of the same length as the signal.
     */
    public static double[][] transform(double[] x) {
        // A length of 0 or 1 is its own DFT: the single value is the DC bin and the imaginary part
        // is zero.
        int n = x.length;
        if (n <= 1) {
            return new double[][] {x.clone(), new double[n]};
        }
        if (isPowerOfTwo(n)) {
            // The input is cloned because the transform works in place and the caller's signal
            // must stay unchanged.
            double[][] data = {x.clone(), new double[n]};
            FastFourierTransformer.transformInPlace(data, DftNormalization.STANDARD, TransformType.FORWARD);
            return data;
        }
        return bluestein(x);
    }

    static boolean isPowerOfTwo(int n) {
        return n > 0 && (n & (n - 1)) == 0;
    }

    /** DFT of arbitrary length via Bluestein's chirp-z algorithm on power-of-2 transforms. */
    private static double[][] bluestein(double[] x) {
        int n = x.length;
        // m is the smallest power of two of at least 2n-1, so the circular convolution holds the
        // full linear one without wrap-around; n = 5 gives m = 16.
        int m = 1;
        while (m < 2 * n - 1) {
            m <<= 1;
        }

        // Chirp w[k] = exp(-i pi k^2 / n), with k^2 reduced mod 2n to keep the
        // arguments exact for long signals.
        double[] cos = new double[n];
        double[] sin = new double[n];
        for (int k = 0; k < n; k++) {
            // k*k is taken as a long because it overflows an int once k passes 46340, and the
            // reduction mod 2n keeps the angle below 2 pi.
            double angle = Math.PI * ((long) k * k % (2L * n)) / n;
            cos[k] = Math.cos(angle);
            sin[k] = Math.sin(angle);
        }

        // Sequence a[k] = x[k] * w[k], zero-padded to m.
        double[][] a = {new double[m], new double[m]};
        for (int k = 0; k < n; k++) {
            a[0][k] = x[k] * cos[k];
            a[1][k] = -x[k] * sin[k];
        }
        // Kernel v[k] = conj(w[k]) mirrored around zero, zero-padded to m.
        double[][] b = {new double[m], new double[m]};
        b[0][0] = cos[0];
        b[1][0] = sin[0];
        for (int k = 1; k < n; k++) {
            b[0][k] = cos[k];
            b[1][k] = sin[k];
            // Negative kernel indices are stored at m-k, so the circular convolution behaves as a
            // linear one for indices 0..n-1.
            b[0][m - k] = cos[k];
            b[1][m - k] = sin[k];
        }

        FastFourierTransformer.transformInPlace(a, DftNormalization.STANDARD, TransformType.FORWARD);
        FastFourierTransformer.transformInPlace(b, DftNormalization.STANDARD, TransformType.FORWARD);
        for (int k = 0; k < m; k++) {
            // This is a complex multiplication of the two spectra, which is convolution in the
            // time domain.
            double re = a[0][k] * b[0][k] - a[1][k] * b[1][k];
            double im = a[0][k] * b[1][k] + a[1][k] * b[0][k];
            a[0][k] = re;
            a[1][k] = im;
        }
        // STANDARD inverse divides by m, which yields the circular convolution.
        FastFourierTransformer.transformInPlace(a, DftNormalization.STANDARD, TransformType.INVERSE);

        // X[k] = w[k] * convolution[k]
        double[][] result = {new double[n], new double[n]};
        for (int k = 0; k < n; k++) {
            // This multiplies by the chirp w[k] = cos - i sin, the factor that converts the
            // convolution back into the DFT.
            result[0][k] = cos[k] * a[0][k] + sin[k] * a[1][k];
            result[1][k] = cos[k] * a[1][k] - sin[k] * a[0][k];
        }
        return result;
    }
}
