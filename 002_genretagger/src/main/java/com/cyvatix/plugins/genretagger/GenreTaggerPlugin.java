/*
 * Builds a local genre lookup database, tags the host's song library from it, and fills gaps
 * through MusicBrainz. The lookup tables live in the host-provided plugin database. They are
 * filled either by downloading and unzipping a prebuilt database file or by parsing a freedb
 * tar.bz2 archive. Tagging asks the host for all karaoke and filler songs, resolves each one
 * through lookupGenre, and queues every miss in mb_queue, which a background worker then drains at
 * roughly one request per second. Each long task runs on its own thread and updates the Swing
 * window only through invokeLater; the tasks share the connection, the volatile busy flags and one
 * cancelRequested flag. init never opens the database, so ensureDbOpen must run before lookups or
 * tagging can find anything.
 */
package com.cyvatix.plugins.genretagger;

import com.cyvatix.plugin.FileFilterSpec;
import com.cyvatix.plugin.PluginContext;
import com.cyvatix.plugin.QUPPlugin;
import com.cyvatix.plugin.SkinnedDialog;
import com.cyvatix.plugin.SongInfo;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Graphics;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.io.BufferedReader;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;
import java.util.zip.GZIPInputStream;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

/**
 * Genre Tagger plugin for QUP.
 * Manages freedb imports, MusicBrainz lookups, and library tagging.
 * Lookup data lives in the plugin database provided by the host.
 */
public class GenreTaggerPlugin implements QUPPlugin {

    /**
     * Identity strings returned to the host; VERSION is also shown in the window title and sent in
     * the User-Agent of every HTTP request.
     */
    private static final String ID = "com.cyvatix.genretagger";
    private static final String NAME = "Genre Tagger";
    private static final String VERSION = "1.0.0";

    /**
     * FREEDB_URL is the bzip2-compressed tar archive used by startFreedBImport, and
     * QUICK_ARTIST_URL is a gzip of a ready-made database file that startQuickDownload writes over
     * plugin.db.
     */
    private static final String FREEDB_URL =
        "https://archive.org/download/freedb/freedb-complete-20191203.tar.bz2";
    private static final String QUICK_ARTIST_URL =
        "https://downloads.example/genredb/artist_genre.db.gz";

    /**
     * Null until ensureDbOpen runs; most database methods return early while it is null or closed.
     */
    private PluginContext ctx;
    private Logger log;
    private File dataDir;
    private Connection lookupDb;
    /**
     * init sets this first from a file-size check, and loadState overwrites it with the persisted
     * import_state value once the database is open.
     */
    private boolean freedbImported = false;
    /**
     * When true, parsing also fills track_genre and lookupGenre tries the artist/title pair before
     * the artist alone.
     */
    private boolean trackLevelEnabled = false;
    /**
     * Each busy flag keeps its task from starting twice. cancelRequested is shared by all three
     * tasks, so a stop request reaches whichever of them is running.
     */
    private volatile boolean importing = false;
    private volatile boolean tagging = false;
    private volatile boolean mbRunning = false;
    private volatile boolean cancelRequested = false;
    /**
     * An empty string means the step has not been done yet; the LEDs and their labels test for
     * emptiness.
     */
    private String importDate = "";
    private String tagDate = "";
    private String mbDate = "";
    /**
     * Counters shown by getStatsText. They are written by worker threads and read on the event
     * thread.
     */
    private int freedbArtists = 0;
    private int freedbTracks = 0;
    private int taggedCount = 0;
    private int mbQueueSize = 0;

    /**
     * The window components stay null until buildWindowContent runs, which is why uiLog and
     * refreshUI null-check them.
     */
    private SkinnedDialog window;
    private JLabel statusLabel;
    private JLabel statsLabel;
    private JProgressBar progressBar;
    private JTextArea logArea;
    private JButton downloadBtn;
    private JButton tagBtn;
    private JButton mbStartBtn;
    private JPanel importLed;
    private JLabel importLedLabel;
    private JPanel tagLed;
    private JLabel tagLedLabel;
    private JPanel mbLed;
    private JLabel mbLedLabel;

    // ── QUPPlugin interface ─────────────────────────────────────────────

    @Override public String getId() { return ID; }
    @Override public String getName() { return NAME; }
    @Override public String getVersion() { return VERSION; }
    @Override public String getAuthor() { return "QUP"; }
    @Override public String getDescription() {
        return "Tags your song library with genres from freedb and MusicBrainz.";
    }

    @Override
    public void init(PluginContext ctx) {
        this.ctx = ctx;
        this.log = ctx.getLogger();
        this.dataDir = ctx.getPluginDataDir();
        // Don't open DB here -- defer until the window is opened
        // This keeps startup fast
        freedbImported = new File(dataDir, "plugin.db").exists() && new File(dataDir, "plugin.db").length() > 4096;
        log.info("Genre Tagger initialized (lazy — DB opens on first use)");
    }

    /** Open DB on demand — called when the window opens. */
    private void ensureDbOpen() {
        // The method returns early only when a connection exists and reports itself open. If
        // isClosed throws, it falls through and reopens. initLookupDb runs first because loadState
        // and loadStats read tables it creates.
        if (lookupDb != null) {
            try { if (!lookupDb.isClosed()) return; } catch (Exception e) {}
        }
        initLookupDb();
        loadState();
        loadStats();
    }

    /**
     * The host's preferences panel only points at the real window; the button opens it the same
     * way the menu does.
     */
    @Override
    public JPanel getConfigPanel() {
        // Minimal preferences panel — the real UI is the SkinnedDialog
        JPanel p = new JPanel(new BorderLayout());
        JLabel info = new JLabel("<html><b>Genre Tagger</b><br>"
            + "Open the Genre Tagger window from the right-click menu<br>"
            + "or click the button below.</html>");
        info.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
        JButton openBtn = new JButton("Open Genre Tagger");
        openBtn.addActionListener(e -> showWindow());
        p.add(info, BorderLayout.NORTH);
        p.add(openBtn, BorderLayout.CENTER);
        return p;
    }

    @Override
    public void shutdown() {
        // The flag makes any running download, parse, tagging or MusicBrainz loop stop at its next
        // check. Closing the connection afterwards can make a worker that is mid-statement fail,
        // and that failure lands in its catch block.
        cancelRequested = true;
        try { if (lookupDb != null && !lookupDb.isClosed()) lookupDb.close(); } catch (Exception e) {}
    }

    // ── Database ────────────────────────────────────────────────────────

    /** Opens the plugin database and creates the lookup tables. */
    private void initLookupDb() {
        // Each CREATE uses IF NOT EXISTS, so this runs again safely after a quick download
        // replaces the file. The artist and track tables are keyed on lowercased names, while
        // mb_queue is keyed on the artist and title exactly as the host reported them.
        try {
            lookupDb = ctx.getPluginDatabase();
            if (lookupDb == null) return;
            try (Statement s = lookupDb.createStatement()) {
                s.execute("CREATE TABLE IF NOT EXISTS artist_genre (" +
                    "artist_norm TEXT PRIMARY KEY," +
                    "artist_display TEXT," +
                    "genre TEXT," +
                    "track_count INTEGER DEFAULT 0," +
                    "source TEXT DEFAULT 'freedb')");
                s.execute("CREATE TABLE IF NOT EXISTS track_genre (" +
                    "artist_norm TEXT," +
                    "title_norm TEXT," +
                    "artist_display TEXT," +
                    "title_display TEXT," +
                    "genre TEXT," +
                    "album TEXT," +
                    "source TEXT DEFAULT 'freedb'," +
                    "PRIMARY KEY(artist_norm, title_norm))");
                s.execute("CREATE TABLE IF NOT EXISTS mb_queue (" +
                    "artist TEXT, title TEXT, song_hash TEXT," +
                    "source TEXT DEFAULT 'mediadb'," +
                    "PRIMARY KEY(artist, title))");
                s.execute("CREATE TABLE IF NOT EXISTS import_state (" +
                    "key TEXT PRIMARY KEY, value TEXT)");
            }
        } catch (Exception e) {
            log.severe("initLookupDb error: " + e.getMessage());
        }
    }

    /**
     * Refreshes the three counters from table sizes. It leaves them unchanged when the connection
     * is missing, closed or fails.
     */
    private void loadStats() {
        try {
            if (lookupDb == null || lookupDb.isClosed()) return;
            try (Statement s = lookupDb.createStatement()) {
                ResultSet rs = s.executeQuery("SELECT COUNT(*) FROM artist_genre");
                if (rs.next()) freedbArtists = rs.getInt(1);
                rs = s.executeQuery("SELECT COUNT(*) FROM track_genre");
                if (rs.next()) freedbTracks = rs.getInt(1);
                rs = s.executeQuery("SELECT COUNT(*) FROM mb_queue");
                if (rs.next()) mbQueueSize = rs.getInt(1);
            }
        } catch (Exception e) { log.fine("loadStats: " + e.getMessage()); }
    }

    /**
     * Each key that has no row leaves its field at its current value. All errors are swallowed, so
     * a failed read keeps the defaults.
     */
    private void loadState() {
        try {
            if (lookupDb == null) return;
            try (Statement s = lookupDb.createStatement()) {
                ResultSet rs = s.executeQuery("SELECT value FROM import_state WHERE key='freedb_imported'");
                if (rs.next()) freedbImported = "true".equals(rs.getString(1));
                rs = s.executeQuery("SELECT value FROM import_state WHERE key='track_level'");
                if (rs.next()) trackLevelEnabled = "true".equals(rs.getString(1));
                rs = s.executeQuery("SELECT value FROM import_state WHERE key='import_date'");
                if (rs.next()) importDate = rs.getString(1);
                rs = s.executeQuery("SELECT value FROM import_state WHERE key='tag_date'");
                if (rs.next()) tagDate = rs.getString(1);
                rs = s.executeQuery("SELECT value FROM import_state WHERE key='mb_date'");
                if (rs.next()) mbDate = rs.getString(1);
            }
        } catch (Exception e) {}
    }

    /**
     * INSERT OR REPLACE turns the insert into an upsert on the key column, so saving the same key
     * again overwrites its earlier value.
     */
    private void saveState(String key, String value) {
        try {
            if (lookupDb == null) return;
            PreparedStatement ps = lookupDb.prepareStatement(
                "INSERT OR REPLACE INTO import_state(key, value) VALUES(?, ?)");
            ps.setString(1, key); ps.setString(2, value); ps.executeUpdate();
            ps.close();
        } catch (Exception e) {}
    }

    /** Look up genre for a song, by track first (if enabled) and then by artist. */
    public String lookupGenre(String artist, String title) {
        // Returns null when there is no database, no artist, no matching row, or a query error.
        if (lookupDb == null || artist == null) return null;
        // The key is trimmed and lowercased the same way the parser builds artist_norm and
        // title_norm, e.g. " ABBA " becomes "abba".
        String aNorm = artist.trim().toLowerCase();
        String tNorm = title != null ? title.trim().toLowerCase() : "";
        try {
            // The track-level match runs first only when it is enabled and the title is non-empty;
            // a track miss falls through to the artist-level genre.
            if (trackLevelEnabled && !tNorm.isEmpty()) {
                PreparedStatement ps = lookupDb.prepareStatement(
                    "SELECT genre FROM track_genre WHERE artist_norm=? AND title_norm=?");
                ps.setString(1, aNorm); ps.setString(2, tNorm);
                ResultSet rs = ps.executeQuery();
                if (rs.next()) { String g = rs.getString(1); ps.close(); return g; }
                ps.close();
            }
            PreparedStatement ps = lookupDb.prepareStatement(
                "SELECT genre FROM artist_genre WHERE artist_norm=?");
            ps.setString(1, aNorm);
            ResultSet rs = ps.executeQuery();
            if (rs.next()) { String g = rs.getString(1); ps.close(); return g; }
            ps.close();
        } catch (Exception e) { log.fine("lookupGenre error: " + e.getMessage()); }
        return null;
    }

    // ── Window ──────────────────────────────────────────────────────────

    public void showWindow() {
        // A visible window is only brought to the front. A hidden or disposed one is replaced by a
        // new dialog built from scratch.
        if (window != null && window.isVisible()) { window.toFront(); return; }

        window = new SkinnedDialog(null, "Genre Tagger", VERSION, ctx.getSkinColors());

        // Loading animation with wacky tagline
        JPanel content = window.getContentPanel();
        // The placeholder tagline fills the dialog while the database opens off the event thread.
        content.setLayout(new BorderLayout());

        String[] taglines = {
            "Tuning the jukebox...",
            "Triangulating Elvis's position...",
            "Asking Dolly for her genre...",
            "Sorting vinyls by vibe...",
            "Reticulating splines...",
            "Counting every CD ever burned...",
            "Consulting the oracle of freedb...",
            "Alphabetizing one million artists...",
            "We built this database on rock and roll...",
            "Loading... with the Starship...",
            "Asking MusicBrainz nicely...",
            "Warming up the karaoke machine...",
            "Polishing the disco ball...",
            "Cuing up a million tracks..."
        };

        JLabel tagline = new JLabel(taglines[0], SwingConstants.CENTER);
        tagline.setFont(new java.awt.Font("SansSerif", java.awt.Font.ITALIC, 14));
        tagline.setForeground(window.getTextDim());
        content.add(tagline, BorderLayout.CENTER);

        window.showCentered(520, 480);

        // Flash taglines while DB opens
        Timer tagTimer = new Timer(1800, null);
        // The one-element array gives the timer lambda a mutable index; the index wraps with
        // modulo after the last tagline.
        int[] idx = {0};
        // Every 1800 ms the label is first dimmed to the background colour, and a one-shot 150 ms
        // timer then swaps in the next text.
        tagTimer.addActionListener(e -> {
            idx[0] = (idx[0] + 1) % taglines.length;
            tagline.setForeground(window.getBgDark());
            // Brief dim before showing new tagline
            Timer flashTimer = new Timer(150, ev -> {
                tagline.setText(taglines[idx[0]]);
                tagline.setForeground(window.getTextDim());
            });
            flashTimer.setRepeats(false);
            flashTimer.start();
        });
        tagTimer.start();

        // Opening the database can be slow, so it runs on a worker thread. Only the rebuild of the
        // window content is posted back to the event thread, and it stops the tagline timer first.
        new Thread(() -> {
            ensureDbOpen();
            SwingUtilities.invokeLater(() -> {
                tagTimer.stop();
                content.removeAll();
                content.setLayout(new BoxLayout(content, BoxLayout.Y_AXIS));
                buildWindowContent();
                content.revalidate();
                content.repaint();
            });
        }, "GenreTagger-Load").start();
    }

    /**
     * Assigns every UI field that refreshUI, uiLog and the workers later touch, so it has to run
     * before any of those fields are used.
     */
    private void buildWindowContent() {
        JPanel content = window.getContentPanel();
        content.setLayout(new BoxLayout(content, BoxLayout.Y_AXIS));

        // LED status panel
        JPanel ledPanel = new JPanel(new GridBagLayout());
        // Two rows of LED dots and labels. The stats label spans the last two columns, and
        // gridwidth is reset to 1 after it.
        ledPanel.setOpaque(false);
        ledPanel.setMaximumSize(new Dimension(Integer.MAX_VALUE, 64));
        ledPanel.setAlignmentX(JPanel.LEFT_ALIGNMENT);
        GridBagConstraints g = new GridBagConstraints();
        g.insets = new Insets(1, 4, 1, 8);
        g.anchor = GridBagConstraints.WEST;

        int row = 0;
        g.gridx = 0; g.gridy = row; importLed = makeLedDot(freedbImported); ledPanel.add(importLed, g);
        g.gridx = 1; importLedLabel = window.makeLabel(freedbImported ? "IMPORTED  " + importDate : "Not imported", true);
        ledPanel.add(importLedLabel, g);
        g.gridx = 2; tagLed = makeLedDot(!tagDate.isEmpty()); ledPanel.add(tagLed, g);
        g.gridx = 3; tagLedLabel = window.makeLabel(tagDate.isEmpty() ? "Not tagged" : "TAGGED: " + tagDate, true);
        ledPanel.add(tagLedLabel, g);

        row++;
        g.gridx = 0; g.gridy = row; mbLed = makeLedDot(!mbDate.isEmpty()); ledPanel.add(mbLed, g);
        g.gridx = 1; mbLedLabel = window.makeLabel(mbDate.isEmpty() ? "Not run" : "BRAINZED: " + mbDate, true);
        ledPanel.add(mbLedLabel, g);
        g.gridx = 2; statsLabel = window.makeLabel(getStatsText(), true);
        g.gridwidth = 2; ledPanel.add(statsLabel, g);
        g.gridwidth = 1;
        content.add(ledPanel);

        content.add(Box.createVerticalStrut(6));
        content.add(window.makeSeparator());
        content.add(Box.createVerticalStrut(6));

        // Step 1: Download database
        JLabel step1 = window.makeLabel("Step 1: Download genre database", false);
        // Sections are stacked vertically. Each row is capped in height and left-aligned so
        // BoxLayout does not stretch or center it.
        step1.setAlignmentX(java.awt.Component.LEFT_ALIGNMENT);
        content.add(step1);
        content.add(Box.createVerticalStrut(4));

        // Pre-built — prominent
        JPanel quickRow = new JPanel(new FlowLayout(FlowLayout.LEFT, 8, 0));
        quickRow.setOpaque(false);
        quickRow.setMaximumSize(new Dimension(Integer.MAX_VALUE, 32));
        quickRow.setAlignmentX(java.awt.Component.LEFT_ALIGNMENT);
        JButton quickBtn = makeActionButton("Download from QUP (~45 MB)", window);
        // The quick download always passes false, so track-level data is never requested from this
        // button.
        quickBtn.addActionListener(e -> startQuickDownload(false));
        quickRow.add(quickBtn);
        content.add(quickRow);
        content.add(Box.createVerticalStrut(2));
        JLabel quickDesc = window.makeLabel("    Pre-built artist genre database from downloads.example", true);
        quickDesc.setAlignmentX(java.awt.Component.LEFT_ALIGNMENT);
        content.add(quickDesc);

        content.add(Box.createVerticalStrut(6));

        // Fallback — advanced
        JPanel dlRow = new JPanel(new FlowLayout(FlowLayout.LEFT, 8, 0));
        dlRow.setOpaque(false);
        dlRow.setMaximumSize(new Dimension(Integer.MAX_VALUE, 32));
        dlRow.setAlignmentX(java.awt.Component.LEFT_ALIGNMENT);
        downloadBtn = makeActionButton("Import freedb from archive.org (~850 MB)", window);
        downloadBtn.addActionListener(e -> startFreedBImport());
        // The button label reflects the state loaded when the window was built.
        if (freedbImported) downloadBtn.setText("Re-import freedb");
        dlRow.add(downloadBtn);
        content.add(dlRow);

        JPanel browseRow = new JPanel(new FlowLayout(FlowLayout.LEFT, 8, 0));
        browseRow.setOpaque(false);
        browseRow.setMaximumSize(new Dimension(Integer.MAX_VALUE, 32));
        browseRow.setAlignmentX(java.awt.Component.LEFT_ALIGNMENT);
        JButton browseBtn = makeActionButton("Browse for local freedb file...", window);
        // Returns null when the user cancels the picker, and then nothing starts.
        browseBtn.addActionListener(e -> {
            File picked = ctx.openFile(window, "Select freedb tar.bz2 file", null,
                new FileFilterSpec[]{ new FileFilterSpec("freedb archive (*.bz2)", new String[]{"*.bz2"}) });
            if (picked != null) startLocalImport(picked);
        });
        browseRow.add(browseBtn);

        // Same path that startFreedBImport caches its download under, so deleting it forces a
        // fresh download on the next import.
        File cachedFreedb = new File(dataDir, "freedb-complete.tar.bz2");
        JButton deleteBtn = makeActionButton("Delete freedb", window);
        deleteBtn.setEnabled(cachedFreedb.exists());
        deleteBtn.addActionListener(e -> {
            if (cachedFreedb.exists()) {
                // The size is read before deleting because length() reports 0 once the file is
                // gone.
                long mb = cachedFreedb.length() / (1024 * 1024);
                cachedFreedb.delete();
                deleteBtn.setEnabled(false);
                uiLog("Deleted cached freedb (" + mb + " MB reclaimed)");
            }
        });
        browseRow.add(deleteBtn);
        content.add(browseRow);

        content.add(Box.createVerticalStrut(8));
        content.add(window.makeSeparator());
        content.add(Box.createVerticalStrut(6));

        // Step 2: Tag library
        JLabel step2 = window.makeLabel("Step 2: Tag your library", false);
        step2.setAlignmentX(java.awt.Component.LEFT_ALIGNMENT);
        content.add(step2);
        content.add(Box.createVerticalStrut(4));

        JPanel tagRow = new JPanel(new FlowLayout(FlowLayout.LEFT, 8, 0));
        tagRow.setOpaque(false);
        tagRow.setMaximumSize(new Dimension(Integer.MAX_VALUE, 32));
        tagRow.setAlignmentX(java.awt.Component.LEFT_ALIGNMENT);
        tagBtn = makeActionButton("Tag Library Now", window);
        // Tagging is allowed only after an import; refreshUI also keeps the button off while
        // tagging runs.
        tagBtn.setEnabled(freedbImported);
        tagBtn.addActionListener(e -> startTagging());
        tagRow.add(tagBtn);
        content.add(tagRow);

        content.add(Box.createVerticalStrut(8));
        content.add(window.makeSeparator());
        content.add(Box.createVerticalStrut(6));

        // Step 3: MusicBrainz
        JLabel step3 = window.makeLabel("Step 3: MusicBrainz lookup (optional)", false);
        step3.setAlignmentX(java.awt.Component.LEFT_ALIGNMENT);
        content.add(step3);
        JLabel step3desc = window.makeLabel("Queries MusicBrainz for songs freedb missed. Rate: 1 per second.", true);
        step3desc.setAlignmentX(java.awt.Component.LEFT_ALIGNMENT);
        content.add(step3desc);
        content.add(Box.createVerticalStrut(4));

        JPanel mbRow = new JPanel(new FlowLayout(FlowLayout.LEFT, 8, 0));
        mbRow.setOpaque(false);
        mbRow.setMaximumSize(new Dimension(Integer.MAX_VALUE, 32));
        mbRow.setAlignmentX(java.awt.Component.LEFT_ALIGNMENT);
        mbStartBtn = makeActionButton("Start MusicBrainz (" + mbQueueSize + " queued)", window);
        mbStartBtn.setEnabled(mbQueueSize > 0);
        // One button both starts and stops. Stopping only sets the shared flag, so the worker
        // exits at its next loop check and refreshUI then restores the start label.
        mbStartBtn.addActionListener(e -> {
            if (mbRunning) {
                cancelRequested = true;
                mbStartBtn.setText("Stopping...");
            } else {
                startMusicBrainz();
            }
        });
        mbRow.add(mbStartBtn);
        content.add(mbRow);

        content.add(Box.createVerticalStrut(8));
        content.add(window.makeSeparator());
        content.add(Box.createVerticalStrut(4));

        // Progress bar
        progressBar = new JProgressBar(0, 100);
        progressBar.setStringPainted(true);
        progressBar.setBackground(window.getBgDark());
        progressBar.setForeground(window.getAccent());
        progressBar.setBorder(BorderFactory.createLineBorder(window.getBorderColor()));
        progressBar.setMaximumSize(new Dimension(Integer.MAX_VALUE, 20));
        progressBar.setAlignmentX(java.awt.Component.LEFT_ALIGNMENT);
        content.add(progressBar);
        content.add(Box.createVerticalStrut(4));

        // Log area
        logArea = new JTextArea(6, 40);
        logArea.setEditable(false);
        logArea.setBackground(window.getBgDark());
        logArea.setForeground(window.getTextDim());
        logArea.setFont(new java.awt.Font("Monospaced", java.awt.Font.PLAIN, 10));
        logArea.setLineWrap(true);
        JScrollPane logScroll = new JScrollPane(logArea);
        logScroll.setBorder(BorderFactory.createLineBorder(window.getBorderColor()));
        logScroll.setAlignmentX(java.awt.Component.LEFT_ALIGNMENT);
        content.add(logScroll);
    }

    // ── UI Helpers ──────────────────────────────────────────────────────

    private String getStatsText() {
        // Tagged is a running total for this session and is not reloaded from the database.
        return "Artists: " + freedbArtists + "  |  Tracks: " + freedbTracks +
               "  |  Tagged: " + taggedCount + "  |  MB queue: " + mbQueueSize;
    }

    /**
     * Can be called from any thread: the text-area update is posted to the event thread, and the
     * logger line is always written, even before the window exists.
     */
    private void uiLog(String msg) {
        if (logArea != null) {
            SwingUtilities.invokeLater(() -> {
                logArea.append(msg + "\n");
                logArea.setCaretPosition(logArea.getDocument().getLength());
            });
        }
        log.info(msg);
    }

    private void refreshUI() {
        // Reads fields written by worker threads and applies them on the event thread. The
        // progress bar is reset to 0 only when no task is running.
        SwingUtilities.invokeLater(() -> {
            if (statsLabel != null) statsLabel.setText(getStatsText());
            if (tagBtn != null) tagBtn.setEnabled(freedbImported && !tagging);
            if (mbStartBtn != null) {
                mbStartBtn.setEnabled(mbQueueSize > 0 || mbRunning);
                mbStartBtn.setText(mbRunning ? "Stop MusicBrainz" : "Start MusicBrainz (" + mbQueueSize + " queued)");
            }
            if (importLed != null) importLed.repaint();
            if (importLedLabel != null) importLedLabel.setText(freedbImported ? "IMPORTED  " + importDate : "Not imported");
            if (tagLed != null) tagLed.repaint();
            if (tagLedLabel != null) tagLedLabel.setText(tagDate.isEmpty() ? "Not tagged" : "TAGGED: " + tagDate);
            if (mbLed != null) mbLed.repaint();
            if (mbLedLabel != null) mbLedLabel.setText(mbDate.isEmpty() ? "Not run" : "BRAINZED: " + mbDate);
            if (progressBar != null && !importing && !tagging && !mbRunning) progressBar.setValue(0);
        });
    }

    /**
     * A 10×10 circle whose colour is chosen each time it paints. It compares itself by reference
     * against the three LED fields, so a repaint is enough to show new state. A dot not stored in
     * one of those fields paints red.
     */
    private JPanel makeLedDot(boolean on) {
        final boolean[] state = {on};
        JPanel dot = new JPanel() {
            @Override protected void paintComponent(Graphics g) {
                super.paintComponent(g);
                boolean lit = false;
                // Check which LED this is by reference
                if (this == importLed) lit = freedbImported;
                else if (this == tagLed) lit = !tagDate.isEmpty();
                else if (this == mbLed) lit = !mbDate.isEmpty();
                // Green when lit, red otherwise.
                g.setColor(lit ? new Color(46, 204, 113) : new Color(180, 60, 60));
                g.fillOval(0, 0, 10, 10);
            }
        };
        dot.setOpaque(false);
        dot.setPreferredSize(new Dimension(10, 10));
        return dot;
    }

    /**
     * Local date as year-month-day text, stored directly in import_state.
     */
    private static String todayStr() {
        return new java.text.SimpleDateFormat("yyyy-MM-dd").format(new java.util.Date());
    }

    // ── Quick Download ──────────────────────────────────────────────────

    private void startQuickDownload(boolean trackLevel) {
        // Runs in order: download the gzip to a temp file, close the connection, decompress over
        // plugin.db, ask the host for the connection again, reload state and counts, then mark the
        // import done.
        if (importing) return;
        importing = true;
        cancelRequested = false;
        uiLog("Downloading genre database from downloads.example...");

        new Thread(() -> {
            try {
                File tmp = new File(dataDir, "artist_genre.db.gz");
                File dest = new File(dataDir, "plugin.db");

                uiLog("Downloading artist genre database...");
                downloadFile(QUICK_ARTIST_URL, tmp);
                uiLog("Download complete: " + (tmp.length() / (1024 * 1024)) + " MB");

                // Close DB before overwriting the file
                if (lookupDb != null && !lookupDb.isClosed()) lookupDb.close();
                // A failed download throws before this point, so the existing database is left
                // open and untouched.
                lookupDb = null;

                uiLog("Decompressing...");
                try (GZIPInputStream gis = new GZIPInputStream(new FileInputStream(tmp));
                     FileOutputStream fos = new FileOutputStream(dest)) {
                    // Copies the decompressed stream in 64 KB chunks; FileOutputStream truncates
                    // any previous plugin.db.
                    byte[] buf = new byte[65536]; int n;
                    while ((n = gis.read(buf)) != -1) fos.write(buf, 0, n);
                }
                tmp.delete();

                // Reopen and refresh stats
                initLookupDb();
                // The state and counts now come from the downloaded file's own tables.
                loadState(); loadStats();

                // These assignments come after loadState, so they override whatever the downloaded
                // file stored for these keys.
                trackLevelEnabled = false;
                freedbImported = true;
                importDate = todayStr();
                // Persisted so that loadState restores the imported status and date the next time
                // the database opens.
                saveState("import_date", importDate);
                saveState("freedb_imported", "true");
                saveState("track_level", String.valueOf(trackLevel));
                uiLog("Ready! Artists: " + freedbArtists + "  Tracks: " + freedbTracks);

            } catch (Exception e) {
                uiLog("Download failed: " + e.getMessage());
                uiLog("You can try the Advanced option to import from freedb directly.");
                log.severe("Quick download failed: " + e.getMessage());
            } finally {
                importing = false;
                refreshUI();
            }
        }, "GenreTagger-QuickDL").start();
    }

    // ── freedb Import ───────────────────────────────────────────────────

    private void startFreedBImport() {
        // The button is disabled at once on the event thread and re-enabled in the finally block
        // whether the task succeeds or fails.
        if (importing) return;
        importing = true;
        cancelRequested = false;
        downloadBtn.setEnabled(false);
        uiLog("Starting freedb download...");

        new Thread(() -> {
            try {
                File tmp = new File(dataDir, "freedb-complete.tar.bz2");

                // An existing file of at least 1000 bytes is reused without downloading again.
                if (tmp.exists() && tmp.length() >= 1000) {
                    uiLog("Using cached download: " + (tmp.length() / (1024 * 1024)) + " MB");
                } else {
                    uiLog("Downloading from archive.org (~850 MB)...");
                    // Downloading to a .part file and renaming afterwards means a cancelled or
                    // failed transfer never looks like a complete cached archive. The old target
                    // is deleted first because renameTo can fail when the destination exists.
                    File part = new File(dataDir, "freedb-complete.tar.bz2.part");
                    downloadFile(FREEDB_URL, part);
                    tmp.delete();
                    if (!part.renameTo(tmp)) throw new IOException("Could not save download: " + tmp);
                    uiLog("Download complete: " + (tmp.length() / (1024 * 1024)) + " MB");
                }

                uiLog("Parsing freedb archive (this may take several minutes)...");
                parseFreedBArchive(tmp);

                freedbImported = true;
                importDate = todayStr();
                saveState("import_date", importDate);
                saveState("freedb_imported", "true");
                uiLog("Import complete! Artists: " + freedbArtists + "  Tracks: " + freedbTracks);

            } catch (Exception e) {
                uiLog("ERROR: " + e.getMessage());
                log.severe("freedb import failed: " + e.getMessage());
            } finally {
                importing = false;
                // Button changes are posted to the event thread because this finally block runs on
                // the worker.
                SwingUtilities.invokeLater(() -> { downloadBtn.setEnabled(true); downloadBtn.setText("Re-import freedb"); });
                refreshUI();
            }
        }, "FreedB-Import").start();
    }

    /**
     * Parses the chosen file in place without copying it into the data directory. It does not
     * disable the download button.
     */
    private void startLocalImport(File file) {
        if (importing) return;
        if (!file.exists()) { uiLog("File not found: " + file); return; }
        importing = true;
        cancelRequested = false;
        uiLog("Importing local file: " + file.getName() + " (" + (file.length() / (1024 * 1024)) + " MB)");

        new Thread(() -> {
            try {
                uiLog("Parsing freedb archive (this may take several minutes)...");
                parseFreedBArchive(file);
                freedbImported = true;
                importDate = todayStr();
                saveState("import_date", importDate);
                saveState("freedb_imported", "true");
                uiLog("Import complete! Artists: " + freedbArtists + "  Tracks: " + freedbTracks);
            } catch (Exception e) {
                uiLog("ERROR: " + e.getMessage());
                log.severe("Local freedb import failed: " + e.getMessage());
            } finally {
                importing = false;
                refreshUI();
            }
        }, "FreedB-LocalImport").start();
    }

    /**
     * Streams the response to dest in 64 KB chunks. A cancel request throws between chunks and
     * leaves a partial file behind.
     */
    private void downloadFile(String url, File dest) throws IOException {
        java.net.HttpURLConnection conn = (java.net.HttpURLConnection) new java.net.URL(url).openConnection();
        conn.setRequestProperty("User-Agent", "QUP-GenreTagger/" + VERSION);
        // Returns -1 when the server sends no length; the percentage then stays 0 while the MB
        // count still grows.
        long total = conn.getContentLengthLong();
        long downloaded = 0;
        long lastLog = 0;

        try (InputStream in = conn.getInputStream();
             FileOutputStream out = new FileOutputStream(dest)) {
            byte[] buf = new byte[65536]; int n;
            while ((n = in.read(buf)) != -1) {
                if (cancelRequested) throw new IOException("Cancelled by user");
                out.write(buf, 0, n);
                downloaded += n;
                long now = System.currentTimeMillis();
                // Progress is reported at most once every 2 seconds. For example, 425 MB of 850 MB
                // gives 425×100/850 = 50; the multiply is done in long to avoid overflow.
                if (now - lastLog > 2000) {
                    lastLog = now;
                    long mb = downloaded / (1024 * 1024);
                    int pct = total > 0 ? (int)(downloaded * 100 / total) : 0;
                    SwingUtilities.invokeLater(() -> progressBar.setValue(pct));
                    uiLog("Downloaded " + mb + " MB" + (total > 0 ? " / " + (total / (1024 * 1024)) + " MB" : ""));
                }
            }
        }
        SwingUtilities.invokeLater(() -> progressBar.setValue(100));
    }

    /**
     * Streams the archive through bzip2 and tar readers and reads each small entry as one freedb
     * disc record. For every disc it upserts the artist's genre and, when enabled, inserts the
     * disc's track titles; it then recounts both tables.
     */
    private void parseFreedBArchive(File tarFile) throws Exception {
        // Commons Compress is loaded reflectively so it stays an optional dependency
        Class<?> bzip2 = Class.forName("org.apache.commons.compress.compressors.bzip2.BZip2CompressorInputStream");
        // Class.forName throws if the library is absent, before any file is opened.
        Class<?> tar = Class.forName("org.apache.commons.compress.archivers.tar.TarArchiveInputStream");
        Class<?> entry = Class.forName("org.apache.commons.compress.archivers.tar.TarArchiveEntry");

        FileInputStream fis = new FileInputStream(tarFile);
        Object bzipStream = null, tarStream = null;
        PreparedStatement psUpdA = null, psUpdT = null;
        // Counts discs that produced an artist row; entries skipped earlier are not counted.
        int cdCount = 0;
        try {
        // In Commons Compress the boolean argument asks the bzip2 stream to keep decompressing
        // across concatenated streams.
        bzipStream = bzip2.getConstructor(InputStream.class, boolean.class).newInstance(fis, true);
        tarStream = tar.getConstructor(InputStream.class).newInstance(bzipStream);
        Method getNextEntry = tar.getMethod("getNextTarEntry");
        Method isFileMethod = entry.getMethod("isFile");
        Method getSize = entry.getMethod("getSize");

        long lastLog = 0;
        // One transaction per 10000 discs keeps the inserts fast without holding the whole import
        // in a single transaction.
        int batchSize = 10000;

        lookupDb.setAutoCommit(false);
        // Each disc adds 1 to the artist's existing track_count, which the subquery reads, or to 0
        // for a new artist. The genre and display name are overwritten by the latest disc, so an
        // artist seen on three discs ends with count 3 and the third disc's genre.
        psUpdA = lookupDb.prepareStatement(
            "INSERT OR REPLACE INTO artist_genre(artist_norm, artist_display, genre, track_count, source) " +
            "VALUES(?, ?, ?, COALESCE((SELECT track_count FROM artist_genre WHERE artist_norm=?), 0) + ?, 'freedb')");
        if (trackLevelEnabled) {
            // INSERT OR IGNORE keeps the first genre seen for an artist/title pair; later discs
            // never replace it.
            psUpdT = lookupDb.prepareStatement(
                "INSERT OR IGNORE INTO track_genre(artist_norm, title_norm, artist_display, title_display, genre, album, source) " +
                "VALUES(?, ?, ?, ?, ?, ?, 'freedb')");
        }

        Object fileEntry;
        // The cancel check runs once per tar entry; a cancel throws out through the finally block.
        while ((fileEntry = getNextEntry.invoke(tarStream)) != null) {
            if (cancelRequested) throw new IOException("Cancelled by user");
            boolean isFile = (Boolean) isFileMethod.invoke(fileEntry);
            if (!isFile) continue;

            long size = (Long) getSize.invoke(fileEntry);
            // Directories and entries of zero bytes or more than 100000 bytes are skipped, which
            // also keeps the cast to int and the buffer size bounded.
            if (size <= 0 || size > 100000) continue;

            // The tar stream limits reads to the current entry. A short read ends the loop, and
            // only the bytes actually read are decoded.
            byte[] data = new byte[(int) size];
            int offset = 0;
            while (offset < data.length) {
                int read = ((InputStream) tarStream).read(data, offset, data.length - offset);
                if (read <= 0) break;
                offset += read;
            }

            String content = new String(data, 0, offset, "UTF-8");
            String dtitle = extractField(content, "DTITLE=");
            String dgenre = extractField(content, "DGENRE=");

            // A disc without a title is skipped; a missing or blank genre is stored as "Unknown".
            if (dtitle == null || dtitle.isEmpty()) continue;
            if (dgenre == null || dgenre.trim().isEmpty()) dgenre = "Unknown";

            dgenre = dgenre.trim();
            String album = "";
            String artist = dtitle;
            // The title is split at the first " / " into artist and album, e.g. "Artist / Album".
            // Without the separator, or when it sits at index 0, the whole trimmed title is the
            // artist and the album is empty.
            int sepIdx = dtitle.indexOf(" / ");
            if (sepIdx > 0) {
                artist = dtitle.substring(0, sepIdx).trim();
                album = dtitle.substring(sepIdx + 3).trim();
            } else {
                artist = dtitle.trim();
            }
            if (artist.isEmpty()) continue;

            // The artist is already trimmed, so lowercasing alone matches the key that lookupGenre
            // builds.
            String aNorm = artist.toLowerCase();
            psUpdA.setString(1, aNorm); psUpdA.setString(2, artist); psUpdA.setString(3, dgenre);
            psUpdA.setString(4, aNorm); psUpdA.setInt(5, 1); psUpdA.executeUpdate();

            if (psUpdT != null) {
                List<String> tracks = extractTracks(content);
                for (String track : tracks) {
                    if (track.isEmpty()) continue;
                    // Each track uses the disc's artist, genre and album; the title is lowercased
                    // for the key and kept as-is for display.
                    psUpdT.setString(1, aNorm); psUpdT.setString(2, track.toLowerCase());
                    psUpdT.setString(3, artist); psUpdT.setString(4, track);
                    psUpdT.setString(5, dgenre); psUpdT.setString(6, album);
                    psUpdT.executeUpdate();
                }
            }

            // Commits and progress checks happen only at batch boundaries, so the 3-second log
            // throttle is tested once per 10000 discs.
            cdCount++;
            if (cdCount % batchSize == 0) {
                lookupDb.commit();
                long now = System.currentTimeMillis();
                if (now - lastLog > 3000) {
                    lastLog = now;
                    uiLog("Parsed " + cdCount + " CDs...");
                }
            }
        }

        // Commits the final partial batch.
        lookupDb.commit();
        } finally {
            // Under JDBC, turning auto-commit back on commits any open transaction, so on a cancel
            // or error the rows parsed since the last commit are also kept.
            try { lookupDb.setAutoCommit(true); } catch (Exception e) {}
            closeQuietly(psUpdA);
            closeQuietly(psUpdT);
            closeQuietly((Closeable) tarStream);
            closeQuietly((Closeable) bzipStream);
            closeQuietly(fis);
        }

        // Counts are re-read from the tables rather than tallied, so they include rows from
        // earlier imports and from MusicBrainz.
        try (Statement s = lookupDb.createStatement()) {
            ResultSet rs = s.executeQuery("SELECT COUNT(*) FROM artist_genre");
            if (rs.next()) freedbArtists = rs.getInt(1);
            rs = s.executeQuery("SELECT COUNT(*) FROM track_genre");
            if (rs.next()) freedbTracks = rs.getInt(1);
        }

        uiLog("Parsed " + cdCount + " CDs total.");
    }

    /**
     * Null arguments and close failures are ignored so that the remaining resources in the finally
     * block still get closed.
     */
    private static void closeQuietly(AutoCloseable c) {
        if (c == null) return;
        try { c.close(); } catch (Exception e) {}
    }

    /**
     * Joins the values of every line that starts with the prefix, so a field split over several
     * lines becomes one string: "DTITLE=Artist / Al" followed by "DTITLE=bum" gives "Artist /
     * Album". Returns an empty string when no line matches.
     */
    private static String extractField(String content, String prefix) {
        StringBuilder sb = new StringBuilder();
        for (String line : content.split("\n")) {
            // Trimming removes leading spaces and any trailing carriage return left by splitting
            // on "\n".
            line = line.trim();
            if (line.startsWith(prefix)) sb.append(line.substring(prefix.length()));
        }
        return sb.toString().trim();
    }

    /**
     * Unlike extractField, matching lines are not joined: each TTITLE line with a non-empty value
     * after its first '=' becomes one entry.
     */
    private static List<String> extractTracks(String content) {
        List<String> tracks = new ArrayList<>();
        for (String line : content.split("\n")) {
            line = line.trim();
            if (line.startsWith("TTITLE") && line.contains("=")) {
                String title = line.substring(line.indexOf('=') + 1).trim();
                if (!title.isEmpty()) tracks.add(title);
            }
        }
        return tracks;
    }

    // ── Tagging ─────────────────────────────────────────────────────────

    private void startTagging() {
        // Tags karaoke songs in batches through the host, then filler songs one at a time. Every
        // song that lookupGenre cannot resolve is queued for MusicBrainz with a source tag, and
        // the tag date is recorded at the end.
        if (tagging) return;
        tagging = true;
        cancelRequested = false;
        tagBtn.setEnabled(false);
        uiLog("Tagging library...");

        new Thread(() -> {
            try {
                // Query all songs through the host API
                List<SongInfo> songs = ctx.queryAllSongs(false); // karaoke songs
                // The false argument selects the karaoke list; the filler list below passes true.
                uiLog("Scanning " + songs.size() + " karaoke songs...");

                // Keyed by song hash. A duplicate hash keeps the last genre but holds its first
                // insertion position.
                Map<String, String> updates = new LinkedHashMap<>(); // hash → genre
                int matched = 0, unmatched = 0;

                for (int i = 0; i < songs.size(); i++) {
                    // After a cancel the loop stops, the pending batch is still written, and the
                    // filler loop exits at once because the flag is still set. The tag date is
                    // recorded all the same.
                    if (cancelRequested) break;
                    SongInfo song = songs.get(i);
                    String genre = lookupGenre(song.getArtist(), song.getTitle());
                    if (genre != null && !genre.isEmpty()) {
                        updates.put(song.getHash(), genre);
                        matched++;
                    } else {
                        unmatched++;
                        queueForMusicBrainz(song.getArtist(), song.getTitle(), song.getHash(), "mediadb");
                    }
                    if (i % 500 == 0 && i > 0) {
                        // Batch update
                        int updated = ctx.updateSongGenres(updates);
                        // A flush happens at i = 500, 1000 and so on, so the first batch covers
                        // indices 0 through 500. The percentage uses long arithmetic, e.g. i =
                        // 1500 of 6000 gives 25.
                        taggedCount += updated;
                        updates.clear();
                        uiLog("Progress: " + i + "/" + songs.size() + " (matched=" + matched + " unmatched=" + unmatched + ")");
                        int pct = (int)(i * 100L / songs.size());
                        SwingUtilities.invokeLater(() -> progressBar.setValue(pct));
                    }
                }
                // Final batch
                if (!updates.isEmpty()) {
                    // Writes whatever followed the last multiple of 500, or everything when there
                    // are 500 songs or fewer.
                    taggedCount += ctx.updateSongGenres(updates);
                }

                // Filler songs
                List<SongInfo> fillers = ctx.queryAllSongs(true);
                // Filler songs are updated one by one by full path, and their misses are queued
                // without a hash.
                uiLog("Scanning " + fillers.size() + " filler songs...");
                int fillerMatched = 0;
                for (SongInfo song : fillers) {
                    if (cancelRequested) break;
                    String genre = lookupGenre(song.getArtist(), song.getTitle());
                    if (genre != null && !genre.isEmpty()) {
                        ctx.updateFillerGenre(song.getFullPath(), genre);
                        fillerMatched++;
                    } else {
                        queueForMusicBrainz(song.getArtist(), song.getTitle(), null, "filler");
                    }
                }

                // Update queue size
                try (Statement s = lookupDb.createStatement()) {
                    // The queue size is recounted from the table, because INSERT OR IGNORE leaves
                    // already-queued pairs out of any local tally.
                    ResultSet rs = s.executeQuery("SELECT COUNT(*) FROM mb_queue");
                    if (rs.next()) mbQueueSize = rs.getInt(1);
                }

                SwingUtilities.invokeLater(() -> progressBar.setValue(100));
                uiLog("Tagging complete! Karaoke: " + matched + " tagged, " + unmatched + " unmatched. " +
                    "Filler: " + fillerMatched + " tagged. MusicBrainz queue: " + mbQueueSize);

                tagDate = todayStr();
                saveState("tag_date", tagDate);
                // Lets the host reload its library so the new genres show up.
                ctx.refreshMediaLibrary();

            } catch (Exception e) {
                uiLog("ERROR: " + e.getMessage());
                log.severe("Tagging failed: " + e.getMessage());
            } finally {
                tagging = false;
                refreshUI();
            }
        }, "GenreTagger-Tag").start();
    }

    /**
     * Songs with a missing or empty artist or title are never queued. The pair is stored exactly
     * as given, so the same song spelled with different case becomes two rows, while an exact
     * repeat is ignored.
     */
    private void queueForMusicBrainz(String artist, String title, String songHash, String source) {
        if (artist == null || artist.isEmpty() || title == null || title.isEmpty()) return;
        try {
            PreparedStatement ps = lookupDb.prepareStatement(
                "INSERT OR IGNORE INTO mb_queue(artist, title, song_hash, source) VALUES(?,?,?,?)");
            ps.setString(1, artist); ps.setString(2, title);
            // A missing hash is stored as an empty string; the worker then skips the per-song
            // update.
            ps.setString(3, songHash != null ? songHash : "");
            ps.setString(4, source);
            ps.executeUpdate(); ps.close();
        } catch (Exception e) {
            // Queueing is best effort; failures are ignored
        }
    }

    // ── MusicBrainz ─────────────────────────────────────────────────────

    private void startMusicBrainz() {
        // Takes one queued row per pass, queries MusicBrainz, and stores any hit as an
        // artist-level genre. It updates the song by hash for rows from the karaoke library,
        // deletes the row, and sleeps. The cancel flag is checked only at the top of the loop, so
        // one more lookup and sleep can follow a stop request.
        if (mbRunning) return;
        mbRunning = true;
        cancelRequested = false;
        mbStartBtn.setText("Stop MusicBrainz");
        uiLog("Starting MusicBrainz lookups (1 per second)...");

        new Thread(() -> {
            int found = 0, missed = 0, errors = 0;
            try {
                while (!cancelRequested) {
                    String artist = null, title = null, songHash = null, source = null;
                    try (Statement s = lookupDb.createStatement()) {
                        // LIMIT 1 without ORDER BY takes whichever row the database returns first.
                        // An empty queue ends the worker through the finally block.
                        ResultSet rs = s.executeQuery("SELECT artist, title, song_hash, source FROM mb_queue LIMIT 1");
                        if (!rs.next()) { uiLog("MusicBrainz queue empty!"); return; }
                        artist = rs.getString(1); title = rs.getString(2);
                        songHash = rs.getString(3); source = rs.getString(4);
                    }

                    String genre = queryMusicBrainz(artist, title);
                    if (genre != null && !genre.isEmpty()) {
                        String aNorm = artist.toLowerCase();
                        String tNorm = title.toLowerCase();
                        // A hit replaces any existing artist row, including freedb data, with
                        // track_count 1 and source musicbrainz. The key is the lowercased artist
                        // as queued.
                        PreparedStatement psA = lookupDb.prepareStatement(
                            "INSERT OR REPLACE INTO artist_genre(artist_norm, artist_display, genre, track_count, source) " +
                            "VALUES(?, ?, ?, 1, 'musicbrainz')");
                        psA.setString(1, aNorm); psA.setString(2, artist); psA.setString(3, genre);
                        psA.executeUpdate(); psA.close();

                        if ("mediadb".equals(source) && songHash != null && !songHash.isEmpty()) {
                            ctx.updateSongGenre(songHash, genre);
                            taggedCount++;
                        } else if ("filler".equals(source)) {
                            // Filler entries carry no hash, so there is no song to update here
                        }
                        found++;
                    } else {
                        missed++;
                    }

                    // The row is deleted on a hit and on a miss alike, so a miss is not retried.
                    // mbQueueSize is decremented locally instead of being recounted.
                    PreparedStatement psDel = lookupDb.prepareStatement("DELETE FROM mb_queue WHERE artist=? AND title=?");
                    psDel.setString(1, artist); psDel.setString(2, title);
                    psDel.executeUpdate(); psDel.close();
                    mbQueueSize--;

                    // Log and UI refresh after every 10 processed songs, counting hits and misses
                    // together.
                    if ((found + missed) % 10 == 0) {
                        uiLog("MusicBrainz: " + found + " found, " + missed + " missed, " + mbQueueSize + " remaining");
                        refreshUI();
                    }

                    Thread.sleep(1100); // Rate limit
                }
            } catch (Exception e) {
                // Any exception, including a database error or an interrupted sleep, ends the
                // whole worker, so errors is at most 1.
                uiLog("MusicBrainz error: " + e.getMessage()); errors++;
            } finally {
                mbRunning = false;
                uiLog("MusicBrainz stopped. Found: " + found + "  Missed: " + missed + "  Errors: " + errors);
                // The run date is saved and the library refreshed only when at least one genre was
                // found.
                if (found > 0) { mbDate = todayStr(); saveState("mb_date", mbDate); ctx.refreshMediaLibrary(); }
                refreshUI();
            }
        }, "GenreTagger-MB").start();
    }

    /**
     * Sends a search of the form "artist:X AND recording:Y" with the whole query URL-encoded, asks
     * for JSON and one result, and allows 10 seconds each for connect and read. Any non-200 status
     * or exception returns null.
     */
    private String queryMusicBrainz(String artist, String title) {
        try {
            String query = "artist:" + artist + " AND recording:" + title;
            String url = "https://musicbrainz.org/ws/2/recording?query=" + urlEncode(query) + "&fmt=json&limit=1";

            java.net.HttpURLConnection conn = (java.net.HttpURLConnection) new java.net.URL(url).openConnection();
            conn.setRequestProperty("User-Agent", "QUP-GenreTagger/" + VERSION + " (https://downloads.example)");
            conn.setConnectTimeout(10000); conn.setReadTimeout(10000);

            if (conn.getResponseCode() != 200) return null;
            BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream()));
            StringBuilder sb = new StringBuilder(); String line;
            while ((line = reader.readLine()) != null) sb.append(line);
            reader.close();

            // Minimal scan for the first tag name instead of a full JSON parse
            String json = sb.toString();
            // Takes the first "name" value after the first "tags" key. For example,
            // "tags":[{"count":1,"name":"rock"}] yields "Rock" once the first letter is
            // uppercased.
            int tagsIdx = json.indexOf("\"tags\"");
            if (tagsIdx < 0) return null;
            int nameIdx = json.indexOf("\"name\"", tagsIdx);
            if (nameIdx < 0) return null;
            int colon = json.indexOf(':', nameIdx);
            if (colon < 0) return null;
            int q1 = json.indexOf('"', colon + 1);
            int q2 = json.indexOf('"', q1 + 1);
            // Null is returned when either quote is missing; an empty name between the quotes
            // comes back as an empty string, which callers treat as a miss.
            if (q1 < 0 || q2 < 0) return null;

            String tag = json.substring(q1 + 1, q2).trim();
            if (!tag.isEmpty()) tag = tag.substring(0, 1).toUpperCase() + tag.substring(1);
            return tag;
        } catch (Exception e) {
            log.fine("MusicBrainz query failed for " + artist + " - " + title + ": " + e.getMessage());
            return null;
        }
    }

    /**
     * Returns the input unchanged if encoding throws.
     */
    private static String urlEncode(String s) {
        try { return java.net.URLEncoder.encode(s, "UTF-8"); } catch (Exception e) { return s; }
    }

    // ── Button Helper ───────────────────────────────────────────────────

    private static JButton makeActionButton(String text, SkinnedDialog dlg) {
        // Static so that it can style buttons for any dialog: bold text in the skin's accent
        // colour on the dark background, with a thin border and padding.
        JButton b = new JButton(text);
        b.setFont(new java.awt.Font("SansSerif", java.awt.Font.BOLD, 11));
        b.setForeground(dlg.getAccent());
        b.setBackground(dlg.getBgDark());
        b.setBorder(BorderFactory.createCompoundBorder(
            BorderFactory.createLineBorder(dlg.getBorderColor()),
            BorderFactory.createEmptyBorder(4, 14, 4, 14)));
        b.setFocusPainted(false);
        b.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        return b;
    }
}
