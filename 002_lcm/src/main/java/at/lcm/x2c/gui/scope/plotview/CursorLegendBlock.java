package at.lcm.x2c.gui.scope.plotview;

import java.awt.BasicStroke;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.RenderingHints;
import java.awt.Stroke;
import java.awt.geom.Rectangle2D;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.jfree.chart.block.AbstractBlock;
import org.jfree.chart.block.Block;
import org.jfree.chart.block.RectangleConstraint;
import org.jfree.chart.ui.Size2D;

/**
 * Renders a framed table of cursor values inside the legend: a label
 * column followed by right-aligned value columns.
 */
class CursorLegendBlock extends AbstractBlock implements Block {

	private static final long serialVersionUID = 1L;

	private static final double COLUMN_GAP = 10.0;
	private static final double PADDING = 5.0;
	private static final double ROW_GAP = 1.0;
	private static final float FRAME_WIDTH = 1.0F;

	private final Font font;
	private final Paint textPaint;
	private final Paint framePaint;

	private List<String> header = Collections.emptyList();
	private List<Row> rows = Collections.emptyList();

	private String cellTemplate = "";

	/**
	 * Creates an empty cursor block.
	 *
	 * @param font text font
	 * @param textPaint text color
	 * @param framePaint frame color
	 */
	CursorLegendBlock(final Font font, final Paint textPaint,
			final Paint framePaint) {
		this.font = font;
		this.textPaint = textPaint;
		this.framePaint = framePaint;
	}

	/**
	 * Replaces the header and data rows.
	 *
	 * @param header header cells, the first one above the label column
	 * @param rows data rows
	 * @param cellTemplate representative cell text used to size columns
	 */
	void setContent(final List<String> header, final List<Row> rows,
			final String cellTemplate) {
		this.header = header == null
				? Collections.<String>emptyList() : new ArrayList<String>(header);
		this.rows = rows == null
				? Collections.<Row>emptyList() : new ArrayList<Row>(rows);
		this.cellTemplate = cellTemplate == null ? "" : cellTemplate;
	}

	/**
	 * Tells whether there is any content.
	 *
	 * @return {@code true} when no header and no rows are present
	 */
	boolean isEmpty() {
		return this.header.isEmpty() && this.rows.isEmpty();
	}

	private double[] columnWidths(final FontMetrics fm) {
		// The column count is the larger of the header size and the longest row plus one for the
		// label column.
		int columns = this.header.size();
		for (final Row row : this.rows) {
			columns = Math.max(columns, row.cells.size() + 1);
		}

		final double[] widths = new double[columns];
		// Every value column is at least as wide as the template text, so columns keep their width
		// as values change; the label column is excluded.
		final double templateWidth = this.cellTemplate.length() == 0
				? 0.0 : fm.stringWidth(this.cellTemplate);
		for (int col = 1; col < columns; col++) {
			widths[col] = templateWidth;
		}
		for (int col = 0; col < this.header.size(); col++) {
			// The first header cell widens the label column; later ones widen value columns.
			widths[col] = Math.max(widths[col], fm.stringWidth(this.header.get(col)));
		}
		for (final Row row : this.rows) {
			widths[0] = Math.max(widths[0], fm.stringWidth(row.label));
			for (int col = 0; col < row.cells.size(); col++) {
				widths[col + 1] = Math.max(widths[col + 1],
						fm.stringWidth(row.cells.get(col)));
			}
		}
		return widths;
	}

	private static double rowHeight(final FontMetrics fm) {
		return fm.getHeight() + ROW_GAP;
	}

	@Override
	public Size2D arrange(final Graphics2D g2) {
		return arrange(g2, RectangleConstraint.NONE);
	}

	@Override
	public Size2D arrange(final Graphics2D g2,
			final RectangleConstraint constraint) {
		final FontMetrics fm = g2.getFontMetrics(this.font);
		final double[] widths = columnWidths(fm);
		// Width is two paddings, the column widths and one gap between each pair; e.g. widths 30,
		// 40, 40 give 10 + 110 + 20 = 140.
		double width = PADDING * 2.0;
		for (int col = 0; col < widths.length; col++) {
			if (col > 0) {
				width += COLUMN_GAP;
			}
			width += widths[col];
		}

		// The header takes a row only when present; each row is the font height plus ROW_GAP.
		final int lines = (this.header.isEmpty() ? 0 : 1) + this.rows.size();
		final double height = PADDING * 2.0 + lines * rowHeight(fm);

		final Size2D size = new Size2D(width, height);
		// The block stores its own size so later drawing can use the arranged width and height.
		setWidth(size.getWidth());
		setHeight(size.getHeight());
		return size;
	}

	@Override
	public void draw(final Graphics2D g2, final Rectangle2D area) {
		draw(g2, area, null);
	}

	@Override
	public Object draw(final Graphics2D g2, final Rectangle2D area,
			final Object params) {
		// An empty block draws nothing, not even its frame.
		if (isEmpty()) {
			return null;
		}

		// Graphics state is saved and restored in finally so the chart's later painting is not
		// affected by this block.
		final Paint savedPaint = g2.getPaint();
		final Font savedFont = g2.getFont();
		final Stroke savedStroke = g2.getStroke();
		final Object savedHint = g2.getRenderingHint(
				RenderingHints.KEY_ANTIALIASING);

		try {
			g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
					RenderingHints.VALUE_ANTIALIAS_ON);
			g2.setFont(this.font);
			final FontMetrics fm = g2.getFontMetrics(this.font);
			final double[] widths = columnWidths(fm);
			final double rowHeight = rowHeight(fm);

			g2.setStroke(new BasicStroke(FRAME_WIDTH));
			g2.setPaint(this.framePaint);
			// The frame is shrunk by the stroke width so its right and bottom edges fall inside
			// the area.
			g2.draw(new Rectangle2D.Double(area.getX(), area.getY(),
					area.getWidth() - FRAME_WIDTH, area.getHeight() - FRAME_WIDTH));

			final double left = area.getX() + PADDING;
			// Text is placed by baseline, so the first row starts one ascent below the top
			// padding.
			double baseline = area.getY() + PADDING + fm.getAscent();

			if (!this.header.isEmpty()) {
				g2.setPaint(this.textPaint);
				for (int col = 0; col < this.header.size(); col++) {
					drawCell(g2, this.header.get(col), col, widths, left,
							baseline, fm);
				}
				baseline += rowHeight;
			}

			for (final Row row : this.rows) {
				// Only the row label uses the row's paint; value cells use the shared text paint.
				g2.setPaint(row.labelPaint);
				drawCell(g2, row.label, 0, widths, left, baseline, fm);

				g2.setPaint(this.textPaint);
				for (int col = 0; col < row.cells.size(); col++) {
					final int column = col + 1;
					drawCell(g2, row.cells.get(col), column, widths, left,
							baseline, fm);
				}
				baseline += rowHeight;
			}
		} finally {
			g2.setPaint(savedPaint);
			g2.setFont(savedFont);
			g2.setStroke(savedStroke);
			// A null saved hint is not restored; the antialiasing hint set here then stays on the
			// graphics.
			if (savedHint != null) {
				g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, savedHint);
			}
		}

		return null;
	}

	private static void drawCell(final Graphics2D g2, final String text,
			final int column, final double[] widths, final double left,
			final double baseline, final FontMetrics fm) {
		double x = left;
		for (int col = 0; col < column; col++) {
			// The cell's left edge is the sum of preceding column widths and gaps.
			x += widths[col] + COLUMN_GAP;
		}
		if (column > 0) {
			// Value columns are right-aligned by shifting by the unused width; the label column
			// stays left-aligned.
			x += widths[column] - fm.stringWidth(text);
		}
		g2.drawString(text, (float) x, (float) baseline);
	}

	/**
	 * One cursor-value row with a colored label and cell text.
	 */
	static final class Row implements Serializable {

		private static final long serialVersionUID = 1L;

		private final String label;
		private final Paint labelPaint;
		private final List<String> cells;
		/**
		 * Italic flags and tooltips may be shorter than the cells; missing entries mean not italic
		 * and no tooltip.
		 */
		private final List<Boolean> italics;
		private final List<String> toolTips;

		/**
		 * Creates a body row.
		 *
		 * @param label row label, for example a channel identifier
		 * @param labelPaint channel color
		 * @param cells value cells
		 */
		Row(final String label, final Paint labelPaint,
				final List<String> cells) {
			this(label, labelPaint, cells, null, null);
		}

		/**
		 * Creates a body row with per-cell decorations.
		 *
		 * @param label row label
		 * @param labelPaint channel color
		 * @param cells value cells
		 * @param italics per-cell italic flags, may be shorter than cells
		 * @param toolTips per-cell tooltips, may be shorter than cells
		 */
		Row(final String label, final Paint labelPaint,
				final List<String> cells, final List<Boolean> italics,
				final List<String> toolTips) {
			this.label = label == null ? "" : label;
			this.labelPaint = labelPaint;
			this.cells = cells == null
					? Collections.<String>emptyList()
					: new ArrayList<String>(cells);
			this.italics = italics == null
					? Collections.<Boolean>emptyList()
					: new ArrayList<Boolean>(italics);
			this.toolTips = toolTips == null
					? Collections.<String>emptyList()
					: new ArrayList<String>(toolTips);
		}

		/**
		 * Tells whether a cell is flagged as italic.
		 *
		 * @param cell cell index, the first value column starting at zero
		 * @return {@code true} when the cell is italic
		 */
		boolean isItalic(final int cell) {
			return cell >= 0 && cell < this.italics.size()
					&& Boolean.TRUE.equals(this.italics.get(cell));
		}

		/**
		 * Returns a cell's tooltip.
		 *
		 * @param cell cell index, the first value column starting at zero
		 * @return tooltip, or {@code null} when none
		 */
		String getToolTip(final int cell) {
			return cell >= 0 && cell < this.toolTips.size()
					? this.toolTips.get(cell) : null;
		}

		String getLabel() {
			return this.label;
		}

		Paint getLabelPaint() {
			return this.labelPaint;
		}

		List<String> getCells() {
			// Read-only view so callers cannot change the row's cells.
			return Collections.unmodifiableList(this.cells);
		}
	}
}
