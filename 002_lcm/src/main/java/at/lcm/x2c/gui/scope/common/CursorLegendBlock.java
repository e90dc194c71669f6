package at.lcm.x2c.gui.scope.common;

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
 * "Magic" pseudo-series of the legend, drawn as table of the cursor positions.
 *
 * <p>Column widths are derived from the text template (eg. -000.00E-00 and unit), so that
 * updating the actual numbers does not cause the table to jitter.</p>
 */
public class CursorLegendBlock extends AbstractBlock implements Block {

    private static final long serialVersionUID = 1L;

    private static final double COLUMN_GAP = 10.0;

    private static final double PADDING = 5.0;

    private static final double ROW_GAP = 1.0;

    private static final float FRAME_WIDTH = 1.0f;

    /**
     * Font of the cursor table rows, independent from the labels.
     */
    private static final Font CURSOR_READOUT_FONT = new Font("SansSerif",
            Font.PLAIN, 11);

    /**
     * Template of a numeric cell, used for fixed column widths.
     */
    private static final String CURSOR_CELL_TEMPLATE = "-000.00E-00";

    /** @return the template of a cell, optionally with a unit suffix. */
    public static String cellTemplate(final String unit) {
        // Null or empty unit gives the bare template with no trailing space.
        if ((unit == null) || (unit.length() == 0)) {
            return CURSOR_CELL_TEMPLATE;
        }
        return CURSOR_CELL_TEMPLATE + ' ' + unit;
    }

    /** One row of the cursor table. */
    public static final class Row implements Serializable {

        private static final long serialVersionUID = 1L;

        private final String label;

        private final Paint labelPaint;

        private final List<String> cells;

        private final List<Boolean> italics;

        private final List<String> toolTips;

        public Row(final String label, final Paint labelPaint,
                final List<String> cells) {
            this(label, labelPaint, cells, null, null);
        }

        public Row(final String label, final Paint labelPaint,
                final List<String> cells, final List<Boolean> italics,
                final List<String> toolTips) {
            this.label = label == null ? "" : label;
            this.labelPaint = labelPaint;
            // Rows copy their lists, so the caller can reuse its list for the next update.
            this.cells = cells == null ? Collections.<String>emptyList()
                    : new ArrayList<String>(cells);
            this.italics = italics == null ? Collections.<Boolean>emptyList()
                    : new ArrayList<Boolean>(italics);
            this.toolTips = toolTips == null ? Collections.<String>emptyList()
                    : new ArrayList<String>(toolTips);
        }

        /** @return whether the given cell is flagged italic. */
        public boolean isItalic(final int cell) {
            // Out-of-range cells count as not italic.
            return (cell >= 0) && (cell < italics.size())
                    && Boolean.TRUE.equals(italics.get(cell));
        }

        /** @return the tooltip text of the given cell, or null. */
        public String getToolTip(final int cell) {
            return (cell >= 0) && (cell < toolTips.size()) ? toolTips.get(cell)
                    : null;
        }

        public String getLabel() {
            return label;
        }

        public Paint getLabelPaint() {
            return labelPaint;
        }

        public List<String> getCells() {
            return Collections.unmodifiableList(cells);
        }
    }

    private final Font font;

    /** null means the text color of the active plot theme. */
    private final Paint textPaint;

    /** null means the readout cursor color of the active plot theme. */
    private final Paint framePaint;

    private List<String> header = Collections.emptyList();

    private List<Row> rows = Collections.emptyList();

    private String cellTemplate = "";

    CursorLegendBlock(final Font font, final Paint textPaint,
            final Paint framePaint) {
        this.font = font;
        this.textPaint = textPaint;
        this.framePaint = framePaint;
    }

    /** @return the legend tile of the cursor table, styled by the active plot theme. */
    public static CursorLegendBlock createCursorTile() {
        // colors are resolved from the active plot theme while drawing
        return new CursorLegendBlock(CURSOR_READOUT_FONT, null, null);
    }

    Paint textPaint() {
        return textPaint != null ? textPaint : PlotTheme.current()
                .getTextColor();
    }

    Paint framePaint() {
        return framePaint != null ? framePaint : PlotTheme.current()
                .getReadoutCursorColor();
    }

    Paint labelPaintOf(final Row row) {
        return row.labelPaint != null ? row.labelPaint : textPaint();
    }

    /**
     * @param header
     *            column headers, or an empty list to omit the header row
     * @param rows
     *            the cursor rows
     * @param cellTemplate
     *            template entry to keep the column widths stable during updates
     */
    public void setContent(final List<String> header, final List<Row> rows,
            final String cellTemplate) {
        this.header = header == null ? Collections.<String>emptyList()
                : new ArrayList<String>(header);
        this.rows = rows == null ? Collections.<Row>emptyList()
                : new ArrayList<Row>(rows);
        this.cellTemplate = cellTemplate == null ? "" : cellTemplate;
    }

    /** @return whether the table has neither header nor rows, then nothing is drawn. */
    boolean isEmpty() {
        return header.isEmpty() && rows.isEmpty();
    }

    private double[] columnWidths(final FontMetrics fm) {
        // Column 0 holds the row labels, so a row with n cells spans n + 1 columns; the header may
        // be wider or narrower.
        int columns = header.size();
        for (final Row row : rows) {
            columns = Math.max(columns, row.cells.size() + 1);
        }
        final double[] widths = new double[columns];
        // cells are right aligned and as wide as the longest text (normally the template)
        final double templateWidth = cellTemplate.length() == 0 ? 0.0
                : fm.stringWidth(cellTemplate);
        // Column 0 is the label column and gets no template width.
        for (int column = 1; column < columns; column++) {
            widths[column] = templateWidth;
        }
        // A header entry at index 0 is the label column heading.
        for (int column = 0; column < header.size(); column++) {
            widths[column] = Math.max(widths[column],
                    fm.stringWidth(header.get(column)));
        }
        for (final Row row : rows) {
            widths[0] = Math.max(widths[0], fm.stringWidth(row.label));
            for (int cell = 0; cell < row.cells.size(); cell++) {
                widths[cell + 1] = Math.max(widths[cell + 1],
                        fm.stringWidth(row.cells.get(cell)));
            }
        }
        return widths;
    }

    private static double rowHeight(final FontMetrics fm) {
        return fm.getHeight() + ROW_GAP;
    }

    /**
     * @return the size of the table, sized to its content
     */
    public Size2D arrange(final Graphics2D g2) {
        return arrange(g2, RectangleConstraint.NONE);
    }

    public Size2D arrange(final Graphics2D g2,
            final RectangleConstraint constraint) {
        final FontMetrics fm = g2.getFontMetrics(font);
        final double[] widths = columnWidths(fm);
        // Width = padding both sides + column widths + a 10 px gap between adjacent columns, e.g.
        // two columns of 40 and 70 give 10 + 110 + 10 = 130.
        double width = 2 * PADDING;
        for (int column = 0; column < widths.length; column++) {
            if (column > 0) {
                width += COLUMN_GAP;
            }
            width += widths[column];
        }
        // The header takes one line only when not empty.
        final int lines = (header.isEmpty() ? 0 : 1) + rows.size();
        final double height = 2 * PADDING + lines * rowHeight(fm);
        final Size2D size = new Size2D(width, height);
        setWidth(size.getWidth());
        setHeight(size.getHeight());
        return size;
    }

    public void draw(final Graphics2D g2, final Rectangle2D area) {
        draw(g2, area, null);
    }

    public Object draw(final Graphics2D g2, final Rectangle2D area,
            final Object params) {
        // An empty table draws nothing, not even its frame.
        if (isEmpty()) {
            return null;
        }
        final Paint savedPaint = g2.getPaint();
        final Font savedFont = g2.getFont();
        final Stroke savedStroke = g2.getStroke();
        final Object savedHint = g2.getRenderingHint(
                RenderingHints.KEY_ANTIALIASING);
        try {
            g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
                    RenderingHints.VALUE_ANTIALIAS_ON);
            g2.setFont(font);
            final FontMetrics fm = g2.getFontMetrics(font);
            final double[] widths = columnWidths(fm);
            final double rowHeight = rowHeight(fm);
            // frame
            g2.setStroke(new BasicStroke(FRAME_WIDTH));
            g2.setPaint(framePaint());
            // One pixel less in width and height keeps the 1 px frame stroke inside the area.
            g2.draw(new Rectangle2D.Double(area.getX(), area.getY(),
                    area.getWidth() - 1, area.getHeight() - 1));
            // cells
            final double left = area.getX() + PADDING;
            // The first baseline lies one ascent below the top padding, so the text top meets the
            // padding.
            double baseline = area.getY() + PADDING + fm.getAscent();
            if (!header.isEmpty()) {
                g2.setPaint(textPaint());
                for (int column = 0; column < header.size(); column++) {
                    drawCell(g2, header.get(column), column, widths, left,
                            baseline, fm);
                }
                baseline += rowHeight;
            }
            for (final Row row : rows) {
                g2.setPaint(labelPaintOf(row));
                drawCell(g2, row.label, 0, widths, left, baseline, fm);
                g2.setPaint(textPaint());
                for (int cell = 0; cell < row.cells.size(); cell++) {
                    drawCell(g2, row.cells.get(cell), cell + 1, widths, left,
                            baseline, fm);
                }
                baseline += rowHeight;
            }
        } finally {
            // graphics configuration must be restored, to not disturb following rendering
            g2.setPaint(savedPaint);
            g2.setFont(savedFont);
            g2.setStroke(savedStroke);
            // A null hint is not written back, since the hint is then left as antialiased.
            if (savedHint != null) {
                g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
                        savedHint);
            }
        }
        return null;
    }

    private static void drawCell(final Graphics2D g2, final String text,
            final int column, final double[] widths, final double left,
            final double baseline, final FontMetrics fm) {
        double x = left;
        for (int i = 0; i < column; i++) {
            x += widths[i] + COLUMN_GAP;
        }
        // Label column is left aligned; value columns are right aligned, so digits of the same
        // width line up.
        if (column > 0) {
            // right aligned
            x += widths[column] - fm.stringWidth(text);
        }
        g2.drawString(text, (float) x, (float) baseline);
    }
}
