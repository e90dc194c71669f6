package at.lcm.x2c.gui.scope.fftview;

import at.lcm.x2c.gui.scope.common.CursorLegendBlock;
import at.lcm.x2c.gui.scope.common.ReadoutTablePane;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;

/** The optional measurement-table pane: mode and spectrum selectors, table, and note. */
final class FftTablePane extends JPanel {

	private static final long serialVersionUID = 1L;

	/** Title of the pane's border. */
	static final String TITLE = "Measurements";

	/** Mode entries in combo order, so the mode ordinal doubles as the combo index. */
	static final String[] MODE_NAMES = { "Harmonics", "Peaks" };

	/** Notified when the user changes a table choice. */
	interface ChoiceListener {

		/** Asks to recompute and present the measurement table after a settings change. */
		void choiceChanged();
	}

	private final FftSettings settings;
	private final ChoiceListener listener;

	private final JComboBox<String> modeCombo = new JComboBox<>(MODE_NAMES);
	private final JComboBox<String> spectrumCombo = new JComboBox<>();
	private final List<Integer> spectra = new ArrayList<>();
	private final List<String> names = new ArrayList<>();

	private final ReadoutTablePane table = new ReadoutTablePane("");
	private final JLabel noteLabel = new JLabel();

	private List<String> header = Collections.emptyList();
	private List<CursorLegendBlock.Row> rows = Collections.emptyList();

	/**
	 * Set while the combo is rebuilt so the selection events it fires are not taken as user
	 * choices.
	 */
	private boolean filling;

	FftTablePane(FftSettings settings, ChoiceListener listener) {
		super(new MigLayout("ins 0, wrap 1, hidemode 3"));
		this.settings = settings;
		this.listener = listener;
		setBorder(BorderFactory.createTitledBorder(TITLE));

		table.setBorder(BorderFactory.createEmptyBorder());
		JPanel controls = new JPanel(new MigLayout("ins 0"));
		controls.add(modeCombo);
		controls.add(new JLabel("of"));
		controls.add(spectrumCombo);
		add(controls);
		add(table);
		noteLabel.setVisible(false);
		add(noteLabel);

		// The stored mode is selected before the listener is attached, so the initial selection
		// does not notify.
		modeCombo.setSelectedIndex(settings.tableMode.ordinal());
		modeCombo.addActionListener(e -> modeChosen());
		spectrumCombo.addActionListener(e -> spectrumChosen());
	}

	private void modeChosen() {
		FftSettings.TableMode mode = FftSettings.TableMode.values()[modeCombo.getSelectedIndex()];
		if (mode != settings.tableMode) {
			settings.tableMode = mode;
			listener.choiceChanged();
		}
	}

	private void spectrumChosen() {
		int spectrum = spectrumCombo.getSelectedIndex();
		// Index -1 occurs when the selection is cleared, for example when the stored spectrum is
		// not offered.
		if (filling || spectrum < 0) {
			return;
		}
		// Compares Integer with int, which unboxes, so equal ids compare by value.
		if (spectra.get(spectrum) != settings.tableSpectrum) {
			settings.tableSpectrum = spectra.get(spectrum);
			listener.choiceChanged();
		}
	}

	/**
	 * Rebuilds the spectrum combo when the spectra changed and selects the stored spectrum,
	 * clearing the selection when the stored spectrum is not in the list.
	 */
	void setSpectra(List<Integer> ids, List<String> tabNames, int selected) {
		filling = true;
		try {
			// The combo is rebuilt only when ids or names differ, avoiding needless item churn on
			// every update.
			if (!ids.equals(spectra) || !tabNames.equals(names)) {
				spectra.clear();
				spectra.addAll(ids);
				names.clear();
				names.addAll(tabNames);
				spectrumCombo.removeAllItems();
				for (String name : tabNames) {
					spectrumCombo.addItem(name);
				}
			}
			// indexOf gives -1 when the stored spectrum is absent, which clears the selection.
			spectrumCombo.setSelectedIndex(spectra.indexOf(selected));
			// An empty list disables the combo so nothing can be chosen.
			spectrumCombo.setEnabled(!ids.isEmpty());
		}
		finally {
			filling = false;
		}
	}

	/**
	 * Fills the table and shows the note, hiding the note when there is none.
	 */
	void setContent(List<String> newHeader, List<CursorLegendBlock.Row> newRows,
			String template, String note) {
		header = newHeader;
		rows = newRows;
		table.setContent(newHeader, null, newRows, template);
		noteLabel.setText(note == null ? "" : note);
		// A null note hides the label, while an empty string still shows it.
		noteLabel.setVisible(note != null);
	}

	JComboBox<String> getModeCombo() {
		return modeCombo;
	}

	JComboBox<String> getSpectrumCombo() {
		return spectrumCombo;
	}

	List<String> getHeader() {
		return header;
	}

	List<CursorLegendBlock.Row> getRows() {
		return rows;
	}

	boolean isNoteShown() {
		return noteLabel.isVisible();
	}

	String getNoteText() {
		return noteLabel.getText();
	}
}
