/*
 * Draws the whole button in paintComponent: a background fill, a rounded gradient face with a
 * border, then one glyph chosen by the Icon value. setHighlight swaps face and glyph colours to
 * the play set and repaints. The model's pressed, rollover and enabled states change the
 * gradient's direction and the glyph's brightness.
 */
package DrabeRel.Utils;

import DrabeRel.Skin.SkinTheme;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;

import javax.swing.ButtonModel;
import javax.swing.JButton;

/**
 * Square transport button painted from SkinTheme's button colours: a glyph on a
 * gradient face, lit in the "play" colours while highlighted (e.g. Play while playing).
 */
@SuppressWarnings("serial")
public class SkinButton extends JButton {

    public enum Icon { PREV, PLAY, STOP, PAUSE, NEXT, X_BOX }

    private final Icon icon;
    private boolean highlight = false;

    /**
     * Minimum, maximum and preferred sizes are all set to size, so layouts keep the button square.
     */
    public SkinButton(Icon icon, int size, String tooltip) {
        this.icon = icon;
        setToolTipText(tooltip);
        Dimension dim = new Dimension(size, size);
        setMinimumSize(dim);
        setMaximumSize(dim);
        setPreferredSize(dim);
        setFocusPainted(false);
        setBorderPainted(false);
        setContentAreaFilled(false);
        setRolloverEnabled(true);
    }

    public void setHighlight(boolean b) {
        highlight = b;
        repaint();
    }

    @Override
    protected void paintComponent(Graphics g0) {
        SkinTheme s = SkinTheme.get();
        Graphics2D g = (Graphics2D) g0.create();
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        int w = getWidth(), h = getHeight();
        ButtonModel m = getModel();
        // The full-rectangle fill covers the corners that the rounded face leaves open.
        g.setColor(getBackground());
        g.fillRect(0, 0, w, h);
        Color top = highlight ? s.buttonPlayBgTop : s.buttonBgTop;
        Color bottom = highlight ? s.buttonPlayBg : s.buttonBg;
        // Pressed: the gradient turns over so the face looks pushed in
        boolean down = m.isArmed() && m.isPressed();
        g.setPaint(new GradientPaint(0, 0, down ? bottom : top, 0, h, down ? top : bottom));
        // Width and height minus one keep the outline's right and bottom edges inside the
        // component.
        g.fillRoundRect(0, 0, w - 1, h - 1, 6, 6);
        g.setColor(s.buttonBd);
        g.drawRoundRect(0, 0, w - 1, h - 1, 6, 6);

        Color fg = highlight ? s.buttonPlayFg : s.buttonFg;
        // Disabled is checked before rollover, so a disabled button never brightens on hover.
        g.setColor(!isEnabled() ? fg.darker() : m.isRollover() ? fg.brighter() : fg);
        // Glyph sizes scale with the button: a 24-pixel button gives c = y = 12, r = 6 and bar =
        // 4, and r and bar never drop below 2.
        int c = w / 2, y = h / 2, r = Math.max(2, Math.min(w, h) / 4), bar = Math.max(2, r * 2 / 3);
        if (icon == Icon.NEXT) {
            // NEXT is PREV mirrored
            g.translate(w, 0);
            g.scale(-1, 1);
        }
        switch (icon) {
            case PLAY:
                g.fillPolygon(new int[] {c - r, c - r, c + r}, new int[] {y - r, y + r, y}, 3);
                break;
            case PAUSE:
                g.fillRect(c - r, y - r, bar, 2 * r);
                g.fillRect(c + r - bar, y - r, bar, 2 * r);
                break;
            case STOP:
                g.fillRect(c - r, y - r, 2 * r, 2 * r);
                break;
            case PREV:
            case NEXT:
                // A bar and a left-pointing triangle: with r = 6 and bar = 4, the bar is 3 pixels
                // wide and the tip sits at c - 3.
                g.fillRect(c - r, y - r, bar / 2 + 1, 2 * r);
                g.fillPolygon(new int[] {c + r, c + r, c - r + bar / 2 + 1}, new int[] {y - r, y + r, y}, 3);
                break;
            case X_BOX:
                g.setStroke(new BasicStroke(1.5f));
                g.drawRect(c - r, y - r, 2 * r, 2 * r);
                // Each diagonal reaches r / 2 from the centre, half the box's half-width.
                g.drawLine(c - r / 2, y - r / 2, c + r / 2, y + r / 2);
                g.drawLine(c - r / 2, y + r / 2, c + r / 2, y - r / 2);
                break;
        }
        g.dispose();
    }
}
