/*
 * Stand-in for the IXXAT VCI V3 Java wrapper (de.renrolor.vci3.bal.can), which needs the vendor driver:
 * a CAN bit rate.
 */
package de.renrolor.vci3.bal.can;

/**
 * CAN bit rate.
 */
public class CanBitrate {
	/**
	 * @param bitrate bits per second
	 */
	public CanBitrate(int bitrate) {
		// the stand-in bus carries frames at any rate
	}
}
