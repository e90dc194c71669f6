package at.lcm.x2c.core.structure.converter;

import at.lcm.bu21.general.utils.XMLNode;

/**
 * Converts a x2c structure to the next structure version.
 */
public class Converter_12 {

	protected static XMLNode convert(XMLNode node) {

		String name = node.getName();

		if (name == null)
			return node;

		addArrayParameters(node);
		
		removeOldFlashTable(node);

		for (XMLNode nextnode : node.getNodes()) {
			convert(nextnode);
		}

		return node;
	}

	/*
	 * Adds controller parameters arrays attributes as controller parameters
	 * need to become arrays/vectors.
	 */
	private static void addArrayParameters(XMLNode node) {
		String name = node.getName();

		// Existing parameters become scalars: not an array, not in flash, and an array size of 0.
		if (name.equals("ControllerParameter")) {
			node.setAttribute("isArray", "false");
			node.setAttribute("isFlashArray", "false");
			node.setAttribute("arraySize", "0");
		}
	}
	
	/*
	 * Removes the old FlashTable from the Implementation. Its data is not
	 * transferred and needs to be remapped manually.
	 */
	private static void removeOldFlashTable(XMLNode node) {
		String name = node.getName();

		// This runs before the recursion in convert, so a removed FlashTable and its children are
		// never visited.
		if (name.equals("Implementation")) {
			XMLNode[] subNodes = node.getNodes();
			for (int i = 0; i < subNodes.length; i++) {
				if (subNodes[i].getName().equals("FlashTable")) {
					node.rmNode(i);
				}
			}
		}
	}

}
