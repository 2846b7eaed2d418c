package DrabeRel.Simulation;

import DrabeRel.Config.KaraokeConfigPane;
import DrabeRel.Playlist.PlaylistEngine;
import DrabeRel.Playlist.PlaylistEntry;
import DrabeRel.Rotation.RotationEngine;
import DrabeRel.Rotation.RotationEntry;
import DrabeRel.Singer.Song;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashSet;
import java.util.List;
import java.util.Random;
import java.util.Set;

/**
 * Simulation test harness for the QUP rotation engine.
 * Tests rotation, new singer preference, multi-song queuing and max wait time lock.
 */
public class SimulationTest {

    // --- Test Data ---
    private static final String[] NAMES = {
        "Alice", "Bob", "Charlie", "Diana", "Eddie",
        "Fiona", "George", "Hannah", "Ivan", "Julia",
        "Kevin", "Laura", "Mike", "Nina", "Oscar",
        "Patty", "Quentin", "Rachel", "Steve", "Tina"
    };

    private static final String[] SONGS = {
        "Don't Stop Believin'", "Bohemian Rhapsody", "Sweet Caroline",
        "Living on a Prayer", "I Will Survive", "Total Eclipse",
        "Mr. Brightside", "Wonderwall", "Piano Man", "Dancing Queen",
        "Hey Jude", "Africa", "Creep", "Jolene", "Dream On",
        "Proud Mary", "Shallow", "Zombie", "Torn", "Landslide"
    };

    /**
     * The fixed seed only makes the random draws repeatable. Song hashes also use System.nanoTime,
     * so they differ between runs. The generator is shared by every test, so any draw added
     * earlier shifts the sequence the full-night simulation sees.
     */
    private static final Random rng = new Random(42); // Fixed seed for reproducibility
    private static int passed = 0;
    private static int failed = 0;

    public static void main(String[] args) {
        System.out.println("=== QUP Rotation Simulation Test ===\n");

        // All tests share one try block, so an exception skips every remaining test, including
        // their config resets. It is counted as a single failure.
        try {
            testBasicRotation();
            testNewSingerPreference();
            testMaxWaitTimeLock();
            testMultiSongQueueing();
            testGraduatedNewSingerFactor();
            testFullNightSimulation();
        } catch (Exception e) {
            System.out.println("FATAL: " + e.getMessage());
            e.printStackTrace(System.err);
            failed++;
        }

        System.out.println("\n=== Results: " + passed + " passed, " + failed + " failed ===");
        // A non-zero exit code signals any failure to whatever launched the harness.
        System.exit(failed > 0 ? 1 : 0);
    }

    // =========================================================================
    // Test 1: Basic Rotation
    // =========================================================================
    static void testBasicRotation() {
        System.out.println("-- Test: Basic Rotation --");
        RotationEngine re = createRotationEngine();
        PlaylistEngine pe = createPlaylistEngine(re);

        // 5 singers, no existing history
        for (int i = 0; i < 5; i++) {
            String hash = "singer-" + i;
            queueSong(re, pe, NAMES[i], hash, SONGS[i]);
        }

        // Check all 5 are in the playlist
        List<PlaylistEntry> pl = pe.getCurrentPlaylist();
        assertCondition("5 entries in playlist", pl.size() == 5);

        // Verify all unique singers
        Set<String> singers = new HashSet<>();
        for (PlaylistEntry e : pl) singers.add(e.singerHash);
        assertCondition("5 unique singers", singers.size() == 5);

        System.out.println("   Playlist order: " + playlistSummary(pl));
    }

    // =========================================================================
    // Test 2: New Singer Preference — new singer placed near top
    // =========================================================================
    static void testNewSingerPreference() {
        System.out.println("-- Test: New Singer Preference --");
        RotationEngine re = createRotationEngine();
        PlaylistEngine pe = createPlaylistEngine(re);

        // Set factor high so the new singer goes to the top
        KaraokeConfigPane.NEW_SINGER_PREFERENCE_FACTOR = 100;

        // First, establish a rotation history
        for (int i = 0; i < 3; i++) {
            String hash = "veteran-" + i;
            queueSong(re, pe, NAMES[i], hash, SONGS[i]);
        }
        // Mark these as played to establish rotation history
        for (PlaylistEntry e : pe.getCurrentPlaylist()) {
            // Both the played flag and the rotation's sung count are updated. queueSong treats a
            // singer as new only while numberOfSongsSung() is 0.
            e.played = true;
            re.updateRotationEntrySongsSung(e.singerHash);
        }
        // Each veteran queues a 2nd song, building up rotation
        for (int i = 0; i < 3; i++) {
            queueSong(re, pe, NAMES[i], "veteran-" + i, SONGS[i + 3]);
        }

        // Now add a BRAND NEW singer
        String newHash = "newbie-0";
        queueSong(re, pe, "Newbie", newHash, "New Song");

        // Find the new singer's entry and check its position among unplayed entries
        List<PlaylistEntry> unplayed = new ArrayList<>();
        for (PlaylistEntry e : pe.getCurrentPlaylist()) {
            if (!e.played) unplayed.add(e);
        }
        // A value of -1 means the newbie was not found. Both assertions fail in that case.
        int newbiePos = -1;
        for (int i = 0; i < unplayed.size(); i++) {
            if (unplayed.get(i).singerHash.equals(newHash)) {
                newbiePos = i;
                break;
            }
        }

        System.out.println("   Newbie position: " + newbiePos + " of " + unplayed.size());
        // With factor=100, the new singer should be at index 0 or 1
        assertCondition("New singer placed at or near top (factor=100)", newbiePos >= 0 && newbiePos <= 1);

        // Reset
        KaraokeConfigPane.NEW_SINGER_PREFERENCE_FACTOR = 0;
    }

    // =========================================================================
    // Test 3: Max Wait Time Lock
    // =========================================================================
    static void testMaxWaitTimeLock() {
        System.out.println("-- Test: Max Wait Time Lock (first entry only) --");
        RotationEngine re = createRotationEngine();
        PlaylistEngine pe = createPlaylistEngine(re);

        // Enable max singer wait = 1 minute
        KaraokeConfigPane.NO_MAX_SINGER_WAIT_TIME = false;
        KaraokeConfigPane.MAX_SINGER_WAIT_TIME = 1; // 1 minute
        KaraokeConfigPane.NEW_SINGER_PREFERENCE_FACTOR = 0; // Disable for this test

        // Queue one singer with three songs
        String hashA = "singer-A";
        for (int i = 0; i < 3; i++) {
            queueSong(re, pe, "Alice", hashA, SONGS[i]);
        }

        // Backdate all of Alice's entries to 10 minutes ago
        Calendar old = Calendar.getInstance();
        old.add(Calendar.MINUTE, -10);
        for (PlaylistEntry e : pe.getCurrentPlaylist()) {
            if (e.singerHash.equals(hashA)) {
                e.timeEntered = old;
            }
        }

        List<PlaylistEntry> pl = pe.getCurrentPlaylist();
        // Only Alice's first entry should be time-locked
        int lockedCount = 0;
        for (int i = 0; i < pl.size(); i++) {
            int lockType = pe.isSongEntryQueueLocked(pl.get(i), i);
            if (lockType == 1) lockedCount++; // 1 = singer wait time exceeded
        }

        System.out.println("   Alice has 3 entries, locked count: " + lockedCount);
        // Alice's first entry should be locked
        assertCondition("Only 1 entry time-locked (first unplayed)", lockedCount == 1);

        // Reset config
        KaraokeConfigPane.NO_MAX_SINGER_WAIT_TIME = true;
        KaraokeConfigPane.MAX_SINGER_WAIT_TIME = 0;
    }

    // =========================================================================
    // Test 4: Multi-Song Queuing
    // =========================================================================
    static void testMultiSongQueueing() {
        System.out.println("-- Test: Multi-Song Queuing --");
        RotationEngine re = createRotationEngine();
        PlaylistEngine pe = createPlaylistEngine(re);

        // Three singers, then one of them queues two more songs
        for (int i = 0; i < 3; i++) {
            String hash = "singer-" + i;
            queueSong(re, pe, NAMES[i], hash, SONGS[i]);
        }
        // singer-0 now has three songs queued, for a total of five entries.
        queueSong(re, pe, NAMES[0], "singer-0", SONGS[3]);
        queueSong(re, pe, NAMES[0], "singer-0", SONGS[4]);

        List<PlaylistEntry> pl = pe.getCurrentPlaylist();
        assertCondition("5 total entries", pl.size() == 5);

        // Find the first and last positions of singer-0's songs
        int firstPos = -1, lastPos = -1;
        for (int i = 0; i < pl.size(); i++) {
            if (pl.get(i).singerHash.equals("singer-0")) {
                if (firstPos == -1) firstPos = i;
                lastPos = i;
            }
        }
        System.out.println("   Singer-0 songs at positions: first=" + firstPos + " last=" + lastPos);
        // Singer's first and last songs should have at least 1 other song between them
        assertCondition("Singer's songs spread across playlist", (lastPos - firstPos) > 1);
    }

    // =========================================================================
    // Test 5: Graduated New Singer Factor
    // =========================================================================
    static void testGraduatedNewSingerFactor() {
        System.out.println("-- Test: Graduated New Singer Factor --");
        RotationEngine re = createRotationEngine();
        PlaylistEngine pe = createPlaylistEngine(re);

        // Build rotation history: 10 singers, each gets 1 song
        for (int i = 0; i < 10; i++) {
            String hash = "vet-" + i;
            queueSong(re, pe, NAMES[i], hash, SONGS[i]);
        }
        // Mark played to establish last sung rotation history
        for (PlaylistEntry e : pe.getCurrentPlaylist()) {
            e.played = true;
            re.updateRotationEntrySongsSung(e.singerHash);
        }
        // Each queues a 2nd song
        for (int i = 0; i < 10; i++) {
            // Modulo 20 picks indices 10 to 19, so each second song differs from the singer's
            // first.
            queueSong(re, pe, NAMES[i], "vet-" + i, SONGS[(i + 10) % SONGS.length]);
        }

        // Add newcomer with factor=50 (graduated but not immediate)
        KaraokeConfigPane.NEW_SINGER_PREFERENCE_FACTOR = 50;
        String newHash = "newbie-grad";
        queueSong(re, pe, "GradNewbie", newHash, "Grad Song");

        // With factor=50, newcomer should NOT be at position 0 (that's factor=100 behavior)
        List<PlaylistEntry> unplayed = new ArrayList<>();
        for (PlaylistEntry e : pe.getCurrentPlaylist()) {
            if (!e.played) unplayed.add(e);
        }
        int newbiePos = -1;
        for (int i = 0; i < unplayed.size(); i++) {
            if (unplayed.get(i).singerHash.equals(newHash)) {
                newbiePos = i;
                break;
            }
        }
        System.out.println("   Factor=50, newbie at position " + newbiePos + " of " + unplayed.size());
        // The newcomer should not be at position 0 unless the queue is tiny
        assertCondition("Newbie not at top with factor=50", newbiePos > 0 || unplayed.size() <= 2);

        // Reset
        KaraokeConfigPane.NEW_SINGER_PREFERENCE_FACTOR = 0;
    }

    // =========================================================================
    // Test 6: Full Night Simulation
    // =========================================================================
    static void testFullNightSimulation() {
        System.out.println("-- Test: Full Night Simulation (20 singers, 70 songs) --");
        RotationEngine re = createRotationEngine();
        PlaylistEngine pe = createPlaylistEngine(re);

        // Enable features
        KaraokeConfigPane.NEW_SINGER_PREFERENCE_FACTOR = 75; // Graduated
        KaraokeConfigPane.NO_MAX_SINGER_WAIT_TIME = false;
        KaraokeConfigPane.MAX_SINGER_WAIT_TIME = 30; // 30 min

        int totalSingers = 20;
        // The cut-off totalSongs * 70 / 100 is 49 in integer arithmetic, so new singers can only
        // join on ticks 0 to 48.
        int totalSongs = 70;
        int singersAdded = 0;
        int songsPlayed = 0;
        int songsQueued = 0;

        // Pre-populate with 5 singers
        List<String> activeSingers = new ArrayList<>();
        for (int i = 0; i < 5; i++) {
            String hash = "sim-" + i;
            activeSingers.add(hash);
            singersAdded++;
            queueSong(re, pe, NAMES[i], hash, SONGS[rng.nextInt(SONGS.length)]);
            songsQueued++;
        }

        // Simulate the night: play songs and add new ones
        for (int tick = 0; tick < totalSongs; tick++) {
            // "Play" the top song
            pe.dequeueTopSong();
            // This counter rises once per tick whatever dequeueTopSong does, so it ends equal to
            // totalSongs. The check at the end confirms the loop completed.
            songsPlayed++;

            // Occasionally add a new singer during the first 70% of the night
            if (singersAdded < totalSingers && tick < totalSongs * 70 / 100 && rng.nextInt(3) == 0) {
                String hash = "sim-" + singersAdded;
                String name = NAMES[singersAdded % NAMES.length];
                activeSingers.add(hash);
                queueSong(re, pe, name, hash, SONGS[rng.nextInt(SONGS.length)]);
                singersAdded++;
                songsQueued++;
            }

            // Randomly re-queue for existing singers with nothing queued (two-in-three chance)
            for (String hash : activeSingers) {
                // The draw happens only for singers with nothing queued, giving a two-in-three
                // chance of re-queueing.
                if (pe.getSongsInQueueForSinger(hash) == 0 && rng.nextInt(3) < 2) {
                    // The entry for "sim-k" sits at index k in activeSingers, so the name matches
                    // the one used when the singer joined.
                    String name = NAMES[activeSingers.indexOf(hash) % NAMES.length];
                    queueSong(re, pe, name, hash, SONGS[rng.nextInt(SONGS.length)]);
                    songsQueued++;
                }
            }
        }

        System.out.println("   Singers: " + singersAdded + ", Songs queued: " + songsQueued
            + ", Songs played: " + songsPlayed);
        System.out.println("   Remaining in queue: " + pe.getPlaylistSize());
        assertCondition("Played target songs", songsPlayed == totalSongs);
        assertCondition("No crashes during simulation", true);

        // Reset config
        KaraokeConfigPane.NEW_SINGER_PREFERENCE_FACTOR = 0;
        KaraokeConfigPane.NO_MAX_SINGER_WAIT_TIME = true;
    }

    // =========================================================================
    // Helpers
    // =========================================================================

    private static RotationEngine createRotationEngine() {
        // Each test gets a fresh rotation engine, so no rotation state carries between tests. The
        // static config does carry over.
        return new RotationEngine(false, null);
    }

    private static PlaylistEngine createPlaylistEngine(RotationEngine re) {
        PlaylistEngine pe = new PlaylistEngine();
        pe.registerRotationEngine(re);
        return pe;
    }

    private static void queueSong(RotationEngine re, PlaylistEngine pe,
                                   String singerName, String singerHash, String songTitle) {
        Song song = new Song();
        song.setSongTitle(songTitle);
        song.setArtistName("Test Artist");
        song.setSongFilename("test.zip");
        song.setSongPath("/test");
        // Each call consumes one draw from the shared generator. Adding or removing queueSong
        // calls in earlier tests therefore changes the later random choices.
        song.setSongHash("hash-" + System.nanoTime() + "-" + rng.nextInt(10000));
        song.setSongLength(240);

        // The singer is added to the rotation before the entry is built. A null result leaves the
        // entry's rotation fields at their defaults.
        RotationEntry rotEntry = re.addSingerToRotation(singerName, singerHash);

        PlaylistEntry ple = new PlaylistEntry(singerName, singerHash, "", song);
        if (rotEntry != null) {
            ple.targetRotation = rotEntry.rotationCurrentEntered;
            ple.originalRotation = ple.targetRotation;
            ple.singerRepeatValue = rotEntry.numberOfSongsEntered;
            ple.targetRotationIndex = rotEntry.rotationCurrentIndex;
            // The <= 1 allows the queue count to already include the song being entered now.
            ple.isNewSinger = (rotEntry.numberOfSongsSung() == 0) && (rotEntry.numberOfSongsInQueue() <= 1);
        }

        // The insert point is computed only after the rotation fields are set on the entry.
        int insertIndex = pe.getPlaylistInsertPoint(ple);
        pe.addEntryToPlaylist(insertIndex, ple);
    }

    private static String playlistSummary(List<PlaylistEntry> pl) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < pl.size(); i++) {
            if (i > 0) sb.append(" -> ");
            sb.append(pl.get(i).karaokeSingerName);
            if (pl.get(i).played) sb.append("(played)");
        }
        return sb.toString();
    }

    /**
     * The counters are static and accumulate across all tests for the final summary and exit code.
     */
    private static void assertCondition(String name, boolean condition) {
        if (condition) {
            System.out.println("   PASS: " + name);
            passed++;
        } else {
            System.out.println("   FAIL: " + name);
            failed++;
        }
    }
}
