package DrabeRel.JavaFXMedia;

import java.awt.Color;
import java.awt.Dimension;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;
import javafx.embed.swing.JFXPanel;
import javafx.geometry.Pos;
import javafx.scene.Scene;
import javafx.scene.layout.StackPane;
import javafx.scene.media.Media;
import javafx.scene.media.MediaPlayer;
import javafx.scene.media.MediaView;

/**
 * Video window backed by JavaFX Media's MediaView.
 *
 * This class owns a MediaPlayer and shows it in two MediaViews: a large one
 * in externalVideoPanel (fullscreen/popup) and a small one in previewPanel.
 *
 * CONCURRENCY: MediaPlayer operations are posted to the JavaFX Application
 * Thread with Platform.runLater. The SpectrumListener fires on the FX thread.
 */
public class JavaFXVideoWindow {

    private Media media;
    private MediaPlayer mediaPlayer;
    private MediaView externalView;  // large view for fullscreen/popup
    private MediaView previewView;   // small view for preview panel
    public final JFXPanel externalVideoPanel;  // For fullscreen external window
    public final JFXPanel previewPanel;        // For preview in main window
    private volatile boolean playing = false;
    private volatile int volume = 100;

    // Track when both Scene/MediaView pairs are ready for use
    private final java.util.concurrent.CountDownLatch scenesReady = new java.util.concurrent.CountDownLatch(1);

    // Callback targets — all optional, run on the Swing event thread
    private volatile Runnable onFinished;
    private volatile Runnable onError;

    // Spectrum analyzer config + listener
    private volatile SpectrumListener spectrumListener;
    private int spectrumBands = 128;
    private double spectrumInterval = 0.033;  // ~30 FPS notifications
    private int spectrumThreshold = -100;     // dB floor

    /** Receives audio spectrum data from the current player. */
    @FunctionalInterface
    public interface SpectrumListener {
        /**
         * Called on the JavaFX Application Thread with copies of the latest
         * magnitude + phase arrays.
         */
        void onSpectrum(double timestamp, double duration, float[] magnitudes, float[] phases);
    }

    public JavaFXVideoWindow() {
        JavaFXMediaBackend backend = JavaFXMediaBackend.get();
        if (backend == null) {
            throw new IllegalStateException(
                "JavaFX Media not available: " + JavaFXMediaBackend.getStatusMessage());
        }

        // Instantiate both JFXPanels on the calling thread
        externalVideoPanel = new JFXPanel();
        externalVideoPanel.setBackground(Color.BLACK);
        externalVideoPanel.setPreferredSize(new Dimension(400, 300));

        previewPanel = new JFXPanel();
        previewPanel.setBackground(Color.BLACK);
        previewPanel.setPreferredSize(new Dimension(160, 120));

        // Create MediaView + Scene for each panel on the FX thread
        Platform.runLater(() -> {
            try {
                // External (fullscreen/popup) MediaView
                externalView = new MediaView();
                externalView.setPreserveRatio(true);
                externalView.setSmooth(true);

                StackPane externalRoot = new StackPane(externalView);
                externalRoot.setStyle("-fx-background-color: black;");
                externalRoot.setAlignment(Pos.CENTER);

                Scene externalScene = new Scene(externalRoot, javafx.scene.paint.Color.BLACK);

                // Bind MediaView size to scene size
                externalView.fitWidthProperty().bind(externalScene.widthProperty());
                externalView.fitHeightProperty().bind(externalScene.heightProperty());

                externalVideoPanel.setScene(externalScene);

                // Preview MediaView
                previewView = new MediaView();
                previewView.setPreserveRatio(true);
                previewView.setSmooth(true);

                StackPane previewRoot = new StackPane(previewView);
                previewRoot.setStyle("-fx-background-color: black;");
                previewRoot.setAlignment(Pos.CENTER);

                Scene previewScene = new Scene(previewRoot, javafx.scene.paint.Color.BLACK);

                // Bind MediaView size to scene size
                previewView.fitWidthProperty().bind(previewScene.widthProperty());
                previewView.fitHeightProperty().bind(previewScene.heightProperty());

                previewPanel.setScene(previewScene);

                System.out.println("[JavaFXVideo] JFXPanels initialized with MediaViews");
            } finally {
                scenesReady.countDown();
            }
        });

        // Wait briefly for scenes to attach (avoid race condition in play())
        try {
            scenesReady.await(3, java.util.concurrent.TimeUnit.SECONDS);
        } catch (InterruptedException ignored) {
            Thread.currentThread().interrupt();
        }
    }

    public void play(String mediaPath) {
        String uri = JavaFXMediaBackend.toMediaURI(mediaPath);
        System.out.println("[JavaFXVideo] play() → " + uri);

        // Stage the outgoing player (lazy disposal — save for later)
        MediaPlayer outgoing = mediaPlayer;
        mediaPlayer = null;
        media = null;
        if (outgoing != null) {
            try { outgoing.setVolume(0); } catch (Exception ignored) { System.err.println("[WARN] Caught " + ignored.getMessage()); }
        }

        // Create new player on FX thread (waits up to 3 seconds for it)
        final boolean[] errorFlag = {false};
        final java.util.concurrent.CountDownLatch ready = new java.util.concurrent.CountDownLatch(1);

        Platform.runLater(() -> {
            try {
                // Set media to null on both views first
                if (externalView != null) externalView.setMediaPlayer(null);
                if (previewView != null) previewView.setMediaPlayer(null);

                // Create new media + player
                media = new Media(uri);
                media.errorProperty().addListener((o, oldErr, newErr) -> {
                    if (newErr != null) {
                        System.err.println("[JavaFXVideo] Media error: " + newErr.getMessage());
                        errorFlag[0] = true;
                    }
                });

                mediaPlayer = new MediaPlayer(media);
                mediaPlayer.setVolume(volume / 100.0);
                mediaPlayer.setAudioSpectrumNumBands(spectrumBands);
                mediaPlayer.setAudioSpectrumInterval(spectrumInterval);
                mediaPlayer.setAudioSpectrumThreshold(spectrumThreshold);
                mediaPlayer.setAudioSpectrumListener((ts, dur, mag, ph) -> {
                    SpectrumListener sl = spectrumListener;
                    if (sl != null) sl.onSpectrum(ts, dur, mag.clone(), ph.clone());
                });
                mediaPlayer.setOnEndOfMedia(() -> {
                    playing = false;
                    System.out.println("[JavaFXVideo] End of media");
                    Runnable cb = onFinished;
                    if (cb != null) javax.swing.SwingUtilities.invokeLater(cb);
                });
                mediaPlayer.setOnError(() -> {
                    playing = false;
                    String err = mediaPlayer.getError() != null ? mediaPlayer.getError().getMessage() : "unknown";
                    System.err.println("[JavaFXVideo] Error: " + err);
                    errorFlag[0] = true;
                    Runnable cb = onError;
                    if (cb != null) javax.swing.SwingUtilities.invokeLater(cb);
                });

                // Assign player to BOTH views
                externalView.setMediaPlayer(mediaPlayer);
                previewView.setMediaPlayer(mediaPlayer);

                // Play on the same FX-thread dispatch to avoid race with view attachment
                mediaPlayer.play();

                playing = true;
            } catch (Exception e) {
                System.err.println("[JavaFXVideo] play() error: " + e.getMessage());
                e.printStackTrace();
                playing = false;
                errorFlag[0] = true;
            } finally {
                ready.countDown();
            }
        });

        try {
            ready.await(3, java.util.concurrent.TimeUnit.SECONDS);
        } catch (InterruptedException ignored) {
            Thread.currentThread().interrupt();
        }

        // Dispose outgoing player after a delay (cleanup happens out of critical path)
        if (outgoing != null) {
            disposer.schedule(() -> {
                Platform.runLater(() -> {
                    try {
                        outgoing.stop();
                        outgoing.dispose();
                        System.out.println("[JavaFXVideo] Outgoing player disposed (lazy)");
                    } catch (Exception ignored) {
                        System.err.println("[WARN] Caught " + ignored.getMessage());
                    }
                });
            }, 2, TimeUnit.SECONDS);
        }
    }

    /** Single-thread daemon for lazy MediaPlayer disposal (outside Swing EDT). */
    private static final ScheduledExecutorService disposer =
        Executors.newSingleThreadScheduledExecutor(r -> {
            Thread t = new Thread(r, "JFX-MediaPlayer-Disposer");
            t.setDaemon(true);
            return t;
        });

    public void stop() {
        if (mediaPlayer != null) {
            System.err.println("[JavaFXVideo] stop() — muting + disposing MediaPlayer");
            MediaPlayer old = mediaPlayer;
            mediaPlayer = null;
            media = null;
            playing = false;
            try { old.setVolume(0); } catch (Exception ignored) { System.err.println("[WARN] Caught " + ignored.getMessage()); }
            final java.util.concurrent.CountDownLatch stopped = new java.util.concurrent.CountDownLatch(1);
            Platform.runLater(() -> {
                try {
                    if (externalView != null) externalView.setMediaPlayer(null);
                    if (previewView != null) previewView.setMediaPlayer(null);
                    old.stop();
                    old.dispose();
                } catch (Exception ignored) {
                    System.err.println("[WARN] Caught " + ignored.getMessage());
                } finally {
                    stopped.countDown();
                }
            });
            try {
                if (!stopped.await(2, java.util.concurrent.TimeUnit.SECONDS)) {
                    System.err.println("[JavaFXVideo] stop() timed out waiting for FX thread");
                }
            } catch (InterruptedException ignored) {
                Thread.currentThread().interrupt();
            }
        }
        playing = false;
    }

    public void pause() {
        if (playing && mediaPlayer != null) {
            Platform.runLater(() -> {
                try { mediaPlayer.pause(); } catch (Exception ignored) { System.err.println("[WARN] Caught " + ignored.getMessage()); }
            });
        }
    }

    public void resume() {
        if (mediaPlayer != null) {
            Platform.runLater(() -> {
                try { mediaPlayer.play(); } catch (Exception ignored) { System.err.println("[WARN] Caught " + ignored.getMessage()); }
            });
        }
    }

    public void setVolume(int vol) {
        this.volume = Math.max(0, Math.min(100, vol));
        MediaPlayer mp = mediaPlayer;
        if (mp != null) {
            Platform.runLater(() -> {
                try { mp.setVolume(volume / 100.0); } catch (Exception ignored) { System.err.println("[WARN] Caught " + ignored.getMessage()); }
            });
        }
    }

    public int getVolume() { return volume; }

    public boolean isPlaying() {
        MediaPlayer mp = mediaPlayer;
        if (mp == null) return false;
        try { return mp.getStatus() == MediaPlayer.Status.PLAYING; }
        catch (Exception e) { System.err.println("[WARN] Caught " + e.getMessage()); return false; }
    }

    public boolean isPaused() {
        MediaPlayer mp = mediaPlayer;
        if (mp == null) return false;
        try { return mp.getStatus() == MediaPlayer.Status.PAUSED; }
        catch (Exception e) { System.err.println("[WARN] Caught " + e.getMessage()); return false; }
    }

    /** Current playback time in milliseconds, or 0 if unknown. */
    public long getTimeMs() {
        MediaPlayer mp = mediaPlayer;
        if (mp == null) return 0;
        try {
            javafx.util.Duration d = mp.getCurrentTime();
            if (d == null || d.isUnknown()) return 0;
            return (long) d.toMillis();
        } catch (Exception e) {
            System.err.println("[WARN] Caught " + e.getMessage());
            return 0;
        }
    }

    /** Total duration in ms, or -1 if unknown/indefinite. */
    public long getDurationMs() {
        MediaPlayer mp = mediaPlayer;
        if (mp == null) return -1;
        try {
            javafx.util.Duration d = mp.getTotalDuration();
            if (d == null || d.isUnknown() || d.isIndefinite()) return -1;
            return (long) d.toMillis();
        } catch (Exception e) {
            System.err.println("[WARN] Caught " + e.getMessage());
            return -1;
        }
    }

    /**
     * Seek to a normalized position 0.0–1.0.
     */
    public void seekTo(float position) {
        MediaPlayer mp = mediaPlayer;
        if (mp == null) return;
        long dur = getDurationMs();
        if (dur <= 0) return;
        javafx.util.Duration target = javafx.util.Duration.millis(dur * position);
        Platform.runLater(() -> {
            try { mp.seek(target); } catch (Exception ignored) { System.err.println("[WARN] Caught " + ignored.getMessage()); }
        });
    }

    public void setOnFinished(Runnable r) { this.onFinished = r; }
    public void setOnError(Runnable r) { this.onError = r; }

    /** Register a spectrum listener. Callbacks fire on the FX thread. */
    public void setSpectrumListener(SpectrumListener l) {
        this.spectrumListener = l;
    }

    /** Adjust the number of analyzer bands (next play() picks this up). */
    public void setSpectrumBands(int bands) { this.spectrumBands = bands; }

    /** Minimum interval between spectrum notifications, in seconds. */
    public void setSpectrumInterval(double seconds) { this.spectrumInterval = seconds; }

    /** Minimum magnitude threshold in dB for the spectrum analyzer. */
    public void setSpectrumThreshold(int dB) { this.spectrumThreshold = dB; }

    /**
     * Expose the current MediaPlayer. Returns null before play() and after stop().
     */
    public MediaPlayer getMediaPlayer() { return mediaPlayer; }

    /** Apply the aspect-ratio preserve setting to both MediaViews. */
    public void setPreserveRatio(boolean preserve) {
        Platform.runLater(() -> {
            if (externalView != null) externalView.setPreserveRatio(preserve);
            if (previewView != null) previewView.setPreserveRatio(preserve);
        });
    }

    /** Release resources. Stops playback. */
    public void release() {
        stop();
    }

    /**
     * Detach MediaPlayer from both MediaViews before JFXPanel disposal.
     */
    public void detachViews() {
        Platform.runLater(() -> {
            try { if (externalView != null) externalView.setMediaPlayer(null); } catch (Exception ignored) { System.err.println("[WARN] Caught " + ignored.getMessage()); }
            try { if (previewView != null) previewView.setMediaPlayer(null); } catch (Exception ignored) { System.err.println("[WARN] Caught " + ignored.getMessage()); }
        });
    }
}
