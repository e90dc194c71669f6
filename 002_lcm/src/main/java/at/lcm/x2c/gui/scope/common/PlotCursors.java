package at.lcm.x2c.gui.scope.common;

import java.awt.BasicStroke;
import java.awt.Font;
import java.awt.Point;
import java.awt.Stroke;
import java.awt.geom.Rectangle2D;

import org.jfree.chart.axis.ValueAxis;
import org.jfree.chart.plot.ValueMarker;
import org.jfree.chart.plot.XYPlot;
import org.jfree.chart.ui.Layer;
import org.jfree.chart.ui.RectangleAnchor;
import org.jfree.chart.ui.RectangleInsets;
import org.jfree.chart.ui.TextAnchor;

/**
 * The two vertical X-axis cursors (V1, V2) and two horizontal Y-axis cursors
 * (H1, H2) used as a measurement tool on a plot.
 *
 * <p>Each cursor is a {@link ValueMarker} positioned in data coordinates, so
 * JFreeChart keeps it pinned while panning and zooming. The marker carries its
 * own label naming the cursor.</p>
 *
 * <p>This class owns the cursor styling, the seed positions and the
 * inactive-by-default rule, as well as hit-testing and value-to-pixel
 * conversion along each cursor's axis.</p>
 */
public class PlotCursors
{
	public static final String VERTICAL_PANE_TITLE = "Vertical cursors";
	public static final String HORIZONTAL_PANE_TITLE = "Horizontal cursors";

	/**
	 * Dashes of 6 px with 4 px gaps set the cursors apart from the solid trace strokes.
	 */
	private static final Stroke CURSOR_STROKE =
			new BasicStroke(1f, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER, 1f, new float[]{6, 4}, 0);
	private static final Font LABEL_FONT = new Font(Font.SANS_SERIF, Font.BOLD, 10);
	private static final RectangleInsets LABEL_OFFSET = new RectangleInsets(4, 4, 4, 4);

	/** Where an inactive pair is first placed: a third in from the low edge. */
	private static final double SEED_FIRST = 1.0 / 3.0;
	/** Where an inactive pair is first placed: two-thirds in from the low edge. */
	private static final double SEED_SECOND = 2.0 / 3.0;

	/** The four cursor lines. */
	public enum Handle
	{
		/**
		 * The declaration order sets the ordinal used to index the markers array and the order
		 * cursorAt tries the lines in. Where lines overlap within tolerance, V1 wins over V2, then
		 * H1 over H2.
		 */
		V1(true, "V1"), V2(true, "V2"), H1(false, "H1"), H2(false, "H2");

		private final boolean vertical;
		private final String label;

		Handle(boolean vertical, String label)
		{
			this.vertical = vertical;
			this.label = label;
		}

		public boolean isVertical()
		{
			return vertical;
		}

		public String getLabel()
		{
			return label;
		}
	}

	private final XYPlot plot;
	/**
	 * Each slot is indexed by Handle.ordinal() and filled once in the constructor, so a marker is
	 * never null after construction.
	 */
	private final ValueMarker[] markers = new ValueMarker[Handle.values().length];

	private boolean verticalActive;
	private boolean horizontalActive;

	public PlotCursors(XYPlot plot)
	{
		this.plot = plot;
		for (Handle handle : Handle.values())
		{
			ValueMarker marker = new ValueMarker(0);
			// The colors are read from the theme once, here. A later change of look and feel does
			// not recolor these markers.
			marker.setPaint(PlotTheme.current().getCursorColor());
			marker.setStroke(CURSOR_STROKE);
			marker.setLabel(handle.getLabel());
			marker.setLabelFont(LABEL_FONT);
			marker.setLabelPaint(PlotTheme.current().getCursorColor());
			marker.setLabelOffset(LABEL_OFFSET);
			if (handle.isVertical())
			{
				marker.setLabelAnchor(RectangleAnchor.TOP);
				marker.setLabelTextAnchor(TextAnchor.TOP_LEFT);
			}
			else
			{
				marker.setLabelAnchor(RectangleAnchor.LEFT);
				marker.setLabelTextAnchor(TextAnchor.BOTTOM_LEFT);
			}
			markers[handle.ordinal()] = marker;
		}
	}

	/**
	 * The position an inactive pair is first placed at, given the visible range
	 * along its axis: a third or two-thirds of the way from the lower bound.
	 */
	public static double seedValue(double lowerBound, double upperBound, boolean first)
	{
		double fraction = first ? SEED_FIRST : SEED_SECOND;
		// Example: bounds 0 to 9 give 3 for the first cursor and 6 for the second. Equal bounds
		// put both cursors on the same value.
		return lowerBound + (upperBound - lowerBound) * fraction;
	}

	// ---- Vertical (X) pair --------------------------------------------------

	public void setVerticalActive(boolean active)
	{
		// Returning early keeps a repeated activation from reseeding the positions or adding the
		// markers a second time.
		if (verticalActive == active)
		{
			return;
		}
		verticalActive = active;
		if (active)
		{
			// Every activation reseeds both cursors into the visible domain range, so positions
			// from an earlier activation are not kept.
			ValueAxis domain = plot.getDomainAxis();
			setValue(Handle.V1, seedValue(domain.getLowerBound(), domain.getUpperBound(), true));
			setValue(Handle.V2, seedValue(domain.getLowerBound(), domain.getUpperBound(), false));
			// Foreground draws the cursors over the traces. Removal must name the same layer to
			// find the marker.
			plot.addDomainMarker(marker(Handle.V1), Layer.FOREGROUND);
			plot.addDomainMarker(marker(Handle.V2), Layer.FOREGROUND);
		}
		else
		{
			plot.removeDomainMarker(marker(Handle.V1), Layer.FOREGROUND);
			plot.removeDomainMarker(marker(Handle.V2), Layer.FOREGROUND);
		}
	}

	public boolean isVerticalActive()
	{
		return verticalActive;
	}

	// ---- Horizontal (Y) pair ------------------------------------------------

	public void setHorizontalActive(boolean active)
	{
		if (horizontalActive == active)
		{
			return;
		}
		horizontalActive = active;
		if (active)
		{
			ValueAxis range = plot.getRangeAxis();
			setValue(Handle.H1, seedValue(range.getLowerBound(), range.getUpperBound(), true));
			setValue(Handle.H2, seedValue(range.getLowerBound(), range.getUpperBound(), false));
			plot.addRangeMarker(marker(Handle.H1), Layer.FOREGROUND);
			plot.addRangeMarker(marker(Handle.H2), Layer.FOREGROUND);
		}
		else
		{
			plot.removeRangeMarker(marker(Handle.H1), Layer.FOREGROUND);
			plot.removeRangeMarker(marker(Handle.H2), Layer.FOREGROUND);
		}
	}

	public boolean isHorizontalActive()
	{
		return horizontalActive;
	}

	// ---- Positions ----------------------------------------------------------

	public boolean isActive(Handle handle)
	{
		return handle.isVertical() ? verticalActive : horizontalActive;
	}

	public double getValue(Handle handle)
	{
		return marker(handle).getValue();
	}

	public void setValue(Handle handle, double value)
	{
		// On an inactive pair this only moves the hidden marker, and the next activation
		// overwrites the value.
		marker(handle).setValue(value);
	}

	/** The cursor's position in pixels along its own axis. */
	public double getPixel(Handle handle, Rectangle2D dataArea)
	{
		if (handle.isVertical())
		{
			return plot.getDomainAxis().valueToJava2D(getValue(handle), dataArea, plot.getDomainAxisEdge());
		}
		return plot.getRangeAxis().valueToJava2D(getValue(handle), dataArea, plot.getRangeAxisEdge());
	}

	/** The axis value under a mouse pixel, along the cursor's own axis. */
	public double valueAt(Handle handle, Point point, Rectangle2D dataArea)
	{
		if (handle.isVertical())
		{
			// A vertical cursor reads only the pixel's x, and a horizontal cursor only its y.
			return plot.getDomainAxis().java2DToValue(point.getX(), dataArea, plot.getDomainAxisEdge());
		}
		return plot.getRangeAxis().java2DToValue(point.getY(), dataArea, plot.getRangeAxisEdge());
	}

	/**
	 * The first active cursor within the given pixel tolerance of a point, or
	 * {@code null} when none is. A null point, a null data area or an empty data
	 * area never matches.
	 */
	public Handle cursorAt(Point point, Rectangle2D dataArea, double tolerancePx)
	{
		if (point == null || dataArea == null || dataArea.isEmpty())
		{
			return null;
		}
		for (Handle handle : Handle.values())
		{
			if (!isActive(handle))
			{
				continue;
			}
			double pixel = getPixel(handle, dataArea);
			// Distance is measured across the line only, so a point anywhere along the line's
			// length can grab it.
			double distance = handle.isVertical() ? Math.abs(pixel - point.getX()) : Math.abs(pixel - point.getY());
			if (distance <= tolerancePx)
			{
				return handle;
			}
		}
		return null;
	}

	/**
	 * Re-adds the vertical (V1, V2) cursor markers to the plot's domain markers
	 * when the vertical pair is active, e.g. after the plot's domain markers have
	 * been cleared.
	 */
	public void reinstallDomainMarkers()
	{
		// An inactive pair is left off the plot, so clearing and reinstalling markers never shows
		// hidden cursors.
		if (!verticalActive)
		{
			return;
		}
		plot.addDomainMarker(marker(Handle.V1), Layer.FOREGROUND);
		plot.addDomainMarker(marker(Handle.V2), Layer.FOREGROUND);
	}

	ValueMarker marker(Handle handle)
	{
		return markers[handle.ordinal()];
	}
}
