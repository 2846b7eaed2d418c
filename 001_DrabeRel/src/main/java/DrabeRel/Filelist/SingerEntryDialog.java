/*
 * A modal dialog that lets the user pick a previous singer from the rotation or type a new name,
 * set tune and tempo adjustments, and enqueue the given song through the EnqueueEngine. The
 * constructor builds the form and reads the rotation list once; changing the selection toggles the
 * name field and shows a shortened singer hash, and OK resolves the choice to a database entry
 * before enqueuing. A typed name is checked against the singer database first, and a truly new one
 * is stored with a SHA-1 hash of the name. The dialog closes itself only after a successful
 * enqueue or a cancel, and isConfirmed tells the caller which happened.
 */
package DrabeRel.Filelist;

import DrabeRel.Database.DatabaseManager;
import DrabeRel.Database.SingerDatabaseEntry;
import DrabeRel.Enqueue.EnqueueEngine;
import DrabeRel.Rotation.RotationEngine;
import DrabeRel.Rotation.RotationEntry;
import DrabeRel.Singer.Song;
import DrabeRel.Utils.Hash;
import DrabeRel.Utils.Msg;

import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.KeyStroke;

import net.miginfocom.swing.MigLayout;

/**
 * Singer entry dialog for adding a song to the queue.
 * 
 * Features:
 * - Previous performer dropdown (sorted alphabetically, with "NEW SINGER" at top)
 * - Free text for new singer name (disabled when existing singer selected)
 * - Singer UID display
 * - Tune and tempo adjustment fields
 * - Title bar shows "Artist - Song Title"
 * - Keyboard shortcuts: Enter = OK, Escape = Cancel
 * - Autofocus on the new singer name field
 */
public class SingerEntryDialog extends JDialog {

    /**
     * First combo box item; equality with this exact string is what puts the dialog into
     * new-singer mode.
     */
    private static final String NEW_SINGER_LABEL = "NEW SINGER";

    // UI components
    private final JComboBox<String> previousSingersCB;
    private final JTextField newSingerField;
    private final JTextField singerUIDField;
    private final JTextField tuneAdjustField;
    private final JTextField tempoAdjustField;
    private final JButton okButton;
    private final JButton cancelButton;

    // Data
    private final List<RotationEntry> rotationEntries;
    private final DatabaseManager dbm;
    private final EnqueueEngine ee;
    private final RotationEngine re;
    private final Song song;
    /**
     * Becomes true only after a successful enqueue; cancel, Escape, closing the window and a
     * failed enqueue all leave it false.
     */
    private boolean confirmed = false;

    public SingerEntryDialog(JFrame parent, Song song,
            DatabaseManager dbm, EnqueueEngine ee, RotationEngine re) {
        // The true flag makes the dialog modal, so the caller's setVisible(true) blocks until the
        // dialog is hidden.
        super(parent, "Singer Entry", true);
        this.song = song;
        this.dbm = dbm;
        this.ee = ee;
        this.re = re;

        setLayout(new MigLayout("insets 10, gap 6", "[grow][grow][grow]", ""));

        // ── Title: "Artist - Song Title" ──────────────────────────────
        String titleText = song.getArtistName() + " - " + song.getSongTitle();
        // Titles longer than 60 characters are cut to 57 plus "...", so a 75-character title shows
        // its first 57 characters and the ellipsis, 60 in all.
        if (titleText.length() > 60) {
            titleText = titleText.substring(0, 57) + "...";
        }
        JLabel titleLabel = new JLabel(titleText);
        titleLabel.setFont(titleLabel.getFont().deriveFont(Font.BOLD, 12f));
        add(titleLabel, "spanx 3, center, gapbottom 8, wrap");

        // ── Build sorted singer list ──────────────────────────────────
        rotationEntries = re.getSingerNamesList();
        // The label goes in at index 0 and only subList(1, size) is sorted, which sorts the
        // backing list in place, so ["NEW SINGER", "bob", "Alice"] becomes ["NEW SINGER", "Alice",
        // "bob"].
        ArrayList<String> singerNames = new ArrayList<>();
        singerNames.add(NEW_SINGER_LABEL);
        for (RotationEntry entry : rotationEntries) {
            singerNames.add(entry.getSingerName());
        }
        // Sort all entries except the "NEW SINGER" label
        Collections.sort(singerNames.subList(1, singerNames.size()),
                String.CASE_INSENSITIVE_ORDER);

        // ── Row 1: Labels ─────────────────────────────────────────────
        add(new JLabel("Previous Singers"), "");
        add(new JLabel("New Singer"), "");
        add(new JLabel("Singer UID"), "wrap");

        // ── Row 2: Controls ───────────────────────────────────────────
        previousSingersCB = new JComboBox<>(singerNames.toArray(new String[0]));
        // Index 0 is the new-singer label, so the dialog opens ready for a typed name.
        previousSingersCB.setSelectedIndex(0);
        add(previousSingersCB, "growx");

        newSingerField = new JTextField(15);
        add(newSingerField, "growx");

        singerUIDField = new JTextField(10);
        // Read-only; its text is set only by onSingerSelectionChanged.
        singerUIDField.setEditable(false);
        add(singerUIDField, "growx, wrap");

        // ── Row 3: Adjustment labels ──────────────────────────────────
        add(new JLabel("Tune Adjust"), "");
        add(new JLabel("Tempo Adjust"), "wrap");

        // ── Row 4: Adjustment controls ────────────────────────────────
        tuneAdjustField = new JTextField("0", 5);
        add(tuneAdjustField, "growx");

        tempoAdjustField = new JTextField("0", 5);
        add(tempoAdjustField, "growx, wrap");

        // ── Row 5: Buttons ────────────────────────────────────────────
        JPanel buttonPanel = new JPanel(new FlowLayout(FlowLayout.CENTER, 10, 0));
        okButton = new JButton("OK");
        cancelButton = new JButton("Cancel");
        buttonPanel.add(okButton);
        buttonPanel.add(cancelButton);
        add(buttonPanel, "spanx 3, center, gaptop 10");

        // ── Listeners ─────────────────────────────────────────────────
        previousSingersCB.addActionListener(e -> onSingerSelectionChanged());
        okButton.addActionListener(e -> onOK());
        cancelButton.addActionListener(e -> onCancel());

        // Keyboard bindings
        getRootPane().registerKeyboardAction(
                e -> onCancel(),
                KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0),
                JComponent.WHEN_IN_FOCUSED_WINDOW);
        // Enter presses the OK button; Escape is bound to cancel above.
        getRootPane().setDefaultButton(okButton);

        // Initial state
        onSingerSelectionChanged();

        pack();
        // Keeps the packed height while forcing a width of at least 480 pixels.
        setMinimumSize(new Dimension(480, getHeight()));
        setLocationRelativeTo(parent);

        addWindowListener(new WindowAdapter() {
            @Override
            public void windowOpened(WindowEvent e) {
                // Focus is requested once the window has opened, because a component can only take
                // focus after its window is showing.
                newSingerField.requestFocusInWindow();
            }
        });
    }

    // ── Singer selection changed ──────────────────────────────────────

    private void onSingerSelectionChanged() {
        boolean isNewSinger = NEW_SINGER_LABEL.equals(previousSingersCB.getSelectedItem());
        newSingerField.setEnabled(isNewSinger);

        if (!isNewSinger) {
            // Show the Singer UID of the selected performer
            String selectedName = (String) previousSingersCB.getSelectedItem();
            // The first rotation entry whose name equals the selection supplies the UID, showing
            // at most its first 12 characters, so a 40-character hex hash shows 12 and a null hash
            // shows blank.
            for (RotationEntry re : rotationEntries) {
                if (re.getSingerName().equals(selectedName)) {
                    singerUIDField.setText(re.singerHash != null
                            ? re.singerHash.substring(0, Math.min(re.singerHash.length(), 12))
                            : "");
                    break;
                }
            }
        } else {
            singerUIDField.setText("");
            newSingerField.requestFocusInWindow();
        }
    }

    // ── OK ────────────────────────────────────────────────────────────

    private void onOK() {
        boolean isNewSinger = NEW_SINGER_LABEL.equals(previousSingersCB.getSelectedItem());
        // Blank or non-numeric adjustment text counts as 0.
        int pitch = parseIntSafe(tuneAdjustField.getText());
        int tempo = parseIntSafe(tempoAdjustField.getText());

        if (!isNewSinger) {
            // Existing singer selected from dropdown
            String selectedName = (String) previousSingersCB.getSelectedItem();
            if (selectedName == null || selectedName.isEmpty()) {
                return;
            }
            // Look up by name to get the SingerDatabaseEntry
            String singerHash = null;
            for (RotationEntry re : rotationEntries) {
                if (re.getSingerName().equals(selectedName)) {
                    singerHash = re.singerHash;
                    break;
                }
            }
            // Hash lookup in the singer database comes first; when it returns null the song is
            // enqueued by name instead, and when the rotation entry has no hash neither path runs
            // and the dialog stays open.
            if (singerHash != null) {
                SingerDatabaseEntry sdbe = dbm.sdb.getUserByHash(singerHash);
                if (sdbe != null) {
                    queueSong(sdbe, pitch, tempo);
                    return;
                }
                // Fallback: enqueue by name via EnqueueEngine
                queueSongByName(selectedName, pitch, tempo);
            }
        } else {
            // New singer — check for duplicates
            String name = newSingerField.getText().trim();
            // The name is trimmed first, so a name of only spaces is treated as empty and keeps
            // the dialog open with a warning.
            if (name.isEmpty()) {
                JOptionPane.showMessageDialog(this,
                        "Please enter a singer name.", "No Name", JOptionPane.WARNING_MESSAGE);
                newSingerField.requestFocusInWindow();
                return;
            }

            // Check if this name already exists
            SingerDatabaseEntry existing = dbm.sdb.getUserByName(name);
            // A database match by name asks for confirmation; Yes enqueues the stored entry, No
            // returns to the dialog with nothing enqueued so the name can be edited.
            if (existing != null) {
                int choice = JOptionPane.showConfirmDialog(this,
                        "Did you mean \"" + existing.karaokeName + "\"?",
                        "Existing Singer Found",
                        JOptionPane.YES_NO_OPTION);
                if (choice == JOptionPane.YES_OPTION) {
                    queueSong(existing, pitch, tempo);
                }
                // If NO: return to dialog, let user fix the name
            } else {
                // Truly new singer — create database entry
                SingerDatabaseEntry newEntry = new SingerDatabaseEntry(name);
                newEntry.status = "ACTIVE";
                try {
                    // The hash is the SHA-1 of the trimmed name; if hashing throws, the entry is
                    // stored with an empty hash rather than aborting.
                    newEntry.singerHash = Hash.SHA1(name);
                } catch (Exception ex) {
                    newEntry.singerHash = "";
                }
                // The new entry is saved before enqueuing, so it stays in the database even if the
                // enqueue below fails.
                dbm.sdb.addNewUser(newEntry);
                queueSong(newEntry, pitch, tempo);
            }
        }
    }

    /**
     * Queue the song via EnqueueEngine for an existing SingerDatabaseEntry.
     */
    private void queueSong(SingerDatabaseEntry sdbe, int pitch, int tempo) {
        // On failure the message is shown and the dialog stays open for another try; only success
        // sets confirmed and disposes the dialog.
        Msg msg = ee.enqueueSingerSong(sdbe, song, null, pitch, tempo, "KJ");
        if (!msg.status) {
            JOptionPane.showMessageDialog(this,
                    "Enqueue failed: " + msg.message, "Error", JOptionPane.ERROR_MESSAGE);
            return;
        }
        confirmed = true;
        setVisible(false);
        dispose();
    }

    /**
     * Queue the song via EnqueueEngine for an existing singer by name.
     */
    private void queueSongByName(String singerName, int pitch, int tempo) {
        // Enqueues by singer name and song hash instead of by database entry, with the same
        // failure and success handling as queueSong.
        Msg msg = ee.enqueueSingerSongByName(singerName, song.getSongHash(), pitch, tempo, "KJ");
        if (!msg.status) {
            JOptionPane.showMessageDialog(this,
                    "Enqueue failed: " + msg.message, "Error", JOptionPane.ERROR_MESSAGE);
            return;
        }
        confirmed = true;
        setVisible(false);
        dispose();
    }

    private void onCancel() {
        // Shared by the Cancel button and the Escape key binding.
        confirmed = false;
        setVisible(false);
        dispose();
    }

    private int parseIntSafe(String s) {
        try {
            // Surrounding spaces are trimmed before parsing, so " +2 " gives 2, while "1.5" or
            // "abc" throw NumberFormatException and give 0.
            return Integer.parseInt(s.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /**
     * Returns true if the user confirmed (clicked OK) and the song was enqueued.
     */
    public boolean isConfirmed() {
        // Read by the caller once the modal dialog has returned.
        return confirmed;
    }
}
