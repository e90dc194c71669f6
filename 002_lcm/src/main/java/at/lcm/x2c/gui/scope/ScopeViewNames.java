package at.lcm.x2c.gui.scope;

import java.util.List;

/**
 * Naming of the scope views: a view with no custom name is called by a
 * prefix followed by the first free number.
 */
final class ScopeViewNames {

    static final String PLOT_PREFIX = "Time ";
    static final String XY_PREFIX = "XY ";
    static final String FFT_PREFIX = "FFT ";
    static final String POWER_PREFIX = "Power ";

    private ScopeViewNames() {
    }

    /** First free "Time n" for a new, unnamed plot. */
    static String nextFreeName(List<String> taken) {
        return nextFreeName(taken, PLOT_PREFIX);
    }

    /** First free "&lt;prefix&gt;n" among the given names. */
    static String nextFreeName(List<String> taken, String prefix) {
        // Counts up from 1 to the first unused name. For example, with "Time 1" and "Time 3"
        // taken, the result is "Time 2". The match is exact and case-sensitive.
        int number = 1;
        while (taken.contains(prefix + number)) {
            number++;
        }
        return prefix + number;
    }

    /** Trims the user's input, an empty name resets to "no custom name". */
    static String normalize(String name) {
        // null passes through unchanged, like a blank name.
        if (name == null) {
            return null;
        }
        String trimmed = name.trim();
        return trimmed.length() == 0 ? null : trimmed;
    }
}
