/*
 * Holds the colors, fonts and metadata used to paint the player's UI, as public mutable fields
 * that callers read from one shared instance returned by get(). A static block copies a saved list
 * font size from user preferences into the default instance once, at class load. setActive swaps
 * in another theme, and get() then returns that one; the saved size is not applied to it.
 * parseColor and toHex convert between Color objects and "#RRGGBB" text.
 */
package DrabeRel.Skin;

import java.awt.Color;
import java.util.prefs.Preferences;

/**
 * EAD Ovation theme — the default skin.
 *
 * All color, font, and style values live here as public fields.
 */
public class SkinTheme {

    // ── VFD Score Display ────────────────────────────────────────────────────
    public Color vfdOn       = new Color(0x88CCFF);
    public Color vfdOff      = new Color(0x001828);
    public Color vfdBg       = new Color(0x010408);
    public Color vfdGlow     = new Color(0x60B4FF);
    public Color vfdGlow2    = new Color(0x3C82FF);
    public Color vfdBorder   = new Color(0x0C1830);
    public Color vfdFillerOn = new Color(0x1A3A66);
    public Color vfdFillerGlow = new Color(0x143CA0);

    // ── Looks panel backgrounds & borders ────────────────────────────────────
    public Color panelBg     = new Color(0x0E0E10);
    public Color panelBgDark = new Color(0x080808);
    public Color panelBorder = new Color(0x1A1A22);
    public Color rowBorder   = new Color(0x161620);
    public Color accentLeft  = new Color(0x050508);
    public Color accentMid   = new Color(0x3366CC);
    public Color accentBright= new Color(0x6699FF);

    // ── Looks panel text ─────────────────────────────────────────────────────
    public Color textPrimary = new Color(0x4488CC);
    public Color textActive  = new Color(0x88CCFF);
    public Color textDim     = new Color(0x555566);
    public Color textStatus  = new Color(0x88CCFF);

    // ── Looks panel buttons ──────────────────────────────────────────────────
    public Color buttonBg          = new Color(0x161620);
    public Color buttonBgTop       = new Color(0x2A2A36);
    public Color buttonBd          = new Color(0x0A0A0E);
    public Color buttonFg          = new Color(0x55556A);
    public Color buttonPlayBg      = new Color(0x040C1C);
    public Color buttonPlayBgTop   = new Color(0x0A2040);
    public Color buttonPlayFg      = new Color(0x88CCFF);
    public Color buttonFillerPlayBg= new Color(0x030810);
    public Color buttonFillerPlayFg= new Color(0x1A3A66);

    public Color ptcBtnBg          = new Color(0x161620);
    public Color ptcBtnBgTop       = new Color(0x2A2A36);
    public Color ptcBtnBd          = new Color(0x0A0A0E);
    public Color ptcBtnFg          = new Color(0x2E2E48);
    public Color ptcBtnSelBg       = new Color(0x224488);
    public Color ptcBtnSelFg       = new Color(0xFFFFFF);
    public Color ptcBtnZeroBg      = new Color(0x151530);
    public Color ptcLabelFg        = new Color(0x4488CC);
    public Color ptcValueFg        = new Color(0x99AABB);
    public Color ptcValueBg        = new Color(0x0A0A10);
    public Color ptcValueBd        = new Color(0x141422);

    // ── VU Meters ─────────────────────────────────────────────────────────────
    public Color vuGreen    = new Color(40, 200, 60);
    public Color vuYellow   = new Color(220, 210, 0);
    public Color vuRed      = new Color(220, 40, 30);
    public Color vuBg       = new Color(18, 18, 18);
    public Color vuGrid     = new Color(50, 50, 50);
    public Color vuPeak     = new Color(255, 255, 255);
    public Color vuThreshold= new Color(0, 220, 220);

    // ── EQ / Balance panels ─────────────────────────────────────────────────
    public Color eqBg       = new Color(0x010408);
    public Color eqBorder   = new Color(0x0C1020);
    public Color eqFillPos  = new Color(0x5096FF);
    public Color eqFillNeg  = new Color(0x3264C8);
    public Color eqThumb    = new Color(170, 170, 170);
    public Color eqLabel    = new Color(0x141420);

    // ── Waveform colors ──────────────────────────────────────────────────────
    public Color waveformBg        = new Color(0x010408);
    public Color waveformPlayed    = new Color(51, 102, 187);
    public Color waveformUnplayed  = new Color(10, 20, 48);
    public Color waveformPlayhead  = new Color(136, 204, 255);
    public Color waveformPlayedTint = new Color(60, 120, 200);

    // ── Filelist row highlights ─────────────────────────────────────────────
    public Color rowActiveBg       = new Color(0x0A0A18);
    public Color rowAltBg          = new Color(0x121218);

    // ── Fonts ────────────────────────────────────────────────────────────────
    public String fontVfd     = "Courier New";
    public int    fontVfdSize = 16;
    public String fontUi      = "SansSerif";

    // ── Filelist font size ───────────────────────────────────────────────────
    public int listFontSize = 12;

    // ── Skin metadata ────────────────────────────────────────────────────────
    public String name    = "EAD Ovation";
    public String author  = "Skin Authors";
    public String version = "1.0";

    // ── Singleton ────────────────────────────────────────────────────────────
    private static SkinTheme active = new SkinTheme();

    // Restore the saved filelist font size into the default theme
    static {
        // This block must stay below the declaration of active: static initializers run in text
        // order, so moving it above would see active as null and fail.
        try {
            // The node is keyed by this class's package, so any class in the same package using
            // userNodeForPackage reads and writes the same "listFontSize" entry.
            Preferences prefs = Preferences.userNodeForPackage(SkinTheme.class);
            // A missing entry yields 12, the same as the field's declared default.
            int saved = prefs.getInt("listFontSize", 12);
            // Only the default instance receives the saved value; any later new SkinTheme() starts
            // again at 12.
            active.listFontSize = saved;
        } catch (Exception e) {
            // If the preferences store cannot be read, listFontSize keeps 12 and class loading
            // continues after this warning.
            System.err.println("[WARN] Caught " + e.getMessage());
        }
    }

    /**
     * Callers get the live instance itself, so a field assigned through it is seen by every later
     * get() caller until setActive replaces it.
     */
    public static SkinTheme get() { return active; }

    public static void setActive(SkinTheme t) {
        // Rejecting null keeps get() from ever returning null.
        if (t == null) throw new IllegalArgumentException("theme must not be null");
        active = t;
    }

    // ── Helpers ──────────────────────────────────────────────────────────────
    public static Color parseColor(String hex, Color fallback) {
        if (hex == null || hex.isBlank()) return fallback;
        try {
            // Surrounding spaces and one leading "#" are removed, e.g. " #3366CC " becomes
            // "3366CC", which parses to 0x3366CC and gives Color(51, 102, 204).
            String h = hex.trim().startsWith("#") ? hex.trim().substring(1) : hex.trim();
            // Only the low 24 bits are used, so alpha is always opaque. Text that does not parse
            // as base 16, such as a "0x" prefix or "FF3366CC" (too large for an int), returns the
            // fallback.
            return new Color(Integer.parseInt(h, 16));
        } catch (Exception e) { return fallback; }
    }

    public static String toHex(Color c) {
        // Alpha is dropped and each channel is padded to two uppercase digits, so Color(51, 102,
        // 204) gives "#3366CC", which parseColor reads back unchanged.
        return String.format("#%02X%02X%02X", c.getRed(), c.getGreen(), c.getBlue());
    }
}
