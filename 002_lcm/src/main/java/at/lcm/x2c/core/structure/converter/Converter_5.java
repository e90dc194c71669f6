package at.lcm.x2c.core.structure.converter;

import at.lcm.bu21.general.utils.XMLNode;

/**
 * Converts a x2c structure to the next structure version.
 */
public class Converter_5 {

	protected static XMLNode convert(XMLNode node) {
		if (node.getName() == null) {
			return node;
		}
		addTexFile(node);
		for (XMLNode nextnode : node.getNodes()) {
			convert(nextnode);
		}
		return node;
	}

	/*
	 * Blocks get an empty name of the LaTeX file with additional documentation.
	 */
	private static void addTexFile(XMLNode node) {
		String name = node.getName();
		// An existing TexFile is kept; only Block and IoBlock elements are affected.
		if ((name.equals("Block") || name.equals("IoBlock")) && node.getAttribute("TexFile") == null) {
			node.setAttribute("TexFile", "");
		}
	}

}
