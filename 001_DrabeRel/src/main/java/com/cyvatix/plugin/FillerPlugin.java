package com.cyvatix.plugin;

public interface FillerPlugin extends QUPPlugin {
    /** Is this plugin the current source of filler music? */
    public boolean isActiveFillerSource();

    /** The filler playlist is running low. */
    public void onFillerPlaylistLow(int remainingSongs);

    /** A filler song ended; song is null when it was not a local file. */
    public void onFillerSongEnded(SongInfo song);
}
