package at.lcm.x2c.gui.scope.powerview;

import at.lcm.x2c.gui.scope.powerview.calc.Efficiency;
import at.lcm.x2c.gui.scope.powerview.calc.PhaseValues;
import at.lcm.x2c.gui.scope.powerview.calc.PowerValues;
import at.lcm.x2c.gui.scope.powerview.calc.SpeedSource;
import at.lcm.x2c.gui.scope.powerview.calc.SpeedUnit;
import at.lcm.x2c.gui.scope.powerview.calc.VoltageInput;
import at.lcm.x2c.scope.Scope;
import at.lcm.x2c.utils.Utils;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

/**
 * Writes a power meter reading as a script: comment lines describing mode
 * and units, then every value as a variable prefixed with the script
 * variable name.
 */
public final class PowerExport {

    /** The unit texts the script carries. */
    static final class Units {
        /**
         * Each text field is non-null after construction, since text() replaces null and empty;
         * speed is stored as given and may be null.
         */
        final String voltage;
        final String current;
        final String udc;
        final String idc;
        final String torque;
        final SpeedUnit speed;
        final String frequency;

        /**
         * All text parameters are unit texts; a missing one is replaced by
         * the no-unit text.
         * 
         * @param speed the speed unit
         * @param frequency the frequency unit
         */
        Units(String voltage, String current, String udc, String idc,
                String torque, SpeedUnit speed, String frequency) {
            this.voltage = text(voltage);
            this.current = text(current);
            this.udc = text(udc);
            this.idc = text(idc);
            this.torque = text(torque);
            this.speed = speed;
            this.frequency = text(frequency);
        }

        /**
         * A unit string, or the no-unit text - never NULL.
         * 
         * @param unit the unit text (may be NULL)
         * @return the unit, or the no-unit text
         */
        private static String text(String unit) {
            // Both null and the empty string become the no-unit text, so the script's unit
            // comments never show a blank.
            return unit == null || unit.length() == 0 ? "(no unit)" : unit;
        }
    }

    /**
     * Indexed by phase number 0 ... 2; the loop in toScript reads only the first entry for one
     * phase.
     */
    private static final String[] PHASES = { "a", "b", "c" };

    private PowerExport() {
    }

    /**
     * Writes the script to a file: {@code <scriptName>.<suffix>}.
     * 
     * @param language the export target ({@link Scope.ExportLanguage})
     * @param directory the directory
     * @param scriptName the file name without suffix
     * @param varName the variable name prefix
     * @param values the final reading
     * @param settings the meter settings
     * @param units the unit texts
     * @param status the status line
     * @throws IOException on a write error
     */
    static void write(Scope.ExportLanguage language, File directory,
            String scriptName, String varName, PowerValues values,
            PowerSettings settings, Units units, String status)
        throws IOException {
        /* The variable name becomes part of every identifier in the script. */
        if (!Utils.isCSymbolName(varName)) {
            // Checked before the file is created, so an invalid name leaves no partial file
            // behind.
            throw new IllegalArgumentException(
                "Invalid script variable name '" + varName + "'");
        }
        File file = new File(directory, scriptName + "."
                + language.getFileSuffix());
        // The whole script is built in memory first, so a failure inside toScript writes nothing;
        // try-with-resources closes the writer on a write error too.
        try (FileWriter out = new FileWriter(file)) {
            out.write(toScript(language, varName, values, settings, units,
                status));
        }
    }

    /**
     * The text the "speed" comment appends: whether the mechanical speed
     * is derived from the angle or, synchronously, from the frequency.
     * 
     * @param source the speed source
     * @return the append, empty otherwise
     */
    private static String speedOrigin(SpeedSource source) {
        if (source == SpeedSource.ANGLE) {
            return ", from the angle";
        }
        if (source == SpeedSource.FREQUENCY) {
            return ", from the frequency, synchronous";
        }
        return "";
    }

    /**
     * The script in the given language: comment lines first, then one
     * assignment per value. Invalid values are written as NaN.
     * 
     * @param language the target dialect
     * @param varName the variable name prefix
     * @param values the final reading
     * @param settings the meter settings
     * @param units the unit texts
     * @param status the status line
     * @return the script text
     */
    static String toScript(Scope.ExportLanguage language, String varName,
            PowerValues values, PowerSettings settings, Units units,
            String status) {
        String ln = System.getProperty("line.separator");
        String c = language.getCommentPrefix() + " ";
        // Any phase count other than 1 is treated as three phases, including 0 or 2.
        boolean three = settings.phases != 1;
        StringBuilder s = new StringBuilder();
        s.append(c).append("Power meter: ").append(status).append(ln);
        s.append(c).append(modeLine(settings, values.base.harmonicOrder))
            .append(ln);
        s.append(c).append(three
                ? "Per phase (_a, _b, _c) and total (_total): "
                : "Phase (_a): ")
            .append("U_rms, U1 in ").append(units.voltage)
            .append("; I_rms, I1 in ").append(units.current)
            .append("; P in ").append(powerUnit(units, "W"))
            .append("; S in ").append(powerUnit(units, "VA"))
            .append("; Q1, D, Q in ").append(powerUnit(units, "var"))
            .append("; PF, cos_phi1 as ratios; phi1 in deg; "
                + "THD_U, THDN_U, THD_I, THDN_I as fractions")
            .append(ln);
        // The DC power unit comes from the DC voltage and current units, not from the phase units,
        // so it can read as no-unit while the AC powers have a unit.
        s.append(c).append("U_dc in ").append(units.udc)
            .append(", I_dc in ").append(units.idc)
            .append(", P_dc in ").append(stringOr(
                PowerTable.powerUnit(units.udc, units.idc, "W"), "W"))
            .append(", f in ").append(units.frequency);
        // The motor line names the speed unit through units.speed, so speed must be non-null
        // whenever the motor setting is on.
        if (settings.motor) {
            /* Estimated values are marked as such. */
            s.append(", speed in ").append(units.speed.getText())
                .append(" (mechanical").append(speedOrigin(
                        settings.speedSource))
                .append("), torque in ").append(units.torque)
                .append(values.base.torqueEstimated ? " (estimated)" : "")
                .append(", P_mech in W (torque in Nm)")
                .append(", P_loss (P - P_mech) in ").append(powerUnit(units,
                    "W"))
                .append(" (torque in Nm)")
                .append(", P_Cu in ")
                .append(stringOr(
                    PowerTable.powerUnit("V", units.current, "W"), "W"))
                .append(" (estimated)");
        }
        s.append(ln);
        s.append(c).append("Efficiencies as fractions 0 ... 1")
            .append(turnedRound(values, settings.motor)).append(ln);
        // The dq lines are written only when the reading has a trajectory; the header comment and
        // the values share this flag so the two always agree.
        boolean dq = values.base.trajectory != null;
        if (dq) {
            s.append(c)
                .append("dq in the frame of the angle channel: u_d, u_q in ")
                .append(units.voltage).append("; i_d, i_q in ")
                .append(units.current).append(
                    "; delta, gamma in deg, angles of the voltage and "
                        + "current vectors from the q axis, positive towards -d")
                .append(ln);
        }
        // For one phase only phases[0] is read, so values.phases needs at least 3 entries only in
        // three-phase mode.
        int last = three ? 3 : 1;
        for (int i = 0; i < last; i++) {
            PhaseValues v = values.phases[i];
            String p = "_" + PHASES[i];
            append(s, language, varName, "U_rms" + p, v.uRms);
            append(s, language, varName, "I_rms" + p, v.iRms);
            append(s, language, varName, "U1" + p, v.u1Rms);
            append(s, language, varName, "I1" + p, v.i1Rms);
            append(s, language, varName, "P" + p, v.p);
            append(s, language, varName, "S" + p, v.s);
            append(s, language, varName, "Q1" + p, v.q1);
            append(s, language, varName, "D" + p, v.d);
            append(s, language, varName, "Q" + p, v.q);
            append(s, language, varName, "PF" + p, v.pf);
            append(s, language, varName, "cos_phi1" + p, v.cosPhi1);
            append(s, language, varName, "phi1" + p, v.phi1Degrees);
            append(s, language, varName, "THD_U" + p, v.thdU);
            append(s, language, varName, "THDN_U" + p, v.thdNU);
            append(s, language, varName, "THD_I" + p, v.thdI);
            append(s, language, varName, "THDN_I" + p, v.thdNI);
        }
        // Totals exist only for three phases; a one-phase script has no _total variables, matching
        // the header comment.
        if (three) {
            append(s, language, varName, "P_total", values.pTotal);
            append(s, language, varName, "S_total", values.sTotal);
            append(s, language, varName, "Q1_total", values.q1Total);
            append(s, language, varName, "D_total", values.dTotal);
            append(s, language, varName, "Q_total", values.qTotal);
            append(s, language, varName, "PF_total", values.pfTotal);
            append(s, language, varName, "cos_phi1_total", values.cosPhi1Total);
            append(s, language, varName, "THD_U_total", values.thdUTotal);
            append(s, language, varName, "THDN_U_total", values.thdNUTotal);
            append(s, language, varName, "THD_I_total", values.thdITotal);
            append(s, language, varName, "THDN_I_total", values.thdNITotal);
        }
        append(s, language, varName, "U_dc", values.udc);
        append(s, language, varName, "I_dc", values.idc);
        append(s, language, varName, "P_dc", values.pdc);
        append(s, language, varName, "f", values.fEl);
        if (settings.motor) {
            /* rad/s -> the selected speed unit. */
            append(s, language, varName, "speed", units.speed.fromRadPerSecond(
                values.omegaMech));
            append(s, language, varName, "torque", values.torque);
            append(s, language, varName, "P_mech", values.pMech);
            /* P - P_mech. */
            append(s, language, varName, "P_loss", values.pLoss);
        }
        // The converter efficiency is always written; the motor and overall ones follow the motor
        // setting, as in turnedRound.
        append(s, language, varName, "eta_converter", values.converter.value);
        if (settings.motor) {
            append(s, language, varName, "eta_motor", values.motor.value);
            append(s, language, varName, "eta_total", values.overall.value);
            /* Copper losses estimated from the stator resistance. */
            append(s, language, varName, "P_Cu", values.copperLosses(settings
                .rs));
        }
        if (dq) {
            append(s, language, varName, "u_d", values.base.ud);
            append(s, language, varName, "u_q", values.base.uq);
            append(s, language, varName, "i_d", values.base.id);
            append(s, language, varName, "i_q", values.base.iq);
            append(s, language, varName, "delta", values.deltaDegrees);
            append(s, language, varName, "gamma", values.gammaDegrees);
        }
        return s.toString();
    }

    /**
     * The mode line: phases, voltage connection, motor and the harmonic
     * range of the THD.
     * 
     * @param settings the meter settings
     * @param harmonicOrder the Nyquist harmonic of the reading
     * @return the mode line
     */
    static String modeLine(PowerSettings settings, int harmonicOrder) {
        boolean three = settings.phases != 1;
        StringBuilder s = new StringBuilder("Mode: ").append(three
                ? "3 phases" : "1 phase");
        // Line-to-line is reported only for three phases with volts input; other inputs are not
        // marked even when the connection setting is LINE.
        if (three && settings.voltageConnection == VoltageConnection.LINE
            && settings.voltageInput == VoltageInput.VOLTS) {
            s.append(", line-to-line");
        }
        if (settings.motor) {
            s.append(", Motor");
        }
        s.append("; THD over the harmonics 2 ... ").append(settings
            .harmonicCount);
        // With harmonicOrder 1, no harmonic from 2 up is below Nyquist; for example with
        // harmonicCount 40 and order 13 the line reads "2 ... 40 (Nyquist: up to 13)".
        if (harmonicOrder == 1) {
            /* No harmonic above the fundamental lies below Nyquist. */
            s.append(" (Nyquist: none)");
        } else if (harmonicOrder >= 2 && harmonicOrder < settings
            .harmonicCount) {
            /* Nyquist limits the THD to the harmonics 2 ... order. */
            s.append(" (Nyquist: up to ").append(harmonicOrder).append(')');
        }
        return s.toString();
    }

    /**
     * The efficiencies whose power flows backwards.
     * 
     * @param values the final reading
     * @param motor motor values are included
     * @return the remark, empty when no power flows backwards
     */
    private static String turnedRound(PowerValues values, boolean motor) {
        StringBuilder names = new StringBuilder();
        Efficiency[] efficiencies = { values.converter, values.motor,
                values.overall };
        String[] labels = { "eta_converter", "eta_motor", "eta_total" };
        // Without motor only eta_converter is checked; motor and overall are skipped even if they
        // report generating.
        for (int i = 0; i < (motor ? efficiencies.length : 1); i++) {
            if (efficiencies[i].generating) {
                // The separator is added before every name but the first, giving for example
                // "eta_converter, eta_total".
                names.append(names.length() == 0 ? "" : ", ").append(
                    labels[i]);
            }
        }
        return names.length() == 0
            ? ""
            : "; turned round (power flows backwards): " + names;
    }

    /**
     * The unit of a power value - {@link PowerTable#powerUnit}, or a
     * no-unit text naming the power unit when voltage and current are not
     * V and A.
     * 
     * @param units the unit texts
     * @param power the power unit
     * @return the unit
     */
    private static String powerUnit(Units units, String power) {
        return stringOr(PowerTable.powerUnit(units.voltage, units.current,
            power), power);
    }

    /**
     * {@code value} - or a no-unit text naming the replacement, where it is
     * empty.
     * 
     * @param value the string
     * @param replacement the unit named in the no-unit text
     * @return the string
     */
    private static String stringOr(String value, String replacement) {
        // PowerTable.powerUnit must not return null: only the empty string selects the replacement
        // text.
        return value.length() == 0 ? "(no unit: not V and A, " + replacement
            + " otherwise)" : value;
    }

    /**
     * {@code varName_suffix = number<end-of-command>}.
     * 
     * @param s the output
     * @param language the target dialect
     * @param varName the identifier
     * @param suffix the name suffix
     * @param value the value
     */
    private static void append(StringBuilder s, Scope.ExportLanguage language,
            String varName, String suffix, double value) {
        // No line separator is added; the language's end-of-command text has to end the line
        // itself.
        s.append(varName).append('_').append(suffix).append(" = ").append(
            number(language, value)).append(language.getEndOfCommand());
    }

    /**
     * One value for the script; NaN and infinite values are written as NaN
     * in the dialect's notation.
     * 
     * @param language the target dialect
     * @param value the value
     * @return the text
     */
    private static String number(Scope.ExportLanguage language, double value) {
        // Infinite values are written as NaN too, so a division by zero upstream never leaves a
        // literal the script dialect cannot parse.
        if (Double.isNaN(value) || Double.isInfinite(value)) {
            // Scilab writes NaN as %nan; every other export language gets NaN.
            return language == Scope.ExportLanguage.SCILAB ? "%nan" : "NaN";
        }
        /* Locale-invariant. */
        return String.valueOf(value);
    }
}
