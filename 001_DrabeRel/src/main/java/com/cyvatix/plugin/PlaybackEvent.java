/*
 * Carries one song's playback details to listener plugins. Singer name, title and song hash are
 * fixed at construction, and the remaining fields are filled in through setters afterwards. Any
 * field the host never sets stays null for strings or 0 for numbers, so a listener must allow for
 * missing path, filename, length and tweaks.
 */
package com.cyvatix.plugin;

public class PlaybackEvent {
    private final String singerName;
    private final String songTitle;
    private final String songHash;
    private String singerHash;
    private String songPath;
    private String songFilename;
    private int songLength;
    /**
     * Pitch and tempo tweaks are plain ints; this class sets no range or unit for them.
     */
    private int pitchTweak;
    private int tempoTweak;

    public PlaybackEvent(String singerName, String songTitle, String songHash) {
        this.singerName = singerName;
        this.songTitle = songTitle;
        this.songHash = songHash;
    }

    public String getSingerName() { return singerName; }
    public String getSongTitle() { return songTitle; }
    public String getSongHash() { return songHash; }
    public String getSingerHash() { return singerHash; }
    public String getSongPath() { return songPath; }
    public String getSongFilename() { return songFilename; }
    public int getSongLength() { return songLength; }
    public int getPitchTweak() { return pitchTweak; }
    public int getTempoTweak() { return tempoTweak; }

    public void setSingerHash(String singerHash) { this.singerHash = singerHash; }
    public void setSongPath(String songPath) { this.songPath = songPath; }
    public void setSongFilename(String songFilename) { this.songFilename = songFilename; }
    public void setSongLength(int songLength) { this.songLength = songLength; }
    public void setPitchTweak(int pitchTweak) { this.pitchTweak = pitchTweak; }
    public void setTempoTweak(int tempoTweak) { this.tempoTweak = tempoTweak; }
}
