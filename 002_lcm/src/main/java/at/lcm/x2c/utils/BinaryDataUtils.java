package at.lcm.x2c.utils;

/**
 * Conversion of binary data received from the target.
 * 
 */
public class BinaryDataUtils {

	/**
	 * Assembles a value of the given data type from its bytes.
	 * 
	 * @param bytes bytes of the value (one byte, 0..255, per element; as many elements as the
	 *        data type has bytes)
	 * @param type data type of the value
	 * @param isLittleEndian true if the first byte is the least significant one
	 * @return the value; integer types give the (signed or unsigned) integer value, floating
	 *         point types the floating point value
	 */
	public static double getDataFromBytes(short[] bytes, ControllerDataType type, boolean isLittleEndian) {
		long raw = 0;
		for (int i = 0; i < bytes.length; i++) {
			// Byte i of a little-endian value lands at bit 8*i, while in big-endian order the
			// first byte gets the highest shift. For example, {0x12, 0x34} gives 0x3412
			// little-endian and 0x1234 big-endian.
			int shift = 8 * (isLittleEndian ? i : bytes.length - 1 - i);
			// The mask keeps only the low 8 bits of each element, so an element above 255 cannot
			// spill into the next byte.
			raw |= ((long) (bytes[i] & 0xFF)) << shift;
		}
		int bitWidth = type.getBitWidth();
		switch (type) {
		case FLOAT32:
			return Float.intBitsToFloat((int) raw);
		case FLOAT64:
			return Double.longBitsToDouble(raw);
		case UINT64:
			// beyond the long range
			return raw < 0 ? (double) (raw >>> 1) * 2.0 + (raw & 1) : raw;
		default:
			// Only signed integer types narrower than 64 bits need sign extension; a 64-bit raw
			// already holds its sign bit. For example, INT16 raw 0xFFFE gives -2, while UINT16 and
			// BOOL keep 65534 and 1.
			if (type.isSigned() && bitWidth < 64) {
				// two's complement: shift the sign bit to the top and back
				raw = (raw << (64 - bitWidth)) >> (64 - bitWidth);
			}
			return raw;
		}
	}
}
