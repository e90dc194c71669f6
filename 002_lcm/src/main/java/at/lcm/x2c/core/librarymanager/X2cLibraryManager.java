package at.lcm.x2c.core.librarymanager;

import at.lcm.x2c.utils.LibraryUtils;
import at.lcm.x2c.utils.Utils;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Knows the blocks of all block libraries by component name. Libraries are searched in the
 * library folder of the working directory, in the folders of the environment variable
 * {@link Utils#ENV_X2C_LIBPATH} (separated by the path separator) and in the added paths. A path
 * is a library (holding {@link LibraryUtils#LIBRARY_FILE_NAME}) or a folder of libraries.
 * Component names are unique: the first library found wins.
 */
public class X2cLibraryManager {

	private static final Logger logger = LogManager.getLogger(X2cLibraryManager.class);

	private static final String XML_EXTENSION = ".xml";

	/**
	 * Created lazily in getInstance, which is synchronized, so only one instance is ever made.
	 */
	private static X2cLibraryManager singletonInstance = null;

	private File workingDirectory = null;
	private final List<File> paths = new ArrayList<>();
	/** component name to component; null until the libraries are scanned */
	private Map<String, X2cComponent> components = null;

	protected X2cLibraryManager() {
	}

	public static synchronized X2cLibraryManager getInstance() {
		if (singletonInstance == null) {
			singletonInstance = new X2cLibraryManager();
		}
		return singletonInstance;
	}

	/**
	 * @return the working directory set, else the X2C work directory
	 */
	public File getWorkingDirectory() {
		return (workingDirectory == null) ? Utils.getWorkDirectory() : workingDirectory;
	}

	public synchronized void setWorkingDirectory(File workingDirectory) {
		logger.info("working directory: {}", workingDirectory);
		this.workingDirectory = workingDirectory;
		// Dropping the map forces a rescan on the next lookup, because the library root depends on
		// the working directory.
		components = null;
	}

	/**
	 * Adds library paths.
	 * @param libPaths libraries or folders of libraries
	 * @throws Exception if a path is no folder
	 */
	public synchronized void addPath(List<File> libPaths) throws Exception {
		// Every path is checked before any is added, so one bad entry leaves the path list
		// unchanged.
		for (File f : libPaths) {
			if (!f.isDirectory()) {
				throw logger.throwing(new Exception("Library path not found: " + f));
			}
		}
		paths.addAll(libPaths);
		components = null;
	}

	/**
	 * @param name component name (the block name in its library)
	 * @return the component
	 * @throws Exception if no library holds a block of that name
	 */
	public synchronized X2cComponent getComponent(String name) throws Exception {
		// An unknown name also triggers a full rescan, so every miss walks all library folders
		// again before the exception is thrown.
		if (components == null || !components.containsKey(name)) {
			// scan again: libraries may have been added since
			scan();
		}
		X2cComponent c = components.get(name);
		if (c == null) {
			throw logger.throwing(new Exception("Block '" + name + "' not found in the block libraries " + getSearchPaths()));
		}
		return c;
	}

	/**
	 * The list order decides which library wins a duplicate block name: the working directory
	 * first, then the environment variable, then added paths. Blank entries of the variable are
	 * skipped, e.g. "a::b" with ':' as separator gives a and b.
	 */
	private List<File> getSearchPaths() {
		List<File> ret = new ArrayList<>();
		ret.add(LibraryUtils.getLibraryRootDirectory(getWorkingDirectory()));
		String env = Utils.getEnvX2cLibraryPath();
		if (env != null) {
			for (String p : env.split(File.pathSeparator)) {
				if (!p.trim().isEmpty()) {
					ret.add(new File(p.trim()));
				}
			}
		}
		ret.addAll(paths);
		return ret;
	}

	private void scan() {
		Map<String, X2cComponent> map = new LinkedHashMap<>();
		for (File path : getSearchPaths()) {
			if (new File(path, LibraryUtils.LIBRARY_FILE_NAME).isFile()) {
				scanLibrary(map, path);
			} else {
				for (String lib : LibraryUtils.getLibraryNames(path)) {
					scanLibrary(map, new File(path, lib));
				}
			}
		}
		logger.info("{} blocks found", map.size());
		// The field is replaced only after the whole scan, so an exception during scanning leaves
		// the previous map in place.
		components = map;
	}

	private static void scanLibrary(Map<String, X2cComponent> map, File libDir) {
		String lib = libDir.getName();
		// listFiles returns null when the XML folder is missing or is not a folder; such a library
		// adds no blocks.
		File[] files = LibraryUtils.getXmlDirectory(lib, libDir.getParentFile()).listFiles();
		if (files == null) {
			return;
		}
		// Sorted so the blocks of one library go into the map, and the log, in file name order.
		Arrays.sort(files);
		for (File f : files) {
			String fn = f.getName();
			if (f.isFile() && fn.endsWith(XML_EXTENSION)) {
				String name = fn.substring(0, fn.length() - XML_EXTENSION.length());
				// The first library found keeps the name; later blocks of that name are only
				// logged.
				if (map.containsKey(name)) {
					logger.warn("block {} of library {} hidden by {}", name, lib, map.get(name));
				} else {
					map.put(name, new X2cComponent(name, lib, f.getAbsoluteFile()));
				}
			}
		}
	}

	@Override
	public String toString() {
		return "X2cLibraryManager [workingDirectory=" + getWorkingDirectory() + ", paths=" + paths + "]";
	}
}
