package at.lcm.x2c.communication.protocol;

import java.io.Serializable;
import java.util.Calendar;

/**
 * Device data decoded by update() from one reply. Until then, numbers are zero and the dates and
 * state are null.
 */
public class DeviceInfo implements Serializable {
   private static final long serialVersionUID = 1L;
   private int bootloaderVersion;
   private int appVersion;
   private int maxCommSize;
   private int processorId;
   private DspState state;
   private int eventType;
   private long eventId;
   private long tablestructAddr;
   private Calendar bootloaderDate, appDate;


   protected DeviceInfo() {
   }

   /**
    * data holds one byte per element, and multi-byte fields are little-endian. For example, 0x34
    * then 0x12 give bootloaderVersion 0x1234 = 4660. Layout: versions 2+2, maxCommSize 1 (below
    * v6) or 2, processorId 2, two 13-char dates, state 1, eventType 2, eventId 4, then the table
    * struct address 4 from v5 on. From v6 this totals 45 elements.
    */
   protected void update(short[] data) throws Exception {
      int cnt = 0;
      bootloaderVersion  = (data[cnt] + (data[cnt + 1] << 8)); cnt+=2;
      appVersion = (data[cnt] + (data[cnt + 1] << 8)); cnt+=2;
      // bootloader v6 onwards sends a 16 bit maxCommSize
      if (bootloaderVersion < 6) {
         // Before bootloader v6, maxCommSize is a single element, which shifts every later offset
         // by one.
         maxCommSize = data[cnt]; cnt++;
      }
      else {
         maxCommSize = (data[cnt] + (data[cnt + 1] << 8)); cnt+=2;
      }

      processorId = (data[cnt] + (data[cnt + 1] << 8)); cnt+=2;

      StringBuilder bootloaderDateString = new StringBuilder(13);
      for (int i = 0; i < 13; i++) {
          bootloaderDateString.append((char)data[cnt + i]);
      }
      cnt += 13;
      // The date is null when the text is not 13 chars long or starts with an unknown month.
      bootloaderDate = getCompilerDate(bootloaderDateString.toString());

      StringBuilder appDateString = new StringBuilder(13);
      for (int i = 0; i < 13; i++) {
          appDateString.append((char)data[cnt + i]);
      }
      cnt += 13;
      appDate = getCompilerDate(appDateString.toString());

      // Throws IllegalStateException for a state value outside 0 to 5.
      state = DspState.fromValue(data[cnt++]);

      eventType = (data[cnt] + (data[cnt + 1] << 8)); cnt+=2;
      // The upper bytes are shifted as long so that bit 31 cannot make the sum negative. For
      // example, 0xFF at offset +3 adds 4278190080.
      eventId = (data[cnt] + ((long)data[cnt + 1] << 8) + ((long)data[cnt + 2] << 16) + ((long)data[cnt + 3] << 24));
      cnt+=4;

      if (bootloaderVersion < 5) {
         // Bootloaders before v5 send no table struct address, so 0 is stored instead.
         tablestructAddr = 0;
      }
      else {
         tablestructAddr = (data[cnt] + ((long)data[cnt + 1] << 8) + ((long)data[cnt + 2] << 16)
            + ((long)data[cnt + 3] << 24));
      }
   }

   /**
    * Returns the monitor version.
    * @deprecated
    *    Use <code>getBootloaderVersion()</code> instead.
    */
   @Deprecated
   public int getMonitorVersion() {
      return getBootloaderVersion();
   }

   /**
    * Returns the bootloader version.
    */
   public int getBootloaderVersion() {
      return bootloaderVersion;
   }

   /**
    * Returns the application version.
    */
   public int getApplicationVersion() {
      return appVersion;
   }

   /**
    * Expects exactly 13 chars: month abbreviation (3), day (2), year (4), hour (2), minute (2). A
    * field padded with blanks is trimmed, and a non-numeric field throws NumberFormatException.
    * Seconds are set to 0, while milliseconds keep the current time's value.
    */
   private static Calendar getCompilerDate(String compDate) {
       if (compDate == null) {
           return null;
       }
       if (compDate.length() != 13) {
           return null;
       }
       String monthName = compDate.substring(0, 3);
       int month;
       if (monthName.equals("Jan")) {
           month = Calendar.JANUARY;
       }
       else if (monthName.equals("Feb")) {
           month = Calendar.FEBRUARY;
       }
       else if (monthName.equals("Mar")) {
           month = Calendar.MARCH;
       }
       else if (monthName.equals("Apr")) {
           month = Calendar.APRIL;
       }
       else if (monthName.equals("May")) {
           month = Calendar.MAY;
       }
       else if (monthName.equals("Jun")) {
           month = Calendar.JUNE;
       }
       else if (monthName.equals("Jul")) {
           month = Calendar.JULY;
       }
       else if (monthName.equals("Aug")) {
           month = Calendar.AUGUST;
       }
       else if (monthName.equals("Sep")) {
           month = Calendar.SEPTEMBER;
       }
       else if (monthName.equals("Oct")) {
           month = Calendar.OCTOBER;
       }
       else if (monthName.equals("Nov")) {
           month = Calendar.NOVEMBER;
       }
       else if (monthName.equals("Dec")) {
           month = Calendar.DECEMBER;
       }
       else {
           return null;
       }
       int day = Integer.valueOf(compDate.substring(3, 5).trim()).intValue();
       int year = Integer.valueOf(compDate.substring(5, 9).trim()).intValue();
       int hour = Integer.valueOf(compDate.substring(9, 11).trim()).intValue();
       int minute = Integer.valueOf(compDate.substring(11, 13).trim()).intValue();

       Calendar cal = Calendar.getInstance();
       cal.set(year, month, day, hour, minute, 0);

       return cal;
   }

   public int getMaxCommSize() {
      return maxCommSize;
   }

   /**
    * Returns the processor ID of the device.
    * Can be used to identify the processor model or variant.
    */
   public int getProcessorId() {
      return processorId;
   }

   /**
    * Returns the base address of the application's tablestructure.
    */
   public long getTablestructAddress() {
      return tablestructAddr;
   }

   /**
    * @deprecated
    *    Use <code>getBootloaderCalendar()</code> instead.
    */
   @Deprecated
   public Calendar getMonitorCalendar() {
      return getBootloaderCalendar();
   }

   /**
    * Returns a Calendar object representing the build time / date
    * of the bootloader.
    */
   public Calendar getBootloaderCalendar() {
      return bootloaderDate;
   }

   /**
    * Returns a Calendar object representing the build time / date
    * of the application.
    */
   public Calendar getApplicationCalendar() {
      return appDate;
   }

   /**
    * Returns the state of the processor on which the device runs.
    */
   public DspState getDspState() {
      return state;
   }

   /**
    * Returns the event type reported by the device.
    */
   public int getEventType() {
      return eventType;
   }

   /**
    * Returns the event ID reported by the device.
    */
   public long getEventId() {
      return eventId;
   }
}
