package at.lcm.x2c.core.structure.converter;

import at.lcm.bu21.general.utils.XMLNode;
import at.lcm.x2c.utils.ControllerDataType;

/**
 * Converts a x2c structure to the next structure version.
 */
public class Converter_6 {

	protected static XMLNode convert(XMLNode node) {
		if (node.getName() == null) {
			return node;
		}
		updateDataType(node);
		for (XMLNode nextnode : node.getNodes()) {
			convert(nextnode);
		}
		return node;
	}

	/*
	 * The C type name in the Type attribute of controller ports and parameters is replaced by the
	 * data type enum name in the DataType attribute, e.g. Type="int16" becomes DataType="INT16".
	 */
	private static void updateDataType(XMLNode node) {
		String name = node.getName();
		// Other elements keep their Type attribute.
		if (name.equals("ControllerInport") || name.equals("ControllerOutport") || name.equals("ControllerParameter")) {
			// Removed before the lookup, so no element keeps both Type and DataType.
			String type = node.rmAttribute("Type");
			// An unknown type name aborts the conversion with IllegalArgumentException.
			if (type != null) {
				node.setAttribute("DataType", ControllerDataType.fromName(type).name());
			}
		}
	}

}
