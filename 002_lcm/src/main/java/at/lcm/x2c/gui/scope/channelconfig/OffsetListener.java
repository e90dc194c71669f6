/*
 * Applies one channel's offset field to its display config on Enter or focus loss, then notifies
 * the pane.
 */
package at.lcm.x2c.gui.scope.channelconfig;

import at.lcm.x2c.scope.ChannelConfig;

import java.awt.AWTEvent;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;

import javax.swing.JTextField;

public class OffsetListener implements ActionListener, FocusListener {

	private ChannelConfigPane gui;
	private int channel;

	public OffsetListener(ChannelConfigPane gui, int channel) {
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
		ChannelConfig config = gui.mScope.getDisplayChannel(channel);
		JTextField tf = (JTextField) e.getSource();
		try {
			// Double.valueOf trims whitespace, so " -1.5 " stores -1.5; text it cannot parse
			// leaves the offset unchanged and the field is reset to the stored value, while a
			// successful parse leaves the typed text in place.
			config.setOffset(Double.valueOf(tf.getText()));
			gui.fireConfigChanged(channel);
		} catch (NumberFormatException nfe) {
			tf.setText(String.valueOf(config.getOffset()));
		}
	}

}
