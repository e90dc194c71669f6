package at.lcm.x2c.core.structure.converter;

import at.lcm.bu21.general.utils.XMLNode;

/**
 * Converts a x2c structure to the next structure version.
 */
public class Converter_32 {

	protected static XMLNode convert(XMLNode node) {
		if (node.getName() == null) {
			return node;
		}
		addModelId(node);
		for (XMLNode nextnode : node.getNodes()) {
			convert(nextnode);
		}
		return node;
	}

	/*
	 * Models get an empty model id (computed on loading) and an empty auxiliary model id (model
	 * not finalized).
	 */
	private static void addModelId(XMLNode node) {
		if (node.getName().equals("Model")) {
			// Both are set on every Model without checking for existing values.
			node.setAttribute("ModelId", "");
			node.setAttribute("AuxModelId", "");
		}
	}

}
