package at.lcm.x2c.core.structure.converter;

import at.lcm.bu21.general.utils.XMLNode;

/**
 * Converts a x2c structure to the next structure version.
 */
class Converter_1 {

	/**
	 * Converts this node and all its descendants in place and returns the same node. A node with a
	 * null name is returned unchanged, and its children are not visited.
	 */
	static XMLNode convert(XMLNode node) {
		String name = node.getName();

		if (name == null)
			return node;

		// The data types are rewritten before recursing, so the loop below visits the newly built
		// Value, DefaultValue and Content children, not the old ones.
		updateDataTypes(node);
		updateImplementationConfig(node);
		updateVisualizationContainer(node);

		for (XMLNode nextnode : node.getNodes())
			convert(nextnode);

		return node;
	}

	/*
	 * Adds a visualization tag to the mask if not already existent.
	 */
	private static void updateVisualizationContainer(XMLNode node) {
		String name = node.getName();

		// Only Mask nodes get a Visualizations child. An existing one is kept, so a second run
		// adds no duplicate.
		if (name.equals("Mask")) {

			boolean found = false;
			for (XMLNode curNode : node.getNodes()) {
				if (curNode.getName().equals(
						"Visualizations")) {
					found = true;
					break;
				}
			}

			if (!found) {
				node
						.addNode(new XMLNode(
								"Visualizations"));
			}

			return;
		}
	}

	/*
	 * Updates the named implementation config tag to the new ImplementationConfig.
	 */
	private static void updateImplementationConfig(XMLNode node) {
		String name = node.getName();

		// Only an Implementation with no attributes is renamed. One with any attribute keeps its
		// name.
		if (name.equals("Implementation") && node.getAttributes().length == 0) {
			node.setName("ImplementationConfig");
		}
	}

	/*
	 * Updates all data types to the new system.
	 */
	private static void updateDataTypes(XMLNode node) {
		String name = node.getName();

		if (name.equals("MaskDouble")) {
			updateMaskDouble(node);
		} else if (name.equals("MaskComboBox")) {
			updateMaskComboBox(node);
		}
	}

	/*
	 * Updats the string based presentation of a MaskDouble to the new structure.
	 */
	private static void updateMaskDouble(XMLNode node) {
		String strValue = node.getAttribute("Value");
		String strDefValue = node.getAttribute("DefaultValue");

		// Both attributes are read first because clearing drops every attribute and child. The
		// result is
		// <Value><Numeric>v</Numeric></Value><DefaultValue><Numeric>d</Numeric></DefaultValue>.
		node.clearAttributes();
		node.clearNodes();

		XMLNode numericNode = new XMLNode("Numeric");
		numericNode.setText(strValue);
		XMLNode valueNode = new XMLNode("Value");
		valueNode.addNode(numericNode);
		node.addNode(valueNode);

		numericNode = new XMLNode("Numeric");
		numericNode.setText(strDefValue);
		valueNode = new XMLNode("DefaultValue");
		valueNode.addNode(numericNode);
		node.addNode(valueNode);
	}

	/*
	 * Updates the string based presentation of a MaskComboBox to the new
	 * structure.
	 */
	private static void updateMaskComboBox(XMLNode node) {
		String strValue = node.getAttribute("Value");
		String strDefValue = node.getAttribute("DefaultValue");

		// get contents
		XMLNode container = node.getNode(0);
		// The entries of the first child are copied out before clearNodes removes it. Each entry's
		// Value becomes an Item under Content, in the same order.
		int nodeSize = container.getNodeSize();
		String[] strContent = new String[nodeSize];

		for (int i = 0; i < nodeSize; i++) {
			strContent[i] = container.getNode(i).getAttribute("Value");
		}

		node.clearAttributes();
		node.clearNodes();

		XMLNode stringNode = new XMLNode("String");
		stringNode.setText(strValue);
		XMLNode valueNode = new XMLNode("Value");
		valueNode.addNode(stringNode);
		node.addNode(valueNode);

		stringNode = new XMLNode("String");
		stringNode.setText(strDefValue);
		valueNode = new XMLNode("DefaultValue");
		valueNode.addNode(stringNode);
		node.addNode(valueNode);

		XMLNode contentNode = new XMLNode("Content");

		for (String curContent : strContent) {
			XMLNode typeNode = new XMLNode("String");
			typeNode.setText(curContent);
			XMLNode itemNode = new XMLNode("Item");
			itemNode.addNode(typeNode);
			contentNode.addNode(itemNode);
		}

		node.addNode(contentNode);
	}

}
