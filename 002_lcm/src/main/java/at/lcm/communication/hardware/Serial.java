package at.lcm.communication.hardware;

import com.fazecast.jSerialComm.SerialPort;
import com.fazecast.jSerialComm.SerialPortInvalidPortException;
import com.fazecast.jSerialComm.SerialPortTimeoutException;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.XMLStreamWriter;

import org.apache.logging.log4j.Level;

public class Serial extends HwInterface {

	// XML tags for the read/write routines
	private static final String XML_BAUDRATE = "Baudrate";
	private static final String XML_DATABITS = "Databits";
	private static final String XML_PARITY = "Parity";
	private static final String XML_STOPBITS = "Stopbits";
	private static final String XML_PORT = "Port";
	private static final String XML_FLOWCONTROL = "FlowControl";

	/**
	 * Default timeout value for receiving the response after the serial command
	 * was sent
	 */
	private static final int DEFAULT_TIMEOUT = 1000;

	/** Default timeout value for opening (setting up) the serial connection */
	private static final int DEFAULT_SETUP_TIMEOUT = 300;

	/** Serial communication port */
	private SerialPort connection;

	/** Serial interface parameters */
	private int baudrate;
	private Databits databits;
	private Parity parity;
	private Stopbits stopbits;
	private String portName;
	private FlowControl flowcontrol;

	/** Serial Streams to read/write from/to */
	private InputStream input;
	private OutputStream output;

	/** Flag for the connection state */
	private boolean isConnected;

	/** The timeout value in milliseconds */
	private int timeout;

	/** Setup Timeout */
	private int setupTimeout;

	/** Flow control enumeration */
	public enum FlowControl {
		// Values for jSerialComm serial port driver
		NONE(0, "none"), RTSCTS(1 | 16, "rtscts"), XONXOFF(1 << 16 | 1 << 20, "xonoff");

		private final int drvValue;
		private final String strValue;

		private FlowControl(int drvValue, String strvalue) {
			this.drvValue = drvValue;
			this.strValue = strvalue;
		}

		public static FlowControl fromDriverValue(int drvValue) {
			for (FlowControl flowControl : FlowControl.values()) {
				if (flowControl.drvValue == drvValue) {
					return flowControl;
				}
			}
			return null;
		}

		public static FlowControl fromStringValue(String value) {
			for (FlowControl flowControl : FlowControl.values()) {
				if (flowControl.strValue.equalsIgnoreCase(value)) {
					return flowControl;
				}
			}
			return null;
		}

		public int getDriverValue() {
			return drvValue;
		}
	}

	/** Parity enumeration */
	public enum Parity {
		// Values for jSerialComm serial port driver
		NONE(0, "none"), ODD(1, "odd"), EVEN(2, "even"), SPACE(4, "space"), MARK(3, "mark");

		private final int drvValue;
		private final String strValue;

		private Parity(int drvValue, String strValue) {
			this.drvValue = drvValue;
			this.strValue = strValue;
		}

		public static Parity fromDriverValue(int drvValue) {
			for (Parity parity : Parity.values()) {
				if (parity.drvValue == drvValue) {
					return parity;
				}
			}
			return null;
		}

		public static Parity fromStringValue(String value) {
			for (Parity parity : Parity.values()) {
				if (parity.strValue.equalsIgnoreCase(value)) {
					return parity;
				}
			}
			return null;
		}

		public int getDriverValue() {
			return drvValue;
		}
	}

	/** Stopbits enumeration */
	public enum Stopbits {
		// Values for jSerialComm serial port driver
		STOPBITS_1(1, "1"), STOPBITS_1_5(2, "1.5"), STOPBITS_2(3, "2");

		private final int drvValue;
		private final String strValue;

		private Stopbits(int drvValue, String strValue) {
			this.drvValue = drvValue;
			this.strValue = strValue;
		}

		public static Stopbits fromDriverValue(int drvValue) {
			for (Stopbits stopbits : Stopbits.values()) {
				if (stopbits.drvValue == drvValue) {
					return stopbits;
				}
			}
			return null;
		}

		public static Stopbits fromStringValue(String value) {
			for (Stopbits stopbits : Stopbits.values()) {
				if (stopbits.strValue.equals(value)) {
					return stopbits;
				}
			}
			return null;
		}

		public int getDriverValue() {
			return drvValue;
		}
	}

	public enum Databits {
		// Databits from 5 to 8
		BITS_5(5, "5"), BITS_6(6, "6"), BITS_7(7, "7"), BITS_8(8, "8");

		private int drvValue;
		private String strValue;

		private Databits(int drvValue, String strValue) {
			this.drvValue = drvValue;
			this.strValue = strValue;
		}

		public static Databits fromDriverValue(int drvValue) {
			for (Databits databits : Databits.values()) {
				if (databits.drvValue == drvValue) {
					return databits;
				}
			}
			return null;
		}

		public static Databits fromString(String value) {
			for (Databits databits : Databits.values()) {
				if (databits.strValue.equals(value)) {
					return databits;
				}
			}
			return null;
		}

		public int getDriverValue() {
			return drvValue;
		}
	}

	/** Default constructor (Baudrate=115200 baud, 1 stopbit, no parity) */
	public Serial() throws IOException {
		// The port name is empty, so fopen() needs a port name supplied in another way, for
		// example through xml2obj().
		this(115200, Databits.BITS_8, Parity.NONE, Stopbits.STOPBITS_1, "", FlowControl.NONE);
	}

	/**
	 * Constructor
	 * 
	 * @param baudrate
	 *            the requested baudrate
	 * @param databits
	 *            the desired number of data bits
	 * @param parity
	 *            the desired parity setting
	 * @param stopbits
	 *            the desired number stop bits
	 * @param portName
	 *            the desired serial port
	 * @throws IOException
	 *             if serial driver not properly initialized
	 */
	public Serial(int baudrate, Databits databits, Parity parity, Stopbits stopbits, String portName)
			throws IOException {
		this(baudrate, databits, parity, stopbits, portName, FlowControl.NONE);
	}

	/**
	 * Constructor
	 * 
	 * @param baudrate
	 *            the requested baudrate
	 * @param databits
	 *            the desired number of data bits
	 * @param parity
	 *            the desired parity setting
	 * @param stopbits
	 *            the desired number stop bits
	 * @param portName
	 *            the desired serial port
	 * @param flowcontrol
	 *            the desired flow control
	 * @throws IOException
	 *             if serial driver not properly initialized
	 */
	public Serial(int baudrate, Databits databits, Parity parity, Stopbits stopbits, String portName,
			FlowControl flowcontrol) throws IOException {
		setupParameters(baudrate, databits, parity, stopbits, portName, flowcontrol);
		checkRequirements();
	}

	/**
	 * Constructor taking all parameters as strings
	 * 
	 * @param strBaudrate
	 *            the requested baudrate
	 * @param strDatabits
	 *            the desired number of data bits
	 * @param strParity
	 *            the desired parity setting
	 * @param strStopbits
	 *            the desired number stop bits
	 * @param strPortName
	 *            the desired serial port
	 * @param strFlowControl
	 *            the desired flow control
	 * @throws IOException
	 *             if serial driver not properly initialized
	 * @throws IllegalArgumentException
	 *             if one of the values cannot be parsed
	 */
	public Serial(String strBaudrate, String strDatabits, String strParity, String strStopbits, String strPortName,
			String strFlowControl) throws IOException, IllegalArgumentException {
		int baudrate;
		try {
			baudrate = Integer.parseInt(strBaudrate);
		} catch (NumberFormatException e) {
			throw new IllegalArgumentException("Invalid Baud rate value '" + strBaudrate + "'");
		}

		Databits databits = Databits.fromString(strDatabits);
		if (databits == null) {
			throw new IllegalArgumentException("Invalid Data bits value '" + strDatabits + "'");
		}

		Parity parity = Parity.fromStringValue(strParity);
		if (parity == null) {
			throw new IllegalArgumentException("Invalid Parity value '" + strParity + "'");
		}

		Stopbits stopbits = Stopbits.fromStringValue(strStopbits);
		if (stopbits == null) {
			throw new IllegalArgumentException("Invalid Stop bits value '" + strStopbits + "'");
		}

		FlowControl flowcontrol = FlowControl.fromStringValue(strFlowControl);
		if (flowcontrol == null) {
			throw new IllegalArgumentException("Invalid Flow Control value '" + strFlowControl + "'");
		}

		// Windows port names are upper case (COMx)
		String portName;
		// Only names starting with "com" in any case are upper-cased, for example "com3" becomes
		// "COM3". Other names such as "/dev/ttyUSB0" are kept, because those paths are
		// case-sensitive.
		if (strPortName.toLowerCase().startsWith("com")) {
			portName = strPortName.toUpperCase();
		} else {
			portName = strPortName;
		}

		setupParameters(baudrate, databits, parity, stopbits, portName, flowcontrol);
		checkRequirements();
	}

	/**
	 * Checks that the serial driver is correctly loaded.
	 * 
	 * @throws IOException
	 *             if serial driver not properly initialized
	 */
	protected void checkRequirements() throws IOException {
		logger.entry();

		try {
			// The result is discarded; the call only proves that the jSerialComm native library
			// can enumerate ports. Any Throwable, including linkage errors, is turned into an
			// IOException.
			getPortNames();
		} catch (Throwable t) {
			IOException ioe = new IOException("Serial driver initialization error");
			throw logger.throwing(ioe);
		}

		logger.exit();
	}

	@Override
	public String toString() {
		// The block lists baudrate, databits, parity, stopbits and port only; flow control and the
		// timeouts are not part of this text.
		String EOL = System.getProperty("line.separator");
		StringBuilder builder = new StringBuilder();

		builder.append("Serial configuration parameters:" + EOL);
		builder.append("--------------------------------" + EOL);
		builder.append("Baudrate: " + this.baudrate + EOL);
		builder.append("Databits: " + this.databits + EOL);
		builder.append("Parity:   " + this.parity + EOL);
		builder.append("Stopbits: " + this.stopbits + EOL);
		builder.append("Port:     " + this.portName + EOL);

		return builder.toString();
	}

	@Override
	public void obj2xml(XMLStreamWriter xmlWriter) throws Exception {
		xmlWriter.writeStartElement("HwInterface");
		xmlWriter.writeAttribute("object", this.getClass().getSimpleName());

		xmlWriter.writeStartElement(XML_BAUDRATE);
		xmlWriter.writeCharacters(Integer.toString(this.baudrate));
		xmlWriter.writeEndElement();

		xmlWriter.writeStartElement(XML_DATABITS);
		xmlWriter.writeCharacters(Integer.toString(this.databits.getDriverValue()));
		xmlWriter.writeEndElement();

		xmlWriter.writeStartElement(XML_PARITY);
		xmlWriter.writeCharacters(Integer.toString(this.parity.getDriverValue()));
		xmlWriter.writeEndElement();

		xmlWriter.writeStartElement(XML_STOPBITS);
		xmlWriter.writeCharacters(Integer.toString(this.stopbits.getDriverValue()));
		xmlWriter.writeEndElement();

		xmlWriter.writeStartElement(XML_PORT);
		xmlWriter.writeCharacters(this.portName);
		xmlWriter.writeEndElement();

		xmlWriter.writeStartElement(XML_FLOWCONTROL);
		xmlWriter.writeCharacters(Integer.toString(this.flowcontrol.getDriverValue()));
		xmlWriter.writeEndElement();

		xmlWriter.writeEndElement();
	}

	@Override
	public void xml2obj(XMLStreamReader xmlReader) throws Exception {
		xmlReader.next();

		// The loop runs while the reader sits on a value tag's START_ELEMENT and stops on the
		// enclosing end tag. Each tag must hold exactly one text node, because the two next()
		// calls at the bottom assume START, text, END, next START. A tag with empty content,
		// whitespace between tags or an unknown tag with children would shift the position and
		// derail the loop.
		while (xmlReader.getEventType() == XMLStreamConstants.START_ELEMENT) {
			if (xmlReader.getLocalName().toString().matches(XML_BAUDRATE)) {
				xmlReader.next();
				// Integer.valueOf throws NumberFormatException on non-numeric text, and that
				// propagates out of xml2obj.
				this.baudrate = Integer.valueOf(xmlReader.getText());
			} else if (xmlReader.getLocalName().toString().matches(XML_DATABITS)) {
				xmlReader.next();
				// The driver-value lookups return null for unknown numbers, and that null is
				// stored as is. fopen() and obj2xml() dereference these fields, so a bad value
				// surfaces there as a NullPointerException rather than here.
				this.databits = Databits.fromDriverValue(Integer.valueOf(xmlReader.getText()));
			} else if (xmlReader.getLocalName().toString().matches(XML_PARITY)) {
				xmlReader.next();
				this.parity = Parity.fromDriverValue(Integer.valueOf(xmlReader.getText()));
			} else if (xmlReader.getLocalName().toString().matches(XML_STOPBITS)) {
				xmlReader.next();
				this.stopbits = Stopbits.fromDriverValue(Integer.valueOf(xmlReader.getText()));
			} else if (xmlReader.getLocalName().toString().matches(XML_PORT)) {
				xmlReader.next();
				String portName = xmlReader.getText();

				try {
					// A purely numeric port value such as "3" is read as a port number and becomes
					// "COM3". Any other text is kept verbatim as the system port name.
					int portNumber = Integer.valueOf(portName);
					this.portName = getWindowsPortName(portNumber);
				} catch (NumberFormatException ex) {
					this.portName = portName;
				}
			} else if (xmlReader.getLocalName().toString().matches(XML_FLOWCONTROL)) {
				xmlReader.next();
				this.flowcontrol = FlowControl.fromDriverValue(Integer.valueOf(xmlReader.getText()));
			}

			// Skip END_ELEMENT, and START_ELEMENT (next value tag)
			xmlReader.next();
			xmlReader.next();
		}

		// Skip End Element
		xmlReader.next();
	}

	@Override
	public void fopen() throws IOException {
		logger.entry();

		if (this.connection != null) {
			logger.warn("Connection already open");
			throw new IOException("Connection already open");
		}

		// The configuration is applied before openPort(), so the port opens with these settings.
		// TIMEOUT_READ_SEMI_BLOCKING makes a read wait up to the timeout for at least one byte.
		SerialPort port;
		try {
			port = SerialPort.getCommPort(this.portName);
		} catch (SerialPortInvalidPortException e) {
			// jSerialComm refuses a name that no device file stands for
			throw logger.throwing(new IOException("Port '" + this.portName + "' does not exist on this system", e));
		}
		port.setComPortParameters(this.baudrate, this.databits.drvValue, this.stopbits.drvValue,
				this.parity.drvValue);
		port.setFlowControl(this.flowcontrol.drvValue);
		port.setComPortTimeouts(SerialPort.TIMEOUT_READ_SEMI_BLOCKING, this.timeout, this.timeout);

		logger.debug("Opening connection");
		boolean success = port.openPort(this.setupTimeout);
		// The port is stored before checking success so that the failure branch can close it
		// through this.connection and reset the field to null. isOpen() and the "already open"
		// guard rely on null meaning closed.
		this.connection = port;

		if (success) {
			// Can only be set after port has been opened
			setDTR(true);

			this.input = this.connection.getInputStream();
			this.output = this.connection.getOutputStream();

			this.isConnected = true;
		} else {
			IOException ioe;

			// Port could not open so detect correct indication
			List<String> portNames = Arrays.asList(getPortNames());
			if (portNames.contains(this.portName)) {
				ioe = new IOException("Port '" + this.portName + "' is used or connection problem");
			} else {
				ioe = new IOException("Port '" + this.portName + "' does not exist on this system");
			}

			// Set default clean state
			this.connection.closePort();
			this.connection = null;
			throw ioe;
		}

		logger.exit();
	}

	@Override
	public int getRxAvailable() throws IOException {
		return this.input.available();
	}

	@Override
	public boolean isRxAvailable() throws IOException {
		return getRxAvailable() > 0;
	}

	@Override
	public void fclose() {
		logger.entry();

		logger.info("Closing connection");

		if (this.connection != null) {
			// DTR is cleared before closePort() because setDTR goes through the open connection.
			setDTR(false);

			this.connection.closePort();

			if (this.input != null) {
				try {
					this.input.close();
				} catch (IOException e) {
					logger.catching(Level.WARN, e);
				}
			} else {
				logger.warn("InputSteam not opened");
			}

			if (this.output != null) {
				try {
					this.output.close();
				} catch (IOException e) {
					logger.catching(Level.WARN, e);
				}
			} else {
				logger.warn("OutputSteam not opened");
			}

			this.input = null;
			this.output = null;
			this.connection = null;
			this.isConnected = false;
		} else {
			logger.warn("Connection not open");
		}

		logger.exit();
	}

	@Override
	public void fwrite(int data2write) throws IOException {
		logger.entry(data2write);

		if (this.connection == null) {
			logger.warn("Connection not opened");
			throw new IOException("Connection not opened");
		}

		this.output.write(data2write);

		logger.exit();
	}

	@Override
	public void fwrite(int[] data2write) throws IOException {
		logger.entry(data2write);

		if (this.connection == null) {
			logger.warn("Connection not opened");
			throw new IOException("Connection not opened");
		}

		byte[] tmp = new byte[data2write.length];

		logger.debug("Converting integer to byte");
		// The index is a short, so arrays longer than 32767 elements would overflow it and fail
		// with an index exception. Each int is truncated to its low 8 bits; for example, 0x1FF is
		// sent as 0xFF.
		for (short i = 0; i < data2write.length; i++) {
			tmp[i] = (byte) data2write[i];
		}

		this.output.write(tmp);

		logger.exit();
	}

	@Override
	public int fread() throws IOException {
		logger.entry();
		// This reads exactly one byte through the counted path, so a timeout is raised as
		// IOException("Timeout").
		return logger.exit(fread(1)[0]);
	}

	@Override
	public int[] fread(int bytes2read) throws IOException {
		logger.entry(bytes2read);
		int[] rcvData;

		if (this.connection == null) {
			logger.warn("Connection not opened");
			throw new IOException("Connection not opened");
		}

		// Receive maximum number of bytes?
		if (bytes2read > 0) {
			rcvData = new int[bytes2read];

			for (int i = 0; i < bytes2read; i++) {
				try {
					// InputStream.read() returns 0..255, or -1 at end of stream. A -1 is stored as
					// data and is not treated as an error.
					rcvData[i] = this.input.read();
				} catch (SerialPortTimeoutException e) {
					throw logger.throwing(Level.WARN, new IOException("Timeout"));
				}
			}
		} else {
			/* Receive all, without knowing the number of bytes */
			List<Integer> rcvRawData = new LinkedList<Integer>();

			/*
			 * Before reading all the bytes transmitted, we should read at least
			 * the first
			 */
			logger.debug("Reading first byte");
			byte[] tmp = new byte[1];
			try {
				// The first byte is a blocking read bounded by the read timeout, so the "read all"
				// mode waits for a response to begin before draining. Without it, available()
				// could be 0 immediately and an empty result would be returned.
				this.input.read(tmp, 0, 1);
			} catch (SerialPortTimeoutException e) {
				throw logger.throwing(Level.WARN, new IOException("Timeout"));
			}
			// The mask turns the signed byte into 0..255, matching the values that read() gives
			// for the remaining bytes.
			rcvRawData.add(tmp[0] & 0xFF);

			logger.debug("Reading until no bytes are available");
			// Draining stops as soon as the driver buffer is momentarily empty, so bytes still in
			// transit after that belong to a later read.
			while (this.input.available() != 0) {
				rcvRawData.add(this.input.read());
			}

			rcvData = new int[rcvRawData.size()];
			for (int i = 0; i < rcvData.length; i++) {
				rcvData[i] = rcvRawData.get(i);
			}
		}

		return logger.exit(rcvData);
	}

	/**
	 * @return a list of found serial ports
	 */
	public static String[] getPortNames() {
		// Any failure here is also used by checkRequirements() as the test that the native serial
		// driver loaded.
		SerialPort[] ports = SerialPort.getCommPorts();
		String[] portNames = new String[ports.length];

		for (int i = 0; i < ports.length; i++) {
			portNames[i] = ports[i].getSystemPortName();
		}

		return portNames;
	}

	/**
	 * Helper method to convert port number to Windows Port Name
	 * 
	 * @param portNumber
	 *            serial port number
	 * @return windows port name (COMx)
	 */
	private static String getWindowsPortName(int portNumber) {
		String portName = "COM" + Integer.toString(portNumber);
		return portName;
	}

	/**
	 * Sets the timeout of the underlying connection.
	 */
	@Override
	public void setTimeOut(int timeout) throws Exception {
		this.timeout = timeout;

		if (this.connection != null) {
			// An open port gets the new value immediately; otherwise it is applied on the next
			// fopen().
			this.connection.setComPortTimeouts(SerialPort.TIMEOUT_READ_SEMI_BLOCKING, timeout, timeout);
		}
	}

	/**
	 * Sets the underlying connection's setup timeout.
	 * 
	 * @param timeout
	 *            the timeout value for connection setup
	 */
	public void setSetupTimeout(int timeout) {
		this.setupTimeout = timeout;
	}

	/**
	 * Gets the underlying connection's timeout.
	 * 
	 * @return The connection timeout (in milliseconds)
	 */
	@Override
	public int getTimeOut() {
		return this.timeout;
	}

	/** @return the setup timeout (in milliseconds) */
	public int getSetupTimeout() {
		return this.setupTimeout;
	}

	/** @return the current baudrate */
	public int getBaudRate() {
		return this.baudrate;
	}

	/** @return the current databits */
	public Databits getDatabits() {
		return this.databits;
	}

	/** @return the current parity */
	public Parity getParity() {
		return this.parity;
	}

	/** @return the current stopbits */
	public Stopbits getStopbits() {
		return this.stopbits;
	}

	/** @return the current port */
	public String getPortName() {
		return this.portName;
	}

	private void setDTR(boolean enable) {
		if (enable) {
			this.connection.setDTR();
		} else {
			this.connection.clearDTR();
		}
	}

	/** @return the current DSR state */
	public boolean isDSR() {
		return this.connection.getDSR();
	}

	/** @return <code>true</code> if the connection is opened */
	public boolean isOpen() {
		return (this.connection != null);
	}

	/**
	 * Helper method for settings initialization
	 * 
	 * @param baudrate
	 *            the requested baudrate
	 * @param databits
	 *            the desired number of data bits
	 * @param parity
	 *            the desired parity setting
	 * @param stopbits
	 *            the desired number stop bits
	 * @param portName
	 *            the desired serial port
	 * @param flowcontrol
	 *            the desired serial port flow control
	 */
	private void setupParameters(int baudrate, Databits databits, Parity parity, Stopbits stopbits, String portName,
			FlowControl flowcontrol) {
		this.baudrate = baudrate;
		this.databits = databits;
		this.parity = parity;
		this.stopbits = stopbits;
		this.portName = portName;
		this.flowcontrol = flowcontrol;

		// Every constructor resets both timeouts to their defaults here, so the timeouts must be
		// changed with the setters after construction.
		this.timeout = DEFAULT_TIMEOUT;
		this.setupTimeout = DEFAULT_SETUP_TIMEOUT;
	}

	@Override
	public boolean isConnected() {
		return isConnected;
	}
}
