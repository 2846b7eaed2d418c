/*
 * Builds a Swing panel with two halves: one collects night-simulation settings and passes them to
 * a SimulationEngine, and the other lists session log files so one can be played back through a
 * SessionPlaybackEngine, exported, or pruned. Both engines are injected after construction. Each
 * setter registers a listener that drives a progress bar and status label and re-enables the
 * controls that the matching start method locked. The start methods do nothing until their engine
 * is set. Pruning runs before every log-list refresh and whenever the keep-count spinner changes.
 */
package DrabeRel.Simulation;

import DrabeRel.Main;
import DrabeRel.Utils.NativeFileChooser;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JFormattedTextField;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JSeparator;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;
import javax.swing.plaf.basic.BasicFormattedTextFieldUI;

import net.miginfocom.swing.MigLayout;

/**
 * Control panel for running night simulations (with optional random KJ moves
 * and random bribes) and for playing back recorded session logs.
 */
public class SimulationConfigPane extends JPanel {

    /**
     * Singers range from 2 to 50 (default 20), total songs from 10 to 500 in steps of 10 (default
     * 70), and seconds per song from 1 to 30 (default 3). Because the models are built from int
     * arguments, their values are Integers, which is what the casts in startSimulation rely on.
     */
    private final JSpinner spnSingers = new JSpinner(new SpinnerNumberModel(20, 2, 50, 1));
    private final JSpinner spnSongs = new JSpinner(new SpinnerNumberModel(70, 10, 500, 10));
    private final JSpinner spnDuration = new JSpinner(new SpinnerNumberModel(3, 1, 30, 1));
    private final JCheckBox cbKjMoves = new JCheckBox("Random KJ Moves");
    private final JCheckBox cbBribes = new JCheckBox("Random Bribes");

    private final JButton btnStart = new JButton("Start Simulation");
    private final JButton btnStop = new JButton("Stop");
    private final JProgressBar progressBar = new JProgressBar(0, 100);
    private final JLabel lblStatus = new JLabel("Ready");
    private final JLabel lblSimTime = new JLabel("");

    /**
     * Holds only file names (or a placeholder). The full path is rebuilt against the data/sessions
     * directory each time a name is used.
     */
    private final JComboBox<String> cmbLogs = new JComboBox<>();
    /**
     * Item order matters: startPlayback maps index 0 to FAST and any other index to TIMED.
     */
    private final JComboBox<String> cmbPlaybackMode = new JComboBox<>(new String[]{"Fast (instant)", "Timed (proportional delays)"});
    private final JButton btnPlayback = new JButton("Start Playback");
    private final JButton btnStopPlayback = new JButton("Stop");
    private final JButton btnRefreshLogs = new JButton("Refresh");
    private final JButton btnExportLog = new JButton("Export");
    /**
     * Ranges from 1 to 200, default 20. Every change triggers cleanupOldLogs, so files are deleted
     * immediately.
     */
    private final JSpinner spnMaxLogs = new JSpinner(new SpinnerNumberModel(20, 1, 200, 1));
    private final JLabel lblPlaybackStatus = new JLabel("Select a session log");
    private final JProgressBar pbPlayback = new JProgressBar(0, 100);

    /**
     * Stays null until the setters are called. While null, the start and stop handlers return
     * without doing anything.
     */
    private SimulationEngine engine;
    private SessionPlaybackEngine playbackEngine;

    public SimulationConfigPane() {
        // The two columns are a right-aligned label column and a growing field column. Each row
        // adds one cell to each column and then wraps.
        setLayout(new MigLayout("insets 12, gap 8 6", "[right][grow,fill]", ""));

        styleSpinner(spnSingers);
        styleSpinner(spnSongs);
        styleSpinner(spnDuration);

        // Simulation config
        JLabel simHeader = new JLabel("Night Simulation");
        simHeader.setFont(simHeader.getFont().deriveFont(Font.BOLD, 14f));
        add(simHeader, "span 2, gapbottom 6, wrap");

        add(new JLabel("Singers:"));
        add(spnSingers, "w 80!, wrap");
        add(new JLabel("Total Songs:"));
        add(spnSongs, "w 80!, wrap");
        add(new JLabel("Seconds Per Song:"));
        add(spnDuration, "w 80!, wrap");

        // An empty label fills the label column so the checkbox row lines up under the fields.
        add(new JLabel(""));
        JPanel cbPanel = new JPanel(new FlowLayout(FlowLayout.LEFT, 8, 0));
        cbPanel.setOpaque(false);
        cbKjMoves.setOpaque(false);
        cbBribes.setOpaque(false);
        cbPanel.add(cbKjMoves);
        cbPanel.add(cbBribes);
        add(cbPanel, "wrap");

        add(new JLabel(""));
        JPanel btnPanel = new JPanel(new FlowLayout(FlowLayout.LEFT, 8, 0));
        btnPanel.setOpaque(false);
        btnStart.setPreferredSize(new Dimension(140, 28));
        btnStop.setPreferredSize(new Dimension(80, 28));
        btnStop.setEnabled(false);
        btnPanel.add(btnStart);
        btnPanel.add(btnStop);
        add(btnPanel, "wrap");

        add(new JLabel(""));
        progressBar.setStringPainted(true);
        progressBar.setString("0 / 0");
        add(progressBar, "growx, h 20!, wrap");

        add(new JLabel(""));
        JPanel statusPanel = new JPanel(new FlowLayout(FlowLayout.LEFT, 12, 0));
        statusPanel.setOpaque(false);
        statusPanel.add(lblStatus);
        statusPanel.add(lblSimTime);
        add(statusPanel, "wrap");

        // Separator
        add(new JSeparator(), "span 2, growx, gaptop 12, gapbottom 12, wrap");

        // Playback config
        JLabel pbHeader = new JLabel("Session Playback");
        pbHeader.setFont(pbHeader.getFont().deriveFont(Font.BOLD, 14f));
        add(pbHeader, "span 2, gapbottom 6, wrap");

        add(new JLabel("Session Log:"));
        JPanel logPanel = new JPanel(new FlowLayout(FlowLayout.LEFT, 4, 0));
        logPanel.setOpaque(false);
        // The prototype string only sizes the combo box width; it is never added as an item.
        cmbLogs.setPrototypeDisplayValue("session_2026-04-10_192500.jsonl       ");
        logPanel.add(cmbLogs);
        btnRefreshLogs.setPreferredSize(new Dimension(80, 24));
        btnExportLog.setPreferredSize(new Dimension(80, 24));
        logPanel.add(btnRefreshLogs);
        logPanel.add(btnExportLog);
        add(logPanel, "growx, wrap");

        add(new JLabel("Mode:"));
        add(cmbPlaybackMode, "growx, wrap");

        add(new JLabel("Keep Logs:"));
        styleSpinner(spnMaxLogs);
        JPanel maxLogsPanel = new JPanel(new FlowLayout(FlowLayout.LEFT, 4, 0));
        maxLogsPanel.setOpaque(false);
        maxLogsPanel.add(spnMaxLogs);
        maxLogsPanel.add(new JLabel("session logs (oldest auto-deleted)"));
        add(maxLogsPanel, "growx, wrap");

        add(new JLabel(""));
        JPanel pbBtnPanel = new JPanel(new FlowLayout(FlowLayout.LEFT, 8, 0));
        pbBtnPanel.setOpaque(false);
        btnPlayback.setPreferredSize(new Dimension(140, 28));
        btnStopPlayback.setPreferredSize(new Dimension(80, 28));
        btnStopPlayback.setEnabled(false);
        pbBtnPanel.add(btnPlayback);
        pbBtnPanel.add(btnStopPlayback);
        add(pbBtnPanel, "wrap");

        add(new JLabel(""));
        pbPlayback.setStringPainted(true);
        pbPlayback.setString("");
        add(pbPlayback, "growx, h 20!, wrap");

        add(new JLabel(""));
        add(lblPlaybackStatus, "wrap");

        btnStart.addActionListener(e -> startSimulation());
        btnStop.addActionListener(e -> stopSimulation());
        btnPlayback.addActionListener(e -> startPlayback());
        btnStopPlayback.addActionListener(e -> stopPlayback());
        btnRefreshLogs.addActionListener(e -> refreshLogList());
        btnExportLog.addActionListener(e -> exportSelectedLog());
        // Lowering the value from 20 to 5 deletes the sixth and later files as soon as the spinner
        // fires.
        spnMaxLogs.addChangeListener(e -> cleanupOldLogs());

        // Populating here also prunes, so logs beyond the default keep-count of 20 are deleted
        // when the panel is constructed.
        refreshLogList();
    }

    public void setSimulationEngine(SimulationEngine engine) {
        this.engine = engine;
        engine.setListener(new SimulationEngine.SimulationListener() {
            @Override
            public void onSimulationUpdate(int played, int total, String simTime, String status) {
                // The maximum is set before the value so a new count is not clamped to the
                // previous maximum. For example, 30 played of 70 total shows "30 / 70".
                progressBar.setMaximum(total);
                progressBar.setValue(played);
                progressBar.setString(played + " / " + total);
                lblStatus.setText(status);
                // An empty venue time clears the label instead of showing a bare prefix.
                lblSimTime.setText(simTime.isEmpty() ? "" : "Venue Time: " + simTime);
            }

            @Override
            public void onSimulationComplete() {
                // Re-enables exactly the controls that startSimulation disabled, and turns Stop
                // back off.
                btnStart.setEnabled(true);
                btnStop.setEnabled(false);
                spnSingers.setEnabled(true);
                spnSongs.setEnabled(true);
                spnDuration.setEnabled(true);
                cbKjMoves.setEnabled(true);
                cbBribes.setEnabled(true);
                lblStatus.setText("Simulation complete");
                lblSimTime.setText("");
            }
        });
    }

    public void setPlaybackEngine(SessionPlaybackEngine playbackEngine) {
        this.playbackEngine = playbackEngine;
        // Reuses the simulation listener interface. The simTime argument is ignored here because
        // playback has no venue-time label.
        playbackEngine.setListener(new SimulationEngine.SimulationListener() {
            @Override
            public void onSimulationUpdate(int played, int total, String simTime, String status) {
                pbPlayback.setMaximum(total);
                pbPlayback.setValue(played);
                pbPlayback.setString(played + " / " + total);
                lblPlaybackStatus.setText(status);
            }

            @Override
            public void onSimulationComplete() {
                // Mirrors the locking in startPlayback. The export button is never disabled by
                // playback, so it is not touched here.
                btnPlayback.setEnabled(true);
                btnStopPlayback.setEnabled(false);
                cmbLogs.setEnabled(true);
                cmbPlaybackMode.setEnabled(true);
                btnRefreshLogs.setEnabled(true);
                lblPlaybackStatus.setText("Playback complete");
            }
        });
    }

    private void startSimulation() {
        if (engine == null) return;

        // Values are read before the controls are disabled. The engine then receives a fixed
        // snapshot of the settings.
        int singers = (Integer) spnSingers.getValue();
        int songs = (Integer) spnSongs.getValue();
        int duration = (Integer) spnDuration.getValue();
        boolean kjMoves = cbKjMoves.isSelected();
        boolean bribes = cbBribes.isSelected();

        btnStart.setEnabled(false);
        btnStop.setEnabled(true);
        spnSingers.setEnabled(false);
        spnSongs.setEnabled(false);
        spnDuration.setEnabled(false);
        cbKjMoves.setEnabled(false);
        cbBribes.setEnabled(false);

        // Only the value is reset. The maximum and the "x / y" text keep their previous values
        // until the engine's first update arrives.
        progressBar.setValue(0);
        lblStatus.setText("Starting...");

        engine.start(singers, songs, duration, kjMoves, bribes);
    }

    private void stopSimulation() {
        if (engine != null) engine.stop();
    }

    /**
     * Prunes first so the list never shows files that are about to be deleted. If cleanupOldLogs
     * deletes something, it calls back into this method. That nested pass finds fewer files or
     * deletes none, so the recursion ends, and the list is simply rebuilt twice.
     */
    public void refreshLogList() {
        // Auto-cleanup old logs before refreshing
        cleanupOldLogs();

        cmbLogs.removeAllItems();
        List<File> sessions = SessionPlaybackEngine.getAvailableSessions();
        if (sessions.isEmpty()) {
            // The leading "(" marks this placeholder. startPlayback and exportSelectedLog skip any
            // item that starts with it.
            cmbLogs.addItem("(No session logs yet)");
            btnPlayback.setEnabled(false);
            btnExportLog.setEnabled(false);
        } else {
            for (File f : sessions) {
                cmbLogs.addItem(f.getName());
            }
            btnPlayback.setEnabled(true);
            btnExportLog.setEnabled(true);
        }
    }

    private void startPlayback() {
        if (playbackEngine == null) return;

        String selected = (String) cmbLogs.getSelectedItem();
        // The selection is null when the combo box has no items.
        if (selected == null || selected.startsWith("(")) return;

        File logFile = new File(Main.appFile("data/sessions"), selected);
        if (!logFile.exists()) {
            lblPlaybackStatus.setText("File not found: " + selected);
            return;
        }

        // The return value is the number of loaded events. Zero or a negative value is treated as
        // a failed or empty load, and the controls stay unlocked.
        int count = playbackEngine.loadSession(logFile);
        if (count <= 0) {
            lblPlaybackStatus.setText("Failed to load session or empty log");
            return;
        }

        // Set playback mode
        if (cmbPlaybackMode.getSelectedIndex() == 0) {
            playbackEngine.setPlaybackMode(SessionPlaybackEngine.PlaybackMode.FAST);
        } else {
            playbackEngine.setPlaybackMode(SessionPlaybackEngine.PlaybackMode.TIMED);
        }

        // Refresh is locked along with the log selector so the list cannot be rebuilt while a
        // playback is running.
        btnPlayback.setEnabled(false);
        btnStopPlayback.setEnabled(true);
        cmbLogs.setEnabled(false);
        cmbPlaybackMode.setEnabled(false);
        btnRefreshLogs.setEnabled(false);
        pbPlayback.setValue(0);
        // Shows the event count right away instead of waiting for the first listener update.
        pbPlayback.setString("0 / " + count);
        lblPlaybackStatus.setText("Starting playback of " + count + " events...");

        playbackEngine.start();
    }

    private void stopPlayback() {
        if (playbackEngine != null) playbackEngine.stop();
    }

    private void exportSelectedLog() {
        String selected = (String) cmbLogs.getSelectedItem();
        if (selected == null || selected.startsWith("(")) return;

        File src = new File(Main.appFile("data/sessions"), selected);
        if (!src.exists()) {
            lblPlaybackStatus.setText("File not found: " + selected);
            return;
        }

        // The suggested name is only the file-name part of the selection. A null result is treated
        // as no destination, and nothing is copied.
        File dest = NativeFileChooser.saveFile(this, "Export Session Log", new File(selected).getName());
        if (dest != null) {
            try {
                // Overwrites an existing file at the chosen destination instead of failing.
                Files.copy(src.toPath(), dest.toPath(), StandardCopyOption.REPLACE_EXISTING);
                lblPlaybackStatus.setText("Exported to " + dest.getName());
            } catch (IOException ex) {
                lblPlaybackStatus.setText("Export failed: " + ex.getMessage());
            }
        }
    }

    private void cleanupOldLogs() {
        int maxLogs = (Integer) spnMaxLogs.getValue();
        // getAvailableSessions sorts newest first; delete everything beyond maxLogs
        List<File> sessions = SessionPlaybackEngine.getAvailableSessions();
        if (sessions.size() <= maxLogs) return;

        int deleted = 0;
        // With 25 files and a keep-count of 20, indices 20 to 24 are deleted and 5 files are
        // removed. This relies on the list order returned by getAvailableSessions.
        for (int i = maxLogs; i < sessions.size(); i++) {
            // Failed deletions are not counted, so the status reports only files that were
            // actually removed.
            if (sessions.get(i).delete()) deleted++;
        }
        // Refreshes only when something was deleted. This keeps the mutual call with
        // refreshLogList from looping.
        if (deleted > 0) {
            lblPlaybackStatus.setText("Cleaned up " + deleted + " old log(s)");
            refreshLogList();
        }
    }

    /** Gives the spinner a plain white editor using BasicFormattedTextFieldUI. */
    private static void styleSpinner(JSpinner spinner) {
        spinner.setOpaque(true);
        spinner.setBackground(Color.WHITE);
        JComponent editor = spinner.getEditor();
        // Editors that are not DefaultEditor keep their own text field look; only the spinner
        // background changes.
        if (editor instanceof JSpinner.DefaultEditor) {
            JFormattedTextField tf = ((JSpinner.DefaultEditor) editor).getTextField();
            // The UI is replaced before the colors, font and border are set, so installing the new
            // UI cannot overwrite these explicit settings.
            tf.setUI(new BasicFormattedTextFieldUI());
            tf.setOpaque(true);
            tf.setBackground(Color.WHITE);
            tf.setForeground(Color.BLACK);
            tf.setCaretColor(Color.BLACK);
            tf.setFont(new Font("SansSerif", Font.PLAIN, 12));
            tf.setBorder(BorderFactory.createEmptyBorder(1, 4, 1, 4));
        }
    }
}
