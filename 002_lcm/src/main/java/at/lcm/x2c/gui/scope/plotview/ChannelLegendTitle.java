package at.lcm.x2c.gui.scope.plotview;

import java.awt.Color;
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
 * Legend whose items are tiles with one line each for channel, label and
 * detail text, framed in the channel color.
 */
class ChannelLegendTitle extends LegendTitle {

	private static final long serialVersionUID = 1L;

	private static final double TILE_GAP = 3.0;

	private static final RectangleInsets TILE_FRAME =
			new RectangleInsets(1.0, 1.0, 1.0, 1.0);
	private static final RectangleInsets FIRST_LINE_PADDING =
			new RectangleInsets(4.0, 8.0, 1.0, 8.0);
	private static final RectangleInsets MIDDLE_LINE_PADDING =
			new RectangleInsets(0.0, 8.0, 1.0, 8.0);
	private static final RectangleInsets LAST_LINE_PADDING =
			new RectangleInsets(0.0, 8.0, 4.0, 8.0);
	private static final RectangleInsets SINGLE_LINE_PADDING =
			new RectangleInsets(4.0, 8.0, 4.0, 8.0);

	private static final float DETAIL_FONT_REDUCTION = 1.0f;
	private static final float DETAIL_FONT_MIN_SIZE = 8.0f;

	private static final RectangleInsets LEGEND_MARGIN =
			new RectangleInsets(2.0, 4.0, 2.0, 2.0);

	/**
	 * Text model for one channel tile.
	 */
	static final class Entry implements Serializable {

		private static final long serialVersionUID = 1L;

		private final String channel;
		private final String label;
		private final String detail;

		/**
		 * Creates a legend entry.
		 *
		 * @param channel channel identifier
		 * @param label label text
		 * @param detail detail text, drawn in a smaller font
		 */
		Entry(final String channel, final String label, final String detail) {
			this.channel = channel == null ? "" : channel;
			this.label = label == null ? "" : label;
			this.detail = detail == null ? "" : detail;
		}
	}

	private List<Entry> entries = new ArrayList<Entry>();
	private List<Block> extraTiles = new ArrayList<Block>();

	/**
	 * Creates a legend initialized from a plot renderer.
	 *
	 * @param source renderer that provides legend items
	 */
	ChannelLegendTitle(final LegendItemSource source) {
		// Both item and title arrangements stack tiles in one left-aligned column with a TILE_GAP
		// vertical gap.
		super(source,
				new ColumnArrangement(HorizontalAlignment.LEFT,
						VerticalAlignment.TOP, 0.0, TILE_GAP),
				new ColumnArrangement(HorizontalAlignment.LEFT,
						VerticalAlignment.TOP, 0.0, TILE_GAP));
		setPosition(RectangleEdge.RIGHT);
		setVerticalAlignment(VerticalAlignment.TOP);
		setHorizontalAlignment(HorizontalAlignment.LEFT);
		setFrame(BlockBorder.NONE);
		setMargin(LEGEND_MARGIN);
	}

	/**
	 * Replaces the tile text entries.
	 *
	 * @param legendEntries entries in series order
	 */
	void setEntries(final List<Entry> legendEntries) {
		// The given list is kept as is, not copied, so later changes to it show up at the next
		// layout.
		this.entries = legendEntries == null
				? new ArrayList<Entry>() : legendEntries;
	}

	/**
	 * Replaces the auxiliary tiles appended after channel tiles.
	 *
	 * @param tiles auxiliary tiles
	 */
	void setExtraTiles(final List<Block> tiles) {
		// Copied so outside changes cannot alter which tiles are excluded from width equalization.
		this.extraTiles = tiles == null
				? new ArrayList<Block>() : new ArrayList<Block>(tiles);
	}

	/**
	 * Adds auxiliary tiles after renderer-provided legend items.
	 */
	@Override
	protected void fetchLegendItems() {
		// Extra tiles are appended after the renderer's items each time items are refetched, so
		// they always come last.
		super.fetchLegendItems();
		for (final Block tile : extraTiles) {
			getItemContainer().add(tile);
		}
	}

	private Entry getEntry(final int seriesIndex) {
		// Series without a matching entry get null, which makes the tile fall back to the item's
		// own label.
		if (seriesIndex < 0 || seriesIndex >= this.entries.size()) {
			return null;
		}
		return this.entries.get(seriesIndex);
	}

	/**
	 * Arranges tiles and gives every channel tile the width of the widest
	 * channel tile.
	 *
	 * @param g2 graphics used for text measurement
	 * @param constraint layout constraint
	 * @return legend size
	 */
	@Override
	public Size2D arrange(final Graphics2D g2,
			final RectangleConstraint constraint) {
		final Size2D size = super.arrange(g2, constraint);
		// Widths are equalized after the superclass layout; the returned size is not recomputed,
		// so it reflects the layout before widening.
		equalizeTileWidths();
		return size;
	}

	private void equalizeTileWidths() {
		final List blocks = getItemContainer().getBlocks();
		double maxWidth = 0.0;

		for (final Object item : blocks) {
			final Block tile = (Block) item;
			// Extra tiles keep their own width and do not take part in finding the maximum.
			if (this.extraTiles.contains(tile)) {
				continue;
			}
			maxWidth = Math.max(maxWidth, tile.getBounds().getWidth());
		}

		for (final Object item : blocks) {
			final Block tile = (Block) item;
			if (this.extraTiles.contains(tile)) {
				continue;
			}
			final Rectangle2D bounds = tile.getBounds();
			// Only the width changes; position and height stay as arranged.
			tile.setBounds(new Rectangle2D.Double(bounds.getX(), bounds.getY(),
					maxWidth, bounds.getHeight()));
		}
	}

	/**
	 * Creates one tile with the channel, label, and detail lines.
	 *
	 * @param item series item supplied by JFreeChart
	 * @return tile to display
	 */
	@Override
	protected Block createLegendItemBlock(final LegendItem item) {
		Font font = item.getLabelFont();
		if (font == null) {
			font = getItemFont();
		}

		Paint textPaint = item.getLabelPaint();
		if (textPaint == null) {
			textPaint = getItemPaint();
		}

		final Paint framePaint = getChannelPaint(item);
		final Entry entry = getEntry(item.getSeriesIndex());

		final LegendItemBlockContainer tile = new LegendItemBlockContainer(
				new ColumnArrangement(HorizontalAlignment.LEFT,
						VerticalAlignment.TOP, 0.0, 0.0),
				item.getDataset(), item.getSeriesKey());

		final List<LabelBlock> lines = new ArrayList<LabelBlock>();
		if (entry == null) {
			lines.add(new LabelBlock(item.getLabel(), font, textPaint));
		} else {
			if (entry.channel.length() > 0) {
				// The channel line is drawn in the channel color, the other lines in the text
				// paint.
				lines.add(new LabelBlock(entry.channel, font, framePaint));
			}
			if (entry.label.length() > 0) {
				lines.add(new LabelBlock(entry.label, font, textPaint));
			}
			if (entry.detail.length() > 0) {
				// The detail font is one point smaller but never below 8; for a 12 pt font it is
				// 11 pt, for 8.5 pt it is 8 pt.
				final float detailSize = Math.max(DETAIL_FONT_MIN_SIZE,
						font.getSize2D() - DETAIL_FONT_REDUCTION);
				lines.add(new LabelBlock(entry.detail,
						font.deriveFont(detailSize), textPaint));
			}
		}

		for (int i = 0; i < lines.size(); i++) {
			final LabelBlock line = lines.get(i);
			line.setToolTipText(item.getToolTipText());
			// Padding depends on the line's position so the outer lines get the 4 px top or bottom
			// spacing inside the frame.
			line.setPadding(getLinePadding(i, lines.size()));
			tile.add(line);
		}

		tile.setFrame(new BlockBorder(TILE_FRAME, framePaint));

		return tile;
	}

	private static RectangleInsets getLinePadding(final int lineIndex,
			final int lineCount) {
		// A lone line (also reached when all entry fields are empty and the tile has no lines)
		// gets padding on both top and bottom.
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

	private static Paint getChannelPaint(final LegendItem item) {
		// Line paint wins over fill paint; black is used when neither is set.
		Paint paint = item.getLinePaint();
		if (paint == null) {
			paint = item.getFillPaint();
		}
		if (paint == null) {
			paint = Color.BLACK;
		}
		return paint;
	}
}
