package at.lcm.x2c.gui.scope.powerview.calc;

/**
 * How the per-leg voltage inputs are interpreted:
 *
 * <ul>
 *   <li>{@link #VOLTS} — the channels carry voltages [V] and are used as-is.</li>
 *   <li>{@link #DUTY_CYCLE} — the channels carry duty cycles and are scaled to
 *       voltage by half the DC-link voltage, {@code U = d · Udc / 2}. The DC-link
 *       voltage is taken per sample from an optional channel, falling back to a
 *       fixed value.</li>
 * </ul>
 */
public enum VoltageInput {
    /**
     * Reordering constants changes their ordinals.
     */
    VOLTS,
    DUTY_CYCLE
}
