package at.lcm.x2c.gui.scope.common;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.List;

import javax.imageio.ImageIO;
import javax.swing.JComponent;

import org.jfree.chart.JFreeChart;

/**
 * Helpers for rendering scope charts and panels into raster images.
 */
public final class ChartImage {

    /** Smallest chart image dimension. */
    static final int MIN_SIZE = 100;

    private ChartImage() {
    }

    /**
     * Size for printing and images of the given chart panel: the current displayed size, but
     * never less than {@link #MIN_SIZE}.
     */
    public static Dimension chartSize(final JComponent chartPanel) {
        // Collapsed or not yet laid out panels still produce a 100 x 100 or larger image.
        return new Dimension(Math.max(chartPanel.getWidth(), MIN_SIZE),
                Math.max(chartPanel.getHeight(), MIN_SIZE));
    }

    /**
     * @return whether the pane is visible and has a non-empty size, ie. it can be painted
     *         into an image
     */
    public static boolean isShown(final JComponent pane) {
        return (pane != null) && pane.isVisible() && (pane.getWidth() > 0)
                && (pane.getHeight() > 0);
    }

    /**
     * Creates an image of the given size filled with the background color.
     */
    public static BufferedImage create(final int width, final int height,
            final Color background) {
        // TYPE_INT_RGB has no alpha, hence the explicit background fill.
        final BufferedImage image = new BufferedImage(width, height,
                BufferedImage.TYPE_INT_RGB);
        final Graphics2D g2 = image.createGraphics();
        try {
            g2.setColor(background);
            g2.fillRect(0, 0, width, height);
        } finally {
            g2.dispose();
        }
        return image;
    }

    /**
     * Draws the chart to the given bounds.
     *
     * <p>Marker label bounds are <b>not</b> tracked during this rendering; tracking is
     * switched on again afterwards.</p>
     */
    public static void drawChart(final Graphics2D g2, final JFreeChart chart,
            final Dimension size, final List<MarkerAnnotation> markers) {
        // Label bounds from an offscreen render would not match the on-screen chart, so tracking
        // is off while drawing.
        for (final MarkerAnnotation marker : markers) {
            marker.setTrackLabelBounds(false);
        }
        try {
            chart.draw(g2,
                    new Rectangle2D.Double(0, 0, size.width, size.height),
                    null, null);
        } finally {
            // Tracking is switched back on even if drawing fails, and set to true, not to any
            // earlier state.
            for (final MarkerAnnotation marker : markers) {
                marker.setTrackLabelBounds(true);
            }
        }
    }

    /**
     * Prints the pane at the given position onto the passed graphics context.
     */
    public static void printPane(final Graphics2D g2, final JComponent pane,
            final int x, final int y) {
        // The child context clips and translates the pane so its own origin lands at (x, y).
        final Graphics2D paneGraphics = (Graphics2D) g2.create(x, y,
                pane.getWidth(), pane.getHeight());
        try {
            pane.printAll(paneGraphics);
        } finally {
            paneGraphics.dispose();
        }
    }

    /**
     * Writes the image to the file with the given image file format name.
     */
    public static void write(final BufferedImage image, final File file,
            final String format) throws IOException {
        // ImageIO.write returns false when no writer exists for the format; that becomes an
        // exception instead of a silently missing file.
        if (!ImageIO.write(image, format, file)) {
            throw new IOException(
                    "No image writer available for format '" + format + "'");
        }
    }
}
