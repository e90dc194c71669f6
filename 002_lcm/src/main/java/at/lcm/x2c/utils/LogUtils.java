package at.lcm.x2c.utils;

/**
 * Helpers for log output.
 */
public final class LogUtils {

	private LogUtils() {
	}

	/**
	 * Describes the runtime environment in one line, e.g. for logging initialization errors.
	 *
	 * @return operating system, Java version, program version and root directory
	 */
	public static String getEnvironment() {
		// A missing system property appears as "null" in the line instead of causing an error.
		return "OS: " + System.getProperty("os.name") + " " + System.getProperty("os.version") + " ("
				+ System.getProperty("os.arch") + ")"
				+ " | Java: " + System.getProperty("java.version") + " (" + System.getProperty("java.vendor") + ")"
				+ " | Version: " + Version.getVersion() + " " + Version.EDITION
				+ " | Root: " + Utils.getRootDirectory();
	}
}
