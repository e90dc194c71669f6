package at.lcm.x2c.gui.scope.fftview;

import at.lcm.x2c.gui.scope.common.CursorLegendBlock;
import at.lcm.x2c.gui.scope.common.ValueFormat;
import at.lcm.x2c.gui.scope.fftview.dsp.HarmonicAnalysis;
import at.lcm.x2c.gui.scope.fftview.dsp.SpectrumScale;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * The measurement-table content builders: the header names and every cell text, free of widgets.
 * All amplitudes follow the active {@link SpectrumScale} and Y unit.
 */
final class FftTableContent {

	/** Name of the harmonics table's total harmonic distortion row. */
	static final String THD_ROW = "THD";

	/** The harmonics table's last row: total harmonic distortion plus noise. */
	static final String THD_N_ROW = "THD+N";

	/** Format of decibel values. */
	private static final DecimalFormat DECIBEL_FORMAT = new DecimalFormat("0.00");

	/** Widest fixed amplitude unit used for the table's widest-cell template. */
	private static final String WIDEST_FIXED_UNIT = "dBc";

	private FftTableContent() {
	}

	/** Column names of the harmonic table and the peak table. */
	static List<String> header(FftSettings.TableMode mode, SpectrumScale scale) {
		if (mode == FftSettings.TableMode.PEAKS) {
			return Arrays.asList("#", "f", "Amplitude", "dBc");
		}
		return Arrays.asList("n", "f", "Amplitude",
				isDecibels(scale) ? "dBc" : "% of 1");
	}

	/** Whether the amplitudes at this scale are shown in decibels. */
	static boolean isDecibels(SpectrumScale scale) {
		return scale == SpectrumScale.DB || scale == SpectrumScale.DBC;
	}

	/** The largest amplitude of a spectrum, skipping the DC bin. */
	static double reference(double[] amplitudes) {
		double result = 0;
		// Starts at index 1 so a large DC component cannot become the dBc reference; an empty or
		// single-bin spectrum yields 0.
		for (int i = 1; i < amplitudes.length; i++) {
			result = Math.max(result, amplitudes[i]);
		}
		return result;
	}

	/** A relative level in dB, saturated at -200 dB so a zero does not print as negative infinity. */
	static double decibels(double relative) {
		if (relative > 0) {
			// For example a ratio of 0.1 gives -20 dB, and 1e-12 would give -240 dB but saturates
			// to -200.
			return Math.max(-200, 20 * Math.log10(relative));
		}
		// Negative ratios have no decibel value and give NaN, which prints as an em dash.
		return relative == 0 ? -200 : Double.NaN;
	}

	/** An amplitude expressed in the given scale; {@code reference} feeds the dBc scale. */
	static double inScale(double amplitude, SpectrumScale scale, double reference) {
		switch (scale) {
		case RMS:
			// Converts a sinusoid's peak amplitude to RMS, e.g. 1.0 becomes about 0.707.
			return amplitude / Math.sqrt(2);
		case DB:
			return decibels(amplitude);
		case DBC:
			// Without a positive reference a relative level cannot be formed, so the cell shows a
			// dash.
			return reference > 0 ? decibels(amplitude / reference) : Double.NaN;
		default:
			return amplitude;
		}
	}

	/** The harmonic table: the default number of harmonic rows, then THD and THD+N. */
	static List<CursorLegendBlock.Row> harmonicRows(HarmonicAnalysis.Result result,
			SpectrumScale scale, double reference, String fixedUnit, String freqUnit) {
		return harmonicRows(result, scale, reference, fixedUnit, freqUnit,
				FftSettings.DEFAULT_TABLE_ROWS);
	}

	static List<CursorLegendBlock.Row> harmonicRows(HarmonicAnalysis.Result result,
			SpectrumScale scale, double reference, String fixedUnit, String freqUnit,
			int rows) {
		List<HarmonicAnalysis.Component> components = result == null
				? Collections.<HarmonicAnalysis.Component>emptyList()
				: result.components;
		// The first component is the fundamental; with no components it is NaN so every level cell
		// shows a dash.
		double fundamental = components.isEmpty() ? Double.NaN : components.get(0).amplitude;
		boolean decibels = isDecibels(scale);

		List<CursorLegendBlock.Row> content = new ArrayList<>();
		// Always emits exactly rows lines, padding missing harmonics with dashes, so the table
		// height does not change with the analysis.
		for (int n = 1; n <= rows; n++) {
			HarmonicAnalysis.Component component = n <= components.size()
					? components.get(n - 1) : null;
			double frequency = component == null ? Double.NaN : component.frequency;
			double amplitude = component == null ? Double.NaN : component.amplitude;
			String level = decibels
					? decibelText(decibels(amplitude / fundamental), "dBc")
					: ValueFormat.formatPercent(100 * (amplitude / fundamental));
			content.add(new CursorLegendBlock.Row(Integer.toString(n), null, Arrays.asList(
					frequencyText(frequency, freqUnit),
					amplitudeText(amplitude, scale, reference, fixedUnit),
					level)));
		}
		content.add(ratioRow(THD_ROW, result == null ? Double.NaN : result.thd));
		content.add(ratioRow(THD_N_ROW, result == null ? Double.NaN : result.thdN));
		return content;
	}

	/** The peak table: {@link CursorLegendBlock.Row}s of the most prominent peaks, strongest first. */
	static List<CursorLegendBlock.Row> peakRows(List<HarmonicAnalysis.Component> peaks,
			SpectrumScale scale, double reference, String fixedUnit, String freqUnit) {
		return peakRows(peaks, scale, reference, fixedUnit, freqUnit,
				FftSettings.DEFAULT_TABLE_ROWS);
	}

	static List<CursorLegendBlock.Row> peakRows(List<HarmonicAnalysis.Component> peaks,
			SpectrumScale scale, double reference, String fixedUnit, String freqUnit,
			int rows) {
		// Peaks are expected strongest first, so the first one is the 0 dBc reference of this
		// column.
		double strongest = peaks.isEmpty() ? Double.NaN : peaks.get(0).amplitude;

		List<CursorLegendBlock.Row> content = new ArrayList<>();
		for (int n = 1; n <= rows; n++) {
			HarmonicAnalysis.Component peak = n <= peaks.size() ? peaks.get(n - 1) : null;
			double frequency = peak == null ? Double.NaN : peak.frequency;
			double amplitude = peak == null ? Double.NaN : peak.amplitude;
			content.add(new CursorLegendBlock.Row(Integer.toString(n), null, Arrays.asList(
					frequencyText(frequency, freqUnit),
					amplitudeText(amplitude, scale, reference, fixedUnit),
					decibelText(decibels(amplitude / strongest), "dBc"))));
		}
		return content;
	}

	/** The widest-cell template, sized for the amplitude unit or dBc, whichever is longer. */
	static String cellTemplate(SpectrumScale scale, String fixedUnit) {
		String unit = FftCursorReadout.valueUnit(scale, fixedUnit);
		// Sizes cells for the longer of the amplitude unit and "dBc", since the last column always
		// holds dBc text.
		return CursorLegendBlock.cellTemplate(
				unit.length() > WIDEST_FIXED_UNIT.length() ? unit : WIDEST_FIXED_UNIT);
	}

	private static String amplitudeText(double amplitude, SpectrumScale scale, double reference,
			String fixedUnit) {
		double value = inScale(amplitude, scale, reference);
		String unit = FftCursorReadout.valueUnit(scale, fixedUnit);
		return isDecibels(scale) ? decibelText(value, unit) : ValueFormat.formatWithUnit(value, unit);
	}

	/** A frequency as SI-prefixed text; em dash when unknown. */
	static String frequencyText(double frequency, String freqUnit) {
		if (Double.isNaN(frequency) || Double.isInfinite(frequency)) {
			return "\u2014";
		}
		return freqUnit == null || freqUnit.isEmpty()
				? ValueFormat.formatValue(frequency)
				: ValueFormat.formatSiPrefix(frequency, freqUnit);
	}

	/** A level in dB-based text; em dash when unknown. */
	static String decibelText(double decibel, String symbol) {
		if (Double.isNaN(decibel) || Double.isInfinite(decibel)) {
			return "\u2014";
		}
		return DECIBEL_FORMAT.format(decibel) + " " + symbol;
	}

	/**
	 * The first cell stays blank because a ratio has no frequency; e.g. a ratio of 0.01 shows 1 %
	 * and -40.00 dB.
	 */
	private static CursorLegendBlock.Row ratioRow(String name, double ratio) {
		return new CursorLegendBlock.Row(name, null, Arrays.asList(
				"", ValueFormat.formatPercent(100 * ratio), decibelText(decibels(ratio), "dB")));
	}
}
