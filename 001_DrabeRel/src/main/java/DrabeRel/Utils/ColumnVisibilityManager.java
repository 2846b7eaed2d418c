package DrabeRel.Utils;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.Window;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Properties;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;
import javax.swing.table.TableModel;

/**
 * Wires up right-click context-menu column show/hide on a JTable.
 *
 * <p>Usage (after table.setModel()):</p>
 * <pre>
 *   ColumnVisibilityManager.install(outputTable, "OutputTerminal");
 * </pre>
 *
 * <p>Visibility state is saved to
 * {@code data/config/gui/ColumnVisibility_{prefsKey}.properties} so the next
 * session restores the user's column selections.</p>
 */
public class ColumnVisibilityManager {

    private final JTable table;
    private final String prefsKey;
    private final String[] allColumnNames;
    /** Backing store for per-column visibility; index parallels allColumnNames. */
    private final boolean[] visible;
    /** Saved widths so a hidden column can be restored to its prior width. */
    private final int[] savedWidth;

    private static final String PREFS_DIR =
        "data" + File.separator + "config" + File.separator + "gui";

    // ------------------------------------------------------------------
    // Construction / install
    // ------------------------------------------------------------------

    /**
     * Install column visibility management on the given table.
     * Call AFTER {@code table.setModel(model)}.
     *
     * @param table     the JTable to manage
     * @param prefsKey  file-safe identifier used for the prefs filename
     */
    public static ColumnVisibilityManager install(JTable table, String prefsKey) {
        ColumnVisibilityManager mgr = new ColumnVisibilityManager(table, prefsKey);
        mgr.attachHeaderListener();
        mgr.loadPrefs();
        return mgr;
    }

    private ColumnVisibilityManager(JTable table, String prefsKey) {
        this.table    = table;
        this.prefsKey = prefsKey;

        // The column count is fixed here, so columns added to the model later are never managed.
        TableModel model = table.getModel();
        int n = model.getColumnCount();
        this.allColumnNames = new String[n];
        this.visible        = new boolean[n];
        this.savedWidth     = new int[n];

        for (int i = 0; i < n; i++) {
            allColumnNames[i] = model.getColumnName(i);
            visible[i]        = true;   // start: all visible (unless overridden by prefs)
            // Used until a snapshot, a redistribution or prefs supply a real width.
            savedWidth[i]     = 80;     // fallback
        }
    }

    // ------------------------------------------------------------------
    // Header popup
    // ------------------------------------------------------------------

    private void attachHeaderListener() {
        JTableHeader header = table.getTableHeader();
        header.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseReleased(MouseEvent e) {
                // Some platforms report the popup trigger only on press, so a right-button release
                // is accepted as well.
                if (e.isPopupTrigger() || SwingUtilities.isRightMouseButton(e)) {
                    showHeaderPopup(e);
                }
            }
        });
    }

    private void showHeaderPopup(MouseEvent e) {
        JPopupMenu popup = new JPopupMenu();

        JMenuItem editItem = new JMenuItem("Edit Columns");
        editItem.addActionListener(ev -> showVisibilityDialog());
        popup.add(editItem);

        popup.show(e.getComponent(), e.getX(), e.getY());
    }

    // ------------------------------------------------------------------
    // Column visibility dialog
    // ------------------------------------------------------------------

    private void showVisibilityDialog() {
        Window owner = SwingUtilities.getWindowAncestor(table);
        JDialog dlg = new JDialog(owner, "Column Visibility", Dialog.ModalityType.APPLICATION_MODAL);
        dlg.setLayout(new BorderLayout(8, 8));
        dlg.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
        dlg.getContentPane().setBackground(new Color(26, 26, 42));

        // Before hiding anything, snapshot the current visible column widths so
        // toggling back shows the column at roughly its previous size.
        snapshotVisibleWidths();

        JPanel checkPanel = new JPanel(new GridLayout(0, 1, 2, 2));
        checkPanel.setBackground(new Color(26, 26, 42));
        checkPanel.setBorder(BorderFactory.createEmptyBorder(8, 12, 8, 12));

        JCheckBox[] boxes = new JCheckBox[allColumnNames.length];
        for (int i = 0; i < allColumnNames.length; i++) {
            JCheckBox cb = new JCheckBox(allColumnNames[i], visible[i]);
            cb.setBackground(new Color(26, 26, 42));
            cb.setForeground(new Color(0, 204, 204));
            cb.setFocusPainted(false);
            final int col = i;
            // This writes straight into visible, but the table only changes once the dialog
            // closes.
            cb.addActionListener(ev -> visible[col] = cb.isSelected());
            boxes[i] = cb;
            checkPanel.add(cb);
        }

        JScrollPane scroll = new JScrollPane(checkPanel);
        scroll.setBackground(new Color(26, 26, 42));
        scroll.getViewport().setBackground(new Color(26, 26, 42));
        scroll.setBorder(BorderFactory.createLineBorder(new Color(51, 51, 85)));

        JButton closeBtn = new JButton("Apply & Close");
        closeBtn.setBackground(new Color(34, 68, 136));
        closeBtn.setForeground(Color.WHITE);
        closeBtn.setFocusPainted(false);
        closeBtn.addActionListener(ev -> dlg.dispose());
        JPanel btnPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        btnPanel.setBackground(new Color(26, 26, 42));
        btnPanel.add(closeBtn);

        dlg.add(scroll,   BorderLayout.CENTER);
        dlg.add(btnPanel, BorderLayout.SOUTH);
        // Apply, redistribute and save once the dialog has been disposed
        dlg.addWindowListener(new WindowAdapter() {
            // With DISPOSE_ON_CLOSE, both the button and the window's close control end up here.
            // Closing the dialog any way applies the changes, and there is no cancel path.
            @Override public void windowClosed(WindowEvent e) {
                applyVisibility();
                redistributeColumns();
                savePrefs();
            }
        });
        dlg.pack();
        dlg.setMinimumSize(new Dimension(260, 200));
        dlg.setLocationRelativeTo(owner);
        dlg.setVisible(true);
    }

    // ------------------------------------------------------------------
    // Core visibility logic
    // ------------------------------------------------------------------

    /**
     * Record the current width of every visible column (by model index) so it
     * can be restored when toggled back on. Reads the live view widths so a
     * user's manual resize is remembered.
     */
    private void snapshotVisibleWidths() {
        TableColumnModel cm = table.getColumnModel();
        for (int modelIdx = 0; modelIdx < allColumnNames.length; modelIdx++) {
            // Hidden columns are skipped because their live width is 0 and would overwrite the
            // width they should come back at.
            if (!visible[modelIdx]) continue;
            try {
                int viewIdx = table.convertColumnIndexToView(modelIdx);
                // A result of -1 means the model column is not in the view's column model.
                if (viewIdx < 0) continue;
                int w = cm.getColumn(viewIdx).getWidth();
                if (w > 0) savedWidth[modelIdx] = w;
            } catch (Exception ignored) {
                System.err.println("[WARN] Caught " + ignored.getMessage());
            }
        }
    }

    /**
     * Redistribute available table width equally across all currently visible
     * columns so every open column gets an equal share of the free space.
     */
    private void redistributeColumns() {
        // Count visible columns
        int visCount = 0;
        for (boolean v : visible) if (v) visCount++;
        if (visCount == 0) return;

        // Get the viewport width — try parent first, then table itself
        int tableW = table.getParent() != null
                   ? table.getParent().getWidth()
                   : table.getWidth();
        if (tableW <= 0) tableW = table.getWidth();
        if (tableW <= 0) return; // not yet laid out

        // Integer division drops the remainder: 1000 px over 3 columns gives 333 each, leaving 1
        // px. Only the preferred width is set, and the table's auto-resize mode decides the final
        // widths.
        int colW = tableW / visCount;
        TableColumnModel cm = table.getColumnModel();
        for (int modelIdx = 0; modelIdx < allColumnNames.length; modelIdx++) {
            if (!visible[modelIdx]) continue;
            try {
                int viewIdx = table.convertColumnIndexToView(modelIdx);
                if (viewIdx < 0) continue;
                TableColumn tc = cm.getColumn(viewIdx);
                tc.setPreferredWidth(colW);
                // Manual widths are replaced by the equal share, and that share is what gets
                // saved.
                savedWidth[modelIdx] = colW;
            } catch (Exception ignored) {
                System.err.println("[WARN] Caught " + ignored.getMessage());
            }
        }
    }

    /**
     * Apply current visibility flags to the table's TableColumnModel.
     * Hidden columns have min/max/preferred/width all set to 0 so they take
     * no space regardless of which auto-resize mode JTable is running.
     * Visible columns are restored to their saved width (at least 30).
     */
    private void applyVisibility() {
        TableColumnModel cm = table.getColumnModel();
        for (int modelIdx = 0; modelIdx < allColumnNames.length; modelIdx++) {
            try {
                int viewIdx = table.convertColumnIndexToView(modelIdx);
                if (viewIdx < 0) continue;
                TableColumn tc = cm.getColumn(viewIdx);
                // Hidden columns stay in the column model with zero width rather than being
                // removed, so convertColumnIndexToView keeps finding them and they can be restored
                // later.
                if (!visible[modelIdx]) {
                    // Collapse completely
                    tc.setMinWidth(0);
                    tc.setMaxWidth(0);
                    tc.setPreferredWidth(0);
                    tc.setWidth(0);
                } else {
                    // Restore: set min first, then max, then width
                    tc.setMinWidth(15);
                    // Widths are clamped between min and max, so the maximum must be lifted off 0
                    // before the preferred width can grow again.
                    tc.setMaxWidth(Integer.MAX_VALUE);
                    // The floor of 30 covers a width of 0 or a negative width read from prefs. The
                    // minimum of 15 still lets the user drag the column narrower.
                    int w = Math.max(savedWidth[modelIdx], 30);
                    tc.setPreferredWidth(w);
                }
            } catch (Exception ignored) {
                System.err.println("[WARN] Caught " + ignored.getMessage());
            }
        }
    }

    // ------------------------------------------------------------------
    // Persistence
    // ------------------------------------------------------------------

    private File prefsFile() {
        // prefsKey goes into the file name unchanged, and the path is relative to the working
        // directory.
        return new File(PREFS_DIR + File.separator + "ColumnVisibility_" + prefsKey + ".properties");
    }

    private void savePrefs() {
        try {
            // The mkdirs result is not checked. If the directory is missing, the FileOutputStream
            // below fails and is logged.
            new File(PREFS_DIR).mkdirs();
            Properties p = new Properties();
            for (int i = 0; i < allColumnNames.length; i++) {
                // Keys are by model index, not column name. If the model's columns are reordered,
                // saved settings attach to whatever column now sits at that index.
                p.setProperty("col" + i + "_visible", String.valueOf(visible[i]));
                p.setProperty("col" + i + "_width",   String.valueOf(savedWidth[i]));
            }
            try (FileOutputStream out = new FileOutputStream(prefsFile())) {
                p.store(out, "ColumnVisibility for " + prefsKey);
            }
        } catch (IOException ignored) {
            System.err.println("[WARN] Caught " + ignored.getMessage());
        }
    }

    private void loadPrefs() {
        File f = prefsFile();
        // With no prefs file, every column stays visible at the fallback width.
        if (!f.exists()) return;
        try {
            Properties p = new Properties();
            try (FileInputStream in = new FileInputStream(f)) {
                p.load(in);
            }
            for (int i = 0; i < allColumnNames.length; i++) {
                String vis  = p.getProperty("col" + i + "_visible");
                String wid  = p.getProperty("col" + i + "_width");
                // Any value other than "true" (ignoring case) hides the column.
                if (vis != null) visible[i] = Boolean.parseBoolean(vis);
                if (wid != null) {
                    // An unparsable width keeps the current value, 80 unless set earlier.
                    try { savedWidth[i] = Integer.parseInt(wid); }
                    catch (NumberFormatException ignored) {
                        System.err.println("[WARN] Caught " + ignored.getMessage());
                    }
                }
            }
            // Load applies the saved widths as they are and does not redistribute them.
            applyVisibility();
        } catch (IOException ignored) {
            System.err.println("[WARN] Caught " + ignored.getMessage());
        }
    }
}
