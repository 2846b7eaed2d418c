package DrabeRel.Skin;

import DrabeRel.Utils.QUPDarkLaf;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Font;
import java.awt.Window;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JList;
import javax.swing.JTable;
import javax.swing.SwingUtilities;

/**
 * Singleton that applies a SkinTheme + LayoutConfig to the running app.
 *
 * Usage:
 *   SkinManager.get().applyTheme(theme, layout);   // apply theme and layout
 *   SkinManager.get().applyTheme(theme);            // apply theme only, keep current layout
 *
 * Components register themselves via registerRepaintTarget() so they
 * repaint when the theme changes.
 */
public class SkinManager {

    private static final SkinManager INSTANCE = new SkinManager();
    public static SkinManager get() { return INSTANCE; }
    private SkinManager() {}

    private final List<JComponent> repaintTargets = new ArrayList<>();
    private Runnable layoutRebuilder = null;

    // ── Registration ──────────────────────────────────────────────────────

    /** Register a component so it repaints when the theme changes. */
    public void registerRepaintTarget(JComponent c) {
        if (c != null && !repaintTargets.contains(c)) repaintTargets.add(c);
    }

    public void unregisterRepaintTarget(JComponent c) {
        repaintTargets.remove(c);
    }

    /** Set a callback that rebuilds the layout when a theme is applied. */
    public void setLayoutRebuilder(Runnable rebuilder) {
        this.layoutRebuilder = rebuilder;
    }

    // ── Apply ─────────────────────────────────────────────────────────────

    /**
     * Apply a new skin theme and layout config — thread-safe (dispatches on EDT).
     * Updates all registered components, rebuilds layout, and re-themes
     * tables and lists in all windows.
     */
    public void applyTheme(SkinTheme theme, LayoutConfig layout) {
        SwingUtilities.invokeLater(() -> {
            SkinTheme.setActive(theme);
            LayoutConfig.setActive(layout);
            // Refresh look-and-feel defaults so standard Swing components pick up new colors
            QUPDarkLaf.refresh();
            // Update all registered repaint targets
            for (JComponent c : repaintTargets) {
                c.setBackground(theme.panelBg);
                c.revalidate();
                c.repaint();
            }
            // Rebuild layout sections
            if (layoutRebuilder != null) layoutRebuilder.run();
            // Walk all windows and re-theme tables and lists
            for (Window w : Window.getWindows()) {
                updateListFonts(w, theme.listFontSize);
                w.revalidate();
                w.repaint();
            }
        });
    }

    /**
     * Recursively apply theme colors and font size to all JTable and JList
     * instances in the component tree.
     */
    private void updateListFonts(Container container, int fontSize) {
        SkinTheme theme = SkinTheme.get();
        Font f = new Font("SansSerif", Font.PLAIN, fontSize);
        int rowH = fontSize + 6;
        for (Component c : container.getComponents()) {
            if (c instanceof JTable t) {
                t.setFont(f);
                t.setRowHeight(rowH);
                t.setBackground(theme.panelBg);
                t.setForeground(theme.textPrimary);
                t.setGridColor(theme.panelBorder);
                t.setSelectionBackground(theme.vfdOn);
                t.setSelectionForeground(Color.WHITE);
                if (t.getTableHeader() != null) {
                    t.getTableHeader().setBackground(theme.panelBgDark);
                    t.getTableHeader().setForeground(theme.textPrimary);
                }
            } else if (c instanceof JList<?> l) {
                l.setFont(f);
                l.setFixedCellHeight(rowH);
                l.setBackground(theme.panelBg);
                l.setForeground(theme.textPrimary);
                l.setSelectionBackground(theme.vfdOn);
                l.setSelectionForeground(Color.WHITE);
            }
            if (c instanceof Container cc) {
                updateListFonts(cc, fontSize);
            }
        }
    }

    /**
     * Apply theme only — keeps current layout unchanged.
     */
    public void applyTheme(SkinTheme theme) {
        applyTheme(theme, LayoutConfig.get());
    }
}
