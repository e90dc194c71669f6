/*
 * Spinner model that moves a double value by adding or subtracting a fixed step, optionally
 * snapping it to the grid valueBase + k·step and clamping it between optional lower and upper
 * limits. setValue, spinnValue, setStepSize and setValueBase all pass through incrValue, which
 * computes the snapped and clamped result from the current value, step, base and limits. The
 * result is stored, and a change event fired, only if it differs from the current value. Settings
 * other than the value round-trip through a single-element XML string: getConfigAsXML writes them
 * as attributes, with empty text for null, and xmlString2data reads them back. The constructor
 * sets the step before the value, so the value is snapped with the final step.
 */
package at.lcm.x2c.parameterEditor.widget;

import java.io.ByteArrayOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;

import javax.xml.stream.FactoryConfigurationError;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.XMLStreamWriter;

import org.apache.commons.io.IOUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class SpinnerDouble_ModelAdd extends SpinnerDouble_Model {

	private static final long serialVersionUID = 1L;
	private static final Logger logger = LogManager.getLogger();

	/**
	 * These fields hold the model's own state; the overrides below never read the superclass's
	 * value or step, and a null base or limit turns snapping or clamping off.
	 */
	private Double value = 0.0;
	private Double stepSize = 1e-3;
	private Double valueBase;
	private Double valueLimitUpper, valueLimitLower;
	

	public SpinnerDouble_ModelAdd(Double value, Double step, int formatDigits, Double valueBase, Double valueLimitUpper, Double valueLimitLower) {
		// Limits are not passed to the superclass, which would check its placeholder value 0.0
		// against them; this class clamps with its own fields instead.
		super(0.0, null, null, step);
		
		this.fractionDigits = formatDigits;
		this.valueBase = valueBase;
		this.valueLimitUpper = valueLimitUpper;
		this.valueLimitLower = valueLimitLower;

		setStepSize(step);
		setValue(value);
	}

	public SpinnerDouble_ModelAdd(Double value, Double step, int formatDigits) {
		this(value, step, formatDigits, null, null, null);
	}

	public SpinnerDouble_ModelAdd() {
		this(0.0, 1e-3, 3);
	}

	/**
	 * Starts from the defaults, then overwrites format digits, base, limits and step from the XML;
	 * the value stays at the default 0.0 because the XML carries none.
	 */
	public SpinnerDouble_ModelAdd(String xmlString) throws Exception {
		this();
		xmlString2data(xmlString);
	}
	

	private String object2string(Object v) {
		if (v == null)
			return "";
		return (v.toString());
	}
	
	/**
	 * Inverse of object2string for doubles: blank or missing text becomes null, so an unset base
	 * or limit written as "" reads back as null; other non-numeric text throws
	 * NumberFormatException.
	 */
	private Double string2double(String v) {
		if (v == null)
			return null;
		v = v.trim();
		if (v.isEmpty())
			return null;
		
		return (new Double(v));
	}

	@Override
	public String getConfigAsXML() {
		try {
			OutputStream oStream = new ByteArrayOutputStream();
			XMLStreamWriter xmlWriter = XMLOutputFactory.newInstance().createXMLStreamWriter(oStream, "utf-8");

			xmlWriter.writeStartElement("SpinnerDoubleAdd");

			xmlWriter.writeAttribute("fractionDigits", object2string(fractionDigits));
			xmlWriter.writeAttribute("valueBase", object2string(valueBase));
			xmlWriter.writeAttribute("valueLimitLower", object2string(valueLimitLower));
			xmlWriter.writeAttribute("valueLimitUpper", object2string(valueLimitUpper));
			xmlWriter.writeAttribute("step", object2string(stepSize));
			
			// Closes the still-open SpinnerDoubleAdd start element, leaving one attribute-only
			// element with no XML declaration.
			xmlWriter.writeEndDocument();
			xmlWriter.flush();
			xmlWriter.close();

			// logger.exit logs and returns its argument; on a writer error the method falls
			// through to return null.
			return logger.exit(oStream.toString());
		} catch (XMLStreamException e) {
			logger.catching(e);
		} catch (FactoryConfigurationError e) {
			logger.catching(e);
		}
		return null;
	}

	public void xmlString2data(String xmlString) throws Exception {
		InputStreamReader isr = new InputStreamReader(IOUtils.toInputStream(xmlString));
		XMLInputFactory inputFactory = XMLInputFactory.newInstance();
		inputFactory.setProperty(XMLInputFactory.SUPPORT_DTD, false);
		inputFactory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false);
		XMLStreamReader xmlReader = inputFactory.createXMLStreamReader(isr);

		// Skips the prolog, comments and whitespace up to the first start tag; input without one
		// throws once the document ends.
		while (xmlReader.getEventType() != XMLStreamReader.START_ELEMENT)
			xmlReader.next();

		if ((xmlReader.isStartElement()) && (xmlReader.getLocalName().equals("SpinnerDoubleAdd"))) {

			// A missing fractionDigits attribute yields null and the trim throws
			// NullPointerException; the other attributes may be missing or blank and become null.
			// The loaded settings are not applied to the current value.
			this.fractionDigits = Integer.parseInt(xmlReader.getAttributeValue(null, "fractionDigits").trim());
			this.valueBase      = string2double(xmlReader.getAttributeValue(null, "valueBase"));
			this.valueLimitLower= string2double(xmlReader.getAttributeValue(null, "valueLimitLower"));
			this.valueLimitUpper= string2double(xmlReader.getAttributeValue(null, "valueLimitUpper"));
			this.stepSize= string2double(xmlReader.getAttributeValue(null, "step"));
			return;
		} else
			throw new Exception("Error parsing XML file!");

	}

	@Override
	public Double getValue() {
		return this.value;
	}

	public void setValue(Double value) {
		if (value == null)
			throw new IllegalArgumentException("Value must not be null");

		// A value equal to the stored one returns at once; otherwise it is stored first because
		// incrValue reads this.value, then replaced by its snapped and clamped form, e.g. base
		// 0.0, step 0.5, 1.2 becomes 0.5·round(2.4) = 1.0.
		if (!value.equals(this.value)) {
			this.value = value;
			this.value = incrValue(0);
			fireStateChanged();
		}
	}

	@Override
	public void setValue(Object value) {
		if (value instanceof Double) {
			setValue((Double) value);
		} else {
			throw new IllegalArgumentException("Value must be Double");
		}
	}

	@Override
	public Object getNextValue() {
		// Returns the candidate without storing it; the spinner later stores it through setValue,
		// where snapping it again leaves it unchanged.
		return incrValue(+1);
	}

	@Override
	public Object getPreviousValue() {
		return incrValue(-1);
	}

	// Moves dir steps from the current value, snapped to the valueBase grid and clamped to the limits
	private Double incrValue(int dir) {
		Double newValue;

		// With a base, the offset is counted in steps, moved by dir and rounded, so off-grid
		// values land on the nearest grid point: base 0.1, step 0.25, value 0.6, dir +1 gives
		// round(2+1) = 3 and 0.1 + 0.75 = 0.85.
		if (valueBase==null)
			newValue = (value + dir*stepSize);
		else
			newValue = (valueBase + stepSize * Math.round((value-valueBase)/stepSize + dir));
		
		// The lower limit is applied before the upper one, so if the limits cross, the upper wins.
		// With a base, ceil picks the lowest grid point not below the limit: base 0, step 0.25,
		// lower 0.3 gives ceil(1.2) = 2 and 0.5.
		if ( (valueLimitLower!=null) && (newValue<valueLimitLower) ) {
			if (valueBase==null)
				newValue=valueLimitLower;
			else 
				newValue=(valueBase+stepSize*Math.ceil( (valueLimitLower-valueBase)/stepSize )); 
		}
		

		// With a base, floor picks the highest grid point not above the limit, keeping the result
		// on the grid; without a base the limit itself is used.
		if ( (valueLimitUpper!=null) && (newValue>valueLimitUpper) ) {
			if (valueBase==null)
				newValue=valueLimitUpper;
			else 
				newValue=(valueBase+stepSize*Math.floor( (valueLimitUpper-valueBase)/stepSize )); 
		}

		return newValue;
	}


	public Double getStep() {
		return stepSize;
	}

	@Override
	public Number getStepSize() {
		return stepSize;
	}

	@Override
	public void setStepSize(Number stepSize) {
		// Unboxes and delegates to the Double overload, so both entry points validate the step and
		// re-snap the current value.
		setStepSize(stepSize.doubleValue());
	}

	public void setStepSize(Double stepSize) {
		if (stepSize == null)
			throw new IllegalArgumentException("Step must not be null");
		if (stepSize < 0)
			throw new IllegalArgumentException("Step must be >= 0.0");

		this.stepSize = stepSize;

		// Re-snaps the current value to the new step, firing a change only if the value moves.
		Double value = incrValue(0);
		if (!value.equals(this.value)) {
			this.value = value;
			fireStateChanged();
		}

	}

	public Double getValueBase() {
		return valueBase;
	}

	public void setValueBase(Double valueBase) {
		// A null base turns snapping off; any base, null included, re-clamps and re-snaps the
		// current value right away.
		this.valueBase = valueBase;

		Double value = incrValue(0);
		if (!value.equals(this.value)) {
			this.value = value;
			fireStateChanged();
		}
	}

	@Override
	public void spinnValue(int increments) {
		// All increments are applied in one computation, so snapping and clamping happen once and
		// at most one change event fires.
		Double value = incrValue(increments);
		if (!value.equals(this.value)) {
			this.value = value;
			fireStateChanged();
		}
	}

	@Override
	public String toString() {
		return "SpinnerModel_DoubleAdd [value=" + value + ", step=" + stepSize + ", valueBase=" + valueBase
				+ ", valueMin=" + valueLimitUpper + ", valueMax=" + valueLimitLower + "]";
	}

	public Double getValueLimitUpper() {
		return valueLimitUpper;
	}

	/**
	 * Changing a limit leaves the current value as is; the limit takes effect on the next
	 * setValue, step, base or spin call.
	 */
	public void setValueLimitUpper(Double valueLimitUpper) {
		this.valueLimitUpper = valueLimitUpper;
	}

	public Double getValueLimitLower() {
		return valueLimitLower;
	}

	public void setValueLimitLower(Double valueLimitLower) {
		this.valueLimitLower = valueLimitLower;
	}
	
}
