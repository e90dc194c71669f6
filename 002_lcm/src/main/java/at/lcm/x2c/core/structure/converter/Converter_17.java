package at.lcm.x2c.core.structure.converter;

import at.lcm.bu21.general.utils.XMLNode;

/**
 * Converts a x2c structure to the next structure version.
 */
public class Converter_17 {

	protected static XMLNode convert(XMLNode node) {
		String name = node.getName();
		if (name == null) {
			return node;
		}
		addBlockLicense(node);
		for (XMLNode nextnode : node.getNodes()) {
			convert(nextnode);
		}
		return node;
	}

	/*
	 * Adds an empty block license to all blocks with a block id. The empty
	 * license holds only empty copyright, license and header nodes.
	 */
	private static void addBlockLicense(XMLNode node) {

		String name = node.getName();

		// Only blocks that carry a BlockId get a license.
		if ((name.equals("Block") || name.equals("IoBlock"))
				&& node.getAttribute("BlockId") != null) {

			XMLNode blockLicense = new XMLNode("BlockLicense");
			blockLicense.setAttribute("Type", "");
			blockLicense.addNode(new XMLNode("CopyrightStatement"));
			blockLicense.addNode(new XMLNode("LicenseStatement"));
			blockLicense.addNode(new XMLNode("Header"));

			// The license is inserted as the first child, ahead of the existing children. Its Type
			// is empty and its three child nodes have no text.
			node.addNode(0, blockLicense);
		}
	}

}
