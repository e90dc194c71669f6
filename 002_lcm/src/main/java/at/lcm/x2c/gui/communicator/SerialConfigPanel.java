/*
 * Edits the parameters of a serial interface: baud rate, data bits, parity, stop bits and port.
 * init creates the controls with their defaults and renderers, and draw lays them out in two
 * columns. getHwInterface turns the current selections into a Serial object, and update copies a
 * Serial object back into the controls. The port list comes from Serial.getPortNames and is
 * rebuilt on construction and on each press of the refresh button. The baud rate and port combos
 * are editable, so their selected item may be typed text rather than a list entry.
 */
package at.lcm.x2c.gui.communicator;

import at.lcm.communication.hardware.HwInterface;
import at.lcm.communication.hardware.Serial;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.DefaultComboBoxModel;
import javax.swing.DefaultListCellRenderer;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;

/**
 * Settings of a serial interface, converted to and from a Serial object.
 */
class SerialConfigPanel extends JPanel {
	private static final long serialVersionUID = 1L;

	private JComboBox cmbBaudrate;
	private JComboBox cmbDatabits;
	private JComboBox cmbParity;
	private JComboBox cmbStopbits;
	private JComboBox cmbPorts;
	private JButton bttRefreshPorts;

	/**
	 * @throws Exception
	 *             if the serial driver is not available
	 */
	SerialConfigPanel() throws Exception {
		init();
		draw();
	}

	private void init() {
		String[] valBaudrate = { "9600", "19200", "38400", "57600", "115200", "230400", "460800", "921600" };
		// The combo is editable, so any rate may be typed. Its selection is therefore a String,
		// which getHwInterface parses.
		cmbBaudrate = new JComboBox(valBaudrate);
		cmbBaudrate.setEditable(true);
		cmbBaudrate.setSelectedItem("115200");

		cmbDatabits = new JComboBox(Serial.Databits.values());
		cmbDatabits.setRenderer(new DefaultListCellRenderer() {
			private static final long serialVersionUID = 1L;

			@Override
			public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected,
					boolean cellHasFocus) {
				// Shows the enum's numeric driver value rather than its constant name.
				String text = value == null ? "" : Integer.toString(((Serial.Databits) value).getDriverValue());
				return super.getListCellRendererComponent(list, text, index, isSelected, cellHasFocus);
			}
		});
		cmbDatabits.setSelectedItem(Serial.Databits.BITS_8);

		cmbParity = new JComboBox(Serial.Parity.values());
		cmbParity.setRenderer(new DefaultListCellRenderer() {
			private static final long serialVersionUID = 1L;

			@Override
			public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected,
					boolean cellHasFocus) {
				// Shows the lower-cased constant name, e.g. NONE shows as none.
				String text = value == null ? "" : value.toString().toLowerCase();
				return super.getListCellRendererComponent(list, text, index, isSelected, cellHasFocus);
			}
		});
		cmbParity.setSelectedItem(Serial.Parity.NONE);

		cmbStopbits = new JComboBox(Serial.Stopbits.values());
		cmbStopbits.setRenderer(new DefaultListCellRenderer() {
			private static final long serialVersionUID = 1L;

			@Override
			public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected,
					boolean cellHasFocus) {
				String text;
				if (value == null) {
					text = "";
				} else {
					// Any constant other than the two listed cases is shown as 2.
					switch ((Serial.Stopbits) value) {
					case STOPBITS_1:
						text = "1";
						break;
					case STOPBITS_1_5:
						text = "1.5";
						break;
					default:
						text = "2";
						break;
					}
				}
				return super.getListCellRendererComponent(list, text, index, isSelected, cellHasFocus);
			}
		});
		cmbStopbits.setSelectedItem(Serial.Stopbits.STOPBITS_1);

		// Editable, so a port that is not listed (e.g. a pseudo terminal) can be typed in
		cmbPorts = new JComboBox();
		cmbPorts.setEditable(true);
		// The combo is sized from this sample text, so its width does not depend on which ports
		// are found.
		cmbPorts.setPrototypeDisplayValue("/dev/ttyUSB00");
		// This must run after cmbPorts is created. No selection exists yet, so the first port
		// found is selected.
		refreshPorts();

		bttRefreshPorts = new JButton("Refresh ports");
		bttRefreshPorts.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				refreshPorts();
			}
		});
	}

	/**
	 * Lists the ports of the system. The current port stays selected.
	 */
	private void refreshPorts() {
		// The selection is read before setModel, because replacing the model also replaces the
		// selection.
		Object curSelection = cmbPorts.getSelectedItem();
		String[] ports = Serial.getPortNames();
		cmbPorts.setModel(new DefaultComboBoxModel(ports));
		// A previous selection is kept even if it is not in the new list, which works because the
		// combo is editable. With no previous selection the first port is chosen; an empty list
		// leaves nothing selected.
		if (curSelection != null && !curSelection.toString().isEmpty()) {
			cmbPorts.setSelectedItem(curSelection);
		} else if (ports.length > 0) {
			cmbPorts.setSelectedIndex(0);
		}
	}

	private void draw() {
		setLayout(new MigLayout("wrap 2", "[][grow]"));

		add(new JLabel("Baudrate:"));
		add(cmbBaudrate, "al right, grow");

		add(new JLabel("Data bits:"));
		add(cmbDatabits, "al right, grow");

		add(new JLabel("Parity:"));
		add(cmbParity, "al right, grow");

		add(new JLabel("Stop bits:"));
		add(cmbStopbits, "al right, grow");

		add(new JLabel("Port:"));
		add(cmbPorts, "al right, grow");
		add(bttRefreshPorts, "span, align right");
	}

	/**
	 * Builds the interface from the controls. On failure an error dialog is shown and null is
	 * returned.
	 */
	HwInterface getHwInterface() {
		Serial serial;
		try {
			// A typed rate such as "abc" throws NumberFormatException, and a null selection throws
			// NullPointerException. Both are caught below.
			int baudrate = Integer.parseInt(cmbBaudrate.getSelectedItem().toString());
			Serial.Databits databits = (Serial.Databits) cmbDatabits.getSelectedItem();
			Serial.Parity parity = (Serial.Parity) cmbParity.getSelectedItem();
			Serial.Stopbits stopbits = (Serial.Stopbits) cmbStopbits.getSelectedItem();
			Object port = cmbPorts.getSelectedItem();
			// When no port is selected, an empty string is passed instead of null.
			serial = new Serial(baudrate, databits, parity, stopbits, port == null ? "" : port.toString().trim());
		} catch (Exception e) {
			serial = null;
			JOptionPane.showMessageDialog(this, "Error creating Serial object:\n" + e.getMessage(), "ERROR",
					JOptionPane.ERROR_MESSAGE);
		}
		return serial;
	}

	void updateEnableState(boolean enable) {
		for (Component component : getComponents())
			component.setEnabled(enable);
	}

	void update(Serial serial) {
		// The rate is matched as text. Because the combo is editable, a rate that is not in the
		// list is still shown.
		cmbBaudrate.setSelectedItem(Integer.toString(serial.getBaudRate()));
		cmbDatabits.setSelectedItem(serial.getDatabits());
		cmbParity.setSelectedItem(serial.getParity());
		cmbStopbits.setSelectedItem(serial.getStopbits());
		cmbPorts.setSelectedItem(serial.getPortName());
	}
}
