package at.lcm.x2c.addon.cfso;

import at.lcm.x2c.core.structure.ControlBlock;
import at.lcm.x2c.core.structure.Implementation;
import at.lcm.x2c.utils.LibraryUtils;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Preprocesses the controller sources of the library blocks for the generated model code.
 * The result of each block type (library, block and used implementation) is kept.
 */
public class PreprocessManager {

	private static final Logger logger = LogManager.getLogger();

	/** Operand of an include directive, e.g. <code>&lt;math.h&gt;</code> or <code>"Target.h"</code> */
	private static final Pattern INCLUDE = Pattern.compile("^\\s*#\\s*include\\s*([<\"][^>\"]+[>\"])");

	private static PreprocessManager instance;

	/**
	 * Keyed "library/block/implementation" and accessed only under the lock of getData.
	 */
	private final Map<String, Data> cache = new HashMap<>();

	private PreprocessManager() {
	}

	/**
	 * Synchronized so that concurrent first calls create only one instance.
	 */
	public static synchronized PreprocessManager getInstance() {
		if (instance == null) {
			instance = new PreprocessManager();
		}
		return instance;
	}

	/**
	 * Returns the preprocessed data of the block's used implementation, read from its C source
	 * file in the controller source folder of its library.
	 * 
	 * @param block control block with the used implementation set
	 * @return preprocessed data
	 * @throws IOException if the C source file can't be read
	 */
	public synchronized Data getData(ControlBlock block) throws IOException {
		Implementation impl = block.getUsedImplementation();
		String key = block.getLibraryName() + "/" + block.getName() + "/" + block.getUsedImplName();
		Data data = cache.get(key);
		// Only successful reads are cached; after an IOException the next call reads the file
		// again. A cached result is kept even if the source file changes later.
		if (data == null) {
			File dir = LibraryUtils.getControllerSourceDirectory(block.getLibraryName(),
					LibraryUtils.getLibraryRootDirectory().getPath());
			File source = new File(dir, impl.getSourceFileName());
			logger.debug("Preprocessing {}", source);
			data = new Data(readIncludes(source));
			cache.put(key, data);
		}
		return data;
	}

	private static Set<String> readIncludes(File source) throws IOException {
		// Keeps file order and holds a repeated include only once.
		Set<String> includes = new LinkedHashSet<>();
		// ISO-8859-1 maps every byte to a character, so reading never fails on byte sequences that
		// are invalid in another charset.
		for (String line : Files.readAllLines(source.toPath(), StandardCharsets.ISO_8859_1)) {
			Matcher m = INCLUDE.matcher(line);
			// Only the first directive of a line counts. Group 1 keeps the delimiters, e.g.
			// <math.h>.
			if (m.find()) {
				includes.add(m.group(1));
			}
		}
		return includes;
	}

	/**
	 * Preprocessed data of one block type.
	 */
	public static class Data {
		private final Set<String> includes;

		Data(Set<String> includes) {
			this.includes = includes;
		}

		/**
		 * @return operands of the include directives of the C source, in file order
		 */
		public Collection<String> getIncludes() {
			// A read-only view; the same Data object is shared by all callers of getData.
			return Collections.unmodifiableSet(includes);
		}
	}
}
