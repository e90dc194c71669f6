package at.lcm.x2c.dashboard;

import at.lcm.x2c.communication.protocol.Protocol;
import at.lcm.x2c.utils.ControllerDataType;

import java.io.BufferedReader;
import java.io.IOException;
import java.math.BigInteger;

/**
 * Shows a variable in target RAM. Its section is VARIABLE (the MAP file symbol), TYPE (a
 * ControllerDataType, e.g. INT16 or int16), then the numeric value settings up to a blank line.
 * The address is set from the MAP file; zero means the symbol was not found.
 */
public class VariableViewer extends Element implements Readable {
	static final String TAG_VARIABLE = "VARIABLE";
	private static final String TAG_TYPE = "TYPE";
	private String name;
	private ControllerDataType type;
	private BigInteger address = BigInteger.ZERO;

	public VariableViewer() {
	}

	void readConfigData(BufferedReader reader) throws Exception {
		// The first line must hold the VARIABLE key; any other key aborts reading the section.
		String curLine = reader.readLine();
		String curKey = ConfigReader.getConfigurationKey(curLine);
		if (!curKey.equals(TAG_VARIABLE))
			throw new IOException("VARIABLE element expected, " + curKey + " element found");
		name = ConfigReader.getConfigurationValue(curKey, curLine);

		curLine = reader.readLine();
		// A missing TYPE line becomes an empty key, so the IOException below reports it instead of
		// a NullPointerException.
		curKey = curLine == null ? "" : ConfigReader.getConfigurationKey(curLine);
		if (!curKey.equals(TAG_TYPE))
			throw new IOException("TYPE element expected, " + curKey + " element found");
		// Upper-cased so "int16" and "INT16" both match the enum constant. An unknown name throws
		// IllegalArgumentException from valueOf.
		type = ControllerDataType.valueOf(ConfigReader.getConfigurationValue(curKey, curLine).toUpperCase());

		// The numeric value settings follow TYPE directly and are read from the same reader up to
		// the blank line.
		value = new NumericValue();
		value.readConfigData(reader);
	}

	public String getName() {
		return name;
	}

	public ControllerDataType getType() {
		return type;
	}

	public void setAddress(BigInteger address) {
		this.address = address;
	}

	/**
	 * Reads the variable with the width of its type; signed types are sign extended, float types
	 * taken from their bits.
	 */
	@Override
	public String readData(Protocol protocol) throws Exception {
		// Zero is also the initial value when setAddress was never called.
		if (address == null || address.signum() == 0)
			throw new Exception("Variable " + name + " not in MAP file");
		long addr = address.longValue();
		String data;
		// 64-bit types take their own path because the long shift below only handles widths up to
		// 32 bits. UINT64 keeps the BigInteger text, so values above Long.MAX_VALUE print
		// unsigned.
		if (type == ControllerDataType.FLOAT64) {
			data = Double.toString(Double.longBitsToDouble(protocol.getRAMBlock64Bit(addr).longValue()));
		} else if (type == ControllerDataType.UINT64) {
			data = protocol.getRAMBlock64Bit(addr).toString();
		} else if (type == ControllerDataType.INT64) {
			data = Long.toString(protocol.getRAMBlock64Bit(addr).longValue());
		} else {
			long raw;
			switch (type.getByteSize()) {
			case 1:
				raw = protocol.getRAMBlock8Bit(addr);
				break;
			case 2:
				raw = protocol.getRAMBlock16Bit(addr);
				break;
			// Every type not 1 or 2 bytes wide reads 32 bits.
			default:
				raw = protocol.getRAMBlock32Bit(addr);
				break;
			}
			if (type == ControllerDataType.FLOAT32) {
				// The cast keeps the low 32 bits, which hold the float's bit pattern.
				data = Float.toString(Float.intBitsToFloat((int) raw));
			} else {
				// Moves the type's sign bit to bit 63 and shifts back arithmetically. Example:
				// INT16 gives shift 48, so raw 0xFFFE becomes -2. Unsigned types keep raw
				// unchanged.
				int shift = 64 - 8 * type.getByteSize();
				if (type.isSigned())
					raw = (raw << shift) >> shift;
				data = Long.toString(raw);
			}
		}
		// The element's value is updated before it is marked as synchronized.
		value.setTargetValue(data);
		isSync = true;
		return data;
	}
}
