/*
 * Shows the PCAN channel, baud rate and CANopen settings as Swing controls. update fills the
 * controls from an existing CANopen object, and getHwInterface builds a new one from them. A
 * change to the node ID spinner or to the sync checkbox calls fireNodeConfigChanged, which reads
 * both controls and hands the pair to each registered CANopenChangeListener. The constructor runs
 * init before draw because draw adds the control fields that init creates.
 */
package at.lcm.x2c.gui.communicator;

import at.lcm.communication.hardware.CANopen;
import at.lcm.communication.hardware.PCAN;

import java.awt.Component;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.ArrayList;
import java.util.EventListener;
import java.util.List;

import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.JTextField;
import javax.swing.SpinnerNumberModel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import net.miginfocom.swing.MigLayout;

import peak.can.basic.TPCANBaudrate;
import peak.can.basic.TPCANHandle;

/**
 * Settings of a CANopen interface over PCAN, converted to and from a CANopen object.
 */
class CANOpenConfigPanel extends JPanel {
	private static final long serialVersionUID = 1L;

	/**
	 * Informed when the node ID or the choice to use it as LNet node ID changes.
	 */
	interface CANopenChangeListener extends EventListener {
		/**
		 * Receives the checkbox state and the node ID as they are when either control changes. The
		 * node ID lies in 1 to 127, the spinner model's range.
		 */
		void nodeConfigChanged(boolean syncNodeId, int nodeId);
	}

	/**
	 * The controls hold the panel's only copy of the settings; update writes them and
	 * getHwInterface reads them.
	 */
	private JComboBox<TPCANHandle> cmbChannel;
	private JComboBox<TPCANBaudrate> cmbBaudrate;
	private JSpinner spnNodeId;
	private JTextField txtSdoIndex;
	private JSpinner spnSubIndexDownload;
	private JSpinner spnSubIndexUpload;
	private JSpinner spnPdoNo;
	private JCheckBox chcSyncNodeId;

	/**
	 * Listeners are called in the order they were added. Adding one twice means it is called
	 * twice, and there is no way to remove one.
	 */
	private final List<CANopenChangeListener> listeners = new ArrayList<>();

	CANOpenConfigPanel() {
		init();
		draw();
	}

	private void init() {
		cmbChannel = new JComboBox<TPCANHandle>(TPCANHandle.values());
		cmbChannel.setSelectedItem(TPCANHandle.PCAN_USBBUS1);

		cmbBaudrate = new JComboBox<TPCANBaudrate>(TPCANBaudrate.values());
		cmbBaudrate.setSelectedItem(TPCANBaudrate.PCAN_BAUD_125K);

		// CANopen node IDs are 1 to 127
		spnNodeId = new JSpinner(new SpinnerNumberModel(1, 1, 127, 1));
		// Calling setValue from update also reaches this listener when the new value differs from
		// the shown one, so listeners hear loaded node IDs as well as user edits.
		spnNodeId.addChangeListener(new ChangeListener() {
			@Override
			public void stateChanged(ChangeEvent e) {
				fireNodeConfigChanged();
			}
		});

		// The object directory index is entered as hex digits with no "0x" prefix.
		txtSdoIndex = new JTextField("2000");
		// Both subindex spinners cover one unsigned byte, 0 to 255, and the TX PDO number is
		// limited to 1 to 4.
		spnSubIndexDownload = new JSpinner(new SpinnerNumberModel(1, 0, 255, 1));
		spnSubIndexUpload = new JSpinner(new SpinnerNumberModel(2, 0, 255, 1));
		spnPdoNo = new JSpinner(new SpinnerNumberModel(1, 1, 4, 1));

		chcSyncNodeId = new JCheckBox("Use Node ID for LNet");
		chcSyncNodeId.setToolTipText("The LNet node ID of the protocol follows the CANopen Node ID");
		// A checkbox sends item events on both selection and deselection, so listeners hear either
		// change.
		chcSyncNodeId.addItemListener(new ItemListener() {
			@Override
			public void itemStateChanged(ItemEvent e) {
				fireNodeConfigChanged();
			}
		});
	}

	private void draw() {
		// With wrap 2, every second component ends a row. The first column holds the labels, and
		// the second column takes extra width for the controls, so each label must be added
		// directly before its control.
		setLayout(new MigLayout("wrap 2", "[][grow]"));

		add(new JLabel("Channel:"));
		add(cmbChannel, "al right, grow");

		add(new JLabel("Baudrate:"));
		add(cmbBaudrate, "al right, grow");

		add(new JLabel("Node ID:"));
		add(spnNodeId, "al right, grow");

		add(new JLabel("SDO index (hex):"));
		add(txtSdoIndex, "al right, grow");

		add(new JLabel("SDO subindex download:"));
		add(spnSubIndexDownload, "al right, grow");

		add(new JLabel("SDO subindex upload:"));
		add(spnSubIndexUpload, "al right, grow");

		add(new JLabel("TX PDO number:"));
		add(spnPdoNo, "al right, grow");

		// The checkbox spans both columns alone on the last row.
		add(chcSyncNodeId, "span 2");
	}

	void addChangeListener(CANopenChangeListener listener) {
		listeners.add(listener);
	}

	private void fireNodeConfigChanged() {
		boolean sync = chcSyncNodeId.isSelected();
		// A SpinnerNumberModel built from int arguments holds Integer values, so the cast matches
		// the stored type.
		int nodeId = (Integer) spnNodeId.getValue();
		for (CANopenChangeListener listener : listeners) {
			listener.nodeConfigChanged(sync, nodeId);
		}
	}

	/**
	 * Enables or disables every direct child, including the labels; values are left as they are.
	 */
	void updateEnableState(boolean enable) {
		for (Component component : getComponents())
			component.setEnabled(enable);
	}

	/**
	 * Shows the settings of the interface.
	 */
	void update(CANopen canopen) {
		// Channel and baud rate are only set when the object carries a PCAN; otherwise the combo
		// boxes keep their current selection.
		PCAN pcan = canopen.getPCAN();
		if (pcan != null) {
			cmbChannel.setSelectedItem(pcan.getChannelHandle());
			cmbBaudrate.setSelectedItem(pcan.getBaudrate());
		}
		// If the value differs, the spinner fires a change, so listeners are informed of the
		// loaded node ID.
		spnNodeId.setValue(canopen.getNodeId());
		// Written as lower-case hex without a prefix, e.g. 0x2100 shows as 2100, the form
		// getHwInterface parses back with radix 16.
		txtSdoIndex.setText(Integer.toHexString(canopen.getSdoIndex()));
		spnSubIndexDownload.setValue(canopen.getSdoSubIndexDownload());
		spnSubIndexUpload.setValue(canopen.getSdoSubIndexUpload());
		spnPdoNo.setValue(canopen.getTxPdoNo());
	}

	/**
	 * Builds the interface from the controls. On failure an error dialog is shown and null is
	 * returned.
	 */
	CANopen getHwInterface() {
		CANopen canopen;
		try {
			PCAN pcan = new PCAN((TPCANHandle) cmbChannel.getSelectedItem(),
					(TPCANBaudrate) cmbBaudrate.getSelectedItem());
			// The SDO index text is trimmed and parsed in base 16, so " 2000 " gives 0x2000 =
			// 8192. Empty or non-hex text throws NumberFormatException.
			canopen = new CANopen(pcan, (Integer) spnNodeId.getValue(),
					Integer.parseInt(txtSdoIndex.getText().trim(), 16), (Integer) spnSubIndexDownload.getValue(),
					(Integer) spnSubIndexUpload.getValue(), (Integer) spnPdoNo.getValue());
		} catch (Exception e) {
			// Any exception ends here: one from the hex parse or one from the PCAN or CANopen
			// constructor. The dialog shows its message and null is returned, so callers must
			// check for null before using the result.
			canopen = null;
			JOptionPane.showMessageDialog(this, "Error creating CANopen object:\n" + e.getMessage(), "ERROR",
					JOptionPane.ERROR_MESSAGE);
		}
		return canopen;
	}
}
