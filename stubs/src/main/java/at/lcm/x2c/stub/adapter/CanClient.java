/*
 * Stand-in for the CAN controller of a vendor CAN adapter (PCAN-Basic, IXXAT VCI stand-ins): puts
 * frames on the loopback TCP link to the stand-in target's CAN node and queues what comes back.
 */
package at.lcm.x2c.stub.adapter;

import at.lcm.x2c.stub.target.CanFrame;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.function.Predicate;

/**
 * One bus connection: sent frames go out at once, received frames that pass the acceptance filter
 * wait in the receive queue.
 */
public class CanClient {

	private static final int CONNECT_TIMEOUT = 1000;

	private final Socket socket;
	private final OutputStream out;
	private final ConcurrentLinkedQueue<CanFrame> queue = new ConcurrentLinkedQueue<CanFrame>();
	private volatile Predicate<CanFrame> filter = f -> true;
	private volatile Runnable listener;

	/**
	 * Connects to the stand-in target's CAN node on 127.0.0.1.
	 *
	 * @param port TCP port (see StandInPort)
	 * @throws IOException if nothing listens there
	 */
	public CanClient(int port) throws IOException {
		socket = new Socket();
		socket.connect(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), CONNECT_TIMEOUT);
		socket.setTcpNoDelay(true);
		out = socket.getOutputStream();
		InputStream in = new BufferedInputStream(socket.getInputStream());
		Thread reader = new Thread(() -> receive(in), "stand-in-can-rx");
		reader.setDaemon(true);
		reader.start();
	}

	private void receive(InputStream in) {
		try {
			CanFrame frame;
			while ((frame = CanFrame.read(in)) != null) {
				if (filter.test(frame)) {
					queue.add(frame);
					Runnable l = listener;
					if (l != null) {
						l.run();
					}
				}
			}
		} catch (IOException e) {
			// link closed
		}
	}

	/**
	 * @param filter frames accepted into the receive queue
	 */
	public void setFilter(Predicate<CanFrame> filter) {
		this.filter = filter;
	}

	/**
	 * @param listener called after each accepted frame, null for none
	 */
	public void setListener(Runnable listener) {
		this.listener = listener;
	}

	/**
	 * Sends a frame.
	 */
	public void send(CanFrame frame) throws IOException {
		synchronized (out) {
			frame.write(out);
		}
	}

	/**
	 * @return the oldest received frame, null if none waits
	 */
	public CanFrame poll() {
		return queue.poll();
	}

	/**
	 * @return number of received frames waiting
	 */
	public int size() {
		return queue.size();
	}

	/**
	 * Drops the received frames.
	 */
	public void clear() {
		queue.clear();
	}

	/**
	 * Ends the connection.
	 */
	public void close() {
		try {
			socket.close();
		} catch (IOException e) {
			// already closed
		}
	}
}
