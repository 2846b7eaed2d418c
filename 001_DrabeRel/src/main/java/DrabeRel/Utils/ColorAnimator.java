package DrabeRel.Utils;

import java.awt.Color;

/**
 * Computes a per-character {@link Color} for animated lyrics, given a
 * {@link Mode}, an elapsed time and a character index.
 *
 * <p>Every mode is a pure function of its arguments (index, time, speed and
 * the supplied colours), never of any instance state, so the same lyric line
 * at the same moment always gets identical colours.</p>
 *
 * <p>Speed is clamped to {@code 1..10}. The random-looking modes (fire, ice,
 * matrix, party) advance in discrete time steps whose rate scales with
 * {@code speed}, and derive their randomness from a stateless hash of
 * {@code (index, step)}.</p>
 *
 * <p>Modes are selected by the (case-insensitive) enum name.</p>
 */
public class ColorAnimator {

    public enum Mode {
        /** No animation — {@code baseColor}. */
        STATIC,
        /** Whole line walks the rainbow. */
        RAINBOW_CYCLE,
        /** Rainbow offset by character index. */
        RAINBOW_WAVE,
        /** Stepped fire palette (red/orange/yellow) seeded per (index, step). */
        FIRE,
        /** Stepped ice palette (white/light-blue/cyan) seeded per (index, step). */
        ICE,
        /** Sinusoidal brightness pulse of {@code baseColor}. */
        NEON_PULSE,
        /** Stepped Matrix green shower — random bright vs dark green per glyph. */
        MATRIX_GREEN,
        /** Gold with a sparkling highlight that slides along the glyphs. */
        GOLD_SHIMMER,
        /** Stepped random hue per glyph — party lights. */
        PARTY,
        /** {@code baseColor} ↔ {@code endColor} gradient sweeping across glyphs. */
        GRADIENT_SCROLL;

        /**
         * Parse a configuration string to a mode; {@link #STATIC} on anything
         * unrecognised.
         */
        public static Mode parse(String s) {
            if (s == null) return STATIC;
            try {
                return Mode.valueOf(s.trim().toUpperCase());
            } catch (Exception ex) {
                return STATIC;
            }
        }
    }

    /**
     * The colour for one character of one line.
     *
     * @param mode      one of {@link Mode}
     * @param baseColor base colour: the static colour, the neon pulse colour,
     *                  and one end of the gradient
     * @param endColor  the other gradient end (other modes ignore it)
     * @param index     character index within the line (0-based)
     * @param len       total characters in the line (for gradient position)
     * @param timeMs    elapsed wall time in ms (stepped modes quantize this)
     * @param speed     animation speed {@code 1..10}
     */
    public static Color getColor(Mode mode, Color baseColor, Color endColor,
                                 int index, int len, long timeMs, int speed) {
        if (mode == null) mode = Mode.STATIC;
        if (baseColor == null) baseColor = Color.ORANGE;
        if (endColor == null) endColor = Color.WHITE;
        // speed clamped to 1..10
        double s = Math.max(1, Math.min(10, speed));
        // Elapsed time in seconds; the stepped modes quantize it further.
        double t = timeMs / 1000.0;

        switch (mode) {
            case STATIC:
                return baseColor;

            case RAINBOW_CYCLE: {
                float hue = (float) ((t * 0.12 * s) % 1.0);
                if (hue < 0) hue += 1f;
                return Color.getHSBColor(hue, 1f, 1f);
            }
            case RAINBOW_WAVE: {
                // Per-character hue offset
                float hue = (float) (((index / 12.0) + t * 0.12 * s) % 1.0);
                if (hue < 0) hue += 1f;
                return Color.getHSBColor(hue, 1f, 1f);
            }

            // ---- per-character effects -------------------------------------
            case FIRE: {
                int step = (int) (t * 6.0 * s);
                long seed = (index * 2654435761L) ^ (step * 7919L);
                double r = pseudoRandom(seed);
                if (r < 0.33) return new Color(0xFF, 0x33, 0x00); // red
                if (r < 0.66) return new Color(0xFF, 0x88, 0x00); // orange
                return new Color(0xFF, 0xD5, 0x00);               // yellow
            }
            case ICE: {
                int step = (int) (t * 4.0 * s);
                long seed = (index * 2246822519L) ^ (step * 104729L);
                double r = pseudoRandom(seed);
                if (r < 0.33) return Color.WHITE;
                if (r < 0.66) return new Color(0xAA, 0xDD, 0xFF);
                return new Color(0x00, 0xCC, 0xFF);
            }
            case NEON_PULSE: {
                double pulse = 0.55 + 0.45 * Math.sin(t * 2.2 * s / 3.0);
                return scale(baseColor, (float) pulse);
            }
            case MATRIX_GREEN: {
                int step = (int) (t * 10.0 * s);
                long seed = (index * 2166136261L) ^ (step * 16777619L);
                double r = pseudoRandom(seed);
                return r < 0.15 ? new Color(0x00, 0xFF, 0x00) : new Color(0x00, 0x33, 0x00);
            }
            case GOLD_SHIMMER: {
                Color gold = new Color(0xE6, 0xB8, 0x00);
                double pos = (t * 0.45 * s) % 1.0;
                double frac = (len > 1) ? (double) index / (len - 1) : 0.0;
                double d = Math.abs(frac - pos);
                if (d < 0.08) return Color.WHITE;                 // sparkle core
                if (d < 0.14) return new Color(0xFF, 0xF0, 0xA0); // halo
                return gold;
            }
            case PARTY: {
                int step = (int) (t * 8.0 * s);
                long seed = (index * 0x9E3779B97F4A7C15L) ^ (step * 0xBF58476D1CE4E5B9L);
                float hue = (float) pseudoRandom(seed);
                return Color.getHSBColor(hue, 1f, 1f);
            }

            // ---- bi-colour gradient that travels --------------------------
            case GRADIENT_SCROLL: {
                if (len <= 1) return baseColor;
                // Triangle-wave the travelling offset so it sweeps a to b and
                // back (no hard wrap), position normalised over the line.
                double pos = ((index + t * 6.0 * s) / len);
                double frac = (pos % 1.0 + 1.0) % 1.0;
                frac = (frac < 0.5) ? (frac * 2.0) : ((1.0 - frac) * 2.0);
                return blend(baseColor, endColor, (float) frac);
            }
            default:
                return baseColor;
        }
    }

    /**
     * Stateless xorshift pseudo-random double in [0,1). Pure function of
     * {@code seed}: no state, so it is thread-safe.
     */
    private static double pseudoRandom(long seed) {
        long x = (seed == 0L) ? 0x9E3779B97F4A7C15L : seed; // guard xorshift's zero fixed point
        x ^= (x << 13);
        x ^= (x >>> 7);
        x ^= (x << 17);
        double d = ((x >>> 11) & 0x1FFFFFFFFFFFFFL) / (double) (1L << 53);
        if (d < 0) d += 1.0; // defensive: any edge case still lands in [0,1)
        return d;
    }

    /** Scale a colour's brightness by {@code mul} in [0,1+] (alpha preserved). */
    private static Color scale(Color c, float mul) {
        int r = clampByte((int) (c.getRed() * mul));
        int g = clampByte((int) (c.getGreen() * mul));
        int b = clampByte((int) (c.getBlue() * mul));
        return new Color(r, g, b, c.getAlpha());
    }

    private static Color blend(Color a, Color b, float t) {
        if (t < 0f) t = 0f; else if (t > 1f) t = 1f;
        int r = (int) (a.getRed() + (b.getRed() - a.getRed()) * t);
        int g = (int) (a.getGreen() + (b.getGreen() - a.getGreen()) * t);
        int bl = (int) (a.getBlue() + (b.getBlue() - a.getBlue()) * t);
        return new Color(clampByte(r), clampByte(g), clampByte(bl));
    }

    private static int clampByte(int v) {
        return v < 0 ? 0 : (v > 255 ? 255 : v);
    }
}
