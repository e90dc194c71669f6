package at.lcm.x2c.gui.scope.powerview.calc;

import java.util.Locale;

/**
 * The unit of a channel that measures an angle.
 *
 * <p>This is the single place where that unit is turned into radians. The phase math itself works
 * in radians.
 */
public enum AngleScale {

    /** Radians — the input is taken to be radians. */
    RADIANS,

    /** Degrees. */
    DEGREES,

    /**
     * Per unit of pi — 1.0 stands for 180 degrees. No declared unit is ever mapped to this scale;
     * it applies only to fixed-point channels whose unit is not recognized.
     */
    PER_UNIT_PI;

    /**
     * The scale of {@code unitText} — the only place where a declared unit string is read.
     *
     * @param unitText   the declared unit, may be {@code null}
     * @param fixedPoint whether the channel carries fixed-point values
     */
    public static AngleScale of(String unitText, boolean fixedPoint) {
        // Locale.ROOT keeps the lowercasing independent of the user's locale; a null or blank unit
        // becomes the empty string and falls through to the default.
        final String normalized = unitText == null ? "" : unitText.trim().toLowerCase(Locale.ROOT);
        if (normalized.equals("rad")) {
            return RADIANS;
        }
        // Only these exact spellings, after trimming and lowercasing, count as degrees; "Deg "
        // matches, "degs" does not.
        if (normalized.equals("°") || normalized.equals("deg")
                || normalized.equals("degree") || normalized.equals("degrees")) {
            return DEGREES;
        }
        // Unit missing or not recognized: fixed-point channels are taken to be in units of pi.
        return fixedPoint ? PER_UNIT_PI : RADIANS;
    }

    /** {@code theta} expressed in radians. */
    public double toRadians(double theta) {
        return switch (this) {
            case DEGREES -> Math.toRadians(theta);
            // One per-unit value equals pi radians, so 0.5 becomes about 1.5708.
            case PER_UNIT_PI -> theta * Math.PI;
            default -> theta;
        };
    }

}
