package at.lcm.x2c.gui.scope.common;

import java.text.DecimalFormat;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * Engineering-notation value formatting for the readouts: exponent in multiples of 3
 * (1500.0 --> 1.5000E03), five significant digits; plus an SI-prefix variant for known units
 * (1500.0 V --> 1.5000 kV).
 */
public final class ValueFormat {

    private static final DecimalFormat TIME_FORMAT = new DecimalFormat("0.###");
    private static final DecimalFormat VALUE_FORMAT = new DecimalFormat("#.#####");

    /** Shown instead of "NaN" or "Infinity". */
    public static final String NO_VALUE = "\u2014";

    private static final DecimalFormat ENG_MANTISSA_1 = new DecimalFormat("0.0000");
    private static final DecimalFormat ENG_MANTISSA_2 = new DecimalFormat("00.000");
    private static final DecimalFormat ENG_MANTISSA_3 = new DecimalFormat("000.00");

    /** SI prefixes from 10^-12 (p) to 10^12 (T); {@link #SI_PREFIX_OF_ONE} indexes the empty prefix. */
    private static final String[] SI_PREFIXES = {"p", "n", "\u00b5", "m", "", "k", "M", "G", "T"};

    /** Units that can carry an SI prefix. */
    public static final Set<String> SI_PREFIX_UNITS = Collections.unmodifiableSet(new HashSet<>(Arrays.asList(
            "V", "A", "W", "VA", "var", "J", "Wh",
            "\u03A9", "Ohm", "F", "H", "T", "Wb", "C", "S",
            "N", "Nm", "Pa", "m", "m/s", "m/s\u00B2",
            "s", "Hz", "rad", "rad/s",
            "g", "K")));

    private static final int SI_PREFIX_OF_ONE = 4;

    private static final DecimalFormat PERCENT_FORMAT = new DecimalFormat("0.00");

    private ValueFormat() {
    }

    /** Formatted mantissa and multiple-of-3 exponent. */
    private static final class ScaledValue {
        private final String mantissa;
        private final int exponent;

        ScaledValue(String mantissa, int exponent) {
            this.mantissa = mantissa;
            this.exponent = exponent;
        }
    }

    /** 987654.0 --> exponent 3, mantissa "987.65" (rounding up to 1000 gives "1.0000", exponent 6). */
    private static ScaledValue scale(double value) {
        double mantissa = value;
        int exponent = 0;
        if (mantissa != 0) {
            // Floor toward minus infinity keeps the exponent a multiple of 3 for small values:
            // 0.0005 --> log10 about -3.3, exponent -6, mantissa 500.
            exponent = (int) Math.floor(Math.log10(Math.abs(mantissa)) / 3) * 3;
            mantissa /= Math.pow(10, exponent);
        }
        // Mantissa formats and exponents around the pattern thresholds (9.99997 would round above 10).
        double absoluteMantissa = Math.abs(mantissa);
        DecimalFormat format;
        // Thresholds sit half a unit of the last digit below the next decade, so 9.99997 uses
        // "00.000" and prints "10.000", not "10.0000".
        if (absoluteMantissa < 9.99995) {
            format = ENG_MANTISSA_1;
        } else if (absoluteMantissa < 99.9995) {
            format = ENG_MANTISSA_2;
        } else if (absoluteMantissa < 999.995) {
            format = ENG_MANTISSA_3;
        } else {
            // Mantissas that would round to 1000 move to the next exponent: 999.996 --> "1.0000"
            // with exponent +3.
            mantissa /= 1000;
            exponent += 3;
            format = ENG_MANTISSA_1;
        }
        return new ScaledValue(format.format(mantissa), exponent);
    }

    /** Fixed-point with up to three decimals, for time values: 1.5 --> "1.5". */
    public static String formatTime(double value) {
        return TIME_FORMAT.format(value);
    }

    /** Plain fixed-point with up to five decimals: 142.857142 --> "142.85714". */
    public static String formatValue(double value) {
        return VALUE_FORMAT.format(value);
    }

    /** Engineering notation with an optional unit appended: 1500.0, "V" --> "1.5000E03 V". */
    public static String formatEngineering(double value, String unit) {
        if (Double.isNaN(value) || Double.isInfinite(value)) {
            return NO_VALUE;
        }
        ScaledValue scaled = scale(value);
        StringBuilder text = new StringBuilder(scaled.mantissa);
        text.append('E');
        if (scaled.exponent < 0) {
            text.append('-');
        }
        int exponent = Math.abs(scaled.exponent);
        // Exponents are padded to at least two digits: 3 --> "E03", -6 --> "E-06".
        if (exponent < 10) {
            text.append('0');
        }
        text.append(exponent);
        if ((unit != null) && (unit.length() > 0)) {
            text.append(' ').append(unit);
        }
        return text.toString();
    }

    /**
     * With SI prefix: 1500.0 V --> "1.5000 kV"; values outside the prefix range fall back to
     * {@link #formatEngineering}.
     */
    public static String formatSiPrefix(double value, String unit) {
        if (Double.isNaN(value) || Double.isInfinite(value)) {
            return NO_VALUE;
        }
        ScaledValue scaled = scale(value);
        // Uses the exponent after mantissa rounding, so a mantissa rounded up to 1000 moves to the next prefix.
        int prefixIndex = scaled.exponent / 3 + SI_PREFIX_OF_ONE;
        if ((prefixIndex < 0) || (prefixIndex >= SI_PREFIXES.length)) {
            return formatEngineering(value, unit);
        }
        String symbol = SI_PREFIXES[prefixIndex] + (unit == null ? "" : unit);
        // With no prefix and no unit only the mantissa is returned, without a trailing space.
        return symbol.length() == 0 ? scaled.mantissa : scaled.mantissa + " " + symbol;
    }

    /** SI-prefix formatting for prefix-able units, engineering notation for everything else. */
    public static String formatWithUnit(double value, String unit) {
        if ((unit != null) && SI_PREFIX_UNITS.contains(unit)) {
            return formatSiPrefix(value, unit);
        }
        return formatEngineering(value, unit);
    }

    /** Fixed two decimal places, a space and the percent sign: 1.5 --> "1.50 %". */
    public static String formatPercent(double value) {
        if (Double.isNaN(value) || Double.isInfinite(value)) {
            return NO_VALUE;
        }
        return PERCENT_FORMAT.format(value) + " %";
    }
}
