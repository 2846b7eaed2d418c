/*
 * Defines a fixed light palette as public Color constants and, once at class load, maps them onto
 * Nimbus palette keys and per-component Swing keys in a single UIDefaults table. Only the static
 * initializer of INSTANCE calls build(), so every reader shares that one table. Keys that play the
 * same role reuse one constant, so editing a constant recolors every key tied to it.
 */
package DrabeRel.Utils;

import java.awt.Color;

import javax.swing.UIDefaults;

/**
 * Light-theme UIManager defaults for cpanel.
 */
public final class CpanelLightDefaults {

    /**
     * The palette constants must stay declared above INSTANCE, because static fields initialize in
     * textual order and build() would otherwise read them while still null.
     */
    public static final Color BG          = new Color(0xF0, 0xF0, 0xF0);
    public static final Color BG_WHITE    = Color.WHITE;
    public static final Color BG_HEADER   = new Color(0xE0, 0xE0, 0xE0);

    public static final Color FG          = Color.BLACK;
    public static final Color FG_MUTED    = new Color(0x78, 0x78, 0x78);
    public static final Color FG_LINK     = new Color(0x00, 0x5A, 0x9E);

    /**
     * SEL_BG feeds nimbusSelectionBackground and the List, Table, Tree and ComboBox selection
     * backgrounds, so changing it recolors all five.
     */
    public static final Color SEL_BG      = new Color(0x00, 0x78, 0xD4);
    public static final Color SEL_FG      = Color.WHITE;
    public static final Color BORDER      = new Color(0xAB, 0xAB, 0xAB);
    /**
     * Holds the same RGB as SEL_BG but is a separate constant, so focus and selection colors can
     * be changed independently.
     */
    public static final Color BORDER_FOCUS= new Color(0x00, 0x78, 0xD4);
    public static final Color TOOLTIP_BG  = new Color(0xFF, 0xFF, 0xE1);

    /** Pre-built defaults bundle ready to merge into a {@link UIDefaults}. */
    public static final UIDefaults INSTANCE = build();

    /**
     * Private and empty so the class serves only as a holder of constants and cannot be
     * instantiated.
     */
    private CpanelLightDefaults() {}

    private static UIDefaults build() {
        // A new table on each call, though it is only called once; the returned object is mutable
        // and shared, so a later put on INSTANCE changes it for all callers.
        UIDefaults d = new UIDefaults();
        // Nimbus palette anchors
        d.put("control",                BG);
        // The Nimbus info key reuses the panel gray, while tooltips get their own pale color
        // through the explicit ToolTip keys further down.
        d.put("info",                   BG);
        // These two anchors are inline values with no public constant, so other code cannot
        // reference them.
        d.put("nimbusBase",             new Color(0x51, 0x73, 0x8F));
        d.put("nimbusBlueGrey",         new Color(0xCC, 0xCC, 0xCC));
        d.put("nimbusLightBackground",  BG_WHITE);
        d.put("nimbusSelectionBackground", SEL_BG);
        d.put("nimbusSelectedText",     SEL_FG);
        d.put("nimbusFocus",            BORDER_FOCUS);
        d.put("nimbusDisabledText",     FG_MUTED);
        d.put("text",                   FG);
        d.put("background",             BG);
        d.put("menu",                   BG);
        d.put("menuText",               FG);

        // Component foregrounds
        d.put("Label.foreground",               FG);
        // Disabled and inactive text keys all use FG_MUTED, while enabled text uses FG.
        d.put("Label.disabledForeground",       FG_MUTED);
        d.put("Button.foreground",              FG);
        d.put("Button.disabledText",            FG_MUTED);
        d.put("ToggleButton.foreground",        FG);
        d.put("CheckBox.foreground",            FG);
        d.put("RadioButton.foreground",         FG);
        d.put("ComboBox.foreground",            FG);
        d.put("ComboBox.disabledForeground",    FG_MUTED);
        d.put("TextField.foreground",           FG);
        d.put("TextField.inactiveForeground",   FG_MUTED);
        d.put("FormattedTextField.foreground",  FG);
        d.put("PasswordField.foreground",       FG);
        d.put("TextArea.foreground",            FG);
        d.put("TextPane.foreground",            FG);
        d.put("EditorPane.foreground",          FG);
        d.put("Spinner.foreground",             FG);
        d.put("Slider.foreground",              FG);
        d.put("TabbedPane.foreground",          FG);
        d.put("TitledBorder.titleColor",        FG);
        d.put("List.foreground",                FG);
        d.put("Table.foreground",               FG);
        d.put("TableHeader.foreground",         FG);
        d.put("Tree.foreground",                FG);
        d.put("Tree.textForeground",            FG);
        d.put("Menu.foreground",                FG);
        d.put("MenuItem.foreground",            FG);
        d.put("OptionPane.messageForeground",   FG);

        // Caret colour
        d.put("TextField.caretForeground",          FG);
        // Set once per text component type, since each one reads its own caret key.
        d.put("FormattedTextField.caretForeground", FG);
        d.put("PasswordField.caretForeground",      FG);
        d.put("TextArea.caretForeground",           FG);
        d.put("TextPane.caretForeground",           FG);
        d.put("EditorPane.caretForeground",         FG);

        // Edit-box backgrounds
        d.put("TextField.background",           BG_WHITE);
        // Input and data views get white while panels, viewports and menus get the BG gray, which
        // sets the editable areas apart from their surroundings.
        d.put("FormattedTextField.background",  BG_WHITE);
        d.put("PasswordField.background",       BG_WHITE);
        d.put("TextArea.background",            BG_WHITE);
        d.put("TextPane.background",            BG_WHITE);
        d.put("EditorPane.background",          BG_WHITE);
        d.put("Spinner.background",             BG_WHITE);
        d.put("ComboBox.background",            BG_WHITE);
        d.put("List.background",                BG_WHITE);
        d.put("Table.background",               BG_WHITE);
        d.put("Tree.background",                BG_WHITE);
        // Tree uses a separate key for the background behind node text, so both are set to keep
        // tree rows white.
        d.put("Tree.textBackground",            BG_WHITE);

        // Selections
        d.put("List.selectionBackground",       SEL_BG);
        d.put("List.selectionForeground",       SEL_FG);
        d.put("Table.selectionBackground",      SEL_BG);
        d.put("Table.selectionForeground",      SEL_FG);
        d.put("Tree.selectionBackground",       SEL_BG);
        d.put("Tree.selectionForeground",       SEL_FG);
        d.put("ComboBox.selectionBackground",   SEL_BG);
        d.put("ComboBox.selectionForeground",   SEL_FG);

        // Tables / headers
        d.put("TableHeader.background",         BG_HEADER);

        // Generic panel surfaces
        d.put("Panel.background",               BG);
        d.put("Viewport.background",            BG);
        // Pale TOOLTIP_BG with the normal black FG text.
        d.put("ToolTip.background",             TOOLTIP_BG);
        d.put("ToolTip.foreground",             FG);
        // This table is what INSTANCE holds.
        return d;
    }
}
