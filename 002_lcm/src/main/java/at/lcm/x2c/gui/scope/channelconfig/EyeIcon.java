/*
 * An Icon that draws an open or a closed eye, chosen by the State given at construction, by
 * delegating to one of two SVG icons loaded once for the class from the classpath.
 */
package at.lcm.x2c.gui.scope.channelconfig;

import at.lcm.x2c.gui.utils.SvgIcon;

import java.awt.Component;
import java.awt.Graphics;

import javax.swing.Icon;

public class EyeIcon implements Icon {

	public enum State {
		OPEN, CLOSED;
	}

	/** Classpath resources of the open and closed eye icons. */
	static final String OPEN_RESOURCE = "/at/lcm/x2c/gui/scope/resource/eye.svg";
	static final String CLOSED_RESOURCE = "/at/lcm/x2c/gui/scope/resource/eye-slash.svg";

	/**
	 * Both SVG icons are loaded at this size and the same values are reported as the icon's
	 * dimensions, so layout matches what is painted.
	 */
	private static final int W = 18;
	private static final int H = 14;

	// One shared instance per state, reused for every draw call.
	private static final SvgIcon OPEN_ICON = SvgIcon.load(OPEN_RESOURCE, W, H, false);
	private static final SvgIcon CLOSED_ICON = SvgIcon.load(CLOSED_RESOURCE, W, H, false);

	private final State state;

	public EyeIcon(State state) {
		this.state = state;
	}

	@Override
	public int getIconWidth() {
		return W;
	}

	@Override
	public int getIconHeight() {
		return H;
	}

	@Override
	public void paintIcon(Component c, Graphics g, int x, int y) {
		(state == State.OPEN ? OPEN_ICON : CLOSED_ICON).paintIcon(c, g, x, y);
	}
}
