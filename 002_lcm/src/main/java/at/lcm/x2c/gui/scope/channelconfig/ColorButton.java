/*
 * A Swing button that shows the current graph color as a rounded swatch and, when clicked, opens a
 * popup for picking a new one. The popup holds a four-column grid of toggle cells built from the
 * combined default palettes, with the current color's cell preselected, followed by a "More
 * colors..." item that opens a color chooser dialog. Both routes end in choose, which updates the
 * swatch and then passes the color to the consumer; setColor alone only changes the display.
 */
package at.lcm.x2c.gui.scope.channelconfig;

import at.lcm.x2c.scope.MathChannelConfig;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.RenderingHints;
import java.util.function.Consumer;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JColorChooser;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JToggleButton;

public class ColorButton extends JButton {
	private static final long serialVersionUID = 1L;

	/**
	 * Channel defaults come first, then math-channel defaults; built once and handed out only as
	 * copies.
	 */
	private static final Color[] PALETTE
			= concat(ChannelConfigPane.DEFAULT_COLORS, MathChannelConfig.DEFAULT_COLORS);

	static final int PALETTE_COLUMNS = 4;
	static final int BUTTON_SWATCH_WIDTH = 24;
	static final int BUTTON_SWATCH_HEIGHT = 12;
	static final int CELL_SWATCH_SIZE = 16;
	static final int CELL_GAP = 2;
	static final int SWATCH_ARC = 4;

	static final String MORE_COLORS_TEXT = "More colors...";
	static final String CHOOSER_TITLE = "Graph color";

	private Color color;
	private final Consumer<Color> chosen;

	/**
	 * The initial color is only displayed; the consumer is not called until the user picks a
	 * color.
	 */
	public ColorButton(Color color, Consumer<Color> chosen) {
		this.chosen = chosen;
		putClientProperty("JComponent.minimumWidth", 0);
		setMargin(new Insets(2, 4, 2, 4));
		setColor(color);
		// The popup is rebuilt on every click so the preselected cell follows the current color;
		// it opens just below the button.
		addActionListener(e -> createPopup().show(this, 0, getHeight()));
	}

	public static Color[] getPalette() {
		return PALETTE.clone();
	}

	public Color getColor() {
		return color;
	}

	public void setColor(Color color) {
		this.color = color;
		setIcon(new SwatchIcon(color, BUTTON_SWATCH_WIDTH, BUTTON_SWATCH_HEIGHT));
	}

	/** Update the displayed color, then hand the new color to the consumer. */
	public void choose(Color newColor) {
		if (newColor == null) {
			return;
		}
		setColor(newColor);
		chosen.accept(newColor);
	}

	JPopupMenu createPopup() {
		JPopupMenu popup = new JPopupMenu();

		JPanel grid = new JPanel(new GridLayout(0, PALETTE_COLUMNS, CELL_GAP, CELL_GAP));
		grid.setOpaque(false);
		grid.setBorder(BorderFactory.createEmptyBorder(CELL_GAP, CELL_GAP, CELL_GAP, CELL_GAP));
		for (Color paletteColor : PALETTE) {
			JToggleButton cell = new JToggleButton(new SwatchIcon(paletteColor,
					CELL_SWATCH_SIZE, CELL_SWATCH_SIZE));
			cell.putClientProperty("JButton.buttonType", "toolBarButton");
			cell.setMargin(new Insets(2, 2, 2, 2));
			cell.setFocusable(false);
			cell.setSelected(paletteColor.equals(color));
			cell.addActionListener(e -> {
				popup.setVisible(false);
				choose(paletteColor);
			});
			grid.add(cell);
		}
		popup.add(grid);
		popup.addSeparator();

		JMenuItem more = new JMenuItem(MORE_COLORS_TEXT);
		// showDialog returns null when the dialog is cancelled, and choose ignores null, so the
		// color stays unchanged.
		more.addActionListener(e -> choose(
				JColorChooser.showDialog(this, CHOOSER_TITLE, color)));
		popup.add(more);
		return popup;
	}

	private static Color[] concat(Color[] first, Color[] second) {
		Color[] colors = new Color[first.length + second.length];
		System.arraycopy(first, 0, colors, 0, first.length);
		System.arraycopy(second, 0, colors, first.length, second.length);
		return colors;
	}

	static final class SwatchIcon implements Icon {
		private final Color color;
		private final int width;
		private final int height;

		SwatchIcon(Color color, int width, int height) {
			this.color = color;
			this.width = width;
			this.height = height;
		}

		Color getColor() {
			return color;
		}

		@Override
		public void paintIcon(Component c, Graphics g, int x, int y) {
			// Drawing happens on a copy of the Graphics so the antialiasing hint and color do not
			// leak to the caller.
			Graphics2D g2 = (Graphics2D) g.create();
			try {
				g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
						RenderingHints.VALUE_ANTIALIAS_ON);
				if (color != null) {
					g2.setColor(color);
					g2.fillRoundRect(x, y, width, height, SWATCH_ARC, SWATCH_ARC);
				}
				// A null color gets no fill and a gray outline; otherwise the outline is a darker
				// shade of the fill, drawn one pixel smaller so it stays inside width by height.
				g2.setColor(color == null ? Color.GRAY : color.darker());
				g2.drawRoundRect(x, y, width - 1, height - 1, SWATCH_ARC, SWATCH_ARC);
			} finally {
				g2.dispose();
			}
		}

		@Override
		public int getIconWidth() {
			return width;
		}

		@Override
		public int getIconHeight() {
			return height;
		}
	}
}
