/*
 * Builds a MigLayout grid of per-channel editing rows for a Scope and keeps the rows in step with
 * its channel configurations. The constructor first adds any missing channels to the scope. It
 * then adds a header row at grid row 0 and one Row per normal and per math channel. Each Row wires
 * its widgets to per-channel listener objects and to fireConfigChanged, which notifies the
 * registered ChannelConfigListeners. Refreshes copy the scope's settings into the widgets with the
 * updating flag set, so item listeners skip the events those refreshes cause. Changing
 * columnsExpanded, mathChannelsShown, readOnly or eyeModel each triggers a full updateGui.
 */
package at.lcm.x2c.gui.scope.channelconfig;

import at.lcm.x2c.gui.scope.JMathSourcePane;
import at.lcm.x2c.gui.scope.JSourcePane;
import at.lcm.x2c.gui.utils.help.HelpTopic;
import at.lcm.x2c.scope.ChannelConfig;
import at.lcm.x2c.scope.Scope;

import java.awt.Color;
import java.awt.event.ItemListener;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

import net.miginfocom.swing.MigLayout;

/**
 * The channel configuration table: one row per channel C1..Cn and per math channel M1..M4 with
 * enable, visibility, color, label, source and (collapsible) gain, offset, unit and integer mode.
 * Rows address the scope's channels by display index.
 */
public class ChannelConfigPane extends JPanel {

	private static final long serialVersionUID = 1L;

	/** Default colors of the channels C1..C8. */
	public static Color[] DEFAULT_COLORS = { Color.BLUE, Color.RED, new Color(0x00, 0xA0, 0x00), Color.MAGENTA,
			Color.ORANGE, Color.CYAN.darker(), Color.DARK_GRAY, Color.PINK.darker() };

	/** Notified when the configuration of a channel was changed in the pane. */
	public interface ChannelConfigListener {
		/**
		 * Receives the row's display index; math channels have indexes from maxChannels upward.
		 */
		void configChanged(int channelId);
	}

	Scope mScope;

	private final int maxChannels;
	private final List<ChannelConfigListener> listeners = new ArrayList<>();
	private final List<Row> rows = new ArrayList<>();
	/**
	 * Components that are hidden while the columns are collapsed: the headers of columns 6 to 9
	 * and each row's gain, offset, unit and integer widgets.
	 */
	private final List<JComponent> extraColumns = new ArrayList<>();
	private final JButton btnColumns = new JButton();
	private EyeModel eyeModel;
	private boolean columnsExpanded = false;
	private boolean mathChannelsShown = false;
	private boolean readOnly = false;
	/**
	 * Set during programmatic refreshes so that item listeners ignore the events fired by
	 * setSelected.
	 */
	private boolean updating = false;

	/** The widgets of one row. */
	private final class Row {
		final int channel;
		final boolean math;
		final JCheckBox enable = new JCheckBox();
		final JLabel name = new JLabel();
		final JCheckBox visible = new JCheckBox();
		final ColorButton color;
		final JTextField label = new JTextField(10);
		final JTextField gain = new JTextField(5);
		final JTextField offset = new JTextField(5);
		final JTextField unit = new JTextField(4);
		final JCheckBox integer = new JCheckBox();
		final JSourcePane source;
		final JMathSourcePane mathSource;
		final List<JComponent> all = new ArrayList<>();

		/**
		 * mathIndex is -1 for a normal channel. For a math channel it is the math index, and
		 * channel is maxChannels plus that index.
		 */
		Row(int channel, int mathIndex) {
			this.channel = channel;
			this.math = mathIndex >= 0;
			name.setText(mScope.getDisplayChannelName(channel));
			color = new ColorButton(mScope.getDisplayChannel(channel).getColor(), c -> {
				mScope.getDisplayChannel(channel).setColor(c);
				fireConfigChanged(channel);
			});
			enable.addItemListener(guarded(new EnableListener(ChannelConfigPane.this, channel)));
			final VisibleListener visibleListener = new VisibleListener(ChannelConfigPane.this, channel);
			// The updating check is done inline here rather than through guarded. With an eye
			// model, the toggle goes to the model instead of the channel's visible listener.
			visible.addItemListener(e -> {
				if (updating) {
					return;
				}
				if (eyeModel != null) {
					eyeModel.toggle(channel);
					fireConfigChanged(channel);
				} else {
					visibleListener.itemStateChanged(e);
				}
			});
			LabelListener labelListener = new LabelListener(ChannelConfigPane.this, channel);
			label.addActionListener(labelListener);
			label.addFocusListener(labelListener);
			GainListener gainListener = new GainListener(ChannelConfigPane.this, channel);
			gain.addActionListener(gainListener);
			gain.addFocusListener(gainListener);
			OffsetListener offsetListener = new OffsetListener(ChannelConfigPane.this, channel);
			offset.addActionListener(offsetListener);
			offset.addFocusListener(offsetListener);
			UnitListener unitListener = new UnitListener(ChannelConfigPane.this, channel);
			unit.addActionListener(unitListener);
			unit.addFocusListener(unitListener);
			integer.addItemListener(guarded(new IntegerListener(ChannelConfigPane.this, channel)));
			HelpTopic.set(enable, HelpTopic.SCOPE_ENABLE_CHANNEL);
			if (math) {
				source = null;
				mathSource = new JMathSourcePane(mScope, mathIndex);
				mathSource.addConfigChangedListener(id -> fireConfigChanged(id));
				HelpTopic.set(mathSource, HelpTopic.SCOPE_CHOOSE_SOURCE);
			} else {
				mathSource = null;
				source = new JSourcePane(mScope, channel);
				// A source change refreshes this row and all math rows before the listeners are
				// told, so the integer box follows the new data type.
				source.addConfigChangedListener(id -> {
					updateGuiFromModel(id);
					fireConfigChanged(id);
				});
				HelpTopic.set(source, HelpTopic.SCOPE_CHOOSE_SOURCE);
			}
			// Grid rows start at 1 because row 0 holds the headers. The Row is added to rows only
			// after this constructor returns, so size() counts the earlier rows.
			int r = rows.size() + 1;
			add(enable, 0, r, true);
			add(name, 1, r, true);
			add(visible, 2, r, true);
			add(color, 3, r, true);
			add(label, 4, r, true);
			add(math ? mathSource : source, 5, r, true);
			add(gain, 6, r, false);
			add(offset, 7, r, false);
			add(unit, 8, r, false);
			// Math rows have no integer widget, so their cell 9 stays empty.
			if (!math) {
				add(integer, 9, r, false);
			}
		}

		private void add(JComponent component, int column, int row, boolean always) {
			all.add(component);
			// Only the label and source columns stretch, e.g. column 4 on row 2 gives "cell 4 2,
			// growx".
			ChannelConfigPane.this.add(component, "cell " + column + " " + row + (column == 4 || column == 5 ? ", growx" : ""));
			if (!always) {
				extraColumns.add(component);
			}
		}

		void update() {
			ChannelConfig config = mScope.getDisplayChannel(channel);
			if (config == null) {
				return;
			}
			// A math row takes its on state from the math config's enable setting, not from
			// isEnabled.
			boolean enabled = math ? isEnableSetting(config) : config.isEnabled();
			boolean editable = enabled && !readOnly;
			enable.setSelected(enabled);
			enable.setEnabled(!readOnly);
			visible.setSelected(eyeModel != null ? eyeModel.isOpen(channel) : config.isVisible());
			visible.setToolTipText(eyeModel != null ? eyeModel.getToolTip() : "Show or hide the graph");
			visible.setEnabled(enabled);
			color.setColor(config.getColor());
			color.setEnabled(editable);
			label.setText(config.getLabel());
			gain.setText(String.valueOf(config.getGain()));
			offset.setText(String.valueOf(config.getOffset()));
			unit.setText(config.getUnit());
			integer.setSelected(config.isIntegerMode());
			for (JTextField field : new JTextField[] { label, gain, offset, unit }) {
				field.setEditable(editable);
			}
			// Integer mode can be set only on an editable row whose data type is known and is an
			// integer type.
			integer.setEnabled(editable && config.getDataType() != null && config.getDataType().isInteger());
			if (source != null) {
				source.setEditable(!readOnly);
			} else {
				mathSource.setEditable(!readOnly);
			}
			// A widget is shown only if its row is shown (normal rows always, math rows only when
			// math channels are shown) and it is either not an extra column or the columns are
			// expanded.
			for (JComponent component : all) {
				component.setVisible((!math || mathChannelsShown)
						&& (columnsExpanded || !extraColumns.contains(component)));
			}
		}
	}

	/**
	 * Builds the rows C1..C{maxChannels} and M1..M4; missing channels are added to the scope first.
	 *
	 * @throws Exception if a channel cannot be added
	 */
	public ChannelConfigPane(Scope scope, int maxChannels) throws Exception {
		this.mScope = scope;
		this.maxChannels = maxChannels;
		setLayout(new MigLayout("hidemode 3, ins 2, gapy 1"));
		HelpTopic.set(this, HelpTopic.SCOPE_CHANNELS);
		// This must come before the rows are built, because each Row reads its display channel
		// from the scope.
		addMissingChannels();

		btnColumns.setToolTipText("Show or hide the gain, offset, unit and integer columns");
		btnColumns.addActionListener(e -> setColumnsExpanded(!columnsExpanded));
		// Titles from index 6 on are the collapsible columns, matching the row cells that are
		// added with always set to false.
		String[] titles = { "On", "", "Show", "Color", "Label", "Source", "Gain", "Offset", "Unit", "Integer" };
		for (int i = 0; i < titles.length; i++) {
			JLabel header = new JLabel(titles[i]);
			if (i >= 6) {
				extraColumns.add(header);
			}
			add(header, "cell " + i + " 0");
		}
		// Column 10 lies past the last data column, so the toggle button ends the header row.
		add(btnColumns, "cell 10 0");
		for (int i = 0; i < maxChannels; i++) {
			rows.add(new Row(i, -1));
		}
		for (int i = 0; i < scope.getMathChannelSize(); i++) {
			// Math rows get display indexes after the normal channels, e.g. with 8 channels the
			// first math row is channel 8.
			rows.add(new Row(maxChannels + i, i));
		}
		updateGui();
	}

	private static boolean isEnableSetting(ChannelConfig config) {
		// Any config that is not a MathChannelConfig gives false.
		return config instanceof at.lcm.x2c.scope.MathChannelConfig
				&& ((at.lcm.x2c.scope.MathChannelConfig) config).isEnableSetting();
	}

	/** An item listener that ignores the events of programmatic updates. */
	private ItemListener guarded(ItemListener listener) {
		// Drops the events that setSelected fires during a refresh, so refreshes do not write back
		// into the scope.
		return e -> {
			if (!updating) {
				listener.itemStateChanged(e);
			}
		};
	}

	public void addUpdatePlotListener(ChannelConfigListener listener) {
		listeners.add(listener);
	}

	void fireConfigChanged(int channelId) {
		for (ChannelConfigListener listener : listeners) {
			listener.configChanged(channelId);
		}
	}

	/** Adds default channels C{n} to the scope until it has maxChannels of them. */
	public void addMissingChannels() throws Exception {
		// Counting starts at the scope's current size, so existing channels are left untouched.
		// E.g. with 3 channels and maxChannels 8, C4 to C8 are added.
		for (int n = mScope.getChannelSize(); n < maxChannels; n++) {
			ChannelConfig config = mScope.getDefaultChannelConfig("C" + (n + 1));
			// The colors repeat after eight channels, e.g. C9 gets index 8 % 8 = 0, the first
			// color again.
			config.setColor(DEFAULT_COLORS[n % DEFAULT_COLORS.length]);
			mScope.addChannelConfig(config);
		}
	}

	/** Shows the channel's settings; the math rows follow too, as their operands may have changed. */
	void updateGuiFromModel(int channelId) {
		// The previous flag is restored rather than cleared, so a call nested inside another
		// refresh keeps it set until the outer refresh ends.
		boolean wasUpdating = updating;
		updating = true;
		try {
			for (Row row : rows) {
				if (row.channel == channelId || row.math) {
					row.update();
				}
			}
		} finally {
			updating = wasUpdating;
		}
	}

	public void updateGui() {
		boolean wasUpdating = updating;
		updating = true;
		try {
			for (Row row : rows) {
				// Each row's source pane is refreshed before the row itself.
				if (row.source != null) {
					row.source.updateGui();
				} else {
					row.mathSource.updateGui();
				}
				row.update();
			}
			for (JComponent header : extraColumns) {
				// Only the header labels are toggled here; the row widgets in extraColumns are
				// handled by Row.update.
				if (header instanceof JLabel) {
					header.setVisible(columnsExpanded);
				}
			}
			btnColumns.setText(columnsExpanded ? "<<" : ">>");
		} finally {
			updating = wasUpdating;
		}
		// Changes in visibility alter the grid, so the layout is redone and the pane is repainted.
		revalidate();
		repaint();
	}

	public void setColumnsExpanded(boolean expanded) {
		this.columnsExpanded = expanded;
		updateGui();
	}

	public boolean isColumnsExpanded() {
		return columnsExpanded;
	}

	/** With a model the eye toggles drive it instead of the channels' visible flags; null = flags. */
	public void setEyeModel(EyeModel eyeModel) {
		this.eyeModel = eyeModel;
		updateGui();
	}

	public void setMathChannelsShown(boolean shown) {
		this.mathChannelsShown = shown;
		updateGui();
	}

	/** A read-only pane (a mirror of another view) shows the settings but edits nothing. */
	public void setReadOnly(boolean readOnly) {
		this.readOnly = readOnly;
		updateGui();
	}

}
