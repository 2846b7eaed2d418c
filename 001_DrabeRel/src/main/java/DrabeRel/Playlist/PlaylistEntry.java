/*
 * Serializable record of one playlist request, linking a singer and request hash to a song's
 * title, length, file name, path and hash, along with rotation placement, status flags and pitch
 * and speed tweaks. The Song constructor copies the song details, stamps the entry time and
 * derives entryHash from them. replaceSong later overwrites only the song fields. All fields are
 * public, and the accessors return a few of them directly.
 */
package DrabeRel.Playlist;

import DrabeRel.Singer.Song;
import DrabeRel.Utils.Hash;

import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.security.NoSuchAlgorithmException;
import java.util.Calendar;
import java.util.logging.Level;
import java.util.logging.Logger;

public class PlaylistEntry implements Serializable {
    private static final long serialVersionUID = 1;

    public String karaokeSingerName;
    public String singerHash;
    public String songTitle;
    public String songFileName;
    public String songPath;
    public String songHash;
    public String entryHash;
    public String requestHash;
    public int songLength;
    public int targetRotation;
    public int originalRotation;
    public int targetRotationIndex;
    public boolean override = false;
    public int singerRepeatValue;
    public boolean played = false;
    public boolean locked = false;
    public boolean error = false;
    public Calendar timeEntered;
    /**
     * Stays null until something else assigns it.
     */
    public Calendar promotedAt = null;
    public String type;
    public int pitchTweak;
    public int speedTweak;
    public boolean isStandbyEntry = false;
    public boolean isNewSinger;
    public int bribeValue;

    public boolean isPlaceholderEntry = false;
    public boolean isFiller = false;

    /**
     * Every field keeps its default, so strings and Calendars are null until they are assigned.
     */
    public PlaylistEntry() {
    }

    public PlaylistEntry(String karaokeSingerName, String singerHash, String requestHash, Song song) {
        this.karaokeSingerName = karaokeSingerName;
        this.singerHash = singerHash;
        this.requestHash = requestHash;
        // A null song throws NullPointerException here, before any hash is made.
        this.songTitle = song.getSongTitle();
        this.songLength = song.getSongLength();
        this.songFileName = song.getSongFilename();
        this.songPath = song.getSongPath();
        this.songHash = song.getSongHash();
        this.timeEntered = Calendar.getInstance();
        try {
            // The hashed text joins the name, the title and Calendar.toString(), which includes
            // the millisecond time, so two entries for the same singer and song made at different
            // moments get different hashes. If hashing throws, the error is logged and entryHash
            // stays null.
            this.entryHash = Hash.SHA1(karaokeSingerName + songTitle + timeEntered);
        } catch (NoSuchAlgorithmException ex) {
            Logger.getLogger(PlaylistEntry.class.getName()).log(Level.SEVERE, null, ex);
        } catch (UnsupportedEncodingException ex) {
            Logger.getLogger(PlaylistEntry.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    public boolean isNewSinger() {
        return isNewSinger;
    }

    /**
     * This is the setter; it overloads the getter's name and takes a boolean parameter.
     */
    public void isNewSinger(boolean newSinger) {
        isNewSinger = newSinger;
    }

    public boolean isStandbyEntry() {
        return isStandbyEntry;
    }

    public int targetRotation() {
        return targetRotation;
    }

    public Calendar timeEntered() {
        return timeEntered;
    }

    public Calendar promotedAt() {
        return promotedAt;
    }

    public String getSingerName() {
        return karaokeSingerName;
    }

    public int getSingerRepeatValue() {
        return singerRepeatValue;
    }

    /**
     * Always returns true. entryHash, the singer fields, rotation data and flags are left as they
     * were, so the entry keeps its identity while the song changes.
     */
    public boolean replaceSong(Song song) {
        this.songTitle = song.getSongTitle();
        this.songLength = song.getSongLength();
        this.songFileName = song.getSongFilename();
        this.songPath = song.getSongPath();
        this.songHash = song.getSongHash();

        return true;
    }

}
