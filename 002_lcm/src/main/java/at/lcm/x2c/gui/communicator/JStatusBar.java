package at.lcm.x2c.gui.communicator;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.border.BevelBorder;

import net.miginfocom.swing.MigLayout;

/**
 *
 * Class for generating a status bar with multiple fields
 *
 *
 */
public class JStatusBar extends JPanel {

    private static final long serialVersionUID = 1L;
    private JLabel[] fields;

    /**
     * Create a one-fielded status bar
     */
    public JStatusBar() {
        this(1);        // one field
    }
    /**
     * Create multi-field status bar
     * @param noFields The number of fields
     */
    public JStatusBar(int noFields) {
        // Zero fields gives an empty bar. A negative count throws NegativeArraySizeException.
        fields = new JLabel[noFields];
        initComponents();
    }

    /**
     * Initialize components
     */
    private void initComponents() {
        int len = fields.length;

        // Wrapping after len components keeps all fields in a single row.
        setLayout(new MigLayout("wrap " + len));
        for (int i = 0; i < len; i++) {
            fields[i] = new JLabel();
            add(fields[i]);
        }

        setBorder(BorderFactory.createBevelBorder(BevelBorder.LOWERED));
    }

    /**
     * Set text of the selected field
     * @param noField The field number
     * @param text The text to put in
     */
    public void setText(int noField, String text) {
        // noField is a zero-based index, and an out-of-range index throws
        // ArrayIndexOutOfBoundsException. The tooltip repeats the text so a truncated label can
        // still be read.
        fields[noField].setText(text);
        fields[noField].setToolTipText(text);
    }
}
