/*
 * Stand-in for PEAK-System's PCAN-Basic Java API (peak.can.basic), which needs the vendor driver:
 * the channel parameters for SetValue.
 */
package peak.can.basic;

/**
 * Channel parameters.
 */
public enum TPCANParameter {
	/** message filter status, value: TPCANParameterValue PCAN_FILTER_OPEN */
	PCAN_MESSAGE_FILTER
}
