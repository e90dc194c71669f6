/*
 * Holds controller parameters as name and value lists for each kind: integer, double, and
 * matrix-valued as TNumeric. The getters hand them out as plain Java arrays. The lists are final
 * and package-visible, so code in this package fills them, and each getter builds a new array or
 * list on every call. A name and a value belong together only by sharing an index, so the name
 * list and value list of a kind must be filled in the same order.
 */
package at.lcm.x2c.parameterEditor;

import at.lcm.bu21.general.dtypes.TNumeric;

import java.util.ArrayList;

/**
 * Class to get the data from X2C/Xcos contoller.
 *
 */
public class X2cXcosControllerParameter {
	final ArrayList<String> integerParameter_names = new ArrayList<String> ();
	final ArrayList<Integer> integerParameter_values = new ArrayList<Integer> ();

	final ArrayList<String> doubleParameter_names = new ArrayList<String> ();
	final ArrayList<Double> doubleParameter_values = new ArrayList<Double> ();

	final ArrayList<String> doubleArrayParameter_names = new ArrayList<String> ();
	final ArrayList<TNumeric> doubleArrayParameter_values = new ArrayList<TNumeric> ();

	public X2cXcosControllerParameter() {
	}

	public String[] getIntegerParameter_names() {
		return integerParameter_names.toArray(new String[0]);
	}

	public int[] getIntegerParameter_values() {
		int[] ret = new int[integerParameter_values.size()];
		for (int i = 0; i < integerParameter_values.size(); i++) {
			// Each element is unboxed here, so a null element in the list would throw a
			// NullPointerException.
			ret[i] = integerParameter_values.get(i);
		}
		return ret;
	}

	/**
	 * get the parameter names
	 * @return each element is the name of one array parameter
	 */
	public String[] getDoubleArrayParameter_names() {
		return doubleArrayParameter_names.toArray(new String[0]);
	}

	/**
	 *
	 * @return each element handles one parameter, the first index is the column, the second the index is the row
	 * inside the column
	 */
	public ArrayList<double[][]> getDoubleArrayParameter_values() {
		ArrayList<double[][]> ret = new ArrayList<double[][]>();
		for (TNumeric v: doubleArrayParameter_values) {
			// Copies only the real parts, column by column. For a TNumeric with 2 rows and 3
			// columns the result is double[3][2], where column[i][j] holds getReal(j, i).
			double column[][] = new double[v.getNumColumns()][];
			for (int i=0; i<v.getNumColumns(); i++) {
				double row[] = new double[v.getNumRows()];
				for (int j=0; j<v.getNumRows(); j++) {
					row[j] = v.getReal(j, i);
				}
				column[i] = row;
			}
			ret.add(column);
		}
		return ret;
	}

	public String[] getDoubleParameter_names() {
		return doubleParameter_names.toArray(new String[0]);
	}

	public double[] getDoubleParameter_values() {
		double[] ret = new double[doubleParameter_values.size()];
		for (int i = 0; i < doubleParameter_values.size(); i++) {
			ret[i] = doubleParameter_values.get(i);
		}
		return ret;
	}

	@Override
	public String toString() {
		// Prints only the integer and double lists, and labels the doubles as real parameters;
		// matrix parameters are left out.
		return "X2cXcosControllerParameter [integerParameter_names=" + integerParameter_names
				+ ", integerParameter_values=" + integerParameter_values + ", realParameter_names="
				+ doubleParameter_names + ", realParameter_values=" + doubleParameter_values + "]";
	}

}
