/*
 * Paints a rounded button from SkinTheme colours. The constructor turns off Swing's own focus,
 * border and fill painting and turns on rollover tracking. paintComponent then draws, in order, a
 * vertical gradient, a translucent halo while the button is enabled and hovered, the outline, and
 * the centred text.
 */
package DrabeRel.Utils;

import DrabeRel.Skin.SkinTheme;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.FontMetrics;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;

import javax.swing.ButtonModel;
import javax.swing.JButton;

/**
 * Dialog push button in the skin's colours whose edge and text glow in the
 * VFD colour while the mouse is over it.
 */
@SuppressWarnings("serial")
public class JGlowButton extends JButton {

    public JGlowButton(String text) {
        super(text);
        // Without these, the look-and-feel would paint its own border and fill around the custom
        // drawing. Rollover must be on for the model to report hover.
        setFocusPainted(false);
        setBorderPainted(false);
        setContentAreaFilled(false);
        setRolloverEnabled(true);
    }

    @Override
    protected void paintComponent(Graphics g0) {
        SkinTheme s = SkinTheme.get();
        Graphics2D g = (Graphics2D) g0.create();
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        int w = getWidth(), h = getHeight();
        ButtonModel m = getModel();
        boolean glow = isEnabled() && m.isRollover();
        boolean down = m.isArmed() && m.isPressed();
        // While the button is pressed, the gradient's ends swap, so it looks pushed in.
        g.setPaint(new GradientPaint(0, 0, down ? s.buttonBg : s.buttonBgTop, 0, h, down ? s.buttonBgTop : s.buttonBg));
        g.fillRoundRect(0, 0, w - 1, h - 1, 8, 8);
        if (glow) {
            Color halo = s.vfdGlow;
            g.setStroke(new BasicStroke(3f));
            g.setColor(new Color(halo.getRed(), halo.getGreen(), halo.getBlue(), 70));
            g.drawRoundRect(1, 1, w - 3, h - 3, 8, 8);
            g.setStroke(new BasicStroke(1f));
        }
        g.setColor(glow ? s.vfdGlow : s.buttonBd);
        g.drawRoundRect(0, 0, w - 1, h - 1, 8, 8);

        g.setFont(getFont());
        FontMetrics fm = g.getFontMetrics();
        String t = getText();
        g.setColor(!isEnabled() ? s.textDim : glow ? s.textActive : s.textPrimary);
        // The baseline centres the glyphs vertically. For example, h=30, ascent 12 and descent 3
        // give y=(30+12-3)/2=19.
        g.drawString(t, (w - fm.stringWidth(t)) / 2, (h + fm.getAscent() - fm.getDescent()) / 2);
        g.dispose();
    }
}
