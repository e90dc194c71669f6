package at.lcm.x2c.core.structure.converter;

import at.lcm.bu21.general.utils.XMLNode;

/**
 * Converts a x2c structure to the next structure version.
 */
public class Converter_11 {

	protected static XMLNode convert(XMLNode node) {

		String name = node.getName();

		if (name == null)
			return node;

		addAllowEmptyLoadFnc(node);

		for (XMLNode nextnode : node.getNodes()) {
			convert(nextnode);
		}

		return node;
	}

	/*
	 * Adds a allowEmptyLoadFnc to all exisitng implementations.
	 */
	private static void addAllowEmptyLoadFnc(XMLNode node) {
		String name = node.getName();

		// Every Implementation gets "false", which overwrites any existing value.
		if (name.equals("Implementation")) {
			node.setAttribute("AllowEmptyLoadFnc", "false");
		}
	}

}
