package at.lcm.x2c.communication.protocol;

import at.lcm.x2c.communication.dsp.ProcessorInfo;

import java.io.IOException;
import java.math.BigInteger;
import java.rmi.Remote;
import java.rmi.RemoteException;

/**
 * Remote interface for a device connection. Every method declares RemoteException, and fopen()
 * must succeed before any other call. Block transfers are limited per call by the maxCommSize
 * reported by getDeviceInfo(), and each single-value method behaves like its block variant. Each
 * value type is wider than its element width: a short for 8 bit, an int for 16 bit, a long for 32
 * bit and a BigInteger for 64 bit, so the full unsigned range fits. A serializable result such as
 * DeviceInfo reaches the caller as a copy, and changes made to it do not return to the server.
 */
public interface IRmiProtocol extends Remote {

   /**
    * Prepares the device for a communication session. This fopen() function
    * must be called by any user of this protocol before any other
    * function of this interface can be used.
    */
   public void fopen()
      throws
      RemoteException,
      Exception;

   /**
    * Closes the connection to a device.
    *
    * @throws IOException if device is not connected
    */
   public void fclose()
      throws RemoteException, IOException;

   /**
    * Returns a DeviceInfo object containing information about the connected
    * device, for instance the version of the loaded bootloader (monitor)
    * software, the user software, or the CPU ID.
    *
    * @return device information
    */
   public DeviceInfo
      getDeviceInfo()
         throws
         RemoteException,
         Exception;

   /**
    * Loads parameters of user application from non volatile memory. The size
    * of the parameter block is limited by the maxCommSize of the
    * DeviceInfo object as returned by <code>getDeviceInfo()</code>.
    *
    * @param  paramBlkIndex
    *            index of the nvm block to load from
    * @return data loaded from non-volatile memory
    * @see #getDeviceInfo()
    */
   public short[] loadParameter(int paramBlkIndex) throws RemoteException, Exception;

   /**
    * Saves a block of data into the NVM at the address given by
    * <code>paramBlkIndex</code>. The size of the parameter block is limited
    * by the maxCommSize of the DeviceInfo object as returned by
    * <code>getDeviceInfo()</code>.
    *
    * @param  paramBlkIndex
    *            index of the nvm block to save to
    * @param  pParamData
    *            parameter data to be saved into NVM
    * @see #getDeviceInfo()
    */
   public void saveParameter(int paramBlkIndex, short[] pParamData)
      throws
      RemoteException,
      Exception;

   /**
    * Reads an 8 Bit value from RAM.
    * <br>
    * <i><b>Note:</b> It is up to the user to ensure that the specified
    * memory block can be accessed in an atomic manner, i.e. that it will be
    * accessed by only one processor at the time.</i>
    *
    * @param  addr
    *            address of the value to read
    * @return data loaded from RAM
    */
   public short getRAMBlock8Bit(long addr)
      throws
      RemoteException,
      Exception;

   /**
    * Reads a block of 8 Bit values from the RAM at the given address.
    * <br>
    * The number of elements which can be transferred by a single call to this
    * method is limited by the maxCommSize of the DeviceInfo object
    * as returned by <code>getDeviceInfo()</code>.
    * <br>
    * <i><b>Note:</b> It is up to the user to ensure that the specified
    * memory block can be accessed in an atomic manner, i.e. that it will be
    * accessed by only one processor at the time.</i>
    *
    * @param  addr
    *            base address of the memory block to read
    * @param  numElements
    *            number of 8 Bit values to be read
    * @return data loaded from RAM
    */
   public short[] getRAMBlock8Bit(long addr, int numElements)
      throws
      RemoteException,
      Exception;

   /**
    * Reads 16 bit value from RAM.
    * Behaviour is according to <code>getRAMBlock16Bit(long, int)</code>
    *
    * @param  addr
    *            address of the value to read
    * @return data loaded from RAM
    */
   public int getRAMBlock16Bit(long addr)
      throws
      RemoteException,
      Exception;

   /**
    * Reads a block of 16 Bit values from the RAM at the given address.
    * <br>
    * The number of elements which can be transferred by a single call to this
    * method is limited by the maxCommSize of the DeviceInfo object
    * as returned by <code>getDeviceInfo()</code>.
    * <br>
    * <i><b>Note:</b> It is up to the user to ensure that the specified
    * memory block can be accessed in an atomic manner, i.e. that it will be
    * accessed by only one processor at the time.</i>
    *
    * @param  addr
    *            base address of the memory block to read
    * @param  numElements
    *            number of 16 Bit values to be read
    * @return data loaded from RAM
    */
   public int[] getRAMBlock16Bit(long addr, int numElements)
      throws
      RemoteException,
      Exception;

   /**
    * Reads a 32 Bit value from RAM.
    * <br>
    * Behaviour is according to <code>getRAMBlock32Bit(long, int)</code>
    *
    * @param  addr
    *            address of the value to read
    * @return data loaded from RAM
    */
   public long getRAMBlock32Bit(long addr)
      throws
      RemoteException,
      Exception;

   /**
    * Reads a block of 32 Bit values from the RAM at the given address.
    * <br>
    * The number of elements which can be transferred by a single call to this
    * method is limited by the maxCommSize of the DeviceInfo object
    * as returned by <code>getDeviceInfo()</code>.
    * <br>
    * <i><b>Note:</b> It is up to the user to ensure that the specified
    * memory block can be accessed in an atomic manner, i.e. that it will be
    * accessed by only one processor at the time.</i>
    *
    * @param  addr
    *            base address of the memory block to read
    * @param  numElements
    *            number of 32 Bit values to be read
    * @return data loaded from RAM
    */
   public long[] getRAMBlock32Bit(long addr, int numElements)
      throws
      RemoteException,
      Exception;

   /**
    * Reads a 64 Bit value from RAM.
    * <br>
    * Behaviour is according to <code>getRAMBlock64Bit(long, int)</code>
    *
    * @param  addr
    *            address of the value to read
    * @return data loaded from RAM
    */
   public BigInteger getRAMBlock64Bit(long addr)
      throws
      RemoteException,
      Exception;

   /**
    * Reads a block of 64 Bit values from the RAM at the given address.
    * <br>
    * The number of elements which can be transferred by a single call to this
    * method is limited by the maxCommSize of the DeviceInfo object
    * as returned by <code>getDeviceInfo()</code>.
    * <br>
    * <i><b>Note:</b> It is up to the user to ensure that the specified
    * memory block can be accessed in an atomic manner, i.e. that it will be
    * accessed by only one processor at the time.</i>
    *
    * @param  addr
    *            base address of the memory block to read
    * @param  numElements
    *            number of 64 Bit values to be read
    * @return data loaded from RAM
    */
   public BigInteger[] getRAMBlock64Bit(long addr, int numElements)
      throws
      RemoteException,
      Exception;

   /**
    * Reads a data pointer from RAM.
    * <br>
    * Behaviour is according to <code>getRAMBlockPtr(long, int)</code>
    *
    * @param  addr
    *            address of the pointer to read
    * @return data loaded from RAM
    */
   public long getRAMBlockPtr(long addr)
      throws
      RemoteException,
      Exception;

   /**
    * Reads a block of data pointers from the RAM at the given address.
    * <br>
    * The number of elements which can be transferred by a single call to this
    * method is limited by the maxCommSize of the DeviceInfo object
    * as returned by <code>getDeviceInfo()</code>.
    * <br>
    * <i><b>Note:</b> It is up to the user to ensure that the specified
    * memory block can be accessed in an atomic manner, i.e. that it will be
    * accessed by only one processor at the time.</i>
    *
    * @param  addr
    *            base address of the memory block to read
    * @param  numElements
    *            number of pointer values to be read
    * @return data loaded from RAM
    */
   public long[] getRAMBlockPtr(long addr, int numElements)
      throws
      RemoteException,
      Exception;

   /**
    * Writes an 8 Bit value into the RAM at the memory address given by
    * <code>addr</code>.
    * <br>
    * Behaviour is according to <code>putRAMBlock8Bit(long, short[])</code>
    *
    * @param  addr
    *            address where the value should be stored
    * @param  data
    *            value to be written into RAM
    */
   public void putRAMBlock8Bit(long addr, short data)
      throws
      RemoteException,
      Exception;


   /**
    * Writes a block of 8 Bit values into the RAM at the memory address given
    * by <code>addr</code>.
    * <br>
    * The size of the data block which can be transferred by a single call
    * to this method is limited by the maxCommSize of the DeviceInfo object as
    * returned by <code>getDeviceInfo()</code>.
    * <br>
    * <i><b>Note:</b> It is up to the user to ensure that the specified
    * memory block can be accessed in an atomic manner, i.e. that it will be
    * accessed by only one processor at the time.</i>
    *
    * @param  addr
    *            base address where the data block should be stored
    * @param  data
    *            array containing the data to be written into RAM
    */
   public void putRAMBlock8Bit(long addr, short[] data)
      throws
      RemoteException,
      Exception;

   /**
    * Writes a 16 Bit value into the RAM at the memory address given by
    * <code>addr</code>.
    * <br>
    * Behaviour is according to <code>putRAMBlock16Bit(long, int[])</code>
    *
    * @param  addr
    *            address where the value should be stored
    * @param  data
    *            value to be written into RAM
    */
   public void putRAMBlock16Bit(long addr, int data)
      throws
      RemoteException,
      Exception;

   /**
    * Writes a block of 16 Bit values into the RAM at the memory address given
    * by <code>addr</code>.
    * <br>
    * The size of the data block which can be transferred by a single call
    * to this method is limited by the maxCommSize of the DeviceInfo object as
    * returned by <code>getDeviceInfo()</code>.
    * <br>
    * <i><b>Note:</b> It is up to the user to ensure that the specified
    * memory block can be accessed in an atomic manner, i.e. that it will be
    * accessed by only one processor at the time.</i>
    *
    * @param  addr
    *            base address where the data block should be stored
    * @param  data
    *            array containing the data to be written into RAM
    */
   public void putRAMBlock16Bit(long addr, int[] data)
      throws
      RemoteException,
      Exception;

   /**
    * Writes a 32 Bit value into the RAM at the memory address given by
    * <code>addr</code>.
    * <br>
    * Behaviour is according to <code>putRAMBlock32Bit(long, long[])</code>
    *
    * @param  addr
    *            address where the value should be stored
    * @param  data
    *            value to be written into RAM
    */
   public void putRAMBlock32Bit(long addr, long data)
      throws
      RemoteException,
      Exception;

   /**
    * Writes a block of 32 Bit values into the RAM at the memory address given
    * by <code>addr</code>.
    * <br>
    * The size of the data block which can be transferred by a single call
    * to this method is limited by the maxCommSize of the DeviceInfo object as
    * returned by <code>getDeviceInfo()</code>.
    * <br>
    * <i><b>Note:</b> It is up to the user to ensure that the specified
    * memory block can be accessed in an atomic manner, i.e. that it will be
    * accessed by only one processor at the time.</i>
    *
    * @param  addr
    *            base address where the data block should be stored
    * @param  data
    *            array containing the data to be written into RAM
    */
   public void putRAMBlock32Bit(long addr, long[] data)
      throws
      RemoteException,
      Exception;

   /**
    * Writes a 64 Bit value into the RAM at the memory address given by
    * <code>addr</code>.
    * <br>
    * Behaviour is according to <code>putRAMBlock64Bit(long, BigInteger[])</code>
    *
    * @param  addr
    *            address where the value should be stored
    * @param  data
    *            value to be written into RAM
    */
   public void putRAMBlock64Bit(long addr, BigInteger data)
      throws
      RemoteException,
      Exception;

   /**
    * Writes a block of 64 Bit values into the RAM at the memory address given
    * by <code>addr</code>.
    * <br>
    * The size of the data block which can be transferred by a single call
    * to this method is limited by the maxCommSize of the DeviceInfo object as
    * returned by <code>getDeviceInfo()</code>.
    * <br>
    * <i><b>Note:</b> It is up to the user to ensure that the specified
    * memory block can be accessed in an atomic manner, i.e. that it will be
    * accessed by only one processor at the time.</i>
    *
    * @param  addr
    *            base address where the data block should be stored
    * @param  data
    *            array containing the data to be written into RAM
    */
   public void putRAMBlock64Bit(long addr, BigInteger[] data)
      throws
      RemoteException,
      Exception;

   /**
    * Writes a data pointer into the RAM at the memory address given by
    * <code>addr</code>.
    * <br>
    * Behaviour is according to <code>putRAMBlockPtr(long, long[])</code>
    *
    * @param  addr
    *            address where the pointer should be stored
    * @param  data
    *            pointer value to be written into RAM
    */
   public void putRAMBlockPtr(long addr, long data)
      throws
      RemoteException,
      Exception;

   /**
    * Writes a block of data pointers into the RAM at the memory address
    * given by <code>addr</code>.
    * <br>
    * The size of the data block which can be transferred by a single call
    * to this method is limited by the maxCommSize of the DeviceInfo object as
    * returned by <code>getDeviceInfo()</code>.
    * <br>
    * <i><b>Note:</b> It is up to the user to ensure that the specified
    * memory block can be accessed in an atomic manner, i.e. that it will be
    * accessed by only one processor at the time.</i>
    *
    * @param  addr
    *            base address where the data block should be stored
    * @param  data
    *            array containing the data to be written into RAM
    */
   public void putRAMBlockPtr(long addr, long[] data)
      throws
      RemoteException,
      Exception;

   /**
    * Loads the data of an inport block.
    *
    * @param   inPortBlkIndex
    *             index of the inport block to load from
    * @return  data of the inport block
    * @see   #getDeviceInfo()
    */
   public short[] loadInportBlockData(int inPortBlkIndex)
         throws RemoteException, Exception;

   /**
    * Loads the data of an outport block.
    *
    * @param outPortBlkIndex
    *            index of the outport block to load from
    * @return
    *            data of the outport block
    * @see #getDeviceInfo()
    */
   public short[] loadOutportBlockData(int outPortBlkIndex)
         throws RemoteException, Exception;

   /**
    * Loads mask parameters of user application from non volatile memory.
    *
    * @param  paramBlkIndex
    *            index of the nvm block to load from
    * @return data loaded from non-volatile memory
    * @see #getDeviceInfo()
    */
   public short[] loadMaskParameter(int paramBlkIndex) throws RemoteException, Exception;

   /**
    * Saves a block of mask parameter data into the NVM at the address given
    * by <code>paramBlkIndex</code>.
    *
    * @param  paramBlkIndex
    *            index of the nvm block to save to
    * @param  pParamData
    *            parameter data to be saved into NVM
    * @see #getDeviceInfo()
    */
   public void saveMaskParameter(int paramBlkIndex, short[] pParamData)
      throws
      RemoteException,
      Exception;

   /**
    * Sets the state of the firmware (e.g. IDLE, PROGRAM_LOADED).
    */
   public void putDspState(DspState dspState)
      throws
      RemoteException,
      Exception;

   /**
    * Retrieves the DSP's current state information.
    */
   public DspState getDspState()
      throws
      RemoteException,
      Exception;

   /**
    * Performs a software reset of the device.
    */
   public void reboot()
      throws
      RemoteException,
      Exception;

   /**
    * Returns the implemented version of the Protocol.
    */
   public int getVersion() throws RemoteException;

   /**
    * Returns a ProcessorInfo object
    */
   public ProcessorInfo getProcessorInfoData() throws RemoteException;

   /**
    * Returns the currently active protocol object on this communication server
    */
   public Protocol getProtocol() throws RemoteException;

    /**
    * Sets the current request for the steering of the model parameter manager
    */
   public void setModelParamMgmtRequest(MpmRequest mpmRequestId) throws RemoteException, Exception;

    /**
     * Gets the current state of the model parameter manager
     */
   public MpmState getModelParamMgmtState() throws RemoteException, Exception;

    /**
     * Gets the model identifier attribute of the model parameter manager
     */
   public long getModelIdentifier() throws RemoteException, Exception;
}
