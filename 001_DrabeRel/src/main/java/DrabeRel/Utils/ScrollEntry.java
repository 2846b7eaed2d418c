package DrabeRel.Utils;

/**
 * One singer slot of the scrolling ticker: who sings what, and when.
 * ScrollText formats it per ScrollerConfigPane's content toggles.
 */
public class ScrollEntry {
    public String singerName;
    public String songTitle;
    /** Estimated minutes until this singer is up; -1 when unknown or playing now. */
    public int waitMinutes = -1;
    public boolean isNowPlaying;
    /** Prefix such as "NOW: " or "NEXT: "; null for the default. */
    public String label;
}
