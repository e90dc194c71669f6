/*
 * Builds an XyPlotPane on a fixture scope with two channels of unequal length and runs one update.
 * It then checks the single trace shown and filters that trace by its visible flag.
 */
package at.lcm.x2c.gui.scope.xyview;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import at.lcm.x2c.core.structure.Model;
import at.lcm.x2c.gui.scope.common.PlotType;
import at.lcm.x2c.scope.ScopeFixtures;

import org.junit.Test;

/** The gated XY view, built directly: one trace of two channels, cut to the common length. */
public class XyPlotPaneTest {

	@Test
	public void traceOfTwoChannels() throws Exception {
		XySettings settings = new XySettings();
		settings.traces[0].enabled = true;
		settings.traces[0].xChannel = 1;
		settings.traces[0].yChannel = 0;
		// C1 holds four samples and C2 three; the trace plots C2 across and C1 up, so both are cut
		// to three and the value 40 of C1 is dropped.
		XyPlotPane pane = new XyPlotPane(ScopeFixtures.withChannels(new Model("Demo", 1e-3),
				new double[] { 10, 20, 30, 40 }, new double[] { 1, 2, 3 }), settings, PlotType.LINE);
		pane.update();

		XyTraceData data = pane.getDisplayedData();
		assertEquals(1, data.getTraces().size());
		XyTraceData.Trace trace = data.getTraces().get(0);
		assertEquals("C2", trace.xName);
		assertEquals("C1", trace.yName);
		assertArrayEquals(new double[] { 1, 2, 3 }, trace.x, 0);
		assertArrayEquals(new double[] { 10, 20, 30 }, trace.y, 0);
		assertArrayEquals(new double[] { 0, 1, 2 }, trace.t, 1e-12);
		settings.traces[0].visible = false;
		// visibleIn works from the settings alone, so hiding trace 0 after the update drops it
		// without another update.
		assertEquals(0, data.visibleIn(settings).getTraces().size());
		pane.dispose();
	}

}
