/*
 * Holds the mask side of a block as ordered lists of parameters, inports and outports plus at most
 * one Scilab/Xcos visualization, and serializes them to a Mask element. writeToXml always emits
 * all four container elements, even when they are empty, because readFromXml checks for each of
 * them in that fixed order. Reading replaces every parameter and port with a new object, so
 * setDedicatedBlock has to be called again after a read.
 */
package at.lcm.x2c.core.structure;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.XMLStreamWriter;

/**
 * User side of a block: its label (the mask name), the mask parameters, the mask ports and the
 * visualizations.
 */
public class Mask implements Serializable {

	private static final long serialVersionUID = 1L;

	private static final String XML_MASK = "Mask";
	private static final String XML_NAME = "Name";
	private static final String XML_PARAMETERS = "ParameterContainer";
	private static final String XML_INPORTS = "InportContainer";
	private static final String XML_OUTPORTS = "OutportContainer";
	private static final String XML_VISUALIZATIONS = "Visualizations";
	private static final String XML_VISUALIZATION = "Visualization";

	private String name = "";
	/**
	 * List order is the XML order, and the name lookups return the first match, so a later entry
	 * with a duplicate name is never found.
	 */
	private final List<MaskParameter> parameters = new ArrayList<>();
	private final List<MaskInport> inports = new ArrayList<>();
	private final List<MaskOutport> outports = new ArrayList<>();
	private VisualizationScilabXcos visualizationScilabXcos;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public MaskParameter getMaskParameter(String name) throws Exception {
		for (MaskParameter parameter : parameters) {
			if (parameter.getName().equals(name)) {
				return parameter;
			}
		}
		throw new Exception("Mask Parameter '" + name + "' not found in mask '" + this.name + "'");
	}

	public String[] getMaskParameterNames() {
		String[] names = new String[parameters.size()];
		for (int i = 0; i < names.length; i++) {
			names[i] = parameters.get(i).getName();
		}
		return names;
	}

	/**
	 * Each call returns a new array, but the parameter objects in it are the ones held by the
	 * mask.
	 */
	public MaskParameter[] getParameters() {
		return parameters.toArray(new MaskParameter[parameters.size()]);
	}

	public boolean hasParameters() {
		return !parameters.isEmpty();
	}

	public MaskInport getMaskInport(String name) throws Exception {
		for (MaskInport inport : inports) {
			if (inport.getName().equals(name)) {
				return inport;
			}
		}
		throw new Exception("Mask Inport '" + name + "' not found in mask '" + this.name + "'");
	}

	public MaskOutport getMaskOutport(String name) throws Exception {
		for (MaskOutport outport : outports) {
			if (outport.getName().equals(name)) {
				return outport;
			}
		}
		throw new Exception("Mask Outport '" + name + "' not found in mask '" + this.name + "'");
	}

	public String[] getMaskInportNames() {
		String[] names = new String[inports.size()];
		for (int i = 0; i < names.length; i++) {
			names[i] = inports.get(i).getName();
		}
		return names;
	}

	public String[] getMaskOutportNames() {
		String[] names = new String[outports.size()];
		for (int i = 0; i < names.length; i++) {
			names[i] = outports.get(i).getName();
		}
		return names;
	}

	public MaskInport[] getInports() {
		return inports.toArray(new MaskInport[inports.size()]);
	}

	public MaskOutport[] getOutports() {
		return outports.toArray(new MaskOutport[outports.size()]);
	}

	/**
	 * @return the Scilab/Xcos visualization, or null if the mask has none
	 */
	public VisualizationScilabXcos getVisualizationScilabXcos() {
		return visualizationScilabXcos;
	}

	/**
	 * Hands the block to all parameters and ports.
	 */
	public void setDedicatedBlock(Block block) {
		// Only reaches the objects in the lists right now; objects created by a later readFromXml
		// do not get the block until this is called again.
		for (MaskParameter parameter : parameters) {
			parameter.setDedicatedBlock(block);
		}
		for (MaskInport inport : inports) {
			inport.setDedicatedBlock(block);
		}
		for (MaskOutport outport : outports) {
			outport.setDedicatedBlock(block);
		}
	}

	public void writeToXml(XMLStreamWriter writer) throws XMLStreamException {
		writer.writeStartElement(XML_MASK);
		writer.writeAttribute(XML_NAME, name);

		writer.writeStartElement(XML_PARAMETERS);
		for (MaskParameter parameter : parameters) {
			parameter.writeToXml(writer);
		}
		writer.writeEndElement();

		writer.writeStartElement(XML_INPORTS);
		for (MaskInport inport : inports) {
			inport.writeToXml(writer);
		}
		writer.writeEndElement();

		writer.writeStartElement(XML_OUTPORTS);
		for (MaskOutport outport : outports) {
			outport.writeToXml(writer);
		}
		writer.writeEndElement();

		writer.writeStartElement(XML_VISUALIZATIONS);
		// The Visualizations element is written even without a visualization, since readFromXml
		// requires it.
		if (visualizationScilabXcos != null) {
			visualizationScilabXcos.writeXml(writer);
		}
		writer.writeEndElement();

		writer.writeEndElement();
	}

	/**
	 * The reader stands on the Mask start element and is left on the Mask end element.
	 * Visualizations of other types than Scilab/Xcos are skipped.
	 */
	public void readFromXml(XMLStreamReader reader) throws Exception {
		if (!reader.isStartElement() || !reader.getLocalName().equals(XML_MASK)) {
			throw new Exception("Error parsing XML file!");
		}
		// The attribute is taken before the first next call, while the reader still stands on the
		// start element.
		name = reader.getAttributeValue(null, XML_NAME);
		// Clearing first makes a read replace, not extend, the content of a reused mask; a read
		// that throws leaves it partly filled.
		parameters.clear();
		inports.clear();
		outports.clear();
		visualizationScilabXcos = null;

		reader.next();
		checkStart(reader, XML_PARAMETERS);
		reader.next();
		while (reader.isStartElement()) {
			MaskParameter parameter = new MaskParameter();
			// leaves the reader on the MaskParameter end element
			parameter.readFromXml(reader);
			parameters.add(parameter);
			// Unlike the port reads, a parameter read stops on its own end element, so this step
			// reaches the next sibling or the container's end element.
			reader.next();
		}
		// Steps from the ParameterContainer end element to the InportContainer start element.
		reader.next();

		checkStart(reader, XML_INPORTS);
		reader.next();
		while (reader.isStartElement()) {
			MaskInport inport = new MaskInport();
			// leaves the reader on the next sibling
			inport.readFromXml(reader);
			inports.add(inport);
		}
		reader.next();

		checkStart(reader, XML_OUTPORTS);
		reader.next();
		while (reader.isStartElement()) {
			MaskOutport outport = new MaskOutport();
			// No step follows, so this loop relies on the outport read moving past its element, as
			// for inports; otherwise it would not end.
			outport.readFromXml(reader);
			outports.add(outport);
		}
		reader.next();

		checkStart(reader, XML_VISUALIZATIONS);
		reader.next();
		while (reader.isStartElement() && reader.getLocalName().equals(XML_VISUALIZATION)) {
			// Only the Scilab/Xcos type is kept; if several are present, the last one read wins.
			if (VisualizationScilabXcos.TYPE.equals(reader.getAttributeValue(null, "Type"))) {
				VisualizationScilabXcos visualization = new VisualizationScilabXcos();
				visualization.readXml(reader);
				visualizationScilabXcos = visualization;
			} else {
				// Both branches leave the reader on the Visualization end element, so the
				// following step reaches the next sibling.
				skipElement(reader);
			}
			reader.next();
		}
		// Moves from the Visualizations end element to the Mask end element, which is where the
		// caller's reader is left.
		reader.next();

		if (!reader.isEndElement() || !reader.getLocalName().equals(XML_MASK)) {
			throw new Exception("Error parsing XML file!");
		}
	}

	private static void checkStart(XMLStreamReader reader, String name) throws Exception {
		if (!reader.isStartElement() || !reader.getLocalName().equals(name)) {
			throw new Exception("Error parsing XML file: element '" + name + "' expected");
		}
	}

	/**
	 * Moves the reader from a start element to its matching end element.
	 */
	private static void skipElement(XMLStreamReader reader) throws XMLStreamException {
		// Counts open elements. For a Visualization holding one empty child, depth goes to 2 at
		// the child's start, 1 at its end and 0 at the Visualization end, where the reader stops.
		int depth = 1;
		while (depth > 0) {
			reader.next();
			if (reader.isStartElement()) {
				depth++;
			} else if (reader.isEndElement()) {
				depth--;
			}
		}
	}
}
