package at.lcm.x2c.gui.scope.powerview.calc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;

/** Active power and the values derived from it, through {@link PowerAnalysis} and {@link PowerValues}. */
public class PowerAnalysisTest {

	/**
	 * 20 ms / 0.1 ms = 200 samples per period.
	 */
	static final double DT = 1e-4; // 200 samples per 50 Hz period
	static final double PHI = Math.toRadians(30); // current lags the voltage

	/**
	 * A balanced 50 Hz set: phase voltages of peak {@code 10}, currents of peak {@code ipk} lagging by
	 * 30 degrees with a fifth harmonic of {@code h5} times the fundamental, and the wrapped electrical
	 * angle of the phase A voltage.
	 */
	static PowerInput balanced(int n, double ipk, double h5) {
		final PowerInput in = new PowerInput();
		in.dt = DT;
		in.ua = new double[n];
		in.ub = new double[n];
		in.uc = new double[n];
		in.ia = new double[n];
		in.ib = new double[n];
		in.ic = new double[n];
		in.angle = new double[n];
		final double[][] u = { in.ua, in.ub, in.uc };
		final double[][] i = { in.ia, in.ib, in.ic };
		for (int s = 0; s < n; s++) {
			final double theta = 0.3 + 2 * Math.PI * 50 * s * DT;
			// Wrapped into (-pi, pi] by atan2, the form in which an electrical angle is sampled.
			in.angle[s] = Math.atan2(Math.sin(theta), Math.cos(theta));
			for (int k = 0; k < 3; k++) {
				final double a = theta - k * 2 * Math.PI / 3;
				u[k][s] = 10 * Math.cos(a);
				// Each harmonic current is taken relative to its phase's own lagging angle.
				i[k][s] = ipk * (Math.cos(a - PHI) + h5 * Math.cos(5 * (a - PHI)));
			}
		}
		return in;
	}

	@Test
	public void balancedSetGivesItsActivePower() {
		final PowerInput in = balanced(1000, 2, 0.2);
		// 1000 rpm at 0.2 Nm on the shaft.
		in.speed = new double[1000];
		in.torque = new double[1000];
		Arrays.fill(in.speed, 1000);
		Arrays.fill(in.torque, 0.2);
		in.torqueSource = TorqueSource.CHANNEL;
		final PowerBase base = PowerAnalysis.analyse(in);
		assertNull(base.message);
		assertEquals(PeriodSource.ANGLE, base.periodSource);
		// 1000 samples are 5 periods. Starting at 0.3 rad, the angle wraps five times, and the
		// wraps bound four whole turns.
		assertEquals(4, base.turns);
		assertEquals(50.0, base.fEl, 1e-9);

		final PowerValues v = PowerValues.of(base);
		// P = 3 * U * I * cos(phi) / 2; the fifth harmonic has no voltage to pair with.
		final double p = 3 * 10 * 2 * Math.cos(PHI) / 2;
		assertEquals(p, v.pTotal, 1e-6);
		assertEquals(3 * 10 * 2 * Math.sin(PHI) / 2, v.q1Total, 1e-6);
		assertEquals(30.0, v.phases[0].phi1Degrees, 1e-6);
		// sqrt((2² + 0.4²) / 2): the fundamental and the fifth harmonic add in power.
		assertEquals(Math.sqrt((4 + 0.16) / 2), v.phases[1].iRms, 1e-6);
		assertEquals(0.2, v.phases[2].thdI, 1e-6);
		assertEquals(0.2, v.thdITotal, 1e-6);
		assertEquals(0.0, v.thdUTotal, 1e-6);
		// Distortion power: fundamental voltage times harmonic current, 10/sqrt2 * 0.4/sqrt2 per phase.
		assertEquals(3 * 2.0, v.dTotal, 1e-6);
		// dq on the voltage angle: the voltage lies on d, the lagging current has a negative q part.
		assertEquals(10.0, base.ud, 1e-6);
		assertEquals(0.0, base.uq, 1e-6);
		assertEquals(2 * Math.cos(PHI), base.id, 1e-6);
		assertEquals(-2 * Math.sin(PHI), base.iq, 1e-6);
		// Mechanical power and motor efficiency.
		final double pMech = 0.2 * 1000 * 2 * Math.PI / 60;
		assertEquals(pMech, v.pMech, 1e-9);
		assertEquals(pMech / p, v.motor.value, 1e-6);
	}

	@Test
	public void withoutAngleThePeriodComesFromTheVoltages() {
		final PowerInput in = balanced(1000, 2, 0);
		in.angle = null;
		// Line-to-line voltages and a missing third current are rebuilt.
		final double[] uab = new double[1000], ubc = new double[1000], uca = new double[1000];
		for (int s = 0; s < 1000; s++) {
			uab[s] = in.ua[s] - in.ub[s];
			ubc[s] = in.ub[s] - in.uc[s];
			uca[s] = in.uc[s] - in.ua[s];
		}
		in.ua = uab;
		in.ub = ubc;
		in.uc = uca;
		in.lineToLine = true;
		// Phase C current is missing; its power is still expected to match one phase of the
		// balanced set.
		in.ic = null;
		final PowerBase base = PowerAnalysis.analyse(in);
		assertEquals(PeriodSource.VOLTAGES, base.periodSource);
		assertEquals(3 * 10 * 2 * Math.cos(PHI) / 2, PowerValues.of(base).pTotal, 1e-6);
		assertEquals(10 * 2 * Math.cos(PHI) / 2, base.phases[2].p, 1e-6);
		// dq needs a measured angle.
		assertTrue(Double.isNaN(base.ud));
	}

	@Test
	public void singlePhaseSumsOnlyPhaseA() {
		final PowerInput in = balanced(1000, 2, 0);
		in.angle = null;
		// One phase: the period is found from phase A's voltage alone, and only phase A is summed.
		in.phases = 1;
		final PowerBase base = PowerAnalysis.analyse(in);
		assertEquals(PeriodSource.VOLTAGE, base.periodSource);
		assertEquals(10 * 2 * Math.cos(PHI) / 2, PowerValues.of(base).pTotal, 1e-6);
	}

	@Test
	public void failures() {
		PowerInput in = balanced(1000, 2, 0);
		// Zero pole pairs and a NaN step are each rejected as invalid input.
		in.polePairs = 0;
		assertEquals(PowerAnalysis.INVALID_INPUT, PowerAnalysis.analyse(in).message);
		in = balanced(1000, 2, 0);
		in.dt = Double.NaN;
		assertEquals(PowerAnalysis.INVALID_INPUT, PowerAnalysis.analyse(in).message);
		in = balanced(1000, 2, 0);
		in.ia = in.ib = in.ic = null;
		assertEquals(PowerAnalysis.NO_CURRENT, PowerAnalysis.analyse(in).message);
		// One current alone is no reference for three phases.
		in = balanced(1000, 2, 0);
		in.angle = in.ua = in.ub = in.uc = in.ib = in.ic = null;
		assertEquals(PowerAnalysis.NO_REFERENCE, PowerAnalysis.analyse(in).message);
		// 150 samples hold less than one period.
		final PowerBase shortRecord = PowerAnalysis.analyse(balanced(150, 2, 0));
		assertEquals(PowerAnalysis.NO_PERIOD, shortRecord.message);
		assertTrue(Double.isNaN(PowerValues.of(shortRecord).pTotal));
	}
}
