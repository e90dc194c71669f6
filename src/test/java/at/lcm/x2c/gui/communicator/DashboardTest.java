/*
 * Builds a one-block model in a temporary folder, starts a TargetServer for it, writes a dashboard
 * text file and a config archive that points at it, then opens a Communicator on that folder and
 * drives its dashboard table and buttons against the target. Swing reads and edits go through
 * onEdt, and clicks are queued with invokeLater. waitFor then polls until the GUI has finished its
 * background work. The static target and writeConfig helpers are also called from
 * RmiCommunicatorTest.
 */
package at.lcm.x2c.gui.communicator;

import static at.lcm.x2c.gui.communicator.CommunicatorTest.button;
import static at.lcm.x2c.gui.communicator.CommunicatorTest.close;
import static at.lcm.x2c.gui.communicator.CommunicatorTest.dialog;
import static at.lcm.x2c.gui.communicator.CommunicatorTest.find;
import static at.lcm.x2c.gui.communicator.CommunicatorTest.onEdt;
import static at.lcm.x2c.gui.communicator.CommunicatorTest.waitFor;
import static at.lcm.x2c.gui.communicator.CommunicatorTest.waitForLog;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import at.lcm.communication.hardware.TCPIP;
import at.lcm.x2c.communication.protocol.LNetV6;
import at.lcm.x2c.core.structure.Block;
import at.lcm.x2c.core.structure.BlockManager;
import at.lcm.x2c.core.structure.Model;
import at.lcm.x2c.dashboard.Element;
import at.lcm.x2c.dashboard.MaskParameterEditor;
import at.lcm.x2c.stub.target.TargetDevice;
import at.lcm.x2c.stub.target.TargetServer;
import at.lcm.x2c.utils.ConfigArchive;
import at.lcm.x2c.utils.Utils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamWriter;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The dashboard from behind its gate (the tab stays disabled): a startup config names a dashboard
 * file, which names the model; the Communicator connects to the stand-in target and the dashboard
 * panels read and write the target (under Xvfb).
 */
public class DashboardTest {

	/**
	 * Records are key=value lines separated by a blank line: the model, one block parameter with
	 * limits 0 to 10, and one variable. The later check reads speed as 200 after a raw 100 is put
	 * into target RAM, which matches 100 / 0.5.
	 */
	private static final String DASHBOARD = "MODEL=Dash.xml\n\n"
			+ "BLOCK=Gain1\nPARAMETER=Gain\nVALUE=1.5\nALIAS=Speed gain\nUNIT=-\nMIN=0\nMAX=10\n\n"
			+ "VARIABLE=speed\nTYPE=INT16\nALIAS=Speed\nGAIN=0.5\nUNIT=rpm\n";

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private TargetServer server;
	private Communicator gui;

	/**
	 * The window is closed only if it is still displayable, and always before the server.
	 */
	@After
	public void tearDown() throws Exception {
		if (gui != null && gui.isDisplayable()) {
			close(gui);
		}
		if (server != null) {
			server.close();
		}
	}

	@Test
	public void dashboardAgainstTarget() throws Exception {
		// This is set before the block library and model are used; the map path below is likewise
		// relative to the JVM's working directory.
		Utils.setWorkDirectory(new File(System.getProperty("user.dir")));
		File dir = tmp.newFolder();
		Model model = new Model("Dash", 1e-4);
		Block gain = BlockManager.getInstance().getControlBlock("General", "Gain");
		// The mask name must match BLOCK=Gain1 in the dashboard text.
		gain.setMaskName("Gain1");
		model.addBlock(Collections.<String>emptyList(), gain);
		model.updateParameterIdentifiers();
		model.save(dir);
		server = target(model);
		File dashboard = new File(dir, "Dash.txt");
		Files.write(dashboard.toPath(), DASHBOARD.getBytes(StandardCharsets.UTF_8));
		File map = new File(dir, "app.map");
		Files.copy(Paths.get("src/test/resources/at/lcm/x2c/communication/dsp/ti_c28x.map"), map.toPath());
		// The config sits next to the saved model, and the Communicator is opened on this folder
		// with no model of its own.
		writeConfig(new File(dir, "Dash.xccf"), server.getPort(), map, dashboard);

		CommunicatorOptions opts = CommunicatorOptions.getDefault();
		opts.setModel(null, dir);
		gui = new Communicator(opts);
		waitForLog(gui, "Settings loaded");
		waitFor("connected", () -> gui.isConnected());
		assertEquals("Dash", gui.getModel().getName());
		// Elements come in dashboard-file order, so the parameter editor is first and the variable
		// second.
		Element[] elements = gui.pnlElements.getElements();
		assertEquals(2, elements.length);
		MaskParameterEditor editor = (MaskParameterEditor) elements[0];
		Element speed = elements[1];
		JTable table = onEdt(() -> find(gui.pnlElements, JTable.class, x -> true));
		// Column 1 holds the element itself, column 2 is the editable Data cell, and column 3
		// holds the unit.
		assertSame(editor, onEdt(() -> table.getValueAt(0, 1)));
		assertEquals("Speed gain", editor.getValue().getAlias());
		assertEquals("rpm", onEdt(() -> table.getValueAt(1, 3)));

		// download the editable value (1.5), spoil it locally, then read everything back
		gui.protocol.putRAMBlock16Bit(0x8a40L, 100);
		click("Download editable values");
		// The button is disabled while the download runs, so waiting for it to be enabled again
		// and for the editor to be synchronized marks the end of the download.
		waitFor("downloaded", () -> button(gui.getContentPane(), JButton.class, "Download editable values").isEnabled()
				&& editor.isSynchronized());
		// The local value changes without a download, so reading 1.5 back afterwards proves the
		// value came from the target.
		editor.getMaskParameter().setValue("7");
		click("Update values");
		// value returns NaN until the text parses, so the comparison stays false until then.
		waitFor("updated", () -> speed.isSynchronized() && value(editor) == 1.5);
		assertEquals(200, Double.parseDouble(speed.getValue().getUserValue()), 0);
		assertNull(speed.getError());

		// edit the Data cell: a value in range goes to the target, one past the limit is refused
		onEdt(() -> {
			table.setValueAt("4", 0, 2);
			return null;
		});
		assertNull(editor.getError());
		// Setting 11 opens an error dialog, so it is queued rather than run through onEdt, and the
		// test thread waits for the dialog instead of blocking on it.
		SwingUtilities.invokeLater(() -> table.setValueAt("11", 0, 2));
		JDialog error = dialog("Error");
		onEdt(() -> {
			error.dispose();
			return null;
		});
		waitFor("limit error", () -> "Upper limit error".equals(editor.getError()));
		editor.getMaskParameter().setValue("7");
		click("Update values");
		// Reading back 4 shows the refused 11 never reached the target.
		waitFor("read back", () -> value(editor) == 4);
	}

	/** A running stand-in target for the model (its scope block id). */
	static TargetServer target(Model model) throws Exception {
		// The port argument is 0, and the real port is taken from getPort afterwards.
		TargetServer server = new TargetServer(new TargetDevice(6, 1, TargetServer.findProcessor("TMS320F28335"), 256, 0,
				model.getScopeParameterId()), 0);
		server.start();
		return server;
	}

	private static double value(MaskParameterEditor editor) {
		try {
			return Double.parseDouble(editor.getMaskParameter().getValue());
		} catch (Exception e) {
			return Double.NaN;
		}
	}

	private void click(String text) throws Exception {
		JButton b = onEdt(() -> button(gui.getContentPane(), JButton.class, text));
		waitFor(text + " enabled", b::isEnabled);
		// This returns before the click is handled, so callers must wait for its effects.
		SwingUtilities.invokeLater(b::doClick);
	}

	/**
	 * A Communicator config: TCP/IP to the stand-in on the port, connect when loaded, no model id
	 * warning; the MAP and dashboard file if not null.
	 */
	static void writeConfig(File file, int port, File map, File dashboard) throws Exception {
		// The archive gets Protocol.xml and then Communicator.xml, in insertion order.
		Map<String, byte[]> entries = new LinkedHashMap<>();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		XMLStreamWriter w = XMLOutputFactory.newInstance().createXMLStreamWriter(out, "utf-8");
		w.writeStartDocument("utf-8", "1.0");
		new LNetV6(new TCPIP("127.0.0.1", port), 1).writeXml(w);
		w.writeEndDocument();
		w.close();
		entries.put("Protocol.xml", out.toByteArray());
		out = new ByteArrayOutputStream();
		w = XMLOutputFactory.newInstance().createXMLStreamWriter(out, "utf-8");
		w.writeStartDocument("utf-8", "1.0");
		w.writeStartElement("Communicator");
		if (map != null) {
			w.writeStartElement("MapFile");
			w.writeCharacters(map.getAbsolutePath());
			w.writeEndElement();
		}
		if (dashboard != null) {
			w.writeStartElement("DashboardFile");
			w.writeCharacters(dashboard.getAbsolutePath());
			w.writeEndElement();
		}
		// Settings are written inside the Communicator element, after the optional file paths.
		Settings settings = new Settings();
		settings.startupConnect = true;
		settings.showModelIdWarning = false;
		settings.write(w);
		w.writeEndElement();
		w.writeEndDocument();
		w.close();
		entries.put("Communicator.xml", out.toByteArray());
		ConfigArchive.write(file, entries);
	}
}
