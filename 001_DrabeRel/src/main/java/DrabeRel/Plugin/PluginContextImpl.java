/*
 * Gives each plugin its own gateway into the host application. Through it a plugin can import,
 * look up and remove songs, register catalogs and tabs, queue songs and control the filler
 * playlist. It can also edit genres, style its tables, open file dialogs and use a private SQLite
 * database. Most operations reach the running app through static fields of Main, check them for
 * null first, and report failure as false, null, 0 or an empty list rather than throwing. Work
 * that touches Swing is posted with SwingUtilities.invokeLater so it runs on the event dispatch
 * thread. The only per-instance state is the plugin id, its logger, its data directory and the
 * lazily opened plugin database connection.
 */
package DrabeRel.Plugin;

import DrabeRel.BuildInfo;
import DrabeRel.Database.DatabaseManager;
import DrabeRel.Filelist.FilelistPane;
import DrabeRel.Filler.FillerEntry;
import DrabeRel.Main;
import DrabeRel.Singer.Song;
import DrabeRel.Skin.SkinTheme;
import DrabeRel.Utils.FilelistPaneTableColorCellRenderer;
import DrabeRel.Utils.Hash;
import DrabeRel.Utils.Msg;
import DrabeRel.Utils.NativeFileChooser;
import DrabeRel.Utils.TableRowStyle;

import com.cyvatix.plugin.CatalogEntry;
import com.cyvatix.plugin.FileFilterSpec;
import com.cyvatix.plugin.PluginContext;
import com.cyvatix.plugin.SongImport;
import com.cyvatix.plugin.SongInfo;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

/**
 * PluginContextImpl — provides the API surface for plugins.
 * Each plugin gets its own context instance with its own logger and data directory.
 */
public class PluginContextImpl implements PluginContext {

    /**
     * Stamped onto imported songs and catalog entries, and used in the logger name, the data
     * directory path and notification prefixes.
     */
    private final String pluginId;
    /**
     * Named "QUP.Plugin." plus the plugin id, so each plugin's messages can be filtered
     * separately; the same instance is handed out by getLogger.
     */
    private final Logger logger;
    /**
     * Resolved once in the constructor; the plugin database file plugin.db is created inside it.
     */
    private final File dataDir;

    public PluginContextImpl(String pluginId) {
        this.pluginId = pluginId;
        this.logger = Logger.getLogger("QUP.Plugin." + pluginId);

        // Create plugin-specific data directory under the application directory
        this.dataDir = Main.appFile("plugins/data/" + pluginId);
        // mkdirs also creates any missing parent folders, so a fresh install gets
        // plugins/data/<id> in one call.
        if (!dataDir.exists()) {
            dataDir.mkdirs();
        }
    }

    /**
     * Validates the file, then builds a Song from the import metadata and hashes its path. Next it
     * tries to read the duration, inserts the Song through the main database and, on success,
     * refreshes the file list. Each failure path logs and returns false to the plugin.
     */
    @Override
    public boolean importSong(SongImport song) {
        // Adds a song to the local database so it appears in the Song Library GUI
        try {
            if (song.getFile() == null || !song.getFile().exists()) {
                logger.warning("importSong: file does not exist - " + song.getFile());
                return false;
            }

            // The plugin id is written back onto the caller's SongImport before the library
            // checks, so it is set even when the import later fails.
            song.setPluginId(pluginId);

            FilelistPane fp = Main.fp;
            if (fp == null) {
                logger.warning("importSong: FilelistPane not initialized");
                return false;
            }

            File f = song.getFile();

            // Build a Song database entry and insert it via addSongEntry
            DatabaseManager dbm = fp.dbm;
            // Both the manager and its main song database must exist; the filler database is not
            // needed for an import.
            if (dbm == null || dbm.mdb == null) {
                logger.warning("importSong: DatabaseManager not ready");
                return false;
            }

            // Null title, artist or CD id become empty strings, so the Song never receives null
            // for those fields.
            Song dbSong = new Song();
            dbSong.setSongTitle(song.getTitle() != null ? song.getTitle() : "");
            dbSong.setArtistName(song.getArtist() != null ? song.getArtist() : "");
            dbSong.setSongFilename(f.getName());
            dbSong.setSongPath(f.getParent());
            dbSong.setCDID(song.getCdId() != null ? song.getCdId() : "");
            // HASH is SHA-1 of (parentPath + filename)
            try {
                // Parent path and filename are joined with no separator, e.g. parent "/music" and
                // "a.mp3" hash the string "/musica.mp3"; reimportSong uses the same rule, so a
                // file at a given path gets the same hash from both.
                String hashInput = f.getParent() + f.getName();
                dbSong.setSongHash(Hash.SHA1(hashInput));
            } catch (Exception he) {
                // If hashing throws, the fallback mixes in the current time, so that hash is
                // unique per call and cannot be rebuilt from the path.
                dbSong.setSongHash(Hash.SHA1(f.getAbsolutePath() + System.currentTimeMillis()));
            }

            // Scan duration from file
            try {
                int duration = fp.getSongLength(dbSong);
                // A zero or negative length, or an exception from the scan, leaves the length
                // unset; the import still goes ahead.
                if (duration > 0) {
                    dbSong.setSongLength(duration);
                    logger.info("importSong: scanned duration = " + duration + "s for " + f.getName());
                } else {
                    logger.warning("importSong: could not determine duration for " + f.getName() + " (will be re-scanned on next filelist refresh)");
                }
            } catch (Exception durationEx) {
                logger.warning("importSong: duration scan failed for " + f.getName() + ": " + durationEx.getMessage() + " (will be re-scanned on next filelist refresh)");
            }

            boolean added = dbm.mdb.addSongEntry(dbSong);

            // When the database rejects the entry, false is returned and no refresh is queued.
            if (added) {
                logger.info("importSong: imported " + song.getArtist() + " - " + song.getTitle());

                // Refresh FilelistPane on EDT so the new song appears immediately
                SwingUtilities.invokeLater(() -> {
                    // Runs later on the event thread whatever thread the plugin called from;
                    // importSong has already returned by then.
                    fp.updateFilelistPane();
                });
            }
            return added;
        } catch (Exception e) {
            logger.severe("importSong error: " + e.getMessage());
            return false;
        }
    }

    /**
     * Looks the id up with getSongByTricerasoftTrackcode; false covers both "not found" and
     * "library not ready or lookup threw", so callers cannot tell those apart.
     */
    @Override
    public boolean isSongInLibrary(String externalId) {
        try {
            if (Main.fp == null || Main.fp.dbm == null || Main.fp.dbm.mdb == null) return false;
            Song s = Main.fp.dbm.mdb.getSongByTricerasoftTrackcode(externalId);
            return s != null;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Same lookup as isSongInLibrary but returns the stored hash, the key that queueSong and
     * removeSongByHash take; null means not found, not ready or an error.
     */
    @Override
    public String getSongHashByExternalId(String externalId) {
        try {
            if (Main.fp == null || Main.fp.dbm == null || Main.fp.dbm.mdb == null) return null;
            Song s = Main.fp.dbm.mdb.getSongByTricerasoftTrackcode(externalId);
            return (s != null) ? s.getSongHash() : null;
        } catch (Exception e) {
            return null;
        }
    }

    @Override
    public void registerCatalog(List<CatalogEntry> entries) {
        // Each entry is tagged with this plugin's id before PluginLoader stores the list under the
        // same id; the list must not be null.
        for (CatalogEntry e : entries) {
            e.setPluginId(pluginId);
        }
        PluginLoader.registerCatalog(pluginId, entries);
        logger.info("registerCatalog: " + entries.size() + " entries");
    }

    @Override
    public void clearCatalog() {
        // Drops only this plugin's catalog, keyed by its id.
        PluginLoader.clearCatalog(pluginId);
    }

    @Override
    public void registerMediaTab(String tabTitle, JPanel panel) {
        // Adds the panel as a node in the MediaLibraryWindow tree
        SwingUtilities.invokeLater(() -> {
            // If the media library window exists the panel is added at once. Otherwise a repeating
            // one-second Swing timer polls Main.mediaLibrary and stops itself once the node is
            // added, so tabs registered during startup still appear.
            if (Main.mediaLibrary != null) {
                Main.mediaLibrary.addPluginNode(tabTitle, panel, null);
                logger.info("registerMediaTab: added '" + tabTitle + "' to Media Library tree");
            } else {
                logger.warning("registerMediaTab: MediaLibraryWindow not ready, deferring");
                // Retry every second until the Media Library is available
                Timer retryTimer = new Timer(1000, e -> {
                    // Swing timers fire on the event thread, so the node is added there too; the
                    // timer keeps firing until this check succeeds.
                    if (Main.mediaLibrary != null) {
                        Main.mediaLibrary.addPluginNode(tabTitle, panel, null);
                        ((Timer)e.getSource()).stop();
                    }
                });
                retryTimer.start();
            }
        });
    }

    @Override
    public void registerKioskTab(String tabTitle, JPanel panel) {
        // PluginLoader stores the tab under this plugin's id; no Swing work happens here.
        PluginLoader.registerKioskTab(pluginId, tabTitle, panel);
        logger.info("registerKioskTab: registered '" + tabTitle + "'");
    }

    @Override
    public boolean queueSong(String singerHash, String songHash) {
        try {
            if (Main.ee == null) {
                logger.warning("queueSong: EnqueueEngine not initialized");
                return false;
            }
            // The request hash is the current time in milliseconds as lowercase hex padded to at
            // least eight digits, e.g. 255 ms would give "000000ff"; two calls in the same
            // millisecond produce the same value.
            String requestHash = String.format("%08x", System.currentTimeMillis());
            Msg result = Main.ee.enqueueSingerSong(singerHash, songHash, requestHash, 0, 0, "NORMAL");
            // Success needs a non-null Msg whose status is true; a null result is logged with the
            // text "null".
            if (result != null && result.status) {
                logger.info("queueSong: queued " + songHash + " for singer " + singerHash);
                return true;
            }
            logger.warning("queueSong: failed - " + (result != null ? result.message : "null"));
            return false;
        } catch (Exception e) {
            logger.severe("queueSong error: " + e.getMessage());
            return false;
        }
    }

    @Override
    public File getPluginDataDir() {
        return dataDir;
    }

    @Override
    public Logger getLogger() {
        return logger;
    }

    @Override
    public void showNotification(String message, boolean isError) {
        // Print to the console and update the status label on the EDT
        SwingUtilities.invokeLater(() -> {
            // The message goes both to the console and to the now-singing label, prefixed with the
            // plugin id, e.g. "[myplugin] Download done".
            if (isError) {
                System.err.println("[Plugin:" + pluginId + "] " + message);
            } else {
                System.out.println("[Plugin:" + pluginId + "] " + message);
            }
            Main.updateNowSingingLabel(
                "[" + pluginId + "] " + message);
        });
    }

    @Override
    public boolean showConfirmDialog(String title, String message) {
        // Blocks until the user answers; with a null parent Swing centres the dialog on a default
        // frame. Closing the window returns CLOSED_OPTION, so only an explicit OK yields true.
        int result = JOptionPane.showConfirmDialog(
                null, message, title,
                JOptionPane.OK_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE);
        return result == JOptionPane.OK_OPTION;
    }

    @Override
    public File openFile(Component parent, String title) {
        // Passes null as the start directory, leaving the starting folder to NativeFileChooser.
        return NativeFileChooser.openFile(parent, title, null);
    }

    @Override
    public File openFile(Component parent, String title, String startDir, FileFilterSpec... filters) {
        return NativeFileChooser.openFile(parent, title, startDir, filters);
    }

    @Override
    public List<File> openFiles(Component parent, String title, FileFilterSpec... filters) {
        return NativeFileChooser.openFiles(parent, title, filters);
    }

    @Override
    public File openFolder(Component parent, String title, String startDir) {
        return NativeFileChooser.openFolder(parent, title, startDir);
    }

    @Override
    public File saveFile(Component parent, String title, String suggestedName, FileFilterSpec... filters) {
        return NativeFileChooser.saveFile(parent, title, suggestedName, filters);
    }

    @Override
    public String getAppVersion() {
        return BuildInfo.version;
    }

    @Override
    public int getAppMajorVersion() {
        // Takes the digits before the first dot, e.g. "2.5.1" gives 2 and "10" gives 10; a version
        // starting with a dot, a non-numeric part or a null version ends in the catch and yields
        // 1.
        try {
            String v = BuildInfo.version;
            int dot = v.indexOf('.');
            return Integer.parseInt(dot > 0 ? v.substring(0, dot) : v);
        } catch (Exception e) {
            return 1;
        }
    }

    // Plugin theming API

    @Override
    public Map<String, Color> getSkinColors() {
        SkinTheme sk = SkinTheme.get();
        // Insertion order is kept, so plugins iterating the map see the keys in this order;
        // "accent" is the same colour as "vfdOn".
        Map<String, Color> colors = new LinkedHashMap<>();
        colors.put("panelBg", sk.panelBg);
        colors.put("panelBgDark", sk.panelBgDark);
        colors.put("panelBorder", sk.panelBorder);
        colors.put("textPrimary", sk.textPrimary);
        colors.put("textDim", sk.textDim);
        colors.put("textActive", sk.textActive);
        colors.put("vfdOn", sk.vfdOn);
        colors.put("vfdFillerOn", sk.vfdFillerOn);
        colors.put("accent", sk.vfdOn);
        return colors;
    }

    @Override
    public int getListFontSize() {
        return SkinTheme.get().listFontSize;
    }

    @Override
    public void applyStandardListStyle(JTable table) {
        // A null table is ignored rather than raising an error.
        if (table == null) return;
        SkinTheme sk = SkinTheme.get();
        int fontSize = sk.listFontSize;

        table.setBackground(sk.panelBg);
        table.setForeground(sk.textPrimary);
        table.setGridColor(sk.panelBorder);
        table.setSelectionBackground(sk.rowActiveBg);
        table.setSelectionForeground(sk.textActive);
        table.setShowGrid(false);
        table.setShowHorizontalLines(true);
        table.setFont(new Font(Font.SANS_SERIF, Font.PLAIN, fontSize));
        // Row height follows the skin font, e.g. a 14-point list font gives 20-pixel rows.
        table.setRowHeight(fontSize + 6);

        // The header can be null, so it is styled only when present.
        if (table.getTableHeader() != null) {
            table.getTableHeader().setBackground(sk.panelBgDark);
            table.getTableHeader().setForeground(sk.textPrimary);
        }

        // The shared cell renderer and the TableRowStyle registration give the plugin table the
        // same row look as the host lists.
        table.setDefaultRenderer(Object.class, new FilelistPaneTableColorCellRenderer());
        TableRowStyle.register(table);

        // An existing popup is left as is so a plugin's own menu is not replaced; such plugins can
        // add the toggle through addListStyleToggle.
        if (table.getComponentPopupMenu() == null) {
            JPopupMenu pop = new JPopupMenu();
            pop.add(TableRowStyle.buildToggleMenuItem());
            table.setComponentPopupMenu(pop);
        }
    }

    @Override
    public void addListStyleToggle(JPopupMenu popup) {
        if (popup == null) return;
        // A separator is added only when the popup already has items, keeping the toggle apart
        // from them.
        if (popup.getComponentCount() > 0) popup.addSeparator();
        popup.add(TableRowStyle.buildToggleMenuItem());
    }

    @Override
    public List<SongInfo> queryAllSongs(boolean fillerOnly) {
        // Returns a list, never null. It is empty when the database is not ready, and after an
        // exception it holds whatever entries were gathered before it.
        List<SongInfo> result = new ArrayList<>();
        try {
            if (Main.fp == null || Main.fp.dbm == null) return result;
            DatabaseManager dbm = Main.fp.dbm;

            // fillerOnly switches the source entirely: FILE entries of the filler database parsed
            // from their filenames, versus the rows of the song library.
            if (fillerOnly) {
                if (dbm.fdb == null) return result;
                List<FillerEntry> entries = dbm.fdb.getEntries();
                for (FillerEntry entry : entries) {
                    if (entry.type != FillerEntry.Type.FILE) continue;
                    File f = new File(entry.path);
                    String fname = f.getName();
                    String parentDir = f.getParent();
                    String ext = "";
                    // The extension is split at the last dot only when that dot is not the first
                    // character, e.g. "song.mp3" gives "song" and "mp3", while ".hidden" keeps its
                    // full name and an empty extension.
                    int dotIdx = fname.lastIndexOf('.');
                    if (dotIdx > 0) { ext = fname.substring(dotIdx + 1); fname = fname.substring(0, dotIdx); }

                    // Filler filename parsing:
                    // "DiscName-NN - ArtistName - SongTitle.ext" -> disc/num/artist/title
                    // "NN - ArtistName - SongTitle.ext"          -> num/artist/title
                    // "ArtistName - SongTitle.ext"               -> artist/title
                    // parentDir provides the disc name when the filename has none
                    String[] parsed = parseFilenameForSongInfo(fname, parentDir);
                    // parsed holds {disc, track, artist, title} and is reordered here to artist,
                    // title, disc, track. The full path sits where library rows carry the song
                    // hash, with the filler flag true and import format 0.
                    result.add(new SongInfo(
                            parsed[2], parsed[3], parsed[0], parsed[1], f.getName(),
                            parentDir != null ? parentDir : "", ext, entry.path,
                            true, 0));
                }
                return result;
            }

            // Song library
            if (dbm.mdb == null) return result;
            ArrayList<Song> songs = dbm.mdb.getSongDatabase();
            for (Song s : songs) {
                String cdid = (s.getCDID() != null) ? s.getCDID() : "";
                // CDID format: "DiscName - TrackNum" or just "DiscName"
                String disc = cdid;
                String track = "";
                // Splits at the first " - " only when it is not at position 0, e.g. "Hits Vol 3 -
                // 07" gives disc "Hits Vol 3" and track "07", while "Hits Vol 3" stays whole with
                // an empty track.
                int dashIdx = cdid.indexOf(" - ");
                if (dashIdx > 0) {
                    disc = cdid.substring(0, dashIdx).trim();
                    track = cdid.substring(dashIdx + 3).trim();
                }
                // Library rows carry the stored hash, the filler flag false and the song's own
                // import format.
                result.add(new SongInfo(
                        s.getArtistName(), s.getSongTitle(), disc, track,
                        s.getSongFilename(), s.getSongPath(), s.getFileExt(),
                        s.getSongHash(), false, s.getImportFormat()));
            }
            return result;
        } catch (Exception e) {
            logger.severe("queryAllSongs error: " + e.getMessage());
            return result;
        }
    }

    @Override
    public boolean removeSongByHash(String songHash) {
        try {
            if (Main.fp == null || Main.fp.dbm == null || Main.fp.dbm.mdb == null) return false;
            // True only when the database reports a removal; the file list is not refreshed here,
            // so a caller can follow with refreshFileList or refreshMediaLibrary.
            boolean ok = Main.fp.dbm.mdb.removeSongEntry(songHash);
            if (ok) logger.info("removeSongByHash: removed " + songHash);
            return ok;
        } catch (Exception e) {
            logger.severe("removeSongByHash error: " + e.getMessage());
            return false;
        }
    }

    @Override
    public boolean reimportSong(String filePath, String artist, String title, String cdid, int importFormat) {
        try {
            if (Main.fp == null || Main.fp.dbm == null || Main.fp.dbm.mdb == null) return false;
            File f = new File(filePath);
            if (!f.exists()) {
                logger.warning("reimportSong: file does not exist - " + filePath);
                return false;
            }
            Song dbSong = new Song();
            dbSong.setSongTitle(title != null ? title : "");
            dbSong.setArtistName(artist != null ? artist : "");
            dbSong.setSongFilename(f.getName());
            dbSong.setSongPath(f.getParent());
            dbSong.setCDID(cdid != null ? cdid : "");
            dbSong.setImportFormat(importFormat);
            // HASH is SHA-1 of (parentPath + filename)
            try {
                // Same hash rule as importSong, so a file reimported from the same path gets the
                // hash it had before.
                String hashInput = f.getParent() + f.getName();
                dbSong.setSongHash(Hash.SHA1(hashInput));
            } catch (Exception he) {
                dbSong.setSongHash(Hash.SHA1(f.getAbsolutePath() + System.currentTimeMillis()));
            }
            // Scan duration from file
            if (Main.fp != null) {
                try {
                    int duration = Main.fp.getSongLength(dbSong);
                    if (duration > 0) {
                        dbSong.setSongLength(duration);
                        logger.info("reimportSong: scanned duration = " + duration + "s for " + f.getName());
                    } else {
                        logger.warning("reimportSong: could not determine duration for " + f.getName() + " (will be re-scanned on next filelist refresh)");
                    }
                } catch (Exception durationEx) {
                    logger.warning("reimportSong: duration scan failed for " + f.getName() + ": " + durationEx.getMessage());
                }
            }
            boolean added = Main.fp.dbm.mdb.addSongEntry(dbSong);
            if (added) {
                logger.info("reimportSong: imported " + artist + " - " + title);
            }
            return added;
        } catch (Exception e) {
            logger.severe("reimportSong error: " + e.getMessage());
            return false;
        }
    }

    @Override
    public void refreshFileList() {
        // The refresh is queued on the event thread and runs after this call returns.
        SwingUtilities.invokeLater(() -> {
            if (Main.fp != null) Main.fp.updateFilelistPane();
        });
    }

    @Override
    public boolean addToFillerPlaylist(String filePath) {
        try {
            if (Main.fillerPlaylist == null) return false;
            // Unlike the list variant, this does not refresh the filler view.
            Main.fillerPlaylist.enqueue(new FillerEntry(filePath, FillerEntry.Type.FILE));
            logger.info("addToFillerPlaylist: " + filePath);
            return true;
        } catch (Exception e) {
            logger.severe("addToFillerPlaylist error: " + e.getMessage());
            return false;
        }
    }

    @Override
    public int addToFillerPlaylist(List<String> filePaths) {
        // A null list or a missing playlist returns 0 without logging.
        if (Main.fillerPlaylist == null || filePaths == null) return 0;
        int added = 0;
        for (String path : filePaths) {
            // Each path is enqueued on its own, so a failing path is logged and skipped while the
            // rest still go in; the count includes only successes.
            try {
                Main.fillerPlaylist.enqueue(new FillerEntry(path, FillerEntry.Type.FILE));
                added++;
            } catch (Exception e) {
                logger.warning("addToFillerPlaylist failed for: " + path);
            }
        }
        // The view refresh is queued once for the whole batch, only when something was added and
        // the filler view is on screen.
        if (added > 0) {
            logger.info("addToFillerPlaylist: added " + added + " tracks");
            // Refresh the filler view if it is showing
            SwingUtilities.invokeLater(() -> {
                if (Main.pp != null && Main.pp.isShowingFiller()) {
                    Main.pp.updateFillerView();
                }
            });
        }
        return added;
    }

    @Override
    public int getFillerPlaylistSize() {
        return Main.fillerPlaylist != null ? Main.fillerPlaylist.size() : 0;
    }

    @Override
    public int getFillerPlaylistIndex() {
        // -1 signals that no filler playlist exists; otherwise it is whatever index the playlist
        // reports.
        return Main.fillerPlaylist != null ? Main.fillerPlaylist.getCurrentIndex() : -1;
    }

    @Override
    public void clearFillerPlaylist() {
        if (Main.fillerPlaylist != null) {
            // The playlist is cleared at once on the calling thread; only the view update is
            // deferred.
            Main.fillerPlaylist.clear();
            // Refresh the filler view if it is showing
            SwingUtilities.invokeLater(() -> {
                if (Main.pp != null && Main.pp.isShowingFiller()) {
                    Main.pp.updateFillerView();
                }
            });
        }
    }

    @Override
    public boolean isFillerPlaying() {
        return Main.fillerPlayer != null && Main.fillerPlayer.isPlaying();
    }

    @Override
    public List<String> getFillerDatabasePaths() {
        List<String> result = new ArrayList<>();
        try {
            if (Main.fp == null || Main.fp.dbm == null || Main.fp.dbm.fdb == null) return result;
            List<FillerEntry> entries = Main.fp.dbm.fdb.getEntries();
            for (FillerEntry e : entries) {
                // Only FILE entries are returned, as in the filler branch of queryAllSongs.
                if (e.type == FillerEntry.Type.FILE) result.add(e.path);
            }
        } catch (Exception e) {
            logger.severe("getFillerDatabasePaths error: " + e.getMessage());
        }
        return result;
    }

    @Override
    public boolean updateSongGenre(String songHash, String genre) {
        try {
            if (Main.fp == null || Main.fp.dbm == null || Main.fp.dbm.mdb == null) return false;
            // Rows are matched by HASH in mediadb; true when at least one row changed, false for
            // an unknown hash, a database not ready, or an SQL error.
            PreparedStatement ps = Main.fp.dbm.mdb.getConnection()
                .prepareStatement("UPDATE mediadb SET GENRE = ? WHERE HASH = ?");
            ps.setString(1, genre);
            ps.setString(2, songHash);
            int rows = ps.executeUpdate();
            ps.close();
            return rows > 0;
        } catch (Exception e) {
            logger.warning("updateSongGenre error: " + e.getMessage());
            return false;
        }
    }

    @Override
    public int updateSongGenres(Map<String, String> hashToGenre) {
        if (hashToGenre == null || hashToGenre.isEmpty()) return 0;
        try {
            if (Main.fp == null || Main.fp.dbm == null || Main.fp.dbm.mdb == null) return 0;
            Connection c = Main.fp.dbm.mdb.getConnection();
            // The previous auto-commit mode is saved so the finally block can hand the shared
            // connection back in the state it was found.
            boolean wasAutoCommit = c.getAutoCommit();
            c.setAutoCommit(false);
            int updated = 0;
            try {
                PreparedStatement ps = c.prepareStatement(
                    "UPDATE mediadb SET GENRE = ? WHERE HASH = ?");
                // All updates share one transaction: they are committed together, or on any error
                // rolled back with 0 returned.
                for (Map.Entry<String, String> entry : hashToGenre.entrySet()) {
                    ps.setString(1, entry.getValue());
                    ps.setString(2, entry.getKey());
                    // The count sums affected rows, so a hash that matches no row adds nothing and
                    // the log reads e.g. "updated 3 of 5".
                    updated += ps.executeUpdate();
                }
                c.commit();
                ps.close();
                logger.info("updateSongGenres: updated " + updated + " of " + hashToGenre.size());
            } catch (Exception commitEx) {
                logger.severe("updateSongGenres commit failed, rolling back: " + commitEx.getMessage());
                try { c.rollback(); } catch (Exception rbEx) {
                    logger.severe("updateSongGenres rollback failed: " + rbEx.getMessage());
                }
                updated = 0;
            } finally {
                try { c.setAutoCommit(wasAutoCommit); } catch (Exception acEx) {
                    logger.severe("updateSongGenres could not restore autoCommit: " + acEx.getMessage());
                }
            }
            return updated;
        } catch (Exception e) {
            logger.severe("updateSongGenres error: " + e.getMessage());
            return 0;
        }
    }

    @Override
    public boolean updateFillerGenre(String filePath, String genre) {
        try {
            if (Main.fp == null || Main.fp.dbm == null || Main.fp.dbm.fdb == null) return false;
            // The FILLER_TRACKS table is updated through the main database connection
            Connection c = Main.fp.dbm.mdb.getConnection();
            // Rows are matched by PATH, the same value getFillerDatabasePaths returns; true only
            // when a row changed.
            PreparedStatement ps = c.prepareStatement("UPDATE FILLER_TRACKS SET GENRE = ? WHERE PATH = ?");
            ps.setString(1, genre);
            ps.setString(2, filePath);
            int rows = ps.executeUpdate();
            ps.close();
            return rows > 0;
        } catch (Exception e) {
            logger.warning("updateFillerGenre error: " + e.getMessage());
            return false;
        }
    }

    /** Per-plugin SQLite database connection (lazy-initialized). */
    private Connection pluginDb;

    /** Get a JDBC connection to the plugin's own SQLite database.
     *  Creates the database file on first call in the plugin's data directory.
     *  Returns the same connection instance while it remains open.
     *  @return a java.sql.Connection, or null if database cannot be opened */
    @Override
    public Connection getPluginDatabase() {
        // An open cached connection is reused. If isClosed throws, the warning is printed and a
        // new connection is opened into the same field.
        if (pluginDb != null) {
            try {
                if (!pluginDb.isClosed()) return pluginDb;
            } catch (Exception ignored) { System.err.println("[WARN] " + ignored.getMessage()); }
        }
        try {
            // Each plugin gets its own file, plugin.db, inside its data directory; the driver
            // creates it on first open.
            File dbFile = new File(dataDir, "plugin.db");
            String url = "jdbc:sqlite:" + dbFile.getAbsolutePath();
            pluginDb = DriverManager.getConnection(url);
            // Enable WAL mode for better concurrency
            try (Statement st = pluginDb.createStatement()) {
                // WAL journaling lets readers run alongside a writer, and synchronous=NORMAL is
                // the usual pairing with it to cut disk syncs.
                st.execute("PRAGMA journal_mode=WAL");
                st.execute("PRAGMA synchronous=NORMAL");
            }
            logger.info("Plugin database opened: " + dbFile.getAbsolutePath());
            return pluginDb;
        } catch (Exception e) {
            logger.severe("getPluginDatabase error: " + e.getMessage());
            return null;
        }
    }

    @Override
    public void refreshMediaLibrary() {
        // Refresh the file list and filler panes on the EDT
        SwingUtilities.invokeLater(() -> {
            // Both panes are refreshed in one queued task; an exception from either is logged on
            // the event thread and never reaches the caller.
            try {
                if (Main.fp != null) {
                    Main.fp.updateFilelistPane();
                    Main.fp.updateFillerPane();
                    logger.info("refreshMediaLibrary: file list panes refreshed");
                }
            } catch (Exception e) {
                logger.warning("refreshMediaLibrary failed: " + e.getMessage());
            }
        });
    }

    /**
     * Parse a filler audio filename (without extension) into components for SongInfo.
     * @param baseName  filename without extension
     * @param parentDir  parent folder path (used as disc fallback)
     * @return String[]{disc, track, artist, title}
     */
    private static String[] parseFilenameForSongInfo(String baseName, String parentDir) {
        // disc starts as the parent folder's name and is kept by every pattern except the
        // four-part one, which takes the disc from the filename.
        String disc = "";
        String track = "";
        String artist = "";
        String title = "";

        // Derive disc name from parent directory (e.g. "Best of 70s" from "/path/to/Best of 70s/song.wav")
        if (parentDir != null) {
            File pd = new File(parentDir);
            String dirName = pd.getName();
            if (dirName != null && !dirName.isEmpty()) {
                disc = dirName;
            }
        }

        // Pattern 1: "DiscName-NN - Artist - Title" (4-part: CDID + Artist + Title)
        Pattern fourPartPattern = Pattern.compile("^(.+?)-(\\d+)\\s*-\\s*(.+?)\\s*-\\s*(.+)$");
        // Lazy groups split at the earliest separators, e.g. "Hits-07 - Abba - Waterloo" gives
        // disc "Hits", track "07", artist "Abba", title "Waterloo"; the hyphen before the digits
        // needs no spaces.
        Matcher fourPartMatcher = fourPartPattern.matcher(baseName);
        if (fourPartMatcher.matches()) {
            return new String[]{fourPartMatcher.group(1).trim(), fourPartMatcher.group(2).trim(),
                    fourPartMatcher.group(3).trim(), fourPartMatcher.group(4).trim()};
        }

        // Pattern 2: "NN - Artist - Title" (3-part with track number)
        Pattern threePartPattern = Pattern.compile("^(\\d+)\\s*-\\s*(.+?)\\s*-\\s*(.+)$");
        // Tried only when the four-part form fails, e.g. "07 - Abba - Waterloo" has no hyphen
        // directly followed by digits, so it lands here as track "07", artist "Abba" and title
        // "Waterloo", with the folder as disc.
        Matcher threePartMatcher = threePartPattern.matcher(baseName);
        if (threePartMatcher.matches()) {
            return new String[]{disc, threePartMatcher.group(1).trim(),
                    threePartMatcher.group(2).trim(), threePartMatcher.group(3).trim()};
        }

        // Pattern 3: "Artist - Title" (2-part)
        Pattern twoPartPattern = Pattern.compile("^(.+?)\\s*-\\s*(.+)$");
        // The separator may have no spaces and the artist group is lazy, so "Abba - Waterloo"
        // gives "Abba" and "Waterloo", while "Jay-Z - Song" gives artist "Jay" and title "Z -
        // Song".
        Matcher twoPartMatcher = twoPartPattern.matcher(baseName);
        // When this fails too, as for a name with no hyphen such as "Waterloo", the last return
        // keeps the folder disc, empty track and artist, and the trimmed name as title.
        if (twoPartMatcher.matches()) {
            return new String[]{disc, "", twoPartMatcher.group(1).trim(), twoPartMatcher.group(2).trim()};
        }

        // Fallback: whole name as title
        return new String[]{disc, track, artist, baseName.trim()};
    }
}
