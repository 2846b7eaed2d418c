/*
 * Simulates a karaoke night against the shared PlaylistEngine and RotationEngine, which must be
 * set before start is called. start clears both engines and seeds a first batch of singers with
 * one song each. It then runs a Swing Timer that calls tick once per song duration. Each tick
 * dequeues the top song, may add a singer, requeues idle singers and makes random moves. The run
 * ends when the song target is reached and the playlist is empty, or when stop is called; either
 * way both engines and the SSEBroadcaster simulation fields are reset. A debug log of every
 * enqueue and dequeue goes to data/simulation_debug.log.
 */
package DrabeRel.Simulation;

import DrabeRel.Database.DatabaseManager;
import DrabeRel.Main;
import DrabeRel.Playlist.PlaylistEngine;
import DrabeRel.Playlist.PlaylistEntry;
import DrabeRel.Rotation.RotationEngine;
import DrabeRel.Rotation.RotationEntry;
import DrabeRel.Singer.Song;

import ElnoRa.SSEBroadcaster;

import java.io.File;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import javax.swing.Timer;

/**
 * Runs an automated simulation of a karaoke night.
 * Generates fake singers and songs during the night,
 * simulates KJ rotation moves and bribes, and stops when all songs are played
 * and the playlist is drained.
 */
public class SimulationEngine {

    /**
     * Names are handed out in order, indexed by singersAdded, so the 50 entries cap how many
     * singers a run can have.
     */
    private static final String[] FAKE_NAMES = {
            "Alice", "Bob", "Charlie", "Diana", "Eddie", "Fiona", "George", "Hannah",
            "Ivan", "Julia", "Kevin", "Laura", "Mike", "Nina", "Oscar", "Patty",
            "Quentin", "Rachel", "Steve", "Tina", "Uma", "Victor", "Wendy", "Xavier",
            "Yvonne", "Zack", "Amber", "Blake", "Chloe", "Derek", "Elena", "Frank",
            "Grace", "Henry", "Iris", "Jake", "Kelly", "Leo", "Mia", "Nathan",
            "Olivia", "Pete", "Quinn", "Rosa", "Sam", "Tara", "Ulysses", "Vera",
            "Wade", "Xena"
    };

    /**
     * Each queued song draws a title uniformly at random, so the same title can be queued many
     * times.
     */
    private static final String[] FAKE_SONGS = {
            "Don't Stop Believin'", "Bohemian Rhapsody", "Sweet Caroline", "Living on a Prayer",
            "I Will Survive", "Total Eclipse of the Heart", "Summer Nights", "Mr. Brightside",
            "Wonderwall", "Piano Man", "Friends in Low Places", "Love Shack",
            "Billie Jean", "Take Me Home Country Roads", "Respect", "Build Me Up Buttercup",
            "Dancing Queen", "Hey Jude", "Livin' La Vida Loca", "You Shook Me All Night Long",
            "Baby Got Back", "Ice Ice Baby", "Crazy Train", "Pour Some Sugar on Me",
            "Man I Feel Like a Woman", "Before He Cheats", "Tennessee Whiskey", "Jolene",
            "Under Pressure", "Africa", "Come On Eileen", "Girls Just Wanna Have Fun",
            "Hit Me Baby One More Time", "Wannabe", "No Scrubs", "Creep",
            "Smells Like Teen Spirit", "Black Velvet", "Son of a Preacher Man", "Dream On",
            "Proud Mary", "Somebody That I Used to Know", "Shallow", "Zombie",
            "Torn", "Since U Been Gone", "Fancy", "Ring of Fire",
            "Folsom Prison Blues", "Landslide"
    };

    /**
     * start refuses to run while either engine is null.
     */
    private PlaylistEngine pe;
    private RotationEngine re;
    private DatabaseManager dbm;

    /**
     * Both flags are volatile so isRunning reads a current value from other threads. A tick that
     * fires after stop sees stopping and returns without work.
     */
    private volatile boolean running = false;
    private volatile boolean stopping = false;
    private Timer simTimer;

    /**
     * Counts every dequeue, including those past totalSongsTarget while the queue drains, so it
     * can exceed the target.
     */
    private int songsPlayed = 0;
    private int totalSongsTarget;
    private int totalSingersTarget;
    private int durationPerSongMs;
    private boolean randomKjMoves;
    private boolean randomBribes;
    private int singersAdded = 0;
    /**
     * getSimulatedTime maps the time elapsed since this point onto the span from simStartHour to
     * simEndHour.
     */
    private long simStartTimeMs; // wall clock when simulation started
    private int simStartHour = 19; // 7:00 PM
    private int simEndHour = 23;   // 11:00 PM

    private final Random rng = new Random();
    /**
     * Kept in join order, so the last element is always the most recently added singer; tick
     * relies on this.
     */
    private final List<String> activeSingerHashes = new ArrayList<>();
    /**
     * queueFakeSong looks up names here and silently does nothing for a hash that is not present.
     */
    private final Map<String, String> singerHashToName = new HashMap<>();

    // Listener for UI updates
    private SimulationListener listener;

    private PrintWriter simLog;

    /**
     * Callbacks run on whatever thread calls start, stop or tick; tick runs on the Swing event
     * dispatch thread.
     */
    public interface SimulationListener {
        void onSimulationUpdate(int songsPlayed, int totalSongs, String simTime, String status);
        void onSimulationComplete();
    }

    public void setPlaylistEngine(PlaylistEngine pe) { this.pe = pe; }
    public void setRotationEngine(RotationEngine re) { this.re = re; }
    public void setDatabaseManager(DatabaseManager dbm) { this.dbm = dbm; }
    public void setListener(SimulationListener listener) { this.listener = listener; }
    public boolean isRunning() { return running; }

    /**
     * Gets the approximate simulated time based on progress through the night.
     */
    public String getSimulatedTime() {
        if (!running) return "";
        long elapsedMs = System.currentTimeMillis() - simStartTimeMs;
        long totalSimMs = (long) totalSongsTarget * durationPerSongMs;
        // A zero song count or duration returns an empty string instead of dividing by zero.
        if (totalSimMs <= 0) return "";
        double progress = Math.min(1.0, (double) elapsedMs / totalSimMs);
        int totalSimMinutes = (simEndHour - simStartHour) * 60;
        int simMinutesElapsed = (int) (progress * totalSimMinutes);
        int hour = simStartHour + simMinutesElapsed / 60;
        int minute = simMinutesElapsed % 60;
        String ampm = hour >= 12 ? "PM" : "AM";
        // Converts 13 to 23 into 1 to 11 and hour 0 into 12 for the 12-hour display.
        int displayHour = hour > 12 ? hour - 12 : (hour == 0 ? 12 : hour);
        return String.format("%d:%02d %s", displayHour, minute, ampm);
    }

    public int getSongsPlayed() { return songsPlayed; }
    public int getTotalSongsTarget() { return totalSongsTarget; }

    /**
     * Starts the simulation.
     * @param numSingers total number of singers to add during the night
     * @param numSongs total songs to play
     * @param durationPerSongSec duration of each song in seconds
     * @param kjMoves whether to randomly simulate KJ moving singers
     * @param bribes whether to randomly simulate bribe bumps
     */
    public void start(int numSingers, int numSongs, int durationPerSongSec,
                      boolean kjMoves, boolean bribes) {
        // A second start while already running is ignored, so the current run's state is kept.
        if (running) return;
        if (pe == null || re == null) {
            System.out.println("[Simulation] Cannot start -- PlaylistEngine or RotationEngine not set");
            return;
        }

        // Capped at the name pool size, because addFakeSinger cannot create more than 50 distinct
        // singers.
        this.totalSingersTarget = Math.min(numSingers, FAKE_NAMES.length);
        this.totalSongsTarget = numSongs;
        // The same millisecond value is the timer period and, divided back to seconds, each fake
        // song's length.
        this.durationPerSongMs = durationPerSongSec * 1000;
        this.randomKjMoves = kjMoves;
        this.randomBribes = bribes;
        this.songsPlayed = 0;
        this.singersAdded = 0;
        this.stopping = false;

        // Clear any existing state
        activeSingerHashes.clear();
        // Wipes singers and queue left from any earlier run, so positions and rotation counts
        // start from zero.
        singerHashToName.clear();
        re.clearCurrentRotation();
        pe.clearCurrentPlaylist();

        System.out.println("[Simulation] Starting: " + numSingers + " singers, " + numSongs +
                " songs, " + durationPerSongSec + "s/song" +
                (kjMoves ? " +KJ moves" : "") + (bribes ? " +bribes" : ""));

        running = true;
        simStartTimeMs = System.currentTimeMillis();
        // A static flag read by the web broadcaster; stop and the completion path in tick both
        // reset it.
        SSEBroadcaster.simulationMode = true;

        // Open debug log
        try {
            File logDir = Main.appFile("data");
            logDir.mkdirs();
            // Opened with append false, so each run overwrites the previous log.
            simLog = new PrintWriter(new FileWriter(Main.appFile("data/simulation_debug.log").getAbsolutePath(), false));
            simLog.println("=== Simulation started: " + numSingers + " singers, " + numSongs + " songs, " + durationPerSongSec + "s/song ===");
            simLog.println("NEW_SINGER_PREFERENCE_FACTOR = " + DrabeRel.Config.KaraokeConfigPane.NEW_SINGER_PREFERENCE_FACTOR);
            simLog.println("MAX_SINGER_WAIT_TIME = " + DrabeRel.Config.KaraokeConfigPane.MAX_SINGER_WAIT_TIME);
            simLog.println("NO_MAX_SINGER_WAIT_TIME = " + DrabeRel.Config.KaraokeConfigPane.NO_MAX_SINGER_WAIT_TIME);
            simLog.println("DYN_LOCK_MIN_QUEUED = " + DrabeRel.Config.KaraokeConfigPane.DYN_LOCK_MIN_QUEUED);
            simLog.println("RELATIVE_LOCK = " + DrabeRel.Config.KaraokeConfigPane.RELATIVE_LOCK);
            simLog.flush();
        } catch (Exception e) {
            System.out.println("[Simulation] Could not open log: " + e.getMessage());
            // With simLog null, every later logging block is skipped and the simulation runs
            // unlogged.
            simLog = null;
        }

        // Start with ~30% of singers already in
        int initialSingers = Math.max(2, totalSingersTarget * 30 / 100);
        for (int i = 0; i < initialSingers; i++) {
            addFakeSinger();
        }
        // Queue initial songs for each singer
        for (String hash : new ArrayList<>(activeSingerHashes)) {
            queueFakeSong(hash);
        }

        // Start the timer for songs
        simTimer = new Timer(durationPerSongMs, e -> tick());
        simTimer.setInitialDelay(durationPerSongMs);
        simTimer.start();

        notifyUpdate("Simulation started");
    }

    /**
     * Stops the simulation immediately.
     */
    public void stop() {
        // Calling stop when not running does nothing, which makes repeated calls harmless.
        if (!running) return;
        stopping = true;
        if (simTimer != null) {
            simTimer.stop();
            simTimer = null;
        }
        running = false;
        SSEBroadcaster.simulationMode = false;
        SSEBroadcaster.simulationTime = "";
        SSEBroadcaster.simulationProgress = "";
        // Clearing the engines throws away every song still queued at the moment of stopping.
        re.clearCurrentRotation();
        pe.clearCurrentPlaylist();
        System.out.println("[Simulation] Stopped after " + songsPlayed + " songs");
        if (simLog != null) {
            simLog.println("=== Stopped after " + songsPlayed + " songs ===");
            simLog.close();
            simLog = null;
        }
        if (listener != null) {
            // The listener receives the same completion callback as a natural finish.
            listener.onSimulationComplete();
        }
    }

    private void tick() {
        if (stopping || !running) return;
        // The whole tick body is wrapped so an exception is only printed and the timer keeps
        // firing on later ticks.
        try {
        // Get the dequeued song for logging before it's removed
        if (simLog != null) {
            // The first entry not yet marked played is logged as the one about to be dequeued.
            List<PlaylistEntry> preQ = pe.getCurrentPlaylist();
            for (PlaylistEntry e : preQ) {
                if (!e.played) {
                    simLog.println("\n--- TICK " + (songsPlayed + 1) + " --- DEQUEUE: " +
                        e.karaokeSingerName + " R" + e.targetRotation + " ---");
                    break;
                }
            }
        }

        // Dequeue top song (simulates song being sung and played)
        pe.dequeueTopSong();
        songsPlayed++;

        // After the target is reached, nothing new is queued or moved, and ticks only drain what
        // is left.
        if (songsPlayed < totalSongsTarget) {
            // Phase 1: add new singers during the first 70% of songs
            // Phase 2: no new singers, existing singers keep queueing
            if (singersAdded < totalSingersTarget && songsPlayed < totalSongsTarget * 70 / 100) {
                int songsWindow = totalSongsTarget * 70 / 100;
                int singersRemaining = totalSingersTarget - singersAdded;
                // Math.max keeps the bound for nextInt at 1 or more.
                int songsRemaining = Math.max(1, songsWindow - songsPlayed);
                if (rng.nextInt(songsRemaining) < singersRemaining) {
                    addFakeSinger();
                    // The newest singer is the list's last element, so this queues that singer's
                    // first song.
                    queueFakeSong(activeSingerHashes.get(activeSingerHashes.size() - 1));
                }
            }

            // Random logins: some existing singers with nothing queued queue a new song
            for (String hash : new ArrayList<>(activeSingerHashes)) {
                int queued = pe.getSongsInQueueForSinger(hash);
                if (queued == 0 && rng.nextInt(3) < 2) {
                    queueFakeSong(hash);
                }
            }

            // KJ move: 15% chance per song
            if (randomKjMoves && pe.getPlaylistSize() > 3 && rng.nextInt(100) < 15) {
                int size = pe.getPlaylistSize();
                // pos falls in 1 to size minus 2 and moves up one or two places, clamped to 0.
                // Example: size 6 gives pos 1 to 4, and pos 1 always goes to 0.
                int pos = 1 + rng.nextInt(Math.max(1, size - 2));
                int target = Math.max(0, pos - 1 - rng.nextInt(2));
                pe.moveEntry(pos, target);
                System.out.println("[Simulation] KJ moved entry at position " + pos);
            }

            // Bribe bump: 10% chance per song, move toward top (position 1)
            if (randomBribes && pe.getPlaylistSize() > 3 && rng.nextInt(100) < 10) {
                int size = pe.getPlaylistSize();
                // pos falls in 2 to size minus 2 and moves up one to three places, but is never
                // sent above position 1. Example: size 6 gives pos 2 to 4, and pos 3 lands on 1 or
                // 2.
                int pos = 2 + rng.nextInt(Math.max(1, size - 3));
                int target = Math.max(1, pos - 1 - rng.nextInt(3));
                pe.moveEntry(pos, target);
                System.out.println("[Simulation] Bribe bump at position " + pos);
            }
        }

        // Update UI
        notifyUpdate("Playing song " + songsPlayed +
            (songsPlayed >= totalSongsTarget ? " (draining queue: " + pe.getPlaylistSize() + " left)"
             : " of " + totalSongsTarget));

        // Both conditions: all songs played AND playlist is drained
        if (songsPlayed >= totalSongsTarget && pe.getPlaylistSize() == 0) {
            if (simTimer != null) simTimer.stop();
            // running false makes any later timer event return at once, just as stop does.
            running = false;
            SSEBroadcaster.simulationMode = false;
            SSEBroadcaster.simulationTime = "";
            SSEBroadcaster.simulationProgress = "";
            re.clearCurrentRotation();
            pe.clearCurrentPlaylist();
            System.out.println("[Simulation] Complete: " + songsPlayed + " songs played");
            if (simLog != null) {
                simLog.println("=== Complete: " + songsPlayed + " songs ===");
                simLog.close();
                simLog = null;
            }
            if (listener != null) listener.onSimulationComplete();
        }
        } catch (Exception e) {
            System.out.println("[Simulation] Error in tick: " + e.getMessage());
            e.printStackTrace(System.err);
        }
    }

    private void addFakeSinger() {
        if (singersAdded >= FAKE_NAMES.length) return;
        String name = FAKE_NAMES[singersAdded];
        // The join index in the hash keeps each hash unique. Example: "Alice" as the first singer
        // becomes "sim-alice-0".
        String hash = "sim-" + name.toLowerCase().replaceAll("\\s+", "-") + "-" + singersAdded;
        activeSingerHashes.add(hash);
        singerHashToName.put(hash, name);
        singersAdded++;

        System.out.println("[Simulation] Singer joined: " + name +
                " (" + singersAdded + "/" + totalSingersTarget + ")");
    }

    private void queueFakeSong(String singerHash) {
        String name = singerHashToName.get(singerHash);
        if (name == null) return;

        String songTitle = FAKE_SONGS[rng.nextInt(FAKE_SONGS.length)];
        // Artist names are "Artist 1" to "Artist 20", chosen independently of the title.
        String songArtist = "Artist " + (rng.nextInt(20) + 1);

        Song song = new Song();
        song.setSongTitle(songTitle);
        song.setArtistName(songArtist);
        // The filename depends only on the title, so repeats share a filename, while nanoTime plus
        // a random number gives each song its own hash.
        song.setSongFilename("sim-" + songTitle.hashCode() + ".zip");
        song.setSongPath("/simulation");
        song.setSongHash("simhash-" + System.nanoTime() + "-" + rng.nextInt(10000));
        song.setSongLength(durationPerSongMs / 1000);

        // The singer is registered with the rotation on every queued song, and the returned entry
        // supplies the rotation fields copied below.
        RotationEntry rotEntry = re.addSingerToRotation(name, singerHash);

        PlaylistEntry ple = new PlaylistEntry(name, singerHash, "", song);
        // If the rotation returns null, the entry keeps the defaults set by the PlaylistEntry
        // constructor.
        if (rotEntry != null) {
            ple.targetRotation = rotEntry.rotationCurrentEntered;
            ple.originalRotation = ple.targetRotation;
            ple.singerRepeatValue = rotEntry.numberOfSongsEntered;
            ple.targetRotationIndex = rotEntry.rotationCurrentIndex;
            // Marked new only when the rotation reports no songs sung and at most one queued.
            ple.isNewSinger = (rotEntry.numberOfSongsSung() == 0 && rotEntry.numberOfSongsInQueue() <= 1);
        }

        // The insert point is computed from the entry's rotation fields before it is added, so it
        // reflects the queue without it.
        int insertIndex = pe.getPlaylistInsertPoint(ple);
        pe.addEntryToPlaylist(insertIndex, ple);
        if (simLog != null) {
            simLog.println("ENQUEUE: " + name + " -> \"" + songTitle + "\"" +
                "  isNew=" + ple.isNewSinger +
                "  targetRot=R" + ple.targetRotation +
                "  rotIdx=" + ple.targetRotationIndex +
                "  repeat=" + ple.singerRepeatValue +
                "  insertAt=" + insertIndex +
                "  queueSize=" + pe.getPlaylistSize());
            // Show the unplayed queue
            simLog.println("  QUEUE:");
            List<PlaylistEntry> pl = pe.getCurrentPlaylist();
            // pos counts only unplayed entries, so logged positions can differ from the playlist
            // indices that moveEntry uses.
            int pos = 0;
            for (PlaylistEntry e : pl) {
                if (e.played) continue;
                simLog.println("    [" + pos + "] " + e.karaokeSingerName +
                    " R" + e.targetRotation + " idx=" + e.targetRotationIndex +
                    " rep=" + e.singerRepeatValue + (e.isNewSinger ? " NEW" : ""));
                pos++;
            }
            simLog.flush();
        }
    }

    private void notifyUpdate(String status) {
        String simTime = getSimulatedTime();
        // Update SSE broadcaster for web display
        SSEBroadcaster.simulationTime = simTime;
        // Progress is a plain played/target string, which reads past the target while draining,
        // for example "22/20".
        SSEBroadcaster.simulationProgress = songsPlayed + "/" + totalSongsTarget;
        if (listener != null) {
            listener.onSimulationUpdate(songsPlayed, totalSongsTarget, simTime, status);
        }
    }
}
