/*
 * Decodes a media file's video frames on a background thread with FFmpegFrameGrabber and shows
 * each one as a JavaFX image in two ImageViews hosted in Swing JFXPanels, and also passes it to an
 * optional frame callback. The constructor builds both scenes on the FX thread and waits up to 3
 * seconds for them. play() stops any earlier run and starts a daemon thread that opens the
 * grabber, retrying through GpuAccel when GPU decoding is enabled. That thread then loops: it
 * applies a queued seek, idles while paused, grabs and converts a frame, and sleeps so frame
 * timestamps keep pace with wall-clock time. The control methods talk to the loop only through
 * volatile flags and an atomic pending-seek slot; stop() interrupts and joins the thread, then
 * closes the grabber once that thread has ended.
 */
package DrabeRel.JavaFXMedia;

import DrabeRel.Media.GpuAccel;

import java.awt.image.BufferedImage;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Consumer;

import javafx.application.Platform;
import javafx.embed.swing.JFXPanel;
import javafx.embed.swing.SwingFXUtils;
import javafx.scene.Scene;
import javafx.scene.image.ImageView;
import javafx.scene.image.WritableImage;
import javafx.scene.layout.StackPane;

import org.bytedeco.javacv.FFmpegFrameGrabber;
import org.bytedeco.javacv.Frame;
import org.bytedeco.javacv.Java2DFrameConverter;

/**
 * JavaCV-based video renderer. Frames are decoded with
 * {@link FFmpegFrameGrabber} and shown in two JavaFX image views embedded
 * in Swing panels (an external window panel and a small preview panel).
 *
 * <h2>Threading model</h2>
 * <ul>
 *   <li>A dedicated daemon {@code "JavaCV-Playback"} thread grabs frames
 *       from {@link FFmpegFrameGrabber}.</li>
 *   <li>Every decoded {@link BufferedImage} is converted to a
 *       {@link WritableImage} on the grab thread, then handed to a
 *       single {@code Platform.runLater} call.</li>
 *   <li>All {@link javafx.scene.image.ImageView} mutations happen
 *       inside {@code Platform.runLater} — threading-safe.</li>
 * </ul>
 *
 * <h2>AV sync</h2>
 * <p>This class renders video only; audio is played elsewhere.
 * Timing is managed by comparing {@code frame.timestamp} (microseconds) with
 * wall-clock elapsed time, sleeping when ahead.</p>
 *
 * <h2>Known limitations</h2>
 * <ul>
 *   <li>Spectrum analysis is not available (no PCM audio extracted).</li>
 *   <li>Volume is only stored, not applied.</li>
 *   <li>Seek is coarse (via setTimestamp).</li>
 * </ul>
 */
public class JavaCVVideoWindow {

    // ── FX views ──────────────────────────────────────────────────────────
    private ImageView externalImageView;
    private ImageView previewImageView;
    public final JFXPanel externalVideoPanel;
    public final JFXPanel previewPanel;

    // ── Playback state ────────────────────────────────────────────────────
    private volatile FFmpegFrameGrabber grabber;
    /**
     * Only the playback thread's loop calls convert on this shared converter.
     */
    private final Java2DFrameConverter converter = new Java2DFrameConverter();
    private volatile Thread playbackThread;
    private volatile boolean playing = false;
    private volatile boolean paused  = false;
    private volatile boolean stopping = false;
    private volatile int    volume   = 100;
    /**
     * Wall-clock origin for pacing; it is reset on seek and pushed forward by each pause so that
     * paused time is not counted as elapsed.
     */
    private volatile long   startNanos;
    /**
     * Stream timestamp, in microseconds, that matches startNanos; the loop schedules a frame at
     * frame.timestamp minus this value.
     */
    private volatile long   baseTimestampMicros;
    /**
     * Stays -1 until a grabber opens; seekTo does nothing while it is 0 or less.
     */
    private volatile long   durationMs = -1;
    private volatile long   currentTimeMs = 0;
    /**
     * -1 means no seek is pending; seekTo writes the target and the loop takes it, so several
     * seeks made before the loop reads the slot collapse into the last one.
     */
    private final AtomicLong pendingSeekMicros = new AtomicLong(-1);

    // ── Callbacks ─────────────────────────────────────────────────────────
    private volatile Runnable onFinished;
    private volatile Runnable onError;
    private volatile Consumer<javafx.scene.image.Image> frameCallback;
    // Kept for compatibility — never fires (no PCM)
    @FunctionalInterface
    public interface SpectrumListener {
        void onSpectrum(double t, double d, float[] mag, float[] ph);
    }
    private volatile SpectrumListener spectrumListener;

    /**
     * Released once by the constructor's FX task; the constructor waits on it.
     */
    private final CountDownLatch scenesReady = new CountDownLatch(1);

    // ── Constructor ───────────────────────────────────────────────────────

    public JavaCVVideoWindow() {
        externalVideoPanel = new JFXPanel();
        externalVideoPanel.setBackground(java.awt.Color.BLACK);
        externalVideoPanel.setPreferredSize(new java.awt.Dimension(400, 300));

        previewPanel = new JFXPanel();
        previewPanel.setBackground(java.awt.Color.BLACK);
        previewPanel.setPreferredSize(new java.awt.Dimension(160, 120));

        // The scenes are built on the FX thread; the finally block counts the latch down even if
        // building throws, so the constructor is not held for the full timeout.
        Platform.runLater(() -> {
            try {
                // External ImageView
                externalImageView = new ImageView();
                externalImageView.setPreserveRatio(true);
                externalImageView.setSmooth(true);

                StackPane extRoot = new StackPane(externalImageView);
                extRoot.setStyle("-fx-background-color: black;");
                extRoot.setAlignment(javafx.geometry.Pos.CENTER);

                Scene scene = new Scene(extRoot, javafx.scene.paint.Color.BLACK);
                // Binding the fit size to the scene size makes the image follow the panel's size,
                // and preserveRatio letterboxes it inside the black background.
                externalImageView.fitWidthProperty().bind(scene.widthProperty());
                externalImageView.fitHeightProperty().bind(scene.heightProperty());
                externalVideoPanel.setScene(scene);

                // Preview ImageView
                previewImageView = new ImageView();
                previewImageView.setPreserveRatio(true);
                previewImageView.setSmooth(true);

                StackPane prevRoot = new StackPane(previewImageView);
                prevRoot.setStyle("-fx-background-color: black;");
                prevRoot.setAlignment(javafx.geometry.Pos.CENTER);

                Scene prevScene = new Scene(prevRoot, javafx.scene.paint.Color.BLACK);
                previewImageView.fitWidthProperty().bind(prevScene.widthProperty());
                previewImageView.fitHeightProperty().bind(prevScene.heightProperty());
                previewPanel.setScene(prevScene);

                System.out.println("[JavaCVVideo] JFXPanels initialized with ImageViews");
            } finally {
                scenesReady.countDown();
            }
        });

        try {
            // A timeout result is ignored, so the views can still be null after construction;
            // every later use checks them for null.
            scenesReady.await(3, TimeUnit.SECONDS);
        } catch (InterruptedException ignored) {
            Thread.currentThread().interrupt();
        }
    }

    // ── Playback control ──────────────────────────────────────────────────

    public void play(String mediaPath) {
        // Stopping first ends the previous thread and releases its grabber; clearing the pending
        // seek drops any seek that was queued for the previous media.
        stop();
        System.out.println("[JavaCVVideo] play() → " + mediaPath);
        pendingSeekMicros.set(-1);
        stopping = false;
        paused   = false;

        playbackThread = new Thread(() -> {
            try {
                // The field is assigned inside the thread so that stop() and seekTo() on other
                // threads can see the open grabber.
                grabber = new FFmpegFrameGrabber(mediaPath);
                // Apply GPU decoding settings
                GpuAccel.configure(grabber);
                try {
                    grabber.start();
                } catch (Exception startErr) {
                    // If GPU decoding was enabled and failed, retry without it
                    if (GpuAccel.isGpuDecodeEnabled()) {
                        grabber = GpuAccel.fallbackStart(mediaPath);
                        grabber.start();
                    } else {
                        throw startErr;
                    }
                }

                // The length is in microseconds; for example, 90,000,000 µs gives 90,000 ms.
                durationMs = grabber.getLengthInTime() / 1000L;
                playing    = true;
                currentTimeMs = 0;

                double fps = grabber.getFrameRate();
                // The frame rate is only logged; values outside 0 to 120 are replaced by 30 for
                // that log line, and pacing uses the frame timestamps instead.
                if (fps <= 0 || fps > 120) fps = 30.0;
                System.out.println("[JavaCVVideo] Opened: "
                        + grabber.getImageWidth() + "x" + grabber.getImageHeight()
                        + " @ " + fps + " fps (video-only, audio handled by JSP)");

                startNanos = System.nanoTime();
                baseTimestampMicros = 0;

                while (playing && !stopping) {
                    // getAndSet reads and clears the slot in one step, so a seek written at the
                    // same moment is either handled now or left for the next pass, never lost.
                    long seekMicros = pendingSeekMicros.getAndSet(-1);
                    if (seekMicros >= 0) {
                        try {
                            grabber.setTimestamp(seekMicros);
                            // Rebasing makes frames after the seek count from now; for example,
                            // after a seek to 60,000,000 µs, a frame at 60,040,000 µs is due
                            // 40,000 µs after the restart.
                            baseTimestampMicros = seekMicros;
                            startNanos = System.nanoTime();
                        } catch (Exception seekErr) {
                            System.err.println("[JavaCVVideo] seekTo error: " + seekErr.getMessage());
                        }
                    }
                    // While paused, the loop sleeps in 50 ms slices and adds each slice to
                    // startNanos, so on resume the loop does not rush to catch up.
                    if (paused) {
                        long pauseStart = System.nanoTime();
                        Thread.sleep(50);
                        startNanos += System.nanoTime() - pauseStart;
                        continue;
                    }

                    Frame frame = grabber.grab();
                    // A null frame means end of stream; breaking here leads to the onFinished
                    // branch after the loop.
                    if (frame == null) break; // EOF

                    // Render only video frames
                    if (frame.image == null || frame.image.length == 0 || frame.image[0] == null) {
                        // Not a video frame — skip silently
                        continue;
                    }

                    // Convert frame → JavaFX Image (off JavaFX thread).
                    // A frame that fails to convert is skipped instead of ending playback.
                    final BufferedImage bi;
                    // A frame with a failed conversion is dropped, and playback continues with the
                    // next frame.
                    try {
                        bi = converter.convert(frame);
                    } catch (Exception convErr) {
                        System.err.println("[JavaCVVideo] Frame conversion error, skipping: " + convErr.getMessage());
                        continue;
                    }
                    if (bi != null) {
                        // Converting on the grab thread leaves only the image swap for the FX
                        // thread; one WritableImage is shared by both views and the callback.
                        final WritableImage fxImg = SwingFXUtils.toFXImage(bi, null);
                        // The callback is read once per frame, so replacing it mid-frame cannot
                        // change which callback this frame reaches.
                        final Consumer<javafx.scene.image.Image> cb = frameCallback;
                        Platform.runLater(() -> {
                            if (cb != null) cb.accept(fxImg);
                            if (externalImageView != null) externalImageView.setImage(fxImg);
                            if (previewImageView != null) previewImageView.setImage(fxImg);
                        });
                    }

                    // Update time tracking
                    if (frame.timestamp > 0) {
                        // Frames with a timestamp of 0 or less leave the reported time unchanged.
                        currentTimeMs = frame.timestamp / 1000L;
                    }

                    // ---- Pace to frame rate using timestamp ----
                    long elapsedMicros = (System.nanoTime() - startNanos) / 1000L;
                    long targetMicros = frame.timestamp - baseTimestampMicros;
                    long sleepMicros  = targetMicros - elapsedMicros;
                    if (sleepMicros > 5000) { // only sleep if > 5 ms ahead
                        Thread.sleep(sleepMicros / 1000L);
                    }
                }
            } catch (InterruptedException ignored) {
                // stop() interrupts the thread, which lands here; stopping is then true, so the
                // finish check below skips onFinished.
                System.err.println("[WARN] Caught " + ignored.getMessage());
            } catch (Exception e) {
                // Exceptions raised while a stop is in progress are not reported, so onError only
                // fires for failures that were not requested.
                if (!stopping) {
                    System.err.println("[JavaCVVideo] Playback error: " + e.getMessage());
                    e.printStackTrace();
                    Runnable cb = onError;
                    if (cb != null) try { cb.run(); } catch (Exception ignored) { System.err.println("[WARN] Caught " + ignored.getMessage()); }
                }
            }

            // This runs when the loop ended on its own with playing still true. An error raised
            // after the grabber opened also leaves playing true, so in that case onFinished runs
            // after onError.
            if (!stopping && playing) {
                playing = false;
                System.out.println("[JavaCVVideo] End of media");
                Runnable cb = onFinished;
                if (cb != null) try { cb.run(); } catch (Exception ignored) { System.err.println("[WARN] Caught " + ignored.getMessage()); }
            }
            // This makes playing false on every exit path of the thread.
            playing = false;
        }, "JavaCV-Playback");
        // As a daemon, the playback thread does not keep the JVM alive.
        playbackThread.setDaemon(true);
        playbackThread.start();
    }

    public void stop() {
        // With nothing playing and no grabber open, there is nothing to stop.
        if (!playing && grabber == null) return;
        System.out.println("[JavaCVVideo] stop()");
        // stopping is set before the interrupt so that the thread's catch blocks and finish check
        // know the stop was requested.
        stopping = true;
        playing  = false;
        paused   = false;
        // The interrupt wakes the pacing or pause sleeps; a grab in progress can outlast it, so
        // the join is limited to 2 seconds.
        if (playbackThread != null) playbackThread.interrupt();
        try {
            if (playbackThread != null) playbackThread.join(2000);
        } catch (InterruptedException ignored) {
            Thread.currentThread().interrupt();
        }
        // Taking local copies lets the release logic work on this run's grabber and thread after
        // the fields are reset below.
        final FFmpegFrameGrabber g = grabber;
        final Thread t = playbackThread;
        if (g != null) {
            Runnable closer = () -> {
                try { g.stop();  } catch (Exception ignored) { System.err.println("[WARN] Caught " + ignored.getMessage()); }
                try { g.close(); } catch (Exception ignored) { System.err.println("[WARN] Caught " + ignored.getMessage()); }
            };
            // If the thread is still alive after the join, closing waits on a separate daemon
            // thread until it ends, so the grabber is not closed in the middle of a grab.
            if (t != null && t.isAlive()) {
                // The playback thread still uses the grabber; release it once that thread ends
                Thread releaser = new Thread(() -> {
                    try { t.join(); } catch (InterruptedException ignored) { Thread.currentThread().interrupt(); }
                    closer.run();
                }, "JavaCV-Release");
                releaser.setDaemon(true);
                releaser.start();
            } else {
                closer.run();
            }
            // Clearing the field makes seekTo refuse, and it lets a later stop() return early once
            // playing is also false.
            grabber = null;
        }
        // Clear image views
        Platform.runLater(() -> {
            // The clear runs on the FX thread, after any frame updates that were posted earlier.
            if (externalImageView != null) externalImageView.setImage(null);
            if (previewImageView  != null) previewImageView.setImage(null);
        });
        playbackThread = null;
        currentTimeMs  = 0;
        // stopping is reset so that the next play() loop can run; play() also resets it.
        stopping       = false;
    }

    public void pause() {
        // Only the flag changes; the loop reads it before each grab.
        if (playing) paused = true;
    }

    public void resume() {
        if (playing && paused) paused = false;
    }

    // ── Volume: JavaCV has no audio output in this player ─────────────────

    public void setVolume(int vol) {
        // The value is clamped, so 150 becomes 100 and -5 becomes 0.
        volume = Math.max(0, Math.min(100, vol));
        // Only stored; there is no audio output to apply it to.
    }

    public int getVolume() { return volume; }

    // ── State ─────────────────────────────────────────────────────────────

    public boolean isPlaying() { return playing && !paused; }
    public boolean isPaused()  { return playing && paused;  }

    // ── Position & duration ───────────────────────────────────────────────

    public long getTimeMs()    { return currentTimeMs; }
    public long getDurationMs(){ return durationMs;   }

    /**
     * Coarse seek via FFmpeg timestamp.
     */
    public void seekTo(float position) {
        // A seek needs an open grabber and a known positive duration.
        if (grabber == null || durationMs <= 0) return;
        // Example: a duration of 90,000 ms at position 0.5 gives 45,000,000 µs; position is not
        // clamped to the 0 to 1 range.
        long targetMicros = (long)(durationMs * 1000L * position);
        try {
            pendingSeekMicros.set(targetMicros);
            // The reported time moves at once, before the loop applies the seek; later frames
            // overwrite it with their own timestamps.
            currentTimeMs = (long)(durationMs * position);
            System.out.println("[JavaCVVideo] seekTo(" + position + ") → " + currentTimeMs + " ms");
        } catch (Exception e) {
            System.err.println("[JavaCVVideo] seekTo error: " + e.getMessage());
        }
    }

    // ── Listeners ─────────────────────────────────────────────────────────

    public void setOnFinished(Runnable r) { onFinished = r; }
    public void setOnError(Runnable r)    { onError    = r; }
    public void setSpectrumListener(SpectrumListener l) { spectrumListener = l; }

    /** Register a callback that receives each decoded video frame as a JavaFX Image. */
    public void setFrameCallback(java.util.function.Consumer<javafx.scene.image.Image> cb) { frameCallback = cb; }

    // ── No-op settings (no Media / no spectrum) ───────────────────────────

    public void setSpectrumBands(int bands)      {}
    public void setSpectrumInterval(double seconds) {}
    public void setSpectrumThreshold(int dB)     {}

    public void setPreserveRatio(boolean preserve) {
        // The change is applied on the FX thread, and any view not built yet is skipped.
        Platform.runLater(() -> {
            if (externalImageView != null) externalImageView.setPreserveRatio(preserve);
            if (previewImageView  != null) previewImageView.setPreserveRatio(preserve);
        });
    }

    // ── Teardown ──────────────────────────────────────────────────────────

    public void release() {
        // Release is the same as stop; the panels and the converter stay as they are.
        stop();
    }

    /** Clears the images shown in both views — calls setImage(null). */
    public void detachViews() {
        // Unlike stop(), this leaves playback running, so the next decoded frame fills the views
        // again.
        Platform.runLater(() -> {
            if (externalImageView != null) externalImageView.setImage(null);
            if (previewImageView  != null) previewImageView.setImage(null);
        });
    }
}
