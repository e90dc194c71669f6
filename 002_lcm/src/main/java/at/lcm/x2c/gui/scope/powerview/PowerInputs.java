package at.lcm.x2c.gui.scope.powerview;

import at.lcm.x2c.gui.scope.common.ViewChannels;
import at.lcm.x2c.gui.scope.fftview.FftGate;
import at.lcm.x2c.gui.scope.fftview.dsp.SampleCheck;
import at.lcm.x2c.gui.scope.powerview.calc.AngleScale;
import at.lcm.x2c.gui.scope.powerview.calc.PowerInput;
import at.lcm.x2c.gui.scope.powerview.calc.SpeedSource;
import at.lcm.x2c.gui.scope.powerview.calc.SpeedUnit;
import at.lcm.x2c.gui.scope.powerview.calc.VoltageInput;
import at.lcm.x2c.scope.ChannelConfig;
import at.lcm.x2c.scope.Scope;
import at.lcm.x2c.utils.ControllerDataType;

import java.util.Arrays;
import java.util.List;

/**
 * PowerInputs: assignment of the captured channels to the inputs of the power
 * meter, ready for the computation.
 * 
 * <p>The used channels are given by the {@link PowerSettings}; all assigned
 * channels are cut to the range the {@link FftGate} selects.
 */
public final class PowerInputs {

    /** The order in which a channel is picked to provide the timestamps. */
    private static final PowerRole[] STAMP_ORDER = { PowerRole.IA,
            PowerRole.IB, PowerRole.IC, PowerRole.UA, PowerRole.UB, PowerRole.UC,
            PowerRole.UDC, PowerRole.IDC, PowerRole.ANGLE, PowerRole.SPEED,
            PowerRole.TORQUE };

    /** The assigned input of the power meter. */
    final PowerInput input;

    /** The input message: why the input is unusable, NULL if it is usable. */
    final String message;

    /** The model brings a sampling period. */
    final boolean timeKnown;

    /**
     * @param input the assigned input
     * @param message the input message
     * @param timeKnown the model brought a sampling period
     */
    private PowerInputs(PowerInput input, String message, boolean timeKnown) {
        this.input = input;
        this.message = message;
        this.timeKnown = timeKnown;
    }

    /**
     * Assignment of the whole capture.
     * 
     * @param scope the scope
     * @param settings the meter settings
     * @return the assignment
     */
    static PowerInputs fromScope(Scope scope, PowerSettings settings) {
        return fromScope(scope, settings, FftGate.ALL);
    }

    /**
     * Assignment of the range the gate selects.
     * 
     * @param scope the scope
     * @param settings the meter settings
     * @param gate the analysis range
     * @return the assignment
     */
    static PowerInputs fromScope(Scope scope, PowerSettings settings,
            FftGate gate) {
        return build(ViewChannels.channelsOf(scope), scope.getModelSampleTime(),
            scope.getModel() != null, settings, gate);
    }

    /**
     * The assignment of the whole capture of the channels.
     * 
     * @param channels the channels of the scope
     * @param sampleTime the model sampling period
     * @param timeKnown the model brought a sampling period
     * @param settings the meter settings
     * @return the assignment
     */
    static PowerInputs build(List<ChannelConfig> channels, double sampleTime,
            boolean timeKnown, PowerSettings settings) {
        return build(channels, sampleTime, timeKnown, settings, FftGate.ALL);
    }

    /**
     * The assignment: every assigned channel cut to the same range, limited
     * by the shortest assigned channel.
     * 
     * @param channels the channels of the scope
     * @param sampleTime the model sampling period
     * @param timeKnown the model brought a sampling period
     * @param settings the meter settings
     * @param gate the analysis range
     * @return the assignment
     */
    static PowerInputs build(List<ChannelConfig> channels, double sampleTime,
            boolean timeKnown, PowerSettings settings, FftGate gate) {
        // Indexed by role ordinal, so this array, values and STAMP_ORDER must all follow the order
        // of PowerRole.values().
        ChannelConfig[] assigned = new ChannelConfig[PowerRole.values().length];
        for (PowerRole role : PowerRole.values()) {
            assigned[role.ordinal()] = channelOf(channels, settings
                .getUsedChannel(role));
        }
        ChannelConfig stampChannel = null;
        for (PowerRole role : STAMP_ORDER) {
            if (assigned[role.ordinal()] != null) {
                stampChannel = assigned[role.ordinal()];
                break;
            }
        }
        PowerInput input = new PowerInput();
        input.dt = sampleTime;
        String message = null;
        if (stampChannel != null) {
            double[][] values = new double[assigned.length][];
            /* Unscaled stamps, in samples. */
            double[] stamps = stampChannel.getTimestampVector(1.0);
            int n = stamps.length;
            for (int i = 0; i < assigned.length; i++) {
                if (assigned[i] != null) {
                    values[i] = assigned[i].getValueVector();
                    // n becomes the shortest assigned length, so the range below is valid for
                    // every assigned channel as well as the stamps.
                    n = Math.min(n, values[i].length);
                }
            }
            int from = 0;
            int to = n;
            if (n > 0) {
                // The gate gets only the first n stamps, so its index range never goes past the
                // shortest channel.
                int[] range = gate.indexRange(Arrays.copyOf(stamps, n),
                    sampleTime);
                if (range == null) {
                    message = "Analysis range too short";
                    to = 0;
                } else {
                    from = range[0];
                    // The gate returns an inclusive end index; +1 turns it into the exclusive end
                    // that cut() expects.
                    to = range[1] + 1;
                }
            }
            // With fewer than 2 samples no step can be measured and dt stays at the model sampling
            // period.
            if (message == null && to - from >= 2) {
                double step = SampleCheck.step(Arrays.copyOfRange(stamps, from,
                    to));
                if (Double.isNaN(step)) {
                    message = "Samples are not equidistant: no spectrum";
                }
                // Runs even when the step is NaN, so dt is NaN exactly when the message says the
                // samples are not equidistant.
                input.dt = step * sampleTime;
            }
            // With an empty range (to = 0) each assigned channel becomes an empty array, while
            // unassigned ones stay null.
            input.ua = cut(values, PowerRole.UA, from, to);
            input.ub = cut(values, PowerRole.UB, from, to);
            input.uc = cut(values, PowerRole.UC, from, to);
            input.ia = cut(values, PowerRole.IA, from, to);
            input.ib = cut(values, PowerRole.IB, from, to);
            input.ic = cut(values, PowerRole.IC, from, to);
            input.udc = cut(values, PowerRole.UDC, from, to);
            input.idc = cut(values, PowerRole.IDC, from, to);
            input.angle = cut(values, PowerRole.ANGLE, from, to);
            input.speed = cut(values, PowerRole.SPEED, from, to);
            input.torque = cut(values, PowerRole.TORQUE, from, to);
        }
        input.voltageInput = settings.voltageInput;
        input.fixedUdc = settings.fixedUdc;
        input.commonModeRemoval = settings.commonModeRemoval;
        /* The angle scale follows from the unit text of the channel and
           whether it is a fixed-point channel. */
        ChannelConfig angle = assigned[PowerRole.ANGLE.ordinal()];
        // The angle scale is set only when an angle channel is assigned; otherwise
        // input.angleScale keeps its default.
        if (angle != null) {
            input.angleScale = AngleScale.of(angle.getUnit(), isFixedPoint(
                angle));
        }
        input.angleMechanical = settings.angleMechanical;
        /* Without a set speed unit, a speed channel is read in the unit of
           the channel. */
        ChannelConfig speed = assigned[PowerRole.SPEED.ordinal()];
        input.speedSource = settings.speedSource;
        // A set speed unit always wins; the channel's unit text is read only when no unit is set
        // and the speed comes from the channel.
        if (settings.speedUnit != null) {
            input.speedUnit = settings.speedUnit;
        } else if (speed != null
            && settings.speedSource == SpeedSource.CHANNEL) {
            input.speedUnit = SpeedUnit.fromUnitText(speed.getUnit());
        }
        input.speedElectrical = settings.speedElectrical;
        input.polePairs = settings.polePairs;
        input.torqueSource = settings.torqueSource;
        input.fluxLinkage = settings.fluxLinkage;
        input.ld = settings.ld;
        input.lq = settings.lq;
        input.phases = settings.phases;
        input.lineToLine = settings.voltageConnection == VoltageConnection.LINE;
        input.harmonicCount = settings.harmonicCount;
        input.motor = settings.motor;
        return new PowerInputs(input, message, timeKnown);
    }

    /**
     * Is the common-mode offset removed: the setting is on, the voltages are
     * not line-to-line volts and all three phase voltages are assigned.
     * 
     * @return common-mode offset is taken off
     */
    boolean isCommonModeRemoved() {
        boolean lineToLine = input.lineToLine
            && input.voltageInput == VoltageInput.VOLTS;
        // Removal needs all three phase voltages; with any one missing this returns false even
        // when the setting is on.
        return input.commonModeRemoval && !lineToLine && input.ua != null
            && input.ub != null && input.uc != null;
    }

    /**
     * Are the phase voltages derived from line-to-line voltages: three
     * phases, line-to-line volts and at least two voltages assigned.
     * 
     * @return phase voltages were derived
     */
    boolean isFromLineToLine() {
        int given = (input.ua != null ? 1 : 0) + (input.ub != null ? 1 : 0)
            + (input.uc != null ? 1 : 0);
        // Two voltages are enough to derive the phase voltages; with fewer, or one phase, this is
        // false.
        return input.phases != 1 && input.lineToLine
            && input.voltageInput == VoltageInput.VOLTS && given >= 2;
    }

    /**
     * Channel, if enabled.
     * 
     * @param channels the channels of the scope
     * @param index the channel index
     * @return the channel, NULL if not available
     */
    private static ChannelConfig channelOf(List<ChannelConfig> channels,
            int index) {
        // Negative indices are read as no channel, so an unused role maps to null with no
        // exception.
        if (index < 0 || index >= channels.size()) {
            return null;
        }
        ChannelConfig channel = channels.get(index);
        // A disabled channel counts as unassigned, so it neither supplies timestamps nor shortens
        // the range.
        return channel == null || !channel.isEnabled() ? null : channel;
    }

    /**
     * Cuts the assigned channel.
     * 
     * @param values the values of all channels
     * @param role the cut channel
     * @param from starting index (inclusive)
     * @param to end index (exclusive)
     * @return the cut values, NULL if the channel was not assigned
     */
    private static double[] cut(double[][] values, PowerRole role, int from,
            int to) {
        double[] all = values[role.ordinal()];
        return all == null ? null : Arrays.copyOfRange(all, from, to);
    }

    /**
     * Does the channel's source have an integer data type.
     * 
     * @param channel the channel
     * @return the channel is fixed-point
     */
    private static boolean isFixedPoint(ChannelConfig channel) {
        // A channel without a source counts as floating point.
        if (channel.getSource() == null) {
            return false;
        }
        ControllerDataType type = channel.getSource().getDataType();
        return type != null && type.isInteger();
    }
}
