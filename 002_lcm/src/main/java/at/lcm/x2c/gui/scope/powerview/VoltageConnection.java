package at.lcm.x2c.gui.scope.powerview;

/** How the voltage channels are measured: phase-to-neutral or line-to-line. */
public enum VoltageConnection {

    /**
     * The display text is shown by the selection, not the constant name.
     */
    PHASE("Phase-to-neutral"), LINE("Line-to-line");

    private final String text;

    private VoltageConnection(String text) {
        this.text = text;
    }

    /** Display text of the choice. */
    public String getText() {
        return text;
    }

}
