/*
 * Stand-in for the IXXAT VCI V3 Java wrapper (de.renrolor.vci3.bal), which needs the vendor driver:
 * the bus access layer of a device.
 */
package de.renrolor.vci3.bal;

import de.renrolor.vci3.IDisposable;
import de.renrolor.vci3.VciException;

/**
 * Bus access layer of a device.
 */
public interface IBalObject extends IDisposable {
	BalFeatures GetFeatures() throws VciException;

	/**
	 * @param socketNo bus socket
	 * @param type 0 = ICanControl, 2 = ICanSocket
	 */
	Object OpenSocket(short socketNo, int type) throws VciException;
}
