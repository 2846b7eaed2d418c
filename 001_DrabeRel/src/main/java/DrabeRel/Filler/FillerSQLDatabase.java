/*
 * Stores filler tracks as rows of a FILLER_TRACKS table over a JDBC connection supplied by the
 * caller. verifyDatabase() creates the table and index and adds the ARTIST, GENRE, TITLE and ALBUM
 * columns; it has to run before getEntries(), whose SELECT names those columns. Adds go through
 * insert(), which derives a display name and appends the row at the end of the SORT_ORDER
 * sequence. Folder removal reads all rows and deletes matching ones one by one via remove(path).
 */
package DrabeRel.Filler;

import java.io.File;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

public class FillerSQLDatabase {

    private static final Logger LOG = Logger.getLogger(FillerSQLDatabase.class.getName());

    /**
     * PATH is UNIQUE, which is what lets INSERT OR IGNORE in insert() turn a duplicate add into a
     * no-op.
     */
    private static final String CREATE =
            "CREATE TABLE IF NOT EXISTS FILLER_TRACKS (" +
                    "  ID           INTEGER PRIMARY KEY AUTOINCREMENT," +
                    "  PATH         TEXT UNIQUE NOT NULL," +
                    "  TYPE         TEXT NOT NULL DEFAULT 'FILE'," +
                    "  DISPLAY_NAME TEXT NOT NULL," +
                    "  SORT_ORDER   INTEGER DEFAULT 0" +
                    ")";

    private static final String CREATE_IDX =
            "CREATE INDEX IF NOT EXISTS idx_filler_order ON FILLER_TRACKS(SORT_ORDER)";

    /**
     * Held for the object's lifetime; no method here opens or closes it.
     */
    private final Connection conn;

    public FillerSQLDatabase(Connection conn) {
        this.conn = conn;
    }

    // ── init ──────────────────────────────────────────────────────────────────

    public boolean verifyDatabase() {
        try (Statement st = conn.createStatement()) {
            st.execute(CREATE);
            // Each of the ALTER statements that follow has its own catch, so one that fails
            // because its column already exists does not stop the rest or the method's true
            // result.
            st.execute(CREATE_IDX);
            // Add columns if they don't already exist (migration for existing DBs)
            try { st.execute("ALTER TABLE FILLER_TRACKS ADD COLUMN GENRE TEXT DEFAULT ''");  } catch (SQLException ignored) { System.err.println("[WARN] Caught " + ignored.getMessage()); }
            try { st.execute("ALTER TABLE FILLER_TRACKS ADD COLUMN ARTIST TEXT DEFAULT ''"); } catch (SQLException ignored) { System.err.println("[WARN] Caught " + ignored.getMessage()); }
            try { st.execute("ALTER TABLE FILLER_TRACKS ADD COLUMN TITLE TEXT DEFAULT ''");  } catch (SQLException ignored) { System.err.println("[WARN] Caught " + ignored.getMessage()); }
            try { st.execute("ALTER TABLE FILLER_TRACKS ADD COLUMN ALBUM TEXT DEFAULT ''");  } catch (SQLException ignored) { System.err.println("[WARN] Caught " + ignored.getMessage()); }
            System.out.println("FillerSQLDatabase: table ready");
            return true;
        } catch (SQLException e) {
            LOG.log(Level.SEVERE, "FillerSQLDatabase: could not create table", e);
            return false;
        }
    }

    // ── read ──────────────────────────────────────────────────────────────────

    public List<FillerEntry> getEntries() {
        List<FillerEntry> result = new ArrayList<>();
        // Rows come back in SORT_ORDER, with ID breaking ties between rows that share an order
        // value.
        String sql = "SELECT PATH, TYPE, ARTIST, GENRE, ALBUM FROM FILLER_TRACKS ORDER BY SORT_ORDER, ID";
        try (Statement st = conn.createStatement();
             ResultSet rs = st.executeQuery(sql)) {
            while (rs.next()) {
                String path   = rs.getString("PATH");
                String type   = rs.getString("TYPE");
                String artist = rs.getString("ARTIST");
                String genre  = rs.getString("GENRE");
                String album  = rs.getString("ALBUM");
                // Only a TYPE of URL (any case) gives a URL entry; every other stored value, M3U
                // included, is read back as FILE.
                FillerEntry.Type t = "URL".equalsIgnoreCase(type)
                        ? FillerEntry.Type.URL : FillerEntry.Type.FILE;
                result.add(new FillerEntry(path, t, artist, genre, album));
            }
        } catch (SQLException e) {
            LOG.log(Level.WARNING, "FillerSQLDatabase: getEntries failed", e);
        }
        // On a query failure the rows read so far are returned, read-only.
        return Collections.unmodifiableList(result);
    }

    public int size() {
        try (Statement st = conn.createStatement();
             ResultSet rs = st.executeQuery("SELECT COUNT(*) FROM FILLER_TRACKS")) {
            // Any SQL error is swallowed and reported as a size of 0.
            if (rs.next()) return rs.getInt(1);
        } catch (SQLException ignored) {
        }
        return 0;
    }

    // ── write ─────────────────────────────────────────────────────────────────

    public boolean addFile(String absolutePath) {
        return insert(absolutePath, "FILE");
    }

    public boolean addUrl(String url) {
        return insert(url, "URL");
    }

    private boolean insert(String path, String type) {
        String display;
        if ("URL".equals(type)) {
            display = path.replaceFirst("^https?://", "");
        } else {
            int sep = Math.max(path.lastIndexOf('/'), path.lastIndexOf('\\'));
            display = sep >= 0 ? path.substring(sep + 1) : path;
        }
        // Get next SORT_ORDER.
        int nextOrder = 0;
        // On an empty table MAX returns SQL NULL, which getInt reads as 0, so the first row gets
        // SORT_ORDER 1; if this query fails, nextOrder stays 0.
        try (Statement st = conn.createStatement();
             ResultSet rs = st.executeQuery("SELECT MAX(SORT_ORDER) FROM FILLER_TRACKS")) {
            if (rs.next()) nextOrder = rs.getInt(1) + 1;
        } catch (SQLException ignored) {
            System.err.println("[WARN] Caught " + ignored.getMessage());
        }
        // A path already present is silently skipped, leaving its existing row and order
        // unchanged.
        String sql = "INSERT OR IGNORE INTO FILLER_TRACKS(PATH,TYPE,DISPLAY_NAME,SORT_ORDER) VALUES(?,?,?,?)";
        try (PreparedStatement ps = conn.prepareStatement(sql)) {
            ps.setString(1, path);
            ps.setString(2, type);
            ps.setString(3, display);
            ps.setInt(4, nextOrder);
            // Returns false when the row was ignored as a duplicate, which lets addFilesFromFolder
            // count only new rows.
            return ps.executeUpdate() > 0;
        } catch (SQLException e) {
            LOG.log(Level.WARNING, "FillerSQLDatabase: insert failed for " + path, e);
            return false;
        }
    }

    public boolean remove(String path) {
        try (PreparedStatement ps = conn.prepareStatement(
                "DELETE FROM FILLER_TRACKS WHERE PATH=?")) {
            ps.setString(1, path);
            // The match is exact and case-sensitive, unlike the folder comparison in
            // removeByFolder.
            return ps.executeUpdate() > 0;
        } catch (SQLException e) {
            LOG.log(Level.WARNING, "FillerSQLDatabase: remove failed", e);
            return false;
        }
    }

    public int removeByFolder(String folderPrefix) {
        // Both sides are compared with forward slashes and lower case. An empty prefix gets no
        // trailing slash and so matches every FILE row.
        String norm = folderPrefix.replace('\\','/').toLowerCase();
        if (!norm.isEmpty() && !norm.endsWith("/")) norm += "/";
        List<FillerEntry> entries = getEntries();
        int removed = 0;
        for (FillerEntry e : entries) {
            if (e.type == FillerEntry.Type.FILE) {
                String ep = e.path.replace('\\','/').toLowerCase();
                // Deletion uses the stored path, so a row matched case-insensitively is still
                // removed by its exact value.
                if (ep.startsWith(norm) && remove(e.path)) removed++;
            }
        }
        return removed;
    }

    public int addFilesFromFolder(String folderPath) {
        File dir = new File(folderPath);
        if (!dir.isDirectory()) return 0;
        int added = 0;
        // Unlike the file-based store, M3U files are not collected here; only the audio extensions
        // below are added.
        for (File f : collectAudioFiles(dir))
            if (addFile(f.getAbsolutePath())) added++;
        return added;
    }

    private static final String[] AUDIO_EXTS =
            {".mp3", ".wav", ".ogg", ".flac", ".aac", ".m4a"};
    private List<File> collectAudioFiles(File dir) {
        List<File> result = new ArrayList<>();
        File[] children = dir.listFiles();
        // A null listing (unreadable folder) adds nothing instead of failing the whole walk.
        if (children == null) return result;
        for (File child : children) {
            if (child.isDirectory()) result.addAll(collectAudioFiles(child));
            else {
                String name = child.getName().toLowerCase();
                for (String ext : AUDIO_EXTS)
                    if (name.endsWith(ext)) { result.add(child); break; }
            }
        }
        return result;
    }
}
