/*
 * Builds the content of the About dialog and shows it in a modal plain message box. The
 * application icon sits in a left column spanning three rows, beside the edition title, the
 * version and the Java runtime.
 */
package at.lcm.x2c.gui.communicator;

import at.lcm.x2c.utils.Utils;
import at.lcm.x2c.utils.Version;

import java.awt.Component;
import java.awt.Font;
import java.awt.Image;
import java.util.List;

import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Content of the "About" dialog: application icon, edition and version.
 */
class AboutPanel extends JPanel {
	private static final long serialVersionUID = 1L;
	private static final Logger logger = LogManager.getLogger();

	AboutPanel() {
		// Two columns 20 px apart; since the icon spans three rows, the version and Java lines
		// wrap into the second column below the title.
		setLayout(new MigLayout("wrap 2", "[]20[]", "[][][]"));

		JLabel lblIcon = new JLabel();
		try {
			List<Image> images = Utils.getApplicationIconImages();
			// the largest image comes last
			lblIcon.setIcon(new ImageIcon(images.get(images.size() - 1)));
		} catch (Exception e) {
			// A missing icon only leaves the label empty, so the dialog still opens.
			logger.warn("Application icon not available: {}", e.getMessage());
		}
		add(lblIcon, "spany 3, top");

		JLabel lblTitle = new JLabel("X2C " + Version.EDITION + " Edition");
		// Bold and 1.5 times the default size, e.g. a 12 pt font becomes 18 pt.
		lblTitle.setFont(lblTitle.getFont().deriveFont(Font.BOLD, lblTitle.getFont().getSize2D() * 1.5f));
		add(lblTitle);
		add(new JLabel("Version " + Version.getVersion()));
		add(new JLabel("Java " + System.getProperty("java.version") + " (" + System.getProperty("java.vendor") + ")"));
	}

	/**
	 * Shows the modal "About" dialog.
	 *
	 * @param parent
	 *            parent of the dialog
	 */
	static void showDialog(Component parent) {
		JOptionPane.showMessageDialog(parent, new AboutPanel(), "About X2C", JOptionPane.PLAIN_MESSAGE);
	}
}
