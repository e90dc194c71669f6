/*
 * Stand-in for the IXXAT VCI V3 Java wrapper (de.renrolor.vci3.bal.can), which needs the vendor driver:
 * a CAN message.
 */
package de.renrolor.vci3.bal.can;

/**
 * CAN message.
 */
public class CanMessage {
	public byte[] m_abData;
	public byte m_bDataLength;
	public int m_dwIdentifier;
	public boolean m_fExtendedFrameFormat;
	public boolean m_fRemoteTransmissionRequest;

	@Override
	public String toString() {
		StringBuilder str = new StringBuilder(String.format("0x%03X [%d]", m_dwIdentifier, m_bDataLength));
		for (int i = 0; m_abData != null && i < Math.min(m_bDataLength, m_abData.length); i++) {
			str.append(String.format(" %02X", m_abData[i]));
		}
		return str.toString();
	}
}
