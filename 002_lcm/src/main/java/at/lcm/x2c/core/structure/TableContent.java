package at.lcm.x2c.core.structure;

import at.lcm.bu21.general.dtypes.TNumeric;
import at.lcm.x2c.utils.ControllerDataType;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

/**
 * Content of the generated tables that hold the array parameters of all blocks. There is one
 * table per data type; the values of each added parameter are appended in row order, so a
 * block's pointer to index {@link #getNextIndex(ControllerDataType)} (taken before
 * {@link #addContent(ImplementationParameter)}) points to its own first value.
 */
public abstract class TableContent {

	/** C initializer values per data type, kept in the order of the data type enumeration */
	private final Map<ControllerDataType, List<String>> content = new EnumMap<>(ControllerDataType.class);

	/**
	 * Appends all values of the parameter to the table of its data type.
	 * 
	 * @param param array parameter
	 * @throws Exception
	 */
	public void addContent(ImplementationParameter param) throws Exception {
		ControllerDataType type = param.getDataType();
		TNumeric data = param.getData();
		// A table is created on the first parameter of a type, even if that parameter has no
		// values. After that, hasContent is true and getTypes lists the type.
		List<String> values = content.get(type);
		if (values == null) {
			values = new ArrayList<>();
			content.put(type, values);
		}
		// Values are appended row by row: [1 2; 3 4] is appended as 1, 2, 3, 4.
		for (int row = 0; row < data.getNumRows(); row++) {
			for (int col = 0; col < data.getNumColumns(); col++) {
				values.add(getValueString(type, data.getReal(row, col)));
			}
		}
	}

	/**
	 * @param type data type
	 * @return index of the next value that is added to the table of the given data type
	 */
	public int getNextIndex(ControllerDataType type) {
		// Values are only ever appended, so the next index equals the current size. After a
		// 3-element parameter, the next one starts at index 3.
		return getSize(type);
	}

	/**
	 * @param type data type
	 * @return C variable name of the table of the given data type
	 */
	public abstract String getVariableName(ControllerDataType type);

	/**
	 * @return data types that have a table, in the order of the data type enumeration
	 */
	public ControllerDataType[] getTypes() {
		// EnumMap keys iterate in enumeration order, so the output order does not depend on the
		// order in which parameters were added.
		return content.keySet().toArray(new ControllerDataType[content.size()]);
	}

	/**
	 * @param type data type
	 * @return number of values in the table of the given data type
	 */
	public int getSize(ControllerDataType type) {
		List<String> values = content.get(type);
		return (values == null) ? 0 : values.size();
	}

	/**
	 * @return true if any table holds values
	 */
	public boolean hasContent() {
		// This is true once any type has a table, even an empty one.
		return !content.isEmpty();
	}

	/**
	 * @param type data type
	 * @param separator separator between the values
	 * @return the values of the table of the given data type as C initializers
	 */
	public String getContentString(ControllerDataType type, String separator) {
		List<String> values = content.get(type);
		return (values == null) ? "" : String.join(separator, values);
	}

	/**
	 * Writes the table files to the working directory.
	 */
	public abstract void writeContent() throws IOException;

	/**
	 * Writes the table files to the given directory.
	 * 
	 * @param dir output directory
	 */
	public abstract void writeContent(File dir) throws IOException;

	/**
	 * Formats a value as C initializer of the given type. The values of integer types are
	 * implementation values (e.g. Q15 numbers) and are written as integers.
	 */
	private static String getValueString(ControllerDataType type, double value) {
		switch (type) {
		case BOOL:
			// Any nonzero value, including NaN, becomes true.
			return (value != 0) ? "true" : "false";
		case FLOAT32:
			// The f suffix keeps the constant in single precision after rounding to float.
			return Float.toString((float) value) + "f";
		case FLOAT64:
			return Double.toString(value);
		default:
			// Math.round rounds half up (0.5 gives 1, -0.5 gives 0), maps NaN to 0 and clamps
			// values outside the long range.
			return Long.toString(Math.round(value));
		}
	}
}
