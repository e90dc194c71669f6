package at.lcm.x2c.utils;

import java.math.BigInteger;

/**
 * One line of an Intel HEX file: ":LLAAAATT[DD...]CC" with byte count LL, 16-bit address AAAA,
 * record type TT, data bytes DD and checksum CC (two's complement of the sum of all other bytes).
 */
public class IntelHexRecord {

	/**
	 * Line end of the running platform, so getString output differs between operating systems.
	 */
	private static final String EOL = System.getProperty("line.separator");

	private final int type;

	private final int address;

	private final short[] data;

	private IntelHexRecord(int type, int address, short[] data) {
		this.type = type;
		this.address = address;
		this.data = data;
	}

	/**
	 * Parses one record line.
	 * 
	 * @param line record text, starting with ':'
	 * @return the record
	 * @throws IllegalArgumentException on a malformed line, a length mismatch or a wrong checksum
	 */
	public static IntelHexRecord fromString(String line) {
		// The shortest record is ':' plus 5 bytes (count, two address bytes, type, checksum) as 10
		// hex digits, 11 characters in all. The length is always odd because of ':' plus digit
		// pairs.
		if (line == null || !line.startsWith(":") || line.length() < 11 || (line.length() % 2) != 1) {
			throw new IllegalArgumentException("Invalid Intel HEX record: " + line);
		}

		short[] bytes = new short[(line.length() - 1) / 2];
		int sum = 0;
		for (int i = 0; i < bytes.length; i++) {
			// Non-hex digits make parseInt throw NumberFormatException, which is an
			// IllegalArgumentException.
			bytes[i] = (short) Integer.parseInt(line.substring(1 + 2 * i, 3 + 2 * i), 16);
			sum += bytes[i];
		}

		// count, address (2), type, data, checksum
		if (bytes[0] != bytes.length - 5) {
			throw new IllegalArgumentException("Intel HEX record length mismatch: " + line);
		}
		// The sum includes the checksum byte, so a valid record sums to 0 modulo 256. For example,
		// ":00000001FF" gives 0x00+0x00+0x00+0x01+0xFF = 0x100.
		if ((sum & 0xFF) != 0) {
			throw new IllegalArgumentException("Intel HEX record checksum error: " + line);
		}

		short[] data = new short[bytes[0]];
		// Data starts after the count, the two address bytes and the type.
		System.arraycopy(bytes, 4, data, 0, data.length);

		// The address is stored high byte first.
		return new IntelHexRecord(bytes[3], (bytes[1] << 8) | bytes[2], data);
	}

	/**
	 * Extended linear address record (type 04) holding the upper 16 address bits.
	 */
	public static IntelHexRecord createELARecord(int upperAddress) {
		// Only the low 16 bits of upperAddress are written, high byte first. For example, 0x0012
		// covers addresses 0x00120000 to 0x0012FFFF.
		return new IntelHexRecord(4, 0, new short[] { (short) ((upperAddress >> 8) & 0xFF), (short) (upperAddress & 0xFF) });
	}

	/**
	 * Data record (type 00) at the lower 16 address bits.
	 */
	public static IntelHexRecord createDataRecord(int address, short[] data) {
		// Bits above 16 are dropped here, so they must come from a preceding extended linear
		// address record.
		return new IntelHexRecord(0, address & 0xFFFF, data);
	}

	/**
	 * End of file record (type 01).
	 */
	public static IntelHexRecord createEOFRecord() {
		return new IntelHexRecord(1, 0, new short[0]);
	}

	public int getType() {
		return type;
	}

	/**
	 * Returns the record's own array; changing it changes getString output.
	 */
	public short[] getData() {
		return data;
	}

	/**
	 * @return the 16-bit record address
	 */
	public BigInteger getAddress() {
		return BigInteger.valueOf(address);
	}

	/**
	 * @return the record line including the line end
	 */
	public String getString() {
		StringBuilder str = new StringBuilder(":");
		// Count, both address bytes and type enter the checksum along with the data. For the EOF
		// record the sum is 1 and (-1) & 0xFF gives FF, so the line is ":00000001FF".
		int sum = data.length + (address >> 8) + (address & 0xFF) + type;

		str.append(String.format("%02X%04X%02X", data.length, address, type));
		for (short curData : data) {
			str.append(String.format("%02X", curData & 0xFF));
			sum += curData & 0xFF;
		}
		str.append(String.format("%02X", (-sum) & 0xFF));
		str.append(EOL);

		return str.toString();
	}
}
