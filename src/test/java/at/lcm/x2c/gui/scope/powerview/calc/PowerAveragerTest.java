/*
 * Feeds PowerAnalysis results built by PowerAnalysisTest.balanced into one PowerAverager and
 * checks three things: the running mean returned by each add, that a failed analysis passes
 * through uncounted, and that a new period source clears the history.
 */
package at.lcm.x2c.gui.scope.powerview.calc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import org.junit.Test;

/** Averaging of analyses by {@link PowerAverager}. */
public class PowerAveragerTest {

	@Test
	public void averagesValidAnalysesOfOneReference() {
		final PowerAverager averager = new PowerAverager(3);
		final double p = 10 * 2 * Math.cos(PowerAnalysisTest.PHI) / 2;
		averager.add(PowerAnalysis.analyse(PowerAnalysisTest.balanced(1000, 2, 0)));
		// Current peaks 2 and 4 give powers p and 2p, so the mean power is 1.5p and the mean
		// fundamental current magnitude is 3.
		final PowerBase mean = averager.add(PowerAnalysis.analyse(PowerAnalysisTest.balanced(1000, 4, 0)));
		assertEquals(1.5 * p, mean.phases[0].p, 1e-6);
		assertEquals(3.0, mean.phases[0].i1.abs(), 1e-6);
		assertEquals(3.0, mean.id / Math.cos(PowerAnalysisTest.PHI), 1e-6);

		// A failed analysis is passed through and not counted.
		final PowerBase failed = PowerAnalysis.analyse(PowerAnalysisTest.balanced(150, 2, 0));
		assertSame(failed, averager.add(failed));
		assertEquals(2, averager.size());

		// Another period source starts the history afresh.
		final PowerInput noAngle = PowerAnalysisTest.balanced(1000, 2, 0);
		noAngle.angle = null;
		// Without an angle the analysis reports a different period source, so the history restarts
		// and the mean equals this one analysis.
		assertEquals(p, averager.add(PowerAnalysis.analyse(noAngle)).phases[0].p, 1e-6);
		assertEquals(1, averager.size());
	}
}
