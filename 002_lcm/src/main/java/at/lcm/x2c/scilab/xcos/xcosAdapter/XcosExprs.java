package at.lcm.x2c.scilab.xcos.xcosAdapter;

import at.lcm.x2c.core.StaticParamIdExpr;
import at.lcm.x2c.core.X2cBlock;
import at.lcm.x2c.core.X2cBlockParameterSimple;
import at.lcm.x2c.core.structure.ControlBlock;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.scilab.modules.types.ScilabString;
import org.scilab.modules.types.ScilabType;

/**
 * Codec between an X2C block and the Xcos <code>graphics.exprs</code> string matrix of its Xcos
 * block. The Scilab side only stores the exprs and hands them back, so the layout is ours: a
 * matrix of {@link #COLUMNS} columns, one row per entry, the first column telling the row kind:
 * <pre>
 * ["X2C",            version,  component,  label,      modelId]
 * ["Implementation", impl,     "",         "",         ""     ]
 * ["CoT",            "0"|"1",  "",         "",         ""     ]
 * ["StaticParamId",  value,    expression, "",         ""     ]   (only if set)
 * ["Param",          name,     value,      expression, format ]   (one per mask parameter)
 * </pre>
 * Exprs of other blocks (no "X2C" header row) are accepted and give {@link #isFromX2cBlock()} false.
 * Scilab shows the matrix transposed (one entry per column); both orientations are read.
 */
public class XcosExprs {

	private static final Logger logger = LogManager.getLogger(XcosExprs.class);

	/** Tag of the header row; its presence marks the exprs of an X2C block. */
	public static final String TAG_HEADER = "X2C";
	public static final String TAG_IMPLEMENTATION = "Implementation";
	public static final String TAG_COT = "CoT";
	public static final String TAG_PARAM = "Param";
	/** Version of the exprs layout written by this class. */
	public static final String VERSION = "1";
	/** Number of columns of the exprs matrix. */
	public static final int COLUMNS = 5;

	private boolean fromX2cBlock = false;
	private String componentName = "";
	private String blockLabel = "";
	private String modelIdentification = "";
	private String implementation = "";
	private boolean cot = false;
	private StaticParamIdExpr staticParamId = null;
	/** Parameters by name, in the order of the exprs. */
	private final Map<String, X2cBlockParameterSimple> parameters = new LinkedHashMap<>();

	/**
	 * Reads the exprs of an Xcos block as Scilab passes them (graphics.exprs).
	 * @param exprs string matrix; rows of other blocks are accepted and ignored
	 * @throws Exception if the exprs carry the X2C header but a row is malformed
	 */
	public XcosExprs(String[][] exprs) throws Exception {
		logger.entry(Arrays.deepToString(exprs));
		parse(exprs);
		logger.exit();
	}

	/**
	 * Reads the exprs of an Xcos block as the Xcos model holds them. Anything but a string matrix
	 * (e.g. the double exprs of a super block) is not from an X2C block.
	 * @param exprs decoded EXPRS property of the block
	 * @throws Exception if the exprs carry the X2C header but a row is malformed
	 */
	public XcosExprs(ScilabType exprs) throws Exception {
		logger.entry(exprs);
		if (exprs instanceof ScilabString) {
			parse(fromCoder(((ScilabString) exprs).getData()));
		}
		logger.exit();
	}

	/**
	 * Builds the exprs of an X2C block: label, component, model identification, implementation,
	 * CoT, static parameter id and the block parameters of all mask parameters.
	 * @param block X2C block
	 * @throws Exception if the block data cannot be read
	 */
	public XcosExprs(X2cBlock block) throws Exception {
		logger.entry(block);
		fromX2cBlock = true;
		componentName = nonNull(block.getComponentName());
		blockLabel = nonNull(block.getLabel());
		modelIdentification = nonNull(block.getModelIdentification());
		implementation = nonNull(block.getUsedImplementationName());
		// CoT is only kept for control blocks.
		cot = (block.getBlock() instanceof ControlBlock) && block.isCoT();
		staticParamId = block.getStaticParamId();
		for (String name : block.getMask().getMaskParameterNames()) {
			parameters.put(name, block.getBlockParameter(name));
		}
		logger.exit();
	}

	private static String[][] transpose(String[][] m) {
		// The size comes from the first row; e.g. a 3x5 matrix gives a 5x3 one.
		String[][] t = new String[m.length == 0 ? 0 : m[0].length][m.length];
		for (int i = 0; i < m.length; i++) {
			for (int j = 0; j < m[i].length; j++) {
				t[j][i] = m[i][j];
			}
		}
		return t;
	}

	/**
	 * The decoder of the Xcos model (ScilabTypeCoder.vec2var, Scilab 6.1) fills the string matrix
	 * row by row from Scilab's column-major data, and its encoder reads it back the same way: these
	 * two convert between that layout and the matrix as Scilab shows it.
	 */
	private static String[][] fromCoder(String[][] d) {
		int h = d.length;
		int w = (h == 0) ? 0 : d[0].length;
		String[][] m = new String[h][w];
		for (int k = 0; k < h * w; k++) {
			// k walks Scilab's column-major order: entry k is row k % h, column k / h of the shown
			// matrix and lies at row k / w, column k % w in the coder's array. E.g. with h = 5, w
			// = 2 and k = 6, m[1][1] = d[3][0].
			m[k % h][k / h] = d[k / w][k % w];
		}
		return m;
	}

	private static String[][] toCoder(String[][] m) {
		int h = m.length;
		int w = (h == 0) ? 0 : m[0].length;
		String[][] d = new String[h][w];
		for (int k = 0; k < h * w; k++) {
			// The inverse of fromCoder: toCoder(fromCoder(d)) gives d back.
			d[k / w][k % w] = m[k % h][k / h];
		}
		return d;
	}

	private void parse(String[][] exprs) throws Exception {
		// Scilab holds the matrix one entry per column (as the Java-Scilab bridge hands over
		// String[][] results), Java one entry per row: accept both
		if (exprs != null && exprs.length >= COLUMNS && exprs[0] != null && exprs[0].length >= 2
				&& TAG_HEADER.equals(exprs[0][0]) && TAG_IMPLEMENTATION.equals(exprs[0][1])) {
			exprs = transpose(exprs);
		}
		// Exprs without a header or with fewer than five columns leave every field at its default
		// and throw nothing.
		if (exprs == null || exprs.length == 0 || exprs[0] == null || exprs[0].length < COLUMNS
				|| !TAG_HEADER.equals(exprs[0][0])) {
			logger.debug("exprs not from an X2C block: {}", Arrays.deepToString(exprs));
			return;
		}
		// Every row is checked before any field is set.
		for (String[] row : exprs) {
			if (row == null || row.length < COLUMNS) {
				throw logger.throwing(new Exception("Invalid X2C exprs row: " + Arrays.toString(row)));
			}
		}
		fromX2cBlock = true;
		componentName = nonNull(exprs[0][2]);
		blockLabel = nonNull(exprs[0][3]);
		modelIdentification = nonNull(exprs[0][4]);
		// Row 0 is the header; the other rows may come in any order, and a repeated tag overwrites
		// the earlier one.
		for (int i = 1; i < exprs.length; i++) {
			String[] row = exprs[i];
			String tag = row[0];
			if (TAG_IMPLEMENTATION.equals(tag)) {
				implementation = nonNull(row[1]);
			} else if (TAG_COT.equals(tag)) {
				cot = "1".equals(row[1]);
			} else if (StaticParamIdExpr.TAG.equals(tag)) {
				// An empty value gives 0; a non-numeric one makes Integer.parseInt throw.
				int value = row[1].isEmpty() ? 0 : Integer.parseInt(row[1].trim());
				// An empty expression gives a value-only id.
				String expr = row[2].isEmpty() ? null : row[2];
				staticParamId = (expr == null) ? new StaticParamIdExpr(value) : new StaticParamIdExpr(value, expr);
			} else if (TAG_PARAM.equals(tag)) {
				// A repeated name replaces the value but keeps the first row's position in the map
				// order.
				parameters.put(row[1], new X2cBlockParameterSimple(row[1], row[2], row[3], row[4]));
			} else {
				// Unknown tags are logged and skipped, not treated as an error.
				logger.warn("unknown X2C exprs row ignored: {}", Arrays.toString(row));
			}
		}
	}

	private static String nonNull(String s) {
		return (s == null) ? "" : s;
	}

	private static String[] row(String tag, String a, String b, String c, String d) {
		// Nulls become "", so every row has five non-null strings.
		return new String[] { tag, nonNull(a), nonNull(b), nonNull(c), nonNull(d) };
	}

	/**
	 * @return the exprs string matrix for Xcos
	 */
	public String[][] getExprs() {
		List<String[]> rows = new ArrayList<>();
		// Fixed row order: header, Implementation, CoT, the optional StaticParamId row, then the
		// parameters in map order.
		rows.add(row(TAG_HEADER, VERSION, componentName, blockLabel, modelIdentification));
		rows.add(row(TAG_IMPLEMENTATION, implementation, "", "", ""));
		rows.add(row(TAG_COT, cot ? "1" : "0", "", "", ""));
		if (staticParamId != null) {
			List<String> f = staticParamId.getFields();
			rows.add(row(StaticParamIdExpr.TAG, f.get(0), f.get(1), "", ""));
		}
		for (X2cBlockParameterSimple p : parameters.values()) {
			List<String> f = p.getFields();
			rows.add(row(TAG_PARAM, f.get(0), f.get(1), f.get(2), f.get(3)));
		}
		return rows.toArray(new String[0][]);
	}

	/**
	 * @return the exprs as Scilab string matrix (for the EXPRS property of the Xcos block), one
	 *         entry per column as Scilab holds the result of {@link #getExprs()}
	 */
	public ScilabString getScilabExprs() {
		// Rows per entry are transposed to one entry per column, as Scilab holds them, and then
		// put into the coder's layout for var2vec.
		return new ScilabString(toCoder(transpose(getExprs())));
	}

	public boolean isFromX2cBlock() {
		return fromX2cBlock;
	}

	public String getBlockLabel() {
		return blockLabel;
	}

	public void setBlockLabel(String blockLabel) {
		this.blockLabel = nonNull(blockLabel);
	}

	public String getComponentName() {
		return componentName;
	}

	public String getModelIdentification() {
		return modelIdentification;
	}

	public void setModelIdentification(String modelIdentification) {
		this.modelIdentification = nonNull(modelIdentification);
	}

	public String getImplementation() {
		return implementation;
	}

	public boolean isCoT() {
		return cot;
	}

	/**
	 * @param name mask parameter name
	 * @return the parameter of the exprs, or null if the exprs hold none of that name
	 */
	public X2cBlockParameterSimple getParameter(String name) {
		return parameters.get(name);
	}

	public boolean isStaticParamId() {
		return staticParamId != null;
	}

	public StaticParamIdExpr getStaticParamId() {
		return staticParamId;
	}

	/**
	 * Brings the exprs in line with the library block: a missing or unknown implementation is
	 * replaced by the block's default, mask parameters missing from the exprs are added with the
	 * block's values, parameters the mask no longer has are dropped.
	 * @param block X2C block freshly made from the library
	 * @return one message per change, empty if nothing changed
	 * @throws Exception if the block data cannot be read
	 */
	public List<String> migrateParameters(X2cBlock block) throws Exception {
		logger.entry(block);
		List<String> messages = new ArrayList<>();

		List<String> implNames = Arrays.asList(block.getExistingImplementationNames());
		// An implementation that is not available is replaced by the one the fresh block uses.
		if (!implNames.contains(implementation)) {
			String impl = block.getUsedImplementationName();
			messages.add("Implementation '" + implementation + "' not available, replaced by '" + impl + "'");
			implementation = impl;
		}

		List<String> maskNames = Arrays.asList(block.getMask().getMaskParameterNames());
		// This iterates over a copy because removing from the map while iterating its key set
		// would throw a ConcurrentModificationException.
		for (String name : new ArrayList<>(parameters.keySet())) {
			if (!maskNames.contains(name)) {
				X2cBlockParameterSimple p = parameters.remove(name);
				messages.add("Parameter '" + name + "' removed (value '" + p.getValue() + "', expression '"
						+ p.getExpression() + "')");
			}
		}
		for (String name : maskNames) {
			// Added parameters go to the end of the map order, after the ones read from the exprs.
			if (!parameters.containsKey(name)) {
				X2cBlockParameterSimple p = block.getBlockParameter(name);
				parameters.put(name, p);
				messages.add("Parameter '" + name + "' added with default value '" + p.getValue() + "'");
			}
		}
		return logger.exit(messages);
	}

	/**
	 * @param messages migration messages of a model (each starting with its block name)
	 * @return warning text lines for the user; empty if there are no messages
	 */
	public static String[] getMigrationWarning(List<String> messages) {
		return warning("The model was migrated to the current block library:", messages);
	}

	/**
	 * @param messages migration messages of one block
	 * @return warning text lines for the user; empty if there are no messages
	 */
	public static String[] getBlockMigrationWarning(List<String> messages) {
		return warning("The block was migrated to the current block library:", messages);
	}

	private static String[] warning(String title, List<String> messages) {
		// Null or no messages give no lines, so callers can test for length 0.
		if (messages == null || messages.isEmpty()) {
			return new String[0];
		}
		List<String> lines = new ArrayList<>();
		lines.add(title);
		for (String m : messages) {
			lines.add("  " + m);
		}
		lines.add("Save the diagram to keep the migrated values.");
		return lines.toArray(new String[0]);
	}

	/**
	 * @param block block the messages belong to
	 * @param label label of the block in the diagram
	 * @param messages migration messages of the block
	 * @return the messages, each prefixed with the block label and type
	 */
	public static List<String> addBlockName(X2cBlock block, String label, List<String> messages) {
		List<String> ret = new ArrayList<>();
		for (String m : messages) {
			ret.add(label + " (" + block.getBlockLibType() + "): " + m);
		}
		return ret;
	}

	@Override
	public String toString() {
		return "XcosExprs " + Arrays.deepToString(getExprs());
	}
}
