/*
 * Reads a linker map file into MapFileData, and convertMap2Xml saves that result with saveXML. The
 * format is chosen by the first marker line found: "BuildAttributes" selects the column-typed
 * layout (Keil, IAR), and "Linker script and memory map" selects the two-column layout (Atollic).
 * In the first layout, rows typed "Data" become variable symbols and rows typed "Thumb" become
 * code symbols. In the second layout, plain address/name pairs are added. If neither marker
 * appears, the result is empty.
 */
package at.lcm.x2c.communication.dsp;

import at.lcm.x2c.utils.MapFileData;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.math.BigInteger;

/**
 * Processor information for STMicroelectronics devices.
 */
public class STMicroelectronics extends ProcessorInfo {

   private static final long serialVersionUID = 1L;

   /**
    * Vendor code that every constructor passes to ProcessorInfo.
    */
   protected static final short VENDOR_ID = 3;

   protected static final short SERIES_ID_STM32F103 = 1;
   protected static final short SERIES_ID_STM32F101 = 2;
   protected static final short SERIES_ID_STM32F100 = 3;
   protected static final short SERIES_ID_STM32F4 = 4;
   protected static final short SERIES_ID_STM32F0 = 5;
   protected static final short SERIES_ID_STM32F3 = 6;
   protected static final short SERIES_ID_STM32G0 = 7;
   protected static final short SERIES_ID_STM32G4 = 8;
   protected static final short SERIES_ID_STM32H5 = 9;

   STMicroelectronics() {
   }

   public STMicroelectronics(short familyId, short typeId, short addrWidth,
         short dataWidth, short align8, short align16, short align32,
         short align64, short alignPtr, short sizeOfPtr, int eraseSectors,
         long addrFramePrgStart, int totFlashSectors, long addrTableStructPtr,
         boolean isLittleEndian, FlashArea appFlashArea,
         boolean flashEraseState) {
      super(VENDOR_ID, familyId, typeId, addrWidth, dataWidth, align8, align16,
            align32, align64, alignPtr, sizeOfPtr, eraseSectors,
            addrFramePrgStart, totFlashSectors, addrTableStructPtr, isLittleEndian,
            appFlashArea, flashEraseState);
   }

   /**
    * Same as the constructor above, but also passes alignFlashWrite on to the superclass.
    */
   public STMicroelectronics(short familyId, short typeId, short addrWidth,
         short dataWidth, short align8, short align16, short align32,
         short align64, short alignPtr, short sizeOfPtr, int eraseSectors,
         long addrFramePrgStart, int totFlashSectors, long addrTableStructPtr,
         boolean isLittleEndian, FlashArea appFlashArea,
         boolean flashEraseState, int alignFlashWrite) {
      super(VENDOR_ID, familyId, typeId, addrWidth, dataWidth, align8, align16,
            align32, align64, alignPtr, sizeOfPtr, eraseSectors,
            addrFramePrgStart, totFlashSectors, addrTableStructPtr, isLittleEndian,
            appFlashArea, flashEraseState, alignFlashWrite);
   }

   /**
    * {@inheritDoc}
    */
   @Override
   public void convertMap2Xml(String mapFile)
         throws Exception {
      getMapFileContent(mapFile).saveXML(mapFile);
   }

   /**
    * {@inheritDoc}
    */
   @Override
   public MapFileData getMapFileContent(String mapFile)
         throws IOException {
      BufferedReader hMapFile = new BufferedReader(new FileReader(mapFile));
      MapFileData mapContent = new MapFileData();
      String curLine;
      boolean isAtollic = false;
      boolean isValid = false;

      // Stops on the first marker line, so curLine still holds that line and the do-while loops
      // below parse it first.
      do {
         curLine = hMapFile.readLine();
         if (curLine != null && curLine.contains("BuildAttributes")) {
            // Keil, IAR
            isValid = true;
         }
         else if (curLine != null && curLine.contains("Linker script and memory map")) {
            // Atollic
            isAtollic = true;
         }
      } while ((curLine != null) && ((!isValid) && (!isAtollic)));

      // A null value means neither marker was found, so no parsing takes place.
      if (curLine != null) {
         if (isValid) {
            // Keil, IAR
            do {
               // Trimming first keeps cols[0] from being an empty string. Example: "main
               // 0x08000131 Thumb Code" gives ["main", "0x08000131", "Thumb", "Code"] and adds
               // code symbol "main".
               String[] cols = curLine.trim().split("\\s++");
               if (cols.length >= 3) {
                  // Data
                  if (cols[2].equals("Data")) {
                     // Addresses are kept as BigInteger here, while the Atollic branch parses them
                     // into a long.
                     mapContent.addVariableSymbol(
                           cols[0]
                           , new BigInteger(
                           cols[1].replace("0x", "")
                           , 16));
                  }
                  // Code
                  if (cols[2].equals("Thumb")) {
                     mapContent.addCodeSymbol(
                           cols[0]
                           , new BigInteger(
                           cols[1].replace("0x", "")
                           , 16));
                  }
               }
               // The Keil/IAR section ends at the first line that starts with "=" or is empty, or
               // at end of file.
               curLine = hMapFile.readLine();
            } while ((curLine != null) && (!curLine.startsWith("=")) && (!curLine.isEmpty()));
         }
         else if (isAtollic) {
            // Atollic
            do {
               String[] cols = curLine.trim().split("\\s++");
               // Only lines with exactly two columns count. Example: "0x20000000 myVar" adds myVar
               // at 536870912.
               if (cols.length == 2) {
                  // Names starting with "__" are skipped, and so is any first column without the
                  // "0x" prefix.
                  if (cols[0].startsWith("0x") && !cols[1].startsWith("__")) {
                     mapContent.add(cols[1], Long.parseLong(cols[0].replace("0x", ""), 16));
                  }
               }
               curLine = hMapFile.readLine();
            } while ((curLine != null));
         }
      }
      hMapFile.close();

      return mapContent;
   }

}
