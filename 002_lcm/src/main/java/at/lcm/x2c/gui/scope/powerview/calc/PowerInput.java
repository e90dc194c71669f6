package at.lcm.x2c.gui.scope.powerview.calc;

/**
 * All inputs of one analysis: the aligned channel arrays of the scope frame plus
 * the analysis settings.
 *
 * <p>Each channel is either {@code null} (not available) or sampled with
 * {@link #dt}. Single-phase systems take the phase-A signals as the only signal.
 */
public final class PowerInput {

	/**
	 * All channel arrays must be at least as long as the analysis window, since they are indexed
	 * by the same sample positions.
	 */
	public double[] ua, ub, uc;
	public double[] ia, ib, ic;
	public double[] udc, idc;
	/** Raw angle, unwrapped by the analysis; null if not available. */
	public double[] angle;
	public double[] speed;
	public double[] torque;

	/** Sample time of the frame; must be greater than zero. */
	public double dt;

	/** 3 (default) or 1 (single-phase). */
	public int phases = 3;
	/** The channels carry line-to-line voltages (three-phase voltage input only). */
	public boolean lineToLine;
	/** Highest harmonic order; the effective order is also bounded by the Nyquist rate. */
	public int harmonicCount = 40;

	public boolean motor = true;
	public VoltageInput voltageInput = VoltageInput.VOLTS;
	/** Fixed DC-link voltage, used by the voltage conversion when no DC-link channel is set. */
	public double fixedUdc = 24;
	public boolean commonModeRemoval;

	public AngleScale angleScale = AngleScale.RADIANS;
	public boolean angleMechanical;
	public SpeedSource speedSource = SpeedSource.CHANNEL;
	public SpeedUnit speedUnit = SpeedUnit.RPM;
	/** The speed channel carries the electrical speed, not the mechanical speed. */
	public boolean speedElectrical;

	/**
	 * Must be at least 1, or the analysis fails; it also divides speeds and scales torque.
	 */
	public int polePairs = 4;
	public TorqueSource torqueSource = TorqueSource.NONE;
	/** Permanent flux linkage [Vs] for {@link TorqueSource#ESTIMATE}. */
	public double fluxLinkage = 0.01;
	/** Direct-axis and quadrature inductance [H]; equal values: no reluctance torque. */
	public double ld, lq;

}
