package at.lcm.communication.hardware;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.List;

import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.XMLStreamWriter;

/**
 * This class is used for Ethernet/TCP-IP extension connections
 */
public class TCPIP extends HwInterface {

	private static final int DEFAULT_CONNECT_TIMEOUT = 3000;
	private static final int DEFAULT_READ_TIMEOUT = 3000;
	private static final String XMLTAG_HOST = "Host";
	private static final String XMLTAG_PORT = "Port";

	/** Programmed Ethernet Socket to the remote host */
	private Socket socket = new Socket();

	/** Remote host */
	private String remoteHost = "";

	/** Remote port */
	private int remotePort = 0;

	/** Connected state of the socket */
	private boolean isConnected;

	/** Timeout of the connection (in milliseconds) */
	private int timeout = DEFAULT_READ_TIMEOUT;

	/** Default constructor */
	public TCPIP() {
	}

	/**
	 * Constructor
	 * 
	 * @param remoteHost
	 *            The remote host (IP address or host name)
	 * @param port
	 *            The port where the Ethernet Extension is listening for
	 *            incoming connection requests
	 */
	public TCPIP(String remoteHost, int port) {
		this();
		this.remoteHost = remoteHost;
		this.remotePort = port;
	}

	@Override
	public void obj2xml(XMLStreamWriter xmlWriter) throws Exception {
		xmlWriter.writeStartElement("HwInterface");
		xmlWriter.writeAttribute("object", this.getClass().getSimpleName());
		// Host and port are written as attributes of the HwInterface element; Serial writes its
		// settings as child elements instead.
		xmlWriter.writeAttribute(XMLTAG_HOST, remoteHost);
		xmlWriter.writeAttribute(XMLTAG_PORT, String.valueOf(remotePort));
		xmlWriter.writeEndElement();
	}

	@Override
	public void xml2obj(XMLStreamReader xmlReader) throws Exception {
		remoteHost = xmlReader.getAttributeValue(null, XMLTAG_HOST);
		// Integer.valueOf throws NumberFormatException if the Port attribute is missing or not
		// numeric.
		remotePort = Integer.valueOf(xmlReader.getAttributeValue(null, XMLTAG_PORT));

		// Skip END_ELEMENT, and START_ELEMENT (next value tag)
		xmlReader.next();
		xmlReader.next();
	}

	/**
	 * Opens a TCPIP connection to the remote host
	 * 
	 * @throws IOException
	 *             if connection not possible
	 */
	@Override
	public void fopen() throws IOException {
		// isConnected is set by fopen(int) once the socket is connected, so the "already
		// connected" guard and the timeout handling see connections opened by either overload.
		fopen(DEFAULT_CONNECT_TIMEOUT);

		this.isConnected = true;
	}

	/**
	 * Opens a TCPIP connection to the remote host
	 * 
	 * @throws IOException
	 *             if connection not possible
	 */
	public void fopen(int timeout) throws IOException {
		if (isConnected) {
			throw new IOException("Already connected");
		}

		InetSocketAddress socketAddress = new InetSocketAddress(this.remoteHost, this.remotePort);
		this.socket = new Socket();
		// Connecting can throw on an unreachable host or when the connect timeout expires. The
		// timeout is given in milliseconds, and 0 means wait indefinitely. The read timeout in
		// this.timeout is applied afterwards.
		this.socket.connect(socketAddress, timeout);
		this.socket.setSoTimeout(this.timeout);
		this.isConnected = true;
	}

	/**
	 * Closes a TCPIP connection
	 * 
	 * @throws IOException
	 */
	@Override
	public void fclose() throws IOException {
		this.isConnected = false;
		this.socket.close();
	}

	/**
	 * Writes a single byte value to the connection
	 * 
	 * @param data2write
	 *            value to send
	 * @throws IOException
	 *             if socket not available
	 */
	@Override
	public void fwrite(int data2write) throws IOException {
		// getOutputStream() throws IOException if the socket is not connected or has been closed.
		this.socket.getOutputStream().write(data2write);
	}

	/**
	 * Writes an array of bytes to the connection
	 * 
	 * @param data2write
	 *            array to write
	 */
	@Override
	public void fwrite(int[] data2write) throws IOException {
		byte[] bytes = new byte[data2write.length];

		for (int i = 0; i < data2write.length; i++) {
			bytes[i] = (byte) data2write[i];
		}
		this.socket.getOutputStream().write(bytes);
	}

	/**
	 * Reads a single byte from remote host
	 * 
	 * @return received byte
	 * @throws IOException
	 *             if read timeout occurs
	 */
	@Override
	public int fread() throws IOException {
		return this.socket.getInputStream().read();
	}

	/**
	 * Reads a specific amount of bytes from remote host. If the parameter
	 * <i>bytes2read</i> is zero or negative, the method will return all
	 * available bytes
	 * 
	 * @param bytes2read
	 *            Number of bytes to read
	 * @return received bytes
	 * @throws IOException
	 *             if read times out
	 */
	@Override
	public int[] fread(int bytes2read) throws IOException {
		int[] data;

		if (bytes2read > 0) {
			data = readBytes(bytes2read);
		} else {
			data = readBytesAvailable();
		}

		return data;
	}

	/**
	 * Reads all the available bytes from the stream
	 * 
	 * @return array of read bytes
	 * @throws IOException
	 */
	private int[] readBytesAvailable() throws IOException {
		List<Integer> tmpData = new ArrayList<Integer>();
		InputStream inStream = this.socket.getInputStream();
		// The first read blocks up to the socket timeout and throws SocketTimeoutException when
		// that expires. It returns -1 at end of stream, which gives an empty array.
		int curByte = inStream.read();

		while (curByte != -1) {
			tmpData.add(curByte);
			// After the first byte, reading continues only while bytes are already buffered, so
			// the loop never blocks again.
			curByte = (inStream.available() > 0) ? inStream.read() : -1;
		}

		int[] data = new int[tmpData.size()];
		for (int i = 0; i < data.length; i++) {
			data[i] = tmpData.get(i);
		}

		return data;
	}

	/**
	 * Reads a specific amount of bytes from the stream
	 * 
	 * @param noBytes
	 *            number of bytes to read
	 * @return array of read bytes
	 * @throws IOException
	 */
	private int[] readBytes(int noBytes) throws IOException {
		byte[] tmpData = new byte[noBytes];
		// read() may return fewer bytes than requested while more are on the way, so it is repeated
		// until all have arrived; a read timeout throws SocketTimeoutException.
		int rcvBytes = 0;
		while (rcvBytes < noBytes) {
			int n = this.socket.getInputStream().read(tmpData, rcvBytes, noBytes - rcvBytes);
			if (n < 0) {
				throw new SocketException("Connection closed by remote host");
			}
			rcvBytes += n;
		}

		int[] data = new int[noBytes];
		for (int i = 0; i < noBytes; i++) {
			data[i] = tmpData[i] & 0xFF;
		}

		return data;
	}

	@Override
	public boolean isConnected() {
		return isConnected;
	}

	/**
	 * Sets a new timeout for the connection
	 * 
	 * @param timeout
	 *            the new timeout
	 */
	@Override
	public void setTimeOut(int timeout) throws Exception {
		if (isConnected) {
			this.socket.setSoTimeout(timeout);
		}

		this.timeout = timeout;
	}

	/**
	 * Gets the current timeout of the connection
	 * 
	 * @return the timeout (in milliseconds)
	 * @throws Exception
	 *             if the socket timeout cannot be read
	 */
	@Override
	public int getTimeOut() throws Exception {
		if (isConnected) {
			// While connected, the value is re-read from the socket so that it reflects the
			// timeout actually in effect.
			this.timeout = this.socket.getSoTimeout();
		}

		return this.timeout;
	}

	/**
	 * Gets the number of bytes available from the Ethernet stream
	 * 
	 * @return number of bytes available
	 * @throws Exception
	 *             if connection not opened or some other IO exception occurs
	 */
	@Override
	public int getRxAvailable() throws Exception {
		int rxBytesAvailable = this.socket.getInputStream().available();

		return rxBytesAvailable;
	}

	/**
	 * Used to check whether some data has already been received and is
	 * available in the RX buffer
	 * 
	 * @return true if new data is available, false otherwise
	 * @throws Exception
	 *             if connection not opened
	 */
	@Override
	public boolean isRxAvailable() throws Exception {
		boolean isRxAvailable = getRxAvailable() > 0;

		return isRxAvailable;
	}

	/** @return the remote port used for the connection */
	public int getRemotePort() {
		return remotePort;
	}

	/** @return the remote host used for the connection */
	public String getRemoteHost() {
		return remoteHost;
	}
}
