/*
 * Stores singer accounts in one JDBC table, singerdb: identity fields, credit counters in cents,
 * four timestamps, five recent-song slots, five favorite-song slots and a cloud id. Callers build
 * it around an already open connection and call verifyDatabase first, which creates the table if
 * needed and adds the CLOUD_SINGER_ID column to older tables. Most writes locate a row by
 * SINGERHASH, and after a successful write they push the changed entry into the static
 * SingerDatabasePane so its table model matches the database. Lookups turn the first matching row
 * into a SingerDatabaseEntry by copying every column. SQL errors are caught and printed inside
 * each method rather than thrown, and a semicolon-separated CSV export and import move whole rows
 * in and out of the table.
 */
package DrabeRel.Database;

import DrabeRel.Main;
import DrabeRel.Utils.Msg;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.text.DateFormat;
import java.text.Format;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JFrame;
import javax.swing.JOptionPane;

public class SingerDatabase {

    boolean debug = false;
    /**
     * Pane shared by every instance and shown the results of writes. addNewUser checks it for
     * null, but updateExistingUser, updateBribeCredits, resetAllSingerPincodes, the favorites and
     * history methods and deleteExistingUser call it directly, so it must be assigned before any
     * of those succeed.
     */
    public static SingerDatabasePane sdp;
    /**
     * The single connection every query in this class runs on. It comes from the constructor's
     * caller and is never closed here.
     */
    Connection conn = null;

    /**
     * Slot count of the favorites list, matching FAVORITESONG1 to FAVORITESONG5;
     * addSongToFavorites writes the newest song at index numberOfFavorites - 1 when the list is
     * full.
     */
    private final static int numberOfFavorites = 5;
    /**
     * Slot count of the recent-song list, matching LASTSONG1 to LASTSONG5; it is only used as the
     * initial capacity in getSingerHistory.
     */
    private final static int numberOfHistory = 5;
    /**
     * Table schema. ID is filled in by the database on insert, the money columns are integers
     * counted in cents, and KARAOKENAMENOCASE holds a lower-cased copy of KARAOKENAME for
     * case-insensitive lookup. SINGERHASH, IDCARD, CELLNUMBER and CLOUD_SINGER_ID are not declared
     * unique, which is why the lookups below take only the first matching row.
     */
    private static final String createSingerDatabaseStatement = "create table singerdb ("
            + "    ID          INTEGER PRIMARY KEY AUTOINCREMENT,    "
            + "STATUS          VARCHAR(8), " 
            + "    KARAOKENAME     VARCHAR(60), "
            + "    KARAOKENAMENOCASE  VARCHAR(60), "
            + "    REALFIRSTNAME       VARCHAR(60), "
            + "    REALLASTNAME       VARCHAR(60), "
            + "    IDCARD         VARCHAR(100), "            
            + "    EMAIL         VARCHAR(60), "                           
            + "    CELLNUMBER         VARCHAR(15), "
            + "    PINCODE         VARCHAR(8), "
            + "    SINGERHASH     VARCHAR(40), "            
            + "    CREDITCENTSBALANCE  INTEGER, "            
            + "    SONGCREDITSCENTSTODATE    INTEGER, "
            + "    BRIBECREDITSCENTSTODATE    INTEGER, "
            + "    BRIBECREDITSCENTSTHISSESSION    INTEGER, "
            + "    SONGPURCHASECREDITSCENTSTODATE  INTEGER, "          
            + "    INITDATE       TIMESTAMP, "
            + "    LASTCARDSCANDATE       TIMESTAMP, "
            + "    LASTSONGQUEUEDDATE       TIMESTAMP, "
            + "    USERNAMECHANGEDDATE       TIMESTAMP, "                        
            + "    LASTSONG1      VARCHAR(128), "
            + "    LASTSONG2      VARCHAR(128), "
            + "    LASTSONG3      VARCHAR(128), "
            + "    LASTSONG4      VARCHAR(128), "
            + "    LASTSONG5      VARCHAR(128), "
            + "    FAVORITESONG1      VARCHAR(128), "
            + "    FAVORITESONG2      VARCHAR(128), "
            + "    FAVORITESONG3      VARCHAR(128), "
            + "    FAVORITESONG4      VARCHAR(128), "
            + "    FAVORITESONG5      VARCHAR(128), "
            + "    CLOUD_SINGER_ID    INTEGER)";

    private final static String dbName = "singerdb";
    
    /**
     * Only stores the connection and does not touch the database; verifyDatabase has to run before
     * the other methods can rely on the table and its CLOUD_SINGER_ID column.
     */
    public SingerDatabase(Connection _conn) {
        this.conn = _conn;
    }

    Msg msg = new Msg();
    int databaseSize, progress, progressErrors;

    // Useful helper function to see if the database and tables exist and can
    // be accessed. If they don't exist it creates new tables.
    public boolean verifyDatabase() {
        // Becomes true once the table is known to exist, either because it could be read or
        // because it was just created.
        boolean dbExist = false;
        Statement st = null;
        ResultSet rs = null;
        try {
            st = conn.createStatement();
            // When the table exists, execute returns true because a SELECT yields a result set.
            // When the table is missing, the driver throws, so the table is normally created in
            // the catch block below and not in this else branch.
            if (st.execute("SELECT * FROM singerdb")) {
                dbExist = true;
            } else {
                st.execute(createSingerDatabaseStatement);
                dbExist = true;
            }
        } catch (SQLException sqle) {
            System.out.println("verifyDatabase exception");
            sqle.printStackTrace(System.err);

            String msg = sqle.getMessage() != null ? sqle.getMessage().toLowerCase() : "";

            dbExist = false;

            // Attempts to create the table after the SELECT failed. If the create fails with an
            // "already exists" message, the SELECT failed for some other reason, so the table
            // still counts as present.
            try {
                st.execute(createSingerDatabaseStatement);
                dbExist = true;
            } catch (SQLException ex) {
                if (ex.getMessage() != null && ex.getMessage().toLowerCase().contains("already exists")) {
                    dbExist = true;
                } else {
                    Logger.getLogger(SingerDatabase.class.getName()).log(Level.SEVERE, null, ex);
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
            ;
            // The statement is closed here, and the migration below opens its own statement.
            try {
                if (st != null) {
                    st.close();
                }
            } catch (Exception e) {
                System.err.println("[WARN] " + e.getMessage());
            }
            ;
        }
        // Runs on every call, whatever dbExist is, so tables made before the cloud column existed
        // gain it. On a table just created from createSingerDatabaseStatement the column is
        // already present, and the helper swallows the resulting error.
        _addCloudSingerIdColumnIfMissing();
        return dbExist;
    }

    /**
     * Idempotent migration: add CLOUD_SINGER_ID column to existing singerdb
     * tables which predate the column. The "duplicate column" error on a
     * database that already has the column is expected and ignored.
     */
    private void _addCloudSingerIdColumnIfMissing() {
        // try-with-resources closes the statement even when the ALTER fails, which is the usual
        // case on an up-to-date table.
        try (Statement st = conn.createStatement()) {
            st.execute("ALTER TABLE singerdb ADD COLUMN CLOUD_SINGER_ID INTEGER");
        } catch (SQLException e) {
            // A null message becomes an empty string so the contains checks below cannot throw.
            String m = e.getMessage() == null ? "" : e.getMessage().toLowerCase();
            if (m.contains("duplicate column") || m.contains("already exists")) {
                return; // expected
            }
            // Any other failure is only logged, so the column may stay missing; later queries that
            // name CLOUD_SINGER_ID would then fail in their own catch blocks.
            Logger.getLogger(SingerDatabase.class.getName())
                .log(Level.WARNING, "cloud_singer_id migration failed: " + e.getMessage(), e);
        }
    }

    /**
     * Inserts one new row and returns true when the insert raised no SQLException. The insert does
     * not set history, favorites, SONGPURCHASECREDITSCENTSTODATE or CLOUD_SINGER_ID, so those
     * columns start as NULL. The getters read NULL integer columns back as 0 and NULL song slots
     * as null.
     */
    public boolean addNewUser(SingerDatabaseEntry singer) {
        String dbst = null;
        boolean dbExist = true;
        Statement st = null;
        PreparedStatement psInsert = null;

        // verify that at least one primary field isnt null
        if (singer == null || singer.karaokeName == null && singer.idCard == null) {
            return false;
        }

        // make sure all values are initialized
        if (singer.lastCardScanDate == null) {
            singer.lastCardScanDate = Calendar.getInstance();
        }
        if (singer.usernameChangedDate == null) {
            singer.usernameChangedDate = Calendar.getInstance();
        }
        if (singer.lastSongQueuedDate == null) {
            singer.lastSongQueuedDate = Calendar.getInstance();
        }
        if (singer.initDate == null) {
            singer.initDate = Calendar.getInstance();
        }

        try {
            dbst = "insert into singerdb "
                    + "   (STATUS, "
                    + "    KARAOKENAME, "
                    + "    KARAOKENAMENOCASE, "
                    + "   REALFIRSTNAME, "
                    + "    REALLASTNAME, "
                    + "    IDCARD, "
                    + "    EMAIL, "
                    + "    CELLNUMBER, "
                    + "    PINCODE, "
                    + "    SINGERHASH, "
                    + "    CREDITCENTSBALANCE, "
                    + "    SONGCREDITSCENTSTODATE, "
                    + "    BRIBECREDITSCENTSTODATE, "
                    + "    BRIBECREDITSCENTSTHISSESSION, "
                    + "    INITDATE, "
                    + "    LASTCARDSCANDATE, "
                    + "    LASTSONGQUEUEDDATE, "
                    + "    USERNAMECHANGEDDATE) "
                    + " values (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";

            psInsert = conn.prepareStatement(dbst);

            psInsert.setString(1, singer.status);
            psInsert.setString(2, singer.karaokeName);
            // Stores a lower-cased copy for getUserByName. For example, karaokeName "Ann" is
            // written as "Ann" in KARAOKENAME and "ann" in KARAOKENAMENOCASE.
            psInsert.setString(3, singer.karaokeName != null ? singer.karaokeName.toLowerCase() : null);
            psInsert.setString(4, singer.realFirstName);
            psInsert.setString(5, singer.realLastName);
            psInsert.setString(6, singer.idCard);
            psInsert.setString(7, singer.email);
            psInsert.setString(8, singer.cellNumber);
            psInsert.setString(9, singer.pincode);
            psInsert.setString(10, singer.singerHash);
            psInsert.setInt(11, singer.creditBalance);
            psInsert.setInt(12, singer.songCreditsToDate);
            psInsert.setInt(13, singer.bribeCreditsToDate);
            psInsert.setInt(14, singer.bribeCreditsThisSession);
            // Calendar milliseconds become SQL timestamps, so the stored values keep the instant
            // each calendar holds.
            psInsert.setTimestamp(15, new Timestamp(singer.initDate.getTimeInMillis()));
            psInsert.setTimestamp(16, new Timestamp(singer.lastCardScanDate.getTimeInMillis()));
            psInsert.setTimestamp(17, new Timestamp(singer.lastSongQueuedDate.getTimeInMillis()));
            psInsert.setTimestamp(18, new Timestamp(singer.usernameChangedDate.getTimeInMillis()));

            psInsert.executeUpdate();
        } catch (SQLException sqle) {
            System.out.println("addNewUser exception");
            sqle.printStackTrace(System.err);
            dbExist = false;
            if (sqle.getErrorCode() == 40000) {
                if ("XJ004".equals(sqle.getSQLState() != null ? sqle.getSQLState() : "")) {
             
                    dbExist = false;
                }
            }
        }
        if (dbExist && sdp != null) { // the pane loads every row when it is made
            sdp.addModelRow(singer);
        }
        return dbExist;
    }

    // returns true if user was updated
    public boolean updateExistingUser(SingerDatabaseEntry singer) {
        // Overwrites the row whose SINGERHASH equals singer.singerHash. Columns not in the SET
        // list keep their stored values: the bribe counters, INITDATE, LASTCARDSCANDATE,
        // USERNAMECHANGEDDATE, the song slots and CLOUD_SINGER_ID. The result is true whenever no
        // SQLException occurs, including when no row matched.
        String dbst = null;
        boolean dbExist = true;
        Statement st = null;
        PreparedStatement psInsert = null;

        // verify that at least one primary field isnt null
        if (singer == null || singer.karaokeName == null && singer.idCard == null) {
            return false;
        }
        try {
            dbst = "update singerdb "
                    + "set     STATUS = ?, "
                    + "    KARAOKENAME = ?, "
                    + "    KARAOKENAMENOCASE = ?, "
                    + "    REALFIRSTNAME = ?, "
                    + "    REALLASTNAME = ?, "
                    + "    IDCARD = ?, "
                    + "    EMAIL = ?, "
                    + "    CELLNUMBER = ?, "
                    + "    PINCODE = ?, "
                    + "    CREDITCENTSBALANCE = ?, "
                    + "    SONGCREDITSCENTSTODATE = ?, "
                    + "    SONGPURCHASECREDITSCENTSTODATE = ?, "                    
                    + "    LASTSONGQUEUEDDATE = ? "
                    + " where SINGERHASH= ?";

            psInsert = conn.prepareStatement(dbst);

            psInsert.setString(1, singer.status);
            psInsert.setString(2, singer.karaokeName);
            // The lower-cased copy is refreshed too, so a renamed singer can still be found
            // case-insensitively by the new name.
            psInsert.setString(3, singer.karaokeName != null ? singer.karaokeName.toLowerCase() : null);
            psInsert.setString(4, singer.realFirstName);
            psInsert.setString(5, singer.realLastName);
            psInsert.setString(6, singer.idCard);
            psInsert.setString(7, singer.email);
            psInsert.setString(8, singer.cellNumber);
            psInsert.setString(9, singer.pincode);
            psInsert.setInt(10, singer.creditBalance);
            psInsert.setInt(11, singer.songCreditsToDate);
            psInsert.setInt(12, singer.songPurchaseCreditsToDate);            
            // Unlike addNewUser, this method does not default lastSongQueuedDate, so the entry
            // must already carry that calendar.
            psInsert.setTimestamp(13, new Timestamp(singer.lastSongQueuedDate.getTime().getTime()));
            psInsert.setString(14, singer.singerHash);

            psInsert.executeUpdate();
        } catch (SQLException sqle) {
            System.out.println("updateExistingUser exception");
            sqle.printStackTrace(System.err);
            dbExist = false;
            if (sqle.getErrorCode() == 40000) {
                if ("XJ004".equals(sqle.getSQLState() != null ? sqle.getSQLState() : "")) {
                 
                    dbExist = false;
                }
            }
        }
        if (dbExist) {
            // The pane row is matched by the same hash that the WHERE clause used.
            sdp.updateModelRow(singer, singer.singerHash);
        }
        return dbExist;
    }

    /**
     * Sets PINCODE to the empty string on every row, because the UPDATE has no WHERE clause. After
     * a successful update the pane is asked to reload its whole list rather than patch one row.
     */
    public boolean resetAllSingerPincodes() {
        String dbst = null;
        boolean dbExist = true;
        Statement st = null;
        PreparedStatement psInsert = null;

        try {
            dbst = "update singerdb "
                    + "set     PINCODE = ? ";
            psInsert = conn.prepareStatement(dbst);

            psInsert.setString(1, "");

            psInsert.executeUpdate();
        } catch (SQLException sqle) {
            System.out.println("restPincodesException");
            sqle.printStackTrace(System.err);
            dbExist = false;
            if (sqle.getErrorCode() == 40000) {
                if ("XJ004".equals(sqle.getSQLState() != null ? sqle.getSQLState() : "")) {
                   
                    dbExist = false;
                }
            }
        } finally {
            try {
                if (st != null) {
                    st.close();
                }
            } catch (Exception e) {
                System.err.println("[WARN] " + e.getMessage());
            }
            ;
        }
        if (dbExist) {
            // The pane's static flag is raised before the list reload is requested, and only after
            // the update succeeded.
            SingerDatabasePane.needUpdate = true;
            sdp.updateDatabaseUserList();
        }
        return dbExist;
    }
    
    // return was updated
    public boolean updateBribeCredits(String singerHash, int credits) {
        // Reads the current row, then writes back the balance reduced by credits and both bribe
        // counters increased by it. For example, balance 500, bribes to date 200, this session 50
        // and credits 100 give 400, 300 and 150. An unknown hash returns false before any SQL
        // runs.
        String dbst = null;
        boolean dbExist = true;
        Statement st = null;
        PreparedStatement psInsert = null;
        SingerDatabaseEntry sdbe = getUserByHash(singerHash);
 
        if(sdbe == null) return false;
        
        try {
            dbst = "update singerdb "
                    + "set     CREDITCENTSBALANCE = ?, "
                    + "    BRIBECREDITSCENTSTODATE = ?, "
                    + "    BRIBECREDITSCENTSTHISSESSION= ? "
                    + " where SINGERHASH= ?";
            psInsert = conn.prepareStatement(dbst);

            // The compound assignments also update sdbe in memory, so the entry handed to the pane
            // at the end already holds the new values without a second read. Nothing here keeps
            // the balance at zero or above: a balance of 50 minus 100 is stored as -50.
            psInsert.setInt(1, sdbe.creditBalance -= credits);
            psInsert.setInt(2, sdbe.bribeCreditsToDate += credits);
            psInsert.setInt(3, sdbe.bribeCreditsThisSession += credits);            
            psInsert.setString(4, singerHash);

            psInsert.executeUpdate();
        } catch (SQLException sqle) {
            System.out.println("updateExistingUser exception");
            sqle.printStackTrace(System.err);
            dbExist = false;
            if (sqle.getErrorCode() == 40000) {
                if ("XJ004".equals(sqle.getSQLState() != null ? sqle.getSQLState() : "")) {
             
                    dbExist = false;
                }
            }
        } finally {
            try {
                if (st != null) {
                    st.close();
                }
            } catch (Exception e) {
                System.err.println("[WARN] " + e.getMessage());
            }
            ;
        }
        if (dbExist) {
            sdp.updateModelRow(sdbe, sdbe.singerHash);
        }
        return dbExist;
    }

    // Replaces the SINGERHASH of the row matching oldHash with newHash.
    // Returns true if a row was updated.
    public boolean updateSingerHash(String oldHash, String newHash) {
        // Rewrites the hash key itself, so later lookups must use newHash. The pane is not told
        // about the change here.
        try {
            PreparedStatement ps = conn.prepareStatement(
                    "UPDATE singerdb SET SINGERHASH = ? WHERE SINGERHASH = ?");
            ps.setString(1, newHash);
            ps.setString(2, oldHash);
            // The update count decides the result: an oldHash that matches no row returns false,
            // and if several rows share oldHash they are all changed.
            return ps.executeUpdate() > 0;
        } catch (SQLException e) {
            System.out.println("updateSingerHash exception: " + e.getMessage());
            return false;
        }
    }

    /**
     * Sets the session bribe counter to 0 for the row matching sdbe.singerHash. Only the hash is
     * read from the entry; its own bribeCreditsThisSession field is left as it was, and the pane
     * is not notified.
     */
    public boolean resetBribeCreditsThisSession(SingerDatabaseEntry sdbe) {
        String dbst = null;
        boolean dbExist = true;
        Statement st = null;
        PreparedStatement psInsert = null;
 
        if(sdbe == null) return false;
        
        try {
            dbst = "update singerdb "
                    + "set  "  
                    + "    BRIBECREDITSCENTSTHISSESSION= ? "
                    + " where SINGERHASH= ?";
            psInsert = conn.prepareStatement(dbst);

            psInsert.setInt(1, 0);     
            psInsert.setString(2, sdbe.singerHash);

            psInsert.executeUpdate();
        } catch (SQLException sqle) {
            System.out.println("resetBribeCreditsThisSession exception");
            sqle.printStackTrace(System.err);
            dbExist = false;
            if (sqle.getErrorCode() == 40000) {
                if ("XJ004".equals(sqle.getSQLState() != null ? sqle.getSQLState() : "")) {
                   
                    dbExist = false;
                }
            }
        } finally {
            try {
                if (st != null) {
                    st.close();
                }
            } catch (Exception e) {
                System.err.println("[WARN] " + e.getMessage());
            }
            ;
        }

        return dbExist;
    }    
    
    /**
     * Places songHash in the singer's five favorite slots and writes all five columns back. The
     * singer must already have a row, because getSingerFavorites returns null for an unknown hash
     * and the list is used without a null check. The result is true only when the UPDATE ran.
     */
    public boolean addSongToFavorites(String singerHash, String songHash) {
        String dbst = null;
        ArrayList<String> favorites = getSingerFavorites(singerHash);
        boolean dbExist = false;
        Statement st = null;
        PreparedStatement psInsert = null;
        boolean emptySpotFound = false;
        int i;

        if (singerHash != null && songHash != null) {
            // The first slot that is empty or already holds this song receives it, so a song is
            // never listed twice. Example: with [A,B,null,null,null], adding C gives
            // [A,B,C,null,null], and adding B leaves the list as it was.
            for (i = 0; i < favorites.size(); i++) {
                if (favorites.get(i) == null || favorites.get(i).equals(songHash)) {
                    favorites.set(i, songHash);
                    emptySpotFound = true;
                    break;
                }
            }
            // if no spot to insert, insert at bottom
            if (!emptySpotFound) {
                for (i = 0; i < favorites.size() - 1; i++) {
                    favorites.set(i, favorites.get(i + 1));
                }
                favorites.set(numberOfFavorites - 1, songHash);
            }
        }
        try {
            dbst = "update singerdb "
                    + "set     FAVORITESONG1 = ?, "
                    + "    FAVORITESONG2 = ?, "
                    + "    FAVORITESONG3 = ?, "
                    + "    FAVORITESONG4 = ?, "
                    + "    FAVORITESONG5 = ? "
                    + " where SINGERHASH = ?";
            psInsert = conn.prepareStatement(dbst);

            // All five slots are written in column order. If singerHash or songHash was null, the
            // list read from the row is written back unchanged.
            for (i = 0; i < favorites.size(); i++) {
                psInsert.setString(i + 1, favorites.get(i));
            }
            psInsert.setString(6, singerHash);

            psInsert.executeUpdate();
            dbExist = true;
        } catch (SQLException sqle) {
            System.out.println("addSongToFavorites exception");
            sqle.printStackTrace(System.err);
            if (sqle.getErrorCode() == 40000) {
                if ("XJ004".equals(sqle.getSQLState() != null ? sqle.getSQLState() : "")) {
                    
                    dbExist = false;
                }
            }
        }

        if (dbExist) {
            // The row is read again so the pane gets the stored values, not a partly updated
            // entry.
            sdp.updateModelRow(getUserByHash(singerHash), singerHash);
        }
        return dbExist;
    }

    /**
     * Records newSongHash in the five recent-song slots. If oldSongHash is present, newSongHash
     * takes its place. Otherwise the song goes into the first empty slot, or shifts out the oldest
     * entry when all five are full. The columns are written only when one of these steps placed
     * the song, so a null singerHash or newSongHash returns false without writing anything.
     */
    public boolean addSongToHistory(String singerHash, String newSongHash, String oldSongHash) {
        String dbst = null;
        ArrayList<String> history = getSingerHistory(singerHash);
        boolean dbExist = false;
        Statement st = null;
        PreparedStatement psInsert = null;
        boolean matchFound = false;
        int i;
        if (singerHash != null && newSongHash != null) {
            // Scans from the last slot backwards and overwrites the first slot holding either
            // hash. Example: [A,B,C,null,null] with old B and new X becomes [A,X,C,null,null];
            // adding A again when it is already present rewrites A in place.
            for (i = history.size(); i >= 1; i--) {
                if (history.get(i - 1) != null && (history.get(i - 1) != null
                        && history.get(i - 1).equals(oldSongHash) 
                        || history.get(i - 1).equals(newSongHash))) {
                    history.set(i - 1, newSongHash);
                    matchFound = true;
                    break;
                }
            }
        }
        
        // When no slot matched, the first empty slot is used. Example: [A,B,C,null,null] with new
        // X gives [A,B,C,X,null].
        if(singerHash != null && newSongHash != null && !matchFound) {
           for (i = 0; i < history.size(); i++) {
                if (history.get(i) == null) {
                    history.set(i, newSongHash);
                    matchFound = true;
                    break;
                } 
            } 
        }

        // When the list is full with other songs, each slot takes its right neighbor. The loop
        // ends with i equal to size - 1, so the new song lands in the last slot: [A,B,C,D,E] plus
        // F gives [B,C,D,E,F].
        if (singerHash != null && newSongHash != null && !matchFound) {
            if (!matchFound) {
                for (i = 0; i < history.size() - 1; i++) {
                    history.set(i, history.get(i + 1));
                }
                history.set(i, newSongHash);
                matchFound = true;
            }
        }
        if (matchFound) {
            try {
                dbst = "update singerdb "
                        + "set     LASTSONG1 = ?, "
                        + "    LASTSONG2 = ?, "
                        + "    LASTSONG3 = ?, "
                        + "    LASTSONG4 = ?, "
                        + "    LASTSONG5 = ? "
                        + " where SINGERHASH = ?";
                psInsert = conn.prepareStatement(dbst);

                for (i = 0; i < history.size(); i++) {
                    psInsert.setString(i + 1, history.get(i));
                }
                psInsert.setString(6, singerHash);

                psInsert.executeUpdate();
                dbExist = true;
            } catch (SQLException sqle) {
                System.out.println("addSongToHistory exception");
                sqle.printStackTrace(System.err);
                if (sqle.getErrorCode() == 40000) {
                    if ("XJ004".equals(sqle.getSQLState() != null ? sqle.getSQLState() : "")) {
                       
                        dbExist = false;
                    }
                }
            }

        }
        if (dbExist) {
            // As with favorites, the pane receives a fresh copy of the stored row.
            sdp.updateModelRow(getUserByHash(singerHash), singerHash);
        }

        return dbExist;
    }

    /**
     * Returns the five FAVORITESONG columns in order for the first row with this hash; any slot
     * may be null. Returns null when no row matches. On an SQL error it returns the list as filled
     * so far, which can be shorter than five. The capacity passed to the ArrayList constructor
     * does not create any elements; only the adds do.
     */
    public ArrayList<String> getSingerFavorites(String singerHash) {
        PreparedStatement st = null;
        ResultSet rs = null;
        ArrayList<String> als = new ArrayList<>(numberOfFavorites);
        boolean dbExist = true;

        try {
            st = conn.prepareStatement("SELECT * FROM singerdb where SINGERHASH = ?");
            st.setString(1, singerHash);
            rs = st.executeQuery();
            if (!rs.next()) {
                als = null;
            } else {

                als.add(rs.getString("FAVORITESONG1"));
                als.add(rs.getString("FAVORITESONG2"));
                als.add(rs.getString("FAVORITESONG3"));
                als.add(rs.getString("FAVORITESONG4"));
                als.add(rs.getString("FAVORITESONG5"));

                for (int i = 0; i < als.size(); i++) {

                }
            }
        } catch (SQLException sqle) {
            System.out.println("getSingerFavorites exception");
            sqle.printStackTrace(System.err);
            if (sqle.getErrorCode() == 40000) {
                if ("XJ004".equals(sqle.getSQLState() != null ? sqle.getSQLState() : "")) {
                    System.out.println("Singer database does not exist!");
                    dbExist = false;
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
            ;
            try {
                if (st != null) {
                    st.close();
                }
            } catch (Exception e) {
                System.err.println("[WARN] " + e.getMessage());
            }
            ;
        }
        return als;
    }

    /**
     * Same contract as getSingerFavorites, for the LASTSONG columns: five entries in column order,
     * null when the hash matches no row, and possibly fewer entries after an SQL error.
     */
    public ArrayList<String> getSingerHistory(String singerHash) {
        PreparedStatement st = null;
        ResultSet rs = null;
        ArrayList<String> als = new ArrayList<>(numberOfHistory);
        boolean dbExist = true;

        try {
            st = conn.prepareStatement("SELECT * FROM singerdb where SINGERHASH = ?");
            st.setString(1, singerHash);
            rs = st.executeQuery();
            if (!rs.next()) {
                als = null;
            } else {

                als.add(rs.getString("LASTSONG1"));
                als.add(rs.getString("LASTSONG2"));
                als.add(rs.getString("LASTSONG3"));
                als.add(rs.getString("LASTSONG4"));
                als.add(rs.getString("LASTSONG5"));

                for (int i = 0; i < als.size(); i++) {

                }
            }
        } catch (SQLException sqle) {
            System.out.println("getSingerHistory exception");
            sqle.printStackTrace(System.err);
            if (sqle.getErrorCode() == 40000) {
                if ("XJ004".equals(sqle.getSQLState() != null ? sqle.getSQLState() : "")) {
                
                    dbExist = false;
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
            ;
            try {
                if (st != null) {
                    st.close();
                }
            } catch (Exception e) {
                System.err.println("[WARN] " + e.getMessage());
            }
            ;
        }
        return als;
    }

    /**
     * Finds a singer case-insensitively by comparing the lower-cased name with KARAOKENAMENOCASE;
     * for example, "ANN" finds a singer stored as "Ann". name must not be null because it is
     * lower-cased before the query. Returns null when no row matches.
     */
    public SingerDatabaseEntry getUserByName(String name) {
        PreparedStatement st = null;
        ResultSet rs = null;
        SingerDatabaseEntry s = new SingerDatabaseEntry(null); // singer database entry
        boolean dbExist = true;

        try {
            st = conn.prepareStatement("SELECT * FROM singerdb where KARAOKENAMENOCASE = ?");
            st.setString(1, name.toLowerCase());
            rs = st.executeQuery();
            if (!rs.next()) {
                s = null;
            } else {
                // Each column is copied into the entry. The date fields are set on calendars the
                // entry already holds, so SingerDatabaseEntry's constructor must create them.
                // KARAOKENAMENOCASE is not copied because it can be derived from karaokeName.
                s.dbID = rs.getInt("ID");
                s.status = rs.getString("STATUS");
                s.karaokeName = rs.getString("KARAOKENAME");
                s.realFirstName = rs.getString("REALFIRSTNAME");
                s.realLastName = rs.getString("REALLASTNAME");
                s.idCard = rs.getString("IDCARD");
                s.email = rs.getString("EMAIL");
                s.cellNumber = rs.getString("CELLNUMBER");
                s.pincode = rs.getString("PINCODE");
                s.singerHash = rs.getString("SINGERHASH");
                s.creditBalance = rs.getInt("CREDITCENTSBALANCE");
                s.songCreditsToDate = rs.getInt("SONGCREDITSCENTSTODATE");
                s.bribeCreditsToDate = rs.getInt("BRIBECREDITSCENTSTODATE");
                s.bribeCreditsThisSession = rs.getInt("BRIBECREDITSCENTSTHISSESSION");
                s.songPurchaseCreditsToDate = rs.getInt("SONGPURCHASECREDITSCENTSTODATE");
                s.initDate.setTime(rs.getTimestamp("INITDATE"));
                s.lastCardScanDate.setTime(rs.getTimestamp("LASTCARDSCANDATE"));
                s.lastSongQueuedDate.setTime(rs.getTimestamp("LASTSONGQUEUEDDATE"));
                s.usernameChangedDate.setTime(rs.getTimestamp("USERNAMECHANGEDDATE"));

                s.lastSong1 = rs.getString("LASTSONG1");
                s.lastSong2 = rs.getString("LASTSONG2");
                s.lastSong3 = rs.getString("LASTSONG3");
                s.lastSong4 = rs.getString("LASTSONG4");
                s.lastSong5 = rs.getString("LASTSONG5");
                s.favoriteSong1 = rs.getString("FAVORITESONG1");
                s.favoriteSong2 = rs.getString("FAVORITESONG2");
                s.favoriteSong3 = rs.getString("FAVORITESONG3");
                s.favoriteSong4 = rs.getString("FAVORITESONG4");
                s.favoriteSong5 = rs.getString("FAVORITESONG5");

            }
        } catch (SQLException sqle) {
            System.out.println("getUserByName exception");
            sqle.printStackTrace(System.err);
            if (sqle.getErrorCode() == 40000) {
                if ("XJ004".equals(sqle.getSQLState() != null ? sqle.getSQLState() : "")) {
                   
                    dbExist = false;
                }
            }
        }
        return s;
    }

    /**
     * Look up a singer by their cloud singer id. Returns null if no local
     * row carries that id.
     */
    public SingerDatabaseEntry findByCloudSingerId(int cloudSingerId) {
        PreparedStatement st = null;
        ResultSet rs = null;
        SingerDatabaseEntry s = new SingerDatabaseEntry(null);
        try {
            // If more than one row carries the same cloud id, only the first row returned is used.
            st = conn.prepareStatement("SELECT * FROM singerdb where CLOUD_SINGER_ID = ?");
            st.setInt(1, cloudSingerId);
            rs = st.executeQuery();
            if (!rs.next()) {
                return null;
            }
            s.dbID = rs.getInt("ID");
            s.status = rs.getString("STATUS");
            s.karaokeName = rs.getString("KARAOKENAME");
            s.realFirstName = rs.getString("REALFIRSTNAME");
            s.realLastName = rs.getString("REALLASTNAME");
            s.idCard = rs.getString("IDCARD");
            s.email = rs.getString("EMAIL");
            s.cellNumber = rs.getString("CELLNUMBER");
            s.pincode = rs.getString("PINCODE");
            s.singerHash = rs.getString("SINGERHASH");
            s.creditBalance = rs.getInt("CREDITCENTSBALANCE");
            s.songCreditsToDate = rs.getInt("SONGCREDITSCENTSTODATE");
            s.bribeCreditsToDate = rs.getInt("BRIBECREDITSCENTSTODATE");
            s.bribeCreditsThisSession = rs.getInt("BRIBECREDITSCENTSTHISSESSION");
            s.songPurchaseCreditsToDate = rs.getInt("SONGPURCHASECREDITSCENTSTODATE");
            s.initDate.setTime(rs.getTimestamp("INITDATE"));
            s.lastCardScanDate.setTime(rs.getTimestamp("LASTCARDSCANDATE"));
            s.lastSongQueuedDate.setTime(rs.getTimestamp("LASTSONGQUEUEDDATE"));
            s.usernameChangedDate.setTime(rs.getTimestamp("USERNAMECHANGEDDATE"));
            s.lastSong1 = rs.getString("LASTSONG1");
            s.lastSong2 = rs.getString("LASTSONG2");
            s.lastSong3 = rs.getString("LASTSONG3");
            s.lastSong4 = rs.getString("LASTSONG4");
            s.lastSong5 = rs.getString("LASTSONG5");
            s.favoriteSong1 = rs.getString("FAVORITESONG1");
            s.favoriteSong2 = rs.getString("FAVORITESONG2");
            s.favoriteSong3 = rs.getString("FAVORITESONG3");
            s.favoriteSong4 = rs.getString("FAVORITESONG4");
            s.favoriteSong5 = rs.getString("FAVORITESONG5");
            return s;
        } catch (SQLException sqle) {
            System.out.println("findByCloudSingerId exception");
            sqle.printStackTrace(System.err);
            return s;
        } finally {
            // Both resources are closed on every path, including the early return for no match.
            try { if (rs != null) rs.close(); } catch (Exception ignore) {}
            try { if (st != null) st.close(); } catch (Exception ignore) {}
        }
    }

    /**
     * Alias for getUserByName.
     */
    public SingerDatabaseEntry findByKaraokeName(String name) {
        return getUserByName(name);
    }

    /**
     * Look up the local singerdb row by the auto-increment ID.
     * Returns null for non-positive ids or when no row matches.
     */
    public SingerDatabaseEntry findByDbId(int dbID) {
        if (dbID <= 0) return null;
        PreparedStatement st = null;
        ResultSet rs = null;
        SingerDatabaseEntry s = new SingerDatabaseEntry(null);
        try {
            // Exact match on the primary key, so at most one row can be found.
            st = conn.prepareStatement("SELECT * FROM singerdb where ID = ?");
            st.setInt(1, dbID);
            rs = st.executeQuery();
            if (!rs.next()) {
                return null;
            }
            s.dbID = rs.getInt("ID");
            s.status = rs.getString("STATUS");
            s.karaokeName = rs.getString("KARAOKENAME");
            s.realFirstName = rs.getString("REALFIRSTNAME");
            s.realLastName = rs.getString("REALLASTNAME");
            s.idCard = rs.getString("IDCARD");
            s.email = rs.getString("EMAIL");
            s.cellNumber = rs.getString("CELLNUMBER");
            s.pincode = rs.getString("PINCODE");
            s.singerHash = rs.getString("SINGERHASH");
            s.creditBalance = rs.getInt("CREDITCENTSBALANCE");
            s.songCreditsToDate = rs.getInt("SONGCREDITSCENTSTODATE");
            s.bribeCreditsToDate = rs.getInt("BRIBECREDITSCENTSTODATE");
            s.bribeCreditsThisSession = rs.getInt("BRIBECREDITSCENTSTHISSESSION");
            s.songPurchaseCreditsToDate = rs.getInt("SONGPURCHASECREDITSCENTSTODATE");
            s.initDate.setTime(rs.getTimestamp("INITDATE"));
            s.lastCardScanDate.setTime(rs.getTimestamp("LASTCARDSCANDATE"));
            s.lastSongQueuedDate.setTime(rs.getTimestamp("LASTSONGQUEUEDDATE"));
            s.usernameChangedDate.setTime(rs.getTimestamp("USERNAMECHANGEDDATE"));
            s.lastSong1 = rs.getString("LASTSONG1");
            s.lastSong2 = rs.getString("LASTSONG2");
            s.lastSong3 = rs.getString("LASTSONG3");
            s.lastSong4 = rs.getString("LASTSONG4");
            s.lastSong5 = rs.getString("LASTSONG5");
            s.favoriteSong1 = rs.getString("FAVORITESONG1");
            s.favoriteSong2 = rs.getString("FAVORITESONG2");
            s.favoriteSong3 = rs.getString("FAVORITESONG3");
            s.favoriteSong4 = rs.getString("FAVORITESONG4");
            s.favoriteSong5 = rs.getString("FAVORITESONG5");
            return s;
        } catch (SQLException sqle) {
            System.out.println("findByDbId exception");
            sqle.printStackTrace(System.err);
            return s;
        } finally {
            try { if (rs != null) rs.close(); } catch (Exception ignore) {}
            try { if (st != null) st.close(); } catch (Exception ignore) {}
        }
    }

    /** Set the CLOUD_SINGER_ID for a local dbID. Returns true if a row was updated. */
    public boolean setCloudSingerId(int localDbId, int cloudSingerId) {
        // Links a local row to a cloud id, which findByCloudSingerId and setStatusFromCloud then
        // match on. Returns false when localDbId matches no row.
        try (PreparedStatement ps = conn.prepareStatement(
                "UPDATE singerdb SET CLOUD_SINGER_ID = ? WHERE ID = ?")) {
            ps.setInt(1, cloudSingerId);
            ps.setInt(2, localDbId);
            return ps.executeUpdate() > 0;
        } catch (SQLException e) {
            System.out.println("setCloudSingerId exception: " + e.getMessage());
            return false;
        }
    }

    /**
     * Mirror a status change from the cloud to the local row carrying
     * the given cloud singer id.
     *
     * Returns true if a row was matched + updated.
     */
    public boolean setStatusFromCloud(int cloudSingerId, String status) {
        // Every row carrying this cloud id gets the new status. The pane is not notified, so its
        // display changes only when it next reloads.
        try (PreparedStatement ps = conn.prepareStatement(
                "UPDATE singerdb SET STATUS = ? WHERE CLOUD_SINGER_ID = ?")) {
            ps.setString(1, status);
            ps.setInt(2, cloudSingerId);
            return ps.executeUpdate() > 0;
        } catch (SQLException e) {
            System.out.println("setStatusFromCloud exception: " + e.getMessage());
            return false;
        }
    }

    /**
     * The lookup used when a caller holds only the hash; updateBribeCredits and the favorites and
     * history methods use it to load or refresh a row. Returns null when no row matches.
     */
    public SingerDatabaseEntry getUserByHash(String hash) {
        PreparedStatement st = null;
        ResultSet rs = null;
        SingerDatabaseEntry s = new SingerDatabaseEntry(null); // singer database entry
        boolean dbExist = true;

        try {
            st = conn.prepareStatement("SELECT * FROM singerdb where SINGERHASH = ?");
            st.setString(1, hash);
            rs = st.executeQuery();
            if (!rs.next()) {
                s = null;
            } else {
                s.dbID = rs.getInt("ID");
                s.status = rs.getString("STATUS");
                s.karaokeName = rs.getString("KARAOKENAME");
                s.realFirstName = rs.getString("REALFIRSTNAME");
                s.realLastName = rs.getString("REALLASTNAME");
                s.idCard = rs.getString("IDCARD");
                s.email = rs.getString("EMAIL");
                s.cellNumber = rs.getString("CELLNUMBER");
                s.pincode = rs.getString("PINCODE");
                s.singerHash = rs.getString("SINGERHASH");
                s.creditBalance = rs.getInt("CREDITCENTSBALANCE");
                s.songCreditsToDate = rs.getInt("SONGCREDITSCENTSTODATE");
                s.bribeCreditsToDate = rs.getInt("BRIBECREDITSCENTSTODATE");
                s.bribeCreditsThisSession = rs.getInt("BRIBECREDITSCENTSTHISSESSION");
                s.songPurchaseCreditsToDate = rs.getInt("SONGPURCHASECREDITSCENTSTODATE");
                s.initDate.setTime(rs.getTimestamp("INITDATE"));
                s.lastCardScanDate.setTime(rs.getTimestamp("LASTCARDSCANDATE"));
                s.lastSongQueuedDate.setTime(rs.getTimestamp("LASTSONGQUEUEDDATE"));
                s.usernameChangedDate.setTime(rs.getTimestamp("USERNAMECHANGEDDATE"));
                s.lastSong1 = rs.getString("LASTSONG1");
                s.lastSong2 = rs.getString("LASTSONG2");
                s.lastSong3 = rs.getString("LASTSONG3");
                s.lastSong4 = rs.getString("LASTSONG4");
                s.lastSong5 = rs.getString("LASTSONG5");
                s.favoriteSong1 = rs.getString("FAVORITESONG1");
                s.favoriteSong2 = rs.getString("FAVORITESONG2");
                s.favoriteSong3 = rs.getString("FAVORITESONG3");
                s.favoriteSong4 = rs.getString("FAVORITESONG4");
                s.favoriteSong5 = rs.getString("FAVORITESONG5");
            }
        } catch (SQLException sqle) {
            System.out.println("getUserbyHash exception");
            sqle.printStackTrace(System.err);
            if (sqle.getErrorCode() == 40000) {
                if ("XJ004".equals(sqle.getSQLState() != null ? sqle.getSQLState() : "")) {
                   
                    dbExist = false;
                }
            }
        }
        return s;
    }

    public SingerDatabaseEntry getUserByIDCard(String idCard) {
        PreparedStatement st = null;
        ResultSet rs = null;
        // it is possible that there may be multiple matches. We only get the first one
        SingerDatabaseEntry s = new SingerDatabaseEntry(null); // singer database entry
        boolean dbExist = true;

        try {
            // Exact, case-sensitive comparison on IDCARD.
            st = conn.prepareStatement("SELECT * FROM singerdb where IDCARD = ?");
            st.setString(1, idCard);
            rs = st.executeQuery();
            if (!rs.next()) {
                s = null;
            } else {
                s.dbID = rs.getInt("ID");
                s.status = rs.getString("STATUS");
                s.karaokeName = rs.getString("KARAOKENAME");
                s.realFirstName = rs.getString("REALFIRSTNAME");
                s.realLastName = rs.getString("REALLASTNAME");
                s.idCard = rs.getString("IDCARD");
                s.email = rs.getString("EMAIL");
                s.cellNumber = rs.getString("CELLNUMBER");
                s.pincode = rs.getString("PINCODE");
                s.singerHash = rs.getString("SINGERHASH");
                s.creditBalance = rs.getInt("CREDITCENTSBALANCE");
                s.songCreditsToDate = rs.getInt("SONGCREDITSCENTSTODATE");
                s.bribeCreditsToDate = rs.getInt("BRIBECREDITSCENTSTODATE");
                s.bribeCreditsThisSession = rs.getInt("BRIBECREDITSCENTSTHISSESSION");
                s.songPurchaseCreditsToDate = rs.getInt("SONGPURCHASECREDITSCENTSTODATE");
                s.initDate.setTime(rs.getTimestamp("INITDATE"));
                s.lastCardScanDate.setTime(rs.getTimestamp("LASTCARDSCANDATE"));
                s.lastSongQueuedDate.setTime(rs.getTimestamp("LASTSONGQUEUEDDATE"));
                s.usernameChangedDate.setTime(rs.getTimestamp("USERNAMECHANGEDDATE"));

                s.lastSong1 = rs.getString("LASTSONG1");
                s.lastSong2 = rs.getString("LASTSONG2");
                s.lastSong3 = rs.getString("LASTSONG3");
                s.lastSong4 = rs.getString("LASTSONG4");
                s.lastSong5 = rs.getString("LASTSONG5");
                s.favoriteSong1 = rs.getString("FAVORITESONG1");
                s.favoriteSong2 = rs.getString("FAVORITESONG2");
                s.favoriteSong3 = rs.getString("FAVORITESONG3");
                s.favoriteSong4 = rs.getString("FAVORITESONG4");
                s.favoriteSong5 = rs.getString("FAVORITESONG5");

            }
        } catch (SQLException sqle) {
            System.out.println("getUserByIDCard exception");
            sqle.printStackTrace(System.err);
            if (sqle.getErrorCode() == 40000) {
                if ("XJ004".equals(sqle.getSQLState() != null ? sqle.getSQLState() : "")) {
                    
                    dbExist = false;
                }
            }
        }

        return s;
    }

    /**
     * Matches only on CELLNUMBER, and the pinCode argument is not read in this method. The first
     * row with that number is returned, and null is returned when there is none.
     */
    public SingerDatabaseEntry getUserByMobileNumber(String mobileNumber, String pinCode) {
        PreparedStatement st = null;
        ResultSet rs = null;

        SingerDatabaseEntry s = new SingerDatabaseEntry(null); // singer database entry
        boolean dbExist = true;

        try {
            st = conn.prepareStatement("SELECT * FROM singerdb where CELLNUMBER = ?");
            st.setString(1, mobileNumber);
            rs = st.executeQuery();
            if (!rs.next()) {
                s = null;
            } else {
                s.dbID = rs.getInt("ID");
                s.status = rs.getString("STATUS");
                s.karaokeName = rs.getString("KARAOKENAME");
                s.realFirstName = rs.getString("REALFIRSTNAME");
                s.realLastName = rs.getString("REALLASTNAME");
                s.idCard = rs.getString("IDCARD");
                s.email = rs.getString("EMAIL");
                s.cellNumber = rs.getString("CELLNUMBER");
                s.pincode = rs.getString("PINCODE");
                s.singerHash = rs.getString("SINGERHASH");
                s.creditBalance = rs.getInt("CREDITCENTSBALANCE");
                s.songCreditsToDate = rs.getInt("SONGCREDITSCENTSTODATE");
                s.bribeCreditsToDate = rs.getInt("BRIBECREDITSCENTSTODATE");
                s.bribeCreditsThisSession = rs.getInt("BRIBECREDITSCENTSTHISSESSION");
                s.songPurchaseCreditsToDate = rs.getInt("SONGPURCHASECREDITSCENTSTODATE");
                s.initDate.setTime(rs.getTimestamp("INITDATE"));
                s.lastCardScanDate.setTime(rs.getTimestamp("LASTCARDSCANDATE"));
                s.lastSongQueuedDate.setTime(rs.getTimestamp("LASTSONGQUEUEDDATE"));
                s.usernameChangedDate.setTime(rs.getTimestamp("USERNAMECHANGEDDATE"));

                s.lastSong1 = rs.getString("LASTSONG1");
                s.lastSong2 = rs.getString("LASTSONG2");
                s.lastSong3 = rs.getString("LASTSONG3");
                s.lastSong4 = rs.getString("LASTSONG4");
                s.lastSong5 = rs.getString("LASTSONG5");
                s.favoriteSong1 = rs.getString("FAVORITESONG1");
                s.favoriteSong2 = rs.getString("FAVORITESONG2");
                s.favoriteSong3 = rs.getString("FAVORITESONG3");
                s.favoriteSong4 = rs.getString("FAVORITESONG4");
                s.favoriteSong5 = rs.getString("FAVORITESONG5");

            }
        } catch (SQLException sqle) {
            System.out.println("getUserByMobile exception");
            sqle.printStackTrace(System.err);
            if (sqle.getErrorCode() == 40000) {
                if ("XJ004".equals(sqle.getSQLState() != null ? sqle.getSQLState() : "")) {
      
                    dbExist = false;
                }
            }
        }

        return s;
    }

    /**
     * Loads every row, in the order the query returns them, into a new list. The list is empty
     * when the table is empty, and after an SQL error it holds the rows read before the failure.
     */
    public ArrayList<SingerDatabaseEntry> getUserList() {
        ArrayList<SingerDatabaseEntry> vd = new ArrayList<>();
        Statement st = null;
        ResultSet rs = null;

        try {
            st = conn.createStatement();
            rs = st.executeQuery("SELECT * FROM singerdb");
            if (rs.next()) {
                int i = 0;
                do {
                    SingerDatabaseEntry s = new SingerDatabaseEntry(null);
                    s.dbID = rs.getInt("ID");
                    s.status = rs.getString("STATUS");
                    s.karaokeName = rs.getString("KARAOKENAME");
                    s.realFirstName = rs.getString("REALFIRSTNAME");
                    s.realLastName = rs.getString("REALLASTNAME");
                    s.idCard = rs.getString("IDCARD");
                    s.email = rs.getString("EMAIL");
                    s.cellNumber = rs.getString("CELLNUMBER");
                    s.pincode = rs.getString("PINCODE");
                    s.singerHash = rs.getString("SINGERHASH");
                    s.creditBalance = rs.getInt("CREDITCENTSBALANCE");
                    s.songCreditsToDate = rs.getInt("SONGCREDITSCENTSTODATE");
                    s.bribeCreditsToDate = rs.getInt("BRIBECREDITSCENTSTODATE");
                    s.bribeCreditsThisSession = rs.getInt("BRIBECREDITSCENTSTHISSESSION");
                    s.songPurchaseCreditsToDate = rs.getInt("SONGPURCHASECREDITSCENTSTODATE");
                    s.initDate.setTime(rs.getTimestamp("INITDATE"));
                    s.lastCardScanDate.setTime(rs.getTimestamp("LASTCARDSCANDATE"));
                    // Only this column gets a fallback. A NULL LASTSONGQUEUEDDATE becomes the
                    // current time, because Calendar.setTime needs a non-null Date.
                    s.lastSongQueuedDate.setTime(rs.getTimestamp("LASTSONGQUEUEDDATE") == null ? Calendar.getInstance().getTime() : rs.getTimestamp("LASTSONGQUEUEDDATE"));
                    s.usernameChangedDate.setTime(rs.getTimestamp("USERNAMECHANGEDDATE"));

                    s.lastSong1 = rs.getString("LASTSONG1");
                    s.lastSong2 = rs.getString("LASTSONG2");
                    s.lastSong3 = rs.getString("LASTSONG3");
                    s.lastSong4 = rs.getString("LASTSONG4");
                    s.lastSong5 = rs.getString("LASTSONG5");
                    s.favoriteSong1 = rs.getString("FAVORITESONG1");
                    s.favoriteSong2 = rs.getString("FAVORITESONG2");
                    s.favoriteSong3 = rs.getString("FAVORITESONG3");
                    s.favoriteSong4 = rs.getString("FAVORITESONG4");
                    s.favoriteSong5 = rs.getString("FAVORITESONG5");

                    vd.add(s);
                    i++;
                } while (rs.next());
            }
        } catch (SQLException sqle) {
            System.out.println("getUserList exception");
            sqle.printStackTrace(System.err);
            if (sqle.getErrorCode() == 40000) {
                if ("XJ004".equals(sqle.getSQLState() != null ? sqle.getSQLState() : "")) {
                    
                }
            }
        }
        return vd;
    }

    /**
     * Overwrites export/userdatabase/userlist.csv under the application folder with one
     * semicolon-separated line per row, creating the folder when needed. The fields are: id, id
     * card, status, karaoke name, first name, last name, email, cell number, pincode, a fixed
     * password placeholder, balance, song credits, bribe credits, last card scan, username
     * changed, a placeholder, init date and a final placeholder. It returns true and shows the
     * count dialog even when an error stopped the export early.
     */
    public boolean exportUserListToCSV() {
        int i = 0;
        File filePath = Main.appFile("export/userdatabase");
        if (!filePath.exists()) {
            filePath.mkdirs();
        }
        File f = Main.appFile("export/userdatabase/userlist.csv");

        try {
            BufferedWriter writer = new BufferedWriter(new FileWriter(f, false));
            Statement st = null;
            ResultSet rs = null;

            st = conn.createStatement();
            rs = st.executeQuery("SELECT * FROM singerdb");
            if (rs.next()) {
                do {
                    SingerDatabaseEntry s = new SingerDatabaseEntry(null);
                    s.dbID = rs.getInt("ID");
                    // checkNull wraps non-empty text in double quotes and turns null, empty or
                    // "NULL" into an empty field. For example, Ann is written as "Ann", and a
                    // missing email is written as nothing between two semicolons.
                    s.status = checkNull(rs.getString("STATUS"));

                    s.karaokeName = rs.getString("KARAOKENAME");
                    s.realFirstName = checkNull(rs.getString("REALFIRSTNAME"));
                    s.realLastName = checkNull(rs.getString("REALLASTNAME"));
                    s.idCard = checkNull(rs.getString("IDCARD"));
                    s.email = checkNull(rs.getString("EMAIL"));
                    s.cellNumber = checkNull(rs.getString("CELLNUMBER"));
                    s.pincode = checkNull(rs.getString("PINCODE"));
                    s.singerHash = rs.getString("SINGERHASH");
                    s.creditBalance = rs.getInt("CREDITCENTSBALANCE");
                    s.songCreditsToDate = rs.getInt("SONGCREDITSCENTSTODATE");
                    s.bribeCreditsToDate = rs.getInt("BRIBECREDITSCENTSTODATE");
                    s.bribeCreditsThisSession = rs.getInt("BRIBECREDITSCENTSTHISSESSION");
                    s.songPurchaseCreditsToDate = rs.getInt("SONGPURCHASECREDITSCENTSTODATE");
                    s.initDate.setTime(rs.getTimestamp("INITDATE"));
                    s.lastCardScanDate.setTime(rs.getTimestamp("LASTCARDSCANDATE"));
                    s.lastSongQueuedDate.setTime(rs.getTimestamp("LASTSONGQUEUEDDATE") == null ? Calendar.getInstance().getTime() : rs.getTimestamp("LASTCARDSCANDATE"));
                    s.usernameChangedDate.setTime(rs.getTimestamp("USERNAMECHANGEDDATE"));

                    s.lastSong1 = rs.getString("LASTSONG1");
                    s.lastSong2 = rs.getString("LASTSONG2");
                    s.lastSong3 = rs.getString("LASTSONG3");
                    s.lastSong4 = rs.getString("LASTSONG4");
                    s.lastSong5 = rs.getString("LASTSONG5");
                    s.favoriteSong1 = rs.getString("FAVORITESONG1");
                    s.favoriteSong2 = rs.getString("FAVORITESONG2");
                    s.favoriteSong3 = rs.getString("FAVORITESONG3");
                    s.favoriteSong4 = rs.getString("FAVORITESONG4");
                    s.favoriteSong5 = rs.getString("FAVORITESONG5");

                    // The format used here is the same pattern importUserListFromCSV parses, so
                    // the exported dates can be read back.
                    Format formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                    String lcd, ucd, uid;
                    try {
                        lcd = formatter.format(s.lastCardScanDate.getTime());
                    } catch (Exception e) {
                        lcd = formatter.format(Calendar.getInstance());
                    }
                    try {
                        ucd = formatter.format(s.usernameChangedDate.getTime());
                    } catch (Exception e) {
                        ucd = formatter.format(Calendar.getInstance());
                    }
                    try {
                        uid = formatter.format(s.initDate.getTime());
                    } catch (Exception e) {
                        uid = formatter.format(Calendar.getInstance());
                    }

                    // The field order matches what importUserListFromCSV reads. The first
                    // placeholder after the username-changed date lands in the import's
                    // last-song-queued field; it fails to parse there and becomes the current time
                    // on import.
                    writer.write("\"" + s.dbID + "\";" + s.idCard + ";" + s.status + ";"
                            + s.karaokeName + ";" + s.realFirstName + ";"
                            + s.realLastName + ";" + s.email + ";"
                            + s.cellNumber + ";" + s.pincode + ";\"" + "NOPASSWORD" + "\";\""
                            + s.creditBalance + "\";\"" + s.songCreditsToDate
                            + "\";\"" + s.bribeCreditsToDate + "\";\""
                            + lcd + "\";\""
                            + ucd + "\";\"" + "UNKNOWN" + "\";\""
                            + uid + "\";\"" + "UNKNOWN" + "\"" + "\n");
                    i++;
                    System.out.print(".");
                } while (rs.next());
            }

            // Closing the writer flushes the buffered lines to the file.
            writer.close();

        } catch (SQLException sqle) {
            System.out.println("exportToCsv exception");
            sqle.printStackTrace(System.err);
            if (sqle.getErrorCode() == 40000) {
                if ("XJ004".equals(sqle.getSQLState() != null ? sqle.getSQLState() : "")) {
                   
                }
            }
        } catch (IOException ioe) {
            System.out.println("exportToCsv io exception");
            ioe.printStackTrace(System.err);
        }

        // i counts the rows written before any failure, so the dialog shows a partial count if the
        // export stopped early.
        JOptionPane.showMessageDialog(new JFrame(), "<html>Export complete.<br><br>Total singers exported: " + i
                + "<br><br>Exported csv file is located at /export/userlist.csv<br><br>To be imported in previous DrabeRel/mysql version</html>");
        return true;
    }

    /**
     * Reads the file line by line and takes each field as the text up to the next semicolon, so
     * every line needs at least seventeen semicolons. A shorter line throws, the catch below ends
     * the import there, and any remaining lines are skipped. New rows go through addNewUser, which
     * also pushes them into the pane when it is set.
     */
    public boolean importUserListFromCSV(File filename) {
        boolean dbExist = false;
        int total = 0;
        int duplicate = 0;
        int ignored = 0;

        try {
            FileInputStream fstream = new FileInputStream(filename);
            DataInputStream in = new DataInputStream(fstream);
            BufferedReader br = new BufferedReader(new InputStreamReader(in));
            String strLine;

            while ((strLine = br.readLine()) != null) {
                total += 1;
                // The first field, the exported row id, is discarded; inserted rows get new ids
                // from the database.
                strLine = strLine.substring(strLine.indexOf(";") + 1);
                String idCard = strLine.substring(0, strLine.indexOf(";"));
                strLine = strLine.substring(strLine.indexOf(";") + 1);
                String status = strLine.substring(0, strLine.indexOf(";"));
                strLine = strLine.substring(strLine.indexOf(";") + 1);
                String karaokeName = strLine.substring(0, strLine.indexOf(";"));
                strLine = strLine.substring(strLine.indexOf(";") + 1);
                String firstName = strLine.substring(0, strLine.indexOf(";"));
                strLine = strLine.substring(strLine.indexOf(";") + 1);
                String lastName = strLine.substring(0, strLine.indexOf(";"));
                strLine = strLine.substring(strLine.indexOf(";") + 1);
                String email = strLine.substring(0, strLine.indexOf(";"));
                strLine = strLine.substring(strLine.indexOf(";") + 1);
                String cellnum = strLine.substring(0, strLine.indexOf(";"));
                strLine = strLine.substring(strLine.indexOf(";") + 1);
                String pincode = strLine.substring(0, strLine.indexOf(";"));
                strLine = strLine.substring(strLine.indexOf(";") + 1);
                // password column is skipped
                strLine.substring(0, strLine.indexOf(";"));
                strLine = strLine.substring(strLine.indexOf(";") + 1);
                // Numeric fields go through convertToInt, which strips quotes and falls back to 0.
                String availCredits = strLine.substring(0, strLine.indexOf(";"));
                strLine = strLine.substring(strLine.indexOf(";") + 1);
                String totalSongCreditsUsed = strLine.substring(0, strLine.indexOf(";"));
                strLine = strLine.substring(strLine.indexOf(";") + 1);
                String totalBribeCreditsUsed = strLine.substring(0, strLine.indexOf(";"));
                strLine = strLine.substring(strLine.indexOf(";") + 1);
                String lastDate = strLine.substring(0, strLine.indexOf(";"));
                strLine = strLine.substring(strLine.indexOf(";") + 1);
                String userNameChangedDate = strLine.substring(0, strLine.indexOf(";"));
                strLine = strLine.substring(strLine.indexOf(";") + 1);
                String lastSongQueuedDate = strLine.substring(0, strLine.indexOf(";"));
                strLine = strLine.substring(strLine.indexOf(";") + 1);
                String originDate = strLine.substring(0, strLine.indexOf(";"));

                // The entry is named with its quotes removed, so an exported "Ann" comes back as
                // Ann.
                SingerDatabaseEntry sdbe = new SingerDatabaseEntry(checkQuotes(karaokeName));

                // A name of NULL in any letter case counts as ignored. A name of exactly
                // screenName is not added either and is counted as a duplicate.
                if (!sdbe.karaokeName.equalsIgnoreCase("NULL")
                        && !sdbe.karaokeName.equals("screenName")) {
                    // Names already stored are found case-insensitively by getUserByName, so
                    // importing ANN when Ann exists counts as a duplicate.
                    if (getUserByName(sdbe.karaokeName) == null) {
                        System.out.println("Adding: " + checkQuotes(karaokeName));
                        sdbe.idCard = checkQuotes(idCard);
                        sdbe.status = checkQuotes(status);
                        sdbe.karaokeName = checkQuotes(karaokeName);
                        sdbe.realFirstName = checkQuotes(firstName);
                        sdbe.realLastName = checkQuotes(lastName);
                        sdbe.email = checkQuotes(email);
                        sdbe.cellNumber = checkQuotes(cellnum);
                        sdbe.pincode = checkQuotes(pincode);
                        sdbe.creditBalance = convertToInt(availCredits);
                        sdbe.songCreditsToDate = convertToInt(totalSongCreditsUsed);
                        sdbe.bribeCreditsToDate = convertToInt(totalBribeCreditsUsed);

                        // Each date is parsed with the export pattern after its quotes are
                        // removed. A value that cannot be parsed, such as the UNKNOWN placeholder,
                        // becomes the current time instead of stopping the line.
                        DateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                        try {
                            Date date = (Date) formatter.parse(checkQuotes(lastDate));
                            Calendar cal = Calendar.getInstance();
                            cal.setTime(date);
                            sdbe.lastCardScanDate = (Calendar) cal.clone();
                        } catch (Exception e) {
                            sdbe.lastCardScanDate = Calendar.getInstance();
                        }
                        try {
                            Date date = (Date) formatter.parse(checkQuotes(userNameChangedDate));
                            Calendar cal = Calendar.getInstance();
                            cal.setTime(date);
                            sdbe.usernameChangedDate = (Calendar) cal.clone();
                        } catch (Exception e) {
                            sdbe.usernameChangedDate = Calendar.getInstance();
                        }

                        try {
                            Date date = (Date) formatter.parse(checkQuotes(lastSongQueuedDate));
                            Calendar cal = Calendar.getInstance();
                            cal.setTime(date);
                            sdbe.lastSongQueuedDate = (Calendar) cal.clone();
                        } catch (Exception e) {
                            sdbe.lastSongQueuedDate = Calendar.getInstance();
                        }

                        try {
                            Date date = (Date) formatter.parse(checkQuotes(originDate));
                            Calendar cal = Calendar.getInstance();
                            cal.setTime(date);
                            sdbe.initDate = (Calendar) cal.clone();
                        } catch (Exception e) {
                            sdbe.initDate = Calendar.getInstance();
                        }

                        // addNewUser's result is not checked, so a row whose insert failed is
                        // still counted as added in the dialog.
                        addNewUser(sdbe);
                    } else {
                        duplicate += 1;
                    }
                } else {
                    if (sdbe.karaokeName.equalsIgnoreCase("NULL")) {
                        ignored += 1;
                    } else {
                        duplicate += 1;
                    }
                }

            }

            in.close();
        } catch (Exception e) {
            System.out.println("importFromCsv exception");
            e.printStackTrace(System.err);
        }

        // The added count is derived: for example, 10 lines with 2 duplicates and 1 ignored line
        // are reported as 7 users added.
        JOptionPane.showMessageDialog(new JFrame(),
                "<html>Import complete.<br><br>Total lines processed: " + total
                + "<br>Duplicate Entries: " + duplicate
                + "<br>Null/Ignored: " + ignored
                + "<br><br>Total valid users added: " + (total - duplicate - ignored) + "</html>");

        return dbExist;
    }

    /**
     * Deletes every row with this hash and returns true only when at least one row was removed.
     * Only in that case is the pane asked to drop its row. A null hash returns false without any
     * SQL.
     */
    public boolean deleteExistingUser(String singerHash) {
        String dbst = null;
        boolean dbExist = false;
        Statement st = null;
        PreparedStatement psInsert = null;
        int deletedCount = 0;

        // nothing to delete without a hash
        if (singerHash == null) {
            return false;
        }

        try {

            dbst = "DELETE FROM singerdb WHERE  SINGERHASH = ?";
            psInsert = conn.prepareStatement(dbst);

            psInsert.setString(1, singerHash);

            deletedCount = psInsert.executeUpdate();

        } catch (SQLException sqle) {
            System.out.println("deleteExistingUser exception");
            sqle.printStackTrace(System.err);
            // Prints the whole chain of linked SQL exceptions, after the stack trace printed
            // above.
            printSQLException(sqle);
            if (sqle.getErrorCode() == 40000) {
                if ("XJ004".equals(sqle.getSQLState() != null ? sqle.getSQLState() : "")) {
         
                    dbExist = false;
                }
            }
        } finally {
            try {
                if (st != null) {
                    st.close();
                }
            } catch (Exception e) {
                System.err.println("[WARN] " + e.getMessage());
            }
            ;
        }

        // If one or more rows were deleted, update the user list
        if (deletedCount >= 1) {
            sdp.removeModelRow(singerHash);

            return true;
        } else {
            return false;
        }
    }

    /**
     * Deletes every row in the table. The pane is not updated here, so the caller must refresh it
     * if it is showing.
     */
    public boolean removeAllUsersFromDB() {
        String dbst = null;
        boolean dbExist = true;
        PreparedStatement psInsert = null;
        try {
            dbst = "DELETE FROM singerdb";
            psInsert = conn.prepareStatement(dbst);
            psInsert.executeUpdate();

        } catch (SQLException sqle) {
            System.out.println("removeAllUsers exception");
            sqle.printStackTrace(System.err);
            if (sqle.getErrorCode() == 40000) {
                if ("XJ004".equals(sqle.getSQLState() != null ? sqle.getSQLState() : "")) {
                   
                    dbExist = false;
                }
            }
        } finally {
            try {
                if (psInsert != null) {
                    psInsert.close();
                }
            } catch (Exception e) {
                System.err.println("[WARN] " + e.getMessage());
            }
            ;
        }
        return dbExist;
    }

    /**
     * Follows getNextException until null and prints the state, code and message of each exception
     * in the chain; a null argument prints nothing.
     */
    public static void printSQLException(SQLException e) {
        while (e != null) {
            System.err.println("\n----- SQLException -----");
            System.err.println("  SQL State:  " + e.getSQLState());
            System.err.println("  Error Code: " + e.getErrorCode());
            System.err.println("  Message:    " + e.getMessage());
            e = e.getNextException();
        }
    }

    /**
     * Removes at most one leading and one trailing double quote. For example, "Ann" in quotes
     * becomes Ann, while Ann without quotes is returned unchanged. s must not be null.
     */
    private String checkQuotes(String s) {
        if (s.startsWith("\"")) {
            s = s.substring(1);
        }
        if (s.endsWith("\"")) {
            s = s.substring(0, s.length() - 1);
        }
        return s;
    }

    /**
     * Prepares a text field for export: null, empty or NULL in any letter case becomes an empty
     * string, and anything else is wrapped in double quotes.
     */
    private String checkNull(String s) {
        if (s == null || s.isEmpty()) {
            return "";             
        } else if (s.equalsIgnoreCase("NULL")) {
            return "";                     
        }
        return "\"" + s + "\"";
    }

    /**
     * Strips quotes and then parses the value, returning 0 when it is not a valid int. For
     * example, "250" in quotes gives 250, while abc or an empty field gives 0.
     */
    private int convertToInt(String s) {
        int i = 0;
        s = checkQuotes(s);
        if (validateNumber(s)) {
            i = Integer.parseInt(s);
        }
        return i;
    }

    /**
     * True only when Integer.parseInt accepts the text: an optional sign and digits within int
     * range. For example, 2147483647 passes, but 2147483648 overflows, fails and makes
     * convertToInt return 0.
     */
    private static boolean validateNumber(String num) {
        try {
            Integer.parseInt(num);
            return true;
        } catch (Exception e) {
            return false;
        }
    }
}
