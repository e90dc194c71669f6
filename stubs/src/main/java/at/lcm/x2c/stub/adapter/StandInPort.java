/*
 * Stand-in for the cable of the vendor adapter stand-ins (PCAN-Basic, IXXAT VCI, FTDI jd2xx): where
 * on the loopback interface the stand-in target they are attached to listens.
 */
package at.lcm.x2c.stub.adapter;

import at.lcm.x2c.stub.target.CanTargetServer;
import at.lcm.x2c.stub.target.TargetServer;

/**
 * Ports of the stand-in target, from a system property, else an environment variable, else the
 * default:
 * <ul>
 * <li>CAN bus (PCAN-Basic, IXXAT VCI): property {@value #CAN_PROPERTY}, variable
 * {@value #CAN_VARIABLE}, default 12667 (TargetServer --can).</li>
 * <li>FTDI USB serial line (jd2xx): property {@value #USB_PROPERTY}, variable
 * {@value #USB_VARIABLE}, default 12666 (the TargetServer port).</li>
 * </ul>
 */
public final class StandInPort {

	public static final String CAN_PROPERTY = "stub.can.port";
	public static final String CAN_VARIABLE = "STUB_CAN_PORT";
	public static final String USB_PROPERTY = "stub.usb.port";
	public static final String USB_VARIABLE = "STUB_USB_PORT";

	private StandInPort() {
	}

	/**
	 * @return port of the stand-in target's CAN node
	 */
	public static int can() {
		return get(CAN_PROPERTY, CAN_VARIABLE, CanTargetServer.DEFAULT_PORT);
	}

	/**
	 * @return port of the stand-in target's byte stream (LNet over TCP)
	 */
	public static int usb() {
		return get(USB_PROPERTY, USB_VARIABLE, TargetServer.DEFAULT_PORT);
	}

	private static int get(String property, String variable, int defaultPort) {
		String value = System.getProperty(property);
		if (value == null || value.trim().isEmpty()) {
			value = System.getenv(variable);
		}
		return value == null || value.trim().isEmpty() ? defaultPort : Integer.parseInt(value.trim());
	}
}
