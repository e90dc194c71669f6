/*
 * Stand-in for PEAK-System's PCAN-Basic Java API (peak.can.basic), which needs the vendor driver:
 * the hardware types of non plug-and-play channels.
 */
package peak.can.basic;

/**
 * Hardware type (only for non plug-and-play channels).
 */
public enum TPCANType {
	PCAN_TYPE_NONE
}
