/*
 * Keeps a local SQL table of the downloadable song catalog, turns it into files for kiosk and
 * mobile clients, and tracks song downloads that singers are waiting on. updateTricerasoftDatabase
 * runs downloadCatalog, unzipCatalog and processCatalog in that order, and they pass data through
 * fixed files under temp. processCatalog empties the table and then refills it through addEntry,
 * one parsed song at a time. The query methods read rows back, and createExternalDatabase writes
 * both export files and resets the status properties file. Every SQL call goes through the one
 * connection given to the constructor, and the table must exist first, which verifyDatabase
 * ensures.
 */
package DrabeRel.Database;

import DrabeRel.Config.TriceraConfigPane;
import DrabeRel.Main;
import DrabeRel.Singer.TricerasoftSong;
import DrabeRel.Utils.Hash;
import DrabeRel.Utils.Msg;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.NoSuchAlgorithmException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.Format;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.Properties;
import java.util.Scanner;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import javax.swing.JOptionPane;

public class TriceraDatabase
{
    /**
     * Only gates a few extra console messages; stack traces and the other println calls are
     * printed regardless of this flag.
     */
    boolean debug = false;
    /**
     * One download tracker per database object, created with it; the tracker holds its own
     * synchronized list and touches neither the connection nor the table.
     */
    public TricerasoftDownloadedSongList tdsl = new TricerasoftDownloadedSongList();
    /**
     * Supplied by the constructor and never closed here; every statement in this class is created
     * on it, so it must stay open for the object's lifetime.
     */
    Connection conn = null;
    /**
     * Used in every SELECT, INSERT and DELETE, while the create statement below spells the same
     * name literally, so renaming the table means changing both places.
     */
    String dbName = "triceradb"; //Our database
    /**
     * Twelve columns: ID is generated by the database and every other value is stored as text,
     * PRICE holding the digit string made by convertPriceToCents and HASH sized at 40, the length
     * of a SHA-1 digest written as hex.
     */
    private static final String createTricerasoftDatabaseStatement = "create table " + "triceradb"+ " (" +
    "    ID          INTEGER PRIMARY KEY AUTOINCREMENT," +
    "    LINK           VARCHAR(255), " +
    "    PURCHASELINK   VARCHAR(255), " +
    "    TRACKCODE      VARCHAR(100), " +
    "    RELEASEDATE    VARCHAR(20), " +
    "    FORMAT         VARCHAR(20), " +
    "    GENRE          VARCHAR(40), " +
    "    MANUFACTURER   VARCHAR(40), " +
    "    PRICE          VARCHAR(8), " +
    "    TITLE          VARCHAR(255), " +
    "    ARTIST         VARCHAR(255), " +
    "    HASH           VARCHAR(40) " +
    ")";

    /**
     * Only stores the connection; no table check happens here, so verifyDatabase must run before
     * the insert or query methods can find the table.
     */
    public TriceraDatabase(Connection conn)
    {
        this.conn = conn;
    }

    /**
     * Decides whether the table is usable by running a SELECT on it: if that works the table
     * exists, and if it throws, the catch block tries to create it. A create that fails with a
     * message containing "already exists" still counts as success; any other failure is logged and
     * the result is false.
     */
    public boolean verifyDatabase()
    {
        System.out.println(conn.toString());
        boolean dbExist = false;
        Statement st = null;
        ResultSet rs = null;
        try
        {
            st = conn.createStatement();
            

            // execute returns true when the first result is a result set, which a successful
            // SELECT gives, so the create in the else branch only runs if the driver reports no
            // result set.
            if (st.execute("SELECT * FROM "+ dbName))
            {
                dbExist = true;
            }
            else
            {
                st.execute(createTricerasoftDatabaseStatement);
                dbExist = true;
            }
        }
        catch (SQLException sqle)
        {
            System.out.println("verifyDatabase exception");
            sqle.printStackTrace(System.err); //DEBUG

            String msg = sqle.getMessage() != null ? sqle.getMessage().toLowerCase() : "";
            dbExist = false; // No table exception will force us to create a new table
            try {
                // Reuses the statement created in the try block; the usual reason to get here is
                // that the SELECT failed because the table is missing.
                st.execute(createTricerasoftDatabaseStatement);
                dbExist = true;
            } catch (SQLException ex) {
               // if database already exists, that is an OK exception too so ignore it
               if (ex.getMessage() != null && ex.getMessage().toLowerCase().contains("already exists")) {
                   dbExist = true;
               } else {
                   Logger.getLogger(TriceraDatabase.class.getName()).log(Level.SEVERE, null, ex);
               }
           }
        }
        finally {
            // Failures while closing are only printed, so they never override the dbExist value
            // already decided above.
            try {if (rs != null) rs.close(); } catch (Exception ignore) { System.err.println("[WARN] Caught " + ignore.getMessage()); }
            try {if (st != null) st.close(); } catch (Exception ignore) { System.err.println("[WARN] " + ignore.getMessage()); }
        }
        return dbExist;
    }

    /**
     * Each stage needs the file the previous one wrote, so a failed download or unzip skips the
     * rest and returns false. Processing clears the table before parsing, so a catalog that yields
     * zero songs leaves the table empty and still returns false.
     */
    public boolean updateTricerasoftDatabase()
    {
        boolean success = false;
        System.out.println("Now attempting to download Tricerasoft catalog");
        if (downloadCatalog())
        {
            System.out.println("Download of catalog successful. Now unzipping.");
            if (unzipCatalog())
            {
                System.out.println("Unzipping of catalog successful. Now processing catalog");
                if (processCatalog() >= 1)
                {
                    System.out.println("Processing of catalog complete. ");
                    success = true;
                }
                else
                {
                    System.out.println("Processing of catalog failed!");
                    success = false;
                }
            }
        }
        return success;
    }

    /**
     * Fetches database.zip from the configured server with a GET and copies the body into
     * temp/TricerasoftDatabaseXML.zip, replacing any earlier copy. Both the connect and read
     * timeouts are 5000 ms. A malformed URL, a timeout, or an HTTP error status makes
     * getInputStream or connect throw, and the method returns false.
     */
    private boolean downloadCatalog()
    {
        boolean success = true;
        int i = 0;
        new String();
        String protocol = "HTTPS";
        String baseUrl = TriceraConfigPane.TRICERA_SERVER + "/cgi-bin/KaraokeDownloads/database.zip";
        try
        {
            URL url = new URL(baseUrl);

            HttpURLConnection c = (HttpURLConnection) url.openConnection();
            c.setRequestMethod("GET");
            c.setConnectTimeout(5000);
            c.setReadTimeout(5000);
            c.setDoOutput(true);
            c.connect();

            // Relative to the working directory; mkdir's result is ignored because an existing
            // temp directory is just as usable.
            File F = new File("temp");
            F.mkdir();

            FileOutputStream fos = new FileOutputStream("temp/TricerasoftDatabaseXML.zip");
            InputStream in = c.getInputStream();
            byte[] buffer = new byte[1024];
            int len1 = 0;
            // read returns -1 at the end of the stream, so the loop stops there; the body is
            // copied in chunks of at most 1024 bytes.
            while ((len1 = in.read(buffer)) > 0)
            {
                fos.write(buffer, 0, len1);
                i++;
            }
            fos.close();
        }
        catch (MalformedURLException e)
        {
            success = false;
        }
        catch (IOException e)
        {
            success = false;
            System.out.println("error!!");
        }
        return success;
    }

    /**
     * Extracts only the entry named database.xml from the downloaded zip into
     * temp/TricerasoftDatabaseXML.xml, which is the path processCatalog reads. A missing zip or
     * entry, or any read or write error, is caught and gives false.
     */
    private boolean unzipCatalog()
    {
        boolean success = true;
        try
        {
            ZipFile zipFile = new ZipFile("temp/TricerasoftDatabaseXML.zip");
            // ZipFile looks entries up by name, so this new ZipEntry only serves as the key; any
            // other entries in the archive are ignored.
            ZipEntry zipEntry = new ZipEntry("database.xml");
            BufferedInputStream bis = new BufferedInputStream(zipFile.getInputStream(zipEntry));

            byte[] buffer = new byte[2048];
            // The output buffer is the same 2048 bytes as the read buffer, so each write fills at
            // most one output buffer.
            BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream("temp/TricerasoftDatabaseXML.xml"), buffer.length);

            int size;
            while ((size = bis.read(buffer, 0, buffer.length)) != -1)
            {
                bos.write(buffer, 0, size);
            }
            bos.flush();
            bos.close();
            bis.close();
        }
        catch (Exception e)
        {
            success = false;
            System.out.println("TricerasoftDatabase.unzipCatalog error - " + e);
        }
        return success;
    }

    /**
     * Rebuilds the table from the extracted XML and returns how many songs were handed to
     * addEntry. The parse is line based rather than a real XML parser, and each song becomes one
     * TricerasoftSong that is inserted as soon as its closing line is read.
     */
    private int processCatalog()
    {
        int totalNumberOfSongs = 0;
        // The table is emptied before the file is even checked, so a missing file leaves the table
        // empty and 0 is returned.
        clearTricerasoftDatabase();
        String str;
        int i = 0;
        try
        {
            File f = new File("temp/TricerasoftDatabaseXML.xml");
            if (f.exists())
            {
                System.out.println("TricerasoftDatabaseXML.xml exists");
                // A song opens only where a whole line equals "<song>", ignoring case; any leading
                // space or other text on that line means the block is skipped.
                Scanner scanner = new Scanner(new FileReader(f));
                while (scanner.hasNextLine())
                {
                    if (scanner.nextLine().equalsIgnoreCase("<song>"))
                    {
                        //We found a song.
                        TricerasoftSong tcSong = new TricerasoftSong();
                        // Reads field lines until a line equal to "</song>". If the file ends
                        // first, nextLine throws, and the catch below stops parsing with the songs
                        // added so far kept in the table.
                        while (!(str = scanner.nextLine()).equalsIgnoreCase("</song>"))
                        {
                            // Each tag must start at column 0, so indented field lines and unknown
                            // tags are passed over. The prefixes do not overlap: "<purchaselink"
                            // does not start with "<link", and "<price" does not match
                            // "<purchaselink".
                            if (str.indexOf("<link") == 0)
                            {
                                tcSong.link = getValue(str);
                            }
                            else
                            {
                                if (str.indexOf("<purchaselink") == 0)
                                {
                                    tcSong.purchaselink = getValue(str);
                                }
                                else
                                {
                                    if (str.indexOf("<trackcode") == 0)
                                    {
                                        tcSong.trackcode = getValue(str);
                                    }
                                    else
                                    {
                                        if (str.indexOf("<releasedate") == 0)
                                        {
                                            tcSong.releasedate = getValue(str);
                                        }
                                        else
                                        {
                                            if (str.indexOf("<format") == 0)
                                            {
                                                tcSong.format = getValue(str);
                                            }
                                            else
                                            {
                                                if (str.indexOf("<genre") == 0)
                                                {
                                                    tcSong.genre = getValue(str);
                                                }
                                                else
                                                {
                                                    if (str.indexOf("<manufacturer") == 0)
                                                    {
                                                        tcSong.manufacturer = getValue(str);
                                                    }
                                                    else
                                                    {
                                                        if (str.indexOf("<price") == 0)
                                                        {
                                                            tcSong.price = getValue(str);
                                                        }
                                                        else
                                                        {
                                                            if (str.indexOf("<title") == 0)
                                                            {
                                                                tcSong.title = getValue(str);
                                                            }
                                                            else
                                                            {
                                                                if (str.indexOf("<artist") == 0)
                                                                {
                                                                    tcSong.artist = getValue(str);
                                                                }
                                                            }
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }

                        // Keeps only songs with both a purchase link and a price longer than one
                        // character; for example a price of "0.99" passes, while "" or "5" drops
                        // the song.
                        if ((tcSong != null) && (tcSong.purchaselink.length() > 1) && (tcSong.price.length() > 1))
                        {
                            addEntry(tcSong);
                            // Counts every song passed to addEntry; addEntry's boolean result is
                            // not checked, so a failed insert still adds to the total.
                            totalNumberOfSongs++;
                        }
                    }
                }
            }
            else
            {
                System.out.println("Tricerasoft xml file not found, can not process!");
            }
        }
        catch (Exception e)
        {
            System.out.println("processCatalog exception");
            e.printStackTrace(System.err);
        }

        System.out.println("Tricerasoft catalog processing complete - " + totalNumberOfSongs + " total songs");
        return totalNumberOfSongs;
    }

    /**
     * Inserts one song as a new row with a generated ID and returns true only when executeUpdate
     * ran. A null song, price or purchase link inserts nothing and returns false; SQL errors are
     * printed and also give false.
     */
    private boolean addEntry(TricerasoftSong tcSong)
    {
        Hash h = new Hash();
        String dbst = null; // database statement
        String protocol = DatabaseManager.getProtocol();
        Properties props = DatabaseManager.getProperties();

        boolean success = false;
        Statement st = null;
        PreparedStatement psInsert = null;

        try
        {
            // Fields other than price and purchase link may be null here and are bound as such.
            if ((tcSong != null) && (tcSong.price != null) && (tcSong.purchaselink != null))
            {
                String songHash = "";
                try
                {
                    // The row's HASH is Hash.SHA1 of the purchase link, so catalog entries sharing
                    // a purchase link share a hash. If hashing throws, the hash stays as the empty
                    // string and the row is still inserted.
                    songHash = Hash.SHA1(tcSong.purchaselink);
                }
                catch (NoSuchAlgorithmException ex)
                {
                    Logger.getLogger(TriceraDatabase.class.getName()).log(Level.SEVERE, null, ex);
                }
                catch (UnsupportedEncodingException ex)
                {
                    Logger.getLogger(TriceraDatabase.class.getName()).log(Level.SEVERE, null, ex);
                }
                finally {
                    try {if (st != null) st.close(); } catch (Exception ignore) { System.err.println("[WARN] " + ignore.getMessage()); }
                }

                // Placeholders follow the column list in order; the eleven setString calls below
                // must keep the same positions.
                dbst = "insert into " + dbName +
                        "   (LINK," +
                        "     PURCHASELINK," +
                        "     TRACKCODE," +
                        "     RELEASEDATE," +
                        "     FORMAT," +
                        "     GENRE," +
                        "     MANUFACTURER," +
                        "     PRICE," +
                        "     TITLE," +
                        "     ARTIST," +
                        "     HASH)" +
                        "  values (?,?,?,?,?,?,?,?,?,?,?)";

                //  create a PreparedStatement, a JDBC 2.0  replacement of the Statement class
                psInsert = conn.prepareStatement(dbst);
                //  insert values into the table
                psInsert.setString(1, tcSong.link);
                psInsert.setString(2, tcSong.purchaselink);
                psInsert.setString(3, tcSong.trackcode);
                psInsert.setString(4, tcSong.releasedate);
                psInsert.setString(5, tcSong.format);
                psInsert.setString(6, tcSong.genre);
                psInsert.setString(7, tcSong.manufacturer);
                // The price is stored in cents form, for example "1.99" becomes "199", so the
                // readers below get cents text back.
                psInsert.setString(8, convertPriceToCents(tcSong.price));
                psInsert.setString(9, tcSong.title);
                psInsert.setString(10, tcSong.artist);
                psInsert.setString(11, songHash);
                psInsert.executeUpdate();
                success = true;
            }
        }
        catch (SQLException sqle)
        {
            System.out.println("addEntry exception");
            sqle.printStackTrace(System.err); //DEBUG

            printSQLException(sqle);
            success = false;

            // Only this specific error code and SQL state add a debug note; every SQL failure
            // already returns false above.
            if (sqle.getErrorCode() == 40000 && "XJ004".equals(sqle.getSQLState() == null ? "" : sqle.getSQLState()))
            {
                if (debug) System.out.println("Tricerasoft database does not exist!");
            }
        }
        finally {
            try {if (psInsert != null) psInsert.close(); } catch (Exception ignore) { System.err.println("[WARN] " + ignore.getMessage()); }
        }
        return success;
    }

    /**
     * Deletes every row with one DELETE and returns true on every path, failures included, so a
     * caller cannot tell from the result whether the table was cleared; errors are only printed.
     */
    private boolean clearTricerasoftDatabase()
    {
        boolean success = true;
        String dbst = null; // database statement

        boolean dbExist = false;
        PreparedStatement psInsert = null;

        int deletedCount = 0;

        try
        {
            dbst = "DELETE FROM " + dbName;
            psInsert = conn.prepareStatement(dbst);
            deletedCount = psInsert.executeUpdate();
        }
        catch (SQLException sqle)
        {
            System.out.println("clearTricerasoftDatabase exception");
            sqle.printStackTrace(System.err); //DEBUG

            success = true;
            if (sqle.getErrorCode() == 40000 && "XJ004".equals(sqle.getSQLState() == null ? "" : sqle.getSQLState()))
            {
                dbExist = false;
            }
        }
        finally {
            try {if (psInsert != null) psInsert.close(); } catch (Exception ignore) { System.err.println("[WARN] " + ignore.getMessage()); }
        }
        return success;
    }

    /**
     * Loads every row into a new list, in whatever order the database returns them since there is
     * no ORDER BY. An empty table gives an empty list, and a SQL error gives the rows read before
     * it, so the result is never null.
     */
    public ArrayList<TricerasoftSong> getSongDatabase()
    {
        ArrayList<TricerasoftSong> vs = new ArrayList<TricerasoftSong>();
        String dbst = null;
        String protocol = DatabaseManager.getProtocol();
        Properties props = DatabaseManager.getProperties();

        boolean success = true;
        Statement st = null;
        ResultSet rs = null;
        try
        {
            //create a statement to issue simple SQL commands to the database.
            st = conn.createStatement();

            // load all of the records
            rs = st.executeQuery("" +
                    "    SELECT     ID," +//1
                    "           LINK," +//2
                    "     PURCHASELINK," +//3
                    "     TRACKCODE," +//4
                    "     RELEASEDATE," +//5
                    "     FORMAT," +//6
                    "     GENRE," +//7
                    "     MANUFACTURER," +//8
                    "     PRICE," +//9
                    "     TITLE," +//10
                    "     ARTIST," +//11
                    "     HASH " +//12
                    " FROM " + dbName);


            if (debug) System.out.println("Now loading results from database query");
            // The first next() call both tests for an empty result and moves onto the first row,
            // which is why the loop below is a do-while.
            if (rs.next() == false)
            {
                if (debug) System.out.println("NULL Response from Tricerasoft Database!");
            }
            else
            {
                int i = 0;
                do
                {
                    TricerasoftSong ts = new TricerasoftSong();
                    // Only the display text columns go through getReadableValue; purchase link,
                    // track code, release date, price and hash come back exactly as stored.
                    ts.link = getReadableValue(rs.getString(2));
                    ts.purchaselink = rs.getString(3);
                    ts.trackcode = rs.getString(4);
                    ts.releasedate = rs.getString(5);
                    ts.format = getReadableValue(rs.getString(6));
                    ts.genre = getReadableValue(rs.getString(7));
                    ts.manufacturer = getReadableValue(rs.getString(8));
                    ts.price = rs.getString(9);
                    ts.title = getReadableValue(rs.getString(10));
                    ts.artist = getReadableValue(rs.getString(11));
                    ts.hash = rs.getString(12);

                    vs.add(ts);

                    i++;
                    if ((i + 1) % 5 == 0 && debug)
                    {
                    }
                } while (rs.next());
            }

            System.out.println("Done!");

        }
        catch (SQLException sqle)
        {
            System.out.println("getSongDatabase exception");
            sqle.printStackTrace(System.err); //DEBUG

            success = false;
            printSQLException(sqle);
            if (sqle.getErrorCode() == 40000 && "XJ004".equals(sqle.getSQLState() == null ? "" : sqle.getSQLState()))
            {
                if (debug) System.out.println("Tricerasoft database does not exist!");
            }
        }
        return vs;
    }

    /**
     * Looks up a song by exact track code through a parameter, so the code is never pasted into
     * the SQL text. Returns null when nothing matches or a SQL error occurs.
     */
    public TricerasoftSong getSongByTrackcode(String trackcode)
    {
        TricerasoftSong tSong = null;
        boolean success = true;
        PreparedStatement st = null;
        ResultSet rs = null;
        String qs = null;

        try
        {
            qs = "SELECT     ID,           LINK,     PURCHASELINK,     TRACKCODE,     RELEASEDATE,     FORMAT,     GENRE,     MANUFACTURER,     PRICE,     TITLE,     ARTIST,     HASH " +
                    " FROM " + dbName + " WHERE TRACKCODE= ?";
            st = conn.prepareStatement(qs);

            st.setString(1, trackcode);
            if (debug) System.out.println(qs);
            rs = st.executeQuery();

            // keep the last matching record
            int i = 0;
            // Each matching row overwrites tSong, so with duplicate track codes the last row
            // returned wins.
            while (rs.next())
            {
                tSong = new TricerasoftSong();
                tSong.link = getReadableValue(rs.getString(2));
                tSong.purchaselink = rs.getString(3);
                tSong.trackcode = rs.getString(4);
                tSong.releasedate = rs.getString(5);
                tSong.format = getReadableValue(rs.getString(6));
                tSong.genre = getReadableValue(rs.getString(7));
                tSong.manufacturer = getReadableValue(rs.getString(8));
                tSong.price = rs.getString(9);
                tSong.title = getReadableValue(rs.getString(10));
                tSong.artist = getReadableValue(rs.getString(11));
                tSong.hash = rs.getString(12);
            }

        }
        catch (SQLException sqle)
        {
            System.out.println("getSongByTrackcode exception");
            sqle.printStackTrace(System.err); //DEBUG

            success = false;
            printSQLException(sqle);
            if (sqle.getErrorCode() == 40000 && "XJ004".equals(sqle.getSQLState() == null ? "" : sqle.getSQLState()))
            {
                if (debug) System.out.println("Tricerasoft database does not exist!");
            }
        }
        finally {
            try {if (rs != null) rs.close(); } catch (Exception ignore) { System.err.println("[WARN] Caught " + ignore.getMessage()); }
            try {if (st != null) st.close(); } catch (Exception ignore) { System.err.println("[WARN] " + ignore.getMessage()); }
        }
        return tSong;
    }

    /**
     * Same lookup as getSongByTrackcode but keyed on HASH, the SHA1 of the purchase link; null
     * when nothing matches or on error, and the last match wins when several rows share a hash.
     */
    public TricerasoftSong getSongByHash(String hash)
    {
        TricerasoftSong tSong = null;
        boolean success = true;
        PreparedStatement st = null;
        ResultSet rs = null;

        String qs = null;
        try
        {
            qs = "SELECT     ID,           LINK,     PURCHASELINK,     TRACKCODE,     RELEASEDATE,     FORMAT,     GENRE,     MANUFACTURER,     PRICE,     TITLE,     ARTIST,     HASH " +
                    " FROM " + dbName + " WHERE HASH= ?";
            st = conn.prepareStatement(qs);

            st.setString(1, hash);
            if (debug) System.out.println(qs);
            rs = st.executeQuery();

            // keep the last matching record
            int i = 0;
            while (rs.next())
            {
                tSong = new TricerasoftSong();
                tSong.link = getReadableValue(rs.getString(2));
                tSong.purchaselink = rs.getString(3);
                tSong.trackcode = rs.getString(4);
                tSong.releasedate = rs.getString(5);
                tSong.format = getReadableValue(rs.getString(6));
                tSong.genre = getReadableValue(rs.getString(7));
                tSong.manufacturer = getReadableValue(rs.getString(8));
                tSong.price = rs.getString(9);
                tSong.title = getReadableValue(rs.getString(10));
                tSong.artist = getReadableValue(rs.getString(11));
                tSong.hash = rs.getString(12);
            }

        }
        catch (SQLException sqle)
        {
            System.out.println("getSongbyHash exception");
            sqle.printStackTrace(System.err); //DEBUG

            success = false;
            printSQLException(sqle);
            if (sqle.getErrorCode() == 40000 && "XJ004".equals(sqle.getSQLState() == null ? "" : sqle.getSQLState()))
            {
                if (debug) System.out.println("Tricerasoft database does not exist!");
            }
        }
        finally {
            try {if (rs != null) rs.close(); } catch (Exception ignore) { System.err.println("[WARN] Caught " + ignore.getMessage()); }
            try {if (st != null) st.close(); } catch (Exception ignore) { System.err.println("[WARN] " + ignore.getMessage()); }
        }
        return tSong;
    }

    /**
     * Exports the whole table twice: a kiosk text file and a mobile JSON file, each zipped under
     * www/temp. The kiosk export runs first; if it fails, a dialog is shown and the mobile export
     * is not attempted. Only when both succeed is the status file reset.
     */
    public boolean createExternalDatabase()
    {
        boolean success = false;
        Format formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        Calendar cal = Calendar.getInstance();
        // The version is the current time in milliseconds as text, so each later export on the
        // same clock carries a larger number than earlier ones.
        String version = Long.toString(cal.getTimeInMillis());
        String date = formatter.format(cal.getTime());
        // Both exports share this one list, version and date, so their headers always agree.
        ArrayList<TricerasoftSong> sl = getSongDatabase();
        success = createTricerasoftKioskDatabase(sl, version, date);
        if (!success)
        {
            System.out.println("An error occurred!! Could not create the Kiosk Song Database.");
            JOptionPane.showMessageDialog(null, "An error occurred!! Could not create the Kiosk Song Database.");
            return false;
        }

        success = createTricerasoftMobileDatabase(sl, version, date);
        if (!success)
        {
            System.out.println("An error occurred!! Could not create the Mobile Song Database.");
            JOptionPane.showMessageDialog(null, "An error occurred!! Could not create the Mobile Song Database.");
            return false;
        }

        // we want to initialize these values all the time
        setTricerasoftDatabaseStatus(0, 0, date, version, true);

        return success;
    }

    /**
     * Writes one header line "[VERSION]=...[DATE]=..." followed by one tagged line per song, then
     * zips the text into tricerasoftdatabase.zip. Returns false if writing or compressing fails;
     * the zip is only attempted after the text file was written.
     */
    private boolean createTricerasoftKioskDatabase(ArrayList<TricerasoftSong> sl, String version, String date)
    {
        boolean success = true;
        File f = new File("www/temp");
        f.mkdirs();

        f = new File("www/temp/tricerasoftdatabase.txt");


        BufferedWriter bw;
        try
        {
            // FileWriter uses the platform default charset, whereas the mobile export names UTF-8
            // explicitly.
            bw = new BufferedWriter(new FileWriter("www/temp/tricerasoftdatabase.txt"));
            String s = "[VERSION]=" + version + "[DATE]=" + date;
            String p = "";
            bw.write(s);
            bw.newLine();
            for (int i = 0; i < sl.size(); i++)
            {
                // When customers are not debited, every song gets the flat cost to sing; otherwise
                // each song's own price is used.
                if (!Main.cp.tcp.DEBIT_CUSTOMERS)
                {
                    p = "" + Main.cp.kicp.COST_TO_SING;
                }
                else
                {
                    // Stored prices are already cents text, so removing dots again leaves them
                    // unchanged, except that an empty price becomes "000".
                    p = convertPriceToCents(sl.get(i).price);
                }
                // Example line: "[ARTIST]=A[TITLE]=B[CDID]=C1[HASH]=h[PRICE]=199"; values are
                // written as they are, with no escaping.
                s = "[ARTIST]=" + sl.get(i).artist +
                        "[TITLE]=" + sl.get(i).title +
                        "[CDID]=" + sl.get(i).trackcode +
                        "[HASH]=" + sl.get(i).hash +
                        "[PRICE]=" + p;

                bw.write(s);
                bw.newLine();
            }
            bw.flush();
            bw.close();

        }
        catch (Exception e)
        {
            System.out.println(" An Error occurred in mobile database creation - " + e);
            success = false;
            e.printStackTrace(System.err);
        }

        byte[] buf = new byte[1024];
        // The archive holds a single entry, tricerasoftdatabase.txt, copied from the text file in
        // 1024-byte reads.
        if (success)
        {
            try
            {
                String cdname;
                String outFilename = "www/temp/tricerasoftdatabase.zip";
                ZipOutputStream out = new ZipOutputStream(new FileOutputStream(outFilename));
                FileInputStream in = null;

                cdname = "tricerasoftdatabase.txt";
                in = new FileInputStream("www/temp/tricerasoftdatabase.txt");
                out.putNextEntry(new ZipEntry(cdname));

                int len;
                while ((len = in.read(buf)) > 0)
                {
                    out.write(buf, 0, len);
                }

                out.closeEntry();
                in.close();
                out.close();
            }
            catch (IOException e)
            {
                System.out.println("Error occurred compressing tricerasoft song database - " + e);
                e.printStackTrace(System.err);

                success = false;
            }
        }
        return success;
    }

    /**
     * Writes the songs as one JSON object: header fields, then a "song" array with one object per
     * song, encoded as UTF-8, and then zips it into tricerasoftmobiledatabase.zip. Every value,
     * numbers included, is written as a quoted string. As with the kiosk file, the zip is made
     * only after the text was written successfully.
     */
    private boolean createTricerasoftMobileDatabase(ArrayList<TricerasoftSong> sl, String version, String date)
    {
        boolean success = true;
        Format formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        Calendar cal = Calendar.getInstance();
        File f = new File("www/temp");
        f.mkdirs();

        f = new File("www/temp/tricerasoftmobiledatabase.txt");
        String s = "", p = "";
        OutputStreamWriter osw = null;
        BufferedWriter bw;
        try
        {
            osw = new OutputStreamWriter(new FileOutputStream(f), "UTF8");
            bw = new BufferedWriter(osw);

            int size = sl.size();
            s = "{";
            int i = Main.cp.kicp.COST_TO_SING;
            String adderStr = Main.cp.tcp.COST_ADDER;
            // Non-digits are stripped before parsing, so an adder of "$0.50" becomes "050" and
            // then 50, while text with no digits becomes "" and safeParseInt turns it into 0.
            int j = safeParseInt(adderStr.replaceAll("\\D", "")); // this takes non-digits out of the string

            // resultcount and TOTALSONGS both carry the list size; version and date are the values
            // shared with the kiosk export.
            s = "{\"resultcount\":\"" + size + "\",\"VERSION\":\"" + version + "\",\"DATE\":\"" + date + "\",\"COSTTOSING\":\"" + i + "\",\"ADDER\":\"" + j + "\", \"TOTALSONGS\":\"" + sl.size() + "\",\"song\":[";
            bw.write(s);

            s = "";
            p = "";
            for (int i1 = 0; i1 < sl.size(); i1++)
            {
                s = "";
                // A comma goes before every element except the first, so the array never has a
                // leading or trailing comma.
                if (i1 >= 1)
                {
                    s += ",";
                }
                s += "{";

                // Only title and artist pass through MediaDatabase.jsonEscape; cdid, price and
                // hash are inserted exactly as stored.
                s += "\"title\":\"" + MediaDatabase.jsonEscape(sl.get(i1).title) + "\",";
                s += "\"artist\":\"" + MediaDatabase.jsonEscape(sl.get(i1).artist) + "\",";
                s += "\"cdid\":\"" + sl.get(i1).trackcode + "\",";
                if (!Main.cp.tcp.DEBIT_CUSTOMERS)
                {
                    p = "" + Main.cp.kicp.COST_TO_SING;
                }
                else
                {
                    p = convertPriceToCents(sl.get(i1).price);
                }
                s += "\"price\":\"" + p + "\",";
                s += "\"tricerasoft\":\"true\",";
                s += "\"timesqueued\":\"0\",";
                s += "\"hash\":\"" + sl.get(i1).hash + "\"";
                s += "}";
                bw.write(s);
            }

            // Closes the song array and the outer object opened in the header.
            s = "]}";

            bw.write(s);
            bw.flush();
            bw.close();

        }
        catch (Exception e)
        {
            System.out.println(" An Error occurred in mobile database creation - " + e);
            success = false;
            e.printStackTrace(System.err);
        }

        byte[] buf = new byte[1024];
        if (success)
        {
            try
            {
                String cdname;
                String outFilename = "www/temp/tricerasoftmobiledatabase.zip";
                ZipOutputStream out = new ZipOutputStream(new FileOutputStream(outFilename));
                FileInputStream in = null;

                cdname = "tricerasoftmobiledatabase.txt";
                in = new FileInputStream("www/temp/tricerasoftmobiledatabase.txt");
                out.putNextEntry(new ZipEntry(cdname));

                int len;
                while ((len = in.read(buf)) > 0)
                {
                    out.write(buf, 0, len);
                }

                out.closeEntry();
                in.close();
                out.close();
            }
            catch (IOException e)
            {
                System.out.println("Error occurred compressing tricerasoft song mobile database - " + e);
                e.printStackTrace(System.err);
                success = false;
            }
        }
        return success;
    }

    /**
     * Reads the status properties file and returns four strings in a fixed order: added, removed,
     * last update, current version, each shaped "[TAG]=value". A missing key becomes "0". Returns
     * null when the file does not exist or holds no properties, so callers must check for null.
     */
    public ArrayList<String> getTricerasoftDatabaseStatus()
    {
        ArrayList<String> results = new ArrayList<>();
        String songsAdded = new String(), songsRemoved = new String(), lastUpdate = new String(), currentVersion = new String();

        Properties prop = new Properties();

        try
        {
            File f = Main.appFile("data/config/gui/TricerasoftDatabaseStatus.properties");
            if (!f.exists())
            {
                //no status file on the drive yet, so just drop out.
                return null;
            }

            // Opens the same path checked above, converted to an absolute path.
            FileInputStream fis = new FileInputStream(Main.appFile("data/config/gui/TricerasoftDatabaseStatus.properties").getAbsolutePath());
            prop.load(fis);


            if (prop.isEmpty())
            {
                return null;
            }

            //we have a properties file with at least one property in it
            // lets load in the properties
            String s;
            if ((s = prop.getProperty("SONGS_ADDED")) != null)
            {
                songsAdded = "[SONGSADDED]=" + s;
            }
            else
            {
                songsAdded = "[SONGSADDED]=" + 0;
            }
            if ((s = prop.getProperty("SONGS_REMOVED")) != null)
            {
                songsRemoved = "[SONGSREMOVED]=" + s;
            }
            else
            {
                songsRemoved = "[SONGSREMOVED]=" + 0;
            }
            if ((s = prop.getProperty("LAST_UPDATE")) != null)
            {
                lastUpdate = "[LASTUPDATE]=" + s;
            }
            else
            {
                lastUpdate = "[LASTUPDATE]=" + 0;
            }
            if ((s = prop.getProperty("CURRENT_VERSION")) != null)
            {
                currentVersion = "[CURRENTVERSION]=" + s;
            }
            else
            {
                currentVersion = "[CURRENTVERSION]=" + 0;
            }
            fis.close();
        }
        catch (IOException ex)
        {
            System.out.println("getTricerasoftDatabaseStatus io exception");
            ex.printStackTrace(System.err); //DEBUG

            ex.printStackTrace();
        } catch (NullPointerException npe) {
            // A null pointer while loading is reported as a corrupt status file; the four strings
            // are still returned afterwards.
            JOptionPane.showMessageDialog(null, "The TricerasoftDatabaseStatus.properties file is corrupt! Please delete it and restart the system.");
            System.out.println("getTricerasoftDatabaseStatus null pointer exception");
            npe.printStackTrace(System.err); //DEBUG
        }


        // setTricerasoftDatabaseStatus reads these entries by index 0 to 3, so this order must not
        // change.
        results.add(songsAdded);
        results.add(songsRemoved);
        results.add(lastUpdate);
        results.add(currentVersion);

        return results;
    }

    /**
     * Writes the status file. With newDBCreated true, both counters are written as 0 and the given
     * date and version are recorded. Otherwise the counts are added to the stored ones, and the
     * stored date and version replace the arguments.
     */
    public void setTricerasoftDatabaseStatus(int add, int remove, String lastUpdateDate, String currentVersion, boolean newDBCreated)
    {
        String songsAdded, songsRemoved;
        int i;
        if (!newDBCreated)
        {
            // A null result means there is no status file yet, which leads to zero counters while
            // keeping the date and version passed in.
            ArrayList<String> results = getTricerasoftDatabaseStatus();
            if (results != null)
            {
                // status entries look like "[TAG]=value", only the value is a number
                i = 0;
                // Takes the text after the first '=', for example "[SONGSADDED]=5" gives "5"; with
                // add = 3 the new total is 8. A non-numeric value counts as 0.
                i = safeParseInt(results.get(0).substring(results.get(0).indexOf('=') + 1));
                add += i;

                i = safeParseInt(results.get(1).substring(results.get(1).indexOf('=') + 1));
                remove += i;
                // When merging, the stored date and version overwrite the arguments, so only a
                // fresh export or a missing file records new values for them.
                lastUpdateDate = results.get(2).substring(results.get(2).indexOf('=') + 1);
                currentVersion = results.get(3).substring(results.get(3).indexOf('=') + 1);
                songsAdded = "" + add;
                songsRemoved = "" + remove;
            }
            else
            {
                songsAdded = "" + 0;
                songsRemoved = "" + 0;
            }
        }
        else
        {
            songsAdded = "" + 0;
            songsRemoved = "" + 0;
        }
        Properties prop = new Properties();
        prop.setProperty("SONGS_ADDED", songsAdded);
        prop.setProperty("SONGS_REMOVED", songsRemoved);

        // A null date or version is left out of the file entirely rather than written as text.
        if (lastUpdateDate != null)
        {
            prop.setProperty("LAST_UPDATE", lastUpdateDate);
        }
        if (currentVersion != null)
        {
            prop.setProperty("CURRENT_VERSION", currentVersion);
        }

        try
        {
            File filePath = Main.appFile("data/config/gui");
            filePath.mkdirs();
            // store rewrites the whole file, so it ends up holding only the keys set above.
            FileOutputStream fos = new FileOutputStream(filePath + "/TricerasoftDatabaseStatus.properties");
            prop.store(fos, null);

            fos.close();

        }
        catch (IOException ex)
        {
            System.out.println("setTricerasoftDatabaseStatus exception");
            ex.printStackTrace(System.err); //DEBUG

            ex.printStackTrace();
        }
    }

    /**
     * Prints state, code and message for the exception and for every exception chained to it
     * through getNextException, until the chain ends.
     */
    private void printSQLException(SQLException e)
    {
        while (e != null)
        {
            System.err.println("\n----- SQLException -----");
            System.err.println("  SQL State:  " + e.getSQLState());
            System.err.println("  Error Code: " + e.getErrorCode());
            System.err.println("  Message:    " + e.getMessage());
            e = e.getNextException();
        }
    }

    /**
     * Returns the text between the first and last double quote on the line; for example,
     * title="Hello" gives Hello. A line with no quote or only one makes substring throw, which
     * ends processCatalog's parse.
     */
    private String getValue(String xml)
    {
        String value = "";
        value = xml.substring(xml.indexOf("\"") + 1, xml.lastIndexOf("\""));
        return value;
    }

    /**
     * Turns &apos; into ' and then &amp; into &. Because of that order, "&amp;apos;" becomes
     * "&apos;", not "'". The patterns contain no regex special characters, so replaceAll matches
     * them literally.
     */
    private String getReadableValue(String coded)
    {
        String value = coded;
        if (value.contains("&apos;"))
        {
            value = value.replaceAll("&apos;", "'");
        }
        if (value.contains("&amp;"))
        {
            value = value.replaceAll("&amp;", "&");
        }
        return value;
    }

    /**
     * Removes every dot and does no scaling, so "1.99" gives "199", "0.99" gives "099" and "2"
     * stays "2". An empty result, for example from "" or ".", becomes "000".
     */
    private String convertPriceToCents(String tricerasoftPrice)
    {
        String price = "";
        price = removeChar(tricerasoftPrice, '.');
        if(price.isEmpty()){
            price = "000";
        }
        return price;
    }

    /**
     * Adds the configured adder to a base price, both in cents form. Example: base "1.99" gives
     * 199, adder "0.50" gives 50, total 249.
     */
    private int getTotalPriceCents(String basePrice)
    {
        int totalPrice = 0;

        String adderPrice = convertPriceToCents(Main.cp.tcp.COST_ADDER);
        String dollars = "0";
        String cents = "00";
        // Integer.valueOf throws NumberFormatException if the base has any character other than
        // digits and dots, for example "$1.99"; the adder below has non-digits stripped instead,
        // so it never throws.
        int base = Integer.valueOf(convertPriceToCents(basePrice));
        int adder = safeParseInt(adderPrice.replaceAll("\\D", "")); // this takes non-digits out of the string
        int total = base + adder;
        return total;
    }

    /**
     * Public entry point; the returned int is in cents, the same form getTotalPriceCents computes.
     */
    public int getTotalPrice(String basePrice)
    {
        int i = getTotalPriceCents(basePrice);
        return i;
    }

    /**
     * Builds a copy of s with every occurrence of c left out; a string without c comes back with
     * the same characters, and an empty string gives an empty string.
     */
    public static String removeChar(String s, char c)
    {
        String r = "";

        for (int i = 0; i < s.length(); i++)
        {
            if (s.charAt(i) != c)
            {
                r += s.charAt(i);
            }
        }
        return r;
    }

    /**
     * Any parse failure gives 0, including null, empty text, non-digits, or a value too large for
     * an int such as "99999999999".
     */
    private int safeParseInt(String s)
    {
        int i = 0;
        try
        {
            i = Integer.parseInt(s);
        }
        catch (Exception e)
        {
            //doesn't produce a number, set to zero
            i = 0;
        }
        return i;
    }

    ////////////////////////////////////////////////////////////////////////////
    //////////////////////Tricerasoft Prepaid Download list//////////////////////
    ///////////////////////////////////////////////////////////////////////////
    private class TricerasoftDownloadedSong
    {

        /**
         * All string fields start empty, and downloadHash stays "" until setDownloadHash assigns
         * it, so a lookup for "" matches the first entry still without a download hash.
         */
        String downloadHash = new String();
        String trackCode = new String();
        String singerHash = new String();
        String errorMessage = new String();
        String songDatabaseHash = new String(); //Hash to the song database
        String requestHash = new String(); //hash corelated to incoming request
        /**
         * Progress runs from 0 to 100; the three flags together decide the messages built by
         * checkStatusOfTriceraDownload and checkOkToQueueDownloadedSong.
         */
        boolean isComplete = false;
        int progress = 0;
        boolean failure = false;
        boolean wasQueued = false;

        /**
         * Records who asked for which track; the download hash is attached later by
         * setDownloadHash.
         */
        public TricerasoftDownloadedSong(String trackCode, String singerHash, String requestHash)
        {
            this.trackCode = trackCode;
            this.singerHash = singerHash;
            this.requestHash = requestHash;
        }

        public String getDownloadHash()
        {
            return downloadHash;
        }

        public String getTrackCode()
        {
            return trackCode;
        }

        public String getSingerHash()
        {
            return singerHash;
        }

        public String getErrorMessage()
        {
            return errorMessage;
        }

        public boolean getIsComplete()
        {
            return isComplete;
        }

        public int getProgress()
        {
            return progress;
        }

        public boolean getFailure()
        {
            return failure;
        }

        public void setErrorMessage(String errorMessage)
        {
            this.errorMessage = errorMessage;
        }

        public void setIsComplete(boolean isComplete)
        {
            this.isComplete = isComplete;
        }

        public void setProgress(int progress)
        {
            this.progress = progress;
        }

        public void setFailure(boolean failure)
        {
            this.failure = failure;
        }
    }

    /**
     * This is a special class that is used to manage download
     * updates of Tricerasoft songs. This is needed for allowing
     * a singer to queue their request. We do this by making the
     * request hash correlate to the song hash so that when it is complete
     * we can then queue the request.
     *
     * The downloadHash is the hash key unique to a specific request of
     * download, each request will have a unique downloadHash
     *
     * The SingerHash is the hash of the singer sending the request.
     * There can be multiple singers waiting for the same downloadhash
     * all waiting for one download.
     */
    public class TricerasoftDownloadedSongList
    {

        /**
         * Each single size and get call locks the list on its own, but the scanning loops below
         * hold no lock across iterations.
         */
        private List<TricerasoftDownloadedSong> triceraDownloadedSongList = Collections.synchronizedList(new ArrayList<TricerasoftDownloadedSong>());

        /**
         * Always appends and returns true; the same track, singer and request can be added more
         * than once.
         */
        public boolean addNewSongToDownloadList(String trackCode, String singerHash, String requestHash)
        {
            TricerasoftDownloadedSong tds = new TricerasoftDownloadedSong(trackCode, singerHash, requestHash);
            triceraDownloadedSongList.add(tds);
            return true;
        }

        /**
         * Attaches the download hash to the first entry matching both request hash and singer
         * hash; false when none matches.
         */
        public boolean setDownloadHash(String requestHash, String singerHash, String downloadHash)
        {
            for (int i = 0; i < triceraDownloadedSongList.size(); i++)
            {
                if (triceraDownloadedSongList.get(i).requestHash.equals(requestHash) && triceraDownloadedSongList.get(i).singerHash.equals(singerHash))
                {
                    triceraDownloadedSongList.get(i).downloadHash = downloadHash;
                    return true;
                }
            }
            return false;
        }

        /**
         * Clamps p before storing it, so -5 becomes 0 and 150 becomes 100, and updates only the
         * first entry with this download hash.
         */
        public boolean updateSongDownloadProgress(String downloadHash, int p)
        {
            //keep p between 0 and 100
            if (p <= 0)
            {
                p = 0;
            }
            if (p > 100)
            {
                p = 100;
            }

            for (int i = 0; i < triceraDownloadedSongList.size(); i++)
            {
                if (triceraDownloadedSongList.get(i).getDownloadHash().equals(downloadHash))
                {
                    triceraDownloadedSongList.get(i).progress = p;
                    return true;
                }
            }
            return false;
        }

        /**
         * Sets the message and failure flag on the first entry with this download hash; a failure
         * flag makes status checks report FAIL.
         */
        public boolean logSongDownloadError(String downloadHash, String errorMessage, boolean failure)
        {
            for (int i = 0; i < triceraDownloadedSongList.size(); i++)
            {
                if (triceraDownloadedSongList.get(i).getDownloadHash().equals(downloadHash))
                {
                    triceraDownloadedSongList.get(i).errorMessage = errorMessage;
                    triceraDownloadedSongList.get(i).failure = failure;
                    return true;
                }
            }
            return false;
        }

        /**
         * Marks the first matching entry done at 100 percent and clears any earlier failure flag,
         * so the status check then reports completion with this song hash.
         */
        public boolean logSongDownloadComplete(String downloadHash, String songDatabaseHash)
        {
            for (int i = 0; i < triceraDownloadedSongList.size(); i++)
            {
                if (triceraDownloadedSongList.get(i).getDownloadHash().equals(downloadHash))
                {
                    triceraDownloadedSongList.get(i).progress = 100;
                    triceraDownloadedSongList.get(i).isComplete = true;
                    triceraDownloadedSongList.get(i).failure = false;
                    triceraDownloadedSongList.get(i).songDatabaseHash = songDatabaseHash;
                    return true;
                }
            }

            return false;
        }

        /**
         * Unlike the other updates, this one matches singer hash as well, so only that singer's
         * entry is marked queued; it also marks the entry complete.
         */
        public boolean logSongDownloadQueued(String downloadHash, String singerHash)
        {
            for (int i = 0; i < triceraDownloadedSongList.size(); i++)
            {
                if (triceraDownloadedSongList.get(i).getDownloadHash().equals(downloadHash) && triceraDownloadedSongList.get(i).getSingerHash().equals(singerHash))
                {
                    triceraDownloadedSongList.get(i).progress = 100;
                    triceraDownloadedSongList.get(i).isComplete = true;
                    triceraDownloadedSongList.get(i).failure = false;
                    triceraDownloadedSongList.get(i).wasQueued = true;
                    return true;
                }
            }

            return false;
        }

        /**
         * Looks only at the first entry with this download hash. Failure is checked before
         * completion, so a failed entry reports its error even if isComplete is also set;
         * otherwise the result is either completion with the song hash or the current progress.
         */
        public Msg checkStatusOfTriceraDownload(String downloadHash)
        {
            if (downloadHash == null)
            {
                return new Msg(false, "[STATUS]=FAIL[MESSAGE]=Hash was null, nothing to check.");
            }
            for (int i = 0; i < triceraDownloadedSongList.size(); i++)
            {
                if (triceraDownloadedSongList.get(i).getDownloadHash().equals(downloadHash))
                {
                    if (triceraDownloadedSongList.get(i).failure == true)
                    {
                        return new Msg(false, "[STATUS]=FAIL[MESSAGE]=" + triceraDownloadedSongList.get(i).errorMessage);
                    }
                    if (triceraDownloadedSongList.get(i).isComplete == true)
                    {
                        return new Msg(true, "[STATUS]=SUCCESS[MESSAGE]=Download complete[HASH]=" + triceraDownloadedSongList.get(i).songDatabaseHash);
                    }
                    return new Msg(true, "[STATUS]=SUCCESS[MESSAGE]=Progress=" + triceraDownloadedSongList.get(i).progress);
                }
            }
            return new Msg(false, "[STATUS]=FAIL[MESSAGE]=No such download found in queue");
        }

        /**
         * Before queueing a song a few important tests need to be correct.
         * First the download needs to be complete
         * Second the singer in question has to be the same singer requesting the queue
         * Third the hash needs to exist in the triceraDownloadedSongList
         */
        public Msg checkOkToQueueDownloadedSong(String downloadHash, String singerHash)
        {
            if (downloadHash == null)
            {
                return new Msg(false, "[STATUS]=FAIL[MESSAGE]=Hash was null, nothing to check.");
            }
            // Only the first entry with this download hash is examined: if its singer differs, the
            // call fails even when a later entry with the same hash belongs to the requesting
            // singer.
            for (int i = 0; i < triceraDownloadedSongList.size(); i++)
            {
                if (triceraDownloadedSongList.get(i).getDownloadHash().equals(downloadHash))
                {
                    //check current singerhash vs client singer hash
                    if (!triceraDownloadedSongList.get(i).getSingerHash().equals(singerHash))
                    {
                        return new Msg(false, "[STATUS]=FAIL[MESSAGE]=Singer does not own the download.");
                    }
                    //Check first if the download already completed so we know if we can return
                    if (triceraDownloadedSongList.get(i).isComplete && triceraDownloadedSongList.get(i).wasQueued == false)
                    {
                        // On success the song database hash is also passed as the third Msg
                        // argument, beside the status text.
                        return new Msg(true, "[STATUS]=SUCCESS[MESSAGE]=OKTOQUEUE", triceraDownloadedSongList.get(i).songDatabaseHash);
                    }
                    else if(triceraDownloadedSongList.get(i).isComplete == false)
                    {
                        return new Msg(false, "[STATUS]=FAIL[MESSAGE]=DOWNLOADNOTCOMPLETE");
                    }
                    else if(triceraDownloadedSongList.get(i).isComplete && triceraDownloadedSongList.get(i).wasQueued)
                    {
                        return new Msg(false, "[STATUS]=FAIL[MESSAGE]=ALREADYQUEUED");
                    }
                }
            }
            return new Msg(false, "[STATUS]=FAIL[MESSAGE]=No such download found in queue");
        }

        /**
         * One line per entry, numbered from 1, showing the hashes, error and flags; an empty list
         * gives an empty string.
         */
        public String getDownloadQueueList()
        {
            String s = new String();
            for (int i = 0; i < triceraDownloadedSongList.size(); i++)
            {
                TricerasoftDownloadedSong ds = triceraDownloadedSongList.get(i);
                s += (i + 1) + " - DownloadHash: [" + ds.downloadHash
                        + "] - SingerHash: [" + ds.singerHash
                        + "] - Error: [" + ds.errorMessage
                        + "] - Is complete? [" + ds.isComplete
                        + "] - Failure? [" + ds.failure
                        + "] - Progress: [" + ds.progress
                        + "] - Was Queued?[" + ds.wasQueued + "]\n";
            }
            return s;
        }
    }
}
