package at.lcm.x2c.gui.scope;

import at.lcm.x2c.core.structure.ControlBlock;
import at.lcm.x2c.scope.BlockPortSource;
import at.lcm.x2c.scope.SourceConfigType;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.AbstractListModel;
import javax.swing.ComboBoxModel;
import javax.swing.JOptionPane;
import javax.swing.event.ListDataEvent;
import javax.swing.event.ListDataListener;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

class SrcPortModel extends AbstractListModel<Object> implements ComboBoxModel<Object> {
    /** Serial version UID */
    private static final long serialVersionUID = 1L;

    /** Logger */
    private static final Logger logger = LogManager.getLogger();

    private JSourcePane srcPanel;

    /**
     * Non-selectable group header in the port dropdown.
     */
    static final class PortGroup {
        final String label;

        PortGroup(String label) {
            this.label = label;
        }

        @Override
        public String toString() {
            return label;
        }
    }

    SrcPortModel(JSourcePane _srcPanel) {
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

            // Index -1 to -1 signals that the whole list changed, so the combo rereads both its
            // size and its elements.
            public void contentsChanged(ListDataEvent e) {
                // Get notified when block list changes, so we can regenerate the entries for the port
                // for newly selected block.
                SrcPortModel.this.fireContentsChanged(SrcPortModel.this, -1, -1);

                // The port combo box is not refreshed automatically when its text does not change,
                // so its UI is updated manually when a new block is selected.
                srcPanel.cmbPortName.updateUI();
            }
        };

        // Add listener for list model changes, so that we can refresh the selectable
        // ports for a selected block on the fly
        srcPanel.cmbBlockName.getModel().addListDataListener(listener);
    }

    /**
     * Build the display list: a non-selectable "Inports" header followed by inport
     * names, then a non-selectable "Outports" header followed by outport names.
     * Group headers are PortGroup markers and cannot be selected.
     */
    private Object[] getGroupedPortNames() {
        // Entries are rebuilt from the current block on every call.
        SourceConfigType src = srcPanel.getSource();
        if (src != null && src instanceof BlockPortSource) {
            ControlBlock blockref = ((BlockPortSource) src).getBlock();
            if (blockref == null)
                return new Object[0];

            // Get the names of all inports and outports of the selected block
            String[] inports = blockref.getMask().getMaskInportNames();
            String[] outports = blockref.getMask().getMaskOutportNames();

            // Sort each group alphabetically
            Arrays.sort(inports, String.CASE_INSENSITIVE_ORDER);
            Arrays.sort(outports, String.CASE_INSENSITIVE_ORDER);

            // The capacity allows room for the two group headers.
            List<Object> items = new ArrayList<>(inports.length + outports.length + 2);
            // A header is added only when its group is non-empty, so a block with no ports yields
            // an empty list.
            if (inports.length > 0) {
                items.add(new PortGroup("Inports"));
                for (String name : inports) {
                    items.add(name);
                }
            }
            if (outports.length > 0) {
                items.add(new PortGroup("Outports"));
                for (String name : outports) {
                    items.add(name);
                }
            }
            return items.toArray();
        } else
            return new Object[0];
    }

    /**
     * Sorting makes each call return the same order, which keeps getSize and getElementAt
     * consistent as long as the block does not change in between.
     */
    public int getSize() {
        // Number of displayed entries: both port names and group headers.
        // Calling the helper method and returning the number of returned
        // port names.
        return getGroupedPortNames().length;
    }

    public Object getElementAt(int index) {
        // Port names and group headers are ordered the same way in both the
        // size and the element lookup. So simply return the entry at index
        // in the grouped port names list.
        Object[] items = getGroupedPortNames();
        // An index out of range yields null instead of throwing an exception.
        if (index >= 0 && index < items.length) {
            return items[index];
        } else
            return null;
    }

    /**
     * Header objects are rejected here, so the selection can only ever be a port name.
     */
    public void setSelectedItem(Object selection) {
        // Group headers are not selectable.
        if (selection instanceof PortGroup)
            return;
        try {
            SourceConfigType src = srcPanel.getSource();
            if (src != null && src instanceof BlockPortSource) {
                srcPanel.setSource(new BlockPortSource(
                        ((BlockPortSource) src).getBlock(), selection.toString()
                ));
            }
        } catch (Exception ex) {
            logger.error(ex);
            JOptionPane.showMessageDialog(srcPanel, ex.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
        }
    }

    public Object getSelectedItem() {
        SourceConfigType src = srcPanel.getSource();
        if (src != null && src instanceof BlockPortSource)
            return ((BlockPortSource) src).getPortName();
        else
            return null;
    }

}
