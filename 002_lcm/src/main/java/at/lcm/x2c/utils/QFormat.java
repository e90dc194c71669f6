package at.lcm.x2c.utils;

import java.math.BigInteger;

/**
 * Class for Q format conversion.
 */
public class QFormat {
	/**
	 * Calculate the Q format for a given decimal value.
	 * 
	 * @param decValue Decimal value.
	 * @param maxBits Max bits used for conversion.
	 * @param isSigned Signed number or not.
	 * @return Q-Format value.
	 */
	public static int getQFormat(double decValue, int maxBits,
			boolean isSigned) {
		// The search starts at maxBits and counts down, so the result is the largest number of
		// fractional bits whose range holds decValue. It throws once even 0 fractional bits do not
		// fit. Example: signed, 16 bits, 3.0: Q15 covers [-1, 1), Q14 [-2, 2), Q13 [-4, 4), so 13
		// is returned.
		int qFormat = maxBits;
		double minValue, maxValue;
		int maxExp;

		// Search matching Q value
		do {
			qFormat--;

			if (qFormat < 0) {
				throw new IllegalArgumentException("Q Format error");
			}

			if (isSigned) {
				maxExp = -qFormat + maxBits - 1 - 1;
				minValue = -Math.pow(2, maxExp + 1);
				maxValue = Math.pow(2, maxExp + 1) - Math.pow(2, -qFormat);
			} else {
				maxExp = -qFormat + maxBits - 1;
				minValue = 0;
				maxValue = Math.pow(2, maxExp + 1) - Math.pow(2, -qFormat);
			}
		} while ((decValue > maxValue) || (decValue < minValue));

		return qFormat;
	}

	/**
	 * Calculates the Q value for a given decimal value and a Q format.
	 * If decValue cannot be represented, the maximum value is returned.
	 * @param decValue Decimal value
	 * @param qFormat Q format for conversion.
	 * @param maxBits Max bits used for conversion.
	 * @param isSigned Signed number or not.
	 * @return Q value.
	 */
	public static long getQValue(double decValue, int qFormat, int maxBits,
			boolean isSigned) {
		int maxExp;
		double minValue, maxValue;

		if (isSigned) {
			// Calculate max bottom value
			maxExp = -qFormat + maxBits - 1 - 1;
			minValue = -Math.pow(2, maxExp + 1);

			// Calculate upper value
			maxValue = Math.pow(2, maxExp + 1) - Math.pow(2, -qFormat);

			if (decValue > maxValue) {
				// Out-of-range values saturate to the integer limits of maxBits. Signed 16 bits
				// gives 32767 or -32768.
				return Double.valueOf(Math.pow(2, maxBits - 1) - 1).longValue();
			} else if (decValue < minValue) {
				return Double.valueOf(-Math.pow(2, maxBits - 1)).longValue();
			} else {
				return Math.round(decValue * Math.pow(2, qFormat));
			}
		} else {
			maxExp = -qFormat + maxBits - 1;

			// Calculate upper value
			maxValue = Math.pow(2, maxExp + 1) - Math.pow(2, -qFormat);

			if (decValue > maxValue) {
				// Unsigned 16 bits saturates to 65535 above the range and to 0 below it.
				return Double.valueOf(Math.pow(2, maxBits) - 1).longValue();
			} else if (decValue < 0) {
				return 0;
			} else {
				// The value is rounded to the nearest step, so fractions from one half of a step
				// round up. Example with qFormat 0: 2.49 gives 2 and 2.5 gives 3.
				return Math.round(decValue * Math.pow(2, qFormat));
			}
		}
	}
	
	/**
	 * Calculates the decimal value of a Q format defined value.
	 * @param value Value in Q format.
	 * @param bits Q format.
	 * @param maxBits Max bits used for conversion.
	 * @param isSigned Signed value or not.
	 * @return The corresponding decimal value of value.
	 */
	public static double getDecValue(long value, int bits,
			int maxBits, boolean isSigned) {
		return getDecValue(BigInteger.valueOf(value), bits, maxBits, isSigned);
	}
	
	/**
	 * Calculates the decimal value of a Q format defined value.
	 * @param value Value in Q format.
	 * @param bits Q format.
	 * @param maxBits Max bits used for conversion.
	 * @param isSigned Signed value or not.
	 * @return The corresponding decimal value of value.
	 */
	public static double getDecValue(BigInteger value, int bits,
			int maxBits, boolean isSigned) {
		// A signed value given as raw bit pattern (e.g. 65535 for 16 bits) is taken as two's
		// complement, so it becomes -1; values already negative stay as they are.
		if (isSigned && value.signum() > 0 && value.testBit(maxBits - 1)) {
			value = value.subtract(BigInteger.ONE.shiftLeft(maxBits));
		}
		return value.doubleValue() * Math.pow(2, -bits);
	}
}
