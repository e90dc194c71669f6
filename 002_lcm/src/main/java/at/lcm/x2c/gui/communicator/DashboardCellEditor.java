/*
 * Edits dashboard table cells holding Element values, building a new Swing component on each edit
 * from the element's value kind: a text field for numeric values and, for string values, a combo
 * box of mask item names when the element is a MaskParameterEditor, otherwise a text field.
 * getCellEditorValue reads back from the component built last, so it depends on
 * getTableCellEditorComponent having run first. Edited values are returned as raw text or as the
 * selected item, without parsing.
 */
package at.lcm.x2c.gui.communicator;

import at.lcm.x2c.core.structure.MaskComboBox;
import at.lcm.x2c.core.structure.MaskDataType;
import at.lcm.x2c.dashboard.Element;
import at.lcm.x2c.dashboard.MaskParameterEditor;
import at.lcm.x2c.dashboard.NumericValue;
import at.lcm.x2c.dashboard.StringValue;
import at.lcm.x2c.dashboard.Value;

import java.awt.Component;

import javax.swing.AbstractCellEditor;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableCellRenderer;

/* package */class DashboardCellEditor extends AbstractCellEditor implements TableCellEditor
{
    private static final long serialVersionUID = 1L;

    /**
     * Set by each getTableCellEditorComponent call; still null before the first one, so
     * getCellEditorValue would then throw.
     */
    private Component component;

    /**
     * Get the value of this CellEditor
     */
    public Object getCellEditorValue()
    {
        // Any component other than a combo box or text field, including null, ends in a
        // RuntimeException.
        Object editorValue;
        if (component instanceof JComboBox)
        {
            editorValue = ((JComboBox) component).getSelectedItem();
        }
        else if (component instanceof JTextField)
        {
            editorValue = ((JTextField) component).getText();
        }
        else
        {
            throw new RuntimeException("Invalid editor type");
        }
        return editorValue;
    }

    /**
     * This method is called when a cell value is edited by the user.
     */
    public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected, int row, int column)
    {
        // The cell value must be an Element; anything else fails with a ClassCastException.
        Element element = (Element) value;
        Value editor = element.getValue();
        // Configure the component with the specified value
        if (editor instanceof NumericValue)
        {
            JTextField comp = new JTextField(editor.getUserValue());
            component = comp;
        }
        else if (editor instanceof StringValue)
        {
            JComboBox comboBox = new JComboBox();
            // Takes the background and border of the cell's renderer component, rendered as
            // focused, so the combo box matches the rendered cell.
            TableCellRenderer renderer = table.getCellRenderer(row, column);
            Component c = renderer.getTableCellRendererComponent(table, value, isSelected, true, row, column);
            if (c != null)
            {
                comboBox.setOpaque(true);
                comboBox.setBackground(c.getBackground());
                if (c instanceof JComponent)
                {
                    comboBox.setBorder(((JComponent) c).getBorder());
                }
            }
            else
            {
                comboBox.setOpaque(false);
            }
            if (element instanceof MaskParameterEditor)
            {
                // The mask data type is cast to MaskComboBox, so any other type fails with a
                // ClassCastException; the current mask value becomes the selected item.
                MaskDataType maskDataType = ((MaskParameterEditor) element).getMaskParameter().getMaskDataType();
                String[] boxValues = ((MaskComboBox) maskDataType).getItemNames();
                comboBox = new JComboBox(boxValues);
                comboBox.setSelectedItem(((MaskComboBox) maskDataType).getValue());
                component = comboBox;
            }
            else
            {
                JTextField comp = new JTextField(editor.getUserValue());
                component = comp;
            }
        }
        else
        {
            // Value kinds other than numeric and string values cannot be edited.
            throw new RuntimeException("Invalid editor type");
        }

        return component;
    }
}
