package at.lcm.x2c.core.structure;

import java.util.Objects;

/**
 * Type of a control block as the generated code uses it: library, block name and used
 * implementation. Blocks of equal type share one set of block functions.
 */
final class BlockInfo {

	final String libName;
	final String blockName;
	final String usedImpName;

	/**
	 * Needs a block with a used implementation, since its name becomes part of the key.
	 */
	BlockInfo(ControlBlock block) {
		this.libName = block.getLibraryName();
		this.blockName = block.getName();
		this.usedImpName = block.getUsedImplName();
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (!(obj instanceof BlockInfo)) {
			return false;
		}
		BlockInfo other = (BlockInfo) obj;
		// Objects.equals lets null fields match; hashCode uses the same three fields, so equal
		// keys hash alike in sets and maps.
		return Objects.equals(libName, other.libName) && Objects.equals(blockName, other.blockName)
				&& Objects.equals(usedImpName, other.usedImpName);
	}

	@Override
	public int hashCode() {
		return Objects.hash(libName, blockName, usedImpName);
	}
}
