package at.lcm.x2c.gui.scope.powerview;

import at.lcm.x2c.gui.scope.common.CursorLegendBlock.Row;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;

/**
 * The measured quantities of the phase table, with their labels and descriptions. Harmonic
 * distortion comes last.
 */
public enum PowerQuantity {

    F("f", "Frequency of the fundamental"),
    U_RMS("U_rms", "RMS voltage, harmonics included"),
    I_RMS("I_rms", "RMS current, harmonics included"),
    U1("U₁", "RMS voltage of the fundamental"),
    I1("I₁", "RMS current of the fundamental"),
    P("P", "Active power, mean of u · i"),
    S("S", "Apparent power, U_rms · I_rms"),
    Q1("Q₁", "Reactive power of the fundamental, U₁ · I₁ · sin φ₁"),
    D("D", "Distortion power, √(S² − P² − Q₁²)"),
    Q("Q", "Total reactive power, √(S² − P²)"),
    PF("PF", "Power factor, P / S"),
    COS_PHI1("cos φ₁", "Displacement factor of the fundamental"),
    PHI1("φ₁", "Phase of U₁ minus phase of I₁"),
    THD_U("THD_U", "Voltage harmonics 2 … N over the fundamental"),
    THDN_U("THD+N_U", "Voltage without DC and fundamental, over the fundamental"),
    THD_I("THD_I", "Current harmonics 2 … N over the fundamental"),
    THDN_I("THD+N_I", "Current without DC and fundamental, over the fundamental");

    /** Label of a quantity — what the table shows. */
    private final String label;

    /** The longer description of the quantity. */
    private final String description;

    private PowerQuantity(final String label, final String description) {
        this.label = label;
        this.description = description;
    }

    public String getLabel() {
        return this.label;
    }

    public String getDescription() {
        return this.description;
    }

    /**
     * @return true for the harmonic distortion quantities
     */
    public boolean isThd() {
        return this == THD_U
                || this == THDN_U
                || this == THD_I
                || this == THDN_I;
    }

    /**
     * @param shown the quantities to show
     * @return true when a harmonic distortion quantity is among them
     */
    public static boolean needsHarmonicCount(final Set<PowerQuantity> shown) {
        if (shown != null) {
            for (final PowerQuantity q : shown) {
                if (q.isThd()) {
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    public String toString() {
        return this.label;
    }

    // ---- Persistence of the row selection ------------------------------------------

    /** Separator of the stored name list. */
    private static final String LIST_SEPARATOR = ","; // enum names carry neither a comma nor whitespace

    /**
     * The shown quantities cut from the full row list, in the row order of the table.
     *
     * @param rows all live rows of the phase table
     * @param shown the quantities to show
     * @return the rows to show — empty for an empty or null quantity set
     */
    static List<Row> shownRows(final List<Row> rows, final Set<PowerQuantity> shown) {
        final List<Row> result = new ArrayList<Row>();
        if (shown == null) {
            return result;
        }
        // The output keeps the row order of the table, not the iteration order of the set.
        for (final Row row : rows) { // die Zeilenordnung gehoert der Tabelle, nicht der Auswahl
            for (final PowerQuantity quantity : shown) {
                // A quantity is matched to a row by its label, so row labels must equal the enum
                // labels exactly.
                if (quantity.label.equals(row.getLabel())) {
                    result.add(row); // das Label *ist* die Zuordnung
                    break;
                }
            }
        }
        return result;
    }

    /**
     * Parses a stored list of quantity names.
     *
     * null means all quantities. A stored empty String means none. Unknown names are skipped.
     *
     * @param names the stored names, null for the default
     * @return the shown quantities
     */
    public static EnumSet<PowerQuantity> parse(final String names) {
        if (names == null) {
            return EnumSet.allOf(PowerQuantity.class);
        }
        final EnumSet<PowerQuantity> selection = EnumSet.noneOf(PowerQuantity.class);
        // "P,,S" gives {P, S}; empty pieces and unknown names are dropped, so stored lists from
        // other sets of quantities still load.
        for (final String name : names.split(LIST_SEPARATOR)) {
            final String trimmed = name.trim();
            if (trimmed.length() == 0) {
                continue;
            }
            try {
                selection.add(valueOf(trimmed));
            } catch (final IllegalArgumentException unknown) {
                // unbekannter Name, uebersprungen
            }
        }
        return selection;
    }

    /**
     * Joins the names of the given quantities for storage, in declaration order.
     *
     * @param selection the quantities to show
     * @return the stored list of names
     */
    public static String format(final Set<PowerQuantity> selection) {
        final StringBuilder text = new StringBuilder();
        // An empty string is returned for null, which parse reads back as no quantities, not all.
        if (selection == null) {
            return "";
        }
        for (PowerQuantity quantity : values()) {
            if (selection.contains(quantity)) {
                if (text.length() > 0) {
                    text.append(LIST_SEPARATOR);
                }
                // The enum name is stored, not the label, since labels hold non-ASCII signs and
                // parse uses valueOf.
                text.append(quantity.name());
            }
        }
        return text.toString();
    }
}
