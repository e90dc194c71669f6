package at.lcm.x2c.core.structure;

import at.lcm.bu21.general.utils.Clone;
import at.lcm.bu21.general.utils.CloneException;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Singleton, manages creation and caching of {@link ControlBlock}s
 */
public final class BlockManager {
	private static final Logger logger = LogManager.getLogger();

	/**
	 * Created lazily on the first getInstance call.
	 */
	private static BlockManager manager;

	private final Map<String, ControlBlock> blocks = new HashMap<String, ControlBlock>();

	private IoBlock inport;

	private IoBlock outport;

	// private constructor forces singleton
	private BlockManager() {

	}

	/**
	 * Gets the singleton instance of this class
	 * 
	 * @return Singleton instance
	 */
	public static BlockManager getInstance() {
		if (manager == null) {
			logger.info("Create new Block Manager instance");
			manager = new BlockManager();
		}
		return manager;
	}

	/**
	 * Empties the caches, so later requests load from the block XML files again.
	 */
	public void clear() {
		blocks.clear();
		inport = null;
		outport = null;
	}

	/**
	 * Loads a {@link ControlBlock} from Block XML, or from the cache. Returns a
	 * Clone to protect the contents of the cache.
	 * 
	 * @param libName
	 *            Block Library
	 * @param type
	 *            Block Type
	 * @return A deep clone of the requested block, or null if its XML file
	 *         was not found
	 * @throws CloneException
	 * @throws IOException
	 */
	public ControlBlock getControlBlock(String libName, String type) throws CloneException, IOException, Exception {
		ControlBlock block;
		// For example, library "General" and type "Gain" give the key "General.Gain".
		String uniqueName = getUniqueName(libName, type);

		if (blocks.containsKey(uniqueName)) {
			block = blocks.get(uniqueName);
		} else {
			logger.info("Block '{}' not found in cache. Loading from XML file.", uniqueName);
			ControlBlock tmpBlock = new ControlBlock();
			try {
				tmpBlock.readBlockXml(libName, type);
			} catch (FileNotFoundException fnfe) {
				tmpBlock = null;
			}
			block = tmpBlock;
			blocks.put(uniqueName, block);
		}
		ControlBlock clone;
		if (block == null) {
			clone = null;
		} else {
			// Callers get a deep clone, so changes they make never reach the cached block.
			clone = (ControlBlock) Clone.deepClone(block);
		}
		return clone;
	}

	/**
	 * Loads the block once; every call returns a fresh deep clone.
	 */
	public IoBlock getInport() throws CloneException, IOException, Exception {
		if (inport == null) {
			logger.info("Inport Block not found in cache. Loading from XML file.");
			IoBlock tmpInport = new IoBlock();
			tmpInport.readBlockXml("General", "Inport");
			inport = tmpInport;
		}
		IoBlock clone = (IoBlock) Clone.deepClone(inport);
		return clone;
	}

	public IoBlock getOutport() throws CloneException, IOException, Exception {
		if (outport == null) {
			logger.info("Outport Block not found in cache. Loading from XML file.");
			IoBlock tmpOutport = new IoBlock();
			tmpOutport.readBlockXml("General", "Outport");
			outport = tmpOutport;
		}
		IoBlock clone = (IoBlock) Clone.deepClone(outport);
		return clone;
	}

	/**
	 * Creates a cache key for the provided Block Library/Type
	 * 
	 * @param lib
	 *            Library
	 * @param type
	 *            Type
	 * @return Cache key
	 */
	private static String getUniqueName(String lib, String type) {
		return lib + "." + type;
	}

}
