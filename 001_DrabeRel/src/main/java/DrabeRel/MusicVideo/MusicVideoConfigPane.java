/*
 * Swing settings panel for music video backgrounds. It loads its values from a properties file
 * when built and copies them into static fields of MusicVideoManager. It writes them back to the
 * file on save or closeDown. The panel keeps a MusicVideoManager instance only for cache size,
 * cache clearing and status, so setManager must be called before those work. The dim level is
 * never copied to the manager; the render side reads it through getDimLevel.
 */
package DrabeRel.MusicVideo;

import DrabeRel.Config.ConfigTheme;
import DrabeRel.Utils.NativeFileChooser;

import java.awt.Color;
import java.awt.Font;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.Properties;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSlider;
import javax.swing.JSpinner;
import javax.swing.JTextField;
import javax.swing.SpinnerNumberModel;

import net.miginfocom.swing.MigLayout;

/**
 * Music Video background configuration panel.
 */
public class MusicVideoConfigPane extends JPanel {

    /**
     * Relative path, so it resolves against the process working directory; File.separator keeps it
     * valid on each platform.
     */
    private static final String PROPS_PATH =
        "data" + File.separator + "config" + File.separator + "gui"
        + File.separator + "MusicVideo.properties";

    private final JCheckBox cbEnabled       = new JCheckBox("Enable music video backgrounds");
    private final JTextField tfYtDlpPath    = new JTextField(25);
    private final JTextField tfCacheDir     = new JTextField(25);
    /**
     * Range 500 to 50000 in steps of 500, starting at 5000; the integer model makes getValue
     * return an Integer, which the casts below rely on.
     */
    private final JSpinner   spMaxCacheMB   = new JSpinner(new SpinnerNumberModel(5000, 500, 50000, 500));
    /**
     * Brightness percentage from 0 to 100; getDimLevel scales it to a 0.0 to 1.0 float.
     */
    private final JSlider    slDimLevel     = new JSlider(0, 100, 50);
    private final JComboBox<String> cbResolution = new JComboBox<>(new String[]{"480", "720", "1080"});
    private final JLabel     lblStatus      = new JLabel("Not initialized");
    private final JLabel     lblCacheSize   = new JLabel("Cache: 0 MB");

    /**
     * Null until setManager is called; the cache label and Clear Cache button do nothing while it
     * is null.
     */
    private MusicVideoManager manager;

    public MusicVideoConfigPane() {
        setBackground(ConfigTheme.BG);
        // Two columns: labels on the left, and a growing, filling column for the inputs.
        setLayout(new MigLayout("insets 12, gap 6 8", "[][grow,fill]", ""));

        /* ── Title ── */
        JLabel title = new JLabel("Music Video Backgrounds");
        title.setFont(new Font(Font.SANS_SERIF, Font.BOLD, 14));
        title.setForeground(ConfigTheme.FG_HEADER);
        add(title, "spanx 2, gapbottom 6, wrap");

        /* ── Status ── */
        lblStatus.setFont(new Font(Font.SANS_SERIF, Font.ITALIC, 11));
        add(lblStatus, "spanx 2, gapbottom 10, wrap");

        /* ── Enable toggle ── */
        styleCheckBox(cbEnabled);
        cbEnabled.addActionListener(e -> onEnableToggle());
        add(cbEnabled, "spanx 2, wrap");

        /* ── yt-dlp path ── */
        add(makeLabel("yt-dlp path:"), "gapleft 12");
        tfYtDlpPath.setToolTipText("Path to yt-dlp executable (or just 'yt-dlp' if on PATH)");
        add(tfYtDlpPath, "growx, wrap");

        /* ── Cache directory ── */
        add(makeLabel("Cache directory:"), "gapleft 12");
        JPanel cacheRow = new JPanel(new MigLayout("insets 0, gap 4", "[grow,fill][]", ""));
        cacheRow.setOpaque(false);
        cacheRow.add(tfCacheDir, "growx");
        JButton browseBtn = new JButton("...");
        browseBtn.addActionListener(e -> browseCache());
        cacheRow.add(browseBtn);
        add(cacheRow, "growx, wrap");

        /* ── Max cache size ── */
        add(makeLabel("Max cache (MB):"), "gapleft 12");
        add(spMaxCacheMB, "w 100!, wrap");

        /* ── Preferred resolution ── */
        add(makeLabel("Video quality:"), "gapleft 12");
        cbResolution.setSelectedItem("480");
        add(cbResolution, "w 100!, wrap");

        /* ── Video dim level: how dark the music video is (0=black, 100=full brightness) ── */
        add(makeLabel("Video brightness:"), "gapleft 12");
        JPanel dimRow = new JPanel(new MigLayout("insets 0, gap 8", "[grow,fill][]", ""));
        dimRow.setOpaque(false);
        slDimLevel.setOpaque(false);
        slDimLevel.setForeground(ConfigTheme.FG);
        JLabel dimLabel = makeLabel("50%");
        // setValue during loadPreferences fires this listener, so the percent label follows loaded
        // values too, not only drags.
        slDimLevel.addChangeListener(e -> dimLabel.setText(slDimLevel.getValue() + "%"));
        dimRow.add(slDimLevel, "growx");
        dimRow.add(dimLabel, "w 40!");
        add(dimRow, "growx, wrap");
        JLabel dimNote = makeLabel("Lower = darker video, easier to read lyrics. 50% recommended.");
        dimNote.setForeground(ConfigTheme.FG_DIM);
        dimNote.setFont(dimNote.getFont().deriveFont(Font.ITALIC, 11f));
        // skip 1 leaves the label column empty so the note sits under the slider.
        add(dimNote, "skip 1, gapleft 4, gapbottom 8, wrap");

        /* ── Bottom row ── */
        add(makeLabel(""), "");
        // The push gap sends the third component, the Test button, to the right edge.
        JPanel btnRow = new JPanel(new MigLayout("insets 0, gap 8", "[][]push[]", ""));
        btnRow.setOpaque(false);

        btnRow.add(lblCacheSize);
        JButton clearBtn = new JButton("Clear Cache");
        // The size is refreshed right after clearing so the label does not show the old total.
        clearBtn.addActionListener(e -> {
            if (manager != null) { manager.clearCache(); updateCacheLabel(); }
        });
        btnRow.add(clearBtn);

        JButton testBtn = new JButton("Test yt-dlp");
        testBtn.addActionListener(e -> testYtDlp());
        btnRow.add(testBtn);

        add(btnRow, "growx, wrap");

        // Runs last because it sets widgets and listeners that must already exist.
        loadPreferences();
    }

    /* ═══════════════════════════════════════════════════════════════
       Manager reference
       ═══════════════════════════════════════════════════════════════ */

    public void setManager(MusicVideoManager mgr) {
        // Both refreshes depend on the manager or yt-dlp check, so they wait until a manager is
        // supplied.
        this.manager = mgr;
        updateCacheLabel();
        updateStatus();
    }

    /* ═══════════════════════════════════════════════════════════════
       UI Helpers
       ═══════════════════════════════════════════════════════════════ */

    private void onEnableToggle() {
        // Copies every setting except dim level into the manager's static fields, then enables or
        // disables the inputs. Edits to the fields only reach the manager when this runs or when
        // preferences are saved. The browse and test buttons stay enabled either way.
        boolean on = cbEnabled.isSelected();
        MusicVideoManager.ENABLED = on;
        MusicVideoManager.YTDLP_PATH = tfYtDlpPath.getText().trim();
        MusicVideoManager.CACHE_DIR = tfCacheDir.getText().trim();
        MusicVideoManager.MAX_CACHE_MB = (Integer) spMaxCacheMB.getValue();
        MusicVideoManager.PREFERRED_RESOLUTION = (String) cbResolution.getSelectedItem();
        tfYtDlpPath.setEnabled(on);
        tfCacheDir.setEnabled(on);
        spMaxCacheMB.setEnabled(on);
        slDimLevel.setEnabled(on);
        cbResolution.setEnabled(on);
    }

    private void testYtDlp() {
        // isYtDlpAvailable takes no argument, so the typed path is stored in the shared field
        // first.
        MusicVideoManager.YTDLP_PATH = tfYtDlpPath.getText().trim();
        if (MusicVideoManager.isYtDlpAvailable()) {
            lblStatus.setText("yt-dlp: OK");
            lblStatus.setForeground(new Color(34, 136, 34));
        } else {
            lblStatus.setText("yt-dlp: NOT FOUND - install from https://github.com/yt-dlp/yt-dlp");
            lblStatus.setForeground(new Color(204, 68, 0));
        }
    }

    /**
     * Same check as testYtDlp, but with a softer message and colour, used when a manager is
     * attached.
     */
    private void updateStatus() {
        if (MusicVideoManager.isYtDlpAvailable()) {
            lblStatus.setText("yt-dlp: OK");
            lblStatus.setForeground(new Color(34, 136, 34));
        } else {
            lblStatus.setText("yt-dlp: not detected");
            lblStatus.setForeground(new Color(170, 102, 0));
        }
    }

    private void updateCacheLabel() {
        if (manager != null) {
            lblCacheSize.setText("Cache: " + manager.getCacheSizeMB() + " MB");
        }
    }

    private void browseCache() {
        // The current text is the starting folder; a null result (no choice) leaves the field
        // unchanged.
        File f = NativeFileChooser.openFolder(this, "Select Cache Directory", tfCacheDir.getText());
        if (f != null) tfCacheDir.setText(f.getAbsolutePath());
    }

    /* ═══════════════════════════════════════════════════════════════
       Persistence
       ═══════════════════════════════════════════════════════════════ */

    public void savePreferences() {
        // Updating the statics as well keeps the running manager in step with what is written to
        // disk.
        MusicVideoManager.ENABLED = cbEnabled.isSelected();
        MusicVideoManager.YTDLP_PATH = tfYtDlpPath.getText().trim();
        MusicVideoManager.CACHE_DIR = tfCacheDir.getText().trim();
        MusicVideoManager.MAX_CACHE_MB = (Integer) spMaxCacheMB.getValue();
        MusicVideoManager.PREFERRED_RESOLUTION = (String) cbResolution.getSelectedItem();
        Properties props = new Properties();
        props.setProperty("ENABLED",          Boolean.toString(cbEnabled.isSelected()));
        props.setProperty("YTDLP_PATH",       tfYtDlpPath.getText().trim());
        props.setProperty("CACHE_DIR",        tfCacheDir.getText().trim());
        props.setProperty("MAX_CACHE_MB",     String.valueOf(spMaxCacheMB.getValue()));
        props.setProperty("RESOLUTION",       (String) cbResolution.getSelectedItem());
        // Dim level exists only in the file and the slider, not in any manager field.
        props.setProperty("DIM_LEVEL",        String.valueOf(slDimLevel.getValue()));
        try {
            File f = new File(PROPS_PATH);
            // Creates data/config/gui if absent; the parent is never null because the path always
            // contains directories.
            f.getParentFile().mkdirs();
            try (java.io.FileOutputStream fos = new java.io.FileOutputStream(f)) {
                props.store(fos, "QUP Music Video Background Settings");
            }
        } catch (Exception e) {
            System.err.println("[MusicVideo] Failed to save preferences: " + e.getMessage());
        }
    }

    private void loadPreferences() {
        try {
            File f = new File(PROPS_PATH);
            // First run: apply defaults, push them to the manager through onEnableToggle and
            // return without creating the file.
            if (!f.exists()) {
                cbEnabled.setSelected(false);
                tfYtDlpPath.setText("yt-dlp");
                tfCacheDir.setText("data/music-videos");
                spMaxCacheMB.setValue(5000);
                cbResolution.setSelectedItem("480");
                slDimLevel.setValue(50);
                onEnableToggle();
                return;
            }
            Properties props = new Properties();
            try (java.io.FileInputStream fis = new java.io.FileInputStream(f)) {
                props.load(fis);
            }
            // Each key falls back to the same default as the first-run branch when it is missing.
            cbEnabled.setSelected(Boolean.parseBoolean(props.getProperty("ENABLED", "false")));
            tfYtDlpPath.setText(props.getProperty("YTDLP_PATH", "yt-dlp"));
            tfCacheDir.setText(props.getProperty("CACHE_DIR", "data/music-videos"));
            // A non-numeric value throws NumberFormatException into the catch below. Widgets set
            // before it keep their loaded values, and later ones keep their constructor state, for
            // example an empty text field.
            spMaxCacheMB.setValue(Integer.parseInt(props.getProperty("MAX_CACHE_MB", "5000")));
            // The combo box is not editable, so an unknown value leaves the selection at the
            // constructor's "480".
            cbResolution.setSelectedItem(props.getProperty("RESOLUTION", "480"));
            slDimLevel.setValue(Integer.parseInt(props.getProperty("DIM_LEVEL", "50")));

            MusicVideoManager.ENABLED = cbEnabled.isSelected();
            MusicVideoManager.YTDLP_PATH = tfYtDlpPath.getText().trim();
            MusicVideoManager.CACHE_DIR = tfCacheDir.getText().trim();
            MusicVideoManager.MAX_CACHE_MB = (Integer) spMaxCacheMB.getValue();
            MusicVideoManager.PREFERRED_RESOLUTION = (String) cbResolution.getSelectedItem();
        } catch (Exception e) {
            System.err.println("[MusicVideo] Failed to load preferences: " + e.getMessage());
        }
        // Runs after both a successful load and a caught failure, so the statics and the enabled
        // state always reflect the widgets.
        onEnableToggle();
    }

    /**
     * Read the current dim level (0.0–1.0) for use in the render loop.
     * @return 0.0 = completely black, 1.0 = full video brightness
     */
    public float getDimLevel() {
        // Integer percent to fraction, for example 35 becomes 0.35.
        return slDimLevel.getValue() / 100.0f;
    }

    private JLabel makeLabel(String text) {
        JLabel lbl = new JLabel(text);
        lbl.setForeground(ConfigTheme.FG);
        lbl.setFont(new Font(Font.SANS_SERIF, Font.PLAIN, 12));
        return lbl;
    }

    private void styleCheckBox(JCheckBox cb) {
        cb.setBackground(ConfigTheme.BG);
        cb.setForeground(ConfigTheme.FG);
        // Keeps the default font family and only switches it to bold at 12 points.
        cb.setFont(cb.getFont().deriveFont(Font.BOLD, 12f));
    }

    public void closeDown() {
        // Shutting down only saves preferences; it neither clears nor releases the manager.
        savePreferences();
    }
}
