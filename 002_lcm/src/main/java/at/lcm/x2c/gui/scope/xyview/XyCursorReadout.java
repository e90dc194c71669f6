package at.lcm.x2c.gui.scope.xyview;

import at.lcm.x2c.gui.scope.common.CursorLegendBlock;
import at.lcm.x2c.gui.scope.common.ValueFormat;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Builds the text of the X-Y cursor readout.
 *
 * <p>The polar columns {@code r}, {@code φ} and {@code d} are only filled when
 * X and Y of a trace share a unit; otherwise they show a dash and carry a
 * tool-tip.</p>
 */
final class XyCursorReadout {

    /** Single cursor: t, X, Y. */
    static final List<String> SINGLE_HEADER =
        Collections.unmodifiableList(Arrays.asList("", "t", "X", "Y"));

    /**
     * Cursor pair: t, X and Y, then {@code r}, the distance from the reference
     * point, {@code φ}, the angle in degrees around the reference point measured
     * from the X axis, and {@code d}, the length of the delta vector.
     */
    static final List<String> AB_HEADER =
        Collections.unmodifiableList(Arrays.asList("", "t",
                                                   "X", "Y", "r", "\u03c6", "d"));

    /** Tool-tip of the polar cells when X and Y do not have the same unit. */
    static final String MIXED_UNITS_TOOL_TIP = "X and Y have different units";

    private static final String DELTA_ROW = "\u0394";
    private static final String DEGREE = "\u00b0";
    private static final String ANGLE_PATTERN = "0.00";

    /** Rounds the angle to two decimals. */
    private static final double ANGLE_ROUNDING = 100.0;

    private static final String NO_VALUE = "\u2014";

    /** Cells of an A/B row that follow the trace name: t, x, y, r, phi, d. */
    private static final int AB_CELLS = 6;

    private XyCursorReadout() {
        //everything is static
    }

    /** The time at the given index of the first trace with data, shown next to the sliders. */
    static String timeText(XyTraceData data, int index) {
        XyTraceData.Trace trace = firstWithData(data);
        // The time comes from the first trace with samples, with the index clamped to that trace,
        // so a short trace shows its last time.
        return (trace == null) ? NO_VALUE : time(trace.t[clamp(trace, index)]);
    }

    /**
     * One template for every row, so that the value columns do not move. The
     * longest unit is taken across X and Y of all traces.
     */
    static String cellTemplate(XyTraceData data) {
        String longestUnit = "";
        for(XyTraceData.Trace trace : data.getTraces()) {
            for(String unit : Arrays.asList(unit(trace.xUnit), unit(trace.yUnit))) {
                // Only a strictly longer unit replaces the current one, so among equal lengths the
                // first one found is kept.
                longestUnit = (unit.length() > longestUnit.length()) ? unit : longestUnit;
            }
        }
        return CursorLegendBlock.cellTemplate(longestUnit);
    }

    /** One row per trace, in list order: t, X and Y at the cursor. */
    static List<CursorLegendBlock.Row> singleRows(XyTraceData data, int index) {
        List<CursorLegendBlock.Row> rows = new ArrayList<>();
        for(XyTraceData.Trace trace : data.getTraces()) {
            List<String> cells;
            if(trace.size() == 0) {
                // Three dashes stand for t, X and Y of a trace without samples.
                cells = noValues(3);
            } else {
                int i = clamp(trace, index);
                cells = Arrays.asList(time(trace.t[i]),
                                      ValueFormat.formatWithUnit(trace.x[i], trace.xUnit),
                                      ValueFormat.formatWithUnit(trace.y[i], trace.yUnit));
            }
            rows.add(new CursorLegendBlock.Row(XyLabels.traceName(trace.index), trace.color, cells));
        }
        return rows;
    }

    /**
     * A, B and the delta, three rows per trace: the trace name followed by
     * {@code P1}, {@code P2} and {@code Δ}. Polar values are counted from the
     * origin.
     */
    static List<CursorLegendBlock.Row> abRows(XyTraceData data, int a, int b) {
        return abRows(data, a, b, 0.0, 0.0);
    }

    /** As {@link #abRows(XyTraceData, int, int)}, counted from the X-Y reference point. */
    static List<CursorLegendBlock.Row> abRows(XyTraceData data, int a, int b, double refX, double refY) {
        List<CursorLegendBlock.Row> rows = new ArrayList<>();
        for(XyTraceData.Trace trace : data.getTraces()) {
            addTraceRows(rows, trace, a, b, refX, refY);
        }
        return rows;
    }

    private static void addTraceRows(List<CursorLegendBlock.Row> rows, XyTraceData.Trace trace,
                                     int a, int b, double refX, double refY) {
        String name = XyLabels.traceName(trace.index) + " ";
        String nameA = name + XyCursorPane.Handle.A.getLabel();
        String nameB = name + XyCursorPane.Handle.B.getLabel();
        String nameDelta = name + DELTA_ROW;

        if(trace.size() == 0) {
            // The same list serves both the P1 and P2 rows; it is only read after this point.
            List<String> point = new ArrayList<>(noValues(AB_CELLS - 1));
            point.add(""); //d only applies to the delta row
            rows.add(new CursorLegendBlock.Row(nameA, trace.color, point));
            rows.add(new CursorLegendBlock.Row(nameB, trace.color, point));
            // The delta row has a dash in every cell, d included, while P1 and P2 leave d blank.
            rows.add(new CursorLegendBlock.Row(nameDelta, trace.color, noValues(AB_CELLS)));
            return;
        }

        String xUnit = unit(trace.xUnit);
        String yUnit = unit(trace.yUnit);
        // Polar values are only meaningful when X and Y share a unit; a missing unit on both sides
        // counts as equal.
        boolean polar = xUnit.equals(yUnit);
        String tip = polar ? null : MIXED_UNITS_TOOL_TIP;
        // One tip per cell after the name, matching AB_CELLS: the mixed-unit hint goes on r, φ and
        // d only.
        List<String> tips = Arrays.asList(null, null, null, tip, tip, tip);

        int iA = clamp(trace, a);
        int iB = clamp(trace, b);

        double xA = trace.x[iA];
        double xB = trace.x[iB];
        double yA = trace.y[iA];
        double yB = trace.y[iB];

        //polar values relative to the reference point
        double rA = Math.hypot(xA - refX, yA - refY);
        double rB = Math.hypot(xB - refX, yB - refY);
        double phiA = Math.toDegrees(Math.atan2(yA - refY, xA - refX));
        double phiB = Math.toDegrees(Math.atan2(yB - refY, xB - refX));

        rows.add(new CursorLegendBlock.Row(nameA, trace.color,
                                           cells(trace.t[iA], xA, yA, rA, phiA, Double.NaN, xUnit, yUnit, polar, false),
                                           null, tips));
        rows.add(new CursorLegendBlock.Row(nameB, trace.color,
                                           cells(trace.t[iB], xB, yB, rB, phiB, Double.NaN, xUnit, yUnit, polar, false),
                                           null, tips));
        rows.add(new CursorLegendBlock.Row(nameDelta, trace.color,
                                           cells(trace.t[iB] - trace.t[iA],
                                                 xB - xA, yB - yA,
                                                 rB - rA, wrapDegrees(phiB - phiA),
                                                 Math.hypot(xB - xA, yB - yA),
                                                 xUnit, yUnit, polar, true),
                                           null, tips));
    }

    private static List<String> cells(double t, double x, double y, double r, double phi, double d,
                                      String xUnit, String yUnit, boolean polar, boolean delta) {
        return Arrays.asList(time(t),
                             ValueFormat.formatWithUnit(x, xUnit),
                             ValueFormat.formatWithUnit(y, yUnit),
                             polar ? ValueFormat.formatWithUnit(r, xUnit) : NO_VALUE,
                             polar ? formatAngle(phi) : NO_VALUE,
                             delta ? (polar ? ValueFormat.formatWithUnit(d, xUnit) : NO_VALUE) : "");
    }

    /** Angle with exactly two decimals and a degree sign, or a dash when it is not finite. */
    static String formatAngle(double degrees) {
        if(Double.isNaN(degrees) || Double.isInfinite(degrees)) {
            return NO_VALUE;
        }
        double rounded = Math.round(degrees * ANGLE_ROUNDING) / ANGLE_ROUNDING + 0.0; //+0.0: no "-0.0°"
        // A new DecimalFormat on every call, since the class is not thread-safe.
        return new DecimalFormat(ANGLE_PATTERN).format(rounded) + DEGREE;
    }

    /** Wraps a difference of two angles into (-180; 180]. */
    static double wrapDegrees(double angle) {
        // Java's % keeps the sign of the dividend: 350 gives -10, -190 gives 170, and 540 leaves
        // 180, which stays as the interval includes +180.
        double wrapped = angle % 360.0;
        if(wrapped <= -180.0) {
            wrapped += 360.0;
        } else if(wrapped > 180.0) {
            wrapped -= 360.0;
        }
        return wrapped;
    }

    private static List<String> noValues(int count) {
        return Collections.nCopies(count, NO_VALUE);
    }

    /** The first trace that has samples, or null. */
    private static XyTraceData.Trace firstWithData(XyTraceData data) {
        for(XyTraceData.Trace trace : data.getTraces()) {
            if(trace.size() > 0) {
                return trace;
            }
        }
        return null;
    }

    /** Clamps the index to the samples of the trace. */
    private static int clamp(XyTraceData.Trace trace, int index) {
        // An empty trace would yield -1 here; the callers check for samples first.
        return Math.max(0, Math.min(index, trace.size() - 1));
    }

    private static String time(double time) {
        // Times are shown in milliseconds.
        return ValueFormat.formatTime(time) + " ms";
    }

    private static String unit(String unit) {
        return (unit == null) ? "" : unit;
    }
}
