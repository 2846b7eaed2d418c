/*
 * Feeds a generated sine WAV through SoundTouchProcessor inside ProcessingAudioInputStream, then
 * measures what comes out. Output length checks tempo, the left-channel zero-crossing rate checks
 * pitch, and byte equality checks the no-change case. The helpers assume 16-bit little-endian
 * stereo at 44100 Hz, 4 bytes a frame.
 */
package FensaLix;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;

import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

import org.junit.jupiter.api.Test;

public class SoundTouchProcessorTest {

    // the tone through ProcessingAudioInputStream, as BassPlayer plays it
    private static byte[] played(double hz, double seconds, float semiTones, float tempo) throws Exception {
        AudioInputStream in = AudioSystem.getAudioInputStream(new ByteArrayInputStream(Sine.wav(hz, seconds)));
        SoundTouchProcessor st = new SoundTouchProcessor(44100, 2);
        st.setPitchSemiTones(semiTones);
        st.setTempoChange(tempo);
        try (ProcessingAudioInputStream out = new ProcessingAudioInputStream(in, in.getFormat(), st)) {
            return out.readAllBytes();
        } finally {
            // The processor is closed after the stream, even when a read fails.
            st.close();
        }
    }

    // frequency of the left channel from its rising zero crossings, after the first half second
    private static double frequency(byte[] pcm) {
        int crossings = 0;
        short last = 0;
        // Indices count frames. 22050 frames skips the first half second, and to is the frame
        // count.
        int from = 22050, to = pcm.length / 4;
        for (int i = from; i < to; i++) {
            // Rebuilds a little-endian sample. The high byte keeps its sign, and the low byte is
            // masked to avoid sign extension.
            short s = (short) ((pcm[4 * i + 1] << 8) | (pcm[4 * i] & 0xFF));
            if (last < 0 && s >= 0) crossings++;
            last = s;
        }
        // For example, 440 Hz over 2.5 s gives about 1100 crossings across 110250 frames, and 1100
        // × 44100 / 110250 = 440.
        return crossings * 44100.0 / (to - from);
    }

    @Test
    public void tempoUpTenPercentPlaysTheSongInTenPercentLessTime() throws Exception {
        // Input is 5 × 44100 × 4 = 882000 bytes. A tempo of 10 should give about 1/1.1 ≈ 0.909 of
        // that, ±0.02.
        double ratio = played(440, 5, 0, 10).length / (5 * 44100 * 4.0);
        assertEquals(1 / 1.1, ratio, 0.02);
    }

    @Test
    public void aSongPlayedFasterClaimsNoLengthButItsOwn() throws Exception {
        AudioInputStream in = AudioSystem.getAudioInputStream(new ByteArrayInputStream(Sine.wav(440, 5)));
        SoundTouchProcessor st = new SoundTouchProcessor(44100, 2);
        st.setTempoChange(10);
        ProcessingAudioInputStream out = new ProcessingAudioInputStream(in, in.getFormat(), st);
        long claimed = out.getFrameLength();
        long frames = out.readAllBytes().length / 4;
        st.close();
        // Passes only if the stream claims no length at all or exactly the frames it delivers.
        // Claiming the source's 220500 frames fails.
        assertTrue(claimed == AudioSystem.NOT_SPECIFIED || claimed == frames, claimed + " frames claimed, " + frames + " played");
    }

    @Test
    public void keyUpFiveSemitonesRaisesTheToneAFourth() throws Exception {
        byte[] out = played(440, 3, 5, 0);
        // Five semitones up is 440 × 2^(5/12) ≈ 587.3 Hz, ±5. The length stays 529200 bytes within
        // ±35280 (0.2 s).
        assertEquals(440 * Math.pow(2, 5 / 12.0), frequency(out), 5);
        assertEquals(3 * 44100 * 4, out.length, 44100 * 4 * 0.2);
    }

    @Test
    public void withoutKeyOrTempoChangeTheAudioIsUntouched() throws Exception {
        byte[] original = AudioSystem.getAudioInputStream(new ByteArrayInputStream(Sine.wav(440, 1))).readAllBytes();
        // With key and tempo both zero, the output must match the decoded input byte for byte.
        assertArrayEquals(original, played(440, 1, 0, 0));
    }
}
