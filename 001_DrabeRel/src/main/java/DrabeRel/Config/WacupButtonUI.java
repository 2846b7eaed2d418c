/*
 * Push-button UI that fills a flat face, in the hover colour only while the button is rolled over
 * and enabled, and then lets BasicButtonUI draw the text and icon on top. Its BevelBorder reads
 * the button model on every paint to pick ConfigPane's raised or sunken border and adds a
 * one-pixel hover outline. WacupArrowButtonUI reuses both paintFace and the border, so changes
 * here affect both kinds of button.
 */
package DrabeRel.Config;

import DrabeRel.Utils.CpanelLightDefaults;

import java.awt.Component;
import java.awt.Graphics;
import java.awt.Insets;

import javax.swing.AbstractButton;
import javax.swing.ButtonModel;
import javax.swing.JComponent;
import javax.swing.border.Border;
import javax.swing.plaf.UIResource;
import javax.swing.plaf.basic.BasicButtonUI;

/**
 * Classic push button of the light configuration dialog: ConfigPane's raised
 * bevel that sinks while pressed, tinted with its hover colours under the mouse.
 * One shared instance.
 */
public class WacupButtonUI extends BasicButtonUI {
    private static final WacupButtonUI INSTANCE = new WacupButtonUI();

    public static WacupButtonUI getInstance() {
        return INSTANCE;
    }

    @Override
    protected void installDefaults(AbstractButton b) {
        super.installDefaults(b);
        b.setRolloverEnabled(true);
        b.setBorder(new BevelBorder(true));
    }

    @Override
    public void paint(Graphics g, JComponent c) {
        // The face must come first, because the superclass paint draws the text and icon over it.
        paintFace(g, c);
        super.paint(g, c);
    }

    /**
     * Casts to AbstractButton, so it only works for button components.
     */
    static void paintFace(Graphics g, JComponent c) {
        ButtonModel m = ((AbstractButton) c).getModel();
        g.setColor(m.isRollover() && m.isEnabled() ? ConfigPane.BTN_HOVER : CpanelLightDefaults.BG);
        g.fillRect(0, 0, c.getWidth(), c.getHeight());
    }

    /** Raised bevel, sunken while pressed, with the hover outline under the mouse;
        unpadded (bevel only) for the small arrow buttons. */
    static class BevelBorder implements Border, UIResource {
        private static final Border RAISED = ConfigPane.raisedBorder();
        private static final Border SUNKEN = ConfigPane.sunkenBorder();
        private final boolean padded;

        BevelBorder(boolean padded) {
            this.padded = padded;
        }

        @Override
        public void paintBorder(Component c, Graphics g, int x, int y, int w, int h) {
            ButtonModel m = ((AbstractButton) c).getModel();
            // Sunken only while armed and pressed. If the mouse is dragged off with the button
            // held, the button disarms and the bevel pops back up.
            boolean down = m.isArmed() && m.isPressed();
            (down ? SUNKEN : RAISED).paintBorder(c, g, x, y, w, h);
            // The outline is left out while the button is sunk.
            if (m.isRollover() && m.isEnabled() && !down) {
                g.setColor(ConfigPane.BTN_HOVER_BD);
                g.drawRect(x, y, w - 1, h - 1);
            }
        }

        @Override
        public Insets getBorderInsets(Component c) {
            // Padded buttons use the raised border's insets as content margin; unpadded arrow
            // buttons keep only 2 pixels for the bevel.
            return padded ? RAISED.getBorderInsets(c) : new Insets(2, 2, 2, 2);
        }

        @Override
        public boolean isBorderOpaque() {
            return true;
        }
    }
}
