/*
 * Builds a recording base name from a local "yyyy-MM-dd HH-mm-ss" timestamp plus cleaned singer
 * and song text.
 */
package DrabeRel.OBS;

import java.text.SimpleDateFormat;
import java.util.Date;

public class FilenameSanitizer {
    private static final int MAX_PART_LENGTH = 80;

    // The name becomes OBS's FilenameFormatting, where '%' starts a date specifier, so it never holds one.
    public static String buildTimestampedBaseName(long timeMillis, String singerName, String songTitle) {
        String stamp = new SimpleDateFormat("yyyy-MM-dd HH-mm-ss").format(new Date(timeMillis));
        return stamp + " " + sanitize(singerName) + " - " + sanitize(songTitle);
    }

    private static String sanitize(String text) {
        // Path separators, characters reserved in Windows file names, '%' and control characters
        // become '_'; null becomes empty.
        String clean = text == null ? "" : text.replaceAll("[\\\\/:*?\"<>|%\\p{Cntrl}]", "_");
        clean = clean.replaceAll("\\s+", " ").trim();
        if(clean.length() > MAX_PART_LENGTH) {
            clean = clean.substring(0, MAX_PART_LENGTH);
        }
        // Trailing dots and spaces are removed after the cut, and an empty result becomes
        // "Unknown".
        clean = clean.replaceAll("[. ]+$", "");
        return clean.length() == 0 ? "Unknown" : clean;
    }
}
