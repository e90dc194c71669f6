/*
 * Reads a TI linker map file into MapFileData, and convertMap2Xml saves that result with saveXML.
 * The parser looks for the alphabetically sorted global symbol table and throws an IOException if
 * end of file comes first. It skips two header lines and reads rows until a blank line or end of
 * file. getSeriesId() selects the column layout. For TM4C and MSPM0G, the address comes first and
 * the name second. For the listed C28x series, the name is the last column and the address the one
 * before it. For every other series, the name must also start with a single underscore, which is
 * removed.
 */
package at.lcm.x2c.communication.dsp;

import at.lcm.x2c.utils.MapFileData;
import at.lcm.x2c.utils.Utils;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.math.BigInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Processor information for Texas Instruments devices.
 */
public class TexasInstruments extends ProcessorInfo {

   private static final long serialVersionUID = 1L;

   protected static final short VENDOR_ID = 1;

   /**
    * The parser compares these codes against getSeriesId() to pick a column layout.
    */
   protected static final short SERIES_ID_TMS320F24XX = 1;
   protected static final short SERIES_ID_TMS320F280X = 2;
   protected static final short SERIES_ID_TMS320F281X = 3;
   protected static final short SERIES_ID_TMS320F2833X = 4;
   protected static final short SERIES_ID_TMS320F2803X = 5;
   protected static final short SERIES_ID_TMS320F2806X = 6;
   protected static final short SERIES_ID_TM4C = 7;
   protected static final short SERIES_ID_TMS320F2802X = 8;
   protected static final short SERIES_ID_TMS320F2837X = 9;
   protected static final short SERIES_ID_TMS320F28004X = 10;
   protected static final short SERIES_ID_TMS320F2838X = 11;
   protected static final short SERIES_ID_TMS320F28003X = 12;
   protected static final short SERIES_ID_TMS320F280013X = 13;
   protected static final short SERIES_ID_TMS320F28P55X = 14;
   protected static final short SERIES_ID_MSPM0G = 15;

   TexasInstruments() {
   }

   public TexasInstruments(short familyId, short typeId, short addrWidth,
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
   public TexasInstruments(short familyId, short typeId, short addrWidth,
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
      BufferedReader reader = new BufferedReader(new FileReader(mapFile));
      // Closes the reader after a successful parse, and also after an IOException before
      // rethrowing it.
      try {
         MapFileData mapData = getMapFileContentCommon(reader);
         reader.close();
         return mapData;
      } catch (IOException ioEx) {
         reader.close();
         throw ioEx;
      }
   }

   private MapFileData getMapFileContentCommon(BufferedReader reader)
         throws IOException {

      MapFileData mapContent = new MapFileData();
      String curLine;
      // The IOException is raised as soon as end of file is hit before the header line.
      do {
         curLine = reader.readLine();
         if (curLine == null) {
            throw new IOException("Invalid MAP file format");
         }
      } while (!curLine.startsWith("GLOBAL SYMBOLS: SORTED ALPHABETICALLY BY Name"));

      // skip two header lines, then read the first entry
      reader.readLine();
      reader.readLine();
      curLine = reader.readLine();

      // in case of header changes of the map file the reading has to be
      // adapted

      Pattern addrPattern = Pattern.compile("\\p{XDigit}+");

      int seriesId = getSeriesId();

      // Example row "20000200 g_counter" gives element ["20000200", "g_counter"] and stores
      // g_counter at 536871424. addrPattern.matches() needs the whole token to be hex digits, so a
      // token with a "0x" prefix is rejected.
      if (seriesId == SERIES_ID_TM4C
            || seriesId == SERIES_ID_MSPM0G) {
         // A line of length 0 ends the table, so reading stops at the first blank line.
         while (curLine != null && curLine.length() > 0) {
            String[] element = curLine.trim().split("\\s++");
            Matcher addrMatcher = addrPattern.matcher(element[0]);
            if ((addrMatcher.matches()) &&
                  (Utils.isCSymbolName(element[1])) &&
                  (!element[1].startsWith("__"))) {

               // skip symbols related to startup and cpu ctors
               String varName = element[1];
               mapContent.add(varName
                     , new BigInteger(element[0], 16).longValue());
            }
            curLine = reader.readLine();
         } // while
      }
      else if (seriesId == SERIES_ID_TMS320F2837X
            || seriesId == SERIES_ID_TMS320F28003X
            || seriesId == SERIES_ID_TMS320F280013X
            || seriesId == SERIES_ID_TMS320F2838X
            || seriesId == SERIES_ID_TMS320F28P55X) {
         while (curLine != null && curLine.length() > 0) {
            String[] element = curLine.trim().split("\\s++");
            // Indexing from the end lets extra leading columns appear in a row. Example: "1
            // 0000a800 gVar" gives posName 2 and posAddress 1, and stores gVar at 43008 with its
            // name unchanged.
            int posName = element.length - 1;
            int posAddress = posName - 1;
            Matcher addrMatcher = addrPattern.matcher(element[posAddress]);
            if ((addrMatcher.matches()) &&
                  (Utils.isCSymbolName(element[posName])) &&
                  (!element[posName].startsWith("__"))) {

               // skip symbols related to startup and cpu ctors
               String varName = element[posName];
               mapContent.add(varName
                     , new BigInteger(element[posAddress], 16).longValue());
            }
            curLine = reader.readLine();
         } // while
      }
      else {
         while (curLine != null && curLine.length() > 0) {
            String[] element = curLine.trim().split("\\s++");
            int posName = element.length - 1;
            int posAddress = posName - 1;
            Matcher addrMatcher = addrPattern.matcher(element[posAddress]);
            if ((addrMatcher.matches()) &&
                  (Utils.isCSymbolName(element[posName])) &&
                  (element[posName].startsWith("_")) &&
                  (!element[posName].startsWith("__"))) {

               // remove leading underscore
               String varName = element[posName].substring(1);
               BigInteger addr = new BigInteger(element[posAddress], 16);
               mapContent.add(varName, addr.longValue());
            }
            curLine = reader.readLine();
         } // while
      }
      // Empty if the table holds no row that passes the filters.
      return mapContent;
   }
}
