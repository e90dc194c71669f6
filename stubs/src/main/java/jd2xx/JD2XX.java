/*
 * Stand-in for the jd2xx Java binding of FTDI's D2XX driver, which needs the vendor driver: one
 * FTDI USB-serial device (index 0) is attached, its serial line leads to the stand-in target.
 * open connects to the target's LNet byte stream on 127.0.0.1 (port from property stub.usb.port or
 * variable STUB_USB_PORT, default 12666; see StandInPort); the JD2XX streams read and write it.
 */
package jd2xx;

import at.lcm.x2c.stub.adapter.StandInPort;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;

/**
 * D2XX device handle.
 */
public class JD2XX {

	/** Devices attached */
	private static final int DEVICES = 1;
	private static final int CONNECT_TIMEOUT = 1000;

	private Socket socket;

	/**
	 * Builds the device list.
	 *
	 * @return number of attached devices
	 */
	public int createDeviceInfoList() throws IOException {
		return DEVICES;
	}

	/**
	 * Opens a device by its index in the device list.
	 *
	 * @throws IOException FT_DEVICE_NOT_FOUND for an index without device, FT_DEVICE_NOT_OPENED
	 *         if the line cannot be opened
	 */
	public void open(int index) throws IOException {
		if (index < 0 || index >= DEVICES) {
			throw new IOException("FT_DEVICE_NOT_FOUND");
		}
		if (socket != null) {
			throw new IOException("FT_DEVICE_NOT_OPENED");
		}
		Socket s = new Socket();
		try {
			s.connect(new InetSocketAddress(InetAddress.getLoopbackAddress(), StandInPort.usb()), CONNECT_TIMEOUT);
			s.setTcpNoDelay(true);
		} catch (IOException e) {
			s.close();
			throw new IOException("FT_DEVICE_NOT_OPENED", e);
		}
		socket = s;
	}

	public void close() throws IOException {
		if (socket != null) {
			socket.close();
			socket = null;
		}
	}

	/**
	 * The rate is ignored in this stub, unlike D2XX, which sets the device's line speed.
	 */
	public void setBaudRate(int baudrate) throws IOException {
		opened();
	}

	public void setDataCharacteristics(int wordLength, int stopBits, int parity) throws IOException {
		opened();
	}

	/**
	 * @param readTimeout read timeout in ms
	 * @param writeTimeout write timeout in ms
	 */
	public void setTimeouts(int readTimeout, int writeTimeout) throws IOException {
		// Only the read timeout is applied here; D2XX also sets the write timeout.
		opened().setSoTimeout(readTimeout);
	}

	/**
	 * @return bytes waiting in the receive queue
	 */
	public int getQueueStatus() throws IOException {
		return opened().getInputStream().available();
	}

	/**
	 * Reads one byte.
	 *
	 * @throws IOException FT_TIMEOUT if none arrives within the read timeout
	 */
	int read() throws IOException {
		int b;
		try {
			b = opened().getInputStream().read();
		} catch (SocketTimeoutException e) {
			throw new IOException("FT_TIMEOUT");
		}
		if (b < 0) {
			throw new IOException("FT_IO_ERROR");
		}
		return b;
	}

	void write(byte[] b, int off, int len) throws IOException {
		OutputStream out = opened().getOutputStream();
		out.write(b, off, len);
		out.flush();
	}

	private Socket opened() throws IOException {
		if (socket == null) {
			throw new IOException("FT_INVALID_HANDLE");
		}
		return socket;
	}
}
