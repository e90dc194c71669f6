/*
 * Holds processor data for one vendor and parses its linker map files into MapFileData.
 * getMapFileContent picks the parser by series ID. The TC3XX series reads a pipe-delimited table
 * that splits symbols into variables and code. Every other series reads a whitespace-columned
 * listing of address and symbol pairs. convertMap2Xml passes the parsed result to saveXML with the
 * map file path.
 */
package at.lcm.x2c.communication.dsp;

import at.lcm.x2c.utils.MapFileData;
import at.lcm.x2c.utils.Utils;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.math.BigInteger;

/**
 * Infineon specific PI data structure
 */
public class Infineon extends ProcessorInfo
{
	private static final long serialVersionUID = 1L;

	/**
	 * Vendor identifier passed as the first superclass argument by the public constructor.
	 */
	public static final short VENDOR_ID = 7;

	// Series IDs (XMC4000 and aurix Tricore)
	static final short SERIES_ID_XMC4800 = 0x0001;
	static final short SERIES_ID_XMC4700 = 0x0002;
	static final short SERIES_ID_XMC4400 = 0x0003;
	static final short SERIES_ID_XMC4500 = 0x0004;
	public static final short SERIES_ID_TC3XX = 0x0005;

	// Type IDs
	static final short TYPEID_XMC4800F144K2048 = 0x0001;
	static final short TYPEID_XMC4800F100K2048 = 0x0002;
	/**
	 * Type IDs are numbered within each series, so the same value, such as 0x0001, appears for
	 * several series. A type ID only identifies a part together with its series ID.
	 */
	static final short TYPEID_XMC4700F144K2048 = 0x0001;
	static final short TYPEID_XMC4700F100K2048 = 0x0002;
	static final short TYPEID_XMC4400F100K512 = 0x0001;
	static final short TYPEID_XMC4500F100K1024 = 0x0001;
	static final short TYPEID_TC387QP = 0x0001;
	static final short TYPEID_TC375TP = 0x0002;

	Infineon()
	{
	}

	public Infineon(short familyId, short typeId, short addrWidth, short dataWidth, short align8, short align16,
			short align32, short align64, short alignPtr, short sizePtr, int eraseSectors, long addrApplicationStart,
			int totFlashSectors, long addrTableStructPtr, boolean isLittleEndian, FlashArea appFlashArea,
			boolean flashEraseState, int alignFlashWrite)
	{
		super(VENDOR_ID, familyId, typeId, addrWidth, dataWidth, align8, align16, align32, align64, alignPtr, sizePtr,
				eraseSectors, addrApplicationStart, totFlashSectors, addrTableStructPtr, isLittleEndian, appFlashArea,
				flashEraseState, alignFlashWrite);
	}

	@Override
	public void convertMap2Xml(String mapFile) throws Exception
	{
		getMapFileContent(mapFile).saveXML(mapFile);
	}

	@Override
	public MapFileData getMapFileContent(String mapFile) throws IOException
	{
		MapFileData mapContent;

		// Only the TC3XX series uses the table format; every other series ID falls through to the
		// listing parser.
		if (getSeriesId() == Infineon.SERIES_ID_TC3XX)
		{
			mapContent = getAurixData(mapFile);
		}
		else
		{
			mapContent = getDaveData(mapFile);
		}

		return mapContent;
	}

	private MapFileData getDaveData(String mapFile) throws IOException
	{
		BufferedReader reader = new BufferedReader(new FileReader(mapFile));
		MapFileData mapContent = new MapFileData();

		// jump to symbol table
		// ---
		String curLine;

		// Skips everything up to the marker line. If the marker never appears, the reader is at
		// end of file and the loop below finds no symbols.
		do
		{
			curLine = reader.readLine();
		} while (curLine != null && !curLine.contains("Linker script and memory map"));

		// read symbol table
		// ---
		curLine = reader.readLine();

		while (curLine != null)
		{
			// Splits on runs of two or more whitespace characters, so single spaces inside a
			// column survive. For example, "0x20000010    myVar" gives address 536870928 and name
			// "myVar". Lines without a hex address first and a valid C name second are skipped.
			String[] cols = curLine.trim().split("\\s{2,}+");

			if (cols.length >= 2)
			{
				if (cols[0].startsWith("0x") && Utils.isCSymbolName(cols[1]))
				{
					mapContent.add(cols[1], Long.valueOf(cols[0].replace("0x", ""), 16));
				}
			}

			curLine = reader.readLine();
		}

		reader.close();

		return mapContent;
	}
	
	private MapFileData getAurixData(String mapFile) throws IOException
	{
		BufferedReader reader = new BufferedReader(new FileReader(mapFile));
		MapFileData mapData = new MapFileData();
		// Cell indexes count from the line's split on "|". A leading "|" yields an empty first
		// cell, while trailing empty cells are dropped, so a table row must split into exactly
		// COL_SIZE cells.
		final int COL_SIZE = 8;
		final int IDX_GROUP = 2;
		final int IDX_SECTION = 3;
		final int IDX_ADDRESS = 5;
		final String TBL_SPLIT = "\\|";
		
		// jump to symbol table
		// ---
		String curLine;

		do
		{
			curLine = reader.readLine();
		} while (curLine != null && !curLine.equals("* Sections"));

		// find table header of symbol list
		// ---
		boolean tableFound = false;

		do
		{
			curLine = reader.readLine();

			// Reads on until a row whose Group, Section and Space addr cells match the header
			// text; the symbol rows follow directly after it.
			String[] cols = curLine.split(TBL_SPLIT);

			if (cols.length == COL_SIZE)
			{
				if (cols[IDX_GROUP].trim().equals("Group") && 
					cols[IDX_SECTION].trim().equals("Section") &&
					cols[IDX_ADDRESS].trim().equals("Space addr"))
				{
					tableFound = true;
				}
			}
		} while (curLine != null && !tableFound);

		// read symbol data
		// ---
		boolean eotFound = false;

		do
		{
			curLine = reader.readLine();
			
			String[] cols = curLine.split(TBL_SPLIT);

			if (cols.length == COL_SIZE)
			{
				String section = cols[IDX_SECTION].trim();
				
				boolean isVariable = false;
				boolean isValidSymbol = false;
								 
				// Sections starting with .data or .bss become variable symbols and .text sections
				// become code symbols; rows with any other section are skipped.
				if (section.startsWith(".data") || section.startsWith(".bss"))
				{
					isValidSymbol = true;
					isVariable = true;
				}
				else if (section.startsWith(".text"))
				{
					isValidSymbol = true;
					isVariable = false;
				}
				
				if (isValidSymbol)
				{
					String addr = cols[IDX_ADDRESS].trim();

					// limit to last entry after last occurence of dot
					String[] names = section.split("\\.");

					if (names.length > 0)
					{
						// Keeps the text after the last dot and cuts it at the first whitespace.
						// For example, ".text.main (x)" splits into "", "text" and "main (x)", and
						// the name becomes "main".
						String lastName = names[names.length-1].trim();
						
						// cut everything after white spaces
						String varName = lastName.replaceAll("\\s(.*)", "");
						// The address is parsed into a BigInteger after removing the 0x prefix.
						BigInteger address = new BigInteger(addr.replace("0x", ""), 16);

						if (isVariable)
						{
							mapData.addVariableSymbol(varName, address);
						}
						else
						{
							mapData.addCodeSymbol(varName, address);
						}
					}
				}
			}
			else if (curLine.startsWith("+-----") && curLine.endsWith("-----+"))
			{
				// A border row of dashes after the header marks the end of the table and stops
				// reading.
				eotFound = true;
			}
		} while (curLine != null && !eotFound);
		
		reader.close();
		
		return mapData;
	}
}
