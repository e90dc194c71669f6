package at.lcm.x2c.gui.scope.xyview;

import java.awt.BasicStroke;
import java.awt.Graphics2D;
import java.awt.Stroke;
import java.awt.geom.GeneralPath;
import java.awt.geom.Line2D;
import java.awt.geom.Rectangle2D;

import org.jfree.chart.annotations.AbstractXYAnnotation;
import org.jfree.chart.axis.ValueAxis;
import org.jfree.chart.plot.PlotRenderingInfo;
import org.jfree.chart.plot.XYPlot;
import org.jfree.chart.ui.RectangleEdge;

/**
 * Draws the per-trace time cues — start/end markers and direction arrows —
 * onto the data area of the XY plot, in each trace's colour.
 *
 * <p>The start is marked by a bar across the curve plus an arrow head pointing
 * into it, the end by a bar plus an arrow head arriving at it. Direction arrows
 * along the curve show which way it runs in between (see {@link XyTimeCues}).
 */
public class XyTimeCueAnnotation extends AbstractXYAnnotation {

	private static final long serialVersionUID = 1L;

	/** Full length of an end marker bar, in java2D points. */
	static final double MARKER_BAR_LENGTH = 10;
	/** Stroke width of an end marker bar, in java2D points. */
	static final float MARKER_BAR_WIDTH = 2;
	/** Gap between a marker bar's edge and its arrow head. */
	static final double MARKER_GAP = 2;
	/** Length of an arrow head along its axis, in java2D points. */
	static final double ARROW_SIZE = 9;
	/** Half of an arrow head's base width, in java2D points. */
	static final double ARROW_HALF_WIDTH = 4;

	private static final Stroke MARKER_BAR_STROKE =
			new BasicStroke(MARKER_BAR_WIDTH, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER);

	/** The fixed direction an endpoint pairs its bar with when the polyline
	 *  does not determine one — the bar is still drawn, vertically. */
	private static final double[] NO_DIRECTION = {1, 0};

	/** The trace data being cued, set via {@link #setCues}. */
	private XyTraceData data = XyTraceData.EMPTY;
	private boolean startEndMarkers;
	private boolean directionArrows;

	/**
	 * Sets what {@link #draw} paints from the next call on.
	 */
	public void setCues(final XyTraceData data, final boolean startEndMarkers, final boolean directionArrows) {
		this.data = data;
		this.startEndMarkers = startEndMarkers;
		this.directionArrows = directionArrows;
	}

	@Override
	public void draw(Graphics2D g2, XYPlot plot, Rectangle2D dataArea, ValueAxis domainAxis, ValueAxis rangeAxis,
					 int rendererIndex, PlotRenderingInfo info) {
		// Nothing is drawn, and the stroke is not touched, when both cues are off or there is no
		// data.
		if ((!startEndMarkers && !directionArrows) || data.isEmpty()) {
			return;
		}
		final RectangleEdge xEdge = plot.getDomainAxisEdge();
		final RectangleEdge yEdge = plot.getRangeAxisEdge();
		// Save/restore the stroke around the markers.
		final Stroke oldStroke = g2.getStroke();
		for (XyTraceData.Trace trace : data.getTraces()) {
			final int length = trace.size();
			// Empty traces are skipped, so drawMarkers always gets at least one sample and
			// sx.length - 1 stays non-negative.
			if (length == 0) {
				continue;
			}
			// Project once per paint; the marker and the arrow walk both work
			// on these screen coordinates.
			final double[] sx = new double[length];
			final double[] sy = new double[length];
			for (int i = 0; i < length; i++) {
				sx[i] = domainAxis.valueToJava2D(trace.x[i], dataArea, xEdge);
				sy[i] = rangeAxis.valueToJava2D(trace.y[i], dataArea, yEdge);
			}
			// The paint is set per trace and is not restored. Only the stroke is put back
			// afterwards.
			g2.setPaint(trace.color);
			if (startEndMarkers) {
				drawMarkers(g2, sx, sy);
			}
			if (directionArrows) {
				for (int index : XyTimeCues.arrowIndices(length, XyTimeCues.ARROW_COUNT)) {
					final double[] direction = XyTimeCues.arrowDirection(sx, sy, index,
							XyTimeCues.ARROW_MIN_SEGMENT, XyTimeCues.ARROW_LOOKAHEAD);
					// A null direction means no segment of at least ARROW_MIN_SEGMENT points
					// within the lookahead, for example a stalled curve, so that arrow is left
					// out.
					if (direction != null) {
						drawArrow(g2, sx[index], sy[index], direction[0], direction[1]);
					}
				}
			}
		}
		g2.setStroke(oldStroke);
	}

	private static void drawMarkers(final Graphics2D g2, final double[] sx, final double[] sy) {
		final int last = sx.length - 1;
		final double step = XyTimeCues.ARROW_MIN_SEGMENT;
		// Distance from a bar's centre line to its arrow head: the gap plus half the bar width.
		final double offset = MARKER_GAP + MARKER_BAR_WIDTH / 2;
		// Start: a bar across the leaving direction, with an arrow head on the
		// same axis pointing into the curve.
		final double[] in = XyTimeCues.arrowDirection(sx, sy, 0, step, XyTimeCues.ARROW_LOOKAHEAD);
		if (!Double.isNaN(sx[0]) && !Double.isNaN(sy[0])) {
			// A start without a usable direction still gets a bar, drawn vertically via
			// NO_DIRECTION, but no head, because a head needs a real direction.
			final double[] direction = in == null ? NO_DIRECTION : in;
			drawBar(g2, sx[0], sy[0], direction[0], direction[1]);
			if (in != null) {
				final double headX = sx[0] + direction[0] * offset;
				final double headY = sy[0] + direction[1] * offset;
				// The tip is placed one ARROW_SIZE past the offset point so that the base of the
				// head, not its tip, sits just beyond the bar, and the head points away into the
				// curve.
				drawHead(g2, headX + direction[0] * ARROW_SIZE,
						headY + direction[1] * ARROW_SIZE, direction[0], direction[1]);
			}
		}
		// End: a bar across the arriving direction, with an arrow head whose
		// tip stops just before the bar.
		final double[] arriving = XyTimeCues.arrivalDirection(sx, sy, last, step, XyTimeCues.ARROW_LOOKAHEAD);
		// last > 0 keeps a single-sample trace from drawing its one point twice, as both start and
		// end.
		if ((last > 0) && !Double.isNaN(sx[last]) && !Double.isNaN(sy[last])) {
			final double[] direction = arriving == null ? NO_DIRECTION : arriving;
			drawBar(g2, sx[last], sy[last], direction[0], direction[1]);
			if (arriving != null) {
				// The tip is placed offset before the end point, back along the arriving
				// direction, so the head stops short of the end bar.
				drawHead(g2, sx[last] - direction[0] * offset, sy[last] - direction[1] * offset,
						direction[0], direction[1]);
			}
		}
	}

	/** A short bar through (x, y), perpendicular to {@code (dx, dy)}. */
	private static void drawBar(final Graphics2D g2, final double x, final double y, final double dx, final double dy) {
		final double half = MARKER_BAR_LENGTH / 2;
		g2.setStroke(MARKER_BAR_STROKE);
		// (-dy, dx) is the perpendicular to the direction. With NO_DIRECTION (1, 0) this runs from
		// (x, y+5) to (x, y-5), a vertical bar 10 points long.
		g2.draw(new Line2D.Double(x - dy * half, y + dx * half, x + dy * half, y - dx * half));
	}

	/** A filled arrow head whose tip lies at (x, y), pointing along
	 *  {@code (dx, dy)}. */
	private static void drawHead(final Graphics2D g2, final double x, final double y, final double dx,
								 final double dy) {
		// The base lies ARROW_SIZE behind the tip, and the two base corners sit ARROW_HALF_WIDTH
		// to either side, giving a head 9 long and 8 wide.
		final double baseX = x - dx * ARROW_SIZE;
		final double baseY = y - dy * ARROW_SIZE;
		final GeneralPath head = new GeneralPath();
		head.moveTo((float) x, (float) y);
		head.lineTo((float) (baseX - dy * ARROW_HALF_WIDTH), (float) (baseY + dx * ARROW_HALF_WIDTH));
		head.lineTo((float) (baseX + dy * ARROW_HALF_WIDTH), (float) (baseY - dx * ARROW_HALF_WIDTH));
		head.closePath();
		g2.fill(head);
	}

	/** A filled arrow head centred on (x, y), pointing along
	 *  {@code (dx, dy)}. */
	private static void drawArrow(final Graphics2D g2, final double x, final double y, final double dx,
								  final double dy) {
		final double half = ARROW_SIZE / 2;
		final GeneralPath arrow = new GeneralPath();
		// The triangle straddles (x, y): the tip is half its length ahead and the base half its
		// length behind, unlike drawHead, which puts the tip on the point.
		arrow.moveTo((float) (x + dx * half), (float) (y + dy * half));
		arrow.lineTo((float) (x - dx * half - dy * ARROW_HALF_WIDTH),
				(float) (y - dy * half + dx * ARROW_HALF_WIDTH));
		arrow.lineTo((float) (x - dx * half + dy * ARROW_HALF_WIDTH),
				(float) (y - dy * half - dx * ARROW_HALF_WIDTH));
		arrow.closePath();
		g2.fill(arrow);
	}

	@Override
	public boolean equals(Object obj) {
		// Identity equality, so two annotations with the same cues are still distinct, for example
		// when the plot removes one.
		return this == obj;
	}

	@Override
	public int hashCode() {
		return System.identityHashCode(this);
	}
}
