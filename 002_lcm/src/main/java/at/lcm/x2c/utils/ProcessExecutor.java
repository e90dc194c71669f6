package at.lcm.x2c.utils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.util.concurrent.TimeUnit;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Runs a script (e.g. the pre- and post-generation steps of the code generation) as an external
 * process, in the script's directory, with a time limit.
 */
public class ProcessExecutor {
	private static final Logger logger = LogManager.getLogger();

	private final String name;
	private final File script;
	private String errorOutput = "";

	/**
	 * @param name
	 *            name of the step, used in log messages
	 * @param script
	 *            script to run ({@code cmd /c} on Windows, {@code sh} elsewhere)
	 */
	public ProcessExecutor(String name, File script) {
		this.name = name;
		this.script = script;
	}

	/**
	 * Runs the script and waits for it to end.
	 *
	 * @param timeout
	 *            time limit in ms; the process is killed when it is exceeded
	 * @return true if the script ended in time with exit code 0
	 */
	public boolean execute(int timeout) {
		// Clearing the output stops a failed earlier run from showing through this one.
		errorOutput = "";
		ProcessBuilder pb;
		if (System.getProperty("os.name").toLowerCase().startsWith("windows")) {
			pb = new ProcessBuilder("cmd", "/c", script.getAbsolutePath());
		} else {
			pb = new ProcessBuilder("sh", script.getAbsolutePath());
		}
		// If the script has no parent directory, the process keeps the current working directory.
		File dir = script.getAbsoluteFile().getParentFile();
		if (dir != null && dir.isDirectory()) {
			pb.directory(dir);
		}
		// Standard output is discarded and stderr is drained on its own thread. Otherwise a full
		// pipe buffer could block the script until the timeout.
		pb.redirectOutput(ProcessBuilder.Redirect.DISCARD);

		try {
			logger.info("{}: executing {}", name, script);
			Process process = pb.start();
			ByteArrayOutputStream stderr = new ByteArrayOutputStream();
			Thread reader = new Thread(() -> copy(process.getErrorStream(), stderr), name + "-stderr");
			reader.start();

			boolean finished = process.waitFor(timeout, TimeUnit.MILLISECONDS);
			if (!finished) {
				// Killing the process ends its stderr stream so the reader can finish. The join is
				// limited to 1 s so a stuck reader cannot hang the caller.
				process.destroyForcibly();
			}
			reader.join(1000);
			// On a timeout, the stderr collected up to the kill is still reported.
			errorOutput = stderr.toString(Charset.defaultCharset().name()).trim();
			if (!finished) {
				errorOutput = appendLine(errorOutput, name + ": timeout after " + timeout + " ms");
				return false;
			}
			int exitCode = process.exitValue();
			logger.info("{}: exit code {}", name, exitCode);
			if (exitCode != 0) {
				errorOutput = appendLine(errorOutput, name + ": exit code " + exitCode);
				return false;
			}
			return true;
		} catch (IOException e) {
			errorOutput = name + ": " + e.getMessage();
			return false;
		} catch (InterruptedException e) {
			// The interrupt flag is restored so callers further up can still see it.
			Thread.currentThread().interrupt();
			errorOutput = name + ": interrupted";
			return false;
		}
	}

	/**
	 * @return the error output of the last run, with a note on a timeout or a non-zero exit code
	 */
	public String getErrorOutput() {
		return errorOutput;
	}

	private static String appendLine(String text, String line) {
		return text.isEmpty() ? line : text + System.lineSeparator() + line;
	}

	private static void copy(InputStream is, ByteArrayOutputStream os) {
		byte[] buf = new byte[4096];
		int n;
		try {
			while ((n = is.read(buf)) != -1) {
				os.write(buf, 0, n);
			}
		} catch (IOException e) {
			logger.debug(e);
		}
	}
}
