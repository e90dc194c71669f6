/*
 * Walks an XMLNode tree depth-first and upgrades each named node in place before visiting its
 * children. Implementation nodes get a FriendlyName attribute derived from their Name attribute.
 * Block nodes without a DefaultImplementation attribute get one read from their mask's
 * UsedImplementation combo box default. A node whose name is null is returned unchanged, and its
 * subtree is not visited.
 */
package at.lcm.x2c.core.structure.converter;

import at.lcm.bu21.general.utils.XMLNode;

/**
 * Converts a x2c structure to the next structure version.
 */
public class Converter_10 {

	protected static XMLNode convert(XMLNode node) {

		String name = node.getName();

		// Returning here skips the whole subtree below a nameless node, not just the node itself.
		if (name == null)
			return node;

		// Both steps only set attributes, so the child list walked below stays the same.
		addFriendlyName(node);
		addDefaultImplementation(node);

		for (XMLNode nextnode : node.getNodes()) {
			convert(nextnode);
		}

		return node;
	}

	/*
	 * Adds a friendly name to all implementations (new string required).
	 */
	private static void addFriendlyName(XMLNode node) {
		String name = node.getName();

		if (name.equals("Implementation")) {
			String friendly;
			String implName = node.getAttribute("Name");
			// Exact, case-sensitive match on the short name, e.g. "FiP16_LUT" becomes "16 Bit
			// Fixed Point with Lookup Table"; any unlisted name falls through to the else branch
			// and is used as its own friendly name.
			if (implName.equals("FiP8")) {
				friendly = "8 Bit Fixed Point";
			} else if (implName.equals("FiP16")) {
				friendly = "16 Bit Fixed Point";
			} else if (implName.equals("FiP32")) {
				friendly = "32 Bit Fixed Point";
			} else if (implName.equals("FiP8_LUT")) {
				friendly = "8 Bit Fixed Point with Lookup Table";
			} else if (implName.equals("FiP16_LUT")) {
				friendly = "16 Bit Fixed Point with Lookup Table";
			} else if (implName.equals("FiP32_LUT")) {
				friendly = "32 Bit Fixed Point with Lookup Table";
			} else if (implName.equals("FiP8_16")) {
				friendly = "8 to 16 Bit Fixed Point";
			} else if (implName.equals("FiP8_32")) {
				friendly = "8 to 32 Bit Fixed Point";
			} else if (implName.equals("FiP16_8")) {
				friendly = "16 to 8 Bit Fixed Point";
			} else if (implName.equals("FiP16_32")) {
				friendly = "16 to 32 Bit Fixed Point";
			} else if (implName.equals("FiP32_8")) {
				friendly = "32 to 8 Bit Fixed Point";
			} else if (implName.equals("FiP32_16")) {
				friendly = "32 to 16 Bit Fixed Point";
			} else {
				friendly = implName;
			}
			// Reached for every Implementation node, so each one ends up with a FriendlyName,
			// matched or not.
			node.setAttribute("FriendlyName", friendly);
		}
	}

	/*
	 * Adds the name of the DefaultImplementation to control blocks if not
	 * available.
	 */
	private static void addDefaultImplementation(XMLNode node) {
		String name = node.getName();

		// An existing DefaultImplementation is kept; the lookup runs only when the attribute is
		// absent.
		if (name.equals("Block")
				&& node.getAttribute("DefaultImplementation") == null) {
			node
					.setAttribute("DefaultImplementation",
							getDefaultImplementation(node));
		}
	}

	/**
	 * Searches direct children only and returns the first one with the given name, or null if none
	 * match.
	 */
	private static XMLNode getNode(XMLNode root, String nodeName) {
		for (XMLNode curChild : root.getNodes()) {
			if (curChild.getName().equals(nodeName)) {
				return curChild;
			}
		}
		return null;
	}

	/*
	 * Extracts the default (defined over the UsedImplementation MaskBox)
	 * implementation from the node structure. Returns null if not found.
	 */
	private static String getDefaultImplementation(XMLNode node) {
		// Scope blocks get "Main" at once, without reading their mask.
		if (node.getAttribute("BlockName").equals("Scope")) {
			return "Main";
		}
		XMLNode maskNode;
		XMLNode paramContainerNode;
		XMLNode usedImpNode;
		XMLNode maskComboBoxNode;
		XMLNode defaultValueNode;
		XMLNode defaultValueStringNode;
		String defaultImpName;

		// The lookup follows Mask, then ParameterContainer, then the parameter named
		// UsedImplementation, then MaskComboBox, DefaultValue and String; a missing step at any
		// level yields null.
		maskNode = getNode(node, "Mask");
		if (maskNode == null) {
			return null;
		}

		paramContainerNode = getNode(maskNode, "ParameterContainer");
		if (paramContainerNode == null) {
			return null;
		}

		XMLNode[] maskParamNodes = paramContainerNode.getNodes();
		usedImpNode = null;
		// There is no break, so if several parameters are named UsedImplementation, the last one
		// wins.
		for (XMLNode curMaskParamNode : maskParamNodes) {
			if (curMaskParamNode.getAttribute("Name").equals(
					"UsedImplementation")) {
				usedImpNode = curMaskParamNode;
			}
		}
		if (usedImpNode == null) {
			return null;
		}

		maskComboBoxNode = getNode(usedImpNode, "MaskComboBox");
		if (maskComboBoxNode == null) {
			return null;
		}

		defaultValueNode = getNode(maskComboBoxNode, "DefaultValue");
		if (defaultValueNode == null) {
			return null;
		}

		defaultValueStringNode = getNode(defaultValueNode, "String");
		if (defaultValueStringNode == null) {
			return null;
		}

		defaultImpName = defaultValueStringNode.getText();

		// Maps the long display text back to the short name, e.g. "8 to 32 Bit Fixed Point
		// Implementation" becomes "FiP8_32". These texts end in "Implementation" and use
		// "Look-Up-Table", unlike the friendly names above.
		if (defaultImpName.equals("8 Bit Fixed Point Implementation")) {
			return "FiP8";
		}
		if (defaultImpName.equals("16 Bit Fixed Point Implementation")) {
			return "FiP16";
		}
		if (defaultImpName.equals("32 Bit Fixed Point Implementation")) {
			return "FiP32";
		}
		if (defaultImpName.equals("8 Bit Fixed Point Implementation with Look-Up-Table")) {
			return "FiP8_LUT";
		}
		if (defaultImpName.equals("16 Bit Fixed Point Implementation with Look-Up-Table")) {
			return "FiP16_LUT";
		}
		if (defaultImpName.equals("32 Bit Fixed Point Implementation with Look-Up-Table")) {
			return "FiP32_LUT";
		}

		if (defaultImpName.equals("8 to 16 Bit Fixed Point Implementation")) {
			return "FiP8_16";
		}
		if (defaultImpName.equals("8 to 32 Bit Fixed Point Implementation")) {
			return "FiP8_32";
		}
		if (defaultImpName.equals("16 to 8 Bit Fixed Point Implementation")) {
			return "FiP16_8";
		}
		if (defaultImpName.equals("16 to 32 Bit Fixed Point Implementation")) {
			return "FiP16_32";
		}
		if (defaultImpName.equals("32 to 8 Bit Fixed Point Implementation")) {
			return "FiP32_8";
		}
		if (defaultImpName.equals("32 to 16 Bit Fixed Point Implementation")) {
			return "FiP32_16";
		}

		// "Main" passes through as is; any other text yields null.
		if (defaultImpName.equals("Main")) {
			return "Main";
		}

		return null;
	}

}
