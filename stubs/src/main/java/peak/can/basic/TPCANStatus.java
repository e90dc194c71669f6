/*
 * Stand-in for PEAK-System's PCAN-Basic Java API (peak.can.basic), which needs the vendor driver:
 * the status codes of the API calls.
 */
package peak.can.basic;

/**
 * Status of an API call.
 */
public enum TPCANStatus {
	/** no error */
	PCAN_ERROR_OK,
	/** receive queue empty */
	PCAN_ERROR_QRCVEMPTY,
	/** channel not available (no adapter on this handle, or it cannot be reached) */
	PCAN_ERROR_ILLHW,
	/** channel not initialized, or already initialized */
	PCAN_ERROR_INITIALIZE
}
