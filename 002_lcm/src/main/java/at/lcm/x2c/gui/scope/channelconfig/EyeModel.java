package at.lcm.x2c.gui.scope.channelconfig;

/**
 * Per-channel view model for a channel's eye toggle: {@code true} = visible.
 */
public interface EyeModel {

	/** Whether channel {@code ch} is currently visible. */
	boolean isOpen(int ch);

	/** Toggles channel {@code ch}'s visibility and returns the new state. */
	boolean toggle(int ch);

	/** Tooltip text for the eye toggle. */
	String getToolTip();
}
