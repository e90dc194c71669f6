package at.lcm.x2c.gui.scope.plotview;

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
import java.util.Comparator;
import java.util.List;

import org.jfree.chart.ChartPanel;
import org.jfree.chart.axis.ValueAxis;
import org.jfree.chart.panel.AbstractOverlay;
import org.jfree.chart.panel.Overlay;
import org.jfree.chart.plot.XYPlot;

/**
 * Draws a vertical cursor line at a domain position, a value read-out for every reading splayed
 * next to it and the time label below the plot area.
 * <p>
 * This class only draws what it is given, which keeps it ignorant of the datasets and the
 * measurement definitions.
 */
public class MultiCursorOverlay extends AbstractOverlay implements Overlay {

	/** The cursor line. */
	private static final Color CURSOR_COLOR = Color.DARK_GRAY;

	private static final Stroke CURSOR_STROKE = new BasicStroke(1f);

	/** Radius of the dot drawn at the exact cursor position onto the trace. */
	private static final double DOT_RADIUS = 3.5;

	/** Font used for all labels. */
	private static final Font LABEL_FONT = new Font(Font.SANS_SERIF, Font.BOLD, 11);

	/** Horizontal gap between the cursor line and the value labels. */
	private static final int LABEL_GAP = 10;

	/** Padding around the text inside the label backing. */
	private static final int LABEL_PADDING = 2;

	/**
	 * Alpha for the white backing behind the value labels - lets traces shine through slightly while
	 * keeping the label legible.
	 */
	private static final int LABEL_BACKING_ALPHA = 210;

	/** Alpha for the white backing behind the time label. */
	private static final int TIME_BACKING_ALPHA = 210;

	/** Minimum vertical distance between two adjacent value labels, in pixels. */
	private static final int MIN_LABEL_SPACING = 14;

	/** Vertical gap between the plot area and the time label. */
	private static final int TIME_LABEL_OFFSET = 3;

	private boolean visible;

	private double cursorX;

	private String timeText = "";

	private List<Reading> readings = Collections.emptyList();

	/** A single value read-out: where the trace sits, in which color, with which label. */
	public static final class Reading {

		private final double x;
		private final double y;
		private final Color color;
		private final String text;

		/**
		 * @param x     the cursor position in domain (data) coordinates
		 * @param y     the value in range (data) coordinates
		 * @param color the color to draw the label and the connector in
		 * @param text  the label text, e.g. {@code 200.5 [mV]}
		 */
		public Reading(double x, double y, Color color, String text) {
			this.x = x;
			this.y = y;
			this.color = color;
			this.text = text;
		}
	}

	/**
	 * Shows the cursor at the given domain position with the given readings and the
	 * {@code timeText} on the time axis. Triggers an overlay repaint.
	 */
	public void setReadings(double cursorX, String timeText, List<Reading> readings) {
		this.visible = true;
		this.cursorX = cursorX;
		this.timeText = (timeText != null? timeText : "");
		// A copy, so later changes by the caller do not show in the paint.
		this.readings = new ArrayList<>(readings);
		fireOverlayChanged();
	}

	/**
	 * Hides the cursor line and all value labels. Triggers an overlay repaint.
	 */
	public void clear() {
		// Saves a repaint if the cursor is already clear.
		if (!visible) {
			return;
		}
		visible = false;
		readings = Collections.emptyList();
		timeText = "";
		fireOverlayChanged();
	}

	@Override
	public void paintOverlay(Graphics2D g2, ChartPanel chartPanel) {
		// With no readings, not even the cursor line or the time label is drawn.
		if (!visible || readings.isEmpty()) {
			return;
		}
		XYPlot plot = chartPanel.getChart().getXYPlot();
		Rectangle2D dataArea = chartPanel.getScreenDataArea();
		ValueAxis domainAxis = plot.getDomainAxis();
		ValueAxis rangeAxis = plot.getRangeAxis();
		if (dataArea == null || dataArea.isEmpty() || domainAxis == null || rangeAxis == null) {
			return;
		}

		// Cursor scrolled out of the visible range - nothing to draw, but keep the state so the cursor
		// reappears when the view returns.
		double cursorPx = domainAxis.valueToJava2D(cursorX, dataArea, plot.getDomainAxisEdge());
		// The state is kept, so the cursor shows again once it is back in view.
		if (cursorPx < dataArea.getMinX() || cursorPx > dataArea.getMaxX()) {
			return;
		}

		Shape oldClip = g2.getClip();
		Paint oldPaint = g2.getPaint();
		Stroke oldStroke = g2.getStroke();
		Font oldFont = g2.getFont();
		Object oldAntialias = g2.getRenderingHint(RenderingHints.KEY_ANTIALIASING);
		try {
			// Line and value labels are clipped to the plot area so they never draw over the axes.
			g2.clip(dataArea);
			g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
			g2.setFont(LABEL_FONT);
			FontMetrics metrics = g2.getFontMetrics(LABEL_FONT);

			paintCursorLine(g2, dataArea, cursorPx);
			paintReadings(g2, dataArea, cursorPx, metrics, plot, rangeAxis);
			// The time label lives on the axis below the plot area.
			g2.setClip(oldClip);
			paintTimeLabel(g2, dataArea, cursorPx, metrics, chartPanel.getHeight());
		} finally {
			g2.setClip(oldClip);
			g2.setPaint(oldPaint);
			g2.setStroke(oldStroke);
			g2.setFont(oldFont);
			// A null hint was never set, so there is nothing to restore.
			if (oldAntialias != null) {
				g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, oldAntialias);
			}
		}
	}

	private void paintCursorLine(Graphics2D g2, Rectangle2D dataArea, double cursorPx) {
		g2.setStroke(CURSOR_STROKE);
		g2.setPaint(CURSOR_COLOR);
		g2.draw(new Line2D.Double(cursorPx, dataArea.getMinY(), cursorPx, dataArea.getMaxY()));
	}

	private void paintReadings(Graphics2D g2, Rectangle2D dataArea, double cursorPx, FontMetrics metrics, XYPlot plot, ValueAxis rangeAxis) {
		List<Placement> placements = new ArrayList<>(readings.size());
		int maxLabelWidth = 0;
		for (Reading reading : readings) {
			// Every dot uses the x of its own reading, which may differ from the cursor line
			// position.
			double dotX = plot.getDomainAxis().valueToJava2D(reading.x, dataArea, plot.getDomainAxisEdge());
			double dotY = rangeAxis.valueToJava2D(reading.y, dataArea, plot.getRangeAxisEdge());
			placements.add(new Placement(reading, dotX, dotY, metrics));
			maxLabelWidth = Math.max(maxLabelWidth, metrics.stringWidth(reading.text));
		}

		// Label goes to the right of the line, unless it would stick out of the plot area.
		boolean rightSide = cursorPx + LABEL_GAP + maxLabelWidth + (double) LABEL_PADDING <= dataArea.getMaxX();

		spreadPlacements(placements, dataArea, metrics);

		for (Placement placement : placements) {
			int labelWidth = metrics.stringWidth(placement.reading.text);
			double labelX = (rightSide? cursorPx + LABEL_GAP : cursorPx - LABEL_GAP - labelWidth);
			// The connector ends at the nearer text edge, so it is never cut off by the backing.
			double lineEndX = (rightSide? labelX : labelX + labelWidth );
			double labelTextY = placement.textY;

			// Connector from the dot to the label, in the trace color.
			g2.setStroke(CURSOR_STROKE);
			g2.setPaint(placement.reading.color);
			// Meets the label at its vertical middle, found from the baseline with the ascent and
			// descent.
			g2.draw(new Line2D.Double(placement.dotX, placement.dotY, lineEndX, labelTextY - metrics.getAscent() / 2.0 + metrics.getDescent() / 2.0));

			// The dot on the trace.
			g2.fill(new Ellipse2D.Double(placement.dotX - DOT_RADIUS, placement.dotY - DOT_RADIUS, DOT_RADIUS * 2, DOT_RADIUS * 2));

			paintLabel(g2, placement.reading.text, labelX, labelTextY, metrics, placement.reading.color, LABEL_BACKING_ALPHA);
		}
	}

	private void paintTimeLabel(Graphics2D g2, Rectangle2D dataArea, double cursorPx, FontMetrics metrics, int panelHeight) {
		if (timeText.length() == 0) {
			return;
		}
		int labelWidth = metrics.stringWidth(timeText);

		// Clamped to the plot area, using dataArea's constraints rather than the clip.
		double minX = dataArea.getMinX() + LABEL_PADDING ;
		double maxX = dataArea.getMaxX() - labelWidth - LABEL_PADDING;
		// Centered under the cursor but kept inside the plot width; if the label is wider than the
		// area, minX wins and it sticks out to the right.
		double labelX = Math.max(minX, Math.min(cursorPx - labelWidth / 2.0, maxX));
		// The axis area below the plot, clamped to stay inside the panel. Very short windows render the
		// label a bit more into the plot area instead.
		double labelY = Math.min(dataArea.getMaxY() + TIME_LABEL_OFFSET + metrics.getAscent(), panelHeight - metrics.getDescent() - LABEL_PADDING);
		// Same backing as the value labels.
		paintLabel(g2, timeText, labelX, labelY, metrics, CURSOR_COLOR, TIME_BACKING_ALPHA);
	}

	private static void paintLabel(Graphics2D g2, String text, double x, double baselineY, FontMetrics metrics, Color textColor, int backingAlpha) {
		int textWidth = metrics.stringWidth(text);
		g2.setPaint(new Color(255, 255, 255, backingAlpha));
		// Backing box spans ascent plus descent plus padding on each side, so it covers the full
		// glyph height.
		g2.fill(new java.awt.geom.Rectangle2D.Double(x - LABEL_PADDING, baselineY - metrics.getAscent() - LABEL_PADDING, textWidth + 2 * (double) LABEL_PADDING, metrics.getAscent() + metrics.getDescent() + 2 * (double) LABEL_PADDING));
		g2.setPaint(textColor);
		g2.drawString(text, (float) x, (float) baselineY);
	}

	private static void spreadPlacements(List<Placement> placements, Rectangle2D dataArea, FontMetrics metrics) {
		// Sorted by wanted height so both passes can push labels apart in order.
		Collections.sort(placements, new Comparator<Placement>() {
			@Override
			public int compare(Placement placement1, Placement placement2) {
				return Double.compare(placement1.textY, placement2.textY);
			}
		});

		double topLimit = dataArea.getMinY() + metrics.getAscent();
		double bottomLimit = dataArea.getMaxY() - metrics.getDescent();

		// Top-down, then bottom-up, so the labels stay inside the area when many traces pile up.
		double last = Double.NEGATIVE_INFINITY;
		for (Placement placement : placements) {
			// The downward pass keeps labels below the top limit and at least 14 px below the one
			// above; two labels wanted at 100 become 100 and 114.
			placement.textY = Math.max(Math.max(placement.textY, topLimit), last + MIN_LABEL_SPACING);
			last = placement.textY;
		}
		double next = Double.POSITIVE_INFINITY;
		for (int i = placements.size() - 1; i >= 0; i--) {
			Placement placement = placements.get(i);
			// The upward pass then pulls labels back above the bottom limit and keeps the spacing.
			// When too many labels crowd the area, this pass has the final say and the top ones
			// may rise above topLimit.
			placement.textY = Math.min(Math.min(placement.textY, bottomLimit), next - MIN_LABEL_SPACING);
			next = placement.textY;
		}
	}

	/** A reading and its position on the screen, with the label position the layout may adjust. */

	private static final class Placement {

		private final Reading reading;
		private final double dotX;
		private final double dotY;
		private double textY;

		Placement(Reading reading, double dotX, double dotY, FontMetrics metrics) {
			this.reading = reading;
			this.dotX = dotX;
			this.dotY = dotY;
			// Vertically center the text on the dot (baseline = center + (ascent - descent) / 2).
			this.textY = dotY + (metrics.getAscent() - metrics.getDescent()) / 2.0;
		}
	}
}
