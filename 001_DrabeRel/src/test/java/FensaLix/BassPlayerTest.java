/*
 * Plays generated sine-wave WAV files through the player engine. The tests check the sequence of
 * state changes the engine reports, stopping after a pause, and whether the equaliser changes the
 * level of the samples passed on to the spectrum panel. One CDG window is opened for the whole
 * class and disposed at the end.
 */
package FensaLix;

import static org.junit.jupiter.api.Assertions.*;

import DrabeRel.Main;

import FensaLix.CDG.Player.CDGPlaybackWindow;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

// Needs a display (CDG window): run under xvfb-run. Plays to the null ALSA device.
public class BassPlayerTest {

    static CDGPlaybackWindow cdg;

    @TempDir
    File dir;

    /**
     * Holds the reasons reported by the engine, in order. It is a concurrent list because the test
     * thread polls it while playback reports into it.
     */
    final List<Integer> reasons = new CopyOnWriteArrayList<>();

    @BeforeAll
    static void open() {
        cdg = new CDGPlaybackWindow(false);
    }

    @AfterAll
    static void close() {
        cdg.external.dispose();
    }

    private PlayerEngine engine() {
        // Every engine is built over the shared CDG window, with its state changes recorded
        // instead of handled.
        return new PlayerEngine(null, cdg) {
            @Override
            public void notifySoundPlayerStateChange(int reason, int mixerNb) {
                reasons.add(reason);
            }
        };
    }

    private File song(double hz, double seconds) throws Exception {
        File f = new File(dir, hz + "-" + seconds + ".wav");
        Files.write(f.toPath(), Sine.wav(hz, seconds));
        return f;
    }

    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        // Polls up to 200 times at 50 ms, about 10 s, and then asserts, so a timeout fails the
        // test.
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) Thread.sleep(50);
        assertTrue(done.getAsBoolean());
    }

    @Test
    public void theEndOfTheSongReachesThePlayerEngine() throws Exception {
        PlayerEngine engine = engine();
        assertTrue(engine.loadSong(song(440, 2), 0, 0));
        assertEquals(2, engine.getSongLength());
        engine.startPlayer();
        waitFor(() -> reasons.contains(BassPlayer.END_OF_RESOURCE));
        // The list must hold exactly these two reasons, so any extra state change fails the test.
        assertEquals(List.of(BassPlayer.PLAYING_FROM_START, BassPlayer.END_OF_RESOURCE), reasons);
        assertFalse(engine.isPlaying());
    }

    @Test
    public void stopAfterPauseStopsTheSong() throws Exception {
        PlayerEngine engine = engine();
        // with a key change the song takes long enough through the null device to pause it
        engine.loadSong(song(440, 60), 3, 0);
        engine.startPlayer();
        engine.pausePlayer();
        assertTrue(engine.isPlaying());
        engine.stopPlayer();
        assertFalse(engine.isPlaying());
        assertEquals(List.of(BassPlayer.PLAYING_FROM_START, BassPlayer.PAUSED, BassPlayer.STOPPED), reasons);
    }

    // loudest sample the player passed on to the spectrum (post-EQ) while playing the song
    private static int peakPlayed(File song, float gainDb) throws Exception {
        int[] peak = {0};
        Main.kjSpectrumReal = new SpectrumPanel(false) {
            @Override
            public void feedPCM(byte[] buf, int len) {
                // Samples are 16-bit little-endian. The low byte is masked to stay unsigned and
                // the high byte is shifted up, and the short cast restores the sign before the
                // absolute value is taken.
                for (int i = 0; i + 1 < len; i += 2) peak[0] = Math.max(peak[0], Math.abs((short) ((buf[i + 1] << 8) | (buf[i] & 0xFF))));
            }
        };
        BassPlayer bp = new BassPlayer(null, null);
        // The player runs on its own daemon thread, so a stuck playback cannot keep the JVM alive.
        Thread t = new Thread(bp);
        t.setDaemon(true);
        t.start();
        assertTrue(bp.loadKaraokeMP3Track(song.getPath()));
        EQProcessor eq = new EQProcessor(44100, 2);
        eq.setGain(5, gainDb);
        bp.setEQProcessor(eq);
        bp.play();
        waitFor(() -> !bp.isPlaying());
        Main.kjSpectrumReal = null;
        return peak[0];
    }

    @Test
    public void theEqualiserShapesWhatIsPlayed() throws Exception {
        File song = song(1000, 1);
        // +12 dB at the 1 kHz band: four times the amplitude
        assertEquals(4.0, (double) peakPlayed(song, 12f) / peakPlayed(song, 0f), 0.4);
    }
}
