/*
 * Supplies a combo box with a fixed color palette, built once from two default color arrays, while
 * the selected item lives in one display channel's config rather than in the model. Reading the
 * selection returns that channel's color. Setting it stores the color on the config and then calls
 * fireConfigChanged for the channel. Any exception on either path is printed; a failed read
 * returns null.
 */
package at.lcm.x2c.gui.scope.channelconfig;

import at.lcm.x2c.scope.ChannelConfig;
import at.lcm.x2c.scope.MathChannelConfig;

import java.awt.Color;

import javax.swing.AbstractListModel;
import javax.swing.ComboBoxModel;

public class ColorModel extends AbstractListModel implements ComboBoxModel {
	private static final long serialVersionUID = 1L;

	private static final Color[] COLORS;

	static {
		// Pane colors come first, so indices below ChannelConfigPane.DEFAULT_COLORS.length pick
		// from that array.
		COLORS = concat(ChannelConfigPane.DEFAULT_COLORS,
				MathChannelConfig.DEFAULT_COLORS);
	}

	private static Color[] concat(Color[] a, Color[] b) {
		Color[] ret = new Color[a.length + b.length];
		System.arraycopy(a, 0, ret, 0, a.length);
		System.arraycopy(b, 0, ret, a.length, b.length);
		return ret;
	}

	private ChannelConfigPane gui;
	private int channelId;

	ColorModel(ChannelConfigPane gui, int channelId) {
		this.gui = gui;
		this.channelId = channelId;
	}

	public Object getElementAt(int index) {
		return COLORS[index];
	}

	public int getSize() {
		return COLORS.length;
	}

	public Object getSelectedItem() {
		try {
			ChannelConfig config = gui.mScope.getDisplayChannel(channelId);
			return config.getColor();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return null;
	}

	public void setSelectedItem(Object obj) {
		try {
			ChannelConfig config = gui.mScope.getDisplayChannel(channelId);
			config.setColor((Color) obj);
			gui.fireConfigChanged(channelId);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
}
