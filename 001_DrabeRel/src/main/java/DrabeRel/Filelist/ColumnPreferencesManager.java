/*
 * Saves the table layout to a properties file and reapplies it. load restores column order, then
 * widths, then one sort key, and save writes the same keys back. Order is stored as model indices
 * in view order, and widths are stored by view position, so widths restored after reordering fall
 * on the same visible columns. Both methods act only on the table given to the constructor, and
 * the dialog parent is used only to report a damaged file.
 */
package DrabeRel.Filelist;

import DrabeRel.Main;

import java.io.IOException;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Properties;

import javax.swing.JOptionPane;
import javax.swing.JTable;
import javax.swing.RowSorter;
import javax.swing.table.TableColumn;

/**
 * Saves and restores the table's column widths, column order, and active
 * sort criterion to a Java Properties file in data/config/gui/.
 *
 * A saved column order is skipped when the number of columns has changed.
 */
class ColumnPreferencesManager {

    private static final String PROPERTIES_DIR = "data/config/gui";
    private static final String PROPERTIES_FILE = "FilelistPaneTablePreferences.properties";

    private final JTable table;
    private final java.awt.Component dialogParent;

    ColumnPreferencesManager(JTable table, java.awt.Component dialogParent) {
        this.table = table;
        this.dialogParent = dialogParent;
    }

    /**
     * A missing file raises an IOException that is only printed, leaving the table unchanged. An
     * empty file returns before anything is touched.
     */
    void load() {
        Properties prop = new Properties();
        try {
            prop.load(new java.io.FileInputStream(Main.appFile(PROPERTIES_DIR + "/" + PROPERTIES_FILE).getAbsolutePath()));
            if (prop.isEmpty()) return;

            // ── Column order ──────────────────────────────────────────────────
            String sorder = prop.getProperty("column_order");
            // Without a column_order key, sorder is null and split throws a NullPointerException.
            // The handler below treats it as a corrupt file, so widths and sort are then skipped.
            String[] order = sorder.split(",");

            int numCol = table.getColumnCount();
            int p = 0, i = 0, j = 0;

            // A count mismatch skips only the reorder; widths and sort still load.
            if (order.length != numCol) {
                System.out.println("[FilelistPane] Column count changed (" + order.length + " saved vs " + numCol
                        + " current) \u2014 skipping column order restore");
            } else {
                int curOrd[] = new int[numCol];

                Enumeration<TableColumn> e = table.getColumnModel().getColumns();
                for (i = 0; e.hasMoreElements() && i < curOrd.length; i++) {
                    curOrd[i] = e.nextElement().getModelIndex();
                }

                // For each slot i, the scan finds the first view position p at or after i that
                // holds the saved model index, and moveColumn(p, i) brings that column to slot i.
                // For example, saved "2,0,1" on a table showing 0,1,2 first moves position 2 to
                // position 0.
                for (i = 0; i < numCol; i++) {
                    for (p = i; curOrd[p] != Integer.parseInt(order[i]); p++);
                    for (j = p; j > i; j--) curOrd[j] = curOrd[j - 1];
                    curOrd[i] = curOrd[p];
                    table.getColumnModel().moveColumn(p, i);
                }
            }

            // ── Column widths ─────────────────────────────────────────────────
            for (i = 0; i < table.getModel().getColumnCount(); i++) {
                // A width that is not a number is logged, and that column keeps its current width.
                String widthStr = prop.getProperty("column" + i + "_width");
                if (widthStr != null) {
                    try {
                        table.getColumnModel().getColumn(i).setPreferredWidth(Integer.parseInt(widthStr));
                    } catch (NumberFormatException ignored) {
                        System.err.println("[WARN] " + ignored.getMessage());
                    }
                }
            }

            // ── Sort order ────────────────────────────────────────────────────
            String scStr = prop.getProperty("sort_column");
            String soStr = prop.getProperty("sort_order");
            // Both keys must exist. valueOf needs an exact SortOrder name such as ASCENDING, bad
            // values land in the catch, and a column outside the view range is ignored.
            if (scStr != null && soStr != null) {
                try {
                    int col = Integer.parseInt(scStr);
                    javax.swing.SortOrder so = javax.swing.SortOrder.valueOf(soStr);
                    RowSorter<?> rs = table.getRowSorter();
                    if (rs != null && col >= 0 && col < table.getColumnCount()) {
                        rs.setSortKeys(Collections.singletonList(new RowSorter.SortKey(col, so)));
                    }
                } catch (Exception ignored) {
                    System.err.println("[ColPrefs] Bad sort key: " + ignored.getMessage());
                }
            }

        } catch (IOException ex) {
            ex.printStackTrace(System.err);
        } catch (NullPointerException npe) {
            JOptionPane.showMessageDialog(dialogParent,
                    "The KaraokeConfigPane.properties file is corrupt! Please delete it and restart the system.");
            npe.printStackTrace(System.err);
        }
    }

    void save() {
        Properties prop = new Properties();
        try {
            for (int i = 0; i < table.getModel().getColumnCount(); i++) {
                prop.setProperty("column" + i + "_width",
                        Integer.toString(table.getColumnModel().getColumn(i).getWidth()));
            }
            // Builds a string such as "2,0,1" when model column 2 is shown first.
            Enumeration<TableColumn> e = table.getColumnModel().getColumns();
            String order = "";
            int i = 0;
            while (e.hasMoreElements()) {
                order = order + e.nextElement().getModelIndex();
                if (e.hasMoreElements()) order = order + ",";
                i++;
            }
            prop.setProperty("column_order", order);

            RowSorter<?> rs = table.getRowSorter();
            // Only the primary sort key is kept. With no sorter or no active sort the keys are
            // left out of the file, so load leaves sorting alone.
            if (rs != null && !rs.getSortKeys().isEmpty()) {
                RowSorter.SortKey sk = rs.getSortKeys().get(0);
                prop.setProperty("sort_column", Integer.toString(sk.getColumn()));
                prop.setProperty("sort_order", sk.getSortOrder().toString());
            }

            java.io.File filePath = Main.appFile(PROPERTIES_DIR);
            filePath.mkdirs();
            prop.store(new java.io.FileOutputStream(filePath + "/" + PROPERTIES_FILE), null);
        } catch (IOException ex) {
            ex.printStackTrace(System.err);
        }
    }
}
