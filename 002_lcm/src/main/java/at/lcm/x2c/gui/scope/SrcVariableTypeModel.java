/*
 * Backs a combo box of controller data type names without keeping a selection of its own. The list
 * is every ControllerDataType in declaration order. The selected item is read from and written to
 * the source currently held by the JSourcePane. Selection works only while that source is a
 * VariableSource; for any other source the getter returns null and the setter does nothing.
 */
package at.lcm.x2c.gui.scope;

import at.lcm.x2c.scope.SourceConfigType;
import at.lcm.x2c.scope.VariableSource;
import at.lcm.x2c.utils.ControllerDataType;

import javax.swing.AbstractListModel;
import javax.swing.ComboBoxModel;
import javax.swing.JOptionPane;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Data-type combo model that reads and writes the data type of the panel's current VariableSource.
 */
class SrcVariableTypeModel extends AbstractListModel<String> implements ComboBoxModel<String> {
	private static final long serialVersionUID = 1L;

	/** Logger */
	private static final Logger logger = LogManager.getLogger();

	private JSourcePane srcPanel;

	SrcVariableTypeModel(JSourcePane srcPanel) {
		this.srcPanel = srcPanel;
	}

	public String getElementAt(int index) {
		// Both this method and getSize read values(), so indexes line up and the entries follow
		// enum order.
		return ControllerDataType.values()[index].getName();
	}

	public int getSize() {
		return ControllerDataType.values().length;
	}

	public Object getSelectedItem() {
		SourceConfigType src = srcPanel.getSource();
		// No selection is shown for a source that is not a variable, or for a variable without a
		// data type.
		if (src instanceof VariableSource && src.getDataType() != null)
			return src.getDataType().getName();
		else
			return null;
	}

	/** Changing the type replaces the source with a new VariableSource that keeps its name. */
	public void setSelectedItem(Object selection) {
		SourceConfigType src = srcPanel.getSource();
		try {
			if (src instanceof VariableSource) {
				// A null selection throws NullPointerException here. Like any failure of the name
				// lookup, it ends in the log and the error dialog below.
				ControllerDataType datatype = ControllerDataType.fromName(selection.toString());
				srcPanel.setSource(new VariableSource(((VariableSource) src).getName(), datatype));
			}
		} catch (Exception e) {
			logger.error(e);
			JOptionPane.showMessageDialog(srcPanel, e.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
		}
	}
}
