package FensaLix;

/**
 * A player the waveform bar can move to a position in the current song.
 */
public interface Seekable {

    void seekTo(int targetSeconds);
}
