package at.lcm.x2c.core.structure.converter;

import at.lcm.bu21.general.utils.XMLNode;

/**
 * Converts a x2c structure to the next structure version.
 */
public class Converter_3 {

	protected static XMLNode convert(XMLNode node) {
		if (node.getName() == null) {
			return node;
		}
		addSampleTime(node);
		addSampleTimeFactor(node);
		for (XMLNode nextnode : node.getNodes()) {
			convert(nextnode);
		}
		return node;
	}

	/*
	 * Models get the default base sample time of 0.1 ms.
	 */
	private static void addSampleTime(XMLNode node) {
		// An existing sample time is kept.
		if (node.getName().equals("Model") && node.getAttribute("SampleTime") == null) {
			// Written as "1.0E-4", the form String.valueOf gives for this double.
			node.setAttribute("SampleTime", String.valueOf(1e-4));
		}
	}

	/*
	 * Blocks get a sample time factor of 1, i.e. they run at the base sample time.
	 */
	private static void addSampleTimeFactor(XMLNode node) {
		String name = node.getName();
		// Covers elements still named Block as well as IoBlock. An existing factor is kept.
		if ((name.equals("Block") || name.equals("IoBlock")) && node.getAttribute("SampleTimeFactor") == null) {
			node.setAttribute("SampleTimeFactor", "1");
		}
	}

}
