package at.lcm.x2c.gui.scope.powerview;

/**
 * The eleven roles of the power view: six phase quantities, DC voltage and DC current, angle,
 * speed and torque — one channel each.
 */
public enum PowerRole {

    UA("Ua", "U_a"),
    UB("Ub", "U_b"),
    UC("Uc", "U_c"),
    IA("Ia", "I_a"),
    IB("Ib", "I_b"),
    IC("Ic", "I_c"),
    UDC("Udc", "U_dc"),
    IDC("Idc", "I_dc"),
    ANGLE("Angle", "Angle"),
    SPEED("Speed", "Speed"),
    TORQUE("Torque", "Torque");

    /** The name of the role in the XML settings. */
    private final String xmlName;

    /** The label shown for the role. */
    private final String label;

    private PowerRole(final String xmlName, final String label) {
        this.xmlName = xmlName;
        this.label = label;
    }

    public String getXmlName() {
        return this.xmlName;
    }

    public String getLabel() {
        return this.label;
    }
}
