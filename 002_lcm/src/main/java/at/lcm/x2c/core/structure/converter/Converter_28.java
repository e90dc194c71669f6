package at.lcm.x2c.core.structure.converter;

import at.lcm.bu21.general.utils.XMLNode;

/**
 * Converts a x2c structure to the next structure version.
 */
public class Converter_28 {

	protected static XMLNode convert(XMLNode node) {
		if (node.getName() == null) {
			return node;
		}
		addTaskLabel(node);
		for (XMLNode nextnode : node.getNodes()) {
			convert(nextnode);
		}
		return node;
	}

	/*
	 * Control blocks get an empty task label, i.e. they run in the default task.
	 */
	private static void addTaskLabel(XMLNode node) {
		if (node.getName().equals("ControlBlock")) {
			// Set on every control block without checking for an existing TaskLabel.
			node.setAttribute("TaskLabel", "");
		}
	}

}
