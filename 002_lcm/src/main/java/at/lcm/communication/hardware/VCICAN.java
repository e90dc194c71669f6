/*
 * Drives a CAN adapter through the VCI library as a byte stream. fopen finds the adapter whose
 * unique hardware ID equals hwId and opens its bus access layer. On the chosen socket it opens
 * control, socket and channel objects, installs a receive filter for rxId and starts the line.
 * fwrite splits values into standard data frames of at most eight bytes sent with txId. fread
 * gathers received frame bytes in a shared buffer, returns exactly the requested count and keeps
 * any surplus for the next call. Reads, writes and filter calls use objects that only fopen sets,
 * and dispose releases them in reverse order of opening.
 */
package at.lcm.communication.hardware;

import de.renrolor.vci3.IDisposable;
import de.renrolor.vci3.IVciDevice;
import de.renrolor.vci3.IVciDeviceManager;
import de.renrolor.vci3.IVciEnumDevice;
import de.renrolor.vci3.VciDeviceInfo;
import de.renrolor.vci3.VciException;
import de.renrolor.vci3.VciServer;
import de.renrolor.vci3.bal.BalFeatures;
import de.renrolor.vci3.bal.IBalObject;
import de.renrolor.vci3.bal.can.CanBitrate;
import de.renrolor.vci3.bal.can.ICanChannel;
import de.renrolor.vci3.bal.can.ICanControl;
import de.renrolor.vci3.bal.can.ICanMessageReader;
import de.renrolor.vci3.bal.can.ICanMessageWriter;
import de.renrolor.vci3.bal.can.ICanSocket;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.XMLStreamWriter;

import org.apache.logging.log4j.Level;

/** VCICAN Interface
 */
public class VCICAN extends CanInterface
{

	private static final String XMLTAG_HWID = "HardwareID";
	private static final String XMLTAG_BAUDRATE = "Baudrate";
	private static final String XMLTAG_SOCKET = "Socket";
	private static final String XMLTAG_TXID = "TxID";
	private static final String XMLTAG_RXID = "RxID";
	private static final String XMLTAG_TIMEOUT = "Timeout";
	/**
	 * Largest payload of one CAN frame; writeData cuts longer arrays into chunks of this size.
	 */
	private static final int MAXSIZE = 8;

	/**
	 * The device and bus access layer outlive fclose, because fclose releases only the
	 * socket-level objects below them; only dispose() frees these two.
	 */
	private IVciDevice usedDevice;
	private IBalObject balDevice;
	private ICanControl canControl;
	private ICanChannel canChannel;
	private ICanSocket canSocket;
	private ICanMessageReader canMsgReader;
	private ICanMessageWriter canMsgWriter;

	private String hwId;
	private short socketNo;
	private Baudrate baudrate;
	/**
	 * Set by fopen and cleared by fclose; fopen throws while it is true.
	 */
	private boolean isConnected;
	private int rxId;
	private int txId;
	private int timeout;
	/**
	 * Received bytes not yet returned, such as the tail of a frame that was only partly consumed;
	 * readBytes serves them before reading new frames.
	 */
	private final List<Byte> buffer;

	/** Constructor using default values: Hardware Id = HW000000, baudrate = 125kbaud, socket = 0, rxId = 0x7f1, txId = 0x7f0 */
	public VCICAN()
	{
		this("HW000000");
	}

	/** Constructor using provided Hardware ID. Baudrate = 125kbaud, socket = 0, rxId = 0x7f1, txId = 0x7f0
	 * @param hwId
	 */
	public VCICAN(final String hwId)
	{
		this(hwId, Baudrate.BAUDRATE_125K);
	}

	/** Constructor using default values for given Hardware ID & Baudrate. Socket = 0, rxId = 0x7f1, txId = 0x7f0
		 * @param hwId
		 * @param baudrate
		 */
	public VCICAN(final String hwId, final Baudrate baudrate)
	{
		this(hwId, baudrate, (short) 0);
	}

	/** Constructor using default values for given Hardware ID, Baudrate & Socket. rxId = 0x7f1, txId = 0x7f0
	 * @param hwId
	 * @param baudrate
	 * @param socketNo
	 */
	public VCICAN(final String hwId, final Baudrate baudrate, final short socketNo)
	{
		this(hwId, baudrate, socketNo, 0x7f1, 0x7f0);
	}

	/** Complete constructor to define all properties
	 * @param hwId
	 * @param baudrate
	 * @param socketNo
	 * @param rxId
	 * @param txId
	 */
	public VCICAN(final String hwId, final Baudrate baudrate, final short socketNo, final int rxId, final int txId)
	{

		// Each instance registers its own hook, which runs a full dispose at JVM exit; failures
		// are only logged because no caller is left to report to.
		Runtime.getRuntime().addShutdownHook(new Thread()
		{
			@Override
			public void run()
			{
				try
				{
					dispose();
				}
				catch (final Throwable t)
				{
					logger.catching(Level.WARN, t);
				}
			}
		});

		this.buffer = new ArrayList<>();
		// Read timeout in milliseconds, measured by readBytes as the longest silence allowed
		// between received frames.
		this.timeout = 3000;

		this.hwId = hwId;
		this.socketNo = socketNo;
		this.baudrate = baudrate;
		this.rxId = rxId;
		this.txId = txId;

	}

	/**
	 * Writes every setting as an attribute of one empty HwInterface element; the IDs are written
	 * in hex without prefix, so 0x7f0 becomes "7f0", which xml2obj parses back with radix 16.
	 */
	@Override
	public void obj2xml(final XMLStreamWriter xmlWriter) throws Exception
	{
		xmlWriter.writeStartElement("HwInterface");
		xmlWriter.writeAttribute("object", this.getClass().getSimpleName());
		xmlWriter.writeAttribute(VCICAN.XMLTAG_HWID, this.hwId);
		xmlWriter.writeAttribute(VCICAN.XMLTAG_BAUDRATE, this.baudrate.name());
		xmlWriter.writeAttribute(VCICAN.XMLTAG_SOCKET, Short.toString(this.socketNo));
		xmlWriter.writeAttribute(VCICAN.XMLTAG_TIMEOUT, Integer.toString(this.timeout));
		xmlWriter.writeAttribute(VCICAN.XMLTAG_TXID, Integer.toHexString(txId));
		xmlWriter.writeAttribute(VCICAN.XMLTAG_RXID, Integer.toHexString(rxId));
		xmlWriter.writeEndElement();
	}

	@Override
	public void xml2obj(final XMLStreamReader xmlReader) throws Exception
	{
		// Fields change only when the current start element names this class in its object
		// attribute; a missing attribute or an unknown baudrate name makes the parse calls throw.
		if (xmlReader.isStartElement() && xmlReader.getAttributeValue(null, "object").equals(this.getClass().getSimpleName()))
		{
			this.hwId = xmlReader.getAttributeValue(null, VCICAN.XMLTAG_HWID);
			this.baudrate = Baudrate.valueOf(xmlReader.getAttributeValue(null, VCICAN.XMLTAG_BAUDRATE));
			this.socketNo = Short.valueOf(xmlReader.getAttributeValue(null, VCICAN.XMLTAG_SOCKET));
			this.timeout = Integer.valueOf(xmlReader.getAttributeValue(null, VCICAN.XMLTAG_TIMEOUT));
			this.txId = Integer.valueOf(xmlReader.getAttributeValue(null, VCICAN.XMLTAG_TXID), 16);
			this.rxId = Integer.valueOf(xmlReader.getAttributeValue(null, VCICAN.XMLTAG_RXID), 16);
			// Moves the reader past this start element so the caller continues after this
			// interface's entry.
			xmlReader.next();
		}
	}

	@Override
	public void fopen() throws IOException
	{
		if (this.isConnected)
		{
			logger.info("Already connected");
			throw new IOException("Already connected");
		}

		// A null result means the enumeration itself failed, which differs from an empty list of
		// adapters.
		final VciDeviceInfo[] devices = getDevices();
		if (devices == null)
		{
			throw new IOException("Error getting device info");
		}
		for (final VciDeviceInfo device : devices)
		{
			if (device.m_strUniqueHardwareId.equals(hwId))
			{
				try
				{
					// After fclose the device and bus access layer are still open, so a reopen
					// reuses them and rebuilds only the socket objects.
					if (this.balDevice == null)
					{
						VciServer vciServer = new VciServer();
						IVciDeviceManager vciDeviceManager = vciServer.GetDeviceManager();
						this.usedDevice = vciDeviceManager.OpenDevice(device.m_qwVciObjectId);
						this.balDevice = this.usedDevice.OpenBusAccessLayer();
						// The server and manager are needed only to open the device, so they are
						// released at once while the device and bus access layer stay open.
						dispose(vciDeviceManager);
						vciDeviceManager = null;
						dispose(vciServer);
						vciServer = null;

					}
					final BalFeatures features = this.balDevice.GetFeatures();

					// Socket objects are opened only if the socket index exists and its bus type
					// entry equals 1; otherwise this block is skipped and isConnected is still set
					// below.
					if (features.m_wBusSocketCount > this.socketNo && features.m_awBusType[this.socketNo] == 1)
					{
						this.canControl = (ICanControl) this.balDevice.OpenSocket(this.socketNo, 0);
						this.canSocket = (ICanSocket) this.balDevice.OpenSocket(this.socketNo, 2);

						this.canChannel = this.canSocket.CreateChannel(false);
						this.canChannel.Initialize(Short.MAX_VALUE, Short.MAX_VALUE);

						this.canChannel.Activate();

						this.canMsgReader = this.canChannel.GetMessageReader();
						this.canMsgWriter = this.canChannel.GetMessageWriter();
						this.canControl.InitLine(1, new CanBitrate(this.baudrate.bitrate));
						// IDs are passed shifted left by one bit, and addFilter uses the freed low
						// bit for the RTR flag, so rxId 0x7f1 is passed as 0xfe2.
						this.canControl.SetAccFilter(1, rxId << 1, 4095);
						addFilter(rxId, false);
						this.canControl.StartLine();
					}
					this.isConnected = true;
				}
				catch (final Throwable t)
				{
					dispose(false);
					logger.catching(Level.WARN, t);
					throw new IOException(t);
				}
			}
		}
		// usedDevice is set only when a matching adapter was opened, now or by an earlier fopen,
		// so null here means no adapter reported hwId.
		if (this.usedDevice == null)
		{
			throw new IOException("Device '" + hwId + "' not found");
		}
	}

	@Override
	public void fclose() throws IOException
	{
		// Releases only the channel, control and socket objects. A failed release is logged, and
		// the instance is still marked disconnected.
		if (!dispose(false))
		{
			logger.error("Unclean disposal");
		}
		this.isConnected = false;

	}

	@Override
	public void fwrite(final int data2write) throws IOException
	{
		// Wraps the single value so it goes through the same framing path as an array.
		final int[] tmp = new int[1];
		tmp[0] = data2write;
		fwrite(tmp);

	}

	@Override
	public void fwrite(final int[] data2write) throws IOException
	{
		writeData(this.txId, data2write);
	}

	/**
	 * Sends data as consecutive standard data frames on id: 20 values go out as frames of 8, 8 and
	 * 4 bytes, and an empty array sends nothing. Each int is cut to its low byte, so 0x1ff is sent
	 * as 0xff. If a write fails, the frames already sent stay sent and the method throws.
	 */
	public void writeData(final int id, final int[] data) throws IOException
	{
		final int dataLen = data.length;

		int sent = 0;
		int remaining = dataLen - sent;
		while (remaining > 0)
		{
			int diff = dataLen - sent;
			if (diff > MAXSIZE)
			{
				diff = MAXSIZE;
			}

			final byte[] tmpData = new byte[diff];
			for (byte i = 0; i < diff; i++)
			{
				tmpData[i] = (Integer.valueOf(data[sent + i])).byteValue();
			}
			de.renrolor.vci3.bal.can.CanMessage msg = new de.renrolor.vci3.bal.can.CanMessage();
			msg.m_abData = tmpData;
			msg.m_bDataLength = (byte) tmpData.length;
			msg.m_dwIdentifier = id;
			msg.m_fExtendedFrameFormat = false;
			msg.m_fRemoteTransmissionRequest = false;
			try
			{
				logger.debug("Tx: {}", msg);
				this.canMsgWriter.WriteMessage(msg);
				// Progress advances only after WriteMessage returns, so the loop ends exactly when
				// every byte has been handed to the writer.
				sent += diff;
				remaining = dataLen - sent;
			}
			catch (final Throwable t)
			{
				logger.catching(Level.WARN, t);
				throw new IOException(t);
			}
		}
	}

	/** Writes remote transmission request
	 * @param id The ID
	 * @param size Data length [0..8]
	 * @throws IOException
	 */
	public void writeRTR(final int id, final byte size) throws IOException
	{
		// A remote request carries no data bytes; size is set only in the length field while the
		// data array stays empty.
		de.renrolor.vci3.bal.can.CanMessage msg = new de.renrolor.vci3.bal.can.CanMessage();
		msg.m_abData = new byte[0];
		msg.m_bDataLength = size;
		msg.m_dwIdentifier = id;
		msg.m_fExtendedFrameFormat = false;
		msg.m_fRemoteTransmissionRequest = true;
		try
		{
			this.canMsgWriter.WriteMessage(msg);
			logger.debug("Tx: {}", msg);
		}
		catch (final Throwable t)
		{
			logger.catching(Level.WARN, t);
			throw new IOException(t);
		}
	}

	/**
	 * Returns exactly noBytes bytes, first from buffer and then from received frames. If buffer
	 * already holds enough, they come from its front with no bus access. Otherwise frames are
	 * polled until the shortfall is covered. Example: buffer holds 2, request 5, so remaining is
	 * 3; a 4-byte frame arrives, the result is the 2 buffered bytes plus the first 3 frame bytes,
	 * and the fourth frame byte becomes the new buffer.
	 */
	private byte[] readBytes(final int noBytes) throws IOException
	{
		byte[] tmpBuf = new byte[0];
		if (noBytes <= this.buffer.size())
		{
			tmpBuf = new byte[noBytes];
			for (int i = 0; i < noBytes; i++)
			{
				tmpBuf[i] = this.buffer.remove(0);
			}
		}
		else
		{
			int remaining = noBytes - this.buffer.size();

			long timeoutStart = System.currentTimeMillis();
			boolean isTxComplete = false;
			while (!isTxComplete)
			{
				try
				{
					// Polling does not block; the loop spins until a frame is pending or the
					// timeout passes.
					if (isRxAvailable())
					{
						de.renrolor.vci3.bal.can.CanMessage msg = this.canMsgReader.ReadMessage();
						logger.debug("Rx: {}", msg);
						// The clock restarts on each frame, so timeout bounds the silence between
						// frames, not the whole read.
						timeoutStart = System.currentTimeMillis();
						if (remaining <= msg.m_bDataLength)
						{
							tmpBuf = new byte[this.buffer.size() + remaining];

							for (int i = 0; i < this.buffer.size(); i++)
							{
								tmpBuf[i] = this.buffer.get(i);
							}
							for (int i = 0; i < remaining; i++)
							{
								tmpBuf[this.buffer.size() + i] = msg.m_abData[i];
							}
							this.buffer.clear();
							int start = msg.m_bDataLength - (msg.m_bDataLength - remaining);
							for (int i = start; i < msg.m_bDataLength; i++)
							{
								this.buffer.add(msg.m_abData[i]);
							}
							remaining = 0;
							isTxComplete = true;
						}
						else
						{
							// A frame shorter than the shortfall is appended whole to buffer, and
							// the loop waits for more.
							remaining -= msg.m_bDataLength;
							for (byte i = 0; i < msg.m_bDataLength; i++)
							{
								this.buffer.add(msg.m_abData[i]);
							}
						}
					}
					else
					{
						// With no frame for longer than timeout ms the read fails, and bytes
						// already moved into buffer stay there for the next read.
						if (System.currentTimeMillis() - timeoutStart > this.timeout)
						{
							isTxComplete = true;
							throw logger.throwing(Level.INFO, new IOException("Timeout"));
						}
					}
				}
				catch (Throwable t)
				{
					// Errors whose message contains CAN_MSGTYPE_DATA are skipped and polling goes
					// on. All others, including the timeout thrown above, are logged and rethrown
					// wrapped in an IOException, which adds the VCI error text for a VciException.
					if (t.getMessage().contains("CAN_MSGTYPE_DATA"))
					{
						continue;
					}
					else
					{
						logger.catching(Level.ERROR, t);
						if (t instanceof VciException)
						{
							VciException e = (VciException) t;
							throw new IOException("VCI Exception: " + e.VciFormatError(), t);
						}
						throw new IOException(t);
					}
				}
			}
		}
		return tmpBuf;
	}

	@Override
	public int fread() throws IOException
	{
		// Returns one byte as a value in the range 0..255.
		return fread(1)[0];
	}

	@Override
	public int[] fread(int bytes2read) throws IOException
	{
		byte[] tmpBuffer = readBytes(bytes2read);
		int intBuffer[] = new int[tmpBuffer.length];

		for (int i = 0; i < intBuffer.length; i++)
		{
			// Masks to unsigned, so byte 0xff gives 255 instead of -1.
			intBuffer[i] = tmpBuffer[i] & 0xFF;
		}

		return intBuffer;
	}

	@Override
	public void setTimeOut(int timeout) throws Exception
	{
		this.timeout = timeout;
	}

	@Override
	public int getTimeOut() throws Exception
	{
		return this.timeout;
	}

	@Override
	public int getRxAvailable() throws Exception
	{
		try
		{
			// The reader's fill count is returned as is; library errors are logged and wrapped in
			// a plain Exception.
			final int fillCount = this.canMsgReader.GetFillCount();
			return fillCount;
		}
		catch (final Throwable t)
		{
			logger.catching(Level.WARN, t);
			throw new Exception(t);
		}
	}

	@Override
	public boolean isRxAvailable() throws Exception
	{
		int fillCount;
		try
		{
			fillCount = this.canMsgReader.GetFillCount();
		}
		catch (final Throwable t)
		{
			logger.catching(Level.WARN, t);
			throw new Exception(t);
		}
		boolean isDataAvailable;
		// True whenever the reader's fill count is positive.
		if (fillCount > 0)
		{
			isDataAvailable = true;
		}
		else
		{
			isDataAvailable = false;
		}
		return isDataAvailable;
	}

	/**
	 * Returns null if the server or enumeration fails. Callers such as fopen and
	 * getDeviceIdentifiers report a null result as an IOException. Enumeration stops at the
	 * first exception thrown by Next().
	 */
	public static VciDeviceInfo[] getDevices()
	{
		VciServer server = null;
		IVciDeviceManager manager = null;
		IVciEnumDevice deviceEnum = null;
		List<VciDeviceInfo> devices;
		try
		{
			server = new VciServer();
			manager = server.GetDeviceManager();
			deviceEnum = manager.EnumDevices();

			devices = new ArrayList<>();
			boolean hasNext = true;
			while (hasNext)
			{
				try
				{
					// The end of the list shows up as an exception from Next(), so a throw here
					// simply ends the loop and keeps what was read.
					devices.add(deviceEnum.Next());
				}
				catch (final Throwable t)
				{
					hasNext = false;
				}
			}
		}
		catch (Throwable t)
		{
			logger.error("Error getting device info", t);
			return null;
		}
		finally
		{
			// Runs on success and on failure alike; each reference is checked because an earlier
			// step may have thrown before it was assigned.
			if (server != null)
			{
				dispose(server);
				server = null;
			}
			if (manager != null)
			{
				dispose(manager);
				manager = null;
			}
			if (deviceEnum != null)
			{
				dispose(deviceEnum);
				deviceEnum = null;
			}
		}
		return devices.toArray(new VciDeviceInfo[devices.size()]);
	}

	/**
	 * Returns the hardware IDs in enumeration order; these are the strings that fopen compares
	 * with hwId.
	 */
	public static String[] getDeviceIdentifiers() throws IOException
	{
		final VciDeviceInfo[] devices = getDevices();
		if (devices == null)
		{
			throw new IOException("Error getting device info");
		}
		final List<String> devId = new ArrayList<>();
		for (final VciDeviceInfo device : devices)
		{
			devId.add(device.m_strUniqueHardwareId);
		}
		return devId.toArray(new String[devId.size()]);
	}

	/**
	 * Full release, including device and bus access layer, as done by the shutdown hook; returns
	 * false if any step threw.
	 */
	public boolean dispose()
	{
		return dispose(true);
	}

	/**
	 * Releases reader and writer, deactivates and releases the channel, stops and resets the line
	 * before releasing control, then releases the socket; the bus access layer and device follow
	 * only when disposeAll is set. Each step runs even after an earlier one failed, and each field
	 * is set to null, so a repeated call does nothing.
	 */
	private boolean dispose(final boolean disposeAll)
	{
		boolean clean = true;

		if (this.canMsgReader != null)
		{
			clean &= dispose(this.canMsgReader);
			this.canMsgReader = null;
		}

		if (this.canMsgWriter != null)
		{
			clean &= dispose(this.canMsgWriter);
			this.canMsgWriter = null;
		}

		if (this.canChannel != null)
		{
			try
			{
				this.canChannel.Deactivate();
			}
			catch (Throwable t)
			{
				clean = false;
			}
			clean &= dispose(this.canChannel);
			this.canChannel = null;
		}

		if (this.canControl != null)
		{
			try
			{
				this.canControl.StopLine();
				this.canControl.ResetLine();
			}
			catch (Throwable t)
			{
				clean = false;
			}
			clean &= dispose(this.canControl);
			this.canControl = null;
		}

		if (this.canSocket != null)
		{
			clean &= dispose(this.canSocket);
			this.canSocket = null;
		}

		if (disposeAll)
		{
			if (this.balDevice != null)
			{
				clean &= dispose(this.balDevice);
				this.balDevice = null;
			}

			if (this.usedDevice != null)
			{
				clean &= dispose(this.usedDevice);
				this.usedDevice = null;
			}
		}

		return clean;
	}

	/** Sets the receive ID
	 * @param rxId
	 * @throws IOException
	 */
	public void setRxId(final int rxId) throws IOException
	{
		try
		{
			// The filter moves from the old to the new ID before the field is stored, so if either
			// call throws, rxId keeps its old value. canControl exists only after fopen opened the
			// socket.
			this.canControl.RemFilterIds(1, this.rxId << 1, 4094);
			this.canControl.AddFilterIds(1, rxId << 1, 4094);
			this.rxId = rxId;
		}
		catch (final Throwable t)
		{
			logger.catching(Level.WARN, t);
			throw new IOException(t);
		}
	}

	/** Sets the send ID
	 * @param txId
	 */
	public void setTxId(final int txId)
	{
		this.txId = txId;
	}

	/** Returns the used send ID
	 * @return
	 */
	public int getTxId()
	{
		return this.txId;
	}

	public int getRxId()
	{
		return this.rxId;
	}

	public String getHardwareId()
	{
		return this.hwId;
	}

	public Baudrate getBaudrate()
	{
		return this.baudrate;
	}

	/** Provides whether the interface is connected to the VCICAN device
	 * @return true if interface is connected, otherwise false
	 */
	@Override
	public boolean isConnected()
	{
		return this.isConnected;
	}

	/** Adds a receive ID
	 * @param id
	 * @throws IOException 
	 */
	@Override
	public void addFilter(final int id) throws IOException
	{
		try
		{
			// Uses the same shifted-ID form as the two-argument overload, so id 0x100 is passed as
			// 0x200.
			this.canControl.AddFilterIds(1, id << 1, 4094);
		}
		catch (final Throwable t)
		{
			logger.catching(Level.WARN, t);
			throw new IOException(t);
		}
	}

	/** Adds a receive ID
	 * @param id
	 * @param rtrState 
	 * @throws IOException 
	 */
	public void addFilter(final int id, final boolean rtrState) throws IOException
	{
		try
		{
			// The ID moves up one bit and the low bit carries rtrState: id 0x7f1 with rtrState
			// true gives 0xfe3.
			int filterId =  id << 1;
			if(rtrState)
			{
				filterId |= 1;
			}
			this.canControl.AddFilterIds(1, filterId, 4095);
		}
		catch (final Throwable t)
		{
			logger.catching(Level.WARN, t);
			throw new IOException(t);
		}
	}

	/** Possible Baudrates
	 */
	public enum Baudrate
	{
		/**
		 * obj2xml stores the constant name and xml2obj resolves it with valueOf; bitrate, in
		 * bit/s, is passed to CanBitrate in fopen.
		 */
		BAUDRATE_125K(125000), BAUDRATE_250K(250000), BAUDRATE_500K(500000), BAUDRATE_1M(1000000);

		int bitrate;

		Baudrate(final int bitrate)
		{
			this.bitrate = bitrate;
		}

	}

	/**
	 * Swallows any failure, so callers can release several objects in a row and combine the
	 * results into one flag.
	 */
	private static boolean dispose(final IDisposable disposable)
	{
		try
		{
			disposable.Dispose();
			return true;
		}
		catch (Throwable t)
		{
			return false;
		}
	}

	@Override
	public void writeMessage(CanMessage msg)
	{
	}

	@Override
	public CanMessage readMessage()
	{
		return null;
	}

	@Override
	public void clearFilter()
	{
	}
}
