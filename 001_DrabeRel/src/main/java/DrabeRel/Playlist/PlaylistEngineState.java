/*
 * Serializable snapshot of playlist engine state: the current entries, starting as an empty list,
 * and a session-closed flag.
 */
package DrabeRel.Playlist;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class PlaylistEngineState implements Serializable {
    private static final long serialVersionUID = 1L;

    public List<PlaylistEntry> currentPlaylist = new ArrayList<>();
    public boolean sessionClosed;

    public PlaylistEngineState() {}

}
