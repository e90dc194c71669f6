package at.lcm.x2c.gui.scope.common;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Paint;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableColumn;
import javax.swing.table.TableModel;

import net.miginfocom.swing.MigLayout;

/**
 * Titled, tabular readout: a header row with optionally tinted column titles and one row per
 * quantity, whose label column can be tinted per row. Fonts and row height follow a font-size
 * factor. Value cells can be shown in italics and carry a tooltip, and the column widths of two
 * panes can be aligned with {@link #alignColumns}.
 */
public class ReadoutTablePane extends JPanel {

    private static final long serialVersionUID = 1L;

    /** Vertical padding around header text. */
    private static final int HEADER_PADDING = 2;

    /** Breathing room added to every column so neighbours don't touch. */
    private static final int COLUMN_PADDING = 12;

    private final Model model = new Model();
    private final JTable table;
    private final Font baseFont;
    private final Font baseHeaderFont;
    private final int baseRowHeight;

    private float fontScale = 1.0f;

    /** This table's own per-column widths, including {@link #COLUMN_PADDING}. */
    private int[] ownWidths = new int[0];

    /** Externally imposed per-column minimum widths ({@code null} when none). */
    private int[] minimumWidths;

    /** Sample cell string used to reserve column space that must survive a content change. */
    private String cellTemplate = "";

    /**
     * @param title the group title shown in the border around the table.
     */
    public ReadoutTablePane(String title) {
        super(new MigLayout("ins 0, gap 0, wrap 1"));
        setBorder(BorderFactory.createTitledBorder(title));

        // The model must exist before the table; the default renderer and header renderer read it
        // through getColumnColor and getRowColor.
        table = new JTable(model);
        table.setCellSelectionEnabled(true);
        // Auto-resize off so the preferred widths set by packColumns are kept as they are instead
        // of being stretched to the panel.
        table.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
        table.getTableHeader().setReorderingAllowed(false);
        table.setDefaultRenderer(Object.class, new CellRenderer());
        // Vertical dividers are drawn by the renderers' borders instead of the table grid.
        table.setShowVerticalLines(false);
        // Zero horizontal spacing; the one-pixel divider comes from the renderers' matte borders,
        // so cells would otherwise get a double gap.
        table.setIntercellSpacing(new Dimension(0, table.getIntercellSpacing().height));
        table.getTableHeader().setDefaultRenderer(new HeaderRenderer());

        // Base fonts and row height are captured once here, so repeated setFontScale calls scale
        // from these and never compound.
        baseFont = table.getFont();
        baseHeaderFont = table.getTableHeader().getFont();
        baseRowHeight = table.getRowHeight();

        // Header and table are stacked directly in the panel, without a scroll pane.
        add(table.getTableHeader());
        add(table);
    }

    /** Same as {@link #setContent(List, List, List, String)} without a cell template. */
    public void setContent(List<String> header, List<? extends Paint> headerPaints,
                           List<CursorLegendBlock.Row> rows) {
        setContent(header, headerPaints, rows, null);
    }

    /**
     * @param header          the table header row, one title per column.
     * @param headerPaints    one paint per column header; non-colour or missing entries keep the default.
     * @param rows            one entry per quantity row, in display order.
     * @param cellTemplate    a sample string at least as wide as any value that may fill a value column
     *                        later (e.g. "Σ=  122.54 %"). Keeps the value column widths stable across
     *                        content changes.
     */
    public void setContent(List<String> header, List<? extends Paint> headerPaints,
                           List<CursorLegendBlock.Row> rows, String cellTemplate) {
        this.cellTemplate = cellTemplate == null ? "" : cellTemplate;
        // A structure change rebuilds the column model and drops column widths, so it is fired
        // only when the header titles differ.
        boolean columnsChanged = model.setContent(header, headerPaints, rows);
        if (columnsChanged) {
            model.fireTableStructureChanged();
        } else {
            model.fireTableDataChanged();
        }
        // Widths are repacked after the model events, because a structure change resets the table
        // columns packColumns writes to.
        packColumns();
        revalidate();
        repaint();
    }

    /** Rescales the table content and the header row by the given factor. */
    public void setFontScale(float factor) {
        this.fontScale = factor;
        Font scaledFont = baseFont.deriveFont(baseFont.getSize2D() * factor);
        table.setFont(scaledFont);
        table.getTableHeader().setFont(baseHeaderFont.deriveFont(baseHeaderFont.getSize2D() * factor));
        // Row height grows by the line-height difference of the scaled font, keeping the base
        // row's extra spacing; clamped to at least 1 pixel.
        int extraLineHeight = table.getFontMetrics(scaledFont).getHeight()
                - table.getFontMetrics(baseFont).getHeight();
        table.setRowHeight(Math.max(1, baseRowHeight + extraLineHeight));
        packColumns();
        revalidate();
        repaint();
    }

    /** The current font-size factor. */
    public float getFontScale() {
        return fontScale;
    }

    /** Per-column header tint, or {@code null} when the column has no colour. */
    Color getColumnColor(int column) {
        Paint paint = model.getColumnPaint(column);
        return paint instanceof Color ? (Color) paint : null;
    }

    /** Per-row label tint, or {@code null} when the row has no colour. */
    Color getRowColor(int row) {
        Paint paint = model.getRowPaint(row);
        return paint instanceof Color ? (Color) paint : null;
    }

    TableModel getModel() {
        return model;
    }

    JTable getTable() {
        return table;
    }

    /**
     * Imposes per-column minimum widths (column 0 is the row-label column). {@code null} clears them.
     * Only ever widens; the pane's own natural width still wins where it is larger.
     */
    public void setMinimumColumnWidths(int[] widths) {
        // Cloned so later changes to the caller's array do not alter the imposed minimums.
        this.minimumWidths = widths == null ? null : widths.clone();
        applyColumnWidths();
        revalidate();
        repaint();
    }

    /**
     * Gives two readout tables identical minimum column widths (the maximum of both), so their
     * shared columns line up.
     */
    public static void alignColumns(ReadoutTablePane first, ReadoutTablePane second) {
        // Only the leading columns both tables have are aligned; extra columns on either side keep
        // their own widths.
        int columns = Math.min(first.ownWidths.length, second.ownWidths.length);
        int[] widths = new int[columns];
        for (int column = 0; column < columns; column++) {
            widths[column] = Math.max(first.ownWidths[column], second.ownWidths[column]);
        }
        // Both sides use ownWidths, not the widened widths, so aligning again later does not
        // ratchet widths up.
        first.setMinimumColumnWidths(widths);
        second.setMinimumColumnWidths(widths);
    }

    /**
     * Sizes every column to the widest of its header, the optional {@code cellTemplate} (value
     * columns only) and the current data, plus a fixed pad so neighbouring columns don't touch.
     */
    private void packColumns() {
        ownWidths = new int[table.getColumnCount()];
        for (int column = 0; column < table.getColumnCount(); column++) {
            TableColumn tableColumn = table.getColumnModel().getColumn(column);
            Component headerComponent = table.getTableHeader().getDefaultRenderer()
                    .getTableCellRendererComponent(table, tableColumn.getHeaderValue(), false, false, -1, column);
            int width = headerComponent.getPreferredSize().width;
            // Column 0 holds row labels, so the value template is measured only for value columns.
            if (column > 0 && cellTemplate.length() > 0) {
                Component templateComponent = table.getDefaultRenderer(Object.class)
                        .getTableCellRendererComponent(table, cellTemplate, false, false, -1, column);
                width = Math.max(width, templateComponent.getPreferredSize().width);
            }
            for (int row = 0; row < table.getRowCount(); row++) {
                Component cellComponent = table.prepareRenderer(table.getCellRenderer(row, column), row, column);
                width = Math.max(width, cellComponent.getPreferredSize().width);
            }
            // Stored before the minimums are applied, so clearing the minimums falls back to the
            // natural width.
            ownWidths[column] = width + COLUMN_PADDING;
        }
        applyColumnWidths();
    }

    /** {@code ownWidths} maximised with the imposed minimums -> the columns' preferred widths. */
    private void applyColumnWidths() {
        // Bounded by both lengths because ownWidths may lag the column count until the next
        // packColumns.
        for (int column = 0; column < table.getColumnCount() && column < ownWidths.length; column++) {
            int width = ownWidths[column];
            if (minimumWidths != null && column < minimumWidths.length) {
                width = Math.max(width, minimumWidths[column]);
            }
            table.getColumnModel().getColumn(column).setPreferredWidth(width);
        }
    }

    /** Width of the divider right of a column: 1 for every column except the rightmost. */
    private static int rightLine(JTable t, int column) {
        return column < t.getColumnCount() - 1 ? 1 : 0;
    }

    /**
     * Rows-by-columns string model plus per-column colour and per-row label styling. Column 0 holds
     * the row labels, column k > 0 the row's cell k-1.
     */
    private static final class Model extends AbstractTableModel {

        private static final long serialVersionUID = 1L;

        private List<String> header = Collections.emptyList();
        private List<Paint> paints = Collections.emptyList();
        private List<CursorLegendBlock.Row> rows = Collections.emptyList();

        /** @return true if the column set changed, so the view needs a structure change. */
        boolean setContent(List<String> newHeader, List<? extends Paint> newPaints,
                           List<CursorLegendBlock.Row> newRows) {
            // Copies are taken so later changes to the caller's lists do not reach the model
            // between fire events.
            List<String> newHeaders = newHeader == null ? Collections.emptyList() : new ArrayList<>(newHeader);
            // Only titles are compared; a change in row count or paints alone is reported as a
            // data change.
            boolean columnsChanged = !newHeaders.equals(this.header);
            this.header = newHeaders;
            this.paints = newPaints == null ? Collections.emptyList() : new ArrayList<>(newPaints);
            this.rows = newRows == null ? Collections.emptyList() : new ArrayList<>(newRows);
            return columnsChanged;
        }

        Paint getColumnPaint(int column) {
            return column >= 0 && column < paints.size() ? paints.get(column) : null;
        }

        CursorLegendBlock.Row getRow(int row) {
            return row >= 0 && row < rows.size() ? rows.get(row) : null;
        }

        Paint getRowPaint(int row) {
            return row >= 0 && row < rows.size() ? rows.get(row).getLabelPaint() : null;
        }

        @Override
        public int getRowCount() {
            return rows.size();
        }

        @Override
        public int getColumnCount() {
            return header.size();
        }

        @Override
        public String getColumnName(int column) {
            return header.get(column);
        }

        @Override
        public Object getValueAt(int row, int column) {
            CursorLegendBlock.Row content = rows.get(row);
            if (column == 0) {
                return content.getLabel();
            }
            List<String> cells = content.getCells();
            // Rows with fewer cells than value columns show an empty string rather than failing.
            return column - 1 < cells.size() ? cells.get(column - 1) : "";
        }

        @Override
        public boolean isCellEditable(int row, int column) {
            return false;
        }
    }

    /** Centred column headers in the column colour; columns without a colour keep the default look. */
    private final class HeaderRenderer extends DefaultTableCellRenderer {

        private static final long serialVersionUID = 1L;

        HeaderRenderer() {
            setHorizontalAlignment(SwingConstants.CENTER);
        }

        @Override
        public Component getTableCellRendererComponent(JTable t, Object value, boolean isSelected,
                                                       boolean hasFocus, int row, int column) {
            // Selection and focus are always passed as false; header cells never highlight.
            super.getTableCellRendererComponent(t, value, false, false, row, column);
            JTableHeader header = t.getTableHeader();
            setFont(header.getFont());
            setBackground(header.getBackground());
            Color tint = getColumnColor(column);
            setForeground(tint == null ? header.getForeground() : tint);
            setBorder(BorderFactory.createCompoundBorder(
                    BorderFactory.createMatteBorder(0, 0, 1, rightLine(t, column), t.getGridColor()),
                    BorderFactory.createEmptyBorder(HEADER_PADDING, 0, HEADER_PADDING, 0)));
            return this;
        }
    }

    /** Per-row label tinting, per-cell tooltips/italics, right-aligned value columns. */
    private final class CellRenderer extends DefaultTableCellRenderer {

        private static final long serialVersionUID = 1L;

        @Override
        public Component getTableCellRendererComponent(JTable t, Object value, boolean isSelected,
                                                       boolean hasFocus, int row, int column) {
            setHorizontalAlignment(column == 0 ? SwingConstants.LEFT : SwingConstants.RIGHT);
            // No selection or focus highlight while printing.
            boolean printing = t.isPaintingForPrint();
            boolean selected = isSelected && !printing;
            // Reset before the super call, which otherwise keeps the previous cell's row tint on a
            // reused renderer.
            setForeground(null);
            super.getTableCellRendererComponent(t, value, selected, hasFocus && !printing, row, column);
            // Row-label colours would fight the selection highlight.
            if (column == 0 && !selected) {
                Color rowColor = getRowColor(row);
                if (rowColor != null) {
                    setForeground(rowColor);
                }
            }
            CursorLegendBlock.Row content = model.getRow(row);
            boolean italic = column > 0 && content != null && content.isItalic(column - 1);
            setFont(italic ? t.getFont().deriveFont(Font.ITALIC) : t.getFont());
            setToolTipText(column > 0 && content != null ? content.getToolTip(column - 1) : null);
            // Vertical divider on the right, around the renderer's own border.
            setBorder(BorderFactory.createCompoundBorder(
                    BorderFactory.createMatteBorder(0, 0, 0, rightLine(t, column), t.getGridColor()),
                    getBorder()));
            return this;
        }
    }
}
