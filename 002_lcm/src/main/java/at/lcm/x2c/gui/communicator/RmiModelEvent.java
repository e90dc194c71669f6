/*
 * Base event for model listeners, sent with the communicator as its source when a new model is
 * set.
 */
package at.lcm.x2c.gui.communicator;

import java.util.EventObject;

public class RmiModelEvent extends EventObject {

    private static final long serialVersionUID = 1L;

    public RmiModelEvent(Object source) {
        super(source);
    }
}
