package at.lcm.x2c.gui.scope.xyview;

import at.lcm.x2c.gui.scope.common.AxisRange;

import java.util.List;

import org.jfree.data.Range;

public final class XyAxisScaler {

	// constants

	public static final double MARGIN=0.05;
	public static final Range DEFAULT_RANGE=new Range(0.0, 1.0);
	private static final double SINGLE_VALUE_RELATIVE_SPAN=0.1;
	private static final double SINGLE_VALUE_MIN_SPAN=0.5;

	// construction

	private XyAxisScaler() {
	}

	// operations

	public static Range dataRange(List<double[]> values) { // null if there are no finite values
		// Starts inverted so that with no finite value lower stays above upper and the check below
		// returns null.
		double lower=Double.POSITIVE_INFINITY, upper=Double.NEGATIVE_INFINITY;
		for (double[] array : values) {
			for (double value : array) {
				// NaN and infinite samples are ignored so a single gap or overflow cannot blow the
				// range up.
				if (Double.isNaN(value) || Double.isInfinite(value)) {
					continue;
				}
				lower=Math.min(lower, value);
				upper=Math.max(upper, value);
			}
		}
		if (lower>upper) {
			return null;
		}
		return new Range(lower, upper);
	}

	public static Range withMargin(Range range) {
		double length=range.getLength();
		if (length>0) {
			// Pads each side by 5% of the span, e.g. 10..20 becomes 9.5..20.5.
			return new Range(range.getLowerBound()-length*MARGIN, range.getUpperBound()+length*MARGIN);
		}
		// all points have the same value: expand symmetrically around it
		double value=range.getCentralValue();
		// Half width is 10% of the value but at least 0.5, e.g. 20 gives 18..22 and 0 gives
		// -0.5..0.5, so the axis never has zero length.
		double half=Math.max(Math.abs(value)*SINGLE_VALUE_RELATIVE_SPAN, SINGLE_VALUE_MIN_SPAN);
		return new Range(value-half, value+half);
	}

	public static Range axisRange(AxisRange setting, List<double[]> values) {
		if (!setting.auto) {
			return new Range(setting.min, setting.max);
		}
		Range data=dataRange(values);
		return data==null ? DEFAULT_RANGE : withMargin(data);
	}

	// Widens the narrower of the two ranges symmetrically around its centre so that
	// one screen unit spans the same data units along both axes.
	public static Range[] equalize(Range x, Range y, double axisWidth, double axisHeight) {
		// With no usable pixel size yet the ranges are returned unchanged, avoiding a division by
		// zero.
		if (axisWidth<=0 || axisHeight<=0) {
			return new Range[] { x, y };
		}
		// The coarser axis sets the scale, e.g. x 0..10 on 100 px and y 0..10 on 50 px gives 0.2
		// per pixel, so x widens to 20 units.
		double unitsPerPixel=Math.max(x.getLength()/axisWidth, y.getLength()/axisHeight);
		return new Range[] { around(x, unitsPerPixel*axisWidth), around(y, unitsPerPixel*axisHeight) };
	}

	private static Range around(Range range, double length) {
		// Never shrinks a range, so the data stays inside both axes.
		if (length<=range.getLength()) {
			return range;
		}
		double centre=range.getCentralValue();
		return new Range(centre-length/2, centre+length/2);
	}

}
