package at.lcm.x2c.gui.scope.plotview;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.Point;
import java.awt.Stroke;
import java.awt.geom.Rectangle2D;

import org.jfree.chart.axis.ValueAxis;
import org.jfree.chart.plot.ValueMarker;
import org.jfree.chart.plot.XYPlot;
import org.jfree.chart.ui.Layer;
import org.jfree.chart.ui.RectangleAnchor;
import org.jfree.chart.ui.RectangleInsets;
import org.jfree.chart.ui.TextAnchor;

/**
 * The four cursor handles of a plot: two vertical (domain) markers, V1 and V2, and two horizontal
 * (range) markers, H1 and H2.
 *
 * The vertical pair and the horizontal pair are switched on and off independently. Each marker
 * draws in the same dashed translucent black and carries its tag ({@code V1} / {@code V2} /
 * {@code H1} / {@code H2}) as a label: vertical labels anchor at the top of the line, horizontal
 * labels at its left end, both shifted by {@link #LABEL_OFFSET}.
 *
 * Whenever a pair is switched on, its values are seeded from the current axis range at fractions
 * 1/3 and 2/3, so the two markers of a pair land at distinct positions instead of stacking.
 * Markers are added to the plot at {@link Layer#FOREGROUND} while active and removed again when
 * switched off.
 */
class PlotCursors {
    /** The four individually-selectable cursor handles, each bound to one axis (and so to one
     *  direction of movement). */
    enum Handle {
        /** Vertical cursors (x-axis). */
        V1(true, "V1"),
        V2(true, "V2"),
        /** Horizontal cursors (y-axis). */
        H1(false, "H1"),
        H2(false, "H2");

        private final boolean vertical;
        private final String label;

        Handle(boolean vertical, String label) {
            this.vertical = vertical;
            this.label = label;
        }

        boolean isVertical() {
            return vertical;
        }

        String getLabel() {
            return label;
        }
    }

    /** Dashed-line color shared by all four cursors. */
    private static final Color CURSOR_COLOR = new Color(0, 0, 0, 180);

    /** Dashed stroke used for all four cursor lines. */
    private static final Stroke CURSOR_STROKE = new BasicStroke(1.0f,
            BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER,
            1.0f, new float[] {6.0f, 4.0f}, 0.0f);

    /** Bold font so each tag label reads at a glance. */
    private static final Font LABEL_FONT = new Font(Font.SANS_SERIF, Font.BOLD, 10);

    /** Label offset shared by all four cursor labels. */
    private static final RectangleInsets LABEL_OFFSET = new RectangleInsets(4, 4, 4, 4);

    /** Seed position for the first cursor of a pair, as a fraction of the axis range. */
    private static final double SEED_FIRST = 1.0 / 3.0;

    /** Seed position for the second cursor of a pair; see {@link #SEED_FIRST}. */
    private static final double SEED_SECOND = 2.0 / 3.0;

    private final XYPlot plot;

    /** One marker per {@link Handle}, indexed by {@link Enum#ordinal()}. Created up front so
     *  each has its tag + styling from the start. */
    private final ValueMarker[] markers = new ValueMarker[Handle.values().length];

    private boolean verticalActive;
    private boolean horizontalActive;

    PlotCursors(XYPlot plot) {
        this.plot = plot;
        for (Handle handle : Handle.values()) {
            // The initial value 0 is only a placeholder; every activation overwrites it before the
            // marker is added to the plot.
            ValueMarker marker = new ValueMarker(0d);
            marker.setPaint(CURSOR_COLOR);
            marker.setStroke(CURSOR_STROKE);
            marker.setLabel(handle.getLabel());
            marker.setLabelFont(LABEL_FONT);
            marker.setLabelPaint(CURSOR_COLOR);
            marker.setLabelOffset(LABEL_OFFSET);
            // Vertical labels anchor at the top of the line, growing right and down; horizontal
            // labels anchor at the left end, growing right and up.
            if (handle.isVertical()) {
                marker.setLabelAnchor(RectangleAnchor.TOP);
                marker.setLabelTextAnchor(TextAnchor.TOP_LEFT);
            }
            else {
                marker.setLabelAnchor(RectangleAnchor.LEFT);
                marker.setLabelTextAnchor(TextAnchor.BOTTOM_LEFT);
            }
            // Stored by ordinal, so the array slot of each handle follows the enum's declaration
            // order.
            markers[handle.ordinal()] = marker;
        }
    }

    /**
     * The starting value for one cursor of a pair: the point at {@code first ?
     * SEED_FIRST : SEED_SECOND} of the axis {@code [lower, upper]}.
     */
    static double seedValue(double lower, double upper, boolean first) {
        double fraction = first ? SEED_FIRST : SEED_SECOND;
        // Pure linear interpolation with no clamping: reversed bounds give values in the same
        // reversed order, and equal bounds put both cursors on the same value.
        return lower + (upper - lower) * fraction;
    }

    // --- Activation -------------------------------------------------------------------------

    void setVerticalActive(boolean active) {
        // Switching a pair to the state it already has returns early, so an already-active pair is
        // never re-seeded (user-placed cursors keep their values) and its markers are never added
        // to the plot a second time.
        if (verticalActive == active) {
            return;
        }
        verticalActive = active;
        if (active) {
            // Seeding reads the domain axis bounds at the moment of activation; for bounds 0 and
            // 90 the cursors start at 30 and 60.
            ValueAxis axis = plot.getDomainAxis();
            setValue(Handle.V1, seedValue(axis.getLowerBound(), axis.getUpperBound(), true));
            setValue(Handle.V2, seedValue(axis.getLowerBound(), axis.getUpperBound(), false));
            // Values are set before the markers are added, so the first paint already shows them
            // at their seeded positions rather than at the constructor's 0.
            plot.addDomainMarker(marker(Handle.V1), Layer.FOREGROUND);
            plot.addDomainMarker(marker(Handle.V2), Layer.FOREGROUND);
        }
        else {
            // Removal uses the same layer the markers were added to; a different layer would leave
            // them drawn.
            plot.removeDomainMarker(marker(Handle.V1), Layer.FOREGROUND);
            plot.removeDomainMarker(marker(Handle.V2), Layer.FOREGROUND);
        }
    }

    boolean isVerticalActive() {
        return verticalActive;
    }

    void setHorizontalActive(boolean active) {
        if (horizontalActive == active) {
            return;
        }
        horizontalActive = active;
        if (active) {
            // Same seeding as the vertical pair, but from the range axis; for bounds -1 and 2 the
            // cursors start at 0 and 1.
            ValueAxis axis = plot.getRangeAxis();
            setValue(Handle.H1, seedValue(axis.getLowerBound(), axis.getUpperBound(), true));
            setValue(Handle.H2, seedValue(axis.getLowerBound(), axis.getUpperBound(), false));
            plot.addRangeMarker(marker(Handle.H1), Layer.FOREGROUND);
            plot.addRangeMarker(marker(Handle.H2), Layer.FOREGROUND);
        }
        else {
            plot.removeRangeMarker(marker(Handle.H1), Layer.FOREGROUND);
            plot.removeRangeMarker(marker(Handle.H2), Layer.FOREGROUND);
        }
    }

    boolean isHorizontalActive() {
        return horizontalActive;
    }

    /** Whether the given cursor is currently enabled; each handle follows its axis's flag. */
    boolean isActive(Handle handle) {
        return handle.isVertical() ? verticalActive : horizontalActive;
    }

    // --- Geometry readback (single source of truth: the marker values) ---------------------

    double getValue(Handle handle) {
        return marker(handle).getValue();
    }

    void setValue(Handle handle, double value) {
        marker(handle).setValue(value);
    }

    /**
     * The pixel position of the handle's line: x for a vertical cursor (domain axis), y for a
     * horizontal one (range axis). Both come from the marker value, so it tracks live axis moves.
     */
    double getPixel(Handle handle, Rectangle2D dataArea) {
        // The pixel is recomputed from the marker value and the current axis on every call, so it
        // follows zooms and pans without any cached state.
        if (handle.isVertical()) {
            return plot.getDomainAxis().valueToJava2D(getValue(handle), dataArea,
                    plot.getDomainAxisEdge());
        }
        return plot.getRangeAxis().valueToJava2D(getValue(handle), dataArea, plot.getRangeAxisEdge());
    }

    /** The plot value at a point along the handle's axis (x for vertical, y for horizontal). */
    double valueAt(Handle handle, Point point, Rectangle2D dataArea) {
        if (handle.isVertical()) {
            return plot.getDomainAxis().java2DToValue(point.getX(), dataArea, plot.getDomainAxisEdge());
        }
        return plot.getRangeAxis().java2DToValue(point.getY(), dataArea, plot.getRangeAxisEdge());
    }

    /**
     * The first active cursor whose line lies within {@code tolerance} pixels of the given point,
     * or null. Vertical cursors are compared by x, horizontal cursors by y; inactive handles are
     * skipped.
     */
    Handle cursorAt(Point point, Rectangle2D dataArea, double tolerance) {
        if (point == null || dataArea == null || dataArea.isEmpty()) {
            return null;
        }
        // Handles are tested in declaration order V1, V2, H1, H2, so when two active cursors are
        // both within tolerance the earlier one wins.
        for (Handle handle : Handle.values()) {
            if (!isActive(handle)) {
                continue; // disabled cursors never participate
            }
            double pixel = getPixel(handle, dataArea);
            double distance = handle.isVertical()
                    ? Math.abs(pixel - point.getX())
                    : Math.abs(pixel - point.getY());
            // The bound is inclusive: a point exactly tolerance pixels away still hits the cursor.
            if (distance <= tolerance) {
                return handle;
            }
        }
        return null;
    }

    /**
     * Re-add the vertical cursor markers to the plot's foreground domain markers. A no-op when
     * the vertical cursors are not active.
     */
    void reinstallDomainMarkers() {
        // Adds the vertical markers again without removing them first, so callers must only use
        // this after the plot's domain markers have been cleared.
        if (!verticalActive) {
            return;
        }
        plot.addDomainMarker(marker(Handle.V1), Layer.FOREGROUND);
        plot.addDomainMarker(marker(Handle.V2), Layer.FOREGROUND);
    }

    private ValueMarker marker(Handle handle) {
        return markers[handle.ordinal()];
    }
}
