package at.lcm.x2c.gui.scope.powerview.calc;

/**
 * Where the rotor speed comes from:
 *
 * <ul>
 *   <li>{@link #NONE} — no speed source.</li>
 *   <li>{@link #CHANNEL} — read from a speed channel.</li>
 *   <li>{@link #ANGLE} — derived from an angle channel.</li>
 *   <li>{@link #FREQUENCY} — derived from a frequency channel.</li>
 * </ul>
 */
public enum SpeedSource {
    /**
     * Order is part of the enum's ordinal; reordering changes ordinal and compareTo results.
     */
    NONE,
    CHANNEL,
    ANGLE,
    FREQUENCY
}
