package at.lcm.x2c.gui.scope.powerview.calc;

/** One analysis result: base values only -- what {@link PowerAnalysis} produces and {@link PowerAverager} averages. */
public final class PowerBase {

	public final PhaseBase[] phases;

	public final double ud, uq, id, iq;
	public final double udc, idc, pdc;
	public final double omegaMech, torque;
	public final boolean torqueEstimated;

	/** Duty-cycle input: the voltages are references, not measurements. */
	public final boolean voltagesAreReferences;

	/** Full periods in the analysis window. */
	public final int turns;

	/** Electrical frequency. */
	public final double fEl;

	/** What the period slicing was based on; null if analysis failed. */
	public final PeriodSource periodSource;

	/** Number of phases the system was analysed with (1 or 3). */
	public final int phaseCount;

	/** Highest harmonic order actually in the sums (after the Nyquist trim). */
	public final int harmonicOrder;

	/**
	 * dq signals over the period window ([ud, uq, id, iq]); null where no angle
	 * was available, single entries null where voltages or currents were missing.
	 */
	public final double[][] trajectory;

	/** Why there is no result; null if valid. */
	public final String message;

	public PowerBase(final PhaseBase[] phases, final double ud, final double uq, final double id, final double iq,
			final double udc, final double idc, final double pdc, final double omegaMech, final double torque,
			final boolean torqueEstimated, final boolean voltagesAreReferences, final int turns,
			final double fEl, final PeriodSource periodSource, final int phaseCount, final int harmonicOrder,
			final double[][] trajectory, final String message) {
		this.phases = phases;
		this.ud = ud;
		this.uq = uq;
		this.id = id;
		this.iq = iq;
		this.udc = udc;
		this.idc = idc;
		this.pdc = pdc;
		this.omegaMech = omegaMech;
		this.torque = torque;
		this.torqueEstimated = torqueEstimated;
		this.voltagesAreReferences = voltagesAreReferences;
		this.turns = turns;
		this.fEl = fEl;
		this.periodSource = periodSource;
		this.phaseCount = phaseCount;
		this.harmonicOrder = harmonicOrder;
		this.trajectory = trajectory;
		this.message = message;
	}

	public static PowerBase failure(final String message) {
		// The same PhaseBase instance is shared by all three phases; it holds only NaN and null
		// values.
		final PhaseBase none = new PhaseBase(Double.NaN, Double.NaN, Double.NaN, null, null);
		return new PowerBase(new PhaseBase[] { none, none, none }, Double.NaN, Double.NaN, Double.NaN, Double.NaN,
				Double.NaN, Double.NaN, Double.NaN, Double.NaN, Double.NaN, false, false, 0, Double.NaN, null, 3, 0,
				null, message);
	}

	public boolean isValid() {
		return message == null;
	}

}
