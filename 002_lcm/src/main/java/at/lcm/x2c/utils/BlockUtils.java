package at.lcm.x2c.utils;

import at.lcm.x2c.core.structure.BlockManager;

/**
 * Helpers for blocks.
 */
public final class BlockUtils {

	/**
	 * Only static helpers; not meant to be instantiated.
	 */
	private BlockUtils() {
	}

	/**
	 * Drops all cached blocks, so block files are read from disk again on their next use.
	 */
	public static void clearBlockCache() {
		BlockManager.getInstance().clear();
	}
}
