/*
 * Stores song records in one SQL table over a JDBC connection supplied by the caller, and mirrors
 * that table into export files. Before inserting, the insert methods look each song up by hash and
 * skip it if a row already exists. Single removals, full clears and batch adds then call
 * createExternalDatabase, which reads every row, writes a line-tagged text file and a JSON text
 * file under www/temp, zips each one and rewrites a properties file of status values.
 * getMediaDatabaseStatus reads that status file back and setMediaDatabaseStatus merges into it.
 * Failures are printed and turned into false, null, empty or partly filled results instead of
 * being thrown, and every query runs on the single connection held in conn.
 */
package DrabeRel.Database;

import DrabeRel.Config.ConfigPane;
import DrabeRel.Config.KioskConfigPane;
import DrabeRel.Filelist.FilelistPane;
import DrabeRel.Main;
import DrabeRel.Singer.Song;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.text.Format;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.swing.JFrame;
import javax.swing.JOptionPane;

public class QupDatabase {

    /**
     * When true, extra progress dots and diagnostic messages go to standard output; it starts
     * false and no method in this class changes it.
     */
    boolean debug = false;
    /**
     * Assigned only by registerFilelistPane; no method in this class reads it.
     */
    public FilelistPane fp = null;
    /**
     * Shared connection given to the constructor and used by every query here; no method in this
     * class closes it, so the caller owns its lifetime.
     */
    Connection conn          = null;
    /**
     * Table name concatenated directly into every SQL string below, so it must name an existing
     * table and must not come from user input.
     */
    String dbName = "qupdb";

    /**
     * Run only by verifyDatabase after a select on the table has failed; ID autoincrements, so
     * none of the insert methods supply it.
     */
    private static final String createQupDatabaseStatement = "create table qupdb "
            + "(" +
            "    ID          INTEGER PRIMARY KEY AUTOINCREMENT,"  +
            "    QUPVERSION         VARCHAR(255), " +
            "    MEDIADBVERSION     VARCHAR(255), " +
            "    SINGERDBVERSION    VARCHAR(255), " +
            "    TRICERADBVERSION   VARCHAR(255), " +
            "    LICENSEKEY         VARCHAR(255), " +
            "    REGISTEREDDATE     TIMESTAMP, " +
            "    REGISTERNAME       VARCHAR(255), " +
            "    EXPIREDATE         VARCHAR(255) " +
            ")";

    /**
     * Only stores the connection, without opening it or checking that the table exists;
     * verifyDatabase is the method that creates the table when it is missing.
     */
    public QupDatabase(Connection conn) {

        this.conn = conn;
    }


    /**
     * Determines whether the qupdb table exists by querying it. If the query fails,
     * an attempt is made to create the table.
     * @return true if the table already existed or was created successfully.
     */
    public boolean verifyDatabase() {

        System.out.println(conn.toString());

        boolean dbExist = false;
        Statement st = null;
        ResultSet rs = null;
        try {
            st = conn.createStatement();
            // Any SQLException from this select leads to the create attempt below, not only an
            // error about a missing table.
            st.execute("SELECT * FROM qupdb");
            dbExist = true;
        } catch (SQLException sqle) {
            System.out.println("verifyDatabase exception");
            sqle.printStackTrace(System.err);
            String msg = sqle.getMessage() != null ? sqle.getMessage().toLowerCase() : "";
            // the table does not seem to exist, so try to create it
            dbExist = false;
            try {
                // The create reuses the statement opened for the select, so it depends on
                // createStatement having succeeded before the select failed.
                st.execute(createQupDatabaseStatement);
                dbExist = true;
            } catch (SQLException ex) {
                // The check is on the lowercased driver message, so a driver that words this error
                // differently reaches the SEVERE log and the method returns false.
                if (ex.getMessage() != null && ex.getMessage().toLowerCase().contains("already exists")) {
                    dbExist = true;
                } else {
                    Logger.getLogger(QupDatabase.class.getName()).log(Level.SEVERE, null, ex);
                }
            }
        } finally {
            // the connection is persistent, so only the result set and statement are closed
            try {
                if (rs != null) {
                    rs.close();
                }
            } catch (Exception e) {
                System.err.println("[WARN] Caught " + e.getMessage());
            }
            try {
                if (st != null) {
                    st.close() ;
                }
            } catch (Exception e) {
                System.err.println("[WARN] " + e.getMessage());
            }
        }
        // True when the select worked, when the create worked, or when the create reported that
        // the table already exists.
        return dbExist;
    }



    /**
     * Inserts one song unless a row with the same hash is found; it returns true only when a row
     * was inserted, so a duplicate hash gives false without any error. Unlike the removal methods,
     * it does not rebuild the export files.
     */
    public boolean addSongEntry(Song song) {
        
        String dbst = null;
        DatabaseManager.getProtocol();
        DatabaseManager.getProperties();
        boolean success = false;
        Statement st = null;
        PreparedStatement psInsert = null;
        try {
            // Do a check to make sure that the entry does NOT already exist in the database
            Song s = getSongByHash(song.getSongHash());
            // getSongByHash returns null both when no row matches and when its own query fails, so
            // a lookup error counts as "not present" and the insert is still attempted.
            if (s == null || s.getSongHash() == null || s.getSongHash().isEmpty()) {
                dbst = "insert into " + dbName +
                        "   (FILEPATH," +
                        "     FILENAME," +
                        "     EXTENSION," +
                        "     CDID," +
                        "     HASH," +
                        "     ARTIST," +
                        "     TITLE," +
                        "     SONGLENGTH," +
                        "     DATEADDED," +
                        "     TOTALQUEUED) " +
                        " values "
                        + "(?,?,?,?,?,?,?,?,?,?)";
                psInsert = conn.prepareStatement(dbst);
                // Text values are cut to fit column limits of 255, 10, 30 and 200 characters, and
                // each cut keeps one character less than the limit: a 300-character path is stored
                // as its first 254 characters, while a path of exactly 255 is stored whole.
                psInsert.setString(1, song.getSongPath().length() > 255 ? song.getSongPath().substring(0, 254) : song.getSongPath());
                psInsert.setString(2, song.getSongFilename().length() > 255 ? song.getSongFilename().substring(0, 254) : song.getSongFilename());
                psInsert.setString(3, song.getFileExt().length() > 10 ? song.getFileExt().substring(0, 9) : song.getFileExt());
                psInsert.setString(4, song.getCDID().length() > 30 ? song.getCDID().substring(0, 29) : song.getCDID());
                psInsert.setString(5, song.getSongHash());
                psInsert.setString(6, song.getArtistName().length() > 200 ? song.getArtistName().substring(0, 199) : song.getArtistName());
                psInsert.setString(7, song.getSongTitle().length() > 200 ? song.getSongTitle().substring(0, 199) : song.getSongTitle());
                psInsert.setInt(8, song.getSongLength());
                // DATEADDED is the time this insert runs, not a value taken from the Song.
                psInsert.setTimestamp(9, new Timestamp(Calendar.getInstance().getTimeInMillis()));
                psInsert.setInt(10, song.getTotalTimesQueued());
                psInsert.executeUpdate();
                success = true;
            }
        } catch (SQLException sqle) {
            System.out.println("AddSongentry exception");
            sqle.printStackTrace(System.err);
            printSQLException(sqle);
            success = false;
            // This error code and SQL state pair only adds a debug message; the method returns
            // false whatever the error.
            if (sqle.getErrorCode() == 40000
                    && "XJ004".equals(sqle.getSQLState() != null ? sqle.getSQLState() : "")) {
                if (debug) {
                    System.out.println("Media database does not exist!");
                }
            }
        } finally {
            try {
                if (st != null) {
                    st.close() ;
                }
            } catch (Exception e) {
                System.err.println("[WARN] " + e.getMessage());
            }
        }
        return success;
    }

    /**
     * Runs the same duplicate check and insert as addSongEntry and also writes the given code into
     * TRICERATRACKCODE. Unlike addSongEntry, it sends values without truncating them, and it does
     * not rebuild the export files.
     */
    public boolean addTricerasoftDownloadSongEntry(Song song, String triceraTrackcode) {

        String dbst = null;
        DatabaseManager.getProtocol();
        DatabaseManager.getProperties();
        boolean success = false;
        Statement st = null;
        PreparedStatement psInsert = null;
        try {

            // Do a check to make sure that the entry does NOT already exist in the database
            Song s = getSongByHash(song.getSongHash());
            if (s == null || s.getSongHash() == null || s.getSongHash().isEmpty()) {
                dbst = "insert into " + dbName +
                        "   (FILEPATH," +
                        "     FILENAME," +
                        "     EXTENSION," +
                        "     CDID," +
                        "     HASH," +
                        "     ARTIST," +
                        "     TITLE," +
                        "     SONGLENGTH," +
                        "     DATEADDED," +
                        "     TOTALQUEUED," +
                        "     TRICERATRACKCODE) " +
                        " values "
                        + "(?,?,?,?,?,?,?,?,?,?,?)";
                psInsert = conn.prepareStatement(dbst);
                psInsert.setString(1, song.getSongPath());
                psInsert.setString(2, song.getSongFilename());
                psInsert.setString(3, song.getFileExt());
                psInsert.setString(4, song.getCDID());
                psInsert.setString(5, song.getSongHash());
                psInsert.setString(6, song.getArtistName());
                psInsert.setString(7, song.getSongTitle());
                psInsert.setInt(8, song.getSongLength());
                psInsert.setTimestamp(9, new Timestamp(Calendar.getInstance().getTimeInMillis()));
                psInsert.setInt(10, song.getTotalTimesQueued());
                // getSongByTricerasoftTrackcode later finds the row by this stored code.
                psInsert.setString(11, triceraTrackcode);
                psInsert.executeUpdate();
                success = true;
            }
        } catch (SQLException sqle) {
            System.out.println("AddTricerasoftSongDownload exception");
            sqle.printStackTrace(System.err);
            printSQLException(sqle);
            success = false;
            if (sqle.getErrorCode() == 40000
                    && "XJ004".equals(sqle.getSQLState() != null ? sqle.getSQLState() : "")) {
                if (debug) {
                    System.out.println("Media database does not exist!");
                }
            }
        } finally {
            try {
                if (st != null) {
                    st.close() ;
                }
            } catch (Exception e) {
                System.err.println("[WARN] " + e.getMessage());
            }
        }
        return success;
    }
    
    
    
    
    /**
     * Deletes every row whose HASH equals the argument. Success means the statement ran, so a hash
     * that matches no row still returns true and still triggers a rebuild of the export files.
     */
    public boolean removeSongEntry(String hash) {
        
        String dbst = null;
        boolean success = false;
        PreparedStatement psInsert = null;
        try {
            dbst = "delete from " + dbName +
                    " where HASH = ?";
            psInsert = conn.prepareStatement(dbst);
            psInsert.setString(1, hash);
            psInsert.executeUpdate();
            success = true;
        } catch (SQLException sqle) {
            System.out.println("removeSongEntry exception");
            sqle.printStackTrace(System.err);
            printSQLException(sqle);
            success = false;
            if (sqle.getErrorCode() == 40000
                    && "XJ004".equals(sqle.getSQLState() != null ? sqle.getSQLState() : "")) {
                if (debug) {
                    System.out.println("Media database does not exist!");
                }
            }
        } finally {
            try {
                if (psInsert != null) {
                    psInsert.close() ;
                }
            } catch (Exception e) {
                System.err.println("[WARN] " + e.getMessage());
            }
        }
        // Rebuilding runs only after a successful delete; if it fails, a dialog is shown but this
        // method's result does not change.
        if (success) {
            // create an external formatted database file
            createExternalDatabase();
        }
        return success;
    }
    


    /**
     * Empties the table and returns true on every path, because a failed delete is only printed.
     * deletedCount receives the driver's row count but is not returned.
     */
    public boolean removeAllEntriesFromDB() {

        String dbst = null;
        boolean dbExist = false;
        PreparedStatement psInsert = null;
        int deletedCount = 0;
        try {
            dbst = "DELETE FROM " + dbName;
            psInsert = conn.prepareStatement(dbst);
            deletedCount = psInsert.executeUpdate();
        } catch (SQLException sqle) {
            System.out.println("removeAllEntriesFromDatabase exception");
            sqle.printStackTrace(System.err);
            if (sqle.getErrorCode() == 40000
                    && "XJ004".equals(sqle.getSQLState() != null ? sqle.getSQLState() : "")) {
                // check if this exception is a result of the database does not exist...
                dbExist = false;

            }
        } finally {
            try {
                if (psInsert != null) {
                    psInsert.close() ;
                }
            } catch (Exception e) {
                System.err.println("[WARN] " + e.getMessage());
            }
        }

        // regenerate the external database files
        createExternalDatabase();

        return true;
    }


    /**
     * Inserts each song in list order, with the same hash check as addSongEntry, and moves on to
     * the next song when one fails. It returns the number of rows inserted: for 5 songs of which 2
     * hashes already exist, the result is 3.
     */
    public int addSongList(ArrayList<Song> vs) {
        
        int i = 0;
        int songsAddedCount = 0;
        if (debug) {
            System.out.println("Now adding songs to Media Database: " + vs.size());
        }
        Song song = new Song();
        String dbst = null;
        DatabaseManager.getProtocol();
        DatabaseManager.getProperties();
        boolean success = false;
        Statement st = null;
        PreparedStatement psInsert = null;
        // psInsert is given a newly prepared statement on each insert; the close after the loop
        // acts on the last one prepared.
        for (i = 0; i < vs.size(); i++) {
            song = vs.get(i);
            
            try {
                
                // Do a check to make sure that the entry does NOT already exist in the database
                Song s = getSongByHash(song.getSongHash());
                if (s == null || s.getSongHash() == null || s.getSongHash().isEmpty()) {
                    
                    dbst = "insert into " + dbName +
                            "   (FILEPATH," +
                            "     FILENAME," +
                            "     EXTENSION," +
                            "     CDID," +
                            "     HASH," +
                            "     ARTIST," +
                            "     TITLE," +
                            "     SONGLENGTH," +
                            "     DATEADDED," +
                            "     TOTALQUEUED) " +
                            " values "
                            + "(?,?,?,?,?,?,?,?,?,?)";
                    psInsert = conn.prepareStatement(dbst);
                    psInsert.setString(1, song.getSongPath());
                    psInsert.setString(2, song.getSongFilename());
                    psInsert.setString(3, song.getFileExt());
                    psInsert.setString(4, song.getCDID());
                    psInsert.setString(5, song.getSongHash());
                    psInsert.setString(6, song.getArtistName());
                    psInsert.setString(7, song.getSongTitle());
                    psInsert.setInt(8, song.getSongLength());
                    psInsert.setTimestamp(9, new Timestamp(Calendar.getInstance().getTimeInMillis()));
                    psInsert.setInt(10, song.getTotalTimesQueued());
                    psInsert.executeUpdate();
                    songsAddedCount++;
                }
                
            } catch (SQLException sqle) {
                System.out.println("addSongList exception");
                sqle.printStackTrace(System.err);
                printSQLException(sqle);
                success = false;
                if (sqle.getErrorCode() == 40000 && "XJ004".equals(sqle.getSQLState() != null ? sqle.getSQLState() : "")) {
                    if (debug) {
                        System.out.println("Media database does not exist!");
                    }
                }
            }
        }
        
        try {
            if (conn != null && psInsert != null) {
                psInsert.close() ;
            }
        } catch (SQLException sqle) {
            System.out.println("addSongList exception");
            sqle.printStackTrace(System.err);
            printSQLException(sqle);
            if (sqle.getErrorCode() == 40000 && "XJ004".equals(sqle.getSQLState() != null ? sqle.getSQLState() : "")) {
                if (debug) {
                    System.out.println("Media database does not exist!");
                }
            }
        }

        // An empty list, or one whose songs all already exist, leaves the export files untouched.
        if (songsAddedCount >= 1) {
            // create an external format database
            createExternalDatabase();
        }

        return songsAddedCount;
    }

    
    

    /**
     * Reads every row into Song objects in result order; the list is empty when the table is
     * empty, and after a query error it holds the rows read before the failure.
     * createExternalDatabase builds both export files from this list.
     */
    public ArrayList<Song> getSongDatabase() {
        ArrayList<Song> vs = new ArrayList<Song>();
        
        String dbst = null;
        DatabaseManager.getProtocol();
        DatabaseManager.getProperties();
        boolean success = true;
        Statement st = null;
        ResultSet rs = null;
        try {
            st = conn.createStatement();
            // Columns are read by position, so the order of this select list must match the
            // indexes used below; EXTENSION at position 4 is selected but not copied into the
            // Song.
            rs = st.executeQuery("SELECT     ID,           FILEPATH,     FILENAME,     EXTENSION,     CDID,     HASH,     ARTIST,     TITLE,     SONGLENGTH,     MARKEDBAD,     TOTALQUEUED,     DATEADDED  FROM "
                    + dbName);
            
            if (debug) {
                System.out.println("Now loading results from database query");
            }
            
            if (rs.next()) {
                
                Song s;
                int i = 0;
                do {
                    
                    s = new Song();
                    s.setDbID(rs.getInt(1));
                    s.setSongPath(rs.getString(2));
                    s.setSongFilename(rs.getString(3));
                    s.setCDID(rs.getString(5));
                    s.setSongHash(rs.getString(6));
                    s.setArtistName(rs.getString(7));
                    s.setSongTitle(rs.getString(8));
                    s.setSongLength(rs.getInt(9));
                    // A song counts as bad only when MARKEDBAD is exactly 1; any other value,
                    // including SQL NULL, which getInt returns as 0, counts as not bad.
                    s.setMarkedBad(rs.getInt(10) == 1 ? true : false);
                    s.setTotalTimesQueued(rs.getInt(11));
                    s.setDateAdded(rs.getTimestamp(12));
                    vs.add(s);
                    i++;
                    // Prints a progress dot when i + 1 is a multiple of 5, which happens after the
                    // 4th, 9th and 14th rows.
                    if ((i + 1) % 5 == 0) {
                        if (debug) {
                            System.out.print(".");
                        }
                    }
                } while (rs.next());
            } else {
                // if there are no rows in the database
                if (debug) {
                    System.out.println("NULL Response from Media Database!");
                }
            }
            
            System.out.println("Done!");
        } catch (SQLException sqle) {
            System.out.println("getSongDatabase exception");
            sqle.printStackTrace(System.err);
            success = false;
            printSQLException(sqle);
            if (sqle.getErrorCode() == 40000 && "XJ004".equals(sqle.getSQLState() != null ? sqle.getSQLState() : "")) {
                if (debug) {
                    System.out.println("Singer database does not exist!");
                }
            }
        }
        return vs;
    }

    
    



    /**
     * Always returns a non-null Song. With no matching row or after an error it is a freshly built
     * empty Song, so callers must inspect its fields instead of comparing it to null. Unlike
     * getSongByHash, it reads neither MARKEDBAD nor DATEADDED.
     */
    public Song getSongByDbId(int dbId) {

        Song s = new Song();
        String dbst = null;
        String qs = new String();
        boolean success = true;
        PreparedStatement st = null;
        ResultSet rs = null;
        try {
            qs = "SELECT     ID,           FILEPATH,     FILENAME,     EXTENSION,     CDID,     HASH,     ARTIST,     TITLE,     SONGLENGTH,     TOTALQUEUED  FROM "
                    + dbName
                    + " WHERE ID= ?";
            st = conn.prepareStatement(qs);
            st.setInt(1, dbId);
            if (debug) {
                System.out.println(qs);
            }
            rs = st.executeQuery();
            int i = 0;
            // Every matching row overwrites the same Song, so if several rows matched, the last
            // one would win; ID is the primary key in the create statement.
            while (rs.next()) {
                s.setDbID(rs.getInt(1));
                s.setSongPath(rs.getString(2));
                s.setSongFilename(rs.getString(3));
                s.setCDID(rs.getString(5));
                s.setSongHash(rs.getString(6));
                s.setArtistName(rs.getString(7));
                s.setSongTitle(rs.getString(8));
                s.setSongLength(rs.getInt(9));
                s.setTotalTimesQueued(rs.getInt(10));
            }
        } catch (SQLException sqle) {
            System.out.println("getSongDBID exception");
            sqle.printStackTrace(System.err);
            success = false;
            printSQLException(sqle);
            if (sqle.getErrorCode() == 40000 && "XJ004".equals(sqle.getSQLState() != null ? sqle.getSQLState() : "")) {
                // check if this exception is a result of the database does not exist...
                if (debug) {
                    System.out.println("Media database does not exist!");
                }
            }
        }
        return s;
    }
    
    
    
    

    /**
     * Adds timesPlayedAdd to the stored TOTALQUEUED of the song with this hash: a stored count of
     * 7 with timesPlayedAdd 2 writes 9. The new total is computed in Java from an earlier read
     * rather than in SQL.
     */
    public boolean updateSongPlayedStats(String songHash, int timesPlayedAdd) {
        
        String dbst = null;
        boolean dbExist = false;
        PreparedStatement psInsert = null;
        if (songHash == null || songHash.isEmpty()) {
            return dbExist;
        }
        // null here means either that no row matched or that the lookup failed; in both cases
        // nothing is written.
        Song song = getSongByHash(songHash);
        if (song == null) {
            return dbExist;
        }
        // Now we've got a valid song, update the database entry
        try {
            dbst = "UPDATE " + dbName + " SET " +
                    "    TOTALQUEUED = ? " +
                    " WHERE HASH= ?";
            psInsert = conn.prepareStatement(dbst);
            psInsert.setInt(1, song.getTotalTimesQueued() + timesPlayedAdd);
            psInsert.setString(2, songHash);
            psInsert.executeUpdate();
        } catch (SQLException sqle) {
            System.out.println("updateSongStats exception");
            sqle.printStackTrace(System.err); 
            printSQLException(sqle);
            if (sqle.getErrorCode() == 40000
                    && "XJ004".equals(sqle.getSQLState() != null ? sqle.getSQLState() : "")) {
                // check if this exception is a result of the database does not exist...
                System.out.println("Singer database does not exist!");
                dbExist = false;

            }
        } finally {
            try {
                if (psInsert != null) {
                    psInsert.close() ;
                }
            } catch (Exception e) {
                System.err.println("[WARN] " + e.getMessage());
            }
        }
        // The returned flag starts false and no path sets it true, so the result does not tell
        // whether the update ran.
        return dbExist;
    }


    
    /**
     * Sets MARKEDBAD to 1 on rows with this hash once one is found. dumpSongDatabase leaves such
     * songs out of the text dump, but dumpMobileDatabase still includes them. The export files are
     * not rebuilt here, and the result is false on every path.
     */
    public boolean markSongBad(String songHash) {
        
        String dbst = null;
        boolean dbExist = false;
        PreparedStatement psInsert = null;
        if (songHash == null || songHash.isEmpty()) {
            return dbExist;
        }
        Song song = getSongByHash(songHash);
        if (song == null) {
            return dbExist;
        }
        // Now we've got a valid song, update the database entry
        try {
            dbst = "UPDATE " + dbName + " SET " +
                    "    MARKEDBAD = ? " +
                    " WHERE HASH= ?";
            psInsert = conn.prepareStatement(dbst);
            psInsert.setInt(1, 1);
            psInsert.setString(2, songHash);
            psInsert.executeUpdate();
        } catch (SQLException sqle) {
            System.out.println("markSongBad exception");
            sqle.printStackTrace(System.err); 
            printSQLException(sqle);
            if (sqle.getErrorCode() == 40000
                    && "XJ004".equals(sqle.getSQLState() != null ? sqle.getSQLState() : "")) {
                // check if this exception is a result of the database does not exist...
                System.out.println("Singer database does not exist!");
                dbExist = false;

            }
        } finally {
            try {
                if (psInsert != null) {
                    psInsert.close() ;
                }
            } catch (Exception e) {
                System.err.println("[WARN] " + e.getMessage());
            }
        }
        return dbExist;
    }


    
    
    
    /**
     * Main lookup used by the insert and update methods to check for duplicates and existence.
     * Returns null when no row matches or the query fails, and the last matching row when the hash
     * occurs more than once. DATEADDED is not read.
     */
    public Song getSongByHash(String hash) {
        
        Song s = null;
        boolean success = true;
        PreparedStatement st = null;
        ResultSet rs = null;
        String qs = null;
        try {
            // Positions 1 to 11 must match the indexes used below; EXTENSION at position 4 is
            // selected but not copied.
            qs = "SELECT     ID,           FILEPATH,     FILENAME,     EXTENSION,     CDID,     HASH,     ARTIST,     TITLE,     SONGLENGTH,     MARKEDBAD,     TOTALQUEUED  FROM "
                    + dbName
                    + " WHERE HASH= ?";
            st = conn.prepareStatement(qs);
            st.setString(1, hash);
            if (debug) {
                System.out.println(qs);
            }
            rs = st.executeQuery();
            int i = 0;
            while (rs.next()) {
                s = new Song();
                s.setDbID(rs.getInt(1));
                s.setSongPath(rs.getString(2));
                s.setSongFilename(rs.getString(3));
                s.setCDID(rs.getString(5));
                s.setSongHash(rs.getString(6));
                s.setArtistName(rs.getString(7));
                s.setSongTitle(rs.getString(8));
                s.setSongLength(rs.getInt(9));
                s.setMarkedBad(rs.getInt(10) == 1 ? true : false);
                s.setTotalTimesQueued(rs.getInt(11));
            }
        } catch (SQLException sqle) {
            System.out.println("getSongByHash exception");
            sqle.printStackTrace(System.err);  
            success = false;
            printSQLException(sqle);
            if (sqle.getErrorCode() == 40000
                    && "XJ004".equals(sqle.getSQLState() != null ? sqle.getSQLState() : "")) {
                // check if this exception is a result of the database does not exist...
                if (debug) {
                    System.out.println("Media database does not exist!");
                }
            }
        } finally {
            // The result set is closed before the statement that produced it, and each close has
            // its own catch, so a failing first close does not stop the second.
            try {
                if (rs != null) {
                    rs.close();
                }
            } catch (Exception e) {
                System.err.println("[WARN] Caught " + e.getMessage());
            }
            
            try {
                if (st != null) {
                    st.close() ;
                }
            } catch (Exception e) {
                System.err.println("[WARN] " + e.getMessage());
            }
            
        }
        return s;
    }


    
    
    
    /**
     * Works like getSongByHash but matches on TRICERATRACKCODE; the code column is selected at
     * position 12 but not copied into the Song. A null trackcode binds SQL NULL, which equality
     * never matches, so the result is null.
     */
    public Song getSongByTricerasoftTrackcode(String trackcode) {
        
        Song s = null;
        boolean success = true;
        PreparedStatement st = null;
        String qs = null;
        ResultSet rs = null;
        try {
            qs = "SELECT     ID,           FILEPATH,     FILENAME,     EXTENSION,     CDID,     HASH,     ARTIST,     TITLE,     SONGLENGTH,     MARKEDBAD,     TOTALQUEUED,     TRICERATRACKCODE  FROM "
                    + dbName
                    + " WHERE TRICERATRACKCODE= ?";
            st = conn.prepareStatement(qs);
            st.setString(1, trackcode);
            if (debug) {
                System.out.println(qs);
            }
            rs = st.executeQuery();
            int i = 0;
            while (rs.next()) {
                s = new Song();
                s.setDbID(rs.getInt(1));
                s.setSongPath(rs.getString(2));
                s.setSongFilename(rs.getString(3));
                s.setCDID(rs.getString(5));
                s.setSongHash(rs.getString(6));
                s.setArtistName(rs.getString(7));
                s.setSongTitle(rs.getString(8));
                s.setSongLength(rs.getInt(9));
                s.setMarkedBad(rs.getInt(10) == 1 ? true : false);
                s.setTotalTimesQueued(rs.getInt(11));
            }
        } catch (SQLException sqle) {
            System.out.println("getSongbyTriceraTrackcode exception");
            sqle.printStackTrace(System.err);  
            success = false;
            printSQLException(sqle);
            if (sqle.getErrorCode() == 40000
                    && "XJ004".equals(sqle.getSQLState() != null ? sqle.getSQLState() : "")) {
                // check if this exception is a result of the database does not exist...
                if (debug) {
                    System.out.println("Media database does not exist!");
                }
            }
        } finally {
            try {
                if (rs != null) {
                    rs.close();
                }
            } catch (Exception e) {
                System.err.println("[WARN] Caught " + e.getMessage());
            }
            try {
                if (st != null) {
                    st.close() ;
                }
            } catch (Exception e) {
                System.err.println("[WARN] " + e.getMessage());
            }
        }
        return s;
    }


    
    /**
     * Prints state, code and message for the exception and for each exception reached through
     * getNextException; causes chained through getCause are not followed.
     */
    public void printSQLException(SQLException e) {
        // Unwraps the entire exception chain to unveil the real cause of the
        // Exception.
        while (e != null) {
            System.out.println("\n----- SQLException -----");
            System.out.println("  SQL State:  " + e.getSQLState());
            System.out.println("  Error Code: " + e.getErrorCode());
            System.out.println("  Message:    " + e.getMessage());
            e = e.getNextException();
        }
    }
    
    
    
    /**
     * Reads four values from the status properties file and returns them as "[KEY]=value" strings
     * in the fixed order added, removed, last update, version, with 0 for a missing key.
     * setMediaDatabaseStatus relies on this order. Returns null when the file is absent or holds
     * no properties; after an IO error it returns four empty strings.
     */
    public ArrayList<String> getMediaDatabaseStatus() {

        ArrayList<String> results = new ArrayList<String>();
        String songsAdded = new String();
        String songsRemoved = new String();
        String lastUpdate = new String();
        String currentVersion = new String();
        Properties prop = new Properties();
        try {
            File f = Main.appFile("data/config/gui/MediaDatabaseStatus.properties");
            if (!f.exists()) {
                return null;
            }

            // The file is opened a second time from its absolute path rather than reusing f, and
            // the stream is closed in the inner finally even when load throws.
            FileInputStream fis = new FileInputStream(Main.appFile("data/config/gui/MediaDatabaseStatus.properties").getAbsolutePath());

            try {
                prop.load(fis);
                if (prop.isEmpty()) {
                    return null;
                }
                String s = new String();
                if ((s = prop.getProperty("SONGS_ADDED")) != null) {
                    songsAdded = "[SONGSADDED]=" + s;
                } else {
                    songsAdded = "[SONGSADDED]=0";
                }
                if ((s = prop.getProperty("SONGS_REMOVED")) != null) {
                    songsRemoved = "[SONGSREMOVED]=" + s;
                } else {
                    songsRemoved = "[SONGSREMOVED]=0";
                }
                if ((s = prop.getProperty("LAST_UPDATE")) != null) {
                    lastUpdate = "[LASTUPDATE]=" + s;
                } else {
                    lastUpdate = "[LASTUPDATE]=0";
                }
                if ((s = prop.getProperty("CURRENT_VERSION")) != null) {
                    currentVersion = "[CURRENTVERSION]=" + s;
                } else {
                    currentVersion = "[CURRENTVERSION]=0";
                }
            } finally {
                fis.close();
            }
        } catch (IOException ex) {
            System.out.println("getMediaDatabaseStatus io exception");
            ex.printStackTrace(System.err);   
        } catch (NullPointerException npe) {
            npe.printStackTrace(System.err);   
            JOptionPane.showMessageDialog(null, "The MediaDatabaseStatus.properties file is corrupt! Please delete it and restart the system.");
            System.exit(0);
        }
        results.add(songsAdded);
        results.add(songsRemoved);
        results.add(lastUpdate);
        results.add(currentVersion);
        return results;
    }


    /**
     * With newDBCreated true, or with no status file, both counters are written as 0 and the given
     * add and remove are ignored. Otherwise the counters are summed with the stored ones: a stored
     * added value of 10 with add 3 writes 13. The date and version are then nulled, so the
     * rewritten file leaves out LAST_UPDATE and CURRENT_VERSION.
     */
    public void setMediaDatabaseStatus(int add, int remove, String lastUpdateDate, String currentVersion, boolean newDBCreated) {
        
        String songsAdded = new String();
        String songsRemoved = new String();
        if (!newDBCreated) {
            ArrayList<String> results= getMediaDatabaseStatus();
            if (results != null) {
                int i = 0;
                // the status entries have the form "[KEY]=value", only the value is parsed
                i= safeParseInt(results.get(0).substring(results.get(0).indexOf('=') + 1)); add += i;
                i = safeParseInt(results.get(1).substring(results.get(1).indexOf('=') + 1)); remove += i;
                lastUpdateDate = null;
                currentVersion = null;
                songsAdded = "" + add;
                songsRemoved = "" + remove;
            } else {
                songsAdded = "0";
                songsRemoved = "0";
            }
        } else {
            songsAdded = "0";
            songsRemoved = "0";
        }
        // A new Properties object is built and written over the file, so only the keys set below
        // appear in the new file.
        Properties prop = new Properties();
        prop.setProperty("SONGS_ADDED", songsAdded);
        prop.setProperty("SONGS_REMOVED", songsRemoved);
        if (lastUpdateDate != null) {
            prop.setProperty("LAST_UPDATE", lastUpdateDate);
        }

        if (currentVersion != null) {
            prop.setProperty("CURRENT_VERSION", currentVersion);
        }
        
        try {
            File filePath = Main.appFile("data/config/gui");
            // Creating the directory first lets the FileOutputStream open on a first run; a
            // failure here is only printed.
            filePath.mkdirs();
            FileOutputStream fos = new FileOutputStream(filePath + "/MediaDatabaseStatus.properties");
            // Saving properties
            try {
                prop.store(fos, null);
            } finally {
                fos.close();
            }
        } catch (IOException ex) {
            System.out.println("setMediaDatabaseStatus exception");
            ex.printStackTrace(System.err);   
        }
    }
    
    
    
    
    

    /**
     * Rebuilds both export files from a new read of the whole table, then resets the status
     * counters to 0 and records the new date and version. version is the current time in
     * milliseconds as a string and date is the same moment formatted, so both files carry a
     * matching pair. Stops with a dialog at the first dump that reports failure.
     */
    public boolean createExternalDatabase() {

        boolean success = false;
        Format formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        
        Calendar cal = Calendar.getInstance();
        
        String version = Long.toString(cal.getTimeInMillis());
        String date = formatter.format(cal.getTime());
        // One read serves both dumps, so the text and JSON files describe the same rows.
        ArrayList<Song> sl = getSongDatabase();
        
        // Dump the song database to the desktop application text db
        success = dumpSongDatabase(sl, version, date);
        if (!success) {
            JOptionPane.showMessageDialog(null, "An error occurred!! Could not create the Kiosk Song Database.");
            return false;
        }
        
        
        // Dump the database for the mobile application
        success = dumpMobileDatabase(sl, version, date);
        if (!success) {
            JOptionPane.showMessageDialog(null, "An error occurred!! Could not create the Mobile Song Database.");
            return false;
        }
        
        // Set the media database status update information
        setMediaDatabaseStatus(0, 0, date, version, true);

        return success;
    }

    
    
    /**
     * Writes a first line "[VERSION]=...[DATE]=...", then one line for each song not marked bad,
     * and zips the text into songdatabase.zip next to it. Paths are relative to the working
     * directory, unlike the Main.appFile paths used for the status and CSV files.
     */
    private boolean dumpSongDatabase(ArrayList<Song> sl, String version, String date) {

        boolean success = true;
        // The output filepath for the file
        File f = new File("www/temp");
        
        // make sure all the directories exist for this path
        f.mkdirs();
        
        // set the file path to the actual file we wish to create
        f = new File("www/temp/songdatabase.txt");
        
        // with this filename, create the writer for input
        try {
            // FileWriter uses the platform's default charset, unlike the explicit UTF8 used for
            // the mobile file.
            BufferedWriter bw = new BufferedWriter(new FileWriter("www/temp/songdatabase.txt"));
            
            // Write the version info to the file
            String versionInfo = "[VERSION]=" + version + "[DATE]=" + date;
            bw.write(versionInfo);
            bw.newLine();
            
            // Write the songs to the external format database
            for (int i = 0; i < sl.size(); i++) {
                if (!sl.get(i).getMarkedBad()) {
                    String s;
                    // Each record line carries the tags ARTIST, TITLE, CDID, HASH, LENGTH and
                    // TIMESQUEUED in this fixed order, each followed directly by its raw value.
                    s = "[ARTIST]=" + sl.get(i).getArtistName()
                        + "[TITLE]=" + sl.get(i).getSongTitle()
                        + "[CDID]=" + sl.get(i).getCDID()
                        + "[HASH]=" + sl.get(i).getSongHash()
                        + "[LENGTH]=" + sl.get(i).getSongLength()
                        + "[TIMESQUEUED]=" + sl.get(i).getTotalTimesQueued();
                    bw.write(s);
                    bw.newLine();
                }
            }
            bw.flush();
            bw.close();
        } catch (Exception e) {
            System.out.println("dumpSongDatabase exception");
            e.printStackTrace(System.err);  
            success = false;
        }
        
        // zip the document
        byte[] buf = new byte[1024];
        // initialize the zip input
        if (success) {
            try {
                String outFilename = "www/temp/songdatabase.zip";
                ZipOutputStream out = new ZipOutputStream(new FileOutputStream(outFilename));
                
                // initialize the input stream
                FileInputStream in = new FileInputStream("www/temp/songdatabase.txt");
                
                // add zip entry to output stream
                out.putNextEntry(new ZipEntry("songdatabase.txt"));
                
                int len;
                // Copies 1024 bytes at a time until read returns -1 at the end of the file; the
                // single entry keeps the name songdatabase.txt.
                while ((len = in.read(buf)) > 0) {
                    out.write(buf, 0, len);
                }
                // complete the entry
                out.closeEntry();
                in.close();
                out.close();
            } catch (IOException e) {
                System.out.println("dumpSongDatabase io exception!");
                e.printStackTrace(System.err);   
                success = false;
            }
        }
        return success;
    }
    
    
    
    
    
    /**
     * Writes the whole song list as one UTF-8 JSON object, songs marked bad included, with header
     * fields followed by a song array, then zips it to mobiledatabase.zip. All numbers are written
     * as JSON strings.
     */
    private boolean dumpMobileDatabase(ArrayList<Song> sl, String version, String date) {
        
        boolean success = true;
        String s = new String();
        
        // The output filepath for the file
        File f = new File("www/temp");
        
        // make sure the directories exist
        f.mkdirs();
        
        ConfigPane cp = Main.cp;
        KioskConfigPane kicp = ConfigPane.kicp;
        // Every song gets the same price, read from the static COST_TO_SING when this method runs.
        int basePrice = KioskConfigPane.COST_TO_SING;
        
        // set the file path to the actual file we wish to create
        f = new File("www/temp/mobiledatabase.txt");

        // with this filename, create the buffered writer for input
        try {
            BufferedWriter bw = new BufferedWriter(
                        new OutputStreamWriter(new FileOutputStream(f), "UTF8"));
            
            // Write the song db to file (JSON Object Array formatting)
            int size = sl.size();
            // resultcount and TOTALSONGS both hold the list size; for 120 songs each is written as
            // the string "120".
            s += "{\"resultcount\":\"" + size
                    + "\",\"VERSION\":\"" + version
                    + "\",\"DATE\":\"" + date
                    + "\",\"COSTTOSING\":\"" + KioskConfigPane.COST_TO_SING
                    + "\",\"TOTALSONGS\":\"" + sl.size()
                    + "\",\"song\":[";
            bw.write(s);
            
            // Write the songs to the external format database
            for (int i = 0; i < sl.size(); i++) {
                s = "";
                // A comma goes before every element except the first, so 3 songs give
                // {..},{..},{..} and an empty list gives "song":[].
                if (i >= 1) {
                    s += ",";
                }
                s += "{";
                s += "\"title\":\"" + sl.get(i).getSongTitle()
                        + "\",";
                s += "\"artist\":\"" + sl.get(i).getArtistName()
                        + "\",";
                s += "\"cdid\":\"" + sl.get(i).getCDID()
                        + "\",";
                s += "\"price\":\"" + basePrice
                        + "\",";
                // The tricerasoft field is the string false for every song, whatever the stored
                // track code.
                s += "\"tricerasoft\":\"false\",";
                s += "\"timesqueued\":\"" + sl.get(i).getTotalTimesQueued()
                        + "\",";
                s += "\"hash\":\"" + sl.get(i).getSongHash()
                        + "\"";
                s += "}";
                bw.write(s);
            }
            
            // This closes the song array and then the outer object opened in the header.
            s = "]}";
            bw.write(s);
            
            bw.flush();
            bw.close();
        } catch (Exception e) {
            System.out.println("dumpMobileDatabase io exception");
            e.printStackTrace(System.err);   
            success = false;
        }
        
        
        
        // now zip the mobile document
        byte[] buf = new byte[1024];
        // initialize the zip input
        success = true;
        if (success) {
            try {
                String outFilename = "www/temp/mobiledatabase.zip";
                ZipOutputStream out = new ZipOutputStream(new FileOutputStream(outFilename));
                
                // initialize the input stream
                FileInputStream in = new FileInputStream("www/temp/mobiledatabase.txt");
                
                // add zip entry to output stream
                out.putNextEntry(new ZipEntry("mobiledatabase.txt"));
                
                int len;
                while ((len = in.read(buf)) > 0) {
                    out.write(buf, 0, len);
                }
                
                // complete the entry
                out.closeEntry();
                in.close();
                out.close();
            } catch (IOException e) {
                System.out.println("dumpMobileDatabase exception");
                e.printStackTrace(System.err);  
                success = false;
            }
        }
        return success;
    }
    
    
    
    
    /**
     * Writes every row, with a header, to songlist.csv under the application's export folder,
     * using semicolons as separators and overwriting any earlier file. It then shows a completion
     * dialog with the count and returns true on every path. After an SQL error, the count covers
     * only the rows written before it.
     */
    public boolean exportSongListToCSV() {
        
        int i = 0;
        // create the intended file path
        File filePath = Main.appFile("export/songdatabase");
        filePath.mkdirs();
        File f = Main.appFile("export/songdatabase/songlist.csv");
        try {
            BufferedWriter writer = new BufferedWriter(new FileWriter(f, false));
            
            
            Statement st = null;
            ResultSet rs = null;
            st = conn.createStatement();

            // Columns are read by name here, so the table must have TRICERATRACKCODE and each
            // other named column, or the export stops with an SQLException.
            rs = st.executeQuery("SELECT * FROM " + dbName);
            
            // print out the header of the csv file
            writer.write("ID;"
                    + "ARTIST;"
                    + "TITLE;"
                    + "CDID;"
                    + "SONGLENGTH;"
                    + "FILEPATH;"
                    + "FILENAME;"
                    + "HASH;"
                    + "MARKEDBAD;"
                    + "TIMESQUEUED;"
                    + "DATEADDED;"
                    + "TRICERADOWNLOAD;"
                    + "TRCIERATRACKCODE\n"
            );

            Song s;
            while (rs.next()) {
                
                s = new Song();
                String triceraCode = new String();
                s.setDbID(rs.getInt("ID"));
                s.setArtistName(rs.getString("ARTIST"));
                s.setCDID(rs.getString("CDID"));
                s.setSongFilename(rs.getString("FILENAME"));
                s.setSongHash(rs.getString("HASH"));
                s.setMarkedBad((rs.getInt("MARKEDBAD") != 0 ? true : false));
                s.setSongLength(rs.getInt("SONGLENGTH"));
                s.setSongPath(rs.getString("FILEPATH"));
                s.setSongTitle(rs.getString("TITLE"));
                s.setTotalTimesQueued(rs.getInt("TOTALQUEUED"));
                s.setDateAdded(rs.getTimestamp("DATEADDED"));
                triceraCode = rs.getString("TRICERATRACKCODE");
                // Only the ID and times-queued values are wrapped in double quotes. The
                // second-to-last field is TRUE when a non-empty track code exists, and the last
                // field holds that code or is empty.
                writer.write(
                        "\"" + s.getDbID() + "\";"
                        + s.getArtistName() + ";"
                        + s.getSongTitle() + ";"
                        + s.getCDID() + ";"
                        + s.getSongLength() + ";"
                        + s.getSongPath() + ";"
                        + s.getSongFilename() + ";"
                        + s.getSongHash() + ";"
                        + s.getMarkedBad() + ";"
                        + "\"" + s.getTotalTimesQueued() + "\";"
                        + s.getDateAdded() + ";"
                        + ((triceraCode == null || triceraCode.length() < 1) ? "FALSE" : "TRUE") + ";"
                        + ((triceraCode == null || triceraCode.length() < 1) ? "" : triceraCode)
                        + "\n"
                );
                i++;
                System.out.print(".");
            }
            
            writer.close();

        } catch (SQLException sqle) {
            System.out.println("exportToCsv exception");
            sqle.printStackTrace(System.err);   
            if (sqle.getErrorCode() == 40000 && "XJ004".equals(sqle.getSQLState() != null ? sqle.getSQLState() : "")) {
            }
        } catch (IOException ioe) {
            System.out.println("exportToCsv io exception");
            ioe.printStackTrace(System.err);   
        }

        // The count shown is the number of rows written before the loop ended or failed.
        JOptionPane.showMessageDialog(new JFrame(), "<html>Export complete.<br><br>Total song stats exported: " + i + "<br><br>Exported csv file is located at /export/songdatabase/songlist.csv"
                + "<br><br>To be imported in to csv excel sheet</html>");
        return true;
    }
    
    
    
    
    
    
    
    /**
     * Overwrites both SONGLENGTH and MARKEDBAD for the hash, so passing bad as false clears an
     * earlier mark: (hash, 215, false) writes length 215 and MARKEDBAD 0. Like the other update
     * methods, it returns false on every path and does not rebuild the export files.
     */
    public boolean updateSongLength(String songHash, int length, boolean bad) {
        
        String dbst = null;
        boolean dbExist = false;
        Statement st = null;
        PreparedStatement psInsert = null;
        if (songHash == null || songHash.isEmpty()) {
            return dbExist;
        }
        Song song = getSongByHash(songHash);
        if (song == null) {
            return dbExist;
        }
        // Now we've got a valid song, update the database entry
        try {
            dbst = "UPDATE " + dbName + " SET "
                    + "    SONGLENGTH = ?,"
                    + "    MARKEDBAD = ? "
                    + " WHERE HASH= ?";
            psInsert = conn.prepareStatement(dbst);
            psInsert.setInt(1, length);
            psInsert.setInt(2, (bad ? 1 : 0));
            psInsert.setString(3, songHash);
            psInsert.executeUpdate();
        } catch (SQLException sqle) {
            System.out.println("updateSongLength exception");
            sqle.printStackTrace(System.err);   
            printSQLException(sqle);
            if (sqle.getErrorCode() == 40000
                    && "XJ004".equals(sqle.getSQLState() != null ? sqle.getSQLState() : "")) {
                // check if this exception is a result of the database does not exist...
                System.out.println("Singer database does not exist!");
                dbExist = false;

            }
        } finally {
            try {
                if (st != null) {
                    st.close() ;
                }
            } catch (Exception e) {
                System.err.println("[WARN] " + e.getMessage());
            }
        }
        return dbExist;
    }

    
    
    
    

    
    
    /**
     * Returns 0 for null, empty or non-numeric input and for values outside int range: "42" gives
     * 42, while "4x" and "3000000000" give 0.
     */
    private int safeParseInt(String s) {

        int i = 0;
        try {
            i = Integer.parseInt(s);
        } catch (Exception e) {
            i = 0;
        }
        return i;
    }
    
    
    /**
     * Keeps the pane in the public fp field; no method in this class reads it back.
     */
    public void registerFilelistPane(FilelistPane fp) {
    
        this.fp = fp;
    }
    
    
}
