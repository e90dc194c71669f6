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
    * @param msg description of the error, with the service and the target's error code
    */
   public LNetException(String msg) {
      // The message carries all detail; service and error code are kept in no separate field.
      super(msg);
   }
}
