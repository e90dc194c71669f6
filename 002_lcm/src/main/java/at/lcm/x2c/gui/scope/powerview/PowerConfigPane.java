/*
 * Builds the three Swing panes of the power view and keeps them in step with one shared
 * PowerSettings object. A user edit flows from a widget listener into the settings, then through
 * showStates, which rebuilds visibility, labels and enabled states, and then out to every
 * ConfigListener. The reverse path goes through applySettings, which pushes the settings into the
 * widgets. It and showChannelTexts raise the updating flag so that their own selections are not
 * written back or fired. Each role combo lists "No channel selected" first, so a combo index is
 * always the settings channel plus one.
 */
package at.lcm.x2c.gui.scope.powerview;

import at.lcm.x2c.gui.scope.channelconfig.DataSourceChooser;
import at.lcm.x2c.gui.scope.common.ViewChannels;
import at.lcm.x2c.gui.scope.powerview.calc.SpeedSource;
import at.lcm.x2c.gui.scope.powerview.calc.SpeedUnit;
import at.lcm.x2c.gui.scope.powerview.calc.TorqueSource;
import at.lcm.x2c.gui.scope.powerview.calc.VoltageInput;
import at.lcm.x2c.scope.ChannelConfig;
import at.lcm.x2c.scope.Scope;

import java.awt.Component;
import java.awt.Font;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.DefaultListCellRenderer;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JSeparator;
import javax.swing.JTextField;

import net.miginfocom.swing.MigLayout;

/**
 * The configuration panes of the power view: the source and the channel assignment, the
 * processing pane (power meter), and the motor pane (speed, torque, motor efficiencies).
 *
 * <p>Which channels must be given depends on the other selections: The lines of the unused
 * channels are hidden, the U_dc field is enabled only with duty-cycle inputs and no available
 * U<sub>dc</sub> channel, the torque estimate only with three phases, and the whole motor part
 * shows only with the motor box; the pane sizes follow.
 */
public class PowerConfigPane {

    /**
     * Titles of the borders of the three panes, set in the constructor.
     */
    public static final String ASSIGNMENT_TITLE = "Channel Assignment";
    public static final String PROCESSING_TITLE = "Power Meter";
    public static final String MOTOR_TITLE = "Motor";

    /**
     * Group headings that addGroup draws as a bold label over a separator.
     */
    static final String CONFIGURATION_GROUP = "Configuration";
    static final String VOLTAGE_GROUP = "Voltage inputs";
    static final String AVERAGING_GROUP = "Averaging";
    static final String MACHINE_GROUP = "Machine";
    static final String SPEED_GROUP = "Speed";
    static final String TORQUE_GROUP = "Torque";

    /**
     * The order must match TorqueSource, because a combo index becomes
     * TorqueSource.values()[index] and a setting becomes a combo index through ordinal().
     */
    static final String[] TORQUE_SOURCE_TEXTS = { "None", "Channel", "Estimate" };
    /**
     * The order must match SpeedSource, which converts combo indexes the same way, and
     * SPEED_SOURCE_TOOL_TIPS follows the same order.
     */
    static final String[] SPEED_SOURCE_TEXTS = { "None", "Channel", "From angle", "From frequency" };
    /**
     * The index maps to VoltageInput.values(), in both directions.
     */
    private static final String[] VOLTAGE_INPUT_TEXTS = { "Volts", "Duty cycle (−1…1)" };
    /**
     * Indexed by speedSource.ordinal() in showStates, so it needs one entry per SpeedSource, in
     * enum order.
     */
    private static final String[] SPEED_SOURCE_TOOL_TIPS = {
        "No speed: no P_mech, η_motor and η_total",
        "The speed channel",
        "From the angle channel: mean dθ/dt / p, needs a rotor angle",
        "From the frequency: 2π · f / p, the synchronous speed; an induction machine runs slower by the slip" };
    /**
     * The first item of speedUnitCombo stands for a null speedUnit, which shifts every unit by
     * one: combo index 2 gives SpeedUnit.values()[1].
     */
    static final String SPEED_UNIT_FROM_CHANNEL = "From channel";

    /**
     * Gives the row order of the assignment pane and the iteration order of applySettings,
     * showChannelTexts and showStates.
     */
    private static final PowerRole[] ROLES = { PowerRole.UA, PowerRole.UB, PowerRole.UC,
        PowerRole.IA, PowerRole.IB, PowerRole.IC, PowerRole.UDC, PowerRole.IDC,
        PowerRole.ANGLE, PowerRole.SPEED, PowerRole.TORQUE };

    /** Width of the number fields, in characters. */
    private static final int FIELD_COLUMNS = 6;

    /**
     * The listeners below write this object directly, and the pane keeps no copy of it.
     */
    private final PowerSettings settings;
    /**
     * Hidemode 3 lets hidden components take no space, so hiding the rows of unused roles shrinks
     * the pane.
     */
    private final JPanel assignmentPane = new JPanel(new MigLayout("wrap 2, gapy 3, hidemode 3", "[][grow,fill]"));
    private final JPanel processingPane = new JPanel(new MigLayout("wrap 3, gapy 3, hidemode 3", "[][][grow]"));
    private final JPanel motorPane = new JPanel(new MigLayout("wrap 1, gapy 3, hidemode 3", "[grow,fill]"));
    /**
     * Nested in motorPane without insets, so hiding this one panel leaves only the motor box.
     */
    private final JPanel motorContent = new JPanel(new MigLayout("wrap 3, insets 0, gapy 3", "[][][grow]"));

    /** The data source choice, at the top of the assignment pane. */
    private final DataSourceChooser sourceChooser = new DataSourceChooser();

    /**
     * Notified in the order they were added; dispose empties the list.
     */
    private final List<ConfigListener> listeners = new ArrayList<>();

    /**
     * Filled in ROLES order by the constructor, with one combo and one label per role.
     */
    private final Map<PowerRole, JComboBox<String>> roleCombos = new EnumMap<>(PowerRole.class);
    private final Map<PowerRole, JLabel> roleLabels = new EnumMap<>(PowerRole.class);
    private final JCheckBox motorBox = new JCheckBox("Include motor");
    /**
     * Index 0 stands for one phase and index 1 for three; the choices listener and applySettings
     * convert between the two.
     */
    private final JComboBox<String> phasesCombo = new JComboBox<>(new String[] { "1", "3" });
    /**
     * Filled from VoltageConnection.values() in order, so a combo index equals the enum ordinal.
     */
    private final JComboBox<String> connectionCombo = new JComboBox<>();
    private final JLabel connectionLabel = new JLabel("Connection");
    private final JComboBox<String> voltageCombo = new JComboBox<>(VOLTAGE_INPUT_TEXTS);
    /**
     * The number fields are built in the constructor because their commit listeners use the
     * settings and fireSettingsChanged.
     */
    private final NumberField fixedUdc;
    private final JCheckBox commonMode = new JCheckBox("Common-mode removal");
    private final JComboBox<String> torqueSourceCombo = new JComboBox<>(TORQUE_SOURCE_TEXTS);
    private final JComboBox<String> speedSourceCombo = new JComboBox<>(SPEED_SOURCE_TEXTS);
    private final JComboBox<String> speedUnitCombo = new JComboBox<>();
    private final JCheckBox speedElectrical = new JCheckBox("Speed is electrical");
    private final JCheckBox angleMechanical = new JCheckBox("Angle is mechanical");
    private final NumberField polePairs;
    private final NumberField fluxLinkage;
    private final NumberField ld;
    private final NumberField lq;
    private final NumberField rs;
    private final JCheckBox averaging = new JCheckBox("Averaging");
    private final NumberField averageCount;
    private final JButton resetButton = new JButton("Reset");

    /** Per channel: delivered and enabled at the shown scope, null until channels are shown. */
    private boolean[] available;

    /**
     * The texts last shown, so that an identical repeat can be skipped; the list starts empty, so
     * the first call always fills the combos.
     */
    private List<String> channelTexts = new ArrayList<>();
    /**
     * True while code sets widgets itself; the action listeners then return at once, so
     * programmatic selections neither write the settings nor fire events.
     */
    private boolean updating;

    /**
     * The steps run in order: number fields, assignment rows, processing pane, motor pane, the
     * shared choices listener, and finally the channel texts and applySettings.
     */
    public PowerConfigPane(PowerSettings settings) {
        this.settings = settings;
        assignmentPane.setBorder(BorderFactory.createTitledBorder(ASSIGNMENT_TITLE));
        processingPane.setBorder(BorderFactory.createTitledBorder(PROCESSING_TITLE));
        motorPane.setBorder(BorderFactory.createTitledBorder(MOTOR_TITLE));

        // A committed positive value goes straight into the settings and is announced.
        fixedUdc = new NumberField(FIELD_COLUMNS, NumberField.Rule.POSITIVE, value -> {
            settings.fixedUdc = value;
            fireSettingsChanged();
        });
        polePairs = new NumberField(FIELD_COLUMNS, NumberField.Rule.INTEGER_AT_LEAST_ONE,
            new NumberField.Listener() {
                @Override public void valueCommitted(double value) {
                    // The value is capped at 100 and cast to int, then written back so the field
                    // shows what was kept. A committed 250 shows as 100, and only a real change
                    // fires.
                    int pairs = (int) Math.min(100, value);
                    polePairs.setValue(pairs);
                    if (pairs != settings.polePairs) {
                        settings.polePairs = pairs;
                        fireSettingsChanged();
                    }
                }
            });
        fluxLinkage = new NumberField(FIELD_COLUMNS, NumberField.Rule.POSITIVE, value -> {
            settings.fluxLinkage = value;
            fireSettingsChanged();
        });
        ld = new NumberField(FIELD_COLUMNS, NumberField.Rule.NON_NEGATIVE, value -> {
            settings.ld = value;
            fireSettingsChanged();
        });
        lq = new NumberField(FIELD_COLUMNS, NumberField.Rule.NON_NEGATIVE, value -> {
            settings.lq = value;
            fireSettingsChanged();
        });
        averageCount = new NumberField(FIELD_COLUMNS,
            NumberField.Rule.INTEGER_AT_LEAST_ONE, new NumberField.Listener() {
                @Override public void valueCommitted(double value) {
                    // PowerSettings.clampAverageCount bounds the count, the result is shown back
                    // in the field, and listeners hear only of an actual change.
                    int count = PowerSettings.clampAverageCount(
                        (int) Math.min(Integer.MAX_VALUE, value));
                    averageCount.setValue(count);
                    if (count != settings.averageCount) {
                        settings.averageCount = count;
                        fireSettingsChanged();
                    }
                }
            });
        rs = new NumberField(FIELD_COLUMNS, NumberField.Rule.NON_NEGATIVE, value -> {
            settings.rs = value;
            fireSettingsChanged();
        });

        // The data source row comes first, with a separator across both columns below it.
        assignmentPane.add(sourceChooser.getLabel());
        assignmentPane.add(sourceChooser.getCombo(), "w pref!");
        assignmentPane.add(new JSeparator(), "span 2, growx, gaptop 0");
        // A source choice is forwarded as sourceSelected and does not touch the settings.
        sourceChooser.addListener(choice -> {
            for (ConfigListener listener : listeners) {
                listener.sourceSelected(choice);
            }
        });

        // Each role gets a label and a combo. The label starts with role.getLabel(), and
        // showStates later replaces it with roleLabel(role, settings).
        for (PowerRole role : ROLES) {
            JComboBox<String> combo = new JComboBox<>();
            roleCombos.put(role, combo);
            JLabel label = new JLabel(role.getLabel());
            roleLabels.put(role, label);
            assignmentPane.add(label);
            assignmentPane.add(combo);
            // Combo index 0 means no channel, so index minus one is stored: index 0 gives -1 and
            // index 3 gives channel 2. showStates runs before firing, because the used rows and
            // the enabled fields depend on the channels.
            combo.addActionListener(e -> {
                if (updating) {
                    return;
                }
                settings.setChannel(role, combo.getSelectedIndex() - 1);
                showStates();
                fireSettingsChanged();
            });
        }

        // The first group skips the paragraph gap above its title.
        addGroup(processingPane, CONFIGURATION_GROUP, true);
        processingPane.add(new JLabel("Phases"));
        processingPane.add(phasesCombo, "span 2");
        // Items are added in enum order, which keeps index equal to ordinal.
        for (VoltageConnection connection : VoltageConnection.values()) {
            connectionCombo.addItem(connection.getText());
        }
        addGroup(processingPane, VOLTAGE_GROUP, false);
        processingPane.add(new JLabel("Input"));
        processingPane.add(voltageCombo, "span 2");
        processingPane.add(connectionLabel);
        processingPane.add(connectionCombo, "span 2");
        // A three-column row: label, field and unit.
        processingPane.add(new JLabel("U_dc (fixed)"));
        processingPane.add(fixedUdc);
        processingPane.add(new JLabel("V"));
        processingPane.add(commonMode, "span 3");
        addGroup(processingPane, AVERAGING_GROUP, false);
        processingPane.add(averaging);
        processingPane.add(averageCount);
        processingPane.add(resetButton);
        averageCount.setToolTipText("Number of captures averaged, 1 ... 100");
        resetButton.setToolTipText("Start the averaging anew");
        // A copy of the list is iterated, so a listener that adds or removes listeners during
        // averagingReset cannot disturb the loop.
        resetButton.addActionListener(e -> {
            for (ConfigListener listener : new ArrayList<>(listeners)) {
                listener.averagingReset();
            }
        });
        voltageCombo.setToolTipText("Duty cycles are scaled by U_dc / 2");
        fixedUdc.setToolTipText("DC link voltage for duty cycles without a U_dc channel");
        commonMode.setToolTipText(
            "Subtract the mean of the three phase voltages from each, e.g. for voltages against DC−");
        speedUnitCombo.setToolTipText("Unit of the speed channel and of the speed shown;"
            + " \"From channel\" takes it from the channel's unit text, rpm without speed channel");
        speedElectrical.setToolTipText(
            "The speed channel carries the electrical speed: divided by the pole pairs");
        angleMechanical.setToolTipText(
            "The rotor angle channel carries the mechanical angle: multiplied by the pole pairs");

        // The box itself always stays visible; showStates hides motorContent when the motor is
        // off.
        motorPane.add(motorBox);
        motorBox.setToolTipText("Speed, torque and motor efficiencies");
        motorPane.add(motorContent);
        addGroup(motorContent, MACHINE_GROUP, false);
        addMotorRow("Pole pairs p", polePairs, "");
        addMotorRow("R_s", rs, "Ω");
        motorContent.add(angleMechanical, "span 3");
        addGroup(motorContent, SPEED_GROUP, false);
        motorContent.add(new JLabel("Source"));
        motorContent.add(speedSourceCombo, "span 2");
        // "From channel" goes in before the units, which makes index 0 mean a null unit.
        speedUnitCombo.addItem(SPEED_UNIT_FROM_CHANNEL);
        for (SpeedUnit unit : SpeedUnit.values()) {
            speedUnitCombo.addItem(unit.getText());
        }
        motorContent.add(new JLabel("Unit"));
        motorContent.add(speedUnitCombo, "span 2");
        motorContent.add(speedElectrical, "span 3");
        addGroup(motorContent, TORQUE_GROUP, false);
        motorContent.add(new JLabel("Source"));
        motorContent.add(torqueSourceCombo, "span 2");
        // Single phase: "Estimate" stays listed but grey
        torqueSourceCombo.setRenderer(new DefaultListCellRenderer() {
            private static final long serialVersionUID = 1L;
            @Override public Component getListCellRendererComponent(JList<?> list, Object value,
                    int index, boolean isSelected, boolean cellHasFocus) {
                boolean greyed = isEstimateGreyed(value);
                super.getListCellRendererComponent(list, value, index, isSelected && !greyed,
                    cellHasFocus && !greyed);
                setEnabled(!greyed);
                return this;
            }
        });
        addMotorRow("ψ_PM", fluxLinkage, "Vs");
        addMotorRow("L_d", ld, "H");
        addMotorRow("L_q", lq, "H");
        polePairs.setToolTipText("Pole pairs of the motor, 1 ... 100");
        fluxLinkage.setToolTipText("Permanent magnet flux linkage, for the torque estimate");
        ld.setToolTipText("d-axis inductance, for the reluctance torque of the estimate");
        lq.setToolTipText("q-axis inductance, for the reluctance torque of the estimate");
        rs.setToolTipText(
            "Stator resistance per phase, for the copper losses; 0: not entered");

        // One listener serves every combo and box, and it reads all of them back into the
        // settings, not just the one that changed. Math.max(0, …) turns an empty selection (-1)
        // into the first enum constant.
        ActionListener choices = e -> {
            if (updating) {
                return;
            }
            PowerSettings s = settings;
            // Picking Estimate with one phase restores the previous torque source under the
            // updating flag, so the restore does not run this listener again; the method returns
            // without firing anything.
            if (e.getSource() == torqueSourceCombo && s.phases == 1
                && torqueSourceCombo.getSelectedIndex() == TorqueSource.ESTIMATE.ordinal()) {
                updating = true;
                try {
                    torqueSourceCombo.setSelectedIndex(s.torqueSource.ordinal());
                } finally {
                    updating = false;
                }
                return;
            }
            s.voltageInput = VoltageInput.values()[Math.max(0, voltageCombo.getSelectedIndex())];
            s.commonModeRemoval = commonMode.isSelected();
            s.torqueSource = TorqueSource.values()[Math.max(0, torqueSourceCombo.getSelectedIndex())];
            s.speedSource = SpeedSource.values()[Math.max(0, speedSourceCombo.getSelectedIndex())];
            int unit = speedUnitCombo.getSelectedIndex();
            // Index 0 or an empty selection gives null, meaning the unit comes from the channel;
            // index k gives SpeedUnit.values()[k - 1].
            s.speedUnit = unit <= 0 ? null : SpeedUnit.values()[unit - 1];
            s.speedElectrical = speedElectrical.isSelected();
            s.angleMechanical = angleMechanical.isSelected();
            s.averaging = averaging.isSelected();
            s.motor = motorBox.isSelected();
            // Phases combo index 0 maps to 1 phase; any other index maps to 3.
            s.phases = phasesCombo.getSelectedIndex() == 0 ? 1 : 3;
            s.voltageConnection = VoltageConnection.values()[
                Math.max(0, connectionCombo.getSelectedIndex())];
            showStates();
            fireSettingsChanged();
        };
        voltageCombo.addActionListener(choices);
        commonMode.addActionListener(choices);
        torqueSourceCombo.addActionListener(choices);
        speedSourceCombo.addActionListener(choices);
        speedUnitCombo.addActionListener(choices);
        speedElectrical.addActionListener(choices);
        angleMechanical.addActionListener(choices);
        averaging.addActionListener(choices);
        motorBox.addActionListener(choices);
        phasesCombo.addActionListener(choices);
        connectionCombo.addActionListener(choices);

        // Until channels are shown: the names of all twelve channels
        List<String> names = new ArrayList<>();
        for (int i = 0; i <= 11; i++) {
            names.add(ViewChannels.channelName(i));
        }
        showChannelTexts(names);
        // Runs after the texts are in place, so selectChannel finds an item for each saved
        // channel.
        applySettings();
    }

    public JPanel getAssignmentPane() {
        return assignmentPane;
    }

    public JPanel getProcessingPane() {
        return processingPane;
    }

    public JPanel getMotorPane() {
        return motorPane;
    }

    JPanel getMotorContent() {
        return motorContent;
    }

    /**
     * Three cells fill exactly one row of the wrap-3 layout.
     */
    private void addMotorRow(String label, NumberField field, String unit) {
        motorContent.add(new JLabel(label));
        motorContent.add(field);
        motorContent.add(new JLabel(unit));
    }

    /**
     * Used only on three-column panels; every group after the first gets a paragraph gap above its
     * title.
     */
    private static void addGroup(JPanel pane, String title, boolean first) {
        JLabel label = new JLabel(title);
        label.setFont(label.getFont().deriveFont(Font.BOLD));
        pane.add(label, "span 3" + (first ? "" : ", gaptop para"));
        pane.add(new JSeparator(), "span 3, growx, gaptop 0");
    }

    public void addConfigListener(ConfigListener listener) {
        listeners.add(listener);
    }

    /**
     * Only the listener list is cleared; the widgets keep their own listeners.
     */
    public void dispose() {
        listeners.clear();
    }

    /**
     * Without the updating flag, each setSelectedIndex would run the choices listener, which would
     * read the half-updated widgets back into the settings and fire. The finally block resets the
     * flag even when a selection throws.
     */
    public void applySettings() {
        updating = true;
        try {
            for (PowerRole role : ROLES) {
                selectChannel(role);
            }
            voltageCombo.setSelectedIndex(settings.voltageInput.ordinal());
            fixedUdc.setValue(settings.fixedUdc);
            commonMode.setSelected(settings.commonModeRemoval);
            torqueSourceCombo.setSelectedIndex(settings.torqueSource.ordinal());
            speedSourceCombo.setSelectedIndex(settings.speedSource.ordinal());
            // A null unit selects index 0; any other unit selects its ordinal plus one.
            speedUnitCombo.setSelectedIndex(
                settings.speedUnit == null ? 0 : settings.speedUnit.ordinal() + 1);
            speedElectrical.setSelected(settings.speedElectrical);
            angleMechanical.setSelected(settings.angleMechanical);
            polePairs.setValue(settings.polePairs);
            fluxLinkage.setValue(settings.fluxLinkage);
            ld.setValue(settings.ld);
            lq.setValue(settings.lq);
            rs.setValue(settings.rs);
            averaging.setSelected(settings.averaging);
            averageCount.setValue(settings.averageCount);
            motorBox.setSelected(settings.motor);
            phasesCombo.setSelectedIndex(settings.phases == 1 ? 0 : 1);
            connectionCombo.setSelectedIndex(settings.voltageConnection.ordinal());
            showStates();
        } finally {
            updating = false;
        }
    }

    /**
     * Shows the channel names of the given scope and notes which channels are delivered and
     * enabled.
     */
    public void showChannels(Scope dataScope) {
        // The list may hold null entries; these show only the bare channel name.
        List<ChannelConfig> channels = ViewChannels.channelsOf(dataScope);
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < channels.size(); i++) {
            ChannelConfig channel = channels.get(i);
            texts.add(channel == null ? ViewChannels.channelName(i)
                : ViewChannels.shortText(ViewChannels.channelName(i), channel.getDisplayLabel()));
        }
        // Rebuilt on every call and sized to the channel list; isAvailable treats an index past
        // its end as unavailable.
        available = new boolean[channels.size()];
        for (int i = 0; i < channels.size(); i++) {
            available[i] = channels.get(i) != null && channels.get(i).isEnabled();
        }
        // showChannelTexts may skip unchanged texts, but showStates still runs because
        // availability may have changed.
        showChannelTexts(texts);
        showStates();
    }

    /**
     * An unassigned role (negative index) is unavailable. Before any scope has been shown, every
     * assigned channel counts as available. With 12 entries, channel 14 counts as unavailable.
     */
    private boolean isAvailable(PowerRole role) {
        int index = settings.getChannel(role);
        if (index < 0) {
            return false;
        }
        return available == null || (index < available.length && available[index]);
    }

    /** The given channel names, index 0 the first channel; an unchanged repeat is ignored. */
    void showChannelTexts(List<String> texts) {
        // List.equals compares the entries one by one; skipping avoids clearing the combos, which
        // would reset their selections.
        if (texts.equals(channelTexts)) {
            return;
        }
        // A copy is stored, so later changes to the caller's list cannot affect the next
        // comparison.
        channelTexts = new ArrayList<>(texts);
        // removeAllItems and addItem can fire action events, and the flag keeps those from
        // changing the settings.
        updating = true;
        try {
            for (PowerRole role : ROLES) {
                JComboBox<String> combo = roleCombos.get(role);
                combo.removeAllItems();
                combo.addItem("No channel selected");
                for (String text : texts) {
                    combo.addItem(text);
                }
                selectChannel(role);
            }
        } finally {
            updating = false;
        }
    }

    /**
     * Selects the stored channel plus one. A channel beyond the current items shows "No channel
     * selected" but leaves the settings unchanged: channel 15 gives index 16, and with 13 items
     * that selects 0.
     */
    private void selectChannel(PowerRole role) {
        JComboBox<String> combo = roleCombos.get(role);
        int index = settings.getChannel(role) + 1;
        combo.setSelectedIndex(index < combo.getItemCount() ? index : 0);
    }

    // ---- Hiding and labels ----

    /**
     * The role's display label for the selected phases, voltage connection and voltage input.
     */
    static String roleLabel(PowerRole role, PowerSettings settings) {
        // One phase uses the plain names U and I. Three phases with line-connected volts use
        // line-to-line names. Duty-cycle input keeps the per-leg labels, and all other cases
        // return role.getLabel().
        if (settings.phases == 1) {
            if (role == PowerRole.UA) {
                return "U";
            }
            if (role == PowerRole.IA) {
                return "I";
            }
        } else if (settings.voltageConnection == VoltageConnection.LINE
            && settings.voltageInput == VoltageInput.VOLTS) {
            if (role == PowerRole.UA) {
                return "U_ab";
            }
            if (role == PowerRole.UB) {
                return "U_bc";
            }
            if (role == PowerRole.UC) {
                return "U_ca";
            }
        }
        return role.getLabel();
    }

    /**
     * Visibility is applied first, and the panes are revalidated only if some visibility actually
     * changed. Label texts, enabled states and tool tips are set on every call.
     */
    private void showStates() {
        PowerSettings s = settings;
        boolean three = s.phases != 1;
        boolean changed = false;
        for (PowerRole role : ROLES) {
            // Label and combo of a role are shown only while PowerSettings.isUsed says the role is
            // needed.
            changed |= show(roleLabels.get(role), s.isUsed(role));
            changed |= show(roleCombos.get(role), s.isUsed(role));
            roleLabels.get(role).setText(roleLabel(role, s));
        }
        changed |= show(connectionLabel, three);
        changed |= show(connectionCombo, three);
        changed |= show(motorContent, s.motor);
        if (changed) {
            assignmentPane.revalidate();
            processingPane.revalidate();
            motorPane.revalidate();
        }
        // Duty cycles are always per phase leg: the connection applies to volts only
        connectionCombo.setEnabled(s.voltageInput == VoltageInput.VOLTS);
        connectionCombo.setToolTipText(s.voltageInput == VoltageInput.VOLTS ? null
            : "Duty cycles are always per phase leg");
        // The fixed U_dc field is editable only with duty-cycle input and no available U_dc
        // channel.
        fixedUdc.setEnabled(s.voltageInput == VoltageInput.DUTY_CYCLE && !isAvailable(PowerRole.UDC));
        boolean speedChannel = s.speedSource == SpeedSource.CHANNEL;
        roleCombos.get(PowerRole.SPEED).setEnabled(speedChannel);
        // With the channel source, the unit needs an available speed channel; with an angle or
        // frequency source it stays enabled; with None it is off.
        speedUnitCombo.setEnabled(speedChannel ? isAvailable(PowerRole.SPEED)
            : s.speedSource != SpeedSource.NONE);
        speedElectrical.setEnabled(speedChannel && isAvailable(PowerRole.SPEED));
        speedSourceCombo.setToolTipText(SPEED_SOURCE_TOOL_TIPS[s.speedSource.ordinal()]);
        angleMechanical.setEnabled(isAvailable(PowerRole.ANGLE));
        roleLabels.get(PowerRole.ANGLE).setToolTipText(angleToolTip(s));
        // Common-mode removal needs three phase-to-neutral voltages
        boolean phaseToNeutral = three
            && (s.voltageConnection == VoltageConnection.PHASE
                || s.voltageInput == VoltageInput.DUTY_CYCLE);
        commonMode.setEnabled(phaseToNeutral
            && isAvailable(PowerRole.UA) && isAvailable(PowerRole.UB) && isAvailable(PowerRole.UC));
        roleCombos.get(PowerRole.TORQUE).setEnabled(s.torqueSource == TorqueSource.CHANNEL);
        // Settings may still hold ESTIMATE after a switch to one phase; the estimate fields are
        // then disabled, but the choice is kept.
        boolean estimate = s.torqueSource == TorqueSource.ESTIMATE && three;
        torqueSourceCombo.setToolTipText(three ? null : "Estimate: three phases only");
        // The repaint makes the renderer check the greying again after a change of phases.
        torqueSourceCombo.repaint();
        fluxLinkage.setEnabled(estimate);
        ld.setEnabled(estimate);
        lq.setEnabled(estimate);
        averageCount.setEnabled(s.averaging);
        resetButton.setEnabled(s.averaging);
    }

    /**
     * The angle role's tool tip: how the channel must carry the angle with (or without) the motor.
     */
    static String angleToolTip(PowerSettings settings) {
        // Without the motor, the tool tip ignores the angleMechanical setting.
        if (!settings.motor) {
            return "PLL or rotor angle, taken as electrical"
                + " (a mechanical angle needs Include motor)";
        }
        return settings.angleMechanical
            ? "Rotor angle, mechanical: multiplied by the pole pairs"
            : "PLL or rotor angle, electrical";
    }

    /**
     * With a single phase, the torque estimate is listed but greyed and not selectable.
     */
    boolean isEstimateGreyed(Object value) {
        // Compares against the item text, which is the value the renderer receives.
        return settings.phases == 1
            && TORQUE_SOURCE_TEXTS[TorqueSource.ESTIMATE.ordinal()].equals(value);
    }

    /** Shows or hides, returning whether the state changed. */
    private static boolean show(Component component, boolean visible) {
        // Skipping a redundant setVisible makes the return value tell whether the layout changed.
        if (component.isVisible() == visible) {
            return false;
        }
        component.setVisible(visible);
        return true;
    }

    /**
     * Forwarded to the chooser; a resulting choice reaches listeners through sourceSelected.
     */
    public void setSourceChoices(List<String> names, int selected) {
        sourceChooser.setChoices(names, selected);
    }

    public void setSourceEnabled(boolean enabled) {
        sourceChooser.setChoosable(enabled);
    }

    /**
     * From here on, package-private accessors hand out the widgets themselves, not copies.
     */
    JComboBox<String> roleCombo(PowerRole role) {
        return roleCombos.get(role);
    }

    JComboBox<String> sourceCombo() {
        return sourceChooser.getCombo();
    }

    JComboBox<String> voltageCombo() {
        return voltageCombo;
    }

    JTextField fixedUdcField() {
        return fixedUdc;
    }

    JCheckBox commonModeBox() {
        return commonMode;
    }

    JCheckBox averagingBox() {
        return averaging;
    }

    JTextField averageCountField() {
        return averageCount;
    }

    JButton resetButton() {
        return resetButton;
    }

    JComboBox<String> torqueSourceCombo() {
        return torqueSourceCombo;
    }

    JComboBox<String> speedUnitCombo() {
        return speedUnitCombo;
    }

    JCheckBox speedElectricalBox() {
        return speedElectrical;
    }

    JCheckBox angleMechanicalBox() {
        return angleMechanical;
    }

    JTextField polePairsField() {
        return polePairs;
    }

    JTextField fluxLinkageField() {
        return fluxLinkage;
    }

    JTextField ldField() {
        return ld;
    }

    JTextField lqField() {
        return lq;
    }

    JCheckBox motorBox() {
        return motorBox;
    }

    JComboBox<String> phasesCombo() {
        return phasesCombo;
    }

    JComboBox<String> connectionCombo() {
        return connectionCombo;
    }

    /**
     * Returns the label whose text showStates sets, as opposed to the static roleLabel, which
     * computes that text.
     */
    JLabel roleLabel(PowerRole role) {
        return roleLabels.get(role);
    }

    JComboBox<String> speedSourceCombo() {
        return speedSourceCombo;
    }

    JTextField rsField() {
        return rs;
    }

    /**
     * Called only after the settings object has been updated, so listeners read the current
     * values.
     */
    private void fireSettingsChanged() {
        for (ConfigListener listener : listeners) {
            listener.settingsChanged();
        }
    }

    /** Notified on any change of the power configuration and of the data source choice. */
    public interface ConfigListener {
        /**
         * Fired after any edit of the settings, whether from a widget choice or a committed
         * number.
         */
        void settingsChanged();

        /** A data source was chosen. */
        void sourceSelected(int choice);

        /** The averaging is started anew. */
        void averagingReset();
    }
}
