/*
 * Checks Efficiency.of, which takes an input and an output power and gives a ratio with a
 * generating flag, or NaN when no ratio applies.
 */
package at.lcm.x2c.gui.scope.powerview.calc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Motoring and generating efficiency of {@link Efficiency}. */
public class EfficiencyTest {

	@Test
	public void motoringIsOutputOverInput() {
		final Efficiency e = Efficiency.of(100, 80);
		assertEquals(0.8, e.value, 1e-12);
		assertFalse(e.generating);
	}

	@Test
	public void generatingSwapsTheRoles() {
		// With both powers negative, power flows backwards: the roles swap, and the ratio is
		// 80/100 = 0.8.
		final Efficiency e = Efficiency.of(-80, -100);
		assertEquals(0.8, e.value, 1e-12);
		assertTrue(e.generating);
	}

	@Test
	public void noEfficiencyForZeroInputOrOppositeSigns() {
		// An input of 1e-7 already counts as zero.
		assertTrue(Double.isNaN(Efficiency.of(1e-7, 1000).value));
		assertTrue(Double.isNaN(Efficiency.of(100, -80).value));
	}
}
