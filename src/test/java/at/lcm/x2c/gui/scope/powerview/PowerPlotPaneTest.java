package at.lcm.x2c.gui.scope.powerview;

import static org.junit.Assert.assertEquals;

import at.lcm.x2c.core.structure.Model;
import at.lcm.x2c.scope.ScopeFixtures;

import org.junit.Test;

/** The gated power meter, built directly: active power of a known single-phase voltage and current. */
public class PowerPlotPaneTest {

	@Test
	public void activePowerOfKnownSignals() throws Exception {
		// 5 periods of 50 Hz at 0.1 ms: 10 V and 2 A peak, current lagging by 60 degrees
		double[] u = new double[1000];
		double[] i = new double[1000];
		for (int k = 0; k < u.length; k++) {
			u[k] = 10 * Math.sin(2 * Math.PI * 50 * k * 1e-4);
			i[k] = 2 * Math.sin(2 * Math.PI * 50 * k * 1e-4 - Math.PI / 3);
		}
		PowerSettings settings = new PowerSettings();
		// One phase: channel 0 is the voltage and channel 1 the current, in the order given to
		// withChannels.
		settings.phases = 1;
		settings.setChannel(PowerRole.UA, 0);
		settings.setChannel(PowerRole.IA, 1);
		PowerPlotPane pane = new PowerPlotPane(ScopeFixtures.withChannels(new Model("Demo", 1e-4), u, i), settings);
		pane.update();

		// P = 10 V * 2 A * cos 60° / 2 = 5 W.
		assertEquals(10 * 2 * 0.5 / 2, pane.getValues().pTotal, 1e-6);
		pane.dispose();
	}

}
