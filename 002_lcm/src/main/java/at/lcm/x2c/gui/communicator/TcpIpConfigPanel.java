/*
 * A Swing panel for editing the remote host and port of a TCP/IP link. update copies an existing
 * TCPIP object into the two fields, and getHwInterface builds a new TCPIP object from whatever the
 * fields hold when it is called. updateEnableState switches every child component, labels
 * included.
 */
package at.lcm.x2c.gui.communicator;

import at.lcm.communication.hardware.HwInterface;
import at.lcm.communication.hardware.TCPIP;

import java.awt.Component;
import java.text.DecimalFormat;

import javax.swing.JFormattedTextField;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.text.NumberFormatter;

import net.miginfocom.swing.MigLayout;

class TcpIpConfigPanel extends JPanel {
	private static final long serialVersionUID = 1L;

	private JTextField txtRemoteHost;
	private JFormattedTextField txtRemotePort;

	TcpIpConfigPanel() {
		init();
		draw();
	}

	private void init() {
		setLayout(new MigLayout("wrap 2", "[][grow]"));

		txtRemoteHost = new JTextField();
		txtRemoteHost.setColumns(15);
		txtRemoteHost.setHorizontalAlignment(SwingConstants.LEFT);

		// The pattern has no grouping separator, so a port such as 8080 is shown and parsed as
		// plain digits, and the committed value is a Number rather than text.
		txtRemotePort = new JFormattedTextField(new NumberFormatter(new DecimalFormat("#####")));
		txtRemotePort.setColumns(5);
		txtRemotePort.setHorizontalAlignment(SwingConstants.LEFT);
	}

	private void draw() {
		add(new JLabel("IP address/hostname:"));
		add(txtRemoteHost, "growx");

		add(new JLabel("Port:"));
		add(txtRemotePort, "growx");
	}

	void updateEnableState(boolean enable) {
		// getComponents returns the labels as well as the inputs, so the labels grey out together
		// with the fields.
		for (Component component : getComponents())
			component.setEnabled(enable);
	}

	void update(TCPIP tcpip) {
		txtRemoteHost.setText(tcpip.getRemoteHost());
		txtRemotePort.setValue(tcpip.getRemotePort());
	}

	HwInterface getHwInterface() {
		String remoteHost = txtRemoteHost.getText();
		// getValue returns the last committed value, not the raw text, so typed text counts only
		// once the field has committed it; intValue turns the parsed Number into the port, for
		// example 8080L becomes 8080.
		int remotePort = ((Number) txtRemotePort.getValue()).intValue();

		TCPIP tcpip = new TCPIP(remoteHost, remotePort);
		return tcpip;
	}
}
