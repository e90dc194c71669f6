/*
 * Defines the integer codes that pick TCP or UDP as the transport.
 */
package at.lcm.communication.hardware.vxi11;

public interface Device_AddrFamily {
public static final int DEVICE_TCP  =  0;
public static final int DEVICE_UDP  =  1;
}
