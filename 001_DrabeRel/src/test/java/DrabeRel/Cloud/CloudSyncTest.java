/*
 * Checks that CloudSync carries work both ways between the venue and the cloud. The first test
 * wires the rotation, playlist, database and player objects to one another, adds one song to the
 * media database and starts CloudSync. It then drives a kiosk join, submit and approve through
 * CloudStandIn, and polls the claim URL until the song shows up in the playlist, the singer
 * database and the cloud's queue view. The second test runs a local HttpServer that answers the
 * first poll_results push with a 503. It then checks that the second push still carries a singer's
 * credit balance. Both tests set static configuration that outlives the test, and both shut
 * CloudSync down in finally.
 */
package DrabeRel.Cloud;

import static org.junit.jupiter.api.Assertions.*;

import DrabeRel.Config.KaraokeConfigPane;
import DrabeRel.Database.DatabaseManager;
import DrabeRel.Database.SingerDatabase;
import DrabeRel.Database.SingerDatabaseEntry;
import DrabeRel.Enqueue.EnqueueEngine;
import DrabeRel.Main;
import DrabeRel.Playlist.PlaylistEngine;
import DrabeRel.Playlist.PlaylistPane;
import DrabeRel.Rotation.RotationEngine;
import DrabeRel.Singer.Song;

import FensaLix.PlayerGUI;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.swing.JSlider;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

// Cloud sync against the cloud stand-in, wired as Main does: catalog up, a kiosk request down, the queue back up
public class CloudSyncTest {

    @Test
    public void anApprovedKioskRequestIsQueuedAndTheQueueGoesBack() throws Exception {
        // The static config fields are set before any engine or CloudSync is built, and they keep
        // these values for later tests in the same JVM.
        int venueId = CloudStandIn.verifiedVenue();
        CloudConfigPane.VENUE_ID = venueId;
        KaraokeConfigPane.NEVER_CLOSES = true;
        KaraokeConfigPane.START_PLAYLIST_FIRST_ENQUEUE = false;
        DatabaseManager dbm = new DatabaseManager();
        SingerDatabase.sdp = null; // as at start, before the singer pane is made
        RotationEngine re = new RotationEngine(false, null);
        PlaylistEngine pe = new PlaylistEngine(false);
        // The engines hold references to one another, so every register call is made before
        // cs.start() can enqueue anything.
        re.registerDatabaseManager(dbm);
        pe.registerRotationEngine(re);
        pe.registerDatabaseManager(dbm);
        re.registerPlaylistEngine(pe);
        pe.registerPlaylistPane(new PlaylistPane(null));
        PlayerGUI.volumeBar = new JSlider(JSlider.HORIZONTAL, 1, 100, 50);
        Main.mpg = new PlayerGUI(null, 0);
        pe.registerMainPlayer(Main.mpg);
        Main.pe = pe;
        Song song = new Song();
        // The nanoTime suffix makes the hash unique, so a song_hash lookup cannot match a song
        // added by an earlier run.
        String hash = "cloudsong" + System.nanoTime();
        song.setSongFilename("Cloud Band - Cloud Song.cdg");
        song.setSongPath(Main.appFile("Cloud Band - Cloud Song.cdg").getPath());
        song.setArtistName("Cloud Band");
        song.setSongTitle("Cloud Song");
        song.setCDID("CLOUD01");
        song.setSongHash(hash);
        dbm.mdb.addSongEntry(song);

        CloudSync cs = new CloudSync(dbm);
        cs.configure("Test Bar", CloudConfigPane.API_SECRET);
        // The enqueue engine is given to CloudSync before start, on the same engines the
        // assertions read afterwards.
        cs.setEnqueueEngine(new EnqueueEngine(re, pe, dbm));
        cs.start();
        try {
            // a singer scans the claim link and asks for the song the catalog sync sent up
            String claim = CloudHttpClient.kioskInit(venueId).getString("claim_url");
            // The join answer supplies session_id for the submit and poll calls, and
            // cloud_singer_id for the singer-database check.
            JSONObject joined = CloudStandIn.post(claim, new JSONObject().put("action", "join").put("karaoke_name", "Cora"));
            int session = joined.getInt("session_id");
            int request = CloudStandIn.post(claim, new JSONObject().put("action", "submit").put("session_id", session).put("song_hash", hash)).getInt("submission_id");
            assertEquals("approved", CloudHttpClient.kioskDecide(venueId, request, "approve", "Cora").getString("status"));

            JSONObject seen = null;
            // Polls up to 50 times, 200 ms apart (about 10 s), until the queue is non-empty. The
            // loop always runs at least once, so seen is never null after it.
            for (int i = 0; i < 50 && (seen == null || seen.getJSONArray("queue").isEmpty()); i++) {
                Thread.sleep(200);
                seen = CloudStandIn.get(claim + "?session_id=" + session);
            }
            // The playlist head, the linked singer entry and the cloud's submission message and
            // queue title must all agree.
            assertEquals("Cora", pe.getCurrentPlaylist().get(0).karaokeSingerName);
            assertEquals("Cora", dbm.sdb.findByCloudSingerId(joined.getInt("cloud_singer_id")).karaokeName);
            assertEquals("Queued: Cloud Song", seen.getJSONArray("submissions").getJSONObject(0).getString("message"));
            assertEquals("Cloud Song", seen.getJSONArray("queue").getJSONObject(0).getString("title"));
        } finally {
            // Sync is stopped before the database it reads is closed.
            cs.shutdown();
            dbm.closeMediaDatabase();
        }
    }

    @Test
    public void aCreditBalanceWhosePushFailedIsSentWithTheNextPush() throws Exception {
        // a cloud that answers every call, and the first queue push with a server error
        List<JSONObject> pushes = new CopyOnWriteArrayList<>();
        // Port 0 lets the OS pick a free port, which is read back to build the base URL.
        HttpServer cloud = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        cloud.createContext("/api/v2/", ex -> {
            JSONObject body = new JSONObject(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            boolean push = ex.getRequestURI().getPath().endsWith("/poll_results");
            if (push) pushes.add(body);
            byte[] answer = "{\"ok\":true}".getBytes(StandardCharsets.UTF_8);
            // Right after the first push is added, size is 1, so only that push gets 503. Every
            // other call, including later pushes, gets 200.
            ex.sendResponseHeaders(push && pushes.size() == 1 ? 503 : 200, answer.length);
            ex.getResponseBody().write(answer);
            ex.close();
        });
        cloud.start();
        // The base URL is saved here and restored in finally.
        String before = CloudHttpClient.getBaseUrl();
        CloudHttpClient.setBaseUrl("http://127.0.0.1:" + cloud.getAddress().getPort());
        CloudConfigPane.VENUE_ID = 7;
        DatabaseManager dbm = new DatabaseManager();
        SingerDatabaseEntry dee = new SingerDatabaseEntry("Dee " + System.nanoTime());
        dee.creditBalance = 300;
        assertTrue(dbm.sdb.addNewUser(dee));

        CloudSync cs = new CloudSync(dbm);
        cs.configure("Test Bar", "secret");
        cs.start();
        try {
            // Waits about 10 s for a second push. If it never comes, pushes.get(1) throws.
            for (int i = 0; i < 50 && pushes.size() < 2; i++) Thread.sleep(200);
            // The empty default turns a push without singer_balances into a failed contains check
            // rather than a null.
            JSONArray balances = pushes.get(1).optJSONArray("singer_balances", new JSONArray());
            assertTrue(balances.toString().contains("\"singer_hash\":\"" + dee.singerHash + "\""), balances.toString());
        } finally {
            cs.shutdown();
            cloud.stop(0);
            CloudHttpClient.setBaseUrl(before);
            dbm.closeMediaDatabase();
        }
    }
}
