/*
 * Runs the edition content tool on a temporary content file against the working directory. The
 * tests check its exit codes, its printed report and that library files stay in place. Each test
 * goes through run, which captures standard and error output in the out and err buffers that the
 * assertions read.
 */
package at.lcm.x2c.setup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Edition content check over the shipped block library.
 */
public class EditionContentTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private final ByteArrayOutputStream out = new ByteArrayOutputStream();
	private final ByteArrayOutputStream err = new ByteArrayOutputStream();

	/**
	 * Builds the arguments as root directory, then content file path, then the options, so the
	 * options always follow the two positional values; the map passed is always empty.
	 */
	private int run(String content, String... options) throws Exception {
		File contentFile = tmp.newFile();
		Files.write(contentFile.toPath(), content.getBytes(StandardCharsets.UTF_8));
		String root = System.getProperty("user.dir");
		String[] args = new String[options.length + 2];
		args[0] = root;
		args[1] = contentFile.getPath();
		System.arraycopy(options, 0, args, 2, options.length);
		return EditionContent.run(args,
				Collections.<String, String>emptyMap(), new PrintStream(out, true), new PrintStream(err, true));
	}

	@Test
	public void checkPrintsWhatWouldBeRemoved() throws Exception {
		// Only General is listed, so Control is reported as a library to remove and Gain as one
		// block, which gives the summary counts 1 and 1.
		assertEquals(0, run("library General\nexclude-block General/Gain\n", EditionContent.OPTION_CHECK));

		String report = out.toString();
		File libRoot = new File(System.getProperty("user.dir"), "Library");
		assertTrue(report, report.contains("Would remove library Control: " + new File(libRoot, "Control")));
		assertTrue(report, report.contains("Would remove " + new File(libRoot, "General/XML/Gain.xml")));
		assertTrue(report, report.endsWith("Edition content check: 1 libraries and 1 blocks would be removed"
				+ System.lineSeparator()));
		// The check only reports, so the block file must still exist afterwards.
		assertTrue(new File(libRoot, "General/XML/Gain.xml").isFile());
	}

	@Test
	public void applyIsRefusedOutsideJenkins() throws Exception {
		assertEquals(3, run("library General\n"));
		// The refused run must leave the unlisted library directory in place.
		assertTrue(new File(System.getProperty("user.dir"), "Library/Control").isDirectory());
	}

	@Test
	public void ioBlocksCannotBeExcluded() throws Exception {
		assertEquals(1, run("exclude-block General/Inport\n", EditionContent.OPTION_CHECK));
		assertTrue(err.toString(), err.toString().contains("is an IO block and cannot be excluded"));
	}
}
