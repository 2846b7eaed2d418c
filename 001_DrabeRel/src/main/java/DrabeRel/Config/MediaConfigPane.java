/*
 * Manages a table of media folders and stream URLs, each flagged as filler or karaoke, and runs
 * scans that load their files into the application's stores. Rows are added through the buttons or
 * the public prompt methods, written to a properties file by savePreferences, and restored once by
 * loadPreferences from the constructor. Filler folders go straight to Main.fp.dbm.fdb on the event
 * thread. Karaoke folders or file lists go to a SwingWorker that collects files, parses each name
 * through scanSingleFile into a Song and batches the writes; folder scans then drop library
 * entries whose files are gone and compact. Progress flows from the worker's publish and
 * setProgress into the status label, the bottom progress bar and an Integer in table column 2 that
 * ProgressBarRenderer draws. The in-row Scan and Remove buttons are ButtonEditor instances that
 * pass their row index to an IntConsumer, and the crossfade controls push their values to
 * Main.fillerPlayer only when it exists.
 */
package DrabeRel.Config;

import DrabeRel.Database.DatabaseManager;
import DrabeRel.Main;
import DrabeRel.Singer.Song;
import DrabeRel.Utils.Hash;
import DrabeRel.Utils.NativeFileChooser;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.swing.BorderFactory;
import javax.swing.DefaultCellEditor;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableCellRenderer;

import net.miginfocom.swing.MigLayout;

/**
 * Every handler here runs on the Swing event thread except the two workers' doInBackground
 * methods, which reach the shared table model only through SwingUtilities.invokeLater.
 */
public class MediaConfigPane extends JPanel {

    // ── Table model ────────────────────────────────────────────────────────
    // Col 0: Folder path
    // Col 1: Filler checkbox
    // Col 2: Scan progress (0-100 Integer, empty when not scanning)
    // Col 3: Scan button
    // Col 4: Remove button
    private static final String[] COLUMNS = { "Folder", "Filler", "", "", "" };

    /**
     * The column classes make JTable use its default checkbox renderer and editor for column 1;
     * column 2 is drawn by the ProgressBarRenderer set in the constructor, and every other column
     * is treated as text.
     */
    private final DefaultTableModel tableModel = new DefaultTableModel(COLUMNS, 0) {
        @Override
        public Class<?> getColumnClass(int col) {
            if (col == 1)
                return Boolean.class;
            if (col == 2)
                return Integer.class;
            return String.class;
        }

        // The two button columns must be editable, because a click only reaches ButtonEditor when
        // the cell starts editing; the folder text itself cannot be edited in place.
        @Override
        public boolean isCellEditable(int row, int col) {
            return col == 1 || col == 3 || col == 4;
        }
    };

    private final JTable table = new JTable(tableModel);
    private final JButton addFolderBtn = new JButton("Add Folder");
    private final JButton addUrlBtn = new JButton("Add URL");
    private final JButton rescanBtn = new JButton("Rescan All");
    private final JCheckBox deepScanCheck = new JCheckBox("Deep Scan");
    private final JLabel deepScanDesc = new JLabel(
            "<html>Enables Deep Scan. Probes every file for accurate duration (takes longer)</html>");
    private final JLabel statusLabel = new JLabel(" ");
    private final JProgressBar progressBar = new JProgressBar(0, 100);
    /**
     * Set by the filler pass of onRescan and read again by FolderScanWorker.done for its summary
     * dialog; the other scan paths leave it unchanged.
     */
    private int lastFillerAdded = 0;
    private final JCheckBox crossfadeCheck = new JCheckBox("Crossfade filler ↔ karaoke");
    /**
     * The fade time is kept as free text and parsed only when it is applied, so a non-numeric
     * entry leaves the player's previous fade time in place but is still saved exactly as typed.
     */
    private final JTextField crossfadeMsField = new JTextField("300", 5);
    private final JLabel crossfadeMsLabel = new JLabel("ms fade time");

    private DatabaseManager dbm;

    /**
     * Resolved once when the class loads, through Main.appFile; the folder rows and both crossfade
     * settings are stored here as java.util.Properties key/value pairs.
     */
    private static final String PREFS_FILE = Main.appFile(
            "data" + File.separator + "config" + File.separator
                    + "gui" + File.separator + "MediaConfigPane.properties")
            .getPath();

    private static final String[] AUDIO_EXT = { ".mp3", ".wav", ".ogg" };
    /**
     * These are lower-case extensions, matched against lower-cased names; collectFiles accepts
     * them and scanSingleFile treats them as video, which needs no companion .cdg file.
     */
    private static final String[] VIDEO_EXT = { ".mp4", ".avi", ".mkv", ".wmv", ".webm", ".mov" };

    // ── Constructor ────────────────────────────────────────────────────────
    public MediaConfigPane() {
        // Two columns: the table grows while the side column is fixed at 160 px. The row
        // constraints give a title row, a growing middle row and fixed 28 px rows below it.
        setLayout(new MigLayout("fill, insets 8",
                "[grow][160!]",
                "[][grow][28!][28!][28!]"));
        setBackground(Color.WHITE);
        setForeground(Color.BLACK);

        // ── Table ──────────────────────────────────────────────────────────
        table.setBackground(Color.WHITE);
        table.setForeground(Color.BLACK);
        table.setGridColor(Color.GRAY);
        table.setRowHeight(22);
        table.setSelectionBackground(new Color(0x06, 0x63, 0xC0));
        table.setSelectionForeground(Color.BLACK);
        table.getTableHeader().setBackground(new Color(0xE8, 0xE8, 0xE8));
        table.getTableHeader().setForeground(Color.BLACK);
        table.getTableHeader().setFont(table.getTableHeader().getFont().deriveFont(Font.BOLD));
        // The max widths stop the checkbox, progress and button columns from stretching, so any
        // extra width goes to the folder path column.
        table.getColumnModel().getColumn(0).setPreferredWidth(350);
        table.getColumnModel().getColumn(1).setPreferredWidth(50);
        table.getColumnModel().getColumn(1).setMaxWidth(60);
        table.getColumnModel().getColumn(2).setPreferredWidth(80);
        table.getColumnModel().getColumn(2).setMaxWidth(120);
        table.getColumnModel().getColumn(3).setPreferredWidth(60);
        table.getColumnModel().getColumn(3).setMaxWidth(70);
        table.getColumnModel().getColumn(4).setPreferredWidth(70);
        table.getColumnModel().getColumn(4).setMaxWidth(80);

        // Col 2 — progress bar
        table.getColumnModel().getColumn(2).setCellRenderer(new ProgressBarRenderer());

        // Col 3 — Scan button
        table.getColumnModel().getColumn(3).setCellRenderer(new ButtonRenderer("Scan"));
        // No row sorter is installed, so the view row captured by ButtonEditor is also the model
        // row used here to read the path.
        table.getColumnModel().getColumn(3).setCellEditor(new ButtonEditor("Scan", row -> {
            String path = (String) tableModel.getValueAt(row, 0);
            if (path.startsWith("http://") || path.startsWith("https://")) return; // URLs have nothing to scan
            // Boolean.TRUE.equals treats a null cell as not filler rather than throwing.
            boolean isFiller = Boolean.TRUE.equals(tableModel.getValueAt(row, 1));
            onScanSingleFolder(row, path, isFiller);
        }));

        // Col 4 — Remove button
        table.getColumnModel().getColumn(4).setCellRenderer(new ButtonRenderer("Remove"));
        // Removal is pushed to a later event, so the button's own action event finishes before the
        // confirm dialog opens and the row is deleted.
        table.getColumnModel().getColumn(4).setCellEditor(new ButtonEditor("Remove",
                row -> SwingUtilities.invokeLater(() -> onRemoveSingleRow(row))));

        JScrollPane scrollPane = new JScrollPane(table);
        scrollPane.setBackground(Color.WHITE);
        scrollPane.getViewport().setBackground(Color.WHITE);

        // ── Buttons ───────────────────────────────────────────────────────
        styleButton(addFolderBtn);
        styleButton(addUrlBtn);
        styleButton(rescanBtn);
        rescanBtn.setForeground(Color.BLACK);
        rescanBtn.setFont(rescanBtn.getFont().deriveFont(Font.BOLD));

        // ── Deep Scan ──────────────────────────────────────────────────────
        deepScanCheck.setBackground(Color.WHITE);
        deepScanCheck.setForeground(Color.BLACK);
        deepScanDesc.setForeground(Color.GRAY);
        deepScanDesc.setFont(new Font("Dialog", Font.PLAIN, 10));
        deepScanDesc.setVerticalAlignment(SwingConstants.TOP);

        // ── Crossfade controls ──────────────────────────────────────────────
        crossfadeCheck.setBackground(Color.WHITE);
        crossfadeCheck.setForeground(Color.BLACK);
        crossfadeMsField.setBackground(Color.WHITE);
        crossfadeMsField.setForeground(Color.BLACK);
        crossfadeMsField.setCaretColor(Color.BLACK);
        crossfadeMsLabel.setForeground(Color.BLACK);
        // Groups the checkbox, the ms field and its label on one left-aligned line, which the
        // layout below stretches across both columns.
        javax.swing.JPanel crossfadePanel = new javax.swing.JPanel(
                new java.awt.FlowLayout(java.awt.FlowLayout.LEFT, 4, 0));
        crossfadePanel.setBackground(Color.WHITE);
        crossfadePanel.add(crossfadeCheck);
        crossfadePanel.add(crossfadeMsField);
        crossfadePanel.add(crossfadeMsLabel);

        // ── Status / progress ──────────────────────────────────────────────
        statusLabel.setForeground(Color.BLACK);
        statusLabel.setFont(new Font("Dialog", Font.PLAIN, 11));
        // The painted string is filled in by FolderScanWorker.process as "current / total — last
        // file", and it stays empty until a scan starts.
        progressBar.setStringPainted(true);
        progressBar.setForeground(new Color(0x22, 0x88, 0x22));
        progressBar.setBackground(new Color(0xE8, 0xE8, 0xE8));
        progressBar.setFont(new Font("Dialog", Font.PLAIN, 10));
        progressBar.setString("");

        // ── Header ─────────────────────────────────────────────────────────
        JLabel title = new JLabel("Media Library Folders");
        title.setForeground(Color.BLACK);
        title.setFont(title.getFont().deriveFont(Font.BOLD, 14f));

        // ── Layout ─────────────────────────────────────────────────────────
        add(title, "spanx 2, wrap");
        // The scroll pane spans six rows of the left column while the right column stacks the
        // controls; the empty label with pushy takes the spare height, so Add URL and Rescan All
        // sit at the bottom.
        add(scrollPane, "grow, spany 6");
        add(addFolderBtn, "top, growx, wrap");
        add(deepScanCheck, "top, growx, wrap");
        add(deepScanDesc, "top, growx, gapleft 24, wrap");
        add(new JLabel(), "growy, pushy, wrap");
        add(addUrlBtn, "growx, wrap");
        add(rescanBtn, "growx, wrap");
        add(crossfadePanel, "spanx 2, growx, wrap");
        add(progressBar, "spanx 2, growx, h 22!, wrap");
        add(statusLabel, "spanx 2, growx");

        // ── Listeners ──────────────────────────────────────────────────────
        addFolderBtn.addActionListener(e -> onAddFolder());
        addUrlBtn.addActionListener(e -> onAddUrl());
        rescanBtn.addActionListener(e -> onRescan());
        // Crossfade settings are applied when the checkbox is toggled and when Enter is pressed in
        // the ms field, which is when a JTextField fires its action; text typed without Enter is
        // still saved by the next savePreferences.
        crossfadeCheck.addActionListener(e -> applyCrossfadeSettings());
        crossfadeMsField.addActionListener(e -> applyCrossfadeSettings());

        // Loading here fills the table before the panel is shown, and it also pushes the crossfade
        // settings if the filler player already exists.
        loadPreferences();
    }

    // ── Add folder ─────────────────────────────────────────────────────────
    private void onAddFolder() {
        // A null return is treated as a cancelled chooser.
        File f = NativeFileChooser.openFolder(this, "Select Media Folder", null);
        if (f == null)
            return;

        String path = f.getAbsolutePath();

        // Check for duplicates
        for (int i = 0; i < tableModel.getRowCount(); i++) {
            // This is an exact string comparison, unlike addFolderToTableIfNew, which compares
            // normPath values; so a path that differs only by letter case counts as new here.
            if (path.equals(tableModel.getValueAt(i, 0)))
                return;
        }

        // New rows start as karaoke, with an empty progress cell; the last two strings are never
        // shown, because the button columns use their own renderers.
        tableModel.addRow(new Object[] { path, Boolean.FALSE, null, "Scan", "Remove" });
        savePreferences();
    }

    // ── Add URL ─────────────────────────────────────────────────────────────
    private void onAddUrl() {
        String url = JOptionPane.showInputDialog(this,
                "Enter stream URL (e.g. http://radio.example.com/stream):",
                "Add Filler URL",
                JOptionPane.PLAIN_MESSAGE);
        // A null result means the dialog was cancelled; blank input is ignored as well.
        if (url == null || url.trim().isEmpty()) return;
        url = url.trim();
        if (!url.startsWith("http://") && !url.startsWith("https://")) {
            JOptionPane.showMessageDialog(this, "URL must start with http:// or https://",
                    "Invalid URL", JOptionPane.ERROR_MESSAGE);
            return;
        }
        // Duplicate check
        for (int i = 0; i < tableModel.getRowCount(); i++) {
            if (url.equalsIgnoreCase((String) tableModel.getValueAt(i, 0))) return;
        }
        // URL rows are always flagged filler and are skipped by onRescan and by the row Scan
        // button; the fdb.addUrl call below is the only place they are registered.
        tableModel.addRow(new Object[] { url, Boolean.TRUE, null, "Scan", "Remove" });
        savePreferences();
        // Register with the filler database immediately
        if (Main.fp.dbm.fdb != null) Main.fp.dbm.fdb.addUrl(url);
    }

    // ── Crossfade wiring ────────────────────────────────────────────────────
    /**
     * Pushes the current crossfade settings into the filler player and the
     * karaoke crossfade.
     */
    public void applyCrossfadeSettingsToPlayer() {
        // Public entry that other code can call once the player exists, because the apply done
        // while loading preferences does nothing while Main.fillerPlayer is null.
        applyCrossfadeSettings();
    }

    /**
     * Returns the raw field text, neither trimmed nor validated.
     */
    public String getCrossfadeMsText() {
        return crossfadeMsField.getText();
    }

    private void applyCrossfadeSettings() {
        // Without a filler player nothing is applied and nothing is saved, so toggling the
        // checkbox at that point does not write the preferences.
        if (Main.fillerPlayer == null) return;
        Main.fillerPlayer.setCrossfadeEnabled(crossfadeCheck.isSelected());
        try {
            // Crossfade enabled is set before parsing, so the checkbox still takes effect when the
            // field holds text such as "3oo"; a parse failure skips both fade-time setters.
            int ms = Integer.parseInt(crossfadeMsField.getText().trim());
            Main.fillerPlayer.setFadeMs(ms);
            // Also sync SmartCrossfade which runs on karaoke playback
            if (Main.mpg != null) Main.mpg.smartCrossfade.setFadeDurationMs(ms);
        } catch (NumberFormatException ignored) { /* keep existing value */ }
        // Saving here stores the raw field text even when parsing failed.
        savePreferences();
    }

    // ── Rescan ─────────────────────────────────────────────────────────────
    private void onRescan() {
        List<String> karaokeToScan = new ArrayList<>();
        List<String> fillerToScan  = new ArrayList<>();
        // Maps normalised folder path -> table row for per-folder progress tracking
        Map<String, Integer> folderRowMap = new HashMap<>();

        // Rows are split by their filler flag, and only karaoke rows go into folderRowMap, so only
        // those rows get a progress bar in column 2.
        for (int i = 0; i < tableModel.getRowCount(); i++) {
            Boolean isFiller = (Boolean) tableModel.getValueAt(i, 1);
            String path = (String) tableModel.getValueAt(i, 0);
            // URL entries are not scanned
            if (path.startsWith("http://") || path.startsWith("https://")) continue;
            if (Boolean.TRUE.equals(isFiller)) {
                fillerToScan.add(path);
            } else {
                karaokeToScan.add(path);
                // Use normalised path as key so OS-level separator/case differences don't break lookups
                folderRowMap.put(normPath(path), i);
            }
        }

        // A table that holds only URL rows also reaches this message, since URL rows were skipped
        // above.
        if (karaokeToScan.isEmpty() && fillerToScan.isEmpty()) {
            JOptionPane.showMessageDialog(this,
                    "No folders in the media library to scan.",
                    "Nothing to Scan", JOptionPane.INFORMATION_MESSAGE);
            return;
        }

        // --- Filler: scanned directly on the EDT ---
        if (!fillerToScan.isEmpty() && Main.fp.dbm.fdb != null) {
            // The filler pass runs synchronously on the event thread before any worker starts;
            // with no filler store the filler folders are skipped and this count is not reset.
            lastFillerAdded = 0;
            for (String folder : fillerToScan) {
                // Counts are summed across folders; for example, folders adding 12, 0 and 5 files
                // give 17.
                lastFillerAdded += Main.fp.dbm.fdb.addFilesFromFolder(folder);
            }
            // This already runs on the event thread; invokeLater only queues the filler pane
            // refresh behind the current event.
            SwingUtilities.invokeLater(() -> Main.fp.updateFillerPane());
            statusLabel.setText("Filler: " + lastFillerAdded + " file(s) added.");
        }

        // If no karaoke folders to scan, finish immediately
        if (karaokeToScan.isEmpty()) {
            // With no karaoke folders the worker never runs, so this dialog is the only summary,
            // and it appears only when at least one filler file was added.
            if (lastFillerAdded > 0) {
                JOptionPane.showMessageDialog(this,
                        lastFillerAdded + " filler track(s) added\n0 song(s) added to karaoke library",
                        "Rescan Complete", JOptionPane.INFORMATION_MESSAGE);
            }
            return;
        }

        // --- Karaoke: scan in background (via FolderScanWorker) ---
        rescanBtn.setEnabled(false);
        // These controls stay disabled until FolderScanWorker.done re-enables them, which keeps a
        // second rescan from starting on top of the first.
        deepScanCheck.setEnabled(false);
        addFolderBtn.setEnabled(false);
        addUrlBtn.setEnabled(false);
        progressBar.setValue(0);
        progressBar.setString("Scanning...");
        statusLabel.setText("Collecting files...");

        // Reset per-row progress bars to 0 before the scan starts
        for (int i : folderRowMap.values()) {
            // An Integer 0 makes ProgressBarRenderer draw a "0%" bar; done() sets these cells back
            // to null.
            tableModel.setValueAt(0, i, 2);
        }

        // The Deep Scan flag is read once here, so it holds for the whole run.
        new FolderScanWorker(karaokeToScan, deepScanCheck.isSelected(), folderRowMap).execute();
    }

    // -----------------------------------------------------------------------
    // Inner worker — runs in background, updates EDT via publish/process
    // -----------------------------------------------------------------------
    private class FolderScanWorker extends SwingWorker<String, String> {

        private final List<String>        folders;
        private final boolean             deepScan;
        private final Map<String, Integer> folderRowMap;   // normPath -> table row
        /**
         * These counters are written in doInBackground and read in done(), which SwingWorker calls
         * only after doInBackground has returned.
         */
        private int added;
        private int duplicates;
        private int invalid;
        private int removed;
        /**
         * This is the candidate count across all folders; it drives the overall percentage, and
         * process() uses it to turn that percentage back into a file number.
         */
        private int total;
        /**
         * Maps each row to a two-slot array {files processed, files in that folder}; it is created
         * and updated only on the worker thread.
         */
        private Map<Integer, int[]> rowCounts;

        FolderScanWorker(List<String> folders, boolean deepScan, Map<String, Integer> folderRowMap) {
            this.folders   = folders;
            this.deepScan  = deepScan;
            this.folderRowMap = folderRowMap;
        }

        /**
         * Given a file, finds the registered folder root that its parent path
         * equals or lies under. Returns the matching table row or null if no
         * mapping found.
         */
        private Integer rowForFile(File f) {
            String filePath = normPath(f.getParent());
            for (Map.Entry<String, Integer> entry : folderRowMap.entrySet()) {
                // The prefix has to end at a separator, so for example c:\music does not match a
                // file in c:\music2.
                if (filePath.equals(entry.getKey())
                        || filePath.startsWith(entry.getKey() + File.separator)
                        || filePath.startsWith(entry.getKey() + "/")) {
                    return entry.getValue();
                }
            }
            return null;
        }

        @Override
        protected String doInBackground() {
            // Phase 1 — collect all candidate files on background thread
            // and build a per-row job list so each folder bar tracks its own progress
            // Map: table row -> candidate file list for that row
            Map<Integer, List<File>> perRow = new LinkedHashMap<>();
            List<File> candidates = new ArrayList<>();
            // Files are collected folder by folder, so candidates keeps the folder order, and the
            // LinkedHashMap keeps rows in that same order.
            for (String folder : folders) {
                List<File> folderFiles = new ArrayList<>();
                collectFiles(new File(folder), folderFiles);
                // A folder whose normalised path has no row still adds its files to the overall
                // total, but it gets no per-row bar.
                Integer row = folderRowMap.get(normPath(folder));
                if (row != null) perRow.put(row, folderFiles);
                candidates.addAll(folderFiles);
            }
            // The total is 0 when no media files were found; the loop then never runs, so the
            // division by total is never reached with zero.
            total = candidates.size();

            // Build progress denominators for each row
            rowCounts = new HashMap<>();
            for (Map.Entry<Integer, List<File>> e : perRow.entrySet()) {
                // For example, a folder holding 40 files starts at {0, 40}.
                rowCounts.put(e.getKey(), new int[]{0, e.getValue().size()});
            }

            setProgress(0);

            // Cache configured type once — avoids repeated static field reads per file
            int songTitleType = DatabaseConfigPane.SONG_TITLE_TYPE;
            Hash hash = new Hash();

            // Batch all database writes for the whole scan
            if (Main.fp != null && Main.fp.dbm != null && Main.fp.dbm.mdb != null)
                Main.fp.dbm.mdb.beginBatch();

            // Phase 2 — process each file, track per-folder progress
            for (int j = 0; j < candidates.size() && !isCancelled(); j++) {
                // The loop condition also stops early if the worker is cancelled, checked before
                // each file.
                File f = candidates.get(j);
                // Each path goes to process(), which may receive several paths at once and shows
                // only the last.
                publish(f.getAbsolutePath());
                // The 1L widens the value before multiplying so the product cannot overflow an
                // int; for example, j = 2 of 8 files gives 3 * 100 / 8 = 37.
                int pct = (int) ((j + 1L) * 100 / total);
                setProgress(Math.min(pct, 100));

                // Update this file's folder row progress bar
                Integer fileRow = rowForFile(f);
                // The containsKey check skips files whose matched row has no perRow entry, since
                // those rows have no denominator.
                if (fileRow != null && rowCounts.containsKey(fileRow)) {
                    int[] rc = rowCounts.get(fileRow);
                    rc[0]++;
                    // For example, the 7th of 20 files in a folder gives 7 * 100 / 20 = 35; the
                    // fallback of 100 covers an empty denominator.
                    int rowPct = rc[1] > 0 ? (int)(rc[0] * 100L / rc[1]) : 100;
                    // The values are copied into effectively final locals for the lambda, and the
                    // model is only touched on the event thread.
                    int r = fileRow, p = Math.min(rowPct, 100);
                    SwingUtilities.invokeLater(() -> tableModel.setValueAt(p, r, 2));
                }

                // Exactly one slot of the returned array is 1 for every file, so the three totals
                // always add up to the number of files processed.
                int[] counts = scanSingleFile(f, deepScan, songTitleType, hash);
                added      += counts[0];
                duplicates += counts[1];
                invalid    += counts[2];
            }

            // End the batch, then cleanup and compact
            if (Main.fp != null && Main.fp.dbm != null && Main.fp.dbm.mdb != null)
                Main.fp.dbm.mdb.endBatch();
            // Cleanup pass — remove library entries whose files are gone from disk.
            // Only check songs that live within one of the scanned folders.
            publish("Checking for removed files...");
            // The bar holds at 99 until done() sets 100, so the cleanup and compaction phases show
            // as nearly complete.
            setProgress(99);
            if (Main.fp != null && Main.fp.dbm != null && Main.fp.dbm.mdb != null) {
                java.util.ArrayList<DrabeRel.Singer.Song> allSongs = Main.fp.dbm.mdb.getSongDatabase();
                // This local counter shadows the field of the same name and is copied into it
                // after the loop.
                int removed = 0;
                // Build a flat list of normalized scanned folders for prefix matching
                java.util.List<String> normFolders = new java.util.ArrayList<>();
                // The folders are normalised once, so each song is compared against the same
                // lower-cased, separator-unified forms.
                for (String folder : folders) normFolders.add(normPath(folder));
                for (DrabeRel.Singer.Song s : allSongs) {
                    String songPath = s.getSongPath();
                    // Songs with no stored folder are left in the library.
                    if (songPath == null) continue;
                    String normSongPath = normPath(songPath);
                    // Only check if this song's folder is one that was just scanned
                    boolean inScope = false;
                    for (String nf : normFolders) {
                        // This is the same separator-bounded prefix test as in rowForFile, so only
                        // songs in a scanned folder or its subfolders are checked; songs in other
                        // folders stay even if their files are gone.
                        if (normSongPath.equals(nf)
                                || normSongPath.startsWith(nf + File.separator)
                                || normSongPath.startsWith(nf + "/")) {
                            inScope = true;
                            break;
                        }
                    }
                    if (!inScope) continue;
                    // Use path + filename
                    java.io.File songFile = new java.io.File(songPath + java.io.File.separator + s.getSongFilename());
                    // The file is rebuilt from the stored folder and filename, which
                    // scanSingleFile stored from getParent() and getName().
                    if (!songFile.exists()) {
                        // Entries are removed by their stored hash, which scanSingleFile computes
                        // as SHA1 of the folder plus the filename.
                        Main.fp.dbm.mdb.removeSongEntry(s.getSongHash());
                        removed++;
                        System.out.println("MediaScan: removed missing file: " + songFile);
                    }
                }
                this.removed = removed;
                if (removed > 0) {
                    System.out.println("MediaScan: removed " + removed + " missing song(s) from library.");
                } else {
                    // Diagnostic: dump what's in scope so user can see what was checked
                    System.out.println("MediaScan cleanup: 0 songs removed. In-scope songs checked:");
                    // This repeats the scope test only to log each in-scope file as EXISTS or
                    // MISSING; it changes nothing in the library.
                    for (DrabeRel.Singer.Song s : allSongs) {
                        // normPath maps a null folder to "", which never equals or starts with a
                        // scanned folder path.
                        String sp = normPath(s.getSongPath());
                        for (String nf : normFolders) {
                            if (sp.equals(nf) || sp.startsWith(nf + java.io.File.separator) || sp.startsWith(nf + "/")) {
                                java.io.File chk = new java.io.File(s.getSongPath() + java.io.File.separator + s.getSongFilename());
                                System.out.println("  [" + (chk.exists() ? "EXISTS" : "MISSING") + "] " + chk);
                                break;
                            }
                        }
                    }
                }
            }
            if (Main.fp != null && Main.fp.dbm != null && Main.fp.dbm.mdb != null) {
                // Compaction runs last, after both the batched inserts and the cleanup removals.
                publish("Compacting database...");
                Main.fp.dbm.mdb.vacuum();
            }

            return "done";
        }

        @Override
        protected void process(List<String> chunks) {
            // Only the newest path of a batch is shown; the earlier ones are skipped.
            String last = chunks.get(chunks.size() - 1);
            statusLabel.setText(last);
            // Progress is read when process runs, not when the chunk was published, so the two may
            // refer to slightly different files.
            int pct = getProgress();
            progressBar.setValue(pct);
            if (total > 0) {
                // This turns the percentage back into a file number; for example, 37% of 8 files
                // gives round(2.96) = 3.
                int current = Math.round(pct * total / 100f);
                progressBar.setString(String.format("%d / %d — %s", current, total, last));
            } else {
                // A total of 0 means no files were collected, so only the cleanup stage is worth
                // naming.
                progressBar.setString("Checking for removed files...");
            }
        }

        @Override
        protected void done() {
            // Reset all scanned folder progress bars back to empty
            for (int i : folderRowMap.values()) {
                // Indices past the current row count are skipped, in case rows were removed while
                // the scan ran.
                if (i < tableModel.getRowCount()) tableModel.setValueAt(null, i, 2);
            }
            progressBar.setValue(100);
            progressBar.setString("Complete");
            // removed stays 0 unless the cleanup phase ran.
            statusLabel.setText(String.format("Done. Added: %d  |  Removed: %d  |  Duplicates: %d  |  Invalid: %d",
                    added, removed, duplicates, invalid));
            if (Main.fp != null && Main.fp.dbm != null && Main.fp.dbm.mdb != null)
                Main.fp.dbm.mdb.createExternalDatabase();
            // The file list is refreshed once, after all writes are finished.
            if (Main.fp != null) Main.fp.updateFilelistPane();
            // Sync the cloud catalog after a media scan.
            // Fire-and-forget: a sync failure must not break the local scan completion.
            if (Main.cloudSync != null) {
                // The sync runs on its own named thread, so it never holds up the event thread.
                new Thread(() -> {
                    try {
                        Main.cloudSync.syncCatalog();
                    } catch (Exception e) {
                        // Sync errors are only written to standard output.
                        System.out.println("[MediaScan] Post-scan catalog sync failed: " + e.getMessage());
                        e.printStackTrace(System.out);
                    }
                }, "catalog-resync-post-scan").start();
            }
            // The dialog is modal, so the buttons below are re-enabled only after the user closes
            // it. The filler figure comes from the latest onRescan.
            JOptionPane.showMessageDialog(MediaConfigPane.this,
                    added      + " song(s) added to karaoke library" +
                    "\n"       + removed    + " missing file(s) removed from library" +
                            "\n"       + duplicates + " duplicate(s) skipped" +
                            "\n"       + invalid    + " invalid file(s) ignored" +
                            "\n"       + lastFillerAdded + " filler track(s) added",
                    "Rescan Complete", JOptionPane.INFORMATION_MESSAGE);
            rescanBtn.setEnabled(true);
            deepScanCheck.setEnabled(true);
            addFolderBtn.setEnabled(true);
            addUrlBtn.setEnabled(true);
        }

        // Collect all supported media files recursively
        private void collectFiles(File dir, List<File> out) {
            // This also guards the recursion: a missing root, or a file passed as root, yields no
            // files.
            if (dir == null || !dir.isDirectory())
                return;
            // listFiles returns null on an I/O error or when access is denied; such folders are
            // skipped silently.
            File[] children = dir.listFiles();
            if (children == null)
                return;
            for (File child : children) {
                if (child.isDirectory()) {
                    collectFiles(child, out);
                } else {
                    // Lower-casing lets names like "A.MP3" match; .zip files are kept here and
                    // accepted by scanSingleFile without a .cdg check.
                    String name = child.getName().toLowerCase();
                    if (name.endsWith(".zip") || name.endsWith(".mp3") || name.endsWith(".wav") || name.endsWith(".ogg")) {
                        out.add(child);
                    } else {
                        for (String ve : VIDEO_EXT) {
                            if (name.endsWith(ve)) { out.add(child); break; }
                        }
                    }
                }
            }
        }
    }

    // -----------------------------------------------------------------------
    // Shared scan logic
    // -----------------------------------------------------------------------
    // Returns an int[]{added, duplicates, invalid} for this file.
    private int[] scanSingleFile(File f, boolean deepScan, int songTitleType, Hash hash) {
        // Runs on a worker thread and gets its settings only through its arguments; each call adds
        // exactly one to exactly one of the three counts.
        int added = 0, duplicates = 0, invalid = 0;

        String fullPath  = f.getAbsolutePath();
        // The extension keeps its dot and is lower-cased, so "Song.MP4" gives ".mp4"; a name with
        // no dot gives "" and ends up counted invalid.
        String extension = f.getName().lastIndexOf('.') >= 0
                ? f.getName().substring(f.getName().lastIndexOf('.')).toLowerCase() : "";
        boolean isVideo = false;
        for (String ve : VIDEO_EXT) {
            if (extension.equals(ve)) {
                isVideo = true;
                break;
            }
        }

        // Validate file type: audio needs a matching .cdg/.CDG file
        boolean valid = true;
        if (isVideo) {
            valid = true;
        } else if (extension.equals(".mp3") || extension.equals(".wav") || extension.equals(".ogg")) {
            // Dropping the last four characters removes exactly ".mp3", ".wav" or ".ogg", so
            // "a.mp3" looks for "a.cdg" and then "a.CDG"; both spellings are tried because some
            // file systems are case-sensitive.
            File cdg = new File(fullPath.substring(0, fullPath.length() - 4) + ".cdg");
            if (!cdg.exists()) {
                File CDG = new File(fullPath.substring(0, fullPath.length() - 4) + ".CDG");
                if (!CDG.exists()) { invalid++; valid = false; }
            }
        } else if (!extension.equals(".zip")) {
            // Any other extension is counted invalid; this matters for FileListScanWorker, whose
            // chosen files were not filtered by collectFiles.
            invalid++;
            valid = false;
        }

        if (!valid) return new int[]{ added, duplicates, invalid };

        // Filename parsing according to the configured song title type
        String filename = f.getName();
        String path     = f.getParent();
        // The literal text "NULL" is what gets stored for any field that the filename does not
        // supply.
        String cdid     = "NULL";
        String track    = "NULL";
        String artist   = "NULL";
        String title    = "NULL";
        String trim     = filename;

        // Types 1 and 2 take cdid from the name of the folder that holds the file.
        if (songTitleType == 1 || songTitleType == 2)
            cdid = (f.getParentFile() != null) ? f.getParentFile().getName() : "NULL";

        // Types 3 and 4 take cdid from the text before the first dash, but only when that dash is
        // past index 1; for example, "AB123-05-Artist-Title.mp3" gives cdid "AB123" and leaves
        // "05-Artist-Title.mp3".
        if (songTitleType == 3 || songTitleType == 4) {
            int dash = trim.indexOf("-");
            if (dash > 1) {
                cdid = trim.substring(0, dash).trim();
                trim = trim.substring(dash + 1).trim();
            }
        }

        // Types 1 to 4 then take a track number before the next dash and append it to cdid, so the
        // example becomes cdid "AB123 - 05", with "Artist-Title.mp3" left over.
        if (songTitleType >= 1 && songTitleType <= 4) {
            int dash = trim.indexOf("-");
            if (dash >= 0) {
                track = trim.substring(0, dash).trim();
                cdid += " - " + track;
                trim  = trim.substring(dash + 1);
            }
        }

        // The rest splits at its first dash into artist and title, so "Artist-Title.mp3" gives
        // "Artist" and "Title" and later dashes stay in the title; with no dash, or one at index
        // 0, the whole name minus its extension becomes the title and artist stays "NULL".
        int dash = trim.indexOf("-");
        if (dash < 1) {
            artist = "NULL";
            title  = trim.contains(".")
                    ? trim.substring(0, trim.lastIndexOf(".")).trim() : trim.trim();
        } else {
            artist = trim.substring(0, dash).trim();
            trim   = trim.substring(dash + 1);
            int dot = trim.lastIndexOf(".");
            // A dot at index 0, or no dot at all, keeps the whole remainder as the title.
            title  = dot > 0 ? trim.substring(0, dot).trim() : trim.trim();
        }

        // For types 2, 4 and 6 the parsed artist and title trade places; types 5 and 6 never set a
        // cdid.
        if (songTitleType == 2 || songTitleType == 4 || songTitleType == 6) {
            String tmp = artist; artist = title; title = tmp;
        }

        Song song = new Song();
        song.setArtistName(artist);
        song.setSongTitle(title);
        song.setSongFilename(filename);
        song.setSongPath(path);
        song.setCDID(cdid);
        try {
            // The hash is taken over the folder and filename joined with no separator, and it is
            // the key the cleanup pass passes to removeSongEntry; if hashing throws, an empty hash
            // is stored and the file is still added.
            song.setSongHash(Hash.SHA1(path + filename));
        } catch (Exception ex) {
            song.setSongHash("");
        }

        // Without deep scan, or when getSongLength reports a negative value, the length is stored
        // as 0.
        int len = 0;
        if (deepScan && Main.fp != null) {
            len = Main.fp.getSongLength(song);
            if (len < 0) len = 0;
        }
        song.setSongLength(len);

        // A false result from addSongEntry counts as a duplicate; with no database reachable, the
        // file counts as invalid.
        if (Main.fp != null && Main.fp.dbm != null && Main.fp.dbm.mdb != null) {
            boolean ok = Main.fp.dbm.mdb.addSongEntry(song);
            if (ok) added++; else duplicates++;
        } else {
            invalid++;
        }

        return new int[]{ added, duplicates, invalid };
    }

    // -----------------------------------------------------------------------
    // Folder scan on demand — reuses the FolderScanWorker pipeline in the
    // background for karaoke folders, scans filler folders directly.
    // -----------------------------------------------------------------------
    public void promptAddFolder(java.awt.Component parent, boolean isFiller) {
        File f = NativeFileChooser.openFolder(parent,
                isFiller ? "Add Filler Folder" : "Add Karaoke Folder", null);
        if (f == null) return;
        String path = f.getAbsolutePath();

        // When the folder is already listed, its existing row and filler flag are kept, so the row
        // passed to the worker is correct either way.
        int row = addFolderToTableIfNew(path, isFiller);
        savePreferences();

        if (isFiller) {
            // Filler is scanned inline on the EDT
            scanFillerFolderFast(path);
        } else {
            java.util.List<String> folders = java.util.Collections.singletonList(path);
            java.util.Map<String, Integer> folderRowMap = new java.util.HashMap<>();
            folderRowMap.put(normPath(path), row);
            // This path always scans without deep scan, whatever the checkbox says.
            new FolderScanWorker(folders, false, folderRowMap).execute();
        }
    }

    public void promptAddFiles(java.awt.Component parent, boolean isFiller) {
        java.util.List<File> selected = NativeFileChooser.openFiles(parent,
                isFiller ? "Add Filler File(s)" : "Add Karaoke File(s)");
        // Nothing happens when no files were chosen.
        if (selected.isEmpty()) return;

        // Collect unique parent folders so they show up as rows in the MediaConfigPane
        java.util.Set<String> parentFolders = new java.util.LinkedHashSet<>();
        // The LinkedHashSet drops repeated folders and keeps the selection order, so five files
        // from one folder add a single row.
        for (File f : selected) {
            File parent2 = f.getParentFile();
            if (parent2 != null) parentFolders.add(parent2.getAbsolutePath());
        }
        // New rows take this call's filler flag; rows already listed keep their own flag.
        for (String folder : parentFolders) addFolderToTableIfNew(folder, isFiller);
        savePreferences();

        // Filler files go straight into the store one by one, while karaoke files are scanned
        // individually by FileListScanWorker, with no folder-wide scan and no cleanup pass.
        if (isFiller) {
            int added = 0;
            if (Main.fp != null && Main.fp.dbm != null && Main.fp.dbm.fdb != null) {
                for (File f : selected) {
                    // A file is counted only when addFile reports true.
                    if (Main.fp.dbm.fdb.addFile(f.getAbsolutePath())) added++;
                }
            }
            // The count is copied to a final local so the lambda can capture it.
            final int finalAdded = added;
            SwingUtilities.invokeLater(() -> {
                if (Main.fp != null) Main.fp.updateFillerPane();
                statusLabel.setText("Filler: " + finalAdded + " file(s) added.");
            });
        } else {
            // Karaoke: background scan, reusing the existing status UI
            new FileListScanWorker(selected, false).execute();
        }
    }

    // Adds a folder to the MediaConfigPane table if not already present; returns the row index.
    private int addFolderToTableIfNew(String path, boolean isFiller) {
        String norm = normPath(path);
        for (int i = 0; i < tableModel.getRowCount(); i++) {
            String existing = (String) tableModel.getValueAt(i, 0);
            // Paths are compared by normPath, so "C:/Music/" and "c:\music" resolve to the same
            // row.
            if (existing != null && normPath(existing).equals(norm)) return i;
        }
        tableModel.addRow(new Object[]{ path, Boolean.valueOf(isFiller), null, "Scan", "Remove" });
        // New rows are appended, so the last index is the row just added.
        return tableModel.getRowCount() - 1;
    }

    // Non-background filler scan — same call as the filler part of onRescan.
    private void scanFillerFolderFast(String folder) {
        // Does nothing at all, not even a status update, when no filler store is available.
        if (Main.fp == null || Main.fp.dbm == null || Main.fp.dbm.fdb == null) return;
        int added = Main.fp.dbm.fdb.addFilesFromFolder(folder);
        final int finalAdded = added;
        SwingUtilities.invokeLater(() -> {
            if (Main.fp != null) Main.fp.updateFillerPane();
            statusLabel.setText("Filler: " + finalAdded + " file(s) added.");
        });
    }

    // -----------------------------------------------------------------------
    // Worker for adding an explicit list of karaoke files rather than whole
    // folders. Uses the same per-file scan as FolderScanWorker, but with a
    // flat file list and no cleanup pass.
    // -----------------------------------------------------------------------
    private class FileListScanWorker extends SwingWorker<String, String> {

        private final java.util.List<File> files;
        private final boolean deepScan;
        /**
         * These counters follow the same pattern as FolderScanWorker: they are written in
         * doInBackground and read in done().
         */
        private int added, duplicates, invalid;

        FileListScanWorker(java.util.List<File> files, boolean deepScan) {
            this.files    = files;
            this.deepScan = deepScan;
        }

        @Override
        protected String doInBackground() {
            int total = files.size();
            int songTitleType = DatabaseConfigPane.SONG_TITLE_TYPE;
            Hash hash = new Hash();

            if (Main.fp != null && Main.fp.dbm != null && Main.fp.dbm.mdb != null)
                Main.fp.dbm.mdb.beginBatch();

            for (int j = 0; j < total && !isCancelled(); j++) {
                File f = files.get(j);
                publish(f.getAbsolutePath());
                // Math.max guards against dividing by zero; for example, file 1 of 3 gives 100 / 3
                // = 33.
                setProgress(Math.min((j + 1) * 100 / Math.max(total, 1), 100));

                int[] counts = scanSingleFile(f, deepScan, songTitleType, hash);
                added      += counts[0];
                duplicates += counts[1];
                invalid    += counts[2];
            }

            if (Main.fp != null && Main.fp.dbm != null && Main.fp.dbm.mdb != null)
                Main.fp.dbm.mdb.endBatch();
            return "OK";
        }

        @Override
        protected void process(java.util.List<String> chunks) {
            // Only the status label changes; this worker never touches the bottom progress bar or
            // the table's progress column.
            if (!chunks.isEmpty())
                statusLabel.setText("Adding: " + chunks.get(chunks.size() - 1));
        }

        @Override
        protected void done() {
            // There is no dialog and no re-enabling of controls here, because promptAddFiles never
            // disables them.
            statusLabel.setText("Added " + added + " song(s), " + duplicates
                    + " duplicate(s), " + invalid + " invalid.");
            // done() already runs on the event thread; the file list refresh is queued to run
            // after it.
            if (Main.fp != null)
                SwingUtilities.invokeLater(Main.fp::updateFilelistPane);
        }
    }

    // ── Persist folder list ────────────────────────────────────────────────
    public void savePreferences() {
        try {
            File f = new File(PREFS_FILE);
            // PREFS_FILE always has folder parts, so getParentFile is non-null, and mkdirs creates
            // any that are missing.
            f.getParentFile().mkdirs();
            Properties p = new Properties();
            // Rows are written as folder.N and filler.N pairs for N from 0 to count-1; for
            // example, two rows give folderCount=2, folder.0, filler.0, folder.1 and filler.1.
            p.setProperty("folderCount", String.valueOf(tableModel.getRowCount()));
            for (int i = 0; i < tableModel.getRowCount(); i++) {
                p.setProperty("folder." + i, (String) tableModel.getValueAt(i, 0));
                // String.valueOf turns the Boolean into "true" or "false", which loadPreferences
                // reads back with Boolean.parseBoolean.
                p.setProperty("filler." + i, String.valueOf(tableModel.getValueAt(i, 1)));
            }
            p.setProperty("crossfadeEnabled", String.valueOf(crossfadeCheck.isSelected()));
            p.setProperty("crossfadeMs",      crossfadeMsField.getText().trim());
            // The whole file is rewritten each time, so rows removed from the table also disappear
            // from the file.
            try (FileOutputStream out = new FileOutputStream(f)) {
                p.store(out, "MediaConfigPane");
            }
        } catch (IOException ex) {
            // Write errors are printed and otherwise ignored.
            ex.printStackTrace(System.err);
        }
    }

    private void loadPreferences() {
        try {
            Properties p = new Properties();
            // A missing file throws here and is caught below, which leaves an empty table and the
            // unchecked, "300" crossfade defaults.
            try (FileInputStream in = new FileInputStream(PREFS_FILE)) {
                p.load(in);
            }
            // A non-numeric count also ends loading through the catch, and any rows already added
            // by then stay in the table.
            int count = Integer.parseInt(p.getProperty("folderCount", "0"));
            for (int i = 0; i < count; i++) {
                String folder = p.getProperty("folder." + i, "");
                boolean filler = Boolean.parseBoolean(p.getProperty("filler." + i, "false"));
                // Empty entries are skipped, so any later rows move up by one index compared with
                // the saved file.
                if (!folder.isEmpty()) {
                    tableModel.addRow(new Object[] { folder, filler, null, "Scan", "Remove" });
                }
            }
            // Restore crossfade settings before applying to player
            boolean xfade = Boolean.parseBoolean(p.getProperty("crossfadeEnabled", "true"));
            // Crossfade defaults to on when the key is missing, unlike the unchecked box of a
            // panel with no file.
            crossfadeCheck.setSelected(xfade);
            // When the filler player exists, the apply below also saves, rewriting the file that
            // was just read.
            crossfadeMsField.setText(p.getProperty("crossfadeMs", "300"));
            // Apply now — does nothing if the player does not exist yet
            applyCrossfadeSettings();
        } catch (Exception e) {
        }
    }

    // ── Helpers ────────────────────────────────────────────────────────────
    private void styleButton(JButton btn) {
        // A null background lets the look and feel paint its default button colour.
        btn.setBackground(null);
        btn.setForeground(Color.BLACK);
        btn.setFocusPainted(false);
        btn.setBorder(BorderFactory.createLineBorder(Color.GRAY));
    }

    public void registerDatabaseManager(DatabaseManager dbm) {
        this.dbm = dbm;
    }

    // Normalise a path for comparison: unify separators, lowercase, strip trailing sep
    private static String normPath(String path) {
        if (path == null) return "";
        // Both kinds of separator become the platform one and the case is folded; for example, on
        // Windows "C:/Music/" becomes "c:\music".
        String s = path.replace('/', File.separatorChar)
                       .replace('\\', File.separatorChar)
                       .toLowerCase();
        // Trailing separators are removed but a lone separator is kept, so "/" stays "/"; a null
        // input has already been mapped to "" so callers can compare without a null check.
        while (s.endsWith(File.separator) && s.length() > 1)
            s = s.substring(0, s.length() - 1);
        return s;
    }

    /**
     * Saves once more so edits that trigger no save of their own, such as a toggled filler
     * checkbox in the table, are kept.
     */
    public void closeDown() {
        savePreferences();
    }

    // -----------------------------------------------------------------------
    // Per-row Scan button: scan only this folder
    // -----------------------------------------------------------------------
    private void onScanSingleFolder(int row, String path, boolean isFiller) {
        // Filler folders are added synchronously and reported in a dialog, while karaoke folders
        // go through FolderScanWorker.
        if (isFiller) {
            if (Main.fp.dbm.fdb != null) {
                int added = Main.fp.dbm.fdb.addFilesFromFolder(path);
                SwingUtilities.invokeLater(() -> Main.fp.updateFillerPane());
                JOptionPane.showMessageDialog(this,
                        added + " filler track(s) added from:\n" + path,
                        "Scan Complete", JOptionPane.INFORMATION_MESSAGE);
            }
        } else {
            // Reuse the background worker with just this one folder
            java.util.List<String> single = new java.util.ArrayList<>();
            single.add(path);
            java.util.Map<String, Integer> folderRowMap = new java.util.HashMap<>();
            folderRowMap.put(normPath(path), row);
            // Lock UI for this scan
            tableModel.setValueAt(0, row, 2);
            // Same lock as onRescan; FolderScanWorker.done re-enables these and clears the row's
            // progress cell.
            rescanBtn.setEnabled(false);
            deepScanCheck.setEnabled(false);
            addFolderBtn.setEnabled(false);
            addUrlBtn.setEnabled(false);
            progressBar.setValue(0);
            progressBar.setString("Scanning...");
            statusLabel.setText("Scanning " + path + "...");
            // Unlike promptAddFolder, this path follows the Deep Scan checkbox.
            new FolderScanWorker(single, deepScanCheck.isSelected(), folderRowMap).execute();
        }
    }

    // -----------------------------------------------------------------------
    // Per-row Remove button: ask to also remove library entries from that folder
    // -----------------------------------------------------------------------
    private void onRemoveSingleRow(int row) {
        if (row < 0 || row >= tableModel.getRowCount()) return; // safety guard
        // The folder text is read before the row is removed, because the database removals below
        // still need it.
        String folder = (String) tableModel.getValueAt(row, 0);
        // YES_NO_CANCEL: YES=remove entries too, NO=just remove row, CANCEL/close=abort
        int answer = JOptionPane.showConfirmDialog(this,
                "Also remove all media library songs from this folder?\n\n" + folder,
                "Remove Library Entries?",
                JOptionPane.YES_NO_CANCEL_OPTION,
                JOptionPane.QUESTION_MESSAGE);
        // Only YES and NO continue: both remove the row and save, and YES also removes the library
        // entries.
        if (answer == JOptionPane.CANCEL_OPTION || answer == JOptionPane.CLOSED_OPTION) return;
        tableModel.removeRow(row);
        savePreferences();
        if (answer == JOptionPane.YES_OPTION) {
            if (Main.fp == null || Main.fp.dbm == null || Main.fp.dbm.mdb == null) {
                JOptionPane.showMessageDialog(this,
                        "Could not access media database.", "Error", JOptionPane.ERROR_MESSAGE);
                return;
            }
            // The karaoke count comes straight from removeSongsByFolder, while the filler count is
            // the store's size before minus after; for example, 50 then 46 gives 4.
            int totalRemoved = Main.fp.dbm.mdb.removeSongsByFolder(folder);
            int fillerRemoved = 0;
            // Also clean up any filler tracks from this folder
            if (Main.fp.dbm.fdb != null) {
                int before = Main.fp.dbm.fdb.size();
                Main.fp.dbm.fdb.removeByFolder(folder);
                fillerRemoved = before - Main.fp.dbm.fdb.size();
            }
            // Both panes are refreshed in a later event on the event thread.
            SwingUtilities.invokeLater(() -> {
                Main.fp.updateFilelistPane();
                Main.fp.updateFillerPane();
            });
            String msg = totalRemoved + " karaoke song(s) removed from media library.";
            // The filler line is added only when at least one track was removed.
            if (fillerRemoved > 0) msg += "\n" + fillerRemoved + " filler track(s) removed.";
            JOptionPane.showMessageDialog(this, msg,
                    "Removal Complete", JOptionPane.INFORMATION_MESSAGE);
        }
    }

    // -----------------------------------------------------------------------
    // Inner helpers
    // -----------------------------------------------------------------------

    /** Renders a green progress bar when the cell holds an Integer, empty otherwise. */
    private static class ProgressBarRenderer implements TableCellRenderer {
        /**
         * One bar and one label are reused for every cell, since JTable paints renderer components
         * one cell at a time.
         */
        private final JProgressBar bar = new JProgressBar(0, 100);
        private final JLabel empty = new JLabel();

        ProgressBarRenderer() {
            bar.setStringPainted(true);
            bar.setFont(bar.getFont().deriveFont(Font.PLAIN, 10f));
            bar.setForeground(new Color(0x22, 0x88, 0x22));
            bar.setBackground(new Color(0xE8, 0xE8, 0xE8));
            bar.setBorder(BorderFactory.createEmptyBorder(2, 2, 2, 2));
            empty.setOpaque(true);
            empty.setBackground(Color.WHITE);
        }

        @Override
        public Component getTableCellRendererComponent(JTable table, Object value,
                boolean isSelected, boolean hasFocus, int row, int col) {
            // A null value, which new rows hold and done() sets, falls through to the blank white
            // label.
            if (value instanceof Integer) {
                int pct = (Integer) value;
                bar.setValue(pct);
                bar.setString(pct + "%");
                return bar;
            }
            return empty;
        }
    }

    /** Renders a styled JButton with a fixed label. */
    private static class ButtonRenderer extends JButton implements TableCellRenderer {
        ButtonRenderer(String label) {
            setText(label);
            setOpaque(true);
            setFont(getFont().deriveFont(Font.PLAIN, 11f));
            setBackground(null);
            setForeground(Color.BLACK);
            setBorder(BorderFactory.createLineBorder(Color.GRAY));
        }

        @Override
        public Component getTableCellRendererComponent(JTable table, Object value,
                boolean isSelected, boolean hasFocus, int row, int col) {
            // The cell value and selection state are ignored, so every cell shows the same fixed
            // label.
            return this;
        }
    }

    /** Responds to a click on a table-cell button. */
    private static class ButtonEditor extends DefaultCellEditor {
        private final JButton button;
        private final java.util.function.IntConsumer action;
        private int currentRow;

        ButtonEditor(String label, java.util.function.IntConsumer action) {
            // DefaultCellEditor requires a component, so this checkbox only satisfies the
            // constructor; the button returned below is what the user actually clicks.
            super(new JCheckBox());
            this.action = action;
            button = new JButton(label);
            button.setFont(button.getFont().deriveFont(Font.PLAIN, 11f));
            button.setBackground(null);
            button.setForeground(Color.BLACK);
            button.setBorder(BorderFactory.createLineBorder(Color.GRAY));
            button.addActionListener(e -> {
                // Editing is stopped before the action runs, so the table has no active editor
                // when the action reads or removes rows.
                fireEditingStopped();
                action.accept(currentRow);
            });
        }

        @Override
        public Component getTableCellEditorComponent(JTable table, Object value,
                boolean isSelected, int row, int col) {
            // The row is stored here because the click listener has no other way to know which
            // row's button was pressed.
            currentRow = row;
            return button;
        }

        @Override
        public Object getCellEditorValue() {
            // JTable writes this value back into the button column when editing stops, replacing
            // the "Scan" or "Remove" text; the renderer ignores cell values, so nothing visible
            // changes.
            return "";
        }
    }
}
