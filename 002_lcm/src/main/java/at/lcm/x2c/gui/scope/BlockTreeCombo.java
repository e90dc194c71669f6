/*
 * Shows the chosen block in a read-only text field with a dropdown button. Clicking either one
 * opens a popup that is built fresh each time: a search field above a JTree over a
 * ScopeBlockTreeModel, wrapped in FilteredTreeModel. Typing refilters the tree, expands or
 * collapses its rows and selects the first match. Enter, a mouse click on a block, or the arrow
 * and Tab keys forwarded from the search field lead to a commit method. That method sets the
 * JSourcePane's source, updates the displayed text and the internal combo model, and hides the
 * popup. The internal model is the shared selection state that callers read through getModel.
 */
package at.lcm.x2c.gui.scope;

import at.lcm.x2c.core.structure.Block;
import at.lcm.x2c.core.structure.ControlBlock;
import at.lcm.x2c.core.structure.IoBlock;
import at.lcm.x2c.core.structure.Model;
import at.lcm.x2c.core.structure.XSystem;
import at.lcm.x2c.scope.BlockPortSource;
import at.lcm.x2c.scope.IoBlockSource;
import at.lcm.x2c.scope.ScopeUtils;
import at.lcm.x2c.scope.SourceConfigType;
import at.lcm.x2c.utils.Utils;

import com.formdev.flatlaf.FlatLaf;
import com.formdev.flatlaf.ui.FlatArrowButton;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.GraphicsConfiguration;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.JTree;
import javax.swing.KeyStroke;
import javax.swing.ListModel;
import javax.swing.UIManager;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.event.ListDataEvent;
import javax.swing.event.ListDataListener;
import javax.swing.event.TreeModelEvent;
import javax.swing.event.TreeModelListener;
import javax.swing.plaf.basic.BasicArrowButton;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

import net.miginfocom.swing.MigLayout;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * A combo-box-like control for selecting a {@link ControlBlock}. The closed
 * state displays the currently selected block and a dropdown button; opening
 * it shows a popup with a search field on top of a filtered block tree, so
 * blocks can be found by typing part of their name.
 */
public class BlockTreeCombo extends JPanel {

    private static final long       serialVersionUID = 1L;

    private static final Logger     logger           = LogManager.getLogger();

    /**
     * Preferred size of the popup's scroll pane. After the popup is shown, showPopup only moves it
     * to stay on screen and never shrinks it.
     */
    private static final int        POPUP_WIDTH      = 300;
    private static final int        POPUP_MAX_HEIGHT = 300;

    private final JSourcePane       srcPane;
    private final JTextField        textField;
    /**
     * Not final because installArrowButton assigns it, and the constructor calls that method after
     * the text field exists.
     */
    private BasicArrowButton        button;
    private final JPopupMenu        popup;

    // Holds the selected block; exposed through getModel().
    private final DefaultComboBoxModel<Object> internalModel;

    /**
     * Creates the text field before installArrowButton, because the FlatLaf branch attaches the
     * button to it. The initial text and selection come from the pane's current source. If that
     * source is neither a BlockPortSource nor an IoBlockSource, the text stays empty and the model
     * selection stays null.
     */
    BlockTreeCombo(JSourcePane srcPane) {
        this.srcPane = srcPane;
        this.internalModel = new DefaultComboBoxModel<>();

        setLayout(new MigLayout("ins 0"));

        this.textField = new JTextField();
        this.textField.setEditable(false);
        this.textField.setColumns(20);

        this.popup = new JPopupMenu();

        // A click on the non-editable text field opens the popup just as the button does, but only
        // while the control is enabled.
        this.textField.addMouseListener(new MouseAdapter() {

            @Override
            public void mouseClicked(MouseEvent e) {
                if (isEnabled()) {
                    showPopup();
                }
            }

        });

        // Watches the source-type combo so that listeners of getModel are told again about the
        // current block whenever that combo's contents change.
        this.srcPane.cmbSourceType.getModel().addListDataListener(new ListDataListener() {

            public void intervalRemoved(ListDataEvent e) {
                // nothing to do
            }

            public void intervalAdded(ListDataEvent e) {
                // nothing to do
            }

            public void contentsChanged(ListDataEvent e) {
                // DefaultComboBoxModel only fires when the selected item actually changes.
                // Clearing to null first makes re-setting the same block fire contentsChanged. A
                // null selection fires nothing.
                Object sel = internalModel.getSelectedItem();
                if (sel != null) {
                    internalModel.setSelectedItem(null);
                }
                internalModel.setSelectedItem(sel);
            }

        });

        add(this.textField, "growx");
        installArrowButton();

        SourceConfigType src = srcPane.getSource();
        if (src instanceof BlockPortSource) {
            setSelectedBlock(((BlockPortSource) src).getBlock());
        } else if (src instanceof IoBlockSource) {
            setSelectedIoBlock(((IoBlockSource) src).getBlock());
        }
    }

    /**
     * Under FlatLaf the arrow is embedded inside the text field as its trailing component. Under
     * other look-and-feels it is added to the panel beside the field. In both cases it copies the
     * panel's enabled state and opens the popup on click.
     */
    private void installArrowButton() {
        if (UIManager.getLookAndFeel() instanceof FlatLaf) {
            button = new FlatArrowButton(BasicArrowButton.SOUTH,
                    UIManager.getString("Component.arrowType"),
                    UIManager.getColor("ComboBox.buttonArrowColor"),
                    UIManager.getColor("ComboBox.buttonDisabledArrowColor"),
                    UIManager.getColor("ComboBox.buttonHoverArrowColor"),
                    null,
                    UIManager.getColor("ComboBox.buttonPressedArrowColor"),
                    null);
            textField.putClientProperty("JTextField.trailingComponent", button);
        } else {
            button = new BasicArrowButton(BasicArrowButton.SOUTH);
            add(button);
        }
        button.setEnabled(isEnabled());
        button.addActionListener(e -> {
            if (isEnabled()) {
                showPopup();
            }
        });
        revalidate();
    }

    /**
     * The selected item is the last block passed to setSelectedBlock or setSelectedIoBlock, and
     * may be null.
     */
    ListModel<?> getModel() {
        return this.internalModel;
    }

    /**
     * Builds the display text from the block's system names and its mask name. For example, names
     * [Main, Sub] and mask Gain give "Main/Sub/Gain" with tooltip parent "Main/Sub". An empty name
     * list shows only "Gain". This method does not change the pane's source.
     */
    void setSelectedBlock(ControlBlock block) {
        if (block == null) {
            textField.setText("No block selected");
            textField.setToolTipText(null);
        } else {
            List<String> sysNames = block.getSystem().asSystemNames(true);
            if (sysNames.isEmpty()) {
                textField.setText(block.getMaskName());
                textField.setToolTipText("<html>Name: " + block.getMaskName() + "</html>");
            } else {
                String subsys = Utils.joinString("/", sysNames);
                textField.setText(subsys + "/" + block.getMaskName());
                textField.setToolTipText("<html>Parent: " + subsys + "<br>Name: " + block.getMaskName() + "</html>");
            }
        }
        this.internalModel.setSelectedItem(block);
    }

    /**
     * Same display and model update as setSelectedBlock, for an IoBlock.
     */
    void setSelectedIoBlock(IoBlock block) {
        if (block == null) {
            textField.setText("No block selected");
            textField.setToolTipText(null);
        } else {
            List<String> sysNames = block.getSystem().asSystemNames(true);
            if (sysNames.isEmpty()) {
                textField.setText(block.getMaskName());
                textField.setToolTipText("<html>Name: " + block.getMaskName() + "</html>");
            } else {
                String subsys = Utils.joinString("/", sysNames);
                textField.setText(subsys + "/" + block.getMaskName());
                textField.setToolTipText("<html>Parent: " + subsys + "<br>Name: " + block.getMaskName() + "</html>");
            }
        }
        this.internalModel.setSelectedItem(block);
    }

    /**
     * Propagates the state to the text field and the arrow button, which the click handlers also
     * check through isEnabled.
     */
    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        textField.setEnabled(enabled);
        button.setEnabled(enabled);
    }

    /**
     * Does nothing while the scope has no model. Because the tree and filter model are rebuilt on
     * every open, earlier search text and expansion state are not kept.
     */
    private void showPopup() {
        if (srcPane.scope.getModel() == null) {
            return;
        }

        JTree tree = buildTree();
        // This cast holds because buildTree always constructs the JTree on a FilteredTreeModel.
        FilteredTreeModel filteredModel = (FilteredTreeModel) tree.getModel();

        JScrollPane scrollPane = new JScrollPane(tree);
        scrollPane.setPreferredSize(new Dimension(POPUP_WIDTH, POPUP_MAX_HEIGHT));

        JTextField searchField = new JTextField();
        searchField.setToolTipText("Type to filter blocks by name, press Enter to select the first match");
        searchField.getDocument().addDocumentListener(new DocumentListener() {

            // setFilter runs first so that expanding or collapsing acts on the filtered structure.
            // An empty query collapses rows from the bottom up, so collapsing a row never shifts
            // rows still to be visited. A non-empty query expands top-down and re-reads
            // getRowCount on each pass, so newly revealed rows are expanded as well.
            private void search() {
                String query = searchField.getText();
                TreePath match = filteredModel.setFilter(query);
                if (query == null || query.trim().isEmpty()) {
                    for (int row = tree.getRowCount() - 1; row >= 0; row--) {
                        tree.collapseRow(row);
                    }
                } else {
                    for (int row = 0; row < tree.getRowCount(); row++) {
                        tree.expandRow(row);
                    }
                }
                // Clearing the selection when nothing matches means Enter then commits nothing.
                if (match != null) {
                    tree.setSelectionPath(match);
                    tree.scrollPathToVisible(match);
                } else {
                    tree.clearSelection();
                }
            }

            @Override
            public void insertUpdate(DocumentEvent e) {
                search();
            }

            @Override
            public void removeUpdate(DocumentEvent e) {
                search();
            }

            @Override
            public void changedUpdate(DocumentEvent e) {
                search();
            }

        });
        // Enter commits only when a block is selected; a selected container is ignored.
        searchField.addActionListener(e -> {
            Object node = tree.getLastSelectedPathComponent();
            if (node instanceof ControlBlock) {
                commitSelection((ControlBlock) node);
            } else if (node instanceof IoBlock) {
                commitIoBlockSelection((IoBlock) node);
            }
        });

        // Forwards navigation keys to the tree so the selection can move while the keyboard focus
        // stays in the search field.
        bindArrowKey(searchField, tree, KeyEvent.VK_UP);
        bindArrowKey(searchField, tree, KeyEvent.VK_DOWN);
        bindArrowKey(searchField, tree, KeyEvent.VK_LEFT);
        bindArrowKey(searchField, tree, KeyEvent.VK_RIGHT);
        bindTabComplete(searchField, tree);

        JPanel content = new JPanel(new BorderLayout());
        content.add(searchField, BorderLayout.NORTH);
        content.add(scrollPane, BorderLayout.CENTER);

        // The same JPopupMenu is reused, so the previous content is removed before the new panel
        // is added.
        popup.removeAll();
        popup.add(content);
        // Opens directly below the control, aligned with its left edge.
        popup.show(this, 0, getHeight());

        // Keep the shown popup vertically within the usable screen area.
        GraphicsConfiguration gc = popup.getGraphicsConfiguration();
        if (gc != null && popup.isShowing()) {
            Rectangle screenBounds = gc.getBounds();
            Insets screenInsets = Toolkit.getDefaultToolkit().getScreenInsets(gc);
            int usableTop = screenBounds.y + screenInsets.top;
            int usableBottom = screenBounds.y + screenBounds.height - screenInsets.bottom;
            Point popupLoc = popup.getLocationOnScreen();
            int popupHeight = popup.getSize().height;
            // Example: usable area 0..1040, popup height 330 shown at y 900 gives min(900, 710) =
            // 710, so the popup moves up. If the popup is taller than the usable area, the max
            // puts its top at usableTop.
            int clampedY = Math.min(popupLoc.y, usableBottom - popupHeight);
            clampedY = Math.max(clampedY, usableTop);
            if (clampedY != popupLoc.y) {
                popup.setLocation(popupLoc.x, clampedY);
            }
        }

        // Focuses the search field so typing filters immediately.
        searchField.requestFocusInWindow();
    }

    /**
     * Looks up the action that the tree's focused input map binds to this key; the binding comes
     * from the look-and-feel. If there is no binding or no action, nothing is installed. The
     * forwarded event names the tree as its source, because tree actions act on the component
     * taken from the event. The key code in the binding name keeps the four arrow bindings from
     * overwriting each other.
     */
    private void bindArrowKey(JTextField searchField, JTree tree, int keyCode) {
        KeyStroke keyStroke = KeyStroke.getKeyStroke(keyCode, 0);
        Object treeActionKey = tree.getInputMap(JComponent.WHEN_FOCUSED).get(keyStroke);
        if (treeActionKey == null) {
            return;
        }
        final Action treeAction = tree.getActionMap().get(treeActionKey);
        if (treeAction == null) {
            return;
        }
        String bindingName = "BlockTreeCombo.forwardToTree." + keyCode;
        searchField.getInputMap(JComponent.WHEN_FOCUSED).put(keyStroke, bindingName);
        searchField.getActionMap().put(bindingName, new AbstractAction() {

            private static final long serialVersionUID = 1L;

            @Override
            public void actionPerformed(ActionEvent e) {
                treeAction.actionPerformed(new ActionEvent(tree, ActionEvent.ACTION_PERFORMED, null));
            }

        });
    }

    private void bindTabComplete(JTextField searchField, JTree tree) {
        // Focus traversal keys are turned off so that Tab reaches the input map instead of moving
        // focus.
        searchField.setFocusTraversalKeysEnabled(false);
        KeyStroke keyStroke = KeyStroke.getKeyStroke(KeyEvent.VK_TAB, 0);
        searchField.getInputMap(JComponent.WHEN_FOCUSED).put(keyStroke, "BlockTreeCombo.tabComplete");
        searchField.getActionMap().put("BlockTreeCombo.tabComplete", new AbstractAction() {

            private static final long serialVersionUID = 1L;

            @Override
            public void actionPerformed(ActionEvent e) {
                // Completes the search text to the selected block's mask name and selects the
                // completed tail. For example, typed "ga" with Gain selected gives text "Gain"
                // with "in" selected. Setting the text fires the document listener, which
                // refilters on the full name. The min guards against old text that is longer than
                // the name.
                Object node = tree.getLastSelectedPathComponent();
                if (!(node instanceof Block)) {
                    return;
                }
                int oldLength = searchField.getText().length();
                String maskName = ((Block) node).getMaskName();
                searchField.setText(maskName);
                searchField.select(Math.min(oldLength, maskName.length()), maskName.length());
            }

        });
    }

    /**
     * The tree hides its root, allows a single selection and renders without icons. The current
     * block is located in the unfiltered source model, which is valid because a new filter model
     * starts with no filter, so both models expose the same nodes.
     */
    private JTree buildTree() {
        ScopeBlockTreeModel sourceModel = new ScopeBlockTreeModel(srcPane.scope.getModel());
        FilteredTreeModel filteredModel = new FilteredTreeModel(sourceModel);

        JTree tree = new JTree(filteredModel);
        tree.setRootVisible(false);
        tree.setShowsRootHandles(true);
        tree.getSelectionModel().setSelectionMode(TreeSelectionModel.SINGLE_TREE_SELECTION);
        tree.setCellRenderer(new BlockTreeCellRenderer());

        // Pre-select the currently configured block.
		SourceConfigType currentSrc = srcPane.getSource();
        if (currentSrc instanceof BlockPortSource) {
            Block current = ((BlockPortSource) currentSrc).getBlock();
            TreePath path = findPathInTree(sourceModel, current);
            if (path != null) {
                tree.setSelectionPath(path);
                tree.scrollPathToVisible(path);
            }
        } else if(currentSrc instanceof IoBlockSource) {
        	IoBlock current = ((IoBlockSource) currentSrc).getBlock();
        	if(current != null) {
	            TreePath path = findPathInTree(sourceModel, current);
	            if (path != null) {
	                tree.setSelectionPath(path);
	                tree.scrollPathToVisible(path);
	            }
        	}
        }

        // A single click on a block commits it. Clicks on containers or on empty space are
        // ignored.
        tree.addMouseListener(new MouseAdapter() {

            @Override
            public void mouseClicked(MouseEvent e) {
                TreePath path = tree.getPathForLocation(e.getX(), e.getY());
                if (path == null) {
                    return;
                }
                Object node = path.getLastPathComponent();
                if (node instanceof ControlBlock) {
                    commitSelection((ControlBlock) node);
                } else if(node instanceof IoBlock) {
                	commitIoBlockSelection((IoBlock) node);
                }
            }

        });

        return tree;
    }

    /**
     * Searches from the root of the unfiltered source model.
     */
    private TreePath findPathInTree(ScopeBlockTreeModel model, Block target) {
        return findPath(model, new TreePath(model.getRoot()), target);
    }

    /**
     * Depth-first search that compares nodes by identity and returns the first path found. It
     * returns null when the target is absent, which may take a walk of the whole tree.
     */
    private TreePath findPath(ScopeBlockTreeModel model, TreePath current, Block target) {
        Object node = current.getLastPathComponent();
        if (node == target) {
            return current;
        }
        if (model.isLeaf(node)) {
            return null;
        }
        for (int i = 0; i < model.getChildCount(node); i++) {
            Object child = model.getChild(node, i);
            TreePath result = findPath(model, current.pathByAddingChild(child), target);
            if (result != null) {
                return result;
            }
        }
        return null;
    }

    /**
     * If setSource throws, the error is logged and neither the display nor the popup changes,
     * because both later steps are skipped.
     */
    private void commitIoBlockSelection(IoBlock block) {
        try {
            srcPane.setSource(new IoBlockSource(block));
            setSelectedIoBlock(block);
            popup.setVisible(false);
        } catch (Exception ex) {
            logger.error(ex);
        }
    }
    
    /**
     * The block's first port becomes the default source port. The source is set only when the
     * block has at least one port, while the text and model still switch to the block. Any
     * exception is logged, and the popup stays open.
     */
    private void commitSelection(ControlBlock block) {
        try {
            String[] portNames = ScopeUtils.getPortNames(block);
            if (portNames.length > 0) {
                srcPane.setSource(new BlockPortSource(block, portNames[0]));
            }
            setSelectedBlock(block);
            popup.setVisible(false);
        } catch (Exception ex) {
            logger.error(ex);
        }
    }

    /**
     * Removes every icon and labels nodes by type: a Model by its name, a top-level XSystem (one
     * with no parent) by its description, any other XSystem by its name, and a Block by its mask
     * name. Other values keep the text set by the superclass.
     */
    public static class BlockTreeCellRenderer extends DefaultTreeCellRenderer {

        private static final long serialVersionUID = 1L;

        public BlockTreeCellRenderer() {
            setLeafIcon(null);
            setOpenIcon(null);
            setClosedIcon(null);
        }

        @Override
        public Component getTreeCellRendererComponent(JTree tree, Object value, boolean sel, boolean expanded,
                boolean leaf, int row, boolean hasFocus) {
            super.getTreeCellRendererComponent(tree, value, sel, expanded, leaf, row, hasFocus);
            if (value instanceof Model) {
                setText(((Model) value).getName());
            } else if (value instanceof XSystem) {
                XSystem sys = (XSystem) value;
                setText(sys.getParent() == null ? sys.getDescription() : sys.getName());
            } else if (value instanceof Block) {
                setText(((Block) value).getMaskName());
            }
            return this;
        }

    }

    /**
     * Adapter exposing a {@link ScopeBlockTreeModel} with an optional filter:
     * only {@link Block} leaves whose mask-name matches the query, plus their
     * ancestor containers, are kept.
     */
    private static class FilteredTreeModel implements TreeModel {

        private final ScopeBlockTreeModel     source;
        /**
         * Holds the JTree's listeners; this model only ever sends them structure-changed events
         * for the root.
         */
        private final List<TreeModelListener> listeners = new ArrayList<>();

        /** Null = no filter active, otherwise the set of included nodes. */
        private Set<Object>                   included;
        /**
         * Path of the first matching leaf in depth-first order; it is reset on each setFilter
         * call.
         */
        private TreePath                      firstMatch;

        FilteredTreeModel(ScopeBlockTreeModel source) {
            this.source = source;
        }

        /**
         * Recompute the filter from the given query (empty/null clears it).
         * Returns the first matching leaf path in tree order, or null if there
         * is no match. Fires a tree-structure-changed event so the view
         * refilters itself.
         */
        TreePath setFilter(String query) {
            // For example, query "  GA " is trimmed and lowercased to "ga", so it matches leaves
            // such as Gain and Stage.
            firstMatch = null;
            if (query == null || query.trim().isEmpty()) {
                included = null;
                fireStructureChanged();
                return null;
            }

            included = new HashSet<>();
            String lowerQuery = query.trim().toLowerCase();
            collectMatches(new TreePath(source.getRoot()), lowerQuery);
            fireStructureChanged();
            return firstMatch;
        }

        /**
         * Walks the whole subtree without stopping early, so every match is recorded. A leaf
         * matches only if it is a Block whose lowercased mask name contains the query. A container
         * is included only when at least one descendant matched, and the first leaf reached sets
         * firstMatch.
         */
        private boolean collectMatches(TreePath path, String lowerQuery) {
            Object node = path.getLastPathComponent();

            if (source.isLeaf(node)) {
                boolean matches = node instanceof Block
                        && ((Block) node).getMaskName().toLowerCase().contains(lowerQuery);
                if (matches) {
                    included.add(node);
                    if (firstMatch == null) {
                        firstMatch = path;
                    }
                }
                return matches;
            }

            boolean anyMatch = false;
            int count = source.getChildCount(node);
            for (int i = 0; i < count; i++) {
                Object child = source.getChild(node, i);
                if (collectMatches(path.pathByAddingChild(child), lowerQuery)) {
                    anyMatch = true;
                }
            }
            if (anyMatch) {
                included.add(node);
            }
            return anyMatch;
        }

        /**
         * Recomputes the visible children on every call by scanning the source children. With no
         * filter, every child is kept.
         */
        private List<Object> filteredChildren(Object parent) {
            int count = source.getChildCount(parent);
            List<Object> result = new ArrayList<>();
            for (int i = 0; i < count; i++) {
                Object child = source.getChild(parent, i);
                if (included == null || included.contains(child)) {
                    result.add(child);
                }
            }
            return result;
        }

        @Override
        public Object getRoot() {
            return source.getRoot();
        }

        @Override
        public boolean isLeaf(Object node) {
            return source.isLeaf(node);
        }

        @Override
        public int getChildCount(Object parent) {
            return filteredChildren(parent).size();
        }

        @Override
        public Object getChild(Object parent, int index) {
            return filteredChildren(parent).get(index);
        }

        @Override
        public int getIndexOfChild(Object parent, Object child) {
            return filteredChildren(parent).indexOf(child);
        }

        @Override
        public void addTreeModelListener(TreeModelListener l) {
            listeners.add(l);
        }

        @Override
        public void removeTreeModelListener(TreeModelListener l) {
            listeners.remove(l);
        }

        @Override
        public void valueForPathChanged(TreePath path, Object newValue) {
            // read-only tree
        }

        /**
         * Iterates over a copy, so a listener can add or remove listeners during dispatch without
         * a ConcurrentModificationException.
         */
        private void fireStructureChanged() {
            TreeModelEvent event = new TreeModelEvent(this, new TreePath(getRoot()));
            for (TreeModelListener l : new ArrayList<>(listeners)) {
                l.treeStructureChanged(event);
            }
        }

    }

}
