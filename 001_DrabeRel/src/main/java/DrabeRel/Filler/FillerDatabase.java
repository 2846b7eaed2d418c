/*
 * Keeps a list of filler tracks (local files, stream URLs and M3U playlists) in memory and mirrors
 * it to a properties file. Every add or remove rewrites that whole file through save(), and load()
 * rebuilds the list from it. Folder imports walk a directory tree and feed each match through the
 * same duplicate-checked add methods. expandM3u is static and only reads a playlist into FILE and
 * URL entries without changing the stored list.
 */
package DrabeRel.Filler;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Properties;

public class FillerDatabase {

    /**
     * The path is relative, so the file lands under the process's working directory.
     */
    private static final String PREFS_FILE =
            "data" + File.separator + "config" + File.separator + "gui" + File.separator + "FillerDatabase.properties";

    /**
     * Order is insertion order; index-based remove(int) and the entry.path.N keys in the file both
     * depend on it.
     */
    private final List<FillerEntry> entries = new ArrayList<>();

    // ── accessors ─────────────────────────────────────────────────────────────

    public List<FillerEntry> getEntries() {
        // Callers get a read-only view, so every change has to go through the methods that also
        // call save().
        return Collections.unmodifiableList(entries);
    }

    public int size() {
        return entries.size();
    }

    // ── add / remove ──────────────────────────────────────────────────────────

    public boolean addFile(String absolutePath) {
        // The duplicate check ignores case and covers entries of every type, so a URL equal to an
        // existing file path is also rejected.
        for (FillerEntry e : entries)
            if (e.path.equalsIgnoreCase(absolutePath)) return false;
        entries.add(new FillerEntry(absolutePath, FillerEntry.Type.FILE));
        save();
        return true;
    }

    public boolean addUrl(String url) {
        for (FillerEntry e : entries)
            if (e.path.equalsIgnoreCase(url)) return false;
        entries.add(new FillerEntry(url, FillerEntry.Type.URL));
        save();
        return true;
    }

    public boolean addM3u(String absolutePath) {
        for (FillerEntry e : entries)
            if (e.path.equalsIgnoreCase(absolutePath)) return false;
        entries.add(new FillerEntry(absolutePath, FillerEntry.Type.M3U));
        save();
        return true;
    }

    public void remove(int index) {
        // An out-of-range index returns without touching the list or the file.
        if (index < 0 || index >= entries.size()) return;
        entries.remove(index);
        save();
    }

    public void remove(String path) {
        // Matches ignore case, so every entry differing only in case is removed, and the file is
        // rewritten even when nothing matched.
        entries.removeIf(e -> e.path.equalsIgnoreCase(path));
        save();
    }

    /** Removes all FILE entries whose path starts with folderPrefix. */
    public void removeByFolder(String folderPrefix) {
        // Only FILE entries are matched; URL and M3U entries under the same folder stay.
        String folder = normPath(folderPrefix);
        // The trailing separator keeps a sibling from matching: with prefix "c:\music",
        // "c:\musicbox\a.mp3" does not start with "c:\music\" and is kept.
        String norm = folder.endsWith(File.separator) ? folder : folder + File.separator;
        entries.removeIf(e -> e.type == FillerEntry.Type.FILE && normPath(e.path).startsWith(norm));
        save();
    }

    /**
     * Adds all audio and M3U files found recursively under {@code folderPath}.
     * M3U files are added as M3U entries, not expanded.
     * Returns the count of newly added entries.
     */
    public int addFilesFromFolder(String folderPath) {
        int added = 0;
        File dir = new File(folderPath);
        if (!dir.isDirectory()) return 0;
        // All audio files are added before any playlist, and each successful add writes the file
        // again, so the file is written once per new entry.
        for (File f : collectAudioFiles(dir)) {
            if (addFile(f.getAbsolutePath())) added++;
        }
        for (File f : collectM3uFiles(dir)) {
            if (addM3u(f.getAbsolutePath())) added++;
        }
        return added;
    }

    /**
     * Expands a single M3U FillerEntry into a list of FILE/URL FillerEntries.
     * Does NOT add them to the database.
     */
    public static List<FillerEntry> expandM3u(FillerEntry m3u) {
        List<FillerEntry> result = new ArrayList<>();
        if (m3u == null || m3u.type != FillerEntry.Type.M3U) return result;

        File m3uFile = new File(m3u.path);
        // Relative playlist lines are resolved against the folder holding the playlist, not the
        // working directory.
        File parentDir = m3uFile.getParentFile();

        try (BufferedReader br = new BufferedReader(new FileReader(m3uFile))) {
            String line;
            while ((line = br.readLine()) != null) {
                line = line.trim();
                // Blank lines and '#' lines (comments and tags such as #EXTINF) produce no entry.
                if (line.isEmpty() || line.startsWith("#")) continue;

                File resolved = new File(line);
                if (!resolved.isAbsolute() && parentDir != null)
                    resolved = new File(parentDir, line);

                if (resolved.exists() && resolved.isFile()) {
                    result.add(new FillerEntry(resolved.getAbsolutePath(), FillerEntry.Type.FILE));
                } else if (line.startsWith("http://") || line.startsWith("https://")) {
                    result.add(new FillerEntry(line, FillerEntry.Type.URL));
                } else {
                    System.out.println("FillerDatabase: M3U entry not found, skipping: " + line);
                }
            }
        } catch (IOException ex) {
            // A read error ends the loop, and the entries collected before it are still returned.
            System.err.println("FillerDatabase: could not read M3U — " + ex.getMessage());
        }
        return result;
    }

    // ── persistence ───────────────────────────────────────────────────────────

    public void save() {
        try {
            File f = new File(PREFS_FILE);
            // Creates the config folders on first save so the FileOutputStream below can open the
            // file.
            f.getParentFile().mkdirs();
            Properties p = new Properties();
            // Keys are numbered 0..entryCount-1 in list order, which is the layout load() reads
            // back.
            p.setProperty("entryCount", String.valueOf(entries.size()));
            for (int i = 0; i < entries.size(); i++) {
                p.setProperty("entry.path." + i, entries.get(i).path);
                p.setProperty("entry.type." + i, entries.get(i).type.name());
            }
            try (FileOutputStream out = new FileOutputStream(f)) {
                p.store(out, "FillerDatabase");
            }
        } catch (IOException ex) {
            ex.printStackTrace(System.err);
        }
    }

    public void load() {
        // The list is emptied first, so a missing file leaves an empty database.
        entries.clear();
        try {
            File f = new File(PREFS_FILE);
            if (!f.exists()) return;
            Properties p = new Properties();
            try (FileInputStream in = new FileInputStream(f)) {
                p.load(in);
            }
            // A missing entryCount reads as 0 and yields no entries.
            int count = Integer.parseInt(p.getProperty("entryCount", "0"));
            for (int i = 0; i < count; i++) {
                String path = p.getProperty("entry.path." + i, "");
                String typeStr = p.getProperty("entry.type." + i, FillerEntry.Type.FILE.name());
                if (!path.isEmpty()) {
                    // An unknown type name throws here, and the catch below then empties the list.
                    FillerEntry.Type type = FillerEntry.Type.valueOf(typeStr);
                    entries.add(new FillerEntry(path, type));
                }
            }
        } catch (Exception ex) {
            // Any failure (unreadable file, bad count, bad type) leaves no partial list behind.
            entries.clear();
        }
    }

    // ── private helpers ───────────────────────────────────────────────────────

    private static final String[] AUDIO_EXTS = {".mp3", ".wav", ".ogg", ".flac", ".aac", ".m4a"};

    private List<File> collectAudioFiles(File dir) {
        List<File> result = new ArrayList<>();
        File[] children = dir.listFiles();
        // listFiles() returns null for an unreadable folder, so that branch contributes nothing.
        if (children == null) return result;
        for (File child : children) {
            if (child.isDirectory()) {
                result.addAll(collectAudioFiles(child));
            } else {
                // Lower-casing makes the extension test ignore case, so "SONG.MP3" matches ".mp3".
                String name = child.getName().toLowerCase();
                for (String ext : AUDIO_EXTS) {
                    if (name.endsWith(ext)) {
                        result.add(child);
                        break;
                    }
                }
            }
        }
        return result;
    }

    private List<File> collectM3uFiles(File dir) {
        List<File> result = new ArrayList<>();
        File[] children = dir.listFiles();
        if (children == null) return result;
        for (File child : children) {
            if (child.isDirectory()) {
                result.addAll(collectM3uFiles(child));
            } else if (child.getName().toLowerCase().endsWith(".m3u")) {
                result.add(child);
            }
        }
        return result;
    }

    /**
     * Turns both slash kinds into the platform separator, lower-cases, and drops trailing
     * separators except a lone root separator, so "C:/Music/" becomes "c:\music" on Windows.
     */
    private static String normPath(String path) {
        if (path == null) return "";
        String s = path.replace('/', File.separatorChar).replace('\\', File.separatorChar).toLowerCase();
        while (s.endsWith(File.separator) && s.length() > 1) s = s.substring(0, s.length() - 1);
        return s;
    }
}
