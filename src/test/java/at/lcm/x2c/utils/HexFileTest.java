/*
 * Loads Intel HEX and Motorola S-record images, compares the data blocks they yield and writes
 * them back, expecting the same text as the input. The helpers build record lines and write them
 * to temporary files. They also turn the loaded blocks into strings of address and length, or
 * address and content, for the assertions.
 */
package at.lcm.x2c.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import at.lcm.common.hex.HexBlock;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Application images as the Communicator loads them for the download. */
public class HexFileTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void intelAndMotorolaLoadSameBlocksAndSaveBack() throws Exception {
		File hex = resource("image.hex");
		File mot = resource("image.mot");
		HexFile intel = new IntelHexFile(1);
		HexFile motorola = new MotorolaHexFile();
		intel.load(hex);
		motorola.load(mot);

		// two blocks, the second across the 64k boundary (ELA records)
		assertEquals("[0x1000:32, 0x1fff0:32]", layout(intel));
		assertEquals(blocks(intel), blocks(motorola));

		assertSavedEquals(intel, hex);
		assertSavedEquals(motorola, mot);
	}

	@Test
	public void badChecksumIsRefused() throws Exception {
		try {
			// Each load must throw IOException; an image that loads despite its checksum fails the
			// test.
			new IntelHexFile(1).load(file(":10000000000102030405060708090A0B0C0D0E0F79", ":00000001FF"));
			fail("Intel checksum accepted");
		} catch (IOException ex) {
			// refused
		}
		try {
			new MotorolaHexFile().load(file("S0030000FC", "S16B028C738D335626E1EB18F1FEC76BF41BA9EFA3"));
			fail("S-record checksum accepted");
		} catch (IOException ex) {
			// refused
		}
	}

	@Test
	public void overlappingRecordsAreRefused() throws Exception {
		// out of order: 0x20, 0x18 (overlaps 0x20), 0x00, 0x10 (fills the gap), 0x28 (overlaps)
		IntelHexFile intel = new IntelHexFile(1);
		intel.load(file(record(0x20, 16, 0x11), record(0x18, 16, 0x22), record(0x00, 16, 0x33),
				record(0x10, 16, 0x44), record(0x28, 8, 0x55), ":00000001FF"));

		// The load keeps the record already covering an address. 0x18 and 0x28 overlap the record
		// at 0x20 and are left out, while 0x00 and 0x10 fill the range below it, giving one block
		// of 48 bytes.
		assertEquals("[0x0:48]", layout(intel));
		List<Byte> expected = new ArrayList<Byte>();
		expected.addAll(Collections.nCopies(16, (byte) 0x33));
		expected.addAll(Collections.nCopies(16, (byte) 0x44));
		expected.addAll(Collections.nCopies(16, (byte) 0x11));
		assertEquals(expected, intel.getData().getData());
	}

	@Test
	public void wordAddressedImagesSplitAt64k() throws Exception {
		// 16-bit words with word addresses (TI): 4 words below and 4 above the boundary
		File words = file(record(0xFFFC, 8, 0x01), ":020000040001F9", record(0x0000, 8, 0x02), ":00000001FF");
		IntelHexFile intel = new IntelHexFile(2);
		intel.load(words);
		// With two bytes per address, the four words at 0xFFFC end at 0xFFFF and the next record
		// continues at 0x10000, so the 16 bytes form one block.
		assertEquals("[0xfffc:16]", layout(intel));
		assertSavedEquals(intel, words);

		// Microchip: byte addresses in the file, 2 bytes per address unit
		File bytes = file(record(0xFFF8, 8, 0x01), ":020000040001F9", record(0x0000, 8, 0x02), ":00000001FF");
		IntelHexFile microchip = new IntelHexFile(2, true);
		microchip.load(bytes);
		// Byte address 0xFFF8 divided by 2 gives unit 0x7FFC. The 8 bytes after the boundary start
		// at unit 0x8000, which is 0x7FFC + 4, so again there is one block of 16 bytes.
		assertEquals("[0x7ffc:16]", layout(microchip));
		assertSavedEquals(microchip, bytes);
	}

	private static String record(int address, int count, int value) {
		short[] data = new short[count];
		java.util.Arrays.fill(data, (short) value);
		return IntelHexRecord.createDataRecord(address, data).getString().trim();
	}

	private static List<String> blocks(HexFile hexFile) {
		List<String> blocks = new ArrayList<String>();
		for (HexBlock block : hexFile.getData().getDataBlocks()) {
			blocks.add(Long.toHexString(block.getAddress()) + block.getData());
		}
		return blocks;
	}

	private static String layout(HexFile hexFile) {
		List<String> blocks = new ArrayList<String>();
		for (HexBlock block : hexFile.getData().getDataBlocks()) {
			blocks.add("0x" + Long.toHexString(block.getAddress()) + ":" + block.getData().size());
		}
		return blocks.toString();
	}

	private void assertSavedEquals(HexFile hexFile, File expected) throws IOException {
		File saved = tmp.newFile();
		hexFile.save(saved);
		assertEquals(read(expected), read(saved));
	}

	private static String read(File file) throws IOException {
		return new String(Files.readAllBytes(file.toPath()), StandardCharsets.US_ASCII);
	}

	private File file(String... lines) throws IOException {
		File file = tmp.newFile();
		// Every line ends with the platform separator, the last one too, which the byte-for-byte
		// comparison after saving relies on.
		Files.write(file.toPath(), (String.join(System.lineSeparator(), lines) + System.lineSeparator()).getBytes(StandardCharsets.US_ASCII));
		return file;
	}

	private static File resource(String name) throws Exception {
		// Going through a URI to a File works only while the resource lies in a directory, not
		// inside a jar.
		return new File(HexFileTest.class.getResource(name).toURI());
	}
}
