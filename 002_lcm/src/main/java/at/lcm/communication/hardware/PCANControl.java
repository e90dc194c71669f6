package at.lcm.communication.hardware;

import java.io.IOException;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;

import peak.can.basic.IRcvEventProcessor;
import peak.can.basic.RcvEventDispatcher;
import peak.can.basic.TPCANBaudrate;
import peak.can.basic.TPCANHandle;
import peak.can.basic.TPCANMessageType;
import peak.can.basic.TPCANMode;
import peak.can.basic.TPCANMsg;
import peak.can.basic.TPCANStatus;

/**
 * PCAN interface which collects received messages via receive events and stores them per CAN
 * identifier.
 */
public class PCANControl extends PCAN implements IRcvEventProcessor
{
    // Id, unordered message store
    private Map<Integer, LinkedList<CanMessage>> msgBuffer;

    /**
     * Constructs a PCAN instance using the first USB channel (TPCANHandle.PCAN_USBBUS1),
     * {@link TPCANBaudrate.PCAN_BAUD_250K}, no filtering (TPCANMode.PCAN_MODE_STANDARD) and Tx- / Rx-
     * IDs of 0x7F0 and 0x7F1, respectively.
     * 
     * @throws Exception if either the PCANBasic API cannot be loaded or initialized or the default
     *         channel cannot be initialized
     */
    public PCANControl() throws Exception
    {
        super(TPCANHandle.PCAN_USBBUS1, TPCANBaudrate.PCAN_BAUD_250K, TPCANMode.PCAN_MODE_STANDARD);
        this.msgBuffer = new HashMap<Integer, LinkedList<CanMessage>>();
    }

    /**
     * Construct PCANControl from PCAN instance.
     * 
     * @param pcan the instance of PCAN from which configuration details will be copied.
     * @throws Exception
     */
    @SuppressWarnings("javadoc")
    public PCANControl(PCAN pcan) throws Exception
    {
        // Copies only channel, baudrate and mode. The Tx and Rx IDs return to the defaults, and
        // the given instance is not opened or closed.
        super(pcan.getChannelHandle(), pcan.getBaudrate(), pcan.getMode());
        this.msgBuffer = new HashMap<Integer, LinkedList<CanMessage>>();
    }

    /*
     * (non-Javadoc)
     * 
     * @see peak.can.basic.IRcvEventProcessor#processRcvEvent(peak.can.basic.TPCANHandle)
     */
    public void processRcvEvent(TPCANHandle channel)
    {
        read(channel);
    }

    @Override
    public void fopen() throws IOException
    {
        super.fopen();

        // The dispatcher holds a single listener, so the instance that opened last receives events
        // for every channel.
        RcvEventDispatcher.setListener(this);
        getHandle().SetRcvEvent(getChannelHandle());
    }

    @Override
    public void fclose()
    {
        // Stops receive events before super.fclose uninitializes the channel, so no event reads
        // from a closed channel.
        getHandle().ResetRcvEvent(getChannelHandle());
        super.fclose();
    }

    /**
     * Reads all available messages from channel and stores them in the ID-dependent list.
     * 
     * @param channel
     */
    private synchronized void read(TPCANHandle channel)
    {
        // One message object is reused for every read. This depends on CanMessage taking the data
        // when it is built.
        TPCANMsg msg = new TPCANMsg();
        TPCANStatus status = getHandle().Read(channel, msg, null);

        // Read-out of all pending messages from PCAN device
        while (status == TPCANStatus.PCAN_ERROR_OK)
        {
            int id = msg.getID();

            // Check whether entry for specific ID exists
            if (!msgBuffer.containsKey(id))
            {
                // create new entry
                msgBuffer.put(id, new LinkedList<CanMessage>());
            }

            CanMessage canmsg = new CanMessage(id, msg.getData());
            // Extended is detected by comparing the whole type byte, so an extended frame that
            // also has the RTR or status bit set counts as standard.
            canmsg.setExtendedId(msg.getType() == TPCANMessageType.PCAN_MESSAGE_EXTENDED.getValue());
            msgBuffer.get(id).add(canmsg);
            status = getHandle().Read(channel, msg, null);
        }
    }

    public synchronized int getMessageCount(int id)
    {
        int len = 0;

        if (msgBuffer.containsKey(id))
        {
            len = msgBuffer.get(id).size();
        }

        return len;
    }

    /**
     * Removes and returns the newest message for the ID. Older ones stay queued. It returns null
     * if none is stored.
     */
    public synchronized CanMessage getLastMessage(int id)
    {
        CanMessage msg = null;

        if (msgBuffer.containsKey(id))
        {
            LinkedList<CanMessage> msgList = msgBuffer.get(id);

            if (!msgList.isEmpty())
            {
                msg = msgList.removeLast();
            }
        }

        return msg;
    }

    /**
     * Removes and returns the oldest message for the ID, or null if none is stored.
     */
    public synchronized CanMessage getFirstMessage(int id)
    {
        CanMessage msg = null;

        if (msgBuffer.containsKey(id))
        {
            LinkedList<CanMessage> msgList = msgBuffer.get(id);

            if (!msgList.isEmpty())
            {
                msg = msgList.removeFirst();
            }
        }

        return msg;
    }

    public synchronized void clearBuffer(int id)
    {
        if (this.msgBuffer.containsKey(id))
        {
            this.msgBuffer.get(id).clear();
        }
    }

}
