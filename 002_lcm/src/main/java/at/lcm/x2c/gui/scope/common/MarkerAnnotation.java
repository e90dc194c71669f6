package at.lcm.x2c.gui.scope.common;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.Point;
import java.awt.RenderingHints;
import java.awt.Stroke;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Line2D;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.List;

import org.jfree.chart.annotations.AbstractXYAnnotation;
import org.jfree.chart.axis.ValueAxis;
import org.jfree.chart.plot.PlotRenderingInfo;
import org.jfree.chart.plot.XYPlot;

/**
 * A dot at a data point with a multi-line label that the user can drag; the label's painted bounds
 * are kept so the pointer can hit-test them between frames.
 */
public class MarkerAnnotation extends AbstractXYAnnotation {
    private static final double DOT_RADIUS = 3.5;
    private static final Font LABEL_FONT = new Font(Font.SANS_SERIF, Font.BOLD, 11);
    private static final Stroke CONNECTOR_STROKE = new BasicStroke(1f);
    private static final int LABEL_GAP = 10;     // gap between the dot and its label, px
    private static final int LABEL_PADDING = 3;  // text to backing, px
    private static final int LABEL_RISE = 6;     // dot to backing top for the default placement, px
    private static final int LABEL_BACKING_ALPHA = 225;

    private final double x, y;
    private final int channel;
    private final Color color;
    private final List<String> lines;
    /**
     * False until the first setLabelOffset or a copied placement; while false the label takes the
     * default placement beside the dot.
     */
    private boolean labelMoved;
    /**
     * Offsets of the label's top-left corner from the dot, in pixels, so a moved label follows its
     * dot when the axes change.
     */
    private double labelOffsetX, labelOffsetY;
    private Rectangle2D labelBounds;
    /** When off, painting leaves the last measured label bounds as they are. */
    private boolean trackLabelBounds = true;

    public MarkerAnnotation(double x, double y, int channel, Color color, List<String> lines) {
        this.x = x;
        this.y = y;
        this.channel = channel;
        this.color = color;
        // Copied so later changes to the caller's list do not alter the label text.
        this.lines = new ArrayList<String>(lines);
    }

    public double getX() {
        return x;
    }

    public double getY() {
        return y;
    }

    public int getChannel() {
        return channel;
    }

    /** In Java2D coordinates, valid only for the last painted frame; null until first painted. */
    public Rectangle2D getLabelBounds() {
        return labelBounds;
    }

    public void setLabelOffset(double offsetX, double offsetY) {
        labelMoved = true;
        labelOffsetX = offsetX;
        labelOffsetY = offsetY;
        fireAnnotationChanged();
    }

    /** Copies another marker's label placement and its last measured label bounds. */
    public void takeLabelPlacement(MarkerAnnotation from) {
        labelMoved = from.labelMoved;
        labelOffsetX = from.labelOffsetX;
        labelOffsetY = from.labelOffsetY;
        labelBounds = from.labelBounds;
    }

    /** When off, painting keeps the last measured label bounds instead of updating them. */
    public void setTrackLabelBounds(boolean track) {
        this.trackLabelBounds = track;
    }

    @Override
    public void draw(Graphics2D g2, XYPlot plot, Rectangle2D dataArea, ValueAxis domainAxis, ValueAxis rangeAxis, int rendererIndex, PlotRenderingInfo info) {
        // With no text or no data area there is nothing to place, and the label bounds keep their
        // last value.
        if (lines.isEmpty() || dataArea == null || dataArea.isEmpty()) return;

        double dotX = domainAxis.valueToJava2D(x, dataArea, plot.getDomainAxisEdge());
        double dotY = rangeAxis.valueToJava2D(y, dataArea, plot.getRangeAxisEdge());
        // An off-screen dot also drops its label bounds, so labelAt cannot pick a label that is no
        // longer painted.
        if (!dataArea.contains(dotX, dotY)) {
            if (trackLabelBounds) labelBounds = null;
            return;
        }

        Paint oldPaint = g2.getPaint();
        Stroke oldStroke = g2.getStroke();
        Font oldFont = g2.getFont();
        Object oldAa = g2.getRenderingHint(RenderingHints.KEY_ANTIALIASING);
        try {
            g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            g2.setFont(LABEL_FONT);
            FontMetrics fm = g2.getFontMetrics(LABEL_FONT);
            Rectangle2D bounds = layOutLabel(dataArea, fm, dotX, dotY);
            if (trackLabelBounds) labelBounds = bounds;

            // Connector from the dot to the label's nearest edge, then the dot on top.
            g2.setStroke(CONNECTOR_STROKE);
            g2.setPaint(color);
            // The connector goes to the label's bottom corner on the dot's side: left when the dot
            // is at or left of the label's center.
            double lineX = dotX <= bounds.getCenterX() ? bounds.getMinX() : bounds.getMaxX();
            g2.draw(new Line2D.Double(dotX, dotY, lineX, bounds.getMaxY()));
            g2.fill(new Ellipse2D.Double(dotX - DOT_RADIUS, dotY - DOT_RADIUS, 2 * DOT_RADIUS, 2 * DOT_RADIUS));

            paintLabel(g2, fm, bounds);
        } finally {
            g2.setPaint(oldPaint);
            g2.setStroke(oldStroke);
            g2.setFont(oldFont);
            // A null hint cannot be passed back to setRenderingHint, so antialiasing stays on in
            // that case.
            if (oldAa != null) g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, oldAa);
        }
    }

    private Rectangle2D layOutLabel(Rectangle2D dataArea, FontMetrics fm, double dotX, double dotY) {
        int textW = 0;
        for (String line : lines) textW = Math.max(textW, fm.stringWidth(line));
        // Example: a widest line of 60 px gives a width of 66 px with 3 px padding on each side.
        double width = textW + 2 * LABEL_PADDING;
        double height = lines.size() * fm.getHeight() + 2 * LABEL_PADDING;

        double originX, originY;
        if (labelMoved) {
            originX = dotX + labelOffsetX;
            originY = dotY + labelOffsetY;
        } else {
            // Above and right of the dot, flipped to the left when it would run off the right edge.
            originX = dotX + LABEL_GAP;
            // Example: dot at 500, gap 10, width 66 and right edge 560: 510 + 66 exceeds 560, so
            // the origin becomes 500 - 10 - 66 = 424.
            if (originX + width > dataArea.getMaxX()) originX = dotX - LABEL_GAP - width;
            originY = dotY - LABEL_RISE - height;
        }
        // Clamp last: whatever the offset, keep the whole label on-screen.
        originX = Math.max(dataArea.getMinX(), Math.min(originX, dataArea.getMaxX() - width));
        originY = Math.max(dataArea.getMinY(), Math.min(originY, dataArea.getMaxY() - height));
        return new Rectangle2D.Double(originX, originY, width, height);
    }

    /**
     * The theme color with a fixed alpha, read on every paint so a theme change takes effect on
     * the next frame.
     */
    Color labelBacking() {
        Color b = PlotTheme.current().getLabelBacking();
        return new Color(b.getRed(), b.getGreen(), b.getBlue(), LABEL_BACKING_ALPHA);
    }

    private void paintLabel(Graphics2D g2, FontMetrics fm, Rectangle2D bounds) {
        g2.setPaint(labelBacking());
        g2.fill(bounds);
        g2.setPaint(color);
        g2.setStroke(CONNECTOR_STROKE);
        g2.draw(bounds);

        // The first baseline sits one ascent below the padded top, and each later line is one font
        // height lower.
        double baseline = bounds.getMinY() + LABEL_PADDING + fm.getAscent();
        for (String line : lines) {
            g2.drawString(line, (float) (bounds.getMinX() + LABEL_PADDING), (float) baseline);
            baseline += fm.getHeight();
        }
    }

    /**
     * Identity, not structural: two markers on the same channel at the same x and y with
     * identical text stay distinct.
     */
    @Override
    public boolean equals(Object obj) {
        return this == obj;
    }

    @Override
    public int hashCode() {
        return System.identityHashCode(this);
    }

    /**
     * Picks the marker whose dot is nearest the pointer, within {@code maxPx} pixels; null if
     * none is that close.
     */
    public static MarkerAnnotation dotAt(List<MarkerAnnotation> shown, Point pick, XYPlot plot, Rectangle2D dataArea) {
        ValueAxis domainAxis = plot.getDomainAxis();
        ValueAxis rangeAxis = plot.getRangeAxis();
        if (dataArea == null || domainAxis == null || rangeAxis == null) return null;

        final double maxPx = 10.0;
        MarkerAnnotation best = null;
        // Starting at maxPx and comparing with <= means a dot exactly 10 px away still counts, and
        // on a tie the later marker in the list wins.
        double bestDist = maxPx;
        for (MarkerAnnotation marker : shown) {
            double dotX = domainAxis.valueToJava2D(marker.getX(), dataArea, plot.getDomainAxisEdge());
            double dotY = rangeAxis.valueToJava2D(marker.getY(), dataArea, plot.getRangeAxisEdge());
            double dist = pick.distance(dotX, dotY);
            if (dist <= bestDist) {
                bestDist = dist;
                best = marker;
            }
        }
        return best;
    }

    /**
     * Picks the marker whose label was last painted under the pointer, searching the last
     * drawn first.
     */
    public static MarkerAnnotation labelAt(List<MarkerAnnotation> shown, Point pick) {
        if (pick == null) return null;
        // Searched from the end because later markers paint over earlier ones, so the topmost
        // label under the pointer wins.
        for (int i = shown.size() - 1; i >= 0; i--) {
            Rectangle2D bounds = shown.get(i).getLabelBounds();
            if (bounds != null && bounds.contains(pick)) return shown.get(i);
        }
        return null;
    }
}
