/*
 * Drives the source type combo box, whose entries are the SourceType labels in declaration order.
 * The selected entry is worked out from the class of the panel's current source rather than
 * stored. Choosing an entry replaces the source with a default source of that kind, shows the
 * matching detail pane and hides the other two. Listeners are then told that the whole list
 * changed.
 */
package at.lcm.x2c.gui.scope;

import at.lcm.x2c.core.structure.ControlBlock;
import at.lcm.x2c.core.structure.Model;
import at.lcm.x2c.scope.AddressSource;
import at.lcm.x2c.scope.BlockPortSource;
import at.lcm.x2c.scope.IoBlockSource;
import at.lcm.x2c.scope.ScopeUtils;
import at.lcm.x2c.scope.SourceConfigType;
import at.lcm.x2c.scope.VariableSource;
import at.lcm.x2c.utils.ControllerDataType;

import java.math.BigInteger;

import javax.swing.AbstractListModel;
import javax.swing.ComboBoxModel;
import javax.swing.JOptionPane;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

class SrcSelectionModel extends AbstractListModel<String> implements ComboBoxModel<String> {
    /** Serial version UID */
    private static final long serialVersionUID = 1L;

    /** Logger */
    private static final Logger logger = LogManager.getLogger();

    private JSourcePane srcPanel;

    SrcSelectionModel(JSourcePane _srcPanel) {
        // Keep reference to calling form
        this.srcPanel = _srcPanel;
    }

    public String getElementAt(int index) {
        return SourceType.values()[index].toString();
    }

    public int getSize() {
        return SourceType.values().length;
    }

    public Object getSelectedItem() {
        try {
            // IoBlockSource maps to the same Block entry as BlockPortSource. A null or any other
            // source goes to the exception branch, which shows an error dialog and returns null.
            SourceConfigType src = srcPanel.getSource();
            // Use a simple "instanceof" check for identifying source type
            if (src instanceof AddressSource)
                return SourceType.ADDRESS.toString();
            else if (src instanceof BlockPortSource)
                return SourceType.BLOCKPORT.toString();
            else if (src instanceof IoBlockSource)
                return SourceType.BLOCKPORT.toString();
            else if (src instanceof VariableSource)
                return SourceType.VARNAME.toString();
            else
                // Unknown source found
                throw new Exception("Invalid source type");
        } catch (Exception ex) {
            logger.error(ex);
            JOptionPane.showMessageDialog(srcPanel, ex.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
        }
        return null;
    }

    public void setSelectedItem(Object selection) {
        Model mdl = srcPanel.scope.getModel();
        try {
            if (selection.toString().equals(SourceType.ADDRESS.toString())) {
                // A new address source starts at address zero with type INT16; only this branch
                // calls updateGui.
                srcPanel.setSource(new AddressSource(BigInteger.ZERO, ControllerDataType.INT16));
                srcPanel.updateGui();
            } else if (selection.toString().equals(SourceType.BLOCKPORT.toString()) &&
                    ScopeUtils.getPortBlocks(mdl).length > 0) {
                // Picks the first port block and its first port name. If that block has no port
                // names, the array index fails, and the catch shows it as an error dialog.
                ControlBlock[] blocks = ScopeUtils.getPortBlocks(srcPanel.scope.getModel());
                srcPanel.setSource(new BlockPortSource(blocks[0], ScopeUtils.getPortNames(blocks[0])
                        [0]));
            } else if (selection.toString().equals(SourceType.VARNAME.toString())) {
                // If the variable list is null or empty, nothing changes and the panes stay as
                // they were; the renderer greys out this entry in the same cases.
                if (srcPanel.varNames == null || srcPanel.varNames.length <= 0) {
                    return;
                }
                srcPanel.setSource(new VariableSource(srcPanel.varNames[0], ControllerDataType.INT16));
            } else
                // Unknown or unavailable source selected
                return;

            // Show/hide panes based on selected source
            srcPanel.addressPane.setVisible(selection.toString().equals(SourceType.ADDRESS
                    .toString()));
            // Exactly one of the three panes ends up visible, because reaching this point needs
            // the selection to match one label.
            srcPanel.blockportPane.setVisible(selection.toString().equals(SourceType.BLOCKPORT
                    .toString()));

            srcPanel.varNamePane.setVisible(selection.toString().equals(SourceType.VARNAME
                    .toString()));
            // The index range -1 to -1 marks a change to the whole list, so listeners on this
            // model re-read every entry.
            fireContentsChanged(this, -1, -1);
        } catch (Exception e) {
            logger.error(e);
            JOptionPane.showMessageDialog(srcPanel, e.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
        }
    }

}
