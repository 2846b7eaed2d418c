package DrabeRel.Filler;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

public class FillerPlaylistEngine {

    private static final String PERSIST_FILE =
            "data" + File.separator + "config" + File.separator + "gui" + File.separator + "FillerPlaylist.properties";

    private final List<FillerEntry> queue = new ArrayList<>();
    // true once entry 0 has been handed out by nextEntry(); it is then removed on the next call
    private boolean currentStarted = false;

    // ── mutation ──────────────────────────────────────────────────────────────

    public synchronized void enqueue(FillerEntry entry) {
        queue.add(entry);
    }

    public synchronized void remove(int index) {
        if (index < 0 || index >= queue.size()) return;
        if (index == 0 && currentStarted) {
            // allow removing current — clear the started flag
            currentStarted = false;
        }
        queue.remove(index);
    }

    public synchronized void clear() {
        queue.clear();
        currentStarted = false;
    }

    /**
     * Move track from fromIndex to toIndex.
     * Blocked if either involves index 0 while currentStarted=true.
     */
    public synchronized void moveTo(int fromIndex, int toIndex) {
        if (fromIndex == toIndex) return;
        if (fromIndex < 0 || fromIndex >= queue.size()) return;
        if (toIndex < 0 || toIndex >= queue.size()) return;
        if (currentStarted && (fromIndex == 0 || toIndex == 0)) return;
        FillerEntry e = queue.remove(fromIndex);
        queue.add(toIndex, e);
    }

    /**
     * Move one row up (toward index 0).
     * Blocked for index 1 if currentStarted=true (would jump over entry 0).
     */
    public synchronized void moveUp(int index) {
        if (index <= 0 || index >= queue.size()) return;
        if (currentStarted && index == 1) return;
        FillerEntry e = queue.remove(index);
        queue.add(index - 1, e);
    }

    /**
     * Move one row down (toward higher indices).
     * Blocked for index 0 if currentStarted=true (entry 0 already handed out).
     */
    public synchronized void moveDown(int index) {
        if (index < 0 || index >= queue.size() - 1) return;
        if (currentStarted && index == 0) return;
        FillerEntry e = queue.remove(index);
        queue.add(index + 1, e);
    }

    // ── playback ──────────────────────────────────────────────────────────────

    /**
     * Removes the finished track if it was entry 0 (currentStarted=true).
     * Then marks entry 0 as current and returns it.
     */
    public synchronized FillerEntry nextEntry() {
        if (currentStarted && !queue.isEmpty()) {
            queue.remove(0);
        }
        if (queue.isEmpty()) {
            currentStarted = false;
            return null;
        }
        currentStarted = true;
        return queue.get(0);
    }

    /**
     * Returns entry 0 without removing it or changing state.
     */
    public synchronized FillerEntry peekCurrent() {
        return queue.isEmpty() ? null : queue.get(0);
    }

    public synchronized int getCurrentIndex() {
        return currentStarted && !queue.isEmpty() ? 0 : -1;
    }

    /**
     * Removes entries 0..index-1, leaving the chosen track at entry 0,
     * and resets the started flag so nextEntry() returns it.
     */
    public synchronized void playFromIndex(int index) {
        if (index <= 0 || index >= queue.size()) {
            // index 0 means it already IS entry 0 — just reset flag
            if (index == 0) {
                currentStarted = false;
            }
            return;
        }
        // Remove all entries before index
        for (int i = 0; i < index; i++) queue.remove(0);
        // Now queue.get(0) is the track we want
        currentStarted = false;
    }

    // ── inspection ────────────────────────────────────────────────────────────

    public synchronized List<FillerEntry> getQueue() {
        return new ArrayList<>(queue);
    }

    public synchronized int size() {
        return queue.size();
    }

    public synchronized boolean isEmpty() {
        return queue.isEmpty();
    }

    public synchronized boolean isCurrentStarted() {
        return currentStarted;
    }

    // ── persistence ───────────────────────────────────────────────────────────

    public synchronized void save() {
        try {
            new File(PERSIST_FILE).getParentFile().mkdirs();
            Properties p = new Properties();
            p.setProperty("size", String.valueOf(queue.size()));
            for (int i = 0; i < queue.size(); i++) {
                FillerEntry e = queue.get(i);
                p.setProperty("entry." + i + ".path", e.path);
                p.setProperty("entry." + i + ".type", e.type.name());
                p.setProperty("entry." + i + ".artist", e.artist);
                p.setProperty("entry." + i + ".genre", e.genre);
                p.setProperty("entry." + i + ".album", e.album);
            }
            try (FileOutputStream fos = new FileOutputStream(PERSIST_FILE)) {
                p.store(fos, "QUP Filler Playlist");
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public synchronized void load() {
        queue.clear();
        currentStarted = false;
        File f = new File(PERSIST_FILE);
        if (!f.exists()) return;
        try (FileInputStream fis = new FileInputStream(f)) {
            Properties p = new Properties();
            p.load(fis);
            int size = Integer.parseInt(p.getProperty("size", "0"));
            for (int i = 0; i < size; i++) {
                String path = p.getProperty("entry." + i + ".path");
                String typeStr = p.getProperty("entry." + i + ".type", "FILE");
                if (path != null) {
                    String artist = p.getProperty("entry." + i + ".artist", "");
                    String genre = p.getProperty("entry." + i + ".genre", "");
                    String album = p.getProperty("entry." + i + ".album", "");
                    FillerEntry.Type t;
                    try {
                        t = FillerEntry.Type.valueOf(typeStr);
                    } catch (Exception ex) {
                        t = FillerEntry.Type.FILE;
                    }
                    queue.add(new FillerEntry(path, t, artist, genre, album));
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
}
