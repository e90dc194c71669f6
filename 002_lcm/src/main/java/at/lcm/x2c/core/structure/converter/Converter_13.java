package at.lcm.x2c.core.structure.converter;

import at.lcm.bu21.general.utils.XMLNode;

/**
 * Converts a x2c structure to the next structure version.
 */
public class Converter_13 {

	protected static XMLNode convert(XMLNode node) {

		String name = node.getName();

		if (name == null)
			return node;

		addDFT(node);

		for (XMLNode nextnode : node.getNodes()) {
			convert(nextnode);
		}

		return node;
	}

	/*
	 * Adds direct feed through (dft/dff) to control and io blocks as they did
	 * not have (implicite all cases dft).
	 */
	private static void addDFT(XMLNode node) {
		String name = node.getName();

		// Both block kinds get "true", which keeps their former implicit direct feed through. Any
		// existing value is overwritten.
		if (name.equals("IoBlock") || name.equals("Block")) {
			node.setAttribute("DirectFeedThrough", Boolean.TRUE.toString());
		}
	}

}
