/*
 * Provides the Swing settings pane for the "up next" scroller drawn over the CDG display, along
 * with its countdown timer, QR code and custom messages. All settings live in public static fields
 * that the rest of the program shares. savePreferences copies every control into those statics and
 * writes them to one properties file, and loadPreferences reads the file back into the statics and
 * pushes them into the controls. The constructor builds the controls, loads them, wires the
 * listeners and then applies colors, and the loading flag keeps listeners quiet while controls are
 * filled in code. After each user change the pane saves and then updates the live ScrollText,
 * re-lays out the CDG display, or does both.
 */
package DrabeRel.Config;

import DrabeRel.Main;
import DrabeRel.Utils.ColorAnimator;
import DrabeRel.Utils.ScrollPosition;
import DrabeRel.Utils.ScrollStyle;
import DrabeRel.Utils.ScrollText;
import DrabeRel.Utils.SkinnedOptionPane;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.IOException;
import java.util.Properties;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFormattedTextField;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSlider;
import javax.swing.JSpinner;
import javax.swing.JTextField;
import javax.swing.SpinnerNumberModel;

public class ScrollerConfigPane extends JPanel {

    /**
     * Scroller settings read by applyToScroller and written out by savePreferences. On a first
     * run, loadPreferences pushes these declared values into the controls and saves them, so they
     * act as the defaults.
     */
    public static ScrollStyle STYLE            = ScrollStyle.HORIZONTAL;
    public static int ANIMATION_SPEED          = 5;
    public static Color TEXT_COLOR             = Color.ORANGE;
    public static Color BACKGROUND_COLOR       = Color.BLACK;
    public static ScrollPosition SCROLL_POSITION = ScrollPosition.TOP;
    /**
     * Fixed font size. savePreferences only overwrites it while cb_scrollerProp is unchecked, so
     * the last manual size is kept while proportional scaling is in use.
     */
    public static int FONT_SIZE                = 140;
    public static ColorAnimator.Mode COLOR_MODE = ColorAnimator.Mode.STATIC;
    public static Color GRADIENT_END_COLOR     = Color.WHITE;
    public static boolean OVERLAY_MODE         = true;
    public static boolean SHOW_QR_CODE         = true;
    /**
     * Only "RIGHT" or "LEFT" survive load and save. Any other stored or selected text is turned
     * into "LEFT".
     */
    public static String QR_POSITION           = "LEFT";
    public static Color QR_FG_COLOR            = Color.WHITE;
    public static Color QR_BG_COLOR            = Color.BLACK;
    /**
     * An empty value stands for the default-font entry at index 0 of cb_fontFamily.
     * savePreferences maps that entry, or blank text, back to "".
     */
    public static String FONT_FAMILY           = "";
    // ── Scroller content controls ─────────────────────────────────────────
    public static boolean SHOW_SINGER_NAME     = true;
    /**
     * Content flags for singer, song and wait time. Both loadPreferences and the checkbox
     * listeners keep at least one of the three true, with the singer flag as the one that gets
     * forced on.
     */
    public static boolean SHOW_SONG_TITLE      = true;
    public static boolean SHOW_WAIT_TIME       = false;
    /**
     * Edited through the Field Separator and Entry Separator fields. A null field text falls back
     * to these same strings on save.
     */
    public static String SEPARATOR             = " - ";
    public static String ENTRY_SEPARATOR       = " ....... ";
    /**
     * Bound to sp_entries, which limits UI values to 1..100. When SHOW_ALL_ENTRIES is set the
     * spinner is disabled, but the value is still saved.
     */
    public static int ENTRIES_TO_SHOW          = 3;
    public static boolean SHOW_ALL_ENTRIES     = false;

    // ── Timer controls ────────────────────────────────────────────────────
    public static int TIMER_FONT_SIZE          = 36;
    /**
     * Timer settings are stored and saved but never passed by applyToScroller. Their listeners
     * only ask the CDG display to re-apply its layout.
     */
    public static Color TIMER_COLOR            = Color.RED;
    public static String TIMER_POSITION        = "CENTER";  // LEFT | CENTER | RIGHT
    public static ScrollPosition TIMER_VERTICAL_POSITION = ScrollPosition.BOTTOM;
    public static boolean TIMER_USE_COUNTDOWN_COLORS = true;

    // ── Messages ──────────────────────────────────────────────────────────
    public static String MESSAGE_1             = "";
    /**
     * Mirror tf_messages[0..4]. They are stored on Enter, on focus loss, on Send and on any other
     * save, and they are put back into the fields on load.
     */
    public static String MESSAGE_2             = "";
    public static String MESSAGE_3             = "";
    public static String MESSAGE_4             = "";
    public static String MESSAGE_5             = "";

    /** Populated by {@link #loadPreferences()}: true if file was missing or unreadable. */
    public static boolean wasEmpty = false;

    // Proportional-scaling opt-in state (loaded from / saved to
    // ScrollerConfig.properties).
    public static boolean SCROLLER_PROPORTIONAL = true;
    /**
     * Steps 1..10 from the scale sliders. loadPreferences clamps stored values with clampStep, so
     * a stored 0 becomes 1 and 42 becomes 10.
     */
    public static int     SCROLLER_PROP_STEP    = 5;
    public static boolean TIMER_PROPORTIONAL    = false;
    public static int     TIMER_PROP_STEP       = 5;

    // Floating QR: overlay anchored to a corner of the CDG window,
    // with its own size step.
    public static boolean QR_FLOAT          = true;
    /**
     * Must be one of the four corner names offered by cb_qrFloatPos. loadPreferences replaces any
     * other stored text with "BOTTOM_RIGHT".
     */
    public static String  QR_FLOAT_POSITION = "BOTTOM_RIGHT";
    public static int     QR_FLOAT_STEP     = 5;

    /** Shared proportional-scaling denominator: step 1 gives 10.0, step 10 gives 6.0. */
    public static double proportionalDenominator(int step) {
        int s = Math.max(1, Math.min(10, step));
        // The value falls linearly by 4/9 per step. Step 5, for example, gives 10 - 4*4/9 ≈ 8.22,
        // and out-of-range steps behave like the nearest end.
        return 10.0 - (s - 1) * 4.0 / 9.0;
    }

    /** Scaled height for a proportional element, given the live CDG panel height.
     *  Uses the shared denominator; never less than 30px, and 30px when cdgHeight is unknown. */
    public static int proportionalHeight(int cdgHeight, int step) {
        if (cdgHeight <= 0) return 30;
        // A 480px panel at step 5 gives round(480 / 8.22) = 58, and at step 10 gives 480 / 6 = 80.
        // A 200px panel at step 1 gives 20, which is raised to the 30 minimum.
        return Math.max(30, (int)Math.round(cdgHeight / proportionalDenominator(step)));
    }

    /**
     * Pane palette. BG and FG color section bodies, labels and controls, and FG_HDR tints the
     * header title and the section border titles.
     */
    private static final Color BG      = Color.WHITE;
    private static final Color FG      = Color.BLACK;
    private static final Color FG_HDR  = new Color(0, 58, 122);
    private static final Color ACCENT  = new Color(0, 95, 179);

    /**
     * Controls are fields so that savePreferences reads them and applyStaticsToUI sets them
     * directly. Their initial model values are replaced from the statics during construction.
     */
    private final JComboBox<ScrollStyle>  cb_style          = new JComboBox<>(ScrollStyle.values());
    private final JSlider                 sl_speed           = new JSlider(1, 10, 5);
    private final JButton                 btn_textColor      = new JButton("Choose...");
    private final JButton                 btn_bgColor        = new JButton("Choose...");
    private final JButton                 btn_gradientEnd    = new JButton("Choose...");
    private final JLabel                  lbl_textSwatch     = new JLabel();
    private final JLabel                  lbl_bgSwatch       = new JLabel();
    private final JLabel                  lbl_gradientEndSwatch = new JLabel();
    /**
     * Kept as a field, unlike the other labels, so updateGradientEndVisibility can hide it
     * together with its swatch and button.
     */
    private final JLabel                  lbl_gradientEndTitle;
    /**
     * The spinner model allows 12..200 in steps of 2, which limits the FONT_SIZE values
     * savePreferences can take from the UI.
     */
    private final JSpinner                sp_fontSize        = new JSpinner(new SpinnerNumberModel(140, 12, 200, 2));
    private final JComboBox<ColorAnimator.Mode> cb_colorMode = new JComboBox<>(ColorAnimator.Mode.values());
    private final JCheckBox               cb_overlay         = new JCheckBox("Transparent Overlay");
    private final JCheckBox               cb_showQr          = new JCheckBox("Show QR Code");
    private final JComboBox<String>       cb_qrPosition      = new JComboBox<>(new String[]{"LEFT", "RIGHT"});
    private final JButton                 btn_qrFgColor      = new JButton("Choose...");
    private final JButton                 btn_qrBgColor      = new JButton("Choose...");
    private final JLabel                  lbl_qrFgSwatch     = new JLabel();
    private final JLabel                  lbl_qrBgSwatch     = new JLabel();
    /**
     * Assigned in the constructor rather than at declaration. cb_fontFamily needs the installed
     * font list, which is only gathered there.
     */
    private final JComboBox<String>              cb_fontFamily;
    private final JComboBox<ScrollPosition>      cb_position;

    private final JCheckBox               cb_showSinger      = new JCheckBox("Show Singer Name");
    private final JCheckBox               cb_showSong        = new JCheckBox("Show Song Title");
    private final JCheckBox               cb_showWait        = new JCheckBox("Show Wait Time");
    private final JTextField              tf_separator       = new JTextField(8);
    private final JTextField              tf_entrySeparator  = new JTextField(12);
    private final JSpinner                sp_entries         = new JSpinner(new SpinnerNumberModel(3, 1, 100, 1));
    private final JCheckBox               cb_showAll         = new JCheckBox("Show all upcoming");
    private final JSpinner                sp_timerFont       = new JSpinner(new SpinnerNumberModel(36, 12, 200, 2));
    private final JComboBox<String>       cb_timerPos        = new JComboBox<>(new String[]{"LEFT", "CENTER", "RIGHT"});
    private final JComboBox<ScrollPosition> cb_timerVertPos;
    private final JButton                 btn_timerColor     = new JButton("Choose...");
    private final JLabel                  lbl_timerSwatch    = new JLabel();
    private final JCheckBox               cb_timerCountdownColors = new JCheckBox("Use countdown colors (green → yellow → red)");
    /**
     * Parallel arrays: btn_messageSend[i] sends the text of tf_messages[i], which is stored as
     * MESSAGE_(i+1).
     */
    private final JTextField[]            tf_messages        = new JTextField[5];
    private final JButton[]               btn_messageSend    = new JButton[5];
    /**
     * Each proportional checkbox enables its scale slider and disables the matching fixed-size
     * spinner, so only one of the two sizing controls is editable at a time.
     */
    private final JCheckBox    cb_scrollerProp  = new JCheckBox("Use proportional scaling (scales with CDG window)");
    private final JSlider      sl_scrollerProp  = new JSlider(1, 10, 5);
    private final JCheckBox    cb_timerProp     = new JCheckBox("Use proportional scaling (scales with CDG window)");
    private final JSlider      sl_timerProp     = new JSlider(1, 10, 5);
    private final JCheckBox              cb_qrFloat    = new JCheckBox("Float QR over CDG (independent of scroller)");
    private final JComboBox<String>      cb_qrFloatPos = new JComboBox<>(new String[]{"TOP_LEFT","TOP_RIGHT","BOTTOM_LEFT","BOTTOM_RIGHT"});
    /**
     * Slider range 1..10 with default 5, matching the step range that proportionalDenominator and
     * clampStep accept.
     */
    private final JSlider                sl_qrFloatStep = new JSlider(1, 10, 5);

    /**
     * True while applyStaticsToUI sets controls from code. Listeners test it and return early, so
     * filling the controls does not trigger saves or live updates partway through.
     */
    private boolean loading = false;

    public ScrollerConfigPane() {
        // A one-column MigLayout that wraps after each component. Every section panel is added
        // with growx so it fills the pane width.
        super(new net.miginfocom.swing.MigLayout("insets 12, fillx, wrap", "[grow,fill]", ""));
        setBackground(BG);
        setForeground(FG);

        // Build the font combo — edit to type a custom name, select to use a
        // font from the installed list. The first entry stands for the default font.
        String[] sysFonts = java.awt.GraphicsEnvironment.getLocalGraphicsEnvironment()
                .getAvailableFontFamilyNames();
        // The array is one larger than the font list. Slot 0 holds the default-font entry and the
        // installed families follow from slot 1.
        String[] all = new String[sysFonts.length + 1];
        all[0] = "QUP Default (Salade)";
        System.arraycopy(sysFonts, 0, all, 1, sysFonts.length);
        cb_fontFamily = new JComboBox<>(all);
        // Editable so a font name outside the installed list can be typed. savePreferences stores
        // the trimmed text of whatever is selected or typed.
        cb_fontFamily.setEditable(true);

        cb_position = new JComboBox<>(ScrollPosition.values());
        cb_timerVertPos = new JComboBox<>(ScrollPosition.values());
        lbl_gradientEndTitle = label("Gradient End Color:");
        // Five message rows. The count matches MESSAGE_1..MESSAGE_5 and the loops in
        // buildMessagesPanel and wireListeners.
        for (int i = 0; i < 5; i++) {
            tf_messages[i] = new JTextField();
            btn_messageSend[i] = new JButton("Send");
        }
        // Order matters. Controls must be laid out before loadPreferences fills them, and
        // listeners are attached only afterwards, so the initial fill never runs savePreferences
        // or touches the live scroller.
        buildUI();
        loadPreferences();
        wireListeners();
        // Apply our own explicit white/black colors last so the fields
        // don't keep inherited skin colors.
        applyExplicitLightTheme();
    }

    /**
     * Force explicit white backgrounds and black text everywhere in this pane.
     * Called after loadPreferences(). Idempotent — safe to call multiple times.
     */
    private void applyExplicitLightTheme() {
        // Spinners: force white field, black text
        for (JSpinner sp : new JSpinner[]{ sp_fontSize, sp_entries, sp_timerFont }) {
            // Styles all three numeric spinners, including the inner text field that actually
            // shows the number.
            styleSpinner(sp);
        }
        // Combos: same treatment
        for (JComboBox<?> cb : new JComboBox<?>[]{
                cb_style, cb_colorMode, cb_position, cb_qrPosition,
                cb_timerPos, cb_timerVertPos, cb_fontFamily,
                cb_qrFloatPos }) {
            // Covers every combo in the pane, including the editable font combo whose separate
            // editor field needs its own styling.
            styleCombo(cb);
        }
        // Checkboxes: white bg, black text
        for (JCheckBox cb : new JCheckBox[]{
                cb_overlay, cb_showQr, cb_showSinger, cb_showSong, cb_showWait,
                cb_showAll, cb_timerCountdownColors,
                cb_scrollerProp, cb_timerProp,
                cb_qrFloat }) {
            cb.setBackground(BG);
            cb.setForeground(FG);
        }
        // Sliders
        for (JSlider s : new JSlider[]{ sl_scrollerProp, sl_timerProp, sl_qrFloatStep }) {
            s.setBackground(BG);
            s.setForeground(FG);
            // A tick at every step, with labels only at the ends. The "1/10" and "1/6" labels
            // match the denominators 10.0 at step 1 and 6.0 at step 10 from
            // proportionalDenominator.
            s.setMajorTickSpacing(1); s.setPaintTicks(true); s.setSnapToTicks(true);
            java.util.Hashtable<Integer, javax.swing.JComponent> labels = new java.util.Hashtable<>();
            labels.put(1,  new JLabel("1/10"));
            labels.put(10, new JLabel("1/6"));
            s.setLabelTable(labels); s.setPaintLabels(true);
        }
        // Text fields
        for (JTextField tf : tf_messages) styleField(tf);
        styleField(tf_separator);
        styleField(tf_entrySeparator);
    }

    /**
     * Colors the spinner and, when it uses a standard editor, that editor's text field, which is
     * what displays the value. Other editor types only get the outer colors.
     */
    private void styleSpinner(JSpinner sp) {
        sp.setBackground(Color.WHITE);
        sp.setForeground(Color.BLACK);
        javax.swing.JComponent editor = sp.getEditor();
        if (editor instanceof JSpinner.DefaultEditor) {
            JFormattedTextField ftf = ((JSpinner.DefaultEditor) editor).getTextField();
            ftf.setBackground(Color.WHITE);
            ftf.setForeground(Color.BLACK);
            ftf.setCaretColor(Color.BLACK);
        }
    }

    /**
     * Explicitly style a combo box so its editor field and entire popup list
     * are white with black text.
     */
    private void styleCombo(JComboBox<?> cb) {
        // Each call installs a new renderer in place of the current one, so calling it again
        // produces the same look.
        cb.setBackground(Color.WHITE);
        cb.setForeground(Color.BLACK);
        // Editable combos have a separate text-editor component — style it too
        if (cb.isEditable() && cb.getEditor() != null) {
            java.awt.Component ed = cb.getEditor().getEditorComponent();
            if (ed instanceof JTextField) {
                ed.setBackground(Color.WHITE);
                ed.setForeground(Color.BLACK);
                ((JTextField) ed).setCaretColor(Color.BLACK);
            }
        }
        // Style the dropdown list so popped-out options are also white
        cb.setRenderer(new javax.swing.DefaultListCellRenderer() {
            @Override
            public java.awt.Component getListCellRendererComponent(
                    javax.swing.JList<?> list, Object value, int index,
                    boolean isSelected, boolean cellHasFocus) {
                // The default renderer first sets the text for the value, and only the colors are
                // overridden afterwards. Selected rows become blue with white text, and all others
                // become white with black text.
                java.awt.Component c = super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
                if (isSelected) {
                    c.setBackground(new Color(0, 94, 184));
                    c.setForeground(Color.WHITE);
                } else {
                    c.setBackground(Color.WHITE);
                    c.setForeground(Color.BLACK);
                }
                return c;
            }
        });
    }

    /**
     * Sections are stacked top to bottom in this order. Each builder creates its own titled panel,
     * layout and control styling.
     */
    private void buildUI() {
        // Header
        javax.swing.JLabel title = new javax.swing.JLabel("Up Next Scroller");
        title.setFont(new java.awt.Font("SansSerif", java.awt.Font.BOLD, 16));
        title.setForeground(FG_HDR);
        add(title, "gapbottom 4");
        javax.swing.JLabel desc = new javax.swing.JLabel(
            "<html><div style='color:#555555;font-size:11px'>"
            + "Choose how the upcoming-singers scroller looks and behaves on the CDG window. "
            + "All changes apply immediately and are saved automatically.</div></html>");
        add(desc, "gapbottom 8");

        add(buildStylePanel(),      "growx");
        add(buildAppearancePanel(), "growx");
        add(buildColorPanel(),      "growx");
        add(buildPositionPanel(),   "growx");
        add(buildQrPanel(),         "growx");
        add(buildContentPanel(),    "growx");
        add(buildEntriesPanel(),    "growx");
        add(buildTimerPanel(),      "growx");
        add(buildMessagesPanel(),   "growx");
    }

    private JPanel buildStylePanel() {
        // Two columns: a fixed 140px label column and a growing control column. Labels and
        // controls alternate, and wrap 2 starts a new row after each pair.
        JPanel p = section("Scroll Style");
        p.setLayout(new net.miginfocom.swing.MigLayout(
            "insets 8, fillx, wrap 2", "[140!][grow,fill]", "[]6[]"));
        p.add(label("Scroll Style:")); p.add(cb_style, "growx");
        p.add(label("Animation Speed:"));
        // Ticks at each whole step from 1 to 10. The change listener only saves once a drag ends.
        sl_speed.setMajorTickSpacing(1);
        sl_speed.setPaintTicks(true);
        sl_speed.setSnapToTicks(true);
        // Animation Speed slider — white bg, black text, matching other controls.
        sl_speed.setBackground(BG);
        sl_speed.setForeground(FG);
        p.add(sl_speed, "growx");
        return p;
    }

    private JPanel buildAppearancePanel() {
        JPanel p = section("Appearance");
        p.setLayout(new net.miginfocom.swing.MigLayout(
            "insets 8, fillx, wrap 2", "[140!][grow,fill]", "[]6[]6[]6[]6[]6[]6[]"));
        p.add(label("Font:")); p.add(cb_fontFamily, "growx");
        p.add(label("Font Size:")); p.add(sp_fontSize, "w 80!");
        p.add(label("Color Mode:")); p.add(cb_colorMode, "growx");
        cb_overlay.setBackground(BG);
        cb_overlay.setForeground(FG);
        cb_overlay.setOpaque(true);
        p.add(cb_overlay, "spanx 2");
        // Proportional scaling (span across full row so slider has width even
        // when the checkbox label is long).
        cb_scrollerProp.setBackground(BG);
        cb_scrollerProp.setForeground(FG);
        cb_scrollerProp.setOpaque(true);
        p.add(cb_scrollerProp, "spanx 2");
        p.add(label("Scale:")); p.add(sl_scrollerProp, "growx");
        return p;
    }

    private JPanel buildColorPanel() {
        JPanel p = section("Colors");
        p.setLayout(new net.miginfocom.swing.MigLayout(
            "insets 8, fillx, wrap 3", "[140!][24!][grow,fill]", "[]6[]6[]"));
        // Swatches are opaque labels whose background shows the chosen color. applyStaticsToUI and
        // the chooser listeners set that background.
        for (javax.swing.JLabel sw : new javax.swing.JLabel[]{lbl_textSwatch, lbl_bgSwatch, lbl_gradientEndSwatch}) {
            sw.setOpaque(true);
            sw.setPreferredSize(new Dimension(20, 20));
            sw.setBorder(javax.swing.BorderFactory.createLineBorder(Color.GRAY));
        }
        p.add(label("Text Color:")); p.add(lbl_textSwatch, "w 24!, h 20!"); p.add(btn_textColor, "growx");
        p.add(label("Background Color:")); p.add(lbl_bgSwatch, "w 24!, h 20!"); p.add(btn_bgColor, "growx");
        p.add(lbl_gradientEndTitle); p.add(lbl_gradientEndSwatch, "w 24!, h 20!"); p.add(btn_gradientEnd, "growx");
        return p;
    }

    private JPanel buildPositionPanel() {
        JPanel p = section("Position");
        p.setLayout(new net.miginfocom.swing.MigLayout(
            "insets 8, fillx, wrap 2", "[140!][grow,fill]"));
        p.add(label("Scroll Position:")); p.add(cb_position, "growx");
        return p;
    }

    private JPanel buildQrPanel() {
        JPanel p = section("Cloud QR Code");
        p.setLayout(new net.miginfocom.swing.MigLayout(
            "insets 8, fillx, wrap 3", "[140!][24!][grow,fill]", "[]6[]6[]6[]"));
        cb_showQr.setBackground(BG); cb_showQr.setForeground(FG); cb_showQr.setOpaque(true);
        p.add(cb_showQr, "spanx 3");
        // The empty label fills the swatch column so the combo lines up with the buttons in the
        // rows below.
        p.add(label("QR Position:")); p.add(new javax.swing.JLabel(""), "w 24!"); p.add(cb_qrPosition, "w 120!");
        for (javax.swing.JLabel sw : new javax.swing.JLabel[]{lbl_qrFgSwatch, lbl_qrBgSwatch}) {
            sw.setOpaque(true); sw.setPreferredSize(new Dimension(20, 20));
            sw.setBorder(javax.swing.BorderFactory.createLineBorder(Color.GRAY));
        }
        p.add(label("QR Foreground:")); p.add(lbl_qrFgSwatch, "w 24!, h 20!"); p.add(btn_qrFgColor, "growx");
        p.add(label("QR Background:")); p.add(lbl_qrBgSwatch, "w 24!, h 20!"); p.add(btn_qrBgColor, "growx");
        // Custom-position section: opt-in float QR pinned to a corner.
        // When enabled, the fixed QR Position above is disabled.
        cb_qrFloat.setBackground(BG); cb_qrFloat.setForeground(FG); cb_qrFloat.setOpaque(true);
        p.add(cb_qrFloat, "spanx 3");
        p.add(label("Corner:")); p.add(new javax.swing.JLabel(""), "w 24!");
        // Corner and size are enabled only while cb_qrFloat is checked. The same listener disables
        // cb_qrPosition.
        p.add(cb_qrFloatPos, "w 160!");
        p.add(label("QR Size:")); p.add(new javax.swing.JLabel(""), "w 24!");
        p.add(sl_qrFloatStep, "growx");
        return p;
    }

    private JPanel buildContentPanel() {
        JPanel p = section("Display Content");
        p.setLayout(new net.miginfocom.swing.MigLayout(
            "insets 8, fillx, wrap 2", "[140!][grow,fill]", "[]4[]4[]4[]4[]"));
        p.add(cb_showSinger,       "spanx 2");
        p.add(cb_showSong,         "spanx 2");
        p.add(cb_showWait,         "spanx 2");
        p.add(label("Field Separator:")); styleField(tf_separator);
        p.add(tf_separator,  "w 120!");
        p.add(label("Entry Separator:")); styleField(tf_entrySeparator);
        p.add(tf_entrySeparator, "w 200!");
        for (JCheckBox cb : new JCheckBox[]{cb_showSinger, cb_showSong, cb_showWait}) {
            cb.setBackground(BG);
            cb.setForeground(FG);
            cb.setOpaque(true);
        }
        return p;
    }

    private JPanel buildEntriesPanel() {
        JPanel p = section("Number of Entries");
        p.setLayout(new net.miginfocom.swing.MigLayout(
            "insets 8, fillx, wrap 2", "[140!][grow,fill]"));
        p.add(label("Entries to show:")); p.add(sp_entries, "w 80!");
        cb_showAll.setBackground(BG);
        cb_showAll.setForeground(FG);
        cb_showAll.setOpaque(true);
        p.add(cb_showAll, "spanx 2");
        return p;
    }

    private JPanel buildTimerPanel() {
        JPanel p = section("Countdown Timer");
        // 3 columns to match the 3-col layout of the sibling panels (alignment consistency).
        p.setLayout(new net.miginfocom.swing.MigLayout(
            "insets 8, fillx, wrap 3", "[140!][24!][grow,fill]", "[]6[]6[]6[]"));
        // Empty labels fill the swatch column so every timer control starts in the same third
        // column as the Timer Color button.
        p.add(label("Timer Font Size:")); p.add(new javax.swing.JLabel(""), "w 24!"); p.add(sp_timerFont, "w 80!");
        // Vertical position first
        p.add(label("Timer Vertical:")); p.add(new javax.swing.JLabel(""), "w 24!"); p.add(cb_timerVertPos, "w 140!");
        // Horizontal position second
        p.add(label("Timer Horizontal:")); p.add(new javax.swing.JLabel(""), "w 24!"); p.add(cb_timerPos, "w 140!");
        lbl_timerSwatch.setOpaque(true); lbl_timerSwatch.setPreferredSize(new Dimension(20, 20));
        lbl_timerSwatch.setBorder(javax.swing.BorderFactory.createLineBorder(Color.GRAY));
        p.add(label("Timer Color:")); p.add(lbl_timerSwatch, "w 24!, h 20!"); p.add(btn_timerColor, "growx");
        cb_timerCountdownColors.setBackground(BG); cb_timerCountdownColors.setForeground(FG); cb_timerCountdownColors.setOpaque(true);
        p.add(cb_timerCountdownColors, "spanx 3");
        cb_timerProp.setBackground(BG); cb_timerProp.setForeground(FG); cb_timerProp.setOpaque(true);
        p.add(cb_timerProp, "spanx 3");
        p.add(label("Scale:")); p.add(new javax.swing.JLabel(""), "w 24!"); p.add(sl_timerProp, "growx");
        return p;
    }

    private JPanel buildMessagesPanel() {
        JPanel p = section("Custom Messages");
        p.setLayout(new net.miginfocom.swing.MigLayout(
            "insets 8, fillx, wrap 2", "[grow,fill][80!]", ""));
        for (int i = 0; i < 5; i++) {
            styleField(tf_messages[i]);
            p.add(tf_messages[i],  "growx");
            p.add(btn_messageSend[i], "w 80!");
        }
        return p;
    }

    private void wireListeners() {
        // Shared handler for settings that only affect ScrollText. It saves and then pushes to the
        // live scroller, and does nothing while loading.
        ActionListener saveAndApply = e -> { if (!loading) { savePreferences(); applyToScroller(); } };
        cb_style.addActionListener(saveAndApply);
        cb_colorMode.addActionListener(e -> {
            // updateGradientEndVisibility reads the static COLOR_MODE, so it must run after
            // savePreferences, which updates that static.
            if (loading) return; savePreferences(); applyToScroller(); updateGradientEndVisibility();
        });
        cb_position.addActionListener(e -> {
            // Position and overlay also change how the CDG display lays itself out, so both
            // refreshes run.
            if (loading) return; savePreferences(); applyToScroller(); applyLayoutToCdg();
        });
        cb_overlay.addActionListener(e -> {
            if (loading) return; savePreferences(); applyToScroller(); applyLayoutToCdg();
        });
        cb_showQr.addActionListener(saveAndApply);
        cb_qrPosition.addActionListener(saveAndApply);
        btn_qrFgColor.addActionListener(e -> {
            // A null result means the chooser was cancelled, and the color, swatch and file stay
            // unchanged. Color buttons skip the loading check because only clicks reach them.
            Color c = SkinnedOptionPane.showColorChooser(this, "QR Foreground", QR_FG_COLOR);
            if (c != null) { QR_FG_COLOR = c; lbl_qrFgSwatch.setBackground(c); savePreferences(); applyToScroller(); }
        });
        btn_qrBgColor.addActionListener(e -> {
            Color c = SkinnedOptionPane.showColorChooser(this, "QR Background", QR_BG_COLOR);
            if (c != null) { QR_BG_COLOR = c; lbl_qrBgSwatch.setBackground(c); savePreferences(); applyToScroller(); }
        });
        cb_fontFamily.addActionListener(e -> {
            if (loading) return; savePreferences(); applyToScroller();
        });
        // Animation Speed slider
        sl_speed.addChangeListener(e -> {
            // Ignores intermediate values while the thumb is dragged, so only one save and update
            // happen on release.
            if (loading || sl_speed.getValueIsAdjusting()) return;
            savePreferences(); applyToScroller();
        });
        sp_fontSize.addChangeListener(e -> {
            // A new font size changes the scroller's height as well as its text, so the CDG layout
            // is re-applied too.
            if (loading) return; savePreferences(); applyToScroller(); applyLayoutToCdg();
        });
        // Content
        cb_showSinger.addActionListener(e -> { ensureAtLeastOneContentChecked(cb_showSinger); saveAndApply.actionPerformed(null); });
        // Whichever box was cleared, the singer box is the one forced back on when all three end
        // up off. With song and wait already off, for example, unchecking singer checks it
        // straight back. The event argument of saveAndApply is unused, so null is passed.
        cb_showSong  .addActionListener(e -> { ensureAtLeastOneContentChecked(cb_showSinger);  saveAndApply.actionPerformed(null); });
        cb_showWait  .addActionListener(e -> { ensureAtLeastOneContentChecked(cb_showSinger); saveAndApply.actionPerformed(null); });
        // Text fields save on Enter and on focus loss through attachFieldSave, including the five
        // message fields.
        attachFieldSave(tf_separator);
        attachFieldSave(tf_entrySeparator);
        for (JTextField tf : tf_messages) attachFieldSave(tf);
        // Entries
        sp_entries.addChangeListener(e -> { if (!loading) { savePreferences(); applyToScroller(); } });
        cb_showAll.addActionListener(e -> {
            // The enabled state is updated before the loading check. Disabling the spinner only
            // marks the count as unused, and it is still saved.
            sp_entries.setEnabled(!cb_showAll.isSelected());
            if (!loading) { savePreferences(); applyToScroller(); }
        });

        // Timer (re-layout the CDG plane; no scroller update)
        sp_timerFont.addChangeListener(e -> { if (loading) return; savePreferences(); applyLayoutToCdg(); });
        // Only the CDG layout is refreshed, because applyToScroller passes no timer values.
        cb_timerPos.addActionListener(e -> { if (loading) return; savePreferences(); applyLayoutToCdg(); });
        cb_timerVertPos.addActionListener(e -> { if (loading) return; savePreferences(); applyLayoutToCdg(); });
        btn_timerColor.addActionListener(e -> {
            Color c = SkinnedOptionPane.showColorChooser(this, "Timer Color", TIMER_COLOR);
            // Same cancel rule as the other color buttons. A new timer color is applied through
            // the CDG layout rather than the scroller.
            if (c != null) { TIMER_COLOR = c; lbl_timerSwatch.setBackground(c); savePreferences(); applyLayoutToCdg(); }
        });
        cb_timerCountdownColors.addActionListener(e -> { if (loading) return; savePreferences(); applyLayoutToCdg(); });

        // Scrolling-text colors — flushed instantly onto the live scroller.
        btn_textColor.addActionListener(e -> {
            Color c = SkinnedOptionPane.showColorChooser(this, "Text Color", TEXT_COLOR);
            if (c != null) { TEXT_COLOR = c; lbl_textSwatch.setBackground(c); savePreferences(); applyToScroller(); }
        });
        btn_bgColor.addActionListener(e -> {
            Color c = SkinnedOptionPane.showColorChooser(this, "Background Color", BACKGROUND_COLOR);
            if (c != null) { BACKGROUND_COLOR = c; lbl_bgSwatch.setBackground(c); savePreferences(); applyToScroller(); }
        });
        btn_gradientEnd.addActionListener(e -> {
            Color c = SkinnedOptionPane.showColorChooser(this, "Gradient End Color", GRADIENT_END_COLOR);
            if (c != null) { GRADIENT_END_COLOR = c; lbl_gradientEndSwatch.setBackground(c); savePreferences(); applyToScroller(); }
        });

        // Messages
        for (int i = 0; i < 5; i++) {
            // A copy of the loop index for the lambda to capture.
            final int idx = i;
            btn_messageSend[i].addActionListener(e -> {
                String msg = tf_messages[idx].getText();
                // Null, empty or whitespace-only text is ignored, so nothing is shown or saved.
                if (msg == null || msg.trim().isEmpty()) return;
                ScrollText st = liveScroller();
                // Without a live scroller the message is not shown, but it is still saved on the
                // next line.
                if (st != null) st.showTemporaryMessage(msg);
                savePreferences();
            });
        }

        // Proportional scaling
        cb_scrollerProp.addActionListener(e -> {
            if (loading) return;
            // Keeps exactly one of the scale slider and the fixed font spinner enabled. While
            // checked, savePreferences also leaves FONT_SIZE unchanged.
            sl_scrollerProp.setEnabled(cb_scrollerProp.isSelected());
            sp_fontSize.setEnabled(!cb_scrollerProp.isSelected());
            savePreferences();
            applyLayoutToCdg();
        });
        sl_scrollerProp.addChangeListener(e -> {
            if (loading || sl_scrollerProp.getValueIsAdjusting()) return;
            savePreferences();
            applyLayoutToCdg();
        });
        cb_timerProp.addActionListener(e -> {
            if (loading) return;
            // Same pairing for the timer: slider enabled and fixed timer font spinner disabled
            // while checked. Unlike the scroller font, TIMER_FONT_SIZE is still read from its
            // spinner on save.
            sl_timerProp.setEnabled(cb_timerProp.isSelected());
            sp_timerFont.setEnabled(!cb_timerProp.isSelected());
            savePreferences();
            applyLayoutToCdg();
        });
        sl_timerProp.addChangeListener(e -> {
            if (loading || sl_timerProp.getValueIsAdjusting()) return;
            savePreferences();
            applyLayoutToCdg();
        });

        // Floating QR — every change saves and re-lays out the CDG plane.
        cb_qrFloat.addActionListener(e -> {
            if (loading) return;
            // Corner and size are only editable while floating is on.
            cb_qrFloatPos.setEnabled(cb_qrFloat.isSelected());
            sl_qrFloatStep.setEnabled(cb_qrFloat.isSelected());
            // Corner/size only apply when floating; dim the fixed QR Position
            cb_qrPosition.setEnabled(!cb_qrFloat.isSelected());
            savePreferences();
            // Both refreshes run because the float flag changes the fixed QR handling as well as
            // the CDG layout. Corner and size changes below only re-lay out.
            applyToScroller();
            applyLayoutToCdg();
        });
        cb_qrFloatPos.addActionListener(e -> {
            if (loading) return; savePreferences(); applyLayoutToCdg();
        });
        sl_qrFloatStep.addChangeListener(e -> {
            if (loading || sl_qrFloatStep.getValueIsAdjusting()) return;
            savePreferences(); applyLayoutToCdg();
        });
    }

    /**
     * Enter fires the action listener and leaving the field fires focusLost, so a typed edit is
     * saved whichever way the user moves on. Enter followed by tabbing away saves twice with the
     * same values.
     */
    private void attachFieldSave(final JTextField tf) {
        tf.addActionListener(e -> { if (!loading) { savePreferences(); applyToScroller(); } });
        tf.addFocusListener(new java.awt.event.FocusAdapter() {
            @Override public void focusLost(java.awt.event.FocusEvent e) {
                if (!loading) { savePreferences(); applyToScroller(); }
            }
        });
    }

    /**
     * Acts only when all three boxes are off. setSelected does not fire the fallback's action
     * listener, so the caller is responsible for saving afterwards.
     */
    private void ensureAtLeastOneContentChecked(final JCheckBox fallback) {
        if (!cb_showSinger.isSelected() && !cb_showSong.isSelected() && !cb_showWait.isSelected()) {
            fallback.setSelected(true);
        }
    }

    /** Resolve the live ScrollText of the CDG display, or null if there is none. */
    private ScrollText liveScroller() {
        try {
            // Any failure while reaching the display, including missing objects, gives null, and
            // callers then skip the live update.
            if (Main.mpg == null || Main.mpg.CDGDisplay1 == null) return null;
            return Main.mpg.CDGDisplay1.getScrollText();
        } catch (Throwable t) { return null; }
    }

    /** Let the CDG display re-apply the scroller configuration to its layout. */
    private void applyLayoutToCdg() {
        try {
            if (Main.mpg != null && Main.mpg.CDGDisplay1 != null) {
                // Errors from the display are caught and ignored so that a failed re-layout does
                // not interrupt the handler that called it.
                Main.mpg.CDGDisplay1.applyScrollerConfig();
            }
        } catch (Throwable ignore) {}
    }

    private void updateGradientEndVisibility() {
        // Only gradient-scroll mode uses the end color, so its title, swatch and button are hidden
        // in every other mode.
        boolean show = (COLOR_MODE == ColorAnimator.Mode.GRADIENT_SCROLL);
        lbl_gradientEndTitle.setVisible(show);
        lbl_gradientEndSwatch.setVisible(show);
        btn_gradientEnd.setVisible(show);
    }

    // ── Scroller integration ───────────────────────────────────────────────

    public void applyToScroller() {
        // Pushes only the style, color, position, size, overlay, QR and font settings. Content,
        // entry, message, timer, proportional and floating-QR values are not passed here. Does
        // nothing when there is no live scroller.
        ScrollText st = liveScroller();
        if (st == null) return;
        st.setStyle(STYLE);
        st.setSpeed(ANIMATION_SPEED);
        st.setTextColor(TEXT_COLOR);
        st.setBackgroundColor(BACKGROUND_COLOR);
        st.setGradientEndColor(GRADIENT_END_COLOR);
        st.setColorMode(COLOR_MODE);
        st.setPosition(SCROLL_POSITION);
        st.setFontSize(FONT_SIZE);
        st.setOverlayMode(OVERLAY_MODE);
        st.setShowQrCode(SHOW_QR_CODE);
        st.setQrPosition(QR_POSITION);
        st.setQrColors(QR_FG_COLOR, QR_BG_COLOR);
        st.setFontFamily(FONT_FAMILY);
    }

    // ── Persistence ────────────────────────────────────────────────────────

    public void savePreferences() {
        // First copies every control into the statics, with fallbacks for empty selections, and
        // then writes all statics into one properties file. Because it reads the controls, they
        // must already show the intended values.
        STYLE            = cb_style.getSelectedItem() != null ? (ScrollStyle) cb_style.getSelectedItem() : ScrollStyle.HORIZONTAL;
        ANIMATION_SPEED  = sl_speed.getValue();
        SCROLL_POSITION  = cb_position.getSelectedItem() != null ? (ScrollPosition) cb_position.getSelectedItem() : ScrollPosition.BOTTOM;
        Object fsVal = sp_fontSize.getValue();
        // with proportional scaling the CDG window sizes the font; the spinner is off then
        if (!cb_scrollerProp.isSelected()) FONT_SIZE = fsVal instanceof Number ? ((Number) fsVal).intValue() : 140;
        COLOR_MODE       = cb_colorMode.getSelectedItem() != null ? (ColorAnimator.Mode) cb_colorMode.getSelectedItem() : ColorAnimator.Mode.STATIC;
        OVERLAY_MODE     = cb_overlay.isSelected();
        SHOW_QR_CODE     = cb_showQr.isSelected();
        // String.valueOf turns a null selection into "null", which the next line then treats like
        // any other non-RIGHT value.
        QR_POSITION      = String.valueOf(cb_qrPosition.getSelectedItem());
        if (!"RIGHT".equals(QR_POSITION)) QR_POSITION = "LEFT";
        Object fontSel   = cb_fontFamily.getSelectedItem();
        String fontStr   = fontSel != null ? fontSel.toString().trim() : "";
        // Typed names are trimmed. The default entry or blank text is stored as "", which
        // applyStaticsToUI maps back to the default entry.
        FONT_FAMILY      = ("QUP Default (Salade)".equals(fontStr) || fontStr.isEmpty()) ? "" : fontStr;

        SHOW_SINGER_NAME = cb_showSinger.isSelected();
        SHOW_SONG_TITLE  = cb_showSong.isSelected();
        SHOW_WAIT_TIME   = cb_showWait.isSelected();
        // A null from getText falls back to the default separator. Empty text is kept as it is.
        SEPARATOR        = nullSafe(tf_separator.getText(), " - ");
        ENTRY_SEPARATOR  = nullSafe(tf_entrySeparator.getText(), " ....... ");
        Object spVal = sp_entries.getValue();
        ENTRIES_TO_SHOW  = spVal instanceof Number ? ((Number) spVal).intValue() : 3;
        SHOW_ALL_ENTRIES = cb_showAll.isSelected();

        Object tfVal = sp_timerFont.getValue();
        TIMER_FONT_SIZE  = tfVal instanceof Number ? ((Number) tfVal).intValue() : 36;
        TIMER_POSITION   = String.valueOf(cb_timerPos.getSelectedItem());
        // Anything other than LEFT or RIGHT, including "null" from an empty selection, becomes
        // CENTER.
        if (!"LEFT".equals(TIMER_POSITION) && !"RIGHT".equals(TIMER_POSITION)) TIMER_POSITION = "CENTER";
        TIMER_VERTICAL_POSITION = cb_timerVertPos.getSelectedItem() != null
                ? (ScrollPosition) cb_timerVertPos.getSelectedItem() : ScrollPosition.BOTTOM;
        TIMER_USE_COUNTDOWN_COLORS = cb_timerCountdownColors.isSelected();

        MESSAGE_1 = tf_messages[0].getText();
        MESSAGE_2 = tf_messages[1].getText();
        MESSAGE_3 = tf_messages[2].getText();
        MESSAGE_4 = tf_messages[3].getText();
        MESSAGE_5 = tf_messages[4].getText();

        // Proportional scaling
        SCROLLER_PROPORTIONAL = cb_scrollerProp.isSelected();
        SCROLLER_PROP_STEP    = sl_scrollerProp.getValue();
        TIMER_PROPORTIONAL    = cb_timerProp.isSelected();
        TIMER_PROP_STEP       = sl_timerProp.getValue();

        // Floating QR
        QR_FLOAT          = cb_qrFloat.isSelected();
        // Not checked here because the combo offers only the four corners. loadPreferences checks
        // the stored text.
        QR_FLOAT_POSITION = String.valueOf(cb_qrFloatPos.getSelectedItem());
        QR_FLOAT_STEP     = sl_qrFloatStep.getValue();

        Properties p = new Properties();
        p.setProperty("STYLE",            STYLE.name());
        p.setProperty("ANIMATION_SPEED",  Integer.toString(ANIMATION_SPEED));
        // Colors are written as the signed ARGB int from getRGB. Color.ORANGE with alpha 255 is
        // 0xFFFFC800, stored as -14336, and parseColor reads it back with the alpha kept.
        p.setProperty("TEXT_COLOR",       Integer.toString(TEXT_COLOR.getRGB()));
        p.setProperty("BACKGROUND_COLOR", Integer.toString(BACKGROUND_COLOR.getRGB()));
        p.setProperty("GRADIENT_END_COLOR", Integer.toString(GRADIENT_END_COLOR.getRGB()));
        p.setProperty("SCROLL_POSITION",  SCROLL_POSITION.name());
        p.setProperty("FONT_SIZE",        Integer.toString(FONT_SIZE));
        p.setProperty("COLOR_MODE",       COLOR_MODE.name());
        p.setProperty("OVERLAY_MODE",     Boolean.toString(OVERLAY_MODE));
        p.setProperty("SHOW_QR_CODE",     Boolean.toString(SHOW_QR_CODE));
        p.setProperty("QR_POSITION",      QR_POSITION);
        p.setProperty("QR_FG_COLOR",      Integer.toString(QR_FG_COLOR.getRGB()));
        p.setProperty("QR_BG_COLOR",      Integer.toString(QR_BG_COLOR.getRGB()));
        p.setProperty("FONT_FAMILY",      FONT_FAMILY);
        p.setProperty("SHOW_SINGER_NAME", Boolean.toString(SHOW_SINGER_NAME));
        p.setProperty("SHOW_SONG_TITLE",  Boolean.toString(SHOW_SONG_TITLE));
        p.setProperty("SHOW_WAIT_TIME",   Boolean.toString(SHOW_WAIT_TIME));
        p.setProperty("SEPARATOR",        SEPARATOR);
        p.setProperty("ENTRY_SEPARATOR",  ENTRY_SEPARATOR);
        p.setProperty("ENTRIES_TO_SHOW",  Integer.toString(ENTRIES_TO_SHOW));
        p.setProperty("SHOW_ALL_ENTRIES", Boolean.toString(SHOW_ALL_ENTRIES));
        p.setProperty("TIMER_FONT_SIZE",  Integer.toString(TIMER_FONT_SIZE));
        p.setProperty("TIMER_COLOR",      Integer.toString(TIMER_COLOR.getRGB()));
        p.setProperty("TIMER_POSITION",   TIMER_POSITION);
        p.setProperty("TIMER_VERTICAL_POSITION", TIMER_VERTICAL_POSITION.name());
        p.setProperty("TIMER_USE_COUNTDOWN_COLORS", Boolean.toString(TIMER_USE_COUNTDOWN_COLORS));
        p.setProperty("MESSAGE_1",        nullSafe(MESSAGE_1, ""));
        p.setProperty("MESSAGE_2",        nullSafe(MESSAGE_2, ""));
        p.setProperty("MESSAGE_3",        nullSafe(MESSAGE_3, ""));
        p.setProperty("MESSAGE_4",        nullSafe(MESSAGE_4, ""));
        p.setProperty("MESSAGE_5",        nullSafe(MESSAGE_5, ""));
        p.setProperty("SCROLLER_PROPORTIONAL", Boolean.toString(SCROLLER_PROPORTIONAL));
        p.setProperty("SCROLLER_PROP_STEP",    Integer.toString(SCROLLER_PROP_STEP));
        p.setProperty("TIMER_PROPORTIONAL",    Boolean.toString(TIMER_PROPORTIONAL));
        p.setProperty("TIMER_PROP_STEP",       Integer.toString(TIMER_PROP_STEP));
        p.setProperty("QR_FLOAT",              Boolean.toString(QR_FLOAT));
        p.setProperty("QR_FLOAT_POSITION",     QR_FLOAT_POSITION);
        p.setProperty("QR_FLOAT_STEP",         Integer.toString(QR_FLOAT_STEP));

        try {
            // The folder is created if needed, and the whole file is rewritten on every save. I/O
            // errors are printed and otherwise ignored, leaving the statics updated but the file
            // unchanged.
            File dir = Main.appFile("data/config/gui");
            dir.mkdirs();
            try (java.io.FileOutputStream out = new java.io.FileOutputStream(
                    new File(dir, "ScrollerConfig.properties"))) {
                p.store(out, "QUP Karaoke Engine - Scroller Config");
            }
        } catch (IOException ex) { ex.printStackTrace(); }
    }

    /**
     * Declared final because the constructor calls it, so a subclass cannot replace what runs
     * during construction.
     */
    public final void loadPreferences() {
        Properties p = new Properties();
        File f = Main.appFile("data/config/gui/ScrollerConfig.properties");
        if (!f.exists()) {
            // First run — flag it and write the defaults.
            wasEmpty = true;
            // The statics still hold their declared defaults here. Pushing them into the controls
            // first means the savePreferences call that reads the controls writes a complete
            // default file.
            applyStaticsToUI();
            savePreferences();
            return;
        }
        try (java.io.FileInputStream in = new java.io.FileInputStream(f)) {
            // On a read error p may be empty or partly filled. Every getProperty below then falls
            // back to its default, and wasEmpty records the problem.
            p.load(in);
        } catch (IOException ex) { ex.printStackTrace(); wasEmpty = true; }

        STYLE            = ScrollStyle.parse(p.getProperty("STYLE", "HORIZONTAL"));
        // parseInt falls back on missing or non-numeric text. ANIMATION_SPEED, FONT_SIZE,
        // ENTRIES_TO_SHOW and TIMER_FONT_SIZE are not range-checked here.
        ANIMATION_SPEED  = parseInt(p.getProperty("ANIMATION_SPEED", "5"), 5);
        TEXT_COLOR       = parseColor(p.getProperty("TEXT_COLOR"), Color.ORANGE);
        BACKGROUND_COLOR = parseColor(p.getProperty("BACKGROUND_COLOR"), Color.BLACK);
        GRADIENT_END_COLOR = parseColor(p.getProperty("GRADIENT_END_COLOR"), Color.WHITE);
        SCROLL_POSITION  = ScrollPosition.parse(p.getProperty("SCROLL_POSITION", "TOP"));
        FONT_SIZE        = parseInt(p.getProperty("FONT_SIZE", "140"), 140);
        COLOR_MODE       = ColorAnimator.Mode.parse(p.getProperty("COLOR_MODE", "STATIC"));
        // parseBool uses the default only when the key is missing. A present value other than
        // "true" in any letter case, such as "yes", reads as false.
        OVERLAY_MODE     = parseBool(p.getProperty("OVERLAY_MODE"), true);
        SHOW_QR_CODE     = parseBool(p.getProperty("SHOW_QR_CODE"), true);
        QR_POSITION      = p.getProperty("QR_POSITION", "LEFT");
        if (!"RIGHT".equals(QR_POSITION)) QR_POSITION = "LEFT";
        QR_FG_COLOR      = parseColor(p.getProperty("QR_FG_COLOR"), Color.WHITE);
        QR_BG_COLOR      = parseColor(p.getProperty("QR_BG_COLOR"), Color.BLACK);
        FONT_FAMILY      = p.getProperty("FONT_FAMILY", "");

        SHOW_SINGER_NAME = parseBool(p.getProperty("SHOW_SINGER_NAME"), true);
        SHOW_SONG_TITLE  = parseBool(p.getProperty("SHOW_SONG_TITLE"), true);
        SHOW_WAIT_TIME   = parseBool(p.getProperty("SHOW_WAIT_TIME"), false);
        SEPARATOR        = p.getProperty("SEPARATOR", " - ");
        ENTRY_SEPARATOR  = p.getProperty("ENTRY_SEPARATOR", " ....... ");
        ENTRIES_TO_SHOW  = parseInt(p.getProperty("ENTRIES_TO_SHOW", "3"), 3);
        SHOW_ALL_ENTRIES = parseBool(p.getProperty("SHOW_ALL_ENTRIES"), false);

        TIMER_FONT_SIZE  = parseInt(p.getProperty("TIMER_FONT_SIZE", "36"), 36);
        TIMER_COLOR      = parseColor(p.getProperty("TIMER_COLOR"), Color.RED);
        TIMER_POSITION   = p.getProperty("TIMER_POSITION", "CENTER");
        if (!"LEFT".equals(TIMER_POSITION) && !"RIGHT".equals(TIMER_POSITION)) TIMER_POSITION = "CENTER";
        TIMER_VERTICAL_POSITION = ScrollPosition.parse(p.getProperty("TIMER_VERTICAL_POSITION", "BOTTOM"));
        TIMER_USE_COUNTDOWN_COLORS = parseBool(p.getProperty("TIMER_USE_COUNTDOWN_COLORS"), true);

        MESSAGE_1 = p.getProperty("MESSAGE_1", "");
        MESSAGE_2 = p.getProperty("MESSAGE_2", "");
        MESSAGE_3 = p.getProperty("MESSAGE_3", "");
        MESSAGE_4 = p.getProperty("MESSAGE_4", "");
        MESSAGE_5 = p.getProperty("MESSAGE_5", "");

        SCROLLER_PROPORTIONAL = parseBool(p.getProperty("SCROLLER_PROPORTIONAL"), true);
        // Steps are clamped to 1..10 so that the slider setValue calls in applyStaticsToUI get
        // in-range values.
        SCROLLER_PROP_STEP    = clampStep(parseInt(p.getProperty("SCROLLER_PROP_STEP"), 5));
        TIMER_PROPORTIONAL    = parseBool(p.getProperty("TIMER_PROPORTIONAL"), false);
        TIMER_PROP_STEP       = clampStep(parseInt(p.getProperty("TIMER_PROP_STEP"), 5));
        QR_FLOAT              = parseBool(p.getProperty("QR_FLOAT"), true);
        QR_FLOAT_POSITION     = p.getProperty("QR_FLOAT_POSITION", "BOTTOM_RIGHT");
        // Only the four corner names the combo offers are accepted. Anything else falls back to
        // BOTTOM_RIGHT.
        if (!("TOP_LEFT".equals(QR_FLOAT_POSITION) || "TOP_RIGHT".equals(QR_FLOAT_POSITION)
               || "BOTTOM_LEFT".equals(QR_FLOAT_POSITION) || "BOTTOM_RIGHT".equals(QR_FLOAT_POSITION)))
            QR_FLOAT_POSITION = "BOTTOM_RIGHT";
        QR_FLOAT_STEP         = clampStep(parseInt(p.getProperty("QR_FLOAT_STEP"), 5));

        // Safety: if every content toggle ended false, force-enable the singer-name
        // default so a mistyped properties file can't permanently blank the scroller.
        if (!SHOW_SINGER_NAME && !SHOW_SONG_TITLE && !SHOW_WAIT_TIME) SHOW_SINGER_NAME = true;
        // Pushes the loaded statics into the controls under the loading flag, so none of the
        // listeners save or update while this happens.
        applyStaticsToUI();
    }

    private void applyStaticsToUI() {
        // Setting values here fires the listeners, which return early while loading is set. The
        // finally block clears the flag even if a setter throws, so later user edits still save.
        loading = true;
        try {
            cb_style.setSelectedItem(STYLE);
            sl_speed.setValue(ANIMATION_SPEED);
            cb_position.setSelectedItem(SCROLL_POSITION);
            sp_fontSize.setValue(FONT_SIZE);
            cb_colorMode.setSelectedItem(COLOR_MODE);
            cb_overlay.setSelected(OVERLAY_MODE);
            cb_showQr.setSelected(SHOW_QR_CODE);
            cb_qrPosition.setSelectedItem(QR_POSITION);
            lbl_qrFgSwatch.setBackground(QR_FG_COLOR);
            lbl_qrBgSwatch.setBackground(QR_BG_COLOR);
            // An empty family selects the default entry. Because the combo is editable, a stored
            // name that is not in the installed list is still shown.
            cb_fontFamily.setSelectedItem(FONT_FAMILY.isEmpty() ? "QUP Default (Salade)" : FONT_FAMILY);
            lbl_textSwatch.setBackground(TEXT_COLOR);
            lbl_bgSwatch.setBackground(BACKGROUND_COLOR);
            lbl_gradientEndSwatch.setBackground(GRADIENT_END_COLOR);
            cb_showSinger.setSelected(SHOW_SINGER_NAME);
            cb_showSong.setSelected(SHOW_SONG_TITLE);
            cb_showWait.setSelected(SHOW_WAIT_TIME);
            tf_separator.setText(SEPARATOR);
            tf_entrySeparator.setText(ENTRY_SEPARATOR);
            sp_entries.setValue(ENTRIES_TO_SHOW);
            cb_showAll.setSelected(SHOW_ALL_ENTRIES);
            // setSelected does not fire cb_showAll's action listener, so the spinner's enabled
            // state is set directly here. The same applies to the enabled states set below.
            sp_entries.setEnabled(!SHOW_ALL_ENTRIES);
            sp_timerFont.setValue(TIMER_FONT_SIZE);
            cb_timerVertPos.setSelectedItem(TIMER_VERTICAL_POSITION);
            cb_timerPos.setSelectedItem(TIMER_POSITION);
            lbl_timerSwatch.setBackground(TIMER_COLOR);
            cb_timerCountdownColors.setSelected(TIMER_USE_COUNTDOWN_COLORS);
            tf_messages[0].setText(MESSAGE_1);
            tf_messages[1].setText(MESSAGE_2);
            tf_messages[2].setText(MESSAGE_3);
            tf_messages[3].setText(MESSAGE_4);
            tf_messages[4].setText(MESSAGE_5);
            // Proportional scaling
            cb_scrollerProp.setSelected(SCROLLER_PROPORTIONAL);
            sl_scrollerProp.setValue(SCROLLER_PROP_STEP);
            sl_scrollerProp.setEnabled(SCROLLER_PROPORTIONAL);
            // Mirrors the cb_scrollerProp listener: the slider is editable when proportional
            // scaling is on, and the fixed spinner otherwise.
            sp_fontSize.setEnabled(!SCROLLER_PROPORTIONAL);
            cb_timerProp.setSelected(TIMER_PROPORTIONAL);
            sl_timerProp.setValue(TIMER_PROP_STEP);
            sl_timerProp.setEnabled(TIMER_PROPORTIONAL);
            sp_timerFont.setEnabled(!TIMER_PROPORTIONAL);
            // Floating QR
            cb_qrFloat.setSelected(QR_FLOAT);
            cb_qrFloatPos.setSelectedItem(QR_FLOAT_POSITION);
            cb_qrFloatPos.setEnabled(QR_FLOAT);
            sl_qrFloatStep.setValue(QR_FLOAT_STEP);
            sl_qrFloatStep.setEnabled(QR_FLOAT);
            // Mirrors the cb_qrFloat listener: floating enables corner and size and disables the
            // fixed QR position.
            cb_qrPosition.setEnabled(!QR_FLOAT);
            // Runs after COLOR_MODE has been loaded, so the gradient-end row matches the stored
            // mode.
            updateGradientEndVisibility();
        } finally {
            loading = false;
        }
    }

    /**
     * Saves the current control values once more, which also captures a text field edit whose
     * focus was never lost.
     */
    public void closeDown() { savePreferences(); }

    // ── helpers ─────────────────────────────────────────────────────────────
    private JPanel section(String title) {
        // A plain panel with a gray titled line border. Callers set their own MigLayout on it
        // afterwards.
        javax.swing.JPanel p = new javax.swing.JPanel();
        p.setBackground(BG);
        javax.swing.border.TitledBorder tb = javax.swing.BorderFactory.createTitledBorder(
            javax.swing.BorderFactory.createLineBorder(new Color(192, 192, 192)), title);
        tb.setTitleColor(FG_HDR);
        tb.setTitleFont(new java.awt.Font("SansSerif", java.awt.Font.BOLD, 12));
        p.setBorder(tb);
        return p;
    }
    private JLabel label(String t) {
        // Labels use plain 12pt SansSerif in the pane's foreground color, while section titles use
        // bold 12pt.
        JLabel l = new JLabel(t); l.setForeground(FG); l.setBackground(BG);
        l.setFont(new java.awt.Font("SansSerif", java.awt.Font.PLAIN, 12)); return l;
    }
    private void styleField(JTextField tf) {
        // Always force pure white background and black text.
        tf.setBackground(Color.WHITE);
        tf.setForeground(Color.BLACK);
        tf.setCaretColor(Color.BLACK);
    }
    /**
     * Returns def only for null. An empty string passes through unchanged.
     */
    private static String  nullSafe(String s, String def) { return s == null ? def : s; }
    /**
     * Trims before parsing, so " 7 " gives 7. Null, "abc" or text outside the int range gives def.
     */
    private static int     parseInt(String s, int def)   { if (s == null) return def; try { return Integer.parseInt(s.trim()); } catch (Exception e) { return def; } }
    /**
     * Null gives d. Otherwise only "true", in any case and after trimming, is true.
     */
    private static boolean parseBool(String s, boolean d){ if (s == null) return d; return "true".equalsIgnoreCase(s.trim()); }
    /**
     * Clamps to the slider range 1..10, for example 0 becomes 1 and 42 becomes 10.
     */
    private static int     clampStep(int v) { return Math.max(1, Math.min(10, v)); }
    private static Color   parseColor(String s, Color def) {
        if (s == null) return def;
        // Parses the signed ARGB int written by savePreferences. hasalpha = true keeps the stored
        // alpha byte instead of forcing it opaque, and bad text gives def.
        try { return new Color(Integer.parseInt(s.trim()), true); } catch (Exception e) { return def; }
    }
}
