package at.lcm.x2c.gui.scope.powerview;

import at.lcm.x2c.gui.scope.ViewPlot;
import at.lcm.x2c.gui.scope.common.ChartImage;
import at.lcm.x2c.gui.scope.common.CursorLegendBlock;
import at.lcm.x2c.gui.scope.common.CursorLegendBlock.Row;
import at.lcm.x2c.gui.scope.common.PlotTheme;
import at.lcm.x2c.gui.scope.common.PlotType;
import at.lcm.x2c.gui.scope.common.ReadoutTablePane;
import at.lcm.x2c.gui.scope.common.SampleCount;
import at.lcm.x2c.gui.scope.common.SwingThreads;
import at.lcm.x2c.gui.scope.common.ViewChannels;
import at.lcm.x2c.gui.scope.fftview.FftGate;
import at.lcm.x2c.gui.scope.powerview.calc.PowerAnalysis;
import at.lcm.x2c.gui.scope.powerview.calc.PowerAverager;
import at.lcm.x2c.gui.scope.powerview.calc.PowerBase;
import at.lcm.x2c.gui.scope.powerview.calc.PowerValues;
import at.lcm.x2c.gui.scope.powerview.calc.SpeedSource;
import at.lcm.x2c.gui.scope.powerview.calc.SpeedUnit;
import at.lcm.x2c.gui.scope.powerview.calc.VoltageInput;
import at.lcm.x2c.scope.ChannelConfig;
import at.lcm.x2c.scope.Scope;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.Collections;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;

import net.miginfocom.swing.MigLayout;

/**
 * The plot pane of the power view: the readout tables (AC, DC, motor and dq) beside the phasor
 * diagram. The view shows numbers and vectors, not curves. Data arrives on the EDT through
 * {@link #newDataSet()}.
 *
 * <p>With averaging on, tables and diagram show the average of the captures so far. Marker mode
 * is a no-op: there is no cursor to place.</p>
 */
public class PowerPlotPane extends JPanel implements ViewPlot {

    private static final long serialVersionUID = 1L;

    /** Title of the DC readout table. */
    public static final String DC_TITLE = "DC";

    /** Title of the phase readout table. */
    public static final String AC_TITLE = "AC";

    /** Title of the motor table. */
    public static final String MOTOR_TITLE = "Motor";

    /** Title of the dq table. */
    public static final String DQ_TITLE = "dq";

    /** Scale of the readout table font over the global font. */
    static final float TABLE_FONT_SCALE = 1.25f;

    /** Title of the diagram group. */
    public static final String DIAGRAM_TITLE = "Diagram";

    /** The voltages, column by column. */
    private static final PowerRole[] VOLTAGES =
            {PowerRole.UA, PowerRole.UB, PowerRole.UC};

    /** The currents, column by column. */
    private static final PowerRole[] CURRENTS =
            {PowerRole.IA, PowerRole.IB, PowerRole.IC};

    private final PowerSettings settings;
    private Scope scope;
    private final Scope.ScopeListener scopeListener;
    private final JLabel status = new JLabel();
    private final ReadoutTablePane dcTable = new ReadoutTablePane(DC_TITLE);
    private final ReadoutTablePane table = new ReadoutTablePane(AC_TITLE);
    private final ReadoutTablePane motorTable = new ReadoutTablePane(MOTOR_TITLE);
    private final ReadoutTablePane dqTable = new ReadoutTablePane(DQ_TITLE);

    private int sampleCount;

    /** The values of the current analysis, averaged when averaging is on. */
    private PowerValues values;

    /** The DC rows shown — live, or frozen with a spare column. */
    private List<CursorLegendBlock.Row> dcRows;

    /** The phase rows shown — live, or frozen with a spare column. */
    private List<CursorLegendBlock.Row> rows;

    /** The motor rows shown — live, or frozen with a spare column. */
    private List<CursorLegendBlock.Row> motorRows;

    /** The dq rows shown — live, or frozen with a spare column. */
    private List<CursorLegendBlock.Row> dqRows;

    /** All DC rows of the live analysis. */
    private List<CursorLegendBlock.Row> liveDcRows;

    /** All phase rows of the live analysis. */
    private List<CursorLegendBlock.Row> liveRows;

    /** The phase rows of the live analysis that are kept on freezing. */
    private List<CursorLegendBlock.Row> freezableRows;

    /** All motor rows of the live analysis. */
    private List<CursorLegendBlock.Row> liveMotorRows;

    /** The dq rows of the live analysis. */
    private List<CursorLegendBlock.Row> liveDqRows;

    /** The frozen analysis, or null — diagram and columns follow it. */
    private PowerValues frozenValues;

    /** The DC rows at freezing. */
    private List<CursorLegendBlock.Row> frozenDcRows;

    /** The motor rows at freezing. */
    private List<CursorLegendBlock.Row> frozenMotorRows;

    /** The dq rows at freezing. */
    private List<CursorLegendBlock.Row> frozenDqRows;

    /** The phase rows at freezing. */
    private List<CursorLegendBlock.Row> frozenRows;

    /** Whether the time axis is known — frequencies are then given in Hz. */
    private boolean timeKnown;

    /** The speed unit of the input, used by the motor rows and the export. */
    private SpeedUnit speedUnit = SpeedUnit.RPM;

    /** The common mode was removed — shown in the status line. */
    private boolean commonModeRemoved;

    /** The analysis ran from line to line — shown in the status line. */
    private boolean fromLineToLine;

    private final PhasorDiagram diagram = new PhasorDiagram();

    // The diagram mode selector. A click writes the settings and redraws; showDiagram then sets
    // the buttons from the settings, guarded by updatingSelector.
    private final JRadioButton phasorsButton = new JRadioButton("Phasors");
    private final JRadioButton dqButton = new JRadioButton("dq");
    private final JCheckBox trajectoryBox = new JCheckBox("Trajectory");

    // The channel colors, collected with the analyses and passed to the diagram.
    private final Color[] voltageColors = new Color[VOLTAGES.length];
    private final Color[] currentColors = new Color[CURRENTS.length];

    private boolean updatingSelector;

    // The gate this pane analyses with.
    private FftGate gate = FftGate.ALL;

    // Averaging over captures; the key detects setting changes that restart it.
    private PowerAverager averager;
    private String averagerKey;

    /** The latest average, repeated until the next capture is added. */
    private PowerBase averagedBase;

    // Set when a new sample started; the averaging waits until its capture arrives.
    private boolean awaitingCapture;

    /**
     * Erstellt die Plot-Flaeche der Leistungs-Ansicht
     *
     * @param dataScope die zu analysierenden Daten
     * @param settings die Analyse-Einstellungen — lebendig, die Ansicht liest sie bei jeder
     * Auswertung neu
     */
    public PowerPlotPane(final Scope dataScope, final PowerSettings settings) {
        super(new MigLayout("gapy 3", "[][grow,fill]", "[][grow,fill]"));

        this.scope = dataScope;
        this.settings = settings;

        add(status, "span 2, wrap");

        for (final ReadoutTablePane table : new ReadoutTablePane[]{table, this.dcTable, motorTable,
            this.dqTable}) {
            table.setFontScale(TABLE_FONT_SCALE); // bisschen groesser
        }

        // DC, motor and dq tables stacked in one column
        final JPanel dcStack = new JPanel(new MigLayout(
                "wrap 1, insets 0, gapy 3, hidemode 3",
                "[]"));
        dcStack.add(this.dcTable);
        dcStack.add(motorTable);
        dcStack.add(dqTable);

        final JPanel tables = new JPanel(new MigLayout("insets 0, gapx 3, hidemode 3", "[][]"));
        tables.add(this.table, "aligny top");
        tables.add(dcStack, "aligny top");
        add(tables, "aligny top");

        add(createDiagramPane(), "grow");

        this.scopeListener = () -> SwingThreads.runOnEventDispatchThread(
                () -> PowerPlotPane.this.newDataSet());
        this.scope.addScopeListener(this.scopeListener);

        update(); // show the current state right away
    }

    @Override
    public void dispose() {
        this.scope.removeScopeListener(this.scopeListener);
    }

    /**
     * Hangs the view on another Scope. The listener moves along, the sample count and the
     * averaging restart.
     *
     * @param dataScope the scope feeding the view from now on
     */
    public void setDataScope(final Scope dataScope) {
        if (dataScope == this.scope) {
            return;
        }
        this.scope.removeScopeListener(this.scopeListener);
        this.scope = dataScope;
        this.scope.addScopeListener(this.scopeListener);
        this.sampleCount = 0;
        resetAveraging(); // zaehlte eine Reihe, die es nicht mehr gibt
    }

    /**
     * Sets the gate and analyses anew.
     *
     * @param newGate the gate of the settings dialog
     */
    public void setGate(final FftGate newGate) {
        if (this.gate.equals(newGate)) {
            return;
        }
        this.gate = newGate;
        update();
    }

    /**
     * The gate the analyses run with.
     *
     * @return the gate of the last analysis
     */
    public FftGate getGate() {
        return this.gate;
    }

    /**
     * The averaging starts anew, and the tables with it.
     */
    public void resetAveraging() {
        dropAverager();
        update();
    }

    private void dropAverager() {
        this.averager = null;
        this.averagerKey = null;
        this.averagedBase = null;
    }

    /**
     * Diagram and readout anew from the current data.
     */
    public void update() {
        process(false);
    }

    /**
     * One evaluation of the data, shared by new captures and setting changes.
     *
     * @param newCapture true only when a new capture arrived from the scope
     */
    private void process(final boolean newCapture) {
        final PowerInputs inputs = PowerInputs.fromScope(this.scope, this.settings,
                this.gate);
        // A message from the inputs replaces the analysis with a failure
        final PowerBase base = (inputs.message != null)
                ? PowerBase.failure(inputs.message)
                : PowerAnalysis.analyse(inputs.input);

        // The average, not the single analysis, feeds the values; averaged() must see newCapture
        // so a setting change does not count the same capture twice.
        this.values = PowerValues.of(averaged(base, newCapture));
        this.timeKnown = inputs.timeKnown;
        // Read from inputs.input even when inputs.message is set, so inputs.input is expected to
        // be non-null on the failure path too.
        this.speedUnit = inputs.input.speedUnit;
        this.commonModeRemoved = inputs.isCommonModeRemoved();
        this.fromLineToLine = inputs.isFromLineToLine();
        final String currentUnit = unitOf(PowerRole.IA, PowerRole.IB, PowerRole.IC);

        this.liveDcRows = PowerTable.dcRows(this.values,
                unitOf(PowerRole.UDC), unitOf(PowerRole.IDC));
        this.liveRows = PowerTable.acRows(this.values, this.settings.phases,
                this.settings.harmonicCount, voltageUnit(), currentUnit,
                this.timeKnown);
        // The freezable rows are kept apart from the live rows so that a freeze stores only the
        // rows that can take a frozen column.
        this.freezableRows = PowerTable.freezableAcRows(this.values, this.settings.phases,
                this.settings.harmonicCount, voltageUnit(), currentUnit,
                this.timeKnown);
        // The electrical-speed flag passed on is true only when speed comes from a channel, the
        // electrical option is on and the speed channel is enabled.
        final boolean speedChannel = this.settings.speedSource == SpeedSource.CHANNEL;
        // The motor rows follow the motor checkbox
        this.liveMotorRows = this.settings.motor
                ? PowerTable.motorRows(this.values, this.settings.rs,
                voltageUnit(), currentUnit, this.speedUnit,
                speedChannel && this.settings.speedElectrical
                && isAvailable(PowerRole.SPEED), this.settings.speedSource, torqueUnit())
                : Collections.<Row>emptyList();
        // Without dq possible the dq table gets no rows and hides itself in showTables.
        this.liveDqRows = isDqPossible()
                ? PowerTable.dqRows(this.values, voltageUnit(), currentUnit)
                : Collections.<Row>emptyList();

        // Tables come before the diagram; showStatus and showDiagram read values set above, and
        // colors must be collected before the diagram uses them.
        showTables();

        collectColors();
        showStatus();
        showDiagram();
    }

    /**
     * Shows the tables — live, or with a spare column for the frozen values.
     */
    private void showTables() {
        final boolean frozen = this.frozenValues != null;
        // The row selection is applied to the live rows before the frozen column is joined, so
        // hidden quantities stay hidden in both columns.
        final List<Row> shownAcRows = PowerQuantity.shownRows(this.liveRows,
                this.settings.shownRows);
        final List<String> valueHeader = frozen
                ? PowerTable.VALUE_HEADER_FROZEN : PowerTable.VALUE_HEADER;
        this.dcRows = frozen
                ? PowerTable.withFrozenColumn(this.liveDcRows, this.frozenDcRows)
                : this.liveDcRows;
        this.rows = frozen
                ? PowerTable.withFrozenColumn(shownAcRows, this.frozenRows)
                : shownAcRows;
        this.motorRows = frozen
                ? PowerTable.withFrozenColumn(this.liveMotorRows, this.frozenMotorRows)
                : this.liveMotorRows;
        // The DC table always stays visible, even with no rows; only the other three hide when
        // empty.
        this.dcTable.setContent(valueHeader, null, this.dcRows);
        this.table.setContent(PowerTable.header(this.settings.phases, frozen), null, this.rows);
        this.dqRows = frozen
                ? PowerTable.withFrozenColumn(this.liveDqRows, this.frozenDqRows)
                : this.liveDqRows;
        this.motorTable.setContent(valueHeader, null, this.motorRows);
        this.dqTable.setContent(valueHeader, null, this.dqRows);

        // A table without a single row takes no space
        this.table.setVisible(!this.rows.isEmpty());
        this.motorTable.setVisible(!this.motorRows.isEmpty());
        this.dqTable.setVisible(!this.dqRows.isEmpty());
    }

    /**
     * dq needs more than one phase and an angle channel.
     *
     * @return true when the toggle may switch to dq
     */
    private boolean isDqPossible() {
        // Any phase count other than one counts as multi-phase here; the angle channel must be
        // assigned and enabled.
        return this.settings.phases != 1 && isAvailable(PowerRole.ANGLE);
    }

    /**
     * The selection of shown rows changed — the tables refill.
     */
    public void shownRowsChanged() {
        // liveRows is null only before the first process run, so there is nothing to refill yet.
        if (this.liveRows != null) {
            showTables();
            revalidate();
            repaint();
        }
    }

    /**
     * @return the diagram with its selector row — side by side with the tables
     */
    private JPanel createDiagramPane() {
        final JPanel pane = new JPanel(new MigLayout("wrap 1, gapy 3", "[grow,fill]", "[][grow,fill]"));
        pane.setBorder(BorderFactory.createTitledBorder(DIAGRAM_TITLE));

        final ButtonGroup mode = new ButtonGroup(); // exactly one diagram at a time
        mode.add(this.phasorsButton);
        mode.add(this.dqButton);

        final JPanel selector = new JPanel(new MigLayout("insets 0"));
        selector.add(this.phasorsButton);
        selector.add(this.dqButton);
        selector.add(this.trajectoryBox, "gapleft 12");
        pane.add(selector);
        pane.add(this.diagram, "grow");

        final ActionListener choice = new ActionListener() {
            @Override
            public void actionPerformed(final ActionEvent e) {
                // setSelected calls from showDiagram fire this listener; without the guard they
                // would write the shown state back into the settings.
                if (updatingSelector) {
                    return; // showDiagram is setting the selector
                }
                // While dq is disabled the phasor button is forced on, so writing it back would
                // lose the chosen dq mode; the stored choice returns once dq is possible again.
                if (dqButton.isEnabled()) {
                    // the mode is only taken while dq is possible
                    settings.diagram = dqButton.isSelected()
                            ? PowerDiagram.DQ : PowerDiagram.PHASORS;
                }
                settings.trajectory = trajectoryBox.isSelected();
                showDiagram();
            }
        };
        this.phasorsButton.addActionListener(choice);
        this.dqButton.addActionListener(choice);
        this.trajectoryBox.addActionListener(choice);

        return pane;
    }

    /**
     * Sets and enables the selector, then shows the mode asked.
     */
    private void showDiagram() {
        final boolean onePhase = this.settings.phases == 1;
        final boolean angle = isAvailable(PowerRole.ANGLE);
        final boolean dqPossible = isDqPossible();
        final boolean dq = dqPossible && this.settings.diagram == PowerDiagram.DQ;

        // The flag is cleared in finally so an exception cannot leave the selector deaf to clicks.
        this.updatingSelector = true;
        try {
            this.dqButton.setEnabled(dqPossible);
            this.dqButton.setToolTipText(onePhase
                    ? "dq needs three phases"
                    : (angle ? null : "dq needs an angle channel"));
            // A stored DQ mode is shown as phasors while dq is not possible, but the setting
            // itself is kept.
            this.phasorsButton.setSelected(!dq);
            this.dqButton.setSelected(dq);
            this.trajectoryBox.setEnabled(dq);
            this.trajectoryBox.setSelected(this.settings.trajectory);
        } finally {
            this.updatingSelector = false;
        }

        // The frozen vectors are shown in the same mode as the live ones.
        final PhasorGeometry frozen;
        if (this.frozenValues == null) {
            frozen = null;
        } else {
            // Each geometry gets the other set of values, presumably to share one scale; live and
            // frozen always use the same mode.
            frozen = dq
                    ? PhasorGeometry.dq(this.frozenValues, this.settings.trajectory, this.values)
                    : PhasorGeometry.phasors(this.frozenValues, this.values);
        }
        final PhasorGeometry live = dq
                ? PhasorGeometry.dq(this.values, this.settings.trajectory,
                this.frozenValues)
                : PhasorGeometry.phasors(this.values, this.frozenValues);
        this.diagram.show(live, frozen, this.voltageColors, this.currentColors);
    }

    /**
     * The trace color of the channel behind each voltage and current role.
     */
    private void collectColors() {
        final List<ChannelConfig> channels = ViewChannels.channelsOf(this.scope);
        // VOLTAGES and CURRENTS have the same length; index i pairs the voltage and current of one
        // phase.
        for (int i = 0; i < VOLTAGES.length; i++) {
            final ChannelConfig ua = channelOf(channels,
                    this.settings.getUsedChannel(VOLTAGES[i]));
            final ChannelConfig ia = channelOf(channels,
                    this.settings.getUsedChannel(CURRENTS[i]));
            // A missing or disabled channel leaves a null color for that phase.
            this.voltageColors[i] = (ua == null) ? null : PlotTheme.current().trace(ua.getColor());
            this.currentColors[i] = (ia == null) ? null : PlotTheme.current().trace(ia.getColor());
        }
    }

    /**
     * The source channel of a role — assigned and enabled.
     *
     * @param role the role to test
     * @return true when an enabled channel is assigned
     */
    private boolean isAvailable(final PowerRole role) {
        return channelOf(ViewChannels.channelsOf(this.scope),
                this.settings.getUsedChannel(role)) != null;
    }

    private static ChannelConfig channelOf(final List<ChannelConfig> channels,
                                           final int usedChannel) {
        // A negative index means no channel is assigned; an index past the list is treated the
        // same way.
        if (usedChannel < 0 || usedChannel >= channels.size()) {
            return null;
        }
        final ChannelConfig channel = channels.get(usedChannel);
        // A disabled channel counts as unassigned for every role.
        return (channel == null || !channel.isEnabled()) ? null : channel;
    }

    public void dataChanged() { // der gleiche Restart wie das Resetten
        resetAveraging();
    }

    public void sampleStarted() {
        // A new measurement starts — the count and the averaging restart
        this.sampleCount = 0;
        dropAverager();
        // Until the next capture arrives, averaged() returns single analyses so no stale average
        // is shown.
        this.awaitingCapture = true; // a capture is due
        showStatus(); // the status no longer shows the old average
    }

    public void settingsChanged() {
        update();
    }

    /**
     * Counts the capture and analyses the view anew.
     */
    void newDataSet() {
        // SampleCount decides how the counter advances, including any wrap.
        this.sampleCount = SampleCount.nextSampleCount(this.sampleCount);
        process(true);
    }

    // ---- Averaging -----------------------------------------------------------------

    /**
     * Averages the analyses over the captures when averaging is on. The averaging restarts
     * when a setting in {@link #averagerKey()} changes.
     *
     * @param base the new single analysis
     * @param newCapture true when the analysis belongs to a new capture
     * @return the average, or the single analysis when it is not averaged
     */
    private PowerBase averaged(final PowerBase base, final boolean newCapture) {
        if (newCapture) {
            // Cleared first so that the capture which ends the wait is itself added to a new
            // average.
            this.awaitingCapture = false; // appeared — the wait is over
        }
        if (!this.settings.averaging) {
            // Turning averaging off discards the average; turning it on again starts from zero
            // captures.
            dropAverager();
            return base;
        }
        if (this.awaitingCapture) {
            // No new capture yet: no old average is shown
            return base;
        }
        final String key = averagerKey();
        boolean add = newCapture;
        // A changed key, for example another gate or averageCount, starts a new averager and
        // forces the current analysis in as its first capture.
        if (this.averager == null || !key.equals(this.averagerKey)) {
            this.averager = new PowerAverager(this.settings.averageCount);
            this.averagerKey = key;
            this.averagedBase = null;
            add = true;
        }
        // A failed analysis is shown as is and never enters the average; the previous average is
        // kept for the next valid capture.
        if (!base.isValid()) {
            return base;
        }
        // Setting-driven updates re-show averagedBase instead of adding the same capture again;
        // averagedBase is null only right after a restart.
        if (add || this.averagedBase == null) {
            // The same capture is not counted twice
            this.averagedBase = this.averager.add(base);
        }
        return this.averagedBase;
    }

    /**
     * @return all settings that restart the averaging, concatenated
     */
    private String averagerKey() {
        // Every setting appended here restarts the averaging when it changes; a setting left out
        // is averaged across changes.
        final PowerSettings s = this.settings;
        final StringBuilder key = new StringBuilder();
        // One entry per role in declaration order, e.g. "0,1,2,-1,…" for the channel indices.
        for (final PowerRole role : PowerRole.values()) {
            key.append(s.getUsedChannel(role)).append(',');
        }
        key.append(s.voltageInput).append('|').append(s.fixedUdc).append('|');
        key.append(s.commonModeRemoval).append('|');
        key.append(s.torqueSource).append('|').append(s.polePairs).append('|');
        key.append(s.fluxLinkage).append('|').append(s.ld).append('|').append(s.lq).append('|');
        key.append(s.speedSource).append('|').append(s.speedUnit).append('|').append(s.speedElectrical);
        key.append('|').append(s.angleMechanical).append('|').append(s.averageCount);
        key.append('|').append(this.gate);
        key.append('|').append(s.motor).append('|').append(s.phases).append('|');
        key.append(s.voltageConnection).append('|').append(s.harmonicCount);
        return key.toString();
    }

    private void showStatus() {
        // With averaging off the target count is passed as 0.
        this.status.setText(PowerLabels.status(this.sampleCount, this.values.base,
                this.timeKnown, this.commonModeRemoved, this.gate,
                getAveragedCaptures(), this.settings.averaging ? this.settings.averageCount : 0,
                this.fromLineToLine));
    }

    // ---- Units ---------------------------------------------------------------------

    /**
     * The voltage unit of the readout: of the assigned voltage channels, or the measured UDC.
     *
     * @return the unit, possibly empty
     */
    private String voltageUnit() {
        // With duty cycle input the voltage comes from the duty cycle and UDC, so UDC's unit
        // applies, falling back to V.
        if (this.settings.voltageInput == VoltageInput.DUTY_CYCLE) {
            // No voltage channels are used — the measured UDC carries the unit
            return isAvailable(PowerRole.UDC) ? unitOf(PowerRole.UDC) : "V";
        }
        return unitOf(PowerRole.UA, PowerRole.UB, PowerRole.UC);
    }

    /**
     * The torque unit of the motor table: channel unit, Nm for the estimate, empty otherwise.
     *
     * @return the unit, possibly empty
     */
    private String torqueUnit() {
        if (!this.settings.motor) {
            return "";
        }
        switch (this.settings.torqueSource) {
            case ESTIMATE:
                // The estimate needs more than one phase; with one phase the torque unit stays
                // empty.
                return this.settings.phases != 1 ? "Nm" : "";
            case CHANNEL:
                return unitOf(PowerRole.TORQUE);
            default:
                return "";
        }
    }

    /**
     * The unit of the first of the given roles with an assigned channel.
     *
     * @param roles the roles, in order of preference
     * @return the unit, possibly empty
     */
    private String unitOf(final PowerRole... roles) {
        // The first role with an enabled channel wins, so with Ia unassigned the unit of Ib is
        // used.
        final List<ChannelConfig> channels = ViewChannels.channelsOf(this.scope);
        for (final PowerRole role : roles) {
            final ChannelConfig channel = channelOf(channels,
                    this.settings.getUsedChannel(role));
            if (channel != null) {
                return channel.getUnit();
            }
        }
        return "";
    }

    // ---- Plot actions that do nothing here -----------------------------------------

    @Override
    public void setPlotType(final PlotType type) {
        // The readout has no plot styles
    }

    @Override
    public void setLineWidth(final int width) {
    }

    @Override
    public void setMarkerMode(final boolean marking) {
        // There are no cursors in the readout view
    }

    @Override
    public boolean isMarkerMode() {
        return false; // inert
    }

    @Override
    public void setCursorReadoutsInPane(final boolean inPane) { // inert here
    }

    /**
     * Freezes and unfreezes the analysis. Freezing keeps the values of the diagram and of all
     * tables while the live analysis carries on; it needs a valid analysis.
     */
    @Override
    public void setFrozen(final boolean frozen) {
        // Freezing a failed analysis is refused and acts like an unfreeze, so frozenValues is
        // always valid or null.
        if (frozen && this.values.base.isValid()) {
            this.frozenValues = this.values;
            this.frozenDcRows = this.liveDcRows;
            // The phase table freezes the freezable subset, not all live rows.
            this.frozenRows = this.freezableRows;
            this.frozenMotorRows = this.liveMotorRows;
            this.frozenDqRows = this.liveDqRows;
        } else {
            this.frozenValues = null;
            this.frozenDcRows = null;
            this.frozenRows = null;
            this.frozenMotorRows = null;
            this.frozenDqRows = null;
        }
        showTables();
        showDiagram();
    }

    public boolean hasExportData() {
        return this.values.base.isValid();
    }

    /**
     * Writes the last analysis as a script, with the status line.
     *
     * @param language the target language
     * @param directory the target directory
     * @param scriptName the name of the script
     * @param varName the name of the variable in the script
     * @throws IOException when the script cannot be written
     */
    public void writeExport(final Scope.ExportLanguage language, final File directory,
                            final String scriptName, final String varName) throws IOException {
        // The status text is taken from the label, so it matches what the pane shows.
        PowerExport.write(language, directory, scriptName, varName, this.values, this.settings,
                exportUnits(), this.status.getText());
    }

    /**
     * The script as text — the same builder as the file.
     *
     * @param language the target language
     * @param varName the name of the variable in the script
     * @return the script
     */
    String exportScript(final Scope.ExportLanguage language, final String varName) {
        return PowerExport.toScript(language, varName, this.values, this.settings, exportUnits(),
                this.status.getText());
    }

    /**
     * Frequencies are in Hz only when the time axis is known; otherwise in cycles per sample.
     */
    private PowerExport.Units exportUnits() {
        return new PowerExport.Units(voltageUnit(), unitOf(PowerRole.IA, PowerRole.IB, PowerRole.IC),
                unitOf(PowerRole.UDC), unitOf(PowerRole.IDC),
                torqueUnit(), this.speedUnit, this.timeKnown ? "Hz" : "cycles/sample");
    }

    @Override
    public boolean isFrozen() {
        return this.frozenValues != null;
    }

    @Override
    public void setAfterglow(final boolean on) {
    }

    @Override
    public void setAfterglowCount(final int count) {
    }

    @Override
    public int getAfterglowCount() {
        return 8; // inert default, there is no afterglow here
    }

    @Override
    public void saveChartImage(final File file, final String format)
            throws IOException {
        // An unshown pane has no size; it is laid out at its preferred size so the image is not
        // empty.
        if (getWidth() <= 0 || getHeight() <= 0) {
            setSize(getPreferredSize());
            validate();
        }
        final BufferedImage image = ChartImage.create(getWidth(), getHeight(), getBackground());
        final Graphics2D g2 = image.createGraphics();
        try {
            ChartImage.printPane(g2, this, 0, 0);
        } finally {
            g2.dispose();
        }
        ChartImage.write(image, file, format);
    }

    // ---- Package-private access ----------------------------------------------------

    /**
     * @return the values of the shown analysis
     */
    PowerValues getValues() {
        return this.values;
    }

    /**
     * @return the shown rows of the phase table
     */
    List<Row> getRows() {
        return this.rows;
    }

    List<Row> getDcRows() {
        return this.dcRows;
    }

    /** The shown motor rows — live, or frozen with a spare column. */
    List<Row> getMotorRows() {
        return this.motorRows;
    }

    /** The shown dq rows — live, or frozen with a spare column. */
    List<Row> getDqRows() {
        return this.dqRows;
    }

    /**
     * @return the dq table
     */
    ReadoutTablePane getDqTable() {
        return this.dqTable;
    }

    /** The DC table. */
    ReadoutTablePane getDcTable() {
        return this.dcTable;
    }

    /** The phase table. */
    ReadoutTablePane getTable() {
        return this.table;
    }

    /** The motor table. */
    ReadoutTablePane getMotorTable() {
        return this.motorTable;
    }

    int getAveragedCaptures() {
        return this.averager == null ? 0 : this.averager.size();
    }

    /**
     * @return the settings of this view
     */
    PowerSettings getSettings() {
        return this.settings;
    }

    PhasorDiagram getDiagram() {
        return this.diagram;
    }

    JRadioButton phasorsButton() {
        return this.phasorsButton;
    }

    JRadioButton dqButton() {
        return this.dqButton;
    }

    JCheckBox trajectoryBox() {
        return this.trajectoryBox;
    }

    /**
     * @return the voltage colors of the three phases, gathered from the channels
     */
    Color[] getVoltageColors() {
        // Copies, so callers cannot change the colors the diagram uses.
        return this.voltageColors.clone();
    }

    /**
     * @return the current colors of the three phases
     */
    Color[] getCurrentColors() {
        return this.currentColors.clone();
    }

    String getStatusText() {
        return this.status.getText();
    }
}
