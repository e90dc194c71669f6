/*
 * Stand-in for the IXXAT VCI V3 Java wrapper (de.renrolor.vci3.bal.can), which needs the vendor driver:
 * the transmit FIFO of a channel.
 */
package de.renrolor.vci3.bal.can;

import de.renrolor.vci3.IDisposable;
import de.renrolor.vci3.VciException;

/**
 * Transmit FIFO of a channel.
 */
public interface ICanMessageWriter extends IDisposable {
	void WriteMessage(CanMessage message) throws VciException;
}
