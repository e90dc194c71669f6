/*
 * Checks QFormat conversions, with arguments value, fraction bits, total bits and signedness, at
 * the largest and smallest values, beyond them and for raw bit patterns.
 */
package at.lcm.x2c.utils;

import static org.junit.Assert.assertEquals;

import java.math.BigInteger;

import org.junit.Test;

/** Conversion between decimal values and Q values at the range edges. */
public class QFormatTest {

	@Test
	public void signedQ15() {
		// The largest Q15 value is 32767 / 32768; 1.0 itself is one step above it and saturates to
		// 32767.
		double max = 1 - Math.pow(2, -15);
		assertEquals(32767, QFormat.getQValue(max, 15, 16, true));
		assertEquals(-32768, QFormat.getQValue(-1.0, 15, 16, true));
		// saturation outside the range
		assertEquals(32767, QFormat.getQValue(1.0, 15, 16, true));
		assertEquals(-32768, QFormat.getQValue(-1.5, 15, 16, true));

		assertEquals(max, QFormat.getDecValue(32767, 15, 16, true), 0);
		assertEquals(-1.0, QFormat.getDecValue(-32768, 15, 16, true), 0);
		// raw two's complement patterns as read from the target
		assertEquals(-1.0, QFormat.getDecValue(0x8000, 15, 16, true), 0);
		assertEquals(-Math.pow(2, -15), QFormat.getDecValue(0xFFFF, 15, 16, true), 0);
		assertEquals(-1.0, QFormat.getDecValue(BigInteger.ONE.shiftLeft(63), 63, 64, true), 0);
	}

	@Test
	public void unsignedQ16() {
		double max = 1 - Math.pow(2, -16);
		assertEquals(65535, QFormat.getQValue(max, 16, 16, false));
		assertEquals(0, QFormat.getQValue(0.0, 16, 16, false));
		assertEquals(65535, QFormat.getQValue(2.0, 16, 16, false));
		assertEquals(0, QFormat.getQValue(-0.1, 16, 16, false));

		assertEquals(max, QFormat.getDecValue(65535, 16, 16, false), 0);
		assertEquals(0.0, QFormat.getDecValue(0, 16, 16, false), 0);
		assertEquals(Math.pow(2, 64) * Math.pow(2, -63),
				QFormat.getDecValue(BigInteger.ONE.shiftLeft(64), 63, 64, false), 0);
	}

	@Test
	public void roundTripAndFormatSearch() {
		for (double value : new double[] { -0.75, 0.123, 0.999 }) {
			long q = QFormat.getQValue(value, 15, 16, true);
			// The tolerance 2^-16 is half a Q15 step, so each value must round to the nearest
			// step.
			assertEquals(value, QFormat.getDecValue(q, 15, 16, true), Math.pow(2, -16));
		}
		// 3.0 needs two integer bits, so with a sign bit 16 - 1 - 2 = 13 fraction bits remain, and
		// without it 14.
		assertEquals(13, QFormat.getQFormat(3.0, 16, true));
		assertEquals(14, QFormat.getQFormat(3.0, 16, false));
	}

	@Test
	public void unsignedRoundsToNearestLikeSigned() {
		assertEquals(3, QFormat.getQValue(2.6, 0, 16, false));
		assertEquals(QFormat.getQValue(0.6, 0, 16, true), QFormat.getQValue(0.6, 0, 16, false));
		assertEquals(2, QFormat.getQValue(2.4, 0, 16, false));
	}
}
