package at.lcm.x2c.core.structure;

import at.lcm.bu21.general.dtypes.TDataException;
import at.lcm.bu21.general.dtypes.TNumeric;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.XMLStreamWriter;

/**
 * Implements a data type which can be used in the
 * {@link at.lcm.x2c.core.structure.Mask} of a block.
 */
public class MaskDouble extends MaskDataType {

  private static final long serialVersionUID = 1L;

  // String constants
  private static final String XML_HEADER = "MaskDouble";
  private static final String XML_VALUE = "Value";
  private static final String XML_DEFAULT = "DefaultValue";

  /**
   * Used only by the no-argument constructor, giving value, shadow and default of 0.
   */
  private static final double DEFAULT_VALUE = 0d;

  public static final String DATATYPE = "double";


  /**
   * Class constructor without any parameters.
   * Initializes {@link #data}, {@link #shadowData} and {@link #defaultData}
   * with a default entry of type TNumeric.
   */
  public MaskDouble() {
    // The TNumeric constructor declares TDataException. It is not expected to fail for a constant,
    // so a failure is rethrown unchecked.
    try {
      this.data = new TNumeric(DEFAULT_VALUE);
      this.shadowData = new TNumeric(DEFAULT_VALUE);
      this.defaultData = new TNumeric(DEFAULT_VALUE);

    } catch (TDataException ex) {
      throw new IllegalStateException("Fatal error creating default "
          + "Mask Parameter TNumeric value");
    }
  }


  /**
   * Class constructor.
   * 
   * @param value The current value to initialize this MaskDouble instance.
   * @param defaultValue The assigned default value of this
   *                     MaskParameter.
   * @throws Exception
   */
  @Deprecated
  public MaskDouble(String value, String defaultValue) throws Exception {
    // Deprecated form where the current value can differ from the default. An invalid string
    // throws from the TNumeric constructor.
    this.data = new TNumeric(value);
    this.shadowData = new TNumeric(value);
    this.defaultData = new TNumeric(defaultValue);
  }


  /**
   * Class constructor.
   * 
   * @param defaultValue This is the value which is initially assigned to
   *                     this MaskParameter.
   * @throws Exception Throws exceptions when errors occur during evaluation of
   *                   the passed value.
   */
  public MaskDouble(String defaultValue) throws Exception {
    // Set default value and initialize value with default
    this.defaultData = new TNumeric(defaultValue);
    // Three separate TNumeric objects, so changing one of data, shadowData or defaultData never
    // alters the others.
    this.data = new TNumeric(defaultValue);
    this.shadowData = new TNumeric(defaultValue);
  }


  /**
   * @return Deep clone of the current value.
   */
  @Override
  public TNumeric getData() {
    return ((TNumeric) data).deepClone();
  }


  /**
   * Returns current value in human-readable format
   * 
   * @return The current value as string.
   */
  @Override
  public String getValue() {
    return ((TNumeric) data).toFullString();
  }


  /**
   * Compacts the current value if possible (it will be compacted in case
   * the underlying data object is scalar, e.g. [1] will become 1, [[6]] will
   * become 6 etc.)
   * 
   * @return The current value as string in compacted form if possible.
   */
  @Override
  public String getFormattedValue() {
    if (((TNumeric) data).isScalar()) {
      return ((TNumeric) data).toFullString();
    } else {
      return ((TNumeric) data).toString();
    }
  }


  /**
   * Sets the current value from string. The string will be interpreted
   * as double value.
   * 
   * @param value Human-readable representation of the current value.
   */
  @Override
  public void setValue(String value) throws Exception {
    // Only data changes; shadowData keeps the old value until updateData runs. An unparsable
    // string throws before the assignment, leaving data unchanged.
    data = new TNumeric(value);
  }


  /**
   * Reads out the current MaskParameter object from the provided
   * XML stream reader.
   * 
   * @param reader Provided stream reader instance to read
   *               from.
   * @throws Exception Throws if the read operation
   *                   failed.
   */
  @Override
  public void readXML(XMLStreamReader reader) throws XMLStreamException, Exception {

    // Unlike MaskComboBox, this reads into the existing shadowData and defaultData objects instead
    // of creating new ones.
    boolean err = false;

    // Check for valid mask parameter start
    //
    if (reader.isStartElement()
        && reader.getLocalName() == MaskDouble.XML_HEADER) {

      // Read current value
      //
      reader.next();
      if (reader.isStartElement()
          && reader.getLocalName() == MaskDouble.XML_VALUE) {
        reader.next();
        ((TNumeric) shadowData).xml2data(reader); // Write into temp data
        // A clone is assigned so that later changes to data do not reach shadowData.
        data = shadowData.deepClone(); // Write temp data into primary data
        reader.next();
      } else {
        err = true;
      }

      // Read default value
      //
      if (reader.isStartElement()
          && reader.getLocalName() == MaskDouble.XML_DEFAULT) {
        reader.next();
        ((TNumeric) defaultData).xml2data(reader);
        reader.next();
      } else {
        err = true;
      }
    } else {
      err = true;
    }

    // Values read before a missing element stay applied when the exception is thrown.
    if (err) {
      throw new Exception("Error reading XML");
    }

  }


  /**
   * Writes the actual mask parameter to the provided stream writer.
   * 
   * @param writer Provided XML stream writer instance.
   * @throws XMLStreamException Throws in case operation failed.
   */
  @Override
  public void writeXML(XMLStreamWriter writer) throws XMLStreamException {

    // Starting point
    //
    writer.writeStartElement(MaskDouble.XML_HEADER);

    // Write current value
    //
    writer.writeStartElement(MaskDouble.XML_VALUE);
    ((TNumeric) shadowData).data2xml(writer);
    writer.writeEndElement();

    // Write default value
    //
    writer.writeStartElement(MaskDouble.XML_DEFAULT);
    ((TNumeric) defaultData).data2xml(writer);
    writer.writeEndElement();

    // End writing
    //
    writer.writeEndElement();
  }


  /**
   * Returns the human-readable default value.
   */
  @Override
  public String getDefaultValue() {
    return ((TNumeric) defaultData).toFullString();
  }


  /**
   * Assign a new default value to this mask parameter.
   * 
   * @param defaultValue Human-readable representation of the new default value.
   */
  @Override
  public void setDefaultValue(String defaultValue) throws Exception {
    // The current value is left unchanged.
    defaultData = new TNumeric(defaultValue);
  }


  @Override
  public String getMaskDataTypeName() {
    return MaskDouble.DATATYPE;
  }
}
