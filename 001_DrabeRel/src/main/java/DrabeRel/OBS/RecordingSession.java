/*
 * Holder of one recording whose fields are all final: the singer, the song title, the base name
 * wanted for the file, and the start time in milliseconds.
 */
package DrabeRel.OBS;

public class RecordingSession {
    public final String singerName;
    public final String songTitle;
    public final String desiredBaseName;
    public final long startedAtMillis;

    public RecordingSession(String singerName, String songTitle, String desiredBaseName, long startedAtMillis) {
        this.singerName = singerName;
        this.songTitle = songTitle;
        this.desiredBaseName = desiredBaseName;
        this.startedAtMillis = startedAtMillis;
    }
}
