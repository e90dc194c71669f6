package at.lcm.x2c.gui.scope.plotview;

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
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableColumn;
import javax.swing.table.TableModel;

import net.miginfocom.swing.MigLayout;

/**
 * One titled readout table of a {@link CursorLegendBlock}: a header row whose names can be colored
 * per column, above rows whose label cell can carry its own color.
 *
 * Column paints and per-row paints arrive pre-resolved; this pane only renders them.
 */
class ReadoutTablePane extends JPanel {
    private static final long serialVersionUID = 1L;

    /** Vertical padding inside a header cell. */
    private static final int HEADER_PADDING = 2;

    /** Extra horizontal padding added to every measured column width, so adjacent columns never
     *  visually touch. */
    private static final int COLUMN_PADDING = 12;

    private final Model model = new Model();

    private final JTable table;

    /** This pane's own content-derived per-column width (longest cell or header, plus
     *  {@link #COLUMN_PADDING}), measured alone with no alignment. Kept separate from the applied
     *  preferred width so a {@link #alignColumns(ReadoutTablePane, ReadoutTablePane)} widen never
     *  feeds back into itself. */
    private int[] ownWidths = new int[0];

    /** Per-column minimum widths imposed by the paired pane so both tables' columns share the same
     *  widths; null when there is no pair. */
    private int[] minimumWidths;

    ReadoutTablePane(String title) {
        super(new MigLayout("ins 0, gap 0, wrap 1"));
        setBorder(BorderFactory.createTitledBorder(title));

        table = new JTable(model);
        // Single cells can be selected.
        table.setCellSelectionEnabled(true);
        // Columns keep their packed widths instead of being squeezed to fit.
        table.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
        // Columns stay in model order, which packColumns relies on when measuring by position.
        table.getTableHeader().setReorderingAllowed(false);
        table.setDefaultRenderer(Object.class, new CellRenderer());
        // Vertical dividers are drawn by the cell borders instead of the grid, so the grid's
        // vertical lines and horizontal cell spacing are turned off.
        table.setShowVerticalLines(false);
        table.setIntercellSpacing(new Dimension(0, table.getIntercellSpacing().height));
        table.getTableHeader().setDefaultRenderer(new HeaderRenderer());

        add(table.getTableHeader());
        add(table);
    }

    /**
     * Replace the readout content: the column names appear in the header and are colored 1:1
     * by {@code headerPaints}; {@code rows} carry the data. Column widths are re-measured
     * afterwards.
     */
    void setContent(List<String> header, List<? extends Paint> headerPaints,
            List<CursorLegendBlock.Row> rows) {
        // A header change alters the column count and names, which needs a structure event;
        // otherwise a data event keeps the existing columns.
        boolean structureChanged = model.setContent(header, headerPaints, rows);
        if (structureChanged) {
            model.fireTableStructureChanged();
        }
        else {
            model.fireTableDataChanged();
        }
        // Widths are re-measured after the event, because the structure event rebuilds the table
        // columns and discards their earlier preferred widths.
        packColumns();
        revalidate();
        repaint();
    }

    /**
     * The color the pane was given for {@code column}'s header, or null if none was assigned or
     * the paint is not a {@link Color}.
     */
    Color getColumnColor(int column) {
        Paint paint = model.getColumnPaint(column);
        return paint instanceof Color ? (Color) paint : null;
    }

    /**
     * The color the pane was given for the {@code row}'s label, or null if none was assigned or
     * the paint is not a {@link Color}.
     */
    Color getRowColor(int row) {
        Paint paint = model.getRowPaint(row);
        return paint instanceof Color ? (Color) paint : null;
    }

    /** The table's model. */
    TableModel getModel() {
        return model;
    }

    /** The underlying table. */
    JTable getTable() {
        return table;
    }

    void setMinimumColumnWidths(int[] widths) {
        // Cloned so that the shared array passed by alignColumns to both panes cannot be changed
        // through either one.
        minimumWidths = widths == null ? null : widths.clone();
        applyColumnWidths();
        revalidate();
        repaint();
    }

    /**
     * Align the two panes' columns by imposing the per-column max of their own widths on both.
     */
    static void alignColumns(ReadoutTablePane staticPane, ReadoutTablePane deltaPane) {
        // Only the columns both panes have are aligned; extra columns in either pane keep their
        // own widths.
        int columns = Math.min(staticPane.ownWidths.length, deltaPane.ownWidths.length);
        int[] widths = new int[columns];
        for (int i = 0; i < columns; i++) {
            // Built from ownWidths, not the applied widths, so calling this repeatedly cannot
            // ratchet widths upward; widths 40 and 55 give 55 for both panes.
            widths[i] = Math.max(staticPane.ownWidths[i], deltaPane.ownWidths[i]);
        }
        staticPane.setMinimumColumnWidths(widths);
        deltaPane.setMinimumColumnWidths(widths);
    }

    /**
     * Size every column to its content so none truncates: the widest cell or header, plus
     * {@link #COLUMN_PADDING}. This is the pane's own width (see {@link #ownWidths}); the applied
     * preferred width is that, grown only by any paired minimum.
     */
    private void packColumns() {
        // Replaced in full on every pack, so it always has exactly the current column count.
        ownWidths = new int[table.getColumnCount()];
        for (int column = 0; column < table.getColumnCount(); column++) {
            TableColumn tableColumn = table.getColumnModel().getColumn(column);
            javax.swing.table.TableCellRenderer headerRenderer =
                    table.getTableHeader().getDefaultRenderer();
            int width = headerRenderer.getTableCellRendererComponent(table, tableColumn.getHeaderValue(),
                    false, false, -1, column).getPreferredSize().width;
            for (int row = 0; row < table.getRowCount(); row++) {
                // prepareRenderer is used so the measurement includes the per-cell font, such as
                // italics, that the renderer applies.
                Component cell = table.prepareRenderer(table.getCellRenderer(row, column), row, column);
                width = Math.max(width, cell.getPreferredSize().width);
            }
            // A cell measuring 48 pixels gives a width of 60.
            ownWidths[column] = width + COLUMN_PADDING;
        }
        applyColumnWidths();
    }

    /** Apply {@link #ownWidths} as the preferred width, widened to the paired pane's minimum. */
    private void applyColumnWidths() {
        // Also bounded by ownWidths, which can lag behind the table's column count until the next
        // pack.
        for (int column = 0; column < table.getColumnCount() && column < ownWidths.length; column++) {
            int width = ownWidths[column];
            if (minimumWidths != null && column < minimumWidths.length) {
                width = Math.max(width, minimumWidths[column]);
            }
            table.getColumnModel().getColumn(column).setPreferredWidth(width);
        }
    }

    /**
     * Whether a divider is drawn on {@code column}'s right edge: yes for every column except
     * the last, so no stray border hangs off the table's far edge.
     */
    private static boolean rightLine(JTable t, int column) {
        return column < t.getColumnCount() - 1;
    }

    /** Row-backed model; column 0 is the row label, columns 1..n the row's cells. */
    private static final class Model extends AbstractTableModel {
        private static final long serialVersionUID = 1L;

        private List<String> header = Collections.emptyList();
        private List<Paint> paints = Collections.emptyList();
        private List<CursorLegendBlock.Row> rows = Collections.emptyList();

        /**
         * Install new content; returns whether the header changed, so the caller can fire the
         * right event.
         */
        boolean setContent(List<String> newHeader, List<? extends Paint> newPaints,
                List<CursorLegendBlock.Row> newRows) {
            // Each incoming list is copied, so later changes to the caller's lists do not reach
            // the model; null becomes an empty list.
            List<String> newHeaderCopy = newHeader == null
                    ? Collections.<String>emptyList()
                    : new ArrayList<>(newHeader);
            // The comparison is by list equality, so a new header with the same names in the same
            // order counts as unchanged.
            boolean structureChanged = !newHeaderCopy.equals(header);
            header = newHeaderCopy;
            paints = newPaints == null
                    ? Collections.<Paint>emptyList()
                    : new ArrayList<Paint>(newPaints);
            rows = newRows == null
                    ? Collections.<CursorLegendBlock.Row>emptyList()
                    : new ArrayList<>(newRows);
            return structureChanged;
        }

        /** The paint assigned to {@code column}, or null. */
        Paint getColumnPaint(int column) {
            return column >= 0 && column < paints.size() ? paints.get(column) : null;
        }

        /**
         * The row model for {@code row}, exposing italic flags and tooltips per cell, or null.
         */
        CursorLegendBlock.Row getRow(int row) {
            return row >= 0 && row < rows.size() ? rows.get(row) : null;
        }

        /** The paint assigned to {@code row}'s label (drawn on the column-0 label cell). */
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
            CursorLegendBlock.Row rowModel = rows.get(row);
            if (column == 0) {
                return rowModel.getLabel();
            }
            List<String> cells = rowModel.getCells();
            // Rows with fewer cells than the header show empty strings in the missing columns
            // instead of failing.
            return column - 1 < cells.size() ? cells.get(column - 1) : "";
        }

        @Override
        public boolean isCellEditable(int row, int column) {
            return false;
        }
    }

    /**
     * Header cells: the header's font and background, centered labels colored by the column's
     * paint. An underline under every column and a divider between columns frame the header.
     */
    private final class HeaderRenderer extends DefaultTableCellRenderer {
        private static final long serialVersionUID = 1L;

        HeaderRenderer() {
            setHorizontalAlignment(CENTER);
        }

        @Override
        public Component getTableCellRendererComponent(JTable t, Object value,
                boolean isSelected, boolean hasFocus, int row, int column) {
            // Never the selection highlight, just the column's color.
            super.getTableCellRendererComponent(t, value, false, false, row, column);
            JTableHeader header = t.getTableHeader();
            setFont(header.getFont());
            setBackground(header.getBackground());
            // Without an assigned color the header foreground is used.
            Color color = getColumnColor(column);
            setForeground(color != null ? color : header.getForeground());
            // Underline below every column, and the divider on every column but the last;
            // small vertical padding around the name.
            setBorder(BorderFactory.createCompoundBorder(
                    BorderFactory.createMatteBorder(0, 0, 1, rightLine(t, column) ? 1 : 0,
                            t.getGridColor()),
                    BorderFactory.createEmptyBorder(HEADER_PADDING, 0, HEADER_PADDING, 0)));
            return this;
        }
    }

    /**
     * Data cells, matching the header: a divider on the right edge of every column but the last,
     * the row's label color in column 0, italics and tooltips as the row requests.
     */
    private final class CellRenderer extends DefaultTableCellRenderer {
        private static final long serialVersionUID = 1L;

        @Override
        public Component getTableCellRendererComponent(JTable t, Object value,
                boolean isSelected, boolean hasFocus, int row, int column) {
            // The label column is left-aligned; all others are right-aligned.
            setHorizontalAlignment(column == 0 ? LEFT : RIGHT);
            // No selection or focus highlight while printing.
            boolean printing = t.isPaintingForPrint();
            boolean selected = isSelected && !printing;
            // The super call resets the foreground and font, so the row color and italics must be
            // applied after it.
            super.getTableCellRendererComponent(t, value, selected, hasFocus && !printing, row, column);
            // The label cell in the row's color, unless it shows the selection highlight.
            if (column == 0 && !selected) {
                Color rowColor = getRowColor(row);
                if (rowColor != null) {
                    setForeground(rowColor);
                }
            }
            CursorLegendBlock.Row rowModel = model.getRow(row);
            // Value cells flagged by the row are drawn in italics.
            boolean italic = column > 0 && rowModel != null && rowModel.isItalic(column - 1);
            setFont(italic ? t.getFont().deriveFont(Font.ITALIC) : t.getFont());
            // Only the value cells carry a tooltip; the label cells stay tooltip-free.
            setToolTipText(column > 0 && rowModel != null ? rowModel.getToolTip(column - 1) : null);
            setBorder(BorderFactory.createCompoundBorder(
                    BorderFactory.createMatteBorder(0, 0, 0, rightLine(t, column) ? 1 : 0, t.getGridColor()),
                    getBorder()));
            return this;
        }
    }
}
