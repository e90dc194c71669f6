/*
 * Checks the spectrum that SpectrumAverager.add returns for each new capture in the average,
 * peak-hold and off modes, and how many captures size reports. The second constructor argument
 * sets how many captures count.
 */
package at.lcm.x2c.gui.scope.fftview.dsp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Averaging modes of {@link SpectrumAverager}. */
public class SpectrumAveragerTest {

    @Test
    public void averageIsTakenInPowerOverTheLastCaptures() {
        SpectrumAverager averager = new SpectrumAverager(Averaging.AVERAGE, 2);
        averager.add(new double[] {1.0, 0.0});
        averager.add(new double[] {2.0, 3.0});
        // The first capture has dropped out: RMS of the last two, not the mean amplitude.
        double[] shown = averager.add(new double[] {3.0, 4.0});
        // This is the root mean square of the last two captures: sqrt((2² + 3²) / 2) = sqrt(6.5)
        // and sqrt((3² + 4²) / 2) = sqrt(12.5).
        assertArrayEquals(new double[] {Math.sqrt(6.5), Math.sqrt(12.5)}, shown, 1e-12);
        assertEquals(2, averager.size());
    }

    @Test
    public void peakHoldKeepsTheMaximumPerBinUntilTheLengthChanges() {
        SpectrumAverager averager = new SpectrumAverager(Averaging.PEAK_HOLD, 1);
        averager.add(new double[] {1.0, 5.0});
        // Each bin keeps its maximum: max(1, 4) = 4 and max(5, 2) = 5.
        assertArrayEquals(new double[] {4.0, 5.0}, averager.add(new double[] {4.0, 2.0}), 0);
        // A spectrum of another length starts afresh.
        assertArrayEquals(new double[] {1.0, 1.0, 1.0}, averager.add(new double[] {1.0, 1.0, 1.0}), 0);
        assertEquals(1, averager.size());
    }

    @Test
    public void offShowsEachCaptureAlone() {
        SpectrumAverager averager = new SpectrumAverager(Averaging.OFF, 4);
        averager.add(new double[] {9.0});
        // In off mode the earlier 9 is ignored even though up to 4 captures are allowed.
        assertArrayEquals(new double[] {1.0}, averager.add(new double[] {1.0}), 0);
    }
}
