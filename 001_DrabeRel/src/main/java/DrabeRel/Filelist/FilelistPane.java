/*
 * Builds the file-list panel with a karaoke song table, a filler track table and a second
 * catalogue table (tricerasoftModel), and routes user actions on them to the database manager and
 * to the enqueue, playlist and rotation engines. Dependencies arrive after construction through
 * the register methods. registerDatabaseManager creates the FileImportHandler and
 * registerEnqueueEngine creates the KaraokeTablePanel, so methods that delegate to those helpers
 * work only after the matching call. The LED tabs set filelistView, and updateFilelistTabState
 * swaps the visible card, the search row and the sorter that SearchController filters. Dropped
 * files pass through FilelistPaneTransferHandler to ProcessDropTask, which parses file names into
 * Song records on a SwingWorker thread and posts rows back on the event thread, while popup
 * actions and the modal enqueue dialogs share state through the fields p, response, responseTempo
 * and responsePitch.
 */
package DrabeRel.Filelist;

import DrabeRel.Config.ConfigPane;
import DrabeRel.Config.DatabaseConfigPane;
import DrabeRel.Config.KioskConfigPane;
import DrabeRel.Database.DatabaseManager;
import DrabeRel.Database.SingerDatabaseEntry;
import DrabeRel.Database.SingerDatabasePane;
import DrabeRel.Enqueue.EnqueueEngine;
import DrabeRel.Filler.FillerDatabase;
import DrabeRel.Filler.FillerEntry;
import DrabeRel.Main;
import DrabeRel.Playlist.PlaylistEngine;
import DrabeRel.Playlist.PlaylistEntry;
import DrabeRel.Playlist.PlaylistPane;
import DrabeRel.Rotation.RotationEngine;
import DrabeRel.Rotation.RotationEntry;
import DrabeRel.Singer.Song;
import DrabeRel.Singer.TricerasoftSong;
import DrabeRel.Skin.SkinTheme;
import DrabeRel.Utils.ColumnVisibilityManager;
import DrabeRel.Utils.FilelistPaneTableColorCellRenderer;
import DrabeRel.Utils.Hash;
import DrabeRel.Utils.JGlowButton;
import DrabeRel.Utils.Msg;
import DrabeRel.Utils.ScrollBar.CustomScrollBarUI;
import DrabeRel.Utils.ScrollBar.CustomTableHeaderRenderer;
import DrabeRel.Utils.SkinButton;
import DrabeRel.Utils.TableRowStyle;
import DrabeRel.Utils.TransferHandlers.SongTransferable;
import DrabeRel.Utils.UnzipMP3ToMemory;

import FensaLix.BassPlayer;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Point;
import java.awt.RenderingHints;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;
import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Pattern;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.RowFilter;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;
import javax.swing.TransferHandler;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableRowSorter;

import net.miginfocom.swing.MigLayout;

/**
 * The panel is its own content: the constructor stacks four rows on it (tab strip, search row,
 * card deck and a spare bottom row), and the inner listener classes read and write this object's
 * fields directly.
 */
public class FilelistPane extends JPanel {

    // ── Column indices for the karaoke media table ───────────────────────
    public static final int COL_CDID       = 0;
    /**
     * The COL_ constants are model indices and must follow the order of the model.addColumn calls
     * in the constructor, from CD-ID at 0 up to Date Added at 11.
     */
    public static final int COL_ARTIST     = 1;
    public static final int COL_TITLE      = 2;
    public static final int COL_GENRE      = 3;
    public static final int COL_FILENAME   = 4;
    public static final int COL_FILEPATH   = 5;
    /**
     * Model rows are tied to library records only through this hash column: double-click, drag
     * export, enqueue and every popup action read it and pass it to dbm.mdb.
     */
    public static final int COL_HASH       = 6;
    public static final int COL_LENGTH     = 7;
    public static final int COL_DBID       = 8;
    public static final int COL_TIMESPLAYED = 9;
    /**
     * Passed to FilelistPaneTableColorCellRenderer and rewritten to "true" or "false" by the
     * bad-file popup actions, so row colour follows this cell.
     */
    public static final int COL_MARKEDBAD  = 10;
    public static final int COL_DATEADDED  = 11;

    // ── Column indices for the filler table ──────────────────────────────
    public static final int FILLER_COL_TITLE  = 0;
    /**
     * Filler indices follow the fillerModel.addColumn order; FILLER_COL_PATH is the column shrunk
     * to zero width and is what enqueueSelectedFiller uses to find the FillerEntry.
     */
    public static final int FILLER_COL_ARTIST = 1;
    public static final int FILLER_COL_GENRE  = 2;
    public static final int FILLER_COL_TYPE   = 3;
    public static final int FILLER_COL_PATH   = 4;
    /**
     * These references start null and are set by the register methods after construction; code
     * that uses them without a null check, such as PopAddNewEntry calling pe, re and ee, needs
     * those registrations done first.
     */
    EnqueueEngine ee = null;
    PlaylistEngine pe = null;
    public DatabaseManager dbm = null;
    BassPlayer bp;
    /**
     * Alias of this panel; the constructor configures the pane through f.
     */
    JPanel f = this;
    JScrollPane sp;
    JScrollPane tsp;
	private CardLayout cards;
	private CardLayout countCards;
	private JPanel cardPanel;
	private JPanel countCardPanel;
	private JPanel karaokeTabBtn;
	private JPanel fillerTabBtn;
	private JPanel searchRow;
	private JPanel tabStrip;
	private JPanel karaokePanel;
	private JPanel fillerPanel;
	public JComponent gridRow1;
	public JComponent gridRow2;
	public JComponent gridRow3;
	public JComponent gridRow4;
	JLabel karaokeCountLabel;
	JLabel fillerCountLabel;
	 JTextField fillerSearchField;//Filler tab search field
     JPanel fillerSearchPanel;
    boolean showTricerasoft = false;

    /** Which file-list view is active. */
    private enum FilelistView { MEDIA, FILLER, PLUGIN }
    /**
     * Drives updateFilelistTabState: MEDIA shows the karaoke card, FILLER the filler card and
     * PLUGIN the card named by activePluginTabKey.
     */
    private FilelistView filelistView = FilelistView.MEDIA;

    /** Key of the currently displayed plugin tab card, or null. */
    private String activePluginTabKey = null;

    /** Tracks dynamically-added plugin tabs so we can activate them. */
	private final List<PluginTabEntry> pluginTabs = new ArrayList<>();
	/**
	 * Shared context menu; the popMenuEnqueue listener hides it directly before opening the
	 * enqueue dialog.
	 */
	JPopupMenu pop = new JPopupMenu();
	JMenu popMenuEnqueue;
	JMenuItem popMenuExploreFolder;
	JMenuItem popMenuBadFile;
	JMenuItem popMenuUnmarkBadFile;
	JMenuItem popMenuDeleteSong;
	JMenuItem popMenuDeleteSongs;
	JMenuItem popMenuRemoveAllBadFiles;

    /**
     * Cells are read-only, so a double click reaches the table's mouse listener and opens the
     * singer dialog instead of starting an in-place edit.
     */
    DefaultTableModel model = new DefaultTableModel() {
       @Override
       public boolean isCellEditable(int rowIndex, int mColIndex) {
    	   return false;
       }
    };
	DefaultTableModel tricerasoftModel = new DefaultTableModel() {
       @Override
       public boolean isCellEditable(int rowIndex, int mColIndex) {
    	   return false;
       }
    };
	/**
	 * Installed on table in the constructor and handed to SearchController, which sets its row
	 * filter from the karaoke search text.
	 */
	private TableRowSorter<DefaultTableModel> sorter = new TableRowSorter<>(model);
	private TableRowSorter<DefaultTableModel> tricerasoftSorter = new TableRowSorter<>(tricerasoftModel);

    DefaultTableModel fillerModel = new DefaultTableModel() {
        @Override public boolean isCellEditable(int r, int c) { return false; }
    };
    private TableRowSorter<DefaultTableModel> fillerSorter = new TableRowSorter<>(fillerModel);
    /**
     * Stretches the table to the viewport height while its rows are shorter than the viewport, so
     * clicks on the empty area below the rows still land on the table and rowAtPoint returns -1.
     */
    JTable fillerTable = new JTable(fillerModel) {
        public boolean getScrollableTracksViewportHeight() {
            return (getPreferredSize().height < getParent().getHeight());
        }
    };
    JScrollPane fsp;
	/**
	 * Same stretching as fillerTable; the mouse listener added in the constructor relies on it to
	 * show the add-songs hint when the empty area below the rows is clicked.
	 */
	JTable table = new JTable(model) {
       @Override
       public boolean getScrollableTracksViewportHeight() {
           return (getPreferredSize().height < getParent().getHeight());
       }
	};
	   JTable tricerasoftTable = new JTable(tricerasoftModel) {
	       @Override
	       public boolean getScrollableTracksViewportHeight() {
	           return (getPreferredSize().height < getParent().getHeight());
	       }
		};
	/**
	 * The table's own selection model; the constructor first sets it to single selection and the
	 * later table.setSelectionMode call changes this same model.
	 */
	ListSelectionModel selectionModel = table.getSelectionModel();
	JTextField jtfSearch = new JTextField();
	private SearchController searchController;
	private FileImportHandler fileImportHandler;
	  JLabel searchLabel = new JLabel("Search: ");
	  JPanel searchPanel = new JPanel(new MigLayout("insets 0 2 0 2", "[pref!][grow,fill]"));
	  SkinButton clearSearchButton;
	  JPanel addSongsHintPanel;
	  JTextArea addSongsHintLabel;

	/**
	 * Point of the last click on table, written by the constructor's mouse listener;
	 * PopExploreFolder, PopNoteBadFile, PopUnmarkBadFile and PopDeleteSong find their row from it
	 * with rowAtPoint.
	 */
	Point p;
	RotationEngine re;
	JFrame parentFrame; // Reference to the parent frame for dialogs
	
	 /**
	  * Theme colours read once at construction and reused for the panel, the tables and both
	  * dialogs.
	  */
	 Color backgroundColor = SkinTheme.get().panelBg; 
	 Color foregroundColor = SkinTheme.get().textPrimary;
	 
	 /**
	  * Flavors for in-JVM Song and PlaylistEntry objects; canImport and importData compare offered
	  * flavors against them.
	  */
	 DataFlavor songDataFlavor;
	 DataFlavor playlistEntryDataFlavor;
	 private KaraokeTablePanel karaokeTablePanel;

		 /** Returns the karaokeTablePanel. */
		 public KaraokeTablePanel getKaraokeTablePanel() {
			 return karaokeTablePanel;
		 }

		/**
		 * Opens the enqueue dialog for the table's selected row; AboutDialog converts that
		 * selection to a model row, so a row has to be selected first.
		 */
		void openPopAddNewEntry() {
			PopAddNewEntry pane = new PopAddNewEntry();
			pane.actionPerformed(null);
		}
	 
	 /**
	  * Set by updateTricerasoftSonglistPane to the number of rows it added.
	  */
	 private int totalTriceraCount = 0; //count of Tricerasoft songs in the library
	
	/**
	 * Result slot shared by PopAddNewEntry, AboutDialog and SelectDBUserDialog: PopAddNewEntry
	 * clears it, the modal dialogs write the chosen singer into it, and PopAddNewEntry reads it
	 * once the dialog has closed.
	 */
	SingerDatabaseEntry response;
	
	/**
	 * Tempo and pitch typed into AboutDialog, parsed when OK is pressed; text that is not a number
	 * leaves 0.
	 */
	int responseTempo;
	int responsePitch;
	
	/**
	 * Builds the three tables, their scroll panes, both search rows, the tab strip and the card
	 * deck, but loads no data; dbm, ee, pe and bp stay null here and are supplied later through
	 * the register methods.
	 */
	public FilelistPane(RotationEngine re, JFrame parentFrame) {
		this.re = re;
		this.parentFrame = parentFrame;
		f.setBackground(backgroundColor);
		f.setForeground(foregroundColor);
		f.setLayout(new MigLayout("fill, insets 0, gap 0"));
		selectionModel.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		
		clearSearchButton = new SkinButton(SkinButton.Icon.X_BOX, 26, "Clear search");
		clearSearchButton.setBackground(SkinTheme.get().panelBg);
		clearSearchButton.setToolTipText("Configuration");
		clearSearchButton.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent e) {
				// Emptying the field fires the document listener from SearchController, which then
				// clears the karaoke filter.
				jtfSearch.setText("");
			}
			
		});
		
		jtfSearch.setForeground(SkinTheme.get().vfdOn);
		jtfSearch.setBackground(SkinTheme.get().panelBgDark);
		jtfSearch.setCaretColor(SkinTheme.get().vfdOn);
		// SearchController gets both sorters; updateFilelistTabState later tells it which one is
		// active.
		searchController = new SearchController(jtfSearch, sorter, fillerSorter);
		jtfSearch.getDocument().addDocumentListener(searchController.createDocumentListener());
		
		//Create separate dataflavors
		try {
			// JVM-local flavors carry the object reference itself; if the named class cannot be
			// loaded, the flavor field stays null.
			songDataFlavor = new DataFlavor(DataFlavor.javaJVMLocalObjectMimeType + 
					";class=DrabeRel.Singer.Song");
			playlistEntryDataFlavor = new DataFlavor(DataFlavor.javaJVMLocalObjectMimeType + 
					";class=DrabeRel.Playlist.PlaylistEntry");
		} catch (ClassNotFoundException cnfe) {
			cnfe.printStackTrace(System.err);
		}
		
        table.setOpaque(true);
        // Drag export goes through FilelistPaneTransferHandler, which wraps the selected row's
        // Song; the same handler accepts dropped files for import.
        table.setDragEnabled(true);
		table.setTransferHandler(new FilelistPaneTransferHandler());
		table.setBackground(backgroundColor);
		table.setForeground(foregroundColor);
		table.getTableHeader().setDefaultRenderer(new CustomTableHeaderRenderer());
		table.getTableHeader().setBackground(SkinTheme.get().panelBgDark);
	
		// With auto-resize off, columns keep their widths and the always-visible horizontal scroll
		// bar handles overflow.
		table.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
        table.setAutoCreateRowSorter(true);
        // Multiple-interval selection lets PopDeleteSongs act on several rows at once.
        table.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
        table.setColumnSelectionAllowed(false);
        table.setRowSelectionAllowed(true);
        // Replaces the sorter made by setAutoCreateRowSorter with the shared sorter that
        // SearchController filters.
        table.setRowSorter(sorter);
        table.setShowGrid(false);
        table.setGridColor(SkinTheme.get().panelBorder);
        table.setShowHorizontalLines(true);
        // The renderer is given the Marked Bad column index so it can colour each row from that
        // value.
        table.setDefaultRenderer(Object.class, new FilelistPaneTableColorCellRenderer(COL_MARKEDBAD)); // colored by MarkedBad
        TableRowStyle.register(table);
		table.setFont(new Font("SansSerif", Font.PLAIN, SkinTheme.get().listFontSize));
		// Row height is the list font size plus six pixels; for example, a 12-point font gives
		// 18-pixel rows.
		table.setRowHeight(SkinTheme.get().listFontSize + 6);
		
		tricerasoftTable.setOpaque(true);
		tricerasoftTable.setDragEnabled(true);
		tricerasoftTable.setBackground(backgroundColor);
		tricerasoftTable.setForeground(foregroundColor);
		tricerasoftTable.getTableHeader().setDefaultRenderer(new CustomTableHeaderRenderer());
		tricerasoftTable.getTableHeader().setBackground(SkinTheme.get().panelBgDark);

		tricerasoftTable.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
		tricerasoftTable.setAutoCreateRowSorter(true);
        // The second catalogue table allows only one selected row.
        tricerasoftTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        tricerasoftTable.setColumnSelectionAllowed(false);
        tricerasoftTable.setRowSelectionAllowed(true);
        tricerasoftTable.setRowSorter(tricerasoftSorter);
        tricerasoftTable.setShowGrid(false);
        tricerasoftTable.setGridColor(SkinTheme.get().panelBorder);
        tricerasoftTable.setShowHorizontalLines(true);
        tricerasoftTable.setDefaultRenderer(Object.class, new FilelistPaneTableColorCellRenderer());
        TableRowStyle.register(tricerasoftTable);
		{
			// This table's context menu offers only the row-style toggle.
			JPopupMenu triceraPopup = new JPopupMenu();
			triceraPopup.add(TableRowStyle.buildToggleMenuItem());
			tricerasoftTable.setComponentPopupMenu(triceraPopup);
		}
		tricerasoftTable.setFont(new Font("SansSerif", Font.PLAIN, SkinTheme.get().listFontSize));
		tricerasoftTable.setRowHeight(SkinTheme.get().listFontSize + 6);

	    // Column order here defines the COL_ constants above.
	    model.addColumn("CD-ID");
		model.addColumn("Artist");
		model.addColumn("Title");
		model.addColumn("Genre");
		model.addColumn("File Name");
		model.addColumn("File Path");
		model.addColumn("Hash");
	    model.addColumn("Length");
	    model.addColumn("DbID");
	    model.addColumn("# Times Played");
	    model.addColumn("Marked Bad?");
	    model.addColumn("Date Added");
		
		// Ten columns with Hash last, in the same order that updateTricerasoftSonglistPane uses to
		// fill each row.
		tricerasoftModel.addColumn("Cost");
		tricerasoftModel.addColumn("Manufacturer");
		tricerasoftModel.addColumn("CD-ID");
		tricerasoftModel.addColumn("Artist");
		tricerasoftModel.addColumn("Title");
		tricerasoftModel.addColumn("File Name");
		tricerasoftModel.addColumn("Genre");
		tricerasoftModel.addColumn("Format");
		tricerasoftModel.addColumn("Release Date");
		tricerasoftModel.addColumn("Hash");
		
		// Enqueue is a JMenu, so a click is handled by a mouse listener that hides the popup and
		// runs PopAddNewEntry directly.
		popMenuEnqueue = new JMenu("Enqueue Song");
		popMenuEnqueue.addMouseListener(new MouseAdapter() {
		  public void mouseClicked(MouseEvent e) {
			  pop.setVisible(false);
			  new PopAddNewEntry().actionPerformed(null);
		  }
		});
		popMenuExploreFolder = new JMenuItem("Explore Item Folder");
		popMenuExploreFolder.addActionListener(new PopExploreFolder());
		popMenuBadFile = new JMenuItem("Note Bad File");
		popMenuBadFile.addActionListener(new PopNoteBadFile());
		popMenuUnmarkBadFile = new JMenuItem("Unmark Bad File");
		popMenuUnmarkBadFile.addActionListener(new PopUnmarkBadFile());
		popMenuDeleteSong = new JMenuItem("Delete Song From Database");
		popMenuDeleteSong.addActionListener(new PopDeleteSong());
		popMenuDeleteSongs = new JMenuItem("Delete Songs From Database");
		popMenuDeleteSongs.addActionListener(new PopDeleteSongs());
		popMenuRemoveAllBadFiles = new JMenuItem("Remove All Bad Files From Library");
		popMenuRemoveAllBadFiles.addActionListener(new PopRemoveAllBadFiles());
		
		f.setBackground(backgroundColor);
		f.setForeground(foregroundColor);
		
		//Set up scroll bars
		sp = new JScrollPane(table, JScrollPane.VERTICAL_SCROLLBAR_ALWAYS , JScrollPane.HORIZONTAL_SCROLLBAR_ALWAYS);
		// The accent colour is passed as a lambda that calls SkinTheme.get() each time
		// CustomScrollBarUI invokes it.
		sp.getHorizontalScrollBar().setUI(new CustomScrollBarUI(() -> SkinTheme.get().accentMid));
		sp.getVerticalScrollBar().setUI(new CustomScrollBarUI(() -> SkinTheme.get().accentMid));

		sp.setBackground(SkinTheme.get().panelBg);
		sp.setBorder(BorderFactory.createLineBorder(SkinTheme.get().panelBorder, 1));

		 tsp = new JScrollPane(tricerasoftTable, JScrollPane.VERTICAL_SCROLLBAR_ALWAYS , JScrollPane.HORIZONTAL_SCROLLBAR_ALWAYS);
		tsp.getHorizontalScrollBar().setUI(new CustomScrollBarUI(() -> SkinTheme.get().accentMid));
		tsp.getVerticalScrollBar().setUI(new CustomScrollBarUI(() -> SkinTheme.get().accentMid));

		 tsp.setBackground(SkinTheme.get().panelBg);
		 tsp.setBorder(BorderFactory.createLineBorder(SkinTheme.get().panelBorder, 1));
		// Filler table setup
        fillerModel.addColumn("Title / URL");
        fillerModel.addColumn("Artist");
        fillerModel.addColumn("Genre");
        fillerModel.addColumn("Type");
        fillerModel.addColumn("Path");
        // Filler rows use the filler text colour instead of the primary text colour used by the
        // karaoke table.
        fillerTable.setBackground(SkinTheme.get().panelBg);
        fillerTable.setForeground(SkinTheme.get().vfdFillerOn);
        fillerTable.getTableHeader().setDefaultRenderer(new CustomTableHeaderRenderer());
        fillerTable.getTableHeader().setBackground(SkinTheme.get().panelBgDark);
        fillerTable.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
        fillerTable.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
        fillerTable.setColumnSelectionAllowed(false);
        fillerTable.setRowSelectionAllowed(true);
        fillerTable.setShowGrid(false);
        fillerTable.setGridColor(SkinTheme.get().panelBorder);
        fillerTable.setShowHorizontalLines(true);
        fillerTable.setDragEnabled(true);
        fillerTable.setRowHeight(SkinTheme.get().listFontSize + 6);
        fillerTable.setFont(new Font("SansSerif", Font.PLAIN, SkinTheme.get().listFontSize));
        // Preferred widths in pixels for the visible columns; index 0 gets most of the room for
        // long titles and URLs.
        fillerTable.getColumnModel().getColumn(0).setPreferredWidth(380);  // Title / URL
        fillerTable.getColumnModel().getColumn(1).setPreferredWidth(60);   // Artist
        fillerTable.getColumnModel().getColumn(2).setPreferredWidth(100);  // Genre
        fillerTable.getColumnModel().getColumn(3).setPreferredWidth(60);   // Type
        // Hide the internal Path column — kept in the model for enqueue lookup only
        fillerTable.getColumnModel().getColumn(4).setPreferredWidth(0);
        // Setting both max and min width to zero keeps the path column hidden even if the user
        // drags column borders.
        fillerTable.getColumnModel().getColumn(4).setMaxWidth(0);
        fillerTable.getColumnModel().getColumn(4).setMinWidth(0);
        fillerTable.setDefaultRenderer(Object.class, new FilelistPaneTableColorCellRenderer());
        TableRowStyle.register(fillerTable);
        // Filtered by applyFillerFilter from the text in fillerSearchField.
        fillerTable.setRowSorter(fillerSorter);
        // Column visibility for this table is stored under "filler_library", separate from the
        // karaoke table's "filelist" key.
        ColumnVisibilityManager.install(fillerTable, "filler_library");

        fsp = new JScrollPane(fillerTable, JScrollPane.VERTICAL_SCROLLBAR_ALWAYS ,
                JScrollPane.HORIZONTAL_SCROLLBAR_ALWAYS);
        fsp.getHorizontalScrollBar().setUI(new CustomScrollBarUI(() -> SkinTheme.get().accentMid));
        fsp.getVerticalScrollBar().setUI(new CustomScrollBarUI(() -> SkinTheme.get().accentMid));
        fsp.setBackground(SkinTheme.get().panelBg);
        fsp.setBorder(BorderFactory.createLineBorder(SkinTheme.get().panelBorder, 1));



        // Filler table right-click → Enqueue Selected
        JPopupMenu fillerPopup = new JPopupMenu();
        // The right-click menu offers Enqueue Selected plus the row-style toggle.
        JMenuItem fillerEnqueueItem = new JMenuItem("Enqueue Selected");
        fillerEnqueueItem.addActionListener(ev -> enqueueSelectedFiller());
        fillerPopup.add(fillerEnqueueItem);
        fillerPopup.addSeparator();
        fillerPopup.add(TableRowStyle.buildToggleMenuItem());
        fillerTable.addMouseListener(new MouseAdapter() {
            public void mouseClicked(MouseEvent e) {
                // A left double-click enqueues the whole current selection, not just the clicked
                // row.
                if (e.getClickCount() == 2 && e.getButton() == MouseEvent.BUTTON1) {
                    enqueueSelectedFiller();
                }
            }
            public void mousePressed(MouseEvent e)  { maybeShowFillerPopup(e); }
            public void mouseReleased(MouseEvent e) { maybeShowFillerPopup(e); }
            // Checked on both press and release because platforms differ in which of the two
            // events is the popup trigger.
            private void maybeShowFillerPopup(MouseEvent e) {
                if (!e.isPopupTrigger()) return;
                int viewRow = fillerTable.rowAtPoint(e.getPoint());
                // Right-clicking an unselected row selects only that row; right-clicking inside an
                // existing selection keeps it, so Enqueue Selected acts on all of it.
                if (viewRow >= 0 && !fillerTable.isRowSelected(viewRow)) {
                    fillerTable.setRowSelectionInterval(viewRow, viewRow);
                }
                fillerPopup.show(fillerTable, e.getX(), e.getY());
            }
        });
		
		//First, set up the search display portion
		searchLabel.setForeground(SkinTheme.get().textPrimary);
		searchLabel.setBackground(SkinTheme.get().panelBg);
		searchPanel.add(searchLabel);
		searchPanel.add(jtfSearch, "growx");
		searchPanel.add(clearSearchButton, "dock east"); 
		searchPanel.setForeground(foregroundColor);
		searchPanel.setBackground(backgroundColor);

		// Filler tab search
        fillerSearchField = new JTextField();
        fillerSearchField.setForeground(SkinTheme.get().vfdOn);
        fillerSearchField.setBackground(SkinTheme.get().panelBgDark);
        fillerSearchField.setCaretColor(SkinTheme.get().vfdOn);
        // Each edit reapplies the filter at once.
        fillerSearchField.getDocument().addDocumentListener(new DocumentListener() {
            public void changedUpdate(DocumentEvent e)  { applyFillerFilter(); }
            public void insertUpdate(DocumentEvent e)   { applyFillerFilter(); }
            public void removeUpdate(DocumentEvent e)   { applyFillerFilter(); }
        });
        JLabel fillerSearchLabel = new JLabel("Search: ");
        fillerSearchLabel.setForeground(SkinTheme.get().textPrimary);
        fillerSearchLabel.setBackground(SkinTheme.get().panelBg);
        SkinButton fillerClearBtn = new SkinButton(SkinButton.Icon.X_BOX, 26, "Clear search");
        fillerClearBtn.setBackground(SkinTheme.get().panelBg);
        // Clearing the text fires the document listener, which removes the filter.
        fillerClearBtn.addActionListener(ev -> fillerSearchField.setText(""));
        fillerSearchPanel = new JPanel(new MigLayout("insets 0 2 0 2", "[pref!][grow,fill]"));
        fillerSearchPanel.add(fillerSearchLabel);
        fillerSearchPanel.add(fillerSearchField, "growx");
        fillerSearchPanel.add(fillerClearBtn, "dock east");
        fillerSearchPanel.setForeground(foregroundColor);
        fillerSearchPanel.setBackground(backgroundColor);
        // Footer labels
        karaokeCountLabel = new JLabel("0 songs in library");
        // Footer count labels; ProcessDropTask rewrites the karaoke one during drops, and
        // updateFillerPane sets the filler one.
        karaokeCountLabel.setForeground(SkinTheme.get().textDim);
        karaokeCountLabel.setFont(new Font("SansSerif", Font.PLAIN, 11));
        karaokeCountLabel.setBorder(BorderFactory.createEmptyBorder(2, 6, 2, 6));

        fillerCountLabel = new JLabel("0 tracks");
        fillerCountLabel.setForeground(SkinTheme.get().textDim);
        fillerCountLabel.setFont(new Font("SansSerif", Font.PLAIN, 11));
        fillerCountLabel.setBorder(BorderFactory.createEmptyBorder(2, 6, 2, 6));

        // "Add songs to library" hint text
        addSongsHintLabel = new JTextArea();
		// A read-only, unfocusable text area serves as a wrapping label for the add-songs hint.
		addSongsHintLabel.setEditable(false);
		addSongsHintLabel.setFocusable(false);
		// Transparent, so the panel behind it shows through
		addSongsHintLabel.setOpaque(false);
		addSongsHintLabel.setLineWrap(true);
		addSongsHintLabel.setWrapStyleWord(true);
		addSongsHintLabel.setForeground(SkinTheme.get().textActive);
		addSongsHintLabel.setFont(new Font("Dialog", Font.BOLD, 12));

		// Opaque wrapping panel for the hint text, hidden until needed
		addSongsHintPanel = new JPanel(new BorderLayout());
		addSongsHintPanel.setOpaque(true);
		addSongsHintPanel.setBackground(SkinTheme.get().panelBg);
		addSongsHintPanel.setBorder(BorderFactory.createCompoundBorder(
				BorderFactory.createLineBorder(SkinTheme.get().panelBorder),
				BorderFactory.createEmptyBorder(8, 10, 8, 10)));
		addSongsHintPanel.add(addSongsHintLabel, BorderLayout.CENTER);
		addSongsHintPanel.setVisible(false);


        // ── Karaoke tab panel ────────────────────────────────────────────
        karaokePanel = new JPanel(new MigLayout("fill, insets 0, gap 0",
                "[grow,fill]", "[grow,fill,push][pref!]"));
        // Row 0 (the table) grows and pushes, while row 1 (count label plus the Add to Library
        // button) keeps its preferred height.
        karaokePanel.setBackground(SkinTheme.get().panelBg);

        karaokePanel.add(sp, "cell 0 0, grow");
        JPanel karaokeBottomRow = new JPanel(new MigLayout("insets 0, gap 0",
                "[grow,fill][pref!]", "[pref!]"));
        karaokeBottomRow.setOpaque(false);
        karaokeBottomRow.add(karaokeCountLabel, "growx");
        // false selects the karaoke variant; the filler panel below passes true.
        karaokeBottomRow.add(makeAddToLibraryButton(false));
        karaokePanel.add(karaokeBottomRow, "cell 0 1, growx");

        // ── Filler tab panel ─────────────────────────────────────────────
        fillerPanel = new JPanel(new MigLayout("fill, insets 0, gap 0",
                "[grow,fill]", "[grow,fill,push][pref!]"));
        fillerPanel.setBackground(SkinTheme.get().panelBg);

        fillerPanel.add(fsp, "cell 0 0, grow");
        JPanel fillerBottomRow = new JPanel(new MigLayout("insets 0, gap 0",
                "[grow,fill][pref!]", "[pref!]"));
        fillerBottomRow.setOpaque(false);
        fillerBottomRow.add(fillerCountLabel, "growx");
        fillerBottomRow.add(makeAddToLibraryButton(true));
        fillerPanel.add(fillerBottomRow, "cell 0 1, growx");

        // Card deck for the karaoke/filler views
        cards = new CardLayout();
        cardPanel = new JPanel(cards);
        // "KARAOKE" and "FILLER" are the card keys updateFilelistTabState shows; a plugin card is
        // shown by its own key.
        cardPanel.add(karaokePanel, "KARAOKE");
        cardPanel.add(fillerPanel,  "FILLER");

        // ── Grid rows ────────────────────────────────────────────────────

        countCards = new CardLayout();
        countCardPanel = new JPanel(countCards);
        countCardPanel.setOpaque(false);
        // An empty, transparent row that the layout gives a fixed 20-pixel height.
        gridRow4 = new JPanel();
        gridRow4.setOpaque(false);

        // ── LED-style file-list tabs ─────────────────────────────────────
        karaokeTabBtn = makeLedTab("Karaoke", true);
        fillerTabBtn  = makeLedTab("Filler",  false);
        // searchRow holds one search panel at a time; updateFilelistTabState swaps the karaoke and
        // filler panels in and out.
        searchRow = new JPanel(new MigLayout("insets 0, gap 0", "[grow,fill]", "[pref!]"));
        searchRow.setBackground(SkinTheme.get().panelBg);
        searchRow.add(searchPanel, "growx");


        // Tab clicks only set filelistView; updateFilelistTabState does all the switching.
        karaokeTabBtn.addMouseListener(new MouseAdapter() {
            @Override public void mouseClicked(MouseEvent e) {
                filelistView = FilelistView.MEDIA;
                updateFilelistTabState();
            }
        });
        fillerTabBtn.addMouseListener(new MouseAdapter() {
            @Override public void mouseClicked(MouseEvent e) {
                filelistView = FilelistView.FILLER;
                updateFilelistTabState();
            }
        });

        // The first column grows, so the two tabs sit at the right edge.
        tabStrip = new JPanel(new MigLayout("insets 0, gap 2", "[grow,fill][][]", "[pref!]"));
        tabStrip.setBackground(SkinTheme.get().panelBg);
        tabStrip.add(new JLabel(""));   // left spacer — pushes tabs to right
        tabStrip.add(karaokeTabBtn);
        tabStrip.add(fillerTabBtn);

        gridRow1 = tabStrip;
        gridRow2 = searchRow;
        gridRow3 = cardPanel;

        // Fixed heights of 28 pixels for the tabs, 26 for search and 20 for the bottom row; the
        // card deck in between takes the rest.
        f.add(gridRow1, "growx, h 28!, wrap");
        f.add(gridRow2, "growx, h 26!, wrap");
        f.add(gridRow3, "grow, push, wrap");
        f.add(gridRow4, "growx, h 20!");
		
        /* 
         * A double click on a song opens the SingerEntry dialog
         */
        table.addMouseListener(new MouseAdapter() {
        	// A double-click on a row opens SingerEntryDialog; a click on the empty area below the
        	// rows shows the add-songs hint, except for a single right-click.
        	public void mouseClicked(MouseEvent e) {
        		// Stored in the field so the popup actions can later find the row under the last
        		// click.
        		p = e.getPoint();
        		if(e.getClickCount() == 2) { //We only want this action on a double click
        			if(table.rowAtPoint(p) >= 0) {

        				SingerEntryDialog sed;

						// Look the song up by the hash stored in the table model
						int modelRow = table.convertRowIndexToModel(table.rowAtPoint(p));
						String songHash = (String) table.getModel().getValueAt(modelRow, COL_HASH);
						// If the song is missing from the database, nothing opens.
						Song clickedSong = dbm.mdb.getSongByHash(songHash);
						// The dialog needs both engines; until registerEnqueueEngine and
						// registerRotationEngine have run, the click only logs.
						if (clickedSong != null && FilelistPane.this.re != null && ee != null) {
        					sed = new SingerEntryDialog(parentFrame, clickedSong, dbm, ee, FilelistPane.this.re);
        					sed.setVisible(true);
						} else if (FilelistPane.this.re == null || ee == null) {
							System.err.println("[FilelistPane] Rotation/Enqueue engine not ready yet");
						}
        			} else if (table.rowAtPoint(p) <= -1) {
        				showAddSongsMessage("If you want to add more songs to your library,\nDrag and Drop .ZIP's, MP3/CDG pairs, or video files (MP4, MKV) into the filelist pane");
        			}
        		}
                // Right-clicks are consumed and skip the single-click hint below.
                if(e.getButton() == MouseEvent.BUTTON3) {
                	e.consume();
                } else if (table.rowAtPoint(p) <= -1) {
                	showAddSongsMessage("If you want to add more songs to your library,\nDrag and Drop .ZIP's, MP3/WAV/OGG+CDG pairs, or video files (MP4, MKV) into the filelist pane");
                 }
        	}
        });
        f.setVisible(true);
        setVisible(true);
		// Restores the saved column layout for the karaoke table; closeDown saves it again.
		loadPreferences();
		ColumnVisibilityManager.install(table, "filelist");
	}

	
	/** Opens the given folder in Windows Explorer. */
	public void openFolder(String path) throws IOException {
	  {
	    // The folder path is appended to the explorer.exe command line.
	    String run="explorer.exe "+path;

	    Runtime.getRuntime().exec(run);
	  }
	}
	
	/**
	 * Delegates to FileImportHandler, which exists only after registerDatabaseManager.
	 */
	public Msg addTricerasoftSong(File f, String tricerasoftTrackcode) {
		return fileImportHandler.addTricerasoftSong(f, tricerasoftTrackcode);
	}
	
  /**
   * Reloads the song library table.
	 */
	public void updateFilelistPane() {
		// Delegates to KaraokeTablePanel; that field stays null until registerEnqueueEngine runs.
		karaokeTablePanel.updateFilelistPane();
	}
	
	/**
	 * Rebuilds the second catalogue table from dbm.tdb: clears the model, then adds one row per
	 * TricerasoftSong in the column order set up in the constructor.
	 */
	public void updateTricerasoftSonglistPane() {
		System.out.println("Updating Tricerasoft Songlist Pane");
		ArrayList<TricerasoftSong> sl = dbm.tdb.getSongDatabase(); //ArrayList of songs
		System.out.println("sl size = " + sl.size());
        System.out.println("Model size=" + tricerasoftModel.getRowCount());
        System.out.println("Table size=" + tricerasoftTable.getRowCount());
        // Removing rows through the data vector fires no events, so the explicit
        // fireTableDataChanged tells the table and its sorter that the model is empty.
        tricerasoftModel.getDataVector().removeAllElements();
        tricerasoftModel.fireTableDataChanged();
        int i;
		for (i=0; i < sl.size(); i++) {
			tricerasoftModel.addRow(new Object[] {sl.get(i).price, sl.get(i).manufacturer, sl.get(i).trackcode, sl.get(i).artist, sl.get(i).title, sl.get(i).link, sl.get(i).genre, sl.get(i).format, sl.get(i).releasedate, sl.get(i).hash});
			tricerasoftModel.fireTableDataChanged();
		}
		// After the loop, i equals sl.size(), the number of rows added; for an empty list it stays
		// 0.
		totalTriceraCount = i;
	}

	/** Toggle between MEDIA and FILLER views. */
	public void toggleMediaView() {
		// Flips only between MEDIA and FILLER; from PLUGIN it goes to MEDIA.
		if (filelistView == FilelistView.MEDIA) {
			filelistView = FilelistView.FILLER;
		} else {
			filelistView = FilelistView.MEDIA;
		}
		updateFilelistTabState();
	}

	/** Sync all plugin tab states and update active tab. */
	private void updateFilelistTabState() {
		// Applies filelistView to everything that depends on it: the active sorter for
		// SearchController, the LED state of every tab, the visible card and the contents of
		// searchRow.
		boolean isKaraoke = filelistView == FilelistView.MEDIA;
		boolean isFiller = filelistView == FilelistView.FILLER;
		boolean isPlugin = filelistView == FilelistView.PLUGIN;
		// PLUGIN view passes null as the active sorter.
		searchController.setActiveSorter(isKaraoke ? sorter : isFiller ? fillerSorter : null);
		// LED tab states
		setLedTabActive(karaokeTabBtn, isKaraoke);
		setLedTabActive(fillerTabBtn, isFiller);
		// A plugin tab is lit only if the view is PLUGIN and its card key is the active one.
		for (PluginTabEntry pte : pluginTabs) {
			setLedTabActive(pte.tabBtn, isPlugin && pte.cardKey.equals(activePluginTabKey));
		}
		// Show correct input row (karaoke/filler)
		if (isKaraoke) {
			cards.show(cardPanel, "KARAOKE");
			if (countCards != null && countCardPanel != null)
				countCards.show(countCardPanel, "KARAOKE");
			// searchRow is emptied and refilled, so only the active search panel is in the
			// component tree.
			searchRow.removeAll();
			searchRow.add(searchPanel, "growx");
			searchRow.revalidate(); searchRow.repaint();
			// Reapplies the current search words to the karaoke sorter when returning to this
			// view.
			newFilter(getWords(), sorter);
		} else if (isFiller) {
			cards.show(cardPanel, "FILLER");
			if (countCards != null && countCardPanel != null)
				countCards.show(countCardPanel, "FILLER");
			searchRow.removeAll();
			searchRow.add(fillerSearchPanel, "growx");
			searchRow.revalidate(); searchRow.repaint();
			// Entering the filler view reloads fillerModel from dbm.fdb and then re-filters it, so
			// entries added in the meantime appear on each switch.
			updateFillerPane();
			applyFillerFilter();
		} else if (isPlugin && activePluginTabKey != null) {
			// The plugin card is shown by its key and the search row is left empty.
			cards.show(cardPanel, activePluginTabKey);
			searchRow.removeAll();
			searchRow.revalidate(); searchRow.repaint();
		}
	}

	/** Filter the filler table by the current fillerSearchField text. */
	private void applyFillerFilter() {
        // Trimmed first, so text made only of spaces removes the filter.
        String text = fillerSearchField.getText().trim();
        if (text.isEmpty()) {
            fillerSorter.setRowFilter(null);
        } else {
            // Words are split on runs of whitespace; for example, "love  song" gives two words.
            String[] words = text.split("\\s+");
            java.util.List<RowFilter<Object, Object>> filters = new ArrayList<>();
            for (String w : words) {
                // Pattern.quote makes each word literal and (?i) makes it case-insensitive, so
                // "a.b" matches only that text. With no column indices given, the filter checks
                // every model column, including the hidden Path column.
                filters.add(RowFilter.regexFilter("(?i)" + Pattern.quote(w)));
            }
            // andFilter requires every word to match, each possibly in a different column; "love
            // song" keeps a row with "love" in the title and "song" in the genre.
            fillerSorter.setRowFilter(RowFilter.andFilter(filters));
        }
	}


	// ── LED Tab Factory Methods (shared by Karaoke/Filler and subclasses) ──

	/** Create an LED-style file-list tab. */
	public static JPanel makeLedTab(String label, boolean active) {
		// Builds a tab panel painted as a flat block with a bevel border, holding an LED dot and a
		// label; the active state lives in the client property "ledActive", which both the tab and
		// the dot read at paint time.
		JPanel tab = new JPanel(new MigLayout("insets 4 10 4 10, gap 4", "[][grow]", "[pref!]")) {
			@Override protected void paintComponent(Graphics g0) {
				super.paintComponent(g0);
				Graphics2D g2 = (Graphics2D) g0.create();
				g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
				int w = getWidth(), h = getHeight();
				// Read on every paint, so setLedTabActive only has to change the property and
				// repaint.
				boolean isActive = Boolean.TRUE.equals(getClientProperty("ledActive"));
				// Background
				if (isActive) {
					g2.setColor(SkinTheme.get().panelBg);
				} else {
					g2.setColor(new java.awt.Color(0x18, 0x18, 0x1c));
				}
				g2.fillRect(0, 0, w, h);
				// Border — light top/left, dark bottom/right
				g2.setColor(new java.awt.Color(0x38, 0x38, 0x40));
				g2.drawLine(0, 0, w-1, 0);
				g2.drawLine(0, 0, 0, h-1);
				g2.setColor(new java.awt.Color(0x10, 0x10, 0x14));
				g2.drawLine(w-1, 0, w-1, h-1);
				g2.drawLine(0, h-1, w-1, h-1);
				// Disposes the copy made by create(), leaving the caller's Graphics untouched.
				g2.dispose();
			}
		};
		tab.setOpaque(false);
		tab.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
		// Stored as a Boolean; the paint code tests Boolean.TRUE.equals, so a missing property
		// reads as inactive.
		tab.putClientProperty("ledActive", active);

		// LED dot — circle that lights green when active
		javax.swing.JPanel led = new javax.swing.JPanel() {
			// Reads the parent tab's ledActive property, so the dot keeps no state of its own.
			@Override protected void paintComponent(Graphics g0) {
				super.paintComponent(g0);
				Graphics2D g2 = (Graphics2D) g0.create();
				g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
				JPanel parent = (JPanel) getParent();
				boolean on = parent != null && Boolean.TRUE.equals(parent.getClientProperty("ledActive"));
				int sz = 8;
				// Centres an 8-pixel circle in the 14x14 panel: (14 - 8) / 2 = 3 for both x and y.
				int x = (getWidth() - sz) / 2;
				int y = (getHeight() - sz) / 2;
				if (on) {
					// When lit, paints a translucent halo 2 pixels larger on each side, then a
					// solid green dot, then a small highlight near its top-left.
					g2.setColor(new java.awt.Color(0x00, 0xcc, 0x00, 0x40));
					g2.fillOval(x - 2, y - 2, sz + 4, sz + 4);
					g2.setColor(new java.awt.Color(0x00cc00));
					g2.fillOval(x, y, sz, sz);
					g2.setColor(new java.awt.Color(0x66ff66));
					g2.fillOval(x + 2, y + 1, 3, 3);
				} else {
					g2.setColor(new java.awt.Color(0x33, 0x33, 0x33));
					g2.fillOval(x, y, sz, sz);
					g2.setColor(new java.awt.Color(0x22, 0x22, 0x22));
					g2.drawOval(x, y, sz, sz);
				}
				g2.dispose();
			}
		};
		led.setOpaque(false);
		led.setPreferredSize(new java.awt.Dimension(14, 14));

		// Label
		JLabel lbl = new JLabel(label);
		lbl.setForeground(active ? SkinTheme.get().textPrimary : SkinTheme.get().textDim);
		lbl.setFont(new Font("SansSerif", Font.BOLD, 12));
		// Marks the label so setLedTabActive recolours only this child and not the LED panel.
		lbl.putClientProperty("tabLabel", true);
		tab.add(led);
		tab.add(lbl);
		return tab;
	}

	/** Set LED tab active/inactive state. */
	public static void setLedTabActive(JPanel tab, boolean active) {
		// Updates the flag, recolours the tagged label and repaints; the LED dot and the
		// background pick up the flag on that repaint.
		tab.putClientProperty("ledActive", active);
		for (Component c : tab.getComponents()) {
			if (c instanceof JLabel && Boolean.TRUE.equals(((JLabel)c).getClientProperty("tabLabel"))) {
				((JLabel)c).setForeground(active ? SkinTheme.get().textPrimary : SkinTheme.get().textDim);
			}
		}
		tab.repaint();
	}

	/**
	 * @deprecated Routes the panel to a plugin node in the Media Library window instead.
	 */
	@Deprecated
	public void addPluginTab(String title, JPanel panel) {
		// Adds no card here; the panel goes to Main.mediaLibrary when that exists, and otherwise
		// it is dropped after the message.
		System.err.println("[FilelistPane] addPluginTab('" + title + "') is deprecated. Routing to MediaLibraryWindow instead.");
		if (Main.mediaLibrary != null) {
			Main.mediaLibrary.addPluginNode(title, panel, null);
		}
	}


	/** Unified "Add to Library" dropdown for karaoke or filler tab bottom bars. */
	private JButton makeAddToLibraryButton(boolean isFiller) {
		// Paints its own background and centred text instead of the look-and-feel rendering,
		// reading theme colours on each paint.
		JButton btn = new JButton("Add to Library") {
			@Override protected void paintComponent(Graphics g0) {
				Graphics2D g = (Graphics2D) g0.create();
				SkinTheme sk = SkinTheme.get();
				g.setColor(sk.panelBg);
				g.fillRect(0, 0, getWidth(), getHeight());
				g.setFont(getFont());
				g.setColor(sk.textDim);
				FontMetrics fm = g.getFontMetrics();
				// Horizontal centre: with a 90-pixel button and 50-pixel text, tx = (90 - 50) / 2
				// = 20; the y formula centres the text box and adds the ascent to reach the
				// baseline.
				int tx = (getWidth() - fm.stringWidth(getText())) / 2;
				int ty = (getHeight() - fm.getHeight()) / 2 + fm.getAscent();
				g.drawString(getText(), tx, ty);
				g.dispose();
			}
		};
		btn.setFont(new Font("Dialog", Font.PLAIN, 9));
		btn.setFocusPainted(false);
		btn.setContentAreaFilled(true);
		btn.setBorder(javax.swing.BorderFactory.createCompoundBorder(
				javax.swing.BorderFactory.createRaisedBevelBorder(),
				javax.swing.BorderFactory.createEmptyBorder(3, 8, 3, 8)));
		btn.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));

		JPopupMenu menu = new JPopupMenu();
		JMenuItem addFolder = new JMenuItem("Add folder...");
		JMenuItem addFiles = new JMenuItem("Add file(s)...");
		// Both menu actions go to Main.cp.mcp and do nothing while either is null; isFiller is
		// passed through, so one factory serves both tabs.
		addFolder.addActionListener(e -> {
			if (Main.cp != null && Main.cp.mcp != null)
				Main.cp.mcp.promptAddFolder(btn, isFiller);
		});
		addFiles.addActionListener(e -> {
			if (Main.cp != null && Main.cp.mcp != null)
				Main.cp.mcp.promptAddFiles(btn, isFiller);
		});
		menu.add(addFolder);
		menu.add(addFiles);
		btn.addActionListener(e -> {
			Dimension ms = menu.getPreferredSize();
			// A negative y equal to the menu's preferred height opens the menu directly above the
			// button.
			menu.show(btn, 0, -ms.height);
		});
		return btn;
	}

	/** Returns the karaoke tab panel. */
	public JPanel getKaraokePanel() { return karaokePanel; }
	/** Returns the filler tab panel. */
	public JPanel getFillerPanel() { return fillerPanel; }
	/** Returns the karaoke search panel. */
	public JPanel getKaraokeSearch() { return searchPanel; }
	/** Returns the filler search panel. */
	public JPanel getFillerSearch() { return fillerSearchPanel; }

	/** Holds metadata for a dynamically-added plugin tab. */
	private static class PluginTabEntry {
		/**
		 * Pairs a plugin's tab button and content panel with the card key that
		 * updateFilelistTabState shows.
		 */
		final String title;
		final String cardKey;
		final JPanel tabBtn;
		final JPanel panel;
		PluginTabEntry(String title, String cardKey, JPanel tabBtn, JPanel panel) {
			this.title = title; this.cardKey = cardKey; this.tabBtn = tabBtn; this.panel = panel;
		}
	}

    /** Rebuild the filler table model from FillerDatabase. */
    public void updateFillerPane() {
        // Rebuilds fillerModel from dbm.fdb: clears it, adds one row per entry, then sets the
        // footer count. When fdb is null, the table is left empty and the label is not touched.
        fillerModel.getDataVector().removeAllElements();
        fillerModel.fireTableDataChanged();
        if (dbm.fdb == null) return;
        for (FillerEntry e : dbm.fdb.getEntries()) {
            // Type is decided per entry: URL first, then M3U, otherwise FILE.
            fillerModel.addRow(new Object[]{
                e.displayName,
                e.artist,
                e.genre,
                e.isUrl() ? "URL" : e.isM3u() ? "M3U" : "FILE",
                e.path   // internal — not shown
            });
        }
        fillerModel.fireTableDataChanged();
        int total = fillerModel.getRowCount();
        if (dbm.fdb != null) {
            // Counts playlist entries; for example, 12 rows of which 2 are M3U give "12 items (2
            // playlists)", and with none the label reads "12 tracks".
            long m3uCount = dbm.fdb.getEntries().stream().filter(FillerEntry::isM3u).count();
            if (m3uCount > 0) {
                fillerCountLabel.setText(total + " items (" + m3uCount + " playlists)");
            } else {
                fillerCountLabel.setText(total + " tracks");
            }
        } else {
            fillerCountLabel.setText(total + " tracks");
        }
    }

    /** Find a FillerEntry by its path key. */
    private FillerEntry findFillerEntry(String path) {
        // Linear scan that returns the first entry whose path equals the key, or null.
        for (FillerEntry e : dbm.fdb.getEntries()) {
            if (e.path.equals(path)) return e;
        }
        return null;
    }

    /** Enqueue all selected filler table rows. */
    private void enqueueSelectedFiller() {
        // Queues each selected filler row in view order and finalizes once at the end, so the
        // queue is saved and playback started once per batch rather than once per row.
        if (dbm.fdb == null) return;
        int[] viewRows = fillerTable.getSelectedRows();
        if (viewRows.length == 0) return;
        boolean anyQueued = false;
        for (int viewRow : viewRows) {
            // View rows are converted to model rows because fillerSorter may filter or reorder
            // them.
            int modelRow = fillerTable.convertRowIndexToModel(viewRow);
            if (modelRow >= 0 && modelRow < fillerModel.getRowCount() && fillerModel.getColumnCount() >= 3) {
                // The hidden path cell links the row back to its FillerEntry.
                Object pathObj = fillerModel.getValueAt(modelRow, FILLER_COL_PATH);
                if (pathObj != null) {
                    String path = pathObj.toString();
                    if (!path.isEmpty()) {
                        FillerEntry entry = findFillerEntry(path);
                        if (entry != null) {
                            if (enqueueFillerEntryOnly(entry)) anyQueued = true;
                        }
                    }
                }
            }
        }
        // Nothing is saved or started if no entry reached the filler playlist.
        if (anyQueued) finalizeFillerEnqueue();
    }

    /**
     * Queue a filler entry, expanding M3U entries into their children.
     * Returns true only if something was added to the filler playlist, which
     * happens when the playlist pane is showing the filler view.
     */
    private boolean enqueueFillerEntryOnly(FillerEntry entry) {
        // There are two targets. While the playlist pane is showing filler, the entry goes to
        // Main.fillerPlaylist and true is returned; otherwise a single entry is handed to
        // Main.pe.enqueueFillerSong and false is returned, so finalizeFillerEnqueue is skipped.
        PlaylistPane pp = Main.pp;
        if (entry.isM3u()) {
            // An M3U entry is expanded into its children; an empty or unreadable list queues
            // nothing.
            List<FillerEntry> children = FillerDatabase.expandM3u(entry);
            if (children.isEmpty()) {
                System.out.println("enqueueFiller: M3U is empty or unreadable - " + entry.path);
                return false;
            }
            // Expanded children are queued only to the filler playlist; outside the filler view an
            // M3U is not passed to the playlist engine.
            if (pp != null && pp.isShowingFiller() && Main.fillerPlaylist != null) {
                for (FillerEntry child : children)
                    Main.fillerPlaylist.enqueue(child);
                return true;
            }
            return false;
        }
        if (pp != null && pp.isShowingFiller()) {
            if (Main.fillerPlaylist != null) {
                Main.fillerPlaylist.enqueue(entry);
                return true;
            }
        } else if (Main.pe != null) {
            Main.pe.enqueueFillerSong(entry);
        }
        return false;
    }

    /** Persist the filler queue, refresh the filler view, and start playback if needed. */
    private void finalizeFillerEnqueue() {
        // Saves the filler playlist and refreshes its view, then calls play only when the filler
        // player is enabled and not already playing.
        if (Main.fillerPlaylist == null) return;
        Main.fillerPlaylist.save();
        if (Main.pp != null) Main.pp.updateFillerView();
        if (Main.fillerPlayer != null && Main.fillerPlayer.isEnabled() && !Main.fillerPlayer.isPlaying())
            Main.fillerPlayer.play();
    }

    /** Add an entry to the filler queue and play if not already playing. */
    private void enqueueFiller(FillerEntry entry) {
        // Single-entry form of the enqueueSelectedFiller flow.
        if (enqueueFillerEntryOnly(entry)) finalizeFillerEnqueue();
    }
    

  /**
   * Both hint methods delegate to FileImportHandler, which is created in registerDatabaseManager.
   */
  void showAddSongsMessage(String msg) {
      fileImportHandler.showAddSongsMessage(msg);
  }

  void hideAddSongsMessage() {
      fileImportHandler.hideAddSongsMessage();
  }


	/**
	 * Same as openPopAddNewEntry but with a non-null ActionEvent; PopAddNewEntry ignores the
	 * event.
	 */
	public void showPopAddNewEntry() {
		PopAddNewEntry pane = new PopAddNewEntry();
		pane.actionPerformed(new ActionEvent(this, 1, "event"));
	}

	/**
	 * Delegates to KaraokeTablePanel, which exists only after registerEnqueueEngine.
	 */
	public void markFileBad(String songHash) {
		karaokeTablePanel.markFileBad(songHash);
	}


    /**
     * Enqueue flow for the selected karaoke row: resets the shared response fields, shows the
     * modal AboutDialog to pick a singer, then applies the paid-credit, sold-out and per-singer
     * checks before calling the enqueue engine.
     */
    class PopAddNewEntry implements ActionListener {
    	public void actionPerformed(ActionEvent e) {
    		// Reset first, so a cancelled dialog leaves response null and the method ends without
    		// queueing.
    		responseTempo = 0;
    		responsePitch = 0;
    		response = null;
			// The dialog is modal and shows itself in its constructor, so this line blocks until
			// OK or Cancel has written response, responseTempo and responsePitch.
			new AboutDialog(parentFrame,"Enqueue Song","Karaoke Enqueue");
			// A singer with an empty hash is skipped; AboutDialog sets "" when hashing fails in
			// database mode.
			if(response != null)
				if(response.singerHash.length() > 0) {
					Song song = new Song();
					// The song comes from the currently selected row, the same row AboutDialog
					// displayed.
					song = dbm.mdb.getSongByHash((String) table.getModel().getValueAt(table.convertRowIndexToModel(table.getSelectedRow()),COL_HASH));
					if(KioskConfigPane.USE_PAID_SYSTEM) {
						// In paid mode, a balance below COST_TO_SING asks for confirmation; any
						// answer but Yes, including Cancel or closing the dialog, aborts.
						if(response.creditBalance < ConfigPane.kicp.COST_TO_SING) {
							if(JOptionPane.showConfirmDialog(parentFrame, "Not enough credits to queue singer! Queue anyway?", "Not enough credit!", JOptionPane.YES_NO_CANCEL_OPTION) != JOptionPane.YES_OPTION) {
								//No, we do not want to queue singer
								return;
							}
						}
					}
					// songQueuesLeft below 1 means no slots remain; the operator can still
					// override.
					if(pe.songQueuesLeft() < 1) {
						if(JOptionPane.showConfirmDialog(new JFrame(), "We're sold out - queue singer anyway?", "Sold out!", JOptionPane.YES_NO_OPTION) != JOptionPane.YES_OPTION) {
							//No, we do not want to queue, we're sold out!
							return;
						} 
					}
					// The rotation engine decides whether this singer may queue another song;
					// again, Yes overrides.
					if(!re.okToQueue(response.singerHash)) {
						if(JOptionPane.showConfirmDialog(parentFrame, "Max song queues exceeded for this singer! Queue anyway?", "Too many in queue", JOptionPane.YES_NO_CANCEL_OPTION) != JOptionPane.YES_OPTION) {
							return;
						}							
					}
					//Enqueue Song
					Msg msg = ee.enqueueSingerSong(response, song, null, responsePitch, responseTempo, "KJ");
					//Check that enqueue succeeded
					if(!msg.status) {
						// A failed enqueue shows the engine's message and ends the action.
						JOptionPane.showMessageDialog(parentFrame, "Enqueue Engine Error!\n" + msg.message);
						return;
					}
				}
    	}
    }
   
    /**
     * Opens the folder from the File Path cell of the row under the last click.
     */
    class PopExploreFolder implements ActionListener {
    	public void actionPerformed(ActionEvent e) {
    	  System.out.println("Explore Folder");
		try {
	    		openFolder((String) model.getValueAt(table.convertRowIndexToModel(table.rowAtPoint(p)), COL_FILEPATH));
			} catch (IOException E) {
				E.printStackTrace(System.err);
			}
        }
    }
    
    /**
     * Marks the song under the last click as bad in the database, then replaces the table row with
     * a copy whose Marked Bad cell is "true", so the renderer recolours it.
     */
    class PopNoteBadFile implements ActionListener {
    	public void actionPerformed(ActionEvent e) {
    		int modelRow = table.convertRowIndexToModel(table.rowAtPoint(p));
    		dbm.mdb.markSongBad((String) model.getValueAt(modelRow, COL_HASH));
    		
    		// Copies every cell of the row first, because removeRow discards the data.
    		Object[] rowValues = new Object[model.getColumnCount()];
    		
    		for(int i=0; i < rowValues.length; i++)
    			rowValues[i] = model.getValueAt(modelRow, i);
    		
    		rowValues[COL_MARKEDBAD] = "true";
    		// The row replaced is the selected one, converted to a model index, and the copy is
    		// reinserted at that same index so the row keeps its position.
    		int row = table.convertRowIndexToModel(table.getSelectedRow());
    		model.removeRow(row);
    		model.insertRow(row, rowValues);
    	}
    }
    
    /**
     * Mirror of PopNoteBadFile: clears the flag in the database and rewrites the row with "false".
     */
    class PopUnmarkBadFile implements ActionListener {
    	public void actionPerformed(ActionEvent e) {
    		int modelRow = table.convertRowIndexToModel(table.rowAtPoint(p));
    		String hash = (String)model.getValueAt(modelRow, COL_HASH);
    		dbm.mdb.markSongGood(hash);
    		int row = table.convertRowIndexToModel(table.getSelectedRow());

    		Object[] rowValues = new Object[model.getColumnCount()];
    		
    		for(int i=0; i < rowValues.length; i++)
    			rowValues[i] = model.getValueAt(modelRow, i);
    		
    		rowValues[COL_MARKEDBAD] = "false";
    		model.removeRow(row);
    		model.insertRow(row, rowValues);
    	}
    }

    
    /**
     * Removes the song under the last click from the database after confirmation, removes its row,
     * and can then delete the file from disk.
     */
    class PopDeleteSong implements ActionListener {
    	
    	public void actionPerformed(ActionEvent e) {
    		Song s = dbm.mdb.getSongByHash((String) model.getValueAt(table.convertRowIndexToModel(table.rowAtPoint(p)), COL_HASH));
    		// The disk file is path + "/" + filename, trimmed, and is built before the database
    		// entry is removed.
    		File f = new File((s.getSongPath() + "/" + s.getSongFilename()).trim());
    		int response = JOptionPane.showConfirmDialog(null,"Are you sure you wish to remove\n" + f.toString() + "\n from the database?","Confirm remove from Database", JOptionPane.YES_NO_OPTION);
        	if (response == JOptionPane.YES_OPTION) {
    		boolean success = dbm.mdb.removeSongEntry((String) model.getValueAt(table.convertRowIndexToModel(table.rowAtPoint(p)), COL_HASH));
    		if(success) {
    			// The row removed is the selected one, in model terms.
    			model.removeRow(table.convertRowIndexToModel(table.getSelectedRow()));
    			
    			int res = JOptionPane.showConfirmDialog(null, "The song was successfully removed from database.\n Would you like to also" +
    					"delete the file from the disk?", "Confirm", JOptionPane.YES_NO_OPTION);
    			if (res == JOptionPane.YES_OPTION) {
    				// File.delete returns false when the file cannot be removed, and the outcome
    				// is reported either way.
    				boolean suc = f.delete();
    				if (suc) {
    					JOptionPane.showMessageDialog(null, "The file " + f.toString() + "\n was successfully deleted from the disk.");
    				} else {
    					JOptionPane.showMessageDialog(null, "An error occurred! \n " + f.toString() + "\n was NOT successfully removed from disk!");
    				}
    			}
    		}
    		// Shown when the database removal returned false; the file is then kept.
    		if(!success) {
    			JOptionPane.showMessageDialog(null, "An unspecified error occurred! \n The song was NOT successfully removed from database");
    		}
    	}
        }
    }


    /**
     * Removes every song flagged bad from the database; files on disk stay.
     */
    class PopRemoveAllBadFiles implements ActionListener {
    	public void actionPerformed(ActionEvent e) {
    		if (dbm == null || dbm.mdb == null) return;
    		java.util.List<Song> badSongs = dbm.mdb.getMarkedBadSongs();
    		// A null list is treated like an empty one.
    		int count = badSongs == null ? 0 : badSongs.size();
    		if (count == 0) {
    			JOptionPane.showMessageDialog(parentFrame, "No bad files in the library.",
    				"Remove Bad Files", JOptionPane.INFORMATION_MESSAGE);
    			return;
    		}
    		int choice = JOptionPane.showConfirmDialog(parentFrame,
    			"Remove " + count + " bad file(s) from the library?\n\n"
    				+ "(Files on disk are not deleted.)",
    			"Confirm Remove", JOptionPane.OK_CANCEL_OPTION, JOptionPane.WARNING_MESSAGE);
    		// An OK/Cancel dialog; anything but OK, including closing it, aborts.
    		if (choice != JOptionPane.OK_OPTION) return;

    		// Collect hashes of successfully-removed songs, then strip those rows from the
    		// visible model rather than rebuilding the whole table from the DB.
    		Set<String> removedHashes = new HashSet<>();
    		int removed = 0;
    		for (Song s : badSongs) {
    			if (dbm.mdb.removeSongEntry(s.getSongHash())) {
    				removedHashes.add(s.getSongHash());
    				removed++;
    			}
    		}
    		// Walks from the last row down, so removing a row never shifts indices still to be
    		// visited; with rows 2 and 5 removed, 5 goes first and 2 keeps its index.
    		for (int i = model.getRowCount() - 1; i >= 0; i--) {
    			Object hash = model.getValueAt(i, COL_HASH);
    			if (hash != null && removedHashes.contains(hash.toString())) {
    				model.removeRow(i);
    			}
    		}
    		JOptionPane.showMessageDialog(parentFrame,
    			"Removed " + removed + " bad file(s) from the library.",
    			"Remove Bad Files", JOptionPane.INFORMATION_MESSAGE);
    	}
    }
    /**
     * Removes all selected songs from the database after one confirmation, removes their rows,
     * reports failures, then offers to delete the files of the songs that were removed.
     */
    class PopDeleteSongs implements ActionListener {
    	
    	public void actionPerformed(ActionEvent e) {
    		ArrayList<Song> songList = new ArrayList<Song>();
    		int rc = table.getSelectedRowCount();
    		int[] rows = null;
    		int scount = 0;
    		if (rc >= 1) {
        		rows = table.getSelectedRows();
        		for (int i=0; i < rows.length; i++) {
        			// Songs are looked up by the hash in each selected row, in ascending view
        			// order.
        			songList.add(dbm.mdb.getSongByHash((String) model.getValueAt(table.convertRowIndexToModel(rows[i]), COL_HASH)));
        		}
        	}
    		
    		boolean dbError = false;
    		boolean fsError = false;
    		int response = JOptionPane.showConfirmDialog(null,"Are you sure you wish to remove the select songs from the database?","Confirm remove ALL from Database", JOptionPane.YES_NO_OPTION);
    	
    		if (response == JOptionPane.YES_OPTION) {
    		boolean success = true;
    		ArrayList<String> failed = new ArrayList<String>(); //list of failed filenames
    		// Works from the last selected row back to the first, so removing a row does not move
    		// the view indices of rows not yet handled.
    		for (int i=songList.size()-1; i > -1; i--) {
    			success = dbm.mdb.removeSongEntry((String) songList.get(i).getSongHash());
	    		if(!success) {
	    			System.out.println("Error removing a song from the db!>!");
	    			failed.add(songList.get(i).getSongPath() + "\\" + songList.get(i).getSongFilename());
	    			// A song that stays in the database is dropped from songList, so the
	    			// disk-delete step later skips its file.
	    			songList.remove(i);
	    			dbError = true;
	    		} else if (rows != null) {
	    			if (rows.length > i) {
		    		    // rows[i] is a view index and is converted to a model index at the moment
		    		    // of removal.
		    		    model.removeRow(table.convertRowIndexToModel(rows[i]));
		    		    scount += 1;
	    			}	    			
	    		}
    		}
    		if(dbError) {
    			String msg = "An error occurred! These files could not be removed from the database:\n";
    			if(failed.size() >= 1) {
    				for(int i=0; i < failed.size(); i++) {
    					msg += failed.get(i) + "\n";
    				}
    			}
    			JOptionPane.showMessageDialog(null, msg);
    		}
    		// scount counts rows removed from the table; 5 selected songs with 1 database failure
    		// give 4.
    		int res = JOptionPane.showConfirmDialog(null, 
    				scount + " Songs were successfully removed from the database.\n Do you want to delete all of these files from the disk as well?",
    				"Confirm", JOptionPane.YES_NO_OPTION);
			int fcount = 0;
			if (res == JOptionPane.YES_OPTION) {
				File f = null;
				for (int i=0; i < songList.size(); i++) {
					// Files are built as path + "/" + filename, the same form PopDeleteSong uses.
					f = new File((songList.get(i).getSongPath() + "/" + songList.get(i).getSongFilename()).trim());
					boolean suc = f.delete();
					if (!suc) {
						// Disk failures are appended to the same failed list, so this message also
						// lists any earlier database failures.
						failed.add(f.toString());
						fsError = true;
					} else {
						fcount += 1;
					}
				}
				if (!fsError) {
					JOptionPane.showMessageDialog(null, fcount + " selected files were successfully deleted from the disk.");
					} else {
						String msg = "An error occurred! These files could not be deleted:\n";
		    			if(failed.size() >= 1) {
		    				for(int i=0; i < failed.size(); i++) {
		    					msg += failed.get(i) + "\n";
		    				}
		    			}
						JOptionPane.showMessageDialog(null, msg);
					}
		    		
				}
    		}
        }


    }
    
    /**
     * Modal singer picker for PopAddNewEntry: shows the selected song, a combo of singers in the
     * current rotation and, in database mode, a button that opens SelectDBUserDialog; the chosen
     * singer is written to the outer response field.
     */
    public class AboutDialog extends JDialog implements ActionListener {
        JComboBox editableCB;
        JButton getdbButton;
        JButton okButton;
        JButton cancelButton;
        JLabel tempoLabel;
        JLabel pitchLabel;
        JTextField tempoTextField;
        JTextField pitchTextField;
        List<RotationEntry> existingRotationEntries;
        JFrame parent;
        JLabel l2;
        Point point = new Point();
        
        public AboutDialog(JFrame parent, String title, String message) {
            // Modal, so the setVisible(true) at the end of this constructor blocks the caller
            // until the dialog is disposed.
            super(parent, title, true);
            this.parent = parent;
            // Undecorated, so the mouse listeners below provide the dragging.
            setUndecorated(true);
            ((JPanel)getContentPane()).setBorder(BorderFactory.createLineBorder(Color.red, 2));
            ((JPanel)getContentPane()).setBackground(Color.BLACK);
            ((JPanel)getContentPane()).setLayout(new MigLayout("fill"));
            setBackground(backgroundColor);
            setForeground(foregroundColor);
            if (parent != null) {
                Dimension parentSize = parent.getSize(); 
                Point p = parent.getLocation(); 
                // Placed a quarter of the parent's width and height in from its top-left corner; a
                // parent at (100, 50) sized 800x600 puts the dialog at (300, 200).
                int locationx = p.x + (parentSize.width / 4);
                int locationy = p.y + (parentSize.height / 4);
                setLocation(locationx, locationy); 
            }
    		// The listeners capture this local point, not the field of the same name.
    		Point point = new Point();
			addMouseListener(new MouseAdapter() {
    			public void mouseClicked(MouseEvent e) {
    			}
    			public void mousePressed(MouseEvent e) {
    				// isMetaDown is true for right-button events, so a right-button press or drag
    				// is ignored.
    				if(!e.isMetaDown()) {
    					point.x = e.getX();
    					point.y = e.getY();
    				}
    			}
    		});
    		addMouseMotionListener(new MouseMotionAdapter() {
    			public void mouseDragged(MouseEvent e) {
    				if(!e.isMetaDown()) {
    					Point p = getLocation();
    					// Moves the window by the pointer's offset from where it was pressed,
    					// keeping the grab point under the cursor.
    					setLocation(p.x + e.getX() - point.x, p.y + e.getY() - point.y);
    				}
    			}
    		});
            ArrayList<String> items = new ArrayList<String>();
            existingRotationEntries = re.getSingerNamesList();
            // The empty first entry stands for no singer; sorting keeps it first because the empty
            // string orders before any name.
            items.add("");
            for (int i=0; i < existingRotationEntries.size(); i++) {
            	items.add(existingRotationEntries.get(i).getSingerName());
            }
            Collections.sort(items);
            editableCB = new JComboBox(items.toArray());
            // The database button exists only in DATABASE_MODE, so getdbButton stays null
            // otherwise.
            if(ConfigPane.kicp.DATABASE_MODE) {
            	getdbButton = new JGlowButton("Select from DB");
                getdbButton.addActionListener(this);
            }
            // PARTY_MODE allows typing a new singer name into the combo.
            if(ConfigPane.kicp.PARTY_MODE) {
                editableCB.setEditable(true);
            } else editableCB.setEditable(false);
            editableCB.addActionListener(this);
            String songTitle = "";
            // Uses the table's selected row; if its song is missing, an error is shown and the
            // constructor returns before the dialog becomes visible, so response stays null.
            Song song = dbm.mdb.getSongByHash((String) table.getModel().getValueAt(table.convertRowIndexToModel(table.getSelectedRow()),COL_HASH));
            if (song==null) {
                JOptionPane.showMessageDialog(parentFrame, "Song not found in database.", "Error", JOptionPane.ERROR_MESSAGE);
                return;
            }
            songTitle = song.getArtistName() + " - " + song.getSongTitle();
            // "Artist - Title" is cut to 30 characters for the heading.
            if (songTitle.length() > 30) {
                songTitle = songTitle.substring(0,30);
            }
            JPanel messagePane = new JPanel(new MigLayout("fill"));
            messagePane.setBackground(backgroundColor);
            JPanel titlePane = new JPanel(new MigLayout("fill"));
            titlePane.setBackground(backgroundColor);
            JPanel selectedSingerPane = new JPanel(new MigLayout("fill"));
            selectedSingerPane.setBackground(backgroundColor);
            JLabel l1 = new JLabel("Queue new Song: " + songTitle);
            tempoTextField = new JTextField("0",4);
            tempoLabel = new JLabel("Tempo Adjust: (-50 to +100%) :");
            tempoLabel.setHorizontalAlignment(SwingConstants.RIGHT);
            tempoLabel.setForeground(foregroundColor.darker());
            pitchTextField = new JTextField("0",4);
            pitchLabel = new JLabel("Pitch Adjust: (-10 to +10 semitones):");
            pitchLabel.setHorizontalAlignment(SwingConstants.RIGHT);
            pitchLabel.setForeground(foregroundColor.darker());
            l2 = new JLabel(" No Singer Selected!");
	        l2.setFont(new Font("sansserif", Font.BOLD, 18));
	        l2.setForeground(Color.blue);
	        selectedSingerPane.add(l2, "spanx, center, wrap");
            selectedSingerPane.add(tempoLabel, "");
            selectedSingerPane.add(tempoTextField, "wrap");
            selectedSingerPane.add(pitchLabel, "");
            selectedSingerPane.add(pitchTextField, "wrap");
            l1.setFont(new Font("sansserif", Font.BOLD, 18));
            l1.setForeground(SkinTheme.get().vuRed);
            titlePane.add(l1, "center, wrap");
            messagePane.add(titlePane, "north, spanx, center");
            messagePane.add(new JLabel(" "), "wrap");
            JLabel t1 = new JLabel("Select from current rotation: ");
            t1.setForeground(foregroundColor);
            JLabel t2 = new JLabel (" get new singer from Database:") ;
            t2.setForeground(foregroundColor);
            JLabel t3 = new JLabel (" -OR- ");
            t3.setForeground(Color.RED);
            messagePane.add(t1, "center");
            // Placeholder cell that keeps the grid aligned when the database label is absent.
            messagePane.add(new JLabel(" "), ""); //This is where it goes if we're not in DB mode
            if(ConfigPane.kicp.DATABASE_MODE) messagePane.add(t2, "center, wrap");
            messagePane.add(editableCB, "center");
            if(ConfigPane.kicp.DATABASE_MODE) {
            	messagePane.add(t3, "center");
            	messagePane.add(getdbButton, "center,wrap");
            }
            messagePane.add(new JLabel(" "), "wrap");
            messagePane.add(selectedSingerPane, "spanx, center");
            getContentPane().add(messagePane, "spanx, center");
            JPanel buttonPane = new JPanel();
            buttonPane.setBackground(Color.BLACK);
            okButton = new JGlowButton("OK");
            buttonPane.add(okButton);
            okButton.addActionListener(this);
            cancelButton = new JGlowButton("CANCEL");
            buttonPane.add(cancelButton);
            cancelButton.addActionListener(this);
            getContentPane().add(buttonPane, BorderLayout.SOUTH);
            setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
            pack();
            // Blocks here until OK or Cancel disposes the dialog.
            setVisible(true);
        }
    	
        /**
         * Handles OK, Cancel, the database button and combo changes; every path ends by showing
         * the current response in l2.
         */
        public void actionPerformed(ActionEvent e) { 
        	if(e.getSource() == okButton) {
        		// In PARTY_MODE, typed text comes first: a non-empty editor value becomes a new
        		// SingerDatabaseEntry whose hash is the SHA1 of the name, and a rotation singer is
        		// looked up only if that gives nothing.
        		if(ConfigPane.kicp.PARTY_MODE) {
        			response = null;
            		if (editableCB.getEditor().getItem() != null && ((String)editableCB.getEditor().getItem()).length() >= 1) {
            		response = new SingerDatabaseEntry((String)editableCB.getEditor().getItem());
            		if( response != null) {
            			try {
            				response.singerHash = Hash.SHA1(response.karaokeName);
            			} catch (Exception re) {
            				response = null;
            			}
            		}
            		}
            		// Rotation names are matched back to their entries to fetch the singer record
            		// by singerHash.
            		if (response == null && editableCB.getSelectedItem() != null) {
            			for (int i=0; i < existingRotationEntries.size(); i++) {
            				if(existingRotationEntries.get(i).getSingerName() == (String) editableCB.getSelectedItem()) {
            					response = dbm.sdb.getUserByHash(existingRotationEntries.get(i).singerHash);
            					break;
            				}
            			}
            		} 
            		
        		} else if(ConfigPane.kicp.DATABASE_MODE && response == null && editableCB.getSelectedItem() != null) {
        			// In DATABASE_MODE, a response already set by SelectDBUserDialog or a combo
        			// pick is kept; otherwise the selected rotation name is looked up, and if
        			// nothing is found a new entry is built from the combo text.
        			for (int i=0; i < existingRotationEntries.size(); i++) {
        				if (existingRotationEntries.get(i).getSingerName() == (String) editableCB.getSelectedItem()) {
        					//get the database entry for this singer
        					response = dbm.sdb.getUserByHash(existingRotationEntries.get(i).singerHash);
        					break;
        				}
        			}
        			if (response == null) {
        				response = new SingerDatabaseEntry ((String)editableCB.getEditor().getItem());
        				try {
        					response.singerHash = Hash.SHA1(response.karaokeName);
            			} catch (Exception re) {
            				// On hash failure the hash is left empty, which PopAddNewEntry treats
            				// as no singer.
            				response.singerHash = "";
            			}
        			}
        		}
        		try {
        			// Tempo or pitch text that is not a number falls back to 0.
        			responseTempo = Integer.parseInt(tempoTextField.getText());
        		} catch (NumberFormatException nfe) {
        			responseTempo = 0;
        		}
        		try {
        			responsePitch = Integer.parseInt(pitchTextField.getText());
        		} catch (NumberFormatException nfe) {
        			responsePitch = 0;
        		}
        		setVisible(false);
				dispose();
        	} else if (e.getSource() == cancelButton) {
        		// Cancel clears response, so PopAddNewEntry queues nothing.
        		response = null;
        		setVisible(false);
        		dispose();
        	} else if (e.getSource() == getdbButton) {
        		if(ConfigPane.kicp.DATABASE_MODE) {
            		// Clears the combo selection so a database pick is not mixed with a rotation
            		// pick.
            		editableCB.setSelectedIndex(-1);
        			// Modal, so this returns after SelectDBUserDialog has set response to the
        			// chosen singer or to null.
        			new SelectDBUserDialog(parent, "","");
            		l2.setText("Singer Selected: " + ((response==null) ? "" : response.karaokeName));
        			paintAll(getGraphics());
        		}
        	} else if (e.getSource() == editableCB) {
        		if(ConfigPane.kicp.DATABASE_MODE) {
        			// In DATABASE_MODE, a combo pick resolves the singer record from the rotation
        			// right away, so the database-mode OK branch leaves it in place.
        			if (editableCB.getSelectedIndex() >= 0) {
        				// if there is a selected index, look the singer up through the rotation
        				for (int i=0; i < existingRotationEntries.size(); i++) {
        					if (existingRotationEntries.get(i).getSingerName() == (String) editableCB.getSelectedItem()) {
        						// Found the rotation entry for the selected singer, so lookup the singer database entry
        						response = dbm.sdb.getUserByHash(existingRotationEntries.get(i).singerHash);
        					}
        				}        				
        			}
        		} else if(ConfigPane.kicp.PARTY_MODE){
            		// PARTY_MODE repeats the OK-button resolution on each combo change, so l2
            		// shows the same singer that OK would pick.
            		response = null;
            		if (editableCB.getEditor().getItem() != null && ((String)editableCB.getEditor().getItem()).length() >= 1) {
            			response = new SingerDatabaseEntry((String)editableCB.getEditor().getItem());
            			if( response != null) {
            				try {
            					response.singerHash = Hash.SHA1(response.karaokeName);
            				} catch (Exception re) {
            					response = null;
            				}
            			}
            		}
            		if (response == null && editableCB.getSelectedItem() != null) {
            			if(editableCB.getSelectedIndex() > -1) {
            				for (int i=0; i < existingRotationEntries.size(); i++) {
            					if(existingRotationEntries.get(i).getSingerName() == (String) editableCB.getSelectedItem()) {
            						response = dbm.sdb.getUserByHash(existingRotationEntries.get(i).singerHash);
            						break;
            					}
            				}
            			}
            		} 
        		} 
        	}
    		l2.setText("Singer Selected: " + ((response==null) ? "" : response.karaokeName));
    		paintAll(getGraphics());

        }
    }
    
    /**
     * Modal chooser built around SingerDatabasePane; OK copies the pane's selected singer into the
     * outer response field, and Cancel sets it to null.
     */
    public class SelectDBUserDialog extends JDialog implements ActionListener {
    	JComboBox editableCB;
    	JButton getdbButton;
    	JButton okButton;
    	JButton cancelButton;
    	JButton addButton;
    	SingerDatabasePane sdp;
    	SingerDatabaseEntry sdbe;
    	Point point = new Point();
    	
    	public SelectDBUserDialog(JFrame parent, String title, String message) {
    		// Modal and undecorated like AboutDialog, with the same drag handling and
    		// quarter-offset placement.
    		super(parent, title, true);
    		setUndecorated(true);
    		setLayout(new MigLayout("fill"));
    		((JPanel)getContentPane()).setBorder(BorderFactory.createLineBorder(Color.darkGray, 1));
    		((JPanel)getContentPane()).setBackground(Color.BLACK);
    		if (parent != null) {
    			Dimension parentSize = parent.getSize();
    			Point p = parent.getLocation();
    			setLocation(p.x + parentSize.width / 4, p.y + parentSize.height / 4);
    		}
    		//to allow for relocation of dialog
    		Point point = new Point();
    		addMouseListener(new MouseAdapter() {
    			public void mouseClicked(MouseEvent e) {}
    			public void mousePressed(MouseEvent e) {
    				if (!e.isMetaDown()) {
    					point.x = e.getX();
    							point.y = e.getY();
    				}
    			}
    		});
    		addMouseMotionListener(new MouseMotionAdapter() {
    			public void mouseDragged(MouseEvent e) {
    				if(!e.isMetaDown()) {
    					Point p = getLocation();
    					setLocation(p.x + e.getX() - point.x, p.y + e.getY() - point.y);
    				}
    			}
    		});
    		JPanel jp = new JPanel(new MigLayout("fill"));
    		jp.setBackground(backgroundColor);
    		
    		JPanel buttonsPanel = new JPanel(new MigLayout("fill"));
    		buttonsPanel.setBackground(backgroundColor);
    		
    		//create SingerDatabase object here
    		sdp = new SingerDatabasePane(dbm, false, re);
    		// Loads the singer list before the dialog is shown.
    		sdp.updateDatabaseUserList();
    		okButton = new JGlowButton("OK");
    		okButton.addActionListener(this);
    		cancelButton = new JGlowButton("Cancel");
    		cancelButton.addActionListener(this);
    		addButton = new JGlowButton("Add New Singer");
    		addButton.addActionListener(this);
    		buttonsPanel.add(okButton,"sg");
    		buttonsPanel.add(cancelButton,"sg");
    		buttonsPanel.add(addButton,"sg");
    		jp.add(sdp, "wrap");
    		jp.add(buttonsPanel, "growx");
    		getContentPane().add(jp);
    		setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
    		pack();
    		setVisible(true);
    		
    	}
    	
        public void actionPerformed(ActionEvent e) { 
        	if (e.getSource()==okButton) {
        		// The selected singer becomes response, which AboutDialog reads after this modal
        		// dialog returns.
        		sdbe = sdp.getSelectedSinger();
        		response = sdbe;
        		sdp.closeDown();
        		sdp.setVisible(false);
        		setVisible(false);
        		dispose();        		
        	} else if(e.getSource()==cancelButton) {
        		response = null;
        		// The pane is closed down on both OK and Cancel before the dialog is disposed.
        		sdp.closeDown();
        		sdp.setVisible(false);
        		setVisible(false);
        		dispose();
        	} else if(e.getSource()==addButton) {
        		// Add New Singer keeps this dialog open.
        		sdp.showPopAddUser();
        	}
        }
    }
    
    /**
     * Measures a song's length through the BassPlayer set by registerBassPlayer: names ending .zip
     * or .tcx are unpacked into memory and measured from the buffer, and other files are measured
     * by path if they exist. Returns -1 when the filename is null or a plain file is missing.
     */
    public int getSongLength(Song song) {
    	int length = -1;
    	File fileName=null;
		UnzipMP3ToMemory uz=null;
		String filename = song.getSongFilename();
		String path = song.getSongPath();
		
		System.out.println("getSongLength Song filename=" + filename);
		if (filename==null) return -1;
    	// The extension test ignores case.
    	if(filename.toLowerCase().endsWith(".zip") || filename.toLowerCase().endsWith(".tcx")) {
    		uz = new UnzipMP3ToMemory();
    		length = bp.getSongLengthByteBuffer(uz.unzipMP3ToMemory(path + File.separator + filename));
    		System.out.println("getSongLength (zip) length = " + length);
    	} else {
    		fileName = new File(path + File.separator + filename); 
    		if(fileName.exists()) {
    			length = bp.getSongLength(fileName.toString());
    			System.out.println("getSongLength (file) length = " + length);
    		}
    	}
    	return length;
    	
    }
    

    
    /**
     * Thin wrapper over SearchController, used when the karaoke view is shown again.
     */
    private void newFilter(String[] words, TableRowSorter<DefaultTableModel> sorter) {
        searchController.newFilter(words, sorter);

    }
    
    
    private String[] getWords() {
    	return searchController.getWords();
    }
    

    /**
     * Loads the image from the URL and returns a smoothly scaled copy of x by y pixels.
     */
    public ImageIcon scaledImageIcon(URL imgName, int x, int y) {
        ImageIcon ic1 = new ImageIcon(imgName);
          Image img1 = ic1.getImage();
          Image img2 = img1.getScaledInstance(x, y,  java.awt.Image.SCALE_SMOOTH);
          ImageIcon ic = new ImageIcon(img2);
          return ic;
    }
    
	/**
	 * Formats whole seconds as m:ss; 125 gives min 2 and sec 5, padded to "2:05", and 600 gives
	 * "10:00". Minutes are not split into hours.
	 */
	String secsToMinSecs(int seconds) {
		String minSt = "";
		String secSt = "";
		int min = (int) Math.floor(seconds / 60);
		int sec = seconds % 60;
		minSt = Integer.toString(min);
		
		// Seconds below 10 get a leading zero.
		if (sec < 10) {
			secSt = "0" + Integer.toString(sec);
		} else {
			secSt = Integer.toString(sec);
		}
		
		return minSt + ":" + secSt;
		
	}
	
	/**
	 * Preferences cover only the karaoke table; a fresh ColumnPreferencesManager is made for each
	 * load and each save.
	 */
	private void loadPreferences() {
		ColumnPreferencesManager columnManager = new ColumnPreferencesManager(table, this);
		columnManager.load();

	}

	private void savePreferences() {
		ColumnPreferencesManager columnManager = new ColumnPreferencesManager(table, this);
		columnManager.save();


	}

	//Performs any preparations for shutting down the filelistpane
	public void closeDown() {
		// Call before the window closes so the karaoke column layout is saved.
		savePreferences(); // Save song library columns
	}
    
	
	public void registerRotationEngine(RotationEngine re) {
		this.re = re;
	}
	
	public void registerDatabaseManager(DatabaseManager dbm) {
		this.dbm = dbm;
		// Creates the FileImportHandler here, so the hint methods and addTricerasoftSong need this
		// call first; the handler is given this pane's model and table.
		this.fileImportHandler = new FileImportHandler(dbm, model, table, this);
	}
	
	/**
	 * Hides the hint and starts a background import of the dropped files.
	 */
	private void processDrop(ArrayList<File> fileList) {
		hideAddSongsMessage();
		ProcessDropTask pdt = new ProcessDropTask();
		pdt.setFileList(fileList);
		pdt.execute();
	}

	public void registerEnqueueEngine(EnqueueEngine ee) {
		this.ee = ee;
		// KaraokeTablePanel is handed the dbm and pe references held at this moment, and its popup
		// listener is added alongside the constructor's click listener.
		karaokeTablePanel = new KaraokeTablePanel(table, model, sorter, dbm, ee, pe, this);
		table.addMouseListener(karaokeTablePanel.createPopupListener());
	}

	public void registerPlaylistEngine(PlaylistEngine pe) {
		this.pe = pe;
	}

	public void registerBassPlayer(BassPlayer bp) {
		this.bp = bp;
	}
	
	/**
	 * Imports dropped files off the event thread: checks each file, parses CD-ID, track, artist
	 * and title from the name, measures its length, adds it to the database inside one batch, and
	 * posts new rows and progress to the event thread.
	 */
	class ProcessDropTask extends SwingWorker {
		
		ArrayList<File> list;
		/**
		 * Set by the Cancel button on the event thread and read by the worker loop.
		 */
		boolean cancel = false;
		
		protected void setFileList(ArrayList<File> list) {
			this.list = list;
		}
		
		protected Object doInBackground() throws Exception {

          int songsAddedCount = 0;
          int incompletePairs = 0;
          int invalidSongFiles = 0;
          int i = 0;
          // The naming mode is read once per drop: modes 1 and 2 take the CD-ID from the parent
          // folder, 3 and 4 from the filename prefix, and 2, 4 and 6 swap artist and title.
          int songTitleType = DatabaseConfigPane.SONG_TITLE_TYPE;
          JPanel jp = new JPanel(new MigLayout());
          JProgressBar pb = new JProgressBar(0, list.size());
          JLabel jl = new JLabel("Progress:");
          JLabel jl1 = new JLabel("Total Processed: ........................................");
          JLabel jl2 = new JLabel("Song: ...................................................");
          JButton jb = new JButton("CANCEL");
          jb.addActionListener(new ActionListener() {
        	  @Override
        	  public void actionPerformed(ActionEvent e) {
        		  int response = JOptionPane.showConfirmDialog(null, "<html>Do you wish to cancel this operation?", "Confirm", JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE);
        		  if (response == JOptionPane.NO_OPTION) {
        		  } else if (response == JOptionPane.CLOSED_OPTION) {
        		  } else if (response == JOptionPane.YES_OPTION) {
        			  cancel = true;
        		  }
        	  }
          });
          jp.add(jl);
          jp.add(pb, "wrap");
          jp.add(jl1, "span 2, wrap");
          jp.add(jl2, "span 2, wrap");
          jp.add(jb, "");
          // The progress panel is added on the event thread at a third of the control panel's
          // width, and is removed again once the summary is shown.
          SwingUtilities.invokeLater(() -> Main.playerControlPanel.add(jp, "w 33%!"));
          // All additions go into one database batch, which is closed after the loop and before
          // vacuuming.
          if (dbm != null && dbm.mdb != null) dbm.mdb.beginBatch();
            for (int j=0; j < list.size(); j++) {
              String nextRecord = "";
              String filename = "";
              String path = "";
              String cdid = "";
              String track = "";
              String rem = "";
              String artist = "";
              String title = "";
              String hash = "";
              Hash h = new Hash();
              boolean fileVerified = true;
              
              nextRecord = list.get(j).getAbsolutePath().toString();
                
              //Verify the file type
              String extension = nextRecord.substring(nextRecord.length()-4,nextRecord.length());
        	  // Only absolute paths are accepted: a drive path, a UNC path or a path starting with
        	  // "/"; anything else counts as invalid.
        	  if(!(nextRecord.contains(":\\") || nextRecord.startsWith("\\\\") || nextRecord.startsWith("/")) || nextRecord.length() < 4) {
        		  	System.out.println("NOT ADDED -- " + nextRecord.toString());
        			fileVerified = false;
        			invalidSongFiles += 1;
                } else if (fileVerified && (extension.equalsIgnoreCase(".MP3") || extension.equalsIgnoreCase(".WAV") || extension.equalsIgnoreCase(".OGG"))) {
                	//Now, verify the pair exists
                	File f = new File((nextRecord.substring(0, (nextRecord.length() - 4)) + ".CDG")); 
                		// An MP3, WAV or OGG file needs a CDG beside it with the same base name,
                		// in upper or lower case; without one the file counts as an incomplete
                		// pair.
                		if(!f.exists() && !new File(nextRecord.substring(0, nextRecord.length() - 4) + ".cdg").exists()) {
        	        		fileVerified = false;
        	        		incompletePairs += 1;
                		}
                	} else if (fileVerified && extension.equalsIgnoreCase(".CDG")) {
                		// CDG files are added along with their audio file
                		fileVerified = false;
            		} else if (fileVerified && !(extension.equalsIgnoreCase(".MP3") || extension.equalsIgnoreCase(".WAV") || extension.equalsIgnoreCase(".OGG") || 
            				extension.equalsIgnoreCase(".MP4") || extension.equalsIgnoreCase(".MKV") || extension.equalsIgnoreCase(".AVI") ||
            				extension.equalsIgnoreCase(".ZIP"))) {
	        			//This is not a valid file type, so ignore it
	        			fileVerified = false;
            			invalidSongFiles += 1;
            		}

              // Only verified files are parsed and added; CDG files reach this point as unverified
              // and are not counted.
              if(fileVerified) { //We only add the file if it was successfully verified as valid, with a cdg (if necessary)
              		
                  // Takes the name with its leading separator, shows it in the progress panel,
                  // then drops the separator.
                  filename = nextRecord.substring(nextRecord.lastIndexOf(File.separatorChar));
                  final String shownFilename = filename;
                  SwingUtilities.invokeLater(() -> jl2.setText("Song: " + shownFilename));
                  System.out.println("Adding: " + filename);
                  if (filename.length() > 1) {
                    filename = filename.substring(1, filename.length());
                  }
                    
                  rem = filename;
                  path = nextRecord.substring(0, nextRecord.lastIndexOf(File.separatorChar));
  				// Modes 1 and 2 use the last folder name as the CD-ID, so "/music/SC1234/05-Artist
  				// - Title.mp3" gives "SC1234"; a file directly inside a top-level folder gives
  				// "NULL".
  				if (songTitleType == 1 || songTitleType ==2) {
  					//We're parsing from the directory (filesys)
  		            //Parse the cdid from the path name - it will be the second to the last directory
  		            cdid = nextRecord.substring(1, nextRecord.lastIndexOf(File.separatorChar));
  		            if (cdid.lastIndexOf(File.separatorChar) > 1) {
  		            	cdid = cdid.substring(cdid.lastIndexOf(File.separatorChar));
  		            	cdid = cdid.substring(1, cdid.length());
  		            	cdid = cdid.trim();
  		            } else {
  		            	cdid = "NULL";
  		            }
  	            } else if (songTitleType == 3 || songTitleType == 4) {
  	            	//We're parsing from the filename (directory will be disregarded)
  	            	if (rem.indexOf("-") > 1) {
  		            	// Modes 3 and 4 use the text before the first hyphen: "SC1234-05-Artist -
  		            	// Title.mp3" gives "SC1234" and leaves "05-Artist - Title.mp3". A hyphen
  		            	// at index 0 or 1, or no hyphen, gives "NULL".
  		            	cdid = rem.substring(0, rem.indexOf("-"));
  		            	rem = rem.substring(cdid.length()+1);
  		            	cdid = cdid.trim();
  		            	rem = rem.trim();
  	            	} else {
  		            	cdid = "NULL";
  	            	}
  	            }
  				if (songTitleType == 1 || songTitleType ==2 || songTitleType == 3 || songTitleType == 4) {
  	            // Parse the track number in these modes
  					if ((i = rem.indexOf("-")) <0 ) {
  						// In modes 1 to 4, the text before the next hyphen is the track and is
  						// appended to the CD-ID; continuing the example, track "05" makes the
  						// CD-ID "SC1234 - 05" and leaves "Artist - Title.mp3".
  						track = "NULL";
  					} else {
  						track = rem.substring(0, i);
  					}
  					if (track.isEmpty()) {
  						track = "NULL";
  					} else track = track.trim();
  					cdid = cdid + " - " + track;
  					rem = rem.substring(rem.indexOf("-") +1);
  	            	}
  				
              // With no hyphen past index 0, the whole remainder, extension included, becomes the
              // title and the artist is "NULL".
              if ((i = rem.indexOf("-")) < 1) {
        	    	//No hyphen-delimited artist, so use the whole name as the title
        	    	artist = "NULL";
        	    	title = rem;
        	    } else {
        	    	//Artist name
        	    	if ((i = rem.indexOf("-")) < 1) {
        	    		artist = rem.substring(0, rem.lastIndexOf("."));
                	  	artist = artist.trim();
        	    	} else {
        	    		// The artist is the trimmed text before the hyphen and the title is the
        	    		// text after it up to the last dot, so "Artist - Title.mp3" gives "Artist"
        	    		// and "Title".
        	    		artist = rem.substring(0, i);
        	    		artist = artist.trim();
        	    		//Title
        	    		rem = rem.substring(i+1);
        	    		if ((i = rem.indexOf(".")) < 1) {
        	    			// A remainder with no dot past index 0 gets the title "NULL".
        	    			title = "NULL";
        	    		} else {
        	    			//Standard filename format: Artist - Title.mp3
        	    			title = rem.substring(0, rem.lastIndexOf("."));
        	    		}
        	    		title = title.trim();
        	    		}
        	      }
        	    	// Swap modes exchange the values after parsing, so "Title - Artist.mp3" names
        	    	// land in the right fields.
        	    	if (songTitleType == 2 || songTitleType == 4 || songTitleType == 6) {
        	    		//Swap artist and title
        	    		String tempArtist = title;
        	    		String tempTitle = artist;
        	    		title = tempTitle;
        	    		artist = tempArtist;
        	    	}

                  Song song = new Song();
                  
                  song.setArtistName(artist);
                  song.setSongTitle(title);
                  song.setSongFilename(filename);
          	  	  song.setSongPath(path);
          	  	  try {
          	  		  // The hash is the SHA1 of path plus filename, so the same file dropped again
          	  		  // yields the same hash; if hashing throws, the hash is left unset.
          	  		  hash = h.SHA1(path + filename);
          	  		  song.setSongHash(hash);
          	  	  	}catch (Exception e) {
          	  	  		e.printStackTrace(System.err);
          	  	  	}
          	  	  song.setCDID(cdid);
          	  	  // Duplicates are not checked here; addSongEntry rejects them (the hash is the SHA1 of path + filename)
          	  	  song.setSongLength(getSongLength(song));
          	  	  
          	  	  // A length of 1 second or less, including -1 for an unreadable file, counts as
          	  	  // invalid and is logged; when addSongEntry returns false, nothing is added or
          	  	  // counted.
          	  	  if (song.getSongLength() > 1) {
	          	  	  if (dbm.mdb.addSongEntry(song)) {
		                songsAddedCount += 1;
		                // Add the row and update the count label on the EDT
		                final Song addedSong = song;
		                final int count = songsAddedCount;
		                // Model changes and the label update run on the event thread, and the
		                // final copies capture this iteration's values.
		                SwingUtilities.invokeLater(() -> {
		                    model.addRow(new Object[] {
		                        addedSong.getCDID(), addedSong.getArtistName(),
		                        addedSong.getSongTitle(), addedSong.getGenre(),
		                        addedSong.getSongFilename(), addedSong.getSongPath(),
		                        addedSong.getSongHash(),
		                        secsToMinSecs(addedSong.getSongLength()),
		                        addedSong.getDbID(),
		                        addedSong.getTotalTimesQueued(),
		                        addedSong.getMarkedBad(),
		                        addedSong.getDateAdded()
		                    });
		                    karaokeCountLabel.setText(count + " songs imported...");
		                });
	                }
          	  } else  {
          		  invalidSongFiles += 1;
          		  Main.addEntryToErrorLog("Drag and Drop Error - Bad zip file\n" + "    -" + song.getSongPath() + "\\" + song.getSongFilename(), true);
          	  }
              // The cancel flag is tested only after a verified file, so cancelling takes effect
              // at the next accepted file.
              if (cancel) {
            	  break;
              }
              } //end if
              // Progress shows the zero-based index j.
              final int processed = j;
              SwingUtilities.invokeLater(() -> {
                  pb.setValue(processed);
                  jl1.setText("Total Processed: " + processed + " of " + list.size());
              });
          } //end for
          // Closes the batch and compacts the database before the external copy is created.
          if (dbm != null && dbm.mdb != null) { dbm.mdb.endBatch(); dbm.mdb.vacuum(); }
          // create external mirror first
          dbm.mdb.createExternalDatabase();
          // Files that were not added, not incomplete pairs and not invalid are reported as
          // duplicates; 10 files with 6 added, 1 incomplete and 2 invalid report 1.
          final String summary = (songsAddedCount + " songs added to Library \n" + (list.size() - incompletePairs - invalidSongFiles - songsAddedCount) + " duplicates were ignored.\n" + incompletePairs + " incomplete CDG/MP3 pairs were ignored.\n" + invalidSongFiles + " invalid song files were ignored.\n");
          SwingUtilities.invokeLater(() -> {
              javax.swing.JOptionPane.showMessageDialog(null, summary, "Drag and Drop Complete", JOptionPane.INFORMATION_MESSAGE);
              Main.playerControlPanel.remove(jp);
              // Runs after the summary dialog is dismissed, because showMessageDialog blocks; it
              // removes the progress panel and reloads the library table.
              updateFilelistPane();
              Main.playerControlPanel.repaint();
          });

			return "";

		} // end doInBackground


	}
    
    /**
     * Concrete handler for the karaoke table: exports the selected Song for drags, and when a
     * PlaylistEntry is dropped, replaces that entry's song with the table's selected song.
     */
    public class FilelistPaneTransferHandler extends StringTransferHandler {

		/**
		 * Export bookkeeping that cleanup resets after each drag finishes.
		 */
		private int[] rows = null;
      private int row;
      private int addIndex = -1; // Location where items were added
      private int addCount = 0;  //Number of items added

      public FilelistPaneTransferHandler() {
        super();
      }

      /**
       * Looks up the Song for the first selected row by its hash.
       */
      protected Song exportSong(JComponent c) {
        JTable table = (JTable) c;
        row = table.getSelectedRow();
        Song s = dbm.mdb.getSongByHash((String) table.getModel().getValueAt(table.convertRowIndexToModel(table.getSelectedRow()),COL_HASH));
        return s;
      }
      
      /**
       * Builds comma-separated text from the selected view rows, one line per row; two rows of
       * three columns give "a,b,c\nd,e,f", with null cells as empty text.
       */
      protected String exportString(JComponent c) {
        JTable table = (JTable) c;
        rows = table.getSelectedRows();
        int colCount = table.getColumnCount();

        StringBuffer buff = new StringBuffer();

        for (int i = 0; i < rows.length; i++) {
          for (int j = 0; j < colCount; j++) {
            Object val = table.getValueAt(rows[i], j);
            buff.append(val == null ? "" : val.toString());
            if (j != colCount - 1) {
              buff.append(",");
            }
          }
          if (i != rows.length - 1) {
            buff.append("\n");
          }
        }
        return buff.toString();
      }
      
      //A dropped string is only logged; nothing is imported
      protected void importString(JComponent c, String str) {
        // Only logs the drop row; the string is not added anywhere.
        JTable target = (JTable) c;
		System.out.println("Desitination:" + target.getDropLocation().getRow());
		DefaultTableModel model = (DefaultTableModel) target.getModel();
        target.getSelectedRow();
        target.getDropLocation().getRow();
      }
      
      /**
       * The table's selected song replaces the song in the dropped playlist entry, which the
       * playlist engine finds by entryHash.
       */
      protected void replacePlaylistSong(JComponent c, PlaylistEntry ple) {
    	  JTable table = (JTable) c;
          row = table.getSelectedRow();
          Song s = dbm.mdb.getSongByHash((String) table.getModel().getValueAt(table.convertRowIndexToModel(table.getSelectedRow()),COL_HASH));
          //calls playlist engine to replace this playlistentry in db and refresh view
          pe.replaceSong(ple.entryHash, s);
      }

      protected void cleanup(JComponent c, boolean remove) {
        rows = null;
        addCount = 0;
        addIndex = -1;
      }

    }
    
    /**
     * Base TransferHandler: createTransferable exports a Song wrapper, and importData dispatches
     * on the dropped flavor in a fixed order of file list, playlist entry, Song, then plain
     * string.
     */
    abstract class StringTransferHandler extends TransferHandler {

      protected abstract Song exportSong(JComponent c);
      protected abstract void importString(JComponent c, String str);
      protected abstract void replacePlaylistSong(JComponent c, PlaylistEntry ple);
      protected abstract void cleanup(JComponent c, boolean remove);
      
      protected Transferable createTransferable(JComponent c) {
        Object o = exportSong(c);
        return new SongTransferable(o);
      }

      /**
       * Offers both copy and move; exportDone tells cleanup whether a move happened.
       */
      public int getSourceActions(JComponent c) {
        return COPY_OR_MOVE;
      }

      public boolean importData(JComponent c, Transferable t) {
        if (canImport(c, t.getTransferDataFlavors())) {
          // File drops are tested first, so a drop that also offers a string is treated as files.
          if(t.isDataFlavorSupported(DataFlavor.javaFileListFlavor)) {
          	System.out.println("Trying import - File List");
          	try {
  				ArrayList<File> filelist = new ArrayList<File>();
  				List list = (List) t.getTransferData(DataFlavor.javaFileListFlavor);
  				for(int j=0; j < list.size(); j++) {
  					filelist.add(new File(list.get(j).toString()));
  				}
  				// The import runs in ProcessDropTask, so true is returned once the task is
  				// started, not when the files have been added.
  				processDrop(filelist);
  				return true;
  			} catch (UnsupportedFlavorException ufe) {
  				System.out.println("UnsupportedFlavorException - " + ufe);
  			} catch (IOException ioe) {
  				ioe.printStackTrace(System.err);
  			} catch (Exception e) {
  				e.printStackTrace(System.err);
  			} 
        } else if (t.isDataFlavorSupported(playlistEntryDataFlavor)) {
          	System.out.println("Trying to Import - PlaylistEntry");
          	try {
            	PlaylistEntry ple = (PlaylistEntry) t.getTransferData(playlistEntryDataFlavor);
            	System.out.println("Singer Name: " + ple.karaokeSingerName);
            	System.out.println("PlaylistEntryHash: " + ple.entryHash);
            	System.out.println("SingerDatabaseHash: " + ple.singerHash);
            	//replace the dropped playlist entry's song with the selected song
            	replacePlaylistSong(c, ple);
            	
            	return true;
            } catch (UnsupportedFlavorException ufe) {
  				ufe.printStackTrace(System.err);
  			} catch (IOException ioe) {
  				ioe.printStackTrace(System.err);
  			} catch (Exception e) {
  				e.printStackTrace(System.err);
  			}
        } else if (t.isDataFlavorSupported(songDataFlavor)) {
        	// A dropped Song object is only logged.
        	System.out.println("Trying import - Song object");
        	try {
				Song song = (Song) t.getTransferData(DataFlavor.stringFlavor);
				System.out.println(song.getArtistName());
				return true;
			} catch (UnsupportedFlavorException ufe) {
				ufe.printStackTrace(System.err);
			} catch (IOException ioe) {
				ioe.printStackTrace(System.err);
			} catch (Exception e) {
				e.printStackTrace(System.err);
			}
        } else if (t.isDataFlavorSupported(DataFlavor.stringFlavor)) { //A String was dropped here
			// Dropped text is logged and handed to importString.
			System.out.println("Trying import - String");
        	try {
	            String str = (String) t.getTransferData(DataFlavor.stringFlavor);
	            System.out.println(str);
	            importString(c, str);
	            return true;
        	} catch (UnsupportedFlavorException ufe) {
				ufe.printStackTrace(System.err);
			} catch (IOException ioe) {
				ioe.printStackTrace(System.err);
			} catch (Exception e) {
				e.printStackTrace(System.err);
			}
        } //end else if
          // Reached when the matching branch threw or none of the tested flavors was supported.
          System.out.println("Can't import, sorry");
          return false;
        } //end top if
          System.out.println("Can't import");
        return false;
      }

      protected void exportDone(JComponent c, Transferable data, int action) {
        cleanup(c, action == MOVE);
      }

      /**
       * Accepts the drop if any offered flavor is a string, file list, Song or PlaylistEntry
       * flavor.
       */
      public boolean canImport(JComponent c, DataFlavor[] flavors) {
    	  for (int i=0; i < flavors.length; i++) {
	    	  	if (DataFlavor.stringFlavor.equals(flavors[i]) || DataFlavor.javaFileListFlavor.equals(flavors[i])
	    	  			|| songDataFlavor.equals(flavors[i]) || playlistEntryDataFlavor.equals(flavors[i])
	    			) {
	    		  System.out.println("Can Import - flavor = " + flavors[i]);
	    		  return true; 
    	  		}
    	  }
    	  return false;
      }
    } //end StringTransferHandler
}
