/*
 * Builds two Swing panels, one for the FFT axes and one for processing, whose controls write
 * straight into the shared FftSettings object and then notify the registered ConfigListeners.
 * Check boxes and combos go through one common action listener, and the count field goes through
 * commitAverageCount. The range rows and the eye model call fireSettingsChanged directly.
 * applySettings copies the settings back into the controls with the updating flag raised, so those
 * programmatic changes are not read back as user edits. Source selection and averaging reset are
 * forwarded as their own events and leave the settings untouched.
 */
package at.lcm.x2c.gui.scope.fftview;

import at.lcm.x2c.gui.scope.channelconfig.DataSourceChooser;
import at.lcm.x2c.gui.scope.common.AxisRangeRow;
import at.lcm.x2c.gui.scope.fftview.dsp.Averaging;
import at.lcm.x2c.gui.scope.fftview.dsp.FftWindow;
import at.lcm.x2c.gui.scope.fftview.dsp.SpectrumScale;

import java.awt.Toolkit;
import java.awt.event.ActionListener;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

import net.miginfocom.swing.MigLayout;

public class FftConfigPane {

    private static final int FIELD_COLUMNS = 7;
    private static final int COUNT_COLUMNS = 4;

    public static final String AXES_TITLE = "FFT Axes";
    public static final String PROCESSING_TITLE = "FFT Processing";

    public interface ConfigListener {
        void settingsChanged();

        /** The data source combo selected {@code choice}. */
        void sourceSelected(int choice);

        /** "Reset" pressed: the averaging should restart. */
        void averagingReset();
    }

    private final FftSettings settings;
    private final FftEyeModel eyeModel;
    /**
     * MigLayout wraps after five cells, so each row must fill exactly five: the header's blank
     * label spans three cells and is followed by Min and Max.
     */
    private final JPanel axesPane = new JPanel(new MigLayout("wrap 5, gapy 3", "[][][][][]"));
    /**
     * Four cells per row: the source and window combos span three beside their labels, the
     * averaging row is label, combo, count field and button, and DC removal spans all four.
     */
    private final JPanel processingPane = new JPanel(new MigLayout("wrap 4, gapy 3", "[][][][]"));

    private final List<ConfigListener> listeners = new ArrayList<>();

    private final DataSourceChooser sourceChooser = new DataSourceChooser();
    private final JCheckBox xLog = new JCheckBox("Log");
    private final JComboBox<String> scaleCombo = new JComboBox<>();
    private final AxisRangeRow xRow;
    private final AxisRangeRow yRow;
    private final JComboBox<String> windowCombo = new JComboBox<>();
    private final JComboBox<String> averagingCombo = new JComboBox<>();
    private final JTextField averageCount = new JTextField(COUNT_COLUMNS);
    private final JButton resetButton = new JButton("Reset");
    private final JCheckBox dcRemoval = new JCheckBox("DC removal");

    /**
     * True only while applySettings writes the controls; setSelected and setSelectedIndex fire
     * action events then, and the listeners return early instead of overwriting settings or
     * notifying.
     */
    private boolean updating;

    public FftConfigPane(FftSettings settings) {
        this.settings = settings;
        // The eye model reports visibility toggles through fireSettingsChanged, so they reach the
        // same ConfigListeners as any other edit.
        this.eyeModel = new FftEyeModel(settings, this::fireSettingsChanged);

        axesPane.setBorder(BorderFactory.createTitledBorder(AXES_TITLE));
        processingPane.setBorder(BorderFactory.createTitledBorder(PROCESSING_TITLE));

        // Items are added in enum declaration order, so a combo's selected index equals the
        // constant's ordinal; applySettings and the choices listener both depend on that match.
        for (SpectrumScale scale : SpectrumScale.values()) {
            scaleCombo.addItem(FftLabels.scaleText(scale));
        }
        for (FftWindow window : FftWindow.values()) {
            windowCombo.addItem(FftLabels.windowText(window));
        }
        for (Averaging averaging : Averaging.values()) {
            averagingCombo.addItem(FftLabels.averagingText(averaging));
        }

        // Axes: a Min/Max header, then per axis its option (X: Log,
        // Y: scale) followed by its range row.
        axesPane.add(new JLabel(), "span 3");
        axesPane.add(new JLabel("Min"));
        axesPane.add(new JLabel("Max"));

        AxisRangeRow.ChangeListener rangeListener = this::fireSettingsChanged;
        xRow = new AxisRangeRow(this.settings.xAxis, FIELD_COLUMNS, rangeListener);
        yRow = new AxisRangeRow(this.settings.yAxis, FIELD_COLUMNS, rangeListener);

        axesPane.add(new JLabel("X axis"));
        axesPane.add(xLog);
        xRow.addTo(axesPane);
        axesPane.add(new JLabel("Y axis"));
        axesPane.add(scaleCombo);
        yRow.addTo(axesPane);

        // Processing: the data source, the window function, the averaging
        // (with its count and its reset button) and DC removal.
        processingPane.add(sourceChooser.getLabel());
        processingPane.add(sourceChooser.getCombo(), "span 3");
        // The chosen source is forwarded as an event only and is not stored in settings.
        sourceChooser.addListener(choice -> {
            for (ConfigListener listener : listeners) {
                listener.sourceSelected(choice);
            }
        });

        processingPane.add(new JLabel("Window"));
        processingPane.add(windowCombo, "span 3");
        processingPane.add(new JLabel("Averaging"));
        processingPane.add(averagingCombo);
        processingPane.add(averageCount);
        processingPane.add(resetButton);
        processingPane.add(dcRemoval, "span 4");

        averageCount.setToolTipText("Number of captures averaged, 1 ... 100");
        resetButton.setToolTipText("Start the averaging anew");

        // Every one of these controls rewrites all five fields from the current control state, not
        // just the field that changed.
        ActionListener choices = e -> {
            if (updating) {
                return;
            }
            FftSettings s = this.settings;
            s.xLog = xLog.isSelected();
            // A combo with no selection reports index -1, and Math.max maps it to the first
            // constant rather than throwing.
            s.yScale = SpectrumScale.values()[Math.max(0, scaleCombo.getSelectedIndex())];
            s.window = FftWindow.values()[Math.max(0, windowCombo.getSelectedIndex())];
            s.averaging = Averaging.values()[Math.max(0, averagingCombo.getSelectedIndex())];
            s.dcRemoval = dcRemoval.isSelected();
            // Enablement is updated before notifying, so listeners see controls that already match
            // the new averaging mode.
            showAveragingState();
            fireSettingsChanged();
        };
        xLog.addActionListener(choices);
        scaleCombo.addActionListener(choices);
        windowCombo.addActionListener(choices);
        averagingCombo.addActionListener(choices);
        dcRemoval.addActionListener(choices);
        averageCount.addActionListener(e -> commitAverageCount());
        // Committing on focus loss as well as on Enter keeps a typed count from being lost. A
        // second commit finds the count unchanged and fires nothing.
        averageCount.addFocusListener(new FocusAdapter() {
            @Override
            public void focusLost(FocusEvent e) {
                commitAverageCount();
            }
        });
        resetButton.addActionListener(e -> {
            for (ConfigListener listener : listeners) {
                listener.averagingReset();
            }
        });

        // Runs after all listeners are attached; the updating flag keeps them silent during this
        // first fill.
        applySettings();
    }

    public JPanel getAxesPane() {
        return axesPane;
    }

    public JPanel getProcessingPane() {
        return processingPane;
    }

    public FftEyeModel getEyeModel() {
        return eyeModel;
    }

    public void addConfigListener(ConfigListener listener) {
        listeners.add(listener);
    }

    // ######################################################################
    // Averaging controls
    // ######################################################################

    private void commitAverageCount() {
        if (updating) {
            return;
        }
        int count;

        try {
            // The text is trimmed before parsing and the result is clamped by FftSettings;
            // unparsable text such as "abc" beeps and falls back to the current count.
            count = FftSettings.clampAverageCount(Integer.parseInt(averageCount.getText().trim()));
        } catch (NumberFormatException e) {
            Toolkit.getDefaultToolkit().beep();
            count = settings.averageCount;
        }
        // The normalized value is always written back, so a clamped or rejected entry shows the
        // count actually in use.
        averageCount.setText(Integer.toString(count));

        // Listeners are notified only on a real change, so re-entering the same number stays
        // silent.
        if (count != settings.averageCount) {
            settings.averageCount = count;
            fireSettingsChanged();
        }
    }

    public void applySettings() {
        updating = true;
        // The finally block lowers the flag even if a setter throws; otherwise every later edit
        // would be ignored.
        try {
            xLog.setSelected(settings.xLog);
            scaleCombo.setSelectedIndex(settings.yScale.ordinal());
            xRow.show();
            yRow.show();
            windowCombo.setSelectedIndex(settings.window.ordinal());
            averagingCombo.setSelectedIndex(settings.averaging.ordinal());
            averageCount.setText(Integer.toString(settings.averageCount));
            dcRemoval.setSelected(settings.dcRemoval);
            showAveragingState();
        } finally {
            updating = false;
        }
    }

    private void showAveragingState() {
        // The count field is editable only for AVERAGE, while Reset stays enabled for every mode
        // other than OFF.
        averageCount.setEnabled(settings.averaging == Averaging.AVERAGE);
        resetButton.setEnabled(settings.averaging != Averaging.OFF);
    }

    /** Repopulate the data source combo. */
    public void setSourceChoices(List<String> names, int selected) {
        sourceChooser.setChoices(names, selected);
    }

    /** Enable or disable choosing the data source. */
    public void setSourceEnabled(boolean enabled) {
        sourceChooser.setChoosable(enabled);
    }

    /**
     * Listeners are called in registration order, and none can be removed.
     */
    private void fireSettingsChanged() {
        for (ConfigListener listener : listeners) {
            listener.settingsChanged();
        }
    }
}
