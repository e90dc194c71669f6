/*
 * Builds text for XY axis labels and trace legends. axisLabel uses the first text only when every
 * name equals the first name; for an empty or mixed list it returns the neutral label. Trace names
 * are one-based, so index 0 yields "T1" and its legend reads "T1: x → y".
 */
package at.lcm.x2c.gui.scope.xyview;

import java.util.List;

public final class XyLabels {

    public static final String ARROW = " → ";

    private XyLabels() {
    }

    public static String axisLabel(List<String> names, List<String> texts, String neutralLabel) {
        if (names.isEmpty()) {
            return neutralLabel;
        }
        for (String name : names) {
            if (!name.equals(names.get(0))) {
                return neutralLabel;
            }
        }
        return texts.get(0);
    }

    public static String traceName(int traceIndex) {
        return "T" + (traceIndex + 1);
    }

    public static String legendText(int traceIndex, String xShortText, String yShortText) {
        return traceName(traceIndex) + ": " + xShortText + ARROW + yShortText;
    }
}
