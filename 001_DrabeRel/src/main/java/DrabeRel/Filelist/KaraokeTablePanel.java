/*
 * Loads every song from the media database on a background worker and copies the rows into the
 * table model on the event thread, then shows a count label that combines the library size with a
 * separately reported indexing backlog. Marking a song bad updates the database first and then
 * replaces that song's model row with a copy whose marked-bad column reads "true". A mouse
 * listener rebuilds the parent pane's shared popup menu on each popup trigger, choosing entries by
 * whether one row, several rows or no row is under the click. The table, model, menus and
 * selection model come from the parent pane and are used here directly.
 */
package DrabeRel.Filelist;

import DrabeRel.Database.DatabaseManager;
import DrabeRel.Database.SingerDatabaseEntry;
import DrabeRel.Enqueue.EnqueueEngine;
import DrabeRel.Playlist.PlaylistEngine;
import DrabeRel.Rotation.RotationEntry;
import DrabeRel.Singer.Song;
import DrabeRel.Utils.Msg;
import DrabeRel.Utils.TableRowStyle;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JTable;
import javax.swing.SwingWorker;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableRowSorter;

/**
 * Fills the karaoke song table from the media database, keeps the song
 * count label up to date, and builds the table's right-click popup menu.
 */
public class KaraokeTablePanel {

    private final JTable table;
    private final DefaultTableModel model;
    private final TableRowSorter<DefaultTableModel> sorter;
    private final DatabaseManager dbm;
    private final EnqueueEngine ee;
    private final PlaylistEngine pe;
    /**
     * Owning pane; supplies the count label, popup menus, selection model, rotation engine and the
     * stored click point, all read or written directly from this class.
     */
    private final FilelistPane parent;

    // Tracks total library size so indexing progress can update the label
    // independently of updateFilelistPane() running.
    private int totalSongCount     = 0;
    /**
     * When above zero, the count label gets an indexing suffix.
     */
    private int indexingRemaining  = 0;

    /**
     * Builds the label from both counters, so the table reload and the indexing callback can each
     * call it without wiping out the other's part; for example 1200 songs with 5 remaining gives
     * "1200 songs in library · Indexing: 5", and 0 remaining drops the suffix. Returns quietly
     * when the parent has no label yet.
     */
    private void refreshCountLabel() {
        if (parent.karaokeCountLabel == null) return;
        String base = totalSongCount + " songs in library";
        if (indexingRemaining > 0) {
            parent.karaokeCountLabel.setText(base + " \u00b7 Indexing: " + indexingRemaining);
        } else {
            parent.karaokeCountLabel.setText(base);
        }
    }

    /** Sets the number of songs still being indexed and refreshes the count label. */
    public void setIndexingRemaining(int remaining) {
        this.indexingRemaining = remaining;
        refreshCountLabel();
    }

    /**
     * Only stores references; the table stays empty until updateFilelistPane is called.
     */
    KaraokeTablePanel(JTable table, DefaultTableModel model,
                      TableRowSorter<DefaultTableModel> sorter,
                      DatabaseManager dbm,
                      EnqueueEngine ee,
                      PlaylistEngine pe,
                      FilelistPane parent) {
        this.table = table;
        this.model = model;
        this.sorter = sorter;
        this.dbm = dbm;
        this.ee = ee;
        this.pe = pe;
        this.parent = parent;
    }

    /**
     * Reloads the song table from the media database and shows the
     * add-songs hint when the library is empty.
     */
    public void updateFilelistPane() {
        System.out.println("Updating File List Pane");
        // Query DB on a background thread, then populate the table on the EDT.
        new SwingWorker<List<Object[]>, Void>() {
            // Runs off the event thread, so it only reads the database and builds plain arrays and
            // never touches the model. Array positions must match the model's columns because
            // done() copies them in order; the popup reads the hash at index 6 and the marked-bad
            // flag at index 10. A song with no positive length shows a dash instead of minutes and
            // seconds.
            @Override protected List<Object[]> doInBackground() {
                ArrayList<Song> sl = dbm.mdb.getSongDatabase();
                List<Object[]> rows = new ArrayList<>(sl.size());
                for (Song s : sl) {
                    rows.add(new Object[]{
                        s.getCDID(),
                        s.getArtistName(),
                        s.getSongTitle(),
                        s.getGenre(),
                        s.getSongFilename(),
                        s.getSongPath(),
                        s.getSongHash(),
                        s.getSongLength() > 0 ? parent.secsToMinSecs(s.getSongLength()) : "—",
                        s.getDbID(),
                        s.getTotalTimesQueued(),
                        s.getMarkedBad(),
                        s.getDateAdded()
                    });
                }
                return rows;
            }
            @Override protected void done() {
                List<Object[]> rows;
                // If the query failed, get() throws, the trace is printed and the table and label
                // keep their previous contents.
                try { rows = get(); } catch (Exception e) { e.printStackTrace(System.err); return; }
                model.setRowCount(0);
                // Rows go straight into the model's data vector and a single fireTableDataChanged
                // follows, rather than one insert event per addRow call; without that call the
                // table and sorter would not see the new rows.
                Vector<Vector> dataVector = model.getDataVector();
                for (Object[] row : rows) {
                    Vector<Object> v = new Vector<>(row.length);
                    for (Object o : row) v.add(o);
                    dataVector.add(v);
                }
                model.fireTableDataChanged();
                // Update song count and add-songs hint
                if (rows.isEmpty()) {
                    totalSongCount = 0;
                    parent.showAddSongsMessage("You currently have no songs in your media library.\nDrag and Drop .ZIP's, MP3/CDG pairs, or video files (MP4, MKV) into the filelist pane");
                } else {
                    parent.hideAddSongsMessage();
                    totalSongCount = rows.size();
                }
                // Recomputes the label with the new total while keeping any indexing suffix
                // already set.
                refreshCountLabel();
            }
        }.execute();
    }

    /**
     * Marks the song with the given hash bad in the media database and
     * updates its row in the table.
     */
    public void markFileBad(final String songHash) {

        // The database is updated even if the song is not in the table; the search below only
        // affects the display.
        dbm.mdb.markSongBad(songHash);

        // Find the model row holding this song
        int index = -1;
        // Searches model rows, not view rows, so sorting does not matter; only the first row with
        // a matching hash is changed.
        for (int i = 0; i < model.getRowCount(); i++) {
            if (model.getValueAt(i, FilelistPane.COL_HASH).toString().equals(songHash)) {
                index = i;
                break;
            }
        }
        if (index > -1) {

            // The row is rebuilt as strings, so afterwards every cell in it holds a String or null
            // instead of its original type, for example a queue count of 3 becomes "3". Removing
            // and reinserting at the same index keeps the row in its model position.
            String[] rowValues = new String[model.getColumnCount()];
            for (int i = 0; i < rowValues.length; i++) {
                Object value = model.getValueAt(index, i);
                rowValues[i] = value == null ? null : value.toString();
            }

            rowValues[FilelistPane.COL_MARKEDBAD] = "true";

            model.removeRow(index);
            model.insertRow(index, rowValues);
        }
    }

    /**
     * Creates the mouse listener that shows the filelist pane popup menu.
     *
     * @return the popup mouse listener
     */
    public MouseListener createPopupListener() {
        return new PopupListener();
    }

    /**
     * Listens on both press and release because platforms differ in which of the two reports
     * isPopupTrigger; showPopup ignores the other one.
     */
    private class PopupListener extends MouseAdapter {

        @Override
        public void mousePressed(MouseEvent e) {
            showPopup(e);
        }

        @Override
        public void mouseReleased(MouseEvent e) {
            showPopup(e);
        }

        private void showPopup(MouseEvent e) {
            if (!e.isPopupTrigger()) return;

            // Saved on the parent so menu actions run later can find the row that was clicked.
            parent.p = e.getPoint();

            if (table.rowAtPoint(parent.p) >= 0 && table.getSelectedRowCount() == 1) {

                // Moves the single selection to the clicked row, so actions that use the selected
                // row act on the row under the pointer.
                parent.selectionModel.setSelectionInterval(
                        table.rowAtPoint(parent.p), table.rowAtPoint(parent.p));

                // Both menus are shared and reused, so they are emptied before each rebuild;
                // otherwise items would pile up on every right-click.
                parent.pop.removeAll();
                parent.popMenuEnqueue.removeAll();

                // ── Expand "Enqueue as" with active singers inline ─────────────
                if (parent.re != null) {
                    List<RotationEntry> rl = parent.re.getSingerNamesList();
                    if (!rl.isEmpty()) {
                        // Sort alphabetically
                        rl.sort((a, b) -> a.getSingerName().compareToIgnoreCase(b.getSingerName()));

                        for (final RotationEntry re_entry : rl) {
                            final RotationEntry entry = re_entry;
                            JMenuItem singerItem = new JMenuItem(entry.getSingerName());
                            singerItem.addActionListener(ev -> {
                                // Takes the hash from model column 6 of the selected row,
                                // converting the view index to a model index because the table may
                                // be sorted; if no song has that hash, the click does nothing.
                                final Song song = dbm.mdb.getSongByHash(
                                        (String) table.getModel().getValueAt(
                                                table.convertRowIndexToModel(table.getSelectedRow()),
                                                6));
                                if (song == null) return;
                                SingerDatabaseEntry sde = dbm.sdb.getUserByHash(entry.singerHash);
                                // A singer found in the singer database by hash is enqueued with
                                // that record; otherwise the rotation name is used, and a failed
                                // result is shown in a dialog.
                                Msg msg = (sde != null)
                                    ? ee.enqueueSingerSong(sde, song, null, 0, 0, "KJ")
                                    : ee.enqueueSingerSongByName(entry.getSingerName(), song.getSongHash(), 0, 0, "KJ");
                                if (!msg.status)
                                    JOptionPane.showMessageDialog(parent.parentFrame,
                                            "Enqueue error: " + msg.message);
                            });
                            parent.popMenuEnqueue.add(singerItem);
                        }
                        // Separates the singer names from "More options..." and is added only when
                        // at least one singer was listed.
                        parent.popMenuEnqueue.addSeparator();
                    }
                }
                // Always add "More options..." for the full Add New Entry dialog
                JMenuItem moreItem = new JMenuItem("More options...");
                moreItem.addActionListener(ev -> parent.openPopAddNewEntry());
                parent.popMenuEnqueue.add(moreItem);
                parent.pop.add(parent.popMenuEnqueue);

                // ── Explore Folder ────────────────────────────────────────────
                parent.pop.add(parent.popMenuExploreFolder);

                // ── Selected-row actions ──────────────────────────────────────
                try {
                    // Offers "unmark" when the clicked row's value at column index 10 reads "true"
                    // in any case; any exception while reading it, such as a null cell, falls back
                    // to offering "mark bad".
                    String markedBad = table.getValueAt(
                            table.rowAtPoint(parent.p), 10).toString();
                    if ("true".equalsIgnoreCase(markedBad))
                        parent.pop.add(parent.popMenuUnmarkBadFile);
                    else
                        parent.pop.add(parent.popMenuBadFile);
                } catch (Exception ex) {
                    parent.pop.add(parent.popMenuBadFile);
                }

                parent.pop.add(parent.popMenuDeleteSong);
                parent.pop.addSeparator();
                parent.pop.add(parent.popMenuRemoveAllBadFiles);
                parent.pop.addSeparator();
                // A new toggle item is built on every popup because the menu was emptied above.
                parent.pop.add(TableRowStyle.buildToggleMenuItem());

                parent.pop.show(e.getComponent(), e.getX(), e.getY());

            } else if (table.rowAtPoint(parent.p) >= 0 && table.getSelectedRowCount() > 1) {

                // With several rows selected, only the bulk delete and the shared items are
                // offered.
                parent.pop.removeAll();
                parent.pop.add(parent.popMenuDeleteSongs);
                parent.pop.addSeparator();
                parent.pop.add(parent.popMenuRemoveAllBadFiles);
                parent.pop.addSeparator();
                parent.pop.add(TableRowStyle.buildToggleMenuItem());

                parent.pop.show(e.getComponent(), e.getX(), e.getY());

            } else {
                // Reached when the click is outside any row, or on a row while nothing is
                // selected; only the remove-all-bad-files and toggle items are shown.
                parent.pop.removeAll();
                parent.pop.add(parent.popMenuRemoveAllBadFiles);
                parent.pop.addSeparator();
                parent.pop.add(TableRowStyle.buildToggleMenuItem());
                parent.pop.show(e.getComponent(), e.getX(), e.getY());
            }
        }
    }
}
