package at.lcm.x2c.gui.scope.fftview;

import at.lcm.x2c.gui.scope.common.PlotTheme;
import at.lcm.x2c.gui.scope.common.ViewChannels;
import at.lcm.x2c.gui.scope.fftview.dsp.SampleCheck;
import at.lcm.x2c.gui.scope.fftview.dsp.Spectrum;
import at.lcm.x2c.scope.ChannelConfig;
import at.lcm.x2c.scope.Scope;

import java.awt.Color;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/** An immutable snapshot of the FFT traces derived from the scope channels. */
public final class FftTraceData {

	public static final String TOO_SHORT = "Analysis range too short";
	public static final String NOT_FINITE = "Samples are not finite: no spectrum";
	public static final String NOT_EQUIDISTANT = "Samples are not equidistant: no spectrum";

	/** A single transformed channel: the smallest drawable unit. */
	public static final class Trace {

		public final int index;
		public final Color color;
		public final String channelName;
		public final String label;
		public final String unit;
		public final int sampleCount;
		/** Sample interval. */
		public final double dt;
		/** Frequency axis. */
		public final double[] frequencies;
		/** Peak amplitudes. */
		public final double[] peak;

		Trace(int index, Color color, String channelName, String label, String unit, int sampleCount,
				double dt, double[] frequencies, double[] peak) {
			this.index = index;
			this.color = color;
			this.channelName = channelName;
			this.label = label;
			this.unit = unit;
			this.sampleCount = sampleCount;
			this.dt = dt;
			this.frequencies = frequencies;
			this.peak = peak;
		}

		/** Frequency-bin width. */
		public double df() {
			// Bin width is 1/(N*dt); e.g. 1000 samples at 1 ms spacing give 1 Hz.
			return 1 / (sampleCount * dt);
		}
	}

	/** A snapshot without traces. */
	public static final FftTraceData EMPTY = new FftTraceData(new ArrayList<Trace>(), null, true);

	private final List<Trace> traces;
	private final String message;
	private final boolean timeKnown;

	private FftTraceData(List<Trace> traces, String message, boolean timeKnown) {
		this.traces = Collections.unmodifiableList(traces);
		this.message = message;
		this.timeKnown = timeKnown;
	}

	/** Transforms all enabled, non-hidden channels of the scope over their whole range. */
	public static FftTraceData fromScope(Scope scope, FftSettings settings) {
		return fromScope(scope, settings, FftGate.ALL);
	}

	/** Transforms all enabled, non-hidden channels of the scope within the gate's range. */
	public static FftTraceData fromScope(Scope scope, FftSettings settings, FftGate gate) {
		return build(ViewChannels.channelsOf(scope), scope.getModelSampleTime(),
				scope.getModel() != null, settings, gate);
	}

	/** Transforms the enabled, non-hidden channels over their whole range. */
	public static FftTraceData build(List<ChannelConfig> channels, double modelSampleTime,
			boolean modelValid, FftSettings settings) {
		return build(channels, modelSampleTime, modelValid, settings, FftGate.ALL);
	}

	/**
	 * Transforms the enabled, non-hidden channels, trimmed to the gate's range. A channel without
	 * samples yields an empty trace; a range that cannot be analyzed yields no traces and a message.
	 */
	public static FftTraceData build(List<ChannelConfig> channels, double modelSampleTime,
			boolean modelValid, FftSettings settings, FftGate gate) {
		List<Trace> result = new ArrayList<>();
		// Channels beyond the settings' twelve hidden flags are never transformed.
		int traceCount = Math.min(channels.size(), FftSettings.CHANNEL_COUNT);
		for (int i = 0; i < traceCount; i++) {
			ChannelConfig channel = channels.get(i);
			if (settings.hiddenChannels[i] || channel == null || !channel.isEnabled()) {
				continue;
			}
			double[] values = channel.getValueVector();
			double[] timestamps = channel.getTimestampVector(1.0);
			int available = Math.min(values.length, timestamps.length);
			String channelName = ViewChannels.channelName(i);
			Color color = PlotTheme.current().trace(channel.getColor());
			// A channel with no samples still gets an empty trace so it stays listed, and dt is
			// NaN.
			if (available == 0) {
				result.add(new Trace(i, color, channelName, channel.getDisplayLabel(),
						channel.getUnit(), 0, Double.NaN, new double[0], new double[0]));
				continue;
			}
			// The gate sees only timestamps that have a matching value, since both vectors may
			// differ in length.
			int[] window = gate.indexRange(Arrays.copyOf(timestamps, available), modelSampleTime);
			if (window == null) {
				// One range that cannot be analyzed discards every trace, so all channels share
				// the same message.
				return new FftTraceData(new ArrayList<Trace>(), TOO_SHORT, modelValid);
			}
			double[] windowValues = Arrays.copyOfRange(values, window[0], window[1] + 1);
			double[] windowTimes = Arrays.copyOfRange(timestamps, window[0], window[1] + 1);
			String problem = problemOf(windowValues, windowTimes);
			if (problem != null) {
				return new FftTraceData(new ArrayList<Trace>(), problem, modelValid);
			}
			// The sample step is in model ticks, so multiplying by the model sample time gives
			// seconds.
			double dt = SampleCheck.step(windowTimes) * modelSampleTime;
			int sampleCount = windowValues.length;
			result.add(new Trace(i, color, channelName, channel.getDisplayLabel(),
					channel.getUnit(), sampleCount, dt, Spectrum.frequencies(sampleCount, dt),
					Spectrum.amplitudes(windowValues, settings.window, settings.dcRemoval)));
		}
		return new FftTraceData(result, null, modelValid);
	}

	/** The reason the range cannot be analyzed, or {@code null}. */
	private static String problemOf(double[] values, double[] timestamps) {
		if (!SampleCheck.isLongEnough(values.length)) {
			return TOO_SHORT;
		}
		if (!SampleCheck.isFinite(values)) {
			return NOT_FINITE;
		}
		if (Double.isNaN(SampleCheck.step(timestamps))) {
			return NOT_EQUIDISTANT;
		}
		return null;
	}

	/** A snapshot without the traces hidden after being transformed. */
	public FftTraceData visibleIn(FftSettings settings, List<ChannelConfig> channels) {
		List<Trace> result = new ArrayList<>();
		for (Trace trace : traces) {
			// A trace whose channel is now missing or disabled is dropped along with the hidden
			// ones.
			ChannelConfig channel = trace.index < channels.size() ? channels.get(trace.index) : null;
			if (!settings.hiddenChannels[trace.index] && channel != null && channel.isEnabled()) {
				result.add(trace);
			}
		}
		return new FftTraceData(result, message, timeKnown);
	}

	/** A snapshot with replaced amplitudes, one array per channel; traces with a {@code null} array are dropped. */
	FftTraceData withPeaks(double[][] peaks) {
		List<Trace> result = new ArrayList<>();
		for (Trace trace : traces) {
			// The peaks array is indexed by channel index, not trace position, so it must cover
			// every channel index in use.
			double[] peak = peaks[trace.index];
			if (peak != null) {
				result.add(new Trace(trace.index, trace.color, trace.channelName, trace.label,
						trace.unit, trace.sampleCount, trace.dt, trace.frequencies, peak.clone()));
			}
		}
		// The message is cleared because replaced amplitudes come from traces that were analyzed.
		return new FftTraceData(result, null, timeKnown);
	}

	public List<Trace> getTraces() {
		return traces;
	}

	/** The reason the traces are empty, or {@code null}. */
	public String getMessage() {
		return message;
	}

	public boolean isTimeKnown() {
		return timeKnown;
	}

	public boolean isEmpty() {
		return traces.isEmpty();
	}

	/** The unit all traces share, or {@code null} if they differ. */
	public String commonUnit() {
		String result = null;
		for (Trace trace : traces) {
			// A null unit counts as empty, so a null and an empty unit match; with no traces the
			// result is "".
			String unit = trace.unit == null ? "" : trace.unit;
			if (result == null) {
				result = unit;
			}
			else if (!result.equals(unit)) {
				return null;
			}
		}
		return result == null ? "" : result;
	}
}
