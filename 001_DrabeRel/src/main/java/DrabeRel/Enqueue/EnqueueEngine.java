/*
 * Queues a singer's song by reserving a slot in the rotation, building a playlist entry from that
 * slot and inserting it into the playlist. The hash-based enqueueSingerSong looks up the song and
 * singer through the database manager and hands both to the entry-based overload, which does the
 * rotation check, the duplicate-request check, credit charging, history and logging.
 * enqueueSingerSongByName takes the same rotation-to-playlist path for a bare name but skips the
 * rotation permission check, charging, history and logging. Outcomes come back in a Msg whose
 * status flag and bracketed message text report success or the failure reason, plus the new
 * entry's hash on success. replaceSingerSong swaps the song of an existing playlist entry.
 */
package DrabeRel.Enqueue;

import DrabeRel.Config.KioskConfigPane;
import DrabeRel.Database.DatabaseManager;
import DrabeRel.Database.SingerDatabaseEntry;
import DrabeRel.Main;
import DrabeRel.Playlist.PlaylistEngine;
import DrabeRel.Playlist.PlaylistEntry;
import DrabeRel.Rotation.RotationEngine;
import DrabeRel.Rotation.RotationEntry;
import DrabeRel.Simulation.SessionLogger;
import DrabeRel.Singer.Song;
import DrabeRel.Utils.Hash;
import DrabeRel.Utils.Msg;

import java.util.Calendar;

public class EnqueueEngine {

    /**
     * The three engines are shared by every method here and are only set through the constructor.
     */
    RotationEngine re = null;
    PlaylistEngine pe = null;
    DatabaseManager dbm = null;

    public EnqueueEngine(RotationEngine re, PlaylistEngine pe, DatabaseManager dbm) {

        this.re = re;
        this.pe = pe;
        this.dbm = dbm;

    }  // EnqueueEngine()

    /**
     * Both hashes are resolved first; the singer lookup decides whether the entry-based overload
     * is called, and its result replaces the local Msg.
     */
    public Msg enqueueSingerSong(String singerHash, String songHash, String requestHash, int pitch, int tempo, String queueType) {

        Msg msg = new Msg();
        Song s = null;
        SingerDatabaseEntry sdbe = null;

        s = dbm.mdb.getSongByHash(songHash);
        sdbe = dbm.sdb.getUserByHash(singerHash);

        if (s == null) {
            msg.status = false;
            msg.message = "[STATUS]=FAIL[MESSAGE]=BADSONGHASH";
        } // if

        if (sdbe == null) {
            msg.status = false;
            msg.message = "[STATUS]=FAIL[MESSAGE]=BADSINGERHASH";
        } // if
        else {
            msg = this.enqueueSingerSong(sdbe, s, requestHash, pitch, tempo, queueType);
        } // else

        return msg;

    } // enqueueSingerSong()

    public Msg enqueueSingerSong(SingerDatabaseEntry sdbe, Song song, String requestHash, int pitch, int tempo, String queueType) {

        Msg msg = new Msg();
        PlaylistEntry playlistEntry = null;
        RotationEntry rotationEntry = null;

        // Singer and song are validated before any rotation or playlist state is touched, so these
        // early returns change nothing.
        if (sdbe == null || sdbe.karaokeName.isEmpty()) {
            msg.status = false;
            msg.message = "[STATUS]=FAIL[MESSAGE]=BADSINGERNAME";
            return msg;
        }

        if (song == null || song.getSongFilename().isEmpty()) {
            msg.status = false;
            msg.message = "[STATUS]=FAIL[MESSAGE]=BADSONGNAME";
            return msg;
        }

        // A KJ queue type skips okToAddToRotation; any other type lets the rotation engine decide.
        // queueType must not be null here.
        if (queueType.equalsIgnoreCase("KJ")) {
            msg.status = true;
        } else {
            msg = re.okToAddToRotation(sdbe.singerHash);
        }

        if (msg.status == true) {
            // A null rotation entry is reported as too many songs in the queue.
            rotationEntry = re.addSingerToRotation(sdbe.karaokeName, sdbe.singerHash);
            if (rotationEntry != null) {
                playlistEntry = new PlaylistEntry(sdbe.karaokeName, sdbe.singerHash, requestHash, song);

                if (song.getMarkedBad()) {
                    playlistEntry.error = true;
                }

            }

            else {
                msg.status = false;
                msg.message = "[STATUS]=FAIL[MESSAGE]=TOOMANYSONGSINQUEUE";
            } // else

            if (msg.status == true) {
                // add to playlist

                PlaylistEntry ple = pe.checkIfRequestHashExists(requestHash);

                if (ple != null) {

                    msg.status = false;
                    msg.message = "[STATUS]=FAIL[MESSAGE]=DUPLICATEREQUESTHASH[PLEHASH]=" + ple.entryHash;
                    return msg;

                }

                // Rotation placement is copied into the entry before getPlaylistInsertPoint, which
                // receives the fully populated entry.
                playlistEntry.targetRotation = rotationEntry.rotationCurrentEntered;
                playlistEntry.originalRotation = playlistEntry.targetRotation;
                playlistEntry.singerRepeatValue = rotationEntry.numberOfSongsEntered;
                playlistEntry.targetRotationIndex = rotationEntry.rotationCurrentIndex;
                // For example, a singer with 0 songs sung and 1 in the queue counts as new, while
                // one with 2 in the queue does not.
                playlistEntry.isNewSinger = rotationEntry.numberOfSongsSung() == 0 && rotationEntry.numberOfSongsInQueue() <= 1;
                playlistEntry.type = queueType;
                playlistEntry.pitchTweak = pitch;
                playlistEntry.speedTweak = tempo;

                int playlistInsertPoint = pe.getPlaylistInsertPoint(playlistEntry);
                pe.addEntryToPlaylist(playlistInsertPoint, playlistEntry);
                // Auto-play is checked only after the entry is in the playlist.
                pe.checkAutoPlay();

            } // if
        } // if
        else if (msg.status == false) {

        } // else

        // Every step below runs only after a successful insert, so playlistEntry is non-null here.
        if (msg.status) {
            // charge for the song when ID cards and the paid system are in use

            if (KioskConfigPane.USE_ID_CARDS && KioskConfigPane.USE_PAID_SYSTEM) {
                // The balance drops only when both ID cards and the paid system are enabled; with
                // a cost of 1, a balance of 5 becomes 4.
                sdbe.creditBalance = sdbe.creditBalance - KioskConfigPane.COST_TO_SING;
                Main.accounting.addTotalSongCreditsUsed(KioskConfigPane.COST_TO_SING);
            } // if

            sdbe.lastSongQueuedDate = Calendar.getInstance();

            // A new request records no previous song, unlike replaceSingerSong, which passes the
            // old song's hash.
            dbm.sdb.addSongToHistory(sdbe.singerHash, song.getSongHash(), null);

            // Unlike the balance, this running total grows whatever the kiosk flags are.
            sdbe.songCreditsToDate += KioskConfigPane.COST_TO_SING;

            // All changes to the singer record above are saved in this single update.
            dbm.sdb.updateExistingUser(sdbe);

            msg.message = "[STATUS]=SUCCESS[MESSAGE]=SONGQUEUED[PLEHASH]=" + playlistEntry.entryHash;
            // Logging is optional and only happens when a logger has been set and is active.
            if (sessionLogger != null && sessionLogger.isActive()) {
                sessionLogger.logAdd(sdbe.karaokeName, sdbe.singerHash, song, playlistEntry.pitchTweak,
                        playlistEntry.speedTweak, playlistEntry.type);
            }
        }

        return msg;

    } // enqueueSingerSong()

    /**
     * Set through setSessionLogger; stays null until then.
     */
    SessionLogger sessionLogger;

    public void setSessionLogger(SessionLogger logger) {
        sessionLogger = logger;
    }

    public Msg enqueueSingerSongByName(String singerName, String songHash, int pitch, int tempo, String queueType) {

        Msg msg = new Msg();
        PlaylistEntry playlistEntry = null;
        RotationEntry rotationEntry = null;
        Song s = null;
        String singerHash;

        try {
            // A hashing failure leaves an empty hash and the request carries on.
            singerHash = Hash.SHA1(singerName);
        }

        catch (Exception ex) {
            singerHash = "";
        } // catch

        s = dbm.mdb.getSongByHash(songHash);

        if (s == null) {
            msg.status = false;
            msg.message = "[STATUS]=FAIL[MESSAGE]=BADSONGHASH";
        } // if

        // The null-name check runs after hashing, so the catch above keeps the method alive to
        // report the bad name.
        if (singerName == null) {
            msg.status = false;
            msg.message = "[STATUS]=FAIL[MESSAGE]=BADSINGERNAME";
            return msg;
        } // if

        if (s == null || s.getSongFilename().isEmpty()) {
            msg.status = false;
            msg.message = "[STATUS]=FAIL[MESSAGE]=BADSONGNAME";
            return msg;

        } // if

        // No okToAddToRotation check is made on this path, whatever the queue type.
        msg.status = true;

        if (msg.status == true) {

            rotationEntry = re.addSingerToRotation(singerName, singerHash);

            if (rotationEntry != null) {
                // create the playlist entry for the singer
                playlistEntry = new PlaylistEntry(singerName, singerHash, null, s);

                if (s.getMarkedBad()) {
                    playlistEntry.error = true;
                }

            } // if
            else {
                msg.status = false;
                msg.message = "[STATUS]=FAIL[MESSAGE]=TOOMANYSONGSINQUEUE";
            } // else

            if (msg.status == true) {
                // add to playlist
                playlistEntry.targetRotation = rotationEntry.rotationCurrentEntered;
                playlistEntry.originalRotation = playlistEntry.targetRotation;
                playlistEntry.singerRepeatValue = rotationEntry.numberOfSongsEntered;
                playlistEntry.targetRotationIndex = rotationEntry.rotationCurrentIndex;
                playlistEntry.isNewSinger = rotationEntry.numberOfSongsSung() == 0 && rotationEntry.numberOfSongsInQueue() <= 1;
                playlistEntry.type = queueType;
                playlistEntry.pitchTweak = pitch;
                playlistEntry.speedTweak = tempo;

                int playlistInsertPoint = pe.getPlaylistInsertPoint(playlistEntry);
                pe.addEntryToPlaylist(playlistInsertPoint, playlistEntry);
                pe.checkAutoPlay();

            } // if
        } // if
        else if (msg.status == false) {
        } // else

        if (msg.status) {

            msg.message = "[STATUS]=SUCCESS[MESSAGE]=SONGQUEUED[PLEHASH]=" + playlistEntry.entryHash;
        }

        return msg;

    } // enqueueSingerSongByName()

    /**
     * Returns false when the new song hash is unknown; otherwise the result comes from
     * pe.replaceSong.
     */
    public boolean replaceSingerSong(String playlistEntryHash, String singerHash, String newSongHash, int pitchTweak, int speedTweak, String queueType) {

        boolean success = false;
        Song newSong = new Song();
        String oldSongHash = null;

        newSong = dbm.mdb.getSongByHash(newSongHash);
        oldSongHash = pe.getSongHashFromPlaylistEntryHash(playlistEntryHash);

        if (newSong == null) {
            return false;
        } // if

        // History needs both the old and the new song hash, and it is written before replaceSong
        // runs, so it does not depend on that call's result.
        if (oldSongHash != null && newSong.getSongHash() != null) {

            dbm.sdb.addSongToHistory(singerHash, newSong.getSongHash(), oldSongHash);
        } // if

        success = pe.replaceSong(playlistEntryHash, newSong, pitchTweak, speedTweak, queueType);

        return success;

    } // replaceSingerSong()

} // EnqueueEngine
