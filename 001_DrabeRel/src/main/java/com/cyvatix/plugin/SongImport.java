package com.cyvatix.plugin;

import java.io.File;

/** A song file a plugin adds to the song library (PluginContext.importSong). */
public class SongImport {
    private final File file;
    private final String artist;
    private final String title;
    private final String cdId;
    private String pluginId;

    public SongImport(File file, String artist, String title, String cdId) {
        this.file = file;
        this.artist = artist;
        this.title = title;
        this.cdId = cdId;
    }

    public File getFile() { return file; }
    public String getArtist() { return artist; }
    public String getTitle() { return title; }
    public String getCdId() { return cdId; }
    /** The importing plugin (set by the host). */
    public String getPluginId() { return pluginId; }
    public void setPluginId(String pluginId) { this.pluginId = pluginId; }
}
