/*
 * Covers three areas. First, a saveXML/loadXML round trip of channels of each source kind, a math
 * channel, the trigger and the sampling flags. Second, the bytes TriggerConfig sends as trigger
 * level for several data types. Third, the texts and reasons SamplingError derives from
 * exceptions.
 */
package at.lcm.x2c.scope;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import at.lcm.x2c.communication.protocol.LNetException;
import at.lcm.x2c.core.structure.Block;
import at.lcm.x2c.core.structure.BlockManager;
import at.lcm.x2c.core.structure.ControlBlock;
import at.lcm.x2c.core.structure.IoBlock;
import at.lcm.x2c.core.structure.Model;
import at.lcm.x2c.utils.ControllerDataType;

import java.awt.Color;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.net.SocketTimeoutException;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamReader;

import org.junit.Test;

/** Scope settings (.xscf part) round trip, trigger level encoding and sampling error texts. */
public class ScopeSettingsTest {

	@Test
	public void settingsRoundTrip() throws Exception {
		Model model = new Model("Demo", 1e-4);
		Block inport = BlockManager.getInstance().getInport();
		inport.setMaskName("u");
		Block gain = BlockManager.getInstance().getControlBlock("General", "Gain");
		gain.setMaskName("K");
		model.addBlock(Collections.<String>emptyList(), inport);
		model.addBlock(Collections.<String>emptyList(), gain);
		// Assigns the parameter IDs that the block-port and inport addresses asserted below are
		// built from.
		model.updateParameterIdentifiers();
		Scope scope = Scope.forTesting(model);
		ChannelConfig c1 = new ChannelConfig("C1", new AddressSource(BigInteger.valueOf(0x8a40), ControllerDataType.FLOAT32), 2.5, -1.0);
		c1.setEnable(true);
		c1.setColor(Color.RED);
		c1.setLabel("Speed");
		c1.setUnit("rpm");
		c1.setIntegerMode(true);
		c1.setVisible(false);
		scope.addTestChannel(c1);
		// C2 stays disabled, yet getChannelSize still counts it among the four.
		scope.addTestChannel(new ChannelConfig("C2", new AddressSource(BigInteger.ONE, ControllerDataType.UINT8), 1, 0));
		// C3 and C4 are added through addChannelConfig with block sources instead of fixed
		// addresses.
		scope.addChannelConfig(new ChannelConfig("C3", new BlockPortSource((ControlBlock) gain, "Out"), 1, 0));
		scope.addChannelConfig(new ChannelConfig("C4", new IoBlockSource((IoBlock) inport), 1, 0));
		MathChannelConfig m1 = new MathChannelConfig("M1");
		m1.setFunction(MathChannelConfig.Function.SUBTRACT);
		m1.setSourceA(1);
		m1.setSourceB(0);
		m1.setEnable(true);
		scope.addTestMathChannel(m1);
		TriggerConfig trg = new TriggerConfig();
		trg.setSource(new AddressSource(BigInteger.valueOf(0x100), ControllerDataType.INT32));
		trg.setMode(TriggerConfig.Mode.NORMAL);
		trg.setEdgeType(TriggerConfig.EdgeType.FALLING);
		// true marks -300 as a native level, sent as it is instead of normalized.
		trg.setLevel(-300, true);
		trg.setDelay(-0.25);
		scope.setTriggerConfig(trg);
		scope.setSampleTimePrescaler(4);
		scope.setSingleShotEnabled(false);

		ByteArrayOutputStream out = new ByteArrayOutputStream();
		scope.saveXML(out);
		Scope loaded = Scope.forTesting(model);
		// The loaded scope gets a blank M1 first; after loading, math channel 0 carries the saved
		// function and operands.
		loaded.addTestMathChannel(new MathChannelConfig("M1"));
		XMLStreamReader reader = XMLInputFactory.newInstance().createXMLStreamReader(
				new ByteArrayInputStream(out.toByteArray()), "utf-8");
		// Positions the reader on the first start tag, where loadXML begins reading.
		reader.nextTag();
		loaded.loadXML(reader);

		assertEquals(4, loaded.getSampleTimePrescaler());
		assertFalse(loaded.isSingleShotEnabled());
		assertEquals(4, loaded.getChannelSize());
		ChannelConfig r1 = loaded.getChannelConfig(0);
		assertEquals("C1", r1.getName());
		assertTrue(r1.isEnabled());
		assertFalse(r1.isVisible());
		assertTrue(r1.isIntegerMode());
		assertEquals(Color.RED, r1.getColor());
		assertEquals("Speed", r1.getLabel());
		assertEquals("rpm", r1.getUnit());
		assertEquals(2.5, r1.getGain(), 0);
		assertEquals(-1.0, r1.getOffset(), 0);
		assertEquals(BigInteger.valueOf(0x8a40), r1.getAddress());
		assertEquals(ControllerDataType.FLOAT32, r1.getDataType());
		assertEquals(ControllerDataType.UINT8, loaded.getChannelConfig(1).getDataType());
		// a block port is addressed by port number (inports first) and block parameter ID
		assertEquals("Block: K:Out", loaded.getChannelConfig(2).getSource().getLabel());
		// The inport's address is its parameter ID alone, but the port address adds 0x10000 to the
		// Gain's parameter ID.
		assertEquals(BigInteger.valueOf(0x10000 + gain.getParameterId()), loaded.getChannelConfig(2).getAddress());
		assertEquals("Inport: u", loaded.getChannelConfig(3).getSource().getLabel());
		assertEquals(BigInteger.valueOf(inport.getParameterId()), loaded.getChannelConfig(3).getAddress());
		MathChannelConfig rm = loaded.getMathChannelConfig(0);
		assertEquals(MathChannelConfig.Function.SUBTRACT, rm.getFunction());
		assertArrayEquals(new int[] { 1, 0 }, rm.getOperands());
		assertTrue(rm.isEnableSetting());
		TriggerConfig rt = loaded.getTriggerConfig();
		assertEquals(TriggerConfig.Mode.NORMAL, rt.getMode());
		assertEquals(TriggerConfig.EdgeType.FALLING, rt.getEdgeType());
		assertEquals(-300, rt.getLevel(), 0);
		assertTrue(rt.isNativeLevel());
		assertEquals(-0.25, rt.getDelay(), 0);
		assertEquals(ControllerDataType.INT32, rt.getDataType());
		assertEquals(BigInteger.valueOf(0x100), rt.getAddress());
	}

	/**
	 * Builds a trigger on address 0 of the given type and returns the level bytes it would send.
	 */
	private static List<Short> level(ControllerDataType type, double level, boolean nativeLevel, TriggerConfig.EdgeType edge) {
		TriggerConfig trg = new TriggerConfig();
		trg.setSource(new AddressSource(BigInteger.ZERO, type));
		trg.setLevel(level, nativeLevel);
		trg.setEdgeType(edge);
		return trg.getDspLevelData();
	}

	/**
	 * Casts each int to short, so byte values up to 0xff stay positive and compare equal to the
	 * encoder's list.
	 */
	private static List<Short> bytes(int... values) {
		Short[] list = new Short[values.length];
		for (int i = 0; i < values.length; i++) {
			list[i] = (short) values[i];
		}
		return Arrays.asList(list);
	}

	@Test
	public void triggerLevelEncoding() {
		TriggerConfig.EdgeType rising = TriggerConfig.EdgeType.RISING;
		// normalized levels are Q(bits-1), least significant byte first; 1.0 saturates
		assertEquals(bytes(0x00, 0x40), level(ControllerDataType.INT16, 0.5, false, rising));
		// 1.0 would be 32768, one past the INT16 range, so it saturates to 0x7fff.
		assertEquals(bytes(0xff, 0x7f), level(ControllerDataType.INT16, 1.0, false, rising));
		// -0.5 in Q31 is -2^30, which is 0xc0000000 in two's complement, sent lowest byte first.
		assertEquals(bytes(0x00, 0x00, 0x00, 0xc0), level(ControllerDataType.INT32, -0.5, false, rising));
		// native levels are sent as they are
		assertEquals(bytes(0xff, 0xff), level(ControllerDataType.INT16, -1, true, rising));
		// 300 is cut to the low byte of UINT8, not saturated: 300 - 256 = 44 = 0x2c.
		assertEquals(bytes(0x2c), level(ControllerDataType.UINT8, 300, true, rising));
		// floating point levels as their bit pattern
		assertEquals(bytes(0x00, 0x00, 0x80, 0x3f), level(ControllerDataType.FLOAT32, 1.0, false, rising));
		// a boolean source triggers at 0 (falling) or 1, whatever the level
		assertEquals(bytes(0), level(ControllerDataType.BOOL, 0.7, false, TriggerConfig.EdgeType.FALLING));
		assertEquals(bytes(1), level(ControllerDataType.BOOL, 0.0, false, rising));
	}

	@Test
	public void samplingErrorTexts() {
		// The outer text is replaced by the message of the LNetException cause, with the
		// CHECK_MODEL hint after it.
		String target = SamplingError.describe(new Exception("Communication error.",
				new LNetException("Unknown parameter ID")));
		assertTrue(target, target.startsWith("Unknown parameter ID"));
		assertTrue(target, target.endsWith(SamplingError.CHECK_MODEL));
		assertTrue(SamplingError.describe(new SocketTimeoutException("Read timed out"))
				.startsWith("The target does not answer any more."));
		// reason classifies by message text, and a CRC error text maps to CORRUPTED_DATA.
		assertEquals(SamplingError.Reason.CORRUPTED_DATA, SamplingError.reason(new Exception("Data CRC error")));
		assertEquals("The connection to the target is closed.\nReconnect in the Communicator and start sampling again.",
				SamplingError.describe(SamplingError.connectionClosed()));
		// A channel configuration message comes back exactly as it was thrown.
		assertEquals("Channel \"C1\" has no block selected.", SamplingError.describe(new Exception("Channel \"C1\" has no block selected.")));
	}

}
