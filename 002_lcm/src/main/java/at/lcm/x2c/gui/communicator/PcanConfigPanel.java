/*
 * Holds the editable settings of a PCAN interface: combo boxes over the channel, baud rate and
 * mode enums of the PCAN library, and two text fields for the CAN IDs in hexadecimal. The
 * constructor fills the controls with defaults and then lays them out. update copies an existing
 * PCAN object into the controls, and getHwInterface builds a new one from them, so the two convert
 * in opposite directions. updateEnableState locks or unlocks all child controls together.
 */
package at.lcm.x2c.gui.communicator;

import at.lcm.communication.hardware.HwInterface;
import at.lcm.communication.hardware.PCAN;

import java.awt.Component;

import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;

import net.miginfocom.swing.MigLayout;

import peak.can.basic.TPCANBaudrate;
import peak.can.basic.TPCANHandle;
import peak.can.basic.TPCANMode;

/**
 * Settings of a PCAN interface, converted to and from a PCAN object.
 */
class PcanConfigPanel extends JPanel {
	private static final long serialVersionUID = 1L;

	private JComboBox<TPCANHandle> cmbChannel;
	private JComboBox<TPCANBaudrate> cmbBaudrate;
	private JComboBox<TPCANMode> cmbMode;
	private JTextField txtTxId;
	private JTextField txtRxId;

	PcanConfigPanel() {
		init();
		draw();
	}

	private void init() {
		cmbChannel = new JComboBox<TPCANHandle>(TPCANHandle.values());
		cmbChannel.setSelectedItem(TPCANHandle.PCAN_USBBUS1);

		cmbBaudrate = new JComboBox<TPCANBaudrate>(TPCANBaudrate.values());
		cmbBaudrate.setSelectedItem(TPCANBaudrate.PCAN_BAUD_125K);

		cmbMode = new JComboBox<TPCANMode>(TPCANMode.values());
		cmbMode.setSelectedItem(TPCANMode.PCAN_MODE_STANDARD);

		txtTxId = new JTextField("7F0");
		txtRxId = new JTextField("7F1");
	}

	private void draw() {
		setLayout(new MigLayout("wrap 2", "[][grow]"));

		add(new JLabel("Channel:"));
		add(cmbChannel, "al right, grow");

		add(new JLabel("Baudrate:"));
		add(cmbBaudrate, "al right, grow");

		add(new JLabel("Mode:"));
		add(cmbMode, "al right, grow");

		add(new JLabel("Tx-ID (hex):"));
		add(txtTxId, "al right, grow");

		add(new JLabel("Rx-ID (hex):"));
		add(txtRxId, "al right, grow");
	}

	void updateEnableState(boolean enable) {
		// Only the direct children are toggled, and the labels are among them, so they grey out
		// along with the inputs.
		for (Component component : getComponents())
			component.setEnabled(enable);
	}

	void update(PCAN can) {
		cmbChannel.setSelectedItem(can.getChannelHandle());
		cmbBaudrate.setSelectedItem(can.getBaudrate());
		cmbMode.setSelectedItem(can.getMode());
		// IDs are shown in lower case without a prefix, e.g. 2032 shows as 7f0; getHwInterface
		// parses this form back with radix 16.
		txtTxId.setText(Integer.toHexString(can.getTxId()));
		txtRxId.setText(Integer.toHexString(can.getRxId()));
	}

	/**
	 * Builds the interface from the controls. On failure an error dialog is shown and null is
	 * returned.
	 */
	HwInterface getHwInterface() {
		PCAN can;
		try {
			// The text is trimmed and parsed with radix 16, e.g. " 7F0 " gives 2032. Empty or
			// non-hex text throws NumberFormatException, which the catch below turns into the
			// error dialog.
			int txId = Integer.parseInt(txtTxId.getText().trim(), 16);
			int rxId = Integer.parseInt(txtRxId.getText().trim(), 16);
			// The constructor takes rxId before txId, the reverse of the order of the fields on
			// screen.
			can = new PCAN((TPCANHandle) cmbChannel.getSelectedItem(), (TPCANBaudrate) cmbBaudrate.getSelectedItem(),
					(TPCANMode) cmbMode.getSelectedItem(), rxId, txId);
		} catch (Exception e) {
			// A null result tells the caller that no interface could be built; the reason has
			// already been shown to the user.
			can = null;
			JOptionPane.showMessageDialog(this, "Error creating PCAN object:\n" + e.getMessage(), "ERROR",
					JOptionPane.ERROR_MESSAGE);
		}
		return can;
	}
}
