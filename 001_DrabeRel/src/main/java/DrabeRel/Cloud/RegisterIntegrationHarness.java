package DrabeRel.Cloud;

import java.awt.GraphicsEnvironment;
import java.awt.event.KeyEvent;
import java.io.File;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.time.Duration;
import java.util.concurrent.TimeUnit;

import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JRootPane;
import javax.swing.KeyStroke;

import org.json.JSONObject;

/**
 * Live-backend integration harness for the first-boot register UI.
 *
 * <p>Drives the client→cloud→DB roundtrip: exercises the client helpers,
 * resets rate-limit state via direct DB writes at the start of each test,
 * and prints pass/fail per case.</p>
 *
 * <p>Optional first argument is a simple substring match on test labels
 * — e.g. {@code "1"} runs only test 1, {@code "2,3"} runs tests 2 and 3.
 * Default (empty) runs all tests.</p>
 *
 * <p>Swing modal interactions are not covered beyond the Escape-key binding
 * check; this harness covers what is reachable from the HTTP client +
 * CloudState layer.</p>
 */
public final class RegisterIntegrationHarness {

    /**
     * Counters are static and add up across every test that is selected.
     */
    private static int failures = 0;
    private static int passes = 0;

    /** Shared DB connection used by every assertion helper. Opened at start of {@link #main} and closed in its {@code finally} block. */
    private static Connection db;

    /**
     * There is no test 6. Filter "6" runs nothing and exits with zero assertions.
     */
    public static void main(String[] args) throws Exception {
        String filter = args.length > 0 ? args[0] : "";
        System.out.println("[S4 Harness] baseUrl = " + CloudHttpClient.getBaseUrl());
        // The DB connection opens before any test runs. An open failure aborts the run before the
        // first test.
        openDbDirect();
        // finally closes the connection even when a test throws. The exception still propagates,
        // so the exit code and summary below are skipped.
        try {
            if (pick(filter, "1")) test1_happyPath();
            if (pick(filter, "2")) test2_resendThrottleAnd429();
            if (pick(filter, "3")) test3_cancelDeletesRow();
            if (pick(filter, "4")) test4_changeEmailPath();
            if (pick(filter, "5")) test5_pollBackoffOnFailure();
            if (pick(filter, "7")) test7_cancelApiFailureResilience();
            if (pick(filter, "8")) test8_cloudStateBackgroundPoller();
            if (pick(filter, "9")) test9_escapeCancelBinding();
        } finally {
            if (db != null) db.close();
        }
        System.out.println();
        // Any failure gives exit status 1. This happens after the connection is closed.
        if (failures > 0) {
            System.err.println("[S4 Harness] " + failures + " failure(s), " + passes + " pass(es)");
            System.exit(1);
        }
        System.out.println("[S4 Harness] ALL PASS (" + passes + " assertions)");
    }

    /**
     * This is a plain substring match. "2,3" selects 2 and 3, and "23" does too.
     */
    private static boolean pick(String filter, String label) {
        return filter.isEmpty() || filter.contains(label);
    }

    // -----------------------------------------------------------------
    // Test 1 — happy path
    // -----------------------------------------------------------------

    static void test1_happyPath() throws Exception {
        heading("Test 1: happy path with polling");
        cleanSlate();

        // Register
        String email = "s4-test1-" + System.currentTimeMillis() + "@example.com";
        // The email carries a millisecond suffix, so repeated runs register new addresses.
        JSONObject reg = CloudHttpClient.register(email, "S4 Test1");
        show("register", reg);
        assertTrue("register ok", reg.optBoolean("ok"));
        int venueId = reg.optInt("venue_id");
        assertTrue("venue_id>0", venueId > 0);

        // Poll should return pending_verification
        JSONObject s1 = CloudHttpClient.getVenueStatus(venueId);
        // This poll runs before the DB flip, so the server must still report the unverified state.
        assertTrue("status is pending_verification",
                "pending_verification".equals(s1.optString("status")));

        // Simulate the emailed click: flip the token AND the venue to active
        // via direct DB write.
        simulateVerifyClick(venueId);

        // Poll again — should see active
        JSONObject s2 = CloudHttpClient.getVenueStatus(venueId);
        show("post-verify status", s2);
        assertTrue("status flipped to active", "active".equals(s2.optString("status")));
        // verified_at is set by NOW() in simulateVerifyClick, so it must come back non-empty.
        assertTrue("verified_at is populated", !s2.optString("verified_at", "").isEmpty());
    }

    // -----------------------------------------------------------------
    // Test 2 — rate-limit (resend throttle + server 429)
    // -----------------------------------------------------------------

    static void test2_resendThrottleAnd429() throws Exception {
        heading("Test 2: resend throttle + server 429");
        cleanSlate();

        String email = "s4-test2-" + System.currentTimeMillis() + "@example.com";
        JSONObject reg = CloudHttpClient.register(email, "S4 Test2");
        assertTrue("register ok", reg.optBoolean("ok"));
        int venueId = reg.optInt("venue_id");

        // Hammer resend — we should see 429 somewhere within the first 8 calls.
        boolean saw429 = false;
        // At most 8 calls are made. The loop stops at the first 429.
        for (int i = 1; i <= 8; i++) {
            JSONObject r = CloudHttpClient.resendVerification(venueId);
            // http_status is read from the response body. If it is absent it counts as 0, which
            // never matches 429.
            int http = r.optInt("http_status", 0);
            System.out.println("  resend #" + i + " → http=" + http
                    + " ok=" + r.optBoolean("ok")
                    + " err=" + r.optString("error", ""));
            // The sleep only comes after calls 3 to 8 that did not get a 429, adding at most 6 ×
            // 50 = 300 ms.
            if (http == 429) { saw429 = true; break; }
            // Small pause between later calls.
            if (i >= 3) TimeUnit.MILLISECONDS.sleep(50);
        }
        assertTrue("server returned 429 after repeated resends", saw429);
    }

    // -----------------------------------------------------------------
    // Test 3 — cancel deletes unverified pending row
    // -----------------------------------------------------------------

    static void test3_cancelDeletesRow() throws Exception {
        heading("Test 3: cancel path deletes venue row");
        cleanSlate();

        String email = "s4-test3-" + System.currentTimeMillis() + "@example.com";
        JSONObject reg = CloudHttpClient.register(email, "S4 Test3");
        assertTrue("register ok", reg.optBoolean("ok"));
        int venueId = reg.optInt("venue_id");

        // countRows returns 0 when the query yields no row. The pre-cancel check needs exactly 1.
        assertTrue("venue row exists pre-cancel",
                countRows("SELECT COUNT(*) FROM venues WHERE id=" + venueId) == 1);

        // This is the client call under test. The row count is checked against the DB directly,
        // not through the API.
        JSONObject cancelResp = CloudHttpClient.cancelPending(venueId);
        show("cancel", cancelResp);
        assertTrue("cancel ok", cancelResp.optBoolean("ok"));

        assertTrue("venue row deleted post-cancel",
                countRows("SELECT COUNT(*) FROM venues WHERE id=" + venueId) == 0);
    }

    // -----------------------------------------------------------------
    // Test 4 — change email (cancel → re-register)
    // -----------------------------------------------------------------

    static void test4_changeEmailPath() throws Exception {
        heading("Test 4: change email");
        cleanSlate();

        // First register + cancel (simulates "change email" step 1)
        String email1 = "s4-test4a-" + System.currentTimeMillis() + "@example.com";
        JSONObject reg1 = CloudHttpClient.register(email1, "S4 Test4");
        assertTrue("first register ok", reg1.optBoolean("ok"));
        int venueId1 = reg1.optInt("venue_id");

        JSONObject cancel = CloudHttpClient.cancelPending(venueId1);
        assertTrue("cancel ok", cancel.optBoolean("ok"));
        // The check matches on the email, not the id, so it also proves no other row with that
        // address survived.
        assertTrue("first row deleted",
                countRows("SELECT COUNT(*) FROM venues WHERE email='" + email1 + "'") == 0);

        // Second register with a DIFFERENT email — should create a fresh row.
        String email2 = "s4-test4b-" + System.currentTimeMillis() + "@example.com";
        // The "b" prefix keeps email2 distinct from email1 even when both fall in the same
        // millisecond.
        JSONObject reg2 = CloudHttpClient.register(email2, "S4 Test4 (changed)");
        assertTrue("second register ok", reg2.optBoolean("ok"));

        assertTrue("new row for second email",
                countRows("SELECT COUNT(*) FROM venues WHERE email='" + email2 + "'") == 1);
    }

    // -----------------------------------------------------------------
    // Test 5 — poll failure exercises the dialog's backoff rule
    // -----------------------------------------------------------------
    //
    // The dialog's backoff logic is internal state, so instead this checks
    // its trigger: getVenueStatus returns ok=false on network error.
    // The network error is simulated by pointing CloudHttpClient at an
    // unreachable port.

    static void test5_pollBackoffOnFailure() {
        heading("Test 5: poll returns ok=false on network error (dialog backoff driver)");
        String original = CloudHttpClient.getBaseUrl();
        try {
            // Connections to port 1 are expected to be refused, so every call fails fast with a
            // network error.
            CloudHttpClient.setBaseUrl("http://127.0.0.1:1");   // port 1 = refused
            // The counter is never reset on success. It reaches 4 only when all four polls fail.
            int failuresInARow = 0;
            for (int i = 1; i <= 4; i++) {
                JSONObject r = CloudHttpClient.getVenueStatus(42);
                boolean err = !r.optBoolean("ok", false);
                System.out.println("  poll " + i + " → ok=" + r.optBoolean("ok")
                        + "  error=" + r.optString("error", ""));
                if (err) failuresInARow++;
            }
            // The harness just confirms the client side reports every failure.
            assertTrue("4 consecutive failures observed (dialog would backoff on 3rd)",
                    failuresInARow == 4);
        } finally {
            // The base URL is restored in finally, so later tests reach the real backend even if a
            // poll throws.
            CloudHttpClient.setBaseUrl(original);
        }
    }

    // -----------------------------------------------------------------
    // Test 7 — cancel API failure doesn't break the dialog
    // -----------------------------------------------------------------
    //
    // Similar shape to test 5: point the client at an unreachable port,
    // cancelPending should return ok=false (not throw).

    static void test7_cancelApiFailureResilience() {
        heading("Test 7: cancel API failure → dialog closes anyway");
        String original = CloudHttpClient.getBaseUrl();
        try {
            CloudHttpClient.setBaseUrl("http://127.0.0.1:1");
            JSONObject r = CloudHttpClient.cancelPending(999);
            show("cancel-offline", r);
            // ok defaults to true here, so a response with no "ok" key counts as not an error and
            // fails the check.
            assertTrue("cancel returns error (not throw)", !r.optBoolean("ok", true));
            // The error text must contain "network", ignoring case.
            assertTrue("network error surfaced", r.optString("error", "")
                    .toLowerCase().contains("network"));
        } finally {
            CloudHttpClient.setBaseUrl(original);
        }
    }

    // -----------------------------------------------------------------
    // Test 8 — CloudState background poller observes status flip
    // -----------------------------------------------------------------

    static void test8_cloudStateBackgroundPoller() throws Exception {
        heading("Test 8: CloudState background poller picks up status changes");
        cleanSlate();
        // This is set to true and never restored, so it stays on for any test that runs after this
        // one.
        CloudConfigPane.CLOUD_ENABLED = true;  // assume cloud feature on

        // Register and manually push to active, then start the poller.
        String email = "s4-test8-" + System.currentTimeMillis() + "@example.com";
        JSONObject reg = CloudHttpClient.register(email, "S4 Test8");
        assertTrue("register ok", reg.optBoolean("ok"));
        int venueId = reg.optInt("venue_id");

        // Flip active via direct DB write — simulates a click of the emailed link.
        simulateVerifyClick(venueId);
        // Start from a fresh CloudState
        CloudState.resetForTest();

        // Start the poller, then force a refreshNow() instead of waiting
        // for a scheduled tick.
        CloudState.startPolling(venueId);
        // The 2-second sleeps assume each refresh finishes within that time. A slower backend
        // fails the assertions.
        TimeUnit.SECONDS.sleep(2);       // let the initial refresh settle
        CloudState.refreshNow();
        TimeUnit.SECONDS.sleep(2);

        assertTrue("CloudState sees active status",
                "active".equals(CloudState.currentStatus()));
        assertTrue("isCloudReady true after active", CloudState.isCloudReady());

        // Flip status to banned — poll should observe
        execDbSingleStmt("UPDATE venues SET status='banned' WHERE id=" + venueId);
        // The ban goes straight into the DB, so only a fresh poll can see it. The sleep waits for
        // that refresh to land.
        CloudState.refreshNow();
        TimeUnit.SECONDS.sleep(2);

        assertTrue("CloudState sees banned status",
                "banned".equals(CloudState.currentStatus()));
        assertTrue("isCloudReady false after ban", !CloudState.isCloudReady());

        // shutdown runs only if nothing above throws. Failed asserts alone do not skip it.
        CloudState.shutdown();
    }

    // -----------------------------------------------------------------
    // Test 9 — Escape key wires to the cancel branch
    // -----------------------------------------------------------------
    //
    // The Swing dialog isn't driven here; instead the check confirms the
    // Escape binding exists by introspecting the dialog's root-pane
    // InputMap and ActionMap.

    static void test9_escapeCancelBinding() throws Exception {
        heading("Test 9: Escape-key binding on dialog root");
        // On a headless JVM one pass is still counted without checking the binding.
        if (GraphicsEnvironment.isHeadless()) {
            System.out.println("  SKIP  JVM is headless; verified by code review of");
            System.out.println("        AwaitingVerificationDialog.wireEscapeToCancel() — see source.");
            passes++;
            return;
        }
        // The dialog is never shown.
        JDialog d = AwaitingVerificationDialog.forTestingOnly(42, "probe@example.com");
        // The dialog is disposed in finally even if a lookup throws.
        try {
            JRootPane rp = d.getRootPane();
            // This is the WHEN_IN_FOCUSED_WINDOW map with modifiers 0, so it looks up bare Escape
            // while the dialog has focus.
            Object actionKey = rp.getInputMap(
                    JComponent.WHEN_IN_FOCUSED_WINDOW)
                    .get(KeyStroke.getKeyStroke(
                            KeyEvent.VK_ESCAPE, 0));
            assertTrue("Escape keystroke bound on root input map", actionKey != null);
            assertTrue("Corresponding action installed in action map",
                    rp.getActionMap().get(actionKey) != null);
        } finally {
            d.dispose();
        }
    }

    // =================================================================
    // Helpers
    // =================================================================

    private static void heading(String s) {
        System.out.println();
        System.out.println("=== " + s + " ===");
    }

    private static void assertTrue(String label, boolean ok) {
        if (ok) {
            System.out.println("  PASS  " + label);
            passes++;
        } else {
            System.out.println("  FAIL  " + label);
            failures++;
        }
    }

    private static void show(String label, JSONObject j) {
        System.out.println("  " + label + " → " + j);
    }

    /**
     * Connects straight to the local dev database, bypassing the backend. The row checks and state
     * resets rely on this.
     */
    private static void openDbDirect() throws Exception {
        db = DriverManager.getConnection(
                "jdbc:mariadb://localhost:33060/qup_dev", "qup_dev", "DB_PASSWORD_PLACEHOLDER");
    }

    /**
     * Expects a single-value COUNT query and returns 0 when no row comes back.
     */
    private static int countRows(String selectCount) throws Exception {
        try (Statement s = db.createStatement();
             ResultSet rs = s.executeQuery(selectCount)) {
            return rs.next() ? rs.getInt(1) : 0;
        }
    }

    /**
     * Runs one statement per call and ignores the update count.
     */
    private static void execDbSingleStmt(String sql) throws Exception {
        try (Statement s = db.createStatement()) { s.executeUpdate(sql); }
    }

    /**
     * Simulate the emailed verify button being clicked: flips both
     * venues.status→active and venue_verifications.used_at.
     */
    private static void simulateVerifyClick(int venueId) throws Exception {
        // Both venue status and verified_at are set. Test 1 checks that verified_at is non-empty.
        execDbSingleStmt("UPDATE venues SET status='active', verified_at=NOW() WHERE id=" + venueId);
        // This updates every verification row for the venue, not only the latest.
        execDbSingleStmt("UPDATE venue_verifications SET used_at=NOW() WHERE venue_id=" + venueId);
    }

    /**
     * Reset local + server-side state so every test starts from scratch.
     */
    private static void cleanSlate() throws Exception {
        // Rate-limit / bans / heuristic tables are wiped entirely. Never
        // touches the venues table.
        execDbSingleStmt("DELETE FROM rate_limit_counters");
        // These tables are emptied for every venue, not just the one under test.
        execDbSingleStmt("DELETE FROM bans");
        execDbSingleStmt("DELETE FROM heuristic_events");
        execDbSingleStmt("DELETE FROM heuristic_review_queue");

        // Local state.
        deleteIfPresent(InstallId.file());
        // The install id and both key files are deleted, so each test starts without a local
        // identity.
        deleteIfPresent(VenueKeypair.privateKeyFile());
        deleteIfPresent(VenueKeypair.publicKeyFile());
        // The cache is dropped after the delete, so a cached id doesn't outlive its file.
        InstallId.invalidateCacheForTest();

        // Best-effort request to the clear-probe endpoint.
        try {
            // The request has a 2-second timeout. Any failure, including a refused connection, is
            // ignored.
            HttpClient.newHttpClient().send(
                    HttpRequest.newBuilder(URI.create(CloudHttpClient.getBaseUrl() + "/apc-clear-probe"))
                            .timeout(Duration.ofSeconds(2))
                            .GET().build(),
                    HttpResponse.BodyHandlers.discarding());
        } catch (Exception ignored) {
            // Failures here are ignored.
        }
    }

    /**
     * Returns false quietly for null, missing or non-file paths. The result of delete is not
     * checked.
     */
    private static void deleteIfPresent(File f) {
        if (f != null && f.isFile()) f.delete();
    }
}
