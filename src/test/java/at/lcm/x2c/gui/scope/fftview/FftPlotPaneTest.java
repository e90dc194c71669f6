/*
 * Feeds a unit 50 Hz sine, 1000 samples 1 ms apart, through ScopeFixtures into an FftPlotPane with
 * a rectangular window and peak scaling. It then finds the largest bin of the first displayed
 * trace and checks its frequency and amplitude.
 */
package at.lcm.x2c.gui.scope.fftview;

import static org.junit.Assert.assertEquals;

import at.lcm.x2c.core.structure.Model;
import at.lcm.x2c.gui.scope.common.PlotType;
import at.lcm.x2c.gui.scope.fftview.dsp.FftWindow;
import at.lcm.x2c.gui.scope.fftview.dsp.SpectrumScale;
import at.lcm.x2c.scope.ScopeFixtures;

import org.junit.Test;

/** The gated FFT view, built directly: a 50 Hz sine sampled at 1 kHz peaks at 50 Hz. */
public class FftPlotPaneTest {

	@Test
	public void sineGivesItsPeak() throws Exception {
		double[] sine = new double[1000];
		for (int i = 0; i < sine.length; i++) {
			// The samples span exactly 50 periods, so the tone lies on a bin and the rectangular
			// window shows its full amplitude of 1.
			sine[i] = Math.sin(2 * Math.PI * 50 * i * 1e-3);
		}
		FftSettings settings = new FftSettings();
		settings.window = FftWindow.RECT;
		settings.yScale = SpectrumScale.PEAK;
		FftPlotPane pane = new FftPlotPane(ScopeFixtures.withChannels(new Model("Demo", 1e-3), sine), settings,
				PlotType.LINE);
		pane.update();

		FftTraceData.Trace trace = pane.getDisplayedData().getTraces().get(0);
		int peak = 0;
		// The strict greater-than keeps the first index when bins tie.
		for (int i = 1; i < trace.peak.length; i++) {
			peak = trace.peak[i] > trace.peak[peak] ? i : peak;
		}
		assertEquals(50.0, trace.frequencies[peak], 1e-9);
		assertEquals(1.0, trace.peak[peak], 1e-6);
		pane.dispose();
	}

}
