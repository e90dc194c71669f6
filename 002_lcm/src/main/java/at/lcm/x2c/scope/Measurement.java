package at.lcm.x2c.scope;

import java.util.EnumSet;
import java.util.Set;

/**
 * A numeric value measured from one channel's samples between two sample indices. Each
 * measurement carries its label and description and, via {@link #getUnit(String)}, the unit it is
 * shown in.
 *
 * <p>Mean, RMS and Std Dev of a periodic signal are taken over whole periods only. Frequency,
 * Period and Duty are only defined for a periodic signal; a measurement that cannot be computed
 * yields {@code NaN}.
 */
public enum Measurement {
	/**
	 * The kind of signal: DC if it is nearly constant, periodic if its rising edges occur at a
	 * regular rate, other for anything else. Its value is the ordinal of the {@link SignalType}.
	 */
	SIGNAL_TYPE("Type", "DC, periodic or other: how Mean, RMS and Std Dev are taken") {
		@Override
		double evaluate(double[] time, double[] values, int first, int last) {
			// A null type means no valid sample at all, or no time axis for a non-DC signal; both
			// give NaN.
			SignalType type = analyze(time, values, first, last).type;
			return type == null ? Double.NaN : type.ordinal();
		}

		@Override
		public String getUnit(String channelUnit) {
			return "";
		}

		@Override
		public String getText(double value) {
			// Any value that is not an ordinal of SignalType, NaN included, shows as the number
			// itself.
			if (Double.isNaN(value) || value < 0 || value >= SignalType.values().length) {
				return null;
			}
			return SignalType.values()[(int) value].getLabel();
		}
	},
	/** The smallest sample. */
	MIN("Min", "Smallest value") {
		@Override
		double evaluate(double[] time, double[] values, int first, int last) {
			double result = Double.NaN;
			for (int i = first; i <= last; i++) {
				// NaN samples are skipped; the result stays NaN only if every sample in the range
				// is NaN.
				if (!Double.isNaN(values[i]) && (Double.isNaN(result) || values[i] < result)) {
					result = values[i];
				}
			}
			return result;
		}
	},
	/** The greatest sample. */
	MAX("Max", "Largest value") {
		@Override
		double evaluate(double[] time, double[] values, int first, int last) {
			double result = Double.NaN;
			for (int i = first; i <= last; i++) {
				if (!Double.isNaN(values[i]) && (Double.isNaN(result) || values[i] > result)) {
					result = values[i];
				}
			}
			return result;
		}
	},
	/** The full extent of the signal, MAX minus MIN. */
	PEAK_TO_PEAK("Pk-Pk", "Max \u2212 Min") {
		@Override
		double evaluate(double[] time, double[] values, int first, int last) {
			// NaN if either end is NaN, that is if the range holds no valid sample.
			return MAX.evaluate(time, values, first, last) - MIN.evaluate(time, values, first, last);
		}
	},
	/**
	 * The mean value, over whole periods if the signal is periodic, so it is not biased by
	 * unaligned ends of a strongly non-sinusoidal signal's cycle.
	 */
	MEAN("Mean", "Average, over whole periods if periodic") {
		@Override
		double evaluate(double[] time, double[] values, int first, int last) {
			Analysis analysis = analyze(time, values, first, last);
			return mean(values, analysis.spanFirst, analysis.spanLast);
		}
	},
	/**
	 * The root mean square, counting the DC component, over whole periods if the signal is
	 * periodic, since the RMS of a strongly non-sinusoidal signal's partial cycle is biased.
	 */
	RMS("RMS", "Root mean square, DC included, over whole periods if periodic") {
		@Override
		double evaluate(double[] time, double[] values, int first, int last) {
			Analysis analysis = analyze(time, values, first, last);
			return rms(values, analysis.spanFirst, analysis.spanLast);
		}
	},
	/**
	 * The standard deviation, the RMS of the AC component around the mean, over whole periods if
	 * the signal is periodic. Computed directly from the samples rather than as
	 * {@code sqrt(RMS^2 - Mean^2)}, which is exact in theory but cancels catastrophically when the
	 * mean dwarfs the deviation.
	 */
	STD_DEV("Std Dev", "RMS of the AC part, \u221a(RMS\u00b2 \u2212 Mean\u00b2)") {
		@Override
		double evaluate(double[] time, double[] values, int first, int last) {
			Analysis analysis = analyze(time, values, first, last);
			return stdDev(values, analysis.spanFirst, analysis.spanLast);
		}
	},
	/** The frequency, 1/period, of a periodic signal. */
	FREQUENCY("Freq", "Frequency of a periodic signal, 1 / Period") {
		@Override
		double evaluate(double[] time, double[] values, int first, int last) {
			double period = periodicEdges(time, values, first, last).getPeriod();
			// time[] is in milliseconds, the frequency is per second.
			return MILLISECONDS_PER_SECOND / period;
		}

		/** A cycle rate, not a quantity attached to the channel's own unit. */
		@Override
		public String getUnit(String channelUnit) {
			return "Hz";
		}
	},
	/** The time of one whole period of a periodic signal. */
	PERIOD("Period", "Mean period of a periodic signal") {
		@Override
		double evaluate(double[] time, double[] values, int first, int last) {
			double period = periodicEdges(time, values, first, last).getPeriod();
			// time[] is in milliseconds, the period is given in seconds.
			return period / MILLISECONDS_PER_SECOND;
		}

		/** The time one period lasts, not the channel's own unit. */
		@Override
		public String getUnit(String channelUnit) {
			return "s";
		}
	},
	/** The share of one period spent above the mid level (Min + Max) / 2, in percent. */
	DUTY_CYCLE("Duty", "Share of the period above the mid level (Min + Max) / 2") {
		@Override
		double evaluate(double[] time, double[] values, int first, int last) {
			// High time 30 ms over a 100 ms span of whole periods gives 0.3, shown as 30 %.
			return periodicEdges(time, values, first, last).getDutyCycle() * PERCENT;
		}

		/** A ratio, not a quantity attached to the channel's unit. */
		@Override
		public String getUnit(String channelUnit) {
			return "%";
		}
	};

	/**
	 * Width of the hysteresis band around the mid level, as a fraction of the peak-to-peak range:
	 * the signal has to rise above the upper threshold before a rising edge counts, and to fall
	 * below the lower one before a falling edge counts, which keeps noise samples around the mid
	 * level from generating false edges.
	 */
	static final double EDGE_HYSTERESIS = 0.2;

	private static final double MILLISECONDS_PER_SECOND = 1000.0;
	private static final double PERCENT = 100.0;

	/**
	 * Below this ratio of the peak-to-peak range to the largest absolute value the signal counts
	 * as DC, whatever the absolute values.
	 */
	static final double DC_TOLERANCE = 1E-2;
	/**
	 * The largest deviation of the shortest or the longest period from the mean period, as a
	 * fraction of the mean one, for regarding the signal as periodic.
	 */
	static final double PERIOD_TOLERANCE = 0.05;
	/** The fewest rising edges a period can be measured from. */
	static final int MIN_PERIODS = 2;
	private static final String LIST_SEPARATOR = ",";

	private final String label;
	private final String description;

	public static enum SignalType {
		/** Nearly constant, within {@link #DC_TOLERANCE}. */
		DC("DC"),
		/** Rising edges at a regular rate. */
		PERIODIC("Periodic"),
		/** Anything else. */
		OTHER("Other");

		private final String label;

		private SignalType(String label) {
			this.label = label;
		}

		public String getLabel() {
			return label;
		}
	}

	private Measurement(String label, String description) {
		this.label = label;
		this.description = description;
	}

	public String getDescription() {
		return description;
	}

	public String getLabel() {
		return label;
	}

	@Override
	public String toString() {
		return label;
	}

	/**
	 * Computes this measurement from the samples of one channel between two sample indices.
	 *
	 * @param time the timestamps of the samples, or {@code null}; ignored if shorter than the
	 *        range, in which case no edges can be found
	 * @param values the samples of the channel, {@code NaN} being a missing sample
	 * @param from the first sample to consider, clamped to a valid index
	 * @param to the last sample to consider, clamped to a valid index
	 * @return the measured value, {@code NaN} if the range is reversed or empty
	 */
	public double compute(double[] time, double[] values, int from, int to) {
		if (values == null) {
			// A null sample array yields NaN rather than an exception, like an empty or reversed
			// range.
			return Double.NaN;
		}
		int first = Math.max(0, from);
		// Clamping means an out-of-range "to" still measures up to the last sample; only first >
		// last after clamping gives NaN.
		int last = Math.min(values.length - 1, to);
		if (first > last) {
			return Double.NaN;
		}
		// A time axis shorter than the clamped range is dropped as a whole, so edges are never
		// searched with missing timestamps and only MIN, MAX and unaligned averages remain
		// meaningful.
		return evaluate(time != null && time.length > last ? time : null, values, first, last);
	}

	/** Computes this measurement without a time axis. */
	public double compute(double[] values, int from, int to) {
		return compute(null, values, from, to);
	}

	/**
	 * Computes the measurement, for the span first..last, with whole-period measurements taking
	 * whole cycles of the signal.
	 */
	abstract double evaluate(double[] time, double[] values, int first, int last);

	/**
	 * Rising and falling edges of a signal at its mid level, the crossings interpolated between
	 * the samples for finding the edge positions more precisely than the sample grid.
	 */
	private static final class Edges {
		/** Rising edges found. */
		private int risingCount;
		/** Time of the first rising edge, or NaN if there was none. */
		private double firstRising = Double.NaN;
		/** Time of the last rising edge, or NaN if there was none. */
		private double lastRising = Double.NaN;
		/** Total time between the rising and following falling edges, in the time unit. */
		private double highTime;
		/** Shortest and longest period between two rising edges, in the time unit. */
		private double shortestPeriod = Double.POSITIVE_INFINITY;
		private double longestPeriod = Double.NEGATIVE_INFINITY;

		/**
		 * The mean duration of one period, averaging over all whole periods between the first and
		 * the last rising edge, not any single period, which would be biased by a non-sinusoidal
		 * signal's cycle fluctuations.
		 */
		double getPeriod() {
			// Needs at least MIN_PERIODS rising edges and a positive span; e.g. 5 edges at 0, 10,
			// 20, 30, 40 ms give (40 - 0) / 4 = 10 ms.
			return risingCount < MIN_PERIODS || lastRising <= firstRising ? Double.NaN
				: (lastRising - firstRising) / (risingCount - 1);
		}

		double getDutyCycle() {
			return risingCount < MIN_PERIODS || lastRising <= firstRising ? Double.NaN
				: highTime / (lastRising - firstRising);
		}
	}

	/**
	 * Finds all edges between first and last, interpolating each crossing of the mid level between
	 * its two neighboring samples. A crossing only counts once the signal has gone on beyond the
	 * threshold on the other side of the mid level; returning beyond the threshold of the current
	 * state cancels it.
	 */
	private static Edges findEdges(double[] time, double[] values, int first, int last) {
		Edges edges = new Edges();
		if (time == null) {
			return edges;
		}
		double min = MIN.evaluate(time, values, first, last);
		double max = MAX.evaluate(time, values, first, last);
		// A range of equal values has no mid level to cross, so no edges are reported.
		if (Double.isNaN(min) || max <= min) {
			return edges;
		}
		double level = (min + max) / 2;
		// Half the hysteresis band on either side of the mid level.
		double band = EDGE_HYSTERESIS / 2 * (max - min);
		double high = level + band;
		double low = level - band;

		// Null until the first sample beyond a threshold sets the state; no edge is counted before
		// that.
		Boolean above = null;
		double lastCrossing = Double.NaN;
		/* High time of the current period, added upon reaching the next rising edge. */
		double previousHigh = Double.NaN;
		int lastIndex = -1;
		for (int i = first; i <= last; i++) {
			double value = values[i];
			if (Double.isNaN(value)) {
				continue;
			}
			// Only the first mid-level crossing since the last state change is kept, so noise
			// re-crossing inside the band does not move it.
			if (above != null && lastIndex >= 0 && Double.isNaN(lastCrossing)) {
				double lastValue = values[lastIndex];
				if (above ? lastValue > level && value <= level : lastValue < level && value >= level) {
					// Linear interpolation: from 4 to 7 crossing level 5 gives factor 1/3 of the
					// way between the two timestamps.
					double factor = (level - lastValue) / (value - lastValue);
					lastCrossing = time[lastIndex] + factor * (time[i] - time[lastIndex]);
				}
			}
			if (above != null && (above ? value >= high : value <= low)) {
				// Back beyond the threshold of the current state: the crossing was noise.
				lastCrossing = Double.NaN;
			} else if (above != null && above || !(value >= high)) {
				if ((above == null || above) && value <= low) {
					// Falling edge: remember the high time of the current period.
					if (above != null && above && !Double.isNaN(lastCrossing) && edges.risingCount > 0) {
						previousHigh = lastCrossing - edges.lastRising;
					}
					above = Boolean.FALSE;
					lastCrossing = Double.NaN;
				}
			} else {
				// The very first transition to the high state has no crossing to time, since the
				// state was still unknown.
				if (above != null && !Double.isNaN(lastCrossing)) {
					if (edges.risingCount == 0) {
						edges.firstRising = lastCrossing;
					} else {
						// Adding the high time only on the next rising edge keeps a trailing
						// partial period out of the duty cycle.
						edges.highTime += previousHigh;
						double period = lastCrossing - edges.lastRising;
						edges.shortestPeriod = Math.min(edges.shortestPeriod, period);
						edges.longestPeriod = Math.max(edges.longestPeriod, period);
					}
					edges.lastRising = lastCrossing;
					edges.risingCount++;
					previousHigh = Double.NaN;
				}
				above = Boolean.TRUE;
				lastCrossing = Double.NaN;
			}
			// NaN samples never become the previous sample, so a crossing is interpolated across a
			// gap.
			lastIndex = i;
		}
		return edges;
	}

	/**
	 * What whole-period measurements of one signal/span combination take into account: its type,
	 * the rising edges defining its period, and the part of the span covering whole periods.
	 */
	private static final class Analysis {
		private SignalType type;
		private Edges edges = new Edges();
		/** The part of the span covering whole periods, first..last if not periodic. */
		private int spanFirst;
		private int spanLast;
	}

	private static Analysis analyze(double[] time, double[] values, int first, int last) {
		Analysis analysis = new Analysis();
		analysis.spanFirst = first;
		analysis.spanLast = last;
		double min = MIN.evaluate(time, values, first, last);
		double max = MAX.evaluate(time, values, first, last);
		if (Double.isNaN(min)) {
			return analysis;
		}
		// Relative test: 100 to 100.5 counts as DC (0.5 <= 1.005), while 0 to 0.5 does not, since
		// its largest absolute value is only 0.5.
		if (max - min <= DC_TOLERANCE * Math.max(Math.abs(min), Math.abs(max))) {
			analysis.type = SignalType.DC;
			return analysis;
		}
		if (time == null) {
			return analysis;
		}
		Edges edges = findEdges(time, values, first, last);
		analysis.edges = edges;
		analysis.type = SignalType.OTHER;
		double period = edges.getPeriod();
		// MIN_PERIODS + 1 edges are needed, so at least two periods can be compared against each
		// other.
		if (edges.risingCount < MIN_PERIODS + 1 || Double.isNaN(period)) {
			return analysis;
		}
		// Even in a perfectly periodic signal the interpolated periods differ by the sampling
		// granularity, so the allowance is at least twice the mean sample interval.
		double granularity = (time[last] - time[first]) / (last - first);
		double allowance = Math.max(PERIOD_TOLERANCE * period, 2 * granularity);
		if (period - edges.shortestPeriod > allowance || edges.longestPeriod - period > allowance) {
			return analysis;
		}
		analysis.type = SignalType.PERIODIC;
		// The whole periods between the first and last rising edge, trimming any unaligned ends.
		int whole = first;
		while (whole <= last && time[whole] < edges.firstRising) {
			whole++;
		}
		int wholeLast = last;
		// Excludes the sample at the last rising edge, so the span covers whole periods without
		// the start of the next.
		while (wholeLast >= first && time[wholeLast] >= edges.lastRising) {
			wholeLast--;
		}
		// If no sample lies between the edges, the full range is kept.
		if (whole <= wholeLast) {
			analysis.spanFirst = whole;
			analysis.spanLast = wholeLast;
		}
		return analysis;
	}

	/** The edges defining a periodic signal's period, or no edges at all for anything not periodic. */
	private static Edges periodicEdges(double[] time, double[] values, int first, int last) {
		Analysis analysis = analyze(time, values, first, last);
		// FREQUENCY, PERIOD and DUTY_CYCLE thus become NaN for DC and other signals.
		return analysis.type == SignalType.PERIODIC ? analysis.edges : new Edges();
	}

	/** Plain mean, NaN samples not counted. */
	private static double mean(double[] values, int first, int last) {
		double sum = 0;
		int count = 0;
		for (int i = first; i <= last; i++) {
			if (!Double.isNaN(values[i])) {
				sum += values[i];
				count++;
			}
		}
		return count == 0 ? Double.NaN : sum / count;
	}

	/** RMS without mean subtraction, NaN samples not counted. */
	private static double rms(double[] values, int first, int last) {
		double sumOfSquares = 0;
		int count = 0;
		for (int i = first; i <= last; i++) {
			if (!Double.isNaN(values[i])) {
				sumOfSquares += values[i] * values[i];
				count++;
			}
		}
		return count == 0 ? Double.NaN : Math.sqrt(sumOfSquares / count);
	}

	/** The mean-centered deviations, summed after being taken, so no cancellation occurs. */
	private static double stdDev(double[] values, int first, int last) {
		double mean = mean(values, first, last);
		if (Double.isNaN(mean)) {
			return Double.NaN;
		}
		double sumOfSquares = 0;
		int count = 0;
		for (int i = first; i <= last; i++) {
			if (!Double.isNaN(values[i])) {
				double deviation = values[i] - mean;
				sumOfSquares += deviation * deviation;
				count++;
			}
		}
		// count is positive here since mean was not NaN.
		return Math.sqrt(sumOfSquares / count);
	}

	/** The unit of this measurement, by default the channel's unit, empty if there is none. */
	public String getUnit(String channelUnit) {
		return channelUnit == null ? "" : channelUnit;
	}

	/** Whether this measurement is taken over the whole periods if the signal is periodic. */
	public boolean usesWholePeriods() {
		return this == MEAN || this == RMS || this == STD_DEV;
	}

	/**
	 * Whether this measurement depends on the channel's signal type: the whole-period ones, and
	 * FREQUENCY, PERIOD and DUTY_CYCLE, which are only defined for a periodic signal.
	 */
	public boolean requiresSignalType() {
		return usesWholePeriods() || this == FREQUENCY || this == PERIOD || this == DUTY_CYCLE;
	}

	/**
	 * {@code measurements} plus {@link #SIGNAL_TYPE} if any of them requires it
	 * ({@link #requiresSignalType()}); an empty set for {@code null}.
	 */
	public static EnumSet<Measurement> withRequired(Set<Measurement> measurements) {
		EnumSet<Measurement> result = EnumSet.noneOf(Measurement.class);
		if (measurements == null) {
			return result;
		}
		result.addAll(measurements);
		for (Measurement measurement : measurements) {
			if (measurement.requiresSignalType()) {
				result.add(SIGNAL_TYPE);
				// One match suffices; SIGNAL_TYPE is added once.
				break;
			}
		}
		return result;
	}

	/**
	 * The number of whole periods the MEAN, RMS and STD_DEV values of a periodic signal are
	 * computed from, 0 if the signal is not periodic.
	 */
	public static int getWholePeriods(double[] time, double[] values, int from, int to) {
		if (values == null) {
			return 0;
		}
		int first = Math.max(0, from);
		int last = Math.min(values.length - 1, to);
		if (first > last) {
			return 0;
		}
		// Same time-axis rule as compute, so the count matches the span the averages are taken
		// over.
		time = time != null && time.length > last ? time : null;
		Analysis analysis = analyze(time, values, first, last);
		// Rising edges minus one is the number of whole periods; e.g. 5 edges span 4 periods.
		return analysis.type == SignalType.PERIODIC ? analysis.edges.risingCount - 1 : 0;
	}

	/** The text to display instead of this measurement's value, or null for the value itself. */
	public String getText(double value) {
		return null;
	}

	/** The measurements named by {@link #format}, all of them for {@code null}. */
	public static EnumSet<Measurement> parse(String text) {
		if (text == null) {
			// Null means nothing was remembered, so every measurement is shown; an empty string
			// yields an empty set.
			return EnumSet.allOf(Measurement.class);
		}
		EnumSet<Measurement> result = EnumSet.noneOf(Measurement.class);
		for (String name : text.split(LIST_SEPARATOR)) {
			name = name.trim();
			if (name.length() != 0) {
				try {
					// Matches the enum constant names written by format, not the labels.
					result.add(valueOf(name));
				} catch (IllegalArgumentException nameNotFound) {
					// unknown names are ignored
				}
			}
		}
		return result;
	}

	/** The comma-separated names the measurements are remembered by, empty for {@code null}. */
	public static String format(Set<Measurement> measurements) {
		StringBuilder text = new StringBuilder();
		if (measurements == null) {
			return "";
		}
		// Written in declaration order regardless of the set's iteration order, so the text is
		// stable.
		for (Measurement measurement : Measurement.values()) {
			if (measurements.contains(measurement)) {
				if (text.length() > 0) {
					text.append(LIST_SEPARATOR);
				}
				text.append(measurement.name());
			}
		}
		return text.toString();
	}
}
