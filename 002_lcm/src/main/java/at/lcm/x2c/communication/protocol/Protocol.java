package at.lcm.x2c.communication.protocol;

import at.lcm.communication.hardware.HwInterface;
import at.lcm.x2c.communication.dsp.ProcessorInfo;
import at.lcm.x2c.utils.HexFile;

import java.io.File;
import java.io.IOException;
import java.math.BigInteger;

import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.XMLStreamWriter;

/**
 * Base class for the communication protocols.
 *
 * Provides commands for communicating with the hardware.
 *
 */
public abstract class Protocol {

    /**
     * Reads an LNet protocol object as xml.
     *
     * @param reader xml reader
     * @return The resulting protocol object
     * @throws Exception
     */
    public static Protocol readXml(XMLStreamReader reader) throws Exception {
        // Picks the concrete class from the element's attributes and then lets it read its own
        // parameters. The reader must sit on the protocol start element, because the attributes
        // are read from the current event.
        Protocol protocol;

        // "Type" takes precedence over "object" when both attributes are present.
        String tmpType = reader.getAttributeValue(null, "Type");
        String type;
        if (tmpType != null) {
            type = tmpType;
        } else {
            // fall back to the "object" attribute
            type = reader.getAttributeValue(null, "object");
        }
        // A "Version" attribute that is present but not numeric makes Integer.valueOf throw
        // NumberFormatException. The result is auto-unboxed into the int.
        int version;
        String tmpVersion = reader.getAttributeValue(null, "Version");
        if (tmpVersion != null) {
            version = Integer.valueOf(tmpVersion);
        } else {
            // no version attribute means version 5
            version = 5;
        }
        
        // Only the exact, case-sensitive type "LNet" is accepted, and within it only versions 5
        // and 6. Anything else throws IllegalStateException before any protocol object exists.
        if (type.equals("LNet")) {
            switch (version) {
                case 5:
                    // Unlike ProtocolFactory, no hardware interface or address is passed here;
                    // whatever state the object gets comes from xml2obj below.
                    protocol = new LNetV5();
                    break;
                case 6:
                    protocol = new LNetV6();
                    break;
                default:
                    throw new IllegalStateException(
                        "Unsupported LNet protocol version '" + version + "'");
            }
        } else {
            throw new IllegalStateException(
                "Unsupported protocol type '" + type + "'");
        }
        // Parameters are read only after the version class is fixed, so each version parses its
        // own layout of the element's content.
        protocol.xml2obj(reader);
        return protocol;
    }

    /**
     * Writes communication protocol data to xml.
     *
     * @param writer Xml writer
     * @throws Exception
     */
    public void writeXml(XMLStreamWriter writer) throws Exception {
        // Counterpart of readXml. The "Type" and "Version" attributes written here are the ones
        // readXml checks first, so the object reads back as the same class. For example, an LNetV6
        // whose getType returns "LNet" writes Type="LNet" Version="6", and readXml maps that to
        // LNetV6 again.
        writer.writeStartElement("Protocol");
        writer.writeAttribute("Type", getType());
        writer.writeAttribute("Version", Integer.toString(getVersion()));
        // Must run after both writeAttribute calls, because StAX accepts attributes only directly
        // after writeStartElement and before any child content.
        obj2xml(writer);
        // Closes the "Protocol" element, so obj2xml has to leave the elements it opens balanced,
        // or this call closes the wrong one.
        writer.writeEndElement();
    }
    
    /**
     * Gets the communication protocol version.
     *
     * @return The version
     */
    public abstract int getVersion();

    /**
     * Gets the communication protocol type.
     *
     * @return The type
     */
    public abstract String getType();

    /**
     * Gets the Hardware interface.
     *
     * @return The hardware interface
     */
    public abstract HwInterface getHwInterface();

    /**
     * Gets the device information.
     *
     * @return The device information
     */
    public abstract DeviceInfo getDeviceInfoData();

    /**
     * Gets the DSP processor info.
     *
     * @return The DSP processor information
     */
    public abstract ProcessorInfo getProcessorInfoData();

    /**
     * Reads 8 bit data from the flash memory.
     *
     * @param addr Start address
     * @return The 8bit data
     * @throws Exception
     */
    public abstract short getFLASHBlock8Bit(long addr) throws Exception;

    /**
     * Reads 16 bit data from the flash memory.
     *
     * @param addr Start address
     * @return The 16bit data
     * @throws Exception
     */
    public abstract int getFLASHBlock16Bit(long addr) throws Exception;

    /**
     * Reads 32 bit data from the flash memory.
     *
     * @param addr Start address
     * @return The 32bit data
     * @throws Exception
     */
    public abstract long getFLASHBlock32Bit(long addr) throws Exception;

    /**
     * Writes 8 bit data to the flash memory.
     *
     * @param addr Start address
     * @param data The 8bit data
     * @throws Exception
     */
    public abstract void putFLASHBlock8Bit(long addr, short data) throws Exception;

    /**
     * Writes 16 bit data to the flash memory.
     *
     * @param addr Start address
     * @param data The 16bit data
     * @throws Exception
     */
    public abstract void putFLASHBlock16Bit(long addr, int data) throws Exception;

    /**
     * Writes 32 bit data to the flash memory.
     *
     * @param addr Start address
     * @param data The 32bit data
     * @throws Exception
     */
    public abstract void putFLASHBlock32Bit(long addr, long data) throws Exception;

    /**
     * Reads a 8 bit value from an address.
     *
     * @param addr Start address
     * @return The 8bit data
     * @throws Exception
     */
    public abstract short getRAMBlock8Bit(long addr) throws Exception;

    /**
     * Reads a 16 bit value from an address.
     *
     * @param addr Start address
     * @return The 16bit data
     * @throws Exception
     */
    public abstract int getRAMBlock16Bit(long addr) throws Exception;

    /**
     * Reads a 32 bit value from an address.
     *
     * @param addr Start address
     * @return The 32bit data
     * @throws Exception
     */
    public abstract long getRAMBlock32Bit(long addr) throws Exception;

    /**
     * Reads a 64 bit value from an address.
     *
     * @param addr Start address
     * @return The 64bit data
     * @throws Exception
     */
    public abstract BigInteger getRAMBlock64Bit(long addr) throws Exception;

    /**
     * Reads a pointer value from an address.
     *
     * @param addr Start address
     * @return The pointer
     * @throws Exception
     */
    public abstract long getRAMBlockPtr(long addr) throws Exception;

    /**
     * Writes an 8 bit value to an address.
     *
     * @param addr Start address
     * @param data The 8bit data
     * @throws Exception
     */
    public abstract void putRAMBlock8Bit(long addr, short data) throws Exception;

    /**
     * Writes an 16 bit value to an address.
     *
     * @param addr Start address
     * @param data The 16bit data
     * @throws Exception
     */
    public abstract void putRAMBlock16Bit(long addr, int data) throws Exception;

    /**
     * Writes an 32 bit value to an address.
     *
     * @param addr Start address
     * @param data The 32bit data
     * @throws Exception
     */
    public abstract void putRAMBlock32Bit(long addr, long data) throws Exception;

    /**
     * Writes an 64 bit value to an address.
     *
     * @param addr Start address
     * @param data The 64bit data
     * @throws Exception
     */
    public abstract void putRAMBlock64Bit(long addr, BigInteger data) throws Exception;

    /**
     * Writes a pointer to an address.
     *
     * @param addr Start address
     * @param ptr The pointer
     * @throws Exception
     */
    public abstract void putRAMBlockPtr(long addr, long ptr) throws Exception;

    /**
     * Writes a pointer to the flash.
     *
     * @param addr Start address
     * @param ptr The pointer
     * @throws Exception
     */
    public abstract void putFLASHBlockPtr(long addr, long ptr) throws Exception;

    /**
     * Writes protocol parameters to xml.
     *
     * @param writer xml writer
     * @throws Exception
     */
    public abstract void obj2xml(XMLStreamWriter writer) throws Exception;

    /**
     * Reads protocol parameters from xml.
     *
     * @param reader xml reader
     * @throws Exception
     */
    public abstract void xml2obj(XMLStreamReader reader) throws Exception;

    /**
     * Opens the communication.
     *
     * @throws Exception
     */
    public abstract void fopen() throws Exception;

    /**
     * Closes the communication.
     *
     * @throws IOException
     */
    public abstract void fclose() throws IOException;

    /**
     * Reads an array of 8 bit values from an address range.
     *
     * @param addr Start address
     * @param blockSize Number of values
     * @return The 8bit values
     * @throws Exception
     */
    public abstract short[] getRAMBlock8Bit(long addr, int blockSize) throws Exception;

    /**
     * Reads an array of 16bit value from an address.
     *
     * @param addr Start address
     * @param blockSize Number of values
     * @return The 16bit data
     * @throws Exception
     */
    public abstract int[] getRAMBlock16Bit(long addr, int blockSize) throws Exception;

    /**
     * Reads an array of 32bit value from an address.
     *
     * @param addr Start address
     * @param blockSize Number of values
     * @return The 32bit data
     * @throws Exception
     */
    public abstract long[] getRAMBlock32Bit(long addr, int blockSize) throws Exception;

    /**
     * Reads an array of 64bit value from an address.
     *
     * @param addr Start address
     * @param blockSize Number of values
     * @return The 64bit data
     * @throws Exception
     */
    public abstract BigInteger[] getRAMBlock64Bit(long addr, int blockSize) throws Exception;

    /**
     * Reads an array of pointers from an address.
     *
     * @param addr Start address
     * @param blockSize Number of pointers
     * @return The pointers
     * @throws Exception
     */
    public abstract long[] getRAMBlockPtr(long addr, int blockSize) throws Exception;

    /**
     * Reads an array of 8bit values from an address.
     *
     * @param addr Start address
     * @param blockSize Number of values
     * @return The data
     * @throws Exception
     */
    public abstract short[] getFLASHBlock8Bit(long addr, int blockSize) throws Exception;

    /**
     * Reads an array of 16bit value from an address.
     *
     * @param addr Start address
     * @param blockSize Number of values
     * @return The data
     * @throws Exception
     */
    public abstract int[] getFLASHBlock16Bit(long addr, int blockSize) throws Exception;

    /**
     * Reads an array of 32bit value from an address.
     *
     * @param addr Start address
     * @param blockSize Number of values
     * @return The data
     * @throws Exception
     */
    public abstract long[] getFLASHBlock32Bit(long addr, int blockSize) throws Exception;

    /**
     * Reads an array of pointers from an address.
     *
     * @param addr Start address
     * @param blockSize Number of values
     * @return The data
     * @throws Exception
     */
    public abstract long[] getFLASHBlockPtr(long addr, int blockSize) throws Exception;

    /**
     * Writes an array of pointers to an address.
     *
     * @param addr Start address
     * @param ptree The data
     * @throws Exception
     */
    public abstract void putRAMBlockPtr(long addr, long[] ptree) throws Exception;

    /**
     * Writes an array of pointers to the flash.
     *
     * @param addr Start address
     * @param ptree The data
     * @throws Exception
     */
    public abstract void putFLASHBlockPtr(long addr, long[] ptree) throws Exception;

    /**
     * Writes an array of 8 bit values to an address.
     *
     * @param addr Start address
     * @param data The data
     * @throws Exception
     */
    public abstract void putRAMBlock8Bit(long addr, short[] data) throws Exception;

    /**
     * Writes an array of 16 bit values to an address.
     *
     * @param addr Start address
     * @param data The data
     * @throws Exception
     */
    public abstract void putRAMBlock16Bit(long addr, int[] data) throws Exception;

    /**
     * Writes an array of 32 bit values to an address.
     *
     * @param addr Start address
     * @param data The data
     * @throws Exception
     */
    public abstract void putRAMBlock32Bit(long addr, long[] data) throws Exception;

    /**
     * Writes an array of 64 bit values to an address.
     *
     * @param addr Start address
     * @param data The data
     * @throws Exception
     */
    public abstract void putRAMBlock64Bit(long addr, BigInteger[] data) throws Exception;

    /**
     * Writes an array of 8 bit values to the flash.
     *
     * @param addr Start address
     * @param data The data
     * @throws Exception
     */
    public abstract void putFLASHBlock8Bit(long addr, short[] data) throws Exception;

    /**
     * Writes an array of 16 bit values to the flash.
     *
     * @param addr Start address
     * @param data The data
     * @throws Exception
     */
    public abstract void putFLASHBlock16Bit(long addr, int[] data) throws Exception;

    /**
     * Writes an array of 32 bit values to the flash.
     *
     * @param addr Start address
     * @param data The data
     * @throws Exception
     */
    public abstract void putFLASHBlock32Bit(long addr, long[] data) throws Exception;

    /**
     * Gets the device information.
     *
     * @return The device information
     * @throws Exception
     */
    public abstract DeviceInfo getDeviceInfo() throws Exception;

    /**
     * Restarts the DSP.
     *
     * @throws Exception
     */
    public abstract void reboot() throws Exception;

    // I/O data/system block or parameter block
    /**
     * Writes an array of 8 bit values to a block address.
     *
     * @param addr Start address
     * @param data The data
     * @throws Exception
     */
    public abstract void putBlockData8Bit(long addr, short[] data) throws Exception;

    /**
     * Writes an array of 16 bit values to a block address.
     *
     * @param addr Start address
     * @param data The data
     * @throws Exception
     */
    public abstract void putBlockData16Bit(long addr, int[] data) throws Exception;

    /**
     * Writes an array of 32 bit values to a block address.
     *
     * @param addr Start address
     * @param data The data
     * @throws Exception
     */
    public abstract void putBlockData32Bit(long addr, long[] data) throws Exception;

    /**
     * Reads an array of 8bit values from an address.
     *
     * @param addr Start address
     * @return The data
     * @throws Exception
     */
    public abstract short[] getBlockData8Bit(long addr) throws Exception;

    /**
     * Reads an array of 16bit values from an address.
     *
     * @param addr Start address
     * @return The data
     * @throws Exception
     */
    public abstract int[] getBlockData16Bit(long addr) throws Exception;

    /**
     * Reads an array of 32bit values from an address.
     *
     * @param addr Start address
     * @return The data
     * @throws Exception
     */
    public abstract long[] getBlockData32Bit(long addr) throws Exception;

    /**
     * Enables osm reception.
     */
    public abstract void enableOsmReception();

    /**
     * Disables osm reception.
     */
    public abstract void disableOsmReception();

    /**
     * Gets osm data.
     *
     * @return The osm data
     * @throws Exception
     */
    public abstract int[][] getOsmData() throws Exception;

    /**
     * Clears the osm data.
     *
     * @throws Exception
     */
    public abstract void clearOsmData() throws Exception;

    /**
     * Writes parameter data to the device.
     *
     * @param id Parameter id
     * @param data Parameter data
     * @throws Exception
     */
    public abstract void saveParameter(int id, short[] data) throws Exception;

    /**
     * Writes parameter mask data to the device.
     *
     * @param id Parameter mask id
     * @param data Parameter mask data
     * @throws Exception
     */
    public abstract void saveMaskParameter(int id, short[] data) throws Exception;

    /**
     * Reads parameter data from the device.
     *
     * @param id Parameter id
     * @return Parameter data
     * @throws Exception
     */
    public abstract short[] loadParameter(int id) throws Exception;

    /**
     * Reads parameter mask data from the device.
     *
     * @param id Parameter mask id
     * @return Parameter mask data
     * @throws Exception
     */
    public abstract short[] loadMaskParameter(int id) throws Exception;

    /**
     * Reads inport block data from the device.
     *
     * @param id Inport id
     * @return Inport data
     * @throws Exception
     */
    public abstract short[] loadInportBlockData(int id) throws Exception;

    /**
     * Reads outport block data from the device.
     *
     * @param id Outport id
     * @return Outport data
     * @throws Exception
     */
    public abstract short[] loadOutportBlockData(int id) throws Exception;

    /**
     * Gets the DspState.
     *
     * @return DspState object
     * @throws Exception
     */
    public abstract DspState getDspState() throws Exception;

    /**
     * Sets the device state.
     *
     * @param newDspState The new device state object
     * @throws Exception
     */
    public abstract void putDspState(DspState newDspState) throws Exception;

    /**
     * Loads a .hex file to the device flash.
     *
     * @param hexFile Hex file
     * @throws Exception
     */
    public abstract void flashApplication(HexFile hexFile) throws Exception;

    /**
     * Loads multiple binary files to the device flash.
     *
     * @param flashAddresses Flash addresses
     * @param flashFiles Binary files
     * @throws Exception
     */
    public abstract void flashApplication(HexFile flashAddresses, File[] flashFiles) throws Exception;

    /**
     * Request the start of a model parameter management state transition on the device.
     *
     * @param mpmRequest requested state transition
     * @throws Exception
     */
    public abstract void setModelParamMgmtRequest(MpmRequest mpmRequest) throws Exception;

    /**
     * Gets the state of the model parameter management.
     *
     * @return model parameter management state
     * @throws Exception
     */
    public abstract MpmState getModelParamMgmtState() throws Exception;

    /**
     * Gets the model identifier of the device.
     *
     * @return the model identifier
     * @throws Exception
     */
    public abstract long getModelIdentifier() throws Exception;
}
