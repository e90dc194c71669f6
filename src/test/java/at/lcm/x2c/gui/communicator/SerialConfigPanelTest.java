package at.lcm.x2c.gui.communicator;

import static org.junit.Assert.assertEquals;

import at.lcm.communication.hardware.Serial;

import org.junit.Test;

/**
 * The Setup tab's serial settings show an interface and build the same one back.
 */
public class SerialConfigPanelTest {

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
}
