/*
 * Applies one channel's gain field to its display config when Enter is pressed or focus leaves the
 * field, then tells the pane the channel changed. Text that does not parse as a number is not
 * applied, and the finally block rewrites the field from the gain the config holds.
 */
package at.lcm.x2c.gui.scope.channelconfig;

import at.lcm.x2c.scope.ChannelConfig;

import java.awt.AWTEvent;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;

import javax.swing.JTextField;

public class GainListener implements ActionListener, FocusListener {

	private ChannelConfigPane gui;
	private int channel;

	public GainListener(ChannelConfigPane gui, int channel) {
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
		JTextField tfGain = (JTextField) e.getSource();
		try {
			cc = gui.mScope.getDisplayChannel(channel);
			try {
				// Double.valueOf trims surrounding whitespace and accepts forms such as 1e-3, so "
				// 2 " sets a gain of 2.0.
				cc.setGain(Double.valueOf(tfGain.getText()));
				gui.fireConfigChanged(channel);
			} catch (NumberFormatException nfex) {
				// User typed something non-numeric: restore the current value.
				tfGain.setText(String.valueOf(cc.getGain()));
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		finally {
			tfGain.setText(String.valueOf(cc.getGain()));
		}
	}

}
