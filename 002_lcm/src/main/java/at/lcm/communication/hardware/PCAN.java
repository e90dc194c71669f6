package at.lcm.communication.hardware;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.XMLStreamWriter;

import org.apache.logging.log4j.Level;

import peak.can.basic.PCANBasic;
import peak.can.basic.TPCANBaudrate;
import peak.can.basic.TPCANHandle;
import peak.can.basic.TPCANMessageType;
import peak.can.basic.TPCANMode;
import peak.can.basic.TPCANMsg;
import peak.can.basic.TPCANParameter;
import peak.can.basic.TPCANParameterValue;
import peak.can.basic.TPCANStatus;
import peak.can.basic.TPCANType;

/**
 * Adapter from the PCANBasic API to CanInterface. Bytes written without an ID go out under txId.
 * Bytes read by fread are taken from any accepted frame, and surplus bytes of a frame are kept in
 * buffer for the next read.
 */
public class PCAN extends CanInterface
{

    /** Maximum size of CAN message (in byte) */
    private static final byte MAXSIZE = 8;
    /**
     * XML attribute names used by obj2xml and xml2obj. Both sides must use the same names, so
     * renaming one breaks loading of saved configurations.
     */
    private static final String XML_CHANNEL = "Channel";
    private static final String XML_BAUDRATE = "Speed";
    private static final String XML_MODE = "Mode";
    private static final String XML_TX_ID = "TxID";
    private static final String XML_RX_ID = "RxID";

    /**
     * A single native API object serves this instance, its shutdown hook and all timed-message
     * threads.
     */
    private PCANBasic pcan;
    private TPCANHandle channel;
    private TPCANBaudrate baudrate;
    private TPCANMode mode;
    private int txId;
    private int rxId;
    /**
     * Read timeout in milliseconds. It measures the time since the last received frame, not the
     * whole readBytes call.
     */
    private int timeout;
    /**
     * Set only by fopen and fclose. It is not updated when the shutdown hook uninitializes the
     * channel.
     */
    private boolean isConnected;

    /**
     * Registered in fopen and removed in fclose. The same Thread object is reused for every
     * open/close cycle.
     */
    private EmergencyShutdown shutdownThread;

    /**
     * Bytes received in a frame but not yet returned by readBytes. They are consumed in FIFO
     * order, oldest first.
     */
    private List<Byte> buffer;
    
    // Container for timed messages (cyclic send/RTR)
    private Map<Integer,TimedMessage> timedMsg = new HashMap<Integer,TimedMessage>();

    /**
     * Constructs a PCAN instance using the first USB channel (TPCANHandle.PCAN_USBBUS1), default
     * Baudrate (TPCANBaudrate.PCAN_BAUD_125K), no filtering (TPCANMode.PCAN_MODE_STANDARD) and Tx-
     * / Rx-IDs of 0x7F0 and 0x7F1, respectively.
     * 
     * @throws Exception if either the PCANBasic API cannot be loaded or initialized or the default
     *         channel cannot be initialized
     * @see {@link PCAN#PCAN(TPCANHandle, TPCANBaudrate, TPCANMode, int, int)}
     */
    public PCAN() throws Exception
    {
        this(TPCANHandle.PCAN_USBBUS1);
    }

    /**
     * Constructs a PCAN instance using the specified channel, default Baudrate
     * (TPCANBaudrate.PCAN_BAUD_125K), no filtering (TPCANMode.PCAN_MODE_STANDARD) and Tx- / Rx-IDs
     * of 0x7F0 and 0x7F1, respectively.
     * 
     * @param channel the channel to be used as interface to the CAN bus
     * @throws Exception if either the PCANBasic API cannot be loaded or initialized or the default
     *         channel cannot be initialized
     * @see {@link PCAN#PCAN(TPCANHandle, TPCANBaudrate, TPCANMode, int, int)}
     */
    public PCAN(TPCANHandle channel) throws Exception
    {
        this(channel, TPCANBaudrate.PCAN_BAUD_125K, TPCANMode.PCAN_MODE_STANDARD);
    }

    /**
     * Constructs a PCAN instance using the specified channel, Baudrate, no filtering
     * (TPCANMode.PCAN_MODE_STANDARD) and Tx- / Rx-IDs of 0x7F0 and 0x7F1, respectively.
     * 
     * @param channel the channel to be used as interface to the CAN bus
     * @param baudrate the baudrate with which the channel will be initialized
     * @throws Exception if either the PCANBasic API cannot be loaded or initialized or the default
     *         channel cannot be initialized
     * @see {@link PCAN#PCAN(TPCANHandle, TPCANBaudrate, TPCANMode, int, int)}
     */
    public PCAN(TPCANHandle channel, TPCANBaudrate baudrate) throws Exception
    {
        this(channel, baudrate, TPCANMode.PCAN_MODE_STANDARD);
    }

    /**
     * Constructs a PCAN instance using the specified channel, Baudrate and filtering mode and no
     * filtering. Tx- / Rx-IDs of 0x7F0 and 0x7F1 will be used.
     * 
     * @param channel the channel to be used as interface to the CAN bus
     * @param baudrate the baudrate with which the channel will be initialized
     * @param mode specifies whether to use standard or extended messages
     * @throws Exception if either the PCANBasic API cannot be loaded or initialized or the default
     *         channel cannot be initialized
     * @see {@link PCAN#PCAN(TPCANHandle, TPCANBaudrate, TPCANMode, int, int)}
     */
    public PCAN(TPCANHandle channel, TPCANBaudrate baudrate, TPCANMode mode) throws Exception
    {
        // The fourth argument is rxId and the fifth is txId, so 0x7F1 becomes rxId and 0x7F0
        // becomes txId.
        this(channel, baudrate, mode, 0x7F1, 0x7F0);
    }

    /**
     * Constructs a PCAN instance using the specified channel, Baudrate and filtering mode and Tx-
     * and Rx-IDS.
     * 
     * @param channel the channel to be used as interface to the CAN bus
     * @param baudrate the baudrate with which the channel will be initialized
     * @param mode specifies whether to use standard or extended messages
     * @param rxId the identifier to which the channel will react (if it was used in listening mode)
     * @param txId the identifier which the channel will use
     * @throws Exception if either the PCANBasic API cannot be loaded or initialized or the default
     *         channel cannot be initialized
     * @see {@link PCAN#PCAN(TPCANHandle, TPCANBaudrate, TPCANMode, int, int)}
     */
    public PCAN(TPCANHandle channel, TPCANBaudrate baudrate, TPCANMode mode, int rxId, int txId)
            throws Exception
    {
        // The API object is created before checkRequirements loads the native library. Its native
        // calls are used only after that check succeeds.
        pcan = new PCANBasic();

        this.channel = channel;
        this.baudrate = baudrate;
        this.mode = mode;
        this.rxId = rxId;
        this.txId = txId;
        // set default timeout to 3s
        this.timeout = 3000;
        this.shutdownThread = new EmergencyShutdown();
        this.buffer = new ArrayList<Byte>();

        // Runs last, so a failure to load the library or initialize the API aborts construction
        // with every field already set.
        checkRequirements();
    }

    /**
     * Constructs a PCAN instance using the specified channel, Baudrate and filtering mode and Tx-
     * and Rx-IDS. All variables are presented as strings.
     * 
     * @param channel the channel which should be descibed by the string
     * @param baudrate the baudrate which should be descibed by the string
     * @param mode the mode which should be descibed by the string
     * @param rxId the idendifier to which the channel should listen
     * @param txId the idendifier which the channel should use
     * @throws Exception if either the PCANBasic API cannot be loaded or initialized or the default
     *         channel cannot be initialized
     * @throws IllegalArgumentException if a String cannot be interpreted with the corresponding
     *         enum.
     * @throws NumberFormatException if the identifiers cannot be parsed.
     * @see {@link PCAN#PCAN(TPCANHandle, TPCANBaudrate, TPCANMode, int, int)}
     */
    public PCAN(String channel, String baudrate, String mode, String rxId, String txId)
            throws Exception, IllegalArgumentException, NumberFormatException
    {
        // Both IDs are parsed as hexadecimal without a prefix. For example, "7F1" gives 2033, and
        // "0x7F1" throws NumberFormatException.
        this(TPCANHandle.valueOf(channel), TPCANBaudrate.valueOf(baudrate),
             TPCANMode.valueOf(mode), Integer.parseInt(rxId, 16), Integer.parseInt(txId, 16));

    }

    /**
     * Writes one empty HwInterface element. IDs are written as lowercase hex with no prefix, which
     * is the form xml2obj parses back.
     */
    @Override
    public void obj2xml(XMLStreamWriter xmlWriter) throws Exception
    {
        xmlWriter.writeStartElement("HwInterface");
        xmlWriter.writeAttribute("object", this.getClass().getSimpleName());
        xmlWriter.writeAttribute(XML_CHANNEL, channel.toString());
        xmlWriter.writeAttribute(XML_BAUDRATE, baudrate.toString());
        xmlWriter.writeAttribute(XML_MODE, mode.toString());
        xmlWriter.writeAttribute(XML_TX_ID, Integer.toHexString(txId));
        xmlWriter.writeAttribute(XML_RX_ID, Integer.toHexString(rxId));
        xmlWriter.writeEndElement();
    }

    /**
     * Only fills fields; it does not reinitialize the hardware. The new values take effect on the
     * next fopen.
     */
    @Override
    public void xml2obj(XMLStreamReader xmlReader) throws Exception
    {
        if (xmlReader.isStartElement())
        {
            String tmpHandle = xmlReader.getAttributeValue(null, XML_CHANNEL);

            // A missing Channel attribute keeps the current channel. A missing Speed, Mode, TxID
            // or RxID attribute makes valueOf or Integer.valueOf throw.
            if (tmpHandle != null)
            {
                channel = TPCANHandle.valueOf(tmpHandle);
            }

            baudrate = TPCANBaudrate.valueOf(xmlReader.getAttributeValue(null, XML_BAUDRATE));
            mode = TPCANMode.valueOf(xmlReader.getAttributeValue(null, XML_MODE));
            txId = Integer.valueOf(xmlReader.getAttributeValue(null, XML_TX_ID), 16);
            rxId = Integer.valueOf(xmlReader.getAttributeValue(null, XML_RX_ID), 16);
            // Advances the reader past this start element so the caller continues with the
            // following event.
            xmlReader.next();
        }
    }

    /*
     * (non-Javadoc)
     * 
     * @see at.lcm.communication.hardware.HwInterface#fopen()
     */
    @Override
    public void fopen() throws IOException
    {
        try
        {
            // Registered before the hardware is initialized, so the channel is uninitialized when
            // the JVM exits. A second fopen re-adds the same hook, which throws
            // IllegalArgumentException; this is logged and ignored.
            Runtime.getRuntime().addShutdownHook(shutdownThread);
        }
        catch(IllegalArgumentException e)
        {
            HwInterface.logger.catching(Level.WARN, e);
        }

        // A failed initialization removes the hook again and aborts the open, so the instance is
        // not marked connected.
        TPCANStatus status = pcan.Initialize(channel, baudrate, TPCANType.PCAN_TYPE_NONE, 0, (short) 0);
        if (status != TPCANStatus.PCAN_ERROR_OK)
        {
            Runtime.getRuntime().removeShutdownHook(shutdownThread);
            throw new IOException("Error initializing PCAN channel: " + status);
        }

        // Accepts only rxId, as a range of exactly one ID. The filter is applied with the
        // configured standard or extended mode.
        pcan.FilterMessages(channel, rxId, rxId, mode);
        // Resets the channel after the filter is set, which clears the device queues before the
        // first read.
        pcan.Reset(channel);
        
        isConnected = true;
    }

    /*
     * (non-Javadoc)
     * 
     * @see at.lcm.communication.hardware.HwInterface#fclose()
     */
    @Override
    public void fclose()
    {
        // Sets the abort flag of every timed message. A sender thread may still complete one write
        // and its sleep before it exits, and that may happen after Uninitialize.
        for(TimedMessage curMsg : timedMsg.values())
        {
            curMsg.stop();
        }
        
        pcan.Uninitialize(channel);
        // The hook is removed after Uninitialize, so it cannot run during an orderly close.
        Runtime.getRuntime().removeShutdownHook(shutdownThread);

        isConnected = false;
    }

    /*
     * (non-Javadoc)
     * 
     * @see at.lcm.communication.hardware.HwInterface#fwrite(int)
     */
    @Override
    public void fwrite(int data2write) throws IOException
    {
        // Wraps the single value as one data byte and sends it under txId.
        int[] tmp = { data2write };
        fwrite(tmp);
    }
    
    /**
     * Registers a cyclic message without starting it. Reusing an ID replaces the stored entry, but
     * a thread already started for the old entry keeps running.
     */
    public void setTimedMessage(int id, short[] data, long delay, boolean isExtended)
    {
        this.timedMsg.put(id, new TimedMessage(this,id,data,delay,isExtended));
    }

    public void setTimedMessageRTR(int id, byte expectedLen, long delay, boolean isExtended)
    {
        // A zero-filled array of expectedLen gives the remote frame its DLC. No data bytes are
        // sent.
        this.timedMsg.put(id, new TimedMessage(this,id,new short[expectedLen],delay,isExtended,true));
    }
    
    public void startTimedMessage(int id) throws Exception
    {
        if(!this.timedMsg.containsKey(id))
        {
            throw new Exception("Message with ID 0x" +Integer.toHexString(id) + " doesn't exist");
        }
        else
        {
            this.timedMsg.get(id).start();
        }
    }
    
    public void stopTimedMessage(int id) throws Exception
    {
        if(!this.timedMsg.containsKey(id))
        {
            throw new Exception("Message with ID 0x" +Integer.toHexString(id) + " doesn't exist");
        }
        else
        {
            this.timedMsg.get(id).stop();
        }
    }
    
    public void writeMessageRTR(int id, byte expectedLen, boolean isExt)
    {
        byte type;

        if (isExt)
        {
            type = TPCANMessageType.PCAN_MESSAGE_EXTENDED.getValue();
        }
        else
        {
            type = TPCANMessageType.PCAN_MESSAGE_STANDARD.getValue();
        }
        
        type |= TPCANMessageType.PCAN_MESSAGE_RTR.getValue();

        // An RTR frame carries only the DLC. The byte array of expectedLen exists only because the
        // constructor requires data. A negative expectedLen throws NegativeArraySizeException.
        TPCANMsg msg = new TPCANMsg(id, type, expectedLen,
                                    new byte[expectedLen]);

        pcan.Write(channel, msg);
    }
    
    /**
     * Splits data into consecutive frames of at most MAXSIZE bytes, all sent with the same ID. For
     * example, 20 bytes go out as frames of 8, 8 and 4 bytes. Empty data sends no frame, and Write
     * status is ignored.
     */
    public void writeMessage(int id, int[] data, boolean isExt)
    {
        int dataLen = data.length;
        int sent = 0;

        while ((dataLen - sent) > 0)
        {
            int diff = dataLen - sent;

            // The literal 8 here is the same value as MAXSIZE.
            if (diff > 8)
            {
                diff = MAXSIZE;
            }

            byte[] tmpData = new byte[diff];

            for (byte i = 0; i < tmpData.length; i++)
            {
                // Keeps only the low 8 bits of each value. For example, 0x1FF is sent as 0xFF.
                tmpData[i] = Integer.valueOf(data[sent + i]).byteValue();
            }

            byte mode;

            if (isExt)
            {
                mode = TPCANMessageType.PCAN_MESSAGE_EXTENDED.getValue();
            }
            else
            {
                mode = TPCANMessageType.PCAN_MESSAGE_STANDARD.getValue();
            }

            TPCANMsg writeMsg = new TPCANMsg(id, mode, (byte) tmpData.length, tmpData);

            pcan.Write(channel, writeMsg);

            sent += diff;
        }
    }

    /**
     * The frame format comes from the channel filter mode: a channel in extended mode sends
     * extended frames.
     */
    public void fwrite(int id, int[] data)
    {
        boolean isExt;

        if (mode == TPCANMode.PCAN_MODE_EXTENDED)
        {
            isExt = true;
        }
        else
        {
            isExt = false;
        }
        
        writeMessage(id, data, isExt);
    }

    @Override
    public void fwrite(int[] data)
    {
        boolean isExt;

        if (mode == TPCANMode.PCAN_MODE_EXTENDED)
        {
            isExt = true;
        }
        else
        {
            isExt = false;
        }
        
        writeMessage(txId, data, isExt);
    }

    /**
     * Returns exactly amount bytes. Buffered bytes are used first, then further frames are read.
     * Reading polls without sleeping, and the timeout clock restarts on every received frame.
     */
    private byte[] readBytes(int amount) throws IOException
    {
        logger.entry(amount);

        if (amount < 1)
        {
            throw logger.throwing(new IllegalArgumentException(
                                                               "Number of bytes must be greater than 0"));
        }
        // still enough data in buffer available?
        if (amount <= buffer.size())
        {
            byte[] tmpBuf = new byte[amount];

            // The int counter covers any buffered amount.
            for (int i = 0; i < amount; i++)
            {
                tmpBuf[i] = buffer.get(0);
                buffer.remove(0);
            }

            return logger.exit(tmpBuf);
        }

        TPCANMsg rcvMessage = new TPCANMsg();
        int remaining = amount - buffer.size();
        logger.debug("Remaining bytes: {}", remaining);

        long timeoutStart = System.currentTimeMillis();
        boolean transferComplete = false;

        while (!transferComplete)
        {
            TPCANStatus status = pcan.Read(channel, rcvMessage, null);

            if (status == TPCANStatus.PCAN_ERROR_OK)
            {
                timeoutStart = System.currentTimeMillis();
                byte curMsgLen = rcvMessage.getLength();

                // is remaining data in this message (only goes to end of message)
                if (remaining <= curMsgLen)
                {
                    // Result layout: all buffered bytes first, then the first remaining bytes of
                    // the current frame. For example, with 3 buffered bytes, amount 5 and an
                    // 8-byte frame, the result holds 3 buffered bytes plus frame bytes 0 and 1.
                    byte[] tmpBuf = new byte[buffer.size() + remaining];

                    for (int i = 0; i < buffer.size(); i++)
                    {
                        tmpBuf[i] = buffer.get(i);
                    }

                    for (int i = 0; i < remaining; i++)
                    {
                        tmpBuf[buffer.size() + i] = rcvMessage.getData()[i];
                    }

                    // clear buffer and add remaining data (if any)
                    buffer.clear();

                    // This simplifies to remaining. Frame bytes from index remaining to the end
                    // are kept for the next call.
                    int start = curMsgLen - (curMsgLen - remaining);
                    for (int i = start; i < curMsgLen; i++)
                    {
                        buffer.add(rcvMessage.getData()[i]);
                    }

                    remaining = 0;
                    transferComplete = true;
                    return tmpBuf;
                }
                else
                {
                    remaining -= curMsgLen;

                    for (int i = 0; i < curMsgLen; i++)
                    {
                        buffer.add(rcvMessage.getData()[i]);
                    }
                }

            }
            // possible timeout
            else
            {
                long time = System.currentTimeMillis();

                // Buffered bytes stay in buffer when the timeout exception is thrown, so the next
                // call can still use them.
                if (time - timeoutStart > timeout)
                {
                    transferComplete = true;
                    throw logger.throwing(new IOException("Timeout"));
                }
            }
        }
        return logger.exit(null);
    }

    /*
     * (non-Javadoc)
     * 
     * @see at.lcm.communication.hardware.HwInterface#fread()
     */
    @Override
    public int fread() throws IOException
    {
        return fread(1)[0];
    }

    /*
     * (non-Javadoc)
     * 
     * @see at.lcm.communication.hardware.HwInterface#fread(int)
     */
    @Override
    public int[] fread(int bytes2read) throws IOException
    {
        byte[] tmpBuffer = readBytes(bytes2read);
        int[] intBuffer = new int[tmpBuffer.length];

        for (int i = 0; i < intBuffer.length; i++)
        {
            // Masks each byte to the range 0 to 255 so negative bytes do not become negative ints.
            intBuffer[i] = tmpBuffer[i] & 0xff;
        }

        return intBuffer;
    }

    /*
     * (non-Javadoc)
     * 
     * @see at.lcm.communication.hardware.HwInterface#setTimeOut(int)
     */
    @Override
    public void setTimeOut(int timeout)
    {
        this.timeout = timeout;
    }

    /*
     * (non-Javadoc)
     * 
     * @see at.lcm.communication.hardware.HwInterface#getTimeout()
     */
    @Override
    public int getTimeOut()
    {
        return timeout;
    }

    /**
     * Checks if PCAN-USB API can be initialised.
     * 
     * @throws Exception if either PCANBasic API not be loaded or initialized
     */
    protected void checkRequirements() throws Exception
    {
        // The native library must be loaded before initializeAPI is called. A missing library
        // throws UnsatisfiedLinkError, an Error the panel does not catch: it is passed on as
        // Exception.
        try
        {
            System.loadLibrary("PCANBasic");
        }
        catch (Throwable t)
        {
            throw new Exception("Error loading PCAN-Basic driver: " + t.getMessage(), t);
        }

        if (!pcan.initializeAPI())
        {
            throw new Exception("Error initializing PCAN-USB API");
        }
    }

    @Override
    public int getRxAvailable() throws Exception
    {
        throw new Exception("Not supported");
    }

    @Override
    public boolean isRxAvailable() throws Exception
    {
        throw new Exception("Not supported");
    }

    /**
     * Shutdown hook. It uninitializes the channel if the JVM exits while the channel is open, then
     * drops the API reference.
     */
    class EmergencyShutdown extends Thread
    {

        @Override
        public void run()
        {
            System.out.println("Emergency uninitialize");
            pcan.Uninitialize(channel);
            pcan = null;
        }
    }

    public TPCANBaudrate getBaudrate()
    {
        return baudrate;
    }

    public TPCANHandle getChannelHandle()
    {
        return channel;
    }

    public PCANBasic getHandle()
    {
        return pcan;
    }

    public TPCANMode getMode()
    {
        return mode;
    }

    /**
     * Returns the Tx-ID of this CAN interface
     * 
     * @return the Tx-ID
     */
    public int getTxId()
    {
        return txId;
    }
    
    /**
     * Sets the Tx-ID of this CAN interface
     * 
     * @param txId the Tx-ID
     */
    public void setTxId(int txId)
    {
        this.txId = txId;
    }

    /**
     * Replaces the device filter with a single-ID filter and stores the new ID in the rxId field.
     */
    public void setRxId(int rxId)
    {
        this.rxId = rxId;
        this.clearFilter();
        this.addFilter(rxId);
    }
    
    /**
     * Returns the Rx-ID of this CAN interface
     * 
     * @return the Rx-ID
     */
    public int getRxId()
    {
        return rxId;
    }

    @Override
    public String toString()
    {
        String eol = System.getProperty("line.separator");
        StringBuilder str = new StringBuilder();

        str.append("PCAN configuration parameters" + eol);
        str.append("-----------------------------" + eol);
        str.append("Channel:  " + channel.toString().replace("PCAN_", "") + eol);
        str.append("Baudrate: " + baudrate.toString().replace("PCAN_BAUD_", "") + eol);
        String modeName = mode.toString().replace("PCAN_MODE_", "");
        // Formats the mode name with only its first letter in capitals, for example STANDARD
        // becomes Standard.
        str.append("Mode:     " + modeName.charAt(0) + modeName.substring(1).toLowerCase() + eol);
        str.append("Tx-ID:    0x" + Integer.toHexString(txId) + eol);
        str.append("Rx-ID:    0x" + Integer.toHexString(rxId) + eol);
        return str.toString();
    }

    /*
     * (non-Javadoc)
     * 
     * @see at.lcm.communication.hardware.CanInterface#addFilter(int)
     */
    @Override
    public void addFilter(int id)
    {
        this.addFilter(id, id);
    }

    /**
     * Adds a filter range to the CAN interface; for the specified mode only messages will be
     * received which lie within the specified range (the boundaries are included):
     * <ul>
     * <li>for TPCANMode.PCAN_MODE_EXTENDED both IDs can be up to 29 bit wide
     * <li>for TPCANMode.PCAN_MODE_STANDARD up to 11 bit wide
     * </ul>
     * 
     * @param lowId lower boundary for IDs to be received
     * @param highId upper boundary for IDs to be received
     */
    public void addFilter(int lowId, int highId)
    {
        // Calls can add more ranges; they are not reset here. Use clearFilter to remove earlier
        // ranges.
        pcan.FilterMessages(channel, lowId, highId, mode);
    }

    /*
     * (non-Javadoc)
     * 
     * @see at.lcm.communication.hardware.CanInterface#clearFilter()
     */
    @Override
    public void clearFilter()
    {
        // Opens the filter to accept all messages. addFilter then narrows it again.
        pcan.SetValue(channel, TPCANParameter.PCAN_MESSAGE_FILTER,
                      TPCANParameterValue.PCAN_FILTER_OPEN, 1);
    }

    /**
     * Returns either the next Rx-message from the interface or null if no new message is available
     * 
     * @return the oldest message in receive bufferm, or null if no new message available
     */
    public CanMessage getNextMessage()
    {
        TPCANMsg pcanMsg = new TPCANMsg();
        CanMessage msg;
        TPCANStatus status = pcan.Read(channel, pcanMsg, null);

        if (status == TPCANStatus.PCAN_ERROR_OK)
        {
            msg = new CanMessage();
            msg.id = pcanMsg.getID();
            msg.dlc = pcanMsg.getLength();

            byte[] tmpData = pcanMsg.getData();

            // Copies only DLC bytes, so data past the DLC stays at the CanMessage default.
            for (int i = 0; i < msg.dlc; i++)
            {
                msg.data[i] = tmpData[i];
            }

            msg.isExtendedId = ((pcanMsg.getType() & TPCANMessageType.PCAN_MESSAGE_EXTENDED
                    .getValue()) != 0);
            msg.isRTR = ((pcanMsg.getType() & TPCANMessageType.PCAN_MESSAGE_RTR.getValue()) != 0);
        }
        else
        {
            msg = null;
        }

        return msg;
    }
    
    /**
     * Sends its message every delay ms from its own thread. The first send happens at start.
     */
    class TimedMessage
    {
        private long delay;
        private CanMessage msg;
        private PCAN pcan;
        private volatile boolean abort = false;
        private volatile int stopCount = 0;
        
        TimedMessage(PCAN pcan, int id, short[] data, long delay, boolean isExtended, boolean isRTR)
        {
            super();
            this.pcan  = pcan;
            this.delay = delay;
            // This byte copy is not used; CanMessage is built from the short array.
            byte[] tmp = new byte[data.length];
            
            for(int i=0; i < tmp.length; i++)
            {
                tmp[i] = (byte) data[i];
            }
            
            this.msg     = new CanMessage(id, data);
            this.msg.setExtendedId(isExtended);
            this.msg.setRTR(isRTR);
        }

        TimedMessage(PCAN pcan, int id, short[] data, long delay, boolean isExtended)
        {
            this(pcan,id,data,delay,isExtended,false);
        }
        
        TimedMessage(PCAN pcan, int id, short[] data, long delay)
        {
            this(pcan,id,data,delay,false);
        }
        
        void start()
        {
            // Each call starts a new thread. Calling start twice without stop leaves two senders
            // that a single stop ends together.
            this.abort = false;
            final int startStopCount = this.stopCount;
            
            Thread writeThread = new Thread()
            {
                @Override
                public void run()
                {
                    do
                    {
                        // The API object is accessed through the owning PCAN at every send. After
                        // the shutdown hook sets it to null, this call throws in the sender
                        // thread.
                        TimedMessage.this.pcan.pcan.Write(TimedMessage.this.pcan.channel,
                                         TimedMessage.this.getPCANMsg());
                        
                        try
                        {
                            Thread.sleep(TimedMessage.this.delay);
                        }
                        catch (InterruptedException iex)
                        {
                            TimedMessage.this.abort = true;
                        }
                    }
                    while(!TimedMessage.this.abort && TimedMessage.this.stopCount == startStopCount);
                    
                    // Clearing the flag after the loop lets a later start run again. Senders also
                    // end on a changed stop count, so this reset cannot keep them running.
                    TimedMessage.this.abort = false;
                }
            };
            
            writeThread.start();
        }
        
        void stop()
        {
            this.stopCount++;
            this.abort = true;
        }
        
        private TPCANMsg getPCANMsg()
        {
            // An ID flagged extended uses the extended type. RTR is then added as an extra bit.
            byte type = TPCANMessageType.PCAN_MESSAGE_STANDARD.getValue();
            
            if(this.msg.isExtendedId())
            {
                type = TPCANMessageType.PCAN_MESSAGE_EXTENDED.getValue();
            }
            
            if(this.msg.isRTR())
            {
                type |= TPCANMessageType.PCAN_MESSAGE_RTR.getValue();
            }
            
            byte[] data = this.msg.getSignedData();
            
            TPCANMsg msg = new TPCANMsg(this.msg.getId(), type, (byte) data.length, data);
            
            return msg;
        }
    }

    @Override
    public boolean isConnected()
    {
        return this.isConnected;
    }

    @Override
    public CanMessage readMessage()
    {
        return this.getNextMessage();
    }

    @Override
    public void writeMessage(CanMessage msg)
    {
        // Masking sends each byte as the range 0 to 255. writeMessage keeps only the low 8 bits.
        int[] data = new int[msg.data.length];
        
        for(int i=0; i < msg.data.length; i++)
        {
            data[i] = msg.data[i] & 0xFF;
        }
        // Sends the full length of msg.data, not msg.dlc, and splits it into 8-byte frames when it
        // is longer.
        this.writeMessage(msg.id, data, msg.isExtendedId);
    }

}
