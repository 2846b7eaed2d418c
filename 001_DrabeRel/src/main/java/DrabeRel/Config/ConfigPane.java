/*
 * Builds a modeless settings dialog that shows one configuration pane at a time: a tree on the
 * left lists group and leaf labels, and choosing a leaf switches a CardLayout on the right to the
 * card registered under the same text. The constructor puts light colours into UIManager while the
 * sub-panes are created, then restores the saved values. It wraps each pane in a scroll pane
 * inside a card, builds the tree and restores the last selection from WindowLayoutConfig, then
 * restyles everything through applyLightTheme. Afterwards addPane adds cards at runtime, showPane
 * navigates in code, and each hide of the dialog calls savePreferences on the listed panes.
 */
package DrabeRel.Config;

import DrabeRel.Cloud.CloudConfigPane;
import DrabeRel.Database.DatabaseManager;
import DrabeRel.Docking.WindowLayoutConfig;
import DrabeRel.Simulation.SimulationConfigPane;
import DrabeRel.Utils.CpanelLightDefaults;

import java.awt.BasicStroke;
import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.HierarchyEvent;
import java.awt.event.HierarchyListener;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.BorderFactory;
import javax.swing.ButtonModel;
import javax.swing.DefaultListCellRenderer;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFormattedTextField;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JSpinner;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.JTextPane;
import javax.swing.JToggleButton;
import javax.swing.JTree;
import javax.swing.JViewport;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.UIDefaults;
import javax.swing.UIManager;
import javax.swing.border.BevelBorder;
import javax.swing.border.Border;
import javax.swing.border.CompoundBorder;
import javax.swing.border.TitledBorder;
import javax.swing.plaf.ColorUIResource;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.JTableHeader;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreePath;

import net.miginfocom.swing.MigLayout;

/** A configuration pane for the karaoke engine, allows you to tweak almost every configuration
 *necessary to make the thing run. */

public class ConfigPane extends JDialog {

    
    /**================================================================================================
     * Light colour palette and fonts used by this configuration dialog.
     * ================================================================================================*/
    private static final Color BG          = new Color(0xF0, 0xF0, 0xF0);
    /**
     * BG_DARK tints the scroll bars made by darkScroll and the scroll pane around the tree, while
     * BG fills cards, panels and the content pane.
     */
    private static final Color BG_DARK     = new Color(0xE4, 0xE4, 0xE4);
    private static final Color BG_WHITE    = new Color(0xFF, 0xFF, 0xFF);
    private static final Color FG          = new Color(0x1E, 0x1E, 0x1E);
    private static final Color FG_DIM      = new Color(0x66, 0x66, 0x66);
    private static final Color ACCENT      = new Color(0x00, 0x5E, 0xB8);
    private static final Color SEL_BG      = new Color(0x00, 0x5E, 0xB8);
    private static final Color SEL_FG      = new Color(0xFF, 0xFF, 0xFF);
    private static final Color BORDER      = new Color(0xC0, 0xC0, 0xC0);
    /**
     * These two hover colours are package-visible, unlike the rest of the palette, so other
     * classes in DrabeRel.Config can read them.
     */
    static final Color BTN_HOVER   = new Color(0xE0, 0xEE, 0xF9);
    static final Color BTN_HOVER_BD= new Color(0x00, 0x78, 0xD4);
    /**
     * CHK_ON fills checked boxes and selected radio circles and draws the rollover outline in both
     * icon classes; CHK_OFF_BG fills their unchecked state.
     */
    private static final Color CHK_ON      = new Color(0x00, 0x5E, 0xB8);
    private static final Color CHK_OFF_BG  = new Color(0xF3, 0xF3, 0xF3);
    /**
     * The tree renderer uses TREE_FONT for leaf rows and HEAD_FONT for group rows.
     */
    private static final Font  TREE_FONT   = new Font("SansSerif", Font.PLAIN, 12);
    private static final Font  HEAD_FONT   = new Font("SansSerif", Font.BOLD,  11);

    /*============================================================================================
     * Light-theme UIDefaults: Look-and-Feel keys mapped to the palette above.
     *============================================================================================*/
    private static final UIDefaults LIGHT_DEFAULTS = new UIDefaults();

    /**
     * Wrapping colours in ColorUIResource marks them as look-and-feel defaults rather than values
     * set directly on a component, which is the form a UIDefaults table normally holds; the int
     * overload takes 0–255 channels.
     */
    private static ColorUIResource cr(Color c)        { return new ColorUIResource(c); }
    private static ColorUIResource cr(int r,int g,int b){ return new ColorUIResource(r, g, b); }

    static {
        /*========================================================================================
         * Core Nimbus color roots.
         *========================================================================================*/
        LIGHT_DEFAULTS.put("control",                cr(BG));
        // Nimbus derives many of its painted colours from nimbusBase and nimbusBlueGrey, so these
        // two roots get explicit RGB triples instead of palette constants.
        LIGHT_DEFAULTS.put("nimbusBase",             cr(214, 217, 223));
        LIGHT_DEFAULTS.put("nimbusBlueGrey",         cr(176, 184, 192));
        LIGHT_DEFAULTS.put("nimbusLightBackground",  cr(BG_WHITE));
        LIGHT_DEFAULTS.put("text",                   cr(FG));
        LIGHT_DEFAULTS.put("nimbusDisabledText",     cr(FG_DIM));
        LIGHT_DEFAULTS.put("nimbusFocus",            cr(ACCENT));
        LIGHT_DEFAULTS.put("nimbusSelectedText",     cr(SEL_FG));
        LIGHT_DEFAULTS.put("nimbusSelectionBackground", cr(SEL_BG));
        LIGHT_DEFAULTS.put("nimbusInfoBackground",   cr(BG));
        LIGHT_DEFAULTS.put("info",                   cr(BG));

        /*========================================================================================
         * Panels / labels / buttons.
         *========================================================================================*/
        LIGHT_DEFAULTS.put("Panel.background",            cr(BG));
        LIGHT_DEFAULTS.put("Label.foreground",            cr(FG));
        LIGHT_DEFAULTS.put("Label.disabledForeground",    cr(FG_DIM));
        LIGHT_DEFAULTS.put("Button.background",           cr(BG));
        LIGHT_DEFAULTS.put("Button.foreground",           cr(FG));
        LIGHT_DEFAULTS.put("Button.disabledText",         cr(FG_DIM));
        LIGHT_DEFAULTS.put("ToggleButton.background",     cr(BG));
        LIGHT_DEFAULTS.put("ToggleButton.foreground",     cr(FG));
        LIGHT_DEFAULTS.put("CheckBox.background",         cr(BG));
        LIGHT_DEFAULTS.put("CheckBox.foreground",         cr(FG));
        LIGHT_DEFAULTS.put("RadioButton.background",      cr(BG));
        LIGHT_DEFAULTS.put("RadioButton.foreground",      cr(FG));

        /*========================================================================================
         * Text inputs.
         *========================================================================================*/
        LIGHT_DEFAULTS.put("ComboBox.background",              cr(BG_WHITE));
        LIGHT_DEFAULTS.put("ComboBox.foreground",              cr(FG));
        LIGHT_DEFAULTS.put("ComboBox.selectionBackground",     cr(SEL_BG));
        LIGHT_DEFAULTS.put("ComboBox.selectionForeground",     cr(SEL_FG));
        LIGHT_DEFAULTS.put("TextField.background",             cr(BG_WHITE));
        LIGHT_DEFAULTS.put("TextField.foreground",             cr(FG));
        LIGHT_DEFAULTS.put("TextField.caretForeground",        cr(FG));
        LIGHT_DEFAULTS.put("TextField.selectionBackground",    cr(SEL_BG));
        LIGHT_DEFAULTS.put("TextField.selectionForeground",    cr(SEL_FG));
        LIGHT_DEFAULTS.put("TextField.inactiveForeground",     cr(FG_DIM));
        LIGHT_DEFAULTS.put("TextArea.background",              cr(BG_WHITE));
        LIGHT_DEFAULTS.put("TextArea.foreground",              cr(FG));
        LIGHT_DEFAULTS.put("TextArea.caretForeground",         cr(FG));
        LIGHT_DEFAULTS.put("TextArea.selectionBackground",     cr(SEL_BG));
        LIGHT_DEFAULTS.put("TextPane.background",              cr(BG_WHITE));
        LIGHT_DEFAULTS.put("TextPane.foreground",              cr(FG));
        LIGHT_DEFAULTS.put("TextPane.caretForeground",         cr(FG));

        /*========================================================================================
         * Lists / tables / trees / scrolling.
         *========================================================================================*/
        LIGHT_DEFAULTS.put("Table.background",              cr(BG_WHITE));
        LIGHT_DEFAULTS.put("Table.foreground",              cr(FG));
        LIGHT_DEFAULTS.put("Table.selectionBackground",     cr(SEL_BG));
        LIGHT_DEFAULTS.put("Table.selectionForeground",     cr(SEL_FG));
        LIGHT_DEFAULTS.put("Table.gridColor",               cr(BORDER));
        LIGHT_DEFAULTS.put("TableHeader.background",        cr(BG_DARK));
        LIGHT_DEFAULTS.put("TableHeader.foreground",        cr(FG));
        LIGHT_DEFAULTS.put("Tree.background",               cr(BG_DARK));
        LIGHT_DEFAULTS.put("Tree.foreground",               cr(FG));
        LIGHT_DEFAULTS.put("Tree.textForeground",           cr(FG));
        LIGHT_DEFAULTS.put("Tree.textBackground",           cr(BG_DARK));
        LIGHT_DEFAULTS.put("Tree.selectionBackground",      cr(SEL_BG));
        LIGHT_DEFAULTS.put("Tree.selectionForeground",      cr(SEL_FG));
        LIGHT_DEFAULTS.put("List.background",               cr(BG_WHITE));
        LIGHT_DEFAULTS.put("List.foreground",               cr(FG));
        LIGHT_DEFAULTS.put("List.selectionBackground",      cr(SEL_BG));
        LIGHT_DEFAULTS.put("List.selectionForeground",      cr(SEL_FG));
        LIGHT_DEFAULTS.put("ScrollPane.background",         cr(BG));
        LIGHT_DEFAULTS.put("ScrollBar.background",          cr(BG_DARK));
        LIGHT_DEFAULTS.put("ScrollBar.foreground",          cr(FG));

        /*========================================================================================
         * Spinners / split panes / tabs.
         *========================================================================================*/
        LIGHT_DEFAULTS.put("Spinner.background",            cr(BG_WHITE));
        LIGHT_DEFAULTS.put("Spinner.foreground",            cr(FG));
        LIGHT_DEFAULTS.put("SplitPane.background",          cr(BG));
        LIGHT_DEFAULTS.put("TabbedPane.background",         cr(BG));
        LIGHT_DEFAULTS.put("TabbedPane.foreground",         cr(FG));
        LIGHT_DEFAULTS.put("EditorPane.background",         cr(BG_WHITE));
        LIGHT_DEFAULTS.put("EditorPane.foreground",         cr(FG));
        LIGHT_DEFAULTS.put("EditorPane.caretForeground",    cr(FG));

        /*========================================================================================
         * Borders / tooltips / progress / slider.
         *========================================================================================*/
        LIGHT_DEFAULTS.put("TitledBorder.titleColor",       cr(FG));
        // This entry holds a Border rather than a colour, so it is stored as built and not passed
        // through cr().
        LIGHT_DEFAULTS.put("TitledBorder.border",           BorderFactory.createLineBorder(BORDER));
        LIGHT_DEFAULTS.put("ToolTip.background",            cr(BG));
        LIGHT_DEFAULTS.put("ToolTip.foreground",            cr(FG));
        LIGHT_DEFAULTS.put("ProgressBar.background",        cr(BG_DARK));
        LIGHT_DEFAULTS.put("ProgressBar.foreground",        cr(ACCENT));
        LIGHT_DEFAULTS.put("Slider.background",             cr(BG));

        /*========================================================================================
         * Menu bar.
         *========================================================================================*/
        LIGHT_DEFAULTS.put("MenuBar.background",            cr(BG));
        LIGHT_DEFAULTS.put("Menu.background",               cr(BG));
        LIGHT_DEFAULTS.put("Menu.foreground",               cr(FG));
        LIGHT_DEFAULTS.put("Menu.selectionBackground",      cr(SEL_BG));
        LIGHT_DEFAULTS.put("Menu.selectionForeground",      cr(SEL_FG));
        LIGHT_DEFAULTS.put("MenuItem.background",           cr(BG));
        LIGHT_DEFAULTS.put("MenuItem.foreground",           cr(FG));
        LIGHT_DEFAULTS.put("MenuItem.selectionBackground",  cr(SEL_BG));
        LIGHT_DEFAULTS.put("MenuItem.selectionForeground",  cr(SEL_FG));
        LIGHT_DEFAULTS.put("PopupMenu.background",          cr(BG));
    }
    
    /**================================================================================================
     * Our various panels that make up the GUI, and use throughout the karaoke engine
     *================================================================================================ */
       
    public JPanel mainConfigPanel = null;            // the Karaoke card
    /** Row for extra buttons, placed beneath the KaraokeConfigPane. */
    public JPanel kcpButtonRow    = null;

    /** Global background / foreground Color objects. */
    
    public static Color BACKGROUND_COLOR = Color.black;
    /**
     * Both colours are public and non-final, so any class can reassign them and every reader sees
     * the change.
     */
    public static Color FOREGROUND_COLOR = new Color(0x1E, 0x1E, 0x1E);

    /** Whether the TriceraSoft tab is shown. */
    private static final boolean SHOW_TRICERASOFT_TAB = false;
    
    /**
     * kcp, ncp, kicp, scp, ocp, ccp and kscp are static, so constructing a second ConfigPane
     * replaces them for every caller of the class, while dcp, bcp, tcp, mcp and simcp belong to
     * each instance.
     */
    public static KaraokeConfigPane kcp;
    public static NetworkConfigPane ncp;
    public DatabaseConfigPane dcp;
    public static KioskConfigPane kicp;
    public static ScrollerConfigPane scp;
    public BribeConfigPane bcp;
    public TriceraConfigPane tcp;
    public MediaConfigPane mcp;
    public static OutputConfigPane ocp;
    public static CloudConfigPane ccp;
    public SimulationConfigPane simcp;
    public static KioskSecurityConfigPane kscp;
    /**
     * Cards are keyed by the same strings the tree shows as leaf labels; CardLayout.show with a
     * name no card was registered under does nothing and leaves the current card showing.
     */
    private final CardLayout cardLayout = new CardLayout();
    /**
     * Assigned in the constructor; its DefaultTreeModel root is what addPane and showPane search
     * and extend.
     */
    private JTree tree;
    /**
     * Created with the field initialisers, before the constructor body runs, so the constructor
     * and addPane both add cards to the same panel and layout.
     */
    private final JPanel cardPanel = new JPanel(cardLayout);

    /**================================================================================================
     * Creates the configPane, which is a modeless dialog (the modal argument is ignored). Check
     * it via isVisible(), and use setVisible(true/false) to show or hide it.
     *================================================================================================ */
        
    public ConfigPane(JFrame parent, String title, boolean modal) {
        super(parent,title);
        /*========================================================================================
         * Always modeless.
         *========================================================================================*/
        this.setModalityType(ModalityType.MODELESS);
        // The content pane gets the dialog background before any child is added, so no other
        // colour shows around the split pane.
        this.getContentPane().setBackground(BG);

        /*========================================================================================
         * Build every sub-pane with light UIManager colours, then restore the previous values
         * so the rest of the application is unaffected.
         *========================================================================================*/
        String[] uiKeys = {
            "ComboBox.background","ComboBox.foreground","ComboBox.selectionBackground",
            "ComboBox.selectionForeground","Spinner.background","Spinner.foreground",
            "TextField.background","TextField.foreground","TextField.caretForeground",
            "FormattedTextField.background","FormattedTextField.foreground","FormattedTextField.caretForeground",
            "TextArea.background","TextArea.foreground","CheckBox.background","CheckBox.foreground",
            "RadioButton.background","RadioButton.foreground","Panel.background","Label.foreground",
            "Button.background","Button.foreground","List.background","List.foreground",
            "Table.background","Table.foreground","ScrollPane.background","Slider.background",
            "TabbedPane.background","TabbedPane.foreground" };
        // Each key's current value, possibly null, is recorded before anything is overwritten so
        // the restore loop below can put it back once the sub-panes exist.
        java.util.Map<String,Object> savedUi = new java.util.HashMap<String,Object>();
        for (String k : uiKeys) savedUi.put(k, UIManager.get(k));
        for (String k : uiKeys) {
            // The tests are case-sensitive: "ComboBox.selectionBackground" has a capital B and
            // would miss the lowercase "background" test, so it needs its own branch, and
            // "TextField.caretForeground" falls through to the "caret" test for the same reason.
            // Every listed key ends in one of these patterns, so each receives SEL_BG, SEL_FG,
            // BG_WHITE or FG.
            if (k.contains("selectionBackground")) UIManager.put(k, SEL_BG);
            else if (k.contains("selectionForeground")) UIManager.put(k, SEL_FG);
            else if (k.contains("background")) UIManager.put(k, BG_WHITE);
            else if (k.contains("caret")) UIManager.put(k, FG);
            else if (k.contains("foreground")) UIManager.put(k, FG);
        }
        // The loop gave Panel, Slider and Button the white input background; these three are set
        // back to BG so containers and buttons built by the sub-panes match the dialog rather than
        // the text fields.
        UIManager.put("Panel.background", BG);
        UIManager.put("Slider.background", BG);
        UIManager.put("Button.background", BG);
        
        //Create our panes that get selected
        kcp = new KaraokeConfigPane();
        // The panes are built between the save and restore loops because a Swing component reads
        // UIManager defaults when its UI delegate is installed in its constructor; a component
        // built after the restore would get the application's usual colours instead of the light
        // ones.
        ncp = new NetworkConfigPane();
        dcp = new DatabaseConfigPane(null);
        kicp = new KioskConfigPane();
        scp = new ScrollerConfigPane();
        bcp = new BribeConfigPane();
        tcp = new TriceraConfigPane(null);
        mcp = new MediaConfigPane();
        ocp = new OutputConfigPane();
        ccp = new CloudConfigPane();
        kscp = new KioskSecurityConfigPane();
        simcp = new SimulationConfigPane();

        //Restore the previous UIManager values.
        for (java.util.Map.Entry<String,Object> e : savedUi.entrySet()) {
            // Each of the thirty listed keys gets back the value read before; a key that had none
            // is put with null, which UIDefaults treats as removing the entry.
            if (e.getValue() != null) UIManager.put(e.getKey(), e.getValue());
            else UIManager.put(e.getKey(), null);
        }
                
        //Create our panels that will hold our panes.
        JPanel mainConfig       = darkPanel(new BorderLayout());
        // Every card is a panel from darkPanel that will hold one borderless scroll pane around
        // its sub-pane, so a long pane scrolls inside its card instead of growing the dialog.
        JPanel networkConfig    = darkPanel(new MigLayout("fill"));
        JPanel bribeConfig      = darkPanel(new MigLayout("fill"));
        JPanel databaseConfig   = darkPanel(new MigLayout("fill"));
        JPanel kioskConfig      = darkPanel(new MigLayout("fill"));
        JPanel scrollerConfig   = darkPanel(new MigLayout("fill"));
        JPanel triceraConfig    = darkPanel(new MigLayout("fill"));
        JPanel mediaConfig      = darkPanel(new MigLayout("fill"));

        //Main Karaoke config: the KaraokeConfigPane with the button row beneath it.
        JPanel kcpWrapper = new JPanel(new MigLayout("insets 0, flowy, fillx", "[grow]", "[]0[]"));
        // The "flowy" layout stacks kcp above kcpButtonRow in a single growing column with a zero
        // gap between the two rows, so buttons later added to kcpButtonRow sit directly under the
        // karaoke settings.
        kcpWrapper.setBackground(BG);
        kcpWrapper.add(kcp, "growx");
        // kcpButtonRow is public and starts empty; buttons other code adds to it run left to right
        // with 6 px horizontal and 4 px vertical gaps.
        kcpButtonRow = new JPanel(new FlowLayout(FlowLayout.LEFT, 6, 4));
        kcpButtonRow.setBackground(BG);
        kcpWrapper.add(kcpButtonRow, "growx");
        // mainConfigPanel refers to the BorderLayout card registered as "Karaoke", not to
        // kcpWrapper inside it.
        mainConfigPanel = mainConfig;
        JScrollPane mainSP = darkScroll();
        // Adding to the viewport makes kcpWrapper the scroll pane's view, so the button row
        // scrolls together with the karaoke settings.
        mainSP.getViewport().add(kcpWrapper);
        mainConfig.add(mainSP, BorderLayout.CENTER);

        //Network config
        JScrollPane netSP = darkScroll();
        netSP.getViewport().add(ncp);
        networkConfig.add(netSP);
                
        //Bribe config
        JScrollPane bribeSP = darkScroll();
        bribeSP.getViewport().add(bcp);
        bribeConfig.add(bribeSP);

        //Database config
        JScrollPane dbSP = darkScroll();
        dbSP.getViewport().add(dcp);
        databaseConfig.add(dbSP);

        //Kiosk config
        JScrollPane kioskSP = darkScroll();
        kioskSP.getViewport().add(kicp);
        kioskConfig.add(kioskSP);

        //Scroller config
        JScrollPane scrollerSP = darkScroll();
        scrollerSP.getViewport().add(scp);
        scrollerConfig.add(scrollerSP, "grow");

        //Tricera config
        JScrollPane tricSP = darkScroll();
        tricSP.getViewport().add(tcp);
        triceraConfig.add(tricSP);
                
        //Media config
        JScrollPane mediaSP = darkScroll();
        mediaSP.getViewport().add(mcp);
        mediaConfig.add(mediaSP, "grow");

        //Output config
        JPanel outputConfig = darkPanel(new MigLayout("fill"));
        JScrollPane outputSP = darkScroll();
        outputSP.getViewport().add(ocp);
        outputConfig.add(outputSP, "grow");

        //Cloud config
        JPanel cloudConfig = darkPanel(new MigLayout("fill"));
        JScrollPane cloudSP = darkScroll();
        cloudSP.getViewport().add(ccp);
        cloudConfig.add(cloudSP, "grow");

        //Kiosk-security config
        JPanel kioskSecurityConfig = darkPanel(new MigLayout("fill"));
        JScrollPane ksSP = darkScroll();
        ksSP.getViewport().add(kscp);
        kioskSecurityConfig.add(ksSP, "grow");

        //Simulation config
        JPanel simulationConfig = darkPanel(new MigLayout("fill"));
        JScrollPane simSP = darkScroll();
        simSP.getViewport().add(simcp);
        simulationConfig.add(simSP, "grow");

        // Register all cards by name
        cardPanel.setBackground(BG);
        // These names must equal the tree leaf labels character for character, because the
        // selection listener passes the leaf text straight to cardLayout.show; "Kiosk Security"
        // includes its space.
        cardPanel.add(mainConfig,     "Karaoke");
        cardPanel.add(networkConfig,  "Network");
        cardPanel.add(bribeConfig,    "Bribe");
        cardPanel.add(databaseConfig, "Database");
        cardPanel.add(kioskConfig,    "Kiosk");
        cardPanel.add(scrollerConfig, "Scroller");
        cardPanel.add(mediaConfig,    "Media");
        cardPanel.add(outputConfig,   "Output");
        cardPanel.add(cloudConfig,    "Cloud");
        cardPanel.add(kioskSecurityConfig, "Kiosk Security");
        cardPanel.add(simulationConfig,"Simulation");

        // Build tree — leaf names must match the card names above
        DefaultMutableTreeNode root          = new DefaultMutableTreeNode("Settings");
        // The tree holds three groups under a hidden root: General with six leaves, Display with
        // three and Misc with two.
        DefaultMutableTreeNode nodeGeneral   = new DefaultMutableTreeNode("General");
        nodeGeneral.add(new DefaultMutableTreeNode("Karaoke"));
        nodeGeneral.add(new DefaultMutableTreeNode("Network"));
        nodeGeneral.add(new DefaultMutableTreeNode("Media"));
        nodeGeneral.add(new DefaultMutableTreeNode("Database"));
        nodeGeneral.add(new DefaultMutableTreeNode("Output"));
        nodeGeneral.add(new DefaultMutableTreeNode("Cloud"));

        DefaultMutableTreeNode nodeDisplay = new DefaultMutableTreeNode("Display");
        nodeDisplay.add(new DefaultMutableTreeNode("Kiosk"));
        // This label must keep its space to match the "Kiosk Security" card name.
        nodeDisplay.add(new DefaultMutableTreeNode("Kiosk Security"));
        nodeDisplay.add(new DefaultMutableTreeNode("Scroller"));

        DefaultMutableTreeNode nodeMisc = new DefaultMutableTreeNode("Misc");
        nodeMisc.add(new DefaultMutableTreeNode("Bribe"));
        nodeMisc.add(new DefaultMutableTreeNode("Simulation"));

        root.add(nodeGeneral);
        root.add(nodeDisplay);
        root.add(nodeMisc);
        
        // Building the JTree from a node makes it wrap the root in a DefaultTreeModel, which is
        // why addPane and showPane can cast the model to that type.
        tree = new JTree(root);
        // With the root hidden and every group expanded, row 0 is "General" and row 1 is its first
        // leaf "Karaoke"; root handles keep the expand controls on the three top-level groups.
        tree.setRootVisible(false);
        tree.setShowsRootHandles(true);
        tree.setBackground(Color.WHITE);
        // A BasicTreeUI replaces the current look-and-feel delegate; the colours, font, border and
        // renderer are set after it so they apply to the new delegate.
        tree.setUI(new javax.swing.plaf.basic.BasicTreeUI());
        tree.setForeground(FG);
        tree.setFont(TREE_FONT);
        tree.setBorder(BorderFactory.createEmptyBorder(4, 4, 4, 4));

        // getRowCount is reread on every pass, so rows uncovered by earlier expansions are reached
        // too: three group rows at the start, expanding row 0 adds six leaves, and "Display" moves
        // to row 7 where the loop still expands it.
        for (int i = 0; i < tree.getRowCount(); i++) {
            tree.expandRow(i);
        }
        // The renderer returns the same label for every row, so each call fixes all of its colours
        // and its font from the row's sel and leaf flags and removes the folder and leaf icons.
        tree.setCellRenderer(new DefaultTreeCellRenderer() {
            @Override
            public Component getTreeCellRendererComponent(JTree t, Object val, boolean sel,
                    boolean expanded, boolean leaf, int row, boolean focus) {
                // The superclass call sets the row text and default state first, and the lines
                // after it then override the colours that call chose.
                super.getTreeCellRendererComponent(t, val, sel, expanded, leaf, row, focus);
                Color treeBg = Color.WHITE;
                setBackground(sel ? SEL_BG : treeBg);
                setForeground(sel ? SEL_FG : FG);
                setFont(leaf ? TREE_FONT : HEAD_FONT);
                // Opaque is needed for the label to paint the background colour chosen above
                // instead of letting the tree show through.
                setOpaque(true);
                setBorderSelectionColor(null);
                setBackgroundSelectionColor(SEL_BG);
                setBackgroundNonSelectionColor(treeBg);
                setTextSelectionColor(SEL_FG);
                setTextNonSelectionColor(FG);
                setIcon(null);
                return this;
            }
        });

        // The listener drives both navigation and persistence: it finds the selected leaf, shows
        // the card with the same name, and unless suppressPersist is set, stores the path so the
        // next dialog opens on it.
        tree.addTreeSelectionListener(event -> {
            TreePath path = tree.getSelectionPath();
            if (path == null) return;
            DefaultMutableTreeNode node = (DefaultMutableTreeNode) path.getLastPathComponent();
            if (!node.isLeaf()) return; // group nodes have no card of their own
            // The node's user object is the label string passed to DefaultMutableTreeNode, which
            // doubles as the card name.
            String name = node.getUserObject().toString();
            cardLayout.show(cardPanel, name);
            // Remember the selected path so the next open lands there. Selections made in
            // code (restore below, showPane) are not persisted.
            if (!suppressPersist) {
                // Stored as the tree path of names, e.g. "General/Media".
                StringBuilder key = new StringBuilder();
                // The key starts at depth 1, so the path Settings > Display > Kiosk Security is
                // stored as "Display/Kiosk Security".
                for (int depth = 1; depth < path.getPathCount(); depth++) { // skip "Settings" root
                    if (depth > 1) key.append('/');
                    key.append(path.getPathComponent(depth).toString());
                }
                // Stored under "configpane.tree.selected", the key the restore code below reads
                // back.
                WindowLayoutConfig.get().setString("configpane.tree.selected", key.toString());
            }
        });

        // Restore the last selected path by name; fall back to the first leaf.
        suppressPersist = true;
        // suppressPersist is raised before any selection is made in code and lowered in finally,
        // so neither the baseline row nor a restored path is written back, even if the lookup
        // throws.
        try {
            // Row 1 is the "Karaoke" leaf because the root is hidden and every group is already
            // expanded; selecting it fires the listener, which shows the Karaoke card.
            tree.setSelectionRow(1); // baseline before any saved path is applied
            String saved = WindowLayoutConfig.get().getString("configpane.tree.selected", null);
            if (saved != null) {
                // The saved key is walked one name per level from the root, matching children by
                // label: "Display/Kiosk" yields root, Display and Kiosk, a list of three for two
                // parts.
                String[] parts = saved.split("/");
                DefaultMutableTreeNode cur = root;
                List<Object> pathList = new ArrayList<Object>();
                pathList.add(root);
                for (String part : parts) {
                    DefaultMutableTreeNode child = null;
                    for (int i = 0; i < cur.getChildCount(); i++) {
                        DefaultMutableTreeNode c = (DefaultMutableTreeNode) cur.getChildAt(i);
                        if (part.equals(c.getUserObject().toString())) { child = c; break; }
                    }
                    // The walk stops at the first name with no matching child, so "Misc/Old" ends
                    // with two entries for two parts and is rejected below, leaving Karaoke
                    // selected.
                    if (child == null) break;
                    pathList.add(child);
                    cur = child;
                }
                // Apply only if every part of the saved path matched.
                if (pathList.size() == parts.length + 1) {
                    // The object array runs root to leaf, the order TreePath expects; setting it
                    // fires the listener, which shows the matching card.
                    TreePath restored = new TreePath(pathList.toArray());
                    tree.setSelectionPath(restored);
                    // scrollPathToVisible also expands any collapsed ancestor of the restored
                    // node.
                    tree.scrollPathToVisible(restored);
                }
            }
        } finally {
            suppressPersist = false;
        }

        // The tree scroll pane's 170 px preferred width matches the divider location set below,
        // and its right-hand matte line separates the tree from the cards.
        JScrollPane treeSP = new JScrollPane(tree);
        treeSP.setBackground(BG_DARK);
        treeSP.getViewport().setBackground(BG_DARK);
        treeSP.setBorder(BorderFactory.createMatteBorder(0, 0, 0, 1, BORDER));
        treeSP.setPreferredSize(new Dimension(170, 0));
        
        // The tree sits on the left and the cards on the right; a 1 px divider with the BORDER
        // background reads as a single line, and continuous layout redraws the cards while the
        // divider is dragged.
        JSplitPane split = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, treeSP, cardPanel);
        split.setDividerLocation(170);
        split.setDividerSize(1);
        split.setBackground(BORDER);
        split.setBorder(null);
        split.setContinuousLayout(true);
        
        // The dialog is sized and placed but left hidden; showPane or the caller makes it visible.
        this.setBounds(200, 200, 760, 700);
        this.setVisible(false);
        this.getContentPane().setLayout(new BorderLayout());
        this.getContentPane().add(split, BorderLayout.CENTER);

        /*========================================================================================
         * Apply the light theme to each sub-pane and to this window's own component tree.
         *========================================================================================*/
        applyLightTheme(kcp);
        // Theming runs only after every component has been built and added, because
        // applyLightTheme reaches only the children present when it is called; panes added later
        // go through addPane, which themes them itself.
        applyLightTheme(ncp);
        applyLightTheme(dcp);
        applyLightTheme(kicp);
        applyLightTheme(scp);
        applyLightTheme(bcp);
        applyLightTheme(tcp);
        applyLightTheme(mcp);
        applyLightTheme(ocp);
        applyLightTheme(simcp);
        applyLightTheme(ccp);
        applyLightTheme(kscp);
        // The content pane walk also reaches the tree, split pane and cards and passes through
        // each sub-pane a second time, so the tree's earlier colours end as CpanelLightDefaults
        // sets them for a JTree.
        applyLightTheme(this.getContentPane());
        applyLightTheme(this.getRootPane());
        

        /*========================================================================================
         * When the dialog is hidden, the panes save their preferences.
         *========================================================================================*/
         
        this.addComponentListener(new ComponentAdapter() {
            // The listener is added after the constructor's setVisible(false), so building the
            // dialog saves nothing; each later hide, by setVisible(false) or by closing a dialog
            // whose close operation hides it, calls savePreferences on the nine panes listed here.
            @Override public void componentHidden(ComponentEvent e) {
                kcp.savePreferences();
                ncp.savePreferences();
                kicp.savePreferences();
                scp.savePreferences();
                dcp.savePreferences();
                tcp.savePreferences();
                bcp.savePreferences();
                mcp.savePreferences();
                ocp.savePreferences();
            } });
    }

    /** Panel with the dialog background */
    private JPanel darkPanel(java.awt.LayoutManager lm) {
        JPanel p = new JPanel(lm);
        p.setBackground(BG);
        return p;
    }
    
    /** Borderless scroll pane with the dialog background */
    private JScrollPane darkScroll() {
        // The viewport shares the card background so short panes show no contrasting band, while
        // the two scroll bars take BG_DARK.
        JScrollPane sp = new JScrollPane();
        sp.setBackground(BG);
        sp.getViewport().setBackground(BG);
        sp.setBorder(BorderFactory.createEmptyBorder());
        sp.getVerticalScrollBar().setBackground(BG_DARK);
        sp.getHorizontalScrollBar().setBackground(BG_DARK);
        return sp;
    }
    
    /* Bevel colours, also used by the check and radio icons */
    private static final Color SHADOW_OUTER = new Color(160, 160, 160);
    private static final Color SHADOW_INNER = new Color(200, 200, 200);
    private static final Color HILITE_INNER = new Color(248, 248, 248);
    private static final Color HILITE_OUTER = new Color(255, 255, 255);

    /**
     * A lowered bevel from the shared highlight and shadow colours, padded 1 px top and bottom and
     * 3 px at the sides; package-visible, so other classes in DrabeRel.Config can call it.
     */
    static Border sunkenBorder() {
        return BorderFactory.createCompoundBorder(
            BorderFactory.createBevelBorder(BevelBorder.LOWERED, HILITE_OUTER, HILITE_INNER, SHADOW_OUTER, SHADOW_INNER),
            BorderFactory.createEmptyBorder(1, 3, 1, 3));
    }

    /**
     * The raised counterpart of sunkenBorder, with 2 px vertical and 6 px horizontal padding.
     */
    static Border raisedBorder() {
        return BorderFactory.createCompoundBorder(
            BorderFactory.createBevelBorder(BevelBorder.RAISED, HILITE_OUTER, HILITE_INNER, SHADOW_OUTER, SHADOW_INNER),
            BorderFactory.createEmptyBorder(2, 6, 2, 6));
    }

    /**================================================================================================
     * Walks a component tree and re-styles it to the light theme: Nimbus overrides from
     * CpanelLightDefaults, light backgrounds/foregrounds per component type, painted check/radio
     * icons, WacupArrowButtonUI for spinner/combo arrows and WacupButtonUI for other buttons.
     *================================================================================================ */
    public static void applyLightTheme(Component c) {
        /**===========================================================================================
         * Tag JComponents with "Nimbus.Overrides" + InheritDefaults so Nimbus paints them from
         * CpanelLightDefaults.
         *===========================================================================================*/
        if (c instanceof JComponent jc) {
            // Nimbus reads the "Nimbus.Overrides" client property when it paints a component; with
            // InheritDefaults set to TRUE, any key the override table lacks falls back to the
            // normal Nimbus defaults rather than going missing.
            jc.putClientProperty("Nimbus.Overrides", CpanelLightDefaults.INSTANCE);
            jc.putClientProperty("Nimbus.Overrides.InheritDefaults", Boolean.TRUE);
        }

        // Checkboxes and radio buttons get painted icons.
        if (c instanceof JCheckBox cb) {
            // A non-opaque button lets the parent's background show behind the painted icon and
            // text; a fresh pair of icons is made for each button, and the icons read rollover
            // state from the button they paint.
            cb.setOpaque(false);
            WacupCheckIcon off = new WacupCheckIcon(false);
            WacupCheckIcon on = new WacupCheckIcon(true);
            cb.setIcon(off);
            cb.setSelectedIcon(on);
            cb.setRolloverIcon(off);
            cb.setRolloverSelectedIcon(on);
            cb.setPressedIcon(off);
        } else if (c instanceof JRadioButton rb) {
            rb.setOpaque(false);
            WacupRadioIcon off = new WacupRadioIcon(false);
            WacupRadioIcon on = new WacupRadioIcon(true);
            rb.setIcon(off);
            rb.setSelectedIcon(on);
            rb.setRolloverIcon(off);
            rb.setRolloverSelectedIcon(on);
            rb.setPressedIcon(off);
        } else if (c instanceof JComboBox<?> combo) {
            // Tag the editor of an editable combo as well.
            if (combo.isEditable() && combo.getEditor() != null) {
                // The editor of an editable combo gets the same Nimbus tags as the combo, so both
                // draw from CpanelLightDefaults.
                Component ed = combo.getEditor().getEditorComponent();
                if (ed instanceof JComponent) {
                    ((JComponent) ed).putClientProperty("Nimbus.Overrides", CpanelLightDefaults.INSTANCE);
                    ((JComponent) ed).putClientProperty("Nimbus.Overrides.InheritDefaults", Boolean.TRUE);
                }
            }
        } else if (c instanceof JSpinner) {
            // Tag the spinner's editor and its text field.
            JComponent editor = ((JSpinner) c).getEditor();
            // The spinner's editor and its formatted text field are tagged here directly rather
            // than left to the recursive walk below.
            if (editor != null) {
                editor.putClientProperty("Nimbus.Overrides", CpanelLightDefaults.INSTANCE);
                editor.putClientProperty("Nimbus.Overrides.InheritDefaults", Boolean.TRUE);
            }
            // Only a JSpinner.DefaultEditor exposes getTextField, so the instanceof test guards
            // the cast.
            if (editor instanceof JSpinner.DefaultEditor) {
                JFormattedTextField ftf = ((JSpinner.DefaultEditor) editor).getTextField();
                ftf.putClientProperty("Nimbus.Overrides", CpanelLightDefaults.INSTANCE);
                ftf.putClientProperty("Nimbus.Overrides.InheritDefaults", Boolean.TRUE);
            }
        } else if (c instanceof JTable) {
            // Tag the table header as well.
            JTableHeader th = ((JTable) c).getTableHeader();
            // The header is tagged here because a JTableHeader is usually shown in the enclosing
            // scroll pane's column header, not as a child of the table, so walking the table's
            // children would not reach it.
            if (th != null) {
                th.putClientProperty("Nimbus.Overrides", CpanelLightDefaults.INSTANCE);
                th.putClientProperty("Nimbus.Overrides.InheritDefaults", Boolean.TRUE);
            }
        }

        // These aliases read the palette from CpanelLightDefaults on each call, so components are
        // recoloured from that class rather than from this class's own constants.
        Color FG_LIGHT       = CpanelLightDefaults.FG;
        Color BG_WHITE_L     = CpanelLightDefaults.BG_WHITE;
        Color BG_LIGHT       = CpanelLightDefaults.BG;

        // Labels / buttons / tabs / table headers — light-palette foreground.
        if (c instanceof JLabel || c instanceof AbstractButton
                || c instanceof JTabbedPane || c instanceof JTableHeader) {
            // AbstractButton covers plain buttons, check boxes, radio buttons, toggles and menu
            // items, so all of them take the palette foreground.
            c.setForeground(FG_LIGHT);
        }

        // Collections — white background + palette text.
        if (c instanceof JTable || c instanceof JList || c instanceof JTree) {
            // A JTree reached here is recoloured too, which replaces the white background the
            // constructor gave the settings tree.
            c.setBackground(BG_WHITE_L);
            c.setForeground(FG_LIGHT);
        }

        // Tables get the basic UI delegate.
        if (c instanceof JTable) {
            ((JTable) c).setUI(new javax.swing.plaf.basic.BasicTableUI());
        }

        // Text entry — white background + palette text.
        if (c instanceof JTextField || c instanceof JTextArea
                || c instanceof JTextPane || c instanceof JComboBox) {
            // JComboBox is grouped with the text components so its own background and text match
            // the input fields; its editor and renderer are handled further down.
            c.setBackground(BG_WHITE_L);
            c.setForeground(FG_LIGHT);
        }

        // Spinners — light editor text field with a thin line border.
        if (c instanceof JSpinner) {
            // The spinner's own foreground is set first; the colours below go to its editor, which
            // draws the visible value.
            c.setForeground(FG_LIGHT);
            JComponent editor = ((JSpinner) c).getEditor();
            if (editor instanceof JSpinner.DefaultEditor) {
                // Colours and border are set after setUI: installing a delegate replaces only
                // properties that still hold UIResource values, and the plain Color and Border
                // objects set here are not UIResources, so a later UI install leaves them in
                // place.
                JFormattedTextField ftf = ((JSpinner.DefaultEditor) editor).getTextField();
                // Plain BasicTextFieldUI so the colours set here are used.
                ftf.setUI(new javax.swing.plaf.basic.BasicTextFieldUI());
                ftf.setOpaque(true);
                ftf.setBackground(BG_WHITE_L);
                ftf.setForeground(FG_LIGHT);
                ftf.setCaretColor(FG_LIGHT);
                // A one-pixel line in the CpanelLightDefaults border colour, padded 1 px top and
                // bottom and 3 px at the sides.
                ftf.setBorder(BorderFactory.createCompoundBorder(
                    BorderFactory.createLineBorder(CpanelLightDefaults.BORDER),
                    BorderFactory.createEmptyBorder(1, 3, 1, 3)));
            } else if (editor != null) {
                // Other editors — just recolour.
                if (editor instanceof JComponent) ((JComponent) editor).setOpaque(true);
                // Any other non-null editor is only made opaque and recoloured, with no UI or
                // border change.
                editor.setBackground(BG_WHITE_L);
                editor.setForeground(FG_LIGHT);
            }
        }

        // Combo Boxes — light editor for editable combos, light renderer for the others.
        if (c instanceof JComboBox<?> combo) {
            // For an editable combo the visible text is drawn by its editor component, so that
            // component is restyled in the same way as the spinner's text field.
            if (combo.isEditable() && combo.getEditor() != null) {
                Component ed = combo.getEditor().getEditorComponent();
                if (ed instanceof JTextField tf) {
                    // Plain BasicTextFieldUI so the colours set here are used.
                    tf.setUI(new javax.swing.plaf.basic.BasicTextFieldUI());
                    tf.setOpaque(true);
                    tf.setBackground(BG_WHITE_L);
                    tf.setForeground(FG_LIGHT);
                    tf.setCaretColor(FG_LIGHT);
                    tf.setBorder(BorderFactory.createEmptyBorder(1, 3, 1, 3));
                } else if (ed != null) {
                    if (ed instanceof JComponent) ((JComponent) ed).setOpaque(true);
                    ed.setBackground(BG_WHITE_L);
                    ed.setForeground(FG_LIGHT);
                }
            } else if (!combo.isEditable() && combo.getRenderer() instanceof javax.swing.plaf.UIResource) {
                // Replace only the LAF's renderer, not one the app has set itself.
                combo.setRenderer(new DefaultListCellRenderer() {
                    // The new renderer is a plain DefaultListCellRenderer and not a UIResource, so
                    // a second applyLightTheme pass over the same combo fails the instanceof test
                    // and keeps it instead of wrapping another.
                    @Override
                    public Component getListCellRendererComponent(JList<?> list, Object value,
                            int index, boolean isSelected, boolean cellHasFocus) {
                        Component cc = super.getListCellRendererComponent(list, value, index,
                                isSelected, cellHasFocus);
                        // Selected rows use the CpanelLightDefaults selection pair; all other rows
                        // use the white background and palette text.
                        if (isSelected) {
                            cc.setBackground(CpanelLightDefaults.SEL_BG);
                            cc.setForeground(CpanelLightDefaults.SEL_FG);
                        } else {
                            cc.setBackground(BG_WHITE_L);
                            cc.setForeground(FG_LIGHT);
                        }
                        return cc;
                    }
                });
            }
        }

        // Table headers — header background, bottom/right border lines.
        if (c instanceof JTable) {
            JTableHeader th = ((JTable) c).getTableHeader();
            if (th != null) {
                // The header is recoloured here even though it was tagged above, because the
                // renderer installed next paints each header cell itself.
                th.setBackground(CpanelLightDefaults.BG_HEADER);
                th.setForeground(FG_LIGHT);
                // A new renderer is installed on every pass over the table; it paints every header
                // cell, selected or not, with the header background.
                th.setDefaultRenderer(new DefaultTableCellRenderer() {
                    @Override
                    public Component getTableCellRendererComponent(JTable table, Object value,
                            boolean isSelected, boolean hasFocus, int row, int col) {
                        Component rc = super.getTableCellRendererComponent(table, value,
                                isSelected, hasFocus, row, col);
                        rc.setBackground(CpanelLightDefaults.BG_HEADER);
                        rc.setForeground(FG_LIGHT);
                        // A 1 px matte line on the bottom and right of each cell draws the grid
                        // between headers, and the inner padding is 3 px vertically and 6 px
                        // horizontally.
                        if (rc instanceof JLabel lbl) {
                            lbl.setOpaque(true);
                            lbl.setHorizontalAlignment(SwingConstants.LEADING);
                            lbl.setBorder(BorderFactory.createCompoundBorder(
                                BorderFactory.createMatteBorder(0, 0, 1, 1, CpanelLightDefaults.BORDER),
                                BorderFactory.createEmptyBorder(3, 6, 3, 6)));
                            // Use the header's own font.
                            java.awt.Font hf = table.getTableHeader().getFont();
                            // The null check keeps the label's inherited font when the header has
                            // none.
                            if (hf != null) lbl.setFont(hf);
                        }
                        return rc;
                    }
                });
            }
        }

        // Plain containers — light background.
        if (c instanceof JPanel) {
            // Only JPanel, JScrollPane with its viewport, and a bare JViewport get BG_LIGHT; other
            // containers keep their own background.
            c.setBackground(BG_LIGHT);
        } else if (c instanceof JScrollPane) {
            c.setBackground(BG_LIGHT);
            // The viewport is coloured together with its scroll pane because it paints whatever
            // area the view does not cover.
            JViewport vp = ((JScrollPane) c).getViewport();
            if (vp != null) vp.setBackground(BG_LIGHT);
        } else if (c instanceof JViewport) {
            c.setBackground(BG_LIGHT);
        }

        // Buttons: spinner/combo arrows get WacupArrowButtonUI, other buttons outside a
        // combo or spinner get WacupButtonUI.
        if (c instanceof JButton && !(c instanceof JToggleButton)) {
            JButton b = (JButton) c;
            // The Swing spinner and combo-box UI delegates give their arrow buttons these names,
            // which is how they are told apart from ordinary buttons; a button inside a combo or
            // spinner without one of these names keeps its UI.
            String name = b.getName();
            if ("Spinner.nextButton".equals(name)) {
                installWacupArrow(b, WacupArrowButtonUI.up());
            } else if ("Spinner.previousButton".equals(name)) {
                installWacupArrow(b, WacupArrowButtonUI.down());
            } else if ("ComboBox.arrowButton".equals(name)) {
                installWacupArrow(b, WacupArrowButtonUI.down());
            } else if (!isInsideComboOrSpinner(b)) {
                // Only buttons with no JComboBox or JSpinner above them get WacupButtonUI.
                b.setUI(WacupButtonUI.getInstance());
            }
        }

        // Fix TitledBorder title colours
        if (c instanceof JComponent) {
            // Only the top-level border and what it nests are checked; borders of child components
            // are handled when the walk reaches them.
            fixTitledBorderColor(((JComponent) c).getBorder());
        }

        // Recursively apply to all children
        if (c instanceof Container) {
            // The walk is depth-first over the children present at call time; a spinner's or
            // combo's arrow button is a child of that component, which is how the name checks
            // above reach it.
            for (Component child : ((Container) c).getComponents()) {
                applyLightTheme(child);
            }
        }
    }

    /** True when a component lives inside a JComboBox or JSpinner subtree. */
    private static boolean isInsideComboOrSpinner(Component c) {
        // Climbs the parent chain until it runs out: a button whose ancestors include a JComboBox
        // or JSpinner returns true, and a button in ordinary panels climbs to the dialog and
        // returns false.
        Container p = c.getParent();
        while (p != null) {
            if (p instanceof JComboBox || p instanceof JSpinner) return true;
            p = p.getParent();
        }
        return false;
    }

    /** Installs the given arrow UI on a button and re-installs it later whenever something
        else replaces the button's UI. */
    private static void installWacupArrow(JButton btn, WacupArrowButtonUI ui) {
        // setUI runs before the listener is added, so this first install does not trigger the
        // listener.
        btn.setUI(ui);
        // "UI" is the property name setUI reports, so the listener sees every later delegate
        // change, including a look-and-feel update across the component tree.
        btn.addPropertyChangeListener("UI", e -> {
            // The identity test stops the reinstall from looping: when the deferred setUI installs
            // ui again, the new value is ui and nothing more is scheduled.
            if (e.getNewValue() != ui) {
                // The reinstall is deferred to a later event-queue task so it runs after the code
                // that replaced the delegate has finished, and it checks again in case ui is
                // already back by then.
                SwingUtilities.invokeLater(() -> {
                    if (btn.getUI() != ui) btn.setUI(ui);
                });
            }
        });
    }

    /** Recursive helper to fix TitledBorder text color on any border */
    private static void fixTitledBorderColor(Border border) {
        // Titles take this class's FG; a CompoundBorder is opened on both sides recursively, so a
        // titled border nested at any depth inside compound borders is reached, and other border
        // types are left alone.
        if (border instanceof TitledBorder) {
            ((TitledBorder) border).setTitleColor(FG);
        } else if (border instanceof CompoundBorder) {
            CompoundBorder cb = (CompoundBorder) border;
            fixTitledBorderColor(cb.getOutsideBorder());
            fixTitledBorderColor(cb.getInsideBorder());
        }
    }

    /**========================================================================================
     * Painted check box icon: a filled box with a check mark when selected, a sunken box
     * when not, and an accent outline on rollover.
     *========================================================================================*/
    private static class WacupCheckIcon implements Icon {
        /**
         * A fixed 14 × 14 icon: the box covers 13 × 13 from the origin, the unchecked bevel adds
         * highlight lines at x+13 and y+13, and the rollover outline starts one pixel above and
         * left of the icon's bounds.
         */
        private final boolean selected;
        WacupCheckIcon(boolean selected) { this.selected = selected; }
        @Override public int getIconWidth() { return 14; }
        @Override public int getIconHeight() { return 14; }
        @Override public void paintIcon(Component c, Graphics graphics, int x, int y) {
            // Drawing on a copy keeps the antialiasing hint and strokes set here off the Graphics
            // the button passes in; dispose releases only the copy.
            Graphics2D g = (Graphics2D) graphics.create();
            g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            if (selected) {
                g.setColor(CHK_ON);
                g.fillRoundRect(x, y, 13, 13, 2, 2);
                g.setColor(Color.WHITE);
                g.setStroke(new BasicStroke(2f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
                // Two round-capped 2 px strokes form the check mark: down from (3,7) to (5,10),
                // then up to (10,3), relative to the icon origin.
                g.drawLine(x + 3, y + 7, x + 5, y + 10);
                g.drawLine(x + 5, y + 10, x + 10, y + 3);
            } else {
                g.setColor(CHK_OFF_BG);
                g.fillRect(x, y, 13, 13);
                // Shadow on the top and left and highlight on the bottom and right make the box
                // look sunken, with the same colours sunkenBorder uses.
                g.setColor(SHADOW_OUTER);
                g.drawLine(x, y, x + 12, y);
                g.drawLine(x, y, x, y + 12);
                g.setColor(HILITE_OUTER);
                g.drawLine(x + 13, y, x + 13, y + 13);
                g.drawLine(x, y + 13, x + 13, y + 13);
                g.setColor(SHADOW_INNER);
                g.drawLine(x + 1, y + 1, x + 11, y + 1);
                g.drawLine(x + 1, y + 1, x + 1, y + 11);
            }
            // Rollover is read from the button's model on each paint, so one icon object draws
            // both the normal and the hovered look, and a disabled button never shows the outline.
            if (c instanceof AbstractButton) {
                ButtonModel m = ((AbstractButton) c).getModel();
                if (m.isRollover() && m.isEnabled()) {
                    g.setStroke(new BasicStroke(1f));
                    g.setColor(CHK_ON);
                    g.drawRect(x - 1, y - 1, 14, 14);
                }
            }
            g.dispose();
        }
    }

    /**========================================================================================
     * Radio-button counterpart of WacupCheckIcon: a sunken circle, or a filled circle with a
     * white center dot when selected.
     *========================================================================================*/
    private static class WacupRadioIcon implements Icon {
        /**
         * Same 14 × 14 geometry as WacupCheckIcon, with circles in place of the square box.
         */
        private final boolean selected;
        WacupRadioIcon(boolean selected) { this.selected = selected; }
        @Override public int getIconWidth() { return 14; }
        @Override public int getIconHeight() { return 14; }
        @Override public void paintIcon(Component c, Graphics graphics, int x, int y) {
            Graphics2D g = (Graphics2D) graphics.create();
            g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            if (selected) {
                g.setColor(CHK_ON);
                g.fillOval(x, y, 13, 13);
                g.setColor(Color.WHITE);
                // A 5 px dot at offset 4 is centred in the 13 px circle: 4 + 5/2 = 6.5 = 13/2.
                g.fillOval(x + 4, y + 4, 5, 5);
            } else {
                g.setColor(CHK_OFF_BG);
                g.fillOval(x, y, 13, 13);
                g.setColor(SHADOW_OUTER);
                // The shadow arc spans 45° to 225°, the upper-left half, and the highlight arc
                // spans the lower-right half from 225°, giving the circle the same sunken look as
                // the square box.
                g.drawArc(x, y, 13, 13, 45, 180);
                g.setColor(HILITE_OUTER);
                g.drawArc(x, y, 13, 13, 225, 180);
                g.setColor(SHADOW_INNER);
                g.drawArc(x + 1, y + 1, 11, 11, 45, 180);
            }
            if (c instanceof AbstractButton) {
                ButtonModel m = ((AbstractButton) c).getModel();
                if (m.isRollover() && m.isEnabled()) {
                    g.setStroke(new BasicStroke(1f));
                    g.setColor(CHK_ON);
                    g.drawOval(x - 1, y - 1, 14, 14);
                }
            }
            g.dispose();
        }
    }

    /**================================================================================================
     * Adds an additional pane live under the given group node, creating the group if needed
     *================================================================================================ */
    public void addPane (String groupName, String leafName, JComponent pane) {
        // Theme the new pane now, and again whenever a component's parent changes in its hierarchy.
        applyLightTheme(pane);
        // The listener on pane fires whenever pane or one of its ancestors is given a new parent,
        // and e.getChanged() is that component, so each wrapping step rethemes the subtree that
        // just moved.
        pane.addHierarchyListener(new HierarchyListener() {
            @Override
            public void hierarchyChanged(HierarchyEvent e) {
                // Other hierarchy changes, such as showing or displayability, are ignored; only
                // reparenting triggers a new pass.
                if ((e.getChangeFlags() & HierarchyEvent.PARENT_CHANGED) == 0) return;
                // Traced through the steps below: adding pane to the viewport rethemes pane,
                // adding sp to wrapper rethemes sp with pane inside it, and adding wrapper to
                // cardPanel rethemes wrapper.
                Component changed = e.getChanged();
                if (changed != null) applyLightTheme(changed);
            }
        });

        // Wrap in a scroll pane with the dialog background
        JScrollPane sp = darkScroll();
        // The scroll pane gets the same borderless, dialog-coloured look as the built-in cards.
        sp.getViewport().add(pane);

        // Wrap in MigLayout panel that fills the card
        JPanel wrapper = darkPanel(new MigLayout("fill"));
        wrapper.add(sp, "grow");
        
        // Register with card layout
        cardPanel.add(wrapper, leafName);
        
        // Find or create group node
        DefaultMutableTreeNode root = (DefaultMutableTreeNode)
            ((DefaultTreeModel) tree.getModel()).getRoot();
        
        // Only top-level groups are searched, by exact label: "Display" reuses the existing group,
        // and any other name becomes a new group appended after the last one. A leafName that
        // another card already uses makes CardLayout point that name at the new wrapper, so every
        // leaf with that text then shows the new pane.
        DefaultMutableTreeNode group = null;
        for (int i = 0; i < root.getChildCount(); i++) {
            DefaultMutableTreeNode child = (DefaultMutableTreeNode) root.getChildAt(i);
            if (child.getUserObject().toString().equals(groupName)) {
                group = child;
                break;
            }
        }
        
        // A new group node is added directly to the model's root, so the reload below is what
        // makes it appear in the tree.
        if (group == null) {
            group = new DefaultMutableTreeNode(groupName);
            root.add(group);
        }
        
        // Add leaf node
        group.add(new DefaultMutableTreeNode(leafName));
        
        // Refresh tree and expand all
        ((DefaultTreeModel) tree.getModel()).reload();
        // reload fires a structure change from the root, which collapses every node, so all rows
        // are expanded again with the same growing-row loop the constructor uses.
        for (int i = 0; i < tree.getRowCount(); i++) {
            tree.expandRow(i);
        }
    }
    
    /**================================================================================================
     * Shuts down all the various panes before we close
     *================================================================================================ */
    public void closeDown() {
        // Calls closeDown on the nine listed panes in this order; an exception from one pane stops
        // the calls after it.
        kcp.closeDown();
        ncp.closeDown();
        dcp.closeDown();
        kicp.closeDown();
        scp.closeDown();
        tcp.closeDown();
        bcp.closeDown();
        mcp.closeDown();
        ocp.closeDown();
    }
  
    /**================================================================================================
     *Passes the DatabaseManager on to the panes that need it
     *================================================================================================ */
    public void registerDatabaseManager(DatabaseManager dbm) {
        // The same DatabaseManager instance is passed to the database, Tricera and media panes.
        dcp.registerDatabaseManager(dbm);
        tcp.registerDatabaseManager(dbm);
        mcp.registerDatabaseManager(dbm);
    }
  
    /** While true, the tree's selection listener does not persist the selection; set while
        the selection is changed in code. */
    private boolean suppressPersist = false;

    /**================================================================================================
     * Shows the named configuration pane and selects the matching leaf in the tree, then shows
     * the dialog, equivalent to clicking the tree node.
     *================================================================================================ */
    public void showPane (String paneName) {
        // Show the card and sync the tree highlight
        cardLayout.show(cardPanel, paneName);
        // The card is shown before the tree is searched, so a name with no matching leaf still
        // switches cards when such a card exists, and a name with no card leaves the current card
        // showing.
        DefaultMutableTreeNode root = (DefaultMutableTreeNode)
            ((DefaultTreeModel) tree.getModel()).getRoot();
        // The depth-first walk covers the built-in leaves and any added by addPane; the first leaf
        // whose label equals paneName wins.
        Enumeration<?> nodes = root.depthFirstEnumeration();
        suppressPersist = true; // programmatic navigation — don't write this to the last-viewed key
        try {
            while (nodes.hasMoreElements()) {
                DefaultMutableTreeNode node = (DefaultMutableTreeNode) nodes.nextElement();
                // Setting the selection fires the tree listener, which shows the same card again
                // and skips persisting it because suppressPersist is set.
                if (node.isLeaf() && paneName.equals(node.getUserObject().toString())) {
                    TreePath path = new TreePath(node.getPath());
                    tree.setSelectionPath(path);
                    tree.scrollPathToVisible(path);
                    break;
                }
            }
        } finally {
            suppressPersist = false;
        }
        // The dialog is shown and raised even when no leaf matched; setVisible(true) on a dialog
        // that is already visible changes nothing, and toFront brings it above other windows.
        setVisible(true);
        toFront();
    }
}
