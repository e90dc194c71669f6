package at.lcm.x2c.gui.scope.powerview;

import at.lcm.x2c.gui.scope.common.CursorLegendBlock;
import at.lcm.x2c.gui.scope.common.ValueFormat;
import at.lcm.x2c.gui.scope.powerview.calc.Efficiency;
import at.lcm.x2c.gui.scope.powerview.calc.PhaseValues;
import at.lcm.x2c.gui.scope.powerview.calc.PowerValues;
import at.lcm.x2c.gui.scope.powerview.calc.SpeedSource;
import at.lcm.x2c.gui.scope.powerview.calc.SpeedUnit;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Builds the rows of the power value table.
 *
 * <p>
 * A single phase is listed as label and one value cell. With three phases,
 * the rows get one cell per phase and one more cell for the total.
 * </p>
 */
final class PowerTable {

    /**
     * Three-phase header: an empty label column, one column per phase and the total column; cell
     * lists of three-phase rows are laid out in this order.
     */
    private static final List<String> THREE_PHASE_HEADER = Collections
            .unmodifiableList(Arrays.asList("", "a", "b", "c", "Total"));

    /**
     * Single-phase header: label column and one value column, matching rows cut down by
     * firstCells.
     */
    static final List<String> VALUE_HEADER = Collections
            .unmodifiableList(Arrays.asList("", "Value"));

    /** Header of the frozen value column. */
    static final String FROZEN = "Frozen";

    /** Tool tip of the frequency row. */
    static final String FREQUENCY_TOOL_TIP = "Frequency of the fundamental (electrical)";

    /** Tool tip of the angle-derived speed row. */
    static final String SPEED_FROM_ANGLE_TOOL_TIP = "From the angle channel: mean dθ/dt / p";

    /** Tool tip of the frequency-derived speed row. */
    static final String SPEED_FROM_FREQUENCY_TOOL_TIP =
            "From the frequency: 2π · f / p, the synchronous speed; "
                    + "an induction machine runs slower by the slip";

    /** Tool tip of the THD+N rows. */
    static final String THDN_TOOL_TIP = "THD+N: everything but DC and the fundamental, over the fundamental";

    /** Tool tip of the system cell of the distortion rows. */
    static final String SYSTEM_THD_TOOL_TIP =
            "System value: the three phases together, √(Σ of their distortion²) "
                    + "/ √(Σ of their fundamentals²)";

    /** Tool tip of the mean cells. */
    static final String MEAN_TOOL_TIP =
            "Mean of the phases: RMS mean √((a² + b² + c²) / 3), for φ₁ the mean direction";

    /**
     * Header with the frozen column added; header(1, true) builds an equal list.
     */
    static final List<String> VALUE_HEADER_FROZEN = Collections
            .unmodifiableList(Arrays.asList("", "Value", "Frozen"));

    /** Efficiency ratios from this on get the above-100 % tool tip. */
    private static final double ABOVE_HUNDRED = 1.0005;

    /** Tool tip of efficiency ratios above 100 %. */
    static final String ABOVE_HUNDRED_TOOL_TIP =
            "Above 100 %: the measured powers do not fit together "
                    + "(e.g. offsets or gains)";

    /** Tool tip of the converter efficiency when the voltages are references. */
    static final String CONVERTER_REFERENCES_TOOL_TIP =
            "Voltages are references: converter losses unknown";

    /** Tool tip of the forward DC→AC efficiency. */
    static final String CONVERTER_FORWARD_TOOL_TIP = "DC→AC: P / P_dc";

    /** Tool tip of the backward AC→DC efficiency. */
    static final String CONVERTER_BACKWARD_TOOL_TIP = "AC→DC: P_dc / P";

    /** Tool tip of the motor efficiency when motoring. */
    static final String MOTOR_FORWARD_TOOL_TIP = "Motoring: P_mech / P";

    /** Tool tip of the motor efficiency when generating. */
    static final String MOTOR_BACKWARD_TOOL_TIP = "Generating: P / P_mech";

    /** Tool tip of the overall efficiency when motoring. */
    static final String TOTAL_FORWARD_TOOL_TIP = "Motoring: P_mech / P_dc";

    /** Tool tip of the overall efficiency when generating. */
    static final String TOTAL_BACKWARD_TOOL_TIP = "Generating: P_dc / P_mech";

    /** Tool tip of the sign convention, shown on the converter efficiency row. */
    static final String SIGN_CONVENTION_TOOL_TIP =
            "P and P_dc are positive for power flowing from the DC link to the AC side";

    /** Tool tip of the motor-losses row. */
    static final String LOSS_TOOL_TIP =
            "Motor losses P − P_mech: copper, iron and friction, "
                    + "and the errors of both measurements";

    /** Tool tip of the load-angle row. */
    static final String DELTA_TOOL_TIP =
            "Load angle, voltage vector from the q axis: "
                    + "0° for pure u_q, positive for negative u_d";

    /** Tool tip of the current-angle row. */
    static final String GAMMA_TOOL_TIP =
            "Angle of the current vector from the q axis: "
                    + "0° for pure i_q, positive for negative i_d";

    private PowerTable() {
    }

    /**
     * Column header for the given phase count, with or without the frozen column.
     */
    static List<String> header(int phases, boolean frozen) {
        // Copied so the frozen column can be appended without touching the shared unmodifiable
        // constants.
        List<String> header = new ArrayList<String>(phases == 1
                ? VALUE_HEADER : THREE_PHASE_HEADER);
        if (frozen) {
            header.add(FROZEN);
        }
        return Collections.unmodifiableList(header);
    }

    /**
     * Tool tip of the THD rows showing the harmonic range the THD refers to.
     *
     * @param harmonicOrder computed harmonic order
     * @param harmonicCount harmonics per fundamental below half the rate
     * @return tool tip, or {@code null} without harmonics
     */
    static String thdToolTip(int harmonicOrder, int harmonicCount) {
        // An order below 1 means no harmonics were computed, so the row has no tool tip.
        if (harmonicOrder < 1) {
            return null;
        }
        if (harmonicOrder == 1) {
            return "No harmonic below half the sample rate";
        }
        // The computed order is capped by the Nyquist limit below the count, so the tip names that
        // limit; e.g. order 7 with count 10 gives "2 … 7 (Nyquist)".
        if (harmonicOrder < harmonicCount) {
            return "THD sums the harmonics 2 … " + harmonicOrder + " (Nyquist)";
        }
        return "THD sums the harmonics 2 … " + harmonicCount;
    }

    /**
     * Rows for the DC side.
     *
     * @param values power values
     * @param udcUnit selectable unit of {@code U_dc}
     * @param idcUnit selectable unit of {@code I_dc}
     * @return the DC rows
     */
    static List<CursorLegendBlock.Row> dcRows(PowerValues values, String udcUnit, String idcUnit) {
        List<CursorLegendBlock.Row> rows = new ArrayList<CursorLegendBlock.Row>();
        // A null unit is passed on as blank so formatting shows the bare number.
        rows.add(row("U_dc", unit(udcUnit == null ? "" : udcUnit, values.udc)));
        rows.add(row("I_dc", unit(idcUnit == null ? "" : idcUnit, values.idc)));
        // P_dc gets watts only when U_dc is in V and I_dc in A; any other pair leaves it unitless.
        rows.add(row("P_dc", unit(powerUnit(udcUnit, idcUnit, "W"),
                values.pdc)));
        String converterTip;
        // With reference voltages the direction tips would mislead, so only the unknown-losses tip
        // is shown, and without the sign convention.
        if (values.base.voltagesAreReferences) {
            converterTip = CONVERTER_REFERENCES_TOOL_TIP;
        } else {
            converterTip = join(ratioToolTip(values.converter,
                    CONVERTER_FORWARD_TOOL_TIP, CONVERTER_BACKWARD_TOOL_TIP),
                    SIGN_CONVENTION_TOOL_TIP);
        }
        rows.add(efficiencyRow("η_converter", values.converter, converterTip));
        return rows;
    }

    /**
     * Rows for one or three AC phases: the frequency followed by the value rows.
     *
     * @param values      power values
     * @param phases      phase count, 1 = single-channel mode
     * @param harmonicCount harmonics per fundamental below half the rate
     * @param voltageUnit selectable unit of the voltage channels
     * @param currentUnit selectable unit of the current channels
     * @param timeKnown whether the time axis is known, passed on to the
     *        frequency formatting
     * @return the AC rows
     */
    static List<CursorLegendBlock.Row> acRows(PowerValues values, int phases, int harmonicCount,
                                              String voltageUnit, String currentUnit,
                                              boolean timeKnown) {
        // NaN or infinite frequency shows a dash instead of a formatted number.
        String frequency = isMissing(values.fEl) ? "—"
                : PowerLabels.frequency(values.fEl, timeKnown);
        List<CursorLegendBlock.Row> rows = new ArrayList<CursorLegendBlock.Row>();
        if (phases == 1) {
            rows.add(new CursorLegendBlock.Row("f", null, Collections.singletonList(frequency),
                    null, Collections.singletonList(FREQUENCY_TOOL_TIP)));
        } else {
            // The frequency sits in the total column; the three phase cells stay blank so the row
            // matches the four-cell rows below.
            rows.add(new CursorLegendBlock.Row("f", null,
                    Arrays.asList("", "", "", frequency), null,
                    Arrays.asList(null, null, null, FREQUENCY_TOOL_TIP)));
        }
        // The frequency row must stay first: freezableAcRows keeps only index 0 of this list as
        // the frequency row.
        rows.addAll(rows(values, phases, harmonicCount, voltageUnit, currentUnit));
        return rows;
    }

    /**
     * Rows for the motor side: speed, torque, mechanical power, losses and
     * efficiencies.
     *
     * @param values      power values
     * @param rs stator resistance for the copper-loss estimate
     * @param voltageUnit selectable unit of the voltage channels
     * @param currentUnit selectable unit of the current channels
     * @param speedUnit   selectable speed unit
     * @param speedElectrical whether the speed row is labelled as the
     *        mechanical speed
     * @param speedSource which quantity the speed row comes from
     * @param torqueUnit  selectable torque unit
     * @return the motor rows
     */
    static List<CursorLegendBlock.Row> motorRows(PowerValues values, double rs, String voltageUnit,
                                                 String currentUnit, SpeedUnit speedUnit,
                                                 boolean speedElectrical, SpeedSource speedSource,
                                                 String torqueUnit) {
        String torque = torqueUnit == null ? "" : torqueUnit;
        // Mechanical power is in watts only for torque in Nm; other torque units leave P_mech and
        // P_loss unitless.
        String mechanicalPower = "Nm".equals(torque) ? "W" : "";
        List<CursorLegendBlock.Row> rows = new ArrayList<CursorLegendBlock.Row>();
        String speedTip;
        if (speedSource == SpeedSource.ANGLE) {
            speedTip = SPEED_FROM_ANGLE_TOOL_TIP;
        } else if (speedSource == SpeedSource.FREQUENCY) {
            speedTip = SPEED_FROM_FREQUENCY_TOOL_TIP;
        } else {
            // Any other speed source gets a null tool tip.
            speedTip = null;
        }
        rows.add(new CursorLegendBlock.Row(speedElectrical ? "Speed (mech.)" : "Speed", null,
                unit(speedUnit.getText(), speedUnit.fromRadPerSecond(values.omegaMech)), null,
                Collections.singletonList(speedTip)));
        rows.add(row(values.base.torqueEstimated ? "Torque (est.)" : "Torque",
                unit(torque, values.torque)));
        rows.add(row("P_mech", unit(mechanicalPower, values.pMech)));
        // Losses mix electrical and mechanical power, so they get watts only when both sides are
        // in SI units.
        String lossUnit = mechanicalPower.length() > 0
                ? powerUnit(voltageUnit, currentUnit, "W") : "";
        rows.add(new CursorLegendBlock.Row(
                "P_loss", null, unit(lossUnit, values.pLoss), null,
                Collections.singletonList(LOSS_TOOL_TIP)));
        // The copper loss is labelled with "V" fixed, so only the current unit decides whether it
        // shows watts.
        rows.add(row("P_Cu (est.)", unit(powerUnit("V", currentUnit, "W"),
                values.copperLosses(rs))));
        rows.add(efficiencyRow("η_motor", values.motor,
                ratioToolTip(values.motor, MOTOR_FORWARD_TOOL_TIP, MOTOR_BACKWARD_TOOL_TIP)));
        rows.add(efficiencyRow("η_total", values.overall,
                ratioToolTip(values.overall, TOTAL_FORWARD_TOOL_TIP, TOTAL_BACKWARD_TOOL_TIP)));
        return rows;
    }

    /**
     * Rows for the d and q components of voltage and current and the two
     * vector angles in degrees.
     *
     * @param values      power values
     * @param voltageUnit selectable unit of the voltage channels
     * @param currentUnit selectable unit of the current channels
     * @return the axis rows
     */
    static List<CursorLegendBlock.Row> dqRows(PowerValues values, String voltageUnit,
                                              String currentUnit) {
        String u = voltageUnit == null ? "" : voltageUnit;
        String i = currentUnit == null ? "" : currentUnit;
        List<CursorLegendBlock.Row> rows = new ArrayList<CursorLegendBlock.Row>();
        rows.add(dqRow("u_d", unit(u, values.base.ud),
                "Mean d component of the voltage vector"));
        rows.add(dqRow("u_q", unit(u, values.base.uq),
                "Mean q component of the voltage vector"));
        rows.add(dqRow("i_d", unit(i, values.base.id),
                "Mean d component of the current vector"));
        rows.add(dqRow("i_q", unit(i, values.base.iq),
                "Mean q component of the current vector"));
        rows.add(dqRow("δ", fixed("%.1f °", values.deltaDegrees),
                DELTA_TOOL_TIP));
        rows.add(dqRow("γ", fixed("%.1f °", values.gammaDegrees),
                GAMMA_TOOL_TIP));
        return rows;
    }

    private static CursorLegendBlock.Row dqRow(String label, List<String> cells, String toolTip) {
        return new CursorLegendBlock.Row(label, null, cells, null,
                Collections.singletonList(toolTip));
    }

    /**
     * Tool tip of an efficiency ratio naming the direction it was computed
     * for; {@code null} - no tool tip - for undefined ratios.
     */
    private static String ratioToolTip(Efficiency efficiency, String forward, String backward) {
        // An undefined ratio has no direction, so no direction tip is given.
        if (Double.isNaN(efficiency.value)) {
            return null;
        }
        return efficiency.generating ? backward : forward;
    }

    private static String join(String first, String second) {
        if (first == null) {
            return second;
        }
        // Either part may be null; two tips are joined with "; ".
        return second == null ? first : first + "; " + second;
    }

    /**
     * Adds the frozen column: every live row gets one more cell, in
     * italics, holding the last cell of the frozen row of the same
     * quantity, or a dash if there is none.
     *
     * @param live   rows built from the live values
     * @param frozen rows built from the frozen values
     * @return rows with the frozen cell appended
     */
    static List<CursorLegendBlock.Row> withFrozenColumn(List<CursorLegendBlock.Row> live,
                                                        List<CursorLegendBlock.Row> frozen) {
        List<CursorLegendBlock.Row> rows = new ArrayList<CursorLegendBlock.Row>();
        for (CursorLegendBlock.Row row : live) {
            // Copies of the live cells, italics and tips, so the live row itself is left
            // unchanged.
            List<String> cells = new ArrayList<String>(row.getCells());
            List<Boolean> italics = new ArrayList<Boolean>();
            List<String> toolTips = new ArrayList<String>();
            // Italics and tips are read per live cell so the new lists line up with the cells
            // before the frozen cell is appended.
            for (int c = 0; c < cells.size(); c++) {
                italics.add(row.isItalic(c));
                toolTips.add(row.getToolTip(c));
            }
            CursorLegendBlock.Row frozenRow = sameQuantity(frozen, row.getLabel());
            if (frozenRow == null) {
                cells.add("—");
                toolTips.add(null);
            } else {
                List<String> frozenCells = frozenRow.getCells();
                String cell = frozenCells.isEmpty()
                        ? "—" : frozenCells.get(frozenCells.size() - 1);
                // Mark the frozen value's kind when it differs from the live row's.
                String kind = kindOf(frozenRow.getLabel());
                // E.g. live "Torque" against frozen "Torque (est.)" turns cell "1.2 Nm" into "1.2
                // Nm (est.)".
                cells.add(kind.equals(kindOf(row.getLabel())) ? cell : cell + kind);
                // Name the frozen row and, for a mean, what the mean is.
                String frozenToolTip = frozenCells.isEmpty()
                        ? null
                        : frozenRow.getToolTip(frozenCells.size() - 1);
                // The mean tip is repeated only when the frozen cell's own tip is exactly the mean
                // tip, so the frozen cell says what it averages.
                toolTips.add("Frozen as " + frozenRow.getLabel()
                        + (MEAN_TOOL_TIP.equals(frozenToolTip)
                                ? " — " + MEAN_TOOL_TIP : ""));
            }
            // The frozen cell is always italic, whether it holds a value or a dash.
            italics.add(Boolean.TRUE);
            rows.add(new CursorLegendBlock.Row(row.getLabel(), row.getLabelPaint(),
                    cells, italics, toolTips));
        }
        return rows;
    }

    /** The frozen row of the same quantity, regardless of a trailing kind in parentheses. */
    private static CursorLegendBlock.Row sameQuantity(List<CursorLegendBlock.Row> rows,
                                                      String label) {
        // Compare without the kind so "Torque" and "Torque (est.)" match; the first match in list
        // order wins.
        String quantity = quantityOf(label);
        for (CursorLegendBlock.Row row : rows) {
            if (quantityOf(row.getLabel()).equals(quantity)) {
                return row;
            }
        }
        return null;
    }

    /** A row label without its trailing kind in parentheses. */
    private static String quantityOf(String label) {
        int open = label.lastIndexOf(" (");
        // The parenthesis must follow a space after the first character and the label must end
        // with ")"; "Speed (mech.)" becomes "Speed", while "(x)" stays as it is.
        return open > 0 && label.endsWith(")") ? label.substring(0, open) : label;
    }

    /** The kind of an estimated row, empty for other rows. */
    private static String kindOf(String label) {
        return label.endsWith("(est.)") ? " (est.)" : "";
    }

    /** An efficiency row: percentage plus the applicable tool tips. */
    private static CursorLegendBlock.Row efficiencyRow(String name, Efficiency efficiency,
                                                       String toolTip) {
        // The threshold lies just above 1 so rounding noise up to 100.0 % gets no warning; 1.0005
        // shows as 100.1 %.
        String tip = efficiency.value >= ABOVE_HUNDRED
                ? join(toolTip, ABOVE_HUNDRED_TOOL_TIP) : toolTip;
        return new CursorLegendBlock.Row(name, null, percent(efficiency), null,
                tip == null ? null : Collections.singletonList(tip));
    }

    private static List<String> percent(Efficiency efficiency) {
        // Ratio to percent, e.g. 0.953 becomes "95.3 %".
        return fixed("%.1f %%", 100.0 * efficiency.value);
    }

    /**
     * Rows for all phases and the system values.
     *
     * @param values     power values
     * @param phases     phase count, 1 = single-channel mode
     * @param harmonicCount harmonics per fundamental below half the rate
     * @param voltageUnit selectable unit of the voltage channels; the
     *                   powers get a unit only for V and A
     * @param currentUnit selectable unit of the current channels
     * @return the value rows
     */
    static List<CursorLegendBlock.Row> rows(PowerValues values, int phases, int harmonicCount,
                                            String voltageUnit, String currentUnit) {
        return rows(values, phases, harmonicCount, voltageUnit, currentUnit, false);
    }

    /**
     * AC rows for the frozen column: for more than one phase, the
     * frequency row followed by the value rows with the phase means in the
     * total cells.
     *
     * @param values     power values
     * @param phases     phase count, 1 = single-channel mode
     * @param harmonicCount harmonics per fundamental below half the rate
     * @param voltageUnit selectable unit of the voltage channels
     * @param currentUnit selectable unit of the current channels
     * @param timeKnown whether the time axis is known, passed on to the
     *        frequency formatting
     * @return the freezable value rows
     */
    static List<CursorLegendBlock.Row> freezableAcRows(PowerValues values, int phases, int harmonicCount,
                                                       String voltageUnit, String currentUnit,
                                                       boolean timeKnown) {
        List<CursorLegendBlock.Row> rows = acRows(values, phases, harmonicCount,
                voltageUnit, currentUnit, timeKnown);
        // A single phase has no mean cells.
        if (phases == 1) {
            return rows;
        }
        // Keep the frequency row and add the rows with the phase means.
        List<CursorLegendBlock.Row> freezable = new ArrayList<CursorLegendBlock.Row>(
                rows.subList(0, 1));
        // With means set, the mean rows put the phase RMS or angle mean into the total cells
        // instead of a dash.
        freezable.addAll(rows(values, phases, harmonicCount, voltageUnit, currentUnit, true));
        return freezable;
    }

    private static List<CursorLegendBlock.Row> rows(PowerValues values, int phases, int harmonicCount,
                                                    String voltageUnit, String currentUnit,
                                                    boolean means) {
        String u = voltageUnit == null ? "" : voltageUnit;
        String i = currentUnit == null ? "" : currentUnit;
        String w = powerUnit(voltageUnit, currentUnit, "W");
        String va = powerUnit(voltageUnit, currentUnit, "VA");
        String var = powerUnit(voltageUnit, currentUnit, "var");
        // Three phase entries are read even in single-phase mode, so values.phases must hold at
        // least three entries; firstCells later keeps only the first.
        PhaseValues[] p = values.phases;
        // NaN makes the total cell of the mean rows show a dash when means are not requested.
        double none = Double.NaN;
        List<CursorLegendBlock.Row> rows = new ArrayList<CursorLegendBlock.Row>();
        rows.add(meanRow("U_rms", unit(u, p[0].uRms, p[1].uRms, p[2].uRms,
                means ? rmsMean(p[0].uRms, p[1].uRms, p[2].uRms) : none), means));
        rows.add(meanRow("I_rms", unit(i, p[0].iRms, p[1].iRms, p[2].iRms,
                means ? rmsMean(p[0].iRms, p[1].iRms, p[2].iRms) : none), means));
        rows.add(meanRow("U₁", unit(u, p[0].u1Rms, p[1].u1Rms, p[2].u1Rms,
                means ? rmsMean(p[0].u1Rms, p[1].u1Rms, p[2].u1Rms) : none), means));
        rows.add(meanRow("I₁", unit(i, p[0].i1Rms, p[1].i1Rms, p[2].i1Rms,
                means ? rmsMean(p[0].i1Rms, p[1].i1Rms, p[2].i1Rms) : none), means));
        rows.add(row("P", unit(w, p[0].p, p[1].p, p[2].p, values.pTotal)));
        rows.add(row("S", unit(va, p[0].s, p[1].s, p[2].s, values.sTotal)));
        rows.add(row("Q₁", unit(var, p[0].q1, p[1].q1, p[2].q1, values.q1Total)));
        rows.add(row("D", unit(var, p[0].d, p[1].d, p[2].d, values.dTotal)));
        rows.add(row("Q", unit(var, p[0].q, p[1].q, p[2].q, values.qTotal)));
        rows.add(row("PF", fixed("%.3f", p[0].pf, p[1].pf, p[2].pf, values.pfTotal)));
        rows.add(row("cos φ₁",
                fixed("%.3f", p[0].cosPhi1, p[1].cosPhi1, p[2].cosPhi1, values.cosPhi1Total)));
        rows.add(meanRow("φ₁", fixed("%.1f °", p[0].phi1Degrees, p[1].phi1Degrees,
                p[2].phi1Degrees, means ? angleMeanDegrees(p[0].phi1Degrees,
                        p[1].phi1Degrees, p[2].phi1Degrees) : none), means));
        String thd = thdToolTip(values.base.harmonicOrder, harmonicCount);
        rows.add(thdRow("THD_U", thd, p[0].thdU, p[1].thdU, p[2].thdU, values.thdUTotal));
        rows.add(thdRow("THD+N_U", THDN_TOOL_TIP, p[0].thdNU, p[1].thdNU, p[2].thdNU,
                values.thdNUTotal));
        rows.add(thdRow("THD_I", thd, p[0].thdI, p[1].thdI, p[2].thdI, values.thdITotal));
        rows.add(thdRow("THD+N_I", THDN_TOOL_TIP, p[0].thdNI, p[1].thdNI, p[2].thdNI,
                values.thdNITotal));
        // Single phase keeps only the phase-a cell and its tip, dropping the total and system
        // cells.
        return phases == 1 ? firstCells(rows) : rows;
    }

    /** A distortion row spelling out what its system value sums up. */
    private static CursorLegendBlock.Row thdRow(String label, String toolTip, double... ratios) {
        // Exactly four ratios are expected: three phases then the system value.
        List<String> cells = fixed("%.2f %%", 100.0 * ratios[0], 100.0 * ratios[1],
                100.0 * ratios[2], 100.0 * ratios[3]);
        return new CursorLegendBlock.Row(label, null, cells, null,
                Arrays.asList(toolTip, toolTip, toolTip, SYSTEM_THD_TOOL_TIP));
    }

    /** Keeps only the label and the first cell of each row. */
    private static List<CursorLegendBlock.Row> firstCells(List<CursorLegendBlock.Row> rows) {
        List<CursorLegendBlock.Row> first = new ArrayList<CursorLegendBlock.Row>();
        for (CursorLegendBlock.Row row : rows) {
            first.add(new CursorLegendBlock.Row(row.getLabel(), row.getLabelPaint(),
                    row.getCells().subList(0, 1), null,
                    Collections.singletonList(row.getToolTip(0))));
        }
        return first;
    }

    /** The power unit when the channels are in V and A, else blank. */
    static String powerUnit(String voltageUnit, String currentUnit, String power) {
        return "V".equals(voltageUnit) && "A".equals(currentUnit) ? power : "";
    }

    private static CursorLegendBlock.Row row(String label, List<String> cells) {
        return new CursorLegendBlock.Row(label, null, cells);
    }

    /**
     * Value row with the explaining tool tip when it shows a mean.
     */
    private static CursorLegendBlock.Row meanRow(String label, List<String> cells, boolean mean) {
        if (!mean) {
            return row(label, cells);
        }
        return new CursorLegendBlock.Row(label, null, cells, null,
                Arrays.asList(null, null, null, MEAN_TOOL_TIP));
    }

    /**
     * RMS mean of three phase values.
     *
     * @param a first phase value
     * @param b second phase value
     * @param c third phase value
     * @return √((a² + b² + c²) / 3)
     */
    static double rmsMean(double a, double b, double c) {
        // E.g. 1, 2 and 2 give √(9/3) = √3 ≈ 1.732, not the arithmetic mean 1.667.
        return Math.sqrt((a * a + b * b + c * c) / 3.0);
    }

    /**
     * Circular mean of three angles in degrees: the direction of the sum
     * of their unit vectors.
     *
     * @param a first phase angle in degrees
     * @param b second phase angle in degrees
     * @param c third phase angle in degrees
     * @return mean angle in degrees, in {@code [-180, 180]}
     */
    static double angleMeanDegrees(double a, double b, double c) {
        // The unit-vector sum avoids the wraparound error of a plain average: 170°, −170° and 180°
        // give 180°, not about 60°.
        double[] radians = { Math.toRadians(a), Math.toRadians(b), Math.toRadians(c) };
        double sin = 0;
        double cos = 0;
        for (double r : radians) {
            sin += Math.sin(r);
            cos += Math.cos(r);
        }
        // atan2 of an all-zero sum, as for 0°, 120° and 240°, returns 0.
        return Math.toDegrees(Math.atan2(sin, cos));
    }

    private static List<String> unit(String unit, double... values) {
        List<String> cells = new ArrayList<String>();
        for (double value : values) {
            // The unit is passed as given; callers turn a null unit into blank first.
            cells.add(isMissing(value) ? "—"
                    : ValueFormat.formatWithUnit(value, unit));
        }
        return cells;
    }

    private static List<String> fixed(String format, double... values) {
        List<String> cells = new ArrayList<String>();
        for (double value : values) {
            // Never render NaN/infinite values as a fixed-point literal.
            if (isMissing(value)) {
                cells.add("—");
            } else {
                // Small negative values round to a zero that keeps its minus sign.
                cells.add(withoutNegativeZero(
                        String.format(format, Double.valueOf(value))));
            }
        }
        return cells;
    }

    /**
     * Drops the leading minus of a value formatted as zero, e.g.
     * "-0.0 °", keeping the rest of the text as formatted.
     */
    static String withoutNegativeZero(String text) {
        // Matches only texts that are zero in value, with "." or "," as decimal sign for either
        // locale, optionally followed by a unit; "-0.05" stays unchanged.
        return text.matches("-0([.,]0*)?([^0-9.,].*)?") ? text.substring(1) : text;
    }

    /** Missing = NaN/infinite: no value to show. */
    private static boolean isMissing(double value) {
        // Infinity counts as missing too, as from a ratio with a zero denominator.
        return Double.isNaN(value) || Double.isInfinite(value);
    }
}
