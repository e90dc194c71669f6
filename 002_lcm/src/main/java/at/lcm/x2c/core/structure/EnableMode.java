package at.lcm.x2c.core.structure;

/**
 * What the outputs of disabled systems do while the enable signal is off.
 */
public enum EnableMode
{
    HELD, // hold values when disabled
    RESET // reset values when disabled
}
