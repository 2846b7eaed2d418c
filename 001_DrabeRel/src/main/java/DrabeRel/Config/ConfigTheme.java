/*
 * Shared palette and fonts for the Swing config screens, held as static constants with no
 * behaviour. The alias group points at the same Color objects as the base constants, so changing a
 * base colour carries to its aliases; for example panelBgDark follows BG_DARK, which
 * BribeConfigPane uses for its table header, and BG_ROW_ALT colours that table's selected rows.
 */
package DrabeRel.Config;

import java.awt.Color;
import java.awt.Font;

/**
 * Shared colour and font constants for the Swing config panels.
 *
 * Palette: white backgrounds, dark text, light-grey chrome.
 */
public final class ConfigTheme {

    /**
     * Private constructor, so the class serves only as a holder of constants.
     */
    private ConfigTheme() {}

    // ── Backgrounds ──────────────────────────────────────────────────────────
    public static final Color BG            = new Color(0xF0, 0xF0, 0xF0);
    public static final Color BG_CONTENT    = new Color(0xFF, 0xFF, 0xFF);
    public static final Color BG_DARK       = new Color(0xE0, 0xE0, 0xE0);
    public static final Color BG_HEADER     = new Color(0xD4, 0xE4, 0xF4);
    public static final Color BG_ROW_ALT    = new Color(0xF5, 0xF8, 0xFF);
    public static final Color BG_SEL        = new Color(0x06, 0x63, 0xC0); // selection blue
    public static final Color BG_FIELD      = new Color(0xFF, 0xFF, 0xFF);
    public static final Color BG_DISABLED   = new Color(0xEB, 0xEB, 0xEB);

    // ── Foregrounds ──────────────────────────────────────────────────────────
    public static final Color FG            = new Color(0x1E, 0x1E, 0x1E); // primary text
    public static final Color FG_DIM        = new Color(0x66, 0x66, 0x66);
    public static final Color FG_SEL        = new Color(0xFF, 0xFF, 0xFF); // on selection
    /**
     * Header, accent and active foregrounds all reuse FG, so they render identically to primary
     * text, and so do the aliases built on them.
     */
    public static final Color FG_HEADER     = FG;
    public static final Color FG_ACCENT     = FG;
    public static final Color FG_ACTIVE     = FG;
    public static final Color FG_DISABLED   = new Color(0xAA, 0xAA, 0xAA);

    // ── Borders ──────────────────────────────────────────────────────────────
    public static final Color BORDER        = new Color(0xC0, 0xC0, 0xC0);
    public static final Color BORDER_DARK   = new Color(0xA0, 0xA0, 0xA0);

    // ── Aliases ───────────────────────────────────────────────────────────────
    public static final Color panelBg       = BG_CONTENT;
    /**
     * Each alias must stay below the constant it names, since Java rejects forward references to
     * static fields in static initialisers.
     */
    public static final Color panelBgDark   = BG_DARK;
    public static final Color panelBorder   = BORDER;
    public static final Color textPrimary   = FG;
    public static final Color textActive    = FG_ACTIVE;
    public static final Color textDim       = FG_DIM;
    public static final Color rowActiveBg   = BG_SEL;
    public static final Color buttonBg      = BG_DARK;
    public static final Color vfdOn         = FG_ACTIVE;
    public static final Color vuGreen       = new Color(0x22, 0x88, 0x22);

    // ── Fonts ─────────────────────────────────────────────────────────────────
    public static final Font FONT_LABEL  = new Font("SansSerif", Font.PLAIN, 12);
    /**
     * Fonts use the logical SansSerif family, which Java maps to an installed font on each
     * platform.
     */
    public static final Font FONT_HEADER = new Font("SansSerif", Font.BOLD,  12);
    public static final Font FONT_SMALL  = new Font("SansSerif", Font.PLAIN, 11);
}
