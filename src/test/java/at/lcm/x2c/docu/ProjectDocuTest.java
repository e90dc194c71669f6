/*
 * Tests the project documentation tools end to end on a saved model. The test builds a model with
 * one Inport, Gain and Outport, saves it, and adds a small C source and a doxyfile. It then runs
 * this class's main in a separate JVM through DocuRun, with a root folder holding Documentation
 * and the General library. Afterwards it checks the .tex files written under project/doc. The
 * doxygen part is only checked when doxygen is on the PATH.
 */
package at.lcm.x2c.docu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import at.lcm.x2c.core.structure.BlockManager;
import at.lcm.x2c.core.structure.Model;
import at.lcm.x2c.utils.Utils;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Project documents of a saved model: UsedBlockDocu, MaskParameterDocu and ProjectDocu (with the
 * doxygen part when doxygen is installed).
 */
public class ProjectDocuTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Writes the project documents as a project script does: args project path, model file.
	 */
	public static void main(String[] args) throws Exception {
		// The block and parameter documents are written before ProjectDocu, whose main document
		// must input MaskParameter and UsedBlocks.
		new UsedBlockDocu(args[0], args[1]).write();
		new MaskParameterDocu(args[0], args[1]).write();
		ProjectDocu docu = new ProjectDocu(args[0], "Demo");
		// The printed result lets the test read whether the doxygen documentation was created from
		// the captured output.
		System.out.println("doxygen: " + docu.createDoxyDoc());
		docu.writeWithHeader(false);
	}

	@Test
	public void projectDocuments() throws Exception {
		File root = DocuRun.root(tmp.newFolder("root"), "General");
		File project = tmp.newFolder("project");
		// Lets BlockManager in this JVM load blocks from the repository; the child JVM gets its
		// root from X2C_Root instead.
		Utils.setWorkDirectory(DocuRun.REPO);
		List<String> sys = Collections.emptyList();
		Model model = new Model("Demo", 1e-3);
		model.addBlock(sys, BlockManager.getInstance().getInport());
		model.addBlock(sys, BlockManager.getInstance().getControlBlock("General", "Gain"));
		model.addBlock(sys, BlockManager.getInstance().getOutport());
		// Each kind of block appears exactly once, so index 0 addresses the block just added.
		model.getInports()[0].setMaskName("u");
		model.getControlBlocks()[0].setMaskName("K");
		model.getOutports()[0].setMaskName("y");
		model.connectBlocks(sys, "u", "Out", sys, "K", "In");
		model.connectBlocks(sys, "K", "Out", sys, "y", "In");
		model.getControlBlock(sys, "K").getMask().getMaskParameter("Gain").setValue("0.5");
		model.getControlBlock(sys, "K").convertParameters();
		model.getOutport(sys, "y").setStaticParamId(7);
		model.updateParameterIdentifiers();
		model.writeToXml(project.getPath());
		new File(project, "src").mkdir();
		Files.write(new File(project, "src/main.c").toPath(), "/** Entry point. */\nint main(void) { return 0; }\n".getBytes(StandardCharsets.UTF_8));
		new File(project, "doc").mkdir();
		Files.write(new File(project, "doc/Docu.doxyfile").toPath(), "INPUT = ../src\nGENERATE_HTML = NO\nQUIET = YES\n".getBytes(StandardCharsets.UTF_8));

		// The child runs in the project folder and gets the project path and the saved Demo.xml as
		// arguments.
		DocuRun run = DocuRun.run(project, root, ProjectDocuTest.class.getName(), project.getPath(), new File(project, "Demo.xml").getPath());
		// The child's combined output is the failure message, so errors from the tools are
		// visible.
		assertEquals(run.output, 0, run.exitCode);

		File doc = new File(project, "doc");
		String used = DocuRun.read(new File(doc, "UsedBlocks.tex"));
		for (String block : new String[] { "Gain", "Inport", "Outport" }) {
			// Each used block must be included from the laid-out root's Library/General/Doc
			// folder, with the path in quotes.
			assertTrue(used, used.contains("\\input{\"" + root.getPath() + "/Library/General/Doc/" + block + "\"}"));
		}
		String param = DocuRun.read(new File(doc, "MaskParameter.tex"));
		// The table header and its first row are separated by the platform line separator in the
		// written file.
		assertTrue(param, param.contains("\\begin{XtoCtabular}{K}" + System.lineSeparator()
				+ "Block Type & \\hyperref[block:Gain]{Gain} - FiP16 \\tabularnewline"));
		assertTrue(param, param.contains("Gain & 0.5 \\tabularnewline"));
		assertTrue(param, param.contains("Static ID & 7 \\tabularnewline"));
		String main = DocuRun.read(new File(doc, "ProjectDocumentation_Demo.tex"));
		assertTrue(main.contains("\\input{MaskParameter}") && main.contains("\\input{UsedBlocks}"));
		// Only with doxygen installed must main report true and the document carry the frame
		// program part.
		if (DocuRun.onPath("doxygen")) {
			assertTrue(run.output, run.output.contains("doxygen: true"));
			assertTrue(main.contains("\\part{Frame Program Documentation}"));
		}
	}
}
