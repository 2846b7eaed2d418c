package DrabeRel.MediaLibrary;

import DrabeRel.Docking.DockablePane;
import DrabeRel.Docking.WindowLayoutConfig;
import DrabeRel.Skin.SkinTheme;

import java.awt.BorderLayout;
import java.awt.CardLayout;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTable;
import javax.swing.tree.DefaultMutableTreeNode;

/**
 * Media Library — a DockablePane that can also be floated.
 *
 * Content: left tree (folders + leaves) + right panel (search row + card stack).
 *
 * The window-content component is lazily built; leaves are populated by the
 * caller via the addXxxLeaf methods.
 */
public class MediaLibraryWindow extends DockablePane {

    public static final String KEY = "medialibrary";
    /** Persisted-config key for the tree/split divider. Stored under the
     *  medialibrary namespace so all of this window's layout prefs live
     *  together. */
    public static final String SPLIT_KEY = "medialibrary.splitPos";
    /** Default tree/split width. Tree is the first divider so 220 is the
     *  left-pane width. */
    public static final int SPLIT_DEFAULT = 220;

    private final MediaLibraryTree tree;
    private JPanel content;
    private JSplitPane split;
    private JPanel searchRow;
    private JPanel cardPanel;
    private CardLayout cards;
    private final java.util.Map<String, MediaLibraryNode> leavesByKey = new java.util.HashMap<>();

    // Cloud sync indicator
    private javax.swing.JPanel syncIndicatorPanel;
    private javax.swing.JLabel syncIndicatorLabel;
    private javax.swing.JProgressBar syncIndicatorBar;

    /** Suppress persistence writes while we're programmatically changing
     *  tree state (restoring, building nodes, selecting). Without this,
     *  tree expansion events triggered by our own tree.expandPath calls
     *  in restoreState could overwrite the expanded-set we just read. */
    private int programmaticDepth = 0;
    private boolean isProgrammatic() { return programmaticDepth > 0; }
    private void runProgrammatic(Runnable r) {
        programmaticDepth++;
        try { r.run(); } finally { programmaticDepth--; }
    }

    public MediaLibraryWindow() {
        // Create the tree so the per-leaf-adder methods have a real tree to
        // operate on — but DON'T force the full content/UI to be built.
        // getContent() lazily builds the UI on first access.
        this.tree = new MediaLibraryTree();
    }

    @Override public String getKey() { return KEY; }
    @Override public String getTitle() { return "Media Library"; }
    @Override public boolean isResizable() { return true; }
    @Override public java.awt.Dimension getFloatPreferredSize() { return new java.awt.Dimension(900, 500); }

    public MediaLibraryTree getTree() { return tree; }

    @Override
    public JComponent getContent() {
        if (content != null) return content;

        SkinTheme sk = SkinTheme.get();

        JScrollPane treeScroll = new JScrollPane(tree);
        treeScroll.setBorder(BorderFactory.createLineBorder(sk.panelBorder));
        treeScroll.getViewport().setBackground(sk.panelBg);

        // Right side: search row at the top (hidden when leaf has no search) + card stack.
        searchRow = new JPanel(new net.miginfocom.swing.MigLayout(
                "insets 0 2 0 2, gap 0, fill", "[grow,fill]", "[pref!]"));
        searchRow.setBackground(sk.panelBg);
        searchRow.setVisible(false);

        cards = new CardLayout();
        cardPanel = new JPanel(cards);
        cardPanel.setBackground(sk.panelBg);

        JPanel right = new JPanel(new BorderLayout(0, 0));
        right.setBackground(sk.panelBg);
        right.add(searchRow, BorderLayout.NORTH);
        right.add(cardPanel, BorderLayout.CENTER);

        split = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, treeScroll, right);
        split.setBorder(null);
        // Restore last saved tree/split width
        split.setDividerLocation(WindowLayoutConfig.get()
                .getInt(SPLIT_KEY, SPLIT_DEFAULT));
        split.addPropertyChangeListener(JSplitPane.DIVIDER_LOCATION_PROPERTY, e ->
                WindowLayoutConfig.get().setInt(SPLIT_KEY, split.getDividerLocation()));

        // Layout: split pane in CENTER, optional sync indicator on NORTH
        content = new JPanel(new BorderLayout(0, 0));
        content.setBackground(sk.panelBg);
        content.add(split, BorderLayout.CENTER);

        // Cloud sync indicator — hidden by default, shown during sync ops
        syncIndicatorPanel = new javax.swing.JPanel(
                new net.miginfocom.swing.MigLayout("insets 2 8 2 8, gap 8, fillx", "[][80!]", "[]"));
        syncIndicatorPanel.setBackground(sk.panelBg);
        syncIndicatorLabel = new JLabel(" ");
        syncIndicatorLabel.setFont(syncIndicatorLabel.getFont().deriveFont(11f));
        syncIndicatorLabel.setForeground(sk.textPrimary);
        syncIndicatorBar = new javax.swing.JProgressBar();
        syncIndicatorBar.setPreferredSize(new java.awt.Dimension(80, 6));
        syncIndicatorBar.setIndeterminate(false);
        syncIndicatorPanel.add(syncIndicatorLabel, "growx");
        syncIndicatorPanel.add(syncIndicatorBar);
        syncIndicatorPanel.setVisible(false);
        content.add(syncIndicatorPanel, BorderLayout.NORTH);

        // Subscribe to cloud sync progress for the indicator
        DrabeRel.Cloud.CloudSync.syncProgressListener = p -> {
            javax.swing.SwingUtilities.invokeLater(() -> updateSyncIndicator(p));
        };

        tree.addTreeSelectionListener(new javax.swing.event.TreeSelectionListener() {
            @Override public void valueChanged(javax.swing.event.TreeSelectionEvent e) {
                onSelectionChanged();
            }
        });

        // Persist expanded state on every user change. Saves are no-ops
        // while restoreState() is running (its own expandPath calls would
        // otherwise re-record state during the restore).
        tree.addTreeExpansionListener(new javax.swing.event.TreeExpansionListener() {
            @Override public void treeExpanded(javax.swing.event.TreeExpansionEvent e) {
                if (!isProgrammatic()) saveExpandState();
            }
            @Override public void treeCollapsed(javax.swing.event.TreeExpansionEvent e) {
                if (!isProgrammatic()) saveExpandState();
            }
        });
        // Persist selection on every user change: walk the TreePath and
        // join the leaf keys / folder names with '/'.
        tree.addTreeSelectionListener(e -> {
            if (isProgrammatic()) return;
            javax.swing.tree.TreePath p = tree.getSelectionPath();
            if (p == null) return;
            StringBuilder key = new StringBuilder();
            // Skip the root component (use index 1; root is hidden)
            for (int i = 1; i < p.getPathCount(); i++) {
                if (i > 1) key.append('/');
                Object c = p.getPathComponent(i);
                if (c instanceof javax.swing.tree.DefaultMutableTreeNode) {
                    Object user = ((javax.swing.tree.DefaultMutableTreeNode) c).getUserObject();
                    if (user instanceof MediaLibraryNode) {
                        key.append(((MediaLibraryNode) user).getKey());
                    } else {
                        key.append(user.toString());
                    }
                }
            }
            WindowLayoutConfig.get().setString(SELECTED_KEY, key.toString());
        });

        // Right-click context menu
        attachContextMenu(tree);
        attachContextMenu(cardPanel);
        attachContextMenu(right);
        attachContextMenu(split);
        // Also attach to the tree's scroll-pane viewport so right-click on
        // blank area below the leaves still fires.
        java.awt.Component viewport = treeScroll.getViewport();
        if (viewport instanceof JComponent) attachContextMenu((JComponent) viewport);

        return content;
    }

    /** Add a top-level leaf directly under the root (no folder). */
    public void addTopLevelLeaf(MediaLibraryNode leaf) {
        runProgrammatic(() -> {
            getContent();  // ensure UI built before adding leaves
            leavesByKey.put(leaf.getKey(), leaf);
            cardPanel.add(leaf.getContent(), leaf.getKey());
            tree.addTopLevelLeaf(leaf);
            restoreState();  // re-apply expand-state so the new leaf respects user preference
        });
    }

    /** Add a leaf to the Local Library folder. */
    public void addLocalLibraryLeaf(MediaLibraryNode leaf) {
        runProgrammatic(() -> {
            getContent();
            leavesByKey.put(leaf.getKey(), leaf);
            cardPanel.add(leaf.getContent(), leaf.getKey());
            tree.addLeaf(tree.getLocalLibraryFolder(), leaf);
            restoreState();
        });
    }

    /** Add a leaf to the Singer Management folder (auto-creates the folder). */
    public void addSingerMgmtLeaf(MediaLibraryNode leaf) {
        runProgrammatic(() -> {
            getContent();
            leavesByKey.put(leaf.getKey(), leaf);
            cardPanel.add(leaf.getContent(), leaf.getKey());
            tree.addLeaf(tree.getOrCreateSingerMgmtFolder(), leaf);
            restoreState();
        });
    }

    /** Add a plugin-contributed leaf under the Plugins folder. */
    public void addPluginNode(String title, JComponent panel, JComponent searchComponent) {
        runProgrammatic(() -> {
            getContent();
            String key = "plugin:" + title.toLowerCase().replaceAll("[^a-z0-9]", "_");
            MediaLibraryNode leaf = new MediaLibraryNode(key, title, null, panel, searchComponent, null);
            leavesByKey.put(key, leaf);
            cardPanel.add(panel, key);
            tree.addLeaf(tree.getOrCreatePluginsFolder(), leaf);
            restoreState();
        });
    }

    public void selectLeaf(String key) {
        runProgrammatic(() -> {
            getContent();  // ensure tree model populated before path lookup
            MediaLibraryNode leaf = leavesByKey.get(key);
            if (leaf == null) return;
            DefaultMutableTreeNode match = findNodeByKey(tree.getRoot(), key);
            if (match != null) {
                javax.swing.tree.TreePath p = new javax.swing.tree.TreePath(match.getPath());
                tree.setSelectionPath(p);
                tree.scrollPathToVisible(p);
            }
        });
    }

    /** Expand every node in the tree so all leaves are visible at once. */
    public void expandAll() {
        runProgrammatic(() -> {
            getContent();
            for (int i = 0; i < tree.getRowCount(); i++) tree.expandRow(i);
        });
    }

    private DefaultMutableTreeNode findNodeByKey(DefaultMutableTreeNode parent, String key) {
        for (int i = 0; i < parent.getChildCount(); i++) {
            DefaultMutableTreeNode child = (DefaultMutableTreeNode) parent.getChildAt(i);
            Object u = child.getUserObject();
            if (u instanceof MediaLibraryNode && key.equals(((MediaLibraryNode) u).getKey())) return child;
            DefaultMutableTreeNode deeper = findNodeByKey(child, key);
            if (deeper != null) return deeper;
        }
        return null;
    }

    private void onSelectionChanged() {
        MediaLibraryNode leaf = tree.getSelectedLeafData();
        if (leaf == null) return;
        cards.show(cardPanel, leaf.getKey());
        searchRow.removeAll();
        JComponent sc = leaf.getSearchComponent();
        if (sc != null) {
            searchRow.add(sc, "growx");
            searchRow.setVisible(true);
        } else {
            searchRow.setVisible(false);
        }
        searchRow.revalidate();
        searchRow.repaint();

        // Fire any on-select callback. Wrapped so a misbehaving callback
        // can't break tree interaction.
        if (leaf.getOnSelect() != null) {
            try {
                leaf.getOnSelect().run();
            } catch (RuntimeException ex) {
                System.err.println("[MediaLibrary] onSelect for " + leaf.getKey()
                        + " threw: " + ex);
            }
        }

        // Give keyboard focus to the leaf's first JTable so arrow-key
        // navigation works the moment the user clicks a leaf in the tree.
        // SwingUtilities.invokeLater so it runs after the card layout flips.
        javax.swing.SwingUtilities.invokeLater(() -> {
            JComponent card = leaf.getContent();
            JTable firstTable = findFirstTable(card);
            if (firstTable != null) firstTable.requestFocusInWindow();
            else card.requestFocusInWindow();
        });
    }

    /** Recursively find the first JTable in a component subtree, or null. */
    private static JTable findFirstTable(java.awt.Container c) {
        for (java.awt.Component child : c.getComponents()) {
            if (child instanceof JTable) return (JTable) child;
            if (child instanceof java.awt.Container) {
                JTable deep = findFirstTable((java.awt.Container) child);
                if (deep != null) return deep;
            }
        }
        return null;
    }

    /** Persist the names of the top-level nodes of expanded paths to
     *  WindowLayoutConfig so the next launch restores the user's tree
     *  state. Called from a tree-expansion listener. */
    private static final String EXPANDED_KEY = "medialibrary.tree.expanded";
    private static final String SELECTED_KEY = "medialibrary.tree.selected";

    private void saveExpandState() {
        StringBuilder sb = new StringBuilder();
        for (int row = 0; row < tree.getRowCount(); row++) {
            javax.swing.tree.TreePath p = tree.getPathForRow(row);
            if (p != null && tree.isExpanded(p) && p.getPathCount() >= 2) {
                // Path[1] is the top-level node. Path[0] is the hidden
                // root so we skip it.
                Object secondLevel = p.getPathComponent(1);
                if (sb.length() > 0) sb.append(',');
                sb.append(secondLevel.toString());
            }
        }
        WindowLayoutConfig.get().setString(EXPANDED_KEY, sb.toString());
    }

    /** Restore tree expansion AND selection from saved state. Both
     *  restores run under runProgrammatic so they don't re-write config
     *  as side-effects of their own tree mutations. */
    public void restoreState() {
        // Make sure tree exists / model is built.
        getContent();
        runProgrammatic(() -> {
            WindowLayoutConfig cfg = WindowLayoutConfig.get();
            String expanded = cfg.getString(EXPANDED_KEY, MediaLibraryTree.FOLDER_LOCAL);
            java.util.Set<String> wanted = new java.util.HashSet<>();
            for (String s : expanded.split(",")) {
                s = s.trim();
                if (!s.isEmpty()) wanted.add(s);
            }

            // Expand any path whose top-level node name (path[1]'s
            // toString) is in `wanted`.
            for (int row = 0; row < tree.getRowCount(); row++) {
                javax.swing.tree.TreePath p = tree.getPathForRow(row);
                if (p == null || p.getPathCount() < 2) continue;
                Object secondLevel = p.getPathComponent(1);
                if (wanted.contains(secondLevel.toString())) {
                    tree.expandPath(p);
                }
            }

            // Restore selection
            String selKey = cfg.getString(SELECTED_KEY, null);
            if (selKey != null && !selKey.isEmpty()) {
                javax.swing.tree.TreePath match = findPathByKeyOrName(selKey);
                if (match != null) {
                    tree.setSelectionPath(match);
                    tree.scrollPathToVisible(match);
                }
            }
        });
    }

    /** Walk the tree by a "/"-separated path of leaf keys / folder names
     *  and return the TreePath, or null. */
    private javax.swing.tree.TreePath findPathByKeyOrName(String path) {
        String[] parts = path.split("/");
        javax.swing.tree.DefaultMutableTreeNode cur = tree.getRoot();
        java.util.List<Object> pathList = new java.util.ArrayList<>();
        pathList.add(cur);
        for (String want : parts) {
            javax.swing.tree.DefaultMutableTreeNode match = null;
            for (int i = 0; i < cur.getChildCount(); i++) {
                javax.swing.tree.DefaultMutableTreeNode c =
                        (javax.swing.tree.DefaultMutableTreeNode) cur.getChildAt(i);
                Object user = c.getUserObject();
                String name;
                if (user instanceof MediaLibraryNode) {
                    name = ((MediaLibraryNode) user).getKey();
                } else {
                    name = user.toString();
                }
                if (want.equals(name)) { match = c; break; }
            }
            if (match == null) return null;
            pathList.add(match);
            cur = match;
        }
        return new javax.swing.tree.TreePath(pathList.toArray());
    }

    /** Update the cloud sync indicator panel based on a sync progress event. */
    private void updateSyncIndicator(DrabeRel.Cloud.CloudSync.SyncProgress p) {
        if (syncIndicatorPanel == null) return;
        switch (p.state) {
            case CHECKING:
            case UPLOADING:
                syncIndicatorLabel.setText("Cloud Catalog Updating");
                syncIndicatorLabel.setForeground(SkinTheme.get().textPrimary);
                syncIndicatorBar.setIndeterminate(true);
                syncIndicatorPanel.setVisible(true);
                break;
            case COMPLETE:
                syncIndicatorLabel.setText("Updated!");
                syncIndicatorLabel.setForeground(SkinTheme.get().textPrimary);
                syncIndicatorBar.setIndeterminate(false);
                syncIndicatorBar.setValue(100);
                // Hide after 2 seconds
                javax.swing.Timer hide = new javax.swing.Timer(2000, e -> {
                    syncIndicatorPanel.setVisible(false);
                });
                hide.setRepeats(false);
                hide.start();
                break;
            case FAILED:
                syncIndicatorLabel.setText("Sync failed — see log");
                syncIndicatorLabel.setForeground(java.awt.Color.RED);
                syncIndicatorBar.setIndeterminate(false);
                syncIndicatorPanel.setVisible(true);
                javax.swing.Timer hideFail = new javax.swing.Timer(5000, e -> {
                    syncIndicatorPanel.setVisible(false);
                    syncIndicatorLabel.setForeground(SkinTheme.get().textPrimary);
                });
                hideFail.setRepeats(false);
                hideFail.start();
                break;
            default:
                syncIndicatorPanel.setVisible(false);
                break;
        }
        syncIndicatorPanel.revalidate();
        syncIndicatorPanel.repaint();
    }
}
