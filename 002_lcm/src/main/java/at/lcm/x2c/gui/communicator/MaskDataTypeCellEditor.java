/*
 * Table cell editor for mask parameters that picks its editor from the cell value's type: a combo
 * box of item names for a MaskComboBox, otherwise a text field for a MaskDouble.
 * getTableCellEditorComponent stores the new editor in the component field, and getCellEditorValue
 * reads it back.
 */
package at.lcm.x2c.gui.communicator;

import at.lcm.x2c.core.structure.MaskComboBox;
import at.lcm.x2c.core.structure.MaskDataType;
import at.lcm.x2c.core.structure.MaskDouble;

import java.awt.Component;

import javax.swing.AbstractCellEditor;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableCellRenderer;

/**
 * 
 * For using the JComboBox as the cell editor in the table
 */
public class MaskDataTypeCellEditor extends AbstractCellEditor implements TableCellEditor {

	private static final long serialVersionUID = 1L;
	
	JComponent component;
	
	public MaskDataTypeCellEditor() {
		super();
	}	
	
	@Override
	public Object getCellEditorValue() {
		// Precondition: getTableCellEditorComponent has run first, since component starts null and
		// is only set there.
		if(component instanceof JComboBox) {
			return ((JComboBox)component).getSelectedItem();
		} else 
			return ((JTextField)component).getText();
	}

	@Override
	public Component getTableCellEditorComponent(JTable table,
			Object mask, boolean isSelected, int row, int column) {

		MaskDataType type = (MaskDataType) mask;
		
		if(type instanceof MaskComboBox){
			
			JComboBox comboBox = new JComboBox(); 
			
			TableCellRenderer renderer = table.getCellRenderer(row, column);
            Component c = renderer.getTableCellRendererComponent(table, mask, isSelected, true, row, column);
            if (c != null) {
            	comboBox.setOpaque(true);
            	comboBox.setBackground(c.getBackground());

                if (c instanceof JComponent)
                	comboBox.setBorder(((JComponent) c).getBorder());
            } else {
            	comboBox.setOpaque(false);
            }
            
            String[] boxValues = ((MaskComboBox) type).getItemNames();

        	comboBox = new JComboBox(boxValues);
        	// The combo box starts on the mask's current value, chosen from the names returned by
        	// getItemNames.
        	comboBox.setSelectedItem( ((MaskComboBox) type).getValue());
        	component = comboBox;
            
		} else {
			JTextField textfield = new JTextField();
			// Any type that is not a MaskComboBox is cast to MaskDouble, so other MaskDataType
			// kinds fail here with a ClassCastException.
			textfield.setText(((MaskDouble) type).getValue());
			component = textfield;
		}
				
		return component;
	}
	
	
}
