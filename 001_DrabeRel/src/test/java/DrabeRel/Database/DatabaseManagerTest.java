/*
 * Exercises one DatabaseManager, opened for the whole class, over the SQLite file in the app home.
 * It covers song entries and bad-song marks in mdb, filler paths in fdb and per-song EQ presets in
 * eqdb. It also covers the JSON song list for the mobile page and a zip backup restored into a
 * temp folder. Titles, paths and keys carry nanoTime values so repeated runs against the same file
 * never meet earlier rows.
 */
package DrabeRel.Database;

import static org.junit.jupiter.api.Assertions.*;

import DrabeRel.Main;
import DrabeRel.Singer.Song;
import DrabeRel.Utils.Hash;

import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

// Runs in the app home the tests start in (data/db/AKDJDB.sqlite under Main.APP_HOME)
public class DatabaseManagerTest {

    /**
     * Shared by all tests: open creates it before the first and close shuts the media database
     * after the last.
     */
    static DatabaseManager dbm;

    @BeforeAll
    static void open() {
        dbm = new DatabaseManager();
    }

    @AfterAll
    static void close() {
        dbm.closeMediaDatabase();
    }

    // Adds a song as the library scans do: the hash is the SHA1 of path + filename
    private static Song addSong(String title) throws Exception {
        Song s = new Song();
        s.setSongPath("/karaoke/SC1001");
        s.setSongFilename("Queen - " + title + ".mp3");
        s.setCDID("SC1001 - 01");
        s.setArtistName("Queen");
        s.setSongTitle(title);
        s.setSongHash(Hash.SHA1(s.getSongPath() + s.getSongFilename()));
        // addSongEntry answers true for a new song; adding the same hash again answers false.
        assertTrue(dbm.mdb.addSongEntry(s));
        return s;
    }

    @Test
    public void songsAddedToTheLibraryAreStoredOnceInTheWalDatabase() throws Exception {
        Song s = addSong("Bohemian Rhapsody " + System.nanoTime());
        assertFalse(dbm.mdb.addSongEntry(s));
        assertEquals(s.getSongTitle(), dbm.mdb.getSongByHash(s.getSongHash()).getSongTitle());
        assertTrue(dbm.mdb.getSongDatabase().stream().anyMatch(x -> x.getSongHash().equals(s.getSongHash())));
        assertTrue(Main.appFile("data/db/AKDJDB.sqlite").isFile());
        try (ResultSet rs = dbm.mdb.getConnection().createStatement().executeQuery("PRAGMA journal_mode")) {
            assertEquals("wal", rs.getString(1));
        }
    }

    @Test
    public void songsMarkedBadAreUnmarkedAndRemoved() throws Exception {
        String hash = addSong("Innuendo " + System.nanoTime()).getSongHash();
        dbm.mdb.markSongBad(hash);
        assertTrue(dbm.mdb.getSongByHash(hash).getMarkedBad());
        dbm.mdb.markSongGood(hash);
        assertFalse(dbm.mdb.getSongByHash(hash).getMarkedBad());
        dbm.mdb.markSongBad(hash);
        // Removes every song marked bad, not only this one, so bad marks left by earlier runs are
        // removed as well.
        for (Song bad : dbm.mdb.getMarkedBadSongs()) {
            assertTrue(dbm.mdb.removeSongEntry(bad.getSongHash()));
        }
        assertNull(dbm.mdb.getSongByHash(hash));
    }

    @Test
    public void fillerTracksAreKeptInTheSameDatabase() {
        String path = "/filler/track" + System.nanoTime() + ".mp3";
        assertTrue(dbm.fdb.addFile(path));
        assertTrue(dbm.fdb.getEntries().stream().anyMatch(e -> e.path.equals(path)));
        assertTrue(dbm.fdb.remove(path));
        String folder = "/filler/set" + System.nanoTime();
        assertTrue(dbm.fdb.addFile(folder + "/a.mp3"));
        assertTrue(dbm.fdb.addFile(folder + "b/b.mp3"));
        // For folder /filler/setN, the path /filler/setN/a.mp3 is removed. The path folder +
        // "b/b.mp3" is /filler/setNb/b.mp3, which shares the leading text but is kept, so the
        // count is 1. The line below removes it by hand.
        assertEquals(1, dbm.fdb.removeByFolder(folder)); // not the folder whose name starts the same
        assertTrue(dbm.fdb.remove(folder + "b/b.mp3"));
    }

    @Test
    public void theMobileSongListStaysJsonWhenATitleHoldsQuotes() throws Exception {
        // The title holds double quotes and a backslash, which JSON must escape; parsing the
        // written file would break if they were written raw.
        String title = addSong("\"39\" \\ " + System.nanoTime()).getSongTitle();
        dbm.mdb.createExternalDatabase();
        // The list is read relative to the working directory. It is a JSON object whose song array
        // holds one object per song with a title key.
        JSONArray songs = new JSONObject(Files.readString(Path.of("www/temp/mobiledatabase.txt"))).getJSONArray("song");
        assertTrue(songs.toList().stream().anyMatch(o -> title.equals(((Map<?, ?>) o).get("title"))));
    }

    @Test
    public void eqPresetOfASongIsSavedReplacedAndLoaded() {
        String songHash = Long.toHexString(System.nanoTime());
        assertFalse(dbm.eqdb.hasPreset(songHash));
        assertNull(dbm.eqdb.loadPreset(songHash));
        // A zero preset is saved first so that the next save replaces an existing row instead of
        // adding one.
        assertTrue(dbm.eqdb.savePreset(songHash, new int[10]));
        int[] bands = {3, -2, 0, 1, 4, -6, 2, 0, -1, 5};
        assertTrue(dbm.eqdb.savePreset(songHash, bands));
        assertTrue(dbm.eqdb.hasPreset(songHash));
        assertArrayEquals(bands, dbm.eqdb.loadPreset(songHash));
        // A three-band array is refused, while the ten-band arrays above are saved.
        assertFalse(dbm.eqdb.savePreset(songHash, new int[3]));
    }

    @Test
    public void backupHoldsTheSongsNotYetCheckpointed(@TempDir Path restore) throws Exception {
        Song s = addSong("Radio Ga Ga " + System.nanoTime());
        // backupDB writes a zip into data/db/backups; the newest one is taken as the file with the
        // greatest name.
        Main.backupDB();
        File zip = Arrays.stream(Main.appFile("data/db/backups").listFiles())
                .max(Comparator.comparing(File::getName)).get();
        try (ZipInputStream zin = new ZipInputStream(new FileInputStream(zip))) {
            for (ZipEntry e; (e = zin.getNextEntry()) != null; ) {
                Files.copy(zin, restore.resolve(e.getName()));
            }
        }
        // The restored file is opened on its own. Finding the song there shows the backup holds
        // rows still in the write-ahead log and not yet in the main file.
        try (Connection c = DriverManager.getConnection(DatabaseManager.getProtocol() + restore.resolve("AKDJDB.sqlite"))) {
            assertNotNull(new MediaDatabase(c).getSongByHash(s.getSongHash()));
        }
    }
}
