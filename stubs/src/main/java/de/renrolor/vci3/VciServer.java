/*
 * Stand-in for the IXXAT VCI V3 Java wrapper (de.renrolor.vci3), which needs the vendor driver:
 * the entry point to the VCI server. One USB-to-CAN adapter (hardware id HW000000, one CAN
 * socket) is attached, with the stand-in target on its bus (see VciStandIn).
 */
package de.renrolor.vci3;

/**
 * Entry point to the VCI server.
 */
public class VciServer implements IDisposable {

	public IVciDeviceManager GetDeviceManager() throws VciException {
		return new VciStandIn.Manager();
	}

	@Override
	public void Dispose() {
		// nothing held
	}
}
