/*
 * Spinner model that moves a double value geometrically, multiplying or dividing it by stepSize
 * once per step. With a valueBase set, the magnitude is snapped to the nearest power of stepSize
 * times valueBase while the sign of the value is kept, and optional lower and upper limits clamp
 * the result. setValue, spinnValue, setStepSize and a non-null setValueBase pass through incrValue
 * and store its result, firing a change event only when it differs from the current value. Format
 * digits, base, limits and step, but not the value, round-trip through a single-element XML string
 * via getConfigAsXML and xmlString2data.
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

public class SpinnerDouble_ModelMult extends SpinnerDouble_Model {

	private static final long serialVersionUID = 1L;
	private static final Logger logger = LogManager.getLogger();

	private Double value = 0.0;
	/**
	 * The default factor 1.1 raises the value by ten percent per step up; setStepSize requires a
	 * factor above zero.
	 */
	private Double stepSize = 1.1;
	private Double valueBase;
	private Double valueLimitUpper, valueLimitLower;

	public SpinnerDouble_ModelMult(Double value, Double stepSize, int formatDigits, Double valueBase,
			Double valueLimitUpper, Double valueLimitLower) {
		// As in the additive model, limits are not passed to the superclass and only the own
		// fields are used for clamping.
		super(0.0, null, null, stepSize);

		this.fractionDigits = formatDigits;
		this.valueBase = valueBase;
		this.valueLimitUpper = valueLimitUpper;
		this.valueLimitLower = valueLimitLower;

		setStepSize(stepSize);
		setValue(value);

	}

	public SpinnerDouble_ModelMult(Double value, Double step, int formatDigits) {
		this(value, step, formatDigits, null, null, null);
	}

	public SpinnerDouble_ModelMult() {
		// Starts at 1.0 because, without a base, a value of 0 times any power of the step stays 0.
		this(1.0, 1.1, 3);
	}

	/**
	 * Starts from the defaults, then overwrites format digits, base, limits and step from the XML;
	 * the value stays at 1.0.
	 */
	public SpinnerDouble_ModelMult(String xmlString) throws Exception {
		this();
		xmlString2data(xmlString);
	}

	private String object2string(Object v) {
		if (v == null)
			return "";
		return (v.toString());
	}
	
	/**
	 * Blank or missing attribute text becomes null, matching the empty text object2string writes
	 * for null.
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

			xmlWriter.writeStartElement("SpinnerDoubleMult");

			xmlWriter.writeAttribute("fractionDigits", object2string(fractionDigits));
			xmlWriter.writeAttribute("valueBase", object2string(valueBase));
			xmlWriter.writeAttribute("valueLimitLower", object2string(valueLimitLower));
			xmlWriter.writeAttribute("valueLimitUpper", object2string(valueLimitUpper));
			xmlWriter.writeAttribute("step", object2string(stepSize));

			// Closes the open start element, leaving one attribute-only element; on a writer error
			// the method returns null.
			xmlWriter.writeEndDocument();
			xmlWriter.flush();
			xmlWriter.close();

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

		// Skips everything before the first start tag; input without one throws once the document
		// ends.
		while (xmlReader.getEventType() != XMLStreamReader.START_ELEMENT)
			xmlReader.next();

		if ((xmlReader.isStartElement()) && (xmlReader.getLocalName().equals("SpinnerDoubleMult"))) {

			// A missing fractionDigits attribute makes the trim throw NullPointerException. The
			// base is taken as written, whereas setValueBase stores its absolute value, and none
			// of the loaded settings is applied to the current value.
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

		// Stored first because incrValue reads this.value, then replaced by its snapped and
		// clamped form.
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
		return incrValue(+1);
	}

	@Override
	public Object getPreviousValue() {
		return incrValue(-1);
	}

	// Multiplies by stepSize^dir, snapped to powers of stepSize times valueBase and clamped to the limits
	Double incrValue(int dir) {
		Double newValue;
		
		// Without a base the value is scaled by stepSize^dir: value 2, step 1.1, dir -1 gives
		// about 1.818.
		if (valueBase==null)
			newValue = (value*Math.pow(stepSize,dir));
		else {
			// The exponent is the rounded logarithm of |value/valueBase| in base stepSize, and
			// signum restores the sign. Example: base 1, step 2, value -5, dir +1: log2(5) ≈ 2.32
			// rounds to 2, giving -1·1·2^3 = -8.
			double n=Math.round( (Math.log(Math.abs(value/valueBase))/Math.log(stepSize)) );   
			newValue = ( Math.signum(value)*valueBase*Math.pow(stepSize,n+dir) );
		}
		
		if ( (valueLimitLower!=null) && (newValue<valueLimitLower) ) {
			if (valueBase==null)
				newValue=valueLimitLower;
			else {
				// With a base the clamp lands on a positive grid power; for a step above 1, ceil
				// gives the smallest power not below the limit, e.g. base 1, step 10, lower 0.3:
				// log10(0.3) ≈ -0.52, ceil 0, result 1.
				double n=Math.ceil( (Math.log(valueLimitLower/valueBase)/Math.log(stepSize)) ); 
				newValue=valueBase*Math.pow(stepSize,n);
			} 
		}
		

		if ( (valueLimitUpper!=null) && (newValue>valueLimitUpper) ) {
			if (valueBase==null)
				newValue=valueLimitUpper;
			else {
				// Mirror of the lower case using floor: base 1, step 10, upper 500: log10(500) ≈
				// 2.7, floor 2, result 100.
				double n=Math.floor( (Math.log(valueLimitUpper/valueBase)/Math.log(stepSize)) ); 
				newValue=valueBase*Math.pow(stepSize,n);
			}
		}

		return newValue;
	}

	public Double getStep() {
		return stepSize;
	}

	@Override
	public Number getStepSize() {
		// Returns this model's own factor, not the superclass's step.
		return getStep();
	}

	@Override
	public void setStepSize(Number stepSize) {
		setStepSize(stepSize.doubleValue());
	}

	public void setStepSize(Double stepSize) {
		if (stepSize == null)
			throw new IllegalArgumentException("Step must not be null");
		// Zero and negative factors are rejected because incrValue divides by log(stepSize), which
		// needs a positive factor.
		if (stepSize <= 0)
			throw new IllegalArgumentException("Step must be > 0.0");

		this.stepSize = stepSize;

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
		// Null clears the base and leaves the value untouched; zero is rejected because incrValue
		// divides the value by the base; any other base is stored as its absolute value, so the
		// sign of each snapped result comes only from the value.
		if (valueBase == null)
			this.valueBase=null;
		else {
			if (valueBase == 0) {
				throw new IllegalArgumentException("Step must be != 0.0");
			} else
				this.valueBase = Math.abs(valueBase);

			Double value = incrValue(0);
			if (!value.equals(this.value)) {
				this.value = value;
				fireStateChanged();
			}
		}
	}

	@Override
	public void spinnValue(int increments) {
		// All increments are applied in one computation, e.g. base 1, step 2, value 4, increments
		// 3 gives 2^(2+3) = 32, and at most one change event fires.
		Double value = incrValue(increments);

		if (!value.equals(this.value)) {
			this.value = value;
			fireStateChanged();
		}
	}
	
	@Override
	public String toString() {
		return "SpinnerModel_DoubleMult [value=" + value + ", step=" + stepSize + ", valueBase=" + valueBase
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
