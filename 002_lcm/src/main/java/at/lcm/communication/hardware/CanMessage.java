package at.lcm.communication.hardware;

public class CanMessage {

  /**
   * CAN ID
   */
  public int id;

  /**
   * Data length
   */
  public int dlc;

  /**
   * CAN data frame
   */
  public final byte[] data = new byte[8];
  public boolean isExtendedId;
  public boolean isRTR;

  /**
   * Create default (empty) CAN message.
   */
  public CanMessage() {}

  /**
   * Create CAN message from short array.
   * 
   * @param canID CAN ID
   * @param canData CAN data
   */
  public CanMessage(int canID, short[] canData) {
    this();
    id = canID;
    setData(canData);
  }

  /**
   * Create CAN message from byte array.
   * 
   * @param canID CAN ID
   * @param canData CAN data
   */
  public CanMessage(int canID, byte[] canData) {
    this();
    id = canID;
    setData(canData);
  }

  /**
   * Is the CAN message using an extended (29-bit) ID?
   * 
   * @return true if the message ID is extended, false otherwise
   */
  public boolean isExtendedId() {
    return isExtendedId;
  }

  /**
   * Is the CAN message using a remote transmission request (RTR) mode?
   * 
   * @return true if remote transmission request is enabled, false otherwise
   */
  public boolean isRTR() {
    return isRTR;
  }

  /**
   * @return the CAN ID.
   */
  public int getId() {
    return id;
  }

  /**
   * @return the CAN message data as an array of 8 shorts.
   */
  public short[] getData() {
    short[] shortData = new short[data.length];
    for (int i = 0; i < data.length; i++) {
      // Masking gives unsigned 0 to 255 values instead of sign-extended negatives.
      shortData[i] = (short) (data[i] & 0xFF);
    }
    return shortData;
  }

  /**
   * Return the CAN message data as an array of 8 signed bytes. 
   * @return the CAN message data.
   */
  public byte[] getSignedData() {
    // Returns a copy, so the caller cannot change the message through it.
    byte[] data = new byte[this.data.length];
    for(int i = 0; i < this.data.length; i++) {
      data[i] = this.data[i];
    }
    return data;
  }

  /**
   * Sets the CAN message ID.
   * 
   * @param msgId CAN message ID
   */
  public void setId(int msgId) {
    id = msgId;
  }

  /**
   * Enable or disable extended mode.
   * 
   * @param isExtended extended mode status
   */
  public void setExtendedId(boolean isExtended) {
    isExtendedId = isExtended;
  }

  /**
   * Enable or disable remote transmission request mode.
   * 
   * @param isRTR remote transmission request status
   */
  public void setRTR(boolean isRTR) {
    this.isRTR = isRTR;
  }

  /**
   * @return the CAN message data length (DLC).
   */
  public int getSize() {
    return dlc;
  }

  /**
   * Set the CAN message data from a short array.
   * 
   * @param canData CAN data (array of up to 8 shorts)
   */
  public void setData(short[] canData) {
    // More than eight entries throw ArrayIndexOutOfBoundsException after the first eight are
    // written, leaving dlc unchanged.
    for (int i = 0; i < canData.length; i++) {
      // Values outside 0 to 255 keep only their low byte.
      data[i] = (byte) canData[i];
    }
    dlc = canData.length;
  }

  /**
   * Set the CAN message data from a byte array.
   * 
   * @param canData CAN data (array of up to 8 bytes)
   */
  public void setData(byte[] canData) {
    for (int i = 0; i < canData.length; i++) {
      data[i] = canData[i];
    }
    dlc = canData.length;
  }

  @Override
  public String toString() {
    // The IDs of extended 29-bit frames print wider than three hex digits.
    StringBuilder str = new StringBuilder(String.format("ID: 0x%03X, DLC: %d, Data: ", id, dlc));
    for (int i = 0; i < dlc; i++) {
      // %02X on a byte prints two hex digits, including for negative bytes.
      str.append("0x" + String.format("%02X", data[i]) + " ");
    }
    return str.toString();
  }

}
