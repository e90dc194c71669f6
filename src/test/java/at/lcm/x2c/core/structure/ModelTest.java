/*
 * Builds models in code from the shipped library and checks connections, sample time factors, the
 * block order that code generation sets, and the rejection of loops, duplicate labels, unknown
 * ports and mismatched types. It also checks parameter identifiers and the model id. Blocks are
 * addressed by a path of subsystem names plus their label, with ROOT for the top level and SUB for
 * the subsystem Sub. buildModel supplies the common model, and options sends generated C code into
 * the temporary folder.
 */
package at.lcm.x2c.core.structure;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import at.lcm.x2c.utils.Utils;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Models built in code from the shipped block library: structure, order, sample time factors,
 * parameter ids and model identity.
 */
public class ModelTest {

	private static final List<String> ROOT = Collections.emptyList();
	private static final List<String> SUB = Arrays.asList("Sub");

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@BeforeClass
	public static void useRepositoryLibrary() {
		Utils.setWorkDirectory(new File(System.getProperty("user.dir")));
	}

	/**
	 * Inport and Outport come from their own BlockManager getters and ignore lib; any other type
	 * is looked up as a control block of lib. The label set here is the name that connectBlocks
	 * and the getters use.
	 */
	static Block block(String lib, String type, String label) throws Exception {
		BlockManager manager = BlockManager.getInstance();
		Block block;
		if (type.equals("Inport")) {
			block = manager.getInport();
		} else if (type.equals("Outport")) {
			block = manager.getOutport();
		} else {
			block = manager.getControlBlock(lib, type);
		}
		block.setMaskName(label);
		return block;
	}

	/**
	 * Inport -> I (Sub, ts_fact 4) -> Gain (Sub) -> Outport, Constant -> Outport.
	 */
	static Model buildModel() throws Exception {
		Model model = new Model("Demo", 1e-4);
		model.addBlock(ROOT, block("General", "Inport", "u"));
		Block integrator = model.addBlock(SUB, block("Control", "I", "Int"));
		// Only the integrator gets a factor; updateSampleTimeFactor spreads it in
		// buildModelInCode.
		integrator.setSampleTimeFactor(4);
		model.addBlock(SUB, block("General", "Gain", "K"));
		model.addBlock(ROOT, block("General", "Constant", "C"));
		model.addBlock(ROOT, block("General", "Outport", "y"));
		model.addBlock(ROOT, block("General", "Outport", "y2"));
		model.connectBlocks(ROOT, "u", "Out", SUB, "Int", "In");
		model.connectBlocks(SUB, "Int", "Out", SUB, "K", "In");
		// Connects by port index 0 instead of by name, from Sub up to the top level.
		model.connectBlocks(SUB, "K", 0, ROOT, "y", 0);
		model.connectBlocks(ROOT, "C", "Out", ROOT, "y2", "In");
		return model;
	}

	@Test
	public void buildModelInCode() throws Exception {
		Model model = buildModel();

		ControlBlock gain = model.getControlBlock(SUB, "K");
		assertEquals("Gain", gain.getName());
		// The unique id joins the path and the label with slashes.
		assertEquals("Sub/K", gain.getUniqueId(true));
		assertSame(model.getControlBlock(SUB, "Int"), gain.getPreviousBlocks()[0]);
		assertSame(model.getOutport(ROOT, "y"), gain.getNextBlocks()[0]);
		// Three control blocks (Int, K and C); Inports and Outports are counted separately.
		assertEquals(3, model.getControlBlocks().length);
		assertEquals(2, model.getOutports().length);

		// the time dependent integrator dictates the factor of the whole chain
		model.updateSampleTimeFactor();
		assertEquals(4, gain.getSampleTimeFactor());
		assertEquals(4, model.getInport(ROOT, "u").getSampleTimeFactor());
		// an untimed chain runs at the slowest rate in use
		assertEquals(4, model.getControlBlock(ROOT, "C").getSampleTimeFactor());

		// Writing C code into the temporary folder must produce the file named by
		// Model.C_SOURCE_NAME.
		model.writeCCode(options());
		assertTrue(new File(tmp.getRoot(), Model.C_SOURCE_NAME).isFile());
	}

	@Test
	public void reconnectedOrDisconnectedInportLeavesItsOutport() throws Exception {
		Model model = buildModel();
		// y was fed by K in Sub
		model.connectBlocks(ROOT, "C", "Out", ROOT, "y", "In");
		// Connecting C to y replaces the link from K, so K has no successors while C feeds y and
		// y2.
		assertEquals(0, model.getControlBlock(SUB, "K").getNextBlocks().length);
		assertEquals(2, model.getControlBlock(ROOT, "C").getNextBlocks().length);
		// Disconnecting y2's inport removes it from C's successors, which leaves only y.
		model.getOutport(ROOT, "y2").getMask().getMaskInport("In").disconnect();
		assertSame(model.getOutport(ROOT, "y"), model.getControlBlock(ROOT, "C").getNextBlocks()[0]);
		assertEquals(1, model.getControlBlock(ROOT, "C").getNextBlocks().length);
	}

	@Test
	public void blockOrderOfDirectFeedThroughChain() throws Exception {
		Model model = new Model("Chain", 1e-4);
		model.addBlock(ROOT, block("General", "Constant", "C"));
		model.addBlock(ROOT, block("General", "Gain", "K1"));
		model.addBlock(ROOT, block("General", "Gain", "K2"));
		model.addBlock(ROOT, block("General", "Outport", "y"));
		model.connectBlocks(ROOT, "C", "Out", ROOT, "K1", "In");
		model.connectBlocks(ROOT, "K1", "Out", ROOT, "K2", "In");
		model.connectBlocks(ROOT, "K2", "Out", ROOT, "y", "In");
		// code generation orders the blocks: upstream blocks get higher orders
		model.writeCCode(options());

		int k1 = model.getControlBlock(ROOT, "K1").getOrder();
		int k2 = model.getControlBlock(ROOT, "K2").getOrder();
		assertTrue("K1 runs before K2", k1 > k2);
	}

	@Test
	public void loopOfDirectFeedThroughBlocksIsRejected() throws Exception {
		Model model = new Model("Loop", 1e-4);
		model.addBlock(ROOT, block("General", "Gain", "K1"));
		model.addBlock(ROOT, block("General", "Gain", "K2"));
		model.connectBlocks(ROOT, "K1", "Out", ROOT, "K2", "In");
		// Two Gain blocks feeding each other form a loop with no block that breaks it. Connecting
		// them is accepted, and the error appears only when code is generated.
		model.connectBlocks(ROOT, "K2", "Out", ROOT, "K1", "In");
		try {
			model.writeCCode(options());
			fail("loop not detected");
		} catch (Exception e) {
			assertTrue(e.getMessage(), e.getMessage().startsWith("Invalid loop"));
		}
	}

	@Test
	public void duplicateLabelAndWrongPortsAreRejected() throws Exception {
		Model model = new Model("Bad", 1e-4);
		model.addBlock(ROOT, block("General", "Gain", "K"));
		model.addBlock(ROOT, block("General", "Constant", "C"));
		try {
			// Label K already exists at the top level, so this add throws.
			model.addBlock(ROOT, block("General", "Gain", "K"));
			fail("duplicate label accepted");
		} catch (Exception e) {
			assertTrue(e.getMessage().contains("already exists"));
		}
		try {
			// Names that do not exist as ports are rejected with a message that quotes the name.
			model.connectBlocks(ROOT, "C", "Out", ROOT, "K", "Nope");
			fail("unknown inport accepted");
		} catch (Exception e) {
			assertTrue(e.getMessage().contains("'Nope' not found"));
		}
		// FiP16 constant cannot feed a Float32 gain
		model.getControlBlock(ROOT, "K").setUsedImplementation("Float32");
		try {
			model.connectBlocks(ROOT, "C", "Out", ROOT, "K", "In");
			fail("incompatible types accepted");
		} catch (Exception e) {
			assertTrue(e.getMessage().startsWith("Incompatible data types"));
		}
	}

	@Test
	public void parameterIdentifiers() throws Exception {
		Model model = buildModel();
		Block constant = model.getControlBlock(ROOT, "C");
		Block outport = model.getOutport(ROOT, "y");
		// Ids 2 and 3 are fixed here, and updateParameterIdentifiers assigns free numbers to the
		// other blocks.
		constant.setStaticParamId(2);
		outport.setStaticParamId(3);

		model.updateParameterIdentifiers();

		assertEquals(2, constant.getParameterId());
		assertEquals(3, outport.getParameterId());
		// dynamic ids fill the gaps: control blocks first, sorted by unique id
		assertEquals(1, model.getControlBlock(SUB, "Int").getParameterId());
		// Int takes 1. Because 2 and 3 are static, K gets 4, then u gets 5 and y2 gets 6, and the
		// scope id follows as 7.
		assertEquals(4, model.getControlBlock(SUB, "K").getParameterId());
		assertEquals(5, model.getInport(ROOT, "u").getParameterId());
		assertEquals(6, model.getOutport(ROOT, "y2").getParameterId());
		assertEquals(7, model.getScopeParameterId());

		// Giving y2 the same static id as C makes the next update throw.
		model.getOutport(ROOT, "y2").setStaticParamId(2);
		try {
			model.updateParameterIdentifiers();
			fail("static id clash accepted");
		} catch (Exception e) {
			assertEquals("Static Parameter Identifier conflict", e.getMessage());
		}
		String[] conflicts = ModelUtils.getStaticParameterIdConflictMessage(model);
		// The message reads "2 | y2, C": the clashing id, then the blocks that hold it.
		assertEquals("2 | y2, C", conflicts[2]);
	}

	@Test
	public void modelIdentityAndFinalisation() throws Exception {
		Model model = buildModel();
		model.updateParameterIdentifiers();
		long id = model.getModelId();
		// A second model built the same way gets the same id, so the id follows the model's
		// content and not the object.
		assertEquals(id, buildModelWithIds().getModelId());

		// Switching K's implementation changes the id, and switching back restores it.
		model.getControlBlock(SUB, "K").setUsedImplementation("Float32");
		assertNotEquals(id, model.getModelId());
		model.getControlBlock(SUB, "K").setUsedImplementation("FiP16");
		assertEquals(id, model.getModelId());

		// After setAuxModelId stores the current id, writeCCode refuses to run; clearAuxModelId
		// removes the stored id again.
		model.setAuxModelId();
		assertEquals(Long.valueOf(id), model.getAuxModelId());
		try {
			model.writeCCode(options());
			fail("finalized model generated code");
		} catch (Exception e) {
			assertEquals("Code generation is not permitted for finalized Models", e.getMessage());
		}
		model.clearAuxModelId();
		assertNull(model.getAuxModelId());
	}

	private static Model buildModelWithIds() throws Exception {
		Model model = buildModel();
		model.updateParameterIdentifiers();
		return model;
	}

	/**
	 * Sends all generated files into the test's temporary folder.
	 */
	private ModelWriterOptions options() {
		ModelWriterOptions opts = new ModelWriterOptions();
		opts.setWorkDirectory(tmp.getRoot());
		return opts;
	}
}
