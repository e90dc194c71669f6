/*
 * Stand-in for PEAK-System's PCAN-Basic Java API (peak.can.basic), which needs the vendor driver:
 * the identifier width of a message filter.
 */
package peak.can.basic;

/**
 * Filter mode: 11 or 29 bit identifiers.
 */
public enum TPCANMode {
	PCAN_MODE_STANDARD, PCAN_MODE_EXTENDED
}
