/*
 * Builds a modeless, light-colored dialog with six tabs: an animated credits canvas, a license
 * purchase page, a license agreement, scroll views over the caller's error and plugin log areas,
 * and four money totals with a reset button. When opened through showAsNag, the dialog stays on
 * top, pins the Purchase tab, ignores window-close requests and shows a bottom button whose
 * countdown timer is started by its mouse-entered handler and stopped by mouse-exited. At zero the
 * button becomes a two-click close, and a static flag makes every later instance start with a
 * plain Close button. Light colors are forced over the finished component tree by recursive Nimbus
 * client-property overrides plus per-type colors, skipping the credits canvas. The canvas draws
 * its own black scene on a 16 ms Swing timer: intro text, then a shrinking logo, then a
 * perspective-tilted text crawl, restarting two seconds after the crawl ends.
 */
package DrabeRel.About;

import DrabeRel.BuildInfo;
import DrabeRel.License.LicenseManager;
import DrabeRel.License.NagDialog;

import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Composite;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Desktop;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.net.URI;
import java.util.Random;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JRadioButton;
import javax.swing.JScrollBar;
import javax.swing.JScrollPane;
import javax.swing.JSlider;
import javax.swing.JSpinner;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.JTextPane;
import javax.swing.JTree;
import javax.swing.Painter;
import javax.swing.ScrollPaneConstants;
import javax.swing.Timer;
import javax.swing.UIDefaults;
import javax.swing.plaf.ColorUIResource;
import javax.swing.table.JTableHeader;

import net.miginfocom.swing.MigLayout;

/**
 * Modeless dialog that owns every tab's content. The four caption labels and four value labels are
 * public final fields, so code outside this class can change the amounts shown in the Accounting
 * tab without rebuilding it.
 */
public class AboutPane extends JDialog {

    // Always light-theme colors
    private static final Color LT_BG         = new Color(0xF0, 0xF0, 0xF0);
    private static final Color LT_BG_WHITE   = Color.WHITE;
    private static final Color LT_FG         = new Color(0x1E, 0x1E, 0x1E);
    private static final Color LT_FG_DIM     = new Color(0x66, 0x66, 0x66);
    /**
     * Used for focus, selection and button accent colors in the Nimbus map and in forceLightTheme.
     */
    private static final Color LT_ACCENT     = new Color(0x00, 0x5E, 0xB8);
    private static final Color LT_LINK       = new Color(0x00, 0x5E, 0xB8);
    /**
     * Read only by the Reset All button and the licensed-to label; both are later passed through
     * forceLightTheme.
     */
    private static final Color LT_RED        = new Color(0xCC, 0x22, 0x00);
    private static final Color LT_GREEN      = new Color(0x22, 0x88, 0x22);

    /**
     * Caption labels; buildAccountingPanel gives them font and color and places each to the left
     * of its matching value label below.
     */
    public final JLabel queueCreditsLabel   = new JLabel("Queue $ Spent");
    public final JLabel dbvCreditsLabel     = new JLabel("DBV $ Added");
    public final JLabel barCreditsLabel     = new JLabel("Bar $ Added");
    public final JLabel bribeCreditsLabel   = new JLabel("Bribe $ Spent");

    /**
     * Value labels start at $0.00 and are set back to that text by the Reset All button; any other
     * amount must be written from outside this class.
     */
    public final JLabel queueCredits        = new JLabel("$0.00");
    public final JLabel dbvCredits          = new JLabel("$0.00");
    public final JLabel barCredits          = new JLabel("$0.00");
    public final JLabel bribeCredits        = new JLabel("$0.00");

    /**
     * Its text encodes the nag state: "Buy Me [n]" while counting down, "Still Evaluating" once
     * the count hits zero, and "Close" after one further click.
     */
    private JButton nagButton;
    /**
     * Repeating Swing timer that decrements nagCount; each tick chooses a fresh random
     * between-event delay.
     */
    private javax.swing.Timer nagTimer;
    /**
     * Starts between 5 and 9, because nextInt(5) returns 0 to 4. Example: with 7, the first tick
     * after a start comes almost at once, since the timer's initial delay stays 0, dropping it to
     * 6. The remaining six ticks arrive 1.0 to 1.5 s apart, so the button unlocks after about 6 to
     * 9 s of uninterrupted timer running.
     */
    private int nagCount = 5 + new java.util.Random().nextInt(5);
    /**
     * Set when the countdown reaches zero, or at construction if a nag was already dismissed; once
     * true, close requests and tab switching are allowed.
     */
    private boolean nagDone   = false;
    /**
     * Set only by showAsNag and cleared only by the Close click. It gates tab pinning, close
     * blocking, timer starts and whether the bottom bar appears.
     */
    private boolean nagMode   = false;
    private JTabbedPane tabs;
    /**
     * Static, so it is shared by every instance for as long as the class stays loaded. It is
     * written only by the Close click and read only in the constructor, so it affects instances
     * created after a dismissal, not the current one.
     */
    private static boolean nagDismissedThisSession = false;

    /** Forces the Purchase tab and keeps the dialog on top. */
    public void showAsNag() {
        // The flags must be set before setVisible: componentShown reads nagMode to decide between
        // revealing the bottom bar and jumping to the About tab.
        nagMode = true;
        setAlwaysOnTop(true);
        // Changing the selection here fires the crawl listener, which resets the animation because
        // the index is not 0.
        tabs.setSelectedIndex(1); // Purchase tab
        setVisible(true);
    }

    /**
     * errorLog must not be null, since it is wrapped and restyled directly; obsLogArea may be
     * null, in which case a read-only placeholder text area takes its place.
     */
    public AboutPane(JFrame owner, JTextPane errorLog, JTextArea obsLogArea) {
        super(owner, "About DrabeRel", false);
        // Fixed 520×520 size, then centered relative to the owner frame.
        setSize(520, 520);
        setLocationRelativeTo(owner);
        getContentPane().setBackground(LT_BG);

        // ── Tabbed pane ───────────────────────────────────────────────────────
        tabs = new JTabbedPane();
        tabs.setOpaque(true);

        // Painter for unselected and disabled tabs: a grey fill with a light top and left edge and
        // a darker right and bottom edge, giving a raised look.
        Painter<javax.swing.JComponent> lightTabPainter = (g2, c, w, h) -> {
            g2.setColor(new Color(0xE4, 0xE4, 0xE4));
            g2.fillRect(0, 0, w, h);
            g2.setColor(new Color(0xF8, 0xF8, 0xF8));
            g2.drawLine(0, 0, w-1, 0);
            g2.drawLine(0, 0, 0, h-1);
            g2.setColor(new Color(0xB0, 0xB0, 0xB0));
            g2.drawLine(w-1, 0, w-1, h-1);
            g2.setColor(new Color(0xC8, 0xC8, 0xC8));
            g2.drawLine(0, h-1, w, h-1);
        };
        // Painter for the selected tab: it fills with the dialog background and draws no bottom
        // line, so the tab appears joined to the content area below it.
        Painter<javax.swing.JComponent> selectedTabPainter = (g2, c, w, h) -> {
            g2.setColor(LT_BG);
            g2.fillRect(0, 0, w, h);
            g2.setColor(new Color(0xFF, 0xFF, 0xFF));
            g2.drawLine(0, 0, w-1, 0);
            g2.drawLine(0, 0, 0, h-1);
            g2.setColor(new Color(0xB0, 0xB0, 0xB0));
            g2.drawLine(w-1, 0, w-1, h-1);
        };
        // Fills the strip behind the tabs and draws a single separator line along its bottom edge.
        Painter<javax.swing.JComponent> tabAreaPainter = (g2, c, w, h) -> {
            g2.setColor(LT_BG);
            g2.fillRect(0, 0, w, h);
            g2.setColor(new Color(0xB0, 0xB0, 0xB0));
            g2.drawLine(0, h-1, w, h-1);
        };
        // Fills the content area behind the selected tab's component with the dialog background.
        Painter<javax.swing.JComponent> contentPainter = (g2, c, w, h) -> {
            g2.setColor(LT_BG);
            g2.fillRect(0, 0, w, h);
        };

        // Per-component Nimbus overrides keyed by Nimbus state names. Only the Nimbus look and
        // feel reads these client properties.
        UIDefaults tabOverrides = new UIDefaults();
        tabOverrides.put("TabbedPane:TabbedPaneTab[Enabled].backgroundPainter",              lightTabPainter);
        tabOverrides.put("TabbedPane:TabbedPaneTab[Enabled+MouseOver].backgroundPainter",    lightTabPainter);
        tabOverrides.put("TabbedPane:TabbedPaneTab[Enabled+Pressed].backgroundPainter",      lightTabPainter);
        tabOverrides.put("TabbedPane:TabbedPaneTab[Selected].backgroundPainter",             selectedTabPainter);
        tabOverrides.put("TabbedPane:TabbedPaneTab[Focused+Selected].backgroundPainter",     selectedTabPainter);
        tabOverrides.put("TabbedPane:TabbedPaneTab[Focused+MouseOver+Selected].backgroundPainter", selectedTabPainter);
        tabOverrides.put("TabbedPane:TabbedPaneTab[Pressed+Selected].backgroundPainter",     selectedTabPainter);
        tabOverrides.put("TabbedPane:TabbedPaneTab[Disabled].backgroundPainter",             lightTabPainter);
        // A disabled tab that is also selected gets the unselected painter, so it looks like any
        // other inactive tab.
        tabOverrides.put("TabbedPane:TabbedPaneTab[Disabled+Selected].backgroundPainter",    lightTabPainter);
        tabOverrides.put("TabbedPane:TabbedPaneTabArea[Enabled].backgroundPainter",          tabAreaPainter);
        tabOverrides.put("TabbedPane:TabbedPaneTabArea[Enabled+MouseOver].backgroundPainter",tabAreaPainter);
        tabOverrides.put("TabbedPane:TabbedPaneTabArea[Enabled+Pressed].backgroundPainter",  tabAreaPainter);
        tabOverrides.put("TabbedPane:TabbedPaneContent[Enabled].backgroundPainter",          contentPainter);

        tabs.putClientProperty("Nimbus.Overrides", tabOverrides);
        // With InheritDefaults true, every key missing from tabOverrides falls back to the global
        // Nimbus defaults instead of being unset.
        tabs.putClientProperty("Nimbus.Overrides.InheritDefaults", true);
        tabs.setBackground(LT_BG);
        tabs.setForeground(LT_FG);
        tabs.setFont(new Font("SansSerif", Font.PLAIN, 12));

        // Tab order is relied on elsewhere: index 0 is cast to CrawlPanel further down, and index
        // 1 is assumed to be Purchase by showAsNag and the snap-back listener. Inserting a tab
        // before them breaks both.
        tabs.addTab("About",     new CrawlPanel());
        tabs.addTab("Purchase",  buildPurchaseTab());
        tabs.addTab("EULA",      buildEulaTab());
        // Both scroll bars are kept permanently visible so long log lines can be scrolled
        // sideways.
        JScrollPane errSp = new JScrollPane(errorLog,
                ScrollPaneConstants.VERTICAL_SCROLLBAR_ALWAYS,
                ScrollPaneConstants.HORIZONTAL_SCROLLBAR_ALWAYS);
        errSp.getViewport().setBackground(LT_BG_WHITE);

        JScrollPane obsSp;
        // Without a plugin log area, a dim, non-editable text area with a fixed message fills the
        // tab, so the tab count and order stay the same.
        if (obsLogArea != null) {
            obsSp = new JScrollPane(obsLogArea,
                    ScrollPaneConstants.VERTICAL_SCROLLBAR_ALWAYS,
                    ScrollPaneConstants.HORIZONTAL_SCROLLBAR_ALWAYS);
            obsSp.getViewport().setBackground(LT_BG_WHITE);
        } else {
            JTextArea placeholder = new JTextArea("OBS plugin not loaded.");
            placeholder.setEditable(false);
            placeholder.setBackground(LT_BG_WHITE);
            placeholder.setForeground(LT_FG_DIM);
            obsSp = new JScrollPane(placeholder);
            obsSp.getViewport().setBackground(LT_BG_WHITE);
        }
        tabs.addTab("Errors",     errSp);
        tabs.addTab("OBS",        obsSp);
        tabs.addTab("Accounting", buildAccountingPanel());

        // Tab title labels
        for (int i = 0; i < tabs.getTabCount(); i++) {
            String title = tabs.getTitleAt(i);
            JLabel lbl = new JLabel(title);
            lbl.setForeground(LT_FG);
            lbl.setFont(new Font("SansSerif", Font.PLAIN, 12));
            tabs.setTabComponentAt(i, lbl);
        }

        // Apply to error/OBS log areas directly
        errorLog.setBackground(LT_BG_WHITE);
        errorLog.setForeground(LT_FG);
        errorLog.setCaretColor(LT_FG);
        if (obsLogArea != null) {
            obsLogArea.setBackground(LT_BG_WHITE);
            obsLogArea.setForeground(LT_FG);
            obsLogArea.setCaretColor(LT_FG);
        }

        // Snap back to Purchase tab if user tries to leave while nag is pending
        tabs.addChangeListener(e -> {
            if (nagMode && !nagDone && tabs.getSelectedIndex() != 1) {
                tabs.setSelectedIndex(1);
            }
        });

        add(tabs, BorderLayout.CENTER);

        // ── Bottom bar ────────────────────────────────────────────────────────
        if (nagDismissedThisSession) {
            // Already nagged this session — show "Close" immediately, no timer
            nagDone = true;
            nagButton = new JButton("Close");
            nagButton.setEnabled(true);
        } else {
            // The countdown button starts disabled; a disabled JButton fires no action events, so
            // clicks do nothing until the tick handler enables it.
            nagButton = new JButton("Buy Me [" + nagCount + "]");
            nagButton.setEnabled(false);
        }
        nagButton.setFont(new Font("Tahoma", Font.BOLD, 12));
        nagButton.setForeground(LT_FG);
        nagButton.setBackground(LT_BG);
        nagButton.setOpaque(true);
        // Handles clicks once the button is enabled. A click on "Close" ends the nag and disposes;
        // a click on "Still Evaluating" only relabels the button, so leaving takes two clicks
        // after the countdown.
        nagButton.addActionListener(e -> {
            if (nagDone && "Close".equals(nagButton.getText())) {
                // Recorded statically before disposing, so any AboutPane built afterwards starts
                // in the already-dismissed branch above.
                nagDismissedThisSession = true;
                nagMode = false;
                setAlwaysOnTop(false);
                dispose();
            } else if (nagDone) {
                nagButton.setText("Close");
            } else {
                try { java.awt.Desktop.getDesktop()
                        .browse(new java.net.URI("https://www.vendor.example/purchase")); }
                catch (Exception ignored) { System.err.println("[WARN] Caught " + ignored.getMessage()); }
            }
        });

        java.util.Random rng = new java.util.Random();
        // javax.swing.Timer sets both the initial and the between-event delay from the constructor
        // argument, and setDelay below changes only the latter. The initial delay therefore stays
        // 0, and every start fires its first tick almost immediately.
        nagTimer = new javax.swing.Timer(0, null);
        nagTimer.addActionListener(ev -> {
            // Each tick consumes one count. Above zero it relabels the button and picks the next
            // gap of 1000 to 1500 ms, since nextInt(501) returns 0 to 500.
            nagCount--;
            if (nagCount > 0) {
                nagButton.setText("Buy Me [" + nagCount + "]");
                nagTimer.setDelay(1000 + rng.nextInt(501));
            } else {
                // At zero the timer stops for good, the done flag unlocks closing and tab
                // switching, and the button becomes clickable.
                nagTimer.stop();
                nagDone = true;
                nagButton.setText("Still Evaluating");
                nagButton.setForeground(LT_FG);
                nagButton.setBackground(LT_BG);
                nagButton.setEnabled(true);
            }
        });
        nagTimer.setDelay(1000 + rng.nextInt(501));
        nagTimer.setRepeats(true);

        // Entering starts the countdown only in nag mode before it is done. Exiting stops it but
        // keeps nagCount, so the next hover continues from the same number rather than starting
        // over.
        nagButton.addMouseListener(new MouseAdapter() {
            @Override public void mouseEntered(MouseEvent e) { if (nagMode && !nagDone) nagTimer.start(); }
            @Override public void mouseExited(MouseEvent e)  { if (!nagDone) nagTimer.stop(); }
        });

        // Right-aligned bar holding only the nag button; it stays hidden unless the dialog is
        // shown in nag mode.
        JPanel bottomBar = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        bottomBar.setBackground(LT_BG);
        bottomBar.add(nagButton);
        add(bottomBar, BorderLayout.SOUTH);

        // Block closing during nag mode
        setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
        addWindowListener(new java.awt.event.WindowAdapter() {
            @Override public void windowClosing(java.awt.event.WindowEvent e) {
                if (!nagMode || nagDone) { setAlwaysOnTop(false); dispose(); }
            }
        });

        // Start the crawl whenever the About tab is selected
        CrawlPanel crawl = (CrawlPanel) tabs.getComponentAt(0);
        // Selecting About restarts the crawl from time zero. Any other tab calls reset, which
        // stops the canvas timer and drops its cached images, so hidden tabs cause no animation
        // repaints.
        tabs.addChangeListener(e -> {
            if (tabs.getSelectedIndex() == 0) crawl.start();
            else crawl.reset();
        });
        // Outside nag mode, each showing jumps to About and restarts the crawl; the explicit start
        // covers the case where About was already selected and no change event fires. In nag mode
        // it only reveals the countdown button and its bar.
        addComponentListener(new java.awt.event.ComponentAdapter() {
            @Override public void componentShown(java.awt.event.ComponentEvent e) {
                if (!nagMode) { tabs.setSelectedIndex(0); crawl.start(); }
                if (nagMode) {
                    nagButton.setVisible(true);
                    bottomBar.setVisible(true);
                }
            }
        });

        // Nag button starts hidden, shown when the dialog opens in nag mode
        nagButton.setVisible(false);
        bottomBar.setVisible(false);

        // Apply light theme after all components are built
        forceLightTheme(tabs);
        forceLightTheme(bottomBar);
    }


    /**
     * Reads the license figures once, when the dialog is built. The paragraph text, and the choice
     * between the import button and the licensed-to label, are not refreshed while the dialog
     * lives.
     */
    private JPanel buildPurchaseTab() {
        LicenseManager lm = LicenseManager.get();
        Color bg = LT_BG;
        Color fg = LT_FG;
        Color link = LT_LINK;

        // Vertical BoxLayout stacks the title, paragraphs, link and button top to bottom inside a
        // 12/14 px empty border.
        JPanel p = new JPanel();
        p.setLayout(new BoxLayout(p, BoxLayout.Y_AXIS));
        p.setBackground(bg);
        p.setBorder(BorderFactory.createEmptyBorder(12, 14, 12, 14));

        Font bold = new Font("Tahoma", Font.BOLD, 12);
        Font body = new Font("Tahoma", Font.PLAIN, 12);

        // Title
        JLabel title = new JLabel("CYVATIX IS NOT FREE.");
        title.setFont(bold.deriveFont(13f));
        title.setForeground(fg);
        p.add(title);
        p.add(Box.createVerticalStrut(10));

        // Body paragraphs
        String[] paras = {
            "It is a paid software product.\nIf you use it more than 60 days you are required to purchase a license.",
            "You have been evaluating CYVATIX for approximately " + lm.getDaysInstalled() + " days.\nYou have run DrabeRel " + lm.getRunCount() + " times for a total of " + lm.getTotalUsageString() + ".",
            "CYVATIX licenses are very reasonably priced.\nWe offer discounts for personal non-commercial use, and for very small businesses.",
            "We are showing you this message, instead of crippling this evaluation version of\nCYVATIX, because we do not feel that technological enforcement of licensing policy\nis in the best interest of our customers."
        };
        // Each paragraph becomes a read-only, word-wrapped text area followed by a 10 px strut.
        // The second paragraph embeds the license manager's install days, run count and usage
        // string.
        for (String para : paras) {
            JTextArea ta = makeTextArea(para, body, bg, fg);
            p.add(ta);
            p.add(Box.createVerticalStrut(10));
        }

        // Purchase link
        JLabel buyLink = new JLabel(
            "<html><font color='#0663C0'><u>Purchase DrabeRel license key online</u></font></html>");
        buyLink.setFont(body);
        buyLink.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        buyLink.addMouseListener(new MouseAdapter() {
            @Override public void mouseClicked(MouseEvent e) {
                // Any failure, such as an unsupported desktop or an I/O error while launching, is
                // printed to stderr and otherwise ignored.
                try { Desktop.getDesktop().browse(new URI("https://www.vendor.example/purchase")); }
                catch (Exception ignored) { System.err.println("[WARN] Caught " + ignored.getMessage()); }
            }
        });
        p.add(buyLink);
        p.add(Box.createVerticalStrut(8));

        // Import key button (only if not licensed)
        if (!lm.isLicensed()) {
            JButton importBtn = new JButton("Import license key...");
            importBtn.setFont(body);
            importBtn.setForeground(LT_ACCENT);
            importBtn.setBackground(LT_BG);
            // The maximum size stops the vertical BoxLayout from stretching the button across the
            // panel's full width.
            importBtn.setMaximumSize(new java.awt.Dimension(180, 28));
            // Passes this dialog as the parent of the import dialog.
            importBtn.addActionListener(e -> NagDialog.showImportDialog(this, lm));
            p.add(importBtn);
        } else {
            JLabel licensed = new JLabel("✓ Licensed to: " + lm.getLicenseeName());
            licensed.setFont(bold);
            licensed.setForeground(LT_GREEN);
            p.add(licensed);
        }

        return p;
    }

    /**
     * Single read-only text area inside a scroll pane. Word wrap makes the text reflow to the
     * viewport width, so only vertical scrolling is needed.
     */
    private JPanel buildEulaTab() {
        Color bg = LT_BG;
        Color fg = LT_FG;
        JPanel p = new JPanel(new BorderLayout());
        p.setBackground(bg);
        Font body = new Font("Tahoma", Font.PLAIN, 12);
        JTextArea ta = makeTextArea(
            "DrabeRel End User License Agreement\n\n" +
            "This software is provided for evaluation. You may use it for up to 60 days " +
            "without payment. After 60 days of use, you are required to purchase a license.\n\n" +
            "You may install and use one copy of DrabeRel per licensed venue. " +
            "You may not distribute, sublicense, reverse engineer, or modify this software " +
            "without written permission from the author.\n\n" +
            "Non-commercial licenses are available at a reduced price for personal, " +
            "non-revenue-generating use only.\n\n" +
            "This software is provided 'as is' without warranty of any kind, express or implied. " +
            "The author shall not be liable for any damages arising from the use of this software.\n\n" +
            "© 2026 Sample Vendor. All rights reserved.\n" +
            "https://www.vendor.example",
            body, bg, fg);
        p.add(new JScrollPane(ta), BorderLayout.CENTER);
        return p;
    }

    // ------------------------------------------------------------------ //
    //  Pre-built Nimbus override UIDefaults — always light                //
    // ------------------------------------------------------------------ //
    private static final UIDefaults LIGHT_NIMBUS_OVERRIDES = new UIDefaults();
    static {
        // ── Nimbus named colors ─────────────────────────────────────────────
        LIGHT_NIMBUS_OVERRIDES.put("control",                cru(LT_BG));
        // Nimbus derives many component colors from these named palette keys. The block reads the
        // LT_ constants, which are declared earlier in the class and are therefore already
        // initialized, because static initializers run in textual order.
        LIGHT_NIMBUS_OVERRIDES.put("nimbusBase",             new ColorUIResource(0xD6, 0xD9, 0xDF));
        LIGHT_NIMBUS_OVERRIDES.put("nimbusBlueGrey",         new ColorUIResource(0xB0, 0xB8, 0xC0));
        LIGHT_NIMBUS_OVERRIDES.put("nimbusLightBackground",  cru(LT_BG_WHITE));
        LIGHT_NIMBUS_OVERRIDES.put("text",                   cru(LT_FG));
        LIGHT_NIMBUS_OVERRIDES.put("nimbusDisabledText",     cru(LT_FG_DIM));
        LIGHT_NIMBUS_OVERRIDES.put("nimbusFocus",            cru(LT_ACCENT));
        LIGHT_NIMBUS_OVERRIDES.put("nimbusSelectedText",     cru(Color.WHITE));
        LIGHT_NIMBUS_OVERRIDES.put("nimbusSelectionBackground", cru(LT_ACCENT));
        LIGHT_NIMBUS_OVERRIDES.put("nimbusInfoBackground",   cru(LT_BG));
        LIGHT_NIMBUS_OVERRIDES.put("info",                   cru(LT_BG));

        // ── Per-component UIDefaults keys ────────────────────────────────────
        LIGHT_NIMBUS_OVERRIDES.put("Panel.background",           cru(LT_BG));
        // Per-component keys. The same UIDefaults instance is attached to every themed component,
        // so a change to this map affects all of them.
        LIGHT_NIMBUS_OVERRIDES.put("Label.foreground",           cru(LT_FG));
        LIGHT_NIMBUS_OVERRIDES.put("Label.disabledForeground",   cru(LT_FG_DIM));
        LIGHT_NIMBUS_OVERRIDES.put("Button.background",          cru(LT_BG));
        LIGHT_NIMBUS_OVERRIDES.put("Button.foreground",          cru(LT_FG));
        LIGHT_NIMBUS_OVERRIDES.put("ToggleButton.background",    cru(LT_BG));
        LIGHT_NIMBUS_OVERRIDES.put("ToggleButton.foreground",    cru(LT_FG));
        LIGHT_NIMBUS_OVERRIDES.put("CheckBox.background",        cru(LT_BG));
        LIGHT_NIMBUS_OVERRIDES.put("CheckBox.foreground",        cru(LT_FG));
        LIGHT_NIMBUS_OVERRIDES.put("RadioButton.background",     cru(LT_BG));
        LIGHT_NIMBUS_OVERRIDES.put("RadioButton.foreground",     cru(LT_FG));
        LIGHT_NIMBUS_OVERRIDES.put("ComboBox.background",        cru(LT_BG_WHITE));
        LIGHT_NIMBUS_OVERRIDES.put("ComboBox.foreground",        cru(LT_FG));
        LIGHT_NIMBUS_OVERRIDES.put("ComboBox.selectionBackground", cru(LT_ACCENT));
        LIGHT_NIMBUS_OVERRIDES.put("ComboBox.selectionForeground", cru(Color.WHITE));
        LIGHT_NIMBUS_OVERRIDES.put("TextField.background",       cru(LT_BG_WHITE));
        LIGHT_NIMBUS_OVERRIDES.put("TextField.foreground",       cru(LT_FG));
        LIGHT_NIMBUS_OVERRIDES.put("TextField.caretForeground",  cru(LT_FG));
        LIGHT_NIMBUS_OVERRIDES.put("TextArea.background",        cru(LT_BG_WHITE));
        LIGHT_NIMBUS_OVERRIDES.put("TextArea.foreground",        cru(LT_FG));
        LIGHT_NIMBUS_OVERRIDES.put("TextArea.caretForeground",   cru(LT_FG));
        LIGHT_NIMBUS_OVERRIDES.put("TextPane.background",        cru(LT_BG_WHITE));
        LIGHT_NIMBUS_OVERRIDES.put("TextPane.foreground",        cru(LT_FG));
        LIGHT_NIMBUS_OVERRIDES.put("TextPane.caretForeground",   cru(LT_FG));
        LIGHT_NIMBUS_OVERRIDES.put("Table.background",           cru(LT_BG_WHITE));
        LIGHT_NIMBUS_OVERRIDES.put("Table.foreground",           cru(LT_FG));
        LIGHT_NIMBUS_OVERRIDES.put("Table.selectionBackground",  cru(LT_ACCENT));
        LIGHT_NIMBUS_OVERRIDES.put("Table.selectionForeground",  cru(Color.WHITE));
        LIGHT_NIMBUS_OVERRIDES.put("List.background",            cru(LT_BG_WHITE));
        LIGHT_NIMBUS_OVERRIDES.put("List.foreground",            cru(LT_FG));
        LIGHT_NIMBUS_OVERRIDES.put("List.selectionBackground",   cru(LT_ACCENT));
        LIGHT_NIMBUS_OVERRIDES.put("List.selectionForeground",   cru(Color.WHITE));
        LIGHT_NIMBUS_OVERRIDES.put("ScrollPane.background",      cru(LT_BG));
        LIGHT_NIMBUS_OVERRIDES.put("ScrollBar.background",       cru(LT_BG));
        LIGHT_NIMBUS_OVERRIDES.put("Spinner.background",         cru(LT_BG_WHITE));
        LIGHT_NIMBUS_OVERRIDES.put("Spinner.foreground",         cru(LT_FG));
        LIGHT_NIMBUS_OVERRIDES.put("SplitPane.background",       cru(LT_BG));
        LIGHT_NIMBUS_OVERRIDES.put("TabbedPane.background",      cru(LT_BG));
        LIGHT_NIMBUS_OVERRIDES.put("TabbedPane.foreground",      cru(LT_FG));
        LIGHT_NIMBUS_OVERRIDES.put("EditorPane.background",      cru(LT_BG_WHITE));
        LIGHT_NIMBUS_OVERRIDES.put("EditorPane.foreground",      cru(LT_FG));
        LIGHT_NIMBUS_OVERRIDES.put("TitledBorder.titleColor",    cru(LT_FG));
        LIGHT_NIMBUS_OVERRIDES.put("ToolTip.background",         cru(LT_BG));
        LIGHT_NIMBUS_OVERRIDES.put("ToolTip.foreground",         cru(LT_FG));
        LIGHT_NIMBUS_OVERRIDES.put("ProgressBar.background",     cru(new Color(0xE4, 0xE4, 0xE4)));
        LIGHT_NIMBUS_OVERRIDES.put("ProgressBar.foreground",     cru(LT_ACCENT));
        LIGHT_NIMBUS_OVERRIDES.put("Slider.background",          cru(LT_BG));
        LIGHT_NIMBUS_OVERRIDES.put("Menu.background",            cru(LT_BG));
        LIGHT_NIMBUS_OVERRIDES.put("Menu.foreground",            cru(LT_FG));
        LIGHT_NIMBUS_OVERRIDES.put("MenuItem.background",        cru(LT_BG));
        LIGHT_NIMBUS_OVERRIDES.put("MenuItem.foreground",        cru(LT_FG));
        LIGHT_NIMBUS_OVERRIDES.put("PopupMenu.background",       cru(LT_BG));
    }
    /**
     * ColorUIResource marks the color as supplied by the look and feel, so explicit setBackground
     * or setForeground calls on a component take precedence over it.
     */
    private static ColorUIResource cru(Color c) {
        return new ColorUIResource(c);
    }

    /** Apply the Nimbus light-theme overrides to a single JComponent. */
    private static void applyLightNimbus(javax.swing.JComponent c) {
        // Every component shares this one static map. InheritDefaults lets any key missing from it
        // fall back to the global Nimbus defaults.
        c.putClientProperty("Nimbus.Overrides", LIGHT_NIMBUS_OVERRIDES);
        c.putClientProperty("Nimbus.Overrides.InheritDefaults", true);
    }

    /**
     * Recursively force every component in the tree to use light-theme colors.
     * Called once the dialog's components are built.
     */
    private void forceLightTheme(Component c) {
        // CrawlPanel is a self-contained dark animation canvas — skip entirely
        if (c instanceof CrawlPanel) return;

        // Apply Nimbus overrides at component level, then set colors on each concrete type
        if (c instanceof javax.swing.JComponent jc) {
            // Every JComponent reached gets the Nimbus overrides, even when no branch below
            // matches its type.
            applyLightNimbus(jc);
        }

        // The else-if chain applies at most one branch per component, picking the first matching
        // type. Types not listed, such as viewports, get only the Nimbus overrides before the
        // recursion at the end continues into their children.
        if (c instanceof JComboBox) {
            c.setBackground(LT_BG_WHITE); c.setForeground(LT_FG);
        } else if (c instanceof JTextField) {
            c.setBackground(LT_BG_WHITE); c.setForeground(LT_FG);
            ((JTextField)c).setCaretColor(LT_FG);
            ((JTextField)c).setSelectionColor(LT_ACCENT);
            ((JTextField)c).setSelectedTextColor(Color.WHITE);
        } else if (c instanceof JTextPane) {
            c.setBackground(LT_BG_WHITE); c.setForeground(LT_FG);
            ((JTextPane)c).setCaretColor(LT_FG);
            ((JTextPane)c).setSelectionColor(LT_ACCENT);
            ((JTextPane)c).setSelectedTextColor(Color.WHITE);
        } else if (c instanceof JTextArea) {
            c.setBackground(LT_BG_WHITE); c.setForeground(LT_FG);
            ((JTextArea)c).setCaretColor(LT_FG);
            ((JTextArea)c).setSelectionColor(LT_ACCENT);
            ((JTextArea)c).setSelectedTextColor(Color.WHITE);
        } else if (c instanceof JCheckBox) {
            // Check boxes and radio buttons are made non-opaque so the parent's background shows
            // through behind them.
            c.setBackground(LT_BG); c.setForeground(LT_FG);
            ((JCheckBox)c).setOpaque(false);
        } else if (c instanceof JRadioButton) {
            c.setBackground(LT_BG); c.setForeground(LT_FG);
            ((JRadioButton)c).setOpaque(false);
        } else if (c instanceof JButton btn) {
            // Opaque, content-filled buttons paint the background set here. Any foreground a
            // builder chose for the button is replaced with the plain text color.
            btn.setBackground(LT_BG); btn.setForeground(LT_FG);
            btn.setOpaque(true);
            btn.setContentAreaFilled(true);
        } else if (c instanceof JTable t) {
            t.setBackground(LT_BG_WHITE); t.setForeground(LT_FG);
            t.setSelectionBackground(LT_ACCENT); t.setSelectionForeground(Color.WHITE);
            t.setGridColor(new Color(0xC0, 0xC0, 0xC0));
            JTableHeader th = t.getTableHeader();
            if (th != null) { th.setBackground(new Color(0xE4, 0xE4, 0xE4)); th.setForeground(LT_FG); }
        } else if (c instanceof JList) {
            ((JList<?>)c).setBackground(LT_BG_WHITE); ((JList<?>)c).setForeground(LT_FG);
            ((JList<?>)c).setSelectionBackground(LT_ACCENT); ((JList<?>)c).setSelectionForeground(Color.WHITE);
        } else if (c instanceof JTree) {
            c.setBackground(new Color(0xE4, 0xE4, 0xE4)); c.setForeground(LT_FG);
        } else if (c instanceof JScrollPane sp) {
            sp.setBackground(LT_BG);
            sp.getViewport().setBackground(LT_BG);
            sp.setBorder(BorderFactory.createLineBorder(new Color(0xC0, 0xC0, 0xC0)));
            sp.getVerticalScrollBar().setBackground(LT_BG);
            sp.getVerticalScrollBar().setForeground(LT_FG);
            sp.getHorizontalScrollBar().setBackground(LT_BG);
            sp.getHorizontalScrollBar().setForeground(LT_FG);
            // Force the scroll bar component tree too
            for (JScrollBar bar : new JScrollBar[]{sp.getVerticalScrollBar(), sp.getHorizontalScrollBar()}) {
                applyLightNimbus(bar);
                for (Component child : bar.getComponents()) {
                    if (child instanceof javax.swing.JComponent jc) applyLightNimbus(jc);
                    if (child instanceof JButton) {
                        child.setBackground(new Color(0xE4, 0xE4, 0xE4));
                        child.setForeground(LT_FG);
                    }
                }
            }
        } else if (c instanceof JScrollBar) {
            c.setBackground(LT_BG); c.setForeground(LT_FG);
            if (c instanceof javax.swing.JComponent jc) applyLightNimbus(jc);
        } else if (c instanceof JSpinner) {
            c.setBackground(LT_BG_WHITE); c.setForeground(LT_FG);
            JComponent editor = ((JSpinner)c).getEditor();
            if (editor != null) {
                editor.setBackground(LT_BG_WHITE); editor.setForeground(LT_FG);
                for (Component ec : editor.getComponents()) {
                    ec.setBackground(LT_BG_WHITE); ec.setForeground(LT_FG);
                }
            }
        } else if (c instanceof JSlider) {
            c.setBackground(LT_BG); c.setForeground(LT_FG);
        } else if (c instanceof JProgressBar) {
            c.setBackground(new Color(0xE4, 0xE4, 0xE4)); c.setForeground(LT_ACCENT);
        } else if (c instanceof JTabbedPane tp) {
            tp.setBackground(LT_BG); tp.setForeground(LT_FG);
            tp.setOpaque(true);
            for (int i = 0; i < tp.getTabCount(); i++) {
                tp.setBackgroundAt(i, LT_BG);
                tp.setForegroundAt(i, LT_FG);
            }
        } else if (c instanceof JPanel) {
            c.setBackground(LT_BG); c.setForeground(LT_FG);
        } else if (c instanceof JLabel) {
            c.setForeground(LT_FG);
        }
        // Depth-first recursion into every child. The CrawlPanel check at the top returns before
        // reaching this point, so nothing inside the canvas is visited.
        if (c instanceof Container) {
            for (Component child : ((Container)c).getComponents())
                forceLightTheme(child);
        }
    }

    /**
     * Shared factory for the Purchase paragraphs and the license text: read-only, word-wrapped at
     * word boundaries, opaque, with no border.
     */
    private JTextArea makeTextArea(String text, Font font, Color bg, Color fg) {
        JTextArea ta = new JTextArea(text);
        ta.setFont(font);
        ta.setEditable(false);
        ta.setWrapStyleWord(true);
        ta.setLineWrap(true);
        ta.setBackground(bg);
        ta.setForeground(fg);
        ta.setCaretColor(fg);
        ta.setOpaque(true);
        ta.setBorder(null);
        return ta;
    }

    private JPanel buildAccountingPanel() {
        Color bg  = LT_BG;
        Color fg1 = LT_ACCENT;   // queue / bar
        Color fg2 = LT_FG;       // dbv / bribe

        // MigLayout with two columns, captions right-aligned and values left-aligned, both
        // growing. The row spec places 10 px gaps between the four amount rows and a 20 px gap
        // before the fifth row, which holds the reset button.
        JPanel p = new JPanel(new MigLayout(
                "insets 20, wrap 2, fillx",
                "[right,grow][left,grow]",
                "[]10[]10[]10[]20[]"));
        p.setBackground(bg);

        Font lf = new Font("SansSerif", Font.BOLD, 14);
        Font vf = new Font("Monospaced", Font.BOLD, 16);

        // Rows alternate between the accent color (queue, bar) and the plain text color (dbv,
        // bribe), by caption and value alike.
        queueCreditsLabel.setFont(lf); queueCreditsLabel.setForeground(fg1);
        dbvCreditsLabel.setFont(lf);   dbvCreditsLabel.setForeground(fg2);
        barCreditsLabel.setFont(lf);   barCreditsLabel.setForeground(fg1);
        bribeCreditsLabel.setFont(lf); bribeCreditsLabel.setForeground(fg2);

        queueCredits.setFont(vf);  queueCredits.setForeground(fg1);
        dbvCredits.setFont(vf);    dbvCredits.setForeground(fg2);
        barCredits.setFont(vf);    barCredits.setForeground(fg1);
        bribeCredits.setFont(vf);  bribeCredits.setForeground(fg2);

        p.add(queueCreditsLabel); p.add(queueCredits);
        p.add(dbvCreditsLabel);   p.add(dbvCredits);
        p.add(barCreditsLabel);   p.add(barCredits);
        p.add(bribeCreditsLabel); p.add(bribeCredits);

        JButton reset = new JButton("Reset All");
        reset.setBackground(LT_BG);
        reset.setForeground(LT_RED);
        // Resets the application-wide accounting object first, then writes $0.00 straight into the
        // four value labels, because nothing shown here refreshes them from that object.
        reset.addActionListener(e -> {
            DrabeRel.Main.accounting.reset();
            queueCredits.setText("$0.00");
            dbvCredits.setText("$0.00");
            barCredits.setText("$0.00");
            bribeCredits.setText("$0.00");
        });
        // Spans both columns so the button sits centered beneath the grid.
        p.add(reset, "span 2, center");

        return p;
    }

    /**
     * Self-drawn animation canvas: a star field, timed intro text, a shrinking logo and a
     * perspective text crawl. Its Swing timer runs from construction, and the dialog stops or
     * restarts it through reset and start.
     */
    static class CrawlPanel extends JPanel {

        // ---- content ---------------------------------------------------
        static final String[] PARAGRAPHS = {
                "Original AutoKDJ /\nRotation Engine\nAlex P\n\nJava Port\nSam T\n\nJava 21 / 2026 Updates\nChris D",
                "Features & Changes\n\nOriginal AutoKDJ engine\nRotation management\nSinger queue system\nPlaylist management\nMedia database\nFiller music player\nFiller transport controls\nFiller volume control\nPitch / Tempo / CDG\nSmart crossfade engine\nVFD countdown timers\nScrolling VFD displays\nNow playing scroller\nWaveform display\nVU meter\n10-band EQ\nEQ memory presets\nEQ per-song presets\nSkin / theme system\n14 bundled skins\nLive skin switching\nLayout config\nDark VFD colour tokens\nColumn visibility\nBribe system\nKiosk mode\nOSC network control\nOBS recording support\nSinger database\nSinger history\nSession management\nJava 21 port\nJava 21 build system\nmacOS compatible build\nAbout / credits dialog\nStar Wars crawl\nConfig tabbed pane\nSkinned scrollbars\nSkinned config panes\n2026 UI overhaul"
        };

        /**
         * Margin around the square viewport; the band below the square also holds the version
         * string.
         */
        static final int PAD = 24;

        // CSS reference for the crawl: perspective 300px, rotateX(25deg),
        // container width 513px. The panel scales this to its own width.
        static final float CSS_PERSPECTIVE = 300f;  // px — perspective depth
        /**
         * The crawl plane's tilt about the X axis, converted to radians in drawPerspectiveTitles.
         */
        static final float ROTATE_X_DEG  = 25f;
        /**
         * vw divided by this width gives the scale applied to the perspective depth and the
         * container height; for example, vw 472 gives a scale of about 0.92.
         */
        static final float CSS_TITLES_W  = 513f;  // CSS .space width

        /**
         * Star count; the four arrays below are indexed in parallel by star number.
         */
        static final int NSTARS = 160;
        /**
         * sx and sy hold positions as fractions from 0 to 1 of the viewport, sb holds base
         * brightness from 0.3 to 1.0, and stw holds each star's twinkle phase in radians, starting
         * between 0 and about 2π.
         */
        final float[] sx  = new float[NSTARS];
        final float[] sy  = new float[NSTARS];
        final float[] sb  = new float[NSTARS];
        final float[] stw = new float[NSTARS];

        /**
         * Seconds since the sequence started; every phase is timed from it. lastMs is the
         * wall-clock time of the previous tick.
         */
        float       elapsed   = 0f;
        long        lastMs    = System.currentTimeMillis();
        /**
         * Cached rendered images. Each is rebuilt lazily when its built flag is false, and the
         * text strip is also rebuilt after a viewport width change.
         */
        BufferedImage textImg;
        boolean     textBuilt = false;
        BufferedImage logoImg;
        boolean     logoBuilt = false;

        // Phase timings in seconds
        static final float INTRO_DELAY  = 1.0f;
        /**
         * Timeline in seconds: intro text from 1 to 7, logo from 9 to 18, crawl from 13 lasting
         * 67.5. The logo and crawl overlap between 13 and 18, and the whole sequence restarts at
         * 82.5 s.
         */
        static final float INTRO_DUR    = 6.0f;
        static final float LOGO_DELAY   = 9.0f;
        static final float LOGO_DUR     = 9.0f;
        static final float TITLES_DELAY = 13.0f;
        static final float TITLES_DUR   = 67.5f;

        /**
         * Cached fonts. introFont is re-fitted to the viewport on each paint, and crawlFont is
         * created once and kept.
         */
        Font  crawlFont, introFont;

        Font  logoTitleFont;
        Timer timer;
        /**
         * Reused across paints and reallocated only when the panel size changes.
         */
        BufferedImage offscreen;  // double-buffer: render here, blit to screen

        /**
         * The fixed seed 42 gives every instance the same star layout. The 16 ms timer (about 60
         * frames per second) starts immediately, even before the tab is shown.
         */
        CrawlPanel() {
            setBackground(Color.BLACK);
            Random r = new Random(42);
            for (int i = 0; i < NSTARS; i++) {
                sx[i]  = r.nextFloat(); sy[i]  = r.nextFloat();
                sb[i]  = 0.3f+r.nextFloat()*0.7f;
                stw[i] = r.nextFloat()*6.283f;
            }
            timer = new Timer(16, e -> { tick(); repaint(); });
            timer.start();
        }

        /**
         * Stops the timer, zeroes the clock and discards both cached images, so the next paint
         * after a restart rebuilds them. crawlFont is kept.
         */
        void reset() {
            timer.stop();
            elapsed = 0f;
            lastMs = System.currentTimeMillis();
            textBuilt = false; logoBuilt = false;
            textImg = null; logoImg = null;
        }

        /**
         * Restarts the sequence from time zero without clearing the cached images, then runs the
         * timer.
         */
        void start() {
            elapsed = 0f;
            lastMs = System.currentTimeMillis();
            timer.start();
        }

        /**
         * Cubic ease-out, clamped to the range 0 to 1: for example, t 0.5 gives 1 − 0.5³ = 0.875,
         * so most of the motion happens early.
         */
        static float easeOut(float t) { t=clamp01(t); float u=1-t; return 1-u*u*u; }
        static float clamp01(float t) { return Math.max(0f, Math.min(1f, t)); }

        /**
         * The step is capped at 0.05 s, so after a 2 s stall the clock advances only 0.05 s and
         * the animation pauses instead of jumping ahead. Twinkle speed depends on i % 7, ranging
         * from 1.0 to 2.68 radians per second.
         */
        void tick() {
            long now = System.currentTimeMillis();
            float dt = Math.min((now - lastMs) / 1000f, 0.05f);
            lastMs = now;
            elapsed += dt;
            for (int i = 0; i < NSTARS; i++) stw[i] += dt * (1f + (i%7)*0.28f);
        }

        // Build the rendered title strip into an image at panel width
        void buildTextImage(Graphics2D ref) {
            // Created once on first use, then reused on every rebuild.
            if (crawlFont == null) {
                crawlFont = new Font(Font.SERIF, Font.BOLD, 28);
            }
            FontMetrics fm   = ref.getFontMetrics(crawlFont);
            // Line pitch is 1.35 font heights and the paragraph gap is 1.85; the image height adds
            // up these values for every line and paragraph, plus vh.
            int lineH        = (int)(fm.getHeight() * 1.35f);
            int paraGap      = (int)(fm.getHeight() * 1.85f);

            int totalH = 0;
            for (String para : PARAGRAPHS) {
                String[] lines = para.split("\n");
                totalH += lines.length * lineH + paraGap;
            }
            totalH += vh;  // bottom padding — must be vh so text fully clears top

            // Image width = panel width (full bleed like the CSS container)
            int imgW = vw;
            // Needs vw and totalH above zero, because BufferedImage rejects zero or negative
            // sizes. ARGB leaves the background transparent, so only glyphs cover the stars.
            textImg  = new BufferedImage(imgW, totalH, BufferedImage.TYPE_INT_ARGB);
            Graphics2D g = textImg.createGraphics();
            g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING,
                    RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
            g.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
                    RenderingHints.VALUE_ANTIALIAS_ON);
            g.setFont(crawlFont);
            g.setColor(new Color(0xFFFF66));
            // The first baseline sits at the ascent, so the top of the first line touches row 0.
            int y = fm.getAscent();
            for (String para : PARAGRAPHS) {
                for (String line : para.split("\n")) {
                    int sw2 = fm.stringWidth(line);
                    // Each line is centered on its own measured width.
                    g.drawString(line, (imgW-sw2)/2, y);
                    y += lineH;
                }
                y += paraGap;
            }
            g.dispose();
            textBuilt = true;
        }

        // Build the CYVATIX logo + version image
        void buildLogoImage() {
            // Start with a test font to measure text width at a reference size
            int fontSize = 32;
            // The title is first measured at 32 pt, using a 1×1 scratch image only to obtain a
            // FontMetrics.
            Font testFont = new Font(Font.SERIF, Font.BOLD, fontSize);
            // We need a Graphics2D to measure — use a temporary offscreen image
            BufferedImage tmp = new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB);
            Graphics2D tg = tmp.createGraphics();
            FontMetrics tfm = tg.getFontMetrics(testFont);
            String title = "CYVATIX";
            int textW = tfm.stringWidth(title);
            tg.dispose();

            // Scale font so the title is about 180px wide
            fontSize = (int)(fontSize * (180f / Math.max(1, textW)));
            // The size is scaled so the title measures about 180 px, then clamped to 12–48. For
            // example, if the title measured 150 px at 32 pt, the scaling would give 38.
            fontSize = Math.max(12, Math.min(fontSize, 48));
            logoTitleFont = new Font(Font.SERIF, Font.BOLD, fontSize);
            // The version font is a third of the title size, with a floor of 8 pt; 38 would give
            // 12.
            Font verFont  = new Font("Arial", Font.PLAIN, Math.max(8, fontSize / 3));

            // Fixed 220×80 image; paintComponent scales it when drawing instead of rebuilding it.
            int lw = 220, lh = 80;
            logoImg = new BufferedImage(lw, lh, BufferedImage.TYPE_INT_ARGB);
            Graphics2D g = logoImg.createGraphics();
            g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
            // Get the glyph outline and translate manually so it's definitely centred
            java.awt.font.FontRenderContext frc = g.getFontRenderContext();
            java.awt.font.GlyphVector gv = logoTitleFont.createGlyphVector(frc, title);
            java.awt.geom.Rectangle2D gb = gv.getVisualBounds();
            // Visual bounds measure the ink box, not the advance width. Subtracting its x and y
            // offsets centers the ink horizontally and places its middle at 45% of the height,
            // which is row 36 of 80.
            float tx = (float)(lw / 2.0 - gb.getWidth() / 2.0 - gb.getX());
            float ty = (float)(lh * 0.45 - gb.getHeight() / 2.0 - gb.getY());
            // The glyph outline is stroked at 1.5 px and not filled, so the title is drawn as
            // hollow letters.
            java.awt.Shape shp = gv.getOutline(tx, ty);
            g.setColor(new Color(0xFFE81F));
            g.setStroke(new BasicStroke(1.5f));
            g.draw(shp);
            // Version below — a third of the title font size
            g.setFont(verFont);
            FontMetrics fm = g.getFontMetrics();
            g.setColor(new Color(0xFFE81F));
            String vnum = BuildInfo.version;
            // The version baseline sits at 75% of the image height, which is row 60, centered
            // horizontally.
            int vy = (int)(lh * 0.75f);
            g.drawString(vnum, (lw-fm.stringWidth(vnum))/2, vy);
            g.dispose();
            logoBuilt = true;
        }

        /**
         * Render img with a perspective rotation around the X axis
         * (CSS: perspective:300px + rotateX(25°)), scaled to the panel width.
         *
         * For each screen row, the perspective projection is inverted to find
         * the height on the tilted wall, the perspective scale d/(d+z) is taken
         * from it, and the matching texture row is stretched across the row.
         * Rows near the singularity (|denom| < 0.1) or with a scale outside
         * (0,10] are skipped.
         */
        void drawPerspectiveTitles(Graphics2D g, BufferedImage img,
                                   float scrollFrac, float alpha) {
            if (img == null) return;
            int iw = img.getWidth(), ih = img.getHeight();

            // Example: vw 472 gives a scale of about 0.92 and a perspective depth d of about 276,
            // so the tilt looks the same at any panel width.
            float scale     = vw / CSS_TITLES_W;
            float d         = CSS_PERSPECTIVE * scale;
            float theta     = (float) Math.toRadians(ROTATE_X_DEG);
            float cosT      = (float) Math.cos(theta);
            float sinT      = (float) Math.sin(theta);

            // originY is the screen row on which the crawl plane's reference edge sits, 82% of the
            // way down the viewport.
            float containerH = 2800f * scale;   // scaled CSS container height
            float originY    = vh * 0.82f;

            // Map scrollFrac (0=start, 1=end) to the inner flat texture scroll position.
            float topPct      = 1.0f - scrollFrac * 0.8f;
            // At scrollFrac 0 this equals containerH, and at 1 it is 0.2 × containerH. The texture
            // row that lands on screen moves from the container bottom upward as the crawl
            // advances.
            float innerTop    = topPct * containerH;   // flat texture Y at screen row 0

            Composite oc = g.getComposite();
            // The previous composite is saved and put back at the end, so the alpha used here does
            // not leak into later drawing.
            g.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, clamp01(alpha)));

            float centreX = vw / 2f;

            // Example with vh 472, d 276 and originY 387: row 387 gives denom 250, yRot 0 and
            // scale 1, so it is full width. Row 0 gives yScrRel −387, denom 86.5, yRot −1235, z3d
            // 522 and scale 0.35, so the top rows are narrower and farther away. Rows below
            // originY have a positive yRot, which puts yInContainer above containerH, so they are
            // skipped and the text rises from row originY.
            for (int sy = 0; sy < vh; sy++) {
                float yScrRel = sy - originY;   // screen pixels relative to CSS origin

                // Inverse perspective projection for this screen row
                float denom = cosT * d + yScrRel * sinT;
                if (Math.abs(denom) < 0.1f) continue;  // singularity — skip
                float yRot = yScrRel * d / denom;       // height on rotated (CSS) wall
                float z3d  = -yRot * sinT;              // z displacement due to rotation
                float perspScale = d / (d + z3d);       // CSS perspective scale factor

                // Clamp to prevent extreme upscaling near the singularity
                if (perspScale <= 0 || perspScale > 10.0f) continue;

                // Inner texture row
                float yInContainer = containerH + yRot;
                if (yInContainer < 0 || yInContainer > containerH) continue;
                float yInImg = yInContainer - innerTop;
                // Rows whose texture position falls above the strip, or past its end, draw
                // nothing.
                int srcRow = (int)yInImg;
                if (srcRow < 0 || srcRow >= ih) continue;

                // The row's width is shrunk by the perspective scale around the centre, then
                // clipped to the viewport.
                float rowW = vw * perspScale;
                int dstL = Math.max(0,  (int)(centreX - rowW / 2f));
                int dstR = Math.min(vw, (int)(centreX + rowW / 2f));
                if (dstR <= dstL) continue;

                // A one-pixel-tall drawImage stretches the whole source row across the destination
                // span; the caller's bilinear hint smooths the stretch.
                g.drawImage(img, dstL, sy, dstR, sy + 1,
                        0,      srcRow, iw,   srcRow + 1, null);
            }

            g.setComposite(oc);
        }

        /**
         * Side length of the square viewport. paintComponent overwrites both fields on every paint
         * before any builder or the perspective pass reads them.
         */
        int vw = 320, vh = 320;

        /**
         * Draws one frame into the offscreen image, in order: background, stars, intro text, logo,
         * crawl with its top fade, border, then the version line. The finished frame is copied to
         * the screen in one call.
         */
        @Override
        protected void paintComponent(Graphics g0) {
            // super.paintComponent clears Nimbus background — always call it
            super.paintComponent(g0);

            int pw = getWidth();
            int ph = getHeight();

            // Render to an offscreen image, then blit to screen in one drawImage call
            if (offscreen == null || offscreen.getWidth() != pw || offscreen.getHeight() != ph) {
                // Reallocated only when the panel size changes. RGB without alpha is enough,
                // because the frame is fully covered by the black fill.
                offscreen = new BufferedImage(pw, ph, BufferedImage.TYPE_INT_RGB);
            }
            // All rendering goes into offscreen
            Graphics2D g = offscreen.createGraphics();

            g.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
                    RenderingHints.VALUE_ANTIALIAS_ON);
            g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING,
                    RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
            g.setRenderingHint(RenderingHints.KEY_RENDERING,
                    RenderingHints.VALUE_RENDER_QUALITY);
            g.setRenderingHint(RenderingHints.KEY_INTERPOLATION,
                    RenderingHints.VALUE_INTERPOLATION_BILINEAR);

            g.setColor(Color.BLACK);
            g.fillRect(0, 0, pw, ph);

            // The viewport is a square with side min(pw, ph) − 48, centered horizontally with its
            // top at PAD. Example: 500×440 gives side 392, ox 54 and oy 24.
            vw = pw - PAD * 2;
            vh = ph - PAD * 2;
            int vSide = Math.min(vw, vh);
            vw = vSide; vh = vSide;
            int ox = (pw - vw) / 2, oy = PAD;

            // The text strip is built at viewport width, so a width change discards it and the
            // crawl phase rebuilds it.
            if (textImg != null && textImg.getWidth() != vw) {
                textBuilt = false; textImg = null;
            }

            // The original clip and transform are saved here so the border and version line can be
            // drawn in panel coordinates afterwards.
            Shape clip0    = g.getClip();
            AffineTransform base = g.getTransform();
            g.translate(ox, oy);
            g.setClip(0, 0, vw, vh);

            // Stars
            for (int i = 0; i < NSTARS; i++) {
                // Brightness runs from 0 up to sb as the sine moves. For example, sb 0.8 at its
                // peak gives v 204, which is above 200, so that star is drawn 2 px wide.
                float b = sb[i]*(0.5f+0.5f*(float)Math.sin(stw[i]));
                int v = Math.min(255,(int)(b*255));
                // The blue channel is raised by 20, capped at 255, for a slightly cool tint.
                g.setColor(new Color(v,v,Math.min(255,v+20)));
                g.fillOval((int)(sx[i]*vw),(int)(sy[i]*vh),v>200?2:1,v>200?2:1);
            }

            // ── Phase 1: intro text ----------------------------------------
            // Fit to panel width before alpha so metrics are ready for positioning
            String longest = "A long time ago, in a karaoke bar far,";
            // Starts at vw/18 points (at least 8) and shrinks until the longest intro line fits
            // within vw − 8. For example, vw 392 starts at 21.
            int targetSize = Math.max(8, vw / 18);
            Font  testFont = new Font(Font.SERIF, Font.ITALIC, targetSize);
            FontMetrics testFm = g.getFontMetrics(testFont);
            while (testFm.stringWidth(longest) > vw - 8 && targetSize > 8) {
                targetSize--;
                testFont = new Font(Font.SERIF, Font.ITALIC, targetSize);
                testFm = g.getFontMetrics(testFont);
            }
            // introFont is replaced only when the fitted size changes.
            if (introFont == null || introFont.getSize() != targetSize)
                introFont = testFont;

            float t = elapsed - INTRO_DELAY;
            float alpha = 0f;
            // Over the 6 s window, the text fades in during the first 20% (1.2 s), holds until
            // 90%, and fades out over the last 0.6 s. For example, elapsed 1.6 gives t 0.6, p 0.1
            // and alpha 0.5.
            if (t >= 0 && t <= INTRO_DUR) {
                float p = t / INTRO_DUR;
                if      (p <= 0.2f) alpha = p / 0.2f;
                else if (p <= 0.9f) alpha = 1f;
                else                alpha = 1f - (p - 0.9f) / 0.1f;
            }
            // Frames with alpha at or below 0.01 skip text drawing entirely.
            if (alpha > 0.01f) {
                Composite oc = g.getComposite();
                g.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, clamp01(alpha)));
                g.setFont(introFont);
                g.setColor(new Color(0x4BD5EE));
                FontMetrics fm = g.getFontMetrics();
                String[] ilines = { "A long time ago, in a karaoke bar far,", "far far away...." };
                int lh = fm.getHeight();
                // The first baseline sits one line height above the vertical centre and the second
                // sits on the centre.
                int top = vh/2 - lh;
                for (String line : ilines) {
                    g.drawString(line, (vw - fm.stringWidth(line))/2, top);
                    top += lh;
                }
                g.setComposite(oc);
            }

            // ── Phase 1.5: CYVATIX logo + version ----------------------
            float t1 = elapsed - LOGO_DELAY;
            // The logo window runs from 9 to 18 s; the logo image is built lazily on first use.
            if (t1 >= 0 && t1 <= LOGO_DUR) {
                if (!logoBuilt) buildLogoImage();
                float p = clamp01(t1 / LOGO_DUR);
                // Ease-out shrink from 2.75x down to 0.1x
                float sc = 2.75f - easeOut(p) * 2.65f;
                // The scale runs from 2.75 down to 0.1; at p 0.5, easeOut gives 0.875 and a scale
                // of about 0.43. Alpha holds at 1 through the first half, then drops linearly, so
                // p 0.75 gives 0.5.
                float alpha1;
                // Full brightness for the first half, then fade
                if(p <= 0.5f) alpha1 = 1.0f;
                else alpha1 = 1f - ((p - 0.5f) / 0.5f);
                // The clip is lifted so the enlarged logo, up to 220 × 2.75 = 605 px wide, is not
                // cut to the square; it is put back after drawing.
                g.setClip(null);
                Composite oc = g.getComposite();
                g.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, clamp01(alpha1)));
                AffineTransform sv = g.getTransform();
                // Translating to the centre and then scaling makes the logo shrink about the
                // middle of the viewport.
                g.translate(vw/2.0, vh/2.0);
                g.scale(sc, sc);
                int lw = logoImg.getWidth(), lh = logoImg.getHeight();
                g.drawImage(logoImg, -lw/2, -lh/2, null);
                g.setTransform(sv);
                g.setComposite(oc);
                g.setClip(0, 0, vw, vh);
            }

            // ── Phase 2: perspective-rotated scrolling crawl ---------------
            float t2 = elapsed - TITLES_DELAY;
            // The crawl starts at 13 s and keeps being drawn, fully faded, until the restart check
            // fires.
            if (t2 >= 0) {
                // Built with the offscreen graphics, so the strip is measured with the same font
                // metrics and rendering hints used for the frame.
                if (!textBuilt) buildTextImage(g);

                float p        = clamp01(t2 / TITLES_DUR);
                float scrollY  = p;   // full scroll: 0=bottom, 1=fully above horizon
                float alpha1;
                // Full opacity for 95% of the crawl, then a fade over the last 5%, about 3.4 s.
                if      (p <= 0.95f) alpha1 = 1f;
                else                 alpha1 = 1f - (p - 0.95f) / 0.05f;

                // Restart the whole sequence 2s after the crawl finishes
                if (t2 > TITLES_DUR + 2f) {
                    // Calling reset here nulls textImg mid-paint, which is why
                    // drawPerspectiveTitles returns early on a null image for the rest of this
                    // frame.
                    reset(); start();
                }

                drawPerspectiveTitles(g, textImg, scrollY, alpha1);

                // Linear fade: solid black at the top, fading to transparent at 40% of the height
                GradientPaint vp = new GradientPaint(0, 0, Color.BLACK,
                        0, (float)(vh * 0.40f), new Color(0, 0, 0, 0));
                // A vertical gradient from black to transparent over the top 40% fades the crawl
                // and the stars beneath it as they near the top. It is drawn only once the crawl
                // phase has begun.
                g.setPaint(vp);
                g.fillRect(0, 0, vw, (int)(vh * 0.40f));
            }

            // The transform and clip are restored so the border and version line use panel
            // coordinates.
            g.setTransform(base);
            g.setClip(clip0);

            // Border and version — drawn around the crawl block
            g.setColor(new Color(0x111122));
            g.setStroke(new BasicStroke(1f));
            // A one-pixel dark frame is drawn just inside the viewport square.
            g.drawRect(ox, oy, vw-1, vh-1);

            // Version — vertically centred in bottom PAD band
            int verFontSize = Math.max(8, PAD/2+6);
            // The version text is max(8, 24/2 + 6) = 18 pt.
            Font verFont    = new Font(Font.SANS_SERIF, Font.BOLD, verFontSize);
            g.setFont(verFont);
            g.setColor(new Color(0x00CC00));
            FontMetrics vfm = g.getFontMetrics();
            String verStr = BuildInfo.version + "  -  " + BuildInfo.date;
            int vx = (pw - vfm.stringWidth(verStr)) / 2;
            // The baseline is offset by half of PAD plus ascent minus descent, which centers the
            // glyphs vertically in the band below the square.
            int vy = oy + vh + (PAD + vfm.getAscent() - vfm.getDescent()) / 2;
            g.drawString(verStr, vx, vy);

            // Release the graphics context, then blit offscreen to screen in one call
            g.dispose();
            // A single blit of the finished offscreen image means the screen never shows a
            // half-drawn frame.
            g0.drawImage(offscreen, 0, 0, null);
        }
    }
}
