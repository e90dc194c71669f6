/*
 * Shows a read-only summary of one system as label pairs: its name, description, dotted path, and
 * the lengths of its systems and blocks arrays. The constructor builds the empty labels once.
 * setSystem refills them each time, so one panel can be reused as the shown system changes.
 */
package at.lcm.x2c.gui.communicator;

import at.lcm.x2c.core.structure.XSystem;

import java.util.List;

import javax.swing.JLabel;
import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;

/**
 * GUI component that displays information about a selected system.
 */
class SystemPanel extends JPanel {
	private static final long serialVersionUID = 1L;

	private JLabel lblName;
	private JLabel lblDescription;
	private JLabel lblPath;
	private JLabel lblSystems;
	private JLabel lblBlocks;

	SystemPanel() {
		// Two columns, with the value column stretching. Five fixed rows are spaced 10 pixels
		// apart, and a final growing row keeps them at the top.
		this.setLayout(new MigLayout("wrap 2, fill", "[][grow,fill]", "[]10[]10[]10[]10[][grow]"));

		this.add(new JLabel("Name:"));
		lblName = new JLabel();
		this.add(lblName);

		this.add(new JLabel("Description:"));
		lblDescription = new JLabel();
		this.add(lblDescription);

		this.add(new JLabel("Path:"));
		lblPath = new JLabel();
		this.add(lblPath);

		this.add(new JLabel("Subsystems:"));
		lblSystems = new JLabel();
		this.add(lblSystems);

		this.add(new JLabel("Blocks:"));
		lblBlocks = new JLabel();
		this.add(lblBlocks);
	}

	/**
	 * Shows the properties of a system. Expects a non-null system.
	 */
	void setSystem(XSystem system) {
		lblName.setText(system.getName());
		lblDescription.setText(system.getDescription());

		// Path of subsystem names below the root, e.g. "Controller.Current"
		List<String> names = system.asSystemNames(true);
		// An empty name list is shown as a dash instead of an empty label.
		lblPath.setText(names.isEmpty() ? "-" : String.join(".", names));

		lblSystems.setText(Integer.toString(system.getSystems().length));
		// The count comes from getBlocks(false), so it depends on what that flag selects.
		lblBlocks.setText(Integer.toString(system.getBlocks(false).length));
	}
}
