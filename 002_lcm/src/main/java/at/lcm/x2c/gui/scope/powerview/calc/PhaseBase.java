package at.lcm.x2c.gui.scope.powerview.calc;

import org.apache.commons.math3.complex.Complex;

/**
 * The numeric base the derived values of one phase are computed from.
 */
public final class PhaseBase {

    /** Mean squares of voltage and current, and the active power. */
    public final double uSq;
    public final double iSq;
    public final double p;

    /** The fundamental phasors of U and I, peak-scaled. */
    public final Complex u1;
    public final Complex i1;

    /** The power of the harmonics two to N. NaN if not computed. */
    public final double uHarmonicSq;
    public final double iHarmonicSq;

    /** The power besides DC and fundamental. NaN if not computed. */
    public final double uNoiseSq;
    public final double iNoiseSq;

    public PhaseBase(double uSq, double iSq, double p, Complex u1, Complex i1) {
        // Harmonic and noise powers left as NaN so that THD+N values come out NaN.
        this(uSq, iSq, p, u1, i1, Double.NaN, Double.NaN, Double.NaN, Double.NaN);
    }

    public PhaseBase(double uSq, double iSq, double p, Complex u1, Complex i1,
                     double uHarmonicSq, double iHarmonicSq, double uNoiseSq, double iNoiseSq) {
        this.uSq = uSq;
        this.iSq = iSq;
        this.p = p;
        this.u1 = u1;
        this.i1 = i1;
        this.uHarmonicSq = uHarmonicSq;
        this.iHarmonicSq = iHarmonicSq;
        this.uNoiseSq = uNoiseSq;
        this.iNoiseSq = iNoiseSq;
    }

}
