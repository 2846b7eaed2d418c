/*
 * Shifts the pitch and changes the tempo of 16-bit little-endian PCM through a native SoundTouch
 * instance held by a JNA handle. The setters only write volatile fields. process, synchronized
 * with close, compares those fields with the values last pushed to the native instance, pushes any
 * change, feeds the samples in and drains whatever output is ready. When both settings are zero
 * the input bytes are copied out unchanged. After close, process only copies.
 */
package FensaLix;

import com.sun.jna.Library;
import com.sun.jna.Native;
import com.sun.jna.Pointer;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

/**
 * Pitch shift (semitones) and tempo change (percent) of 16-bit signed LE PCM
 * through the SoundTouch library (libSoundTouchDll, C API) via JNA.
 *
 * <p>Settings may change from any thread; they are applied on the audio
 * thread at the next {@link #process}. With no pitch and no tempo change
 * the audio passes through untouched.
 */
public class SoundTouchProcessor {

    interface SoundTouch extends Library {
        SoundTouch LIB = Native.load("SoundTouchDll", SoundTouch.class);
        Pointer soundtouch_createInstance();
        void soundtouch_destroyInstance(Pointer h);
        void soundtouch_setSampleRate(Pointer h, int sampleRate);
        void soundtouch_setChannels(Pointer h, int channels);
        void soundtouch_setPitchSemiTones(Pointer h, float semiTones);
        void soundtouch_setTempoChange(Pointer h, float percent);
        void soundtouch_putSamples_i16(Pointer h, short[] samples, int frames);
        int soundtouch_receiveSamples_i16(Pointer h, short[] out, int maxFrames);
        void soundtouch_clear(Pointer h);
    }

    private final int channels;
    private Pointer handle;
    private volatile float pitch = 0f;
    private volatile float tempo = 0f;
    /**
     * NaN means nothing has been pushed yet. NaN equals no float, so the first processed buffer
     * pushes both settings, and the bypass branch can tell whether a clear is needed.
     */
    private float appliedPitch = Float.NaN;
    private float appliedTempo = Float.NaN;

    public SoundTouchProcessor(int sampleRate, int channels) {
        this.channels = channels;
        handle = SoundTouch.LIB.soundtouch_createInstance();
        SoundTouch.LIB.soundtouch_setSampleRate(handle, sampleRate);
        SoundTouch.LIB.soundtouch_setChannels(handle, channels);
    }

    public void setPitchSemiTones(float semiTones) { pitch = semiTones; }

    /** Tempo change in percent; 0 = unchanged, +10 = 10% faster. */
    public void setTempoChange(float percent) { tempo = percent; }

    public synchronized byte[] process(byte[] buf, int off, int len) {
        float p = pitch, t = tempo;
        if (handle == null || p == 0f && t == 0f) {
            // Going into bypass clears SoundTouch's buffered samples once, so leftover audio is
            // not emitted when processing resumes. appliedPitch is NaN after close, so a null
            // handle never reaches clear.
            if (!Float.isNaN(appliedPitch)) {
                SoundTouch.LIB.soundtouch_clear(handle);
                appliedPitch = appliedTempo = Float.NaN;
            }
            return Arrays.copyOfRange(buf, off, off + len);
        }
        if (p != appliedPitch) SoundTouch.LIB.soundtouch_setPitchSemiTones(handle, appliedPitch = p);
        if (t != appliedTempo) SoundTouch.LIB.soundtouch_setTempoChange(handle, appliedTempo = t);

        // Bytes that do not fill a whole frame are dropped. For example, len 4099 with 2 channels
        // gives 1024 frames, so 4096 bytes are read.
        int frames = len / 2 / channels;
        short[] samples = new short[frames * channels];
        ByteBuffer.wrap(buf, off, len).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().get(samples);
        SoundTouch.LIB.soundtouch_putSamples_i16(handle, samples, frames);

        // Output length follows the tempo, and SoundTouch may hold samples back, so the result can
        // be empty or longer than len. The stream grows as needed.
        ByteArrayOutputStream out = new ByteArrayOutputStream(len * 2);
        byte[] bytes = new byte[len];
        int n;
        // samples is reused as the receive buffer, asking for at most frames frames per call. Then
        // n*channels shorts fit in it and n*channels*2 bytes fit in bytes. The loop runs until
        // SoundTouch has nothing ready.
        while ((n = SoundTouch.LIB.soundtouch_receiveSamples_i16(handle, samples, frames)) > 0) {
            ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().put(samples, 0, n * channels);
            out.write(bytes, 0, n * channels * 2);
        }
        return out.toByteArray();
    }

    /** Frees the native instance. */
    public synchronized void close() {
        if (handle != null) SoundTouch.LIB.soundtouch_destroyInstance(handle);
        handle = null;
        appliedPitch = appliedTempo = Float.NaN;
    }
}
