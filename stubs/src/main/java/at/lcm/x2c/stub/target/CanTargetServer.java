/*
 * Stand-in for the target microcontroller (see TargetDevice) on a CAN bus: its CAN controller with
 * the LNet transport on fixed identifiers and a CANopen SDO server for the one object dictionary
 * entry the CANopen interface exchanges LNet bytes through. The bus itself is a loopback TCP link
 * carrying CanFrame records; the stand-in PCAN-Basic and IXXAT VCI adapters connect to it.
 */
package at.lcm.x2c.stub.target;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.net.Socket;
import java.util.Arrays;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * TCP server on 127.0.0.1 for one CAN bus connection at a time (see TargetServer).
 * <ul>
 * <li>LNet: request bytes arrive in frames on 0x7F0, the answer bytes go out in frames of up to
 * 8 bytes on 0x7F1.</li>
 * <li>CANopen (node id = LNet node): SDO server on 0x600+node / 0x580+node for index 0x2000,
 * subindex 1 (download: LNet request bytes) and 2 (upload: the answer bytes waiting, at most 513);
 * each time answer bytes are ready, TX PDO1 (0x180+node) with first byte 0x55 tells the host.</li>
 * </ul>
 */
public class CanTargetServer extends TargetServer {

	private static final Logger logger = LogManager.getLogger();

	/** Default port of the CAN bus link. */
	public static final int DEFAULT_PORT = 12667;

	static final int LNET_RX_ID = 0x7F0;
	static final int LNET_TX_ID = 0x7F1;
	static final int SDO_INDEX = 0x2000;
	static final int SDO_SUB_DOWNLOAD = 1;
	static final int SDO_SUB_UPLOAD = 2;
	private static final int RX_SDO = 0x600;
	private static final int TX_SDO = 0x580;
	private static final int TX_PDO1 = 0x180;
	private static final int FLOW_CONTROL = 0x55;
	/** Largest upload the host's SDO client takes. */
	private static final int SDO_MAX_UPLOAD = 513;

	/* SDO abort codes */
	private static final int ABORT_TOGGLE = 0x05030000;
	private static final int ABORT_COMMAND = 0x05040001;
	private static final int ABORT_NO_OBJECT = 0x06020000;
	private static final int ABORT_NO_SUBINDEX = 0x06090011;
	private static final int ABORT_NO_DATA = 0x08000024;

	/**
	 * Opens the port.
	 *
	 * @param device the target
	 * @param port TCP port, 0 for a free one
	 * @throws IOException if the port cannot be opened
	 */
	public CanTargetServer(TargetDevice device, int port) throws IOException {
		super(device, port);
	}

	/**
	 * Serves one CAN adapter connection until it ends.
	 */
	@Override
	void serveConnection(Socket socket) throws IOException {
		new Node(socket.getOutputStream()).run(new BufferedInputStream(socket.getInputStream()));
	}

	/**
	 * The target's CAN node during one connection.
	 */
	private class Node extends OutputStream {
		private final OutputStream bus;
		private final int node = device.getNode();
		private PipedOutputStream toLink;
		/** answers go to the SDO upload buffer (last request came by SDO) or out on 0x7F1 */
		private boolean isSdoMode;
		private final ByteArrayOutputStream pending = new ByteArrayOutputStream();
		private ByteArrayOutputStream download;
		private int downloadToggle;
		private byte[] upload;
		private int uploadPos;
		private int uploadToggle;

		Node(OutputStream bus) {
			this.bus = bus;
		}

		void run(InputStream in) throws IOException {
			PipedInputStream linkIn = new PipedInputStream(1 << 16);
			toLink = new PipedOutputStream(linkIn);
			Thread link = new Thread(() -> {
				try {
					new LNetLink(device).serve(linkIn, this);
				} catch (IOException e) {
					logger.debug("LNet link ended: {}", e.toString());
				}
			}, "target-can-lnet");
			link.setDaemon(true);
			link.start();
			try {
				CanFrame frame;
				while ((frame = CanFrame.read(in)) != null) {
					if (frame.isRtr || frame.isExtended) {
						continue;
					}
					if (frame.id == LNET_RX_ID) {
						synchronized (this) {
							isSdoMode = false;
						}
						toLink.write(frame.data);
						toLink.flush();
					} else if (frame.id == RX_SDO + node && frame.data.length == 8) {
						sdo(frame.data);
					}
				}
			} finally {
				toLink.close();
			}
		}

		/* -answers of the LNet link---------------------------------------------------------- */

		@Override
		public void write(int b) throws IOException {
			write(new byte[] {(byte) b}, 0, 1);
		}

		@Override
		public synchronized void write(byte[] b, int off, int len) throws IOException {
			if (isSdoMode) {
				pending.write(b, off, len);
				send(TX_PDO1 + node, new byte[] {FLOW_CONTROL});
			} else {
				for (int i = 0; i < len; i += 8) {
					send(LNET_TX_ID, Arrays.copyOfRange(b, off + i, off + Math.min(len, i + 8)));
				}
			}
		}

		private void send(int id, byte[] data) throws IOException {
			synchronized (bus) {
				new CanFrame(id, false, false, data).write(bus);
			}
		}

		/* -SDO server------------------------------------------------------------------------ */

		private void sdo(byte[] d) throws IOException {
			int cmd = d[0] & 0xFF;
			int index = (d[1] & 0xFF) | (d[2] & 0xFF) << 8;
			int sub = d[3] & 0xFF;
			switch (cmd >> 5) {
			case 1: // initiate download
				if (checkEntry(index, sub, SDO_SUB_DOWNLOAD)) {
					if ((cmd & 0x02) != 0) { // expedited
						int n = (cmd & 0x01) != 0 ? 4 - ((cmd >> 2) & 3) : 4;
						reply(0x60, index, sub, new byte[0]);
						deliver(Arrays.copyOfRange(d, 4, 4 + n));
					} else {
						// A size announced in bytes 4..7 of a non-expedited initiate is ignored;
						// the download ends at the segment with its last bit set.
						download = new ByteArrayOutputStream();
						downloadToggle = 0;
						reply(0x60, index, sub, new byte[0]);
					}
				}
				break;
			case 0: // download segment
				int t = (cmd >> 4) & 1;
				if (download == null) {
					abort(index, sub, ABORT_COMMAND);
				} else if (t != downloadToggle) {
					download = null;
					abort(SDO_INDEX, SDO_SUB_DOWNLOAD, ABORT_TOGGLE);
				} else {
					download.write(d, 1, 7 - ((cmd >> 1) & 7));
					downloadToggle ^= 1;
					sendSdo(new byte[] {(byte) (0x20 | t << 4), 0, 0, 0, 0, 0, 0, 0});
					if ((cmd & 0x01) != 0) {
						byte[] data = download.toByteArray();
						download = null;
						deliver(data);
					}
				}
				break;
			case 2: // initiate upload
				if (checkEntry(index, sub, SDO_SUB_UPLOAD)) {
					byte[] data;
					synchronized (this) {
						byte[] all = pending.toByteArray();
						data = Arrays.copyOf(all, Math.min(all.length, SDO_MAX_UPLOAD));
						pending.reset();
						pending.write(all, data.length, all.length - data.length);
					}
					if (data.length == 0) {
						abort(index, sub, ABORT_NO_DATA);
					} else if (data.length <= 4) {
						reply(0x43 | (4 - data.length) << 2, index, sub, data);
					} else {
						upload = data;
						uploadPos = 0;
						uploadToggle = 0;
						reply(0x41, index, sub, new byte[] {(byte) data.length, (byte) (data.length >> 8),
								0, 0});
					}
				}
				break;
			case 3: // upload segment
				int u = (cmd >> 4) & 1;
				if (upload == null) {
					abort(index, sub, ABORT_COMMAND);
				} else if (u != uploadToggle) {
					upload = null;
					abort(SDO_INDEX, SDO_SUB_UPLOAD, ABORT_TOGGLE);
				} else {
					int n = Math.min(7, upload.length - uploadPos);
					boolean isLast = uploadPos + n == upload.length;
					byte[] seg = new byte[8];
					seg[0] = (byte) (u << 4 | (7 - n) << 1 | (isLast ? 1 : 0));
					System.arraycopy(upload, uploadPos, seg, 1, n);
					uploadPos += n;
					uploadToggle ^= 1;
					if (isLast) {
						upload = null;
					}
					sendSdo(seg);
				}
				break;
			case 4: // abort by the host
				download = null;
				upload = null;
				break;
			// CANopen block transfers (command specifiers 5 and 6) are not served and get the
			// invalid command abort.
			default:
				abort(index, sub, ABORT_COMMAND);
				break;
			}
		}

		private boolean checkEntry(int index, int sub, int expectedSub) throws IOException {
			if (index != SDO_INDEX) {
				abort(index, sub, ABORT_NO_OBJECT);
				return false;
			}
			if (sub != expectedSub) {
				abort(index, sub, ABORT_NO_SUBINDEX);
				return false;
			}
			return true;
		}

		/** Hands SDO request bytes to the LNet link, which answers into the upload buffer. */
		private void deliver(byte[] data) throws IOException {
			synchronized (this) {
				isSdoMode = true;
			}
			toLink.write(data);
			toLink.flush();
		}

		private void reply(int cmd, int index, int sub, byte[] data) throws IOException {
			byte[] d = new byte[8];
			d[0] = (byte) cmd;
			d[1] = (byte) index;
			d[2] = (byte) (index >> 8);
			d[3] = (byte) sub;
			System.arraycopy(data, 0, d, 4, data.length);
			sendSdo(d);
		}

		private void abort(int index, int sub, int code) throws IOException {
			logger.debug("SDO abort 0x{} for 0x{}/{}", Integer.toHexString(code), Integer.toHexString(index), sub);
			reply(0x80, index, sub, new byte[] {(byte) code, (byte) (code >> 8), (byte) (code >> 16),
					(byte) (code >> 24)});
		}

		private void sendSdo(byte[] d) throws IOException {
			send(TX_SDO + node, d);
		}
	}
}
