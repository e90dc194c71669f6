/*
 * Describes one target processor and maps the id a target reports to its names and memory layout.
 * A vendor device gets an id built from its vendor, series and type ids, while a generic core uses
 * its core identifier as its id. Static tables filled at class initialization turn these ids into
 * vendor, series and type names. Subclasses supply the layout through the protected constructors
 * and parse their linker's MAP files, and the address helpers use the alignment exponents and data
 * width to place values in target memory. obj2xml and xml2obj store the ids, layout, flash data
 * and maximum frequency as attributes of one ProcessorInfo element, with the optional flash area
 * as a child element; saveXML and loadXML wrap these in files, and loadXML picks the subclass from
 * the stored class name.
 */
package at.lcm.x2c.communication.dsp;

import at.lcm.x2c.utils.ControllerDataType;
import at.lcm.x2c.utils.MapFileData;
import at.lcm.x2c.utils.Utils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.XMLStreamWriter;

/**
 * Data of a target processor: memory layout (address/data width, alignments), flash layout of the
 * application area and the names of vendor, series and type.\n
 * A target reports its processor id; {@link #fromProcessorId(int)} gives the matching object. The id
 * of a vendor processor is (vendorId &lt;&lt; 12) | (seriesId &lt;&lt; 4) | typeId, the id of a generic
 * core is its core identifier (0x8xxx).
 */
public abstract class ProcessorInfo implements Serializable
{
	private static final long serialVersionUID = 1L;

	/** sub-directory of the system directory holding the processor XML files */
	public static final String XML_DIRECTORY = "ProcessorInfo";

	/**
	 * These are the element and attribute names of the processor XML file. obj2xml and xml2obj
	 * look attributes up by these names, so changing a value makes existing files unreadable.
	 */
	static final String XML_NAME = "ProcessorInfo";
	/**
	 * This attribute holds the simple class name of the subclass, which loadXML uses to choose the
	 * class to instantiate.
	 */
	private static final String XML_TYPE = "object";
	private static final String XML_PROCESSORID = "ProcessorId";
	private static final String XML_VENDORID = "VendorId";
	private static final String XML_SERIESID = "SeriesId";
	private static final String XML_TYPEID = "TypeId";
	private static final String XML_ADDRWIDTH = "AddrWidth";
	private static final String XML_DATAWIDTH = "DataWidth";
	private static final String XML_ALIGN8 = "Align8";
	private static final String XML_ALIGN16 = "Align16";
	private static final String XML_ALIGN32 = "Align32";
	private static final String XML_ALIGN64 = "Align64";
	private static final String XML_ALIGNPTR = "AlignPtr";
	private static final String XML_SIZEOFPTR = "SizeOfPtr";
	private static final String XML_ERASESECTORS = "EraseSectors";
	private static final String XML_ADDRFRAMEPRGSTART = "AddrFramePrgStart";
	private static final String XML_TOTFLASHSECTORS = "TotFlashSectors";
	private static final String XML_ADDRTABLESTRUCTPTR = "AddrTableStructPtr";
	private static final String XML_LITTLEENDIAN = "LittleEndian";
	private static final String XML_FLASHERASESTATE = "FlashEraseState";
	private static final String XML_ALIGNFLASHWRITE = "AlignFlashWrite";
	private static final String XML_ADDRWIDTHFLASH = "AddrWidthFlash";
	private static final String XML_DATAWIDTHFLASH = "DataWidthFlash";
	private static final String XML_MAXFREQUENCY = "MaxFrequency";

	/** vendor names by vendor id (0 = generic core, named in GENERIC_NAMES) */
	private static final String[] VENDOR_NAMES = { null, "Texas Instruments", "Microchip", "STMicroelectronics",
			"Freescale", "Renesas", "Keba", "Infineon" };

	/** generic cores: core identifier -> vendor, series, type */
	private static final Map<Integer, String[]> GENERIC_NAMES = new HashMap<Integer, String[]>();

	/** series names by (vendorId << 8) | seriesId */
	private static final Map<Integer, String> SERIES_NAMES = new HashMap<Integer, String>();

	/** type names by processor id */
	private static final Map<Integer, String> TYPE_NAMES = new HashMap<Integer, String>();

	/**
	 * Fills the three name tables once at class initialization. getVendor, getSeries and getType
	 * read these tables, so the keys built here must match the formulas those getters use.
	 */
	static
	{
		// Each generic core is keyed by its core identifier and gets the type name "Generic_" plus
		// its series; for example, a series X gives the type Generic_X.
		generic(GenericType.GENERIC_ID_C28X, "Generic", "C28x");
		generic(GenericType.GENERIC_ID_DSPIC, "Microchip", "dsPIC");
		generic(GenericType.GENERIC_ID_PIC32, "Microchip", "PIC32");
		generic(GenericType.GENERIC_ID_PIC24, "Microchip", "PIC24");
		generic(GenericType.GENERIC_ID_DSPIC33A, "Microchip", "dsPIC33A");
		generic(GenericType.GENERIC_ID_ARMV7, "Generic", "ARMv7");
		generic(GenericType.GENERIC_ID_ARMV6, "Generic", "ARMv6");
		generic(GenericType.GENERIC_ID_X86, "Generic", "x86");
		generic(GenericType.GENERIC_ID_X64, "Generic", "x64");

		// Texas Instruments: all C28x series are "TMS320F28xx"
		series(TexasInstruments.VENDOR_ID, TexasInstruments.SERIES_ID_TMS320F24XX, "TMS320F24xx");
		// Several series ids share one series name, but each id is still registered under its own
		// key.
		for (short seriesId : new short[] { TexasInstruments.SERIES_ID_TMS320F280X, TexasInstruments.SERIES_ID_TMS320F281X,
				TexasInstruments.SERIES_ID_TMS320F2833X, TexasInstruments.SERIES_ID_TMS320F2803X,
				TexasInstruments.SERIES_ID_TMS320F2806X, TexasInstruments.SERIES_ID_TMS320F2802X,
				TexasInstruments.SERIES_ID_TMS320F2837X, TexasInstruments.SERIES_ID_TMS320F28004X,
				TexasInstruments.SERIES_ID_TMS320F2838X, TexasInstruments.SERIES_ID_TMS320F28003X,
				TexasInstruments.SERIES_ID_TMS320F280013X, TexasInstruments.SERIES_ID_TMS320F28P55X })
		{
			series(TexasInstruments.VENDOR_ID, seriesId, "TMS320F28xx");
		}
		series(TexasInstruments.VENDOR_ID, TexasInstruments.SERIES_ID_TM4C, "TM4C");
		series(TexasInstruments.VENDOR_ID, TexasInstruments.SERIES_ID_MSPM0G, "MSPM0G");
		// Type keys use the same formula as the processor id, so getType finds the name by
		// processorId. For example, vendor 1, series 4 and type 3 give 0x1000 | 0x40 | 0x3 =
		// 0x1043.
		type(TexasInstruments.VENDOR_ID, 2, 4, "TMS320F2808");
		type(TexasInstruments.VENDOR_ID, 3, 2, "TMS320F2811");
		type(TexasInstruments.VENDOR_ID, 4, 3, "TMS320F28335");
		type(TexasInstruments.VENDOR_ID, 5, 1, "TMS320F28035");
		type(TexasInstruments.VENDOR_ID, 5, 2, "TMS320F28034");
		type(TexasInstruments.VENDOR_ID, 6, 1, "TMS320F28069");
		type(TexasInstruments.VENDOR_ID, 7, 1, "TM4C123GH6PM");
		type(TexasInstruments.VENDOR_ID, 7, 2, "TM4C123BE6PM");
		type(TexasInstruments.VENDOR_ID, 7, 3, "TM4C1294NC");
		type(TexasInstruments.VENDOR_ID, 8, 1, "TMS320F28027");
		type(TexasInstruments.VENDOR_ID, 9, 1, "TMS320F28379D");
		type(TexasInstruments.VENDOR_ID, 9, 2, "TMS320F28379D_CPU2");
		type(TexasInstruments.VENDOR_ID, 9, 3, "TMS320F28377S");
		type(TexasInstruments.VENDOR_ID, 10, 1, "TMS320F280049");
		type(TexasInstruments.VENDOR_ID, 10, 2, "TMS320F280041");
		type(TexasInstruments.VENDOR_ID, 11, 1, "TMS320F28388D");
		type(TexasInstruments.VENDOR_ID, 11, 2, "TMS320F28386D");
		type(TexasInstruments.VENDOR_ID, 12, 1, "TMS320F280039");
		type(TexasInstruments.VENDOR_ID, 12, 2, "TMS320F280037");
		type(TexasInstruments.VENDOR_ID, 13, 1, "TMS320F2800137");
		type(TexasInstruments.VENDOR_ID, 14, 1, "TMS320F28P550SJ9");
		type(TexasInstruments.VENDOR_ID, 14, 2, "TMS320F28P559SJ9");
		type(TexasInstruments.VENDOR_ID, 15, 1, "MSPM0G3507");
		type(TexasInstruments.VENDOR_ID, 15, 2, "MSPM0G1107");

		series(Microchip.VENDOR_ID, Microchip.SERIES_ID_DSPIC30F, "dsPIC30F");
		series(Microchip.VENDOR_ID, Microchip.SERIES_ID_DSPIC33F, "dsPIC33F");
		series(Microchip.VENDOR_ID, Microchip.SERIES_ID_DSPIC33E, "dsPIC33E");
		series(Microchip.VENDOR_ID, Microchip.SERIES_ID_PIC32MZ, "PIC32MZ");
		series(Microchip.VENDOR_ID, Microchip.SERIES_ID_PIC32MX, "PIC32MX");
		series(Microchip.VENDOR_ID, Microchip.SERIES_ID_DSPIC33C, "dsPIC33C");
		type(Microchip.VENDOR_ID, 3, 1, "dsPIC33EP256MC506");
		type(Microchip.VENDOR_ID, 3, 2, "dsPIC33EP128GP502");
		type(Microchip.VENDOR_ID, 3, 3, "dsPIC33EP32GP502");
		type(Microchip.VENDOR_ID, 3, 4, "dsPIC33EP256GP502");
		type(Microchip.VENDOR_ID, 3, 5, "dsPIC33EP256MC502");
		type(Microchip.VENDOR_ID, 3, 6, "dsPIC33EP128MC202");
		type(Microchip.VENDOR_ID, 3, 7, "dsPIC33EP128GM604");
		type(Microchip.VENDOR_ID, 3, 8, "dsPIC33EP512GM604");
		type(Microchip.VENDOR_ID, 2, 6, "dsPIC33FJ12GP202");
		type(Microchip.VENDOR_ID, 2, 8, "dsPIC33FJ128MC802");
		type(Microchip.VENDOR_ID, 4, 1, "PIC32MZ2048EC");
		type(Microchip.VENDOR_ID, 5, 1, "PIC32MX170F256");
		type(Microchip.VENDOR_ID, 6, 1, "dsPIC33CK256MP505");

		series(STMicroelectronics.VENDOR_ID, STMicroelectronics.SERIES_ID_STM32F103, "STM32F103");
		series(STMicroelectronics.VENDOR_ID, STMicroelectronics.SERIES_ID_STM32F101, "STM32F101");
		series(STMicroelectronics.VENDOR_ID, STMicroelectronics.SERIES_ID_STM32F100, "STM32F100");
		series(STMicroelectronics.VENDOR_ID, STMicroelectronics.SERIES_ID_STM32F4, "STM32F4");
		series(STMicroelectronics.VENDOR_ID, STMicroelectronics.SERIES_ID_STM32F0, "STM32F0");
		series(STMicroelectronics.VENDOR_ID, STMicroelectronics.SERIES_ID_STM32F3, "STM32F3");
		series(STMicroelectronics.VENDOR_ID, STMicroelectronics.SERIES_ID_STM32G0, "STM32G0");
		series(STMicroelectronics.VENDOR_ID, STMicroelectronics.SERIES_ID_STM32G4, "STM32G4");
		series(STMicroelectronics.VENDOR_ID, STMicroelectronics.SERIES_ID_STM32H5, "STM32H5");
		type(STMicroelectronics.VENDOR_ID, 1, 1, "STM32F103VB");
		type(STMicroelectronics.VENDOR_ID, 1, 2, "STM32F103T6");
		type(STMicroelectronics.VENDOR_ID, 1, 3, "STM32F103V8");
		type(STMicroelectronics.VENDOR_ID, 1, 5, "STM32F103ZC");
		type(STMicroelectronics.VENDOR_ID, 1, 6, "STM32F103RB");
		type(STMicroelectronics.VENDOR_ID, 3, 1, "STM32F100C6");
		type(STMicroelectronics.VENDOR_ID, 4, 1, "STM32F407ZG");
		type(STMicroelectronics.VENDOR_ID, 4, 2, "STM32F407ZE");
		type(STMicroelectronics.VENDOR_ID, 4, 3, "STM32F407VG");
		type(STMicroelectronics.VENDOR_ID, 4, 4, "STM32F446VE");
		type(STMicroelectronics.VENDOR_ID, 4, 5, "STM32F446RE");
		type(STMicroelectronics.VENDOR_ID, 4, 6, "STM32F407VE");
		type(STMicroelectronics.VENDOR_ID, 5, 1, "STM32F051R8");
		type(STMicroelectronics.VENDOR_ID, 5, 2, "STM32F051C8");
		type(STMicroelectronics.VENDOR_ID, 5, 3, "STM32F072RB");
		type(STMicroelectronics.VENDOR_ID, 6, 1, "STM32F303RE");
		type(STMicroelectronics.VENDOR_ID, 6, 2, "STM32F303RB");
		type(STMicroelectronics.VENDOR_ID, 6, 3, "STM32F302RD");
		type(STMicroelectronics.VENDOR_ID, 6, 4, "STM32F302R8");
		type(STMicroelectronics.VENDOR_ID, 7, 1, "STM32G0B1RE");
		type(STMicroelectronics.VENDOR_ID, 7, 2, "STM32G0B1RB");
		type(STMicroelectronics.VENDOR_ID, 8, 1, "STM32G474RE");
		type(STMicroelectronics.VENDOR_ID, 8, 2, "STM32G474RB");
		type(STMicroelectronics.VENDOR_ID, 8, 3, "STM32G474ME");
		type(STMicroelectronics.VENDOR_ID, 9, 1, "STM32H562ZG");
		type(STMicroelectronics.VENDOR_ID, 9, 2, "STM32H563ZI");
		type(STMicroelectronics.VENDOR_ID, 9, 3, "STM32H562VG");

		// getSeries and getType find these names only if the object's own vendor, series and type
		// ids equal the literal values used here.
		series(Freescale.VENDOR_ID, 2, "MPC5xxx");
		type(Freescale.VENDOR_ID, 2, 1, "MPC5346L");

		series(Renesas.VENDOR_ID, 1, "RX62x");
		type(Renesas.VENDOR_ID, 1, 1, "R5F562TA62DFP");
		type(Renesas.VENDOR_ID, 1, 2, "R5F562GA62DFP");

		series(Keba.VENDOR_ID, Keba.SERIES_ID_KECONTROL, "KeControl");
		type(Keba.VENDOR_ID, Keba.SERIES_ID_KECONTROL, Keba.TYPE_ID_KECONTROL, "KeControl");

		series(Infineon.VENDOR_ID, Infineon.SERIES_ID_XMC4800, "XMC4800");
		series(Infineon.VENDOR_ID, Infineon.SERIES_ID_XMC4700, "XMC4700");
		series(Infineon.VENDOR_ID, Infineon.SERIES_ID_XMC4400, "XMC4400");
		series(Infineon.VENDOR_ID, Infineon.SERIES_ID_XMC4500, "XMC4500");
		series(Infineon.VENDOR_ID, Infineon.SERIES_ID_TC3XX, "TC3xx");
		type(Infineon.VENDOR_ID, Infineon.SERIES_ID_XMC4800, Infineon.TYPEID_XMC4800F144K2048, "XMC4800F144K2048");
		type(Infineon.VENDOR_ID, Infineon.SERIES_ID_XMC4800, Infineon.TYPEID_XMC4800F100K2048, "XMC4800F100K2048");
		type(Infineon.VENDOR_ID, Infineon.SERIES_ID_XMC4700, Infineon.TYPEID_XMC4700F144K2048, "XMC4700F144K2048");
		type(Infineon.VENDOR_ID, Infineon.SERIES_ID_XMC4700, Infineon.TYPEID_XMC4700F100K2048, "XMC4700F100K2048");
		type(Infineon.VENDOR_ID, Infineon.SERIES_ID_XMC4400, Infineon.TYPEID_XMC4400F100K512, "XMC4400F100K512");
		type(Infineon.VENDOR_ID, Infineon.SERIES_ID_XMC4500, Infineon.TYPEID_XMC4500F100K1024, "XMC4500F100K1024");
		type(Infineon.VENDOR_ID, Infineon.SERIES_ID_TC3XX, Infineon.TYPEID_TC387QP, "TC387QP");
		type(Infineon.VENDOR_ID, Infineon.SERIES_ID_TC3XX, Infineon.TYPEID_TC375TP, "TC375TP");
	}

	/** generic core (not a specific vendor device) */
	protected boolean isGeneric;

	/**
	 * fromProcessorId compares against this value. It is composed from the vendor, series and type
	 * ids for a vendor device, and it is the core identifier for a generic core.
	 */
	private int processorId;
	/**
	 * These stay 0 for a generic core, and getVendor, getSeries and getType treat vendorId 0 as a
	 * generic core.
	 */
	private short vendorId;
	private short seriesId;
	private short typeId;

	private short addrWidth; // bits
	private short dataWidth; // bits per address unit
	// alignments as power of two in address units, e.g. 2 = 4 address units
	private short align8;
	private short align16;
	private short align32;
	private short align64;
	private short alignPtr;
	private short sizeOfPtr; // address units

	/**
	 * These hold the flash layout. A generic core leaves them at 0 and leaves appFlashArea null.
	 */
	private int eraseSectors;
	private long addrFramePrgStart;
	private int totFlashSectors;
	private long addrTableStructPtr;
	private boolean isLittleEndian;
	/**
	 * This is null for a generic core. obj2xml then writes no child element, and xml2obj leaves
	 * the field untouched when no child element follows the start tag.
	 */
	private FlashArea appFlashArea;
	private boolean flashEraseState;
	private int alignFlashWrite; // bits
	private short addrWidthFlash; // bits
	private short dataWidthFlash; // bits per flash address unit

	/**
	 * No constructor sets this value; only setMaxFrequency or xml2obj does, so it is 0.0 until
	 * then.
	 */
	private double maxFrequency; // Hz

	/**
	 * default ctor for serialization
	 */
	protected ProcessorInfo()
	{
	}

	/**
	 * Generic core: no flash data, processor id = core identifier.
	 */
	protected ProcessorInfo(int coreIdentifier, short addrWidth, short dataWidth, short align8, short align16,
			short align32, short align64, short alignPtr, short sizeOfPtr, boolean isLittleEndian)
	{
		// The vendor, series and type ids stay 0, which makes the name getters use the generic
		// table, and the flash widths copy the RAM widths.
		this.isGeneric = true;
		this.processorId = coreIdentifier;
		setMemoryLayout(addrWidth, dataWidth, align8, align16, align32, align64, alignPtr, sizeOfPtr);
		this.isLittleEndian = isLittleEndian;
		// This gives a write alignment of one address unit, because dataWidth is bits per address
		// unit and alignFlashWrite is counted in bits.
		this.alignFlashWrite = dataWidth;
		this.addrWidthFlash = addrWidth;
		this.dataWidthFlash = dataWidth;
	}

	/**
	 * Vendor device; flash writes are aligned to the data width, flash has the RAM's address and data
	 * width.
	 */
	protected ProcessorInfo(short vendorId, short seriesId, short typeId, short addrWidth, short dataWidth,
			short align8, short align16, short align32, short align64, short alignPtr, short sizeOfPtr,
			int eraseSectors, long addrFramePrgStart, int totFlashSectors, long addrTableStructPtr,
			boolean isLittleEndian, FlashArea appFlashArea, boolean flashEraseState)
	{
		// This starts a delegation chain. This form adds alignFlashWrite = dataWidth, the next
		// form adds flash widths equal to the RAM widths, and only the last form assigns the
		// fields.
		this(vendorId, seriesId, typeId, addrWidth, dataWidth, align8, align16, align32, align64, alignPtr,
				sizeOfPtr, eraseSectors, addrFramePrgStart, totFlashSectors, addrTableStructPtr, isLittleEndian,
				appFlashArea, flashEraseState, dataWidth);
	}

	/**
	 * Vendor device with flash write alignment (bits); flash has the RAM's address and data width.
	 */
	protected ProcessorInfo(short vendorId, short seriesId, short typeId, short addrWidth, short dataWidth,
			short align8, short align16, short align32, short align64, short alignPtr, short sizeOfPtr,
			int eraseSectors, long addrFramePrgStart, int totFlashSectors, long addrTableStructPtr,
			boolean isLittleEndian, FlashArea appFlashArea, boolean flashEraseState, int alignFlashWrite)
	{
		this(vendorId, seriesId, typeId, addrWidth, dataWidth, align8, align16, align32, align64, alignPtr,
				sizeOfPtr, eraseSectors, addrFramePrgStart, totFlashSectors, addrTableStructPtr, isLittleEndian,
				appFlashArea, flashEraseState, alignFlashWrite, addrWidth, dataWidth);
	}

	/**
	 * Vendor device with flash write alignment and the flash's own address and data width (bits).
	 */
	protected ProcessorInfo(short vendorId, short seriesId, short typeId, short addrWidth, short dataWidth,
			short align8, short align16, short align32, short align64, short alignPtr, short sizeOfPtr,
			int eraseSectors, long addrFramePrgStart, int totFlashSectors, long addrTableStructPtr,
			boolean isLittleEndian, FlashArea appFlashArea, boolean flashEraseState, int alignFlashWrite,
			short addrWidthFlash, short dataWidthFlash)
	{
		this.isGeneric = false;
		this.vendorId = vendorId;
		this.seriesId = seriesId;
		this.typeId = typeId;
		// The vendor id goes in bits 12 and up, the series id in bits 4 to 11 and the type id in
		// bits 0 to 3, so ids stay distinct only while typeId < 16 and seriesId < 256. For
		// example, vendor 2, series 3 and type 1 give 0x2000 | 0x30 | 0x1 = 0x2031.
		this.processorId = (vendorId << 12) | (seriesId << 4) | typeId;
		setMemoryLayout(addrWidth, dataWidth, align8, align16, align32, align64, alignPtr, sizeOfPtr);
		this.eraseSectors = eraseSectors;
		this.addrFramePrgStart = addrFramePrgStart;
		this.totFlashSectors = totFlashSectors;
		this.addrTableStructPtr = addrTableStructPtr;
		this.isLittleEndian = isLittleEndian;
		this.appFlashArea = appFlashArea;
		this.flashEraseState = flashEraseState;
		this.alignFlashWrite = alignFlashWrite;
		this.addrWidthFlash = addrWidthFlash;
		this.dataWidthFlash = dataWidthFlash;
	}

	/**
	 * Both constructor paths and xml2obj call this, so the eight layout values are assigned in one
	 * place.
	 */
	private void setMemoryLayout(short addrWidth, short dataWidth, short align8, short align16, short align32,
			short align64, short alignPtr, short sizeOfPtr)
	{
		this.addrWidth = addrWidth;
		this.dataWidth = dataWidth;
		this.align8 = align8;
		this.align16 = align16;
		this.align32 = align32;
		this.align64 = align64;
		this.alignPtr = alignPtr;
		this.sizeOfPtr = sizeOfPtr;
	}

	private static void generic(int coreIdentifier, String vendor, String series)
	{
		// getGenericNames callers index this array with 0, 1 and 2, so the order must be vendor,
		// series, type.
		GENERIC_NAMES.put(coreIdentifier, new String[] { vendor, series, "Generic_" + series });
	}

	private static void series(int vendorId, int seriesId, String name)
	{
		// The series key shifts the vendor id by 8, unlike the 12 and 4 of the processor id; for
		// example, vendor 2 and series 3 give 0x203. getSeries must build the same key.
		SERIES_NAMES.put((vendorId << 8) | seriesId, name);
	}

	private static void type(int vendorId, int seriesId, int typeId, String name)
	{
		TYPE_NAMES.put((vendorId << 12) | (seriesId << 4) | typeId, name);
	}

	/**
	 * Processor data for the id a target reports.
	 * 
	 * @param processorId processor id from the target's device info
	 * @return a new object for that processor
	 * @throws InvalidDeviceException if no processor has this id
	 */
	public static ProcessorInfo fromProcessorId(int processorId) throws InvalidDeviceException
	{
		// This is a linear search over the objects CreateDspInfo.createAll returns. The first
		// object with a matching id is returned, so a duplicate id later in that list is never
		// reached.
		for (ProcessorInfo info : CreateDspInfo.createAll())
		{
			if (info.processorId == processorId)
			{
				return info;
			}
		}

		// %04X pads to at least four upper-case hex digits, so id 5 prints as 0x0005.
		throw new InvalidDeviceException(String.format("Unknown processor ID 0x%04X", processorId));
	}

	/**
	 * Convert a MAP file into an XML file next to it.
	 * 
	 * @param mapFile path of the MAP file
	 * @throws Exception on read, format or write error
	 */
	public abstract void convertMap2Xml(String mapFile) throws Exception;

	/**
	 * Read the symbols of a MAP file as written by this processor's linker.
	 * 
	 * @param mapFile path of the MAP file
	 * @return the symbol table
	 * @throws IOException on read or format error
	 */
	public abstract MapFileData getMapFileContent(String mapFile) throws IOException;

	public int getProcessorId()
	{
		return processorId;
	}

	public short getSeriesId()
	{
		return seriesId;
	}

	/**
	 * @return vendor name, e.g. "Microchip"
	 */
	public String getVendor()
	{
		// vendorId 0 marks a generic core, whose vendor comes from GENERIC_NAMES. Any other id
		// indexes VENDOR_NAMES directly, so an id past its end throws
		// ArrayIndexOutOfBoundsException.
		return (vendorId == 0) ? getGenericNames()[0] : VENDOR_NAMES[vendorId];
	}

	/**
	 * @return series name, e.g. "TMS320F28xx"
	 */
	public String getSeries()
	{
		// Returns null for an unregistered series key rather than throwing, unlike getType.
		return (vendorId == 0) ? getGenericNames()[1] : SERIES_NAMES.get((vendorId << 8) | seriesId);
	}

	/**
	 * @return type name, e.g. "TMS320F28335"
	 * @throws IllegalStateException for an unknown processor id
	 */
	public String getType()
	{
		// For a generic core the type is the "Generic_" name; for a vendor device it is looked up
		// by the full processor id.
		String type = (vendorId == 0) ? getGenericNames()[2] : TYPE_NAMES.get(processorId);

		// A null here comes from an unregistered vendor id or from a generic core id that is
		// missing from GENERIC_NAMES. saveXML relies on this exception, because it builds the file
		// name from the type.
		if (type == null)
		{
			throw new IllegalStateException(String.format("Unknown processor type (ID 0x%04X)", processorId));
		}

		return type;
	}

	private String[] getGenericNames()
	{
		// The lookup is keyed by processorId, which for a generic core is the core identifier.
		String[] names = GENERIC_NAMES.get(processorId);

		// An unknown core gets an array of three nulls, so the callers' fixed indexes 0 to 2 never
		// go out of range.
		return (names != null) ? names : new String[3];
	}

	/**
	 * @return bits per address unit (8, 16, 32 or 64)
	 */
	public short getDataWidth()
	{
		return dataWidth;
	}

	/**
	 * @return bits per flash address unit
	 */
	public int getFlashDataWidth()
	{
		return dataWidthFlash;
	}

	public boolean isLittleEndian()
	{
		return isLittleEndian;
	}

	/**
	 * @return pointer size in address units
	 */
	public short getSizeOfPtr()
	{
		return sizeOfPtr;
	}

	public FlashArea getAppFlashArea()
	{
		return appFlashArea;
	}

	/**
	 * @return start address of the application in flash
	 */
	public long getAddrFramePrgStart()
	{
		return addrFramePrgStart;
	}

	public int getEraseSectors()
	{
		return eraseSectors;
	}

	public int getTotFlashSectors()
	{
		return totFlashSectors;
	}

	/**
	 * @return true if erased flash reads as all ones
	 */
	public boolean isFlashEraseState()
	{
		return flashEraseState;
	}

	/**
	 * @return flash write alignment in bits
	 */
	public int getAlignFlashWrite()
	{
		return alignFlashWrite;
	}

	public long getAddrTableStructPtr()
	{
		return addrTableStructPtr;
	}

	public void setMaxFrequency(double maxFrequency)
	{
		this.maxFrequency = maxFrequency;
	}

	/**
	 * Number of address units a value of the given width takes, e.g. 2 for 32 bits on a 16-bit
	 * target.
	 */
	public short getDataWidthSize(short bitWidth)
	{
		// This is a ceiling division because a value takes whole address units. For example, 32
		// bits on a 16-bit target give (32 + 15) / 16 = 2, and 8 bits give (8 + 15) / 16 = 1. A
		// dataWidth of 0 throws ArithmeticException.
		return (short) ((bitWidth + dataWidth - 1) / dataWidth);
	}

	/**
	 * First address at or above addr that is aligned for the data type.
	 */
	public long checkNextAddress(long addr, ControllerDataType type)
	{
		short align;

		// Any bit width other than 8, 16 and 32 uses the 64-bit alignment.
		switch (type.getBitWidth())
		{
		case 8:
			align = align8;
			break;
		case 16:
			align = align16;
			break;
		case 32:
			align = align32;
			break;
		default:
			align = align64;
			break;
		}

		// align is an exponent, so the mask has its low align bits set; for example, align 2 gives
		// a mask of 3. Align 0 gives a mask of 0 and leaves addr unchanged.
		long mask = (1L << align) - 1;

		// Adding the mask and then clearing those bits rounds up to the next multiple. With mask
		// 3, address 5 becomes 8 and address 8 stays 8.
		return (addr + mask) & ~mask;
	}

	/**
	 * Address following count values of the data type starting at addr.
	 */
	public long getNextBaseAddress(long addr, ControllerDataType type, int count)
	{
		// No padding is added here; alignment is applied only by checkNextAddress. The long cast
		// keeps count times size from overflowing int. For example, 3 values of 32 bits on a
		// 16-bit target advance addr by 6.
		return addr + (long) count * getDataWidthSize(type.getBitWidth());
	}

	/**
	 * Save as XML into the processor directory of the system directory, file name = type name.
	 * 
	 * @throws IOException if the system directory is unknown or on write error
	 * @throws Exception on XML error
	 */
	public void saveXML() throws Exception
	{
		File systemDirectory = Utils.getSystemDirectory();

		if (systemDirectory == null)
		{
			throw new IOException("System directory not found (set " + Utils.ENV_VAR_NAME + ")");
		}

		File directory = new File(systemDirectory, XML_DIRECTORY);

		// The directory test runs first because mkdirs returns false when nothing is created, and
		// that would otherwise report an existing directory as an error.
		if (!directory.isDirectory() && !directory.mkdirs())
		{
			throw new IOException("Cannot create directory " + directory);
		}

		// getType throws IllegalStateException for an unregistered id, and this happens before the
		// file is opened.
		saveXML(new File(directory, getType() + ".xml"));
	}

	void saveXML(File file) throws Exception
	{
		// The stream is opened before the try block, so the finally block closes it even when
		// creating the XML writer or writing with it fails.
		OutputStream stream = new BufferedOutputStream(new FileOutputStream(file));

		try
		{
			XMLStreamWriter xmlWriter = XMLOutputFactory.newInstance().createXMLStreamWriter(stream, "utf-8");
			// The encoding named in the declaration must match the one passed to
			// createXMLStreamWriter.
			xmlWriter.writeStartDocument("utf-8", "1.0");
			obj2xml(xmlWriter);
			xmlWriter.writeEndDocument();
			// Closing an XMLStreamWriter does not close the underlying output stream, so the
			// finally block still closes it.
			xmlWriter.close();
		} finally
		{
			stream.close();
		}
	}

	/**
	 * Load a processor XML file as written by {@link #saveXML()}.
	 * 
	 * @param file XML file
	 * @return the processor data
	 * @throws Exception on read or format error
	 */
	public static ProcessorInfo loadXML(File file) throws Exception
	{
		InputStream stream = new BufferedInputStream(new FileInputStream(file));

		try
		{
			XMLInputFactory inputFactory = XMLInputFactory.newInstance();
			// DTD support and external entities are turned off, so a DOCTYPE in the file is not
			// processed and no outside resource is loaded.
			inputFactory.setProperty(XMLInputFactory.SUPPORT_DTD, false);
			inputFactory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false);
			XMLStreamReader xmlReader = inputFactory.createXMLStreamReader(stream, "utf-8");

			// Skips the document start and any comments or processing instructions before the root
			// element. That root element must be the ProcessorInfo element that xml2obj expects.
			while (xmlReader.getEventType() != XMLStreamReader.START_ELEMENT)
			{
				xmlReader.next();
			}

			// the subclass is named by the object attribute
			ProcessorInfo info = Class
					.forName(ProcessorInfo.class.getPackage().getName() + "." + xmlReader.getAttributeValue(null, XML_TYPE))
					.asSubclass(ProcessorInfo.class).getDeclaredConstructor().newInstance();
			// The reader stands on the root start element here, as xml2obj requires. The class was
			// chosen from the root's object attribute, which must name a subclass in this package
			// that has a no-argument constructor.
			info.xml2obj(xmlReader);
			// Closing an XMLStreamReader does not close the file stream; the finally block does
			// that.
			xmlReader.close();

			return info;
		} finally
		{
			stream.close();
		}
	}

	/**
	 * write the object content as XML into an XML stream
	 */
	public void obj2xml(XMLStreamWriter xmlWriter) throws Exception
	{
		xmlWriter.writeStartElement(XML_NAME);
		// loadXML prefixes this simple name with this package's name, so a subclass outside the
		// package could not be loaded back.
		xmlWriter.writeAttribute(XML_TYPE, getClass().getSimpleName());
		// Every value is stored as a decimal attribute string. xml2obj reads the attributes by
		// name, so their order does not matter, and the processor id is read back as stored rather
		// than rebuilt from its parts.
		xmlWriter.writeAttribute(XML_PROCESSORID, Integer.toString(processorId));
		xmlWriter.writeAttribute(XML_VENDORID, Short.toString(vendorId));
		xmlWriter.writeAttribute(XML_SERIESID, Short.toString(seriesId));
		xmlWriter.writeAttribute(XML_TYPEID, Short.toString(typeId));
		xmlWriter.writeAttribute(XML_ADDRWIDTH, Short.toString(addrWidth));
		xmlWriter.writeAttribute(XML_DATAWIDTH, Short.toString(dataWidth));
		xmlWriter.writeAttribute(XML_ALIGN8, Short.toString(align8));
		xmlWriter.writeAttribute(XML_ALIGN16, Short.toString(align16));
		xmlWriter.writeAttribute(XML_ALIGN32, Short.toString(align32));
		xmlWriter.writeAttribute(XML_ALIGN64, Short.toString(align64));
		xmlWriter.writeAttribute(XML_ALIGNPTR, Short.toString(alignPtr));
		xmlWriter.writeAttribute(XML_SIZEOFPTR, Short.toString(sizeOfPtr));
		xmlWriter.writeAttribute(XML_ERASESECTORS, Integer.toString(eraseSectors));
		xmlWriter.writeAttribute(XML_ADDRFRAMEPRGSTART, Long.toString(addrFramePrgStart));
		xmlWriter.writeAttribute(XML_TOTFLASHSECTORS, Integer.toString(totFlashSectors));
		xmlWriter.writeAttribute(XML_ADDRTABLESTRUCTPTR, Long.toString(addrTableStructPtr));
		xmlWriter.writeAttribute(XML_LITTLEENDIAN, Boolean.toString(isLittleEndian));
		xmlWriter.writeAttribute(XML_FLASHERASESTATE, Boolean.toString(flashEraseState));
		xmlWriter.writeAttribute(XML_ALIGNFLASHWRITE, Integer.toString(alignFlashWrite));
		xmlWriter.writeAttribute(XML_ADDRWIDTHFLASH, Short.toString(addrWidthFlash));
		xmlWriter.writeAttribute(XML_DATAWIDTHFLASH, Short.toString(dataWidthFlash));
		// Double.parseDouble reads Double.toString output back exactly, so the frequency
		// round-trips without loss.
		xmlWriter.writeAttribute(XML_MAXFREQUENCY, Double.toString(maxFrequency));

		// generic cores have no flash area
		if (appFlashArea != null)
		{
			// The flash area is written as a child element, and xml2obj reads it back only if it
			// directly follows the start tag.
			appFlashArea.obj2xml(xmlWriter);
		}

		xmlWriter.writeEndElement();
	}

	/**
	 * fill data into this instance from an XML stream
	 */
	public void xml2obj(XMLStreamReader xmlReader) throws Exception
	{
		// The reader must stand on the ProcessorInfo start element; anything else fails before any
		// field is changed.
		if (!(xmlReader.isStartElement() && xmlReader.getLocalName().equals(XML_NAME)))
		{
			throw new Exception("No " + XML_NAME + " XML");
		}

		// A missing attribute gives null. Integer, Short and Long parsing then throw
		// NumberFormatException, and Double.parseDouble throws NullPointerException, which leaves
		// the object partly filled.
		processorId = Integer.parseInt(xmlReader.getAttributeValue(null, XML_PROCESSORID));
		vendorId = Short.parseShort(xmlReader.getAttributeValue(null, XML_VENDORID));
		seriesId = Short.parseShort(xmlReader.getAttributeValue(null, XML_SERIESID));
		typeId = Short.parseShort(xmlReader.getAttributeValue(null, XML_TYPEID));
		setMemoryLayout(Short.parseShort(xmlReader.getAttributeValue(null, XML_ADDRWIDTH)),
				Short.parseShort(xmlReader.getAttributeValue(null, XML_DATAWIDTH)),
				Short.parseShort(xmlReader.getAttributeValue(null, XML_ALIGN8)),
				Short.parseShort(xmlReader.getAttributeValue(null, XML_ALIGN16)),
				Short.parseShort(xmlReader.getAttributeValue(null, XML_ALIGN32)),
				Short.parseShort(xmlReader.getAttributeValue(null, XML_ALIGN64)),
				Short.parseShort(xmlReader.getAttributeValue(null, XML_ALIGNPTR)),
				Short.parseShort(xmlReader.getAttributeValue(null, XML_SIZEOFPTR)));
		eraseSectors = Integer.parseInt(xmlReader.getAttributeValue(null, XML_ERASESECTORS));
		addrFramePrgStart = Long.parseLong(xmlReader.getAttributeValue(null, XML_ADDRFRAMEPRGSTART));
		totFlashSectors = Integer.parseInt(xmlReader.getAttributeValue(null, XML_TOTFLASHSECTORS));
		addrTableStructPtr = Long.parseLong(xmlReader.getAttributeValue(null, XML_ADDRTABLESTRUCTPTR));
		// Boolean.parseBoolean never throws: anything other than "true" in any letter case,
		// including a missing attribute, gives false.
		isLittleEndian = Boolean.parseBoolean(xmlReader.getAttributeValue(null, XML_LITTLEENDIAN));
		flashEraseState = Boolean.parseBoolean(xmlReader.getAttributeValue(null, XML_FLASHERASESTATE));
		alignFlashWrite = Integer.parseInt(xmlReader.getAttributeValue(null, XML_ALIGNFLASHWRITE));
		addrWidthFlash = Short.parseShort(xmlReader.getAttributeValue(null, XML_ADDRWIDTHFLASH));
		dataWidthFlash = Short.parseShort(xmlReader.getAttributeValue(null, XML_DATAWIDTHFLASH));
		maxFrequency = Double.parseDouble(xmlReader.getAttributeValue(null, XML_MAXFREQUENCY));

		// Moves past the start tag. obj2xml writes no whitespace, so the next event is either the
		// flash area's start element or the ProcessorInfo end element.
		xmlReader.next();

		if (xmlReader.isStartElement())
		{
			// A new FlashArea is created here, so any flash area held before is replaced rather
			// than merged.
			appFlashArea = new FlashArea();
			appFlashArea.xml2obj(xmlReader);
		}

		// Without a flash area the reader stood on the ProcessorInfo end element, and this step
		// moves past it.
		xmlReader.next(); // jump out from processor info
	}
}
