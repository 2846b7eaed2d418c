/*
 * Drives PlaylistEngine and RotationEngine together through EnqueueEngine, with a shared
 * DatabaseManager and the static Main player and settings pane. engines rebuilds and
 * cross-registers the two engines into the static re and pe. request stores a singer if needed and
 * enqueues one song for them, and order reads the initials of unplayed entries in playlist order.
 * The tests cover playback advancing at end of file, the new-singer preference factor, bribes paid
 * from credit, and the saved playlist and bribe total coming back on the next start.
 */
package DrabeRel.Playlist;

import static org.junit.jupiter.api.Assertions.*;

import DrabeRel.Accounting.Accounting;
import DrabeRel.Config.BribeConfigPane;
import DrabeRel.Config.ConfigPane;
import DrabeRel.Config.KaraokeConfigPane;
import DrabeRel.Database.DatabaseManager;
import DrabeRel.Database.SingerDatabase;
import DrabeRel.Database.SingerDatabaseEntry;
import DrabeRel.Database.SingerDatabasePane;
import DrabeRel.Enqueue.EnqueueEngine;
import DrabeRel.Main;
import DrabeRel.Rotation.RotationEngine;
import DrabeRel.Singer.Song;

import FensaLix.PlayerGUI;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JSlider;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

// Song requests, rotation rules, bribes and new sessions through the engines as Main joins them; needs xvfb-run
public class PlaylistEngineTest {

    /**
     * Shared by all tests; each test's engines call replaces re and pe.
     */
    static DatabaseManager dbm;
    static RotationEngine re;
    static PlaylistEngine pe;

    // the sliders Main.main makes first, then the settings pane; other tests start from here too
    public static void makeConfigPane() {
        // The null check makes later calls a no-op, so several test classes can share one settings
        // pane.
        if (Main.cp == null) {
            PlayerGUI.volumeBar = new JSlider(JSlider.HORIZONTAL, 1, 100, 50);
            Main.fillerVolumeBar = new JSlider(JSlider.HORIZONTAL, 0, 100, 40);
            Main.karaokeBalanceBar = new JSlider(JSlider.HORIZONTAL, -100, 100, 0);
            Main.fillerBalanceBar = new JSlider(JSlider.HORIZONTAL, -100, 100, 0);
            Main.cp = new ConfigPane(null, "Config", true);
        }
    }

    @BeforeAll
    static void start() {
        makeConfigPane();
        // The player is made only once and reused across test classes.
        if (Main.mpg == null) Main.mpg = new PlayerGUI(null, 0);
        KaraokeConfigPane.START_PLAYLIST_FIRST_ENQUEUE = false;
        dbm = new DatabaseManager();
    }

    /** Rotation and playlist engines joined as Main joins them. */
    static EnqueueEngine engines(boolean loadFromXml) {
        // The flag goes to both engines; true makes them load what an earlier run saved, as the
        // restart test relies on.
        return engines(loadFromXml, new PlaylistEngine(loadFromXml));
    }

    static EnqueueEngine engines(boolean loadFromXml, PlaylistEngine playlistEngine) {
        // Each call overwrites the static re and pe, so order and the checks read the engines
        // built last.
        re = new RotationEngine(loadFromXml, null);
        pe = playlistEngine;
        re.registerDatabaseManager(dbm);
        pe.registerRotationEngine(re);
        pe.registerPlaylistPane(new PlaylistPane(null));
        pe.registerDatabaseManager(dbm);
        re.registerPlaylistEngine(pe);
        pe.registerMainPlayer(Main.mpg);
        // The singer database pane is made once per JVM and tied to the first rotation engine
        // built.
        if (SingerDatabase.sdp == null) SingerDatabase.sdp = new SingerDatabasePane(dbm, false, re);
        return new EnqueueEngine(re, pe, dbm);
    }

    static SingerDatabaseEntry request(EnqueueEngine ee, String singer) {
        SingerDatabaseEntry s = new SingerDatabaseEntry(singer);
        // The singer is added only when its hash is unknown, then reread, so repeated requests for
        // one name reuse the stored row and its credit balance.
        if (dbm.sdb.getUserByHash(s.singerHash) == null) dbm.sdb.addNewUser(s);
        s = dbm.sdb.getUserByHash(s.singerHash);
        Song song = new Song();
        song.setSongTitle(singer + " sings");
        // Each song points at <name>.wav in the songs folder under Main.appFile, which the
        // end-of-song test creates.
        song.setSongPath(Main.appFile("songs").getAbsolutePath());
        song.setSongFilename(singer + ".wav");
        song.setSongHash("song-" + singer);
        song.setSongLength(180);
        // A refused enqueue stops the test here rather than in a later order check.
        assertTrue(ee.enqueueSingerSong(s, song, null, 0, 0, "KJ").status);
        return s;
    }

    static String order() {
        StringBuilder sb = new StringBuilder();
        // Only first letters are kept, so the singers in one test need distinct initials.
        for (PlaylistEntry e : pe.getCurrentPlaylist()) if (!e.played) sb.append(e.karaokeSingerName.charAt(0));
        return sb.toString();
    }

    @Test
    public void theEndOfASongPlaysTheNextSingersSong() throws Exception {
        List<String> played = new ArrayList<>();
        // This subclass records the file it is handed instead of playing it, so the order in which
        // playSong is called can be checked.
        EnqueueEngine ee = engines(false, new PlaylistEngine(false) {
            @Override
            public boolean playSong(File f, int pitch, int tempo, boolean autoPlay) {
                played.add(f.getName()); // what the deck is handed
                return true;
            }
        });
        // The player is pointed at this engine so that its playerEOF advances this playlist.
        Main.mpg.registerPlaylistEngine(pe);
        Main.appFile("songs").mkdirs();
        for (String s : new String[] {"Ivy", "Jo"}) {
            // Each singer gets a wav from FensaLix.Sine and an empty cdg with the same base name.
            Files.write(new File(Main.appFile("songs"), s + ".wav").toPath(), FensaLix.Sine.wav(440, 1));
            new File(Main.appFile("songs"), s + ".cdg").createNewFile();
            request(ee, s);
        }
        KaraokeConfigPane.STOP_BETWEEN_SONGS = false;
        // Three ends for two songs: the first two hand out Ivy and then Jo, and the third finds
        // nothing, so playSong is not called again.
        for (int i = 0; i < 3; i++) Main.mpg.playerEOF(); // a song ends, three times over
        assertEquals(List.of("Ivy.wav", "Jo.wav"), played);
        assertEquals("", order());
    }

    @Test
    public void aNewcomerAtHalfPriorityGoesAheadOfTheBackHalfOfTheRotation() {
        EnqueueEngine ee = engines(false);
        for (String s : new String[] {"Ann", "Bob", "Cy", "Dee"}) request(ee, s);
        // Dequeuing the first round makes all four returning singers before the second round is
        // queued.
        for (int i = 0; i < 4; i++) pe.dequeueTopSong();
        for (String s : new String[] {"Ann", "Bob", "Cy", "Dee"}) request(ee, s);
        // With four returning singers queued, factor 50 places Eve halfway, after A and B, giving
        // ABECD.
        KaraokeConfigPane.NEW_SINGER_PREFERENCE_FACTOR = 50;
        try {
            request(ee, "Eve");
        } finally {
            KaraokeConfigPane.NEW_SINGER_PREFERENCE_FACTOR = 0;
        }
        assertEquals("ABECD", order());
    }

    @Test
    public void aBribeInCentsMovesTheSingerAheadAndIsCounted() {
        EnqueueEngine ee = engines(false);
        request(ee, "Abe");
        request(ee, "Bea");
        SingerDatabaseEntry cal = request(ee, "Cal");
        // Cal gets 500 credit, enough for five skips at the price set below.
        cal.creditBalance = 500;
        dbm.sdb.updateExistingUser(cal);
        BribeConfigPane.COST_PER_SKIP = 100;
        // Resetting accounting means the bribe total counts only this bribe.
        Main.accounting.reset();
        List<PlaylistEntry> pl = pe.getCurrentPlaylist();
        // Cal's entry at index 2 pays to jump Bea's at index 1.
        String calls = pl.get(2).entryHash, skip = pl.get(1).entryHash;

        assertFalse(pe.processBribeRequest("1", cal.singerHash, calls, skip).status); // the price is in cents
        // 100 pays for one skip: Cal moves ahead of Bea, the bribe total reads 1.00 and Cal's
        // balance drops from 500 to 400.
        assertTrue(pe.processBribeRequest("100", cal.singerHash, calls, skip).status);
        assertEquals("ACB", order());
        assertEquals("1.00", Main.accounting.getTotalBribeCredits());
        assertEquals(400, dbm.sdb.getUserByHash(cal.singerHash).creditBalance);
    }

    @Test
    public void whatExitSavedComesBackAndANewSessionClearsIt() throws Exception {
        // on the event thread, so that no other test's engine timer saves its playlist in between
        SwingUtilities.invokeAndWait(() -> {
            EnqueueEngine ee = engines(false);
            request(ee, "Gus");
            request(ee, "Hal");
            Main.accounting.reset();
            // 250 is added here and read back as 2.50 after the restart.
            Main.accounting.addTotalBribeCredits(250);

            // Fresh engines built with loading on replace re and pe, so the checks below see only
            // what was restored.
            engines(true); // the next start
        });
        assertEquals(2, re.getSingerCount());
        assertEquals("GH", order());
        // A new Accounting reads the stored total rather than Main.accounting's.
        assertEquals("2.50", new Accounting().getTotalBribeCredits());

        SwingUtilities.invokeAndWait(() -> {
            pe.clearCurrentPlaylist(); // New Session, as Main.restartSession does
            re.clearCurrentRotation();
            Main.accounting.reset();
            // Rebuilding after the clear shows that the cleared state is what the next start
            // loads.
            engines(true);
        });
        assertEquals(0, re.getSingerCount());
        assertEquals("0.00", new Accounting().getTotalBribeCredits());
    }
}
