/*
 * Builds WAV file bytes of a pure tone for audio tests: samples are written by hand into a
 * little-endian PCM buffer, then AudioSystem wraps them in a WAVE header.
 */
package FensaLix;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

/** Test audio: a sine tone at a tenth of full scale, as 44.1 kHz 16-bit stereo WAV bytes. */
public class Sine {

    public static byte[] wav(double hz, double seconds) throws IOException {
        // Example: 1 s gives 44100 frames of 4 bytes each (two 16-bit channels), so the buffer
        // holds 176400 bytes.
        int frames = (int) (44100 * seconds);
        byte[] pcm = new byte[frames * 4];
        for (int i = 0; i < frames; i++) {
            short s = (short) (3277 * Math.sin(2 * Math.PI * hz * i / 44100));
            // Left and right get the same sample, low byte first, to match the little-endian
            // format declared below.
            pcm[4 * i] = pcm[4 * i + 2] = (byte) s;
            pcm[4 * i + 1] = pcm[4 * i + 3] = (byte) (s >> 8);
        }
        AudioFormat format = new AudioFormat(44100f, 16, 2, true, false);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        AudioSystem.write(new AudioInputStream(new ByteArrayInputStream(pcm), format, frames), AudioFileFormat.Type.WAVE, out);
        return out.toByteArray();
    }
}
