package at.lcm.communication.hardware;

import at.lcm.communication.hardware.canopen.SDOClient;

import java.io.IOException;

import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.XMLStreamWriter;

import org.apache.logging.log4j.Level;

/**
 * Bytes are exchanged through one fixed object dictionary entry over expedited or segmented SDO
 * transfers; fread only starts reading after a transmit PDO signals that data is ready.
 */
@Deprecated
public class CANopen extends HwInterface {

  private static final String XML_NODE = "NodeId";
  private static final String XML_SDO_IDX = "SdoIndex";
  private static final String XML_SDO_SIDX_DOWNLOAD = "SdoSubindexDownload";
  private static final String XML_SDO_SIDX_UPLOAD = "SdoSubindexUpload";
  private static final String XML_TX_PDO = "TxPdo";

  /**
   * Predefined connection set base COB-IDs; the node ID is added to each, so node 5 gets RX SDO
   * 0x605, TX SDO 0x585 and TX PDO1 0x185.
   */
  private static final int RX_SDO_COBID = 0x600;
  private static final int TX_SDO_COBID = 0x580;
  private static final int TX_PDO1_COBID = 0x180;

  /**
   * Milliseconds of silence allowed between matching frames; every accepted frame restarts the
   * clock.
   */
  private static final int SDO_READ_TIMEOUT = 1000;
  private static final int SDO_WRITE_TIMEOUT = 500;
  private static final int FREAD_TIMEOUT = 500;

  private int rxSdoCobId;
  private int txSdoCobId;
  private int sdoIndex;
  private int sdoDownloadSub;
  private int sdoUploadSub;
  /**
   * Holds the PDO number (1 to 4) until setNodeId turns it into a COB-ID, so it must be assigned
   * before setNodeId runs.
   */
  private int txPdoCobId;
  private PCAN pcan;
  private int nodeId;
  private SDOClient sdoClient;
  private byte[] sdoRxBuffer;
  private int sdoRxBufferPtr;
  /**
   * Set once a flow control PDO arrives and cleared by every fwrite, so each write must be
   * followed by a fresh ready signal before reading.
   */
  private boolean flowControlIndicator;
  private boolean isConnected;

  public CANopen() {}

  /**
   * Construct a CANopen object using the given parameters.
   * <ul>
   * <li><code>pcanInterface</code> is a {@link PCAN} object.</li>
   * <li><code>nodeId</code> defines the CANopen Node-ID.</li>
   * <li><code>sdoIndex</code> selects the object directory index.</li>
   * <li><code>sdoSubIndexDownload</code> selects the master to slave (receive PDO) object
   * directory subindex.</li>
   * <li><code>sdoSubIndexUpload</code> selects the slave to master (transmit PDO) object directory
   * subindex.</li>
   * </ul>
   * 
   * @param pcanInterface a PCAN interface object.
   * @param nodeId the CANopen Node-ID
   * @param sdoIndex the object directory index
   * @param sdoSubIndexDownload the master to slave (receive PDO) object directory subindex
   * @param sdoSubIndexUpload the slave to master (transmit PDO) object directory subindex
   * @param pdoNo TX PDO number (1 to 4)
   * @throws Exception if a parameter is out of range
   */
  public CANopen(PCAN pcanInterface, int nodeId, int sdoIndex, int sdoSubIndexDownload,
      int sdoSubIndexUpload, int pdoNo) throws Exception {
    // Range checks run before any field is assigned, so a rejected call leaves no partial
    // configuration.
    if (pdoNo < 1 || pdoNo > 4) {
      throw new Exception("Invalid TX PDO number: " + pdoNo);
    }
    if (sdoIndex < 0 || sdoIndex > 0xFFFF) {
      throw new Exception("Invalid LNet index: " + sdoIndex);
    }
    if (sdoSubIndexDownload < 0 || sdoSubIndexDownload > 0xFF) {
      throw new Exception("Invalid LNet Download subindex: " + sdoSubIndexDownload);
    }
    if (sdoSubIndexUpload < 0 || sdoSubIndexUpload > 0xFF) {
      throw new Exception("Invalid LNet Upload subindex: " + sdoSubIndexUpload);
    }
    pcan = pcanInterface;
    // Stores the PDO number only; setNodeId below overwrites it with the real COB-ID.
    txPdoCobId = pdoNo;
    this.sdoIndex = sdoIndex;
    sdoDownloadSub = sdoSubIndexDownload;
    sdoUploadSub = sdoSubIndexUpload;
    setNodeId(nodeId);
  }

  /**
   * Write data bytes to the SDO given by <code>sdoIndex</code> and <code>sdoSubIndexDownload</code>
   * specified with the objects constructor arguments.
   * 
   * @param data data bytes to write
   * @throws IOException if an SDO conversation error occurs
   */
  public void writeSDO(byte[] data) throws IOException {
    writeSDO(sdoIndex, sdoDownloadSub, data);
  }

  /**
   * Write data bytes to the SDO given by <code>idx</code> and <code>subindex</code>.
   * 
   * @param idx SDO index
   * @param subindex SDO subindex
   * @param data data bytes to write
   * @throws IOException if an SDO conversation error occurs
   */
  public void writeSDO(int idx, int subindex, byte[] data) throws IOException {
    CanMessage nextMsg;
    boolean isBusy = true;
    long timeout;
    try {
      // Short pause before the request; an interrupt here is printed and the write still goes
      // ahead.
      Thread.sleep(10);
    } catch (InterruptedException e) {
      e.printStackTrace();
    }
    sdoClient.writeObjectEntry(idx, subindex, data, data.length);
    timeout = System.currentTimeMillis();
    do {
      // Check for new frames
      nextMsg = pcan.getNextMessage();
      logger.debug("Next message: {}", nextMsg);
      if (nextMsg != null) {
        // Only frames from this node's TX SDO COB-ID drive the transfer; any other frame is
        // consumed and dropped.
        if (nextMsg.id == txSdoCobId) {
          logger.info("Processing next message: {}", nextMsg);
          sdoClient.processMessage(nextMsg);
          isBusy = !sdoClient.isWriteDone();
          // Restarting the timer on each answer lets long segmented transfers run past
          // SDO_WRITE_TIMEOUT in total.
          timeout = System.currentTimeMillis();
        } else {
          logger.debug("Skipping invalid SDO CAN message = {}", nextMsg);
        }
      }
      if (isBusy) {
        try {
          Thread.sleep(10);
        } catch (InterruptedException e) {
          logger.catching(Level.WARN, e);
        }
        // Check for timeout
        if (System.currentTimeMillis() - timeout > SDO_WRITE_TIMEOUT) {
          // Abort is sent so the server leaves its transfer state before the exception is raised.
          sdoClient.sendAbort(SDOClient.CANopen_SDOAbortCodes.CANopen_SDOAbort_TIMEOUT);
          logger.warn("SDO Write Timeout");
          throw new IOException("SDO Write Timeout");
        }
      }
    } while (isBusy);
  }

  /**
   * Read SDO defined by LNet index and upload subindex and return read byte array.
   * 
   * @return read byte array
   * @throws IOException if an SDO conversation error occurs
   */
  public byte[] readSDO() throws IOException {
    return readSDO(sdoIndex, sdoUploadSub);
  }

  /**
   * Read SDO.
   * 
   * @param idx object directory index to read
   * @param subIdx object directory subindex to read
   * @return Read byte array
   * @throws IOException if an SDO conversation failed
   */
  public byte[] readSDO(int idx, int subIdx) throws IOException {
    CanMessage nextMsg;
    long timeout;
    boolean isBusy = true;
    // No pause here, unlike writeSDO.
    sdoClient.requestObjectEntry(idx, subIdx);
    timeout = System.currentTimeMillis();
    do {
      // Check for frames
      nextMsg = pcan.getNextMessage();
      logger.debug("Next message: {}", nextMsg);
      if (nextMsg != null) {
        if (nextMsg.id == txSdoCobId) {
          logger.info("Processing next message: {}", nextMsg);
          sdoClient.processMessage(nextMsg);
          isBusy = !sdoClient.isReadDone();
          timeout = System.currentTimeMillis();
        } else {
          logger.debug("Skipping invalid SDO CAN message = {}", nextMsg);
        }
      }
      if (isBusy) {
        try {
          Thread.sleep(10);
        } catch (InterruptedException e) {
          logger.catching(Level.WARN, e);
        }
        // Check for timeout
        if (System.currentTimeMillis() - timeout > SDO_READ_TIMEOUT) {
          sdoClient.sendAbort(SDOClient.CANopen_SDOAbortCodes.CANopen_SDOAbort_TIMEOUT);
          logger.warn("SDO Read Timeout");
          throw new IOException("SDO Read Timeout");
        }
      }
    } while (isBusy);

    // Returns whatever the client collected; an empty array leaves fread indexing past the end.
    return sdoClient.getReceivedData();
  }

  /**
   * Defines the CANopen Node-ID and creates an SDOClient.
   * 
   * @param id CANopen Node-ID (1 to 127)
   * @throws Exception if the Node-ID is invalid
   */
  private void setNodeId(int id) throws Exception {
    // CANopen node IDs are 1 to 127; 0 and anything above 0x7F are rejected.
    if (id < 0x01 || id > 0x7F) {
      logger.warn("Invalid Node ID: {}", id);
      throw new Exception("Invalid Node ID: " + id);
    }
    nodeId = id;
    rxSdoCobId = RX_SDO_COBID + id;
    txSdoCobId = TX_SDO_COBID + id;
    // PDOn uses base 0x180 plus 0x100 per step: PDO3 on node 5 gives 0x180 + 0x200 + 5 = 0x385.
    // This reads the stored PDO number, so calling it a second time compounds the value.
    txPdoCobId = TX_PDO1_COBID + 256 * (txPdoCobId - 1) + id;
    // The SDO client is replaced on every call, discarding any transfer in progress.
    sdoClient = new SDOClient(pcan, id);
  }

  @Override
  public void obj2xml(XMLStreamWriter xmlWriter) throws Exception {
    // Parameters
    xmlWriter.writeStartElement(HwInterface.XML_NAME);
    // The simple class name is what loadXML later resolves within this package.
    xmlWriter.writeAttribute(HwInterface.XML_TYPE, getClass().getSimpleName());
    xmlWriter.writeAttribute(CANopen.XML_NODE, String.valueOf(nodeId));
    xmlWriter.writeAttribute(CANopen.XML_SDO_IDX, String.valueOf(sdoIndex));
    xmlWriter.writeAttribute(CANopen.XML_SDO_SIDX_DOWNLOAD, String.valueOf(sdoDownloadSub));
    xmlWriter.writeAttribute(CANopen.XML_SDO_SIDX_UPLOAD, String.valueOf(sdoUploadSub));
    xmlWriter.writeAttribute(CANopen.XML_TX_PDO, String.valueOf(getTxPdoNo()));
    // PCAN
    pcan.obj2xml(xmlWriter);
    xmlWriter.writeEndElement();
  }

  @Override
  public void xml2obj(XMLStreamReader xmlReader) throws Exception {
    // Does nothing unless the reader stands on the start element; otherwise the object keeps its
    // defaults and pcan stays null.
    if (xmlReader.isStartElement()) {
      // Missing attributes make parseInt throw; the values are not range checked as in the
      // constructor.
      int ID = Integer.parseInt(xmlReader.getAttributeValue(null, CANopen.XML_NODE));
      sdoIndex = Integer.parseInt(xmlReader.getAttributeValue(null, CANopen.XML_SDO_IDX));
      sdoDownloadSub =
          Integer.parseInt(xmlReader.getAttributeValue(null, CANopen.XML_SDO_SIDX_DOWNLOAD));
      sdoUploadSub =
          Integer.parseInt(xmlReader.getAttributeValue(null, CANopen.XML_SDO_SIDX_UPLOAD));
      String pdoNo = xmlReader.getAttributeValue(null, CANopen.XML_TX_PDO);
      setNodeId(ID);
      // Moves onto the nested PCAN element written by obj2xml before handing over.
      xmlReader.next();
      pcan = new PCAN();
      pcan.xml2obj(xmlReader);
      // The SDO client made by setNodeId has no pcan yet. XML without a PDO number gives PDO1.
      sdoClient = new SDOClient(pcan, ID);
      txPdoCobId = TX_PDO1_COBID + 256 * (pdoNo == null ? 0 : Integer.parseInt(pdoNo) - 1) + ID;
      xmlReader.next();
    }
  }

  @Override
  public void fopen() throws IOException {
    // Open PCAN channel
    pcan.fopen();
    // Add CAN message filter for TX PDO and TX SDO
    pcan.addFilter(txPdoCobId);
    pcan.addFilter(txSdoCobId);
    isConnected = true;
  }

  @Override
  public void fclose() throws IOException {
    // Clear message filter
    pcan.clearFilter();
    pcan.fclose();
    isConnected = false;
  }

  @Override
  public void fwrite(int data2write) throws IOException {
    fwrite(new int[] {data2write});
  }

  @Override
  public void fwrite(int[] data2write) throws IOException {
    // Clearing here forces fread to wait for a new flow control PDO after each write.
    flowControlIndicator = false;
    byte[] data = new byte[data2write.length];
    for (int i = 0; i < data2write.length; i++) {
      // Only the low 8 bits of each value are sent; 0x1FF becomes 0xFF.
      data[i] = (byte) data2write[i];
    }
    writeSDO(data);
  }

  @Override
  public int fread() throws IOException {
    CanMessage msg;
    boolean isBusy = true;
    long timeout;
    int data = -1;
    timeout = System.currentTimeMillis();
    do {
      if (!flowControlIndicator) {
        // Waiting for flow control consumes every frame, including SDO responses, until the
        // indicator is seen.
        msg = pcan.getNextMessage();
        logger.debug("Check for flow control indicator: CAN message = {}", msg);
        flowControlIndicator = checkFlowControl(msg);
        logger.debug("Flow indicator = {}", flowControlIndicator);
      } else {
        // The next SDO upload happens only once the buffered bytes are used up.
        if (sdoRxBuffer == null || sdoRxBufferPtr >= sdoRxBuffer.length) {
          // Read by SDO
          sdoRxBuffer = readSDO();
          // Reset pointer
          sdoRxBufferPtr = 0;
        }
        // Masked to 0 to 255 so no byte is returned as negative and mistaken for -1.
        data = sdoRxBuffer[sdoRxBufferPtr] & 0xFF;
        sdoRxBufferPtr++;
        isBusy = false;
      }
      if (isBusy) {
        try {
          Thread.sleep(10);
        } catch (InterruptedException e) {
          logger.catching(Level.WARN, e);
        }
        // Check for timeout
        if (System.currentTimeMillis() - timeout > FREAD_TIMEOUT) {
          final String errMsg;
          if (flowControlIndicator) {
            errMsg = "Timeout";
          } else {
            errMsg = "CANopen Flow Control timeout";
          }
          sdoClient.sendAbort(SDOClient.CANopen_SDOAbortCodes.CANopen_SDOAbort_TIMEOUT);
          logger.warn(errMsg);
          throw new IOException(errMsg);
        }
      }
    } while (isBusy);
    return data;
  }

  @Override
  public int[] fread(int bytes2read) throws IOException {
    int[] data = new int[bytes2read];
    for (int i = 0; i < bytes2read; i++) {
      data[i] = fread();
    }
    return data;
  }

  @Override
  public void setTimeOut(int timeout) throws Exception {
    pcan.setTimeOut(timeout);
  }

  @Override
  public int getTimeOut() throws Exception {
    return pcan.getTimeOut();
  }

  @Override
  public int getRxAvailable() throws Exception {
    return pcan.getRxAvailable();
  }

  @Override
  public boolean isRxAvailable() throws Exception {
    return pcan.isRxAvailable();
  }

  private boolean checkFlowControl(CanMessage msg) {
    // A frame signals flow control only when it comes from this node's TX PDO and its first data
    // byte is 0x55.
    return (msg != null && msg.id == txPdoCobId && msg.dlc > 0 && msg.data[0] == 0x55);
  }

  /**
   * @return the PCAN interface object.
   */
  public PCAN getPCAN() {
    return pcan;
  }

  /**
   * @return the CANopen Node-ID of this object.
   */
  public int getNodeId() {
    return nodeId;
  }

  /**
   * @return the CANopen SDO object directory index of this object.
   */
  public int getSdoIndex() {
    return sdoIndex;
  }

  /**
   * @return the CANopen SDO object directory download subindex of this object.
   */
  public int getSdoSubIndexDownload() {
    return sdoDownloadSub;
  }

  /**
   * @return the CANopen SDO object directory upload subindex of this object.
   */
  public int getSdoSubIndexUpload() {
    return sdoUploadSub;
  }

  /**
   * @return the TX PDO number (1 to 4) of this object.
   */
  public int getTxPdoNo() {
    return (txPdoCobId - TX_PDO1_COBID - nodeId) / 256 + 1;
  }

  @Override
  public boolean isConnected() {
    return isConnected;
  }

}
