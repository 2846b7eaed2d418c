package DrabeRel.Utils;

import DrabeRel.Skin.SkinTheme;

import java.awt.Color;

import javax.swing.BorderFactory;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.plaf.ColorUIResource;

/**
 * Installs a QUP-branded dark Nimbus look-and-feel as the Swing default.
 *
 * Usage: {@code QUPDarkLaf.install()} before any component is created.
 * To re-apply colors after the theme changes live: {@code QUPDarkLaf.refresh()}.
 *
 * <p>All public color accessors delegate to {@link SkinTheme#get} so that
 * callers in other classes automatically get the live skin color.
 */
public class QUPDarkLaf {

    // -- install flag ---------------------------------------------------------

    private static boolean nimbusInstalled = false;

    private QUPDarkLaf() {}

    // -- install --------------------------------------------------------------

    /** Activate QUP dark theme.  Safe to call from any thread. */
    public static void install() {
        if (!SwingUtilities.isEventDispatchThread()) {
            try {
                SwingUtilities.invokeAndWait(QUPDarkLaf::doInstall);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        } else {
            doInstall();
        }
    }

    /**
     * Re-applies all UIManager color keys from the current {@link SkinTheme}.
     * Call from the EDT after a live theme change so all component color
     * accessors pick up the new values.
     */
    public static void refresh() {
        if (!SwingUtilities.isEventDispatchThread()) {
            SwingUtilities.invokeLater(QUPDarkLaf::applyTheme);
        } else {
            applyTheme();
        }
    }

    // -------------------------------------------------------------------------

    private static void doInstall() {
        try {
            // 1. Override Nimbus base palette BEFORE activating the look-and-feel.
            // applyTheme() below will overwrite component keys with current
            // SkinTheme values.
            SkinTheme s = SkinTheme.get();
            UIManager.put("control",                    cr(s.buttonBg));
            UIManager.put("info",                       cr(s.panelBg));
            UIManager.put("nimbusBase",                 cr(s.panelBgDark));
            UIManager.put("nimbusDisabledText",         cr(s.textDim));
            UIManager.put("nimbusFocus",                cr(s.accentMid));
            UIManager.put("nimbusGreen",                cr(s.textPrimary));
            UIManager.put("nimbusLightBackground",      cr(s.panelBg));
            UIManager.put("nimbusSelectedText",         cr(Color.WHITE));
            UIManager.put("nimbusSelectionBackground",  cr(s.accentMid));
            UIManager.put("text",                       cr(s.textPrimary));

            // 2. Activate Nimbus LaF
            for (UIManager.LookAndFeelInfo info : UIManager.getInstalledLookAndFeels()) {
                if ("Nimbus".equals(info.getName())) {
                    UIManager.setLookAndFeel(info.getClassName());
                    nimbusInstalled = true;
                    break;
                }
            }

            // 3. Apply all component-specific color overrides from SkinTheme
            applyTheme();

            System.out.println("QUPDarkLaf installed (SkinTheme-driven)");
        } catch (Exception ex) {
            System.err.println("QUPDarkLaf: could not install theme: " + ex.getMessage());
        }
    }

    // -- theme application (also called on live refresh) ----------------------

    private static void applyTheme() {
        SkinTheme s = SkinTheme.get();

        // Shorthand color aliases
        Color bg          = s.panelBg;
        Color bgDark      = s.panelBgDark;
        Color bgControl   = s.buttonBg;
        Color border      = s.panelBorder;
        Color fg          = s.textPrimary;
        Color fgActive    = s.textActive;
        Color fgDim       = s.textDim;
        Color accent      = s.accentMid;
        Color accentBrt   = s.accentBright;
        Color selBg       = s.accentMid;
        Color selFg       = Color.WHITE;
        Color scrollBg    = bgDark;
        Color scrollFg    = border;

        // Overall background / foreground
        UIManager.put("Panel.background",            cr(bg));
        UIManager.put("Label.foreground",            cr(fg));
        UIManager.put("Label.disabledForeground",    cr(fgDim));

        // Buttons
        UIManager.put("Button.background",           cr(bgControl));
        UIManager.put("Button.foreground",           cr(fg));
        UIManager.put("Button.disabledText",         cr(fgDim));

        // ToggleButton
        UIManager.put("ToggleButton.background",     cr(bgControl));
        UIManager.put("ToggleButton.foreground",     cr(fg));
        UIManager.put("ToggleButton.select",         cr(selBg));
        UIManager.put("ToggleButton.selectedText",   cr(selFg));

        // CheckBox
        UIManager.put("CheckBox.background",         cr(bg));
        UIManager.put("CheckBox.foreground",         cr(fg));
        UIManager.put("CheckBox.icon.background",    cr(bgControl));
        // Nimbus uses per-state icon painter keys.
        // Reuse the plain Enabled/Focused painters for the MouseOver states so
        // hovering does not change the look of the checkbox icon.
        {
            Object cbNormal    = UIManager.get("CheckBox[Enabled].iconPainter");
            Object cbSelected  = UIManager.get("CheckBox[Enabled+Selected].iconPainter");
            Object cbFocused   = UIManager.get("CheckBox[Focused].iconPainter");
            Object cbFocusSel  = UIManager.get("CheckBox[Focused+Selected].iconPainter");
            if (cbNormal != null) {
                UIManager.put("CheckBox[MouseOver].iconPainter",           cbNormal);
                UIManager.put("CheckBox[Focused+MouseOver].iconPainter",   cbFocused  != null ? cbFocused  : cbNormal);
                UIManager.put("CheckBox[MouseOver+Selected].iconPainter",  cbSelected != null ? cbSelected : cbNormal);
                UIManager.put("CheckBox[Focused+MouseOver+Selected].iconPainter",
                        cbFocusSel != null ? cbFocusSel : cbSelected);
            }
        }
        // RadioButton
        UIManager.put("RadioButton.background",      cr(bg));
        UIManager.put("RadioButton.foreground",      cr(fg));

        // ComboBox
        UIManager.put("ComboBox.background",         cr(bgControl));
        UIManager.put("ComboBox.foreground",         cr(fg));
        UIManager.put("ComboBox.selectionBackground",cr(selBg));
        UIManager.put("ComboBox.selectionForeground",cr(selFg));

        // TextField / TextArea
        UIManager.put("TextField.background",        cr(bg));
        UIManager.put("TextField.foreground",        cr(fg));
        UIManager.put("TextField.caretForeground",   cr(fg));
        UIManager.put("TextField.selectionBackground",cr(selBg));
        UIManager.put("TextField.selectionForeground",cr(selFg));
        UIManager.put("TextField.inactiveForeground",cr(fgDim));
        UIManager.put("TextArea.background",         cr(bg));
        UIManager.put("TextArea.foreground",         cr(fg));
        UIManager.put("TextArea.caretForeground",    cr(fg));
        UIManager.put("TextArea.selectionBackground",cr(selBg));
        // JTextPane / JEditorPane
        UIManager.put("TextPane.background",         cr(bg));
        UIManager.put("TextPane.foreground",         cr(fg));
        UIManager.put("TextPane.caretForeground",    cr(fg));
        UIManager.put("EditorPane.background",       cr(bg));
        UIManager.put("EditorPane.foreground",       cr(fg));
        UIManager.put("EditorPane.caretForeground",  cr(fg));

        // Table
        UIManager.put("Table.background",            cr(bg));
        UIManager.put("Table.foreground",            cr(fg));
        UIManager.put("Table.selectionBackground",   cr(selBg));
        UIManager.put("Table.selectionForeground",   cr(selFg));
        UIManager.put("Table.gridColor",             cr(border));
        UIManager.put("Table.focusCellBackground",   cr(selBg));
        UIManager.put("Table.focusCellForeground",   cr(selFg));
        UIManager.put("TableHeader.background",      cr(bgDark));
        UIManager.put("TableHeader.foreground",      cr(fg));
        UIManager.put("TableHeader.cellBorder",      BorderFactory.createLineBorder(border));

        // List
        UIManager.put("List.background",             cr(bg));
        UIManager.put("List.foreground",             cr(fg));
        UIManager.put("List.selectionBackground",    cr(selBg));
        UIManager.put("List.selectionForeground",    cr(selFg));

        // ScrollPane & ScrollBar
        UIManager.put("ScrollPane.background",       cr(bg));
        UIManager.put("ScrollPane.border",           BorderFactory.createLineBorder(border));
        UIManager.put("ScrollBar.background",        cr(scrollBg));
        UIManager.put("ScrollBar.thumb",             cr(scrollFg));
        UIManager.put("ScrollBar.thumbDarkShadow",   cr(scrollBg));
        UIManager.put("ScrollBar.thumbHighlight",    cr(border));
        UIManager.put("ScrollBar.thumbShadow",       cr(scrollBg));
        UIManager.put("ScrollBar.track",             cr(scrollBg));
        UIManager.put("ScrollBar.trackHighlight",    cr(scrollBg));

        // TabbedPane — selected tab uses accent fill; tab area uses bgDark
        UIManager.put("TabbedPane.background",        cr(bg));
        UIManager.put("TabbedPane.foreground",        cr(fg));
        UIManager.put("TabbedPane.selected",          cr(selBg));
        UIManager.put("TabbedPane.selectedForeground",cr(selFg));
        UIManager.put("TabbedPane.tabAreaBackground", cr(bgDark));
        UIManager.put("TabbedPane.contentAreaColor",  cr(bg));
        UIManager.put("TabbedPane.borderHightlightColor", cr(border));
        UIManager.put("TabbedPane.darkShadow",        cr(bg));
        UIManager.put("TabbedPane.shadow",            cr(border));
        UIManager.put("TabbedPane.light",             cr(bgDark));
        UIManager.put("TabbedPane.highlight",         cr(border));

        // Dialog / OptionPane
        UIManager.put("Dialog.background",           cr(bg));
        UIManager.put("OptionPane.background",       cr(bg));
        UIManager.put("OptionPane.messageForeground",cr(fg));

        // ToolTip
        UIManager.put("ToolTip.background",          cr(bgDark));
        UIManager.put("ToolTip.foreground",          cr(fg));
        UIManager.put("ToolTip.border",              BorderFactory.createLineBorder(border));

        // Separator
        UIManager.put("Separator.foreground",        cr(border));
        UIManager.put("Separator.background",        cr(bg));

        // ProgressBar
        UIManager.put("ProgressBar.background",      cr(bgControl));
        UIManager.put("ProgressBar.foreground",      cr(fg));
        // selectionBackground/selectionForeground control the text drawn over the
        // bar — primary text over the empty part, panel background over the fill
        UIManager.put("ProgressBar.selectionBackground", cr(fg));
        UIManager.put("ProgressBar.selectionForeground", cr(bg));

        // Slider
        UIManager.put("Slider.background",           cr(bg));
        UIManager.put("Slider.foreground",           cr(accent));
        UIManager.put("Slider.thumb",                cr(accent));
        UIManager.put("Slider.tickColor",            cr(fgDim));

        // Menu & MenuItem
        UIManager.put("MenuBar.background",          cr(bgDark));
        UIManager.put("MenuBar.foreground",          cr(fg));
        UIManager.put("Menu.background",             cr(bgDark));
        UIManager.put("Menu.foreground",             cr(fg));
        UIManager.put("Menu.selectionBackground",    cr(selBg));
        UIManager.put("Menu.selectionForeground",    cr(selFg));
        UIManager.put("MenuItem.background",         cr(bgDark));
        UIManager.put("MenuItem.foreground",         cr(fg));
        UIManager.put("MenuItem.selectionBackground",cr(selBg));
        UIManager.put("MenuItem.selectionForeground",cr(selFg));
        UIManager.put("PopupMenu.background",        cr(bgDark));
        UIManager.put("PopupMenu.border",            BorderFactory.createLineBorder(border));

        // FileChooser
        UIManager.put("FileChooser.background",          cr(bg));
        UIManager.put("FileChooser.foreground",          cr(fg));
        UIManager.put("FileChooser.listViewBackground",  cr(bg));
        UIManager.put("FileChooser.detailsViewBackground",cr(bg));
        UIManager.put("FileChooser.listViewBorder",      BorderFactory.createLineBorder(border));
        UIManager.put("FileChooser.readOnly",            Boolean.FALSE);
        UIManager.put("FileChooser.listFont",            UIManager.getFont("Label.font"));
        UIManager.put("FileView.fullRowSelection",       Boolean.TRUE);

        // Spinner
        UIManager.put("Spinner.background",          cr(bg));
        UIManager.put("Spinner.foreground",          cr(fg));
        UIManager.put("Spinner.border",              BorderFactory.createLineBorder(border));

        // SplitPane divider
        UIManager.put("SplitPane.background",        cr(bg));
        UIManager.put("SplitPane.dividerFocusColor", cr(border));

        // TitledBorder
        UIManager.put("TitledBorder.titleColor",     cr(fg));
        UIManager.put("TitledBorder.border",         BorderFactory.createLineBorder(border));
    }

    private static ColorUIResource cr(Color c) {
        return new ColorUIResource(c.getRed(), c.getGreen(), c.getBlue());
    }

    // -- color accessors (delegate to SkinTheme) --
    // These accessors always return the current live SkinTheme values, so callers
    // that read them after a skin switch get the updated color automatically.

    /** Accent — equals SkinTheme.accentMid. */
    public static Color getAccent()     { return SkinTheme.get().accentMid; }
    /** Deep background — equals SkinTheme.panelBg. */
    public static Color getBackground() { return SkinTheme.get().panelBg; }
    /** Light background (list/table/text) — equals SkinTheme.panelBg. */
    public static Color getBgLight()    { return SkinTheme.get().panelBg; }
    /** Button background — equals SkinTheme.buttonBg. */
    public static Color getBgControl()  { return SkinTheme.get().buttonBg; }
    /** Hover background — equals SkinTheme.panelBorder. */
    public static Color getBgHover()    { return SkinTheme.get().panelBorder; }
    /** Primary text — equals SkinTheme.textPrimary. */
    public static Color getForeground() { return SkinTheme.get().textPrimary; }
    /** Dim text — equals SkinTheme.textDim. */
    public static Color getFgDim()      { return SkinTheme.get().textDim; }
    /** Disabled text — equals SkinTheme.textDim. */
    public static Color getFgDisabled() { return SkinTheme.get().textDim; }
    /** Selection background — equals SkinTheme.accentMid. */
    public static Color getSelection()  { return SkinTheme.get().accentMid; }
    /** Panel border — equals SkinTheme.panelBorder. */
    public static Color getBorder()     { return SkinTheme.get().panelBorder; }
    /** Active/label text — equals SkinTheme.textActive. */
    public static Color getHeaderFg()   { return SkinTheme.get().textActive; }
    /** Scrollbar track — equals SkinTheme.panelBgDark. */
    public static Color getScrollBg()   { return SkinTheme.get().panelBgDark; }
    /** Scrollbar thumb — equals SkinTheme.panelBorder. */
    public static Color getScrollFg()   { return SkinTheme.get().panelBorder; }
}
