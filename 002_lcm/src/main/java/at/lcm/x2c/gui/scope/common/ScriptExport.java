package at.lcm.x2c.gui.scope.common;

import at.lcm.x2c.scope.Scope;

/**
 * Script assembly helpers for exporting plot data.
 */
public final class ScriptExport {

    /** Values per script line. */
    /* package */ static final int VALUES_PER_LINE = 5;

    private ScriptExport() {
    }

    /** Appends an assignment command {@code name = [v1 v2 ...]}, breaking the line every few values. */
    public static void appendArray(StringBuilder script, Scope.ExportLanguage language, String name, double[] values) {
        script.append(name).append(" = [");
        for (int i = 0; i < values.length; i++) {
            // A line break is emitted before the first value and then before every fifth: values
            // 0, 5, 10 start new lines.
            if (i % VALUES_PER_LINE == 0) {
                script.append(language.getNextLine());
            }
            // Each value is followed by a space, including the last, before the closing bracket.
            script.append(String.valueOf(values[i])).append(' ');
        }
        script.append(']').append(language.getEndOfCommand());
    }

}
