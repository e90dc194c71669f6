/*
 * Copies a check box's selected state into one channel's visible flag and fires a config change.
 * It does not refresh the widgets, and any exception is only printed.
 */
package at.lcm.x2c.gui.scope.channelconfig;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.JCheckBox;

public class VisibleListener implements ItemListener {
	private ChannelConfigPane gui;
	private int channel;

	public VisibleListener(ChannelConfigPane gui, int ch) {
		this.gui = gui;
		this.channel = ch;
	}

	public void itemStateChanged(ItemEvent e) {
		JCheckBox cb = (JCheckBox) e.getSource();

		try {
			gui.mScope.getDisplayChannel(channel).setVisible(cb.isSelected());
			gui.fireConfigChanged(channel);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
}
