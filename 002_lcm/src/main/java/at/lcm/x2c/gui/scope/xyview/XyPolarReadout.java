package at.lcm.x2c.gui.scope.xyview;

import at.lcm.x2c.gui.scope.common.CursorLegendBlock;
import at.lcm.x2c.gui.scope.common.ValueFormat;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Cursor-readout model for the derived polar quantities (A1/A2/Δ of the
 * angle, R1/R2/Δ of the radius and the Cartesian centre C). The rows are built
 * as {@link CursorLegendBlock} rows.
 *
 * <p>The readout is gated on {@link #isApplicable(XyTraceData)}: angle and
 * radius only make sense when the X and Y axes carry the same unit.
 *
 * <p>The radius and centre values are formatted in the common unit via
 * {@link ValueFormat#formatWithUnit}; angles are formatted by
 * {@link XyCursorReadout#formatAngle}.
 */
final class XyPolarReadout {

	/** The angle block's header cells; {@code ""} labels the row column. */
	static final List<String> ANGLE_HEADER =
			Collections.unmodifiableList(Arrays.asList("", "A1", "A2", "\u0394"));
	/** The radius block's header cells. */
	static final List<String> RADIUS_HEADER =
			Collections.unmodifiableList(Arrays.asList("", "R1", "R2", "\u0394"));
	/** The Cartesian-centre block's header cells. */
	static final List<String> CENTRE_HEADER =
			Collections.unmodifiableList(Arrays.asList("", "X", "Y"));

	/** The angle block's group title. */
	static final String ANGLE_TITLE = "Angle";
	/** The radius block's group title. */
	static final String RADIUS_TITLE = "Radius";
	/** The Cartesian-centre block's group title. */
	static final String CENTRE_TITLE = "Centre";

	/** The single row label of the angle block (φ). */
	private static final String ANGLE_ROW = "\u03C6";
	/** The single row label of the radius block (r). */
	private static final String RADIUS_ROW = "r";
	/** The single row label of the Cartesian-centre block (C). */
	private static final String CENTRE_ROW = "C";

	private XyPolarReadout() {
	}

	/**
	 * Whether the derived polar readout should be shown for {@code drawn}: true
	 * iff every trace's X and Y unit are equal (a missing unit counts as
	 * {@code ""}). A view without traces counts as applicable.
	 */
	static boolean isApplicable(XyTraceData drawn) {
		// Only equality of each trace's own X and Y unit is checked here; traces may still differ
		// from one another, which commonUnit reports as "".
		for (XyTraceData.Trace trace : drawn.getTraces()) {
			// Null and "" are treated alike, so a trace with no X unit and a Y unit of "" still
			// passes.
			if (!unit(trace.xUnit).equals(unit(trace.yUnit))) {
				return false;
			}
		}
		return true;
	}

	/**
	 * The X unit shared by all traces, or {@code ""} when the traces disagree
	 * or there are none.
	 */
	static String commonUnit(XyTraceData drawn) {
		// Null marks "no trace seen yet", so the first trace's unit is taken as is, even when that
		// unit is "".
		String common = null;
		for (XyTraceData.Trace trace : drawn.getTraces()) {
			String unit = unit(trace.xUnit);
			if (common == null) {
				common = unit;
			} else if (!common.equals(unit)) {
				// One disagreeing trace decides the result; the remaining traces are not
				// inspected.
				return "";
			}
		}
		return common == null ? "" : common;
	}

	/**
	 * The angle block's single data row: {@code φ} with each cursor's angle and
	 * their wrapped delta.
	 */
	static List<CursorLegendBlock.Row> angleRows(double degreesA, double degreesB) {
		// The delta is B minus A, wrapped by wrapDegrees, so with the cursors on opposite sides of
		// the wrap point it shows the short way round instead of a raw difference.
		double deltaDegrees = XyCursorReadout.wrapDegrees(degreesB - degreesA);
		return Collections.<CursorLegendBlock.Row>singletonList(
				new CursorLegendBlock.Row(ANGLE_ROW, null, Arrays.asList(
						XyCursorReadout.formatAngle(degreesA),
						XyCursorReadout.formatAngle(degreesB),
						XyCursorReadout.formatAngle(deltaDegrees))));
	}

	/**
	 * The radius block's single data row: {@code r} with each cursor's radius
	 * and their difference, all three formatted with {@code radiusUnit}.
	 */
	static List<CursorLegendBlock.Row> radiusRows(double radiusA, double radiusB, String radiusUnit) {
		return Collections.<CursorLegendBlock.Row>singletonList(
				new CursorLegendBlock.Row(RADIUS_ROW, null, Arrays.asList(
						ValueFormat.formatWithUnit(radiusA, radiusUnit),
						ValueFormat.formatWithUnit(radiusB, radiusUnit),
						ValueFormat.formatWithUnit(radiusB - radiusA, radiusUnit))));
	}

	/**
	 * The Cartesian-centre block's single data row: {@code C} with the X and Y
	 * coordinates, both formatted with {@code iqUnit}.
	 */
	static List<CursorLegendBlock.Row> centreRows(double i, double q, String iqUnit) {
		return Collections.<CursorLegendBlock.Row>singletonList(
				new CursorLegendBlock.Row(CENTRE_ROW, null, Arrays.asList(
						ValueFormat.formatWithUnit(i, iqUnit),
						ValueFormat.formatWithUnit(q, iqUnit))));
	}

	/** The cell template for values in {@code unit}. */
	static String cellTemplate(String unit) {
		return CursorLegendBlock.cellTemplate(unit);
	}

	/**
	 * Maps a null unit to "" so the unit comparisons never call equals on null.
	 */
	private static String unit(String unit) {
		return unit == null ? "" : unit;
	}
}
