/*
 * Holds an int array and returns that same array reference, not a copy.
 */
package at.lcm.x2c.communication.protocol;

/**
 * Holds raw OSM values.
 */
public class OsmData {

   private int[] mRawValues;


   public OsmData(int[] data) {
      mRawValues = data;
   }


   public int[] getValues() {
      return mRawValues;
   }
}
