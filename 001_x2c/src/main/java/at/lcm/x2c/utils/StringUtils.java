package at.lcm.x2c.utils;

/**
 * String utilities
 *
 */
public final class StringUtils {

    /**
     * End of line
     */
    private static final String EOL = System.getProperty("line.separator");

    /**
     * Replace end of line in string with OS-dependent EOL
     * 
     * @param str String with end of lines of any type
     * @return String with OS-dependent end of lines
     * 
     */
    public static String toSystemEOL(String str) {
        // CRLF counts as one break, then lone LF or CR. On Windows "a\r\nb\rc" becomes
        // "a\r\nb\r\nc".
        return str.replaceAll("\r?\n|\r", EOL);
    }

    /**
     * Remove end of line characters
     * 
     * @param str String with end of lines.
     * @return String without end of lines
     * 
     */
    public static String removeEOL(String str) {
        // Lines are joined with nothing between them, e.g. "a\r\nb" becomes "ab".
        return str.replaceAll("\r?\n|\r", "");
    }

    /**
     * Replace end of line in string with LF
     * 
     * @param str String with end of lines of any type (null is returned as null)
     * @return String with LF end of lines
     * 
     */
    public static String toLf(String str) {
        // "a\r\nb\rc" becomes "a\nb\nc".
        return str == null ? null : str.replaceAll("\r\n?", "\n");
    }

    /**
     * Split string into lines
     * 
     * @param str String with end of lines of any type
     * @return Lines without end of line characters; a trailing end of line gives an empty
     *         last line, e.g. "a\nb\n" gives ["a", "b", ""]
     * 
     */
    public static String[] splitLines(String str) {
        return str.split("\r?\n|\r", -1);
    }

}
