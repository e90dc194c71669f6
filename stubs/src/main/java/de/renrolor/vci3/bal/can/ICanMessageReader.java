/*
 * Stand-in for the IXXAT VCI V3 Java wrapper (de.renrolor.vci3.bal.can), which needs the vendor driver:
 * the receive FIFO of a channel.
 */
package de.renrolor.vci3.bal.can;

import de.renrolor.vci3.IDisposable;
import de.renrolor.vci3.VciException;

/**
 * Receive FIFO of a channel.
 */
public interface ICanMessageReader extends IDisposable {
	/**
	 * @throws VciException if no message waits
	 */
	CanMessage ReadMessage() throws VciException;

	int GetFillCount() throws VciException;
}
