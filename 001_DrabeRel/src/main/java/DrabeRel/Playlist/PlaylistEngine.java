package DrabeRel.Playlist;

import DrabeRel.Config.KaraokeConfigPane;
import DrabeRel.Config.ScrollerConfigPane;
import DrabeRel.Database.DatabaseManager;
import DrabeRel.Database.SingerDatabaseEntry;
import DrabeRel.Filelist.FilelistPane;
import DrabeRel.Filler.FillerEntry;
import DrabeRel.Main;
import DrabeRel.Rotation.RotationEngine;
import DrabeRel.Rotation.RotationEntry;
import DrabeRel.Singer.Song;
import DrabeRel.Utils.Hash;
import DrabeRel.Utils.Msg;
import DrabeRel.Utils.ScrollEntry;
import DrabeRel.Utils.ScrollText;
import DrabeRel.Utils.Unzip;
import DrabeRel.Utils.ZipCipherExample;
import DrabeRel.Utils.ZipMessage;
import DrabeRel.XML.XMLParser;

import FensaLix.PlayerGUI;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.Format;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.StringTokenizer;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Level;

import javax.swing.Timer;

import org.apache.commons.io.FileUtils;

public class PlaylistEngine {
    private RotationEngine re = null;
    public PlaylistPane pp = null;
    private FilelistPane fp = null;
    private PlayerGUI mpg = null;
    public DatabaseManager dbm = null;
    private boolean startUp = true;
    boolean loadFromXml;

    /**
     * Static, so the closed state is shared by every engine instance and is saved with the state
     * file.
     */
    public static boolean sessionClosed = false;

    /**
     * 0 means unlocked; isSongEntryQueueLocked returns one of these or 0.
     */
    final int QUEUE_LOCK_TIME = 1;
    final int QUEUE_LOCK_DYNAMIC = 2;
    final int QUEUE_LOCK_RELATIVE = 3;
    final int QUEUE_LOCK_OVERRIDE = 4;

    Timer updatePlaylistTimer;

    public PlaylistEntry lastEntryPlayed;

    /**
     * Index into currentPlaylist of the entry last returned by getNextSong.
     */
    public int lastEntryIndex = 0;

    /**
     * CopyOnWriteArrayList lets the timer, the web update thread and the EDT iterate without
     * locking. Every write copies the list.
     */
    private java.util.List<PlaylistEntry> currentPlaylist = new CopyOnWriteArrayList<>();

    private java.util.logging.Logger logger;

    // Optional shared logger to centralize session log writes
    private DrabeRel.Simulation.SessionLogger sessionLogger;

    public void setSessionLogger(DrabeRel.Simulation.SessionLogger sl) {
        this.sessionLogger = sl;
    }

    // Per-file debug log for rotation/insert tracing. Written to <installDir>/data/.
    // Every message is also echoed to stdout.
    private java.io.PrintWriter rotationDebugWriter;

    /**
     * Opened lazily on first use. If opening fails, each later message tries again and is still
     * printed to stdout.
     */
    private void initRotationDebugFile() {
        if (rotationDebugWriter != null) {
            return;
        }
        try {
            java.io.File dir = DrabeRel.Main.appFile("data");
            if (!dir.exists()) {
                dir.mkdirs();
            }
            // Timestamped to the second, so each debug session gets its own file.
            String ts = new java.text.SimpleDateFormat("yyyy-MM-dd_HHmmss").format(new java.util.Date());
            java.io.File f = new java.io.File(dir, "rotation_debug_" + ts + ".txt");
            // Appending with auto-flush keeps the file current if the program stops without
            // closing it.
            rotationDebugWriter = new java.io.PrintWriter(new java.io.FileWriter(f, true), true);
            rotationDebugWriter.println("=== Rotation Debug Started: " + new java.util.Date() + " ===");
            System.out.println("[RotationDebug] Writing to " + f.getAbsolutePath());
        } catch (java.io.IOException e) {
            System.err.println("[RotationDebug] Failed to open debug file: " + e.getMessage());
        }
    }

    public void rotationDebug(String msg) {
        if (rotationDebugWriter == null) {
            initRotationDebugFile();
        }
        if (rotationDebugWriter != null) {
            rotationDebugWriter.println(msg);
        }
        System.out.println(msg);
    }

    public void closeRotationDebugFile() {
        if (rotationDebugWriter != null) {
            rotationDebugWriter.println("=== Rotation Debug Ended: " + new java.util.Date() + " ===");
            rotationDebugWriter.close();
            // Cleared so the next rotationDebug call opens a new file.
            rotationDebugWriter = null;
        }
    }

    public PlaylistEngine(boolean loadFromXml) {

        // Load the last saved listing
        if (loadFromXml) {
            // The saved state is loaded before the timer starts, so the first tick already sees
            // it.
            loadPlaylistEngineState();
        }

        // Ticks every second on the EDT.
        updatePlaylistTimer = new Timer(1000, new updatePlaylistListener());
        updatePlaylistTimer.start();

        logger = DrabeRel.Main.logNoticeToWebserver;
    }

    public PlaylistEngine() {
        // This instance has no timer and no logger; getPlaylistInsertPoint checks for the missing
        // timer.
        updatePlaylistTimer = null;
    }

    /**
     * Finds a position in the playlist that's not been played yet and also is
     * not locked in place.
     */
    public int getPlaylistInsertPoint(PlaylistEntry newPlaylistEntry) {

        // Stop the playlist update timer while we are generating the queue
        // insertion point
        if (updatePlaylistTimer != null) {
            updatePlaylistTimer.stop();
        }

        int newSingerTargetRotation = 0;
        int currentSingerTargetRotation = 0;
        int currEntryQueueLockType = 0;
        int insertAtIndex = 0;
        int numSingers = 0;

        // Grab the singer information data for this request
        RotationEntry newRotationEntry = re
                .getRotationEntry(newPlaylistEntry.singerHash);

        if (newPlaylistEntry.isStandbyEntry()) {
            // Add the song to the end of the playlist while we wait to decide if
            // this entry is good. The user can always drag the entry to a better
            // spot
            insertAtIndex = currentPlaylist.size();
        } else {
            // Lets process top down
            if (KaraokeConfigPane.GENERATE_ROTATION_DEBUG) {
                rotationDebug("Current Playlist size: " + currentPlaylist.size());
                rotationDebug("Looking to add: " + newPlaylistEntry.karaokeSingerName);
                rotationDebug("New Singer: " + newPlaylistEntry.isNewSinger);
                rotationDebug("Song File Name: " + newPlaylistEntry.songFileName);
                rotationDebug("Singer Target Rotation: " + newPlaylistEntry.targetRotation);
                rotationDebug("Singer Target Rotation Index: " + newPlaylistEntry.targetRotationIndex);
                rotationDebug("Singer Repeat Value: " + newPlaylistEntry.singerRepeatValue);
                rotationDebug("Rotation Logic follows:");
            }

            // insertAtIndex grows by one for every entry not broken on, so at a break it equals i.
            // If the loop runs to the end it equals the playlist size. Played, override and locked
            // entries are never broken on, so a new entry always lands after them.
            for (int i = 0; i < currentPlaylist.size(); i++) {
                PlaylistEntry currentPlaylistEntry = currentPlaylist.get(i);
                RotationEntry currentRotationEntry = re
                        .getRotationEntry(currentPlaylist.get(i).singerHash);

                currentSingerTargetRotation = currentPlaylistEntry.targetRotation;
                newSingerTargetRotation = newPlaylistEntry.targetRotation;

                // The lock type is worked out per index, so the same entry can be locked at one
                // position and free at another.
                currEntryQueueLockType = isSongEntryQueueLocked(currentPlaylistEntry, i);

                // Grab the total number of singers playing in this game.
                // If the RE is no longer running, treat all signups in the queue
                // as valid
                if (re != null) {
                    // Without a rotation engine the queue length stands in for the singer count.
                    // The new-singer priority branch also requires an engine, so it cannot fire in
                    // that case.
                    numSingers = re.getSingerCount();
                } else {
                    numSingers = currentPlaylist.size();
                }

                boolean isSongEntryQueueLocked = currentPlaylistEntry.locked;
                boolean bQueueLockFound = false; // Safety in case there's more then one
                // queue locked entry

                // Skip this entry since the song was played
                if (currentPlaylistEntry.played) {
                    // Ignore this one since the song was sung
                    if (KaraokeConfigPane.GENERATE_ROTATION_DEBUG) {
                        rotationDebug("Song was played. Skipping");
                    }
                } else if (currentPlaylistEntry.override) {
                    if (KaraokeConfigPane.GENERATE_ROTATION_DEBUG) {
                        rotationDebug("This song is locked or KJ override. Skiiping.");
                    }
                } else if (currentPlaylistEntry.isStandbyEntry) {
                    // Wait this is a standby entry. Lets insert here.
                    if (KaraokeConfigPane.GENERATE_ROTATION_DEBUG) {
                        rotationDebug("Marked as standby.");
                    }
                    break;
                } else if (currEntryQueueLockType == QUEUE_LOCK_TIME) {
                    // This entry is queue lock routine has taken over.
                    if (KaraokeConfigPane.GENERATE_ROTATION_DEBUG) {
                        rotationDebug("Skipping locked entry - Queue Lock Time.");
                    }
                } else if (currEntryQueueLockType == QUEUE_LOCK_DYNAMIC) {
                    // This entry is queue lock routine has taken over.
                    if (KaraokeConfigPane.GENERATE_ROTATION_DEBUG && !bQueueLockFound) {
                        rotationDebug("Skipping locked entry - Queue Lock Dynamic.");
                        bQueueLockFound = true;
                    }
                } else if (currEntryQueueLockType == QUEUE_LOCK_RELATIVE) {
                    // This entry is queue lock routine has taken over.
                    if (KaraokeConfigPane.GENERATE_ROTATION_DEBUG && !bQueueLockFound) {
                        rotationDebug("Skipping locked entry - Queue Lock Relative.");
                        bQueueLockFound = true;
                    }
                } else if (newPlaylistEntry.isNewSinger()
                        && currentRotationEntry.numberOfSongsSung() != 0
                        && KaraokeConfigPane.NEW_SINGER_PREFERENCE_FACTOR > 0
                        && re != null
                        && re.getSingerPosition(currentPlaylist.get(i).singerHash) >= (numSingers - 1) * (100 - KaraokeConfigPane.NEW_SINGER_PREFERENCE_FACTOR) / 100) {
                    // New singer priority: insert ahead of singers near the end of the rotation
                    if (KaraokeConfigPane.GENERATE_ROTATION_DEBUG) {
                        rotationDebug("ENTER: New Singer Priority: Singer "
                                + newPlaylistEntry.getSingerName() + " (factor="
                                + KaraokeConfigPane.NEW_SINGER_PREFERENCE_FACTOR + "%)");
                    }
                    // Breaking here puts the new singer ahead of a singer who has sung and whose
                    // rotation position is at or past (numSingers - 1) * (100 - factor) / 100,
                    // using integer division. With 10 singers and a factor of 30 the threshold is
                    // 9 * 70 / 100 = 6, so positions 6 to 9 can be passed. A factor of 100 gives
                    // threshold 0, so any singer who has sung can be passed.
                    break;
                } else if (newSingerTargetRotation < currentSingerTargetRotation
                        && !(newPlaylistEntry.isNewSinger() && KaraokeConfigPane.NEW_SINGER_PREFERENCE_FACTOR > 0)) {
                    // The logic here is that the singer has not sung yet in the
                    // current rotation so is eligible
                    if (KaraokeConfigPane.GENERATE_ROTATION_DEBUG) {
                        rotationDebug("Singer has not sung yet in this rotation. Entered here.");
                    }
                    // A lower target rotation goes ahead of this entry. This branch is skipped for
                    // new singers while the preference factor is above 0, so the branch above
                    // alone decides where they go ahead.
                    break;
                } else if (newSingerTargetRotation == currentSingerTargetRotation) {
                    // Once the singer is in this rotation, they go ahead of the
                    // entry being examined if their rotation position is lower
                    if (KaraokeConfigPane.GENERATE_ROTATION_DEBUG) {
                        rotationDebug("Newsingertargetrotation == currentSingerTargeRotation");
                    }
                    // With a factor above 50, a first-time singer with only this one song queued
                    // goes ahead of the first entry in the same round whose singer has already
                    // sung.
                    if (KaraokeConfigPane.NEW_SINGER_PREFERENCE_FACTOR > 50
                            && currentRotationEntry.numberOfSongsSung() >= 1
                            && newRotationEntry.numberOfSongsSung() == 0
                            && newRotationEntry.numberOfSongsInQueue() == 1) {
                        if (KaraokeConfigPane.GENERATE_ROTATION_DEBUG) {
                            rotationDebug("New singers preferred. Adding to top of rotation");
                        }
                        break;
                    } else if (re != null && re.getSingerPosition(newPlaylistEntry.singerHash) >= 0) {
                        // Since we have a RE, we could use one last check, and
                        // so long as the new singer comes before the singer of
                        // the current entry (assuming the RE is updated
                        // correctly) the singer should be inserted here
                        if (re != null && re.getSingerPosition(newPlaylistEntry.singerHash) < re.getSingerPosition(currentPlaylist.get(i).singerHash)) {
                            if (KaraokeConfigPane.GENERATE_ROTATION_DEBUG) {
                                rotationDebug("New target rotation index is less than current playlist item.");
                                rotationDebug("New target rotation index = " + newPlaylistEntry.targetRotationIndex);
                                rotationDebug(currentPlaylistEntry.songTitle + " rotation index = " + currentPlaylistEntry.targetRotationIndex);
                            }
                            break;
                        }
                    }
                }
                // Keep looping through the list if the singer is not eligible to
                // sing yet no matter what round he's on.
                insertAtIndex++;
            }
        }

        // insertAtIndex never exceeds the size, because it grows at most once per entry. Both
        // remaining branches give the end of the list.
        if (insertAtIndex < currentPlaylist.size()) {
            // You can insert at the current index so leave as is
        } else if (insertAtIndex > currentPlaylist.size()) {
            // Houston! We have a problem!
            if (KaraokeConfigPane.GENERATE_ROTATION_DEBUG) {
                rotationDebug("ERROR! insertIndex exceeded playlist size!! playlist size = "
                        + currentPlaylist.size()
                        + " and insertAtIndex = "
                        + insertAtIndex);
            }
            insertAtIndex = currentPlaylist.size();
        } else {
            // Put it at the end since we flowed through the list.
            insertAtIndex = currentPlaylist.size();
        }

        // Since we are done with the generation of the insertPoint, start the
        // playlist timer back up
        if (updatePlaylistTimer != null) {
            updatePlaylistTimer.start();
        }
        return insertAtIndex;
    }

    /**
     * Enqueue a filler song at the end of the playlist.
     * Fillers are marked override so rotation logic skips them.
     */
    public void enqueueFillerSong(FillerEntry entry) {
        PlaylistEntry ple = new PlaylistEntry();
        ple.isFiller = true;
        ple.karaokeSingerName = "Filler";
        // An empty singer hash keeps removeQueuedSong from touching the rotation for fillers.
        ple.singerHash = "";
        ple.songTitle = entry.displayName;
        // songFileName is the filler's file name (empty for URL fillers)
        ple.songFileName = entry.isUrl() ? "" : entry.displayName;
        // URL fillers keep an empty file name and path; getNextSong uses the empty name and an
        // "http" songHash to send them to the filler player.
        if (entry.isUrl()) {
            ple.songPath = "";
        } else {
            File ef = new File(entry.path);
            ple.songPath = (ef.getParent() != null) ? ef.getParent() : "";
        }
        // songHash holds the filler's path or URL
        ple.songHash = entry.path;
        if (!entry.isUrl() && mpg != null && mpg.playerEngine != null && mpg.playerEngine.bassPlayer != null) {
            ple.songLength = mpg.playerEngine.bassPlayer.getSongLength(entry.path);
        } else {
            ple.songLength = 0;
        }
        // The insertion scan never stops at an override entry, so rotation requests never land
        // directly ahead of a filler.
        ple.override = true;
        ple.timeEntered = java.util.Calendar.getInstance();
        try {
            // timeEntered is part of the hash input, so the same filler queued twice gets distinct
            // entry hashes.
            ple.entryHash = Hash.SHA1("filler:" + entry.path + ple.timeEntered);
        } catch (Exception ex) {
            ple.entryHash = "filler-" + System.currentTimeMillis();
        }
        // Append at end of queue — FIFO order.
        currentPlaylist.add(ple);
        updatePlaylist();
    }

    /**
     * Add an entry to the playlist which is assumed to be good.
     */
    public void addEntryToPlaylist(int index, PlaylistEntry playlistEntry) {
        // Check the DB for a cached length; otherwise leave at 0 and scan in the background
        if (playlistEntry.songLength <= 0 && dbm != null && playlistEntry.songHash != null) {
            // A cached length of 0 or less counts as unknown and starts a background scan.
            Song dbSong = dbm.mdb.getSongByHash(playlistEntry.songHash);
            if (dbSong != null && dbSong.getSongLength() > 0) {
                playlistEntry.songLength = dbSong.getSongLength();
            } else {
                // Leave songLength = 0 and scan length in background
                playlistEntry.songLength = 0;
                scanEntryLengthAsync(playlistEntry);
            }
        }
        // The index must lie between 0 and the list size, inclusive.
        currentPlaylist.add(index, playlistEntry);
        updatePlaylist();

        // ── Push this new entry to the scroller immediately ────────────
        if (mpg != null) {
            mpg.setScrollEntries(getScrollEntries());
        }
    }

    /**
     * Scan song length in a background thread, then update the DB and playlist.
     * This avoids blocking the EDT for long scans.
     */
    private void scanEntryLengthAsync(final PlaylistEntry entry) {
        // Without the file pane, the database or a database row, the length stays 0 and no scan
        // runs.
        if (entry == null || entry.songHash == null || fp == null || dbm == null) {
            return;
        }
        final Song dbSong = dbm.mdb.getSongByHash(entry.songHash);
        if (dbSong == null) {
            return;
        }

        // SwingWorker calls done() on the EDT — safe to mutate entry fields
        javax.swing.SwingWorker<Integer, Void> sw = new javax.swing.SwingWorker<Integer, Void>() {
            @Override
            protected Integer doInBackground() {
                try {
                    return fp.getSongLength(dbSong);
                } catch (Exception ex) {
                    System.err.println("[Queue] Background scan failed for " + entry.songTitle + ": " + ex.getMessage());
                    // -1 means failure; done() marks the entry bad and stores the failure in the
                    // database.
                    return -1;
                }
            }

            @Override
            protected void done() {
                int len;
                try {
                    len = get();
                } catch (Exception ex) {
                    len = -1;
                }
                // The entry object is updated even if it has left the queue since the scan
                // started.
                if (len > 0) {
                    entry.songLength = len;
                    entry.error = false;
                    dbm.mdb.updateSongLength(entry.songHash, len, false);
                    System.out.println("[Queue] Background scan for " + entry.songTitle + ": " + len + "s (cached to DB)");
                } else {
                    entry.songLength = 0;
                    entry.error = true;
                    dbm.mdb.updateSongLength(entry.songHash, 0, true);
                    System.err.println("[Queue] Background scan FAILED for " + entry.songTitle + " — marking bad");
                }
                // Refresh the queue pane to show updated length
                if (pp != null) {
                    pp.update(currentPlaylist);
                }
            }
        };
        sw.execute();
    }

    /**
     * Remove all entries for a singer based on their Singer Hash so we can do
     * the remove all processing.
     *
     * @param singerHash
     */
    public void removeAllEntryForSinger(String singerHash) {
        // Run all the singer's entries from the last to first entered (i.e. check by index number)
        for (int i = currentPlaylist.size() - 1; i > -1; i--) {
            // Walking from the end keeps the indexes of entries not yet visited unchanged while
            // entries are removed.
            if (currentPlaylist.get(i).singerHash.equalsIgnoreCase(singerHash)) {
                currentPlaylist.remove(i);
            }
        }
        updatePlaylist();
    }

    /**
     * Find and change all instances of a certain singer's name when it gets
     * changed.
     *
     * @param singerHash
     * @param newName
     */
    public void changeSingerName(String singerHash, String newName) {
        // Run all the singer's entries from the last to first entry (i.e. check by index number)
        for (int i = currentPlaylist.size() - 1; i > -1; i--) {
            if (currentPlaylist.get(i).singerHash.equalsIgnoreCase(singerHash)) {
                currentPlaylist.get(i).karaokeSingerName = newName;
            }
        }
        updatePlaylist();
    }

    /**
     * Replace song data in a playlist entry. Defaults to KJ queue type.
     */
    public boolean replaceSong(String playlistEntryHash, Song s) {
        return replaceSong(playlistEntryHash, s, 0, 0, "KJ");
    }

    /**
     * Replace song data in a playlist entry with pitch, tempo, and queue type.
     */
    public boolean replaceSong(String playlistEntryHash, Song s, int pitch, int tempo, String queueType) {
        int i = 0;
        for (i = 0; i < currentPlaylist.size(); i++) {
            // Only the first unplayed entry with this hash is changed; played entries are never
            // rewritten.
            if (currentPlaylist.get(i).entryHash.equals(playlistEntryHash) && currentPlaylist.get(i).played != true) {
                PlaylistEntry ple = currentPlaylist.get(i);
                ple.replaceSong(s);
                ple.error = false;
                ple.pitchTweak = pitch;
                ple.speedTweak = tempo;
                ple.type = queueType;

                // Ensure length is populated so time-to-play calculates correctly
                if (ple.songLength <= 0) {
                    scanEntryLengthAsync(ple);
                }
                updatePlaylist();
                return true;
            }
        }
        return false;
    }

    /**
     * Toggle the played status of a queue entry.
     */
    public boolean toggleSongPlayedStatus(String playlistEntryHash) {
        int i = 0;
        for (i = 0; i < currentPlaylist.size(); i++) {
            if (currentPlaylist.get(i).entryHash.equals(playlistEntryHash)) {
                // Only the flag is flipped; rotation counts are not changed.
                currentPlaylist.get(i).played = !currentPlaylist.get(i).played;
                updatePlaylist();
                return true;
            }
        }
        return false;
    }

    /**
     * Swap the songs of two queued entries. Both entries must not be played.
     *
     * @param entry1Hash entryHash of first queue entry
     * @param entry2Hash entryHash of second queue entry
     * @return true if swap succeeded
     */
    public boolean swapQueuedSongs(String entry1Hash, String entry2Hash) {
        int index1 = -1;
        int index2 = -1;
        for (int i = 0; i < currentPlaylist.size(); i++) {
            if (currentPlaylist.get(i).entryHash.equals(entry1Hash)) {
                index1 = i;
            }
            if (currentPlaylist.get(i).entryHash.equals(entry2Hash)) {
                index2 = i;
            }
            // Stops once both hashes are found. If both hashes are the same, the entry is swapped
            // with itself.
            if (index1 > -1 && index2 > -1) {
                break;
            }
        }
        if (index1 <= -1 || index2 <= -1) {
            return false;
        }
        // Look up both songs from the database
        Song song1 = dbm.mdb.getSongByHash(currentPlaylist.get(index1).songHash);
        Song song2 = dbm.mdb.getSongByHash(currentPlaylist.get(index2).songHash);
        if (song1 == null || song2 == null) {
            return false;
        }
        // Both entries must not be played
        if (currentPlaylist.get(index1).played || currentPlaylist.get(index2).played) {
            return false;
        }
        // Swap the song data
        currentPlaylist.get(index1).replaceSong(song2);
        currentPlaylist.get(index2).replaceSong(song1);
        updatePlaylist();
        return true;
    }

    /**
     * Remove a queued song entry from the playlist. Works on both played and
     * unplayed entries.
     *
     * @param entryHash The entry hash of the queue entry to remove
     * @return true if entry was found and removed, false otherwise
     */
    public boolean removeQueuedSong(String entryHash) {
        int i = 0;
        boolean matchFound = false;
        String singerHash = null;
        String singerName = null;
        String songTitle = null;

        for (i = 0; i < currentPlaylist.size(); i++) {
            if (currentPlaylist.get(i).entryHash.equals(entryHash)) {
                // Only update the rotation for unplayed entries
                if (!currentPlaylist.get(i).played) {
                    // singerHash stays null for played entries, so only removing an unplayed entry
                    // updates the rotation.
                    singerHash = currentPlaylist.get(i).singerHash;
                }
                // Capture singer/song for session logging before removal
                singerName = currentPlaylist.get(i).karaokeSingerName;
                songTitle = (currentPlaylist.get(i).songTitle != null) ? currentPlaylist.get(i).songTitle : "";
                // Remove the entry from the playlist
                currentPlaylist.remove(i);
                matchFound = true;
                break;
            }
        }

        if (matchFound) {
            // Only update the rotation for unplayed entries
            if (singerHash != null && !singerHash.isEmpty()) {
                re.updateRotationEntrySongsSung(singerHash);
            }
            // Log the remove to the centralized session log if available
            if (sessionLogger != null && sessionLogger.isActive() && singerName != null) {
                // Played entries are logged with an empty singer hash.
                sessionLogger.logRemove(singerName, (singerHash != null ? singerHash : ""), songTitle, entryHash);
            }
            // Push update to UI and webserver
            updatePlaylist();
            return true;
        }

        return false;
    }

    /**
     * Find a given song request's song hash based on the entry hash.
     *
     * @param playlistEntryHash
     * @return the song hash of the unplayed entry, or null
     */
    public String getSongHashFromPlaylistEntryHash(String playlistEntryHash) {
        int i = 0;
        for (i = 0; i < currentPlaylist.size(); i++) {
            if (currentPlaylist.get(i).entryHash.equals(playlistEntryHash) && currentPlaylist.get(i).played != true) {
                return currentPlaylist.get(i).songHash;
            }
        }
        return null;
    }

    /**
     * Procedure called to find a request that matches a request hash that's used
     * to prevent duplicate records from being added. The request record returned
     * may be compared for tweaks.
     *
     * @param requestHash
     * @return the matching entry, or null
     */
    public PlaylistEntry checkIfRequestHashExists(String requestHash) {
        int i = 0;
        for (i = 0; i < currentPlaylist.size(); i++) {
            // Entries with no request hash never match, so only requests that carry a hash are
            // checked for duplicates.
            if (currentPlaylist.get(i).requestHash != null && currentPlaylist.get(i).requestHash.length() >= 1 && currentPlaylist.get(i).requestHash.equals(requestHash)) {
                // Request must exist, return what we see
                return currentPlaylist.get(i);
            }
        }
        return null;
    }

    /**
     * Find and return the singerHash of a playlist entry.
     *
     * @param playlistEntryHash
     * @return the singer hash, or null
     */
    public String getSingerHash(String playlistEntryHash) {
        int i = 0;
        for (i = 0; i < currentPlaylist.size(); i++) {
            if (currentPlaylist.get(i).entryHash.equals(playlistEntryHash)) {
                return currentPlaylist.get(i).singerHash;
            }
        }
        return null;
    }

    /**
     * Find and return a playlist entry based on the entryHash
     *
     * @param playlistEntryHash
     * @return the entry, or null
     */
    public PlaylistEntry getPlaylistEntryFromHash(String playlistEntryHash) {
        int i = 0;
        for (i = 0; i < currentPlaylist.size(); i++) {
            if (currentPlaylist.get(i).entryHash.equals(playlistEntryHash)) {
                return currentPlaylist.get(i);
            }
        }
        return null;
    }

    /**
     * Return all of a singer's unplayed queued songs/videos.
     *
     * @param singerHash
     * @return the unplayed entries of the singer
     */
    public ArrayList<PlaylistEntry> getSingerQueuedSongList(String singerHash) {
        ArrayList<PlaylistEntry> songList = new ArrayList<>();
        for (int i = 0; i < currentPlaylist.size(); i++) {
            if (currentPlaylist.get(i).singerHash.equals(singerHash) && currentPlaylist.get(i).played == false) {
                songList.add(currentPlaylist.get(i));
            }
        }
        return songList;
    }

    /**
     * Play the specific song on the deck that's passed through
     *
     * @param f
     * @return true if playback started
     */
    public boolean playSong(@SuppressWarnings("UnusedParameters") java.io.File f, int pitch, int tempo, boolean autoPlay) {
        boolean success = false;

        mpg.externalRequestStopPlay();
        success = mpg.externalRequestSongPlay(f, pitch, tempo);
        if (!success) {
            // Set flag to bad.
            currentPlaylist.get(lastEntryIndex).error = true;
            fp.markFileBad(currentPlaylist.get(lastEntryIndex).songHash);
            updatePlaylist();
            checkAutoPlay();
        } else {
            updatePlaylist();
        }
        return success;
    }

    /**
     * Reverts the last played entry back to unplayed status.
     */
    public void revertLastPlayed() {
        if (lastEntryPlayed == null) {
            return;
        }
        // Find the entry and revert it to unplayed
        if (lastEntryIndex >= 0 && lastEntryIndex < currentPlaylist.size()) {
            PlaylistEntry entry = currentPlaylist.get(lastEntryIndex);
            // Make sure it's the same entry we think we're reverting
            if (entry == lastEntryPlayed && entry.played) {
                entry.played = false;
                entry.promotedAt = null;
                System.out.println("[PlaylistEngine] Reverted to unplayed: " + entry.karaokeSingerName + " - " + entry.songTitle + " (index " + lastEntryIndex + ")");
                lastEntryPlayed = null;
                lastEntryIndex = 0;
                updatePlaylist();
                savePlaylistEngineState();
            }
        }
    }

    private class updatePlaylistListener implements ActionListener {

        public void actionPerformed(ActionEvent e) {
            // Before the pane is registered, each one-second tick pushes a full update; afterwards
            // only the times are refreshed.
            if (startUp) {
                updatePlaylist();
            }
            // Always refresh the playlist times
            updatePlaylistTimes();
        }
    }

    /**
     * Returns 0 when unlocked, otherwise one of the QUEUE_LOCK constants. The checks run in
     * priority order, so an entry matching several locks reports the first one.
     */
    public int isSongEntryQueueLocked(PlaylistEntry ple, int entryIndex) {
        // ENTRY HAS DEFINED ITSELF AS A STANDBY SO QUEUE LOCK SHOULD BE SKIPPED
        if (ple.isStandbyEntry) {
            return 0;
        }

        // QUEUE TIMER LOCK
        if (!KaraokeConfigPane.NO_MAX_SINGER_WAIT_TIME && KaraokeConfigPane.MAX_SINGER_WAIT_TIME > 0) {
            // Times are compared in whole seconds; MAX_SINGER_WAIT_TIME is in minutes. At 30
            // minutes, an entry queued more than 1800 s ago is time-locked, but only for that
            // singer's earliest unplayed song.
            if ((Calendar.getInstance().getTimeInMillis() / 1000 - ple.timeEntered.getTimeInMillis() / 1000) > (KaraokeConfigPane.MAX_SINGER_WAIT_TIME * 60)) {
                // Only apply timer locking to the singer's first unplayed song.
                if (isSingersFirstUnplayedEntry(ple.singerHash, entryIndex)) {
                    return QUEUE_LOCK_TIME;
                }
            }
        }

        // DYNAMIC QUEUE LOCK
        if (currentPlaylist.size() > KaraokeConfigPane.DYN_LOCK_MIN_QUEUED && entryIndex < KaraokeConfigPane.DYN_LOCK_NUM_SONGS) {
            return QUEUE_LOCK_DYNAMIC;
        }

        // RELATIVE QUEUE LOCK
        if (KaraokeConfigPane.RELATIVE_LOCK <= 100 && currentPlaylist.size() > 1) {
            // Determine the entry index in percentage terms
            if (((entryIndex + 1) * 100 / currentPlaylist.size()) <= KaraokeConfigPane.RELATIVE_LOCK) {
                // Position is (index + 1) * 100 / size with integer division. With 10 entries and
                // RELATIVE_LOCK 20, indexes 0 (10%) and 1 (20%) are locked. At 100, every entry is
                // locked once the list holds two or more.
                return QUEUE_LOCK_RELATIVE;
            }
        }

        // IS THE ENTRY MARKED AS AN OVERRIDE?
        if (ple.override) {
            // getPlaylistInsertPoint tests the override flag before the lock type, so this value
            // is not acted on there.
            return QUEUE_LOCK_OVERRIDE;
        }

        // RETURN UNLOCKED NOW THAT ALL TESTS HAVE NOT FULFILLED
        return 0;
    }

    /**
     * Checks whether the entry at entryIndex is this singer's first unplayed song.
     * Scans all entries BEFORE this one; if any unplayed entry shares the same
     * singerHash, this is NOT the singer's first song.
     *
     * @param singerHash The singer's hash
     * @param entryIndex The index of the entry being checked
     * @return true if this is the singer's first unplayed song
     */
    private boolean isSingersFirstUnplayedEntry(String singerHash, int entryIndex) {
        // An entry without a singer hash is always treated as that singer's first.
        if (singerHash == null) {
            return true;
        }
        for (int i = 0; i < currentPlaylist.size() && i < entryIndex; i++) {
            PlaylistEntry earlier = currentPlaylist.get(i);
            if (!earlier.played && singerHash.equalsIgnoreCase(earlier.singerHash)) {
                return false;
            }
        }
        return true;
    }

    public void updatePlaylist() {
        // startUp is cleared on the first call with a pane registered; until then the timer keeps
        // calling this.
        if (pp != null && currentPlaylist != null && startUp) {
            startUp = false;
        }

        if (pp != null) {
            // Passes it verbatim
            pp.update(currentPlaylist);
        }

        // Every call writes the state file and starts a web update thread, so it is not cheap to
        // call in a loop.
        savePlaylistEngineState();
        updateWebServerPlaylist();

    }

    public boolean checkAutoPlay() {
        // Needs a registered player. Always returns true, whether or not playback started.
        if (currentPlaylist.size() >= 1
                && (mpg.isPlaying() != true && mpg.isPaused() != true)) {
            // Playlist needs an auto start of playback. Defined in KaraokeConfig
            if (KaraokeConfigPane.START_PLAYLIST_FIRST_ENQUEUE) {
                // Send a play song request to PlayerGUI
                SongFile sf = getNextSong(-1);

                if (sf != null) {
                    if (!playSong(sf.file, sf.pitch, sf.tempo, true)) {
                        // The playback failed
                        checkAutoPlay();
                    }
                }
            }
        }
        return true;
    }

    private void updatePlaylistTimes() {
        if (pp != null && currentPlaylist != null && !currentPlaylist.isEmpty()) {
            pp.updatePlaylistTimes(currentPlaylist);
        }
    }

    /**
     * Override the position of a song in the queue and lock it in that place.
     *
     * @param oldIndex
     * @param newIndex
     */
    public void overridePlaylistEntryQueueLocation(int oldIndex, int newIndex) {
        // First to preserve the index we will remove the entry of interest and store it
        PlaylistEntry ple = currentPlaylist.get(oldIndex);
        // Already played songs cannot be moved.
        if (ple.played) {
            return;
        }

        // The hole in the new Queue location can't be filled by a previously played entry, since they are not counted in the GUI
        if (currentPlaylist.get(newIndex).played) {
            return;
        }

        // Remove this index entry from the playlist.
        currentPlaylist.remove(oldIndex);

        // The index is applied to the list after the removal. Moving A from 0 to 2 in [A,B,C,D]
        // gives [B,C,A,D], and moving D from 3 to 1 gives [A,D,B,C]. Both indexes must be valid
        // for the list before the change.
        int targetIndex = newIndex; // add ple at the exact drop drop target requested

        // Force override flag on for this entry
        ple.override = true;
        // Override and locked keep the rotation insertion scan from placing new requests ahead of
        // the entry at this spot.
        ple.locked = true;

        // Now place the PlaylistEntry into the requested queue location
        currentPlaylist.add(targetIndex, ple);

        // Log the move to the centralized session log if available
        if (sessionLogger != null && sessionLogger.isActive()) {
            sessionLogger.logMove(oldIndex, targetIndex, ple.karaokeSingerName, (ple.songTitle != null ? ple.songTitle : ""));
        }

        // NOTE: Rotation engine is NOT updated here. The moved song keeps its original
        // rotation position and credit cost as if no reordering occurred.
        savePlaylistEngineState();
        updatePlaylist();

    }

    /**
     * Clear the current playlist from memory and update the PlaylistPanel.
     */
    public void clearCurrentPlaylist() {
        currentPlaylist.clear();
        updatePlaylist();
        savePlaylistEngineState();
    }

    /**
     * Save the current state of the playlist engine
     */
    public void savePlaylistEngineState() {
        // Strip filler entries from the saved copy
        // so they don't persist across restarts.
        PlaylistEngineState pes = new PlaylistEngineState();
        List<PlaylistEntry> saveList = new ArrayList<>();
        for (PlaylistEntry e : currentPlaylist) {
            // Fillers are left out, so they do not come back after a restart.
            if (!e.isFiller) {
                saveList.add(e);
            }
        }
        pes.currentPlaylist = new ArrayList<>(saveList);
        pes.sessionClosed = sessionClosed;
        XMLParser.writePlaylistEngineState(pes);
    }

    /**
     * Loads a Playlist engine state object and set this object to it
     */
    private void loadPlaylistEngineState() {
        PlaylistEngineState pes = XMLParser.loadPlaylistEngineState();

        if (pes == null) {
            return;
        }
        // Replaces the list object; anyone holding the old list keeps the old contents.
        currentPlaylist = new CopyOnWriteArrayList<>(pes.currentPlaylist);
        sessionClosed = pes.sessionClosed;
        // On startup, reset error flags so they can be retried.
        for (PlaylistEntry e : currentPlaylist) {
            // Error flags are cleared so bad entries are tried again after a restart.
            if (e.error) {
                e.error = false;
            }
        }
    }

    /**
     * Returns the current playlist.
     *
     * @return the current playlist
     */
    public java.util.List<PlaylistEntry> getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Counts only unplayed entries.
     */
    public int getPlaylistSize() {
        int size = 0;
        for (int i = 0; i < currentPlaylist.size(); i++) {
            if (currentPlaylist.get(i).played == false) {
                size++;
            }
        }
        return size;
    }

    /**
     * Mark the top unplayed song of the playlist as played.
     */
    public void dequeueTopSong() {
        // Find the first unplayed entry and mark it as played (dequeue)
        for (int i = 0; i < currentPlaylist.size(); i++) {
            if (!currentPlaylist.get(i).played) {
                // Marks the entry played without playing it. The round is moved to its target
                // rotation only when that is above 0.
                currentPlaylist.get(i).played = true;
                // Log dequeue to session log
                if (sessionLogger != null && sessionLogger.isActive()) {
                    sessionLogger.logDequeue(currentPlaylist.get(i).karaokeSingerName, currentPlaylist.get(i).singerHash, (currentPlaylist.get(i).songTitle != null ? currentPlaylist.get(i).songTitle : ""));
                }
                // Update rotation engine so the singer is marked as having sung this round
                if (re != null) {
                    re.updateRotationEntrySongsSung(currentPlaylist.get(i).singerHash);

                    // Update the rotation's current round to match the dequeued entry's targetRotation.
                    if (currentPlaylist.get(i).targetRotation > 0) {
                        re.setCurrentRotationRound(currentPlaylist.get(i).targetRotation);
                    }
                }
                updatePlaylist();
                return;
            }
        }
    }

    /**
     * Get the number of unplayed songs currently in the queue for a specific singer.
     */
    public int getSongsInQueueForSinger(String singerHash) {
        if (singerHash == null) {
            return 0;
        }
        int count = 0;
        for (PlaylistEntry e : currentPlaylist) {
            if (!e.played && singerHash.equalsIgnoreCase(e.singerHash)) {
                count++;
            }
        }
        return count;
    }

    /**
     * Move an entry within the queue without locking it.
     *
     * NOTE: This is intentionally kept separate from overridePlaylistEntryQueueLocation
     * which locks the entry. This method just moves it.
     *
     * @param fromIndex Current position in the queue
     * @param toIndex Desired position in the queue
     */
    public void moveEntry(int fromIndex, int toIndex) {
        if (fromIndex < 0 || fromIndex >= currentPlaylist.size()) {
            return;
        }
        // Checked against the size before removal. A toIndex of size - 1 is still valid afterwards
        // and appends.
        if (toIndex < 0 || toIndex >= currentPlaylist.size()) {
            return;
        }
        if (fromIndex == toIndex) {
            return;
        }

        // Remove from old position and insert at new position
        PlaylistEntry entry = currentPlaylist.remove(fromIndex);
        // Same index rule as overridePlaylistEntryQueueLocation, but the entry's flags are left as
        // they are, so later inserts can still go ahead of it.
        currentPlaylist.add(toIndex, entry);

        // Update the display
        updatePlaylist();
    }

    /**
     * Returns null when the entry is not an unplayed entry at or below highestEntry. Needs a
     * registered player.
     */
    public ArrayList<BribeTableEntry> getBribeCostTable(String entryHash) {
        ArrayList<BribeTableEntry> bribeTable = new ArrayList<>();
        int entryPos = -1;
        int entryRound = -1;
        int entryIndex = -1;

        PlaylistEntry ple = null;

        int highestEntry = 0;
        int timeleft = 0;

        if (mpg.isPlaying()) {
            timeleft = getCurrentSongPlayingPosition();
            // When the playing song has less than MIN_TIME_TO_BUMP_HIGHEST left, index 0 is left
            // out of both the search and the table, so nobody can jump to the top.
            if (timeleft < Main.cp.bcp.MIN_TIME_TO_BUMP_HIGHEST) {
                highestEntry = 1;
            }
        }

        // Grab the entryPos and ple to work with
        for (int i = highestEntry; i < currentPlaylist.size(); i++) {
            if (currentPlaylist.get(i).played == false && currentPlaylist.get(i).entryHash.equals(entryHash)) {
                entryPos = i;
                ple = currentPlaylist.get(i);
                break;
            }
        }

        if (entryPos <= -1) {
            return null;
        }

        // All should be loaded nicely now, looks like the entry was found
        // Now process the table
        int cost = 0;
        int roundDifference = 0;

        // Walks bottom-up so the cost builds up with each entry passed. The condition is the same
        // as i >= highestEntry.
        for (int i = currentPlaylist.size() - 1; i + 1 >= highestEntry + 1; i--) {
            // Already sung then skip
            if (currentPlaylist.get(i).played == false) {
                BribeTableEntry bte = new BribeTableEntry();
                // If current position is below or equal to the position for the submitted singer, then skip
                if (i >= entryPos) {
                    // Entries at or below the requester's own position cost nothing to pass.
                    bte.costToSkip = 0;
                    bte.costToSkipCents = 0;
                } else {
                    // Cost for each skip is defined in the BribeConfigPane.
                    if (!currentPlaylist.get(i).override && currentPlaylist.get(i).bribeValue == 0 && ((ple.originalRotation - currentPlaylist.get(i).targetRotation) > roundDifference)) {
                        // roundDifference only grows as the walk moves up. Only plain entries (not
                        // override, not bribed) raise it, and every higher entry is then priced at
                        // that difference.
                        roundDifference = ple.originalRotation - currentPlaylist.get(i).targetRotation;
                    }

                    if (roundDifference < 1) {
                        // base cost then
                        cost += Main.cp.bcp.COST_PER_SKIP;
                    } else {
                        // Integer order matters: COST_PER_SKIP * ROUND_MULTIPLIER / 100 is
                        // truncated first, then multiplied by roundDifference + 1. With 100 and
                        // 150 and a difference of 1, each skip adds 150 * 2 = 300.
                        cost += (Main.cp.bcp.COST_PER_SKIP * Main.cp.bcp.ROUND_MULTIPLIER / 100
                                * (roundDifference + 1));
                    }
                    // Only the reported figure is raised to MIN_BRIBE_COST; the running total is
                    // not. With a base of 100 per skip, the three entries above the requester add
                    // up to 100, 200 and 300 cents, and a 150 minimum shows the first as 150.
                    // costToSkip is the cents value truncated to whole units.
                    bte.costToSkipCents = Math.max(cost, Main.cp.bcp.MIN_BRIBE_COST);
                    bte.costToSkip = bte.costToSkipCents / 100;
                }

                bte.bribeValue = currentPlaylist.get(i).bribeValue;
                bte.karaokeSingerName = currentPlaylist.get(i).karaokeSingerName;
                bte.locked = currentPlaylist.get(i).locked;
                bte.override = currentPlaylist.get(i).override;
                bte.round = currentPlaylist.get(i).targetRotation;
                bte.roundIndex = currentPlaylist.get(i).targetRotationIndex;
                bte.songTitle = currentPlaylist.get(i).songTitle;
                bte.entryHash = currentPlaylist.get(i).entryHash;
                bte.roundDifference = "" + roundDifference;
                // Determine if they are singing twice in a row
                bte.newsinger = (currentPlaylist.get(i).singerRepeatValue == 1);
                bribeTable.add(bte);
            }
        }
        // Reversed so the table reads top-down, with a 1-based display index.
        Collections.reverse(bribeTable);
        for (int i = 0; i < bribeTable.size(); i++) {
            bribeTable.get(i).index = i + 1;
        }
        return bribeTable;
    }

    /**
     * Runs a chain of checks where each step only runs while msg.status is still true; the last
     * failure decides the message. Needs the database, rotation engine and playlist pane to be
     * registered.
     */
    public Msg processBribeRequest(String cost, String singerHash, String entryHash, String skipHash) {
        Msg msg = new Msg();
        msg.status = true;

        SingerDatabaseEntry sdbe = dbm.sdb.getUserByHash(singerHash);
        PlaylistEntry entry = getPlaylistEntryFromHash(entryHash);
        PlaylistEntry skip = getPlaylistEntryFromHash(skipHash);

        // Sanity checks
        if (sdbe == null || entry == null || skip == null) {
            msg.status = false;
            msg.message = "ERROR! Playlist has been modified and bribe cannot be processed. Try again.";
        }

        // Is this the singer requesting?
        if (msg.status) {
            if (!sdbe.singerHash.equals(entry.singerHash)) {
                msg.status = false;
                msg.message = "ERROR! Singer does not match playlist entry, cannot process bribe request. Try again.";
            } else {
                // If either of these has been played... Stop!
                if (entry.played || skip.played) {
                    // Error!
                    msg.status = false;
                    msg.message = "ERROR! Either your song or the skip skip have already been played. Bribe request aborted.";
                }
            }
        }

        // Verify the bribe they are offering is valid.
        int currentCost = -999;
        if (msg.status) {
            // Check that they are offering correct amount
            ArrayList<BribeTableEntry> bribeTable = getBribeCostTable(entryHash);

            // Make sure the cost offered mtches the cost in the table
            for (int i = 0; bribeTable != null && i < bribeTable.size(); i++) {
                if (bribeTable.get(i).entryHash.equals(skipHash)) {
                    currentCost = bribeTable.get(i).costToSkipCents;
                    break;
                }
            }
            // The offered amount must equal the current table price in cents, so an offer made
            // against an older table is rejected. Non-numeric input parses to 0, and the -999
            // start value can never match.
            if (currentCost == safeParseInt(cost) && currentCost > -1) {
                // Things are verified and confirmed.
            } else {
                msg.status = false;
                msg.message = "ERROR! Playlist has been updated, please try your bribe request again.";
            }
        }

        // This check runs whether or not the earlier checks passed, and replaces their message
        // when it fails.
        if (sdbe != null && sdbe.creditBalance < currentCost) {
            msg.status = false;
            msg.message = "ERROR! Playlist has been updated, you don't have enough credits for this jump!";
        }

        // If that passed too, the next step is to remove the current entry from where it appears
        // relative to the skip value (the next order of operations)
        boolean matchFound = false;
        int oldIndex = 0;
        if (msg.status) {
            for (int i = 0; i < currentPlaylist.size(); i++) {
                if (currentPlaylist.get(i).entryHash.equals(entry.entryHash)
                        && currentPlaylist.get(i).played != true) {
                    oldIndex = i;
                    // The entry is removed before searching for the skip target, so the index
                    // found below is where it must be added back.
                    currentPlaylist.remove(i);
                    matchFound = true;
                    break;
                }
            }
            if (!matchFound) {
                msg.status = false;
                msg.message = "Error! Playlist has been modiifed, could not move your song.";
            }
        }

        // Insert the song at the proper place of where the skipHash is located
        matchFound = false;
        if (msg.status) {
            for (int i = 0; i < currentPlaylist.size(); i++) {
                if (currentPlaylist.get(i).entryHash.equals(skip.entryHash) && currentPlaylist.get(i).played != true) {
                    entry.bribeValue = safeParseInt(cost);
                    // Adding at the skip target's index puts the entry directly ahead of it.
                    currentPlaylist.add(i, entry);
                    matchFound = true;
                    // Override and locked keep the rotation insertion scan from placing new
                    // requests ahead of the bought position.
                    currentPlaylist.get(i).locked = true;
                    currentPlaylist.get(i).override = true;
                    // Take the rotation of the next entry in order, no matter if rounds are different
                    if (currentPlaylist.size() >= 2 && currentPlaylist.size() - 1 > i) {
                        // After the add, index i + 1 is the skipped entry, so the entry takes over
                        // its round.
                        currentPlaylist.get(i).targetRotation = currentPlaylist.get(i + 1).targetRotation;
                    } else if (currentPlaylist.size() >= 2 && currentPlaylist.size() - 1 <= i) {
                        currentPlaylist.get(i).targetRotation = currentPlaylist.get(i - i).targetRotation;
                    }
                    break;
                }
            }
            if (!matchFound) {
                msg.status = false;
                msg.message = "Error! Playlist has been modiifed, could not insert your song.";
                // Put the entry back where it was
                currentPlaylist.add(oldIndex, entry);
                entry.bribeValue = 0;
            }
        }

        if (msg.status) {
            msg.message = "Song bribe request was processed successfully";

            // Make sure to tell the singer object about what's going on regarding their bribe
            if (safeParseInt(cost) > 0) {
                // Credits are charged only for a positive cost. The amounts passed are the cents
                // value of the offer.
                dbm.sdb.updateBribeCredits(entry.singerHash, safeParseInt(cost));
                re.updateRotationEntryBribeCredits(singerHash,
                        safeParseInt(cost));
                DrabeRel.Main.accounting.addTotalBribeCredits(safeParseInt(cost));
            }
        }

        // Refresh the playlist pane
        pp.update(currentPlaylist);
        return msg;
    }

    public int songQueuesLeft() {
        int totalTimeLeft = 0;
        int songsLeft = 0;

        Date date = new Date();
        Format formatter = new SimpleDateFormat("HH:mm:ss");
        String s = formatter.format(date);

        String patternStr = "\\:";
        String[] fields = s.split(patternStr);

        // Time of day in seconds since midnight. CLOSING_TIME is in minutes since midnight, so 120
        // means 02:00, or 7200 s.
        int currentTime = Integer.parseInt(fields[0]) * 60 * 60
                + Integer.parseInt(fields[1]) * 60 + Integer.parseInt(fields[2]);
        int closingTime = KaraokeConfigPane.CLOSING_TIME * 60;

        // Session has not automatically closed since it started up this time
        if (!sessionClosed) {
            // Current time is after midnight
            if (currentTime > (closingTime + 30)) {
                // More than 30 s past closing time is taken as before midnight with a closing time
                // after midnight. At 21:00 (75600 s) with closing at 7200 s, this gives 86400 -
                // 75600 + 7200 = 18000 s.
                totalTimeLeft = 86400 - currentTime + closingTime;
            } else if (currentTime > closingTime) {
                // Session has finished, set closed state and exit
                sessionClosed = true;
                // sessionClosed is only set when this runs within the 30 seconds after closing
                // time; once set, it stays set until it is reloaded or changed elsewhere.
                totalTimeLeft = 0;
            } else if (currentTime < closingTime) {
                totalTimeLeft = closingTime - currentTime;
            } else {
                // Current time should = closing time
                totalTimeLeft = 0;
            }
        } else if (sessionClosed) {
            totalTimeLeft = 0;
        }

        // Songs should be roughly 4 minutes long here (most will be less)
        songsLeft = (totalTimeLeft - pp.totalSongQueuedTime) / 240;

        // About one song per 240 s of the time left after the queued songs. 18000 s left minus
        // 3600 s queued gives 14400 / 240 = 60. A negative result gives 0.
        if (songsLeft <= 0) {
            songsLeft = 0;
        }

        return songsLeft;
    }

    /**
     * Retrieves the next song in the playlist based on the index passed
     * through; an index of -1 picks the first unplayed entry.
     *
     * @param index
     * @return the song to play, or null at the end of the playlist
     */
    public SongFile getNextSong(int index) {
        boolean match = false;
        boolean endOfPlaylist = false;
        SongFile sf = null;
        String songHash = null;
        File f = null;

        // Loops until a playable entry is found or no unplayed entry is left. Every rejected entry
        // is marked played, so the search with index -1 moves on each time and the loop ends.
        while (!match) {
            // At the first match break the cycle and play it

            int i = 0;
            if (index <= -1) {
                // find next positive song.
                while (i < currentPlaylist.size()) {
                    if (currentPlaylist.get(i).played != true) {
                        break;
                    }
                    i++;
                }
                // A non-negative index from the caller is used as given and must point into the
                // list.
                index = i;
            }

            // Verify the song index is good
            if (i >= currentPlaylist.size()) {
                sf = null;
                endOfPlaylist = true;
                break;
            }

            sf = new SongFile();
            Unzip unzip = new Unzip(null, null, false, false);
            // Files extracted for the previous song are cleared before each attempt, so only one
            // extracted song is kept on disk.
            unzip.cleanUp(Main.appFile("data/queue").getAbsolutePath());
            rmdir(Main.appFile("data/tcxtmp"));

            Main.appFile("data/tcxtmp");
            String songPath = currentPlaylist.get(index).songPath;
            String songFilename = currentPlaylist.get(index).songFileName;
            songHash = currentPlaylist.get(index).songHash;
            boolean tcx = false;

            // Check if this entry is a filler (URL or MP4 that bypasses normal loading)
            boolean isFiller = currentPlaylist.get(index).isFiller;
            if (isFiller && (songFilename == null || songFilename.isEmpty())) {
                // URL filler - bypass native player; route through Filler Player
                currentPlaylist.get(index).played = true;
                // A URL filler is marked played and handed to the filler player on the EDT. The
                // loop then goes on to the next entry, so the caller gets the song after it or
                // null.
                if (currentPlaylist.get(index).songHash != null
                        && currentPlaylist.get(index).songHash.startsWith("http")
                        && Main.fillerPlayer != null && Main.fillerPlayer.isEnabled()) {
                    String url = currentPlaylist.get(index).songHash;
                    FillerEntry urlEntry = new FillerEntry(url, FillerEntry.Type.URL);
                    javax.swing.SwingUtilities.invokeLater(() -> {
                        Main.fillerPlayer.playEntry(urlEntry);
                    });
                }
                match = false; // Skip this entry, try next
                index = -1;
                updatePlaylist();
            } else if (songFilename.toLowerCase().endsWith(".tcx")) {
                // .tcx files are decrypted to a zip in data/tcxtmp and unzipped into
                // data/queue/<songHash>. A decrypt failure is only printed; the missing output is
                // caught by the file check below.
                tcx = true;
                File fd = Main.appFile("data/tcxtmp");
                fd.mkdirs();

                // Create temp files that we extract to and then play
                ZipCipherExample zc = new ZipCipherExample();
                String outputFilename = songFilename.substring(0, songFilename.lastIndexOf('.')) + ".zip";
                try {
                    zc.decryptFile(KaraokeConfigPane.CIPHERKEY, (songPath + "/" + songFilename),
                            (fd.toString() + "/" + outputFilename));
                } catch (Throwable ex) {
                    ex.printStackTrace();
                }

                // Unzip the file since the songFilename has now been verified
                ZipMessage zm = new ZipMessage();
                unzip = new Unzip((fd.toString()) + "/" + outputFilename, (Main.appFile("data/queue/" + songHash)).getAbsolutePath(), false, false);
                zm = unzip.getZipMessage();
                f = new File(zm.getUnzipToFolder() + "/" + zm.getMP3Name());

                // Now delete the tcx temp
                rmdir(Main.appFile("data/tcxtmp"));
                match = true;
            } else if (songFilename.toLowerCase().endsWith(".zip")) {
                // Unzip the file since the songFilename has now been verified
                ZipMessage zm = new ZipMessage();
                unzip = new Unzip((songPath) + "/" + songFilename, (Main.appFile("data/queue/" + songHash)).getAbsolutePath(), false, false);
                zm = unzip.getZipMessage();
                f = new File(zm.getUnzipToFolder() + "/" + zm.getMP3Name());

                match = true;
            } else if (songFilename.toLowerCase().endsWith(".mp3")
                    || songFilename.toLowerCase().endsWith(".wav")
                    || songFilename.toLowerCase().endsWith(".ogg")) {
                match = true;
                f = new File((songPath) + "/" + songFilename);
            } else if (songFilename.toLowerCase().endsWith(".mp4")
                    || songFilename.toLowerCase().endsWith(".avi")
                    || songFilename.toLowerCase().endsWith(".mkv")
                    || songFilename.toLowerCase().endsWith(".wmv")
                    || songFilename.toLowerCase().endsWith(".webm")
                    || songFilename.toLowerCase().endsWith(".mov")) {
                // Video karaoke file — accept
                match = true;
                f = new File((songPath) + "/" + songFilename);
            } else {
                // Unsupported file type; mark the entry bad
                match = false;
                // Unsupported extensions are marked played and bad so the next pass skips them.
                if (index >= 0 && index < currentPlaylist.size()) {
                    currentPlaylist.get(index).played = true;
                    currentPlaylist.get(index).error = true;
                }
                fp.markFileBad(songHash);
                updatePlaylist();

                // Set index to -1 for the next iteration
                index = -1;
            }

            // Final check to make sure the file exists in the location specified and if not something happened
            boolean isVideoKaraoke = (songFilename != null
                    && (songFilename.toLowerCase().endsWith(".mp4")
                    || songFilename.toLowerCase().endsWith(".avi")
                    || songFilename.toLowerCase().endsWith(".mkv")
                    || songFilename.toLowerCase().endsWith(".wmv")
                    || songFilename.toLowerCase().endsWith(".webm")
                    || songFilename.toLowerCase().endsWith(".mov")));
            // Audio entries other than fillers need both the audio file and a matching .cdg or
            // .CDG beside it. The .cdg name is built by swapping the last four characters, so a
            // three-letter extension is assumed. Video entries and fillers need only the file
            // itself.
            if (match && !isFiller && !isVideoKaraoke) {
                System.out.println("Song file name = " + f);
                System.out.println("CDG check = " + (f.toString().substring(0, f.toString().length() - 4) + ".cdg"));

                boolean bMp3InLocation = false;
                boolean bCdgInLocation = false;

                if (f.exists()) {
                    bMp3InLocation = true;
                }

                // for old karaoke CDG
                File cdgFile = new File(f.toString().substring(0, f.toString().length() - 4) + ".cdg");
                if (cdgFile.exists() || new File(f.toString().substring(0, f.toString().length() - 4) + ".CDG").exists()) {
                    bCdgInLocation = true;
                }

                if (!bMp3InLocation || !bCdgInLocation) {
                    // Something happened and the file is not in the location specified, try next
                    System.out.println("File is missing! Either CDG or MP3/WAV/OGG couldn ot be found!");
                    if (index >= 0 && index < currentPlaylist.size()) {
                        currentPlaylist.get(index).played = true;
                        currentPlaylist.get(index).error = true;
                    }

                    fp.markFileBad(songHash);
                    match = false;
                    index = -1;
                    updatePlaylist();
                }
            }

            // Filler file — make sure it exists on disk
            if (match && isFiller && f != null && !f.exists()) {
                System.out.println("Filler file missing: " + f);
                if (index >= 0 && index < currentPlaylist.size()) {
                    currentPlaylist.get(index).played = true;
                    currentPlaylist.get(index).error = true;
                }
                match = false;
                index = -1;
                updatePlaylist();
            }

            // Video karaoke file — double check it exists on disk
            if (match && isVideoKaraoke && f != null && !f.exists()) {
                System.out.println("Video karaoke file missing: " + f);
                if (index >= 0 && index < currentPlaylist.size()) {
                    currentPlaylist.get(index).played = true;
                    currentPlaylist.get(index).error = true;
                }
                match = false;
                index = -1;
                updatePlaylist();
            }

            if (match) {
                break;
            }
        }

        // A match has been made
        if (sf != null && match && !endOfPlaylist) {
            sf.file = f;
            sf.tempo = currentPlaylist.get(index).speedTweak;
            sf.pitch = currentPlaylist.get(index).pitchTweak;

            // Update the database to let it know the entry was played
            dbm.mdb.updateSongPlayedStats(songHash, 1);

            // Update the rotation only if the entry was not already marked played
            if (currentPlaylist.get(index).played == false) {
                // The rotation is credited only when the entry was still unplayed. Replaying an
                // entry already marked played, by passing its index, does not count twice.
                re.updateRotationEntrySongsSung(currentPlaylist.get(index).singerHash);

                // Log dequeue to session log early
                if (sessionLogger != null && sessionLogger.isActive()) {
                    sessionLogger.logDequeue(currentPlaylist.get(index).karaokeSingerName, currentPlaylist.get(index).singerHash, (currentPlaylist.get(index).songTitle != null ? currentPlaylist.get(index).songTitle : ""));
                }
            }

            // Mark the playlist as played to skip during selection
            currentPlaylist.get(index).played = true;

            // Set the current rotation round to the lowest round still queued
            int r = currentPlaylist.get(index).targetRotation;
            // 1000 is the starting value for the lowest round among unplayed entries. The round is
            // left unchanged when this song's round is 0 or when nothing unplayed remains.
            int s = 1000;
            boolean allPlayed = true;
            if (r >= 1) {
                // Count the entries that are not played
                for (int j = 0; j < currentPlaylist.size(); j++) {
                    if (!currentPlaylist.get(j).played) {
                        allPlayed = false;
                        // Looking for lowest targetRotation number
                        if (currentPlaylist.get(j).targetRotation < s) {
                            s = currentPlaylist.get(j).targetRotation;
                        }
                    }
                }

                if (!allPlayed) {
                    re.setCurrentRotationRound(s);
                }
            }

            // Trigger update for output streams
            pp.update(currentPlaylist);
            savePlaylistEngineState();
            lastEntryPlayed = currentPlaylist.get(index);
            // lastEntryIndex is not adjusted when entries are later added or removed ahead of it.
            // revertLastPlayed checks object identity for this reason.
            lastEntryIndex = index; // track index for accurate time-to-play calculation

            return sf;
        }

        // Reached only at the end of the playlist; pushes the played and error flags set along the
        // way.
        updatePlaylist();
        return null;
    }

    public int getCurrentSongPlaying() {
        if (lastEntryPlayed != null && mpg.isPlaying()) {
            // -1 means nothing is playing.
            return lastEntryIndex;
        } else {
            return -1;
        }
    }

    /**
     * Returns the time left on the current song, or 0 when no player is registered.
     */
    public int getCurrentSongPlayingPosition() {
        int i = 0;
        if (mpg != null && mpg.playerEngine != null) {
            i = mpg.playerEngine.getTimeLeft();
        }
        return i;
    }

    public int getCurrentSongPlayingLength() {
        int i = 0;
        if (mpg != null && mpg.playerEngine != null) {
            i = mpg.playerEngine.getSongLength();
        }
        return i;
    }

    /**
     * Returns the list of {@link ScrollEntry} objects for the scroller. The
     * first entry is the last played song (NOW), followed by up to
     * {@link ScrollerConfigPane#ENTRIES_TO_SHOW} unplayed entries of the queue
     * (or all of them when "show all" is enabled).
     *
     * <p>Callers needing a single string can use
     * {@link #getScrollText()} for the legacy single-string format.
     */
    public java.util.List<ScrollEntry> getScrollEntries() {
        java.util.List<ScrollEntry> out = new java.util.ArrayList<>();
        // Honor Settings -> Scroller "Show all IDs" and "Entries to show".
        // When "Show all IDs" is ticked we include every unplayed entry; otherwise
        // we cap at ENTRIES_TO_SHOW. Reading the config is wrapped in try/catch
        // with defaults as fallback.
        int maxEntries;
        try {
            boolean showAll = ScrollerConfigPane.SHOW_ALL_ENTRIES;
            // A negative count is treated as 0, which leaves only the NOW slot.
            maxEntries = showAll ? Integer.MAX_VALUE : Math.max(0, ScrollerConfigPane.ENTRIES_TO_SHOW);
        } catch (Throwable t) {
            // Fallback to defaults if ScrollerConfigPane isn't initialized
            boolean showAll = false;
            // showAll is unused in this fallback; the cap defaults to 3.
            maxEntries = 3;
        }

        // NOW PLAYING slot — only if there's a last played entry
        if (lastEntryPlayed != null) {
            ScrollEntry now = new ScrollEntry();
            now.singerName = lastEntryPlayed.karaokeSingerName;
            now.songTitle = lastEntryPlayed.songTitle;
            now.waitMinutes = -1; // currently playing
            now.isNowPlaying = true;
            now.label = "NOW: ";
            out.add(now);
        }

        // Walk the queue showing each unplayed entry
        // Cap is configurable via ScrollerConfigPane (see above)
        int upcomingOrdinal = 0; // counts upcoming singers and their ordinal in the upcoming list
        int count = 0;
        // cumulativeSeconds represents remaining time for the currently-playing song;
        // it will be incremented as we walk upcoming entries so each upcoming slot
        // displays the estimated wait time until that singer starts.
        int cumulativeSeconds = 0;
        // Wait times start from the time left on the current song and add each earlier entry's
        // length. With 150 s left and a 200 s next song, NEXT shows 2 minutes and the third slot
        // 350 / 60 = 5 minutes, truncated.
        if (lastEntryPlayed != null) {
            int remaining = getCurrentSongPlayingPosition();
            if (remaining > 0) cumulativeSeconds = remaining;
        }

        for (int i = 0; i < currentPlaylist.size(); i++) {
            PlaylistEntry ple = currentPlaylist.get(i);
            if (ple == null || ple.played) continue;
            if (count >= maxEntries) break;
            ScrollEntry se = new ScrollEntry();
            se.singerName = ple.karaokeSingerName;
            se.songTitle = ple.songTitle;
            // Estimate wait minutes for this upcoming slot (minutes from now)
            se.waitMinutes = cumulativeSeconds / 60;
            se.isNowPlaying = false;
            // Determine a label: first upcoming is 'NEXT', subsequent use ordinal+2
            if (upcomingOrdinal == 0) {
                se.label = "NEXT: ";
            } else {
                // NOW counts as 1 and NEXT as 2, so the third slot is labelled "3. ".
                se.label = (upcomingOrdinal + 2) + ". ";
            }
            upcomingOrdinal++;
            out.add(se);

            // Accumulate this upcoming song's length so later upcoming slots
            // reflect the remaining wait time for the nth singer.
            cumulativeSeconds += Math.max(0, ple.songLength);
            count++;
        }

        return out;
    }

    /**
     * Legacy combined-string accessor. Returns the scroller content as one
     * STRING. Returns null when there is nothing to show — callers should
     * preserve the previous cached value rather than overwrite on null.
     */
    public String getScrollText() {
        java.util.List<ScrollEntry> es = getScrollEntries();
        // Callers rely on null to keep their previous value.
        if (es.isEmpty()) return null;
        String entrySep;
        try {
            entrySep = ScrollerConfigPane.ENTRY_SEPARATOR;
        } catch (Throwable t) {
            entrySep = " ....... ";
        }
        if (entrySep == null) entrySep = " ....... ";
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < es.size(); i++) {
            if (i > 0) sb.append(entrySep);
            sb.append(ScrollText.formatEntry(es.get(i)));
        }
        return sb.toString();
    }

    public int getTotalSongQueuedTimeMinutes() {
        // -1 means no playlist pane is registered.
        int time = -1;
        if (pp != null) {
            time = pp.totalSongQueuedTime / 60;
        }
        return time;
    }

    /**
     * Title push to a shoutcast server. Not in use; always returns true.
     *
     * @param ple
     * @return always true
     */
    public boolean shoutcastTitlePush(
            @SuppressWarnings("UnusedParameters") PlaylistEntry ple) {
        return true;
    }

    /**
     * Encodes the URI removing characters that would pose problems for HTTP
     * compliance
     *
     * @param uri
     * @return the encoded URI
     */
    private String encodeUri(String uri) {
        // Slashes are kept and spaces become %20 rather than the "+" that URLEncoder gives. "a
        // b/c&d" becomes "a%20b/c%26d".
        String newUri = "";
        StringTokenizer st = new StringTokenizer(uri, "/ ", true);
        while (st.hasMoreTokens()) {
            String tok = st.nextToken();
            if (tok.equals("/")) {
                newUri += "/";
            } else if (tok.equals(" ")) {
                newUri += "%20";
            } else {
                try {
                    newUri += URLEncoder.encode(tok, "UTF-8");
                } catch (UnsupportedEncodingException uee) {
                    logger.log(Level.SEVERE, "An exception was thrown!", uee);
                    System.out.println("Can't encode: " + uee);
                }
            }
        }
        return newUri;
    }

    /**
     * Returns 0 for null or non-numeric input, so callers cannot tell "0" apart from bad input.
     */
    private int safeParseInt(String s) {
        int i = 0;
        try {
            i = Integer.parseInt(s);
        } catch (Exception e) {
            i = 0;
        }
        return i;
    }

    public void registerRotationEngine(RotationEngine re) {
        this.re = re;
    }

    public void registerPlaylistPane(PlaylistPane pp) {
        this.pp = pp;
    }

    public void registerMainPlayer(PlayerGUI mpg) {
        this.mpg = mpg;
    }

    public void registerDatabaseManager(DatabaseManager dbm) {
        this.dbm = dbm;
    }

    public void registerFilelistPane(FilelistPane fp) {
        this.fp = fp;
    }

    public void updateWebServerPlaylist() {
        try {
            // Create a runnable request and perform in a thread
            CallServerUpdatePlaylist csup = new CallServerUpdatePlaylist();
            // A new thread per update; the run also calls songQueuesLeft, which may set
            // sessionClosed from that thread.
            Thread t = new Thread(csup, "Cloud-Playlist-Update");
            t.start();
        } catch (Exception e) {
            e.printStackTrace(System.err);
        }
    }

    public void rmdir(File folder) {
        try {
            // Failures, including a missing folder, are ignored.
            FileUtils.forceDelete(folder);
        } catch (IOException e) {
        }

    }

    class CallServerUpdatePlaylist implements Runnable {

        @Override
        public void run() {
            // Any failure is printed and the update is dropped.
            try {

                // The last saved playlist status is already stored in memory in this object
                DrabeRel.Main.httpClient.updateWebServerPlaylist(getCurrentPlaylist(), songQueuesLeft(), sessionClosed,
                        DrabeRel.Main.mpg.playerEngine.isPlaying(), lastEntryPlayed);
            } catch (Exception e) {
                e.printStackTrace(System.err);
            }
        }

    }

}
