/*
 * Sends each cloud request as a JSON POST to /api/v2/<action> through call(), which turns
 * transport errors, non-2xx codes and unparseable bodies into one JSONObject shape that callers
 * test with optBoolean("ok"). The public methods only build a body. venue() adds venue_id and asks
 * call() to sign, while register and attachKey go unsigned because they are the calls that deliver
 * the public key. The base URL is read once from cloud.properties and kept in a volatile field.
 * Kiosk token replies are cached per venue for thirty seconds, and kioskInit empties that cache
 * first.
 */
package DrabeRel.Cloud;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.ConnectException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.time.Duration;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * JSON calls to the QUP cloud. Every call answers a JSONObject and never
 * throws: a failure comes back as {ok:false, error:"network …"}, or with the
 * server's error and its http_status. Venue calls carry the venue id and are
 * signed with the venue keypair (X-QUP-Signature over path, timestamp and the
 * body's SHA-256).
 */
public final class CloudHttpClient
{
    /**
     * Used when cloud.properties is missing, unreadable or has no cloud.base_url key.
     */
    private static final String DEFAULT_BASE_URL = "https://venue-cloud.example";
    /**
     * Maximum age of a cached kiosk token reply, compared with the fetched_ms stamp that
     * kioskTokenCurrent adds; 30_000 ms is 30 seconds.
     */
    private static final long KIOSK_TOKEN_CACHE_MS = 30_000L;

    /**
     * One client serves every call; the 10 s limit covers only opening the connection, and call()
     * adds its own 15 s limit per request.
     */
    private static final HttpClient HTTP = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(10)).build();
    /**
     * Null means not read yet; volatile so a value set by setBaseUrl or loaded on one thread is
     * seen by the others.
     */
    private static volatile String baseUrl;
    /**
     * Keyed by venue id; each value is the server's ok reply with fetched_ms added, and the
     * concurrent map needs no outside lock for get and put.
     */
    private static final Map<Integer, JSONObject> kioskTokenCache = new ConcurrentHashMap<>();

    private CloudHttpClient() {}

    /** cloud.base_url from cloud.properties, else the shipped default. */
    public static String getBaseUrl()
    {
        // The volatile field is read once so the null check and the return see the same value.
        String b = baseUrl;
        if (b == null)
        {
            Properties p = new Properties();
            try (InputStream in = new FileInputStream(ConfigPaths.configFile("cloud.properties"))) { p.load(in); }
            catch (IOException ignored) { }
            // Whitespace is trimmed and trailing slashes are stripped, because call() appends a
            // path that starts with '/'; a value ending in 'host//' becomes 'host'.
            b = p.getProperty("cloud.base_url", DEFAULT_BASE_URL).trim().replaceAll("/+$", "");
            baseUrl = b;
        }
        return b;
    }

    /** Overrides the base URL; null reads cloud.properties again. */
    public static void setBaseUrl(String url) { baseUrl = url; }

    // ── Registration ──

    public static JSONObject register(String email, String venueName)
    {
        // The keypair must exist before publicKeyPem() is read below; generateAndStore keeps
        // existing files, so a repeat registration reuses the same key, and a failure returns the
        // usual error shape instead of throwing.
        try { VenueKeypair.generateAndStore(); }
        catch (RuntimeException e) { return fail("keypair: " + e.getMessage()); }
        // Sent unsigned, since the cloud has no public key for this install until this call
        // delivers it.
        return call("register", new JSONObject().put("email", email).put("venue_name", venueName)
                .put("install_id", InstallId.get()).put("public_key", VenueKeypair.publicKeyPem()), false);
    }

    /**
     * Empty body apart from the venue_id that venue() adds; CloudState reads the reply's status
     * field.
     */
    public static JSONObject getVenueStatus(int venueId) { return venue("venue_status", venueId, new JSONObject()); }
    public static JSONObject resendVerification(int venueId) { return venue("resend_verification", venueId, new JSONObject()); }
    public static JSONObject cancelPending(int venueId) { return venue("cancel_pending", venueId, new JSONObject()); }

    /** Attaches this install's public key to a venue registered with the legacy shared secret. */
    public static JSONObject attachKey(int venueId, String apiSecret)
    {
        // Unsigned like register; the legacy secret travels in the body in place of a signature.
        return call("attach_key", new JSONObject().put("venue_id", venueId).put("api_secret", apiSecret)
                .put("install_id", InstallId.get()).put("public_key", VenueKeypair.publicKeyPem()), false);
    }

    // ── Kiosk ──

    public static JSONObject kioskInit(int venueId)
    {
        // Cleared first so the next kioskTokenCurrent fetches a fresh reply instead of one cached
        // before the init.
        invalidateKioskTokenCache();
        return venue("kiosk/init", venueId, new JSONObject());
    }

    /** Current kiosk token and claim URL, cached for a short while. */
    public static JSONObject kioskTokenCurrent(int venueId)
    {
        JSONObject c = kioskTokenCache.get(venueId);
        // A cached reply is served while younger than 30 s: fetched at 100000 ms, a call at 125000
        // reuses it and one at 130000 fetches again.
        if (c != null && System.currentTimeMillis() - c.optLong("fetched_ms") < KIOSK_TOKEN_CACHE_MS) return c;
        JSONObject r = venue("kiosk/token_current", venueId, new JSONObject());
        // Only ok replies are cached, so an error is retried on the next call; put() stamps the
        // same object that is returned, so callers see fetched_ms too.
        if (r.optBoolean("ok", false)) kioskTokenCache.put(venueId, r.put("fetched_ms", System.currentTimeMillis()));
        return r;
    }

    /**
     * Clears the tokens of every venue, not just one.
     */
    public static void invalidateKioskTokenCache() { kioskTokenCache.clear(); }

    public static JSONObject kioskQueue(int venueId, int sinceId, int limit)
    {
        return venue("kiosk/queue", venueId, new JSONObject().put("since_id", sinceId).put("limit", limit));
    }

    public static JSONObject kioskDecide(int venueId, int submissionId, String decision, String karaokeName)
    {
        // With a null karaokeName, JSONObject.put removes the key, so the field is left out rather
        // than sent as null.
        return venue("kiosk/decide", venueId, new JSONObject().put("submission_id", submissionId)
                .put("decision", decision).put("karaoke_name", karaokeName));
    }

    public static JSONObject kioskBanSession(int venueId, int sessionId, String reason)
    {
        return venue("kiosk/ban_session", venueId, new JSONObject().put("session_id", sessionId).put("reason", reason));
    }

    public static JSONObject kioskUnbanSession(int venueId, int sessionId) { return venue("kiosk/unban_session", venueId, new JSONObject().put("session_id", sessionId)); }
    /**
     * These three calls share singer(), which sends cloud_singer_id as the only extra field.
     */
    public static JSONObject kioskRejectSinger(int venueId, int cloudSingerId) { return singer("kiosk/reject_singer", venueId, cloudSingerId); }
    public static JSONObject kioskRejectSimilar(int venueId, int cloudSingerId) { return singer("kiosk/reject_similar", venueId, cloudSingerId); }
    public static JSONObject kioskUnbanSinger(int venueId, int cloudSingerId) { return singer("kiosk/unban_singer", venueId, cloudSingerId); }
    public static JSONObject kioskSingersActive(int venueId) { return venue("kiosk/singers_active", venueId, new JSONObject()); }

    public static JSONObject kioskSetLocalDbId(int venueId, int cloudSingerId, int localDbId)
    {
        return venue("kiosk/set_local_db_id", venueId, new JSONObject().put("cloud_singer_id", cloudSingerId).put("local_db_id", localDbId));
    }

    public static JSONObject kioskFilterAdd(int venueId, String pattern, String matchType, String action)
    {
        return venue("kiosk/filter_add", venueId, new JSONObject().put("pattern", pattern)
                .put("match_type", matchType).put("action", action));
    }

    public static JSONObject kioskFilterList(int venueId) { return venue("kiosk/filter_list", venueId, new JSONObject()); }
    public static JSONObject kioskFilterRemove(int venueId, int filterId) { return venue("kiosk/filter_remove", venueId, new JSONObject().put("filter_id", filterId)); }

    // ── Commands and catalog ──

    public static JSONObject poll(int venueId) { return venue("poll", venueId, new JSONObject()); }
    /**
     * venue_id is put into the caller's own body object, so the object passed in is changed.
     */
    public static JSONObject pollResults(int venueId, JSONObject body) { return venue("poll_results", venueId, body); }

    public static JSONObject syncCatalogCheck(int venueId, String catalogHash)
    {
        return venue("catalog_check", venueId, new JSONObject().put("catalog_hash", catalogHash));
    }

    public static JSONObject syncCatalogFull(int venueId, String catalogHash, JSONArray songs)
    {
        return venue("catalog_full", venueId, new JSONObject().put("catalog_hash", catalogHash).put("songs", songs));
    }

    // ── HTTP ──

    private static JSONObject singer(String action, int venueId, int cloudSingerId)
    {
        return venue(action, venueId, new JSONObject().put("cloud_singer_id", cloudSingerId));
    }

    /**
     * Every venue call passes through here; venue_id overwrites any key of that name already in
     * the body, and the request is always signed.
     */
    private static JSONObject venue(String action, int venueId, JSONObject body)
    {
        return call(action, body.put("venue_id", venueId), true);
    }

    private static JSONObject call(String action, JSONObject body, boolean signed)
    {
        try
        {
            // An action maps straight to a path, so 'kiosk/queue' becomes /api/v2/kiosk/queue.
            String path = "/api/v2/" + action;
            // The body is serialized once, and these same bytes are both sent and hashed, which
            // keeps the signed digest matching the body.
            byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
            HttpRequest.Builder rb = HttpRequest.newBuilder(URI.create(getBaseUrl() + path))
                    .timeout(Duration.ofSeconds(15))
                    .header("Content-Type", "application/json")
                    .POST(HttpRequest.BodyPublishers.ofByteArray(bytes));
            if (signed)
            {
                // Timestamp in whole seconds, so 1234567 ms becomes '1234'.
                String ts = String.valueOf(System.currentTimeMillis() / 1000);
                // The signed text is the path, the timestamp and the hex SHA-256 of the body,
                // joined by newlines; the three parts and their order make up the signing format.
                String sig = VenueKeypair.sign((path + "\n" + ts + "\n" + sha256(bytes)).getBytes(StandardCharsets.UTF_8));
                rb.header("X-QUP-Install", InstallId.get()).header("X-QUP-Timestamp", ts);
                // sign() returns null when the private key file is missing or unreadable; the
                // request then goes out with the install id and timestamp headers but no
                // signature.
                if (sig != null) rb.header("X-QUP-Signature", sig);
            }
            HttpResponse<String> resp = HTTP.send(rb.build(), HttpResponse.BodyHandlers.ofString());
            int code = resp.statusCode();
            JSONObject j;
            // A body that is not JSON becomes an empty object, so the status checks below still
            // run.
            try { j = new JSONObject(resp.body()); }
            catch (JSONException e) { j = new JSONObject(); }
            // Non-2xx: a 404 with body {"error":"x"} keeps error x and gains ok:false and
            // http_status 404, while a body without an error field gets 'network error: HTTP 404'.
            // CloudState uses http_status to tell a server answer from an unreachable cloud.
            if (code / 100 != 2)
            {
                j.put("ok", false).put("http_status", code);
                if (!j.has("error")) j.put("error", "network error: HTTP " + code);
            }
            else if (!j.has("ok")) j.put("ok", false).put("error", "network error: bad response");
            return j;
        }
        catch (ConnectException e)
        {
            // Caught before Exception so a refused or unreachable host gets a short message.
            return fail("Connection failed");
        }
        catch (InterruptedException e)
        {
            // Restores the interrupt flag, so a thread stopped by shutdownNow can still see it.
            Thread.currentThread().interrupt();
            return fail("interrupted");
        }
        catch (Exception e)
        {
            // Any other failure, such as a malformed base URL in URI.create or a timeout, becomes
            // its simple class name plus its message when there is one.
            return fail(e.getClass().getSimpleName() + (e.getMessage() != null ? " " + e.getMessage() : ""));
        }
    }

    private static JSONObject fail(String why)
    {
        // No http_status is set here, which marks the failure as not coming from the server.
        return new JSONObject().put("ok", false).put("error", "network error: " + why);
    }

    private static String sha256(byte[] data) throws Exception
    {
        StringBuilder sb = new StringBuilder();
        // Lowercase hex with two characters per byte, so the digest is 64 characters; %02x keeps
        // the leading zero of bytes below 0x10.
        for (byte b : MessageDigest.getInstance("SHA-256").digest(data)) sb.append(String.format("%02x", b));
        return sb.toString();
    }
}
