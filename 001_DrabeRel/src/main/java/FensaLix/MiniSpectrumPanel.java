package FensaLix;

import DrabeRel.Skin.SkinTheme;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.util.Random;

import javax.swing.JPanel;
import javax.swing.Timer;

/**
 * MiniSpectrumPanel — skin-aware spectrum bar.
 *
 * <p>Draws up to 32 bars with peak-hold.  Repaints at 30 FPS via the
 * animation timer.  The {@code filler} flag causes {@link SkinTheme#vfdFillerOn}
 * to be used for bar colour.
 *
 * <p>Bar colour at runtime:
 * <ul>
 *   <li>{@code isFiller=false}: {@code SkinTheme.get().vfdOn}</li>
 *   <li>{@code isFiller=true}:  {@code SkinTheme.get().vfdFillerOn}</li>
 * </ul>
 *
 * <p>Data arrives via {@link #update(float[])}.  Until data arrives, or after
 * {@link #reset()}, the panel is in demo mode (synthetic random bars).
 */
public class MiniSpectrumPanel extends JPanel {

    private static final int BARS   = 32;
    private static final int FPS    = 30;

    private final float[] heights   = new float[BARS];  // current bar height 0..1
    private final float[] peaks     = new float[BARS];  // peak indicator 0..1
    private final float[] peakHold  = new float[BARS];
    private final Random  rng       = new Random();

    private Timer    timer;
    private boolean  demoMode  = true;
    private boolean  filler    = false;

    // ── Construction ──────────────────────────────────────────────────────────
    public MiniSpectrumPanel(boolean filler) {
        this.filler = filler;
        setOpaque(true);
        setPreferredSize(new Dimension(280, 20));
        setMinimumSize(new Dimension(40, 14));
        timer = new Timer(1000 / FPS, e -> { tick(); repaint(); });
        timer.start();
    }

    // ── Public API ────────────────────────────────────────────────────────────

    /**
     * Feed spectrum magnitudes from the audio-analysis pipeline.
     *
     * @param magnitudes one value per bar (up to BARS), clamped to 0..1
     */
    public void update(float[] magnitudes) {
        demoMode = false;
        int n = Math.min(magnitudes.length, BARS);
        for (int i = 0; i < n; i++) {
            float v = Math.max(0f, Math.min(1f, magnitudes[i]));
            if (v > heights[i]) heights[i] = v; // instant rise
            if (v > peaks[i]) { peaks[i] = v; peakHold[i] = 30; }
        }
    }

    /** Reset to demo / idle mode. */
    public void reset() {
        demoMode = true;
        for (int i = 0; i < BARS; i++) {
            heights[i] = 0f; peaks[i] = 0f; peakHold[i] = 0;
        }
    }

    // ── Animation tick ────────────────────────────────────────────────────────
    private void tick() {
        if (demoMode) {
            // Gently cycle bars with smooth random walk
            for (int i = 0; i < BARS; i++) {
                float target = 0.15f + rng.nextFloat() * 0.55f;
                heights[i] = heights[i] * 0.7f + target * 0.3f;
            }
        } else {
            // Decay heights
            for (int i = 0; i < BARS; i++) {
                heights[i]  = Math.max(0f, heights[i] - 0.06f);
                if (peakHold[i] > 0) { peakHold[i]--; }
                else peaks[i] = Math.max(0f, peaks[i] - 0.02f);
            }
        }
    }

    // ── Paint ─────────────────────────────────────────────────────────────────
    @Override
    protected void paintComponent(Graphics g0) {
        Graphics2D g = (Graphics2D) g0.create();
        SkinTheme sk = SkinTheme.get();
        int w = getWidth(), h = getHeight();

        g.setColor(sk.vfdBg);
        g.fillRect(0, 0, w, h);

        Color onCol  = filler ? sk.vfdFillerOn : sk.vfdOn;
        Color offCol = sk.vfdOff;
        float barW   = (float) w / BARS;
        int   gap    = barW > 4 ? 1 : 0;

        for (int i = 0; i < BARS; i++) {
            int bx = Math.round(i * barW);
            int bw = Math.max(1, Math.round(barW) - gap);
            int bh = Math.round(heights[i] * h);

            // Inactive bar background
            g.setColor(offCol);
            g.fillRect(bx, 0, bw, h);

            // Active bar
            if (bh > 0) {
                g.setColor(onCol);
                g.fillRect(bx, h - bh, bw, bh);
            }

            // Peak indicator
            if (peaks[i] > 0.02f) {
                int py = h - Math.round(peaks[i] * h) - 1;
                g.setColor(onCol.brighter());
                g.fillRect(bx, Math.max(0, py), bw, 2);
            }
        }
        g.dispose();
    }
}
