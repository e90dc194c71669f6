package at.lcm.x2c.scope;

import at.lcm.x2c.core.structure.Model;
import at.lcm.x2c.utils.ConfigArchive;

import java.io.File;
import java.util.Iterator;
import java.util.Map;

/**
 * Names and entries of a scope configuration file: the first view's table lives in
 * {@link #ENTRY_SCOPE}, every further view's table in its own entry, see
 * {@link #getScopeEntryName(int)}.
 */
public final class ScopeConfigFile {

	public static final String SUFFIX = "xscf";

	public static final String DESCRIPTION = "Scope Configuration File";

	/** The entry of the scope configuration, holding the first view's table. */
	public static final String ENTRY_SCOPE = "ScopeConfig.xml";

	/** The entry of the GUI part of the scope configuration. */
	public static final String ENTRY_SCOPE_GUI = "ScopeGuiConfig.xml";

	private static final String DEFAULT_NAME = "ScopeConfig";

	private static final String VIEW_ENTRY_PREFIX = "ScopeConfig_";
	private static final String VIEW_ENTRY_SUFFIX = ".xml";

	private ScopeConfigFile() {
	}

	/**
	 * The entry holding the given view's table: {@link #ENTRY_SCOPE} for the first view, and a
	 * "ScopeConfig_" entry numbered from 2 for the rest.
	 */
	public static String getScopeEntryName(int index) {
		// Index 0 is the plain entry, index 1 is "ScopeConfig_2.xml", index 2 is
		// "ScopeConfig_3.xml".
		return index == 0 ? ENTRY_SCOPE : VIEW_ENTRY_PREFIX + (index + 1) + VIEW_ENTRY_SUFFIX;
	}

	/** The given view's table's entry within the archive, null if it has none yet. */
	public static byte[] getScopeEntry(Map<String, byte[]> entries, int index) {
		return entries.get(getScopeEntryName(index));
	}

	/** Removes all entries belonging to views with an index of at least the given count. */
	public static void removeScopeEntries(Map<String, byte[]> entries, int tableCount) {
		Iterator<String> names = entries.keySet().iterator();
		while (names.hasNext()) {
			// Names that are not numbered view entries map to -1 and are always kept, ENTRY_SCOPE
			// included.
			if (getViewIndex(names.next()) >= tableCount) {
				names.remove();
			}
		}
	}

	/**
	 * The index of the view the given numbered entry belongs to, -1 for any other entry, including
	 * {@link #ENTRY_SCOPE}, and for any number not written by {@link #getScopeEntryName(int)}.
	 */
	private static int getViewIndex(String name) {
		if (!name.startsWith(VIEW_ENTRY_PREFIX) || !name.endsWith(VIEW_ENTRY_SUFFIX)) {
			return -1;
		}
		String number = name.substring(VIEW_ENTRY_PREFIX.length(), name.length()
			- VIEW_ENTRY_SUFFIX.length());
		try {
			int viewNumber = Integer.parseInt(number);
			// Number 1 and below are never written, so they map to -1 and are never removed;
			// "ScopeConfig_3.xml" maps to 2.
			return viewNumber < 2 ? -1 : viewNumber - 1;
		} catch (NumberFormatException e) {
			return -1;
		}
	}

	/** Configuration file default for the given model, without a directory. */
	public static File getDefaultFile(Model model) {
		return getDefaultFile(null, model);
	}

	/**
	 * Configuration file default for the given model, in the given directory, named after the
	 * model, or "ScopeConfig" if there is no usable model name.
	 */
	public static File getDefaultFile(File directory, Model model) {
		String name = ConfigArchive.toFileName(model == null ? null : model.getName());
		if (name == null) {
			name = DEFAULT_NAME;
		}
		// A null directory leaves the file relative to the working directory.
		return new File(directory, name + "." + SUFFIX);
	}
}
