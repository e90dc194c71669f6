package at.lcm.x2c.gui.utils;

import at.lcm.x2c.utils.Version;

import java.awt.Component;

import javax.swing.Box;
import javax.swing.JLabel;
import javax.swing.JToolBar;

/**
 * The logo at the right end of a tool bar. No logo art is shipped: a text label stands in.
 */
public final class CompanyLogo {

	private CompanyLogo() {
	}

	/**
	 * Pushes the given components to the right end of the tool bar and adds the logo after them.
	 *
	 * @param toolBar
	 *            tool bar to complete
	 * @param trailing
	 *            components placed right-aligned before the logo, e.g. the help button
	 */
	public static void addToToolbarEnd(JToolBar toolBar, Component... trailing) {
		// The glue takes all free width, so it has to come first to push the trailing components
		// and the label to the right end.
		toolBar.add(Box.createHorizontalGlue());
		for (Component component : trailing) {
			toolBar.add(component);
		}
		toolBar.addSeparator();
		toolBar.add(new JLabel("X2C " + Version.EDITION + " Edition"));
	}
}
