package at.lcm.x2c.gui.scope.xyview;

import java.awt.BasicStroke;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Stroke;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Line2D;
import java.awt.geom.Rectangle2D;

import org.jfree.chart.annotations.AbstractXYAnnotation;
import org.jfree.chart.axis.ValueAxis;
import org.jfree.chart.plot.PlotRenderingInfo;
import org.jfree.chart.plot.XYPlot;

// Marks the cursor position on every non-empty trace of the XY plot.
public class XyCursorAnnotation extends AbstractXYAnnotation {

	// constants

	private static final long serialVersionUID=1L;

	static final double RING_RADIUS=4.0; // view pixels
	static final double CROSS_LENGTH=4.0; // view pixels, length of the center cross arms
	private static final Font LABEL_FONT=new Font("SansSerif", Font.BOLD, 10);
	static final double LABEL_OFFSET=3.0; // gap between ring and label in view pixels
	private static final Stroke STROKE=new BasicStroke(1.5f);

	// attributes

	private final String letter; // null draws no label
	private XyTraceData data=XyTraceData.EMPTY;
	private int index;

	// construction

	public XyCursorAnnotation(String letter) {
		this.letter=letter;
	}

	// operations

	public void setCursor(XyTraceData data, int index) {
		this.data=data;
		this.index=index;
	}

	@Override
	public void draw(Graphics2D g2, XYPlot plot, Rectangle2D dataArea,
			ValueAxis domainAxis, ValueAxis rangeAxis, int rendererIndex,
			PlotRenderingInfo info) {
		Stroke savedStroke=g2.getStroke();
		Font savedFont=g2.getFont();
		g2.setStroke(STROKE);
		for (XyTraceData.Trace t : data.getTraces()) {
			if (t.size()==0) continue;
			// With one index for all traces, a shorter trace shows its last point rather than
			// being skipped.
			int idx=Math.min(index, t.size()-1); // clamp to the last point of shorter traces
			double x=domainAxis.valueToJava2D(t.x[idx], dataArea, plot.getDomainAxisEdge());
			double y=rangeAxis.valueToJava2D(t.y[idx], dataArea, plot.getRangeAxisEdge());
			// Points that map to NaN are skipped so no NaN shape is drawn.
			if (Double.isNaN(x) || Double.isNaN(y)) continue;
			g2.setPaint(t.color);
			// ring around the point
			g2.draw(new Ellipse2D.Double(x-RING_RADIUS, y-RING_RADIUS, 2*RING_RADIUS, 2*RING_RADIUS));
			// center cross
			g2.draw(new Line2D.Double(x-RING_RADIUS-CROSS_LENGTH, y, x-RING_RADIUS, y));
			g2.draw(new Line2D.Double(x+RING_RADIUS, y, x+RING_RADIUS+CROSS_LENGTH, y));
			g2.draw(new Line2D.Double(x, y-RING_RADIUS-CROSS_LENGTH, x, y-RING_RADIUS));
			g2.draw(new Line2D.Double(x, y+RING_RADIUS, x, y+RING_RADIUS+CROSS_LENGTH));
			// letter label in trace color
			if (letter!=null) {
				g2.setFont(LABEL_FONT);
				g2.drawString(letter, (float)(x+RING_RADIUS+LABEL_OFFSET), (float)(y-RING_RADIUS-LABEL_OFFSET));
			}
		}
		// Restores stroke and font as the plot shares this Graphics2D with other drawing; paint is
		// left as the last trace colour.
		g2.setStroke(savedStroke);
		g2.setFont(savedFont);
	}

	@Override
	public boolean equals(Object obj) {
		// Identity equality lets the plot remove exactly this instance even when two cursors carry
		// the same letter and data.
		return this==obj; // XYPlot.removeAnnotation compares by equals
	}

	@Override
	public int hashCode() {
		// Kept consistent with identity equals.
		return System.identityHashCode(this);
	}

}
