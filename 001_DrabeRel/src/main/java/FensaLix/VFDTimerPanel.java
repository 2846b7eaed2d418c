/*
 * Shows a time string pushed in by its owner, centred, with a glow copy drawn one pixel down and
 * right behind it. A click flips a flag that the owner reads to decide which time to push. The
 * panel computes no times itself.
 */
package FensaLix;

import DrabeRel.Skin.SkinTheme;

import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JPanel;

/**
 * VFDTimerPanel — VFD-style song timer. The owner pushes the text with
 * {@link #setTime(String)}; a click toggles between elapsed and remaining time,
 * which the owner reads through {@link #isShowingElapsed()}.
 */
public class VFDTimerPanel extends JPanel {

    private volatile String time = "0:00";
    /**
     * Starts false, so remaining time is the first mode. A click changes only this flag, and the
     * shown text changes only when the owner next calls setTime.
     */
    private volatile boolean showingElapsed = false;

    public VFDTimerPanel() {
        setOpaque(true);
        setPreferredSize(new Dimension(88, 26));
        setToolTipText("Click to toggle elapsed / remaining time");
        addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                showingElapsed = !showingElapsed;
                repaint();
            }
        });
    }

    public void setTime(String t) {
        // Repaints only when the text changes, so the owner can call this on every tick. A null
        // text throws here.
        if (!t.equals(time)) {
            time = t;
            repaint();
        }
    }

    public boolean isShowingElapsed() {
        return showingElapsed;
    }

    @Override
    protected void paintComponent(Graphics g0) {
        Graphics2D g = (Graphics2D) g0.create();
        SkinTheme sk = SkinTheme.get();
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        g.setColor(sk.vfdBg);
        g.fillRect(0, 0, getWidth(), getHeight());
        // Font size is the skin's VFD size plus 4, capped at the panel height minus 4 and never
        // below 9.
        g.setFont(new Font(sk.fontVfd, Font.BOLD, Math.max(9, Math.min(sk.fontVfdSize + 4, getHeight() - 4))));
        FontMetrics fm = g.getFontMetrics();
        int x = (getWidth() - fm.stringWidth(time)) / 2;
        // Places the baseline so the ascent-minus-descent box is centred vertically.
        int y = (getHeight() + fm.getAscent() - fm.getDescent()) / 2;
        g.setColor(sk.vfdGlow);
        g.drawString(time, x + 1, y + 1);
        g.setColor(sk.vfdOn);
        g.drawString(time, x, y);
        g.dispose();
    }
}
