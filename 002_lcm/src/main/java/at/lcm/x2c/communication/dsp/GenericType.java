/*
 * Describes a processor only by core identifier, widths, alignments, pointer size and endianness,
 * with no vendor flash data. Both map file methods always throw, so map parsing is not available
 * for this type.
 */
package at.lcm.x2c.communication.dsp;

import at.lcm.x2c.utils.MapFileData;

import java.io.IOException;

/**
 * An object of this class describes a generic processor.
 */
public class GenericType extends ProcessorInfo
{
	private static final long serialVersionUID = 1L;

	/**
	 * Core identifiers a caller can pass as coreIdentifier to the public constructor.
	 */
	protected static final int GENERIC_ID_C28X = 0x8110;
	protected static final int GENERIC_ID_DSPIC = 0x8210;
	protected static final int GENERIC_ID_PIC32 = 0x8220;
	protected static final int GENERIC_ID_PIC24 = 0x8230;
	protected static final int GENERIC_ID_DSPIC33A = 0x8240;
	protected static final int GENERIC_ID_ARMV7 = 0x8310;
	protected static final int GENERIC_ID_ARMV6 = 0x8320;
	protected static final int GENERIC_ID_X86 = 0x8410;
	protected static final int GENERIC_ID_X64 = 0x8420;

	/**
	 * default ctor for serialization
	 */
	GenericType()
	{
		// Only the serialization constructor sets isGeneric here; the public constructor leaves it
		// to the superclass constructor.
		isGeneric = true;
	}

	public GenericType(int coreIdentifier, short addrWidth, short dataWidth, short align8, short align16, short align32,
			short align64, short alignPtr, short sizeOfPtr, boolean isLittleEndian)
	{
		super(coreIdentifier, addrWidth, dataWidth, align8, align16, align32, align64, alignPtr, sizeOfPtr,
				isLittleEndian);
	}

	@Override
	public void convertMap2Xml(String mapFile) throws Exception
	{
		// Always throws, so callers must not expect an XML export for this type.
		throw new Exception("Not supported for generic types");
	}

	@Override
	public MapFileData getMapFileContent(String mapFile) throws IOException
	{
		throw new IOException("MAP file not supported for generic target types");
	}
}
