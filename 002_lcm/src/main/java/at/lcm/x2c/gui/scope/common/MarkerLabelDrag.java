package at.lcm.x2c.gui.scope.common;

import java.awt.Point;
import java.awt.geom.Rectangle2D;

import org.jfree.chart.axis.ValueAxis;
import org.jfree.chart.plot.XYPlot;

/**
 * Drags a marker label, capturing where the label sat when the drag started so it moves with
 * the pointer instead of jumping to it.
 */
public final class MarkerLabelDrag {
    private Point startPoint;
    private double startOffsetX, startOffsetY;

    /** @return whether a label grab was started, i.e. the label has been placed */
    public boolean start(MarkerAnnotation marker, Point point, XYPlot plot, Rectangle2D dataArea) {
        ValueAxis domainAxis = plot.getDomainAxis();
        ValueAxis rangeAxis = plot.getRangeAxis();
        Rectangle2D labelBounds = marker.getLabelBounds();
        if (dataArea == null || domainAxis == null || rangeAxis == null || labelBounds == null) return false;

        double dotX = domainAxis.valueToJava2D(marker.getX(), dataArea, plot.getDomainAxisEdge());
        double dotY = rangeAxis.valueToJava2D(marker.getY(), dataArea, plot.getRangeAxisEdge());
        // The offset is taken from the painted, clamped bounds rather than the stored offset, so a
        // label held at an edge does not jump when the drag starts.
        startOffsetX = labelBounds.getMinX() - dotX;
        startOffsetY = labelBounds.getMinY() - dotY;
        startPoint = point;
        return true;
    }

    /** @return whether the drag moved the label */
    public boolean move(MarkerAnnotation marker, Point point) {
        // Without a start the call does nothing, so move must follow a successful start.
        if (marker == null || startPoint == null) return false;
        // Example: a start offset of (10, -40) and a pointer moved by (+5, +8) gives the offset
        // (15, -32).
        marker.setLabelOffset(
                startOffsetX + (point.getX() - startPoint.getX()),
                startOffsetY + (point.getY() - startPoint.getY()));
        return true;
    }

    public void stop() {
        startPoint = null;
    }
}
