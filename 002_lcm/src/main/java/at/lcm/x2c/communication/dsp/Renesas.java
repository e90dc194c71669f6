/*
 * Reads a linker map file into MapFileData, and convertMap2Xml saves that result with saveXML
 * under the map file's path. getMapFileContent skips every line up to the "*** ENTRY LIST" marker.
 * It then treats each line starting with "_" as a symbol entry and splits it on runs of two or
 * more whitespace characters. When the first column is a single token, the name without its
 * leading underscore is stored with the hex address from the second column. That address is taken
 * from the following line when the entry line holds only the name.
 */
package at.lcm.x2c.communication.dsp;

import at.lcm.x2c.utils.MapFileData;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.math.BigInteger;

public class Renesas extends ProcessorInfo {

   private static final long serialVersionUID = 1L;

   protected static final short VENDOR_ID = 5;

   Renesas() {
   }

   public Renesas(short familyId, short typeId, short addrWidth,
         short dataWidth, short align8, short align16, short align32,
         short align64, short alignPtr, short sizeOfPtr, int eraseSectors,
         long addrFramePrgStart, int totFlashSectors,
         long addrTableStructPtr, boolean isLittleEndian,
         FlashArea appFlashArea, boolean flashEraseState) {

      super(VENDOR_ID, familyId, typeId, addrWidth, dataWidth, align8, align16,
            align32, align64, alignPtr, sizeOfPtr, eraseSectors,
            addrFramePrgStart, totFlashSectors, addrTableStructPtr, isLittleEndian,
            appFlashArea, flashEraseState);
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
      String curLine;
      BufferedReader reader = new BufferedReader(new FileReader(mapFile));
      MapFileData data = new MapFileData();

      // Reads at least one line. If the marker never appears, curLine ends as null, the loop below
      // is skipped and an empty MapFileData is returned.
      do {
         curLine = reader.readLine();
      } while (curLine != null && !curLine.startsWith("*** ENTRY LIST"));

      // read variable data
      while (curLine != null) {
         if (curLine.length() > 1 && curLine.startsWith("_")) {
            // split twice to handle wrong lines
            String regexp = "\\s{2,}";
            // Example: "_speed    0x00001000" splits into ["_speed", "0x00001000"], which stores
            // "speed" at address 4096.
            String[] tmp = curLine.split(regexp);
            // More than one token here means the first column holds single-space-separated words,
            // so the line is not taken as a symbol entry.
            String[] tmpName = tmp[0].split("\\s");

            if (tmpName.length == 1) { // notation name - address
               String name = tmpName[0].substring(1);

               if (tmp.length == 1) { // split twice if no address in line
                  tmp = reader.readLine().split(regexp);
               }

               // The "0x" prefix is removed so BigInteger can parse the rest as base 16.
               BigInteger addr = new BigInteger(tmp[1].replace("0x", ""), 16);
               data.add(name, addr.longValue());
            }
            else { // wrong notation like: NAME\r\nADDR...
               // A lone name in this notation still has its address on the next line, which is
               // read and dropped so it is not taken as a new entry.
               if (tmp.length == 1) { // skip address line
                  reader.readLine();
               }
            }
         }
         curLine = reader.readLine();
      }
      reader.close();

      return data;
   }
}
