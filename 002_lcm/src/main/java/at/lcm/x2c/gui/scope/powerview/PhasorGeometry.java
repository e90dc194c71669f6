package at.lcm.x2c.gui.scope.powerview;

import at.lcm.x2c.gui.scope.powerview.calc.PowerBase;
import at.lcm.x2c.gui.scope.powerview.calc.PowerValues;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.commons.math3.complex.Complex;

/**
 * The pure geometry of the vector view, separated from the painting.
 *
 * <p>
 * Coordinates are unit-circle coordinates with y up; the component flips them
 * to screen coordinates. Angles are degrees. In the phasor view all vectors are
 * turned so the reference vector points along the horizontal axis.
 *
 * <p>
 * Voltages and currents scale separately, each by the largest drawn vector of
 * its family. A phasor whose magnitude does not exceed {@value #NO_FUNDAMENTAL}
 * of its channel RMS draws no arrow or arc.
 */
final class PhasorGeometry {

    /** At or below this fraction of the channel RMS, a phasor has no direction. */
    static final double NO_FUNDAMENTAL = 1e-9;

    /** Per-phase phi1 arc radii, as fractions of the vector radius. */
    static final double[] ARC_RADII = { 0.30, 0.38, 0.46 };

    /** Radii of the dq delta and gamma arcs. */
    static final double DELTA_RADIUS = 0.38;
    static final double GAMMA_RADIUS = 0.30;

    /** The axis letters of the dq view. */
    static final String D_AXIS = "d";
    static final String Q_AXIS = "q";

    /** The view's messages. */
    static final String DQ_NO_ANGLE = "dq needs an angle channel";
    static final String DQ_ONE_PHASE = "dq needs three phases";

    private static final String[] PHASES = { "a", "b", "c" };

    final List<Arrow> arrows;
    final List<Arc> arcs;
    /** dq trajectories behind the vectors, scaled like the vectors. */
    final List<Path> paths;
    /** Axis letters; null outside the dq view. */
    final String horizontalAxis;
    final String verticalAxis;
    /** A message replacing the diagram; null when the diagram draws. */
    final String message;

    /**
     * One vector, pointing into the unit circle. {@code phase} is 0..2 for a..c,
     * or -1 for the dq view's bare u/i arrows; {@code voltage} selects the style.
     */
    static final class Arrow {
        final int phase;
        final boolean voltage;
        final double x;
        final double y;
        final String label;

        Arrow(int phase, boolean voltage, double x, double y, String label) {
            this.phase = phase;
            this.voltage = voltage;
            this.x = x;
            this.y = y;
            this.label = label;
        }
    }

    /** An angle arc; the sweep runs start to start+extent. */
    static final class Arc {
        final int phase;
        final boolean voltage;
        final double startDegrees;
        final double extentDegrees;
        /** Fraction of the vector radius. */
        final double radius;
        final String text;

        Arc(int phase, boolean voltage, double startDegrees, double extentDegrees,
                double radius, String text) {
            this.phase = phase;
            this.voltage = voltage;
            this.startDegrees = startDegrees;
            this.extentDegrees = extentDegrees;
            this.radius = radius;
            this.text = text;
        }
    }

    /** A dq trajectory in normalized plot coordinates; NaN points separate runs. */
    static final class Path {
        final boolean voltage;
        final double[] xs;
        final double[] ys;

        Path(boolean voltage, double[] xs, double[] ys) {
            this.voltage = voltage;
            this.xs = xs;
            this.ys = ys;
        }
    }

    private PhasorGeometry(List<Arrow> arrows, List<Arc> arcs, List<Path> paths,
            String message) {
        this(arrows, arcs, paths, null, null, message);
    }

    private PhasorGeometry(List<Arrow> arrows, List<Arc> arcs, List<Path> paths,
            String horizontalAxis, String verticalAxis, String message) {
        // Each list is wrapped, not copied, so the builders must not change it after construction.
        this.arrows = Collections.unmodifiableList(arrows);
        this.arcs = Collections.unmodifiableList(arcs);
        this.paths = Collections.unmodifiableList(paths);
        this.horizontalAxis = horizontalAxis;
        this.verticalAxis = verticalAxis;
        this.message = message;
    }

    private static PhasorGeometry empty(String message) {
        return new PhasorGeometry(new ArrayList<>(), new ArrayList<>(), new ArrayList<>(), message);
    }

    /** One angle readout, such as "\u03b4 = 12.0\u00b0". */
    private static String arcText(String name, double degrees) {
        return name + " = " + PowerTable.withoutNegativeZero(String.format("%.1f\u00b0", degrees));
    }

    /** Phasor view: U1/I1 directions per drawn phase, the phi1 arcs between them. */
    static PhasorGeometry phasors(PowerValues values) {
        return phasors(values, null);
    }

    /**
     * As {@link #phasors}, sharing the direction reference and the scales with a
     * frozen earlier layer so both stay comparable. The arcs describe the live
     * layer alone.
     */
    static PhasorGeometry phasors(PowerValues values, PowerValues reference) {
        PowerBase base = values.base;
        if (!base.isValid()) {
            return empty(base.message);
        }
        Complex[] u = drawn(base, true);
        Complex[] i = drawn(base, false);
        PowerBase referenceBase = reference == null ? null : reference.base;
        Complex[] frozenU = drawn(referenceBase, true);
        Complex[] frozenI = drawn(referenceBase, false);
        // Drawn vectors share voltage and current scales across both layers.
        double uScale = Math.max(largest(u), largest(frozenU));
        double iScale = Math.max(largest(i), largest(frozenI));

        // The direction reference: the first live vector the frozen layer has too.
        Complex reference0 = null;
        // Index 0..2 is voltage a..c and 3..5 is current a..c. With a reference, a live vector
        // whose frozen counterpart is missing is skipped. Without one, the first live vector is
        // taken.
        for (int phase = 0; phase < 6 && reference0 == null; phase++) {
            Complex liveVector = phase < 3 ? u[phase] : i[phase - 3];
            Complex frozenVector = phase < 3 ? frozenU[phase] : frozenI[phase - 3];
            reference0 = referenceBase != null && frozenVector == null ? null : liveVector;
        }
        // Otherwise the first live vector.
        for (int phase = 0; phase < 6 && reference0 == null; phase++) {
            reference0 = phase < 3 ? u[phase] : i[phase - 3];
        }
        List<Arrow> arrows = new ArrayList<>();
        List<Arc> arcs = new ArrayList<>();
        if (reference0 == null) {
            return new PhasorGeometry(arrows, arcs, new ArrayList<>(), null);
        }
        // Unit rotation turning the reference vector onto the horizontal axis.
        Complex turn = reference0.conjugate().divide(reference0.abs());
        Arrow[] voltages = new Arrow[3];
        Arrow[] currents = new Arrow[3];
        // In a single-phase system, labels carry no phase letter, such as "U₁".
        String[] names = base.phaseCount == 1 ? new String[] { "", "", "" } : PHASES;
        for (int phase = 0; phase < 3; phase++) {
            if (u[phase] != null) {
                // A scale of 0 cannot occur here, since a reference vector exists only when some
                // drawn vector has a positive magnitude.
                Complex turned = u[phase].multiply(turn).divide(uScale);
                voltages[phase] = new Arrow(phase, true, turned.getReal(), turned.getImaginary(),
                        "U\u2081" + names[phase]);
                arrows.add(voltages[phase]);
            }
        }
        for (int phase = 0; phase < 3; phase++) {
            if (i[phase] != null) {
                Complex turned = i[phase].multiply(turn).divide(iScale);
                currents[phase] = new Arrow(phase, false, turned.getReal(), turned.getImaginary(),
                        "I\u2081" + names[phase]);
                arrows.add(currents[phase]);
            }
        }
        for (int phase = 0; phase < 3; phase++) {
            // phi1 is taken from the measured values as given, not from the drawn arrows, so the
            // arc may not meet the voltage arrow exactly.
            double phi1 = values.phases[phase].phi1Degrees;
            if (voltages[phase] != null && currents[phase] != null
                    && !Double.isNaN(phi1) && !Double.isInfinite(phi1)) {
                // The phi1 arc starts at the current's direction.
                double start = Math.toDegrees(Math.atan2(currents[phase].y, currents[phase].x));
                arcs.add(new Arc(phase, true, start, phi1, ARC_RADII[phase],
                        arcText("\u03c6" + names[phase], phi1)));
            }
        }
        return new PhasorGeometry(arrows, arcs, new ArrayList<>(), null);
    }

    /**
     * dq view: u_dq and i_dq as arrows, optionally with their trajectories,
     * delta and gamma as arcs.
     */
    static PhasorGeometry dq(PowerValues values, boolean trajectory) {
        return dq(values, trajectory, null);
    }

    /**
     * As {@link #dq}, sharing the scales with a frozen earlier layer so both stay
     * comparable. The arrows, paths and arcs come from the live layer alone.
     */
    static PhasorGeometry dq(PowerValues values, boolean trajectory, PowerValues reference) {
        PowerBase base = values.base;
        if (!base.isValid()) {
            return empty(base.message);
        }
        if (base.phaseCount == 1) {
            return empty(DQ_ONE_PHASE);
        }
        if (base.trajectory == null) {
            return empty(DQ_NO_ANGLE);
        }
        List<Arrow> arrows = new ArrayList<>();
        List<Path> paths = new ArrayList<>();
        PowerBase referenceBase = reference == null ? null : reference.base;
        // Each family gets its own scale, covering both layers, and the trajectory too when it is
        // shown.
        double uScale = Math.max(dqScale(base, true, trajectory), dqScale(referenceBase, true, trajectory));
        double iScale = Math.max(dqScale(base, false, trajectory), dqScale(referenceBase, false, trajectory));
        addVector(arrows, paths, true, base.ud, base.uq, base.trajectory[0], base.trajectory[1],
                trajectory, uScale);
        addVector(arrows, paths, false, base.id, base.iq, base.trajectory[2], base.trajectory[3],
                trajectory, iScale);
        List<Arc> arcs = new ArrayList<>();
        addDqArc(arcs, arrows, true, values.deltaDegrees);
        addDqArc(arcs, arrows, false, values.gammaDegrees);
        return new PhasorGeometry(arrows, arcs, paths, D_AXIS, Q_AXIS, null);
    }

    /**
     * Adds a delta (voltage) or gamma (current) arc starting at 90 degrees, when
     * the angle is finite and the family has an arrow.
     */
    private static void addDqArc(List<Arc> arcs, List<Arrow> vectors, boolean voltage,
            double extentDegrees) {
        if (Double.isNaN(extentDegrees) || Double.isInfinite(extentDegrees)) {
            return;
        }
        for (Arrow vector : vectors) {
            if (vector.voltage == voltage) {
                // The arc starts at 90°, the q axis, and uses phase -1, like the dq arrows.
                arcs.add(new Arc(-1, voltage, 90, extentDegrees,
                        voltage ? DELTA_RADIUS : GAMMA_RADIUS,
                        arcText(voltage ? "\u03b4" : "\u03b3", extentDegrees)));
                // One arc per family at most, even if more arrows match.
                return;
            }
        }
    }

    /**
     * The scale of one channel family: the length of its vector and, with the
     * trajectory shown, of every finite point of its trajectory.
     */
    private static double dqScale(PowerBase base, boolean voltage, boolean trajectory) {
        if (base == null || !base.isValid() || base.trajectory == null) {
            return 0.0;
        }
        double vectorD = voltage ? base.ud : base.id;
        double vectorQ = voltage ? base.uq : base.iq;
        double[] traceD = base.trajectory[voltage ? 0 : 2];
        double[] traceQ = base.trajectory[voltage ? 1 : 3];
        // finiteLength, not hypot: a non-finite length must not become the scale.
        double scale = finiteLength(vectorD, vectorQ);
        if (trajectory && traceD != null && traceQ != null) {
            // This assumes traceQ is at least as long as traceD.
            for (int i = 0; i < traceD.length; i++) {
                scale = Math.max(scale, finiteLength(traceD[i], traceQ[i]));
            }
        }
        return scale;
    }

    /** Both components finite -- the test that keeps non-finite samples off screen. */
    private static boolean isFinite(double d, double q) {
        return !Double.isNaN(d) && !Double.isInfinite(d)
                && !Double.isNaN(q) && !Double.isInfinite(q);
    }

    /** Euclidean length, 0 for a non-finite result (overflow as well as NaN input). */
    private static double finiteLength(double d, double q) {
        double length = Math.hypot(d, q);
        return Double.isNaN(length) || Double.isInfinite(length) ? 0.0 : length;
    }

    private static void addVector(List<Arrow> arrows, List<Path> paths, boolean voltage,
            double d, double q, double[] traceD, double[] traceQ, boolean trajectory, double scale) {
        boolean traced = trajectory && traceD != null && traceQ != null;
        // No points worth scaling: never paint NaN or infinite geometry.
        if (Double.isNaN(scale) || scale <= 0) {
            return;
        }
        // A non-finite vector draws nothing -- its trajectory may still draw.
        if (isFinite(d, q)) {
            // The scale is at least the vector's length, so the arrow stays within the unit
            // circle.
            arrows.add(new Arrow(-1, voltage, d / scale, q / scale, voltage ? "u_dq" : "i_dq"));
        }
        if (traced) {
            // A non-finite point becomes NaN, so the drawn path breaks there.
            double[] xs = new double[traceD.length];
            double[] ys = new double[traceD.length];
            for (int i = 0; i < traceD.length; i++) {
                boolean finitePoint = isFinite(traceD[i], traceQ[i]);
                xs[i] = finitePoint ? traceD[i] / scale : Double.NaN;
                ys[i] = finitePoint ? traceQ[i] / scale : Double.NaN;
            }
            paths.add(new Path(voltage, xs, ys));
        }
    }

    /** The drawn U1 (or I1) phasors of the three phases; null where a phase has none. */
    private static Complex[] drawn(PowerBase base, boolean voltage) {
        Complex[] vectors = new Complex[3];
        if (base == null || !base.isValid()) {
            return vectors;
        }
        for (int phase = 0; phase < 3; phase++) {
            Complex fundamental = voltage ? base.phases[phase].u1 : base.phases[phase].i1;
            double meanSquare = voltage ? base.phases[phase].uSq : base.phases[phase].iSq;
            vectors[phase] = isDrawn(fundamental, meanSquare) ? fundamental : null;
        }
        return vectors;
    }

    /** The axis scale of one family of drawn vectors; absent phases do not participate. */
    private static double largest(Complex[] vectors) {
        double scale = 0.0;
        for (Complex vector : vectors) {
            if (vector != null && !vector.isNaN()) {
                scale = Math.max(scale, vector.abs());
            }
        }
        return scale;
    }

    private static boolean isDrawn(Complex fundamental, double meanSquare) {
        if (fundamental == null || fundamental.isNaN()) {
            return false;
        }
        double magnitude = fundamental.abs();
        // magnitude > 0 rejects a zero phasor even when the mean square is 0. A NaN meanSquare
        // makes the comparison false, so the phasor is not drawn.
        return magnitude > 0 && magnitude > NO_FUNDAMENTAL * Math.sqrt(meanSquare);
    }
}
