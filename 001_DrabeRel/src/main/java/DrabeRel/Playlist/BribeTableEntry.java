/*
 * Plain mutable record for one bribe-table row: singer and song, round placement, bribe and
 * skip-cost amounts, and lock, override and new-singer flags.
 */
package DrabeRel.Playlist;

public class BribeTableEntry {

    public String songTitle = "";
    public String karaokeSingerName = "";
    public int round;
    public int roundIndex;
    public int index;
    public int bribeValue;
    public int costToSkip;
    public int costToSkipCents;
    public boolean locked = false;
    public boolean override = false;
    public boolean newsinger = false;
    public String entryHash = "";
    public String roundDifference = "";
    
}
