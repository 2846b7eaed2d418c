package DrabeRel.Media;

import DrabeRel.Main;
import DrabeRel.Utils.JFrameBorderless;
import DrabeRel.Utils.ScrollText;

import java.awt.Color;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.image.BufferedImage;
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

import net.miginfocom.swing.MigLayout;

// ═══════════════════════════════════════════════════════════
//  VideoWindow
// ═══════════════════════════════════════════════════════════

public class VideoWindow {

    // ── Frame rendering ───────────────────────────────────────────────────────

    private volatile BufferedImage frameImage;
    private volatile boolean frameChanged = false; // Set when new frame arrives
    private int framesDelivered = 0;  // How many displayFrame() calls

    private javax.swing.Timer displayTimer;
    private static final int DISPLAY_INTERVAL_MS = 16;  // 16ms = ~60fps display (separate from decode rate)
    private int timerTicks = 0;    // How many times timer fired
    private int timerRepaints = 0; // How many times timer called repaint

    // Simple panel that draws the current frame
    public final VideoPanel videoPanel;

    public JFrameBorderless external;

    private ScrollText scrollText;
    private JPanel scrollPanel;

    // Time-left label panel
    private JLabel timeLeftLabel = new JLabel(" -0:00 ");
    private JLabel syncLabel = new JLabel();
    private JPanel timeLeftPanel;

    /** Small preview panel mirroring the current video frame. */
    public JPanel previewPanel;
    private PreviewPanel previewVideoPanel;
    private int previewCounter = 0;

    // Display toggles (persisted, changed via right-click popup menu)
    private boolean showCountdown = true;
    private boolean showUpNext = true;

    // File I/O
    private static final String PROPS_PATH = "data"+File.separator+"config"+File.separator+"gui"+File.separator+"VideoWindow.properties";

    // ── Inner class: video drawing panel ─────────────────────────────────────

    public class VideoPanel extends JPanel {

        private int paintCount = 0;
        private long firstPaintNs = 0;

        VideoPanel() {
            setBackground(Color.BLACK);
            setOpaque(true);
        }

        @Override
        protected void paintComponent(Graphics g) {
            if (firstPaintNs == 0 && frameImage != null) firstPaintNs = System.nanoTime();
            paintCount++;
            BufferedImage img = frameImage; // Read once - updated by decode thread
            int pw = getWidth(), ph = getHeight();

            if (img == null || pw <= 0 || ph <= 0) {
                g.setColor(Color.BLACK);
                g.fillRect(0, 0, pw, ph);
                return;
            }

            // Scale to fit while preserving aspect ratio
            int iw = img.getWidth(), ih = img.getHeight();
            if (iw <= 0 || ih <= 0) return;
            double scale = Math.min((double) pw / iw, (double) ph / ih);
            int dw = (int)(iw * scale), dh = (int)(ih * scale);
            int dx = (pw - dw) / 2, dy = (ph - dh) / 2;

            // Black-fill letterbox/pillarbox areas
            g.setColor(Color.BLACK);
            if (dy > 0)  { g.fillRect(0, 0, pw, dy);          g.fillRect(0, dy + dh, pw, ph - dy - dh); }
            if (dx > 0)  { g.fillRect(0, 0, dx, ph);          g.fillRect(dx + dw, 0, pw - dx - dw, ph);  }

            g.drawImage(img, dx, dy, dw, dh, null);
        }
    }

    /** Lightweight preview panel that scales the current frame to fit. */
    private class PreviewPanel extends JPanel {
        PreviewPanel() {
            setBackground(Color.BLACK);
            setOpaque(true);
        }

        @Override
        protected void paintComponent(Graphics g) {
            super.paintComponent(g);
            BufferedImage img = frameImage;
            if (img == null) return;
            int pw = getWidth(), ph = getHeight();
            int iw = img.getWidth(), ih = img.getHeight();
            if (pw <= 0 || ph <= 0 || iw <= 0 || ih <= 0) return;
            double scale = Math.min((double) pw / iw, (double) ph / ih);
            int dw = (int)(iw * scale), dh = (int)(ih * scale);
            g.drawImage(img, (pw - dw) / 2, (ph - dh) / 2, dw, dh, null);
        }
    }

    // ── Constructor ───────────────────────────────────────────────────────────

    public VideoWindow() {
        videoPanel = new VideoPanel();
        videoPanel.setPreferredSize(new Dimension(400, 300));

        // Display timer - repaints at regular 16ms intervals (~60fps) regardless of decode rate
        displayTimer = new javax.swing.Timer(DISPLAY_INTERVAL_MS, e -> {
            timerTicks++;
            // Repaint whenever a frame is present and the panel is showing, even if unchanged.
            if (frameImage != null && videoPanel.isShowing()) {
                timerRepaints++;
                videoPanel.repaint();
            }
            if (frameImage != null && previewVideoPanel != null && previewVideoPanel.isShowing()) {
                if (++previewCounter % 4 == 0) previewVideoPanel.repaint(); // Update preview at lower rate
            }
        });
        displayTimer.setCoalesce(false); // Don't skip ticks if behind

        scrollPanel = new JPanel(new MigLayout("fill, insets 0"));
        Thread scrollThread = new Thread(scrollText = new ScrollText("Initializing", -1), "VideoWindow-ScrollText");
        scrollThread.setDaemon(true);  // Mark as daemon so it doesn't block JVM shutdown
        scrollThread.start();
        scrollPanel.add(scrollText, "grow");
        scrollPanel.setBackground(Color.BLACK);
        scrollPanel.setPreferredSize(new Dimension(200, 30));

        // Time-left panel
        // Create a panel with the time left label and the sync label below it
        timeLeftPanel = new JPanel(new MigLayout("insets 2"));
        timeLeftLabel.setFont(new Font("monotype", Font.BOLD, 36));
        timeLeftLabel.setForeground(Color.RED);
        syncLabel.setFont(new Font("monotype", Font.BOLD, 36));
        syncLabel.setForeground(Color.YELLOW);
        timeLeftPanel.add(timeLeftLabel, "wrap");
        timeLeftPanel.add(syncLabel, "");
        timeLeftPanel.setBackground(Color.BLACK);

        external = new JFrameBorderless(true, scrollText);
        external.setBackground(Color.BLACK);
        try { external.setIconImage(new ImageIcon(Main.class.getResource("images/abc.png")).getImage()); }
        catch (Exception ignored) { System.err.println("[WARN] Caught " + ignored.getMessage()); }

        // Standard shared popup menu for right-click options
        JPopupMenu popup = buildPopupMenu();
        // Put it on the video panel so clicking anywhere over the video shows the popup
        videoPanel.setComponentPopupMenu(popup);
        // Also put it on the scrollPanel and timeLeftPanel for good measure
        scrollPanel.setComponentPopupMenu(popup);
        timeLeftPanel.setComponentPopupMenu(popup);
        
        // Ensure inner components forward popups to parent
        timeLeftLabel.setInheritsPopupMenu(true);
        syncLabel.setInheritsPopupMenu(true);
        if (scrollText instanceof JComponent)
            ((JComponent) scrollText).setInheritsPopupMenu(true);

        rebuildLayout();
        external.pack();
        external.setAlwaysOnTop(true);

        // Default size and centered position
        external.setSize(400, 300);
        external.setLocationRelativeTo(null);

        // Load saved preferences over the defaults
        loadPreferences();
        // Build layout honouring showCountdown / showUpNext flags
        rebuildLayout();
        
        // Build small preview panel
        previewVideoPanel = new PreviewPanel();
        previewPanel = new JPanel(new MigLayout("insets 0, fill", "[grow,fill]", "[grow,fill]"));
        previewPanel.setBackground(Color.BLACK);
        previewPanel.add(previewVideoPanel, "grow");
        
        // Add reset position option to the preview panel's right-click menu
        JPopupMenu previewPopup = new JPopupMenu();
        JMenuItem resetPosItem = new JMenuItem("Reset floating video position");
        resetPosItem.addActionListener(ev -> {
            int result = JOptionPane.showConfirmDialog(Main.f,
                "Reset the floating video window position over the main player?",
                "Reset Video Position", JOptionPane.OK_CANCEL_OPTION);
            if (result == JOptionPane.OK_OPTION) {
                resetPosition();
            }
        });
        previewPopup.add(resetPosItem);
        previewPanel.setComponentPopupMenu(previewPopup);
        previewVideoPanel.setInheritsPopupMenu(true);
    }

    // ── Popup menu ────────────────────────────────────────────────────────────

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

    // ── Layout ────────────────────────────────────────────────────────────────

    /** Rebuilds the external window content panel honouring showCountdown / showUpNext. */
    private void rebuildLayout() {
        Container cp = external.getContentPane();
        cp.removeAll();
        cp.setLayout(new MigLayout("fill, insets 0, gap 0, flowy", "[grow,fill]", ""));
        cp.add(videoPanel, "grow, push");
        if (showCountdown) cp.add(timeLeftPanel, "growx, hmin 40");
        if (showUpNext)    cp.add(scrollPanel, "growx, hmin 30");
        cp.revalidate();
        cp.repaint();
    }

    // ── Public API ───────────────────────────────────────────────────────────

    /**
     * Called on each decoded frame.
     * Frame is captured and marked for display; timer loop will paint it at 60fps.
     */
    public void displayFrame(BufferedImage image) {
        this.frameImage = image;
        this.frameChanged = true;
        this.framesDelivered++;
    }

    public void setScrollText(String text) {
        if (scrollText != null) scrollText.setText(text);
    }

    public void setTimeLeftText(String text) {
        timeLeftLabel.setText(text);
    }

    public ScrollText getScrollText() { return scrollText; }

    // ── Visibility ────────────────────────────────────────────────────────────

    public void show() {
        external.setVisible(true);
        displayTimer.start();  // Start display loop (60fps repaint)
    }

    public void hide() {
        displayTimer.stop();   // Stop repaint loop
        if (videoPanel.paintCount > 0 && videoPanel.firstPaintNs > 0) {
            long elapsedMs = (System.nanoTime() - videoPanel.firstPaintNs) / 1_000_000L;
            double fps = elapsedMs > 0 ? (videoPanel.paintCount * 1000.0 / elapsedMs) : 0;
            System.err.println("[VideoWindow] Timer ticks: " + timerTicks + 
                             " repaints requested: " + timerRepaints +
                             " actual paints: " + videoPanel.paintCount + 
                             " frames delivered: " + framesDelivered + " in " + elapsedMs + "ms = " +
                             String.format("%.1f", fps) + " paint fps");
            videoPanel.paintCount = 0;
            videoPanel.firstPaintNs = 0;
            timerTicks = 0;
            timerRepaints = 0;
            framesDelivered = 0;
        }
        external.setVisible(false);
    }

    /** Resets position to default centered over the main window. */
    public void resetPosition() {
        if (Main.f != null) {
            java.awt.Rectangle r = Main.f.getBounds();
            int w = 400, h = 300;
            external.setBounds(
                r.x + (r.width  - w) / 2,
                r.y + (r.height - h) / 2,
                w, h);
            external.setVisible(true);
            savePreferences();
        }
    }

    // ── Preferences I/O ───────────────────────────────────────────────────────

    public void savePreferences() {
        Properties prop = new Properties();
        prop.setProperty("X",      Integer.toString(external.getX()));
        prop.setProperty("Y",      Integer.toString(external.getY()));
        prop.setProperty("W",      Integer.toString(external.getWidth()));
        prop.setProperty("H",      Integer.toString(external.getHeight()));
        prop.setProperty("FULLSCREEN", String.valueOf(!external.windowedMode)); // true = fullscreen mode
        prop.setProperty("SHOW_COUNTDOWN", String.valueOf(showCountdown));
        prop.setProperty("SHOW_UPNEXT",    String.valueOf(showUpNext));
        prop.setProperty("ALWAYS_ON_TOP",  String.valueOf(external.isAlwaysOnTop()));
        try {
            File dir = new File(PROPS_PATH).getParentFile();
            if (dir != null) dir.mkdirs();
            try (FileOutputStream out = new FileOutputStream(PROPS_PATH)) {
                prop.store(out, "Video Window");
            }
        } catch (IOException ex) { ex.printStackTrace(); }
    }

    private void loadPreferences() {
        Properties prop = new Properties();
        try {
            File f = new File(PROPS_PATH);
            if (!f.exists()) return; // No prefs file yet - keep defaults
            try (FileInputStream in = new FileInputStream(f)) {
                prop.load(in);
            }
        } catch (IOException ex) { return; }

        int x = 100, y = 100, w = 400, h = 300;
        String s;
        if ((s = prop.getProperty("X"))    != null) x = safeInt(s);
        if ((s = prop.getProperty("Y"))    != null) y = safeInt(s);
        if ((s = prop.getProperty("W"))    != null) w = safeInt(s);
        if ((s = prop.getProperty("H"))    != null) h = safeInt(s);
        if ((s = prop.getProperty("SHOW_COUNTDOWN")) != null) showCountdown = s.equalsIgnoreCase("true");
        if ((s = prop.getProperty("SHOW_UPNEXT"))    != null) showUpNext    = s.equalsIgnoreCase("true");
        if ((s = prop.getProperty("ALWAYS_ON_TOP"))  != null) external.setAlwaysOnTop(s.equalsIgnoreCase("true"));

        external.updateSizeAndPosition(x, y, w, h);
    }

    private int safeInt(String s) {
        try { return Integer.parseInt(s); } catch (Exception e) { return 0; }
    }
}
