package at.lcm.x2c.core.structure;

import at.lcm.bu21.general.dtypes.TData;
import at.lcm.bu21.general.dtypes.TString;

import java.util.ArrayList;
import java.util.List;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.XMLStreamWriter;

/**
 * This class holds data of Combo Box Mask Parameters
 * and handles read and write access to them.
 *
 */
public class MaskComboBox extends MaskDataType {

  /** Current version UID */
  private static final long serialVersionUID = 1L;
  
  /* Stores all available Items of the ComboBox */
  private final List<TString> items = new ArrayList<TString>();

  // XML string constants
  private static final String XML_HEADER = "MaskComboBox";
  /**
   * readXML expects these elements in exactly this order: Value, DefaultValue, then Content
   * holding Item children. writeXML emits the same order.
   */
  private static final String XML_VALUE = "Value";
  private static final String XML_DEFAULT = "DefaultValue";
  private static final String XML_CONTENT = "Content";
  private static final String XML_CONTENTITEM = "Item";

  public static final String DATATYPE = "ComboBox";

  /**
   * Class constructor.
   * Creates an empty instance without any items.
   */
  public MaskComboBox() {
  }


  /**
   * Class constructor. Creates instance with passed current value
   * and passed default value.
   * 
   * @param value Current value of the created instance.
   * @param defaultValue Default value of the created instance.
   */
  @Deprecated
  public MaskComboBox(String value, String defaultValue) throws Exception {
    // The single value becomes the only item, so defaultValue must be equal to it or construction
    // fails.
    this(new String[] { value }, defaultValue);
  }


  /**
   * Class constructor. Creates instance with passed list of items,
   * selects and sets the passed default value as initial value.
   * 
   * @param values List of values to initialize.
   * @param defaultValue defined default value. Must be contained in {@code values}
   */
  public MaskComboBox(String[] values, String defaultValue) throws Exception {
    // Items are added before the default is set, because setDefaultValue accepts only listed
    // items. Duplicate values throw from addItem.
    this();

    // Configure entries;
    for (String val : values) {
      addItem(val);
    }

    setDefaultValue(defaultValue);
    data = new TString(defaultValue);
    // Copies data into shadowData, which writeXML stores as the current value.
    updateData();
  }


  /**
   * Manually sets the current value of this mask parameter.
   * Make sure that the passed string is available as of the serialized
   * items embedded inside this object.
   * 
   * @param value Set current value to the specified value.
   * @throws Exception
   */
  @Override
  public void setValue(String value) throws Exception {
    // A null value throws NullPointerException here.
    if (value.isEmpty()) {
      throw new Exception("Empty string is not allowed");
    }

    if (!items.contains(new TString(value))) {
      throw new Exception("Item '" + value + "' is not available in item container");
    }

    // Only data changes. shadowData, which writeXML stores, keeps the old value until updateData
    // runs.
    data = new TString(value);
  }


  /**
   * Manually sets the default value of this mask parameter.
   * Make sure that the passed string is available as of the serialized
   * items embedded inside this object.
   * 
   * @param defaultValue
   * @throws Exception
   */
  @Override
  public void setDefaultValue(String defaultValue) throws Exception {
    if (defaultValue.isEmpty()) {
      throw new Exception("Empty string is not allowed");
    }

    if (!items.contains(new TString(defaultValue))) {
      throw new Exception("Item is not available in Item Container.");

    }

    defaultData = new TString(defaultValue);
  }


  /**
   * Returns the actual selected value of this mask parameter.
   * 
   * @return The actual value of this mask parameter.
   */
  @Override
  public String getValue() {
    return ((TString) data).getString();
  }


  /**
   * @see #getValue()
   */
  @Override
  public String getFormattedValue() {
    return ((TString) data).getString();
  }
  
  /**
   * Returns a cloned instance of the primary data object
   * of this mask parameter
   * 
   * @return cloned instance of primary data
   */
  @Override
  public TData getData() {
    // If cloning fails, the base implementation tries again and returns a TNull if that fails too.
    try {
      return data.deepClone();

    } catch (Exception ex) {
      return super.getData();
    }
  }


  /**
   * Returns the default value of this mask parameter.
   * 
   * @return The default value of this mask parameter.
   */
  @Override
  public String getDefaultValue() {
    return ((TString) defaultData).getString();
  }


  /**
   * Reads the mask parameter from the actual XML reader position.
   * 
   * @param reader XML reader with a valid mask parameter embedded.
   * @throws Exception Throws when no valid MaskParameter is embedded.
   */
  @Override
  public void readXML(XMLStreamReader reader) throws XMLStreamException, Exception {

    boolean err = false;

    // Check for valid mask parameter start
    //
    if (reader.isStartElement()
        && reader.getLocalName().equals(MaskComboBox.XML_HEADER)) {

      // Read current value
      //
      reader.next();
      if (reader.isStartElement()
          && reader.getLocalName().equals(MaskComboBox.XML_VALUE)) {
        reader.next();
        // The value is read into shadowData and then cloned into data, so both hold the same value
        // but as separate objects.
        shadowData = new TString(""); // temp data element
        ((TString) shadowData).xml2data(reader);
        data = shadowData.deepClone(); // write temp data into primary data
        reader.next();
      } else {
        err = true;
      }

      // Read default value
      //
      if (reader.isStartElement()
          && reader.getLocalName().equals(MaskComboBox.XML_DEFAULT)) {
        reader.next();
        defaultData = new TString("");
        ((TString) defaultData).xml2data(reader);
        reader.next();
      } else {
        err = true;
      }

      if (reader.isStartElement()
          && reader.getLocalName().equals(MaskComboBox.XML_CONTENT)) {
        // The value and default read above are not checked against these items, so either can be
        // missing from the list.
        items.clear();
        reader.next();

        // Each next() advances one event, so the input must have no whitespace text between
        // elements, as writeXML produces it.
        while (reader.isStartElement()
            && reader.getLocalName().equals(MaskComboBox.XML_CONTENTITEM)) {
          reader.next();

          TString curElement = new TString("");
          curElement.xml2data(reader);
          items.add(curElement);
          reader.next();
        }

        reader.next();
      } else {
        err = true;
      }
    } else {
      err = true;
    }

    // A missing element only sets the flag. Fields read before the failure keep their new values
    // when the exception is thrown.
    if (err) {
      throw new Exception("Error reading XML");
    }

  }


  /**
   * Writes the MaskParameter to the XML stream writer at the actual position.
   * 
   * @param writer XML stream writer instance referencing to the actual position.
   * @throws XMLStreamException
   */
  @Override
  public void writeXML(XMLStreamWriter writer) throws XMLStreamException {

    // Starting point
    //
    writer.writeStartElement(MaskComboBox.XML_HEADER);

    // Write current value
    //
    writer.writeStartElement(MaskComboBox.XML_VALUE);
    ((TString) shadowData).data2xml(writer);
    writer.writeEndElement();

    // Write default value
    //
    writer.writeStartElement(MaskComboBox.XML_DEFAULT);
    ((TString) defaultData).data2xml(writer);
    writer.writeEndElement();

    writer.writeStartElement(MaskComboBox.XML_CONTENT);

    // write every item
    for (TString item : items) {
      writer.writeStartElement(MaskComboBox.XML_CONTENTITEM);
      item.data2xml(writer);
      writer.writeEndElement();
    }

    writer.writeEndElement();

    // End writing
    //
    writer.writeEndElement();
  }


  /**
   * Add an item to the list of available items
   * 
   * @param val New item to be added.
   * @throws Exception In case the passed item already exists in the list.
   */
  public void addItem(String val) throws Exception {
    TString newItem = new TString(val);
    // Items must be unique; a second equal item is rejected.
    if (items.contains(newItem)) {
      throw new Exception("Item '" + val + "' already exists.");
    } else {
      items.add(newItem);
    }
  }


  /**
   * Removes an item form the list of available items
   * 
   * @param val Item to be removed.
   * @throws Exception In case the passed item could not be found.
   */
  public void removeItem(String val) throws Exception {
    if (!items.remove(new TString(val))) {
      throw new Exception("Item '" + val + "' not found.");
    }
  }


  /**
   * Returns the names of all items that are available for selection
   * in this mask parameter.
   * 
   * @return String array containing the names of all available items.
   */
  public String[] getItemNames() {
    String[] values = new String[items.size()];
    for (int i = 0; i < values.length; i++) {
      values[i] = items.get(i).getString();
    }
    return values;
  }


  /**
   * Retrieves the index of the currently selected value. Meaning the actual
   * selected value inside the list of all available items.
   * 
   * @return index of actual selected item
   */
  public int getValueIndex() {
    // Returns -1 when data is not among the items, e.g. after readXML with an unlisted value.
    return items.indexOf(data);
  }


  @Override
  public String getMaskDataTypeName() {
    return DATATYPE;
  }
}
