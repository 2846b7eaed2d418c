/*
 * Replays a JSONL session log by feeding its events into the rotation and playlist engines, one
 * per Swing timer tick, so the queue is rebuilt by the same priority logic used live. loadSession
 * parses the whole file into memory. Both engines must be set before start, which clears them,
 * applies a leading CONFIG line and starts the timer. Each tick dispatches one event, advances
 * eventIndex and reports progress to the listener and to SSEBroadcaster; in TIMED mode it also
 * sets the next delay from the gap to the following event. When the events run out or stop is
 * called, both engines and the broadcaster's simulation fields are cleared and the listener's
 * completion callback runs.
 */
package DrabeRel.Simulation;

import DrabeRel.Config.KaraokeConfigPane;
import DrabeRel.Main;
import DrabeRel.Playlist.PlaylistEngine;
import DrabeRel.Playlist.PlaylistEntry;
import DrabeRel.Rotation.RotationEngine;
import DrabeRel.Rotation.RotationEntry;
import DrabeRel.Singer.Song;

import ElnoRa.SSEBroadcaster;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.Timer;

import org.json.JSONObject;

/**
 * Replays a logged JSONL session through the real queue engines.
 * Reads a session log file and feeds events (ADD, DEQUEUE, REMOVE, MOVE)
 * through PlaylistEngine/RotationEngine as if singers were submitting live.
 *
 * Two modes:
 *   TIMED -- delay between events scaled from original timestamps
 *   FAST  -- fixed delay between events for quick replay
 *
 */
public class SessionPlaybackEngine {

    public enum PlaybackMode {
        FAST,   // fixed delay
        TIMED   // follow original timestamps
    }

    /**
     * Volatile, so checks of these flags see the latest value whichever thread called start or
     * stop.
     */
    private volatile boolean running = false;
    private volatile boolean stopping = false;
    private Timer playbackTimer;

    /**
     * Parsed log lines in file order; null until loadSession has run.
     */
    private List<JSONObject> events;
    /**
     * Index of the next event to play; it is also the numerator of the progress shown.
     */
    private int eventIndex = 0;
    private int totalEvents = 0;
    private int songsDequeued = 0;
    private int songsAdded = 0;
    private PlaybackMode mode = PlaybackMode.FAST;
    /**
     * Used only for the first tick in TIMED mode; later ticks take their delay from the logged
     * timestamps.
     */
    private int timedDelayMs = 500;    // initial delay in timed mode
    private int fastDelayMs = 50;      // delay between events in fast mode

    // Engine references
    private PlaylistEngine pe;
    private RotationEngine re;

    private SimulationEngine.SimulationListener listener;

    // Singer tracking
    private final Set<String> knownSingers = new HashSet<>();
    /**
     * Both collections are cleared on load and on start and are filled by replayAdd with the hash
     * of each singer added.
     */
    private final Map<String, String> hashToName = new HashMap<>();


    public void setPlaylistEngine(PlaylistEngine pe) { this.pe = pe; }
    public void setRotationEngine(RotationEngine re) { this.re = re; }
    public void setListener(SimulationEngine.SimulationListener listener) { this.listener = listener; }
    public void setPlaybackMode(PlaybackMode mode) { this.mode = mode; }
    public boolean isRunning() { return running; }

    /**
     * Load a session log file for playback.
     * @return number of events loaded, or -1 on error
     */
    public int loadSession(File logFile) {
        // A new load resets every counter, so stale progress from an earlier replay can't leak
        // into this one.
        events = new ArrayList<>();
        knownSingers.clear();
        hashToName.clear();
        eventIndex = 0;
        songsDequeued = 0;
        songsAdded = 0;

        try (BufferedReader br = new BufferedReader(new FileReader(logFile))) {
            String line;
            while ((line = br.readLine()) != null) {
                line = line.trim();
                if (line.isEmpty()) continue;
                // Each line is parsed on its own, so a malformed line is dropped and the rest
                // still load.
                try {
                    JSONObject obj = new JSONObject(line);
                    events.add(obj);
                } catch (Exception ex) {
                    System.out.println("[Playback] Skipping bad line: " + line);
                }
            }
        } catch (IOException ex) {
            System.out.println("[Playback] Failed to load: " + ex.getMessage());
            // Returns -1 without updating totalEvents, even though events may already hold the
            // lines read before the error.
            return -1;
        }

        totalEvents = events.size();
        System.out.println("[Playback] Loaded " + totalEvents + " events from " + logFile.getName());
        return totalEvents;
    }

    /**
     * Start playback. Pre-clears engines and starts the Swing timer.
     */
    public void start() {
        // Does nothing while already running, before any load, or when the log had no parsable
        // lines.
        if (running || events == null || events.isEmpty()) return;
        if (pe == null || re == null) {
            System.out.println("[Playback] Cannot start -- engines not set");
            return;
        }

        running = true;
        stopping = false;
        // The counters and singer maps are reset again, so a second start of the same loaded
        // session replays from the beginning.
        eventIndex = 0;
        songsDequeued = 0;
        songsAdded = 0;
        knownSingers.clear();
        hashToName.clear();

        // Pre-clear engine state
        re.clearCurrentRotation();
        pe.clearCurrentPlaylist();

        // Mark SSE broadcaster as playback mode
        SSEBroadcaster.simulationMode = true;

        System.out.println("[Playback] Starting: " + totalEvents + " events");

        // Apply CONFIG event if present (first line)
        if (!events.isEmpty() && "CONFIG".equals(events.get(0).optString("event"))) {
            applyConfig(events.get(0));
            eventIndex = 1; // skip config in regular event loop
        }

        // Configure mode
        int delay = (mode == PlaybackMode.FAST) ? fastDelayMs : timedDelayMs;
        // A javax.swing.Timer fires on the event dispatch thread, so engine calls from
        // playNextEvent run one at a time on that thread.
        playbackTimer = new Timer(delay, e -> playNextEvent());
        playbackTimer.start();

        notifyUpdate("Playback started");
    }

    /**
     * Stop playback.
     */
    public void stop() {
        if (!running) return;
        // Set before the timer stops, so a tick already queued exits through the completion
        // branch; running is false by then either way.
        stopping = true;

        if (playbackTimer != null) {
            playbackTimer.stop();
            playbackTimer = null;
        }
        running = false;

        // Clear SSE simulation flag
        SSEBroadcaster.simulationMode = false;
        SSEBroadcaster.simulationTime = "";
        SSEBroadcaster.simulationProgress = "";

        // Clear playback state
        re.clearCurrentRotation();
        pe.clearCurrentPlaylist();

        System.out.println("[Playback] Stopped at event " + eventIndex + "/" + totalEvents);
        if (listener != null) {
            listener.onSimulationComplete();
        }
    }

    /**
     * Play the next event. Called by timer on EDT.
     */
    private void playNextEvent() {
        // The completion branch also runs on the first tick after the last event has played, which
        // is how a full replay ends.
        if (stopping || !running || eventIndex >= events.size()) {
            // Session complete
            if (playbackTimer != null) playbackTimer.stop();
            running = false;
            SSEBroadcaster.simulationMode = false;
            SSEBroadcaster.simulationTime = "";
            SSEBroadcaster.simulationProgress = "";

            // Clear playback state
            re.clearCurrentRotation();
            pe.clearCurrentPlaylist();

            System.out.println("[Playback] Complete: " + songsAdded + " added, "
                + songsDequeued + " dequeued");
            if (listener != null) {
                listener.onSimulationComplete();
            }
            return;
        }

        try {
            JSONObject evt = events.get(eventIndex);
            String type = evt.optString("event", "");

            switch (type) {
                case "ADD":
                    replayAdd(evt);
                    break;
                case "DEQUEUE":
                    replayDequeue(evt);
                    break;
                case "REMOVE":
                    replayRemove(evt);
                    break;
                case "MOVE":
                    replayMove(evt);
                    break;
                case "END":
                    // Don't increment counters -- session end just marks termination
                    break;
                case "CONFIG":
                    // A CONFIG line that isn't first is applied when the replay reaches it,
                    // changing settings mid-session.
                    applyConfig(evt);
                    break;
                default:
                    System.out.println("[Playback] Unknown event: " + type);
            }

            // Advanced before notifyUpdate, so progress after the first event reads 1 out of the
            // total.
            eventIndex++;

            // Notify progress
            notifyUpdate(type + ": " + describeEvent(evt));

            // In timed mode, adjust delay to match gap between events
            if (mode == PlaybackMode.TIMED && eventIndex < events.size()) {
                long currentT = evt.optLong("t", 0);
                long nextT = events.get(eventIndex).optLong("t", 0);
                // Missing timestamps (0) or a gap that isn't positive keep the previous delay.
                if (currentT > 0 && nextT > currentT) {
                    long gap = nextT - currentT;
                    // Cap at 2 seconds to avoid very long waits
                    int scaledDelay = Math.min(2000, (int) (gap / 10)); // 10x speed
                    // Floors the delay at 50 ms, so a 300 ms gap (30 ms scaled) waits 50 ms.
                    playbackTimer.setDelay(Math.max(50, scaledDelay));
                }
            }

        } catch (Exception ex) {
            System.out.println("[Playback] Error at event " + eventIndex + ": " + ex.getMessage());
            ex.printStackTrace(System.err);
            // The failing event is skipped, so the next tick moves on instead of retrying it.
            eventIndex++; // skip bad event, continue
        }
    }

    // ================================================================
    // Replay methods -- reconstruct queue objects from log JSON
    // ================================================================

    private void replayAdd(JSONObject evt) {
        String singerName = evt.optString("singer", "Unknown");
        // Missing hashes fall back to a value built from System.nanoTime, so two entries without
        // hashes don't share one.
        String singerHash = evt.optString("singerHash", "pb-" + System.nanoTime());
        String songTitle = evt.optString("songTitle", "Unknown Song");
        String songArtist = evt.optString("songArtist", "Unknown Artist");
        String songFile = evt.optString("songFile", "unknown.zip");
        String songHash = evt.optString("songHash", "pbhash-" + System.nanoTime());
        String queueType = evt.optString("queueType", "KIOSK");
        int pitch = evt.optInt("pitch", 0);
        int tempo = evt.optInt("tempo", 0);

        hashToName.put(singerHash, singerName);

        Song song = new Song();
        song.setSongTitle(songTitle);
        song.setArtistName(songArtist);
        song.setSongFilename(songFile);
        // The path and the fixed 180 length describe a placeholder song; no real file is needed
        // for replay.
        song.setSongPath("/playback");
        song.setSongHash(songHash);
        song.setSongLength(180);

        // Add to rotation
        RotationEntry rotEntry = re.addSingerToRotation(singerName, singerHash);

        // Build PlaylistEntry
        PlaylistEntry ple = new PlaylistEntry(singerName, singerHash, "", song);
        // If no rotation entry comes back, the playlist entry keeps its default rotation fields.
        if (rotEntry != null) {
            ple.targetRotation = rotEntry.rotationCurrentEntered;
            ple.originalRotation = ple.targetRotation;
            ple.singerRepeatValue = rotEntry.numberOfSongsEntered;
            ple.targetRotationIndex = rotEntry.rotationCurrentIndex;
            // Marked new only when the singer has sung nothing yet and has at most one song in the
            // queue.
            ple.isNewSinger = (rotEntry.numberOfSongsSung() == 0
                && rotEntry.numberOfSongsInQueue() <= 1);
        }
        ple.type = queueType;
        ple.pitchTweak = pitch;
        ple.speedTweak = tempo;

        // Insert using real priority logic
        int insertIdx = pe.getPlaylistInsertPoint(ple);
        pe.addEntryToPlaylist(insertIdx, ple);

        knownSingers.add(singerHash);
        songsAdded++;
    }

    private void replayDequeue(JSONObject evt) {
        // The logged hash plays no part in the dequeue; whatever entry is at the top is taken, so
        // the replay follows the log only while the rebuilt order matches the original.
        evt.optString("singerHash", "");

        // Use real dequeue logic
        pe.dequeueTopSong();

        songsDequeued++;
    }

    private void replayRemove(JSONObject evt) {
        String entryHash = evt.optString("entryHash", "");
        // A missing entryHash reads as empty, and then nothing is removed.
        if (!entryHash.isEmpty()) {
            pe.removeQueuedSong(entryHash);
        }
    }

    private void replayMove(JSONObject evt) {
        int from = evt.optInt("from", -1);
        int to = evt.optInt("to", -1);
        // Missing indices default to -1, so the move is skipped unless both are present.
        if (from >= 0 && to >= 0) {
            pe.moveEntry(from, to);
        }
    }

    /**
     * Only keys present in the event overwrite the static settings; nothing here restores the
     * earlier values when playback ends.
     */
    private void applyConfig(JSONObject evt) {
        if (evt.has("newSingerPref")) {
            KaraokeConfigPane.NEW_SINGER_PREFERENCE_FACTOR = evt.optInt("newSingerPref");
        }
        if (evt.has("maxWaitTime")) {
            KaraokeConfigPane.MAX_SINGER_WAIT_TIME = evt.optInt("maxWaitTime");
        }
        if (evt.has("noMaxWaitTime")) {
            KaraokeConfigPane.NO_MAX_SINGER_WAIT_TIME = evt.optBoolean("noMaxWaitTime");
        }
        if (evt.has("dynLockMinQueued")) {
            KaraokeConfigPane.DYN_LOCK_MIN_QUEUED = evt.optInt("dynLockMinQueued");
        }
        if (evt.has("relativeLock")) {
            KaraokeConfigPane.RELATIVE_LOCK = evt.optInt("relativeLock");
        }
        System.out.println("[Playback] Applied config: newSingerPref="
            + KaraokeConfigPane.NEW_SINGER_PREFERENCE_FACTOR
            + " maxWait=" + KaraokeConfigPane.MAX_SINGER_WAIT_TIME);
    }

    // ================================================================
    // Helpers
    // ================================================================

    private String describeEvent(JSONObject evt) {
        String type = evt.optString("event", "");
        switch (type) {
            case "ADD":
                return evt.optString("singer", "") + " \u2192 " + evt.optString("songTitle", "");
            case "DEQUEUE":
                return evt.optString("singer", "") + " finished " + evt.optString("songTitle", "");
            case "REMOVE":
                return "Removed " + evt.optString("singer", "") + " - " + evt.optString("songTitle", "");
            case "MOVE":
                return "Moved " + evt.optString("singer", "") + " "
                    + evt.optInt("from") + "\u2192" + evt.optInt("to");
            case "CONFIG":
                return "Session config applied";
            case "END":
                return "Session ended";
            default:
                return type;
        }
    }

    private void notifyUpdate(String status) {
        // Publishes progress as "played/total", such as 3/10, for the broadcaster to send.
        SSEBroadcaster.simulationProgress = eventIndex + "/" + totalEvents;
        if (listener != null) {
            // The third argument is always empty from this engine.
            listener.onSimulationUpdate(eventIndex, totalEvents, "", status);
        }
    }

    /**
     * List available session log files.
     */
    public static List<File> getAvailableSessions() {
        List<File> result = new ArrayList<>();
        // Reads the same directory that SessionLogger writes to.
        File dir = Main.appFile("data/sessions");
        if (!dir.isDirectory()) return result;

        File[] files = dir.listFiles((d, name) -> name.startsWith("session_") && name.endsWith(".jsonl"));
        // listFiles returns null on an I/O error, which gives an empty list.
        if (files == null) return result;

        // Sort newest first
        java.util.Arrays.sort(files, (a, b) -> b.getName().compareTo(a.getName()));
        result.addAll(java.util.Arrays.asList(files));
        return result;
    }
}
