package at.lcm.x2c.gui.scope.xyview;

import at.lcm.x2c.gui.scope.common.PlotTheme;
import at.lcm.x2c.gui.scope.common.ViewChannels;
import at.lcm.x2c.scope.ChannelConfig;
import at.lcm.x2c.scope.Scope;

import java.awt.Color;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/** An immutable snapshot of the XY traces derived from the scope channels. */
public final class XyTraceData {

	/** One X-Y pair of channels: the smallest drawable unit. */
	public static final class Trace {

		/** Trace slot, 0..3 = T1..T4. */
		public final int index;
		public final Color color;
		public final String xName;
		public final String yName;
		public final String xLabel;
		public final String yLabel;
		public final String xUnit;
		public final String yUnit;
		/** Time of each point [ms]. */
		public final double[] t;
		public final double[] x;
		public final double[] y;

		Trace(int index, Color color, String xName, String yName, String xLabel, String yLabel,
				String xUnit, String yUnit, double[] t, double[] x, double[] y) {
			this.index = index;
			this.color = color;
			this.xName = xName;
			this.yName = yName;
			this.xLabel = xLabel;
			this.yLabel = yLabel;
			this.xUnit = xUnit;
			this.yUnit = yUnit;
			this.t = t;
			this.x = x;
			this.y = y;
		}

		/** Number of points. */
		public int size() {
			// t, x and y always have the same length, so x alone gives the count.
			return x.length;
		}
	}

	/** A snapshot without traces. */
	public static final XyTraceData EMPTY = new XyTraceData(new ArrayList<Trace>());

	private final List<Trace> traces;

	private XyTraceData(List<Trace> traces) {
		// The wrapped lists are only made inside this class, so the unmodifiable view keeps the
		// snapshot fixed.
		this.traces = Collections.unmodifiableList(traces);
	}

	/**
	 * Pairs the channels of every enabled trace whose X and Y channel are both enabled; both value
	 * vectors are cut to the common length, the time comes from the X channel.
	 */
	public static XyTraceData fromScope(Scope scope, XySettings settings) {
		List<ChannelConfig> channels = ViewChannels.channelsOf(scope);
		List<Trace> result = new ArrayList<>();
		for (int i = 0; i < settings.traces.length; i++) {
			XySettings.XyTrace trace = settings.traces[i];
			if (!trace.enabled || !ViewChannels.isValidChannel(trace.xChannel)
					|| !ViewChannels.isValidChannel(trace.yChannel)) {
				continue;
			}
			ChannelConfig xChannel = channels.get(trace.xChannel);
			ChannelConfig yChannel = channels.get(trace.yChannel);
			// The settings index can be valid while the channel list has no usable entry there;
			// such traces are skipped, not drawn empty.
			if (xChannel == null || yChannel == null || !xChannel.isEnabled() || !yChannel.isEnabled()) {
				continue;
			}
			double[] x = xChannel.getValueVector();
			double[] y = yChannel.getValueVector();
			double[] t = xChannel.getTimestampVector(scope.getModelSampleTime());
			// n is the shortest of the three vectors, so t, x and y all end up with n points; e.g.
			// 1000 X values, 998 Y values and 1000 times give 998 points each.
			int n = Math.min(Math.min(x.length, y.length), t.length);
			// Arrays.copyOf gives a new array, so the scaling below never touches the vector the
			// channel returned.
			t = Arrays.copyOf(t, n);
			for (int j = 0; j < n; j++) {
				// The factor 1e3 turns the timestamps into the [ms] of Trace.t; e.g. 0.0025
				// becomes 2.5.
				t[j] *= 1e3;
			}
			// The slot i is kept as the index so visibleIn can look up the same settings entry
			// later.
			result.add(new Trace(i, PlotTheme.current().trace(trace.color),
					ViewChannels.channelName(trace.xChannel), ViewChannels.channelName(trace.yChannel),
					xChannel.getDisplayLabel(), yChannel.getDisplayLabel(), xChannel.getUnit(), yChannel.getUnit(),
					t, Arrays.copyOf(x, n), Arrays.copyOf(y, n)));
		}
		return new XyTraceData(result);
	}

	/** A snapshot without the traces set invisible. */
	public XyTraceData visibleIn(XySettings settings) {
		List<Trace> result = new ArrayList<>();
		for (Trace trace : traces) {
			// trace.index points into settings.traces, so the settings passed here need at least
			// as many trace slots as those the snapshot was built from.
			if (settings.traces[trace.index].visible) {
				result.add(trace);
			}
		}
		return new XyTraceData(result);
	}

	public List<Trace> getTraces() {
		return traces;
	}

	/** The point count of the longest trace, 0 without traces. */
	public int getMaxSize() {
		int max = 0;
		for (Trace trace : traces) {
			max = Math.max(max, trace.size());
		}
		return max;
	}

	public boolean isEmpty() {
		return traces.isEmpty();
	}

}
