/*
 * Renders each source type entry as a label and greys out entries that cannot be used: Block when
 * the model has no port blocks, and Variable when there is no variable list or the list is empty.
 * The same label instance is set up again and returned for every cell.
 */
package at.lcm.x2c.gui.scope;

import at.lcm.x2c.core.structure.Model;
import at.lcm.x2c.scope.ScopeUtils;

import java.awt.Component;

import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.ListCellRenderer;
import javax.swing.border.EmptyBorder;

public class SrcSelectionRenderer extends JLabel implements ListCellRenderer<String> {
    /** Serial version UID */
    private static final long serialVersionUID = 1L;

    private JSourcePane srcPanel;

    SrcSelectionRenderer(JSourcePane _srcPanel) {
        // Keep reference to calling form
        this.srcPanel = _srcPanel;

        // Use label as base class
        this.setOpaque(true);
        // The label is made opaque above so that the background color chosen for each cell is
        // painted; the empty border adds one pixel of padding.
        this.setBorder(new EmptyBorder(1, 1, 1, 1));
    }

    public Component getListCellRendererComponent(JList<? extends String> list,
            String value, int index, boolean isSelected, boolean cellHasFocus) {
        boolean isCellSelectable = true;
        Model mdl = srcPanel.scope.getModel();

        // Show string representation of entry
        setText(value.toString());
        // The tooltip defaults to the label text and is replaced below with the reason when an
        // entry is unavailable.
        setToolTipText(value.toString());

        if (value.toString().equals(SourceType.BLOCKPORT.toString()) &&
                ScopeUtils.getPortBlocks(mdl).length == 0) {
            setToolTipText("No blocks found in model");
            isCellSelectable = false;
        }

        if (value.toString().equals(SourceType.VARNAME.toString())) {
            if (srcPanel.varNames == null) {
                setToolTipText("MAP file not supported for generic targets");
                isCellSelectable = false;
            } else if (srcPanel.varNames.length == 0) {
                setToolTipText("No variables found");
                isCellSelectable = false;
            }
        }

        // Disabling only changes how the entry looks; SrcSelectionModel.setSelectedItem makes the
        // same port block and variable list checks itself.
        setEnabled(isCellSelectable);

        // Set colors based on selection and selectability
        if (isSelected && isCellSelectable) {
            setBackground(list.getSelectionBackground());
            setForeground(list.getSelectionForeground());
        } else {
            setBackground(list.getBackground());
            setForeground(list.getForeground());
        }

        return this;
    }
}
