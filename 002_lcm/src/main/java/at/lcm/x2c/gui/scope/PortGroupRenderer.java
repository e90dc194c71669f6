package at.lcm.x2c.gui.scope;

import java.awt.Component;
import java.awt.Font;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.ListCellRenderer;

/**
 * Renders the port combo: group headers bold and disabled, port names indented.
 */
class PortGroupRenderer implements ListCellRenderer<Object> {

	/**
	 * One label is reused for every cell, so each call must set text, font and enabled state
	 * again.
	 */
	private final DefaultListCellRenderer renderer = new DefaultListCellRenderer();

	@Override
	public Component getListCellRendererComponent(JList<?> list, Object value, int index, boolean isSelected,
			boolean cellHasFocus) {
		// Headers are passed as neither selected nor focused, so they never get the selection
		// highlight.
		boolean header = value instanceof SrcPortModel.PortGroup;
		JLabel label = (JLabel) renderer.getListCellRendererComponent(list, value, index, isSelected && !header,
				cellHasFocus && !header);
		// index -1 is the closed combo's own display: no indent there
		label.setText(value == null ? "" : (header || index < 0 ? "" : "    ") + value);
		// deriveFont(int) replaces the style. PLAIN resets a bold font left on the shared label by
		// an earlier header.
		label.setFont(label.getFont().deriveFont(header ? Font.BOLD : Font.PLAIN));
		label.setEnabled(!header);
		return label;
	}

}
