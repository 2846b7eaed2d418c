package DrabeRel.MusicVideo;

import DrabeRel.Media.GpuAccel;

import java.awt.image.BufferedImage;
import java.io.File;

import org.bytedeco.javacv.FFmpegFrameGrabber;
import org.bytedeco.javacv.Frame;
import org.bytedeco.javacv.Java2DFrameConverter;

/**
 * Frame source for the Music Video stream.
 *
 * <p>Opens a local video file via FFmpegFrameGrabber and serves decoded frames
 * on-demand. Re-seeks to the song's current elapsed time only if drift from the
 * song clock exceeds {@link #RESYNC_THRESHOLD} seconds, and loops back to the
 * start when the video nears its end.</p>
 *
 * <p>Each call reads {@code framesPerRead} frames and keeps the last decoded
 * one. A volatile field caches the last frame, which is returned when no new
 * frame could be decoded.</p>
 *
 * <p>Thread safety: grabber access in {@code open()}, {@code close()} and the
 * seeking/grabbing parts of {@code getNextFrame()} is synchronized on this
 * instance.</p>
 */
public class MusicVideoFrameSource {

    /** Active grabber — volatile so changes by open()/close() are visible to getNextFrame(). */
    private volatile FFmpegFrameGrabber grabber;
    private volatile Java2DFrameConverter converter;
    private volatile BufferedImage lastFrame;
    private volatile boolean open = false;
    private double videoDuration = 0;
    private int videoWidth = 0;
    private int videoHeight = 0;

    /** Frame rate of the open video file. */
    private double videoFps = 0.0;

    /**
     * Hard resync threshold: only if drift exceeds this (in seconds).
     * Set to 10s so it only corrects if something is badly wrong (e.g. PTS discontinuity).
     */
    private static final double RESYNC_THRESHOLD = 10.0;

    /**
     * Number of frames read per call, derived from the video frame rate
     * (about fps / 15, at least 1); only the last decoded frame is kept.
     */
    private int framesPerRead = 1;

    /**
     * Open the given video file.
     * Closes any previously open file first.
     *
     * @param videoFile local video file to open
     * @return true if successfully opened
     */
    public synchronized boolean open(java.io.File videoFile) {
        try {
            close();
            
            grabber = new FFmpegFrameGrabber(videoFile);
            DrabeRel.Media.GpuAccel.configure(grabber);
            try {
                grabber.start();
            } catch (Exception startErr) {
                /* GPU decode failed — retry as software fallback */
                if (DrabeRel.Media.GpuAccel.isGpuDecodeEnabled()) {
                    grabber = DrabeRel.Media.GpuAccel.fallbackStart(
                            videoFile.getAbsolutePath());
                    grabber.start();
                } else {
                    // Rethrown to the outer catch, which closes and returns false.
                    throw startErr;
                }
            }

            converter     = new Java2DFrameConverter();
            // The length is in microseconds; a value of 0 turns off both looping and the wrap of
            // song time.
            videoDuration = grabber.getLengthInTime() / 1_000_000.0;
            videoWidth    = grabber.getImageWidth();
            videoHeight   = grabber.getImageHeight();
            videoFps      = grabber.getVideoFrameRate();
            // If the file reports no frame rate, assume 24, which gives 2 reads per call.
            if (videoFps <= 0) videoFps = 24.0;
            // Skip frames so output runs at about 15 per second: 30 fps gives 2 reads per call, 60
            // gives 4, and anything under 7.5 fps gives round(0) lifted to 1.
            framesPerRead = Math.max(1, (int) Math.round(videoFps / 15.0));

            open = true;
            // Cleared so that a frame from the previous file is never returned.
            lastFrame = null;
            System.out.println("[MusicVideo] Opened: " + videoFile.getName()
                    + " (" + videoWidth + "x" + videoHeight
                    + ", " + String.format("%.1f", videoDuration) + "s, "
                    + String.format("%.1f", videoFps) + "fps, read=" + framesPerRead + "/call)");
            return true;

        } catch (Exception e) {
            System.err.println("[MusicVideo] Failed to open " + videoFile + ": " + e.getMessage());
            // Releases a grabber that started only partly, and leaves open false.
            close();
            return false;
        }
    }

    /**
     * Advances the video and returns the most recent decoded frame.
     * Returns the cached frame if no new frame could be decoded.
     *
     * @param songElapsedSeconds current elapsed time of the song (seconds)
     * @return Java2D BufferedImage of the current video frame, or null
     */
    public BufferedImage getNextFrame(double songElapsedSeconds) {
        if (!open || grabber == null) return null;

        try {
            // This runs outside the lock, so a concurrent close can throw here; the catch below
            // then returns lastFrame.
            double videoPosSec = grabber.getTimestamp() / 1_000_000.0;

            /* ── Loop: if the video is near its end, restart the stream ── */
            if (videoDuration > 0 && videoPosSec >= videoDuration - 0.5) {
                synchronized (this) {
                    if (grabber != null) grabber.setTimestamp(0);
                }
            }

            /* ── Hard resync only if drift exceeds threshold ── */
            double songPosSec = videoDuration > 0 ? songElapsedSeconds % videoDuration : songElapsedSeconds;
            // Song time is wrapped into the video length, so drift is measured against the looping
            // position: with a 60s video, 130s of song compares to 10s.
            double drift = Math.abs(songPosSec - videoPosSec);
            if (drift > RESYNC_THRESHOLD) {
                synchronized (this) {
                    if (grabber != null) {
                        grabber.setTimestamp((long)(songPosSec * 1_000_000.0));
                        System.out.println("[MusicVideo] Resync: drift="
                                + String.format("%.1f", drift) + "s");
                    }
                }
            }

            Frame frame;
            synchronized (this) {
                // close() may have run since the open check at the top; return the cached frame
                // rather than use a released grabber.
                if (grabber == null) return lastFrame;
                /* Read framesPerRead frames; use the last one for best sync */
                frame = null;
                Frame f;
                for (int i = 0; i < framesPerRead; i++) {
                    f = grabber.grabImage();
                    // Frames without an image are skipped; if none of the reads gives one, frame
                    // stays null and the cache is kept.
                    if (f != null && f.image != null) frame = f;
                }
                if (frame != null && frame.image != null) {
                    BufferedImage img = converter.convert(frame);
                    // A failed conversion keeps the previous frame rather than blanking the
                    // output.
                    if (img != null) lastFrame = img;
                }
            }

        } catch (Exception ignored) {
            /* Grab errors are ignored — return what we have */
        }

        return lastFrame;
    }

    /**
     * Stop and release the current FFmpegFrameGrabber.
     * Safe to call if not open.
     */
    public synchronized void close() {
        open = false;
        lastFrame = null;
        if (grabber != null) {
            try { grabber.stop(); grabber.close(); } catch (Exception e) {
                System.err.println("[WARN] Caught " + e.getMessage());
            }
            // A null grabber makes getNextFrame return early inside its lock.
            grabber = null;
        }
        converter = null;
    }

    /** {@code true} after {@link #open} succeeds and before {@link #close}. */
    public boolean isOpen() { return open; }
    /** Duration of the open video file in seconds. */
    public double getDuration() { return videoDuration; }
    /** Width of the current open video frame. */
    public int getVideoWidth() { return videoWidth; }
    /** Height of the current open video frame. */
    public int getVideoHeight() { return videoHeight; }
}
