package at.lcm.x2c.core.structure.converter;

import at.lcm.bu21.general.utils.XMLNode;

/**
 * Converts a x2c structure to the next structure version.
 */
public class Converter_31 {

	protected static XMLNode convert(XMLNode node) {
		if (node.getName() == null) {
			return node;
		}
		addLibraryDescription(node);
		for (XMLNode nextnode : node.getNodes()) {
			convert(nextnode);
		}
		return node;
	}

	/*
	 * The library identifier (x2c_library.xml) gets an empty description.
	 */
	private static void addLibraryDescription(XMLNode node) {
		if (node.getName().equals("Library")) {
			// A present Description is kept, so a second run adds no duplicate.
			for (XMLNode curNode : node.getNodes()) {
				if (curNode.getName().equals("Description")) {
					return;
				}
			}
			// Appended as the last child, with no text.
			node.addNode(new XMLNode("Description"));
		}
	}

}
