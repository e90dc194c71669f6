package at.lcm.x2c.gui.scope.plotview;

/** The rendering style of a single data source on a scope plot. */
public enum PlotType {
    /** Horizontal segments between successive values, suited to discrete values that jump
     * rather than flow. */
    STEP,
    /** Straight segments between successive points (the classic line graph). */
    LINE,
    /** Individual points, no connecting line. */
    DOTS
}
