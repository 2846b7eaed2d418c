/*
 * Polls a cloud service for one venue's singers and active sessions of the night and shows them in
 * a searchable singers table beside a session list, with right-click actions that edit, reject,
 * unban or ban through CloudHttpClient. A hierarchy listener starts a repeating poll timer when
 * the pane becomes visible and stops it when it is hidden. Each poll runs its HTTP call in a
 * SwingWorker and applies the JSON result on the event thread. Before a singer row enters the
 * table, it is matched against the local singer database to fill in its credit balance and local
 * id. Each action that succeeds shows a short toast and triggers a fresh poll, so both views are
 * rebuilt from the server's reply rather than patched in place.
 */
package DrabeRel.Kiosk;

import DrabeRel.Cloud.CloudConfigPane;
import DrabeRel.Cloud.CloudHttpClient;
import DrabeRel.Cloud.CloudSync;
import DrabeRel.Database.DatabaseManager;
import DrabeRel.Database.SingerDatabaseEntry;
import DrabeRel.Database.UserEditorDialog;
import DrabeRel.Main;
import DrabeRel.Skin.SkinTheme;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Window;
import java.awt.event.HierarchyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractListModel;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.ListCellRenderer;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;
import javax.swing.Timer;
import javax.swing.border.EmptyBorder;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableColumnModel;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Shows the venue's singers and active sessions for the current night,
 * with admin actions (edit, reject, reject similar, unban, ban/unban session).
 *
 * Layout:
 *
 *   ┌── Toolbar: [Refresh]  [search: _____]
 *   ├── (singers table)                 ┌── Active sessions ───┐
 *   │                                    │ name  [ip_tail]      │
 *   │                                    │ ...                  │
 *   │                                    │                      │
 *   │                                    │ [Ban selected]       │
 *   └── status / toast
 *
 * Poll cadence: 10s. Only polls while the pane is showing.
 */
public final class SingerManagementPane extends JPanel {

    // ── Theme helpers — re-evaluated on every call so a theme swap
    //    doesn't require re-construction.
    private static Color bg()       { return SkinTheme.get().panelBg;      }
    private static Color fg()       { return SkinTheme.get().textPrimary;  }
    private static Color fgDim()    { return SkinTheme.get().textDim;      }
    private static Color border()   { return SkinTheme.get().panelBorder;   }
    private static Color bgAlt()    { return SkinTheme.get().panelBgDark;   }
    /**
     * Selected-row background, shared by the table renderer and the session list renderer so both
     * highlight selections alike.
     */
    private static Color bgRowSel() { return SkinTheme.get().rowActiveBg;   }

    /**
     * Period of the repeating poll timer in milliseconds; startPolling also runs one poll
     * immediately, so the first data does not wait this long.
     */
    private static final int POLL_MS       = 10_000;
    /**
     * Delay before showToast's one-shot timer resets the toast label to a single space.
     */
    private static final int UNDO_TOAST_MS = 2_000;

    /**
     * Both models are created with the pane, before any component is built, so buildTable and
     * buildSessionsPanel can bind to them and applyPollResult only ever swaps their contents.
     */
    private final SingersTableModel   singersModel = new SingersTableModel();
    private final SessionsListModel   sessModel    = new SessionsListModel();

    private JTable                    table;
    private JList<SessionRow>         sessionList;
    private JLabel                    statusBar;
    /**
     * Read by SingersTableModel.reapplyFilter, which treats a null field as an empty query because
     * the model exists before buildToolbar assigns this field.
     */
    private JTextField                searchField;
    private JLabel                    toastLabel;

    /**
     * Null whenever polling is stopped; startPolling and the hierarchy listener both use null as
     * the "not running" marker.
     */
    private Timer pollTimer;

    public SingerManagementPane() {
        setLayout(new BorderLayout());
        setBackground(bg());
        setBorder(new EmptyBorder(12, 12, 12, 12));

        // buildToolbar runs first, so searchField is set before the table and its model are wired
        // to the UI.
        add(buildToolbar(),  BorderLayout.NORTH);
        add(buildSplit(),    BorderLayout.CENTER);
        add(buildStatusBar(), BorderLayout.SOUTH);

        // Start the poll timer when the component starts showing and stop it
        // when it stops showing.
        addHierarchyListener(e -> {
            // Only changes in showing state matter here; other hierarchy events, such as
            // reparenting while staying visible, are ignored.
            if ((e.getChangeFlags() & HierarchyEvent.SHOWING_CHANGED) == 0) return;
            if (isShowing()) {
                // The null check keeps a second timer from being created if a show event arrives
                // while one is already running.
                if (pollTimer == null) startPolling();
            } else {
                // stopPolling also nulls the timer, so the next show goes through startPolling
                // again and gets an immediate poll.
                stopPolling();
            }
        });
    }

    // ====================================================================
    // Layout construction
    // ====================================================================

    private JComponent buildToolbar() {
        JPanel bar = new JPanel(new FlowLayout(FlowLayout.LEFT, 8, 4));
        bar.setOpaque(true);
        bar.setBackground(bg());
        JButton refresh = new JButton("Refresh");
        // Polls at once without touching the timer, so the next timed poll still fires on its own
        // schedule.
        refresh.addActionListener(e -> doPoll());
        bar.add(refresh);
        bar.add(new JLabel("Search:") {{ setForeground(fg()); }});
        searchField = new JTextField(16);
        // Every text change refilters the rows from the last poll locally; typing never triggers a
        // network call.
        searchField.getDocument().addDocumentListener(new DocumentListener() {
            @Override public void insertUpdate(DocumentEvent e)  { singersModel.reapplyFilter(); }
            @Override public void removeUpdate(DocumentEvent e)  { singersModel.reapplyFilter(); }
            @Override public void changedUpdate(DocumentEvent e) { singersModel.reapplyFilter(); }
        });
        bar.add(searchField);
        return bar;
    }

    private JComponent buildSplit() {
        JSplitPane split = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT,
                buildTable(), buildSessionsPanel());
        // Gives the singers table 78 percent of any extra width when the split pane is resized,
        // and the session panel the rest.
        split.setResizeWeight(0.78);
        split.setBorder(null);
        split.setBackground(bg());
        return split;
    }

    private JComponent buildTable() {
        table = new JTable(singersModel);
        table.setFillsViewportHeight(true);
        table.setRowHeight(28);
        // Must stay off: visibleAt and the context menu use the row index from rowAtPoint directly
        // as an index into visibleRows, which only matches while no sorter reorders the view.
        table.setAutoCreateRowSorter(false);
        table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        // A single renderer covers every column, because the model does not override
        // getColumnClass and AbstractTableModel reports Object for all columns; numbers are
        // therefore shown through toString.
        table.setDefaultRenderer(Object.class, new CellRenderer());
        table.setShowGrid(true);
        table.setGridColor(border());

        JTableHeader header = table.getTableHeader();
        header.setBackground(bgAlt());
        header.setForeground(fg());

        TableColumnModel cm = table.getColumnModel();
        // Preferred widths in the column order of SingersTableModel, from name through last
        // active; the loop stops at the shorter of the two lengths, so a change in column count
        // cannot throw here.
        int[] widths = {160, 90, 56, 90, 90, 100, 140};
        for (int i = 0; i < widths.length && i < cm.getColumnCount(); i++) {
            cm.getColumn(i).setPreferredWidth(widths[i]);
        }

        // Right-click → singer context menu.
        table.addMouseListener(new MouseAdapter() {
            @Override public void mousePressed(MouseEvent e) { maybePopup(e); }
            @Override public void mouseReleased(MouseEvent e) { maybePopup(e); }
            private void maybePopup(MouseEvent e) {
                // Accepts either the platform popup trigger or a plain right button, because some
                // platforms set the trigger on press and others on release.
                if (!e.isPopupTrigger() && !SwingUtilities.isRightMouseButton(e)) return;
                int row = table.rowAtPoint(e.getPoint());
                if (row < 0) return;
                // Selects the clicked row first, so the highlighted row is the one the menu will
                // act on.
                table.setRowSelectionInterval(row, row);
                // Returns null for an index outside the filtered rows, in which case no menu is
                // shown.
                SingerRow s = singersModel.visibleAt(row);
                if (s == null) return;
                showSingerContextMenu(e, s);
            }
        });

        JScrollPane sp = new JScrollPane(table);
        sp.getViewport().setBackground(bg());
        sp.setBorder(BorderFactory.createLineBorder(border()));
        return sp;
    }

    private JComponent buildSessionsPanel() {
        JPanel wrap = new JPanel(new BorderLayout(4, 4));
        wrap.setBackground(bg());
        wrap.setBorder(new EmptyBorder(0, 8, 0, 0));

        JLabel header = new JLabel("Active sessions");
        header.setForeground(fg());
        header.setFont(header.getFont().deriveFont(Font.BOLD));
        wrap.add(header, BorderLayout.NORTH);

        sessionList = new JList<>(sessModel);
        sessionList.setCellRenderer(new SessionCellRenderer());
        sessionList.setBackground(bg());
        // Right-click → context menu with ban/unban session action. Select the row under
        // the cursor on right-click too (otherwise the menu acts on a stale row).
        sessionList.addMouseListener(new MouseAdapter() {
            @Override public void mouseClicked(MouseEvent e) {
                // locationToIndex can return the nearest cell even below the last row; a negative
                // index only occurs for an empty list.
                int idx = sessionList.locationToIndex(e.getPoint());
                if (idx < 0) return;
                SessionRow s = sessModel.getElementAt(idx);
                if (s == null) return;
                // A left click selects the row; a right click opens the ban or unban menu for the
                // row under the cursor.
                if (e.getButton() == MouseEvent.BUTTON1 && e.getClickCount() >= 1) {
                    sessionList.setSelectedIndex(idx);
                }
                if (e.isPopupTrigger() || SwingUtilities.isRightMouseButton(e)) {
                    showSessionContextMenu(e, s);
                }
            }
            @Override public void mousePressed(MouseEvent e)  { maybePopup(e); }
            @Override public void mouseReleased(MouseEvent e) { maybePopup(e); }
            private void maybePopup(MouseEvent e) {
                // Unlike the mouseClicked handler, this path relies only on the platform popup
                // trigger.
                if (!e.isPopupTrigger()) return;
                int idx = sessionList.locationToIndex(e.getPoint());
                if (idx >= 0) {
                    sessionList.setSelectedIndex(idx);
                    showSessionContextMenu(e, sessModel.getElementAt(idx));
                }
            }
        });
        JScrollPane sp = new JScrollPane(sessionList);
        sp.setBorder(BorderFactory.createLineBorder(border()));
        sp.getViewport().setBackground(bg());
        wrap.add(sp, BorderLayout.CENTER);

        JButton banBtn = new JButton("Ban selected session");
        // Acts on the current list selection and does nothing when no session is selected.
        banBtn.addActionListener(e -> {
            SessionRow s = sessionList.getSelectedValue();
            if (s == null) return;
            confirmAndBanSession(s);
        });
        wrap.add(banBtn, BorderLayout.SOUTH);
        return wrap;
    }

    /** Right-click menu on a session row: "Unban this session" for banned
     *  sessions, otherwise "Ban this session". */
    private void showSessionContextMenu(MouseEvent e, SessionRow s) {
        // Guards against a null row, since maybePopup passes getElementAt's result without
        // checking it.
        if (s == null) return;
        JPopupMenu menu = new JPopupMenu();
        // Case-insensitive, so any casing of "banned" offers unban, and any other status offers
        // ban.
        if ("banned".equalsIgnoreCase(s.status)) {
            JMenuItem unban = new JMenuItem("Unban this session");
            unban.addActionListener(a -> confirmAndUnbanSession(s));
            menu.add(unban);
        } else {
            JMenuItem ban = new JMenuItem("Ban this session");
            ban.addActionListener(a -> confirmAndBanSession(s));
            menu.add(ban);
        }
        // Coordinates are relative to sessionList, the component the mouse event came from.
        menu.show(sessionList, e.getX(), e.getY());
    }

    private JComponent buildStatusBar() {
        JPanel s = new JPanel(new BorderLayout());
        s.setOpaque(true);
        s.setBackground(bg());
        s.setBorder(new EmptyBorder(6, 4, 0, 4));
        // A single space instead of empty text keeps the label from collapsing to zero height.
        statusBar = new JLabel(" ");
        statusBar.setForeground(fgDim());
        s.add(statusBar, BorderLayout.WEST);
        toastLabel = new JLabel(" ");
        // Starts with the same colour showToast uses for a success, so the first toast matches
        // later ones.
        toastLabel.setForeground(new Color(0x16A34A));
        s.add(toastLabel, BorderLayout.EAST);
        return s;
    }

    private void showToast(String msg, boolean err) {
        // An error toast and a success toast differ only in colour; the text is set right away.
        toastLabel.setForeground(err ? new Color(0xDC2626) : new Color(0x16A34A));
        toastLabel.setText(msg);
        // Each call starts its own one-shot timer that blanks the label after UNDO_TOAST_MS, which
        // is 2000 ms.
        Timer t = new Timer(UNDO_TOAST_MS, ev -> toastLabel.setText(" "));
        t.setRepeats(false);
        t.start();
    }

    // ====================================================================
    // Polling
    // ====================================================================

    private void startPolling() {
        // Calling this while a timer exists does nothing, so it cannot schedule two polls per
        // period.
        if (pollTimer != null) return;
        doPoll();    // immediate first poll
        // A Swing Timer fires on the event thread, so doPoll reads fields and starts its worker
        // there, just as the Refresh button does.
        pollTimer = new Timer(POLL_MS, e -> doPoll());
        pollTimer.setRepeats(true);
        pollTimer.start();
    }

    public void stopPolling() {
        if (pollTimer != null) {
            pollTimer.stop();
            pollTimer = null;
        }
    }

    private void doPoll() {
        // The venue id is read anew at each poll; a value of zero or less means no venue is
        // registered, so no request is sent and the status bar says so, while the timer keeps
        // running and a later tick picks up a registration.
        final int venueId = CloudConfigPane.VENUE_ID;
        if (venueId <= 0) {
            statusBar.setText("No venue registered yet — register in Cloud tab first.");
            return;
        }
        new SwingWorker<JSONObject, Void>() {
            @Override protected JSONObject doInBackground() {
                // The HTTP call runs on a worker thread so the UI stays responsive while waiting.
                return CloudHttpClient.kioskSingersActive(venueId);
            }
            @Override protected void done() {
                JSONObject r;
                // get() runs on the event thread inside done(); a failure in doInBackground
                // surfaces here as an exception whose message goes to the status bar.
                try { r = get(); }
                catch (Exception ex) {
                    statusBar.setText("Singers fetch failed: " + ex.getMessage());
                    return;
                }
                // A missing or false "ok" flag counts as an error; the server's "error" text is
                // shown, or "unknown" when absent.
                if (r == null || !r.optBoolean("ok", false)) {
                    statusBar.setText("Singers fetch error: "
                            + (r == null ? "null response" : r.optString("error", "unknown")));
                    return;
                }
                applyPollResult(r);
            }
        }.execute();
    }

    private void applyPollResult(JSONObject r) {
        // Hydrate credit from the local DB before pushing rows into the table model.
        JSONArray singersArr = r.optJSONArray("singers");
        JSONArray sessArr    = r.optJSONArray("active_sessions");
        List<SingerRow> rows = new ArrayList<>();
        if (singersArr != null) {
            for (int i = 0; i < singersArr.length(); i++) {
                SingerRow sr = SingerRow.fromJson(singersArr.getJSONObject(i));
                if (sr != null) {
                    // Credit and local id are filled in before the row enters the model, so the
                    // first repaint already shows them.
                    hydrateLocalCredit(sr);
                    rows.add(sr);
                }
            }
        }
        // replaceAll reapplies the current search text, so a poll keeps the user's filter.
        singersModel.replaceAll(rows);

        List<SessionRow> srows = new ArrayList<>();
        if (sessArr != null) {
            for (int i = 0; i < sessArr.length(); i++) {
                SessionRow sr = SessionRow.fromJson(sessArr.getJSONObject(i));
                if (sr != null) srows.add(sr);
            }
        }
        sessModel.replaceAll(srows);

        // Any status other than "banned", including empty or "inactive", counts as active; for
        // example, statuses active, banned and inactive give "2 active / 1 banned".
        int banned = 0, active = 0;
        for (SingerRow sr : rows) {
            if ("banned".equalsIgnoreCase(sr.status)) banned++;
            else active++;
        }
        statusBar.setText(active + " active / " + banned + " banned singer(s) tonight · "
                + srows.size() + " session(s)");
    }

    /** Read the credit balance from the local DB and set it on the SingerRow.
     *  The local row is looked up by cloud_singer_id first, then by
     *  karaoke_name (linking the cloud id to it when found). Also stores the
     *  local db id used by the "Edit in Singer Database" menu action. */
    private void hydrateLocalCredit(SingerRow r) {
        // Without a main instance or a local singer database, the credit is marked unknown (-1),
        // which the table shows as "—".
        DatabaseManager dbm = (Main.instance != null) ? Main.instance.getDbm() : null;
        if (dbm == null || dbm.sdb == null) { r.creditBalanceCents = -1; return; }
        try {
            SingerDatabaseEntry sde = null;
            // Looks up by cloud id first; a cloud id of zero or less is treated as absent and this
            // lookup is skipped.
            if (r.cloudSingerId > 0) {
                sde = dbm.sdb.findByCloudSingerId(r.cloudSingerId);
            }
            // Falls back to a name match when the id lookup fails, and stores the cloud id on the
            // local row it finds, so later polls can match by id directly.
            if (sde == null && r.karaokeName != null && !r.karaokeName.isEmpty()) {
                sde = dbm.sdb.findByKaraokeName(r.karaokeName);
                if (sde != null && r.cloudSingerId > 0) {
                    dbm.sdb.setCloudSingerId(sde.dbID, r.cloudSingerId);
                }
            }
            // With no local row, the credit stays unknown and localDbId keeps whatever value the
            // JSON supplied.
            if (sde == null) { r.creditBalanceCents = -1; return; }
            r.creditBalanceCents = sde.creditBalance;
            r.localDbId = sde.dbID;
            // If the cloud row claimed pairing_pending but we now have a local
            // row, reconcile the cloud copy too (background, fire-and-forget).
            if (r.pairingPending && sde.dbID > 0 && r.cloudSingerId > 0) {
                final int cloudId = r.cloudSingerId;
                final int localId = sde.dbID;
                final String name = r.karaokeName;
                new SwingWorker<Void, Void>() {
                    @Override protected Void doInBackground() {
                        CloudSync.reconcileLocalDbId(cloudId, localId, name);
                        return null;
                    }
                }.execute();
                // Cleared at once on this local copy so the Edit item is enabled during this
                // round; the next poll rebuilds the row from the JSON, so the flag returns if the
                // cloud has not yet recorded the link.
                r.pairingPending = false;
            }
        } catch (Throwable t) {
            r.creditBalanceCents = -1;
        }
    }

    // ====================================================================
    // Actions
    // ====================================================================

    private void showSingerContextMenu(MouseEvent e, SingerRow s) {
        JPopupMenu menu = new JPopupMenu();

        // Edit Existing User — open the local Singer Database editor for this row.
        // Disabled for pairing_pending rows and rows without a local mapping.
        JMenuItem edit = new JMenuItem("Edit in Singer Database…");
        // Enabled only when the row is not pending and has a positive local id, the same
        // conditions openSingerDatabaseFocused checks.
        edit.setEnabled(!s.pairingPending && s.localDbId > 0);
        edit.addActionListener(a -> openSingerDatabaseFocused(s));
        menu.add(edit);
        menu.addSeparator();

        // Reject actions are disabled for already-banned singers; unban only for banned ones.
        boolean isBanned = "banned".equalsIgnoreCase(s.status);

        JMenuItem reject = new JMenuItem("Reject");
        reject.setEnabled(!isBanned);
        reject.addActionListener(a -> confirmReject(s, /*similar=*/false));
        menu.add(reject);

        JMenuItem rejectSimilar = new JMenuItem("Reject similar…");
        rejectSimilar.setEnabled(!isBanned);
        rejectSimilar.addActionListener(a -> confirmReject(s, /*similar=*/true));
        menu.add(rejectSimilar);

        JMenuItem unban = new JMenuItem("Unban");
        unban.setEnabled(isBanned);
        unban.addActionListener(a -> doUnban(s));
        menu.add(unban);

        // Coordinates are relative to the table, the source of the mouse event.
        menu.show(table, e.getX(), e.getY());
    }

    /**
     * Opens the local UserEditorDialog ("Edit Existing User") for the singer's
     * local row, temporarily lifting the parent window's always-on-top, and
     * re-polls afterwards. */
    private void openSingerDatabaseFocused(SingerRow s) {
        // A zero or negative local id means no local match yet, so an error toast is shown instead
        // of opening the editor.
        if (s.localDbId <= 0) {
            showToast("Local pairing not ready — try again in a second.", true);
            return;
        }
        DatabaseManager dbm = (Main.instance != null) ? Main.instance.getDbm() : null;
        if (dbm == null || dbm.sdb == null) {
            showToast("Local DB not initialised", true);
            return;
        }
        // Fetches the entry fresh by id, so the editor works on the current database row rather
        // than on data from the poll.
        SingerDatabaseEntry sdbe = dbm.sdb.findByDbId(s.localDbId);
        if (sdbe == null) {
            showToast("Local singer row not found (id=" + s.localDbId + ")", true);
            return;
        }
        // Deferred with invokeLater, so the menu action returns and the popup closes before the
        // editor is built.
        SwingUtilities.invokeLater(() -> {
            Window parentWindow = SwingUtilities.getWindowAncestor(this);
            boolean wasAOT = false;
            if (parentWindow != null) {
                // Remembers the parent's always-on-top state and turns it off, so the editor
                // window is not kept behind the parent.
                wasAOT = parentWindow.isAlwaysOnTop();
                parentWindow.setAlwaysOnTop(false);
            }
            try {
                new UserEditorDialog(
                        parentWindow, sdbe, dbm,
                        "Edit Existing User", false, true,
                        (Main.instance != null) ? Main.instance.getRotationEngine() : null);
            } finally {
                // Runs when the constructor returns or throws, and turns always-on-top back on
                // only if it was set before.
                if (parentWindow != null && wasAOT) parentWindow.setAlwaysOnTop(true);
            }
            // Refresh the cloud-derived table after local edits in case balance changed.
            doPoll();
        });
    }

    private void confirmReject(SingerRow s, boolean similar) {
        String title = similar ? "Reject similar…" : "Reject";
        String body  = similar
                ? "This will ban " + s.karaokeName + " AND analyze session patterns "
                  + "to ban associated accounts.\n"
                  + "The algorithm won't touch attributes shared with legitimate patrons\n"
                  + "(shared bar WiFi, etc.). Continue?"
                : "Ban this singer?\nThey will no longer be able to submit songs tonight.";
        // Any answer other than Yes, including closing the dialog, cancels without a network call.
        int r = JOptionPane.showConfirmDialog(this, body, title,
                JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE);
        if (r != JOptionPane.YES_OPTION) return;

        final int venueId = CloudConfigPane.VENUE_ID;
        new SwingWorker<JSONObject, Void>() {
            @Override protected JSONObject doInBackground() {
                // The similar flag picks which endpoint is called; both receive the venue id read
                // at confirm time and the row's cloud singer id.
                return similar
                        ? CloudHttpClient.kioskRejectSimilar(venueId, s.cloudSingerId)
                        : CloudHttpClient.kioskRejectSinger(venueId, s.cloudSingerId);
            }
            @Override protected void done() {
                JSONObject resp;
                try { resp = get(); }
                catch (Exception ex) {
                    showToast((similar ? "Reject similar" : "Reject") + " failed: "
                            + ex.getMessage(), true);
                    return;
                }
                if (resp == null || !resp.optBoolean("ok", false)) {
                    showToast((similar ? "Reject similar" : "Reject") + " error: "
                            + (resp == null ? "null" : resp.optString("error", "unknown")),
                            true);
                    return;
                }
                if (similar) {
                    // Counts default to 0 when missing; for example, a count of 3, 2 entries added
                    // and degraded true give "<name> rejected similar (3 cascaded, 2 blacklist,
                    // degraded)".
                    int cnt    = resp.optInt("similar_banned_count", 0);
                    int adds   = resp.optInt("blacklist_entries_added", 0);
                    boolean deg = resp.optBoolean("degraded", false);
                    showToast(s.karaokeName + " rejected similar (" + cnt + " cascaded, "
                            + adds + " blacklist" + (deg ? ", degraded" : "") + ")", false);
                } else {
                    showToast(s.karaokeName + " rejected", false);
                }
                // Re-polls so the singer's new status and any cascaded bans show up in the table
                // and session list.
                doPoll();
            }
        }.execute();
    }

    /**
     * Unban of a singer asks for no confirmation; the request starts as soon as the menu item is
     * chosen.
     */
    private void doUnban(SingerRow s) {
        final int venueId = CloudConfigPane.VENUE_ID;
        new SwingWorker<JSONObject, Void>() {
            @Override protected JSONObject doInBackground() {
                return CloudHttpClient.kioskUnbanSinger(venueId, s.cloudSingerId);
            }
            @Override protected void done() {
                JSONObject resp;
                try { resp = get(); }
                catch (Exception ex) {
                    showToast("Unban failed: " + ex.getMessage(), true);
                    return;
                }
                if (resp == null || !resp.optBoolean("ok", false)) {
                    showToast("Unban error: "
                            + (resp == null ? "null" : resp.optString("error", "unknown")),
                            true);
                    return;
                }
                showToast(s.karaokeName + " unbanned", false);
                doPoll();
            }
        }.execute();
    }

    private void confirmAndBanSession(SessionRow s) {
        // displayOrKaraokeName never returns null or empty, so on this path the "Current name"
        // line is always included.
        confirmAndBanSessionByDbId(s.id, s.displayOrKaraokeName());
    }

    /**
     * Takes the session's database id and a name hint separately, so callers need not hold a
     * SessionRow.
     */
    private void confirmAndBanSessionByDbId(int sessionDbId, String nameHint) {
        int r = JOptionPane.showConfirmDialog(this,
                "Ban this session?\n"
                + "Their session tab is invalidated. They can re-identify with a fresh QR scan.\n"
                + (nameHint != null && !nameHint.isEmpty()
                    ? "\nCurrent name: " + nameHint : ""),
                "Ban session", JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE);
        if (r != JOptionPane.YES_OPTION) return;

        final int venueId = CloudConfigPane.VENUE_ID;
        new SwingWorker<JSONObject, Void>() {
            @Override protected JSONObject doInBackground() {
                // Passes the session id with a null third argument; the server's reply decides the
                // outcome.
                return CloudHttpClient.kioskBanSession(venueId, sessionDbId, null);
            }
            @Override protected void done() {
                JSONObject resp;
                try { resp = get(); }
                catch (Exception ex) {
                    showToast("Ban failed: " + ex.getMessage(), true);
                    return;
                }
                if (resp == null || !resp.optBoolean("ok", false)) {
                    showToast("Ban error: "
                            + (resp == null ? "null" : resp.optString("error", "unknown")),
                            true);
                    return;
                }
                // The number of pending submissions rejected by the ban defaults to 0 when the
                // reply omits it.
                int rejected = resp.optInt("submissions_rejected", 0);
                showToast("Session banned (" + rejected + " pending rejected)", false);
                doPoll();    // refresh table + session list
            }
        }.execute();
    }

    private void confirmAndUnbanSession(SessionRow s) {
        final int sessionDbId = s.id;
        // A zero or negative id, as fromJson yields when "id" is missing, cancels silently before
        // any dialog is shown.
        if (sessionDbId <= 0) return;
        String name = s.displayOrKaraokeName();
        int r = JOptionPane.showConfirmDialog(this,
                "Unban this session?\n"
                + "The patron will be able to submit songs again.\n"
                + (name != null && !name.isEmpty() ? "\nCurrent name: " + name : ""),
                "Unban session", JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE);
        if (r != JOptionPane.YES_OPTION) return;

        final int venueId = CloudConfigPane.VENUE_ID;
        new SwingWorker<JSONObject, Void>() {
            @Override protected JSONObject doInBackground() {
                return CloudHttpClient.kioskUnbanSession(venueId, sessionDbId);
            }
            @Override protected void done() {
                JSONObject resp;
                try { resp = get(); }
                catch (Exception ex) {
                    showToast("Unban failed: " + ex.getMessage(), true);
                    return;
                }
                if (resp == null || !resp.optBoolean("ok", false)) {
                    showToast("Unban error: "
                            + (resp == null ? "null" : resp.optString("error", "unknown")),
                            true);
                    return;
                }
                showToast("Session unbanned", false);
                doPoll();
            }
        }.execute();
    }

    // ====================================================================
    // Data models
    // ====================================================================

    /** Row model for the singers table. */
    static final class SingerRow {
        /**
         * Zero when the JSON has no id; hydrateLocalCredit treats zero or less as no cloud id.
         */
        int     cloudSingerId;
        int     localDbId;             // 0 unless a local mapping is known
        String  karaokeName = "";
        String  status      = "";      // e.g. active, banned
        String  photoUrl;              // null when no photo
        boolean pairingPending;
        int     songsRequested;
        int     songsSung;
        int     creditBalanceCents = -1;   // -1 = unknown (no local row or lookup failed)
        String  lastActive  = "";      // ISO-8601 timestamp

        static SingerRow fromJson(JSONObject j) {
            if (j == null) return null;
            SingerRow r = new SingerRow();
            r.cloudSingerId   = j.optInt("cloud_singer_id", 0);
            r.localDbId       = j.optInt("local_db_id", 0);
            r.karaokeName     = j.optString("karaoke_name", "");
            r.status          = j.optString("status", "");
            // isNull is true both for a missing key and for an explicit JSON null, so either case
            // gives a Java null and the table shows "—".
            r.photoUrl        = j.isNull("photo_url") ? null : j.optString("photo_url", null);
            r.pairingPending  = j.optBoolean("pairing_pending", false);
            r.songsRequested  = j.optInt("songs_requested", 0);
            r.songsSung       = j.optInt("songs_sung", 0);
            // Kept as the raw string; shortTime cuts it down only when the table renders it.
            r.lastActive      = j.optString("last_active", "");
            return r;
        }
    }

    /** Row model for the sessions list. */
    static final class SessionRow {
        int     id;
        String  displayName;
        String  karaokeName;
        String  clientIpTail;
        String  status;       // active, banned, rejected_by_reject_similar
        Integer singerId;

        static SessionRow fromJson(JSONObject j) {
            if (j == null) return null;
            SessionRow s = new SessionRow();
            // optInt with no default gives 0 when "id" is missing.
            s.id           = j.optInt("id");
            s.displayName  = j.isNull("display_name") ? null : j.optString("display_name", null);
            s.karaokeName  = j.isNull("karaoke_name") ? null : j.optString("karaoke_name", null);
            s.clientIpTail = j.optString("client_ip_tail", "");
            // A session without a status is treated as active, which shows no tag and offers "Ban
            // this session".
            s.status       = j.optString("status", "active");
            // Boxed so a missing or null singer id stays null, distinct from a real id of 0.
            s.singerId     = j.isNull("singer_id") ? null : j.optInt("singer_id", 0);
            return s;
        }

        /** karaokeName if set, else displayName, else a placeholder. */
        String displayOrKaraokeName() {
            if (karaokeName != null && !karaokeName.isEmpty()) return karaokeName;
            if (displayName != null && !displayName.isEmpty())  return displayName;
            return "(not identified)";
        }
    }

    /**
     * An inner (non-static) class so reapplyFilter can read the pane's searchField.
     */
    private final class SingersTableModel extends AbstractTableModel {
        static final int COL_NAME         = 0;
        static final int COL_STATUS       = 1;
        static final int COL_PHOTO        = 2;   // "📷" hint when present
        static final int COL_SONGS_REQ    = 3;
        static final int COL_SONGS_SUNG   = 4;
        static final int COL_CREDIT       = 5;
        static final int COL_LAST_ACTIVE  = 6;

        /**
         * Header order must match the COL_ constants that getValueAt switches on.
         */
        final String[] cols = { "Karaoke name", "Status", "Photo",
                                "Songs req.", "Songs sung",
                                "Credit", "Last active" };
        /**
         * allRows holds every singer from the last poll; visibleRows is the filtered subset in the
         * same order, and all table row indexes refer to visibleRows.
         */
        final List<SingerRow> allRows = new ArrayList<>();
        final List<SingerRow> visibleRows = new ArrayList<>();

        @Override public int getColumnCount() { return cols.length; }
        @Override public String getColumnName(int c) { return cols[c]; }

        @Override public int getRowCount() { return visibleRows.size(); }

        SingerRow visibleAt(int i) {
            return (i >= 0 && i < visibleRows.size()) ? visibleRows.get(i) : null;
        }

        @Override public Object getValueAt(int row, int col) {
            SingerRow r = visibleRows.get(row);
            switch (col) {
                case COL_NAME:        return r.karaokeName;
                case COL_STATUS:      return r.status;
                case COL_PHOTO:       return (r.photoUrl != null && !r.photoUrl.isEmpty()) ? "📷" : "—";
                case COL_SONGS_REQ:   return r.songsRequested;
                case COL_SONGS_SUNG:  return r.songsSung;
                // An unknown credit (-1) shows "—"; otherwise cents are formatted, so 1234 shows
                // "$12.34".
                case COL_CREDIT:      return r.creditBalanceCents < 0
                                              ? "—"
                                              : "$" + formatDollarsCents(r.creditBalanceCents);
                case COL_LAST_ACTIVE: return shortTime(r.lastActive);
            }
            return "";
        }

        void replaceAll(List<SingerRow> rows) {
            allRows.clear();
            allRows.addAll(rows);
            reapplyFilter();
        }

        void reapplyFilter() {
            // Rebuilt from allRows on each call, so clearing the search restores every row from
            // the last poll without a new poll.
            visibleRows.clear();
            String q = (searchField == null) ? "" :
                       searchField.getText().toLowerCase().trim();
            for (SingerRow s : allRows) {
                if (!q.isEmpty()
                        && !s.karaokeName.toLowerCase().contains(q)) continue;
                visibleRows.add(s);
            }
            // A full data-changed event, which JTable handles by clearing its selection, so each
            // poll and each keystroke leave no singer row selected.
            fireTableDataChanged();
        }
    }

    private final class SessionsListModel extends AbstractListModel<SessionRow> {
        final List<SessionRow> rows = new ArrayList<>();
        @Override public int getSize() { return rows.size(); }
        @Override public SessionRow getElementAt(int i) {
            return (i >= 0 && i < rows.size()) ? rows.get(i) : null;
        }
        void replaceAll(List<SessionRow> src) {
            rows.clear();
            rows.addAll(src);
            // Math.max keeps the range at 0..0 when the list is empty, avoiding a negative end
            // index.
            fireContentsChanged(this, 0, Math.max(0, rows.size() - 1));
        }
    }

    // ====================================================================
    // Renderers
    // ====================================================================

    private final class CellRenderer extends DefaultTableCellRenderer {
        @Override public Component getTableCellRendererComponent(JTable t, Object value,
                boolean sel, boolean focus, int row, int col) {
            // The super call sets default state first; the foreground and background are then
            // reset from the current theme, so a theme swap shows on the next repaint.
            super.getTableCellRendererComponent(t, value, sel, focus, row, col);
            setForeground(fg());
            setBackground(sel ? bgRowSel() : bg());
            setText(value == null ? "" : value.toString());

            // Colour-coded status column.
            if (col == SingersTableModel.COL_STATUS && value instanceof String) {
                // Only the status column is coloured, and only when its value is a String, which
                // getValueAt always returns for that column.
                setForeground(statusColour((String) value));
            }
            return this;
        }
    }

    /**
     * One label is reused for every cell; each call sets every property it uses, so no state leaks
     * from one row to the next.
     */
    private final class SessionCellRenderer extends JLabel
            implements ListCellRenderer<SessionRow> {

        @Override public Component getListCellRendererComponent(
                JList<? extends SessionRow> list, SessionRow v, int index,
                boolean selected, boolean focus) {
            setOpaque(true);
            setBorder(new EmptyBorder(4, 6, 4, 6));
            setBackground(selected ? bgRowSel() : bg());
            if (v == null) {
                setText("");
                return this;
            }
            // Falls back to display name when the karaoke name is unset.
            String name = v.displayOrKaraokeName();
            // Exact, case-sensitive matches: "banned" adds a [BANNED] tag and
            // "rejected_by_reject_similar" a [REJECTED] tag.
            String statusTag = "banned".equals(v.status) ? " [BANNED]"
                    : "rejected_by_reject_similar".equals(v.status) ? " [REJECTED]"
                    : "";
            // The text is rendered as HTML, so the name is escaped to keep characters such as "<"
            // in a karaoke name from being read as markup.
            setText("<html><b>" + escapeHtml(name) + "</b>" + statusTag
                    + " <span style='color:#6b7280'>" + v.clientIpTail + "</span></html>");
            setForeground("banned".equals(v.status)
                          || "rejected_by_reject_similar".equals(v.status)
                          ? new Color(0xDC2626)
                          : fg());
            return this;
        }
    }

    // ====================================================================
    // Helpers
    // ====================================================================

    private static Color statusColour(String status) {
        // Lower-cases before matching, so "Banned" and "banned" get the same colour; an
        // unrecognised status uses the normal text colour.
        switch (status.toLowerCase()) {
            case "active": return new Color(0x16A34A);
            case "banned": return new Color(0xDC2626);
            case "inactive": return fgDim();
            default:       return fg();
        }
    }

    /** "1234" cents → "12.34". Used for the read-only credit display. */
    private static String formatDollarsCents(int cents) {
        // Splits into whole dollars and a two-digit cent part; for example, 705 gives d = 7 and c
        // = 5, and the padding then yields "7.05".
        int d = cents / 100;
        int c = Math.abs(cents % 100);
        return d + "." + (c < 10 ? "0" + c : Integer.toString(c));
    }

    private static String shortTime(String iso) {
        // Expects an ISO-8601 timestamp; shows its "HH:MM" part for compactness.
        if (iso == null || iso.length() < 16) return iso == null ? "" : iso;
        return iso.substring(11, 16);
    }

    private static String escapeHtml(String s) {
        if (s == null) return "";
        // "&" is replaced first, so the ampersands in the entities added by the later replacements
        // are not escaped a second time.
        return s.replace("&", "&amp;").replace("<", "&lt;")
                .replace(">", "&gt;").replace("\"", "&quot;");
    }

    // ====================================================================
    // Test accessors (package-private)
    // ====================================================================

    /** For tests: expose the table model. */
    SingersTableModel testModel() { return singersModel; }

    /** For tests: simulate a poll result without going over HTTP. */
    void testApplyPoll(JSONObject r) { applyPollResult(r); }
}
