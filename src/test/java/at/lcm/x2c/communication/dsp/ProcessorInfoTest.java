/*
 * Tests the processor catalogue from CreateDspInfo and the vendor MAP file readers. Each catalogue
 * entry must survive a save to an XML file and a load back from it, and must be found again by its
 * processor id. Each MAP file reader must return the expected symbol addresses or refuse input it
 * cannot parse. byType looks an entry up by type name, xml serialises an entry to a string so two
 * entries can be compared by content, and resource resolves a MAP file stored beside this class to
 * an absolute path.
 */
package at.lcm.x2c.communication.dsp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;

import at.lcm.x2c.utils.MapFileData;

import java.io.File;
import java.io.IOException;
import java.io.StringWriter;
import java.math.BigInteger;
import java.util.HashSet;
import java.util.Set;

import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamWriter;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Processor data base, its XML files and the vendor MAP file parsers. */
public class ProcessorInfoTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void everyProcessorReadsBackEqualAndIsFoundById() throws Exception {
		Set<String> files = new HashSet<String>();

		for (ProcessorInfo info : CreateDspInfo.createAll()) {
			File file = new File(tmp.getRoot(), info.getType() + ".xml");
			// Set.add returns false for a name already seen, so two entries sharing a type would
			// fail here rather than silently overwrite each other's file.
			assertEquals("one file per type", true, files.add(file.getName()));
			info.saveXML(file);

			ProcessorInfo loaded = ProcessorInfo.loadXML(file);
			// The loaded object must be the same concrete subclass, and the comparison then goes
			// through the serialised XML of both objects, not through equals.
			assertSame(info.getClass(), loaded.getClass());
			assertEquals(xml(info), xml(loaded));

			assertEquals(info.getType(), ProcessorInfo.fromProcessorId(info.getProcessorId()).getType());
		}

		// The id is packed from three shifted fields: (1 << 12) | (4 << 4) | 3 = 0x1000 | 0x40 | 3
		// = 0x1043, which must resolve to the F28335.
		ProcessorInfo f28335 = ProcessorInfo.fromProcessorId((1 << 12) | (4 << 4) | 3);
		assertEquals("TMS320F28335", f28335.getType());
		assertEquals("TMS320F28xx", f28335.getSeries());
		// A 32 bit width yields 2 for this part, which matches the LNet tests where a 32 bit write
		// fills two consecutive addresses.
		assertEquals(2, f28335.getDataWidthSize((short) 32));
		// (2 << 12) | (3 << 4) | 5 = 0x2035 is looked up only for its vendor string.
		assertEquals("Microchip", ProcessorInfo.fromProcessorId((2 << 12) | (3 << 4) | 5).getVendor());
	}

	@Test
	public void unknownProcessorIdIsInvalidDevice() {
		try {
			ProcessorInfo.fromProcessorId(0x0FFF);
			fail("unknown id accepted");
		} catch (InvalidDeviceException ex) {
			// The message shows the id as 0x followed by four upper-case hex digits, so 0x0FFF
			// keeps its leading zero.
			assertEquals("Unknown processor ID 0x0FFF", ex.getMessage());
		}
	}

	@Test
	public void mapFilesGiveSymbolAddresses() throws Exception {
		// processor type, MAP file, symbol, address; a null address means the symbol is left out
		Object[][] cases = {
				{ "TMS320F28335", "ti_c28x.map", "speed", 0x8a40L },
				{ "TMS320F28335", "ti_c28x.map", "CPU_Load", 0xc000L },
				{ "TMS320F28335", "ti_c28x.map", "_stack", null },
				{ "TMS320F28379D", "ti_c28x.map", "_speed", 0x8a40L },
				{ "TM4C123GH6PM", "ti_tm4c.map", "speed", 0x20000200L },
				{ "TM4C123GH6PM", "ti_tm4c.map", "__TI_static_base__", null },
				{ "dsPIC33EP256MC502", "mchp_xc16.map", "CPU_Load", 0x1002L },
				{ "dsPIC33EP256MC502", "mchp_xc16.map", "main", 0x200L },
				{ "Generic_dsPIC", "mchp_xc16.map", "speed", 0x1000L },
				{ "PIC32MZ2048EC", "gnu_ld.map", "speed", 0xa0000200L },
				{ "STM32F407VG", "gnu_ld.map", "main", 0x9d001000L },
				{ "STM32F407VG", "gnu_ld.map", "__bss_start", null },
				{ "XMC4800F144K2048", "gnu_ld.map", "speed", 0xa0000200L },
				{ "STM32F407VG", "stm_keil.map", "speed", 0x20000010L },
				{ "STM32F407VG", "stm_keil.map", "main", 0x08000199L },
				{ "R5F562TA62DFP", "renesas.map", "speed_of_the_motor_in_rpm", 0x4L },
				{ "R5F562TA62DFP", "renesas.map", "CPU_Load", 0x8L },
				{ "MPC5346L", "freescale.map", "speed", 0x40000000L },
				{ "MPC5346L", "freescale.map", "main", null },
				{ "TC387QP", "aurix.map", "speed", 0x70000010L },
				{ "TC387QP", "aurix.map", "main", 0x80010000L },
				{ "TC387QP", "aurix.map", "x", null } };

		// Each case parses its MAP file again. A symbol that is not reported makes
		// getSymbolAddress throw IllegalArgumentException, and that outcome passes only when the
		// expected address is null.
		for (Object[] curCase : cases) {
			MapFileData data = byType((String) curCase[0]).getMapFileContent(resource((String) curCase[1]));
			String what = curCase[0] + " " + curCase[1] + " " + curCase[2];
			try {
				BigInteger address = data.getSymbolAddress((String) curCase[2]);
				// Both sides are boxed to Long, so an address above 0x7FFFFFFF such as 0xa0000200
				// still compares equal to the parsed value.
				assertEquals(what, curCase[3], address.longValue());
			} catch (IllegalArgumentException ex) {
				// This line is reached only through the exception, and it fails when the case
				// expected an address, so the message names the case that lost its symbol.
				assertEquals(what, null, curCase[3]);
			}
		}

		// code symbols are no variables
		assertArrayEquals(new String[] { "speed" },
				byType("STM32F407VG").getMapFileContent(resource("stm_keil.map")).getVariableSymbolNames());
	}

	@Test
	public void unsupportedMapFilesAreRefused() throws Exception {
		try {
			// a TI MAP file without the symbol table
			byType("TMS320F28335").getMapFileContent(resource("gnu_ld.map"));
			fail("TI MAP file without symbol table accepted");
		} catch (IOException ex) {
			// Reading a GNU linker MAP file as a TI part must fail with an IOException carrying
			// exactly this message.
			assertEquals("Invalid MAP file format", ex.getMessage());
		}
		try {
			// Generic cores must throw an IOException, and any message is accepted.
			byType("Generic_C28x").getMapFileContent(resource("ti_c28x.map"));
			fail("generic core read a MAP file");
		} catch (IOException ex) {
			// no parser for generic cores
		}
	}

	/**
	 * Each lookup walks the list returned by a fresh createAll call. A type name that is not in
	 * the catalogue is a mistake in the test data and is reported as IllegalArgumentException with
	 * that name.
	 */
	private static ProcessorInfo byType(String type) {
		for (ProcessorInfo info : CreateDspInfo.createAll()) {
			if (info.getType().equals(type)) {
				return info;
			}
		}
		throw new IllegalArgumentException(type);
	}

	private static String xml(ProcessorInfo info) throws Exception {
		StringWriter out = new StringWriter();
		XMLStreamWriter xmlWriter = XMLOutputFactory.newInstance().createXMLStreamWriter(out);
		info.obj2xml(xmlWriter);
		// Closing the stream writer flushes any pending output into the StringWriter before its
		// text is taken.
		xmlWriter.close();
		return out.toString();
	}

	private static String resource(String name) throws Exception {
		// getResource returns null when no file of that name sits beside this class, and the toURI
		// call on null then throws NullPointerException.
		return new File(ProcessorInfoTest.class.getResource(name).toURI()).getAbsolutePath();
	}
}
