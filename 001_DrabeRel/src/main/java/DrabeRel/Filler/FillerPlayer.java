/*
 * Plays filler entries one at a time through one of three paths. The VLC path decodes with LibVLC
 * and pushes PCM through a bounded queue to a drain thread, which writes to ASIO, PortAudio or a
 * JavaSound line. The JavaSound path decodes a local file to 16-bit signed PCM on its own play
 * thread, and the JLayer path decodes a stream URL frame by frame. Entries come from the playlist
 * engine first and then, cycling, from an optional filler database. Volume fades run on one
 * scheduler thread that steps applyVolume, while SmartCrossfade drives onFadeUp/onFadeDown, can
 * hold the player muted, and sets a software gain that scales PCM samples. On a natural end of
 * track each path notifies plugins and queues play() on the Swing thread, and stopCurrentTrack
 * must run before a new entry opens so the previous thread sees it has been replaced.
 */
package DrabeRel.Filler;

import DrabeRel.Main;
import DrabeRel.Plugin.PluginLoader;
import DrabeRel.VLC.VLCAudioPlayer;
import DrabeRel.VLC.VLCBackend;

import FensaLix.CrossfadeLogger;
import FensaLix.Seekable;
import FensaLix.SmartCrossfade;

import java.io.File;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.FloatControl;
import javax.sound.sampled.SourceDataLine;
import javax.swing.SwingUtilities;

import javazoom.jl.player.Player;

/**
 * Filler player — plays local files and internet stream URLs in filler playlist
 * order.
 */
public class FillerPlayer implements SmartCrossfade.FadeListener, Seekable {

    private static final Logger LOG = Logger.getLogger(FillerPlayer.class.getName());

    /**
     * Primary entry source; nextEntry asks it first and uses the database only when it returns
     * null.
     */
    private final FillerPlaylistEngine playlistEngine;
    /**
     * Read only by nextEntry, so with no database an exhausted playlist engine makes play() find
     * nothing.
     */
    private FillerSQLDatabase fillerDb; // optional fallback — null until configured
    /**
     * Kept in the range 0 to size-1 after each use; nextEntry also takes it modulo the current
     * size when reading, in case the list has shrunk.
     */
    private int dbPlayIndex = 0; // for cycling through DB when the playlist engine has no entry

    /**
     * targetVolume is the level the user set and fades head toward; currentVolume is the level
     * last applied to an output and is the start point of the next fade.
     */
    private volatile int targetVolume = 80;
    private volatile int currentVolume = 80;
    /**
     * Gates play, playEntry, both fade callbacks and the automatic advance after a track ends or
     * fails.
     */
    private volatile boolean enabled = false;
    private volatile boolean playing = false;
    /**
     * True from onFadeDown until that fade-down finishes; while set, setVolume only stores the
     * target and a newly opened track starts silent.
     */
    private volatile boolean fadingOut = false;
    /**
     * Freezes the countdown arithmetic in getTimeRemainingSeconds and getElapsedSeconds; the file
     * read loop does not consult it.
     */
    private volatile boolean paused = false;

    // Crossfade settings
    private volatile boolean crossfadeEnabled = true;
    /**
     * Used for new-track fade-ins and the karaoke fades; setFadeMs keeps it at 100 ms or more.
     */
    private volatile int fadeMs = 2000;

    // Output
    private volatile Thread playThread;
    /**
     * Set by stopCurrentTrack and cleared when a new file or URL thread is created; together with
     * the playThread identity check it tells an old thread to exit.
     */
    private volatile boolean stopPlayThread = false;
    private volatile SourceDataLine line;
    /**
     * Decoded PCM stream of the local-file path, guarded by playLock so seekTo can discard bytes
     * from it while the play thread is held off.
     */
    private AudioInputStream currentStream;
    /**
     * Serialises the play thread's reads, seekTo's skipping and stopCurrentTrack's close of
     * currentStream.
     */
    private final Object playLock = new Object();

    // VLC path — full VLC backend for filler playback.
    private volatile Player jlPlayer;
    private volatile VLCAudioPlayer vlcPlayer;
    private volatile SourceDataLine vlcLine; // PCM output for JavaSound path
    private volatile DrabeRel.Audio.PortAudioOutput vlcPortAudio; // PCM output for PortAudio path
    private volatile DrabeRel.Audio.AsioOutput vlcAsioOut; // PCM output for ASIO path
    /**
     * Bounded to 256 buffers when created in openVLC; the PCM listener uses offer, so a full queue
     * drops the buffer instead of blocking VLC.
     */
    private java.util.concurrent.LinkedBlockingQueue<byte[]> vlcAudioQueue; // PCM FIFO for drain thread
    private volatile Thread vlcDrainThread; // drains vlcAudioQueue → output
    /**
     * Compared by reference in the drain loop, so only this exact array ends it, never a
     * zero-length buffer that VLC might deliver.
     */
    private static final byte[] VLC_EOF = new byte[0]; // sentinel to stop drain

    // Fade
    private final ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor(r -> {
        // One daemon thread runs every fade step and every deferred VLC duration lookup, so fade
        // steps never overlap and the thread never keeps the JVM alive.
        Thread t = new Thread(r, "FillerFade");
        t.setDaemon(true);
        return t;
    });
    /**
     * Handle of the running fade, null when none; openFile and openVLC check it so they do not
     * start a second fade-in over a fade SmartCrossfade has already started.
     */
    private ScheduledFuture<?> activeFade;

    /**
     * Without a database, nextEntry has no fallback once the playlist engine returns null.
     */
    public FillerPlayer(FillerPlaylistEngine pe) {
        this.playlistEngine = pe;
    }

    public FillerPlayer(FillerPlaylistEngine pe, FillerSQLDatabase db) {
        this.playlistEngine = pe;
        this.fillerDb = db;
    }

    // ----------------------------------------------------------------
    // Public controls
    // ----------------------------------------------------------------

    public void setCrossfadeEnabled(boolean e) {
        // Only decides whether a new track fades in or jumps straight to the target;
        // SmartCrossfade fades through onFadeUp/onFadeDown still run either way.
        crossfadeEnabled = e;
    }

    public void setFadeMs(int ms) {
        // A request for 50 ms stores 100 ms, which keeps fadeToVolume at one or more steps of
        // sensible length.
        fadeMs = Math.max(100, ms);
    }

    public int getFadeMs() {
        return fadeMs;
    }

    public void setEnabled(boolean e) {
        // Does not start or stop playback by itself; it only permits or blocks the calls that do.
        enabled = e;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public boolean isPlaying() {
        return playing;
    }

    public boolean isPaused() {
        return paused;
    }

    /**
     * Returns true if filler should use the VLC path instead of JavaSound/JLayer.
     * VLC is used when the VLC backend is available and the configured audio
     * system (AUDIO_SYSTEM) contains "LibVLC".
     */
    private boolean useVLC() {
        // Evaluated on each play or playEntry, so a change to the audio system setting applies
        // from the next entry on.
        return VLCBackend.isAvailable()
                && DrabeRel.Config.OutputConfigPane.AUDIO_SYSTEM
                        .contains("LibVLC");
    }

    /**
     * TARGET volume 0-100. Fade in/out smoothly approaches this value. ASIO
     * output uses AsioOutput gain; JavaSound fallback uses per-line MASTER_GAIN
     * (dB).
     */
    public void setVolume(int vol) {
        // Clamps first, so 120 becomes 100 and -5 becomes 0.
        targetVolume = clamp(vol, 0, 100);
        boolean muted = isCrossfadeMuted();
        if (!fadingOut && !muted) {
            // Not masked: update live so the user hears it immediately
            applyVolume(targetVolume);
        } else {
            // SmartCrossfade holds us muted — do not break that mask here.
            // targetVolume is already updated for the next fade-up.
            CrossfadeLogger.log("FillerPlayer.setVolume(" + vol + ") suppressed: fadingOut=" + fadingOut
                    + " crossfadeMuted=" + muted);
        }
    }

    /**
     * Set when a path opens an entry and cleared by stop; seekTo, getCurrentPath and
     * fireFillerSongEnded read it.
     */
    private volatile FillerEntry currentEntry = null;

    /**
     * Returns the absolute path of the current local file, or null if
     * idle/streaming.
     */
    public String getCurrentPath() {
        // Copied to a local so the null check and the field reads use the same entry even if stop
        // clears the field meanwhile.
        FillerEntry e = currentEntry;
        return (e != null && e.type == FillerEntry.Type.FILE) ? e.path : null;
    }

    /**
     * The VLC path seeks natively by fraction; a local file either restarts or discards decoded
     * bytes up to the target; for a stream entry nothing happens.
     */
    @Override
    public void seekTo(int targetSeconds) {
        // VLC backend — native seek, instant
        if (vlcPlayer != null && vlcPlayer.isPlaying()) {
            long dur = vlcPlayer.getDurationMs();
            if (dur > 0) {
                // Fraction of the track: 30 s into a 240000 ms track gives 0.125; the clamp to
                // 0..1 sends a seek past the end to the end, and an unknown duration (0 or less)
                // means no seek.
                float pos = (targetSeconds * 1000f) / dur;
                vlcPlayer.seekTo(Math.max(0f, Math.min(1f, pos)));
            }
            return;
        }

        FillerEntry e = currentEntry;
        if (e != null && e.type == FillerEntry.Type.FILE) {
            if (targetSeconds <= 0) { // restart from beginning
                // stop clears currentEntry, but the local e still holds the entry; playEntry does
                // nothing if the player is disabled.
                stop();
                playEntry(e);
                return;
            }
            // Run on dedicated thread so the caller is not blocked while skipping
            new Thread(() -> {
                // The countdown is frozen while the seek runs; the finally block always clears it,
                // on both success and failure.
                paused = true;
                try {
                    Thread.sleep(60);
                } catch (InterruptedException ignored) {
                    System.err.println("[WARN] Caught " + ignored.getMessage());
                }
                AudioInputStream stream;
                synchronized (playLock) {
                    stream = currentStream;
                }
                if (stream == null) {
                    paused = false;
                    return;
                }
                try {
                    AudioFormat fmt = stream.getFormat();
                    // For 44100 Hz with 4-byte frames this is 176400 bytes per second, so a 30 s
                    // target is 5292000 bytes from the start.
                    long bytesPerSecond = (long) (fmt.getSampleRate() * fmt.getFrameSize());
                    long bytesToSkip = bytesPerSecond * (long) targetSeconds;
                    // Subtract bytes already consumed in current position
                    int elapsed = getElapsedSeconds();
                    // The position already played is estimated from the wall-clock elapsed
                    // seconds, so a forward seek from 10 s to 30 s discards only 20 s, or 3528000
                    // bytes.
                    long alreadyRead = (long) (fmt.getSampleRate() * fmt.getFrameSize()) * elapsed;
                    long toSkip = bytesToSkip - alreadyRead;
                    // A backward seek cannot be read in reverse, so the track is reopened from the
                    // start and the full target is skipped; the sleeps give stop and the new play
                    // thread time to release and publish streams.
                    if (toSkip < 0) {
                        // Need to seek backward — read from start
                        paused = false;
                        stop();
                        try {
                            Thread.sleep(80);
                        } catch (InterruptedException ignored2) {
                            System.err.println("[WARN] Caught " + ignored2.getMessage());
                        }
                        playEntry(e);
                        // Wait for replay to start then seek
                        try {
                            Thread.sleep(150);
                        } catch (InterruptedException ignored2) {
                            System.err.println("[WARN] Caught " + ignored2.getMessage());
                        }
                        synchronized (playLock) {
                            stream = currentStream;
                        }
                        // If the new thread has not yet published its stream, the seek gives up;
                        // the return still passes through the finally block that clears paused.
                        if (stream == null)
                            return;
                        fmt = stream.getFormat();
                        bytesPerSecond = (long) (fmt.getSampleRate() * fmt.getFrameSize());
                        // The stream is now at its start, so nothing is subtracted.
                        toSkip = bytesPerSecond * (long) targetSeconds;
                        paused = true;
                        try {
                            Thread.sleep(60);
                        } catch (InterruptedException ignored2) {
                            System.err.println("[WARN] Caught " + ignored2.getMessage());
                        }
                    }
                    byte[] buf = new byte[8192];
                    long drained = 0;
                    // Holding playLock for the whole skip blocks the play thread's next read, so
                    // the discarded bytes never reach the output and playback resumes at the new
                    // position.
                    synchronized (playLock) {
                        while (drained < toSkip) {
                            int want = (int) Math.min(buf.length, toSkip - drained);
                            int got = stream.read(buf, 0, want);
                            // A seek past the end leaves the stream exhausted; the play thread
                            // then reads -1 and ends the track normally.
                            if (got <= 0)
                                break;
                            drained += got;
                        }
                    }
                    // Update countdown
                    long totalFrames = fmt.getSampleRate() > 0
                            ? (long) (fmt.getSampleRate() * targetSeconds)
                            : 0;
                    // Back-dating the start makes elapsed time come out as targetSeconds: seeking
                    // to 30 s at time T sets the start to T minus 30000 ms, and the paused total
                    // is reset because the new start already accounts for the position.
                    trackStartMs = System.currentTimeMillis() - (targetSeconds * 1000L);
                    totalPausedMs = 0L;
                } catch (Exception ex) {
                    // Failures are only logged; playback continues from wherever the stream was
                    // left.
                    CrossfadeLogger.log("seekTo failed: " + ex.getMessage());
                } finally {
                    paused = false;
                }
            }, "FillerSeek").start();
            return;
        }
    }

    /**
     * Replaced each time a track opens while the filler EQ panel exists; the play or drain thread
     * reads it once per buffer.
     */
    private volatile FensaLix.EQProcessor fillerEq = null;

    /** Attaches the EQ processor applied to filler output. */
    public void setFillerEQProcessor(FensaLix.EQProcessor eq) {
        this.fillerEq = eq;
    }

    public int getVolume() {
        // Returns the target, not the level a fade is at; getCurrentVolume gives the applied
        // level.
        return targetVolume;
    }

    // Runtime gain multiplier from SmartCrossfade (0.0–1.0). Applied as a single
    // scalar to the PCM buffer before it is written to the output.
    private volatile float crossfadeGain = 1.0f;

    /** Sets the crossfade gain multiplier. */
    public void setCrossfadeGain(float g) {
        // Clamped to 0..1, so 1.5 stores 1.0; this gain applies on top of the output volume set by
        // applyVolume.
        crossfadeGain = Math.max(0f, Math.min(1f, g));
    }

    public int getCurrentVolume() {
        return currentVolume;
    }

    /** Set volume instantly without fade. */
    public void setVolumeInstant(int vol) {
        // Unlike setVolume this ignores fadingOut and the crossfade mute, and it does not cancel a
        // running fade, whose next step overwrites the level.
        targetVolume = clamp(vol, 0, 100);
        applyVolume(targetVolume);
    }

    /**
     * Set L/R balance. -100 = full left, 0 = center, +100 = full right. Uses
     * FloatControl.BALANCE or PAN on the live SourceDataLine — no Clip.
     */
    public void setBalance(int v) {
        // Acts only on the local-file JavaSound line, so it has no effect on the VLC or stream
        // paths, and the value is not stored for the next track's line.
        SourceDataLine l = line;
        if (l == null || !l.isOpen())
            return;
        // -50 becomes -0.5, then it is clamped to the control's own range.
        float f = v / 100f; // -1.0 to +1.0
        try {
            // getControl throws IllegalArgumentException when the line lacks BALANCE, so PAN is
            // tried next; if both are missing, the failure is only logged.
            FloatControl bal = (FloatControl) l.getControl(FloatControl.Type.BALANCE);
            bal.setValue(Math.max(bal.getMinimum(), Math.min(bal.getMaximum(), f)));
        } catch (IllegalArgumentException | IllegalStateException e) {
            System.err.println("[WARN] Caught " + e.getMessage());
            try {
                FloatControl pan = (FloatControl) l.getControl(FloatControl.Type.PAN);
                pan.setValue(Math.max(pan.getMinimum(), Math.min(pan.getMaximum(), f)));
            } catch (IllegalArgumentException | IllegalStateException ignored) {
                System.err.println("[WARN] Caught " + ignored.getMessage());
            }
        }
    }

    // ----------------------------------------------------------------
    // Playback controls
    // ----------------------------------------------------------------

    public synchronized void play() {
        // Synchronized with stop, next and playEntry, so only one of them changes tracks at a
        // time.
        if (!enabled) {
            CrossfadeLogger.log("play() SKIPPED — not enabled");
            return;
        }

        // The next entry is fetched before anything is stopped, so when none is available the
        // current track keeps playing.
        FillerEntry entry = nextEntry();
        if (entry == null) {
            CrossfadeLogger.log("play() SKIPPED — no entries available");
            updateStatus("No filler tracks");
            return;
        }
        CrossfadeLogger.log("play() → " + entry.displayName + " [" + entry.type + "] enabled=" + enabled + " playing="
                + playing);

        // Tears down whichever path was active so its thread exits and its outputs are released
        // before new ones open.
        stopCurrentTrack();
        paused = false;

        if (useVLC()) {
            openVLC(entry);
        } else if (entry.isUrl()) {
            openUrl(entry);
        } else {
            openFile(entry);
        }
    }

    public synchronized void stop() {
        // Besides stopping audio, this resets the countdown fields, so the JavaSound-path
        // countdown reads -1 and elapsed time reads 0 afterwards.
        currentEntry = null;
        CrossfadeLogger.log("stop() called — playing=" + playing + " paused=" + paused); // DIAGNOSTIC
        cancelFade();
        stopCurrentTrack();
        playing = false;
        paused = false;
        trackStartMs = 0L;
        trackDurationS = 0;
        pauseStartMs = 0L;
        totalPausedMs = 0L;
        updateStatus("Stopped");
    }

    /**
     * Freeze the countdown. Audio may still play — use this to stop the timer
     * independently of audio output.
     */
    public synchronized void pauseCountdown() {
        // Only a playing, unpaused player records a pause start, so repeated calls do not move
        // pauseStartMs forward.
        if (!paused && playing) {
            paused = true;
            pauseStartMs = System.currentTimeMillis();
        }
    }

    /**
     * Resume the countdown after pauseCountdown(). Does NOT restart audio — only
     * resumes time tracking.
     */
    public synchronized void resumeCountdown() {
        // Adds the pause length to the total: paused at 10000 ms and resumed at 13000 ms adds 3000
        // ms. The pauseStartMs guard covers paused having been set without a start time, as seekTo
        // does.
        if (paused) {
            if (pauseStartMs > 0)
                totalPausedMs += System.currentTimeMillis() - pauseStartMs;
            pauseStartMs = 0L;
            paused = false;
        }
    }

    public synchronized void next() {
        // Unlike play alone, this stops first, so with no next entry the player ends up stopped.
        stop();
        play();
    }

    /** Loads a specific track directly. */
    public synchronized void playEntry(FillerEntry entry) {
        // Bypasses the playlist and database; the entry is dereferenced on every path, so it must
        // not be null.
        if (!enabled)
            return;
        stopCurrentTrack();
        paused = false;
        if (useVLC()) {
            openVLC(entry);
        } else if (entry.isUrl()) {
            openUrl(entry);
        } else {
            openFile(entry);
        }
    }

    @Override
    public void onFadeUp(long durationMs) {
        CrossfadeLogger.log("FillerPlayer.onFadeUp(" + durationMs + "ms) enabled=" + enabled + " playing=" + playing);
        // Fades up only a track that is already playing; otherwise it returns without calling
        // onFadeUpComplete.
        if (!enabled)
            return;
        // DON'T auto-start — only fade in if already playing.
        if (!playing) {
            CrossfadeLogger.log("  → not playing, ignoring fade-up (user must press play)");
            return;
        }
        // Clearing fadingOut lets setVolume apply live again, and the fade starts from
        // currentVolume toward the latest target.
        cancelFade();
        fadingOut = false;
        paused = false; // resume countdown when fading up
        CrossfadeLogger.log("  → fadeToVolume(" + targetVolume + ", " + durationMs + "ms)");
        fadeToVolume(targetVolume, (int) durationMs, () -> {
            // Tell SmartCrossfade we have completed our fade-up.
            if (Main.mpg != null)
                Main.mpg.smartCrossfade.onFadeUpComplete();
        });
    }

    @Override
    public void onFadeDown(long durationMs) {
        CrossfadeLogger.log("FillerPlayer.onFadeDown(" + durationMs + "ms) enabled=" + enabled + " playing=" + playing);
        if (!enabled)
            return;
        fadingOut = true;
        cancelFade();
        fadeToVolume(0, (int) durationMs, () -> {
            fadingOut = false;
            CrossfadeLogger.log("  → fade-down complete, playing silently");
            // Tell SmartCrossfade we have completed our fade-down.
            if (Main.mpg != null)
                Main.mpg.smartCrossfade.onFadeDownComplete();
        });
    }

    public void onKaraokeSongStart() {
        // Both karaoke hooks reuse the configured fade length and go through the same gating as
        // SmartCrossfade's calls.
        onFadeDown(fadeMs);
    }

    public void onKaraokeSongEnd() {
        onFadeUp(fadeMs);
    }

    /**
     * Database fallback cycles in order: with 3 entries the index runs 0, 1, 2, 0; if the list
     * shrank to 2 while the index was 2, the modulo reads element 0.
     */
    private FillerEntry nextEntry() {
        // Primary: playlist engine
        FillerEntry e = playlistEngine.nextEntry();
        if (e != null)
            return e;
        // Fallback: filler database, cycled in order
        if (fillerDb == null)
            return null;
        // Fetched on every call, so entries added to the database between tracks are picked up.
        List<FillerEntry> all = fillerDb.getEntries();
        if (all.isEmpty())
            return null;
        e = all.get(dbPlayIndex % all.size());
        dbPlayIndex = (dbPlayIndex + 1) % all.size();
        return e;
    }

    /**
     * 0 means no timing is running; the getters treat 0 or less as unknown.
     */
    private volatile long trackStartMs = 0L; // when the current track started playing
    /**
     * Set from frame count or MP3 header on the file path, and from VLC after a one-second delay
     * on the VLC path.
     */
    private volatile int trackDurationS = 0; // total duration in seconds (0 = unknown)

    // Pause tracking for the countdown
    private volatile long pauseStartMs = 0L; // when pause began
    private volatile long totalPausedMs = 0L; // total ms spent paused since track start

    /**
     * Remaining time, or -1 when unknown; for VLC that means an unparsed duration.
     */
    public int getTimeRemainingSeconds() {
        // VLC backend — ask VLC directly
        if (vlcPlayer != null && vlcPlayer.isPlaying()) {
            long dur = vlcPlayer.getDurationMs();
            long pos = vlcPlayer.getTimeMs();
            if (dur > 0)
                return (int) ((dur - pos) / 1000L);
            return -1;
        }
        // JL/JavaSound path — computed from trackStartMs + pause accounting
        if (!playing || trackDurationS <= 0 || trackStartMs <= 0)
            return -1;
        // This local holds paused milliseconds, including a pause still in progress; e.g. duration
        // 180 s, start 100000, now 160000 and 5000 ms paused give 55 s elapsed and 125 s
        // remaining, never below 0.
        long elapsed = totalPausedMs;
        if (paused && pauseStartMs > 0)
            elapsed += System.currentTimeMillis() - pauseStartMs;
        int e = (int) ((System.currentTimeMillis() - trackStartMs - elapsed) / 1000L);
        return Math.max(0, trackDurationS - e);
    }

    /**
     * Prefers VLC's live duration; otherwise returns the stored value, which is 0 while unknown.
     */
    public int getTrackDurationSeconds() {
        // VLC backend — ask VLC directly
        if (vlcPlayer != null && vlcPlayer.isPlaying()) {
            long dur = vlcPlayer.getDurationMs();
            if (dur > 0)
                return (int) (dur / 1000L);
        }
        return trackDurationS;
    }

    /**
     * Same pause-adjusted arithmetic as getTimeRemainingSeconds; 0 when nothing is timing.
     */
    public int getElapsedSeconds() {
        // VLC backend — ask VLC directly
        if (vlcPlayer != null && vlcPlayer.isPlaying()) {
            return (int) (vlcPlayer.getTimeMs() / 1000L);
        }
        if (!playing || trackStartMs <= 0)
            return 0;
        long elapsed = totalPausedMs;
        if (paused && pauseStartMs > 0)
            elapsed += System.currentTimeMillis() - pauseStartMs;
        return (int) ((System.currentTimeMillis() - trackStartMs - elapsed) / 1000L);
    }

    // ----------------------------------------------------------------
    // Internal: file playback
    // ----------------------------------------------------------------

    private void openFile(FillerEntry entry) {
        // playThread is assigned before the thread starts, so the new thread's isPlayThreadStopped
        // check sees itself as current from its first loop.
        currentEntry = entry;
        stopPlayThread = false;
        playThread = new Thread(() -> {
            // Raise audio thread priority for the duration of playback
            Object audioHandle = DrabeRel.Audio.AudioThreadPriority.elevate();
            try {
                AudioInputStream raw = AudioSystem.getAudioInputStream(new File(entry.path));
                AudioFormat base = raw.getFormat();
                // Convert to PCM_SIGNED if needed (MP3/AAC → PCM)
                AudioInputStream pcm;
                // Non-PCM input such as MP3 is converted to 16-bit signed little-endian PCM at the
                // source rate, e.g. 44100 Hz stereo with 4-byte frames, the layout
                // applyGainInPlace expects.
                if (base.getEncoding() != AudioFormat.Encoding.PCM_SIGNED) {
                    // AudioSystem reports an unknown channel count as -1; max makes that mono.
                    int ch = Math.max(1, base.getChannels());
                    AudioFormat fmt = new AudioFormat(
                            AudioFormat.Encoding.PCM_SIGNED,
                            base.getSampleRate(), 16, ch, ch * 2,
                            base.getSampleRate(), false);
                    pcm = AudioSystem.getAudioInputStream(fmt, raw);
                } else {
                    pcm = raw;
                }

                DataLine.Info info = new DataLine.Info(SourceDataLine.class, pcm.getFormat());
                SourceDataLine sdl = (SourceDataLine) AudioSystem.getLine(info);
                sdl.open(pcm.getFormat());
                sdl.start();
                // Published only after open and start, so applyVolume and setBalance never see a
                // half-opened line.
                line = sdl;
                // Wire EQ processor to this line
                if (Main.fillerEqPanel != null) {
                    FensaLix.EQProcessor feq = new FensaLix.EQProcessor(
                            (int) pcm.getFormat().getSampleRate(),
                            pcm.getFormat().getChannels());
                    Main.fillerEqPanel.setEQProcessor(feq);
                    setFillerEQProcessor(feq);
                }
                // Wire spectrum analyser
                FensaLix.SpectrumPanel spectrumPanel = Main.flSpectrumReal;
                if (spectrumPanel != null)
                    spectrumPanel.setSampleRate(pcm.getFormat().getSampleRate(), pcm.getFormat().getChannels());

                // Start silent; fade in unless the crossfade holds us muted.
                if (Main.fillerVolumeBar != null)
                    targetVolume = Main.fillerVolumeBar.getValue();
                applyVolume(0); // start silent, fade in

                // Three outcomes: muted or fading out stays at 0; a running fade is left to drive
                // the level; otherwise the track fades in, or jumps to the target when crossfade
                // is off.
                boolean crossfadeMuted = isCrossfadeMuted();
                if (!crossfadeMuted && !fadingOut) {
                    if (activeFade == null) {
                        CrossfadeLogger.log("openFile() line open — no active fade, scheduling fade-in to "
                                        + targetVolume);
                        if (crossfadeEnabled)
                            fadeToVolume(targetVolume, fadeMs, null);
                        else {
                            CrossfadeLogger.log("openFile() crossfade disabled — instant volume=" + targetVolume);
                            applyVolume(targetVolume);
                        }
                    } else {
                        CrossfadeLogger.log("openFile() line open — active fade already running, leaving it");
                    }
                } else {
                    CrossfadeLogger.log("openFile() line open — crossfade has us muted, staying silent");
                    applyVolume(0);
                }

                // Published under the lock so seekTo always gets either the previous or this
                // complete stream.
                synchronized (playLock) {
                    currentStream = pcm;
                }
                playing = true;
                paused = false;
                pauseStartMs = 0L;
                totalPausedMs = 0L;
                // Taken after the line is open, so setup time does not count against the
                // countdown.
                trackStartMs = System.currentTimeMillis(); // record start time for countdown

                // Duration from the frame length if available, otherwise from the
                // first MP3 frame header and the file size.
                {
                    // 10584000 frames at 44100 Hz give 240 s; when the frame length is unknown,
                    // JLayer estimates the duration from the first frame header and the file size
                    // capped at Integer.MAX_VALUE, and any failure leaves 0.
                    long frames = raw.getFrameLength();
                    float sr = base.getSampleRate();
                    if (frames > 0 && sr > 0) {
                        trackDurationS = (int) (frames / sr);

                    } else {
                        try {
                            // A separate stream is opened only to read the first header, then
                            // closed.
                            javazoom.jl.decoder.Bitstream bs = new javazoom.jl.decoder.Bitstream(
                                    new java.io.BufferedInputStream(
                                            new java.io.FileInputStream(new java.io.File(entry.path))));
                            javazoom.jl.decoder.Header h = bs.readFrame();
                            if (h != null) {
                                int durMs = (int) h.total_ms(
                                        (int) Math.min(new java.io.File(entry.path).length(), Integer.MAX_VALUE));
                                trackDurationS = durMs / 1000;

                            }
                            bs.close();
                        } catch (Exception ignored) {
                            trackDurationS = 0;

                        }
                    }
                }

                updateStatus("Playing: " + entry.displayName);
                updateTrack(entry.displayName);

                // Notify EQ pane of current song hash
                if (Main.fillerEqPanel != null && entry.path != null) {
                    // Key for the filler EQ panel: 8 hex digits of the lowercased path's String
                    // hashCode masked to unsigned 32 bits, so a hash of -1 becomes ffffffff and
                    // paths differing only in case share a key.
                    String songHash = String.format("%08x",
                            Long.valueOf(entry.path.toLowerCase().hashCode() & 0xffffffffL));
                    javax.swing.SwingUtilities.invokeLater(
                            () -> Main.fillerEqPanel.setCurrentSong(songHash));
                }

                // Load waveform into the filler mini wavebar
                if (Main.flMiniWave != null && entry.path != null) {
                    final String p = entry.path;
                    // Remaining plus elapsed approximates the total; with an unknown duration this
                    // comes to -1, which the lambda turns into 0.
                    final int dur = getTimeRemainingSeconds() + getElapsedSeconds();
                    final FillerPlayer self = this;
                    javax.swing.SwingUtilities.invokeLater(() -> {
                        int len = dur > 0 ? dur : 0;
                        Main.flMiniWave.loadSong(p, len);
                        Main.flMiniWave.registerSeekable(self, len);
                    });
                }
                // Also update the main EQ panel
                {
                    // The main EQ panel is keyed by the raw path, unlike the hashed key above.
                    String key = entry.path;
                    javax.swing.SwingUtilities.invokeLater(() -> {
                        if (Main.eqPanel != null)
                            Main.eqPanel.setCurrentSong(key);
                    });
                }

                byte[] buf = new byte[4096];
                // Checked before each 4096-byte read, so a stop or replacement takes effect within
                // one buffer.
                while (!isPlayThreadStopped()) {
                    int n;
                    // Reading under playLock keeps this read from interleaving with seekTo's
                    // skipping or with stopCurrentTrack closing the stream.
                    synchronized (playLock) {
                        n = pcm.read(buf, 0, buf.length);
                    }
                    // -1 means end of stream; a read of 0 bytes just writes nothing and loops.
                    if (n == -1)
                        break;
                    // Software EQ — process PCM buffer if EQ is loaded and not flat
                    byte[] outBuf = buf;
                    FensaLix.EQProcessor feq = fillerEq;
                    if (feq != null && !feq.isFlat() && n > 0) {
                        // Round n down to full frames
                        int frameSize = pcm.getFormat().getFrameSize();
                        if (frameSize > 0)
                            n = (n / frameSize) * frameSize;
                        if (n > 0)
                            outBuf = feq.process(buf, 0, n);
                    }
                    // Apply crossfade gain multiplier directly to PCM bytes.
                    float gain = crossfadeGain;
                    // Gains at or near 1.0 skip the per-sample pass.
                    if (gain < 0.9999f && n > 0) {
                        applyGainInPlace(outBuf, n, gain);
                    }
                    // SourceDataLine.write blocks until the line has room, which paces this loop
                    // at playback speed.
                    sdl.write(outBuf, 0, n);
                    // Feed spectrum analyser with post-EQ PCM
                    FensaLix.SpectrumPanel spectrum = Main.flSpectrumReal;
                    if (spectrum != null)
                        spectrum.feedPCM(outBuf, n);
                }

                sdl.flush();
                sdl.close();
                raw.close();
                line = null;

                // Only the thread that still owns playback runs the end-of-track steps; a stopped
                // or replaced thread exits without starting another track.
                if (!isPlayThreadStopped()) {
                    // Natural end of track — fire push events
                    fireFillerSongEnded();
                    playing = false;
                    // Passes the playlist size so plugins can react to a running-low playlist.
                    PluginLoader.notifyFillerPlaylistLow(
                            playlistEngine.size());
                    if (enabled)
                        SwingUtilities.invokeLater(this::play);
                }

            } catch (Exception ex) {
                // After an error the next entry is tried after a 500 ms pause, which spaces out
                // retries over a run of unreadable files.
                LOG.log(Level.WARNING, "FillerPlayer file error: " + entry.path, ex);
                line = null;
                playing = false;
                updateStatus("Error: " + entry.displayName);
                if (enabled && !isPlayThreadStopped()) {
                    try {
                        Thread.sleep(500);
                    } catch (InterruptedException ie) {
                        System.err.println("[WARN] Caught " + ie.getMessage());
                    }
                    SwingUtilities.invokeLater(this::play);
                }
            } finally {
                DrabeRel.Audio.AudioThreadPriority.revert(audioHandle);
            }
        }, "FillerFile");
        playThread.setDaemon(true);
        playThread.start();
    }

    // ----------------------------------------------------------------
    // Internal: URL/stream playback (JLayer MP3 decoder)
    // ----------------------------------------------------------------

    private void openUrl(FillerEntry entry) {
        currentEntry = entry;
        stopPlayThread = false;
        playThread = new Thread(() -> {
            Object audioHandle = DrabeRel.Audio.AudioThreadPriority.elevate();
            try {
                // playing is set before connecting; this path records no duration, so the
                // countdown cannot show a remaining time for streams.
                playing = true;
                updateStatus("Streaming: " + entry.displayName);
                updateTrack(entry.displayName);
                // Update main EQ panel with current song name
                {
                    String key = entry.path;
                    SwingUtilities.invokeLater(() -> {
                        if (Main.eqPanel != null)
                            Main.eqPanel.setCurrentSong(key);
                    });
                }

                // Opening the URL blocks this thread until the connection is made or fails into
                // the catch below.
                java.io.InputStream is = new java.net.URL(entry.path).openStream();
                jlPlayer = new Player(is);

                while (!isPlayThreadStopped()) {
                    // Decoding one frame per call lets the stop check run between frames;
                    // stopCurrentTrack also closes the player to end the loop.
                    boolean hasMore = jlPlayer.play(1); // one frame at a time
                    if (!hasMore)
                        break;
                }

                jlPlayer.close();
                jlPlayer = null;

                if (!isPlayThreadStopped()) {
                    fireFillerSongEnded();
                    playing = false;
                    PluginLoader.notifyFillerPlaylistLow(
                            playlistEngine.size());
                    if (enabled)
                        SwingUtilities.invokeLater(this::play);
                }

            } catch (Exception ex) {
                LOG.log(Level.WARNING, "FillerPlayer URL error: " + entry.path, ex);
                jlPlayer = null;
                playing = false;
                updateStatus("Stream error: " + entry.displayName);
                if (enabled && !isPlayThreadStopped()) {
                    try {
                        // A failed stream waits 2000 ms before the next entry is tried.
                        Thread.sleep(2000);
                    } catch (InterruptedException ie) {
                        System.err.println("[WARN] Caught " + ie.getMessage());
                    }
                    SwingUtilities.invokeLater(this::play);
                }
            } finally {
                DrabeRel.Audio.AudioThreadPriority.revert(audioHandle);
            }
        }, "FillerURL");
        playThread.setDaemon(true);
        playThread.start();
    }

    // ----------------------------------------------------------------
    // VLC path — decodes via VLC, pipes PCM to ASIO / PortAudio / JavaSound
    // ----------------------------------------------------------------

    private void openVLC(FillerEntry entry) {
        // Unlike the file and URL paths, setup runs on the calling thread; only the audio output
        // runs on the drain thread.
        currentEntry = entry;
        CrossfadeLogger.log("openVLC() → " + entry.path);
        try {
            // The VLC player is created once and reused across tracks; only shutdown releases it.
            if (vlcPlayer == null)
                vlcPlayer = new VLCAudioPlayer();
            if (Main.fillerVolumeBar != null)
                targetVolume = Main.fillerVolumeBar.getValue();

            boolean crossfadeMuted = isCrossfadeMuted();
            // 0 when muted or fading out; the current level when a fade is running, so that fade
            // continues without a jump; otherwise the target. E.g. target 80 with a fade at 35
            // starts at 35.
            int startVol = (crossfadeMuted || fadingOut) ? 0
                    : (activeFade != null) ? currentVolume : targetVolume;

            // 1. Try ASIO mains output
            DrabeRel.Audio.AsioOutput asioOut = null;
            DrabeRel.Audio.PortAudioOutput paOut = null;
            int paDevice = DrabeRel.Config.OutputConfigPane.MAINS_DEVICE_IDX;

            // Outputs are tried in order ASIO, PortAudio, JavaSound, each only when the one before
            // failed or is unavailable.
            if (DrabeRel.Config.OutputConfigPane.IS_ASIO
                    && DrabeRel.Audio.AsioOutput.isAvailable()) {
                asioOut = new DrabeRel.Audio.AsioOutput();
                String asioDriverName = DrabeRel.Config.OutputConfigPane.ASIO_DRIVER_NAME;
                int asioPair = DrabeRel.Config.OutputConfigPane.ASIO_MAINS_PAIR;
                if (asioOut.open(asioDriverName, asioPair)) {
                    // Outputs take volume as a fraction, so 80 becomes 0.8.
                    float vol = (crossfadeMuted || fadingOut) ? 0f : startVol / 100f;
                    asioOut.setVolume(vol);
                    System.err.println("[Filler] Mains: ASIO \"" + asioDriverName + "\" pair=" + asioPair);
                } else {
                    System.err.println("[Filler] ASIO open failed, trying PortAudio");
                    asioOut = null;
                }
            }
            vlcAsioOut = asioOut;

            // 2. Fall back to PortAudio
            if (asioOut == null && DrabeRel.Audio.PortAudioOutput.isAvailable()) {
                paOut = new DrabeRel.Audio.PortAudioOutput();
                // PortAudio opens at 44100 Hz stereo; the JavaSound fallback, the EQ and the
                // spectrum panel use the same 44100 Hz, 2-channel format.
                if (paOut.isInitialized() && paOut.open(paDevice, 44100.0, 2)) {
                    float vol = (crossfadeMuted || fadingOut) ? 0f : startVol / 100f;
                    paOut.setVolume(vol);
                    System.err.println("[Filler] Mains: PortAudio device=" + paDevice);
                } else {
                    System.err.println("[Filler] PortAudio open failed, falling back to JavaSound");
                    paOut = null;
                }
            }

            vlcPortAudio = paOut;

            // 3. Fall back to JavaSound
            if (asioOut == null && paOut == null) {
                // 16-bit signed little-endian stereo with a 32768-byte buffer, matching the sample
                // layout applyGainInPlace expects.
                AudioFormat fmt = new AudioFormat(44100f, 16, 2, true, false);
                DataLine.Info lineInfo = new DataLine.Info(SourceDataLine.class, fmt);
                vlcLine = (SourceDataLine) AudioSystem.getLine(lineInfo);
                vlcLine.open(fmt, 32768);
                vlcLine.start();
                applyVolumeToLine(vlcLine, startVol);
                System.err.println("[Filler] Mains: JavaSound (PortAudio fallback)");
            }

            // Wire EQ — same processor type as the JavaSound path.
            if (Main.fillerEqPanel != null) {
                FensaLix.EQProcessor feq = new FensaLix.EQProcessor(44100, 2);
                Main.fillerEqPanel.setEQProcessor(feq);
                setFillerEQProcessor(feq);
            }
            FensaLix.SpectrumPanel spectrumPanel = Main.flSpectrumReal;
            if (spectrumPanel != null)
                spectrumPanel.setSampleRate(44100f, 2);

            // VLC pushes PCM callback buffers into a queue. The PCM listener returns
            // immediately; a dedicated drain thread reads the queue and writes to the
            // output, so flow control runs at the speed of audio playback.
            vlcAudioQueue = new java.util.concurrent.LinkedBlockingQueue<>(256);
            // The listener only enqueues and returns; when 256 buffers are waiting, offer drops
            // the new one instead of blocking VLC's callback thread.
            vlcPlayer.setPCMListener((pcm, length, sampleRate, channels) -> {
                vlcAudioQueue.offer(pcm);
            });

            playing = true;
            paused = false;
            pauseStartMs = 0L;
            totalPausedMs = 0L;
            trackStartMs = System.currentTimeMillis();
            // Duration stays 0 until the deferred lookup below finds one.
            trackDurationS = 0;

            // Drain thread: reads from queue, writes to the active output (ASIO/PA/JavaSound).
            // Runs at elevated audio priority. The VLC_EOF sentinel lets it exit cleanly.
            final DrabeRel.Audio.AsioOutput drainAsio = vlcAsioOut;
            final DrabeRel.Audio.PortAudioOutput drainPa = vlcPortAudio;
            final java.util.concurrent.LinkedBlockingQueue<byte[]> drainQueue = vlcAudioQueue;
            vlcDrainThread = new Thread(() -> {
                Object audioHandle = DrabeRel.Audio.AudioThreadPriority.elevate();
                int writeCount = 0;
                try {
                    // Keeps draining queued audio after playing turns false; the 500 ms poll
                    // timeout lets it re-check the condition when nothing arrives.
                    while (drainQueue != null && (playing || !drainQueue.isEmpty())) {
                        byte[] buf = drainQueue.poll(500, TimeUnit.MILLISECONDS);
                        if (buf == null)
                            continue;
                        // The sentinel from stopCurrentTrack ends the loop at once.
                        if (buf == VLC_EOF)
                            break;
                        // Software EQ — apply before any output path split
                        FensaLix.EQProcessor drainEq = fillerEq;
                        // The cue bus and the spectrum receive post-EQ but pre-gain audio, so the
                        // crossfade gain affects only the mains output.
                        if (drainEq != null && !drainEq.isFlat())
                            buf = drainEq.process(buf, 0, buf.length);
                        // Headphone cue bus
                        DrabeRel.Audio.HeadphoneCueBus cue = Main.headphoneCueBus;
                        if (cue != null && cue.isRunning())
                            cue.feedFiller(buf, buf.length);
                        // Spectrum analyser — fed directly on the drain thread
                        FensaLix.SpectrumPanel fsp = Main.flSpectrumReal;
                        if (fsp != null)
                            fsp.feedPCM(buf, buf.length);
                        // Crossfade gain — applied in software to PCM bytes.
                        float gain = crossfadeGain;
                        if (gain < 0.9999f)
                            applyGainInPlace(buf, buf.length, gain);
                        // The target is chosen per buffer: ASIO while it runs, else PortAudio,
                        // else the JavaSound line if open; with none of them the buffer is
                        // discarded.
                        if (drainAsio != null && drainAsio.isRunning()) {
                            drainAsio.write(buf, 0, buf.length);
                            writeCount++;
                        } else if (drainPa != null) {
                            drainPa.write(buf, 0, buf.length);
                            writeCount++;
                        } else {
                            SourceDataLine sdl = vlcLine;
                            if (sdl != null && sdl.isOpen()) {
                                sdl.write(buf, 0, buf.length);
                                writeCount++;
                            }
                        }
                    }
                } catch (InterruptedException ignored) {
                    // The interrupt from stopCurrentTrack lands here when the thread is waiting in
                    // poll.
                    System.err.println("[WARN] Caught " + ignored.getMessage());
                } finally {
                    DrabeRel.Audio.AudioThreadPriority.revert(audioHandle);
                }
                // Clean up output on drain thread exit
                if (drainAsio != null)
                    drainAsio.close();
                if (drainPa != null)
                    drainPa.close();
                System.err.println("[Filler] Drain finished -- " + writeCount + " writes");
            }, "FillerVLCDrain");
            vlcDrainThread.setDaemon(true);
            vlcDrainThread.start();

            // Natural end of track
            vlcPlayer.setOnFinished(() -> {
                // The same end-of-track sequence as the other paths: plugin notification,
                // low-playlist notice, then the next entry.
                fireFillerSongEnded();
                playing = false;
                PluginLoader.notifyFillerPlaylistLow(
                        playlistEngine.size());
                if (enabled)
                    SwingUtilities.invokeLater(this::play);
            });
            vlcPlayer.setOnError(() -> {
                // An error skips the song-ended notification and moves to the next entry.
                playing = false;
                updateStatus("VLC Error: " + entry.displayName);
                if (enabled)
                    SwingUtilities.invokeLater(this::play);
            });

            // The callbacks are wired before playback starts, so no buffer or event arrives
            // without a handler.
            vlcPlayer.play(entry.path);

            // Defer duration until VLC has parsed the file
            scheduler.schedule(() -> {
                if (vlcPlayer != null) {
                    long dur = vlcPlayer.getDurationMs();
                    if (dur > 0)
                        trackDurationS = (int) (dur / 1000L);
                }
            }, 1, java.util.concurrent.TimeUnit.SECONDS);

            updateStatus("Playing (VLC): " + entry.displayName);
            updateTrack(entry.displayName);

            if (Main.flMiniWave != null && entry.path != null) {
                final String p = entry.path;
                final FillerPlayer self = this;
                // The mini wavebar is loaded after the same delay so it gets the parsed duration.
                scheduler.schedule(() -> {
                    int dur = getTrackDurationSeconds();
                    SwingUtilities.invokeLater(() -> {
                        Main.flMiniWave.loadSong(p, dur);
                        Main.flMiniWave.registerSeekable(self, dur);
                    });
                }, 1, java.util.concurrent.TimeUnit.SECONDS);
            }

            if (Main.fillerEqPanel != null && entry.path != null) {
                String songHash = String.format("%08x",
                        Long.valueOf(entry.path.toLowerCase().hashCode() & 0xffffffffL));
                SwingUtilities.invokeLater(() -> Main.fillerEqPanel.setCurrentSong(songHash));
            }
            // A fade-in starts only when nothing else governs the level; with crossfade off the
            // output already sits at startVol, set above.
            if (!crossfadeMuted && !fadingOut && activeFade == null && crossfadeEnabled) {
                CrossfadeLogger.log("openVLC() scheduling fade-in to " + targetVolume);
                fadeToVolume(targetVolume, fadeMs, null);
            }

        } catch (Exception ex) {
            // Any setup failure moves straight to the next entry with no delay.
            LOG.log(Level.WARNING, "VLC filler error: " + entry.path, ex);
            playing = false;
            updateStatus("VLC Error: " + entry.displayName);
            if (enabled)
                SwingUtilities.invokeLater(this::play);
        }
    }

    /**
     * Tears down every path regardless of which was active. Order: the listener is detached before
     * the queue is cleared, the sentinel and interrupt wake the drain thread, the join waits up to
     * 500 ms, and only then are outputs closed.
     */
    private void stopCurrentTrack() {
        // Set first, so file and URL loops exit and skip their end-of-track handling.
        stopPlayThread = true;

        // Stop VLC and drain thread
        if (vlcPlayer != null) {
            vlcPlayer.setPCMListener(null); // stop new callbacks
            try {
                vlcPlayer.stop();
            } catch (Exception ignored) {
                System.err.println("[WARN] Caught " + ignored.getMessage());
            }
        }
        // Signal drain thread to exit, wait for it, then clean up
        if (vlcAudioQueue != null) {
            // Clearing before the sentinel discards queued audio and makes the sentinel the next
            // buffer taken.
            vlcAudioQueue.clear(); // discard buffered callbacks immediately
            vlcAudioQueue.offer(VLC_EOF); // wake blocked poll() so drain thread exits
        }
        if (vlcDrainThread != null) {
            vlcDrainThread.interrupt();
            try {
                // The wait is bounded, so stopping never hangs on a drain thread stuck in an
                // output write.
                vlcDrainThread.join(500);
            } catch (InterruptedException ignored) {
                System.err.println("[WARN] Caught " + ignored.getMessage());
            }
            vlcDrainThread = null;
        }
        vlcAudioQueue = null;
        if (vlcAsioOut != null) {
            vlcAsioOut.close();
            vlcAsioOut = null;
        }
        if (vlcPortAudio != null) {
            vlcPortAudio.close();
            vlcPortAudio = null;
        }
        if (vlcLine != null) {
            try {
                vlcLine.stop();
            } catch (Exception ignored) {
                System.err.println("[WARN] Caught " + ignored.getMessage());
            }
            try {
                vlcLine.close();
            } catch (Exception ignored) {
                System.err.println("[WARN] Caught " + ignored.getMessage());
            }
            vlcLine = null;
        }

        // Stop JLayer
        Player jp = jlPlayer;
        if (jp != null) {
            try {
                jp.close();
            } catch (Exception ignored) {
                System.err.println("[WARN] Caught " + ignored.getMessage());
            }
            jlPlayer = null;
        }

        // Stop JavaSound local file path
        SourceDataLine l = line;
        if (l != null && l.isOpen()) {
            l.stop();
            l.flush();
            l.close();
        }
        line = null;

        // Closed under playLock, so this never happens mid-read for the play thread or a seek.
        synchronized (playLock) {
            if (currentStream != null) {
                try {
                    currentStream.close();
                } catch (Exception ignored) {
                    System.err.println("[WARN] Caught " + ignored.getMessage());
                }
                currentStream = null;
            }
        }
        // The old thread is interrupted but not joined; clearing the field also makes its
        // isPlayThreadStopped check true.
        if (playThread != null) {
            playThread.interrupt();
            playThread = null;
        }
    }

    // ----------------------------------------------------------------
    // Volume — per-line MASTER_GAIN, never Clip
    // ----------------------------------------------------------------

    private boolean isCrossfadeMuted() {
        // Muted only when SmartCrossfade exists, is not in MANUAL mode and reports the FILLER_DOWN
        // or FADING_DOWN state.
        SmartCrossfade sc = Main.mpg != null ? Main.mpg.smartCrossfade : null;
        if (sc == null || sc.getMode() == SmartCrossfade.CrossfadeMode.MANUAL)
            return false;
        String st = sc.getStateLabel();
        return "FILLER_DOWN".equals(st) || "FADING_DOWN".equals(st);
    }

    /**
     * Sets exactly one output, in priority ASIO, PortAudio, the VLC JavaSound line, then the
     * local-file line; currentVolume is updated even with no output, so the next fade starts from
     * it.
     */
    private void applyVolume(int vol) {
        currentVolume = clamp(vol, 0, 100);

        // ASIO path
        DrabeRel.Audio.AsioOutput asio = vlcAsioOut;
        if (asio != null && asio.isRunning()) {
            asio.setVolume(currentVolume / 100f);
            return;
        }

        // PortAudio path
        DrabeRel.Audio.PortAudioOutput pa = vlcPortAudio;
        if (pa != null && pa.isActive()) {
            pa.setVolume(currentVolume / 100f);
            return;
        }

        // JavaSound VLC path
        SourceDataLine vl = vlcLine;
        if (vl != null && vl.isOpen()) {
            applyVolumeToLine(vl, currentVolume);
            return;
        }

        // JavaSound local file path
        SourceDataLine l = line;
        if (l != null && l.isOpen()) {
            applyVolumeToLine(l, currentVolume);
            return;
        }
    }

    /**
     * Converts a 0-100 level to decibels: 100 gives 0 dB, 50 about -6.02 dB, 10 gives -20 dB, and
     * 0 the control's minimum; the result is clamped to the minimum..0 range so it never boosts.
     */
    private void applyVolumeToLine(SourceDataLine sdl, int vol) {
        if (sdl == null || !sdl.isOpen())
            return;
        if (!sdl.isControlSupported(FloatControl.Type.MASTER_GAIN))
            return;
        FloatControl gain = (FloatControl) sdl.getControl(FloatControl.Type.MASTER_GAIN);
        float dB = (vol <= 0) ? gain.getMinimum()
                : (float) (20.0 * Math.log10(vol / 100.0));
        gain.setValue(Math.max(gain.getMinimum(), Math.min(0f, dB)));
    }

    // ----------------------------------------------------------------
    // Software gain — multiplies every 16-bit little-endian PCM sample in-place by
    // the given factor (0.0–1.0). Only called when gain < 0.9999.
    // ----------------------------------------------------------------
    private static void applyGainInPlace(byte[] buf, int length, float gain) {
        // Process 16-bit signed little-endian samples
        for (int i = 0; i + 1 < length; i += 2) {
            // Little-endian: the high byte is at i+1. Bytes 0x00, 0x40 give 16384; a gain of 0.5
            // gives 8192, written back as 0x00, 0x20. An odd trailing byte is left untouched.
            short s = (short) ((buf[i + 1] & 0xFF) << 8 | (buf[i] & 0xFF));
            int scaled = Math.round(s * gain);
            if (scaled > Short.MAX_VALUE)
                scaled = Short.MAX_VALUE;
            else if (scaled < Short.MIN_VALUE)
                scaled = Short.MIN_VALUE;
            buf[i] = (byte) (scaled & 0xFF);
            buf[i + 1] = (byte) ((scaled >> 8) & 0xFF);
        }
    }

    // ----------------------------------------------------------------
    // Fade — drives applyVolume() over time, no BooleanControl
    // ----------------------------------------------------------------

    private void cancelFade() {
        // cancel(false) lets a step already running finish; the field is cleared either way,
        // including when the fade task calls this on itself at completion.
        if (activeFade != null && !activeFade.isDone())
            activeFade.cancel(false);
        activeFade = null;
    }

    private void fadeToVolume(int target, int durationMs, Runnable onDone) {
        cancelFade();
        int start = currentVolume;
        // One step per 20 ms: 2000 ms gives 100 steps 20 ms apart, and 50 ms gives 2 steps 25 ms
        // apart; anything under 40 ms becomes a single step.
        int steps = Math.max(1, durationMs / 20);
        long interval = Math.max(1, durationMs / steps);
        AtomicInteger step = new AtomicInteger(0);
        // The first step runs immediately, so the fade completes about (steps - 1) x interval
        // after starting.
        activeFade = scheduler.scheduleAtFixedRate(() -> {
            int s = step.incrementAndGet();
            // Linear from the starting level: fading 0 to 80 over 100 steps sets 40 at step 50,
            // truncated toward the start.
            applyVolume(start + (int) ((double) (target - start) * s / steps));
            // The last step applies the exact target, cancels its own schedule, then runs onDone
            // on the scheduler thread.
            if (s >= steps) {
                applyVolume(target);
                cancelFade();
                if (onDone != null)
                    onDone.run();
            }
        }, 0, interval, TimeUnit.MILLISECONDS);
    }

    // ----------------------------------------------------------------
    // Swing updates — wrapped in invokeLater
    // ----------------------------------------------------------------

    private void updateStatus(String msg) {
        // Callers include play, drain and scheduler threads, so the label update is posted to the
        // Swing event thread.
        if (Main.fillerStatus != null)
            SwingUtilities.invokeLater(() -> Main.fillerStatus.setText(msg));
    }

    private void updateTrack(String t) {
        if (Main.fillerTrack != null)
            SwingUtilities.invokeLater(() -> Main.fillerTrack.setText(t));
        if (Main.fillerVFD != null)
            SwingUtilities.invokeLater(() -> Main.fillerVFD.setText(t));
    }

    /**
     * After shutdownNow no further fades or deferred lookups run, and the scheduler rejects new
     * tasks.
     */
    public void shutdown() {
        stop();
        if (vlcPlayer != null) {
            vlcPlayer.release();
            vlcPlayer = null;
        }
        scheduler.shutdownNow();
    }

    /**
     * Fires PluginLoader.notifyFillerSongEnded with a SongInfo built from the
     * current filler entry. If the current entry is not a local file (or is null),
     * passes null so plugins still know a song ended.
     */
    private void fireFillerSongEnded() {
        // Builds song info from the file name: "Artist - Song.mp3" gives artist "Artist", title
        // "Song" and extension "mp3"; without " - " the artist is null and the title is the whole
        // base name, and a name like ".mp3" with the dot at position 0 has no extension.
        FillerEntry e = currentEntry;
        if (e != null && e.type == FillerEntry.Type.FILE) {
            java.io.File f = new java.io.File(e.path);
            // Parse what we can from the entry without hitting the DB
            String name = f.getName();
            int dot = name.lastIndexOf('.');
            String ext = dot > 0 ? name.substring(dot + 1) : "";
            String base = dot > 0 ? name.substring(0, dot) : name;
            // Try to split artist - title if the separator exists
            String artist = null;
            String title = base;
            int dash = base.indexOf(" - ");
            if (dash > 0) {
                artist = base.substring(0, dash);
                title = base.substring(dash + 3);
            }
            com.cyvatix.plugin.SongInfo info = new com.cyvatix.plugin.SongInfo(
                    artist, title,
                    null, null,
                    name, // fileName
                    f.getParent() != null ? f.getParent() : "",
                    ext,
                    e.path,
                    true, // isFiller
                    0
            );
            PluginLoader.notifyFillerSongEnded(info);
        } else {
            // Internet stream or unknown — pass null
            PluginLoader.notifyFillerSongEnded(null);
        }
    }

    private static int clamp(int v, int lo, int hi) {
        return Math.max(lo, Math.min(hi, v));
    }

    /** True when the calling play thread has been stopped or replaced. */
    private boolean isPlayThreadStopped() {
        // The identity check covers a replaced thread: a new track clears stopPlayThread, but the
        // old thread still sees that playThread now refers to another thread, or null, and exits.
        return stopPlayThread || playThread != Thread.currentThread();
    }
}
