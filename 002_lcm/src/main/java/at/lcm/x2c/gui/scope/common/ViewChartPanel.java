package at.lcm.x2c.gui.scope.common;

import java.awt.geom.Rectangle2D;

import org.jfree.chart.ChartPanel;
import org.jfree.chart.JFreeChart;

/**
 * Chart panel that reports zooming to a listener and hands restoring the auto-bounds over to it.
 */
public class ViewChartPanel extends ChartPanel {

    private static final long serialVersionUID = 1L;

    /** Notifications about the panel's zoom state. */
    public interface ZoomListener {

        /** The plot was zoomed. */
        void zoomed();

        /** Restoring the auto-bounds was requested. */
        void autoRestored();

    }

    private final ZoomListener listener;

    public ViewChartPanel(JFreeChart chart, ZoomListener listener) {
        super(chart);
        this.listener = listener;
        // Draw at the panel's actual size at any size, never scaled.
        setMinimumDrawWidth(0);
        setMinimumDrawHeight(0);
        setMaximumDrawWidth(Integer.MAX_VALUE);
        setMaximumDrawHeight(Integer.MAX_VALUE);
    }

    @Override
    public void zoom(Rectangle2D selection) {
        // The listener is notified only after the superclass has applied the zoom, so it sees the
        // new axis ranges.
        super.zoom(selection);
        listener.zoomed();
    }

    @Override
    public void zoomInBoth(double x, double y) {
        super.zoomInBoth(x, y);
        listener.zoomed();
    }

    @Override
    public void zoomOutBoth(double x, double y) {
        super.zoomOutBoth(x, y);
        listener.zoomed();
    }

    @Override
    public void zoomInDomain(double x, double y) {
        super.zoomInDomain(x, y);
        listener.zoomed();
    }

    @Override
    public void zoomOutDomain(double x, double y) {
        super.zoomOutDomain(x, y);
        listener.zoomed();
    }

    @Override
    public void zoomInRange(double x, double y) {
        super.zoomInRange(x, y);
        listener.zoomed();
    }

    @Override
    public void zoomOutRange(double x, double y) {
        super.zoomOutRange(x, y);
        listener.zoomed();
    }

    // Restoring the auto-bounds is left entirely to the listener.

    public void restoreAutoBounds() {
        // The superclass is not called; the listener alone decides how to reset bounds.
        listener.autoRestored();
    }

    public void restoreAutoDomainBounds() {
        listener.autoRestored();
    }

    public void restoreAutoRangeBounds() {
        listener.autoRestored();
    }

}
