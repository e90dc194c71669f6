package at.lcm.x2c.core.structure.converter;

import at.lcm.bu21.general.utils.XMLNode;

/**
 * Converts a x2c structure to the next structure version.
 */
public class Converter_27 {

	protected static XMLNode convert(XMLNode node) {
		if (node.getName() == null) {
			return node;
		}
		// Each step only touches its own element names, so their order does not matter.
		removeModelElements(node);
		removeAddress(node);
		for (XMLNode nextnode : node.getNodes()) {
			convert(nextnode);
		}
		return node;
	}

	/*
	 * The model no longer tells whether parameter ids are used (they always are).
	 */
	private static void removeModelElements(XMLNode node) {
		if (node.getName().equals("Model")) {
			node.rmAttribute("ParameterIdUsed");
		}
	}

	/*
	 * Blocks and the scope are no longer accessed by address, only by parameter id.
	 */
	private static void removeAddress(XMLNode node) {
		String name = node.getName();
		// Only these three elements lose the address; other elements keep any Address attribute.
		if (name.equals("ControlBlock") || name.equals("IoBlock") || name.equals("Scope")) {
			node.rmAttribute("Address");
		}
	}

}
