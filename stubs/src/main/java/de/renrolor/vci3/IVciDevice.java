/*
 * Stand-in for the IXXAT VCI V3 Java wrapper (de.renrolor.vci3), which needs the vendor driver:
 * an opened device.
 */
package de.renrolor.vci3;

import de.renrolor.vci3.bal.IBalObject;

/**
 * An opened device.
 */
public interface IVciDevice extends IDisposable {
	IBalObject OpenBusAccessLayer() throws VciException;
}
