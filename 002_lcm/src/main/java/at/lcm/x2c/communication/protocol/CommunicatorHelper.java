package at.lcm.x2c.communication.protocol;

import at.lcm.communication.hardware.HwInterface;
import at.lcm.x2c.gui.communicator.Communicator;

/**
 * Helper that sets up the protocol of a Communicator.
 */
public final class CommunicatorHelper {

   /**
    * The Communicator whose protocol both methods replace.
    */
   private Communicator comm;

   /**
    * Constructs a tool box for the specified Communicator.
    */
   public CommunicatorHelper(Communicator comm) {
      this.comm = comm;
   }

   /**
    * Sets the communicator's protocol to the L-NET protocol obtained from
    * <code>ProtocolFactory.get()</code> for the specified HW interface.
    *
    * @param hwi  serial interface to be used
    * @param node L-NET node number for this host to be used
    */
   public void getLNet(HwInterface hwi, int node) {
      // The protocol from the factory is set with the flag false, the same as in connectLNet.
      comm.setProtocol(ProtocolFactory.get(hwi, node), false);
   }

   /**
    * Sets the communicator's protocol to the L-NET protocol connected by
    * <code>ProtocolFactory.connect()</code> on the specified HW interface.
    *
    * @param hwi  serial interface to be used
    * @param node L-NET node number for this host to be used
    * @param newestFirst
    *       the version selection rule passed on to the protocol factory
    */
   public void connectLNet(HwInterface hwi, int node
         , boolean newestFirst) throws Exception {
      // If connect throws, setProtocol is never called and the previous protocol stays in place.
      comm.setProtocol(
            ProtocolFactory.connect(hwi, node, newestFirst)
            , false);
   }
}
