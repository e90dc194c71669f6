package at.lcm.x2c.gui.utils.help;

import java.awt.Component;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;

import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.KeyStroke;

/**
 * The "Help" menu shared by all windows: a fixed set of help pages, a
 * separator, and "What's This?" on the last entry.
 * Pages open the help site directly; only "What's This?" arms the help mode.
 */
public final class HelpMenu {
	
	/**
	 * Static factory only.
	 */
	private HelpMenu() {}
	
	/**
	 * @param parent opener parent for error dialogs
	 * @param mode   the help mode of the window the menu belongs to
	 */
	public static JMenu create(Component parent, HelpMode mode) {
		JMenu menu = new JMenu("Help");
		menu.add(page(parent, "Getting Started: Your First Signal",
				HelpTopic.GETTING_STARTED));
		menu.add(page(parent, "Communicator Manual", HelpTopic.COMMUNICATOR));
		menu.add(page(parent, "Scope Manual", HelpTopic.SCOPE));
		menu.add(page(parent, "Execution Time Estimator Manual", HelpTopic.ETE));
		menu.add(page(parent, "Keyboard Shortcuts", HelpTopic.KEYBOARD_SHORTCUTS));
		
		menu.addSeparator();
		
		JMenuItem whatsThis = new JMenuItem("What's This?");
		whatsThis.setAccelerator(
				KeyStroke.getKeyStroke(KeyEvent.VK_F1, InputEvent.SHIFT_DOWN_MASK));
		// Same toggle as the toolbar button. The accelerator shows the Shift+F1 key that
		// HelpMode.install binds on the root pane.
		whatsThis.addActionListener(e -> mode.toggle());
		menu.add(whatsThis);
		return menu;
	}
	
	/**
	 * Page items open help directly; they neither check nor arm the help mode.
	 */
	private static JMenuItem page(Component parent, String text,
			HelpTopic topic) {
		JMenuItem item = new JMenuItem(text);
		// The opener is read at click time.
		item.addActionListener(
				e -> HelpMode.opener.accept(parent, topic));
		return item;
	}
	
}
