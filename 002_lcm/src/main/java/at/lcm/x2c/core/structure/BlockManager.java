/*
 * Process-wide cache of block definitions loaded from XML, created lazily by getInstance. Each
 * lookup loads a block once per key, stores it, and returns a deep clone, so callers can change
 * their copy without affecting the cached one or each other. Library lookups fall back from the
 * internal libraries to the library tree under the work directory. clear empties every cache.
 */
package at.lcm.x2c.core.structure;

import at.lcm.bu21.general.utils.Clone;
import at.lcm.bu21.general.utils.CloneException;
import at.lcm.x2c.utils.LibraryUtils;
import at.lcm.x2c.utils.Utils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public final class BlockManager {
	
	private static final Logger logger = LogManager.getLogger();
			
	private static BlockManager manager;
	
	/**
	 * Holds entries from both getBlock overloads, so absolute file paths and "lib.type" names
	 * share this map. A failed load stores null under its key, so later calls return null without
	 * retrying until clear is called.
	 */
	private final Map<String, Block> blocks;
	private final Map<String, ControlBlock> controlBlocks;
	/**
	 * Inport and outport are cached separately from the maps and never hold a failure, so a failed
	 * load is retried on the next call.
	 */
	private IoBlock inport;
	private IoBlock outport;
	
	private BlockManager() {
		blocks = new HashMap<>();
		controlBlocks = new HashMap<>();
	}
	
	public static BlockManager getInstance() {
		if (manager == null) {
			logger.info("Create new Block Manager instance");
			manager = new BlockManager();
		}
		
		return manager;
	}
	
	public void clear() {
		blocks.clear();
		controlBlocks.clear();
		inport = null;
		outport = null;
	}

	/**
	 * Keyed by the file's absolute path. A missing file is cached and returned as null, while any
	 * other loading exception propagates and leaves the key absent.
	 */
	public Block getBlock(File xmlFile) throws CloneException, IOException, BlockFileException, Exception {
		
		Block block;
		Block clone;

		String uniqueName = xmlFile.getAbsolutePath();

		if (blocks.containsKey(uniqueName)) {
			block = blocks.get(uniqueName);
		} else {
			logger.info("Block '{}' not found in cache. Loading from XML file.", uniqueName);

			Block tmpBlock;
			try {
				tmpBlock = Block.loadBlockXML(xmlFile);
			} catch (FileNotFoundException fnfe) {
				tmpBlock = null;
			}
			block = tmpBlock;


			blocks.put(uniqueName, block);
		}

		if (block == null) {
			clone = null;
		} else {
			clone = (Block) Clone.deepClone(block);
		}
		
		return clone;
	}

	public ControlBlock getControlBlock(String libName, String type) throws CloneException, IOException, BlockFileException, Exception {
		
		ControlBlock block;
		ControlBlock clone;
		
		final String uniqueName = getUniqueName(libName, type);
		
		if (controlBlocks.containsKey(uniqueName)) {
			block = controlBlocks.get(uniqueName);
		} else {
			logger.info("Block '{}' not found in cache. Loading from XML file.", uniqueName);

			ControlBlock tmpBlock = new ControlBlock();
			try {
				tmpBlock.readBlockXml(libName, type);
			} catch (FileNotFoundException fnfe1) {
				logger.info("Library {}, Block {} not found in internal libs. Retry search in work directory", libName, type);

				// The fallback file is type + ".xml" inside the library's XML directory under the
				// work directory's library root; for example, type Gain gives Gain.xml.
				final File workDir = Utils.getWorkDirectory();
				final File libRoot = LibraryUtils.getLibraryRootDirectory(workDir);
				final File xmlDir = LibraryUtils.getXmlDirectory(libName, libRoot);

				try {
					final File xmlFile = new File(xmlDir, type + ".xml");
					tmpBlock.readBlockXml(xmlFile.getAbsolutePath());
				} catch (FileNotFoundException fnfe2) {
					logger.warn("Library {}, Block {} not found in work directory {}", libName, type, workDir);

					tmpBlock = null;
				}			}
			block = tmpBlock;
			controlBlocks.put(uniqueName, block);
		}
		
		if (block == null) {
			clone = null;
		} else {
			clone = (ControlBlock) Clone.deepClone(block);
		}

		return clone;
	}

	/**
	 * Follows the same lookup and fallback as getControlBlock, but builds plain Blocks through
	 * Block.loadBlockXML. A miss in both places is cached as null.
	 */
	public Block getBlock(String libName, String type) throws CloneException, IOException, BlockFileException, Exception {
		
		Block block;
		Block clone;
		
		final String uniqueName = getUniqueName(libName, type);
		
		if (blocks.containsKey(uniqueName)) {
			block = blocks.get(uniqueName);
		} else {
			logger.info("Block '{}' not found in cache. Loading from XML file.", uniqueName);

			Block tmpBlock;
			try {
		            tmpBlock = Block.loadBlockXML(libName, type);
			} catch (FileNotFoundException fnfe1) {
				logger.info("Library {}, Block {} not found in internal libs. Retry search in work directory", libName, type);

				final File workDir = Utils.getWorkDirectory();
				final File libRoot = LibraryUtils.getLibraryRootDirectory(workDir);
				final File xmlDir = LibraryUtils.getXmlDirectory(libName, libRoot);

                        try {
                            final File xmlFile = new File(xmlDir, type + ".xml");
                            tmpBlock = Block.loadBlockXML(xmlFile);
			} catch (FileNotFoundException fnfe2) {
				logger.warn("Library {}, Block {} not found in work directory {}", libName, type, workDir);

				tmpBlock = null;
			}
			}
			block = tmpBlock;
			blocks.put(uniqueName, block);
		}

		if (block == null) {
			clone = null;
		} else {
			clone = (Block) Clone.deepClone(block);
		}

		return clone;
	}

	/**
	 * Loads General/Inport on first use. An exception leaves inport null, so the next call tries
	 * again.
	 */
	public IoBlock getInport() throws CloneException, IOException, BlockFileException, Exception {
		if (inport == null) {
			logger.info("Inport Block not found in cache. Loading from XML file.");
			final IoBlock tmpInport = new IoBlock();
			tmpInport.readBlockXml("General", "Inport");
			inport = tmpInport;
		}

                final IoBlock clone = (IoBlock) Clone.deepClone(inport);
		return clone;
	}

	public IoBlock getOutport() throws CloneException, IOException, BlockFileException, Exception {
		if (outport == null) {
			logger.info("Outport Block not found in cache. Loading from XML file.");
			final IoBlock tmpOutport = new IoBlock();
			tmpOutport.readBlockXml("General", "Outport");
			outport = tmpOutport;
		}

                final IoBlock clone = (IoBlock) Clone.deepClone(outport);
		return clone;
	}

	/**
	 * Joins the two parts with a dot; for example, ("General", "Gain") gives "General.Gain".
	 */
	private static String getUniqueName(String lib, String type) {
		return lib + "." + type;
	}

}
