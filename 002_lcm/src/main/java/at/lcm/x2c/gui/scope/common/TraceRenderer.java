package at.lcm.x2c.gui.scope.common;

import java.awt.Color;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.geom.Ellipse2D;
import java.util.List;

import org.jfree.chart.renderer.xy.XYItemRenderer;
import org.jfree.chart.renderer.xy.XYLineAndShapeRenderer;

/**
 * Line renderer for scope traces, plus helpers for dot shapes and faded renderers.
 */
public class TraceRenderer extends XYLineAndShapeRenderer {

    private static final long serialVersionUID = 1L;

    /** Fixed dot diameter. */
    /* package */ static final double DOT_SIZE = 3.0;

    /** Lines without shapes, with a common dot shape and stroke for all series. */
    public TraceRenderer() {
        // Lines on, shapes off by default; a shape set here is used only if shapes are turned on.
        super(true, false);
        // Auto-populated series shapes and strokes are disabled so every series uses the common
        // dot and stroke.
        setAutoPopulateSeriesShape(false);
        setDefaultShape(createDot());
        setAutoPopulateSeriesStroke(false);
        setDefaultStroke(PlotStyle.lineStroke(1.0f));
    }

    public void setLineWidth(int width) {
        setDefaultStroke(PlotStyle.lineStroke(width));
    }

    /** A circle of {@link #DOT_SIZE} centred on the origin. */
    public static Shape createDot() {
        return new Ellipse2D.Double(-DOT_SIZE / 2, -DOT_SIZE / 2, DOT_SIZE, DOT_SIZE);
    }

    /**
     * A renderer for faded traces: dots only when {@code dots} is set, lines only otherwise. Hidden
     * from the legend and without tooltips.
     *
     * @param colors   source colours, one per series, faded with {@code alpha}
     * @param stroke   the stroke for every series
     */
    public static XYLineAndShapeRenderer createFaded(boolean dots, List<Color> colors,
            float alpha, Stroke stroke) {
        // Lines and shapes are mutually exclusive here: dots mode draws only shapes, otherwise
        // only lines.
        XYLineAndShapeRenderer fadeRenderer = new XYLineAndShapeRenderer(!dots, dots);
        fadeRenderer.setAutoPopulateSeriesShape(false);
        fadeRenderer.setDefaultShape(createDot());
        for (int series = 0; series < colors.size(); series++) {
            // Paint and stroke are set per series index; series beyond the colour list get the
            // renderer's defaults.
            fadeRenderer.setSeriesPaint(series, PlotStyle.fade(colors.get(series), alpha));
            fadeRenderer.setSeriesStroke(series, stroke);
        }
        fadeRenderer.setDefaultSeriesVisibleInLegend(false);
        fadeRenderer.setDefaultToolTipGenerator(null);
        drawLinesAsPaths(fadeRenderer);
        return fadeRenderer;
    }

    /** Makes a line-and-shape renderer draw each series line as one path; other renderers are left alone. */
    public static void drawLinesAsPaths(XYItemRenderer renderer) {
        if (renderer instanceof XYLineAndShapeRenderer) {
            ((XYLineAndShapeRenderer) renderer).setDrawSeriesLineAsPath(true);
        }
    }

}
