/*
 * ensureUniqueBaseName asks the OBS client for the record folder and returns a base name that no
 * file there already uses. finalizeRecording waits until the output file stops growing, then
 * renames it to the session's desired base name and keeps the extension. The wait polls every 250
 * ms until config.fileReadyTimeoutMs runs out, then throws.
 */
package DrabeRel.OBS;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

public class RecordingFileFinalizer {
    private static final long POLL_MS = 250L;

    private final ObsRecordingConfig config;
    private final ObsWebSocketClient obsClient;

    public RecordingFileFinalizer(ObsRecordingConfig config, ObsWebSocketClient obsClient) {
        this.config = config;
        this.obsClient = obsClient;
    }

    // OBS numbers a name that is taken ("name (2).mkv"), so pick a free one before it is asked for.
    public String ensureUniqueBaseName(String baseName) throws IOException {
        String directory = obsClient.getRecordDirectory();
        // When the folder is unknown, the name is returned unchecked.
        if(directory == null || directory.length() == 0) {
            return baseName;
        }
        String candidate = baseName;
        // Tries "name", then "name (2)", "name (3)" and so on, until isTaken finds no match.
        for(int i = 2; isTaken(new File(directory), candidate); i++) {
            candidate = baseName + " (" + i + ")";
        }
        return candidate;
    }

    public File finalizeRecording(String outputPath, RecordingSession session) throws IOException {
        if(outputPath == null || outputPath.trim().length() == 0 || session == null) {
            return null;
        }
        File recorded = new File(outputPath.trim());
        waitUntilWritten(recorded);
        String name = recorded.getName();
        int dot = name.lastIndexOf('.');
        // The extension is taken from the last dot, dot included, so "take.mkv" gives ".mkv"; a
        // name with no dot, or only a leading one, gets none.
        File target = new File(recorded.getParentFile(), session.desiredBaseName + (dot > 0 ? name.substring(dot) : ""));
        // Keeps the recorded name when it already matches or when the target exists, so an
        // existing file is never overwritten.
        if(target.equals(recorded) || target.exists()) {
            return recorded;
        }
        Files.move(recorded.toPath(), target.toPath());
        ObsDebugLog.log("Renamed recording " + name + " to " + target.getName());
        return target;
    }

    private boolean isTaken(File directory, String baseName) {
        String[] names = directory.list();
        for(int i = 0; names != null && i < names.length; i++) {
            // Taken means a file named exactly this, or starting with it plus a dot, whatever its
            // extension.
            if(names[i].equals(baseName) || names[i].startsWith(baseName + ".")) {
                return true;
            }
        }
        return false;
    }

    // OBS may still be writing when StopRecord answers: wait until the file exists and stops growing.
    private void waitUntilWritten(File file) throws IOException {
        long deadline = System.currentTimeMillis() + config.fileReadyTimeoutMs;
        long lastLength = -1L;
        while(true) {
            // -1 marks a missing file, so a file that is absent never counts as stable.
            long length = file.isFile() ? file.length() : -1L;
            // lastLength starts at -1, so it takes at least two polls 250 ms apart with equal
            // sizes before this returns.
            if(length >= 0 && length == lastLength) {
                return;
            }
            if(System.currentTimeMillis() > deadline) {
                throw new IOException("Recording file was not finished in time: " + file.getAbsolutePath());
            }
            lastLength = length;
            try {
                Thread.sleep(POLL_MS);
            } catch(InterruptedException ex) {
                // Sets the interrupt flag again before turning the interruption into an
                // IOException.
                Thread.currentThread().interrupt();
                throw new IOException("Interrupted while waiting for " + file.getAbsolutePath(), ex);
            }
        }
    }
}
