package DrabeRel.JavaFXMedia;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import javafx.application.Platform;
import javafx.scene.media.AudioEqualizer;
import javafx.scene.media.EqualizerBand;
import javafx.scene.media.Media;
import javafx.scene.media.MediaPlayer;
import javafx.util.Duration;

/**
 * Pure JavaFX MediaPlayer wrapper — single MP3/audio file playback.
 *
 * <h2>Equalization</h2>
 * <p>Uses the JavaFX {@link AudioEqualizer} of the loaded media.
 * Use {@link #setEqualizerBand(int, double)} to adjust individual bands.</p>
 *
 * <h2>Spectrum / VU Meter</h2>
 * <p>Register a {@link SpectrumListener} to receive per-frame FFT data for
 * driving a VU meter or waveform visualizer.  Callbacks fire on the JavaFX
 * Application Thread.</p>
 */
public class JavaFXAudioPlayer {

    private Media media;
    private MediaPlayer mediaPlayer;

    private volatile boolean playing = false;
    private volatile boolean paused = false;
    private volatile int volume = 80;

    private ScheduledExecutorService scheduler;
    private ScheduledFuture<?> activeFade;

    private volatile Runnable onFinished;
    private volatile Runnable onError;
    private volatile SpectrumListener spectrumListener;

    // Spectrum configuration defaults
    private int spectrumBands = 128;
    private double spectrumInterval = 0.033;   // ~30 Hz update rate for smooth VU
    private int spectrumThreshold = -60;  // dB floor

    // ----------------------------------------------------------------
    //  Spectrum listener interface
    // ----------------------------------------------------------------

    /** Callback interface for per-frame audio spectrum data. */
    @FunctionalInterface
    public interface SpectrumListener {
        /**
         * Called every {@link #setSpectrumInterval} seconds with fresh FFT data.
         *
         * @param timestampSeconds position in the track
         * @param durationSeconds  total duration
         * @param magnitudes       array of band magnitudes in dB (0 .. threshold)
         * @param phases           array of band phases in radians
         */
        void onSpectrum(double timestampSeconds, double durationSeconds,
                        float[] magnitudes, float[] phases);
    }

    // ----------------------------------------------------------------
    //  Constructor
    // ----------------------------------------------------------------

    public JavaFXAudioPlayer() {
        // Construction fails with IllegalStateException when JavaFX Media is unavailable.
        JavaFXMediaBackend backend = JavaFXMediaBackend.get();
        if (backend == null) {
            throw new IllegalStateException(
                    "JavaFX Media not available: " + JavaFXMediaBackend.getStatusMessage());
        }
        // One daemon thread runs all fade steps, so steps never overlap and the thread never keeps
        // the JVM alive.
        scheduler = Executors.newSingleThreadScheduledExecutor(r -> {
            Thread t = new Thread(r, "JFXFade");
            t.setDaemon(true);
            return t;
        });
    }

    // ----------------------------------------------------------------
    //  Playback control
    // ----------------------------------------------------------------

    /**
     * Play a single audio file.  Terminates any currently playing file first.
     *
     * <p>Blocks the calling thread briefly (up to 2 s) while the player is
     * initialized on the JavaFX thread.</p>
     *
     * @param mediaPath path or URI, converted with {@link JavaFXMediaBackend#toMediaURI}
     */
    public void play(String mediaPath) {
        stop();

        String uri = JavaFXMediaBackend.toMediaURI(mediaPath);
        System.out.println("[JavaFXAudioPlayer] play() → " + uri);

        java.util.concurrent.CountDownLatch ready = new java.util.concurrent.CountDownLatch(1);
        Runnable setup = () -> {
            try {
                media = new Media(uri);
                mediaPlayer = new MediaPlayer(media);

                // Apply current volume setting
                mediaPlayer.setVolume(volume / 100.0);

                // Configure spectrum analysis
                mediaPlayer.setAudioSpectrumNumBands(spectrumBands);
                mediaPlayer.setAudioSpectrumInterval(spectrumInterval);
                mediaPlayer.setAudioSpectrumThreshold(spectrumThreshold);
                // The listener is installed only if one was set before play(); one set later takes
                // effect on the next play. Clearing it during playback works because the callback
                // reads the field again each time.
                if (spectrumListener != null) {
                    mediaPlayer.setAudioSpectrumListener((timestamp, duration, magnitudes, phases) -> {
                        SpectrumListener sl = spectrumListener;
                        // The arrays are cloned so the listener gets its own copies, which it may
                        // keep after returning.
                        if (sl != null) sl.onSpectrum(timestamp, duration,
                                magnitudes.clone(), phases.clone());
                    });
                }

                mediaPlayer.setOnEndOfMedia(() -> {
                    playing = false;
                    paused = false;
                    System.out.println("[JavaFXAudioPlayer] End of media");
                    Runnable cb = onFinished;
                    if (cb != null) cb.run();
                });

                mediaPlayer.setOnError(() -> {
                    playing = false;
                    paused = false;
                    String err = mediaPlayer.getError() != null
                            ? mediaPlayer.getError().getMessage() : "unknown";
                    System.err.println("[JavaFXAudioPlayer] Error: " + err);
                    Runnable cb = onError;
                    if (cb != null) cb.run();
                });

                mediaPlayer.statusProperty().addListener((obs, oldVal, newVal) ->
                        System.out.println("[JavaFXAudioPlayer] Status: " + oldVal + " → " + newVal));

                mediaPlayer.play();
                // playing becomes true once play() has been requested, not once audio is heard.
                // Status changes are only logged.
                playing = true;
                paused = false;
            } catch (Exception e) {
                System.err.println("[JavaFXAudioPlayer] play() error: " + e.getMessage());
                e.printStackTrace();
                playing = false;
                Runnable cb = onError;
                if (cb != null) cb.run();
            } finally {
                // Counted down in finally so a waiting caller is released even when setup fails.
                ready.countDown();
            }
        };
        // On the FX thread, setup runs inline. Queuing it and waiting here would block for the
        // full timeout, because the queued task cannot run until this call returns.
        if (Platform.isFxApplicationThread()) {
            setup.run();
        } else {
            Platform.runLater(setup);
            // After 2 s the caller continues. mediaPlayer may still be null then, and the other
            // methods simply do nothing.
            try { ready.await(2, java.util.concurrent.TimeUnit.SECONDS); }
            catch (InterruptedException ignored) { Thread.currentThread().interrupt(); }
        }
    }

    public void pause()
    {
        if (!playing || paused || mediaPlayer == null)
        {
            return;
        }
        Platform.runLater(() -> mediaPlayer.pause());
        // The flag changes at once, while the actual pause runs later on the FX thread.
        paused = true;
    }

    public void resume()
    {
        // Only paused is checked, not playing.
        if (!paused || mediaPlayer == null)
        {
            return;
        }
        Platform.runLater(() -> mediaPlayer.play());
        paused = false;
    }

    public void stop()
    {
        // Cancelled first so a running fade does not keep changing the volume after the track is
        // replaced.
        cancelFade();
        if (mediaPlayer != null) {
            // The field is cleared right away so calls made after stop() see no player. The old
            // player is stopped and disposed later on the FX thread.
            MediaPlayer old = mediaPlayer;
            mediaPlayer = null;
            playing = false;
            paused = false;
            Platform.runLater(() -> {
                try {
                    old.stop();
                    old.dispose();
                } catch (Exception ignored) { System.err.println("[WARN] Caught " + ignored.getMessage()); }
            });
        }
        media = null;
        playing = false;
        paused = false;
    }

    // ----------------------------------------------------------------
    //  Volume  (0 – 100 scale; JavaFX uses 0.0 – 1.0 internally)
    // ----------------------------------------------------------------

    /**
     * Sets the volume on the media player (on the JavaFX thread).
     *
     * @param vol 0 (silent) … 100 (full volume)
     */
    public void setVolume(int vol)
    {
        volume = Math.max(0, Math.min(100, vol));
        MediaPlayer mp = mediaPlayer;
        if (mp != null)
        {
            Platform.runLater(() -> {
                // volume is read when the task runs, so several queued calls all apply the latest
                // value.
                try { mp.setVolume(volume / 100.0); } catch (Exception ignored) { System.err.println("[WARN] Caught " + ignored.getMessage()); }
            });
        }
    }

    /** Returns the last volume level requested (0 – 100). */
    public int getVolume() { return volume; }

    /** Alias for {@link #getVolume()}. */
    public int getCurrentVolume() { return volume; }

    /** Sets the stereo balance  (-1.0 = left only … 0.0 = centre … 1.0 = right only). */
    public void setBalance(double balance)
    {
        MediaPlayer mp = mediaPlayer;
        if (mp != null)
        {
            Platform.runLater(() -> {
                try { mp.setBalance(balance); } catch (Exception ignored) { System.err.println("[WARN] Caught " + ignored.getMessage()); }
            });
        }
    }

    /** Sets the playback rate of the loaded media. */
    public void setRate(double rate)
    {
        MediaPlayer mp = mediaPlayer;
        if (mp != null)
        {
            Platform.runLater(() -> {
                try { mp.setRate(rate); } catch (Exception ignored) { System.err.println("[WARN] Caught " + ignored.getMessage()); }
            });
        }
    }

    // ----------------------------------------------------------------
    //  Fade
    // ----------------------------------------------------------------

    /**
     * Smoothly ramps volume from current level to {@code target} over
     * {@code durationMs} milliseconds, in steps of about 20 ms.
     *
     * @param target     0 – 100
     * @param durationMs fade duration in milliseconds
     * @param onDone     called (on a background thread) when the fade completes
     */
    public void fadeToVolume(int target, int durationMs, Runnable onDone)
    {
        cancelFade();

        final int start = volume;
        // Example: 500 ms gives 25 steps every 20 ms. Going from 80 to 0, step 5 gives 80 + (−80 ×
        // 5 / 25) = 64. Durations under 40 ms give one step, and 0 ms gives one step at a 1 ms
        // interval.
        final int steps = Math.max(1, durationMs / 20);
        final long interval = Math.max(1, durationMs / steps);
        final AtomicInteger step = new AtomicInteger(0);

        // The initial delay is 0, so step 1 runs at once and the target is reached after (steps −
        // 1) × interval, which is 480 ms for a 500 ms fade.
        activeFade = scheduler.scheduleAtFixedRate(() -> {
            int s = step.incrementAndGet();
            int v = start + (int) ((target - start) * s / (double) steps);
            setVolume(v);
            if (s >= steps) {
                // The last step sets the exact target, covering any rounding from the int cast.
                setVolume(target);
                cancelFade();
                // onDone runs on the fade thread, not on the FX thread.
                if (onDone != null) onDone.run();
            }
        }, 0, interval, TimeUnit.MILLISECONDS);
    }

    private void cancelFade()
    {
        if (activeFade != null && !activeFade.isDone())
        {
            // Passing false lets a step that is already running finish instead of interrupting it.
            activeFade.cancel(false);
        }
        activeFade = null;
    }

    // ----------------------------------------------------------------
    //  State queries
    // ----------------------------------------------------------------

    public boolean isPlaying()
    {
        return playing;
    }

    public boolean isPaused()
    {
        return paused;
    }

    /** Returns the current playback position in milliseconds. */
    public long getTimeMs()
    {
        MediaPlayer mp = mediaPlayer;
        if (mp != null)
        {
            try
            {
                Duration d = mp.getCurrentTime();
                // An unknown position is reported as 0.
                if (d == null || d.isUnknown())
                {
                    return 0;
                }
                return (long) d.toMillis();
            } catch (Exception ignored) { System.err.println("[WARN] Caught " + ignored.getMessage()); }
        }
        return 0;
    }

    /** Returns the total duration of the loaded file in milliseconds, or -1 if unknown. */
    public long getDurationMs()
    {
        MediaPlayer mp = mediaPlayer;
        if (mp != null)
        {
            try
            {
                // Prefer the player's total duration, then fall back to the media's
                Duration d = mp.getTotalDuration();
                if (d != null && !d.isUnknown() && !d.isIndefinite())
                {
                    return (long) d.toMillis();
                }
                if (media == null)
                {
                    return -1;
                }
                d = media.getDuration();
                if (d == null || d.isUnknown() || d.isIndefinite())
                {
                    return -1;
                }
                return (long) d.toMillis();
            } catch (Exception ignored) { System.err.println("[WARN] Caught " + ignored.getMessage()); }
        }
        return -1;
    }

    /**
     * Seek to a position expressed as a float fraction (0.0 – 1.0).
     *
     * @param position 0.0 (start) … 1.0 (end)
     */
    public void seekTo(float position)
    {
        MediaPlayer mp = mediaPlayer;
        if (mp == null)
        {
            return;
        }
        long dur = getDurationMs();
        if (dur <= 0)
        {
            return;
        }
        // Example: 200,000 ms at 0.5 seeks to 100,000 ms. Nothing happens while the duration is
        // unknown.
        Duration target = Duration.millis(dur * position);
        Platform.runLater(() -> {
            try
            {
                mp.seek(target);
            } catch (Exception ignored) { System.err.println("[WARN] Caught " + ignored.getMessage()); }
        });
    }

    /**
     * Seek by absolute millisecond position.
     *
     * @param timeMs target position in milliseconds
     */
    public void seekToMs(long timeMs)
    {
        MediaPlayer mp = mediaPlayer;
        if (mp == null)
        {
            return;
        }
        // No clamping is done; the value goes to the player unchanged.
        Duration target = Duration.millis(timeMs);
        Platform.runLater(() -> {
            try
            {
                mp.seek(target);
            } catch (Exception ignored) { System.err.println("[WARN] Caught " + ignored.getMessage()); }
        });
    }

    // ----------------------------------------------------------------
    //  Listeners
    // ----------------------------------------------------------------

    /** Called on the JavaFX Application Thread when playback reaches the end. */
    public void setOnFinished(Runnable r)
    {
        this.onFinished = r;
    }

    /** Called when a playback error occurs. */
    public void setOnError(Runnable r)
    {
        this.onError = r;
    }

    /**
     * Registers a per-frame spectrum listener for VU meter data.
     * Pass {@code null} to remove a previously registered listener.
     */
    public void setSpectrumListener(SpectrumListener l)
    {
        this.spectrumListener = l;
    }

    // ----------------------------------------------------------------
    //  Spectrum configuration (applied on the next play)
    // ----------------------------------------------------------------

    /**
     * Number of FFT bands to compute per frame (default 128).
     * Larger values give finer frequency resolution at CPU cost.
     */
    public void setSpectrumBands(int bands)
    {
        this.spectrumBands = bands;
    }

    /**
     * Update interval in seconds (default 0.033, about 30 Hz).
     * Lower values = smoother VU needle movement.
     */
    public void setSpectrumInterval(double seconds)
    {
        this.spectrumInterval = seconds;
    }

    /**
     * Noise floor in dB (default -60).
     * Bands below this level are reported at the threshold.
     */
    public void setSpectrumThreshold(int dB)
    {
        this.spectrumThreshold = dB;
    }

    // ----------------------------------------------------------------
    //  Equalizer
    // ----------------------------------------------------------------

    /**
     * Returns the {@link AudioEqualizer} for the loaded media, or {@code null}
     * if no media is loaded.
     */
    public AudioEqualizer getEqualizer()
    {
        MediaPlayer mp = mediaPlayer;
        if (mp != null)
        {
            try
            {
                return mp.getAudioEqualizer();
            } catch (Exception ignored) { System.err.println("[WARN] Caught " + ignored.getMessage()); }
        }
        return null;
    }

    /**
     * Enable or disable the equalizer on the loaded media.
     * Does nothing if no media is loaded.
     */
    public void setEqualizerEnabled(boolean enabled)
    {
        AudioEqualizer eq = getEqualizer();
        if (eq != null)
            Platform.runLater(() -> eq.setEnabled(enabled));
    }

    /**
     * Adjust a single equalizer band gain.
     *
     * @param bandIndex index into the equalizer's bands
     * @param gainDb    clamped to -24.0 … +12.0 dB
     */
    public void setEqualizerBand(int bandIndex, double gainDb)
    {
        AudioEqualizer eq = getEqualizer();
        // The index is checked here against the current band list, before the change runs on the
        // FX thread.
        if (eq != null && bandIndex >= 0 && bandIndex < eq.getBands().size())
        {
            Platform.runLater(() -> {
                EqualizerBand band = eq.getBands().get(bandIndex);
                // Example: 15.0 is applied as 12.0 and −30.0 as −24.0.
                band.setGain(Math.max(-24.0, Math.min(12.0, gainDb)));
            });
        }
    }

    // ----------------------------------------------------------------
    //  Video helpers
    // ----------------------------------------------------------------

    /**
     * Returns the underlying {@link MediaPlayer} so a video window can bind
     * a {@link javafx.scene.media.MediaView} to it.
     */
    public MediaPlayer getMediaPlayer() { return mediaPlayer; }

    /**
     * Returns {@code true} if loaded media contains at least one video track.
     */
    public boolean hasVideo()
    {
        MediaPlayer mp = mediaPlayer;
        if (mp != null)
        {
            try
            {
                // Any exception while reading tracks counts as no video.
                return mp.getMedia().getTracks().stream()
                        .anyMatch(t -> t instanceof javafx.scene.media.VideoTrack);
            } catch (Exception ignored) { System.err.println("[WARN] Caught " + ignored.getMessage()); }
        }
        return false;
    }

    // ----------------------------------------------------------------
    //  Teardown
    // ----------------------------------------------------------------

    /** Releases all resources. */
    public void release()
    {
        stop();
        // shutdownNow stops a fade in progress. After this, fadeToVolume is rejected by the
        // executor.
        if (scheduler != null) scheduler.shutdownNow();
    }
}
