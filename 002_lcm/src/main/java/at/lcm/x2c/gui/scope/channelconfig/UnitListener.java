/*
 * Applies one channel's unit field to its display config when Enter is pressed or focus leaves the
 * field, then notifies the pane of the change.
 */
package at.lcm.x2c.gui.scope.channelconfig;

import at.lcm.x2c.scope.ChannelConfig;

import java.awt.AWTEvent;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;

import javax.swing.JTextField;

public class UnitListener implements ActionListener, FocusListener {

	private ChannelConfigPane gui;
	private int channel;

	public UnitListener(ChannelConfigPane gui, int channel) {
		this.gui = gui;
		this.channel = channel;
	}

	@Override
	public void focusGained(FocusEvent e) {
	}

	@Override
	public void focusLost(FocusEvent e) {
		doWork(e);
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		doWork(e);
	}

	private void doWork(AWTEvent e) {
		ChannelConfig cc = null;
		JTextField tfUnit = (JTextField) e.getSource();
		try {
			cc = gui.mScope.getDisplayChannel(channel);
			// Trimmed so surrounding spaces are not stored; the finally block then shows the
			// stored unit, so " V " is displayed as "V".
			cc.setUnit(tfUnit.getText().trim());
			gui.fireConfigChanged(channel);
		} catch (Exception ex) {
			ex.printStackTrace();
		} finally {
			if (cc != null) tfUnit.setText(cc.getUnit());
		}
	}

}
