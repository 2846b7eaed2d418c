/*
 * Mutable holder that pairs a song file with tempo and pitch values.
 */
package DrabeRel.Playlist;

import java.io.File;

public class SongFile {

    public File file;
    public int tempo;
    public int pitch;
    
}
