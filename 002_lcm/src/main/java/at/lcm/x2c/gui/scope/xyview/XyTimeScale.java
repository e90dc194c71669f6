package at.lcm.x2c.gui.scope.xyview;

import at.lcm.x2c.gui.scope.common.ValueFormat;

import java.awt.Font;
import java.awt.FontMetrics;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.swing.JLabel;
import javax.swing.JSlider;

/**
 * Time labels under the XY sample sliders: slider index -> "t ms", as many as fit.
 */
final class XyTimeScale {

	/** Space between two labels [px]. */
	private static final int GAP = 12;

	/** Labels by slider index. */
	static class Scale {

		/**
		 * Shared by every empty result, so its map must never be filled.
		 */
		static final Scale NONE = new Scale(new LinkedHashMap<Integer, String>());

		final Map<Integer, String> labels;

		Scale(Map<Integer, String> labels) {
			this.labels = labels;
		}
	}

	private XyTimeScale() {
	}

	/** Evenly spread labels from the first to the last sample, as many as fit the slider width. */
	static Scale scaleFor(double[] timeMs, int sliderWidth, FontMetrics metrics) {
		int n = timeMs.length;
		// Empty data or a slider not yet laid out (width 0) gives no labels.
		if (n == 0 || sliderWidth <= 0) {
			return Scale.NONE;
		}
		// Only the two end labels are measured. Every slot gets the wider of them plus GAP.
		int widest = Math.max(metrics.stringWidth(text(timeMs[0])), metrics.stringWidth(text(timeMs[n - 1])));
		// For example, width 300 and widest 48 give 300 / 60 = 5 labels. There are never more
		// labels than samples and never fewer than one.
		int count = Math.min(n, Math.max(1, sliderWidth / (widest + GAP)));
		Map<Integer, String> labels = new LinkedHashMap<>();
		for (int k = 0; k < count; k++) {
			// Spreads indices from 0 to n-1: n = 101 and count = 5 give 0, 25, 50, 75, 100. count
			// 1 avoids dividing by zero.
			int index = count == 1 ? 0 : (int) Math.round(k * (n - 1) / (double) (count - 1));
			labels.put(index, text(timeMs[index]));
		}
		return new Scale(labels);
	}

	private static String text(double timeMs) {
		return ValueFormat.formatTime(timeMs) + " ms";
	}

	/** The font of the labels: the slider's, a little smaller. */
	static Font font(JSlider slider) {
		Font font = slider.getFont();
		// For example, a 12 pt slider font gives 10.2 pt labels.
		return font.deriveFont(font.getSize2D() * 0.85f);
	}

	/** Sets the slider's label table from the scale. */
	static void install(JSlider slider, Scale scale, boolean paintLabels) {
		Hashtable<Integer, JLabel> table = new Hashtable<>();
		Font font = font(slider);
		for (Map.Entry<Integer, String> entry : scale.labels.entrySet()) {
			JLabel label = new JLabel(entry.getValue());
			label.setFont(font);
			table.put(entry.getKey(), label);
		}
		// An empty scale sets no table and turns labels off. This keeps JSlider from generating
		// its own numeric labels for a null table.
		slider.setLabelTable(table.isEmpty() ? null : table);
		slider.setPaintLabels(paintLabels && !table.isEmpty());
	}

}
