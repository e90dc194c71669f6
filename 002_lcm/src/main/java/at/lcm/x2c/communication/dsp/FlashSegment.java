package at.lcm.x2c.communication.dsp;

import java.io.Serializable;

import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.XMLStreamWriter;

/**
 * The flash area contains one or more sector segments.\n
 * Each segment has the same sector size and sector count.
 */
class FlashSegment implements Serializable
{
	private static final long serialVersionUID = 1L;

	private static final String XML_NAME = "FlashSegment";
	private static final String XML_SECTORSIZE = "SectorSize";
	private static final String XML_SECTORS = "SectorCount";
	
	private long sectorSize; // Byte
	private int sectors;

	/**
	 * default ctor for serialization
	 */
	FlashSegment()
	{
	}

	/**
	 * create a flash segment
	 * 
	 * @param size is size of each sector in Byte
	 * @param sectors is the count of sectors with the specified sector size
	 */
	FlashSegment(long size, int sectors)
	{
		this.sectorSize = size;
		this.sectors = sectors;
	}

	/**
	 * get the sector size
	 * 
	 * @return size of a single sector of this segment
	 */
	long getSectorSize()
	{
		return sectorSize;
	}

	/**
	 * Get the maximum data size in this segment.
	 * @return the data size in Byte.
	 */
	long getSize()
	{
		// An int count times a long size is computed as long, e.g. 0x800 bytes * 16 sectors =
		// 0x8000.
		return sectorSize * sectors;
	}

	/**
	 * Get the count of sectors contained in this segment
	 * @return the total sector count
	 */
	int getSectors()
	{
		return sectors;
	}

	/**
	 * write the object content as XML into an XML stream
	 */
	public void obj2xml(XMLStreamWriter xmlWriter) throws Exception
	{
		xmlWriter.writeStartElement(XML_NAME);
		xmlWriter.writeAttribute(XML_SECTORSIZE, Long.toString(sectorSize));
		// Long.toString of the int gives the same text that xml2obj parses with Integer.valueOf.
		xmlWriter.writeAttribute(XML_SECTORS, Long.toString(sectors));
		xmlWriter.writeEndElement();
	}

	/**
	 * fill data into this instance from an XML stream
	 */
	public void xml2obj(XMLStreamReader xmlReader) throws Exception
	{
		// check if the reader has the correct node
		// ---
		if (xmlReader.isStartElement() && xmlReader.getLocalName().equals(XML_NAME))
		{
			// read the attributes
			// ---
			sectorSize = Long.valueOf(xmlReader.getAttributeValue(null, XML_SECTORSIZE));
			// A missing attribute makes valueOf throw NumberFormatException.
			sectors = Integer.valueOf(xmlReader.getAttributeValue(null, XML_SECTORS));

			// These two steps assume an element without content, as obj2xml writes it. The
			// FlashArea loop then tests the event reached.
			xmlReader.next(); // go to the closing node
			xmlReader.next(); // go to the next node
		} else
		{
			// Thrown without advancing the reader.
			throw new Exception("No " + XML_NAME + " XML");
		}
	}
}
