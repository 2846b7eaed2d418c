/*
 * Stand-in for the QUP cloud service (https://venue-cloud.example, an outside server): the venue API that
 * DrabeRel.Cloud.CloudHttpClient and CloudSync call (/api/v2/..., legacy /api/venue.php), the singers' kiosk
 * claim link (/k/<token>), the emailed verification link (/verify/<token>) and the outbox of the mails it
 * would send (/mail?to=<address>). All state lives in MariaDB (-Dcloud.jdbc.url, by default the qup_dev
 * database at localhost:33060); the port is -Dcloud.port (8080).
 */
package venuecloud;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

public final class CloudService
{
    static final String DEFAULT_JDBC = "jdbc:mariadb://localhost:33060/qup_dev?user=qup_dev&password=DB_PASSWORD_PLACEHOLDER";

    private static final String[] SCHEMA = {
        "venues (id INT AUTO_INCREMENT PRIMARY KEY, name VARCHAR(255), email VARCHAR(255), status VARCHAR(32) NOT NULL DEFAULT 'pending_verification', created_at TIMESTAMP DEFAULT CURRENT_TIMESTAMP, verified_at DATETIME NULL, install_id VARCHAR(64), public_key TEXT, api_secret VARCHAR(128), timezone VARCHAR(64), daily_token VARCHAR(8), token_day DATE, catalog_hash VARCHAR(64), queue_state MEDIUMTEXT)",
        "venue_verifications (id INT AUTO_INCREMENT PRIMARY KEY, venue_id INT NOT NULL, token CHAR(32) NOT NULL, created_at TIMESTAMP DEFAULT CURRENT_TIMESTAMP, used_at DATETIME NULL)",
        "mail_outbox (id INT AUTO_INCREMENT PRIMARY KEY, to_addr VARCHAR(255), subject VARCHAR(255), body TEXT, created_at TIMESTAMP DEFAULT CURRENT_TIMESTAMP)",
        "rate_limit_counters (bucket VARCHAR(190) PRIMARY KEY, hits INT NOT NULL, window_start DATETIME NOT NULL)",
        "bans (id INT AUTO_INCREMENT PRIMARY KEY, venue_id INT NOT NULL, kind VARCHAR(16) NOT NULL, target_id INT NOT NULL, reason VARCHAR(255), created_at TIMESTAMP DEFAULT CURRENT_TIMESTAMP)",
        "heuristic_events (id INT AUTO_INCREMENT PRIMARY KEY, venue_id INT NOT NULL, kind VARCHAR(32), detail VARCHAR(255), created_at TIMESTAMP DEFAULT CURRENT_TIMESTAMP)",
        "heuristic_review_queue (id INT AUTO_INCREMENT PRIMARY KEY, venue_id INT NOT NULL, session_id INT NOT NULL, reason VARCHAR(255), created_at TIMESTAMP DEFAULT CURRENT_TIMESTAMP)",
        "kiosk_tokens (id INT AUTO_INCREMENT PRIMARY KEY, venue_id INT NOT NULL, token CHAR(32) NOT NULL, created_at TIMESTAMP DEFAULT CURRENT_TIMESTAMP, expires_at DATETIME NOT NULL)",
        "kiosk_sessions (id INT AUTO_INCREMENT PRIMARY KEY, venue_id INT NOT NULL, display_name VARCHAR(64), karaoke_name VARCHAR(64), client_ip_tail VARCHAR(16), device VARCHAR(64), singer_id INT, created_at TIMESTAMP DEFAULT CURRENT_TIMESTAMP)",
        "singers (id INT AUTO_INCREMENT PRIMARY KEY, venue_id INT NOT NULL, karaoke_name VARCHAR(64) NOT NULL, local_db_id INT NOT NULL DEFAULT 0, photo_url VARCHAR(255), last_active DATETIME)",
        "submissions (id INT AUTO_INCREMENT PRIMARY KEY, venue_id INT NOT NULL, session_id INT NOT NULL, singer_id INT, song_hash VARCHAR(64), status VARCHAR(16) NOT NULL DEFAULT 'pending', message VARCHAR(255), command_id INT, created_at TIMESTAMP DEFAULT CURRENT_TIMESTAMP)",
        "filters (id INT AUTO_INCREMENT PRIMARY KEY, venue_id INT NOT NULL, pattern VARCHAR(255) NOT NULL, match_type VARCHAR(16) NOT NULL, action VARCHAR(16) NOT NULL, created_at TIMESTAMP DEFAULT CURRENT_TIMESTAMP)",
        "commands (id INT AUTO_INCREMENT PRIMARY KEY, venue_id INT NOT NULL, command_type VARCHAR(32) NOT NULL, payload TEXT, status VARCHAR(16) NOT NULL DEFAULT 'queued', result TEXT, created_at TIMESTAMP DEFAULT CURRENT_TIMESTAMP)",
        "catalog_songs (venue_id INT NOT NULL, hash VARCHAR(64) NOT NULL, artist VARCHAR(255), title VARCHAR(255), cdid VARCHAR(64), PRIMARY KEY (venue_id, hash))",
    };
    private static final String SESSION_STATUS = "COALESCE((SELECT IF(b.reason='reject_similar','rejected_by_reject_similar','banned') FROM bans b WHERE b.venue_id=k.venue_id AND b.kind='session' AND b.target_id=k.id LIMIT 1),'active')";
    private static final SecureRandom RANDOM = new SecureRandom();

    private final Connection db;

    /** Thrown for an answer with an HTTP error status. */
    static final class Fail extends RuntimeException
    {
        final int code;
        Fail(int code, String message) { super(message); this.code = code; }
    }

    public static void main(String[] args) throws Exception
    {
        int port = Integer.getInteger("cloud.port", 8080);
        start(port);
        System.out.println("[cloud] listening on http://localhost:" + port);
    }

    /** Connects to the database, makes the tables and serves on {@code port} (0: any free port). */
    public static HttpServer start(int port) throws Exception
    {
        CloudService cs = new CloudService(DriverManager.getConnection(System.getProperty("cloud.jdbc.url", DEFAULT_JDBC)));
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/", cs::handle);
        server.start();
        return server;
    }

    CloudService(Connection db) throws SQLException
    {
        this.db = db;
        try (Statement st = db.createStatement())
        {
            for (String table : SCHEMA) st.execute("CREATE TABLE IF NOT EXISTS " + table + " DEFAULT CHARSET=utf8mb4");
        }
    }

    private synchronized void handle(HttpExchange ex) throws IOException
    {
        int code = 200;
        JSONObject out;
        try
        {
            String path = ex.getRequestURI().getPath();
            byte[] raw = ex.getRequestBody().readAllBytes();
            String base = "http://" + ex.getRequestHeaders().getFirst("Host");
            if (path.startsWith("/api/v2/")) out = api(ex, path, raw, base);
            else if (path.equals("/api/venue.php")) out = legacyRegister(json(raw));
            else if (path.startsWith("/verify/")) out = verify(path.substring(8));
            else if (path.startsWith("/k/")) out = claim(ex, path.substring(3), raw);
            else if (path.equals("/mail")) out = ok().put("messages", rows("SELECT subject, body, created_at FROM mail_outbox WHERE to_addr=? ORDER BY id", param(ex, "to")));
            else throw new Fail(404, "not found");
        }
        catch (Fail f)
        {
            code = f.code;
            out = new JSONObject().put("ok", false).put("error", f.getMessage());
        }
        catch (Exception e)
        {
            code = e instanceof SQLException ? 500 : 400;
            out = new JSONObject().put("ok", false).put("error", e.toString());
        }
        byte[] b = out.toString().getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json");
        ex.sendResponseHeaders(code, b.length);
        try (OutputStream os = ex.getResponseBody()) { os.write(b); }
    }

    // ── Venue API ──

    private JSONObject api(HttpExchange ex, String path, byte[] raw, String base) throws Exception
    {
        JSONObject in = json(raw);
        String action = path.substring(8);
        if (action.equals("register")) return register(in, base);
        JSONObject v = one("SELECT * FROM venues WHERE id=?", in.getInt("venue_id"));
        if (v == null) throw new Fail(404, "unknown venue");
        int vid = v.getInt("id");
        if (action.equals("attach_key"))
        {
            if (v.isNull("api_secret") || !v.getString("api_secret").equals(in.optString("api_secret"))) throw new Fail(403, "wrong api secret");
            parseKey(in.optString("public_key"));
            update("UPDATE venues SET public_key=?, install_id=? WHERE id=?", in.getString("public_key"), in.optString("install_id"), vid);
            return ok();
        }
        checkSignature(v, ex, path, raw);
        String status = v.getString("status");
        switch (action)
        {
            case "venue_status":
                return ok().put("venue_id", vid).put("status", status).put("verified_at", v.opt("verified_at"));
            case "resend_verification":
                if (!status.equals("pending_verification")) throw new Fail(409, "venue is not pending verification");
                if (limited("resend:" + vid, 3, 3600)) throw new Fail(429, "too many resend attempts");
                sendVerification(vid, v.getString("email"), base);
                return ok();
            case "cancel_pending":
                if (!status.equals("pending_verification")) throw new Fail(409, "venue is not pending verification");
                update("DELETE FROM venue_verifications WHERE venue_id=?", vid);
                return ok().put("deleted", update("DELETE FROM venues WHERE id=?", vid));
        }
        if (!status.equals("active")) throw new Fail(403, "venue is " + status);
        return venueCall(action, v, in, base);
    }

    private JSONObject venueCall(String action, JSONObject v, JSONObject in, String base) throws Exception
    {
        int vid = v.getInt("id");
        switch (action)
        {
            case "kiosk/init":
            case "kiosk/token_current":
                JSONObject t = one("SELECT token, expires_at FROM kiosk_tokens WHERE venue_id=? AND expires_at > NOW() ORDER BY id DESC LIMIT 1", vid);
                if (t == null)
                {
                    // tokens rotate every 30 minutes once the kiosk is initialized
                    if (action.equals("kiosk/token_current") && one("SELECT id FROM kiosk_tokens WHERE venue_id=? LIMIT 1", vid) == null)
                        throw new Fail(404, "kiosk not initialized");
                    update("INSERT INTO kiosk_tokens (venue_id, token, expires_at) VALUES (?, ?, NOW() + INTERVAL 30 MINUTE)", vid, hex(16));
                    t = one("SELECT token, expires_at FROM kiosk_tokens WHERE venue_id=? ORDER BY id DESC LIMIT 1", vid);
                }
                return t.put("ok", true).put("claim_url", base + "/k/" + t.getString("token"));
            case "kiosk/queue":
                JSONArray subs = new JSONArray();
                for (JSONObject s : rows("SELECT u.id, u.session_id, u.singer_id, k.karaoke_name, k.display_name, u.song_hash, c.artist, c.title, u.status, u.message, u.created_at,"
                        + " (SELECT COUNT(*) FROM heuristic_review_queue h WHERE h.session_id=u.session_id) AS flags FROM submissions u JOIN kiosk_sessions k ON k.id=u.session_id"
                        + " LEFT JOIN catalog_songs c ON c.venue_id=u.venue_id AND c.hash=u.song_hash WHERE u.venue_id=? AND u.id>? ORDER BY u.id LIMIT ?", vid, in.optInt("since_id"), in.optInt("limit", 50)))
                    subs.put(s.put("flagged", s.getInt("flags") > 0));
                return ok().put("submissions", subs).put("active_sessions", sessions(vid));
            case "kiosk/decide":
                return decide(vid, in);
            case "kiosk/ban_session":
                int sid = session(vid, in.getInt("session_id")).getInt("id");
                ban(vid, "session", sid, in.optString("reason", null));
                return ok().put("submissions_rejected", update("UPDATE submissions SET status='rejected' WHERE session_id=? AND status='pending'", sid));
            case "kiosk/unban_session":
                return ok().put("removed", update("DELETE FROM bans WHERE venue_id=? AND kind='session' AND target_id=?", vid, in.getInt("session_id")));
            case "kiosk/reject_singer":
                banSinger(vid, singer(vid, in.getInt("cloud_singer_id")), "reject");
                return ok();
            case "kiosk/reject_similar":
                return rejectSimilar(vid, singer(vid, in.getInt("cloud_singer_id")));
            case "kiosk/unban_singer":
                int cid = singer(vid, in.getInt("cloud_singer_id")).getInt("id");
                update("DELETE FROM bans WHERE venue_id=? AND kind='singer' AND target_id=?", vid, cid);
                command(vid, "SINGER_STATUS_CHANGED", new JSONObject().put("cloud_singer_id", cid).put("status", "active"));
                return ok();
            case "kiosk/singers_active":
                return ok().put("singers", singers(v)).put("active_sessions", sessions(vid));
            case "kiosk/set_local_db_id":
                JSONObject s = singer(vid, in.getInt("cloud_singer_id"));
                boolean same = s.getInt("local_db_id") == in.getInt("local_db_id");
                update("UPDATE singers SET local_db_id=? WHERE id=?", in.getInt("local_db_id"), s.getInt("id"));
                return ok().put("unchanged", same);
            case "kiosk/filter_add":
                String p = in.optString("pattern").trim(), mt = in.optString("match_type"), act = in.optString("action");
                if (p.isEmpty() || !List.of("contains", "exact", "regex").contains(mt) || !List.of("reject", "flag").contains(act))
                    throw new Fail(400, "pattern, match_type (contains/exact/regex) and action (reject/flag) are required");
                if (mt.equals("regex")) Pattern.compile(p);
                return ok().put("id", insert("INSERT INTO filters (venue_id, pattern, match_type, action) VALUES (?, ?, ?, ?)", vid, p, mt, act));
            case "kiosk/filter_list":
                return ok().put("filters", rows("SELECT id, pattern, match_type, action, created_at FROM filters WHERE venue_id=? ORDER BY id", vid));
            case "kiosk/filter_remove":
                return ok().put("removed", update("DELETE FROM filters WHERE venue_id=? AND id=?", vid, in.getInt("filter_id")));
            case "poll":
                JSONArray cmds = new JSONArray();
                for (JSONObject c : rows("SELECT id, command_type, payload FROM commands WHERE venue_id=? AND status='queued' ORDER BY id", vid))
                {
                    update("UPDATE commands SET status='delivered' WHERE id=?", c.getInt("id"));
                    cmds.put(c.put("payload", new JSONObject(c.getString("payload"))));
                }
                return ok().put("commands", cmds);
            case "poll_results":
                JSONArray res = in.optJSONArray("responses");
                for (int i = 0; res != null && i < res.length(); i++)
                {
                    JSONObject r = res.getJSONObject(i);
                    boolean success = r.optBoolean("success");
                    JSONObject result = r.optJSONObject("result", new JSONObject());
                    update("UPDATE commands SET status=?, result=? WHERE id=? AND venue_id=?", success ? "done" : "failed", result.toString(), r.getInt("cmd_id"), vid);
                    update("UPDATE submissions SET status=?, message=? WHERE command_id=? AND venue_id=?", success ? "queued" : "failed", result.optString("message"), r.getInt("cmd_id"), vid);
                }
                in.remove("responses");
                update("UPDATE venues SET queue_state=? WHERE id=?", in.toString(), vid);
                return ok();
            case "catalog_check":
                return ok().put("needs_sync", !in.optString("catalog_hash").equals(v.optString("catalog_hash")));
            case "catalog_full":
                JSONArray songs = in.getJSONArray("songs");
                update("DELETE FROM catalog_songs WHERE venue_id=?", vid);
                try (PreparedStatement ps = db.prepareStatement("INSERT IGNORE INTO catalog_songs (venue_id, hash, artist, title, cdid) VALUES (?, ?, ?, ?, ?)"))
                {
                    for (int i = 0; i < songs.length(); i++)
                    {
                        JSONObject so = songs.getJSONObject(i);
                        bind(ps, vid, so.getString("hash"), so.optString("artist"), so.optString("title"), so.optString("cdid"));
                        ps.addBatch();
                    }
                    ps.executeBatch();
                }
                update("UPDATE venues SET catalog_hash=? WHERE id=?", in.optString("catalog_hash"), vid);
                return ok().put("synced", songs.length());
        }
        throw new Fail(404, "unknown call " + action);
    }

    private JSONObject register(JSONObject in, String base) throws Exception
    {
        String email = in.optString("email").trim(), name = in.optString("venue_name").trim();
        if (!email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+") || name.isEmpty()) throw new Fail(400, "a venue name and a valid email are required");
        parseKey(in.optString("public_key"));
        if (one("SELECT id FROM venues WHERE email=?", email) != null) throw new Fail(409, "email already registered");
        int vid = insert("INSERT INTO venues (name, email, install_id, public_key) VALUES (?, ?, ?, ?)", name, email, in.optString("install_id"), in.getString("public_key"));
        sendVerification(vid, email, base);
        return ok().put("venue_id", vid).put("status", "pending_verification");
    }

    /** The shared-secret registration of older clients: such venues have no email to verify. */
    private JSONObject legacyRegister(JSONObject in) throws Exception
    {
        String secret = in.optString("api_secret");
        if (!"register".equals(in.optString("action")) || secret.isEmpty()) throw new Fail(400, "action register with api_secret required");
        JSONObject v = one("SELECT id FROM venues WHERE api_secret=?", secret);
        int vid = v != null ? v.getInt("id") : insert("INSERT INTO venues (name, status, verified_at, api_secret, timezone) VALUES (?, 'active', NOW(), ?, ?)",
                in.optString("name"), secret, in.optString("timezone"));
        update("UPDATE venues SET daily_token=?, token_day=CURDATE() WHERE id=? AND (token_day IS NULL OR token_day<>CURDATE())", hex(2).toUpperCase(), vid);
        return new JSONObject().put("venue_id", vid).put("daily_token", one("SELECT daily_token FROM venues WHERE id=?", vid).getString("daily_token"));
    }

    private JSONObject verify(String token) throws Exception
    {
        JSONObject t = one("SELECT venue_id FROM venue_verifications WHERE token=? AND used_at IS NULL", token);
        if (t == null) throw new Fail(404, "verification link unknown or already used");
        update("UPDATE venue_verifications SET used_at=NOW() WHERE token=?", token);
        update("UPDATE venues SET status='active', verified_at=NOW() WHERE id=? AND status='pending_verification'", t.getInt("venue_id"));
        return ok().put("venue_id", t.getInt("venue_id")).put("status", one("SELECT status FROM venues WHERE id=?", t.getInt("venue_id")).getString("status"));
    }

    private void sendVerification(int vid, String email, String base) throws SQLException
    {
        String token = hex(16);
        update("INSERT INTO venue_verifications (venue_id, token) VALUES (?, ?)", vid, token);
        String body = "Click to verify your venue: " + base + "/verify/" + token;
        update("INSERT INTO mail_outbox (to_addr, subject, body) VALUES (?, 'Verify your QUP venue', ?)", email, body);
        System.out.println("[cloud] mail to " + email + ": " + body);
    }

    private void checkSignature(JSONObject v, HttpExchange ex, String path, byte[] raw) throws Exception
    {
        String ts = ex.getRequestHeaders().getFirst("X-QUP-Timestamp"), sig = ex.getRequestHeaders().getFirst("X-QUP-Signature");
        if (v.isNull("public_key")) throw new Fail(401, "no venue key attached");
        if (ts == null || sig == null || Math.abs(System.currentTimeMillis() / 1000 - Long.parseLong(ts)) > 300) throw new Fail(401, "unsigned or stale request");
        Signature s = Signature.getInstance("Ed25519");
        s.initVerify(parseKey(v.getString("public_key")));
        s.update((path + "\n" + ts + "\n" + hex(MessageDigest.getInstance("SHA-256").digest(raw))).getBytes(StandardCharsets.UTF_8));
        if (!s.verify(Base64.getDecoder().decode(sig))) throw new Fail(401, "bad signature");
    }

    private static PublicKey parseKey(String pem)
    {
        try
        {
            byte[] der = Base64.getMimeDecoder().decode(pem.replaceAll("-----[A-Z ]+-----", ""));
            return KeyFactory.getInstance("Ed25519").generatePublic(new X509EncodedKeySpec(der));
        }
        catch (Exception e)
        {
            throw new Fail(400, "public_key must be an Ed25519 PEM public key");
        }
    }

    // ── Kiosk ──

    private JSONObject decide(int vid, JSONObject in) throws Exception
    {
        JSONObject sub = one("SELECT u.*, k.karaoke_name FROM submissions u JOIN kiosk_sessions k ON k.id=u.session_id WHERE u.id=? AND u.venue_id=?", in.getInt("submission_id"), vid);
        if (sub == null) throw new Fail(404, "unknown submission");
        if (!sub.getString("status").equals("pending")) throw new Fail(409, "submission already " + sub.getString("status"));
        switch (in.optString("decision"))
        {
            case "approve":
                String name = in.optString("karaoke_name", "").isEmpty() ? sub.getString("karaoke_name") : in.getString("karaoke_name");
                int cmd = command(vid, "QUEUE", new JSONObject().put("singer_name", name).put("song_hash", sub.getString("song_hash")).put("submission_id", sub.getInt("id")));
                update("UPDATE submissions SET status='approved', command_id=? WHERE id=?", cmd, sub.getInt("id"));
                return ok().put("status", "approved").put("rotation_command_id", cmd);
            case "reject":
                update("UPDATE submissions SET status='rejected' WHERE id=?", sub.getInt("id"));
                return ok().put("status", "rejected");
        }
        throw new Fail(400, "decision must be approve or reject");
    }

    /** Bans the singer and, by the devices their sessions used (never by IP, which a bar's WiFi shares), those singers' other names. */
    private JSONObject rejectSimilar(int vid, JSONObject singer) throws Exception
    {
        banSinger(vid, singer, "reject_similar");
        for (JSONObject k : rows("SELECT id FROM kiosk_sessions WHERE venue_id=? AND singer_id=?", vid, singer.getInt("id")))
            ban(vid, "session", k.getInt("id"), "reject_similar");
        List<JSONObject> similar = rows("SELECT DISTINCT s.* FROM kiosk_sessions k1 JOIN kiosk_sessions k2 ON k2.venue_id=k1.venue_id AND k2.device=k1.device"
                + " JOIN singers s ON s.id=k2.singer_id WHERE k1.venue_id=? AND k1.singer_id=? AND k1.device<>'' AND s.id<>k1.singer_id", vid, singer.getInt("id"));
        for (JSONObject s : similar)
        {
            banSinger(vid, s, "reject_similar");
            update("INSERT INTO heuristic_events (venue_id, kind, detail) VALUES (?, 'reject_similar', ?)", vid, s.getString("karaoke_name") + " shares a device with " + singer.getString("karaoke_name"));
        }
        int added = 0;
        if (one("SELECT id FROM filters WHERE venue_id=? AND match_type='exact' AND pattern=?", vid, singer.getString("karaoke_name")) == null)
            added = update("INSERT INTO filters (venue_id, pattern, match_type, action) VALUES (?, ?, 'exact', 'reject')", vid, singer.getString("karaoke_name"));
        return ok().put("similar_banned_count", similar.size()).put("blacklist_entries_added", added);
    }

    private void banSinger(int vid, JSONObject singer, String reason) throws SQLException
    {
        int id = singer.getInt("id");
        ban(vid, "singer", id, reason);
        update("UPDATE submissions SET status='rejected' WHERE singer_id=? AND status='pending'", id);
        command(vid, "SINGER_STATUS_CHANGED", new JSONObject().put("cloud_singer_id", id).put("status", "banned"));
    }

    private void ban(int vid, String kind, int target, String reason) throws SQLException
    {
        if (!banned(vid, kind, target)) update("INSERT INTO bans (venue_id, kind, target_id, reason) VALUES (?, ?, ?, ?)", vid, kind, target, reason);
    }

    private boolean banned(int vid, String kind, Object target) throws SQLException
    {
        return one("SELECT id FROM bans WHERE venue_id=? AND kind=? AND target_id=?", vid, kind, target) != null;
    }

    private List<JSONObject> sessions(int vid) throws SQLException
    {
        return rows("SELECT k.id, k.display_name, k.karaoke_name, k.client_ip_tail, k.singer_id, " + SESSION_STATUS + " AS status"
                + " FROM kiosk_sessions k WHERE k.venue_id=? AND k.created_at > NOW() - INTERVAL 12 HOUR ORDER BY k.id", vid);
    }

    /** Tonight's singers; songs sung come from the last playlist the venue pushed. */
    private List<JSONObject> singers(JSONObject v) throws SQLException
    {
        JSONArray played = v.isNull("queue_state") ? null : new JSONObject(v.getString("queue_state")).optJSONArray("playlist_snapshot");
        List<JSONObject> out = rows("SELECT s.id AS cloud_singer_id, s.local_db_id, s.karaoke_name, s.photo_url, s.last_active,"
                + " COALESCE((SELECT 'banned' FROM bans b WHERE b.venue_id=s.venue_id AND b.kind='singer' AND b.target_id=s.id LIMIT 1),'active') AS status,"
                + " (SELECT COUNT(*) FROM submissions u WHERE u.singer_id=s.id) AS songs_requested"
                + " FROM singers s WHERE s.venue_id=? AND s.last_active > NOW() - INTERVAL 12 HOUR ORDER BY s.karaoke_name", v.getInt("id"));
        for (JSONObject s : out)
        {
            int sung = 0;
            for (int i = 0; played != null && i < played.length(); i++)
            {
                JSONObject e = played.getJSONObject(i);
                if (e.optBoolean("played") && s.getString("karaoke_name").equals(e.optString("singer_name"))) sung++;
            }
            s.put("songs_sung", sung).put("pairing_pending", s.getInt("local_db_id") == 0);
        }
        return out;
    }

    private JSONObject session(int vid, int id) throws SQLException
    {
        JSONObject k = one("SELECT k.*, " + SESSION_STATUS + " AS status FROM kiosk_sessions k WHERE k.id=? AND k.venue_id=?", id, vid);
        if (k == null) throw new Fail(404, "unknown session");
        return k;
    }

    private JSONObject singer(int vid, int id) throws SQLException
    {
        JSONObject s = one("SELECT * FROM singers WHERE id=? AND venue_id=?", id, vid);
        if (s == null) throw new Fail(404, "unknown singer");
        return s;
    }

    private int command(int vid, String type, JSONObject payload) throws SQLException
    {
        return insert("INSERT INTO commands (venue_id, command_type, payload) VALUES (?, ?, ?)", vid, type, payload.toString());
    }

    /**
     * The singers' side of a claim link: GET shows the venue queue, the session's submissions
     * (session_id=) or catalog matches (q=); POST {action:"join", karaoke_name, display_name, device}
     * opens a session, POST {action:"submit", session_id, song_hash} asks for a song.
     */
    private JSONObject claim(HttpExchange ex, String token, byte[] raw) throws Exception
    {
        JSONObject t = one("SELECT v.id, v.name, v.queue_state FROM kiosk_tokens t JOIN venues v ON v.id=t.venue_id"
                + " WHERE t.token=? AND t.expires_at > NOW() - INTERVAL 60 SECOND AND v.status='active'", token);
        if (t == null) throw new Fail(404, "claim link expired");
        int vid = t.getInt("id");
        if (ex.getRequestMethod().equals("GET"))
        {
            JSONObject out = ok().put("venue_name", t.opt("name"))
                    .put("queue", t.isNull("queue_state") ? new JSONArray() : new JSONObject(t.getString("queue_state")).optJSONArray("queue"));
            if (param(ex, "q") != null)
                out.put("songs", rows("SELECT hash, artist, title FROM catalog_songs WHERE venue_id=? AND CONCAT(artist, ' ', title) LIKE ? ORDER BY artist, title LIMIT 50", vid, "%" + param(ex, "q") + "%"));
            if (param(ex, "session_id") != null)
                out.put("submissions", rows("SELECT id, song_hash, status, message FROM submissions WHERE venue_id=? AND session_id=? ORDER BY id", vid, param(ex, "session_id")));
            return out;
        }
        JSONObject in = json(raw);
        if (in.optString("action").equals("join"))
        {
            String name = in.optString("karaoke_name").trim();
            if (name.isEmpty()) throw new Fail(400, "karaoke_name required");
            String flag = null;
            for (JSONObject f : rows("SELECT * FROM filters WHERE venue_id=?", vid))
            {
                String p = f.getString("pattern");
                boolean hit = switch (f.getString("match_type"))
                {
                    case "exact" -> name.equalsIgnoreCase(p);
                    case "regex" -> Pattern.compile(p, Pattern.CASE_INSENSITIVE).matcher(name).find();
                    default -> name.toLowerCase().contains(p.toLowerCase());
                };
                if (hit && f.getString("action").equals("reject")) throw new Fail(403, "that name is not allowed here");
                if (hit) flag = "filter " + f.getInt("id") + ": " + p;
            }
            JSONObject s = one("SELECT * FROM singers WHERE venue_id=? AND karaoke_name=?", vid, name);
            int sid = s != null ? s.getInt("id") : insert("INSERT INTO singers (venue_id, karaoke_name) VALUES (?, ?)", vid, name);
            if (banned(vid, "singer", sid)) throw new Fail(403, "banned");
            String ip = ex.getRemoteAddress().getAddress().getHostAddress();
            int kid = insert("INSERT INTO kiosk_sessions (venue_id, display_name, karaoke_name, client_ip_tail, device, singer_id) VALUES (?, ?, ?, ?, ?, ?)",
                    vid, in.optString("display_name", name), name, "…" + ip.substring(Math.max(0, ip.length() - 4)), in.optString("device"), sid);
            if (flag != null) update("INSERT INTO heuristic_review_queue (venue_id, session_id, reason) VALUES (?, ?, ?)", vid, kid, flag);
            update("UPDATE singers SET last_active=NOW() WHERE id=?", sid);
            if (s == null || s.getInt("local_db_id") == 0)
                command(vid, "SINGER_IDENTIFIED", new JSONObject().put("cloud_singer_id", sid).put("karaoke_name", name).put("photo_url", ""));
            return ok().put("session_id", kid).put("cloud_singer_id", sid);
        }
        JSONObject k = session(vid, in.getInt("session_id"));
        if (!k.getString("status").equals("active") || banned(vid, "singer", k.get("singer_id"))) throw new Fail(403, "banned");
        if (one("SELECT hash FROM catalog_songs WHERE venue_id=? AND hash=?", vid, in.optString("song_hash")) == null) throw new Fail(404, "song not in this venue's catalog");
        if (limited("submit:" + k.getInt("id"), 5, 3600)) throw new Fail(429, "too many songs requested this hour");
        int id = insert("INSERT INTO submissions (venue_id, session_id, singer_id, song_hash) VALUES (?, ?, ?, ?)", vid, k.getInt("id"), k.get("singer_id"), in.getString("song_hash"));
        update("UPDATE singers SET last_active=NOW() WHERE id=?", k.get("singer_id"));
        return ok().put("submission_id", id).put("status", "pending");
    }

    // ── Helpers ──

    private boolean limited(String bucket, int max, int windowSec) throws SQLException
    {
        update("INSERT INTO rate_limit_counters (bucket, hits, window_start) VALUES (?, 1, NOW()) ON DUPLICATE KEY UPDATE"
                + " hits=IF(window_start < NOW() - INTERVAL ? SECOND, 1, hits + 1), window_start=IF(window_start < NOW() - INTERVAL ? SECOND, NOW(), window_start)",
                bucket, windowSec, windowSec);
        return one("SELECT hits FROM rate_limit_counters WHERE bucket=?", bucket).getInt("hits") > max;
    }

    private static JSONObject ok() { return new JSONObject().put("ok", true); }

    private static JSONObject json(byte[] raw) { return new JSONObject(new String(raw, StandardCharsets.UTF_8)); }

    private static String param(HttpExchange ex, String name)
    {
        String q = ex.getRequestURI().getRawQuery();
        for (String kv : q == null ? new String[0] : q.split("&"))
            if (kv.startsWith(name + "=")) return URLDecoder.decode(kv.substring(name.length() + 1), StandardCharsets.UTF_8);
        return null;
    }

    private static String hex(int bytes)
    {
        byte[] b = new byte[bytes];
        RANDOM.nextBytes(b);
        return hex(b);
    }

    private static String hex(byte[] b)
    {
        StringBuilder sb = new StringBuilder();
        for (byte x : b) sb.append(String.format("%02x", x));
        return sb.toString();
    }

    private static void bind(PreparedStatement ps, Object... args) throws SQLException
    {
        for (int i = 0; i < args.length; i++) ps.setObject(i + 1, args[i]);
    }

    private List<JSONObject> rows(String sql, Object... args) throws SQLException
    {
        try (PreparedStatement ps = db.prepareStatement(sql))
        {
            bind(ps, args);
            try (ResultSet rs = ps.executeQuery())
            {
                ResultSetMetaData md = rs.getMetaData();
                List<JSONObject> out = new ArrayList<>();
                while (rs.next())
                {
                    JSONObject o = new JSONObject();
                    for (int i = 1; i <= md.getColumnCount(); i++)
                    {
                        Object val = rs.getObject(i);
                        if (val instanceof Timestamp ts) val = ts.toLocalDateTime().toString();
                        else if (val instanceof java.time.temporal.Temporal) val = val.toString();
                        o.put(md.getColumnLabel(i), val == null ? JSONObject.NULL : val);
                    }
                    out.add(o);
                }
                return out;
            }
        }
    }

    private JSONObject one(String sql, Object... args) throws SQLException
    {
        List<JSONObject> r = rows(sql, args);
        return r.isEmpty() ? null : r.get(0);
    }

    private int update(String sql, Object... args) throws SQLException
    {
        try (PreparedStatement ps = db.prepareStatement(sql))
        {
            bind(ps, args);
            return ps.executeUpdate();
        }
    }

    private int insert(String sql, Object... args) throws SQLException
    {
        try (PreparedStatement ps = db.prepareStatement(sql, Statement.RETURN_GENERATED_KEYS))
        {
            bind(ps, args);
            ps.executeUpdate();
            try (ResultSet rs = ps.getGeneratedKeys())
            {
                rs.next();
                return rs.getInt(1);
            }
        }
    }
}
