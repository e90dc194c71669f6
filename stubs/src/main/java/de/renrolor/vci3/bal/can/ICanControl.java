/*
 * Stand-in for the IXXAT VCI V3 Java wrapper (de.renrolor.vci3.bal.can), which needs the vendor driver:
 * the control of a CAN line.
 */
package de.renrolor.vci3.bal.can;

import de.renrolor.vci3.IDisposable;
import de.renrolor.vci3.VciException;

/**
 * Control of a CAN line: bit rate, acceptance filter, bus on/off. Filter codes and masks are the
 * identifier shifted left by one with the RTR flag in bit 0; selector 1 = 11 bit identifiers.
 */
public interface ICanControl extends IDisposable {
	void InitLine(int operatingMode, CanBitrate bitrate) throws VciException;

	void SetAccFilter(int selector, int code, int mask) throws VciException;

	void AddFilterIds(int selector, int code, int mask) throws VciException;

	void RemFilterIds(int selector, int code, int mask) throws VciException;

	void StartLine() throws VciException;

	void StopLine() throws VciException;

	void ResetLine() throws VciException;
}
