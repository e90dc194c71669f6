package at.lcm.x2c.communication.dsp;

import at.lcm.x2c.utils.MapFileData;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;

/**
 * An object of this class describes a generic microchip dsPIC controller.
 */
public class GenericMicrochip extends ProcessorInfo
{
	private static final long serialVersionUID = 1L;

	/**
	 * default ctor for serialization
	 */
	GenericMicrochip()
	{
		// Both constructors set isGeneric to false, unlike GenericType.
		isGeneric = false;
	}

	public GenericMicrochip(int coreIdentifier, short addrWidth, short dataWidth, short align8, short align16,
			short align32, short align64, short alignPtr, short sizeOfPtr, boolean isLittleEndian)
	{
		super(coreIdentifier, addrWidth, dataWidth, align8, align16, align32, align64, alignPtr, sizeOfPtr,
				isLittleEndian);
		isGeneric = false;
	}

	@Override
	public void convertMap2Xml(String mapFile) throws Exception
	{
		getMapFileContent(mapFile).saveXML(mapFile);
	}

	@Override
	public MapFileData getMapFileContent(String mapFile) throws IOException
	{
		try (BufferedReader mapReader = new BufferedReader(new FileReader(mapFile)))
		{
			MapFileData mapContent = new MapFileData();

			// read data memory symbols first
			while (!mapReader.readLine().startsWith("External Symbols in Data Memory (by address)"))
			{
			}
			readAddressBlock(mapReader, mapContent);

			// then read program memory symbols
			while (!mapReader.readLine().startsWith("External Symbols in Program Memory (by address)"))
			{
			}
			readAddressBlock(mapReader, mapContent);

			return mapContent;
		}
	}

	private void readAddressBlock(BufferedReader reader, MapFileData content) throws IOException
	{
		String curLine;
		// read empty line following block heading
		reader.readLine();

		// The block must end with an empty line before end of file. A whitespace-only line does
		// not end it.
		do
		{
			curLine = reader.readLine();
			// Symbol lines are expected to be indented, so the split yields an empty first
			// element, with the address at index 1 and the name at 2. Lines without 0x are skipped
			// but still checked for the ending empty line.
			if (curLine.contains("0x"))
			{
				// line might be valid symbol line
				String[] lineContent = curLine.split("\\s+"); // split by whitespace

				// lineContent[1] starts with 0x, is the address
				long addr = Long.parseLong(lineContent[1].replace("0x", ""), 16);
				// symbol name is the part after the last colon
				String[] nameContent = lineContent[2].split(":");
				// Example: a name column of "file.o:_foo" gives "_foo".
				String asmName = nameContent[nameContent.length - 1];

				// remove c-prefix _
				String cName = asmName.substring(1);

				// Example: "_foo" is stored as "foo". The first character is dropped whether or
				// not it is an underscore.
				content.add(cName, addr);
			}

			// repeat until empty line (end of section)
		} while (!curLine.isEmpty());
	}
}
