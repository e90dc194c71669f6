/*
 * Samples through the Scope against a TargetServer reached over a local TCP port with LNetV6.
 * connect fills the server and protocol fields, and tearDown closes them after each test. One test
 * writes known RAM words, reads them through one channel per data type and checks every value and
 * the sample spacing; the other checks that stopping a long run finishes it.
 */
package at.lcm.x2c.scope;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import at.lcm.communication.hardware.TCPIP;
import at.lcm.x2c.communication.protocol.LNetV6;
import at.lcm.x2c.communication.protocol.Protocol;
import at.lcm.x2c.core.structure.Model;
import at.lcm.x2c.stub.target.TargetDevice;
import at.lcm.x2c.stub.target.TargetServer;
import at.lcm.x2c.utils.ControllerDataType;

import java.math.BigInteger;

import org.junit.After;
import org.junit.Test;

/** One offline sampling cycle against the stand-in target (TMS320F28335: 16-bit words, little endian). */
public class ScopeSamplingTest {

	private TargetServer server;
	private Protocol protocol;

	/**
	 * Closes the protocol before the server; either field stays null if connect failed early.
	 */
	@After
	public void tearDown() throws Exception {
		if (protocol != null) {
			protocol.fclose();
		}
		if (server != null) {
			server.close();
		}
	}

	/**
	 * Adds an enabled channel with gain 1 and offset 0 at a word address; integer sets integer
	 * mode.
	 */
	private static ChannelConfig channel(Scope scope, int n, int address, ControllerDataType type, boolean integer)
			throws Exception {
		ChannelConfig config = new ChannelConfig("C" + n, new AddressSource(BigInteger.valueOf(address), type), 1, 0);
		config.setEnable(true);
		config.setIntegerMode(integer);
		scope.addChannelConfig(config);
		return config;
	}

	/**
	 * Every channel must give exactly 128 values, each equal to expected with zero tolerance.
	 */
	private static void assertAll(double expected, ChannelConfig config) {
		double[] values = config.getValueVector();
		assertEquals(128, values.length);
		for (double value : values) {
			assertEquals(config.getName(), expected, value, 0);
		}
	}

	/** Starts the stand-in target and opens a protocol to it. */
	private Model connect() throws Exception {
		Model model = new Model("Demo", 1e-4);
		server = new TargetServer(new TargetDevice(6, 1, TargetServer.findProcessor("TMS320F28335"), 256, 0,
				model.getScopeParameterId()), 0);
		server.start();
		TCPIP com = new TCPIP("127.0.0.1", server.getPort());
		com.setTimeOut(1000);
		protocol = new LNetV6(com, 1);
		protocol.fopen();
		return model;
	}

	@Test
	public void samplesKnownRamPerDataType() throws Exception {
		Model model = connect();
		// The float fills two 16-bit words, low half first, to match the little-endian target;
		// addresses 0x100 and 0x101 hold the same word, read as int16 and as uint16.
		int float15 = Float.floatToIntBits(1.5f);
		protocol.putRAMBlock16Bit(0x100, new int[] { 0xfffe, 0xfffe, 0x7960, 0xfffe, float15 & 0xffff,
				float15 >>> 16, 0x4000, 0x8000 });

		Scope scope = new Scope(protocol, model);
		ChannelConfig int16 = channel(scope, 1, 0x100, ControllerDataType.INT16, true);
		ChannelConfig uint16 = channel(scope, 2, 0x101, ControllerDataType.UINT16, true);
		ChannelConfig int32 = channel(scope, 3, 0x102, ControllerDataType.INT32, true);
		ChannelConfig float32 = channel(scope, 4, 0x104, ControllerDataType.FLOAT32, false);
		// Not in integer mode, this INT16 channel is read as a fraction, and the expected 2.0 is
		// 0.5 times gain 2 plus offset 1.
		ChannelConfig q15 = channel(scope, 5, 0x106, ControllerDataType.INT16, false);
		q15.setGain(2);
		q15.setOffset(1);
		ChannelConfig min16 = channel(scope, 6, 0x107, ControllerDataType.INT16, true);
		scope.setSampleTimePrescaler(2);
		scope.startSampling();
		// Polls every 100 ms, for at most 10 s, until the scope is no longer active.
		for (int i = 0; i < 100 && scope.isActive(); i++) {
			Thread.sleep(100);
		}

		assertNull(scope.getLastError());
		assertTrue(scope.isOfflineDataAvailable());
		// 8 words per dataset in the 1024-word buffer: 128 datasets, 3 ticks apart
		assertAll(-2, int16);
		assertAll(-32768, min16);
		assertAll(65534, uint16);
		assertAll(-100000, int32);
		assertAll(1.5, float32);
		assertAll(2.0, q15);
		// Prescaler 2 places datasets 2 + 1 = 3 ticks apart, so at 1e-4 s per tick the second
		// timestamp is 3e-4 s.
		assertEquals(3e-4, int16.getTimestampVector(1e-4)[1], 1e-12);
		assertEquals(2, scope.getSampleTimePrescaler());
	}

	@Test
	public void stopWithoutAutoUpdateIdlesTarget() throws Exception {
		Model model = connect();
		Scope scope = new Scope(protocol, model);
		channel(scope, 1, 0x100, ControllerDataType.INT16, true);
		// one dataset every 1000 ticks of 1 ms: the target samples far longer than this test
		scope.setSampleTimePrescaler(999);
		scope.startSampling(true);
		assertFalse(scope.isFinished());

		// The target is still sampling at this point, so only stopSampling makes isFinished true.
		scope.stopSampling();
		assertTrue(scope.isFinished());
	}

}
