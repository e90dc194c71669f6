package at.lcm.x2c.core.structure.converter;

import at.lcm.bu21.general.utils.XMLNode;

/**
 * Converts a x2c structure to the next structure version.
 */
public class Converter_30 {

	protected static XMLNode convert(XMLNode node) {
		if (node.getName() == null) {
			return node;
		}
		removeImplementationAttributes(node);
		for (XMLNode nextnode : node.getNodes()) {
			convert(nextnode);
		}
		return node;
	}

	/*
	 * Implementations no longer store author, revision and dates.
	 */
	private static void removeImplementationAttributes(XMLNode node) {
		// Only Implementation elements are changed; their other attributes stay.
		if (node.getName().equals("Implementation")) {
			node.rmAttribute("Author");
			node.rmAttribute("Revision");
			node.rmAttribute("DateCreated");
			node.rmAttribute("DateLastChange");
		}
	}

}
