/*
 * Builds a Swing settings pane for the audience kiosk and keeps its operator settings in public
 * static fields that other code can read. The constructor lays out the widgets first, then
 * loadPreferences copies the properties file into the statics and the widgets, then
 * refreshFiltersAsync fetches this venue's display-name filters. Apply copies the widgets back
 * into the statics and writes the file. The filter buttons, the init button and the first load
 * each run one CloudHttpClient call in a SwingWorker, then update the table or the status line
 * from done(). The panic toggle only flips KioskState.panicPaused, with no network call.
 */
package DrabeRel.Config;

import DrabeRel.Cloud.CloudConfigPane;
import DrabeRel.Cloud.CloudHttpClient;
import DrabeRel.Kiosk.KioskState;
import DrabeRel.Kiosk.KioskUrlResolver;
import DrabeRel.Main;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Properties;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JSpinner;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.JToggleButton;
import javax.swing.ListSelectionModel;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingWorker;
import javax.swing.border.EmptyBorder;
import javax.swing.event.TableModelEvent;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.JTableHeader;

import net.miginfocom.swing.MigLayout;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Config-tab pane for the audience-kiosk security settings.
 *
 * <ul>
 *   <li><b>Panic toggle</b> — sets the kiosk-local paused flag so the QR
 *       is replaced with the "Submissions paused" overlay.</li>
 *   <li><b>Initialize kiosk now</b> button — asks the cloud to create the
 *       first kiosk token for the venue.</li>
 *   <li><b>Per-venue filter table</b> — list, add and remove per-venue
 *       display-name filters through the cloud client.</li>
 * </ul>
 *
 * Operator-knob settings are persisted to a local properties file.
 */
public class KioskSecurityConfigPane extends JPanel {

    // ── Operator settings, shared as static state ────────────────────
    public static boolean REQUIRE_APPROVAL_BEFORE_ROTATION = true;
    /**
     * Per-session hourly cap; applySettings stores 0 when "unlimited" is chosen, and
     * loadPreferences maps 0 back to that item.
     */
    public static int     SUBMISSIONS_PER_SESSION_PER_HOUR = 5;
    public static int     GRACE_WINDOW_SEC                 = 60;
    /**
     * Backstop rotation period in minutes; 0 stands for the "never" choice in both directions.
     */
    public static int     BACKSTOP_ROTATION_MIN            = 30;
    public static boolean PARANOID_MODE                    = false;
    public static int     VENUE_CODE_ROTATION_MIN          = 30;
    /**
     * Holds one of "off", "basic", "strict" or "custom"; any other stored text shows the Basic
     * radio button when the widgets are loaded.
     */
    public static String  PROFANITY_STRICTNESS             = "basic";
    public static int     MAX_DISPLAY_NAME_LEN             = 24;
    /**
     * Submissions per minute; Apply takes it from the spinner, whose model steps in tens from 10
     * to 500.
     */
    public static int     AUTO_PAUSE_THRESHOLD             = 50;

    /**
     * Resolved once, when the class loads, so every pane instance reads and writes the same file.
     */
    private static final String PROPS_PATH =
            Main.appFile("data" + File.separator + "config"
                    + File.separator + "gui"
                    + File.separator + "KioskSecurity.properties").getPath();

    // Palette — delegated to shared ConfigTheme
    private static final Color BG     = ConfigTheme.BG;
    private static final Color FG     = ConfigTheme.FG;
    private static final Color FG_DIM = ConfigTheme.FG_DIM;
    private static final Color ACCENT = ConfigTheme.FG_ACCENT;

    /**
     * Input widgets that applySettings reads and loadPreferences writes, so both need
     * addOperatorKnobs to have run first.
     */
    private JCheckBox requireApprovalCheck;
    private JComboBox<String> submitsPerSessionCombo;
    private JComboBox<String> graceWindowCombo;
    private JComboBox<String> backstopCombo;
    private JCheckBox paranoidCheck;
    private JComboBox<String> paranoidIntervalCombo;
    private JRadioButton strictnessOff;
    private JRadioButton strictnessBasic;
    private JRadioButton strictnessStrict;
    private JRadioButton strictnessCustom;
    private JComboBox<String> nameLengthCombo;
    private JSpinner autoPauseSpinner;

    /**
     * The panic state lives in the toggle's selection; its listener copies it into
     * KioskState.panicPaused on each click.
     */
    private JToggleButton panicToggle;
    private JButton initKioskBtn;
    /**
     * Shared by the Apply button, the panic toggle and the init flow, so the last action's message
     * wins. It is only created in addPanicAndInit.
     */
    private JLabel statusLine;

    // ── Per-venue display-name filter panel ──────────────────────────
    private FilterTableModel filterModel;
    /**
     * Row indices from this table go straight to filterModel.at, which works because the table is
     * never sorted or filtered.
     */
    private JTable filterTable;
    private JButton addFilterBtn;
    private JButton removeFilterBtn;
    private JButton refreshFiltersBtn;

    /**
     * The add* calls run in row order because MigLayout places each component in the next cell.
     * The widgets must exist before loadPreferences and refreshFiltersAsync touch them.
     */
    public KioskSecurityConfigPane() {
        setLayout(new MigLayout(
                "fillx, wrap 2, insets 20",
                "[right,pref!][grow,fill]",
                ""));
        setOpaque(true);
        setBackground(BG);
        setForeground(FG);

        addTitle();
        addServerSideScopeBanner();
        addOperatorKnobs();
        addFilterPanel();
        addPanicAndInit();
        // Empty label that takes the leftover vertical space, so the rows above stay packed at the
        // top.
        add(new JLabel(), "spanx 2, pushy, growy");

        // Runs after all widgets are built because it sets their selections; it also overwrites
        // the static defaults with any saved values.
        loadPreferences();
        // Starts the first filter fetch; with no registered venue it just clears the table.
        refreshFiltersAsync();
    }

    private void addTitle() {
        JLabel title = new JLabel("Kiosk Security");
        title.setFont(new Font("Dialog", Font.BOLD, 16));
        title.setForeground(FG);
        add(title, "spanx 2, gapbottom 8, wrap");

        JLabel desc = new JLabel(
                "<html>Operator controls for the audience kiosk's "
                + "behaviour — approval gating, per-session limits, "
                + "display-name moderation, and the emergency panic "
                + "button.</html>");
        desc.setFont(new Font("Dialog", Font.PLAIN, 12));
        desc.setForeground(FG_DIM);
        add(desc, "spanx 2, gapbottom 12, wrap");
    }

    private void addServerSideScopeBanner() {
        JPanel bannerWrap = new JPanel(new BorderLayout());
        bannerWrap.setOpaque(true);
        bannerWrap.setBackground(new Color(0xFF, 0xFB, 0xEB));
        bannerWrap.setBorder(BorderFactory.createCompoundBorder(
                BorderFactory.createLineBorder(new Color(0xF5, 0xD0, 0x8B)),
                new EmptyBorder(8, 12, 8, 12)));
        JLabel banner = new JLabel(
                "<html><b>Note:</b> Most settings below are saved "
                + "locally in v2.0.28. Server-side enforcement of "
                + "per-venue settings arrives in v2.0.29. Until then, "
                + "the server uses conservative defaults. The "
                + "<b>Panic</b> and <b>Initialize kiosk now</b> "
                + "buttons are fully functional today.</html>");
        banner.setFont(new Font("Dialog", Font.ITALIC, 11));
        banner.setForeground(new Color(0xB4, 0x53, 0x09));
        banner.setOpaque(false);
        bannerWrap.add(banner, BorderLayout.CENTER);
        // Spans both columns so the banner sits above the label/field grid instead of in one cell.
        add(bannerWrap, "spanx 2, growx, gapbottom 16, wrap");
    }

    private void addOperatorKnobs() {
        // Approval-before-rotation
        requireApprovalCheck = new JCheckBox(
                "Require operator approval before a submission enters rotation");
        requireApprovalCheck.setOpaque(false);
        requireApprovalCheck.setForeground(FG);
        add(requireApprovalCheck, "spanx 2, wrap");

        // Per-session cap
        add(lbl("Submissions per session per hour:"), "");
        // Every item but "unlimited" must parse as an int, because applySettings calls
        // Integer.parseInt on the selection.
        submitsPerSessionCombo = new JComboBox<>(new String[] {"2", "5", "10", "unlimited"});
        styleCombo(submitsPerSessionCombo);
        add(submitsPerSessionCombo, "wrap");

        // Grace window
        add(lbl("Kiosk token grace window:"), "");
        // Items keep the " sec" suffix that parseSec strips and that loadPreferences adds back
        // when it selects the saved value.
        graceWindowCombo = new JComboBox<>(new String[] {"30 sec", "60 sec", "120 sec"});
        styleCombo(graceWindowCombo);
        add(graceWindowCombo, "wrap");

        // Backstop
        add(lbl("Time-based backstop rotation:"), "");
        // "never" maps to 0; the other items have the " min" suffix that parseMin removes, so "60
        // min" becomes 60.
        backstopCombo = new JComboBox<>(new String[] {"15 min", "30 min", "60 min", "never"});
        styleCombo(backstopCombo);
        add(backstopCombo, "wrap");

        // Paranoid mode toggle (disabled)
        paranoidCheck = new JCheckBox("Paranoid mode: require venue code in addition to QR (v2.0.29+)");
        // Disabled so the operator cannot change it here; the interval combo below is disabled the
        // same way.
        paranoidCheck.setEnabled(false);
        paranoidCheck.setToolTipText(
                "Available in v2.0.29+. Requires a server-side venue-code "
                + "issuance endpoint.");
        paranoidCheck.setOpaque(false);
        paranoidCheck.setForeground(FG_DIM);
        add(paranoidCheck, "spanx 2, wrap");
        add(lbl("Venue code rotation interval:"), "");
        paranoidIntervalCombo = new JComboBox<>(new String[] {"15 min", "30 min", "60 min"});
        paranoidIntervalCombo.setEnabled(false);
        styleCombo(paranoidIntervalCombo);
        add(paranoidIntervalCombo, "wrap, gapbottom 8");

        // Profanity filter strictness
        add(lbl("Profanity filter strictness:"), "");
        JPanel strictRow = new JPanel(new FlowLayout(FlowLayout.LEFT, 8, 0));
        strictRow.setOpaque(false);
        strictnessOff    = radio("Off");
        strictnessBasic  = radio("Basic (default)");
        strictnessStrict = radio("Strict");
        strictnessCustom = radio("Custom (use per-venue list below)");
        // The group lets only one strictness button be selected, which the if-chain in
        // applySettings depends on.
        ButtonGroup bg = new ButtonGroup();
        bg.add(strictnessOff); bg.add(strictnessBasic);
        bg.add(strictnessStrict); bg.add(strictnessCustom);
        strictRow.add(strictnessOff); strictRow.add(strictnessBasic);
        strictRow.add(strictnessStrict); strictRow.add(strictnessCustom);
        add(strictRow, "wrap");

        // Max display-name length
        add(lbl("Max display name length:"), "");
        nameLengthCombo = new JComboBox<>(new String[] {"16", "24", "32"});
        styleCombo(nameLengthCombo);
        add(nameLengthCombo, "wrap");

        // Auto-pause threshold
        add(lbl("Auto-pause threshold (submissions/min):"), "");
        // Starts at 50, the same as the AUTO_PAUSE_THRESHOLD default, and is usually replaced by
        // loadPreferences.
        autoPauseSpinner = new JSpinner(new SpinnerNumberModel(50, 10, 500, 10));
        autoPauseSpinner.setFont(new Font("Dialog", Font.PLAIN, 12));
        JComponent ed = autoPauseSpinner.getEditor();
        // Only the default editor exposes a text field to recolour; any other editor keeps the
        // look-and-feel colours.
        if (ed instanceof JSpinner.DefaultEditor) {
            ((JSpinner.DefaultEditor) ed).getTextField().setBackground(Color.WHITE);
            ((JSpinner.DefaultEditor) ed).getTextField().setForeground(Color.BLACK);
        }
        add(autoPauseSpinner, "wrap, gapbottom 8");

        JButton applyBtn = new JButton("Apply");
        // Saving happens inside applySettings; the green message is shown even if the file write
        // fails, since that failure only goes to stderr.
        applyBtn.addActionListener(e -> {
            applySettings();
            statusLine.setForeground(new Color(0x16, 0xA3, 0x4A));
            statusLine.setText("Settings saved locally.");
        });
        add(applyBtn, "skip 1, left, gapbottom 12, wrap");
    }

    /**
     * Makes the radio buttons transparent so the pane background shows through the strictness row.
     */
    private JRadioButton radio(String text) {
        JRadioButton b = new JRadioButton(text);
        b.setOpaque(false);
        b.setForeground(FG);
        return b;
    }

    // ── Per-venue filter management panel ────────────────────────────

    private void addFilterPanel() {
        JLabel filtHeader = new JLabel("Per-venue display-name filter");
        filtHeader.setFont(new Font("Dialog", Font.BOLD, 13));
        filtHeader.setForeground(FG);
        add(filtHeader, "spanx 2, gaptop 8, gapbottom 4, wrap");

        JLabel filtNote = new JLabel(
                "<html>Entries below apply <b>only to this venue</b>, "
                + "on top of the platform-wide global filter list. "
                + "Global filters are administered by the platform — "
                + "to add or remove a global entry, contact "
                + "support@venue-platform.example.</html>");
        filtNote.setFont(new Font("Dialog", Font.ITALIC, 11));
        filtNote.setForeground(FG_DIM);
        add(filtNote, "spanx 2, gapbottom 8, wrap");

        // The model starts empty and is filled only by replaceAll, from refreshFiltersAsync.
        filterModel = new FilterTableModel();
        filterTable = new JTable(filterModel);
        filterTable.setFillsViewportHeight(true);
        filterTable.setRowHeight(22);
        // onRemoveFilter reads a single selected row, so multi-selection is turned off.
        filterTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        // Set for Object.class, so it covers every column, because the model doesn't override
        // getColumnClass.
        filterTable.setDefaultRenderer(Object.class, new FilterCellRenderer());
        JTableHeader th = filterTable.getTableHeader();
        th.setBackground(ConfigTheme.BG_DARK);
        th.setForeground(FG);
        JScrollPane sp = new JScrollPane(filterTable);
        sp.setPreferredSize(new Dimension(560, 140));
        sp.setBorder(BorderFactory.createLineBorder(ConfigTheme.BORDER));
        sp.getViewport().setBackground(BG);
        add(sp, "spanx 2, growx, wrap");

        JPanel btnRow = new JPanel(new FlowLayout(FlowLayout.LEFT, 8, 4));
        btnRow.setOpaque(false);
        addFilterBtn = new JButton("Add filter…");
        removeFilterBtn = new JButton("Remove selected");
        refreshFiltersBtn = new JButton("Refresh");
        addFilterBtn.addActionListener(this::onAddFilter);
        removeFilterBtn.addActionListener(this::onRemoveFilter);
        refreshFiltersBtn.addActionListener(e -> refreshFiltersAsync());
        btnRow.add(addFilterBtn);
        btnRow.add(removeFilterBtn);
        btnRow.add(refreshFiltersBtn);
        add(btnRow, "spanx 2, left, gapbottom 16, wrap");
    }

    /**
     * Collects pattern, match type and action in a modal dialog, sends them to the cloud in the
     * background, then reloads the whole list instead of adding a row locally.
     */
    private void onAddFilter(ActionEvent ignored) {
        // A venue id of zero or below means no venue is registered yet, so there is nothing to
        // attach a filter to.
        if (CloudConfigPane.VENUE_ID <= 0) {
            JOptionPane.showMessageDialog(this,
                "Register a venue first (Cloud tab).",
                "Add filter", JOptionPane.INFORMATION_MESSAGE);
            return;
        }
        JTextField pattern = new JTextField();
        JComboBox<String> matchType = new JComboBox<>(
                new String[] {"contains", "exact", "regex"});
        JComboBox<String> action = new JComboBox<>(
                new String[] {"reject", "flag"});
        JPanel form = new JPanel(new MigLayout("wrap 2", "[right][grow,fill]"));
        form.setBackground(BG);
        form.add(lbl("Pattern:"));  form.add(pattern, "growx");
        form.add(lbl("Match type:")); form.add(matchType, "growx");
        form.add(lbl("Action:"));     form.add(action, "growx");
        int r = JOptionPane.showConfirmDialog(this, form,
            "Add display-name filter",
            JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE);
        if (r != JOptionPane.OK_OPTION) return;
        String p = pattern.getText().trim();
        // Cancelling and a blank or all-whitespace pattern both return silently, so no request is
        // sent.
        if (p.isEmpty()) return;
        String mt = (String) matchType.getSelectedItem();
        String ac = (String) action.getSelectedItem();
        // Copied into a final local before the worker starts, so the request targets the venue
        // registered when OK was pressed.
        final int venueId = CloudConfigPane.VENUE_ID;
        new SwingWorker<JSONObject, Void>() {
            @Override protected JSONObject doInBackground() {
                return CloudHttpClient.kioskFilterAdd(venueId, p, mt, ac);
            }
            @Override protected void done() {
                JSONObject resp;
                // get() throws if doInBackground threw or the worker was cancelled; the message
                // goes to a warning dialog.
                try { resp = get(); } catch (Exception ex) {
                    notifyFilterError("Add failed: " + ex.getMessage()); return;
                }
                // A null reply and a reply without ok=true are both treated as rejected; the
                // server's "error" text is shown if present.
                if (resp == null || !resp.optBoolean("ok", false)) {
                    notifyFilterError("Add rejected: "
                            + (resp == null ? "null" : resp.optString("error", "unknown")));
                    return;
                }
                // Reloads from the server so the new row appears with the id that removal needs.
                refreshFiltersAsync();
            }
        }.execute();
    }

    /**
     * Asks for confirmation, deletes the selected filter by its server id in the background, then
     * reloads the list.
     */
    private void onRemoveFilter(ActionEvent ignored) {
        int row = filterTable.getSelectedRow();
        if (row < 0) return;
        // at returns null for an index outside the list, for example if a refresh replaced the
        // rows while the selection was held.
        FilterRow f = filterModel.at(row);
        if (f == null) return;
        int r = JOptionPane.showConfirmDialog(this,
            "Remove filter \"" + f.pattern + "\" (" + f.matchType + "/" + f.action + ")?",
            "Remove filter",
            JOptionPane.YES_NO_OPTION);
        if (r != JOptionPane.YES_OPTION) return;
        final int venueId = CloudConfigPane.VENUE_ID;
        // The id is taken from the row the dialog named, so a refresh during the request cannot
        // change which filter is deleted.
        final int filterId = f.id;
        new SwingWorker<JSONObject, Void>() {
            @Override protected JSONObject doInBackground() {
                return CloudHttpClient.kioskFilterRemove(venueId, filterId);
            }
            @Override protected void done() {
                JSONObject resp;
                try { resp = get(); } catch (Exception ex) {
                    notifyFilterError("Remove failed: " + ex.getMessage()); return;
                }
                if (resp == null || !resp.optBoolean("ok", false)) {
                    notifyFilterError("Remove rejected: "
                        + (resp == null ? "null" : resp.optString("error", "unknown")));
                    return;
                }
                refreshFiltersAsync();
            }
        }.execute();
    }

    /**
     * Replaces the table contents with the server's list for the current venue; with no venue it
     * clears the table on the spot.
     */
    private void refreshFiltersAsync() {
        // Clearing here stops filters of a previous venue from staying on screen.
        if (CloudConfigPane.VENUE_ID <= 0) {
            filterModel.replaceAll(Collections.<FilterRow>emptyList());
            return;
        }
        final int venueId = CloudConfigPane.VENUE_ID;
        new SwingWorker<JSONObject, Void>() {
            @Override protected JSONObject doInBackground() {
                return CloudHttpClient.kioskFilterList(venueId);
            }
            @Override protected void done() {
                JSONObject resp;
                // Failures are silent and keep the rows that were already in the table; only a
                // good reply changes it.
                try { resp = get(); } catch (Exception ex) { return; }
                if (resp == null || !resp.optBoolean("ok", false)) return;
                JSONArray arr = resp.optJSONArray("filters");
                List<FilterRow> rows = new ArrayList<>();
                if (arr != null) {
                    for (int i = 0; i < arr.length(); i++) {
                        // Array entries that are not objects are skipped instead of becoming blank
                        // rows.
                        JSONObject j = arr.optJSONObject(i);
                        if (j == null) continue;
                        FilterRow fr = new FilterRow();
                        // A missing id becomes 0, and a missing text field becomes an empty cell.
                        fr.id          = j.optInt("id");
                        fr.pattern     = j.optString("pattern", "");
                        fr.matchType   = j.optString("match_type", "");
                        fr.action      = j.optString("action", "");
                        fr.createdAt   = j.optString("created_at", "");
                        rows.add(fr);
                    }
                }
                // done() runs on the event dispatch thread, so the model can fire its change event
                // from here.
                filterModel.replaceAll(rows);
            }
        }.execute();
    }

    /**
     * Shared by the add and remove workers for both thrown errors and rejected replies.
     */
    private void notifyFilterError(String msg) {
        JOptionPane.showMessageDialog(this, msg, "Filter", JOptionPane.WARNING_MESSAGE);
    }

    // ── Panic + init-kiosk row ────────────────────────────────────

    private void addPanicAndInit() {
        JPanel panicRow = new JPanel(new FlowLayout(FlowLayout.LEFT, 12, 4));
        panicRow.setOpaque(false);
        panicToggle = new JToggleButton("STOP ACCEPTING SUBMISSIONS");
        panicToggle.setBackground(new Color(0xB9, 0x1C, 0x1C));
        panicToggle.setForeground(Color.WHITE);
        panicToggle.setFont(panicToggle.getFont().deriveFont(Font.BOLD, 14f));
        panicToggle.setFocusPainted(false);
        panicToggle.setBorder(BorderFactory.createCompoundBorder(
                BorderFactory.createLineBorder(new Color(0x7F, 0x1D, 0x1D), 2),
                new EmptyBorder(10, 18, 10, 18)));
        // Updates the caption, the status colour and the kiosk-local paused flag from the toggle's
        // new selection.
        panicToggle.addActionListener(e -> {
            boolean paused = panicToggle.isSelected();
            panicToggle.setText(paused
                    ? "SUBMISSIONS PAUSED — click to resume"
                    : "STOP ACCEPTING SUBMISSIONS");
            statusLine.setForeground(paused ? new Color(0xB9, 0x1C, 0x1C) : FG_DIM);
            // Kiosk-local flag that drives the "Submissions paused" overlay.
            KioskState.panicPaused = paused;
            statusLine.setText(paused
                    ? "Panic engaged — QR replaced with \"Submissions paused\" overlay."
                    : "Panic cleared — QR back.");
        });
        panicRow.add(panicToggle);

        // Triggers onInitKiosk, which goes to the cloud in the background and reports in the
        // status line.
        initKioskBtn = new JButton("Initialize kiosk now");
        initKioskBtn.setToolTipText(
                "Create the first kiosk token for this venue right away, "
                + "instead of waiting for the hourly cron to bootstrap one.");
        initKioskBtn.addActionListener(e -> onInitKiosk());
        panicRow.add(initKioskBtn);
        add(panicRow, "spanx 2, left, gaptop 8, wrap");

        // A single space rather than empty text keeps the label's height, so the layout doesn't
        // jump when the first message appears.
        statusLine = new JLabel(" ");
        statusLine.setForeground(FG_DIM);
        statusLine.setFont(new Font("Dialog", Font.PLAIN, 11));
        add(statusLine, "spanx 2, wrap, gapbottom 4");
    }

    /**
     * Asks the cloud to create a kiosk token for the registered venue, then clears the cached
     * token and refreshes the kiosk URL so the new one is picked up.
     */
    private void onInitKiosk() {
        if (CloudConfigPane.VENUE_ID <= 0) {
            statusLine.setForeground(new Color(0xDC, 0x26, 0x26));
            statusLine.setText("Register a venue first (Cloud tab).");
            return;
        }
        final int venueId = CloudConfigPane.VENUE_ID;
        statusLine.setForeground(FG_DIM);
        statusLine.setText("Initializing kiosk…");
        // Disabled while the request runs so repeated clicks cannot send several init requests.
        initKioskBtn.setEnabled(false);
        new SwingWorker<JSONObject, Void>() {
            @Override protected JSONObject doInBackground() {
                return CloudHttpClient.kioskInit(venueId);
            }
            @Override protected void done() {
                // Re-enabled before the result is checked, so the button comes back whether the
                // request failed, was rejected or succeeded.
                initKioskBtn.setEnabled(true);
                JSONObject resp;
                try { resp = get(); } catch (Exception ex) {
                    statusLine.setForeground(new Color(0xDC, 0x26, 0x26));
                    statusLine.setText("Init failed: " + ex.getMessage());
                    return;
                }
                if (resp == null || !resp.optBoolean("ok", false)) {
                    statusLine.setForeground(new Color(0xDC, 0x26, 0x26));
                    statusLine.setText("Init rejected: "
                            + (resp == null ? "null" : resp.optString("error", "unknown")));
                    return;
                }
                // The cache is cleared before refreshNow so the resolver builds the URL from the
                // new token and not from a cached one.
                CloudHttpClient.invalidateKioskTokenCache();
                KioskUrlResolver.refreshNow();
                statusLine.setForeground(new Color(0x16, 0xA3, 0x4A));
                // Shows at most the first 8 token characters: a 20-character token shows 8, a
                // 5-character token shows all 5, and a missing token shows nothing before the
                // ellipsis.
                statusLine.setText("Kiosk ready — token: "
                    + resp.optString("token", "").substring(0,
                        Math.min(8, resp.optString("token", "").length()))
                    + "…  (claim URL: " + resp.optString("claim_url", "") + ")");
            }
        }.execute();
    }

    // ── Settings apply / load ────────────────────────────────────────

    private void applySettings() {
        // Copies each widget into its static field, converting the text choices to numbers, and
        // then writes the file.
        REQUIRE_APPROVAL_BEFORE_ROTATION = requireApprovalCheck.isSelected();
        String perSess = (String) submitsPerSessionCombo.getSelectedItem();
        // The combo holds only "2", "5", "10" and "unlimited", so parseInt always gets a number
        // here; "unlimited" is stored as 0.
        SUBMISSIONS_PER_SESSION_PER_HOUR = "unlimited".equals(perSess)
                ? 0 : Integer.parseInt(perSess);
        GRACE_WINDOW_SEC = parseSec(graceWindowCombo);
        String bs = (String) backstopCombo.getSelectedItem();
        // "never" becomes 0; otherwise parseMin strips the suffix, and unreadable text falls back
        // to 30.
        BACKSTOP_ROTATION_MIN = "never".equals(bs) ? 0 : parseMin(bs);
        // The checks run in order and fall through to "basic", which covers the Basic button and a
        // group with nothing selected.
        PROFANITY_STRICTNESS = strictnessOff.isSelected()    ? "off"
                : strictnessStrict.isSelected()              ? "strict"
                : strictnessCustom.isSelected()              ? "custom"
                : "basic";
        MAX_DISPLAY_NAME_LEN = Integer.parseInt((String) nameLengthCombo.getSelectedItem());
        AUTO_PAUSE_THRESHOLD = ((Number) autoPauseSpinner.getValue()).intValue();
        // Saved after all fields are set, so the file matches the statics.
        savePreferences();
    }

    /**
     * Writes the persisted statics as text properties, replacing the whole file each time.
     */
    public void savePreferences() {
        Properties p = new Properties();
        p.setProperty("REQUIRE_APPROVAL_BEFORE_ROTATION", Boolean.toString(REQUIRE_APPROVAL_BEFORE_ROTATION));
        p.setProperty("SUBMISSIONS_PER_SESSION_PER_HOUR", Integer.toString(SUBMISSIONS_PER_SESSION_PER_HOUR));
        p.setProperty("GRACE_WINDOW_SEC",                 Integer.toString(GRACE_WINDOW_SEC));
        p.setProperty("BACKSTOP_ROTATION_MIN",            Integer.toString(BACKSTOP_ROTATION_MIN));
        p.setProperty("PROFANITY_STRICTNESS",             PROFANITY_STRICTNESS);
        p.setProperty("MAX_DISPLAY_NAME_LEN",             Integer.toString(MAX_DISPLAY_NAME_LEN));
        p.setProperty("AUTO_PAUSE_THRESHOLD",             Integer.toString(AUTO_PAUSE_THRESHOLD));
        try {
            File f = new File(PROPS_PATH);
            File dir = f.getParentFile();
            // Creates the folders on first save; if mkdirs fails, the stream constructor throws
            // and the catch reports it.
            if (dir != null) dir.mkdirs();
            try (FileOutputStream out = new FileOutputStream(f)) {
                p.store(out, "Kiosk Security (v2.0.28 local-only)");
            }
        } catch (IOException ex) {
            System.err.println("[KioskSecurityConfigPane] save failed: " + ex.getMessage());
        }
    }

    /**
     * Reads the file if it exists, overrides the statics key by key, then pushes the statics into
     * the widgets.
     */
    public void loadPreferences() {
        Properties p = new Properties();
        File f = new File(PROPS_PATH);
        // With no file, or an unreadable one, the properties stay empty and every static keeps its
        // current value.
        if (f.isFile()) {
            try (FileInputStream in = new FileInputStream(f)) {
                p.load(in);
            } catch (IOException ex) {
                System.err.println("[KioskSecurityConfigPane] load failed: " + ex.getMessage());
            }
        }
        String s;
        // Only keys that are present override the statics; a value that won't parse as a number
        // falls back to that field's default.
        if ((s = p.getProperty("REQUIRE_APPROVAL_BEFORE_ROTATION")) != null) REQUIRE_APPROVAL_BEFORE_ROTATION = Boolean.parseBoolean(s);
        if ((s = p.getProperty("SUBMISSIONS_PER_SESSION_PER_HOUR")) != null) SUBMISSIONS_PER_SESSION_PER_HOUR = tryParse(s, 5);
        if ((s = p.getProperty("GRACE_WINDOW_SEC")) != null)                 GRACE_WINDOW_SEC                = tryParse(s, 60);
        if ((s = p.getProperty("BACKSTOP_ROTATION_MIN")) != null)            BACKSTOP_ROTATION_MIN           = tryParse(s, 30);
        if ((s = p.getProperty("PROFANITY_STRICTNESS")) != null)             PROFANITY_STRICTNESS            = s;
        if ((s = p.getProperty("MAX_DISPLAY_NAME_LEN")) != null)             MAX_DISPLAY_NAME_LEN            = tryParse(s, 24);
        if ((s = p.getProperty("AUTO_PAUSE_THRESHOLD")) != null)             AUTO_PAUSE_THRESHOLD            = tryParse(s, 50);

        // Runs even when nothing was loaded, so the widgets always show the current static values.
        requireApprovalCheck.setSelected(REQUIRE_APPROVAL_BEFORE_ROTATION);
        // A non-editable JComboBox ignores an item that is not in its list, so a stored 7 leaves
        // the selection where it was.
        submitsPerSessionCombo.setSelectedItem(SUBMISSIONS_PER_SESSION_PER_HOUR == 0 ? "unlimited" : Integer.toString(SUBMISSIONS_PER_SESSION_PER_HOUR));
        graceWindowCombo.setSelectedItem(GRACE_WINDOW_SEC + " sec");
        backstopCombo.setSelectedItem(BACKSTOP_ROTATION_MIN == 0 ? "never" : BACKSTOP_ROTATION_MIN + " min");
        // Any value other than the three listed, including "basic", selects the Basic button.
        switch (PROFANITY_STRICTNESS) {
            case "off":    strictnessOff.setSelected(true); break;
            case "strict": strictnessStrict.setSelected(true); break;
            case "custom": strictnessCustom.setSelected(true); break;
            default:       strictnessBasic.setSelected(true); break;
        }
        nameLengthCombo.setSelectedItem(Integer.toString(MAX_DISPLAY_NAME_LEN));
        // The value is boxed as an Integer, which matches the spinner's number model.
        autoPauseSpinner.setValue(AUTO_PAUSE_THRESHOLD);
    }

    /**
     * Trims before parsing; any failure, such as "abc" or a null string, returns the fallback.
     */
    private static int tryParse(String s, int fallback) {
        try { return Integer.parseInt(s.trim()); }
        catch (Exception e) { return fallback; }
    }
    /**
     * "120 sec" becomes "120", which parses to 120; no selection or unreadable text gives 60.
     */
    private static int parseSec(JComboBox<String> c) {
        String s = (String) c.getSelectedItem();
        if (s == null) return 60;
        return tryParse(s.replace(" sec", "").trim(), 60);
    }
    /**
     * "15 min" becomes 15; null or text that won't parse gives 30.
     */
    private static int parseMin(String s) {
        if (s == null) return 30;
        return tryParse(s.replace(" min", "").trim(), 30);
    }

    private JLabel lbl(String text) {
        JLabel l = new JLabel(text);
        l.setForeground(FG);
        l.setFont(new Font("Dialog", Font.PLAIN, 12));
        return l;
    }
    /**
     * Dark text on white so the combo stays readable against the dark pane background.
     */
    private void styleCombo(JComboBox<String> c) {
        c.setBackground(Color.WHITE);
        c.setForeground(Color.BLACK);
        c.setFont(new Font("Dialog", Font.PLAIN, 12));
    }

    // ── Inner models ─────────────────────────────────────────────────

    static final class FilterRow {
        /**
         * Filled from the server's JSON: id from "id", matchType from "match_type" and createdAt
         * from "created_at".
         */
        int    id;
        String pattern;
        String matchType;
        String action;
        String createdAt;
    }

    /**
     * Holds the last fetched list; rows change only through replaceAll, and the table has no
     * editing methods.
     */
    private final class FilterTableModel extends AbstractTableModel {
        final List<FilterRow> rows = new ArrayList<>();
        final String[] cols = {"Pattern", "Match", "Action", "Added"};
        @Override public int getRowCount()    { return rows.size(); }
        @Override public int getColumnCount() { return cols.length; }
        @Override public String getColumnName(int c) { return cols[c]; }
        /**
         * Returns null for out-of-range indices, so callers like onRemoveFilter can check instead
         * of catching.
         */
        FilterRow at(int i) { return (i >= 0 && i < rows.size()) ? rows.get(i) : null; }
        @Override public Object getValueAt(int row, int col) {
            // Unlike at, this indexes the list directly; the table only asks for rows below
            // getRowCount.
            FilterRow r = rows.get(row);
            switch (col) {
                case 0: return r.pattern;
                case 1: return r.matchType;
                case 2: return r.action;
                case 3: return r.createdAt;
                default: return "";
            }
        }
        /**
         * Copies the given rows, so an immutable list such as Collections.emptyList() can be
         * passed in. Firing a full change event makes the table rebuild all rows.
         */
        void replaceAll(List<FilterRow> newRows) {
            rows.clear();
            rows.addAll(newRows);
            fireTableChanged(new TableModelEvent(this));
        }
    }

    /**
     * Keeps the pane's colours on every cell; a selected row uses the alternate row background
     * instead of the look-and-feel's highlight.
     */
    private final class FilterCellRenderer extends DefaultTableCellRenderer {
        @Override public Component getTableCellRendererComponent(JTable t, Object value,
                boolean sel, boolean focus, int row, int col) {
            super.getTableCellRendererComponent(t, value, sel, focus, row, col);
            setForeground(FG);
            // Set after the super call, which would otherwise apply the table's own selection
            // colours.
            setBackground(sel ? ConfigTheme.BG_ROW_ALT : BG);
            return this;
        }
    }

    // ── Test-only accessors ──────────────────────────────────────────
    JToggleButton testGetPanicToggle()    { return panicToggle; }
    /**
     * Package-private getters, together with testGetPanicToggle above, that let tests in the same
     * package drive the panic toggle, the init button and the filter model directly.
     */
    JButton       testGetInitKioskBtn()   { return initKioskBtn; }
    FilterTableModel testGetFilterModel() { return filterModel; }
}
