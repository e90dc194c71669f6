package at.lcm.x2c.gui.scope.xyview;

import java.util.ArrayList;
import java.util.List;

/**
 * Geometry of the per-trace time cues of the XY view: where on the trace
 * direction arrows go, and the screen directions they point along.
 *
 * <p>The direction helpers skip segments shorter than a minimum length, so
 * repeated or nearly repeated samples do not decide a direction; they return
 * null when no usable segment is found, and callers then draw no arrow.
 *
 * <p>Screen coordinates follow java2D convention: x right, y down. Every method
 * is side-effect free.
 */
public final class XyTimeCues {

	/** Direction arrows drawn per trace. */
	public static final int ARROW_COUNT = 8;

	/** Minimum screen distance in points for a segment to count as a direction. */
	public static final double ARROW_MIN_SEGMENT = 4.0;

	/** How many samples the search walks forward/backward for a usable segment. */
	public static final int ARROW_LOOKAHEAD = 20;

	private XyTimeCues() {
	}

	/**
	 * The sample indices to put direction arrows on: up to {@code arrows}
	 * interior indices spread evenly over the trace, endpoints and duplicates
	 * excluded. Empty for fewer than two samples or no arrows.
	 */
	public static int[] arrowIndices(final int length, final int arrows) {
		final List<Integer> indices = new ArrayList<Integer>();
		if ((length >= 2) && (arrows >= 1)) {
			for (int k = 1; k <= arrows; k++) {
				// Even spacing at k/(arrows+1) of the span. For length 10 and 8 arrows, k=1 gives
				// round(9/9) = 1 and k=8 gives 8; short traces round onto the same index or an
				// endpoint, so fewer indices come back.
				final int index = (int) Math.round((double) (k * (length - 1)) / (arrows + 1));
				final Integer candidate = Integer.valueOf(index);
				// contains works because the candidates rise monotonically; a linear scan over at
				// most arrows entries.
				if ((index > 0) && (index < (length - 1)) && !indices.contains(candidate)) {
					indices.add(candidate);
				}
			}
		}
		final int[] result = new int[indices.size()];
		for (int i = 0; i < result.length; i++) {
			result[i] = indices.get(i).intValue();
		}
		return result;
	}

	/**
	 * The unit screen direction of the curve when leaving sample {@code index},
	 * taken from the first segment of at least {@code minSegment} within the
	 * next {@code lookahead} samples. Null for an out-of-range or NaN anchor or
	 * when no such segment exists.
	 */
	public static double[] arrowDirection(final double[] sx, final double[] sy, final int index,
			final double minSegment, final int lookahead) {
		if ((index < 0) || (index >= sx.length) || Double.isNaN(sx[index]) || Double.isNaN(sy[index])) {
			return null;
		}
		// The search is bounded by lookahead, so a curve that stays within minSegment for more
		// than 20 samples gives null instead of a far-away direction.
		final int last = Math.min(sx.length - 1, index + lookahead);
		for (int j = index + 1; j <= last; j++) {
			// The direction is measured from the anchor to sample j, not between neighbours, so
			// many tiny steps add up until they reach minSegment. NaN samples in between are
			// skipped.
			final double dx = sx[j] - sx[index];
			final double dy = sy[j] - sy[index];
			if (!Double.isNaN(dx) && !Double.isNaN(dy)) {
				final double length = Math.sqrt(dx * dx + dy * dy);
				if (length >= minSegment) {
					return new double[] {dx / length, dy / length};
				}
			}
		}
		return null;
	}

	/**
	 * The unit screen direction of the curve when arriving at sample
	 * {@code index}, taken from the first segment of at least
	 * {@code minSegment} within the previous {@code lookbehind} samples. Null
	 * for an out-of-range or NaN anchor or when no such segment exists.
	 */
	public static double[] arrivalDirection(final double[] sx, final double[] sy, final int index,
			final double minSegment, final int lookbehind) {
		if ((index < 0) || (index >= sx.length) || Double.isNaN(sx[index]) || Double.isNaN(sy[index])) {
			return null;
		}
		// Mirror image of arrowDirection: it walks backwards from index, and dx and dy point from
		// the earlier sample towards the anchor, so the direction is the one of arrival.
		final int first = Math.max(0, index - lookbehind);
		for (int j = index - 1; j >= first; j--) {
			final double dx = sx[index] - sx[j];
			final double dy = sy[index] - sy[j];
			if (!Double.isNaN(dx) && !Double.isNaN(dy)) {
				final double length = Math.sqrt(dx * dx + dy * dy);
				if (length >= minSegment) {
					return new double[] {dx / length, dy / length};
				}
			}
		}
		return null;
	}
}
