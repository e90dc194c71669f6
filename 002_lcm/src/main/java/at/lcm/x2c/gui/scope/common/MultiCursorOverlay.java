package at.lcm.x2c.gui.scope.common;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Line2D;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.jfree.chart.ChartPanel;
import org.jfree.chart.axis.ValueAxis;
import org.jfree.chart.panel.AbstractOverlay;
import org.jfree.chart.panel.Overlay;
import org.jfree.chart.plot.XYPlot;

/**
 * Fixed-abscissa readout overlaid on the chart's screen data area (see {@link ChartPanel#addOverlay}):
 * the cursor line plus one dot and label per reading, and an optional time label below the line.
 * Nothing is painted before the first {@link #setReadings} call.
 */
public class MultiCursorOverlay extends AbstractOverlay implements Overlay {
    private static final Stroke CURSOR_STROKE = new BasicStroke(1f);
    private static final double DOT_RADIUS = 3.5;       // dot marking each trace, px
    private static final Font LABEL_FONT = new Font(Font.SANS_SERIF, Font.BOLD, 11);
    private static final int LABEL_GAP = 10;             // gap between the cursor line and the labels, px
    private static final int LABEL_PADDING = 2;            // label text to backing, px
    /** Alpha of the reading labels' backing fill. */
    private static final int LABEL_BACKING_ALPHA = 210;
    /** Alpha of the time label's backing fill. */
    private static final int TIME_BACKING_ALPHA = 210;
    /**
     * The label line spacing, so de-collided labels do not overlap at this font size.
     */
    private static final int MIN_LABEL_SPACING = 14; // minimum separation between de-collided labels, px
    private static final int TIME_LABEL_OFFSET = 3;  // time label top edge below the data-area floor, px

    /** One trace's reading at the cursor: dot position, color and label text. */
    public static final class Reading {
        private final double x, y;
        private final Color color;
        private final String text;

        public Reading(double x, double y, Color color, String text) {
            this.x = x;
            this.y = y;
            this.color = color;
            this.text = text;
        }
    }

    private boolean visible;
    private double cursorX;
    private String timeText = "";
    private List<Reading> readings = Collections.emptyList();

    /** @param timeText drawn at the foot of the cursor line, empty to omit */
    public void setReadings(double cursorX, String timeText, List<Reading> readings) {
        visible = true;
        this.cursorX = cursorX;
        this.timeText = timeText == null ? "" : timeText;
        // Copied so the caller's list can change between paints without effect.
        this.readings = new ArrayList<Reading>(readings);
        fireOverlayChanged();
    }

    /** Hides both the cursor line and every label. Idempotent, skipping a redundant repaint. */
    public void clear() {
        // Clears nothing when already hidden, so repeated calls do not trigger a repaint.
        if (!visible) return;
        visible = false;
        readings = Collections.emptyList();
        timeText = "";
        fireOverlayChanged();
    }

    @Override
    public void paintOverlay(Graphics2D g2, ChartPanel chartPanel) {
        if (!visible || readings.isEmpty()) return;

        final XYPlot plot = chartPanel.getChart().getXYPlot();
        final Rectangle2D dataArea = chartPanel.getScreenDataArea();
        final ValueAxis domainAxis = plot.getDomainAxis();
        final ValueAxis rangeAxis = plot.getRangeAxis();
        if (dataArea == null || dataArea.isEmpty() || domainAxis == null || rangeAxis == null) return;

        final double cursorPx = domainAxis.valueToJava2D(cursorX, dataArea, plot.getDomainAxisEdge());
        // A cursor outside the visible time range draws nothing, not even its time label.
        if (cursorPx < dataArea.getMinX() || cursorPx > dataArea.getMaxX()) return;

        final Shape oldClip = g2.getClip();
        final Paint oldPaint = g2.getPaint();
        final Stroke oldStroke = g2.getStroke();
        final Font oldFont = g2.getFont();
        final Object oldAa = g2.getRenderingHint(RenderingHints.KEY_ANTIALIASING);
        try {
            // The cursor line and the readings stay inside the data area.
            g2.clip(dataArea);
            g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            g2.setFont(LABEL_FONT);
            final FontMetrics fm = g2.getFontMetrics(LABEL_FONT);

            paintCursorLine(g2, dataArea, cursorPx);
            paintReadings(g2, dataArea, cursorPx, fm, plot, rangeAxis);
            // The time label sits below the data area, so the clip is lifted first.
            g2.setClip(oldClip);
            paintTimeLabel(g2, dataArea, cursorPx, fm, chartPanel.getHeight());
        } finally {
            g2.setClip(oldClip);
            g2.setPaint(oldPaint);
            g2.setStroke(oldStroke);
            g2.setFont(oldFont);
            if (oldAa != null) g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, oldAa);
        }
    }

    private void paintCursorLine(Graphics2D g2, Rectangle2D dataArea, double cursorPx) {
        g2.setStroke(CURSOR_STROKE);
        g2.setPaint(PlotTheme.current().getReadoutCursorColor());
        g2.draw(new Line2D.Double(cursorPx, dataArea.getMinY(), cursorPx, dataArea.getMaxY()));
    }

    private void paintReadings(Graphics2D g2, Rectangle2D dataArea, double cursorPx, FontMetrics fm, XYPlot plot, ValueAxis rangeAxis) {
        List<Placement> placements = new ArrayList<Placement>(readings.size());
        int maxTextW = 0;
        for (Reading reading : readings) {
            // Each dot uses its own reading's x, which need not equal cursorX.
            double dotX = plot.getDomainAxis().valueToJava2D(reading.x, dataArea, plot.getDomainAxisEdge());
            double dotY = rangeAxis.valueToJava2D(reading.y, dataArea, plot.getRangeAxisEdge());
            placements.add(new Placement(reading, dotX, dotY, fm));
            maxTextW = Math.max(maxTextW, fm.stringWidth(reading.text));
        }

        // Put every label left of the cursor when the widest would run off the right edge.
        boolean textOnRight = cursorPx + LABEL_GAP + maxTextW + LABEL_PADDING <= dataArea.getMaxX();
        spreadPlacements(placements, dataArea, fm);

        for (Placement p : placements) {
            int labelW = fm.stringWidth(p.reading.text);
            double textX = textOnRight ? cursorPx + LABEL_GAP : cursorPx - LABEL_GAP - labelW;
            double dotLabelX = textOnRight ? textX : textX + labelW;

            g2.setStroke(CURSOR_STROKE);
            g2.setPaint(p.reading.color);
            // The connector ends at the label's visual middle, about half the ascent above the
            // baseline, with half the descent added back.
            g2.draw(new Line2D.Double(p.dotX, p.dotY, dotLabelX, p.textY - fm.getAscent() / 2.0 + fm.getDescent() / 2.0));
            g2.fill(new Ellipse2D.Double(p.dotX - DOT_RADIUS, p.dotY - DOT_RADIUS, 2 * DOT_RADIUS, 2 * DOT_RADIUS));

            paintLabel(g2, p.reading.text, textX, p.textY, fm, p.reading.color, LABEL_BACKING_ALPHA);
        }
    }

    /**
     * The cursor's time label, centered on the cursor line just below the data area, kept within
     * the data area's width and the panel's height.
     */
    private void paintTimeLabel(Graphics2D g2, Rectangle2D dataArea, double cursorPx, FontMetrics fm, int panelHeight) {
        if (timeText.length() == 0) return;
        int textW = fm.stringWidth(timeText);
        double minX = dataArea.getMinX() + LABEL_PADDING;
        double maxX = dataArea.getMaxX() - textW - LABEL_PADDING;
        double textX = Math.max(minX, Math.min(cursorPx - textW / 2.0, maxX));
        double belowPlot = dataArea.getMaxY() + TIME_LABEL_OFFSET + fm.getAscent();
        // Kept at least one descent and padding above the panel bottom, so it can overlap the data
        // area on a short panel.
        double textY = Math.min(belowPlot, panelHeight - fm.getDescent() - LABEL_PADDING);
        paintLabel(g2, timeText, textX, textY, fm, PlotTheme.current().getReadoutCursorColor(), TIME_BACKING_ALPHA);
    }

    /** Draws text at the given baseline on a translucent backing fill. */
    private static void paintLabel(Graphics2D g2, String text, double textX, double textY, FontMetrics fm, Color fg, int backingAlpha) {
        int textW = fm.stringWidth(text);
        final Color label_backing = PlotTheme.current().getLabelBacking();
        g2.setPaint(new Color(label_backing.getRed(), label_backing.getGreen(), label_backing.getBlue(), backingAlpha));
        g2.fill(new Rectangle2D.Double(textX - LABEL_PADDING, textY - fm.getAscent() - LABEL_PADDING, textW + 2.0 * LABEL_PADDING, fm.getAscent() + fm.getDescent() + 2.0 * LABEL_PADDING));
        g2.setPaint(fg);
        g2.drawString(text, (float) textX, (float) textY);
    }

    /** Sorts labels by height, pushes them apart top-down, then pulls them back inside bottom-up. */
    private static void spreadPlacements(List<Placement> placements, Rectangle2D dataArea, FontMetrics fm) {
        // Sorting by position keeps the labels in the order of their dots, so the connectors do
        // not cross.
        Collections.sort(placements, (a, b) -> Double.compare(a.textY, b.textY));
        final double topLimit = dataArea.getMinY() + fm.getAscent();
        final double bottomLimit = dataArea.getMaxY() - fm.getDescent();

        double previousTextY = Double.NEGATIVE_INFINITY;
        for (Placement p : placements) {
            // Top-down pass: each label goes no higher than the top limit and sits at least
            // MIN_LABEL_SPACING below the one above.
            p.textY = Math.max(Math.max(p.textY, topLimit), previousTextY + MIN_LABEL_SPACING);
            previousTextY = p.textY;
        }
        double nextTextY = Double.POSITIVE_INFINITY;
        for (int i = placements.size() - 1; i >= 0; i--) {
            Placement p = placements.get(i);
            // Bottom-up pass: labels pushed past the bottom come back inside, pushing the ones
            // above them up; when there is too little room the top ones can still end up above
            // topLimit, where the clip cuts them off.
            p.textY = Math.min(Math.min(p.textY, bottomLimit), nextTextY - MIN_LABEL_SPACING);
            nextTextY = p.textY;
        }
    }

    private static final class Placement {
        private final Reading reading;
        private final double dotX, dotY;
        private double textY;

        Placement(Reading reading, double dotX, double dotY, FontMetrics fm) {
            this.reading = reading;
            this.dotX = dotX;
            this.dotY = dotY;
            // Starts with the text centered on the dot: the baseline sits half the ascent, less
            // half the descent, below the dot.
            this.textY = dotY + (fm.getAscent() - fm.getDescent()) / 2.0;
        }
    }
}
