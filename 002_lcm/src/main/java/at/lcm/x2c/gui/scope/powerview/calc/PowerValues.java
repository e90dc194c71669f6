package at.lcm.x2c.gui.scope.powerview.calc;

/**
 * Display values derived from one set of base values: per-phase, the sums,
 * THD, losses and the efficiencies.
 *
 * <p>Built from a {@link PowerBase} -- or from an average of base values.
 *
 * <ul>
 * <li>mechanical power: T*omega; loss: P_el - P_mech</li>
 * <li>converter efficiency from P_DC to P_AC; not available for reference voltages</li>
 * </ul>
 */
public final class PowerValues {

	public final PhaseValues[] phases;

	/** Total active power. */
	public final double pTotal;
	/** Total apparent power. */
	public final double sTotal;
	/** Total fundamental reactive power. */
	public final double q1Total;
	/** Distortion power, sqrt(s^2 - p^2 - q1^2). */
	public final double dTotal;
	/** Total reactive power, sqrt(s^2 - p^2). */
	public final double qTotal;
	/** True power factor. */
	public final double pfTotal;
	/** Fundamental-wave power factor. */
	public final double cosPhi1Total;

	/** System-wide THD over all three phases; NaN unless every phase has a value. */
	public final double thdUTotal;
	public final double thdNUTotal;
	public final double thdITotal;
	public final double thdNITotal;

	public final double udc, idc, pdc;
	public final double fEl, omegaMech, torque;

	public final double pMech, pLoss;
	/** Converter efficiency is invalid (NaN) at reference voltages. */
	public final Efficiency converter, motor, overall;

	/** Angle of the voltage vector in the d/q plane, from the q axis. */
	public final double deltaDegrees;
	/** Angle of the current vector in the d/q plane, from the q axis. */
	public final double gammaDegrees;

	public final PowerBase base;

	private PowerValues(final PowerBase base) {
		this.base = base;
		phases = new PhaseValues[3];
		double p = 0, s = 0, q1 = 0, p1 = 0;
		for (int k = 0; k < 3; k++) {
			phases[k] = PhaseValues.of(base.phases[k], base.harmonicOrder);
			// Only the analysed phases enter the sums, so single-phase totals ignore the NaN
			// phases B and C.
			if (k < base.phaseCount) {
				p += phases[k].p;
				s += phases[k].s;
				q1 += phases[k].q1;
				p1 += phases[k].p1;
			}
		}
		pTotal = p;
		sTotal = s;
		q1Total = q1;
		dTotal = PhaseValues.root(s * s - p * p - q1 * q1);
		qTotal = PhaseValues.root(s * s - p * p);
		// NaN when s is zero, for example with zero current.
		pfTotal = p / s;
		cosPhi1Total = p1 / Math.sqrt(p1 * p1 + q1 * q1);
		// System THD from the per-phase squares; a phase without value
		// disables the corresponding system value.
		final boolean poly = base.phaseCount == 3;
		double h2u = 0, n2u = 0, f2u = 0, h2i = 0, n2i = 0, f2i = 0;
		boolean allFu = poly, allFi = poly, allHu = poly, allHi = poly;
		for (int k = 0; k < 3; k++) {
			final PhaseBase ph = base.phases[k];
			allFu &= !Double.isNaN(phases[k].thdNU);
			allFi &= !Double.isNaN(phases[k].thdNI);
			allHu &= !Double.isNaN(phases[k].thdU);
			allHi &= !Double.isNaN(phases[k].thdI);
			// Once a phase lacks a value the flag stays false, so later phases are not added
			// either.
			if (allFu) {
				h2u += ph.uHarmonicSq;
				n2u += ph.uNoiseSq;
				f2u += phases[k].u1Rms * phases[k].u1Rms;
			}
			if (allFi) {
				h2i += ph.iHarmonicSq;
				n2i += ph.iNoiseSq;
				f2i += phases[k].i1Rms * phases[k].i1Rms;
			}
		}
		// The factor 2 suggests harmonic sums hold squared amplitudes while f2u holds squared rms
		// values; the ratio relies on that scaling.
		thdUTotal = allFu && allHu ? Math.sqrt(h2u / (2 * f2u)) : Double.NaN;
		thdITotal = allFi && allHi ? Math.sqrt(h2i / (2 * f2i)) : Double.NaN;
		// THD+N is raised to at least THD, so rounding cannot report noise-including distortion
		// below distortion alone.
		thdNUTotal = allFu ? PhaseValues.atLeast(PhaseValues.root(n2u / f2u), thdUTotal) : Double.NaN;
		thdNITotal = allFi ? PhaseValues.atLeast(PhaseValues.root(n2i / f2i), thdITotal) : Double.NaN;
		udc = base.udc;
		idc = base.idc;
		pdc = base.pdc;
		fEl = base.fEl;
		omegaMech = base.omegaMech;
		torque = base.torque;
		pMech = base.torque * base.omegaMech;
		pLoss = p - pMech;
		// Reference voltages give computed, not measured, AC power, so converter efficiency would
		// mean nothing.
		converter = base.voltagesAreReferences ? Efficiency.of(Double.NaN, Double.NaN)
				: Efficiency.of(base.pdc, p);
		motor = Efficiency.of(p, pMech);
		overall = Efficiency.of(base.pdc, pMech);
		double uRms2 = 0, iRms2 = 0;
		for (int k = 0; k < base.phaseCount; k++) {
			uRms2 += phases[k].uRms * phases[k].uRms;
			iRms2 += phases[k].iRms * phases[k].iRms;
		}
		// The rms over the analysed phases sets the scale for the negligible-vector test.
		deltaDegrees = angleFromQDegrees(base.ud, base.uq, Math.sqrt(uRms2 / base.phaseCount));
		gammaDegrees = angleFromQDegrees(base.id, base.iq, Math.sqrt(iRms2 / base.phaseCount));
	}

	/**
	 * The angle of a signal in the d/q plane in degrees (-180..180, measured from q).
	 * NaN when the vector is negligible relative to the rms, or not finite.
	 */
	static double angleFromQDegrees(final double d, final double q, final double rms) {
		final double length = Math.hypot(d, q);
		if (Double.isNaN(length) || Double.isInfinite(length)
				|| !(length > 1e-9 * rms) || length <= 0) {
			return Double.NaN;
		}
		// Zero at the positive q axis; a positive d component gives a negative angle.
		return Math.toDegrees(Math.atan2(-d, q));
	}

	public static PowerValues of(final PowerBase base) {
		return new PowerValues(base);
	}

	/**
	 * Copper losses from a stator resistance in Ω/phase: the resistance times the
	 * sum of the squared phase rms currents over the analysed phases.
	 * NaN for a non-positive resistance.
	 */
	public double copperLosses(final double rs) {
		if (!(rs > 0)) {
			return Double.NaN;
		}
		double sum = 0;
		for (int k = 0; k < base.phaseCount; k++) {
			sum += phases[k].iRms * phases[k].iRms;
		}
		return rs * sum;
	}

}
