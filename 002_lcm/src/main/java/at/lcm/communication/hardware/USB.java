package at.lcm.communication.hardware;

import java.io.IOException;

import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.XMLStreamWriter;

import jd2xx.JD2XX;
import jd2xx.JD2XXInputStream;
import jd2xx.JD2XXOutputStream;

/**
 * This class implements a USB interface based on the JD2XX driver.
 * 
 */
public class USB extends HwInterface {

	/** Enumeration of valid word length. */
	public static enum Databits {
		/** Valid setting for USB to enable 7 data bits. */
		BITS_7(7),
		/** Valid setting for USB to enable 8 data bits. */
		BITS_8(8);

		/** Value needed by driver */
		private int drvValue;

		/**
		 * Internal Constructor.
		 * 
		 * @param drvValue
		 *            Value needed by driver.
		 */
		private Databits(int drvValue) {
			this.drvValue = drvValue;
		}

		/**
		 * Get associated driver value.
		 * 
		 * @return Value used by driver.
		 */
		public int getDriverValue() {
			return drvValue;
		}

		/**
		 * Get Databits object from driver value.
		 * 
		 * @param drvValue
		 *            Driver Value from which the associated object should be
		 *            returned.
		 * @return Databits enum value associated with drvValue.
		 */
		public static Databits fromDriverValue(int drvValue) {
			for (Databits bits : Databits.values())
				if (bits.drvValue == drvValue)
					return bits;
			// Returns null for a value with no matching constant, for example 9; callers receive
			// no exception.
			return null;
		}
	}

	/** Enumeration of valid parity modes. */
	public static enum Parity {
		/** Valid setting for USB to disable parity. */
		NONE(0),
		/** Valid setting for USB to enable odd parity. */
		ODD(1),
		/** Valid setting for USB to enable even parity. */
		EVEN(2),
		/** Valid setting for USB to enable mark parity. */
		MARK(3),
		/** Valid setting for USB to enable space parity. */
		SPACE(4);

		/** Value needed by driver */
		private int drvValue;

		/**
		 * Internal Constructor.
		 * 
		 * @param drvValue
		 *            Value needed by driver.
		 */
		private Parity(int drvValue) {
			this.drvValue = drvValue;
		}

		/**
		 * Get associated driver value.
		 * 
		 * @return Value used by driver.
		 */
		public int getDriverValue() {
			return drvValue;
		}

		/**
		 * Get Parity object from driver value.
		 * 
		 * @param drvValue
		 *            Driver Value from which the associated object should be
		 *            returned.
		 * @return Parity enum value associated with drvValue.
		 */
		public static Parity fromDriverValue(int drvValue) {
			for (Parity parity : Parity.values())
				if (parity.drvValue == drvValue)
					return parity;
			return null;
		}
	}

	/** Enumeration of valid stop bit lengths. */
	public static enum Stopbits {
		/** Valid setting for USB to enable one stop bit. */
		STOP_BITS_1(0),
		/** Valid setting for USB to enable two stop bits. */
		STOP_BITS_2(2);

		/** Value needed by driver */
		private int drvValue;

		/**
		 * Internal Constructor.
		 * 
		 * @param drvValue
		 *            Value needed by driver.
		 */
		private Stopbits(int drvValue) {
			this.drvValue = drvValue;
		}

		/**
		 * Get associated driver value.
		 * 
		 * @return Value used by driver.
		 */
		public int getDriverValue() {
			return drvValue;
		}

		/**
		 * Get Stopbits object from driver value.
		 * 
		 * @param drvValue
		 *            Driver Value from which the associated object should be
		 *            returned.
		 * @return Stopbits enum value associated with drvValue.
		 */
		public static Stopbits fromDriverValue(int drvValue) {
			for (Stopbits stopbits : Stopbits.values())
				if (stopbits.drvValue == drvValue)
					return stopbits;
			return null;
		}
	}

	// XML Tags
	// -------------------------------------------------------------------------
	/** XML tag for baudrate parameter. */
	private static final String XML_BAUDRATE = "Baudrate";
	/** XML tag for databits parameter. */
	private static final String XML_DATABITS = "Databits";
	/** XML tag for parity parameter. */
	private static final String XML_PARITY = "Parity";
	/** XML tag for stopbits parameter. */
	private static final String XML_STOPBITS = "Stopbits";
	/** XML tag for port parameter. */
	private static final String XML_PORT = "Port";

	/**
	 * Created by the constructor and replaced on every fopen.
	 */
	private JD2XX jd2xxHandle = null;
	/**
	 * The streams exist only after fopen; read and write calls before that have no stream to use.
	 */
	private JD2XXInputStream ins = null;
	private JD2XXOutputStream outs = null;

	/** Baudrate (default: 750000). */
	private int baudrate = 750000;
	/** Word length (default: {@link Databits#BITS_8 8}). */
	private Databits databits = Databits.BITS_8;
	/** Parity mode (default: {@link Parity#NONE none}). */
	private Parity parity = Parity.NONE;
	/** Stop bit length (default: {@link Stopbits#STOP_BITS_1 1 bit}). */
	private Stopbits stopbits = Stopbits.STOP_BITS_1;
	/** Port number (default: 0). */
	private int port = 0;
	/** Timeout for Serial connections in ms (default: 3000). */
	private int timeout = 3000;

	/**
	 * Set by fopen and cleared by fclose. setTimeOut uses it to decide whether to reach the
	 * driver.
	 */
	private boolean isConnected;

	/**
	 * Default constructor, create USB interface with default parameters.
	 * 
	 * @throws Exception
	 *             thrown in case the driver loading fails.
	 * 
	 */
	public USB() throws Exception {
		checkRequirements();
	}

	/**
	 * Constructor.
	 * 
	 * @param br
	 *            Baudrate.
	 * @param db
	 *            Word length ({@link Databits 7 or 8 bits}).
	 * @param pm
	 *            Parity mode ({@link Parity none, odd or even}).
	 * @param sb
	 *            Stop bit length ({@link Stopbits 1 or 2 bits}).
	 * @param pt
	 *            Serial port number.
	 * @throws Exception
	 *             thrown in case the driver loading fails.
	 */
	public USB(int br, Databits db, Parity pm, Stopbits sb, int pt)
			throws Exception {
		// Loads the driver before the fields are overwritten, so a missing driver fails
		// construction with either constructor.
		this();
		this.baudrate = br;
		this.databits = db;
		this.parity = pm;
		this.stopbits = sb;
		this.port = pt;
	}

	/**
	 * Catches Throwable so that errors from loading the native driver library surface as a checked
	 * Exception.
	 */
	protected void checkRequirements() throws Exception {
		try {
			jd2xxHandle = new JD2XX();
		} catch (Throwable t) {
			throw new Exception("Error creating USB communication: "
					+ t.getMessage());
		}
	}

	@Override
	public int getRxAvailable() throws Exception {
		// Number of bytes waiting in the driver's receive queue; this needs a handle, which the
		// constructor creates.
		return jd2xxHandle.getQueueStatus();
	}

	@Override
	public boolean isRxAvailable() throws Exception {
		if (jd2xxHandle.getQueueStatus() > 0)
			return true;
		else
			return false;
	}

	@Override
	public void fopen() throws IOException {
		// A fresh handle replaces the one created in the constructor before the port is opened.
		// The settings from the fields apply only here, so changing them takes effect on the next
		// fopen.
		jd2xxHandle = new JD2XX();
		jd2xxHandle.open(this.port);
		jd2xxHandle.setBaudRate(this.baudrate);
		jd2xxHandle.setDataCharacteristics(this.databits.getDriverValue(),
				this.stopbits.getDriverValue(), this.parity.getDriverValue());
		// The same timeout in ms is used for both reads and writes.
		jd2xxHandle.setTimeouts(timeout, timeout);

		outs = new JD2XXOutputStream(jd2xxHandle);
		ins = new JD2XXInputStream(jd2xxHandle);
		// Set only after every setup call has succeeded; a failure above leaves the flag false.
		isConnected = true;
	}

	@Override
	public void fclose() {
		try {
			// Any failure stops the remaining closes and is ignored, but the connection is still
			// marked closed.
			ins.close();
			outs.close();
			jd2xxHandle.close();
		} catch (Exception e) {
			// do nothing
		}
		isConnected = false;
	}

	@Override
	public int fread() throws IOException {
		try {
			// Any read error is reported as "TimeOut"; the driver's own message is not kept.
			return ins.read();
		} catch (IOException myEx) {
			throw new IOException("TimeOut");
		}
	}

	@Override
	public int[] fread(int bytes2read) throws IOException {

		// Zero is rejected explicitly. A negative length fails when the array is allocated.
		if (bytes2read == 0) {
			throw new IllegalArgumentException(
					"USB: Read Length Zero not allowed");
		}

		int[] rcvData = new int[bytes2read];

		for(int i=0;i<bytes2read;i++)
		{
			try {			
				// Reads one byte per call and blocks up to the configured timeout for each, so the
				// total wait can reach length times timeout.
				rcvData[i] = ins.read();
			} catch (IOException myEx) {
				// A failure partway through discards the bytes already read.
				throw new IOException("TimeOut");
			}
		}
		return rcvData;
	}

	@Override
	public void fwrite(int data2write) throws IOException {
		outs.write(data2write);
	}

	@Override
	public void fwrite(int[] data2write) throws IOException {

		byte tmp[] = new byte[data2write.length];
		for (int i = 0; i < data2write.length; i++)
			tmp[i] = (byte) data2write[i];
		outs.write(tmp);
	}

	@Override
	public void obj2xml(XMLStreamWriter xmlWriter) throws Exception {
		xmlWriter.writeStartElement("HwInterface");
		xmlWriter.writeAttribute("object", getClass().getSimpleName());

		xmlWriter.writeStartElement(XML_BAUDRATE);
		xmlWriter.writeCharacters(Integer.toString(this.baudrate));
		xmlWriter.writeEndElement();

		xmlWriter.writeStartElement(XML_DATABITS);
		// Serialized as the driver value, so xml2obj must decode with fromDriverValue.
		xmlWriter.writeCharacters(Integer.toString(this.databits
				.getDriverValue()));
		xmlWriter.writeEndElement();

		xmlWriter.writeStartElement(XML_PARITY);
		xmlWriter.writeCharacters(Integer
				.toString(this.parity.getDriverValue()));
		xmlWriter.writeEndElement();

		xmlWriter.writeStartElement(XML_STOPBITS);
		xmlWriter.writeCharacters(Integer.toString(this.stopbits
				.getDriverValue()));
		xmlWriter.writeEndElement();

		xmlWriter.writeStartElement(XML_PORT);
		xmlWriter.writeCharacters(Integer.toString(this.port));
		xmlWriter.writeEndElement();

		xmlWriter.writeEndElement();
	}

	@Override
	public void xml2obj(XMLStreamReader xmlReader) throws Exception {
		// Expects the reader on the HwInterface start element; this steps to its first child. The
		// loop relies on the layout obj2xml writes, with no whitespace text between elements.
		xmlReader.next();

		while (xmlReader.getEventType() == XMLStreamReader.START_ELEMENT) {
			// matches() takes a regular expression; the tag names contain no regex metacharacters,
			// so this behaves as an exact name comparison.
			if (xmlReader.getLocalName().toString().matches(XML_BAUDRATE)) {
				xmlReader.next();
				this.baudrate = Integer.valueOf(xmlReader.getText());
			} else if (xmlReader.getLocalName().toString()
					.matches(XML_DATABITS)) {
				xmlReader.next();
				// The stored number is the driver value, not the enum name, to match obj2xml. An
				// unknown number yields null here.
				this.databits = Databits.fromDriverValue(Integer
						.valueOf(xmlReader.getText()));
			} else if (xmlReader.getLocalName().toString().matches(XML_PARITY)) {
				xmlReader.next();
				this.parity = Parity.fromDriverValue(Integer.valueOf(xmlReader
						.getText()));
			} else if (xmlReader.getLocalName().toString()
					.matches(XML_STOPBITS)) {
				xmlReader.next();
				this.stopbits = Stopbits.fromDriverValue(Integer
						.valueOf(xmlReader.getText()));
			} else if (xmlReader.getLocalName().toString().matches(XML_PORT)) {
				xmlReader.next();
				this.port = Integer.valueOf(xmlReader.getText());
			}
			// Each child takes three events: start, text, end. The first next() reaches the end
			// tag, the second reaches the next child or the closing HwInterface tag, which ends
			// the loop. An unknown child is skipped the same way, so it must hold only text.
			xmlReader.next();
			xmlReader.next();
		}
		// Steps past the closing HwInterface tag so the caller continues with the following
		// element.
		xmlReader.next();
	}

	@Override
	public String toString() {
		// line separator
		String EOL = System.getProperty("line.separator");

		StringBuilder str = new StringBuilder();

		str.append("USB-FTDI configuration parameters:" + EOL);
		str.append("----------------------------------" + EOL);
		str.append("Baudrate: " + this.baudrate + EOL);
		str.append("Databits: " + this.databits + EOL);
		str.append("Parity:   " + this.parity + EOL);
		str.append("Stopbits: " + this.stopbits + EOL);
		str.append("Port:     " + this.port + EOL);

		return str.toString();
	}

	@Override
	public int getTimeOut() {
		return timeout;
	}

	@Override
	public void setTimeOut(int newTimeOut) throws IOException {
		// While open, the new timeout goes to the driver at once. Otherwise it is only stored and
		// applied by the next fopen.
		if (isConnected) {
			jd2xxHandle.setTimeouts(newTimeOut, newTimeOut);
		}
		timeout = newTimeOut;
	}

	/**
	 * Get baudrate.
	 * 
	 * @return baudrate
	 */
	public int getBaudRate() {
		return this.baudrate;
	}

	/**
	 * Get word length.
	 * 
	 * @return word length
	 */
	public Databits getDatabits() {
		return this.databits;
	}

	/**
	 * Get stop bit setting.
	 * 
	 * @return stop bit setting
	 */
	public Stopbits getStopbits() {
		return this.stopbits;
	}

	/**
	 * Get parity mode.
	 * 
	 * @return parity mode
	 */
	public Parity getParityMode() {
		return this.parity;
	}

	/**
	 * Get USB port number.
	 * 
	 * @return port number
	 */
	public int getPort() {
		return this.port;
	}

	/**
	 * Get number of connected USB serial devices.
	 * 
	 * @return number of connected devices.
	 * @throws IOException
	 *             From JD2XX
	 */
	public static int getConnectedDevices() throws IOException {
		// Uses its own handle, so it works without an instance or an open port.
		JD2XX jd2xx = new JD2XX();
		int noDevices = jd2xx.createDeviceInfoList();

		return noDevices;
	}

	@Override
	public boolean isConnected() {
		return isConnected;
	}
}
