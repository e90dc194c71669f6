/*
 * Stand-in for PEAK-System's PCAN-Basic Java API (peak.can.basic), which needs the vendor driver:
 * the bit rates of a channel.
 */
package peak.can.basic;

/**
 * Bit rates (BTR0/BTR1 register values).
 */
public enum TPCANBaudrate {
	/**
	 * Holds no register values, unlike PCAN-Basic.
	 */
	PCAN_BAUD_1M, PCAN_BAUD_800K, PCAN_BAUD_500K, PCAN_BAUD_250K, PCAN_BAUD_125K, PCAN_BAUD_100K,
	PCAN_BAUD_95K, PCAN_BAUD_83K, PCAN_BAUD_50K, PCAN_BAUD_47K, PCAN_BAUD_33K, PCAN_BAUD_20K,
	PCAN_BAUD_10K, PCAN_BAUD_5K
}
