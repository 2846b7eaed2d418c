/*
 * Replaces the button look with its own painting: a flat background fill, then the text drawn
 * twice, black shadow first and foreground on top.
 */
package DrabeRel.Utils;

import java.awt.Color;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;

import javax.swing.JButton;

/** Flat title button: its background with the text centred over a drop shadow. */
@SuppressWarnings("serial")
public class ShadowTextButton extends JButton {

    public ShadowTextButton(String text) {
        super(text);
        setFocusPainted(false);
        setBorderPainted(false);
        setContentAreaFilled(false);
    }

    @Override
    protected void paintComponent(Graphics g0) {
        Graphics2D g = (Graphics2D) g0.create();
        g.setColor(getBackground());
        g.fillRect(0, 0, getWidth(), getHeight());
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        g.setFont(getFont());
        FontMetrics fm = g.getFontMetrics();
        String t = getText();
        // x halves the free width; y centres the glyph box on the baseline, so height 30, ascent
        // 12 and descent 4 give y = 19.
        int x = (getWidth() - fm.stringWidth(t)) / 2;
        int y = (getHeight() + fm.getAscent() - fm.getDescent()) / 2;
        g.setColor(Color.BLACK);
        // The shadow is offset 2 pixels right and down.
        g.drawString(t, x + 2, y + 2);
        g.setColor(getForeground());
        g.drawString(t, x, y);
        g.dispose();
    }
}
