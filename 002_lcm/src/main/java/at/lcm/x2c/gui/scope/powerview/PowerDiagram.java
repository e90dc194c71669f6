package at.lcm.x2c.gui.scope.powerview;

/**
 * The diagram kinds of the power view.
 */
public enum PowerDiagram {

    PHASORS,
    DQ
}
