/*
 * Holds one immutable, serializable file, URL or M3U entry with optional artist, genre and album
 * text; the constructor derives the display name once, and toString returns it.
 */
package DrabeRel.Filler;

import java.io.Serializable;

public class FillerEntry implements Serializable {

    @Override
    public String toString() {
        return displayName;
    }

    /**
     * Changing this value makes previously serialized entries fail to deserialize.
     */
    private static final long serialVersionUID = 2L;

    public enum Type {FILE, URL, M3U}

    public final String path;
    public final Type type;
    public final String displayName;
    // metadata — empty string when not available
    public final String artist;
    public final String genre;
    public final String album;

    public FillerEntry(String path, Type type) {
        this(path, type, "", "", "");
    }

    public FillerEntry(String path, Type type, String artist, String genre, String album) {
        this.path = path;
        this.type = type;
        // Null metadata becomes an empty string, so these fields are never null.
        this.artist = artist != null ? artist : "";
        this.genre = genre != null ? genre : "";
        this.album = album != null ? album : "";
        if (type == Type.URL) {
            displayName = path.replaceFirst("^https?://", "");
        } else {
            // Whichever separator comes last wins, so "C:\music/a.mp3" shows "a.mp3"; a trailing
            // separator gives an empty name.
            int sep = Math.max(path.lastIndexOf('/'), path.lastIndexOf('\\'));
            displayName = sep >= 0 ? path.substring(sep + 1) : path;
        }
    }

    public boolean isUrl() {
        return type == Type.URL;
    }

    public boolean isM3u() {
        return type == Type.M3U;
    }

    public boolean isFile() {
        return type == Type.FILE;
    }
}
