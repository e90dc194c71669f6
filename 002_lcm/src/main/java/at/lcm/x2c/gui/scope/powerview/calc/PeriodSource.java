package at.lcm.x2c.gui.scope.powerview.calc;

/** Which channel an electrical period was recognized from. */
public enum PeriodSource {
    /**
     * The text is shown to the user; the constant names are not.
     */
    ANGLE("angle"),
    VOLTAGES("voltages"),
    VOLTAGE("voltage"),
    CURRENTS("currents"),
    CURRENT("current");

    private final String text;

    PeriodSource(String text) {
        this.text = text;
    }

    public String getText() {
        return text;
    }
}
