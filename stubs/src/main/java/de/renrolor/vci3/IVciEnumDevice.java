/*
 * Stand-in for the IXXAT VCI V3 Java wrapper (de.renrolor.vci3), which needs the vendor driver:
 * the device list.
 */
package de.renrolor.vci3;

/**
 * Device list.
 */
public interface IVciEnumDevice extends IDisposable {
	/**
	 * @return the next device
	 * @throws VciException after the last device
	 */
	VciDeviceInfo Next() throws VciException;
}
