package at.lcm.x2c.core.structure.converter;

import at.lcm.bu21.general.utils.XMLNode;

/**
 * Converts a x2c structure to the next structure version.
 */
public class Converter_18 {

	protected static XMLNode convert(XMLNode node) {
		String name = node.getName();
		if (name == null) {
			return node;
		}
		replaceConversion(node);
		for (XMLNode nextnode : node.getNodes()) {
			convert(nextnode);
		}
		return node;
	}

	/*
	 * ConversionFunction was renamed to Conversion. The old types JAVA and
	 * NONE are renamed to Java and None.
	 */
	private static void replaceConversion(XMLNode node) {
		String name = node.getName();
		if (name.equals("ConversionFunction")) {
			node.setName("Conversion");
			
			String type = node.getAttribute("FncType");
			
			// FncType is read first because every attribute and child is dropped here. Type ends
			// up as the only attribute.
			node.clearAttributes();
			node.clearNodes();
			// Only JAVA and NONE are accepted. Any other value aborts the whole conversion with
			// IllegalStateException.
			if(type.equals("JAVA")){
				node.setAttribute("Type", "Java");
			} else if(type.equals("NONE")){
				node.setAttribute("Type", "None");
			} else {
				throw new IllegalStateException("Invalid conversion type");
			}
		}
	}

}
