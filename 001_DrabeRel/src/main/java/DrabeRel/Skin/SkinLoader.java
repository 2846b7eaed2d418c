/*
 * Manages UI colour-and-font themes stored as one properties file per subfolder of a skins folder
 * under the working directory. listSkins scans those subfolders and reads only each display name;
 * load parses a full file into a SkinTheme, and save writes a SkinTheme back in UTF-8 with the
 * same key set. Every value load reads falls back to whatever the new SkinTheme already holds, so
 * a partial file still gives a complete theme. installBundledSkins builds themes from a static
 * table and writes them through save only where no properties file exists yet. The key strings in
 * load and save must stay identical, or a saved value will not be read back.
 */
package DrabeRel.Skin;

import java.awt.Color;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Properties;

/**
 * Reads/writes skin folders on disk.
 *
 * Directory layout:
 *   <user.dir>/skins/
 *     <skin folder>/   ← skin.properties inside
 *     … any number of skins …
 *
 * Each skin folder is self-contained. To add a new skin:
 *   1. Create a subfolder under skins/
 *   2. Copy any bundled skin's skin.properties into it
 *   3. Edit the values — done!
 *
 * Bundled skins are written to disk when their skin.properties is missing.
 */
public class SkinLoader {

    /**
     * Resolved against the user.dir system property by skinsRoot, so the folder read and written
     * depends on the directory the program was launched from.
     */
    public static final String SKINS_DIR  = "skins";
    /**
     * A folder counts as a skin only if this file exists in it; load returns an all-default theme
     * when it is absent.
     */
    public static final String SKIN_FILE  = "skin.properties";

    // ── Skin entry (dir name + display name) ─────────────────────────────

    public static class SkinEntry {
        /**
         * The display name may be the folder name itself when readNameFast finds no skin.name
         * line.
         */
        public final String name;     // display name from skin.properties
        public final String dirName;  // folder name on disk
        public final File   dir;
        public final File   previewFile; // skins/<dirName>/preview.png, or null if absent

        public SkinEntry(String name, String dirName, File dir) {
            this.name    = name;
            this.dirName = dirName;
            this.dir     = dir;
            // The existence check runs once, here, so a preview image added later is only seen by
            // entries built on the next listSkins call.
            File p = new File(dir, "preview.png");
            this.previewFile = p.exists() ? p : null;
        }

        /**
         * Returns the display name, so any component that renders entries through toString shows
         * that name rather than the folder.
         */
        @Override public String toString() { return name; }
    }

    // ── List & load ───────────────────────────────────────────────────────

    public static List<SkinEntry> listSkins() {
        // Always returns a list, never null; it is empty when the skins folder is missing or
        // cannot be listed.
        List<SkinEntry> list = new ArrayList<>();
        File skinsRoot = skinsRoot();
        if (!skinsRoot.isDirectory()) return list;
        // listFiles returns null on an I/O error, which the next check turns into an empty result.
        File[] dirs = skinsRoot.listFiles(File::isDirectory);
        if (dirs == null) return list;
        // Case-insensitive sort by folder name, so "alpha" comes before "Beta"; the display names
        // play no part in the order.
        Arrays.sort(dirs, Comparator.comparing(File::getName, String.CASE_INSENSITIVE_ORDER));
        for (File d : dirs) {
            File props = new File(d, SKIN_FILE);
            // Subfolders without a properties file are skipped silently.
            if (props.exists()) {
                String name = readNameFast(props, d.getName());
                list.add(new SkinEntry(name, d.getName(), d));
            }
        }
        return list;
    }

    /**
     * Never throws: a missing or unreadable file gives a SkinTheme with only its constructor
     * defaults.
     */
    public static SkinTheme load(File skinDir) {
        SkinTheme t = new SkinTheme();
        File props = new File(skinDir, SKIN_FILE);
        if (!props.exists()) return t;   // missing file → defaults
        Properties p = new Properties();
        // Reads through an explicit UTF-8 reader to match the encoding save writes with;
        // Properties.load on a raw stream would assume ISO-8859-1.
        try (Reader r = new InputStreamReader(new FileInputStream(props), "UTF-8")) {
            p.load(r);
        } catch (Exception e) {
            System.err.println("SkinLoader: could not read " + props + " — " + e.getMessage());
            // Values that were read before the failure are discarded, because no field has been
            // assigned yet.
            return t;
        }

        // Each lookup passes the field's current value as the fallback, so a key that is absent,
        // blank or unparseable leaves the default in place.
        t.name    = str(p, "skin.name",    t.name);
        t.author  = str(p, "skin.author",  t.author);
        t.version = str(p, "skin.version", t.version);

        // Colour parsing is delegated to SkinTheme.parseColor, which alone decides what text is
        // accepted and when the fallback is used.
        t.vfdOn    = col(p, "color.vfd.on",    t.vfdOn);
        t.vfdOff   = col(p, "color.vfd.off",   t.vfdOff);
        t.vfdBg    = col(p, "color.vfd.bg",    t.vfdBg);
        t.vfdGlow  = col(p, "color.vfd.glow",  t.vfdGlow);
        t.vfdGlow2 = col(p, "color.vfd.glow2", t.vfdGlow2);
        t.vfdBorder= col(p, "color.vfd.border", t.vfdBorder);
        t.vfdFillerOn   = col(p, "color.vfd.filler.on",   t.vfdFillerOn);
        t.vfdFillerGlow = col(p, "color.vfd.filler.glow", t.vfdFillerGlow);

        t.panelBg     = col(p, "color.panel.bg",     t.panelBg);
        t.panelBgDark = col(p, "color.panel.bg.dark", t.panelBgDark);
        t.panelBorder = col(p, "color.panel.border",  t.panelBorder);
        t.rowBorder   = col(p, "color.row.border",    t.rowBorder);
        t.accentLeft  = col(p, "color.accent.left",   t.accentLeft);
        t.accentMid   = col(p, "color.accent.mid",    t.accentMid);
        t.accentBright= col(p, "color.accent.bright", t.accentBright);

        t.textPrimary = col(p, "color.text.primary", t.textPrimary);
        t.textActive  = col(p, "color.text.active",  t.textActive);
        t.textDim     = col(p, "color.text.dim",     t.textDim);
        t.textStatus  = col(p, "color.text.status",  t.textStatus);

        t.buttonBg         = col(p, "color.button.bg",         t.buttonBg);
        t.buttonBgTop      = col(p, "color.button.bg.top",     t.buttonBgTop);
        t.buttonBd         = col(p, "color.button.border",     t.buttonBd);
        t.buttonFg         = col(p, "color.button.fg",         t.buttonFg);
        t.buttonPlayBg     = col(p, "color.button.play.bg",    t.buttonPlayBg);
        t.buttonPlayBgTop  = col(p, "color.button.play.bg.top",t.buttonPlayBgTop);
        t.buttonPlayFg     = col(p, "color.button.play.fg",    t.buttonPlayFg);
        t.buttonFillerPlayBg = col(p, "color.button.filler.bg", t.buttonFillerPlayBg);
        t.buttonFillerPlayFg = col(p, "color.button.filler.fg", t.buttonFillerPlayFg);

        t.ptcBtnBg     = col(p, "color.ptc.btn.bg",     t.ptcBtnBg);
        t.ptcBtnBgTop  = col(p, "color.ptc.btn.bg.top", t.ptcBtnBgTop);
        t.ptcBtnBd     = col(p, "color.ptc.btn.border", t.ptcBtnBd);
        t.ptcBtnFg     = col(p, "color.ptc.btn.fg",     t.ptcBtnFg);
        t.ptcBtnSelBg  = col(p, "color.ptc.btn.sel.bg", t.ptcBtnSelBg);
        t.ptcBtnSelFg  = col(p, "color.ptc.btn.sel.fg", t.ptcBtnSelFg);
        t.ptcBtnZeroBg = col(p, "color.ptc.btn.zero.bg",t.ptcBtnZeroBg);
        t.ptcLabelFg   = col(p, "color.ptc.label.fg",   t.ptcLabelFg);
        t.ptcValueFg   = col(p, "color.ptc.value.fg",   t.ptcValueFg);
        t.ptcValueBg   = col(p, "color.ptc.value.bg",   t.ptcValueBg);
        t.ptcValueBd   = col(p, "color.ptc.value.border",t.ptcValueBd);

        t.vuGreen     = col(p, "color.vu.green",     t.vuGreen);
        t.vuYellow    = col(p, "color.vu.yellow",    t.vuYellow);
        t.vuRed       = col(p, "color.vu.red",       t.vuRed);
        t.vuBg        = col(p, "color.vu.bg",        t.vuBg);
        t.vuGrid      = col(p, "color.vu.grid",      t.vuGrid);
        t.vuPeak      = col(p, "color.vu.peak",      t.vuPeak);
        t.vuThreshold = col(p, "color.vu.threshold", t.vuThreshold);

        t.eqBg        = col(p, "color.eq.bg",        t.eqBg);
        t.eqBorder    = col(p, "color.eq.border",    t.eqBorder);
        t.eqFillPos   = col(p, "color.eq.fill.pos",  t.eqFillPos);
        t.eqFillNeg   = col(p, "color.eq.fill.neg",  t.eqFillNeg);
        t.eqThumb     = col(p, "color.eq.thumb",     t.eqThumb);
        t.eqLabel     = col(p, "color.eq.label",     t.eqLabel);

        t.waveformBg        = col(p, "color.wave.bg",          t.waveformBg);
        t.waveformPlayed    = col(p, "color.wave.played",       t.waveformPlayed);
        t.waveformUnplayed  = col(p, "color.wave.unplayed",     t.waveformUnplayed);
        t.waveformPlayhead  = col(p, "color.wave.playhead",     t.waveformPlayhead);
        t.waveformPlayedTint= col(p, "color.wave.played.tint",  t.waveformPlayedTint);

        t.rowActiveBg = col(p, "color.row.active.bg", t.rowActiveBg);
        t.rowAltBg    = col(p, "color.row.alt.bg",    t.rowAltBg);

        t.fontVfd      = str(p, "font.vfd",      t.fontVfd);
        // Goes through intVal, so a value such as "14pt" keeps the default size instead of failing
        // the whole load.
        t.fontVfdSize  = intVal(p, "font.vfd.size", t.fontVfdSize);
        t.fontUi       = str(p, "font.ui",       t.fontUi);

        return t;
    }

    /** Convenience: load by dir name (relative to skins/). */
    public static SkinTheme loadByDirName(String dirName) {
        // A folder name that does not exist under skins still yields a default theme, because load
        // checks for the file first.
        return load(new File(skinsRoot(), dirName));
    }

    // ── Save ──────────────────────────────────────────────────────────────

    public static void save(SkinTheme t, File skinDir) throws IOException {
        // The mkdirs result is ignored; if the folder cannot be created, the FileOutputStream
        // below throws and the IOException reaches the caller.
        skinDir.mkdirs();
        File props = new File(skinDir, SKIN_FILE);
        Properties p = new Properties();

        // Properties rejects null values, so name, author, version and both font names must be
        // non-null before calling save.
        p.setProperty("skin.name",    t.name);
        p.setProperty("skin.author",  t.author);
        p.setProperty("skin.version", t.version);

        // Colours are written through SkinTheme.toHex, the text form load's parseColor is expected
        // to read back.
        p.setProperty("color.vfd.on",         SkinTheme.toHex(t.vfdOn));
        p.setProperty("color.vfd.off",         SkinTheme.toHex(t.vfdOff));
        p.setProperty("color.vfd.bg",          SkinTheme.toHex(t.vfdBg));
        p.setProperty("color.vfd.glow",        SkinTheme.toHex(t.vfdGlow));
        p.setProperty("color.vfd.glow2",       SkinTheme.toHex(t.vfdGlow2));
        p.setProperty("color.vfd.border",      SkinTheme.toHex(t.vfdBorder));
        p.setProperty("color.vfd.filler.on",   SkinTheme.toHex(t.vfdFillerOn));
        p.setProperty("color.vfd.filler.glow", SkinTheme.toHex(t.vfdFillerGlow));

        p.setProperty("color.panel.bg",        SkinTheme.toHex(t.panelBg));
        p.setProperty("color.panel.bg.dark",   SkinTheme.toHex(t.panelBgDark));
        p.setProperty("color.panel.border",    SkinTheme.toHex(t.panelBorder));
        p.setProperty("color.row.border",      SkinTheme.toHex(t.rowBorder));
        p.setProperty("color.accent.left",     SkinTheme.toHex(t.accentLeft));
        p.setProperty("color.accent.mid",      SkinTheme.toHex(t.accentMid));
        p.setProperty("color.accent.bright",   SkinTheme.toHex(t.accentBright));

        p.setProperty("color.text.primary",    SkinTheme.toHex(t.textPrimary));
        p.setProperty("color.text.active",     SkinTheme.toHex(t.textActive));
        p.setProperty("color.text.dim",        SkinTheme.toHex(t.textDim));
        p.setProperty("color.text.status",     SkinTheme.toHex(t.textStatus));

        p.setProperty("color.button.bg",          SkinTheme.toHex(t.buttonBg));
        p.setProperty("color.button.bg.top",      SkinTheme.toHex(t.buttonBgTop));
        p.setProperty("color.button.border",      SkinTheme.toHex(t.buttonBd));
        p.setProperty("color.button.fg",          SkinTheme.toHex(t.buttonFg));
        p.setProperty("color.button.play.bg",     SkinTheme.toHex(t.buttonPlayBg));
        p.setProperty("color.button.play.bg.top", SkinTheme.toHex(t.buttonPlayBgTop));
        p.setProperty("color.button.play.fg",     SkinTheme.toHex(t.buttonPlayFg));
        p.setProperty("color.button.filler.bg",   SkinTheme.toHex(t.buttonFillerPlayBg));
        p.setProperty("color.button.filler.fg",   SkinTheme.toHex(t.buttonFillerPlayFg));

        p.setProperty("color.ptc.btn.bg",         SkinTheme.toHex(t.ptcBtnBg));
        p.setProperty("color.ptc.btn.bg.top",     SkinTheme.toHex(t.ptcBtnBgTop));
        p.setProperty("color.ptc.btn.border",     SkinTheme.toHex(t.ptcBtnBd));
        p.setProperty("color.ptc.btn.fg",         SkinTheme.toHex(t.ptcBtnFg));
        p.setProperty("color.ptc.btn.sel.bg",     SkinTheme.toHex(t.ptcBtnSelBg));
        p.setProperty("color.ptc.btn.sel.fg",     SkinTheme.toHex(t.ptcBtnSelFg));
        p.setProperty("color.ptc.btn.zero.bg",    SkinTheme.toHex(t.ptcBtnZeroBg));
        p.setProperty("color.ptc.label.fg",       SkinTheme.toHex(t.ptcLabelFg));
        p.setProperty("color.ptc.value.fg",       SkinTheme.toHex(t.ptcValueFg));
        p.setProperty("color.ptc.value.bg",       SkinTheme.toHex(t.ptcValueBg));
        p.setProperty("color.ptc.value.border",   SkinTheme.toHex(t.ptcValueBd));

        p.setProperty("color.vu.green",     SkinTheme.toHex(t.vuGreen));
        p.setProperty("color.vu.yellow",    SkinTheme.toHex(t.vuYellow));
        p.setProperty("color.vu.red",       SkinTheme.toHex(t.vuRed));
        p.setProperty("color.vu.bg",        SkinTheme.toHex(t.vuBg));
        p.setProperty("color.vu.grid",      SkinTheme.toHex(t.vuGrid));
        p.setProperty("color.vu.peak",      SkinTheme.toHex(t.vuPeak));
        p.setProperty("color.vu.threshold", SkinTheme.toHex(t.vuThreshold));

        p.setProperty("color.eq.bg",        SkinTheme.toHex(t.eqBg));
        p.setProperty("color.eq.border",    SkinTheme.toHex(t.eqBorder));
        p.setProperty("color.eq.fill.pos",  SkinTheme.toHex(t.eqFillPos));
        p.setProperty("color.eq.fill.neg",  SkinTheme.toHex(t.eqFillNeg));
        p.setProperty("color.eq.thumb",     SkinTheme.toHex(t.eqThumb));
        p.setProperty("color.eq.label",     SkinTheme.toHex(t.eqLabel));

        p.setProperty("color.wave.bg",         SkinTheme.toHex(t.waveformBg));
        p.setProperty("color.wave.played",      SkinTheme.toHex(t.waveformPlayed));
        p.setProperty("color.wave.unplayed",    SkinTheme.toHex(t.waveformUnplayed));
        p.setProperty("color.wave.playhead",    SkinTheme.toHex(t.waveformPlayhead));
        p.setProperty("color.wave.played.tint", SkinTheme.toHex(t.waveformPlayedTint));

        p.setProperty("color.row.active.bg", SkinTheme.toHex(t.rowActiveBg));
        p.setProperty("color.row.alt.bg",    SkinTheme.toHex(t.rowAltBg));

        p.setProperty("font.vfd",      t.fontVfd);
        // Written as a plain decimal string so intVal can parse it on load.
        p.setProperty("font.vfd.size", String.valueOf(t.fontVfdSize));
        p.setProperty("font.ui",       t.fontUi);

        // The file is overwritten as a whole; Properties.store adds a comment line and a timestamp
        // and does not keep keys in any fixed order.
        try (Writer w = new OutputStreamWriter(new FileOutputStream(props), "UTF-8")) {
            p.store(w, "QUP Karaoke Engine skin — edit colors as #RRGGBB hex values");
        }
    }

    // ── Install bundled skins ─────────────────────────────────────────────

    public static void installBundledSkins() {
        // Only a missing properties file triggers a write, so edited bundled skins are never
        // overwritten; deleting the file restores the built-in version on the next call.
        for (SkinDef d : BUNDLED_SKINS) {
            File dir   = new File(skinsRoot(), d.getDirName());
            File props = new File(dir, SKIN_FILE);
            if (!props.exists()) {
                try {
                    SkinTheme t = d.build();
                    save(t, dir);
                    System.out.println("SkinLoader: installed bundled skin → " + dir.getName());
                } catch (Exception e) {
                    System.err.println("SkinLoader: failed to install " + d.getDirName() + " — " + e);
                }
            }
        }
    }

    // ── Utilities ─────────────────────────────────────────────────────────

    private static File skinsRoot() {
        // Recomputed on each call, so a change to user.dir at runtime changes where every method
        // looks.
        return new File(System.getProperty("user.dir"), SKINS_DIR);
    }

    /** Quick name-only read — avoids loading the full properties file during browsing. */
    private static String readNameFast(File props, String fallback) {
        // Decodes with the platform default charset through FileReader, while load uses UTF-8, so
        // names outside ASCII may read differently here than in load.
        try (BufferedReader br = new BufferedReader(new FileReader(props))) {
            String line;
            while ((line = br.readLine()) != null) {
                line = line.trim();
                // Matches both "skin.name=Foo" and "skin.name = Foo" after trimming; in either
                // case the text after the first '=' is trimmed, giving "Foo", and the first
                // matching line wins.
                if (line.startsWith("skin.name=") || line.startsWith("skin.name =")) {
                    int eq = line.indexOf('=');
                    return line.substring(eq + 1).trim();
                }
            }
        } catch (Exception ignored) {
            // Any read error falls through to the folder-name fallback, so browsing never fails
            // because of one bad file.
            System.err.println("[WARN] Caught " + ignored.getMessage());
        }
        return fallback;
    }

    private static Color col(Properties p, String key, Color fallback) {
        // A null from getProperty is passed straight to parseColor, which then decides between the
        // parsed value and the fallback.
        return SkinTheme.parseColor(p.getProperty(key), fallback);
    }

    private static String str(Properties p, String key, String fallback) {
        String v = p.getProperty(key);
        // A blank value counts as missing, and a real value is trimmed, so "  Night  " becomes
        // "Night".
        return (v != null && !v.isBlank()) ? v.trim() : fallback;
    }

    private static int intVal(Properties p, String key, int fallback) {
        String v = p.getProperty(key);
        // Non-numeric or out-of-range text hits the catch and returns the fallback, as a missing
        // key does.
        if (v == null) return fallback;
        try { return Integer.parseInt(v.trim()); } catch (Exception e) { return fallback; }
    }

    /** A skin definition that can be written to its own folder. */
    private interface SkinDef {
        /**
         * Lets installBundledSkins treat every table entry the same way: a target folder name plus
         * a factory for a fresh theme.
         */
        String getDirName();
        SkinTheme build();
    }

    // ── Bundled skin definitions ─────────────────────────────────────────
    // dir, name, vfdOn, vfdOff, vfdBg, accentMid, accentBright, filler

    private static final BundledSkin[] BUNDLED_SKINS = {
        new BundledSkin("ead_ovation",              "EAD Ovation",               0x88CCFF, 0x001828, 0x010408, 0x3366CC, 0x6699FF, 0x1A3A66),
        new BundledSkin("pioneer_vsx9300",          "Pioneer VSX-9300",           0xB8D8FF, 0x000C1A, 0x010306, 0xCC5500, 0xFF7722, 0x5577AA),
        new BundledSkin("jvc_rx1010",               "JVC RX-1010VTN",             0x00FFEE, 0x001A18, 0x000A09, 0x00AAAA, 0x00DDCC, 0x008877),
        new BundledSkin("akai_aa35",                "Akai AA-A35",                0x44EE66, 0x021008, 0x020904, 0x666050, 0x777060, 0x228844),
        new BundledSkin("sony_strav850",            "Sony STR-AV850",             0xFFAA00, 0x180800, 0x060300, 0x888888, 0xAAAAAA, 0x886600),
        new BundledSkin("toshiba_rd2000",           "Toshiba RD-2000",            0xCC88FF, 0x0E0114, 0x06010A, 0x440088, 0xAA44FF, 0x663388),
        new BundledSkin("kenwood_krv106",           "Kenwood KR-V106",            0xDDEEFF, 0x020406, 0x010406, 0x2255AA, 0x66AAFF, 0x446688),
        new BundledSkin("pioneer_vsx4000",          "Pioneer VSX-4000",           0xAADDFF, 0x010306, 0x010306, 0xCC5500, 0xFF8800, 0x5577AA),
        new BundledSkin("akai_ea7",                 "Akai EA-A7",                 0x44EE66, 0x020904, 0x020904, 0x666050, 0x777060, 0x228844),
        new BundledSkin("technics_scch900",         "Technics SC-CH900",          0x00E8C0, 0x000A08, 0x000A08, 0x777070, 0xAAA8A0, 0x008877),
        new BundledSkin("fisher_z1",                "Fisher Z1",                  0xFF6600, 0x060200, 0x060200, 0xAA6600, 0xFFCC44, 0x883300),
        new BundledSkin("sony_tae2000esd",          "Sony TA-E2000ESD",           0x55EE88, 0x020A04, 0x020A04, 0x00CC44, 0x00FF66, 0x228844),
        new BundledSkin("sony_strd1011s",           "Sony STR-D1011S",            0xCCFFAA, 0x030804, 0x030804, 0x228800, 0x44CC00, 0x558800),
        new BundledSkin("nakamichi_re1",            "Nakamichi RE-1",             0xFF4400, 0x080100, 0x080100, 0x5A0000, 0xFF2200, 0xAA2200),
    };

    /**
     * Holds the folder, the display name and six 0xRRGGBB values in table order; build derives
     * further colours from them, and every other field keeps the SkinTheme default.
     */
    private static class BundledSkin implements SkinDef {
        final String dirName, displayName;
        final int vfdOnRgb, vfdOffRgb, vfdBgRgb, accentMidRgb, accentBrightRgb, fillerRgb;

        BundledSkin(String dir, String name, int vfdOn, int vfdOff, int vfdBg,
                    int accentMid, int accentBright, int filler) {
            this.dirName = dir; this.displayName = name;
            this.vfdOnRgb = vfdOn; this.vfdOffRgb = vfdOff; this.vfdBgRgb = vfdBg;
            this.accentMidRgb = accentMid; this.accentBrightRgb = accentBright; this.fillerRgb = filler;
        }
        @Override public String   getDirName() { return dirName; }
        /**
         * Builds a new SkinTheme on each call, so the saved theme shares no state with other
         * themes; author, version and fonts stay at their defaults.
         */
        @Override public SkinTheme build() {
            SkinTheme t = new SkinTheme();
            t.name = displayName;
            t.vfdOn      = new Color(vfdOnRgb);
            t.vfdOff     = new Color(vfdOffRgb);
            t.vfdBg      = new Color(vfdBgRgb);
            // Both glow shades are the on-colour darkened by blend: a channel of 200 becomes 170
            // at 0.85 and 80 at 0.40.
            t.vfdGlow    = blend(new Color(vfdOnRgb), 0.85f);
            t.vfdGlow2   = blend(new Color(vfdOnRgb), 0.40f);
            t.accentMid    = new Color(accentMidRgb);
            t.accentBright = new Color(accentBrightRgb);
            t.vfdFillerOn  = new Color(fillerRgb);
            // The filler glow is the filler colour at half strength, so a channel of 136 becomes
            // 68.
            t.vfdFillerGlow= blend(new Color(fillerRgb), 0.50f);
            // The play-button text, waveform playhead, status text and active text all take the
            // unscaled on-colour, so a bundled skin uses one hue for these indicators.
            t.buttonPlayFg    = new Color(vfdOnRgb);
            t.waveformPlayhead= new Color(vfdOnRgb);
            // A quarter-strength on-colour, dark enough to sit behind lighter text in a selected
            // button.
            t.ptcBtnSelBg     = blend(new Color(vfdOnRgb), 0.25f);
            t.textStatus      = new Color(vfdOnRgb);
            t.textActive      = new Color(vfdOnRgb);
            // Mid-level VFD text — dimmer than full vfdOn
            t.textPrimary     = blend(new Color(vfdOnRgb), 0.55f);
            return t;
        }
        /** Scales each RGB channel by the given factor. */
        private Color blend(Color c, float a) {
            // Each channel is multiplied and truncated, e.g. 255 at 0.55 gives 140.25, then 140;
            // the min(255) clamp only matters for factors above 1, and the result is fully opaque.
            return new Color(
                Math.min(255, (int)(c.getRed()   * a)),
                Math.min(255, (int)(c.getGreen() * a)),
                Math.min(255, (int)(c.getBlue()  * a)));
        }
    }
}
