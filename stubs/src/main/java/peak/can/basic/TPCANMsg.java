/*
 * Stand-in for PEAK-System's PCAN-Basic Java API (peak.can.basic), which needs the vendor driver:
 * a CAN message as the API reads and writes it.
 */
package peak.can.basic;

/**
 * A CAN message: identifier, type flags (TPCANMessageType), length and 8 data bytes.
 */
public class TPCANMsg {

	private int id;
	private byte type;
	private byte length;
	private final byte[] data = new byte[8];

	/** Empty message, filled by PCANBasic.Read. */
	public TPCANMsg() {
	}

	/**
	 * @param id CAN identifier
	 * @param type TPCANMessageType flags
	 * @param length data length (0..8)
	 * @param data data bytes, the first length are taken
	 */
	public TPCANMsg(int id, byte type, byte length, byte[] data) {
		set(id, type, length, data);
	}

	void set(int id, byte type, byte length, byte[] data) {
		this.id = id;
		this.type = type;
		this.length = length;
		java.util.Arrays.fill(this.data, (byte) 0);
		System.arraycopy(data, 0, this.data, 0, Math.min(Math.min(length, 8), data.length));
	}

	public int getID() {
		return id;
	}

	public byte getType() {
		return type;
	}

	public byte getLength() {
		return length;
	}

	/**
	 * @return the 8 data bytes
	 */
	public byte[] getData() {
		return data;
	}
}
