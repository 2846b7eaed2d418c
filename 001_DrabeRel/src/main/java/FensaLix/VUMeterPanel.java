/*
 * Draws two LED rows of peak level, karaoke on top and filler below, plus a cut-threshold marker
 * across both. A 30 Hz Swing timer pulls each level from the static spectrum panels through follow
 * and repaints. setCutThreshold only moves the marker.
 */
package FensaLix;

import DrabeRel.Main;
import DrabeRel.Skin.SkinTheme;

import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;

import javax.swing.JPanel;
import javax.swing.Timer;

/**
 * VUMeterPanel — LED peak meters for karaoke (top) and filler (bottom), -60..0
 * dBFS, with the crossfade cut threshold marked across both.
 *
 * <p>Levels come from the spectrum panels the players feed
 * ({@link Main#kjSpectrumReal}, {@link Main#flSpectrumReal}): instant rise,
 * falling back at about 45 dB/s.
 */
public class VUMeterPanel extends JPanel {

    private static final float FLOOR_DB = -60f;
    private static final int FPS = 30;

    private volatile float cutDb = -40f;
    private float kjDb = FLOOR_DB;
    private float flDb = FLOOR_DB;

    public VUMeterPanel() {
        setOpaque(true);
        setPreferredSize(new Dimension(280, 14));
        new Timer(1000 / FPS, e -> {
            kjDb = follow(kjDb, Main.kjSpectrumReal);
            flDb = follow(flDb, Main.flSpectrumReal);
            repaint();
        }).start();
    }

    public void setCutThreshold(float db) {
        cutDb = db;
        repaint();
    }

    private static float follow(float shown, SpectrumPanel sp) {
        float db = sp != null ? sp.getLevelDb() : FLOOR_DB;
        // A louder reading is taken at once. Otherwise the shown level falls 1.5 dB per tick,
        // which is 45 dB/s. A null panel reads as the floor.
        return Math.max(db, shown - 45f / FPS);
    }

    private int xOf(float db, int w) {
        // Clamps to -60..0 dB, then maps linearly onto 0..w. For example, -30 dB on a 280-pixel
        // panel gives 140.
        return Math.round((Math.max(FLOOR_DB, Math.min(0f, db)) - FLOOR_DB) / -FLOOR_DB * w);
    }

    // ── Paint ─────────────────────────────────────────────────────────────────
    @Override
    protected void paintComponent(Graphics g0) {
        Graphics2D g = (Graphics2D) g0.create();
        SkinTheme sk = SkinTheme.get();
        // Two rows, with one-pixel gaps above, between and below them.
        int w = getWidth(), h = getHeight(), rowH = Math.max(1, (h - 3) / 2);
        g.setColor(sk.vuBg);
        g.fillRect(0, 0, w, h);
        float[] rows = { kjDb, flDb };
        for (int r = 0; r < 2; r++) {
            int y = 1 + r * (rowH + 1);
            int lit = xOf(rows[r], w);
            // LEDs are 3 pixels wide every 4 pixels, and each takes its colour from the dB at its
            // left edge. Red starts at -3 dB, yellow at -12 dB, and green is below that. LEDs at
            // or past the lit width use the grid colour.
            for (int x = 0; x < w; x += 4) {
                float db = FLOOR_DB + (float) x / w * -FLOOR_DB;
                g.setColor(x >= lit ? sk.vuGrid : db >= -3f ? sk.vuRed : db >= -12f ? sk.vuYellow : sk.vuGreen);
                g.fillRect(x, y, 3, rowH);
            }
        }
        g.setColor(sk.vuThreshold);
        // The marker is 2 pixels wide, centred on the cut level and spanning both rows.
        g.fillRect(xOf(cutDb, w) - 1, 0, 2, h);
        g.dispose();
    }
}
