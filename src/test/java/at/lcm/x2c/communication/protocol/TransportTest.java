/*
 * Runs one connect-and-check sequence over each hardware transport. setUp builds a single version
 * 6 TargetDevice and serves it twice, through a TCP TargetServer and a CanTargetServer, then
 * stores both ports in the StandInPort system properties. tearDown closes any open protocol, stops
 * socat if it was started, closes both servers and clears the properties so that later tests do
 * not inherit them. connectAndCheck is the shared path: it connects, checks version, processor,
 * frame size and model id, sets and reads a DSP state, and verifies that fclose disconnects the
 * interface.
 */
package at.lcm.x2c.communication.protocol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import at.lcm.communication.hardware.CANopen;
import at.lcm.communication.hardware.HwInterface;
import at.lcm.communication.hardware.PCAN;
import at.lcm.communication.hardware.Serial;
import at.lcm.communication.hardware.USB;
import at.lcm.communication.hardware.VCICAN;
import at.lcm.x2c.stub.adapter.StandInPort;
import at.lcm.x2c.stub.target.CanTargetServer;
import at.lcm.x2c.stub.target.TargetDevice;
import at.lcm.x2c.stub.target.TargetServer;

import java.io.File;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import peak.can.basic.TPCANBaudrate;
import peak.can.basic.TPCANHandle;
import peak.can.basic.TPCANMode;

/**
 * Connect and read the device info over each serial, CAN and USB transport, the way the
 * Communicator connects (ProtocolFactory.connect): Serial through a socat pseudo terminal, the
 * others through the stand-in vendor adapters, all to the stand-in target on loopback ports.
 */
public class TransportTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private TargetServer server;
    private CanTargetServer canServer;
    private Protocol protocol;
    private Process socat;

    @Before
    public void setUp() throws Exception {
        TargetDevice device = new TargetDevice(6, 1, TargetServer.findProcessor("TMS320F28335"), 256, 0x1234ABCDL, 1);
        server = new TargetServer(device, 0);
        server.start();
        canServer = new CanTargetServer(device, 0);
        canServer.start();
        // The property a port goes into decides the route: the CAN port leads to the CAN server
        // and the USB port leads to the TCP server.
        System.setProperty(StandInPort.CAN_PROPERTY, Integer.toString(canServer.getPort()));
        System.setProperty(StandInPort.USB_PROPERTY, Integer.toString(server.getPort()));
    }

    @After
    public void tearDown() throws Exception {
        if (protocol != null) {
            protocol.fclose();
        }
        if (socat != null) {
            socat.destroy();
            socat.waitFor();
        }
        canServer.close();
        server.close();
        System.clearProperty(StandInPort.CAN_PROPERTY);
        System.clearProperty(StandInPort.USB_PROPERTY);
    }

    /** Connects as the Communicator does and checks the device info read on the way. */
    private void connectAndCheck(HwInterface com) throws Exception {
        protocol = ProtocolFactory.connect(com, 1, true);
        assertEquals(6, protocol.getVersion());
        assertEquals("TMS320F28335", protocol.getProcessorInfoData().getType());
        // 256 is the frame size the device was built with in setUp, read back over the transport
        // under test.
        assertEquals(256, protocol.getDeviceInfo().getMaxCommSize());
        assertEquals(0x1234ABCDL, protocol.getModelIdentifier());
        protocol.putDspState(DspState.IDLE);
        assertEquals(DspState.IDLE, protocol.getDspState());
        // protocol is cleared only after a successful close, so tearDown skips a second close. If
        // a check fails first, the field stays set and tearDown closes the connection.
        protocol.fclose();
        assertFalse(com.isConnected());
        protocol = null;
    }

    @Test
    public void serialThroughPseudoTerminal() throws Exception {
        File tty = new File(tmp.getRoot(), "ttyTarget");
        // socat creates a raw pseudo terminal without echo, links it at tty and forwards it to the
        // target's TCP port.
        socat = new ProcessBuilder("socat", "PTY,link=" + tty + ",raw,echo=0",
            "TCP:127.0.0.1:" + server.getPort()).redirectErrorStream(true).start();
        // socat creates the link asynchronously, so the test polls for up to 100 × 50 ms = 5 s. If
        // the link never appears, opening the Serial port is what fails.
        for (int i = 0; i < 100 && !tty.exists(); i++) {
            Thread.sleep(50);
        }
        connectAndCheck(new Serial(115200, Serial.Databits.BITS_8, Serial.Parity.NONE, Serial.Stopbits.STOPBITS_1,
            tty.getPath()));
    }

    /** PCAN and CANopen as the Setup panels build them, with the stand-in driver library. */
    @Test
    public void pcan() throws Exception {
        connectAndCheck(new PCAN(TPCANHandle.PCAN_USBBUS1, TPCANBaudrate.PCAN_BAUD_125K, TPCANMode.PCAN_MODE_STANDARD,
            0x7F1, 0x7F0));
    }

    @Test
    public void vciCan() throws Exception {
        // Uses the first identifier that VCICAN reports, so at least one device must be listed.
        connectAndCheck(new VCICAN(VCICAN.getDeviceIdentifiers()[0]));
    }

    @Test
    public void usbFtdi() throws Exception {
        connectAndCheck(new USB(750000, USB.Databits.BITS_8, USB.Parity.NONE, USB.Stopbits.STOP_BITS_1, 0));
    }

    @Test
    public void canopenOverPcan() throws Exception {
        // CANopen wraps a PCAN built from only a handle and a baud rate, and the other numbers are
        // passed to CANopen unchanged.
        connectAndCheck(new CANopen(new PCAN(TPCANHandle.PCAN_USBBUS1, TPCANBaudrate.PCAN_BAUD_125K), 1, 0x2000, 1, 2, 1));
    }
}
