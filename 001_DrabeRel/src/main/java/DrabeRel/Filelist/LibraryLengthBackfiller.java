package DrabeRel.Filelist;

import DrabeRel.Database.DatabaseManager;
import DrabeRel.Singer.Song;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.function.IntConsumer;

import javax.swing.SwingUtilities;

/**
 * Incrementally backfills the length of every song in the library.
 *
 * Runs continuously on a single background daemon thread. Each tick it
 * fetches the next unscanned song, scans its duration through
 * FilelistPane.getSongLength, and persists the result.
 * Songs whose scan fails are stored with length 0 and marked bad.
 */
public class LibraryLengthBackfiller {

    private static final long WARMUP_SECONDS = 30L;
    private static final long DEFAULT_TICK_SECONDS = 3L;

    private final DatabaseManager dbm;
    private final FilelistPane fp;
    private final ScheduledExecutorService exec;
    private final long tickSeconds;

    // Receives the number of songs still unscanned after each tick,
    // delivered on the Swing event thread.
    private volatile IntConsumer remainingCallback;

    public LibraryLengthBackfiller(DatabaseManager dbm, FilelistPane fp) {
        this(dbm, fp, DEFAULT_TICK_SECONDS);
    }

    public LibraryLengthBackfiller(DatabaseManager dbm, FilelistPane fp, long tickSeconds) {
        this.dbm = dbm;
        this.fp = fp;
        this.tickSeconds = tickSeconds;
        this.exec = Executors.newSingleThreadScheduledExecutor(r -> {
            Thread t = new Thread(r, "LibraryLengthBackfiller");
            t.setDaemon(true);
            t.setPriority(Thread.MIN_PRIORITY);
            return t;
        });
    }

    public void setRemainingCallback(IntConsumer cb) {
        this.remainingCallback = cb;
    }

    public void start() {
        exec.scheduleWithFixedDelay(this::tick, WARMUP_SECONDS, tickSeconds, TimeUnit.SECONDS);
        System.out.println("[Backfiller] Started (tick=" + tickSeconds + "s)");
    }

    public void stop() {
        exec.shutdownNow();
        System.out.println("[Backfiller] Stopped");
    }

    private void tick() {
        try {
            if (dbm == null || dbm.mdb == null || fp == null) return;

            Song s = dbm.mdb.getOneUnscannedSong();
            if (s == null) {
                notifyRemaining(0);
                return;
            }
            int len = fp.getSongLength(s);
            if (len > 0) {
                dbm.mdb.updateSongLength(s.getSongHash(), len, false);
            } else {
                dbm.mdb.updateSongLength(s.getSongHash(), 0, true);
                System.err.println("[Backfiller] Scan failed for " + s.getSongFilename() + " — marked bad");
            }
            notifyRemaining(dbm.mdb.countUnscannedSongs());
        } catch (Exception ex) {
            System.err.println("[Backfiller] Tick error: " + ex.getMessage());
        }
    }

    private void notifyRemaining(int remaining) {
        IntConsumer cb = remainingCallback;
        if (cb != null) {
            SwingUtilities.invokeLater(() -> cb.accept(remaining));
        }
    }
}
