/*
 * Drives the LNet protocol end to end against a TargetServer on a free loopback port, opening
 * connections through ProtocolFactory.connect. Every test builds its target with target(), which
 * starts the server and records it. Most tests also open a connection with connect(), which stores
 * the resulting Protocol. tearDown closes that protocol first and then every recorded server, so a
 * failed test still releases its sockets. The tests cover version selection, device and processor
 * info, DSP states, RAM and flash access, block and mask parameters, model parameter management,
 * the scope, XML settings, target error codes, checksum faults and timeouts.
 */
package at.lcm.x2c.communication.protocol;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import at.lcm.communication.hardware.TCPIP;
import at.lcm.x2c.communication.dsp.GenericType;
import at.lcm.x2c.communication.dsp.InvalidDeviceException;
import at.lcm.x2c.communication.dsp.ProcessorInfo;
import at.lcm.x2c.stub.target.TargetDevice;
import at.lcm.x2c.stub.target.TargetServer;
import at.lcm.x2c.core.structure.Model;
import at.lcm.x2c.scope.AddressSource;
import at.lcm.x2c.scope.ChannelConfig;
import at.lcm.x2c.scope.Scope;
import at.lcm.x2c.utils.ControllerDataType;
import at.lcm.x2c.utils.IntelHexFile;
import at.lcm.x2c.utils.IntelHexRecord;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.List;

import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.XMLStreamWriter;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * LNet against the stand-in target on a free loopback port, connected the way the Communicator
 * connects (ProtocolFactory.connect, newest version first).
 */
public class LNetTest {

    /**
     * This is the parameter id the target gives its scope. offlineScopeCycle expects a new Model
     * to assign the same id, so that the Scope and the target agree on it.
     */
    private static final int SCOPE_ID = 1;

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private final List<TargetServer> servers = new ArrayList<TargetServer>();
    private Protocol protocol;

    @After
    public void tearDown() throws Exception {
        if (protocol != null) {
            protocol.fclose();
        }
        for (TargetServer server : servers) {
            server.close();
        }
    }

    /**
     * version selects the protocol generation the target speaks. A version 6 target advertises a
     * 256 byte maximum frame and any other version advertises 255, which the tests read back with
     * getMaxCommSize. Port 0 lets the server pick a free port, which is read later with getPort.
     */
    private TargetServer target(int version, ProcessorInfo cpu) throws IOException {
        TargetServer server = new TargetServer(
            new TargetDevice(version, 1, cpu, version == 6 ? 256 : 255, 0x1234ABCDL, SCOPE_ID), 0);
        server.start();
        servers.add(server);
        return server;
    }

    /**
     * The 500 ms timeout keeps failing exchanges short. The result is kept in the protocol field
     * so tearDown closes it even when an assertion fails.
     */
    private Protocol connect(int version) throws Exception {
        TargetServer server = target(version, TargetServer.findProcessor("TMS320F28335"));
        TCPIP com = new TCPIP("127.0.0.1", server.getPort());
        com.setTimeOut(500);
        protocol = ProtocolFactory.connect(com, 1, true);
        return protocol;
    }

    @Test
    public void connectV6ReadsDeviceInfoAndClose() throws Exception {
        Protocol p = connect(6);
        assertEquals(6, p.getVersion());
        DeviceInfo info = p.getDeviceInfoData();
        assertEquals(6, info.getBootloaderVersion());
        assertEquals(256, info.getMaxCommSize());
        assertNotNull(info.getBootloaderCalendar());
        assertEquals("TMS320F28335", p.getProcessorInfoData().getType());
        assertEquals(0x1234ABCDL, p.getModelIdentifier());
        // After fclose the cached processor info is cleared and reads as null. tearDown later
        // calls fclose a second time on the same object.
        p.fclose();
        assertNull(p.getProcessorInfoData());
    }

    @Test
    public void connectFallsBackToV5() throws Exception {
        // A version 5 target leads connect to a version 5 protocol, whose frames are capped at 255
        // bytes.
        Protocol p = connect(5);
        assertEquals(5, p.getVersion());
        assertEquals(255, p.getDeviceInfoData().getMaxCommSize());
        try {
            p.getModelIdentifier();
            fail("V5 target has no model id");
        } catch (LNetException e) {
            // The message ends with the error code the target returned, and a version 5 target
            // answers the model id request with code 1.
            assertTrue(e.getMessage(), e.getMessage().endsWith(", error 1)"));
        }
    }

    @Test(expected = InvalidDeviceException.class)
    public void unknownProcessorIsRefused() throws Exception {
        // Id 0x7777 is not in the processor catalogue, so connect rejects the processor named in
        // the device info with InvalidDeviceException.
        TargetServer server = target(6, new GenericType(0x7777, (short) 32, (short) 8, (short) 0, (short) 1,
            (short) 2, (short) 3, (short) 2, (short) 4, true));
        ProtocolFactory.connect(new TCPIP("127.0.0.1", server.getPort()), 1, true);
    }

    @Test
    public void dspStateIsSetAndRead() throws Exception {
        Protocol p = connect(6);
        // A fresh target starts in RUN_POWEROFF. The last check reads the state through the full
        // device info instead of getDspState.
        assertEquals(DspState.RUN_POWEROFF, p.getDspState());
        p.putDspState(DspState.IDLE);
        assertEquals(DspState.IDLE, p.getDspState());
        p.putDspState(DspState.RUN_POWERON);
        assertEquals(DspState.RUN_POWERON, p.getDeviceInfo().getDspState());
    }

    @Test
    public void ramInAllWidthsAndLongBlocks() throws Exception {
        Protocol p = connect(6);
        // 300 words = 600 bytes: more than one 256 byte frame each way
        int[] words = new int[300];
        for (int i = 0; i < words.length; i++) {
            // Multiplying by 263 and masking to 16 bits gives words that vary across the whole
            // range; for example, i = 250 gives 65750 & 0xFFFF = 214. A frame that is lost,
            // repeated or shifted therefore shows up as a mismatch.
            words[i] = (i * 263) & 0xFFFF;
        }
        p.putRAMBlock16Bit(0xC000, words);
        assertArrayEquals(words, p.getRAMBlock16Bit(0xC000, words.length));

        // the F28335 counts addresses in 16 bit words, low word first
        p.putRAMBlock32Bit(0xD000, 0x12345678L);
        // 0x12345678 ends up as 0x5678 at 0xD000 and as 0x1234 at 0xD001.
        assertArrayEquals(new int[] {0x5678, 0x1234}, p.getRAMBlock16Bit(0xD000, 2));
        // The 64 bit value fills the four words 0xD002 to 0xD005, so a 32 bit read at 0xD002
        // returns the low half, 0x76543210.
        p.putRAMBlock64Bit(0xD002, new BigInteger("FEDCBA9876543210", 16));
        assertEquals(0x76543210L, p.getRAMBlock32Bit(0xD002));
        assertEquals(new BigInteger("FEDCBA9876543210", 16), p.getRAMBlock64Bit(0xD002));
        // 0xD006 lies just past the 64 bit value, so this byte write must not disturb it; the last
        // 16 bit read, which still gives 0x3210 at 0xD002, confirms that.
        p.putRAMBlock8Bit(0xD006, (short) 0xAB);
        assertEquals(0xAB, p.getRAMBlock8Bit(0xD006));
        assertEquals(0x3210, p.getRAMBlock16Bit(0xD002));
    }

    @Test
    public void blockParametersAreSavedAndLoaded() throws Exception {
        Protocol p = connect(6);
        // The values are shorts holding byte values from 0 to 0xFF, including 0x80 and 0xFF, so
        // sign handling of the bytes is exercised.
        short[] data = {1, 2, 0xFF, 0x80};
        p.saveParameter(7, data);
        assertArrayEquals(data, p.loadParameter(7));
        p.saveMaskParameter(7, new short[] {9});
        assertArrayEquals(new short[] {9}, p.loadMaskParameter(7));
    }

    @Test
    public void flashIntelHexAndReboot() throws Exception {
        Protocol p = connect(6);
        File hex = tmp.newFile("app.hex");
        try (FileWriter writer = new FileWriter(hex)) {
            // The extended linear address record sets the upper 16 address bits to 0x0030, so the
            // data records below land at 0x300000 and 0x300100.
            writer.write(IntelHexRecord.createELARecord(0x0030).getString());
            writer.write(IntelHexRecord.createDataRecord(0x0000, new short[] {0x11, 0x22, 0x33, 0x44}).getString());
            writer.write(IntelHexRecord.createDataRecord(0x0100, new short[] {0x55, 0x66}).getString());
            writer.write(IntelHexRecord.createEOFRecord().getString());
        }
        // getFlashDataWidth is in bits, and dividing by 8 gives the number of bytes per flash
        // address that IntelHexFile uses to group the record bytes.
        IntelHexFile hexFile = new IntelHexFile(p.getProcessorInfoData().getFlashDataWidth() / 8);
        hexFile.load(hex);

        p.flashApplication(hexFile);

        // Right after flashing, the target reports BOOTLOADER. It returns to RUN_POWEROFF on its
        // own, and the loop below polls every 50 ms for up to three seconds for that change.
        assertEquals(DspState.BOOTLOADER, p.getDspState());
        // Bytes pair low byte first into words, so 0x11 and 0x22 become 0x2211. The third address
        // was never written and reads 0xFFFF.
        assertArrayEquals(new int[] {0x2211, 0x4433, 0xFFFF}, p.getFLASHBlock16Bit(0x300000, 3));
        assertEquals(0x6655, p.getFLASHBlock16Bit(0x300100));
        long end = System.currentTimeMillis() + 3000;
        while (p.getDspState() != DspState.RUN_POWEROFF && System.currentTimeMillis() < end) {
            Thread.sleep(50);
        }
        assertEquals(DspState.RUN_POWEROFF, p.getDspState());
    }

    @Test
    public void modelParameterManagement() throws Exception {
        Protocol p = connect(6);
        p.saveParameter(3, new short[] {10});
        // WRITE is requested after storing 10, and READ is requested after overwriting the
        // parameter with 20. Reading 10 back therefore shows that READ restored the value kept by
        // WRITE.
        p.setModelParamMgmtRequest(MpmRequest.WRITE);
        assertEquals(MpmState.OK, awaitMpm(p));
        p.saveParameter(3, new short[] {20});
        p.setModelParamMgmtRequest(MpmRequest.READ);
        assertEquals(MpmState.OK, awaitMpm(p));
        assertArrayEquals(new short[] {10}, p.loadParameter(3));
    }

    /**
     * Polls every 20 ms while the state is BUSY and returns the first other state. It has no time
     * limit of its own, so a target stuck in BUSY would hang the test.
     */
    private static MpmState awaitMpm(Protocol p) throws Exception {
        MpmState state;
        while ((state = p.getModelParamMgmtState()) == MpmState.BUSY) {
            Thread.sleep(20);
        }
        return state;
    }

    @Test
    public void offlineScopeCycle() throws Exception {
        Protocol p = connect(6);
        // Word 0x9000 feeds the INT16 channel. Words 0x9001 and 0x9002 form the INT32 channel, low
        // word first, which gives 0x33332222.
        p.putRAMBlock16Bit(0x9000, new int[] {0x1000, 0x2222, 0x3333});
        Model model = new Model();
        // updateParameterIdentifiers assigns the model's parameter ids, after which the scope's id
        // must equal the SCOPE_ID the target was built with.
        model.updateParameterIdentifiers();
        assertEquals(SCOPE_ID, model.getScopeParameterId());
        Scope scope = new Scope(p, model);
        scope.addChannelConfig(channel(0x9000, ControllerDataType.INT16));
        scope.addChannelConfig(channel(0x9001, ControllerDataType.INT32));

        // The loop waits up to five seconds for isFinished, and only then does updateSamplingData
        // fetch the recorded buffer from the target.
        scope.startSampling(true);
        long end = System.currentTimeMillis() + 5000;
        while (!scope.isFinished() && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        scope.updateSamplingData();

        // 1024 buffer words hold 341 datasets of 1 + 2 words
        double[][] vectors = scope.getVectors();
        // Channel data start at index 1, so vectors[1] holds the INT16 channel and vectors[2]
        // holds the INT32 channel.
        assertEquals(341, vectors[1].length);
        // INT16 samples are divided by 2^15, so 0x1000 reads as 4096 / 32768 = 0.125. The last
        // sample equals the first because the memory never changes while sampling.
        assertEquals(0x1000 / 32768.0, vectors[1][340], 0);
        // INT32 samples are divided by 2^31, so 0x33332222 reads as about 0.4.
        assertEquals(0x33332222 / 2147483648.0, vectors[2][0], 0);
    }

    /**
     * Builds a channel that reads one address with the given type, names it c plus the decimal
     * address, and enables it.
     */
    private static ChannelConfig channel(long addr, ControllerDataType type) {
        ChannelConfig config = new ChannelConfig("c" + addr, new AddressSource(BigInteger.valueOf(addr), type), 1, 0);
        config.setEnable(true);
        return config;
    }

    @Test
    public void settingsXmlRoundTrip() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The settings are written as a complete document. reader.next() moves from the document
        // start to the root element, and Protocol.readXml has to rebuild both the subclass and its
        // hardware interface from that element.
        XMLStreamWriter writer = XMLOutputFactory.newInstance().createXMLStreamWriter(out, "utf-8");
        writer.writeStartDocument("utf-8", "1.0");
        // No connection is opened here; only node 3 and the TCP/IP host and port are written.
        new LNetV6(new TCPIP("localhost", 12666), 3).writeXml(writer);
        writer.writeEndDocument();
        writer.close();

        XMLStreamReader reader = XMLInputFactory.newInstance().createXMLStreamReader(
            new ByteArrayInputStream(out.toByteArray()), "utf-8");
        reader.next();
        Protocol read = Protocol.readXml(reader);
        assertTrue(read instanceof LNetV6);
        assertEquals(3, ((ILNet) read).getNode());
        TCPIP com = (TCPIP) read.getHwInterface();
        assertEquals("localhost", com.getRemoteHost());
        assertEquals(12666, com.getRemotePort());
    }

    /* -error paths----------------------------------------------------------------------------- */

    @Test
    public void targetErrorIsLNetException() throws Exception {
        Protocol p = connect(6);
        try {
            p.loadParameter(99);
            fail("unknown parameter id");
        } catch (LNetException e) {
            // Target errors surface as LNetException with the code at the end of the message: 3
            // for an unknown parameter id and 5 for a state the host may not set.
            assertTrue(e.getMessage(), e.getMessage().endsWith(", error 3)"));
        }
        try {
            p.putDspState(DspState.BOOTLOADER);
            fail("bootloader state cannot be set");
        } catch (LNetException e) {
            assertTrue(e.getMessage(), e.getMessage().endsWith(", error 5)"));
        }
    }

    @Test
    public void badChecksumIsReported() throws Exception {
        // A hand-written server accepts one connection, consumes the 6 byte version 6 device info
        // request and answers with a single frame whose checksum is wrong.
        try (ServerSocket fake = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            Thread thread = new Thread(() -> {
                try (Socket s = fake.accept()) {
                    InputStream in = s.getInputStream();
                    in.read(new byte[6]); // V6 device info request
                    int[] frame = {LNet.SYN, 1, 2, 0, LNet.SRV_DEVICE_INFO, 0, 0};
                    // The CRC is computed over the frame after the SYN byte and stored in the last
                    // byte. XOR with 0x01 flips its lowest bit, so the frame is off by exactly one
                    // bit.
                    frame[6] = LNet.crc8(frame, 1, 5) ^ 0x01;
                    for (int b : frame) {
                        s.getOutputStream().write(b);
                    }
                    // Blocking on one more byte keeps the socket open, so the client sees the bad
                    // frame instead of a closed connection.
                    in.read();
                } catch (IOException e) {
                    // test ended
                }
            });
            thread.start();
            try {
                // fopen performs the device info exchange itself, and the failure must be an
                // IOException with exactly this message.
                new LNetV6(new TCPIP("127.0.0.1", fake.getLocalPort()), 1).fopen();
                fail("bad checksum accepted");
            } catch (IOException e) {
                assertEquals("Data CRC error", e.getMessage());
            }
        }
    }

    @Test(expected = SocketTimeoutException.class)
    public void timeoutWhenNodeDoesNotAnswer() throws Exception {
        TargetServer server = target(6, TargetServer.findProcessor("TMS320F28335"));
        TCPIP com = new TCPIP("127.0.0.1", server.getPort());
        com.setTimeOut(200);
        // This target answers node 1 in the other tests, but here nothing answers node 2, so the
        // 200 ms timeout ends the connect attempt.
        ProtocolFactory.connect(com, 2, true);
    }
}
