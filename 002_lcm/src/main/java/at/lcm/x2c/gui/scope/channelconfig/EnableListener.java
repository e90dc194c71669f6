/*
 * Copies a check box's selected state into one channel's enable flag. It then refreshes that
 * channel's widgets from the model before firing a config change.
 */
package at.lcm.x2c.gui.scope.channelconfig;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.JCheckBox;

class EnableListener implements ItemListener {
	private ChannelConfigPane gui;
	private int channelId;

	EnableListener(ChannelConfigPane gui, int channelId) {
		this.gui = gui;
		this.channelId = channelId;
	}

	public void itemStateChanged(ItemEvent ev) {
		boolean enable = ((JCheckBox) ev.getSource()).isSelected();
		gui.mScope.getDisplayChannel(channelId).setEnable(enable);
		gui.updateGuiFromModel(channelId);
		gui.fireConfigChanged(channelId);
	}
}
