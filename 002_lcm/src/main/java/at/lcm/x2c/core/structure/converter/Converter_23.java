package at.lcm.x2c.core.structure.converter;

import at.lcm.bu21.general.utils.XMLNode;

/**
 * Converts a x2c structure to the next structure version.
 */
public class Converter_23 {

	protected static XMLNode convert(XMLNode node) {
		if (node.getName() == null) {
			return node;
		}
		addParameterId(node);
		for (XMLNode nextnode : node.getNodes()) {
			convert(nextnode);
		}
		return node;
	}

	/*
	 * IoBlocks get a parameter id. Previous existing blocks have an
	 * identifier of 0.
	 */
	private static void addParameterId(XMLNode node) {
		String name = node.getName();
		// Existing IoBlocks get "0", the same as control blocks got in Converter_19.
		if(name.equals("IoBlock")){
			node.setAttribute("ParameterId", "0");
		}
	}

}
