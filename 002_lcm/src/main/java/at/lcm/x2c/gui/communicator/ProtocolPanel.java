package at.lcm.x2c.gui.communicator;

import at.lcm.x2c.communication.protocol.CommunicatorHelper;
import at.lcm.x2c.communication.protocol.ILNet;
import at.lcm.x2c.communication.protocol.Protocol;

import java.awt.Component;

import javax.swing.JComboBox;
import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;

/**
 * GUI component that allows the selection of the protocol type and its
 * configuration (LNet: node ID). Settings are locked while connected.
 */
class ProtocolPanel extends JPanel {
	private static final long serialVersionUID = 1L;

	private Communicator gui;

	private JComboBox<ProtocolType> cmbType;
	private LNetConfigPanel pnlLNet;

	ProtocolPanel(Communicator gui) {
		this.gui = gui;

		// hidemode 3 makes invisible components take no space.
		setLayout(new MigLayout("hidemode 3, wrap 1", "[grow]"));

		cmbType = new JComboBox<ProtocolType>(ProtocolType.values());
		cmbType.setSelectedItem(ProtocolType.LNET);
		add(cmbType, "growx");

		pnlLNet = new LNetConfigPanel();
		add(pnlLNet, "grow");

		// Settings are locked while connected and unlocked after a disconnect.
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

	private void updateEnableState(boolean enabled) {
		for (Component component : getComponents()) {
			component.setEnabled(enabled);
		}
		// The LNet panel's controls are not direct children, so they need their own call.
		pnlLNet.updateEnableState(enabled);
	}

	/**
	 * Connects to the target with the selected interface and node ID; on success the
	 * communicator's protocol is the opened one. Runs off the event thread.
	 */
	void connect() throws Exception {
		// The node ID is taken from the LNet panel at the time of the call.
		new CommunicatorHelper(gui).connectLNet(gui.getHwInterfaceSelection(), getNode(), true);
	}

	/**
	 * Sets the communicator's protocol from the current Setup tab values, without connecting.
	 */
	void updateCommunicatorProtocol() {
		new CommunicatorHelper(gui).getLNet(gui.getHwInterfaceSelection(), getNode());
	}

	/**
	 * Shows the communicator's protocol.
	 */
	void update() {
		update(gui.protocol);
	}

	/**
	 * Shows the given protocol; {@code null} leaves the panel unchanged.
	 */
	void update(Protocol protocol) {
		if (protocol == null) {
			return;
		}
		// If no type name matches, the current selection stays.
		for (ProtocolType type : ProtocolType.values()) {
			if (type.getName().equals(protocol.getType())) {
				cmbType.setSelectedItem(type);
			}
		}
		// Protocols that are not LNet leave the LNet panel unchanged.
		if (protocol instanceof ILNet) {
			pnlLNet.update((ILNet) protocol);
		}
	}

	private int getNode() {
		return pnlLNet.getLNet().getNode();
	}
}
