package at.lcm.x2c.core.structure.converter;

import at.lcm.bu21.general.utils.XMLNode;

/**
 * Converts a x2c structure to the next structure version.
 */
public class Converter_7 {

	protected static XMLNode convert(XMLNode node) {
		if (node.getName() == null) {
			return node;
		}
		addEnableMode(node);
		for (XMLNode nextnode : node.getNodes()) {
			convert(nextnode);
		}
		return node;
	}

	/*
	 * Enable blocks get a mode; former enabled subsystems held their outputs while disabled.
	 */
	private static void addEnableMode(XMLNode node) {
		// An existing mode is kept; only a missing one becomes HELD.
		if (node.getName().equals("EnableBlock") && node.getAttribute("Mode") == null) {
			node.setAttribute("Mode", "HELD");
		}
	}

}
