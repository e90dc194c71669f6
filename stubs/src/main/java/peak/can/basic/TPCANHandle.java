/*
 * Stand-in for PEAK-System's PCAN-Basic Java API (peak.can.basic), which needs the vendor driver:
 * the channel handles; one PCAN-USB adapter (PCAN_USBBUS1) is attached.
 */
package peak.can.basic;

/**
 * PCAN channel handles.
 */
public enum TPCANHandle {
	PCAN_USBBUS1, PCAN_USBBUS2, PCAN_USBBUS3, PCAN_USBBUS4, PCAN_USBBUS5, PCAN_USBBUS6, PCAN_USBBUS7,
	PCAN_USBBUS8
}
