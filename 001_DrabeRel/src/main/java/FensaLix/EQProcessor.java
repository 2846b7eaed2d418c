package FensaLix;

import DrabeRel.Jsfx.NativeJsfxChain;

import java.nio.file.Path;
import java.nio.file.Paths;

/**
 * EQProcessor — Parametric equaliser.
 *
 * <p><b>JSFX path (preferred)</b>: when the {@code qup.jsfx.eq} system property
 * is not explicitly set to {@code false}, the processor delegates to a
 * {@link NativeJsfxChain} that loads {@code jsfx/graphic_eq_10band.jsfx}.
 * Band gains map directly to the script's sliders. Live setSlider updates
 * pass through to the native engine in real time. If creating or loading the
 * chain fails, the processor falls back to the biquad path.
 *
 * <p><b>Biquad fallback</b>: 10-band peaking EQ via cascaded biquads. Coefficients
 * are swapped atomically when a new gain is set so the audio callback never
 * sees a partial update. Biquad state (z1 / z2 per band per channel) is
 * cleared on the next buffer after a gain change.
 *
 * <p>Both paths process 16-bit signed PCM, LE.
 */
public class EQProcessor {

    private static final float[] BAND_HZ = EQPanel.BAND_HZ;
    private static final int BANDS = BAND_HZ.length;
    private static final float Q = 1.41f;

    private final int sampleRate;
    private final int channels;

    private final float[] gainDb = new float[BANDS];

    /** Active coefficients (read by the audio thread). Swapped atomically.
     *  Format per band: {b0, b1, b2, a1, a2} pre-divided by a0. */
    private volatile float[][] activeCoeffs;
    /** Pending coefficients staged by the UI thread. Audio thread consumes on
     *  the next buffer. Null when no change is pending. */
    private volatile float[][] pendingCoeffs = null;
    private volatile boolean   pendingReset  = false;

    /** Per-band, per-channel biquad state (z1, z2).
     *  Cleared when a gain change is picked up. */
    private final float[][][] z = new float[BANDS][2][2];

    /** Native chain — non-null when the JSFX path is active. */
    private final NativeJsfxChain jsfxChain;
    /** Reusable stereo interleaved float buffer for the JSFX path. */
    private float[] jsfxFloatBuf;

    public EQProcessor(int sampleRate, int channels) {
        this.sampleRate = sampleRate;
        // At most two channels are used because the biquad state z holds exactly two channels per
        // band. A wider source would index past it.
        this.channels   = Math.min(channels, 2); // guard against >2ch sources
        float[][] init = new float[BANDS][5];
        for (int b = 0; b < BANDS; b++) {
            init[b] = computeCoeffs(b, 0f);
        }
        this.activeCoeffs = init;

        // Try the JSFX path. Default is ON; opt-out via -Dqup.jsfx.eq=false.
        // Any failure (missing native lib, missing script, init error) cleanly
        // falls back to the biquad path.
        NativeJsfxChain chain = null;
        // Only the value "false", in any letter case, disables JSFX. An absent property or any
        // other value leaves it on.
        boolean jsfxEnabled = !"false".equalsIgnoreCase(System.getProperty("qup.jsfx.eq", "true"));
        if (jsfxEnabled) {
            try {
                chain = new NativeJsfxChain(sampleRate, this.channels);
                Path script = Paths.get("jsfx", "graphic_eq_10band.jsfx").toAbsolutePath();
                chain.load(script);
                System.err.println("[EQProcessor] JSFX path ACTIVE: " + script);
            } catch (Throwable t) {
                System.err.println("[EQProcessor] JSFX path failed, falling back to Java biquad: " + t);
                if (chain != null) {
                    try { chain.close(); } catch (Throwable ignored) {}
                }
                chain = null;
            }
        } else {
            System.err.println("[EQProcessor] Java biquad path ACTIVE (opted out via -Dqup.jsfx.eq=false)");
        }
        this.jsfxChain = chain;
    }

    /** Called from the UI thread (EDT) — stages new coeffs for atomic swap. */
    public synchronized void setGain(int band, float db) {
        // An out-of-range band is ignored without error.
        if (band < 0 || band >= BANDS) return;
        gainDb[band] = db;
        // All bands are recomputed into a fresh array, so the audio thread only ever sees a
        // complete set.
        float[][] next = new float[BANDS][5];
        for (int b = 0; b < BANDS; b++) next[b] = computeCoeffs(b, gainDb[b]);
        pendingCoeffs = next;  // atomic staging
        pendingReset  = true;  // ask audio thread to clear filter state
        // Also mirror to the native JSFX slider when active. JSFX sliders
        // are 1-indexed (slider1..slider10). band 0..9 → slider 1..10.
        if (jsfxChain != null) {
            try { jsfxChain.setSlider(band + 1, db); }
            catch (Throwable t) { System.err.println("[EQProcessor] JSFX setSlider failed: " + t); }
        }
    }

    /**
     * Flat means every band is within 0.01 dB of zero. process then returns the buffer untouched
     * on both paths, so the native chain gets no samples while flat.
     */
    public boolean isFlat() {
        for (float g : gainDb) if (Math.abs(g) > 0.01f) return false;
        return true;
    }

    /** True when the JSFX path is active and picks up gain changes live. */
    public boolean supportsLiveGainUpdate() { return jsfxChain != null; }

    /** Applies the EQ cascade in-place on the buffer region. */
    public byte[] process(byte[] buf, int offset, int length) {
        // Already-zero-gain bypass: avoids burning DSP when EQ is flat.
        if (isFlat()) return buf;

        // JSFX path — native chain handles the filtering.
        if (jsfxChain != null) {
            return processJsfx(buf, offset, length);
        }

        // Pick up any pending coefficient update (atomic from setGain()).
        synchronized (this) {
            float[][] pending = pendingCoeffs;
            if (pending != null) {
                activeCoeffs  = pending;
                pendingCoeffs = null;
            }
        }
        if (pendingReset) {
            // Reset state (z) so the new filter shape doesn't ring against
            // an old phase.
            for (int b = 0; b < BANDS; b++)
                for (int c = 0; c < channels; c++) { z[b][c][0] = 0f; z[b][c][1] = 0f; }
            pendingReset = false;
        }

        float[][] co = activeCoeffs;
        // With 16-bit samples, 4096 bytes of stereo give 1024 frames. Bytes past the last whole
        // frame are left unchanged.
        int frames = length / 2 / channels;
        final float[] floatBuf = new float[frames * channels]; // normalized samples
        float peak = 0f;

        // Apply cascaded biquads
        for (int f = 0; f < frames; f++) {
            for (int c = 0; c < channels; c++) {
                int idx = offset + (f * channels + c) * 2;
                // Little-endian int16: bytes 0x00, 0x80 give -32768, which maps to -1.0.
                short sv = (short) (((buf[idx + 1] & 0xFF) << 8) | (buf[idx] & 0xFF));
                float s = sv / 32768.0f;
                for (int b = 0; b < BANDS; b++) {
                    float[] bc = co[b]; float[] zz = z[b][c];
                    // Direct Form II: w is the feedback term and z[b][c] keeps its last two
                    // values. Each band's output becomes the next band's input in the cascade.
                    float w = s - bc[3]*zz[0] - bc[4]*zz[1];
                    s = bc[0]*w + bc[1]*zz[0] + bc[2]*zz[1];
                    zz[1] = zz[0]; zz[0] = w;
                }
                floatBuf[f * channels + c] = s;
                float abs = Math.abs(s);
                if (abs > peak) peak = abs;
            }
        }

        // Normalize the whole buffer if peak > 1.0 to prevent clipping
        float scale = (peak > 1.0f) ? (1.0f / peak) : 1.0f;
        for (int f = 0; f < frames; f++) {
            for (int c = 0; c < channels; c++) {
                int idx = offset + (f * channels + c) * 2;
                float s = floatBuf[f * channels + c] * scale;
                // The clamp is still needed: exactly 1.0 times 32768 is 32768, one above the int16
                // maximum.
                int ival = Math.max(-32768, Math.min(32767, Math.round(s * 32768f)));
                buf[idx]     = (byte) (ival & 0xFF);
                buf[idx + 1] = (byte) ((ival >> 8) & 0xFF);
            }
        }
        return buf;
    }

    /** Routes a buffer through the JSFX stereo chain. int16 LE in/out. */
    private byte[] processJsfx(byte[] buf, int offset, int length) {
        int frames = length / 2 / channels;
        int stereoN = frames * 2;
        // The reused buffer only grows. It is always stereo, so mono input also takes frames * 2
        // floats.
        if (jsfxFloatBuf == null || jsfxFloatBuf.length < stereoN) {
            jsfxFloatBuf = new float[stereoN];
        }
        float[] fb = jsfxFloatBuf;

        // Pack into L/R interleaved float for the script. If source is mono
        // we duplicate; if stereo we read L/R directly.
        if (channels == 2) {
            for (int f = 0; f < frames; f++) {
                int iL = offset + (f * 2    ) * 2;
                int iR = offset + (f * 2 + 1) * 2;
                short sL = (short) (((buf[iL + 1] & 0xFF) << 8) | (buf[iL] & 0xFF));
                short sR = (short) (((buf[iR + 1] & 0xFF) << 8) | (buf[iR] & 0xFF));
                fb[2*f  ] = sL / 32768.0f;
                fb[2*f+1] = sR / 32768.0f;
            }
        } else {
            // Mono is copied to both sides because the script works on an L/R pair.
            for (int f = 0; f < frames; f++) {
                int i = offset + f * 2;
                short sv = (short) (((buf[i + 1] & 0xFF) << 8) | (buf[i] & 0xFF));
                float s = sv / 32768.0f;
                fb[2*f  ] = s;
                fb[2*f+1] = s;
            }
        }

        // Native chain processes in-place.
        jsfxChain.process(fb, frames);

        // Pack back to int16 LE.
        if (channels == 2) {
            for (int f = 0; f < frames; f++) {
                int iL = offset + (f * 2    ) * 2;
                int iR = offset + (f * 2 + 1) * 2;
                int vL = clamp16(Math.round(fb[2*f  ] * 32768f));
                int vR = clamp16(Math.round(fb[2*f+1] * 32768f));
                buf[iL    ] = (byte)(vL & 0xFF);
                buf[iL + 1] = (byte)((vL >> 8) & 0xFF);
                buf[iR    ] = (byte)(vR & 0xFF);
                buf[iR + 1] = (byte)((vR >> 8) & 0xFF);
            }
        } else {
            // Mono output is the average of the two processed sides.
            for (int f = 0; f < frames; f++) {
                int i = offset + f * 2;
                float mixed = (fb[2*f] + fb[2*f+1]) * 0.5f;
                int v = clamp16(Math.round(mixed * 32768f));
                buf[i    ] = (byte)(v & 0xFF);
                buf[i + 1] = (byte)((v >> 8) & 0xFF);
            }
        }
        return buf;
    }

    private static int clamp16(int v) {
        if (v > 32767) return 32767;
        if (v < -32768) return -32768;
        return v;
    }

    /** Releases native resources. Safe to call when the JSFX path is inactive. */
    public void close() {
        // Errors from closing the native chain are swallowed so shutdown continues.
        if (jsfxChain != null) {
            try { jsfxChain.close(); } catch (Throwable ignored) {}
        }
    }

    /** Peaking-EQ biquad coefficients (RBJ flavor), normalized by a0.
     *  Returned as {b0, b1, b2, a1, a2}. */
    private float[] computeCoeffs(int b, float dB) {
        float f0 = BAND_HZ[b];
        // A = 10^(dB/40): +6 dB gives A ≈ 1.413. At 0 dB, A = 1, the b and a terms are equal and
        // the band passes the signal unchanged.
        float A  = (float) Math.pow(10.0, dB / 40.0);
        // w0 is the band frequency in radians per sample. For example, 1000 Hz at 48000 Hz gives
        // about 0.131.
        float w0 = (float) (2.0 * Math.PI * f0 / sampleRate);
        float sinW = (float) Math.sin(w0);
        float cosW = (float) Math.cos(w0);
        // With Q = 1.41, alpha is sinW / 2.82.
        float alpha = sinW / (2.0f * Q);
        float b0 = 1.0f + alpha * A;
        float b1 = -2.0f * cosW;
        float b2 = 1.0f - alpha * A;
        float a0 = 1.0f + alpha / A;
        float a1 = -2.0f * cosW;
        float a2 = 1.0f - alpha / A;
        return new float[]{ b0/a0, b1/a0, b2/a0, a1/a0, a2/a0 };
    }
}
