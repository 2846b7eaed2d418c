/*
 * Keeps the ordered list of singers in the karaoke rotation and works out which rotation round
 * each singer's next song belongs to. addSingerToRotation either enters a new singer in the
 * current round or pushes a returning singer's entry to a later round, capped near the highest
 * round handed out so far. Every change refreshes the RotationPane display and writes the whole
 * state to XML through XMLParser; with loadFromXml the constructor restores that saved state.
 * registerPlaylistEngine must be called before okToAddToRotation (unless the queue never closes)
 * or checkNameUpdate, because both use the playlist engine without a null check.
 */
package DrabeRel.Rotation;

import DrabeRel.Config.KaraokeConfigPane;
import DrabeRel.Database.DatabaseManager;
import DrabeRel.Database.SingerDatabaseEntry;
import DrabeRel.Playlist.PlaylistEngine;
import DrabeRel.Singer.KaraokeSinger;
import DrabeRel.Utils.Msg;
import DrabeRel.XML.XMLParser;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class RotationEngine {

    /**
     * List order is the rotation order shown and saved; the copy-on-write list lets readers
     * iterate while entries are added or removed.
     */
    private List<RotationEntry> rotationEntryList = new CopyOnWriteArrayList<RotationEntry>();
    /**
     * Rises by one for each new singer and is used as their entry index; removals never lower it,
     * and only clearCurrentRotation resets it.
     */
    private int singerIndex = 0;
    private int currentRotationRound = 1;
    /**
     * Highest round any returning singer has been pushed to; the constructor starts it at 1 and
     * clearCurrentRotation at 0.
     */
    private int maxRotationRound = 1;
    /**
     * Indexed directly by round number, so with the 100 slots built in the constructor a current
     * round of 100 or more would go out of bounds.
     */
    private ArrayList<RoundIndex> roundIndexList = new ArrayList<RoundIndex>(100);
    private RotationPane rp;
    protected PlaylistEngine pe;

    private DatabaseManager dbm;

    public RotationEngine(boolean loadFromXml, RotationPane rp) {
        currentRotationRound = 1;
        this.rp = rp;
        // Slots are filled before state is loaded, because loading replaces this list with the
        // saved one.
        for (int i = 0; i < 100; i++) roundIndexList.add(new RoundIndex());
        if(loadFromXml) loadRotationEngineState();
    }

    /**
     * Matches singers by hash, ignoring case, and returns the new or updated entry after saving.
     */
    public RotationEntry addSingerToRotation(String karaokeSingerName, String singerHash) {
        RotationEntry rotationEntry = null;
        int index = 0;
        boolean newSinger = true;
        for (int i = 0; i < rotationEntryList.size(); i++) {
            if (singerHash.equalsIgnoreCase(rotationEntryList.get(i).singerHash)) {
                rotationEntry = rotationEntryList.get(i);
                rotationEntry.isNewSinger = false;
                newSinger = false;
                index = i;
                break;
            }
        }
        if (newSinger) {
            singerIndex = singerIndex + 1;
            // A new singer's bribe credits for the session are reset in the database, but only
            // when a database manager is registered and holds the singer.
            SingerDatabaseEntry sdbe = (dbm != null && dbm.sdb != null) ? dbm.sdb.getUserByHash(singerHash) : null;
            if (dbm != null && dbm.sdb != null && sdbe != null) dbm.sdb.resetBribeCreditsThisSession(sdbe);
            rotationEntry = new RotationEntry(karaokeSingerName, singerHash, singerIndex);
            rotationEntry.rotationLastEntered = 0;
            rotationEntry.rotationCurrentEntered = currentRotationRound;
            rotationEntry.numberOfSongsInQueue = 1;
            rotationEntry.numberOfSongsEntered = 1;
            // A new singer joins the current round and takes the next index from that round's
            // RoundIndex.
            rotationEntry.rotationCurrentIndex = roundIndexList.get(currentRotationRound).incIndex();
            rotationEntry.rotationEntryIndex = singerIndex;
            rotationEntryList.add(rotationEntry);
            if (pe != null) pe.rotationDebug("  [RotEngine] NEW SINGER: " + karaokeSingerName + " rotationCurrentEntered=" + rotationEntry.rotationCurrentEntered + " rotationCurrentIndex=" + rotationEntry.rotationCurrentIndex + " currentRotationRound=" + currentRotationRound);
        } else {
            // A returning singer is placed as many rounds past the current one as songs they
            // already have queued; for example round 3 with 2 songs queued gives 5.
            int rv = currentRotationRound + rotationEntry.numberOfSongsInQueue;
            if (pe != null) pe.rotationDebug("  [RotEngine] rv = currentRotationRound(" + currentRotationRound + ") + songsInQueue(" + rotationEntry.numberOfSongsInQueue + ") = " + rv);

            rotationEntry.rotationLastEntered = rotationEntry.rotationCurrentEntered;
            if (pe != null) pe.rotationDebug("  [RotEngine] rotationLastEntered set to " + rotationEntry.rotationLastEntered + " (was rotationCurrentEntered)");
            // The new round must come after the one they last entered; for example if they last
            // entered 6 and rv is 5, rv becomes 7.
            if (rotationEntry.rotationLastEntered >= rv) {
                if (pe != null) pe.rotationDebug("  [RotEngine] lastEntered(" + rotationEntry.rotationLastEntered + ") >= rv(" + rv + "), bumping rv to " + (rotationEntry.rotationLastEntered + 1));
                rv = rotationEntry.rotationLastEntered + 1;
            }

            // The round cannot pass one beyond the highest so far or the current one; continuing
            // the example, maxRotationRound 4 and current round 3 give cap 5, so rv 7 drops to 5.
            int cap = Math.max(maxRotationRound + 1, currentRotationRound + 1);
            if (rv > cap) {
                if (pe != null) pe.rotationDebug("  [RotEngine] rv(" + rv + ") > cap(" + cap + ") [max(maxRotationRound+1=" + (maxRotationRound+1) + ", currentRotationRound+1=" + (currentRotationRound+1) + ")], capping to " + cap);
                rv = cap;
            }

            rotationEntry.rotationCurrentEntered = rv;
            if (pe != null) pe.rotationDebug("  [RotEngine] RESULT: rotationCurrentEntered = " + rv + "  maxRotationRound = " + maxRotationRound + "  numberOfSongsEntered = " + (rotationEntry.numberOfSongsEntered + 1));
            if (rv > maxRotationRound) maxRotationRound = rv;

            rotationEntry.numberOfSongsEntered++;
            rotationEntry.numberOfSongsInQueue++;
        }
        callRotationPaneUpdate();
        saveRotationEngineState();
        return rotationEntry;
    }

    /**
     * Removes the first entry whose hash matches, ignoring case; singerIndex and round indexes are
     * left as they are.
     */
    public boolean removeSingerFromRotation(String singerHash) {
        int index = 0;
        boolean newSinger = true;
        for (int i = 0; rotationEntryList.size() > i; i++) {
            if (singerHash.equalsIgnoreCase(rotationEntryList.get(i).singerHash)) {
                newSinger = false;
                index = i;
                break;
            }
        }
        if (newSinger) {
            return false;
        } else {
            rotationEntryList.remove(index);
            callRotationPaneUpdate();
            saveRotationEngineState();
            return true;
        }
    }

    /**
     * Returns false with no database entry or an empty stored name; when the singer is in rotation
     * it copies the database name, saves and pushes the name to the playlist engine even if it was
     * unchanged.
     */
    public boolean checkNameUpdate(String singerHash) {
        SingerDatabaseEntry sdbe = (dbm != null && dbm.sdb != null) ? dbm.sdb.getUserByHash(singerHash) : null;
        if (sdbe == null) {
            return false;
        }
        String dbName = sdbe.karaokeName;
        if (dbName.isEmpty()) {
            return false;
        }
        for (int i = 0; rotationEntryList.size() > i; i++) {
            if (singerHash.equalsIgnoreCase(rotationEntryList.get(i).singerHash)) {
                if (!rotationEntryList.get(i).karaokeName.equals(dbName)) {
                    rotationEntryList.get(i).karaokeName = dbName;
                }
                callRotationPaneUpdate();
                saveRotationEngineState();
                pe.changeSingerName(singerHash, dbName); 
                return true;
            }
        }
        return false;
    }

    /**
     * Empties the rotation and resets every counter and round index, then saves, so the cleared
     * state survives a restart.
     */
    public void clearCurrentRotation() {
        rotationEntryList.clear();
        currentRotationRound = 1;
        maxRotationRound = 0;
        singerIndex = 0;
        for (RoundIndex ri : roundIndexList) {
            ri.reset();
        }
        callRotationPaneUpdate();
        saveRotationEngineState();
    }

    /**
     * The per-singer repeat limit is checked before the sold-out check, so a singer at the limit
     * gets TOOMANYSONGSINQUEUE even when slots are also gone; a MAX_SINGER_REPEAT below 1 turns
     * the limit off.
     */
    public Msg okToAddToRotation(String singerHash) {
        Msg msg = new Msg();
        // Per-singer repeat limit
        if (KaraokeConfigPane.MAX_SINGER_REPEAT >= 1 && rotationEntryList.size() >= 1) {
            for (int j = 0; j < rotationEntryList.size(); j++) {
                if (singerHash.equalsIgnoreCase(rotationEntryList.get(j).singerHash)) {
                    if (rotationEntryList.get(j).numberOfSongsInQueue >= KaraokeConfigPane.MAX_SINGER_REPEAT) {
                        msg.status = false;
                        msg.message = "[STATUS]=FAIL[MESSAGE]=TOOMANYSONGSINQUEUE";
                        return msg;
                    }
                }
            }
        }
        // No queue slots left
        if (!KaraokeConfigPane.NEVER_CLOSES && pe.songQueuesLeft() < 1) {
            msg.status = false;
            msg.message = "[STATUS]=FAIL[MESSAGE]=SOLDOUT";
            return msg;
        }
        msg.status = true;
        msg.message = "[STATUS]=SUCCESS[MESSAGE]=OKTOQUEUE";
        return msg;
    }

    /**
     * Applies only the repeat limit; a singer not yet in rotation is always allowed.
     */
    public boolean okToQueue(String singerHash) {
        if (KaraokeConfigPane.MAX_SINGER_REPEAT < 1) return true;
        RotationEntry rote = getRotationEntry(singerHash);
        if (rote == null) return true;
        if (rote.numberOfSongsInQueue >= KaraokeConfigPane.MAX_SINGER_REPEAT) return false;
        return true;
    }

    private int getRotationInsertPoint(KaraokeSinger singer) {
        int insertAtIndex = -1;
        return insertAtIndex;
    }

    public int getRotationSize() {
        int numSingers = 0;
        if (rotationEntryList != null) {
            numSingers = rotationEntryList.size();
        }
        return numSingers;
    }

    public void callRotationPaneUpdate() {
        if (rp != null) rp.updateRotationInfoDisplay(rotationEntryList);
    }

    /**
     * Both indexes must be non-negative and are checked against the list by the list itself;
     * newIndex counts positions after removal, so moving 0 to 2 in [A,B,C,D] gives [B,C,A,D].
     */
    public void overrideRotationEntryLocation(int oldIndex, int newIndex) {
        if (oldIndex > -1 && newIndex > -1) {
            RotationEntry re = rotationEntryList.get(oldIndex);
            rotationEntryList.remove(oldIndex);
            int targetIndex = newIndex;
            rotationEntryList.add(targetIndex, re);
            saveRotationEngineState();
            callRotationPaneUpdate();
        }
    }

    /**
     * Returns the live list itself, so changes a caller makes alter the rotation without being
     * saved or shown.
     */
    public List<RotationEntry> getSingerNamesList() {
        return rotationEntryList;
    }

    public RotationEntry getRotationEntry(String singerHash) {
        for (int i = 0; rotationEntryList.size() > i; i++) {
            if (singerHash.equalsIgnoreCase(rotationEntryList.get(i).singerHash)) {
                return rotationEntryList.get(i);
            }
        }
        return null;
    }

    public int getSingerCount() {
        return rotationEntryList.size();
    }

    /**
     * Returns -1 for a null hash or a singer not in rotation, and otherwise the zero-based
     * rotation position.
     */
    public int getSingerPosition(String singerHash) {
        if (singerHash == null) return -1;
        for (int i = 0; i < rotationEntryList.size(); i++) {
            if (singerHash.equalsIgnoreCase(rotationEntryList.get(i).singerHash)) {
                return i;
            }
        }
        return -1;
    }

    public boolean changeSingerName(String singerHash, String newName) {
        for (int i = 0; rotationEntryList.size() > i; i++) {
            if (singerHash.equalsIgnoreCase(rotationEntryList.get(i).singerHash)) {
                rotationEntryList.get(i).karaokeName = newName;
                callRotationPaneUpdate();
                saveRotationEngineState();
                return true;
            }
        }
        return false;
    }

    /**
     * Called when a song is dequeued: songs sung goes up by one and songs queued goes down by one,
     * never below zero.
     */
    public boolean updateRotationEntrySongsSung(String singerHash) {
        for (int i = 0; rotationEntryList.size() > i; i++) {
            if (singerHash.equalsIgnoreCase(rotationEntryList.get(i).singerHash)) {
                rotationEntryList.get(i).numberOfSongsSung++;

                rotationEntryList.get(i).numberOfSongsInQueue--;
                if (rotationEntryList.get(i).numberOfSongsInQueue <= -1) {
                   rotationEntryList.get(i).numberOfSongsInQueue = 0;
                }
                if (pe != null) pe.rotationDebug("  [RotEngine] DEQUEUE: " + rotationEntryList.get(i).karaokeName + " songsSung=" + rotationEntryList.get(i).numberOfSongsSung + " songsInQueue=" + rotationEntryList.get(i).numberOfSongsInQueue + " rotationCurrentEntered=" + rotationEntryList.get(i).rotationCurrentEntered);

                callRotationPaneUpdate();
                saveRotationEngineState();
                return true;
            }
        }
        return false;
    }

    /**
     * Credits are added to the session total, so a negative value subtracts.
     */
    public boolean updateRotationEntryBribeCredits(String singerHash, int credits) {
        for (int i = 0; rotationEntryList.size() > i; i++) {
            if (singerHash.equalsIgnoreCase(rotationEntryList.get(i).singerHash)) {
                rotationEntryList.get(i).bribeCreditsThisSession = rotationEntryList.get(i).bribeCreditsThisSession + credits;
                callRotationPaneUpdate();
                saveRotationEngineState();
                return true;
            }
        }
        return false;
    }

    /**
     * Values below 1 are ignored and the current round stays as it was.
     */
    public void setCurrentRotationRound(int r) {
        if(r>=1) currentRotationRound = r;
    }

    public void registerPlaylistEngine(PlaylistEngine pe) {
        this.pe = pe;
    }
    public void registerDatabaseManager(DatabaseManager dbm) {
        this.dbm = dbm;
    }

    public void saveRotationEngineState() {
        RotationEngineState res = new RotationEngineState();
        // The entry list is copied into a plain ArrayList, but the entries themselves and
        // roundIndexList are handed over as the same objects.
        res.rotationEntryList = new ArrayList<RotationEntry>(rotationEntryList);
        res.singerIndex = this.singerIndex;
        res.currentRotationRound = this.currentRotationRound;
        res.maxRotationRound = this.maxRotationRound;
        res.roundIndexList = this.roundIndexList;
        XMLParser.writeRotationEngineState(res);
    }

    private void loadRotationEngineState() {
        RotationEngineState res = XMLParser.loadRotationEngineState();
        // If nothing was saved, the defaults set by the constructor stay in place.
        if(res==null) return; 
        this.rotationEntryList = new CopyOnWriteArrayList<RotationEntry>(res.rotationEntryList);
        this.singerIndex = res.singerIndex;
        this.currentRotationRound = res.currentRotationRound;
        this.maxRotationRound = res.maxRotationRound;
        // The loaded round-index list replaces the 100 slots built in the constructor, so its size
        // is whatever was saved.
        this.roundIndexList = res.roundIndexList;
        callRotationPaneUpdate();
    }

}
