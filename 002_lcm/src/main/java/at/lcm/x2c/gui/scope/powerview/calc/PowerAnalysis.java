package at.lcm.x2c.gui.scope.powerview.calc;

import java.util.Arrays;

import org.apache.commons.math3.complex.Complex;

/**
 * Turns the raw input channels into a {@link PowerBase}: finds a whole-period
 * window, computes the weighted per-phase, dq, DC and mechanical values on it.
 *
 * <p>The period comes from an angle that accumulates by 2*pi per revolution.
 * Where no angle is available, one is taken from the measured signals: the
 * voltages first, the currents otherwise, the single signal in the single-phase
 * case. Single-phase systems get no dq values or trajectory.
 */
public final class PowerAnalysis {

	/** Failure messages. */
	public static final String NO_CURRENT = "No current assigned";
	public static final String NO_REFERENCE = "Angle, voltages or currents needed";
	public static final String NO_PERIOD = "No whole period found";
	public static final String INVALID_INPUT = "Pole pairs and sample time must be positive";

	private PowerAnalysis() {
	}

	/**
	 * @param in all channels and settings
	 * @return the base values, or a result with a non-null message
	 */
	public static PowerBase analyse(PowerInput in) {
		// The negated comparison also rejects a NaN sample time, which a plain dt <= 0 would let
		// through.
		if (in.polePairs < 1 || !(in.dt > 0)) {
			return PowerBase.failure(INVALID_INPUT);
		}
		final boolean poly = in.phases != 1;

		// 1. phase currents (a missing one is derived from the other two)
		final double[][] is = poly ? new double[][] { in.ia, in.ib, in.ic }
				: new double[][] { in.ia, null, null };
		if (poly) {
			for (int k = 0; k < 3; k++) {
				// Each missing phase is rebuilt from the other two, so a single absent current is
				// filled in while two absent ones stay null.
				final double[] other = is[(k + 1) % 3], plus = is[(k + 2) % 3];
				if (is[k] == null && other != null && plus != null) {
					is[k] = Signals.thirdCurrent(other, plus);
				}
			}
		}
		// Only all three null fails; a single present phase still gives per-phase values but no dq
		// or system sums.
		if (is[0] == null && is[1] == null && is[2] == null) {
			return PowerBase.failure(NO_CURRENT);
		}

		// 2. voltages (line-to-line converted to star in the three-phase case)
		final double[][] rawU;
		if (!poly) {
			rawU = new double[][] { in.ua, null, null };
		} else if (in.lineToLine && in.voltageInput == VoltageInput.VOLTS) {
			rawU = Signals.starFromLineToLine(in.ua, in.ub, in.uc);
		} else {
			rawU = new double[][] { in.ua, in.ub, in.uc };
		}
		final double[][] us = Signals.voltages(rawU[0], rawU[1], rawU[2], in.voltageInput,
				in.udc, in.fixedUdc, in.commonModeRemoval);

		final boolean allI = poly && is[0] != null && is[1] != null && is[2] != null;
		final boolean allU = poly && us[0] != null && us[1] != null && us[2] != null;

		// 3. angle (unwrapped rad with 2*pi per revolution)
		double[] theta = null;
		if (in.angle != null) {
			theta = new double[in.angle.length];
			for (int i = 0; i < theta.length; i++) {
				theta[i] = in.angleScale.toRadians(in.angle[i]);
			}
			theta = Signals.unwrap(theta);
			// Scaling by pole pairs turns a mechanical angle into an electrical one, so the period
			// below is one electrical turn, e.g. 4 pole pairs give 8*pi per revolution.
			if (in.motor && in.angleMechanical) {
				for (int i = 0; i < theta.length; i++) {
					theta[i] *= in.polePairs;
				}
			}
		}

		// 4. period reference, tried in order: the angle, the voltages, the
		// currents; the first one holding a whole period is used.
		PeriodSource periodSource = null;
		double[] raw = null;
		PeriodSpan span = null;
		boolean referenceWorked = false;
		// The loop stops at the first level that yields a span; a level with no usable signal is
		// skipped, not counted as a failure.
		for (int level = 0; level < 3 && span == null; level++) {
			final double[] candidate;
			final PeriodSource source;
			if (level == 0) {
				candidate = theta;
				source = PeriodSource.ANGLE;
			} else {
				final double[][] signal = level == 1 ? us : is;
				final boolean all = level == 1 ? allU : allI;
				if (all) {
					final double[][] ab = Signals.clarke(signal[0], signal[1], signal[2]);
					candidate = Signals.unwrap(Signals.angleOf(ab[0], ab[1]));
				} else if (!poly && signal[0] != null) {
					candidate = Signals.signalAngle(signal[0]);
				} else {
					candidate = null;
				}
				source = level == 1 ? (poly ? PeriodSource.VOLTAGES : PeriodSource.VOLTAGE)
						: (poly ? PeriodSource.CURRENTS : PeriodSource.CURRENT);
			}
			if (candidate == null) {
				continue;
			}
			// Set once any candidate exists, so the failure message tells a missing reference
			// apart from a reference too short for one period.
			referenceWorked = true;
			final PeriodSpan found = PeriodSpan.find(candidate);
			if (found != null) {
				// The span is searched again on the linearised angle because the weights and
				// harmonic sums below are taken over that angle, not over the measured one.
				raw = Signals.periodLinear(candidate);
				span = PeriodSpan.find(raw);
				periodSource = source;
			}
		}
		if (span == null) {
			return PowerBase.failure(referenceWorked ? NO_PERIOD : NO_REFERENCE);
		}
		final int i0 = span.from;
		final int i1 = span.to;

		// 5. weighted window over the linearised period angle
		final double[] wr = span.weights(raw);
		double sumW = 0;
		for (final double w : wr) {
			sumW += w;
		}
		// turns / sumW is periods per sample; e.g. 2 turns over 200 weighted samples gives 0.01,
		// so the order is capped at 49.
		final int harmonicOrder = harmonicOrder(in.harmonicCount, span.turns / sumW);

		final PhaseBase[] phases = new PhaseBase[3];
		for (int p = 0; p < 3; p++) {
			final double uRms2 = us[p] == null ? Double.NaN : mean(wr, us[p], us[p]);
			final double iRms2 = is[p] == null ? Double.NaN : mean(wr, is[p], is[p]);
			final double pP = us[p] == null || is[p] == null ? Double.NaN : mean(wr, us[p], is[p]);
			final Complex u1 = us[p] == null ? null : Fundamental.of(us[p], raw, wr);
			final Complex iFund = is[p] == null ? null : Fundamental.of(is[p], raw, wr);
			final double uHar = us[p] == null ? Double.NaN
					: Fundamental.harmonicPower(us[p], raw, span, harmonicOrder);
			final double iHar = is[p] == null ? Double.NaN
					: Fundamental.harmonicPower(is[p], raw, span, harmonicOrder);
			final double uNoi = us[p] == null ? Double.NaN : Fundamental.noisePower(us[p], raw, span);
			final double iNoi = is[p] == null ? Double.NaN : Fundamental.noisePower(is[p], raw, span);
			phases[p] = new PhaseBase(uRms2, iRms2, pP, u1, iFund, uHar, iHar, uNoi, iNoi);
		}

		// 6. dq components
		double[][] trajectory = null;
		double ud = Double.NaN, uq = Double.NaN, id = Double.NaN, iq = Double.NaN, idiq = Double.NaN;
		// dq needs a real angle: a period angle from voltages or currents would make the vectors
		// constant by construction, so theta stays the only source here.
		if (theta != null && poly) {
			trajectory = new double[4][];
			if (allU) {
				final double[][] ab = Signals.clarke(us[0], us[1], us[2]);
				final double[][] dq = Signals.park(ab[0], ab[1], theta);
				trajectory[0] = Arrays.copyOfRange(dq[0], i0, i1);
				trajectory[1] = Arrays.copyOfRange(dq[1], i0, i1);
				ud = mean(wr, dq[0], null);
				uq = mean(wr, dq[1], null);
			}
			if (allI) {
				final double[][] ab = Signals.clarke(is[0], is[1], is[2]);
				final double[][] dq = Signals.park(ab[0], ab[1], theta);
				trajectory[2] = Arrays.copyOfRange(dq[0], i0, i1);
				trajectory[3] = Arrays.copyOfRange(dq[1], i0, i1);
				id = mean(wr, dq[0], null);
				iq = mean(wr, dq[1], null);
				// The weighted mean of id*iq is kept for the reluctance term, which a product of
				// the means would not give.
				idiq = mean(wr, dq[0], dq[1]);
			}
		}

		// 7. DC side
		final double udc = in.udc == null ? Double.NaN : mean(wr, in.udc, null);
		final double idc = in.idc == null ? Double.NaN : mean(wr, in.idc, null);
		final double pdc = in.udc == null || in.idc == null ? Double.NaN : mean(wr, in.udc, in.idc);

		// 8. mechanics
		final double fEl = span.turns / (sumW * in.dt);
		double omegaMech = Double.NaN;
		if (in.motor && in.speedSource == SpeedSource.CHANNEL && in.speed != null) {
			omegaMech = in.speedUnit.toRadPerSecond(mean(wr, in.speed, null));
			if (in.speedElectrical) {
				omegaMech /= in.polePairs;
			}
		} else if (in.motor && in.speedSource == SpeedSource.ANGLE && theta != null) {
			// The slope of the electrical angle is electrical speed, hence the division by pole
			// pairs.
			omegaMech = mean(wr, slope(theta, in.dt), null) / in.polePairs;
		} else if (in.motor && in.speedSource == SpeedSource.FREQUENCY) {
			omegaMech = 2 * Math.PI * fEl / in.polePairs;
		}
		double torque = Double.NaN;
		final boolean estimate = in.motor && in.torqueSource == TorqueSource.ESTIMATE && poly;
		if (in.motor && in.torqueSource == TorqueSource.CHANNEL && in.torque != null) {
			torque = mean(wr, in.torque, null);
		} else if (estimate) {
			// Equal inductances skip the product so a NaN idiq, when currents are incomplete, does
			// not spoil the torque.
			final double reluctance = in.ld == in.lq ? 0 : (in.ld - in.lq) * idiq;
			torque = 1.5 * in.polePairs * (in.fluxLinkage * iq + reluctance);
		}

		return new PowerBase(phases, ud, uq, id, iq, udc, idc, pdc, omegaMech, torque,
				estimate, in.voltageInput == VoltageInput.DUTY_CYCLE, span.turns, fEl, periodSource,
				poly ? 3 : 1, harmonicOrder, trajectory, null);
	}

	/** Highest harmonic order that fits below the Nyquist rate of the frame. */
	private static int harmonicOrder(final int requested, final double periodsPerSample) {
		// The epsilon guards against rounding at the Nyquist boundary.
		final double nyquist = Math.ceil(0.499999999 / periodsPerSample) - 1;
		// At least 2 is requested so harmonics are attempted, but the Nyquist limit may still
		// lower it to 1.
		return (int) Math.max(1, Math.min(Math.max(2, requested), nyquist));
	}

	/**
	 * Central difference inside, one-sided difference at both ends; a single sample gives zero
	 * speed.
	 */
	private static double[] slope(final double[] theta, final double dt) {
		final double[] omega = new double[theta.length];
		for (int i = 0; i < theta.length; i++) {
			final int a = Math.max(0, i - 1), b = Math.min(theta.length - 1, i + 1);
			omega[i] = b > a ? (theta[b] - theta[a]) / ((b - a) * dt) : 0;
		}
		return omega;
	}

	/** Weighted mean of {@code a} or {@code a*b}. */
	private static double mean(double[] wr, double[] a, double[] b) {
		double sum = 0, sumW = 0;
		for (int i = 0; i < wr.length; i++) {
			// Zero-weight samples are skipped entirely, so a NaN outside the window does not turn
			// the mean into NaN.
			if (wr[i] != 0) {
				sum += wr[i] * a[i] * (b == null ? 1 : b[i]);
				sumW += wr[i];
			}
		}
		return sum / sumW;
	}

}
