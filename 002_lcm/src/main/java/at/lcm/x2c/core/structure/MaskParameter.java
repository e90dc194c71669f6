/*
 * Models a named mask parameter with a prompt and description, wrapping a MaskDataType that holds
 * the actual value. The value getters and setters delegate to that MaskDataType. Value changes
 * made through setValue are reported to registered listeners. In XML the parameter is a
 * MaskParameter element with Name and Prompt attributes, a Description child and then the value's
 * own element. On reading, the subclass of the value is created by reflection from that element's
 * name. After Java deserialization, readResolve recreates the transient listener list.
 */
package at.lcm.x2c.core.structure;

import at.lcm.bu21.general.dtypes.TData;
import at.lcm.x2c.utils.StringUtils;

import java.util.ArrayList;
import java.util.EventListener;
import java.util.List;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.XMLStreamWriter;

public class MaskParameter extends BlockComponent {

	private static final long serialVersionUID = 1L;

	private static final String XML_DESCRIPTION = "Description";

	/**
	 * Null until a constructor, setMaskDataType or readFromXml supplies it. It must be set before
	 * getValue, getDefaultValue, getFormattedValue or any setter that delegates to it is called.
	 */
	private MaskDataType value;

	@Deprecated
	private final boolean isVisible = true;

	@Deprecated
	private final boolean isChangeable = true;

	private String prompt;
	private String description;

	/** Listeners stay local: a model sent over RMI arrives without them */
	private transient List<MaskParameterListener> listeners;

	public MaskParameter() {

		// Created first because every other constructor chains through this one.
		listeners = new ArrayList<MaskParameterListener>();

		setName("MaskParameter");

		value = null;

		prompt = "";
		description = "";

	}

	@Deprecated
	public MaskParameter(String name, MaskDataType value, boolean isVisible, boolean isChangeable) {
		this();
		setName(name);
		this.value = value;
	}

	@Deprecated
	public MaskParameter(String name, MaskDataType value, boolean isVisible, boolean isChangeable, String prompt,
			String description) {
		this();
		setName(name);
		this.value = value;
		this.prompt = prompt;
		this.description = StringUtils.toLf(description);
	}

	public MaskParameter(String name, MaskDataType value, String prompt, String description) {
		this();
		setName(name);
		this.value = value;
		this.prompt = prompt;
		this.description = StringUtils.toLf(description);
	}

	public void addMaskParameterListener(MaskParameterListener listener) {
		// Duplicates are allowed: a listener added twice is notified twice per update, and each
		// remove call drops one registration.
		listeners.add(listener);
	}

	public void removeMaskParameterListener(MaskParameterListener listener) {
		listeners.remove(listener);
	}

	/*
	 * Esp.: XML-Serialization
	 */
	@Override
	public void writeToXml(XMLStreamWriter writer) throws XMLStreamException {

		writer.writeStartElement("MaskParameter");
		writer.writeAttribute("Name", getName());
		writer.writeAttribute("Prompt", prompt);
		writer.writeStartElement(XML_DESCRIPTION);
		writer.writeCharacters(description);
		writer.writeEndElement();

		// readFromXml requires a value element, so only parameters that have a value read back.
		if (value != null)
			value.writeXML(writer);

		writer.writeEndElement();
	}

	/*
	 * Esp.: XML-Deserialization
	 */
	@Override
	public void readFromXml(XMLStreamReader reader) throws Exception {

		if (!reader.isStartElement() || reader.getLocalName() != "MaskParameter") {
			throw new Exception("Error parsing XML file!");
		}

		setName(reader.getAttributeValue(null, "Name"));
		prompt = reader.getAttributeValue(null, "Prompt");

		// These two steps are expected to reach the Description content.
		reader.next();
		reader.next();

		String tmpDesc = "";

		// Text is collected until the Description end event; an empty description leaves tmpDesc
		// as "".
		while (!reader.isEndElement()) {
			tmpDesc = tmpDesc.concat(reader.getText());
			reader.next();
		}

		this.description = tmpDesc;

		// One step past the Description end must land on the start of the value's element, which
		// is checked next.
		reader.next();

		if (!reader.isStartElement())
			throw new Exception("Error parsing XML file!");

		String MaskDataTypeName = reader.getLocalName();

		// The element name selects the MaskDataType subclass in this package
		Class<?> MaskDataTypeClass = Class.forName(MaskDataType.class.getPackage().getName() + "." + MaskDataTypeName);

		// The class needs an accessible no-argument constructor. For an element named X, the class
		// loaded is X in this package.
		value = (MaskDataType) MaskDataTypeClass.newInstance();

		// readXML must leave the reader on its own end element, which the next check enforces.
		value.readXML(reader);

		if (!reader.isEndElement() || reader.getLocalName() != MaskDataTypeName) {
			throw new Exception("Error parsing XML file!");
		}

		// A single step must then reach the MaskParameter end, so nothing may sit between the
		// value element and it.
		reader.next();

		if (!reader.isEndElement() || reader.getLocalName() != "MaskParameter") {
			throw new Exception("Error parsing XML file!");
		}

	}

	public String getValue() {
		return value.getValue();
	}

	public String getDefaultValue() {
		return value.getDefaultValue();
	}

	public String getFormattedValue() {
		return value.getFormattedValue();
	}

	public void setValue(String value) throws Exception {
		// Listeners are notified only after the value is stored. If setValue throws, no event
		// fires.
		this.value.setValue(value);
		fireValueUpdatedEvent();
	}

	protected void setValue(TData value) throws Exception {
		this.value.setValue(value);
		fireValueUpdatedEvent();
	}

	private void fireValueUpdatedEvent() {
		// Listeners are called in registration order, on the thread that set the value.
		for (MaskParameterListener listener : listeners)
			listener.valueUpdated(this);
	}

	public void setDefaultValue(String value) throws Exception {
		// Changing the default does not notify listeners.
		this.value.setDefaultValue(value);
	}

	public void setPrompt(String prompt) {
		this.prompt = prompt;
	}

	public void setDescription(String description) {
		this.description = StringUtils.toLf(description);
	}

	@Deprecated
	public void setVisible(boolean visible) {
	}

	@Deprecated
	public void setChangeable(boolean changeable) {
	}

	public void setMaskDataType(MaskDataType datatype) {
		value = datatype;
	}

	@SuppressWarnings("unchecked")
	public <T extends MaskDataType> T getMaskDataType() {
		// The cast is unchecked, so a wrong T fails with ClassCastException at the caller's
		// assignment.
		return (T) value;
	}

	@Deprecated
	public boolean isVisible() {
		// Returns true whatever was passed to setVisible, which has no effect.
		return true;
	}

	@Deprecated
	public boolean isChangeable() {
		return true;
	}

	public String getPrompt() {
		return prompt;
	}

	public String getDescription() {
		return description;
	}

	private Object readResolve() {
		// Java serialization calls readResolve after reading. Without it, the transient list would
		// be null and addMaskParameterListener would fail.
		listeners = new ArrayList<MaskParameterListener>();
		return this;
	}

	public static interface MaskParameterListener extends EventListener {

		void valueUpdated(MaskParameter parameter);

	}

}
