/*
 * Builds a settings panel for media-import naming and database backup flags, keeps those choices
 * in static fields and a properties file, and offers buttons for bulk database operations. The
 * constructor lays out the widgets, recolors them, then loads saved preferences or writes defaults
 * when none load. Radio buttons and checkboxes write straight into the static fields when clicked,
 * and savePreferences (reached from closeDown and the constructor path) persists them. Destructive
 * actions need two confirm dialogs before they reach the singer or media database behind the
 * DatabaseManager. Media verification measures song lengths on a background thread and shows its
 * progress inside the panel.
 */
package DrabeRel.Config;

import DrabeRel.Database.DatabaseManager;
import DrabeRel.Main;
import DrabeRel.Singer.Song;
import DrabeRel.Utils.NativeFileChooser;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Properties;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;
import javax.swing.border.SoftBevelBorder;

import net.miginfocom.swing.MigLayout;

public class DatabaseConfigPane extends javax.swing.JPanel {

    /**
     * Selected naming format, 1 to 6, matching jRadioButton1 to jRadioButton6. It is static, so
     * every instance of this pane shares it, and a click changes it at once.
     */
    public static int SONG_TITLE_TYPE = 0;
    public static boolean SAVE_ON_EXIT = true;
    public static boolean SAVE_ON_STARTUP = true;
    public static boolean SAVE_ON_NEW_SESSION = true;
    /**
     * Set true when loadPreferences finds the file missing, unreadable or empty; nothing in this
     * class clears it again.
     */
    public static boolean wasEmpty = false;
    /**
     * Read at click time by the button lambdas and by the verify thread, so a later
     * registerDatabaseManager call redirects all of them.
     */
    DatabaseManager dbm;

    /**
     * Creates new form DatabaseConfigPane
     * @param dbm
     */
    public DatabaseConfigPane(DatabaseManager dbm) {
        this.dbm = dbm;
        // initComponents must run before applyLightTheme and loadPreferences, because both walk or
        // set components it creates.
        initComponents();
        applyLightTheme(this);
        // A false result means nothing usable was loaded, so the first format is made the default
        // and written back. On a first run the file then holds type 1 even though loadPreferences
        // may already have saved the prior static value, such as 0.
        if (!loadPreferences()) {
            SONG_TITLE_TYPE = 1;
            jRadioButton1.setSelected(true);
            savePreferences();
        }
    }

    private void initComponents() {

        buttonGroup1 = new javax.swing.ButtonGroup();
        jPanel2 = new javax.swing.JPanel();
        jRadioButton1 = new javax.swing.JRadioButton();
        jRadioButton2 = new javax.swing.JRadioButton();
        jRadioButton3 = new javax.swing.JRadioButton();
        jRadioButton4 = new javax.swing.JRadioButton();
        jRadioButton5 = new javax.swing.JRadioButton();
        jRadioButton6 = new javax.swing.JRadioButton();
        jLabel1 = new javax.swing.JLabel();
        jLabel2 = new javax.swing.JLabel();

        jPanel2.setBorder(BorderFactory.createTitledBorder(new SoftBevelBorder(javax.swing.border.BevelBorder.RAISED), "Song Name Formatting"));
        // Two columns, so jRadioButton1 and its note label share a row, and each later button
        // spans both columns to take a row of its own.
        jPanel2.setLayout(new net.miginfocom.swing.MigLayout("insets 5 30 5 10, wrap 2", "[]10[]"));

        jLabel2.setText("Use the following format for importing media in to library:");
        jPanel2.add(jLabel2, "span 2, wrap");

        buttonGroup1.add(jRadioButton1);
        jRadioButton1.setText("\\DISC\\TRACK - ARTIST - TITLE.EXT");
        // Each button's listener stores its own number, so the static field always tracks the last
        // clicked choice without reading the ButtonGroup.
        jRadioButton1.addActionListener((java.awt.event.ActionEvent evt) -> {
            SONG_TITLE_TYPE = 1;
        });
        jLabel1.setText("(Autokdj standard)");
        jPanel2.add(jRadioButton1);
        jPanel2.add(jLabel1);

        buttonGroup1.add(jRadioButton2);
        jRadioButton2.setText("\\DISC\\TRACK - TITLE - ARTIST.EXT");
        jRadioButton2.addActionListener((java.awt.event.ActionEvent evt) -> {
            SONG_TITLE_TYPE = 2;
        });
        jPanel2.add(jRadioButton2, "span 2");

        buttonGroup1.add(jRadioButton3);
        jRadioButton3.setText("\\DISC-TRACK - ARTIST - TITLE.EXT");
        jRadioButton3.addActionListener((java.awt.event.ActionEvent evt) -> {
            SONG_TITLE_TYPE = 3;
        });
        jPanel2.add(jRadioButton3, "span 2");

        buttonGroup1.add(jRadioButton4);
        jRadioButton4.setText("\\DISC-TRACK - TITLE - ARTIST.EXT");
        jRadioButton4.addActionListener((java.awt.event.ActionEvent evt) -> {
            SONG_TITLE_TYPE = 4;
        });
        jPanel2.add(jRadioButton4, "span 2");

        buttonGroup1.add(jRadioButton5);
        jRadioButton5.setText("\\ARTIST - TITLE.EXT");
        jRadioButton5.addActionListener((java.awt.event.ActionEvent evt) -> {
            SONG_TITLE_TYPE = 5;
        });
        jPanel2.add(jRadioButton5, "span 2");

        buttonGroup1.add(jRadioButton6);
        jRadioButton6.setText("\\TITLE - ARTIST.EXT");
        jRadioButton6.addActionListener(new java.awt.event.ActionListener() {

            @Override
            public void actionPerformed(java.awt.event.ActionEvent evt) {

                SONG_TITLE_TYPE = 6;
            }
        });
        jPanel2.add(jRadioButton6, "span 2");

        jPanel1 = new javax.swing.JPanel();
        jCheckBox1 = new javax.swing.JCheckBox();
        jCheckBox2 = new javax.swing.JCheckBox();
        jCheckBox3 = new javax.swing.JCheckBox();
        jLabel7 = new javax.swing.JLabel();

        jPanel1.setBorder(javax.swing.BorderFactory.createBevelBorder(javax.swing.border.BevelBorder.RAISED));
        jPanel1.setLayout(new net.miginfocom.swing.MigLayout("insets 8, wrap 1"));

        jLabel7.setText("Database Backup Options:");
        jPanel1.add(jLabel7);

        // All three boxes start checked to match the static defaults; loadPreferences overwrites
        // both the box and the field when a file is read.
        jCheckBox1.setSelected(true);
        jCheckBox1.setText("Backup on startup");
        jCheckBox1.addActionListener((java.awt.event.ActionEvent evt) -> {
            SAVE_ON_STARTUP = jCheckBox1.isSelected();
        });
        jPanel1.add(jCheckBox1);

        jCheckBox2.setSelected(true);
        jCheckBox2.setText("Backup on shutdown");
        jCheckBox2.addActionListener((java.awt.event.ActionEvent evt) -> {
            SAVE_ON_EXIT = jCheckBox2.isSelected();
        });
        jPanel1.add(jCheckBox2);

        jCheckBox3.setSelected(true);
        jCheckBox3.setText("Backup on new session");
        jCheckBox3.addActionListener((java.awt.event.ActionEvent evt) -> {
            SAVE_ON_NEW_SESSION = jCheckBox3.isSelected();
        });
        jPanel1.add(jCheckBox3);

        jButton4 = new JButton("VERIFY MEDIA DATABASE");
        jButton5 = new JButton("CLEAR MEDIA DATABASE");
        jButton1 = new JButton("EXPORT SINGER DATABASE");
        jButton2 = new JButton("IMPORT SINGER DATABASE");
        jButton3 = new JButton("CLEAR SINGER DATABASE");
        jButton6 = new JButton("EXPORT SONG STATS");
        jButton7 = new JButton("RESET ALL PINCODES");
        jButton4.addActionListener((java.awt.event.ActionEvent evt) -> {
            verifyMediaDatabase();
        });
        jButton5.addActionListener((java.awt.event.ActionEvent evt) -> {
            deleteMediaDatabase();
        });
        jButton1.addActionListener((java.awt.event.ActionEvent evt) -> {
            // Calls the singer database directly with no confirmation, as the export does not
            // change stored data.
            dbm.sdb.exportUserListToCSV();
        });
        jButton2.addActionListener((java.awt.event.ActionEvent evt) -> {
            importSingerDatabase();
        });
        jButton3.addActionListener((java.awt.event.ActionEvent evt) -> {
            clearSingerDatabase();
        });
        jButton6.addActionListener((java.awt.event.ActionEvent evt) -> {
            dbm.mdb.exportSongListToCSV();
        });
        jButton7.addActionListener((java.awt.event.ActionEvent evt) -> {
            resetSingerPincodes();
        });

        jLabel12 = new javax.swing.JLabel("Verify media database files");
        jLabel13 = new javax.swing.JLabel("Remove ALL media database entries");
        jLabel5 = new javax.swing.JLabel("Export singer database to CSV in export folder");
        jLabel6 = new javax.swing.JLabel("Import a CSV file from an old autokdj+mysql");
        jLabel9 = new javax.swing.JLabel("Remove all singers from DB");
        jLabel15 = new javax.swing.JLabel("Export song stats to CSV in export folder");
        jLabel17 = new javax.swing.JLabel("Reset all singers pincodes");

        // Stacked database actions panel
        JPanel actionsPanel = new JPanel(new net.miginfocom.swing.MigLayout(
                "insets 5 0 5 0, wrap 2, gapy 6", "[pref!]12[grow]"));
        actionsPanel.setBorder(javax.swing.BorderFactory.createTitledBorder(
                new javax.swing.border.SoftBevelBorder(javax.swing.border.BevelBorder.RAISED),
                "Database Actions"));

        actionsPanel.add(jButton4);
        actionsPanel.add(jLabel12);
        actionsPanel.add(jButton5);
        actionsPanel.add(jLabel13);
        actionsPanel.add(jButton1);
        actionsPanel.add(jLabel5);
        actionsPanel.add(jButton2);
        actionsPanel.add(jLabel6);
        actionsPanel.add(jButton3);
        actionsPanel.add(jLabel9);
        actionsPanel.add(jButton6);
        actionsPanel.add(jLabel15);
        actionsPanel.add(jButton7);
        actionsPanel.add(jLabel17);

        jPanel8 = new JPanel();
        // BorderLayout holder that verifyAllEntries places its progress panel into at the South
        // position.
        jPanel8.setLayout(new BorderLayout());

        setAutoscrolls(true);
        // Single column: the four sections stack top to bottom and each stretches to the panel
        // width.
        setLayout(new net.miginfocom.swing.MigLayout("insets 10, wrap 1, fillx", "[grow]"));
        add(jPanel2, "growx");
        add(jPanel1, "growx");
        add(actionsPanel, "growx");
        add(jPanel8, "growx");

        jPanel3 = new javax.swing.JPanel();
        jPanel4 = new javax.swing.JPanel();
        jPanel5 = new javax.swing.JPanel();
        jPanel6 = new javax.swing.JPanel();
        jPanel7 = new javax.swing.JPanel();
        jPanel9 = new javax.swing.JPanel();
        jPanel10 = new javax.swing.JPanel();
        jLabel3 = new javax.swing.JLabel();
        jLabel4 = new javax.swing.JLabel();
        jLabel8 = new javax.swing.JLabel();
        jLabel10 = new javax.swing.JLabel();
        jLabel11 = new javax.swing.JLabel();
        jLabel14 = new javax.swing.JLabel();
        jLabel16 = new javax.swing.JLabel();
    }

    private void importSingerDatabase() {
        // Only CSV files are offered; a null result skips the import.
        java.io.File selFile = NativeFileChooser.openFile(this,
                "Import Singer Database", null,
                NativeFileChooser.filter("CSV Files", "*.csv"));
        if (selFile != null) {
            dbm.sdb.importUserListFromCSV(selFile);
        }
    }

    // Variables declaration - do not modify//GEN-BEGIN:variables
    private javax.swing.ButtonGroup buttonGroup1;
    private JButton jButton1;
    private JButton jButton2;
    private JButton jButton3;
    private JButton jButton4;
    private JButton jButton5;
    private JButton jButton6;
    private JButton jButton7;
    private javax.swing.JCheckBox jCheckBox1;
    private javax.swing.JCheckBox jCheckBox2;
    private javax.swing.JCheckBox jCheckBox3;
    private javax.swing.JLabel jLabel1;
    private javax.swing.JLabel jLabel2;
    private javax.swing.JLabel jLabel3;
    private javax.swing.JLabel jLabel4;
    private javax.swing.JLabel jLabel5;
    private javax.swing.JLabel jLabel6;
    private javax.swing.JLabel jLabel7;
    private javax.swing.JLabel jLabel8;
    private javax.swing.JLabel jLabel9;
    private javax.swing.JLabel jLabel10;
    private javax.swing.JLabel jLabel11;
    private javax.swing.JLabel jLabel12;
    private javax.swing.JLabel jLabel13;
    private javax.swing.JLabel jLabel14;
    private javax.swing.JLabel jLabel15;
    private javax.swing.JLabel jLabel16;
    private javax.swing.JLabel jLabel17;
    private javax.swing.JPanel jPanel1;
    private javax.swing.JPanel jPanel2;
    private javax.swing.JPanel jPanel3;
    private javax.swing.JPanel jPanel4;
    private javax.swing.JPanel jPanel5;
    private javax.swing.JPanel jPanel6;
    private javax.swing.JPanel jPanel7;
    private javax.swing.JPanel jPanel8;
    private javax.swing.JPanel jPanel9;
    private javax.swing.JPanel jPanel10;
    private javax.swing.JRadioButton jRadioButton1;
    private javax.swing.JRadioButton jRadioButton2;
    private javax.swing.JRadioButton jRadioButton3;
    private javax.swing.JRadioButton jRadioButton4;
    private javax.swing.JRadioButton jRadioButton5;
    private javax.swing.JRadioButton jRadioButton6;

    // End of variables declaration//GEN-END:variables
    public void savePreferences() {
        // this only saves the preferences to a file to maintain the param upon exit
        Properties prop = new Properties();
        // All values are stored as text: the int via String.valueOf, the flags as "true" or
        // "false", which loadPreferences compares without case.
        prop.setProperty("SONG_TITLE_TYPE", String.valueOf(SONG_TITLE_TYPE));
        prop.setProperty("SAVE_ON_EXIT", String.valueOf(SAVE_ON_EXIT));
        prop.setProperty("SAVE_ON_STARTUP", String.valueOf(SAVE_ON_STARTUP));
        prop.setProperty("SAVE_ON_NEW_SESSION", String.valueOf(SAVE_ON_NEW_SESSION));
        try {
            // mkdirs creates the folder on first save; the file name appended below must match the
            // path loadPreferences opens.
            File filePath = Main.appFile("data/config/gui");
            filePath.mkdirs();
            prop.store(new FileOutputStream(filePath + "/DatabaseConfigPane.properties"), null);
        } catch (IOException ex) {
            // A write failure is only printed, so the in-memory settings stay in effect but will
            // not survive a restart.
            ex.printStackTrace();
        }
    }

    /**
     * Returns true only when the file exists, is not empty and holds all three flag keys. Each
     * flag is assigned to its static field and the matching checkbox in one expression, so the two
     * stay in step.
     */
    private boolean loadPreferences() {
        //load a properties file
        Properties prop = new Properties();
        try {
            // A missing file raises FileNotFoundException, an IOException, which lands in the
            // first catch below.
            prop.load(new FileInputStream(Main.appFile("data/config/gui/DatabaseConfigPane.properties").getAbsolutePath()));
            if (prop.isEmpty()) {
                // Rewrites the empty file from the current static values before reporting failure
                // to the constructor.
                savePreferences();
                wasEmpty = true;
                return false;
            } else {
                try {
                    // safeParseInt turns a missing or non-numeric value into 0, for example "abc"
                    // gives 0.
                    SONG_TITLE_TYPE = safeParseInt(prop.getProperty("SONG_TITLE_TYPE"));
                    // A missing flag key makes getProperty return null, so equalsIgnoreCase throws
                    // NullPointerException and the corrupt-file dialog below is shown.
                    jCheckBox2.setSelected(SAVE_ON_EXIT = (prop.getProperty("SAVE_ON_EXIT").equalsIgnoreCase("true")));
                    jCheckBox1.setSelected(SAVE_ON_STARTUP = (prop.getProperty("SAVE_ON_STARTUP").equalsIgnoreCase("true")));
                    jCheckBox3.setSelected(SAVE_ON_NEW_SESSION = (prop.getProperty("SAVE_ON_NEW_SESSION").equalsIgnoreCase("true")));
                } catch (java.lang.NumberFormatException nfe) {
                    SONG_TITLE_TYPE = 1;
                }
                // Selects the radio button for the loaded type; any value outside 1 to 6, such as
                // 0 from a bad number, selects the first button while SONG_TITLE_TYPE keeps that
                // value.
                for (int i = 0; i < 7; i++) {
                    if (SONG_TITLE_TYPE == 1) {
                        jRadioButton1.setSelected(true);
                    } else if (SONG_TITLE_TYPE == 2) {
                        jRadioButton2.setSelected(true);
                    } else if (SONG_TITLE_TYPE == 3) {
                        jRadioButton3.setSelected(true);
                    } else if (SONG_TITLE_TYPE == 4) {
                        jRadioButton4.setSelected(true);
                    } else if (SONG_TITLE_TYPE == 5) {
                        jRadioButton5.setSelected(true);
                    } else if (SONG_TITLE_TYPE == 6) {
                        jRadioButton6.setSelected(true);
                    } else {
                        jRadioButton1.setSelected(true);
                    }
                }
                // we're good, continue
                return true;
            }
        } catch (IOException ex) {
            // Writes a fresh file from the current statics so the next start finds one.
            wasEmpty = true;
            savePreferences();
            ex.printStackTrace();
            return false;
        } catch (java.lang.NullPointerException npe) {
            // Unlike the other failure paths, nothing is written here, so the incomplete file
            // stays until removed by hand.
            JOptionPane.showMessageDialog(this, "The DatabaseConfigPane.properties file is corrupt! Please delete it and restart the system.");
            System.out.println("LoadDatabaseConfigPane io exception");
            npe.printStackTrace(System.err);
            return false;
        }
    }

    public void clearSingerDatabase() {
        // Both dialogs must return YES; a NO or a closed dialog leaves the database untouched.
        int response = JOptionPane.showConfirmDialog(null, "Are you sure you want to proceed with deleting all entries from singer databast? \n Note: This CANNOT be undone!", "Confirm", JOptionPane.YES_NO_OPTION);
        if (response == JOptionPane.YES_OPTION) {
            int secondresponse = JOptionPane.showConfirmDialog(null, "One more time - This CANNOT be undone! \n Do you want to delete all users in the dat=base?", "Confirm AGAIN", JOptionPane.YES_NO_OPTION);
            if (secondresponse == JOptionPane.YES_OPTION) {
                // Only after the second YES are the users removed, followed by a notice.
                dbm.sdb.removeAllUsersFromDB();
                JOptionPane.showMessageDialog(this, "All singers have been deleted from the database");
            }
        }
    }

    public void resetSingerPincodes() {
        int response = JOptionPane.showConfirmDialog(null, "Are you sure you want to proceed with resetting ALL singers pincodes in the databast? \n Note: This CANNOT be undone!", "Confirm", JOptionPane.YES_NO_OPTION);
        if (response == JOptionPane.YES_OPTION) {
            int secondresponse = JOptionPane.showConfirmDialog(null, "One more time - This CANNOT be undone! \n Do you want to reset all existing pincodes in the database?", "Confirm AGAIN", JOptionPane.YES_NO_OPTION);
            if (secondresponse == JOptionPane.YES_OPTION) {
                // Same two-step confirmation as clearSingerDatabase, but only the pincodes are
                // reset and the singers remain.
                dbm.sdb.resetAllSingerPincodes();
                JOptionPane.showMessageDialog(this, "All singer account pincodes have been cleared from the database");
            }
        }
    }

    public void verifyMediaDatabase() {
        int response = JOptionPane.showConfirmDialog(null, "Are you sure you want to proceed with verifying all entries in the media database? \n Note: This SHOULD NOT be done when the player is active, as it may take some time to complete", "Confirm", JOptionPane.YES_NO_OPTION);
        if (response == JOptionPane.YES_OPTION) {
            int secondresponse = JOptionPane.showConfirmDialog(null, "One more time - DO NOT perform this operation if a show is active or"
                    + "pending, this can take a long time to complete - proceed?", "Confirm AGAIN", JOptionPane.YES_NO_OPTION);
            if (secondresponse == JOptionPane.YES_OPTION) {
                // Starts the background scan and returns at once; the scan reports through the
                // progress panel, not through this method.
                verifyAllEntries();
            }
        }
    }

    public void deleteMediaDatabase() {
        int response = JOptionPane.showConfirmDialog(null, "Are you sure you want to proceed with removing all entries from media databast?"
                + " \n Note: This CANNOT be undone! No files will be deleted, but the songs will be removed"
                + " from the datbase. \nProceed?", "Confirm", JOptionPane.YES_NO_OPTION);
        if (response == JOptionPane.YES_OPTION) {
            int secondresponse = JOptionPane.showConfirmDialog(null, "One more time - This CANNOT be undone! \n Do you want to remove all entried in the media database?", "Confirm AGAIN", JOptionPane.YES_NO_OPTION);
            if (secondresponse == JOptionPane.YES_OPTION) {
                // Removes the media entries first, then calls fp.updateFilelistPane so the file
                // list is rebuilt from the emptied database.
                dbm.mdb.removeAllEntriesFromDB();
                dbm.mdb.fp.updateFilelistPane();
                JOptionPane.showMessageDialog(this, "All entries have been removed from the media database");
            }
        }
    }
    /**
     * Cancel flag written on the event thread by the progress panel's button and checked by the
     * scan loop before each song.
     */
    boolean endLoop;

    /**
     * Builds a progress panel, puts it in jPanel8, then scans on a separate thread. Each song's
     * length comes from fp.getSongLength and is stored against its hash, with any length below 1
     * marked bad. With three songs the bar's maximum is 3 and it receives 0, 1 and 2 as each
     * finishes.
     */
    public void verifyAllEntries() {
        // Reset so that a cancel from an earlier scan does not stop this one.
        endLoop = false;
        final ArrayList<Song> songList = dbm.mdb.getSongDatabase(); // copy by reference only here!
        JLabel jl1 = new JLabel("Total Processed: ..........   ");
        final JPanel dlg = new JPanel();
        dlg.setLayout(new MigLayout());
        // Bar range is fixed from the list size at this moment.
        final JProgressBar dpb = new JProgressBar(0, songList.size());
        dpb.setSize(400, 20);
        JButton button;
        button = new JButton("Cancel");
        button.setActionCommand("cancel");
        button.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent evt) {
                if (evt.getActionCommand().equals("cancel")) {
                    endLoop = true;
                    // Hides the panel at once; the worker stops after its current song when it
                    // next checks endLoop.
                    dlg.setVisible(false);
                }
            }
        });
        dlg.add(new JLabel("Progress: "), "");
        dlg.add(dpb, "");
        dlg.add(jl1, "");
        dlg.add(button);
        dlg.setSize(400, 125);
        dlg.setVisible(true);

        // This panel is added after applyLightTheme ran in the constructor, so it keeps its
        // default colors.
        jPanel8.add("South", dlg);

        // scan and store the song lengths in the background
        Thread t = new Thread(new Runnable() {

            @Override
            public void run() {
                // Stops at the end of the list or when Cancel has set endLoop.
                for (int i = 0; i < songList.size() && endLoop == false; i++) {
                    int length = -1;
                    boolean bad = false;
                    length = dbm.mdb.fp.getSongLength(songList.get(i));
                    if (length < 1) {
                        bad = true;
                    } else {
                        bad = false;
                    }
                    // Every song is written back, including bad ones, so the stored length and
                    // flag follow the latest scan.
                    dbm.mdb.updateSongLength(songList.get(i).getSongHash(), length, bad);
                    // Copied into a final local so the event-thread lambda sees this iteration's
                    // index.
                    final int done = i;
                    // Swing components are only touched on the event thread; the worker queues
                    // each update with invokeLater.
                    SwingUtilities.invokeLater(() -> {
                        dpb.setValue(done);
                        jl1.setText("Total Processed: " + done);
                        dlg.paint(dlg.getGraphics());
                        dpb.paint(dpb.getGraphics());
                        jl1.paint(jl1.getGraphics());
                        button.paint(button.getGraphics());
                    });
                }
                // Queued after the last progress update, so the panel hides once the loop ends by
                // completion or cancel.
                SwingUtilities.invokeLater(() -> dlg.setVisible(false));
            }
        }, "DBConfig-SongLengthScan");
        t.start();

    }

    public void closeDown() {
        // Persists any clicks made since load, because the listeners change only the static fields
        // and never write the file.
        savePreferences();
    }

    public void registerDatabaseManager(DatabaseManager dbm) {
        this.dbm = dbm;
    }

    class CSVFileFilter extends javax.swing.filechooser.FileFilter {

        @Override
        public boolean accept(File f) { // accepts directories, .csv and .txt files
            // Matches by lower-cased name, so "LIST.CSV" and "notes.txt" pass, and directories
            // always pass so the user can browse into them.
            return f.isDirectory() || (f.getName().toLowerCase().endsWith(".csv") || f.getName().toLowerCase().endsWith(".txt"));
        }

        @Override
        public String getDescription() {
            return "CSV & TXT files";
        }
    }

    private int safeParseInt(String s) {
        // Returns 0 for null, empty or non-numeric input, as any exception from parseInt is
        // swallowed.
        int i = 0;
        try {
            i = Integer.parseInt(s);
        } catch (Exception e) {
            i = 0;
        }
        return i;
    }

    /**
     * Recursively whitens panels, scroll viewports, checkboxes and radio buttons. It recolors only
     * components already added when called, so buttons and labels keep their own backgrounds.
     */
    private static void applyLightTheme(java.awt.Container c) {
        c.setBackground(java.awt.Color.WHITE);
        c.setForeground(java.awt.Color.BLACK);
        for (java.awt.Component child : c.getComponents()) {
            if (child instanceof JPanel) {
                child.setBackground(java.awt.Color.WHITE);
                applyLightTheme((java.awt.Container) child);
            } else if (child instanceof JScrollPane) {
                child.setBackground(java.awt.Color.WHITE);
                ((JScrollPane) child).getViewport().setBackground(java.awt.Color.WHITE);
                applyLightTheme(((JScrollPane) child).getViewport());
            } else if (child instanceof JCheckBox || child instanceof JRadioButton) {
                child.setBackground(java.awt.Color.WHITE);
            } else if (child instanceof java.awt.Container) {
                applyLightTheme((java.awt.Container) child);
            }
        }
    }
}
