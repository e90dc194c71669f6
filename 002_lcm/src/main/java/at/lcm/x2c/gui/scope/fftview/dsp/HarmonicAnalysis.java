package at.lcm.x2c.gui.scope.fftview.dsp;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Finds the fundamental of an amplitude spectrum, integrates the tone power in the main
 * lobe of each harmonic and reports harmonic amplitudes plus THD and THD+N. {@link #peaks}
 * additionally lists the largest spectral components.
 * <p>
 * All inputs are peak (zero-to-peak) amplitude spectra, as {@link Spectrum} produces with
 * the window of the same capture. Counts and bandwidths below are bins, frequencies Hz.
 */
public final class HarmonicAnalysis {

    /** Default number of peaks listed. */
    public static final int PEAKS = 10;

    /** By default harmonics 2..HARMONICS are reported. */
    public static final int HARMONICS = 10;

    /** A component below this fraction of the largest amplitude is not significant. */
    static final double RELATIVE_FLOOR = 1e-10;

    /** Absolute amplitude floor below which spectrum content is numerical dust. */
    static final double ABSOLUTE_FLOOR = 1e-20;

    /** Note for captures too short for the window to separate the harmonics. */
    public static final String TOO_FEW_PERIODS =
            "Too few periods in the capture for this window";

    public static final class Component {
        /** Order: 1 = fundamental (or strongest peak), 2 = second harmonic (or peak), ... */
        public final int order;
        /** Frequency in Hz; NaN if it lies above Nyquist or could not be measured. */
        public final double frequency;
        /** Amplitude (zero-to-peak); NaN if it could not be measured. */
        public final double amplitude;

        Component(int order, double frequency, double amplitude) {
            this.order = order;
            this.frequency = frequency;
            this.amplitude = amplitude;
        }
    }

    public static final class Result {
        /** Fundamental (order 1) plus the harmonics. */
        public final List<Component> components;
        /** THD: RMS sum of harmonics 2... over the fundamental; NaN if too few periods. */
        public final double thd;
        /** THD+N: RMS sum of all non-fundamental spectral bins (DC excluded) over the fundamental. */
        public final double thdN;
        /** Why some components are missing, or null. */
        public final String note;

        Result(List<Component> components, double thd, double thdN, String note) {
            this.components = Collections.unmodifiableList(components);
            this.thd = thd;
            this.thdN = thdN;
            this.note = note;
        }

        /** No significant spectral component found. */
        public boolean isEmpty() {
            return components.isEmpty();
        }
    }

    private static final Result EMPTY = new Result(new ArrayList<Component>(), Double.NaN, Double.NaN, null);

    private HarmonicAnalysis() {
    }

    /** Harmonic analysis of up to {@link #HARMONICS} harmonics. */
    public static Result harmonics(double[] peak, FftWindow window, double df) {
        return harmonics(peak, window, df, HARMONICS);
    }

    /** Harmonic analysis of up to {@code harmonics} harmonics. */
    public static Result harmonics(double[] peak, FftWindow window, double df, int harmonics) {
        int halfWidth = window.mainLobeHalfWidth();
        // firstBin is halfWidth + 1, so a fundamental is never chosen from the DC lobe; for HANN
        // the search starts at bin 3.
        int firstBin = halfWidth + 1; // skip DC and its main lobe
        int nyquist = peak.length - 1;

        // If the spectrum ends before firstBin, largestBin returns -1 and the result is EMPTY.
        int k1 = largestBin(peak, firstBin, nyquist);
        if (k1 < 0 || !isSignificant(peak, k1)) {
            return EMPTY;
        }

        List<Component> components = new ArrayList<Component>();
        Component fundamental = lobe(peak, k1, halfWidth, window.enbw(), df, 1);
        components.add(fundamental);

        // At or below 2*halfWidth the fundamental's lobe overlaps the DC lobe, so harmonic bins
        // and THD would not mean anything.
        if (k1 <= 2 * halfWidth) {
            // The fundamental lies within two main-lobe half-widths of DC: its harmonics
            // cannot be separated reliably, so they are reported as NaN.
            for (int order = 2; order <= harmonics; order++) {
                components.add(new Component(order, Double.NaN, Double.NaN));
            }
            return new Result(components, Double.NaN, Double.NaN, TOO_FEW_PERIODS);
        }

        double harmonicPower = 0.0;
        for (int order = 2; order <= harmonics; order++) {
            // The carrier comes from the measured, power-weighted frequency, not from k1 times
            // order, so a fractional fundamental bin does not drift at high orders.
            long carrier = Math.round(order * fundamental.frequency / df);
            if (carrier > nyquist) {
                components.add(new Component(order, Double.NaN, Double.NaN));
                continue;
            }
            Component harmonic = lobe(peak, (int) carrier, halfWidth, window.enbw(), df, order);
            components.add(harmonic);
            // Harmonics above Nyquist add nothing here, so THD covers only the harmonics that were
            // measured.
            harmonicPower += harmonic.amplitude * harmonic.amplitude;
        }

        double rest = 0.0;
        for (int k = firstBin; k <= nyquist; k++) {
            // Everything outside the fundamental's lobe counts as noise or distortion, harmonics
            // included, which is why THD+N is never below THD.
            if (Math.abs(k - k1) > halfWidth) {
                rest += peak[k] * peak[k];
            }
        }

        double thd = Math.sqrt(harmonicPower) / fundamental.amplitude;
        // Dividing the summed bin powers by ENBW turns the leakage-spread power back into tone
        // power on the same scale as the amplitudes.
        double thdN = Math.sqrt(rest / window.enbw()) / fundamental.amplitude;
        return new Result(components, thd, thdN, null);
    }

    /** The strongest spectral components, at most {@link #PEAKS}. */
    public static List<Component> peaks(double[] peak, FftWindow window, double df) {
        return peaks(peak, window, df, PEAKS);
    }

    /** The strongest spectral components, at most {@code count}. */
    public static List<Component> peaks(double[] peak, FftWindow window, double df, int count) {
        int halfWidth = window.mainLobeHalfWidth();
        int nyquist = peak.length - 1;

        List<Integer> candidates = new ArrayList<Integer>();
        double largest = largest(peak);
        for (int k = halfWidth + 1; k <= nyquist; k++) {
            boolean aboveLeft = peak[k] >= peak[k - 1];
            // Ties are broken so that a flat top is reported once, at its rightmost bin: >= on the
            // left and > on the right.
            boolean aboveRight = k == nyquist || peak[k] > peak[k + 1];
            if (aboveLeft && aboveRight && isSignificant(peak[k], largest)) {
                candidates.add(k);
            }
        }
        Collections.sort(candidates, new Comparator<Integer>() {
            @Override
            public int compare(Integer a, Integer b) {
                // b and a are swapped so that the sort runs by descending amplitude.
                return Double.compare(peak[b], peak[a]);
            }
        });

        // Take the strongest bins, keeping only peaks more than a main-lobe half-width apart,
        // so that leakage wings are not reported as neighbouring tones.
        List<Integer> chosen = new ArrayList<Integer>();
        for (int candidate : candidates) {
            if (chosen.size() == count) {
                break;
            }
            boolean apart = true;
            for (int other : chosen) {
                // Candidates come strongest first, so a weaker bin within halfWidth of a chosen
                // peak is skipped as leakage.
                apart = apart && Math.abs(candidate - other) > halfWidth;
            }
            if (apart) {
                chosen.add(candidate);
            }
        }

        List<Component> peaks = new ArrayList<Component>();
        for (int i = 0; i < chosen.size(); i++) {
            // Order here is the rank by strength, not a harmonic number.
            peaks.add(lobe(peak, chosen.get(i), halfWidth, window.enbw(), df, i + 1));
        }
        return peaks;
    }

    private static boolean isSignificant(double[] peak, int k) {
        return isSignificant(peak[k], largest(peak));
    }

    private static boolean isSignificant(double amplitude, double largest) {
        return amplitude > Math.max(RELATIVE_FLOOR * largest, ABSOLUTE_FLOOR);
    }

    private static double largest(double[] peak) {
        double largest = 0.0;
        for (double value : peak) {
            largest = Math.max(largest, value);
        }
        return largest;
    }

    private static int largestBin(double[] peak, int from, int to) {
        int best = -1;
        for (int k = from; k <= to; k++) {
            if (best < 0 || peak[k] > peak[best]) {
                best = k;
            }
        }
        return best;
    }

    /** Power-weighted frequency and coherent-power amplitude of the main lobe around a peak bin. */
    private static Component lobe(double[] peak, int centre, int halfWidth, double enbw, double df, int order) {
        double power = 0.0;
        double moment = 0.0;
        // The lobe is clipped to the spectrum and never reaches into the DC lobe, so edge peaks
        // sum fewer bins.
        for (int k = Math.max(halfWidth + 1, centre - halfWidth);
             k <= Math.min(peak.length - 1, centre + halfWidth); k++) {
            double p = peak[k] * peak[k];
            power += p;
            moment += k * p;
        }
        // This also catches NaN power, giving amplitude 0 at the centre bin instead of dividing by
        // a zero or NaN power.
        if (!(power > 0.0)) {
            return new Component(order, centre * df, 0.0);
        }
        // The frequency is the power-weighted centroid of the lobe bins, which gives sub-bin
        // resolution.
        return new Component(order, moment / power * df, Math.sqrt(power / enbw));
    }
}
