package at.lcm.x2c.utils;

import at.lcm.common.hex.HexBlock;
import at.lcm.common.hex.IntelHexData;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Motorola S-record application image (byte addressed). Reads S0 to S9 records and keeps the
 * data of S1, S2 and S3 records; writes an S0 header, data records and the matching termination
 * record.
 */
public class MotorolaHexFile implements HexFile {

	private static final String EOL = System.getProperty("line.separator");

	/**
	 * This is the number of data bytes per written record. The count byte caps it at 250 for S3
	 * records: 4 address bytes + 250 + checksum = 255.
	 */
	public static int MAX_BYTES_PER_LINE = 16;

	private IntelHexData hexData = new IntelHexData(1);

	/**
	 * Load an S-record file. Like the Intel HEX loader, a record that overlaps data already loaded
	 * is not added.
	 * 
	 * @param file S-record file
	 * @throws IOException on read error, malformed record or checksum error
	 */
	@Override
	public void load(File file) throws IOException {
		if (file == null) {
			throw new IllegalArgumentException("Invalid Motorola S-record file");
		}

		// Resetting the data makes a second load replace the image rather than merge into it.
		hexData = new IntelHexData(1);

		BufferedReader reader = new BufferedReader(new FileReader(file));
		try {
			for (String curLine = reader.readLine(); curLine != null; curLine = reader.readLine()) {
				if (curLine.isEmpty()) {
					continue;
				}
				// 10 characters is the shortest S1 record: "S", the type, the count, a 2-byte
				// address and the checksum. After the two type characters the line is made of byte
				// pairs, so its length must be even.
				if (curLine.length() < 10 || curLine.charAt(0) != 'S' || (curLine.length() % 2) != 0) {
					throw new IOException("Invalid S-record: " + curLine);
				}

				// count, address, data and checksum bytes
				int[] bytes = new int[(curLine.length() - 2) / 2];
				int sum = 0;
				for (int i = 0; i < bytes.length; i++) {
					bytes[i] = Integer.parseInt(curLine.substring(2 + 2 * i, 4 + 2 * i), 16);
					sum += bytes[i];
				}
				// The count covers the address, data and checksum bytes, i.e. every byte except
				// itself.
				if (bytes[0] != bytes.length - 1) {
					throw new IOException("S-record length mismatch: " + curLine);
				}
				// the checksum is the one's complement of the sum of all other bytes
				if ((sum & 0xFF) != 0xFF) {
					throw new IOException("S-record checksum error: " + curLine);
				}

				int addrBytes;
				switch (curLine.charAt(1)) {
				case '1':
					addrBytes = 2;
					break;
				case '2':
					addrBytes = 3;
					break;
				case '3':
					addrBytes = 4;
					break;
				case '0': // header
				case '5': // record count
				case '6':
				case '7': // termination
				case '8':
				case '9':
					continue;
				default:
					throw new IOException("Invalid S-record type: " + curLine);
				}

				// The count and checksum bytes must fit around the address.
				if (bytes.length < addrBytes + 2) {
					throw new IOException("S-record too short: " + curLine);
				}

				long addr = 0;
				for (int i = 1; i <= addrBytes; i++) {
					// The address is big-endian; 12 34 56 in an S2 record gives 0x123456.
					addr = (addr << 8) | bytes[i];
				}
				List<Byte> data = new ArrayList<Byte>();
				// The last byte is the checksum and is not data.
				for (int i = 1 + addrBytes; i < bytes.length - 1; i++) {
					data.add((byte) bytes[i]);
				}
				hexData.add(addr, data);
			}
		} catch (NumberFormatException ex) {
			throw new IOException(ex);
		} finally {
			reader.close();
		}
	}

	/**
	 * Save the image. The address width of the records (S1, S2 or S3) follows the highest address.
	 * 
	 * @param file S-record file
	 * @throws IOException on write error
	 */
	@Override
	public void save(File file) throws IOException {
		List<HexBlock> blocks = hexData.getDataBlocks();
		long maxAddr = 0;
		for (HexBlock block : blocks) {
			maxAddr = Math.max(maxAddr, block.getAddress() + block.getData().size() - 1);
		}
		// maxAddr is the address of the last byte. For example, 0x10000 needs 3 address bytes and
		// so S2 records.
		int type = (maxAddr > 0xFFFFFFL) ? 3 : (maxAddr > 0xFFFFL) ? 2 : 1;

		FileWriter writer = new FileWriter(file);
		try {
			// The S0 header has a zero 2-byte address and no data.
			writer.write(getRecord(0, 2, 0, new ArrayList<Byte>()));

			for (HexBlock block : blocks) {
				List<Byte> data = block.getData();
				for (int index = 0; index < data.size(); index += MAX_BYTES_PER_LINE) {
					List<Byte> lineData = data.subList(index, Math.min(index + MAX_BYTES_PER_LINE, data.size()));
					// The number of address bytes is type + 1: S1 uses 2, S2 uses 3, S3 uses 4.
					writer.write(getRecord(type, type + 1, block.getAddress() + index, lineData));
				}
			}

			// termination record: S9 for S1, S8 for S2, S7 for S3
			writer.write(getRecord(10 - type, type + 1, 0, new ArrayList<Byte>()));
		} finally {
			writer.close();
		}
	}

	private static String getRecord(int type, int addrBytes, long addr, List<Byte> data) {
		StringBuilder str = new StringBuilder("S" + type);
		// The count includes the checksum byte. For example, an S1 record with 16 data bytes has a
		// count of 2 + 16 + 1 = 19 (0x13).
		int count = addrBytes + data.size() + 1;
		int sum = count;

		str.append(String.format("%02X", count));
		for (int i = addrBytes - 1; i >= 0; i--) {
			int curByte = (int) (addr >> (8 * i)) & 0xFF;
			str.append(String.format("%02X", curByte));
			sum += curByte;
		}
		for (Byte curData : data) {
			str.append(String.format("%02X", curData & 0xFF));
			sum += curData & 0xFF;
		}
		// For example, S9 with address 0000 has a sum of 3, so its checksum is ~3 & 0xFF = 0xFC,
		// giving "S9030000FC".
		str.append(String.format("%02X", ~sum & 0xFF));
		str.append(EOL);

		return str.toString();
	}

	@Override
	public IntelHexData getData() {
		return hexData;
	}

	@Override
	public int getDataWidth() {
		return 1;
	}
}
