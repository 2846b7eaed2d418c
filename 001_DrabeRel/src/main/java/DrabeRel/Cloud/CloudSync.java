/*
 * Links the local karaoke app to a cloud service. start() either registers the venue or reuses a
 * configured venue ID. It then uploads the song catalog when the catalog's MD5 fingerprint differs
 * from the cloud's, and begins polling on a single daemon thread. Each poll fetches commands,
 * sends each one by type to a handler that reads or changes the singer database, the enqueue
 * engine or the playlist engine, and pushes the results back. Every push also carries a playlist
 * snapshot and any singer credit balances that changed. configure() must come before start(), and
 * setEnqueueEngine() must be called before QUEUE or song-replace commands can succeed.
 */
package DrabeRel.Cloud;

import DrabeRel.Config.BribeConfigPane;
import DrabeRel.Database.DatabaseManager;
import DrabeRel.Database.SingerDatabaseEntry;
import DrabeRel.Enqueue.EnqueueEngine;
import DrabeRel.Main;
import DrabeRel.Playlist.BribeTableEntry;
import DrabeRel.Playlist.PlaylistEntry;
import DrabeRel.Singer.Song;
import DrabeRel.Utils.Hash;
import DrabeRel.Utils.Msg;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class CloudSync
{
    /**
     * Built on every call, so whatever base URL CloudHttpClient returns at that moment is used,
     * with "/api" appended.
     */
    private static String CLOUD_BASE() { return CloudHttpClient.getBaseUrl() + "/api"; }

    /**
     * Used as a fixed delay, measured from the end of one poll to the start of the next, so a slow
     * request pushes the next poll back instead of overlapping it.
     */
    private static final int POLL_INTERVAL_MS = 1500;

    private String venueName;
    private String apiSecret;
    /**
     * Stays -1 until register() sets it; every reader falls back to CloudConfigPane.VENUE_ID while
     * this is not positive.
     */
    private int venueId = -1;
    /**
     * Filled only when the server registers the venue; reset to empty when a configured venue ID
     * is reused.
     */
    private String dailyToken = "";
    /**
     * Volatile because shutdown() writes it from a different thread than the poller, which checks
     * it at the top of each run.
     */
    private volatile boolean running = false;
    /**
     * Null until startPolling() runs; shutdown() checks for that.
     */
    private java.util.concurrent.ScheduledExecutorService poller;
    private final DatabaseManager dbm;
    /**
     * May be null; QUEUE and song-replace commands answer "Enqueue engine not ready" until it is
     * set.
     */
    private EnqueueEngine ee;

    public CloudSync(DatabaseManager dbm)
    {
        this.dbm = dbm;
    }

    /**
     * Only stores the credentials; nothing contacts the server until start() or registerVenue()
     * runs.
     */
    public void configure(String venueName, String apiSecret)
    {
        this.venueName = venueName;
        this.apiSecret = apiSecret;
    }

    public void setEnqueueEngine(EnqueueEngine ee)
    {
        this.ee = ee;
    }

    public String getDailyToken() { return dailyToken; }
    public int getVenueId() { return venueId; }
    public boolean isRunning() { return running; }

    /**
     * Needs both configure() values to be set; otherwise it logs and returns without touching the
     * network.
     */
    public void start()
    {
        if (venueName == null || apiSecret == null)
        {
            System.out.println("[CloudSync] Not configured - skipping");
            return;
        }
        System.out.println("[CloudSync] Starting - venue: " + venueName);
        try
        {
            // If register() throws, control jumps to the catch and polling never starts.
            // syncCatalog() catches its own errors, so a failed catalog upload still lets polling
            // begin.
            register();
            syncCatalog();
            startPolling();
            System.out.println("[CloudSync] Online - token: " + dailyToken + " (venue " + venueId + ")");
        }
        catch (Exception e)
        {
            System.out.println("[CloudSync] Start failed: " + e.getMessage());
            e.printStackTrace(System.out);
        }
    }

    /**
     * Clears running first, so a poll that is already scheduled returns at once. Then it waits up
     * to 3 seconds for the poller. It can be called before start(), because poller is
     * null-checked.
     */
    public void shutdown()
    {
        running = false;
        if (poller != null)
        {
            poller.shutdown();
            try { poller.awaitTermination(3, java.util.concurrent.TimeUnit.SECONDS); } catch (InterruptedException ignored) { System.err.println("[WARN] Caught " + ignored.getMessage()); }
        }
        System.out.println("[CloudSync] Shutdown");
    }

    /**
     * Has two paths: a positive configured venue ID is reused with no network call; otherwise the
     * venue is registered with the server and both venueId and dailyToken come from the reply.
     */
    private void register() throws Exception
    {
        // If a venue is already configured in CloudConfigPane, use that ID directly
        // instead of registering with the server.
        int existingVenueId = CloudConfigPane.VENUE_ID;
        // The configured ID takes priority even when new credentials were just given, so
        // registerVenue() then reports this ID with an empty token.
        if (existingVenueId > 0)
        {
            venueId = existingVenueId;
            dailyToken = "";
            System.out.println("[CloudSync] register() skipped — already registered as venue " + existingVenueId);
            return;
        }

        JSONObject body = new JSONObject();
        body.put("action", "register");
        body.put("name", venueName);
        body.put("api_secret", apiSecret);
        // Sends the JVM's default time zone ID along with the name and secret.
        body.put("timezone", java.util.TimeZone.getDefault().getID());
        // withSecret is false here because the secret already travels in the JSON body rather than
        // in a header.
        JSONObject resp = postJson(CLOUD_BASE() + "/venue.php", body, false);
        // getInt and getString throw when the reply lacks either key, and start() or
        // registerVenue() then reports that as a failure.
        venueId = resp.getInt("venue_id");
        dailyToken = resp.getString("daily_token");
    }

    /**
     * Stores the credentials before trying to register, so they stay set even when registration
     * fails. Errors come back as a failed Msg instead of being thrown.
     */
    public Msg registerVenue(String venueName, String apiSecret)
    {
        if (venueName == null || venueName.isEmpty() || apiSecret == null || apiSecret.isEmpty())
            return new Msg(false, "Venue name and API secret are required");
        this.venueName = venueName;
        this.apiSecret = apiSecret;
        try
        {
            register();
            return new Msg(true, "Registered as venue " + venueId + " (token " + dailyToken + ")");
        }
        catch (Exception e)
        {
            return new Msg(false, "Registration failed: " + e.getMessage());
        }
    }

    // Sync progress reporting for an optional listener.
    public enum SyncState { IDLE, CHECKING, UPLOADING, COMPLETE, FAILED }
    /**
     * Immutable record passed to the listener: the sync stage, a song count and a human-readable
     * message.
     */
    public static final class SyncProgress
    {
        public final SyncState state;
        public final int totalSongs;
        public final String message;
        public SyncProgress(SyncState s, int n, String m) { state = s; totalSongs = n; message = m; }
    }
    /**
     * Static, so one listener is shared by every CloudSync instance; volatile so a listener set
     * from another thread is seen by the syncing thread.
     */
    public static volatile java.util.function.Consumer<SyncProgress> syncProgressListener = null;
    /**
     * Reads the field once into a local so a concurrent reset to null cannot cause a null
     * dereference. Listener exceptions are swallowed so progress reporting can never abort a sync.
     */
    private static void emitProgress(SyncState state, int n, String m)
    {
        java.util.function.Consumer<SyncProgress> l = syncProgressListener;
        if (l != null)
        {
            try { l.accept(new SyncProgress(state, n, m)); }
            catch (Throwable ignored) {}
        }
    }

    /**
     * Sends CHECKING, then either COMPLETE (nothing to do) or UPLOADING followed by COMPLETE, or
     * FAILED on any exception; the song list is read once and used for both the hash and the
     * upload.
     */
    public void syncCatalog()
    {
        try
        {
            ArrayList<Song> songs = dbm.mdb.getSongDatabase();
            if (songs == null || songs.isEmpty())
            {
                System.out.println("[CloudSync] No songs to sync");
                emitProgress(SyncState.COMPLETE, 0, "No songs to sync");
                return;
            }

            emitProgress(SyncState.CHECKING, songs.size(), "Checking catalog hash…");
            // The fingerprint is the MD5 of all song hashes joined in list order. Song hashes "ab"
            // and "cd" hash the string "abcd", so the same songs in a different order give a
            // different fingerprint and a full upload.
            StringBuilder hashInput = new StringBuilder();
            for (Song s : songs)
            {
                hashInput.append(s.getSongHash());
            }
            String catalogHash = md5(hashInput.toString());

            // Prefers the ID that register() obtained and falls back to the configured ID.
            int syncVenueId = venueId > 0 ? venueId : CloudConfigPane.VENUE_ID;

            // First check if sync is needed
            JSONObject check = CloudHttpClient.syncCatalogCheck(syncVenueId, catalogHash);
            // A reply without needs_sync counts as true, so an unclear answer leads to an upload
            // rather than a skip.
            if (!check.optBoolean("needs_sync", true))
            {
                System.out.println("[CloudSync] Catalog up to date (" + songs.size() + " songs)");
                emitProgress(SyncState.COMPLETE, songs.size(), "Catalog up to date");
                return;
            }

            // Upload full catalog
            emitProgress(SyncState.UPLOADING, songs.size(), "Uploading " + songs.size() + " songs…");
            // The whole catalog goes in one request, each song as its hash, artist, title and
            // cdid.
            JSONArray songsArr = new JSONArray();
            for (Song s : songs)
            {
                JSONObject so = new JSONObject();
                so.put("hash", s.getSongHash());
                so.put("artist", s.getArtistName());
                so.put("title", s.getSongTitle());
                so.put("cdid", s.getCDID());
                songsArr.put(so);
            }
            JSONObject resp = CloudHttpClient.syncCatalogFull(syncVenueId, catalogHash, songsArr);
            // The count reported is the server's "synced" value, defaulting to 0 when absent, not
            // the local list size.
            int synced = resp.optInt("synced", 0);
            System.out.println("[CloudSync] Catalog synced: " + synced + " songs");
            emitProgress(SyncState.COMPLETE, synced, "Synced " + synced + " songs");
        }
        catch (Exception e)
        {
            // Failures are reported to the listener as FAILED with a count of 0 and are not
            // rethrown, so start() still goes on to polling.
            System.out.println("[CloudSync] Catalog sync failed: " + e.getMessage());
            e.printStackTrace(System.out);
            emitProgress(SyncState.FAILED, 0, e.getMessage());
        }
    }

    /**
     * Sets running before the executor exists, so the first scheduled run passes the guard in
     * pollOnce().
     */
    private void startPolling()
    {
        running = true;
        // A single daemon thread, so polling never keeps the JVM alive on exit and runs of
        // pollOnce() never overlap.
        poller = java.util.concurrent.Executors.newSingleThreadScheduledExecutor(r ->
        {
            Thread t = new Thread(r, "CloudSync-Poller");
            t.setDaemon(true);
            return t;
        });
        // Initial delay 0 makes the first poll run immediately. pollOnce() catching its exceptions
        // matters here, because a scheduled task that throws is not run again.
        poller.scheduleWithFixedDelay(this::pollOnce, 0, POLL_INTERVAL_MS, java.util.concurrent.TimeUnit.MILLISECONDS);
    }

    private void pollOnce()
    {
        // Drops any run that was already queued when shutdown() cleared the flag.
        if (!running) return;
        try
        {
            int pollVenueId = venueId > 0 ? venueId : CloudConfigPane.VENUE_ID;
            JSONObject resp = CloudHttpClient.poll(pollVenueId);
            // A reply without "ok" counts as success. On ok=false, the error is logged unless it
            // mentions "Connection", which keeps the log quiet while offline, and no state is
            // pushed that round.
            if (!resp.optBoolean("ok", true))
            {
                String err = resp.optString("error", "poll returned ok=false");
                if (!err.contains("Connection"))
                {
                    System.out.println("[CloudSync] Poll error: " + err);
                }
                return;
            }
            JSONArray commands = resp.optJSONArray("commands");
            // Even with no commands, the state push still runs, so the cloud gets a fresh queue
            // snapshot about every 1.5 seconds.
            if (commands == null || commands.length() == 0)
            {
                // Still push the queue state when there are no commands
                pushQueueState(new JSONArray());
                return;
            }

            System.out.println("[CloudSync] Received " + commands.length() + " command(s)");
            JSONArray responses = new JSONArray();
            for (int i = 0; i < commands.length(); i++)
            {
                JSONObject cmd = commands.getJSONObject(i);
                // A command lacking id or command_type throws out of the loop to the outer catch,
                // so nothing is pushed for this poll.
                int cmdId = cmd.getInt("id");
                String type = cmd.getString("command_type");
                JSONObject payload = cmd.optJSONObject("payload");
                if (payload == null) payload = new JSONObject();

                System.out.println("[CloudSync] Processing: " + type + " #" + cmdId);
                // processCommand() never throws. Each result is wrapped with its cmd_id, its own
                // success flag (false when absent) and the full handler reply.
                JSONObject result = processCommand(type, payload);
                JSONObject r = new JSONObject();
                r.put("cmd_id", cmdId);
                r.put("success", result.optBoolean("success", false));
                r.put("result", result);
                responses.put(r);
            }
            pushQueueState(responses);
        }
        catch (Exception e)
        {
            // Exceptions with a null message, and connection failures, are not logged.
            if (e.getMessage() != null && !e.getMessage().contains("Connection"))
            {
                System.err.println("[CloudSync] Poll error: " + e.getMessage());
            }
        }
    }

    /**
     * Sends each command type to its handler; QUEUE_REPLACE and REPLACE_SONG share one handler.
     * Unknown types and any exception become a success=false result, so one bad command never
     * stops the rest of the batch.
     */
    private JSONObject processCommand(String type, JSONObject payload)
    {
        try
        {
            return switch (type)
            {
                case "AUTH" -> processAuth(payload);
                case "QUEUE" -> processQueue(payload);
                case "PHOTO" -> processPhoto(payload);
                case "BRIBE_TABLE" -> processBribeTable(payload);
                case "BRIBE" -> processBribe(payload);
                case "QUEUE_REPLACE" -> processReplaceSong(payload);
                case "REPLACE_SONG" -> processReplaceSong(payload);
                case "SINGER_IDENTIFIED" -> processSingerIdentified(payload);
                case "SINGER_STATUS_CHANGED" -> processSingerStatusChanged(payload);
                default ->
                {
                    JSONObject r = new JSONObject();
                    r.put("success", false);
                    r.put("message", "Unknown command: " + type);
                    yield r;
                }
            };
        }
        catch (Exception e)
        {
            JSONObject r = new JSONObject();
            r.put("success", false);
            r.put("message", "Error: " + e.getMessage());
            return r;
        }
    }

    // ═══ AUTH ═══
    // Resolves a singer by hash (returning singers) or by name, creating a local
    // entry when none exists and migrating stored hashes to SHA1(name).
    private JSONObject processAuth(JSONObject payload)
    {
        JSONObject result = new JSONObject();
        String name = payload.optString("name", "");
        boolean returning = payload.optBoolean("returning", false);
        // Null when the key is missing, so the returning branch only runs when a non-empty hash is
        // actually sent.
        String existingHash = payload.optString("singer_hash", null);

        String canonicalHash;
        // If hashing throws, canonicalHash stays empty. That skips every hash migration below and
        // gives new entries an empty hash.
        try { canonicalHash = Hash.SHA1(name); } catch (Exception e) { canonicalHash = ""; }

        // Both the returning flag and a non-empty hash are required for this branch; otherwise the
        // singer is resolved by name alone in the else branch.
        if (returning && existingHash != null && !existingHash.isEmpty())
        {
            // Returning singer — try the given hash, then the canonical hash, then the name
            SingerDatabaseEntry sde = dbm.sdb.getUserByHash(existingHash);
            // Lookups run in a fixed order: the given hash, then the canonical hash, then the
            // name. The first hit wins.
            if (sde == null && !canonicalHash.isEmpty())
                sde = dbm.sdb.getUserByHash(canonicalHash);
            if (sde == null)
                sde = dbm.sdb.getUserByName(name);
            if (sde == null)
            {
                sde = new SingerDatabaseEntry(name);
                sde.singerHash = canonicalHash;
                sde.status = "ACTIVE";
                dbm.sdb.addNewUser(sde);
                System.out.println("[CloudSync] AUTH: created local entry for returning singer: " + name);
            }
            else if (!canonicalHash.isEmpty() && !sde.singerHash.equals(canonicalHash))
            {
                System.out.println("[CloudSync] AUTH: migrating hash for returning " + name);
                // Updates the stored row, keyed by its old hash, then mirrors the change in memory
                // so the reply carries the new hash.
                dbm.sdb.updateSingerHash(sde.singerHash, canonicalHash);
                sde.singerHash = canonicalHash;
            }
            result.put("success", true);
            result.put("singer_hash", sde.singerHash);
            result.put("message", "Welcome back, " + name + "!");
        }
        else
        {
            // A missing name arrives as the empty string and goes through the same
            // lookup-or-create steps.
            SingerDatabaseEntry sde = dbm.sdb.getUserByName(name);
            if (sde != null)
            {
                // Local singer record exists — reuse it
                if (!canonicalHash.isEmpty() && !sde.singerHash.equals(canonicalHash))
                {
                    System.out.println("[CloudSync] AUTH: migrating hash for " + name + " from " + sde.singerHash + " to " + canonicalHash);
                    // Same migration as the returning branch: the row found by name is re-keyed to
                    // SHA1 of the name before its hash is returned.
                    dbm.sdb.updateSingerHash(sde.singerHash, canonicalHash);
                    sde.singerHash = canonicalHash;
                }
                result.put("success", true);
                result.put("singer_hash", sde.singerHash);
                result.put("message", "Welcome back, " + name + "!");
            }
            else
            {
                // New singer — register locally
                sde = new SingerDatabaseEntry(name);
                sde.singerHash = canonicalHash;
                sde.status = "ACTIVE";
                dbm.sdb.addNewUser(sde);
                result.put("success", true);
                result.put("singer_hash", sde.singerHash);
                result.put("message", "Welcome, " + name + "!");
                System.out.println("[CloudSync] AUTH: new singer: " + name + " hash=" + sde.singerHash);
            }
        }

        System.out.println("[CloudSync] AUTH: " + name + " -> " + result.optString("message"));
        return result;
    }

    // ═══ QUEUE ═══
    private JSONObject processQueue(JSONObject payload)
    {
        JSONObject result = new JSONObject();
        String singerName = payload.optString("singer_name", "");
        String songHash = payload.optString("song_hash", "");

        // Checked before reading the enqueue engine so the cloud gets a clear reply instead of an
        // exception message.
        if (ee == null)
        {
            result.put("success", false);
            result.put("message", "Enqueue engine not ready");
            return result;
        }

        try
        {
            // success and the failure message come straight from the returned Msg.
            Msg msg = ee.enqueueSingerSongByName(singerName, songHash, 0, 0, "CLOUD");
            result.put("success", msg.status);
            if (msg.status)
            {
                // The song lookup only builds the reply text. A song missing from the catalog
                // shows as "Unknown", but the enqueue still counts as a success.
                Song song = dbm.mdb.getSongByHash(songHash);
                String title = song != null ? song.getSongTitle() : "Unknown";
                result.put("message", "Queued: " + title);
                // Extract [PLEHASH]=<hash> from enqueue success message
                String entryHash = extractPleHash(msg.message);
                // entry_hash is added only when the marker was found, so the reply can succeed
                // without it.
                if (!entryHash.isEmpty())
                    result.put("entry_hash", entryHash);
                System.out.println("[CloudSync] QUEUE OK: " + singerName + " -> " + title);
            }
            else
            {
                result.put("message", msg.message);
                System.out.println("[CloudSync] QUEUE FAIL: " + msg.message);
            }
        }
        catch (Exception e)
        {
            result.put("success", false);
            result.put("message", "Queue error: " + e.getMessage());
        }
        return result;
    }

    /**
     * Returns the run of hex digits right after the marker and stops at the first other character:
     * "ok [PLEHASH]=3fA9 done" gives "3fA9". A null message, a missing marker, or a non-hex
     * character straight after the marker gives "".
     */
    private static String extractPleHash(String msg)
    {
        if (msg == null) return "";
        int i = msg.indexOf("[PLEHASH]=");
        if (i < 0) return "";
        int j = i + "[PLEHASH]=".length();
        int end = j;
        while (end < msg.length())
        {
            char c = msg.charAt(end);
            if ((c >= '0' && c <= '9') || (c >= 'a' && c <= 'f') || (c >= 'A' && c <= 'F')) end++;
            else break;
        }
        return msg.substring(j, end);
    }

    // ═══ REPLACE/UPDATE SONG ═══
    private JSONObject processReplaceSong(JSONObject payload)
    {
        JSONObject result = new JSONObject();
        String entryHash = payload.optString("entry_hash", "");
        String songHash = payload.optString("song_hash", "");

        if (ee == null)
        {
            result.put("success", false);
            result.put("message", "Enqueue engine not ready");
            return result;
        }

        try
        {
            // Look up the playlist entry to get the singer hash
            PlaylistEntry ple = Main.pe.getPlaylistEntryFromHash(entryHash);
            // An entry hash that is not in the playlist gets a user-facing failure before the
            // enqueue engine is called.
            if (ple == null)
            {
                result.put("success", false);
                result.put("message", "Song not found in queue. It may have already been played.");
                return result;
            }

            String singerHash = ple.singerHash;
            // Only a boolean comes back, so a failure carries a generic retry message rather than
            // a reason.
            boolean success = ee.replaceSingerSong(entryHash, singerHash, songHash, 0, 0, "CLOUD");

            if (success)
            {
                Song song = dbm.mdb.getSongByHash(songHash);
                String title = song != null ? song.getSongTitle() : "Unknown";
                result.put("success", true);
                result.put("message", "Song changed to: " + title);
                // Echoes the entry hash from the request so the client can keep tracking the same
                // queue slot.
                result.put("entry_hash", entryHash);
                System.out.println("[CloudSync] REPLACE OK: " + ple.karaokeSingerName + " -> " + title);
            }
            else
            {
                result.put("success", false);
                result.put("message", "Could not change song. Try again.");
                System.out.println("[CloudSync] REPLACE FAIL for entry " + entryHash);
            }
        }
        catch (Exception e)
        {
            result.put("success", false);
            result.put("message", "Replace error: " + e.getMessage());
        }
        return result;
    }

    // ═══ SINGER_IDENTIFIED ═══
    // Links a cloud singer ID to a local singer row:
    //
    //   1. findByCloudSingerId(cloudId)   → exact pair, nothing to do.
    //   2. findByKaraokeName(name)        → local row exists but is unlinked.
    //                                       Backfill cloud_singer_id.
    //   3. neither                         → brand-new singer on this kiosk.
    //                                       Create minimal local row, backfill.
    //
    // After any of the three paths, the local ID is reconciled with the cloud.
    private JSONObject processSingerIdentified(JSONObject payload)
    {
        JSONObject result = new JSONObject();
        // A missing ID defaults to 0 and the name is trimmed, so both missing and blank values are
        // rejected by the check below.
        int cloudSingerId = payload.optInt("cloud_singer_id", 0);
        String karaokeName = payload.optString("karaoke_name", "").trim();
        // photo_url is read but not used
        String photoUrl = payload.optString("photo_url", "");

        if (cloudSingerId <= 0 || karaokeName.isEmpty())
        {
            result.put("success", false);
            result.put("message", "SINGER_IDENTIFIED missing cloud_singer_id or karaoke_name");
            return result;
        }

        try
        {
            // Even for an existing pair, the local ID is still pushed to the cloud in case the
            // cloud lacks it.
            SingerDatabaseEntry sde = dbm.sdb.findByCloudSingerId(cloudSingerId);
            if (sde != null)
            {
                reconcileLocalDbId(cloudSingerId, sde.dbID, karaokeName);
                result.put("success", true);
                result.put("message", "SINGER_IDENTIFIED existing pair: " + karaokeName + " (local=" + sde.dbID + ")");
                System.out.println("[CloudSync] " + result.optString("message"));
                return result;
            }

            sde = dbm.sdb.findByKaraokeName(karaokeName);
            if (sde != null)
            {
                // Stores the cloud ID on the row found by name before reconciling, so the next
                // SINGER_IDENTIFIED for this ID takes the first path.
                dbm.sdb.setCloudSingerId(sde.dbID, cloudSingerId);
                reconcileLocalDbId(cloudSingerId, sde.dbID, karaokeName);
                result.put("success", true);
                result.put("message", "SINGER_IDENTIFIED linked: " + karaokeName + " (cloud=" + cloudSingerId + ", local=" + sde.dbID + ")");
                System.out.println("[CloudSync] " + result.optString("message"));
                return result;
            }

            // Brand-new singer on this kiosk. Create a minimal local row whose
            // singerHash is SHA1(name).
            String canonicalHash;
            // Uses the same SHA1-of-name hash as AUTH; a hashing failure leaves it empty.
            try { canonicalHash = Hash.SHA1(karaokeName); } catch (Exception ignored) { canonicalHash = ""; }
            SingerDatabaseEntry fresh = new SingerDatabaseEntry(karaokeName);
            fresh.singerHash = canonicalHash;
            fresh.status = "ACTIVE";
            dbm.sdb.addNewUser(fresh);
            // Looks the row up again by name to get its dbID. If that finds nothing, the command
            // fails before any cloud ID is stored.
            sde = dbm.sdb.findByKaraokeName(karaokeName);
            if (sde == null)
            {
                result.put("success", false);
                result.put("message", "SINGER_IDENTIFIED local row creation failed for " + karaokeName);
                return result;
            }
            dbm.sdb.setCloudSingerId(sde.dbID, cloudSingerId);
            reconcileLocalDbId(cloudSingerId, sde.dbID, karaokeName);
            result.put("success", true);
            result.put("message", "SINGER_IDENTIFIED created: " + karaokeName + " (cloud=" + cloudSingerId + ", local=" + sde.dbID + ")");
            System.out.println("[CloudSync] " + result.optString("message"));
        }
        catch (Exception e)
        {
            result.put("success", false);
            result.put("message", "SINGER_IDENTIFIED error: " + e.getMessage());
            System.err.println("[CloudSync] SINGER_IDENTIFIED exception: " + e.getMessage());
        }
        return result;
    }

    /** Pushes a (cloud_id, local_dbID) pair to the cloud.
     *
     *  If the venue ID isn't known yet (CloudConfigPane.VENUE_ID <= 0), it
     *  skips without throwing. Failures are logged and never propagate. */
    public static void reconcileLocalDbId(int cloudSingerId, int localDbId, String karaokeNameForLog)
    {
        // Non-positive IDs return silently. Being static, it uses only the configured venue ID,
        // never an instance's registered venueId.
        if (cloudSingerId <= 0 || localDbId <= 0) return;
        try
        {
            int venueId = CloudConfigPane.VENUE_ID;
            if (venueId <= 0)
            {
                System.err.println("[CloudSync] reconcileLocalDbId: venueId not set yet — skipping for " + karaokeNameForLog);
                return;
            }
            JSONObject resp = CloudHttpClient.kioskSetLocalDbId(venueId, cloudSingerId, localDbId);
            // Success needs an explicit ok=true here, unlike the poll reply, where a missing "ok"
            // counts as success.
            if (resp != null && resp.optBoolean("ok", false))
            {
                // "unchanged" only changes the log line; both cases count as synced.
                if (resp.optBoolean("unchanged", false))
                {
                    System.out.println("[CloudSync] kioskSetLocalDbId already in sync for " + karaokeNameForLog
                            + " (cloud=" + cloudSingerId + ", local=" + localDbId + ")");
                }
                else
                {
                    System.out.println("[CloudSync] kioskSetLocalDbId → cloud updated for " + karaokeNameForLog
                            + " (cloud=" + cloudSingerId + ", local=" + localDbId + ")");
                }
            }
            else
            {
                System.err.println("[CloudSync] kioskSetLocalDbId FAILED for " + karaokeNameForLog
                        + " (cloud=" + cloudSingerId + ", local=" + localDbId + "): "
                        + (resp == null ? "null response" : resp.optString("error", "unknown")));
            }
        }
        catch (Throwable t)
        {
            // Catches Throwable so that nothing, not even an Error, reaches the caller.
            System.err.println("[CloudSync] reconcileLocalDbId crashed for " + karaokeNameForLog + ": " + t.getMessage());
        }
    }

    // ═══ SINGER_STATUS_CHANGED ═══
    // Maps the cloud status to a local status for the singer paired with the
    // given cloud ID. If the singer isn't paired locally, this is a no-op.
    private JSONObject processSingerStatusChanged(JSONObject payload)
    {
        JSONObject result = new JSONObject();
        int cloudSingerId = payload.optInt("cloud_singer_id", 0);
        // A missing status defaults to "active", which maps to ACTIVE.
        String cloudStatus = payload.optString("status", "active");
        if (cloudSingerId <= 0)
        {
            result.put("success", false);
            result.put("message", "SINGER_STATUS_CHANGED missing cloud_singer_id");
            return result;
        }
        // Matching ignores case: "Banned" becomes BANNED and "INACTIVE" becomes INACTIVE. Any
        // other string, known or not, becomes ACTIVE.
        String localStatus = cloudStatus.equalsIgnoreCase("banned") ? "BANNED"
                : cloudStatus.equalsIgnoreCase("inactive") ? "INACTIVE"
                : "ACTIVE";
        try
        {
            // Reports success even when no local singer is paired; the returned flag only chooses
            // the message.
            boolean flipped = dbm.sdb.setStatusFromCloud(cloudSingerId, localStatus);
            result.put("success", true);
            result.put("message", flipped
                    ? "SINGER_STATUS_CHANGED applied: cloud=" + cloudSingerId + " → " + localStatus
                    : "SINGER_STATUS_CHANGED no-op (not paired): cloud=" + cloudSingerId);
            System.out.println("[CloudSync] " + result.optString("message"));
        }
        catch (Exception e)
        {
            result.put("success", false);
            result.put("message", "SINGER_STATUS_CHANGED error: " + e.getMessage());
        }
        return result;
    }

    // ═══ PHOTO ═══
    private JSONObject processPhoto(JSONObject payload)
    {
        JSONObject result = new JSONObject();
        String photoUrl = payload.optString("photo_url", "");
        String singerHash = payload.optString("singer_hash", "");
        String singerName = payload.optString("singer_name", "");

        // Fall back to looking up singer hash by name if not provided
        if (singerHash.isEmpty() && !singerName.isEmpty())
        {
            SingerDatabaseEntry sde = dbm.sdb.getUserByName(singerName);
            if (sde != null)
                singerHash = sde.singerHash;
            else
            {
                try { singerHash = DrabeRel.Utils.Hash.SHA1(singerName); }
                catch (Exception ex) { singerHash = "unknown"; }
            }
        }

        // Empty only when neither a hash nor a name was sent.
        if (singerHash.isEmpty())
        {
            result.put("success", false);
            result.put("message", "No singer identifier for photo");
            return result;
        }

        // The identifier becomes a file name inside the photos folder, so values containing path
        // separators or ".." are refused.
        if (singerHash.contains("/") || singerHash.contains("\\") || singerHash.contains(".."))
        {
            result.put("success", false);
            result.put("message", "Invalid singer identifier for photo");
            return result;
        }

        try
        {
            // Checked after the identifier rules, so "No photo URL" only appears for a usable
            // identifier.
            if (photoUrl.isEmpty())
            {
                result.put("success", false);
                result.put("message", "No photo URL");
                return result;
            }
            // photo_url is appended to the cloud base URL, so it is a path on the cloud host
            // rather than a full URL.
            URL url = new URL(CloudHttpClient.getBaseUrl() + photoUrl);
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            conn.setRequestMethod("GET");
            conn.setConnectTimeout(10000);
            conn.setReadTimeout(10000);
            // Only status 200 counts as success; any other code, including other 2xx codes, is
            // reported as a failed download.
            if (conn.getResponseCode() == 200)
            {
                // The whole image is read into memory first, so an interrupted download leaves no
                // partial file behind.
                byte[] data; try (java.io.InputStream is = conn.getInputStream()) { data = is.readAllBytes(); }
                File photosDir = DrabeRel.Main.appFile("photos");
                if (!photosDir.exists()) photosDir.mkdirs();
                // Writes <singerHash>.jpg, replacing any earlier photo for the same singer.
                try (java.io.FileOutputStream fos = new java.io.FileOutputStream(new File(photosDir, singerHash + ".jpg")))
                {
                    fos.write(data);
                }
                result.put("success", true);
                result.put("message", "Photo saved");
                System.out.println("[CloudSync] PHOTO saved: " + singerHash + ".jpg");
            }
            else
            {
                result.put("success", false);
                result.put("message", "Photo download failed: HTTP " + conn.getResponseCode());
            }
        }
        catch (Exception e)
        {
            result.put("success", false);
            result.put("message", "Photo error: " + e.getMessage());
        }
        return result;
    }

    // ═══ BRIBE_TABLE ═══
    private JSONObject processBribeTable(JSONObject payload)
    {
        JSONObject result = new JSONObject();
        String entryHash = payload.optString("entry_hash", "");

        // Without the playlist engine there is no queue to price, so the command fails at once.
        if (Main.pe == null)
        {
            result.put("success", false);
            result.put("message", "Playlist engine not ready");
            return result;
        }

        try
        {
            // A null or empty table is a failure, so a successful reply always carries at least
            // one entry.
            ArrayList<BribeTableEntry> table = Main.pe.getBribeCostTable(entryHash);
            if (table == null || table.isEmpty())
            {
                result.put("success", false);
                result.put("message", "Cannot generate bribe cost table");
                return result;
            }

            JSONArray entries = new JSONArray();
            for (BribeTableEntry bte : table)
            {
                JSONObject e = new JSONObject();
                e.put("singer_name", bte.karaokeSingerName);
                e.put("song_title", bte.songTitle);
                e.put("entry_hash", bte.entryHash);
                // Costs pass through in cents exactly as the playlist engine computed them.
                e.put("cost_cents", bte.costToSkipCents);
                e.put("round", bte.round);
                e.put("locked", bte.locked);
                entries.put(e);
            }
            result.put("success", true);
            result.put("cost_table", entries);
            System.out.println("[CloudSync] BRIBE_TABLE: " + table.size() + " entries for " + entryHash);
        }
        catch (Exception e)
        {
            result.put("success", false);
            result.put("message", "Bribe table error: " + e.getMessage());
        }
        return result;
    }

    // ═══ BRIBE ═══
    private JSONObject processBribe(JSONObject payload)
    {
        JSONObject result = new JSONObject();
        String singerHash = payload.optString("singer_hash", "");
        String entryHash = payload.optString("entry_hash", "");
        String skipHash = payload.optString("skip_hash", "");
        // A missing cost defaults to 0 and is still sent to the engine, which decides whether it
        // is accepted.
        int cost = payload.optInt("cost", 0);

        if (Main.pe == null)
        {
            result.put("success", false);
            result.put("message", "Playlist engine not ready");
            return result;
        }

        try
        {
            // Prefer the singer hash of the playlist entry when it exists
            PlaylistEntry ple = Main.pe.getPlaylistEntryFromHash(entryHash);
            // The queued entry's own singer hash overrides the payload; the payload's hash is used
            // only when the entry is not found.
            if (ple != null)
                singerHash = ple.singerHash;

            // cost arrives in cents, as the request takes it
            Msg msg = Main.pe.processBribeRequest(String.valueOf(cost), singerHash, entryHash, skipHash);
            result.put("success", msg.status);
            // On success the engine's message is replaced with a fixed short text; on failure it
            // is passed through unchanged.
            result.put("message", msg.status ? "Moved up!" : msg.message);
            System.out.println("[CloudSync] BRIBE " + (msg.status ? "OK" : "FAIL") + ": " + msg.message);
        }
        catch (Exception e)
        {
            result.put("success", false);
            result.put("message", "Bribe error: " + e.getMessage());
        }
        return result;
    }

    // Per-singer credit balance cache — only push diffs to avoid flooding every poll.
    // A singer is sent on first sight and whenever their balance changes.
    private final java.util.Map<String, Integer> lastSentCreditBalances = new java.util.HashMap<>();

    /** Compute a diff of singer balances since the last push. Returns JSONArray.
     *  Empty array means no changes. */
    private JSONArray computeSingerBalanceDiff()
    {
        // Singers with a null or empty hash are skipped. The cache is updated as each diff is
        // built; pushQueueState() removes those entries again when the push is not confirmed, so
        // they are sent on the next poll.
        JSONArray arr = new JSONArray();
        if (dbm == null || dbm.sdb == null) return arr;
        java.util.ArrayList<SingerDatabaseEntry> users;
        // Any failure while reading the singer list gives an empty diff, so no balances go out
        // that round and the cache is left as it was.
        try { users = dbm.sdb.getUserList(); } catch (Throwable t) { return arr; }
        if (users == null) return arr;
        for (SingerDatabaseEntry sde : users)
        {
            String key = sde.singerHash != null ? sde.singerHash : "";
            if (key.isEmpty()) continue;
            int cur = sde.creditBalance;
            Integer last = lastSentCreditBalances.get(key);
            // Compares unboxed values. With a cached 5 and a current 7, the singer is sent and the
            // cache becomes 7; with a current 5 it is skipped.
            if (last != null && last == cur) continue;
            JSONObject o = new JSONObject();
            o.put("singer_hash", key);
            o.put("local_db_id", sde.dbID);
            o.put("credit_balance", cur);
            arr.put(o);
            lastSentCreditBalances.put(key, cur);
        }
        return arr;
    }

    private void pushQueueState(JSONArray responses)
    {
        try
        {
            JSONObject body = new JSONObject();
            // responses may be an empty array on rounds without commands; the queue state is sent
            // either way.
            body.put("responses", responses);

            JSONArray queue = new JSONArray();
            JSONArray playlistSnapshot = new JSONArray();
            if (Main.pe != null)
            {
                List<PlaylistEntry> playlist = Main.pe.getCurrentPlaylist();
                // The current-song index is compared with list positions below to mark the entry
                // that is now playing.
                int nowIdx = Main.pe.getCurrentSongPlaying();
                if (playlist != null)
                {
                    for (int i = 0; i < playlist.size(); i++)
                    {
                        PlaylistEntry e = playlist.get(i);

                        // Full snapshot entry — ALL entries, played or not
                        JSONObject snap = new JSONObject();
                        snap.put("entry_hash", e.entryHash);
                        snap.put("singer_hash", e.singerHash);
                        snap.put("singer_name", e.karaokeSingerName);
                        snap.put("song_title", e.songTitle);
                        snap.put("song_filename", e.songFileName);
                        snap.put("position", i);
                        snap.put("played", e.played);
                        playlistSnapshot.put(snap);

                        // Remote queue display — pending + currently playing only
                        if (!e.played || i == nowIdx)
                        {
                            JSONObject item = new JSONObject();
                            item.put("singer", e.karaokeSingerName);
                            item.put("title", e.songTitle);
                            // Artist is always sent as an empty string here.
                            item.put("artist", "");
                            item.put("hash", e.entryHash);
                            item.put("singer_hash", e.singerHash);
                            item.put("now_playing", (i == nowIdx));
                            queue.put(item);
                        }
                    }
                }
            }
            body.put("queue", queue);
            body.put("playlist_snapshot", playlistSnapshot);
            // The bribe system flag goes out on every push, so the remote side follows config
            // changes within one poll.
            body.put("bribe_enabled", BribeConfigPane.ENABLE_BRIBE_SYSTEM);

            // Only singers whose credit balance changed since the last push that
            // arrived are sent; every singer is sent the first time it is seen.
            JSONArray balanceDiff = computeSingerBalanceDiff();
            // The key is left out entirely when no balance changed.
            if (balanceDiff.length() > 0)
                body.put("singer_balances", balanceDiff);

            // optBoolean("ok") defaults to false here, so a reply without "ok" counts as failed
            // and those singers are dropped from the cache to be resent next time.
            if (!CloudHttpClient.pollResults(venueId > 0 ? venueId : CloudConfigPane.VENUE_ID, body).optBoolean("ok"))
                for (int i = 0; i < balanceDiff.length(); i++)
                    lastSentCreditBalances.remove(balanceDiff.getJSONObject(i).getString("singer_hash"));
        }
        catch (Exception ignored) { System.out.println("[WARN] Caught " + ignored.getMessage()); }
    }

    // ── HTTP helpers ──

    private JSONObject postJson(String url, JSONObject body, boolean withSecret) throws Exception
    {
        // 15-second connect and read timeouts; the secret header is added only when asked for and
        // set.
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        conn.setRequestMethod("POST");
        conn.setDoOutput(true);
        conn.setConnectTimeout(15000);
        conn.setReadTimeout(15000);
        conn.setRequestProperty("Content-Type", "application/json");
        if (withSecret && apiSecret != null)
            conn.setRequestProperty("X-QUP-Secret", apiSecret);

        byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
        // Fixed-length streaming sends the body with a known Content-Length instead of chunking
        // it.
        conn.setFixedLengthStreamingMode(bytes.length);
        try (OutputStream os = conn.getOutputStream()) { os.write(bytes); }

        int code = conn.getResponseCode();
        // Reads the error stream for non-2xx codes, so the server's error text can go into the
        // exception. A null stream becomes "".
        String resp; try (java.io.InputStream is = (code >= 200 && code < 300) ? conn.getInputStream() : conn.getErrorStream()) { resp = is != null ? new String(is.readAllBytes(), StandardCharsets.UTF_8) : ""; }

        // Any non-2xx code throws an IOException with the code, URL and body. A 2xx body that is
        // not a JSON object throws from the JSONObject constructor.
        if (code >= 200 && code < 300) return new JSONObject(resp);
        throw new IOException("HTTP " + code + " from " + url + ": " + resp);
    }

    /**
     * Same reply handling as postJson(), with shorter 10-second timeouts, and it always sends the
     * secret header when a secret is set.
     */
    private JSONObject getJson(String url) throws Exception
    {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        conn.setRequestMethod("GET");
        conn.setConnectTimeout(10000);
        conn.setReadTimeout(10000);
        if (apiSecret != null)
            conn.setRequestProperty("X-QUP-Secret", apiSecret);

        int code = conn.getResponseCode();
        String resp; try (java.io.InputStream is = (code >= 200 && code < 300) ? conn.getInputStream() : conn.getErrorStream()) { resp = is != null ? new String(is.readAllBytes(), StandardCharsets.UTF_8) : ""; }

        if (code >= 200 && code < 300) return new JSONObject(resp);
        throw new IOException("HTTP " + code + " from " + url + ": " + resp);
    }

    /**
     * Gives 32 lowercase hex characters, or "" if the digest cannot be created.
     */
    private static String md5(String input)
    {
        try
        {
            java.security.MessageDigest md = java.security.MessageDigest.getInstance("MD5");
            byte[] hash = md.digest(input.getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder();
            // %02x formats a byte as unsigned two-digit hex, so byte -1 becomes "ff" and byte 10
            // becomes "0a".
            for (byte b : hash) sb.append(String.format("%02x", b));
            return sb.toString();
        }
        catch (Exception e) { return ""; }
    }

    /**
     * Gives 40 lowercase hex characters. If SHA-1 is unavailable it falls back to md5(), which
     * gives a 32-character value.
     */
    private static String sha1(String input)
    {
        try
        {
            java.security.MessageDigest md = java.security.MessageDigest.getInstance("SHA-1");
            byte[] hash = md.digest(input.getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder();
            for (byte b : hash) sb.append(String.format("%02x", b));
            return sb.toString();
        }
        catch (Exception e) { return md5(input); }
    }
}
