package at.lcm.x2c.communication.dsp;

import java.io.Serializable;
import java.math.BigInteger;
import java.util.ArrayList;

import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.XMLStreamWriter;

/**
 * This class specifies a 1-demensional continuous memory area in flash memory.\n
 * This area consists of several segments: one ore more sectors with equal size.\n
 * The sector ID start with the given start sector.
 */
public class FlashArea implements Serializable
{
	private static final long serialVersionUID = 1L;

	private static final String EOL = System.getProperty("line.separator");

	static final String XML_NAME = "FlashArea";
	private static final String XML_SECTORID = "StartSectorId";
	private static final String XML_UPDIRECTION = "UpDirection";
	private static final String XML_SEGMENTS = "Segments";

	/**
	 * start sector ID of this area
	 */
	private int startSectorId;

	/**
	 * true - sector IDs are increasing when going up in address space\n
	 * false - sector IDs are decreasing
	 */
	private boolean isUpDirection;

	/** sector segments */
	private ArrayList<FlashSegment> segments = new ArrayList<FlashSegment>();

	/**
	 * default ctor for serialization
	 */
	FlashArea()
	{
	}

	/**
	 * create a flash area
	 * 
	 * @param startSectorId is the first sector id
	 * @param isUpDirection true - sector IDs are increasing when going up in address space\n false - sector IDs are decreasing
	 */
	public FlashArea(int startSectorId, boolean isUpDirection)
	{
		this.startSectorId = startSectorId;
		this.isUpDirection = isUpDirection;
	}

	/**
	 * add a segment to this area
	 * 
	 * @param sectorSize is size of each sector
	 * @param sectorCount is the count of sectors with the specified sector size
	 */
	public void addSegment(long sectorSize, int sectorCount)
	{
		segments.add(new FlashSegment(sectorSize, sectorCount));
	}

	/**
	 * Get the maximum data size in this area.
	 * @return the data size in Byte.
	 */
	public long getSize()
	{
		long size = 0;

		for (FlashSegment seg : segments)
		{
			size += seg.getSize();
		}

		return size;
	}

	/**
	 * Get the count of sectors contained in this area
	 * @return the total sector count
	 */
	public long getSectorCount()
	{
		long sectorCount = 0;

		for (FlashSegment seg : segments)
		{
			sectorCount += seg.getSectors();
		}

		return sectorCount;
	}

	/**
	 * get a hexadecimal string of the sectors specified by a mask (each sector is one bit).
	 * If the mask string is longer than 64 bits it cannot be put into 64 bit integer variables
	 * on ANSI-C.
	 * 
	 * @return the bit mask string for this area
	 */
	public String getSectorMask()
	{
		// Using the full area size marks every sector of every segment in the mask.
		return getSectorMask(getSize());
	}

	/**
	 * get a hexadecimal string of the sectors specified by a mask (each sector is one bit).
	 * If the mask string is longer than 64 bits it cannot be put into 64 bit integer variables
	 * on ANSI-C.
	 * 
	 * @param length is the maximum size to be used.\n
	 * I.e. the total application data size that must not be erased.
	 * 
	 * @return the bit mask string for this area
	 */
	public String getSectorMask(long length)
	{
		// Sectors are taken in segment order until the summed sector sizes reach length. A sector
		// only partly covered by length still gets its bit, and length 0 gives the mask "0".
		long curLength = 0;
		int curSectorId = startSectorId;
		BigInteger maskValue = BigInteger.ZERO;

		for (FlashSegment seg : segments)
		{
			int curSegSectors = seg.getSectors();
			long curSegSectorSize = seg.getSectorSize();

			// Example: start ID 2, up direction, sectors of 0x400 and length 0x800 mark IDs 2 and
			// 3, giving 0xc.
			for (int i = 0; i < curSegSectors && curLength < length; i++)
			{
				curLength += curSegSectorSize;

				// mark current sector ID in bit mask
				maskValue = maskValue.add(BigInteger.ONE.shiftLeft(curSectorId));

				// IDs move strictly in one direction, so no bit is added twice and add acts like a
				// bitwise or.
				if (isUpDirection)
				{
					curSectorId++;
				} else
				{
					curSectorId--;
				}
			}
		}

		// Lower-case hex without a 0x prefix or leading zeros.
		return maskValue.toString(16);
	}

	@Override
	public String toString()
	{
		StringBuilder str = new StringBuilder();

		str.append("--- AREA ---" + EOL);
		str.append("TOTAL SIZE = 0x" + Long.toString(getSize(), 16) + EOL);
		str.append("TOTAL SECTORS = " + getSectorCount() + EOL);

		long curSectorId = startSectorId;

		for (FlashSegment seg : segments)
		{
			int sectors = seg.getSectors();
			long sectorSize = seg.getSectorSize();

			for (int i = 0; i < sectors; i++)
			{
				str.append("- Sector ID " + curSectorId + " | Size = 0x" + Long.toString(sectorSize, 16) + EOL);

				if (isUpDirection)
				{
					curSectorId++;
				} else
				{
					curSectorId--;
				}
			}
		}

		return str.toString();
	}

	/**
	 * write the object content as XML into an XML stream
	 */
	public void obj2xml(XMLStreamWriter xmlWriter) throws Exception
	{
		xmlWriter.writeStartElement(XML_NAME);
		// The int is written with Long.toString, which gives the same text, so xml2obj reads it
		// back with Integer.valueOf.
		xmlWriter.writeAttribute(XML_SECTORID, Long.toString(startSectorId));
		xmlWriter.writeAttribute(XML_UPDIRECTION, Boolean.toString(isUpDirection));
		xmlWriter.writeStartElement(XML_SEGMENTS);

		for (FlashSegment curSegment : segments)
		{
			curSegment.obj2xml(xmlWriter);
		}

		xmlWriter.writeEndElement();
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
			startSectorId = Integer.valueOf(xmlReader.getAttributeValue(null, XML_SECTORID));
			// A missing UpDirection attribute reads as false. A missing StartSectorId makes
			// Integer.valueOf throw NumberFormatException.
			isUpDirection = Boolean.valueOf(xmlReader.getAttributeValue(null, XML_UPDIRECTION));

			// The stepping below assumes no whitespace or other events between elements, as
			// obj2xml writes them. This step moves from the FlashArea start to the Segments start.
			xmlReader.next();

			// read segments
			// ---
			xmlReader.next(); // step into the contained segments

			// Each FlashSegment.xml2obj leaves the reader on the event after its end tag, so the
			// loop stops at the Segments end tag. Segments read are appended to any already held.
			while (xmlReader.isStartElement())
			{
				FlashSegment seg = new FlashSegment();
				seg.xml2obj(xmlReader);
				segments.add(seg);
			}

			xmlReader.next(); // jump out from contained segments

			xmlReader.next(); // jump out from flash area
		} else
		{
			// The reader is left where it was.
			throw new Exception("No " + getClass().getSimpleName() + " XML");
		}
	}
}
