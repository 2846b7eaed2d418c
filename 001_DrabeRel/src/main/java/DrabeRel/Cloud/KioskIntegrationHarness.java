package DrabeRel.Cloud;

import DrabeRel.Kiosk.KioskState;
import DrabeRel.Kiosk.KioskUrlResolver;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Integration harness for the kiosk. Exercises:
 *
 * <ol>
 *   <li><b>QR generation</b> — {@link KioskQRGenerator#generate} returns a
 *       correctly-sized BufferedImage for a sample kiosk URL</li>
 *   <li><b>QR + caption generation</b> —
 *       {@link KioskQRGenerator#generateWithCaption} returns a
 *       BufferedImage taller than the QR alone (caption band added)</li>
 *   <li><b>Resolver getter</b> —
 *       {@link KioskUrlResolver#getCurrentClaimUrl} returns non-null</li>
 *   <li><b>Backend token fetch</b> —
 *       {@link CloudHttpClient#kioskTokenCurrent} returns a token for this
 *       install, and a repeated call is served from cache</li>
 *   <li><b>Approval queue round-trip</b> — fetch the queue, decide a
 *       pending submission, re-fetch with since_id, ban the session</li>
 *   <li><b>Panic flag gates the overlay</b> —
 *       {@link KioskState#panicPaused} = true makes
 *       {@link KioskUrlResolver#getCurrentClaimUrl} return empty</li>
 *   <li><b>Filter CRUD</b> — kioskFilterAdd / kioskFilterList /
 *       kioskFilterRemove round-trip</li>
 * </ol>
 *
 * <p>Tests 4, 5 and 7 hit the backend and skip cleanly when
 * {@code -Dsession6.kioskVenueId=N} isn't set; tests 1–3 and 6 always run.</p>
 *
 * <p>Optional first argument is a substring filter on test numbers, e.g.
 * {@code 1} runs only test 1.</p>
 */
public final class KioskIntegrationHarness {

    /**
     * Counters are static and cumulative across every selected test. Assertions never throw, so a
     * failing check does not stop the rest of a test.
     */
    private static int passes = 0;
    private static int failures = 0;

    /**
     * Exits with status 1 when any assertion failed. Otherwise it returns normally, so the exit
     * status is 0.
     */
    public static void main(String[] args) throws Exception {
        // With no argument the filter is empty, and every test runs.
        String filter = args.length > 0 ? args[0] : "";
        System.out.println("[S6 Harness] baseUrl = " + CloudHttpClient.getBaseUrl());

        // Tests run in this fixed order whatever the filter says. For example, filter "71" runs
        // test 1, then test 7.
        if (pick(filter, "1")) test1_qrGeneration();
        if (pick(filter, "2")) test2_captionRender();
        if (pick(filter, "3")) test3_compose();
        if (pick(filter, "4")) test4_backendTokenFetch();
        if (pick(filter, "5")) test5_approvalQueueRoundTrip();
        if (pick(filter, "6")) test6_panicFlagGatesOverlay();
        if (pick(filter, "7")) test7_filterCrudRoundTrip();

        System.out.println();
        if (failures > 0) {
            System.err.println("[S6 Harness] " + failures + " failure(s), " + passes + " pass(es)");
            System.exit(1);
        }
        System.out.println("[S6 Harness] ALL PASS (" + passes + " assertions)");
    }

    /**
     * This is a plain substring match. "57" selects tests 5 and 7, and "12" selects tests 1 and 2.
     */
    private static boolean pick(String filter, String s) {
        return filter.isEmpty() || filter.contains(s);
    }

    // ---------- Test 1: QR generation ----------

    static void test1_qrGeneration() throws Exception {
        heading("Test 1: KioskQRGenerator.generate");
        // Tests 1 and 2 use the same sample URL, so the two PNGs they write differ only in the
        // caption.
        String url = "http://localhost:8080/k/aabbccddeeff00112233445566778899";

        BufferedImage img180 = KioskQRGenerator.generate(url, 180);
        assertTrue("180px generate returns image", img180 != null);
        assertTrue("180px is 180x180", img180 != null
                && img180.getWidth() == 180 && img180.getHeight() == 180);

        BufferedImage img240 = KioskQRGenerator.generate(url, 240);
        assertTrue("240px is 240x240", img240 != null
                && img240.getWidth() == 240 && img240.getHeight() == 240);

        // An empty URL must give null, not an exception.
        BufferedImage bad = KioskQRGenerator.generate("", 180);
        assertTrue("empty URL returns null", bad == null);

        // 16 is below the 32-pixel floor this check expects, so the result must be null.
        BufferedImage tooSmall = KioskQRGenerator.generate(url, 16);
        assertTrue("<32px returns null", tooSmall == null);

        // The plain image is written only after the size checks. writePng skips a null image
        // quietly.
        writePng(img180, "session6_qr_plain_180.png");
    }

    // ---------- Test 2: QR + caption ----------

    static void test2_captionRender() throws Exception {
        heading("Test 2: KioskQRGenerator.generateWithCaption");
        String url = "http://localhost:8080/k/aabbccddeeff00112233445566778899";

        BufferedImage cap = KioskQRGenerator.generateWithCaption(url, 180, "Real Venue 1");
        assertTrue("caption image not null", cap != null);
        assertTrue("caption width matches size", cap != null && cap.getWidth() == 180);
        // The caption band is asserted only to add height. The width must stay exactly at the
        // requested size.
        assertTrue("caption adds height", cap != null && cap.getHeight() > 180);
        writePng(cap, "session6_qr_captioned_180.png");

        // A very long venue name must still render.
        BufferedImage longCap = KioskQRGenerator.generateWithCaption(
                url, 180, "A venue with a very very very very long name that must ellipsize");
        // This only checks that the image renders. The ellipsizing itself is judged by eye from
        // the written PNG.
        assertTrue("long caption still renders", longCap != null);
        writePng(longCap, "session6_qr_captioned_longname.png");
    }

    // ---------- Test 3: URL composition (pure, no network) ----------

    static void test3_compose() throws Exception {
        heading("Test 3: KioskUrlResolver.getCurrentClaimUrl (post-overlay)");
        // The call reflects whatever's cached (empty on a fresh JVM).
        // This test asserts the call doesn't throw and returns non-null;
        // Test 4 covers the full round-trip.
        String u = KioskUrlResolver.getCurrentClaimUrl();
        // Only non-null is required here. An empty string passes.
        assertTrue("resolver getter non-null before start", u != null);
    }

    // ---------- Test 4: backend token fetch ----------

    static void test4_backendTokenFetch() throws Exception {
        heading("Test 4: CloudHttpClient.kioskTokenCurrent");
        // With the property missing or empty the test is skipped and records neither a pass nor a
        // fail. A non-numeric value makes parseInt throw and aborts the run.
        String vidStr = System.getProperty("session6.kioskVenueId", "");
        if (vidStr.isEmpty()) {
            System.out.println("  SKIP  -Dsession6.kioskVenueId not set; needs a venue");
            System.out.println("        with the dev test_pub.pem attached.");
            return;
        }
        int venueId = Integer.parseInt(vidStr);
        ensureTestKeypair();

        // Invalidate any prior cache so this test actually hits the wire.
        CloudHttpClient.invalidateKioskTokenCache();

        // Cache invalidation has to come before this call, or a stale token could pass without a
        // network request.
        JSONObject r = CloudHttpClient.kioskTokenCurrent(venueId);
        System.out.println("  response: " + r);
        assertTrue("ok=true", r != null && r.optBoolean("ok"));
        assertTrue("token present", r != null && !r.optString("token", "").isEmpty());
        assertTrue("claim_url present", r != null && r.optString("claim_url", "").contains("/k/"));

        // Immediately re-fetch; expect cache hit (response identical + fast).
        long t0 = System.nanoTime();
        // This second call comes straight after the first, so it should be served from cache
        // without a network round trip.
        JSONObject r2 = CloudHttpClient.kioskTokenCurrent(venueId);
        // Nanoseconds are truncated to whole milliseconds. For example, 3_400_000 ns counts as 3
        // ms.
        long elapsedMs = (System.nanoTime() - t0) / 1_000_000L;
        // This is a wall-clock bound, so a slow machine can fail it even when the cache is hit.
        assertTrue("cached call under 50ms", elapsedMs < 50);
        assertTrue("cached returns same token",
                r != null && r2 != null && r.optString("token").equals(r2.optString("token")));
    }

    // ---------- Test 5: approval queue round-trip ----------

    static void test5_approvalQueueRoundTrip() throws Exception {
        heading("Test 5: approval queue — queue → decide → ban (round-trip)");
        // This skip is silent, like test 4's: no pass and no fail is recorded.
        String vidStr = System.getProperty("session6.kioskVenueId", "");
        if (vidStr.isEmpty()) {
            System.out.println("  SKIP  needs -Dsession6.kioskVenueId + matching keypair");
            return;
        }
        int venueId = Integer.parseInt(vidStr);
        ensureTestKeypair();

        // The harness doesn't seed submissions itself: it fetches the
        // current queue and, if there's a pending row, acts on it.

        JSONObject q = CloudHttpClient.kioskQueue(venueId, 0, 50);
        // This line reads both arrays with no null check, so a response missing either array
        // throws here.
        System.out.println("  queue: ok=" + q.optBoolean("ok")
                + " submissions=" + q.optJSONArray("submissions").length()
                + " sessions=" + q.optJSONArray("active_sessions").length());
        assertTrue("queue ok=true", q.optBoolean("ok"));

        // Find a pending submission to decide.
        int pendingId = -1, pendingSessionDbId = -1;
        // Only the first pending row is taken. Its id and session_id come from the same row, so
        // the ban targets the session that submitted it.
        for (int i = 0; i < q.optJSONArray("submissions").length(); i++) {
            JSONObject s = q.optJSONArray("submissions").getJSONObject(i);
            if ("pending".equals(s.optString("status"))) {
                pendingId = s.optInt("id");
                pendingSessionDbId = s.optInt("session_id");
                break;
            }
        }
        // optInt returns 0 when "id" is absent, so a missing id also lands here and the decide and
        // ban steps are skipped.
        if (pendingId <= 0) {
            System.out.println("  no pending submission to decide — skipping decide/ban");
            System.out.println("  (seed one via Session 6 Commit 1's smoke test then rerun)");
            return;
        }

        // Decide it (approve).
        JSONObject d = CloudHttpClient.kioskDecide(venueId, pendingId, "approve", "HarnessAlice");
        // "approve" and the decider label "HarnessAlice" go to the backend as-is.
        // rotation_command_id must be a positive number.
        System.out.println("  decide: " + d);
        assertTrue("decide ok=true", d.optBoolean("ok"));
        assertTrue("status=approved", "approved".equals(d.optString("status")));
        assertTrue("rotation_command_id present", d.optInt("rotation_command_id", 0) > 0);

        // since_id filter should exclude the just-decided row on re-fetch.
        JSONObject q2 = CloudHttpClient.kioskQueue(venueId, pendingId, 50);
        // The re-fetch passes the decided id as since_id, so that row must not appear in the
        // result.
        boolean repeated = false;
        for (int i = 0; i < q2.optJSONArray("submissions").length(); i++) {
            if (q2.optJSONArray("submissions").getJSONObject(i).optInt("id") == pendingId) {
                repeated = true; break;
            }
        }
        assertTrue("since_id excludes already-seen row", !repeated);

        // Ban the session that submitted, using its session_id from the
        // queue response.
        JSONObject b = CloudHttpClient.kioskBanSession(venueId, pendingSessionDbId, "harness test");
        // The ban runs even if the decide assertions failed, because asserts only count.
        System.out.println("  ban: " + b);
        assertTrue("ban ok=true", b.optBoolean("ok"));
    }

    // ---------- Test 6: panic flag gates overlay ----------

    static void test6_panicFlagGatesOverlay() {
        heading("Test 6: KioskState.panicPaused gates resolver claim URL");
        // Reset first, so a flag left over from earlier state cannot make the "starts false" check
        // fail.
        KioskState.reset();
        assertTrue("panic starts false", !KioskState.panicPaused);

        // Set the flag directly, then read through the resolver. With panic on, the URL must be
        // exactly "".
        KioskState.panicPaused = true;
        String url = KioskUrlResolver.getCurrentClaimUrl();
        assertTrue("URL empty under panic", "".equals(url));

        // Cleared here so any later resolver call sees the normal, unpaused state.
        KioskState.panicPaused = false;  // reset
    }

    // ---------- Test 7: filter CRUD ----------

    static void test7_filterCrudRoundTrip() throws Exception {
        heading("Test 7: filter CRUD from Java client");
        String vidStr = System.getProperty("session6.kioskVenueId", "");
        if (vidStr.isEmpty()) {
            System.out.println("  SKIP  needs -Dsession6.kioskVenueId");
            return;
        }
        int venueId = Integer.parseInt(vidStr);
        ensureTestKeypair();

        // Add a test filter so we can verify list + remove. Unique pattern
        // per run so parallel harness runs don't collide.
        String testPattern = "harnesstest" + System.currentTimeMillis();
        // The pattern carries a millisecond suffix, for example "harnesstest1700000000000", so
        // runs don't match each other's rows.
        JSONObject added = CloudHttpClient.kioskFilterAdd(venueId, testPattern, "contains", "flag");
        System.out.println("  add: " + added);
        assertTrue("add ok", added.optBoolean("ok"));
        assertTrue("add id>0", added.optInt("id") > 0);
        int newId = added.optInt("id");

        // List — filter should appear.
        JSONObject list = CloudHttpClient.kioskFilterList(venueId);
        assertTrue("list ok", list.optBoolean("ok"));
        boolean seen = false;
        JSONArray filters = list.optJSONArray("filters");
        // A missing "filters" array is treated as empty, so the test fails with "not seen" instead
        // of throwing.
        for (int i = 0; filters != null && i < filters.length(); i++) {
            if (filters.getJSONObject(i).optInt("id") == newId) { seen = true; break; }
        }
        assertTrue("newly-added filter appears in list", seen);

        // Remove.
        JSONObject removed = CloudHttpClient.kioskFilterRemove(venueId, newId);
        System.out.println("  remove: " + removed);
        assertTrue("remove ok", removed.optBoolean("ok"));
        // Exactly one row must be removed. 0 means the id was not found.
        assertTrue("remove count=1", removed.optInt("removed") == 1);

        // List again — filter should be gone.
        JSONObject list2 = CloudHttpClient.kioskFilterList(venueId);
        JSONArray after = list2.optJSONArray("filters");
        boolean stillThere = false;
        // Same null-tolerant scan as above. Here a missing array counts as "gone".
        for (int i = 0; after != null && i < after.length(); i++) {
            if (after.getJSONObject(i).optInt("id") == newId) { stillThere = true; break; }
        }
        assertTrue("removed filter gone from list", !stillThere);
    }

    // ---------- helpers ----------

    /**
     * Seed the venue keypair with the dev test fixture
     * (../qup-cloud/dev/test-payloads/test_priv.pem + test_pub.pem) so
     * harness tests hit the backend with a keypair the server knows.
     * Also writes a fixed install_id and a harness-only cloud.properties
     * pointing at localhost.
     *
     * <p>Refuses to run unless the config-dir override is active, so the
     * writes land in the harness config dir rather than the real install.
     * Does nothing when the fixture directory or either fixture file is
     * missing; otherwise always overwrites.</p>
     */
    private static void ensureTestKeypair() throws Exception {
        // Safety: never seed a test keypair into the real data/config/.
        if (!ConfigPaths.overrideActive()) {
            // This guard comes before any file write, so nothing is copied when the override is
            // off.
            throw new IllegalStateException(
                    "Refusing to seed test keypair: -Dqup.config.dir is not set. "
                    + "The Session 6 Gradle task sets it to data/config/harness; "
                    + "run via gradlew runSession6Tests to avoid touching the real install.");
        }
        // The target paths are resolved before the fixture check, but nothing is written until
        // both fixture files are known to exist.
        File priv = VenueKeypair.privateKeyFile();
        File pub  = VenueKeypair.publicKeyFile();
        // This path is relative to the working directory, so the fixture is found only when the
        // JVM starts from the expected folder.
        File qupCloudDev = new File("../qup-cloud/dev/test-payloads");
        if (!qupCloudDev.isDirectory()) {
            // Fixture not reachable — leave the existing keypair alone.
            return;
        }
        File testPriv = new File(qupCloudDev, "test_priv.pem");
        File testPub  = new File(qupCloudDev, "test_pub.pem");
        // If either fixture file is missing, both are left alone. That avoids pairing a new
        // private key with an old public key.
        if (!testPriv.isFile() || !testPub.isFile()) return;

        // The parent directory is created for the private key only. The public key is assumed to
        // share it.
        priv.getParentFile().mkdirs();
        Files.copy(testPriv.toPath(), priv.toPath(),
                StandardCopyOption.REPLACE_EXISTING);
        Files.copy(testPub.toPath(), pub.toPath(),
                StandardCopyOption.REPLACE_EXISTING);

        // Seed a fixed test install_id.
        File installFile = InstallId.file();
        // The install id is overwritten on every call with the same fixed value.
        Files.writeString(installFile.toPath(),
                "aaaaaaaa-0000-0000-0000-000000000001\n");
        // The cache is dropped after the write, so the next read picks up the new file.
        InstallId.invalidateCacheForTest();

        // Point the harness at the local dev server.
        File cloudProps = ConfigPaths.configFile("cloud.properties");
        // The whole file is overwritten, so any other keys it held are lost.
        Files.writeString(cloudProps.toPath(),
                "# Harness-only — written by KioskIntegrationHarness.\n"
                + "# Do NOT copy into data/config/cloud.properties in production.\n"
                + "cloud.base_url=http://localhost:8080\n");
        // A null base URL makes the client resolve it again from the properties just written.
        CloudHttpClient.setBaseUrl(null);  // force re-read through harness override
    }

    private static void heading(String s) {
        System.out.println();
        System.out.println("=== " + s + " ===");
    }

    /**
     * Records and prints a result without throwing, so one failed check never stops the test that
     * made it.
     */
    private static void assertTrue(String label, boolean cond) {
        if (cond) {
            System.out.println("  PASS  " + label);
            passes++;
        } else {
            System.out.println("  FAIL  " + label);
            failures++;
        }
    }

    /** Write the rendered QR to a scratch PNG under data/var for human verification. */
    private static void writePng(BufferedImage img, String name) throws Exception {
        // A null image is skipped without a message. The caller's own asserts report it.
        if (img == null) return;
        File outDir = new File("data/var");
        // If the directory can't be created, writing is skipped and no failure is recorded.
        if (!outDir.isDirectory() && !outDir.mkdirs()) return;
        File out = new File(outDir, name);
        ImageIO.write(img, "PNG", out);
        System.out.println("  [wrote] " + out.getAbsolutePath()
                + "  (" + img.getWidth() + "x" + img.getHeight() + ")");
    }
}
