package at.lcm.x2c.core.structure.converter;

import at.lcm.bu21.general.utils.XMLNode;

/**
 * Converts a x2c structure to the next structure version.
 */
public class Converter_14 {

	protected static XMLNode convert(XMLNode node) {

		String name = node.getName();

		if (name == null) {
			return node;
		}

		addScopeUsedFlag(node);

		for (XMLNode nextnode : node.getNodes()) {
			convert(nextnode);
		}

		return node;
	}

	/*
	 * Replaces the scope block in the block container of the model by a
	 * ScopeUsed flag on the model.
	 */
	private static void addScopeUsedFlag(XMLNode node) {
		String name = node.getName();

		// Only BlockContainer children of a Model are searched. ScopeUsed is written once per
		// container, so with several containers the last one decides, and with none the attribute
		// stays unset.
		if (name.equals("Model")) {
			// Get all configured blocks
			for (XMLNode container : node.getNodes()) {
				if (container.getName().equals("BlockContainer")) {
					// Remove Scope block if exists
					boolean isScopeUsed = false;
					XMLNode[] blocks = container.getNodes();
					for (int i = blocks.length - 1; i >= 0; i--) {
						String blockName = blocks[i].getAttribute("BlockName");
						String libraryName = blocks[i].getAttribute("LibraryName");
						// A block counts as the scope only when both its BlockName and its
						// LibraryName match.
						if (blockName.equals("Scope") && libraryName.equals("M2CGeneral")) {
							container.rmNode(i);
							isScopeUsed = true;
						}
					}
					// Set flag if bock exists
					node.setAttribute("ScopeUsed", String.valueOf(isScopeUsed));
				}
			}
		}
	}

}
