/*
 * Builds a panel where a combo box picks the hardware interface type and only that type's
 * configuration panel is shown beneath it. In init, each type's default object and panel are
 * created inside a try, and the type's name is listed only when both succeed; otherwise a line
 * goes to the Communicator log. Picking a name calls update with that type's stored default
 * object, and getHwInterface later reads the configured object back from the selected type's
 * panel. A connection listener disables every control while connected and re-enables them on
 * disconnect.
 */
package at.lcm.x2c.gui.communicator;

import at.lcm.communication.hardware.CANopen;
import at.lcm.communication.hardware.HwInterface;
import at.lcm.communication.hardware.PCAN;
import at.lcm.communication.hardware.Serial;
import at.lcm.communication.hardware.TCPIP;
import at.lcm.communication.hardware.USB;
import at.lcm.communication.hardware.VCICAN;
import at.lcm.x2c.communication.protocol.ILNet;
import at.lcm.x2c.communication.protocol.Protocol;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Vector;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JComboBox;
import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * GUI component that allows the selection of the hardware interface type and
 * provides means to configure each of the possible types that are available on
 * the current system.
 */
class InterfacePanel extends JPanel {
	private static final long serialVersionUID = 1L;
	protected static final Logger logger = LogManager.getLogger();

	/**
	 * These display strings are the combo box items, and the action listener, update and
	 * getHwInterface all match the selection against them by value.
	 */
	private static final String SERIAL_NAME     = "Serial";
	private static final String TCPIP_NAME      = "TCP/IP";
	private static final String PCAN_NAME       = "PCAN";
	private static final String USB_FTDI_NAME   = "USB-FTDI";
	private static final String VCICAN_NAME     = "VCI-CAN";
	private static final String CANOPEN_NAME    = "CANopen over PCAN";

	private JComboBox cmbType;
	/**
	 * Every panel except pnlTcpIp stays null when its creation threw or the system is not Windows,
	 * which is why updateEnableState null-checks them.
	 */
	private TcpIpConfigPanel pnlTcpIp;
	private SerialConfigPanel pnlSerial;
	private PcanConfigPanel pnlPcan;
	private UsbFtdiConfigPanel pnlUsbFtdi;
	private VCICANConfigPanel pnlVCICAN;
	private CANOpenConfigPanel pnlCANopen;

	// Default interfaces
	private Serial defaultSerial;
	/**
	 * Each default stays null when its constructor threw or the OS branch skipped it; defaultPCAN
	 * is also handed to the CANopen constructor, so CANopen receives null when new PCAN() threw.
	 */
	private USB defaultUSB;
	private PCAN defaultPCAN;
	private TCPIP defaultTcpIp;
	private VCICAN defaultVCICAN;
	private CANopen defaultCANopen;

	private Communicator gui;


	/**
	 * init runs before the connection listener is added because updateEnableState dereferences
	 * cmbType and pnlTcpIp, which only exist after init.
	 */
	InterfacePanel(Communicator gui) {
		this.gui = gui;

		// hidemode 3 gives invisible children no space, so the single visible config panel sits
		// directly under the combo box in the one growing column.
		setLayout(new MigLayout("hidemode 3, wrap 1", "[grow]"));

		init();

		// Connecting locks the type and its settings, and disconnecting unlocks them.
		gui.addConnectionListener(new Communicator.ConnectionListener() {
			@Override
			public void disconnected(Protocol oldProtocol) {
				updateEnableState(true);
			}

			@Override
			public void connected(Protocol newProtocol) {
				updateEnableState(false);
			}
		});
	}

	private void init() {
		cmbType = new JComboBox();
		cmbType.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				// The shown name is mapped back to its stored default object; a name matching no
				// constant does nothing.
				String selectedItem = cmbType.getSelectedItem().toString();
				if(selectedItem.equals(SERIAL_NAME)) {
					update(defaultSerial);
				} else if (selectedItem.equals(USB_FTDI_NAME)) {
					update(defaultUSB);
				} else if (selectedItem.equals(PCAN_NAME)) {
					update(defaultPCAN);
				} else if (selectedItem.equals(TCPIP_NAME)) {
					update(defaultTcpIp);
				} else if (selectedItem.equals(VCICAN_NAME)) {
					update(defaultVCICAN);
				} else if (selectedItem.equals(CANOPEN_NAME)) {
					// The cast goes through Object so it compiles whatever CANopen's declared type
					// is; at runtime defaultCANopen must be an HwInterface or null, or a
					// ClassCastException is thrown.
					update((HwInterface) (Object) defaultCANopen);
				}
			}
		});
		add(cmbType, "wrap, growx");

		Vector<String> valType = new Vector<String>();

		String osName = System.getProperty("os.name").toLowerCase();

		// The default object and panel are built before the name is added, so an exception from
		// either keeps the type out of the combo box and only writes a log line.
		try {
			defaultSerial = new Serial();
			pnlSerial = new SerialConfigPanel();
			valType.add(SERIAL_NAME);
			add(pnlSerial, "grow");
		} catch (Exception e) {
			gui.addLogLine(getInterfaceError(SERIAL_NAME));
		}

		// These interface components are only offered on Windows
		if(osName.startsWith("windows")) {
			try {
				defaultUSB = new USB();
				pnlUsbFtdi = new UsbFtdiConfigPanel();
				valType.add(USB_FTDI_NAME);
				add(pnlUsbFtdi, "grow");
			} catch (Exception e) {
				gui.addLogLine(getInterfaceError(USB_FTDI_NAME));
			}

			try {
				defaultPCAN = new PCAN();
				pnlPcan = new PcanConfigPanel();
				valType.add(PCAN_NAME);
				add(pnlPcan, "grow");
			} catch (Exception e) {
				gui.addLogLine(getInterfaceError(PCAN_NAME));
			}

			try {
				defaultVCICAN = new VCICAN();
				pnlVCICAN = new VCICANConfigPanel();
				valType.add(VCICAN_NAME);
				add(pnlVCICAN, "grow");
			} catch (Throwable t) {
				logger.catching(Level.INFO, t);
				gui.addLogLine(getInterfaceError(VCICAN_NAME));
			}

			try {
				// CANopen is built on defaultPCAN, so this block depends on the PCAN block above
				// having run first.
				defaultCANopen = new CANopen(defaultPCAN, 1, 8192, 1, 2, 1);

				pnlCANopen = new CANOpenConfigPanel();

				pnlCANopen.addChangeListener(new CANOpenConfigPanel.CANopenChangeListener() {
					@Override
					public void nodeConfigChanged(boolean syncNodeId, int nodeId) {
						if (syncNodeId) {
							// the communicator protocol is updated (hardware
							// interface and cobids) before the node id is set
							gui.pnlProtocol.updateCommunicatorProtocol();

							// Only an ILNet protocol receives the new node id; with any other
							// protocol only the protocol update above takes effect.
							Protocol prot = gui.getProtocol();
							if (prot instanceof ILNet) {
								((ILNet) prot).setNode(nodeId);

								// update the node id displayed in the protocol
								// dialog
								gui.pnlProtocol.update(prot);
							}
						}
					}
				});
				valType.add(CANOPEN_NAME);
				add(pnlCANopen, "grow");
			} catch (Throwable t) {
				gui.addLogLine(getInterfaceError(CANOPEN_NAME));
			}
		} else {
			// On other systems none of the four Windows types are offered; log lines are written
			// for the USB-FTDI and PCAN names.
			gui.addLogLine(getInterfaceError(USB_FTDI_NAME));
			gui.addLogLine(getInterfaceError(PCAN_NAME));
		}

		// TCP/IP is created outside any try, so it is always listed, and always last; an exception
		// here propagates out of the constructor.
		defaultTcpIp = new TCPIP("localhost", 12666);
		pnlTcpIp = new TcpIpConfigPanel();
		valType.addElement(TCPIP_NAME);
		add(pnlTcpIp, "grow");

		// Selecting index 0 goes through the action listener, which calls update with the first
		// listed type's default so only its panel stays visible.
		cmbType.setModel(new DefaultComboBoxModel<String>(valType));
		if(valType.size() > 0) {
			cmbType.setSelectedIndex(0);
		}
	}

	/**
	 * Shows the hardware interface of the Communicator's current protocol.
	 */
	void update() {
		update(gui.protocol.getHwInterface());
	}

	private void updateEnableState(boolean enabled) {
		cmbType.setEnabled(enabled);
		if(pnlSerial != null) {
			pnlSerial.updateEnableState(enabled);
		}
		if(pnlUsbFtdi != null) {
			pnlUsbFtdi.updateEnableState(enabled);
		}
		pnlTcpIp.updateEnableState(enabled);
		if(pnlPcan != null) {
			pnlPcan.updateEnableState(enabled);
		}
		if(pnlVCICAN != null) {
			pnlVCICAN.updateEnableState(enabled);
		}
		if (pnlCANopen != null) {
			pnlCANopen.updateEnableState(enabled);
		}
	}

	/**
	 * Every child is hidden first and the combo box re-shown, so a null or unmatched interface
	 * leaves just the combo box visible. The matching panel must have been built in init, or the
	 * call on it throws NullPointerException.
	 */
	void update(HwInterface hwInterface) {
		for(Component curComp : this.getComponents()) {
			curComp.setVisible(false);
		}
		cmbType.setVisible(true);

		if(hwInterface instanceof Serial){
			pnlSerial.setVisible(true);

			cmbType.setSelectedItem(SERIAL_NAME);
			pnlSerial.update((Serial)hwInterface);
		} else if(hwInterface instanceof USB) {
			cmbType.setSelectedItem(USB_FTDI_NAME);
			pnlUsbFtdi.setVisible(true);
			pnlUsbFtdi.update((USB)hwInterface);
		} else if(hwInterface instanceof PCAN) {
			pnlPcan.setVisible(true);
			cmbType.setSelectedItem(PCAN_NAME);
			pnlPcan.update((PCAN)hwInterface);
		} else if(hwInterface instanceof TCPIP) {
			pnlTcpIp.setVisible(true);
			cmbType.setSelectedItem(TCPIP_NAME);
			pnlTcpIp.update((TCPIP)hwInterface);
		} else if(hwInterface instanceof VCICAN) {
			pnlVCICAN.setVisible(true);
			cmbType.setSelectedItem(VCICAN_NAME);
			pnlVCICAN.update((VCICAN)hwInterface);
		} else if ((Object) hwInterface instanceof CANopen) {
			pnlCANopen.setVisible(true);
			cmbType.setSelectedItem(CANOPEN_NAME);
			pnlCANopen.update((CANopen) (Object) hwInterface);
		}
	}

	/**
	 * Asks the panel of the selected type for its interface; a selection matching no constant
	 * returns null.
	 */
	HwInterface getHwInterface() {
		String type = cmbType.getSelectedItem().toString();

		HwInterface hwInterface;

		if(type.equals(SERIAL_NAME)){
			hwInterface = pnlSerial.getHwInterface();
		} else if(type.equals(USB_FTDI_NAME)) {
			hwInterface = pnlUsbFtdi.getHwInterface();
		} else if(type.equals(PCAN_NAME)) {
			hwInterface = pnlPcan.getHwInterface();
		} else if(type.equals(TCPIP_NAME)) {
			hwInterface = pnlTcpIp.getHwInterface();
		} else if(type.equals(VCICAN_NAME)) {
			hwInterface = pnlVCICAN.getHwInterface();
		} else if (type.equals(CANOPEN_NAME)) {
			hwInterface = (HwInterface) (Object) pnlCANopen.getHwInterface();
		} else {
			hwInterface = null;
		}

		return hwInterface;
	}

	/**
	 * For example, PCAN gives "*** PCAN interface not available".
	 */
	private static String getInterfaceError(String ifaceName) {
		return "*** "+ifaceName+" interface not available";
	}
}
