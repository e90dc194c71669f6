package at.lcm.x2c.gui.scope.powerview.calc;

import java.util.Arrays;

import org.apache.commons.math3.complex.Complex;

/**
 * Fundamental and harmonic phasors of a signal, correlated against an electrical angle.
 */
public final class Fundamental {

    private Fundamental() {}

    /**
     * The fundamental phasor of {@code x} over the angle {@code theta}, using the sample weights
     * {@code w}.
     *
     * <p>Each product of signal and reference is weighted by the local angle step, so that
     * unevenly spaced samples contribute according to the angle they cover.
     *
     * @return the peak-scaled phasor, NaN if no weighted sample moves {@code theta}
     */
    public static Complex of(double[] x, double[] theta, double[] w) {
        double re = 0;
        double im = 0;
        double dSum = 0;
        int firstW = -1;
        int lastW = -1;
        for (int k = 0; k < w.length; k++) {
            if (w[k] == 0) {
                continue;
            }
            if (firstW < 0) {
                firstW = k;
            }
            lastW = k;
            final int t0 = Math.max(0, k - 1);
            final int t1 = Math.min(theta.length - 1, k + 1);
            // Central difference of the angle, one-sided at the array ends; the absolute value
            // keeps the weight positive for a falling angle.
            final double d = Math.abs(theta[t1] - theta[t0]) / (t1 - t0);
            final double dw = w[k] * d;
            re += x[k] * Math.cos(theta[k]) * dw;
            // Subtracting the sine correlates against e^(-i*theta), so a cosine at angle zero
            // yields a real positive phasor.
            im -= x[k] * Math.sin(theta[k]) * dw;
            dSum += dw;
        }
        // Zero when every weight is zero or theta stands still at every weighted sample.
        if (dSum == 0) {
            return new Complex(Double.NaN, Double.NaN);
        }
        // The average gives back the fundamental halved; doubled it is the peak amplitude.
        final Complex u = new Complex(2 * re / dSum, 2 * im / dSum);
        // A falling angle runs the rotation backwards; conjugate to keep the sign convention.
        return theta[lastW] < theta[firstW] ? u.conjugate() : u;
    }

    /**
     * One harmonic of the signal, correlated against the reference angle, peak-scaled.
     */
    public static Complex harmonic(double[] x, double[] theta, PeriodSpan span, int n) {
        // Asking for order n only means the arrays also hold unused zero slots below n.
        final double[][] ab = coefficients(x, theta, span, n, n);
        return new Complex(ab[0][n], ab[1][n]);
    }

    /** The summed squared amplitudes of the harmonics two to {@code maxOrder}. */
    public static double harmonicPower(double[] x, double[] theta, PeriodSpan span, int maxOrder) {
        // Below order two there is nothing to sum; returning early avoids coefficient arrays with
        // no harmonic entries.
        if (maxOrder < 2) {
            return 0;
        }
        final double[][] ab = coefficients(x, theta, span, 2, maxOrder);
        double sum = 0;
        for (int n = 2; n <= maxOrder; n++) {
            sum += ab[0][n] * ab[0][n] + ab[1][n] * ab[1][n];
        }
        return sum;
    }

    /**
     * The power of {@code x} besides DC and fundamental, by Parseval over one period:
     * {@code noise = total - dc - fundamental}.
     *
     * @return the noise power, NaN if {@code theta} never moves
     */
    public static double noisePower(double[] x, double[] theta, PeriodSpan span) {
        final double[][] nodes = nodes(x, theta, span);
        final double[] xt = nodes[0];
        final double[] th = nodes[1];
        double s1 = 0;
        double s2 = 0;
        for (int n = 0; n < xt.length - 1; n++) {
            final double dth = th[n + 1] - th[n];
            // Trapezoid integrals of x and x squared over the angle; dth may be negative, and
            // dividing by a total of the same sign cancels it.
            s1 += dth * (xt[n] + xt[n + 1]) / 2;
            s2 += dth * (xt[n] * xt[n] + xt[n + 1] * xt[n + 1]) / 2;
        }
        final double total = th[th.length - 1] - th[0];
        if (total == 0) {
            return Double.NaN;
        }
        final double dc = s1 / total;
        final double u1 = harmonic(x, theta, span, 1).abs();
        // A peak phasor u1 carries mean square u1^2/2.
        return s2 / total - dc * dc - u1 * u1 / 2;
    }

    /**
     * The samples of one period, with the values at both boundary crossings interpolated and
     * added at the ends.
     */
    private static double[][] nodes(double[] x, double[] theta, PeriodSpan span) {
        final int from = span.from;
        final int to = span.to;
        final double a0 = span.startFraction(theta);
        final double a1 = span.endFraction(theta);
        // Interior samples from..to-1, plus one interpolated node at each crossing: to - from + 2
        // entries. Requires from >= 1.
        final int size = to - from + 2;
        final double[] xt = new double[size];
        final double[] th = new double[size];
        // a0 places the start node on the first boundary crossing between samples from-1 and from.
        xt[0] = x[from - 1] + a0 * (x[from] - x[from - 1]);
        th[0] = theta[from - 1] + a0 * (theta[from] - theta[from - 1]);
        for (int n = from; n < to; n++) {
            xt[n - from + 1] = x[n];
            th[n - from + 1] = theta[n];
        }
        xt[size - 1] = x[to - 1] + a1 * (x[to] - x[to - 1]);
        th[size - 1] = theta[to - 1] + a1 * (theta[to] - theta[to - 1]);
        return new double[][] {xt, th};
    }

    /**
     * The Fourier coefficients {@code n = minOrder..maxOrder} over the period, integrating the
     * linearly interpolated signal exactly on each segment, and dividing out the sinc-squared
     * damping of the sample step.
     */
    private static double[][] coefficients(double[] x, double[] theta, PeriodSpan span,
            int minOrder, int maxOrder) {
        final double[][] nodes = nodes(x, theta, span);
        final double[] xt = nodes[0];
        final double[] th = nodes[1];
        final double[] a = new double[maxOrder + 1];
        final double[] b = new double[maxOrder + 1];
        final double total = th[th.length - 1] - th[0];
        if (total == 0) {
            Arrays.fill(a, Double.NaN);
            Arrays.fill(b, Double.NaN);
            return new double[][] {a, b};
        }
        // Segment weights depend only on the step; they are recomputed only when the step changes.
        final double[][] dth = new double[maxOrder + 1][]; // value per n
        double lastStep = Double.NaN;
        for (int seg = 0; seg < xt.length - 1; seg++) {
            final double step = th[seg + 1] - th[seg];
            if (step == 0) {
                continue;
            }
            // The negated comparison also fires while lastStep is still NaN, so the first nonzero
            // segment always fills dth.
            if (!(Math.abs(step - lastStep) <= 1e-9 * Math.abs(step))) {
                lastStep = step;
                for (int n = minOrder; n <= maxOrder; n++) {
                    // Slots below minOrder stay null; the loop below skips them before reading.
                    dth[n] = dth(n * step);
                }
            }
            // e^(-i * n * theta0)
            final double cos1 = Math.cos(th[seg]);
            // Negative sine makes (cos1, sin1) equal to e^(-i*theta0); its powers give the higher
            // orders.
            final double sin1 = -Math.sin(th[seg]);
            double cos = cos1;
            double sin = sin1;
            for (int n = 1; n <= maxOrder; n++) {
                if (n > 1) { // each further order is one more rotation
                    // Complex multiplication by e^(-i*theta0) advances from order n-1 to order n
                    // without calling cos and sin again.
                    final double newCos = cos * cos1 - sin * sin1;
                    sin = cos * sin1 + sin * cos1;
                    cos = newCos;
                }
                if (n < minOrder) {
                    continue;
                }
                final double[] j = dth[n];
                final double reIj = xt[seg] * j[0] + xt[seg + 1] * j[2];
                final double imIj = xt[seg] * j[1] + xt[seg + 1] * j[3];
                // Adds step times the segment integral times e^(-i*n*theta0), split into real and
                // imaginary parts.
                a[n] += step * (reIj * cos - imIj * sin);
                b[n] += step * (reIj * sin + imIj * cos);
            }
        }
        // Effective number of sample steps in the period, counting the partial boundary steps.
        final double pow = xt.length - 3 + (1 - span.startFraction(theta)) + span.endFraction(theta);
        final double dTheta = total / pow;
        for (int n = minOrder; n <= maxOrder; n++) {
            // Linear interpolation damps order n by sinc^2(n*dTheta/2); dividing restores the
            // amplitude.
            final double keps = sincSquared(n * dTheta / 2);
            // Two over the period length turns the integral into a peak-scaled Fourier
            // coefficient.
            a[n] = 2 * a[n] / (total * keps);
            b[n] = 2 * b[n] / (total * keps);
        }
        return new double[][] {a, b};
    }

    /** (sin x / x)^2, one near zero instead of NaN. */
    private static double sincSquared(double x) {
        // Below 1e-8, sin(x)/x is 1 to double precision, and at x = 0 it would be NaN.
        if (Math.abs(x) < 1e-8) {
            return 1;
        }
        final double sinc = Math.sin(x) / x;
        return sinc * sinc;
    }

    /**
     * The weights of a segment's start and end value for the integral of {@code e^(-i*dv*t)} over
     * {@code t in [0, 1]} with a linearly interpolated signal.
     */
    private static double[] dth(double dv) { // {re start, im start, re end, im end}
        double reC;
        double imC;
        double reD;
        double imD;
        // Under half a radian the closed form subtracts nearly equal numbers; the Taylor series
        // stays accurate.
        if (Math.abs(dv) < PHI_SERIES) { // small angles: power series, avoids cancellation
            reC = 0;
            imC = 0;
            reD = 0;
            imD = 0;
            double re = 1;
            double im = 0;
            double fac = 1; // 0!
            for (int k = 0; k < PHI_SERIES_TERMS; k++) {
                if (k > 0) {
                    // Multiplies the running term by -i*dv, giving (-i*dv)^k.
                    final double newRe = im * dv;
                    im = -re * dv;
                    re = newRe;
                    fac *= k;
                }
                // The term of order k integrates to 1/(k+1) against 1 and to 1/(k+2) against t.
                reC += re / (fac * (k + 1));
                imC += im / (fac * (k + 1));
                reD += re / (fac * (k + 2));
                imD += im / (fac * (k + 2));
            }
        } else {
            final double cos = Math.cos(dv);
            final double sin = -Math.sin(dv);
            reC = -sin / dv;
            imC = (cos - 1) / dv;
            reD = -sin / dv + (cos - 1) / (dv * dv);
            imD = cos / dv + sin / (dv * dv);
        }
        // C integrates against 1 and D against t; the start value weighs (1 - t), hence C - D.
        return new double[] {reC - reD, imC - imD, reD, imD};
    }

    /**
     * Fourteen terms at 0.5 leave an error far below double precision.
     */
    private static final double PHI_SERIES = 0.5;
    private static final int PHI_SERIES_TERMS = 14;

}
