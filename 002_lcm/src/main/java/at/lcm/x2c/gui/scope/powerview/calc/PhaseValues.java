package at.lcm.x2c.gui.scope.powerview.calc;

import org.apache.commons.math3.complex.Complex;

/**
 * The derived power values of one phase — RMS, power, reactive power, distortion power, phase
 * shift and THD — computed from a {@link PhaseBase}.
 */
public final class PhaseValues {

    /**
     * A phasor shorter than this fraction of the signal's RMS counts as no fundamental; its angle
     * would be rounding noise.
     */
    static final double NO_FUNDAMENTAL = 1e-9;

    public final double uRms;
    public final double iRms;
    public final double u1Rms;
    public final double i1Rms;
    /** Active power. */
    public final double p;
    /** Apparent power S = U*I. */
    public final double s;
    public final double q1;
    /** Distortion power D = sqrt(S^2 - P^2 - Q1^2). */
    public final double d;
    /** Non-active power Q = sqrt(S^2 - P^2). */
    public final double q;
    public final double pf;
    public final double cosPhi1;
    public final double phi1Degrees;
    final double p1;

    /** Voltage/current THD, NaN without fundamental or computed harmonics. */
    public final double thdU;
    public final double thdI;
    /** Voltage/current THD+N, NaN without fundamental. */
    public final double thdNU;
    public final double thdNI;

    private PhaseValues(PhaseBase base, int harmonicOrder) {
        uRms = Math.sqrt(base.uSq);
        iRms = Math.sqrt(base.iSq);
        // Phasors are peak-scaled; dividing by sqrt 2 gives the RMS of a sinusoid.
        u1Rms = base.u1 == null ? Double.NaN : base.u1.abs() / Math.sqrt(2);
        i1Rms = base.i1 == null ? Double.NaN : base.i1.abs() / Math.sqrt(2);
        p = base.p;
        s = uRms * iRms;
        boolean hasFundamentals = hasAngle(base.u1, base.uSq) && hasAngle(base.i1, base.iSq);
        // Without both fundamentals phi1 is NaN, and p1, q1, d, cosPhi1 and phi1Degrees all follow
        // as NaN.
        final double phi1 = hasFundamentals ? base.u1.getArgument() - base.i1.getArgument() : Double.NaN;
        p1 = u1Rms * i1Rms * Math.cos(phi1);
        q1 = u1Rms * i1Rms * Math.sin(phi1);
        // Rounding can make S^2 - P^2 - Q1^2 slightly negative; root clamps it to zero.
        d = root(s * s - p * p - q1 * q1);
        q = root(s * s - p * p);
        // Zero current or voltage makes s zero, so pf becomes NaN or infinite.
        pf = p / s;
        cosPhi1 = Math.cos(phi1);
        phi1Degrees = wrapDegrees(Math.toDegrees(phi1));
        boolean uFundamental = hasAngle(base.u1, base.uSq);
        boolean iFundamental = hasAngle(base.i1, base.iSq);
        boolean harmonics = harmonicOrder >= 2; // order < 2 means no harmonics are computed
        // The harmonic power holds peak squares, so dividing by the peak phasor gives a ratio.
        thdU = uFundamental && harmonics ? Math.sqrt(base.uHarmonicSq) / base.u1.abs() : Double.NaN;
        thdI = iFundamental && harmonics ? Math.sqrt(base.iHarmonicSq) / base.i1.abs() : Double.NaN;
        // THD+N is never reported below THD.
        thdNU = uFundamental ? atLeast(root(base.uNoiseSq) / u1Rms, thdU) : Double.NaN;
        thdNI = iFundamental ? atLeast(root(base.iNoiseSq) / i1Rms, thdI) : Double.NaN;
    }

    /** The derived values of {@code base}. */
    public static PhaseValues of(PhaseBase base, int harmonicOrder) {
        return new PhaseValues(base, harmonicOrder);
    }

    private static boolean hasAngle(Complex u1, double rmsSq) {
        if (u1 == null) {
            return false;
        }
        final double peak = u1.abs();
        // The threshold scales with the signal's RMS, so a phasor that is only rounding noise has
        // no angle.
        return peak > 0 && peak > NO_FUNDAMENTAL * Math.sqrt(rmsSq);
    }

    /**
     * Square root that treats small negative rounding results as zero and keeps NaN.
     */
    static double root(double value) {
        return Double.isNaN(value) ? Double.NaN : Math.sqrt(Math.max(0, value));
    }

    /**
     * {@code value}, but not below {@code floor} unless {@code floor} is NaN.
     */
    static double atLeast(double value, double floor) {
        return Double.isNaN(floor) ? value : Math.max(value, floor);
    }

    /** Wraps into {@code (-180..180]}. */
    private static double wrapDegrees(double degrees) {
        // IEEEremainder gives [-180, 180]; -180 is moved to 180 for a half-open range.
        double wrapped = Math.IEEEremainder(degrees, 360);
        if (wrapped <= -180) {
            wrapped += 360;
        }
        return wrapped;
    }

}
