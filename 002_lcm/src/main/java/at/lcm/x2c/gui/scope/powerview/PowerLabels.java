package at.lcm.x2c.gui.scope.powerview;

import at.lcm.x2c.gui.scope.common.SampleCount;
import at.lcm.x2c.gui.scope.common.ValueFormat;
import at.lcm.x2c.gui.scope.fftview.FftGate;
import at.lcm.x2c.gui.scope.powerview.calc.PowerBase;

/**
 * PowerLabels: status strings of the power meter.
 */
final class PowerLabels {

    private PowerLabels() {
    }

    /**
     * The status line of the power meter.
     * 
     * @param samples the sample count
     * @param base the base of the analysis
     * @param timeKnown the frequency is a physical unit
     * @param commonModeRemoval the common-mode offset is taken off
     * @param gate the analysis range
     * @param averaged the number of averaged readings
     * @param averageCount the configured average count
     * @param fromLineToLine the phase voltages came from the line-to-line
     * @return the status line
     */
    static String status(int samples, PowerBase base, boolean timeKnown,
            boolean commonModeRemoval, FftGate gate, int averaged,
            int averageCount, boolean fromLineToLine) {
        StringBuilder text = new StringBuilder(SampleCount.sampleCountText(
            samples)).append(", ").append(gate.label()).append(", ");
        // An invalid base ends the line with its message, so periods, frequency and averaging are
        // not shown for it.
        if (!base.isValid()) {
            return text.append(base.message).toString();
        }
        text.append(periods(base.turns)).append(", f = ");
        text.append(frequency(base.fEl, timeKnown));
        text.append(" (").append(base.periodSource.getText()).append(')');
        // An average count of 0 or less means no averaging and leaves out the avg part.
        if (averageCount > 0) {
            text.append(", avg ").append(averaged).append('/').append(
                averageCount);
        }
        if (fromLineToLine) {
            /* derived signals stand out: the per-phase voltages came from
               the line-to-line ones, not from the measurement. */
            text.append(", U from line-to-line");
        }
        if (commonModeRemoval) {
            text.append(", CM removed");
        }
        return text.toString();
    }

    /**
     * The fundamental frequency: in Hz when the sampling period is known,
     * otherwise in cycles per sample.
     * 
     * @param fEl the electrical fundamental frequency
     * @param timeKnown the model brought a sampling period
     * @return the frequency text
     */
    static String frequency(double fEl, boolean timeKnown) {
        // Without a model sampling period, fEl is relative to the sample index, so it is shown as
        // cycles per sample rather than Hz.
        return timeKnown
            ? ValueFormat.formatSiPrefix(fEl, "Hz")
            : ValueFormat.formatValue(fEl) + " cycles/sample";
    }

    /**
     * The count of the analyzed periods.
     * 
     * @param turns the count of the periods
     * @return the text
     */
    static String periods(int turns) {
        // Only exactly 1 takes the singular; 0 gives "0 periods".
        return turns + (turns == 1 ? " period" : " periods");
    }
}
