package at.lcm.x2c.core.structure;

import at.lcm.bu21.general.dtypes.TNumeric;
import at.lcm.x2c.utils.ControllerDataType;
import at.lcm.x2c.utils.StringUtils;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.XMLStreamWriter;

/**
 * Parameter of an implementation: a scalar or an array (in RAM or in flash) of one controller data
 * type. Like a mask data type it keeps a shadow copy of its value: setValue changes the working
 * value, updateData commits it and restoreData returns to the committed one.
 */
public class ImplementationParameter extends BlockComponent {

	private static final long serialVersionUID = 1L;

	private static final String XML_ELEMENT = "ImplementationParameter";
	private static final String XML_DESCRIPTION = "Description";
	private static final String XML_VALUE = "Value";

	private ControllerDataType dataType;
	private String description;
	private boolean isLoadable;
	private boolean isSaveable;
	private boolean isArray;
	private boolean isFlashArray;
	private int arraySize;

	private TNumeric data;
	private TNumeric shadowData;

	public ImplementationParameter() {
		description = "";
		try {
			// TNumeric's constructor declares a checked exception. It is rethrown unchecked, so
			// this constructor declares none.
			data = new TNumeric(0);
		} catch (Exception e) {
			throw new IllegalStateException("Fatal error creating default implementation parameter value");
		}
		// The working and committed values start equal, so restoreData before any updateData
		// yields 0.
		shadowData = data.deepClone();
	}

	public ControllerDataType getDataType() {
		return dataType;
	}

	/**
	 * @return a copy of the current value
	 */
	public TNumeric getData() {
		// Changes to the returned copy have no effect until they are passed back through setValue.
		return data.deepClone();
	}

	public String getDescription() {
		return description;
	}

	/**
	 * @return the current value in text form, e.g. "16384" or "[1 2 3]"
	 */
	public String getValue() {
		return data.toFullString();
	}

	/**
	 * @return number of array elements in RAM; 0 for scalars and flash arrays
	 */
	public int getRamArraySize() {
		return isRamArray() ? arraySize : 0;
	}

	/**
	 * @return C initializer of the (scalar) value, e.g. "16384" for integer types or "0.5" for
	 *         floating point types
	 */
	public String getValueC() {
		// Only element (0, 0) is used, so for an array this is its first value.
		double value = data.getReal(0, 0);
		String valueC;
		if (dataType.isInteger()) {
			// Math.round rounds half up: 2.5 gives 3 and -2.5 gives -2.
			valueC = Long.toString(Math.round(value));
		} else if (dataType == ControllerDataType.FLOAT32) {
			// Rounded to float precision and written with the f suffix, e.g. 0.5f.
			valueC = Float.toString((float) value) + "f";
		} else {
			valueC = Double.toString(value);
		}
		return valueC;
	}

	public boolean isArray() {
		return isArray;
	}

	public boolean isFlashArray() {
		// The flash flag counts only for arrays. A scalar with the flag set is neither a flash nor
		// a RAM array.
		return isArray && isFlashArray;
	}

	public boolean isRamArray() {
		return isArray && !isFlashArray;
	}

	public boolean isLoadable() {
		return isLoadable;
	}

	public boolean isSaveable() {
		return isSaveable;
	}

	/**
	 * Commits the working value.
	 */
	public void updateData() {
		shadowData = data.deepClone();
	}

	/**
	 * Returns to the last committed value.
	 */
	public void restoreData() {
		data = shadowData.deepClone();
	}

	public void setValue(TNumeric value) throws Exception {
		// A copy is stored, so later changes to the argument do not affect this parameter.
		data = value.deepClone();
	}

	public void setValue(double value) throws Exception {
		// This sets only the working value. Without updateData, writeToXml still stores the
		// previously committed value.
		data = new TNumeric(value);
	}

	@Override
	void writeToXml(XMLStreamWriter writer) throws XMLStreamException {
		writer.writeStartElement(XML_ELEMENT);
		writer.writeAttribute("Name", getName());
		writer.writeAttribute("DataType", dataType.toString());
		writer.writeAttribute("isLoadable", Boolean.toString(isLoadable));
		writer.writeAttribute("isSaveable", Boolean.toString(isSaveable));
		writer.writeAttribute("isArray", Boolean.toString(isArray));
		writer.writeAttribute("isFlashArray", Boolean.toString(isFlashArray));
		writer.writeAttribute("arraySize", Integer.toString(arraySize));

		writer.writeStartElement(XML_DESCRIPTION);
		writer.writeCharacters(description);
		writer.writeEndElement();

		// The committed value is stored, as for mask data types.
		writer.writeStartElement(XML_VALUE);
		shadowData.data2xml(writer);
		writer.writeEndElement();

		writer.writeEndElement();
	}

	/**
	 * Leaves the reader on the own end element.
	 */
	@Override
	void readFromXml(XMLStreamReader reader) throws Exception {
		if (!reader.isStartElement() || !reader.getLocalName().equals(XML_ELEMENT)) {
			throw new Exception("Error parsing XML file!");
		}
		setName(reader.getAttributeValue(null, "Name"));
		dataType = ControllerDataType.valueOf(reader.getAttributeValue(null, "DataType"));
		// parseBoolean yields false for a missing attribute, whereas parseInt below throws.
		isLoadable = Boolean.parseBoolean(reader.getAttributeValue(null, "isLoadable"));
		isSaveable = Boolean.parseBoolean(reader.getAttributeValue(null, "isSaveable"));
		isArray = Boolean.parseBoolean(reader.getAttributeValue(null, "isArray"));
		isFlashArray = Boolean.parseBoolean(reader.getAttributeValue(null, "isFlashArray"));
		arraySize = Integer.parseInt(reader.getAttributeValue(null, "arraySize"));

		reader.next();
		if (!reader.isStartElement() || !reader.getLocalName().equals(XML_DESCRIPTION)) {
			throw new Exception("Error parsing XML file!");
		}
		reader.next();
		StringBuilder text = new StringBuilder();
		// The text may arrive as several character events. An empty description has none, and the
		// reader is then already on the Description end element.
		while (reader.isCharacters()) {
			text.append(reader.getText());
			reader.next();
		}
		description = StringUtils.toLf(text.toString());
		// This moves from the Description end element straight to the Value start element,
		// assuming nothing lies between them.
		reader.next();

		if (!reader.isStartElement() || !reader.getLocalName().equals(XML_VALUE)) {
			throw new Exception("Error parsing XML file!");
		}
		reader.next();
		TNumeric value = new TNumeric();
		// leaves the reader on the Value end element
		value.xml2data(reader);
		data = value;
		// A loaded value is both working and committed, so restoreData returns to it.
		shadowData = value.deepClone();
		// This moves from the Value end element to the parameter's end element.
		reader.next();

		if (!reader.isEndElement() || !reader.getLocalName().equals(XML_ELEMENT)) {
			throw new Exception("Error parsing XML file!");
		}
	}
}
