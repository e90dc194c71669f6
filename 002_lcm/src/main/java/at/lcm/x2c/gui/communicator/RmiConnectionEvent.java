/*
 * Event sent to connection listeners when a communicator disconnects or shuts down; it carries
 * only its source.
 */
package at.lcm.x2c.gui.communicator;

import java.util.EventObject;

public class RmiConnectionEvent extends EventObject {

    private static final long serialVersionUID = 1L;

    public RmiConnectionEvent(Object source) {
        super(source);
    }
}
