package at.lcm.x2c.gui.scope.plotview;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

import org.jfree.chart.axis.ValueAxis;
import org.jfree.chart.entity.EntityCollection;
import org.jfree.chart.plot.CrosshairState;
import org.jfree.chart.plot.PlotRenderingInfo;
import org.jfree.chart.plot.XYPlot;
import org.jfree.chart.renderer.xy.XYItemRendererState;
import org.jfree.chart.renderer.xy.XYLineAndShapeRenderer;
import org.jfree.chart.renderer.xy.XYStepRenderer;
import org.jfree.data.xy.XYDataset;

/**
 * Adds gray, offset shadows to selected series by wrapping JFreeChart renderers; one instance is
 * shared with the renderers it was passed to, and they read its width and offset on every shadow
 * pass.
 */
final class MathTraceShadow {

	/** Horizontal shadow offset at line width 1. */
	static final double SHADOW_OFFSET_X = 1;

	/** Vertical shadow offset at line width 1. */
	static final double SHADOW_OFFSET_Y = 1;

	/** Increase of the shadow offset per step of line width. */
	static final double SHADOW_OFFSET_GROWTH = 0.5;

	/** Width of the shadow line at line width 1. */
	static final float SHADOW_WIDTH = 0.5f;

	/** Color to paint the shadows in. */
	static final Color SHADOW_COLOR = Color.GRAY;

	private Set<Integer> shadowedSeries = new HashSet<>();
	private int lineWidth = 1;
	private Stroke stroke = createStroke(1);

	void setLineWidth(int lineWidth) {
		this.lineWidth = lineWidth;
		stroke = createStroke(lineWidth);
	}

	private static Stroke createStroke(int lineWidth) {
		// Shadow width follows the trace width: at line width 1 it is 0.5, at width 3 it is 2.5.
		return new BasicStroke(lineWidth + SHADOW_WIDTH - 1, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND);
	}

	Stroke getStroke() {
		return stroke;
	}

	void setShadowedSeries(Collection<Integer> series) {
		// Copies the given collection, so later changes to it have no effect until this is called
		// again.
		shadowedSeries = new HashSet<>(series);
	}

	boolean hasShadow(int series) {
		return shadowedSeries.contains(series);
	}

	/**
	 * Translates the graphics context by the shadow offset. Returns the previous transform, which
	 * needs to be restored after painting.
	 */
	AffineTransform shift(Graphics2D g2) {
		AffineTransform original = g2.getTransform();
		// Offset grows half a pixel per extra step of width: width 1 shifts by (1, 1), width 3
		// shifts by (2, 2).
		double growth = SHADOW_OFFSET_GROWTH * (lineWidth - 1);
		g2.translate(SHADOW_OFFSET_X + growth, SHADOW_OFFSET_Y + growth);
		return original;
	}

	/**
	 * A {@link XYStepRenderer} that paints gray shadows for the shadowed series. The shadows are
	 * drawn in an extra first pass with a translated graphics context.
	 */
	static final class StepRenderer extends XYStepRenderer {

		private static final long serialVersionUID = 1L;

		private final transient MathTraceShadow shadow;

		/** Only valid during the shadow drawing pass in {@link #drawItem}. */
		private transient boolean shadowPass;

		StepRenderer(MathTraceShadow shadow) {
			super();
			this.shadow = shadow;
		}

		@Override
		public int getPassCount() {
			// One extra pass for the shadows.
			return super.getPassCount() + 1;
		}

		@Override
		public void drawItem(Graphics2D g2, XYItemRendererState state, Rectangle2D dataArea, PlotRenderingInfo info,
				XYPlot plot, ValueAxis domainAxis, ValueAxis rangeAxis, XYDataset dataset, int series, int item,
				CrosshairState crosshairState, int pass) {
			// Pass 0 is the added shadow pass, so every later pass is handed to the superclass
			// shifted down by one to keep its own pass numbering.
			if (pass > 0) {
				super.drawItem(g2, state, dataArea, info, plot, domainAxis, rangeAxis, dataset, series, item, crosshairState, pass - 1);
				return;
			}
			if (shadow.hasShadow(series)) {
				// The flag and the transform are reset in finally, so an exception in drawing
				// cannot leave later items gray or shifted.
				AffineTransform original = shadow.shift(g2);
				shadowPass = true;
				try {
					// Series without a shadow draw nothing in pass 0.
					super.drawItem(g2, state, dataArea, info, plot, domainAxis, rangeAxis, dataset, series, item, crosshairState, 0);
				} finally {
					shadowPass = false;
					g2.setTransform(original);
				}
			}
		}

		@Override
		public Paint getItemPaint(int row, int column) {
			// While the flag is set, the superclass drawing code picks up the shadow paint and
			// stroke through these getters.
			return shadowPass? SHADOW_COLOR : super.getItemPaint(row, column);
		}

		@Override
		public Stroke getItemStroke(int row, int column) {
			return shadowPass? shadow.getStroke() : super.getItemStroke(row, column);
		}

		@Override
		protected void addEntity(EntityCollection entities, Shape hotspot, XYDataset dataset, int series, int item, double entityX, double entityY) {
			// Don't record mouse hotspots for shadows in the chart entity.
			if (!shadowPass) {
				// Keeps tooltips and clicks bound to the real trace, not to the shifted copy.
				super.addEntity(entities, hotspot, dataset, series, item, entityX, entityY);
			}
		}
	}

	/**
	 * Same shadow scheme as StepRenderer, for line and shape series.
	 */
	static final class LineAndShapeRenderer extends XYLineAndShapeRenderer {

		private static final long serialVersionUID = 1L;

		private final transient MathTraceShadow shadow;

		/** Only valid during the shadow drawing pass in {@link #drawItem}. */
		private transient boolean shadowPass;

		LineAndShapeRenderer(MathTraceShadow shadow, boolean linesVisible, boolean shapesVisible) {
			super(linesVisible, shapesVisible);
			this.shadow = shadow;
		}

		@Override
		public int getPassCount() {
			// One extra pass for the shadows.
			return super.getPassCount() + 1;
		}

		@Override
		public void drawItem(Graphics2D g2, XYItemRendererState state, Rectangle2D dataArea, PlotRenderingInfo info,
				XYPlot plot, ValueAxis domainAxis, ValueAxis rangeAxis, XYDataset dataset, int series, int item,
				CrosshairState crosshairState, int pass) {
			if (pass > 0) {
				super.drawItem(g2, state, dataArea, info, plot, domainAxis, rangeAxis, dataset, series, item, crosshairState, pass - 1);
				return;
			}
			if (shadow.hasShadow(series)) {
				AffineTransform original = shadow.shift(g2);
				shadowPass = true;
				try {
					super.drawItem(g2, state, dataArea, info, plot, domainAxis, rangeAxis, dataset, series, item, crosshairState, 0);
					// This superclass draws lines in its pass 0 and shapes in pass 1, so both run
					// here to shadow them; null rendering info keeps shapes from adding entities
					// for the shadow.
					super.drawItem(g2, state, dataArea, null, plot, domainAxis, rangeAxis, dataset, series, item, crosshairState, 1);
				} finally {
					shadowPass = false;
					g2.setTransform(original);
				}
			}
		}

		@Override
		public Paint getItemPaint(int row, int column) {
			return shadowPass? SHADOW_COLOR : super.getItemPaint(row, column);
		}

		@Override
		public Stroke getItemStroke(int row, int column) {
			return shadowPass? shadow.getStroke() : super.getItemStroke(row, column);
		}
	}
}
