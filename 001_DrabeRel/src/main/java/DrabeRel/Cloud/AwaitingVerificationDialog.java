package DrabeRel.Cloud;

import DrabeRel.Config.ConfigTheme;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.AbstractAction;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRootPane;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;
import javax.swing.Timer;
import javax.swing.border.EmptyBorder;

import org.json.JSONObject;

/**
 * Modal dialog shown after a new-venue registration. Tells the user a
 * verification email is in their inbox and shows the polling state until the
 * cloud confirms they've clicked the link (or until they Cancel / Change Email).
 *
 * <p>Threading: all network I/O runs on a {@link SwingWorker}; the polling
 * scheduler uses a single {@link Timer} that re-fires the worker. POLL_NORMAL_MS
 * is 3 s, so "Verified!" appears shortly after the user clicks the link in
 * their email.</p>
 *
 * <p>Backoff: after 3 consecutive failures, poll cadence drops to
 * POLL_BACKOFF_MS (10 s) and the status-line label and text flip to red to
 * warn the operator that something is wrong (rather than silently failing
 * every {@link #POLL_NORMAL_MS} poll).</p>
 */
public final class AwaitingVerificationDialog extends JDialog {

    /** Three seconds while waiting. */
    private static final int POLL_NORMAL_MS       = 3_000;
    /** Ten seconds after a streak of failures. */
    private static final int POLL_BACKOFF_MS      = 10_000;
    /** After 30 minutes, slow to a gentler cadence — the user has probably moved
     *  on. */
    private static final int POLL_LONG_MS         = 30_000;
    /** Seconds the Resend button stays disabled after opening or resending. */
    private static final int RESEND_LOCKOUT_S     = 60;
    /** Threshold (30 min) for switching to the most-benign steady-state cadence. */
    private static final int LONG_WAIT_MS         = 30 * 60 * 1000;
    /** How long the "Verified!" state stays visible before close. */
    private static final int VERIFIED_HOLD_MS     = 1_500;
    /** How long the Cancel-pending failure state stays visible before close. */
    private static final int FAIL_HOLD_MS         = 3_000;

    private static final Color ACCENT = ConfigTheme.FG_ACCENT;
    private static final Color SUCCESS_GREEN = new Color(0x16, 0xA3, 0x4A);
    private static final Color ERROR_RED    = new Color(0xDC, 0x26, 0x26);

    // ----------------------------------------------------------------
    //  Inputs / state
    // ----------------------------------------------------------------

    private final int    venueId;
    private final String email;

    private JLabel  statusLine;     // "Waiting…" / "Verified!" / "Couldn't reach…"
    private JLabel  toastLine;      // resend feedback (transient)
    private JLabel  subHeaderLine;  // replaced after LONG_WAIT_MS
    private JButton resendBtn;
    private JButton changeEmailBtn;
    private JButton cancelBtn;

    private Timer   pollTimer;
    private Timer   resendCountdown;
    private Timer   spinnerTicker;
    private Timer   toastClearTimer;

    private int     resendSecondsRemaining = RESEND_LOCKOUT_S;
    private int     consecutivePollFailures = 0;
    private boolean backoffMode             = false;
    private boolean longWaitMode            = false;
    private long    pollingStartedMs        = System.currentTimeMillis();
    private int     spinnerFrame            = 0;
    private boolean terminating             = false;

    private VerificationResult result = VerificationResult.cancelled();

    // ----------------------------------------------------------------
    //  Construction
    // ----------------------------------------------------------------

    /**
     * Show the dialog modal on top of {@code parent} and return the captured
     * result. The polling timer is started before the modal blocks, so the
     * dialog surfaces with a status line already wired up.
     *
     * @param parent  the component the modal anchors to.
     * @param venueId the just-registered venue's id (used by the polling endpoint).
     * @param email   the email address the verification link was sent to —
     *                shown in the sub-header.
     */
    public static VerificationResult showDialog(Component parent, int venueId, String email) {
        Window owner = parent == null ? null
                : (parent instanceof Window) ? (Window) parent
                : SwingUtilities.getWindowAncestor(parent);
        AwaitingVerificationDialog d = new AwaitingVerificationDialog(owner, venueId, email);
        d.setLocationRelativeTo(parent);
        d.setVisible(true);  // blocks until dispose()
        return d.result;
    }

    /**
     * Test-only seam: build the dialog without showing it, marked terminating
     * up-front and with its timers stopped. The caller is responsible
     * for {@link #dispose()}. Production code MUST call {@link #showDialog}
     * instead.
     */
    static AwaitingVerificationDialog forTestingOnly(int venueId, String email) {
        AwaitingVerificationDialog d = new AwaitingVerificationDialog((Window) null, venueId, email);
        d.terminating = true;
        stopTimer(d.pollTimer);
        stopTimer(d.spinnerTicker);
        stopTimer(d.resendCountdown);
        return d;
    }

    private AwaitingVerificationDialog(Window owner, int venueId, String email) {
        super(owner, "Verify your email", Dialog.ModalityType.APPLICATION_MODAL);
        this.venueId = venueId;
        this.email   = email == null ? "" : email;

        setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
        setResizable(false);
        addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(WindowEvent e) {
                // Title-bar X has the same semantics as Cancel.
                onCancel();
            }
        });

        buildUi();
        wireEscapeToCancel();
        startSpinner();
        startResendCountdown();
        startPolling();
    }

    private void buildUi() {
        JPanel root = new JPanel(new BorderLayout(0, 12));
        root.setBackground(ConfigTheme.BG_CONTENT);
        root.setBorder(new EmptyBorder(20, 24, 16, 24));

        // ---- Header ----
        JPanel header = new JPanel();
        header.setOpaque(false);
        header.setLayout(new BoxLayout(header, BoxLayout.Y_AXIS));

        JLabel title = new JLabel("Check your email");
        title.setFont(new Font("SansSerif", Font.BOLD, 18));
        title.setForeground(ACCENT);
        title.setAlignmentX(Component.LEFT_ALIGNMENT);
        header.add(title);
        header.add(Box.createVerticalStrut(6));

        subHeaderLine = new JLabel(
                "<html><body style='width:380px'>We sent a verification link to <b>"
                + escapeHtml(email) + "</b>. Click the link to activate cloud features.</body></html>");
        subHeaderLine.setFont(new Font("SansSerif", Font.PLAIN, 12));
        subHeaderLine.setForeground(ConfigTheme.FG);
        subHeaderLine.setAlignmentX(Component.LEFT_ALIGNMENT);
        header.add(subHeaderLine);
        root.add(header, BorderLayout.NORTH);

        // ---- Centre: status + toast ----
        JPanel centre = new JPanel();
        centre.setOpaque(false);
        centre.setLayout(new BoxLayout(centre, BoxLayout.Y_AXIS));
        statusLine = new JLabel("Waiting for verification…");
        statusLine.setFont(new Font("SansSerif", Font.PLAIN, 13));
        statusLine.setForeground(ConfigTheme.FG_DIM);
        statusLine.setAlignmentX(Component.LEFT_ALIGNMENT);
        centre.add(statusLine);
        centre.add(Box.createVerticalStrut(6));

        toastLine = new JLabel(" ");
        toastLine.setFont(new Font("SansSerif", Font.PLAIN, 12));
        toastLine.setForeground(SUCCESS_GREEN); // colour set per-toast in showToast()
        toastLine.setAlignmentX(Component.LEFT_ALIGNMENT);
        centre.add(toastLine);
        root.add(centre, BorderLayout.CENTER);

        // ---- Footer: Resend / Change Email / Cancel ----
        JPanel footer = new JPanel(new FlowLayout(FlowLayout.RIGHT, 8, 0));
        footer.setOpaque(false);
        resendBtn = new JButton("Resend in " + resendSecondsRemaining + "s");
        resendBtn.setEnabled(false);
        resendBtn.addActionListener(this::onResend);
        changeEmailBtn = new JButton("Change Email");
        changeEmailBtn.addActionListener(this::onChangeEmail);
        cancelBtn = new JButton("Cancel");
        cancelBtn.addActionListener(e -> onCancel());
        footer.add(resendBtn);
        footer.add(changeEmailBtn);
        footer.add(cancelBtn);
        root.add(footer, BorderLayout.SOUTH);

        setContentPane(root);
        setMinimumSize(new Dimension(440, 280));
        setPreferredSize(new Dimension(440, 280));
        pack();
    }

    private void wireEscapeToCancel() {
        JRootPane rp = getRootPane();
        String key = "qup.cloud.awaiting-verification.escape-cancel";
        rp.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW)
                .put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), key);
        rp.getActionMap().put(key, new AbstractAction() {
            @Override public void actionPerformed(ActionEvent e) { onCancel(); }
        });
    }

    // ----------------------------------------------------------------
    //  Polling
    // ----------------------------------------------------------------

    private void startPolling() {
        // The Timer fires on the EDT. Each tick kicks off a SwingWorker so the
        // network call never blocks the UI thread.
        pollTimer = new Timer(POLL_NORMAL_MS, e -> pollOnce());
        pollTimer.setInitialDelay(POLL_NORMAL_MS);
        pollTimer.start();
    }

    private void pollOnce() {
        if (terminating) return;

        // 30-min long-wait transition: change copy + slow the poller as a
        // gentle nudge that the user may have stepped away.
        if (!longWaitMode) {
            long elapsed = System.currentTimeMillis() - pollingStartedMs;
            if (elapsed >= LONG_WAIT_MS) {
                longWaitMode = true;
                subHeaderLine.setText("<html><body style='width:380px'>Haven't received the email? "
                        + "Check your spam folder, or click Resend to try again.</body></html>");
                pollTimer.setDelay(POLL_LONG_MS);
            }
        }

        new SwingWorker<JSONObject, Void>() {
            @Override protected JSONObject doInBackground() {
                return CloudHttpClient.getVenueStatus(venueId);
            }
            @Override protected void done() {
                if (terminating) return;
                try {
                    handlePollResult(get());
                } catch (Exception ex) {
                    handlePollFailure(ex.getMessage());
                }
            }
        }.execute();
    }

    private void handlePollResult(JSONObject resp) {
        if (resp == null || !resp.optBoolean("ok", false)) {
            handlePollFailure(resp == null ? "no response" : resp.optString("error", "server error"));
            return;
        }
        // Healthy response — clear failure counter and back off switch.
        if (consecutivePollFailures > 0 || backoffMode) {
            consecutivePollFailures = 0;
            if (backoffMode) {
                backoffMode = false;
                pollTimer.setDelay(longWaitMode ? POLL_LONG_MS : POLL_NORMAL_MS);
            }
            statusLine.setForeground(ConfigTheme.FG_DIM);
        }
        String status = resp.optString("status", "");
        if ("active".equals(status)) {
            onVerified();
        } else if ("banned".equals(status)) {
            finishWith(VerificationResult.failed("This venue was banned before verification could complete. "
                    + "Contact support@venue-help.example."));
        }
        // Any other status → keep polling.
    }

    private void handlePollFailure(String message) {
        if (terminating) return;
        consecutivePollFailures++;
        if (consecutivePollFailures >= 3 && !backoffMode) {
            backoffMode = true;
            pollTimer.setDelay(POLL_BACKOFF_MS);
            statusLine.setText("Connection issue — retrying…");
            statusLine.setForeground(ERROR_RED);
        }
        // The dialog never closes on a transient failure — user can Cancel
        // themselves if they want to bail out.
    }

    private void onVerified() {
        if (terminating) return;
        terminating = true;
        stopTimer(pollTimer);
        stopTimer(spinnerTicker);
        stopTimer(resendCountdown);

        statusLine.setForeground(SUCCESS_GREEN);
        statusLine.setText("Verified! Cloud features activated.");
        resendBtn.setEnabled(false);
        changeEmailBtn.setEnabled(false);
        cancelBtn.setEnabled(false);

        result = VerificationResult.verified();
        // Hold the green confirmation for a beat so it registers, then close.
        Timer hold = new Timer(VERIFIED_HOLD_MS, e -> dispose());
        hold.setRepeats(false);
        hold.start();
    }

    // ----------------------------------------------------------------
    //  Resend
    // ----------------------------------------------------------------

    private void onResend(ActionEvent ignored) {
        if (terminating || !resendBtn.isEnabled()) return;
        resendBtn.setEnabled(false);
        resendBtn.setText("Resending…");

        new SwingWorker<JSONObject, Void>() {
            @Override protected JSONObject doInBackground() {
                return CloudHttpClient.resendVerification(venueId);
            }
            @Override protected void done() {
                if (terminating) return;
                JSONObject r;
                try {
                    r = get();
                } catch (Exception ex) {
                    showToast("Couldn't resend — check your connection and try again.", ERROR_RED);
                    resetResendLockout();
                    return;
                }
                int http = r.optInt("http_status", 0);
                if (r.optBoolean("ok", false)) {
                    showToast("New verification email sent.", SUCCESS_GREEN);
                } else if (http == 429) {
                    showToast("Too many resend attempts. Please try again in a few minutes.", ERROR_RED);
                } else {
                    showToast("Couldn't resend — check your connection and try again.", ERROR_RED);
                }
                resetResendLockout();
            }
        }.execute();
    }

    private void resetResendLockout() {
        resendSecondsRemaining = RESEND_LOCKOUT_S;
        startResendCountdown();
    }

    private void startResendCountdown() {
        stopTimer(resendCountdown);
        resendBtn.setEnabled(false);
        resendBtn.setText("Resend in " + resendSecondsRemaining + "s");
        resendCountdown = new Timer(1000, e -> {
            if (terminating) { stopTimer((Timer) e.getSource()); return; }
            resendSecondsRemaining--;
            if (resendSecondsRemaining <= 0) {
                resendBtn.setText("Resend");
                resendBtn.setEnabled(true);
                stopTimer((Timer) e.getSource());
            } else {
                resendBtn.setText("Resend in " + resendSecondsRemaining + "s");
            }
        });
        resendCountdown.start();
    }

    // ----------------------------------------------------------------
    //  Cancel / Change Email
    // ----------------------------------------------------------------

    private void onCancel() {
        requestCancelPendingAndClose(VerificationResult.cancelled());
    }

    private void onChangeEmail(ActionEvent ignored) {
        requestCancelPendingAndClose(VerificationResult.changedEmail(email));
    }

    private void requestCancelPendingAndClose(VerificationResult intendedResult) {
        if (terminating) return;
        terminating = true;
        stopTimer(pollTimer);
        stopTimer(spinnerTicker);
        stopTimer(resendCountdown);

        resendBtn.setEnabled(false);
        changeEmailBtn.setEnabled(false);
        cancelBtn.setEnabled(false);
        statusLine.setText("Cancelling…");
        statusLine.setForeground(ConfigTheme.FG_DIM);

        new SwingWorker<JSONObject, Void>() {
            @Override protected JSONObject doInBackground() {
                return CloudHttpClient.cancelPending(venueId);
            }
            @Override protected void done() {
                JSONObject r = null;
                try { r = get(); } catch (Exception ignored) {}
                if (r != null && r.optBoolean("ok", false)) {
                    result = intendedResult;
                    dispose();
                } else {
                    // The cloud is unreachable. Don't keep the user trapped —
                    // close anyway after showing the failure briefly.
                    statusLine.setForeground(ERROR_RED);
                    statusLine.setText("Couldn't reach server. Closing anyway — we'll clean up the pending registration server-side.");
                    result = intendedResult.kind == VerificationResult.Kind.CHANGED_EMAIL
                            ? intendedResult
                            : VerificationResult.failed(
                                    "Network error during cancel — local state reset; the pending registration will be swept server-side.");
                    Timer hold = new Timer(FAIL_HOLD_MS, e -> dispose());
                    hold.setRepeats(false);
                    hold.start();
                }
            }
        }.execute();
    }

    // ----------------------------------------------------------------
    //  Animated spinner — concatenates "Waiting for verification" + a 0–3 dot ticker
    // ----------------------------------------------------------------

    private void startSpinner() {
        spinnerTicker = new Timer(450, e -> {
            if (terminating) { stopTimer((Timer) e.getSource()); return; }
            if (backoffMode) return; // status line is owned by the red error banner
            spinnerFrame = (spinnerFrame + 1) % 4;
            String dots = "   ".substring(0, spinnerFrame).replace(' ', '.');
            statusLine.setText("Waiting for verification" + pad(dots, 3));
        });
        spinnerTicker.start();
    }

    private static String pad(String s, int n) {
        StringBuilder sb = new StringBuilder(s);
        while (sb.length() < n) sb.append(' ');
        return sb.toString();
    }

    // ----------------------------------------------------------------
    //  Toast helper — cleared after 6 s
    // ----------------------------------------------------------------

    private void showToast(String text, Color colour) {
        toastLine.setForeground(colour);
        toastLine.setText(text);
        stopTimer(toastClearTimer);
        toastClearTimer = new Timer(6000, e -> {
            toastLine.setText(" ");
            stopTimer((Timer) e.getSource());
        });
        toastClearTimer.setRepeats(false);
        toastClearTimer.start();
    }

    // ----------------------------------------------------------------
    //  Misc helpers
    // ----------------------------------------------------------------

    private static void stopTimer(Timer t) {
        if (t != null && t.isRunning()) t.stop();
    }

    private void finishWith(VerificationResult r) {
        terminating = true;
        stopTimer(pollTimer);
        stopTimer(spinnerTicker);
        stopTimer(resendCountdown);
        this.result = r;
        dispose();
    }

    private static String escapeHtml(String s) {
        if (s == null) return "";
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
                .replace("\"", "&quot;").replace("'", "&#39;");
    }
}
