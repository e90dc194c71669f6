/*
 * Holds processor data for one vendor that has no flash description: the constructor passes zeros
 * for the flash and table values, an empty FlashArea and true to the superclass. Both map file
 * methods always throw.
 */
package at.lcm.x2c.communication.dsp;

import at.lcm.x2c.utils.MapFileData;

import java.io.IOException;

/**
 * Keba specific PI data structure
 */
public class Keba extends ProcessorInfo
{
	private static final long serialVersionUID = 1L;
	
	/**
	 * Fixed vendor, series and type identifiers; the constructor uses only VENDOR_ID itself and
	 * takes the series and type IDs as parameters.
	 */
	protected static final short VENDOR_ID = 6;
	protected static final short SERIES_ID_KECONTROL = 1; // KeControl
	protected static final short TYPE_ID_KECONTROL = 1; // KeControl
	
	/**
	 * default ctor for serialization
	 */
	Keba()
	{
	}

	public Keba(short seriesId, short typeId, short addrWidth, short dataWidth, short align8, short align16,
			short align32, short align64, short alignPtr, short sizeOfPtr, boolean isLittleEndian)
	{
		super(VENDOR_ID, seriesId, typeId, addrWidth, dataWidth, align8, align16, align32, align64,
				alignPtr, sizeOfPtr, 0, 0, 0, 0, isLittleEndian, new FlashArea(), true);
		// TODO: check what parameters need to be set to 0
	}

	@Override
	public void convertMap2Xml(String mapFile) throws Exception
	{
		// Throws an unchecked exception, so it is not covered by the declared Exception or
		// IOException signatures.
		throw new RuntimeException("MAP file not supported");
	}

	@Override
	public MapFileData getMapFileContent(String mapFile) throws IOException
	{
		throw new RuntimeException("MAP file not supported");
	}
}
