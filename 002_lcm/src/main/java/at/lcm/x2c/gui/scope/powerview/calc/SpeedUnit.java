package at.lcm.x2c.gui.scope.powerview.calc;

import java.util.Locale;

/**
 * Unit of a speed channel, configured by its unit text. Anything other than
 * {@code rad/s} and {@code Hz} is treated as {@code rpm}.
 */
public enum SpeedUnit {
    RPM, RAD_PER_S, HZ;

    /** Maps a channel unit such as {@code "rad/s"}, {@code "Hz"} or {@code "rpm"}
     *  (case-insensitive) to a unit; anything unrecognized is treated as {@code rpm}. */
    public static SpeedUnit fromUnitText(String unitText) {
        // Null is treated like unrecognized text and yields rpm.
        String u = unitText == null ? "" : unitText.trim().toLowerCase(Locale.ROOT);
        if (u.equals("rad/s")) return RAD_PER_S;
        if (u.equals("hz")) return HZ;
        return RPM;
    }

    /** Converts a value of this unit to rad/s. */
    public double toRadPerSecond(double value) {
        switch (this) {
            case RAD_PER_S: return value;
            case HZ: return value * 2.0 * Math.PI;
            // rpm to rad/s: 60 rpm is one turn per second, i.e. 2π rad/s.
            default: return value * 2.0 * Math.PI / 60.0;
        }
    }

    /** Converts a rad/s value to this unit (the inverse of {@link #toRadPerSecond}). */
    public double fromRadPerSecond(double radPerSecond) {
        switch (this) {
            case RAD_PER_S: return radPerSecond;
            case HZ: return radPerSecond / (2.0 * Math.PI);
            // e.g. 2π rad/s gives 60 rpm.
            default: return radPerSecond * 60.0 / (2.0 * Math.PI);
        }
    }

    /** The unit label ({@code rpm}, {@code rad/s}, {@code Hz}). */
    public String getText() {
        switch (this) {
            case RAD_PER_S: return "rad/s";
            case HZ: return "Hz";
            default: return "rpm";
        }
    }
}
