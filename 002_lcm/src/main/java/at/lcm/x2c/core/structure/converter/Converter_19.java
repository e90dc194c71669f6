package at.lcm.x2c.core.structure.converter;

import at.lcm.bu21.general.utils.XMLNode;

/**
 * Converts a x2c structure to the next structure version.
 */
public class Converter_19 {

	protected static XMLNode convert(XMLNode node) {
		if (node.getName() == null) {
			return node;
		}
		addParameterIdentifierToControlBlocks(node);
		addParameterIdentifierUsedToModel(node);
		for (XMLNode nextnode : node.getNodes()) {
			convert(nextnode);
		}
		return node;
	}

	/*
	 * Control blocks get a parameter id. Previous existing blocks have an
	 * identifier of 0.
	 */
	private static void addParameterIdentifierToControlBlocks(XMLNode node) {
		// Only Block nodes get an id here (Converter_22 later renames them ControlBlock). IoBlocks
		// get theirs in Converter_23.
		if (node.getName().equals("Block")) {
			node.setAttribute("ParameterId", "0");
		}
	}

	/*
	 * Adds a flag to the model telling whether the parameter id identification
	 * is used. Previous existing models use the BlockId.
	 */
	private static void addParameterIdentifierUsedToModel(XMLNode node) {
		// "false" keeps existing models identifying their blocks by BlockId.
		if (node.getName().equals("Model")) {
			node.setAttribute("ParameterIdUsed", Boolean.toString(false));
		}
	}

}
