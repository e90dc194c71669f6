package at.lcm.x2c.communication.protocol;

/**
 * A protocol that addresses its target by an LNet node number.
 */
public interface ILNet {

   /**
    * @return the LNet node number of the target
    */
   int getNode();

   /**
    * @param node the LNet node number of the target
    */
   void setNode(int node);
}
