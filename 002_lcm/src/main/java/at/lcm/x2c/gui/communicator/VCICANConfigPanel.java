/*
 * A Swing panel for a CAN link: hardware ID, baud rate, and transmit and receive IDs entered in
 * hex. Baud rates appear as short names such as "125K". getBaudrateName and getBaudrate convert
 * between these names and the Baudrate enum, so the two must stay in step. The "..." button opens
 * VCICANDiscoveryDialog modally and copies the chosen device ID back into the hardware ID field.
 */
package at.lcm.x2c.gui.communicator;

import at.lcm.communication.hardware.HwInterface;
import at.lcm.communication.hardware.VCICAN;
import at.lcm.communication.hardware.VCICAN.Baudrate;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import net.miginfocom.swing.MigLayout;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

class VCICANConfigPanel extends JPanel {
	private static final long serialVersionUID = 1L;
	private static final Logger logger = LogManager.getLogger();

	private JComboBox cmbBaudrate;
	private JTextField txtTxId;
	private JTextField txtRxId;
	private JTextField txtHwId;
	private JButton bttOpenHwList;

	VCICANConfigPanel() {
		init();
		draw();
	}

	private void init() {
		String[] valBaudrate = { getBaudrateName(Baudrate.BAUDRATE_125K), getBaudrateName(Baudrate.BAUDRATE_250K),
				getBaudrateName(Baudrate.BAUDRATE_500K), getBaudrateName(Baudrate.BAUDRATE_1M) };

		txtHwId = new JTextField(10);

		cmbBaudrate = new JComboBox(valBaudrate);

		// Default IDs are hex text, so "7F0" parses to 2032 and "7F1" to 2033 in getHwInterface.
		txtTxId = new JTextField("7F0");
		txtRxId = new JTextField("7F1");

		bttOpenHwList = new JButton("...");
		bttOpenHwList.setToolTipText("Device selection");
		bttOpenHwList.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				VCICANDiscoveryDialog dlg = new VCICANDiscoveryDialog(SwingUtilities.getWindowAncestor(VCICANConfigPanel.this),
						txtHwId.getText());
				dlg.setModal(true);

				// wait for user selection (modal dlg)
				String newValue = dlg.showDialog();
				// null means the dialog was closed without a double-click selection, so the field
				// keeps its old value.
				if (newValue != null)
					txtHwId.setText(newValue);
			}
		});
	}

	private void draw() {
		setLayout(new MigLayout("wrap 2", "[][grow]"));

		add(new JLabel("Hardware ID:"));
		// split 2 places the text field and the "..." button in the same cell.
		add(txtHwId, "split 2, al right, grow");
		add(bttOpenHwList, "al right");

		add(new JLabel("Baudrate:"));
		add(cmbBaudrate, "al right, grow");

		add(new JLabel("Tx-ID (hex):"));
		add(txtTxId, "al right, grow");

		add(new JLabel("Rx-ID (hex):"));
		add(txtRxId, "al right, grow");
	}

	void updateEnableState(boolean enable) {
		for (Component component : getComponents())
			component.setEnabled(enable);
	}

	void update(VCICAN can) {
		String baudrate = getBaudrateName(can.getBaudrate());
		// toHexString produces lower case, for example 2032 becomes "7f0"; Integer.valueOf with
		// radix 16 reads both cases.
		String txId = Integer.toHexString(can.getTxId());
		String rxId = Integer.toHexString(can.getRxId());

		cmbBaudrate.setSelectedItem(baudrate);
		txtTxId.setText(txId);
		txtRxId.setText(rxId);
		txtHwId.setText(can.getHardwareId());
	}

	HwInterface getHwInterface() {
		Baudrate baudrate = getBaudrate(cmbBaudrate.getSelectedItem().toString());
		int txId = Integer.valueOf(txtTxId.getText(), 16);
		int rxId = Integer.valueOf(txtRxId.getText(), 16);
		String hwId = txtHwId.getText();

		// The receive ID is passed before the transmit ID in this constructor call.
		VCICAN can = new VCICAN(hwId, baudrate, (short) 0, rxId, txId);
		return can;
	}

	/**
	 * Maps each enum constant to the label shown in the combo box; any other constant is logged
	 * and yields null.
	 */
	private String getBaudrateName(Baudrate baudrate) {
		switch (baudrate) {
		case BAUDRATE_125K:
			return "125K";
		case BAUDRATE_250K:
			return "250K";
		case BAUDRATE_500K:
			return "500K";
		case BAUDRATE_1M:
			return "1M";
		default:
			logger.error("Invalid baud rate");
			return null;
		}
	}

	private Baudrate getBaudrate(String baudrateName) {
		// Relies on each label being the suffix of its constant name, so "250K" becomes
		// BAUDRATE_250K.
		return Baudrate.valueOf("BAUDRATE_" + baudrateName);
	}
}
