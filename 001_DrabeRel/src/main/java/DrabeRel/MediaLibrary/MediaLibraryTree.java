/*
 * Builds the Swing tree for the media library. A hidden root holds the top-level folder nodes and
 * leaf nodes that wrap MediaLibraryNode data. Local Library is attached at construction, while
 * Singer Management and Plugins are attached only on their first get-or-create call. Every
 * structural change is reported through the shared DefaultTreeModel so the view redraws. Colours
 * are read from SkinTheme.get() in applySkin and again on each render, and leaves may supply their
 * own icon.
 */
package DrabeRel.MediaLibrary;

import DrabeRel.Skin.SkinTheme;

import java.awt.Component;

import javax.swing.Icon;
import javax.swing.JTree;
import javax.swing.KeyStroke;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreePath;

/** Tree of folders + leaves on the left side of the Media Library window. */
public class MediaLibraryTree extends JTree {

    /**
     * These labels become the user objects of the folder nodes, so the default renderer shows them
     * as the row text.
     */
    public static final String FOLDER_LOCAL    = "Local Library";
    public static final String FOLDER_PLUGINS  = "Plugins";
    public static final String FOLDER_SINGERS  = "Singer Management";

    private final DefaultMutableTreeNode root;
    private final DefaultMutableTreeNode localLibraryFolder;
    private final DefaultMutableTreeNode pluginsFolder;
    /**
     * Built in the constructor but kept out of the tree until requested; a null parent is the only
     * sign that it has not been inserted yet.
     */
    private final DefaultMutableTreeNode singerMgmtFolder;
    private final DefaultTreeModel model;

    public MediaLibraryTree() {
        this.root = new DefaultMutableTreeNode("root");
        this.localLibraryFolder = new DefaultMutableTreeNode(FOLDER_LOCAL);
        this.pluginsFolder      = new DefaultMutableTreeNode(FOLDER_PLUGINS);
        this.singerMgmtFolder   = new DefaultMutableTreeNode(FOLDER_SINGERS);
        this.model = new DefaultTreeModel(root);

        setModel(model);
        // The root's own label is never shown, so its children act as top-level rows, and root
        // handles let those rows be expanded.
        setRootVisible(false);
        setShowsRootHandles(true);
        setRowHeight(22);
        applySkin();

        // Built-in section: Local Library is always present from launch
        root.add(localLibraryFolder);
        // Singer Management + Plugins folders are inserted on first use

        setCellRenderer(new SkinnedCellRenderer());
        // Disable the tree's own Ctrl+A ("select all tree rows").
        KeyStroke ctrlA =
                KeyStroke.getKeyStroke(java.awt.event.KeyEvent.VK_A,
                        java.awt.event.InputEvent.CTRL_DOWN_MASK);
        // Binding Ctrl+A to an action key that has no entry in the action map overrides the tree's
        // select-all binding, both when the tree has focus and when a child has it.
        getInputMap(WHEN_FOCUSED).put(ctrlA, "none");
        getInputMap(WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(ctrlA, "none");
    }

    public void applySkin() {
        SkinTheme sk = SkinTheme.get();
        setBackground(sk.panelBg);
        setForeground(sk.textPrimary);
    }

    public DefaultMutableTreeNode getRoot() { return root; }
    public DefaultMutableTreeNode getLocalLibraryFolder() { return localLibraryFolder; }
    public DefaultTreeModel getTreeModel() { return model; }

    /** Get-or-create the Singer Management folder. Inserted at top level
     *  (ordinal 0) on first call so it appears above Local Library in the tree. */
    public DefaultMutableTreeNode getOrCreateSingerMgmtFolder() {
        // On the first call the folder goes to index 0, giving the order Singer Management, Local
        // Library; later calls return the same node unchanged.
        if (singerMgmtFolder.getParent() == null) {
            root.insert(singerMgmtFolder, 0);
            // Fires a structure change on the root so the view picks up the new top-level row.
            model.nodeStructureChanged(root);
        }
        return singerMgmtFolder;
    }

    /** Get-or-create the Plugins folder. Used for plugin-contributed subsections. */
    public DefaultMutableTreeNode getOrCreatePluginsFolder() {
        // Appended at the end, so the Plugins folder sits below every top-level row that exists at
        // that moment.
        if (pluginsFolder.getParent() == null) {
            // Appended after the existing top-level sections.
            root.add(pluginsFolder);
            model.nodeStructureChanged(root);
        }
        return pluginsFolder;
    }

    /**
     * Each call wraps the data in a new node and appends it to the end of the folder, so adding
     * the same data twice gives two rows.
     */
    public DefaultMutableTreeNode addLeaf(DefaultMutableTreeNode folder, MediaLibraryNode leaf) {
        DefaultMutableTreeNode node = new DefaultMutableTreeNode(leaf);
        folder.add(node);
        model.nodeStructureChanged(folder);
        return node;
    }

    /** Insert a leaf directly at the root level (top of the tree). */
    public DefaultMutableTreeNode addTopLevelLeaf(MediaLibraryNode leaf) {
        DefaultMutableTreeNode node = new DefaultMutableTreeNode(leaf);
        // Index 0 puts the leaf above everything, including the Singer Management folder if it
        // already exists.
        root.insert(node, 0);
        model.nodeStructureChanged(root);
        return node;
    }

    /**
     * Returns null when nothing is selected or when the selected row is a folder, whose user
     * object is a String.
     */
    public MediaLibraryNode getSelectedLeafData() {
        TreePath path = getSelectionPath();
        if (path == null) return null;
        Object last = path.getLastPathComponent();
        if (!(last instanceof DefaultMutableTreeNode)) return null;
        Object userObj = ((DefaultMutableTreeNode) last).getUserObject();
        return (userObj instanceof MediaLibraryNode) ? (MediaLibraryNode) userObj : null;
    }

    private static class SkinnedCellRenderer extends DefaultTreeCellRenderer {
        @Override
        public Component getTreeCellRendererComponent(JTree tree, Object value, boolean sel,
                                                      boolean expanded, boolean leaf, int row, boolean hasFocus) {
            super.getTreeCellRendererComponent(tree, value, sel, expanded, leaf, row, hasFocus);
            SkinTheme sk = SkinTheme.get();
            setBackgroundNonSelectionColor(sk.panelBg);
            setBackgroundSelectionColor(sk.rowActiveBg);
            setTextNonSelectionColor(sk.textPrimary);
            setTextSelectionColor(sk.textActive);
            setBorderSelectionColor(sk.panelBorder);
            // Custom icon per leaf (if any)
            if (value instanceof DefaultMutableTreeNode) {
                Object user = ((DefaultMutableTreeNode) value).getUserObject();
                if (user instanceof MediaLibraryNode) {
                    MediaLibraryNode n = (MediaLibraryNode) user;
                    Icon ic = n.getIcon();
                    // When the leaf has no icon, the default icon chosen by the super call is
                    // kept.
                    if (ic != null) setIcon(ic);
                }
            }
            // One renderer instance is reused for every row.
            return this;
        }
    }
}
