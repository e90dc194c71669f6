/*
 * Stand-in for the IXXAT VCI V3 Java wrapper (de.renrolor.vci3), which needs the vendor driver:
 * an object to release after use.
 */
package de.renrolor.vci3;

/**
 * VCI object that holds driver resources until disposed.
 */
public interface IDisposable {
	void Dispose() throws VciException;
}
