/*
 * Declares the host services a plugin can call once init has handed it its own context. These
 * cover reading and editing the song library, registering a catalog and tabs, queueing songs,
 * controlling the filler playlist, per-plugin storage and logging, dialogs, and skin styling.
 * Methods returning boolean or int report success or a count to the caller. The interface itself
 * fixes no behaviour, so each rule lives in the host's implementation.
 */
package com.cyvatix.plugin;

import java.awt.Color;
import java.awt.Component;
import java.io.File;
import java.sql.Connection;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JTable;

/** What the host offers a plugin; each plugin gets its own instance. */
public interface PluginContext {
    // Song library
    public boolean importSong(SongImport song);
    public boolean isSongInLibrary(String externalId);
    public String getSongHashByExternalId(String externalId);
    public List<SongInfo> queryAllSongs(boolean fillerOnly);
    public boolean removeSongByHash(String songHash);
    public boolean reimportSong(String filePath, String artist, String title, String cdid, int importFormat);
    public void refreshFileList();
    public void refreshMediaLibrary();
    public boolean updateSongGenre(String songHash, String genre);
    public int updateSongGenres(Map<String, String> hashToGenre);
    public boolean updateFillerGenre(String filePath, String genre);

    // Catalog, tabs and queue
    public void registerCatalog(List<CatalogEntry> entries);
    public void clearCatalog();
    public void registerMediaTab(String tabTitle, JPanel panel);
    public void registerKioskTab(String tabTitle, JPanel panel);
    /**
     * Both arguments are hashes, the same kind of song hash that PlaybackEvent and SongInfo
     * lookups use.
     */
    public boolean queueSong(String singerHash, String songHash);

    // Filler playlist
    public boolean addToFillerPlaylist(String filePath);
    /**
     * The list overload returns an int, while the single-path form returns only a boolean.
     */
    public int addToFillerPlaylist(List<String> filePaths);
    public int getFillerPlaylistSize();
    public int getFillerPlaylistIndex();
    public void clearFillerPlaylist();
    public boolean isFillerPlaying();
    public List<String> getFillerDatabasePaths();

    // Plugin storage and logging
    public File getPluginDataDir();
    /** The plugin's own SQLite database (plugin.db in its data folder). */
    public Connection getPluginDatabase();
    public Logger getLogger();

    // User interface
    public void showNotification(String message, boolean isError);
    public boolean showConfirmDialog(String title, String message);
    public File openFile(Component parent, String title);
    /**
     * The filters are varargs, so callers may pass none at all.
     */
    public File openFile(Component parent, String title, String startDir, FileFilterSpec... filters);
    public List<File> openFiles(Component parent, String title, FileFilterSpec... filters);
    public File openFolder(Component parent, String title, String startDir);
    public File saveFile(Component parent, String title, String suggestedName, FileFilterSpec... filters);
    public String getAppVersion();
    public int getAppMajorVersion();

    // Theming
    /** Skin colours by name: panelBg, panelBgDark, panelBorder, textPrimary, textDim, textActive, vfdOn, vfdFillerOn, accent. */
    public Map<String, Color> getSkinColors();
    public int getListFontSize();
    public void applyStandardListStyle(JTable table);
    public void addListStyleToggle(JPopupMenu popup);
}
