/*
 * Holds a model's simulation settings, currently a single calculation time factor that defaults to
 * 1.0. It is serializable, and it converts to and from XML as a ModelSimulationParameters element
 * with a CalculationTimeFactor child.
 */
package at.lcm.x2c.core.structure;

import java.io.Serializable;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.XMLStreamWriter;

public class ModelSimulationParameters implements Serializable {

	private static final long serialVersionUID = 1L;

	private double calulcationTimeFactor;

	ModelSimulationParameters() {
		this.calulcationTimeFactor = 1.0;
	}

	public double getCalculationTimeFactor() {
		return calulcationTimeFactor;
	}

	public void setCalculationTimeFactor(double calculationTimeFactor) {
		this.calulcationTimeFactor = calculationTimeFactor;
	}

	void data2xml(XMLStreamWriter writer) throws XMLStreamException {
		writer.writeStartElement("ModelSimulationParameters");
		writer.writeStartElement("CalculationTimeFactor");
		// String.valueOf(double) writes a form such as "1.0" that Double.valueOf parses back to
		// the same value.
		writer.writeCharacters(String.valueOf(calulcationTimeFactor));
		writer.writeEndElement();
		writer.writeEndElement();
	}

	void xml2data(XMLStreamReader reader) throws XMLStreamException {
		// Starting on the outer start element, two steps reach the factor's text. Non-numeric text
		// makes Double.valueOf throw NumberFormatException. The last three steps pass the inner
		// end, the outer end and one more event.
		reader.next();
		reader.next();
		this.calulcationTimeFactor = Double.valueOf(reader.getText());
		reader.next();
		reader.next();
		reader.next();
	}
}
