package at.lcm.x2c.core.structure.converter;

import at.lcm.bu21.general.utils.XMLNode;

/**
 * Converts a x2c structure to the next structure version.
 */
public class Converter_4 {

	protected static XMLNode convert(XMLNode node) {
		if (node.getName() == null) {
			return node;
		}
		// moveDescription must run first: addPortDescription only checks the first child and would
		// otherwise add a second Description.
		moveDescription(node);
		addPortDescription(node);
		for (XMLNode nextnode : node.getNodes()) {
			convert(nextnode);
		}
		return node;
	}

	/*
	 * Descriptions move from the Description attribute into a Description element, which becomes
	 * the first child.
	 */
	private static void moveDescription(XMLNode node) {
		// Applies to every element that has a Description attribute, not only to ports.
		String description = node.rmAttribute("Description");
		if (description != null) {
			XMLNode descriptionNode = new XMLNode("Description");
			descriptionNode.setText(description);
			// Index 0 is where addPortDescription looks for it.
			node.addNode(0, descriptionNode);
		}
	}

	/*
	 * Mask inports and outports get an empty description.
	 */
	private static void addPortDescription(XMLNode node) {
		String name = node.getName();
		if (name.equals("MaskInport") || name.equals("MaskOutport")) {
			// A description moved by moveDescription is kept.
			XMLNode first = node.getNode(0);
			// A port without children has no first node and gets the empty description.
			if (first == null || !first.getName().equals("Description")) {
				node.addNode(0, new XMLNode("Description"));
			}
		}
	}

}
