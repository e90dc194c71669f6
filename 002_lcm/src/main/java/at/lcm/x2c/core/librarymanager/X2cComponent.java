package at.lcm.x2c.core.librarymanager;

import at.lcm.x2c.core.structure.Block;
import at.lcm.x2c.core.structure.BlockManager;

import java.io.File;

/**
 * A block of a block library (a block XML file <code>&lt;Lib&gt;/XML/&lt;Name&gt;.xml</code>), known
 * to Scilab by its component name (interface function <code>x2c_&lt;Name&gt;</code>).
 */
public class X2cComponent {

	private final String name;
	private final String libraryName;
	private final File xmlFile;

	public X2cComponent(String name, String libraryName, File xmlFile) {
		this.name = name;
		this.libraryName = libraryName;
		this.xmlFile = xmlFile;
	}

	/**
	 * @return a new block instance (a copy of the library block loaded through the BlockManager)
	 * @throws Exception if the block file is missing or invalid
	 */
	public Block getNewBlock() throws Exception {
		// A null from the BlockManager becomes an exception naming library, component and file, so
		// callers never receive null from this method.
		Block block = BlockManager.getInstance().getBlock(xmlFile);
		if (block == null) {
			throw new Exception("Block file of " + libraryName + "." + name + " not found: " + xmlFile);
		}
		return block;
	}

	@Override
	public String toString() {
		return "X2cComponent [" + libraryName + "." + name + ", " + xmlFile + "]";
	}
}
