package at.lcm.x2c.core.structure.converter;

import at.lcm.bu21.general.utils.XMLNode;

/**
 * Converts a x2c structure to the next structure version.
 */
public class Converter_15 {

	protected static XMLNode convert(XMLNode node) {

		String name = node.getName();

		if (name == null) {
			return node;
		}

		updateInternalBlockAttributes(node);

		for (XMLNode nextnode : node.getNodes()) {
			convert(nextnode);
		}

		return node;
	}

	/*
	 * Internal blocks get the x2c core pre namespace and their M2C library
	 * names are replaced by the new library names.
	 */
	private static void updateInternalBlockAttributes(XMLNode node) {
		String name = node.getName();

		if (name.equals("Block") || name.equals("IoBlock")) {
			// Only INTERNAL blocks are changed. Other library types keep their PreNameSpace and
			// LibraryName.
			if (node.getAttribute("LibraryType").equals("INTERNAL")) {
				node.setAttribute("PreNameSpace", "at.lcm.x2c");
				String libName = node.getAttribute("LibraryName");
				String newLibName = libName;
				try {
					// Change the name according to the naming in the ui block library. Return the old name if not existing.
					switch (LibraryNames.valueOf(libName.toUpperCase())) {
						case M2CGENERAL:
							newLibName = "General";
							break;
						case M2CCONTROL:
							newLibName = "Control";
							break;
						case M2CMATH:
							newLibName = "Math";
							break;
						case M2CMOTORLIB:
							newLibName = "MotorControl";
							break;
						case M2CBEARINGLESSMOTORLIB:
							newLibName = "BearinglessMotorControl";
							break;
					}
				} catch (IllegalArgumentException e) {
					System.out.println("Invalid library name '" + libName + "' skipped to replace");
				}
				node.setAttribute("LibraryName", newLibName);
			}
		}
		
	}

	/**
	 * These constants must be the upper-case spellings of the old library names, since they are
	 * matched through valueOf.
	 */
	enum LibraryNames {
		M2CGENERAL,
		M2CCONTROL,
		M2CMATH,
		M2CMOTORLIB,
		M2CBEARINGLESSMOTORLIB
	}
}
