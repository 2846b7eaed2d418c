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
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.swing.JFrame;
import javax.swing.JOptionPane;

public class MediaDatabase {

	boolean debug = false;
	public FilelistPane fp = null;

	Connection conn = null;
	String dbName = "mediadb";

	private static final String createMediaDatabaseStatement = "create table mediadb ("
			+ "    ID          INTEGER PRIMARY KEY AUTOINCREMENT,"
			+ "    FILEPATH   VARCHAR(255), "
			+ "    FILENAME       VARCHAR(255), "
			+ "    EXTENSION      VARCHAR(10), " + "    CDID           VARCHAR(30), "
			+ "    HASH           VARCHAR(40), " + "    ARTIST         VARCHAR(200), "
			+ "    TITLE          VARCHAR(200), " + "    GENRE          VARCHAR(30), "
			+ "    SONGYEAR       VARCHAR(8), " + "    SONGLENGTH     SMALLINT, "
			+ "    MARKEDBAD      SMALLINT, " + "    TOTALQUEUED    SMALLINT, "
			+ "    DATEADDED      TIMESTAMP," + "   TRICERATRACKCODE VARCHAR(48),"
			+ "   IMPORTFORMAT    SMALLINT DEFAULT 0"
			+ " )";

	public Connection getConnection() {
		return conn;
	}

	public MediaDatabase(Connection conn) {
		this.conn = conn;
	}

	/**
	 * Returns true when the table exists or could be created. It then applies each migration, and
	 * each one is guarded by an ALTER TABLE ADD COLUMN that throws once the column exists. Repeat
	 * calls on an up-to-date database only re-check the indexes.
	 */
	public boolean verifyDatabase() {
		System.out.println(conn.toString());

		// Check if media db exists
		boolean dbExist = false;
		Statement st = null;
		ResultSet rs = null;

		try {
			st = conn.createStatement();
			// The SELECT is only an existence probe. Any SQLException is treated as a missing
			// table.
			st.execute("SELECT * FROM mediadb");
			st.close();
			dbExist = true;
		} catch (SQLException sqle) {
			System.out.println("verifyDatabase exception");
			sqle.printStackTrace(System.err);
			String msg = sqle.getMessage() != null ? sqle.getMessage().toLowerCase() : "";
			dbExist = false;

			// Attempt to create the missing table
			try {
				st.execute(createMediaDatabaseStatement);
				dbExist = true;
			} catch (SQLException ex) {
				if (ex.getMessage() != null && ex.getMessage().toLowerCase().contains("already exists")) {
					dbExist = true; // table already exists
				} else {
					Logger.getLogger(MediaDatabase.class.getName()).log(Level.SEVERE, null, ex);
				}
			}
		}
		try {
			if (dbExist) {
				// Add the DATEADDED column to older databases
				st = conn.createStatement();
				// This is the guard for a one-time backfill. The ALTER succeeds only the first
				// time the column is added, so the UPDATEs below run once per database file. On
				// any later run control jumps straight to the outer catch.
				st.execute("ALTER TABLE mediadb ADD COLUMN DATEADDED TIMESTAMP");
				System.out.println("ADDED COLUMN DATEADDED");
				dbExist = true;

				Calendar c = Calendar.getInstance();
				// Calendar months are zero-based, so the month argument 2 is the third month.
				c.set(2010, 2, 1, 12, 0);

				// If this is a new column add a date to the columns
				try {

					PreparedStatement psInsert = null;
					String dbst = null;

					// Songs without a trackcode get the fixed default date
					dbst = "UPDATE " + dbName
							+ " SET     DATEADDED = ?  WHERE (DATEADDED IS NULL) AND (TRICERATRACKCODE IS NULL)";
					psInsert = conn.prepareStatement(dbst);
					psInsert.setTimestamp(1, new Timestamp(c.getTimeInMillis()));

					psInsert.executeUpdate();

					// Songs with a trackcode get the current date
					dbst = "UPDATE " + dbName
							+ " SET     DATEADDED = ?  WHERE (DATEADDED IS NULL) AND (TRICERATRACKCODE IS NOT NULL)";
					psInsert = conn.prepareStatement(dbst);
					psInsert.setTimestamp(1, new Timestamp(Calendar.getInstance().getTimeInMillis()));

					psInsert.executeUpdate();

				} catch (SQLException sqle) {
					System.out.println("updateSongStats exception");
					sqle.printStackTrace(System.err);
					printSQLException(sqle);
					if (sqle.getErrorCode() == 40000
							&& "XJ004".equals(sqle.getSQLState() != null ? sqle.getSQLState() : "")) {
						System.out.println("Singer database does not exist!");
						dbExist = false;
					}
				}
			}
		} catch (SQLException sqle) {
			// Also reached when DATEADDED already exists, because the ALTER above throws on every
			// database that already has the column. The CREATE then fails with "already exists",
			// dbExist goes back to true, and the later migrations still run.
			String msg = sqle.getMessage() != null ? sqle.getMessage().toLowerCase() : "";
			dbExist = false;

			// Attempt to create the missing table
			try {
				st.execute(createMediaDatabaseStatement);
				dbExist = true;
			} catch (SQLException ex) {
				if (ex.getMessage() != null && ex.getMessage().toLowerCase().contains("already exists")) {
					dbExist = true; // table already exists
				} else {
					Logger.getLogger(MediaDatabase.class.getName()).log(Level.SEVERE, null, ex);
				}
			}
		}

		// SONGLENGTH v2: the column only serves as a one-time marker. The first
		// time it is added, all lengths are reset to 0 so the background indexer
		// re-scans them.
		if (dbExist) {
			try {
				Statement mst = conn.createStatement();
				// Fails if the column already exists, skipping the reset
				mst.execute("ALTER TABLE mediadb ADD COLUMN SONGLENGTH_V2 SMALLINT DEFAULT 0");
				// Zero marks a length as unscanned. getOneUnscannedSong and countUnscannedSongs
				// pick up rows whose SONGLENGTH is null or <= 0.
				mst.execute("UPDATE mediadb SET SONGLENGTH = 0");
				System.out.println("MIGRATION: Reset all SONGLENGTH values for accurate VBR re-scan");
				mst.close();
			} catch (SQLException e) {
				// Column already exists — normal on second run
			}
		}

		// SONGLENGTH v3: second one-time reset of all lengths, marked by the
		// SONGLENGTH_V3 column.
		if (dbExist) {
			try {
				Statement mst = conn.createStatement();
				// This step uses its own marker column, so a database that already ran the V2
				// reset still gets this second reset exactly once.
				mst.execute("ALTER TABLE mediadb ADD COLUMN SONGLENGTH_V3 SMALLINT DEFAULT 0");
				mst.execute("UPDATE mediadb SET SONGLENGTH = 0");
				System.out.println("MIGRATION: Reset all SONGLENGTH values (v3 \u2014 purges size-based estimates)");
				mst.close();
			} catch (SQLException e) {
				// Already exists — ignore
			}
		}

		// IMPORTFORMAT: add the column to databases created before it existed.
		if (dbExist) {
			try {
				Statement mst = conn.createStatement();
				// Existing rows take the default value 0.
				mst.execute("ALTER TABLE mediadb ADD COLUMN IMPORTFORMAT SMALLINT DEFAULT 0");
				System.out.println("MIGRATION: Added IMPORTFORMAT column");
				mst.close();
			} catch (SQLException e) {
				// Column already exists — ignore
			}
		}

		// Ensure performance indexes exist (idempotent — IF NOT EXISTS)
		if (dbExist) {
			try (Statement ist = conn.createStatement()) {
				// A unique index cannot be built while duplicate HASH values exist. In that case a
				// plain index is created under the same name. "insert or ignore" in addSongEntry
				// and addSongList only skips duplicate hashes when this unique index is present.
				ist.execute("CREATE UNIQUE INDEX IF NOT EXISTS idx_mediadb_hash ON mediadb(HASH)");
			} catch (SQLException e) {
				// Unique index failed — fall back to a non-unique one
				try (Statement ist2 = conn.createStatement()) {
					ist2.execute("CREATE INDEX IF NOT EXISTS idx_mediadb_hash ON mediadb(HASH)");
				} catch (SQLException e2) {
					System.out.println("Could not create HASH index: " + e2.getMessage());
				}
			}
			try (Statement ist = conn.createStatement()) {
				ist.execute("CREATE INDEX IF NOT EXISTS idx_mediadb_artist_title ON mediadb(ARTIST, TITLE)");
			} catch (SQLException e) {
				// Non-critical
			}
		}

		return dbExist;
	}

	// ------ Batch Transaction Control ------

	private boolean inBatch = false;

	/**
	 * Begin a batch transaction. All SQL operations between
	 * beginBatch() and endBatch() share a single transaction.
	 */
	public void beginBatch() {
		try {
			if (conn != null && conn.getAutoCommit()) {
				conn.setAutoCommit(false);
				inBatch = true;
				System.out.println("[MediaDB] BEGIN batch transaction");
			}
		} catch (SQLException e) {
			System.out.println("beginBatch exception: " + e.getMessage());
		}
	}

	/**
	 * Commit the current batch transaction and re-enable auto-commit.
	 * On failure the transaction is rolled back.
	 */
	public void endBatch() {
		try {
			if (conn != null && inBatch) {
				conn.commit();
				conn.setAutoCommit(true);
				inBatch = false;
				System.out.println("[MediaDB] COMMIT batch transaction");
			}
		} catch (SQLException e) {
			System.out.println("endBatch exception: " + e.getMessage());
			try {
				conn.rollback();
				conn.setAutoCommit(true);
			} catch (SQLException ignored) {
			System.err.println("[WARN] Caught " + ignored.getMessage());
			}
			inBatch = false;
		}
	}

	/**
	 * VACUUM the SQLite database to reclaim disk space from deleted rows.
	 * Must be called outside a transaction (after endBatch).
	 * Logs the file size before and after for visibility.
	 */
	public void vacuum() {
		try {
			if (conn != null) {
				// VACUUM cannot run inside a transaction — ensure auto-commit first
				if (!conn.getAutoCommit()) {
					conn.commit();
					conn.setAutoCommit(true);
					inBatch = false;
				}
				// Record file size before
				long before = 0;
				try {
					File dbFile = Main.appFile("data/db/AKDJDB.sqlite");
					before = dbFile.length();
				} catch (Exception ignored) { System.err.println("[WARN] Caught " + ignored.getMessage()); }

				try (Statement st = conn.createStatement()) {
					System.out.println("[MediaDB] Running VACUUM...");
					st.execute("VACUUM");
				}

				// Record file size after
				try {
					File dbFile = Main.appFile("data/db/AKDJDB.sqlite");
					long after = dbFile.length();
					long savedMB = (before - after) / (1024 * 1024);
					System.out.println("[MediaDB] VACUUM complete. "
							+ (before / (1024 * 1024)) + " MB -> "
							+ (after / (1024 * 1024)) + " MB"
							+ (savedMB > 0 ? " (reclaimed " + savedMB + " MB)" : ""));
				} catch (Exception ignored) { System.err.println("[WARN] " + ignored.getMessage()); }
			}
		} catch (SQLException e) {
			System.out.println("vacuum exception: " + e.getMessage());
		}
	}

	/**
	 * Run a WAL checkpoint to flush the WAL file back to the main database.
	 */
	public void walCheckpoint() {
		try {
			if (conn != null) {
				try (Statement st = conn.createStatement()) {
					// TRUNCATE copies WAL pages back into the main file and then resets the WAL
					// file to zero bytes. It only has an effect when the journal mode is WAL.
					st.execute("PRAGMA wal_checkpoint(TRUNCATE)");
					System.out.println("[MediaDB] WAL checkpoint complete");
				}
			}
		} catch (SQLException e) {
			System.out.println("walCheckpoint exception: " + e.getMessage());
		}
	}

	/**
	 * Returns false both on error and when INSERT OR IGNORE skipped the row. Does not regenerate
	 * the external dumps. Every string getter except the hash must return non-null, because its
	 * length is read before binding.
	 */
	public boolean addSongEntry(Song song) {
		boolean success = false;

		PreparedStatement psInsert = null;
		try {

			String dbst = "insert or ignore into "
					+ dbName
					+ "   "
					+ "(FILEPATH,     FILENAME,     EXTENSION,     CDID,     HASH,     "
					+ "ARTIST,     TITLE,     SONGLENGTH,     DATEADDED,     TOTALQUEUED,     IMPORTFORMAT) "
					+ " values (?,?,?,?,?,?,?,?,?,?,?)";
			psInsert = conn.prepareStatement(dbst);
			// Truncate strings to the column limits
			psInsert.setString(1, song.getSongPath().length() > 255 ? song.getSongPath().substring(0, 254) : song.getSongPath());
			psInsert.setString(2, song.getSongFilename().length() > 255 ? song.getSongFilename().substring(0, 254) : song.getSongFilename());
			psInsert.setString(3, song.getFileExt().length() > 10 ? song.getFileExt().substring(0, 9) : song.getFileExt());
			psInsert.setString(4, song.getCDID().length() > 30 ? song.getCDID().substring(0, 29) : song.getCDID());
			psInsert.setString(5, song.getSongHash());
			psInsert.setString(6, song.getArtistName().length() > 200 ? song.getArtistName().substring(0, 199) : song.getArtistName());
			psInsert.setString(7, song.getSongTitle().length() > 200 ? song.getSongTitle().substring(0, 199) : song.getSongTitle());
			psInsert.setInt(8, song.getSongLength());
			psInsert.setTimestamp(9, new Timestamp(Calendar.getInstance().getTimeInMillis()));
			psInsert.setInt(10, song.getTotalTimesQueued());
			psInsert.setInt(11, song.getImportFormat());

			int rows = psInsert.executeUpdate();
			success = rows > 0;
			psInsert.close();
		} catch (SQLException sqle) {
			System.out.println("AddSongentry exception");
			sqle.printStackTrace(System.err);
			printSQLException(sqle);
			success = false;
			if (sqle.getErrorCode() == 40000 && "XJ004".equals(sqle.getSQLState() != null ? sqle.getSQLState() : "")) {
				if (debug)
					System.out.println("Media database does not exist!");
			}
		}
		return success;
	}


	/**
	 * Inserts only when no row already has this hash, and returns false if one does. The external
	 * dumps are not regenerated here.
	 */
	public boolean addTricerasoftDownloadSongEntry(Song song, String triceraTrackcode) {
		String dbst = null;
		DatabaseManager.getProtocol();
		DatabaseManager.getProperties();
		boolean success = false;
		Statement st = null;
		PreparedStatement psInsert = null;

		try {

			// check if song already exists in library
			Song s = getSongByHash(song.getSongHash());

			if (s == null || s.getSongHash() == null || s.getSongHash().isEmpty()) {

				// Describe query to add to song database.
				dbst = "insert into "
						+ dbName
						+ "   "
						+ "(FILEPATH,     FILENAME,     EXTENSION,     CDID,     HASH,     "
						+ "ARTIST,     TITLE,     SONGLENGTH,     DATEADDED,     TOTALQUEUED,     TRICERATRACKCODE) "
						+ " values (?,?,?,?,?,?,?,?,?,?,?)";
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
				psInsert.setString(11, triceraTrackcode);

				// Execute the insert
				psInsert.executeUpdate();

				success = true;
			}
		} catch (SQLException sqle) {
			System.out.println("AddTricerasoftSongDownload exception");
			sqle.printStackTrace(System.err);
			printSQLException(sqle);
			success = false;
			if (sqle.getErrorCode() == 40000 && "XJ004".equals(sqle.getSQLState() != null ? sqle.getSQLState() : "")) {
				if (debug)
					System.out.println("Media database does not exist!");
			}
		}
		return success;
	}

	/**
	 * Returns true even when no row matched the hash, and still regenerates the external dumps in
	 * that case.
	 */
	public boolean removeSongEntry(String hash) {
		String dbst = null;
		boolean success = false;
		PreparedStatement psInsert = null;

		try {

			// Describe query to delete from song database.
			dbst = "delete from " + dbName + " where HASH = ?";
			psInsert = conn.prepareStatement(dbst);
			psInsert.setString(1, hash);

			// Execute the delete
			psInsert.executeUpdate();

			success = true;
		} catch (SQLException sqle) {
			System.out.println("removeSongEntry exception");
			sqle.printStackTrace(System.err);
			printSQLException(sqle);
			success = false;

			if (sqle.getErrorCode() == 40000 && "XJ004".equals(sqle.getSQLState() != null ? sqle.getSQLState() : "")) {
				if (debug)
					System.out.println("Media database does not exist!");
			}
		}

		if (success) {
			// If succeeded create the external song database
			createExternalDatabase();
		}

		return success;
	}

	/**
	 * Delete all songs whose FILEPATH starts within the given folder path.
	 * Handles both forward slash (/) and backslash (\) separators so that
	 * paths with mixed formatting or trailing separators match correctly.
	 * Uses LIKE with parameterized prefix to avoid SQL injection.
	 *
	 * @param folderPath the folder path to match (case-insensitive prefix match)
	 * @return number of rows deleted
	 */
	public int removeSongsByFolder(String folderPath) {
		if (folderPath == null) return 0;

		// Normalize: unify separators to the platform separator, lowercase
		String norm = folderPath.replace('/', File.separatorChar)
				.replace('\\', File.separatorChar)
				.toLowerCase();

		// Strip trailing separator if present (e.g. "C:\Music\" → "C:\Music")
		while (norm.endsWith(File.separator) && norm.length() > 1) {
			norm = norm.substring(0, norm.length() - 1);
		}

		// Build alternate separator variants for matching
		String sep = File.separator;
		String otherSep = sep.equals("/") ? "\\" : "/";

		// Escape LIKE wildcards (!, %, _) using ! as explicit escape char
		String likeFolder = norm.replace("!", "!!").replace("%", "!%").replace("_", "!_");
		String sql = "DELETE FROM " + dbName
				+ " WHERE LOWER(REPLACE(FILEPATH, ?, ?)) = ? "
				+ "   OR LOWER(REPLACE(FILEPATH, ?, ?)) LIKE ? ESCAPE '!'";

		boolean prevAuto = true;

		int deleted = 0;
		boolean committed = false;
		PreparedStatement ps = null;
		try {
			prevAuto = conn.getAutoCommit();
			// If a beginBatch transaction is already open, the commit here also commits every
			// batched row so far. Auto-commit then stays off, because prevAuto is restored in the
			// finally block.
			conn.setAutoCommit(false); // run as a single transaction

			ps = conn.prepareStatement(sql);
			// Both REPLACE calls turn otherSep into the current separator before comparing
			ps.setString(1, otherSep);   // REPLACE: otherSep → currentSep
			ps.setString(2, sep);
			ps.setString(3, norm);       // exact equality match with current separator
			ps.setString(4, otherSep);   // second REPLACE: otherSep → currentSep
			ps.setString(5, sep);
			ps.setString(6, likeFolder + sep + "%");  // prefix match with separator + wildcard

			deleted = ps.executeUpdate();

			conn.commit();
			committed = true;

		} catch (SQLException sqle) {
			System.err.println("removeSongsByFolder exception");
			sqle.printStackTrace(System.err);
			printSQLException(sqle);
			try {
				conn.rollback();
			} catch (SQLException rbe) {
				rbe.printStackTrace(System.err);
			}
		} finally {
			if (ps != null) {
				try {
					ps.close();
				} catch (SQLException e) {
					e.printStackTrace(System.err);
				}
			}
			try {
				conn.setAutoCommit(prevAuto);
			} catch (SQLException e) {
				e.printStackTrace(System.err);
			}
		}
		if (committed && deleted > 0) {
			// Regenerate the external database dump only when something changed.
			createExternalDatabase();
		}
		return deleted;
	}

	/**
	 * Returns true on every path. The external dumps are regenerated whether or not the delete
	 * succeeded.
	 */
	public boolean removeAllEntriesFromDB() {
		String dbst = null;
		boolean dbExist = false;
		PreparedStatement psInsert = null;
		int deletedCount = 0;

		try {

			// Describe query to clear the song database.
			dbst = "DELETE FROM " + dbName;
			psInsert = conn.prepareStatement(dbst);

			// Execute the delete
			deletedCount = psInsert.executeUpdate();
		} catch (SQLException sqle) {
			System.out.println("removeAllEntriesFromDatabase exception");
			sqle.printStackTrace(System.err);
			if (sqle.getErrorCode() == 40000
					&& "XJ004".equals(sqle.getSQLState() != null ? sqle.getSQLState() : "")) {
				dbExist = false;
			}
		}
		// Always recreate external database to ensure consistency
		createExternalDatabase();
		return true;
	}

	/**
	 * Each failing row is logged and skipped, so one bad row does not end the batch. The count
	 * covers only rows actually inserted, so duplicates ignored by INSERT OR IGNORE are left out.
	 * IMPORTFORMAT is not bound, so new rows get the default 0.
	 */
	public int addSongList(ArrayList<Song> vs) {
		int songsAddedCount = 0;
		if (debug) {
			System.out.println("Now adding songs to Media Database: " + vs.size());
		}

		// Wrap the bulk import in a single transaction.
		beginBatch();

		String dbst = "insert or ignore into "
				+ dbName
				+ "   "
				+ "(FILEPATH,     FILENAME,     EXTENSION,     CDID,     HASH,     "
				+ "ARTIST,     TITLE,     SONGLENGTH,     DATEADDED,     TOTALQUEUED) "
				+ " values (?,?,?,?,?,?,?,?,?,?)";

		// Prepare the statement once and reuse it across all rows.
		try (PreparedStatement psInsert = conn.prepareStatement(dbst)) {
			for (int i = 0; i < vs.size(); i++) {
				Song song = vs.get(i);
				try {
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

					// Execute the insert per-row so a single bad row doesn't
					// abort the entire batch.
					int rows = psInsert.executeUpdate();
					if (rows > 0) {
						songsAddedCount++;
					}
				} catch (SQLException sqle) {
					System.out.println("addSongList row exception: " + sqle.getMessage());
				}
			}
		} catch (SQLException sqle) {
			System.out.println("addSongList exception");
			sqle.printStackTrace(System.err);
			printSQLException(sqle);
		}

		endBatch();

		if (songsAddedCount >= 1) {
			createExternalDatabase();
		}
		return songsAddedCount;
	}

	/**
	 * Returns an empty list on error or when the table has no rows, never null.
	 */
	public ArrayList<Song> getSongDatabase() {
		// Query existing media db
		ArrayList<Song> vs = new ArrayList<Song>();
		String dbst = null;
		DatabaseManager.getProtocol();
		DatabaseManager.getProperties();
		boolean success = true;
		Statement st = null;
		ResultSet rs = null;

		try {

			st = conn.createStatement();
			rs = st.executeQuery("SELECT     ID,           FILEPATH,     FILENAME,     EXTENSION,     CDID,     HASH,     "
					+ "ARTIST,     TITLE,     GENRE,     SONGLENGTH,     MARKEDBAD,     TOTALQUEUED,     DATEADDED,     IMPORTFORMAT"
					+ "  FROM " + dbName);

			if (debug) {
				System.out.println("Now loading results from database query");
			}

			// Process all of the results
			if (!rs.next()) {
				if (debug) {
					System.out.println("NULL Response from Media Database!");
				}
			} else {
				int i = 0;
				do {
					Song s = new Song();
					s.setDbID(rs.getInt(1));
					s.setSongPath(rs.getString(2));
					s.setSongFilename(rs.getString(3));
					s.setCDID(rs.getString(5));
					s.setSongHash(rs.getString(6));
					s.setArtistName(rs.getString(7));
					s.setSongTitle(rs.getString(8));
					s.setGenre(rs.getString(9));
					s.setSongLength(rs.getInt(10));
					// getInt returns 0 for SQL NULL, so only a stored 1 counts as marked bad.
					s.setMarkedBad(rs.getInt(11) == 1 ? true : false);
					s.setTotalTimesQueued(rs.getInt(12));
					s.setDateAdded(rs.getTimestamp(13));
					s.setImportFormat(rs.getInt(14));

					vs.add(s);
					// Print . to indicate working
					if (((++i) + 1) % 5 == 0 && debug) {
						System.out.print(".");
					}
				} while (rs.next());
			}
			System.out.println("Done!");
		} catch (SQLException sqle) {
			System.out.println("getSongDatabase exception");
			sqle.printStackTrace(System.err);
			success = false;
			printSQLException(sqle);
			if (sqle.getErrorCode() == 40000 && "XJ004".equals(sqle.getSQLState() != null ? sqle.getSQLState() : "")) {
				if (debug)
					System.out.println("Singer database does not exist!");

			}
		}
		return vs;
	}

	/**
	 * Lightweight query returning only HASH → [ARTIST, TITLE] pairs.
	 * Avoids loading full Song objects (which include genre, date, etc.)
	 * into memory when only metadata strings are needed.
	 * @return LinkedHashMap preserving insertion order, keyed by song hash
	 */
	public LinkedHashMap<String, String[]> queryArtistTitleHash() {
		// Keeps result-set order. For a repeated hash, the later row's artist and title replace
		// the value but keep the first row's position. All rows with a null HASH collapse into one
		// null key.
		LinkedHashMap<String, String[]> result = new LinkedHashMap<>();
		try (Statement st = conn.createStatement();
		     ResultSet rs = st.executeQuery("SELECT HASH, ARTIST, TITLE FROM " + dbName)) {
			while (rs.next()) {
				result.put(rs.getString(1), new String[]{rs.getString(2), rs.getString(3)});
			}
		} catch (SQLException e) {
			System.err.println("queryArtistTitleHash: " + e.getMessage());
		}
		return result;
	}

	/**
	 * Returns the total number of songs in the media database.
	 * Lightweight alternative to getSongDatabase().size().
	 */
	public int getSongCount() {
		try {
			try (Statement st = conn.createStatement();
					ResultSet rs = st.executeQuery("SELECT COUNT(*) FROM " + dbName)) {
				if (rs.next()) {
					return rs.getInt(1);
				}
			}
		} catch (SQLException e) {
			System.err.println("getSongCount: " + e.getMessage());
		}
		return 0;
	}

	/**
	 * Never returns null. When no row matches, the caller gets a new Song with default fields.
	 */
	public Song getSongByDbId(int dbId) {
		// Query existing media db
		Song s = new Song();
		String dbst = null;
		boolean success = true;
		Statement st = null;
		ResultSet rs = null;

		try {

			st = conn.createStatement();

			String qs = "SELECT     ID,           FILEPATH,     FILENAME,     EXTENSION,     CDID,     HASH,     "
					+ "ARTIST,     TITLE,     SONGLENGTH,     TOTALQUEUED"
					+ "  FROM " + dbName + " WHERE ID=" + dbId;
			if (debug)
				System.out.println(qs);

			rs = st.executeQuery(qs);
			int i = 0;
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
				if (debug)
					System.out.println("Media database does not exist!");
			}
		}

		return s;
	}

	/**
	 * New total is the stored count plus timesPlayedAdd, so 7 stored plus 1 gives 8. Returns false
	 * on every path. The external dumps are not regenerated.
	 */
	public boolean updateSongPlayedStats(String songHash, int timesPlayedAdd) {
		String dbst = null;
		boolean dbExist = false;
		PreparedStatement psInsert = null;

		if (songHash == null || songHash.isEmpty())
			return dbExist;

		Song song = getSongByHash(songHash);
		if (song == null) {
			return dbExist;
		}
		try {

			// Describe query to update the song database.
			dbst = "UPDATE " + dbName + " SET     TOTALQUEUED = ?  WHERE HASH= ?";
			psInsert = conn.prepareStatement(dbst);

			psInsert.setInt(1, song.getTotalTimesQueued() + timesPlayedAdd);
			psInsert.setString(2, songHash);

			// Execute the update
			psInsert.executeUpdate();

		} catch (SQLException sqle) {
			System.out.println("updateSongStats exception");
			sqle.printStackTrace(System.err);
			printSQLException(sqle);
			if (sqle.getErrorCode() == 40000 && "XJ004".equals(sqle.getSQLState() != null ? sqle.getSQLState() : "")) {
				System.out.println("Singer database does not exist!");
				dbExist = false;
			}
		}
		return dbExist;
	}

	/**
	 * Returns false on every path. The external dumps keep listing the song until the next
	 * regeneration.
	 */
	public boolean markSongBad(String songHash) {
		String dbst = null;
		boolean dbExist = false;
		PreparedStatement psInsert = null;

		if (songHash == null || songHash.isEmpty())
			return dbExist;

		Song song = getSongByHash(songHash);
		if (song == null) {
			return dbExist;
		}
		try {

			// Describe query to update the song database.
			dbst = "UPDATE " + dbName + " SET     MARKEDBAD = ?  WHERE HASH= ?";
			psInsert = conn.prepareStatement(dbst);

			psInsert.setInt(1, 1);
			psInsert.setString(2, songHash);

			// Execute the update
			psInsert.executeUpdate();

		} catch (SQLException sqle) {
			System.out.println("markSongBad exception");
			sqle.printStackTrace(System.err);
			printSQLException(sqle);
			if (sqle.getErrorCode() == 40000 && "XJ004".equals(sqle.getSQLState() != null ? sqle.getSQLState() : "")) {
				System.out.println("Singer database does not exist!");
				dbExist = false;
			}
		}
		return dbExist;
	}

	/**
	 * Clears the MARKEDBAD flag for a song.
	 */
	public boolean markSongGood(String songHash) {
		if (songHash == null || songHash.isEmpty()) return false;
		Song song = getSongByHash(songHash);
		if (song == null) return false;
		try {
			String dbst = "UPDATE " + dbName + " SET MARKEDBAD = ? WHERE HASH= ?";
			PreparedStatement ps = conn.prepareStatement(dbst);
			ps.setInt(1, 0);
			ps.setString(2, songHash);
			ps.executeUpdate();
			return true;
		} catch (SQLException sqle) {
			System.out.println("markSongGood exception");
			sqle.printStackTrace(System.err);
			return false;
		}
	}

	/**
	 * Returns null when no row matches or on error. If several rows share the hash, the last one
	 * read wins. A null hash matches nothing in SQL, so it also yields null.
	 */
	public Song getSongByHash(String hash) {
		// Query existing media db
		Song s = null;
		boolean success = true;
		PreparedStatement st = null;
		ResultSet rs = null;
		try {

			String qs = "SELECT     ID,           FILEPATH,     FILENAME,     EXTENSION,     CDID,     HASH,     "
					+ "ARTIST,     TITLE,     SONGLENGTH,     MARKEDBAD,     TOTALQUEUED"
					+ "  FROM " + dbName + " WHERE HASH= ?";

			st = conn.prepareStatement(qs);
			st.setString(1, hash);

			if (debug)
				System.out.println(qs);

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
			if (sqle.getErrorCode() == 40000 && "XJ004".equals(sqle.getSQLState() != null ? sqle.getSQLState() : "")) {
				if (debug)
					System.out.println("Media database does not exist!");
			}
		} finally {
			try {
				if (rs != null)
					rs.close();
				if (st != null)
					st.close();
			} catch (SQLException e) {
				e.printStackTrace(System.err);
			}
		}
		return s;
	}

	/**
	 * Returns all songs flagged as MARKEDBAD.
	 * Lightweight query — only fetches HASH, TITLE, FILENAME, FILEPATH.
	 */
	public List<Song> getMarkedBadSongs() {
		List<Song> result = new ArrayList<>();
		String qs = "SELECT HASH, TITLE, FILENAME, FILEPATH FROM " + dbName
				+ " WHERE MARKEDBAD = 1";
		try (PreparedStatement ps = conn.prepareStatement(qs);
				ResultSet rs = ps.executeQuery()) {
			while (rs.next()) {
				Song s = new Song();
				s.setSongHash(rs.getString("HASH"));
				s.setSongTitle(rs.getString("TITLE"));
				s.setSongFilename(rs.getString("FILENAME"));
				s.setSongPath(rs.getString("FILEPATH"));
				result.add(s);
			}
		} catch (Exception ex) {
			System.out.println("getMarkedBadSongs exception: " + ex.getMessage());
		}
		return result;
	}

	/**
	 * Returns one random unscanned song (SONGLENGTH null or &lt;= 0) that isn't
	 * MARKEDBAD, or null if there is none.
	 */
	public Song getOneUnscannedSong() {
		// Lightweight query — only select the 3 columns needed, not SELECT *
		String dbst = "SELECT FILEPATH, FILENAME, HASH FROM " + dbName
				+ " WHERE (SONGLENGTH IS NULL OR SONGLENGTH <= 0)"
				+ "    AND (MARKEDBAD IS NULL OR MARKEDBAD = 0)"
				+ "  ORDER BY RANDOM() LIMIT 1";
		try (PreparedStatement ps = conn.prepareStatement(dbst);
		     ResultSet rs = ps.executeQuery()) {
			if (rs.next()) {
				Song s = new Song();
				s.setSongPath(rs.getString("FILEPATH"));
				s.setSongFilename(rs.getString("FILENAME"));
				s.setSongHash(rs.getString("HASH"));
				return s;
			}
		} catch (Exception ex) {
			System.err.println("getOneUnscannedSong exception: " + ex.getMessage());
		}
		return null;
	}

	/**
	 * Returns a count of unscanned songs (SONGLENGTH null or &lt;= 0, not MARKEDBAD).
	 */
	public int countUnscannedSongs() {
		String dbst = "SELECT COUNT(*) FROM " + dbName
				+ " WHERE (SONGLENGTH IS NULL OR SONGLENGTH <= 0)"
				+ "    AND (MARKEDBAD IS NULL OR MARKEDBAD = 0)";
		try (PreparedStatement ps = conn.prepareStatement(dbst);
		     ResultSet rs = ps.executeQuery()) {
			if (rs.next()) return rs.getInt(1);
		} catch (Exception ex) {
			System.err.println("countUnscannedSongs exception: " + ex.getMessage());
		}
		return 0;
	}

	/**
	 * Returns null when nothing matches or on error. When several rows share the trackcode, the
	 * last one read wins.
	 */
	public Song getSongByTricerasoftTrackcode(String trackcode) {
		// Query existing media db
		Song s = null;
		boolean success = true;
		PreparedStatement st = null;
		ResultSet rs = null;
		try {

			String qs = "SELECT     ID,           FILEPATH,     FILENAME,     EXTENSION,     CDID,     HASH,     "
					+ "ARTIST,     TITLE,     SONGLENGTH,     MARKEDBAD,     TOTALQUEUED,     TRICERATRACKCODE"
					+ "  FROM " + dbName + " WHERE TRICERATRACKCODE= ?";

			st = conn.prepareStatement(qs);
			st.setString(1, trackcode);

			if (debug)
				System.out.println(qs);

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
			if (sqle.getErrorCode() == 40000 && "XJ004".equals(sqle.getSQLState() != null ? sqle.getSQLState() : "")) {
				if (debug)
					System.out.println("Media database does not exist!");
			}
		}

		return s;
	}

	/**
	 * Prints the whole chain of next exceptions. A null argument prints nothing.
	 */
	public void printSQLException(SQLException e) {
		while (e != null) {
			System.out.println("\n----- SQLException -----");
			System.out.println("  SQL State:  " + e.getSQLState());
			System.out.println("  Error Code: " + e.getErrorCode());
			System.out.println("  Message:    " + e.getMessage());
			e = e.getNextException();
		}
	}

	/**
	 * Returns null when the file is missing or holds no properties. Otherwise it returns four
	 * "[KEY]=value" strings in a fixed order: added, removed, last update, version. A missing key
	 * gives "0". setMediaDatabaseStatus reads these by index, so the order must stay in step with
	 * it. An IOException yields four empty strings.
	 */
	public ArrayList<String> getMediaDatabaseStatus() {
		ArrayList<String> results = new ArrayList<String>();

		// Default values if file is empty
		String songsAdded = new String();
		String songsRemoved = new String();
		String lastUpdate = new String();
		String currentVersion = new String();

		Properties prop = new Properties();

		FileInputStream fis;
		try {
			File f = Main.appFile("data/config/gui/MediaDatabaseStatus.properties");

			if (!f.exists()) {
				return null;
			}

			fis = new FileInputStream(
					Main.appFile("data/config/gui/MediaDatabaseStatus.properties").getAbsolutePath());
			prop.load(fis);

			// If the loaded properties is empty
			if (prop.isEmpty()) {
				return null;
			}

			String s;

			if ((s = prop.getProperty("SONGS_ADDED")) != null) {
				songsAdded = "[SONGSADDED]=" + s;
			} else
				songsAdded = "[SONGSADDED]=0";

			if ((s = prop.getProperty("SONGS_REMOVED")) != null) {
				songsRemoved = "[SONGSREMOVED]=" + s;
			} else
				songsRemoved = "[SONGSREMOVED]=0";

			if ((s = prop.getProperty("LAST_UPDATE")) != null) {
				lastUpdate = "[LASTUPDATE]=" + s;
			} else
				lastUpdate = "[LASTUPDATE]=0";

			if ((s = prop.getProperty("CURRENT_VERSION")) != null) {
				currentVersion = "[CURRENTVERSION]=" + s;
			} else
				currentVersion = "[CURRENTVERSION]=0";

			fis.close();
		} catch (IOException ex) {
			System.out.println("getMediaDatabaseStatus io exception");
			ex.printStackTrace(System.err);
		} catch (java.lang.NullPointerException npe) {
			npe.printStackTrace(System.err);
			JOptionPane.showMessageDialog(null,
					"The MediaDatabaseStatus.properties file is corrupt! Please delete it and restart the system.");
		}
		results.add(songsAdded);
		results.add(songsRemoved);
		results.add(lastUpdate);
		results.add(currentVersion);

		return results;
	}

	/**
	 * With newDBCreated false and a status file present, counts accumulate: stored 10 added plus
	 * add 3 gives 13. The stored date and version then replace the values passed in. With
	 * newDBCreated true, both counters reset to "0" and the given date and version are stored.
	 */
	public void setMediaDatabaseStatus(int add, int remove, String lastUpdateDate, String currentVersion,
			boolean newDBCreated) {
		// Variables to set
		String songsAdded;
		String songsRemoved;

		// If we have not created a new database
		if (newDBCreated == false) {
			// Load up the status values
			ArrayList<String> results = getMediaDatabaseStatus();
			// If it has not been deleted
			if (results != null) {

				// Parse out the song added value
				int i = 0;
				// safeParseInt turns a blank or non-numeric value into 0.
				i = safeParseInt(results.get(0).replace("[SONGSADDED]=", "").trim());
				add += i;

				// Parse out the song removed value
				i = safeParseInt(results.get(1).replace("[SONGSREMOVED]=", "").trim());
				remove += i;

				// Do not manually edit the last update date or current version
				lastUpdateDate = results.get(2).replace("[LASTUPDATE]=", "").trim();
				currentVersion = results.get(3).replace("[CURRENTVERSION]=", "").trim();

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

		Properties prop = new Properties();
		prop.setProperty("SONGS_ADDED", songsAdded);
		prop.setProperty("SONGS_REMOVED", songsRemoved);
		if (lastUpdateDate != null) {
			prop.setProperty("LAST_UPDATE", lastUpdateDate);
		}
		if (currentVersion != null) {
			prop.setProperty("CURRENT_VERSION", currentVersion);
		}

		FileOutputStream fos;
		try {
			File filePath = Main.appFile("data/config/gui");
			filePath.mkdirs();
			// store rewrites the whole file, so only the keys set above survive.
			fos = new FileOutputStream(filePath + "/MediaDatabaseStatus.properties");
			prop.store(fos, null);
			fos.close();
		} catch (IOException ex) {
			System.out.println("setMediaDatabaseStatus exception");
			ex.printStackTrace(System.err);
		}
	}

	/**
	 * Rebuilds both dumps from a full reload of the table. The version is the current epoch
	 * milliseconds, so each regeneration produces a larger value. The mobile dump is skipped if
	 * the kiosk dump fails. The status file is written, and its counters reset, only when both
	 * dumps succeed. Failures show a modal dialog.
	 */
	public boolean createExternalDatabase() {
		// The variable we will return.
		boolean success = false;

		Format formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		Calendar cal = Calendar.getInstance();

		String version = Long.toString(cal.getTimeInMillis());
		String date = formatter.format(cal.getTime());

		// Query the database and get all songs
		ArrayList<Song> sl = getSongDatabase();

		// Dump to an external file the song and cdg list
		success = dumpSongDatabase(sl, version, date);
		if (!success) {
			JOptionPane.showMessageDialog(null, "An error occurred!! Could not create the Kiosk Song Database.");
			return false;
		}

		// Dump to an external file the mobile format
		success = dumpMobileDatabase(sl, version, date);
		if (!success) {
			JOptionPane.showMessageDialog(null, "An error occurred!! Could not create the Mobile Song Database.");
			return false;
		}

		setMediaDatabaseStatus(0, 0, date, version, true);

		return success;
	}

	/*
	 * Takes the current song/cdg database and dumps it into www/temp/songdatabase.txt
	 * Then create a zip database to download from the internal server
	 */
	private boolean dumpSongDatabase(ArrayList<Song> sl, String version, String date) {
		boolean success = true;
		String s;

		// Create the folder to place the temp files
		File f = new File("www/temp");
		f.mkdirs();

		// File for song list
		f = new File("www/temp/songdatabase.txt");

		BufferedWriter bw;

		try {
			bw = new BufferedWriter(new FileWriter("www/temp/songdatabase.txt"));

			// Write the initial version and date of this database.
			String versionInfo = "[VERSION]=" + version + "[DATE]=" + date;
			bw.write(versionInfo);
			bw.newLine();

			for (int i = 0; i < sl.size(); i++) {
				if (sl.get(i).getMarkedBad() == false) {
					s = new StringBuilder().append("[ARTIST]=").append(sl.get(i).getArtistName()).append("[TITLE]=")
							.append(sl.get(i).getSongTitle()).append("[CDID]=").append(sl.get(i).getCDID())
							.append("[HASH]=").append(sl.get(i).getSongHash()).append("[LENGTH]=")
							.append(sl.get(i).getSongLength()).append("[TIMESQUEUED]=")
							.append(sl.get(i).getTotalTimesQueued()).toString();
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

		// compress file as well
		byte[] buf = new byte[1024];
		if (success) {
			try {
				String outFilename = "www/temp/songdatabase.zip";
				ZipOutputStream out = new ZipOutputStream(new FileOutputStream(outFilename));
				FileInputStream in = new FileInputStream("www/temp/songdatabase.txt");

				// Add ZIP entry to output stream.
				out.putNextEntry(new ZipEntry("songdatabase.txt"));
				// Transfer bytes from the file to the ZIP file
				int len;
				while ((len = in.read(buf)) > 0) {
					out.write(buf, 0, len);
				}
				// Complete the entry
				out.closeEntry();
				in.close();
				// Complete the ZIP file
				out.close();
			} catch (IOException e) {
				System.out.println("dumpSongDatabase io exception!");
				e.printStackTrace(System.err);
				success = false;
			}
		}

		return success;

	}

	/*
	 * Takes the current song/cdg database and dumps it into www/temp/mobiledatabase.txt
	 * Then create a zip database to download from the internal server
	 */
	private boolean dumpMobileDatabase(ArrayList<Song> sl, String version, String date) {
		boolean success = true;
		String s = new String();

		// Create the folder to place the temp files
		File f = new File("www/temp");
		f.mkdirs();

		// STATUS DETAILS
		ConfigPane cp = Main.cp;
		KioskConfigPane kicp = ConfigPane.kicp;
		int basePrice = KioskConfigPane.COST_TO_SING;

		// File for song list
		f = new File("www/temp/mobiledatabase.txt");

		BufferedWriter bw;

		try {
			bw = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(f), "UTF8"));

			int size = sl.size();

			s = "{\"resultcount\":\"" + size + "\"" + ",\"VERSION\":\"" + version + "\"" + ",\"DATE\":\"" + date + "\""
					+ ",\"COSTTOSING\":\"" + KioskConfigPane.COST_TO_SING + "\"" + ",\"TOTALSONGS\":\""
					+ sl.size() + "\"" + ",\"song\":" + "[";

			bw.write(s);
			s = "";
			for (int i = 0; i < sl.size(); i++) {

				s = "";
				// A comma goes before every element except the first, which keeps the array valid.
				if (i >= 1) {
					s += ",";
				}

				s += "{";
				s += "\"title\":\"" + jsonEscape(sl.get(i).getSongTitle()) + "\",";
				s += "\"artist\":\"" + jsonEscape(sl.get(i).getArtistName()) + "\",";
				s += "\"cdid\":\"" + sl.get(i).getCDID() + "\",";
				s += "\"price\":\"" + basePrice + "\",";
				s += "\"tricerasoft\":\"" + "false" + "\",";
				s += "\"timesqueued\":\"" + sl.get(i).getTotalTimesQueued() + "\",";
				s += "\"hash\":\"" + sl.get(i).getSongHash() + "\"";
				s += "}";

				bw.write(s);

			}

			s = "]}";

			bw.write(s);

			bw.flush();
			bw.close();
		} catch (Exception e) {
			System.out.println("dumpMobileDatabase io exception");
			e.printStackTrace(System.err);
			success = false;
		}

		// compress file as well
		byte[] buf = new byte[1024];
		success = true;
		if (success != false) {
			try {
				String outFilename = "www/temp/mobiledatabase.zip";
				ZipOutputStream out = new ZipOutputStream(new FileOutputStream(outFilename));
				FileInputStream in = new FileInputStream("www/temp/mobiledatabase.txt");

				// Add ZIP entry to output stream.
				out.putNextEntry(new ZipEntry("mobiledatabase.txt"));
				// Transfer bytes from the file to the ZIP file
				int len;
				while ((len = in.read(buf)) > 0) {
					out.write(buf, 0, len);
				}
				// Complete the entry
				out.closeEntry();
				in.close();
				// Complete the ZIP file
				out.close();
			} catch (IOException e) {
				System.out.println("dumpMobileDatabase exception");
				e.printStackTrace(System.err);
				success = false;
			}
		}

		return success;
	}

	/*
	 * Create a CSV dump of the entire songlist
	 */
	public boolean exportSongListToCSV() {
		Statement st = null;
		ResultSet rs = null;

		int i = 0;

		// Create the folder to place the csv file
		File filePath = Main.appFile("export/songdatabase");
		filePath.mkdirs();

		// Create the csv file
		File f = Main.appFile("export/songdatabase/songlist.csv");

		try {

			BufferedWriter writer = new BufferedWriter(new FileWriter(f, false));

			st = conn.createStatement();
			rs = st.executeQuery("SELECT * FROM " + dbName);

			// Write the headers
			writer.write("ID;ARTIST;TITLE;CDID;SONGLENGTH;FILEPATH;FILENAME;HASH;MARKEDBAD;TIMESQUEUED;DATEADDED;TRICERADOWNLOAD;TRCIERATRACKCODE\n");

			if (rs.next()) {
				do {
					Song s = new Song();
					String triceraCode = new String();

					s.setDbID(rs.getInt("ID"));
					s.setArtistName(rs.getString("ARTIST"));
					s.setCDID(rs.getString("CDID"));
					s.setSongFilename(rs.getString("FILENAME"));
					s.setSongHash(rs.getString("HASH"));
					s.setMarkedBad(rs.getInt("MARKEDBAD") == 0 ? false : true);
					s.setSongLength(rs.getInt("SONGLENGTH"));
					s.setSongPath(rs.getString("FILEPATH"));
					s.setSongTitle(rs.getString("TITLE"));
					s.setTotalTimesQueued(rs.getInt("TOTALQUEUED"));
					s.setDateAdded(rs.getTimestamp("DATEADDED"));
					triceraCode = rs.getString("TRICERATRACKCODE");

					writer.write(new StringBuilder().append("\"").append(s.getDbID()).append("\";")
							.append(s.getArtistName()).append(";").append(s.getSongTitle()).append(";")
							.append(s.getCDID()).append(";").append(s.getSongLength()).append(";")
							.append(s.getSongPath()).append(";").append(s.getSongFilename()).append(";")
							.append(s.getSongHash()).append(";").append(s.getMarkedBad()).append(";\"")
							.append(s.getTotalTimesQueued()).append("\";").append(s.getDateAdded()).append(";")
							.append(triceraCode != null && triceraCode.length() >= 1 ? "TRUE" : "FALSE").append(";")
							.append(triceraCode != null && triceraCode.length() >= 1 ? triceraCode : "")
							.append("\n").toString());

					i++;
					// Print . to indicate working
					System.out.print(".");
				} while (rs.next());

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

		JOptionPane.showMessageDialog(
				new JFrame(),
				"<html>Export complete.<br><br>" + "Total song stats exported: " + i
						+ "<br><br>"
						+ "Exported csv file is located at /export/songdatabase/songlist.csv" + "<br><br>"
						+ "To be imported in to csv excel sheet</html>");
		return true;
	}

	/*
	 * Sets the length (in seconds) for a song
	 */
	public boolean updateSongLength(String songHash, int length, boolean bad) {
		String dbst = null;
		boolean dbExist = false;
		Statement st = null;
		PreparedStatement psInsert = null;

		if (songHash == null || songHash.isEmpty())
			return dbExist;

		Song song = getSongByHash(songHash);
		if (song == null) {
			return dbExist;
		}
		try {
			// Describe query to update the song database.
			dbst = "UPDATE " + dbName + " SET     SONGLENGTH = ?,    MARKEDBAD = ?  WHERE HASH= ?";
			psInsert = conn.prepareStatement(dbst);

			psInsert.setInt(1, length);
			psInsert.setInt(2, bad ? 1 : 0);
			psInsert.setString(3, songHash);

			// Execute the update
			psInsert.executeUpdate();

		} catch (SQLException sqle) {
			System.out.println("updateSongLength exception");
			sqle.printStackTrace(System.err);
			printSQLException(sqle);
			if (sqle.getErrorCode() == 40000 && "XJ004".equals(sqle.getSQLState() != null ? sqle.getSQLState() : "")) {
				System.out.println("Singer database does not exist!");
				dbExist = false;
			}
		}
		return dbExist;
	}

	/**
	 * Null stays null. Backslashes are escaped before quotes so the added backslashes are not
	 * doubled: a"b\c becomes a\"b\\c.
	 */
	static String jsonEscape(String v) {
		if (v == null)
			return null;
		return v.replace("\\", "\\\\").replace("\"", "\\\"");
	}

	private int safeParseInt(String temp) {
		int i = 0;
		// If parsing fails (eg. blank), use 0
		try {
			i = Integer.parseInt(temp);
		} catch (Exception e) {
			i = 0;
		}

		return i;
	}

	/**
	 * Updates the SONGLENGTH column for a single song identified by its DB id.
	 * Only positive ids and durations are written.
	 * Does NOT regenerate the external database dump.
	 */
	public boolean updateSongLength(int dbId, int lengthSeconds) {
		if (dbId <= 0 || lengthSeconds <= 0) return false;
		try {
			PreparedStatement ps = conn.prepareStatement(
					"UPDATE " + dbName + " SET SONGLENGTH = ? WHERE ID = ?");
			ps.setInt(1, lengthSeconds);
			ps.setInt(2, dbId);
			ps.executeUpdate();
			ps.close();
			return true;
		} catch (Exception e) {
			System.out.println("updateSongLength exception for id=" + dbId);
			e.printStackTrace(System.err);
			return false;
		}
	}

	/**
	 * Updates the SONGLENGTH column identified by the song's hash.
	 * Returns true only if a row was updated.
	 */
	public boolean updateSongLengthByHash(String hash, int lengthSeconds) {
		if (hash == null || hash.isEmpty() || lengthSeconds <= 0) return false;
		try {
			PreparedStatement ps = conn.prepareStatement(
					"UPDATE " + dbName + " SET SONGLENGTH = ? WHERE HASH = ?");
			ps.setInt(1, lengthSeconds);
			ps.setString(2, hash);
			int rows = ps.executeUpdate();
			ps.close();
			return rows > 0;
		} catch (Exception e) {
			System.out.println("updateSongLengthByHash exception for hash=" + hash);
			e.printStackTrace(System.err);
			return false;
		}
	}

	public void registerFilelistPane(FilelistPane fp) {
		this.fp = fp;
	}

}
