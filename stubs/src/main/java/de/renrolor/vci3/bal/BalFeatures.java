/*
 * Stand-in for the IXXAT VCI V3 Java wrapper (de.renrolor.vci3.bal), which needs the vendor driver:
 * the features of a bus access layer.
 */
package de.renrolor.vci3.bal;

/**
 * Features of a bus access layer.
 */
public class BalFeatures {
	/** number of bus sockets */
	public short m_wBusSocketCount;
	/** bus type per socket (1 = CAN) */
	public short[] m_awBusType;
}
