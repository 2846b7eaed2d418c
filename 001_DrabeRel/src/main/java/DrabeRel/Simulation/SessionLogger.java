/*
 * Writes the queue operations of a live session into a new file under data/sessions, one JSON
 * object per line, and ignores log calls unless a session is open. startSession opens the file and
 * writes a CONFIG header holding the current queue settings. The log methods then append ADD,
 * DEQUEUE, REMOVE and MOVE lines, and endSession appends END and closes the file. Every line
 * carries a millisecond timestamp under "t" and is flushed at once. All writes go through one
 * PrintWriter, and the synchronized methods guard it with the instance lock.
 */
package DrabeRel.Simulation;

import DrabeRel.Config.KaraokeConfigPane;
import DrabeRel.Main;
import DrabeRel.Singer.Song;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Captures all queue operations during a live karaoke session to a JSONL file.
 * One JSON object per line, newline-delimited. Does nothing when inactive.
 *
 */
public class SessionLogger {

    /**
     * Non-null only between a successful startSession and endSession; each log method checks it
     * together with active before writing.
     */
    private PrintWriter writer;
    private boolean active = false;
    /**
     * Kept after endSession, so getCurrentFilePath still names the last file written.
     */
    private String currentFilePath;

    /**
     * The pattern runs from year down to seconds, so file names sort by name in creation order;
     * SessionPlaybackEngine.getAvailableSessions relies on that to list the newest first.
     */
    private static final SimpleDateFormat FILE_FMT = new SimpleDateFormat("yyyy-MM-dd_HHmmss");

    /**
     * Start a new session log file.
     */
    public synchronized void startSession() {
        // A second start while a session is open keeps writing to the current file instead of
        // opening another.
        if (active) return; // already started
        try {
            File dir = Main.appFile("data/sessions");
            // The boolean result is ignored; if the directory can't be created, the FileWriter
            // below throws and the catch leaves logging inactive.
            dir.mkdirs();
            String filename = "session_" + FILE_FMT.format(new Date()) + ".jsonl";
            File f = new File(dir, filename);
            // Append is false, so an existing file with the same name is truncated.
            writer = new PrintWriter(new BufferedWriter(new FileWriter(f, false)));
            currentFilePath = f.getAbsolutePath();
            // Set only after the writer exists, so the log methods never see active with a null
            // writer.
            active = true;
            // Write session header with config
            StringBuilder sb = new StringBuilder();
            sb.append("{\"t\":").append(System.currentTimeMillis());
            sb.append(",\"event\":\"CONFIG\"");
            // These header keys are the ones SessionPlaybackEngine.applyConfig reads back to
            // restore the settings before replay.
            sb.append(",\"newSingerPref\":").append(KaraokeConfigPane.NEW_SINGER_PREFERENCE_FACTOR);
            sb.append(",\"maxWaitTime\":").append(KaraokeConfigPane.MAX_SINGER_WAIT_TIME);
            sb.append(",\"noMaxWaitTime\":").append(KaraokeConfigPane.NO_MAX_SINGER_WAIT_TIME);
            sb.append(",\"dynLockMinQueued\":").append(KaraokeConfigPane.DYN_LOCK_MIN_QUEUED);
            sb.append(",\"relativeLock\":").append(KaraokeConfigPane.RELATIVE_LOCK);
            sb.append("}");
            writer.println(sb.toString());
            // Flushing each line puts the event in the file right away, so a session that never
            // reaches endSession still keeps what was logged.
            writer.flush();
            System.out.println("[SessionLogger] Started: " + f.getAbsolutePath());
        } catch (IOException ex) {
            System.out.println("[SessionLogger] Failed to start: " + ex.getMessage());
            // The writer was never assigned, so later log calls stay no-ops until startSession
            // succeeds.
            active = false;
        }
    }

    /**
     * End the current session log.
     */
    public synchronized void endSession() {
        if (!active || writer == null) return;
        // The END line is written before closing; playback treats it as a no-op marker.
        writer.println("{\"t\":" + System.currentTimeMillis() + ",\"event\":\"END\"}");
        writer.flush();
        writer.close();
        // Clearing the writer makes later log calls return early until the next startSession.
        writer = null;
        active = false;
        System.out.println("[SessionLogger] Session ended: " + currentFilePath);
    }

    public boolean isActive() { return active; }
    public String getCurrentFilePath() { return currentFilePath; }

    // ================================================================
    // Log event methods -- each writes one JSON line
    // ================================================================

    public synchronized void logAdd(String singerName, String singerHash,
            Song song, int pitch, int tempo, String queueType) {
        // The song argument must be non-null, because its four getters are called below without a
        // check.
        if (!active || writer == null) return;
        StringBuilder sb = new StringBuilder();
        sb.append("{\"t\":").append(System.currentTimeMillis());
        sb.append(",\"event\":\"ADD\"");
        sb.append(",\"singer\":").append(jsonStr(singerName));
        sb.append(",\"singerHash\":").append(jsonStr(singerHash));
        sb.append(",\"songTitle\":").append(jsonStr(song.getSongTitle()));
        sb.append(",\"songArtist\":").append(jsonStr(song.getArtistName()));
        sb.append(",\"songFile\":").append(jsonStr(song.getSongFilename()));
        sb.append(",\"songHash\":").append(jsonStr(song.getSongHash()));
        sb.append(",\"pitch\":").append(pitch);
        sb.append(",\"tempo\":").append(tempo);
        sb.append(",\"queueType\":").append(jsonStr(queueType));
        sb.append("}");
        writer.println(sb.toString());
        writer.flush();
    }

    public synchronized void logDequeue(String singerName, String singerHash, String songTitle) {
        if (!active || writer == null) return;
        StringBuilder sb = new StringBuilder();
        sb.append("{\"t\":").append(System.currentTimeMillis());
        sb.append(",\"event\":\"DEQUEUE\"");
        sb.append(",\"singer\":").append(jsonStr(singerName));
        sb.append(",\"singerHash\":").append(jsonStr(singerHash));
        sb.append(",\"songTitle\":").append(jsonStr(songTitle));
        sb.append("}");
        writer.println(sb.toString());
        writer.flush();
    }

    public synchronized void logRemove(String singerName, String singerHash,
            String songTitle, String entryHash) {
        if (!active || writer == null) return;
        StringBuilder sb = new StringBuilder();
        sb.append("{\"t\":").append(System.currentTimeMillis());
        sb.append(",\"event\":\"REMOVE\"");
        sb.append(",\"singer\":").append(jsonStr(singerName));
        sb.append(",\"singerHash\":").append(jsonStr(singerHash));
        sb.append(",\"songTitle\":").append(jsonStr(songTitle));
        sb.append(",\"entryHash\":").append(jsonStr(entryHash));
        sb.append("}");
        writer.println(sb.toString());
        writer.flush();
    }

    public synchronized void logMove(int fromIndex, int toIndex, String singerName, String songTitle) {
        if (!active || writer == null) return;
        StringBuilder sb = new StringBuilder();
        sb.append("{\"t\":").append(System.currentTimeMillis());
        sb.append(",\"event\":\"MOVE\"");
        sb.append(",\"from\":").append(fromIndex);
        sb.append(",\"to\":").append(toIndex);
        sb.append(",\"singer\":").append(jsonStr(singerName));
        sb.append(",\"songTitle\":").append(jsonStr(songTitle));
        sb.append("}");
        writer.println(sb.toString());
        writer.flush();
    }

    // ================================================================
    // JSON helpers
    // ================================================================

    private static String jsonStr(String s) {
        if (s == null) return "null";
        // Backslashes are escaped first, so the backslashes added by the later replacements aren't
        // doubled; for example a"b\c becomes "a\"b\\c". A null input becomes the bare JSON null,
        // without quotes.
        return "\"" + s.replace("\\", "\\\\")
                       .replace("\"", "\\\"")
                       .replace("\n", "\\n")
                       .replace("\r", "\\r")
                       .replace("\t", "\\t") + "\"";
    }
}
