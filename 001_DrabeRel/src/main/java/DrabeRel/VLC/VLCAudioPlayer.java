/*
 * Plays audio files through a vlcj media player taken from the shared backend's factory, with
 * volume fades, output and device selection, equalizer presets and a PCM tap. The constructor
 * registers an audio callback that copies each decoded buffer into a fresh byte array for the PCM
 * listener. It also registers an event listener that clears the playing and paused flags and then
 * runs the finished or error hook. One daemon scheduler thread runs both the delayed volume
 * re-apply after play and the stepped fades, and stop cancels any fade before stopping. release
 * must be the last call, since it nulls the media player that play depends on and shuts the
 * scheduler down.
 */
package DrabeRel.VLC;

import com.sun.jna.Pointer;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import uk.co.caprica.vlcj.factory.MediaPlayerFactory;
import uk.co.caprica.vlcj.player.base.MediaPlayer;
import uk.co.caprica.vlcj.player.base.MediaPlayerEventAdapter;
import uk.co.caprica.vlcj.player.base.callback.AudioCallback;

/**
 * VLC-based audio player with equalizer presets, audio output selection,
 * and PCM streaming via AudioCallback.
 */
public class VLCAudioPlayer {

    /**
     * Comes from the shared backend and is never released here; release only frees the media
     * player.
     */
    private MediaPlayerFactory factory;
    private MediaPlayer mediaPlayer;

    /**
     * These fields are volatile because VLC's event thread, the fade thread and callers all read
     * or write them.
     */
    private volatile boolean playing  = false;
    private volatile boolean paused   = false;
    /**
     * Last value given to setVolume, kept in 0..100; the initial 80 is not pushed to the player at
     * construction.
     */
    private volatile int     volume   = 80;
    private volatile String  audioOutputModule = null;
    private volatile String  audioDeviceId     = null;

    private ScheduledExecutorService scheduler;
    /**
     * Handle of the running fade, or null when none is active; cancelFade always resets it.
     */
    private ScheduledFuture<?> activeFade;

    /**
     * Hooks run on VLC's event thread, after the playing and paused flags have been cleared.
     */
    private volatile Runnable onFinished;
    private volatile Runnable onError;

    // ── PCM streaming ───────────────────────────────────
    private volatile PCMListener pcmListener;

    /**
     * Receives raw PCM audio data from VLC's audio pipeline.
     * Called on VLC's audio thread — implementations must be fast/non-blocking.
     */
    @FunctionalInterface
    public interface PCMListener {
        /**
         * @param pcmData    raw audio bytes (16-bit signed native-endian, interleaved stereo)
         * @param byteCount  number of valid bytes in the buffer
         * @param sampleRate e.g. 44100
         * @param channels   e.g. 2
         */
        void onPCM(byte[] pcmData, int byteCount, int sampleRate, int channels);
    }

    public VLCAudioPlayer() {
        // A null result means discovery failed earlier, and the status message carries the reason.
        VLCBackend backend = VLCBackend.get();
        if (backend == null) {
            throw new IllegalStateException("VLC is not available: " + VLCBackend.getStatusMessage());
        }
        this.factory     = backend.factory();
        this.mediaPlayer = factory.mediaPlayers().newMediaPlayer();

        // Set up PCM capture via AudioCallback
        mediaPlayer.audio().callback("S16N",  // signed 16-bit native-endian interleaved
                44100, 2,
                new AudioCallback() {

                    // sampleCount counts frames, so each frame holds 2 bytes for each of 2
                    // channels; 1024 frames give 1024 × 2 × 2 = 4096 bytes.
                    @Override
                    public void play(MediaPlayer mp, Pointer samples,
                                     int sampleCount, long pts) {
                        // Reading the volatile field once keeps a listener swapped out mid-call
                        // from turning null between the check and the call.
                        PCMListener listener = pcmListener;
                        if (listener != null && sampleCount > 0) {
                            int byteCount = sampleCount * 2 /*bytes per sample*/ * 2 /*channels*/;
                            // A new array per buffer lets the listener keep the data after the
                            // callback returns.
                            byte[] pcm = new byte[byteCount];
                            samples.read(0, pcm, 0, byteCount);
                            // These rate and channel values repeat the ones passed to callback()
                            // above, so the two must change together.
                            listener.onPCM(pcm, byteCount, 44100, 2);
                        }
                    }

                    // Pause, resume, flush, drain and volume notifications are ignored, so the
                    // listener only ever sees sample buffers.
                    @Override public void pause(MediaPlayer mp, long pts) { }
                    @Override public void resume(MediaPlayer mp, long pts) { }
                    @Override public void flush(MediaPlayer mp, long pts) { }
                    @Override public void drain(MediaPlayer mp) { /* no-op */ }
                    @Override public void setVolume(float volume, boolean mute) { }
                });

        mediaPlayer.events().addMediaPlayerEventListener(new MediaPlayerEventAdapter() {
            @Override
            public void finished(MediaPlayer mp) {
                // The flags are cleared before the hook runs, so a hook that calls play starts
                // from a stopped state.
                playing = false;
                paused  = false;
                if (onFinished != null) onFinished.run();
            }

            @Override
            public void error(MediaPlayer mp) {
                playing = false;
                paused  = false;
                System.err.println("[VLCAudioPlayer] Playback error");
                if (onError != null) onError.run();
            }
        });

        // A single thread means a fade step and the delayed volume task never run at the same
        // time; the daemon flag keeps it from holding the JVM open.
        scheduler = Executors.newSingleThreadScheduledExecutor(r -> {
            Thread t = new Thread(r, "VLCFade");
            t.setDaemon(true);
            return t;
        });
    }

    // ── Audio output selection ──────────────────────────

    public void setAudioOutput(String module) {
        this.audioOutputModule = module;
        // A null module is only recorded and leaves the player's output unchanged.
        if (module != null && mediaPlayer != null) {
            mediaPlayer.audio().setOutput(module);
        }
    }

    public void setAudioDevice(String module, String deviceId) {
        this.audioOutputModule = module;
        this.audioDeviceId = deviceId;
        // Unless module and device are both non-null, they are only stored.
        if (mediaPlayer != null && module != null && deviceId != null) {
            mediaPlayer.audio().setOutputDevice(module, deviceId);
        }
    }

    // ── Playback ────────────────────────────────────────

    public void play(String filePath) {
        // Stopping first cancels any fade, so an old fade cannot change the new track's volume.
        stop();
        // The :no-video option makes the player handle only the audio of the file.
        mediaPlayer.media().play(filePath,
                ":no-video");
        // Ensure volume is audible
        mediaPlayer.audio().setVolume(100);
        // The flags are set as soon as play is requested, before VLC reports that playback has
        // started.
        playing = true;
        paused  = false;
        // Force volume again shortly after playback starts
        scheduler.schedule(() -> {
            if (mediaPlayer != null && playing) {
                mediaPlayer.audio().setVolume(100);
            }
        }, 200, TimeUnit.MILLISECONDS);
    }

    public void pause() {
        // The guard keeps a repeated call from sending a second pause to the player.
        if (playing && !paused) {
            mediaPlayer.controls().pause();
            paused = true;
        }
    }

    public void resume() {
        // Only paused is checked here; the event listener clears it when the track finishes or
        // fails.
        if (paused) {
            mediaPlayer.controls().play();
            paused = false;
        }
    }

    public void stop() {
        cancelFade();
        if (mediaPlayer != null) {
            mediaPlayer.controls().stop();
        }
        playing = false;
        paused  = false;
    }

    // ── Volume ──────────────────────────────────────────

    public void setVolume(int vol) {
        // For example, 130 becomes 100 and -5 becomes 0.
        volume = Math.max(0, Math.min(100, vol));
        if (mediaPlayer != null) {
            mediaPlayer.audio().setVolume(volume);
        }
    }

    public int getVolume() { return volume; }

    public int getCurrentVolume() {
        if (mediaPlayer != null) {
            // This asks the player for its level and falls back to the stored value if the query
            // throws.
            try { return mediaPlayer.audio().volume(); }
            catch (Exception e) { return volume; }
        }
        return volume;
    }

    // ── Fade volume (smooth transition) ─────────────────

    public void fadeToVolume(int target, int durationMs, Runnable onDone) {
        // For example, a 500 ms fade from 80 to 0 gives 25 steps at 20 ms. Step 1 computes (-80 ×
        // 1) / 25 = -3.2, the cast truncates that to -3, and the volume becomes 77. A duration
        // under 20 ms gives one step.
        cancelFade();
        final int start = getCurrentVolume();
        final int steps = Math.max(1, durationMs / 20);
        final long interval = Math.max(1, durationMs / steps);
        final AtomicInteger step = new AtomicInteger(0);

        // With an initial delay of 0, the first step runs immediately.
        activeFade = scheduler.scheduleAtFixedRate(() -> {
            int s = step.incrementAndGet();
            int v = start + (int)((double) ((target - start) * s) / steps);
            setVolume(v);
            if (s >= steps) {
                // Setting the target again makes the fade land exactly on it even when truncation
                // left the last step short.
                setVolume(target);
                // The task cancels its own future here, and onDone then runs on the fade thread.
                cancelFade();
                if (onDone != null) onDone.run();
            }
        }, 0, interval, TimeUnit.MILLISECONDS);
    }

    private void cancelFade() {
        if (activeFade != null && !activeFade.isDone()) {
            // cancel(false) lets a step that is already running finish rather than interrupting
            // it.
            activeFade.cancel(false);
        }
        activeFade = null;
    }

    // ── Queries ─────────────────────────────────────────

    public boolean isPlaying() { return playing; }
    public boolean isPaused()  { return paused; }

    public long getTimeMs() {
        if (mediaPlayer != null) {
            // Returns 0 when the player has been released or the query throws.
            try { return mediaPlayer.status().time(); }
            catch (Exception e) { return 0; }
        }
        return 0;
    }

    public long getDurationMs() {
        if (mediaPlayer != null) {
            // Returns -1 when the player has been released or the query throws.
            try { return mediaPlayer.status().length(); }
            catch (Exception e) { return -1; }
        }
        return -1;
    }

    public void seekTo(float position) {
        if (mediaPlayer != null) {
            // The position is a fraction of the length, so 0.5 seeks to the middle.
            mediaPlayer.controls().setPosition(position);
        }
    }

    // ── Listeners ───────────────────────────────────────

    public void setOnFinished(Runnable r) { this.onFinished = r; }
    public void setOnError(Runnable r)    { this.onError = r; }

    /**
     * The listener is called on VLC's audio thread for every buffer.
     */
    public void setPCMListener(PCMListener l) { this.pcmListener = l; }

    // ── Equalizer (via reflection) ──────────────────────

    public void setEqualizerPreset(int index) {
        try {
            // The preset list is fetched again on every call, and an out-of-range index does
            // nothing.
            List<String> presets = getEqualizerPresets();
            if (index >= 0 && index < presets.size()) {
                // vlcj uses: Equalizer eq = mediaPlayerFactory.equalizer().newEqualizer(preset);
                Object eqFactory = ((Object) factory).getClass().getMethod("equalizer").invoke(factory);
                Object eq = eqFactory.getClass().getMethod("newEqualizer", String.class)
                        .invoke(eqFactory, presets.get(index));
                ((Object) mediaPlayer.audio()).getClass().getMethod("setEqualizer",
                        eq.getClass()).invoke(mediaPlayer.audio(), eq);
            }
        } catch (Exception e) {
            // Any reflection failure is only logged, and the player keeps its current equalizer.
            System.err.println("[VLCAudioPlayer] EQ preset error: " + e.getMessage());
        }
    }

    @SuppressWarnings("unchecked")
    public List<String> getEqualizerPresets() {
        // On any failure the list comes back empty, which makes every index invalid for
        // setEqualizerPreset.
        List<String> result = new ArrayList<>();
        try {
            // vlcj uses: List<String> presets = mediaPlayerFactory.equalizer().presets();
            Object eqFactory = ((Object) factory).getClass().getMethod("equalizer").invoke(factory);
            result.addAll((List<String>) eqFactory.getClass().getMethod("presets").invoke(eqFactory));
        } catch (Exception e) {
            System.err.println("[VLCAudioPlayer] EQ presets error: " + e.getMessage());
        }
        return result;
    }

    // ── Cleanup ─────────────────────────────────────────

    public void release() {
        // Stopping first cancels the fade before the player and scheduler go away.
        stop();
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
        if (scheduler != null) {
            // shutdownNow also drops a pending 200 ms volume task.
            scheduler.shutdownNow();
        }
    }
}
