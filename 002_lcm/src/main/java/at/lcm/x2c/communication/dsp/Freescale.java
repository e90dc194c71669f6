/*
 * Reads a linker map file line by line and collects symbol addresses from a fixed set of data
 * sections into a MapFileData. getMapFileContent does the parsing and convertMap2Xml passes its
 * result to saveXML with the same map file path. The public constructor forwards all layout and
 * flash values to the superclass with this class's fixed vendor ID.
 */
package at.lcm.x2c.communication.dsp;

import at.lcm.x2c.utils.MapFileData;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;

/**
 * Freescale specific PI data structure
 */
public class Freescale extends ProcessorInfo
{
	private static final long serialVersionUID = 1L;
	
	/**
	 * Vendor identifier that the public constructor passes as the first superclass argument.
	 */
	protected static final short VENDOR_ID = 4;
	
	/**
	 * default ctor for serialization
	 */
	Freescale()
	{
	}

	public Freescale(short familyId, short typeId, short addrWidth, short dataWidth, short align8, short align16,
			short align32, short align64, short alignPtr, short sizeOfPtr, int eraseSectors, long appFlashStartAddress,
			int totFlashSectors, long addrTableStructPtr, boolean isLittleEndian, FlashArea appFlash,
			boolean flashEraseState, int alignFlashWrite)
	{
		super(VENDOR_ID, familyId, typeId, addrWidth, dataWidth, align8, align16, align32, align64, alignPtr,
				sizeOfPtr, eraseSectors, appFlashStartAddress, totFlashSectors, addrTableStructPtr, isLittleEndian,
				appFlash, flashEraseState, alignFlashWrite);
	}

	@Override
	public void convertMap2Xml(String mapFile) throws Exception
	{
		getMapFileContent(mapFile).saveXML(mapFile);
	}

	@Override
	public MapFileData getMapFileContent(String mapFile) throws IOException
	{
		BufferedReader mapFileReader = new BufferedReader(new FileReader(mapFile));
		MapFileData mapContent = new MapFileData();

		String curSection = null;
		// The first line is read before the loop so the do-while can test each line and then fetch
		// the next one.
		String curLine = mapFileReader.readLine();

		do
		{
			// A heading line ending in "section layout" starts a new section, and its first
			// whitespace-separated token is the section name. Only the six listed data sections
			// are tracked; any other heading clears curSection, so the lines under it are ignored.
			if (curLine.endsWith("section layout"))
			{
				String[] cols = curLine.split("\\s++");

				if (cols[0].equals(".bss") || cols[0].equals(".sbss") || cols[0].equals(".data")
						|| cols[0].equals(".sbss2") || cols[0].equals(".sdata2") || cols[0].equals(".sdata"))
				{
					curSection = cols[0];
				} else
				{
					curSection = null;
				}
			} else if (curSection != null)
			{
				// An empty line ends the tracked section, so the following lines are ignored until
				// the next matching heading.
				if (curLine.isEmpty())
				{
					// current section is finished
					curSection = null;
				} else
				{
					String[] cols = curLine.trim().split("\\s++");

					// symbol lines have exactly 7 columns: the address is in the 3rd, the symbol name in the 6th
					if (cols.length == 7 && !cols[0].equals("UNUSED") && Character.isLetter(cols[5].charAt(0)))
					{
						// Lines whose first column is UNUSED, or whose sixth column does not start
						// with a letter, are skipped. The address column is parsed as hex, e.g.
						// "0000a3f0" gives 41968.
						mapContent.add(cols[5], Long.valueOf(cols[2], 16));
					}
				}
			}

			curLine = mapFileReader.readLine();
		} while (curLine != null);
		
		mapFileReader.close();

		return mapContent;
	}
}
