/*
 * Draws each legend series as a bordered tile built from an Entry list indexed by series index,
 * and appends extra blocks after the series tiles. When JFreeChart fetches the legend items,
 * fetchLegendItems fills the item container, calling createLegendItemBlock once per legend item.
 * arrange then lays out the container, and equalizeTileWidths stretches the series tiles to one
 * common width. Entries and extra tiles set through the setters are used the next time the legend
 * items are fetched.
 */
package at.lcm.x2c.gui.scope.common;

import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.geom.Rectangle2D;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.jfree.chart.LegendItem;
import org.jfree.chart.LegendItemSource;
import org.jfree.chart.block.Block;
import org.jfree.chart.block.BlockBorder;
import org.jfree.chart.block.ColumnArrangement;
import org.jfree.chart.block.LabelBlock;
import org.jfree.chart.block.RectangleConstraint;
import org.jfree.chart.title.LegendItemBlockContainer;
import org.jfree.chart.title.LegendTitle;
import org.jfree.chart.ui.HorizontalAlignment;
import org.jfree.chart.ui.RectangleEdge;
import org.jfree.chart.ui.RectangleInsets;
import org.jfree.chart.ui.Size2D;
import org.jfree.chart.ui.VerticalAlignment;

/**
 * JFreeChart legend title with flexible per-channel name/detail lines.
 *
 * <p>Each channel uses a bordered block: first line = channel caption in the channel color,
 * following lines = label and scaling detail, the detail in a slightly smaller font.
 * Optional extra tiles (eg. the cursor table) are appended as final legend items.</p>
 */
public class ChannelLegendTitle extends LegendTitle {

    private static final long serialVersionUID = 1L;

    /**
     * Vertical gap between stacked tiles, used by both column arrangements passed to the super
     * constructor.
     */
    private static final double TILE_GAP = 3.0;

    private static final RectangleInsets TILE_FRAME = new RectangleInsets(1, 1, 1, 1);

    /**
     * getLinePadding picks from these insets (top, left, bottom, right): 4 above the first line, 4
     * below the last, 1 between lines and 8 at each side. Three lines get tops 4, 0, 0 and bottoms
     * 1, 1, 4.
     */
    private static final RectangleInsets FIRST_LINE_PADDING = new RectangleInsets(4, 8, 1, 8);

    private static final RectangleInsets MIDDLE_LINE_PADDING = new RectangleInsets(0, 8, 1, 8);

    private static final RectangleInsets LAST_LINE_PADDING = new RectangleInsets(0, 8, 4, 8);

    private static final RectangleInsets SINGLE_LINE_PADDING = new RectangleInsets(4, 8, 4, 8);

    /**
     * The detail line is one point smaller than the label font but never below 8; for example, 12
     * gives 11, 9 gives 8 and 8.5 gives 8.
     */
    private static final float DETAIL_FONT_REDUCTION = 1.0f;

    private static final float DETAIL_FONT_MIN_SIZE = 8.0f;

    private static final RectangleInsets LEGEND_MARGIN = new RectangleInsets(2, 4, 2, 2);

    /** Channel caption, label and detail of one legend entry. */
    public static final class Entry implements Serializable {

        private static final long serialVersionUID = 1L;

        private final String channel;

        private final String label;

        private final String detail;

        /**
         * Null arguments become empty strings, so createLegendItemBlock can skip those lines by
         * length alone.
         */
        public Entry(final String channel, final String label,
                final String detail) {
            this.channel = channel == null ? "" : channel;
            this.label = label == null ? "" : label;
            this.detail = detail == null ? "" : detail;
        }
    }

    /**
     * Indexed by legend item series index; a series with no entry at its index falls back to the
     * plain item label.
     */
    private List<Entry> entries = new ArrayList<Entry>();

    /** "Magic" pseudo-series tiles (eg. cursor table) after the channel tiles. */
    private List<Block> extraTiles = new ArrayList<Block>();

    public ChannelLegendTitle(final LegendItemSource source) {
        super(source,
                new ColumnArrangement(HorizontalAlignment.LEFT,
                        VerticalAlignment.TOP, 0, TILE_GAP),
                new ColumnArrangement(HorizontalAlignment.LEFT,
                        VerticalAlignment.TOP, 0, TILE_GAP));
        setPosition(RectangleEdge.RIGHT);
        
        setVerticalAlignment(VerticalAlignment.TOP);
        setHorizontalAlignment(HorizontalAlignment.LEFT);
        
        setFrame(BlockBorder.NONE);
        setMargin(LEGEND_MARGIN);
    }

    public void setEntries(final List<Entry> entries) {
        // The passed list is stored as is, so the caller's later changes appear when the legend
        // items are next fetched.
        this.entries = entries == null ? new ArrayList<Entry>()
                : entries;
    }

    public void setExtraTiles(final List<Block> tiles) {
        // Copied, so later changes to the caller's list alter neither the appended tiles nor the
        // tiles that equalizeTileWidths excludes.
        this.extraTiles = tiles == null ? new ArrayList<Block>()
                : new ArrayList<Block>(tiles);
    }

    @Override
    protected void fetchLegendItems() {
        // super builds the series tiles through createLegendItemBlock; the extra tiles are added
        // afterwards, so they come after every channel tile.
        super.fetchLegendItems();
        for (final Block tile : extraTiles) {
            getItemContainer().add(tile);
        }
    }

    private Entry getEntry(final int seriesIndex) {
        if ((seriesIndex >= 0) && (seriesIndex < entries.size())) {
            return entries.get(seriesIndex);
        }
        return null;
    }

    @Override
    public Size2D arrange(final Graphics2D g2,
            final RectangleConstraint constraint) {
        // Tile bounds exist only after super.arrange, so widths are equalized afterwards. Widening
        // to the widest channel tile stays within the column width, so the size from super is
        // returned unchanged.
        final Size2D size = super.arrange(g2, constraint);
        // for a uniform width of all tiles
        equalizeTileWidths();
        return size;
    }

    /** Widens all channel tiles (not the extra tiles) to the widest channel tile. */
    private void equalizeTileWidths() {
        @SuppressWarnings("unchecked")
        final List<Block> blocks = getItemContainer().getBlocks();
        // Two passes: first find the widest channel tile, then give every channel tile that width
        // while keeping its position and height; for example, widths 80, 120 and 95 all become
        // 120.
        double maxWidth = 0.0;
        for (final Block tile : blocks) {
            if (extraTiles.contains(tile)) {
                continue;
            }
            maxWidth = Math.max(maxWidth, tile.getBounds().getWidth());
        }
        for (final Block tile : blocks) {
            if (extraTiles.contains(tile)) {
                continue;
            }
            final Rectangle2D bounds = tile.getBounds();
            tile.setBounds(new Rectangle2D.Double(bounds.getX(),
                    bounds.getY(), maxWidth, bounds.getHeight()));
        }
    }

    /**
     * Builds the bordered tile of one channel: caption, label and detail lines, or the plain
     * item label if the series has no entry.
     */
    @Override
    protected Block createLegendItemBlock(final LegendItem item) {
        // The item's own font and paint take precedence; the legend-wide item font and paint apply
        // only when the item sets none.
        Font labelFont = item.getLabelFont();
        if (labelFont == null) {
            labelFont = getItemFont();
        }
        Paint labelPaint = item.getLabelPaint();
        if (labelPaint == null) {
            labelPaint = getItemPaint();
        }
        // The series colour is used for both the caption text and the tile border.
        final Paint channelPaint = getChannelPaint(item);

        final Entry entry = getEntry(item.getSeriesIndex());
        final LegendItemBlockContainer tile = new LegendItemBlockContainer(
                new ColumnArrangement(
                        HorizontalAlignment.LEFT, VerticalAlignment.TOP, 0, 0),
                item.getDataset(), item.getSeriesKey());

        final List<LabelBlock> lines = new ArrayList<LabelBlock>();
        if (entry == null) {
            // fallback for series without entry
            lines.add(new LabelBlock(item.getLabel(), labelFont, labelPaint));
        } else {
            // Each part adds a line only if it is non-empty, so an entry gives a tile with at most
            // three lines, and with none if all three parts are empty.
            if (entry.channel.length() > 0) {
                lines.add(
                        new LabelBlock(entry.channel, labelFont, channelPaint));
            }
            if (entry.label.length() > 0) {
                lines.add(new LabelBlock(entry.label, labelFont, labelPaint));
            }
            if (entry.detail.length() > 0) {
                final float detailFontSize = Math.max(DETAIL_FONT_MIN_SIZE,
                        labelFont.getSize2D() - DETAIL_FONT_REDUCTION);
                lines.add(new LabelBlock(entry.detail,
                        labelFont.deriveFont(detailFontSize), labelPaint));
            }
        }
        for (int i = 0; i < lines.size(); i++) {
            final LabelBlock line = lines.get(i);
            // Every line carries the item's tooltip, so hovering over any of its text shows it.
            line.setToolTipText(item.getToolTipText());
            // Padding depends on the line's position and the line count; for example, two lines
            // get FIRST_LINE_PADDING and LAST_LINE_PADDING.
            line.setPadding(getLinePadding(i, lines.size()));
            tile.add(line);
        }
        tile.setFrame(new BlockBorder(TILE_FRAME, channelPaint));
        return tile;
    }

    /**
     * A single line gets padding on both top and bottom; otherwise the first, last and middle
     * lines each get their own insets.
     */
    private static RectangleInsets getLinePadding(final int lineIndex,
            final int lineCount) {
        if (lineCount <= 1) {
            return SINGLE_LINE_PADDING;
        }
        if (lineIndex == 0) {
            return FIRST_LINE_PADDING;
        }
        if (lineIndex == lineCount - 1) {
            return LAST_LINE_PADDING;
        }
        return MIDDLE_LINE_PADDING;
    }

    /**
     * Tries the line paint, then the fill paint, then the theme text colour, so the caption and
     * border never receive a null paint.
     */
    private static Paint getChannelPaint(final LegendItem item) {
        Paint paint = item.getLinePaint();
        if (paint == null) {
            paint = item.getFillPaint();
        }
        if (paint == null) {
            paint = PlotTheme.current().getTextColor();
        }
        return paint;
    }
}
