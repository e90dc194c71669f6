package at.lcm.x2c.gui.scope.common;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Stroke;

/**
 * Rendering constants and helpers shared by the plot panels: line width handling and
 * the "frozen snapshot" and "afterglow trail" strokes/colors. Pure constants and
 * static helpers.
 */
public final class PlotStyle
{
	/** Default curve line width, in pixels. */
	public static final int DEFAULT_LINE_WIDTH = 1;
	/** Minimum selectable line width. */
	public static final int MIN_LINE_WIDTH = 1;
	/** Maximum selectable line width. */
	public static final int MAX_LINE_WIDTH = 4;

	/** A frozen snapshot is drawn this much (px) wider than the live trace. */
	public static final float FROZEN_EXTRA_WIDTH = 1.5f;
	/** The dataset index reserved for the frozen snapshot trace. */
	public static final int FROZEN_DATASET_INDEX = 1;
	/** Base alpha for a frozen snapshot trace. */
	public static final float FROZEN_ALPHA = 0.35f;

	/**
	 * This class only holds constants and static helpers, so it is never instantiated.
	 */
	private PlotStyle()
	{
	}

	/** Clamps a requested line width to the allowed range. */
	public static int clampLineWidth(int width)
	{
		// Example: 0 becomes 1, 7 becomes 4, and 3 stays 3.
		return Math.max(MIN_LINE_WIDTH, Math.min(MAX_LINE_WIDTH, width));
	}

	/** Stroke for a solid curve of the given pixel width. */
	public static Stroke lineStroke(float width)
	{
		// Round caps and joins keep wide polylines free of notches at sharp corners between
		// samples.
		return new BasicStroke(width, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND);
	}

	/** Frozen snapshot stroke: the live width plus {@link #FROZEN_EXTRA_WIDTH}. */
	public static Stroke frozenStroke(int lineWidth)
	{
		// Example: a live width of 2 gives a frozen stroke of 3.5 px.
		return lineStroke(lineWidth + FROZEN_EXTRA_WIDTH);
	}

	/** Afterglow trace stroke: the live line width. */
	public static Stroke afterglowStroke(int lineWidth)
	{
		return lineStroke(lineWidth);
	}

	/** Returns a copy of {@code color} with the given alpha in [0,1]. */
	public static Color fade(Color color, float alphaBlend)
	{
		// The cast truncates: an alpha of 0.35 gives 255 * 0.35 = 89.25, so 89. An alpha outside
		// [0,1] yields a component outside 0 to 255, which the Color constructor rejects.
		return new Color(color.getRed(), color.getGreen(), color.getBlue(),
				(int) (255f * alphaBlend));
	}
}
