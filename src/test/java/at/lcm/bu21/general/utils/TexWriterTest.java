/*
 * Checks that TexWriter.main, given the path of a .source.tex file, writes only the text between
 * \begin{document} and \end{document} into a file beside it whose name drops the .source part, so
 * a.source.tex gives a.tex.
 */
package at.lcm.bu21.general.utils;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * TexWriter main: the body of a.source.tex is written to a.tex.
 */
public class TexWriterTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void extractsBody() throws Exception {
		File source = new File(tmp.getRoot(), "a.source.tex");
		Files.write(source.toPath(), "\\documentclass{article}\n\\begin{document}\nBody text\n\\end{document}\n".getBytes(StandardCharsets.UTF_8));

		TexWriter.main(new String[] { source.getPath() });

		String body = new String(Files.readAllBytes(new File(tmp.getRoot(), "a.tex").toPath()), StandardCharsets.UTF_8);
		// trim() drops the line breaks around the body, so only the extracted text is compared.
		assertEquals("Body text", body.trim());
	}
}
