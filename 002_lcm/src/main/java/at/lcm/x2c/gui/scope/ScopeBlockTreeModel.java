/*
 * Presents the scope's Model as a Swing tree for choosing a block. The root is the Model, whose
 * three children are its block, inport and outport roots, and each XSystem lists its subsystems
 * followed by its blocks. Every query rebuilds the child list through getElements, so indexes from
 * getChild and getIndexOfChild agree only while the model is unchanged between calls. Listeners
 * are not kept, so tree views receive no change events.
 */
package at.lcm.x2c.gui.scope;

import at.lcm.x2c.core.structure.Block;
import at.lcm.x2c.core.structure.Model;
import at.lcm.x2c.core.structure.XSystem;

import java.util.ArrayList;
import java.util.List;

import javax.swing.event.TreeModelListener;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreePath;

public class ScopeBlockTreeModel implements TreeModel {

    private final Model model;

    public ScopeBlockTreeModel(Model model) {
        this.model = model;
    }

    @Override
    public Object getRoot() {
        return model;
    }

    @Override
    public boolean isLeaf(Object node) {
        // Everything except Model and XSystem is a leaf, so blocks cannot be expanded.
        return !(node instanceof XSystem) && !(node instanceof Model);
    }

    @Override
    public int getChildCount(Object parent) {
        if ((parent instanceof Model) || (parent instanceof XSystem)) {
            return getElements(parent).size();
        }
        // Leaves report -1 rather than 0.
        return -1;
    }

    @Override
    public Object getChild(Object parent, int index) {
        if ((parent instanceof Model) || (parent instanceof XSystem)) {
            return getElements(parent).get(index);
        }
        return null;
    }

    @Override
    public int getIndexOfChild(Object parent, Object child) {
        if ((parent instanceof Model) || (parent instanceof XSystem)) {
            // indexOf compares with equals; a node that is not under this parent gives -1.
            return getElements(parent).indexOf(child);
        }
        return -1;
    }

    @Override
    public void addTreeModelListener(TreeModelListener l) {
        // noop
    }

    @Override
    public void removeTreeModelListener(TreeModelListener l) {
        // noop
    }

    @Override
    public void valueForPathChanged(TreePath path, Object newValue) {
        // noop
    }

    private List<Object> getElements(Object obj) {
        List<Object> elements = new ArrayList<>();
        if (obj instanceof Model) {
            Model m = (Model) obj;
            // This order fixes the indexes 0, 1 and 2 of the three roots.
            elements.add(m.getBlockRoot());
            elements.add(m.getInportRoot());
            elements.add(m.getOutportRoot());
        } else if (obj instanceof XSystem) {
            XSystem sys = (XSystem) obj;
            for (XSystem child : sys.getSystems()) {
                elements.add(child);
            }
            for (Block block : sys.getBlocks(false)) {
                elements.add(block);
            }
        }
        return elements;
    }

}
