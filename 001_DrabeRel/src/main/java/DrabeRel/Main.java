/*
 * Starts and wires the whole karaoke application, then keeps a few status readouts fresh while it
 * runs. A static initializer works out the install root and points relative paths at it. main()
 * sends stdout to a dated log file, installs the look-and-feel and skin, and pre-reads saved
 * volumes before the single Main instance is built. The constructor creates the panes, engines,
 * local servers, filler system and the three dockable windows, then restores window geometry and
 * starts repeating timers. Many static fields act as a shared registry that other classes reach
 * directly, and closeDown saves everything before exiting.
 */
package DrabeRel;

import DrabeRel.About.AboutPane;
import DrabeRel.Accounting.Accounting;
import DrabeRel.Audio.HeadphoneCueBus;
import DrabeRel.Cloud.CloudConfigPane;
import DrabeRel.Cloud.CloudMigrationBootstrap;
import DrabeRel.Cloud.CloudState;
import DrabeRel.Cloud.CloudSync;
import DrabeRel.Config.ConfigPane;
import DrabeRel.Config.KaraokeConfigPane;
import DrabeRel.Config.OutputConfigPane;
import DrabeRel.Config.SendMessageDialog;
import DrabeRel.Database.DatabaseManager;
import DrabeRel.Database.EQPresetDatabase;
import DrabeRel.Database.SingerDatabase;
import DrabeRel.Database.SingerDatabaseFrame;
import DrabeRel.Database.SingerDatabasePane;
import DrabeRel.Docking.DockablePane;
import DrabeRel.Docking.WindowLayoutConfig;
import DrabeRel.Docking.WindowRegistry;
import DrabeRel.Docking.WindowSnapController;
import DrabeRel.Enqueue.EnqueueEngine;
import DrabeRel.Filelist.FilelistPane;
import DrabeRel.Filelist.LibraryLengthBackfiller;
import DrabeRel.Filelist.TricerasoftHandler;
import DrabeRel.Filler.FillerDatabase;
import DrabeRel.Filler.FillerEntry;
import DrabeRel.Filler.FillerPlayer;
import DrabeRel.Filler.FillerPlaylistEngine;
import DrabeRel.Kiosk.KioskUrlResolver;
import DrabeRel.Kiosk.SingerManagementPane;
import DrabeRel.License.LicenseManager;
import DrabeRel.MediaLibrary.MediaLibraryNode;
import DrabeRel.MediaLibrary.MediaLibraryWindow;
import DrabeRel.Player.PlayerWindow;
import DrabeRel.Playlist.PlaylistEngine;
import DrabeRel.Playlist.PlaylistPane;
import DrabeRel.Playlist.PlaylistWindow;
import DrabeRel.Plugin.PluginLoader;
import DrabeRel.Rotation.RotationEngine;
import DrabeRel.Rotation.RotationPane;
import DrabeRel.Simulation.SessionLogger;
import DrabeRel.Simulation.SessionPlaybackEngine;
import DrabeRel.Simulation.SimulationEngine;
import DrabeRel.Skin.LayoutConfig;
import DrabeRel.Skin.SkinConfigPane;
import DrabeRel.Skin.SkinLoader;
import DrabeRel.Skin.SkinManager;
import DrabeRel.Skin.SkinTheme;
import DrabeRel.Utils.HTTP_Client;
import DrabeRel.Utils.ImageButton;
import DrabeRel.Utils.LogNoticeToWebserver;
import DrabeRel.Utils.LogTriceraErrorToWebServer;
import DrabeRel.Utils.QUPDarkLaf;
import DrabeRel.Utils.ScrollText;
import DrabeRel.Utils.SendMailUsingAuthentication;
import DrabeRel.Utils.SkinButton;
import DrabeRel.Utils.SkinnedOptionPane;
import DrabeRel.Utils.SkinnedTitleBar;
import DrabeRel.Utils.SliderClickToPosition;
import DrabeRel.VLC.VLCBackend;
import DrabeRel.VLC.VLCVideoWindow;

import ElnoRa.HTTP.HTTPServer;
import ElnoRa.HTTP.Yaler;
import ElnoRa.HTTPS.HTTPSServer;

import FensaLix.CrossfadePanel;
import FensaLix.EQPanel;
import FensaLix.MiniSpectrumPanel;
import FensaLix.OSC.OSCReceiver;
import FensaLix.OSC.OSCSender;
import FensaLix.PlayerGUI;
import FensaLix.ScrollingVFDLabel;
import FensaLix.SmartCrossfade;
import FensaLix.SpectrumPanel;
import FensaLix.VFDTimerPanel;
import FensaLix.VUMeterPanel;
import FensaLix.WaveformPanel;

import com.cyvatix.plugin.FillerPlugin;
import com.cyvatix.plugin.QUPPlugin;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.awt.geom.Area;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintStream;
import java.io.Reader;
import java.lang.reflect.Method;
import java.net.URL;
import java.text.Format;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.List;
import java.util.Properties;
import java.util.function.BiConsumer;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.logging.FileHandler;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;
import java.util.prefs.Preferences;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JSlider;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextPane;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;
import javax.swing.Timer;
import javax.swing.UIManager;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.text.BadLocationException;
import javax.swing.text.Document;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;

import net.miginfocom.swing.MigLayout;

/**
 * Single application object: main() builds one instance, and the constructor stores it in the
 * static instance field. Most collaborators are kept in static fields so static helpers, such as
 * the app menu, the now-singing updater and the log appenders, can reach them without a reference.
 * Those helpers therefore need the constructor to have finished before they are used.
 */
public class Main {

    // ── Cross-platform paths ──────────────────────────────────────────────
    public static final String APP_HOME = resolveAppHome();
    /**
     * Set from the resource extractor's result in main, and also set to true by loadResources
     * whenever a non-CSS target file is missing; in this class it is only used for the first-run
     * message.
     */
    private static boolean firstrun = false;

    static {
        // Relative paths are resolved against the install root
        System.setProperty("user.dir", APP_HOME);
    }

    /** Resolve APP_HOME relative to the JAR location (cross-platform). */
    private static String resolveAppHome() {
        // Starts from the current user.dir, so any failure or layout below that matches no known
        // install shape falls back to the launch directory.
        String home = System.getProperty("user.dir");
        try {
            // The code source location is the JAR file when packaged, or a class-output directory
            // otherwise. toURI turns escaped characters such as %20 back into a usable path.
            File jarFile = new File(
                Main.class.getProtectionDomain().getCodeSource()
                    .getLocation().toURI());
            File appDir = jarFile.getParentFile();  // .../app/ or .../Contents/MacOS/
            String os = System.getProperty("os.name", "").toLowerCase();
            // On macOS the jar sits inside the bundle, so the loop climbs to the folder whose name
            // ends in ".app". Example: for /Apps/Foo.app/Contents/app/main.jar it stops at
            // /Apps/Foo.app, and home becomes /Apps.
            if (os.contains("mac") && appDir != null) {
                // Walk up to find the .app bundle root (parent of Contents/)
                File dir = appDir;
                // Stops at the filesystem root (null) when no ".app" ancestor exists. In that case
                // the check below leaves home unchanged.
                while (dir != null && !dir.getName().endsWith(".app")) {
                    dir = dir.getParentFile();
                }
                if (dir != null && dir.getParentFile() != null) {
                    home = dir.getParentFile().getAbsolutePath();
                }
            } else if (appDir != null && appDir.getName().equals("app")) {
                // Windows/Linux jpackage: app/ is directly under install root
                home = appDir.getParent();
            }
        } catch (Exception ignored) {
            // URI conversion or a missing code source ends up here; home keeps the user.dir value
            // read above.
            System.err.println("[WARN] Caught " + ignored.getMessage());
        }
        return home;
    }

    /** Resolve a path relative to APP_HOME. */
    public static File appFile(String relativePath) {
        // Joins the path to APP_HOME explicitly rather than relying on the process working
        // directory. For example, appFile("data/db") is APP_HOME/data/db.
        return new File(APP_HOME, relativePath);
    }

    /**
     * Holds the last CLOSING_TIME seen by updateDisplay. It starts at 0, so the first tick with a
     * non-zero closing time reopens the session and clears any recorded session end.
     */
    private int lastCloseTime = 0;

    /**
     * Epoch milliseconds recorded in main; getUptime returns 0 while it is still unset.
     */
    private static long bootTime = 0;
    /**
     * The main frame is static so static helpers, such as populateAppMenu and its dialogs, can use
     * it as the parent window.
     */
    public static JFrame f;
    // Singleton reference — set once in the constructor.
    public static Main instance;
    /**
     * Content area returned by SkinnedTitleBar.install; mp is added into it once the constructor
     * finishes building.
     */
    private JPanel mainContentPanel;
    /**
     * Single-cell wrapper around p, filled edge to edge.
     */
    JPanel mp;
    /**
     * Shared with the servers and the engines, which all receive this same instance.
     */
    public static PlaylistPane pp;
    public static PlaylistEngine pe;
    RotationPane rp;
    RotationEngine re;
    /**
     * The one file table that both HTTP servers, the engines and the media database are given.
     */
    public static FilelistPane fp;
    public static EnqueueEngine ee;
    TricerasoftHandler th;
    /**
     * Settings window. Its sub-panes (kcp, ncp, dcp, tcp and others) hold the loaded configuration
     * values the constructor reads throughout.
     */
    public static ConfigPane cp;
    DatabaseManager dbm;
    /**
     * Background length scanner; started near the end of the constructor and stopped in closeDown.
     */
    private LibraryLengthBackfiller lengthBackfiller;

    /** Filler queue — the persistent/random filler playlist. */
    public static FillerPlaylistEngine fillerPlaylist;
    /** Inter-song filler player (plays between karaoke songs). */
    public static FillerPlayer fillerPlayer;
    /** Video window for VLC playback — created hidden at startup when LibVLC is the video system. */
    public static VLCVideoWindow vlcVideoWindow;
    /** Headphone cue bus. */
    public static HeadphoneCueBus headphoneCueBus;
    /** Cloud sync — pushes stats/playlist/singers to the cloud service. */
    public static CloudSync cloudSync;
    /** Simulation engine for testing. */
    public static SimulationEngine simulationEngine;
    /** Session logger -- writes live operator actions to a log file. */
    public static SessionLogger sessionLogger;
    /** Session playback engine -- replays a saved log file. */
    public static SessionPlaybackEngine playbackEngine;
    SingerDatabaseFrame sp;
    SingerDatabasePane sdp;
    /**
     * Created at class load. restartSession resets it. A session end time of "0" means the session
     * is still open.
     */
    public static Accounting accounting = new Accounting();
    JPanel menuButtons;
    /**
     * Top-band status text, rewritten every five seconds by updateDisplay with queue counts and
     * wait time.
     */
    public JLabel statusLabel;
    public JLabel timeLeftLabel;
    /**
     * Static so the static updateNowSingingLabel can set it; it is only created in the
     * constructor.
     */
    private static JLabel nowSingingLabel;
    /**
     * Capsule labels are built by makeStatusCapsule and updated through updateStatusCapsule, which
     * ignores a null label.
     */
    private static JLabel statusVFDLabel; // VFD-style status readout
    private static JLabel queueVFDLabel; // VFD-style queue size readout
    private static JLabel waitVFDLabel; // VFD-style wait time readout
    /**
     * Text panes that the static appenders write into; they are created in the constructor, so
     * appending needs the constructor to have run.
     */
    private static JTextPane triceraLog;
    private static JTextPane errorLog;
    /**
     * Default stats host; main replaces it with the text of any "/ms:" argument before Main is
     * constructed.
     */
    private static String httpClientAddress = "stats-server.example";

    /**
     * One-column panel whose rows rebuildMainLayout clears and refills each time a window is
     * docked or undocked.
     */
    JPanel p;
    // ── Player control row (karaoke block, pitch/crossfade block, filler block).
    public static JPanel playerControlPanel;
    // ── Control-bar row panels handed to PlayerWindow (rowNowPlaying / rowLists stay null).
    private JPanel rowNowPlaying;
    private JPanel rowLists;
    private JPanel rowWave;         // wave row: EQ panels + CDG preview
    private JPanel rowTransport;    // transport row: playerControlPanel
    // ── PlayerWindow owns the top band (menuButtons) + the transport and wave rows.
    public static PlayerWindow playerWindow;
    // ── Float-window implementations of Playlist + Library.
    public static PlaylistWindow playlistWindow;
    public static MediaLibraryWindow mediaLibrary;
    // ── EQ panels — fields so SkinManager.registerRepaintTarget() can reach them.
    public static EQPanel eqPanel;
    public static CrossfadePanel crossfadePanel;  // visual crossfade display
    public static EQPanel fillerEqPanel;
    public static VUMeterPanel vuMeter;
    /**
     * Copied from dbm.eqdb once the database manager exists.
     */
    public static EQPresetDatabase eqdb;
    /** Filler control wrapper panel. */
    public static JPanel fillerControlPanel;

    /**
     * Lets code holding the Main instance reach the database manager created in the constructor.
     */
    public DatabaseManager getDbm() {
        return dbm;
    }

    /**
     * Gives access to the rotation engine created in the constructor.
     */
    public RotationEngine getRotationEngine() {
        return re;
    }

    JPanel fillerVolumePanel = new JPanel(new MigLayout());
    JPanel fillerMetaPanel;

    /**
     * Created in main before the constructor so it starts at the saved filler volume. Its range is
     * 0 to 100, and flVolSlider mirrors it in both directions.
     */
    public static JSlider fillerVolumeBar;
    /**
     * Range -100 to 100, centred at 0. The constructor restores it from the layout key
     * "karaoke.balance" and saves every change back to that key.
     */
    public static JSlider karaokeBalanceBar;
    public static JSlider fillerBalanceBar;
    /**
     * The initial text matches the default filler volume of 40; VolumeBarListener rewrites it on
     * each change.
     */
    public static JLabel fillerVolumeLabel = new JLabel("<html><FONT COLOR=#4169E1>Volume: 40</FONT></html>");

    // Crossfade cut-threshold slider (CUT label drawn behind the slider, clipped around the knob).
    public static JSlider cutSlider;
    /**
     * VFD widgets are built at class load, so the static updaters can touch them even before their
     * blocks are laid out.
     */
    public static ScrollingVFDLabel fillerVFD = new ScrollingVFDLabel();
    public static VFDTimerPanel fillerTimerVFD = new VFDTimerPanel();
    public static ScrollingVFDLabel kjNowSingingVFD = new ScrollingVFDLabel();
    public static JLabel kjKhzLabel;
    public static JLabel flKhzLabel;
    public static MiniSpectrumPanel kjSpectrum;
    public static MiniSpectrumPanel flSpectrum;
    public static WaveformPanel kjMiniWave;
    public static WaveformPanel flMiniWave;
    public static SpectrumPanel kjSpectrumReal;
    public static SpectrumPanel flSpectrumReal;
    JPanel statsPanel;
    /**
     * Hidden log buttons. The appenders turn them red on error entries, after checking that they
     * exist.
     */
    static JButton triceraButton;
    static JButton errorButton;
    static JButton systemLogsButton;
    private static JDialog systemLogsFrame;
    /**
     * Created lazily by whichever comes first: the about button, the app menu's About item, or the
     * unlicensed nag.
     */
    private static AboutPane aboutPane;
    private static JLabel addSongsHintLabel; // "Add Songs" hint for an empty library

    /** Show the "Add Songs" hint. */
    public static void showAddSongsLibraryHint(String msg) {
        // Does nothing until the constructor has created the label.
        if (addSongsHintLabel == null) return;
        // A null or blank message falls back to the built-in two-line hint.
        String display = (msg == null || msg.trim().isEmpty())
                ? "Add songs to library\nDrag karaoke files here or click blank space"
                : msg;
        // Normalize line breaks and render as HTML so newlines become <br>
        // (HTML collapses literal \n in plain text, so we must use HTML mode).
        display = display.replace("\r\n", "\n").replace("\r", "\n");
        // CRLF and lone CR are turned into LF first, so "a\r\nb" splits into ["a","b"] and renders
        // as "a<br>b".
        String[] lines = display.split("\n");
        StringBuilder sb = new StringBuilder("<html><div style='text-align:right;'>");
        for (int i = 0; i < lines.length; i++) {
            if (i > 0) sb.append("<br>");
            // Escapes & before < and >, so the entities produced by the later replacements are not
            // escaped twice. Example: "R&B <live>" becomes "R&amp;B &lt;live&gt;".
            sb.append(lines[i].replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;"));
        }
        sb.append("</div></html>");
        addSongsHintLabel.setText(sb.toString());
        addSongsHintLabel.setVisible(true);
        // Visibility and text changes can alter the label's size, so layout is redone and the
        // label repainted.
        addSongsHintLabel.revalidate();
        addSongsHintLabel.repaint();
    }
    /** Hide the "Add Songs" hint (call when library has songs). */
    public static void hideAddSongsLibraryHint() {
        // Safe to call before construction: with no label there is nothing to hide.
        if (addSongsHintLabel != null) addSongsHintLabel.setVisible(false);
    }
    /**
     * Caption labels for the accounting stats. The purchase and profit ones are hidden in the
     * constructor and never added to statsPanel.
     */
    JLabel queueCreditsLabel = new JLabel("Queue $ Spent");
    JLabel songPurchaseLabel = new JLabel("Song Purchase $");
    JLabel songProfitLabel = new JLabel("Song Purchase Profit");
    JLabel dbvCreditsLabel = new JLabel("DBV $ Added");
    JLabel barCreditsLabel = new JLabel("Bar $ Added");
    JLabel bribeCreditsLabel = new JLabel("Bribe $ Spent");

    /**
     * Value labels that updateAccountingLabels fills with "$" followed by the Accounting figure.
     */
    JLabel queueCredits = new JLabel("$0.00");
    JLabel songPurchase = new JLabel("$0.00");
    JLabel songProfit = new JLabel("$0.00");
    JLabel dbvCredits = new JLabel("$0.00");
    JLabel barCredits = new JLabel("$0.00");
    JLabel bribeCredits = new JLabel("$0.00");

    /**
     * Static filler labels that updateFillerUrl and updateFillerTrack rewrite.
     */
    public static JLabel fillerStatus = new JLabel("Filler not playing");
    public static JLabel fillerUrl = new JLabel("NOTHING");
    public static JLabel fillerTrack = new JLabel("No Track Playing");
    public static JLabel fillerBuffering = new JLabel();
    public SkinButton nextFillerButton;
    public SkinButton stopFillerButton;
    public SkinButton prevFillerButton;
    public SkinButton playFillerButton;
    public SkinButton pauseFillerButton;
    /**
     * Both stay null unless their server is enabled in settings. Registration code checks them for
     * null before passing collaborators.
     */
    public static HTTPSServer https;
    public static HTTPServer http;

    /**
     * Stats client built in the constructor from httpClientAddress and port "8444". CallServer
     * uses it off the UI thread.
     */
    public static HTTP_Client httpClient;
    /**
     * Assigned on the "Yaler-Relay" thread started by startYaler, not on the constructing thread.
     */
    private Yaler yaler;
    /**
     * Main player, created in the constructor. Many listeners and static helpers dereference it
     * after checking it for null.
     */
    public static PlayerGUI mpg;
    /**
     * VolumeBarListener sends a message through this only after checking it for null.
     */
    public static OSCSender oscSender;
    public static OSCReceiver oscReceiver;

    /**
     * Named loggers whose handlers are attached in the constructor: a file handler plus web-server
     * handlers.
     */
    public static Logger tricerasoftLogger;
    public static Logger logNoticeToWebserver;
    /**
     * Mail helper created in the constructor before the panes.
     */
    public static SendMailUsingAuthentication sendMailUsingAuth;

    ImageIcon img;

    /**
     * Epoch seconds of the last automatic session restart; -1 means none has happened yet.
     */
    int lastAutoRestartSessionTime = -1;

    // ── Entry point ───────────────────────────────────────────────────────

    public static void main(String[] args) {
        // Printed on stderr because stdout is redirected to the log file a few steps later.
        System.err.println("[INIT] APP_HOME: " + APP_HOME);
        System.err.println("[INIT] user.dir: " + System.getProperty("user.dir"));
        // Scans every argument. Any argument containing "/ms:" sets the stats host to its text
        // from the fifth character on, so "/ms:host" gives "host". If several arguments match, the
        // last one wins.
        if (args.length >= 1) {
            for (int i = 0; i < args.length; i++) {
                if (args[i].contains("/ms:")) {
                    String myArg = (String) args[i].toString();
                    httpClientAddress = myArg.substring(4);
                }
            }
        }
        // Boot time is recorded before any slow startup work, so uptime covers the whole start
        // sequence.
        Date date = new Date();
        bootTime = date.getTime();
        String dateString = date.toString();
        // Colons are replaced with dashes because Windows forbids ':' in file names and this
        // string becomes part of the log name.
        dateString = dateString.replace(":", "-");

        // Error log to run directory; logs older than a week are removed
        try {
            // Log pruning is best-effort: any failure is swallowed and startup continues.
            File appDir = appFile(".");
            // One week is 7 × 24 × 60 × 60 × 1000 = 604,800,000 ms, so a log last modified before
            // now minus that amount is removed.
            long cutoff = System.currentTimeMillis() - (7L * 24 * 60 * 60 * 1000);
            // Only files named "draberel-errorlog-*.txt" are considered. listFiles returns null on
            // an I/O error, hence the null check.
            File[] oldLogs = appDir.listFiles((dir, name) ->
                name.startsWith("draberel-errorlog-") && name.endsWith(".txt"));
            if (oldLogs != null) {
                for (File log : oldLogs) {
                    // A failed delete is not checked; that file is simply tried again on the next
                    // start.
                    if (log.lastModified() < cutoff) {
                        log.delete();
                    }
                }
            }
        } catch (Exception ignored) {
        }
        try {
            // Everything printed to System.out from here on goes to the dated log in APP_HOME;
            // System.err is left on the console. If the file cannot be created, stdout stays as it
            // was.
            System.setOut(new PrintStream(new FileOutputStream(
                    appFile("draberel-errorlog-" + dateString + ".txt"))));
        } catch (FileNotFoundException ignored) {
        }

        // ── Resource extraction & skin install ──
        firstrun = ResourceExtractor.extractResources();
        // First-run extraction only adds a log line; the rest of startup is the same on every run.
        if (firstrun) {
            System.out.println("[INIT] First run — resources extracted, continuing startup...");
        }

        // Install dark Look-and-Feel globally
        QUPDarkLaf.install();
        // The look-and-feel is installed before any component is created, so every widget built
        // later picks it up.
        System.out.println("[LAF] Active: " + UIManager.getLookAndFeel().getName()
            + " (" + UIManager.getLookAndFeel().getClass().getName() + ")");

        // Install JSlider click-to-position (global for all sliders in the app)
        SliderClickToPosition.install();

        // Check VLC availability
        if (VLCBackend.isAvailable()) {
            // VLC availability is only logged here. The video window decision is made again in the
            // constructor.
            System.out.println("[INIT] VLC found");
        } else {
            System.out.println("[INIT] VLC not found - video playback will be unavailable");
        }

        // Install the skins bundled with the application
        SkinLoader.installBundledSkins();

        // Load the active skin (saved in the layout config)
        WindowLayoutConfig cfg0 = WindowLayoutConfig.get();
        // The active skin's directory name is read from the layout config. A null result means it
        // has never been stored there.
        String lastSkin = cfg0.getString("activeSkin", null);
        // Migration path: the skin name is read once from Preferences (using the default shown
        // when absent) and written into the layout config. Later starts then take the branch above
        // and skip this.
        if (lastSkin == null) {
            // Migration: the active skin used to live in Preferences
            // ("activeSkin" key). Read once and promote to the layout config.
            Preferences skinPrefs = Preferences.userNodeForPackage(Main.class);
            // The default applies only when neither the layout config nor Preferences has a value.
            lastSkin = skinPrefs.get("activeSkin", "ead_ovation");
            cfg0.setString("activeSkin", lastSkin);
            System.out.println("[Main] Migrated active skin from registry: " + lastSkin);
        }
        // Activated before any component asks SkinTheme.get() for colours, which the constructor
        // does constantly.
        SkinTheme loadedTheme = SkinLoader.loadByDirName(lastSkin);
        SkinTheme.setActive(loadedTheme);

        // Load LayoutConfig from the active skin's skin.properties
        Properties lp = new Properties();
        // Built from user.dir, which the static initializer set to APP_HOME, so this resolves
        // inside the install root.
        File lpf = new File(System.getProperty("user.dir")
            + "/skins/" + lastSkin + "/skin.properties");
        // When the skin has no skin.properties, the Properties stay empty and readFrom receives an
        // empty set.
        if (lpf.exists()) {
            // Read through a UTF-8 Reader, unlike Properties.load(InputStream), which decodes as
            // ISO-8859-1.
            try (Reader lr = new InputStreamReader(
                    new FileInputStream(lpf), "UTF-8")) {
                lp.load(lr);
            } catch (Exception ignored) {
                System.err.println("[WARN] " + ignored.getMessage());
            }
        }
        // The layout config is made active before the constructor builds panels that may consult
        // it.
        LayoutConfig lc = new LayoutConfig();
        lc.readFrom(lp);
        LayoutConfig.setActive(lc);

        // ── Pre-read saved volumes so JSliders start at the right value ──
        int savedKaraokeVol = 50;
        // These defaults (karaoke 50, filler 40) stay in effect when the properties file is
        // missing, unreadable or holds a non-number.
        int savedFillerVol  = 40;
        // Read directly from the file because the sliders must exist, with the right starting
        // value, before the settings pane loads its preferences in the constructor.
        File propFile = appFile("data/config/gui/KaraokeConfigPane.properties");
        if (propFile.exists()) {
            try (InputStream is = new FileInputStream(propFile)) {
                Properties p = new Properties();
                p.load(is);
                // Values are trimmed before parsing, and a NumberFormatException keeps the
                // default. Example: " 75 " gives 75, while "abc" leaves 50.
                String k = p.getProperty("KARAOKE_MUSIC_VOLUME");
                String f = p.getProperty("FILLER_MUSIC_VOLUME");
                if (k != null) try { savedKaraokeVol = Integer.parseInt(k.trim()); } catch (NumberFormatException ex) {}
                if (f != null) try { savedFillerVol  = Integer.parseInt(f.trim()); } catch (NumberFormatException ex) {}
            } catch (Exception ex) {}
        }

        // Create and configure slider widgets so they start at the saved volume
        PlayerGUI.volumeBar      = new JSlider(JSlider.HORIZONTAL, 1, 100, Math.max(1, Math.min(100, savedKaraokeVol)));
        // Saved values are clamped into each slider's range: karaoke 1 to 100, filler 0 to 100. A
        // saved 150 becomes 100, and -5 becomes 1 for karaoke or 0 for filler.
        fillerVolumeBar          = new JSlider(JSlider.HORIZONTAL, 0, 100, Math.max(0, Math.min(100, savedFillerVol)));
        // Balance sliders start centred; the constructor then sets them from the saved layout
        // values.
        karaokeBalanceBar        = new JSlider(JSlider.HORIZONTAL, -100, 100, 0);
        fillerBalanceBar         = new JSlider(JSlider.HORIZONTAL, -100, 100, 0);

        // ── License ──
        // Seeds the singleton; the About pane shows the nag when unlicensed.
        LicenseManager.get();

        // Start Main
        new Main();

        // ── Save prefs on exit ──
        // JVM shutdown hook as a fallback so the karaoke preferences are
        // saved however the process ends.
        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            // The hook can run after a partially failed constructor, so each reference is checked
            // for null first. Throwable is caught so a save error cannot disturb shutdown.
            // closeDown ends in System.exit, which also runs this hook.
            try {
                // Requires the settings pane and its karaoke sub-pane to exist; otherwise nothing
                // is saved.
                if (instance != null && cp != null && cp.kcp != null) {
                    cp.kcp.savePreferences();
                }
            } catch (Throwable t) {
                // Written to stderr because stdout may already be closed or redirected during
                // shutdown.
                System.err.println("[ShutdownHook] savePreferences failed: " + t);
            }
        }, "QUP-Save-On-Exit"));
    }

    /**
     * Startup order matters throughout: settings are loaded before the servers read their ports,
     * the database manager is built before the engines, and engines register with each other
     * before the servers receive them. The window layout is built before the frame is packed, and
     * geometry is restored before the frame is shown.
     */
    public Main() {
        // Set first so code reached during construction that reads Main.instance sees this object.
        instance = this;
        // Loggers are fetched by name, so other classes asking for the same names get these same
        // instances and their attached handlers.
        tricerasoftLogger = Logger.getLogger("TricerasoftLogFile");
        logNoticeToWebserver = Logger.getLogger("LogNoticeToWebServer");
        FileHandler logFile = null;
        LogTriceraErrorToWebServer logTriceraErrorToWebServer = null;
        LogNoticeToWebserver logNoticeToWebServerHandler = null;

        // Logging Setup
        try {
            // Appends to tricerasoft.log instead of truncating it. All three handlers are created
            // in one try, so a failure here also skips the two web handlers after it.
            logFile = new FileHandler("tricerasoft.log", true);
            logTriceraErrorToWebServer = new LogTriceraErrorToWebServer();
            logNoticeToWebServerHandler = new LogNoticeToWebserver();

        } catch (IOException ex) {
            // The failure is logged and startup continues; handlers left null are not attached
            // below.
            Logger.getLogger(TricerasoftHandler.class.getName()).log(Level.SEVERE, null, ex);
        } catch (SecurityException ex) {
            Logger.getLogger(TricerasoftHandler.class.getName()).log(Level.SEVERE, null, ex);
        }
        // Each handler is attached only if it was created, so the loggers work with whatever
        // subset succeeded.
        if (logFile != null) {
            logFile.setFormatter(new SimpleFormatter());
            tricerasoftLogger.addHandler(logFile);
        }
        if (logTriceraErrorToWebServer != null)
            tricerasoftLogger.addHandler(logTriceraErrorToWebServer);
        if (logNoticeToWebServerHandler != null)
            logNoticeToWebserver.addHandler(logNoticeToWebServerHandler);
        // Setup base JFrame Settings
        f = new JFrame();
        // Custom title bar — must happen before any other f.* calls that expect a visible frame
        mainContentPanel = SkinnedTitleBar.install(f, "QUP Karaoke Engine", BuildInfo.version, true);
        // The icon is loaded as a class-relative resource, meaning from the images folder inside
        // this class's package.
        f.setIconImage(new ImageIcon(getClass().getResource("images/Q.png")).getImage());
        // Main panel that holds p; its background comes from the active skin.
        mp = new JPanel();
        mp.setBackground(SkinTheme.get().panelBg);
        // One row and one column, both growing, so p fills the whole content area.
        mp.setLayout(new MigLayout("insets 0, gap 0, fill", "[grow,fill]", "[grow,fill]"));

        // Setup Mailer
        sendMailUsingAuth = new SendMailUsingAuthentication();

        // Instantiate primary panels
        pp = new PlaylistPane(f);
        // Panes are created before the settings load, and the settings pane gets the main frame as
        // its owner.
        rp = new RotationPane(f);
        fp = new FilelistPane(null, f);
        // The settings window; its sub-panes expose the configuration fields read throughout the
        // rest of startup.
        cp = new ConfigPane(f, "Config", true);

        // Register the skin editor pane in the Settings UI
        cp.addPane("Display", "Skin & Layout", new SkinConfigPane(SkinManager.get()));

        // Load configuration settings
        cp.kcp.loadPreferences();
        // Preferences are loaded before any kcp field, such as volumes, venue name or session
        // times, is read below.
        cp.kcp.hideHttpRefreshPanel();
        System.err.println("[REG] Working directory: " + System.getProperty("user.dir"));
        System.err.println("[REG] data/ exists:      " + new File("data").exists());
        // A sub-pane reporting wasEmpty had no saved config file and wrote defaults. The result is
        // only logged, and startup continues either way.
        boolean allLoaded = true;
        if (cp.kcp.wasEmpty)
            allLoaded = false;
        if (cp.ncp.wasEmpty)
            allLoaded = false;
        if (cp.dcp.wasEmpty)
            allLoaded = false;
        if (cp.kicp.wasEmpty)
            allLoaded = false;
        if (cp.bcp.wasEmpty)
            allLoaded = false;
        if (cp.tcp.wasEmpty)
            allLoaded = false;
        if (!allLoaded) {
            System.err.println("[INIT] Missing config files detected - defaults created, continuing startup...");
        }

        // Created after main has applied any "/ms:" argument to httpClientAddress.
        httpClient = new HTTP_Client(httpClientAddress, "8444");

        // Optional database backup on every start, controlled by a database setting.
        if (cp.dcp.SAVE_ON_STARTUP)
            backupDB();

        // ── Status bar ────────────────────────────────────────────────────
        menuButtons = new JPanel(new MigLayout("insets 4 8 4 8, gap 0, fillx, align center", "[grow,fill]", "[pref!]"));

        // Placeholder text until the first updateDisplay tick, five seconds later, replaces it.
        statusLabel = new JLabel("Status: Initializing...", SwingConstants.CENTER);
        timeLeftLabel = new JLabel("");
        statusLabel.setForeground(SkinTheme.get().textActive);
        timeLeftLabel.setForeground(SkinTheme.get().textPrimary);

        // Now Singing Label
        nowSingingLabel = new JLabel("Song Status: No song currently playing");
        nowSingingLabel.setForeground(SkinTheme.get().textDim);

        // The "wrap" constraint puts each component added by rebuildMainLayout on its own row.
        p = new JPanel(new MigLayout("insets 0, gap 0, fill, wrap", "[grow,fill]", ""));
        playerControlPanel = new JPanel(new MigLayout("fill"));
        fillerControlPanel = new JPanel(new MigLayout("fill")); // Panel for Filler Player Window
        fillerMetaPanel = new JPanel(new MigLayout("fill"));
        // Four columns 20 px apart. The accounting captions fill the first row and their values
        // the second.
        statsPanel = new JPanel(new MigLayout("insets 0, gapx 18, alignx center", "[]20[]20[]20[]", "[]0[]"));

        // Start Local Servers
        https = null;
        // Both servers start as null and stay so unless enabled and bound below.
        http = null;

        // Port selection: the configured value is parsed, and safeParseInt turns anything
        // unparsable into 0. A result outside 1 to 65534 is replaced by 80. Each bind failure then
        // moves on to the next port number until one binds.
        if (cp.ncp.HTTP_SERVER_ENABLED) {
            boolean validPort = false;
            int port = 0;
            if (cp.ncp.HTTP_PORT != null) {
                port = safeParseInt(cp.ncp.HTTP_PORT);
            }
            // Example: an HTTP_PORT of "abc" parses to 0, so the port becomes 80 and the config
            // field is rewritten to "80".
            if (port < 1 || port > 65534) {
                port = 80;
                cp.ncp.HTTP_PORT = "80";
            }

            // Example: if 80 and 81 are busy, the loop tries 80, then 81, then binds 82 and stores
            // "82" through updateHTTPPort.
            while (!validPort) {
                try {
                    http = new HTTPServer(port);
                    // A constructor never returns null, so reaching this test means the bind
                    // succeeded.
                    if (http != null) {
                        validPort = true;
                        System.out.println("Available HTTP Port found:  " + port);
                        cp.ncp.updateHTTPPort(String.valueOf(port));
                    }
                } catch (IOException ioe) {
                    System.out.println("HTTP Port settings conflict - port " + port + " is already in use?!?");
                    http = null;
                    // The failed port plus one is written back to the config field and parsed
                    // again for the next attempt.
                    cp.ncp.HTTP_PORT = String.valueOf((port + 1));
                    port = safeParseInt(cp.ncp.HTTP_PORT);
                }
            }
        }

        if (cp.ncp.HTTPS_SERVER_ENABLED) {
            boolean validPort = false;
            int port = 0;
            if (cp.ncp.HTTPS_PORT != null) {
                port = safeParseInt(cp.ncp.HTTPS_PORT);
            }
            // HTTPS also avoids the HTTP port as cp.ncp.HTTP_PORT stands after the HTTP loop.
            // Example: both set to "8080" makes HTTPS fall back to 443.
            if (port < 1 || port > 65534 || port == safeParseInt(cp.ncp.HTTP_PORT)) {
                port = 443;
                cp.ncp.HTTPS_PORT = "443";
            }

            // Same increment-and-retry loop as HTTP; the bound port is saved through
            // updateHTTPSPort.
            while (!validPort) {
                try {
                    // Unlike the HTTP server, the HTTPS server is handed this Main instance.
                    https = new HTTPSServer(port, this);
                    if (https != null) {
                        validPort = true;
                        System.out.println("Available HTTPS Port found:  " + port);
                        cp.ncp.updateHTTPSPort(String.valueOf(port));
                    }
                } catch (IOException ioe) {
                    System.out.println("HTTPS Port settings conflict - port " + port + " is already in use?!?");
                    https = null;
                    cp.ncp.HTTPS_PORT = String.valueOf((port + 1));
                    port = safeParseInt(cp.ncp.HTTPS_PORT);
                }
            }
        }

        // Create the database manager
        dbm = new DatabaseManager();
        // Kept in a static field so EQ code elsewhere can reach the preset database without the
        // manager.
        eqdb = dbm.eqdb;
        fp.registerDatabaseManager(dbm);

        // Runs on its own thread; startup does not wait for the relay to connect.
        startYaler();

        // Instantiate Engines
        re = new RotationEngine(true, rp);
        // The player is created before the servers receive it and before the playlist engine
        // registers it.
        mpg = new PlayerGUI(null, 0);

        // Pass Filelist to Servers (single reference to file table)
        if (http != null) {
            // Both servers share the single FilelistPane, database manager and player instance
            // rather than holding copies.
            http.registerFilelistPane(fp);
            http.registerDatabaseManager(dbm);
            http.registerPlayerGui(mpg);
        }
        if (https != null) {
            https.registerFilelistPane(fp);
            https.registerDatabaseManager(dbm);
            https.registerPlayerGUI(mpg);
        }

        // Instantiate more Engines
        re.registerDatabaseManager(dbm);
        // The playlist and rotation engines hold references to each other. Both registrations
        // happen before either is given to the enqueue engine or the servers.
        pe = new PlaylistEngine(true);
        // The playlist engine is wired to rotation, the playlist pane, the database and the file
        // list before the file list registers it back.
        pe.registerRotationEngine(re);
        pe.registerPlaylistPane(pp);
        pe.registerDatabaseManager(dbm);
        pe.registerFilelistPane(fp);
        // Completes the two-way link between rotation and playlist engines.
        re.registerPlaylistEngine(pe);
        fp.registerRotationEngine(re);
        fp.registerPlaylistEngine(pe);
        pe.registerMainPlayer(mpg);

        // Register Playlist Components with the Engine
        pp.registerPlaylistEngine(pe);
        pp.registerFilelistPane(fp);
        pp.registerRotationEngine(re);

        // The enqueue engine takes the three collaborators directly in its constructor instead of
        // through register calls.
        ee = new EnqueueEngine(re, pe, dbm);
        fp.registerEnqueueEngine(ee);

        // Register Engines with Servers
        if (https != null) {
            // The servers were started earlier during port selection; they receive the engines
            // only now that all three exist.
            https.registerPlaylistEngine(pe);
            https.registerRotationEngine(re);
            https.registerEnqueueEngine(ee);
        }
        if (http != null) {
            http.registerPlaylistEngine(pe);
            http.registerRotationEngine(re);
            http.registerEnqueueEngine(ee);
        }

        // One-shot cloud migration for this venue (runs asynchronously).
        CloudMigrationBootstrap.maybeRunAsync(
            CloudConfigPane.VENUE_ID);

        // Start polling the cloud state for this venue.
        CloudState.startPolling(
            CloudConfigPane.VENUE_ID);
        // Resolve the URL kiosks should point to.
        KioskUrlResolver.start();

        // Cloud sync — stats/playlist/singers push to the cloud service
        if (CloudConfigPane.CLOUD_ENABLED) {
            // Cloud sync is built only when enabled, so cloudSync stays null otherwise.
            cloudSync = new CloudSync(dbm);
            cloudSync.configure(KaraokeConfigPane.VENUE_NAME, CloudConfigPane.API_SECRET);
            cloudSync.setEnqueueEngine(ee);
            // start() runs on a named background thread so network setup does not hold up the rest
            // of startup. The settings status line is updated only after start() returns.
            new Thread(() -> {
                cloudSync.start();
                if (cp != null && cp.ccp != null)
                    cp.ccp.updateStatus("Online - token: " + cloudSync.getDailyToken(), true);
            }, "CloudSync-Init").start();
            System.out.println("[INIT] Cloud sync starting...");
        } else {
            System.out.println("[INIT] Cloud sync disabled");
        }

        // Simulation engine for testing
        simulationEngine = new SimulationEngine();
        // The simulation engine is wired to the same live engines and database, and handed to the
        // simulation settings pane when that pane exists.
        simulationEngine.setPlaylistEngine(pe);
        simulationEngine.setRotationEngine(re);
        simulationEngine.setDatabaseManager(dbm);
        if (cp != null && cp.simcp != null) cp.simcp.setSimulationEngine(simulationEngine);

        // Session logger -- records live operator actions
        sessionLogger = new SessionLogger();
        // The enqueue and playlist engines receive the logger so their actions are recorded in the
        // session log.
        ee.setSessionLogger(sessionLogger);
        pe.setSessionLogger(sessionLogger);

        // Session playback engine -- replays a saved log file
        playbackEngine = new SessionPlaybackEngine();
        // Playback replays into the live playlist and rotation engines.
        playbackEngine.setPlaylistEngine(pe);
        playbackEngine.setRotationEngine(re);
        if (cp != null && cp.simcp != null) cp.simcp.setPlaybackEngine(playbackEngine);

        // Start recording this session
        sessionLogger.startSession();

        // Completes the player-to-playlist link, after the session logger is attached.
        mpg.registerPlaylistEngine(pe);

        // Register Rotation Components with the Engine
        rp.registerRotationEngine(re);
        // The rotation pane is registered with the engine and the database after the engine is
        // fully wired.
        rp.registerDatabaseManager(dbm);

        // Add ui elements to parent
        pp.setVisible(true);
        rp.setVisible(true);
        // Requires mpg and its engine to exist; the file list uses the player's bass player
        // directly.
        fp.registerBassPlayer(mpg.playerEngine.bassPlayer);
        fp.setVisible(true);

        // ── Load plugins ──
        try {
            // A plugin failure is logged and startup continues without that plugin.
            PluginLoader.loadPlugins();
        } catch (Exception ex) {
            System.err.println("[INIT] Plugin loading error: " + ex.getMessage());
        }

        // ── Filler playback system ──
        // Legacy FillerDatabase (properties) → one-time migration to SQL
        FillerDatabase legacyFdb = new FillerDatabase();
        // Legacy filler entries are loaded from properties solely to decide whether a migration is
        // needed.
        legacyFdb.load();
        // Migrates only when the legacy list has entries and the SQL table is empty, so it happens
        // once. After that the SQL table is non-empty and this is skipped.
        if (!legacyFdb.getEntries().isEmpty() && dbm.fdb.size() == 0) {
            System.out.println("Filler: migrating " + legacyFdb.getEntries().size()
                + " entries from properties to SQL");
            for (FillerEntry e : legacyFdb.getEntries()) {
                if (e.isUrl()) dbm.fdb.addUrl(e.path);
                else dbm.fdb.addFile(e.path);
            }
        }
        // Filler playback system
        fillerPlaylist = new FillerPlaylistEngine();
        // The filler queue is loaded from its saved state before the player is built on it.
        fillerPlaylist.load();
        // The filler player reads from the queue engine and the SQL filler store together.
        fillerPlayer = new FillerPlayer(fillerPlaylist, dbm.fdb);
        // Set initial volume from saved config (0-100, same scale as JSlider)
        fillerPlayer.setVolume(KaraokeConfigPane.FILLER_MUSIC_VOLUME);
        // The volume is set from the saved config on the same 0 to 100 scale as the sliders, then
        // playback is enabled.
        fillerPlayer.setEnabled(true);

        // ── Player crossfade: apply saved settings to the main player ──
        if (cp.mcp != null) cp.mcp.applyCrossfadeSettingsToPlayer();

        // ── Smart crossfade engine, driven by the filler player ──
        SwingUtilities.invokeLater(() -> {
            // Deferred to the Swing event thread. It returns early if either player is missing,
            // leaving mpg.smartCrossfade null.
            if (mpg == null || fillerPlayer == null) return;
            // The crossfade engine is built around the filler player.
            SmartCrossfade sc = new SmartCrossfade(fillerPlayer);
            if (cp.mcp != null) {
                try {
                    // The fade length comes from the settings text box in milliseconds. Example: "
                    // 3000 " gives 3000 ms, while a non-numeric value keeps SmartCrossfade's own
                    // default and logs a warning.
                    int ms = Integer.parseInt(cp.mcp.getCrossfadeMsText().trim());
                    sc.setFadeDurationMs(ms);
                } catch (Exception ignored) {
                    System.err.println("[WARN] Crossfade ms parse: " + ignored.getMessage());
                }
            }
            // Because this runs later on the event thread, code reading mpg.smartCrossfade, such
            // as the cut slider listener and the crossfade panel wiring, checks it for null first.
            mpg.smartCrossfade = sc;
        });
        // Refreshes the filler tree now that the filler store may have gained migrated entries.
        fp.updateFillerPane(); // refresh tree

        cp.registerDatabaseManager(dbm);
        cp.tcp.registerFilelistPane(fp);

        // The singer pane is populated immediately, then published through a static flag and a
        // static reference so other classes can use it.
        sdp = new SingerDatabasePane(dbm, false, re);
        sdp.updateDatabaseUserList();
        // Marks the pane ready for code that checks this static flag before touching it.
        SingerDatabasePane.initialized = true;
        SingerDatabase.sdp = sdp;

        // Pass Filelist to MediaDatabase for songtitle lookups
        dbm.mdb.registerFilelistPane(fp);

        // Setup base JFrame Menu
        final int BTN = 20; // small button size for toolbar
        // All toolbar buttons share the skin's panel background.
        final Color _btnBg = SkinTheme.get().panelBg;
        // The about icon is drawn in code by makeAboutIcon instead of being loaded from a file.
        ImageButton aboutButton = new ImageButton(makeAboutIcon(BTN));
        aboutButton.setBackground(_btnBg);
        aboutButton.setToolTipText("About DrabeRel");
        aboutButton.addActionListener(ev -> {
            // The about pane is created on first click. Its caption and value texts are copied
            // from the main labels at that moment; updateAccountingLabels keeps the values in sync
            // afterwards.
            if (aboutPane == null) {
                aboutPane = new AboutPane(f, errorLog, null);
                // Wire up any existing accounting values
                aboutPane.queueCreditsLabel.setText(queueCreditsLabel.getText());
                aboutPane.dbvCreditsLabel.setText(dbvCreditsLabel.getText());
                aboutPane.barCreditsLabel.setText(barCreditsLabel.getText());
                aboutPane.bribeCreditsLabel.setText(bribeCreditsLabel.getText());
                aboutPane.queueCredits.setText(queueCredits.getText());
                aboutPane.dbvCredits.setText(dbvCredits.getText());
                aboutPane.barCredits.setText(barCredits.getText());
                aboutPane.bribeCredits.setText(bribeCredits.getText());
            }
            // toFront brings an already-open pane forward on repeated clicks.
            aboutPane.setVisible(true);
            aboutPane.toFront();
        });

        ImageButton databaseUserListButton = new ImageButton(
            scaledImageIcon(getClass().getResource("images/userdb.png"), BTN, BTN));
        databaseUserListButton.setBackground(_btnBg);
        databaseUserListButton.setToolTipText("Singer Database");
        databaseUserListButton.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent e) {
                // Each click builds a new frame and replaces the reference held in sp.
                sp = new SingerDatabaseFrame(f, "Singer Database", dbm, true, false, re);
            }
        });

        ImageButton configButton = new ImageButton(
            scaledImageIcon(getClass().getResource("images/setting.png"), BTN, BTN));
        configButton.setBackground(_btnBg);
        configButton.setToolTipText("Configuration");
        configButton.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent e) {
                // Shows the settings window.
                cp.setVisible(true);
            }
        });

        ImageButton newsessionButton = new ImageButton(
            scaledImageIcon(getClass().getResource("images/newsession.png"), BTN, BTN));
        newsessionButton.setBackground(_btnBg);
        newsessionButton.setToolTipText("New Session - reset playlist and rotation list.");
        newsessionButton.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent e) {
                // Destructive reset, so a confirmation dialog comes first.
                int response = SkinnedOptionPane.showConfirmDialog(f,
                        "<html>This will reset the current session.<br><br>" +
                        "This CANNOT be undone, and all playlist and rotation entries will be cleared.<br><br>" +
                        "Do you want to continue?",
                        "New Session");
                // Any answer other than Yes, including closing the dialog, leaves the session
                // untouched.
                if (response == JOptionPane.YES_OPTION) {
                    restartSession();
                }
            }
        });

        ImageButton exitButton = new ImageButton(
            scaledImageIcon(getClass().getResource("images/exit.png"), BTN, BTN));
        exitButton.setBackground(_btnBg);
        exitButton.setToolTipText("Exit & Shut Down");
        exitButton.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent e) {
                // Unlike the window close box and the menu Exit item, this button shuts down
                // without asking.
                closeDown();
            }
        });

        // Filler transport skin buttons (32px)
        prevFillerButton = new SkinButton(SkinButton.Icon.PREV, 32, "Restart filler track");
        // Filler transport buttons are 32 px skinned buttons; each action checks fillerPlayer for
        // null first.
        prevFillerButton.setBackground(_btnBg);
        prevFillerButton.addActionListener(ev -> {
            // Prev restarts the current track at 0 s rather than stepping back a track.
            if (fillerPlayer != null) fillerPlayer.seekTo(0); // Prev = restart current track
        });
        playFillerButton = new SkinButton(SkinButton.Icon.PLAY, 32, "Play filler");
        playFillerButton.setBackground(_btnBg);
        playFillerButton.addActionListener(ev -> {
            // When paused, Play resumes the countdown and fades back up over 500 ms. Otherwise it
            // starts playback and then resumes the countdown.
            if (fillerPlayer != null && fillerPlayer.isPaused()) {
                fillerPlayer.resumeCountdown();   // Play after Pause resumes the paused track
                fillerPlayer.onFadeUp(500L);
            } else if (fillerPlayer != null) {
                // play() comes before resumeCountdown in the non-paused branch.
                fillerPlayer.play();
                fillerPlayer.resumeCountdown();
            }
        });
        stopFillerButton = new SkinButton(SkinButton.Icon.STOP, 32, "Stop filler");
        stopFillerButton.setBackground(_btnBg);
        stopFillerButton.addActionListener(ev -> {
            // Stop goes straight to the player's stop.
            if (fillerPlayer != null) fillerPlayer.stop();
        });
        pauseFillerButton = new SkinButton(SkinButton.Icon.PAUSE, 32, "Pause filler");
        pauseFillerButton.setBackground(_btnBg);
        pauseFillerButton.addActionListener(ev -> {
            // Pause is done as a 500 ms fade-down plus a countdown pause; the player's play state
            // is left to those calls.
            if (fillerPlayer != null) {
                fillerPlayer.onFadeDown(500L);   // ~0.5s fade-out
                fillerPlayer.pauseCountdown();
            }
        });
        nextFillerButton = new SkinButton(SkinButton.Icon.NEXT, 32, "Next filler track");
        nextFillerButton.setBackground(_btnBg);
        nextFillerButton.addActionListener(ev -> {
            // Next is handled by the filler player, which chooses the following track.
            if (fillerPlayer != null) fillerPlayer.next();
        });

        // Status label fonts
        statusLabel.setFont(new Font("SansSerif", Font.BOLD, 14));
        // The time-left label is small because updateDisplay always sets it to an empty string.
        timeLeftLabel.setFont(new Font("SansSerif", Font.PLAIN, 10));

        nowSingingLabel.setFont(new Font("SansSerif", Font.BOLD, 11));

        // Wait label: "WAIT" + total estimated wait time in Xh Ym format.
        // Updated every tick in updateDisplay().
        waitVFDLabel = makeStatusCapsule("WAIT", "0h 0m", SkinTheme.get().textPrimary);

        // statusLabel fills the top band. (waitVFDLabel exists for
        // updateDisplay but isn't added to any panel.)
        menuButtons.add(statusLabel, "growx");
        // The top band takes the skin colours plus the shared bevel from applySkinBevel.
        menuButtons.setBackground(SkinTheme.get().panelBg);
        menuButtons.setForeground(SkinTheme.get().textPrimary);
        // Gives the top band the raised bevel computed from the skin's panel colour.
        applySkinBevel(menuButtons);

        // This row is not used; PlayerWindow receives only the top band, transport row and wave
        // row.
        rowLists = null;

        // ── Playlist + Media Library windows ──────────────────────────
        playlistWindow = new PlaylistWindow(pp);
        // The window is registered so the window registry can track it.
        WindowRegistry.register(playlistWindow);
        mediaLibrary = new MediaLibraryWindow();
        WindowRegistry.register(mediaLibrary);
        // Node ids such as "rotation" and "karaoke" are the keys that selectLeaf and the saved
        // state refer to, so they must stay stable.
        mediaLibrary.addSingerMgmtLeaf(new MediaLibraryNode("rotation", "Rotation", null, rp, null, null));
        mediaLibrary.addSingerMgmtLeaf(new MediaLibraryNode("tonights_singers", "Tonight's Singers", null,
                new SingerManagementPane(), null, null));
        mediaLibrary.addLocalLibraryLeaf(new MediaLibraryNode("karaoke", "Karaoke", null, fp.getKaraokePanel(),
                fp.getKaraokeSearch(), null));
        mediaLibrary.addLocalLibraryLeaf(new MediaLibraryNode("filler", "Filler", null, fp.getFillerPanel(),
                fp.getFillerSearch(), null));
        mediaLibrary.expandAll();
        // The rotation leaf is selected first by default; restoreState near the end of the
        // constructor may change that.
        mediaLibrary.selectLeaf("rotation");
        // Each rotation grid row gets the library's context menu, but only when the rotation pane
        // created it.
        if (rp.gridRow1 != null) mediaLibrary.attachContextMenu(rp.gridRow1);
        if (rp.gridRow2 != null) mediaLibrary.attachContextMenu(rp.gridRow2);
        if (rp.gridRow4 != null) mediaLibrary.attachContextMenu(rp.gridRow4);
        // Restore undocked / always-on-top state from the last session
        if (!WindowLayoutConfig.get().isDocked("playlist", true)) {
            // Undocking is deferred until queued layout work has run, so it acts on a built
            // window.
            SwingUtilities.invokeLater(playlistWindow::undock);
        }
        if (WindowLayoutConfig.get().isAlwaysOnTop("playlist")) {
            playlistWindow.setAlwaysOnTop(true);
        }
        if (!WindowLayoutConfig.get().isDocked("medialibrary", true)) {
            SwingUtilities.invokeLater(mediaLibrary::undock);
        }
        if (WindowLayoutConfig.get().isAlwaysOnTop("medialibrary")) {
            mediaLibrary.setAlwaysOnTop(true);
        }

        p.setBackground(SkinTheme.get().panelBg);
        p.setForeground(SkinTheme.get().textPrimary);
        playerControlPanel.setBackground(SkinTheme.get().panelBg);
        playerControlPanel.setForeground(SkinTheme.get().textPrimary);
        // The filler control panel uses the fixed settings colours, not the skin's.
        fillerControlPanel.setBackground(ConfigPane.BACKGROUND_COLOR);
        fillerControlPanel.setForeground(ConfigPane.FOREGROUND_COLOR);

        // ── System logs ──
        triceraButton = new JButton("Tricerasoft Log");
        // Hidden buttons still exist so the appenders can recolour them.
        triceraButton.setVisible(false);
        errorButton = new JButton("Error Log");
        errorButton.setVisible(false);
        // Both panes start with a title line, and appended entries follow it.
        triceraLog = new JTextPane();
        triceraLog.setText("Tricerasoft Transaction and Error Log");
        errorLog = new JTextPane();
        errorLog.setText("DrabeRel Server Error Log\n");
        JTabbedPane systemLogTabs = null;

        // The initial HTML matches the default message that showAddSongsLibraryHint builds.
        addSongsHintLabel = new JLabel("<html><div style='text-align:right;'>Add songs to library<br>Drag karaoke files here or click blank space</div></html>");
        addSongsHintLabel.setForeground(new Color(160, 160, 160));
        addSongsHintLabel.setFont(new Font("SansSerif", Font.ITALIC, 18));
        // Hidden until the library reports it is empty.
        addSongsHintLabel.setVisible(false);

        // ── Accounting stats ──
        statsPanel.setBackground(SkinTheme.get().panelBgDark);
        // Colours alternate by column (active, primary, active, primary) so neighbouring stats are
        // easy to tell apart.
        Color _ac1 = SkinTheme.get().textActive;
        Color _ac2 = SkinTheme.get().textPrimary;
        queueCreditsLabel.setForeground(_ac1);
        dbvCreditsLabel.setForeground(_ac2);
        barCreditsLabel.setForeground(_ac1);
        bribeCreditsLabel.setForeground(_ac2);
        queueCredits.setForeground(_ac1);
        dbvCredits.setForeground(_ac2);
        barCredits.setForeground(_ac1);
        bribeCredits.setForeground(_ac2);
        // Purchase and profit stay hidden and are never added to statsPanel, though
        // updateAccountingLabels still fills them.
        songPurchaseLabel.setVisible(false);
        songProfitLabel.setVisible(false);
        songPurchase.setVisible(false);
        songProfit.setVisible(false);
        // The fourth caption carries "wrap", so the four values below start on the second row.
        statsPanel.add(queueCreditsLabel, "center");
        statsPanel.add(dbvCreditsLabel, "center");
        statsPanel.add(barCreditsLabel, "center");
        statsPanel.add(bribeCreditsLabel, "center, wrap");
        // Values sit under their captions, in the same column order.
        statsPanel.add(queueCredits, "center");
        statsPanel.add(dbvCredits, "center");
        statsPanel.add(barCredits, "center");
        statsPanel.add(bribeCredits, "center");

        // ── Filler labels + volume ──
        fillerStatus.setForeground(SkinTheme.get().textActive);
        fillerStatus.setVisible(false);
        fillerUrl.setForeground(SkinTheme.get().textActive);
        fillerTrack.setForeground(SkinTheme.get().textActive);
        fillerTrack.setVisible(false);
        fillerBuffering.setForeground(Color.green);
        // This listener drives the filler volume, its label and OSC. A second listener added later
        // keeps flVolSlider mirrored.
        fillerVolumeBar.addChangeListener(new VolumeBarListener());
        fillerVolumeBar.setBackground(SkinTheme.get().panelBg);
        fillerVolumeBar.setPaintTicks(false);
        fillerVolumeBar.setToolTipText("Filler Volume");

        // Gives the content area a filling MigLayout before mp is added at the end of the
        // constructor.
        mainContentPanel.setLayout(new MigLayout("fill"));
        mainContentPanel.setBackground(SkinTheme.get().panelBg);
        // p is added now, while its rows are filled later by rebuildMainLayout.
        mp.add(p, "grow");

        // ── EQ panels + VU meter ──
        eqPanel = new EQPanel("karaoke");
        // Two EQ panels, karaoke and filler, share the bevel and sit either side of the CDG
        // preview.
        fillerEqPanel = new EQPanel("filler");
        applySkinBevel(eqPanel);
        applySkinBevel(fillerEqPanel);
        // The VU meter goes into the pitch/crossfade column of the control row.
        vuMeter = new VUMeterPanel();

        // ── Crossfade cut-threshold slider ──
        cutSlider = new JSlider(JSlider.HORIZONTAL, -60, 0, -40);
        // Range -60 to 0 dBFS, starting at -40.
        cutSlider.setBackground(SkinTheme.get().panelBg);
        cutSlider.setPaintTicks(false);
        cutSlider.setToolTipText("Crossfade cut threshold (dBFS)");
        // The CUT text is drawn after the children, so it appears over the slider track. The
        // knob's square is cut out of the clip so the text never covers the knob.
        JPanel cutSliderOverlay = new JPanel(new MigLayout("insets 0", "[grow,fill]", "[grow,fill]")) {
            @Override
            protected void paintChildren(Graphics g) {
                // Children are painted first, then the text is drawn on top inside the clipped
                // area.
                super.paintChildren(g);
                Graphics2D g2 = (Graphics2D) g.create();
                int sliderX = cutSlider.getX();
                int sliderY = cutSlider.getY();
                int sliderW = cutSlider.getWidth();
                int sliderH = cutSlider.getHeight();
                int min = cutSlider.getMinimum();
                int max = cutSlider.getMaximum();
                int val = cutSlider.getValue();
                // Knob taken as a square of the slider's height; clip it out so CUT never paints over it
                int knobW = sliderH;
                int knobH = sliderH;
                // The knob is assumed to be a square as tall as the slider. Example: width 200,
                // height 20 and value -40 give (−40+60)/60 × (200−20) = 60, so knobX is 60 and the
                // padded rectangle runs from 58 to 82.
                int knobX = sliderX + (int) ((double) (val - min) / (max - min) * (sliderW - knobW));
                int knobY = sliderY;
                int pad = 2;
                // Two pixels of padding on every side keep the letters from touching the knob's
                // edges.
                Rectangle knobRect = new Rectangle(knobX - pad, knobY - pad, knobW + pad * 2, knobH + pad * 2);
                // Starts from the current clip when one exists, otherwise from the panel bounds,
                // so the hole is cut from the area actually being painted.
                Rectangle full = g2.getClipBounds() != null ? g2.getClipBounds() : getBounds();
                Area clipArea = new Area(full);
                // Area subtraction leaves a clip shape with a knob-sized hole in it.
                clipArea.subtract(new Area(knobRect));
                g2.setClip(clipArea);
                g2.setFont(new Font("Dialog", Font.BOLD, 14));
                g2.setColor(SkinTheme.get().vfdOn);
                FontMetrics fm = g2.getFontMetrics();
                String lbl = "CUT";
                // Centred horizontally; the baseline sits at (height + ascent) / 2 − 2. Example:
                // height 20 and ascent 13 give a baseline of 14.
                g2.drawString(lbl, (getWidth() - fm.stringWidth(lbl)) / 2, (getHeight() + fm.getAscent()) / 2 - 2);
                // The Graphics copy from create() is disposed so the changed clip and font do not
                // leak into later painting.
                g2.dispose();
            }
        };
        // Transparent so the slider's background shows through around the text.
        cutSliderOverlay.setOpaque(false);
        cutSliderOverlay.add(cutSlider, "grow");
        JPanel vuCutPanel = new JPanel(new MigLayout("insets 0 2 0 2, gap 0", "[grow,fill]", "[20!]"));
        vuCutPanel.setOpaque(false);
        vuCutPanel.add(cutSliderOverlay, "grow");
        // The first listener pushes the threshold to the crossfade engine and the VU meter, and
        // only acts once the crossfade engine exists.
        cutSlider.addChangeListener(ev -> {
            int v = cutSlider.getValue();
            float db = v;
            if (mpg != null && mpg.smartCrossfade != null) {
                mpg.smartCrossfade.setCutThreshold(db);
            }
            if (vuMeter != null) {
                vuMeter.setCutThreshold(db);
            }
        });
        // The second listener repaints the overlay so the clip hole follows the knob as it moves.
        cutSlider.addChangeListener(ev -> cutSliderOverlay.repaint());
        // Listeners fire only on change, so the VU meter receives the starting -40 directly.
        vuMeter.setCutThreshold(cutSlider.getValue());

        // ── CDG preview (between the two EQ panels) ──
        JPanel _cdgPreviewInner = new JPanel(new MigLayout("insets 1", "[grow,fill]", "[grow,fill]"));
        _cdgPreviewInner.setOpaque(true);
        _cdgPreviewInner.setBackground(Color.BLACK);
        _cdgPreviewInner.setBorder(BorderFactory.createLoweredBevelBorder());
        JPanel _cdgPreviewOuter = new JPanel(new MigLayout("insets 2", "[grow,fill]", "[grow,fill]"));
        _cdgPreviewOuter.setOpaque(false);
        _cdgPreviewOuter.add(_cdgPreviewInner, "grow");
        // Five columns: growing spacers around three fixed 280 px columns. This is the same column
        // spec as playerControlPanel, so the EQs and CDG preview line up over the control blocks.
        JPanel waveEqRow = new JPanel(new MigLayout("insets 0, gap 0", "[grow,fill][280!][280!][280!][grow,fill]",
                "[grow,fill]"));
        waveEqRow.setBackground(SkinTheme.get().panelBg);
        JPanel _eqSpOL = new JPanel();
        _eqSpOL.setOpaque(false);
        JPanel _eqSpOR = new JPanel();
        _eqSpOR.setOpaque(false);
        waveEqRow.add(_eqSpOL, "grow");
        // The EQ panels grow only vertically and keep their column width.
        waveEqRow.add(eqPanel, "growy");
        waveEqRow.add(_cdgPreviewOuter, "grow");
        waveEqRow.add(fillerEqPanel, "growy");
        waveEqRow.add(_eqSpOR, "grow");
        // The preview and its popup are wired only when the player created a CDG display.
        if (mpg != null && mpg.CDGDisplay1 != null) {
            // The preview component comes from the CDG display and is embedded in the black inner
            // panel.
            Component previewPanel = mpg.CDGDisplay1.getVideoPreviewPanel();
            _cdgPreviewInner.add(previewPanel, "grow");
            _cdgPreviewInner.revalidate();
            // Right-click on the preview offers to reset the floating CDG window position
            JPopupMenu cdgEmbedPopup = new JPopupMenu();
            JMenuItem resetPosItem = new JMenuItem("Reset floating CDG position");
            // Asks for confirmation; only OK moves the floating CDG window.
            resetPosItem.addActionListener(ev -> {
                int result = SkinnedOptionPane.showOkCancelDialog(f,
                        "Reset the floating CDG window position over the main player?", "Reset CDG Position");
                if (result == JOptionPane.OK_OPTION) {
                    mpg.CDGDisplay1.resetPosition();
                }
            });
            cdgEmbedPopup.add(resetPosItem);
            // The popup trigger is checked on both press and release, because platforms differ in
            // which of the two events is the trigger.
            MouseAdapter cdgEmbedMouse = new MouseAdapter() {
                @Override
                public void mousePressed(MouseEvent e) {
                    check(e);
                }

                @Override
                public void mouseReleased(MouseEvent e) {
                    check(e);
                }

                private void check(MouseEvent e) {
                    // Opens the menu at the click point of the component that received the event.
                    if (e.isPopupTrigger()) {
                        cdgEmbedPopup.show(e.getComponent(), e.getX(), e.getY());
                    }
                }
            };
            // The listener goes on both the container and the embedded preview, because a child
            // component receives its own mouse events.
            _cdgPreviewInner.addMouseListener(cdgEmbedMouse);
            if (previewPanel instanceof JComponent) {
                ((JComponent) previewPanel).addMouseListener(cdgEmbedMouse);
            }
        }

        // ── VLC video window ──
        if (VLCBackend.isAvailable() && OutputConfigPane.VIDEO_SYSTEM.contains("LibVLC")) {
            // The window is created only when VLC is present and the configured video system name
            // contains "LibVLC". On failure the field stays null and the error is logged.
            try {
                vlcVideoWindow = new VLCVideoWindow();
                // Created hidden; playback code shows it when needed.
                vlcVideoWindow.hide();
            } catch (Exception ex) {
                System.err.println("[Main] VLC video init failed: " + ex.getMessage());
            }
        } else {
            // Logs the configured video system so the skip reason can be seen.
            System.out.println("[Main] VLC video window skipped (VIDEO_SYSTEM=" + OutputConfigPane.VIDEO_SYSTEM + ")");
        }

        // ── Volume + balance sliders ──
        PlayerGUI.volumeBar.setPreferredSize(new Dimension(100, 22));
        // Both volume sliders get the same preferred size.
        fillerVolumeBar.setPreferredSize(new Dimension(100, 22));
        Color _bg2 = SkinTheme.get().panelBg;
        karaokeBalanceBar.setBackground(_bg2);
        karaokeBalanceBar.setPaintTicks(false);
        karaokeBalanceBar.setToolTipText("Karaoke Balance");
        // Saved balances are restored before the change listeners are added, so restoring does not
        // fire them. The player and filler balances are not pushed from here.
        WindowLayoutConfig cfgB = WindowLayoutConfig.get();
        // Missing keys give 0, the centre.
        karaokeBalanceBar.setValue(cfgB.getInt("karaoke.balance", 0));
        fillerBalanceBar.setValue(cfgB.getInt("filler.balance", 0));
        karaokeBalanceBar.addChangeListener(ev -> {
            int bal = karaokeBalanceBar.getValue();
            if (mpg != null && mpg.playerEngine != null) {
                mpg.playerEngine.setBalance(bal);
            }
            // Every balance change is written straight to the layout config.
            WindowLayoutConfig.get().setInt("karaoke.balance", bal);
        });
        fillerBalanceBar.setBackground(_bg2);
        fillerBalanceBar.setPaintTicks(false);
        fillerBalanceBar.setToolTipText("Filler Balance");
        fillerBalanceBar.addChangeListener(ev -> {
            int bal = fillerBalanceBar.getValue();
            if (fillerPlayer != null) {
                fillerPlayer.setBalance(bal);
            }
            // Saved under "filler.balance", the key read at startup.
            WindowLayoutConfig.get().setInt("filler.balance", bal);
        });

        // ── Karaoke / filler section headers and volume rows ──
        Font sectionFont = new Font("SansSerif", Font.BOLD, 14);
        Color _tc = SkinTheme.get().textPrimary;
        Color _bg = SkinTheme.get().panelBg;
        // Filler captions use the skin's filler VFD colour, karaoke captions the primary text
        // colour.
        Color _fc = SkinTheme.get().vfdFillerOn;
        JLabel karaokeLabel2 = new JLabel("KARAOKE");
        karaokeLabel2.setForeground(_tc);
        karaokeLabel2.setFont(sectionFont);
        karaokeLabel2.setHorizontalAlignment(SwingConstants.CENTER);
        karaokeLabel2.setOpaque(true);
        karaokeLabel2.setBackground(_bg);
        karaokeLabel2.setBorder(BorderFactory.createRaisedBevelBorder());
        // Four columns: VOL label, volume slider (at least 60, grows), BAL label, balance slider
        // (at least 30, grows).
        JPanel karaokeVolRow = new JPanel(new MigLayout("insets 0, gap 2", "[pref][60,grow][pref][30,grow]", "[fill]"));
        karaokeVolRow.setBackground(_bg);
        JLabel karaokeVolLbl = new JLabel("VOL");
        karaokeVolLbl.setForeground(_tc);
        karaokeVolLbl.setFont(karaokeVolLbl.getFont().deriveFont(Font.BOLD, 9f));
        JLabel karaokeBalLbl = new JLabel("BAL");
        karaokeBalLbl.setForeground(_tc);
        karaokeBalLbl.setFont(karaokeBalLbl.getFont().deriveFont(Font.BOLD, 9f));
        // Block volume slider mirrors PlayerGUI.volumeBar in both directions
        JSlider kjVolSlider = new JSlider(JSlider.HORIZONTAL, 1, 100, 50);
        // A block-local slider mirrors the global karaoke volume bar.
        kjVolSlider.setBackground(_bg);
        kjVolSlider.setPaintTicks(false);
        kjVolSlider.setToolTipText("Karaoke Volume");
        // Two-way mirroring: the inequality check stops each listener from pushing a value the
        // other slider already has. Example: dragging this one to 70 sets volumeBar to 70, whose
        // listener finds 70 already here and stops.
        kjVolSlider.addChangeListener(ev -> {
            int v = kjVolSlider.getValue();
            // Only writes when the values differ.
            if (PlayerGUI.volumeBar.getValue() != v) {
                PlayerGUI.volumeBar.setValue(v);
            }
        });
        PlayerGUI.volumeBar.addChangeListener(ev -> {
            int v = PlayerGUI.volumeBar.getValue();
            if (kjVolSlider.getValue() != v) {
                kjVolSlider.setValue(v);
            }
        });
        // Takes the saved volume that main put on PlayerGUI.volumeBar; the listeners are already
        // attached, but both sliders then hold the same value.
        kjVolSlider.setValue(PlayerGUI.volumeBar.getValue());
        karaokeVolRow.add(karaokeVolLbl, "");
        karaokeVolRow.add(kjVolSlider, "grow");
        karaokeVolRow.add(karaokeBalLbl, "");
        karaokeVolRow.add(karaokeBalanceBar, "grow");

        JLabel fillerLabel2 = new JLabel("FILLER");
        fillerLabel2.setForeground(_fc);
        fillerLabel2.setFont(sectionFont);
        fillerLabel2.setHorizontalAlignment(SwingConstants.CENTER);
        fillerLabel2.setOpaque(true);
        fillerLabel2.setBackground(_bg);
        fillerLabel2.setBorder(BorderFactory.createRaisedBevelBorder());
        JPanel fillerVolRow = new JPanel(new MigLayout("insets 0, gap 2", "[pref][60,grow][pref][30,grow]", "[fill]"));
        fillerVolRow.setBackground(_bg);
        JLabel fillerVolLbl2 = new JLabel("VOL");
        fillerVolLbl2.setForeground(_fc);
        fillerVolLbl2.setFont(fillerVolLbl2.getFont().deriveFont(Font.BOLD, 9f));
        JLabel fillerBalLbl = new JLabel("BAL");
        fillerBalLbl.setForeground(_fc);
        fillerBalLbl.setFont(fillerBalLbl.getFont().deriveFont(Font.BOLD, 9f));
        // Block volume slider mirrors fillerVolumeBar in both directions
        JSlider flVolSlider = new JSlider(JSlider.HORIZONTAL, 0, 100, 40);
        flVolSlider.setBackground(_bg);
        flVolSlider.setPaintTicks(false);
        flVolSlider.setToolTipText("Filler Volume");
        flVolSlider.addChangeListener(ev -> {
            int v = flVolSlider.getValue();
            if (fillerVolumeBar.getValue() != v) {
                fillerVolumeBar.setValue(v);
            }
        });
        fillerVolumeBar.addChangeListener(ev -> {
            int v = fillerVolumeBar.getValue();
            if (flVolSlider.getValue() != v) {
                flVolSlider.setValue(v);
            }
        });
        // Same initial sync for filler, taken from the saved filler volume.
        flVolSlider.setValue(fillerVolumeBar.getValue());
        fillerVolRow.add(fillerVolLbl2, "");
        fillerVolRow.add(flVolSlider, "grow");
        fillerVolRow.add(fillerBalLbl, "");
        fillerVolRow.add(fillerBalanceBar, "grow");

        // Transport buttons in order: prev, play, stop, pause, next.
        JPanel fillerTransport = new JPanel(new MigLayout("insets 0, gap 2"));
        fillerTransport.setBackground(_bg);
        fillerTransport.add(prevFillerButton);
        fillerTransport.add(playFillerButton);
        fillerTransport.add(stopFillerButton);
        fillerTransport.add(pauseFillerButton);
        fillerTransport.add(nextFillerButton);
        // The stop button starts without its highlight.
        stopFillerButton.setHighlight(false);

        // ── Karaoke block: timer + spectrum, now-singing VFD, volume, mini wave, transport ──
        kjSpectrum = new MiniSpectrumPanel(false);
        // The real spectrum sits under the timer. Its false argument and the filler's true select
        // karaoke versus filler in the panel's own code.
        kjSpectrumReal = new SpectrumPanel(false);
        kjMiniWave = new WaveformPanel();
        // The mini waveform keeps a small 18 px preferred height, with 14 px at minimum.
        kjMiniWave.setPreferredSize(new Dimension(10, 18));
        kjMiniWave.setMinimumSize(new Dimension(10, 14));
        kjKhzLabel = new JLabel("");
        JPanel kjLeftInner = new JPanel(new BorderLayout(0, 0));
        kjLeftInner.setOpaque(true);
        kjLeftInner.setBackground(_bg);
        kjLeftInner.setBorder(BorderFactory.createLoweredBevelBorder());
        kjSpectrumReal.setPreferredSize(new Dimension(88, 12));
        // The player's VFD timer fills the left cell, with the spectrum below it.
        kjLeftInner.add(mpg.vfdTimer, BorderLayout.CENTER);
        kjLeftInner.add(kjSpectrumReal, BorderLayout.SOUTH);
        JPanel kjLeft = new JPanel(new MigLayout("insets 5, gap 0", "[grow,fill]", "[grow,fill]"));
        kjLeft.setOpaque(false);
        kjLeft.setPreferredSize(new Dimension(100, 0));
        kjLeft.add(kjLeftInner, "grow");
        JPanel kjVfdInner = new JPanel(new MigLayout("insets 1, gap 0", "[grow,fill]", "[grow,fill]"));
        kjVfdInner.setOpaque(true);
        kjVfdInner.setBackground(_bg);
        kjVfdInner.setBorder(BorderFactory.createLoweredBevelBorder());
        kjVfdInner.add(kjNowSingingVFD, "grow");
        JPanel kjVfdOuter = new JPanel(new MigLayout("insets 2, gap 0", "[grow,fill]", "[grow,fill]"));
        kjVfdOuter.setOpaque(false);
        kjVfdOuter.add(kjVfdInner, "grow");
        // Stacked vertically: now-singing VFD above the volume/balance row.
        JPanel kjRight = new JPanel(new MigLayout("insets 0, gap 2, flowy", "[grow,fill]", "[pref][pref]"));
        kjRight.setBackground(_bg);
        kjRight.add(kjVfdOuter, "growx");
        kjRight.add(karaokeVolRow, "growx");
        // Fixed 100 px timer column, with the remaining width for the VFD and volume.
        JPanel kjTopRow = new JPanel(new MigLayout("insets 0, gap 2", "[100!][grow,fill]", "[fill]"));
        kjTopRow.setBackground(_bg);
        kjTopRow.add(kjLeft, "growy");
        kjTopRow.add(kjRight, "grow");
        JPanel kjWaveInner = new JPanel(new MigLayout("insets 1, gap 0", "[grow,fill]", "[grow,fill]"));
        kjWaveInner.setOpaque(true);
        kjWaveInner.setBackground(_bg);
        kjWaveInner.setBorder(BorderFactory.createLoweredBevelBorder());
        kjWaveInner.add(kjMiniWave, "grow");
        JPanel kjWaveOuter = new JPanel(new MigLayout("insets 2, gap 0", "[grow,fill]", "[grow,fill]"));
        kjWaveOuter.setOpaque(false);
        kjWaveOuter.add(kjWaveInner, "grow");
        // Vertical flow, so each add takes the next row: header 22 px, top row at its preferred
        // height, wave 28 px, transport 28 px.
        JPanel kjBlock = new JPanel(new MigLayout("insets 2 2 0 2, gap 1, flowy", "[grow,fill]",
                "[22!][pref][28!][28!]"));
        kjBlock.setBackground(_bg);
        // Width is limited to 280 to 360 px; the control row then fixes it at 280.
        kjBlock.setMinimumSize(new Dimension(280, 100));
        // Maximum width 360 with unlimited height.
        kjBlock.setMaximumSize(new Dimension(360, Integer.MAX_VALUE));
        applySkinBevel(kjBlock);
        kjBlock.add(karaokeLabel2, "growx, h 22!");
        kjBlock.add(kjTopRow, "growx");
        kjBlock.add(kjWaveOuter, "growx");
        // The karaoke transport buttons come from the player's own control panel.
        kjBlock.add(mpg.controlPanel, "center");

        // ── Filler block: same layout as the karaoke block ──
        flSpectrum = new MiniSpectrumPanel(true);
        // The filler block repeats the karaoke structure, using the filler widgets.
        flSpectrumReal = new SpectrumPanel(true);
        flMiniWave = new WaveformPanel();
        flMiniWave.setPreferredSize(new Dimension(10, 18));
        flMiniWave.setMinimumSize(new Dimension(10, 14));
        flKhzLabel = new JLabel("");
        JPanel flLeftInner = new JPanel(new BorderLayout(0, 0));
        flLeftInner.setOpaque(true);
        flLeftInner.setBackground(_bg);
        flLeftInner.setBorder(BorderFactory.createLoweredBevelBorder());
        flSpectrumReal.setPreferredSize(new Dimension(88, 12));
        // The filler timer VFD is filled by the one-second countdown timer below.
        flLeftInner.add(fillerTimerVFD, BorderLayout.CENTER);
        flLeftInner.add(flSpectrumReal, BorderLayout.SOUTH);
        JPanel flLeft = new JPanel(new MigLayout("insets 5, gap 0", "[grow,fill]", "[grow,fill]"));
        flLeft.setOpaque(false);
        flLeft.setPreferredSize(new Dimension(100, 0));
        flLeft.add(flLeftInner, "grow");
        JPanel flVfdInner = new JPanel(new MigLayout("insets 1, gap 0", "[grow,fill]", "[grow,fill]"));
        flVfdInner.setOpaque(true);
        flVfdInner.setBackground(_bg);
        flVfdInner.setBorder(BorderFactory.createLoweredBevelBorder());
        flVfdInner.add(fillerVFD, "grow");
        JPanel flVfdOuter = new JPanel(new MigLayout("insets 2, gap 0", "[grow,fill]", "[grow,fill]"));
        flVfdOuter.setOpaque(false);
        flVfdOuter.add(flVfdInner, "grow");
        JPanel flRight = new JPanel(new MigLayout("insets 0, gap 2, flowy", "[grow,fill]", "[pref][pref]"));
        flRight.setBackground(_bg);
        flRight.add(flVfdOuter, "growx");
        flRight.add(fillerVolRow, "growx");
        JPanel flTopRow = new JPanel(new MigLayout("insets 0, gap 2", "[100!][grow,fill]", "[fill]"));
        flTopRow.setBackground(_bg);
        flTopRow.add(flLeft, "growy");
        flTopRow.add(flRight, "grow");
        JPanel flWaveInner = new JPanel(new MigLayout("insets 1, gap 0", "[grow,fill]", "[grow,fill]"));
        flWaveInner.setOpaque(true);
        flWaveInner.setBackground(_bg);
        flWaveInner.setBorder(BorderFactory.createLoweredBevelBorder());
        flWaveInner.add(flMiniWave, "grow");
        JPanel flWaveOuter = new JPanel(new MigLayout("insets 2, gap 0", "[grow,fill]", "[grow,fill]"));
        flWaveOuter.setOpaque(false);
        flWaveOuter.add(flWaveInner, "grow");
        // Same row template as the karaoke block, so both blocks line up row for row.
        JPanel flBlock = new JPanel(new MigLayout("insets 2 2 0 2, gap 1, flowy", "[grow,fill]",
                "[22!][pref][28!][28!]"));
        flBlock.setBackground(_bg);
        flBlock.setMinimumSize(new Dimension(280, 100));
        flBlock.setMaximumSize(new Dimension(360, Integer.MAX_VALUE));
        applySkinBevel(flBlock);
        flBlock.add(fillerLabel2, "growx, h 22!");
        flBlock.add(flTopRow, "growx");
        flBlock.add(flWaveOuter, "growx");
        // The filler transport built above takes the karaoke block's transport row.
        flBlock.add(fillerTransport, "center");

        // ── Player control row: karaoke | pitch/tempo + cut + VU + crossfade | filler ──
        playerControlPanel.setLayout(new MigLayout("insets 0, gap 0, fill", "[grow,fill][280!][280!][280!][grow,fill]",
                "[fill]"));
        JPanel _spacerL = new JPanel();
        _spacerL.setOpaque(false);
        JPanel _spacerR = new JPanel();
        _spacerR.setOpaque(false);
        // The outer spacers take the spare width on each side and are also made right-click
        // targets for docking.
        JPanel _spacerOL = new JPanel();
        _spacerOL.setOpaque(false);
        JPanel _spacerOR = new JPanel();
        _spacerOR.setOpaque(false);
        // The crossfade panel is linked to the engine below only if that engine already exists.
        crossfadePanel = new CrossfadePanel();
        crossfadePanel.setBackground(SkinTheme.get().panelBg);
        // Four rows: pitch/tempo, cut slider, VU meter fixed at 14 px, crossfade display.
        JPanel ptcStack = new JPanel(new MigLayout("insets 0, gap 2, flowy", "[grow,fill]", "[pref][pref][14!][pref]"));
        ptcStack.setOpaque(false);
        ptcStack.add(mpg.pitchTempoPanel, "growx, aligny center");
        ptcStack.add(vuCutPanel, "growx");
        ptcStack.add(vuMeter, "growx");
        ptcStack.add(crossfadePanel, "growx");
        JPanel ptcInner = new JPanel(new MigLayout("insets 1", "[grow,fill]", "[grow,fill]"));
        ptcInner.setOpaque(true);
        ptcInner.setBackground(SkinTheme.get().panelBg);
        ptcInner.setBorder(BorderFactory.createRaisedBevelBorder());
        ptcInner.add(ptcStack, "grow");
        JPanel ptcOuter = new JPanel(new MigLayout("insets 2", "[grow,fill]", "[grow,fill]"));
        ptcOuter.setOpaque(false);
        // The middle column is held at 280 px to match its neighbours.
        ptcOuter.setPreferredSize(new Dimension(280, 0));
        ptcOuter.setMaximumSize(new Dimension(280, Integer.MAX_VALUE));
        ptcOuter.add(ptcInner, "grow");
        // Row order: spacer, karaoke block, pitch/crossfade column, filler block, spacer.
        playerControlPanel.add(_spacerOL, "grow");
        playerControlPanel.add(kjBlock, "grow, w 280!");
        playerControlPanel.add(ptcOuter, "grow, w 280!");
        playerControlPanel.add(flBlock, "grow, w 280!");
        playerControlPanel.add(_spacerOR, "grow");

        // These capsules are created for updateNowSingingLabel and updateDisplay but not added to
        // any panel here.
        statusVFDLabel = makeStatusCapsule("STATUS", "STOPPED", SkinTheme.get().textDim);
        queueVFDLabel = makeStatusCapsule("QUEUE", "0", SkinTheme.get().textPrimary);

        // ── Control-bar row panels handed to PlayerWindow ─────────────
        rowNowPlaying = null;
        // The wave row and transport row become PlayerWindow's content, together with the top
        // band.
        rowWave       = waveEqRow;
        rowTransport  = playerControlPanel;

        // ── PlayerWindow ──────────────────────────────────────────────
        // PlayerWindow owns the top band, the transport row and the wave row.
        playerWindow = new PlayerWindow(
            menuButtons, rowTransport, rowWave);
        // Registered like the other two windows.
        WindowRegistry.register(playerWindow);
        // Attach a right-click "Undock / Dock" popup to each row panel so that
        // the user can float or re-dock the player window from anywhere on its chrome.
        for (JPanel dz : new JPanel[]{
                _spacerOL, _spacerOR, playerControlPanel, waveEqRow, menuButtons }) {
            // Every band of the player chrome gets the same dock/undock popup.
            playerWindow.attachContextMenu(dz);
        }

        // Restore undocked / always-on-top state from the last session
        if (!WindowLayoutConfig.get().isDocked("player", true)) {
            // invokeLater so it happens after rebuildMainLayout() and the frame pack.
            SwingUtilities.invokeLater(playerWindow::undock);
        }
        // Always-on-top is restored independently of the docked state.
        if (WindowLayoutConfig.get().isAlwaysOnTop("player")) {
            playerWindow.setAlwaysOnTop(true);
        }
        // ── end PlayerWindow ──────────────────────────────────────────

        // ── Register skin repaint targets ─────────────────────────────
        {
            // These widgets are registered to repaint when the skin changes.
            SkinManager skinMgr = SkinManager.get();
            skinMgr.registerRepaintTarget(mpg.waveformPanel);
            skinMgr.registerRepaintTarget(vuMeter);
            skinMgr.registerRepaintTarget(mpg.vfdTimer);
            skinMgr.registerRepaintTarget(mpg.nowSingingVFD);
            skinMgr.registerRepaintTarget(kjNowSingingVFD);
            if (kjSpectrum != null) skinMgr.registerRepaintTarget(kjSpectrum);
            if (flSpectrum != null) skinMgr.registerRepaintTarget(flSpectrum);
            if (kjMiniWave != null) skinMgr.registerRepaintTarget(kjMiniWave);
            if (flMiniWave != null) skinMgr.registerRepaintTarget(flMiniWave);
            skinMgr.registerRepaintTarget(fillerTimerVFD);
            skinMgr.registerRepaintTarget(eqPanel);
            // Wire crossfade display to the engine if both are already initialized
            if (crossfadePanel != null && mpg != null && mpg.smartCrossfade != null) {
                // Links the panel only if the deferred SmartCrossfade creation has already run by
                // this point.
                crossfadePanel.setCrossfade(mpg.smartCrossfade);
            }
            skinMgr.registerRepaintTarget(fillerEqPanel);

            // Wire the layout rebuilder into the skin manager and into DockablePane
            // so skin switches and every dock/undock rebuild the main window.
            skinMgr.setLayoutRebuilder(this::rebuildMainLayout);
            // Both the skin manager and DockablePane call rebuildMainLayout, so skin switches and
            // dock/undock actions rebuild p.
            DockablePane.setLayoutRebuilder(this::rebuildMainLayout);
            // First build of p from the current docked state.
            rebuildMainLayout();
        }

        // ── Filler playback countdown timer ───────────────────────────
        // Fires every second: updates the filler VFD timer ("-" counting down,
        // "+" elapsed, brackets when paused), the filler mini waveform position,
        // and refreshes the filler playlist view when the current track changes.
        final int[] lastFillerIdx = {-1};
        // A Swing Timer, so the tick runs on the event thread every 1000 ms. The time shown is
        // elapsed or remaining depending on the VFD's mode.
        new Timer(1000, ev -> {
            // Only an active filler updates the readout; otherwise the else branch parks it.
            if (fillerPlayer != null && fillerPlayer.isPlaying()) {
                // The elapsed flag chooses both which seconds value is read and how it is
                // decorated.
                boolean elapsed = fillerTimerVFD.isShowingElapsed();
                int secs = elapsed
                        ? fillerPlayer.getElapsedSeconds()
                        : fillerPlayer.getTimeRemainingSeconds();
                // A negative value means the time is unknown, so dashes are shown.
                if (secs < 0) {
                    fillerTimerVFD.setTime("--:--");
                } else {
                    int m = secs / 60;
                    int s = secs % 60;
                    // Examples: 125 s remaining shows "-2:05", the same while paused shows
                    // "[2:05]", and 65 s elapsed shows "+1:05".
                    String prefix = elapsed ? "+"
                            : (fillerPlayer.isPaused() ? "[" : "-");
                    String suffix = elapsed ? ""
                            : (fillerPlayer.isPaused() ? "]" : "");
                    fillerTimerVFD.setTime(String.format("%s%d:%02d%s", prefix, m, s, suffix));
                }
                // flMiniWave doesn't self-animate — update its position here
                if (flMiniWave != null && fillerPlayer.isPlaying()) {
                    // The waveform cursor is moved here once per tick.
                    int _waveElapsed = fillerPlayer.getElapsedSeconds();
                    // Total = elapsed + remaining. Example: 30 + 90 = 120, so the cursor sits at
                    // 0.25.
                    int _waveTotal   = _waveElapsed + fillerPlayer.getTimeRemainingSeconds();
                    // A zero total would divide by zero, so the position is left as it was.
                    if (_waveTotal > 0)
                        flMiniWave.setPosition((float) _waveElapsed / _waveTotal);
                }
                // Filler playlist auto-refresh: detect track changes and
                // repaint the display view if it's active.
                if (fillerPlaylist != null) {
                    // lastFillerIdx is a one-element array so this lambda can change it; it
                    // records the index seen on the previous tick.
                    int curIdx = fillerPlaylist.getCurrentIndex();
                    // The filler view is refreshed only when the index changes and that view is
                    // showing.
                    if (curIdx != lastFillerIdx[0]) {
                        lastFillerIdx[0] = curIdx;
                        if (pp != null && pp.isShowingFiller()) {
                            pp.updateFillerView();
                        }
                    }
                }
            } else {
                // Filler not playing — park the display.
                fillerTimerVFD.setTime("0:00");
                // Rewinds the waveform cursor while nothing plays.
                if (flMiniWave != null) flMiniWave.setPosition(0f);
                // Clear stale tracking so next playback triggers an initial refresh
                if (lastFillerIdx[0] != -1) {
                    // Reset once when playback stops and refresh the view. The next playback then
                    // differs from -1 and triggers a fresh refresh.
                    lastFillerIdx[0] = -1;
                    if (pp != null && pp.isShowingFiller()) {
                        pp.updateFillerView();
                    }
                }
            }
        }).start();
        // ── end countdown timer ───────────────────────────────────────

        // Add everything to window
        mainContentPanel.add(mp, "grow");

        // View the Frame contents
        f.pack();

        // Setup and show the JFrame
        Dimension dim = Toolkit.getDefaultToolkit().getScreenSize();
        // The default size is 80% of the screen. Example: 1920 × 1080 gives 1536 × 864.
        int screenWidth = (int) dim.getWidth();
        int screenHeight = (int) dim.getHeight();
        // set our initial size at 80% of the screensize
        f.setSize((int) (screenWidth * 0.8), (int) (screenHeight * 0.8));

        // Restore main window geometry (skip off-screen rectangles)
        try {
            // Missing keys return the sentinels MIN_VALUE or -1, which mean "not saved".
            WindowLayoutConfig cfg = WindowLayoutConfig.get();
            // Position and size are read together; position and width decide whether a migration
            // from Preferences is attempted.
            int wx = cfg.getInt("mainWindow.x", Integer.MIN_VALUE);
            int wy = cfg.getInt("mainWindow.y", Integer.MIN_VALUE);
            int ww = cfg.getInt("mainWindow.w", -1);
            int wh = cfg.getInt("mainWindow.h", -1);
            int wState = cfg.getInt("mainWindow.state", 0);
            // Migration: if JSON was empty but registry has values, promote them
            if (wx == Integer.MIN_VALUE || ww <= 0) {
                // Falls back to Preferences only when the layout config lacks a position or width.
                // Nothing is written back here; the move and resize listeners save new values
                // later.
                Preferences wp = Preferences.userNodeForPackage(Main.class);
                wx = wp.getInt("mainWindow.x", Integer.MIN_VALUE);
                wy = wp.getInt("mainWindow.y", Integer.MIN_VALUE);
                ww = wp.getInt("mainWindow.w", -1);
                wh = wp.getInt("mainWindow.h", -1);
                wState = wp.getInt("mainWindow.state", 0);
                if (wx != Integer.MIN_VALUE && ww > 0) {
                    System.out.println("[Main] Migrated window geometry from registry");
                }
            }
            // Only sizes over 100 × 100 with a known position are restored. Example: a saved 50 ×
            // 400 is ignored and the 80% default stays.
            if (ww > 100 && wh > 100 && wx != Integer.MIN_VALUE) {
                Rectangle saved = new Rectangle(wx, wy, ww, wh);
                // A rectangle that is not visible on any screen keeps the default geometry.
                if (WindowLayoutConfig.isRectangleVisibleOnScreen(saved)) {
                    f.setBounds(saved);
                } else {
                    System.out.println("[Main] Saved window position off-screen, using default");
                }
            }
            // Any maximized bit (vertical or horizontal) restores as fully maximized
            if ((wState & (Frame.MAXIMIZED_VERT | Frame.MAXIMIZED_HORIZ)) != 0) {
                // Either maximized bit restores as fully maximized; for example, MAXIMIZED_HORIZ
                // alone still gives MAXIMIZED_BOTH.
                f.setExtendedState(Frame.MAXIMIZED_BOTH);
            }
        } catch (Exception ignored) { System.err.println("[WARN] Caught " + ignored.getMessage());
        }
        // Shown only after size and state are applied, to avoid a visible jump.
        f.setVisible(true);
        // Save geometry on move/resize/state-change for the main window
        f.addComponentListener(new ComponentAdapter() {

            public void componentMoved(ComponentEvent e) { save(); }

            public void componentResized(ComponentEvent e) { save(); }

            private void save() {
                // Nothing is saved while either maximized bit is set, so the stored rectangle
                // stays the normal, restorable size.
                if ((f.getExtendedState() & Frame.MAXIMIZED_BOTH) != 0) return;
                WindowLayoutConfig cfg = WindowLayoutConfig.get();
                cfg.setInt("mainWindow.x", f.getX());
                cfg.setInt("mainWindow.y", f.getY());
                cfg.setInt("mainWindow.w", f.getWidth());
                cfg.setInt("mainWindow.h", f.getHeight());
            }
        });
        // The extended state is saved on every change and read back as "mainWindow.state" at the
        // next start.
        f.addWindowStateListener(ev ->
            WindowLayoutConfig.get().setInt("mainWindow.state", f.getExtendedState()));
        // Register this frame as a snap anchor for float windows.
        WindowSnapController.registerAnchor(f);

        // Registration nag — shown at startup while unlicensed.
        SwingUtilities.invokeLater(() -> {
            // Queued after the frame is shown. An unlicensed copy gets the about pane in nag mode,
            // created here if it does not exist yet.
            if (!LicenseManager.get().isLicensed()) {
                if (aboutPane == null) {
                    aboutPane = new AboutPane(f, errorLog, null);
                }
                aboutPane.showAsNag();
            }
        });
        // The close box does nothing by itself; the listener below asks first and exits only
        // through closeDown.
        f.setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
        WindowListener wl = new WindowAdapter() {

            public void windowClosing(WindowEvent e) {
                // Only Yes proceeds; closeDown ends with System.exit.
                int response = SkinnedOptionPane.showConfirmDialog(f,
                        "Are you sure you want to exit QUP Karaoke Engine?",
                        "Confirm Exit");
                if (response == JOptionPane.YES_OPTION) {
                    closeDown();
                }
            }
        };
        f.addWindowListener(wl);

        // Update the table display
        fp.updateFilelistPane();
        // Both song lists are refreshed once, now that all registrations are done.
        fp.updateTricerasoftSonglistPane();

        // Flush the current layout config to disk.
        WindowLayoutConfig.get().flush();

        // Restore the media library's saved state.
        if (mediaLibrary != null) mediaLibrary.restoreState();

        // Start the background media length scan.
        if (dbm != null && fp != null) {
            // The backfiller scans the library for lengths in the background. When the karaoke
            // table exists, it receives the remaining count through the callback.
            lengthBackfiller = new LibraryLengthBackfiller(dbm, fp);
            if (fp.getKaraokeTablePanel() != null) {
                // The callback reports how many files remain to be indexed.
                lengthBackfiller.setRemainingCallback(n ->
                    fp.getKaraokeTablePanel().setIndexingRemaining(n));
            }
            lengthBackfiller.start();
        }

        // Update display every 5 seconds
        Timer updateTimer = new Timer(5000, new updateListener());

        // Every 5 s the timer calls updateDisplay on the event thread through updateListener.
        updateTimer.start();
        // Every 30 s stats are reported, but only while the session is open.
        Timer updateServerStats = new Timer(30000, new updateServerStatsListener());
        updateServerStats.start(); // every 30 seconds

        ActionListener getNextFiller = new ActionListener() {

            public void actionPerformed(ActionEvent evt) {
                // Use SwingWorker to avoid locking the GUI thread
                GetNextFiller gnf = new GetNextFiller();
                gnf.execute();
            }
        };

        if (cp.ncp.OSC_ENABLED) {
            // The receive port is parsed with safeParseInt, so an unparsable setting becomes port
            // 0.
            oscReceiver = new OSCReceiver(safeParseInt(cp.ncp.OSC_RECEIVE_PORT), this);
            oscReceiver.startReceiver();
            oscReceiver.updateOSCRecieveListeners();
        }

        // Set filler volume bar from config
        fillerVolumeBar.setValue(cp.kcp.FILLER_MUSIC_VOLUME);
        // The filler volume bar has just been set from the loaded config; setting the value fires
        // the volume listeners if it changed.
        fillerControlPanel.setVisible(true);

        // Goes to the web-server notice logger, whose handler was attached at the start of the
        // constructor.
        logNoticeToWebserver.log(Level.INFO, "System Startup @ " +
            cp.kcp.VENUE_NAME + " @ " + Calendar.getInstance().getTime() +
            " (server local time)");
    }

    /**
     * Shutdown order: record the license session end, flush layout changes, stop the backfiller,
     * end the session log, and let each pane save and close. Then stop filler playback and save
     * its queue, shut down plugins, save CDG preferences, take an optional backup, and close the
     * media database last. System.exit then runs the shutdown hook, which saves karaoke
     * preferences again.
     */
    private void closeDown(){
        // Record session end
        LicenseManager.get().recordSessionEnd();

        // Flush any dock/undock changes to disk
        WindowLayoutConfig.get().flush();

        // Stop length backfiller
        if (lengthBackfiller != null) lengthBackfiller.stop();

        // End session recording before closing
        if (sessionLogger != null && sessionLogger.isActive()) {
            sessionLogger.endSession();
        }

        // Close databases and Save modified config
        fp.closeDown();
        rp.closeDown();
        pp.closeDown();
        // Close rotation debug file if open
        pe.closeRotationDebugFile();
        cp.closeDown();

        // Stop filler playback and save playlist
        if (fillerPlayer != null) fillerPlayer.shutdown();
        // The queue is saved after the player has shut down, so the saved state is final.
        if (fillerPlaylist != null) fillerPlaylist.save();

        // Shutdown plugins
        PluginLoader.shutdownPlugins();

        // CDG preferences are saved directly. This assumes the player created its CDG display.
        mpg.CDGDisplay1.savePreferences();
        // The backup is taken before the media database is closed.
        if (cp.dcp.SAVE_ON_EXIT)
            backupDB();

        // Close unified media database
        if (fp != null && fp.dbm != null) {
            // The media database is closed only after the backup above.
            fp.dbm.closeMediaDatabase();
        }

        System.out.println("System saved & shutdown normally. Exiting.");
        // Ends the JVM; registered shutdown hooks still run.
        System.exit(0);
    }

    /** Draw a simple "i" (about) icon as a BufferedImage. Blue circle with white "i". */
    private ImageIcon makeAboutIcon(int size) {
        // Drawn with antialiasing on a transparent ARGB image. Example for size 20: circle 0 to
        // 19; dotR 2, so the dot is drawn at (8,2) as 4 × 4; the stem is 2 px wide at x 9, from y
        // 8 for 20 − 8 − 3 = 9 px.
        BufferedImage img = new BufferedImage(size, size, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = img.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);

        // Filled circle background
        g.setColor(new Color(65, 105, 225)); // royal blue
        g.fillOval(0, 0, size - 1, size - 1);

        // White "i" glyph centered
        g.setColor(Color.WHITE);
        // max(1, …) keeps the dot and stem visible at very small sizes.
        int dotR = Math.max(1, size / 8);
        g.fillOval(size / 2 - dotR, size / 5 - dotR, dotR * 2, dotR * 2);
        int stemW = Math.max(1, size / 7);
        int stemTop = size * 2 / 5;
        // The stem ends size/6 above the bottom edge.
        g.fillRect(size / 2 - stemW / 2, stemTop, stemW, size - stemTop - size / 6);
        g.dispose();
        return new ImageIcon(img);
    }

    /**
     * Loads an image from a URL and rescales it to x × y.
     */
    public ImageIcon scaledImageIcon(URL imgName, int x, int y) {
        ImageIcon ic1 = new ImageIcon(imgName);
        Image img1 = ic1.getImage();
        // SCALE_SMOOTH favours quality over speed; these icons are scaled once at startup.
        Image img2 = img1.getScaledInstance(x, y, Image.SCALE_SMOOTH);
        ImageIcon ic = new ImageIcon(img2);
        return ic;
    }

    /**
     * Swing Timer listener, so updateDisplay runs on the event thread.
     */
    private class updateListener implements ActionListener {

        public void actionPerformed(ActionEvent e) {
            updateDisplay();
        }
    }

    private class updateServerStatsListener implements ActionListener {

        public void actionPerformed(ActionEvent e) {
            // Only report while the session is open
            if (accounting.getSessionEndTime().equals("0")) {
                updateServerStats();
            }
        }
    }

    /**
     * 24-hour time, split on ':' into hour, minute and second fields.
     */
    Format formatter = new SimpleDateFormat("HH:mm:ss");
    String patternStr = "\\:";
    /**
     * Text styles for the log panes: Helvetica 14 pt, black for normal entries and red for errors.
     */
    static SimpleAttributeSet BLACK = new SimpleAttributeSet();
    static SimpleAttributeSet RED = new SimpleAttributeSet();

    static {
        StyleConstants.setForeground(BLACK, Color.black);
        StyleConstants.setFontFamily(BLACK, "Helvetica");
        StyleConstants.setFontSize(BLACK, 14);
        StyleConstants.setForeground(RED, Color.red);
        StyleConstants.setFontFamily(RED, "Helvetica");
        StyleConstants.setFontSize(RED, 14);
    }

    /**
     * Runs every 5 s. It first handles the session closing and automatic restart, then rewrites
     * the queue capsules and status text, then the accounting labels.
     */
    private void updateDisplay() {

        // did admin change session close time?
        if (lastCloseTime != KaraokeConfigPane.CLOSING_TIME) {
            // A changed closing time reopens the session and clears any recorded end.
            lastCloseTime = KaraokeConfigPane.CLOSING_TIME;
            pe.sessionClosed = false;
            accounting.clearSessionEnd();
        }

        // The session ends once it is closed and the playlist is empty. Final stats are pushed and
        // the playlist is updated; the end time then stops being "0", so this runs once.
        if (accounting.getSessionEndTime().equals("0") && (pe.sessionClosed && pe.getPlaylistSize() == 0)) {
            // Recorded before the stats push so the report sees the session end.
            accounting.setSessionEnd();
            updateServerStats();
            pe.updatePlaylist();
        }

        Date date = new Date();
        // Current wall-clock time as "HH:mm:ss".
        String s = formatter.format(date);
        String fields[] = s.split(patternStr);

        int hours = Integer.parseInt(fields[0]);
        int minutes = Integer.parseInt(fields[1]);
        int seconds = Integer.parseInt(fields[2]);
        // Seconds since midnight. Example: 21:15:03 gives 21 × 3600 + 15 × 60 + 3 = 76503.
        int currentTime = (((hours * 3600) + (minutes * 60)) + seconds);

        // Do not restart a session more than once a minute, avoids the 00:00 ->
        // 00:00:XX conflict
        if (lastAutoRestartSessionTime == -1 || (int) (date.getTime() / 1000) >= lastAutoRestartSessionTime + 60) {
            // Guarded so at most one automatic restart happens per 60 s.
            int currentSessionRestartTime = (cp.kcp.RESTART_SESSION_TIME * 60);
            // The setting is in minutes after midnight and matches within ±30 s. Example: 360
            // gives 21600, so restarts happen when 21570 < t < 21630; the 5 s timer hits that
            // window about 12 times, and the guard allows one.
            if (currentTime < currentSessionRestartTime + 30 && currentTime > currentSessionRestartTime - 30) {
                // Stamped before restarting, so the ticks that follow inside the window are
                // blocked.
                lastAutoRestartSessionTime = (int) (date.getTime() / 1000);
                restartSession();

            }
        }

        // Update the status-bar readouts.
        {
            SkinTheme _st = SkinTheme.get();
            int _waitH = 0; int _waitM = 0;
            if (pe != null) {
                // Total queued minutes split into hours and minutes. Example: 135 gives "2h 15m".
                int qSize = pe.getPlaylistSize();
                int totalMins = pe.getTotalSongQueuedTimeMinutes();
                _waitH = totalMins / 60;
                _waitM = totalMins % 60;
                updateStatusCapsule(queueVFDLabel, String.valueOf(qSize), _st.textPrimary);
                updateStatusCapsule(waitVFDLabel, _waitH + "h " + _waitM + "m", _st.textPrimary);
            }
            // Wait string for the statusLabel messages below
            final String _waitStr = _waitH + "h " + _waitM + "m";
            // A venue that never closes clears any session end and always shows the ready message.
            if (cp.kcp.NEVER_CLOSES) {
                if (!accounting.getSessionEndTime().equals("0")) {
                    accounting.clearSessionEnd();
                }
                statusLabel.setForeground(_st.textActive);
                statusLabel.setText("Status: We're ready for singers  -  " + pe.getPlaylistSize()
                        + " songs in queue  -  total time " + (pe.getTotalSongQueuedTimeMinutes() / 60) + "h "
                        + (pe.getTotalSongQueuedTimeMinutes() % 60) + "m  -  wait " + _waitStr);
                timeLeftLabel.setText("");
            } else {
                // songQueuesLeft picks the message: 1 or fewer shows SOLD OUT in red, 2 to 10 uses
                // the VFD colour, and above 10 uses the active colour.
                int myTest = pe.songQueuesLeft();
                // At 1 or fewer the recorded session end is left as it is.
                if (myTest <= 1) {
                    statusLabel.setForeground(_st.vuRed);
                    statusLabel.setText("Status: SOLD OUT!  -  " + pe.getPlaylistSize()
                            + " songs in queue  -  total time " + (pe.getTotalSongQueuedTimeMinutes() / 60) + "h "
                            + (pe.getTotalSongQueuedTimeMinutes() % 60) + "m  -  wait " + _waitStr);
                    timeLeftLabel.setText("");
                } else {
                    if (!accounting.getSessionEndTime().equals("0")) {
                        accounting.clearSessionEnd();
                    }

                    // More than 10 free slots uses the calm colour; 10 or fewer warns with the VFD
                    // colour.
                    if (myTest > 10) {
                        statusLabel.setForeground(_st.textActive);
                    } else {
                        statusLabel.setForeground(_st.vfdOn);
                    }
                    statusLabel.setText("Status: We have room for " + pe.songQueuesLeft() + " more singers  -  "
                            + pe.getPlaylistSize() + " songs in queue  -  total time "
                            + (pe.getTotalSongQueuedTimeMinutes() / 60) + "h "
                            + (pe.getTotalSongQueuedTimeMinutes() % 60) + "m  -  wait " + _waitStr);
                    timeLeftLabel.setText("");
                }

            }
        }

        // Accounting labels are refreshed on every tick, in every status branch.
        updateAccountingLabels();
    }

    /**
     * Copies listed resources from the class path into APP_HOME. CSS and JS go to www, M3U to
     * fillerTracks, a DLL to the working directory, and everything else to lib. Missing resources
     * are skipped. Existing non-empty files are kept, but CSS and JS are always overwritten. The
     * bundled www and skins trees are extracted afterwards.
     */
    private static boolean loadResources() {
        ArrayList<String> resources = new ArrayList<String>();

        resources.add("AbsoluteLayout.jar");
        resources.add("jl1.0.jar");
        resources.add("miglayout-3.7.1.jar");
        resources.add("mp3spi1.9.4.jar");

        resources.add("commons-compress-1.5.jar");
        resources.add("commons-io-2.4.jar");
        resources.add("mail.jar");
        resources.add("tritonus_share.jar");

        // Starter database
        resources.add("qupkaraokeks");
        resources.add("playlist_style.css");
        resources.add("frame_style.css");
        resources.add("rotation.css");
        resources.add("update.js");
        resources.add("javaosc.jar");
        resources.add("javaoscfull.jar");
        resources.add("gson-2.2.1.jar");
        resources.add("playlist.m3u");

        resources.add("salade.ttf");

        File f = null;
        // mkdir creates a single level, so APP_HOME must already exist.
        appFile("lib").mkdir();
        appFile("www").mkdir();
        appFile("fillerTracks").mkdir();
        // Each resource has its own try, so one failure is printed and the rest continue.
        for (int i = 0; i < resources.size(); i++) {
            try {
                InputStream is = Main.class.getResourceAsStream("res/" + resources.get(i));
                if (is != null) {
                    // The target path is chosen by extension, and the same choice is repeated for
                    // the output stream below.
                    if (resources.get(i).endsWith(".dll")) {
                        f = new File(resources.get(i));
                    } else if (resources.get(i).endsWith(".css") || resources.get(i).endsWith(".js")) {
                        f = appFile("www/" + resources.get(i));
                    } else if (resources.get(i).endsWith(".m3u")) {
                        f = appFile("fillerTracks/" + resources.get(i));
                    } else {
                        f = appFile("lib/" + resources.get(i));
                    }
                    // Any missing non-CSS target marks a first run.
                    if (!f.toString().endsWith(".css") && !f.exists())
                        firstrun = true;
                    // CSS and JS files always overwrite
                    boolean alwaysOverwrite = resources.get(i).endsWith(".css") || resources.get(i).endsWith(".js");
                    // Non-empty existing files are kept so a local change survives. An empty file
                    // counts as missing and is rewritten.
                    if (!alwaysOverwrite && f.exists() && f.length() > 0) {
                        is.close();
                    } else {
                        OutputStream os = null;
                        if (resources.get(i).endsWith(".dll")) {
                            os = new FileOutputStream(resources.get(i));
                        } else if (resources.get(i).endsWith(".css") || resources.get(i).endsWith(".js")) {
                            os = new FileOutputStream(appFile("www/" + resources.get(i)));
                        } else if (resources.get(i).endsWith(".m3u")) {
                            os = new FileOutputStream(appFile("fillerTracks/" + resources.get(i)));
                        } else {
                            os = new FileOutputStream(appFile("lib/" + resources.get(i)));
                        }
                        byte[] buffer = new byte[4096];
                        int length;
                        // 4 KB copy loop that stops when read returns 0 or -1.
                        while ((length = is.read(buffer)) > 0) {
                            os.write(buffer, 0, length);
                        }
                        os.close();
                        is.close();
                    }
                }
            } catch (Exception e) {
                e.printStackTrace(System.err);
            }
        }
        // Extract bundled resources from JAR (www/ and skins/) to run directory
        extractBundledDir("www");
        // Runs after the single files, so the www directory already exists.
        extractBundledDir("skins");
        return true;
    }

    /** Extract a directory tree from the running JAR to the run directory. */
    private static void extractBundledDir(String dirName) {
        // Works only from a packaged JAR. Every non-directory entry under "dirName/" is copied to
        // the same relative path under APP_HOME, unless that file already exists.
        try {
            File jarFile = new File(Main.class.getProtectionDomain()
                    .getCodeSource().getLocation().toURI());
            // From a class directory the code source is not a file, so there is nothing to
            // extract.
            if (!jarFile.isFile()) return; // running from IDE, not JAR
            try (JarFile jar = new JarFile(jarFile)) {
                Enumeration<JarEntry> entries = jar.entries();
                while (entries.hasMoreElements()) {
                    JarEntry entry = entries.nextElement();
                    String name = entry.getName();
                    // The trailing slash stops "www" from also matching names such as "wwwx/...".
                    if (!name.startsWith(dirName + "/") || entry.isDirectory()) continue;
                    File outFile = appFile(name);
                    // Existing files are never overwritten, so local edits survive, and a newer
                    // copy in the JAR is not extracted over them.
                    if (outFile.exists()) continue; // already extracted
                    // Parent folders are created for nested entries.
                    outFile.getParentFile().mkdirs();
                    try (InputStream is = jar.getInputStream(entry);
                         FileOutputStream os = new FileOutputStream(outFile)) {
                        byte[] buf = new byte[4096]; int len;
                        while ((len = is.read(buf)) > 0) os.write(buf, 0, len);
                    }
                }
            }
        } catch (Exception e) {
            System.out.println("extractBundledDir(" + dirName + "): " + e.getMessage());
        }
    }

    /**
     * Each label is "$" plus whatever the Accounting getter returns; any number formatting comes
     * from Accounting.
     */
    public void updateAccountingLabels() {
        queueCredits.setText("$" + accounting.getTotalSongCreditsUsed());
        songPurchase.setText("$" + accounting.getTotalSongPurchaseCreditsUsed());
        songProfit.setText("$" + accounting.getSongPurchaseProfit());
        dbvCredits.setText("$" + accounting.getTotalDBVCreditsAdded());
        barCredits.setText("$" + accounting.getTotalBarCreditsAdded());
        bribeCredits.setText("$" + accounting.getTotalBribeCredits());

        // Mirror to AboutPane if it's been instantiated
        if (aboutPane != null) {
            // Only the four value labels are mirrored; captions were copied when the pane was
            // created.
            aboutPane.queueCredits.setText(queueCredits.getText());
            aboutPane.dbvCredits.setText(dbvCredits.getText());
            aboutPane.barCredits.setText(barCredits.getText());
            aboutPane.bribeCredits.setText(bribeCredits.getText());
        }
    }

    /**
     * The old session log is closed first, then the backup is taken so it holds the previous
     * session's data. After that the playlist and rotation are cleared, the session reopened,
     * accounting reset, the optional external update run, the playlist pushed, and a new log
     * started. It returns true in every case.
     */
    private boolean restartSession() {
        // End current session log before clearing
        if (sessionLogger != null && sessionLogger.isActive()) {
            sessionLogger.endSession();
        }
        // The backup is optional, controlled by a database setting.
        if (cp.dcp.SAVE_ON_NEW_SESSION) {
            backupDB();
        }
        // Playlist and rotation are cleared together so neither refers to entries the other has
        // dropped.
        pe.clearCurrentPlaylist();
        re.clearCurrentRotation();
        pe.sessionClosed = false;
        accounting.reset();
        if (cp.tcp.UPDATE_TRICERA_ON_NEW_SESSION) {
            cp.tcp.updateTriceraDatabaseFromExternal();
        }
        // Pushes the cleared playlist so anything following it sees the new session.
        pe.updatePlaylist(); // tell server we've restarted the session
        // Start a fresh session log
        if (sessionLogger != null) {
            sessionLogger.startSession();
        }
        // No step reports failure, so the result is always true.
        return true;
    }

    /**
     * Public entry for callers outside the class; it returns true like restartSession.
     */
    public boolean restartSessionExternal() {
        restartSession();
        return true;
    }

    /**
     * A non-empty name marks the player as PLAYING and fills every now-singing display. Null or
     * empty resets them to STOPPED and blank. The labels are created in the constructor, so this
     * must not run before construction.
     */
    public static void updateNowSingingLabel(String singersName) {
        SkinTheme _st = SkinTheme.get();
        // The empty string is treated the same as null, which means no singer.
        if (singersName != null && !singersName.isEmpty()) {
            nowSingingLabel.setText(singersName);
            nowSingingLabel.setForeground(_st.textActive);
            updateStatusCapsule(statusVFDLabel, "PLAYING", _st.vuGreen);
            if (mpg != null) mpg.nowSingingVFD.setText(singersName);
            kjNowSingingVFD.setText(singersName);
            // Update kHz label from current playback sample rate
            if (kjKhzLabel != null && mpg != null && mpg.playerEngine != null) {
                // The sample rate is rounded to whole kHz. Example: 44100 gives 44 kHz, 48000
                // gives 48 kHz.
                int khz = Math.round(mpg.playerEngine.getPlaybackSampleRate() / 1000f);
                kjKhzLabel.setText(khz + " kHz");
            }
            // Attach the player engine to the karaoke mini waveform on every song start.
            if (kjMiniWave != null && mpg != null && mpg.playerEngine != null) {
                // Re-attached at every song start so the waveform follows the engine now playing.
                kjMiniWave.registerPlayerEngine(mpg.playerEngine);
            }
        } else {
            // Resets the caption, colour, status capsule and both VFDs to the idle state.
            nowSingingLabel.setText("Song Status: No song currently playing");
            nowSingingLabel.setForeground(_st.textDim);
            updateStatusCapsule(statusVFDLabel, "STOPPED", _st.textDim);
            if (mpg != null) mpg.nowSingingVFD.setText("");
            kjNowSingingVFD.setText("");
        }
    }

    /**
     * Writes a zip named by the current epoch milliseconds into data/db/backups, so each call
     * makes a new file. Errors are printed and ignored.
     */
    public static void backupDB() {
        File outputdir = appFile("data/db/backups");
        outputdir.mkdirs();
        try {
            // write the contents of the database to a file
            Calendar cal = Calendar.getInstance();
            // The millisecond timestamp keeps file names unique and sorts them by time.
            String outFilename = outputdir.getPath() + File.separator + cal.getTimeInMillis() + ".zip";

            ZipOutputStream zos = new ZipOutputStream(new FileOutputStream(outFilename));
            // the SQLite file and its WAL (transactions not yet checkpointed)
            for (String name : new String[] {"AKDJDB.sqlite", "AKDJDB.sqlite-wal"}) {
                // The database file and its WAL are both stored when present, because unmerged
                // transactions live in the WAL. A missing file is skipped, and if neither exists
                // the zip is empty.
                File db = appFile("data/db/" + name);
                if (db.exists()) {
                    zos.putNextEntry(new ZipEntry(name));
                    // Streams straight into the open entry; the next putNextEntry closes it.
                    java.nio.file.Files.copy(db.toPath(), zos);
                }
            }
            // Closing writes the zip's central directory; without it the archive cannot be read.
            zos.close();
        } catch (Exception e) {
            e.printStackTrace(System.err);
        }
    }

    /**
     * Zips every file under dir2zip into zos, recursing into subfolders. Entry names are the file
     * paths as built from dir2zip; for example, "data/db" holding "a.txt" gives the entry
     * "data/db/a.txt".
     */
    public static void zipDir(String dir2zip, ZipOutputStream zos) {
        try {
            File zipDir = new File(dir2zip);
            // get a listing of the directory content
            String[] dirList = zipDir.list();
            // list() returns null when the path is not a readable directory, and then nothing is
            // added.
            if (dirList == null) {
                return;
            }
            byte[] readBuffer = new byte[2156];
            int bytesIn = 0;
            // loop through dirList, and zip the files
            for (int i = 0; i < dirList.length; i++) {
                // Subfolders recurse into the same stream, so the whole tree ends up in one
                // archive.
                File f = new File(zipDir, dirList[i]);
                if (f.isDirectory()) {
                    String filePath = f.getPath();
                    zipDir(filePath, zos);
                    continue;
                }
                FileInputStream fis = new FileInputStream(f);
                // The entry name keeps the dir2zip prefix, so extraction rebuilds that relative
                // structure.
                ZipEntry anEntry = new ZipEntry(f.getPath());
                zos.putNextEntry(anEntry);
                while ((bytesIn = fis
                        .read(readBuffer)) != -1) {
                    zos.write(readBuffer, 0, bytesIn);
                }
                fis.close();
            }
        } catch (Exception e) {
            e.printStackTrace(System.err);
        }
    }

    /**
     * Returns 0 for null or any text Integer.parseInt rejects. Surrounding spaces are not trimmed,
     * so " 80" also gives 0, which the port checks then treat as invalid.
     */
    private int safeParseInt(String s) {
        int i = 0;
        try {
            // Example: "8443" gives 8443.
            i = Integer.parseInt(s);
        } catch (Exception e) {
            i = 0;
        }
        return i;
    }

    /**
     * Appends without adding a newline, so callers supply their own line breaks. Error entries are
     * red and turn the log buttons red.
     */
    public static void addEntryToTriceraLog(String entry, boolean error) {
        // Requires the constructor to have created the pane.
        Document doc = triceraLog.getDocument();
        try {
            // The red buttons signal that an error was logged.
            if (error) {
                doc.insertString(doc.getLength(), entry, RED);
                if (triceraButton != null) {
                    triceraButton.setForeground(Color.red);
                }
                if (systemLogsButton != null) {
                    systemLogsButton.setForeground(Color.red);
                }
            } else {
                doc.insertString(doc.getLength(), entry, BLACK);
            }
        } catch (BadLocationException ex) {
            System.out.println("addEntryToTriceralog exception");
            ex.printStackTrace(System.err);
        }
    }

    /**
     * Same as the other log, but a newline is added after every entry.
     */
    public static void addEntryToErrorLog(String entry, boolean error) {
        Document doc = errorLog.getDocument();
        try {
            if (error) {
                // Error entries get a newline, red text and red buttons.
                doc.insertString(doc.getLength(), entry + "\n", RED);
                if (errorButton != null) {
                    errorButton.setForeground(Color.red);
                }
                if (systemLogsButton != null) {
                    systemLogsButton.setForeground(Color.red);
                }
            } else {
                doc.insertString(doc.getLength(), entry + "\n", BLACK);
            }
        } catch (BadLocationException ex) {
            System.out.println("addEntryToErrorlog exception");
            ex.printStackTrace(System.err);
        }
    }

    /**
     * Each call starts a new short-lived thread so the network call never blocks the event thread.
     */
    public void updateServerStats() {
        try {
            CallServer cs = new CallServer();
            // Named so it is easy to spot in thread dumps.
            Thread t = new Thread(cs, "Server-Stats-Update");
            t.start();
        } catch (Exception e) {
            e.printStackTrace(System.err);
        }
    }

    /**
     * Sends the current rotation size through the stats client; failures are printed only.
     */
    class CallServer implements Runnable {

        public void run() {
            try {
                // The rotation size is read on the worker thread when it runs.
                httpClient.updateStats(re.getRotationSize());
            } catch (Exception e) {
                e.printStackTrace(System.err);
            }
        }
    }

    /**
     * The relay is started on its own thread; startup continues at once.
     */
    public void startYaler() {
        try {
            RunYaler ry = new RunYaler();
            Thread ryt = new Thread(ry, "Yaler-Relay");
            ryt.start();
        } catch (Exception e) {
            e.printStackTrace(System.err);
        }
    }

    /**
     * Runnable whose only work is building the relay object.
     */
    class RunYaler implements Runnable {

        public void run() {
            // The relay's constructor, and any blocking it does, happens on this thread.
            yaler = new Yaler();
        }
    }

    /**
     * Milliseconds since main recorded bootTime. It returns 0 before that or on any error.
     */
    public static long getUptime() {
        long upTime = 0;
        // An unset boot time gives 0 instead of a huge value measured from the epoch.
        if (bootTime < 1) {
            return 0;
        }

        try {
            // Example: a boot 90,000 ms ago returns 90000.
            upTime = (new Date().getTime() - bootTime);
            return upTime;
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * Texts longer than 45 characters are cut to their first 44. A 50-character URL shows 44, and
     * a 45-character one is kept whole.
     */
    public static void updateFillerUrl(String newURL) {
        // The limit applies before the label's text is set.
        if (newURL.length() > 45) {
            newURL = newURL.substring(0, 44);
        }
        fillerUrl.setText(newURL);
    }

    /**
     * Same 45/44 cut as the URL, applied to both the label and the scrolling VFD.
     */
    public static void updateFillerTrack(String newTrack) {
        if (newTrack.length() > 45) {
            newTrack = newTrack.substring(0, 44);
        }
        fillerTrack.setText(newTrack);
        // The VFD is checked for null before its text is set.
        if (fillerVFD != null) fillerVFD.setText(newTrack);
    }

    /**
     * Moves to the next filler track on a SwingWorker background thread instead of the event
     * thread.
     */
    class GetNextFiller extends SwingWorker<String, Void> {

        protected String doInBackground() throws Exception {
            // With no filler player this does nothing.
            if (fillerPlayer != null) {
                fillerPlayer.next();
            }
            // The returned value is not read anywhere in the document.
            return "FALSE";
        }

        /**
         * Nothing to update once the background step finishes.
         */
        protected void done() {
        }
    }

    // VOLUME SLIDER LISTENER CLASS
    public class VolumeBarListener implements ChangeListener {

        /**
         * Each change updates the label text, the filler player volume and, when a sender exists,
         * an OSC message carrying the volume.
         */
        public void stateChanged(ChangeEvent e) {
            int vol = fillerVolumeBar.getValue();
            // Example: 65 gives "Volume: 65".
            fillerVolumeLabel.setText("<html><FONT COLOR=#4169E1>Volume: " + vol + "</FONT></html>");
            if (fillerPlayer != null) fillerPlayer.setVolume(vol);

            // OSC is sent only when a sender exists, using the configured message address.
            if (oscSender != null) {
                Object[] oa = { vol };
                oscSender.sendOSCMessage(cp.ncp.OSC_FILLER_VOLUME_MESSAGE, oa);
            }
        }
    }

    /**
     * Builds a two-line HTML label: a small dim caption over a bold value. The caption is stored
     * on the label so updates can rebuild the HTML with only a new value.
     */
    private static JLabel makeStatusCapsule(String topLabel, String initValue, Color valColor) {
        JLabel lbl = new JLabel(formatCapsule(topLabel, initValue, valColor));
        lbl.setOpaque(true);
        lbl.setBackground(SkinTheme.get().panelBgDark);
        lbl.setHorizontalAlignment(SwingConstants.CENTER);
        lbl.setFont(new Font("SansSerif", Font.PLAIN, 9));
        // Store the top label so updateStatusCapsule can rebuild HTML
        lbl.putClientProperty("_topLabel", topLabel);
        return lbl;
    }

    /**
     * Colours are written as #RRGGBB. Example: Color(255,128,0) gives "#FF8000". The caption
     * always uses the skin's dim colour.
     */
    private static String formatCapsule(String top, String val, Color valColor) {
        // The caption colour is read from the skin on each call, so a skin change shows at the
        // next update.
        String tc = String.format("#%02X%02X%02X",
                SkinTheme.get().textDim.getRed(),
                SkinTheme.get().textDim.getGreen(),
                SkinTheme.get().textDim.getBlue());
        // The value colour is passed in by the caller.
        String vc = String.format("#%02X%02X%02X", valColor.getRed(), valColor.getGreen(), valColor.getBlue());
        return "<html><center>" +
               "<font color='" + tc + "' size='1'>" + top + "</font><br>" +
               "<font color='" + vc + "'><b>" + val + "</b></font>" +
               "</center></html>";
    }

    /**
     * Replaces the value and colour but keeps the stored caption; a label without one gets an
     * empty caption.
     */
    private static void updateStatusCapsule(JLabel lbl, String val, Color valColor) {
        if (lbl == null) return;
        // Reads the caption that makeStatusCapsule stored on the label.
        String top = (String) lbl.getClientProperty("_topLabel");
        if (top == null) top = "";
        lbl.setText(formatCapsule(top, val, valColor));
    }

    // ── UI helpers (used by panel classes) ───────────────────────────────

    /** Apply a raised 3D bevel border derived from the skin's panel background. */
    public static void applySkinBevel(JComponent c) {
        // Every bevel colour is derived from the skin's panel background and clamped to 0 to 255.
        // Example for (60,60,60): highlight (121,121,121) after two brighter() calls, inner
        // highlight (90,90,90), inner shadow (45,45,45), shadow (35,35,35).
        SkinTheme sk = SkinTheme.get();
        Color bg = sk.panelBg;
        // Each brighter() divides by 0.7: 60 gives 85, then 121.
        Color highlight = bg.brighter().brighter();
        // min keeps bright skins from overflowing. Example: 240 + 30 is capped at 255.
        Color hiInner = new Color(
            Math.min(255, bg.getRed() + 30),
            Math.min(255, bg.getGreen() + 30),
            Math.min(255, bg.getBlue() + 30));
        Color shadow = new Color(
            Math.max(0, bg.getRed() - 25),
            Math.max(0, bg.getGreen() - 25),
            Math.max(0, bg.getBlue() - 25));
        Color shInner = new Color(
            Math.max(0, bg.getRed() - 15),
            Math.max(0, bg.getGreen() - 15),
            Math.max(0, bg.getBlue() - 15));
        // The four colours are passed in the order highlight, inner highlight, inner shadow,
        // shadow.
        c.setBorder(BorderFactory.createBevelBorder(
            javax.swing.border.BevelBorder.RAISED, highlight, hiInner, shInner, shadow));
    }

    /**
     * Populate a popup menu with common app-level actions
     * (plugin tools, CDG message, session, preferences, about, exit).
     */
    public static void populateAppMenu(JPopupMenu menu) {
        // Adds items to whatever the caller already placed in the menu. A separator goes before
        // the plugin section only when items already exist.
        boolean hasExisting = menu.getComponentCount() > 0;
        // The plugin section appears only when a filler plugin or the genre tagger plugin is
        // loaded.
        boolean fillerPluginLoaded = !PluginLoader.getFillerPlugins().isEmpty();
        boolean genreTaggerLoaded = PluginLoader.getPlugin("com.cyvatix.genretagger") != null;

        // Plugin tools (only show section if at least one plugin is loaded)
        if (fillerPluginLoaded || genreTaggerLoaded) {
            // hasExisting is cleared once a separator is added, so at most one is inserted.
            if (hasExisting) {
                menu.addSeparator();
                hasExisting = false;
            }
            if (fillerPluginLoaded) {
                JMenuItem miAutoFiller = new JMenuItem("AutoFiller");
                miAutoFiller.addActionListener(e -> {
                    List<FillerPlugin> plugins =
                        PluginLoader.getFillerPlugins();
                    // Only the first loaded filler plugin is opened.
                    if (!plugins.isEmpty()) {
                        try {
                            // showWindow is looked up by name on the plugin's runtime class; if it
                            // is missing or throws, the error is logged.
                            Method show = plugins.get(0).getClass().getMethod("showWindow");
                            show.invoke(plugins.get(0));
                        } catch (Exception ex) {
                            System.err.println("AutoFiller showWindow() failed: " + ex.getMessage());
                        }
                    }
                });
                menu.add(miAutoFiller);
            }
            if (genreTaggerLoaded) {
                JMenuItem miGenreTagger = new JMenuItem("Genre Tagger");
                miGenreTagger.addActionListener(e -> {
                    // The plugin is fetched again at click time, since it could be unloaded after
                    // the menu was built.
                    QUPPlugin gtp =
                        PluginLoader.getPlugin("com.cyvatix.genretagger");
                    if (gtp != null) {
                        try {
                            Method show = gtp.getClass().getMethod("showWindow");
                            show.invoke(gtp);
                        } catch (Exception ex) {
                            System.err.println("GenreTagger showWindow() failed: " + ex.getMessage());
                        }
                    }
                });
                menu.add(miGenreTagger);
            }
        }

        // ── CDG Tools ──────────────────────────────────────────────────
        if (menu.getComponentCount() > 0) menu.addSeparator();

        // Sends a message through the CDG display's scroll text.
        JMenuItem miSendMessage = new JMenuItem("Send Message");
        miSendMessage.addActionListener(e -> {
            ScrollText st = null;
            // Without a CDG display the dialog is opened with a null scroll text.
            if (mpg != null && mpg.CDGDisplay1 != null) {
                st = mpg.CDGDisplay1.getScrollText();
            }
            SendMessageDialog dlg =
                new SendMessageDialog(f, st);
            dlg.setVisible(true);
        });
        // The CDG section is always present, whatever came before it.
        menu.add(miSendMessage);

        // ── Session ────────────────────────────────────────────────────
        JMenuItem miNewSession = new JMenuItem("New Session");
        miNewSession.addActionListener(e -> {
            // Same confirmation text as the toolbar's New Session button.
            int response = SkinnedOptionPane.showConfirmDialog(f,
                    "<html>This will reset the current session.<br><br>" +
                    "This CANNOT be undone, and all playlist and rotation entries will be cleared.<br><br>" +
                    "Do you want to continue?",
                    "New Session");
            // Also requires an instance, because this static helper may run before construction.
            if (response == JOptionPane.YES_OPTION && instance != null) {
                instance.restartSession();
            }
        });
        menu.add(miNewSession);

        // ── Navigation ─────────────────────────────────────────────────
        menu.addSeparator();

        // Preferences shows the settings window, brings it to the front and focuses it.
        JMenuItem miPreferences = new JMenuItem("Preferences");
        miPreferences.addActionListener(e -> {
            // Guarded because cp is static and null before construction.
            if (cp != null) { cp.setVisible(true); cp.toFront(); cp.requestFocus(); }
        });
        menu.add(miPreferences);

        JMenuItem miSingerDB = new JMenuItem("Singer Database");
        miSingerDB.addActionListener(e -> {
            // Opens a new singer database frame with this menu's own flags, using the file list's
            // database manager.
            if (fp != null && fp.dbm != null && instance != null) {
                SingerDatabaseFrame sdf =
                    new SingerDatabaseFrame(
                        f, "Singer Database", fp.dbm, false, false, instance.re);
                sdf.setVisible(true);
            }
        });
        menu.add(miSingerDB);

        // ── App ────────────────────────────────────────────────────────
        menu.addSeparator();

        JMenuItem miAbout = new JMenuItem("About");
        miAbout.addActionListener(e -> {
            // Creates the about pane lazily, the same way the toolbar button does.
            if (aboutPane == null) aboutPane = new AboutPane(f, errorLog, null);
            aboutPane.setVisible(true);
        });
        menu.add(miAbout);

        menu.addSeparator();

        // Exit asks for confirmation and then runs closeDown on the instance.
        JMenuItem miExit = new JMenuItem("Exit");
        miExit.addActionListener(e -> {
            int response = SkinnedOptionPane.showConfirmDialog(f,
                    "Are you sure you want to exit QUP Karaoke Engine?",
                    "Confirm Exit");
            if (response == JOptionPane.YES_OPTION && instance != null) {
                instance.closeDown();
            }
        });
        menu.add(miExit);
    }

    /**
     * Rebuild the main window content from the currently docked windows:
     * player on top, media library and playlist below (side by side in a
     * split pane when both are docked), or a failsafe dock panel when
     * nothing is docked.
     */
    private void rebuildMainLayout() {
        // p is emptied first so repeated rebuilds never leave stale slots behind.
        p.removeAll();

        // Player window (top)
        if (playerWindow != null) {
            // hmax pref caps the row at its preferred height.
            // hidemode 3: collapsed cells contribute 0 width/height to the grid.
            p.add(playerWindow.getDockedSlot(), "growx, growy 0, hmax pref, wrap, hidemode 3");
        }

        // Bottom: library + playlist — docked side-by-side in a horizontal
        // JSplitPane when both are docked, full-width when one is undocked.
        boolean mlDocked  = mediaLibrary  != null && mediaLibrary.isDocked();
        // Docked state is read fresh on every rebuild, so the layout follows the current state.
        boolean plDocked  = playlistWindow != null && playlistWindow.isDocked();
        // When both are docked, a new split pane is built on each rebuild.
        if (mlDocked && plDocked) {
            JSplitPane bottomSplit = new JSplitPane(
                JSplitPane.HORIZONTAL_SPLIT,
                mediaLibrary.getDockedSlot(),
                playlistWindow.getDockedSlot());
            bottomSplit.setBorder(null);
            bottomSplit.setContinuousLayout(true);
            // Extra width goes 60% to the library and 40% to the playlist.
            bottomSplit.setResizeWeight(0.6); // library slightly wider out of the box
            bottomSplit.setOneTouchExpandable(false);
            // Restore last-used divider position.
            int persistedPos = WindowLayoutConfig.get().getInt("docked.splitPos", -1);
            // Only a positive saved position is applied; -1 means none was saved, and the split
            // pane then places the divider itself.
            if (persistedPos > 0) bottomSplit.setDividerLocation(persistedPos);
            // Save whenever the divider moves.
            bottomSplit.addPropertyChangeListener(
                JSplitPane.DIVIDER_LOCATION_PROPERTY,
                e -> {
                    Object nv = e.getNewValue();
                    // Only positive positions are saved, and only while both windows are docked.
                    if (nv instanceof Integer && (Integer) nv > 0 && mediaLibrary.isDocked() && playlistWindow.isDocked())
                        WindowLayoutConfig.get().setInt("docked.splitPos", (Integer) nv);
                });
            // The bottom row grows and pushes, filling the height the player row leaves.
            p.add(bottomSplit, "grow, push, wrap");
        } else if (mlDocked) {
            // With just one docked, that window takes the full width.
            p.add(mediaLibrary.getDockedSlot(), "grow, push, wrap");
        } else if (plDocked) {
            p.add(playlistWindow.getDockedSlot(), "grow, push, wrap");
        }

        // Failsafe: if all three windows are undocked, show a minimal dock-button
        // panel so the user always has a way to bring windows back.
        boolean anyDocked = (playerWindow != null && playerWindow.isDocked())
            || (mediaLibrary  != null && mediaLibrary.isDocked())
            || (playlistWindow != null && playlistWindow.isDocked());
        // With nothing docked, the failsafe panel gives the user a way to bring windows back.
        if (!anyDocked) {
            p.add(buildAllUndockedFailsafe(), "grow, push, wrap");
        }

        // Layout is redone after the children change, then p is repainted.
        p.revalidate();
        p.repaint();
    }

    /** Minimal panel shown only when every window is undocked. Gives user a dock button per window. */
    private JPanel buildAllUndockedFailsafe() {
        // A centred column with a heading and one dock button per window.
        JPanel panel = new JPanel(new MigLayout(
            "insets 20, gap 10, align center center",
            "[pref!]",
            "[pref!][pref!][pref!][pref!]"));
        panel.setBackground(SkinTheme.get().panelBg);

        JLabel hdr = new JLabel("All windows are undocked.");
        hdr.setForeground(SkinTheme.get().textPrimary);
        hdr.setFont(new Font("SansSerif", Font.BOLD, 14));
        panel.add(hdr, "wrap");

        // Adds one button per window that exists.
        BiConsumer<String, DockablePane> addBtn =
            (label, pane) -> {
                // Skips windows that were never created.
                if (pane == null) return;
                JButton b = new JButton(label);
                // Docks the window, then rebuilds the layout so it appears at once.
                b.addActionListener(e -> { pane.dock(); rebuildMainLayout(); });
                panel.add(b, "growx, wrap");
            };
        // Buttons appear in the order player, media library, playlist.
        addBtn.accept("Dock Player",        playerWindow);
        addBtn.accept("Dock Media Library", mediaLibrary);
        addBtn.accept("Dock Playlist",      playlistWindow);
        return panel;
    }
}
