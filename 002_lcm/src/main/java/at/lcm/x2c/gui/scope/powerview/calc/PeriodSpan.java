package at.lcm.x2c.gui.scope.powerview.calc;

/**
 * The recognized span of whole electrical periods: {@code from} and {@code to} are the samples
 * just after the first and last boundary crossing of the angle, {@code turns} full turns lie in
 * between.
 */
public final class PeriodSpan {

    /** The angle may travel at most this many times the spanned turns. */
    static final double MAX_TRAVEL_RATIO = 1.5;

    public final int from;
    public final int to;
    /** The full turns of the angle spanned between the crossings. */
    public final int turns;

    private PeriodSpan(int from, int to, int turns) {
        this.from = from;
        this.to = to;
        this.turns = turns;
    }

    /**
     * Finds the span between the first and the last crossing of a multiple of 2 pi.
     *
     * @param unwrapped the unwrapped angle
     * @return the span, {@code null} if there is no crossing, less than one full turn, or the
     * angle wanders too much in between
     */
    public static PeriodSpan find(double[] unwrapped) {
        int first = -1;
        int last = -1;
        for (int n = 1; n < unwrapped.length; n++) {
            if (level(unwrapped[n]) != level(unwrapped[n - 1])) {
                if (first < 0) {
                    first = n;
                }
                last = n;
            }
        }
        if (first < 0) {
            return null;
        }
        // Levels of the first and last boundaries crossed; their difference counts whole turns,
        // for a rising or falling angle.
        final int turns = (int) Math.abs(boundary(unwrapped, last) - boundary(unwrapped, first));
        // A span with one or no boundary, or one that wanders, yields null rather than a shaky
        // period.
        if (turns < 1 || wanders(unwrapped, first, last, turns)) {
            return null;
        }
        return new PeriodSpan(first, last, turns);
    }

    /**
     * Whether the angle between the crossings travels more than {@link #MAX_TRAVEL_RATIO} times
     * the spanned turns, that is, moves back and forth instead of turning steadily.
     */
    private static boolean wanders(double[] unwrapped, int first, int last, int turns) {
        double travel = 0;
        for (int n = first; n < last; n++) {
            final int t0 = Math.max(0, n - 1);
            final int t1 = Math.min(unwrapped.length - 1, n + 1);
            // Central-difference step, matching the angle step used in Fundamental.of.
            travel += Math.abs(unwrapped[t1] - unwrapped[t0]) / (t1 - t0);
        }
        // Example: three turns allow up to 9 pi of total angle travel.
        return travel > MAX_TRAVEL_RATIO * 2 * Math.PI * turns;
    }

    /** The turn level of the boundary crossed between samples {@code n - 1} and {@code n}. */
    private static long boundary(double[] unwrapped, int n) {
        // The larger level is the crossed multiple of 2 pi in both directions.
        return Math.max(level(unwrapped[n - 1]), level(unwrapped[n]));
    }

    /**
     * The trapezoid weights for integrating over the period: zero outside {@code from - 1..to},
     * with the partial segments at both crossings.
     */
    public double[] weights(double[] unwrapped) {
        final double[] w = new double[unwrapped.length];
        final double alpha = crossing(unwrapped, from);
        final double beta = crossing(unwrapped, to);
        // Partial segment from the crossing at alpha to sample from, split into trapezoid weights
        // for both ends.
        w[from - 1] += (1 - alpha) * (1 - alpha) / 2;
        w[from] += (1 - alpha) * (1 + alpha) / 2;
        for (int n = from; n < to - 1; n++) {
            w[n] += 0.5;
            w[n + 1] += 0.5;
        }
        // The partial last segment ends at the crossing beta; together these weights integrate
        // exactly the spanned turns.
        w[to - 1] += beta * (2 - beta) / 2;
        w[to] += beta * beta / 2;
        return w;
    }

    /** Where along {@code from - 1..from} the first crossing lies. */
    double startFraction(double[] unwrapped) {
        return crossing(unwrapped, from);
    }

    /** Where along {@code to - 1..to} the last crossing lies. */
    double endFraction(double[] unwrapped) {
        return crossing(unwrapped, to);
    }

    /**
     * {@code alpha} with {@code theta[n - 1] + alpha * (theta[n] - theta[n - 1]) = boundary}.
     */
    private static double crossing(double[] unwrapped, int n) {
        final double boundary = 2 * Math.PI * boundary(unwrapped, n);
        // Lies in [0, 1] because the boundary lies between the two samples.
        return (boundary - unwrapped[n - 1]) / (unwrapped[n] - unwrapped[n - 1]);
    }

    private static long level(double theta) {
        // Floor keeps negative angles on their own level: -0.1 gives -1, not 0.
        return (long) Math.floor(theta / (2 * Math.PI));
    }

}
