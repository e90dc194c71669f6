package at.lcm.x2c.core.structure.converter;

import at.lcm.bu21.general.utils.XMLNode;

/**
 * Converts a x2c structure to the next structure version.
 */
public class Converter_16 {

	protected static XMLNode convert(XMLNode node) {
		String name = node.getName();
		if (name == null) {
			return node;
		}
		updateMatlabVisualization(node);
		for (XMLNode nextnode : node.getNodes()) {
			convert(nextnode);
		}
		return node;
	}

	/*
	 * The Matlab Visualization was renamed from VisualMatlab to
	 * VisualizationMatlab. Its Content nodes become Items of a Command node.
	 */
	private static void updateMatlabVisualization(XMLNode node) {
		String name = node.getName();
		// Only VisualMatlab visualizations are changed, and Name is set to "Matlab" whatever it
		// was before.
		if (name.equals("Visualization")
				&& node.getAttribute("Type").equals("VisualMatlab")) {
			node.setAttribute("Type", "VisualizationMatlab");
			node.setAttribute("Name", "Matlab");
			
			XMLNode commandNode = new XMLNode("Command");
			// Content children are renamed and moved under Command in their order. All other
			// children are discarded by clearNodes, and the recursion then visits Command and its
			// Items.
			for (XMLNode curNode : node.getNodes()) {
				if(curNode.getName().equals("Content")){
					curNode.setName("Item");
					commandNode.addNode(curNode);
				}
			}
			node.clearNodes();
			node.addNode(commandNode);
		}
	}

}
