/*
 * Draws a 22-bar spectrum and tracks the peak level of PCM pushed in by the caller. feedPCM mixes
 * each frame to mono into a 2048-sample buffer, and each time that buffer fills, analyse windows
 * and transforms it and raises the bar heights. A 30 Hz Swing timer lowers every bar a little and
 * repaints, so bars jump up and then fall back. Each feedPCM call also stores the buffer's peak in
 * dBFS, which getLevelDb reads back. On a non-filler panel that peak is also handed to the smart
 * crossfade.
 */
package FensaLix;

import DrabeRel.Main;
import DrabeRel.Skin.SkinTheme;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;

import javax.swing.JPanel;
import javax.swing.Timer;

/**
 * SpectrumPanel — FFT spectrum of the PCM the player feeds it.
 *
 * <p>16-bit signed little-endian PCM arrives via {@link #feedPCM(byte[], int)};
 * every {@code N} mono samples a Hann-windowed FFT is taken and summed into
 * log-spaced bars (40 Hz .. 16 kHz, 0 dB at the top, -60 dB at the bottom).
 * The peak level of each buffer is kept for the VU meter and, on the karaoke
 * panel, handed to the smart crossfade for its cut threshold.
 */
public class SpectrumPanel extends JPanel {

    private static final int N = 2048;
    private static final int BARS = 22;
    private static final float FLOOR_DB = -60f;

    /**
     * Selects the filler colour when painting and keeps this panel's level away from the
     * crossfade.
     */
    private final boolean filler;
    private final float[] heights = new float[BARS];
    private final float[] ring = new float[N];
    private final float[] re = new float[N];
    private final float[] im = new float[N];
    /**
     * Count of mono samples in ring. It persists across feedPCM calls, so one analysis block may
     * span several buffers.
     */
    private int fill = 0;

    private volatile float sampleRate = 44100f;
    private volatile int channels = 2;
    private volatile float levelDb = FLOOR_DB;
    private volatile long levelMs = 0L;

    public SpectrumPanel(boolean filler) {
        this.filler = filler;
        setOpaque(true);
        setPreferredSize(new Dimension(88, 12));
        new Timer(1000 / 30, e -> { tick(); repaint(); }).start();
    }

    public void setSampleRate(float sr, int ch) {
        // A rate of zero or less falls back to 44100. Channels are kept at least 1, which protects
        // the frame size and the division in feedPCM.
        sampleRate = sr > 0 ? sr : 44100f;
        channels = Math.max(1, ch);
    }

    public void feedPCM(byte[] buf, int len) {
        int ch = channels;
        int frame = 2 * ch;
        int peak = 0;
        // Only whole frames are read, and a partial frame at the end of buf is ignored. Each
        // sample is built little-endian, with the low byte masked so it is not sign-extended.
        for (int i = 0; i + frame <= len; i += frame) {
            int sum = 0;
            for (int c = 0; c < ch; c++) {
                int s = (short) ((buf[i + 2 * c + 1] << 8) | (buf[i + 2 * c] & 0xFF));
                sum += s;
                peak = Math.max(peak, Math.abs(s));
            }
            // Channels are averaged and scaled to about -1..1. For example, stereo 32767 and
            // -32768 sum to -1, giving about -0.00002.
            ring[fill++] = sum / (ch * 32768f);
            if (fill == N) {
                analyse();
                fill = 0;
            }
        }
        // A peak of 16384 gives 20*log10(0.5), about -6.0 dB, and silence gives the floor. The
        // crossfade receives this unclamped value, which can reach about -90 dB, while the meter
        // keeps it clamped at -60.
        float db = peak > 0 ? (float) (20 * Math.log10(peak / 32768.0)) : FLOOR_DB;
        levelDb = Math.max(FLOOR_DB, db);
        levelMs = System.currentTimeMillis();
        if (!filler && Main.mpg != null && Main.mpg.smartCrossfade != null)
            Main.mpg.smartCrossfade.onKaraokeLevel(db);
    }

    /** Peak level (dBFS) of the latest buffer; the floor once feeding has stopped. */
    public float getLevelDb() {
        // With no feed for 300 ms the meter reads the floor, so a stopped player leaves no stale
        // level.
        return System.currentTimeMillis() - levelMs > 300 ? FLOOR_DB : levelDb;
    }

    // ── Analysis ──────────────────────────────────────────────────────────────
    private void analyse() {
        for (int i = 0; i < N; i++) {
            // Hann window with N-1 in the denominator, so the first and last samples are weighted
            // zero.
            re[i] = ring[i] * (float) (0.5 - 0.5 * Math.cos(2 * Math.PI * i / (N - 1)));
            im[i] = 0f;
        }
        fft(re, im);
        // At 44100 Hz each bin spans about 21.5 Hz.
        float hzPerBin = sampleRate / N;
        double top = Math.min(16000.0, sampleRate / 2.0);
        for (int b = 0; b < BARS; b++) {
            // Bar edges are spaced geometrically from 40 Hz up to top. At 44.1 kHz, bar 0 runs
            // from 40 Hz to 40*400^(1/22), about 52.5 Hz. That gives lo 1 and hi 2, so the bar
            // reads bin 1 alone.
            int lo = (int) (40 * Math.pow(top / 40, (double) b / BARS) / hzPerBin);
            int hi = (int) (40 * Math.pow(top / 40, (double) (b + 1) / BARS) / hzPerBin);
            // k0 is at least 1 so the DC bin is skipped. k1 is at least k0+1 so narrow low bars
            // still read one bin, and at most N/2.
            int k0 = Math.max(1, lo), k1 = Math.min(N / 2, Math.max(k0 + 1, hi));
            double energy = 0;
            for (int k = k0; k < k1; k++)
                energy += re[k] * re[k] + im[k] * im[k];
            // a full-scale sine gives |X| = N/4 through the Hann window
            double db = 10 * Math.log10(energy / ((N / 4.0) * (N / 4.0)) + 1e-12);
            // Maps -60..0 dB onto a height of 0..1. For example, -15 dB gives 0.75.
            float v = (float) Math.max(0, Math.min(1, (db - FLOOR_DB) / -FLOOR_DB));
            // Heights only rise here. tick is what lowers them.
            if (v > heights[b])
                heights[b] = v;
        }
    }

    private static void fft(float[] re, float[] im) {
        int n = re.length;
        // Bit-reversal permutation: j holds i's bit-reversed index, advanced by a carry that runs
        // from the top bit down. Swapping only when i<j swaps each pair once. n must be a power of
        // two.
        for (int i = 1, j = 0; i < n; i++) {
            int bit = n >> 1;
            for (; (j & bit) != 0; bit >>= 1)
                j ^= bit;
            j ^= bit;
            if (i < j) {
                float t = re[i]; re[i] = re[j]; re[j] = t;
                t = im[i]; im[i] = im[j]; im[j] = t;
            }
        }
        // Iterative radix-2 butterflies, with the span doubling each pass. The negative angle
        // gives the forward transform. There is no scaling, and the twiddles are computed per k
        // without a table.
        for (int len = 2; len <= n; len <<= 1) {
            double ang = -2 * Math.PI / len;
            for (int i = 0; i < n; i += len) {
                for (int k = 0; k < len / 2; k++) {
                    float wr = (float) Math.cos(ang * k), wi = (float) Math.sin(ang * k);
                    int a = i + k, b = a + len / 2;
                    float xr = re[b] * wr - im[b] * wi, xi = re[b] * wi + im[b] * wr;
                    re[b] = re[a] - xr;
                    im[b] = im[a] - xi;
                    re[a] += xr;
                    im[a] += xi;
                }
            }
        }
    }

    private void tick() {
        for (int i = 0; i < BARS; i++)
            heights[i] = Math.max(0f, heights[i] - 0.05f);
    }

    // ── Paint ─────────────────────────────────────────────────────────────────
    @Override
    protected void paintComponent(Graphics g0) {
        Graphics2D g = (Graphics2D) g0.create();
        SkinTheme sk = SkinTheme.get();
        int w = getWidth(), h = getHeight();
        g.setColor(sk.vfdBg);
        g.fillRect(0, 0, w, h);
        Color onCol = filler ? sk.vfdFillerOn : sk.vfdOn;
        // Bars sit at rounded fractional offsets so that together they span the whole width. Each
        // bar is one pixel narrower than its slot but at least one pixel wide. The unlit top is
        // drawn in vfdOff and the lit part rises from the bottom.
        float barW = (float) w / BARS;
        for (int i = 0; i < BARS; i++) {
            int bx = Math.round(i * barW);
            int bw = Math.max(1, Math.round(barW) - 1);
            int bh = Math.round(heights[i] * h);
            g.setColor(sk.vfdOff);
            g.fillRect(bx, 0, bw, h - bh);
            g.setColor(onCol);
            g.fillRect(bx, h - bh, bw, bh);
        }
        g.dispose();
    }
}
