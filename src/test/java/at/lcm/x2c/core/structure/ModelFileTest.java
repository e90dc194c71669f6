/*
 * Checks that models survive a save-and-load cycle through XML and that older model files are
 * upgraded when read. buildModel assembles a small model with a subsystem enabled by a root
 * inport, a Gain whose mask value is converted, and an outport with a static parameter ID.
 * saveAndLoad writes that model, reads it into a fresh Model, compares structure and identifiers,
 * and writes it again to compare the text. The other tests copy fixture files from the test
 * resources into a temporary folder, so reading can rewrite them and leave backups there.
 */
package at.lcm.x2c.core.structure;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import at.lcm.x2c.utils.ControllerDataType;
import at.lcm.x2c.utils.Utils;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Model files: save and load, upgrade of older files.
 */
public class ModelFileTest {

	/**
	 * Empty path for the top-level system; SUB is the path of the single subsystem named Sub.
	 */
	private static final List<String> ROOT = Collections.emptyList();
	private static final List<String> SUB = Arrays.asList("Sub");

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@BeforeClass
	public static void useRepositoryLibrary() {
		// Runs once before any test and points the work directory at the JVM's working directory,
		// the repository root under the test runner.
		Utils.setWorkDirectory(new File(System.getProperty("user.dir")));
	}

	/**
	 * Inport -> Gain -> (Sub, enabled by the inport: Gain) -> Outport.
	 */
	private static Model buildModel() throws Exception {
		Model model = new Model("Demo", 1e-3);
		model.addBlock(ROOT, ModelTest.block("General", "Inport", "u"));
		model.addBlock(ROOT, ModelTest.block("General", "Gain", "K"));
		model.addBlock(SUB, ModelTest.block("General", "Gain", "K2"));
		model.addBlock(ROOT, ModelTest.block("General", "Outport", "y"));
		model.connectBlocks(ROOT, "u", "Out", ROOT, "K", "In");
		model.connectBlocks(ROOT, "K", "Out", SUB, "K2", "In");
		model.connectBlocks(SUB, "K2", "Out", ROOT, "y", "In");
		// The enable signal is the Out port of root inport u, in RESET mode; saveAndLoad checks
		// both after loading.
		model.getSystem().getSystem("Sub").addEnableBlock(model.getInport(ROOT, "u"), "Out", EnableMode.RESET);
		// The mask value must be set before convertParameters, which derives the implementation
		// parameter V from it; after loading, the test expects V as 16384.
		model.getControlBlock(ROOT, "K").getMask().getMaskParameter("Gain").setValue("0.5");
		model.getControlBlock(ROOT, "K").convertParameters();
		// The static ID is set before updateParameterIdentifiers; after loading, the outport must
		// still report ID 7 and the static flag.
		model.getOutport(ROOT, "y").setStaticParamId(7);
		model.updateParameterIdentifiers();
		return model;
	}

	@Test
	public void saveAndLoad() throws Exception {
		Model model = buildModel();
		// Given a folder, writeToXml names the file after the model, so Demo.xml is created here.
		model.writeToXml(tmp.getRoot().getPath());
		File file = new File(tmp.getRoot(), "Demo.xml");

		Model loaded = new Model();
		loaded.readFromXml(file.getPath());

		assertEquals("Demo", loaded.getName());
		assertEquals(1e-3, loaded.getSampleTime(), 0);
		assertEquals(model.getModelId(), loaded.getModelId());
		ControlBlock gain = loaded.getControlBlock(ROOT, "K");
		ControlBlock gain2 = loaded.getControlBlock(SUB, "K2");
		assertEquals("0.5", gain.getMask().getMaskParameter("Gain").getValue());
		assertEquals(16384, gain.getUsedImplementationParameter("V").getData().getReal(0, 0), 0);
		// assertSame requires the loaded links to point at the very block objects the loaded model
		// holds, not at equal copies.
		assertSame(loaded.getInport(ROOT, "u"), gain.getPreviousBlocks()[0]);
		assertSame(gain, gain2.getPreviousBlocks()[0]);
		assertSame(loaded.getOutport(ROOT, "y"), gain2.getNextBlocks()[0]);
		assertEquals(7, loaded.getOutport(ROOT, "y").getParameterId());
		assertTrue(loaded.getOutport(ROOT, "y").isStaticParameterId());
		// K2 has no static ID, so its ID comes from updateParameterIdentifiers and must be carried
		// through the file.
		assertEquals(model.getControlBlock(SUB, "K2").getParameterId(), gain2.getParameterId());
		EnableBlock enable = gain2.getSystem().getNextEnableBlock();
		assertEquals("u", enable.getName());
		assertEquals(EnableMode.RESET, gain2.getSystem().getEnableMode());

		// a saved file loads unchanged
		loaded.writeToXml(tmp.getRoot().getPath(), "Again");
		// The DateLastChange attribute is stripped from both texts because it may differ between
		// two writes; everything else must match exactly.
		assertEquals(content(file).replaceAll("DateLastChange=\"[^\"]*\"", ""),
				content(new File(tmp.getRoot(), "Again.xml")).replaceAll("DateLastChange=\"[^\"]*\"", ""));
	}

	@Test
	public void olderFileIsUpgradedWithBackup() throws Exception {
		File file = copyFixture("Model_V_0_23.xml");

		Model model = new Model();
		model.readFromXml(file.getPath());

		// Reading an older file rewrites it in place, with the current version comment right after
		// the XML declaration.
		assertTrue(content(file).startsWith("<?xml version=\"1.0\" encoding=\"utf-8\"?><!--V.0.32-->"));
		// The backup name is the file name plus .bkp_ and the old version, with its dots turned
		// into underscores.
		File backup = new File(tmp.getRoot(), "Model_V_0_23.xml.bkp_V_0_23");
		assertTrue(content(backup).contains("<!--V.0.23-->"));
		// enabled blocks of older files are placed in an enabled subsystem
		ControlBlock gain = model.getControlBlock(Arrays.asList("Enabled_u_Out"), "K2");
		assertEquals("2.5", gain.getMask().getMaskParameter("Gain").getValue());
		assertEquals("FiP16", gain.getUsedImplName());
		assertEquals(EnableMode.HELD, gain.getSystem().getEnableMode());
		assertSame(model.getControlBlock(ROOT, "K"), gain.getPreviousBlocks()[0]);
		assertSame(model.getOutport(ROOT, "y"), gain.getNextBlocks()[0]);
		assertEquals(ControllerDataType.INT16, model.getInport(ROOT, "u").getDataType());
	}

	@Test
	public void indentedOlderFileIsUpgraded() throws Exception {
		File file = copyFixture("Model_V_0_23.xml");
		String text = content(file);
		// Everything before <Model (the declaration and version comment) stays as it was, so only
		// the document element gains whitespace.
		int root = text.indexOf("<Model");
		// an editor's indentation: whitespace before each start tag of the document element
		Files.write(file.toPath(), (text.substring(0, root)
				+ text.substring(root).replaceAll(">(?=<[A-Za-z])", ">\n\t")).getBytes(StandardCharsets.UTF_8));

		Model model = new Model();
		model.readFromXml(file.getPath());

		ControlBlock gain = model.getControlBlock(Arrays.asList("Enabled_u_Out"), "K2");
		assertEquals("2.5", gain.getMask().getMaskParameter("Gain").getValue());
		assertSame(model.getOutport(ROOT, "y"), gain.getNextBlocks()[0]);
	}

	@Test
	public void firstVersionFileIsUpgradedThroughAllSteps() throws Exception {
		File file = copyFixture("Model_V_0_0.xml");

		Model model = new Model();
		model.readFromXml(file.getPath());

		// The oldest fixture goes through every upgrade step; these checks cover values that only
		// later steps supply, such as the library name and implementation.
		assertTrue(model.isScopeUsed());
		assertEquals(1e-4, model.getSampleTime(), 0);
		ControlBlock gain = model.getControlBlock(ROOT, "K");
		assertEquals("General", gain.getLibraryName());
		assertEquals("FiP16", gain.getUsedImplName());
		// The parameters are converted explicitly here before V is checked as 20480.
		gain.convertParameters();
		assertEquals(20480, gain.getUsedImplementationParameter("V").getData().getReal(0, 0), 0);
		assertSame(gain, model.getOutport(ROOT, "y").getPreviousBlocks()[0]);
		assertEquals(ControllerDataType.INT16, model.getOutport(ROOT, "y").getDataType());
	}

	@Test
	public void newerFileAndFileWithoutVersionAreRefused() throws Exception {
		File file = copyFixture("Model_V_0_23.xml");
		String text = content(file);
		// A version comment above the current one must be refused as a future version.
		Files.write(file.toPath(), text.replace("<!--V.0.23-->", "<!--V.0.33-->").getBytes(StandardCharsets.UTF_8));
		assertRefused(file, "future version");
		// With the version comment removed, loading fails at identifier verification.
		Files.write(file.toPath(), text.replace("<!--V.0.23-->", "").getBytes(StandardCharsets.UTF_8));
		assertRefused(file, "identifier verification failed");
	}

	/**
	 * Fails if the file loads at all; on refusal the exception message is passed as the assertion
	 * text, so a wrong message is shown in the failure.
	 */
	private static void assertRefused(File file, String message) throws Exception {
		try {
			new Model().readFromXml(file.getPath());
			fail("file accepted");
		} catch (ModelFileException e) {
			assertTrue(e.getMessage(), e.getMessage().contains(message));
		}
	}

	private File copyFixture(String name) throws Exception {
		File file = new File(tmp.getRoot(), name);
		// A name without a leading slash resolves relative to this class's package; each test gets
		// a new temporary folder, so the target never exists yet.
		Files.copy(getClass().getResourceAsStream(name), file.toPath());
		return file;
	}

	private static String content(File file) throws Exception {
		return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
	}
}
