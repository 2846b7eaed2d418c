/*
 * Shows a modal about and license reminder dialog with four tabs, opening on a purchase tab whose
 * text depends on whether LicenseManager reports the key's version as expired. A Swing timer
 * counts the bottom button down from five. Until it reaches zero, the window's close button and
 * the bottom button cannot dismiss the dialog; after that the button becomes Close. The purchase
 * tab's import button opens a second modal dialog that polls the clipboard every half second and
 * also accepts a file, passing any key text to handleKeyImport, which validates it through
 * LicenseManager and reports the result. showIfNeeded skips the dialog entirely when already
 * licensed.
 */
package DrabeRel.License;

import DrabeRel.BuildInfo;
import DrabeRel.Config.ConfigPane;
import DrabeRel.Utils.NativeFileChooser;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Desktop;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.datatransfer.DataFlavor;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.net.URI;
import java.nio.file.Files;
import java.util.Random;
import java.util.concurrent.atomic.AtomicInteger;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;
import javax.swing.KeyStroke;
import javax.swing.Timer;

/**
 * NagDialog — DrabeRel about / license reminder dialog.
 * Four tabs: Credits, Purchase, EULA, Changelog.
 */
public class NagDialog extends JDialog {

    /**
     * Used by the bottom button before the countdown ends, by both purchase-tab links and by the
     * upgrade message in handleKeyImport.
     */
    private static final String PURCHASE_URL = "https://www.vendor-site.example/purchase";

    private JButton            actionButton;
    /**
     * Starts at 5 to match the button's initial "[5]" label; only the timer listener decrements
     * it, so each tick shows one less.
     */
    private AtomicInteger      countdown      = new AtomicInteger(5);
    private Timer              countdownTimer;
    /**
     * Read by the window-closing listener and the bottom button; it turns true only when the
     * countdown reaches zero, and nothing sets it back to false.
     */
    private boolean            canClose       = false;
    /**
     * Shared singleton used by the purchase tab for status and usage figures, and by the in-dialog
     * import button.
     */
    private final LicenseManager lm = LicenseManager.get();

    /**
     * Order matters here: buildUI must create actionButton before startCountdown runs, because the
     * timer listener rewrites that button's label.
     */
    public NagDialog(Frame parent) {
        super(parent, "About DrabeRel", true);
        // With the default close operation off, the listener below is the only path by which the
        // title-bar close button disposes the dialog, and it does so only after canClose is set.
        setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);
        addWindowListener(new WindowAdapter() {
            @Override public void windowClosing(WindowEvent e) {
                if (canClose) dispose();
            }
        });
        // Binds Escape to an action that does nothing, so the key is consumed while this window
        // has focus.
        getRootPane().getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW)
            .put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), "noop");
        getRootPane().getActionMap().put("noop", new AbstractAction() {
            @Override public void actionPerformed(ActionEvent e) {}
        });
        buildUI();
        pack();
        // This fixed size replaces the one pack computed, and with resizing off the layout stays
        // at 480 by 440.
        setSize(480, 440);
        setResizable(false);
        setLocationRelativeTo(parent);
        startCountdown();
    }

    private void buildUI() {
        Color bg   = new Color(0xF0F0F0);
        Font  body = new Font("Tahoma", Font.PLAIN, 12);
        Font  bold = new Font("Tahoma", Font.BOLD,  12);

        JPanel root = new JPanel(new BorderLayout());
        root.setBackground(bg);
        root.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));

        // The purchase panel is built first so it can be added as the second tab;
        // setSelectedIndex(1) below relies on that position.
        JTabbedPane tabs = new JTabbedPane();
        JPanel purchasePanel = buildPurchaseTab(body, bold);
        tabs.addTab("Credits",   buildCreditsTab(body));
        tabs.addTab("Purchase",  purchasePanel);
        tabs.addTab("EULA",      buildEulaTab(body));
        tabs.addTab("Changelog", buildChangelogTab(body));
        tabs.setSelectedIndex(1); // open on Purchase
        root.add(tabs, BorderLayout.CENTER);

        // Bottom bar
        JPanel bottom = new JPanel(new BorderLayout());
        bottom.setBackground(bg);
        bottom.setBorder(BorderFactory.createEmptyBorder(8, 0, 0, 0));

        JLabel urlLabel = new JLabel("<html><a href=''>Visit http://www.vendor-site.example for updates</a></html>");
        urlLabel.setFont(body);
        urlLabel.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        urlLabel.addMouseListener(new MouseAdapter() {
            @Override public void mouseClicked(MouseEvent e) { openUrl("https://www.vendor-site.example"); }
        });
        bottom.add(urlLabel, BorderLayout.WEST);

        // Disabled until the countdown ends, so early clicks have no effect; the bracketed number
        // is the remaining count.
        actionButton = new JButton("Buy Me [5]");
        actionButton.setEnabled(false);
        actionButton.setFont(bold);
        actionButton.setPreferredSize(new Dimension(110, 28));
        // Once canClose is true, the button closes the dialog; otherwise it opens the purchase
        // page.
        actionButton.addActionListener(e -> {
            if (canClose) dispose();
            else openUrl(PURCHASE_URL);
        });
        bottom.add(actionButton, BorderLayout.EAST);

        root.add(bottom, BorderLayout.SOUTH);
        setContentPane(root);
    }

    // ─── Purchase tab ────────────────────────────────────────────────────────

    private JPanel buildPurchaseTab(Font body, Font bold) {
        JPanel p = new JPanel();
        p.setLayout(new BoxLayout(p, BoxLayout.Y_AXIS));
        p.setBackground(ConfigPane.BACKGROUND_COLOR);
        p.setBorder(BorderFactory.createEmptyBorder(12, 14, 12, 14));

        // Only VERSION_EXPIRED picks the upgrade text; every other status gets the general
        // reminder with usage figures.
        boolean versionExpired = (lm.getStatus() == LicenseManager.LicenseStatus.VERSION_EXPIRED);

        if (versionExpired) {
            // Version expired — key needs upgrade
            JLabel title = new JLabel("YOUR LICENSE KEY NEEDS AN UPGRADE.");
            title.setFont(bold.deriveFont(13f)); p.add(title); p.add(Box.createVerticalStrut(10));
            String[] paras = {
                "Your license key is valid for " + lm.getKeyVersionRange() + ".",
                "You are running DrabeRel v" + BuildInfo.version
                    + ", which requires a v" + LicenseManager.getCurrentMajorVersion() + ".x license.",
                "Licensed to: " + lm.getLicenseeName(),
                "Please purchase an upgrade license to continue using this version.\n"
                    + "Your existing key will continue to work on older versions.",
                "Thank you for your continued support of QUP Karaoke Engine!"
            };
            for (String para : paras) {
                JTextArea ta = makeTextArea(para, body);
                p.add(ta); p.add(Box.createVerticalStrut(10));
            }
            // Clickable upgrade link
            JLabel upgradeLink = new JLabel("<html><a href=''>Purchase upgrade license key online</a></html>");
            upgradeLink.setFont(body);
            upgradeLink.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
            upgradeLink.addMouseListener(new MouseAdapter() {
                @Override public void mouseClicked(MouseEvent e) { openUrl(PURCHASE_URL); }
            });
            p.add(upgradeLink);
            p.add(Box.createVerticalStrut(8));
        } else {
            // Normal nag
            JLabel title = new JLabel("CYVATIX IS NOT FREE.");
            title.setFont(bold.deriveFont(13f)); p.add(title); p.add(Box.createVerticalStrut(10));
            // The day count, run count and total usage are read from LicenseManager once, when the
            // tab is built, so they do not refresh while the dialog stays open.
            String[] paras = {
                "It is a paid software product.\nIf you use it more than 60 days you are required to purchase a license.",
                "You have been evaluating CYVATIX for approximately " + lm.getDaysInstalled()
                    + " days.\nYou have run DrabeRel " + lm.getRunCount()
                    + " times for a total of " + lm.getTotalUsageString() + ".",
                "CYVATIX licenses are very reasonably priced.\n"
                    + "We offer discounts for personal non-commercial use, and for very small businesses.",
                "We are showing you this message, instead of crippling this evaluation version of\n"
                    + "CYVATIX, because we do not feel that technological enforcement of licensing policy\n"
                    + "is in the best interest of our customers."
            };
            for (String para : paras) {
                JTextArea ta = makeTextArea(para, body);
                p.add(ta); p.add(Box.createVerticalStrut(10));
            }
            // Clickable purchase link
            JLabel buyLink = new JLabel("<html><a href=''>Purchase DrabeRel license key online</a></html>");
            buyLink.setFont(body);
            buyLink.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
            buyLink.addMouseListener(new MouseAdapter() {
                @Override public void mouseClicked(MouseEvent e) { openUrl(PURCHASE_URL); }
            });
            p.add(buyLink);
            p.add(Box.createVerticalStrut(8));
        }

        // Shown in both branches; it opens the import dialog owned by this NagDialog, using the
        // instance's LicenseManager.
        JButton importBtn = new JButton("Import license key...");
        importBtn.setFont(body);
        importBtn.setPreferredSize(new Dimension(180, 26));
        importBtn.setMaximumSize(new Dimension(180, 26));
        importBtn.addActionListener(e -> showImportDialog());
        p.add(importBtn);
        return p;
    }

    // ─── Credits tab ─────────────────────────────────────────────────────────

    private JPanel buildCreditsTab(Font body) {
        JPanel p = new JPanel(new BorderLayout());
        p.setBackground(ConfigPane.BACKGROUND_COLOR);

        JTextArea ta = makeTextArea(
            "DrabeRel\n\n" +
            "Developed by Jordan Ellery\n\n" +
            "Version " + BuildInfo.version + " -- " + BuildInfo.date + "\n\n" +
            "Thank you for using QUP Karaoke Engine!", body);
        // Wrapped in a scroll pane so longer text can scroll inside the fixed-size dialog.
        p.add(new JScrollPane(ta), BorderLayout.CENTER);
        return p;
    }

    // ─── EULA tab ────────────────────────────────────────────────────────────

    private JPanel buildEulaTab(Font body) {
        JPanel p = new JPanel(new BorderLayout());
        p.setBackground(ConfigPane.BACKGROUND_COLOR);
        JTextArea ta = makeTextArea(
            "DrabeRel End User License Agreement\n\n" +
            "This software is provided for evaluation. You may use it for up to 60 days "
                + "without payment. After 60 days of use, you are required to purchase a license.\n\n" +
            "Each license key is valid for the major version it was purchased for, plus one "
                + "additional major version. For example, a key purchased during v2.x is valid "
                + "through v3.x.\n\n" +
            "You may not distribute, reverse engineer, or modify this software without written "
                + "permission from the author.\n\n" +
            "This software is provided 'as is' without warranty of any kind.", body);
        p.add(new JScrollPane(ta), BorderLayout.CENTER);
        return p;
    }

    // ─── Changelog tab ───────────────────────────────────────────────────────

    private JPanel buildChangelogTab(Font body) {
        JPanel p = new JPanel(new BorderLayout());
        p.setBackground(ConfigPane.BACKGROUND_COLOR);
        // Filled only from BuildInfo's version and date, so it always describes the running build.
        JTextArea ta = makeTextArea(
            "Version " + BuildInfo.version + " -- " + BuildInfo.date + "\n" +
            "  - See release notes for full changelog.", body);
        p.add(new JScrollPane(ta), BorderLayout.CENTER);
        return p;
    }

    // ─── Helpers ─────────────────────────────────────────────────────────────

    private JTextArea makeTextArea(String text, Font font) {
        // Produces a read-only, word-wrapped area with green text on the config background, giving
        // every tab and the import instructions one look; wrapping lets long paragraphs fit the
        // fixed dialog width.
        JTextArea ta = new JTextArea(text);
        ta.setFont(font);
        ta.setEditable(false);
        ta.setWrapStyleWord(true); ta.setLineWrap(true);
        ta.setBackground(ConfigPane.BACKGROUND_COLOR);
        ta.setBorder(null); ta.setOpaque(true);
        ta.setForeground(new Color(0x00CC00));
        return ta;
    }

    // ─── Countdown ───────────────────────────────────────────────────────────

    private void startCountdown() {
        Random rng = new Random();
        // A Swing timer fires its listener on the event dispatch thread, so the listener can
        // update actionButton and canClose directly.
        countdownTimer = new Timer(0, null);  // delay set before start
        countdownTimer.addActionListener(e -> {
            // From the initial 5, the ticks yield 4, 3, 2 and 1, each updating the label, and then
            // 0, which ends the countdown, making five ticks in all.
            int n = countdown.decrementAndGet();
            if (n > 0) {
                actionButton.setText("Buy Me [" + n + "]");
                // Next tick after 1000 - 1250ms
                countdownTimer.setDelay(1000 + rng.nextInt(251));
            } else {
                // Stopping here means no further tick can drive the counter below zero or reset
                // the label.
                countdownTimer.stop();
                canClose = true;
                actionButton.setText("Close");
                actionButton.setEnabled(true);
            }
        });
        // First tick: 1000 - 1250ms
        countdownTimer.setDelay(1000 + rng.nextInt(251));
        // Repeating is needed because each tick only reschedules itself through setDelay; the stop
        // call at zero is what ends the sequence.
        countdownTimer.setRepeats(true);
        countdownTimer.start();
    }

    // ─── License import dialog ───────────────────────────────────────────────

    /**
     * Show the license import dialog with clipboard polling and file browser.
     */
    public static void showImportDialog(Window owner, LicenseManager lm) {
        // A NagDialog is constructed but not made visible, serving only as owner of the import
        // dialog; an owner that is not a Frame becomes a null parent, and the passed
        // LicenseManager is used rather than the instance's.
        NagDialog nd = new NagDialog(owner instanceof Frame ? (Frame) owner : null);
        nd.showImportDialogInternal(lm);
    }

    private void showImportDialog() {
        showImportDialogInternal(lm);
    }

    private void showImportDialogInternal(LicenseManager licMgr) {
        // Modal, so setVisible at the end blocks the caller until the import dialog closes.
        JDialog dlg = new JDialog(this, "Import license key", true);
        dlg.setSize(460, 400);
        dlg.setLocationRelativeTo(this);
        dlg.setResizable(false);
        dlg.getContentPane().setBackground(ConfigPane.BACKGROUND_COLOR);

        JPanel p = new JPanel(new BorderLayout(8, 8));
        p.setBorder(BorderFactory.createEmptyBorder(12, 12, 12, 12));
        p.setBackground(ConfigPane.BACKGROUND_COLOR);

        Font body = new Font("Tahoma", Font.PLAIN, 12);

        JTextArea instructions = makeTextArea(
            "Once you have purchased a DrabeRel license, open your license email and find "
                + "the license key. The license key should look something like:\n\n"
                + "  :CYVATIX LICENSE\n"
                + "  [encoded key data]\n"
                + "  :END\n\n"
                + "Select the license key (including the :CYVATIX and :END lines), and copy the "
                + "text to the clipboard. Use Ctrl+C or Edit > Copy.\n\n"
                + "Once the license key has been copied to the clipboard, this window should "
                + "automatically close.\n\n"
                + "Alternatively, import from a file using the button below.", body);
        p.add(instructions, BorderLayout.CENTER);

        // Clipboard poller
        final javax.swing.Timer clipPoll = new javax.swing.Timer(500, null);
        // Every 500 ms, the text clipboard is read; content containing the marker line goes to
        // handleKeyImport together with the poller and dialog, so a valid key can stop and close
        // both.
        clipPoll.addActionListener(ev -> {
            try {
                Toolkit tk = Toolkit.getDefaultToolkit();
                // getData throws when the clipboard holds no text, for example an image, and the
                // catch below only logs it, so polling continues.
                String clip = (String) tk.getSystemClipboard()
                    .getData(DataFlavor.stringFlavor);
                if (clip != null && clip.contains(":CYVATIX LICENSE")) {
                    handleKeyImport(clip, licMgr, clipPoll, dlg);
                }
            } catch (Exception ignored) {
                System.err.println("[WARN] Caught " + ignored.getMessage());
            }
        });
        clipPoll.start();

        // Buttons
        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        buttons.setBackground(ConfigPane.BACKGROUND_COLOR);

        JButton importFile = new JButton("Import license key from file...");
        importFile.setFont(body);
        importFile.addActionListener(e -> {
            // A null file means the chooser was cancelled, and nothing happens.
            File f = NativeFileChooser.openFile(dlg,
                "Import DrabeRel License Key", null);
            if (f != null) {
                try {
                    // Reads the whole file with the platform default charset; no marker check is
                    // made, so all validation is left to handleKeyImport.
                    String content = new String(Files.readAllBytes(f.toPath()));
                    handleKeyImport(content, licMgr, clipPoll, dlg);
                } catch (Exception ex) {
                    // Read failures show an error but leave the import dialog and poller running.
                    JOptionPane.showMessageDialog(dlg,
                        "Could not read file: " + ex.getMessage(), "Error",
                        JOptionPane.ERROR_MESSAGE);
                }
            }
        });

        JButton cancel = new JButton("Cancel");
        cancel.setFont(body);
        // Stopping the poller both here and on window closing keeps it from reading the clipboard
        // after the dialog is gone.
        cancel.addActionListener(e -> { clipPoll.stop(); dlg.dispose(); });

        buttons.add(importFile); buttons.add(cancel);
        p.add(buttons, BorderLayout.SOUTH);
        dlg.setContentPane(p);
        dlg.addWindowListener(new WindowAdapter() {
            @Override public void windowClosing(WindowEvent e) { clipPoll.stop(); }
        });
        dlg.setVisible(true);
    }

    private void handleKeyImport(String keyBlock, LicenseManager licMgr,
            javax.swing.Timer clipPoll, JDialog dlg) {
        // validateKey picks the branch; both VALID and VERSION_EXPIRED are then stored through
        // validateAndStore with true as the second argument.
        LicenseManager.LicenseStatus result = licMgr.validateKey(keyBlock);
        switch (result) {
            case VALID -> {
                licMgr.validateAndStore(keyBlock, true);
                // The poller, the import dialog and this dialog are all closed before the message
                // appears, which is why the message uses a null parent.
                clipPoll.stop(); dlg.dispose(); dispose();
                JOptionPane.showMessageDialog(null,
                    "License key accepted! Thank you for supporting DrabeRel.\n\n"
                        + "Licensed to: " + licMgr.getLicenseeName()
                        + "\nValid for: " + licMgr.getKeyVersionRange(),
                    "Licensed", JOptionPane.INFORMATION_MESSAGE);
            }
            case VERSION_EXPIRED -> {
                // The key is stored, but the poller and the import dialog stay open, and the
                // message tells the user which versions the key covers.
                licMgr.validateAndStore(keyBlock, true);
                JOptionPane.showMessageDialog(dlg,
                    "This license key is valid but was purchased for " + licMgr.getKeyVersionRange() + ".\n\n"
                        + "You are running v" + BuildInfo.version
                        + ", which requires a v" + LicenseManager.getCurrentMajorVersion() + ".x license.\n\n"
                        + "Please purchase an upgrade license at:\n" + PURCHASE_URL + "\n\n"
                        + "Your existing key will continue to work on older versions.",
                    "License Upgrade Required", JOptionPane.WARNING_MESSAGE);
            }
            case INVALID -> JOptionPane.showMessageDialog(dlg,
                "Invalid or corrupt license key. Please check the key and try again.",
                "Invalid Key", JOptionPane.ERROR_MESSAGE);
            // Any other status is ignored without a message.
            default -> {}
        }
    }

    // ─── URL opener ──────────────────────────────────────────────────────────

    private void openUrl(String url) {
        // Any failure, such as missing desktop support, a malformed URI or a browse error, falls
        // back to showing the address in a message.
        try {
            Desktop.getDesktop().browse(new URI(url));
        } catch (Exception e) {
            JOptionPane.showMessageDialog(this,
                "Visit: " + url, "Purchase", JOptionPane.INFORMATION_MESSAGE);
        }
    }

    // ─── Static convenience ──────────────────────────────────────────────────

    public static boolean showIfNeeded(Frame parent) {
        // Returns false without showing anything when already licensed.
        LicenseManager lm = LicenseManager.get();
        if (lm.isLicensed()) return false;
        NagDialog dlg = new NagDialog(parent);
        // The modal setVisible blocks until the dialog is disposed, for instance by Close after
        // the countdown or by a valid import.
        dlg.setVisible(true);
        // Re-reads the status after the dialog closes, so a key imported while it was open makes
        // this return false; true means still unlicensed.
        return !lm.isLicensed();
    }
}
