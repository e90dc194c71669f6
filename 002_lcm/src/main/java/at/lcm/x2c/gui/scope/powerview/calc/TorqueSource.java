package at.lcm.x2c.gui.scope.powerview.calc;

/**
 * Where the torque comes from:
 *
 * <ul>
 *   <li>{@link #NONE} — no torque input configured.</li>
 *   <li>{@link #CHANNEL} — read from a torque channel.</li>
 *   <li>{@link #ESTIMATE} — estimated.</li>
 * </ul>
 */
public enum TorqueSource {
    /**
     * Reordering constants changes their ordinals.
     */
    NONE,
    CHANNEL,
    ESTIMATE
}
