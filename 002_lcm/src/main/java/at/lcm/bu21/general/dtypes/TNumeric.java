package at.lcm.bu21.general.dtypes;

import java.math.BigDecimal;
import java.math.MathContext;
import java.util.ArrayList;
import java.util.List;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.XMLStreamWriter;

import org.apache.commons.math3.linear.Array2DRowRealMatrix;
import org.apache.commons.math3.linear.RealMatrix;

/**
 * Numeric data object: a real matrix (a scalar is a 1x1 matrix, a vector a 1xn matrix).
 * 
 * Text form (see {@link #toFullString()} and {@link #TNumeric(String)}): a scalar is written
 * as the plain number, e.g. <code>0.5</code>; a matrix in brackets, elements of a row separated
 * by blanks or commas, rows by semicolons, e.g. <code>[1 2;3 4]</code>.
 * XML form: <code>&lt;Numeric&gt;[1 2;3 4]&lt;/Numeric&gt;</code>.
 * 
 */
public class TNumeric extends TData {

	private static final long serialVersionUID = 1L;

	private static final String XML_NAME = "Numeric";

	/** significant digits of the short text form */
	private static final MathContext SHORT_FORMAT = new MathContext(5);

	/** values [row][column] */
	private double[][] values;

	/**
	 * Creates the scalar 0.
	 * @throws TDataException
	 */
	public TNumeric() throws TDataException {
		this(0d);
	}

	/**
	 * Creates a scalar.
	 * @param value
	 * @throws TDataException
	 */
	public TNumeric(double value) throws TDataException {
		values = new double[][] { { value } };
	}

	/**
	 * Creates a scalar from an integer value.
	 * @param value
	 * @throws TDataException
	 */
	public TNumeric(long value) throws TDataException {
		this((double) value);
	}

	/**
	 * Creates a row vector.
	 * @param values
	 * @throws TDataException
	 */
	public TNumeric(double[] values) throws TDataException {
		// The row is copied, so later changes to the caller's array don't reach this object. An
		// empty array gives a 1x0 matrix.
		this.values = new double[][] { values.clone() };
	}

	/**
	 * Creates a row vector.
	 * @param values elements; null is not allowed
	 * @throws TDataException if an element is null
	 */
	public TNumeric(Double[] values) throws TDataException {
		this.values = new double[1][values.length];
		for (int i = 0; i < values.length; i++) {
			if (values[i] == null) {
				throw new TDataException("Element " + i + " is not defined");
			}
			// Unboxing; the null check above keeps it from throwing NullPointerException.
			this.values[0][i] = values[i];
		}
	}

	/**
	 * Creates a matrix.
	 * @param values values [row][column]; all rows must have the same length
	 * @throws TDataException if the rows differ in length
	 */
	public TNumeric(double[][] values) throws TDataException {
		this.values = new double[values.length][];
		for (int i = 0; i < values.length; i++) {
			// Every row is compared with row 0. An empty outer array gives a 0x0 matrix without
			// reaching this check.
			if (values[i].length != values[0].length) {
				throw new TDataException("Rows of different length");
			}
			this.values[i] = values[i].clone();
		}
	}

	/**
	 * Creates the data object from its text form, e.g. <code>0.5</code>,
	 * <code>[1 2 3]</code> or <code>[1 2;3 4]</code>.
	 * @param text
	 * @throws TDataException if the text is no valid number or matrix
	 */
	public TNumeric(String text) throws TDataException {
		values = parse(text);
	}

	/**
	 * Parses the text form of a numeric value.
	 */
	private static double[][] parse(String text) throws TDataException {
		if (text == null) {
			throw new TDataException("No numeric value given");
		}
		String str = text.trim();
		// outer brackets, also nested ones like [[6]]
		while (str.startsWith("[") && str.endsWith("]")) {
			str = str.substring(1, str.length() - 1).trim();
		}
		if (str.contains("[") || str.contains("]")) {
			throw new TDataException("Invalid numeric value '" + text + "': unbalanced brackets");
		}
		if (str.isEmpty()) {
			// "[]" or "[ ]" is the empty 0x0 matrix; blank text without brackets is no value.
			if (text.trim().startsWith("[")) {
				return new double[0][0];
			}
			throw new TDataException("No numeric value given");
		}
		List<double[]> rows = new ArrayList<double[]>();
		// The limit -1 keeps trailing empty parts, so "1;2;" gives an empty last row and is
		// rejected instead of dropped.
		for (String row : str.split(";", -1)) {
			String rowStr = row.trim();
			if (rowStr.isEmpty()) {
				throw new TDataException("Invalid numeric value '" + text + "': empty row");
			}
			// A comma with optional blanks around it, or a run of blanks, separates elements: "1,
			// 2  3" gives 1, 2 and 3. "1,,2" yields an empty element, which is not a number.
			String[] elements = rowStr.split("\\s*,\\s*|\\s+");
			double[] rowValues = new double[elements.length];
			for (int i = 0; i < elements.length; i++) {
				try {
					rowValues[i] = parseNumber(elements[i]);
				} catch (NumberFormatException ex) {
					throw new TDataException("Invalid numeric value '" + text + "': '" + elements[i]
							+ "' is not a number", ex);
				}
			}
			if (!rows.isEmpty() && rows.get(0).length != rowValues.length) {
				throw new TDataException("Invalid numeric value '" + text + "': rows of different length");
			}
			rows.add(rowValues);
		}
		return rows.toArray(new double[rows.size()][]);
	}

	/**
	 * Parses one number; besides the Java forms 'inf' and 'nan' are accepted.
	 */
	private static double parseNumber(String str) {
		// Case does not matter for these words: "INF", "Inf" and "NaN" are all accepted.
		String lower = str.toLowerCase();
		if (lower.equals("inf") || lower.equals("+inf")) {
			return Double.POSITIVE_INFINITY;
		} else if (lower.equals("-inf")) {
			return Double.NEGATIVE_INFINITY;
		} else if (lower.equals("nan")) {
			return Double.NaN;
		}
		// Double.parseDouble also takes hexadecimal floats and a trailing d/f; only plain decimals
		// are numbers here.
		if (!str.matches("[+-]?(Infinity|NaN|(\\d+\\.?\\d*|\\.\\d+)([eE][+-]?\\d+)?)")) {
			throw new NumberFormatException(str);
		}
		return Double.parseDouble(str);
	}

	/**
	 * @return number of rows
	 */
	public int getNumRows() {
		return values.length;
	}

	/**
	 * @return number of columns
	 */
	public int getNumColumns() {
		return values.length == 0 ? 0 : values[0].length;
	}

	/**
	 * @param row
	 * @param column
	 * @return real value at (row, column)
	 */
	public double getReal(int row, int column) {
		// Indices outside the matrix throw ArrayIndexOutOfBoundsException.
		return values[row][column];
	}

	/**
	 * Sets the real value at (row, column), which must lie inside the matrix.
	 * @param row
	 * @param column
	 * @param value
	 */
	public void setReal(int row, int column, double value) {
		values[row][column] = value;
	}

	/**
	 * @return copy of the values as matrix
	 */
	public RealMatrix getRealMatrix() {
		return new Array2DRowRealMatrix(values, true);
	}

	/**
	 * @return true, only real values are held
	 */
	public boolean isReal() {
		return true;
	}

	/**
	 * @return true for a 1x1 matrix
	 */
	public boolean isScalar() {
		return getNumRows() == 1 && getNumColumns() == 1;
	}

	/**
	 * @return the lossless text form, which {@link #TNumeric(String)} reads back
	 */
	public String toFullString() {
		return format(false);
	}

	/**
	 * @return short text form (values rounded to 5 significant digits)
	 */
	@Override
	public String toString() {
		return format(true);
	}

	private String format(boolean isShort) {
		// A scalar is written without brackets, e.g. 0.5 as "0.5", which parse reads back as 1x1.
		if (isScalar()) {
			return format(values[0][0], isShort);
		}
		StringBuilder builder = new StringBuilder("[");
		for (int i = 0; i < values.length; i++) {
			if (i > 0) {
				builder.append(';');
			}
			for (int j = 0; j < values[i].length; j++) {
				if (j > 0) {
					builder.append(' ');
				}
				builder.append(format(values[i][j], isShort));
			}
		}
		return builder.append(']').toString();
	}

	private static String format(double value, boolean isShort) {
		if (Double.isNaN(value) || Double.isInfinite(value)) {
			// "NaN", "Infinity" and "-Infinity" are accepted again by parseNumber.
			return Double.toString(value);
		} else if (value == Math.rint(value) && Math.abs(value) < 1e15) {
			return Long.toString((long) value);
		} else if (isShort) {
			// The exact binary value is rounded, e.g. 3.14159265 gives "3.1416".
			return new BigDecimal(value).round(SHORT_FORMAT).stripTrailingZeros().toString();
		} else {
			// Double.toString gives digits that parse back to the same double.
			return Double.toString(value);
		}
	}

	@Override
	public TNumeric deepClone() {
		TNumeric clone;
		try {
			clone = new TNumeric(values);
		} catch (TDataException ex) {
			// values always form a matrix
			throw new IllegalStateException(ex);
		}
		return clone;
	}

	@Override
	public void data2xml(XMLStreamWriter writer) throws XMLStreamException {
		writer.writeStartElement(XML_NAME);
		// The full form, not the rounded toString, so no digits are lost in the file.
		writer.writeCharacters(toFullString());
		writer.writeEndElement();
	}

	@Override
	public void xml2data(XMLStreamReader reader) throws Exception {
		// Assigned only after parsing succeeds; on a TDataException the old values are kept.
		values = parse(readElementText(reader, XML_NAME));
	}
}
