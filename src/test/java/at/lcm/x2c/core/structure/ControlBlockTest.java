/*
 * Tests how a ControlBlock converts its mask parameters into implementation parameters and reverts
 * them. It covers Java conversions of library blocks as well as Python and JavaScript conversion
 * scripts. Blocks come from the library under the working directory, from library XML copied and
 * edited in a temporary folder, or from block XML assembled by libraryBlock out of number and
 * choice fragments. Each block is placed in a new Model before use. Tests run convertParameters
 * and then read implementation values, or call revertParameters and compare mask values; failure
 * tests check which values remain after a conversion throws.
 */
package at.lcm.x2c.core.structure;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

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
 * Mask to implementation parameter conversion and back (Java, Python and JavaScript conversions).
 */
public class ControlBlockTest {

	/**
	 * The empty path places blocks at the top level of the model.
	 */
	private static final List<String> ROOT = Collections.emptyList();

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@BeforeClass
	public static void useRepositoryLibrary() {
		// Points the library lookup at the directory the tests run from, so the shipped library
		// files are used.
		Utils.setWorkDirectory(new File(System.getProperty("user.dir")));
	}

	/**
	 * Takes the General Gain block in its default implementation, FiP16 as
	 * invalidMaskValueAndImplementationName shows, labels it K and puts it into a new model.
	 */
	private static ControlBlock gain(double gain) throws Exception {
		ControlBlock block = BlockManager.getInstance().getControlBlock("General", "Gain");
		block.setMaskName("K");
		new Model().addBlock(ROOT, block);
		// String.valueOf(0.5) gives "0.5", the exact text the revert checks compare against.
		block.getMask().getMaskParameter("Gain").setValue(String.valueOf(gain));
		return block;
	}

	/**
	 * Reads element (0, 0) of the parameter data, the single value of a scalar parameter.
	 */
	private static double value(ControlBlock block, String param) throws Exception {
		return block.getUsedImplementationParameter(param).getData().getReal(0, 0);
	}

	@Test
	public void javaConversionGainFiP16() throws Exception {
		ControlBlock block = gain(0.5);

		block.convertParameters();
		// 16384 / 2^15 = 0.5, so V = 16384 together with sfr = 15 represents the gain 0.5.
		assertEquals(16384, value(block, "V"), 0);
		assertEquals(15, value(block, "sfr"), 0);

		// The mask is changed to 3 without a conversion. revertParameters rebuilds the mask from V
		// and sfr, so it reads 0.5 again.
		block.getMask().getMaskParameter("Gain").setValue("3");
		block.revertParameters();
		assertEquals("0.5", block.getMask().getMaskParameter("Gain").getValue());
	}

	@Test
	public void failedConversionRestoresAllValues() throws Exception {
		ControlBlock block = gain(0.5);
		block.convertParameters();

		// out of the 16 bit fixed point range
		block.getMask().getMaskParameter("Gain").setValue("1e9");
		try {
			// The second conversion throws. The mask text and V must then equal what the first
			// conversion left.
			block.convertParameters();
			fail("conversion of an invalid gain succeeded");
		} catch (IllegalArgumentException e) {
			assertEquals("Q Format error", e.getMessage());
		}
		assertEquals("0.5", block.getMask().getMaskParameter("Gain").getValue());
		assertEquals(16384, value(block, "V"), 0);
	}

	@Test
	public void invalidMaskValueAndImplementationName() throws Exception {
		ControlBlock block = gain(0.5);
		try {
			// Text that is not a number is rejected, and the mask keeps 0.5.
			block.getMask().getMaskParameter("Gain").setValue("abc");
			fail("invalid mask value accepted");
		} catch (Exception e) {
			assertEquals("0.5", block.getMask().getMaskParameter("Gain").getValue());
		}
		try {
			// An unknown implementation name is rejected, and FiP16 stays in use.
			block.setUsedImplementation("FiP99");
			fail("unknown implementation accepted");
		} catch (Exception e) {
			assertEquals("FiP16", block.getUsedImplName());
		}
	}

	@Test
	public void pythonConversion() throws Exception {
		// The convert script sets cp_V to twice mp_Gain, and the revert script sets mp_Gain to
		// half of cp_V.
		ControlBlock block = scriptGain("Python", "py", "cp_V = mp_Gain * 2\n", "mp_Gain = cp_V / 2\n");
		scriptConversion(block);
	}

	@Test
	public void javaScriptConversion() throws Exception {
		ControlBlock block = scriptGain("JavaScript", "js", "var cp_V = mp_Gain * 2;\n", "var mp_Gain = cp_V / 2;\n");
		scriptConversion(block);
	}

	private static void scriptConversion(ControlBlock block) throws Exception {
		// Convert gives 0.75 × 2 = 1.5. After V is set to 5.0, revert gives 5.0 / 2 = 2.5, so both
		// directions pass through the script.
		block.getMask().getMaskParameter("Gain").setValue("0.75");
		block.convertParameters();
		assertEquals(1.5, value(block, "V"), 0);

		block.getUsedImplementationParameter("V").setValue(5.0);
		block.revertParameters();
		assertEquals("2.5", block.getMask().getMaskParameter("Gain").getValue());
	}

	@Test
	public void failingScriptRestoresValues() throws Exception {
		// The convert script reads a name that is never defined, so running it fails.
		ControlBlock block = scriptGain("Python", "py", "cp_V = undefined_name\n", "mp_Gain = 1\n");
		block.getMask().getMaskParameter("Gain").setValue("0.75");
		try {
			block.convertParameters();
			fail("failing script succeeded");
		} catch (Exception e) {
			assertEquals("1", block.getMask().getMaskParameter("Gain").getValue());
			assertEquals(0, value(block, "V"), 0);
		}
	}

	/**
	 * Gain block of a test library whose Float32 implementation converts by scripts.
	 */
	private ControlBlock scriptGain(String language, String suffix, String convert, String revert)
			throws Exception {
		// Builds Library/Test in the temporary folder with a copy of the shipped Gain XML and the
		// two scripts next to it.
		File libDir = new File(tmp.getRoot(), "Library/Test");
		File xmlFile = new File(libDir, "XML/Gain.xml");
		xmlFile.getParentFile().mkdirs();
		String xml = new String(Files.readAllBytes(new File("Library/General/XML/Gain.xml").toPath()),
				StandardCharsets.UTF_8);
		// Switches the used implementation to Float32. In the first Float32 implementation entry,
		// it replaces the empty Java conversion with one of the given type and language: the lazy
		// group matches from Name="Float32" up to the nearest empty Java conversion tag, and $1
		// puts the skipped text back.
		xml = xml.replace("UsedImplementation=\"FiP16\"", "UsedImplementation=\"Float32\"")
				.replaceFirst("(Name=\"Float32\".*?)<Conversion Type=\"Java\"></Conversion>",
						"$1<Conversion Type=\"" + language + "\" Language=\"" + language + "\"></Conversion>");
		Files.write(xmlFile.toPath(), xml.getBytes(StandardCharsets.UTF_8));
		File scriptDir = new File(libDir, "Conversion/" + language);
		scriptDir.mkdirs();
		// Script names are ConvertMask2Imp_ or ConvertImp2Mask_ followed by block name,
		// implementation and language suffix, placed in Conversion/<language>.
		Files.write(new File(scriptDir, "ConvertMask2Imp_Gain_Float32." + suffix).toPath(),
				convert.getBytes(StandardCharsets.UTF_8));
		Files.write(new File(scriptDir, "ConvertImp2Mask_Gain_Float32." + suffix).toPath(),
				revert.getBytes(StandardCharsets.UTF_8));

		ControlBlock block = (ControlBlock) Block.loadBlockXML(xmlFile);
		new Model().addBlock(ROOT, block);
		// Confirms the edited XML took effect before the test relies on the scripts.
		assertEquals(language, block.getUsedImplementation().getConversion().getType().toString());
		return block;
	}
	@Test
	public void bandstopWideStopbandKeepsUnitDcGain() throws Exception {
		// Both float implementations run the same check, and impl labels a failing assertion.
		for (String impl : new String[] { "Float32", "Float64" }) {
			// fs = 10 kHz; prewarped edges 100 Hz / 1 kHz differ by more than 5.8, so the poles are real
			ControlBlock block = libraryBlock("Filter", "BandstopBiQ", impl,
					choice("characteristic", "Butterworth", "Butterworth", "Bessel", "Chebyshev")
							+ number("fc1", "100") + number("fc2", "1000") + number("rc", "3") + number("ts_fact", "1"),
					"FLOAT64", "b0", "b1", "b2", "a1", "a2");
			block.convertParameters();
			// A biquad's DC gain is H(z = 1) = (b0 + b1 + b2) / (1 + a1 + a2). A band stop must
			// pass DC unchanged, so the result must be 1.
			double dcGain = (value(block, "b0") + value(block, "b1") + value(block, "b2"))
					/ (1 + value(block, "a1") + value(block, "a2"));
			assertEquals(impl, 1.0, dcGain, 1e-9);
		}
	}

	@Test
	public void adaptivePT1FixedPointRevertGivesFmaxBack() throws Exception {
		// Convert followed by revert must give fmax back within 5, that is 1 percent of 500,
		// despite fixed point rounding in both implementations.
		for (String impl : new String[] { "FiP8", "FiP16" }) {
			ControlBlock block = libraryBlock("Control", "AdaptivePT1", impl,
					number("V", "1") + number("fmax", "500") + number("ts_fact", "1")
							+ choice("method", "zoh", "zoh", "tustin"),
					"INT16", "w_scale", "gain", "sfr");
			block.convertParameters();
			block.revertParameters();
			assertEquals(impl, 500, Double.parseDouble(block.getMask().getMaskParameter("fmax").getValue()), 5);
		}
	}

	@Test
	public void pidZeroCutoffRevertKeepsKd() throws Exception {
		// Cutoff fc = 0 is the edge case; reverting must still recover Kd = 0.01 to within 1e-12.
		ControlBlock block = libraryBlock("Control", "PID", "Float64",
				number("Kp", "1") + number("Ki", "10") + number("Kd", "0.01") + number("fc", "0")
						+ choice("initHandling", "initialize integral", "initialize integral", "initialize output")
						+ number("ts_fact", "1"),
				"FLOAT64", "b0", "b1", "b0d", "b1d", "a0d", "initHandling");
		block.convertParameters();
		block.revertParameters();
		assertEquals(0.01, Double.parseDouble(block.getMask().getMaskParameter("Kd").getValue()), 1e-12);
	}

	@Test
	public void floatSin2LimiterRevertGivesTimesBack() throws Exception {
		for (String impl : new String[] { "Float32", "Float64" }) {
			ControlBlock block = libraryBlock("General", "Sin2Limiter", impl,
					number("Tr", "0.01") + number("Tf", "0.02") + number("ts_fact", "1"), "FLOAT64", "RateUp", "RateDown");
			block.convertParameters();
			block.revertParameters();
			assertEquals(impl, 0.01, Double.parseDouble(block.getMask().getMaskParameter("Tr").getValue()), 1e-9);
			assertEquals(impl, 0.02, Double.parseDouble(block.getMask().getMaskParameter("Tf").getValue()), 1e-9);
		}
	}

	@Test
	public void floatUConstantKeepsValuesBeyondPi() throws Exception {
		// Value 10 must pass through both directions unchanged with zero tolerance in both float
		// implementations.
		for (String impl : new String[] { "Float32", "Float64" }) {
			ControlBlock block = libraryBlock("General", "uConstant", impl, number("Value", "10"), "FLOAT64", "K");
			block.convertParameters();
			assertEquals(impl, 10, value(block, "K"), 0);
			block.revertParameters();
			assertEquals(impl, 10, Double.parseDouble(block.getMask().getMaskParameter("Value").getValue()), 0);
		}
	}

	/**
	 * XML of a numeric mask parameter whose value and default are both the given text, with the
	 * name also used as the prompt.
	 */
	private static String number(String name, String value) {
		return "<MaskParameter Name=\"" + name + "\" Prompt=\"" + name + "\"><Description></Description><MaskDouble><Value><Numeric>"
				+ value + "</Numeric></Value><DefaultValue><Numeric>" + value + "</Numeric></DefaultValue></MaskDouble></MaskParameter>";
	}

	/**
	 * XML of a combo box mask parameter with the given value as both selection and default; items
	 * appear in Content in the order given.
	 */
	private static String choice(String name, String value, String... items) {
		StringBuilder xml = new StringBuilder("<MaskParameter Name=\"" + name + "\" Prompt=\"" + name
				+ "\"><Description></Description><MaskComboBox><Value><String>" + value + "</String></Value><DefaultValue><String>"
				+ value + "</String></DefaultValue><Content>");
		for (String item : items) {
			xml.append("<Item><String>").append(item).append("</String></Item>");
		}
		return xml.append("</Content></MaskComboBox></MaskParameter>").toString();
	}

	/**
	 * Block of a test library file whose Java conversion is the product's ConvFnc_&lt;block&gt;_&lt;impl&gt;.
	 */
	private ControlBlock libraryBlock(String lib, String name, String impl, String maskXml, String type,
			String... params) throws Exception {
		// Every implementation parameter is scalar, loadable and saveable, starts at 0 and takes
		// the given data type, except sfr, which is always UINT8.
		StringBuilder paramXml = new StringBuilder();
		for (String param : params) {
			paramXml.append("<ImplementationParameter Name=\"").append(param).append("\" DataType=\"")
					.append(param.equals("sfr") ? "UINT8" : type)
					.append("\" isLoadable=\"true\" isSaveable=\"true\" isArray=\"false\" isFlashArray=\"false\" arraySize=\"0\">")
					.append("<Description></Description><Value><Numeric>0</Numeric></Value></ImplementationParameter>");
		}
		// A complete ControlBlock file around the mask fragment and parameter list, with one
		// implementation named impl that is both default and used, and a Java conversion.
		String xml = "<?xml version=\"1.0\" encoding=\"utf-8\"?><!--V.0.32--><ControlBlock BlockId=\"900\" BlockName=\"" + name
				+ "\" LibraryName=\"" + lib + "\" Revision=\"1\" Order=\"0\" SampleTimeFactor=\"1\" TexFile=\"\" LibraryType=\"INTERNAL\""
				+ " PreNameSpace=\"at.lcm.x2c\" DirectFeedThrough=\"false\" ParameterId=\"0\" IsStaticId=\"false\" IsCoT=\"false\" TaskLabel=\"\""
				+ " DefaultImplementation=\"" + impl + "\" UsedImplementation=\"" + impl + "\"><BlockLicense Type=\"\"><CopyrightStatement>"
				+ "</CopyrightStatement><LicenseStatement></LicenseStatement><Header></Header></BlockLicense><Description></Description>"
				+ "<Mask Name=\"" + name + "\"><ParameterContainer>" + maskXml + "</ParameterContainer><InportContainer></InportContainer>"
				+ "<OutportContainer></OutportContainer><Visualizations></Visualizations></Mask><ImplementationConfig>"
				+ "<Implementation Id=\"1\" Name=\"" + impl + "\" FriendlyName=\"" + impl + "\" CFileName=\"\" HFileName=\"\""
				+ " UpdateEnabled=\"true\" ChecksumCFile=\"\" ChecksumHFile=\"\" AllowEmptyLoadFnc=\"false\"><Description></Description>"
				+ "<InportContainer></InportContainer><OutportContainer></OutportContainer><ParameterContainer>" + paramXml
				+ "</ParameterContainer><Conversion Type=\"Java\"></Conversion><FunctionLink Status=\"false\" BlockName=\"\""
				+ " ImplementationName=\"\"></FunctionLink></Implementation></ImplementationConfig></ControlBlock>";
		// Written under Library/<lib>/XML in the temporary folder and loaded through loadBlockXML,
		// the same way a library file is read.
		File xmlFile = new File(tmp.getRoot(), "Library/" + lib + "/XML/" + name + ".xml");
		xmlFile.getParentFile().mkdirs();
		Files.write(xmlFile.toPath(), xml.getBytes(StandardCharsets.UTF_8));
		ControlBlock block = (ControlBlock) Block.loadBlockXML(xmlFile);
		new Model().addBlock(ROOT, block);
		return block;
	}
}
