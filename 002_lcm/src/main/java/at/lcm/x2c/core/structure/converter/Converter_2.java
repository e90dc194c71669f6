package at.lcm.x2c.core.structure.converter;

import at.lcm.bu21.general.utils.XMLNode;

/**
 * Converts a x2c structure to the next structure version.
 */
public class Converter_2 {

	static XMLNode convert(XMLNode node) {
		String name = node.getName();

		if (name == null)
			return node;

		updateControllerParameter(node);
		addFlashTable2Implementation(node);

		for (XMLNode nextnode : node.getNodes())
			convert(nextnode);

		return node;
	}

	/*
	 * Updates the string based presentation of a ControllerParameter to the new
	 * structure.
	 */
	private static void updateControllerParameter(XMLNode node) {
		String name = node.getName();

		// Value moves from an attribute into a <Value><Numeric>v</Numeric></Value> child appended
		// after the existing children. Other attributes are kept.
		if (name.equals("ControllerParameter")) {
			String strValue = node.getAttribute("Value");
			node.rmAttribute("Value");

			XMLNode numeric = new XMLNode("Numeric");
			numeric.setText(strValue);
			XMLNode value = new XMLNode("Value");
			value.addNode(numeric);
			node.addNode(value);
		}
	}

	/*
	 * Adds a FlashTable tag to the Implementation if not already existent.
	 */
	private static void addFlashTable2Implementation(XMLNode node) {
		String name = node.getName();

		// A FlashTable is added only if none exists, so repeated runs add no duplicate.
		// Converter_12 removes these tables again.
		if (name.equals("Implementation")) {

			boolean found = false;
			for (XMLNode curSubNode : node.getNodes()) {
				if (curSubNode.getName().equals("FlashTable")) {
					found = true;
					break;
				}
			}

			if (!found) {
				node.addNode(new XMLNode("FlashTable"));
			}

			return;
		}
	}
}
