package at.lcm.x2c.gui.scope.common;

/**
 * Selectable trace rendering style.
 *
 * <p>{@link #STEP} connects consecutive samples with a zero-order-hold horizontal
 * step (a datapoint holds its value until the next one arrives).
 * {@link #LINE} connects them with a straight segment. {@link #DOTS} draws each
 * sample as a point (shape) with no connecting line.</p>
 */
public enum PlotType
{
	/**
	 * With STEP, a change in value shows as a vertical edge at the x of the new sample.
	 */
	STEP, LINE, DOTS;
}
