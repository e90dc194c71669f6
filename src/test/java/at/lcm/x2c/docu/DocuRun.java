package at.lcm.x2c.docu;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.apache.commons.io.FileUtils;

/**
 * Runs a documentation command as a user runs it: in a new JVM, with X2C_Root naming a root folder
 * laid out from the repository's Documentation/ and Library/ folders and stubs/bin (the Windows
 * cmd stand-in) on the PATH. The documentation tools take their root from the environment only.
 */
public class DocuRun {

	/** repository root (working directory of the tests) */
	static final File REPO = new File(System.getProperty("user.dir"));

	/** exit code of the command */
	public final int exitCode;

	/** standard and error output of the command */
	public final String output;

	private DocuRun(int exitCode, String output) {
		this.exitCode = exitCode;
		this.output = output;
	}

	/**
	 * Lays out a root folder: Documentation/ and the given libraries of the repository.
	 */
	public static File root(File dir, String... libs) throws IOException {
		FileUtils.copyDirectory(new File(REPO, "Documentation"), new File(dir, "Documentation"));
		for (String lib : libs) {
			FileUtils.copyDirectory(new File(REPO, "Library/" + lib), new File(dir, "Library/" + lib));
		}
		return dir;
	}

	/**
	 * Runs a main class in the folder dir; root is passed as X2C_Root (null: not set).
	 */
	public static DocuRun run(File dir, File root, String mainClass, String... args) throws Exception {
		// the class path of this JVM, with relative entries made absolute for the other folder
		StringBuilder cp = new StringBuilder();
		for (String entry : System.getProperty("java.class.path").split(File.pathSeparator)) {
			cp.append(cp.length() > 0 ? File.pathSeparator : "").append(new File(entry).getAbsolutePath());
		}
		List<String> cmd = new ArrayList<String>(Arrays.asList(new File(System.getProperty("java.home"), "bin/java").getPath(), "-cp", cp.toString(), mainClass));
		cmd.addAll(Arrays.asList(args));
		ProcessBuilder pb = new ProcessBuilder(cmd).directory(dir).redirectErrorStream(true);
		Map<String, String> env = pb.environment();
		// Names are compared without case because Windows treats differently cased spellings as
		// one variable; removing every spelling makes null really mean unset.
		env.keySet().removeIf(key -> key.equalsIgnoreCase("X2C_Root"));
		if (root != null) {
			env.put("X2C_Root", root.getPath());
		}
		// Prepended so stubs/bin wins over programs of the same name later on the PATH.
		env.put("PATH", new File(REPO, "stubs/bin") + File.pathSeparator + env.get("PATH"));
		File log = new File(dir, "run.log");
		// Output goes to a file rather than a pipe, so a child writing much cannot block on a full
		// pipe while this JVM waits; error output is merged into it.
		pb.redirectOutput(log);
		Process p = pb.start();
		// A hung child is killed so the test fails instead of blocking the build.
		if (!p.waitFor(5, TimeUnit.MINUTES)) {
			p.destroyForcibly();
			throw new AssertionError(mainClass + " did not end");
		}
		return new DocuRun(p.exitValue(), read(log));
	}

	public static String read(File file) throws IOException {
		return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
	}

	/** true if the program is on the PATH */
	public static boolean onPath(String program) {
		for (String dir : System.getenv("PATH").split(File.pathSeparator)) {
			// Only executability is checked; on Windows the name must include its extension.
			if (new File(dir, program).canExecute()) {
				return true;
			}
		}
		return false;
	}
}
