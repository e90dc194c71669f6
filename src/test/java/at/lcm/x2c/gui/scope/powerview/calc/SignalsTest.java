package at.lcm.x2c.gui.scope.powerview.calc;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Clarke/Park transforms and angle handling of {@link Signals}. */
public class SignalsTest {

	@Test
	public void clarkeAndParkOfABalancedSet() {
		final int n = 50;
		final double[] a = new double[n], b = new double[n], c = new double[n], theta = new double[n];
		for (int s = 0; s < n; s++) {
			// Two turns over 50 samples. Starting at 0.1 rad, no sample lies exactly on the atan2
			// wrap.
			theta[s] = 0.1 + 4 * Math.PI * s / n;
			a[s] = 3 * Math.cos(theta[s]);
			b[s] = 3 * Math.cos(theta[s] - 2 * Math.PI / 3);
			c[s] = 3 * Math.cos(theta[s] + 2 * Math.PI / 3);
		}
		final double[][] ab = Signals.clarke(a, b, c);
		final double[][] dq = Signals.park(ab[0], ab[1], theta);
		final double[] wrapped = Signals.angleOf(ab[0], ab[1]);
		for (int s = 0; s < n; s++) {
			// Amplitude-invariant: alpha is phase A, beta lags it by a quarter turn.
			assertEquals(a[s], ab[0][s], 1e-12);
			assertEquals(3 * Math.sin(theta[s]), ab[1][s], 1e-12);
			// Rotated with the set's own angle, the vector stands still on d.
			assertEquals(3.0, dq[0][s], 1e-12);
			assertEquals(0.0, dq[1][s], 1e-12);
		}
		// The atan2 angle is unwrapped back into the rising angle.
		final double[] unwrapped = Signals.unwrap(wrapped);
		for (int s = 0; s < n; s++) {
			assertEquals(theta[s], unwrapped[s], 1e-12);
		}
	}

	@Test
	public void starVoltagesFromLineToLineWithOneMissing() {
		// The missing uca is -(uab + ubc) = -2. Then ua = (uab - uca) / 3 = 1, ub = 0 and uc = -1.
		final double[][] star = Signals.starFromLineToLine(new double[] {1}, new double[] {1}, null);
		assertArrayEquals(new double[] {1}, star[0], 1e-12);
		assertArrayEquals(new double[] {0}, star[1], 1e-12);
		assertArrayEquals(new double[] {-1}, star[2], 1e-12);
	}
}
