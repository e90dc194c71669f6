package at.lcm.x2c.utils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Helpers around the Java runtime.
 */
public final class JavaUtils {
	private static final Logger logger = LogManager.getLogger();

	private JavaUtils() {
	}

	/**
	 * Starts a program in a new Java VM of the running Java installation, with the class path and
	 * native library path of this VM. The program's output goes to this program's console; the
	 * call does not wait for it to end.
	 *
	 * @param mainClass
	 *            class holding the main method
	 * @param args
	 *            arguments of the main method, null for none
	 * @return the started process
	 * @throws IOException
	 *             if the VM cannot be started
	 */
	public static Process run(Class<?> mainClass, String[] args) throws IOException {
		List<String> command = new ArrayList<String>();
		// Uses the launcher of the running installation, not whichever java is first on the path.
		command.add(System.getProperty("java.home") + File.separator + "bin" + File.separator + "java");
		command.add("-cp");
		command.add(System.getProperty("java.class.path"));
		String libraryPath = System.getProperty("java.library.path");
		if (libraryPath != null && !libraryPath.isEmpty()) {
			// Passed only when set, so an empty value does not replace the child VM's default.
			command.add("-Djava.library.path=" + libraryPath);
		}
		// VM options must come before the main class; everything after it goes to main.
		command.add(mainClass.getName());
		if (args != null) {
			command.addAll(Arrays.asList(args));
		}
		logger.info("Starting {} in a new Java VM", mainClass.getName());
		// inheritIO shares stdin, stdout and stderr with this process, so no output pipe needs
		// draining. The caller can use waitFor on the returned process.
		return new ProcessBuilder(command).inheritIO().start();
	}
}
