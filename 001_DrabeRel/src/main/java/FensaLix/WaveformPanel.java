/*
 * Draws an audio file's loudness profile as a waveform strip with a playhead, and turns clicks on
 * the strip into seeks. loadSong records the current path and length, clears the old image and
 * queues a scan on a single background thread. The scan decodes the file with Java Sound, or with
 * FFmpeg for video extensions, and reduces it to one normalized RMS value per column. The result
 * is rendered once into an image that paintComponent stretches to the panel. Position is set from
 * playback through setPosition or from the mouse, and the playhead is drawn at that fraction of
 * the width.
 */
package FensaLix;

import DrabeRel.Skin.SkinTheme;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileInputStream;
import java.nio.ShortBuffer;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import org.bytedeco.javacv.FFmpegFrameGrabber;
import org.bytedeco.javacv.Frame;
import org.bytedeco.javacv.FrameGrabber;

/**
 * Waveform visualization panel.
 * Scans the audio file on a background thread, then renders
 * a static waveform image. Position line moves based on playback.
 * Click or drag to seek.
 */
public class WaveformPanel extends JPanel {

    private static final Logger LOG = Logger.getLogger(WaveformPanel.class.getName());

    /**
     * Number of columns in the scan arrays and width of the cached image; paintComponent scales it
     * to whatever width the panel has.
     */
    private static final int SCAN_WIDTH = 2000;

    /**
     * Volatile because the scanner thread writes these fields while the event thread reads them
     * during painting.
     */
    private volatile BufferedImage waveImage = null;
    private volatile float position = 0.0f;
    private PlayerEngine playerEngine;
    private Seekable seekable;
    /**
     * Seconds used to turn a click fraction into a seek target; scanWaveform can overwrite it when
     * the decoded audio is much shorter than reported.
     */
    private volatile int songLengthSeconds = 0;
    private volatile String currentSongPath = null;

    /**
     * One daemon thread at minimum priority, so scans run one at a time in submission order and
     * never keep the JVM alive.
     */
    private ExecutorService scanner = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "WaveformScanner");
        t.setDaemon(true);
        t.setPriority(Thread.MIN_PRIORITY);
        return t;
    });

    public WaveformPanel() {
        setBackground(SkinTheme.get().waveformBg);
        setOpaque(true);
        setPreferredSize(new Dimension(10, 100));

        // Pressing only moves the line; the actual seek is issued once, when the button is
        // released.
        addMouseListener(new MouseAdapter() {
            @Override
            public void mousePressed(MouseEvent e) {
                updateDragPosition(e.getX());
            }

            @Override
            public void mouseReleased(MouseEvent e) {
                onSeek(e.getX());
            }
        });

        addMouseMotionListener(new MouseMotionAdapter() {
            @Override
            public void mouseDragged(MouseEvent e) {
                updateDragPosition(e.getX());
            }
        });
    }

    public void registerPlayerEngine(PlayerEngine pe) {
        this.playerEngine = pe;
        this.seekable = pe;
    }

    /**
     * Clearing playerEngine means a later duration correction updates only this panel, not an
     * engine.
     */
    public void registerSeekable(Seekable s, int lengthSeconds) {
        this.seekable = s;
        this.playerEngine = null;
        this.songLengthSeconds = lengthSeconds;
    }

    /**
     * The image is cleared before the scan is queued, so until a scan finishes the panel shows a
     * flat midline.
     */
    public void loadSong(String mp3Path, int lengthSeconds) {
        this.currentSongPath = mp3Path;
        this.songLengthSeconds = lengthSeconds;
        this.waveImage = null;
        this.position = 0.0f;
        repaint();

        // Paths starting with "http" and non-positive lengths are never scanned, because the scan
        // maps frames to columns using the length.
        if (mp3Path != null && !mp3Path.startsWith("http") && lengthSeconds > 0) {
            startScan(mp3Path, lengthSeconds);
        }
    }

    /**
     * Repaints only when the clamped value changes; for example, 1.3 is stored as 1.0 and a
     * repeated 1.0 causes no repaint.
     */
    public void setPosition(float pos) {
        float clamped = Math.max(0, Math.min(1, pos));
        if (clamped != this.position) {
            this.position = clamped;
            repaint();
        }
    }

    public void reset() {
        this.position = 0.0f;
        repaint();
    }

    @Override
    protected void paintComponent(Graphics g) {
        super.paintComponent(g);
        SkinTheme sk = SkinTheme.get();
        final Color BG_COLOR = sk.waveformBg;
        final Color WAVE_COLOR = sk.waveformPlayed;
        final Color WAVE_COLOR_LO = sk.waveformUnplayed;
        final Color PLAYHEAD_COLOR = sk.waveformPlayhead;
        final Color LOADED_OVERLAY = sk.waveformPlayedTint;
        Graphics2D g2 = (Graphics2D) g;
        int w = getWidth();
        int h = getHeight();

        g2.setColor(BG_COLOR);
        g2.fillRect(0, 0, w, h);

        // Reads the volatile field once so a concurrent scan cannot swap the image between the
        // null check and the draw.
        BufferedImage img = waveImage;
        if (img != null) {
            // Draw full waveform — scaled to fit panel
            g2.setRenderingHint(RenderingHints.KEY_INTERPOLATION,
                    RenderingHints.VALUE_INTERPOLATION_BILINEAR);
            g2.drawImage(img, 0, 0, w, h, null);
        } else {
            g2.setColor(WAVE_COLOR_LO);
            g2.drawLine(0, h / 2, w, h / 2);
        }

        // Playhead line (XOR mode — visible and alternating on any background)
        int px = (int) (position * w);
        // XOR against white inverts the pixels under the line, so it stays visible over both the
        // waveform and the background.
        g2.setXORMode(Color.WHITE);
        g2.setColor(Color.BLACK);
        g2.setStroke(new BasicStroke(2));
        g2.drawLine(px, 0, px, h);
        // Restores normal painting so the dots below are not XORed.
        g2.setPaintMode();

        // Dark halftone dots on waveform area
        g2.setColor(new Color(0, 0, 0, 140));
        // Spacing 3 and radius 1 give 2x2 dots centred at x and y = 1, 4, 7 and so on.
        int spacing = 3;
        int dotR = 1;
        for (int y = spacing / 2; y < h; y += spacing) {
            for (int x = spacing / 2; x < w; x += spacing) {
                g2.fillOval(x - dotR, y - dotR, dotR * 2, dotR * 2);
            }
        }
    }

    private void updateDragPosition(int xPixel) {
        // Converts the pixel to a 0..1 fraction of the width, clamped so dragging past either edge
        // pins the line to the end.
        position = Math.max(0, Math.min(1, (float) xPixel / getWidth()));
        repaint();
    }

    private void onSeek(int xPixel) {
        // The seekable field wins; registerPlayerEngine sets it to the engine as well, so
        // playerEngine is only read when seekable is null.
        Seekable s = seekable != null ? seekable : playerEngine;
        if (s == null || songLengthSeconds <= 0)
            return;

        float frac = Math.max(0, Math.min(1, (float) xPixel / getWidth()));
        position = frac;
        repaint();

        // For example, releasing at half the width of a 240-second song seeks to second 120; the
        // cast truncates toward zero.
        final int targetSeconds = (int) (frac * songLengthSeconds);
        // The seek runs on a later event-thread turn, after the line has already moved, and any
        // exception is only logged.
        SwingUtilities.invokeLater(() -> {
            try {
                s.seekTo(targetSeconds);
            } catch (Exception ex) {
                LOG.log(Level.WARNING, "Seek failed", ex);
            }
        });
    }

    private void startScan(String path, int lengthSecs) {
        scanner.submit(() -> {
            String lower = path.toLowerCase();
            // The extension alone chooses the decoder: these video containers go through FFmpeg,
            // and everything else through Java Sound.
            boolean isVideo = lower.endsWith(".mp4") || lower.endsWith(".avi") ||
                    lower.endsWith(".mkv") || lower.endsWith(".wmv") ||
                    lower.endsWith(".webm") || lower.endsWith(".mov");

            float[] data;
            if (isVideo) {
                data = scanWaveformFFmpeg(path, lengthSecs, SCAN_WIDTH);
            } else {
                data = scanWaveform(path, lengthSecs, SCAN_WIDTH);
            }
            // Results for a path that is no longer current are dropped, so a slow scan cannot show
            // the previous song's waveform.
            if (data != null && path.equals(currentSongPath)) {
                BufferedImage img = renderWaveImage(data, SCAN_WIDTH, 100);
                waveImage = img;
                // Checked again after the assignment, because the song may have changed while the
                // image was being rendered.
                if (!path.equals(currentSongPath))
                    waveImage = null;
                SwingUtilities.invokeLater(this::repaint);
            }
        });
    }

    /**
     * Render the RMS peak array into a BufferedImage.
     * Each column = one pixel. Bar height proportional to amplitude.
     */
    private BufferedImage renderWaveImage(float[] peaks, int w, int h) {
        SkinTheme sk = SkinTheme.get();
        final Color BG_COLOR = sk.waveformBg;
        final Color WAVE_COLOR = sk.waveformPlayed;
        final Color WAVE_COLOR_LO = sk.waveformUnplayed;
        // Rendered once at scan resolution; later paints only scale this image.
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor(BG_COLOR);
        g.fillRect(0, 0, w, h);
        int mid = h / 2;
        for (int x = 0; x < w; x++) {
            float amp = x < peaks.length ? peaks[x] : 0;
            // With h = 100, mid is 50, so amp 0.5 gives a bar from y 25 to 75; the minimum of 1
            // keeps silent columns visible as a thin line.
            int barH = Math.max(1, (int) (amp * mid));
            g.setColor(WAVE_COLOR);
            g.drawLine(x, mid - barH, x, mid + barH);
            // Bars taller than 2 get two-pixel caps in the unplayed colour at both tips.
            if (barH > 2) {
                g.setColor(WAVE_COLOR_LO);
                g.drawLine(x, mid - barH, x, mid - barH + 1);
                g.drawLine(x, mid + barH - 1, x, mid + barH);
            }
        }
        g.dispose();
        return img;
    }

    /**
     * Scan entire file, accumulating RMS per pixel column.
     * Handles mismatches between reported songLengthSeconds and actual
     * decoded audio frame count by stretching the waveform to match
     * and patching songLengthSeconds on the PlayerEngine.
     */
    private float[] scanWaveform(String path, int lengthSecs, int pixelWidth) {
        File f = new File(path);
        if (!f.exists()) {
            // When the file is missing, tries the same name with a trailing .zip (any case)
            // replaced by .mp3.
            String mp3 = path.replaceAll("(?i)\\.zip$", ".mp3");
            f = new File(mp3);
            if (!f.exists())
                return null;
        }

        float[] rms = new float[pixelWidth];
        float[] count = new float[pixelWidth];
        float maxRms = 0;

        try (FileInputStream fis = new FileInputStream(f)) {
            AudioInputStream raw = AudioSystem.getAudioInputStream(f);
            AudioFormat fmt = raw.getFormat();
            // Asks Java Sound for 16-bit signed little-endian PCM at the source rate and channel
            // count, so each frame is channels * 2 bytes.
            AudioFormat pcm = new AudioFormat(
                    AudioFormat.Encoding.PCM_SIGNED,
                    fmt.getSampleRate(), 16,
                    fmt.getChannels(),
                    fmt.getChannels() * 2,
                    fmt.getSampleRate(), false);
            AudioInputStream pcmStream = AudioSystem.getAudioInputStream(pcm, raw);

            float sampleRate = pcm.getSampleRate();
            int channels = pcm.getChannels();
            // Expected frames from the reported length; frame / totalFrames * pixelWidth picks the
            // column. At 44100 Hz and 200 s, frame 4,410,000 lands in column 1000.
            long totalFrames = (long) (lengthSecs * sampleRate);
            byte[] buf = new byte[8192];
            long framesRead = 0;
            int n;

            int bytesPerFrame = channels * 2;
            while ((n = pcmStream.read(buf)) > 0) {
                int frames = n / bytesPerFrame;
                for (int i = 0; i < frames; i++) {
                    float sample = 0;
                    for (int c = 0; c < channels; c++) {
                        int bi = (i * channels + c) * 2;
                        // Builds each 16-bit sample from its low byte then its high byte, matching
                        // the little-endian format requested above.
                        short sv = (short) (((buf[bi + 1] & 0xFF) << 8) | (buf[bi] & 0xFF));
                        // Each frame contributes the mean absolute value of its channels; the
                        // square of that mean is added to the column's sum.
                        sample += Math.abs(sv / 32768f);
                    }
                    sample /= channels;
                    long frame = framesRead + i;
                    int px = (int) ((frame / (float) totalFrames) * pixelWidth);
                    // Frames beyond the reported length map past the last column and are skipped.
                    if (px < 0 || px >= pixelWidth)
                        continue;
                    rms[px] += sample * sample;
                    count[px]++;
                    if (rms[px] > maxRms)
                        maxRms = rms[px];
                }
                framesRead += frames;
            }
            pcmStream.close();

            // Duration mismatch detection and correction
            long actualTotalFrames = framesRead;
            // Triggers only when fewer than 85% of the expected frames were decoded. For example,
            // reported 200 s and decoded 150 s gives ratio 1.33, and data filling columns 0 to
            // 1499 is spread over all 2000.
            if (actualTotalFrames > 0 && actualTotalFrames < totalFrames * 0.85) {
                // File is significantly shorter than reported. Stretch the
                // computed data to fill the full pixel width and patch
                // songLengthSeconds.
                float ratio = (float) totalFrames / actualTotalFrames;
                float[] stretchedRms = new float[pixelWidth];
                float[] stretchedCount = new float[pixelWidth];
                for (int i = 0; i < pixelWidth; i++) {
                    // Nearest-neighbour lookup: column 1999 reads source 1999 / 1.33, which is
                    // about 1499; the min guards against rounding past the end.
                    int src = Math.min(pixelWidth - 1, (int) (i / ratio));
                    stretchedRms[i] = rms[src];
                    stretchedCount[i] = count[src];
                }
                rms = stretchedRms;
                count = stretchedCount;

                int correctedLength = (int) (actualTotalFrames / sampleRate);
                songLengthSeconds = correctedLength;
                // Pushes the decoded length into the engine so its own length matches what the
                // waveform now shows.
                if (playerEngine != null) {
                    playerEngine.songLength = correctedLength;
                    playerEngine.bassPlayer.songLengthSeconds = correctedLength;
                }
                LOG.info("[Waveform] Duration mismatch: reported=" + lengthSecs +
                        "s actual=" + (actualTotalFrames / sampleRate) + "s" +
                        " — stretched waveform (ratio=" + String.format("%.2f", ratio) +
                        "), corrected songLength to " + correctedLength + "s");
            }

            // Normalize
            for (int i = 0; i < pixelWidth; i++) {
                // Each column becomes the square root of its mean squared value, and then all
                // columns are divided by the largest, so the loudest column is 1.0. Columns that
                // received no frames stay 0.
                if (count[i] > 0)
                    rms[i] = (float) Math.sqrt(rms[i] / count[i]);
            }
            float max = 0;
            for (float v : rms)
                if (v > max)
                    max = v;
            if (max > 0)
                for (int i = 0; i < pixelWidth; i++)
                    rms[i] /= max;

            return rms;

        } catch (Exception ex) {
            LOG.log(Level.WARNING, "Waveform scan failed: " + path, ex);
            return null;
        }
    }

    private float[] scanWaveformFFmpeg(String path, int lengthSecs, int pixelWidth) {
        File f = new File(path);
        if (!f.exists() || lengthSecs <= 0)
            return null;

        float[] rms = new float[pixelWidth];
        float[] count = new float[pixelWidth];

        try {
            FFmpegFrameGrabber grabber = new FFmpegFrameGrabber(f);
            grabber.setSampleMode(FrameGrabber.SampleMode.SHORT);
            grabber.start();

            int sampleRate = grabber.getSampleRate();
            int channels = grabber.getAudioChannels();
            // Falls back to 44100 Hz stereo when the grabber reports no rate or channel count, so
            // the column mapping can still be computed.
            if (sampleRate <= 0)
                sampleRate = 44100;
            if (channels <= 0)
                channels = 2;

            long totalFrames = (long) sampleRate * lengthSecs;
            long framesRead = 0;

            Frame frame;
            while ((frame = grabber.grabSamples()) != null) {
                if (frame.samples == null || frame.samples.length == 0)
                    continue;
                // Only the first sample buffer is read, and only when it holds shorts; it is
                // indexed as interleaved channels.
                if (!(frame.samples[0] instanceof ShortBuffer sb))
                    continue;
                int sampleCount = sb.remaining();
                int frameCount = sampleCount / channels;
                for (int i = 0; i < frameCount; i++) {
                    float sample = 0;
                    for (int c = 0; c < channels; c++) {
                        int idx = i * channels + c;
                        if (idx < sampleCount)
                            sample += Math.abs(sb.get(sb.position() + idx) / 32768f);
                    }
                    sample /= channels;
                    long totalFrame = framesRead + i;
                    // Same frame-to-column mapping as the Java Sound scan, but with no stretch
                    // correction; audio past the reported length is ignored.
                    int px = (int) ((totalFrame / (float) totalFrames) * pixelWidth);
                    if (px < 0 || px >= pixelWidth)
                        continue;
                    rms[px] += sample * sample;
                    count[px]++;
                }
                framesRead += frameCount;
            }

            grabber.stop();
            grabber.release();

            for (int i = 0; i < pixelWidth; i++) {
                if (count[i] > 0)
                    rms[i] = (float) Math.sqrt(rms[i] / count[i]);
            }
            float max = 0;
            for (float v : rms)
                if (v > max)
                    max = v;
            if (max > 0)
                for (int i = 0; i < pixelWidth; i++)
                    rms[i] /= max;

            LOG.info("[Waveform] FFmpeg scan complete: " + path + " (" + framesRead + " audio frames)");
            return rms;

        } catch (Exception ex) {
            LOG.log(Level.WARNING, "FFmpeg waveform scan failed: " + path, ex);
            return null;
        }
    }
}
