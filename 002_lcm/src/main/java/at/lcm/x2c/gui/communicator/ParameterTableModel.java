package at.lcm.x2c.gui.communicator;

import at.lcm.x2c.core.structure.ControlBlock;
import at.lcm.x2c.core.structure.MaskDataType;
import at.lcm.x2c.core.structure.MaskParameter;

import java.util.ArrayList;
import java.util.List;

import javax.swing.JOptionPane;
import javax.swing.table.AbstractTableModel;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Table of the visible mask parameters of a block: name, value and whether the value can be
 * changed. A changed value is converted (unless the block converts on the target) and downloaded
 * to the target when connected.
 */
class ParameterTableModel extends AbstractTableModel {
	private static final long serialVersionUID = 1L;
	private static final Logger logger = LogManager.getLogger();

	private static final String[] COLUMN_NAMES = { "Name", "Value", "Changeable" };
	private static final Class<?>[] COLUMN_CLASSES = { String.class, MaskDataType.class, Boolean.class };

	private final Communicator gui;
	private final ControlBlock block;
	/**
	 * Only visible parameters are kept. Row indices refer to this list, not to the mask's full
	 * parameter list.
	 */
	private final List<MaskParameter> parameters = new ArrayList<>();

	ParameterTableModel(Communicator gui, ControlBlock block) {
		this.gui = gui;
		this.block = block;
		for (MaskParameter mp : block.getMask().getParameters()) {
			if (mp.isVisible()) {
				parameters.add(mp);
			}
		}
	}

	@Override
	public int getRowCount() {
		return parameters.size();
	}

	@Override
	public int getColumnCount() {
		return COLUMN_NAMES.length;
	}

	@Override
	public String getColumnName(int column) {
		return COLUMN_NAMES[column];
	}

	@Override
	public Class<?> getColumnClass(int column) {
		// The Value column reports MaskDataType, so JTable picks the renderer and editor
		// registered for that class.
		return COLUMN_CLASSES[column];
	}

	@Override
	public Object getValueAt(int row, int column) {
		MaskParameter mp = parameters.get(row);
		switch (column) {
		case 0:
			return mp.getName();
		case 1:
			return mp.getMaskDataType();
		default:
			return mp.isChangeable();
		}
	}

	@Override
	public boolean isCellEditable(int row, int column) {
		// Only the Value column is editable, and only for changeable parameters.
		return column == 1 && parameters.get(row).isChangeable();
	}

	/**
	 * Takes the edited value (a String from the cell editor) into the parameter.
	 */
	@Override
	public void setValueAt(Object value, int row, int column) {
		// Edits of other columns and null values are ignored.
		if (column != 1 || value == null) {
			return;
		}
		MaskParameter mp = parameters.get(row);
		try {
			mp.setValue(value.toString());
			// Blocks with conversion on target get the mask values, all others their converted
			// implementation parameters.
			if (!block.isCoT()) {
				block.convertParameters();
			}
			// While disconnected the new value only stays in the model.
			if (gui.isConnected()) {
				block.downloadBlockData(gui.protocol);
			}
		} catch (Exception e) {
			logger.catching(e);
			String msg = "Error setting parameter " + mp.getName() + " of Block " + block.getMaskName() + ": "
					+ e.getMessage();
			gui.addLogLine(msg);
			JOptionPane.showMessageDialog(gui, msg, "Error", JOptionPane.ERROR_MESSAGE);
		}
		// The row is repainted even after a failure, so the cell shows the parameter as it now is.
		fireTableRowsUpdated(row, row);
	}
}
