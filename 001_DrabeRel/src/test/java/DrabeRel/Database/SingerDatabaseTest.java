/*
 * Runs the singer database through DatabaseManager's sdb. One manager is shared by both tests: it
 * is built and tied to a SingerDatabasePane before all tests, and its media database is closed
 * after them. The first test takes one singer through adding, lookup by the SHA1 of the name,
 * updating and deleting. The second adds two singers and then clears the table.
 */
package DrabeRel.Database;

import static org.junit.jupiter.api.Assertions.*;

import DrabeRel.Utils.Hash;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

// Opens the singer database window's pane as Main does (needs a display: xvfb-run)
public class SingerDatabaseTest {

    static DatabaseManager dbm;

    @BeforeAll
    static void open() {
        dbm = new DatabaseManager();
        // The pane gets a false flag and no rotation engine, and loads its user list before it is
        // marked initialized and stored in the static SingerDatabase.sdp.
        SingerDatabasePane sdp = new SingerDatabasePane(dbm, false, null);
        sdp.updateDatabaseUserList();
        SingerDatabasePane.initialized = true;
        SingerDatabase.sdp = sdp;
    }

    @AfterAll
    static void close() {
        dbm.closeMediaDatabase();
    }

    @Test
    public void newSingerIsFoundByNameHashThenEditedAndDeleted() throws Exception {
        // The nanoTime suffix makes the name unique, so a row kept from an earlier run cannot make
        // the first assertNull fail.
        String name = "Freddie " + System.nanoTime();
        assertNull(dbm.sdb.getUserByName(name));
        assertTrue(dbm.sdb.addNewUser(new SingerDatabaseEntry(name)));
        // The entry is found by the SHA1 of the name, which is what its singerHash holds.
        SingerDatabaseEntry sdbe = dbm.sdb.getUserByHash(Hash.SHA1(name));
        assertEquals(name, sdbe.karaokeName);
        sdbe.email = "freddie@example.com";
        assertTrue(dbm.sdb.updateExistingUser(sdbe));
        // The upper-cased name still finds the updated row, so getUserByName matches names without
        // regard to case.
        assertEquals("freddie@example.com", dbm.sdb.getUserByName(name.toUpperCase()).email);
        assertTrue(dbm.sdb.deleteExistingUser(sdbe.singerHash));
        assertNull(dbm.sdb.getUserByHash(sdbe.singerHash));
    }

    @Test
    public void clearSingersDeletesEverySinger() {
        dbm.sdb.addNewUser(new SingerDatabaseEntry("Brian " + System.nanoTime()));
        dbm.sdb.addNewUser(new SingerDatabaseEntry("Roger " + System.nanoTime()));
        dbm.sdb.removeAllUsersFromDB();
        assertTrue(dbm.sdb.getUserList().isEmpty());
    }
}
