/*
 * Runs LibraryDocu's main through DocuRun over temporary library roots, then checks its exit code,
 * console output and the LaTeX files it writes. The first test loads every block XML of the
 * General library and checks that the block has its own document, listed in the library file, with
 * a row per mask parameter. The second test covers the "all" argument with a project path, and
 * LibraryCollectionDocu over a library folder. The last two tests pin the exit code and stack
 * trace when the library name or the root is missing.
 */
package at.lcm.x2c.docu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import at.lcm.x2c.core.structure.Block;
import at.lcm.x2c.core.structure.ControlBlock;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * docu.LibraryDocu main: documentation of the shipped block library.
 */
public class LibraryDocuTest {

	/**
	 * Each test gets a fresh folder, and the tests using tmp.getRoot() build their library root
	 * directly in it.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void everyBlockHasItsSectionAndMaskParameters() throws Exception {
		File root = DocuRun.root(tmp.getRoot(), "General");
		DocuRun run = DocuRun.run(root, root, LibraryDocu.class.getName(), "OVERVIEW", "General");
		// The captured output is the assertion message, so a failed run shows the program's
		// console.
		assertEquals(run.output, 0, run.exitCode);

		File libDir = new File(root, "Library/General");
		String lib = DocuRun.read(new File(libDir, "General.tex"));
		String source = DocuRun.read(new File(libDir, "General.source.tex"));
		// Library documents are written to root/Library/General, so ../.. leads back to root.
		assertTrue(source.contains("\\newcommand{\\XcHomePath}{../..}"));
		assertTrue(source.contains("\\newcommand{\\XcOverviewDocu}{}"));
		// The standalone source must hold the whole library body inside a LaTeX document.
		assertTrue(source.contains("\\begin{document}") && source.contains(lib));
		assertFalse(lib, lib.contains("\\missingfigure"));

		// Only replaceSpecialSigns is used, so expected names are escaped the same way the
		// generator escapes them.
		DocTexWriter tex = new DocTexWriter("x.tex");
		File[] blockFiles = new File(libDir, "XML").listFiles();
		// Requiring at least one XML file keeps the loop from passing with nothing checked.
		assertTrue(blockFiles.length > 0);
		for (File blockFile : blockFiles) {
			Block block = Block.loadBlockXML(blockFile);
			String name = block.getName();
			assertTrue(name, lib.contains("\\input{Doc/" + name + "}"));
			String blockDoc = DocuRun.read(new File(libDir, "Doc/" + name + ".tex"));
			assertTrue(blockDoc, blockDoc.startsWith("\\XtoCBlock{" + tex.replaceSpecialSigns(name) + "}"));
			String[] params = block.getMask().getMaskParameterNames();
			for (int i = 0; i < params.length; i++) {
				// control block documents are generated with the IDs of the mask parameters
				String row = tex.replaceSpecialSigns(params[i]) + (block instanceof ControlBlock ? " & " + (i + 1) + " & " : " & ");
				assertTrue(name + ": " + params[i], blockDoc.contains(row));
			}
		}
	}

	@Test
	public void allLibrariesOfAProjectAndOfALibraryRoot() throws Exception {
		File root = DocuRun.root(tmp.newFolder("root"), "General");
		File project = DocuRun.root(tmp.newFolder("project"), "Control");
		// The project path comes after "all", and the project's Control library must be documented
		// inside the project, not under root.
		DocuRun run = DocuRun.run(root, root, LibraryDocu.class.getName(), "REGULAR", "all", project.getPath());
		assertEquals(run.output, 0, run.exitCode);
		assertTrue(new File(project, "Library/Control/Control.tex").isFile());

		File collection = DocuRun.root(tmp.newFolder("collection"), "Control");
		// The library folder is the input and the collection folder is the output, where
		// Library.tex must get a section for Control.
		new LibraryCollectionDocu(new File(collection, "Library").getPath(), collection.getPath()).write();
		assertTrue(DocuRun.read(new File(collection, "Library.tex")).contains("\\section{Control}"));
	}

	@Test
	public void missingLibraryName() throws Exception {
		File root = DocuRun.root(tmp.getRoot(), "General");
		DocuRun run = DocuRun.run(root, root, LibraryDocu.class.getName(), "REGULAR", "NoSuchLib");
		assertEquals(1, run.exitCode);
		assertTrue(run.output, run.output.contains("Exception in thread \"main\" java.lang.NullPointerException"));
		// The trace must point into addContent, so an unknown name fails while the content is
		// being built.
		assertTrue(run.output, run.output.contains("at at.lcm.x2c.docu.LibraryDocu.addContent"));
	}

	@Test
	public void missingRoot() throws Exception {
		// No root is passed, and the trace shows the constructor reaching Utils.getRootDirectory()
		// while it is still null.
		DocuRun run = DocuRun.run(tmp.getRoot(), null, LibraryDocu.class.getName(), "REGULAR", "General");
		assertEquals(1, run.exitCode);
		assertTrue(run.output, run.output.contains("Exception in thread \"main\" java.lang.NullPointerException"));
		assertTrue(run.output, run.output.contains("at at.lcm.x2c.docu.LibraryDocu.<init>"));
		assertTrue(run.output, run.output.contains("\"at.lcm.x2c.utils.Utils.getRootDirectory()\" is null"));
	}
}
