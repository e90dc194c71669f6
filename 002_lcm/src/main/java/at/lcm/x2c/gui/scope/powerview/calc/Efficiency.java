package at.lcm.x2c.gui.scope.powerview.calc;

/**
 * The direction of energy flow, and the efficiency read from it.
 */
public final class Efficiency {

    /** Relative tolerance below which the input power counts as zero. */
    private static final double ZERO = 1e-9;

    /** {@code eta} — for a motor the output over the input, for a generator the input over the output. */
    public final double value;

    /** Whether both input and output power are negative, that is, energy flows backwards. */
    public final boolean generating;

    private Efficiency(double value, boolean generating) {
        this.value = value;
        this.generating = generating;
    }

    /**
     * The efficiency of a machine read from the power at its two terminals. NaN if the input power
     * is practically zero or the two powers have opposite signs.
     */
    public static Efficiency of(double input, double output) {
        // The tolerance is relative to the larger of the two powers, but never below 1.
        final double scale = Math.max(1, Math.max(Math.abs(input), Math.abs(output)));
        // With both powers below 1 the threshold stays at 1e-9 absolute; with an input of 1000 it
        // becomes 1e-6.
        if (Math.abs(input) < ZERO * scale) {
            return new Efficiency(Double.NaN, false);
        }
        if (input > 0 && output > 0) {
            return new Efficiency(output / input, false);
        }
        if (input < 0 && output < 0) {
            // Both negative: the roles swap, so input -80 and output -100 give 0.8 rather than
            // 1.25.
            return new Efficiency(input / output, true);
        }
        // Opposite signs: no meaningful efficiency.
        return new Efficiency(Double.NaN, false);
    }
}
