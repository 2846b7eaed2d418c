/*
 * Makes FlatLaf's dark look-and-feel the current Swing look-and-feel and recolors it from the
 * current SkinTheme. Control runs install, then doInstall on the event dispatch thread, then
 * applyTheme. refresh reruns only applyTheme. applyTheme reads the theme fresh on every call. It
 * writes color, size and rounding values into UIManager's global defaults, so the last call wins.
 * It then has FlatLaf update every open window. install blocks its caller until installation
 * finishes, while refresh called off the EDT only queues the work and returns at once.
 */
package DrabeRel.Utils;

import DrabeRel.Skin.SkinTheme;

import com.formdev.flatlaf.FlatDarkLaf;
import com.formdev.flatlaf.FlatLaf;

import java.awt.Color;
import java.awt.Dimension;

import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.plaf.ColorUIResource;

/**
 * Installs a FlatDarkLaf-based look-and-feel with full QUP theme overrides
 * taken from {@link SkinTheme#get()}.
 *
 * <p>Falls back to {@link QUPDarkLaf#install()} if FlatLaf cannot be installed.
 *
 * <p>To re-apply colors after the theme changes live:
 *   {@code QUPFlatLaf.refresh()}.
 */
public class QUPFlatLaf {

    /**
     * Not meant to be instantiated; every member is static and all state lives in UIManager.
     */
    private QUPFlatLaf() {}

    /** Activate QUP FlatLaf theme. Safe to call from any thread. */
    public static void install() {
        // Off the EDT, invokeAndWait blocks until doInstall has run. An interrupt or a throwable
        // escaping doInstall is printed and swallowed, so the caller carries on with whatever
        // look-and-feel is then active.
        if (!SwingUtilities.isEventDispatchThread()) {
            try {
                SwingUtilities.invokeAndWait(QUPFlatLaf::doInstall);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        } else {
            doInstall();
        }
    }

    /**
     * Re-applies all UIManager color keys from the current {@link SkinTheme}.
     * Call from the EDT after a live theme change.
     */
    public static void refresh() {
        // Unlike install, this path does not wait, so the colors are not yet applied when refresh
        // returns to a caller outside the EDT.
        if (!SwingUtilities.isEventDispatchThread()) {
            SwingUtilities.invokeLater(QUPFlatLaf::applyTheme);
        } else {
            applyTheme();
        }
    }

    // -------------------------------------------------------------------------

    private static void doInstall() {
        try {
            // Stored before setup so the value is already in UIManager when FlatDarkLaf is
            // installed.
            UIManager.put("FlatLaf.useWindowDecorations", false);
            // setup makes FlatDarkLaf current with its own defaults, and applyTheme then
            // overwrites chosen keys. The order matters, because values put through UIManager.put
            // take precedence over the look-and-feel's defaults.
            FlatDarkLaf.setup();
            applyTheme();
            System.out.println("QUPFlatLaf installed (SkinTheme-driven)");
        } catch (Exception ex) {
            System.err.println("QUPFlatLaf: could not install: " + ex.getMessage());
            System.err.println("QUPFlatLaf: falling back to QUPDarkLaf");
            QUPDarkLaf.install();
        }
    }

    // -- theme application (also called on live refresh) ----------------------

    private static void applyTheme() {
        // Read on each call rather than cached, which is what lets refresh pick up a theme changed
        // since install.
        SkinTheme s = SkinTheme.get();

        // Shorthand color aliases
        Color bg         = s.panelBg;
        Color bgDark     = s.panelBgDark;
        Color bgControl  = s.buttonBg;
        Color border     = s.panelBorder;
        Color fg         = s.textPrimary;
        Color fgDim      = s.textDim;
        Color accent     = s.accentMid;
        // Selected text is always white, whatever the theme's text colors are.
        Color selFg      = Color.WHITE;

        // -- Root background / foreground --
        UIManager.put("Panel.background",            cr(bg));
        UIManager.put("Label.foreground",            cr(fg));
        UIManager.put("Label.disabledForeground",    cr(fgDim));

        // -- Buttons --
        UIManager.put("Button.background",           cr(bgControl));
        UIManager.put("Button.foreground",           cr(fg));
        UIManager.put("Button.disabledText",         cr(fgDim));
        UIManager.put("ToggleButton.background",     cr(bgControl));
        UIManager.put("ToggleButton.foreground",     cr(fg));

        // -- CheckBox / RadioButton --
        UIManager.put("CheckBox.background",         cr(bg));
        UIManager.put("CheckBox.foreground",         cr(fg));
        UIManager.put("RadioButton.background",      cr(bg));
        UIManager.put("RadioButton.foreground",      cr(fg));

        // -- ComboBox --
        UIManager.put("ComboBox.background",         cr(bgControl));
        UIManager.put("ComboBox.foreground",         cr(fg));
        UIManager.put("ComboBox.selectionBackground",cr(accent));
        UIManager.put("ComboBox.selectionForeground",cr(selFg));
        UIManager.put("ComboBox.buttonBackground",   cr(bgControl));

        // -- TextField / TextArea --
        UIManager.put("TextField.background",        cr(bg));
        UIManager.put("TextField.foreground",        cr(fg));
        UIManager.put("TextField.caretForeground",   cr(fg));
        UIManager.put("TextField.selectionBackground",cr(accent));
        UIManager.put("TextField.selectionForeground",cr(selFg));
        UIManager.put("FormattedTextField.background",cr(bg));
        UIManager.put("FormattedTextField.foreground",cr(fg));
        UIManager.put("TextArea.background",         cr(bg));
        UIManager.put("TextArea.foreground",         cr(fg));

        // -- Table --
        UIManager.put("Table.background",            cr(bg));
        UIManager.put("Table.foreground",            cr(fg));
        UIManager.put("Table.selectionBackground",   cr(accent));
        UIManager.put("Table.selectionForeground",   cr(selFg));
        UIManager.put("Table.gridColor",             cr(border));
        UIManager.put("TableHeader.background",      cr(bgDark));
        UIManager.put("TableHeader.foreground",      cr(fg));

        // -- List --
        UIManager.put("List.background",             cr(bg));
        UIManager.put("List.foreground",             cr(fg));
        UIManager.put("List.selectionBackground",    cr(accent));
        UIManager.put("List.selectionForeground",    cr(selFg));

        // -- ScrollPane / ScrollBar --
        UIManager.put("ScrollPane.background",       cr(bg));
        UIManager.put("ScrollBar.background",        cr(bgDark));
        UIManager.put("ScrollBar.thumb",             cr(border));
        UIManager.put("ScrollBar.track",             cr(bgDark));

        // -- TabbedPane --
        UIManager.put("TabbedPane.background",         cr(bg));
        UIManager.put("TabbedPane.foreground",         cr(fg));
        UIManager.put("TabbedPane.selectedBackground", cr(bg));
        UIManager.put("TabbedPane.selectedForeground", cr(fg));

        // -- OptionPane --
        UIManager.put("OptionPane.background",       cr(bg));
        UIManager.put("OptionPane.messageForeground",cr(fg));

        // -- Tooltip --
        UIManager.put("ToolTip.background",          cr(bgDark));
        UIManager.put("ToolTip.foreground",          cr(fg));

        // -- Spinner --
        UIManager.put("Spinner.background",          cr(bg));
        UIManager.put("Spinner.foreground",          cr(fg));
        UIManager.put("Spinner.buttonBackground",    cr(bgControl));

        // -- Separator / MenuBar --
        UIManager.put("Separator.foreground",        cr(border));
        UIManager.put("MenuBar.background",          cr(bgDark));
        UIManager.put("MenuBar.foreground",          cr(fg));
        UIManager.put("Menu.background",             cr(bgDark));
        UIManager.put("Menu.foreground",             cr(fg));
        UIManager.put("Menu.selectionBackground",    cr(accent));
        UIManager.put("MenuItem.background",         cr(bgDark));
        UIManager.put("MenuItem.foreground",         cr(fg));
        UIManager.put("MenuItem.selectionBackground",cr(accent));
        UIManager.put("PopupMenu.background",        cr(bgDark));

        // -- Slider --
        UIManager.put("Slider.background",           cr(bg));
        UIManager.put("Slider.foreground",           cr(accent));
        // Track is the border lightened by 0.15 of full scale. For example, a border of (60,60,60)
        // gains 255*0.15 = 38.25 per channel, and truncation gives (98,98,98).
        UIManager.put("Slider.trackColor",           cr(brighter(border, 0.15f)));
        UIManager.put("Slider.thumbColor",           cr(accent));
        // Geometry values are stored as plain Integer, Dimension and Float objects, not
        // UIResources. A later applyTheme simply overwrites them with the same values.
        UIManager.put("Slider.trackWidth",           4);
        UIManager.put("Slider.thumbSize",            new Dimension(14, 14));
        UIManager.put("Slider.thumbBorderWidth",     1.0f);
        // A negative factor darkens by subtracting the same amount from every channel. For
        // example, an accent of (0,120,215) minus 38.25 gives -38 clamped to 0, then 81 and 176,
        // so the result is (0,81,176).
        UIManager.put("Slider.thumbBorderColor",     cr(brighter(accent, -0.15f)));
        UIManager.put("Slider.focusedThumbBorderColor", cr(accent));
        // Hover and pressed thumbs step up in brightness, by +38.25 and +63.75 per channel, and
        // each channel is capped at 255. A near-white accent therefore yields almost the same
        // color for both states.
        UIManager.put("Slider.hoverThumbColor",      cr(brighter(accent,  0.15f)));
        UIManager.put("Slider.pressedThumbColor",    cr(brighter(accent,  0.25f)));
        UIManager.put("Slider.disabledThumbColor",   cr(border));
        UIManager.put("Slider.trackValueColor",      cr(accent));
        UIManager.put("Slider.disabledTrackColor",   cr(bgDark));

        // -- ProgressBar --
        UIManager.put("ProgressBar.background",      cr(bgControl));
        UIManager.put("ProgressBar.foreground",      cr(accent));

        // -- SplitPane / TitledBorder --
        UIManager.put("SplitPane.background",        cr(bg));
        UIManager.put("TitledBorder.titleColor",     cr(fg));

        // -- Tree --
        UIManager.put("Tree.background",             cr(bg));
        UIManager.put("Tree.foreground",             cr(fg));
        UIManager.put("Tree.selectionBackground",    cr(accent));
        UIManager.put("Tree.selectionForeground",    cr(selFg));

        // -- Component focus / border --
        UIManager.put("Component.focusColor",        cr(accent));
        UIManager.put("Component.borderColor",       cr(border));

        // -- Rounding / geometry --
        UIManager.put("Button.arc",                  6);
        UIManager.put("Component.arc",               6);
        UIManager.put("TextComponent.arc",           6);
        UIManager.put("ScrollBar.width",             10);
        // The arcs are far larger than the 10-pixel scrollbar width, so the track and thumb ends
        // are drawn fully rounded.
        UIManager.put("ScrollBar.trackArc",          999);
        UIManager.put("ScrollBar.thumbArc",          999);
        UIManager.put("TabbedPane.tabArc",           6);

        // Force live repaint of all open windows
        FlatLaf.updateUI();
    }

    /**
     * Copies only red, green and blue, so any alpha in the theme color is dropped and the result
     * is fully opaque. A null color throws NullPointerException here.
     */
    private static ColorUIResource cr(Color c) {
        return new ColorUIResource(c.getRed(), c.getGreen(), c.getBlue());
    }

    /** Lighten or darken a color. factor &gt; 0 = lighter, &lt; 0 = darker. */
    private static Color brighter(Color c, float factor) {
        // Shifts every channel by the same absolute amount, 255*factor, instead of scaling it. The
        // sum is cast to int first, which truncates toward zero, and is then clamped to 0..255. So
        // a factor of 1 or more gives white and -1 or less gives black.
        int r = Math.max(0, Math.min(255, (int)(c.getRed()   + 255 * factor)));
        int g = Math.max(0, Math.min(255, (int)(c.getGreen() + 255 * factor)));
        int b = Math.max(0, Math.min(255, (int)(c.getBlue()  + 255 * factor)));
        return new Color(r, g, b);
    }

}
