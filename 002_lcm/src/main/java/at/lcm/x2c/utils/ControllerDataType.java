package at.lcm.x2c.utils;

/**
 * Data types of the target controller. The name is the C type name used in the generated code
 * (e.g. <code>int16</code>), the IEC name the IEC 61131-3 type name. BOOL is an unsigned
 * integer type of 1 bit, stored in one byte.
 * 
 */
public enum ControllerDataType {
	/**
	 * Arguments are: C name, bit width, integer, signed, IEC name.
	 */
	BOOL("bool", 1, true, false, "BOOL"),
	INT8("int8", 8, true, true, "SINT"),
	INT16("int16", 16, true, true, "INT"),
	INT32("int32", 32, true, true, "DINT"),
	INT64("int64", 64, true, true, "LINT"),
	UINT8("uint8", 8, true, false, "USINT"),
	UINT16("uint16", 16, true, false, "UINT"),
	UINT32("uint32", 32, true, false, "UDINT"),
	UINT64("uint64", 64, true, false, "ULINT"),
	/**
	 * Floating point types are flagged signed but not integer; getDataFromBytes handles them
	 * before it looks at the signed flag.
	 */
	FLOAT32("float32", 32, false, true, "REAL"),
	FLOAT64("float64", 64, false, true, "LREAL");

	/** C type name */
	private final String name;
	/** width in bits */
	private final short bitWidth;
	/** integer type */
	private final boolean isInteger;
	/** signed type */
	private final boolean isSigned;
	/** IEC 61131-3 type name */
	private final String iecName;

	private ControllerDataType(String name, int bitWidth, boolean isInteger, boolean isSigned, String iecName) {
		this.name = name;
		// Widths are at most 64, so they fit a short.
		this.bitWidth = (short) bitWidth;
		this.isInteger = isInteger;
		this.isSigned = isSigned;
		this.iecName = iecName;
	}

	/**
	 * @return C type name, e.g. <code>int16</code>
	 */
	public String getName() {
		return name;
	}

	/**
	 * @return width in bits
	 */
	public short getBitWidth() {
		return bitWidth;
	}

	/**
	 * @return size in bytes (BOOL takes one byte)
	 */
	public short getByteSize() {
		// Rounds up to whole bytes: 1 bit gives 1, 16 gives 2, 64 gives 8.
		return (short) ((bitWidth + 7) / 8);
	}

	/**
	 * @return true for the integer types and BOOL, false for the floating point types
	 */
	public boolean isInteger() {
		return isInteger;
	}

	/**
	 * @return true for the signed types
	 */
	public boolean isSigned() {
		return isSigned;
	}

	/**
	 * @return IEC 61131-3 type name, e.g. <code>INT</code>
	 */
	public String getIECName() {
		return iecName;
	}

	/**
	 * Returns the data type of the given C type name.
	 * 
	 * @param name C type name, e.g. <code>int16</code>
	 * @return data type
	 * @throws IllegalArgumentException if no data type has this name
	 */
	public static ControllerDataType fromName(String name) {
		for (ControllerDataType type : values()) {
			// Matches the C name only, case-sensitively; an IEC name or null ends in
			// IllegalArgumentException.
			if (type.name.equals(name)) {
				return type;
			}
		}
		throw new IllegalArgumentException("Unknown data type '" + name + "'");
	}
}
