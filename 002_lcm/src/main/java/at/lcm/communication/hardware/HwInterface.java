package at.lcm.communication.hardware;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.XMLStreamWriter;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Abstract hardware interface class
 */
public abstract class HwInterface {
  
  /* -Logging------------------------------------ */
  protected static final Logger logger = LogManager.getLogger();
  
  /* -XML constants-------------------------------- */
  public static final String XML_NAME = "HwInterface";
  /**
   * Attribute holding the simple class name that loadXML uses to choose the subclass.
   */
  public static final String XML_TYPE = "object";

  /**
   * Stores the hardware interface in XML format to a ZIP container.
   * 
   * @param strFile path to store the interface in
   * @throws Exception if an XML error occurs
   */
  public void saveXML(String strFile) throws Exception {
    // Open ZIP container
    ZipOutputStream zipStream =
        new ZipOutputStream(new BufferedOutputStream(new FileOutputStream(strFile)));
    // The entry name must match what loadXML and getClassNameFromFile look for.
    zipStream.putNextEntry(new ZipEntry(XML_NAME + ".xml"));

    XMLStreamWriter xmlWriter =
        XMLOutputFactory.newInstance().createXMLStreamWriter(new BufferedOutputStream(zipStream),
            "utf-8"); // UTF-8 Byte-Stream

    xmlWriter.writeStartDocument("utf-8", "1.0"); // XML version UTF-8

    // Dump Object to XML
    obj2xml(xmlWriter);

    // Close and save
    xmlWriter.writeEndDocument();
    // Closing the writer before the ZIP stream flushes its buffer into the entry; reversing the
    // order can truncate the XML.
    xmlWriter.close();
    zipStream.close();
  }

  /**
   * Creates a new hardware interface from XML.
   * 
   * @param strFile Path to the ZIP file
   * @return The created HwInterface
   * @throws Exception if a problem occurred (see cause)
   */
  public static HwInterface loadXML(String strFile) throws Exception {
    // Open ZIP file
    ZipInputStream zipStream =
        new ZipInputStream(new BufferedInputStream(new FileInputStream(strFile)));
    // Find HwInterface.xml
    ZipEntry entry = zipStream.getNextEntry();
    // Entries are scanned in order until the first one named HwInterface.xml.
    while (entry != null) {
      if (entry.getName().equals(HwInterface.XML_NAME + ".xml")) {
        break;
      }
      entry = zipStream.getNextEntry();
    }

    // An archive without the entry is rejected, and the stream is closed first.
    if (entry == null) {
      zipStream.close();
      throw new Exception("Invalid HwInterface file! " + strFile);
    }

    // No DTDs or external entities
    XMLInputFactory inputFactory = XMLInputFactory.newInstance();
    // DTDs and external entities are disabled before the reader is created, so the document cannot
    // pull in outside content.
    inputFactory.setProperty(XMLInputFactory.SUPPORT_DTD, false);
    inputFactory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false);
    XMLStreamReader xmlReader =
        inputFactory.createXMLStreamReader(new BufferedInputStream(zipStream), "utf-8");
    // Search for object tag
    while (xmlReader.getEventType() != XMLStreamReader.START_ELEMENT) {
      xmlReader.next();
    }
    // Create HwInterface
    String stringClass = xmlReader.getAttributeValue(null, XML_TYPE);
    // The type must name a class in this package with a public no-argument constructor; an unknown
    // name throws ClassNotFoundException.
    HwInterface hInterface =
        (HwInterface) Class
            .forName(HwInterface.class.getPackage().getName() + "." + stringClass)
            .getDeclaredConstructor().newInstance();

    // xml2obj starts with the reader still on the HwInterface start element.
    hInterface.xml2obj(xmlReader);
    xmlReader.close();
    zipStream.close();
    return hInterface;
  }

  /**
   * Get the class name from a file containing an saved HwInterface instance object.
   * 
   * @param strFile HwInterface file name
   * 
   * @return Class name of this file
   * @throws Exception if a problem occurred (see cause)
   */
  public static String getClassNameFromFile(String strFile) throws Exception {
    // Open ZIP file
    ZipInputStream zipStream =
        new ZipInputStream(new BufferedInputStream(new FileInputStream(strFile)));
    // Find HwInterface.xml
    ZipEntry entry = zipStream.getNextEntry();
    while (entry != null) {
      if (entry.getName().equals(HwInterface.XML_NAME + ".xml")) {
        break;
      }
      entry = zipStream.getNextEntry();
    }
    if (entry == null) {
      zipStream.close();
      throw new Exception("Invalid HwInterface file! " + strFile);
    }

    // No DTDs or external entities
    XMLInputFactory inputFactory = XMLInputFactory.newInstance();
    inputFactory.setProperty(XMLInputFactory.SUPPORT_DTD, false);
    inputFactory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false);
    XMLStreamReader xmlReader =
        inputFactory.createXMLStreamReader(new BufferedInputStream(zipStream), "utf-8");
    // Search for object tag
    while (xmlReader.getEventType() != XMLStreamReader.START_ELEMENT) {
      xmlReader.next();
    }
    // Read class name
    String stringClass = xmlReader.getAttributeValue(null, XML_TYPE);

    xmlReader.close();
    zipStream.close();
    return stringClass;
  }

  /**
   * Abstract function to write the class information as XML
   * 
   * @param xmlWriter a XMLStreamWriter object
   * @throws Exception if a problem occurred (see cause)
   */
  public abstract void obj2xml(XMLStreamWriter xmlWriter) throws Exception;

  /**
   * Abstract function to read the class information from XML
   * 
   * @param xmlReader a XMLStreamReader object
   * @throws Exception if a problem occurred (see cause)
   */
  public abstract void xml2obj(XMLStreamReader xmlReader) throws Exception;

  /**
   * Abstract function to open an hardware resource
   * 
   * @throws IOException if the opening failed
   */
  public abstract void fopen() throws IOException;

  /**
   * Abstract function to close an hardware resource
   * 
   * @throws IOException if the closing failed
   */
  public abstract void fclose() throws IOException;

  /**
   * Abstract function to write a single value to any hardware resource
   * 
   * @param data2write Integer data to write
   * @throws IOException if a write error occurred
   */
  public abstract void fwrite(int data2write) throws IOException;

  /**
   * Abstract function to write multiple values to any hardware resource
   * 
   * @param data2write integer array data to write
   * @throws IOException if a write error occurred
   */
  public abstract void fwrite(int[] data2write) throws IOException;

  /**
   * Abstract function to read a single Value from any hardware resource
   * 
   * @return the read value
   * @throws IOException if a read error occurred
   */
  public abstract int fread() throws IOException;

  /**
   * Abstract function to read multiple Values from any hardware resource
   * 
   * @param bytes2read number of bytes to read
   * @return the read array data
   * @throws IOException if the data reading failed
   */
  public abstract int[] fread(int bytes2read) throws IOException;

  /**
   * Abstract function to set the timeout of a HwInterface object
   * 
   * @param timeout new timeout value in ms
   * @throws Exception if the timeout access is not supported by the hardware interface
   */
  public abstract void setTimeOut(int timeout) throws Exception;

  /**
   * Abstract function to retrieve the timeout of a HwInterface object
   * 
   * @return the timeout value in ms
   * @throws Exception if the timeout access is not supported by the hardware interface
   */
  public abstract int getTimeOut() throws Exception;

  /**
   * Abstract function to retrieve the size of received data
   * 
   * @return Size of the received data
   * @throws Exception if the receive buffer access is not supported by the hardware interface
   */
  public abstract int getRxAvailable() throws Exception;

  /**
   * Abstract function to check for received data
   * 
   * @return True if data is available, false otherwise
   * @throws Exception if the receive buffer access is not supported by the hardware interface
   */
  public abstract boolean isRxAvailable() throws Exception;
  
  /**
   * @return the connection status
   */
  public abstract boolean isConnected();

}
