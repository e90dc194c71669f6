/*
 * Builds small models in code from BlockManager blocks and a hand-written lookup table block file,
 * writes C code with Model.writeCCode into temporary folders and checks snippets of the generated
 * files. The options helper sets only the output folder and the HotInt and signal list flags,
 * which decide whether those extra files appear. Further tests cover a flat model without the
 * x2cModel structure and the mask parameter table of a block marked CoT. Two refusal tests, for a
 * finalized model and for clashing parameter ids, must leave no X2C.c behind.
 */
package at.lcm.x2c.core.structure;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import at.lcm.x2c.utils.ControllerDataType;
import at.lcm.x2c.utils.Utils;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * C code generation of a model built in code: Inport -> Gain -> Outport and Inport -> lookup
 * table (flash array) -> Outport.
 */
public class ModelCodeTest {

	/**
	 * An empty path stands for the top level of the model in addBlock and connectBlocks.
	 */
	private static final List<String> ROOT = Collections.emptyList();

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@BeforeClass
	public static void useRepositoryLibrary() {
		Utils.setWorkDirectory(new File(System.getProperty("user.dir")));
	}

	/** Lookup table block (FiP8, 257 values in a flash array) as a block file. */
	private File lookupTableFile() throws Exception {
		StringBuilder values = new StringBuilder("[");
		for (int i = 0; i <= 256; i++) {
			// Writes the 257 values (i - 128) / 256 for i from 0 to 256, which run from -0.5 to
			// 0.5 in steps of 1/256, space separated inside brackets.
			values.append(i == 0 ? "" : " ").append((i - 128) / 256.0);
		}
		values.append("]");
		String xml = "<?xml version=\"1.0\" encoding=\"utf-8\"?><!--V.0.32--><ControlBlock BlockId=\"40\" BlockName=\"LookupTable\""
				+ " LibraryName=\"General\" Revision=\"1\" Order=\"0\" SampleTimeFactor=\"1\" TexFile=\"\" LibraryType=\"INTERNAL\""
				+ " PreNameSpace=\"at.lcm.x2c\" DirectFeedThrough=\"true\" ParameterId=\"0\" IsStaticId=\"false\" IsCoT=\"false\""
				+ " TaskLabel=\"\" DefaultImplementation=\"FiP8\" UsedImplementation=\"FiP8\"><BlockLicense Type=\"\">"
				+ "<CopyrightStatement></CopyrightStatement><LicenseStatement></LicenseStatement><Header></Header></BlockLicense>"
				+ "<Description>Lookup table</Description><Mask Name=\"LookupTable\"><ParameterContainer>"
				+ "<MaskParameter Name=\"Lookup\" Prompt=\"Table\"><Description>Table</Description><MaskDouble><Value><Numeric>"
				+ values + "</Numeric></Value><DefaultValue><Numeric>" + values + "</Numeric></DefaultValue></MaskDouble>"
				+ "</MaskParameter></ParameterContainer><InportContainer><MaskInport Name=\"In\"><Description>Input</Description>"
				+ "<ConnectedOutport Name=\"\"><BlockLink Name=\"\"></BlockLink></ConnectedOutport></MaskInport></InportContainer>"
				+ "<OutportContainer><MaskOutport Name=\"Out\"><Description>Output</Description></MaskOutport></OutportContainer>"
				+ "<Visualizations></Visualizations></Mask><ImplementationConfig><Implementation Id=\"1\" Name=\"FiP8\""
				+ " FriendlyName=\"8 Bit Fixed Point\" CFileName=\"LookupTable_FiP8.c\" HFileName=\"LookupTable_FiP8.h\""
				+ " UpdateEnabled=\"true\" ChecksumCFile=\"\" ChecksumHFile=\"\" AllowEmptyLoadFnc=\"false\"><Description>Table"
				+ "</Description><InportContainer><ImplementationInport Name=\"In\" DataType=\"INT8\"></ImplementationInport>"
				+ "</InportContainer><OutportContainer><ImplementationOutport Name=\"Out\" DataType=\"INT8\"></ImplementationOutport>"
				+ "</OutportContainer><ParameterContainer><ImplementationParameter Name=\"Table\" DataType=\"INT8\""
				+ " isLoadable=\"false\" isSaveable=\"false\" isArray=\"true\" isFlashArray=\"true\" arraySize=\"0\">"
				+ "<Description>Table</Description><Value><Numeric>0</Numeric></Value></ImplementationParameter>"
				+ "</ParameterContainer><Conversion Type=\"Java\"></Conversion><FunctionLink Status=\"false\" BlockName=\"\""
				+ " ImplementationName=\"\"></FunctionLink></Implementation></ImplementationConfig></ControlBlock>";
		// newFolder gives each call its own folder, so the test can build the model several times
		// without the file names clashing.
		File file = new File(tmp.newFolder(), "LookupTable.xml");
		Files.write(file.toPath(), xml.getBytes(StandardCharsets.UTF_8));
		return file;
	}

	private Model buildModel() throws Exception {
		BlockManager manager = BlockManager.getInstance();
		Model model = new Model("Codegen", 1e-4);
		Block block = manager.getInport();
		block.setMaskName("u");
		model.addBlock(ROOT, block);
		// The second inport and outport are set to INT8 to match the table's INT8 ports, while the
		// default ones carry the Gain path.
		IoBlock io = manager.getInport();
		io.setMaskName("u8");
		io.setDataType(ControllerDataType.INT8);
		model.addBlock(ROOT, io);
		ControlBlock gain = manager.getControlBlock("General", "Gain");
		gain.setMaskName("K");
		// The gain is set on the mask and then convertParameters runs. For the 16 bit Gain
		// implementation this yields V = 16384 with sfr = 15, because 16384 / 2^15 = 0.5.
		gain.getMask().getMaskParameter("Gain").setValue("0.5");
		gain.convertParameters();
		model.addBlock(ROOT, gain);
		ControlBlock table = (ControlBlock) Block.loadBlockXML(lookupTableFile());
		table.setMaskName("L");
		table.convertParameters();
		model.addBlock(ROOT, table);
		block = manager.getOutport();
		block.setMaskName("y");
		model.addBlock(ROOT, block);
		io = manager.getOutport();
		io.setMaskName("y8");
		io.setDataType(ControllerDataType.INT8);
		model.addBlock(ROOT, io);
		// Each call names the source path, block and port first, then the destination path, block
		// and port.
		model.connectBlocks(ROOT, "u", "Out", ROOT, "K", "In");
		model.connectBlocks(ROOT, "K", "Out", ROOT, "y", "In");
		model.connectBlocks(ROOT, "u8", "Out", ROOT, "L", "In");
		model.connectBlocks(ROOT, "L", "Out", ROOT, "y8", "In");
		return model;
	}

	private ModelWriterOptions options(File dir, boolean hotInt, boolean signals) {
		// The first and last constructor flags stay false, and the middle two switch the HotInt
		// and signal list files, as the missing files in the plain folder show.
		ModelWriterOptions opts = new ModelWriterOptions(false, hotInt, signals, false);
		opts.setWorkDirectory(dir);
		return opts;
	}

	private static String read(File dir, String name) throws Exception {
		return new String(Files.readAllBytes(new File(dir, name).toPath()), StandardCharsets.UTF_8);
	}

	@Test
	public void generateCode() throws Exception {
		Model model = buildModel();
		File plain = tmp.newFolder("plain");
		model.writeCCode(options(plain, false, false));

		String x2cC = read(plain, "X2C.c");
		assertTrue(x2cC, x2cC.contains("x2cModel.blocks.bK.V = 16384;"));
		assertTrue(x2cC, x2cC.contains("x2cModel.blocks.bK.sfr = 15;"));
		// The table block's field points at the first element of a flash array named after its
		// element type.
		assertTrue(x2cC, x2cC.contains("x2cModel.blocks.bL.Table = &FlashTable_int8[0];"));
		assertTrue(read(plain, "X2C.h").contains("#include \"LookupTable_FiP8.h\""));
		// -0.5 .. 0.5 in Q7
		String flashC = read(plain, "FlashTable.c").replaceAll("\\s", "");
		// Q7 multiplies each value by 128. The first value, -0.5, becomes -64. For i = 1 the value
		// is -127/256 × 128 = -63.5, written as -63. Near the end, 63.5 is written as 64, so
		// halves are rounded upward.
		assertTrue(flashC, flashC.contains("constint8FlashTable_int8[257]={-64,-63,-63,"));
		assertTrue(flashC, flashC.contains(",64,64};"));
		assertTrue(read(plain, "FlashTable.h").contains("extern const int8 FlashTable_int8[257];"));
		// With only a flash table in the model, RamTable.h is still written and says that it holds
		// no RAM tables.
		assertTrue(read(plain, "RamTable.h").contains("No RAM tables"));
		assertFalse(new File(plain, "HotInt.c").exists());
		assertFalse(new File(plain, "X2CSignals.c").exists());

		File all = tmp.newFolder("all");
		model.writeCCode(options(all, true, true));
		String hotInt = read(all, "HotInt.c");
		// There are two inputs, one for each inport of the model.
		assertTrue(hotInt, hotInt.contains("#define HOTINT_NUMBER_OF_INPUTS (2)"));
		// The 16 bit inport scales the double input by 32768 and clamps it to the range -32768 to
		// 32767. The INT8 outport is divided by 128 on the way back out.
		assertTrue(hotInt, hotInt.contains("x2cModel.inports.bu = (int16)toFixedPoint((inputs[0] * 1.0 + 0.0), 32768.0, -32768.0, 32767.0);"));
		assertTrue(hotInt, hotInt.contains("outputs[1] = fromFixedPoint((double)*x2cModel.outports.by8, 128.0) * 1.0 + 0.0;"));
		assertTrue(read(all, "HotInt.h").contains("HOTINT_EXPORT void HotInt_Init(void);"));
		String signals = read(all, "X2CSignals.c");
		assertTrue(signals, signals.contains("extern struct X2cModel x2cModel;"));
		// Each signal entry pairs the name block.port with the variable's address and its type.
		assertTrue(signals, signals.contains("{ \"K.Out\", &x2cModel.blocks.bK.Out, TYPE_INT16 },"));
	}

	@Test
	public void signalFilesOfFlatModel() throws Exception {
		BlockManager manager = BlockManager.getInstance();
		Model model = new Model("Flat", 1e-4);
		// With the structure disabled, each block becomes a separate global named T, then the
		// path, an underscore and the mask name, such as TSub_K, instead of a member of x2cModel.
		model.setStructureEnabled(false);
		Block block = manager.getInport();
		block.setMaskName("u");
		model.addBlock(ROOT, block);
		block = manager.getControlBlock("General", "Gain");
		block.setMaskName("K");
		// K sits in subsystem Sub while u stays at the top level, so the connection crosses
		// levels.
		model.addBlock(Collections.singletonList("Sub"), block);
		model.connectBlocks(ROOT, "u", "Out", Collections.singletonList("Sub"), "K", "In");
		model.writeCCode(options(tmp.getRoot(), false, true));

		String signals = read(tmp.getRoot(), "X2CSignals.c");
		assertFalse(signals, signals.contains("x2cModel"));
		assertTrue(signals, signals.contains("extern GAIN_FIP16 TSub_K;"));
		assertTrue(signals, signals.contains("{ \"K.Out\", &TSub_K.Out, TYPE_INT16 },"));
		assertTrue(read(tmp.getRoot(), "X2C.c").contains("GAIN_FIP16 TSub_K;"));
	}

	@Test
	public void finalizedModelIsRefused() throws Exception {
		Model model = buildModel();
		// After setAuxModelId, writeCCode must throw this message before it writes any file.
		model.setAuxModelId();
		try {
			model.writeCCode(options(tmp.getRoot(), false, false));
			fail("finalized model generated code");
		} catch (Exception e) {
			assertEquals("Code generation is not permitted for finalized Models", e.getMessage());
		}
		assertFalse(new File(tmp.getRoot(), "X2C.c").exists());
	}

	@Test
	public void clashingParameterIdsAreRefused() throws Exception {
		Model model = buildModel();
		// Both blocks get static parameter id 3, and the clash must be detected before X2C.c is
		// written.
		model.getControlBlock("K").setStaticParamId(3);
		model.getControlBlock("L").setStaticParamId(3);
		try {
			model.writeCCode(options(tmp.getRoot(), false, false));
			fail("parameter id clash accepted");
		} catch (Exception e) {
			assertEquals("Static Parameter Identifier conflict", e.getMessage());
		}
		assertFalse(new File(tmp.getRoot(), "X2C.c").exists());
	}

	@Test
	public void maskParamDataTableHoldsOneRowPerMaskParameter() throws Exception {
		BlockManager manager = BlockManager.getInstance();
		Model model = new Model("CoT", 1e-4);
		Block block = manager.getInport();
		block.setMaskName("u");
		model.addBlock(ROOT, block);
		ControlBlock integrator = manager.getControlBlock("Control", "I");
		integrator.setMaskName("I1");
		// Marking the integrator as CoT is what puts its mask parameters into maskParamDataTable.
		integrator.setCoT(true);
		model.addBlock(ROOT, integrator);
		model.connectBlocks(ROOT, "u", "Out", ROOT, "I1", "In");
		model.writeCCode(options(tmp.getRoot(), false, false));

		// rows for Ki and ts_fact plus the end entry
		String x2cC = read(tmp.getRoot(), "X2C.c");
		assertTrue(x2cC, x2cC.contains("maskParamDataTable [3] = {"));
		// The declaration in X2C.h must carry the same size as the definition in X2C.c.
		assertTrue(read(tmp.getRoot(), "X2C.h").contains("maskParamDataTable[3];"));
	}
}
