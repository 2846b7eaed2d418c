package com.cyvatix.plugin;

import java.io.File;

public interface PlaybackListenerPlugin extends QUPPlugin {
    /** A karaoke song started playing. */
    public void onSongStarted(PlaybackEvent event);

    /** The current song ended or was stopped. */
    public void onSongEnded();

    /** The next unplayed song in the playlist, announced when the current one starts. */
    public void onNextSongPrefetch(PlaybackEvent event);

    /** Does this plugin supply music videos for songs? */
    public default boolean isVideoProvider() { return false; }

    /** The video for the song, or null; asked only of video providers. */
    public default File getVideoForSong(String songHash) { return null; }
}
