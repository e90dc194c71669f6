package at.lcm.x2c.gui.communicator;

import static at.lcm.x2c.gui.communicator.CommunicatorTest.onEdt;
import static at.lcm.x2c.gui.communicator.CommunicatorTest.waitFor;
import static at.lcm.x2c.gui.communicator.CommunicatorTest.waitForLog;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import at.lcm.x2c.communicator.RmiConnectionAdapter;
import at.lcm.x2c.communicator.RmiModelAdapter;
import at.lcm.x2c.core.structure.Block;
import at.lcm.x2c.core.structure.BlockManager;
import at.lcm.x2c.core.structure.ControlBlock;
import at.lcm.x2c.core.structure.Model;
import at.lcm.x2c.scope.AddressSource;
import at.lcm.x2c.scope.ChannelConfig;
import at.lcm.x2c.scope.IRmiScope;
import at.lcm.x2c.stub.target.TargetServer;
import at.lcm.x2c.utils.ControllerDataType;
import at.lcm.x2c.utils.Utils;

import java.awt.Window;
import java.io.File;
import java.math.BigInteger;
import java.rmi.RemoteException;
import java.rmi.registry.LocateRegistry;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.swing.JTabbedPane;
import javax.swing.JTree;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The RMI communicator server (started by its main in this JVM, under Xvfb) used by a client the
 * way the Xcos side uses it: the model goes over RMI by value, parameter changes are converted and
 * downloaded to the stand-in target, the scope samples through IRmiScope.
 */
public class RmiCommunicatorTest {

	/**
	 * Path of the model's top level; the Gain block is added and looked up there.
	 */
	private static final List<String> ROOT = Collections.emptyList();

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Target server the communicator connects to; closed after the test so its port is released.
	 */
	private TargetServer server;

	@After
	public void tearDown() throws Exception {
		// Null when the test failed before the target was created.
		if (server != null) {
			server.close();
		}
	}

	/**
	 * One Gain block masked as "Gain1" at the top level. Parameter identifiers are updated after
	 * the block is added, so they cover it.
	 */
	private static Model demoModel() throws Exception {
		Model model = new Model("Demo", 1e-4);
		Block gain = BlockManager.getInstance().getControlBlock("General", "Gain");
		gain.setMaskName("Gain1");
		model.addBlock(ROOT, gain);
		model.updateParameterIdentifiers();
		return model;
	}

	/**
	 * Only a showing Communicator whose title contains the given part matches. An AssertionError
	 * is thrown instead of returning null, so a missing window fails at once.
	 */
	private static Communicator window(String titlePart) throws Exception {
		for (Window w : Window.getWindows()) {
			if (w instanceof Communicator && w.isShowing() && ((Communicator) w).getTitle().contains(titlePart)) {
				return (Communicator) w;
			}
		}
		throw new AssertionError("No Communicator window " + titlePart);
	}

	@Test
	public void remoteClient() throws Exception {
		File repo = new File(System.getProperty("user.dir"));
		Utils.setWorkDirectory(repo);
		Model local = demoModel();
		server = DashboardTest.target(local);
		File dir = tmp.newFolder();
		// The config lies in the model directory passed to setModelPath below and names the
		// target's port.
		DashboardTest.writeConfig(new File(dir, "Demo.xccf"), server.getPort(), null, null);

		// With "-r test" the manager registers under the name "X2C_COMMUNICATOR__test" that the
		// lookup uses.
		RmiCommunicatorManager.main(new String[] {"-r", "test"});
		IRmiCommunicatorManager manager = (IRmiCommunicatorManager) LocateRegistry
				.getRegistry(RmiCommunicatorManager.RMI_HOST, RmiCommunicatorManager.RMI_PORT)
				.lookup("X2C_COMMUNICATOR__test");
		IRmiCommunicator com = manager.getX2cCommunicator("Demo");
		assertTrue(com.isCommunicatorAlive());
		Communicator gui = window("[test]  model:Demo");

		List<String> events = Collections.synchronizedList(new ArrayList<String>());
		com.addX2cRMIModelListener(new RmiModelAdapter() {
			private static final long serialVersionUID = 1L;

			@Override
			public void setNewModel(RmiModelEvent event) throws RemoteException {
				events.add("model");
			}
		});
		com.addX2cRMIConnectionListener(new RmiConnectionAdapter() {
			private static final long serialVersionUID = 1L;

			@Override
			public void droppingConnection(RmiConnectionEvent event) throws RemoteException {
				events.add("dropped");
			}
		});
		// Without a model, getModel must throw rather than return an empty one.
		try {
			com.getModel();
			fail("model before setModel");
		} catch (Exception e) {
			// expected
		}

		// the model travels by value; its config (next to the model) connects to the target
		com.setWorkDirectory(repo);
		com.setModelPath(dir);
		com.setModel(local);
		assertEquals("Demo", com.getModel().getModel().getName());
		// setModel fires exactly one model event.
		assertEquals(Collections.singletonList("model"), events);
		waitFor("model shown", () -> gui.getModel() != null && "Demo".equals(gui.getModel().getName())
				&& CommunicatorTest.find(gui.getContentPane(), JTabbedPane.class, x -> true).isEnabledAt(2));
		// showing the block's parameters adds a listener of the parameter panel to its mask parameter: the model
		// still goes back over RMI
		onEdt(() -> {
			// Expanding rows while iterating raises the row count, so nested blocks are reached
			// too. The last ControlBlock row stays selected.
			JTree tree = CommunicatorTest.find(gui.getContentPane(), JTree.class, x -> true);
			for (int row = 0; row < tree.getRowCount(); row++) {
				tree.expandRow(row);
				if (tree.getPathForRow(row).getLastPathComponent() instanceof ControlBlock) {
					tree.setSelectionRow(row);
				}
			}
			return null;
		});
		waitForLog(gui, "Settings loaded");
		waitFor("connected", gui::isConnected);

		// a parameter change is converted and downloaded: read back from the target into the
		// local copy it matches
		com.notifyChangeBlockMaskParameter(new RmiMaskParameterUpdateEvent("client", "Gain", ROOT, "Gain1", "Gain", "2"));
		ControlBlock gain = local.getControlBlock(ROOT, "Gain1");
		// Reading the block back from the target makes the next check test what was downloaded,
		// not the value held by the notification.
		gain.uploadBlockData(gui.protocol);
		gain.revertParameters();
		assertEquals(2, Double.parseDouble(gain.getMask().getMaskParameter("Gain").getValue()), 0);
		assertEquals("2", com.getModel().getModel().getControlBlock(ROOT, "Gain1").getMask().getMaskParameter("Gain").getValue());

		// scope through IRmiScope
		gui.protocol.putRAMBlock16Bit(0x9000, new int[] {0x1000, 0x2222, 0x3333});
		IRmiScope scope = com.getScope();
		scope.addChannelConfig(channel(0x9000, ControllerDataType.INT16));
		scope.addChannelConfig(channel(0x9001, ControllerDataType.INT32));
		scope.startSampling(true);
		// Polls for at most 5 s. If sampling has not finished by then, the data is still fetched
		// and the length check fails.
		long end = System.currentTimeMillis() + 5000;
		while (!scope.isSamplingFinished() && System.currentTimeMillis() < end) {
			Thread.sleep(20);
		}
		scope.updateSamplingData();
		double[][] vectors = scope.getVectors();
		assertEquals(341, vectors[1].length);
		// An INT16 value is scaled by 32768, so 0x1000 gives 0.125.
		assertEquals(0x1000 / 32768.0, vectors[1][0], 0);

		// a second model gets its own window; quitting it leaves the first one served
		IRmiCommunicator other = manager.getX2cCommunicator("Other");
		window("[test]  model:Other");
		other.quit();
		assertFalse(other.isCommunicatorAlive());
		assertTrue(com.isCommunicatorAlive());

		// Disconnecting ends the communicator, sends "dropped" as the last event and clears the
		// model from the title.
		com.disconnect();
		assertFalse(com.isCommunicatorAlive());
		assertEquals("dropped", events.get(events.size() - 1));
		assertTrue(onEdt(() -> gui.getTitle()).contains("model: -- none --"));
		// connecting again to the same model makes its communicator alive again
		assertTrue(manager.getX2cCommunicator("Demo").isCommunicatorAlive());
	}

	/**
	 * The name is "c" and the decimal address. The channel is enabled so that it is sampled.
	 */
	private static ChannelConfig channel(long addr, ControllerDataType type) {
		ChannelConfig config = new ChannelConfig("c" + addr, new AddressSource(BigInteger.valueOf(addr), type), 1, 0);
		config.setEnable(true);
		return config;
	}
}
