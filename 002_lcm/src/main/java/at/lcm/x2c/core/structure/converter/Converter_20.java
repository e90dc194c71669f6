/*
 * Walks an XMLNode tree depth-first and appends default simulation settings. Each IoBlock gets an
 * IoSimulationParameters child holding Gain "1.0" and Offset "0.0". Each Model gets a
 * ModelSimulationParameters child holding CalculationTimeFactor "1.0". The children are added
 * without checking for existing ones.
 */
package at.lcm.x2c.core.structure.converter;

import at.lcm.bu21.general.utils.XMLNode;

/**
 * Converts a x2c structure to the next structure version.
 */
public class Converter_20 {

	protected static XMLNode convert(XMLNode node) {
		if (node.getName() == null) {
			return node;
		}
		addIoBlockSimulationParameters(node);
		addModelSimulationParameters(node);
		// The child list is read after the additions, so the new parameter nodes are visited too;
		// they match neither name and are left unchanged.
		for (XMLNode nextnode : node.getNodes()) {
			convert(nextnode);
		}
		return node;
	}

	/*
	 * Adds default IoBlock simulation parameters (gain 1, offset 0).
	 */
	private static void addIoBlockSimulationParameters(XMLNode node) {
		if (node.getName().equals("IoBlock")) {
			XMLNode simParam = new XMLNode("IoSimulationParameters");
			XMLNode gain = new XMLNode("Gain");
			// String.valueOf(1.0) yields "1.0", and String.valueOf(0.0) yields "0.0".
			gain.setText(String.valueOf(1.0));
			XMLNode offset = new XMLNode("Offset");
			offset.setText(String.valueOf(0.0));
			simParam.addNode(gain);
			simParam.addNode(offset);
			node.addNode(simParam);
		}
	}

	/*
	 * Adds default model simulation parameters (calculation time factor 1).
	 */
	private static void addModelSimulationParameters(XMLNode node) {
		if (node.getName().equals("Model")) {
			XMLNode simParam = new XMLNode("ModelSimulationParameters");
			XMLNode calcTimeFactor = new XMLNode("CalculationTimeFactor");
			// String.valueOf on a String returns the same text, "1.0", in the same format as the
			// IoBlock gain.
			calcTimeFactor.setText(String.valueOf("1.0"));
			simParam.addNode(calcTimeFactor);
			node.addNode(simParam);
		}
	}

}
