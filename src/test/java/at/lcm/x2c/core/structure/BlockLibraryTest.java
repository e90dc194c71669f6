/*
 * Loads every block XML of every library found through LibraryUtils via BlockManager and checks
 * its library and name. For each control block it also runs the parameter conversion forth and
 * back for every implementation. A second test checks that an unknown block name gives null and
 * that a block file without BlockId is refused.
 */
package at.lcm.x2c.core.structure;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import at.lcm.x2c.utils.LibraryUtils;
import at.lcm.x2c.utils.Utils;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;

import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Blocks of the shipped block library.
 */
public class BlockLibraryTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@BeforeClass
	public static void useRepositoryLibrary() {
		// Points the shared static work directory at the folder the tests run from, so the library
		// lookups and the relative Library path below resolve inside the checkout.
		Utils.setWorkDirectory(new File(System.getProperty("user.dir")));
	}

	@Test
	public void everyLibraryBlockLoadsAndConverts() throws Exception {
		File libRoot = LibraryUtils.getLibraryRootDirectory();
		assertTrue(Arrays.asList(LibraryUtils.getLibraryNames(libRoot)).containsAll(Arrays.asList("Control", "General")));
		int blocks = 0;
		for (String lib : LibraryUtils.getLibraryNames(libRoot)) {
			for (String file : LibraryUtils.getXmlDirectory(lib, libRoot).list()) {
				// The block type is the file name without .xml, so Gain.xml gives Gain.
				String type = file.replace(".xml", "");
				Block block = BlockManager.getInstance().getBlock(lib, type);
				assertEquals(lib + "/" + type, lib, block.getLibraryName());
				assertEquals(type, block.getName());
				if (block instanceof ControlBlock) {
					ControlBlock ctrlBlock = (ControlBlock) block;
					// Each control block is added to a fresh Model before its conversion runs. Any
					// block that is not a control block is cast to IoBlock, so a third kind of
					// block would fail with ClassCastException.
					new Model().addBlock(Collections.<String>emptyList(), ctrlBlock);
					// each implementation finds its conversion class
					for (String imp : ctrlBlock.getExistingImplementationNames()) {
						ctrlBlock.setUsedImplementation(imp);
						ctrlBlock.convertParameters();
						ctrlBlock.revertParameters();
					}
				} else {
					// Only the block named Inport may report isInport as true.
					assertEquals("Inport".equals(type), ((IoBlock) block).isInport());
				}
				blocks++;
			}
		}
		// This is a lower bound and not an exact count, so adding blocks to the library does not
		// break the test.
		assertTrue(blocks >= 5);
	}

	@Test
	public void missingAndInvalidBlockFiles() throws Exception {
		assertNull(BlockManager.getInstance().getControlBlock("General", "NoSuchBlock"));

		File file = tmp.newFile("Gain.xml");
		String xml = new String(Files.readAllBytes(new File("Library/General/XML/Gain.xml").toPath()),
				StandardCharsets.UTF_8);
		// Removing the BlockId attribute from a copy of the shipped Gain file must make
		// loadBlockXML throw a BlockFileException that names the attribute.
		Files.write(file.toPath(), xml.replace(" BlockId=\"4\"", "").getBytes(StandardCharsets.UTF_8));
		try {
			Block.loadBlockXML(file);
			fail("invalid block file loaded");
		} catch (BlockFileException e) {
			assertTrue(e.getMessage().contains("BlockId"));
		}
	}
}
