/*
 * Parses this vendor's linker map files into MapFileData, choosing the format from the first
 * marker line found. In the format marked by the company line, a data memory block is read first
 * and then a program memory block, and the leading underscore is removed from each name. In the
 * format marked by "Linker script and memory map", two-column lines are read until the end of the
 * file. There are two constructors; the deprecated one does not take flash write alignment or
 * flash address and data widths.
 */
package at.lcm.x2c.communication.dsp;

import at.lcm.x2c.utils.MapFileData;
import at.lcm.x2c.utils.Utils;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.math.BigInteger;

/**
 * Microchip specific PI data structure
 */
public class Microchip extends ProcessorInfo
{
	private static final long serialVersionUID = 1L;

	public static final short VENDOR_ID = 2;

	// series IDs
	public static final short SERIES_ID_DSPIC30F = 0x0001;
	public static final short SERIES_ID_DSPIC33F = 0x0002;
	public static final short SERIES_ID_DSPIC33E = 0x0003;
	public static final short SERIES_ID_PIC32MZ = 0x0004;
	public static final short SERIES_ID_PIC32MX = 0x0005;
	public static final short SERIES_ID_DSPIC33C = 0x0006;

	Microchip()
	{
	}

	/**
	 * Kept for callers that do not supply alignFlashWrite, addrWidthFlash and dataWidthFlash; it
	 * calls the superclass overload without them.
	 */
	@Deprecated
	public Microchip(short familyId, short typeId, short addrWidth, short dataWidth, short align8, short align16,
			short align32, short align64, short alignPtr, short sizeOfPtr, int eraseSectors, long addrFramePrgStart,
			int totFlashSectors, long addrTableStructPtr, boolean isLittleEndian, FlashArea appFlashArea,
			boolean flashEraseState)
	{
		super(VENDOR_ID, familyId, typeId, addrWidth, dataWidth, align8, align16, align32, align64, alignPtr,
				sizeOfPtr, eraseSectors, addrFramePrgStart, totFlashSectors, addrTableStructPtr, isLittleEndian,
				appFlashArea, flashEraseState);
	}

	public Microchip(short familyId, short typeId, short addrWidth, short dataWidth, short align8, short align16,
			short align32, short align64, short alignPtr, short sizeOfPtr, int eraseSectors, long addrFramePrgStart,
			int totFlashSectors, long addrTableStructPtr, boolean isLittleEndian, FlashArea appFlashArea,
			boolean flashEraseState, int alignFlashWrite, short addrWidthFlash, short dataWidthFlash)
	{
		super(VENDOR_ID, familyId, typeId, addrWidth, dataWidth, align8, align16, align32, align64, alignPtr,
				sizeOfPtr, eraseSectors, addrFramePrgStart, totFlashSectors, addrTableStructPtr, isLittleEndian,
				appFlashArea, flashEraseState, alignFlashWrite, addrWidthFlash, dataWidthFlash);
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
		String curLine = mapReader.readLine();
		boolean found = false;
		
		// Stops at the first marker line and hands the reader to the matching helper, which
		// continues from the next line. If neither marker appears, the returned MapFileData is
		// empty.
		while (curLine != null && !found)
		{
			if (curLine.startsWith("Microchip Technology Inc"))
			{
				// read additional data of XC16
				found = true;
				// The data memory block must come before the program memory block, because each
				// heading is searched for from the current reader position.
				readXC16(mapReader, mapContent);
			} else if (curLine.equals("Linker script and memory map"))
			{
				// read additional data of XC32
				found = true;
				readXC32(mapReader, mapContent);
			} else
			{
				curLine = mapReader.readLine();
			}
		}

		return mapContent;
		}
	}

	private void readXC16(BufferedReader reader, MapFileData mapData) throws IOException
	{
		// read data memory symbols first
		while (!reader.readLine().startsWith("External Symbols in Data Memory (by address)"))
		{
		}
		readAddressBlock(reader, mapData);

		// then read program memory symbols
		while (!reader.readLine().startsWith("External Symbols in Program Memory (by address)"))
		{
		}
		readAddressBlock(reader, mapData);
	}

	private void readXC32(BufferedReader reader, MapFileData mapData) throws IOException
	{
		String curLine = reader.readLine();
		
		while (curLine != null)
		{
			String[] lineContent = curLine.trim().split("\\s+"); // split by whitespace

			// Only lines with exactly two tokens, a 0x address and a valid C symbol name, are
			// taken, and every other line is ignored. The listing is read to the end of the file.
			if (lineContent.length == 2 && lineContent[0].startsWith("0x") && Utils.isCSymbolName(lineContent[1]))
			{
				// address of variable or function
				BigInteger address = new BigInteger(lineContent[0].replace("0x", ""), 16);
				// longValue keeps the low 64 bits of the parsed address.
				mapData.add(lineContent[1], address.longValue());
			}
			
			curLine = reader.readLine();
		}
	}

	/**
	 * Skips the single blank line after the block heading, then reads symbol lines until the next
	 * empty line. The name check runs on the name with its underscore, and the stored name drops
	 * the first character. For example, "0x1000 _speed" stores "speed" at 4096.
	 */
	private void readAddressBlock(BufferedReader reader, MapFileData mapData) throws IOException
	{
		String curLine;
		// read empty line following block heading
		reader.readLine();

		do
		{
			curLine = reader.readLine();
			String[] lineContent = curLine.trim().split("\\s+"); // split by whitespace

			if (lineContent.length == 2 && lineContent[0].startsWith("0x") && Utils.isCSymbolName(lineContent[1]))
			{
				// address of variable or function
				BigInteger address = new BigInteger(lineContent[0].replace("0x", ""), 16);
				// map data requires symbol name without C prefix _
				mapData.add(lineContent[1].substring(1), address.longValue());
			}

			// repeat until empty line (end of section)
		} while (!curLine.isEmpty());
	}
}
