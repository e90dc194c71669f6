/*
 * A dialog that lists CAN device identifiers reported by VCICAN.getDeviceIdentifiers and lets the
 * user pick one. A discovery runs in the constructor, and the "Discover" button repeats it. A
 * single click records the highlighted entry in curDevice, so a later discovery reselects it. A
 * double click stores it in selectedDevice and closes the dialog, and showDialog returns that
 * value, or null if none was chosen.
 */
package at.lcm.x2c.gui.communicator;

import at.lcm.communication.hardware.VCICAN;

import java.awt.Dimension;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;
import javax.swing.SwingWorker;

import net.miginfocom.swing.MigLayout;

public class VCICANDiscoveryDialog extends JDialog {
	private static final long serialVersionUID = 1L;

	private MutableList list;
	private JButton bttUpdate;

	/**
	 * Starts as the caller's current ID and is used to preselect the matching entry;
	 * selectedDevice stays null until a double click.
	 */
	private String curDevice;
	private String selectedDevice;

	VCICANDiscoveryDialog(Window parent, String device) {
		super(parent);
		setLocationRelativeTo(parent);

		curDevice = device;
		setTitle("Device Selection");
		setLayout(new MigLayout("wrap 1, fill", "", "[][grow][]"));

		list = new MutableList();
		list.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		list.setSelectedIndex(-1);
		list.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseClicked(MouseEvent e) {
				// single click
				if (e.getClickCount() == 1) {
					curDevice = getSelectedDevice();
				}
				// double click
				else if (list.isEnabled() && e.getClickCount() == 2) {
					selectedDevice = getSelectedDevice();
					VCICANDiscoveryDialog.this.setVisible(false);
					VCICANDiscoveryDialog.this.dispose();
				}
			}
		});

		JScrollPane scrList = new JScrollPane();
		scrList.setViewportView(list);

		bttUpdate = new JButton("Discover");
		bttUpdate.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				// run() rather than execute() performs the discovery on the calling thread instead
				// of a background thread.
				new DiscoveryWorker().run();
			}
		});

		add(new JLabel("Devices:"));
		add(scrList, "grow");
		add(bttUpdate, "align center");

		setPreferredSize(new Dimension(300, 300));

		// Discovery runs before pack so the list content is present when the dialog is sized and
		// first shown.
		new DiscoveryWorker().run();

		pack();
	}

	/**
	 * With the dialog modal, as the config panel sets it, setVisible blocks until the dialog is
	 * hidden, so selectedDevice is read only after the user has finished.
	 */
	String showDialog() {
		setVisible(true);

		return selectedDevice;
	}

	private String getSelectedDevice() {
		String device;

		Object selectedValue = list.getSelectedValue();
		if (selectedValue != null)
			device = (String) selectedValue;
		else
			device = null;

		return device;

	}

	class DiscoveryWorker extends SwingWorker<String[], Void> {
		DiscoveryWorker() {
			bttUpdate.setEnabled(false);
		}

		@Override
		protected String[] doInBackground() throws Exception {
			String[] devices = VCICAN.getDeviceIdentifiers();
			return devices;
		}

		@Override
		protected void done() {
			String[] devices;
			try {
				devices = get();
			} catch (Exception e) {
				// Any discovery failure is treated as finding no devices, which leads to the
				// placeholder entry below.
				devices = new String[0];
			}

			list.setSelectedIndex(-1);
			list.getContents().clear();
			for (String device : devices) {
				list.getContents().addElement(device);

				// Restores the previous choice, for example the ID passed in by the caller, if it
				// is among the newly found devices.
				if (curDevice != null && curDevice.equals(device))
					list.setSelectedValue(device, true);
			}

			if (devices.length > 0) {
				list.setEnabled(true);
				list.setToolTipText("<html>Discovered devices<br>Double-click to select & close window</html>");
			} else {
				list.setEnabled(false);
				list.getContents().addElement("<< No devices found >>");
				list.setToolTipText("No devices found");
			}

			bttUpdate.setEnabled(true);
		}
	}

	/**
	 * A JList whose model is always the DefaultListModel created in its constructor, exposed
	 * through getContents so entries can be added and cleared.
	 */
	class MutableList extends JList {
		private static final long serialVersionUID = 1L;

		public MutableList() {
			super(new DefaultListModel());
		}

		DefaultListModel getContents() {
			return (DefaultListModel) getModel();
		}
	}
}
