/*
 * Adds frame-level CAN operations to the generic byte-stream hardware interface: sending and
 * receiving single messages, and adding or clearing receive filters by identifier.
 */
package at.lcm.communication.hardware;

import java.io.IOException;

public abstract class CanInterface extends HwInterface {

  public abstract CanMessage readMessage() throws IOException;

  public abstract void writeMessage(CanMessage msg) throws IOException;

  public abstract void addFilter(int cobID) throws IOException;

  public abstract void clearFilter() throws IOException;

}
