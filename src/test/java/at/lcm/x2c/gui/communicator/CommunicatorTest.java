/*
 * Drives the Communicator Swing window the way a user would: start-up, saving and reloading a
 * settings archive, connecting over TCP/IP to no listener or to a TargetDevice served by
 * TargetServer in the same JVM, parameter handling, model loading, editing, saving and code
 * generation, application download, and the help dialogs. All component access goes through onEdt,
 * which runs work on the event dispatch thread and hands back its result or exception. Actions
 * that open modal dialogs are queued with invokeLater, so the test thread stays free to find the
 * dialog through dialog or chooseFile. Progress is judged by polling the log text area or a
 * condition every 50 ms, until TIMEOUT runs out.
 */
package at.lcm.x2c.gui.communicator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import at.lcm.x2c.core.structure.ControlBlock;
import at.lcm.x2c.core.structure.MaskDataType;
import at.lcm.x2c.core.structure.Model;
import at.lcm.x2c.stub.target.TargetDevice;
import at.lcm.x2c.stub.target.TargetServer;
import at.lcm.x2c.utils.ConfigArchive;
import at.lcm.x2c.utils.IntelHexRecord;
import at.lcm.x2c.utils.Version;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.File;
import java.io.FileWriter;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import javax.swing.AbstractButton;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFormattedTextField;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JRadioButton;
import javax.swing.JSpinner;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.JToggleButton;
import javax.swing.JTree;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Runs the Communicator window as a user does (under Xvfb).
 */
public class CommunicatorTest {

	/**
	 * Upper bound in milliseconds for every waitFor and waitForLog.
	 */
	private static final long TIMEOUT = 20000;

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Window of the running test; tearDown closes it if a test ends while it is still open.
	 */
	private Communicator gui;

	@After
	public void tearDown() throws Exception {
		// After Exit or a close the window is no longer displayable, so it is not closed twice.
		if (gui != null && gui.isDisplayable()) {
			close(gui);
		}
	}

	private Communicator start(File dir) throws Exception {
		// Options with no model file and dir as the folder; settings archives found in that folder
		// are loaded on start-up.
		CommunicatorOptions opts = CommunicatorOptions.getDefault();
		opts.setModel(null, dir);
		Communicator c = new Communicator(opts);
		// Waits until initialisation leaves state 0, then accepts only state 1 as success.
		waitFor("init", () -> c.getInitState() != 0);
		assertEquals("init state", 1, c.getInitState());
		return c;
	}

	/** A model file (blocks K and K2 with a Gain parameter) in a new temporary folder */
	private File copyModel() throws Exception {
		File modelFile = new File(tmp.newFolder(), "Old.xml");
		// The same fixture ModelFileTest upgrades, found by absolute resource path, with blocks K
		// and K2.
		try (InputStream is = getClass().getResourceAsStream("/at/lcm/x2c/core/structure/Model_V_0_23.xml")) {
			Files.copy(is, modelFile.toPath());
		}
		return modelFile;
	}

	/** A port nothing listens on */
	private static int freePort() throws Exception {
		// Port 0 makes the system pick a free loopback port; the socket closes on return, so
		// connecting to that port fails.
		try (ServerSocket s = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			return s.getLocalPort();
		}
	}

	/** Selects TCP/IP with the given port and the LNet node id in the Setup tab. */
	private void setupTcpIp(int port, int node) throws Exception {
		onEdt(() -> {
			// find returns the first match in depth-first order, so each lookup relies on there
			// being one such component in the panel.
			InterfacePanel pnl = find(gui.getContentPane(), InterfacePanel.class, x -> true);
			find(pnl, JComboBox.class, x -> true).setSelectedItem("TCP/IP");
			TcpIpConfigPanel tcp = find(pnl, TcpIpConfigPanel.class, x -> true);
			// JFormattedTextField is a JTextField too, so it is excluded to reach the address
			// field instead of the port field.
			find(tcp, JTextField.class, x -> !(x instanceof JFormattedTextField)).setText("127.0.0.1");
			find(tcp, JFormattedTextField.class, x -> true).setValue(port);
			find(gui.pnlProtocol, JSpinner.class, x -> true).setValue(node);
			return null;
		});
	}

	@Test
	public void startSettingsRoundTrip() throws Exception {
		File dir = tmp.newFolder();
		gui = start(dir);
		// Four tabs with Setup at index 1; the Dashboard tab (3) starts disabled.
		assertEquals("Communicator - X2C Free Edition", gui.getTitle());
		JTabbedPane tabs = onEdt(() -> find(gui.getContentPane(), JTabbedPane.class, x -> true));
		assertEquals(4, tabs.getTabCount());
		assertEquals("Setup", tabs.getTitleAt(1));
		assertFalse("Dashboard gated", tabs.isEnabledAt(3));

		// Settings dialog: tick "Connect to target on startup", OK
		clickLater(gui, "Settings");
		JDialog dlg = dialog("Communicator Settings");
		onEdt(() -> {
			find(dlg, JCheckBox.class, x -> x.getText().startsWith("Connect to target")).setSelected(true);
			button(dlg, JButton.class, "OK").doClick();
			return null;
		});

		// The saved settings must contain this port, so it is taken fresh and not hard-coded.
		int port = freePort();
		setupTcpIp(port, 7);
		File config = new File(dir, "Test.xccf");
		clickLater(gui, "Save Settings");
		chooseFile(config);
		waitForLog(gui, "Settings saved to Test.xccf");

		// The archive is read back as entry name to bytes; both the protocol and the window
		// settings must be stored.
		Map<String, byte[]> entries = ConfigArchive.read(config);
		assertTrue(entries.keySet().toString(), entries.containsKey("Protocol.xml") && entries.containsKey("Communicator.xml"));
		String protocolXml = new String(entries.get("Protocol.xml"), StandardCharsets.UTF_8);
		assertTrue(protocolXml, protocolXml.contains(Integer.toString(port)) && protocolXml.contains("Type=\"LNet\""));
		String communicatorXml = new String(entries.get("Communicator.xml"), StandardCharsets.UTF_8);
		assertTrue(communicatorXml, communicatorXml.contains("WindowStyle=\"") && communicatorXml.contains("<Settings>"));
		// Closed before the restart, so the next start finds the archive in the same folder.
		close(gui);

		// Restart in the same directory: the only .xccf there is loaded; it asks to connect, and
		// with no target on the port the failure is logged and the window stays usable.
		gui = start(dir);
		waitForLog(gui, "Settings loaded");
		waitForLog(gui, "Connect failed");
		onEdt(() -> {
			InterfacePanel pnl = find(gui.getContentPane(), InterfacePanel.class, x -> true);
			assertEquals("TCP/IP", find(pnl, JComboBox.class, x -> true).getSelectedItem());
			// The field's value comes back as an Object, so it is compared through
			// Number.intValue, whatever boxed type it holds.
			assertEquals(port, ((Number) find(find(pnl, TcpIpConfigPanel.class, x -> true), JFormattedTextField.class, x -> true).getValue()).intValue());
			assertEquals(7, find(gui.pnlProtocol, JSpinner.class, x -> true).getValue());
			return null;
		});
		// The connect control is found by text or tooltip and must be enabled again after the
		// failed attempt.
		waitFor("connect button usable", () -> button(gui.getContentPane(), JToggleButton.class, "Connect to target").isEnabled());
		assertFalse(gui.isConnected());
	}

	@Test
	public void connectWithoutTarget() throws Exception {
		gui = start(tmp.newFolder());
		setupTcpIp(freePort(), 1);
		onEdt(() -> {
			button(gui.getContentPane(), JToggleButton.class, "Connect to target").doClick();
			return null;
		});
		waitForLog(gui, "Connect failed: ");
		// Both the connect button and the first menu must be enabled again after the failure.
		waitFor("GUI usable again", () -> button(gui.getContentPane(), JToggleButton.class, "Connect to target").isEnabled()
				&& gui.getJMenuBar().getMenu(0).isEnabled());
		assertFalse(gui.isConnected());
		onEdt(() -> {
			InterfacePanel pnl = find(gui.getContentPane(), InterfacePanel.class, x -> true);
			assertTrue("Setup not locked", find(pnl, JComboBox.class, x -> true).isEnabled());
			return null;
		});
	}

	@Test
	public void connectToStandIn() throws Exception {
		// The scope of the test model gets parameter ID 5 (after K2, K, u and y)
		TargetDevice device = new TargetDevice(6, 1, TargetServer.findProcessor("TMS320F28335"), 256, 0x1234L, 5);
		// The server is given port 0, and the port actually bound is read back with getPort for
		// the Setup tab.
		TargetServer server = new TargetServer(device, 0);
		// Device and server run before the window connects; finally closes the server and stops
		// the device even when an assertion fails.
		device.start();
		server.start();
		try {
			gui = start(tmp.newFolder());
			setupTcpIp(server.getPort(), 1);
			onEdt(() -> {
				button(gui.getContentPane(), JToggleButton.class, "Connect to target").doClick();
				return null;
			});
			waitForLog(gui, "*** DEVICE INFO ***");
			waitForLog(gui, "Application version: ");
			assertTrue(gui.isConnected());
			onEdt(() -> {
				InterfacePanel pnl = find(gui.getContentPane(), InterfacePanel.class, x -> true);
				assertFalse("Setup locked", find(pnl, JComboBox.class, x -> true).isEnabled());
				assertFalse("node locked", find(gui.pnlProtocol, JSpinner.class, x -> true).isEnabled());
				// DSP state: the target runs (power off); switch it to Idle, then read it back
				assertTrue(find(gui.getContentPane(), JRadioButton.class, x -> "Run - Power off".equals(x.getText())).isSelected());
				find(gui.getContentPane(), JRadioButton.class, x -> "Idle".equals(x.getText())).doClick();
				// Bootloader is only marked, not sent, so Idle showing as selected after Update
				// proves the state was read back from the target.
				find(gui.getContentPane(), JRadioButton.class, x -> "Bootloader".equals(x.getText())).setSelected(true);
				button(gui.getContentPane(), JButton.class, "Update").doClick();
				assertTrue(find(gui.getContentPane(), JRadioButton.class, x -> "Idle".equals(x.getText())).isSelected());
				return null;
			});
			waitForLog(gui, "Updating target state OK");

			// Model parameter management: nothing saved yet, then save and load
			clickLater(gui, "Load Parameters on Target");
			// Nothing has been saved on the target yet, so the first load must fail with FAIL_NVM.
			waitForLog(gui, "Loading parameters failed: FAIL_NVM");
			clickLater(gui, "Save Parameters on Target");
			waitForLog(gui, "Saving parameters: OK");
			clickLater(gui, "Load Parameters on Target");
			waitForLog(gui, "Loading parameters: OK");

			// A model that is not the one on the target: warning, then download all its parameters
			Model model = new Model();
			model.readFromXml(copyModel().getPath());
			model.updateParameterIdentifiers(); // as code generation does
			// setModel opens a modal Warning, so it is queued and the dialog is then closed from
			// the test thread.
			SwingUtilities.invokeLater(() -> gui.setModel(model));
			JDialog warning = dialog("Warning");
			onEdt(() -> {
				warning.dispose();
				return null;
			});
			waitForLog(gui, "*** Target Model and Communicator Model do not match");
			// The menu text contains a double right arrow, written as a Unicode escape.
			clickLater(gui, "Download all Block Parameters (Model \u21d2 Target)");
			JDialog confirm = dialog("Block Download");
			onEdt(() -> {
				button(confirm, JButton.class, "Yes").doClick();
				return null;
			});
			waitForLog(gui, "Download complete");
			// The whole log is the failure message, so any download problem can be seen.
			assertFalse(log(gui), log(gui).contains("Download problem"));

			onEdt(() -> {
				button(gui.getContentPane(), JToggleButton.class, "Disconnect from target").doClick();
				return null;
			});
			waitForLog(gui, "Disconnect OK");
			waitFor("disconnected", () -> !gui.isConnected());
		} finally {
			server.close();
			device.stop();
		}
	}

	@Test
	public void modelLoadEditSaveGenerate() throws Exception {
		File modelFile = copyModel();
		File dir = modelFile.getParentFile();
		gui = start(dir);
		// Sets the window's model folder to the folder holding the copied model before the load
		// dialog opens.
		gui.setModelPath(dir);
		clickLater(gui, "Load Model from File");
		chooseFile(modelFile);
		waitForLog(gui, "Load Model File successful.");

		// Model tab: select block K, change its parameter
		JTabbedPane tabs = onEdt(() -> find(gui.getContentPane(), JTabbedPane.class, x -> true));
		onEdt(() -> {
			assertTrue(tabs.isEnabledAt(2));
			tabs.setSelectedIndex(2);
			JTree tree = find(gui.getContentPane(), JTree.class, x -> true);
			// getRowCount is read again on each pass, so rows added by expanding a node are
			// expanded too, down to every level.
			for (int i = 0; i < tree.getRowCount(); i++) {
				tree.expandRow(i);
			}
			// Selects the row of the ControlBlock whose mask name is K; with several matches, the
			// last one stays selected.
			for (int i = 0; i < tree.getRowCount(); i++) {
				Object node = tree.getPathForRow(i).getLastPathComponent();
				if (node instanceof ControlBlock && "K".equals(((ControlBlock) node).getMaskName())) {
					tree.setSelectionRow(i);
				}
			}
			// Only a table on screen is taken, as the Model tab may hold other tables that are not
			// showing.
			JTable table = find(gui.getContentPane(), JTable.class, x -> x.isShowing());
			assertEquals("Gain", table.getValueAt(0, 0));
			table.setValueAt("2.5", 0, 1);
			// After setValueAt, the cell holds a MaskDataType, whose value must now be 2.5.
			assertEquals("2.5", ((MaskDataType) table.getValueAt(0, 1)).getValue());

			// advanced settings: static parameter ID and conversion on target
			ControlBlock block = (ControlBlock) tree.getLastSelectedPathComponent();
			button(gui.getContentPane(), JButton.class, "Show advanced settings").doClick();
			find(gui.getContentPane(), JCheckBox.class, x -> x.isShowing() && "Use Static ID:".equals(x.getText())).doClick();
			find(gui.getContentPane(), JCheckBox.class, x -> x.isShowing() && x.getText().startsWith("Enable conversion")).doClick();
			assertTrue(block.isStaticParameterId() && block.isCoT());
			return null;
		});

		File saved = new File(dir, "Saved.xml");
		clickLater(gui, "Save Model to File");
		chooseFile(saved);
		waitForLog(gui, "Model XML file write: OK");
		String xml = new String(Files.readAllBytes(saved.toPath()), StandardCharsets.UTF_8);
		assertTrue(xml, xml.contains("2.5"));

		// Generate code with a pre- and a post-generation script
		File pre = new File(dir, "pre.sh");
		File post = new File(dir, "post.sh");
		// The pre script leaves pre.done in the folder; the post script writes to stderr and exits
		// with 3, so failure reporting is exercised.
		Files.write(pre.toPath(), "echo pre > pre.done\n".getBytes(StandardCharsets.US_ASCII));
		Files.write(post.toPath(), "echo failing >&2; exit 3\n".getBytes(StandardCharsets.US_ASCII));
		clickLater(gui, "Settings");
		JDialog dlg = dialog("Communicator Settings");
		for (int i = 0; i < 2; i++) {
			final int n = i;
			onEdt(() -> {
				List<JButton> select = new ArrayList<>();
				// The predicate adds every "..." button to select and returns false, so find
				// visits them all in depth-first order; button n is then clicked later because it
				// opens a file chooser.
				find(dlg, JButton.class, x -> "...".equals(x.getText()) && !select.add(x));
				SwingUtilities.invokeLater(select.get(n)::doClick);
				return null;
			});
			// The first "..." button picks the pre script and the second the post script, which
			// relies on the dialog's component order.
			chooseFile(i == 0 ? pre : post);
		}
		onEdt(() -> {
			button(dlg, JButton.class, "OK").doClick();
			return null;
		});
		clickLater(gui, "Generate Code");
		waitForLog(gui, "Create code successful.");
		waitForLog(gui, "Post-generation script failed with error(s):");
		// The stderr text of the failing script must appear in the log.
		assertTrue(log(gui), log(gui).contains("Pre-generation script OK") && log(gui).contains("failing"));
		assertTrue(new File(dir, "X2C.c").isFile() && new File(dir, "pre.done").isFile());

		clickLater(gui, "Clear Block Cache");
		waitForLog(gui, "Block cache cleared");

		// Exit saves the settings of the model next to it
		clickLater(gui, "Exit");
		waitFor("closed", () -> !gui.isDisplayable());
		// The settings archive is named after the model file Old.xml.
		assertTrue(ConfigArchive.read(new File(dir, "Old.xccf")).containsKey("Communicator.xml"));
	}

	@Test
	public void downloadApplication() throws Exception {
		TargetDevice device = new TargetDevice(6, 1, TargetServer.findProcessor("TMS320F28335"), 256, 0L, 5);
		TargetServer server = new TargetServer(device, 0);
		device.start();
		server.start();
		try {
			File dir = tmp.newFolder();
			File hex = new File(dir, "app.hex");
			try (FileWriter writer = new FileWriter(hex)) {
				// Intel HEX content: an extended linear address record with upper part 0x0030, one
				// data record of four words at offset 0, and an end-of-file record.
				writer.write(IntelHexRecord.createELARecord(0x0030).getString());
				writer.write(IntelHexRecord.createDataRecord(0x0000, new short[] { 0x11, 0x22, 0x33, 0x44 }).getString());
				writer.write(IntelHexRecord.createEOFRecord().getString());
			}
			// the MAP file of the same name is taken along
			Files.write(new File(dir, "app.map").toPath(), ("GLOBAL SYMBOLS: SORTED ALPHABETICALLY BY Name\n\n"
					+ "page  address   name\n----  -------   ----\n0     0000c000  _CPU_Load\n0     0000c002  _CPU_Scale\n\n")
					.getBytes(StandardCharsets.US_ASCII));

			gui = start(dir);
			setupTcpIp(server.getPort(), 1);
			onEdt(() -> {
				button(gui.getContentPane(), JToggleButton.class, "Connect to target").doClick();
				return null;
			});
			waitForLog(gui, "*** DEVICE INFO ***");
			// Download settings becomes usable only once connected, so the test waits for it.
			waitFor("download settings enabled", () -> button(gui.getContentPane(), JButton.class, "Download settings").isEnabled());

			onEdt(() -> {
				// The button opens a modal dialog, so its click is queued and not run inside
				// invokeAndWait.
				SwingUtilities.invokeLater(button(gui.getContentPane(), JButton.class, "Download settings")::doClick);
				return null;
			});
			JDialog settings = dialog("Download settings");
			onEdt(() -> {
				SwingUtilities.invokeLater(button(settings, JButton.class, "Select application binary")::doClick);
				return null;
			});
			chooseFile(hex);
			// The binary is accepted once the settings dialog shows app.hex in a text field.
			waitFor("binary chosen", () -> find(settings, JTextField.class, x -> "app.hex".equals(x.getText())) != null);
			onEdt(() -> {
				// The MAP file of the same base name has been filled in without being chosen.
				assertTrue(find(settings, JTextField.class, x -> "app.map".equals(x.getText())) != null);
				button(settings, JButton.class, "OK").doClick();
				return null;
			});

			JButton download = onEdt(() -> button(gui.getContentPane(), JButton.class, "Download application to target"));
			// download::isEnabled is evaluated on the event thread by waitFor.
			waitFor("download enabled", download::isEnabled);
			onEdt(() -> {
				download.doClick();
				return null;
			});
			waitForLog(gui, "Application Download OK");
			waitForLog(gui, "Application Update complete");

			// CPU load from the MAP file symbols, as the application on the target reports it
			gui.protocol.putRAMBlock16Bit(0xC000, 300);
			gui.protocol.putRAMBlock16Bit(0xC002, 1000);
			onEdt(() -> {
				button(gui.getContentPane(), JButton.class, "Update").doClick();
				return null;
			});
			waitFor("CPU load", () -> find(gui.getContentPane(), JLabel.class, x -> "30.0 %".equals(x.getText())) != null);
		} finally {
			server.close();
			device.stop();
		}
	}

	@Test
	public void helpAndAbout() throws Exception {
		gui = start(tmp.newFolder());
		clickLater(gui, "Communicator Manual");
		JDialog help = dialog("Help");
		onEdt(() -> {
			JOptionPane pane = find(help, JOptionPane.class, x -> true);
			// The Help dialog is an option pane whose message must start with the help text.
			assertTrue(pane.getMessage().toString(), pane.getMessage().toString().startsWith("The help pages "));
			help.dispose();
			return null;
		});
		clickLater(gui, "About X2C");
		JDialog about = dialog("About X2C");
		onEdt(() -> {
			// The About dialog must show the version reported by Version.
			assertTrue(find(about, JLabel.class, x -> x.getText().startsWith("Version " + Version.getVersion())) != null);
			about.dispose();
			return null;
		});
	}

	@Test
	public void legacySettingsFileIsRefused() throws Exception {
		File dir = tmp.newFolder();
		// A CommConfig.ccf file holding plain text is placed in the folder before start-up, so the
		// start-up load hits it.
		Files.write(new File(dir, "CommConfig.ccf").toPath(), "old format".getBytes(StandardCharsets.US_ASCII));
		gui = start(dir);
		waitForLog(gui, "Error loading settings:");
		waitForLog(gui, "is not a configuration archive");
		// After the error the menus must be usable again.
		waitFor("GUI usable", () -> gui.getJMenuBar().getMenu(0).isEnabled());
	}

	// ---- Swing driving helpers ----



	static <T> T onEdt(Callable<T> call) throws Exception {
		// Runnables cannot return values or throw checked exceptions, so both are carried out of
		// the event thread in these references; invokeAndWait reports an Error such as a failed
		// assertion as an InvocationTargetException.
		AtomicReference<T> result = new AtomicReference<>();
		AtomicReference<Exception> error = new AtomicReference<>();
		SwingUtilities.invokeAndWait(() -> {
			try {
				result.set(call.call());
			} catch (Exception e) {
				error.set(e);
			}
		});
		if (error.get() != null) {
			throw error.get();
		}
		return result.get();
	}

	/**
	 * The condition is evaluated on the event thread, and the timeout is checked only after a
	 * false result, so it is always tried at least once.
	 */
	static void waitFor(String what, BooleanSupplier condition) throws Exception {
		long end = System.currentTimeMillis() + TIMEOUT;
		while (!onEdt(() -> condition.getAsBoolean())) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("Timeout waiting for " + what);
			}
			Thread.sleep(50);
		}
	}

	/**
	 * Searches child components depth first and returns the first one of the type that passes the
	 * filter, or null; menu items sit in the menu's popup, so a JMenu is searched through
	 * getPopupMenu too.
	 */
	static <T extends Component> T find(Container root, Class<T> type, Predicate<T> filter) {
		for (Component c : root.getComponents()) {
			if (type.isInstance(c) && filter.test(type.cast(c))) {
				return type.cast(c);
			}
			if (c instanceof JMenu) {
				T found = find(((JMenu) c).getPopupMenu(), type, filter);
				if (found != null) {
					return found;
				}
			}
			if (c instanceof Container) {
				T found = find((Container) c, type, filter);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	/**
	 * Matches the visible text or the tooltip, as some controls show only an icon; fails at once
	 * if nothing matches.
	 */
	static <T extends AbstractButton> T button(Container root, Class<T> type, String textOrTip) {
		T b = find(root, type, x -> textOrTip.equals(x.getText()) || textOrTip.equals(x.getToolTipText()));
		if (b == null) {
			throw new AssertionError("No button " + textOrTip);
		}
		return b;
	}

	/** Clicks a menu item later, so a modal dialog it opens does not block the test. */
	static void clickLater(Communicator gui, String text) throws Exception {
		// Menu items are looked up through the menu bar, including the items inside each menu's
		// popup.
		JMenuItem item = onEdt(() -> find(gui.getJMenuBar(), JMenuItem.class, x -> text.equals(x.getText())));
		if (item == null) {
			throw new AssertionError("No menu item " + text);
		}
		SwingUtilities.invokeLater(item::doClick);
	}

	static String log(Communicator gui) throws Exception {
		// The first JTextArea in the content pane is taken as the log.
		return onEdt(() -> find(gui.getContentPane(), JTextArea.class, x -> true).getText());
	}

	static void waitForLog(Communicator gui, String text) throws Exception {
		long end = System.currentTimeMillis() + TIMEOUT;
		// The log is read on the event thread on each 50 ms poll; on timeout the full log is part
		// of the error.
		while (!log(gui).contains(text)) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("Log misses '" + text + "':\n" + log(gui));
			}
			Thread.sleep(50);
		}
	}

	static JDialog dialog(String title) throws Exception {
		AtomicReference<JDialog> found = new AtomicReference<>();
		// Scans every open window for a showing JDialog with exactly this title.
		waitFor("dialog " + title, () -> {
			for (Window w : Window.getWindows()) {
				if (w instanceof JDialog && w.isShowing() && title.equals(((JDialog) w).getTitle())) {
					found.set((JDialog) w);
					return true;
				}
			}
			return false;
		});
		return found.get();
	}

	/** Answers the next file chooser that shows up with the given file. */
	static void chooseFile(File file) throws Exception {
		AtomicReference<JFileChooser> found = new AtomicReference<>();
		// Any showing dialog that contains a JFileChooser counts, whatever its title.
		waitFor("file chooser", () -> {
			for (Window w : Window.getWindows()) {
				if (w instanceof JDialog && w.isShowing()) {
					JFileChooser ch = find((JDialog) w, JFileChooser.class, x -> true);
					if (ch != null) {
						found.set(ch);
						return true;
					}
				}
			}
			return false;
		});
		onEdt(() -> {
			// Selecting the file and approving it acts like choosing it and pressing the approve
			// button, which ends the modal chooser.
			found.get().setSelectedFile(file);
			found.get().approveSelection();
			return null;
		});
	}

	static void close(Communicator gui) throws Exception {
		onEdt(() -> {
			// A WINDOW_CLOSING event goes through the window's own close handling, as the user's
			// close button does.
			gui.dispatchEvent(new java.awt.event.WindowEvent(gui, java.awt.event.WindowEvent.WINDOW_CLOSING));
			return null;
		});
	}
}
