/*
 * A Swing panel for the serial settings of a USB-FTDI link: baud rate, data bits, parity, stop
 * bits and a device port. The port list holds device indices from 0 up to
 * USB.getConnectedDevices() minus one, and PortRefreshWorker refills it. The worker runs once in
 * the constructor and again in the background each time the refresh button is pressed. update
 * pushes an existing USB object's settings into the combo boxes. getHwInterface reads the current
 * selections back and builds a new USB object, showing an error dialog and returning null if
 * construction throws.
 */
package at.lcm.x2c.gui.communicator;

import at.lcm.communication.hardware.HwInterface;
import at.lcm.communication.hardware.USB;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Arrays;

import javax.swing.DefaultComboBoxModel;
import javax.swing.DefaultListCellRenderer;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.SwingWorker;

import net.miginfocom.swing.MigLayout;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

class UsbFtdiConfigPanel extends JPanel {
	private static final long serialVersionUID = 1L;
	private static final Logger logger = LogManager.getLogger();

	private JComboBox cmbBaudrate;
	private JComboBox cmbDatabits;
	private JComboBox cmbParity;
	private JComboBox cmbStopbits;
	private JComboBox cmbPorts;
	private JButton bttRefreshPorts;

	UsbFtdiConfigPanel() {
		init();
		draw();
	}

	/**
	 * The constructor runs on whichever thread creates the worker and disables the port list and
	 * the refresh button; done re-enables both, so a refresh cannot be started twice at once.
	 */
	private class PortRefreshWorker extends SwingWorker<Void, Void> {
		private PortRefreshWorker() {
			cmbPorts.setEnabled(false);
			bttRefreshPorts.setEnabled(false);
		}

		/**
		 * Stays null if doInBackground throws, and done then leaves the existing port model
		 * untouched.
		 */
		private String[] ports;

		@Override
		protected Void doInBackground() throws Exception {
			int noPorts = USB.getConnectedDevices();
			// Ports are named by index only, so three connected devices give "0", "1" and "2".
			String[] ports = new String[noPorts];
			for (int i = 0; i < noPorts; i++) {
				ports[i] = Integer.toString(i);
			}

			this.ports = ports;
			return null;
		}

		@Override
		protected void done() {
			if (ports != null) {
				// The current selection is read before the model is replaced so that it can be
				// restored afterwards.
				Object curSelection = cmbPorts.getSelectedItem();
				cmbPorts.setSelectedItem(null);

				cmbPorts.setModel(new DefaultComboBoxModel(ports));
				// contains compares by String equality. If "1" was selected and the new list is
				// "0", "1", then "1" stays selected. If only "0" remains, index 0 is chosen, and
				// an empty list leaves nothing selected.
				if (curSelection != null && Arrays.asList(ports).contains(curSelection))
					cmbPorts.setSelectedItem(curSelection);
				else if (ports.length > 0)
					cmbPorts.setSelectedIndex(0);
			}

			cmbPorts.setEnabled(true);
			bttRefreshPorts.setEnabled(true);
		}
	}

	private void init() {
		// Baud rates are kept as strings, parsed back with Integer.valueOf in getHwInterface, and
		// matched via Integer.toString in update. Because the combo box is not editable, a rate
		// not in this list leaves the selection unchanged.
		String[] valBaudrate = { "38400", "115200", "750000" };
		cmbBaudrate = new JComboBox(valBaudrate);
		cmbBaudrate.setSelectedItem("750000");

		USB.Databits[] databits = { USB.Databits.BITS_8 };
		cmbDatabits = new JComboBox(databits);
		// Renders the enum constant as the plain digit "8" instead of its constant name.
		cmbDatabits.setRenderer(new DefaultListCellRenderer() {
			private static final long serialVersionUID = 1L;

			@Override
			public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected,
					boolean cellHasFocus) {
				USB.Databits databits = (USB.Databits) value;

				switch (databits) {
				case BITS_8:
					return super.getListCellRendererComponent(list, "8", index, isSelected, cellHasFocus);
				default:
					return null;
				}
			}
		});
		cmbDatabits.setSelectedItem(USB.Databits.BITS_8);

		// Every Parity constant is offered, and the renderer below maps the five known ones to
		// lower-case words.
		USB.Parity[] parity = USB.Parity.values();
		cmbParity = new JComboBox(parity);
		cmbParity.setRenderer(new DefaultListCellRenderer() {
			private static final long serialVersionUID = 1L;

			@Override
			public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected,
					boolean cellHasFocus) {
				USB.Parity parity = (USB.Parity) value;
				String parityText;

				switch (parity) {
				case NONE:
					parityText = "none";
					break;
				case EVEN:
					parityText = "even";
					break;
				case ODD:
					parityText = "odd";
					break;
				case MARK:
					parityText = "mark";
					break;
				case SPACE:
					parityText = "space";
					break;
				default:
					return null;
				}

				return super.getListCellRendererComponent(list, parityText, index, isSelected, cellHasFocus);
			}
		});
		cmbParity.setSelectedItem(USB.Parity.NONE);

		// Only one and two stop bits are offered, shown as "1" and "2" by the renderer.
		USB.Stopbits[] stopbits = { USB.Stopbits.STOP_BITS_1, USB.Stopbits.STOP_BITS_2 };
		cmbStopbits = new JComboBox(stopbits);
		cmbStopbits.setRenderer(new DefaultListCellRenderer() {
			private static final long serialVersionUID = 1L;

			@Override
			public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected,
					boolean cellHasFocus) {
				USB.Stopbits stopbits = (USB.Stopbits) value;

				switch (stopbits) {
				case STOP_BITS_1:
					return super.getListCellRendererComponent(list, "1", index, isSelected, cellHasFocus);
				case STOP_BITS_2:
					return super.getListCellRendererComponent(list, "2", index, isSelected, cellHasFocus);
				default:
					return null;
				}
			}
		});
		cmbStopbits.setSelectedItem(USB.Stopbits.STOP_BITS_1);

		// Starts empty and is filled by the refresh at the end of init.
		cmbPorts = new JComboBox();

		bttRefreshPorts = new JButton("Refresh ports");
		bttRefreshPorts.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				// execute runs doInBackground on a worker thread and then calls done on the event
				// dispatch thread, so the GUI stays responsive while devices are counted.
				new PortRefreshWorker().execute();
			}
		});

		// The first refresh runs on the creating thread, so the port list is filled before the panel
		// is drawn. A failure is only logged, which leaves the port list empty.
		PortRefreshWorker refreshWorker = new PortRefreshWorker();
		try {
			refreshWorker.doInBackground();
		} catch (Exception ex) {
			logger.error(ex);
		}
		refreshWorker.done();
	}

	private void draw() {
		// "wrap 2" puts each label and its control on one row, and the second column takes any
		// extra width.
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
		// span lets the button take a full row of its own below the port selection.
		add(bttRefreshPorts, "span, align right");
	}

	HwInterface getHwInterface() {
		// The selected baud string is parsed back to a number, for example "115200" becomes
		// 115200.
		int baudrate = Integer.valueOf(cmbBaudrate.getSelectedItem().toString());
		USB.Databits databits = (USB.Databits) cmbDatabits.getSelectedItem();
		USB.Parity parity = (USB.Parity) cmbParity.getSelectedItem();
		USB.Stopbits stopbits = (USB.Stopbits) cmbStopbits.getSelectedItem();
		// The port entry is an index string, so "2" selects device index 2.
		int port = Integer.valueOf(cmbPorts.getSelectedItem().toString());

		USB usb;
		try {
			usb = new USB(baudrate, databits, parity, stopbits, port);
		} catch (Exception e) {
			// Callers receive null after the error dialog and must handle that case.
			usb = null;
			JOptionPane.showMessageDialog(this, "Error creating USB-FTDI object:\n" + e.getMessage(), "ERROR",
					JOptionPane.ERROR_MESSAGE);
		}
		return usb;
	}

	void updateEnableState(boolean enable) {
		for (Component component : getComponents())
			component.setEnabled(enable);
	}

	void update(USB usb) {
		String baudrate = Integer.toString(usb.getBaudRate());
		USB.Databits databits = usb.getDatabits();
		USB.Parity parity = usb.getParityMode();
		USB.Stopbits stopbits = usb.getStopbits();
		// Converted to a string so that it equals the "0", "1", … entries in the port model; an
		// index that is not listed leaves the port selection unchanged.
		String port = Integer.toString(usb.getPort());

		cmbBaudrate.setSelectedItem(baudrate);
		cmbDatabits.setSelectedItem(databits);
		cmbParity.setSelectedItem(parity);
		cmbStopbits.setSelectedItem(stopbits);
		cmbPorts.setSelectedItem(port);
	}
}
