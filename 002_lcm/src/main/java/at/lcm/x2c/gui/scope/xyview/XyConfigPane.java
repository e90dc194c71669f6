/*
 * Builds three Swing panels (traces, axes, time cues) that edit a shared XySettings object and
 * notify registered ConfigListeners. User actions on the widgets write into the settings and then
 * call settingsChanged on each listener. applySettings and showChannelTexts work the other way,
 * pushing settings and channel names into the widgets. While they run, the updating flag makes the
 * combo and checkbox listeners ignore the events this causes. showChannels refills the X/Y combos
 * from a scope's channels and greys out enabled traces with an unset or disabled channel, while
 * source-chooser picks go to listeners as sourceSelected.
 */
package at.lcm.x2c.gui.scope.xyview;

import at.lcm.x2c.gui.scope.channelconfig.ColorButton;
import at.lcm.x2c.gui.scope.channelconfig.DataSourceChooser;
import at.lcm.x2c.gui.scope.channelconfig.EyeIcon;
import at.lcm.x2c.gui.scope.channelconfig.ToggleIcon;
import at.lcm.x2c.gui.scope.common.AxisRangeRow;
import at.lcm.x2c.gui.scope.common.ViewChannels;
import at.lcm.x2c.scope.ChannelConfig;
import at.lcm.x2c.scope.Scope;

import java.awt.Color;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSeparator;
import javax.swing.UIManager;

import net.miginfocom.swing.MigLayout;

public class XyConfigPane {

	// constants

	private static final Color UNAVAILABLE_TEXT=new Color(0x99, 0x99, 0x99);
	private static final int FIELD_COLUMNS = 7; // width of the axis min/max fields

	public final static String TRACES_TITLE="XY Traces";
	public final static String AXES_TITLE="XY Axes";
	public final static String TIME_CUES_TITLE="XY Time Cues";

	// attributes

	private final XySettings settings;
	/**
	 * Six columns per trace row: label, enable button, visible button, colour button, X combo, Y
	 * combo. Only the two combo columns grow.
	 */
	private final JPanel tracesPane=new JPanel(new MigLayout("wrap 6, gapy 3", "[][][][][grow,fill][grow,fill]"));
	private final JPanel axesPane=new JPanel(new MigLayout("wrap 4, gapy 3", "[][][][]"));
	private final JPanel cuesPane=new JPanel(new MigLayout("wrap 1, gapy 3"));
	private final List<ConfigListener> listeners=new ArrayList<ConfigListener>();

	private final DataSourceChooser sourceChooser;
	/**
	 * The four per-trace arrays are indexed by trace number 0 to 3, matching settings.traces.
	 */
	private final JLabel[] traceLabels=new JLabel[4];
	private final JButton[] traceEnable=new JButton[4];
	private final JComboBox<String>[] xCombos=newComboArray();
	private final JComboBox<String>[] yCombos=newComboArray();
	private final JButton[] traceVisible=new JButton[4];
	private final ColorButton[] traceColor=new ColorButton[4];
	private final AxisRangeRow xRow, yRow;
	private final JCheckBox equalScaling=new JCheckBox("Equal scaling");
	private final JCheckBox startEndMarkers=new JCheckBox("Start/end markers");
	private final JCheckBox directionArrows=new JCheckBox("Direction arrows");

	/**
	 * True while the widgets are filled from code, so the combo and checkbox action listeners skip
	 * writing back into the settings.
	 */
	private boolean updating;
	/**
	 * Last list of channel texts loaded into the combos, kept so showChannelTexts can skip an
	 * unchanged rebuild.
	 */
	private List<String> channelTexts=new ArrayList<String>();

	// construction

	public XyConfigPane(XySettings settings) {
		this.settings = settings;
		sourceChooser=new DataSourceChooser();

		tracesPane.setBorder(BorderFactory.createTitledBorder(TRACES_TITLE));
		axesPane.setBorder(BorderFactory.createTitledBorder(AXES_TITLE));
		cuesPane.setBorder(BorderFactory.createTitledBorder(TIME_CUES_TITLE));

		// traces content (one row per trace)
		tracesPane.add(sourceChooser.getLabel());
		// Span 5 makes the chooser combo fill the rest of the six-column row after its label.
		tracesPane.add(sourceChooser.getCombo(), "span 5");
		tracesPane.add(new JSeparator(), "span 6, growx, gaptop 0");
		sourceChooser.addListener(choice -> {
			for (ConfigListener l : listeners) {
				l.sourceSelected(choice);
			}
		});
		// Empty cell spanning the label, enable, visible and colour columns, so the two headings
		// sit over the combo columns.
		tracesPane.add(new JLabel(), "span 4");
		tracesPane.add(new JLabel("X source"));
		tracesPane.add(new JLabel("Y source"));
		for (int i=0; i<4; i++) {
			addTraceRow(i);
		}

		// axes content
		axesPane.add(new JLabel(), "span 2");
		axesPane.add(new JLabel("Min"));
		axesPane.add(new JLabel("Max"));
		// One callback serves both axis rows; any min, max or auto edit fires settingsChanged.
		AxisRangeRow.ChangeListener fire=()->fireSettingsChanged();
		xRow=new AxisRangeRow(this.settings.xAxis, FIELD_COLUMNS, fire);
		yRow=new AxisRangeRow(this.settings.yAxis, FIELD_COLUMNS, fire);
		axesPane.add(new JLabel("X axis"));
		xRow.addTo(axesPane);
		axesPane.add(new JLabel("Y axis"));
		yRow.addTo(axesPane);
		axesPane.add(equalScaling, "span");

		// time cues content
		cuesPane.add(startEndMarkers);
		cuesPane.add(directionArrows);
		// Reads all three checkboxes on every click, so one listener can serve all of them.
		ActionListener opt=a -> {
			if (updating) return;
			this.settings.equalScaling=equalScaling.isSelected();
			this.settings.startEndMarkers=startEndMarkers.isSelected();
			this.settings.directionArrows=directionArrows.isSelected();
			fireSettingsChanged();
		};
		equalScaling.addActionListener(opt);
		startEndMarkers.addActionListener(opt);
		directionArrows.addActionListener(opt);

		// Fills each combo with only "No channel selected". The empty list equals the initial
		// channelTexts, but the combos still hold no items, so the rebuild is not skipped.
		showChannelTexts(new ArrayList<String>());
		// Runs after every widget exists, since it touches the trace rows, both axis rows and the
		// checkboxes.
		applySettings();
	}

	// getters

	public JPanel getTracesPane() {
		return tracesPane;
	}

	public JPanel getAxesPane() {
		return axesPane;
	}

	public JPanel getTimeCuesPane() {
		return cuesPane;
	}

	// operations

	public void addConfigListener(ConfigListener listener) {
		listeners.add(listener);
	}

	// operations: init

	private void addTraceRow(final int index) {
		traceLabels[index]=new JLabel(XyLabels.traceName(index)+":");

		// enable/disable state
		traceEnable[index]=new JButton(new ToggleIcon(ToggleIcon.State.OFF));
		traceEnable[index].setBorderPainted(false);
		traceEnable[index].setContentAreaFilled(false);
		traceEnable[index].setFocusPainted(false);
		traceEnable[index].setMargin(new Insets(2, 2, 2, 2));
		traceEnable[index].setToolTipText("Enable/Disable trace");
		// Flips the flag, then redraws the row so the dependent controls follow the new enabled
		// state.
		traceEnable[index].addActionListener(al->{
			XySettings.XyTrace t=settings.traces[index];
			t.enabled=!t.enabled;
			showTraceState(index);
			fireSettingsChanged();
		});

		// visible state
		traceVisible[index]=new JButton(new EyeIcon(EyeIcon.State.OPEN));
		traceVisible[index].setBorderPainted(false);
		traceVisible[index].setContentAreaFilled(false);
		traceVisible[index].setFocusPainted(false);
		traceVisible[index].setMargin(new Insets(2, 2, 2, 2));
		traceVisible[index].setToolTipText("Show/Hide trace");
		traceVisible[index].addActionListener(al->{
			XySettings.XyTrace t=settings.traces[index];
			t.visible=!t.visible;
			showTraceState(index);
			fireSettingsChanged();
		});

		// color
		traceColor[index]=new ColorButton(settings.traces[index].color, c->{
			settings.traces[index].color=c;
			fireSettingsChanged();
		});

		// channel sources
		xCombos[index]=new JComboBox<String>();
		yCombos[index]=new JComboBox<String>();
		// Shared by both combos of a row, so a change to either rewrites both channel indices.
		ActionListener sources=a -> {
			if (updating) return;
			XySettings.XyTrace t=settings.traces[index];
			// Example: combo index 3 gives channel 2 and index 0 gives -1. While a combo is empty
			// its selected index is -1, and max(0, -1) - 1 also gives -1.
			t.xChannel=Math.max(0, xCombos[index].getSelectedIndex())-1; // index 0 = "No channel selected" (-1)
			t.yChannel=Math.max(0, yCombos[index].getSelectedIndex())-1;
			fireSettingsChanged();
		};
		xCombos[index].addActionListener(sources);
		yCombos[index].addActionListener(sources);

		tracesPane.add(traceLabels[index]);
		tracesPane.add(traceEnable[index]);
		tracesPane.add(traceVisible[index]);
		tracesPane.add(traceColor[index]);
		tracesPane.add(xCombos[index]);
		tracesPane.add(yCombos[index]);
	}

	/**
	 * Pushes the current settings into every widget. The finally block clears updating even if a
	 * step throws, so user events are not ignored afterwards.
	 */
	public void applySettings() {
		updating=true;
		try {
			for (int i=0; i<4; i++) {
				showTraceState(i);
				selectChannels(i);
			}
			xRow.show();
			yRow.show();
			equalScaling.setSelected(settings.equalScaling);
			startEndMarkers.setSelected(settings.startEndMarkers);
			directionArrows.setSelected(settings.directionArrows);
		} finally {
			updating=false;
		}
	}

	private void showTraceState(int index) {
		XySettings.XyTrace t=settings.traces[index];
		traceEnable[index].setIcon(new ToggleIcon(t.enabled ? ToggleIcon.State.ON : ToggleIcon.State.OFF));
		traceVisible[index].setIcon(new EyeIcon(t.visible ? EyeIcon.State.OPEN : EyeIcon.State.CLOSED));
		traceColor[index].setColor(t.color);
		// The enable button itself stays active, so a disabled trace can be switched back on.
		traceVisible[index].setEnabled(t.enabled);
		traceColor[index].setEnabled(t.enabled);
		xCombos[index].setEnabled(t.enabled);
		yCombos[index].setEnabled(t.enabled);
	}

	private void selectChannels(int index) {
		XySettings.XyTrace t=settings.traces[index];
		// Selects only indices the combo holds. With 3 channel texts the combo has 4 items, so a
		// stored xChannel of 5 (index 6) leaves the selection unchanged, while -1 selects item 0.
		if (t.xChannel+1<xCombos[index].getItemCount()) {
			xCombos[index].setSelectedIndex(t.xChannel+1); // index 0 = "No channel selected" (-1)
		}
		if (t.yChannel+1<yCombos[index].getItemCount()) {
			yCombos[index].setSelectedIndex(t.yChannel+1);
		}
	}

	public void setSourceChoices(List<String> names, int selected) {
		sourceChooser.setChoices(names, selected);
	}

	public void setSourceEnabled(boolean enabled) {
		sourceChooser.setChoosable(enabled);
	}

	/**
	 * Builds one text per channel slot, rebuilds the combos, then checks each trace's channels.
	 */
	public void showChannels(Scope dataScope) {
		List<ChannelConfig> channels=ViewChannels.channelsOf(dataScope);
		List<String> texts=new ArrayList<String>();
		for (int i=0; i<channels.size(); i++) {
			ChannelConfig channel=channels.get(i);
			// An empty channel slot is listed by its name alone.
			texts.add(channel==null ? ViewChannels.channelName(i)
					: ViewChannels.shortText(ViewChannels.channelName(i), channel.getDisplayLabel()));
		}
		showChannelTexts(texts);
		for (int i=0; i<4; i++) {
			XySettings.XyTrace t=settings.traces[i];
			ChannelConfig xc=channel(channels, t.xChannel);
			ChannelConfig yc=channel(channels, t.yChannel);
			String problem;
			// Checks run in order (unset channel, then X disabled, then Y disabled), so the
			// tooltip names only the first problem found.
			if (t.xChannel==-1 || t.yChannel==-1) {
				problem="No channel selected";
			} else if (xc==null || !xc.isEnabled()) {
				problem=ViewChannels.channelName(t.xChannel)+" is disabled";
			} else if (yc==null || !yc.isEnabled()) {
				problem=ViewChannels.channelName(t.yChannel)+" is disabled";
			} else {
				problem=null;
			}
			boolean unavailable=t.enabled && problem!=null; // disabled traces keep their unavailable choices silently
			// Available traces go back to the look-and-feel's default label colour.
			traceLabels[i].setForeground(unavailable ? UNAVAILABLE_TEXT : UIManager.getColor("Label.foreground"));
			traceLabels[i].setToolTipText(unavailable ? problem : null);
		}
	}

	void showChannelTexts(List<String> texts) {
		// The item-count check forces the first fill, when the cached list and the texts are both
		// empty.
		if (texts.equals(channelTexts) && xCombos[0].getItemCount()>0) {
			return; // ComboBoxes unchanged
		}
		// Keeps a copy, so later changes to the caller's list do not affect the next comparison.
		channelTexts=new ArrayList<String>(texts);
		updating=true;
		try {
			for (int i=0; i<4; i++) {
				xCombos[i].removeAllItems();
				yCombos[i].removeAllItems();
				xCombos[i].addItem("No channel selected");
				yCombos[i].addItem("No channel selected");
				for (String text : texts) {
					xCombos[i].addItem(text);
					yCombos[i].addItem(text);
				}
				// Restores each trace's stored channel after the refill, because removeAllItems
				// cleared the selection.
				selectChannels(i);
			}
		} finally {
			updating=false;
		}
	}

	private static <E> JComboBox<E>[] newComboArray() {
		// Java cannot create a generic array directly, so a raw array is returned through an
		// unchecked conversion.
		return new JComboBox[4];
	}

	private static ChannelConfig channel(List<ChannelConfig> channels, int channel) {
		// Returns null for -1 (no channel) and for any index past the end of the list; callers
		// treat null like a disabled channel.
		return channel>=0 && channel<channels.size() ? channels.get(channel) : null;
	}

	private void fireSettingsChanged() {
		for (ConfigListener l : listeners) {
			// Listeners are called in the order they were added.
			l.settingsChanged();
		}
	}

	// nested types

	public interface ConfigListener {

		void settingsChanged();

		void sourceSelected(int choice);
	}

}
