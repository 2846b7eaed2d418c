/*
 * Checks what HTTP_Client and the LogNoticeToWebserver handler send to a VenuePortal on a port it
 * picks. start points HTTP_Client.VENUE_PORTAL at the portal, adds the shared notice handler to
 * Main's logger, and makes the settings pane and a client; stop removes the handler and stops the
 * portal. The tests cover the stats, playlist and notice posts the portal records, and a refused
 * licence check that leaves the cipher key and licence as they were. They also check that posting
 * to a closed port is reported through the logger and the handler's ErrorManager while the engine
 * goes on. await polls because some posts arrive later.
 */
package DrabeRel.Utils;

import static org.junit.jupiter.api.Assertions.*;

import DrabeRel.Config.KaraokeConfigPane;
import DrabeRel.License.LicenseManager;
import DrabeRel.Main;
import DrabeRel.Playlist.PlaylistEngine;
import DrabeRel.Playlist.PlaylistEngineTest;
import DrabeRel.Playlist.PlaylistEntry;
import DrabeRel.Playlist.PlaylistPane;
import DrabeRel.Singer.Song;

import FensaLix.PlayerGUI;

import com.cyvatix.stubs.VenuePortal;

import java.io.File;
import java.net.ServerSocket;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;
import java.util.logging.ErrorManager;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

// The engine's reports to the venue portal, wired as Main does (/ms:localhost); needs a display (xvfb-run)
public class HTTP_ClientTest {

    static VenuePortal portal;
    /**
     * One handler shared by all tests; it forwards what Main.logNoticeToWebserver logs to the
     * portal's lognotice page.
     */
    static LogNoticeToWebserver notice = new LogNoticeToWebserver();

    @BeforeAll
    static void start() throws Exception {
        portal = new VenuePortal(0, new File("portal-photos"));
        HTTP_Client.VENUE_PORTAL = "http://localhost:" + portal.getPort();
        Main.logNoticeToWebserver = Logger.getLogger("LogNoticeToWebServer");
        Main.logNoticeToWebserver.addHandler(notice);
        PlaylistEngineTest.makeConfigPane();
        KaraokeConfigPane.VENUE_NAME = "Portal Test Bar";
        KaraokeConfigPane.ALLOW_USAGE_STATISTICS = true;
        // Host and port are passed as strings.
        Main.httpClient = new HTTP_Client("localhost", "" + portal.getPort());
    }

    @AfterAll
    static void stop() {
        Main.logNoticeToWebserver.removeHandler(notice);
        portal.stop();
    }

    /**
     * Polls up to 100 times at 50 ms, about five seconds, then asserts once more so a timeout
     * fails with the condition false.
     */
    static void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
        }
        assertTrue(condition.getAsBoolean());
    }

    @Test
    public void statsQueueChangesAndNoticesReachThePortal() throws Exception {
        // The stats record is read right away, without await.
        Main.httpClient.updateStats(3); // what Main's stats timer sends
        String stats = portal.records("updatesession.php").get(0);
        // The venue name set in start and the singer count 3 both appear as quoted JSON strings.
        assertTrue(stats.contains("\"VENUENAME\":\"Portal Test Bar\"") && stats.contains("\"TOTALSINGERSINROTATION\":\"3\""), stats);

        Main.mpg = new PlayerGUI(null, 0);
        PlaylistEngine pe = new PlaylistEngine(false);
        pe.registerMainPlayer(Main.mpg);
        pe.registerPlaylistPane(new PlaylistPane(null));
        Song song = new Song();
        song.setSongTitle("Danny Boy");
        // Adding an entry makes the engine post its playlist, which arrives later, hence await.
        pe.addEntryToPlaylist(0, new PlaylistEntry("Ann Portal", "annhash", "req1", song));
        await(() -> portal.records("updatevenueplaylist.php").stream()
                .anyMatch(r -> r.contains("\"singerName\":\"Ann Portal\"") && r.contains("\"song\":\"Danny Boy\"")));

        // A record on this logger reaches the portal through the notice handler.
        Main.logNoticeToWebserver.log(Level.INFO, "System Startup @ Portal Test Bar");
        await(() -> portal.records("lognotice.php").stream().anyMatch(r -> r.contains("System Startup @ Portal Test Bar")));
    }

    @Test
    public void venueLicenceCheckIsRefusedAndTheEngineStaysUnlicensed() throws Exception {
        String cipherKey = KaraokeConfigPane.CIPHERKEY;
        // The portal answers [FAIL]; after exactly one request the cipher key is unchanged and
        // LicenseManager stays unlicensed.
        Msg m = Main.httpClient.checkReg();
        assertFalse(m.status);
        assertEquals("[FAIL]", m.message);
        assertEquals(cipherKey, KaraokeConfigPane.CIPHERKEY);
        assertFalse(LicenseManager.get().isLicensed());
        assertEquals(1, portal.records("checkvenuelicense.php").size());
    }

    @Test
    public void unreachablePortalAndLogServerAreReportedAndTheEngineGoesOn() throws Exception {
        int closed;
        // The socket is opened on port 0 and closed again, leaving a local port with nothing
        // listening on it.
        try (ServerSocket s = new ServerSocket(0)) {
            closed = s.getLocalPort();
        }
        List<LogRecord> logged = new CopyOnWriteArrayList<>();
        List<String> postErrors = new CopyOnWriteArrayList<>();
        Handler capture = new Handler() {
            public void publish(LogRecord r) { logged.add(r); }
            public void flush() { }
            public void close() { }
        };
        // Collects the notice handler's own posting failures, which would otherwise go to the
        // default ErrorManager.
        notice.setErrorManager(new ErrorManager() {
            public void error(String msg, Exception ex, int code) { postErrors.add(msg); }
        });
        Main.logNoticeToWebserver.addHandler(capture);
        try {
            // Both the portal address and baseUrl are sent to the closed port.
            HTTP_Client.VENUE_PORTAL = HTTP_Client.baseUrl = "http://localhost:" + closed;
            Main.httpClient.updateStats(1);
            // Waits until the handler fails to post the record HTTP_Client logged about its failed
            // stats post.
            await(() -> !postErrors.isEmpty());
            // HTTP_Client logs the failure from updateStats.
            assertTrue(logged.stream().anyMatch(r -> r.getSourceMethodName().equals("updateStats")));
            // the failed log post did not come back into the logger
            assertTrue(logged.stream().allMatch(r -> r.getLevel() == Level.SEVERE
                    && r.getSourceClassName().equals(HTTP_Client.class.getName())));
            // The handler's error message names the closed address.
            assertTrue(postErrors.get(0).contains("localhost:" + closed), postErrors.get(0));
        } finally {
            Main.logNoticeToWebserver.removeHandler(capture);
            // A plain ErrorManager and the live portal address are put back for the tests that
            // follow.
            notice.setErrorManager(new ErrorManager());
            HTTP_Client.VENUE_PORTAL = HTTP_Client.baseUrl = "http://localhost:" + portal.getPort();
        }
    }
}
