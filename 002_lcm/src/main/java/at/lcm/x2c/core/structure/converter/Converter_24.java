package at.lcm.x2c.core.structure.converter;

import at.lcm.bu21.general.utils.XMLNode;

/**
 * Converts a x2c structure to the next structure version.
 */
public class Converter_24 {

	/**
	 * A node without a name is returned unchanged and its children are not visited. The node is
	 * updated before its children are walked.
	 */
	protected static XMLNode convert(XMLNode node) {
		if (node.getName() == null) {
			return node;
		}
		updateIoBlock(node);
		for (XMLNode nextnode : node.getNodes()) {
			convert(nextnode);
		}
		return node;
	}

	/*
	 * IoBlocks no longer hold implementation ports: the data type of the used port becomes the
	 * DataType attribute; the port containers and the used port are removed.
	 */
	private static void updateIoBlock(XMLNode node) {
		if (node.getName().equals("IoBlock")) {
			String usedPort = null;
			for (XMLNode curNode : node.getNodes()) {
				// If there are several UsedPort elements, the last one wins. Without one, usedPort
				// stays null and no port matches.
				if (curNode.getName().equals("UsedPort")) {
					usedPort = curNode.getAttribute("Name");
				}
			}
			String dataType = "";
			XMLNode[] subNodes = node.getNodes();
			// Backwards, so removing a node does not shift the nodes still to visit.
			for (int i = subNodes.length - 1; i >= 0; i--) {
				String name = subNodes[i].getName();
				if (name.equals("InportContainer") || name.equals("OutportContainer")) {
					for (XMLNode port : subNodes[i].getNodes()) {
						// Containers are visited backwards. If both containers hold the used port,
						// the one earlier in document order is visited last and wins.
						if (port.getAttribute("Name").equals(usedPort)) {
							dataType = port.getAttribute("DataType");
						}
					}
					node.rmNode(i);
				} else if (name.equals("UsedPort")) {
					node.rmNode(i);
				}
			}
			// Set even when no port matched; DataType is then "".
			node.setAttribute("DataType", dataType);
		}
	}

}
