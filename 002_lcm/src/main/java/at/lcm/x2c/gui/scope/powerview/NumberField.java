package at.lcm.x2c.gui.scope.powerview;

import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;

import javax.swing.JTextField;

/**
 * Commit-on-Enter / focus-loss number entry with validation: an invalid entry
 * (not a number, or outside the rule for the field) does not commit -- the field
 * beeps and restores the last good value, so a mistyped "abc" or "-5" never
 * reaches the listener.
 */
final class NumberField extends JTextField {

    private static final long serialVersionUID = 1L;

    /** What a committed value must satisfy. */
    enum Rule {
        /** {@code value > 0}. */
        POSITIVE,
        /** {@code value >= 0}. */
        NON_NEGATIVE,
        /** Integral and {@code >= 1}. */
        INTEGER_AT_LEAST_ONE
    }

    interface Listener {
        void valueCommitted(double value);
    }

    private final Rule rule;
    private final Listener listener;
    private double value;

    NumberField(int columns, Rule rule, Listener listener) {
        super(columns);
        this.rule = rule;
        this.listener = listener;
        // The initial value is 0, shown as "0" even when the rule would reject it; it stays until
        // a commit or setValue replaces it.
        setText(format(value));
        addActionListener((ActionEvent e) -> commit());
        addFocusListener(new FocusAdapter() {
            @Override
            public void focusLost(FocusEvent e) {
                commit();
            }
        });
    }

    /** Set the value shown, bypassing validation and the listener. */
    void setValue(double newValue) {
        value = newValue;
        setText(format(newValue));
    }

    /** The last committed or set value. */
    double getValue() {
        return value;
    }

    private void commit() {
        double typed;
        try {
            // Surrounding blanks are trimmed, so " 5 " commits as 5; an empty field parses to
            // nothing and is rejected.
            typed = Double.parseDouble(getText().trim());
        } catch (NumberFormatException e) {
            typed = Double.NaN;
        }
        if (!keepsRule(typed)) {
            Toolkit.getDefaultToolkit().beep();
            // Restore the last good value.
            setText(format(value));
            return;
        }
        setText(format(typed));
        // A retyped equal value, such as "5.0" over 5, reformats the text but does not notify; a
        // NaN set through setValue always differs, so the next valid commit notifies.
        if (typed != value) {
            value = typed;
            // Only a real change notifies the listener.
            listener.valueCommitted(typed);
        }
    }

    private boolean keepsRule(double candidate) {
        // parseDouble accepts "NaN" and "Infinity", so these are rejected here before the rule is
        // checked.
        if (Double.isNaN(candidate) || Double.isInfinite(candidate)) {
            return false;
        }
        switch (rule) {
            case POSITIVE:
                return candidate > 0.0;
            case NON_NEGATIVE:
                return candidate >= 0.0;
            default:
                // INTEGER_AT_LEAST_ONE: 3.0 passes, 2.5 and 0 fail.
                return candidate >= 1.0 && candidate == Math.rint(candidate);
        }
    }

    /** Minimal rendering: whole numbers without a decimal point. */
    static String format(double number) {
        // The 1e15 bound keeps the long cast exact; 2.0 renders as "2", 2.5 as "2.5", and 1e16
        // falls through to "1.0E16".
        if (number == Math.rint(number) && Math.abs(number) < 1e15) {
            return Long.toString((long) number);
        }
        return Double.toString(number);
    }
}
