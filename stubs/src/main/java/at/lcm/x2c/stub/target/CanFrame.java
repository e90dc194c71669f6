/*
 * Stand-in for a CAN bus between the stand-in adapters (PCAN-Basic, IXXAT VCI) and the stand-in
 * target: one CAN frame as it travels over the loopback TCP link that replaces the bus wires.
 */
package at.lcm.x2c.stub.target;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * A CAN frame, sent over TCP in the 16 byte layout of a Linux SocketCAN frame:
 *
 * <pre>
 * id u32 LE (bit 31 extended id, bit 30 remote request) | dlc u8 | 3 pad | data 8
 * </pre>
 */
public class CanFrame {

	private static final int FLAG_EXTENDED = 0x80000000;
	private static final int FLAG_RTR = 0x40000000;
	private static final int SIZE = 16;

	public final int id;
	public final boolean isExtended;
	public final boolean isRtr;
	/** data bytes, the length is the DLC (0..8) */
	public final byte[] data;

	/**
	 * @param id CAN identifier (11 or 29 bit)
	 * @param isExtended 29 bit identifier
	 * @param isRtr remote transmission request
	 * @param data 0..8 data bytes (a remote frame only gives its length)
	 */
	public CanFrame(int id, boolean isExtended, boolean isRtr, byte[] data) {
		if (data.length > 8) {
			throw new IllegalArgumentException("CAN frame with " + data.length + " data bytes");
		}
		this.id = id;
		this.isExtended = isExtended;
		this.isRtr = isRtr;
		this.data = data.clone();
	}

	/**
	 * Writes the frame with one write.
	 */
	public void write(OutputStream out) throws IOException {
		byte[] rec = new byte[SIZE];
		// Always little endian with bit 29 cleared, unlike SocketCAN, which uses host byte order
		// and marks error frames with bit 29.
		int word = (id & 0x1FFFFFFF) | (isExtended ? FLAG_EXTENDED : 0) | (isRtr ? FLAG_RTR : 0);
		for (int i = 0; i < 4; i++) {
			rec[i] = (byte) (word >> (8 * i));
		}
		rec[4] = (byte) data.length;
		System.arraycopy(data, 0, rec, 8, data.length);
		out.write(rec);
		out.flush();
	}

	/**
	 * Reads the next frame.
	 *
	 * @return the frame, null at the end of the stream
	 */
	public static CanFrame read(InputStream in) throws IOException {
		byte[] rec = new byte[SIZE];
		int cnt = 0;
		while (cnt < SIZE) {
			int n = in.read(rec, cnt, SIZE - cnt);
			if (n < 0) {
				if (cnt == 0) {
					return null;
				}
				throw new EOFException();
			}
			cnt += n;
		}
		int word = 0;
		for (int i = 0; i < 4; i++) {
			word |= (rec[i] & 0xFF) << (8 * i);
		}
		byte[] data = new byte[Math.min(rec[4] & 0xFF, 8)];
		System.arraycopy(rec, 8, data, 0, data.length);
		return new CanFrame(word & 0x1FFFFFFF, (word & FLAG_EXTENDED) != 0, (word & FLAG_RTR) != 0,
				data);
	}
}
