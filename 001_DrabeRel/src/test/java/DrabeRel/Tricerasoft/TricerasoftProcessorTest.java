/*
 * Points TriceraConfigPane.TRICERA_SERVER at a SongStore on a port it picks, fills the Tricerasoft
 * catalogue through DatabaseManager's tdb, then tries a kiosk purchase with TricerasoftProcessor.
 * The purchase is paid by card and the store refuses it, so claimCredit must fail and no download
 * may be requested. Setup first makes the settings pane through PlaylistEngineTest.makeConfigPane
 * and sets a named logger on Main.
 */
package DrabeRel.Tricerasoft;

import static org.junit.jupiter.api.Assertions.*;

import DrabeRel.Config.TriceraConfigPane;
import DrabeRel.Database.DatabaseManager;
import DrabeRel.Filelist.FilelistPane;
import DrabeRel.Main;
import DrabeRel.Playlist.PlaylistEngineTest;
import DrabeRel.Singer.TricerasoftSong;
import DrabeRel.Utils.Msg;

import com.cyvatix.stubs.SongStore;

import java.util.logging.Logger;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

// Settings > Tricerasoft and a kiosk purchase against the song store stand-in; needs a display (xvfb-run)
public class TricerasoftProcessorTest {

    static SongStore store;
    static DatabaseManager dbm;

    @BeforeAll
    static void start() throws Exception {
        // Port 0 lets the store choose its port, which is read back into the server URL.
        store = new SongStore(0);
        Main.tricerasoftLogger = Logger.getLogger("TricerasoftLogFile");
        PlaylistEngineTest.makeConfigPane();
        TriceraConfigPane.TRICERA_SERVER = "http://localhost:" + store.getPort();
        dbm = new DatabaseManager();
    }

    @AfterAll
    static void stop() {
        dbm.closeMediaDatabase();
        store.stop();
    }

    @Test
    public void catalogFillsFromTheStoreAndAPurchaseIsRefusedUnpaid() throws Exception {
        assertTrue(dbm.tdb.updateTricerasoftDatabase());
        // The store's catalogue holds four songs, including trackcode TDK101-01.
        assertEquals(4, dbm.tdb.getSongDatabase().size());
        TricerasoftSong danny = dbm.tdb.getSongByTrackcode("TDK101-01");
        assertEquals("Danny Boy", danny.title);

        TriceraConfigPane.USE_CREDITS = false; // paid by the venue's card
        FilelistPane fp = new FilelistPane(null, null);
        fp.registerDatabaseManager(dbm);
        // Singer hash, song hash and a request id made unique by nanoTime.
        Msg msg = new TricerasoftProcessor(fp, "annhash", danny.hash, "req" + System.nanoTime()).claimCredit();
        assertFalse(msg.status);
        assertTrue(msg.message.startsWith("Error: Payment refused"), msg.message);
        // requests() lists the calls the store received: the purchase page logged the refusal and
        // no download page was called.
        assertTrue(store.requests().contains("purchasexmlcc5.asp Payment refused for song TDK101-01"));
        assertTrue(store.requests().stream().noneMatch(r -> r.startsWith("downloadsong.aspx")));
    }
}
