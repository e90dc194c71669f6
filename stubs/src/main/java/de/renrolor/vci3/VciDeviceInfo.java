/*
 * Stand-in for the IXXAT VCI V3 Java wrapper (de.renrolor.vci3), which needs the vendor driver:
 * the description of an attached device.
 */
package de.renrolor.vci3;

/**
 * Description of an attached device.
 */
public class VciDeviceInfo {
	/** hardware id printed on the adapter, e.g. HW000000 */
	public String m_strUniqueHardwareId;
	/** id to open the device with */
	public long m_qwVciObjectId;
}
