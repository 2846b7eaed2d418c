/*
 * Paints a Swing scroll bar from the current SkinTheme: the track is filled flat with the dark
 * panel colour, and the thumb and arrow glyphs take the supplier's colour. The arrow buttons read
 * that colour only once, when BasicScrollBarUI creates them.
 */
package DrabeRel.Utils.ScrollBar;

import DrabeRel.Skin.SkinTheme;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.util.function.Supplier;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.plaf.basic.BasicArrowButton;
import javax.swing.plaf.basic.BasicScrollBarUI;

/**
 * Scroll bar in skin colours: a dark track and a rounded thumb whose colour is
 * asked of the supplier on every paint, so it follows a skin change.
 */
public class CustomScrollBarUI extends BasicScrollBarUI {
    private final Supplier<Color> thumbColor;

    public CustomScrollBarUI(Supplier<Color> thumbColor) {
        this.thumbColor = thumbColor;
    }

    @Override
    protected void paintTrack(Graphics g, JComponent c, Rectangle r) {
        g.setColor(SkinTheme.get().panelBgDark);
        g.fillRect(r.x, r.y, r.width, r.height);
    }

    @Override
    protected void paintThumb(Graphics g, JComponent c, Rectangle r) {
        // An empty thumb rectangle or a disabled bar draws nothing, leaving only the track.
        if (r.isEmpty() || !scrollbar.isEnabled()) return;
        // The hint goes on a copy, so the caller's Graphics is left unchanged after dispose.
        Graphics2D g2 = (Graphics2D) g.create();
        g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        Color col = thumbColor.get();
        g2.setColor(isDragging || isThumbRollover() ? col.brighter() : col);
        // The thumb is inset 2 pixels on every side, so a 12-pixel-wide rectangle gives an 8-pixel
        // rounded bar.
        g2.fillRoundRect(r.x + 2, r.y + 2, r.width - 4, r.height - 4, 6, 6);
        g2.dispose();
    }

    @Override
    protected JButton createDecreaseButton(int orientation) {
        return arrow(orientation);
    }

    @Override
    protected JButton createIncreaseButton(int orientation) {
        return arrow(orientation);
    }

    private JButton arrow(int orientation) {
        SkinTheme s = SkinTheme.get();
        // The arguments are BasicArrowButton's background, shadow, dark shadow and highlight; the
        // arrow keeps the thumb colour read here.
        return new BasicArrowButton(orientation, s.panelBg, s.panelBorder, thumbColor.get(), s.panelBgDark);
    }
}
