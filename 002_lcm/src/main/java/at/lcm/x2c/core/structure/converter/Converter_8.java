package at.lcm.x2c.core.structure.converter;

import at.lcm.bu21.general.utils.XMLNode;

/**
 * Converts a x2c structure to the next structure version.
 */
public class Converter_8 {

	protected static XMLNode convert(XMLNode node) {
		if (node.getName() == null) {
			return node;
		}
		addLibraryType(node);
		for (XMLNode nextnode : node.getNodes()) {
			convert(nextnode);
		}
		return node;
	}

	/*
	 * Blocks get a library type. All former blocks are part of the internal libraries.
	 */
	private static void addLibraryType(XMLNode node) {
		String name = node.getName();
		// An existing library type is kept; only Block and IoBlock elements are affected.
		if ((name.equals("Block") || name.equals("IoBlock")) && node.getAttribute("LibraryType") == null) {
			node.setAttribute("LibraryType", "INTERNAL");
		}
	}

}
