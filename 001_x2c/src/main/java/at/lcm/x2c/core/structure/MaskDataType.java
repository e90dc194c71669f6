package at.lcm.x2c.core.structure;

import at.lcm.bu21.general.dtypes.TData;
import at.lcm.bu21.general.dtypes.TNull;
import at.lcm.bu21.general.dtypes.TNumeric;
import at.lcm.bu21.general.dtypes.TString;

import java.io.Serializable;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.XMLStreamWriter;

/**
 * Defines the interface for mask parameter types, such as Double or Combo Box.
 *
 */
public abstract class MaskDataType implements Serializable {

  /** Current version UID */
  private static final long serialVersionUID = 1L;

  /** Contains the executable and evaluated value of the MaskParameter */
  protected TData data = new TNull();
  
  /** Contains the default value of the MaskParameter */
  protected TData defaultData = new TNull();
  
  /** 
   * Serves as data reference from MaskParameter data structures such as
   * table, vector containers etc. 
   */
  protected TData shadowData = new TNull();

  
  /**
   * Makes a deep copy of the passed data item and returns it.
   * The returned data is intended to be used for calculations
   * or other operations in order to not affect the original data.
   *
   * @return Deep clone of {@link #data}.
   */
  public TData getData() {
    // Callers get a copy, so changing it never affects data. A failed clone yields a TNull, not an
    // exception.
    try {
      return data.deepClone();
      
    } catch (Exception ex) {
      return new TNull();
    }
  }

  
  /**
   * Copies a deep copy of the primary data {@link #data} to the
   * outside respectable referenced shadow data {@link #shadowData}.
   * 
   * @throws Exception
   */
  void updateData() throws Exception {
    // Both subclasses write shadowData as the current value, so changes made through setValue are
    // only persisted after this call.
    shadowData = data.deepClone();
  }


  /**
   * Restores a deep copy of the shadowed data {@link #shadowData} into
   * the primary data {@link #data}.
   * 
   * @throws Exception
   */
  void restoreData() throws Exception {
    // Discards any change made to data since the last updateData or readXML.
    data = shadowData.deepClone();
  }


  /**
   * Sets the current value of this data type
   * 
   * @param value String containing the new value in human-readable format.
   * @throws Exception If the value is not valid this exception is thrown.
   */
  public abstract void setValue(String value) throws Exception;


  /**
   * Sets the current value from a data object (through its text form, so the checks of
   * {@link #setValue(String)} apply).
   * 
   * @param value TNumeric or TString value
   * @throws Exception If the value is not valid this exception is thrown.
   */
  void setValue(TData value) throws Exception {
    if (value instanceof TNumeric) {
      setValue(((TNumeric) value).toFullString());
    } else if (value instanceof TString) {
      setValue(((TString) value).getString());
    } else {
      throw new Exception("Unsupported data type " + value.getClass().getSimpleName());
    }
  }


  /**
   * @return String representation of the current value.
   */
  public abstract String getValue();


  /**
   * @return String representation of the default value.
   */
  public abstract String getDefaultValue();


  /**
   * Sets the default value of this data type
   * 
   * @param defaultValue String containing the default value of this data type
   * @throws Exception If the value is not valid this exception is thrown.
   */
  abstract void setDefaultValue(String defaultValue) throws Exception;


  public abstract String getMaskDataTypeName();


  public abstract String getFormattedValue();


  /**
   * Writes the data type information to the XML stream writer.
   * 
   * @param writer XML stream writer instance
   * @throws XMLStreamException Throws when errors occur during XML write
   *         operation.
   */
  abstract void writeXML(XMLStreamWriter writer) throws XMLStreamException;


  /**
   * Reads out data type information from the XML stream reader.
   * 
   * @param reader XML stream reader instance
   * @throws XMLStreamException Throws when errors occur during XMl read
   *         operation.
   * @throws Exception
   */
  abstract void readXML(XMLStreamReader reader) throws XMLStreamException,
      Exception;

}
