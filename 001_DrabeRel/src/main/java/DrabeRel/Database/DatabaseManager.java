/*
 * Opens one SQLite connection in write-ahead-log mode and passes it to five table wrappers, each
 * of which creates its table if it is missing. Every wrapper shares that connection, so
 * closeMediaDatabase ends them all. If opening fails, the constructor logs the error and returns
 * with every wrapper field still null.
 */
package DrabeRel.Database;

import DrabeRel.Filler.FillerSQLDatabase;
import DrabeRel.Main;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

// Opens the one SQLite database (data/db/AKDJDB.sqlite) and the databases that share its connection
public class DatabaseManager {

    Connection conn = null;
    public MediaDatabase mdb = null;
    public SingerDatabase sdb = null;
    public TriceraDatabase tdb = null;
    public FillerSQLDatabase fdb = null;
    public EQPresetDatabase eqdb = null;

    public DatabaseManager() {
        File dbFile = Main.appFile("data/db/AKDJDB.sqlite");
        // SQLite creates the database file itself but not its folders, so these are created first.
        dbFile.getParentFile().mkdirs();
        try {
            conn = DriverManager.getConnection(getProtocol() + dbFile.getPath(), getProperties());
        } catch (SQLException sqle) {
            Logger.getLogger(DatabaseManager.class.getName()).log(Level.SEVERE, "Could not open " + dbFile, sqle);
            // Returning here leaves mdb, sdb, tdb, fdb and eqdb null, so users of this class have
            // to check them.
            return;
        }
        mdb = new MediaDatabase(conn);
        mdb.verifyDatabase();
        sdb = new SingerDatabase(conn);
        sdb.verifyDatabase();
        tdb = new TriceraDatabase(conn);
        tdb.verifyDatabase();
        fdb = new FillerSQLDatabase(conn);
        fdb.verifyDatabase();
        eqdb = new EQPresetDatabase(conn);
        eqdb.verifyDatabase();
    }

    public static String getProtocol() {
        return "jdbc:sqlite:";
    }

    // Connection settings; sqlite-jdbc applies pragma names given as properties
    public static Properties getProperties() {
        Properties props = new Properties();
        props.setProperty("journal_mode", "WAL");
        return props;
    }

    // Flushes the WAL into the database file and closes the connection
    public void closeMediaDatabase() {
        if (conn == null) {
            // Nothing to flush or close when opening failed.
            return;
        }
        // Checkpoints through the media wrapper on the shared connection, which must happen before
        // that connection is closed.
        mdb.walCheckpoint();
        try {
            conn.close();
        } catch (SQLException sqle) {
            sqle.printStackTrace(System.err);
        }
    }
}
