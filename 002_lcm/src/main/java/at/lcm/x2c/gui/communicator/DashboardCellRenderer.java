/*
 * Renders dashboard table cells holding Element values: column 2 shows the user value, column 1
 * the alias, and other columns keep the text set by the superclass. Cells with an error turn red
 * with the error as tooltip; unsynchronized elements get DashboardPanel.NON_SYNCED_COLOR and a
 * note in their HTML tooltip. Every call also adjusts the table's row height to the label's
 * preferred height. The single label configured by DefaultTableCellRenderer is reused for all
 * cells, so each call resets colors and tooltips.
 */
package at.lcm.x2c.gui.communicator;

import at.lcm.x2c.dashboard.Element;
import at.lcm.x2c.dashboard.MaskParameterEditor;
import at.lcm.x2c.dashboard.Value;
import at.lcm.x2c.dashboard.VariableViewer;

import java.awt.Color;
import java.awt.Component;

import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;

/* package */class DashboardCellRenderer extends DefaultTableCellRenderer
{
    private static final long serialVersionUID = 1L;
    /**
     * An HTML fragment appended inside tooltips that are already wrapped in html tags.
     */
    private static final String UNSYNCED_TOOLTIP = "<b>not synchronized</b>";

    public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus,
        int row, int column)
    {
        Element element = (Element) value;

        // The superclass sets the text from the value and applies selection colors; the steps
        // below override them per column.
        JLabel comp =
            (JLabel) super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
        // Set default colors
        if (!isSelected)
        {
            comp.setBackground(Color.WHITE);
            comp.setForeground(Color.BLACK);
        }
        switch (column)
        {
            // Value column
            case 2:
                // The value column: an error takes precedence over the unsynchronized state.
                comp.setText(element.getValue().getUserValue());

                Value myValue = element.getValue();
                String error = element.getError();

                if (error != null)
                {
                    // A selected cell with an error shows blue text on red, because the red
                    // background replaces the selection background.
                    if (isSelected)
                    {
                        comp.setForeground(Color.BLUE);
                    }
                    comp.setBackground(Color.RED);
                    comp.setToolTipText(error);
                }
                else
                {
                    // The tooltip lists both the user value and the target's data value, so a
                    // difference between the two can be seen.
                    StringBuilder tooltip = new StringBuilder();
                    tooltip.append("<html>");
                    tooltip.append("User Value: ");
                    tooltip.append(myValue.getUserValue());
                    tooltip.append("<br>");
                    tooltip.append("Data value: ");
                    tooltip.append(myValue.getTargetValue());
                    if (!element.isSynchronized())
                    {
                        tooltip.append("<br>");
                        tooltip.append(UNSYNCED_TOOLTIP);
                    }
                    tooltip.append("</html>");
                    comp.setToolTipText(tooltip.toString());

                    if (!element.isSynchronized())
                    {
                        if (isSelected)
                        {
                            comp.setForeground(Color.BLUE);
                        }
                        // Unsynchronized cells are colored even when selected, with blue text
                        // keeping them readable.
                        comp.setBackground(DashboardPanel.NON_SYNCED_COLOR);
                    }
                    else if (!isSelected)
                    {
                        comp.setBackground(Color.WHITE);
                    }
                }
                break;
            // The alias column: tooltip contents depend on the element kind, and other kinds clear
            // the tooltip so one from an earlier cell does not remain.
            case 1:
                comp.setText(element.getValue().getAlias());

                if (element instanceof MaskParameterEditor)
                {
                    MaskParameterEditor mpEditor = (MaskParameterEditor) element;
                    // The tooltip names the block's mask name and the parameter name of the mask
                    // parameter.
                    String blockLabel = mpEditor.getMaskParameter().getDedicatedBlock().getMaskName();
                    String mpName = mpEditor.getMaskParameter().getName();
                    StringBuilder tooltip = new StringBuilder();
                    tooltip.append("<html><b>Parameter</b><br>");
                    tooltip.append("Block: ");
                    tooltip.append(blockLabel);
                    tooltip.append("<br>");
                    tooltip.append("Parameter: ");
                    tooltip.append(mpName);
                    if (!element.isSynchronized())
                    {
                        tooltip.append("<br>");
                        tooltip.append(UNSYNCED_TOOLTIP);
                    }
                    tooltip.append("</html>");
                    comp.setToolTipText(tooltip.toString());
                }
                else if (element instanceof VariableViewer)
                {
                    VariableViewer varViewer = (VariableViewer) element;
                    StringBuilder tooltip = new StringBuilder();
                    tooltip.append("<html><b>Variable</b><br>");
                    tooltip.append("Name: ");
                    tooltip.append(varViewer.getName());
                    tooltip.append("<br>");
                    tooltip.append("Type: ");
                    tooltip.append(varViewer.getType());
                    if (!element.isSynchronized())
                    {
                        tooltip.append("<br>");
                        tooltip.append(UNSYNCED_TOOLTIP);
                    }
                    tooltip.append("</html>");
                    comp.setToolTipText(tooltip.toString());
                }
                else
                {
                    comp.setToolTipText(null);
                }
                break;
            default:
                // Other columns clear the tooltip left on the reused label by an earlier cell.
                comp.setToolTipText(null);
                break;
        }

        // Adapt row height to preferred row height
        int prefHeight = (int) comp.getPreferredSize().getHeight();
        // setRowHeight(int) sets every row of the table, so whenever a rendered label's preferred
        // height differs, all rows take that height.
        if (table.getRowHeight() != prefHeight)
        {
            table.setRowHeight(prefHeight);
        }

        // Returns the renderer itself, which is the label the superclass configured above.
        return this;
    }
}
