package at.lcm.x2c.gui.communicator;

import at.lcm.x2c.gui.scope.BlockTreeCombo;

/**
 * Renderer of the Model tab's tree: model name, system description or name, block mask name. The
 * same labels as the scope's block selection.
 */
class SystemTreeRenderer extends BlockTreeCombo.BlockTreeCellRenderer {
	/**
	 * Adds no behaviour of its own. The fixed serialVersionUID keeps the serialized form stable.
	 */
	private static final long serialVersionUID = 1L;
}
