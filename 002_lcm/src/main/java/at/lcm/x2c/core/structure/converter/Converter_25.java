package at.lcm.x2c.core.structure.converter;

import at.lcm.bu21.general.utils.XMLNode;

/**
 * Converts a x2c structure to the next structure version.
 */
public class Converter_25 {

	protected static XMLNode convert(XMLNode node) {
		if (node.getName() == null) {
			return node;
		}
		addStaticParameterId(node);
		addConversionOnTarget(node);
		for (XMLNode nextnode : node.getNodes()) {
			convert(nextnode);
		}
		return node;
	}

	/*
	 * Blocks get a static parameter id flag; existing parameter ids are not static.
	 */
	private static void addStaticParameterId(XMLNode node) {
		String name = node.getName();
		if (name.equals("ControlBlock") || name.equals("IoBlock")) {
			// Every existing block gets "false", with no check for a present value.
			node.setAttribute("IsStaticId", Boolean.toString(false));
		}
	}

	/*
	 * Control blocks get the Conversion-on-Target flag; existing blocks convert their parameters
	 * on the host.
	 */
	private static void addConversionOnTarget(XMLNode node) {
		if (node.getName().equals("ControlBlock")) {
			// Only control blocks get the flag; IoBlocks do not.
			node.setAttribute("IsCoT", Boolean.toString(false));
		}
	}

}
