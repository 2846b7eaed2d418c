/*
 * Runs the HTTPS server with a real rotation, playlist, enqueue engine and database, linked as in
 * the program, and drives it through karaoke.txt queries. The queries cover authentication,
 * queueing with duplicate request hashes, the playlist dump and the song database zip. They also
 * cover photo upload to a local VenuePortal, bribe pricing, party-mode sign-in and the failure
 * answers. Setup runs once, so all tests share one singer, one song and whatever server state
 * earlier tests leave behind.
 */
package ElnoRa.HTTPS;

import static org.junit.jupiter.api.Assertions.*;

import DrabeRel.Config.BribeConfigPane;
import DrabeRel.Config.KaraokeConfigPane;
import DrabeRel.Database.DatabaseManager;
import DrabeRel.Database.SingerDatabase;
import DrabeRel.Database.SingerDatabasePane;
import DrabeRel.Database.SingerDatabaseEntry;
import DrabeRel.Enqueue.EnqueueEngine;
import DrabeRel.Main;
import DrabeRel.Playlist.PlaylistEngine;
import DrabeRel.Playlist.PlaylistEngineTest;
import DrabeRel.Playlist.PlaylistEntry;
import DrabeRel.Playlist.PlaylistPane;
import DrabeRel.ResourceExtractor;
import DrabeRel.Rotation.RotationEngine;
import DrabeRel.Singer.Song;
import DrabeRel.Utils.HTTP_Client;
import DrabeRel.Utils.Hash;

import FensaLix.PlayerGUI;

import com.cyvatix.stubs.VenuePortal;

import java.io.File;

import java.net.ServerSocket;
import java.net.URI;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.Base64;
import java.util.List;

import javax.net.ssl.SSLContext;
import javax.swing.JSlider;
import javax.net.ssl.TrustManagerFactory;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

// Singer requests: the karaoke.txt protocol of the HTTPS server, wired as Main does
public class HTTPSServerTest {

    /**
     * These fields are shared by all tests. base is the server URL, client trusts the shipped
     * certificate, and ann is the singer added at setup whose hash the requests use.
     */
    static String base;
    static HttpClient client;
    static SingerDatabaseEntry ann = new SingerDatabaseEntry("Ann Request");
    static DatabaseManager dbm;
    static RotationEngine re;
    static PlaylistEngine pe;
    static EnqueueEngine ee;

    @BeforeAll
    static void startServer() throws Exception {
        ResourceExtractor.extractResources();
        PlaylistEngineTest.makeConfigPane(); // bribe settings, loaded before the ones set below
        KaraokeConfigPane.NEVER_CLOSES = true;
        KaraokeConfigPane.START_PLAYLIST_FIRST_ENQUEUE = false;
        int port;
        // Port 0 lets the OS choose; the socket is closed at once so HTTPSServer can bind that
        // number.
        try (ServerSocket s = new ServerSocket(0)) {
            port = s.getLocalPort();
        }
        HTTPSServer https = new HTTPSServer(port, null);
        dbm = new DatabaseManager();
        re = new RotationEngine(false, null);
        pe = new PlaylistEngine(false);
        // The engines and the database manager are registered with each other in both directions
        // before the server receives them, so requests reach a fully linked set.
        re.registerDatabaseManager(dbm);
        pe.registerRotationEngine(re);
        pe.registerDatabaseManager(dbm);
        re.registerPlaylistEngine(pe);
        pe.registerPlaylistPane(new PlaylistPane(null));
        PlayerGUI.volumeBar = new JSlider(JSlider.HORIZONTAL, 1, 100, 50);
        Main.mpg = new PlayerGUI(null, 0);
        pe.registerMainPlayer(Main.mpg);
        https.registerDatabaseManager(dbm);
        https.registerPlaylistEngine(pe);
        https.registerRotationEngine(re);
        ee = new EnqueueEngine(re, pe, dbm);
        https.registerEnqueueEngine(ee);
        SingerDatabase.sdp = new SingerDatabasePane(dbm, false, re);

        // Ann gets an ID card, and the song is given the fixed hash requestsonghash, which the
        // queries below pass as SONGHASH.
        ann.idCard = "1001";
        dbm.sdb.addNewUser(ann);
        Song song = new Song();
        song.setSongFilename("Nobody - Request Song.cdg");
        song.setSongPath(Main.appFile("Nobody - Request Song.cdg").getPath());
        song.setArtistName("Nobody");
        song.setSongTitle("Request Song");
        song.setCDID("QUP001");
        song.setSongHash("requestsonghash");
        dbm.mdb.addSongEntry(song);

        // trust the certificate the program ships
        KeyStore ks = KeyStore.getInstance(Main.appFile("lib/qupkaraokeks"), NanoHTTPSD.KEYSTORE_PASSWORD);
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init(ks);
        // Only trust managers are supplied, since the client verifies the server and presents no
        // certificate of its own.
        SSLContext ctx = SSLContext.getInstance("TLS");
        ctx.init(null, tmf.getTrustManagers(), null);
        client = HttpClient.newBuilder().sslContext(ctx).version(HttpClient.Version.HTTP_1_1).build();
        base = "https://localhost:" + port;
    }

    static String karaoke(String query) throws Exception {
        HttpResponse<String> r = client.send(HttpRequest.newBuilder(URI.create(base + "/karaoke.txt?" + query)).build(),
                HttpResponse.BodyHandlers.ofString());
        // Replies arrive URL-encoded, so the body is decoded before the tests look for [KEY]=VALUE
        // pairs.
        return URLDecoder.decode(r.body(), StandardCharsets.UTF_8);
    }

    @Test
    public void singerAuthenticatesQueuesASongAndSeesItInThePlaylist() throws Exception {
        String auth = karaoke("AUTHHASH=" + ann.singerHash);
        assertTrue(auth.contains("[AUTHENTICATION]=PASSED") && auth.contains("[OKTOQUEUE]=TRUE"), auth);
        String queued = karaoke("ENQUEUE=1&SINGERHASH=" + ann.singerHash + "&SONGHASH=requestsonghash&REQUESTHASH=req1");
        assertTrue(queued.startsWith("[STATUS]=SUCCESS[MESSAGE]=SONGQUEUED"), queued);
        // Reusing req1 is refused as a duplicate, and the playlist still holds exactly one entry
        // with that request hash.
        String again = karaoke("ENQUEUE=1&SINGERHASH=" + ann.singerHash + "&SONGHASH=requestsonghash&REQUESTHASH=req1");
        assertTrue(again.startsWith("[STATUS]=FAIL[MESSAGE]=DUPLICATEREQUESTHASH"), again);
        assertEquals(1, pe.getCurrentPlaylist().stream().filter(e -> "req1".equals(e.requestHash)).count());
        String status = karaoke("QUERY=DUMPPLAYLIST,STATUS");
        // Playlist entries are listed as the singer name, a dash and the song title.
        assertTrue(status.contains("[PLENTRY]=Ann Request - Request Song"), status);
        assertTrue(status.contains("[SONGQUEUESLEFT]=-1"), status);
        // The song database download must be a zip, which is checked through the PK signature at
        // the start of the file.
        HttpResponse<byte[]> zip = client.send(HttpRequest.newBuilder(URI.create(base + "/temp/songdatabase.zip")).build(),
                HttpResponse.BodyHandlers.ofByteArray());
        assertEquals(200, zip.statusCode());
        assertEquals('P', zip.body()[0]);
        assertEquals('K', zip.body()[1]);
    }

    @Test
    public void aSingersPhotoReachesTheKaraokeService() throws Exception {
        // The portal takes port 0 and reports the port it got. The karaoke service URL is pointed
        // at it so that uploads stay on this machine.
        VenuePortal portal = new VenuePortal(0, new File("portal-photos"));
        HTTP_Client.KARAOKE_SERVICE = "http://localhost:" + portal.getPort();
        try {
            // Seven bytes are Base64-encoded and then URL-encoded, since Base64 can contain +, /
            // and =.
            String photo = Base64.getEncoder().encodeToString(new byte[] {(byte) 0xFF, (byte) 0xD8, 1, 2, 3, (byte) 0xFF, (byte) 0xD9});
            assertEquals("[STATUS]=SUCCESS", karaoke("UPLOADPHOTO=1&SINGERHASH=" + ann.singerHash + "&PHOTO=" + URLEncoder.encode(photo, StandardCharsets.UTF_8)));
            // The server forwards the photo named as the singer hash plus .jpg, 7 bytes long, and
            // keeps the same 7 bytes locally under photos/.
            assertEquals(List.of(ann.singerHash + ".jpg 7 bytes"), portal.records("uploadphoto.php"));
            assertEquals(7, Main.appFile("photos/" + ann.singerHash + ".jpg").length()); // where /photos/ is served
        } finally {
            // The portal is stopped in finally so a failed assertion still frees its port.
            portal.stop();
        }
    }

    @Test
    public void aBribeCostsTheDollarsTheCostTableListsAboveTheMinimum() throws Exception {
        BribeConfigPane.COST_PER_SKIP = 100;
        BribeConfigPane.MIN_BRIBE_COST = 50;
        try {
            // Two singers with 500 credits each are queued directly through the enqueue engine.
            // Cal, queued last, then asks to skip Bob, who was queued just before him.
            for (String name : new String[] {"Bob Briber", "Cal Briber"}) {
                SingerDatabaseEntry s = new SingerDatabaseEntry(name);
                s.creditBalance = 500;
                dbm.sdb.addNewUser(s);
                assertTrue(ee.enqueueSingerSong(dbm.sdb.getUserByHash(s.singerHash), dbm.mdb.getSongByHash("requestsonghash"), null, 0, 0, "KJ").status);
            }
            List<PlaylistEntry> pl = pe.getCurrentPlaylist();
            PlaylistEntry cal = pl.get(pl.size() - 1), bob = pl.get(pl.size() - 2);
            // From the cost table for Cal's entry, the line naming Bob's entry is taken; it must
            // list 1 as the cost to skip him.
            String skipBob = karaoke("GETBRIBECOSTTABLE=1&ENTRYHASH=" + cal.entryHash).lines().filter(l -> l.contains(bob.entryHash)).findFirst().orElse("");
            assertTrue(skipBob.contains("[COSTTOSKIP]=1["), skipBob);
            String bribe = "PROCESSBRBIEREQUEST=1&SINGERHASH=" + cal.singerHash + "&ENTRYHASH=" + cal.entryHash + "&SKIPHASH=" + bob.entryHash + "&BRIBECOST=";
            // With the minimum set to 50, a bribe of 50 fails while one matching the table's
            // figure of 1 succeeds.
            assertEquals("[STATUS]=FAIL", karaoke(bribe + "50"));
            assertEquals("[STATUS]=SUCCESS", karaoke(bribe + "1"));
        } finally {
            // MIN_BRIBE_COST is set back to 0 for the other tests that share this server.
            BribeConfigPane.MIN_BRIBE_COST = 0;
        }
    }

    @Test
    public void inPartyModeANewSingerJoinsTheRotationByName() throws Exception {
        String zed = karaoke("AUTHNAMEPARTYMODE=Zed");
        // In party mode the reply is the SHA-1 of the name, and the rotation then holds an entry
        // under that hash.
        assertEquals(Hash.SHA1("Zed"), zed);
        assertNotNull(re.getRotationEntry(zed));
    }

    @Test
    public void unknownSingerAndUnknownSongAnswerFail() throws Exception {
        // An unknown singer hash fails both authentication and enqueue, and an unknown song hash
        // fails enqueue even for a known singer.
        assertEquals("[AUTHENTICATION]=FAILED", karaoke("AUTHHASH=nosuchsinger"));
        assertTrue(karaoke("ENQUEUE=1&SINGERHASH=nosuchsinger&SONGHASH=requestsonghash").startsWith("[STATUS]=FAIL"));
        assertTrue(karaoke("ENQUEUE=1&SINGERHASH=" + ann.singerHash + "&SONGHASH=nosuchsong").startsWith("[STATUS]=FAIL"));
    }
}
