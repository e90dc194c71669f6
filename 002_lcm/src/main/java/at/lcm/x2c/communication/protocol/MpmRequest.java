package at.lcm.x2c.communication.protocol;

/**
 * Values to be used in setModelParamMgmtRequest
 */
public enum MpmRequest {
      NONE(0),
      READ(1),
      WRITE(2),
      LOAD_INIT(3);

   private int value;

   MpmRequest(int v) {
            this.value = v;
   }

    /**
     * Package-private, so the numeric code is read only within this package.
     */
    int getValue() {
       return value;
    }
}
