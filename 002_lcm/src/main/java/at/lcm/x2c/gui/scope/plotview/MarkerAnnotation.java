package at.lcm.x2c.gui.scope.plotview;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.Paint;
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
 * Draws one measurement marker on a plot: a dot at the data point and a
 * framed label connected to it.
 */
public class MarkerAnnotation extends AbstractXYAnnotation {

	private static final double DOT_RADIUS = 3.5;
	private static final Font LABEL_FONT =
		new Font(Font.SANS_SERIF, Font.BOLD, 11);
	private static final Stroke CONNECTOR_STROKE =
		new BasicStroke(1.0f);
	private static final int LABEL_GAP = 10;
	private static final int LABEL_PADDING = 3;
	private static final int LABEL_RISE = 6;
	/** Opacity of the label backing fill. */
	private static final int LABEL_BACKING_ALPHA = 225;

	/** Data-coordinate anchor, fixed at creation. */
	private final double x;
	private final double y;
	private final int channel;
	private final Color color;
	private final List<String> lines;

	/** false: the label uses the default placement beside its point. */
	private boolean labelMoved;
	private double labelOffsetX;
	private double labelOffsetY;
	private Rectangle2D labelBounds;
	private boolean trackLabelBounds = true;

	/**
	 * Creates a marker.
	 *
	 * @param x       data-coordinate X
	 * @param y       data-coordinate Y
	 * @param channel channel index carried by the marker
	 * @param color   channel color
	 * @param lines   label lines; empty when the marker has no label
	 */
	public MarkerAnnotation(final double x, final double y,
		final int channel, final Color color, final List<String> lines) {
		this.x = x;
		this.y = y;
		this.channel = channel;
		this.color = color;
		// The lines are copied, so later changes by the caller do not affect the label; a null
		// list fails here.
		this.lines = new ArrayList<String>(lines);
	}

	public double getX() {
		return x;
	}

	public double getY() {
		return y;
	}

	/** Channel index the marker was created for. */
	public int getChannel() {
		return channel;
	}

	/**
	 * Bounds of the label as last painted, in Java2D coordinates.
	 *
	 * @return bounds, or null when the marker has not been painted yet or
	 *         its point lay outside the data area
	 */
	public Rectangle2D getLabelBounds() {
		return labelBounds;
	}

	/**
	 * Moves the label by a pixel offset and pins it there.
	 *
	 * @param dx horizontal pixel offset from the point
	 * @param dy vertical pixel offset from the point
	 */
	public void setLabelOffset(final double dx, final double dy) {
		this.labelMoved = true;
		this.labelOffsetX = dx;
		this.labelOffsetY = dy;
	}

	/**
	 * Controls whether painting also records the label bounds.
	 *
	 * @param enabled whether to record the label bounds
	 */
	public void setTrackLabelBounds(final boolean enabled) {
		this.trackLabelBounds = enabled;
	}

	@Override
	public void draw(final Graphics2D g2, final XYPlot plot,
		final Rectangle2D dataArea, final ValueAxis domainAxis,
		final ValueAxis rangeAxis, final int rendererIndex,
		final PlotRenderingInfo info) {
		// A marker without label lines draws nothing at all, neither dot nor connector.
		if (lines.isEmpty() || dataArea == null || dataArea.isEmpty()) {
			return;
		}

		final double px = domainAxis.valueToJava2D(x, dataArea,
			plot.getDomainAxisEdge());
		final double py = rangeAxis.valueToJava2D(y, dataArea,
			plot.getRangeAxisEdge());
		// When the point is outside the data area nothing is drawn and the recorded bounds are
		// cleared, so hit tests do not find a stale label.
		if (!dataArea.contains(px, py)) {
			if (trackLabelBounds) {
				labelBounds = null;
			}
			return;
		}

		final Paint savedPaint = g2.getPaint();
		final Stroke savedStroke = g2.getStroke();
		final Font savedFont = g2.getFont();
		final Object savedHint = g2.getRenderingHint(
			RenderingHints.KEY_ANTIALIASING);
		try {
			g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
				RenderingHints.VALUE_ANTIALIAS_ON);
			g2.setFont(LABEL_FONT);
			final FontMetrics fm = g2.getFontMetrics(LABEL_FONT);
			final Rectangle2D label = layOutLabel(dataArea, fm, px, py);
			if (trackLabelBounds) {
				labelBounds = label;
			}

			// Connector from the point to the nearer bottom corner of the label.
			g2.setStroke(CONNECTOR_STROKE);
			g2.setPaint(color);
			// The connector goes to the bottom-left corner when the point is left of the label's
			// center, otherwise to the bottom-right.
			final double edgeX = px <= label.getCenterX()
				? label.getMinX() : label.getMaxX();
			g2.draw(new Line2D.Double(px, py, edgeX, label.getMaxY()));

			// Round dot at the data point.
			g2.fill(new Ellipse2D.Double(px - DOT_RADIUS, py - DOT_RADIUS,
				DOT_RADIUS * 2.0, DOT_RADIUS * 2.0));

			// The label is painted last so its backing covers the connector where they overlap.
			paintLabel(g2, fm, label);
		} finally {
			g2.setPaint(savedPaint);
			g2.setStroke(savedStroke);
			g2.setFont(savedFont);
			if (savedHint != null) {
				g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
					savedHint);
			}
		}
	}

	private Rectangle2D layOutLabel(final Rectangle2D dataArea,
		final FontMetrics fm, final double px, final double py) {
		int width = 0;
		for (final String line : lines) {
			width = Math.max(width, fm.stringWidth(line));
		}
		// The box is the widest line plus padding on both sides; height is one font height per
		// line plus padding, e.g. 2 lines at 14 px give 34.
		final double boxW = width + LABEL_PADDING * 2.0;
		final double boxH = fm.getHeight() * lines.size() + LABEL_PADDING * 2.0;

		double bx;
		double by;
		// A moved label keeps a fixed pixel offset from the point, so it follows the point on zoom
		// or pan.
		if (labelMoved) {
			bx = px + labelOffsetX;
			by = py + labelOffsetY;
		} else {
			// Default: upper right of the point, flipped to the left when
			// it would leave the plot area.
			bx = px + LABEL_GAP;
			// If the label would pass the right edge, it goes to the left of the point with the
			// same gap.
			if (bx + boxW > dataArea.getMaxX()) {
				bx = px - LABEL_GAP - boxW;
			}
			by = py - LABEL_RISE - boxH;
		}

		// Clamp last so even manual offsets stay on the chart.
		bx = Math.max(dataArea.getMinX(),
			Math.min(bx, dataArea.getMaxX() - boxW));
		by = Math.max(dataArea.getMinY(),
			Math.min(by, dataArea.getMaxY() - boxH));
		// When the box is larger than the data area, the max clamp wins and the box starts at the
		// area's left or top edge.
		return new Rectangle2D.Double(bx, by, boxW, boxH);
	}

	/**
	 * Paints the label backing, border, and text.
	 *
	 * @param g2    the graphics
	 * @param fm    font metrics for the label font
	 * @param label label bounds
	 */
	private void paintLabel(final Graphics2D g2, final FontMetrics fm,
		final Rectangle2D label) {
		// A nearly opaque white backing keeps the text readable over the plot lines behind it.
		g2.setPaint(new Color(255, 255, 255, LABEL_BACKING_ALPHA));
		g2.fill(label);

		g2.setPaint(color);
		g2.setStroke(CONNECTOR_STROKE);
		g2.draw(label);

		// Each line's baseline is one ascent below its top; lines are spaced by the full font
		// height.
		double ty = label.getMinY() + LABEL_PADDING + fm.getAscent();
		for (final String line : lines) {
			g2.drawString(line,
				(float) (label.getMinX() + LABEL_PADDING), (float) ty);
			ty += fm.getHeight();
		}
	}

	/* Identity equality: every marker instance is distinct, whatever its
	 * content. */
	@Override
	public boolean equals(final Object obj) {
		// Identity equality lets two markers with equal content both be added to and removed from
		// the plot separately.
		return this == obj;
	}

	@Override
	public int hashCode() {
		return System.identityHashCode(this);
	}
}
