/*
 * Binds an AxisRange to three Swing controls: an Auto checkbox for automatic scaling and two text
 * fields for the manual minimum and maximum. User edits write straight into the shared AxisRange
 * object and then call the listener. show() copies the range back into the controls with the
 * updating flag set, so that those programmatic writes neither notify the listener nor commit
 * anything. Text field values are committed on Enter, or when focus leaves the pair of fields.
 */
package at.lcm.x2c.gui.scope.common;

import java.awt.Toolkit;
import java.awt.event.ActionListener;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;

import javax.swing.JCheckBox;
import javax.swing.JPanel;
import javax.swing.JTextField;

/**
 * GUI row holding an axis range: the Auto checkbox plus the Min and Max text fields.
 */
public final class AxisRangeRow {

    public interface ChangeListener {

        /**
         * Notifies the new values after the user changed the GUI controls.
         */
        void rangeChanged();
    }

    private final AxisRange axis;

    private final ChangeListener listener;

    private final JCheckBox auto = new JCheckBox("Auto");

    private final JTextField min;

    private final JTextField max;

    /**
     * Set while show() writes the controls, so the checkbox action and commit() ignore the events
     * that those writes raise.
     */
    private boolean updating;

    public AxisRangeRow(final AxisRange axis, final int columns,
            final ChangeListener listener) {
        this.axis = axis;
        this.listener = listener;
        min = new JTextField(columns);
        max = new JTextField(columns);
        auto.addActionListener(e -> {
            if (updating) {
                return;
            }
            this.axis.auto = auto.isSelected();
            showEnabled();
            this.listener.rangeChanged();
        });
        final ActionListener commit = e -> commit();
        // Moving focus between min and max is skipped so that a half-edited pair is not rejected
        // early; for example, with a range of 0..1, typing 5 into min and then tabbing to max
        // would otherwise fail isValid, beep and reset min.
        final FocusAdapter commitOnLeave = new FocusAdapter() {

            @Override
            public void focusLost(final FocusEvent e) {
                // no commit while the focus moves between the two fields
                if ((e.getOppositeComponent() == min)
                        || (e.getOppositeComponent() == max)) {
                    return;
                }
                commit();
            }
        };
        min.addActionListener(commit);
        max.addActionListener(commit);
        min.addFocusListener(commitOnLeave);
        max.addFocusListener(commitOnLeave);
        // Fills the controls from the initial range and sets the fields' enabled state to match
        // it.
        show();
    }

    public void addTo(final JPanel pane) {
        pane.add(auto);
        pane.add(min);
        pane.add(max);
    }

    public void show() {
        updating = true;
        try {
            auto.setSelected(axis.auto);
            min.setText(Double.toString(axis.min));
            max.setText(Double.toString(axis.max));
            showEnabled();
        } finally {
            updating = false;
        }
    }

    public JTextField getMinField() {
        return min;
    }

    public JTextField getMaxField() {
        return max;
    }

    private void showEnabled() {
        // The manual fields are editable only while automatic scaling is off.
        min.setEnabled(!axis.auto);
        max.setEnabled(!axis.auto);
    }

    /**
     * Commits the edited values: invalid input beeps and restores the previous values.
     */
    private void commit() {
        if (updating) {
            return;
        }
        final double newMin = parse(min.getText());
        final double newMax = parse(max.getText());
        // Rejects NaN from unparsable text, infinite values and any min that is not below max; for
        // example, "2" and "2" beeps and restores the old values.
        if (!AxisRange.isValid(newMin, newMax)) {
            Toolkit.getDefaultToolkit().beep();
            // restore the fields from the unchanged range
            min.setText(Double.toString(axis.min));
            max.setText(Double.toString(axis.max));
            return;
        }
        // An unchanged pair returns without notifying, so a focus loss with no edit does not call
        // the listener.
        if ((newMin == axis.min) && (newMax == axis.max)) {
            return;
        }
        axis.min = newMin;
        axis.max = newMax;
        listener.rangeChanged();
    }

    /**
     * Unparsable text maps to NaN so that AxisRange.isValid rejects it rather than the exception
     * escaping the event handler.
     */
    private static double parse(final String text) {
        try {
            return Double.parseDouble(text.trim());
        } catch (final NumberFormatException e) {
            return Double.NaN;
        }
    }
}
