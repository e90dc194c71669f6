/*
 * Builds two custom mouse cursors from character grids and caches each one after it is first
 * requested. open() and closed() lazily call create(), which falls back to a predefined cursor in
 * three cases: the environment is headless, the toolkit's best cursor size is smaller than the
 * grid, or the toolkit rejects the custom cursor. image() paints a grid into a transparent ARGB
 * image, where '#' becomes opaque black, '+' becomes opaque white, and any other character stays
 * transparent.
 */
package at.lcm.x2c.gui.scope.xyview;

import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.GraphicsEnvironment;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.image.BufferedImage;

final class XyHandPointers {

    static final String[] OPEN_HAND = {
            ".......##.......",
            "...##.#++###....",
            "..#++##++#++#...",
            "..#++##++#++#.#.",
            "...#++#++#++##+#",
            "...#++#++#++#++#",
            ".##+#+++++++#++#",
            "#++##++++++++++#",
            "#+++#+++++++++#.",
            ".#++++++++++++#.",
            "..#+++++++++++#.",
            "..#++++++++++#..",
            "...#+++++++++#..",
            "....#+++++++#...",
            ".....#++++++#...",
            ".....########..."
    };
    static final String[] CLOSED_HAND = {
            "................",
            "................",
            "................",
            "....##.##.##....",
            "...#++#++#++##..",
            "...#++++++++#+#.",
            "....#+++++++++#.",
            "...##+++++++++#.",
            "..#+#+++++++++#.",
            "..#+++++++++++#.",
            "...#+++++++++#..",
            "....#++++++++#..",
            ".....#++++++#...",
            "......#+++++#...",
            "......#######..."
    };
    /**
     * The pixel, counted from the image's top-left corner, that the toolkit treats as the pointer
     * position; both grids share it.
     */
    static final Point HOT_SPOT = new Point(8, 9);

    private static final int BLACK = 0xFF000000;
    private static final int WHITE = 0xFFFFFFFF;

    private static Cursor open;
    private static Cursor closed;

    private XyHandPointers() {
    }

    /**
     * Synchronized so concurrent first calls create the cursor only once; every later call returns
     * the cached instance.
     */
    static synchronized Cursor open() {
        if (open == null) {
            open = create(OPEN_HAND, "Open hand", Cursor.HAND_CURSOR);
        }
        return open;
    }

    static synchronized Cursor closed() {
        if (closed == null) {
            closed = create(CLOSED_HAND, "Gripping hand", Cursor.MOVE_CURSOR);
        }
        return closed;
    }

    private static Cursor create(String[] art, String name, int fallback) {
        if (GraphicsEnvironment.isHeadless()) {
            return Cursor.getPredefinedCursor(fallback);
        }
        Toolkit toolkit = Toolkit.getDefaultToolkit();
        // Asks for a size at least as large as the grid, with width taken from the first row and
        // height from the row count; the toolkit may answer with a larger size.
        Dimension size = toolkit.getBestCursorSize(art[0].length(), art.length);
        if (size.width < art[0].length() || size.height < art.length) {
            return Cursor.getPredefinedCursor(fallback);
        }
        try {
            // The image is allocated at the toolkit's size, so any area beyond the grid stays
            // transparent.
            return toolkit.createCustomCursor(image(art, size.width, size.height), HOT_SPOT, name);
        } catch (RuntimeException e) {
            return Cursor.getPredefinedCursor(fallback);
        }
    }

    static BufferedImage image(String[] art, int width, int height) {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        for (int y = 0; y < art.length; y++) {
            // Each row is walked by its own length, so rows may differ in width, but every cell
            // must fit inside width by height or setRGB throws.
            for (int x = 0; x < art[y].length(); x++) {
                char c = art[y].charAt(x);
                if (c == '#') {
                    image.setRGB(x, y, BLACK);
                } else if (c == '+') {
                    image.setRGB(x, y, WHITE);
                }
            }
        }
        return image;
    }
}
