package at.lcm.x2c.gui.utils;

import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.awt.Rectangle;

/**
 * Helpers for windows and components.
 */
public final class GuiUtils {

	private GuiUtils() {
	}

	/**
	 * Tells whether a window with the given bounds would be invisible, e.g. because the screen it
	 * was placed on is no longer attached.
	 *
	 * @return true if the rectangle overlaps no screen (always true without a display)
	 */
	public static boolean isOffscreen(int x, int y, int width, int height) {
		// Without a display there are no screens to test against, and asking for them would throw
		// a HeadlessException.
		if (GraphicsEnvironment.isHeadless()) {
			return true;
		}
		Rectangle bounds = new Rectangle(x, y, width, height);
		for (GraphicsDevice device : GraphicsEnvironment.getLocalGraphicsEnvironment().getScreenDevices()) {
			// Any overlap counts, even a partial one, so a window that is only partly on a screen
			// is not offscreen.
			if (device.getDefaultConfiguration().getBounds().intersects(bounds)) {
				return false;
			}
		}
		return true;
	}
}
