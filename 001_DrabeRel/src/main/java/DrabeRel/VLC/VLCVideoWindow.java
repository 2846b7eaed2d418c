/*
 * Plays media through a VLC embedded player and shows the decoded video in Swing, both in a
 * floating borderless frame and in a preview panel. The audio callback hands raw PCM to an
 * optional listener. The render callback converts each native frame into one shared BufferedImage
 * under frameLock, and both panels paint that image scaled to fit. The floating frame stacks the
 * video above an optional countdown strip and an optional "up next" scroller, chosen from a popup
 * menu. Its bounds and toggles are saved to a properties file and loaded again when the window is
 * built.
 */
package DrabeRel.VLC;

import DrabeRel.Main;
import DrabeRel.Utils.JFrameBorderless;
import DrabeRel.Utils.ScrollText;

import FensaLix.PlayerGUI;

import com.sun.jna.Pointer;

import java.awt.Color;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.awt.image.DataBufferInt;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Properties;

import javax.swing.ImageIcon;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.SwingUtilities;

import net.miginfocom.swing.MigLayout;

import uk.co.caprica.vlcj.factory.MediaPlayerFactory;
import uk.co.caprica.vlcj.player.base.MediaPlayer;
import uk.co.caprica.vlcj.player.base.MediaPlayerEventAdapter;
import uk.co.caprica.vlcj.player.base.callback.AudioCallback;
import uk.co.caprica.vlcj.player.embedded.EmbeddedMediaPlayer;
import uk.co.caprica.vlcj.player.embedded.videosurface.VideoSurface;
import uk.co.caprica.vlcj.player.embedded.videosurface.callback.BufferFormat;
import uk.co.caprica.vlcj.player.embedded.videosurface.callback.BufferFormatCallback;
import uk.co.caprica.vlcj.player.embedded.videosurface.callback.RenderCallback;
import uk.co.caprica.vlcj.player.embedded.videosurface.callback.format.RV32BufferFormat;

/**
 * VLC-based video window. Renders decoded frames into Swing panels shown in a
 * floating borderless frame (video + countdown + up next) and in a preview panel.
 */
public class VLCVideoWindow {

    /**
     * Obtained from the shared backend and cast, so it is only valid while that backend is
     * available; the constructor fails first when it is not.
     */
    private MediaPlayerFactory factory;
    private EmbeddedMediaPlayer mediaPlayer;

    /**
     * Shared between VLC's callback threads, which replace or fill it, and the Swing paint code,
     * which reads it; replacement and pixel writes happen while holding frameLock.
     */
    private volatile BufferedImage frameImage;
    private final Object frameLock = new Object();
    /**
     * Starts at 1 rather than 0, so a size check in the render callback never compares against a
     * zero dimension before the first buffer format arrives.
     */
    private volatile int videoWidth = 1;
    private volatile int videoHeight = 1;

    private final VideoPanel videoPanel;

    public JFrameBorderless external;

    private ScrollText scrollText;
    private JPanel scrollPanel;
    private JLabel timeLeftLabel = new JLabel(" -0:00 ");
    private JLabel syncLabel = new JLabel();
    private JPanel timeLeftPanel;
    public JPanel previewPanel;
    private final PreviewPanel previewVideoPanel;

    private boolean showCountdown = true;
    private boolean showUpNext = true;

    /**
     * Cached level kept within 0..200 by setVolume; getVolume falls back to it when the player
     * cannot be queried.
     */
    private volatile int volume = 80;
    /**
     * These hooks are set from any thread and read on VLC's threads, hence volatile; a null value
     * means no one is notified.
     */
    private volatile Runnable onFinished;
    private volatile Runnable onError;
    private volatile AudioPCMListener audioListener;
    private volatile FrameReceiver frameReceiver;

    @FunctionalInterface
    public interface AudioPCMListener {
        /**
         * pcm is a new array on every call, and lengthBytes always equals its length; samples are
         * interleaved signed 16-bit stereo at the given rate.
         */
        void onPCM(byte[] pcm, int lengthBytes, int sampleRate, int channels);
    }

    @FunctionalInterface
    public interface FrameReceiver {
        void onFrame(BufferedImage frame);
    }

    /**
     * A relative path, so the file resolves against the process working directory; savePreferences
     * creates the missing parent folders.
     */
    private static final String PROPS_PATH =
            "data" + File.separator + "config" + File.separator + "gui"
            + File.separator + "VLCVideoWindow.properties";

    /**
     * Custom panel that paints BufferedImage frames with aspect-ratio-preserving scaling.
     */
    private class VideoPanel extends JPanel {
        VideoPanel() {
            setBackground(Color.BLACK);
            setOpaque(true);
        }

        @Override
        protected void paintComponent(Graphics g) {
            // The superclass call fills the panel with the black background, which becomes the
            // letterbox bars around the scaled image.
            super.paintComponent(g);

            BufferedImage img;
            // Only the reference is taken under the lock; the drawing below runs after the lock is
            // released.
            synchronized (frameLock) {
                img = frameImage;
            }
            if (img == null) return;

            Graphics2D g2 = (Graphics2D) g;
            g2.setRenderingHint(RenderingHints.KEY_INTERPOLATION,
                RenderingHints.VALUE_INTERPOLATION_BILINEAR);

            int pw = getWidth();
            int ph = getHeight();
            int iw = img.getWidth();
            int ih = img.getHeight();
            if (iw <= 0 || ih <= 0) return;

            // The smaller ratio keeps the aspect ratio and centres the image. For example, an
            // 800x600 frame in a 400x400 panel gives scale 0.5, a 400x300 image, dx 0 and dy 50.
            double scale = Math.min((double) pw / iw, (double) ph / ih);
            int dw = (int) (iw * scale);
            int dh = (int) (ih * scale);
            int dx = (pw - dw) / 2;
            int dy = (ph - dh) / 2;

            g2.drawImage(img, dx, dy, dw, dh, null);
        }
    }

    /**
     * Compact video panel for the preview (same rendering logic).
     */
    private class PreviewPanel extends JPanel {
        /**
         * Paints the same shared frame with the same fit-and-centre arithmetic as VideoPanel, for
         * the preview area.
         */
        PreviewPanel() {
            setBackground(Color.BLACK);
            setOpaque(true);
        }

        @Override
        protected void paintComponent(Graphics g) {
            super.paintComponent(g);
            BufferedImage img;
            synchronized (frameLock) {
                img = frameImage;
            }
            if (img == null) return;
            Graphics2D g2 = (Graphics2D) g;
            g2.setRenderingHint(RenderingHints.KEY_INTERPOLATION,
                RenderingHints.VALUE_INTERPOLATION_BILINEAR);
            int pw = getWidth();
            int ph = getHeight();
            int iw = img.getWidth();
            int ih = img.getHeight();
            if (iw <= 0 || ih <= 0) return;
            double scale = Math.min((double) pw / iw, (double) ph / ih);
            int dw = (int) (iw * scale);
            int dh = (int) (ih * scale);
            int dx = (pw - dw) / 2;
            int dy = (ph - dh) / 2;
            g2.drawImage(img, dx, dy, dw, dh, null);
        }
    }

    public VLCVideoWindow() {
        VLCBackend backend = VLCBackend.get();
        // Construction stops here with no player or frame created when the VLC backend cannot be
        // loaded.
        if (backend == null) throw new IllegalStateException("VLC not available");

        factory = (MediaPlayerFactory) backend.factory();

        videoPanel = new VideoPanel();
        videoPanel.setPreferredSize(new Dimension(400, 300));

        // Media player with audio callback delivering raw PCM to the listener
        mediaPlayer = factory.mediaPlayers().newEmbeddedMediaPlayer();

        // S16N = signed 16-bit samples in native byte order, 44100 Hz stereo
        mediaPlayer.audio().callback("S16N", 44100, 2, new AudioCallback() {
            // count is in sample frames, so 1024 frames give 4096 bytes. Nothing is copied when no
            // listener is set or the call carries no samples.
            @Override public void play(MediaPlayer mp, Pointer samples, int count, long pts) {
                AudioPCMListener listener = audioListener;
                if (listener != null && count > 0) {
                    // S16N = 2 bytes per sample * 2 channels = 4 bytes per frame * count frames
                    int lengthBytes = count * 2 * 2;
                    byte[] pcm = new byte[lengthBytes];
                    // Copies out of native memory, so the listener gets an array it may keep after
                    // the callback returns.
                    samples.read(0, pcm, 0, lengthBytes);
                    listener.onPCM(pcm, lengthBytes, 44100, 2);
                }
            }
            // Pause, resume, flush, drain and volume events from the audio output are not passed
            // on to the listener.
            @Override public void pause(MediaPlayer mp, long pts) {}
            @Override public void resume(MediaPlayer mp, long pts) {}
            @Override public void flush(MediaPlayer mp, long pts) {}
            @Override public void drain(MediaPlayer mp) {}
            @Override public void setVolume(float volume, boolean mute) {}
        });
        System.err.println("[VLCVideo] Audio callback enabled: S16N 44100Hz stereo");

        BufferFormatCallback bufferFormatCallback = new BufferFormatCallback() {
            @Override
            public BufferFormat getBufferFormat(int sourceWidth, int sourceHeight) {
                videoWidth = sourceWidth;
                videoHeight = sourceHeight;
                synchronized (frameLock) {
                    frameImage = new BufferedImage(sourceWidth, sourceHeight, BufferedImage.TYPE_INT_ARGB);
                }
                System.err.println("[VLCVideo] Buffer format: " + sourceWidth + "x" + sourceHeight);
                return new RV32BufferFormat(sourceWidth, sourceHeight);
            }

            @Override
            public void allocatedBuffers(java.nio.ByteBuffer[] buffers) {
            }
        };

        RenderCallback renderCallback = new RenderCallback() {
            @Override
            public void display(MediaPlayer mediaPlayer, java.nio.ByteBuffer[] nativeBuffers,
                                BufferFormat bufferFormat) {
                java.nio.ByteBuffer buf = nativeBuffers[0];
                synchronized (frameLock) {
                    // Reallocates when the recorded source size no longer matches the image, so
                    // the copy loop below always writes into an image of the current dimensions.
                    if (frameImage == null
                            || frameImage.getWidth() != videoWidth
                            || frameImage.getHeight() != videoHeight) {
                        frameImage = new BufferedImage(videoWidth, videoHeight, BufferedImage.TYPE_INT_ARGB);
                    }
                    int[] imgData = ((DataBufferInt) frameImage.getRaster().getDataBuffer()).getData();
                    buf.rewind();
                    // Stops at whichever runs out first, the image's pixels or whole 4-byte groups
                    // left in the buffer. Pixels past a short buffer keep their previous contents.
                    for (int i = 0; i < imgData.length && buf.remaining() >= 4; i++) {
                        int blue = buf.get() & 0xFF;
                        int green = buf.get() & 0xFF;
                        int red = buf.get() & 0xFF;
                        // The alpha byte is read only to advance past it. Bytes 0x10, 0x20, 0x30,
                        // 0x00 (B, G, R, A) become 0xFF302010, always opaque.
                        int alpha = buf.get() & 0xFF;
                        imgData[i] = (0xFF << 24) | (red << 16) | (green << 8) | blue;
                    }
                }
                // Repaints are only requested here; Swing paints later on its own thread, taking
                // the image reference under the lock.
                videoPanel.repaint();
                previewVideoPanel.repaint();

                FrameReceiver recv = frameReceiver;
                if (recv != null) {
                    // The receiver gets the shared image object itself, which the next display
                    // call overwrites in place.
                    recv.onFrame(frameImage);
                }
            }
        };

        VideoSurface videoSurface = factory.videoSurfaces().newVideoSurface(
                bufferFormatCallback, renderCallback, true);
        mediaPlayer.videoSurface().set(videoSurface);

        // Both notifications are posted to the Swing event thread, so the runnables may touch
        // components directly.
        mediaPlayer.events().addMediaPlayerEventListener(new MediaPlayerEventAdapter() {
            @Override
            public void finished(MediaPlayer mp) {
                if (onFinished != null)
                    SwingUtilities.invokeLater(onFinished);
            }
            @Override
            public void error(MediaPlayer mp) {
                if (onError != null)
                    SwingUtilities.invokeLater(onError);
            }
        });

        // Build scrollPanel
        scrollPanel = new JPanel(new MigLayout("fill, insets 0"));
        // ScrollText runs on its own thread; as a daemon it does not keep the JVM alive after the
        // application's other threads end.
        Thread scrollThread = new Thread(scrollText = new ScrollText("Initializing", -1), "VLCVideo-ScrollText");
        scrollThread.setDaemon(true);
        scrollThread.start();
        scrollPanel.add(scrollText, "grow");
        scrollPanel.setBackground(Color.BLACK);
        scrollPanel.setPreferredSize(new Dimension(200, 30));

        // Build timeLeftPanel
        timeLeftPanel = new JPanel(new MigLayout("insets 2"));
        timeLeftLabel.setFont(new Font("monotype", Font.BOLD, 36));
        timeLeftLabel.setForeground(Color.RED);
        syncLabel.setFont(new Font("monotype", Font.BOLD, 36));
        syncLabel.setForeground(Color.YELLOW);
        timeLeftPanel.add(timeLeftLabel, "wrap");
        timeLeftPanel.add(syncLabel, "");
        timeLeftPanel.setBackground(Color.BLACK);

        // Make the frame
        external = new JFrameBorderless(true, scrollText);
        external.setBackground(Color.BLACK);
        try {
            // A missing or unreadable icon is only logged, and the frame keeps the default icon.
            external.setIconImage(new ImageIcon(Main.class.getResource("images/abc.png")).getImage());
        } catch (Exception ex) {
            System.err.println("[WARN] Caught " + ex.getMessage());
        }

        // Build popup menu
        JPopupMenu popup = buildPopupMenu();
        videoPanel.setComponentPopupMenu(popup);
        scrollPanel.setComponentPopupMenu(popup);
        timeLeftPanel.setComponentPopupMenu(popup);
        timeLeftLabel.setInheritsPopupMenu(true);
        syncLabel.setInheritsPopupMenu(true);
        if (scrollText instanceof JComponent)
            ((JComponent) scrollText).setInheritsPopupMenu(true);

        // Build the content pane layout
        rebuildLayout();
        external.pack();
        external.setAlwaysOnTop(true);
        // The fixed 400x300 overrides the packed size and the frame is centred on screen.
        // loadPreferences then moves and resizes it if a saved file exists.
        external.setSize(400, 300);
        external.setLocationRelativeTo(null);

        // Load saved preferences
        loadPreferences();
        rebuildLayout();

        // Preview panel
        previewVideoPanel = new PreviewPanel();
        previewPanel = new JPanel(new MigLayout("insets 0, fill", "[grow,fill]", "[grow,fill]"));
        previewPanel.setBackground(Color.BLACK);
        previewPanel.add(previewVideoPanel, "grow");
        JPopupMenu previewPopup = new JPopupMenu();
        JMenuItem resetPosItem = new JMenuItem("Reset floating video position");
        resetPosItem.addActionListener(ev -> {
            // Asks for confirmation first because resetPosition also overwrites the saved
            // position.
            int result = JOptionPane.showConfirmDialog(Main.f,
                    "Reset the floating video window position over the main player?",
                    "Reset Video Position", JOptionPane.OK_CANCEL_OPTION);
            if (result == JOptionPane.OK_OPTION)
                resetPosition();
        });
        previewPopup.add(resetPosItem);
        previewPanel.setComponentPopupMenu(previewPopup);
        previewVideoPanel.setInheritsPopupMenu(true);
    }

    /**
     * Each toggle applies its change at once and saves preferences. Initial check states come from
     * the fields as they are when this runs, which is before loadPreferences.
     */
    private JPopupMenu buildPopupMenu() {
        JPopupMenu popup = new JPopupMenu();

        JCheckBoxMenuItem alwaysOnTopItem = new JCheckBoxMenuItem("Always on top", true);
        alwaysOnTopItem.addActionListener(e -> {
            external.setAlwaysOnTop(alwaysOnTopItem.isSelected());
            savePreferences();
        });

        JCheckBoxMenuItem countdownItem = new JCheckBoxMenuItem("Countdown", showCountdown);
        countdownItem.addActionListener(e -> {
            showCountdown = countdownItem.isSelected();
            rebuildLayout();
            savePreferences();
        });

        JCheckBoxMenuItem upNextItem = new JCheckBoxMenuItem("Up Next", showUpNext);
        upNextItem.addActionListener(e -> {
            showUpNext = upNextItem.isSelected();
            rebuildLayout();
            savePreferences();
        });

        popup.add(alwaysOnTopItem);
        popup.add(countdownItem);
        popup.add(upNextItem);
        return popup;
    }

    /**
     * Rebuild the content pane layout — called when toggling countdown/upnext visibility.
     */
    private void rebuildLayout() {
        // Rebuilds from scratch, so toggling repeatedly never adds duplicate children. flowy
        // stacks the parts vertically, and the video takes all the height the strips leave.
        Container cp = external.getContentPane();
        cp.removeAll();
        cp.setLayout(new MigLayout("fill, insets 0, gap 0, flowy", "[grow,fill]", ""));
        cp.add(videoPanel, "grow, push");
        if (showCountdown) {
            cp.add(timeLeftPanel, "growx, hmin 40");
        }
        if (showUpNext) {
            cp.add(scrollPanel, "growx, hmin 30");
        }
        cp.revalidate();
        cp.repaint();
    }

    public void play(String mediaPath) {
        // The level read from the main player's volume bar is only logged and stored here; the
        // timer below sets VLC's own level.
        if (Main.mpg != null && PlayerGUI.volumeBar != null) {
            volume = PlayerGUI.volumeBar.getValue();
        }
        System.err.println("[VLCVideo] play() volume=" + volume + " path=" + mediaPath);
        mediaPlayer.media().play(mediaPath);
        // Once playback has started, set VLC's volume to 100 (give up after ~3 seconds)
        javax.swing.Timer volTimer = new javax.swing.Timer(100, new java.awt.event.ActionListener() {
            int tries = 0;
            @Override public void actionPerformed(java.awt.event.ActionEvent e) {
                tries++;
                if (mediaPlayer != null && mediaPlayer.status().isPlaying()) {
                    mediaPlayer.audio().setVolume(100);
                    ((javax.swing.Timer) e.getSource()).stop();
                } else if (tries > 30) {
                    ((javax.swing.Timer) e.getSource()).stop();
                }
            }
        });
        volTimer.start();
    }

    /**
     * Errors from stopping are logged and swallowed, so release can always continue after calling
     * this.
     */
    public void stop() {
        if (mediaPlayer != null) {
            try { 
                mediaPlayer.controls().stop(); 
            } catch (Exception ex) {
                System.err.println("[WARN] Caught " + ex.getMessage());
            }
        }
    }

    public void pause() {
        if (mediaPlayer != null) mediaPlayer.controls().pause();
    }

    public void resume() {
        if (mediaPlayer != null) mediaPlayer.controls().play();
    }

    public void setVolume(int vol) {
        // Clamped to 0..200, so 250 becomes 200 and -5 becomes 0, both in the cache and in VLC.
        volume = Math.max(0, Math.min(200, vol));
        if (mediaPlayer != null) {
            try { mediaPlayer.audio().setVolume(volume); } catch (Exception ex) {
                System.err.println("[WARN] Caught " + ex.getMessage());
            }
        }
    }

    public int getVolume() {
        // Any failure, including a released player, returns the cached level instead.
        try { return mediaPlayer.audio().volume(); } catch (Exception e) { return volume; }
    }

    public boolean isPlaying() {
        try { return mediaPlayer.status().isPlaying(); } catch (Exception e) { return false; }
    }

    public boolean isPaused() {
        // Counts as paused when media is loaded and playable but not currently playing.
        try { return mediaPlayer.status().isPlayable() && !mediaPlayer.status().isPlaying(); } catch (Exception e) { return false; }
    }

    public long getTimeMs() {
        try { return mediaPlayer.status().time(); } catch (Exception e) { return 0; }
    }

    public long getDurationMs() {
        // Returns -1 when the length cannot be read.
        try { return mediaPlayer.status().length(); } catch (Exception e) { return -1; }
    }

    public void seekTo(float position) {
        // position is a fraction of the media length, for example 0.5 for the middle.
        if (mediaPlayer != null) mediaPlayer.controls().setPosition(position);
    }

    public void setScrollText(String text) {
        if (scrollText != null) scrollText.setText(text);
    }

    public void setTimeLeftText(String text) {
        timeLeftLabel.setText(text);
    }

    public ScrollText getScrollText() {
        return scrollText;
    }

    public void setOnFinished(Runnable r) { this.onFinished = r; }
    public void setOnError(Runnable r) { this.onError = r; }
    public void setAudioListener(AudioPCMListener l) { this.audioListener = l; }
    public void setFrameReceiver(FrameReceiver r) { this.frameReceiver = r; }

    /**
     * Reset the floating window position, centered over the main player.
     */
    public void resetPosition() {
        if (Main.f != null) {
            Rectangle r = Main.f.getBounds();
            int w = 400, h = 300;
            external.setBounds(
                r.x + (r.width - w) / 2,
                r.y + (r.height - h) / 2,
                w, h);
            external.setVisible(true);
            savePreferences();
        }
    }

    public void show() {
        external.setVisible(true);
    }

    public void hide() {
        external.setVisible(false);
    }

    /**
     * Save window position + size + visibility settings to properties file.
     */
    public void savePreferences() {
        Properties prop = new Properties();
        // Saves the frame's current bounds, so the file reflects wherever the user last moved it.
        prop.setProperty("X", Integer.toString(external.getX()));
        prop.setProperty("Y", Integer.toString(external.getY()));
        prop.setProperty("W", Integer.toString(external.getWidth()));
        prop.setProperty("H", Integer.toString(external.getHeight()));
        // Saved as the inverse of the frame's windowed flag.
        prop.setProperty("FULLSCREEN", String.valueOf(!external.windowedMode));
        prop.setProperty("SHOW_COUNTDOWN", String.valueOf(showCountdown));
        prop.setProperty("SHOW_UPNEXT", String.valueOf(showUpNext));
        prop.setProperty("ALWAYS_ON_TOP", String.valueOf(external.isAlwaysOnTop()));
        try {
            File dir = new File(PROPS_PATH).getParentFile();
            // Creates the folder tree on first save; write failures are printed and not rethrown.
            if (dir != null) dir.mkdirs();
            try (FileOutputStream out = new FileOutputStream(PROPS_PATH)) {
                prop.store(out, "VLC Video Window");
            }
        } catch (IOException ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Load saved preferences.
     */
    private void loadPreferences() {
        Properties prop = new Properties();
        try {
            File f = new File(PROPS_PATH);
            // A missing or unreadable file leaves every default and the centred placement from the
            // constructor untouched.
            if (!f.exists()) return;
            try (FileInputStream in = new FileInputStream(f)) {
                prop.load(in);
            }
        } catch (IOException ex) {
            return;
        }
        int x = 100, y = 100, w = 400, h = 300;
        String s;
        // Each bound keeps its default only when its key is absent. A present but unparsable value
        // becomes 0 through safeInt, so "W=abc" yields width 0.
        if ((s = prop.getProperty("X")) != null) x = safeInt(s);
        if ((s = prop.getProperty("Y")) != null) y = safeInt(s);
        if ((s = prop.getProperty("W")) != null) w = safeInt(s);
        if ((s = prop.getProperty("H")) != null) h = safeInt(s);
        // Any value other than "true", in any letter case, turns the option off.
        if ((s = prop.getProperty("SHOW_COUNTDOWN")) != null) showCountdown = s.equalsIgnoreCase("true");
        if ((s = prop.getProperty("SHOW_UPNEXT")) != null) showUpNext = s.equalsIgnoreCase("true");
        if ((s = prop.getProperty("ALWAYS_ON_TOP")) != null) external.setAlwaysOnTop(s.equalsIgnoreCase("true"));
        external.updateSizeAndPosition(x, y, w, h);
    }

    /**
     * Turns any parse failure into 0 instead of an exception, so one bad entry cannot abort
     * loading.
     */
    private int safeInt(String s) {
        try { return Integer.valueOf(s); }
        catch (Exception e) { return 0; }
    }

    /**
     * After this the player field is null. Methods with null checks do nothing, and the others
     * return their fallback values through their caught exceptions.
     */
    public void release() {
        stop();
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }
}
