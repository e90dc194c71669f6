package at.lcm.x2c.core.structure.converter;

import at.lcm.bu21.general.utils.XMLNode;

/**
 * Converts a x2c structure to the next structure version.
 */
public class Converter_21 {

	protected static XMLNode convert(XMLNode node) {
		if (node.getName() == null) {
			return node;
		}
		updateScopeContent(node);
		for (XMLNode nextnode : node.getNodes()) {
			convert(nextnode);
		}
		return node;
	}
	
	/*
	 * The scope attribute in the Model is pulled out into an own node which
	 * picks up the original flag (named IsUsed) and extends it with a
	 * parameter id and an address.
	 */
	private static void updateScopeContent(XMLNode node) {
		if (node.getName().equals("Model")) {
			// A missing ScopeUsed, or any text other than "true" in any case, parses to false. The
			// attribute is removed either way.
			boolean isScopeUsed = Boolean.parseBoolean(node.getAttribute("ScopeUsed"));
			node.rmAttribute("ScopeUsed");
			
			XMLNode scope = new XMLNode("Scope");
			
			scope.setAttribute("IsUsed", Boolean.toString(isScopeUsed));
			scope.setAttribute("ParameterId", Integer.toString(0));
			
			// Initial offset is 0
			scope.setAttribute("Address", Long.toString(0));
			
			// Scope is inserted as the first child of the Model, ahead of the existing children.
			node.addNode(0, scope);
		}
	}

}
