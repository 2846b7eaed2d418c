/*
 * Saves and restores rotation entries, the rotation and playlist engine states and the accounting
 * state as pretty-printed UTF-8 JSON files under the application's data folders. Each public
 * write/load pair builds one fixed path through Main.appFile. Every writer passes through
 * writeJson, which returns false on an I/O error instead of throwing. Every reader passes through
 * readJson, which returns null when the file is missing or neither JSON nor the older binary form
 * can be read. Files keep their .xml names, so reading an old binary file and then calling the
 * matching writer leaves JSON at the same path.
 */
package DrabeRel.XML;

import DrabeRel.Accounting.AccountingState;
import DrabeRel.Main;
import DrabeRel.Playlist.PlaylistEngineState;
import DrabeRel.Rotation.RotationEngineState;
import DrabeRel.Rotation.RotationEntry;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.ObjectInputStream;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;

/**
 * This class handles all state read and write operations for the application.
 * Despite the name it writes JSON (via Gson); files in the legacy binary
 * format can still be read.
 */
public class XMLParser {

    /**
     * One instance is shared by every read and write; pretty printing only adds whitespace, which
     * Gson ignores when parsing.
     */
    private static final Gson gson = new GsonBuilder().setPrettyPrinting().create();

    /**
     * Missing parent directories are created first. Try-with-resources closes the writer, which
     * flushes buffered text before true is returned. Any IOException, including one from opening
     * the file, is logged and becomes false.
     */
    private static <T> boolean writeJson(T obj, File file) {
        try {
            file.getParentFile().mkdirs();
            try (Writer w = new OutputStreamWriter(new FileOutputStream(file), StandardCharsets.UTF_8)) {
                gson.toJson(obj, w);
            }
            return true;
        } catch (IOException e) {
            System.out.println("writeJson(" + file.getName() + "): " + e);
            return false;
        }
    }

    /** Reads JSON; if that fails or yields nothing, tries the legacy binary ObjectInputStream format. */
    @SuppressWarnings("unchecked")
    private static <T> T readJson(File file, Class<T> clazz) {
        // A missing file means no saved state, so null comes back without any log line.
        if (!file.exists()) return null;
        // Try JSON first
        try (Reader r = new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8)) {
            T result = gson.fromJson(r, clazz);
            // Gson returns null for an empty file, so that case falls through to the binary
            // attempt instead of returning.
            if (result != null) return result;
        } catch (Exception jsonEx) {
            System.out.println("readJson(" + file.getName() + "): not JSON, trying legacy binary format...");
        }
        // Fall back: legacy binary ObjectInputStream
        try (ObjectInputStream ois = new ObjectInputStream(new FileInputStream(file))) {
            // The cast is unchecked, so the stored object's type is only checked where the caller
            // uses the result as T.
            T result = (T) ois.readObject();
            System.out.println("readJson(" + file.getName() + "): migrated from binary to JSON format");
            return result;
        } catch (Exception legacyEx) {
            System.out.println("readJson(" + file.getName() + "): legacy read also failed: " + legacyEx);
            return null;
        }
    }

    public static boolean writeRotationEntry(RotationEntry rotationEntry) {
        File dir = Main.appFile("data/rotation");
        dir.mkdirs();
        // The entry's index is part of the name so readRotationEntry(index) finds it; index 3 maps
        // to data/rotation/RotEnt-3.xml.
        File file = Main.appFile("data/rotation/RotEnt-" + rotationEntry.getRotationEntryIndex() + ".xml");
        return writeJson(rotationEntry, file);
    }

    public static RotationEntry readRotationEntry(int index) {
        File file = Main.appFile("data/rotation/RotEnt-" + index + ".xml");
        return readJson(file, RotationEntry.class);
    }

    public static boolean writeRotationEngineState(RotationEngineState res) {
        // The write and load methods must use exactly the same path string, spelling included, or
        // saved state is not found.
        File file = Main.appFile("data/rotation/RotationEninge.xml");
        return writeJson(res, file);
    }

    public static RotationEngineState loadRotationEngineState() {
        File file = Main.appFile("data/rotation/RotationEninge.xml");
        return readJson(file, RotationEngineState.class);
    }

    public static boolean writePlaylistEngineState(PlaylistEngineState pes) {
        File file = Main.appFile("data/playlist/PlaylistEninge.xml");
        return writeJson(pes, file);
    }

    public static PlaylistEngineState loadPlaylistEngineState() {
        File file = Main.appFile("data/playlist/PlaylistEninge.xml");
        return readJson(file, PlaylistEngineState.class);
    }

    public static boolean writeAccountingState(AccountingState acs) {
        // Accounting state is kept in the playlist folder, next to the playlist engine state.
        File file = Main.appFile("data/playlist/AccountingState.xml");
        return writeJson(acs, file);
    }

    public static AccountingState loadAccountingState() {
        File file = Main.appFile("data/playlist/AccountingState.xml");
        return readJson(file, AccountingState.class);
    }
}
