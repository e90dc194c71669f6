/*
 * Stand-in for PEAK-System's PCAN-Basic Java API (peak.can.basic), which needs the vendor driver:
 * the message type flags.
 */
package peak.can.basic;

/**
 * Message type flags of TPCANMsg.getType().
 */
public enum TPCANMessageType {
	PCAN_MESSAGE_STANDARD((byte) 0x00), PCAN_MESSAGE_RTR((byte) 0x01), PCAN_MESSAGE_EXTENDED((byte) 0x02);

	private final byte value;

	private TPCANMessageType(byte value) {
		this.value = value;
	}

	/**
	 * @return the flag value
	 */
	public byte getValue() {
		return value;
	}
}
