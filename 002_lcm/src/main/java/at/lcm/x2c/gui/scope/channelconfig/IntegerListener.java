/*
 * Copies one channel's integer-mode checkbox into that channel's display config whenever the
 * checkbox changes state, then tells the pane the channel's config changed.
 */
package at.lcm.x2c.gui.scope.channelconfig;

import at.lcm.x2c.scope.ChannelConfig;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.JCheckBox;

public class IntegerListener implements ItemListener {

	private ChannelConfigPane panel;
	private int channel;
	
	public IntegerListener(ChannelConfigPane panel, int channel) {
		super();
		this.panel = panel;
		this.channel = channel;
	}

	@Override
	public void itemStateChanged(ItemEvent e) {
		ChannelConfig config = panel.mScope.getDisplayChannel(channel);
		JCheckBox element = (JCheckBox) e.getSource();
		config.setIntegerMode(element.isSelected());
		panel.fireConfigChanged(channel);
	}

}
