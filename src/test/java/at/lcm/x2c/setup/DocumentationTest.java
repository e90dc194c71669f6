/*
 * Runs the Documentation main class through DocuRun against a temporary root and checks the LaTeX
 * files it writes. It then checks that a run without a root directory fails with exit code 1.
 */
package at.lcm.x2c.setup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import at.lcm.x2c.docu.DocuRun;
import at.lcm.x2c.utils.Version;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * setup.Documentation main: the full documentation of all libraries.
 */
public class DocumentationTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void fullDocumentation() throws Exception {
		// The root holds only the General and Control libraries, so Library.tex is checked for a
		// section of each.
		File root = DocuRun.root(tmp.getRoot(), "General", "Control");
		DocuRun run = DocuRun.run(root, root, Documentation.class.getName());
		// The run's output serves as the failure message, showing the log if the exit code is not
		// 0.
		assertEquals(run.output, 0, run.exitCode);

		File docDir = new File(root, "Documentation");
		String lib = DocuRun.read(new File(docDir, "Library.tex"));
		assertTrue(lib, lib.contains("\\section{Control}") && lib.contains("\\section{General}"));
		assertTrue(lib, lib.contains("\\input{../Library/General/Doc/Gain}"));
		assertTrue(DocuRun.read(new File(docDir, "X2C.VersionInfo.sty")).contains("{\\textit{" + Version.EDITION + "}}"));
		// the library overview is written with the test settings
		assertTrue(DocuRun.read(new File(root, "Library/Library.source.tex")).contains("\\section{Test Settings}"));
	}

	@Test
	public void missingRoot() throws Exception {
		DocuRun run = DocuRun.run(tmp.getRoot(), null, Documentation.class.getName());
		assertEquals(1, run.exitCode);
		// This text depends on the JVM's detailed NullPointerException messages, which name the
		// expression that was null.
		assertTrue(run.output, run.output.contains("Exception in thread \"main\" java.lang.NullPointerException"));
		assertTrue(run.output, run.output.contains("\"at.lcm.x2c.utils.Utils.getRootDirectory()\" is null"));
	}
}
