/*
 * Button UI for the small spinner and combo arrows. It fills the face with
 * WacupButtonUI.paintFace, uses an unpadded BevelBorder, and draws a filled triangle whose
 * direction comes from the final up flag. Since that flag is the only state, each of the two
 * instances can be shared by any number of buttons.
 */
package DrabeRel.Config;

import DrabeRel.Utils.CpanelLightDefaults;

import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;

import javax.swing.AbstractButton;
import javax.swing.JComponent;
import javax.swing.plaf.basic.BasicButtonUI;

/**
 * Spinner and combo arrow button of the light configuration dialog: the
 * WacupButtonUI face and bevel with an up or down triangle. up() and down()
 * hand out one shared instance each.
 */
public class WacupArrowButtonUI extends BasicButtonUI {
    private static final WacupArrowButtonUI UP = new WacupArrowButtonUI(true);
    private static final WacupArrowButtonUI DOWN = new WacupArrowButtonUI(false);

    private final boolean up;

    private WacupArrowButtonUI(boolean up) {
        this.up = up;
    }

    public static WacupArrowButtonUI up() {
        return UP;
    }

    public static WacupArrowButtonUI down() {
        return DOWN;
    }

    @Override
    protected void installDefaults(AbstractButton b) {
        super.installDefaults(b);
        // Rollover must be on, or the hover tint and the hover outline would never show; false
        // selects the border with only a 2-pixel margin.
        b.setRolloverEnabled(true);
        b.setBorder(new WacupButtonUI.BevelBorder(false));
    }

    @Override
    public Dimension getPreferredSize(JComponent c) {
        // Fixed 16x10, whatever the button holds.
        return new Dimension(16, 10);
    }

    @Override
    public void paint(Graphics g0, JComponent c) {
        WacupButtonUI.paintFace(g0, c);
        // Draws on a copy, so the antialias hint and colour never reach the caller's Graphics; the
        // copy is disposed at the end.
        Graphics2D g = (Graphics2D) g0.create();
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g.setColor(c.isEnabled() ? CpanelLightDefaults.FG : CpanelLightDefaults.FG_MUTED);
        int cx = c.getWidth() / 2, cy = c.getHeight() / 2;
        // Triangle half-width: a quarter of the shorter side, clamped to 2..4 pixels; at 16x10
        // that is min(16,10)/4 = 2.
        int r = Math.max(2, Math.min(4, Math.min(c.getWidth(), c.getHeight()) / 4));
        // At height 10 with r 2, cy is 5: up gives tip 5-1-1 = 3 and base 5, down gives tip 5+1+1
        // = 7 and base 5.
        int tip = up ? cy - r / 2 - 1 : cy + r / 2 + 1, base = up ? tip + r : tip - r;
        g.fillPolygon(new int[] {cx - r, cx + r, cx}, new int[] {base, base, tip}, 3);
        g.dispose();
    }
}
