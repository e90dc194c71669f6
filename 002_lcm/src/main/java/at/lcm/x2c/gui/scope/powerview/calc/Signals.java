package at.lcm.x2c.gui.scope.powerview.calc;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Stateless signal math: Clarke/Park transforms, the duty-cycle scaling and the
 * phase-angle derivation.
 */
public final class Signals {
    private static final double SQRT3 = Math.sqrt(3.0);

    /**
     * Hysteresis band of the zero-crossing detector, as a fraction of half the
     * peak-to-peak amplitude. Samples below the lower band are treated as
     * "below zero", and a crossing is counted once the signal rises above the
     * upper band again, suppressing noise chatter at zero.
     */
    static final double SIGNAL_HYSTERESIS = 0.1;

    /**
     * Fraction of the ordered samples ignored on each side when determining the
     * peak-to-peak amplitude, so a few outliers do not widen the hysteresis band.
     */
    static final double SIGNAL_RANGE_PERCENTILE = 0.01;

    /**
     * Maximum accepted ratio of the longest to the shortest interval between
     * consecutive zero crossings; above it no angle is derived.
     */
    static final double SIGNAL_MAX_IRREGULARITY = 1.5;

    private Signals() {}

    /**
     * Third phase quantity via Kirchhoff's law, assuming the three sum to zero:
     * {@code c = −(a + b)}.
     */
    public static double[] thirdCurrent(double[] iA, double[] iB) {
        // All arrays must share one length; iB shorter than iA throws, longer is cut to iA's
        // length. Also serves for line voltages, since any three quantities summing to zero fit.
        double[] iC = new double[iA.length];
        for (int i = 0; i < iA.length; i++) {
            iC[i] = -(iA[i] + iB[i]);
        }
        return iC;
    }

    /**
     * The per-leg voltage channels for the selected input interpretation. With
     * {@link VoltageInput#DUTY_CYCLE}, each sample is scaled by half the DC-link
     * voltage: {@code U = d·Udc/2}. The DC-link voltage is taken per sample from
     * {@code udcChannel} when available, otherwise from {@code fixedUdc}.
     * {@link VoltageInput#VOLTS} passes the voltages through unchanged. Missing
     * legs stay {@code null}. Optionally the common-mode part is removed when all
     * three legs are present.
     */
    public static double[][] voltages(double[] va, double[] vb, double[] vc,
            VoltageInput input, double[] udcChannel, double fixedUdc,
            boolean removeCommonMode) {
        double[][] result = {va, vb, vc};
        for (int leg = 0; leg < 3; leg++) {
            if (result[leg] == null) {
                continue;
            }
            // Clone so scaling and common-mode removal never write into the caller's channel
            // arrays.
            double[] v = result[leg].clone();
            if (input == VoltageInput.DUTY_CYCLE) {
                for (int i = 0; i < v.length; i++) {
                    // With a channel, udcChannel must be at least as long as each leg; e.g. d=0.5
                    // and Udc=400 give 100 V.
                    double udc = udcChannel != null ? udcChannel[i] : fixedUdc;
                    v[i] *= udc / 2.0;
                }
            }
            result[leg] = v;
        }
        // Subtract the common-mode term v0 = (va+vb+vc)/3 from all three legs; it
        // does not affect the Clarke transform, which cancels it.
        if (removeCommonMode && result[0] != null && result[1] != null && result[2] != null) {
            // Assumes the three legs have equal length; the first leg's length drives the loop.
            for (int i = 0; i < result[0].length; i++) {
                double v0 = (result[0][i] + result[1][i] + result[2][i]) / 3.0;
                for (int leg = 0; leg < 3; leg++) {
                    result[leg][i] -= v0;
                }
            }
        }
        return result;
    }

    /**
     * Reconstructs leg-to-neutral voltages from the line-to-line voltages of a
     * three-phase star connection:
     * {@code vAN = (vAB − vCA)/3}, {@code vBN = (vBC − vAB)/3},
     * {@code vCN = (vCA − vBC)/3}. A symmetric neutral is assumed.
     *
     * <p>One input may be {@code null}; it is then derived from the other two.
     * When fewer than two are given, an array of three {@code null} entries is
     * returned.
     */
    public static double[][] starFromLineToLine(double[] vab, double[] vbc, double[] vca) {
        double[][] line = {vab, vbc, vca};
        int present = 0;
        for (double[] v : line) {
            present += v == null ? 0 : 1;
        }
        if (present < 2) {
            // Three null rows, so callers can index every leg and test for null.
            return new double[3][];
        }
        // Derive a single missing line voltage from the other two.
        // Kirchhoff: vab + vbc + vca = 0  =>  vXY = -(vYZ + vZX).
        for (int j = 0; j < 3; j++) {
            if (line[j] == null) {
                // At most one line is null here, so both neighbours are always present.
                line[j] = thirdCurrent(line[(j + 1) % 3], line[(j + 2) % 3]);
            }
        }
        // Worked example: vab=1, vbc=1, vca=-2 gives vAN=1, vBN=0, vCN=-1, which sum to zero.
        double[][] star = new double[3][line[0].length];
        for (int i = 0; i < line[0].length; i++) {
            star[0][i] = (line[0][i] - line[2][i]) / 3.0;
            star[1][i] = (line[1][i] - line[0][i]) / 3.0;
            star[2][i] = (line[2][i] - line[1][i]) / 3.0;
        }
        return star;
    }

    /**
     * Per-sample phase angle (rad) of a sampled periodic signal. The rising
     * crossings through the mean are detected with hysteresis; each crossing
     * advances the angle by one full turn and the angle is linearly interpolated
     * between them. Returns all-zero angles when the signal has no finite sample,
     * fewer than two crossings, or too irregular crossing intervals.
     */
    public static double[] signalAngle(double[] x) {
        int n = x.length;
        double[] angle = new double[n];

        // Analyze the finite samples only, so NaN/infinite stretches do not
        // poison mean and amplitude.
        double sum = 0.0;
        int valid = 0;
        // Compacted finite copy; only the first valid entries are meaningful.
        double[] vals = new double[n];
        for (double v : x) {
            if (isFinite(v)) {
                sum += v;
                vals[valid++] = v;
            }
        }
        if (valid == 0) {
            return angle;
        }
        double mean = sum / valid;

        // Robust amplitude: sort and cut a small fraction from each end, so isolated
        // outliers do not inflate the peak-to-peak range that sets the hysteresis band.
        Arrays.sort(vals, 0, valid);
        // e.g. 1000 valid samples trim 10 from each end; below 100 samples nothing is trimmed.
        int trim = (int) Math.floor(SIGNAL_RANGE_PERCENTILE * valid);
        // A constant signal gives hyst=0, so noise-free flat stretches never count as crossings.
        double hyst = SIGNAL_HYSTERESIS * (vals[valid - 1 - trim] - vals[trim]) / 2.0;

        // Hysteresis zero crossings (rising through the mean): a crossing is counted
        // when the signal rises above the upper band after being below the lower band.
        List<Double> xings = new ArrayList<>();
        int low = -1; // last sample below the lower band (below mean - hyst)
        for (int i = 0; i < x.length; i++) {
            if (!isFinite(x[i])) {
                // Arming via low survives the gap, so a crossing can span a stretch of invalid
                // samples.
                continue; // skip invalid samples; low is bridged across a gap
            }
            double d = x[i] - mean;
            if (d < -hyst) {
                low = i;
            } else if (low >= 0 && d > hyst) {
                // Crossing instants are fractional sample indices and strictly increasing.
                xings.add(lastRise(x, mean, low, i));
                low = -1;
            }
        }
        if (xings.size() < 2 || !isRegular(xings)) {
            return angle;
        }

        double[] t = new double[xings.size()];
        double[] ph = new double[xings.size()];
        for (int i = 0; i < t.length; i++) {
            t[i] = xings.get(i);
            // Crossing k is assigned level k turns; the absolute phase origin is the first
            // crossing.
            ph[i] = i;
        }
        return interpolate(t, ph, n);
    }

    /** {@code true} when no crossing interval is much longer than another. */
    private static boolean isRegular(List<Double> xings) {
        double min = Double.POSITIVE_INFINITY;
        double max = 0.0;
        for (int i = 1; i < xings.size(); i++) {
            // Identical consecutive instants would make min 0 and reject the record.
            double d = xings.get(i) - xings.get(i - 1);
            min = Math.min(min, d);
            max = Math.max(max, d);
        }
        return max <= SIGNAL_MAX_IRREGULARITY * min;
    }

    /**
     * Instant where the signal last rose through the mean before sample {@code to}:
     * walks back over finite samples to the last one at or below the mean and
     * interpolates linearly to the finite sample after it.
     */
    private static double lastRise(double[] x, double mean, int from, int to) {
        // Terminates because sample from (at or below mean - hyst) is finite and qualifies; the
        // loop never reaches it or walks below it.
        for (int i = to - 1; ; i--) {
            while (!isFinite(x[i])) {
                i--; // skip invalid samples
            }
            if (x[i] - mean <= 0.0) {
                // Linear interpolation between i and to; e.g. values -1 at i=4 and 3 at to=5
                // around mean 0 give 4.25.
                return i + (to - i) * (mean - x[i]) / (x[to] - x[i]);
            }
            to = i; // still above the mean; continue further back
        }
    }

    /**
     * Removes the 2π jumps between consecutive finite samples of a wrapped phase.
     * Non-finite samples are passed through with the current offset.
     */
    public static double[] unwrap(double[] phase) {
        double[] out = new double[phase.length];
        double offset = 0.0;
        // NaN prev means the first finite sample seeds the reference without a jump test.
        double prev = Double.NaN;
        for (int i = 0; i < phase.length; i++) {
            if (isFinite(phase[i])) {
                if (Double.isFinite(prev)) {
                    double d = phase[i] - prev;
                    if (d > Math.PI) {
                        offset -= 2 * Math.PI;
                    } else if (d < -Math.PI) {
                        offset += 2 * Math.PI;
                    }
                }
                prev = phase[i];
            }
            // Non-finite inputs stay non-finite; the offset is kept for the next finite sample.
            out[i] = phase[i] + offset;
        }
        return out;
    }

    private static boolean isFinite(double v) {
        return !Double.isNaN(v) && !Double.isInfinite(v);
    }

    /**
     * Replaces an unwrapped angle by a piecewise-linear one through the instants
     * where it crosses multiples of 2π (each instant linearly interpolated between
     * the neighbouring finite samples). Returns a copy of the input when the
     * finite range is empty or constant, or when fewer than two crossings occur.
     */
    public static double[] periodLinear(double[] theta) {
        int n = theta.length;

        // Finite range of the record.
        int r0 = 0;
        while (r0 < n && !isFinite(theta[r0])) {
            r0++;
        }
        int rN = n - 1;
        while (rN > r0 && !isFinite(theta[rN])) {
            rN--;
        }
        if (rN <= r0 || theta[rN] == theta[r0]) {
            return theta.clone(); // constant or empty record — nothing to fit
        }
        boolean positive = theta[rN] > theta[r0];
        double two = 2.0 * Math.PI;

        // Collect every turn boundary passed in the direction of travel.
        List<double[]> xings = new ArrayList<>();
        // Starts at the turn containing the first finite sample, so its own boundary is not
        // counted.
        long target = positive
                ? (long) Math.floor(theta[r0] / two)
                : (long) Math.ceil(theta[r0] / two);
        int prev = r0;
        for (int i = r0 + 1; i <= rN; i++) {
            if (!isFinite(theta[i])) {
                continue;
            }
            // Loop emits several boundaries when one step jumps more than a full turn.
            while (positive
                    ? theta[i] >= two * (target + 1)
                    : theta[i] <= two * (target - 1)) {
                target += positive ? 1 : -1;
                double boundary = two * target;
                // Interpolates between the last finite sample and this one, bridging invalid gaps.
                double instant = prev + (i - prev) * (boundary - theta[prev])
                        / (theta[i] - theta[prev]);
                xings.add(new double[]{instant, target});
            }
            prev = i;
        }
        if (xings.size() < 2) {
            return theta.clone();
        }

        double[] t = new double[xings.size()];
        double[] p = new double[xings.size()];
        for (int i = 0; i < t.length; i++) {
            t[i] = xings.get(i)[0];
            p[i] = xings.get(i)[1];
        }
        return interpolate(t, p, n);
    }

    /**
     * Samples the piecewise-linear curve through {@code (ts, surface)} (levels in
     * turns) at every index {@code 0..n−1} and scales it to radians. Before the
     * first and after the last instant the curve is extrapolated, but clipped to
     * stay within one turn of the end levels.
     */
    private static double[] interpolate(double[] ts, double[] surface, int n) {
        double two = 2.0 * Math.PI;
        int last = surface.length - 1;
        double direction = Math.signum(surface[last] - surface[0]);
        double[] out = new double[n];
        // Requires at least two instants; callers guarantee this before calling.
        int j = 0; // segment [j, j+1] containing the sample; instants are monotonic
        for (int i = 0; i < n; i++) {
            // Stops at the last segment so samples beyond it extrapolate along that segment.
            while (j < ts.length - 2 && i >= ts[j + 1]) {
                j++;
            }
            double frac = (i - ts[j]) / (ts[j + 1] - ts[j]);
            double value = two * (surface[j] + frac * (surface[j + 1] - surface[j]));
            if (i < ts[0]) {
                // Leading extrapolation may not fall more than one turn behind the first level.
                out[i] = direction > 0
                        ? Math.max(value, two * (surface[0] - 1.0))
                        : Math.min(value, below(two * (surface[0] + 1.0)));
            } else if (i > ts[last]) {
                out[i] = direction > 0
                        ? Math.min(value, below(two * (surface[last] + 1.0)))
                        : Math.max(value, two * (surface[last] - 1.0));
            } else {
                out[i] = value;
            }
        }
        return out;
    }

    /**
     * The largest double below {@code v}, so a clipped edge stays just short of
     * the next turn boundary.
     */
    private static double below(double v) {
        return Math.nextAfter(v, Double.NEGATIVE_INFINITY);
    }

    /**
     * Alpha/beta (Clarke) transform with an amplitude-invariant = 2/3 scaling, applied
     * pointwise along the time axis. Returns {alpha, beta}.
     */
    public static double[][] clarke(double[] iA, double[] iB, double[] iC) {
        int n = iA.length;
        double[] alpha = new double[n];
        double[] beta = new double[n];
        for (int i = 0; i < n; i++) {
            // Amplitude-invariant: a balanced set with peak 1 gives alpha peak 1.
            alpha[i] = (2.0 * iA[i] - iB[i] - iC[i]) / 3.0;
            beta[i] = (iB[i] - iC[i]) / SQRT3;
        }
        return new double[][] {alpha, beta};
    }

    /** Park transform: rotates (alpha,beta) into (d,q) using the angle
     *  {@code theta}. Returns {d, q}. */
    public static double[][] park(double[] alpha, double[] beta, double[] theta) {
        int n = alpha.length;
        double[] d = new double[n];
        double[] q = new double[n];
        for (int i = 0; i < n; i++) {
            double c = Math.cos(theta[i]);
            double s = Math.sin(theta[i]);
            d[i] = alpha[i] * c + beta[i] * s;
            // With theta equal to the vector angle, q is zero and d carries the full magnitude.
            q[i] = -alpha[i] * s + beta[i] * c;
        }
        return new double[][] {d, q};
    }

    /** Per-sample angle of the {@code (alpha,beta)} pair, in radians, as returned
     *  by {@code atan2} (not unwrapped). */
    public static double[] angleOf(double[] alpha, double[] beta) {
        double[] theta = new double[alpha.length];
        for (int i = 0; i < theta.length; i++) {
            // Results lie in (-π, π]; pass through unwrap before using as a continuous angle.
            theta[i] = Math.atan2(beta[i], alpha[i]);
        }
        return theta;
    }
}
