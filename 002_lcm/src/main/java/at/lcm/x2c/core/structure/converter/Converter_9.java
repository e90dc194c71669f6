package at.lcm.x2c.core.structure.converter;

import at.lcm.bu21.general.utils.XMLNode;

/**
 * Converts a x2c structure to the next structure version.
 */
public class Converter_9 {

	protected static XMLNode convert(XMLNode node) {
		if (node.getName() == null) {
			return node;
		}
		addFunctionLink(node);
		for (XMLNode nextnode : node.getNodes()) {
			convert(nextnode);
		}
		return node;
	}

	/*
	 * Implementations get an inactive function link (link to the C functions of another block).
	 */
	private static void addFunctionLink(XMLNode node) {
		// Only named implementations get a link. An existing FunctionLink is kept, so none is
		// added twice.
		if (node.getName().equals("Implementation") && node.getAttribute("Name") != null) {
			for (XMLNode curNode : node.getNodes()) {
				if (curNode.getName().equals("FunctionLink")) {
					return;
				}
			}
			XMLNode link = new XMLNode("FunctionLink");
			// Written as "false", the text Boolean.toString gives.
			link.setAttribute("Status", Boolean.toString(false));
			link.setAttribute("BlockName", "");
			link.setAttribute("ImplementationName", "");
			node.addNode(link);
		}
	}

}
