package at.lcm.x2c.gui.scope.powerview;

import at.lcm.x2c.gui.scope.common.PlotTheme;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.Stroke;
import java.awt.geom.Arc2D;
import java.awt.geom.Line2D;
import java.awt.geom.Path2D;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.UIManager;

/**
 * The paintable vector view: draws a {@link PhasorGeometry} -- axes, trajectory
 * paths, angle arcs and arrows -- optionally over a faded frozen layer, and
 * degrades to a centred message when the geometry carries one.
 */
final class PhasorDiagram extends JComponent {

    private static final long serialVersionUID = 1L;

    static final int PREFERRED_SIZE = 280;
    static final int MARGIN = 24;

    static final double HEAD_LENGTH = 8.0;
    static final double HEAD_DEGREES = 25.0;
    static final float ARROW_WIDTH = 1.5f;
    static final float[] CURRENT_DASH = { 6, 4 };
    /** The dash of current arcs. */
    static final float[] ARC_DASH = { 3, 3 };
    static final float TRAJECTORY_ALPHA = 0.5f;
    static final double CURRENT_SCALE = 0.85;
    /** Gap between an arc and its label, and between a tip and its label. */
    static final int ARC_TEXT_OFFSET = 4;
    /** The frozen reference layer: an outline behind the live vectors. */
    static final float FROZEN_ALPHA = 0.35f;

    private PhasorGeometry geometry;
    private PhasorGeometry frozen;
    private Color[] voltageColors = new Color[3];
    private Color[] currentColors = new Color[3];

    PhasorDiagram() {
        setPreferredSize(new Dimension(PREFERRED_SIZE, PREFERRED_SIZE));
    }

    /** Show a geometry; the colour arrays give each phase its measurement's colour. */
    void show(PhasorGeometry shown, Color[] uColor, Color[] iColor) {
        show(shown, null, uColor, iColor);
    }

    /** Show a geometry over a frozen earlier one. */
    void show(PhasorGeometry shown, PhasorGeometry reference, Color[] uColor, Color[] iColor) {
        this.geometry = shown;
        this.frozen = reference;
        // The arrays are cloned, so later changes by the caller do not recolour the view; both
        // must hold three entries, indexed by phase.
        this.voltageColors = uColor.clone();
        this.currentColors = iColor.clone();
        repaint();
    }

    /** The geometry on display. */
    PhasorGeometry getGeometry() {
        return geometry;
    }

    PhasorGeometry getFrozenGeometry() {
        return frozen;
    }

    @Override
    protected void paintComponent(Graphics g) {
        super.paintComponent(g);
        if (geometry == null) {
            return;
        }
        Graphics2D g2 = (Graphics2D) g.create();
        try {
            g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            g2.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING,
                    RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
            Color text = textColor();
            double centreX = getWidth() / 2.0;
            double centreY = getHeight() / 2.0;
            // A frozen layer that carries a message is treated as absent, so only a computed
            // frozen geometry draws under the live one.
            boolean hasFrozen = frozen != null && frozen.message == null;
            // The radius never drops below 1 pixel. For example, a 280 by 200 view gives 200 / 2 -
            // 24 = 76.
            double radius = Math.max(1.0,
                    Math.min(getWidth(), getHeight()) / 2.0 - MARGIN);

            // The axes and their letters: a computed geometry's own, or the frozen
            // layer's under a message.
            if (geometry.message == null || hasFrozen) {
                g2.setColor(axisColor());
                g2.setStroke(new BasicStroke(1f));
                g2.draw(new Line2D.Double(centreX - radius, centreY, centreX + radius, centreY));
                g2.draw(new Line2D.Double(centreX, centreY - radius, centreX, centreY + radius));
                // Under a live message, the axis letters come from the frozen layer, which
                // hasFrozen guarantees is computed.
                PhasorGeometry named = geometry.message == null ? geometry : frozen;
                g2.setColor(axisTextColor());
                if (named.horizontalAxis != null) {
                    drawLabel(g2, named.horizontalAxis, centreX + radius + ARC_TEXT_OFFSET, centreY, 0);
                }
                if (named.verticalAxis != null) {
                    drawLabel(g2, named.verticalAxis, centreX, centreY - radius - ARC_TEXT_OFFSET, Math.PI / 2);
                }
            }

            // Both layers share one vector radius, so the same phasor draws at the same length in
            // each.
            double vectorRadius = vectorRadius(radius, g2.getFontMetrics(),
                    geometry, hasFrozen ? frozen : null);
            // The frozen layer draws first so the live shapes sit on top of it.
            if (hasFrozen) {
                paintPaths(g2, frozen, centreX, centreY, vectorRadius, FROZEN_ALPHA);
                paintArcs(g2, frozen, centreX, centreY, vectorRadius, null, FROZEN_ALPHA);
                paintArrows(g2, frozen, centreX, centreY, vectorRadius, null, FROZEN_ALPHA);
            }
            // The live geometry draws over it at full strength, or its message
            // stands in its place.
            if (geometry.message != null) {
                FontMetrics metrics = g2.getFontMetrics();
                int wrapWidth = Math.max(1, getWidth() - 2 * MARGIN);
                List<String> lines = wrap(geometry.message, metrics, wrapWidth);
                // This centres the block of lines vertically: with three lines, the first baseline
                // sits one line height above the centre line, plus half the ascent.
                double y = centreY + metrics.getAscent() / 2.0
                        - (lines.size() - 1) * metrics.getHeight() / 2.0;
                g2.setColor(text);
                for (String line : lines) {
                    g2.drawString(line, (float) (centreX - metrics.stringWidth(line) / 2.0),
                            (float) y);
                    y += metrics.getHeight();
                }
                // Returning here skips the live shapes; the frozen layer is already drawn beneath
                // the message.
                return;
            }
            paintPaths(g2, geometry, centreX, centreY, vectorRadius, 1f);
            paintArcs(g2, geometry, centreX, centreY, vectorRadius, text, 1f);
            paintArrows(g2, geometry, centreX, centreY, vectorRadius, text, 1f);
        } finally {
            g2.dispose();
        }
    }

    /**
     * The radius a unit-length vector draws at: the axis radius, shrunk by the
     * widest arrow label when a shown geometry has axis letters.
     */
    static double vectorRadius(double radius, FontMetrics metrics,
            PhasorGeometry geometry, PhasorGeometry reference) {
        // A value of -1 means no layer with axis letters, so the full radius is kept.
        int labelHalfChars = -1;
        for (PhasorGeometry shown : new PhasorGeometry[] { geometry, reference }) {
            if (shown == null || shown.horizontalAxis == null && shown.verticalAxis == null) {
                // No axis letters: no room needed.
                continue;
            }
            for (PhasorGeometry.Arrow arrow : shown.arrows) {
                // The full label width is reserved, not half of it, because drawLabel places the
                // whole text past the tip.
                labelHalfChars = Math.max(labelHalfChars, metrics.stringWidth(arrow.label));
            }
        }
        // For example, a 100-pixel radius with a 30-pixel-wide label gives 100 - 30 - 4 = 66,
        // floored at 1.
        return labelHalfChars < 0
                ? radius : Math.max(1.0, radius - labelHalfChars - ARC_TEXT_OFFSET);
    }

    /** The dq trajectory paths, behind everything else. */
    private void paintPaths(Graphics2D g2, PhasorGeometry shown, double cx, double cy,
            double vectorRadius, float alpha) {
        g2.setStroke(new BasicStroke(1f));
        for (PhasorGeometry.Path trajectory : shown.paths) {
            if (trajectory.xs.length == 0) {
                continue;
            }
            // Paths scale like their vectors: voltage to the full radius, current
            // at the current ratio.
            double scale = trajectory.voltage ? vectorRadius : vectorRadius * CURRENT_SCALE;
            Path2D.Double path = new Path2D.Double();
            // A gap in the points is a gap in the drawing.
            boolean drawing = false;
            for (int i = 0; i < trajectory.xs.length; i++) {
                if (Double.isNaN(trajectory.xs[i]) || Double.isNaN(trajectory.ys[i])) {
                    drawing = false;
                } else if (drawing) {
                    path.lineTo(cx + trajectory.xs[i] * scale, cy - trajectory.ys[i] * scale);
                } else {
                    path.moveTo(cx + trajectory.xs[i] * scale, cy - trajectory.ys[i] * scale);
                    drawing = true;
                }
            }
            // Paths always use phase 0's colour, since dq paths belong to no phase; the alpha is
            // the path fade times the layer fade.
            g2.setColor(colorOf(trajectory.voltage, 0, TRAJECTORY_ALPHA * alpha));
            g2.draw(path);
        }
    }

    /** Angle arcs about the origin, their labels just past the arc's middle. */
    private void paintArcs(Graphics2D g2, PhasorGeometry shown, double cx, double cy,
            double vectorRadius, Color text, float alpha) {
        Stroke solid = new BasicStroke(1f);
        Stroke dashed = new BasicStroke(1f, BasicStroke.CAP_BUTT, BasicStroke.JOIN_ROUND,
                10f, ARC_DASH, 0f);
        for (PhasorGeometry.Arc arc : shown.arcs) {
            double radius = arc.radius * vectorRadius;
            g2.setStroke(arc.voltage ? solid : dashed);
            // Phase -1 from the dq view maps to index 0 for colour.
            g2.setColor(colorOf(arc.voltage, Math.max(0, arc.phase), alpha));
            // Arc2D angles count counter-clockwise on screen, which matches the y-up geometry, so
            // no mirroring is needed.
            g2.draw(new Arc2D.Double(cx - radius, cy - radius, 2 * radius, 2 * radius,
                    arc.startDegrees, arc.extentDegrees, Arc2D.OPEN));
            // Without a text colour (the frozen layer) arcs carry no label.
            if (text == null) {
                continue;
            }
            double midAngle = Math.toRadians(arc.startDegrees + arc.extentDegrees / 2.0);
            double textRadius = radius + ARC_TEXT_OFFSET;
            g2.setColor(text);
            drawLabel(g2, arc.text, cx + Math.cos(midAngle) * textRadius,
                    cy - Math.sin(midAngle) * textRadius, midAngle);
        }
    }

    /** Unit-length directions scaled to the vector radius, current at a fixed ratio. */
    private void paintArrows(Graphics2D g2, PhasorGeometry shown, double cx, double cy,
            double vectorRadius, Color text, float alpha) {
        Stroke solid = new BasicStroke(ARROW_WIDTH, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND);
        Stroke dashed = new BasicStroke(ARROW_WIDTH, BasicStroke.CAP_BUTT, BasicStroke.JOIN_ROUND,
                10f, CURRENT_DASH, 0f);
        for (PhasorGeometry.Arrow arrow : shown.arrows) {
            double length = arrow.voltage ? vectorRadius : vectorRadius * CURRENT_SCALE;
            double tipX = cx + arrow.x * length;
            double tipY = cy - arrow.y * length;
            // Screen y grows down; the angle is therefore mirrored once.
            double angle = Math.atan2(arrow.y, arrow.x);
            g2.setColor(colorOf(arrow.voltage, Math.max(0, arrow.phase), alpha));
            g2.setStroke(arrow.voltage ? solid : dashed);
            g2.draw(new Line2D.Double(cx, cy, tipX, tipY));
            // The head is always solid, even on a dashed current arrow, so the dash pattern never
            // breaks the head.
            g2.setStroke(solid);
            for (double wing : new double[] { -1, 1 }) {
                // Adding π points the wings back along the shaft, spread ±25° about it.
                double headAngle = angle + Math.PI + wing * Math.toRadians(HEAD_DEGREES);
                g2.draw(new Line2D.Double(tipX, tipY,
                        tipX + Math.cos(headAngle) * HEAD_LENGTH,
                        tipY - Math.sin(headAngle) * HEAD_LENGTH));
            }
            // Without a text colour (the frozen layer) arrows carry no label.
            if (text == null) {
                continue;
            }
            g2.setColor(text);
            drawLabel(g2, arrow.label, tipX + Math.cos(angle) * ARC_TEXT_OFFSET,
                    tipY - Math.sin(angle) * ARC_TEXT_OFFSET, angle);
        }
    }

    /** Greedy word wrap to the given pixel width; keeps the message inside the view. */
    static List<String> wrap(String text, FontMetrics metrics, int width) {
        List<String> lines = new ArrayList<>();
        StringBuilder line = new StringBuilder();
        // A single word wider than the width still gets its own line and is never split. An empty
        // message yields one empty line.
        for (String word : text.split(" ")) {
            String candidate = line.length() == 0 ? word : line + " " + word;
            if (line.length() > 0 && metrics.stringWidth(candidate) > width) {
                lines.add(line.toString());
                line.setLength(0);
                line.append(word);
            } else {
                line.setLength(0);
                line.append(candidate);
            }
        }
        lines.add(line.toString());
        return lines;
    }

    /** Draw text so it ends beyond its anchor toward {@code direction}. */
    private void drawLabel(Graphics2D g2, String label, double anchorX, double anchorY,
            double direction) {
        FontMetrics metrics = g2.getFontMetrics();
        double cos = Math.cos(direction);
        double sin = Math.sin(direction);
        // Shift the baseline off the tip when pointing down, and the width against
        // pointing left -- whole text past the call-out, for every angle.
        double x = anchorX - (1 - cos) / 2 * metrics.stringWidth(label);
        double y = anchorY + (1 - sin) / 2 * metrics.getAscent();
        g2.drawString(label, (float) x, (float) y);
    }

    /** A phase's colour; a colour derived from the theme stands in when none is given. */
    private Color colorOf(boolean voltage, int phase, float alpha) {
        Color base = voltage ? voltageColors[phase] : currentColors[phase];
        if (base == null) {
            base = derivedColor();
        }
        // An alpha of 1 or more returns the base colour itself; otherwise the alpha replaces any
        // alpha the base had.
        return alpha >= 1f ? base
                : new Color(base.getRed(), base.getGreen(), base.getBlue(), Math.round(alpha * 255));
    }

    /** The label text colour, falling back to the theme's. */
    private static Color textColor() {
        // UIManager's Label.foreground takes precedence, so the text follows the look and feel
        // before the plot theme.
        Color foreground = UIManager.getColor("Label.foreground");
        return foreground != null ? foreground : PlotTheme.current().getTextColor();
    }

    /** The axis lines' theme colour. */
    static Color axisColor() {
        return PlotTheme.current().getPhasorAxisColor();
    }

    /** The axis letters' theme colour. */
    static Color axisTextColor() {
        return PlotTheme.current().getPhasorAxisTextColor();
    }

    static Color derivedColor() {
        return PlotTheme.current().getPhasorDerivedColor();
    }
}
