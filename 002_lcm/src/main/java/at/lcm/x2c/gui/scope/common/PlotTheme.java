package at.lcm.x2c.gui.scope.common;

import com.formdev.flatlaf.FlatLaf;

import java.awt.Color;

import org.jfree.chart.JFreeChart;
import org.jfree.chart.axis.Axis;
import org.jfree.chart.plot.CategoryPlot;
import org.jfree.chart.plot.XYPlot;
import org.jfree.chart.title.LegendTitle;
import org.jfree.chart.title.TextTitle;
import org.jfree.chart.title.Title;

/**
 * Colors for the elements the plot panels paint, chosen per look and feel.
 *
 * <p>{@code LIGHT} uses a light gray plot area with white grid lines. {@code DARK} uses
 * a gray chart background ({@code 60,63,65}), a near-black plot area ({@code 14,17,22})
 * and blue-gray chrome ({@code 74,80,89}, axis labels {@code 187,192,199}). In the dark
 * theme, stored trace colors that fall below a luminance floor are brightened for
 * drawing; brighter colors are used unchanged.
 */
public final class PlotTheme
{
	// ---- Dark chrome (blue-gray palette) ----
	/** The chart background around the plot area. */
	private static final Color DARK_CHART_BACKGROUND = new Color(60, 63, 65);
	/** The near-black plot field. */
	private static final Color DARK_PLOT_BACKGROUND = new Color(14, 17, 22);
	/** Grid lines (gray, with blue in it). */
	private static final Color DARK_GRID = new Color(74, 80, 89);
	/** Plot outline (same blue-gray). */
	private static final Color DARK_OUTLINE = new Color(74, 80, 89);
	/** Axis line and tick marks. */
	private static final Color DARK_AXIS_LINE = new Color(138, 144, 153);
	/** Axis tick and label text. */
	private static final Color DARK_AXIS_TEXT = new Color(187, 192, 199);
	/** Overlay text (titles, legend). */
	private static final Color DARK_TEXT = new Color(220, 223, 228);
	/** Measurement cursor lines and labels. */
	private static final Color DARK_CURSOR = new Color(230, 230, 230, 180);
	/** Readout cursor. */
	private static final Color DARK_READOUT_CURSOR = new Color(180, 180, 180);
	/** Overlay-label backing, the same as the plot field. */
	private static final Color DARK_LABEL_BACKING = DARK_PLOT_BACKGROUND;
	/** Phasor axis baseline. */
	private static final Color DARK_PHASOR_AXIS = new Color(90, 96, 105);
	/** Dimmed phasor axis tick or label text. */
	private static final Color DARK_PHASOR_AXIS_TEXT = new Color(150, 155, 162);
	private static final Color DARK_CROSSHAIR = new Color(92, 157, 255);

	/**
	 * The light theme.
	 */
	public static final PlotTheme LIGHT = new PlotTheme(
			/* dark = */ false,
			/* chartBackground = */ Color.WHITE,
			/* plotBackground = */ Color.LIGHT_GRAY,
			/* grid = */ Color.WHITE,
			/* outline = */ Color.BLACK,
			/* axisLine = */ Color.GRAY,
			/* axisText = */ Color.DARK_GRAY,
			/* text = */ Color.BLACK,
			/* cursor = */ new Color(0, 0, 0, 180),
			/* readoutCursor = */ Color.DARK_GRAY,
			/* labelBacking = */ Color.WHITE,
			/* phasorAxis = */ new Color(200, 200, 200),
			/* phasorAxisText = */ new Color(130, 130, 130),
			/* phasorDerived = */ Color.GRAY,
			/* crosshair = */ Color.BLUE);

	/** The dark theme. */
	public static final PlotTheme DARK = new PlotTheme(
			/* dark = */ true,
			/* chartBackground = */ DARK_CHART_BACKGROUND,
			/* plotBackground = */ DARK_PLOT_BACKGROUND,
			/* grid = */ DARK_GRID,
			/* outline = */ DARK_OUTLINE,
			/* axisLine = */ DARK_AXIS_LINE,
			/* axisText = */ DARK_AXIS_TEXT,
			/* text = */ DARK_TEXT,
			/* cursor = */ DARK_CURSOR,
			/* readoutCursor = */ DARK_READOUT_CURSOR,
			/* labelBacking = */ DARK_LABEL_BACKING,
			/* phasorAxis = */ DARK_PHASOR_AXIS,
			/* phasorAxisText = */ DARK_PHASOR_AXIS_TEXT,
			/* phasorDerived = */ Color.GRAY,
			/* crosshair = */ DARK_CROSSHAIR);

	/** HSL lightness step [0 to 1] taken toward white when a stored trace luminance
	 * falls below the dark floor. The brightened color keeps the stored hue and
	 * saturation with only the lightness raised. */
	private static final float LIGHTNESS_STEP = 0.005f;
	/**
	 * Every field is final and set only by the constructor, so LIGHT and DARK never change after
	 * class load.
	 */
	private final boolean dark;
	private final Color chartBackground;
	private final Color plotBackground;
	private final Color gridColor;
	private final Color outlineColor;
	private final Color axisLineColor;
	private final Color axisTextColor;
	private final Color textColor;
	private final Color cursorColor;
	/** Readout cursor color. */
	private final Color readoutCursorColor;
	/** Overlay-label backing color. */
	private final Color labelBacking;
	/** Phasor axis baseline and its dimmed tick or label text. */
	private final Color phasorAxisColor;
	private final Color phasorAxisTextColor;
	/** Phasor derived-signal color. */
	private final Color phasorDerivedColor;
	/** Plot crosshair color. */
	private final Color crosshairColor;

	private PlotTheme(boolean dark, Color chartBackground, Color plotBackground, Color gridColor,
			Color outlineColor, Color axisLineColor, Color axisTextColor, Color textColor,
			Color cursorColor, Color readoutCursorColor, Color labelBacking,
			Color phasorAxisColor, Color phasorAxisTextColor, Color phasorDerivedColor,
			Color crosshairColor)
	{
		this.dark = dark;
		this.chartBackground = chartBackground;
		this.plotBackground = plotBackground;
		this.gridColor = gridColor;
		this.outlineColor = outlineColor;
		this.axisLineColor = axisLineColor;
		this.axisTextColor = axisTextColor;
		this.textColor = textColor;
		this.cursorColor = cursorColor;
		this.readoutCursorColor = readoutCursorColor;
		this.labelBacking = labelBacking;
		this.phasorAxisColor = phasorAxisColor;
		this.phasorAxisTextColor = phasorAxisTextColor;
		this.phasorDerivedColor = phasorDerivedColor;
		this.crosshairColor = crosshairColor;
	}

	/** The theme matching the currently active look and feel. */
	public static PlotTheme current()
	{
		// This is evaluated on each call, so a caller picks up a change of look and feel only when
		// it calls again.
		return FlatLaf.isLafDark() ? DARK : LIGHT;
	}

	public boolean isDark()
	{
		return dark;
	}

	public Color getChartBackground()
	{
		return chartBackground;
	}

	public Color getPlotBackground()
	{
		return plotBackground;
	}

	public Color getGridColor()
	{
		return gridColor;
	}

	public Color getOutlineColor()
	{
		return outlineColor;
	}

	public Color getAxisLineColor()
	{
		return axisLineColor;
	}

	public Color getAxisTextColor()
	{
		return axisTextColor;
	}

	public Color getTextColor()
	{
		return textColor;
	}

	public Color getCursorColor()
	{
		return cursorColor;
	}

	public Color getReadoutCursorColor()
	{
		return readoutCursorColor;
	}

	public Color getLabelBacking()
	{
		return labelBacking;
	}

	public Color getPhasorAxisColor()
	{
		return phasorAxisColor;
	}

	public Color getPhasorAxisTextColor()
	{
		return phasorAxisTextColor;
	}

	/** The plot crosshair color. */
	public Color getCrosshairColor()
	{
		return crosshairColor;
	}

	/** The phasor derived-signal color, gray in both themes. */
	public Color getPhasorDerivedColor()
	{
		return phasorDerivedColor;
	}

	/**
	 * Paints a chart, its XY or category plot, the plot's axes and the chart's titles
	 * with this theme's colors. Per-channel trace colors are not set here.
	 */
	public void applyTo(JFreeChart chart)
	{
		chart.setBackgroundPaint(chartBackground);
		// Any other plot type gets only the chart background and the title colors.
		if (chart.getPlot() instanceof XYPlot)
		{
			XYPlot plot = (XYPlot) chart.getPlot();
			plot.setBackgroundPaint(plotBackground);
			plot.setOutlinePaint(outlineColor);
			plot.setDomainGridlinePaint(gridColor);
			plot.setRangeGridlinePaint(gridColor);
			plot.setDomainCrosshairPaint(crosshairColor);
			plot.setRangeCrosshairPaint(crosshairColor);
			plot.setNoDataMessagePaint(textColor);
			for (int i = 0; i < plot.getDomainAxisCount(); i++)
			{
				applyTo(plot.getDomainAxis(i));
			}
			for (int i = 0; i < plot.getRangeAxisCount(); i++)
			{
				applyTo(plot.getRangeAxis(i));
			}
		}
		else if (chart.getPlot() instanceof CategoryPlot)
		{
			CategoryPlot plot = (CategoryPlot) chart.getPlot();
			plot.setBackgroundPaint(plotBackground);
			plot.setOutlinePaint(outlineColor);
			plot.setDomainGridlinePaint(gridColor);
			plot.setRangeGridlinePaint(gridColor);
			plot.setNoDataMessagePaint(textColor);
			for (int i = 0; i < plot.getDomainAxisCount(); i++)
			{
				applyTo(plot.getDomainAxis(i));
			}
			for (int i = 0; i < plot.getRangeAxisCount(); i++)
			{
				applyTo(plot.getRangeAxis(i));
			}
		}
		if (chart.getTitle() != null)
		{
			chart.getTitle().setPaint(textColor);
		}
		for (int i = 0; i < chart.getSubtitleCount(); i++)
		{
			Title title = chart.getSubtitle(i);
			if (title instanceof LegendTitle)
			{
				((LegendTitle) title).setItemPaint(textColor);
				((LegendTitle) title).setBackgroundPaint(null); // transparent
			}
			else if (title instanceof TextTitle)
			{
				((TextTitle) title).setPaint(textColor);
			}
		}
	}

	/** Paints an axis with this theme's line, tick and label colors. */
	public void applyTo(Axis axis)
	{
		// A skipped axis index may return null, so null is ignored rather than dereferenced.
		if (axis == null)
		{
			return;
		}
		axis.setAxisLinePaint(axisLineColor);
		axis.setTickMarkPaint(axisLineColor);
		axis.setTickLabelPaint(axisTextColor);
		axis.setLabelPaint(axisTextColor);
	}

	/**
	 * Returns the paint to draw a trace with. In dark it brightens a stored trace color
	 * only when its relative luminance falls below the floor, so brighter channels keep
	 * their stored color; the light theme returns the color unchanged.
	 */
	public Color trace(Color stored)
	{
		if (stored == null || !dark)
		{
			return stored;
		}
		return brighten(stored);
	}

	/** The dark-theme minimum relative luminance a stored trace color must meet without
	 * being brightened. The stored colors are never rewritten, only the drawn paint is
	 * brightened. */
	public static final float MIN_DARK_LUMINANCE = 0.2f;

	/**
	 * Relative luminance in [0 to 1] (linearized sRGB channels with Rec. 709 weights),
	 * so brightness is judged as human perception weights it rather than by a raw
	 * channel average.
	 */
	static float luminance(Color c)
	{
		// Example: pure blue (0,0,255) scores 0.0722, below the 0.2 floor, so it is brightened.
		// Pure green scores 0.7152 and is kept.
		return 0.2126f * linear(c.getRed()) + 0.7152f * linear(c.getGreen())
				+ 0.0722f * linear(c.getBlue());
	}

	/** sRGB channel [0 to 255] to linear light [0 to 1] via the sRGB transfer curve. */
	private static float linear(int channel)
	{
		double v = channel / 255.0;
		// The linear segment below 0.04045 avoids the infinite slope of the power curve near
		// black.
		return (float) (v <= 0.04045 ? v / 12.92 : Math.pow((v + 0.055) / 1.055, 2.4));
	}

	/**
	 * Returns {@code c} with its relative luminance raised to {@link #MIN_DARK_LUMINANCE},
	 * unchanged when it is already at or above it. The brightness is raised by stepping
	 * the HSL lightness toward white with the stored hue and saturation held.
	 */
	static Color brighten(Color c)
	{
		if (luminance(c) >= MIN_DARK_LUMINANCE)
		{
			return c;
		}
		float r = c.getRed() / 255f;
		float g = c.getGreen() / 255f;
		float b = c.getBlue() / 255f;
		float max = Math.max(r, Math.max(g, b));
		float min = Math.min(r, Math.min(g, b));
		float lightness = (max + min) / 2f;
		float d = max - min;
		float hue = 0;
		float saturation = 0;
		if (d > 0f)
		{
			// A nonzero d puts the lightness strictly between 0 and 1, so the divisor is never
			// zero.
			saturation = d / (1f - Math.abs(2f * lightness - 1f));
			if (max == r)
			{
				// The remainder can be negative when blue exceeds green, and the adjustment below
				// wraps it into [0,6).
				hue = (g - b) / d % 6f;
			}
			else if (max == g)
			{
				hue = (b - r) / d + 2f;
			}
			else
			{
				hue = (r - g) / d + 4f;
			}
			if (hue < 0f)
			{
				hue += 6f;
			}
		}
		// Step the lightness up with the stored hue and saturation held until the
		// luminance floor is met or the lightness reaches 1.
		Color shown = c;
		// The loop steps at most 200 times (1 / 0.005). If lightness reaches 1 before the floor is
		// met, the last, near-white color is returned. If lightness is already within one step of
		// 1, the stored color comes back unchanged.
		for (float l = lightness + LIGHTNESS_STEP; l <= 1f
				&& luminance(shown) < MIN_DARK_LUMINANCE; l += LIGHTNESS_STEP)
		{
			// The min guards against float rounding pushing saturation just above 1. The stored
			// alpha is kept.
			shown = fromHsl(hue, Math.min(1f, saturation), l, c.getAlpha());
		}
		return shown;
	}

	/** Converts a hue [0 to 6] with saturation and lightness [0 to 1] back to RGB. */
	private static Color fromHsl(float hue, float saturation, float l, int alpha)
	{
		// Example: lightness 0.5 and saturation 1 give chroma 1 and m 0, a fully saturated color.
		float chroma = (1f - Math.abs(2f * l - 1f)) * saturation;
		float x = chroma * (1f - Math.abs(hue % 2f - 1f));
		float m = l - chroma / 2f;
		float[] rgb;
		// The integer part of the hue picks one of six 60-degree sectors. A hue that rounds up to
		// 6 falls into the default sector, next to sector 0.
		switch ((int) hue)
		{
			case 0:
				rgb = new float[]{chroma, x, 0f};
				break;
			case 1:
				rgb = new float[]{x, chroma, 0f};
				break;
			case 2:
				rgb = new float[]{0f, chroma, x};
				break;
			case 3:
				rgb = new float[]{0f, x, chroma};
				break;
			case 4:
				rgb = new float[]{x, 0f, chroma};
				break;
			default:
				rgb = new float[]{chroma, 0f, x};
				break;
		}
		return new Color(channel(rgb[0] + m), channel(rgb[1] + m), channel(rgb[2] + m), alpha);
	}

	private static int channel(float v)
	{
		// The clamp absorbs float error that could push a channel just outside 0 to 255.
		return Math.max(0, Math.min(255, Math.round(v * 255f)));
	}
}
