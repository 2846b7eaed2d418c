/*
 * Keeps one row per song hash in eqpresetdb, with ten SMALLINT band columns. verifyDatabase has to
 * run first so the table exists. savePreset checks its input and upserts; loadPreset reads the row
 * back into an int array. Both report SQL errors by printing them and returning false or null
 * instead of throwing.
 */
package DrabeRel.Database;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.logging.Level;
import java.util.logging.Logger;

// Per-song EQ presets: the 10 band values saved under a song hash
public class EQPresetDatabase {

    /**
     * Must match the ten BAND columns and the eleven placeholders of the insert.
     */
    private static final int BANDS = 10;
    Connection conn = null;

    private static final String createEQPresetDatabaseStatement = "create table if not exists eqpresetdb ("
            + "    SONGHASH    VARCHAR(40) PRIMARY KEY, "
            + "    BAND1 SMALLINT, BAND2 SMALLINT, BAND3 SMALLINT, BAND4 SMALLINT, BAND5 SMALLINT, "
            + "    BAND6 SMALLINT, BAND7 SMALLINT, BAND8 SMALLINT, BAND9 SMALLINT, BAND10 SMALLINT)";

    public EQPresetDatabase(Connection conn) {
        this.conn = conn;
    }

    public boolean verifyDatabase() {
        try (Statement st = conn.createStatement()) {
            st.execute(createEQPresetDatabaseStatement);
            return true;
        } catch (SQLException e) {
            Logger.getLogger(EQPresetDatabase.class.getName()).log(Level.SEVERE, null, e);
            return false;
        }
    }

    public boolean hasPreset(String songHash) {
        // Performs a full load, so a failed query also counts as having no preset.
        return loadPreset(songHash) != null;
    }

    // Returns the band values, or null when the song has no preset
    public int[] loadPreset(String songHash) {
        // SELECT * depends on the column order of the create statement: SONGHASH first, then BAND1
        // to BAND10.
        try (PreparedStatement ps = conn.prepareStatement("SELECT * FROM eqpresetdb WHERE SONGHASH = ?")) {
            ps.setString(1, songHash);
            try (ResultSet rs = ps.executeQuery()) {
                if (!rs.next()) {
                    return null;
                }
                int[] values = new int[BANDS];
                for (int i = 0; i < BANDS; i++) {
                    // Column 1 is the hash, so BAND1 is column 2 and BAND10 is column 11; a SQL
                    // NULL band reads as 0.
                    values[i] = rs.getInt(i + 2);
                }
                return values;
            }
        } catch (SQLException e) {
            System.out.println("loadPreset exception: " + e.getMessage());
            return null;
        }
    }

    public boolean savePreset(String songHash, int[] values) {
        // A null hash, a null array or any length other than ten is refused before the database is
        // touched.
        if (songHash == null || values == null || values.length != BANDS) {
            return false;
        }
        try (PreparedStatement ps = conn.prepareStatement(
                "INSERT OR REPLACE INTO eqpresetdb VALUES (?,?,?,?,?,?,?,?,?,?,?)")) {
            ps.setString(1, songHash);
            for (int i = 0; i < BANDS; i++) {
                ps.setInt(i + 2, values[i]);
            }
            return ps.executeUpdate() > 0;
        } catch (SQLException e) {
            System.out.println("savePreset exception: " + e.getMessage());
            return false;
        }
    }
}
