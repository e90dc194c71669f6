/*
 * Holds a fixed table of format version labels, each paired with a short description of what
 * changed, ordered from oldest to newest. getLatestVersion reads the label in the last row, so the
 * order of rows decides which version counts as current. getVersionHistory hands out the table
 * itself instead of a copy, so a change made to it by a caller is seen by every later call of
 * either method.
 */
package at.lcm.x2c.utils;

public class VersionHistory {

  /**
   * Each row is {label, description}, with labels "V.0.N". A new version must be appended as the
   * last row, because only the position of a row marks it as the latest one.
   */
  private static final String[][] HISTORY = {
    {"V.0.0", "Initial release"},
    {"V.0.1", "New Mask datatypes, Version identifier added"},
    {"V.0.2", "New Controller Parameter datatypes, Flash content added"},
    {"V.0.3", "Enabled Subsystems, sample time, sample time factor added"},
    {"V.0.4", "Mask Inport & Mask Outport description added, existing descriptions moved from XML attribute to XML element"},
    {"V.0.5", "Block & IoBlock contain name of LaTex file with additional documentation"},
    {"V.0.6", "Added data type enum class & added unsigned controller data types"},
    {"V.0.7", "Updated enabled subsystems (I/O ports & recursive subsystems possible)"},
    {"V.0.8", "Added library type to M2cBlock (support for project specific blocks)"},
    {"V.0.9", "Added unsigned data types, implemented block to block connection check & linked functions"},
    {"V.0.10", "Added friendly name to Implementation"},
    {"V.0.11", "Added possibility to use empty Load Function"},
    {"V.0.12", "Added controller parameter RAM- and Flash array support"},
    {"V.0.13", "Added direct feedthrough (DFT) support"},
    {"V.0.14", "Added support for Scope-Used flag in Model"},
    {"V.0.15", "Major structure update"},
    {"V.0.16", "Updated visualization structure & added Scilab visualization"},
    {"V.0.17", "Added license information to blocks"},
    {"V.0.18", "Updated parameter conversion handling, added Jython/Python & JavaScript conversion"},
    {"V.0.19", "Added support for using Parameter Identifier for block data transfer"},
    {"V.0.20", "Added simulation parameters to IoBlock and Model"},
    {"V.0.21", "Added Scope specific information to Model XML"},
    {"V.0.22", "Updated Block & Implementation Identifiers"},
    {"V.0.23", "Added Parameter Identifier to IoBlock"},
    {"V.0.24", "Update IoBlock structure"},
    {"V.0.25", "Added Static Parameter ID & Conversion-on-Target flag"},
    {"V.0.26", "Added Model Subsystems"},
    {"V.0.27", "Removed unneccesary Model, Control Block, IO Block, Scope elements"},
    {"V.0.28", "Added TaskLabel in ControlBlock"},
    {"V.0.29", "Moved Enable Block elements from Control Block- to XSystem elements"},
    {"V.0.30", "Removed Author, Revision & Date attributes from Implementation element"},
    {"V.0.31", "Added Description element to library identifier XML"},
    {"V.0.32", "Added Model ID and Aux Model ID to Model file "}
  };

  /**
   * Takes column 0 of the final row; with the table as shown this yields "V.0.32". An empty table
   * would make HISTORY.length - 1 equal -1 and throw ArrayIndexOutOfBoundsException.
   */
  public static String getLatestVersion() {
    return HISTORY[HISTORY.length - 1][0];
  }

  /**
   * Returns the same static array on every call, not a copy, so changes made through it affect
   * later calls to getLatestVersion.
   */
  public static String[][] getVersionHistory() {
    return HISTORY;
  }

}
