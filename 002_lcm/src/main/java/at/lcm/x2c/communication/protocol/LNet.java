/*
 * Connects to one LNet target through a hardware interface and runs the target's services as
 * request/answer frames, with subclasses choosing a one- or two-byte length field. fopen reads the
 * device info to learn the processor and the target's largest frame. Every service call then goes
 * through the synchronized request, which builds and sends one frame and reads frames until this
 * node answers the same service, keeping unrequested online sampling frames on the way. Typed RAM,
 * flash and block accesses are converted to little-endian bytes, and memory transfers are split to
 * fit the frame limit. flashApplication builds a unit image from a hex file, then erases, writes,
 * verifies and reboots.
 */
package at.lcm.x2c.communication.protocol;

import at.lcm.common.hex.HexBlock;
import at.lcm.communication.hardware.HwInterface;
import at.lcm.x2c.communication.dsp.FlashArea;
import at.lcm.x2c.communication.dsp.ProcessorInfo;
import at.lcm.x2c.utils.HexFile;

import java.io.File;
import java.io.IOException;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.XMLStreamWriter;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * LNet protocol: request/response frames between this host and one target node.
 *
 * <pre>
 * request:  SYN | node | LEN | service | payload         | CRC
 * response: SYN | node | LEN | service | error | payload | CRC
 * </pre>
 * SYN is 0x55. LEN counts the bytes from the service to the end of the payload; it is one byte
 * in version 5 and two bytes (little endian) in version 6. CRC is a CRC-8 (polynomial 0x07, start
 * value 0) over node .. payload. Error 0 means success. All multi-byte fields are little endian.
 * While online sampling runs, the target also sends frames of service OSM unrequested (error 0,
 * payload = timestamp u16 and the channel data).
 *
 * Memory services carry address u32, element width u8 (bytes) and element count u16 (reads) or the
 * elements (writes). Addresses count in the target's address units; the target converts between
 * elements and units. Transfers longer than the target's maximum frame length are split.
 */
public abstract class LNet extends Protocol implements ILNet {

    private static final Logger logger = LogManager.getLogger();

    /** Start of every frame. */
    public static final int SYN = 0x55;

    /* services */
    public static final int SRV_DEVICE_INFO = 0x00;
    public static final int SRV_GET_RAM = 0x01;
    public static final int SRV_PUT_RAM = 0x02;
    public static final int SRV_GET_FLASH = 0x03;
    public static final int SRV_PUT_FLASH = 0x04;
    public static final int SRV_ERASE_FLASH = 0x05;
    public static final int SRV_GET_STATE = 0x06;
    public static final int SRV_PUT_STATE = 0x07;
    public static final int SRV_REBOOT = 0x08;
    public static final int SRV_LOAD_PARAM = 0x09;
    public static final int SRV_SAVE_PARAM = 0x0A;
    public static final int SRV_LOAD_MASK_PARAM = 0x0B;
    public static final int SRV_SAVE_MASK_PARAM = 0x0C;
    public static final int SRV_LOAD_INPORT = 0x0D;
    public static final int SRV_LOAD_OUTPORT = 0x0E;
    public static final int SRV_GET_BLOCK_DATA = 0x0F;
    public static final int SRV_PUT_BLOCK_DATA = 0x10;
    public static final int SRV_MPM_REQUEST = 0x11;
    public static final int SRV_MPM_STATE = 0x12;
    public static final int SRV_MODEL_ID = 0x13;
    /** Online sampling data sent by the target without request. */
    public static final int SRV_OSM = 0xF0;

    /** Error texts by the code the target answers with (index = code). */
    private static final String[] ERROR_TEXTS = {
        "No error",
        "Service not supported by the target",
        "Invalid data length",
        "Unknown parameter ID",
        "Invalid address",
        "Not allowed in the current target state",
        "Flash programming error",
        "Target busy"
    };

    /**
     * Attribute name under which obj2xml writes the node number and xml2obj reads it back.
     */
    private static final String XML_NODE = "Node";

    /** Hardware interface to the target. */
    private HwInterface com;

    /** LNet node number of the target. */
    private int node = 1;

    /** Device info read when the connection was opened. */
    private DeviceInfo deviceInfo;

    /** Processor of the connected target, null while not connected. */
    private ProcessorInfo processorInfo;

    /** Maximum LEN value the target handles; 0 while unknown. */
    private int maxCommSize;

    /**
     * Gate for online sampling: while false, storeOsm drops OSM frames and receivePending throws
     * away all waiting input instead of parsing it into frames.
     */
    private boolean osmEnabled;

    /** Received online sampling rows: timestamp low, high, channel bytes. */
    private final List<int[]> osmRows = new ArrayList<int[]>();

    /** Unconnected protocol, to be filled by xml2obj. */
    protected LNet() {
    }

    /**
     * @param com hardware interface to the target
     * @param node LNet node number of the target
     */
    protected LNet(HwInterface com, int node) {
        this.com = com;
        this.node = node;
    }

    /**
     * @return bytes of the frame length field
     */
    abstract int getLengthFieldSize();

    @Override
    public String getType() {
        return "LNet";
    }

    @Override
    public int getNode() {
        return node;
    }

    /**
     * Only the low 8 bits reach the wire: request sends node & 0xFF and compares answers against
     * the same value, so node 257 talks to node 1.
     */
    @Override
    public void setNode(int node) {
        this.node = node;
    }

    @Override
    public HwInterface getHwInterface() {
        return com;
    }

    @Override
    public DeviceInfo getDeviceInfoData() {
        return deviceInfo;
    }

    @Override
    public ProcessorInfo getProcessorInfoData() {
        return processorInfo;
    }

    /* -connection------------------------------------------------------------------------------ */

    @Override
    public void fopen() throws Exception {
        // An interface that is already connected is reused rather than opened a second time.
        if (!com.isConnected()) {
            com.fopen();
        }
        try {
            // Clearing maxCommSize makes the device info request use the default limit for the
            // length field size (255 or 65535) and not a limit learned from an earlier target.
            maxCommSize = 0;
            processorInfo = null;
            DeviceInfo info = getDeviceInfo();
            // an unknown processor id throws InvalidDeviceException
            processorInfo = ProcessorInfo.fromProcessorId(info.getProcessorId());
        } catch (Exception e) {
            // leave the interface closed, so the next attempt can open it again
            maxCommSize = 0;
            // The interface is closed on any failure, also an unknown processor id, and the
            // original exception is thrown on.
            com.fclose();
            throw e;
        }
    }

    @Override
    public void fclose() throws IOException {
        processorInfo = null;
        maxCommSize = 0;
        synchronized (this) {
            osmRows.clear();
        }
        com.fclose();
    }

    @Override
    public DeviceInfo getDeviceInfo() throws Exception {
        byte[] data = request(SRV_DEVICE_INFO, new byte[0]);
        // The bootloader version is the first two payload bytes, little endian; an answer shorter
        // than two bytes gives version 0, which needs 40 bytes and so fails the length check
        // below. Example: bytes 06 00 give version 6, which requires at least 45 bytes.
        int blVersion = data.length < 2 ? 0 : (data[0] & 0xFF) + ((data[1] & 0xFF) << 8);
        // 40 bytes up to v4, the table struct address from v5 on, the 16 bit maxCommSize from v6 on
        int expected = blVersion < 5 ? 40 : (blVersion < 6 ? 44 : 45);
        if (data.length < expected) {
            throw new IOException("Received block length mismatch");
        }
        DeviceInfo info = new DeviceInfo();
        // Each payload byte is widened to an unsigned short (0..255) before DeviceInfo reads its
        // fields.
        info.update(toShorts(data));
        deviceInfo = info;
        // From here on getMaxLength uses this value for both sending and receiving; a value of 0
        // keeps the default from the length field size.
        maxCommSize = info.getMaxCommSize();
        return info;
    }

    @Override
    public void reboot() throws Exception {
        request(SRV_REBOOT, new byte[0]);
    }

    /* -frames---------------------------------------------------------------------------------- */

    /**
     * Sends one request and waits for its answer.
     *
     * @return the payload of the answer
     * @throws LNetException if the target answers with an error code
     */
    synchronized byte[] request(int service, byte[] payload) throws Exception {
        if (com == null || !com.isConnected()) {
            throw new IOException("Not connected");
        }
        // LEN covers the service byte plus the payload, so a 7-byte memory read request gives LEN
        // 8, which must not exceed getMaxLength.
        int len = 1 + payload.length;
        if (len > getMaxLength()) {
            throw new IOException("Frame too long");
        }
        // answers of earlier, failed requests must not be taken for this one
        receivePending();

        int lenSize = getLengthFieldSize();
        // Room for SYN, node, the LEN bytes, service, payload and CRC: with a one-byte length
        // field and a 7-byte payload that is 4 + 1 + 7 = 12 entries.
        int[] frame = new int[4 + lenSize + payload.length];
        int cnt = 0;
        frame[cnt++] = SYN;
        frame[cnt++] = node & 0xFF;
        for (int i = 0; i < lenSize; i++) {
            frame[cnt++] = (len >> (8 * i)) & 0xFF;
        }
        frame[cnt++] = service;
        for (byte b : payload) {
            frame[cnt++] = b & 0xFF;
        }
        // The CRC spans node through the last payload byte (entries 1 to cnt - 1) and fills the
        // last entry. Example: crc8 of the single byte 0x01 shifts it left seven times to 0x80,
        // and the eighth shift XORs in 0x07, giving 0x07.
        frame[cnt] = crc8(frame, 1, cnt - 1);
        com.fwrite(frame);

        // The loop is left only by a matching answer, an LNetException for an error code, or an
        // exception from readFrame.
        while (true) {
            int[] answer = readFrame();
            // Frames of other nodes on the same line are skipped, since several targets can answer
            // on one interface.
            if (answer[0] != (node & 0xFF)) {
                continue; // another node
            }
            // Sampling data that arrives between request and answer is stored rather than taken
            // for the answer.
            if (answer[1] == SRV_OSM) {
                storeOsm(answer);
                continue;
            }
            // Answers of other services, for example a late answer to an earlier request, are
            // skipped so they are not returned as this result.
            if (answer[1] != service) {
                logger.debug("Skipping answer of service 0x{}", Integer.toHexString(answer[1]));
                continue;
            }
            if (answer[2] != 0) {
                throw new LNetException(errorText(service, answer[2]));
            }
            // The payload starts after node, service and error; an answer with LEN 2 yields an
            // empty array.
            byte[] result = new byte[answer.length - 3];
            for (int i = 0; i < result.length; i++) {
                result[i] = (byte) answer[i + 3];
            }
            return result;
        }
    }

    /**
     * Reads one frame.
     *
     * @return node, service, error, payload bytes
     */
    private int[] readFrame() throws IOException {
        // Bytes are dropped one at a time until a SYN; a 0x55 that is really a data byte can start
        // a false frame, which the length and CRC checks below then judge.
        while (com.fread(1)[0] != SYN) {
            // hunt for the start of the next frame
        }
        int lenSize = getLengthFieldSize();
        // head[0] is the node and the following lenSize entries are LEN, little endian.
        int[] head = com.fread(1 + lenSize);
        int len = 0;
        for (int i = 0; i < lenSize; i++) {
            // Example with a two-byte field: bytes 05 01 give 5 + (1 << 8) = 261.
            len += head[1 + i] << (8 * i);
        }
        // On a bad length all waiting input is dropped, so the next read starts hunting for SYN on
        // fresh bytes rather than inside the rejected frame.
        if (len > getMaxLength()) {
            discardInput();
            throw new IOException("Frame too long");
        }
        // An answer needs at least a service and an error byte, hence the minimum LEN of 2.
        if (len < 2) {
            discardInput();
            throw new IOException("Received block length mismatch");
        }
        // LEN bytes of service, error and payload, followed by the CRC byte at index len.
        int[] body = com.fread(len + 1);
        // The CRC is carried from the header into the body, covering node, LEN bytes, service,
        // error and payload, the same range the sender covers.
        int crc = crc8(head, 0, head.length - 1);
        crc = crc8(crc, body, 0, len - 1);
        if (crc != body[len]) {
            discardInput();
            throw new IOException("Data CRC error");
        }
        // The returned array is the node followed by the body without its CRC, so index 1 is the
        // service, 2 the error and 3 onward the payload.
        int[] frame = new int[len + 1];
        frame[0] = head[0];
        System.arraycopy(body, 0, frame, 1, len);
        return frame;
    }

    /**
     * Takes what has arrived unrequested: online sampling frames are kept, anything else dropped.
     */
    private void receivePending() throws Exception {
        // Without online sampling nothing that arrives unrequested is needed, so the input is
        // simply emptied.
        if (!osmEnabled) {
            discardInput();
            return;
        }
        // Frames are parsed only while input is already waiting; a read error here passes out of
        // request before the new frame is sent.
        while (isRxAvailable()) {
            int[] frame = readFrame();
            // Only OSM frames of this node are kept; any other complete frame is read and dropped.
            if (frame[1] == SRV_OSM && frame[0] == (node & 0xFF)) {
                storeOsm(frame);
            }
        }
    }

    private void discardInput() {
        try {
            while (com.isRxAvailable()) {
                // Reads exactly what the interface reports as waiting, repeating until nothing is
                // left; any error ends the draining without passing it on.
                com.fread(com.getRxAvailable());
            }
        } catch (Exception e) {
            // interface cannot tell what is waiting
        }
    }

    private boolean isRxAvailable() {
        try {
            return com.isRxAvailable();
        } catch (Exception e) {
            // A failing availability query counts as nothing waiting, which ends the loop in
            // receivePending.
            return false;
        }
    }

    private void storeOsm(int[] frame) {
        if (osmEnabled) {
            // The row drops node, service and error, leaving timestamp low byte, high byte and
            // channel bytes; the copy is kept while the frame array is discarded.
            osmRows.add(Arrays.copyOfRange(frame, 3, frame.length));
        }
    }

    /** @return the largest LEN value allowed */
    private int getMaxLength() {
        // Example: before device info is known, a one-byte length field allows (1 << 8) - 1 = 255
        // and a two-byte field 65535.
        return maxCommSize > 0 ? maxCommSize : (1 << (8 * getLengthFieldSize())) - 1;
    }

    private static String errorText(int service, int code) {
        // Codes outside the table get a generic text. Example: service 0x02 with code 4 gives
        // "Invalid address (service 0x02, error 4)".
        String text = code < ERROR_TEXTS.length ? ERROR_TEXTS[code] : "Unknown target error";
        return String.format("%s (service 0x%02X, error %d)", text, service, code);
    }

    /**
     * CRC-8, polynomial x^8 + x^2 + x + 1 (0x07), start value 0.
     */
    public static int crc8(int[] data, int from, int to) {
        return crc8(0, data, from, to);
    }

    /**
     * Bitwise, most significant bit first; the start value lets readFrame continue one CRC across
     * two arrays, and from and to are both inclusive.
     */
    public static int crc8(int crc, int[] data, int from, int to) {
        for (int i = from; i <= to; i++) {
            crc ^= data[i] & 0xFF;
            for (int bit = 0; bit < 8; bit++) {
                crc = (crc & 0x80) != 0 ? ((crc << 1) ^ 0x07) & 0xFF : (crc << 1) & 0xFF;
            }
        }
        return crc;
    }

    /* -memory---------------------------------------------------------------------------------- */

    /** @return address units taken by an element of the given bytes */
    public static int unitsOf(int width, int unitBits) {
        // Rounds up to whole address units, at least 1. Examples: 4 bytes on 16-bit units give (32
        // + 15) / 16 = 2; 1 byte on 16-bit units gives 1; 1 byte on 8-bit units gives 1.
        return Math.max(1, (width * 8 + unitBits - 1) / unitBits);
    }

    private int getUnitBits(boolean flash) throws IOException {
        if (processorInfo == null) {
            throw new IOException("Not connected");
        }
        // Flash and RAM can have different unit widths, so the flag selects which width sets the
        // address step.
        return flash ? processorInfo.getFlashDataWidth() : processorInfo.getDataWidth();
    }

    /** @return bytes of a pointer on the target */
    private int getPtrWidth() throws IOException {
        // The pointer size is given in RAM units; for example 2 units of 16 bits give 4 bytes.
        // With no processor it gives 0, and the memory call that follows fails in getUnitBits with
        // "Not connected".
        return processorInfo == null ? 0 : processorInfo.getSizeOfPtr() * getUnitBits(false) / 8;
    }

    /**
     * Reads count elements of width bytes, in as many frames as needed.
     *
     * @return the elements, little endian
     */
    private byte[] readMemory(boolean flash, long addr, int width, int count) throws Exception {
        // Address step per element in target units, used to place each following frame.
        int units = unitsOf(width, getUnitBits(flash));
        // An answer's LEN is service + error + data, so at most getMaxLength() - 2 data bytes fit,
        // and the count field is u16. Example: limit 255 and width 4 give 253 / 4 = 63 elements
        // per frame.
        int perFrame = Math.min((getMaxLength() - 2) / width, 0xFFFF);
        byte[] result = new byte[count * width];
        int done = 0;
        while (done < count) {
            int n = Math.min(perFrame, count - done);
            byte[] req = new byte[7];
            // Each frame starts done elements further on: with width 4 on 16-bit units the second
            // frame of 63 elements begins at addr + 126.
            putLE(req, 0, addr + (long) done * units, 4);
            req[4] = (byte) width;
            putLE(req, 5, n, 2);
            byte[] data = request(flash ? SRV_GET_FLASH : SRV_GET_RAM, req);
            // The target must return exactly n elements, or the whole read fails.
            if (data.length != n * width) {
                throw new IOException("Received block length mismatch");
            }
            System.arraycopy(data, 0, result, done * width, data.length);
            done += n;
        }
        return result;
    }

    /**
     * Writes elements of width bytes (little endian), in as many frames as needed.
     */
    private void writeMemory(boolean flash, long addr, int width, byte[] data) throws Exception {
        int units = unitsOf(width, getUnitBits(flash));
        // A write request's LEN is service + address 4 + width 1 + data, so getMaxLength() - 6
        // bytes remain for data. Example: limit 255 and width 4 give 249 / 4 = 62 elements per
        // frame.
        int perFrame = (getMaxLength() - 6) / width;
        // Trailing bytes that do not fill a whole element are not sent.
        int count = data.length / width;
        int done = 0;
        while (done < count) {
            int n = Math.min(perFrame, count - done);
            byte[] req = new byte[5 + n * width];
            putLE(req, 0, addr + (long) done * units, 4);
            req[4] = (byte) width;
            System.arraycopy(data, done * width, req, 5, n * width);
            request(flash ? SRV_PUT_FLASH : SRV_PUT_RAM, req);
            done += n;
        }
    }

    /**
     * Writes the low bytes of value, least significant first: 0x1234 into 2 bytes gives 34 12.
     */
    public static void putLE(byte[] dst, int offset, long value, int bytes) {
        for (int i = 0; i < bytes; i++) {
            dst[offset + i] = (byte) (value >> (8 * i));
        }
    }

    /**
     * Unsigned result: FF FF read as 2 bytes gives 65535, not -1.
     */
    public static long getLE(byte[] src, int offset, int bytes) {
        long value = 0;
        for (int i = 0; i < bytes; i++) {
            value |= (long) (src[offset + i] & 0xFF) << (8 * i);
        }
        return value;
    }

    private static byte[] toBytes(long[] values, int width) {
        byte[] data = new byte[values.length * width];
        for (int i = 0; i < values.length; i++) {
            putLE(data, i * width, values[i], width);
        }
        return data;
    }

    /**
     * Bytes left over after the last whole element are ignored.
     */
    private static long[] toLongs(byte[] data, int width) {
        long[] values = new long[data.length / width];
        for (int i = 0; i < values.length; i++) {
            values[i] = getLE(data, i * width, width);
        }
        return values;
    }

    /**
     * Each byte becomes its unsigned value 0..255, the form used for device info, parameters and
     * port data.
     */
    private static short[] toShorts(byte[] data) {
        short[] values = new short[data.length];
        for (int i = 0; i < data.length; i++) {
            values[i] = (short) (data[i] & 0xFF);
        }
        return values;
    }

    /**
     * Only the low byte of each short is kept, so 0x1FF is sent as 0xFF.
     */
    private static byte[] fromShorts(short[] values) {
        byte[] data = new byte[values.length];
        for (int i = 0; i < values.length; i++) {
            data[i] = (byte) values[i];
        }
        return data;
    }

    /**
     * Used for 16-bit elements, whose values 0..65535 fit an int unchanged.
     */
    private static int[] toInts(long[] values) {
        int[] result = new int[values.length];
        for (int i = 0; i < values.length; i++) {
            result[i] = (int) values[i];
        }
        return result;
    }

    private static long[] fromInts(int[] values) {
        long[] result = new long[values.length];
        for (int i = 0; i < values.length; i++) {
            result[i] = values[i];
        }
        return result;
    }

    /**
     * Used for 8-bit elements, whose values 0..255 fit a short unchanged.
     */
    private static short[] toShorts(long[] values) {
        short[] result = new short[values.length];
        for (int i = 0; i < values.length; i++) {
            result[i] = (short) values[i];
        }
        return result;
    }

    /**
     * A negative short is sign-extended, and toBytes then keeps its low byte, so -1 is written as
     * 0xFF.
     */
    private static long[] fromShorts8(short[] values) {
        long[] result = new long[values.length];
        for (int i = 0; i < values.length; i++) {
            result[i] = values[i];
        }
        return result;
    }

    @Override
    public short[] getRAMBlock8Bit(long addr, int blockSize) throws Exception {
        // Unsigned 8-bit reads: bytes to longs to shorts, each value 0..255.
        return toShorts(toLongs(readMemory(false, addr, 1, blockSize), 1));
    }

    @Override
    public int[] getRAMBlock16Bit(long addr, int blockSize) throws Exception {
        return toInts(toLongs(readMemory(false, addr, 2, blockSize), 2));
    }

    @Override
    public long[] getRAMBlock32Bit(long addr, int blockSize) throws Exception {
        return toLongs(readMemory(false, addr, 4, blockSize), 4);
    }

    @Override
    public BigInteger[] getRAMBlock64Bit(long addr, int blockSize) throws Exception {
        byte[] data = readMemory(false, addr, 8, blockSize);
        BigInteger[] values = new BigInteger[blockSize];
        for (int i = 0; i < blockSize; i++) {
            byte[] be = new byte[9]; // leading 0: unsigned
            // The little-endian element is reversed into big-endian order behind the leading zero
            // byte. Example: bytes 01 00 00 00 00 00 00 00 give 1; eight 0xFF bytes give 2^64 - 1.
            for (int j = 0; j < 8; j++) {
                be[8 - j] = data[i * 8 + j];
            }
            values[i] = new BigInteger(be);
        }
        return values;
    }

    @Override
    public long[] getRAMBlockPtr(long addr, int blockSize) throws Exception {
        // Pointers are read as plain elements of the pointer's byte width, unsigned.
        int width = getPtrWidth();
        return toLongs(readMemory(false, addr, width, blockSize), width);
    }

    /**
     * The single-value reads and writes wrap their array forms with one element and use the same
     * splitting and checks.
     */
    @Override
    public short getRAMBlock8Bit(long addr) throws Exception {
        return getRAMBlock8Bit(addr, 1)[0];
    }

    @Override
    public int getRAMBlock16Bit(long addr) throws Exception {
        return getRAMBlock16Bit(addr, 1)[0];
    }

    @Override
    public long getRAMBlock32Bit(long addr) throws Exception {
        return getRAMBlock32Bit(addr, 1)[0];
    }

    @Override
    public BigInteger getRAMBlock64Bit(long addr) throws Exception {
        return getRAMBlock64Bit(addr, 1)[0];
    }

    @Override
    public long getRAMBlockPtr(long addr) throws Exception {
        return getRAMBlockPtr(addr, 1)[0];
    }

    @Override
    public void putRAMBlock8Bit(long addr, short[] data) throws Exception {
        writeMemory(false, addr, 1, toBytes(fromShorts8(data), 1));
    }

    @Override
    public void putRAMBlock16Bit(long addr, int[] data) throws Exception {
        writeMemory(false, addr, 2, toBytes(fromInts(data), 2));
    }

    @Override
    public void putRAMBlock32Bit(long addr, long[] data) throws Exception {
        writeMemory(false, addr, 4, toBytes(data, 4));
    }

    /**
     * Values wider than 64 bits lose their upper bits; a negative BigInteger is written as its
     * two's complement low bits, so -1 becomes eight 0xFF bytes.
     */
    @Override
    public void putRAMBlock64Bit(long addr, BigInteger[] data) throws Exception {
        long[] values = new long[data.length];
        for (int i = 0; i < data.length; i++) {
            values[i] = data[i].longValue(); // the low 64 bits
        }
        writeMemory(false, addr, 8, toBytes(values, 8));
    }

    @Override
    public void putRAMBlockPtr(long addr, long[] ptree) throws Exception {
        int width = getPtrWidth();
        writeMemory(false, addr, width, toBytes(ptree, width));
    }

    @Override
    public void putRAMBlock8Bit(long addr, short data) throws Exception {
        putRAMBlock8Bit(addr, new short[] {data});
    }

    @Override
    public void putRAMBlock16Bit(long addr, int data) throws Exception {
        putRAMBlock16Bit(addr, new int[] {data});
    }

    @Override
    public void putRAMBlock32Bit(long addr, long data) throws Exception {
        putRAMBlock32Bit(addr, new long[] {data});
    }

    @Override
    public void putRAMBlock64Bit(long addr, BigInteger data) throws Exception {
        putRAMBlock64Bit(addr, new BigInteger[] {data});
    }

    @Override
    public void putRAMBlockPtr(long addr, long ptr) throws Exception {
        putRAMBlockPtr(addr, new long[] {ptr});
    }

    /**
     * Flash accesses use the flash services and step addresses by the flash data width; the
     * element conversion is the same as for RAM.
     */
    @Override
    public short[] getFLASHBlock8Bit(long addr, int blockSize) throws Exception {
        return toShorts(toLongs(readMemory(true, addr, 1, blockSize), 1));
    }

    @Override
    public int[] getFLASHBlock16Bit(long addr, int blockSize) throws Exception {
        return toInts(toLongs(readMemory(true, addr, 2, blockSize), 2));
    }

    @Override
    public long[] getFLASHBlock32Bit(long addr, int blockSize) throws Exception {
        return toLongs(readMemory(true, addr, 4, blockSize), 4);
    }

    @Override
    public long[] getFLASHBlockPtr(long addr, int blockSize) throws Exception {
        int width = getPtrWidth();
        return toLongs(readMemory(true, addr, width, blockSize), width);
    }

    @Override
    public short getFLASHBlock8Bit(long addr) throws Exception {
        return getFLASHBlock8Bit(addr, 1)[0];
    }

    @Override
    public int getFLASHBlock16Bit(long addr) throws Exception {
        return getFLASHBlock16Bit(addr, 1)[0];
    }

    @Override
    public long getFLASHBlock32Bit(long addr) throws Exception {
        return getFLASHBlock32Bit(addr, 1)[0];
    }

    @Override
    public void putFLASHBlock8Bit(long addr, short[] data) throws Exception {
        writeMemory(true, addr, 1, toBytes(fromShorts8(data), 1));
    }

    @Override
    public void putFLASHBlock16Bit(long addr, int[] data) throws Exception {
        writeMemory(true, addr, 2, toBytes(fromInts(data), 2));
    }

    @Override
    public void putFLASHBlock32Bit(long addr, long[] data) throws Exception {
        writeMemory(true, addr, 4, toBytes(data, 4));
    }

    @Override
    public void putFLASHBlockPtr(long addr, long[] ptree) throws Exception {
        int width = getPtrWidth();
        writeMemory(true, addr, width, toBytes(ptree, width));
    }

    @Override
    public void putFLASHBlock8Bit(long addr, short data) throws Exception {
        putFLASHBlock8Bit(addr, new short[] {data});
    }

    @Override
    public void putFLASHBlock16Bit(long addr, int data) throws Exception {
        putFLASHBlock16Bit(addr, new int[] {data});
    }

    @Override
    public void putFLASHBlock32Bit(long addr, long data) throws Exception {
        putFLASHBlock32Bit(addr, new long[] {data});
    }

    @Override
    public void putFLASHBlockPtr(long addr, long ptr) throws Exception {
        putFLASHBlockPtr(addr, new long[] {ptr});
    }

    /* -block data------------------------------------------------------------------------------ */

    private void putBlockData(long addr, int width, byte[] data) throws Exception {
        // Block data goes in a single frame without splitting, so the data must fit the frame
        // limit that request checks.
        byte[] req = new byte[5 + data.length];
        putLE(req, 0, addr, 4);
        req[4] = (byte) width;
        System.arraycopy(data, 0, req, 5, data.length);
        request(SRV_PUT_BLOCK_DATA, req);
    }

    private byte[] getBlockData(long addr, int width) throws Exception {
        byte[] req = new byte[5];
        putLE(req, 0, addr, 4);
        req[4] = (byte) width;
        byte[] data = request(SRV_GET_BLOCK_DATA, req);
        // The target decides how many elements it returns; only a whole number of elements is
        // accepted.
        if (data.length % width != 0) {
            throw new IOException("Received block length mismatch");
        }
        return data;
    }

    @Override
    public void putBlockData8Bit(long addr, short[] data) throws Exception {
        putBlockData(addr, 1, toBytes(fromShorts8(data), 1));
    }

    @Override
    public void putBlockData16Bit(long addr, int[] data) throws Exception {
        putBlockData(addr, 2, toBytes(fromInts(data), 2));
    }

    @Override
    public void putBlockData32Bit(long addr, long[] data) throws Exception {
        putBlockData(addr, 4, toBytes(data, 4));
    }

    @Override
    public short[] getBlockData8Bit(long addr) throws Exception {
        return toShorts(toLongs(getBlockData(addr, 1), 1));
    }

    @Override
    public int[] getBlockData16Bit(long addr) throws Exception {
        return toInts(toLongs(getBlockData(addr, 2), 2));
    }

    @Override
    public long[] getBlockData32Bit(long addr) throws Exception {
        return toLongs(getBlockData(addr, 4), 4);
    }

    /* -parameters------------------------------------------------------------------------------ */

    private byte[] idRequest(int service, int id, short[] data) throws Exception {
        // The id goes as u16 little endian, followed by the low byte of each data value; for load
        // services only the id is sent.
        byte[] req = new byte[2 + (data == null ? 0 : data.length)];
        putLE(req, 0, id, 2);
        if (data != null) {
            System.arraycopy(fromShorts(data), 0, req, 2, data.length);
        }
        return request(service, req);
    }

    @Override
    public void saveParameter(int id, short[] data) throws Exception {
        idRequest(SRV_SAVE_PARAM, id, data);
    }

    @Override
    public void saveMaskParameter(int id, short[] data) throws Exception {
        idRequest(SRV_SAVE_MASK_PARAM, id, data);
    }

    @Override
    public short[] loadParameter(int id) throws Exception {
        // The answer bytes come back as unsigned values 0..255.
        return toShorts(idRequest(SRV_LOAD_PARAM, id, null));
    }

    @Override
    public short[] loadMaskParameter(int id) throws Exception {
        return toShorts(idRequest(SRV_LOAD_MASK_PARAM, id, null));
    }

    @Override
    public short[] loadInportBlockData(int id) throws Exception {
        return toShorts(idRequest(SRV_LOAD_INPORT, id, null));
    }

    @Override
    public short[] loadOutportBlockData(int id) throws Exception {
        return toShorts(idRequest(SRV_LOAD_OUTPORT, id, null));
    }

    /* -states---------------------------------------------------------------------------------- */

    @Override
    public DspState getDspState() throws Exception {
        byte[] data = request(SRV_GET_STATE, new byte[0]);
        // The state answer must be exactly one byte.
        if (data.length != 1) {
            throw new IOException("Received block length mismatch");
        }
        return DspState.fromValue((short) (data[0] & 0xFF));
    }

    @Override
    public void putDspState(DspState newDspState) throws Exception {
        // Only the low byte of the state value is sent.
        request(SRV_PUT_STATE, new byte[] {(byte) newDspState.getValue()});
    }

    @Override
    public void setModelParamMgmtRequest(MpmRequest mpmRequest) throws Exception {
        request(SRV_MPM_REQUEST, new byte[] {(byte) mpmRequest.getValue()});
    }

    @Override
    public MpmState getModelParamMgmtState() throws Exception {
        byte[] data = request(SRV_MPM_STATE, new byte[0]);
        if (data.length != 1) {
            throw new IOException("Received block length mismatch");
        }
        // The MPM state answer is also a single unsigned byte.
        return MpmState.valueOf(data[0] & 0xFF);
    }

    @Override
    public long getModelIdentifier() throws Exception {
        byte[] data = request(SRV_MODEL_ID, new byte[0]);
        if (data.length != 4) {
            throw new IOException("Received block length mismatch");
        }
        // The identifier is a u32, little endian, returned unsigned.
        return getLE(data, 0, 4);
    }

    /* -online sampling-------------------------------------------------------------------------- */

    @Override
    public synchronized void enableOsmReception() {
        // From now on receivePending and storeOsm keep this node's sampling frames.
        osmEnabled = true;
    }

    @Override
    public synchronized void disableOsmReception() {
        // Rows collected before are dropped together with the switch-off.
        osmEnabled = false;
        osmRows.clear();
    }

    @Override
    public synchronized int[][] getOsmData() throws Exception {
        // Frames waiting on the interface are pulled in first, but only while sampling is on and
        // the link is open; otherwise only rows stored by earlier requests are returned.
        if (osmEnabled && com != null && com.isConnected()) {
            receivePending();
        }
        // Rows come out in arrival order, and the buffer is emptied so each row is returned once.
        int[][] rows = osmRows.toArray(new int[osmRows.size()][]);
        osmRows.clear();
        return rows;
    }

    @Override
    public synchronized void clearOsmData() throws Exception {
        osmRows.clear();
    }

    /* -application download-------------------------------------------------------------------- */

    /**
     * Erases the sectors of the application flash area the image needs, writes the image,
     * reads it back for verification and reboots the target.
     */
    @Override
    public void flashApplication(HexFile hexFile) throws Exception {
        // A local copy keeps one processor description for the whole download.
        ProcessorInfo info = processorInfo;
        if (info == null) {
            throw new IOException("Not connected");
        }
        // The download is refused while the target reports RUN_POWERON.
        if (getDspState() == DspState.RUN_POWERON) {
            throw new Exception("Application download not allowed in state RUN_POWERON");
        }
        // Bytes per flash address unit, at least 1: a 16-bit flash gives 2.
        int unitBytes = Math.max(1, info.getFlashDataWidth() / 8);
        FlashArea area = info.getAppFlashArea();
        long areaStart = info.getAddrFramePrgStart();
        // Without an area the end equals the start, so the range check below rejects every image
        // before the area is used for erasing.
        long areaEnd = areaStart + (area == null ? 0 : area.getSize());

        // image by flash address unit; bytes of a unit missing in the image keep the erased value
        byte erased = (byte) (info.isFlashEraseState() ? 0xFF : 0x00);
        // Block addresses times this width give byte addresses, which are then split into unit
        // number and byte offset.
        int hexWidth = hexFile.getDataWidth();
        TreeMap<Long, byte[]> image = new TreeMap<Long, byte[]>();
        for (HexBlock block : hexFile.getData().getDataBlocks()) {
            // Example: width 2, block address 0x100 and 2-byte units give byte address 0x200, so
            // the first byte goes to unit 0x100 offset 0 and the next to offset 1.
            long byteAddr = block.getAddress() * hexWidth;
            for (Byte b : block.getData()) {
                byte[] unit = image.get(byteAddr / unitBytes);
                if (unit == null) {
                    unit = new byte[unitBytes];
                    Arrays.fill(unit, erased);
                    image.put(byteAddr / unitBytes, unit);
                }
                unit[(int) (byteAddr % unitBytes)] = b;
                byteAddr++;
            }
        }
        // A hex file without data bytes is rejected before anything is erased.
        if (image.isEmpty()) {
            throw new IOException("Application image is empty");
        }
        // Checked in units; the image must lie fully inside [areaStart, areaEnd).
        if (image.firstKey() < areaStart || image.lastKey() >= areaEnd) {
            throw new IOException(String.format(
                "Application image (0x%X..0x%X) lies outside the application flash area (0x%X..0x%X)",
                image.firstKey(), image.lastKey(), areaStart, areaEnd - 1));
        }

        // writes cover whole alignment groups; the gaps get the erased value
        int align = Math.max(1, info.getAlignFlashWrite() / info.getFlashDataWidth());
        // The group size is alignFlashWrite divided by the flash data width, at least 1: 64 over
        // 16 gives 4 units. Units stay in address order for the run building below.
        TreeMap<Long, byte[]> units = new TreeMap<Long, byte[]>();
        for (Long addr : image.keySet()) {
            // Groups are aligned relative to the area start: with start 0x8000, align 4 and unit
            // 0x8006, (6 % 4) = 2 gives group 0x8004, so units 0x8004..0x8007 are all written, the
            // missing ones erased-valued.
            long group = addr - (addr - areaStart) % align;
            for (long a = group; a < group + align; a++) {
                if (!units.containsKey(a)) {
                    byte[] fill = new byte[unitBytes];
                    Arrays.fill(fill, erased);
                    units.put(a, image.containsKey(a) ? image.get(a) : fill);
                }
            }
        }

        // erase
        BigInteger mask = new BigInteger(area.getSectorMask(units.lastKey() + 1 - areaStart), 16);
        // The mask string from the area is hex for the units from the area start up to the last
        // unit written; it is sent least significant byte first, at least one byte. Example: 0x103
        // has 9 bits and goes as 03 01.
        byte[] maskBytes = new byte[Math.max(1, (mask.bitLength() + 7) / 8)];
        for (int i = 0; i < maskBytes.length; i++) {
            maskBytes[i] = mask.shiftRight(8 * i).byteValue();
        }
        logger.info("Erasing flash sectors 0x{}", mask.toString(16));
        // All needed sectors are erased in one request before any write.
        request(SRV_ERASE_FLASH, maskBytes);

        // program and verify in runs of consecutive units
        int maxUnits = (getMaxLength() - 6) / unitBytes / align * align;
        // maxUnits is the write frame capacity (getMaxLength() - 6) / unitBytes rounded down to
        // whole groups: limit 255 with 2-byte units gives 124, already a multiple of 4.
        List<long[]> runs = new ArrayList<long[]>();
        long runStart = -1;
        long next = -1;
        for (Long addr : units.keySet()) {
            // A new run begins at a gap in the unit addresses or when the current run has reached
            // maxUnits; runStart is -1 only before the first unit.
            if (addr != next || next - runStart >= maxUnits) {
                if (runStart >= 0) {
                    runs.add(new long[] {runStart, next - runStart});
                }
                runStart = addr;
            }
            next = addr + 1;
        }
        // The last run is closed after the loop; units is never empty here because the image check
        // passed.
        runs.add(new long[] {runStart, next - runStart});

        // Runs are at most maxUnits long, so each writeMemory call here sends a single frame.
        // Example: units 0x8004..0x8007 and 0x8010..0x8013 form two runs of 4.
        for (long[] run : runs) {
            writeMemory(true, run[0], unitBytes, runBytes(units, run, unitBytes));
        }
        // Verification starts only after every run is written, reading each back with the same
        // unit width and comparing all bytes.
        for (long[] run : runs) {
            byte[] expected = runBytes(units, run, unitBytes);
            byte[] actual = readMemory(true, run[0], unitBytes, (int) run[1]);
            if (!Arrays.equals(expected, actual)) {
                throw new IOException(String.format("Flash verification failed at 0x%X", run[0]));
            }
        }
        logger.info("Application written: {} runs, rebooting target", runs.size());
        // The reboot follows only after every run has verified.
        reboot();
    }

    private static byte[] runBytes(Map<Long, byte[]> units, long[] run, int unitBytes) {
        // Concatenates the run's unit arrays in address order, unitBytes each.
        byte[] data = new byte[(int) run[1] * unitBytes];
        for (int i = 0; i < run[1]; i++) {
            System.arraycopy(units.get(run[0] + i), 0, data, i * unitBytes, unitBytes);
        }
        return data;
    }

    /**
     * Not provided by LNet.
     */
    @Override
    public void flashApplication(HexFile flashAddresses, File[] flashFiles) throws Exception {
        // Downloading separate binary files always throws here.
        throw new UnsupportedOperationException("Download of binary files not supported by LNet");
    }

    /* -XML------------------------------------------------------------------------------------- */

    /**
     * Writes the node as attribute of the protocol element and the hardware interface as its
     * child.
     */
    @Override
    public void obj2xml(XMLStreamWriter writer) throws Exception {
        // The node goes on the protocol element as an attribute, and the interface writes its own
        // element below it.
        writer.writeAttribute(XML_NODE, Integer.toString(node));
        if (com != null) {
            com.obj2xml(writer);
        }
    }

    /**
     * Reads the node (default 1) and the hardware interface; the reader stands on the protocol
     * element.
     */
    @Override
    public void xml2obj(XMLStreamReader reader) throws Exception {
        // Without the attribute the node keeps its current value, 1 after the no-argument
        // constructor.
        String strNode = reader.getAttributeValue(null, XML_NODE);
        if (strNode != null) {
            node = Integer.parseInt(strNode);
        }
        while (reader.hasNext()) {
            int event = reader.next();
            // Events are skipped until the interface element starts; the first end tag met before
            // it ends the search and leaves the interface unchanged.
            if (event == XMLStreamConstants.START_ELEMENT
                    && reader.getLocalName().equals(HwInterface.XML_NAME)) {
                String strClass = reader.getAttributeValue(null, HwInterface.XML_TYPE);
                // The type attribute is a simple class name resolved in HwInterface's own package
                // and built through its no-argument constructor, which then reads its own element.
                com = (HwInterface) Class
                    .forName(HwInterface.class.getPackage().getName() + "." + strClass)
                    .getDeclaredConstructor().newInstance();
                com.xml2obj(reader);
                break;
            } else if (event == XMLStreamConstants.END_ELEMENT) {
                break; // end of the protocol element: no interface stored
            }
        }
    }
}
