/*
 * Lists the kinds of scope signal source with their display labels; fromString matches labels
 * only, so "Block" gives BLOCKPORT while "BLOCKPORT" throws IllegalStateException.
 */
package at.lcm.x2c.gui.scope;

/**
 * Source Types
 */
public enum SourceType {
    BLOCKPORT("Block"),
    ADDRESS("Address"),
    VARNAME("Variable");

    private String mName;

    private SourceType(String name) {
        mName = name;
    }

    public String toString() {
        return mName;
    }

    public static SourceType fromString(String name) throws Exception {
        for (SourceType curType : SourceType.values()) {
            if (name.equals(curType.toString()))
                return curType;
        }
        throw new IllegalStateException("Invalid SourceType: " + name);
    }
}
