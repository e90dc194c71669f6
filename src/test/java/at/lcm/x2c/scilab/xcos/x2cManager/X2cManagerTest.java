/*
 * Checks X2cManager's conversion between library blocks and Xcos exprs tables without a window or
 * Scilab. An exprs table is a list of string rows tagged in their first column, and row finds one
 * by tag and name. A dummy-model block is turned into exprs by XcosExprs, rows are edited in
 * place, and getBlock rebuilds an X2cBlock from them. All tests share the X2cManager singleton and
 * the library set once before the class.
 */
package at.lcm.x2c.scilab.xcos.x2cManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import at.lcm.x2c.core.X2cBlock;
import at.lcm.x2c.core.librarymanager.X2cLibraryManager;
import at.lcm.x2c.gui.communicator.RmiMaskParameterUpdateEvent;
import at.lcm.x2c.scilab.xcos.xcosAdapter.XcosExprs;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The block jobs of the Xcos block dialog without its window and without Scilab: a new library
 * block gives exprs ('define'), exprs give the block back ('set'), old exprs are migrated.
 */
public class X2cManagerTest {

	/**
	 * Set once for the whole class, since the library manager is a shared instance.
	 */
	@BeforeClass
	public static void library() {
		// the block library of the repository
		X2cLibraryManager.getInstance().setWorkingDirectory(new File("."));
	}

	/**
	 * Returns the matching row itself, not a copy, so callers can edit the table through it, or
	 * null if there is no match.
	 */
	private static String[] row(String[][] exprs, String tag, String name) {
		for (String[] r : exprs) {
			if (r[0].equals(tag) && (name == null || r[1].equals(name))) {
				return r;
			}
		}
		return null;
	}

	@Test
	public void exprsOfNewBlockGiveTheBlockBack() throws Exception {
		X2cManager m = X2cManager.getInstance();
		// Column 3 of the header row is the label: setting it to K1 later gives getLabel() K1.
		String[][] exprs = new XcosExprs(m.getBlockWithDummyModel("Gain", 0)).getExprs();
		assertEquals(Arrays.asList("X2C", "1", "Gain", "Gain", ""), Arrays.asList(exprs[0]));
		assertEquals("FiP16", row(exprs, "Implementation", null)[1]);

		row(exprs, "Param", "Gain")[2] = "2.5";
		row(exprs, "Implementation", null)[1] = "Float32";
		exprs[0][3] = "K1";
		// Every row matches the library block, so the result is not migrated, and it is not part
		// of a model.
		X2cBlock b = m.getBlock(exprs, "uid-1", 0.01);
		assertEquals("K1", b.getLabel());
		assertEquals("Float32", b.getUsedImplementationName());
		assertEquals(2.5, Double.parseDouble(b.getMask().getMaskParameter("Gain").getValue()), 0);
		assertFalse(b.isPartOfModel());
		assertFalse(b.isMigrated());
		// the block's exprs hold the edited values
		assertEquals("2.5", row(new XcosExprs(b).getExprs(), "Param", "Gain")[2]);
	}

	@Test
	public void oldExprsAreMigrated() throws Exception {
		X2cManager m = X2cManager.getInstance();
		// The rows are copied into an ArrayList because the list from Arrays.asList has a fixed
		// size and would reject remove and add.
		List<String[]> rows = new ArrayList<>(Arrays.asList(new XcosExprs(m.getBlockWithDummyModel("I", 0.001)).getExprs()));
		// Arrays compare by reference, and row returns the very array held in the list, so remove
		// finds it.
		rows.remove(row(rows.toArray(new String[0][]), "Param", "Ki"));
		rows.add(new String[] { "Param", "Kold", "1", "", "" });
		// toArray copies only the outer array, so this edit changes the row in the list.
		row(rows.toArray(new String[0][]), "Implementation", null)[1] = "FiP99";

		X2cBlock b = m.getBlock(rows.toArray(new String[0][]), "uid-2", 0.001);
		assertTrue(b.isMigrated());
		// The three edits give three migration messages: Ki restored, Kold dropped, and the
		// implementation back to FiP16.
		assertEquals(3, b.getMigrationMessages().size());
		assertEquals("FiP16", b.getUsedImplementationName());
		String[][] exprs = new XcosExprs(b).getExprs();
		assertTrue(row(exprs, "Param", "Ki") != null);
		assertEquals(null, row(exprs, "Param", "Kold"));
		assertTrue(XcosExprs.getBlockMigrationWarning(b.getMigrationMessages())[0].contains("migrated"));
	}

	@Test
	public void foreignExprsAreNoX2cBlock() throws Exception {
		// A table whose only row is a single "1" is not recognized as an X2C block.
		assertFalse(new XcosExprs(new String[][] { { "1" } }).isFromX2cBlock());
	}

	@Test
	public void remoteMaskParameterUpdateWithoutModelIsSwallowed() throws Exception {
		X2cManager m = X2cManager.getInstance();
		// The test passes if the update event, sent after the model is reset, throws nothing.
		m.resetModel();
		m.notifyChangeBlockMaskParameter(new RmiMaskParameterUpdateEvent(m, "Demo", "K", "Gain", "2"));
	}
}
