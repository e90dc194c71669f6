/*
 * Stand-in for the target microcontroller (see TargetDevice), reachable over TCP/IP on
 * 127.0.0.1 as a target with an Ethernet interface would be. Run its main to have a target for
 * the Communicator; tests start it on a free port.
 */
package at.lcm.x2c.stub.target;

import at.lcm.x2c.communication.dsp.CreateDspInfo;
import at.lcm.x2c.communication.dsp.ProcessorInfo;

import java.io.BufferedInputStream;
import java.io.Closeable;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * TCP server on 127.0.0.1 serving one host connection at a time with the LNet frames of a
 * TargetDevice.
 */
public class TargetServer implements Closeable {

	private static final Logger logger = LogManager.getLogger();

	/** Port of the Communicator's TCP/IP default. */
	public static final int DEFAULT_PORT = 12666;

	final TargetDevice device;
	private final ServerSocket serverSocket;
	private Socket client;

	/**
	 * Opens the port.
	 *
	 * @param device the target
	 * @param port TCP port, 0 for a free one
	 * @throws IOException if the port cannot be opened
	 */
	public TargetServer(TargetDevice device, int port) throws IOException {
		this.device = device;
		this.serverSocket = new ServerSocket(port, 5, InetAddress.getLoopbackAddress());
	}

	/**
	 * @return the port listened on
	 */
	public int getPort() {
		return serverSocket.getLocalPort();
	}

	/**
	 * Starts the target and accepts connections in a background thread.
	 */
	public void start() {
		device.start();
		Thread thread = new Thread(this::serve, "target-server-" + getPort());
		thread.setDaemon(true);
		thread.start();
	}

	private void serve() {
		while (!serverSocket.isClosed()) {
			try (Socket socket = serverSocket.accept()) {
				synchronized (this) {
					client = socket;
				}
				socket.setTcpNoDelay(true);
				logger.info("Host connected from port {}", socket.getPort());
				serveConnection(socket);
				logger.info("Host disconnected");
			} catch (IOException e) {
				if (!serverSocket.isClosed()) {
					logger.info("Connection ended: {}", e.toString());
				}
			}
		}
	}

	/**
	 * Serves one host connection until it ends.
	 */
	void serveConnection(Socket socket) throws IOException {
		new LNetLink(device).serve(new BufferedInputStream(socket.getInputStream()),
				socket.getOutputStream());
	}

	/**
	 * Stops serving and the target.
	 */
	@Override
	public void close() throws IOException {
		serverSocket.close();
		synchronized (this) {
			if (client != null) {
				client.close();
			}
		}
		device.stop();
	}

	/**
	 * @param type processor type name, e.g. "TMS320F28335"
	 * @return the processor data of that type
	 */
	public static ProcessorInfo findProcessor(String type) {
		for (ProcessorInfo info : CreateDspInfo.createAll()) {
			try {
				if (type.equals(info.getType())) {
					return info;
				}
			} catch (IllegalStateException e) {
				// processor without type name
			}
		}
		throw new IllegalArgumentException("Unknown processor type " + type);
	}

	/**
	 * Runs a stand-in target until the process is ended.
	 *
	 * <pre>
	 * [port] [--lnet 5|6] [--node n] [--processor type] [--max-comm bytes] [--model-id hex]
	 *        [--scope-param id] [--can port]
	 * </pre>
	 * Defaults: port 12666, LNet 6, node 1, TMS320F28335, 256 (LNet 5: 255), model id 0, scope
	 * parameter id 1. With --can the same target also listens as CAN node (CanTargetServer, port
	 * 12667 is the stand-in adapters' default) for the PCAN, VCI-CAN and CANopen interfaces.
	 */
	public static void main(String[] args) throws Exception {
		int port = DEFAULT_PORT;
		int version = 6;
		int node = 1;
		String processor = "TMS320F28335";
		int maxComm = -1;
		long modelId = 0;
		int scopeParam = 1;
		int canPort = -1;
		for (int i = 0; i < args.length; i++) {
			switch (args[i]) {
			case "--lnet":
				version = Integer.parseInt(args[++i]);
				break;
			case "--node":
				node = Integer.parseInt(args[++i]);
				break;
			case "--processor":
				processor = args[++i];
				break;
			case "--max-comm":
				maxComm = Integer.parseInt(args[++i]);
				break;
			case "--model-id":
				modelId = Long.parseLong(args[++i], 16);
				break;
			case "--scope-param":
				scopeParam = Integer.parseInt(args[++i]);
				break;
			case "--can":
				canPort = Integer.parseInt(args[++i]);
				break;
			default:
				port = Integer.parseInt(args[i]);
				break;
			}
		}
		if (version != 5 && version != 6) {
			throw new IllegalArgumentException("LNet version 5 or 6");
		}
		if (maxComm < 0) {
			maxComm = version == 6 ? 256 : 255;
		}
		if (maxComm > (version == 6 ? 0xFFFF : 0xFF)) {
			throw new IllegalArgumentException("--max-comm too large for LNet " + version);
		}
		TargetDevice device = new TargetDevice(version, node, findProcessor(processor), maxComm, modelId,
				scopeParam);
		TargetServer server = new TargetServer(device, port);
		server.start();
		System.out.println("Stand-in target " + processor + ", LNet " + version + ", node " + node
				+ " listening on 127.0.0.1:" + server.getPort());
		if (canPort >= 0) {
			CanTargetServer canServer = new CanTargetServer(device, canPort);
			canServer.start();
			System.out.println("CAN bus link on 127.0.0.1:" + canServer.getPort());
		}
		Thread.currentThread().join();
	}
}
