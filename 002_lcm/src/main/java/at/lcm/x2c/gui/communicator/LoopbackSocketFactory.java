package at.lcm.x2c.gui.communicator;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.rmi.server.RMISocketFactory;

/**
 * RMI socket factory bound to the loopback address: the RMI registry and the exported objects
 * accept connections from this host only, and clients always connect to this host.
 */
public class LoopbackSocketFactory extends RMISocketFactory {

	/** Backlog of the server sockets (the java.net default) */
	private static final int BACKLOG = 50;

	public LoopbackSocketFactory() {
	}

	@Override
	public Socket createSocket(String host, int port) throws IOException {
		// The host argument is ignored. Every client socket goes to the loopback address, whatever
		// host the stub names.
		return new Socket(InetAddress.getLoopbackAddress(), port);
	}

	@Override
	public ServerSocket createServerSocket(int port) throws IOException {
		// Port 0 lets the system choose a free port.
		return new ServerSocket(port, BACKLOG, InetAddress.getLoopbackAddress());
	}
}
