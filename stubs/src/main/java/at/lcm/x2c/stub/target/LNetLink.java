/*
 * Stand-in for the target microcontroller (see TargetDevice): its LNet frame handling, fed from
 * any byte stream pair (a TCP socket here; serial, CAN or USB forwarders can feed it the same way).
 */
package at.lcm.x2c.stub.target;

import at.lcm.x2c.communication.protocol.LNet;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Reads LNet request frames from a stream, lets the device answer them and writes the answer
 * frames; online sampling frames of the device go out on the same stream.
 *
 * <pre>
 * request:  0x55 | node | LEN | service | payload         | CRC
 * answer:   0x55 | node | LEN | service | error | payload | CRC
 * </pre>
 * LEN (bytes from service to the end of the payload) has one byte in version 5 and two (little
 * endian) in version 6; CRC-8 with polynomial 0x07 and start value 0 over node .. payload.
 * Frames with a bad CRC or for another node are dropped without answer.
 */
public class LNetLink {

	private static final Logger logger = LogManager.getLogger();

	private final TargetDevice device;
	private final int lenSize;
	private OutputStream out;

	/**
	 * @param device the device answering the requests
	 */
	public LNetLink(TargetDevice device) {
		this.device = device;
		this.lenSize = device.getVersion() >= 6 ? 2 : 1;
	}

	/**
	 * Serves requests until the input ends.
	 *
	 * @param in bytes from the host
	 * @param out bytes to the host
	 * @throws IOException on stream errors
	 */
	public void serve(InputStream in, OutputStream out) throws IOException {
		this.out = out;
		device.setOsmSink(this);
		try {
			while (true) {
				int b = in.read();
				if (b < 0) {
					return;
				}
				if (b != LNet.SYN) {
					continue;
				}
				int[] head = readFully(in, 1 + lenSize);
				int len = head[1] + (lenSize == 2 ? head[2] << 8 : 0);
				if (len < 1) {
					continue;
				}
				int[] body = readFully(in, len + 1);
				int crc = LNet.crc8(LNet.crc8(head, 0, head.length - 1), body, 0, len - 1);
				if (crc != body[len]) {
					logger.debug("Frame with bad CRC dropped");
					continue;
				}
				if (head[0] != device.getNode()) {
					continue;
				}
				int service = body[0];
				byte[] payload = new byte[len - 1];
				for (int i = 0; i < payload.length; i++) {
					payload[i] = (byte) body[1 + i];
				}
				int error = 0;
				byte[] answer;
				try {
					if (len > device.getMaxCommSize()) {
						throw new TargetError(TargetError.BAD_LENGTH);
					}
					answer = device.handle(service, payload);
				} catch (TargetError e) {
					error = e.code;
					answer = new byte[0];
				}
				send(service, error, answer);
			}
		} catch (EOFException e) {
			// host gone in the middle of a frame
		} finally {
			device.setOsmSink(null);
		}
	}

	/**
	 * Sends an online sampling row (timestamp and channel data).
	 */
	void sendOsm(byte[] row) throws IOException {
		send(LNet.SRV_OSM, 0, row);
	}

	/**
	 * Writes one answer frame with a single write.
	 */
	private synchronized void send(int service, int error, byte[] payload) throws IOException {
		int len = 2 + payload.length;
		int[] frame = new int[5 + lenSize + payload.length];
		int cnt = 0;
		frame[cnt++] = LNet.SYN;
		frame[cnt++] = device.getNode();
		for (int i = 0; i < lenSize; i++) {
			frame[cnt++] = (len >> (8 * i)) & 0xFF;
		}
		frame[cnt++] = service;
		frame[cnt++] = error;
		for (byte b : payload) {
			frame[cnt++] = b & 0xFF;
		}
		frame[cnt] = LNet.crc8(frame, 1, cnt - 1);
		byte[] bytes = new byte[frame.length];
		for (int i = 0; i < frame.length; i++) {
			bytes[i] = (byte) frame[i];
		}
		out.write(bytes);
		out.flush();
	}

	private static int[] readFully(InputStream in, int n) throws IOException {
		int[] data = new int[n];
		for (int i = 0; i < n; i++) {
			data[i] = in.read();
			if (data[i] < 0) {
				throw new EOFException();
			}
		}
		return data;
	}
}
