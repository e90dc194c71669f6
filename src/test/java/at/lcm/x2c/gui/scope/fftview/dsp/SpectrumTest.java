package at.lcm.x2c.gui.scope.fftview.dsp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * The single-sided peak spectrum of {@link Spectrum}, the window corrections of {@link FftWindow},
 * the transform of {@link Dft} and the amplitude scales of {@link SpectrumScale}.
 */
public class SpectrumTest {

    /** {@code n} samples {@code dt} apart of {@code dc + amplitude * sin(2 pi f t)}. */
    static double[] sine(int n, double dt, double f, double amplitude, double dc) {
        // t = i * dt, so f * n * dt whole periods fit into the capture when that product is an
        // integer.
        double[] x = new double[n];
        for (int i = 0; i < n; i++) {
            x[i] = dc + amplitude * Math.sin(2 * Math.PI * f * i * dt);
        }
        return x;
    }

    @Test
    public void sineGivesItsAmplitudeAtItsFrequency() {
        // 1000 samples at 1 ms: 1 Hz per bin, not a power of two.
        double[] x = sine(1000, 1e-3, 50.0, 2.0, 1.0);
        // A real capture of n samples gives n / 2 + 1 bins: 1000 samples give 501.
        double[] a = Spectrum.amplitudes(x, FftWindow.HANN, true);
        double[] f = Spectrum.frequencies(x.length, 1e-3);
        assertEquals(501, a.length);
        assertEquals(50.0, f[50], 1e-12);
        assertEquals(2.0, a[50], 1e-9);
        // The Hann main lobe puts half the amplitude into each neighbour, nothing further out.
        assertEquals(1.0, a[49], 1e-9);
        assertEquals(1.0, a[51], 1e-9);
        assertEquals(0.0, a[53], 1e-9);
        // Mean removed: no DC; kept: bin 0 holds the DC level, not twice it.
        assertEquals(0.0, a[0], 1e-9);
        // With the mean kept, DC is not doubled as the other bins are: bin 0 shows the level 1.0.
        assertEquals(1.0, Spectrum.amplitudes(x, FftWindow.HANN, false)[0], 1e-9);
    }

    @Test
    public void everyWindowIsCorrectedByItsCoherentGain() {
        // 1024 samples: the power-of-two transform; the tone lies on bin 64.
        double[] x = sine(1024, 1.0 / 1024, 64.0, 3.0, 0.0);
        for (FftWindow window : FftWindow.values()) {
            assertEquals(window.name(), 3.0, Spectrum.amplitudes(x, window, false)[64], 1e-9);
        }
    }

    @Test
    public void flatTopKeepsTheAmplitudeOfAToneBetweenBins() {
        // 64.5 Hz falls halfway between bins 64 and 65, the worst case for scalloping.
        double[] x = sine(1024, 1.0 / 1024, 64.5, 1.0, 0.0);
        double[] flat = Spectrum.amplitudes(x, FftWindow.FLATTOP, false);
        assertEquals(1.0, Math.max(flat[64], flat[65]), 2e-3);
        // The rectangular window drops to about 2/pi at half a bin (scalloping loss).
        double[] rect = Spectrum.amplitudes(x, FftWindow.RECT, false);
        assertEquals(2 / Math.PI, rect[64], 5e-3);
    }

    @Test
    public void nyquistBinHoldsTheLevelWithoutDoubling() {
        // Alternating ±0.5 over 16 samples puts everything into bin 8 = n / 2.
        double[] x = new double[16];
        for (int i = 0; i < x.length; i++) {
            x[i] = i % 2 == 0 ? 0.5 : -0.5;
        }
        assertEquals(0.5, Spectrum.amplitudes(x, FftWindow.RECT, false)[8], 1e-12);
    }

    @Test
    public void arbitraryLengthTransformMatchesTheDefinition() {
        // Seven samples, so not a power of two. X[0] holds the real parts and X[1] the imaginary
        // parts.
        double[] x = {1.0, -2.0, 0.5, 3.0, 0.25, -1.0, 2.0};
        double[][] X = Dft.transform(x);
        for (int k = 0; k < x.length; k++) {
            double re = 0;
            double im = 0;
            for (int i = 0; i < x.length; i++) {
                re += x[i] * Math.cos(2 * Math.PI * k * i / x.length);
                im -= x[i] * Math.sin(2 * Math.PI * k * i / x.length);
            }
            assertEquals(re, X[0][k], 1e-9);
            assertEquals(im, X[1][k], 1e-9);
        }
    }

    @Test
    public void scalesConvertPeakAmplitudes() {
        // Bins 0..3 of a 6-sample capture: bin 3 is its Nyquist bin.
        double[] peak = {2.0, 1.0, 0.5, 0.25};
        // RMS divides by sqrt(2) except at DC and, for an even length, at the Nyquist bin.
        double r = Math.sqrt(0.5);
        assertArrayEquals(new double[] {2.0, r, 0.5 * r, 0.25}, SpectrumScale.RMS.apply(peak, 6), 1e-12);
        // Odd capture: the last bin is a mirrored one and is scaled too.
        assertEquals(0.25 * r, SpectrumScale.RMS.apply(peak, 7)[3], 1e-12);
        // dBc refers to the largest non-DC bin, so the larger DC bin lies above 0 dBc.
        double db2 = 20 * Math.log10(2);
        assertArrayEquals(new double[] {db2, 0, -db2, -2 * db2}, SpectrumScale.DBC.apply(peak, 6), 1e-9);
        // Zero and 1e-20 both clamp to FLOOR_DB instead of minus infinity or a very low dB value.
        assertArrayEquals(new double[] {SpectrumScale.FLOOR_DB, SpectrumScale.FLOOR_DB},
                SpectrumScale.DB.apply(new double[] {0.0, 1e-20}, 2), 0);
    }
}
