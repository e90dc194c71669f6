/*
 * Stand-in for PEAK-System's PCAN-Basic Java API (peak.can.basic), which needs the vendor driver:
 * the parameter values for SetValue.
 */
package peak.can.basic;

/**
 * Parameter values.
 */
public enum TPCANParameterValue {
	/** all messages pass */
	PCAN_FILTER_OPEN
}
