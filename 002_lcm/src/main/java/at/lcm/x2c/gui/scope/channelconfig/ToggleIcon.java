/*
 * An Icon showing an on or off switch for the State given at construction; painting delegates to
 * one of two SVG icons loaded once for the class at 21 by 14 pixels and shared by every instance.
 */
package at.lcm.x2c.gui.scope.channelconfig;

import at.lcm.x2c.gui.utils.SvgIcon;

import java.awt.Component;
import java.awt.Graphics;

import javax.swing.Icon;

public class ToggleIcon implements Icon {

	public enum State {
		ON, OFF;
	}

	private static final int W = 21;
	private static final int H = 14;
	private static final SvgIcon ICON_ON = SvgIcon.load("/at/lcm/x2c/gui/scope/resource/toggle-on.svg", W, H, true);
	private static final SvgIcon ICON_OFF = SvgIcon.load("/at/lcm/x2c/gui/scope/resource/toggle-off.svg", W, H, true);

	private final State state;

	public ToggleIcon(State state) {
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
		(state == State.ON ? ICON_ON : ICON_OFF).paintIcon(c, g, x, y);
	}
}
