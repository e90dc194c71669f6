/*
 * Serves the data type combo box of the address source pane. The entries are the controller data
 * type names in enum order. The selection is not stored here; it is read from and written to the
 * panel's current source. Choosing a type replaces the source with a new address source that keeps
 * the old address, and non-address sources are ignored.
 */
package at.lcm.x2c.gui.scope;

import at.lcm.x2c.scope.AddressSource;
import at.lcm.x2c.scope.SourceConfigType;
import at.lcm.x2c.utils.ControllerDataType;

import java.math.BigInteger;

import javax.swing.AbstractListModel;
import javax.swing.ComboBoxModel;
import javax.swing.JOptionPane;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

class SrcAddrDataTypeModel extends AbstractListModel<String> implements ComboBoxModel<String> {
	private static final long serialVersionUID = 1L;

	/** Logger */
    private static final Logger logger = LogManager.getLogger();

	private JSourcePane srcPanel;
	
	SrcAddrDataTypeModel(JSourcePane srcPanel) {
		// Keep reference to calling form
		this.srcPanel = srcPanel;
	}

	public String getElementAt(int index) {
		return ControllerDataType.values()[index].getName();
	}

	public int getSize() {		
		return ControllerDataType.values().length;
	}

	public Object getSelectedItem() {
		SourceConfigType src = srcPanel.getSource();		
		if (src != null && src instanceof AddressSource)
			return ((AddressSource)src).getDataType().getName();
		else
			return null;
	}

	public void setSelectedItem(Object selection) {
		SourceConfigType src = srcPanel.getSource();
		// A null selection, or any exception while the new source is built or set, is caught,
		// logged and shown in an error dialog.
		try {
			if (src != null && src instanceof AddressSource) {
				BigInteger address = ((AddressSource)src).getAddress();
				ControllerDataType datatype = ControllerDataType.fromName(selection.toString());
				srcPanel.setSource(new AddressSource(address, datatype));
			} 
		} catch (Exception e) {
			logger.error(e);
			JOptionPane.showMessageDialog(srcPanel, e.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
		}
	}
}
