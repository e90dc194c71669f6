/*
 * Adapts the panel's element list to a JTable, with one row per element. The columns are an
 * editable flag, two columns that pass the Element itself to the custom renderer and editor, and
 * the unit. Edits in the data column are written to the target through the communicator's
 * protocol, and the outcome is stored on the element as its error text.
 */
package at.lcm.x2c.gui.communicator;

import at.lcm.x2c.communication.protocol.Protocol;
import at.lcm.x2c.dashboard.Element;
import at.lcm.x2c.dashboard.Value;
import at.lcm.x2c.dashboard.Writeable;

import java.util.List;

import javax.swing.JOptionPane;
import javax.swing.table.AbstractTableModel;

class DashboardTableModel extends AbstractTableModel {

    private static final long serialVersionUID = 1L;

    private static final String[] COL_NAMES = { "Editable", "Alias", "Data", "Unit" };

    private List<Element> elements;
    private Communicator communicator;

    DashboardTableModel(Communicator communicator, List<Element> elements) {
        this.communicator = communicator;
        this.elements = elements;
    }

    @Override
    public String getColumnName(int columnIndex) {
        return COL_NAMES[columnIndex];
    }

    @Override
    public Class<?> getColumnClass(int colIndex) {
        if (colIndex == 0)
            return Boolean.class;
        else if (colIndex == 1)
            return Element.class;
        else if (colIndex == 2)
            return Element.class;
        else
            return String.class;
    }

    @Override
    public int getColumnCount() {
        return COL_NAMES.length;
    }

    @Override
    public int getRowCount() {
        return elements.size();
    }

    @Override
    public boolean isCellEditable(int rowIndex, int colIndex) {
        // Only the data column of a Writeable element can be edited, which is what makes the
        // Writeable cast in setValueAt hold.
        return (colIndex == 2 && elements.get(rowIndex) instanceof Writeable);
    }

    @Override
    public Object getValueAt(int rowIndex, int colIndex) {
        Element element = elements.get(rowIndex);
        // Fetched for every column, although only column 3 uses it.
        Value value = element.getValue();
        switch (colIndex) {
        case 0:
            return element instanceof Writeable;
        case 1:
            return element;
        case 2:
            return element;
        case 3:
            return value.getUnit();
        default:
            return null;
        }
    }

    @Override
    public void setValueAt(Object value, int rowIndex, int colIndex) {
        Element element = elements.get(rowIndex);

        // When disconnected, nothing is written and the element's error state is left as it was.
        if (!communicator.isConnected()) {
            JOptionPane.showMessageDialog(communicator, "Can't download. Not connected", "Error", JOptionPane.ERROR_MESSAGE);
            return;
        } else {
            Protocol protocol = communicator.protocol;
            if (colIndex == 2) {
                // The edited value must be a String. Any other type fails the cast inside this
                // try, and that failure is reported like a failed write.
                try {
                    ((Writeable) element).writeData(protocol, (String) value);
                    // A successful write clears any earlier error; a failure shows the message and
                    // stores it on the element.
                    element.setError(null);
                } catch (Exception e) {
                    JOptionPane.showMessageDialog(communicator, e.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
                    element.setError(e.getMessage());
                }
            }
        }
    }
}
