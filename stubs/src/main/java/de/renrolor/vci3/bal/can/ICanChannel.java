/*
 * Stand-in for the IXXAT VCI V3 Java wrapper (de.renrolor.vci3.bal.can), which needs the vendor driver:
 * a message channel.
 */
package de.renrolor.vci3.bal.can;

import de.renrolor.vci3.IDisposable;
import de.renrolor.vci3.VciException;

/**
 * Message channel with receive and transmit FIFOs.
 */
public interface ICanChannel extends IDisposable {
	void Initialize(short rxFifoSize, short txFifoSize) throws VciException;

	void Activate() throws VciException;

	void Deactivate() throws VciException;

	ICanMessageReader GetMessageReader() throws VciException;

	ICanMessageWriter GetMessageWriter() throws VciException;
}
