/*
 * Holds one immutable record of a track's metadata and file location, and builds a joined file
 * path from that location. Every field is set once through the constructors and only read
 * afterwards, so instances can be shared without their values changing.
 */
package com.cyvatix.plugin;

public class SongInfo {
    private final String artist;
    private final String title;
    private final String cdid;
    private final String trackNr;
    private final String filename;
    private final String path;
    private final String extension;
    private final String hash;
    private final boolean filler;
    private final int importFormat;
    private final String genre;
    private final String album;

    /**
     * Delegates to the full constructor with genre and album set to null, so callers of getGenre
     * and getAlbum must handle null.
     */
    public SongInfo(String artist, String title, String cdid, String trackNr,
                   String filename, String path, String extension,
                   String hash, boolean filler, int importFormat) {
        this(artist, title, cdid, trackNr, filename, path, extension, hash, filler, importFormat, null, null);
    }

    public SongInfo(String artist, String title, String cdid, String trackNr,
                   String filename, String path, String extension,
                   String hash, boolean filler, int importFormat,
                   String genre, String album) {
        this.artist = artist;
        this.title = title;
        this.cdid = cdid;
        this.trackNr = trackNr;
        this.filename = filename;
        this.path = path;
        this.extension = extension;
        this.hash = hash;
        this.filler = filler;
        this.importFormat = importFormat;
        this.genre = genre;
        this.album = album;
    }

    // Getters
    public String getArtist() { return artist; }
    public String getTitle() { return title; }
    public String getCDID() { return cdid; }
    public String getTrackNr() { return trackNr; }
    public String getFilename() { return filename; }
    public String getPath() { return path; }
    public String getExtension() { return extension; }
    public String getHash() { return hash; }
    public boolean isFiller() { return filler; }
    public int getImportFormat() { return importFormat; }
    public String getGenre() { return genre; }
    public String getAlbum() { return album; }

    /**
     * Inserts a forward slash only when the path is non-empty and ends with neither slash nor
     * backslash: "music" with "a.mp3" gives "music/a.mp3", "music\" gives "music\a.mp3", and a
     * null or empty path yields the filename alone.
     */
    public String getFullPath() {
        String p = path != null ? path : "";
        if (!p.isEmpty() && !p.endsWith("/") && !p.endsWith("\\")) {
            p = p + "/";
        }
        // A null filename is appended by string concatenation as the text "null".
        return p + filename;
    }
}
