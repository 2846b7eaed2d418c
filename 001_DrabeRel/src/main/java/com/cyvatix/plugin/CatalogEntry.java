package com.cyvatix.plugin;

/** A track offered by a song store plugin. */
public class CatalogEntry {
    private final String songId;
    private final String artist;
    private final String title;
    private String pluginId;

    public CatalogEntry(String songId, String artist, String title) {
        this.songId = songId;
        this.artist = artist;
        this.title = title;
    }

    public String getSongId() { return songId; }
    public String getArtist() { return artist; }
    public String getTitle() { return title; }
    /** The plugin whose catalog holds this entry (set by the host). */
    public String getPluginId() { return pluginId; }
    public void setPluginId(String pluginId) { this.pluginId = pluginId; }
}
