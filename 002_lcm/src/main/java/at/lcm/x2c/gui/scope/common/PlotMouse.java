package at.lcm.x2c.gui.scope.common;

/**
 * Mouse-interaction thresholds shared by the plot panels: how close a click must be
 * to a channel to hover/select it, the slop that distinguishes a click from the start
 * of a drag, and how close the mouse must come to a marker or cursor line to grab it.
 */
public final class PlotMouse
{
	/** Max distance (px) from a curve for a click to select that channel. */
	public static final double NEAR_CHANNEL_DISTANCE = 12.0;

	/** Movement (px) allowed between press and release before a click becomes a drag. */
	public static final double CLICK_TOLERANCE = 3.0;

	/** Max distance (px) to grab a marker. */
	public static final double MARKER_HIT_DISTANCE = 10.0;

	/** Max distance (px) to grab a horizontal or vertical cursor line. */
	public static final double CURSOR_HIT_DISTANCE = 5.0;

	/**
	 * This class only holds constants, so it is never instantiated. All distances are in screen
	 * pixels, and a cursor line needs a closer approach than a marker.
	 */
	private PlotMouse()
	{
	}
}
