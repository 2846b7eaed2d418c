/*
 * Holds the music-video settings as mutable static fields, checks whether the yt-dlp command runs,
 * and measures or empties the cache folder by walking it recursively. The cache methods are
 * instance methods but read only the static CACHE_DIR.
 */
package DrabeRel.MusicVideo;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

/**
 * Music video backgrounds: the settings MusicVideoConfigPane writes, the
 * yt-dlp downloader check and the local cache of downloaded videos.
 */
public class MusicVideoManager {

    public static boolean ENABLED = false;
    public static String YTDLP_PATH = "yt-dlp";
    public static String CACHE_DIR = "data/music-videos";
    public static int MAX_CACHE_MB = 5000;
    public static String PREFERRED_RESOLUTION = "480";

    /** True if YTDLP_PATH runs and answers "--version". */
    public static boolean isYtDlpAvailable() {
        try {
            // Output is merged and discarded, so the child process can never block on a full pipe.
            Process p = new ProcessBuilder(YTDLP_PATH, "--version").redirectErrorStream(true)
                    .redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
            // Waits at most ten seconds, and only a finished process with exit code 0 counts. A
            // process that is still running is destroyed and reported as unavailable.
            if (p.waitFor(10, TimeUnit.SECONDS)) return p.exitValue() == 0;
            p.destroy();
        } catch (Exception e) {
            System.err.println("[MusicVideo] yt-dlp not runnable: " + e.getMessage());
        }
        return false;
    }

    public long getCacheSizeMB() {
        try (Stream<Path> files = Files.walk(Paths.get(CACHE_DIR))) {
            // Sums the bytes of every regular file below the folder and divides by 1,048,576 with
            // integer division, so 1.9 MB reads as 1. A missing folder throws and yields 0.
            return files.filter(Files::isRegularFile).mapToLong(f -> f.toFile().length()).sum() / (1024 * 1024);
        } catch (IOException e) {
            return 0;
        }
    }

    public void clearCache() {
        try (Stream<Path> files = Files.walk(Paths.get(CACHE_DIR))) {
            // Deletes files only; subfolders stay.
            files.filter(Files::isRegularFile).forEach(f -> f.toFile().delete());
        } catch (IOException e) {
            System.err.println("[MusicVideo] Failed to clear cache: " + e.getMessage());
        }
    }
}
