package at.lcm.x2c.gui.scope.channelconfig;

import java.util.ArrayList;
import java.util.List;

import javax.swing.JComboBox;
import javax.swing.JLabel;

/**
 * The "Source" combo box for picking a channel's data source. Selecting an entry fires
 * {@link Listener}; the chooser can be locked via {@link #setChoosable}.
 *
 * <p>Index mapping: combo index 0 is {@link #OWN_SAMPLING_TEXT} (represented internally
 * as {@code -1}), and {@code selectedIndex - 1} is the data-source index otherwise.
 */
public final class DataSourceChooser {

	public static final String OWN_SAMPLING_TEXT = "Own sampling";
	public static final String LOCKED_TOOL_TIP = "Stop sampling before changing the data source";

	/** Notified when the user picks a different source; {@code -1} means own sampling. */
	public interface Listener {
		void sourceSelected(int dataSourceIndex);
	}

	private final JLabel label = new JLabel("Source");
	private final JComboBox<String> combo = new JComboBox<>();
	private final List<Listener> listeners = new ArrayList<>();

	/** Last-applied names/selection, kept so {@link #setChoices} can skip a rebuild. */
	private List<String> names = new ArrayList<>();
	private int selected = -1;

	/**
	 * True while {@link #setChoices} rewrites the combo contents, so the resulting action
	 * events are not mistaken for a user selection.
	 */
	private boolean updating;

	public DataSourceChooser() {
		combo.addActionListener(e -> {
			if (updating) {
				return;
			}
			// Combo index 0 is OWN_SAMPLING_TEXT (-1); data sources follow at index 1+.
			selected = combo.getSelectedIndex() - 1;
			// Iterates a copy, so a listener may add listeners while being notified.
			for (Listener listener : new ArrayList<>(listeners)) {
				listener.sourceSelected(selected);
			}
		});
		// Starts with only OWN_SAMPLING_TEXT, selected.
		setChoices(new ArrayList<>(), -1);
	}

	public JLabel getLabel() {
		return label;
	}

	public JComboBox<String> getCombo() {
		return combo;
	}

	public void addListener(Listener listener) {
		listeners.add(listener);
	}

	/** Refresh the combo with the current data-source names and selection. */
	public void setChoices(List<String> newNames, int newSelected) {
		// Skips the rebuild when nothing changed. The item-count check makes the constructor's
		// first call populate, although its empty list and -1 match the initial state.
		if (newNames.equals(names) && newSelected == selected && combo.getItemCount() > 0) {
			return;
		}
		// Copied so later changes to the caller's list do not affect this comparison.
		names = new ArrayList<>(newNames);
		selected = newSelected;
		updating = true;
		try {
			combo.removeAllItems();
			combo.addItem(OWN_SAMPLING_TEXT);
			for (String name : newNames) {
				combo.addItem(name);
			}
			// newSelected must be in -1..newNames.size()-1; -1 selects index 0. Other values make
			// JComboBox throw IllegalArgumentException.
			combo.setSelectedIndex(newSelected + 1);
		} finally {
			updating = false;
		}
	}

	/** Enable/disable selection; while locked the tooltip explains why. */
	public void setChoosable(boolean choosable) {
		combo.setEnabled(choosable);
		// A null tooltip removes it while selection is enabled.
		combo.setToolTipText(choosable ? null : LOCKED_TOOL_TIP);
	}
}
