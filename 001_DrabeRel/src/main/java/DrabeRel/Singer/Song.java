/*
 * Holds one song's catalogue data, file details and queue statistics in a serializable record
 * filled through setters. Setting the filename also derives the file extension, and the genre
 * getter turns null into an empty string. Album, track number and year have no setter, so they
 * stay at their defaults unless code in the same package writes them. All fields have package
 * access.
 */
package DrabeRel.Singer;

import java.io.Serializable;
import java.sql.Timestamp;

/**
 * Class for inserting data into variables.
 */
public class Song implements Serializable {

    private static final long serialVersionUID = 1;

    String artist;
    String title;
    String album;
    String cdid;
    int songlen;
    int track_nr;
    String genre;
    int year;
    String filename;
    String path;
    String extension;
    boolean markedBad;
    String hash;
    int totalTimesQueued;
    int dBid;
    Timestamp dateAdded;

    boolean isFiller = false;

    int importFormat = 0;

    public void setSongTitle(String songTitle) {
        this.title = songTitle;
    }

    public void setSongFilename(String songFilename) {
        this.filename = songFilename;
        // The extension is the text after the last dot: "a.b.mp3" gives "mp3", while a name with
        // no dot or ending in a dot gives "". A null filename throws NullPointerException at
        // lastIndexOf.
        extension = (songFilename.lastIndexOf(".") == -1) ? ""
                : songFilename.substring(songFilename.lastIndexOf(".") + 1,
                        songFilename.length());
    }

    public void setArtistName(String artistName) {
        this.artist = artistName;
    }

    public void setSongPath(String songPath) {
        this.path = songPath;
    }

    public void setSongHash(String songHash) {
        this.hash = songHash;
    }

    public void setCDID(String cdid) {
        this.cdid = cdid;
    }

    public void setSongLength(int songLength) {
        this.songlen = songLength;
    }

    public void setMarkedBad(boolean markedBAd) {
        this.markedBad = markedBAd;
    }

    public void setTotalTimesQueued(int totalTimesQueued) {
        this.totalTimesQueued = totalTimesQueued;
    }

    public void setDbID(int dbid) {
        this.dBid = dbid;
    }

    public void setDateAdded(Timestamp ts) {
        this.dateAdded = ts;
    }

    public String getSongTitle() {
        return this.title;
    }

    public String getSongFilename() {
        return this.filename;
    }

    public String getArtistName() {
        return this.artist;
    }

    public String getSongPath() {
        return this.path;
    }

    public String getSongHash() {
        return this.hash;
    }

    public String getCDID() {
        return this.cdid;
    }

    public int getSongLength() {
        return this.songlen;
    }

    /**
     * Returns null until setSongFilename runs, because the extension field has no initial value.
     */
    public String getFileExt() {
        return this.extension;
    }

    public boolean getMarkedBad() {
        return this.markedBad;
    }

    public int getTotalTimesQueued() {
        return this.totalTimesQueued;
    }

    public int getDbID() {
        return this.dBid;
    }

    public Timestamp getDateAdded() {
        return this.dateAdded;
    }

    public void setIsFiller(boolean isFiller) {
        this.isFiller = isFiller;
    }

    public boolean isFiller() {
        return isFiller;
    }

    public void setImportFormat(int importFormat) {
        this.importFormat = importFormat;
    }

    public int getImportFormat() {
        return importFormat;
    }

    public void setGenre(String genre) {
        this.genre = genre;
    }

    public String getGenre() {
        // Returns "" for an unset genre, so callers can use the result without a null check.
        return genre != null ? genre : "";
    }
}
