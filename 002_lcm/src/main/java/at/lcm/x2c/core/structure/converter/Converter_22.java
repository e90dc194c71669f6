package at.lcm.x2c.core.structure.converter;

import at.lcm.bu21.general.utils.XMLNode;

/**
 * Converts a x2c structure to the next structure version.
 */
public class Converter_22 {

	protected static XMLNode convert(XMLNode node) {
		if (node.getName() == null) {
			return node;
		}
		// The three steps match disjoint names, so their order does not change the result.
		updateBlockConfig(node);
		updateImplementationConfig(node);
		updateIoConfig(node);
		for (XMLNode nextnode : node.getNodes()) {
			convert(nextnode);
		}
		return node;
	}
	
	
	/*
	 * Renamed all Block nodes to ControlBlock nodes.
	 */
	private static void updateBlockConfig(XMLNode node) {
		String name = node.getName();
		// Only the node name changes. Attributes and children are kept.
		if (name.equals("Block")) {
			node.setName("ControlBlock");
		}
	}
	
	/*
	 * Renamed all Controller* nodes to Implementation* nodes.
	 * Changed the LoadFromController and SaveToController attributes to isLoadable and isSaveable.
	 */
	private static void updateImplementationConfig(XMLNode node) {
		String name = node.getName();
		if (name.equals("ControllerInport")) {
			node.setName("ImplementationInport");
		} else if(name.equals("ControllerOutport")){
			node.setName("ImplementationOutport");
		} else if(name.equals("ControllerParameter")) {
			node.setName("ImplementationParameter");
		}
		// This checks the current name, so both freshly renamed and already named
		// ImplementationParameter nodes are handled. The values from LoadFromController and
		// SaveToController are carried over into isLoadable and isSaveable.
		if (node.getName().equals("ImplementationParameter")) {
			node.setAttribute("isLoadable", node.rmAttribute("LoadFromController"));
			node.setAttribute("isSaveable", node.rmAttribute("SaveToController"));
		}
	}
	
	/*
	 * Renamed the Existing*Container nodes to *Container nodes and
	 * UsedControllerIo nodes to UsedPort nodes.
	 */
	private static void updateIoConfig(XMLNode node) {
		// Only the names change. Attributes and children are kept.
		String name = node.getName();
		if (name.equals("ExistingInportContainer")) {
			node.setName("InportContainer");
		} else if(name.equals("ExistingOutportContainer")){
			node.setName("OutportContainer");
		} else if(name.equals("UsedControllerIo")) {
			node.setName("UsedPort");
		}
	}

}
