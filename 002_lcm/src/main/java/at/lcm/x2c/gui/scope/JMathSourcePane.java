/*
 * Edits one math channel of a Scope, chosen by mathIndex: a function combo plus one or two operand
 * combos listing the display channels the channel may use. User changes write straight into the
 * MathChannelConfig, then updateGui rebuilds all combos from that config and listeners are told
 * the overall channel index. While updateGui changes selections, the updating flag makes the
 * action listeners return early, so refilling the combos does not write back or fire changes. The
 * layout switches between prefix and infix order according to the function's operand count.
 */
package at.lcm.x2c.gui.scope;

import at.lcm.x2c.scope.ChannelConfig;
import at.lcm.x2c.scope.MathChannelConfig;
import at.lcm.x2c.scope.Scope;

import java.util.ArrayList;
import java.util.List;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JComboBox;
import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;

public class JMathSourcePane extends JPanel {

    private static final long serialVersionUID = 1L;

    private final Scope scope;
    private final int mathIndex;

    private JComboBox<MathChannelConfig.Function> cmbFunction;
    private JComboBox<Operand> cmbSourceA;
    private JComboBox<Operand> cmbSourceB;

    private final List<JSourcePane.ConfigChangedListener> listener;
    /**
     * Set only while updateGui runs.
     */
    private boolean updating;
    private boolean editable = true;
    /**
     * Starts at 0, so the first arrange call with a nonzero operand count always lays out the
     * combos.
     */
    private int arrangedOperands;

    public JMathSourcePane(Scope scope, int mathIndex) {
        this.scope = scope;
        this.mathIndex = mathIndex;
        this.listener = new ArrayList<>();

        // The combos must exist before updateGui reads and fills them.
        draw();
        updateGui();
    }

    public void addConfigChangedListener(JSourcePane.ConfigChangedListener listener) {
        this.listener.add(listener);
    }

    private void fireChangedChannelConfig() {
        for (JSourcePane.ConfigChangedListener curListener : listener) {
            // Math channels come after the regular channels, so with 4 channels and mathIndex 1
            // the reported index is 5.
            curListener.changedChannelConfig(scope.getChannelSize() + mathIndex);
        }
    }

    private MathChannelConfig getMathChannel() {
        return scope.getMathChannelConfig(mathIndex);
    }

    private void draw() {
        setLayout(new MigLayout("gapx 4px, ins 0"));

        cmbFunction = new JComboBox<>(MathChannelConfig.Function.values());
        cmbFunction.setToolTipText("Operation carried out on the source channels");
        cmbFunction.addActionListener(e -> {
            if (updating) {
                return;
            }
            getMathChannel().setFunction((MathChannelConfig.Function) cmbFunction.getSelectedItem());
            updateGui();
            fireChangedChannelConfig();
        });

        cmbSourceA = new JComboBox<>();
        cmbSourceA.setToolTipText("First source channel");
        cmbSourceA.addActionListener(e -> commitOperand(true));

        cmbSourceB = new JComboBox<>();
        cmbSourceB.setToolTipText("Second source channel");
        cmbSourceB.addActionListener(e -> commitOperand(false));
    }

    /**
     * Places two-operand functions in infix order (A, function, B) and others in prefix order
     * (function, A). The B combo is still filled but not added in the prefix case. Focus is
     * restored because removeAll detaches the focused function combo.
     */
    private void arrange(int operands) {
        if (operands == arrangedOperands) {
            return;
        }
        arrangedOperands = operands;

        boolean hadFocus = cmbFunction.isFocusOwner();

        removeAll();
        if (operands > 1) {
            add(cmbSourceA);
            add(cmbFunction);
            add(cmbSourceB);
        } else {
            add(cmbFunction);
            add(cmbSourceA);
        }

        revalidate();
        repaint();

        if (hadFocus) {
            cmbFunction.requestFocusInWindow();
        }
    }

    private void commitOperand(boolean first) {
        if (updating) {
            return;
        }
        Operand operand = (Operand) (first ? cmbSourceA.getSelectedItem() : cmbSourceB.getSelectedItem());
        // A null selection is stored as source index -1.
        int index = (operand == null) ? -1 : operand.index;

        if (first) {
            getMathChannel().setSourceA(index);
        } else {
            getMathChannel().setSourceB(index);
        }

        updateGui();
        fireChangedChannelConfig();
    }

    public void setEditable(boolean newEditable) {
        this.editable = newEditable;
        updateGui();
    }

    /**
     * The finally block clears the flag even if reading the config throws. The combos are enabled
     * only when the channel is enabled and the pane is editable.
     */
    public void updateGui() {
        updating = true;
        try {
            MathChannelConfig math = getMathChannel();

            cmbFunction.setSelectedItem(math.getFunction());
            fillOperands(cmbSourceA, math.getSourceA());
            fillOperands(cmbSourceB, math.getSourceB());
            arrange(math.getFunction().getOperandCount());

            boolean enabled = math.isEnabled() && editable;
            cmbFunction.setEnabled(enabled);
            cmbSourceA.setEnabled(enabled);
            cmbSourceB.setEnabled(enabled);
        } finally {
            updating = false;
        }
    }

    /**
     * Builds a new model each time, keeping only enabled display channels that the math channel
     * accepts as a source. If the stored index is not among them (for example, a disabled channel
     * 2), the combo ends with a null selection.
     */
    private void fillOperands(final JComboBox<Operand> combo, int selected) {
        DefaultComboBoxModel<Operand> model = new DefaultComboBoxModel<>();
        MathChannelConfig math = getMathChannel();

        Operand current = null;
        for (int i = 0; i < scope.getDisplayChannelSize(); i++) {
            ChannelConfig channel = scope.getDisplayChannel(i);
            if (channel == null || !channel.isEnabled() || !math.canUseAsSource(i)) {
                continue;
            }
            Operand operand = new Operand(i, scope.getDisplayChannelName(i), channel);
            model.addElement(operand);
            if (i == selected) {
                current = operand;
            }
        }

        combo.setModel(model);
        combo.setSelectedItem(current);
    }

    /**
     * Keeps the scope's display-channel index with the label shown in the combo. The label reads
     * "name (label)", or just the name when the channel's display label is empty.
     */
    private static final class Operand {

        private final int index;
        private final String text;

        Operand(int index, String name, ChannelConfig channel) {
            this.index = index;
            String label = channel == null ? "" : channel.getDisplayLabel();
            this.text = label.length() > 0 ? name + " (" + label + ")" : name;
        }

        @Override
        public String toString() {
            return text;
        }

    }

}
