package at.lcm.x2c.communication.protocol;

/**
 * DSP states
 */
public enum DspState {

   /**
    * The monitor state is deprecated - use <code>BOOTLOADER</code> instead
    */
   @Deprecated
   MONITOR((short) 0x00),

   /**
    * Bootloader state - download and debugging of application are possible in
    * this state, but the application is not running
    */
   BOOTLOADER((short) 0x00),

   /**
    * Application loaded state - application downloaded, but not initialized.
    * Debugging is possible
    */
   PROGRAM_LOADED((short) 0x01),

   /**
    * Idle state - debugging possible - SW reset (user reboot) is not possible
    * because application is already shut down
    */
   IDLE((short) 0x02),

   /**
    * Initialization state in run mode - the application is running but waiting
    * for appropriate run mode (this state should be left within a short period
    * of time)
    */
   INIT((short) 0x03),

   /**
    * Application main loop state in POWEROFF mode - downloads and debugging
    * are possible - the application is running
    */
   RUN_POWEROFF((short) 0x04),

   /**
    * Application main loop state in POWERON mode - downloads and debugging
    * are possible - the application is running
    */
   RUN_POWERON((short) 0x05);

   private final short dspValue;

   private DspState(short dspValue) {
      this.dspValue = dspValue;
   }

   /**
    * The value exchanged with the device. MONITOR and BOOTLOADER both give 0.
    */
   public short getValue() {
      return dspValue;
   }

   /**
    * Value 0 always yields BOOTLOADER, never the deprecated MONITOR that shares it. Any value
    * outside 0 to 5 throws IllegalStateException.
    */
   public static DspState fromValue(short dspValue) {
      switch (dspValue) {
         case 0x00:
            return BOOTLOADER;
         case 0x01:
            return PROGRAM_LOADED;
         case 0x02:
            return IDLE;
         case 0x03:
            return INIT;
         case 0x04:
            return RUN_POWEROFF;
         case 0x05:
            return RUN_POWERON;
         default:
            throw new IllegalStateException("Invalid DSP state value");
      }
   }
}
