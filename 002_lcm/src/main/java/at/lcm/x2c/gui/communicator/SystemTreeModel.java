package at.lcm.x2c.gui.communicator;

import at.lcm.x2c.core.structure.Model;
import at.lcm.x2c.gui.scope.ScopeBlockTreeModel;

/**
 * Tree of the Model tab: the model, its block, inport and outport roots, their subsystems and
 * blocks. The same tree as the scope's block selection.
 */
class SystemTreeModel extends ScopeBlockTreeModel {

	/**
	 * @param model
	 *            model to show; {@code null} gives an empty tree
	 */
	SystemTreeModel(Model model) {
		// All structure and behaviour come from ScopeBlockTreeModel. This class only adds
		// no-argument-free construction from a Model.
		super(model);
	}
}
