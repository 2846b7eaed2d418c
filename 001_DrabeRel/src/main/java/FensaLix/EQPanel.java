package FensaLix;

import DrabeRel.Main;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.geom.Path2D;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JSlider;
import javax.swing.SwingConstants;

import net.miginfocom.swing.MigLayout;

/**
 * 10-band graphic equalizer panel with LED-button layout and curve display.
 * Layout uses MigLayout with proportional band columns so the EQ scales
 * with the panel size.
 * Labels: 31, 63, 125, 250, 500, 1k, 2k, 4k, 8k, 16k
 * Range: ±12 dB (value 120 = 12.0 dB, stored in 0.1 dB steps).
 */
public class EQPanel extends JPanel {

    public static final float[] BAND_HZ = {
        31, 63, 125, 250, 500, 1000, 2000, 4000, 8000, 16000
    };

    private static final String[] LABELS = {
        "31","63","125","250","500","1k","2k","4k","8k","16k"
    };

    private static final int BANDS = BAND_HZ.length;

    private final JSlider[] sliders   = new JSlider[BANDS];

    public JSlider[] getSliders() {
        return sliders;
    }

    /** This panel has no cut slider. */
    public JSlider getCutSlider() {
        return null;
    }

    private final JLabel[]  valLabels = new JLabel[BANDS];
    private EQProcessor eqProcessor;
    private boolean enabled     = true;
    private boolean memAutoLoad = false;
    private String  currentSongHash = null;
    private boolean suppressPersist = false;  // guard: true while sliders are set programmatically

    // Skin-aware color helpers — read from the active theme when called
    private static Color sk_bg()      { return DrabeRel.Skin.SkinTheme.get().panelBg; }
    private static Color sk_sliderFg(){ return DrabeRel.Skin.SkinTheme.get().eqFillPos; }
    private static Color sk_labelFg() { return DrabeRel.Skin.SkinTheme.get().textPrimary; }
    private static Color sk_valFg()   { return DrabeRel.Skin.SkinTheme.get().vfdOn; }
    private static Color sk_green()   { return DrabeRel.Skin.SkinTheme.get().vuGreen; }
    private static Color sk_red()     { return DrabeRel.Skin.SkinTheme.get().vuRed; }
    private static final Font  SMALL = new Font("Dialog", Font.PLAIN, 9);

    private final EQCurvePanel  curvePanel = new EQCurvePanel();
    private final EQModeButton  eqToggle;
    private final EQModeButton  memSaveBtn;
    private final EQModeButton  memAutoBtn;
    private final EQModeButton  resetBtn;

    /** Logical role of this EQ panel, "karaoke" by default.
     *  Controls which prefs namespace is used so each role has
     *  independent EQ settings. */
    private final String role;

    public EQPanel() { this("karaoke"); }

    public EQPanel(String role) {
        this.role = (role != null && !role.isEmpty()) ? role : "karaoke";
        setBackground(sk_bg());
        setOpaque(true);

        // Outer MigLayout: fills horizontally, curve has fixed height,
        // sliders area gets all vertical growth, bottom bar at preferred height.
        setLayout(new MigLayout("insets 2 2 2 2, gap 2, flowy",
            "[fill,grow]",
            "[26!][fill,grow][pref]"));

        // Set sensible preferred size -- resizes are handled by MigLayout
        setPreferredSize(new Dimension(280, 170));
        setMinimumSize(new Dimension(240, 150));

        // --- Sliders block (inner MigLayout with proportional columns) ---
        JPanel sliderBlock = new JPanel(new MigLayout(
            "insets 1 2 1 2, gap 0",
            "[grow,fill][grow,fill][grow,fill][grow,fill][grow,fill]"
            + "[grow,fill][grow,fill][grow,fill][grow,fill][grow,fill]",
            "[13!][fill,grow][13!]"));  // fixed val-label row, growing slider row, fixed freq-label row
        sliderBlock.setBackground(sk_bg());

        for (int i = 0; i < BANDS; i++) {
            final int band = i;

            valLabels[i] = new JLabel("0");
            valLabels[i].setForeground(sk_valFg());
            valLabels[i].setFont(SMALL);
            valLabels[i].setHorizontalAlignment(SwingConstants.CENTER);
            sliderBlock.add(valLabels[i], "cell " + i + " 0, center, growx");

            // value 120 = 12.0 dB, labels show dB with one decimal (value/10)
            sliders[i] = new JSlider(JSlider.VERTICAL, -120, 120, 0);
            sliders[i].setBackground(sk_bg());
            sliders[i].setForeground(sk_sliderFg());
            sliders[i].setPaintTicks(false);
            sliders[i].setPaintLabels(false);
            sliders[i].setToolTipText(LABELS[i] + " Hz");
            sliders[i].addChangeListener(e -> {
                curvePanel.repaint();
                float db = sliders[band].getValue() / 10f;
                valLabels[band].setText(db == 0 ? "0" : (db > 0 ? "+" : "") + String.format("%.1f", db));
                valLabels[band].setForeground(db > 0 ? sk_valFg() : db < 0 ? new Color(0xFF, 0x88, 0x00) : sk_valFg());
                // Live update: push gain to processor during drag
                boolean adjusting = sliders[band].getValueIsAdjusting();
                boolean liveOk = eqProcessor != null && eqProcessor.supportsLiveGainUpdate();
                if (eqProcessor != null && enabled && (!adjusting || liveOk)) {
                    eqProcessor.setGain(band, db);
                }
                // Persist on release (only to this role's namespace, and only if
                // not inside a programmatic load).
                if (!adjusting && !suppressPersist) saveGlobalPreferences();
            });
            sliderBlock.add(sliders[i], "cell " + i + " 1, growy, growx");

            JLabel freq = new JLabel(LABELS[i]);
            freq.setForeground(sk_labelFg());
            freq.setFont(SMALL);
            freq.setHorizontalAlignment(SwingConstants.CENTER);
            sliderBlock.add(freq, "cell " + i + " 2, center, growx");
        }

        // --- Curve panel with sunken bevel (using a nested panel for border) ---
        JPanel curveInner = new JPanel(new MigLayout("insets 1", "[grow,fill]", "[grow,fill]"));
        curveInner.setOpaque(true);
        curveInner.setBackground(DrabeRel.Skin.SkinTheme.get().vfdBg);
        curveInner.setBorder(javax.swing.BorderFactory.createLoweredBevelBorder());
        curveInner.add(curvePanel, "grow");
        JPanel curveOuter = new JPanel(new MigLayout("insets 2", "[grow,fill]", "[grow,fill]"));
        curveOuter.setOpaque(false);
        curveOuter.add(curveInner, "grow");
        add(curveOuter, "growx, h 32!");
        add(sliderBlock, "growx, growy");

        // --- Bottom bar: all buttons share the width proportionally ---
        JPanel bottomBar = new JPanel(new MigLayout("insets 1 2 1 2, gap 4",
            "[grow,fill][grow,fill][grow,fill][grow,fill]", "[pref]"));
        bottomBar.setBackground(sk_bg());

        eqToggle = new EQModeButton("EQ", sk_green(), "Enable/bypass EQ");
        eqToggle.setActive(true);
        eqToggle.addActionListener(e -> toggleEQ());
        bottomBar.add(eqToggle, "grow");

        resetBtn = new EQModeButton("Reset", sk_green(), "Reset all bands to 0 dB");
        resetBtn.addActionListener(e -> {
            resetAll();
            flashButton(resetBtn, 2000);
        });
        bottomBar.add(resetBtn, "grow");

        memSaveBtn = new EQModeButton("Add", sk_green(), "Save EQ preset for this song to database");
        memSaveBtn.addActionListener(e -> savePresetForCurrentSong());
        bottomBar.add(memSaveBtn, "grow");

        memAutoBtn = new EQModeButton("MA", sk_green(), "Auto-load EQ preset when song plays");
        memAutoBtn.addActionListener(e -> toggleMemAuto());
        bottomBar.add(memAutoBtn, "grow");

        add(bottomBar, "growx");

        // Restore saved state
        loadGlobalPreferences();
    }

    /** Flash a button to full brightness for brief visual confirmation */
    private void flashButton(EQModeButton btn, int durationMs) {
        boolean wasActive = btn.isActive();
        btn.setActive(true);
        javax.swing.Timer t = new javax.swing.Timer(durationMs, e -> btn.setActive(wasActive));
        t.setRepeats(false);
        t.start();
    }

    // -------------------------------------------------------
    // Custom LED-style button
    // -------------------------------------------------------
    static class EQModeButton extends JButton {
        private static final int LED_R   = 4;
        private static final int LED_PAD = 6;
        private Color ledColor;
        private boolean active = false;

        EQModeButton(String label, Color ledColor, String tip) {
            super(label);
            this.ledColor = ledColor;
            setFont(new Font("Dialog", Font.PLAIN, 9));
            setFocusPainted(false);
            setHorizontalAlignment(SwingConstants.LEFT);
            setVerticalAlignment(SwingConstants.CENTER);
            setBorder(BorderFactory.createCompoundBorder(
                BorderFactory.createRaisedBevelBorder(),
                BorderFactory.createEmptyBorder(3, LED_PAD + LED_R * 2 + 5, 3, 6)));
            setContentAreaFilled(true);
            setToolTipText(tip);
        }

        public void setActive(boolean on)  { active = on; repaint(); }
        public boolean isActive()          { return active; }
        public void setLedColor(Color c)   { ledColor = c; repaint(); }

        @Override
        protected void paintComponent(Graphics g) {
            Graphics2D g2 = (Graphics2D) g.create();
            DrabeRel.Skin.SkinTheme sk_ = DrabeRel.Skin.SkinTheme.get();
            g2.setColor(active ? sk_.eqBg : sk_.panelBg);
            g2.fillRect(0, 0, getWidth(), getHeight());
            g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            int cx = LED_PAD + LED_R;
            int cy = getHeight() / 2;
            if (active) {
                g2.setColor(new Color(ledColor.getRed(), ledColor.getGreen(), ledColor.getBlue(), 60));
                g2.fillOval(cx - LED_R - 1, cy - LED_R - 1, (LED_R + 1) * 2, (LED_R + 1) * 2);
                g2.setColor(ledColor);
            } else {
                g2.setColor(new Color(ledColor.getRed() / 5, ledColor.getGreen() / 5, ledColor.getBlue() / 5));
            }
            g2.fillOval(cx - LED_R, cy - LED_R, LED_R * 2, LED_R * 2);
            if (!active) {
                g2.setColor(new Color(0x1e, 0x1e, 0x1e));
                g2.drawOval(cx - LED_R, cy - LED_R, LED_R * 2 - 1, LED_R * 2 - 1);
            }
            g2.setFont(getFont());
            g2.setColor(active ? sk_.vfdOn : sk_.textDim);
            FontMetrics fm = g2.getFontMetrics();
            int tx = LED_PAD + LED_R * 2 + 5;
            int ty = (getHeight() - fm.getHeight()) / 2 + fm.getAscent();
            g2.drawString(getText(), tx, ty);
            g2.dispose();
        }
    }

    // -------------------------------------------------------
    // Public API
    // -------------------------------------------------------

    public void setCurrentSong(String songHash) {
        this.currentSongHash = songHash;
        if (memAutoLoad && Main.eqdb != null && songHash != null && Main.eqdb.hasPreset(songHash)) {
            applyPreset(Main.eqdb.loadPreset(songHash));
        }
    }

    private void savePresetForCurrentSong() {
        if (currentSongHash == null || currentSongHash.isEmpty()) {
            JOptionPane.showMessageDialog(this, "No song is currently loaded.", "Add", JOptionPane.WARNING_MESSAGE);
            return;
        }
        if (Main.eqdb == null) {
            JOptionPane.showMessageDialog(this, "Database not available.", "Add", JOptionPane.ERROR_MESSAGE);
            return;
        }
        int[] values = getCurrentValues();
        boolean ok = Main.eqdb.savePreset(currentSongHash, values);
        if (ok) {
            flashButton(memSaveBtn, 2000);
        }
    }

    private void toggleMemAuto() {
        memAutoLoad = !memAutoLoad;
        memAutoBtn.setActive(memAutoLoad);
        saveGlobalPreferences();
        // If enabling AND a preset exists for the current song, apply it now
        if (memAutoLoad && Main.eqdb != null && currentSongHash != null
                && Main.eqdb.hasPreset(currentSongHash)) {
            applyPreset(Main.eqdb.loadPreset(currentSongHash));
        }
    }

    private void applyPreset(int[] values) {
        if (values == null) return;
        for (int i = 0; i < Math.min(BANDS, values.length); i++)
            sliders[i].setValue(values[i]);
    }

    private int[] getCurrentValues() {
        int[] v = new int[BANDS];
        for (int i = 0; i < BANDS; i++) v[i] = sliders[i].getValue();
        return v;
    }

    private void toggleEQ() {
        enabled = !enabled;
        eqToggle.setActive(enabled);
        if (eqProcessor != null)
            for (int i = 0; i < BANDS; i++)
                eqProcessor.setGain(i, enabled ? sliders[i].getValue() / 10f : 0f);
        saveGlobalPreferences();
    }

    public void setEQProcessor(EQProcessor proc) {
        this.eqProcessor = proc;
        // Push current slider settings to the processor
        if (enabled) {
            for (int i = 0; i < BANDS; i++)
                proc.setGain(i, sliders[i].getValue() / 10f);
        }
    }

    public EQProcessor getEQProcessor() {
        return enabled ? eqProcessor : null;
    }

    private void resetAll() {
        // Suppress per-slider persist: changing 10 sliders would otherwise fire 10
        // listener calls and 10 config writes. Suppress the cascade then persist
        // once via saveGlobalPreferences() after all sliders are zeroed.
        suppressPersist = true;
        try {
            for (int i = 0; i < BANDS; i++)
                sliders[i].setValue(0);
        } finally {
            suppressPersist = false;
        }
        saveGlobalPreferences();
    }

    // -------------------------------------------------------
    // Global preference persistence (namespaced by role)
    //   - Each panel role has its own keys so settings do not stomp each other.
    //   - On a role's first launch the per-role keys do not exist;
    //     loadGlobalPreferences() migrates from the legacy shared
    //     eq.band.N keys or the older Preferences keys so existing users
    //     keep their settings.
    // -------------------------------------------------------

    private String kBand(int i) { return "eq." + role + ".band." + i; }
    private String kEnabled()   { return "eq." + role + ".enabled"; }
    private String kMemAuto()   { return "eq." + role + ".memAuto"; }

    private void saveGlobalPreferences() {
        DrabeRel.Docking.WindowLayoutConfig cfg =
            DrabeRel.Docking.WindowLayoutConfig.get();
        for (int i = 0; i < BANDS; i++)
            cfg.setInt(kBand(i), sliders[i].getValue());
        cfg.setBool(kEnabled(), enabled);
        cfg.setBool(kMemAuto(), memAutoLoad);
    }

    private void loadGlobalPreferences() {
        // Suppress the change-listeners' saveGlobalPreferences() calls while the
        // sliders are set from the stored values.
        suppressPersist = true;
        try {
            DrabeRel.Docking.WindowLayoutConfig cfg =
                DrabeRel.Docking.WindowLayoutConfig.get();
            // First-run migration: do we have role-specific keys yet?
            boolean hasRoleCfg = cfg.getString(kEnabled(), null) != null;
            if (!hasRoleCfg) {
                // Try the legacy shared keys (one-shot copy into this role).
                boolean hasSharedCfg = cfg.getString("eq.enabled", null) != null;
                if (hasSharedCfg) {
                    for (int i = 0; i < BANDS; i++)
                        cfg.setInt(kBand(i), cfg.getInt("eq.band." + i, 0));
                    cfg.setBool(kEnabled(), cfg.getBool("eq.enabled", true));
                    cfg.setBool(kMemAuto(), cfg.getBool("eq.memAuto", false));
                    System.out.println("[EQ] Migrated '" + role + "' EQ from shared v2.0.30 keys");
                } else {
                    // Second fallback: older registry preferences.
                    java.util.prefs.Preferences prefs = java.util.prefs.Preferences.userNodeForPackage(EQPanel.class);
                    if (prefs.get("eq_enabled", null) != null) {
                        for (int i = 0; i < BANDS; i++)
                            cfg.setInt(kBand(i), prefs.getInt("eq_band_" + i, 0));
                        cfg.setBool(kEnabled(), prefs.getBoolean("eq_enabled", true));
                        cfg.setBool(kMemAuto(), prefs.getBoolean("eq_mem_auto", false));
                        System.out.println("[EQ] Migrated '" + role + "' EQ from registry");
                    }
                }
            }
            // Now read this role's keys.
            for (int i = 0; i < BANDS; i++)
                sliders[i].setValue(cfg.getInt(kBand(i), 0));
            enabled     = cfg.getBool(kEnabled(), true);
            memAutoLoad = cfg.getBool(kMemAuto(), false);
            eqToggle.setActive(enabled);
            memAutoBtn.setActive(memAutoLoad);
        } finally {
            // Always release the suppress guard — even on exception — so a partial
            // load cannot permanently mute persistence for this role.
            suppressPersist = false;
        }
    }

    // -------------------------------------------------------
    // Inner class: EQ Curve Panel (skin-coloured bezier + translucent fill + dotted overlay)
    // -------------------------------------------------------
    class EQCurvePanel extends JPanel {
        EQCurvePanel() { setOpaque(true); }

        @Override
        protected void paintComponent(Graphics g) {
            Graphics2D g2 = (Graphics2D) g.create();
            g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            int w = getWidth(), h = getHeight();
            DrabeRel.Skin.SkinTheme sk_ = DrabeRel.Skin.SkinTheme.get();
            Color bg = sk_.vfdBg;
            g2.setColor(bg);
            g2.fillRect(0, 0, w, h);
            g2.setColor(new Color(Math.min(255, bg.getRed()+20), Math.min(255, bg.getGreen()+20), Math.min(255, bg.getBlue()+20)));
            int mid = h / 2;
            g2.setStroke(new BasicStroke(1f));
            g2.drawLine(0, mid, w, mid);
            int n = BANDS;
            if (sliders[0] == null) { g2.dispose(); return; }
            // Build (x, y) point arrays for all band centres
            float[] px = new float[n], py = new float[n];
            int slotW = w / n;
            for (int i = 0; i < n; i++) {
                px[i] = slotW * i + slotW / 2f;
                float norm = sliders[i].getValue() / 120f;
                py[i] = mid - norm * (h / 2f - 3);
            }
            // Build smooth Catmull-Rom spline using cubic Bezier control points
            Path2D.Float curve = new Path2D.Float();
            Path2D.Float area  = new Path2D.Float();
            curve.moveTo(px[0], py[0]);
            area .moveTo(0, mid);
            area .lineTo(px[0], py[0]);
            for (int i = 0; i < n - 1; i++) {
                float x0 = (i > 0)     ? px[i-1] : px[0];
                float y0 = (i > 0)     ? py[i-1] : py[0];
                float x1 = px[i],   y1 = py[i];
                float x2 = px[i+1], y2 = py[i+1];
                float x3 = (i < n-2)   ? px[i+2] : px[n-1];
                float y3 = (i < n-2)   ? py[i+2] : py[n-1];
                // Catmull-Rom → cubic Bezier control points (tension = 1/6)
                float cp1x = x1 + (x2-x0)/6f, cp1y = y1 + (y2-y0)/6f;
                float cp2x = x2 - (x3-x1)/6f, cp2y = y2 - (y3-y1)/6f;
                curve.curveTo(cp1x, cp1y, cp2x, cp2y, x2, y2);
                area .curveTo(cp1x, cp1y, cp2x, cp2y, x2, y2);
            }
            // Close area polygon
            area.lineTo(px[n-1], mid);
            area.lineTo(0, mid);
            area.closePath();
            // Fill under curve with transparent skin waveformPlayed
            Color cc2 = DrabeRel.Skin.SkinTheme.get().waveformPlayed;
            g2.setColor(new Color(cc2.getRed(), cc2.getGreen(), cc2.getBlue(), 45));
            g2.fill(area);
            // Draw smooth curve line
            g2.setColor(cc2);
            g2.setStroke(new BasicStroke(1.5f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
            g2.draw(curve);
            // Dots at each band position
            for (int i = 0; i < n; i++)
                g2.fillOval((int)px[i] - 2, (int)py[i] - 2, 4, 4);
            // Dotted overlay on top
            g2.setColor(new Color(0, 0, 0, 140));
            int spacing = 3, dotR = 1;
            for (int y = spacing / 2; y < h; y += spacing) {
                for (int x = spacing / 2; x < w; x += spacing) {
                    g2.fillOval(x - dotR, y - dotR, dotR * 2, dotR * 2);
                }
            }
            g2.dispose();
        }
    }
}
