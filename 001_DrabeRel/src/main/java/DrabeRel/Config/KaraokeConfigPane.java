/*
 * Provides a Swing settings panel for karaoke playback and singer rotation, and keeps every
 * setting in public static fields that other code reads directly. A properties file under
 * data/config/gui holds the persistent copy. The constructor builds the widgets, recolours them,
 * then calls loadPreferences. loadPreferences copies each stored value into its static field and
 * its widget, and writes a fresh file when the stored one is empty or cannot be read.
 * savePreferences works the other way: it parses and clamps the widget text into the static
 * fields, picks up volume, balance and crossfade values from controls owned by Main and PlayerGUI,
 * and writes all of it back to the file, so those controls must exist before either method runs.
 */
package DrabeRel.Config;

import DrabeRel.Main;
import biz.source_code.base64Coder.Base64Coder;

import FensaLix.PlayerGUI;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Insets;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Properties;

import javax.swing.GroupLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JSlider;
import javax.swing.SwingConstants;

/**
 * Settings live in static fields, so every instance of this pane reads and writes the same values.
 * Whichever instance calls savePreferences last decides what is on disk.
 */
public class KaraokeConfigPane extends JPanel
{
    /**
     * Holds the time of day as minutes after midnight, built as hours times 60 plus minutes. For
     * example, 23:30 is stored as 23*60+30 = 1410, and loadPreferences splits it back into "23"
     * and "30".
     */
    public static int CLOSING_TIME = 0; // in minutes
    /**
     * Built the same way as CLOSING_TIME from its own hour and minute fields, so 08:00 becomes
     * 480.
     */
    public static int RESTART_SESSION_TIME = 0; // minutes of day when rotation/playlist resets
    /**
     * When true, savePreferences still computes and stores CLOSING_TIME from the fields; the flag
     * only disables those fields in the UI.
     */
    public static boolean NEVER_CLOSES = false;
    /**
     * Comes from its text field on save. Text that is not an integer resets both the field and
     * this value to 0, which the panel's label describes as no maximum.
     */
    public static int MAX_SINGER_REPEAT = 0;
    /**
     * Clamped to the range 0 to 200 on save. Its text field is disabled, so it normally holds
     * whatever loadPreferences put there.
     */
    public static int GLOBAL_TEMP_ADJ = 0;
    /**
     * Loads as an empty string when the stored value is missing or empty, or matches either of two
     * reserved names ignoring case.
     */
    public static String VENUE_NAME = "";
    public static boolean ENAB_CRASH_RECOVERY = false;
    public static boolean START_PLAYLIST_FIRST_ENQUEUE = true; // Default to true
    public static boolean STOP_BETWEEN_SONGS = false;
    public static boolean USE_STANDBY_QUEUE = false;
    // New singer priority factor: 0 = off,
    // 1-100 = priority level for new singers
    public static int NEW_SINGER_PREFERENCE_FACTOR = 0;
    public static boolean CLEAR_PLAYLIST_UPON_CLOSE = false;
    public static boolean STOP_PLAYLIST_CUSTOM_CDG = false;
    public static boolean GENERATE_ROTATION_DEBUG = false;
    public static boolean GENERATE_SERVER_DEBUG = false;
    public static boolean START_FULLSCREEN_CDG = false;
    /**
     * Stored in minutes; 1 hour 35 minutes becomes 95. On load it splits back into "1" and "35",
     * without the zero padding used for the clock times.
     */
    public static int MAX_SINGER_WAIT_TIME = 0; // in minutes
    public static boolean NO_MAX_SINGER_WAIT_TIME = false;
    /**
     * Threshold for the dynamic queue lock: the number of queued songs that must be exceeded. It
     * is read from the first field of the dynamic lock panel.
     */
    public static int DYN_LOCK_MIN_QUEUED = 0;
    /**
     * How many songs at the head of the playlist the dynamic lock covers, taken from the second
     * field of that panel.
     */
    public static int DYN_LOCK_NUM_SONGS = 0;
    /**
     * Percentage of the playlist to lock. It is clamped to 0 to 100 on save, but loadPreferences
     * takes the stored number as is.
     */
    public static int RELATIVE_LOCK = 0;
    /**
     * Defaults to 15 when the key is absent on load. Text that does not parse is saved as 0,
     * because this field skips the validateNumber step the other fields use.
     */
    public static int HTTP_REFRESH_SECONDS = 0;
    public static boolean PLAY_FILLER_TRACKS = false;
    /**
     * Copied from Main.fillerVolumeBar on save. When the key is absent, load falls back to 10 and
     * pushes that value onto the bar.
     */
    public static int FILLER_MUSIC_VOLUME = 0;
    /**
     * Copied from PlayerGUI.volumeBar on save, with a fallback of 50 when the key is absent on
     * load.
     */
    public static int KARAOKE_MUSIC_VOLUME = 0;
    /**
     * Taken from Main.crossfadePanel when it exists, otherwise 0. loadPreferences only sets this
     * field and moves no widget.
     */
    public static int CROSSFADE_POSITION = 0;
    /**
     * Taken from Main.karaokeBalanceBar. On load it is applied to that bar and to the player
     * engine when both exist.
     */
    public static int KARAOKE_BALANCE = 0;
    public static int FILLER_BALANCE = 0;
    /**
     * The only setting that changes the moment its box is clicked; every other field waits for
     * savePreferences.
     */
    public static boolean SHOW_CDG_DEBUG = false;
    /**
     * These four strings have no widget. They are written Base64-encoded under the keys
     * CUSTOM_CG_SUPPORT, USE_FAST_GRAPHICS, CDG_PLAYBACK_PRIORITY and ADVANCED_HANDLER_ENABLE, in
     * that order, and read back from the same keys, so the key mapping must match in both methods.
     */
    public static String REGISTRATION_ID = "";
    public static String EMAIL_ADDRESS = "";
    /**
     * Held as text, not as an int. It starts as "0" but loads as an empty string when its key is
     * absent.
     */
    public static String NOCONNECTATTEMPTS = "0";
    public static String CIPHERKEY = "";
    /**
     * Has no widget. A missing key loads as true, and any other stored text loads as true only
     * when it reads "true" ignoring case.
     */
    public static boolean ALLOW_USAGE_STATISTICS = true; // Default enabled
    /**
     * Set to true when the file was empty or could not be read, meaning defaults were just written
     * out. Nothing in this class sets it back to false.
     */
    public static boolean wasEmpty = false;
    Base64Coder B64Coder;

    /**
     * Creates new form KaraokeConfigPane
     */
    public KaraokeConfigPane()
    {	
        // The order matters. initComponents creates every widget, applyLightTheme needs the
        // finished tree to walk, and loadPreferences writes into those widgets, so it must run
        // last.
        initComponents();
        applyLightTheme(this);
        loadPreferences();
    }

    /**
     * This method is called from within the constructor to
     * initialize the form.
     */
    @SuppressWarnings("unchecked")
    // <editor-fold defaultstate="collapsed" desc="Generated Code">
    private void initComponents() {

        // Creates each widget before any of them is configured or laid out. Several check boxes
        // are seeded from their static field right after creation.
        jLabel1 = new javax.swing.JLabel();
        tf_ClosingTimeHour = new javax.swing.JTextField();
        jLabel2 = new javax.swing.JLabel();
        tf_ClosingTimeMin = new javax.swing.JTextField();
        cb_NeverCloses = new javax.swing.JCheckBox();
        // Seeds the box from the current static value; loadPreferences later replaces it with the
        // stored one.
        cb_NeverCloses.setSelected(NEVER_CLOSES);
        jPanel1 = new javax.swing.JPanel();
        tf_MaxSingerRepeat = new javax.swing.JTextField();
        jLabel3 = new javax.swing.JLabel();
        jPanel2 = new javax.swing.JPanel();
        tf_GlobalTempAdjust = new javax.swing.JTextField();
        jLabel4 = new javax.swing.JLabel();
        jLabel5 = new javax.swing.JLabel();
        jPanel3 = new javax.swing.JPanel();
        tf_MaxSingerWaitHours = new javax.swing.JTextField();
        jLabel6 = new javax.swing.JLabel();
        tf_MaxSingerWaitMins = new javax.swing.JTextField();
        jLabel7 = new javax.swing.JLabel();
        cb_NoMaxWaitTime = new javax.swing.JCheckBox();
        cb_NoMaxWaitTime.setSelected(NO_MAX_SINGER_WAIT_TIME);
        jPanel4 = new javax.swing.JPanel();
        jLabel8 = new javax.swing.JLabel();
        tf_DynSongLockSongsQueued = new javax.swing.JTextField();
        jLabel9 = new javax.swing.JLabel();
        jLabel10 = new javax.swing.JLabel();
        tf_DynSongLockSongs = new javax.swing.JTextField();
        jLabel11 = new javax.swing.JLabel();
        jPanel6 = new javax.swing.JPanel();
        jLabel12 = new javax.swing.JLabel();
        tf_HTTPRefreshSeconds = new javax.swing.JTextField();
        jLabel13 = new javax.swing.JLabel();
        jPanel8 = new javax.swing.JPanel();
        jLabel16 = new javax.swing.JLabel();
        tf_RelLockFirstPercent = new javax.swing.JTextField();
        jLabel17 = new javax.swing.JLabel();
        jLabel18 = new javax.swing.JLabel();
        jPanel5 = new javax.swing.JPanel();
        cb_EnabCrashRecovery = new javax.swing.JCheckBox();
        // This initial value does not last: further down the box is forced on and disabled, and
        // loadPreferences then applies the stored value.
        cb_EnabCrashRecovery.setSelected(ENAB_CRASH_RECOVERY);
        cb_StartPlaylistFirstEnqueue = new javax.swing.JCheckBox();
        cb_StartPlaylistFirstEnqueue.setSelected(START_PLAYLIST_FIRST_ENQUEUE);
        cb_StopBetweenSongs = new javax.swing.JCheckBox();
        cb_StopBetweenSongs.setSelected(STOP_BETWEEN_SONGS);
        cb_UseStandbyQueue = new javax.swing.JCheckBox();
        cb_UseStandbyQueue.setSelected(USE_STANDBY_QUEUE);
        
        // New singer priority option: a 0-100 slider, 0 = off
        newSingerPriorityPanel = new JPanel(new java.awt.FlowLayout(java.awt.FlowLayout.LEFT, 4, 0));
        newSingerPriorityPanel.setOpaque(false);
        JLabel nspLabel = new JLabel("New Singer Priority:");
        // The range is 0 to 100 and starts at 0, which matches the initial "Off" label text.
        newSingerPrioritySlider = new JSlider(0, 100, 0);
        newSingerPrioritySlider.setPreferredSize(new java.awt.Dimension(120, 20));
        newSingerPrioritySlider.setOpaque(false);
        newSingerPriorityValueLabel = new JLabel("Off");
        // Keeps the value label in step with the slider: 0 shows "Off", and any other value n
        // shows "n%", so 35 shows "35%".
        newSingerPrioritySlider.addChangeListener(e -> {
            int val = newSingerPrioritySlider.getValue();
            newSingerPriorityValueLabel.setText(val == 0 ? "Off" : val + "%");
        });
        newSingerPriorityPanel.add(nspLabel);
        newSingerPriorityPanel.add(newSingerPrioritySlider);
        newSingerPriorityPanel.add(newSingerPriorityValueLabel);
        cb_GenerateRotationDebug = new javax.swing.JCheckBox();
        cb_GenerateRotationDebug.setSelected(GENERATE_ROTATION_DEBUG);
        cb_GenerateServerDebug = new javax.swing.JCheckBox();
        cb_GenerateServerDebug.setSelected(GENERATE_SERVER_DEBUG);
        cb_ClearPlaylistUponClose = new javax.swing.JCheckBox();
        cb_ClearPlaylistUponClose.setSelected(CLEAR_PLAYLIST_UPON_CLOSE);
        cb_StopPlaylistCustomCDG = new javax.swing.JCheckBox();
        cb_StopPlaylistCustomCDG.setSelected(STOP_PLAYLIST_CUSTOM_CDG);
        cb_StartFullscreenCDG = new javax.swing.JCheckBox();
        cb_StartFullscreenCDG.setSelected(START_FULLSCREEN_CDG);
        cb_PlayFillerMusic = new javax.swing.JCheckBox();
        cb_ShowCDGDebug = new javax.swing.JCheckBox();
        cb_ShowCDGDebug.setSelected(SHOW_CDG_DEBUG);
        jb_VenueName = new javax.swing.JTextField();
        jLabel14 = new javax.swing.JLabel();
        tf_RestartSessionTimeHour = new javax.swing.JTextField();
        tf_RestartSessionTimeMin = new javax.swing.JTextField();
        jLabel15 = new javax.swing.JLabel();

        // Autoscroll lets the panel scroll during drags when placed in a scroll pane. A null
        // maximum size makes Swing fall back to the size computed from the UI and layout.
        setAutoscrolls(true);
        setMaximumSize(null);

        jLabel1.setText("Closing Time:");
        jLabel1.setToolTipText("Sell out time. Enter time in 24 hour time (ie 14:00 = 2:00 PM). Enter Hours in the first box, minutes in the second box");

        tf_ClosingTimeHour.setColumns(2);
        // These 02:00 defaults are what savePreferences writes, as 2*60+0 = 120, when no file
        // exists yet. A successful load overwrites them.
        tf_ClosingTimeHour.setText("2");

        jLabel2.setText(":");

        tf_ClosingTimeMin.setColumns(2);
        tf_ClosingTimeMin.setText("00");

        cb_NeverCloses.setText("Never Closes");
        cb_NeverCloses.setToolTipText("Check this if this is 24x7 and no sell out time is ever calculated.");
        // A ChangeListener on a button fires on every model change, such as rollover or press, not
        // only on selection. For that reason the handler re-reads isSelected each time.
        cb_NeverCloses.addChangeListener(new javax.swing.event.ChangeListener() {
            public void stateChanged(javax.swing.event.ChangeEvent evt) {
                cb_NeverClosesStateChanged(evt);
            }
        });

        // Each group panel gets the same raised soft-bevel titled border, with an 11 pt Tahoma
        // title coloured from ConfigTheme.FG_ACCENT.
        jPanel1.setBorder(javax.swing.BorderFactory.createTitledBorder(new javax.swing.border.SoftBevelBorder(javax.swing.border.BevelBorder.RAISED), "Max Singer Repeat", javax.swing.border.TitledBorder.DEFAULT_JUSTIFICATION, javax.swing.border.TitledBorder.DEFAULT_POSITION, new java.awt.Font("Tahoma", 0, 11), ConfigTheme.FG_ACCENT));

        tf_MaxSingerRepeat.setColumns(1);
        tf_MaxSingerRepeat.setHorizontalAlignment(SwingConstants.CENTER);
        // A single-column, centred field. Its text is checked only in savePreferences, which
        // resets it to "0" when it is not an integer.
        tf_MaxSingerRepeat.setText("0");
        tf_MaxSingerRepeat.setToolTipText("Max Repeat");
        tf_MaxSingerRepeat.addKeyListener(new java.awt.event.KeyAdapter() {
            public void keyTyped(java.awt.event.KeyEvent evt) {
                tf_MaxSingerRepeatKeyTyped(evt);
            }
        });

        jLabel3.setText("(0 = no max)");

        // Places the repeat field at a fixed 23 px width, then the hint label after an
        // unrelated-size gap, with both aligned on their text baseline.
        GroupLayout jPanel1Layout = new GroupLayout(jPanel1);
        jPanel1.setLayout(jPanel1Layout);
        jPanel1Layout.setHorizontalGroup(
                jPanel1Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                .addGroup(jPanel1Layout.createSequentialGroup()
                        .addComponent(tf_MaxSingerRepeat, GroupLayout.PREFERRED_SIZE, 23, GroupLayout.PREFERRED_SIZE)
                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.UNRELATED)
                        .addComponent(jLabel3))
        );
        jPanel1Layout.setVerticalGroup(
                jPanel1Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                .addGroup(jPanel1Layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                        .addComponent(tf_MaxSingerRepeat, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                        .addComponent(jLabel3))
        );

        jPanel2.setBorder(javax.swing.BorderFactory.createTitledBorder(new javax.swing.border.SoftBevelBorder(javax.swing.border.BevelBorder.RAISED), "Global Temp Adjust", javax.swing.border.TitledBorder.DEFAULT_JUSTIFICATION, javax.swing.border.TitledBorder.DEFAULT_POSITION, new java.awt.Font("Tahoma", 0, 11), ConfigTheme.FG_ACCENT));

        tf_GlobalTempAdjust.setHorizontalAlignment(SwingConstants.CENTER);
        // The field is disabled, so the user cannot type in it. Its empty initial text fails
        // validateNumber on save and becomes 0.
        tf_GlobalTempAdjust.setEnabled(false);

        jLabel4.setText("%");

        // Indents the adjustment field 29 px and fixes it at 26 px wide, followed by the percent
        // label. A trailing container gap lets the panel widen.
        GroupLayout jPanel2Layout = new GroupLayout(jPanel2);
        jPanel2.setLayout(jPanel2Layout);
        jPanel2Layout.setHorizontalGroup(
                jPanel2Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                .addGroup(jPanel2Layout.createSequentialGroup()
                        .addGap(29, 29, 29)
                        .addComponent(tf_GlobalTempAdjust, GroupLayout.PREFERRED_SIZE, 26, GroupLayout.PREFERRED_SIZE)
                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.UNRELATED)
                        .addComponent(jLabel4)
                        .addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
        );
        jPanel2Layout.setVerticalGroup(
                jPanel2Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                .addGroup(jPanel2Layout.createSequentialGroup()
                        .addGroup(jPanel2Layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                        		.addComponent(jLabel4)
                                .addComponent(tf_GlobalTempAdjust, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                        .addContainerGap())
        );

        jLabel5.setText("Venue Name:");

        // The hours and minutes entered here combine into MAX_SINGER_WAIT_TIME on save.
        jPanel3.setBorder(javax.swing.BorderFactory.createTitledBorder(new javax.swing.border.SoftBevelBorder(javax.swing.border.BevelBorder.RAISED), "Maximum Singer Wait Time", javax.swing.border.TitledBorder.DEFAULT_JUSTIFICATION, javax.swing.border.TitledBorder.DEFAULT_POSITION, new java.awt.Font("Tahoma", 0, 11), ConfigTheme.FG_ACCENT));

        tf_MaxSingerWaitHours.setHorizontalAlignment(SwingConstants.CENTER);
        tf_MaxSingerWaitHours.setText("0");

        jLabel6.setText("hrs");

        tf_MaxSingerWaitMins.setHorizontalAlignment(SwingConstants.CENTER);
        tf_MaxSingerWaitMins.setText("0");

        jLabel7.setText("mins");

        cb_NoMaxWaitTime.setText("No maximum wait time");
        // Disables both wait fields while checked. savePreferences still reads them, so a wait
        // time is stored even when no maximum applies.
        cb_NoMaxWaitTime.addChangeListener(new javax.swing.event.ChangeListener() {
            public void stateChanged(javax.swing.event.ChangeEvent evt) {
                cb_NoMaxWaitTimeStateChanged(evt);
            }
        });

        // Lays out hours, "hrs", minutes and "mins" at fixed widths, then the check box 30 px
        // later. The 263 px minimum trailing gap sets how wide the panel wants to be.
        GroupLayout jPanel3Layout = new GroupLayout(jPanel3);
        jPanel3.setLayout(jPanel3Layout);
        jPanel3Layout.setHorizontalGroup(
                jPanel3Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                .addGroup(jPanel3Layout.createSequentialGroup()
                        .addGap(23, 23, 23)
                        .addComponent(tf_MaxSingerWaitHours, GroupLayout.PREFERRED_SIZE, 31, GroupLayout.PREFERRED_SIZE)
                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(jLabel6, GroupLayout.PREFERRED_SIZE, 24, GroupLayout.PREFERRED_SIZE)
                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(tf_MaxSingerWaitMins, GroupLayout.PREFERRED_SIZE, 31, GroupLayout.PREFERRED_SIZE)
                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(jLabel7, GroupLayout.PREFERRED_SIZE, 24, GroupLayout.PREFERRED_SIZE)
                        .addGap(30, 30, 30)
                        .addComponent(cb_NoMaxWaitTime)
                        .addContainerGap(263, Short.MAX_VALUE))
        );
        jPanel3Layout.setVerticalGroup(
                jPanel3Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                .addGroup(jPanel3Layout.createSequentialGroup()
                        .addGroup(jPanel3Layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                        		.addComponent(tf_MaxSingerWaitHours, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                        		.addComponent(jLabel6)
                                .addComponent(tf_MaxSingerWaitMins, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                                .addComponent(jLabel7)
                                .addComponent(cb_NoMaxWaitTime))
                        .addContainerGap(6, Short.MAX_VALUE))
        );

        // The two fields in this panel read as the sentence "if more than N songs are queued, lock
        // the first M songs on the playlist". N and M are saved as DYN_LOCK_MIN_QUEUED and
        // DYN_LOCK_NUM_SONGS.
        jPanel4.setBorder(javax.swing.BorderFactory.createTitledBorder(new javax.swing.border.SoftBevelBorder(javax.swing.border.BevelBorder.RAISED), "Dynamic Song Queue Lock", javax.swing.border.TitledBorder.DEFAULT_JUSTIFICATION, javax.swing.border.TitledBorder.DEFAULT_POSITION, new java.awt.Font("Tahoma", 0, 11), ConfigTheme.FG_ACCENT));

        jLabel8.setText("If more than");

        tf_DynSongLockSongsQueued.setHorizontalAlignment(SwingConstants.CENTER);
        tf_DynSongLockSongsQueued.setText("0");

        jLabel9.setText("songs are queued");

        jLabel10.setText("lock the first");

        tf_DynSongLockSongs.setHorizontalAlignment(SwingConstants.CENTER);
        tf_DynSongLockSongs.setText("0");

        jLabel11.setText("songs on the playlist");

        GroupLayout jPanel4Layout = new GroupLayout(jPanel4);
        jPanel4.setLayout(jPanel4Layout);
        // Builds two rows that share a left edge after a flexible leading gap of at least 21 px.
        // Each row is a label, a 35 px field and a trailing label.
        jPanel4Layout.setHorizontalGroup(
                jPanel4Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                .addGroup(jPanel4Layout.createSequentialGroup()
                        .addContainerGap(21, Short.MAX_VALUE)
                        .addGroup(jPanel4Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                                .addGroup(jPanel4Layout.createSequentialGroup()
                                        .addComponent(jLabel8)
                                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                                        .addComponent(tf_DynSongLockSongsQueued, GroupLayout.PREFERRED_SIZE, 35, GroupLayout.PREFERRED_SIZE)
                                        .addGap(10, 10, 10)
                                        .addComponent(jLabel9))
                                        .addGroup(jPanel4Layout.createSequentialGroup()
                                                .addComponent(jLabel10)
                                                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                                                .addComponent(tf_DynSongLockSongs, GroupLayout.PREFERRED_SIZE, 35, GroupLayout.PREFERRED_SIZE)
                                                .addGap(10, 10, 10)
                                                .addComponent(jLabel11))))
        );
        // Stacks the two rows vertically, each aligned on its text baseline.
        jPanel4Layout.setVerticalGroup(
                jPanel4Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                .addGroup(jPanel4Layout.createSequentialGroup()
                        .addGroup(jPanel4Layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                                .addComponent(jLabel9)
                                .addComponent(jLabel8)
                                .addComponent(tf_DynSongLockSongsQueued, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                                .addGroup(jPanel4Layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                                        .addComponent(jLabel11)
                                        .addComponent(jLabel10)
                                        .addComponent(tf_DynSongLockSongs, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                        .addContainerGap(5, Short.MAX_VALUE))
        );

        jPanel6.setBorder(javax.swing.BorderFactory.createTitledBorder(new javax.swing.border.SoftBevelBorder(javax.swing.border.BevelBorder.RAISED), "HTTP Playlist/Rotation Pages", javax.swing.border.TitledBorder.DEFAULT_JUSTIFICATION, javax.swing.border.TitledBorder.DEFAULT_POSITION, new java.awt.Font("Tahoma", 0, 11), ConfigTheme.FG_ACCENT));

        jLabel12.setText("Page Refresh Interval:");

        tf_HTTPRefreshSeconds.setHorizontalAlignment(SwingConstants.CENTER);
        // Matches the 15-second fallback that loadPreferences uses when the key is missing.
        tf_HTTPRefreshSeconds.setText("15");

        jLabel13.setText("(secs)");

        // One row: label, 26 px seconds field, unit label. The 386 px minimum trailing gap
        // stretches the panel across the width.
        GroupLayout jPanel6Layout = new GroupLayout(jPanel6);
        jPanel6.setLayout(jPanel6Layout);
        jPanel6Layout.setHorizontalGroup(
                jPanel6Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                .addGroup(jPanel6Layout.createSequentialGroup()
                        .addContainerGap()
                        .addComponent(jLabel12)
                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(tf_HTTPRefreshSeconds, GroupLayout.PREFERRED_SIZE, 26, GroupLayout.PREFERRED_SIZE)
                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(jLabel13)
                        .addContainerGap(386, Short.MAX_VALUE))
        );
        jPanel6Layout.setVerticalGroup(
                jPanel6Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                .addGroup(jPanel6Layout.createSequentialGroup()
                        .addGroup(jPanel6Layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                                .addComponent(jLabel12)
                                .addComponent(tf_HTTPRefreshSeconds, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                                .addComponent(jLabel13))
                        .addContainerGap(34, Short.MAX_VALUE))
        );

        // Its single field becomes RELATIVE_LOCK, a percentage of the playlist.
        jPanel8.setBorder(javax.swing.BorderFactory.createTitledBorder(new javax.swing.border.SoftBevelBorder(javax.swing.border.BevelBorder.RAISED), "Relative Song Queue Lock", javax.swing.border.TitledBorder.DEFAULT_JUSTIFICATION, javax.swing.border.TitledBorder.DEFAULT_POSITION, new java.awt.Font("Tahoma", 0, 11), ConfigTheme.FG_ACCENT));

        jLabel16.setText("Lock the first");

        tf_RelLockFirstPercent.setHorizontalAlignment(SwingConstants.CENTER);
        tf_RelLockFirstPercent.setText("0");

        jLabel17.setText("%");

        jLabel18.setText("of songs on the playlist");

        GroupLayout jPanel8Layout = new GroupLayout(jPanel8);
        jPanel8.setLayout(jPanel8Layout);
        // Puts the field row above the explanatory label, both indented 25 px and left-aligned.
        jPanel8Layout.setHorizontalGroup(
                jPanel8Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                .addGroup(jPanel8Layout.createSequentialGroup()
                        .addGap(25, 25, 25)
                        .addGroup(jPanel8Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                                .addComponent(jLabel18)
                                .addGroup(jPanel8Layout.createSequentialGroup()
                                        .addComponent(jLabel16)
                                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                                        .addComponent(tf_RelLockFirstPercent, GroupLayout.PREFERRED_SIZE, 35, GroupLayout.PREFERRED_SIZE)
                                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                                        .addComponent(jLabel17)))
                        .addContainerGap(169, Short.MAX_VALUE))
        );
        jPanel8Layout.setVerticalGroup(
                jPanel8Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                .addGroup(jPanel8Layout.createSequentialGroup()
                        .addGroup(jPanel8Layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                                .addComponent(jLabel16)
                                .addComponent(tf_RelLockFirstPercent, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                                .addComponent(jLabel17))
                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(jLabel18)
                        .addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
        );

        // Groups the server check boxes. Each one below has its text placed before the box and
        // zero margins, so the boxes line up at the right edge of their column.
        jPanel5.setBorder(javax.swing.BorderFactory.createTitledBorder(new javax.swing.border.SoftBevelBorder(javax.swing.border.BevelBorder.RAISED), "Server Options", javax.swing.border.TitledBorder.DEFAULT_JUSTIFICATION, javax.swing.border.TitledBorder.DEFAULT_POSITION, new java.awt.Font("Tahoma", 0, 11), ConfigTheme.FG_ACCENT));

        // Forced on and disabled here, so the user cannot change it. loadPreferences still sets it
        // from the stored value, and savePreferences writes whatever it holds.
        cb_EnabCrashRecovery.setSelected(true);
        cb_EnabCrashRecovery.setText("Enable Crash Recovery Features");
        cb_EnabCrashRecovery.setEnabled(false);
        cb_EnabCrashRecovery.setHorizontalTextPosition(SwingConstants.LEADING);
        cb_EnabCrashRecovery.setMargin(new Insets(0, 0, 0, 0));

        cb_StartPlaylistFirstEnqueue.setText("Start Playback Upon First Enqueue");
        cb_StartPlaylistFirstEnqueue.setHorizontalTextPosition(SwingConstants.LEADING);
        cb_StartPlaylistFirstEnqueue.setMargin(new Insets(0, 0, 0, 0));

        cb_StopBetweenSongs.setText("Stop Between Songs");
        cb_StopBetweenSongs.setHorizontalTextPosition(SwingConstants.LEADING);
        cb_StopBetweenSongs.setMargin(new Insets(0, 0, 0, 0));

        cb_UseStandbyQueue.setText("Use Standby Queue");
        // Disabled like the crash recovery box: its stored value is shown and saved, but cannot be
        // edited.
        cb_UseStandbyQueue.setEnabled(false);
        cb_UseStandbyQueue.setHorizontalTextPosition(SwingConstants.LEADING);
        cb_UseStandbyQueue.setMargin(new Insets(0, 0, 0, 0));

        cb_GenerateRotationDebug.setText("Generate Rotation Debug File");
        cb_GenerateRotationDebug.setHorizontalTextPosition(SwingConstants.LEADING);
        cb_GenerateRotationDebug.setMargin(new Insets(0, 0, 0, 0));

        cb_GenerateServerDebug.setText("Generate Server Debug Log");
        cb_GenerateServerDebug.setHorizontalTextPosition(SwingConstants.LEADING);

        cb_ClearPlaylistUponClose.setText("Restart Session Upon Close");
        cb_ClearPlaylistUponClose.setActionCommand("Clear Playlist Upon DrabeRel Close");
        cb_ClearPlaylistUponClose.setHorizontalTextPosition(SwingConstants.LEADING);
        cb_ClearPlaylistUponClose.setMargin(new Insets(0, 0, 0, 0));
        cb_ClearPlaylistUponClose.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                cb_ClearPlaylistUponCloseActionPerformed(evt);
            }
        });

        cb_StopPlaylistCustomCDG.setText("Stop Playlist Upon Last Custom CDG");
        // Also disabled; it only reflects and stores the loaded value.
        cb_StopPlaylistCustomCDG.setEnabled(false);
        cb_StopPlaylistCustomCDG.setHorizontalTextPosition(SwingConstants.LEADING);
        cb_StopPlaylistCustomCDG.setMargin(new Insets(0, 0, 0, 0));

        cb_StartFullscreenCDG.setText("Start with Fullscreen CDG");
        cb_StartFullscreenCDG.setHorizontalTextPosition(SwingConstants.LEADING);
        cb_StartFullscreenCDG.setMargin(new Insets(0, 0, 0, 0));

        cb_PlayFillerMusic.setText("Use Filler Music");
        cb_PlayFillerMusic.setHorizontalTextPosition(SwingConstants.LEADING);
        cb_PlayFillerMusic.setSelected(true);
        cb_PlayFillerMusic.setEnabled(false); // Disabled but checked - filler music always on
        cb_PlayFillerMusic.setVisible(false); // Hidden - filler music is now controlled via transport buttons
        cb_PlayFillerMusic.setToolTipText("Filler music is now controlled via the transport buttons");
        cb_PlayFillerMusic.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
            	cb_PlayFillerMusicActionPerformed(evt);
            }
        });

        cb_ShowCDGDebug.setText("Show CDG Debug");
        cb_ShowCDGDebug.setHorizontalTextPosition(SwingConstants.LEADING);
        // Unlike the other boxes, this one writes its static field on every click instead of
        // waiting for savePreferences.
        cb_ShowCDGDebug.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
            	cb_ShowCDGDebugActionPerformed(evt);
            }
        });

        // Two columns of boxes aligned on their trailing edge, 34 px apart. The left column holds
        // playback options and the priority slider panel; the right holds debug and session
        // options.
        GroupLayout jPanel5Layout = new GroupLayout(jPanel5);
        jPanel5.setLayout(jPanel5Layout);
        jPanel5Layout.setHorizontalGroup(
                jPanel5Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                .addGroup(jPanel5Layout.createSequentialGroup()
                        .addContainerGap()
                        .addGroup(jPanel5Layout.createParallelGroup(GroupLayout.Alignment.TRAILING)
                                .addComponent(cb_PlayFillerMusic)
                                .addComponent(cb_StopBetweenSongs)
                                .addComponent(newSingerPriorityPanel)
                                .addComponent(cb_UseStandbyQueue)
                                .addComponent(cb_StartPlaylistFirstEnqueue)
                                .addComponent(cb_EnabCrashRecovery))
                        .addGap(34, 34, 34)
                        .addGroup(jPanel5Layout.createParallelGroup(GroupLayout.Alignment.TRAILING)
                                .addComponent(cb_StartFullscreenCDG)
                                .addComponent(cb_GenerateRotationDebug)
                                .addComponent(cb_ClearPlaylistUponClose)
                                .addComponent(cb_StopPlaylistCustomCDG)
                                .addComponent(cb_GenerateServerDebug, GroupLayout.PREFERRED_SIZE, 159, GroupLayout.PREFERRED_SIZE)
                                .addComponent(cb_ShowCDGDebug))
                        .addContainerGap(147, Short.MAX_VALUE))
        );
        // Stacks each column top to bottom, then adds a final row with the filler and CDG debug
        // boxes on one baseline. GroupLayout by default treats invisible components as absent, so
        // the hidden filler box takes no space.
        jPanel5Layout.setVerticalGroup(
                jPanel5Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                .addGroup(jPanel5Layout.createSequentialGroup()
                        .addContainerGap()
                        .addGroup(jPanel5Layout.createParallelGroup(GroupLayout.Alignment.TRAILING)
                                .addGroup(jPanel5Layout.createSequentialGroup()
                                        .addComponent(cb_EnabCrashRecovery)
                                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                                        .addComponent(cb_StartPlaylistFirstEnqueue)
                                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                                        .addComponent(cb_StopBetweenSongs)
                                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                                        .addComponent(cb_UseStandbyQueue)
                                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                                        .addComponent(newSingerPriorityPanel))
                                .addGroup(jPanel5Layout.createSequentialGroup()
                                        .addComponent(cb_GenerateRotationDebug)
                                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                                        .addComponent(cb_GenerateServerDebug)
                                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                                        .addComponent(cb_ClearPlaylistUponClose)
                                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                                        .addComponent(cb_StopPlaylistCustomCDG)
                                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                                        .addComponent(cb_StartFullscreenCDG)))
                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                        .addGroup(jPanel5Layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                                .addComponent(cb_PlayFillerMusic)
                                .addComponent(cb_ShowCDGDebug))

                        .addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
        );

        // loadPreferences maps this default text back to an empty name. As a result, a file saved
        // while the default is still showing reloads with no venue name.
        jb_VenueName.setText("NO_VENUE_NAME");
        jb_VenueName.setColumns(25);

        jLabel14.setText("Restart Session At:");
        jLabel14.setToolTipText("Set this for the time you want the rotation and playlist to reset. Ideally, an hour after closing time or make it the time you want to start the next rotation.");

        tf_RestartSessionTimeHour.setColumns(2);
        // Defaults to 08:00, stored as 480 if saved before any file has been loaded.
        tf_RestartSessionTimeHour.setText("8");

        tf_RestartSessionTimeMin.setColumns(2);
        tf_RestartSessionTimeMin.setText("00");

        jLabel15.setText(":");

        // The top part holds the closing-time row with the repeat and temp-adjust panels beside
        // it, then the restart-time row and the venue field. The server options, wait time, two
        // lock panels side by side, and HTTP panel span the full width below.
        GroupLayout layout = new GroupLayout(this);
        this.setLayout(layout);
        layout.setHorizontalGroup(
                layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                .addGroup(layout.createSequentialGroup()
                        .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                                .addGroup(layout.createSequentialGroup()
                                        .addContainerGap()
                                        .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                                                .addGroup(layout.createSequentialGroup()
                                                        .addComponent(jPanel4, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                                                        .addGap(18, 18, 18)
                                                        .addComponent(jPanel8, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
                                                        .addComponent(jPanel6, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                                                        .addComponent(jPanel3, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                                                        .addComponent(jPanel5, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)))
                                .addGroup(layout.createSequentialGroup()
                                        .addGap(37, 37, 37)
                                        .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                                        		.addComponent(jLabel5)
                                                .addGroup(layout.createSequentialGroup()
                                                        .addComponent(jLabel1)
                                                        .addGap(6, 6, 6)
                                                        .addComponent(tf_ClosingTimeHour, GroupLayout.PREFERRED_SIZE, 20, GroupLayout.PREFERRED_SIZE)
                                                        .addGap(4, 4, 4)
                                                        .addComponent(jLabel2, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                                                        .addGap(4, 4, 4)
                                                        .addComponent(tf_ClosingTimeMin, GroupLayout.PREFERRED_SIZE, 20, GroupLayout.PREFERRED_SIZE))
                                                .addGroup(layout.createSequentialGroup()
                                                        .addComponent(jLabel14)
                                                        .addGap(6, 6, 6)
                                                        .addComponent(tf_RestartSessionTimeHour, GroupLayout.PREFERRED_SIZE, 20, GroupLayout.PREFERRED_SIZE)))
                                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                                        .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                                                .addGroup(layout.createSequentialGroup()
                                                        .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                                                                .addComponent(cb_NeverCloses)
                                                                .addGroup(layout.createSequentialGroup()
                                                                        .addComponent(jLabel15, GroupLayout.PREFERRED_SIZE, 12, GroupLayout.PREFERRED_SIZE)
                                                                        .addGap(1, 1, 1)
                                                                        .addComponent(tf_RestartSessionTimeMin, GroupLayout.PREFERRED_SIZE, 20, GroupLayout.PREFERRED_SIZE))
                                                                )
                                                        .addGap(27, 27, 27)
                                                        .addComponent(jPanel1, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                                                        .addGap(18, 18, 18)
                                                        .addComponent(jPanel2, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                                        		.addComponent(jb_VenueName, GroupLayout.PREFERRED_SIZE, 309, GroupLayout.PREFERRED_SIZE))
                                        .addGap(87, 87, 87)))
                        .addContainerGap())
        );

        // The vertical order is closing time, restart time, venue name, server options, wait time,
        // the two lock panels, then the HTTP panel.
        layout.setVerticalGroup(
                layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                .addGroup(layout.createSequentialGroup()
                        .addContainerGap()
                        .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                                .addGroup(layout.createSequentialGroup()
                                        .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                                                .addComponent(jLabel1)
                                                .addComponent(tf_ClosingTimeHour, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                                                .addComponent(jLabel2)
                                                .addComponent(tf_ClosingTimeMin, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                                                .addComponent(cb_NeverCloses))
                                        .addGap(18, 18, 18)
                                        .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                                        		.addComponent(jLabel14)
                                                .addComponent(tf_RestartSessionTimeMin, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                                                .addComponent(jLabel15)
                                                .addComponent(tf_RestartSessionTimeHour, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                                                ))
                                .addComponent(jPanel1, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                                .addComponent(jPanel2, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                        .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                                .addComponent(jLabel5)
                                .addComponent(jb_VenueName))

                        .addGap(18, 18, 18)
                        .addComponent(jPanel5, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(jPanel3, GroupLayout.PREFERRED_SIZE, 57, GroupLayout.PREFERRED_SIZE)
                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                        .addGroup(layout.createParallelGroup(GroupLayout.Alignment.TRAILING)
                                .addComponent(jPanel4, GroupLayout.PREFERRED_SIZE, 79, GroupLayout.PREFERRED_SIZE)
                                .addComponent(jPanel8, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(jPanel6, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)

                        .addContainerGap())
        );
    }// </editor-fold>

    //<editor-fold defaultstate="collapsed" desc="UI Event Handlers">
    private void cb_NeverClosesStateChanged(javax.swing.event.ChangeEvent evt) {
        // Clearing the box re-enables both closing-time fields; setting it disables them. Their
        // text is still saved either way.
        if(!cb_NeverCloses.isSelected()){
            this.tf_ClosingTimeHour.setEnabled(true);
            this.tf_ClosingTimeMin.setEnabled(true);
        }
        else if(cb_NeverCloses.isSelected()){
            this.tf_ClosingTimeHour.setEnabled(false);
            this.tf_ClosingTimeMin.setEnabled(false);
        }
    }

    /**
     * Same pattern as the closing-time handler, but for the two maximum-wait fields.
     */
    private void cb_NoMaxWaitTimeStateChanged(javax.swing.event.ChangeEvent evt) {
        if(!cb_NoMaxWaitTime.isSelected()){
            tf_MaxSingerWaitHours.setEnabled(true);
            tf_MaxSingerWaitMins.setEnabled(true);
        }
        else if(cb_NoMaxWaitTime.isSelected()){
            tf_MaxSingerWaitHours.setEnabled(false);
            tf_MaxSingerWaitMins.setEnabled(false);
        }
    }

    private void cb_ClearPlaylistUponCloseActionPerformed(java.awt.event.ActionEvent evt) {

    }

    private void tf_MaxSingerRepeatKeyTyped(java.awt.event.KeyEvent evt) {

    }

    private void cb_PlayFillerMusicActionPerformed(java.awt.event.ActionEvent evt){
    	// Filler music is now always enabled - keep checkbox checked
    	cb_PlayFillerMusic.setSelected(true);
    }

    /**
     * Copies the box state at once, so code reading SHOW_CDG_DEBUG sees the change before any
     * save.
     */
    private void cb_ShowCDGDebugActionPerformed(java.awt.event.ActionEvent evt) {
    	SHOW_CDG_DEBUG = cb_ShowCDGDebug.isSelected();
    }

    /**
     * First copies every widget into its static field, replacing bad numbers with 0 and clamping
     * the percentages. Then it writes all static fields, including those with no widget, to the
     * properties file. Every field is rewritten on each call, so a value set directly on a static
     * field is kept only if its widget agrees.
     */
    public void savePreferences(){
        String hour = tf_ClosingTimeHour.getText();
        // Hours and minutes are not range-checked. "ab" and "15" give 0*60+15 = 15, while "25" and
        // "00" give 1500.
        if (!validateNumber(hour)) hour = "0";
        String min = tf_ClosingTimeMin.getText();
        if (!validateNumber(min)) min = "0";
        CLOSING_TIME = (safeParseInt(hour) * 60) + safeParseInt(min);
        // Restart session time
        hour = tf_RestartSessionTimeHour.getText();
        if (!validateNumber(hour)) hour = "0";
        min = tf_RestartSessionTimeMin.getText();
        if (!validateNumber(min)) min = "0";
        RESTART_SESSION_TIME = (safeParseInt(hour) * 60) + safeParseInt(min);
        NEVER_CLOSES = cb_NeverCloses.isSelected();
        String s = tf_MaxSingerRepeat.getText();
        // Only this field has its text corrected on screen. The other numeric fields keep the bad
        // text and just save 0.
        if (!validateNumber(s)){
            tf_MaxSingerRepeat.setText("0");
            s = "0";
        }
        MAX_SINGER_REPEAT = safeParseInt(s);
        s = tf_GlobalTempAdjust.getText();
        if(!validateNumber(s))s = "0";
        int n = safeParseInt(s);
        // Clamps to 0 to 200: "250" saves as 200, and "-5" passes validateNumber but saves as 0.
        if(n < 0) n = 0;
        else if(n > 200) n = 200;
        GLOBAL_TEMP_ADJ = n;
        // Saved exactly as typed, including the default placeholder text.
        VENUE_NAME = jb_VenueName.getText();
        ENAB_CRASH_RECOVERY = cb_EnabCrashRecovery.isSelected();
        START_PLAYLIST_FIRST_ENQUEUE = cb_StartPlaylistFirstEnqueue.isSelected();
        USE_STANDBY_QUEUE = cb_UseStandbyQueue.isSelected();
        NEW_SINGER_PREFERENCE_FACTOR = newSingerPrioritySlider.getValue();
        CLEAR_PLAYLIST_UPON_CLOSE = cb_ClearPlaylistUponClose.isSelected();
        STOP_PLAYLIST_CUSTOM_CDG = cb_StopPlaylistCustomCDG.isSelected();
        GENERATE_ROTATION_DEBUG = cb_GenerateRotationDebug.isSelected();
        GENERATE_SERVER_DEBUG = cb_GenerateServerDebug.isSelected();
        START_FULLSCREEN_CDG = cb_StartFullscreenCDG.isSelected();
        STOP_BETWEEN_SONGS = cb_StopBetweenSongs.isSelected();
        PLAY_FILLER_TRACKS = true; // Always enabled
        // Main.fillerVolumeBar, PlayerGUI.volumeBar and both balance bars are used here without a
        // null check, so they must exist before this method runs.
        FILLER_MUSIC_VOLUME = Main.fillerVolumeBar.getValue(); // get volume
        KARAOKE_MUSIC_VOLUME = PlayerGUI.volumeBar.getValue(); // get volume
        // Save balance values
        KARAOKE_BALANCE = Main.karaokeBalanceBar.getValue();
        FILLER_BALANCE = Main.fillerBalanceBar.getValue();
        // Save crossfade position
        CROSSFADE_POSITION = Main.crossfadePanel != null ? Main.crossfadePanel.getSliderValue() : 0;
        hour = tf_MaxSingerWaitHours.getText();
        if (!validateNumber(hour)) hour = "0";
        min = tf_MaxSingerWaitMins.getText();
        if (!validateNumber(min)) min = "0";
        // For example, "1" and "35" give 60+35 = 95 minutes.
        MAX_SINGER_WAIT_TIME = (safeParseInt(hour) * 60) + safeParseInt(min);
        NO_MAX_SINGER_WAIT_TIME = cb_NoMaxWaitTime.isSelected();
        s = tf_DynSongLockSongsQueued.getText();
        if (!validateNumber(s)) s = "0";
        DYN_LOCK_MIN_QUEUED = safeParseInt(s);
        s = tf_DynSongLockSongs.getText();
        if (!validateNumber(s)) s = "0";
        DYN_LOCK_NUM_SONGS = safeParseInt(s);
        s = tf_RelLockFirstPercent.getText();
        if (!validateNumber(s)) s = "0";
        n = safeParseInt(s);
        // Clamps to 0 to 100, so "150" saves as 100.
        if(n < 0) n = 0;
        else if(n > 100) n = 100;
        RELATIVE_LOCK = n;
        HTTP_REFRESH_SECONDS = safeParseInt(tf_HTTPRefreshSeconds.getText());
        //Save serialized
        Properties prop = new Properties();
        prop.setProperty("CLOSING_TIME", Integer.toString(CLOSING_TIME));
        prop.setProperty("RESTART_SESSION_TIME", Integer.toString(RESTART_SESSION_TIME));
        prop.setProperty("NEVER_CLOSES", String.valueOf(NEVER_CLOSES));
        prop.setProperty("MAX_SINGER_REPEAT", Integer.toString(MAX_SINGER_REPEAT));
        prop.setProperty("GLOBAL_TEMP_ADJ", Integer.toString(GLOBAL_TEMP_ADJ));
        prop.setProperty("VENUE_NAME", VENUE_NAME);
        prop.setProperty("ENAB_CRASH_RECOVERY", String.valueOf(ENAB_CRASH_RECOVERY));
        prop.setProperty("START_PLAYLIST_FIRST_ENQUEUE", String.valueOf(START_PLAYLIST_FIRST_ENQUEUE));
        prop.setProperty("STOP_BETWEEN_SONGS", String.valueOf(STOP_BETWEEN_SONGS));
        prop.setProperty("USE_STANDBY_QUEUE", String.valueOf(USE_STANDBY_QUEUE));
        prop.setProperty("NEW_SINGER_PREFERENCE_FACTOR", Integer.toString(NEW_SINGER_PREFERENCE_FACTOR));
        prop.setProperty("CLEAR_PLAYLIST_UPON_CLOSE", String.valueOf(CLEAR_PLAYLIST_UPON_CLOSE));
        prop.setProperty("STOP_PLAYLIST_CUSTOM_CDG", String.valueOf(STOP_PLAYLIST_CUSTOM_CDG));
        prop.setProperty("GENERATE_ROTATION_DEBUG", String.valueOf(GENERATE_ROTATION_DEBUG));
        prop.setProperty("GENERATE_SERVER_DEBUG", String.valueOf(GENERATE_SERVER_DEBUG));
        prop.setProperty("PLAY_FILLER_TRACKS", String.valueOf(PLAY_FILLER_TRACKS));
        prop.setProperty("SHOW_CDG_DEBUG", String.valueOf(SHOW_CDG_DEBUG));
        prop.setProperty("FILLER_MUSIC_VOLUME", Integer.toString(FILLER_MUSIC_VOLUME));
        prop.setProperty("KARAOKE_MUSIC_VOLUME", Integer.toString(KARAOKE_MUSIC_VOLUME));
        prop.setProperty("CROSSFADE_POSITION", Integer.toString(CROSSFADE_POSITION));
        prop.setProperty("KARAOKE_BALANCE", Integer.toString(KARAOKE_BALANCE));
        prop.setProperty("FILLER_BALANCE", Integer.toString(FILLER_BALANCE));
        prop.setProperty("START_FULLSCREEN_CDG", String.valueOf(START_FULLSCREEN_CDG));
        prop.setProperty("MAX_SINGER_WAIT_TIME", Integer.toString(MAX_SINGER_WAIT_TIME));
        prop.setProperty("NO_MAX_SINGER_WAIT_TIME", String.valueOf(NO_MAX_SINGER_WAIT_TIME));
        prop.setProperty("DYN_LOCK_MIN_QUEUED", Integer.toString(DYN_LOCK_MIN_QUEUED));
        prop.setProperty("DYN_LOCK_NUM_SONGS", Integer.toString(DYN_LOCK_NUM_SONGS));
        prop.setProperty("RELATIVE_LOCK", Integer.toString(RELATIVE_LOCK));
        prop.setProperty("HTTP_REFRESH_SECONDS", Integer.toString(HTTP_REFRESH_SECONDS));
        // Encoded with Base64Coder before storing, and decoded with the same library in
        // loadPreferences.
        prop.setProperty("CUSTOM_CG_SUPPORT", Base64Coder.encodeString(REGISTRATION_ID));
        prop.setProperty("USE_FAST_GRAPHICS", Base64Coder.encodeString(EMAIL_ADDRESS));
        prop.setProperty("CDG_PLAYBACK_PRIORITY", Base64Coder.encodeString(NOCONNECTATTEMPTS));
        prop.setProperty("ADVANCED_HANDLER_ENABLE", Base64Coder.encodeString(CIPHERKEY));
        prop.setProperty("ALLOW_USAGE_STATISTICS", String.valueOf(ALLOW_USAGE_STATISTICS));

        try {
        	// Save configuration in data/config/gui/
        	File filePath = Main.appFile("data/config/gui");
            filePath.mkdirs();
            prop.store(new FileOutputStream(filePath + "/KaraokeConfigPane.properties"), null);
        } catch (IOException ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Has three outcomes. A readable, non-empty file fills the static fields and widgets. An empty
     * or unreadable file gets replaced by the current widget values. A missing required key stops
     * loading with a dialog. It runs once from the constructor, after the widgets exist.
     */
    public void loadPreferences(){
        Properties prop = new Properties();
        boolean needToSavePreferences = false;
        try {
        	// Load configuration from data/config/gui/
        	prop.load(new FileInputStream(Main.appFile("data/config/gui/KaraokeConfigPane.properties").getAbsolutePath()));
            // An empty file is replaced with the current settings
            if(prop.isEmpty()){
                // Writes the defaults set in initComponents, such as the closing time 02:00 as
                // 120, and returns before reading any keys.
                savePreferences();
                wasEmpty = true;
                return;
            }
            //get properties
            String s;
            if ((s = prop.getProperty("CLOSING_TIME")) != null) {
            	CLOSING_TIME = safeParseInt(s);
            } else {
                // A missing key means 0, which displays as 00:00.
                CLOSING_TIME = 0; // default to midnight
            }
            int hour = CLOSING_TIME / 60;
            int min = CLOSING_TIME % 60;
            // Pads to two digits: 125 gives "02" and "05", and 1410 gives "23" and "30".
            tf_ClosingTimeHour.setText(hour < 10 ? "0"+hour:""+hour);
            tf_ClosingTimeMin.setText(min < 10 ? "0"+min:""+min);
            // Load restart session time
            if ((s = prop.getProperty("RESTART_SESSION_TIME")) != null) {
                RESTART_SESSION_TIME = safeParseInt(s);
            } else {
                RESTART_SESSION_TIME = 0;
            }
            int chour = RESTART_SESSION_TIME / 60;
            int cmin = RESTART_SESSION_TIME % 60;
            tf_RestartSessionTimeHour.setText(chour < 10 ? "0"+chour:""+chour);
            tf_RestartSessionTimeMin.setText(cmin < 10 ? "0"+cmin:""+cmin);
            if ((s = prop.getProperty("NEVER_CLOSES")) != null) {
            	// "TRUE" and "True" both count as true; any other text counts as false.
            	cb_NeverCloses.setSelected(NEVER_CLOSES = s.equalsIgnoreCase("true"));
            } else {
            	cb_NeverCloses.setSelected(NEVER_CLOSES = false);
            }
            if ((s = prop.getProperty("MAX_SINGER_REPEAT")) != null) {
            	tf_MaxSingerRepeat.setText(Integer.toString(MAX_SINGER_REPEAT = safeParseInt(s)));
            } else {
            	tf_MaxSingerRepeat.setText(Integer.toString(MAX_SINGER_REPEAT = 0));
            }
            // An absent key gives safeParseInt(null), which returns 0.
            tf_GlobalTempAdjust.setText(Integer.toString(GLOBAL_TEMP_ADJ = safeParseInt(prop.getProperty("GLOBAL_TEMP_ADJ"))));
            s = prop.getProperty("VENUE_NAME");
            // All of these cases collapse to an empty venue name, so the on-screen default
            // placeholder does not survive a reload.
            if ((s == null) || (s.isEmpty()) || (s.equalsIgnoreCase("NO_VENUE_NAME")) ||
                    (s.equalsIgnoreCase("CyvaTix"))) {
            	jb_VenueName.setText(VENUE_NAME = "");
            } else {
            	jb_VenueName.setText(VENUE_NAME = prop.getProperty("VENUE_NAME"));
            }
            // These reads have no null check. If the key is missing, equalsIgnoreCase is called on
            // null, which jumps to the NullPointerException handler. Settings after that point are
            // not loaded.
            cb_EnabCrashRecovery.setSelected(ENAB_CRASH_RECOVERY = prop.getProperty("ENAB_CRASH_RECOVERY").equalsIgnoreCase("true"));
            cb_StartPlaylistFirstEnqueue.setSelected(START_PLAYLIST_FIRST_ENQUEUE = prop.getProperty("START_PLAYLIST_FIRST_ENQUEUE").equalsIgnoreCase("true"));
            cb_StopBetweenSongs.setSelected(STOP_BETWEEN_SONGS = prop.getProperty("STOP_BETWEEN_SONGS").equalsIgnoreCase("true"));
            cb_UseStandbyQueue.setSelected(USE_STANDBY_QUEUE = prop.getProperty("USE_STANDBY_QUEUE").equalsIgnoreCase("true"));
            // Load new singer priority factor (migrate from old boolean if needed)
            String nspf = prop.getProperty("NEW_SINGER_PREFERENCE_FACTOR");
            if (nspf != null) {
                NEW_SINGER_PREFERENCE_FACTOR = safeParseInt(nspf);
            } else {
                // Migration: old NEW_SINGERS_PREFERRED boolean -> new 0-100 factor
                String oldPref = prop.getProperty("NEW_SINGERS_PREFERRED");
                // Older files stored a true/false preference instead of a level: "true" becomes
                // full priority 100, and anything else becomes 0 (off).
                NEW_SINGER_PREFERENCE_FACTOR = (oldPref != null && oldPref.equalsIgnoreCase("true")) ? 100 : 0;
            }
            newSingerPrioritySlider.setValue(NEW_SINGER_PREFERENCE_FACTOR);
            // setValue fires the slider's listener only when the value actually changes. Loading 0
            // onto a slider already at 0 would leave the label stale, so the label is set
            // explicitly.
            newSingerPriorityValueLabel.setText(NEW_SINGER_PREFERENCE_FACTOR == 0 ? "Off" : NEW_SINGER_PREFERENCE_FACTOR + "%");
            cb_ClearPlaylistUponClose.setSelected(CLEAR_PLAYLIST_UPON_CLOSE = prop.getProperty("CLEAR_PLAYLIST_UPON_CLOSE").equalsIgnoreCase("true"));
            cb_StopPlaylistCustomCDG.setSelected(STOP_PLAYLIST_CUSTOM_CDG = prop.getProperty("STOP_PLAYLIST_CUSTOM_CDG").equalsIgnoreCase("true"));
            cb_GenerateRotationDebug.setSelected(GENERATE_ROTATION_DEBUG = prop.getProperty("GENERATE_ROTATION_DEBUG").equalsIgnoreCase("true"));
            // Unlike the other debug flags, server debug defaults to on when its key is absent.
            if ((s = prop.getProperty("GENERATE_SERVER_DEBUG")) == null) s = "TRUE";
            cb_GenerateServerDebug.setSelected(GENERATE_SERVER_DEBUG = s.equalsIgnoreCase("true"));
            if ((s = prop.getProperty("START_FULLSCREEN_CDG")) == null) s = "FALSE";
            cb_StartFullscreenCDG.setSelected(START_FULLSCREEN_CDG = s.equalsIgnoreCase("true"));
            // The stored value is read but not used: filler tracks are forced on and the hidden
            // box stays checked.
            if ((s = prop.getProperty("PLAY_FILLER_TRACKS")) == null) s = "FALSE";
            // Always enable filler tracks
            PLAY_FILLER_TRACKS = true;
            cb_PlayFillerMusic.setSelected(true);
            if ((s = prop.getProperty("SHOW_CDG_DEBUG")) == null) s = "FALSE";
            cb_ShowCDGDebug.setSelected(SHOW_CDG_DEBUG = s.equalsIgnoreCase("true"));
            // Load filler music volume
            if ((s = prop.getProperty("FILLER_MUSIC_VOLUME")) != null) {
            	FILLER_MUSIC_VOLUME = safeParseInt(s);
                // Pushing the value onto Main's slider keeps the live control in step with the
                // loaded setting.
                Main.fillerVolumeBar.setValue(FILLER_MUSIC_VOLUME);
            } else {
            	FILLER_MUSIC_VOLUME = 10;
            	Main.fillerVolumeBar.setValue(FILLER_MUSIC_VOLUME);
            }
            // Load crossfade position
            if ((s = prop.getProperty("CROSSFADE_POSITION")) != null) {
                CROSSFADE_POSITION = safeParseInt(s);
            } else {
                CROSSFADE_POSITION = 0;
            }
            // The label uses HTML so the volume text is drawn in a fixed blue.
            Main.fillerVolumeLabel.setText("<html><FONT COLOR=#4169E1>Volume: "+FILLER_MUSIC_VOLUME+"</FONT></html>");
            // Load karaoke music volume
            if ((s = prop.getProperty("KARAOKE_MUSIC_VOLUME")) != null) {
            	KARAOKE_MUSIC_VOLUME = safeParseInt(s);
            	PlayerGUI.volumeBar.setValue(KARAOKE_MUSIC_VOLUME);
            } else {
            	KARAOKE_MUSIC_VOLUME = 50;
            	PlayerGUI.volumeBar.setValue(KARAOKE_MUSIC_VOLUME);
            }
            PlayerGUI.volumeLabel.setText("<html><FONT COLOR=#4169E1>Volume: "+KARAOKE_MUSIC_VOLUME+"</FONT></html>");
            // Load karaoke balance
            if ((s = prop.getProperty("KARAOKE_BALANCE")) != null) {
            	KARAOKE_BALANCE = safeParseInt(s);
            } else {
            	KARAOKE_BALANCE = 0;
            }
            // Both balance bars and their players are null-checked here, so the balance is applied
            // only to controls that already exist.
            if (Main.karaokeBalanceBar != null) {
                Main.karaokeBalanceBar.setValue(KARAOKE_BALANCE);
                if (Main.mpg != null && Main.mpg.playerEngine != null) {
                    Main.mpg.playerEngine.setBalance(KARAOKE_BALANCE);
                }
            }
            // Load filler balance
            if ((s = prop.getProperty("FILLER_BALANCE")) != null) {
            	FILLER_BALANCE = safeParseInt(s);
            } else {
            	FILLER_BALANCE = 0;
            }
            if (Main.fillerBalanceBar != null) {
                Main.fillerBalanceBar.setValue(FILLER_BALANCE);
                if (Main.fillerPlayer != null) Main.fillerPlayer.setBalance(FILLER_BALANCE);
            }
            // Splits the stored minutes, so 95 shows as "1" and "35". A missing key gives 0 and
            // shows "0" and "0".
            tf_MaxSingerWaitHours.setText(Integer.toString((MAX_SINGER_WAIT_TIME = safeParseInt(prop.getProperty("MAX_SINGER_WAIT_TIME"))) / 60));
            tf_MaxSingerWaitMins.setText(Integer.toString(MAX_SINGER_WAIT_TIME % 60));
            // Another read with no null check, so a missing key ends loading through the
            // NullPointerException handler.
            cb_NoMaxWaitTime.setSelected(NO_MAX_SINGER_WAIT_TIME = prop.getProperty("NO_MAX_SINGER_WAIT_TIME").equalsIgnoreCase("true"));
            tf_DynSongLockSongsQueued.setText(Integer.toString(DYN_LOCK_MIN_QUEUED = safeParseInt(prop.getProperty("DYN_LOCK_MIN_QUEUED"))));
            tf_DynSongLockSongs.setText(Integer.toString(DYN_LOCK_NUM_SONGS = safeParseInt(prop.getProperty("DYN_LOCK_NUM_SONGS"))));
            tf_RelLockFirstPercent.setText(Integer.toString(RELATIVE_LOCK = safeParseInt(prop.getProperty("RELATIVE_LOCK"))));
            if ((s = prop.getProperty("HTTP_REFRESH_SECONDS")) != null) {
            	tf_HTTPRefreshSeconds.setText(Integer.toString(HTTP_REFRESH_SECONDS = safeParseInt(s)));
            }else{
            	tf_HTTPRefreshSeconds.setText(Integer.toString(HTTP_REFRESH_SECONDS = 15));
            }
            //Load serialized values on disk
            if((s = prop.getProperty("CUSTOM_CG_SUPPORT")) == null) s = ""; else s = Base64Coder.decodeString(s);
            REGISTRATION_ID = s;
            if((s = prop.getProperty("USE_FAST_GRAPHICS")) == null) s = ""; else s = Base64Coder.decodeString(s);
            EMAIL_ADDRESS = s;
            if((s = prop.getProperty("CDG_PLAYBACK_PRIORITY")) == null) s = ""; else s = Base64Coder.decodeString(s);
            NOCONNECTATTEMPTS = s;
            if((s = prop.getProperty("ADVANCED_HANDLER_ENABLE")) == null) s = ""; else s = Base64Coder.decodeString(s);
            CIPHERKEY = s;
            if((s = prop.getProperty("ALLOW_USAGE_STATISTICS")) == null) ALLOW_USAGE_STATISTICS = true; else ALLOW_USAGE_STATISTICS = s.equalsIgnoreCase("true");
        } catch (IOException ex) {
            wasEmpty = true;
            savePreferences();
            ex.printStackTrace();
        } catch (NullPointerException npe) {
        	// Values loaded before the failing key keep their new contents, and later ones keep
        	// what they held before. The dialog asks the user to delete the file so the next start
        	// takes the missing-file path.
        	npe.printStackTrace(System.err);
        	JOptionPane.showMessageDialog(this, "The KaraokeConfigPane.properties file is corrupt! Please delete it and restart the system.");
        	return;
        }
    }
    //</editor-fold>

    //<editor-fold defaultstate="collapsed" desc="Helper Methods">
    private boolean isNameOk(String name){
        boolean isOK = false;
        return isOK;
    }

    /**
     * Negative input becomes 1439, shown as "23" and "59". This only updates the static field and
     * the two text fields; nothing is written until savePreferences recomputes the time from those
     * fields. It always returns true.
     */
    public boolean setClosingTime(int minutes){
        boolean status = true;
        CLOSING_TIME = minutes;
        if (CLOSING_TIME > 1439) CLOSING_TIME -= 1439;
        if (CLOSING_TIME < 0) CLOSING_TIME = 1439;
        int hour = CLOSING_TIME / 60;
        int min = CLOSING_TIME % 60;
        tf_ClosingTimeHour.setText(hour < 10 ? "0"+hour:""+hour);
        tf_ClosingTimeMin.setText(min < 10 ? "0"+min:""+min);
        return status;
    }

    public int getClosingTime(){
        // Returns the last saved, loaded or set value, not the text currently in the fields.
        return CLOSING_TIME;
    }

    public int getRestartSessionTime(){
    	// Like getClosingTime, this reflects the last save or load rather than unsaved edits in
    	// the fields.
    	return RESTART_SESSION_TIME;
    }

    /**
     * Accepts exactly what Integer.parseInt accepts: an optional sign and digits within int range.
     * Empty text, null, "12a" and values beyond about 2.1 billion all return false.
     */
    private static boolean validateNumber(String num){
        boolean valid = false;
        try {
            Integer.parseInt(num);
            valid = true;
        } catch (Exception e) {
            valid = false;
        }
        return valid;
    }

    public void closeDown(){
        // Shutting the pane down just writes the current settings to disk.
        savePreferences();
    }

    public void hideHttpRefreshPanel(){
        // Hides the HTTP refresh panel. Because GroupLayout skips invisible components by default,
        // its space collapses.
        if(jPanel6 != null) jPanel6.setVisible(false);
    }

    public void addSystemLogsButton(JButton btn, JPanel mainConfigPanel){
        // Intentionally a no-op
    }

    public void setVenueName(String venueName){
    	// Updates both the static field and the text field, but the name reaches disk only on the
    	// next savePreferences.
    	VENUE_NAME = venueName;
    	jb_VenueName.setText(VENUE_NAME);
    }
    
    /**
     * Null, empty, non-numeric or out-of-range text all give 0, which is why absent keys load as 0
     * throughout loadPreferences.
     */
    private int safeParseInt(String s) {
        int i = 0;
        try {
            i = Integer.parseInt(s);
        } catch (Exception e) {
            i = 0;
        }
        return i;
    }
    //</editor-fold>

    // <editor-fold defaultstate="collapsed" desc="Component Variables">
    private javax.swing.JCheckBox cb_ClearPlaylistUponClose;
    private javax.swing.JCheckBox cb_EnabCrashRecovery;
    private javax.swing.JCheckBox cb_GenerateRotationDebug;
    private javax.swing.JCheckBox cb_GenerateServerDebug;
    private javax.swing.JCheckBox cb_NeverCloses;
    // New singer priority slider controls
    private JPanel newSingerPriorityPanel;
    private JSlider newSingerPrioritySlider;
    private JLabel newSingerPriorityValueLabel;
    private javax.swing.JCheckBox cb_NoMaxWaitTime;
    private javax.swing.JCheckBox cb_PlayFillerMusic;
    private javax.swing.JCheckBox cb_ShowCDGDebug;
    private javax.swing.JCheckBox cb_StartFullscreenCDG;
    private javax.swing.JCheckBox cb_StartPlaylistFirstEnqueue;
    private javax.swing.JCheckBox cb_StopBetweenSongs;
    private javax.swing.JCheckBox cb_StopPlaylistCustomCDG;
    private javax.swing.JCheckBox cb_UseStandbyQueue;
    private javax.swing.JLabel jLabel1;
    private javax.swing.JLabel jLabel10;
    private javax.swing.JLabel jLabel11;
    private javax.swing.JLabel jLabel12;
    private javax.swing.JLabel jLabel13;
    private javax.swing.JLabel jLabel14;
    private javax.swing.JLabel jLabel15;
    private javax.swing.JLabel jLabel16;
    private javax.swing.JLabel jLabel17;
    private javax.swing.JLabel jLabel18;
    private javax.swing.JLabel jLabel2;
    private javax.swing.JLabel jLabel3;
    private javax.swing.JLabel jLabel4;
    private javax.swing.JLabel jLabel5;
    private javax.swing.JLabel jLabel6;
    private javax.swing.JLabel jLabel7;
    private javax.swing.JLabel jLabel8;
    private javax.swing.JLabel jLabel9;
    private javax.swing.JPanel jPanel1;
    private javax.swing.JPanel jPanel2;
    private javax.swing.JPanel jPanel3;
    private javax.swing.JPanel jPanel4;
    private javax.swing.JPanel jPanel5;
    private javax.swing.JPanel jPanel6;
    private javax.swing.JPanel jPanel8;
    private javax.swing.JTextField jb_VenueName;
    private javax.swing.JTextField tf_ClosingTimeHour;
    private javax.swing.JTextField tf_ClosingTimeMin;
    private javax.swing.JTextField tf_DynSongLockSongs;
    private javax.swing.JTextField tf_DynSongLockSongsQueued;
    private javax.swing.JTextField tf_GlobalTempAdjust;
    private javax.swing.JTextField tf_HTTPRefreshSeconds;
    private javax.swing.JTextField tf_MaxSingerRepeat;
    private javax.swing.JTextField tf_MaxSingerWaitHours;
    private javax.swing.JTextField tf_MaxSingerWaitMins;
    private javax.swing.JTextField tf_RelLockFirstPercent;
    private javax.swing.JTextField tf_RestartSessionTimeHour;
    private javax.swing.JTextField tf_RestartSessionTimeMin;
    // End of variables declaration
    //</editor-fold>

    private static void applyLightTheme(Container c) {
        c.setBackground(Color.WHITE);
        c.setForeground(Color.BLACK);
        for (Component child : c.getComponents()) {
            if (child instanceof JPanel) {
                child.setBackground(Color.WHITE);
                applyLightTheme((Container) child);
            } else if (child instanceof JScrollPane) {
                child.setBackground(Color.WHITE);
                ((JScrollPane) child).getViewport().setBackground(Color.WHITE);
                applyLightTheme(((JScrollPane) child).getViewport());
            } else if (child instanceof JCheckBox || child instanceof JRadioButton) {
                child.setBackground(Color.WHITE);
            } else if (child instanceof Container) {
                applyLightTheme((Container) child);
            }
        }
    }
}
