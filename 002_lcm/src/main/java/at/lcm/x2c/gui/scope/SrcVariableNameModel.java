package at.lcm.x2c.gui.scope;

import at.lcm.x2c.scope.SourceConfigType;
import at.lcm.x2c.scope.VariableSource;
import at.lcm.x2c.utils.ControllerDataType;

import javax.swing.AbstractListModel;
import javax.swing.ComboBoxModel;
import javax.swing.JOptionPane;
import javax.swing.event.ListDataEvent;
import javax.swing.event.ListDataListener;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class SrcVariableNameModel extends AbstractListModel<String> implements ComboBoxModel<String> {
    /** Serial version UID */
    private static final long serialVersionUID = 1L;

    /** Logger */
    private static final Logger logger = LogManager.getLogger();

    private JSourcePane srcPanel;

    SrcVariableNameModel(JSourcePane _srcPanel) {
        // Keep reference to calling form
        this.srcPanel = _srcPanel;

        // Add listener to refresh combo box on changes
        ListDataListener listener = new ListDataListener() {
            public void intervalRemoved(ListDataEvent e) {
                // do not care
            }

            public void intervalAdded(ListDataEvent e) {
                // do not care
            }

            // Refreshes the list whenever the source-type model changes, because varNames may
            // differ for the new source.
            public void contentsChanged(ListDataEvent e) {
                // Get notified when the source type changes, so we can regenerate the
                // entries for the variable names.
                SrcVariableNameModel.this.fireContentsChanged(SrcVariableNameModel.this, -1, -1);
            }
        };

        // Add listener for list model changes, so that we can refresh the list of available varnames
        srcPanel.cmbSourceType.getModel().addListDataListener(listener);
    }

    public String getElementAt(int index) {
        // varNames is assumed non-null here, since getSize reports 0 when it is null.
        return srcPanel.varNames[index];
    }

    public int getSize() {
        if (srcPanel.varNames == null)
            return 0;
        else
            return srcPanel.varNames.length;
    }

    public Object getSelectedItem() {
        SourceConfigType src = srcPanel.getSource();
        if (src != null && src instanceof VariableSource)
            return ((VariableSource) src).getName();
        else
            return null;
    }

    /**
     * Changing the name keeps the current data type. Sources that are not variables are ignored.
     */
    public void setSelectedItem(Object selection) {
        SourceConfigType src = srcPanel.getSource();
        try {
            if (src != null && src instanceof VariableSource) {
                ControllerDataType datatype = ((VariableSource) src).getDataType();
                String name = selection.toString();
                srcPanel.setSource(new VariableSource(name, datatype));
            }
        } catch (Exception e) {
            logger.error(e);
            JOptionPane.showMessageDialog(srcPanel, e.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
        }
    }
}
