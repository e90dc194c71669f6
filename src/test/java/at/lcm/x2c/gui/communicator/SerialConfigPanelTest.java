package at.lcm.x2c.gui.communicator;

import static org.junit.Assert.assertEquals;

import at.lcm.communication.hardware.Serial;
import at.lcm.communication.hardware.USB;

import javax.swing.SwingUtilities;

import org.junit.Test;

/**
 * The Setup tab's serial settings show an interface and build the same one back.
 */
public class SerialConfigPanelTest {

	/**
	 * Non-default values in every field, so a field that falls back to a default fails the round
	 * trip.
	 */
	@Test
	public void roundTrip() throws Exception {
		Serial in = new Serial(57600, Serial.Databits.BITS_7, Serial.Parity.EVEN, Serial.Stopbits.STOPBITS_2,
				"/dev/pts/7");
		SerialConfigPanel panel = new SerialConfigPanel();
		panel.update(in);
		Serial out = (Serial) panel.getHwInterface();
		assertEquals(57600, out.getBaudRate());
		assertEquals(Serial.Databits.BITS_7, out.getDatabits());
		assertEquals(Serial.Parity.EVEN, out.getParity());
		assertEquals(Serial.Stopbits.STOPBITS_2, out.getStopbits());
		assertEquals("/dev/pts/7", out.getPortName());
	}

	@Test
	public void usbFtdiPortsListedOnCreation() throws Exception {
		// on the event thread, as in the Communicator: the port list must be filled when the
		// constructor returns, before the stored interface is shown
		final USB[] out = new USB[1];
		// invokeAndWait builds the panel on the event thread and blocks until it is done. The
		// checked exception of update is wrapped because a Runnable cannot throw it.
		SwingUtilities.invokeAndWait(() -> {
			UsbFtdiConfigPanel panel = new UsbFtdiConfigPanel();
			try {
				panel.update(new USB(115200, USB.Databits.BITS_8, USB.Parity.NONE, USB.Stopbits.STOP_BITS_1, 0));
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
			out[0] = (USB) panel.getHwInterface();
		});
		// The stored port 0 must survive being shown.
		assertEquals(0, out[0].getPort());
		assertEquals(115200, out[0].getBaudRate());
	}
}
