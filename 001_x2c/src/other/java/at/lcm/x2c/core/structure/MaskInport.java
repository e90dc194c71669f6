package at.lcm.x2c.core.structure;

import at.lcm.x2c.utils.StringUtils;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.XMLStreamWriter;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Class representation of a Mask Inport
 *
 */
public class MaskInport extends BlockComponent {

  /** Current version UID */
  private static final long serialVersionUID = 1L;

  /** Instance logger */
  private static final Logger logger = LogManager.getLogger();

  // String constants
  private static final String XML_NAME = "Name";
  /**
   * readFromXml relies on the element order written by writeToXml: Description first, then
   * ConnectedOutport containing the block link.
   */
  private static final String XML_DESCRIPTION = "Description";
  private static final String XML_INPORT = "MaskInport";
  private static final String XML_CONNECTED_OUTPORT = "ConnectedOutport";

  /** XML Token, description of MaskInport */
  private String description;

  /** connected MaskOutport object (connected to this MaskInport) */
  private MaskOutport connectedMaskOutport;

  /**
   * Cache name of connected outport: For some cases it is required to access the
   * name of the connected outport, but the outport is not defined yet. In this
   * case the connected outport name is cached here.
   */
  private String connectedOutportName;

  /** BlockLink of the dispatching block. Used for XML serialization */
  private BlockLink link;


  /**
   * Class constructor without any parameters
   */
  public MaskInport() {
    // Empty strings and an empty BlockLink let writeToXml run before any connection exists.
    super();
    this.setName("");
    this.description = "";
    this.connectedMaskOutport = null;
    this.connectedOutportName = "";
    this.link = new BlockLink();
  }


  /**
   * Secondary constructor with only attached name of this mask inport.
   * 
   * @param name Name of mask inport.
   */
  @Deprecated
  public MaskInport(String name) {
    // The description stays null here, unlike with the no-argument constructor, which sets an
    // empty string.
    this(name, null);
  }


  /**
   * Comprehensive constructor with both, name and description as params.
   * 
   * @param name Name of mask inport.
   * @param description Simple description which shows the
   *                    semantic of this inport.
   */
  public MaskInport(String name, String description) {
    this();
    this.setName(name);
    this.description = description;
  }


  /**
   * Connects given outport to this inport. Also connect given outport with this
   * inport.
   * 
   * @param out Target outport
   */
  @Deprecated
  public void connectMaskOutport(MaskOutport out) {
    connectOutport(out);
  }


  /**
   * Connects given outport to this inport. Also connect given outport with this
   * inport.
   * 
   * @param out Target outport
   */
  public void connectOutport(MaskOutport out) {
    // The outport connected before no longer lists this inport.
    if (this.connectedMaskOutport != null)
      this.connectedMaskOutport.disconnectInport(this);
    // out must not be null. The name and the link are cached so they can be written even without
    // the outport object.
    this.connectedMaskOutport = out;
    this.connectedOutportName = out.getName();
    // The link refers to the outport's block and is what writeToXml stores for the connection.
    this.link = BlockLink.getLink(out.dedicatedBlock);

    // Connect given outport also with this inport
    out.connectInport(this);
  }


  /**
   * Returns the attached name of the connected mask outport. The string is
   * cached together with the connection, it can be defined even if the connected
   * block could not be found!
   * 
   * @return Name of the connected mask outport.
   */
  @Deprecated
  public String getConnectedMaskOutportName() {
    // Set by readFromXml even though the outport object is resolved only later.
    return connectedOutportName;
  }


  /**
   * Returns the attached name of the connected mask outport. The string is
   * cached together with the connection, it can be defined even if the connected
   * block could not be found!
   * 
   * @return Name of the connected mask outport.
   */
  public String getConnectedOutportName() {
    return connectedOutportName;
  }


  /**
   * Returns the connected mask outport reference
   * 
   * @return Connected mask outport reference
   */
  @Deprecated
  public MaskOutport getConnectedMaskOutport() {
    return connectedMaskOutport;
  }


  /**
   * Returns the connected outport reference
   * 
   * @return Connected mask outport reference
   */
  public MaskOutport getConnectedOutport() {
    return connectedMaskOutport;
  }


  /**
   * Provides the block link of the connected outport's block.
   * 
   * @return BlockLink instance; an empty link if no connection is defined
   */
  BlockLink getLink() {
    return link;
  }


  /**
   * Returns user-defined Description.
   * 
   * @return Description of this Mask Inport
   */
  public String getDescription() {
    return description;
  }


  /**
   * Reports whether there is some line connected to this mask parameter.
   * 
   * @return True if an outport is connected.
   */
  public boolean isConnected() {
    // Depends only on the object reference. After readFromXml this is false, even though a
    // connected outport name is known.
    return (connectedMaskOutport != null);
  }


  /**
   * Sets a new description for this instance of MaskInport.
   * 
   * @param description Simple description which shows the semantic of this
   *                    inport.
   */
  public void setDescription(String description) {
    this.description = description;
  }

  /**
   * Writes the MaskInport to the XML stream
   * 
   * @param writer XML stream writer which is used to write the MaskInport.
   * @throws XMLStreamException Throws XMLStreamException if writing did not
   *                            work.
   */
  @Override
  void writeToXml(XMLStreamWriter writer) throws XMLStreamException {
    // Starting point
    writer.writeStartElement(MaskInport.XML_INPORT);
    writer.writeAttribute(MaskInport.XML_NAME, this.getName());

    // Write Description
    writer.writeStartElement(MaskInport.XML_DESCRIPTION);
    writer.writeCharacters(StringUtils.toSystemEOL(description));
    writer.writeEndElement();

    // Write Connection
    writer.writeStartElement(MaskInport.XML_CONNECTED_OUTPORT);
    // Written even when unconnected, in which case it is the empty string from the constructor.
    writer.writeAttribute(MaskInport.XML_NAME, connectedOutportName);
    link.writeXml(writer);
    writer.writeEndElement();

    // End writing
    writer.writeEndElement();
  }


  /**
   * Reads the <b>whole</b> MaskInport from the passed stream reader. The reader
   * must point to a valid XML start element before using this function.
   * 
   * @param reader XML stream reader instance to read from, the reader must be at
   *          valid state (no errors etc.). It must point to a valid XML start
   *          element with the name 'MaskInport'
   * @throws Exception Throws when the parsing of the passed XML failed. (e.g.
   *           unexpected state of the stream reader, errors occured etc.)
   */
  @Override
  void readFromXml(XMLStreamReader reader) throws Exception {
    // Check whether actual start event has valid state
    if (!(reader.isStartElement() && XML_INPORT.equals(reader.getLocalName()))) {
      logger.warn("No XML start element or invalid element name");
      throw new Exception("Error parsing XML file!");
    }

    // Read MaskInport name
    this.setName(reader.getAttributeValue(null, XML_NAME));
    // The first step moves past the MaskInport start element, the second past the Description
    // start, onto its text.
    reader.next();
    reader.next();

    // Read description as well
    StringBuilder description = new StringBuilder();
    // The text may arrive in several character events. An empty description produces none and
    // leaves an empty string.
    while (reader.isCharacters()) {
      description.append(reader.getText());
      reader.next();
    }
    this.description = description.toString();
    // Skips the Description end element and lands on the ConnectedOutport start, whose Name
    // attribute is read next.
    reader.next();

    // Get name of connected outport (map it later)
    connectedOutportName = reader.getAttributeValue(null, XML_NAME);
    // Moves to the link element that BlockLink.getLink reads.
    reader.next();

    link = BlockLink.getLink(reader);
    reader.next();
    reader.next();
  }


  /**
   * @return The connected block or null if the reference is not set!
   */
  public Block getConnectedBlock() {
    // Returns null until an outport object is connected, including after readFromXml.
    if (isConnected()) {
      return connectedMaskOutport.dedicatedBlock;
    } else {
      return null;
    }
  }

}
