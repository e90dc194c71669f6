/*
 * Stand-in for the IXXAT VCI V3 Java wrapper (de.renrolor.vci3.bal.can), which needs the vendor driver:
 * the message socket of a CAN line.
 */
package de.renrolor.vci3.bal.can;

import de.renrolor.vci3.IDisposable;
import de.renrolor.vci3.VciException;

/**
 * Message socket of a CAN line.
 */
public interface ICanSocket extends IDisposable {
	ICanChannel CreateChannel(boolean exclusive) throws VciException;
}
