/*
 * Panel whose CardLayout holds two views: the karaoke queue table, filled by PlaylistEngine
 * through update, and the filler queue table, rebuilt from Main.fillerPlaylist. Tab buttons switch
 * views, and one search field filters both. The popup menu and the drag handler send moves,
 * removals and played toggles either to the engine or to the filler playlist, depending on the
 * view that is showing. The engine must be registered before these actions are used. Karaoke
 * column widths are loaded at construction and saved by closeDown.
 */
package DrabeRel.Playlist;

import DrabeRel.Config.KaraokeConfigPane;
import DrabeRel.Filelist.FilelistPane;
import DrabeRel.Filler.FillerEntry;
import DrabeRel.Main;
import DrabeRel.Rotation.RotationEngine;
import DrabeRel.Skin.SkinTheme;
import DrabeRel.Utils.ColumnVisibilityManager;
import DrabeRel.Utils.PlaylistPaneTableColorCellRenderer;
import DrabeRel.Utils.ScrollBar.CustomScrollBarUI;
import DrabeRel.Utils.ScrollBar.CustomTableHeaderRenderer;
import DrabeRel.Utils.SkinButton;
import DrabeRel.Utils.TableRowStyle;
import DrabeRel.Utils.TransferHandlers.PlaylistEntryTransferable;

import java.awt.CardLayout;
import java.awt.Font;
import java.awt.datatransfer.StringSelection;
import java.awt.datatransfer.Transferable;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.regex.Pattern;

import javax.swing.BorderFactory;
import javax.swing.DropMode;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.RowFilter;
import javax.swing.SwingUtilities;
import javax.swing.TransferHandler;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableRowSorter;

import net.miginfocom.swing.MigLayout;

public class PlaylistPane extends JPanel {

    // ── Column indices for the karaoke queue table ───────────────────────
    static final int COL_WAIT   = 4;
    /**
     * Model indices in the order the columns are added below (4 is "Time To Play"); the renderer
     * colours rows from Played and Error.
     */
    static final int COL_PLAYED = 7;
    static final int COL_ERROR  = 8;

    /**
     * Read-only; rows change only when update and updateFillerView rebuild them.
     */
    DefaultTableModel model = new DefaultTableModel() {
        @Override
        public boolean isCellEditable(int rowIndex, int mColIndex) {
            return false;
        }
    };
    DefaultTableModel fillerModel = new DefaultTableModel() {
        @Override
        public boolean isCellEditable(int rowIndex, int mColIndex) {
            return false;
        }
    };
    /**
     * The sorters let the search hide rows, so view rows must be converted back to model rows
     * before use, as selectedRow does.
     */
    private TableRowSorter<DefaultTableModel> sorter = new TableRowSorter<>(model);
    private TableRowSorter<DefaultTableModel> fillerSorter = new TableRowSorter<>(fillerModel);

    JTable table = new JTable(model) {
        // fill vertical space when there are few rows
        @Override
        public boolean getScrollableTracksViewportHeight() {
            // Stretches the table over the whole viewport when its rows are shorter, so its
            // background fills the empty space below.
            return getPreferredSize().height < getParent().getHeight();
        }
    };
    JTable fillerTable = new JTable(fillerModel) {
        @Override
        public boolean getScrollableTracksViewportHeight() {
            return getPreferredSize().height < getParent().getHeight();
        }
    };

    JPopupMenu pop = new JPopupMenu();
    JMenuItem popMoveUp;
    JMenuItem popMoveDown;
    JMenuItem popTogglePlayed;
    JMenuItem popPlayNow;
    JMenuItem popRemove;

    public JComponent gridRow1;
    public JComponent gridRow2;
    public JComponent gridRow3;
    public JComponent gridRow4;

    public JTextField jtfSearch = new JTextField();
    JLabel countLabel = new JLabel(" ");
    private JPanel karaokeTabBtn;
    private JPanel fillerTabBtn;
    private CardLayout cards = new CardLayout();
    private JPanel cardPanel = new JPanel(cards);
    /**
     * Popup contents, drag targets and the count label all branch on this flag.
     */
    private boolean showingFiller = false;

    /** Seconds of queued singing still to come, including what is left of the current song. */
    public int totalSongQueuedTime = 0;

    /**
     * The last list passed to update. Popup and drag indices refer to it, because update adds
     * exactly one model row per entry.
     */
    private List<PlaylistEntry> playlist = new ArrayList<>();
    private PlaylistEngine pe;
    private FilelistPane fp;
    private RotationEngine re;
    JFrame parentFrame;

    public PlaylistPane(JFrame parentFrame) {
        this.parentFrame = parentFrame;

        setBackground(SkinTheme.get().panelBg);
        setForeground(SkinTheme.get().textPrimary);
        setLayout(new MigLayout("fill, insets 0, gap 0"));

        model.addColumn("#");
        model.addColumn("Singer Name");
        model.addColumn("Song Title");
        model.addColumn("Length");
        model.addColumn("Time To Play");
        model.addColumn("Round");
        model.addColumn("Type");
        model.addColumn("Played");
        model.addColumn("Error");
        fillerModel.addColumn("#");
        fillerModel.addColumn("Title / URL");
        fillerModel.addColumn("Artist");
        fillerModel.addColumn("Genre");
        fillerModel.addColumn("Type");

        table.setDefaultRenderer(Object.class, new PlaylistPaneTableColorCellRenderer(COL_PLAYED, COL_ERROR));
        fillerTable.setDefaultRenderer(Object.class, new PlaylistPaneTableColorCellRenderer());
        table.setRowSorter(sorter);
        fillerTable.setRowSorter(fillerSorter);

        popMoveUp = new JMenuItem("Move Up");
        popMoveUp.addActionListener(e -> {
            // Filler moves are applied and redrawn here; karaoke moves go to the engine and are
            // not redrawn here.
            int r = selectedRow();
            if (showingFiller) {
                Main.fillerPlaylist.moveUp(r);
                updateFillerView();
            } else if (r > 0) {
                pe.overridePlaylistEntryQueueLocation(r, r - 1);
            }
        });
        popMoveDown = new JMenuItem("Move Down");
        popMoveDown.addActionListener(e -> {
            int r = selectedRow();
            if (showingFiller) {
                Main.fillerPlaylist.moveDown(r);
                updateFillerView();
            } else if (r + 1 < playlist.size()) {
                pe.overridePlaylistEntryQueueLocation(r, r + 1);
            }
        });
        popTogglePlayed = new JMenuItem("Toggle Played");
        // Passes the entry hash instead of the row index, so the engine identifies the entry by
        // hash.
        popTogglePlayed.addActionListener(e -> pe.toggleSongPlayedStatus(playlist.get(selectedRow()).entryHash));
        popPlayNow = new JMenuItem("Play Now");
        popPlayNow.addActionListener(e -> {
            // Points the filler playlist at the selected row, then calls next on the filler player
            // when one exists.
            Main.fillerPlaylist.playFromIndex(selectedRow());
            if (Main.fillerPlayer != null) Main.fillerPlayer.next();
            updateFillerView();
        });
        popRemove = new JMenuItem("Remove From Playlist");
        popRemove.addActionListener(e -> {
            if (showingFiller) {
                Main.fillerPlaylist.remove(selectedRow());
                updateFillerView();
            } else {
                // Karaoke removals go to the engine by entry hash.
                pe.removeQueuedSong(playlist.get(selectedRow()).entryHash);
            }
        });

        PlaylistPaneTransferHandler th = new PlaylistPaneTransferHandler();
        // Both tables get the same styling, popup listener and one shared transfer handler. Each
        // is wrapped in a scroll pane whose bars always show and added as the card "KARAOKE" or
        // "FILLER".
        for (JTable t : new JTable[] { table, fillerTable }) {
            // Columns keep their set widths and the pane scrolls sideways instead of squeezing
            // them.
            t.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
            t.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
            t.setShowGrid(false);
            t.setGridColor(SkinTheme.get().panelBorder);
            t.setShowHorizontalLines(true);
            t.setBackground(SkinTheme.get().panelBg);
            t.setForeground(SkinTheme.get().textPrimary);
            t.setSelectionBackground(SkinTheme.get().rowActiveBg);
            t.setSelectionForeground(SkinTheme.get().textActive);
            t.setFont(new Font("SansSerif", Font.PLAIN, SkinTheme.get().listFontSize));
            t.setRowHeight(SkinTheme.get().listFontSize + 6);
            t.getTableHeader().setDefaultRenderer(new CustomTableHeaderRenderer());
            t.getTableHeader().setBackground(SkinTheme.get().panelBgDark);
            t.getTableHeader().setForeground(SkinTheme.get().textActive);
            TableRowStyle.register(t);
            t.addMouseListener(new PopupMenuListener());
            t.setDragEnabled(true);
            // ON mode gives the drop location as a row, which importData uses as the target.
            t.setDropMode(DropMode.ON);
            t.setTransferHandler(th);

            JScrollPane sp = new JScrollPane(t, JScrollPane.VERTICAL_SCROLLBAR_ALWAYS,
                    JScrollPane.HORIZONTAL_SCROLLBAR_ALWAYS);
            sp.getHorizontalScrollBar().setUI(new CustomScrollBarUI(() -> SkinTheme.get().accentMid));
            sp.getVerticalScrollBar().setUI(new CustomScrollBarUI(() -> SkinTheme.get().accentMid));
            sp.setBackground(SkinTheme.get().panelBg);
            sp.setBorder(BorderFactory.createLineBorder(SkinTheme.get().panelBorder, 1));
            cardPanel.add(sp, t == table ? "KARAOKE" : "FILLER");
        }

        // ── Karaoke / Filler queue tabs ──────────────────────────────────
        karaokeTabBtn = FilelistPane.makeLedTab("Karaoke", true);
        // Karaoke starts lit, matching showingFiller = false.
        fillerTabBtn = FilelistPane.makeLedTab("Filler", false);
        karaokeTabBtn.addMouseListener(new MouseAdapter() {
            @Override public void mouseClicked(MouseEvent e) { showView(false); }
        });
        fillerTabBtn.addMouseListener(new MouseAdapter() {
            @Override public void mouseClicked(MouseEvent e) { showView(true); }
        });
        JPanel tabStrip = new JPanel(new MigLayout("insets 0, gap 2", "[grow,fill][][]", "[pref!]"));
        tabStrip.setBackground(SkinTheme.get().panelBg);
        tabStrip.add(new JLabel(""));   // left spacer — pushes tabs to right
        tabStrip.add(karaokeTabBtn);
        tabStrip.add(fillerTabBtn);

        // ── Search row: filters both queues ──────────────────────────────
        jtfSearch.setForeground(SkinTheme.get().vfdOn);
        jtfSearch.setBackground(SkinTheme.get().panelBgDark);
        jtfSearch.setCaretColor(SkinTheme.get().vfdOn);
        // Every edit, insert or removal filters again straight away.
        jtfSearch.getDocument().addDocumentListener(new DocumentListener() {
            public void changedUpdate(DocumentEvent e) { applyFilter(); }
            public void insertUpdate(DocumentEvent e)  { applyFilter(); }
            public void removeUpdate(DocumentEvent e)  { applyFilter(); }
        });
        JLabel searchLabel = new JLabel("Search: ");
        searchLabel.setForeground(SkinTheme.get().textPrimary);
        SkinButton clearSearchButton = new SkinButton(SkinButton.Icon.X_BOX, 26, "Clear search");
        clearSearchButton.setBackground(SkinTheme.get().panelBg);
        clearSearchButton.addActionListener(e -> jtfSearch.setText(""));
        JPanel searchPanel = new JPanel(new MigLayout("insets 0 2 0 2", "[pref!][grow,fill]"));
        searchPanel.setBackground(SkinTheme.get().panelBg);
        searchPanel.add(searchLabel);
        searchPanel.add(jtfSearch, "growx");
        searchPanel.add(clearSearchButton, "dock east");

        countLabel.setForeground(SkinTheme.get().textDim);
        countLabel.setFont(new Font("SansSerif", Font.PLAIN, 11));
        countLabel.setBorder(BorderFactory.createEmptyBorder(2, 6, 2, 6));

        gridRow1 = tabStrip;
        gridRow2 = searchPanel;
        gridRow3 = cardPanel;
        gridRow4 = countLabel;

        add(gridRow1, "growx, h 28!, wrap");
        add(gridRow2, "growx, h 26!, wrap");
        add(gridRow3, "grow, push, wrap");
        add(gridRow4, "growx, h 20!");

        loadPreferences();
        ColumnVisibilityManager.install(table, "playlist");
        ColumnVisibilityManager.install(fillerTable, "filler_queue");
    }

    /**
     * Shows the karaoke queue as the engine holds it: played entries stay in the
     * list (dimmed) but are not numbered.
     */
    public void update(List<PlaylistEntry> pl) {
        // Model changes must run on the Swing event thread, so calls from other threads are posted
        // there with the same list.
        if (!SwingUtilities.isEventDispatchThread()) {
            SwingUtilities.invokeLater(() -> update(pl));
            return;
        }
        playlist = pl;
        model.setRowCount(0);
        int n = 0;
        for (PlaylistEntry e : pl) {
            // Only unplayed entries advance n, so played, unplayed, unplayed are numbered "", 1,
            // 2; "Time To Play" stays blank until updatePlaylistTimes fills it.
            model.addRow(new Object[] {
                    e.played ? "" : ++n,
                    e.karaokeSingerName,
                    e.songTitle,
                    secsToMinSecs(e.songLength),
                    "",
                    "R" + e.targetRotation,
                    e.type,
                    e.played,
                    e.error
            });
        }
        updatePlaylistTimes(pl);
        // the ticker follows the queue (moves, played marks, removals)
        if (Main.mpg != null && pe != null) Main.mpg.setScrollEntries(pe.getScrollEntries());
    }

    /** Refreshes the time each unplayed entry has to wait and the queue total. */
    public void updatePlaylistTimes(List<PlaylistEntry> pl) {
        int wait = 0;
        // While a song plays, the count starts from the engine's playing-position value; otherwise
        // it starts at 0.
        if (pe != null && pe.getCurrentSongPlaying() > -1) {
            wait = pe.getCurrentSongPlayingPosition();
        }
        int queued = 0;
        // Bounded by both sizes, so a list and a model that are out of step cannot index past the
        // model.
        for (int i = 0; i < pl.size() && i < model.getRowCount(); i++) {
            if (!pl.get(i).played) {
                model.setValueAt(secsToMinSecs(wait), i, COL_WAIT);
                // Each unplayed entry shows the running total before its own length. From 0,
                // entries of 180 s and 240 s show 0:00 and 3:00, and the total becomes 420.
                wait += pl.get(i).songLength;
                queued++;
            }
        }
        totalSongQueuedTime = wait;
        if (!showingFiller) {
            // Shows whole hours and the remaining minutes with seconds dropped: 420 s reads "0h
            // 7m". The label is only changed while the karaoke view is showing.
            countLabel.setText(queued + " songs queued  -  total time " + (wait / 3600) + "h " + (wait / 60 % 60) + "m");
        }
    }

    public boolean isShowingFiller() {
        return showingFiller;
    }

    /** Rebuilds the filler queue view from Main.fillerPlaylist. */
    public void updateFillerView() {
        fillerModel.setRowCount(0);
        // With no filler playlist, the view is simply emptied.
        List<FillerEntry> q = Main.fillerPlaylist != null ? Main.fillerPlaylist.getQueue() : new ArrayList<>();
        int current = Main.fillerPlaylist != null ? Main.fillerPlaylist.getCurrentIndex() : -1;
        for (int i = 0; i < q.size(); i++) {
            FillerEntry e = q.get(i);
            // The current track shows NOW instead of its 1-based number.
            fillerModel.addRow(new Object[] { i == current ? "NOW" : i + 1, e.displayName, e.artist, e.genre, e.type });
        }
        if (showingFiller) {
            countLabel.setText(q.size() + " tracks");
        }
    }

    void showView(boolean filler) {
        // Updates both tab LEDs and the card, then refreshes the data and count label of the view
        // now showing.
        showingFiller = filler;
        FilelistPane.setLedTabActive(karaokeTabBtn, !filler);
        FilelistPane.setLedTabActive(fillerTabBtn, filler);
        cards.show(cardPanel, filler ? "FILLER" : "KARAOKE");
        if (filler) {
            updateFillerView();
        } else {
            // The karaoke view only refreshes times and the count from the last list passed to
            // update.
            updatePlaylistTimes(playlist);
        }
    }

    /** Lets the playlist window's Dock / Undock menu open on the rows around the table. */
    public void attachDeadzoneMenu(PlaylistWindow w) {
        // gridRow3, which holds the tables, is left out, so right-clicks there open the row popup
        // instead.
        w.attachContextMenu(gridRow1);
        w.attachContextMenu(gridRow2);
        w.attachContextMenu(gridRow4);
    }

    private int selectedRow() {
        JTable t = showingFiller ? fillerTable : table;
        // The selected view row is mapped to its model row, since sorting or filtering can change
        // which row is shown where.
        return t.convertRowIndexToModel(t.getSelectedRow());
    }

    private void applyFilter() {
        String text = jtfSearch.getText().trim();
        // singer and title, or filler title and artist
        RowFilter<Object, Object> rf = text.isEmpty() ? null : RowFilter.regexFilter("(?i)" + Pattern.quote(text), 1, 2);
        sorter.setRowFilter(rf);
        // The same filter object serves both sorters.
        fillerSorter.setRowFilter(rf);
    }

    private void loadPreferences() {
        Properties prop = new Properties();
        try {
            try (FileInputStream _ppIn = new FileInputStream(Main.appFile("data/config/gui/PlaylistPaneTablePreferences.properties").getAbsolutePath())) {
                prop.load(_ppIn);
            }
            for (int i = 0; i < model.getColumnCount(); i++) {
                String w = prop.getProperty("column" + i + "_width");
                // Keys are column0_width, column1_width and so on; a missing key keeps that
                // column's default width.
                if (w != null) table.getColumnModel().getColumn(i).setPreferredWidth(Integer.parseInt(w));
            }
        } catch (IOException ex) {
            // A missing or unreadable file leaves every column at its default width.
            System.err.println("[PlaylistPane] No saved column widths: " + ex.getMessage());
        } catch (NumberFormatException nfe) {
            // Loading stops at the first width that is not a number; columns before it keep their
            // loaded widths.
            JOptionPane.showMessageDialog(this, "The PlaylistPane.properties file is corrupt! Please delete it and restart the system.");
        }
    }

    private void savePreferences() {
        Properties prop = new Properties();
        try {
            for (int i = 0; i < model.getColumnCount(); i++) {
                // Stores the actual width of each column, by its position in the column model, the
                // same way loadPreferences reads it back.
                prop.setProperty("column" + i + "_width", Integer.toString(table.getColumnModel().getColumn(i).getWidth()));
            }
            File filePath = Main.appFile("data/config/gui");
            // The folder may not exist yet on first save.
            filePath.mkdirs();
            try (FileOutputStream _ppOut = new FileOutputStream(filePath + "/PlaylistPaneTablePreferences.properties")) {
                prop.store(_ppOut, null);
            }
        } catch (IOException ex) {
            ex.printStackTrace(System.err);
        }
    }

    public void registerPlaylistEngine(PlaylistEngine pe) {
        this.pe = pe;
    }

    public void registerFilelistPane(FilelistPane fp) {
        this.fp = fp;
    }

    public void registerRotationEngine(RotationEngine re) {
        this.re = re;
    }

    public void closeDown() {
        // When this setting is on, the engine's queue is cleared before the widths are saved; this
        // needs a registered engine.
        if (KaraokeConfigPane.CLEAR_PLAYLIST_UPON_CLOSE) {
            pe.clearCurrentPlaylist();
        }
        savePreferences();
    }

    class PopupMenuListener extends MouseAdapter {
        @Override
        public void mousePressed(MouseEvent e) {
            showPopup(e);
        }

        @Override
        public void mouseReleased(MouseEvent e) {
            showPopup(e);
        }

        private void showPopup(MouseEvent e) {
            JTable t = (JTable) e.getComponent();
            int row = t.rowAtPoint(e.getPoint());
            // Checked on both press and release, because platforms differ in which event is the
            // popup trigger. Only a trigger over a real row acts, and that row is selected so the
            // menu works on it.
            if (e.isPopupTrigger() && row >= 0) {
                t.setRowSelectionInterval(row, row);
                pop.removeAll();
                pop.add(popMoveUp);
                pop.add(popMoveDown);
                // The menu is rebuilt each time: the filler view gets Play Now, the karaoke view
                // gets Toggle Played.
                pop.add(showingFiller ? popPlayNow : popTogglePlayed);
                pop.add(popRemove);
                pop.addSeparator();
                pop.add(TableRowStyle.buildToggleMenuItem());
                pop.show(t, e.getX(), e.getY());
            }
        }
    }

    /**
     * Drags a queue entry to another row of the same queue; a karaoke entry can
     * also be dropped on the file list, which puts the selected song into it.
     */
    class PlaylistPaneTransferHandler extends TransferHandler {
        /**
         * Model row being dragged, or -1 when no drag started here; one field shared by both
         * tables.
         */
        private int dragFrom = -1;

        @Override
        public int getSourceActions(JComponent c) {
            return MOVE;
        }

        @Override
        protected Transferable createTransferable(JComponent c) {
            JTable t = (JTable) c;
            if (t.getSelectedRow() < 0) return null;
            dragFrom = t.convertRowIndexToModel(t.getSelectedRow());
            // Filler rows export their title text; karaoke rows export the PlaylistEntry itself.
            if (showingFiller) return new StringSelection(fillerModel.getValueAt(dragFrom, 1).toString());
            return new PlaylistEntryTransferable(playlist.get(dragFrom));
        }

        @Override
        public boolean canImport(TransferSupport s) {
            // Only drops that started in this handler are accepted, so data from outside is
            // refused.
            return s.isDrop() && dragFrom > -1;
        }

        @Override
        public boolean importData(TransferSupport s) {
            int row = ((JTable.DropLocation) s.getDropLocation()).getRow();
            // A drop that is not over a row has row -1 and is refused.
            if (!canImport(s) || row < 0) return false;
            int to = ((JTable) s.getComponent()).convertRowIndexToModel(row);
            // Dropping a row on itself changes nothing.
            if (to == dragFrom) return false;
            if (showingFiller) {
                Main.fillerPlaylist.moveTo(dragFrom, to);
                updateFillerView();
            } else {
                pe.overridePlaylistEntryQueueLocation(dragFrom, to);
            }
            return true;
        }

        @Override
        protected void exportDone(JComponent c, Transferable data, int action) {
            // Reset after every drag, whether dropped or cancelled, so a later drop cannot reuse
            // an old source row.
            dragFrom = -1;
        }
    }

    private String secsToMinSecs(int secs) {
        // Pads seconds to two digits: 185 gives "3:05" and 600 gives "10:00".
        return secs / 60 + ":" + (secs % 60 < 10 ? "0" : "") + secs % 60;
    }
}
