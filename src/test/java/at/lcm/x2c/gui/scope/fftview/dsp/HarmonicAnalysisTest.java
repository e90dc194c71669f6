package at.lcm.x2c.gui.scope.fftview.dsp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Fundamental, harmonics and THD of {@link HarmonicAnalysis}, and the capture checks of {@link SampleCheck}. */
public class HarmonicAnalysisTest {

    @Test
    public void harmonicsAndThdOfADistortedSine() {
        // 60 Hz plus 10 % third harmonic, 1 Hz bins up to 500 Hz.
        double[] x = SpectrumTest.sine(1000, 1e-3, 60.0, 1.0, 0.0);
        // Third harmonic at 180 Hz with a tenth of the fundamental's amplitude.
        double[] h3 = SpectrumTest.sine(1000, 1e-3, 180.0, 0.1, 0.0);
        for (int i = 0; i < x.length; i++) {
            x[i] += h3[i];
        }
        HarmonicAnalysis.Result r = HarmonicAnalysis.harmonics(
                Spectrum.amplitudes(x, FftWindow.HANN, true), FftWindow.HANN, 1.0);
        assertNull(r.note);
        // Component k holds harmonic k + 1, so index 2 is the third harmonic.
        assertEquals(10, r.components.size());
        assertEquals(60.0, r.components.get(0).frequency, 1e-9);
        assertEquals(1.0, r.components.get(0).amplitude, 1e-9);
        assertEquals(180.0, r.components.get(2).frequency, 1e-9);
        assertEquals(0.1, r.components.get(2).amplitude, 1e-9);
        // THD 0.1 / 1.0; there is no noise, so THD+N equals it.
        assertEquals(0.1, r.thd, 1e-9);
        assertEquals(0.1, r.thdN, 1e-9);
        // The ninth harmonic (540 Hz) lies above Nyquist.
        assertTrue(Double.isNaN(r.components.get(8).amplitude));
        // The strongest peak ranks first.
        assertEquals(60.0, HarmonicAnalysis.peaks(Spectrum.amplitudes(x, FftWindow.HANN, true),
                FftWindow.HANN, 1.0).get(0).frequency, 1e-9);
    }

    @Test
    public void tooFewPeriodsLeaveHarmonicsUnmeasured() {
        // Four periods: the Hann lobe of the fundamental touches the DC lobe.
        double[] x = SpectrumTest.sine(1000, 1e-3, 4.0, 1.0, 0.0);
        HarmonicAnalysis.Result r = HarmonicAnalysis.harmonics(
                Spectrum.amplitudes(x, FftWindow.HANN, true), FftWindow.HANN, 1.0);
        assertEquals(HarmonicAnalysis.TOO_FEW_PERIODS, r.note);
        // Only the fundamental is measured; the higher harmonics stay NaN.
        assertEquals(1.0, r.components.get(0).amplitude, 1e-9);
        assertTrue(Double.isNaN(r.components.get(1).amplitude));
        assertTrue(Double.isNaN(r.thd));
        // A capture without any tone gives no result at all.
        assertTrue(HarmonicAnalysis.harmonics(new double[501], FftWindow.HANN, 1.0).isEmpty());
    }

    @Test
    public void capturesTooShortIrregularOrNonFiniteAreRejected() {
        assertFalse(SampleCheck.isLongEnough(SampleCheck.MIN_SAMPLES - 1));
        assertTrue(SampleCheck.isLongEnough(SampleCheck.MIN_SAMPLES));
        // The 16-bit timestamp counter wraps between the first two samples.
        assertEquals(10.0, SampleCheck.step(new double[] {65530, 4, 14, 24}), 0);
        // Steps of 10 and 11 are irregular; a zero step or a single sample has no step at all.
        // Each gives NaN.
        assertTrue(Double.isNaN(SampleCheck.step(new double[] {0, 10, 21})));
        assertTrue(Double.isNaN(SampleCheck.step(new double[] {5, 5})));
        assertTrue(Double.isNaN(SampleCheck.step(new double[] {5})));
        assertFalse(SampleCheck.isFinite(new double[] {1, Double.NaN}));
        assertFalse(SampleCheck.isFinite(new double[] {1, Double.NEGATIVE_INFINITY}));
    }
}
