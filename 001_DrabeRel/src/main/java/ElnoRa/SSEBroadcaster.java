/*
 * Builds a JSON snapshot of karaoke state and pushes it to Server-Sent Events clients. One shared
 * instance holds the client writers. addClient sends a snapshot to the new writer at once, and
 * broadcast builds one snapshot and writes it to every client, dropping writers that fail. A
 * daemon thread repeats broadcast every 30 seconds while any client is connected. Rotation and
 * playlist data come from the engines passed to register, and until then they are empty arrays and
 * nowPlaying is null.
 */
package ElnoRa;

import DrabeRel.Config.BribeConfigPane;
import DrabeRel.Kiosk.KioskState;
import DrabeRel.Kiosk.KioskUrlResolver;
import DrabeRel.Main;
import DrabeRel.Playlist.PlaylistEngine;
import DrabeRel.Playlist.PlaylistEntry;
import DrabeRel.Rotation.RotationEngine;
import DrabeRel.Rotation.RotationEntry;

import java.io.PrintWriter;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * SSEBroadcaster — Server-Sent Events broadcaster for QUP Karaoke.
 *
 * Responsibilities:
 *   - Holds the list of connected SSE clients and provides broadcast/heartbeat.
 *   - Builds the JSON state payload (rotation, playlist, now playing, kiosk info).
 *   - Holds the static simulation-mode flags included in the payload.
 */
public class SSEBroadcaster {

    /**
     * Eager instance, so the heartbeat schedule starts as soon as the class loads.
     */
    private static final SSEBroadcaster INSTANCE = new SSEBroadcaster();
    public static SSEBroadcaster get() { return INSTANCE; }

    // ── Connected SSE clients ─────────────────────────────────────────────────
    private final CopyOnWriteArrayList<PrintWriter> clients = new CopyOnWriteArrayList<>();

    private static final long HEARTBEAT_SECONDS = 30;
    /**
     * The daemon flag keeps this thread from holding the JVM open at exit.
     */
    private final ScheduledExecutorService heartbeat =
            Executors.newSingleThreadScheduledExecutor(r -> { Thread t = new Thread(r, "SSE-heartbeat"); t.setDaemon(true); return t; });

    /**
     * Both engines are null until register runs, and buildJson checks each one separately.
     */
    private RotationEngine re;
    private PlaylistEngine pe;

    private SSEBroadcaster() {
        // Heartbeat keeps the connection alive and catches dead clients
        heartbeat.scheduleWithFixedDelay(() -> {
            // The first run comes 30 seconds after construction. Catching everything matters
            // because a scheduled task that throws is never run again.
            try {
                if (!clients.isEmpty()) broadcast();
            } catch (Throwable t) { /* swallow */ }
        }, HEARTBEAT_SECONDS, HEARTBEAT_SECONDS, TimeUnit.SECONDS);
    }

    /** Register live engine references used to build the JSON payload. */
    public void register(RotationEngine re, PlaylistEngine pe) {
        this.re = re;
        this.pe = pe;
    }

    // ── Client management ─────────────────────────────────────────────────────

    /** Register a new SSE client. Sends the current state immediately. */
    public void addClient(PrintWriter pw) {
        clients.add(pw);
        // Only the new writer gets this snapshot, and existing clients are not re-sent.
        sendTo(pw, buildJson());
    }

    /** Remove a client (called from handleSSE). */
    public void removeClient(PrintWriter pw) {
        clients.remove(pw);
    }

    /** Broadcast current state to all connected clients. */
    public void broadcast() {
        // Returning early avoids building JSON that nobody would receive.
        if (clients.isEmpty()) return;
        String json = buildJson();
        // A CopyOnWriteArrayList iterator walks a snapshot, so removing inside the loop cannot
        // throw, and clients added meanwhile wait for the next broadcast.
        Iterator<PrintWriter> it = clients.iterator();
        while (it.hasNext()) {
            PrintWriter pw = it.next();
            if (!sendTo(pw, json)) clients.remove(pw);
        }
    }

    private boolean sendTo(PrintWriter pw, String json) {
        try {
            // "data: " plus a blank line frames one SSE event. jsonStr escapes newlines, so the
            // payload stays on a single data line.
            pw.print("data: " + json + "\n\n");
            pw.flush();
            // PrintWriter swallows IOExceptions, so checkError is how a closed connection is
            // detected.
            return !pw.checkError();
        } catch (Exception e) {
            return false;
        }
    }

    // ── JSON builder ──────────────────────────────────────────────────────────
    private String buildJson() {
        StringBuilder sb = new StringBuilder();
        sb.append("{");

        // Rotation
        sb.append("\"rotation\":[");
        if (re != null) {
            List<RotationEntry> rl = re.getSingerNamesList();
            for (int i = 0; i < rl.size(); i++) {
                RotationEntry r = rl.get(i);
                if (i > 0) sb.append(",");
                sb.append("{\"id\":").append(jsonStr(r.singerHash))
                  .append(",\"name\":").append(jsonStr(r.getSingerName()))
                  .append(",\"isFirst\":").append(r.isNewSinger)
                  .append(",\"pos\":").append(i)
                  .append("}");
            }
        }
        // The trailing comma is needed because further keys always follow.
        sb.append("],");

        // Playlist (unplayed entries only)
        sb.append("\"playlist\":[");
        if (pe != null) {
            List<PlaylistEntry> pl = pe.getCurrentPlaylist();
            boolean first = true;
            // pos counts only unplayed entries, so it can differ from the list index. For [played,
            // unplayed, unplayed], the two sent entries get pos 0 and 1.
            int pos = 0;
            for (PlaylistEntry e : pl) {
                if (e.played) continue;
                if (!first) sb.append(",");
                first = false;
                // Filler entries report singer "Filler", an empty singerId, repeat and round of 0,
                // and false for isFirst, bribed and override.
                sb.append("{\"id\":").append(jsonStr(e.entryHash))
                  .append(",\"singer\":").append(jsonStr(e.isFiller ? "Filler" : e.karaokeSingerName))
                  .append(",\"singerId\":").append(jsonStr(e.isFiller ? "" : e.singerHash))
                  .append(",\"song\":").append(jsonStr(e.songTitle))
                  .append(",\"isFiller\":").append(e.isFiller)
                  .append(",\"isFirst\":").append(!e.isFiller && e.singerRepeatValue == 1)
                  .append(",\"bribed\":").append(!e.isFiller && e.bribeValue > 0)
                  .append(",\"override\":").append(!e.isFiller && e.override)
                  .append(",\"repeat\":").append(e.isFiller ? 0 : e.singerRepeatValue)
                  .append(",\"round\":").append(e.isFiller ? 0 : e.targetRotation)
                  .append(",\"tuning\":").append(e.pitchTweak)
                  .append(",\"length\":").append(e.songLength)
                  .append(",\"pos\":").append(pos)
                  .append("}");
                pos++;
            }
        }
        sb.append("],");

        // Now playing
        sb.append("\"nowPlaying\":");
        // A value of -1 means nothing is playing.
        if (pe != null && pe.getCurrentSongPlaying() > -1) {
            try {
                // This indexes the full playlist, played entries included. A bad index or any
                // other exception makes nowPlaying null.
                PlaylistEntry np = pe.getCurrentPlaylist().get(pe.getCurrentSongPlaying());
                int totalSecs = pe.getCurrentSongPlayingLength();
                int timeLeftSecs = pe.getCurrentSongPlayingPosition();
                // The position is treated as seconds remaining. For total 240 and 90 left, elapsed
                // is 150. If 300 are left, the result is clamped to 0.
                int elapsedSecs = Math.max(0, totalSecs - timeLeftSecs);
                sb.append("{\"singer\":").append(jsonStr(np.karaokeSingerName))
                  .append(",\"singerId\":").append(jsonStr(np.singerHash))
                  .append(",\"song\":").append(jsonStr(np.songTitle))
                  .append(",\"elapsed\":").append(elapsedSecs)
                  .append(",\"total\":").append(totalSecs)
                  .append("}");
            } catch (Exception ex) {
                sb.append("null");
            }
        } else {
            sb.append("null");
        }

        // Without an engine, slotsLeft is reported as 0.
        int slots = pe != null ? pe.songQueuesLeft() : 0;
        sb.append(",\"slotsLeft\":").append(slots);
        sb.append(",\"bribeEnabled\":").append(BribeConfigPane.ENABLE_BRIBE_SYSTEM);
        // The epoch-millisecond stamp differs on each build, including heartbeat builds.
        sb.append(",\"ts\":").append(System.currentTimeMillis());

        // Daily token from cloud sync, only while it is running
        if (Main.cloudSync == null) {
            System.out.println("[SSEBroadcaster] dailyToken check: cloudSync=null");
        } else if (!Main.cloudSync.isRunning()) {
            System.out.println("[SSEBroadcaster] dailyToken check: cloudSync not running");
        } else {
            // dailyToken is sent only while cloud sync exists and is running, and a null token is
            // sent as JSON null. Every build, heartbeats included, prints one of these log lines.
            String _tok = Main.cloudSync.getDailyToken();
            System.out.println("[SSEBroadcaster] dailyToken check: token=" + (_tok != null ? "<set>" : "null"));
            sb.append(",\"dailyToken\":").append(jsonStr(_tok));
        }

        // Kiosk claim URL and pause state
        try {
            String _kurl = KioskUrlResolver.getCurrentClaimUrl();
            if (_kurl != null && !_kurl.isEmpty()) {
                // The claim URL key is omitted when it is null or empty.
                sb.append(",\"kioskClaimUrl\":").append(jsonStr(_kurl));
            }
            // kioskPaused appears only when true. If a Throwable is caught, whatever was appended
            // before it stays in the payload.
            if (KioskState.panicPaused) {
                sb.append(",\"kioskPaused\":true");
            }
        } catch (Throwable t) { /* swallow */ }

        sb.append(",\"simMode\":").append(simulationMode);
        // simTime and simProgress are sent only while simulation mode is on.
        if (simulationMode) {
            sb.append(",\"simTime\":").append(jsonStr(simulationTime));
            sb.append(",\"simProgress\":").append(jsonStr(simulationProgress));
        }
        sb.append("}");
        return sb.toString();
    }

    // ── Simulation mode flags (included in the JSON payload) ──
    public static volatile boolean  simulationMode     = false;
    /**
     * Volatile statics let writes from other threads reach the heartbeat thread's builds.
     */
    public static volatile String   simulationTime     = "";
    public static volatile String   simulationProgress = "";

    /** Minimal JSON string escaper. */
    private String jsonStr(String s) {
        // Null becomes the unquoted JSON literal. Backslashes are escaped first so the backslashes
        // added for quotes and newlines are not doubled.
        if (s == null) return "null";
        return "\"" + s.replace("\\","\\\\").replace("\"","\\\"")
                       .replace("\n","\\n").replace("\r","\\r") + "\"";
    }
}
