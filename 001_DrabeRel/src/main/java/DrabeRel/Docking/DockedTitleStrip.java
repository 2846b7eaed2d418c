/*
 * Paints a fixed-height caption band and opens a right-click menu for the DockablePane it was
 * built for. The band is repainted each time from the current SkinTheme as a vertical gradient
 * with a border line along its bottom. The label colour is read only when the strip is built, so
 * refreshTheme must be called after a theme change to update it. The menu is rebuilt on every
 * popup from the pane's current docked state, so its entries match that state.
 */
package DrabeRel.Docking;

import DrabeRel.Main;
import DrabeRel.Skin.SkinTheme;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JCheckBoxMenuItem;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;

/**
 * Thin title strip rendered above every docked pane's content. Shows the pane
 * title in a small caption style and hosts the dock/undock + always-on-top
 * context menu via right-click.
 */
public class DockedTitleStrip extends JPanel {

    private static final int STRIP_HEIGHT = 14;

    private final DockablePane pane;
    private final JLabel titleLabel;

    public DockedTitleStrip(DockablePane pane) {
        this.pane = pane;
        setLayout(new BorderLayout(0, 0));
        setOpaque(false);
        // A width of 0 leaves the width to the parent layout; only the 14-pixel height is
        // requested.
        setPreferredSize(new Dimension(0, STRIP_HEIGHT));

        titleLabel = new JLabel("  " + pane.getTitle().toUpperCase());
        titleLabel.setFont(new Font("SansSerif", Font.BOLD, 9));
        titleLabel.setForeground(SkinTheme.get().vfdOn);
        add(titleLabel, BorderLayout.WEST);

        // The popup trigger is checked on both press and release because platforms differ on which
        // of the two events carries it.
        addMouseListener(new MouseAdapter() {
            @Override public void mousePressed(MouseEvent e) { maybeShow(e); }
            @Override public void mouseReleased(MouseEvent e) { maybeShow(e); }
            private void maybeShow(MouseEvent e) {
                if (e.isPopupTrigger()) showMenu(e);
            }
        });
    }

    public void refreshTheme() {
        titleLabel.setForeground(SkinTheme.get().vfdOn);
        repaint();
    }

    private void showMenu(MouseEvent e) {
        JPopupMenu menu = new JPopupMenu();
        JMenuItem toggle = new JMenuItem(pane.isDocked() ? "Undock" : "Dock");
        toggle.addActionListener(a -> pane.toggleDocked());
        menu.add(toggle);
        // Always on Top is offered only while the pane is undocked, and its initial tick comes
        // from pane.isAlwaysOnTop.
        if (!pane.isDocked()) {
            JCheckBoxMenuItem aot = new JCheckBoxMenuItem("Always on Top", pane.isAlwaysOnTop());
            aot.addActionListener(a -> pane.setAlwaysOnTop(aot.isSelected()));
            menu.add(aot);
        }
        Main.populateAppMenu(menu);
        menu.show(e.getComponent(), e.getX(), e.getY());
    }

    @Override
    protected void paintComponent(Graphics g) {
        SkinTheme sk = SkinTheme.get();
        // Painting on a copy of the Graphics keeps the paint and colour changes from leaking into
        // other components; the copy is disposed at the end.
        Graphics2D g2 = (Graphics2D) g.create();
        // Subtle gradient over panel bg so the strip reads as a hairline band.
        g2.setPaint(new GradientPaint(0, 0, brighter(sk.panelBorder, 0.3f),
                                      0, getHeight(), sk.panelBgDark));
        g2.fillRect(0, 0, getWidth(), getHeight());
        g2.setColor(sk.panelBorder);
        // The line sits at height-1, the last pixel row inside the strip.
        g2.drawLine(0, getHeight() - 1, getWidth(), getHeight() - 1);
        g2.dispose();
    }

    /**
     * Adds factor*255 to every channel and caps the result at 255. With factor 0.3, a channel of
     * 100 becomes (int)176.5 = 176, and a channel of 200 becomes 255.
     */
    private static Color brighter(Color c, float factor) {
        return new Color(
                Math.min(255, (int)(c.getRed() + 255 * factor)),
                Math.min(255, (int)(c.getGreen() + 255 * factor)),
                Math.min(255, (int)(c.getBlue() + 255 * factor)));
    }
}
