/*
 * Draws the polar cursor overlay of an XY chart from the state held in an XyPolarCursors instance.
 * The angle group is drawn as two dashed rays from the centre, the radius group as two dashed
 * ellipses, and a solid cross marks the centre, each with its handle label. draw() builds a Mapper
 * from the plot's axes so the static ray helpers of XyPolarCursors use the same data-to-screen
 * conversion, and it clips all drawing to the data area. visibleArcs splits each ellipse at the
 * data-area edges so that only the parts inside are stroked.
 */
package at.lcm.x2c.gui.scope.xyview;

import at.lcm.x2c.gui.scope.common.PlotTheme;

import java.awt.BasicStroke;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.geom.Arc2D;
import java.awt.geom.Line2D;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.jfree.chart.annotations.AbstractXYAnnotation;
import org.jfree.chart.axis.ValueAxis;
import org.jfree.chart.plot.PlotRenderingInfo;
import org.jfree.chart.plot.XYPlot;

final class XyPolarAnnotation extends AbstractXYAnnotation {

    private static final long serialVersionUID = 1L;

    /**
     * A dashed pattern of 6-pixel dashes and 4-pixel gaps, shared by rays and circles.
     */
    private static final Stroke LINE_STROKE = new BasicStroke(1f, BasicStroke.CAP_BUTT,
            BasicStroke.JOIN_MITER, 1f, new float[] { 6, 4 }, 0f);
    private static final Stroke CENTRE_STROKE = new BasicStroke(1.5f);
    private static final Font LABEL_FONT = new Font("SansSerif", Font.BOLD, 10);

    /**
     * Pixel distances for label placement: LABEL_OFFSET nudges a label right and up from its
     * anchor, and LABEL_INSET pulls a ray label back from the point where the ray leaves the data
     * area.
     */
    static final double LABEL_OFFSET = 4;
    static final double LABEL_INSET = 16;

    /**
     * Live cursor state, read on every repaint and excluded from serialization.
     */
    private final transient XyPolarCursors cursors;

    XyPolarAnnotation(XyPolarCursors cursors) {
        this.cursors = cursors;
    }

    @Override
    public void draw(Graphics2D g2, XYPlot plot, Rectangle2D dataArea,
                     ValueAxis domainAxis, ValueAxis rangeAxis, int rendererIndex, PlotRenderingInfo info) {
        if (!cursors.isCentreShown()) {
            return;
        }
        // The graphics state is saved before any change and restored in finally, so the early
        // return below also leaves later chart drawing unaffected.
        Stroke oldStroke = g2.getStroke();
        Paint oldPaint = g2.getPaint();
        Font oldFont = g2.getFont();
        Shape oldClip = g2.getClip();
        try {
            // Clip to the data area: circles and rays must not paint over the axes.
            g2.clip(dataArea);
            g2.setPaint(PlotTheme.current().getCursorColor());
            g2.setFont(LABEL_FONT);

            XyPolarCursors.Mapper mapper = mapper(plot, dataArea, domainAxis, rangeAxis);
            Point2D centre = mapper.toScreen(cursors.getCentreX(), cursors.getCentreY());
            // A NaN screen centre means the axes cannot place it; at this point nothing has been
            // drawn except the clip.
            if (Double.isNaN(centre.getX()) || Double.isNaN(centre.getY())) {
                return;
            }
            if (cursors.isAngleActive()) {
                for (XyPolarCursors.Handle hand : new XyPolarCursors.Handle[]{XyPolarCursors.Handle.A1, XyPolarCursors.Handle.A2}) {
                    drawHand(g2, dataArea, mapper, centre, hand);
                }
            }
            if (cursors.isRadiusActive()) {
                for (XyPolarCursors.Handle circle : new XyPolarCursors.Handle[]{XyPolarCursors.Handle.R1, XyPolarCursors.Handle.R2}) {
                    drawCircle(g2, dataArea, mapper, circle);
                }
            }
            // The centre cross is drawn last so it and its label sit on top of the rays and
            // circles.
            double arm = XyPolarCursors.CENTRE_ARM;
            double cx = centre.getX();
            double cy = centre.getY();
            g2.setStroke(CENTRE_STROKE);
            g2.draw(new Line2D.Double(cx - arm, cy, cx + arm, cy));
            g2.draw(new Line2D.Double(cx, cy - arm, cx, cy + arm));
            g2.drawString(XyPolarCursors.Handle.CENTRE.getLabel(), (float) (cx + arm + LABEL_OFFSET), (float) (cy - arm - LABEL_OFFSET));
        } finally {
            g2.setClip(oldClip);
            g2.setStroke(oldStroke);
            g2.setPaint(oldPaint);
            g2.setFont(oldFont);
        }
    }

    private static XyPolarCursors.Mapper mapper(XYPlot plot, Rectangle2D dataArea,
                                                ValueAxis domainAxis, ValueAxis rangeAxis) {
        // Both directions pass the plot's axis edges, so the axes themselves handle a downward
        // screen y or a reversed axis.
        return new XyPolarCursors.Mapper() {
            @Override
            public Point2D toScreen(double x, double y) {
                return new Point2D.Double(domainAxis.valueToJava2D(x, dataArea, plot.getDomainAxisEdge()),
                        rangeAxis.valueToJava2D(y, dataArea, plot.getRangeAxisEdge()));
            }

            @Override
            public Point2D toData(double screenX, double screenY) {
                return new Point2D.Double(domainAxis.java2DToValue(screenX, dataArea, plot.getDomainAxisEdge()),
                        rangeAxis.java2DToValue(screenY, dataArea, plot.getRangeAxisEdge()));
            }
        };
    }

    private void drawHand(Graphics2D g2, Rectangle2D dataArea, XyPolarCursors.Mapper mapper,
                          Point2D centre, XyPolarCursors.Handle hand) {
        // The screen direction is derived from the angle in data space, so on unequally scaled
        // axes a 45° hand is not drawn at 45° on screen.
        Point2D direction = XyPolarCursors.direction(mapper, cursors.getCentreX(), cursors.getCentreY(),
                cursors.getAngle(hand));
        if (direction == null) {
            return;
        }
        // The entry is the centre itself when the centre lies inside the data area; otherwise it
        // is where the forward ray first crosses the area. A null from either helper means the ray
        // never crosses the area.
        Point2D entry = XyPolarCursors.rayEntry(centre, direction, dataArea);
        Point2D exit = XyPolarCursors.rayExit(centre, direction, dataArea);
        if (entry == null || exit == null) {
            return;
        }
        g2.setStroke(LINE_STROKE);
        g2.draw(new Line2D.Double(entry, exit));
        // The label sits LABEL_INSET pixels back along the ray from its exit point, then is
        // shifted LABEL_OFFSET pixels right and up.
        g2.drawString(hand.getLabel(), (float) (exit.getX() - direction.getX() * LABEL_INSET + LABEL_OFFSET),
                (float) (exit.getY() - direction.getY() * LABEL_INSET - LABEL_OFFSET));
    }

    private void drawCircle(Graphics2D g2, Rectangle2D dataArea, XyPolarCursors.Mapper mapper,
                            XyPolarCursors.Handle circle) {
        double radius = cursors.getRadius(circle);
        double x = cursors.getCentreX();
        double y = cursors.getCentreY();
        // Map the corners of the circle's data-space bounding box to get its screen ellipse.
        Point2D lowerLeft = mapper.toScreen(x - radius, y - radius);
        Point2D upperRight = mapper.toScreen(x + radius, y + radius);
        // The range axis normally grows downward on screen, so min and abs turn the two mapped
        // corners into a proper top-left rectangle.
        double left = Math.min(lowerLeft.getX(), upperRight.getX());
        double top = Math.min(lowerLeft.getY(), upperRight.getY());
        double width = Math.abs(upperRight.getX() - lowerLeft.getX());
        double height = Math.abs(upperRight.getY() - lowerLeft.getY());
        Rectangle2D box = new Rectangle2D.Double(left, top, width, height);
        g2.setStroke(LINE_STROKE);
        // Only arcs inside the data area are stroked; a zero radius collapses the box, returns no
        // arcs and draws nothing.
        for (double[] arc : visibleArcs(box, dataArea)) {
            g2.draw(new Arc2D.Double(box, arc[0], arc[1], Arc2D.OPEN));
        }
        double topX = left + width / 2;
        // The label is anchored at the ellipse's topmost point and is drawn only when that point
        // lies inside the data area.
        if (dataArea.contains(topX, top)) {
            g2.drawString(circle.getLabel(), (float) (topX + LABEL_OFFSET), (float) (top - LABEL_OFFSET));
        }
    }

    /**
     * The parts of the screen ellipse in {@code box} that lie inside the data area,
     * as {start, extent} arcs in degrees, counter-clockwise like {@link Arc2D}. Between
     * two consecutive cuts an arc is wholly inside or outside, so testing its midpoint
     * tests the whole arc.
     */
    static List<double[]> visibleArcs(Rectangle2D box, Rectangle2D dataArea) {
        List<double[]> arcs = new ArrayList<double[]>();
        double radiusX = box.getWidth() / 2;
        double radiusY = box.getHeight() / 2;
        // A collapsed box has no arc to draw, so an empty list is returned.
        if (radiusX <= 0 || radiusY <= 0) {
            return arcs;
        }
        double cx = box.getCenterX();
        double cy = box.getCenterY();
        // A vertical data-area edge cuts the ellipse at an angle whose cosine is the edge's
        // normalised offset; a horizontal edge cuts it where the normalised ordinate matches.
        List<Double> cuts = new ArrayList<Double>();
        for (double x : new double[]{dataArea.getMinX(), dataArea.getMaxX()}) {
            double c = (x - cx) / radiusX;
            if (Math.abs(c) <= 1) {
                // acos gives t in 0..180, which is the upper crossing, and 360 - t is its mirror
                // below the centre. Example: centre x 100, radiusX 50, edge at x 120 gives c =
                // 0.4, t ≈ 66.4, and cuts at 66.4 and 293.6.
                double t = Math.toDegrees(Math.acos(c));
                cuts.add(t);
                cuts.add(360 - t);
            }
        }
        for (double y : new double[]{dataArea.getMinY(), dataArea.getMaxY()}) {
            double s = (cy - y) / radiusY;
            if (Math.abs(s) <= 1) {
                // Because screen y grows downward, s is measured upward from the centre. asin
                // gives t in -90..90, which is normalised into 0..360, and 180 - t is the crossing
                // on the opposite side.
                double t = Math.toDegrees(Math.asin(s));
                cuts.add((t + 360) % 360);
                cuts.add(180 - t);
            }
        }
        // With no cuts, the ellipse is wholly inside the area, wholly outside it, or encloses it,
        // so its rightmost point decides between a full 0 to 360 arc and no arc at all.
        if (cuts.isEmpty()) {
            if (dataArea.contains(cx + radiusX, cy)) {
                arcs.add(new double[]{0, 360});
            }
            return arcs;
        }
        Collections.sort(cuts);
        for (int i = 0; i < cuts.size(); i++) {
            double start = cuts.get(i);
            // The last interval wraps past 360 back to the first cut. Continuing the example with
            // no other cuts: 66.4 to 293.6 has its midpoint at 180, which is x 50 and inside,
            // giving {66.4, 227.2}. The interval 293.6 to 426.4 has its midpoint at 360, which is
            // x 150 and outside, so it is dropped.
            double end = i + 1 < cuts.size() ? cuts.get(i + 1) : cuts.get(0) + 360;
            // Equal cuts, such as from a tangent edge or a data-area corner lying on the ellipse,
            // give zero-length intervals, which are skipped.
            if (end - start <= 0) {
                continue;
            }
            double middle = Math.toRadians((start + end) / 2);
            // The sine is subtracted because screen y points down while the angles run
            // counter-clockwise as seen on screen.
            if (dataArea.contains(cx + radiusX * Math.cos(middle), cy - radiusY * Math.sin(middle))) {
                arcs.add(new double[]{start, end - start});
            }
        }
        return arcs;
    }

    @Override
    public boolean equals(Object obj) {
        // Equality is identity, so two overlays over the same cursors remain distinct entries in
        // an annotation list.
        return this == obj;
    }

    @Override
    public int hashCode() {
        return System.identityHashCode(this);
    }
}
