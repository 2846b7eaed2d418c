/*
 * Builds a plugin dialog coloured from the name-to-colour map the host hands out. The constructor
 * reads six colours, draws a two-pixel border on the root pane and puts a padded content panel in
 * the centre. The helpers make labels and separators in the same colours, and showCentered sizes
 * and shows the window. The content panel keeps JPanel's default FlowLayout until a plugin sets
 * another.
 */
package com.cyvatix.plugin;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Window;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSeparator;

/**
 * A plugin window in the host's skin colours, as PluginContext.getSkinColors() hands them out.
 * Plugins add their components to getContentPanel().
 */
public class SkinnedDialog extends JDialog {

    private final Color bg;
    private final Color bgDark;
    private final Color borderColor;
    private final Color textPrimary;
    private final Color textDim;
    private final Color accent;
    private final JPanel contentPanel = new JPanel();

    public SkinnedDialog(Window owner, String title, String version, Map<String, Color> colors) {
        // A null or empty version leaves the title as it is. Otherwise " v" and the version are
        // appended, so title "Sync" with version "1.2" becomes "Sync v1.2".
        super(owner, version == null || version.isEmpty() ? title : title + " v" + version);
        // Each colour is read by key, and a key missing from the map leaves that field null.
        bg = colors.get("panelBg");
        bgDark = colors.get("panelBgDark");
        borderColor = colors.get("panelBorder");
        textPrimary = colors.get("textPrimary");
        textDim = colors.get("textDim");
        accent = colors.get("accent");
        // Closing disposes the dialog rather than only hiding it, so a closed dialog is not shown
        // again.
        setDefaultCloseOperation(DISPOSE_ON_CLOSE);
        getRootPane().setBorder(BorderFactory.createLineBorder(borderColor, 2));
        contentPanel.setBackground(bg);
        // Padding of 8 pixels top and bottom and 10 pixels left and right.
        contentPanel.setBorder(BorderFactory.createEmptyBorder(8, 10, 8, 10));
        getContentPane().add(contentPanel, BorderLayout.CENTER);
    }

    public JPanel getContentPanel() { return contentPanel; }
    public Color getBgDark() { return bgDark; }
    public Color getBorderColor() { return borderColor; }
    public Color getTextDim() { return textDim; }
    public Color getAccent() { return accent; }

    /** A label in the skin's text colour: dim for descriptions, bold for headings. */
    public JLabel makeLabel(String text, boolean dim) {
        JLabel l = new JLabel(text);
        // Dim labels are plain 11 pt in textDim. Headings are bold 12 pt in textPrimary.
        l.setFont(new Font("SansSerif", dim ? Font.PLAIN : Font.BOLD, dim ? 11 : 12));
        l.setForeground(dim ? textDim : textPrimary);
        return l;
    }

    public JSeparator makeSeparator() {
        JSeparator s = new JSeparator();
        s.setForeground(borderColor);
        s.setBackground(bg);
        // Capping the height at 2 pixels stops a BoxLayout from stretching the separator
        // vertically. Left alignment lines it up with left-aligned siblings.
        s.setMaximumSize(new Dimension(Integer.MAX_VALUE, 2));
        s.setAlignmentX(Component.LEFT_ALIGNMENT);
        return s;
    }

    /** Size the window, centre it over its owner (or the screen) and show it. */
    public void showCentered(int width, int height) {
        setSize(width, height);
        // With a null owner, Swing centres the window on the screen.
        setLocationRelativeTo(getOwner());
        setVisible(true);
    }
}
