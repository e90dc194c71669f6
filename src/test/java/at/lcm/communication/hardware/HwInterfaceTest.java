/*
 * Tests the hardware interface classes against two target servers started for each test. A TCP
 * server and a CAN server share one device that answers as node 1, and their ports reach the
 * interface classes through StandInPort system properties. Tests open an interface or an LNetV6
 * protocol, keep it in com so tearDown can close it, and check the exact messages of timeouts and
 * open errors. Settings are checked by writing an LNetV6 protocol to XML and reading a new
 * interface back from it.
 */
package at.lcm.communication.hardware;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import at.lcm.x2c.communication.protocol.LNetV6;
import at.lcm.x2c.communication.protocol.Protocol;
import at.lcm.x2c.stub.adapter.StandInPort;
import at.lcm.x2c.stub.target.CanTargetServer;
import at.lcm.x2c.stub.target.TargetDevice;
import at.lcm.x2c.stub.target.TargetServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;

import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.XMLStreamWriter;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import peak.can.basic.TPCANBaudrate;
import peak.can.basic.TPCANHandle;
import peak.can.basic.TPCANMode;

/**
 * Interface listing, settings XML, and the timeouts and errors of the serial, CAN and USB
 * interfaces against the stand-in target (node 1) behind the stand-in adapters.
 */
public class HwInterfaceTest {

    /**
     * A new folder for each test holds the pseudo-terminal link made in timeoutsWithoutAnswer, and
     * JUnit deletes it afterwards.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private TargetServer server;
    private CanTargetServer canServer;
    /**
     * com is the interface a test opened, so tearDown can close it even after a failed assertion.
     * socat is the pseudo-terminal bridge process, if one was started.
     */
    private HwInterface com;
    private Process socat;

    @Before
    public void setUp() throws Exception {
        // One device object backs both servers, so TCP and CAN requests reach the same target.
        TargetDevice device = new TargetDevice(6, 1, TargetServer.findProcessor("TMS320F28335"), 256, 0, 1);
        server = new TargetServer(device, 0);
        server.start();
        canServer = new CanTargetServer(device, 0);
        canServer.start();
        // The interfaces find the servers through these properties: the CAN classes use the CAN
        // server's port, and USB uses the TCP server's port.
        System.setProperty(StandInPort.CAN_PROPERTY, Integer.toString(canServer.getPort()));
        System.setProperty(StandInPort.USB_PROPERTY, Integer.toString(server.getPort()));
    }

    @After
    public void tearDown() throws Exception {
        // Only a connected interface is closed; tests that never assign com leave it null.
        if (com != null && com.isConnected()) {
            com.fclose();
        }
        // destroy followed by waitFor makes sure the bridge process has ended before the next test
        // begins.
        if (socat != null) {
            socat.destroy();
            socat.waitFor();
        }
        canServer.close();
        server.close();
        // Clearing the properties keeps a later test class from picking up ports of servers that
        // are already closed.
        System.clearProperty(StandInPort.CAN_PROPERTY);
        System.clearProperty(StandInPort.USB_PROPERTY);
    }

    /** Opens LNet V6 for a node and expects the device info request to fail. */
    private IOException failingOpen(HwInterface hw, int node) throws Exception {
        // Set before the open so tearDown can close the interface when fopen fails partway
        // through.
        com = hw;
        try {
            // For a node that nobody answers, fopen throws IOException, and the exception is
            // returned so the caller can check its message or cause.
            new LNetV6(hw, node).fopen();
        } catch (IOException e) {
            return e;
        }
        // Reaching this line means the open succeeded, which fails the test.
        throw new AssertionError("no answer expected");
    }

    @Test
    public void listsPortsAndDevices() throws Exception {
        // The expected results match the test setup: one USB device and one CAN device named
        // HW000000.
        assertNotNull(Serial.getPortNames());
        assertEquals(1, USB.getConnectedDevices());
        assertArrayEquals(new String[] {"HW000000"}, VCICAN.getDeviceIdentifiers());
    }

    /* -settings XML (as the Communicator's settings file holds them)---------------------------- */

    private static Protocol xmlRoundTrip(HwInterface hw) throws Exception {
        // Writes the protocol for node 2 into an in-memory UTF-8 document and parses it again, so
        // the interface that comes back is a new object built only from the XML.
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        XMLStreamWriter writer = XMLOutputFactory.newInstance().createXMLStreamWriter(out, "utf-8");
        writer.writeStartDocument("utf-8", "1.0");
        new LNetV6(hw, 2).writeXml(writer);
        writer.writeEndDocument();
        writer.close();
        XMLStreamReader reader = XMLInputFactory.newInstance().createXMLStreamReader(
            new ByteArrayInputStream(out.toByteArray()), "utf-8");
        // Moves the reader from START_DOCUMENT to the root element that writeXml wrote; readXml
        // receives the reader at that position.
        reader.next();
        return Protocol.readXml(reader);
    }

    @Test
    public void settingsXmlRoundTrip() throws Exception {
        // Each block builds an interface with non-default values, round-trips it and checks the
        // fields the XML must keep. The cast also checks that the same interface class comes back.
        Serial serial = (Serial) xmlRoundTrip(new Serial(57600, Serial.Databits.BITS_7, Serial.Parity.EVEN,
            Serial.Stopbits.STOPBITS_2, "/dev/ttyUSB1", Serial.FlowControl.RTSCTS)).getHwInterface();
        assertEquals(57600, serial.getBaudRate());
        assertEquals(Serial.Parity.EVEN, serial.getParity());
        assertEquals(Serial.Stopbits.STOPBITS_2, serial.getStopbits());
        assertEquals("/dev/ttyUSB1", serial.getPortName());

        USB usb = (USB) xmlRoundTrip(new USB(115200, USB.Databits.BITS_7, USB.Parity.ODD, USB.Stopbits.STOP_BITS_2, 3))
            .getHwInterface();
        assertEquals(115200, usb.getBaudRate());
        assertEquals(USB.Parity.ODD, usb.getParityMode());
        assertEquals(3, usb.getPort());

        VCICAN vci = (VCICAN) xmlRoundTrip(new VCICAN("HW123456", VCICAN.Baudrate.BAUDRATE_500K, (short) 0, 0x181, 0x201))
            .getHwInterface();
        assertEquals("HW123456", vci.getHardwareId());
        assertEquals(VCICAN.Baudrate.BAUDRATE_500K, vci.getBaudrate());
        assertEquals(0x181, vci.getRxId());
        assertEquals(0x201, vci.getTxId());

        PCAN pcan = (PCAN) xmlRoundTrip(new PCAN(TPCANHandle.PCAN_USBBUS1, TPCANBaudrate.PCAN_BAUD_250K,
            TPCANMode.PCAN_MODE_STANDARD, 0x123, 0x321)).getHwInterface();
        assertEquals(TPCANBaudrate.PCAN_BAUD_250K, pcan.getBaudrate());
        assertEquals(0x123, pcan.getRxId());
        assertEquals(0x321, pcan.getTxId());

        // The arguments are node ID 5, SDO index 0x2100, download subindex 3, upload subindex 4
        // and TX PDO 2. The PCAN baud rate check shows that the nested PCAN settings survive
        // inside the CANopen entry.
        CANopen canopen = (CANopen) xmlRoundTrip(new CANopen(new PCAN(TPCANHandle.PCAN_USBBUS1,
            TPCANBaudrate.PCAN_BAUD_500K), 5, 0x2100, 3, 4, 2)).getHwInterface();
        assertEquals(5, canopen.getNodeId());
        assertEquals(0x2100, canopen.getSdoIndex());
        assertEquals(4, canopen.getSdoSubIndexUpload());
        assertEquals(2, canopen.getTxPdoNo());
        assertEquals(TPCANBaudrate.PCAN_BAUD_500K, canopen.getPCAN().getBaudrate());
    }

    /* -errors and timeouts--------------------------------------------------------------------- */

    @Test
    public void timeoutsWithoutAnswer() throws Exception {
        // the target answers node 1 only
        PCAN pcan = new PCAN();
        // Each interface gets timeout 200 and then opens node 2, which no device answers, so every
        // open ends in that interface's own timeout error.
        pcan.setTimeOut(200);
        assertEquals("Timeout", failingOpen(pcan, 2).getMessage());

        VCICAN vci = new VCICAN();
        vci.setTimeOut(200);
        // VCICAN puts the timeout text on the cause of the IOException, not on the exception
        // itself.
        assertEquals("Timeout", failingOpen(vci, 2).getCause().getMessage());

        USB usb = new USB();
        usb.setTimeOut(200);
        // USB reports TimeOut, spelled differently from the other interfaces.
        assertEquals("TimeOut", failingOpen(usb, 2).getMessage());

        File tty = new File(tmp.getRoot(), "ttyTarget");
        // socat creates a raw pseudo-terminal, linked as ttyTarget in the temporary folder, and
        // forwards its bytes to the TCP target server, so Serial reaches the target through an
        // ordinary device path.
        socat = new ProcessBuilder("socat", "PTY,link=" + tty + ",raw,echo=0",
            "TCP:127.0.0.1:" + server.getPort()).redirectErrorStream(true).start();
        // Polls up to 100 times at 50 ms, about 5 s in all, for socat to create the link; the test
        // then continues whether or not the link exists.
        for (int i = 0; i < 100 && !tty.exists(); i++) {
            Thread.sleep(50);
        }
        Serial serial = new Serial(115200, Serial.Databits.BITS_8, Serial.Parity.NONE, Serial.Stopbits.STOPBITS_1,
            tty.getPath());
        serial.setTimeOut(200);
        assertEquals("Timeout", failingOpen(serial, 2).getMessage());
    }

    @Test
    public void canopenWithUnknownSdoEntryTimesOut() throws Exception {
        // the target's SDO server aborts transfers to other entries than 0x2000
        assertEquals("SDO Write Timeout", failingOpen(new CANopen(new PCAN(), 1, 0x2001, 1, 2, 1), 1).getMessage());
    }

    @Test
    public void canopenWritesTwiceInARow() throws Exception {
        // Kept in com so tearDown closes the open connection.
        CANopen canopen = new CANopen(new PCAN(), 1, 0x2000, 1, 2, 1);
        com = canopen;
        canopen.fopen();
        // a finished write leaves the SDO client ready for the next one
        canopen.writeSDO(0x2000, 1, new byte[] {0x02});
        canopen.writeSDO(0x2000, 1, new byte[] {0x01});
    }

    @Test
    public void pcanOpenOfChannelInUseFails() throws Exception {
        // Both default PCAN objects use the same channel, PCAN_USBBUS1 according to the failure
        // text below.
        PCAN first = new PCAN();
        com = first;
        first.fopen();
        PCAN second = new PCAN();
        try {
            second.fopen();
            fail("PCAN_USBBUS1 is in use");
        } catch (IOException e) {
            // The failed open leaves the second object disconnected, and the first stays
            // connected.
            assertFalse(second.isConnected());
        }
        assertTrue(first.isConnected());
    }

    @Test
    public void openErrors() throws Exception {
        try {
            // VCICAN opens by hardware identifier; HW123456 differs from the attached HW000000.
            new VCICAN("HW123456").fopen();
            fail("only HW000000 is attached");
        } catch (IOException e) {
            assertEquals("Device 'HW123456' not found", e.getMessage());
        }
        try {
            new Serial(115200, Serial.Databits.BITS_8, Serial.Parity.NONE, Serial.Stopbits.STOPBITS_1,
                "ttyNone").fopen();
            fail("no such port");
        } catch (IOException e) {
            // Only the end of the message is compared, and the full message is the assertion text
            // if the check fails.
            assertTrue(e.getMessage(), e.getMessage().endsWith("does not exist on this system"));
        }
    }
}
