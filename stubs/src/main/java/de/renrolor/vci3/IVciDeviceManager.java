/*
 * Stand-in for the IXXAT VCI V3 Java wrapper (de.renrolor.vci3), which needs the vendor driver:
 * the device manager.
 */
package de.renrolor.vci3;

/**
 * Lists and opens the attached devices.
 */
public interface IVciDeviceManager extends IDisposable {
	IVciEnumDevice EnumDevices() throws VciException;

	IVciDevice OpenDevice(long vciObjectId) throws VciException;
}
