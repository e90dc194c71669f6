package at.lcm.x2c.communication.protocol;

/**
 * The target answered an LNet request with an error code.
 *
 * Faults of the link itself (timeout, checksum, frame length) are reported as IOException
 * instead.
 */
public class LNetException extends Exception {

   private static final long serialVersionUID = 1L;

   /**
    * @param serviceId service of the failed request
    * @param errorCode error code sent by the target
    * @param msg description of the error
    */
   public LNetException(int serviceId, int errorCode, String msg) {
      super(msg);
   }
}
